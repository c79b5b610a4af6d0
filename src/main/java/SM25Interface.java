/*
 * A BreezySwing window for the SM25 simulator that lays out register fields, step and run buttons,
 * filename fields and instruction, stack and output areas on a grid, and passes every button press
 * to one SM25Model. buttonClicked picks a branch from the clicked button and its stored colour
 * code, calls load, reset, oneShot or run on the model, and then refreshes every view from the
 * model's getters. Each colour code set through setBC is also the enable state: a code of 0 makes
 * the button ignored. Only Load File starts out enabled, so the files must be loaded before
 * anything can step.
 */
import BreezySwing.Format;
import BreezySwing.GBFrame;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SM25Interface extends GBFrame
{

   /**
    * Each addLabel, addTextField, addButton and addTextArea call places a component on the frame's
    * grid as row, column, width, height; the blank labels only add vertical spacing.
    */
   JLabel t1 = addLabel("       University of Newcastle",       1,1,2,1);
   JLabel t2 = addLabel("       School of Information and Physical Sciences",      2,1,2,1);
   JLabel t3 = addLabel("       COMP3290 Compiler Design - Semester 2, 2025",      3,1,2,1);
   JLabel t4 = addLabel("       SM25 Machine Simulator - by Alex Morgan & Sam Rivers",     4,1,2,1);
   JLabel ff01 = addLabel("  ",                                               5,1,2,1);
   
   JLabel pcLabel = addLabel("       Program Counter",                        7,1,1,1);
   JTextField pcField = addTextField("no value",                              7,2,1,1);
   JLabel spLabel = addLabel("       Stack Pointer",                          8,1,1,1);
   JTextField spField = addTextField("no value",                              8,2,1,1);
   JLabel b2Label = addLabel("       Base Reg 2",                             9,1,1,1);
   JTextField b2Field = addTextField("no value",                              9,2,1,1);
   JLabel b1Label = addLabel("       Base Reg 1",                            10,1,1,1);
   JTextField b1Field = addTextField("no value",                             10,2,1,1);
   JLabel b0Label = addLabel("       Base Reg 0",                            11,1,1,1);
   JTextField b0Field = addTextField("no value",                             11,2,1,1);
   
   JLabel f01 = addLabel("  ",                                               12,1,2,1);
   
   JButton osButton = addButton("One Instruction",                            14,2,1,2);
   JButton runButton = addButton("Run until Halt",                       14,1,1,2);
   JButton tenButton = addButton("Ten Instructions",                          16,1,1,2);
   JButton hunButton = addButton("100 Instructions",                          16,2,1,2);
   
   JLabel f07 = addLabel("  ",                                               18,1,2,1);
   JLabel f08 = addLabel("  ",                                               19,1,2,1);
   
   JLabel fnLabel = addLabel("       SM25 Module File",                      21,1,1,1);
   JTextField fnField = addTextField("sm25cm0.mod",                           21,2,1,1);
   JLabel f10 = addLabel("  ",                                               22,1,2,1);
   JLabel ifLabel = addLabel("       Input Text File",                       23,1,1,1);
   JTextField ifField = addTextField("sm25stdin.txt",                         23,2,1,1);
   JLabel ofLabel = addLabel("       Output Text File",                      24,1,1,1);
   JTextField ofField = addTextField("sm25stdout.txt",                        24,2,1,1);
   
   JLabel f11 = addLabel("  ",                                               25,1,2,1);
  
   JButton resetButton = addButton("Reset",                                  26,1,1,1);
   JButton loadButton = addButton("Load File",                               26,2,1,1);
   
   JLabel f12 = addLabel("  ",                                               27,1,2,1);
   
   
   JLabel fopa = addLabel("       Output Area:",                             28,1,2,1);
   JTextArea outputArea = addTextArea("_",                                   29,1,2,1);
   
   /**
    * The instruction and stack areas sit in columns 3 and 14, each 11 columns wide and 48 rows
    * tall, beside the left-hand controls.
    */
   JLabel inLabel = addLabel("  Instruction Area:",                          1,3,11,1);
   JLabel stLabel = addLabel("  Stack Area:",                                1,14,11,1);
   JTextArea instrArea = addTextArea("no file loaded",                        2,3,11,48);
   JTextArea stackArea = addTextArea("stack empty",                           2,14,11,48);

 
 
  
 
   /**
    * The only model; every handler and display method reads or drives the simulator through it.
    */
   private SM25Model mc;  
  
   // buttonColours
   
  private int ldColor =2;
  /**
   * Button-state codes read by buttonClicked: a code of 0 disables the matching button, and
   * osColor also gates the ten and hundred buttons.
   */
  private int reColor =1;
  private int osColor =1;
  private int ruColor =1;
  private Color lightYellow = new Color(255,255,177);
  private Color vliteYellow = new Color(255,255,217);
   
   public SM25Interface()
   {
   
      mc = new SM25Model();
      setTitle("SM25 Simulator for COMP3290 Compiler Design");

      // Register fields are read-only because registerDisplay rewrites them after each action.
      pcField.setEditable(false);
      spField.setEditable(false);
      b2Field.setEditable(false);
      b1Field.setEditable(false);
      b0Field.setEditable(false);
      
      pcField.setBackground(lightYellow);
      spField.setBackground(lightYellow);
      b2Field.setBackground(lightYellow);
      b1Field.setBackground(lightYellow);
      b0Field.setBackground(lightYellow);
      
      outputArea.setBackground(Color.black);
      outputArea.setForeground(Color.white);

      outputArea.setLineWrap(true);            
      outputArea.setPreferredSize(new Dimension(300,300));
      outputArea.setMinimumSize(new Dimension(300,300));
      outputArea.setBounds(0,0,300,300);
      
      outputArea.setText(
       "COMP3290 (c) 2025 - Burroughs B6700 CPU (Simulated) \n" +
       "ver: 25.00.01 15/07/2025\n" +
       "Memory Test: 64K OK\n" +
       "Virtual Mem: 4194304K OK\n\n" +
       "Ready _\n");
      
      instrArea.setBackground(vliteYellow);
      stackArea.setBackground(vliteYellow);
      
      stackArea.setPreferredSize(new Dimension(250,300));
      instrArea.setPreferredSize(new Dimension(250,300));
      stackArea.setMinimumSize(new Dimension(250,300));
      instrArea.setMinimumSize(new Dimension(250,300));
      
      stackArea.setBounds(0,0,250,300);
      instrArea.setBounds(0,0,250,300);

      // Initial state: Load File is yellow and every other button is code 0, so only loading is
      // accepted.
      setBC(2,0,0,0);
      
      // registerDisplay never resets these two foregrounds, so the program counter and stack
      // pointer always stay red.
      pcField.setForeground(Color.red);
      spField.setForeground(Color.red);
   }
   
   // code for colors
   //  0  - darkGrey
   //  1  - lightGrey
   //  2  - yellow
   //  3  - lightYellow
   
   // buttonColorReset versus loaded
   
   
  private void setBC(int ld, int re, int os, int ru)
  {
    setColor(loadButton,ld);
    ldColor = ld;
    
    setColor(resetButton,re);
    reColor = re;
    
    setColor(osButton,os);
    osColor = os;
    
    setColor(tenButton,os);
    setColor(hunButton,os);
    
    setColor(runButton,ru);
    ruColor = ru;
  }
  
  private void setColor(JButton b, int c)
  {
    switch(c)
    {
    case 0:
        b.setBackground(Color.darkGray);
        break;
    case 1:
        b.setBackground(Color.lightGray);
        break;
    case 2:
        b.setBackground(Color.yellow);
        break;
    case 3:
        b.setBackground(lightYellow);
        break;
    // Codes outside 0 to 3 paint the button white.
    default:
        b.setBackground(Color.white);
    }
  }
    
 

   // display code
   // display every step - background normal text
   // display error - foreground short output
   
   public void buttonClicked(JButton btn)
   {
      String s = null;
      
      // run may throw SMException; the catch then shows the red short view, s stays null, and the
      // buttons move to state (2,2,0,0), leaving only load and reset.
      if (btn==runButton && ruColor!=0)
      {
         try
         {
            s=mc.run();
	         display();
	      }
         catch (SMException e) { shortdisplay(); }
	      
	      if (s!=null) messageBox(s);
        // The not-loaded message sends the window back to its starting state; any other result
        // ends the run and disables stepping.
        if (s!=null && s.equals("SM25 Module File not loaded"))
          setBC(2,0,0,0);
        else
	        setBC(2,2,0,0);   
      }
      else if (btn == osButton && osColor!=0)
      {
          // A null result means the machine can keep stepping, giving state (1,3,2,2); any message
          // means it stopped, so stepping is disabled.
          s=mc.oneShot();
	      display();
	      if (s!=null) messageBox(s);
	      if (s!=null && s.equals("SM25 Module File not loaded"))
	          setBC(2,0,0,0);
	      else if (s!=null)
	          setBC(2,2,0,0);
	      else
	          setBC(1,3,2,2);
      }
      else if (btn == tenButton && osColor!=0)
      {
	      // Refreshes after each step and stops at the first message; if step 4 returns one, only
	      // 4 of the 10 run.
	      for (int i = 0; i<10; i++)
	      {
	        s=mc.oneShot();
	        display();
	        if(s!=null) break;
          }
	      if (s!=null) messageBox(s);
	      if (s!=null && s.equals("SM25 Module File not loaded"))
	          setBC(2,0,0,0);
	      else if (s!=null)
	          setBC(2,2,0,0);
	      else
	          setBC(1,3,2,2);
      }
      else if (btn == hunButton && osColor!=0)
      {
	      // Same as the ten-step loop, but with up to 100 steps.
	      for (int i = 0; i<100; i++)
	      {
	        s=mc.oneShot();
	        display();
	        if(s!=null) break;
          } 
	      if (s!=null) messageBox(s);
	      if (s!=null && s.equals("SM25 Module File not loaded"))
	          setBC(2,0,0,0);
	      else if (s!=null)
	          setBC(2,2,0,0);
	      else
	          setBC(1,3,2,2);
      }
      else if (btn == resetButton && reColor!=0)
      {
	      b2Field.setForeground(Color.black);
	      
          // Reset re-reads the three filename fields; a message other than a changed module
          // filename leaves the button states as they were.
          s=mc.reset(fnField.getText(),ifField.getText(),ofField.getText());
	      display();
	      if (s!=null)
	      {
	        messageBox(s);
	        if (s.equals("SM25 Module Filename has changed"))
	          setBC(2,0,0,0);
	      }
	      else
	          setBC(1,1,2,2);
      }
      else if (btn == loadButton)
      {
          b2Field.setForeground(Color.black);
          // Load is not gated by ldColor, so it is always accepted; on a message the button states
          // stay unchanged.
          s=mc.load(fnField.getText(),ifField.getText(),ofField.getText());
          display();
          if (s!=null)
                messageBox(s);
          else
              setBC(1,1,2,2);
      }

      else
      {
          // Reached when the clicked button's code is 0; a reset code of 0 means nothing has been
          // loaded yet.
          if (reColor==0)
           messageBox("Enter Filenames and Press Load File");
          else
           messageBox("Please Re-Load Files or Press Reset");
      }

   }
   

  private void registerDisplay(Color r)
  {
      // The register array is read as pc, sp, base 0, base 1, base 2, and each long is cast to int
      // before being right-justified to width 30.
      long[] v = mc.getRegisters();
      
      b0Field.setForeground(r);
      b1Field.setForeground(r);
      b2Field.setForeground(r);
      
      pcField.setText(Format.justify('r',(int) v[0],30)); 
      spField.setText(Format.justify('r',(int) v[1],30));
      
      b0Field.setText(Format.justify('r',(int) v[2],30));
      b1Field.setText(Format.justify('r',(int) v[3],30));
     
      int x = 30;
      
      // Base Reg 2: widen non-positive values, highlight anything but -1, show negatives as 0
      if (v[4]<=0) x+=5;
      if (v[4]!=-1) b2Field.setForeground(Color.red);      
      if (v[4]<0) v[4]=0;
      
      b2Field.setText(Format.justify('r',(int) v[4],x));
  }
  
   private void display()
   {
      registerDisplay(Color.black);      
      
      instrArea.setText(mc.getInstrSpace());
      // The normal view asks for the stack with argument 0, while shortdisplay passes 60.
      stackArea.setText(mc.getStackSpace(0));
      outputArea.setText(mc.getOutputArea());
     }

   private void shortdisplay()
   {
      // The exception path shows the base registers in red so an aborted run stands apart from a
      // normal stop.
      registerDisplay(Color.red);  
      instrArea.setText(mc.getInstrSpace());
      stackArea.setText(mc.getStackSpace(60));
      outputArea.setText(mc.getOutputArea());
     }

      
}

/*
 * Builds the simulator window on a GBFrame grid and drives an SM24Model from button clicks. Load
 * and Reset pass the three filename fields to the model, and the stepping and run buttons advance
 * it. After each action, the register fields, instruction area, stack area and output area are
 * refilled from the model's getters. Which buttons are usable is kept as colour codes set through
 * setBC, and buttonClicked refuses a gated button whose code is 0. A non-null string from the
 * model is shown in a message box and compared with fixed texts to choose the next button state.
 */
import BreezySwing.Format;
import BreezySwing.GBFrame;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class SM24Interface extends GBFrame{
	//GUI elements
     JLabel     t1          = addLabel("       Northfield Institute", 1, 1, 2, 1);
     JLabel     t2          = addLabel("       School of Information and Physical Sciences", 2, 1, 2, 1);
     JLabel     t3          = addLabel("       COMP3290 Compiler Design - Semester 2, 2024", 3, 1, 2, 1);
     JLabel     t4          = addLabel("       SM24 Machine Simulator - by Alex Morgan & Sam Rivers", 4, 1, 2, 1);
     JLabel     ff01        = addLabel("  ", 5, 1, 2, 1);
     /**
      * Rows 7 to 11 pair a label in column 1 with a value field in column 2; registerDisplay fills
      * these value fields from the model.
      */
     JLabel     pcLabel     = addLabel("       Program Counter",     7, 1, 1, 1);  
     JTextField pcField     = addTextField("no value",             7, 2, 1, 1);
     JLabel     spLabel     = addLabel("       Stack Pointer",      8, 1, 1, 1);
     JTextField spField     = addTextField("no value",             8, 2, 1, 1);
     JLabel     b2Label     = addLabel("       Base Reg 2",          9, 1, 1, 1);
     JTextField b2Field     = addTextField("no value",             9, 2, 1, 1);
     JLabel     b1Label     = addLabel("       Base Reg 1",          10, 1, 1, 1);
     JTextField b1Field     = addTextField("no value",             10, 2, 1, 1);
     JLabel     b0Label     = addLabel("       Base Reg 0",          11, 1, 1, 1);
     JTextField b0Field     = addTextField("no value",             11, 2, 1, 1);               
     JLabel     f01        = addLabel("  ",                         12, 1, 2, 1);
     JButton    osButton    = addButton("One Instruction",         14, 2, 1, 2);
     JButton    runButton   = addButton("Run until Halt",          14, 1, 1, 2);
     JButton    tenButton   = addButton("Ten Instructions",        16, 1, 1, 2);
     JButton    hunButton   = addButton("100 Instructions",        16, 2, 1, 2);
     JLabel     f07        = addLabel("  ",                         18, 1, 2, 1);
     JLabel     f08        = addLabel("  ",                         19, 1, 2, 1);
     JLabel     fnLabel	 = addLabel("       SM24 Module File",    21, 1, 1, 1);  
     /**
      * These three field texts are read on every Load and Reset, so edits take effect only at the
      * next press of either button.
      */
     JTextField fnField	 = addTextField("sm24cm0.mod",         21, 2, 1, 1);
     JLabel     f10        = addLabel("  ",                         22, 1, 2, 1);
     JLabel     ifLabel	 = addLabel("       Input Text File",     23, 1, 1, 1);  
     JTextField ifField     = addTextField("sm24stdin.txt",        23, 2, 1, 1);
     JLabel     ofLabel     = addLabel("       Output Text File",     24, 1, 1, 1);  
     JTextField ofField	 = addTextField("output.txt",           24, 2, 1, 1);
     JLabel     f11        = addLabel("  ",                         25, 1, 2, 1);
     JButton    resetButton = addButton("Reset",                   26, 1, 1, 1);
     JButton    loadButton  = addButton("Load File",               26, 2, 1, 1);
     JLabel     f12        = addLabel("  ",                         27, 1, 2, 1);
     JLabel     fopa       = addLabel("       Output Area:",         28, 1, 2, 1);
     JTextArea  outputArea  = addTextArea("_",               29, 1, 2, 1);
     JLabel     inLabel     = addLabel("  Instruction Area:",           1, 3, 11, 1);
     JLabel     stLabel      = addLabel("  Stack Area:",                   1, 14, 11, 1);
     /**
      * The instruction and stack areas sit to the right of the controls, from row 2, and are
      * overwritten in full on every refresh.
      */
     JTextArea  instrArea     = addTextArea("no file loaded",  2, 3, 11, 48);
     JTextArea  stackArea     = addTextArea("stack empty",     2, 14, 11, 48);
     /**
      * Created in the constructor; every register, memory and output text shown comes from this
      * model.
      */
     private SM24Model mc;
     /**
      * Colour codes that double as enable flags: buttonClicked refuses a button whose code is 0.
      * osColor alone gates all three stepping buttons, and these start values are replaced by the
      * constructor's setBC call.
      */
     private int    ldColor = 2;
     private int    reColor = 1;
     private int    osColor = 1;
     private int    ruColor = 1;
     private Color  lightYellow = new Color(255, 255, 177);
     private Color  vliteYellow = new Color(255, 255, 217);
        
     public SM24Interface() {
     	     // Instantiate SM24Model 
               mc = new SM24Model();
         // Change the title of the Frame window
         setTitle("SM24 Simulator for COMP3290 Compiler Design");  
         // Modify components in Frame (lots of methods for TextComponents)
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
         // This banner stays until the first display or shortdisplay replaces it with the model's
         // output text.
         outputArea.setText("COMP3290 (c) 2024 - Burroughs B6700 CPU (Simulated) \nver: 24.00.01 16/07/2024\nMemory Test: 64K OK\nVirtual Mem: 4194304K OK\n\nReady _\n");
	        instrArea.setBackground(vliteYellow);
	        stackArea.setBackground(vliteYellow);
	        stackArea.setPreferredSize(new Dimension(250,300));
         instrArea.setPreferredSize(new Dimension(250,300));
         stackArea.setMinimumSize(new Dimension(250,300));
         instrArea.setMinimumSize(new Dimension(250,300));
         stackArea.setBounds(0,0,250,300); 
         instrArea.setBounds(0,0,250,300); 
         // Start state: only Load is highlighted, and Reset, stepping and Run get code 0, so they
         // are refused until a Load succeeds.
         setBC(2,0,0,0);
         // registerDisplay recolours only the three base register fields, so the program counter
         // and stack pointer keep this red.
         pcField.setForeground(Color.red);
    	     spField.setForeground(Color.red);
     }

     /**
      * Paints each button and stores its code so buttonClicked can test it later. The os code is
      * applied to the one, ten and hundred step buttons together.
      */
     private void setBC(int ld, int re, int os, int ru) {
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
     
     /**
      * Maps a code to a background: 0 dark gray (the refused state), 1 light gray, 2 yellow, 3
      * light yellow, and any other value white.
      */
     private void setColor(JButton b, int c) {
     	     switch (c) {
     	     case 0 : b.setBackground(Color.darkGray); break;
     	     case 1 : b.setBackground(Color.lightGray); break;
     	     case 2 : b.setBackground(Color.yellow); break;
     	     case 3 : b.setBackground(lightYellow); break;
     	     default: b.setBackground(Color.white); break;
     	     }
     }

     // All GUI events are handled here in one method!
     public void buttonClicked(JButton btn) {
     	     // A null reply from the model means execution can continue; any text is a message to
     	     // show and to branch on.
     	     String s = null;
	     // If run throws SMException, s stays null, shortdisplay shows the state with base
	     // registers in red, and the final else still disables stepping and Run.
	     if (btn == runButton    /* "Run until Halt" */      && ruColor != 0) {
	     	     try {
                        s = mc.run();
			    display();
		      } catch (final SMException e) {
			    shortdisplay();
		      }
		      if (s != null)
		      	   messageBox(s);
		      // Only the not-loaded reply returns to the start state; any other outcome of a run
		      // leaves Load and Reset highlighted with stepping and Run at 0, so another run needs
		      // Reset or Load first.
		      if (s != null && s.equals("SM24 Module File not loaded"))
		      	   setBC(2,0,0,0);
     	     else 
		    	   setBC(2,2,0,0);
	    } else if (btn == osButton /*"One Instruction" */         && osColor != 0) {
               // The model is asked to execute one instruction, and the panes are refreshed even
               // when it replies with a message.
               s = mc.oneShot();
               display();
		     if (s != null)
		         messageBox(s);
		     // A null reply keeps stepping and Run enabled with Reset marked light yellow; any
		     // other reply, such as a halt, disables stepping and Run.
		     if (s != null && s.equals("SM24 Module File not loaded"))
		         setBC(2,0,0,0);
		     else if (s != null)
		        setBC(2,2,0,0);
		     else
		     	   setBC(1,3,2,2); 
        } else if (btn == tenButton /*"Ten Instructions" */       && osColor != 0) {
        	     // Stops at the first non-null reply and refreshes after every step. For example,
        	     // if the 4th step replies, 4 steps run, the loop breaks with s set, and the
        	     // buttons follow the same rules as one step.
        	     for (int i=0; i<10; i=i+1) {
        	     	    s = mc.oneShot();
            	       display();
            	       if (s != null)
            	       	   break;
        	     }
            	     if (s != null)
            	         messageBox(s);
            	     if (s != null && s.equals("SM24 Module File not loaded"))
            	         setBC(2,0,0,0);
            	     else if (s != null)
            	        setBC(2,2,0,0);
            	     else
            	        setBC(1,3,2,2); 
        	     
      } else if (btn == hunButton /*"100 Instructions" */       && osColor != 0) {
      	     // Same as the ten-step loop with a limit of 100: a reply on step 37 ends the loop
      	     // there and shows that message once.
      	     for (int i=0; i<100; i=i+1) {
      	     	    s = mc.oneShot();
          	    display();
          	    if (s != null)
          	    	   break;
           }
      	     if (s != null)
      	         messageBox(s);
      	     if (s != null && s.equals("SM24 Module File not loaded"))
      	         setBC(2,0,0,0);
      	     else if (s != null)
      	        setBC(2,2,0,0);
      	     else
      	        setBC(1,3,2,2);         	         	 
        } else if (btn == resetButton /*"Reset"*/   && reColor != 0) {
            b2Field.setForeground(Color.black);
            // The model gets the current filename texts. A filename-changed reply returns to the
            // start state so Load is needed; any other message leaves the button codes as they
            // were, and null enables everything.
            s = mc.reset(fnField.getText(),ifField.getText(),ofField.getText());
            display();
            if (s != null) {
                messageBox(s);
		          if (s.equals("SM24 Module Filename has changed"))
		      	      setBC(2,0,0,0);
            } else
               setBC(1,1,2,2);
        } else if (btn == loadButton /*"Load File" */) {
        	     b2Field.setForeground(Color.black);
	        // Load is never gated by a code, so it works in every state; on a failure message the
	        // buttons keep their previous codes.
	        s = mc.load(fnField.getText(),ifField.getText(),ofField.getText());
               display();
		     if (s != null)
		         messageBox(s);
		     else
		        setBC(1,1,2,2);
        } else if (reColor == 0)
        	     messageBox("Enter Filenames and Press Load File"); 
        else
        	     messageBox("Please Re-Load Files or Press Reset");
     }

     /**
      * The register array is read in the order program counter, stack pointer, base 0, base 1,
      * base 2. Each long is cast to int, keeping its low 32 bits, and right-justified to width 30,
      * while r colours only the base register fields.
      */
     private void registerDisplay(Color r) {
     	     long[] v = mc.getRegisters();
     	     b0Field.setForeground(r);
     	     b1Field.setForeground(r);
     	     b2Field.setForeground(r);
     	     pcField.setText(Format.justify('r',(int)v[0],30));
	     spField.setText(Format.justify('r',(int)v[1],30));
	     b0Field.setText(Format.justify('r',(int)v[2],30));
	     b1Field.setText(Format.justify('r',(int)v[3],30));
	     // Base register 2 gets width 35 when it is zero or below. It turns red unless it is
	     // exactly -1, and negatives print as 0. For example, -1 prints 0 in colour r,
	     // and 7 prints in red at width 30.
	     int x = 30;
	     if (v[4] <= 0)
	         x=x+5;
	     if(v[4] != -1)
	         b2Field.setForeground(Color.red);
	     if(v[4] <0)
	         v[4]=0;
	     b2Field.setText(Format.justify('r',(int)v[4],x));
     }
          
     /**
      * Full refresh used after every successful model call: base registers in black and the stack
      * fetched with 0.
      */
     private void display() {
        registerDisplay(Color.black);
        instrArea.setText(mc.getInstrSpace());
        stackArea.setText(mc.getStackSpace(0));
        outputArea.setText(mc.getOutputArea());                
     }

     /**
      * Used only when run throws SMException: the same refresh, but with base registers in red and
      * the stack fetched with 60 in place of 0.
      */
     private void shortdisplay() {
        registerDisplay(Color.red);
        instrArea.setText(mc.getInstrSpace());
        stackArea.setText(mc.getStackSpace(60));
        outputArea.setText(mc.getOutputArea());                
     }

}

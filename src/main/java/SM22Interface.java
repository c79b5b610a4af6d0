import BreezySwing.Format;
import BreezySwing.GBFrame;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
    The SM22 Simulator User Interface.<br>
*/
public class SM22Interface extends GBFrame 
{
    //=========================================
    // GUI COMPONENTS
    // Titling:
    JLabel t1 = addLabel("       University of Newcastle", 1,1,2,1);
    JLabel t2 = addLabel("       School of Information and Physical Sciences", 2,1,2,1);
    JLabel t3 = addLabel("       COMP3290 Compiler Design - Semester 2, 2022", 3,1,2,1);
    JLabel t4 = addLabel("       SM22 Machine Simulator - by Alex Morgan & Sam Carter", 4,1,2,1);
    /**
     * Blank labels only reserve a grid row as spacing.
     */
    JLabel ff01 = addLabel("  ", 5,1,2,1);
    // The Registers:
    JLabel pcLabel = addLabel("       Program Counter", 7,1,1,1);
    JTextField pcField = addTextField("no value", 7,2,1,1);
    JLabel spLabel = addLabel("       Stack Pointer", 8,1,1,1);
    JTextField spField = addTextField("no value", 8,2,1,1);
    JLabel b2Label = addLabel("       Base Reg 2", 9,1,1,1);
    JTextField b2Field = addTextField("no value", 9,2,1,1);
    JLabel b1Label = addLabel("       Base Reg 1", 10,1,1,1);
    JTextField b1Field = addTextField("no value", 10,2,1,1);
    JLabel b0Label = addLabel("       Base Reg 0", 11,1,1,1);
    JTextField b0Field = addTextField("no value", 11,2,1,1);
    JLabel f01 = addLabel("  ", 12,1,2,1);
    // The Processes:
    JButton osButton = addButton("One Instruction", 14, 1, 1, 2);
    JButton runButton = addButton("Run until Halt", 14, 2, 1, 2);
    JButton tenButton = addButton("Ten Instructions", 16,1,1,2);
    JButton hunButton = addButton("100 Instructions", 16,2,1,2);
    JLabel f07 = addLabel("  ", 18,1,2,1);
    JLabel f08 = addLabel("  ", 19,1,2,1);
    // The Files:
    JLabel fnLabel = addLabel("       SM22 Module File", 21,1,1,1);
    JTextField fnField = addTextField("sm22cm0.mod", 21,2,1,1);
    JLabel f10 = addLabel("  ", 22,1,2,1);
    JLabel ifLabel = addLabel("       Input Text File", 23,1,1,1);
    JTextField ifField = addTextField("sm22stdin.txt", 23,2,1,1);
    JLabel ofLabel = addLabel("       Output Text File", 24,1,1,1);
    JTextField ofField = addTextField("output.txt", 24,2,1,1);
    JLabel f11 = addLabel("  ", 25,1,2,1);
    JButton resetButton = addButton("Reset", 26, 1, 1, 1);
    JButton loadButton = addButton("Load File", 26, 2, 1, 1);
    JLabel f12 = addLabel("  ", 27,1,2,1);
    // The Diagnostic Area:
    JLabel fopa = addLabel("       Output Area:", 28,1,2,1);
    JTextArea outputArea = addTextArea("_", 29,1,2,1);
    // Program Code Instructions in left area, memory dump on the right:
    JLabel inLabel = addLabel("  Instruction Area:", 1,3,11,1);
    JLabel stLabel = addLabel("  Stack Area:",1,14,11,1);
    /**
     * Both large areas start at row 2 and span 48 rows. The instruction area takes columns 3 to 13
     * and the stack area begins at column 14.
     */
    JTextArea instrArea = addTextArea("no file loaded",2,3,11,48);
    JTextArea stackArea = addTextArea("stack empty",2,14,11,48);
    //=========================================
    // Attributes:
    private SM22Model mc;
    /**
     * These are button state codes as documented for setColor. The constructor's setBC call
     * replaces these starting values, and buttonClicked treats 0 as unavailable.
     */
    private int ldColor = 2;
    private int reColor = 1;
    private int osColor = 1;
    private int ruColor = 1;
    private Color lightYellow = new Color(255, 255, 177);
    private Color vliteYellow = new Color(255, 255, 217);

    /**
        Build the GUI
    */
    public SM22Interface()
    {
        // Construct the Controller:
        mc = new SM22Model();
        // set the window title
        setTitle("SM22 Simulator for COMP3290/6290 Compiler Design");
        // Set register displays to read-only
        pcField.setEditable(false);
        spField.setEditable(false);
        b2Field.setEditable(false);
        b1Field.setEditable(false);
        b0Field.setEditable(false);
        // set register background colour
        pcField.setBackground(lightYellow);
        spField.setBackground(lightYellow);
        b2Field.setBackground(lightYellow);
        b1Field.setBackground(lightYellow);
        b0Field.setBackground(lightYellow);
        // Set output text area background/foreground: 
        outputArea.setBackground(Color.black);
        outputArea.setForeground(Color.white);
        outputArea.setLineWrap(true);
        outputArea.setPreferredSize(new Dimension(300,300));
        outputArea.setMinimumSize(new Dimension(300,300));
        outputArea.setBounds(0,0,300,300);
        // set output area default text:
        outputArea.setText("COMP3290 (c) 2022 - Burroughs B6700 CPU (Simulated) \n"
                            +"ver: 22.00.00 13/07/2022\n"
                            +"Memory Test: 64K OK\n"
                            +"Virtual Mem: 4194304K OK\n"
                            +"\n"
                            +"Ready _\n");
        // Set the two large text areas
        instrArea.setBackground(vliteYellow);
        stackArea.setBackground(vliteYellow);
        stackArea.setPreferredSize(new Dimension(250,300));
        instrArea.setPreferredSize(new Dimension(250,300));
        stackArea.setMinimumSize(new Dimension(250,300));
        instrArea.setMinimumSize(new Dimension(250,300));
        stackArea.setBounds(0,0,250,300);
        instrArea.setBounds(0,0,250,300);
        // Initialise button colours
        setBC(2,0,0,0);     
        // Set register text color
        pcField.setForeground(Color.red);
        spField.setForeground(Color.red);
    }
    
        /**
        Set the button Colors
        Wrapper method.
        <li> 0 - invisible/unavailable
        <li> 1 - available
        <li> 2 - active
        <li> 3 - process complete       
        @param ld load button code
        @param re reset button code
        @param os one-shot button code
        @param ru run button code
     */
    private void setBC(int ld, int re, int os, int ru)
    {  
        setColor (loadButton, ld);
        ldColor = ld;
        // 
        setColor (resetButton, re);
        reColor = re;
        //
        setColor (osButton, os);
        osColor = os;
        // individual cycle buttons also belong to osButton client:
        setColor (tenButton, os);
        setColor (hunButton, os);
        //
        setColor (runButton, ru);
        ruColor = ru;
    }

    /**
        Set a button to the colour represented by the integer code.
        Wrapper method.
        <li> 0 - invisible/unavailable
        <li> 1 - available
        <li> 2 - active
        <li> 3 - process complete
        @param b the button
        @param c the colour code
     */
     private void setColor(JButton b, int c)
     {
         switch(c) {
            case 0 : b.setBackground(Color.darkGray);
                break;
            case 1: b.setBackground(Color.lightGray);
                break;
            case 2: b.setBackground(Color.yellow);
                break;
            case 3: b.setBackground(lightYellow);
                break;
            // Codes outside 0 to 3 fall back to white.
            default: b.setBackground(Color.white);
                break;      
         }
    }
     
    /**
        Dispatch for button clicked events
        @param btn the button that was clicked
    */
    public void buttonClicked(JButton btn)
    {
        String s = null;            // string for system messages
        // The gate is the stored code, not the colour shown. Clicking an unavailable button
        // reaches the last else branch.
        if(btn == runButton && ruColor != 0)
        {
            try {
              s = mc.run();
              display();
            } 
            catch(SMException e) 
            {
              // If run throws, s remains null, so no message is shown and the halted button state
              // below is still applied.
              shortdisplay();
            }
            // display messages as calls to show message
            if(s != null) {         
                messageBox (s);
            }   
            //-------------------------------
            if(s!=null && s.equals("SM22 Module File not loaded")) {
                // Probably unreachable as button would not be activated if no file loaded
                setBC(2,0,0,0);
            }   
            else {
                // Once run has been pressed, stepping and running stay unavailable until a
                // successful Reset or Load.
                setBC(2,2,0,0);
            }
            //-------------------------------   
        }
        else if(btn == osButton && osColor != 0)
        {
              s = mc.oneShot();
              display();
            // display messages as calls to show message
            if(s != null) {         
                messageBox (s);
            }   
            //-------------------------------
            if(s!=null && s.equals("SM22 Module File not loaded")) {
                // Probably unreachable as button would not be activated if no file loaded
                setBC(2,0,0,0);
            }   
            else if(s!=null) {
                // A message means the machine stopped, so only Load and Reset remain usable.
                setBC(2,2,0,0);
            }
            else {
                // A null result means more instructions can run. Reset is marked complete and all
                // stepping buttons stay active.
                setBC(1,3,2,2);
            }
            //-------------------------------   
        }
        else if(btn == tenButton && osColor != 0)
        {
            // The loop ends at the first message, so at most 10 instructions run. A halt on step 3
            // runs 3. The screen is redrawn after each step.
            for(int i = 0; i < 10; i++) {
                s = mc.oneShot();
                display();
                if(s != null) {
                    break;
                }
            }
            // display messages as calls to show message
            if(s != null) {         
                messageBox (s);
            }   
            //-------------------------------
            if(s!=null && s.equals("SM22 Module File not loaded")) {
                // Probably unreachable as button would not be activated if no file loaded
                setBC(2,0,0,0);
            }   
            else if(s!=null) {
                setBC(2,2,0,0);
            }
            else {
                setBC(1,3,2,2);
            }
            //-------------------------------   
        }
        else if(btn == hunButton && osColor != 0)
        {
            // This is the same as the ten-step loop with a limit of 100.
            for(int i = 0; i < 100; i++) {
                s = mc.oneShot();
                display();
                if(s != null) {
                    break;
                }
            }
            // display messages as calls to show message
            if(s != null) {         
                messageBox (s);
            }   
            //-------------------------------
            if(s!=null && s.equals("SM22 Module File not loaded")) {
                // Probably unreachable as button would not be activated if no file loaded
                setBC(2,0,0,0);
            }   
            else if(s!=null) {
                setBC(2,2,0,0);
            }
            else {
                setBC(1,3,2,2);
            }
            //-------------------------------   
        }
        else if(btn == resetButton && reColor != 0)
        {
            // Both Reset and Load clear B2's red foreground here first.
            b2Field.setForeground(Color.black);
              s = mc.reset(fnField.getText(), ifField.getText(), ofField.getText());
              display();
              // display messages as calls to show message
            if(s != null) {
                messageBox (s);
                // This must match the model's text exactly. Other non-null messages leave every
                // button state as it was.
                if(s.equals("SM22 Module Filename has changed")) {
                    // requires re-load before reset button is active
                    setBC(2,0,0,0);
                }
            }   
            else {
                setBC(1,1,2,2);
            }
        }
        else if(btn == loadButton)
        {
            b2Field.setForeground(Color.black);
              s = mc.load(fnField.getText(), ifField.getText(), ofField.getText());
              display();
              // display messages as calls to show message
            if(s != null) {
                messageBox (s);
            }   
            else {
                // On a failed load no button state changes.
                setBC(1,1,2,2);
            }
        }
        else {
        // this happens when an unavailable button is clicked
            if (reColor == 0) {
                messageBox ("Enter Filenames and Press Load File");
            }
            else {
                messageBox ("Please Re-Load Files or Press Reset");
            }
        }
    }
    
    /**
        Display the register values
        Colour is the foreground, to show PASS or FAIL colors
        @param r is the new colour
    */
    private void registerDisplay(Color r)
    {
        // get the register values:
        long[] v = mc.getRegisters();
        // base registers take the requested foreground colour
        b0Field.setForeground(r);
        b1Field.setForeground(r);
        b2Field.setForeground(r);
        pcField.setText(Format.justify('r',(int)v[0],30));
        spField.setText(Format.justify('r',(int)v[1],30));
        b0Field.setText(Format.justify('r',(int)v[2],30));
        b1Field.setText(Format.justify('r',(int)v[3],30));
        // b2 register is variable so diplay is customised
        int x = 30;
        if(v[4] <= 0) {
            x += 5;
        }
        // any b2 value other than -1 is shown in red foreground
        if(v[4] != -1) { 
            b2Field.setForeground(Color.red);
        }
        // The clamp overwrites the element in the array returned by getRegisters.
        if(v[4] < 0) { // police the display
            v[4] = 0; 
        }
        b2Field.setText(Format.justify('r', (int)v[4], x));
    }

    /**
        Display the GUI after normal execution
        Long stack display.
    */
    private void display()
    {   
        registerDisplay(Color.black);
        //Instruction area:
        instrArea.setText(mc.getInstrSpace());
        //Stack area:
        stackArea.setText(mc.getStackSpace(0));
        //Output area:  
        outputArea.setText(mc.getOutputArea());
    }

    /**
        Display the GUI for an Error Halt Condition
        <br>Short stack display to make the problem clear.
    */
    private void shortdisplay()
    {
        // This is used only on the run exception path. Base registers 0 and 1 are drawn red to
        // flag the error halt.
        registerDisplay(Color.red);
        //Instruction area:
        instrArea.setText(mc.getInstrSpace());
        //Stack area:
        stackArea.setText(mc.getStackSpace(60));
        //Output area:  
        outputArea.setText(mc.getOutputArea());
    }
}

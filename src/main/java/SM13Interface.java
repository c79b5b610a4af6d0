import BreezySwing.Format;
import BreezySwing.GBFrame;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/// \brief SM13Interface provides a simple GUI interface to the simulator
///
/// There are only a few commands.
/// The areas on the form and the SM13Model methods they use are:
/// \see SM13Model
///
/// <table>
/// <tr><td>osButton</td><td>oneShot()</td></tr>
/// <tr><td>runButton</td><td>run()</td></tr>
/// <tr><td>tenButton</td><td>oneShot() x 10</td></tr>
/// <tr><td>hunButton</td><td>oneShot() x 100</td></tr>
/// <tr><td>resetButton</td><td>reset(...)</td></tr>
/// <tr><td>loadButton</td><td>load(...)</td></tr>
/// <tr><td>instrArea</td><td>getInstrSpace()</td></tr>
/// <tr><td>stackArea</td><td>getStackSpace()</td></tr>
/// </table>

public class SM13Interface extends GBFrame
{

  /// ------ all the GUI fields and buttons on the form

  JLabel t1 = addLabel ("Example University",                                   1,1,2,1);
  JLabel t2 = addLabel ("School of Electrical Engineering & Computer Science",  2,1,2,1);
  JLabel t3 = addLabel ("COMP3290 Compiler Design - Semester 2, 2013",          3,1,2,1);
  JLabel t4 = addLabel ("SM13 Machine Simulator",                               4,1,2,1);
  JLabel ff01= addLabel("  ",                                                   5,1,2,1);
  JLabel ff02= addLabel("  ",                                                   6,1,2,1);
  JLabel pcLabel = addLabel ("Program Counter", 7, 1, 1, 1);
  JTextField pcField = addTextField ("no value", 7, 2, 1, 1);

  JLabel spLabel = addLabel ("Stack Pointer", 8, 1, 1, 1);
  JTextField spField = addTextField ("no value", 8, 2, 1, 1);

  JLabel b2Label = addLabel ("Base Reg 2", 9, 1, 1, 1);
  JTextField b2Field = addTextField ("no value", 9, 2, 1, 1);

  JLabel b1Label = addLabel ("Base Reg 1", 10, 1, 1, 1);
  JTextField b1Field = addTextField ("no value", 10, 2, 1, 1);

  JLabel b0Label = addLabel ("Base Reg 0", 11, 1, 1, 1);
  JTextField b0Field = addTextField ("no value", 11, 2, 1, 1);
  JLabel f01= addLabel("  ",                                                   12,1,2,1);
  JLabel f02= addLabel("  ",                                                   13,1,2,1);

  JButton osButton = addButton ("One Instruction",    14, 1, 1, 2);
  JButton runButton = addButton ("Run until Halt",     14, 2, 1, 2);
  JButton tenButton = addButton ("Ten Instructions", 16, 1, 1, 2);
  JButton hunButton = addButton ("100 Instructions",  16, 2, 1, 2);
  JLabel f07= addLabel("  ",                                                   18,1,2,1);
  JLabel f08= addLabel("  ",                                                   19,1,2,1);
  JLabel f09= addLabel("  ",                                                   20,1,2,1);
  JLabel f10= addLabel("  ",                                                   21,1,2,1);

  JLabel ifLabel = addLabel ("Input Text File",   22, 1, 1, 1);
  JTextField ifField = addTextField ("sm13stdin.txt",  22, 2, 1, 1);
  JLabel ofLabel = addLabel ("Output Text File",  23, 1, 1, 1);
  JTextField ofField = addTextField ("sm13stdout.txt",  23, 2, 1, 1);

  JLabel f11= addLabel("  ",                                                   24,1,2,1);
  JLabel fnLabel = addLabel ("SM13 Module File",  25, 1, 1, 1);
  JTextField fnField = addTextField ("sm13cm0.txt",  25, 2, 1, 1);
  JButton resetButton  = addButton ("Reset",    26, 1, 1, 1);
  JButton loadButton  = addButton ("Load File",  26, 2, 1, 1);

  JLabel f12= addLabel("  ",                                                   27,1,2,1);

  JLabel inLabel = addLabel ("Instruction Area", 1, 3, 11, 1);
  JLabel stLabel = addLabel ("Stack Area", 1, 14, 11, 1);
  JTextArea instrArea = addTextArea ("no file loaded",  2, 3, 11, 27);
  JTextArea stackArea = addTextArea ("stack empty", 2, 14, 11, 27);


  private SM13Model mc;
  /**
   * Each of these records the last colour given to its button. A value of 0 disables the button in
   * buttonClicked(). osColor also governs the ten and hundred buttons.
   */
  private int ldColor = 2; // 0 dark grey 1 grey 2 yellow 3 pale yellow
  private int reColor = 1;
  private int osColor = 1;
  private int ruColor = 1;
  private Color lightYellow =new Color(255,255,177);
  private Color vliteYellow =new Color(255,255,217);


  public SM13Interface ()
  {
    mc = new SM13Model();
    setTitle("SM13 Simulator for COMP3290/6290 Compiler Design");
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
    instrArea.setBackground(vliteYellow);
    stackArea.setBackground(vliteYellow);
    // At start-up only Load File is enabled.
    setBC(2,0,0,0);
    pcField.setForeground(Color.red);
    spField.setForeground(Color.red);
  }


  // provide visual feedback to the user about what to press (and what not)

  private void setBC(int ld, int re, int os, int ru)
  {
    // The parameters are load, reset, single-step and run. The ten and hundred buttons always
    // follow the single-step colour.
    setColor (loadButton,  ld); ldColor = ld;
    setColor (resetButton, re); reColor = re;
    setColor (osButton,    os); osColor = os;
    setColor (tenButton,   os);
    setColor (hunButton,   os);
    setColor (runButton,   ru); ruColor = ru;
  }

  // a simple layout in the appearance of the button - helps users
  //    to predict which buttons will work

  private void setColor (JButton button, int colour)
  {
    switch (colour)
    {
      case 0:  button.setBackground(Color.darkGray);   break;
      case 1:  button.setBackground(Color.lightGray);  break;
      case 2:  button.setBackground(Color.yellow);     break;
      case 3:  button.setBackground(lightYellow);      break;
      default: button.setBackground(Color.white);
    }
  }


  /// Respond to various button clicks
  ///
  ///   - runButton
  ///   - osButton
  ///   - tenButton
  ///   - hunButton
  ///   - resetButton
  ///   - loadButton
  public void buttonClicked (JButton btn)
  {
    String s              = null;

    // Clicks on a dark grey button fall through to the message branches at the end.
    if (btn==runButton && ruColor!=0)
    {
      try {
          s = mc.run();
          display();
      }
      catch(SMException e)
      {
          // When run() fails, the registers are drawn in red and the shorter stack view is used.
          shortdisplay();
      }

      if (s!=null) messageBox(s);
      // The button state depends on the exact message text returned by the model. If that text
      // changes, this comparison and the ones below must change with it.
      if (s!=null && s.equals("SM13 Module File not loaded"))
        setBC(2,0,0,0);
      else
        setBC(2,2,0,0);

    }
    else if (btn==osButton && osColor!=0)
    {
      // A null result means execution can continue. Any message means it stopped.
      s = mc.oneShot();
      display();
      if (s!=null) messageBox(s);
      if (s!=null && s.equals("SM13 Module File not loaded"))
        setBC(2,0,0,0);
      else
        if (s!=null)
          setBC(2,2,0,0);
        else
          setBC(1,3,2,2);
    }
    else if (btn==tenButton && osColor!=0)
    {
      // The loop stops at the first message, so at most 10 instructions run. The display is
      // refreshed after each one.
      for (int i=0; i<10; ++i) {
        s = mc.oneShot();
        display();
        if (s!=null) break;
      }
      if (s!=null) messageBox(s);
      if (s!=null && s.equals("SM13 Module File not loaded"))
        setBC(2,0,0,0);
      else
        if (s!=null)
          setBC(2,2,0,0);
        else
          setBC(1,3,2,2);
    }
    else if (btn==hunButton && osColor!=0)
    {
      // This works the same as the ten-step loop, with a limit of 100.
      for (int i=0; i<100; ++i) {
        s = mc.oneShot();
        display();
        if (s!=null) break;
      }
      if (s!=null) messageBox(s);
      if (s!=null && s.equals("SM13 Module File not loaded"))
        setBC(2,0,0,0);
      else
        if (s!=null)
          setBC(2,2,0,0);
        else
          setBC(1,3,2,2);
    }
    else if (btn==resetButton && reColor!=0)
    {
      // This clears any red left on Base Reg 2 before the redraw.
      b2Field.setForeground(Color.black);
      s = mc.reset(fnField.getText(),
                   ifField.getText(),
                   ofField.getText() );
      display();
      if (s!=null) {
        messageBox(s);
        // A failed reset for any other reason leaves the button colours unchanged.
        if (s.equals("SM13 Module Filename has changed"))
          setBC(2,0,0,0);
      } else
        setBC(1,1,2,2);
    }
    else if (btn==loadButton)
    {
      b2Field.setForeground(Color.black);
      s = mc.load (fnField.getText(),
                   ifField.getText(),
                   ofField.getText() );
      display ();
      // A failed load leaves the button colours unchanged, so Load stays available.
      if (s!=null)
        messageBox(s);
      else
        setBC(1,1,2,2);
    }
    else if (reColor==0)
      messageBox ("Enter Filenames and Press Load File");
    else
      messageBox ("Please Re-Load Files or Press Reset");
  } // end buttonClicked


  // ========= Private Methods to finish the work of the public methods ========

  // The registers come from the model as long values and are converted
  // to ints for display. This conversion will cause bad display beyond 2**31.

  private void registerDisplay (Color fg)
  {
    // The indices are: 0 program counter, 1 stack pointer, 2 to 4 base registers 0 to 2.
    long [] v = mc.getRegisters();
    b0Field.setForeground(fg);
    b1Field.setForeground(fg);
    b2Field.setForeground(fg);
    pcField.setText (Format.justify('r',(int)v[0],30));
    spField.setText (Format.justify('r',(int)v[1],30));
    b0Field.setText (Format.justify('r',(int)v[2],30));
    b1Field.setText (Format.justify('r',(int)v[3],30));
    int x = 30;
    // A Base Reg 2 value of -1 keeps the colour fg, and any other value turns it red.
    // Negative values are shown as 0 in a field 5 characters wider, e.g. -1 shows 0 with width 35.
    if (v[4] <= 0) x+=5;
    if (v[4]!=-1) b2Field.setForeground(Color.red);
    if (v[4] <  0) v[4]=0;
    b2Field.setText (Format.justify('r',(int)v[4],x));
  }


  // Find the strings necessary to provide whole screen display

  private void display()
  {
    registerDisplay(Color.black);
    instrArea.setText(mc.getInstrSpace());
    stackArea.setText(mc.getStackSpace(0));
  }


  // Find the strings necessary to provide abbreviated screen display
  // and mark them in red

  private void shortdisplay()
  {
    registerDisplay(Color.red);
    instrArea.setText(mc.getInstrSpace());
    stackArea.setText(mc.getStackSpace(60));
  }

} // end SM13Interface

import BreezySwing.Format;
import BreezySwing.GBFrame;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
* This class implements a GUI interface for the SM18 Simulator.
* This interface doesn't control the simulator.  It provides access
* to functions defined by the SM18Model.  Note that the simulator
* class is not aware of this interface.
*
* The interface also controls the colors of the Jbuttons and the
* enable/disable aspects of each button.
*
***/

public class SM18Interface extends GBFrame
{
	JLabel	t1 = addLabel("University of Newcastle",1,1,2,1);
	JLabel	t2 = addLabel("School of Electrical Engineering and Computing",2,1,2,1);
	JLabel	t3 = addLabel("COMP3290 Compiler Design - Semester 2, 2018",3,1,2,1);
	JLabel	t4 = addLabel("SM18 Machine Simulator",4,1,2,1);
	
	JLabel	ff01 = addLabel("  ",5,1,2,1);
	JLabel	ff02 = addLabel("  ",6,1,2,1);

	// the following section holds the registers
	JLabel	pcLabel = addLabel("Program Counter",7,1,1,1);
	JTextField	pcField = addTextField("no value",7,2,1,1);
	
	JLabel	spLabel = addLabel("Stack Pointer",8,1,1,1);
	JTextField	spField = addTextField("no value",8,2,1,1);
	
	JLabel	b2Label = addLabel("Base Reg 2",9,1,1,1);
	JTextField	b2Field = addTextField("no value",9,2,1,1);
	
	JLabel	b1Label = addLabel("Base Reg 1",10,1,1,1);
	JTextField	b1Field = addTextField("no value",10,2,1,1);
	
	JLabel	b0Label = addLabel("Base Reg 0",11,1,1,1);
	JTextField	b0Field = addTextField("no value",11,2,1,1);

	JLabel	f01 = addLabel("  ",12,1,2,1);
	JLabel	f02 = addLabel("  ",13,1,2,1);

	// the following section holds the four buttons controlling execution
	JButton osButton = addButton("One Instruction", 14, 1, 1, 2);
	JButton runButton = addButton("Run until Halt", 14, 2, 1, 2);
	JButton tenButton = addButton("Ten Instructions", 16, 1, 1, 2);
	JButton hunButton = addButton("100 Instructions", 16, 2, 1, 2);
	
	JLabel	f07 = addLabel("  ",18,1,2,1);
	JLabel	f08 = addLabel("  ",19,1,2,1);
	JLabel	f09 = addLabel("  ",20,1,2,1);
	JLabel	f10 = addLabel("  ",21,1,2,1);

	// the following section holds the input and output file controls
	JLabel	ifLabel = addLabel("Input Text File",22,1,1,1);
	JTextField	ifField = addTextField("sm18stdin.txt",22,2,1,1);
	
	JLabel	ofLabel = addLabel("Output Text File",23,1,1,1);
	JTextField	ofField = addTextField("sm18stdout.txt",23,2,1,1);
	JLabel	f11 = addLabel("  ",24,1,2,1);
	
	// the following section holds the module file name field
	JLabel	fnLabel = addLabel("SM18 Module File",25,1,1,1);
	JTextField	fnField = addTextField("sm18cm0.mod",25,2,1,1);

	// the following section has the Reset & Load buttons
	JButton resetButton = addButton("Reset", 26, 1, 1, 1);
	JButton loadButton = addButton("Load File", 26, 2, 1, 1);
	JLabel	f12 = addLabel("  ",27,1,2,1);

	// this section contains the instruction and stack areas
	JLabel	inLabel = addLabel("Instruction Area",1,3,11,1);
	JLabel	stLabel = addLabel("Stack Area",1,14,11,1);
	JTextArea	instrArea = addTextArea("no file loaded",2,3,11,27);
	JTextArea	stackArea = addTextArea("stack empty",2,14,11,27);

	// the following are used to define the button states
	private SM18Model  mc;
	private int     ldColor = 2;			// button colors
	private int     reColor = 1;
	private int     osColor = 1;
	private int     ruColor = 1;
	private Color    lightYellow = new Color(255,255,177);
	private Color    vliteYellow = new Color(255,255,217);

/********************************************
* Constructor sets the field attributes
********************************************/

public SM18Interface()
{	// instantiate the model of the machine
	mc = new SM18Model();

	// set the frame's title
	setTitle("SM18 Simulator for COMP3290/6290 Compiler Design");

	// the register fields are read-only
	// and some have interesting backgrounds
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

	// let's get the buttons in their right state
	setBC(2,0,0,0);

	// set some default colours
	pcField.setForeground(Color.red);
	spField.setForeground(Color.red);
}

/********************************************
*  This is where we setup the button states
*  via its parameters.
********************************************/

 private void setBC (int A, int B, int C, int D)
 {	setColor(loadButton,A);	    	// define the state of the load button
	ldColor = A;
	setColor(resetButton,B);	 	// define the state of the reset button
	reColor = B;
	setColor(osButton,C);	    	// define the state of a single shot
	osColor = C;
	setColor(tenButton,C);	    	// define the state of a single shot
	setColor(hunButton,C);	    	// define the state of a single shot
	setColor(runButton,D);	    	// define the state of the run button
	ruColor = D;
}

/*******************************************************************
*  Change button color, use int to give color and enable/disable
*******************************************************************/

  private void setColor(JButton x, int n)
{	switch (n) {
		case 0: x.setBackground(Color.darkGray);   // disabled
			break;
		case 1: x.setBackground(Color.lightGray);  // enabled
			break;
		case 2: x.setBackground(Color.yellow);     // enabled in action
			break;
		case 3: x.setBackground(lightYellow);	 // xtra things happning
			break;
		default: x.setBackground(Color.white);
			break;
     }
}

/**********************************
    This section controls the various button
    presses on the GUI.
**********************************/
 
  public void buttonClicked (JButton guiButton)
{
	// define a string holder used in each of the following functions
	String message = null;

	//first we handle the really quick executions: either run to halt, 1, 10 or 100 instructions
	
	if (guiButton == runButton && ruColor != 0) {
			try {
			message = mc.run();				// execute to halt or end
			display();						// show the GUI fields
			}
			catch (SMException e){
				shortdisplay();
			}
			if (message != null)				// was there any error code?
				messageBox(message);
			if (message != null && message.equals("SM18 Module File not loaded")) 	// some errors meaning is reset req
				setBC(2,0,0,0);
			else
				setBC(2,2,0,0);				// if any error we shut down
			
	} else if (guiButton == osButton && osColor != 0) {
		message = mc.oneShot();			// step one instruction
		display();
		if (message != null) {
			messageBox(message);				// was there any error code?
			if (message.equals("SM18 Module File not loaded")) 	// some errors meaning is reset req
				setBC(2,0,0,0);
			else 
				setBC(2,2,0,0); // if any other error we shut down
		} else {
			setBC(1,3,2,2);					// its all good so re-enable
		}
		
	} else if (guiButton == tenButton && osColor != 0) {
		for (int i=0;i<10;i++) {
			message = mc.oneShot();			// step one instruction
			display();
			if (message != null) {
				break;
			}
		}
		if (message != null) {
			messageBox(message);				// was there any error code?
		}
		if (message != null && message.equals("SM18 Module File not loaded")) 	// some errors meaning is reset req
			setBC(2,0,0,0);
		else 
			if (message != null) {
				setBC(2,2,0,0); // if any other error we shut down
			} else {
				setBC(1,3,2,2);					// its all good so re-enable
			}
			
			
	
	} else if (guiButton == hunButton && osColor != 0) {
		for (int i=0;i<100;i++) {
			message = mc.oneShot();			// step one instruction
			display();
			if (message != null) {
				break;
			}
		}
		if (message != null) {
			messageBox(message);				// was there any error code?
		}
		if (message != null && message.equals("SM18 Module File not loaded")) 	// some errors meaning is reset req
			setBC(2,0,0,0);
		else 
			if (message != null) {
				setBC(2,2,0,0); // if any other error we shut down
			} else {
				setBC(1,3,2,2);					// its all good so re-enable
			}
	
	
	// second is for restarting the execution - need input and output file in maybe a different directory
	} else if (guiButton == resetButton && reColor != 0) {
		b2Field.setForeground(Color.black);	// if in DS restore colour
		message = mc.reset(fnField.getText(),ifField.getText(),ofField.getText());
		display();
		if (message != null) {
			messageBox(message);				//  check any messages coming back
			if (message.equals("SM18 Module Filename has changed"))
				setBC(2,0,0,0);
		} else {
			setBC(1,1,2,2);					// all ready to use again
		}
	} else if (guiButton == loadButton) {
			// third is for a restart but only the module - may need both files in the same directory
		b2Field.setForeground(Color.black);	// if in DS restore colour
		message = mc.load(fnField.getText(),ifField.getText(),ofField.getText());
		display();
		if (message != null) {
			messageBox(message);
		} else {
			setBC(1,1,2,2);					// all ready to use again
		}
	} else if (reColor == 0) {
        messageBox("Enter Filenames and Press Load File");
    } else {
        messageBox("Please Re-Load Files or Press Reset");			// this is a stop giving warning
	}
}


/*****************************************************
* This private function displays the current state of
* RTE based on the SM18 simulator function calls - simple
* Note that the simulator class knows nothing of this GUI
*******************************************************/

private void registerDisplay(Color x)
{	long[] Reg = mc.getRegisters();
	b0Field.setForeground(x); b1Field.setForeground(x);
	b2Field.setForeground(x);
	pcField.setText(Format.justify('r',(int) Reg[0],30));
	spField.setText(Format.justify('r',(int) Reg[1],30));
	b0Field.setText(Format.justify('r',(int) Reg[2],30));
	b1Field.setText(Format.justify('r',(int) Reg[3],30));
	int lengther = 30;
	if (Reg[4] <= 0)
	    lengther += 5;
	if (Reg[4] != -1)
		b2Field.setForeground(Color.red); 
	if (Reg[4]<0) Reg[4] = 0;
	b2Field.setText(Format.justify('r',(int) Reg[4],lengther));

}

//  Show Status Fields

private void display()
{	registerDisplay(Color.black);
	instrArea.setText(mc.getInstrSpace());
	stackArea.setText(mc.getStackSpace(0));	//Fully formatted message with all the stack
}

//  Show Status Fields, but red coloured

private void shortdisplay()
{	registerDisplay(Color.red);
	instrArea.setText(mc.getInstrSpace());
	stackArea.setText(mc.getStackSpace(60)); 
}



}

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

/**
 * SM23Model is an Object representing the current state of the SM23 machine,
 * and its associated files module\ input\ output.
 * This is done by constructing a memory stack
 * which is represented as an array of Mem objects
 *  plus some registers.
 *
 * The program run by the SM23 machine will be obtained
 * by parsing an SM21 module file,
 * containing the binary instructions, and
 * memory loaded with static data  values.
 * 
 * The machine State changes in response to
 * executed instructions, producing output or input events.
 * 
 * Methods support Load of new SM21 module, Run, Reset, OneShot
 * and access to information about the state of the machine.
 * 
 */

public class SM23Model {
public static final int BPW = 8;         //bytes per word
public static final int START = 10000;      // address of the first memory word
public static final int MEMBYTES = 65536;     // total of 65536 memory


//--------------- Interesting State of the Machine --------------

private String sm22Filename = null;         //stored here for reset

private String inputFilename = null;     // stored here for reset
				    
private String outputFilename = null;      // stored here for reset

private Mem mem[] = null;    //Memory stack representation

/**
 * pc is derived: execution reads wordPc and bytePc, and every branch sets all three.
 */
private int pc = 0;            // program counter
private int sp = 0;            // current stack ptr

private int globalBase = 0;
private int localBase = 0;
/**
 * -1 before any call and 0 after the outermost return; values <= 0 mean no active call.
 */
private int frameBase = -1;
private int wordPc = -1;    //index of  word currently being fetched from instr
private int bytePc = -1;        //offset into this word of current instr byte
private int top = -1;        //index in mem[] of top word

private int entryPoint = -1;    //addr of first instruction
private int instrLimit = -1;    //1 beyond end of Instruction space

private FileInputStream inputStream;    //input file
private FileOutputStream outputStream;    // output file

private StreamTokenizer input;
				    //accesses values from inputStream
private PrintWriter output;    //output stream

private StringBuilder outputAreaText;    //printable text representation of output

// Instruction being decoded at pc
private int opcode = -1;
private int offset = -1;

//========================= Methods ==============================


//-------------------  Constructor ----------------------------


public SM23Model() {
    sm22Filename = null;
    inputFilename = null;
    outputFilename = null;
    mem = null;
    outputAreaText = new StringBuilder();
} //Constructor



//--------------- Private Methods of SM23Model ------------------


// fetchInstrByte
//   fetch the next byte from instruction space,
//      adjusting pc

private int fetchInstrByte() {
    int value = mem[wordPc].instrFetch(bytePc);
    // After the eighth byte of a word, bytePc wraps to 0 and fetching moves to the next word.
    // Example: wordPc 3 and bytePc 7 become wordPc 4, bytePc 0 and pc 10032.
    bytePc = (bytePc + 1) % BPW;
    if (bytePc == 0) wordPc++;
    // recompute pc from word index and byte position
    pc = START + BPW * wordPc + bytePc;
    return value;
} //fetchInstrByte



// fetchInstr
//   Fetch the next instruction from instruction space
//   Leave opcode and offset instance vars set for it.

private void fetchInstr() {
    // Fetch an instruction and put it in 2 instance vars.

    long longoffset = 0;
    int i;

    opcode = fetchInstrByte();

    // Opcodes that carry no offset leave it at -1.
    offset = -1;
    // opcodes 0x29, 0x2a and 0x50 upwards have offsets 
    if (opcode >= 0x50) {

	// All of these now have a 4 byte binary encoded offset
	//  following the opcode.
	
	for (i = 0; i < 4; i = i + 1) {
	    // Bytes arrive most significant first, so 00 00 01 2C gives 300.
	    longoffset = 0x0100L * longoffset + fetchInstrByte();
	}

	// convert the unsigned 32 bit value to a signed int
	
	if (longoffset > Integer.MAX_VALUE) {
	    // The three subtractions remove 2^32 in total (2 * 2147483647 + 2), mapping
	    // 0x80000000..0xFFFFFFFF onto negatives, so 0xFFFFFFFF becomes -1.
	    longoffset = longoffset - Integer.MAX_VALUE;
	    longoffset = longoffset - Integer.MAX_VALUE;	    
	    longoffset = longoffset - 2;
	}
	
	offset = (int) longoffset;
	return;
    }

    // The signed byte following 0x29
    if (opcode == 0x29) {
	offset = fetchInstrByte();
	// Example: byte 0xFE gives -2.
	if (offset > 0x7f) offset = offset - 0x100;
    }
    
    // The 2 signed bytes following 0x2a
    else if (opcode == 0x2a) {
	offset = 0x0100 * fetchInstrByte();
	offset = offset + fetchInstrByte();
	// Example: bytes 0xFF 0xFE give 0xFFFE, which becomes -2.
	if (offset > 0x7fff) offset = offset - 0x10000;	
    }

} //fetchInstr



// pop  -- remove the top element of the stack
//     top is the index of the top element

private Mem pop() {
    // top points to top real stack Element
    Mem popped = mem[top];
    // adjust stack pointer
    sp = START + BPW * top;
    // zero out popped element
    mem[ top] = new Mem(sp);
		// adjust stack top
    top = top - 1;
    // The vacated word is replaced by an empty word before top drops, so nothing is left above the
    // top. The caller gets the word taken before that.
    sp = sp - BPW;

    return popped;
} //pop


// push
//  overloaded methods to handle different data types.
//  puts a new element (int, float, bool) on the stack
//    and sets stack pointer appropriately.

private void push(char tag, long integer) {
    // Each push moves top up one word and sets sp to its address, so top 25 gives sp 10200.
    top = top + 1;
    sp = START + BPW * top;
    mem[top] = new Mem(sp, tag, integer);
} //push

private void push(char tag, int btag) {
    top = top + 1;
    sp = START + BPW * top;
    mem[top] = new Mem(sp, tag, btag);
} //push
   

private void push(char tag, double floatValue) {
    top = top + 1;
    sp = START + BPW * top;
    mem[top] = new Mem(sp, tag, floatValue);
} //push


private void push(char tag, int first, int second) {
    top = top + 1;
    sp = START + BPW * top;
    mem[top] = new Mem(sp, tag, first, second);
} //push


private void push(Mem m) {
    top = top + 1;
    sp = START + BPW * top;
    mem[top] = new Mem(sp, m);
} //push


// --------------------  Executor  --------------------------------

private void execute()  throws SMException {

    //  fetch a real instruction and execute it
    

    //----------------- Local Variables for Execute ------------------

    int value=0;
    // These locals are reused with different meanings across opcodes; for example, address holds a
    // boolean in BAND and an array size in INDEX.
    int address=0;
    int index=0;
    int slot = 0;
    int count = 0;

    long long1 = 0;
    long long2 = 0;
    long long3 = 0;
    long result = 0;

    double float1 = 0.0;
    double float2 = 0.0;
    double floatResult = 0.0;

    //-------------------------------------------------------------------

    fetchInstr();

    switch(opcode) {

	//---------------------------------------------------------
	//                       Overall Control
	//---------------------------------------------------------
	
    case 0x0:    //HALT
	// Closing here leaves opcode 0, which stops run and makes oneShot refuse further steps.
	try { inputStream.close();
	    output.flush(); outputStream.close(); 
	}
	catch(IOException e) {  };

	break;


	case 0x1:    //NOOP
	break;


	case 0x2:    //ABORT
	fatal( " ABORT ");
	break;


	case 0x3:    //INIF
	push('I', 0L);
	break;


    case 0x4:    //INIFB
	push('B', 0);
	break;


	case 0x5:     //INIT
	    push('B', 1);
	    break;


    case 0x07:    //TYPE (truncate)
    {
	Mem opnd1 = pop();
	char tag = opnd1.getTag();	    

	if (tag!='I' && tag!='F') {
	    fatal("TYPE - not INTG or FLOT");

	}

	// An integer becomes a float; a float is truncated toward zero, so -3.7 gives -3.
	if (tag=='I')  push('F', (double) opnd1.getInteger());
	else           push('I',  (long)  opnd1.getFloat());    

	break;
    } //TYPE

	
    case 0x08:    //ITYPE 
    {
	Mem opnd1 = pop();
	char tag = opnd1.getTag();

	if (tag!='I' && tag!='F') { 
	    fatal("ITYPE - not INTG or FLOT");
	}
	if (tag=='I')  push('I', opnd1.getInteger());
	else           push('I', (long) opnd1.getFloat());   

	break;
    } //ITYPE


    case 0x09:    //FTYPE
    {
	Mem opnd1 = pop();
	char tag = opnd1.getTag();

	if (tag!='I' && tag!='F') { 
	    fatal("FTYPE - not INTG or FLOT");
	}
	if (tag=='I')  push('F', (double) opnd1.getInteger());
	else           push('F',  opnd1.getFloat());   

	break;
    } //FTYPE


	//-------------------  Arithmetic Operations ----------------------

	
    case 0x0b:    //A
    {
	Mem opnd1 = pop();
	Mem opnd2 = pop();
	char tag1 = opnd1.getTag();
	char tag2 = opnd2.getTag();

	if (tag1!='I' && tag1!='F') { fatal("A - not INTG or FLOT"); }
	if (tag2!='I' && tag2!='F') { fatal("A - not INTG or FLOT"); }
	
	// convert to floats
	if (tag1=='I')  {  long1 = opnd1.getInteger(); float1 = long1; }
	else             float1 = opnd1.getFloat();     

	if (tag2=='I')  {  long2 = opnd2.getInteger(); float2 = long2; }
	else            float2 = opnd2.getFloat();        

	
	// Only two integers give an integer; a float on either side promotes both, so 2 + 1.5 gives
	// float 3.5.
	if (tag1=='I' && tag2=='I') {
	    result = long1 + long2;
	    push('I', result);
	}
	else {
	    floatResult = float1 + float2;
	    push('F', floatResult);
	}
	break;
    } //A
 	    

    case 0x0c:    //S	
    {
	Mem opnd1 = pop();
	Mem opnd2 = pop();
	char tag1 = opnd1.getTag();
	char tag2 = opnd2.getTag();

	if (tag1!='I' && tag1!='F') { fatal("S - not INTG or FLOT"); }
	if (tag2!='I' && tag2!='F') { fatal("S - not INTG or FLOT"); }
	
	// convert to floats
	if (tag1=='I')  {  long1 = opnd1.getInteger(); float1 = long1; }
	else             float1 = opnd1.getFloat();     

	if (tag2=='I')  {  long2 = opnd2.getInteger(); float2 = long2; }
	else            float2 = opnd2.getFloat();        

	

	if (tag1=='I' && tag2=='I') {
	    // opnd1 is the top value, so this is second minus top: pushing 7 then 3 gives 4.
	    result = long2 - long1;
	    push('I', result);
	}
	else {
	    floatResult = float2 - float1;
	    push('F', floatResult);
	}
	break;
    } //S


    case 0x0d:    //M
    {
	Mem opnd1 = pop();
	Mem opnd2 = pop();
	char tag1 = opnd1.getTag();
	char tag2 = opnd2.getTag();

	if (tag1!='I' && tag1!='F') { fatal("M - not INTG or FLOT"); }
	if (tag2!='I' && tag2!='F') { fatal("M - not INTG or FLOT"); }
	
	// convert to floats
	if (tag1=='I')  {  long1 = opnd1.getInteger(); float1 = long1; }
	else             float1 = opnd1.getFloat();     

	if (tag2=='I')  {  long2 = opnd2.getInteger(); float2 = long2; }
	else            float2 = opnd2.getFloat();        


	if (tag1=='I' && tag2=='I') {
	    result = long1 * long2;
	    push('I', result);
	}
	else {
	    floatResult = float1 * float2;
	    push('F', floatResult);
	}
	break;
    } //M

 
    case 0x0e:    //D
    {
	Mem opnd1 = pop();
	Mem opnd2 = pop();
	char tag1 = opnd1.getTag();
	char tag2 = opnd2.getTag();

	if (tag1!='I' && tag1!='F') { fatal("D - not INTG or FLOT"); }
	if (tag2!='I' && tag2!='F') { fatal("D - not INTG or FLOT"); }
	
	// convert to floats
	if (tag1=='I')  {  long1 = opnd1.getInteger(); float1 = long1; }
	else             float1 = opnd1.getFloat();     

	if (tag2=='I')  {  long2 = opnd2.getInteger(); float2 = long2; }
	else            float2 = opnd2.getFloat();        


	if (tag1=='I' && tag2=='I') {
	    // This is second divided by top: 7 then 2 gives 3, since long division truncates toward
	    // zero.
	    if (long1 == 0) { fatal("D - Divide by zero error"); }
	    result = long2 / long1;
	    push('I', result);
	}
	else {
	    floatResult = float2 / float1;
	    push('F', floatResult);
	}
	break;
    } // D

    
	case 0x0f:    //REM
	{
		Mem opnd1 = pop();
		Mem opnd2 = pop();

		long1 = opnd1.getInteger();
        long2 = opnd2.getInteger();

        if (long1 == 0) { fatal("REM - Modulo by zero error"); }
        // The remainder takes the sign of the second value: -7 REM 2 gives -1.
        result = long2 % long1;
		push('I', result);
		break;
	}    //REM


    case 0x10:    //POW
    {
	Mem opnd1 = pop();	
	Mem opnd2 = pop();
	char tag  = opnd2.getTag();


	if (tag!='I' && tag!='F') { fatal("POW - not INTG or FLOT"); }


	// The base (below) tag picks the branch, and the exponent is on top. Example: base 2
	// with exponent 10 gives 1024, and exponent 0 gives 1.
	if (tag=='I') {
	    long1 = opnd1.getInteger();    
	    long2 = opnd2.getInteger();
	    if (long1<0) fatal("POW - negative exponent\n  "+long2+"^"+long1);
	    result = 1;

		// any failure while multiplying gives 1
        try {
            for (int i = 0; i<(int) (long1); i=i+1) 
                result = result * long2;
        } //try
	    catch (Exception e) {
            result = 1;
        }

		push('I', result);
	
	} //'I'
	else {      //'F'
	    long1 = opnd1.getInteger(); //exponent
	    float1 = opnd2.getFloat();      //base
	    if (long1<0) fatal("POW - negative exponent\n  "+float1+"^" +long1);
	    floatResult = 1.0;

	    // any failure while multiplying gives 1.0
        try {
            for (int i = 0; i<(int) (long1); i=i+1) 
                floatResult = floatResult * float1;
        } //try
	    catch(Exception e) {
            floatResult = 1.0;
        }

	    push('F', floatResult);
	}
	break;

    }  //POW

 
	case 0x11:    //CHGS
	{

		Mem opnd1 = pop();
        char tag  = opnd1.getTag();

        if (tag!='I' && tag!='F') { fatal("CHGS - not INTG or FLOT"); }

		if (tag=='I') {
            long1 = opnd1.getInteger();
            push('I', -long1);
        }
		else {
			float1 = opnd1.getFloat();
        	push('F', -float1);
		}
		break;
	}    //CHGS

 
	case 0x12:    //ABS
	{

		Mem opnd1 = pop();
        char tag  = opnd1.getTag();

        if (tag!='I' && tag!='F') { fatal("ABS - not INTG or FLOT"); }

		if (tag=='I') {
			long1 = opnd1.getInteger();
			if (long1 < 0) { long1 = -long1; }

			push('I', long1);
		}
		else {
			float1 = opnd1.getFloat();
			if (float1 < 0) { float1 = -float1; }

			push('F', float1);
		}
		break;
	}    //ABS


	//--------------------- Relational Operations ---------------------
 
    case 0x15:    //GT
    case 0x16:    //GE
    case 0x17:    //LT
    case 0x18:    //LE
    case 0x19:    //EQ
    case 0x1a:    //NE
    {

	// Only the top value is popped, and each operator tests its sign against zero. Example: top -3
	// gives GT 0, GE 0, LT 1, LE 1, EQ 0, NE 1.
	Mem opnd2 = pop();
	char tag2 = opnd2.getTag();

	if (tag2!='I' && tag2!='F') { fatal("Relational - not INTG or FLOT"); }

	
	if (tag2=='I') {
	    long2 = opnd2.getInteger();
	    
	    if (long2 < 0) value = -1;
	    else if (long2 > 0) value = 1;
	    else value = 0;
	}
	else  {

	    float2 = opnd2.getFloat();      //right operand of operator
	    if (float2 < 0) value = -1;
	    else if (float2 > 0) value = 1;
	    else value = 0;
	    
	    // Example: 5e-7 makes EQ true even though its sign alone would give 1.
	    if ((opcode==0x19 || opcode==0x1a) && float2 < 0.000001 && float2 > -0.000001) {
		value = 0;    // numerical close enough to 0 for EQ and NE
	    }
	    if (opcode==0x1a && (float2 > 0.000001 || float2 < -0.000001)) {
		value = 1;    // numerically far enough from 0 for NE
	    }
	}
	
	switch(opcode) {
	case 0x15:   // GT
	    if (value > 0) value=1;
	    else value=0;
	    break;
	case 0x16:  //GE
	    if (value >= 0) value=1;
	    else value=0;
	    break;
	case 0x17: //LT
	    if (value < 0) value=1;
	    else value=0;
	    break;
	case 0x18: //LE	
	    if (value <= 0) value=1;
	    else value=0;
	    break;	    
	case 0x19: //EQ
	    if (value == 0) value=1;
	    else value=0;
	    break;	    
	case 0x1a: //NE
	    if (value != 0) value=1;
	    else value=0;
	    break;	    
	}
    push('B', value);

	}    
	break;


	//--------------------- Boolean Operations ---------------------

 
	case 0x1f:    //BAND
	{
		Mem opnd1 = pop();
		Mem opnd2 = pop();

		// address holds the second boolean here. BAND and BXOR count only exactly 1 as true, while
		// BOR and NOT treat any nonzero value as true.
		value = opnd1.getBoolean();
        address = opnd2.getBoolean();

		if (value == 1 && address == 1) { value = 1; }
		else { value = 0; }

		push('B', value);
		break;
	}    //BAND

 
	case 0x20:    //BOR
	{
		Mem opnd1 = pop();
		Mem opnd2 = pop();

		value = opnd1.getBoolean();
		address = opnd2.getBoolean();

		if (value == 0 && address == 0) { value = 0; }
		else { value = 1; }

		push('B', value);
		break;
	}    //BOR

 
	case 0x21:    //BXOR
	{
		Mem opnd1 = pop();
		Mem opnd2 = pop();

		value = opnd1.getBoolean();
        address = opnd2.getBoolean();

		if ((value == 0 && address == 1) || (value == 1 && address == 0)) { value = 1; }
		else { value = 0; }

		push('B', value);
		break;
	}    //BXOR

 
	case 0x22:    //NOT
	{
		Mem opnd1 = pop();

		value = opnd1.getBoolean();

		if (value == 0) { value = 1; } 
		else { value = 0; }

		push('B', value);
		break;
	}    //NOT

 
	//-------------------------- Branch Operations --------------------------

	
	case 0x23:    //BT
	{
		// The condition is on top and the target address is below it.
		Mem opnd1 = pop();
		Mem opnd2 = pop();

		value = opnd1.getBoolean();
        address = opnd2.getAddress();


        // The target is checked even when the branch is not taken. It must lie in [entryPoint,
        // instrLimit).
        if (address < entryPoint || address >= instrLimit)
                fatal("BT Branch out of bounds "+value);
        

        //set program counter accordingly
        if (value == 1) {
			pc = address;
			wordPc = (pc - START)/BPW;
			// pc % BPW gives the byte within the word only because START (10000) is a multiple of
			// BPW. A target may land in the middle of a word.
			bytePc = pc % BPW;
        }

		break;
	}    //BT


	case 0x24:    //BF
	{
		Mem opnd1 = pop();
		Mem opnd2 = pop();

		value = opnd1.getBoolean();
		address = opnd2.getAddress();
        
        if (address < entryPoint || address >= instrLimit)
                fatal("BF Branch out of bounds ", address);

        //set program counter accordingly
        if (value == 0) {
			pc = address;
			wordPc = (pc - START)/BPW;
			bytePc = pc % BPW;
        }
		break;
	}    //BF


	case 0x25:    //BR
	{
		Mem opnd1 = pop();

        value = opnd1.getAddress();

        if (value < entryPoint || value >= instrLimit)
                fatal("BR Branch out of bounds ", value);

        pc = value;
        wordPc = (pc - START)/BPW;
        bytePc = pc % BPW;
		break;
	}    //BR

 
	//----------------------- Data Movers --------------------------

	
	case 0x28:    //L
	{
		Mem opnd1 = pop();
		value = opnd1.getAddress();

		//find the memory word
		address = (value - START)/BPW;
		Mem opnd2 = mem[address];

		char tag = opnd2.getTag(); 

		// Empty, instruction, string and mark words cannot be loaded; descriptors and addresses
		// can.
		if (tag == 'U' || tag == 'N' || tag == 'S' || tag == 'M')
                fatal("L loading invalid type", value);

		push(opnd2);
		break;
		}    //L

 
	case 0x29:     //ISMZ I2
	case 0x2a:    //IRMZ I4
	{
		// Widening to long first makes push pick the long overload, which builds an 'I' word; an
		// int argument would select the int overload used for booleans and addresses.
		long immVal = offset; // sign-extended immediate
		push('I', immVal);	    
		break;
	}    //IS or IR


	case 0x2b:    //ST
	{
		Mem opnd1 = pop();    //VALUE
		Mem opnd2 = pop();    //ADDR

		char tag = opnd1.getTag();

		//find the address
		address = opnd2.getAddress();

        // Stores reach only from localBase up to the top left after both pops, so static data
        // below localBase cannot be written.
        if (address < localBase || address > sp)
                fatal("ST - Target out of bounds ", address);
		
		index = (address - START)/BPW;

		// Only I, F and B values can be stored; ST cannot store addresses or descriptors.
		if (tag =='I') {
		    long1 = opnd1.getInteger();
		    mem[index] = new Mem(address, 'I', long1);
		}
		else if (tag =='F') {    
		    float1 = opnd1.getFloat();
		    mem[index] = new Mem(address, 'F', float1);
		}
		else if (tag == 'B') {
		    value = opnd1.getBoolean();
		    mem[index] = new Mem(address, 'B', value);		    
		}
		else fatal("ST -  Value not INTG or FLOT or BOOL");
		break;
	}    //ST
  

	//--------------------- Pops and pushes --------------------

	case 0x33:     //PUSH
	
	    top = top+1;
	    // Reserves one word without writing it, keeping sp = START + BPW * top.
	    sp += BPW;
	    break;
	    

	case 0x34:    //INCP
	{
		Mem opnd1 = pop();
		value = (int) opnd1.getInteger();

        if (value <= 0) {
                fatal("ALLOC - Non-positive argument\n  block size of " + value);
        }

        // Reserves value words at once. Example: top at index 30 with value 4 moves top to 34 and
        // sp to 10272.
        top = top + value;
        sp = START + BPW * top;
		break;
	}    //INCP
  

	case 0x35:    //ARRAY
	{
		// The size is on top and the descriptor's address is below it.
		Mem opnd1 = pop();
		Mem opnd2 = pop();

		value = (int) opnd1.getInteger();

        if (value <= 0)
                fatal("ARRAY - Non-positive argument\n  array size of " + value);

		//address of the descriptor
		address = opnd2.getAddress();

		if (address < localBase || address > sp)
                fatal("ARRAY address for descriptor out of bounds", address);
        
        index = (address - START)/BPW;
        // The descriptor holds the size and the first element's address, the word just above the
        // current top. Example: sp 10080 and size 3 put elements at 10088, 10096 and 10104, and sp
        // ends at 10104.
        mem[index] = new Mem(address, 'D', value, sp + BPW);      

        top = top + value;
        sp = START + BPW * top;
		break;
	}    //ARRAY
  

	case 0x36:    //INDEX
		{
        	Mem opnd1 = pop();
		Mem opnd2 = pop();

		value = (int) opnd1.getInteger();
            
		// The element index is on top and the descriptor below. Here address holds the size and
		// index holds the first element's address.
		address = opnd2.arraySize();
		index = opnd2.arrayAddress();

		if (value < 0 || value >= address)
                fatal("INDEX outside array\n element " + value + " size " + address);

		//compute element address and push
		slot = index + BPW * value;
		// Example: first element 10088 and index 2 give 10104. Valid indexes run from 0 to size -
		// 1.
		push('A', slot);
		break;
    	}    //INDEX
	

	case 0x37:    //SIZE
		{
        	Mem opnd1 = pop();
		
		long1 = opnd1.arraySize();
		push('I',long1);
		break;
    	}    //SIZE


	case 0x38:    //DUPE
	{
		Mem opnd1 = pop();
		push(opnd1);
		push(opnd1);
		break;
	}    //DUPE

 
	//------------------- Input Operations --------------------

	
	case 0x3c:    //RDFLT
	float1 =readDblVal( input );
	push('F', float1);
	break;

	
	case 0x3d:  //RDINT
	long1 = readIntVal( input );
	push('I', long1);
	break;


	//-------------------- Output Operations -----------------------

    case 0x3e:    //VALPR
    {
	Mem opnd1 = pop();
	char tag = opnd1.getTag();

	if (tag!='I' && tag!='F') { fatal("VALPR - not INTG or FLOT"); }

	if (tag=='I') {
	    long1 = opnd1.getInteger();
	    outputAreaText.append(" "+long1);
            output.print(" " + long1);

	}
	else {    //'F'
	    
	    float1 = opnd1.getFloat();
	    outputAreaText.append(" "+float1);    
            output.print(" " + float1);
	}
	break;
    } //VALPR

	
	case 0x3f:    //STRPR
	{
		Mem opnd1 = pop();
		char charNext;

		value = opnd1.getAddress();

		// Strings must lie in static data below localBase. Printing walks byte by byte across word
		// boundaries until a zero character.
		if (value < globalBase || value >= localBase) {
			fatal("STRPR out of bounds", value);
        }

        address = ((value - START)/BPW);
        // value % BPW is the byte within the word because START is a multiple of BPW.
        index = value % BPW;

        charNext = mem[address].getCharacter(index);

        while (charNext!=(char)0) {
			outputAreaText.append(charNext);
			output.print(charNext);
			index = (index + 1) % BPW;

			if (index == 0) { address++; }

			charNext = mem[address].getCharacter(index);
		}
		break;
	}    //STRPR

 
	case 0x40:    //CHRPR
	{
		Mem opnd1 = pop();

		value = opnd1.getAddress();

		if (value < globalBase || value >= localBase) {
			fatal("CHRPR out of bounds", value);
        }
		address = ((value - START)/BPW);
        index = value % BPW;

        char charNext = mem[address].getCharacter(index);

		if (charNext!=(char)0) {
			outputAreaText.append(charNext);
			output.print(charNext);
		}
		break;
	}    //CHRPR
 
	case 0x41:    //NLINE
	{
		outputAreaText.append("\n");
        output.println();
		break;
	}    //NLINE

 
	case 0x42:    //SPACE
	{
		outputAreaText.append(" ");
        output.print(" ");
		break;
	}    //SPACE


	//-------------------- Procedure Calls -----------------------------


    case 0x46:    //RVAL
    {

	if (frameBase <= 0) {
	    fatal("RVAL outside procedure/function");
	}
	
	// target spot lies below the mark stack entry, before the
	//   arguments; the argument count is stored at frameBase + BPW
	
	value = (frameBase-START)/BPW;

	// This is the argument count that JS pushed just above the mark.
	Mem opnd1 = mem[ value+1 ];

	address = (int) (opnd1.getInteger());
	// Example: a mark at index 50 with a count of 2 has its arguments at 48 and 49, so the result
	// goes to index 47, the word just below them.
	value = value - address - 1;

	
	Mem opnd2 = pop();
	char tag = opnd2.getTag();		

	if (tag!='I' && tag!='F' && tag!='B') { 
	    fatal("RVAL - not INTG or FLOT or BOOL");
	}
	if (tag=='I')  { 
	    long3 = opnd2.getInteger();
	    mem[ value ] = new Mem( START+value*BPW, 'I', long3);	    
	}
	else if (tag=='F') {
	    float1 = opnd2.getFloat();
	    mem[ value ] = new Mem( START+value*BPW, 'F', float1);	    
	}
	else {
	    index = opnd2.getBoolean();
	    mem[ value ] = new Mem( START+value*BPW, 'B', index);	    	    
	}
	
	break;

    } //RVAL
	


	case 0x47:    //RETN
	{
		if(frameBase <= 0) {
			fatal("RETN outside procedure/function");
		}

		Mem opnd1;
		// Pops everything above the mark. The loop ends with the mark on top, so the last word
		// popped is the argument count JS pushed at frameBase + BPW.
		do {
			opnd1 = pop();
		} while (mem[ top ].getTag() != 'M');

		//grab argument size and call address/frame 
		index = (int) opnd1.getInteger();
		// The mark holds the caller's frameBase and the return address. The count pops that follow
		// remove the arguments and leave the word below them, the slot RVAL writes, on the stack.
		Mem opnd2 = pop();

		//get the saved frame and return address
		value = opnd2.callFrame();
		address = opnd2.callAddress();

		//pop till tos is in old stack frame
		for (int i=0; i<index; i=i+1)
			opnd1 = pop();


		//reset pc and frame base
		pc = address;  
		wordPc = (pc - START) / BPW;
		bytePc = pc % BPW;
		frameBase = value;

		break;
	}    //RETN


    case 0x48:    //JS 2
    {
	Mem opnd1 = pop();		
	Mem opnd2 = pop();
	result = opnd2.getInteger();
	value =  opnd1.getAddress();
	
	// pc has already moved past this one-byte instruction, so it is the address of the next
	// instruction.
	address = pc;   //return address

	//a frame base of -1 is stored as 0 in the mark stack
	if(frameBase == -1) {
		// A saved 0 means frameBase is 0 after the outermost return. Every frame check treats
		// values <= 0 as no active call.
		frameBase = 0;
	}

	index = frameBase;
	
	if (value < entryPoint || value >= instrLimit) {
	    fatal("JS 2 out of bounds ", address);	    
	}

	// The mark saves the caller's frameBase and the return address. frameBase then points at the
	// mark, and the count goes just above it, where RVAL, RETN, LV 2 and LA 2 read it.
	push('M', index, address);
	
	frameBase = sp;
	push('I', result);
	
	//set pc accordingly
	pc = value;
	wordPc = (pc - START) / BPW;
	bytePc = pc % BPW;	
	break;
    } //JS
	

	//---------------------- Load Values ----------------------

	
	case 0x50:    //LV 0
    {
		value = globalBase + offset;

		if (value < globalBase || value >= localBase) {
                fatal("LV 0 out of bounds ", value);
		}
		address = (value - START)/BPW;
		Mem opnd2 = mem[address];

		char tag = opnd2.getTag();

		// Unlike L, the LV loads also reject address words.
		if (tag == 'U' || tag == 'N' || tag == 'S' || 
		    tag == 'A' || tag == 'M')
		    fatal("LV 0 loading invalid type", value);

		push(opnd2);
	    
		break;
	} //LV0 
	
	case 0x51:    //LV 1
    {
    	value = localBase + offset;

        if (value < localBase) {
                fatal("LV 1 out of bounds ", value);
        }
 
        // In a call, the first mark above localBase belongs to the outermost frame. The bound
        // becomes the word just below that frame's arguments; outside a call the bound is the
        // stack top.
        if (frameBase > 0) { //zero if not in proc
        	slot = (localBase - START)/BPW;
       		while ( mem[ slot ].getTag() != 'M') {
				slot += 1;
			}
        	Mem opnd1 = mem[ slot+1 ];
        	count =(int) (opnd1.getInteger());
        	index = START + BPW*(slot - count -1);
		} 
		else {
        	index = sp;
        }
        
		if (value > index) {
                fatal("LV 1 out of bounds ", value);
        }
        address = (value - START)/BPW;
        Mem opnd2 = mem[address];

        char tag = opnd2.getTag();

        if (tag == 'U' || tag == 'N' || tag == 'S' ||
        tag == 'A' || tag == 'M'){
                fatal("LV 1 loading invalid type", value);
        }

        push(opnd2);

		break;

    } //LV 1
	
    case 0x52:    //LV 2
    {     
	value = frameBase + offset;
	
	if (frameBase <= 0) {
	    fatal("LV 2 no active call", value);	    
	}

	address = (frameBase - START)/BPW;

	//skip mark stack
	Mem opnd1 = mem[ address+1 ];
	index = (int) (opnd1.getInteger());
	
	// The frame starts at the first argument, count words below the mark. Example: frameBase 10400
	// with 2 arguments allows 10384 up to sp; offset -16 reaches the first argument, and offset 0
	// the mark, which the tag check rejects.
	result = frameBase - BPW*index;  //where frame starts

	if (value < result || value > sp) {
	    fatal("LV 2 out of bounds ", value);
	}

	address = (value - START)/BPW;	

	Mem opnd2 = mem[address];

	char tag = opnd2.getTag();

	if (tag == 'U' || tag == 'N' || tag == 'S' ||
		tag == 'A' || tag == 'M') {
	    fatal("LV 2 loading invalid type");
	}

	push(opnd2);
	
	break;
    } //LV2

	
	//---------------------- Load Addresses ----------------------

    case 0x5a:    //LA 0
	value = globalBase + offset;
	
	if (value < globalBase || value >= localBase) {
	    fatal("LA 0 out of bounds ", value);
	}

	push('A', value);

	break;


    case 0x5b:	//LA 1
	value = localBase + offset;
	
	if (value < localBase) {
	    fatal("LA 1 out of bounds ", value);
	}
	
	if (frameBase > 0) { //zero if not in proc
	    
	    slot = (localBase - START)/BPW;

	    while ( mem[ slot ].getTag() != 'M') {
		slot += 1;
	    }
	    Mem opnd1 = mem[ slot+1 ];
	    count =(int) (opnd1.getInteger());
	    index = START + BPW*(slot - count -1);
	}
	else {
	    index = sp;
	}
	
	if (value > index) {
	    fatal("LA 1 out of bounds ", value);
	}

	push('A', value);

	break;

	
    case 0x5c:    //LA 2
	value = frameBase + offset;
	
	if (frameBase <= 0) {
	    fatal("LA 2 out of bounds ", value);
	}

	address = (frameBase - START)/BPW;

	//skip mark stack, get back arg count
	Mem opnd1 = mem[ address+1 ];
	index = (int) (opnd1.getInteger());
	
	result = frameBase - BPW*index;  //where frame starts

	if (value < result || value > sp) {
	    fatal("LA 2 out of bounds ", value);
	}

	push('A', value);

	break;
    

    

	default:
		fatal("invalid opcode ", opcode, offset);
    }

} // Execute

    
//------------------------- Public Methods of SM23Model --------------
    



    // run --  finish executing entire instruction sequence, if any

    public String run() {
	if (sm22Filename==null) {
	    return "SM23 Module File not loaded";
	}
	// opcode is -1 after load or reset and is 0 only after HALT has executed.
	if (opcode == 0) {
	    return "Already at HALT - press Reset";
	}

	while (opcode != 0) {
	    // A fatal error leaves run as an SMException, skipping the closing below.
	    execute();
	}


    try { inputStream.close();
	    outputStream.flush(); outputStream.close(); 
	}
	catch(IOException e) {
	    return "run: Error while closing files";
	}
	
	return null;

    } //run


    // oneShot  --  execute a single instruction
    //           return a String at HALT

    public String oneShot() {
	if (sm22Filename==null) {
	    return "SM23 Module File not loaded";
	}
	
	if (opcode == 0) {
	    return "Program has reached a HALT instruction.";
	}
	
	execute();
	return null;
	
    } //oneShot


    // reset -- forget any current state of machine except the
    //    loaded instructions and static data.
    //    Close and reopen the input and output files.
    //    Clean out output String

    public String reset(String moduleName, String inputName, String outputName) {

	if ( sm22Filename ==null ) {
	    return "No SM21 Module File loaded yet";
	}

	// Only the module already loaded can be reset; its static data stays in memory and is not
	// reread.
	if (!sm22Filename.equals(moduleName)) {
	    return "SM23 Module Filename has changed";
	}

	inputFilename = inputName;
	outputFilename = outputName;

	//also set up the output area 
	outputAreaText = new StringBuilder();
	outputAreaText.append("Begin: \n");

	//try to close any active
	try { inputStream.close();
	    output.flush(); outputStream.close();
	}
	catch (Exception e) {
	    //whatever it was, we don't care
	}
	

	// reset state except static data
	pc = entryPoint;   
	wordPc = (pc - START)/BPW;
	// entryPoint is START, so execution restarts at byte 0 of word 0.
	bytePc = 0;

	// This is the same empty-stack state load leaves, with top on the last static word.
	sp = localBase - BPW;
	
	frameBase = -1;

	top = (sp - START)/BPW;
	opcode = -1;
	offset = -1;

	//clear used words above the stack top
	for (int k = top+1; k < mem.length; k = k+1) {
	    if ( mem[k].getTag()!='U' ) {
		mem[k] = new Mem(START+BPW*k);
	    }
	}
	

	InputStreamReader streamReader = null;
	BufferedReader bufReader = null;
	
	outputStream = null;
	output = null;
	
	// open and initialize output file
	try {
	    outputStream = new FileOutputStream(outputFilename);
	    output = new PrintWriter(outputStream, true);
	    streamReader = null;
	    bufReader = null;	    
	}   
 	catch(IOException e) {
	    return "reset: Output File Open Error " + outputFilename;
	}
	

	//open input file
	try {
	    inputStream = new FileInputStream(inputFilename);
	}
	catch(IOException e) {
	    return "reset: Input File Open Error " + inputFilename;
	}
	streamReader = new InputStreamReader(inputStream);
	bufReader = new BufferedReader(streamReader);
	input = new StreamTokenizer(bufReader);
		
	return null;
    } //reset	



 
    //------------- Private class methods ----------------

// Input reading helper functions
//   Read in and return one value from an input stream accessed through
//   a StreamTokenizer, skipping non-numeric tokens.

    private double readDblVal( StreamTokenizer tokenizer) throws SMException {

	// return the floating value
	
	double result = 0.0;	
	
	try {
	    tokenizer.nextToken();
	    // Non-numeric tokens are skipped, and StreamTokenizer parses every number as a double.
	    while( tokenizer.ttype != StreamTokenizer.TT_NUMBER) {
		if (tokenizer.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
		tokenizer.nextToken();
	    }
	    result = tokenizer.nval;
	}
	catch (Exception e) {
	    throw new SMException("SM21Model/fileValue: Input Error on FlPt Read");
	}
	
	return result;
	
    } //readDblVal	


    private long readIntVal( StreamTokenizer tokenizer) throws SMException {
	
	// return the integer value
	
	long value = -1;
	
	try {
	    tokenizer.nextToken();
	    while( tokenizer.ttype != StreamTokenizer.TT_NUMBER) {
		if (tokenizer.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
		tokenizer.nextToken();
	    }
	    // Truncates toward zero, so 3.9 reads as 3.
	    value = (long) tokenizer.nval;
	}
	catch (Exception e) {
	    throw new SMException("SM21Model/fileValue: Input Error on Integer Read");
	}

	return value;
	
    } //readIntVal	

    

    // load
    //  Open files and load the instruction and
    //     static data words
    //  Open the named inputFilename and store a StreamTokenizer
    //  Open outputFilename and a PrintWriter 

    public String load(String moduleName, String inputName, String outputName) {

	//record the names
	sm22Filename = moduleName;
	inputFilename = inputName;
	outputFilename = outputName;

	//try to close any active
	try { inputStream.close();
	    output.flush(); outputStream.close();
	}
	catch (Exception e) {
	    //whatever it was, we don't care
	}

	// 6942 words cover addresses from START to MEMBYTES: 10000 + 6942 * 8 = 65536.
	int memwords = 6942;
	mem = new Mem[ memwords ];

	// initialise the machine
	for (int k=0; k < memwords; k = k+1) {
	    mem[k] = new Mem(START+BPW*k);
	}

	opcode = -1;
	offset = -1;	
	globalBase = START;

	//load the memory words
	FileInputStream moduleStream = null;
	InputStreamReader streamReader = null;	
	BufferedReader bufReader = null;
	StreamTokenizer tokenizer=null;

	
	//open and initialize module file
	try {
	    moduleStream = new FileInputStream(sm22Filename);
	    streamReader = new InputStreamReader(moduleStream);
	    bufReader = new BufferedReader(streamReader);
	    tokenizer = new StreamTokenizer(bufReader);
	}
	catch(IOException e) {
	    sm22Filename = null;
	    return "load: sm21 Module File Open Error " + moduleName;
	}
	
	try {
	    int index = 0;

	    int[] words = new int[BPW];
	    int whex = 0;	    
	    long intval = 0;
	    double fltval = 0.0;

	    long limit = 0;

	    // start of instructions
	    sp = START;
	
	    // The module gives a count and then values for each part in turn: instruction words as 8
	    // byte values each, integers, floats, then string words as 8 values each. All of them are
	    // laid out from START in that order, one word per value.
	    entryPoint = START;
	    pc = entryPoint;
	
			//grab limit for instruction word loop
	    limit = readIntVal(tokenizer);

			//read in instruction words
	    for(int i=0; i<limit; i = i+1) {

		//get 8 ints
		for (int j=0; j<BPW; j = j+1) {		
		    whex = (int) readIntVal(tokenizer);		

		    words[j] = whex;    //stow for mem location
		}

		//index, mem, sp on  word boundary
		index = (sp - START)/BPW;
		mem[index] = new Mem(sp, 'N', words);
		sp = sp + BPW;
	    }
	
	    // instrLimit is one past the last instruction word. Data follows it, and since globalBase
	    // is START, level-0 offsets count from the first instruction word.
	    instrLimit = sp;

	    //limit words
	    limit = readIntVal(tokenizer);
	
	    for(int i=0; i<limit; i = i+1) {
		intval = readIntVal(tokenizer);
		index = (sp - START)/BPW;
		mem[index] = new Mem(sp, 'I', intval);
		sp = sp + BPW;
	    }
	
	    //limit floats
	    limit = readIntVal( tokenizer );

	    for(int i=0; i<limit; i = i+1) {
		fltval =readDblVal(tokenizer);		
		index = (sp - START)/BPW;
		mem[index] = new Mem(sp, 'F', fltval);
		sp = sp + BPW;
	    }


			//limit for num to read
			limit = readIntVal(tokenizer);
        


            //read in string constants
        for(int i=0; i<limit; i = i+1) {

                for (int j=0; j<BPW; j = j+1) {

                    whex = (int) readIntVal(tokenizer);

                    words[j] = whex;    //stow for mem location
                 }

			 	
                index = (sp - START)/BPW;
                mem[index] = new Mem(sp, 'S', words);

                sp = sp + BPW;
        }	
	
		//initialize stack globals
        localBase = sp;    //this is start of stack growth
        // Leaves the stack empty with sp one word below localBase, the state getStackSpace tests
        // with sp < localBase.
        sp -= BPW;     
		frameBase = -1;//reset this

        wordPc = (pc - START)/BPW;
        bytePc = 0;
		
        top =  (sp - START)/BPW;

	//close the file
	moduleStream.close();
		
	}
	catch(Exception e) {
	    try { moduleStream.close(); } catch (IOException x) {}
	    sm22Filename = null;
	    return "sm21 Module File Reading Error\n Check word/char count\n control data";
	}

	
	
	outputStream = null;
	output = null;
	
	// open and initialize output file
	try {
	    outputStream = new FileOutputStream(outputFilename);
	    output = new PrintWriter(outputStream, true);
	    streamReader = null;
	    bufReader = null;	    
	}   
 	catch(IOException e) {
	    return "load: Output File Open Error " + outputFilename;
	}
	
	//open input file
	try {
	    inputStream = new FileInputStream(inputFilename);
	}
	catch(IOException e) {
	    return "load: Input File Open Error " + inputFilename;
	}
	streamReader = new InputStreamReader(inputStream);
	bufReader = new BufferedReader(streamReader);
	input = new StreamTokenizer(bufReader);
		
	return null;
	
    } //load



    // getRegisters --  return array of 5 longs being registers
    //  pc, sp, globalBase, localBase, frameBase

    public long[] getRegisters() {
	long regs[] = new long[ 5 ];

	// Adjust registers before transmittal
	pc = START+(wordPc*BPW)+bytePc;
	// pc and sp are rebuilt from the indices execution actually uses: wordPc, bytePc and top.
	sp = START+(top*BPW);

	regs[0] = pc;
	regs[1] = sp;
	regs[2] = globalBase;
	regs[3] = localBase;
	regs[4] = frameBase;
	return regs;
    } // getRegisters


    
    // getOutputArea --  return the String representing the
    //   result of the InputOutput so far
    
    public String getOutputArea() {
	return outputAreaText.toString();
    }// getOutputArea


    // getinstrSpace --  printable summary of mem[] instruction space

    public String getInstrSpace() {	

	String s = "";	

	if (sm22Filename==null) {
	    return "Instruction Space not Loaded";
	}
			
	// Lists every static word below localBase: instructions, numbers and strings.
	int limit = (localBase - START)/BPW;
	
	for (int i=0; i < limit; i = i+1) {
	    s += mem[i].toString();
	    s= s+ "\n";
	}

	//blank line at end for an odd word count
	if ((limit % 2) == 1) 
	    s= s + "\n";

	return s;

    } // getinstrSpace


    
    // getStackSpace --  printable summary of mem[]
    // lim is the number of words below the top to show, 0 = all of stack

    public String getStackSpace(int lim) {	

	String s = "";
	int i = 0;
	int undef = 0;
	
	if (sm22Filename==null) {
	    return "Stack Empty - No sm21 Module File loaded";
	}

	int step = 1;
	
	if ( sp < localBase) {
	    undef = (localBase - START) / BPW;
	    s += mem[undef].toString();

	    if (step==1) s = s+ "\n";
	    else {
		s += "  ";
	    }
	    s += mem[undef+1].toString() + "\n";
	    s += "Stack Space Empty\n";

	    return s;
	}
	
	int start = ((localBase - START)/BPW);

	int limit;
	// The listing runs one word past the top. Example: localBase 10200 and sp 10224 show indices
	// 25 to 29.
	if (sp < MEMBYTES )
            limit = (sp+BPW-START)/BPW;
	else    //step back 1 word near the end of memory
	    limit = (sp-BPW-START)/BPW;
	    
	if (lim !=0) {
	    // With lim set, at most the last lim + 1 words up to limit are shown.
	    start = Math.max(start, limit - lim);
	}

	for( i = start; i <= limit; i = i+step)  {

	    s += mem[i].toString();

	    if(step==1) s= s+ "\n";
	    else {
		s += "  ";
		s += mem[i+1].toString() + "\n";    //line it up neatly
	    }

	}

	// only part of the stack was shown, so add a note

	if (lim !=0)
	    s += "Subset of stack space only \n due to run halted by exception\n";

	return s;
    } // getStackSpace



    // throwFatal - throw an SMException carrying the message

    private void throwFatal(String msg)  throws SMException {
	throw new SMException(msg);
    }


    // fatal overloads - fatal error message appropriate for 0, 1 or two args
    
    private void fatal(String msg) {
	msg = "sm21Model/execute: " + msg + "\n";
	// pc is already past the failing instruction and its offset bytes when this message is built.
	msg += "  at pc "+pc + " and sp " + sp;
	throwFatal(msg);
    }
    
    private void fatal(String msg, long address) {
	msg = "sm21Model/execute: " + msg + "\n";
	msg += "  address " + address + "\n";	
	msg += "  at pc "+pc + " and sp " + sp;
	throwFatal(msg);
    }

    private void fatal(String msg, long address, long arg) {
	msg = "sm21Model/execute: " + msg + "\n";
	msg += "  address " + address + " offset " + arg + "\n";	
	msg += "  at pc "+pc + " and sp " + sp;
	throwFatal(msg);
    }

} // class SM23Model

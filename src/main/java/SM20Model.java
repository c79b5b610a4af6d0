/*
 * Simulates a stack machine whose memory is an array of tagged 8-byte words starting at byte
 * address START. load reads a module file of instruction words, integer, float and string
 * constants into consecutive words; these are followed by the run-time stack, and load also opens
 * the program's data input and output files. execute decodes one instruction at pc, pops its
 * operands from the stack top and pushes results, keeping pc as word and byte indexes (wpc, bpc)
 * and the stack top as word index idx. run and oneShot drive execute, reset rewinds the registers
 * and clears the stack, and the getters render registers, printed output and memory. Runtime
 * errors are raised as SMException through the fatal helpers.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

public class SM20Model{

	public static final int BPW=8;		// Bytes Per Word - all values guaranteed to be 8 bytes
	/**
	 * Byte address of mem[0]; address a lives in word (a-START)/BPW at byte a%BPW, which works
	 * because START is a multiple of 8, e.g. 10013 is word 1, byte 5.
	 */
	public static final int START=10000;
	/**
	 * Used only as a threshold on sp when the stack view is rendered.
	 */
	public static final int MEMBYTES=65536;

	private String sm20Filename; 			// sm20 Module Filename
	private String inputFilename; 
	private String outputFilename;

	private Mem mem[]; 			// simulated memory is array of 
	private int pc; 			// 			Memory objects
	private int sp;				// program counter and stack pointer
	private int b0; 			// base address of Instruction Space	
	private int b1; 			// base address of working Data Frame
	private int b2;  			// base address of caller's Data Frame
	private int wpc,bpc,idx;	// word, byte index of pc, sp into array 
	/**
	 * ep is the first instruction address and il is one past the last instruction word; branch and
	 * call targets must lie in [ep, il).
	 */
	private int ep,il;			// execution, limit address for pc

	private FileInputStream inputStream;
	private FileOutputStream outputStream;
	private StreamTokenizer input;
	private PrintWriter output;

	/**
	 * Mirrors everything printed to the output file so it can be shown on screen.
	 */
	private StringBuilder outputAreaText;
	/**
	 * -1 means nothing has executed since load or reset; 0 means HALT has executed, which stops
	 * run and oneShot.
	 */
	private int opcode;
	/**
	 * Holds the decoded operand of the current instruction, or -1 when the opcode takes none.
	 */
	private int offset; 
	
	public SM20Model(){
		sm20Filename = null;
		inputFilename = null;
		outputFilename = null;
		mem = null; 
		outputAreaText = new StringBuilder();
		pc = sp = b0 = b1 = 0;
		// b2 of -1 marks that no call is active.
		b2=wpc=bpc=idx=ep=il=-1;
		opcode = -1;
		offset = -1;
	}
	
	/*
	 * Will go get the next byte in instruction space 
	 */
	private int fetchInstrByte(){
		int v;
		
		// Reads byte bpc of word wpc; after byte 7 the index wraps to 0 and moves to the next
		// word, and pc is rebuilt so it names the next byte to fetch.
		v = mem[wpc].instrFetch(bpc);
		bpc = (bpc + 1)%BPW;
		if (bpc == 0) wpc++;
		pc = START + BPW*wpc + bpc;
		return v;
	}
	
	/**
	 * Decodes one instruction: opcodes from 80 up take a 4-byte big-endian operand, 41 a signed
	 * byte, 42 a signed 16-bit value, and the rest take no operand.
	 */
	private void fetchInstr(){	
		long longoffset;

		opcode = fetchInstrByte();
		offset = -1;
		
		if (opcode >= 80){
			longoffset = 0L;
			for (int i=0;i<4;i++){
				longoffset = 256L * longoffset + fetchInstrByte();
			}
			// Example: bytes FF FF FF FE give 4294967294, and subtracting 2147483647 twice and
			// then 2 yields -2.
			if (longoffset > Integer.MAX_VALUE) {
			                        // operand is a 32-bit two's complement value
						longoffset = longoffset - Integer.MAX_VALUE;
						longoffset = longoffset - Integer.MAX_VALUE;
						longoffset = longoffset - 2L;
						}
			offset = (int)longoffset;
			return;
		}
		
		if (opcode == 41){
			offset = fetchInstrByte();
			// Example: byte 200 becomes -56.
			if (offset > 127) offset -= 256;
		}else if (opcode == 42){
			// Java evaluates the left call first, so the first byte is the high byte; bytes FF 00
			// give 65280, which becomes -256.
			offset = 256*fetchInstrByte() + fetchInstrByte();
			if (offset > 32767) offset -= 65536;
		}
	}

	/**
	 * Returns the top word and leaves sp at the address of the new top, one word below the popped
	 * slot.
	 */
	private Mem pop(){
		Mem m = mem[idx];
		sp = START + BPW*idx;
		mem[idx] = new Mem(sp);	// once used and popped when initialized gets
		idx--;					// recorded as unused again
		sp = sp - BPW;
		return m;
	}
	
	/**
	 * Every push overload advances idx, recomputes sp and rebuilds the slot at that address with
	 * the given tag and value.
	 */
	private void push(char t, long value){
		idx++;
		sp = START + BPW*idx;
		mem[idx] = new Mem(sp,t,value);		
	}
	private void push(char t, int value){
		idx++;
		sp = START + BPW*idx;
		mem[idx] = new Mem(sp,t,value);
	}
	private void push(char t, double value){
		idx++;
		sp = START + BPW*idx;
		mem[idx] = new Mem(sp,t,value);
	}
	private void push(char t, int first, int second){
		idx++;
		sp = START + BPW*idx;
		mem[idx] = new Mem(sp,t,first,second);
	}
	private void push(Mem m){
		idx++;
		sp = START + BPW*idx;
		// Rebuilds a copy of m at the new top address instead of storing m itself.
		mem[idx] = new Mem(sp,m);
	}

	// needs to signal fatal run time errors, so throws an SMException which is trapped. 
	//   Fatal errors are those that mean the machine cannot continue too far. ie exception

	private void execute() throws SMException{	
		
	        int   value1=0,value2=0,value3=0,value4 = 0,value5 = 0;
	        long  longValue1=0,longValue2=0,longValue3 = 0,longResult;  
	        double dblValue1=0,dblValue2=0,dblResult; 
		char   t;
	 	Mem    opnd1,opnd2; 
 		
	 	// Each call decodes and executes exactly one instruction; any fatal condition raises
	 	// SMException to the caller of execute.
	 	fetchInstr();
		switch (opcode){
		
		// --------------------------- No Operand 0 to 7  ------------------------------------
		case 0: // HALT
        		// Closes the data files here; run then stops because opcode is 0.
        		try {
	    			inputStream.close();
	        		output.flush();
				outputStream.close();
				} catch (IOException e) {}
			break;
		case 1: // NO OPERATION
			break;
		case 2: // ABORT
			fatal(" ABORT ");
			break;
		case 3: // push 0 on Int stack
			push('I',0L);
			break;
		case 4: // push false on Boolean stack			
			push('B',0);
			break;
		case 5: // push true on Boolean stack			
			push('B',1);
			break;
		case 7: // TYPE - Integer to Float, Float to Integer
			opnd1 = pop();
			t=opnd1.getTag();
			if (t!='I' && t!='F')fatal("TYPE - not INTG or FLOT");
			// A cast to long truncates toward zero, so 3.7 becomes 3 and -3.7 becomes -3.
			if (t=='I')
				push('F',(double)opnd1.getInteger());
			else
				push('I',(long)opnd1.getFloat());
			break;
		case 8: //Float to Integer  -- mark or int to integer
			opnd1 = pop();
			t=opnd1.getTag();
			if (t!='I' && t!='F')fatal("ITYPE - not INTG or FLOT");
			if (t=='I')
				push('I',opnd1.getInteger());
			else
				push('I',(long)opnd1.getFloat());
			break;
		case 9: // FTYPE Float to Float  -- mark or float to float
			opnd1 = pop();
			t=opnd1.getTag();
			if (t!='I' && t!='F')fatal("FTYPE - not INTG or FLOT");
			if (t=='I')
				push('F',(double)opnd1.getInteger());
			else
				push('F',opnd1.getFloat());			
			break;
			
		//	------------------- Binary Arithmetic 11 to 16  ---------------------------
		case 11: // A
			// opnd1 is the top of the stack and opnd2 the word below it.
			opnd1 = pop();opnd2 = pop();
			char t1 = opnd1.getTag();
			char t2 = opnd2.getTag();
			
			if (t1!='I' && t1!='F')fatal("A - not INTG or FLOT");
			if (t2!='I' && t2!='F')fatal("A - not INTG or FLOT");
			
			if (t1=='I') {longValue1 = opnd1.getInteger();
					dblValue1 = longValue1;			}
			else
				dblValue1 = opnd1.getFloat();
			
			if (t2=='I') {longValue2 =opnd2.getInteger();
					dblValue2 = longValue2;			}
			else
				dblValue2 = opnd2.getFloat();		
			// The result stays integer only when both operands are integers; otherwise both are
			// used as doubles, e.g. I 2 plus F 0.5 pushes F 2.5.
			if (t1=='I'&&t2=='I') {
				longResult = longValue1+longValue2;push('I',longResult);
			}			
			else {
				dblResult = dblValue1+dblValue2;push('F',dblResult);
			}
			break;
		case 12: // S
			opnd1 = pop();opnd2 = pop();
			t1 = opnd1.getTag();
			t2 = opnd2.getTag();
			
			if (t1!='I' && t1!='F')fatal("S - not INTG or FLOT");
			if (t2!='I' && t2!='F')fatal("S - not INTG or FLOT");
			
			if (t1=='I') {longValue1 = opnd1.getInteger();
					dblValue1 = longValue1;	}
			else  dblValue1 = opnd1.getFloat();
			
			if (t2=='I') {longValue2 =opnd2.getInteger();
					dblValue2 = longValue2;	}
			else dblValue2 = opnd2.getFloat();
					
			if (t1=='I'&&t2=='I') {
				// The word below minus the top: pushing 7 then 3 yields 4.
				longResult = longValue2-longValue1;push('I',longResult);
			}			
			else {
				dblResult = dblValue2-dblValue1;push('F',dblResult);
			}
			break;
		case 13:// M 
			opnd1 = pop();opnd2 = pop();
			t1 = opnd1.getTag();
			t2 = opnd2.getTag();
						
			if (t1!='I' && t1!='F')fatal("M - not INTG or FLOT");
			if (t2!='I' && t2!='F')fatal("M - not INTG or FLOT");
			
			if (t1=='I') {longValue1 = opnd1.getInteger();
			dblValue1 = longValue1;
			}
			else
				dblValue1 = opnd1.getFloat();
			
			if (t2=='I') {longValue2 =opnd2.getInteger();	dblValue2 = longValue2;
			}
			else dblValue2 = opnd2.getFloat();
					
			if (t1=='I'&&t2=='I') {
				longResult = longValue1*longValue2;push('I',longResult);
				}		
			else {
				dblResult = dblValue1*dblValue2;push('F',dblResult);
			}
			break;
		case 14:// D			
			opnd1 = pop();opnd2 = pop();
			t1 = opnd1.getTag();
			t2 = opnd2.getTag();
						
			if (t1!='I' && t1!='F')fatal("D - not INTG or FLOT");
			if (t2!='I' && t2!='F')fatal("D - not INTG or FLOT");
			
			if (t1=='I') {longValue1 = opnd1.getInteger();	dblValue1 = longValue1;}
			else
				dblValue1 = opnd1.getFloat();
			
			if (t2=='I') {longValue2 =opnd2.getInteger();
				dblValue2 = longValue2;}
			else
				dblValue2 = opnd2.getFloat();
				
			if (t1=='I'&&t2=='I') {
				if (longValue1 == 0L) fatal("D - Divide by zero error");
				// Integer division truncates toward zero, so -7 divided by 2 gives -3.
				longResult = longValue2/longValue1;
				push('I',longResult);
			}			
			else {
				dblResult = dblValue2/dblValue1;
				push('F',dblResult);
			}
			break;
		case 15: // REM			
			opnd1 = pop();opnd2 = pop();
			// Tags are not checked here; Java's % takes the sign of the dividend, so -7 REM 2
			// gives -1.
			longValue1 = opnd1.getInteger();
			longValue2 = opnd2.getInteger();
			
			if (longValue1 == 0L) fatal("REM - Modulo by zero error");
			longResult = longValue2%longValue1;
			push('I',longResult);
			break;
			
		case 16: // POW  - A special case is 0^0 = 1			
			opnd1 = pop();opnd2 = pop();
			// The base is the lower word and the exponent the top word; the exponent is read as an
			// integer even for a float base.
			t = opnd2.getTag();
			
			if (t!='I' && t!='F')fatal("POW - not INTG or FLOT");
			
			if (t=='I') {
				longValue1 = opnd1.getInteger();
				longValue2 = opnd2.getInteger();
				if (longValue1 < 0L)fatal(("POW - negative exponent\n  ")+longValue2+("^")+longValue1);
				// Computed by repeated multiplication: 2^3 loops three times to give 8, and an
				// exponent of 0 skips the loop, so 0^0 gives 1.
				longResult = 1L;
				try {
					for (int i=0;i<(int)longValue1;i++) longResult = longResult*longValue2;
				}
				catch (Exception e) {longResult=1L;}
				push('I',longResult);
			}			
			else {
				longValue1 = opnd1.getInteger();
				dblValue1 = opnd2.getFloat();
				if (longValue1 < 0L)fatal(("POW - negative exponent\n  ")+dblValue1+("^")+longValue1);
				dblResult = 1.0;
				 try {
					for (int i=0;i<(int)longValue1;i++) dblResult = dblResult*dblValue1;
				 }
				 catch (Exception e) {dblResult=1.0;}
				push('F',dblResult);
				}
			break;			
		// ------------------------------- Unary Arithmetic  17 to 18  ----------------------------
		case 17: // CHGS --- change sign
			opnd1 = pop();
			t = opnd1.getTag();
			
			if (t!='I' && t!='F')fatal("CHGS - not INTG or FLOT");
			
			if (t=='I') {
				longValue1 = opnd1.getInteger();
				push('I',-longValue1);
				}			
			else {
				dblValue1 = opnd1.getFloat();
				push('F',-dblValue1);
			}
			break;
		case 18: // ABS absolute value --- value 0 has no sign	
			opnd1 = pop();
			t = opnd1.getTag();
			
			if (t!='I' && t!='F')fatal("ABS - not INTG or FLOT");
			
			if (t=='I') {
				longValue1 = opnd1.getInteger();
				if (longValue1 < 0L) longValue1 = -longValue1; 
				push('I',longValue1);
			}			
			else {
				dblValue1 = opnd1.getFloat();
				if (dblValue1 < 0.0) dblValue1 = -dblValue1; 
				push('F',dblValue1);
			}
			break;
		case 21:case 22:case 23:case 24:case 25:case 26:// Relational  21 to 26			
			// Relational instructions test a single value against zero: value1 becomes its sign
			// (-1, 0 or 1), and the inner switch maps that sign to a boolean.
			opnd2 = pop();

			t2 = opnd2.getTag();
						
			if (t2!='I' && t2!='F')fatal("Relational - not INTG or FLOT");
			
			if (t2=='I') {
				longValue2 = opnd2.getInteger();
				if (longValue2 < 0L) value1 = -1;
				else if (longValue2 > 0L) value1 = 1;
				else value1 = 0;
				}			
			else {
				dblValue2 = opnd2.getFloat();
				if (dblValue2 < 0.0) value1 = -1;
				else if (dblValue2 > 0.0) value1 = 1;
				else value1 = 0;
				// For EQ and NE a float within 1e-6 of zero counts as zero.
				if ((opcode == 25 || opcode == 26) && dblValue2 < 0.000001 && dblValue2 > -0.000001)  value1 = 0;
				if (opcode == 26 && (dblValue2 > 0.000001 || dblValue2 < -0.000001))  value1 = 1;
				
				}
			// 21 is greater, 22 greater or equal, 23 less, 24 less or equal, 25 equal and 26 not
			// equal to zero; e.g. a float of 0.0000005 gives true for 25 and false for 26.
			switch (opcode){
			case 21:if (value1 > 0)  value1 = 1; else value1 = 0;	break;
			case 22:if (value1 >= 0) value1 = 1; else value1 = 0;	break;
			case 23:if (value1 < 0)  value1 = 1; else value1 = 0;	break;
			case 24:if (value1 <= 0) value1 = 1; else value1 = 0;	break;
			case 25:if (value1 == 0) value1 = 1; else value1 = 0;	break;
			case 26:if (value1 != 0) value1 = 1; else value1 = 0;	break;
			}
			
			push('B',value1);
			break;
		// --------------------------------  Boolean Logic 31 to 34  --------------------------------
		case 31:	// AND
			opnd1 = pop();opnd2 = pop();
			value1 = opnd1.getBoolean();
			value2 = opnd2.getBoolean();
			
			// Booleans are expected to be 0 or 1; AND is true only when both are exactly 1.
			if (value1 == 1 && value2 == 1) value1 = 1; else value1 = 0;			
			push('B',value1);
			break;
		case 32:	// OR
			opnd1 = pop();opnd2 = pop();
			value1 = opnd1.getBoolean();
			value2 = opnd2.getBoolean();
			
			if (value1 == 0 && value2 == 0) value1 = 0; else value1 = 1;			
			push('B',value1);
			break;
		case 33:	// XOR
			opnd1 = pop();opnd2 = pop();
			value1 = opnd1.getBoolean();
			value2 = opnd2.getBoolean();
			
			if ( (value1 == 0 && value2 == 1) || (value1 == 1 && value2 == 0) ) value1 = 1; else value1 = 0;			
			push('B',value1);
			break;
		case 34:	// NOT
			opnd1 = pop();
			value1 = opnd1.getBoolean();
			if (value1  == 0) value1 = 1; else value1 = 0;		
			push('B',value1);
			break;
		// -------------------------------- Jumps 35 to 37  ----------------------------	
		case 35:	// BT		
			// The top word is the condition and the word below it is the target address.
			opnd1 = pop();
			opnd2 = pop();
			value1 = opnd1.getBoolean();
			value2 = opnd2.getAddress();
			// The target is checked before the condition, so an out-of-range target is fatal even
			// when the branch is not taken.
			if (value2 < ep || value2 >= il) fatal("BT Branch out of bounds "+value1);			
			if (value1 == 1) {
				pc = value2;
				// The next fetch starts at the target, e.g. pc 10013 gives wpc 1 and bpc 5.
				wpc = (pc - START)/BPW;
				bpc = pc%BPW;
			}			
			break;
		case 36:	// BF		
			opnd1 = pop();opnd2 = pop();
			value1 = opnd1.getBoolean();
			value2 = opnd2.getAddress();
			if (value2 < ep || value2 >= il) fatal("BF Branch out of bounds ",value2);			
			if (value1 == 0) {
				pc = value2;
				wpc = (pc - START)/BPW;
				bpc = pc%BPW;
			}			
			break;
		case 37:	// BR		
			opnd1 = pop();
			value1 = opnd1.getAddress();
			if (value1 < ep || value1 >= il) fatal("BR Branch out of bounds ",value1);			
			
			pc = value1;
			wpc = (pc - START)/BPW;
			bpc = pc%BPW;
			break;
		// ---------------------------------------------- Memory Access 40 to 43, 51 to 56  -----------------------
		case 40:	// L		
			opnd1 = pop();
			value1 = opnd1.getAddress();
			// The popped address is not range-checked; only the tag of the word it names is
			// checked.
			value2 = (value1 - START)/BPW;
			opnd2 = mem[value2];
			t = opnd2.getTag();
			if (t=='U' || t=='N' || t=='S' || t=='M' ) fatal("L loading invalid type",value1);	
			push(opnd2);
			break;
		case 41:case 42:	// LI	
			// Pushes the immediate operand decoded by fetchInstr.
			longValue1 = offset;
			push('I',longValue1);
			break;
		case 43:	// ST		
			// The top word is the value and the word below it is the target address.
			opnd1 = pop(); 
			opnd2 = pop();
			t = opnd1.getTag();
			value2 = opnd2.getAddress();
			// sp here is taken after both pops, so the target must lie between the stack base b1
			// and the current top.
			if (value2<b1 || value2>sp) fatal("ST - Target out of bounds ",value2);			
			value3 = (value2 - START)/BPW;
			if (t=='I') {
				longValue1 = opnd1.getInteger();
				// The word is rebuilt at its own address with the stored tag, replacing whatever
				// it held.
				mem[value3] = new Mem(value2,'I',longValue1);
			}
			else if (t=='F') {
				dblValue1 = opnd1.getFloat();
				mem[value3] = new Mem(value2,'F',dblValue1);
			}
			else if (t=='B') {
				value1 = opnd1.getBoolean();
				mem[value3] = new Mem(value2,'B',value1);
			}
			else fatal("ST -  Value not INTG or FLOT or BOOL");
			
			break;
		case 51:	// DUP		
			idx++;
			sp = sp + BPW;
			break;
		case 52:	// ALLOC
			opnd1 = pop();
			value1 = (int)opnd1.getInteger();
			if (value1 <= 0) fatal("ALLOC - Non-positive argument\n  block size of "+value1);
			// Reserves n words by moving the top up without writing them, e.g. idx 100 with n 3
			// becomes 103.
			idx = idx + value1;		
			sp = START + BPW*idx;
			break;
		case 53:	// ARRAY		
			// The top word is the element count and the word below it is the address that receives
			// the descriptor.
			opnd1 = pop(); opnd2 = pop(); 
			value1 = (int)opnd1.getInteger(); 
			if (value1 <= 0) fatal("ARRAY - Non-positive argument\n  array size of "+value1);
			value2 = opnd2.getAddress();
			if (value2<b1 || value2>sp) fatal("ARRAY address for descriptor out of bounds",value2);
			value3 = (value2 - START)/BPW;
			// The descriptor records the size and the first element address, one word above the
			// current top; e.g. sp 12000 with size 4 puts elements at 12008 to 12032, and sp ends
			// at 12032.
			mem[value3] = new Mem(value2,'D',value1,sp+BPW);
			idx = idx + value1; sp = START + BPW*idx;		// allocate space	
			break;
		case 54:	// INDEX		
			opnd1 = pop(); opnd2 = pop(); 
			value1 = (int)opnd1.getInteger(); value2 = opnd2.arraySize(); value3 = opnd2.arrayAddress();
			if (value1 < 0 || value1 >= value2) fatal("INDEX outside array\n element "+value1+" size "+value2);
			// The element address is base plus 8 times the index, e.g. index 2 of an array at
			// 12008 gives 12024; the valid range is 0 to size-1.
			value4 = value3 + BPW*value1;
			push('A',value4);	
			break;
		case 55:	// SIZE		
			opnd1 = pop(); 
			longValue1 = opnd1.arraySize();
			push('I',longValue1);
			break;
		case 56:	// DUPA
			opnd1 = pop(); 
			// Pushing the popped word twice leaves two copies where there was one.
			push(opnd1);push(opnd1);
			break;
		//--------------------- Input and Output 60 to 66  ---------------------------------------	
		case 60:	// RDFLN			
			// Reads the next number from the data input file.
			dblValue1 = readDblVal(input);
			push('F',dblValue1);
			break;
		case 61:	// read integer
			longValue1 = readIntVal(input);
			push('I',longValue1);
			break;
		case 62:	// VALPR			
			opnd1 = pop(); 
			t = opnd1.getTag();
			if (t!='I' && t!='F')fatal("VALPR - not INTG or FLOT");
			
			if (t=='I') {
				longValue1 = opnd1.getInteger();
				// Each value is printed with a leading space, both to the file and to the display
				// text.
				outputAreaText.append(" "+longValue1);output.print(" "+longValue1);
				}			
			else {
				dblValue1 = opnd1.getFloat();
				outputAreaText.append(" "+dblValue1);output.print(" " +dblValue1);
			}
			break;
		case 63:	// STRPR	
			opnd1 = pop(); 
			value1 = opnd1.getAddress();
			// Strings must lie in the loaded area [b0, b1).
			if (value1<b0 || value1>=b1) fatal("STRPR out of bounds",value1);
			value2 = (value1 - START)/BPW;
			value3 = value1%BPW;
			char ch = mem[value2].getCharacter(value3);
			// Prints byte by byte, crossing into the next word after byte 7, until a zero
			// character is reached.
			while (ch != (char)0) {
				outputAreaText.append(ch);output.print(ch);
				value3 = (value3 + 1)%BPW;
				if (value3 == 0) value2++;
				ch = mem[value2].getCharacter(value3);
				}	
			break;
		case 64:	// CHRPR		
			opnd1 = pop(); 
			value1 = opnd1.getAddress();
			if (value1<b0 || value1>=b1) fatal("CHRPR out of bounds",value1);
			value2 = (value1 - START)/BPW;
			value3 = value1%BPW;			
			ch = mem[value2].getCharacter(value3);
			if (ch != (char)0) {
				outputAreaText.append(ch);output.print(ch);
				}	
			break;
			
		case 65:	// PRLN			
			outputAreaText.append("\n");output.println();
			break;
		case 66:	// SP
			outputAreaText.append(" ");output.print(" ");
			break;
			
		//--------------------------Value Returning Procedures and Functions 70 to 72 -------------------
		case 70:	// RVAL			
			// b2 holds the address of the caller's mark word; a value of 0 or -1 means no call is
			// active.
			if (b2 <= 0)fatal("RVAL outside procedure/function");
			value1 = (b2-START)/BPW;
			opnd1 = mem[value1+1]; value2 = (int)opnd1.getInteger();
			// The word after the mark holds the integer pushed by JS, and the result slot lies
			// that many words plus one below the mark; e.g. mark word 200 with count 2 gives word
			// 197.
			value1 = value1 - value2 - 1;
			
			opnd2 = pop();
			t = opnd2.getTag();
			if (t!='I' && t!='F' && t!='B')fatal("RVAL - not INTG or FLOT or BOOL");
			
			if (t=='I'){
				longValue3 = opnd2.getInteger();
				mem[value1] = new Mem(START+BPW*value1,'I',longValue3);
				 }	
			else 
			if (t=='F') {
				dblValue1 = opnd2.getFloat();
				mem[value1] = new Mem(START+BPW*value1,'F',dblValue1);
			}
			else {
				value3 = opnd2.getBoolean();
				mem[value1] = new Mem(START+BPW*value1,'B',value3);
			}
			break;
		case 71:	// RETN			
			if (b2 <= 0)fatal("RETN outside procedure/function");
			// Pops from the top until the word now on top is the nearest mark; the last word
			// popped is the integer just above the mark.
			do 	{opnd1 = pop();
   		     			}
	                while (mem[idx].getTag() != 'M' ); 
			value3 = (int)opnd1.getInteger();
			// Popping the mark yields the caller's base and the return address; then count more
			// words below it are discarded.
			opnd2 = pop();
			value1 = opnd2.callFrame(); // return to caller base address
			value2 = opnd2.callAddress();
			for (int i=0;i < value3; i++) opnd1 = pop(); // discard value pushed and local frame 
			pc = value2; 
			wpc = (pc - START)/BPW;
			bpc = pc%BPW;
			b2 = value1; // pop to caller's base address				
			break;
		case 72:	// JS	
			// The top word is the destination address and the word below it is an integer that is
			// stored just above the new mark.
			opnd1 = pop(); opnd2 = pop();
			longResult = opnd2.getInteger();
			value1 = opnd1.getAddress(); // destination address
			// pc already points past this instruction, so it serves as the return address.
			value2 = pc; // stack copy of return address
			// The outermost call stores base 0, which RVAL, RETN and the level-2 loads treat as no
			// enclosing call.
			if (b2 == -1) b2 = 0;		
			value3 = b2 ; // value3 stack copy of base**
			if (value1 < ep || value1>=il) fatal("JS 2 out of bounds ",value2);		
			push('M',value3,value2);  // creates new data frame & callframe beyond base	
			// b2 now names the mark word, so the count sits at word (b2-START)/BPW+1.
			b2 = sp;
			push('I',longResult); 
			pc = value1;  // new pc
			wpc = (pc - START)/BPW;
			bpc = pc%BPW;
			break;
		// ---------------------------------------- Loads for Addressing of Variables 80 to 82, 90 to 92 ---------
		case 80:	// LV 0
			// Level 0 addresses are offsets from b0 and must fall inside the loaded area [b0, b1).
			value1 =  b0 + offset;
			if (value1 < b0 || value1>=b1) fatal("LV 0 out of bounds ",value1);
			value2 = (value1 - START)/BPW;
			opnd2 = mem[value2];
			t = opnd2.getTag();
			if (t=='U' || t=='N' || t=='S' || t=='A' || t=='M' ) fatal("LV 0 loading invalid type",value1);	
			push(opnd2);
			break;
		case 81:	// LV 1
			value1 =  b1 + offset;
			if (value1 < b1) fatal("LV 1 out of bounds ",value1);			
			// Inside a call, the upper limit is found by scanning up from b1 to the first mark and
			// stepping count+1 words below it; e.g. a mark at word 300 with count 2 gives limit
			// word 297. Outside a call the limit is sp.
			if (b2 > 0){ 
				value4 = (b1 - START)/BPW;
			     	while (mem[value4].getTag() != 'M' ) value4++;
				opnd1 = mem[value4+1]; value5 = (int)opnd1.getInteger();
				value3 = START+BPW*(value4-value5-1);
			}
			else value3 = sp;
			if (value1 > value3) fatal("LV 1 out of bounds ",value1);
			value2 = (value1 - START)/BPW;
			opnd2 = mem[value2];
			t = opnd2.getTag();
			if (t=='U' || t=='N' || t=='S' || t=='A' || t=='M' ) fatal("LV 1 loading invalid type",value1);	
			push(opnd2);
			break;
		case 82:	// LV 2
			// Level 2 addresses are offsets from the mark at b2 and may range from b2 minus 8
			// times the count up to sp; e.g. b2 20000 with count 3 gives a lower bound of 19976.
			value1 =  b2 + offset;
			if (b2 <= 0)fatal("LV 2 no active call",value1);
			value2 = (b2-START)/BPW;
			opnd1 = mem[value2+1]; value3 = (int)opnd1.getInteger();
			longResult =b2 - BPW*value3;
			if (value1 < longResult || value1 > sp) fatal("LV 2 out of bounds ",value1);				
			value2 = (value1 - START)/BPW;
			opnd2 = mem[value2];
			t = opnd2.getTag();
			if (t=='U' || t=='N' || t=='S' || t=='A' || t=='M' ) fatal("LV 2 loading invalid type");					
			push(opnd2);
			break;
			
		case 90:	// LA 0
			// The address forms 90 to 92 apply the same bounds as 80 to 82 but push the address
			// tagged 'A' instead of loading the word.
			value1 =  b0 + offset;
			if (value1 < b0 || value1>=b1) fatal("LA 0 out of bounds ",value1);
			push('A',value1);				
			break;
		case 91:	// LA 1
			value1 =  b1 + offset;
			if (value1 < b1) fatal("LA 1 out of bounds ",value1);			
			if (b2 > 0){ 
				value4 = (b1 - START)/BPW;
			     	while (mem[value4].getTag() != 'M' ) value4++;
				opnd1 = mem[value4+1]; value5 = (int)opnd1.getInteger();
				value3 = START+BPW*(value4-value5-1);
			}
			else value3 = sp;
			if (value1 > value3) fatal("LA 1 out of bounds ",value1);	
			push('A',value1);
			break;
		case 92:	// LA 2
			value1 =  b2 + offset;
			if (b2 <= 0) fatal("LA 2 out of bounds ",value1);
			value2 = (b2-START)/BPW;
			opnd1 = mem[value2+1]; value3 = (int)opnd1.getInteger();
			longResult =b2 - BPW*value3;
			if (value1 < longResult || value1 > sp) fatal("LA 2 out of bounds ",value1);
			push('A',value1);
			break;
			
		//----------- if does not match one of the valid instructions there is a fatal error        
		default: fatal("invalid opcode ",opcode,offset);
		}  // switch
	} // execute()
	
	
	/**
	 * Executes until HALT; returns null on success or a message when nothing is loaded or HALT was
	 * already reached.
	 */
	public String run(){
		if(sm20Filename == null) return "SM21 Module File not loaded"; 
		if (opcode == 0 )return "Already at HALT - press Reset";
		while (opcode != 0) execute();

		try {
    			inputStream.close();
        		outputStream.flush();
			outputStream.close();
			} catch (IOException e) {return "run: Error while closing files";}
		return null;
	}
	
	public String oneShot(){ 
		if(sm20Filename == null) return "SM21 Module File not loaded";
		if (opcode == 0 )return "Program has reached a HALT instruction.";
		// Executes a single instruction for stepping.
		execute();	
		return null;
	}
	
	/**
	 * Requires the same module file as the last load; restores the registers to their state after
	 * load, clears the stack and reopens the data files, keeping the loaded code and constants.
	 */
	public String reset(String fn1, String fn2, String fn3){
		if (sm20Filename == null) return "No SM21 Module File loaded yet";
		if (!sm20Filename.equals(fn1)) return "SM21 Module Filename has changed";

		inputFilename = fn2;
		outputFilename = fn3; 
		outputAreaText = new StringBuilder();
		outputAreaText.append("Begin: \n");

		try {
    			inputStream.close();
        		output.flush();
			outputStream.close();
			} catch (Exception e) {}
		
		// pc returns to the first instruction, and sp sits one word below b1 so the stack is
		// empty.
		pc = ep; wpc = (pc - START)/BPW; bpc = 0; sp = b1 - BPW; b2 = -1; 
		idx = (sp - START)/BPW;   
		opcode = -1;
		offset = -1;
		// Every slot above the stack base is cleared. Code and constants stay as
		// loaded.
		for (int k=idx+1;k<mem.length;k++){
			if (mem[k].getTag() != 'U') mem[k] = new Mem(START+BPW*k);
		}
		InputStreamReader isr;
		BufferedReader buf;
		outputStream = null; 
		output = null; 
		try {
			// FileOutputStream truncates the output file, so earlier output is lost.
			outputStream = new FileOutputStream( outputFilename );
        		output = new PrintWriter( outputStream, true );
			isr = null; 
			buf = null; 
			}
		catch (IOException e) {return "reset: Output File Open Error "+outputFilename;}
		try {
			inputStream = new FileInputStream(inputFilename);
			isr = new InputStreamReader( inputStream );
			buf = new BufferedReader( isr );
			input = new StreamTokenizer( buf );		
			return null;
			}
		catch (IOException e) {return "reset: Input File Open Error "+inputFilename;}
	}

	/**
	 * Skips tokens until a number appears; end of file or any read error becomes SMException.
	 */
	private double readDblVal(StreamTokenizer tokenizer) throws SMException{
		
		double dval1 = 0.0;

		try {
			tokenizer.nextToken();
			while (tokenizer.ttype !=  StreamTokenizer.TT_NUMBER)
				if (tokenizer.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
				else tokenizer.nextToken();
			dval1 =tokenizer.nval;
			} 
		catch (Exception e){ throw new SMException("SM21Model/fileValue: Input Error on FlPt Read");}
		return dval1;
	}
	
	private long readIntVal(StreamTokenizer tokenizer) throws SMException{
		long val = -1L;
				
		try {
			tokenizer.nextToken();
			while (tokenizer.ttype !=  StreamTokenizer.TT_NUMBER)
				if (tokenizer.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
				else tokenizer.nextToken();
			// StreamTokenizer yields a double, so the cast truncates, e.g. 3.9 reads as 3.
			val =(long)tokenizer.nval;
			}
		catch (Exception e) {throw new SMException("SM21Model/fileValue: Input Error on Integer Read");}
		return val;
	}
	
	/**
	 * Reads four counted sections in order: instruction words of 8 byte values each, integer
	 * constants, float constants, and string words of 8 character codes each, placing them in
	 * consecutive words from START.
	 */
	public String load(String fn1, String fn2, String fn3){
		 
		sm20Filename = fn1; 
		inputFilename = fn2; 
		outputFilename = fn3;
		try {
    			inputStream.close();
        		output.flush();
			outputStream.close();
			} catch (Exception e) {}

		// 6942 words span 55536 bytes, so addresses run from 10000 to 65528 and end at MEMBYTES.
		int memwords = 6942;
		mem = new Mem[memwords];
		for (int i=0;i<memwords;i++){
			mem[i] = new Mem(START+BPW*i);
			}
		
		opcode = -1; 
		offset = -1;
		b0 = START;
		FileInputStream is = null; 
		InputStreamReader isr = null;
		BufferedReader buf = null; 
		StreamTokenizer rdr = null;
		try{
			is = new FileInputStream(sm20Filename);
			isr = new InputStreamReader( is );
			buf = new BufferedReader( isr );
			rdr = new StreamTokenizer( buf );
		}
		catch (IOException e) {sm20Filename = null; return "load: sm21 Module File Open Error "+fn1;}
		
		try {
		sp = START; long intval = 0; int k = 0; ep = sp; pc = ep; int words[] = new int[BPW]; 
		
		long limit = readIntVal(rdr);

		for (int i=0;i<limit;i++) {
			for (int j=0;j<BPW;j++) {words[j] = (int)readIntVal(rdr);}
			k = (sp - START)/BPW;
			mem[k] = new Mem(sp,'N',words);
			sp = sp + BPW;
			}
			
		// Instruction space ends here; constants follow.
		il = sp;
		limit = readIntVal(rdr);
		
		for (int i=0;i<limit;i++) {
			intval = readIntVal(rdr);
			k = (sp - START)/BPW;
			mem[k] = new Mem(sp,'I',intval);	
			sp = sp + BPW;
			}
		
		limit = readIntVal(rdr);
		double fltval = 0.0;
		
		for (int i=0;i<limit;i++) {
			fltval = readDblVal(rdr);
			k = (sp - START)/BPW;
			mem[k] = new Mem(sp,'F',fltval);
			sp = sp + BPW;
			}

		limit = readIntVal(rdr);
		
		for (int i=0;i<limit;i++) {
			for (int j=0;j<BPW;j++) {words[j] = (int)readIntVal(rdr);}
			k = (sp - START)/BPW;
			mem[k] = new Mem(sp,'S',words);
			sp = sp + BPW;}

		// The stack base b1 follows the last constant, and sp starts one word below it; e.g. 3
		// code words, 2 integers, no floats and 1 string word give b1 10048, sp 10040 and idx 5.
		b1 = sp; sp = sp - BPW; b2 = -1; 	
		wpc = (pc - START)/BPW; bpc = 0; idx = (sp - START)/BPW;
		is.close();
		}
		catch (Exception e) {
			try { is.close(); } catch (IOException x) {}
			// A null module name makes run, oneShot and reset refuse to proceed.
			sm20Filename = null; return "sm21 Module File Reading Error\n Check word/char count\n control data";}
		
			// Opens the data files in the same way as reset.
			outputStream = null; 
			output = null; 
			try {
				outputStream = new FileOutputStream( outputFilename );
        			output = new PrintWriter( outputStream, true );
				isr = null; 
				buf = null; 
				}
			catch (IOException e) {return "load: Output File Open Error "+outputFilename;}
			try {
				inputStream = new FileInputStream(inputFilename);
				isr = new InputStreamReader( inputStream );
				buf = new BufferedReader( isr );
				input = new StreamTokenizer( buf );		
				return null;
				}
			catch (IOException e) {return "load: Input File Open Error "+inputFilename;}
	}

		public long[] getRegisters(){
			long registers[] = new long[5];
			// pc and sp are rebuilt from the word and byte indexes before being reported, in the
			// order pc, sp, b0, b1, b2.
			pc = START + wpc*BPW + bpc;
			sp = START + idx*BPW;
			registers[0] = pc; registers[1] = sp; registers[2] = b0; 
			registers[3] = b1; registers[4] = b2;
			return registers;
			}

		public String getOutputArea(){
			return (outputAreaText.toString());
			}
		
		public String getInstrSpace(){
			String s = "";	
			if (sm20Filename == null) return "Instruction Space not Loaded";
			// Lists every word below b1, that is code and constants, one per line.
			int limit = (b1-START)/BPW;

				for (int i=0;i<limit;i++) {
					s = s + mem[i].toString();
					s = s + "\n";
				}				
			
			if (limit%2 == 1) s=s+"\n";			
			return s;
		}
		
		public String getStackSpace(int lim){
			String s = "";	int step = 1;
			if (sm20Filename == null) return "Stack Empty - No sm21 Module File loaded";
			// With an empty stack, only the first two slots at b1 are shown.
			if (sp < b1) {
				int undef = (b1 -START)/BPW; 
				s = s + mem[undef].toString();
				if (step == 1) s = s+"\n";
				else s = s+"  ";
				s = s + mem[undef+1].toString() + "\n";
				s = s + "Stack Space Empty\n";
				return s;
				}
			int start = (b1 - START)/BPW;
			int limit; 
			// limit is the word index one above the top, e.g. sp 10040 gives (10048-10000)/8 = 6.
			if (sp<MEMBYTES) limit = (sp + BPW - START)/BPW;
			else limit =(sp - BPW  - START)/BPW;
			// A nonzero lim shows at most the lim+1 slots ending at limit, which is one past the top.
			if (lim != 0) start = Math.max(start, limit - lim);
			for (int i=start;i<=limit;i+=step) {
				s = s+mem[i].toString();
				if (step == 1) s = s+"\n";
				else s = s+"  "+mem[i+1].toString()+"\n";
				}	
			if (lim != 0) s=s+"Subset of stack space only \n due to run halted by exception\n";
			return s;
		}

	private void throwFatal(String msg)throws SMException {throw new SMException(msg);}
	/**
	 * Adds pc and sp to the message before it is raised; the overloads also add an address and an
	 * offset.
	 */
	private void fatal(String msg){
		msg = "sm21Model/execute: "+msg+"\n";
		msg = msg+"  at pc "+pc+" and sp "+sp;
		throwFatal(msg);
	}
	private void fatal(String msg,long address){
		msg = "sm21Model/execute: "+msg+"\n";
		msg = msg+"  address "+ address +"\n";
		msg = msg+"  at pc "+pc+" and sp "+sp;
		throwFatal(msg);
	}
	private void fatal(String msg,long address, long off){
		msg = "sm21Model/execute: "+msg+"\n";
		msg = msg+"  address "+ address + " offset "+off +"\n";
		msg = msg+"  at pc "+pc+" and sp "+sp;
		throwFatal(msg);
	}
				
} // SM20Model

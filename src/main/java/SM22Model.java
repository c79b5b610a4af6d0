import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

public class SM22Model
{

    // Word size
    public static final int BPW = 8;
    // SM22 base address of memory
    public static final int START = 10000;
	// SM21 has a 64k address space
	public static final int MEMBYTES = 65536;

    private String sm22Filename;   
    private String inputFilename;
    private String outputFilename;

	private Mem[] mem;             // SM21 memory of pushdown stack cells

	// Register variables
    private int pc                 = 0;
    private int stackPtr           = 0;
    private int globalBase         = 0;
    private int stackBase          = 0;
    private int frameBase          = -1;   // Outside of a Procedure

	// Instruction Fetch info
	private int wordPc             = -1;   // 8-byte word index in mem[] of the next IBYTE to fetch
	private int bytePc             = -1;   // byte index [0..7] of the next byte to fetch
	private int top                = -1;
	private int entryPoint         = -1;
	private int instrLimit         = -1;

	private FileInputStream  inputStream;
	private FileOutputStream outputStream;

	private StreamTokenizer	input;
	private PrintWriter	output;
	private StringBuilder	outputAreaText;

	// Current instruction fetched
    private int opcode             = -1;
	private int offset             = -1;


	// Constructor
	public SM22Model()
	{
		sm22Filename        = null;		// File names
		inputFilename       = null;
		outputFilename      = null;
		mem                 = null;		// Pushdown stack of Mem cells
		outputAreaText      = new StringBuilder();
	}

	// Private methods that deal with a very simple instruction fetch interface
	// One byte of the current instruction
	private int fetchInstrByte()
	{
		int value       = mem[wordPc].instrFetch(bytePc);
		bytePc          = (bytePc + 1)%BPW;
		if( bytePc == 0 )
			wordPc++;
		// pc names the next unfetched byte, so after fetchInstr it lies past the whole instruction
		// and JS saves it as the return address. Example: wordPc 2, bytePc 7 fetches, then wordPc
		// 3, bytePc 0, pc 10024.
		pc              = START + BPW*wordPc + bytePc;
		return value;
	}
    
	// Assumes that pc is OK to use for fetching the remainder of the current instruction
	private void fetchInstr() 
	{
		long longoffset;

		opcode          = fetchInstrByte();
		offset          = -1;
		// Opcodes from 80 (0x50) upward, the LV and LA group, carry a four-byte big-endian offset;
		// 41 and 42 are LBYTE and LW. All other opcodes have no offset and leave it at -1.
		if( opcode >= 80 )                   // offset is an INTG four bytes
		{
			longoffset = 0;
			for( int i=0; i < 4; i++ )
			     longoffset = 256L*longoffset + fetchInstrByte();
			if( longoffset > Integer.MAX_VALUE )            // Wrap to a signed 32-bit value
			{
				// Subtracting 2147483647 twice and then 2 removes 2^32 in all: bytes FF FF FF FE
				// read as 4294967294 and become -2.
				longoffset = longoffset - Integer.MAX_VALUE;
				longoffset = longoffset - Integer.MAX_VALUE;
				longoffset = longoffset - 2;
			}
			offset = (int) longoffset;
		}
		else if( opcode == 41 )       // offset is a signed single byte
		{
			offset          = fetchInstrByte();
			if( offset > 127 )
				offset  -= 256;
		}
		else if( opcode == 42 )       // offset is a signed two-byte value
		{
			// Java evaluates the left operand first, so the first byte fetched is the high byte:
			// 0xFF 0xFE gives 65534, which becomes -2 below.
			offset          = 256*fetchInstrByte() + fetchInstrByte();
			if( offset > 32767 )
				offset  -= 65536;
		}
	}

	private Mem pop()
	{
		Mem m;
		m               = mem[top];
		// Keeps stackPtr == START + BPW*top. Example: top 5 gives 10040, then after the decrement
		// 10032.
		stackPtr        = START + BPW*top;
		// The vacated cell is replaced by an empty cell at its address, so old values never linger
		// above top.
		mem[top]        = new Mem(stackPtr);
		top--;
		stackPtr        -= BPW;
		return m;
	}

	private void push(char tag, long value)
	{
		// top moves first, and the new cell's address comes from it, so every push writes the cell
		// just above the old top.
		top++;
		stackPtr        = START + BPW*top;
		mem[top]        = new Mem(stackPtr, tag, value);
	}

	private void push(char tag, int value)
	{
		top++;
		stackPtr        = START + BPW*top;
		mem[top]        = new Mem(stackPtr, tag, value);
	}

	private void push(char tag, double value)
	{
		top++;
		stackPtr        = START + BPW*top;
		mem[top]        = new Mem(stackPtr, tag, value);
	}

	private void push(char tag, int value, int value2)
	{
		top++;
		stackPtr        = START + BPW*top;
		mem[top]        = new Mem(stackPtr, tag, value, value2);
	}

	private void push(Mem m)
	{
		top++;
		stackPtr        = START + BPW*top;
		// Copies the value of m into a new cell at the new top address, not m's own address.
		mem[top]        = new Mem(stackPtr, m);
	}

	private void execute() throws SMException
	{
		// Operand temporaries
		int ival1               = 0;
		int ival2               = 0;
		int ival3               = 0;
		int ival4               = 0;
		int ival5               = 0;
		long lval1               = 0L;
		long lval2               = 0L;
		long lval3               = 0L;
		long lresult             = 0L;
		double fval1             = 0.0;
		double fval2             = 0.0;
		double fresult           = 0.0;

		// Decode one instruction per call
		fetchInstr();

		// One instruction per call; opcodes without a case end in fatal with the opcode and
		// offset.
		switch( opcode )
		{
		// Miscellaneous
		case 0x00:                     // HALT
			try
			{
				inputStream.close();
				output.flush();
				outputStream.close();
			}
			catch( IOException e )
			{ } 
			break;

		case 0x01:                    // NOP
			break;

		case 0x02:                    // ABORT
			fatal(" ABORT ");
			break;

		// Constants
		case 0x03:                    // ICNST zero
			push('I', 0L);
			break;

		case 0x04:                    // BF False constant
			push('B', 0 );
			break;

		case 0x05:                    // BT True constant
			push('B', 1 );
			break;

		// Type conversions
		case 0x07:   // TYPE
		{
			Mem opnd1 = pop();
			char t = opnd1.getTag();
			if( t != 'I' && t != 'F' )
				fatal("TYPE - not INTG or FLOT");
			if (t == 'I')
				push('F', (double) opnd1.getInteger());
			else
				push('I', (long) opnd1.getFloat()); // Truncates on cast
			break;
		}

		case 0x08:   // ITYPE
		{
			Mem opnd1 = pop();
			char t = opnd1.getTag();
			if( t != 'I' && t != 'F' )
				fatal("ITYPE - not INTG or FLOT");
			if (t == 'I')
				push('I', opnd1.getInteger());
			else
				push('I', (long) opnd1.getFloat()); // Truncates on cast
			break;
		}

		case 0x09:   // FTYPE
		{
			Mem opnd1 = pop();
			char t = opnd1.getTag();
			if( t != 'I' && t != 'F' )
				fatal("FTYPE - not INTG or FLOT");
			if (t == 'I')
				push('F', (double) opnd1.getInteger());
			else
				push('F', opnd1.getFloat());
			break;
		}

		// Binary arithmetic operations. Usual type conversions are applied.
		case 0x0B:   // A  ADD
		{
			// opnd1 is the top cell, the right operand; opnd2 is beneath it, the left. If either
			// is FLOT the operation is done in double.
			Mem opnd1 = pop();
			Mem opnd2 = pop();
			char t1   = opnd1.getTag();
			char t2   = opnd2.getTag();
			if( t1 != 'I' && t1 != 'F' )
				fatal("A - not INTG or FLOT");
			if( t2 != 'I' && t2 != 'F' )
				fatal("A - not INTG or FLOT");
			// Keep a float copy of each operand
			if( t1 == 'I' )
			{ 	lval1 = opnd1.getInteger();
				fval1 = lval1;  
			}
			else 
				fval1 = opnd1.getFloat();
			if( t2 == 'I' )
			{ 	lval2 = opnd2.getInteger();
				fval2 = lval2;  
			}
			else 
				fval2 = opnd2.getFloat();

			// If both are integers the result is int otherwise it is float
			if( t1 == 'I' && t2 == 'I' )
			{
				lresult = lval1+lval2;
				push('I', lresult);
			}
			else
			{
				fresult = fval1 + fval2;
				push('F', fresult);
			}
			break;
		}

		case 0x0C:   // S Binary SUB
		{
			Mem opnd1 = pop();
			Mem opnd2 = pop();
			char t1   = opnd1.getTag();
			char t2   = opnd2.getTag();
			if( t1 != 'I' && t1 != 'F' )
				fatal("S - not INTG or FLOT");
			if( t2 != 'I' && t2 != 'F' )
				fatal("S - not INTG or FLOT");
			if( t1 == 'I' )
			{ 	lval1 = opnd1.getInteger();
			fval1 = lval1;  
			}
			else 
				fval1 = opnd1.getFloat();
			if( t2 == 'I' )
			{ 	lval2 = opnd2.getInteger();
			fval2 = lval2;  
			}
			else 
				fval2 = opnd2.getFloat();
			if( t1 == 'I' && t2 == 'I' )
			{
				// Left minus right: with 7 pushed before 2 the result is 5.
				lresult = lval2-lval1;
				push('I', lresult);
			}
			else
			{
				fresult = fval2 - fval1;
				push('F', fresult);
			}
			break;
		}

		case 0x0D:   // M  MUL
		{
			Mem opnd1 = pop();
			Mem opnd2 = pop();
			char t1   = opnd1.getTag();
			char t2   = opnd2.getTag();
			if( t1 != 'I' && t1 != 'F' )
				fatal("M - not INTG or FLOT");
			if( t2 != 'I' && t2 != 'F' )
				fatal("M - not INTG or FLOT");
			if( t1 == 'I' )
			{ 	lval1 = opnd1.getInteger();
			fval1 = lval1;  
			}
			else 
				fval1 = opnd1.getFloat();
			if( t2 == 'I' )
			{ 	lval2 = opnd2.getInteger();
			fval2 = lval2;  
			}
			else 
				fval2 = opnd2.getFloat();
			if( t1 == 'I' && t2 == 'I' )
			{
				lresult = lval1*lval2;
				push('I', lresult);
			}
			else
			{
				fresult = fval1 * fval2;
				push('F', fresult);
			}
			break;
		}

		case 0x0E:   // D  DIV
		{
			Mem opnd1 = pop();
			Mem opnd2 = pop();
			char t1   = opnd1.getTag();
			char t2   = opnd2.getTag();
			if( t1 != 'I' && t1 != 'F' )
				fatal("D - not INTG or FLOT");
			if( t2 != 'I' && t2 != 'F' )
				fatal("D - not INTG or FLOT");
			if( t1 == 'I' )
			{ 	lval1 = opnd1.getInteger();
			fval1 = lval1;  
			}
			else 
				fval1 = opnd1.getFloat();
			if( t2 == 'I' )
			{ 	lval2 = opnd2.getInteger();
			fval2 = lval2;  
			}
			else 
				fval2 = opnd2.getFloat();
			if( t1 == 'I' && t2 == 'I' )
			{
				// Left divided by right. FLOT division gives Infinity or NaN.
				if( lval1 == 0)
					fatal("D - Divide by zero error");
				lresult = lval2/lval1;
				push('I', lresult);
			}
			else
			{
				fresult = fval2 / fval1;
				push('F', fresult);
			}
			break;
		}

		case 0x0F: // REM
		{
			Mem opnd1 = pop();
			Mem opnd2 = pop();
			// Both cells are read as INTG with no tag check; the right operand is the divisor.
			lval1 = opnd1.getInteger();
			lval2  = opnd2.getInteger();
			if( lval1 == 0)
				fatal("REM - Modulo by zero error");
			lresult = (lval2 % lval1);
			push('I', lresult);
			break;
		}

		case 0x10:  // POW
		{
			Mem opnd1 = pop();
			Mem opnd2 = pop();
			// Exponent on top, base beneath; the base's tag alone chooses the branch. Exponent
			// 0 yields 1, and 3^4 runs four multiplications to give 81.
			char t   = opnd2.getTag();
			if( t != 'I' && t != 'F' )
				fatal("POW - not INTG or FLOT");
			if( t == 'I' )
			{
				// Integer powers computed exactly
				lval1 = opnd1.getInteger();    // Power
				lval2 = opnd2.getInteger();    // Base
				if( lval1 < 0 )    		// Detect a negative power
					fatal("POW - negative exponent\n  "+lval2+"^"+lval1);
				lresult = 1;
				try {
					for( int i=0; i< (int) lval1; i++ )
						lresult     *= lval2;
				}
				catch( Exception e )
				{
					lresult     = 1;
				}
				push('I', lresult);
			}
			else
			{
				// Floating base powers computed as repeated multiplication
				lval1 = opnd1.getInteger();    // Power
				fval1 = opnd2.getFloat();      // Base
				if( lval1 < 0 )    		// Detect a negative power
					fatal("POW - negative exponent\n  "+fval1+"^"+lval1);
				fresult = 1.0;
				try {
					for( int i=0; i< (int) lval1; i++ )
						fresult     *= fval1;
				}
				catch( Exception e )
				{
					fresult     = 1.0;
				}
				push('F', fresult);
			}
			break;
		}

		// Unary operations
		case 0x11:  // CHGS
		{
			Mem opnd1 = pop();
			char t   = opnd1.getTag();
			if( t != 'I' && t != 'F' )
				fatal("CHGS - not INTG or FLOT");
			if( t == 'I' )
			{
				lval1 = opnd1.getInteger();
				push('I', (-lval1));
			}
			else
			{
				fval1 = opnd1.getFloat();
				push('F', (-fval1));
			}
			break;
		}

		case 0x12:  // ABS
		{
			Mem opnd1 = pop();
			char t   = opnd1.getTag();
			if( t != 'I' && t != 'F' )
				fatal("ABS - not INTG or FLOT");
			if( t == 'I' )
			{
				lval1   = opnd1.getInteger();
				if( lval1 < 0 )
					lval1   = -lval1;
				push('I', lval1);
			}
			else
			{
				fval1   = opnd1.getFloat();
				if( fval1 < 0 )
					fval1   = -fval1;
				push('F', fval1);
			}
			break;
		}


		// Relational operations. Usual type conversions are applied.
		case 0x15:    // GT
		case 0x16:    // GE
		case 0x17:    // LT
		case 0x18:    // LE
		case 0x19:    // EQ
		case 0x1A:    // NE
		{
			// Only one cell is popped and only its sign is tested against zero: GT is true for a
			// positive value, LT for a negative one, EQ for zero.
			Mem opnd2 = pop();
			char t2   = opnd2.getTag();
			if( t2 != 'I' && t2 != 'F' )
				fatal("Relational - not INTG or FLOT");
			if( t2 == 'I' )
			{       ival1 = 0;
			lval2 = opnd2.getInteger();
			if( lval2 < 0 )
				ival1 = -1;
			else if( lval2 > 0 )
				ival1 = 1;
			}
			else 
			{	ival1 = 0;
			fval2 = opnd2.getFloat();
			if( fval2 < 0 )
				ival1 = -1;
			else if( fval2 > 0 )
				ival1 = 1;
			// Crude compensation for floating comparison to zero
			if( (opcode == 0x19 || opcode == 0x1a) && fval2 < .000001 && fval2 > -.000001 )
				ival1 = 0;
			if( opcode == 0x1a && (fval2 > .000001 || fval2 < -.000001) )
				ival1 = 1;
			}
			switch( opcode )
			{
			case 0x15:    // GT
				if( ival1 > 0)
					ival1 = 1;
				else
					ival1 = 0;
				break;

			case 0x16:    // GE
				if( ival1 >= 0)
					ival1 = 1;
				else
					ival1 = 0;
				break;

			case 0x17:    // LT
				if( ival1 < 0)
					ival1 = 1;
				else
					ival1 = 0;
				break;

			case 0x18:    // LE
				if( ival1 <= 0)
					ival1 = 1;
				else
					ival1 = 0;
				break;

			case 0x19:    // EQ
				if( ival1 == 0)
					ival1 = 1;
				else
					ival1 = 0;
				break;

			case 0x1A:    // NE
				if( ival1 != 0)
					ival1 = 1;
				else
					ival1 = 0;
				break;
			}
			push('B', ival1);
			break;
		}

		// Boolean Operations
		case 0x1F: // AND
		{
			Mem opnd1 = pop();
			Mem opnd2 = pop();
			// Booleans are tested against exactly 0 and 1; AND is true only when both cells hold
			// 1.
			ival1 = opnd1.getBoolean();  
			ival2 = opnd2.getBoolean();  
			if( ival1 == 1 && ival2 == 1 )
				ival1 = 1;
			else
				ival1 = 0;
			push('B', ival1);
			break;
		}

		case 0x20: // OR
		{
			Mem opnd1 = pop();
			Mem opnd2 = pop();
			ival1 = opnd1.getBoolean();  
			ival2 = opnd2.getBoolean();  
			if( ival1 == 0 && ival2 == 0 )
				ival1 = 0;
			else
				ival1 = 1;
			push('B', ival1);
			break;
		}

		case 0x21: // EOR
		{
			Mem opnd1 = pop();
			Mem opnd2 = pop();
			ival1 = opnd1.getBoolean();
			ival2 = opnd2.getBoolean(); 
			if( (ival1 == 0 && ival2 == 1) ||
					(ival1 == 1 && ival2 == 0) )
				ival1 = 1;
			else
				ival1 = 0;
			push('B', ival1);
			break;
		}

		case 0x22: // CMPL
		{
			Mem opnd1 = pop();
			ival1 = opnd1.getBoolean();  
			if( ival1 == 0 )
				ival1 = 1;
			else
				ival1 = 0;
			push('B', ival1);
			break;
		}


		// Branch operations
		case 0x23: // BT
		{
			// The condition is on top with the target address beneath, so the address must be
			// pushed first.
			Mem opnd1    = pop();  // Boolean condition
			Mem opnd2    = pop();  // Address
			ival1 = opnd1.getBoolean();
			ival2 = opnd2.getAddress();
			// Targets must lie in the instruction words, from entryPoint up to but not including
			// instrLimit.
			if( ival2 < entryPoint || ival2 >= instrLimit )
				fatal("BT Branch out of bounds "+ival1);
			if( ival1 == 1 )
			{
				pc  = ival2;
				// A target may fall mid-word: pc 10013 gives wordPc 1 and bytePc 5.
				wordPc  = (pc - START)/BPW;
				bytePc  = pc%BPW;
			}
			break;
		}

		case 0x24: // BF
		{
			Mem opnd1 = pop();   // Boolean condition
			Mem opnd2 = pop();   // Address
			ival1 = opnd1.getBoolean();
			ival2 = opnd2.getAddress();
			if( ival2 < entryPoint || ival2 >= instrLimit )
				fatal("BF Branch out of bounds ", ival2);
			if( ival1 == 0 )
			{
				pc  = ival2;
				wordPc  = (pc - START)/BPW;
				bytePc  = pc%BPW;
			}
			break;
		}

		case 0x25: // BR
		{
			Mem opnd1 = pop();
			ival1 = opnd1.getAddress();
			if( ival1 < entryPoint || ival1 >= instrLimit )
				fatal("BR Branch out of bounds ", ival1);
			pc  = ival1;
			wordPc  = (pc - START)/BPW;
			bytePc  = pc%BPW;
			break;
		}


		// Descriptor, Variable and Type Safety
		case 0x28: // L
		{
			Mem opnd1 = pop();     // A Location Mem cell
			ival1 = opnd1.getAddress();
			// Reaches globals and the live stack, up to stackPtr inclusive. Unlike LV0 it accepts
			// address cells.
			if( ival1 < globalBase || ival1 > stackPtr )
				fatal("L out of bounds ", ival1);
			ival2 = (ival1-START)/BPW;    // mem array index of the Mem cell
			Mem opnd2 = mem[ival2];
			char t = opnd2.getTag();
			if( t == 'U' || t == 'N' || t == 'S' || t == 'M' )
				fatal("L loading invalid type", ival1);
			// Push the loaded Mem cell, copying just its value part
			push(opnd2);
			break;
		}

		case 0x29:     // LBYTE  LI  One-byte Integer value Immediate
		case 0x2A: // LW  LI  Two-Byte Integer value Immediate
		{ 
			// Load the constant value on the operand stack
			long immVal = offset;
			push('I', immVal);
			break;
		}

		case 0x2B: // ST
		{
			Mem opnd1 = pop();  // Value to store BOOL, INTG or FLOT
			Mem opnd2 = pop();  // Address of store
			char  t    = opnd1.getTag();
			ival2 = opnd2.getAddress();    // assume tag = A
			// Stores go only to the stack area, never to globals or constants below stackBase; the
			// target cell is replaced whole.
			if( ival2 < stackBase || ival2 > stackPtr )
				fatal("ST - Target out of bounds ",ival2);
			ival3 = (ival2-START)/BPW;    // mem array index
			if( t == 'I' )
			{
				lval1 = opnd1.getInteger();
				mem[ival3] = new Mem(ival2, 'I', lval1);
			}
			else if( t == 'F' )
			{
				fval1 = opnd1.getFloat();
				mem[ival3] = new Mem(ival2, 'F', fval1);
			}
			else if( t == 'B' )
			{
				ival1 = opnd1.getBoolean();
				mem[ival3] = new Mem(ival2, 'B', ival1);
			}
			else fatal("ST -  Value not INTG or FLOT or BOOL");
			break;
		}

		// Stack Manipulation
		case 0x38: // DUP
		{
			Mem opnd1 = pop();
			push(opnd1);
			push(opnd1);
			break;
		}




			// Allocation
		case 0x33: // PUSH
			// Reserves one cell without writing it. pop and reset leave cells above top empty, so
			// it starts empty.
			top++;
			stackPtr += BPW;
			break;

		case 0x34: // ALLOC
		{
			Mem opnd1 = pop();   // Size in words
			ival1 = (int) opnd1.getInteger();
			if( ival1 <= 0 )
				fatal("ALLOC - Non-positive argument\n  block size of "+ival1);
			// The block must fit above top. Example: with 6942 cells and top 100, sizes up to 6841
			// pass.
			if( ival1 >= mem.length - top )
				fatal("ALLOC - block exceeds memory\n  block size of "+ival1);
			top += ival1;
			stackPtr = START + BPW*top;
			break;
		}

		case 0x35: // ARRAY
		{
			Mem opnd1 = pop();   // Size in words/pairs
			Mem opnd2 = pop();   // Address of the array descriptor
			ival1 = (int) opnd1.getInteger();
			if( ival1 <= 0 )
				fatal("ARRAY - Non-positive argument\n  array size of "+ival1);
			if( ival1 >= mem.length - top )
				fatal("ARRAY - array exceeds memory\n  array size of "+ival1);
			ival2 = opnd2.getAddress();
			if( ival2 < stackBase || ival2 > stackPtr )
				fatal("ARRAY address for descriptor out of bounds", ival2);
			ival3 = (ival2-START)/BPW;    // mem array index
			// The descriptor keeps the size and the address of the cell just above the current
			// top. Example: stackPtr 10400 and size 3 put the elements at 10408, 10416 and 10424.
			mem[ival3] = new Mem(ival2, 'D', ival1, stackPtr+BPW);  // stack addr of the first element
			top += ival1;
			stackPtr = START + BPW*top;
			break;
		}

		case 0x36: // INDEX
		{
			Mem opnd1 = pop();   // Index value
			Mem opnd2 = pop();   // A Descriptor Mem cell
			ival1 = (int) opnd1.getInteger();
			ival2 = opnd2.arraySize();
			ival3 = opnd2.arrayAddress();
			if( ival1  < 0 || ival1 >= ival2 )
				fatal("INDEX outside array\n element "+ival1+" size "+ival2);
			// Example: first element 10408 and index 2 give address 10424. Valid indexes are 0 to
			// size-1.
			ival4 = ival3+BPW*ival1;
			push('A', ival4);
			break;
		}

		case 0x37: // BOUND
		{
			Mem opnd1 = pop();   // A Descriptor  Mem cell
			lval1 = opnd1.arraySize();
			push('I', lval1);
			break;
		}

		// Procedure Operations
		case 0x46: // RVAL
		{
			if( frameBase <= 0 )
				fatal("RVAL outside procedure/function");
			// Locate the return value slot below the arguments of the current frame
			ival1 = (frameBase-START)/BPW;
			Mem opnd1 = mem[ival1+1];
			ival2 = (int) opnd1.getInteger();
			// The arguments sit just below the M cell, so the return slot is one below them.
			// Example: M cell at index 50 with 2 arguments, arguments at 48 and 49, return slot at
			// 47.
			ival1 = ival1-ival2-1;
			Mem opnd2 = pop();   // The return value itself
			char t  = opnd2.getTag();
			if( t != 'I' && t != 'F' && t != 'B' )  
				fatal("RVAL - not INTG or FLOT or BOOL");
			if( t == 'I' )
			{
				lval3 = opnd2.getInteger();
				mem[ival1] = new Mem(START+BPW*ival1, 'I', lval3);
			}
			else if( t == 'F' )
			{
				fval1 = opnd2.getFloat();
				mem[ival1] = new Mem(START+BPW*ival1, 'F', fval1);
			}
			else    // Boolean value
			{
				ival3 = opnd2.getBoolean();
				mem[ival1] = new Mem(START+BPW*ival1, 'B', ival3);
			}
			break;
		}

		case 0x47: // RETN
		{
			if( frameBase <= 0 )
				fatal("RETN outside procedure/function");
			// Remove any left over params by working down looking for the M-cell.
			Mem opnd1;
			// Cells left above the count cell are popped first. The loop stops when the cell at
			// the new top is the M cell, so the last popped cell, kept in opnd1, is the argument
			// count stored just above it.
			do
			{
				opnd1 = pop();
			} while( mem[top].getTag()  != 'M' );
			ival3 = (int) opnd1.getInteger();
			Mem opnd2 = pop();
			ival1 = opnd2.callFrame();
			ival2 = opnd2.callAddress();
			// Dropping the arguments leaves the return slot that RVAL filled on top, and frameBase
			// goes back to the caller's frame.
			for( int i=0; i< ival3; i++ )
				opnd1 = pop();
			pc  = ival2;
			wordPc  = (pc - START)/BPW;
			bytePc  = pc%BPW;
			frameBase = ival1;
			break;
		}

		case 0x48: // JS
		{
			Mem opnd1 = pop();      // Address as INTG
			Mem opnd2 = pop();      // Argument count as INTG
			lresult = opnd2.getInteger();   // Number of arguments as INTG
			ival1 = opnd1.getAddress();
			ival2 = pc;
			// -1 means no active call; record 0 as the enclosing frame
			if( frameBase == -1 )
				frameBase   = 0;
			ival3 = frameBase; 
			if( ival1 < entryPoint || ival1 >= instrLimit )
				fatal("JS 2 out of bounds ", ival2);
			// Frame layout: M cell holding the enclosing frameBase and the return pc, then an INTG
			// cell with the argument count. frameBase becomes the M cell's address, so the count
			// is always at frameBase+BPW.
			push('M', ival3, ival2);
			frameBase       = stackPtr;
			push('I', lresult);
			pc      = ival1;
			wordPc  = (pc - START)/BPW;
			bytePc  = pc%BPW;
			break;
		}

		case 0x50: // LVO
		{
			ival1 = globalBase+offset;
			// Restricted to the global area, from globalBase up to but not including stackBase.
			if( ival1 < globalBase || ival1 >= stackBase )
				fatal("LV 0 out of bounds ", ival1);
			ival2 = (ival1-START)/BPW;    // mem array index of the Mem cell
			Mem opnd2 = mem[ival2];
			char t = opnd2.getTag();
			if( t == 'U' || t == 'N' || t == 'S' || t == 'A' || t == 'M' )
				fatal("LV 0 loading invalid type", ival1);
			// Push the loaded Mem cell, copying just its value part
			push(opnd2);
			break;
		}

		case 0x51: // LV1
		{
			ival1 = stackBase+offset;  // local/param address  of the Mem cell
			if( ival1 < stackBase )
				fatal("LV 1 out of bounds ", ival1);
			// Determine whether we are in a call and the frameBase so find top of the stack 
			if( frameBase > 0 )
			{
				ival4 = (stackBase-START)/BPW;
				while( mem[ival4].getTag() != 'M' )
					ival4++;
				Mem opnd1 = mem[ival4+1];
				ival5 = (int) opnd1.getInteger();
				// Scans up from stackBase to the first M cell; the limit is the return slot of
				// that outermost call. Example: M cell at index 60 with count 2 gives index 57,
				// address 10456, inclusive.
				ival3 = START+BPW*(ival4-ival5-1);

			}
			else ival3 = stackPtr;   // outside a procedure/function
			if( ival1 > ival3 )    // no matching stack address
				fatal("LV 1 out of bounds ", ival1);
			ival2 = (ival1-START)/BPW;    // mem array index of the Mem cell
			Mem opnd2 = mem[ival2];
			char t = opnd2.getTag();
			if( t == 'U' || t == 'N' || t == 'S' || t == 'A' || t == 'M' )
				fatal("LV 1 loading invalid type", ival1);
			// Push the loaded Mem cell, copying just its value part
			push(opnd2);
			break;
		}

		case 0x52: // LV2
		{
			ival1 = frameBase+offset;    // Parameter address in previous frame
			if( frameBase <= 0 )
				fatal("LV 2 no active call", ival1);
			// frameBase is the stack address of the M-cell of an immediately enclosing call
			// we can get data from the previous frame using its return value location 
			// Retrieve then the address of the return value
			ival2 = (frameBase-START)/BPW;
			Mem opnd1 = mem[ival2+1];
			ival3 = (int) opnd1.getInteger();
			// frameBase-BPW*count is the address of the first argument of this call. Example:
			// frameBase 10480 with 2 arguments gives 10464, so negative offsets reach arguments
			// and positive ones reach cells above the M cell.
			lresult = frameBase-BPW*ival3;  // stack address of the return value
			// Ensure the local parameter address lies in the previous frame
			if( ival1 < lresult || ival1 > stackPtr )    // no matching stack address
				fatal("LV 2 out of bounds ", ival1);
			ival2 = (ival1-START)/BPW;    // mem array index of the Mem cell
			Mem opnd2 = mem[ival2];
			char t = opnd2.getTag();
			if( t == 'U' || t == 'N' || t == 'S' || t == 'A' || t == 'M' )
				fatal("LV 2 loading invalid type");
			// Push the loaded Mem cell, copying just its value part
			push(opnd2);
			break;
		}

		case 0x5A: // LAO
		{
			ival1 = globalBase+offset;
			if( ival1 < globalBase || ival1 >= stackBase )
				fatal("LA 0 out of bounds ", ival1);
			push('A', ival1);
			break;
		}

		case 0x5B: // LA1
		{
			ival1 = stackBase+offset;  // local/param address 
			if( ival1 < stackBase )
				fatal("LA 1 out of bounds ", ival1);
			// Determine whether we are in a call and the frameBase so find top of stack
			if( frameBase > 0 )
			{
				ival4 = (stackBase-START)/BPW;
				while( mem[ival4].getTag() != 'M' )
					ival4++;
				Mem opnd1 = mem[ival4+1];
				ival5 = (int) opnd1.getInteger();
				ival3 = START+BPW*(ival4-ival5-1);

			}
			else ival3 = stackPtr;
			if( ival1 > ival3 )    // no matching stack address
				fatal("LA 1 out of bounds ", ival1);
			push('A', ival1);
			break;
		}

		case 0x5C: // LA2
		{
			ival1 = frameBase+offset;    // Parameter address in previous frame
			if( frameBase <= 0 )
				fatal("LA 2 out of bounds ", ival1);
			// frameBase is the stack address of the immediately enclosing call
			// we can get data from the previous frame using its return value location 
			// Retrieve the address of the return value
			ival2 = (frameBase-START)/BPW;
			Mem opnd1 = mem[ival2+1];
			ival3 = (int) opnd1.getInteger();
			lresult = frameBase-BPW*ival3;  // stack address of the return value

			// Ensure the local parameter address lies in the previous frame
			if( ival1 < lresult || ival1 > stackPtr )    // no matching stack address
				fatal("LA 2 out of bounds ", ival1);
			push('A', ival1);
			break;
		}

		// Format File I/O
		case 0x3C: // FLREAD
		{
			fval1 = readDblVal(input);
			push('F', fval1);
			break;
		}

		case 0x3D: // INREAD
		{
			lval1 = readIntVal(input);
			push('I', lval1);
			break;
		}

		case 0x3E: // VALPR
		{
			Mem opnd1 = pop();
			char t   = opnd1.getTag();
			if( t != 'I' && t != 'F' )
				fatal("VALPR - not INTG or FLOT");
			if( t == 'I' )
			{
				lval1 = opnd1.getInteger();
				// Every value is printed with a leading space, both to the output area and to the
				// file.
				outputAreaText.append(" "+lval1);
				output.print(" "+lval1);
			}
			else
			{
				fval1 = opnd1.getFloat();
				outputAreaText.append(" "+fval1);
				output.print(" "+fval1);
			}
			break;
		}

		case 0x3F: // STRPR Print a Metastring
		{
			Mem opnd1 = pop();
			ival1 = opnd1.getAddress();
			if( ival1 < globalBase || ival1 >= stackBase )
				fatal("STRPR out of bounds", ival1);
			// Get the first String Mem cell 
			ival2 = (ival1-START)/BPW;    // mem array index of the Mem cell
			ival3 = ival1%BPW;            // Character index within the Mem cell
			char ch = mem[ival2].getCharacter(ival3);
			// Starts at any byte of a word and crosses into the next word after byte 7, ending at
			// the first '\0'.
			while( ch != '\0' ) {
				outputAreaText.append(ch);
				output.print(ch);
				ival3 = (ival3+1)%BPW;
				if( ival3 == 0 )
					ival2++;
				ch = mem[ival2].getCharacter(ival3);  // get next character
			}
			break;
		}

		case 0x40: // CHRPR
		{
			Mem opnd1 = pop();
			ival1 = opnd1.getAddress();
			if( ival1 < globalBase || ival1 >= stackBase )
				fatal("CHRPR out of bounds", ival1);
			// Get the first (only) String Mem cell 
			ival2 = (ival1-START)/BPW;    // mem array index of the Mem cell
			ival3 = ival1%BPW;            // Character index within the Mem cell
			char ch = mem[ival2].getCharacter(ival3);
			// A '\0' character prints nothing.
			if( ch != '\0')
			{
				outputAreaText.append(ch);
				output.print(ch);
			}
			break;
		}

		case 0x41: // LFPR
		{
			outputAreaText.append("\n");
			output.println();
			break;
		}

		case 0x42: // SPPR
		{
			outputAreaText.append(" ");
			output.print(" ");
			break;
		}

		default:
			fatal("invalid opcode ", opcode, offset);
		} // case
	} // execute()

	/**
	 * Runs until HALT. HALT already closed the streams, and the second close here is harmless for
	 * these file streams.
	 */
	public String run() {
		if (sm22Filename == null) {
			return "SM22 Module File not loaded";
		}
		// opcode stays 0 after HALT until reset sets it back to -1.
		if (opcode == 0x00) {
			return  "Already at HALT - press Reset";
		}
		while (opcode != 0x00) {
			execute();
		}
		
		try {
			inputStream.close();
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			return  "run: Error while closing files";
		}
		return null;
	}

	/**
	 * Executes one instruction per call for stepping, refusing to run past HALT.
	 */
	public String oneShot() {
		if (sm22Filename == null) {
			return  "SM22 Module File not loaded";
		}
		if (opcode == 0x00) {
			return  "Program has reached a HALT instruction.";
		}
		execute();
		return null;
	}

	public String reset(String fn1, String fn2, String fn3) {
		// To reset the model you need to provide the correct sm21Filename back again
		if (sm22Filename == null) {
			return  "No SM21 Module File loaded yet";
		}
		// Reset keeps the loaded module and only reopens the I/O files, so the module name must
		// match.
		if (!sm22Filename.equals(fn1)) {
			return  "SM22 Module Filename has changed";
		}
		// Use new I/O filenames possibly also changed
		inputFilename           = fn2;  
		outputFilename          = fn3;
	
		outputAreaText = new StringBuilder();
		outputAreaText.append("Begin: \n");
		try {
			inputStream.close();
			output.flush();
			outputStream.close();
		} catch (Exception e) { }

		// Reset the PC to the start of instructions 
		pc                      = entryPoint;
		wordPc                  = (pc-START)/BPW;
		bytePc                  = 0;
		// stackPtr one word below stackBase is the empty-stack state, so top is the last global
		// cell. Example: stackBase 10400 gives stackPtr 10392 and top 49.
		stackPtr                = stackBase-BPW;
		frameBase               = -1;
		top                     = (stackPtr-START)/BPW;
		opcode                  = -1;
		offset                  = -1;
	
		// Clears cells above the global area that are not empty, so a rerun starts from empty
		// stack cells.
		for( int k=top+1; k<mem.length; k++ )  
		{     if( mem[k].getTag() != 'U' )
			mem[k] = new Mem(START+BPW*k);
		}
	
		// Open files
		InputStreamReader isr   = null;
		BufferedReader buf      = null;
		outputStream            = null;
		output                  = null;
		try {
			outputStream    = new FileOutputStream(outputFilename);
			output          = new PrintWriter(outputStream, true);
	
			isr             = null;
			buf             = null;
	
		} catch( IOException e) {
			return  "reset: Output File Open Error "+outputFilename;
		}
		try {
			inputStream     = new FileInputStream(inputFilename);
			isr             = new InputStreamReader(inputStream);
			buf             = new BufferedReader(isr);
			input           = new StreamTokenizer(buf);
			return null;
	
		} catch( IOException e ) {
			return  "reset: Input File Open Error "+inputFilename;
		}
	}

	// Get real and integer values from a token stream, skipping non-numeric tokens
	private double readDblVal( StreamTokenizer input ) throws SMException
	{
		double dval1    = 0;

		try {
			input.nextToken();
			// Non-numeric tokens are skipped, so separators and words in the file are ignored.
			while( input.ttype != StreamTokenizer.TT_NUMBER )
				if( input.ttype == StreamTokenizer.TT_EOF ) throw new IOException("end of file");
				else input.nextToken();
			dval1       = input.nval;
		} catch( Exception e )
		{
			throw new SMException("SM21Model/fileValue: Input Error on FlPt Read");
		}
		return dval1;
	}

	private long readIntVal( StreamTokenizer input ) throws SMException
	{
		long val        = -1;
		double doubleval;
		try {
			input.nextToken();
			while( input.ttype != StreamTokenizer.TT_NUMBER )
				if( input.ttype == StreamTokenizer.TT_EOF ) throw new IOException("end of file");
				else input.nextToken();
			doubleval       = input.nval;
			// StreamTokenizer yields doubles; the cast truncates toward zero, 3.9 to 3 and -3.9 to
			// -3.
			val = (long) doubleval;
			return val;
		} catch( Exception e )
		{
			throw new SMException("SM21Model/fileValue: Input Error on Integer Read");
		}
	}

	public String load(String fn1, String fn2, String fn3) {
		int memwords;
		// Locals for reading the sm21 Module file
		long   intval;
		double fltval;
		int    fields[];
		int    slot;

		sm22Filename            = fn1;
		inputFilename           = fn2;
		outputFilename          = fn3;

		try {
			// On the first load the streams are still null; the resulting exception is swallowed
			// by the catch-all.
			inputStream.close();
			output.flush();
			outputStream.close();
		}
		catch( Exception e )
		{ }

		// Create and initialise the pushdown pair stack
		memwords                = 6942;
		mem                     = new Mem[memwords];
		for( int i=0; i < memwords; i++ )  
			mem[i]              = new Mem(START+BPW*i);

		opcode                  = -1;
		offset                  = -1;
		// Globals and constants start at START, the same base as the instruction words.
		globalBase              = START;

		// Open sm21 module file
		FileInputStream moduleStream    = null;
		InputStreamReader isr   = null;
		BufferedReader buf      = null;
		StreamTokenizer reader  = null;
		try {
			moduleStream    = new FileInputStream(sm22Filename);
			isr             = new InputStreamReader(moduleStream);
			buf             = new BufferedReader(isr);
			reader          = new StreamTokenizer(buf);

		} catch( IOException e) {
			sm22Filename            = null;
			return  "load: sm21 Module File Open Error "+fn1;
		}

		// Read sm21 file into pushdown stack of Mem cells
		try{
			stackPtr                = START;
			intval  = 0;
			entryPoint              = stackPtr;
			pc                      = entryPoint;
			fields          = new int[BPW];
			slot            = 0;
			// Read the instruction words into the stack
			long limit       = readIntVal( reader );
			// Module layout from START: instruction words (N), INTG constants, FLOT constants,
			// then string words (S). Each section is preceded by its count.
			for( int i=0; i < limit; i++)
			{
				for( int j=0; j < BPW; j++)
				{
					fields[j]       = (int) readIntVal( reader );
				}
				slot            = (stackPtr-START)/BPW;
				if( slot >= memwords )
					throw new IOException("Module exceeds memory");
				mem[slot]       = new Mem(stackPtr, 'N', fields);
				stackPtr        += BPW;
			}
			// Address just past the last instruction word; branch and call targets must be below
			// it.
			instrLimit      = stackPtr;
			// Read nInts INTG values into the stack
			limit   = readIntVal( reader );
			for( int i=0; i < limit; i++ )
			{
				intval  = readIntVal( reader );
				slot            = (stackPtr-START)/BPW;
				if( slot >= memwords )
					throw new IOException("Module exceeds memory");
				mem[slot]       = new Mem(stackPtr, 'I', intval);
				stackPtr        += BPW;
			}
			// Read nReals FLOT values into the pushdown stack
			limit   = readIntVal( reader );
			fltval  = 0.0;
			for( int i=0; i < limit; i++ )
			{
				fltval  = readDblVal( reader );
				slot            = (stackPtr-START)/BPW;
				if( slot >= memwords )
					throw new IOException("Module exceeds memory");
				mem[slot]       = new Mem(stackPtr, 'F', fltval);
				stackPtr        += BPW;
			}
			// Read nWords STRING constants into the pushdown stack
			limit   = readIntVal( reader );
			for( int i=0; i < limit; i++)
			{
				// Read the space-separated one-byte characters as one word
				for( int j=0; j < BPW; j++)
				{
					fields[j]       = (int) readIntVal( reader );
				}
				slot            = (stackPtr-START)/BPW;
				if( slot >= memwords )
					throw new IOException("Module exceeds memory");
				mem[slot]       = new Mem(stackPtr, 'S', fields);
				stackPtr        += BPW;
			}
			// Global data allocation is complete
			stackBase       = stackPtr;
			stackPtr        = stackPtr-BPW;
			frameBase       = -1;      // In present model, -1 means no active call

			wordPc          = (pc - START)/BPW;
			bytePc          = 0;
			top             = (stackPtr-START)/BPW;

			moduleStream.close();
		}
		catch( Exception e )
		{ 
			try { moduleStream.close(); } catch( IOException x ) {}
			sm22Filename            = null;
			return "sm21 Module File Reading Error\n Check word/char count\n control data";
		}
		// Open Output file for PrintWriter and Input files for StreamTokenizer
		outputStream            = null;
		output                  = null;
		try {
			outputStream    = new FileOutputStream(outputFilename);
			output          = new PrintWriter(outputStream, true);
			isr             = null;
			buf             = null;
		} 
		catch( IOException e) {
			return  "load: Output File Open Error "+outputFilename;
		}
		try {
			inputStream     = new FileInputStream(inputFilename);
			isr             = new InputStreamReader(inputStream);
			buf             = new BufferedReader(isr);
			input           = new StreamTokenizer(buf);

			return null;
		} catch( IOException e ) {
			return  "load: Input File Open Error "+inputFilename;
		}
	}

	public long[] getRegisters() {
		long[] regs = new long[5];
		// pc and stackPtr are rebuilt from wordPc, bytePc and top so the display always matches
		// the fetch position and stack top.
		pc      = START+wordPc*BPW + bytePc;
		stackPtr = START + top*BPW;
		regs[0] = pc;
		regs[1] = stackPtr;
		regs[2] = globalBase;
		regs[3] = stackBase;
		regs[4] = frameBase;
		return regs;
	}
	
			
	public String getOutputArea() {
		return outputAreaText.toString();
	}

	// Dump the instruction address space as strings.
	public String getInstrSpace() {
		String s = "";
		if (sm22Filename == null) {
			return "Instruction Space not Loaded";
		}
		int limit = (stackBase-START)/BPW;
		for( int i=0; i< limit; i++ ) {
			s       += mem[i].toString();
			s       += "\n";
		}
		// For display pairs must align on a line
		if( limit%2 == 1)
			s       += "\n"; 
		return s;
	}

	// lim: 0 shows the whole live stack, otherwise only the last lim words
	public String getStackSpace(int lim) {
		String s = "";
		if (sm22Filename == null)
			return "Stack Empty - No sm21 Module File loaded";
	
		
		// Set up for single or paired instructions display
		int step        = 1;
	
		// Go no further if the stack is empty
		if( stackPtr < stackBase )
		{
			// With an empty stack, the two cells at stackBase are shown.
			int undef       = (stackBase-START)/BPW;
			s       += mem[undef].toString();
			if(step == 1)
				s        += "\n";
			else
				s        += "  ";
			s       += mem[undef+1].toString()+"\n";
			s       += "Stack Space Empty\n";
			return s;
		}
	
		// Compute limits for printing the live portion of the stack
		int start       = (stackBase-START)/BPW;
		int limit;
		// The limit is one cell past top: stackPtr 10400 gives 51 while top is 50, and the loop
		// includes it.
		if( stackPtr < MEMBYTES )
			limit   = (stackPtr+BPW-START)/BPW;
		else 
			limit   = (stackPtr-BPW-START)/BPW;
		if( lim != 0 )        // Show at most the last lim stack words
			start   = Math.max(start, limit - lim);
	
		// Now print em out
		for( int i=start; i <= limit; i+=step )
		{
			s       += mem[i].toString();
			if( step == 1)
				s        += "\n";
			else
				s       += "  "+mem[i+1].toString()+"\n";
		}
		// Comment if need be
		if( lim != 0 )
			s       += "Subset of stack space only \n due to run halted by exception\n";
		return s;
	}
	
	private void throwFatal(String msg) throws SMException
	{
		throw new SMException( msg);
	}
	
	private void fatal( String msg ) {
		// Dump also the computational state 
		msg = "sm21Model/execute: "+msg+"\n";
		msg += "  at pc "+pc+" and sp "+stackPtr;
		throwFatal( msg );
	}
	
	private void fatal( String msg, long address ) {
		// Dump also the computational state 
		msg = "sm21Model/execute: "+msg+"\n";
		msg += "  address "+address+"\n";
		msg += "  at pc "+pc+" and sp "+stackPtr;
		throwFatal( msg );
	}
	
	private void fatal( String msg, long address, long offsetValue ) {
		// Dump also the computational state 
		msg = "sm21Model/execute: "+msg+"\n";
		msg += "  address "+address+" offset "+offsetValue+"\n";
		msg += "  at pc "+pc+" and sp "+stackPtr;
		throwFatal( msg );
	}

} // end SM22Model

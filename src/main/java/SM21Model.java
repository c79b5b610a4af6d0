import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

/**
 * SM21Model - Simulated machine model for sm21Run
 * 
 * This is a stack machine in a 
 * byte-oriented Java simulation.  
 * Memory is loaded with a sequence of
 * 64-bit words, so most of the 
 * instructions only involve whole 
 * 64-bit words.  However, a few 
 * instructions have an 8-bit opcode
 * followed by a 1-, 2- or 4-byte offset.  
 * 
 * The model class implements the 
 * load, reset, oneShot, run, 
 * execute, getRegisters, 
 * getOutputArea, getInstrSpace, and 
 * getStackSpace methods.
 * The load method loads an "sm21" 
 * module file (a text file of numbers
 * holding the instruction sequences and
 * constants) into the code space.  The 
 * reset method sets the registers back
 * to their original status and points 
 * to a new pair of input and output 
 * files, rewinding both for repeated 
 * runs of the instruction space code.  
 * The oneShot method executes a 
 * single instruction.  The run 
 * method executes the instruction 
 * space until reaching the Halt 
 * instruction or a fatal fault 
 * occurs.
 * 
 * The getRegisters method returns a 
 * list of the important processor 
 * registers (pc, sp, base0, base1 
 * & callBase).  
 * 
 * The getOutputArea method returns a
 * string of accumulated characters 
 * output in the output area pane (via
 * VALPR & CHRPR & STRPR & NEWLN & SPACE).
 * 
 * The getInstrSpace method returns a 
 * string (that can be multiple-line) 
 * consisting of a line for each 
 * word in the code and constant space.
 * 
 * The getStackSpace method returns a
 * string (that can be multiple-line) 
 * consisting of a line for each word 
 * in the stack space from the lowest 
 * address to the top-of-stack.
 * 
 * To run the sm21 module file loaded 
 * into the code space, you must 
 * provide a pair of input & output 
 * text files.
 * 
 * see also sm21Run
 */

public class SM21Model {

    // Store reference to fileName for reset
    private String sm20Filename;
    private String inputFilename;
    private String outputFilename;

    public static final int BPW = 8;
    /**
     * START is a multiple of BPW (10000 = 8*1250), so pc % BPW gives the byte within a word and
     * (pc - START) / BPW gives the word index. For example, pc 10013 is word 1, byte 5.
     */
    public static final int START = 10000; // Start address of memory
    public static final int MEMBYTES = 65536;

    private Mem mem[];   // Memory

    private int pc = 0;	// Program Counter - byte address
    private int sp = 0; // Stack Pointer - absolute memory address
    private int base0 = 0;  // Constant Pool Base - absolute address
    private int base1 = 0;   //  Stack base (end of constants) in absolute address
    /**
     * -1 means no call has been made yet. JS stores the address of the current frame marker here.
     */
    private int callBase = -1;   //  Stack address for current call frame
    // Pseudo registers
    private int wordPc = -1;  // word index of pc
    private int bytePc = -1;   // byte index of pc within its word
    private int top = -1;     // word index of sp
    private int codeStart = -1;
    private int codeEnd = -1;

    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private StreamTokenizer input;
    private PrintWriter output;

    /**
     * Mirrors everything written to the output file, for the output pane.
     */
    private StringBuilder outputAreaText;

    // Instruction registers (to allow multiple calls by the controller)
    private int opcode = -1; 
    /**
     * -1 for an instruction without an offset. Otherwise it holds the sign-extended offset.
     */
    private int offset = -1; 

    /**
     * Creates an empty model; load must be called before running
     */
    public SM21Model() {
        sm20Filename = null;
        inputFilename = null;
        outputFilename = null;
        mem = null;
        outputAreaText = new StringBuilder();
    }

    /***** Start of Runtime Functions *****/

    /*
     * Note that fetchInstr and pop and push and execute
     * cannot be issued without an initial load function
     */

    // Fetch next instruction byte and advance the pc
    private int fetchInstrByte() {
        // Reads the byte at bytePc of word wordPc, then advances both. bytePc wraps from 7 to 0 and
        // moves to the next word, so wordPc 2, bytePc 7 becomes wordPc 3, bytePc 0 and pc 10000 +
        // 8*3 + 0 = 10024.
        int v = mem[wordPc].instrFetch(bytePc);
        bytePc = (bytePc+1) % BPW;
        if (bytePc == 0) wordPc++;
        // wordPc and bytePc are what fetching actually reads; pc is only rebuilt from them. Any
        // code that moves pc must set all three.
        pc = START + BPW*wordPc + bytePc;  // sync pc w/ others
        return v;
    } 

    //Fetch Instruction is used only by the executive
    private void fetchInstr() {
	// Detect instr with offset value, and get opcode/offset
	opcode = fetchInstrByte();
        offset = -1;   // stays -1 if the instruction has no offset
        // Opcodes 0x50 and above (LV, LA) carry a 4-byte offset. 0x29 carries 1 byte and 0x2a
        // carries 2 bytes. Every other opcode carries none, so the next instruction starts at the
        // next byte.
        if (opcode >= 0x50) {
	    // 4-byte signed offset - LV/LA
            long longoffset = 0;
            for(int i=0; i<4; i++) {
                // Each byte is unsigned, most significant first
                longoffset = 256*longoffset + fetchInstrByte();
            }
            // The sum is read as an unsigned 32-bit value. Subtracting 2*MAX_VALUE + 2 (that is,
            // 2^32) makes it two's complement. For example, FF FF FF FF gives 4294967295 -
            // 4294967296 = -1.
            if (longoffset > Integer.MAX_VALUE) {
                longoffset = longoffset - Integer.MAX_VALUE;
                longoffset = longoffset - Integer.MAX_VALUE -2;
            }
            offset = (int) longoffset;
	} else if (opcode == 0x29) {
		// 1-byte signed offset PUSHI
		offset = fetchInstrByte();
		// Sign-extends the byte: 200 becomes -56, and 127 stays 127.
		if (offset > 127) offset = offset - 256;
	} else if (opcode == 0x2a) {
		// 2-byte signed offset
		offset = 256*fetchInstrByte() + fetchInstrByte();
		// Java evaluates the left fetch first, so the first byte is the high byte. For example,
		// bytes 0xFF 0xFE give 65534, which becomes -2.
		if (offset > 32767) offset = offset - 65536;
	}
    }
    
    private Mem pop() {
        // destructive read of stack top
        Mem m = mem[top];
        // sp is first set to the address of the old top, then lowered one word, so it ends at the
        // new top's address.
        sp = START + BPW*top;
        // The vacated slot gets a fresh word, so a popped value can't be read again through that
        // address.
        mem[top] = new Mem(sp);  // emulates 64 bits of garbage
        top--;
	sp = sp -BPW;
        return m;
    }

    // Push of Stack with varied args of Mem Objects
    private void push(char t, long v) {
        // top moves first and sp is derived from it. Every push keeps sp == START + BPW*top.
        top++;
        sp = START + BPW*top;
        mem[top] = new Mem(sp, t, v);
    }
    private void push(char t, int v) {
        top++;
        sp = START + BPW*top;
        mem[top] = new Mem(sp, t, v);
    }
    private void push(char t, double v) {
        top++;
        sp = START + BPW*top;
        mem[top] = new Mem(sp, t, v);
    }
    private void push(char t, int s, int ad) {
        top++;
        sp = START + BPW*top;
        mem[top] = new Mem(sp, t, s, ad);
    }
    private void push(Mem m) {
        top++;
        sp = START + BPW*top;
        mem[top] = new Mem(sp, m);
    }


    /**
     * Execute the instruction.  Could be called many times by the
     * external controller in different modes.
     */
    private void execute() throws SMException {
        // Temps - Java forces initial assignment prior to use
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        long l1 = 0;
        long l2 = 0;
        long l3 = 0;
        long li = 0;
        double f1 = 0.0;
        double f2 = 0.0;
        double fi = 0.0;

        // fetchInstr advances pc past the opcode and any offset before the switch, so branches and
        // JS overwrite that advanced pc.
        fetchInstr();  // Could be called later by external controller
        switch(opcode) {   
        case 0x00: // HALT
            try {
                // Closing here does not stop execution. It is opcode 0 that makes run and oneShot
                // stop.
                inputStream.close(); // call flush and close on each file
                output.flush();
                outputStream.close();
            } catch(IOException e) {
            }
            break;
            
        //NOOP doesnt do anything, therefore we can call break right away.
        case 0x01: // INT1/NOP
            break;
            
        case 0x02: // INT2 ABORT
            fatal(" ABORT ");
            break;
            
        case 0x03: // INT3/PUSHL 0
            push('I',0L);
            break;
            
        case 0x04: // INT4/PUSHB false
            push('B', 0);
            break;
            
        case 0x05: // INT5/PUSHB true
            push('B', 1);
            break;

        case 0x07: // INT7/TYPE
        {
            Mem a = pop();
            char t = a.getTag();
            if (t != 'I' && t != 'F') {
                fatal("TYPE - not INTG or FLOT");
            }
            if (t == 'I') {  
                push('F', (double)a.getInteger());
            } else {
                // The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
                push('I',(long)a.getFloat());
            }
        }
            break;

        case 0x08: // INT8/ITYPE
        {
            Mem a = pop();
            char t = a.getTag();
            if (t != 'I' && t != 'F') {
                fatal("ITYPE - not INTG or FLOT");
            }
            if (t == 'I') {  
                push('I', a.getInteger());
            } else {
                push('I',(long)a.getFloat());
            }
        }
            break;

        case 0x09: // INT9/FTYPE
        {
            Mem a = pop();
            char t = a.getTag();
            if (t != 'I' && t != 'F') {
                fatal("FTYPE - not INTG or FLOT");
            }
            if (t == 'I') {  
                push('F', (double)a.getInteger());
            } else {
                push('F', a.getFloat());
            }
        }
            break;

        case 0x0B: // INT11/A
        {
            Mem a = pop();
            Mem b = pop();
            char ta = a.getTag();
            char tb = b.getTag();
            if (ta != 'I' && ta != 'F') {
                fatal("A - not INTG or FLOT");  
            }
            if (tb != 'I' && tb != 'F') {
                fatal("A - not INTG or FLOT");  
            }
            if (ta == 'I') {
                l1 = a.getInteger();
                f1 = l1;
            } else {
                f1 = a.getFloat();
            }
            if (tb == 'I') {
                l2 = b.getInteger();
                f2 = l2;
            } else {
                f2 = b.getFloat();
            }
            // The result is integer only when both operands are integers. Otherwise both are
            // widened, so 2 + 1.5 gives 3.5 as a float.
            if (ta == 'I' && tb == 'I') {
                li = l1 + l2;
                push('I', li);
            } else {
                fi = f1 + f2;
                push('F',fi);
            }
        }
            break;

        case 0x0C: // INT12/S    a is second operand 
        {
            Mem a = pop();
            Mem b = pop();
            char ta = a.getTag();
            char tb = b.getTag();
            if (ta != 'I' && ta != 'F') {
                fatal("S - not INTG or FLOT");  
            }
            if (tb != 'I' && tb != 'F') {
                fatal("S - not INTG or FLOT");  
            }
            if (ta == 'I') {
                l1 = a.getInteger();
                f1 = l1;
            } else {
                f1 = a.getFloat();
            }
            if (tb == 'I') {
                l2 = b.getInteger();
                f2 = l2;
            } else {
                f2 = b.getFloat();
            }
            if (ta == 'I' && tb == 'I') {
                // a was on top, so the result is b - a. Pushing 7 then 3 gives 4.
                li = l2 - l1;
                push('I', li);
            } else {
                fi = f2 - f1;
                push('F',fi);
            }
        }
            break;

        case 0x0D: // INT13/M
        {
            Mem a = pop();
            Mem b = pop();
            char ta = a.getTag();
            char tb = b.getTag();
            if (ta != 'I' && ta != 'F') {
                fatal("M - not INTG or FLOT");  
            }
            if (tb != 'I' && tb != 'F') {
                fatal("M - not INTG or FLOT");  
            }
            if (ta == 'I') {
                l1 = a.getInteger();
                f1 = l1;
            } else {
                f1 = a.getFloat();
            }
            if (tb == 'I') {
                l2 = b.getInteger();
                f2 = l2;
            } else {
                f2 = b.getFloat();
            }
            if (ta == 'I' && tb == 'I') {
                li = l1 * l2;
                push('I', li);
            } else {
                fi = f1 * f2;
                push('F',fi);
            }
        }
            break;

        case 0x0E: // INT14/D
        {
            Mem a = pop();
            Mem b = pop();
            char ta = a.getTag();
            char tb = b.getTag();
            if (ta != 'I' && ta != 'F') {
                fatal("D - not INTG or FLOT");  
            }
            if (tb != 'I' && tb != 'F') {
                fatal("D - not INTG or FLOT");  
            }
            if (ta == 'I') {
                l1 = a.getInteger();
                f1 = l1;		
            } else {
                f1 = a.getFloat();
            }
            if (tb == 'I') {
                l2 = b.getInteger();
                f2 = l2;
            } else {
                f2 = b.getFloat();
            }
            if (ta == 'I' && tb == 'I') {
                // Integer division truncates toward zero: b = -7 and a = 2 give -3.
                if (l1 == 0) {
                    fatal("D - Divide by zero error");
                }
                li = l2 / l1;
                push('I', li);
            } else {
                fi = f2 / f1;
                push('F',fi);
            }
        }
            break;

        case 0x0F: // INT15/REM -- a is the divisor
        {
            Mem a = pop();
            Mem b = pop();
            // No tag check is done. The result takes the sign of b, so -7 REM 3 gives -1.
            l1 = a.getInteger();
            l2 = b.getInteger();
            if (l1 == 0) {
                fatal("REM - Modulo by zero error");
            }
            li = l2 % l1;
            push('I', li);
        }
            break;

        case 0x10: // INT16/POW -- a is the exponent b^a
        {
            Mem a = pop();
            Mem b = pop();
            char ta = b.getTag();
            if (ta != 'I' && ta != 'F') {
                fatal("POW - not INTG or FLOT");  
            }
            if (ta == 'I') {
                l1 = a.getInteger();
                l2 = b.getInteger();
                if (l1 < 0) {
                    fatal("POW - negative exponent\n"
                            + "  " + l2 + "^" + l1);			
                }
                // Repeated multiplication, where exponent 0 gives 1. For example, 2 and 10 give
                // 1024.
                li = 1;
                try {
                    for (int k=0; k<(int)l1; k++) {
                        li = li * l2;
                    }
                } catch (Exception z) {    
                    li = 1;
                }
                push('I', li);
            } else {
                l1 = a.getInteger();
                f2 = b.getFloat();
                if (l1 < 0) {
                    fatal("POW - negative exponent\n"
                            + "  " + f2 + "^" + l1);
                }
                fi = 1.0;
                try {
                    for (int k=0; k<(int)l1; k++) {
                        fi = fi * f2;
                    }	
                } catch (Exception z) {
                    fi = 1.0;
                }
                push('F', fi);
            }
        }
            break;

        case 0x11: // INT17/CHGS
        {
            Mem a = pop();
            char ta = a.getTag();
            if (ta != 'I' && ta != 'F') {
                fatal("CHGS - not INTG or FLOT");  
            }
            if (ta == 'I') {
                l1 = a.getInteger();
                push('I',-l1);
            } else {
                f1 = a.getFloat();
                push('F', -f1);
            }
        }
            break;

        case 0x12: // INT18/ABS
        {
            Mem a = pop();
            char ta = a.getTag();
            if (ta != 'I' && ta != 'F') {
                fatal("ABS - not INTG or FLOT");  
            }
            if (ta == 'I') {
                l1 = a.getInteger();
                if (l1 < 0) {
                    l1 = -l1;
                }
                push('I', l1);
            } else {
                f1 = a.getFloat();
                if (f1 < 0) {
                    f1 = -f1;
                }
                push('F',f1);
            }
        }
            break;

        case 0x15: // INT21/GT
        case 0x16: // INT22/GE
        case 0x17: // INT23/LT
        case 0x18: // INT24/LE
        case 0x19: // INT25/EQ
        case 0x1A: // INT26/NE
        {
            // Only one value is popped, and its sign decides the result. The operands must already
            // have been reduced to a single value whose sign gives the comparison.
            Mem r = pop();
            char tr = r.getTag();
            if (tr != 'I' && tr != 'F') {
                fatal("Relational - not INTG or FLOT"); 
            }
            if (tr == 'I') {
                l2 = r.getInteger();
                if (l2 < 0) { 
                    i1 = -1;
                } else if (l2 > 0) {
                    i1 = 1;
                } else {
                    i1 = 0;
                }
            } else {
                f2 = r.getFloat();
                if (f2 < 0) { 
                    i1 = -1;
                } else if (f2 > 0) {
                    i1 = 1;
                } else {
                    i1 = 0;
                }
                // Approximate zero test for float EQ & NE
                if ((opcode == 0x19 || opcode == 0x1A) && f2 < 0.000001 && f2 > -0.000001) {
                    i1 = 0;
                }
                if (opcode == 0x1A && (f2 > 0.000001 || f2 < -0.000001)) {
                    i1 = 1;
                }
            }
            // Map the sign of the value to a boolean result
            switch(opcode) {
                case 0x15: // GT 
                    if (i1 > 0) {
                        i1 = 1;
                    } else {
                        i1 = 0;
                    }
                    break;
                case 0x16: // GE 
                    if (i1 >= 0) {
                        i1 = 1;
                    } else {
                        i1 = 0;
                    }
                    break;
                case 0x17: // LT 
                    if (i1 < 0) {
                        i1 = 1;
                    } else {
                        i1 = 0;
                    }
                    break;
                case 0x18: // LE 
                    if (i1 <= 0) {
                        i1 = 1;
                    } else {
                        i1 = 0;
                    }
                    break;
                case 0x19: // EQ 
                    if (i1 == 0) {
                        i1 = 1;
                    } else {
                        i1 = 0;
                    }
                    break;
                case 0x1A: // NE 
                    if (i1 == 0) {
                        i1 = 0;
                    } else {
                        i1 = 1;
                    }
            }
            push('B', i1);
        }
            break;

        case 0x1F: // INT31/AND
        {
            Mem a = pop();
            Mem b = pop();
            i1 = a.getBoolean();
            i2 = b.getBoolean();
            if (i1 == 1 && i2 == 1) {
                i1 = 1;
            } else {
                i1 = 0;
            }
            push('B', i1);
        }
            break;

        case 0x20: // INT32/OR
        {
            Mem a = pop();
            Mem b = pop();
            i1 = a.getBoolean();
            i2 = b.getBoolean();
            if (i1 == 0 && i2 == 0) {
                i1 = 0;
            } else {
                i1 = 1;
            }
            push('B', i1);
        }
            break;

        case 0x21: // INT33/XOR
        {
            Mem a = pop();
            Mem b = pop();
            i1 = a.getBoolean();
            i2 = b.getBoolean();
            if ((i1 == 0 && i2 == 1) || (i1 == 1 && i2 == 0)) {
                i1 = 1;
            } else {
                i1 = 0;
            }
            push('B', i1);
        }
            break;

        case 0x22: // INT34/NOT
        {
            Mem a = pop();
            i1 = a.getBoolean();
            if (i1 == 0) {
                i1 = 1;
            } else {
                i1 = 0;
            }
            push('B' ,i1);
        }
            break;

        case 0x23: // INT35/BT
        {
            // The condition is on top and the target address is below it.
            Mem a = pop();
            Mem b = pop();
            i1 = a.getBoolean();
            i2 = b.getAddress();
            // The target must lie in the code area [codeStart, codeEnd). It is checked even when
            // the branch is not taken.
            if (i2 < codeStart || i2 >= codeEnd) {
                fatal("BT Branch out of bounds " + i1);
            }
            if (i1 == 1) {
                    pc = i2;
                    wordPc = (pc - START)/BPW;
                    bytePc = pc % BPW;
            }
        }
            break;

        case 0x24: // INT36/BF
        {
            Mem a = pop();
            Mem b = pop();
            i1 = a.getBoolean();
            i2 = b.getAddress();
            if (i2 < codeStart || i2 >= codeEnd) {
                fatal("BF Branch out of bounds ", i2);
            }
            if (i1 == 0) {
                    pc = i2;
                    wordPc = (pc - START)/BPW;
                    bytePc = pc % BPW;
            }
        }
            break;

        case 0x25: // INT37/BR
        {
            Mem a = pop();
            i1 = a.getAddress();
            if (i1 < codeStart || i1 >= codeEnd) {
                fatal("BR Branch out of bounds ", i1);
            }
            pc = i1;
            wordPc = (pc - START)/BPW;
            bytePc = pc % BPW;
        }
            break;

        case 0x28: // INT40/L
        {
            Mem a = pop();
            i1 = a.getAddress();
            i2 = (i1 - START)/BPW;
            Mem b = mem[i2];
            char t = b.getTag(); 
            if (t=='U' || t=='N' || t=='S' || t=='M') {
                fatal("L loading invalid type", i1);
            }
            push(b);
        }
            break;

        case 0x2A: // INT42/PUSHI2
        case 0x29: // INT41/PUSHI1
        {
            li = offset;
            push('I', li);
        }
            break;

        case 0x2B: // INT43/ST
        {
            Mem a = pop();
            Mem b = pop();
            char t = a.getTag();
            i2 = b.getAddress();
            // The value is on top and the target address below. The target must be a stack word
            // between base1 and the sp left after both pops, so constants can't be overwritten.
            if (i2 < base1 || i2 > sp) {
                fatal("ST - Target out of bounds ", i2);
            }
            i3 = (i2 - START)/BPW;
            if (t == 'I') {
                l1 = a.getInteger();
                mem[i3] = new Mem(i2,'I', l1);
            } else if (t == 'F') {
                f1 = a.getFloat();
                mem[i3] = new Mem(i2, 'F', f1);
            } else if (t == 'B') { 
                i1 = a.getBoolean();
                mem[i3] = new Mem(i2, 'B', i1);
            } else {
                fatal("ST -  Value not INTG or FLOT or BOOL");
            } 
        }
            break;

        case 0x33: // INT51/PUSN
            // Reserves a word without writing it. The slot keeps whatever pop last left there.
            top++; // no assignment of any value
            sp = sp + BPW;
            break;

        case 0x34: // INT52/ALLOC
        {
            Mem a = pop();
            i1 = (int)a.getInteger();
            if (i1 <= 0) {
                fatal("ALLOC - Non-positive argument\n"
                        + "  block size of " + i1);
            }
            // Allocate a block of N words from top on up
            top = top + i1; // no assignment of any value
            sp = START + BPW*top;
        }
            break;

        case 0x35: // INT53/ARRAY
        {
            Mem a = pop();
            Mem b = pop();
            i1 = (int)a.getInteger();
            if (i1 <= 0) {
                fatal("ARRAY - Non-positive argument\n"
                        + "  array size of " + i1);
            }
            i2 = b.getAddress();
            if (i2 < base1 || i2 > sp) {
                fatal("ARRAY address for descriptor out of bounds", i2);
            }
            i3 = (i2 - START)/BPW;
            // Element 0 starts at the first word above the current top. With sp 10200 after the
            // pops and size 3, the elements are at 10208, 10216 and 10224, and sp ends at 10224.
            mem[i3] = new Mem(i2, 'D', i1, sp+BPW);
            // populate descriptor 'word' & allocates array block on stack
            top = top + i1; // no assignment of any array word yet 
            sp = START + BPW*top; // top of array block
        }
            break;

        case 0x36: // INT54/INDEX
        {
            Mem a = pop();
            Mem b = pop();    // b is the array descriptor
            i1 = (int)a.getInteger();    // index value
            i2 = b.arraySize(); // the declared array size
            i3 = b.arrayAddress(); // the address of element 0
            if (i1 < 0 || i1 >= i2) {
                fatal("INDEX outside array" + "\n element " + i1
                        + " size " + i2);
            }
            // Target is BPW bytes per word from index as zero-based.
            i4 = i3 + (BPW * i1);
            // Element i is at element 0 + 8*i. For example, 10208 with index 2 gives 10224. The
            // index must be in [0, size).
            push('A', i4);
        }
            break;

        case 0x37: // INT55/SIZE
        {
            Mem a = pop();
            l1 = a.arraySize();
            push('I', l1);
        }
            break;

        case 0x38: // INT56/DUP
        {
            // Each push builds a new word at its own slot address from the popped one.
            Mem a = pop();
            push(a);
            push(a);
        }
            break;

        case 0x3C: // INT60/PULLFLT
            // Non-number tokens in the input file are skipped.
            f1 = readDblVal(input);
            push('F', f1);
            break;

        case 0x3D: // INT61/PULLINT
            li = readIntVal(input);
            push('I', li);
            break;

        case 0x3E: // INT62/VALPR
        {
            Mem a = pop();
            char t = a.getTag(); 
            if (t != 'I' && t != 'F') {
                fatal("VALPR - not INTG or FLOT");
            }
            if (t == 'I') {  
                l1 = a.getInteger();
                outputAreaText.append(" " + l1);
                // Follow with output to file also
                output.print(" " + l1);
            } else {
                f1 = a.getFloat();
                outputAreaText.append(" " + f1);
                // Follow with output to file also
                output.print(" " + f1);
            }
        }
            break;

        case 0x3F: // INT63/STRPR
        {
            Mem a = pop();
            i1 = a.getAddress();
            // A string must start in the constant area [base0, base1). Printing stops at a 0
            // character.
            if (i1 < base0 || i1 >= base1) {
                fatal("STRPR out of bounds", i1);
            }
            i2 = (i1 - START)/BPW;
            i3 = i1 % BPW;
            char c = mem[i2].getCharacter(i3);
            while (c != 0) {
                outputAreaText.append(c);
                // Follow with output to file also
                output.print(c);
                // The byte index wraps 7 to 0 and moves to the next word, so a string can span
                // several words.
                i3 = (i3+1) % BPW;
                if (i3 ==0) {
                    i2++;
                }
                c = mem[i2].getCharacter(i3);
            }
        }
            break;

        case 0x40: // INT64/CHRPR
        {
            Mem a = pop();
            i1 = a.getAddress();
            if (i1 < base0 || i1 >= base1) {
                fatal("CHRPR out of bounds", i1);
            }
            i2 = (i1 - START)/BPW;
            i3 = i1 % BPW;
            char c = mem[i2].getCharacter(i3);
            // A 0 character prints nothing.
            if (c != 0) {
                outputAreaText.append(c);
                // Follow with output to file also
                output.print(c);
            }
        }
            break;

        case 0x41: // INT65/NEWLN
            outputAreaText.append("\n");
            // Follow with output to file also
            output.println();
            break;

        case 0x42: // INT66/SPACE
            outputAreaText.append(" ");
            // Follow with output to file also
            output.print(" ");
            break;

        case 0x46: // INT70/RVAL
        {
            if (callBase <= 0) {
                fatal("RVAL outside procedure/function");
            }
            i1 = (callBase - START)/BPW; 
            Mem b = mem[i1+1]; // count pushed by JS above the frame marker
            i2 = (int)b.getInteger();
            // Frame layout from JS: the marker is at callBase, the argument count is in the word
            // above it, and the count arguments sit below it. The result slot is one word below
            // the arguments. With marker word 50 and count 2, the arguments are words 48 and 49
            // and the result goes to word 47.
            i1 = i1 - i2 -1;
            Mem a = pop();
            char t = a.getTag();
            if (t == 'I' || t == 'F' || t == 'B') {
                if (t == 'I') {
                    l3 = a.getInteger();
                    mem[i1] = new Mem(START+BPW*i1,'I',l3);
                } else if (t == 'F') {
                    f1 = a.getFloat();
                    mem[i1] = new Mem(START+BPW*i1,'F',f1);
                } else {
                    // we keep values demoted to 'Boolean' to int
                    i3 = a.getBoolean();
                    mem[i1] = new Mem(START+BPW*i1,'B',i3);
                }
            } else {
                fatal("RVAL - not INTG or FLOT or BOOL");
            }
        }
            break;

        case 0x47: // INT71/RETN
        {
            if (callBase <= 0) {
                fatal("RETN outside procedure/function");
            }
            Mem a;
            // Each pop discards a frame word until the word just under the popped one is the
            // marker. At that point a holds the count word pushed by JS.
            do {
                a = pop(); // pop down to the word just above the frame marker
            } while (mem[top].getTag() != 'M');
            i3 = (int)a.getInteger(); // count pushed by JS
            a = pop(); // a will hold saved m with callBase
            // The marker holds the caller's callBase and the return address saved by JS. After the
            // count words are popped below, the result slot left by RVAL is on top.
            i1 = a.callFrame();
            i2 = a.callAddress();
            // Pop the words below the frame marker
            for (int j=0; j<i3; j++) {
                a = pop();
            }
            pc = i2;
            wordPc = (pc - START)/BPW;
            bytePc = pc % BPW;
            // Restoring the caller's frame comes last. The outermost call restores 0, which RVAL,
            // RETN and LV2 still treat as no active call.
            callBase = i1;
        }
            break;

        case 0x48: // INT72/JS
        {
            Mem a = pop();  // Address Called
            Mem b = pop();  // Integer argument
            li = b.getInteger();
            i1 = a.getAddress();
            // fetchInstr has already moved pc past this JS byte, so the saved value is the return
            // address.
            i2 = pc; // Recall this is global
            // A first call turns -1 into 0, so the outermost marker saves 0 rather than -1.
            if (callBase == -1) {
                callBase = 0;
            }
            i3 = callBase;
            if (i1 < codeStart || i1 >= codeEnd) {
                fatal("JS 2 out of bounds ", i2);
            }
            // The marker goes first and the count above it. RVAL, RETN, LV1 and LV2 all find the
            // count at the marker's word + 1.
            push('M', i3, i2);
            callBase = sp; // the frame marker is the new callBase
            push('I', li);
            pc = i1; 
            wordPc = (pc - START)/BPW;
            bytePc = pc % BPW;
        }
            break;

        case 0x50: // INT80/LV0
        {
            // The offset is relative to the constant pool and must stay inside [base0, base1). For
            // example, offset 16 gives 10016.
            i1 = base0 + offset;
            if (i1 < base0 || i1 >= base1) {
                fatal("LV 0 out of bounds ", i1);
            }
            i2 = (i1 - START)/BPW;
            Mem a = mem[i2];
            char t = a.getTag();
            if (t=='U' || t=='N' || t=='S' || t=='A' || t=='M') {
                fatal("LV 0 loading invalid type", i1);
            }
            push(a);
            }
            break;

        case 0x51: // INT81/LV1
        {
            // The offset is relative to base1, the first word above the constants. Negative
            // offsets are rejected.
            i1 = base1 + offset;
            if (i1 < base1) {
                fatal("LV 1 out of bounds ", i1);
            }
            // Inside a call, the upper bound is the result slot of the outermost frame. The scan
            // up from base1 finds the first marker, and i4 - count - 1 is the word below its
            // arguments. Outside any call, the bound is sp.
            if (callBase > 0) {
                i4 = (base1 - START)/BPW;
                while (mem[i4].getTag() != 'M') {  // compiler must start with M
                    i4++;
                }
                Mem a = mem[i4+1];
                i5 = (int)a.getInteger();
                i3 = START + BPW*(i4-i5-1);
            }	else {
                i3 = sp;
            }
            if (i1 > i3) {
                fatal("LV 1 out of bounds ", i1);
            }
            i2 = (i1 - START)/BPW;
            Mem a = mem[i2];
            char t = a.getTag();
            if (t=='U' || t=='N' || t=='S' || t=='A' || t=='M') {
                fatal("LV 1 loading invalid type", i1);
            }
            push(a);
        }
            break;

        case 0x52: // INT82/LV2
        {
            i1 = callBase + offset;
            if (callBase <= 0) {
                fatal("LV 2 no active call", i1);
            }
            i2 = (callBase - START)/BPW;
            Mem b = mem[i2+1];
            i3 = (int)b.getInteger();
            // The lower bound is the first argument. With callBase 10400 and count 2, that is
            // 10384, so offset -16 reaches it. The upper bound is the current sp.
            li = callBase - (BPW)*i3;
            if (i1 < li || i1 > sp) {
                fatal("LV 2 out of bounds ", i1);
            }
            i2 = (i1 - START)/BPW;
            Mem a = mem[i2];
            char t = a.getTag();
            if (t=='U' || t=='N' || t=='S' || t=='A' || t=='M') {
                fatal("LV 2 loading invalid type");
            }
            push(a);
        }
            break;

        case 0x5A: // INT90/LA0
            i1 = base0 + offset;
            if (i1 < base0 || i1 >= base1) {
                fatal("LA 0 out of bounds ", i1);
            }
            // Don't extract the object underlying address
            // Just log the pertinent address value
            push('A', i1);
            break;

        case 0x5B: // INT91/LA1
            i1 = base1 + offset;
            if (i1 < base1) {
                fatal("LA 1 out of bounds ", i1);
            }
            if (callBase > 0) {
                i4 = (base1 - START)/BPW;
                while (mem[i4].getTag() != 'M') {  // compiler must start with M
                    i4++;
                }
                Mem a = mem[i4+1];
                i5 = (int)a.getInteger();
                i3 = START + BPW*(i4-i5-1);
            }	else {
                i3 = sp;
            }
            if (i1 > i3) {
                fatal("LA 1 out of bounds ", i1);
            }
            push('A', i1);
            break;

        case 0x5C: // INT92/LA2            
        {
            i1 = callBase + offset;
            if (callBase <= 0) {
                fatal("LA 2 out of bounds ", i1);
            }
            i2 = (callBase - START)/BPW;
            Mem a = mem[i2+1];
            i3 = (int)a.getInteger();
            // LA2 uses the same bounds as LV2 but pushes the address without reading the word.
            li = callBase - (BPW)*i3;
            if (i1 < li || i1 > sp) {
                fatal("LA 2 out of bounds ", i1);
            }
            push('A', i1);
        }
            break;
            
        default:
            fatal("invalid opcode ", opcode, offset);
            break;
        }
    }

    /*
     * run fully executes the module file you've loaded
     */
    public String run() {
        // Execution goes on until HALT sets opcode to 0. A null return means no error. An
        // exception thrown by fatal leaves the loop.
        if (sm20Filename == null) {
            return "SM21 Module File not loaded";
        }
        if (opcode == 0) {
            return "Already at HALT - press Reset";
        }
        // Otherwise execute it till HALTed
        while (opcode != 0) {
            execute();
        }
        try {
            inputStream.close(); // call flush and close on each file
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            return "run: Error while closing files";
        }
        // Null String to indicate no error
        return null;
    }

    /*
     * oneShot execution of one instruction
     */
    public String oneShot() {
        // Runs exactly one instruction per call, and refuses to run past HALT until reset.
        if (sm20Filename == null) {
            return "SM21 Module File not loaded";
        }
        if (opcode == 0) {
            return "Program has reached a HALT instruction.";
        }
        // Otherwise execute it
        execute(); 
        return null;
    }
    
    /***** End of Runtime Functions *****/

    
    
    /*
     * reset pc, sp, etc./and file pointers to start
     */

    public String reset(String sm20Name, String inputName, 
            String outName) {
        // Be sure that a module file has been loaded
        if (sm20Filename == null) {
            return "No SM21 Module File loaded yet";
        }
        // Only the input and output files may change between runs. The loaded code and constants
        // are reused.
        if (!sm20Filename.equals(sm20Name)) {
            return "SM21 Module Filename has changed";
        }
        // The input and output filenames may differ from the originals
        // (though you can never change sm21 filename)
        inputFilename = inputName;
        outputFilename = outName;
        // Start the output area afresh
        outputAreaText = new StringBuilder();
        outputAreaText.append("Begin: \n"); 
        
	// Errors from closing are ignored, including streams already closed by HALT, so the reset goes
	// on.
	try {
            inputStream.close(); // call flush and close on each file
            output.flush();
            outputStream.close();
        } catch (Exception e) {
        }
    	
    	// Restores the state load left: pc at code start, an empty stack just below base1, no
    	// call, and an opcode that is not 0, so run is allowed again.
    	pc = codeStart; // 
        wordPc = (pc - START)/BPW;
        bytePc = 0;
        sp = base1 - BPW;
        callBase = -1;

        // overwrite any non-bootloaded memory as ones with undefined values
        top = (sp - START)/BPW; // top was already highest populated block
        opcode = -1;
        offset = -1;
    	// Words from top + 1 up to the last word are rebuilt empty.
    	for(int k=top+1; k<mem.length; k++) {
            if (mem[k].getTag() != 'U') {
                mem[k] = new Mem(START + BPW*k); // keeps absolute address updated
            } 
    	}
				
        InputStreamReader isr = null;
        BufferedReader buf = null;
        outputStream = null;
        output = null;
        try {
        	// Create PrintWriter for the program output
            outputStream = new FileOutputStream(outputFilename);
            output = new PrintWriter(outputStream, true);
            isr = null;
            buf = null;
        } catch (IOException e) {
            return "reset: Output File Open Error " + outputFilename; 
        }

        // File I/O Now Ready for Use
        try {
            inputStream = new FileInputStream(inputFilename);
            isr = new InputStreamReader(inputStream);
            buf = new BufferedReader(isr);
            input = new StreamTokenizer(buf);
        } catch (IOException e) {
            return "reset: Input File Open Error " + inputFilename;
        }
    	return null;
    }

    
    /*************************************************************
    /* Private Read Methods
     * called by executive
     */
    
    private double readDblVal(StreamTokenizer st) throws SMException {
        // Skip to the next number token
        double v = 0.0;

        try { 
    		st.nextToken(); // inStr is opened already
    		while(st.ttype != java.io.StreamTokenizer.TT_NUMBER)
    			if (st.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
    			else st.nextToken();
    		v = st.nval;
        }
        catch(Exception e) {
                throw new SMException("SM21Model/fileValue: Input Error on FlPt Read");
        }
        return v;
    }

    private long readIntVal(StreamTokenizer st) throws SMException {
        long v = -1;
        try { 
		st.nextToken(); // inStr is opened already
    		while(st.ttype != java.io.StreamTokenizer.TT_NUMBER)
    			if (st.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
    			else st.nextToken();
    		// StreamTokenizer parses numbers as doubles, so the cast truncates. For example, 3.9
    		// is read as 3.
    		v = (long)st.nval;
    	} catch(Exception e) {
            throw new SMException("SM21Model/fileValue: Input Error on Integer Read");
    	}
    	return v;
    }


    /***** Start of Executive Methods *****/
    
    /*  load
     * Reads the module file into main memory
     * and sets all registers w.r.t. the 
     * module just read, then opens the 
     * input and output files.
     *
     * Re-initialization of memory and 
     * registers for a repeated run is 
     * done by reset().
     */

    public String load(String sm20Name, String inputName, 
            String outName) {

    	// set match variables
        sm20Filename = sm20Name;
    	inputFilename = inputName;
        outputFilename = outName;
		
    	// On the first load the streams are still null, and the resulting exception is caught
    	// here.
    	try {
            inputStream.close(); // call flush and close on each file
            output.flush();
            outputStream.close();
        }
        catch (Exception e) {
        }
    	
    	// (65536 - 10000) / 8 = 6942 words, which covers addresses 10000 to 65528.
    	final int memwords = (MEMBYTES - START) / BPW;
    	mem = new Mem[memwords];
        for(int i=0; i<memwords; i++) {
            mem[i] = new Mem(START + BPW*i);
        }
        
        // Fetch-related registers for this StackMachine
        opcode = -1;	
        offset = -1;
        
        // Now reset counter values and fill up module file.
    	base0 = START; // constant pool base
    	
    	FileInputStream sm20Stream = null;
    	InputStreamReader isr = null;
    	BufferedReader buf = null;
    	StreamTokenizer sm20Tokenizer = null;

        try {
        	// Create Reader classes to open the module .txt file
            sm20Stream = new FileInputStream(sm20Filename);
            isr =  new InputStreamReader(sm20Stream);
            buf = new BufferedReader(isr);
            sm20Tokenizer = new StreamTokenizer(buf);
        } catch (IOException e) {
            sm20Filename = null;
            return "load: sm21 Module File Open Error " + sm20Name;
        }
    	
    	/* The module file holds 4 sequences: instruction words,
         * integer constants, float constants and string words.
         * Each sequence starts with its count of words.
         */
    	
    	try {
            // Instruction Sequence Starts at Address 10,000
            sp = START;
            codeStart = sp;
            pc = codeStart; // 
            long intval = 0;
            int k = 0;
            int[] values = new int[BPW];
            // The module has four sections (code words of 8 bytes, integers, floats, and string
            // words of 8 characters), each preceded by its count.
            long limit = readIntVal(sm20Tokenizer);
            for (int i=0; i<limit; i++) {
                // read 8 int values
                for(int j=0; j<BPW; j++) {
                    values[j] = (int)readIntVal(sm20Tokenizer);
                }
                k = (sp -START) / BPW;
                // These are the raw instruction sequences
                mem[k] = new Mem(sp, 'N', values);
                sp = sp+BPW;
            }
            codeEnd = sp;
            // 8-byte Integer Constant value Sequences
            limit = readIntVal(sm20Tokenizer);
            for (int i=0; i<limit; i++) {
                intval = readIntVal(sm20Tokenizer);
                k = (sp - START)/BPW;
                mem[k] = new Mem(sp, 'I', intval);
                sp = sp+BPW;
            }
            // 8-byte Float Constant value Sequences
            limit = readIntVal(sm20Tokenizer);
            double fltval = 0.0;
            for (int i=0; i<limit; i++) {
                fltval = readDblVal(sm20Tokenizer);
                k = (sp - START)/BPW;
                mem[k] = new Mem(sp, 'F', fltval);
                sp = sp+BPW;
            }
            // 8-char Constant value Sequences packed by 8's
            limit = readIntVal(sm20Tokenizer);
            for (int i=0; i<limit; i++) {
                for(int j=0; j<BPW; j++) {
                    values[j] = (int)readIntVal(sm20Tokenizer);
                }
                k = (sp - START)/BPW;
                mem[k] = new Mem(sp, 'S', values);
                sp = sp+BPW;
            }
            // For example, 3 code words, 2 integers, 1 float and 1 string word give codeEnd 10024,
            // base1 10056 and sp 10048.
            base1 = sp;
            // With sp one word below base1, the stack is empty and the first push lands at base1.
            sp = sp - BPW;  // sp is the address of the last word loaded
            callBase = -1;   
            // set fetch counters back to the starting point for execution
            wordPc = (pc - START)/BPW;
            bytePc = 0;
            // top = word pointer for absolute sp
            top = (sp - START)/BPW;
            sm20Stream.close();
        }
        catch(Exception e) {
            try { sm20Stream.close(); } catch (IOException x) {}
            sm20Filename = null;
            return "sm21 Module File Reading Error\n"
            		+ " Check word/char count\n"
            		+ " control data"; 
        }

        // PrintWriter class for the program output
        outputStream = null;
        output = null;
        try {
            outputStream = new FileOutputStream(outputFilename);
            output = new PrintWriter(outputStream, true);
            isr = null;
            buf = null;
        } catch (IOException e) {
            return "load: Output File Open Error " + outputFilename;
        }

        // File I/O Now Ready for Use
        try {
            inputStream = new FileInputStream(inputFilename);
            isr = new InputStreamReader(inputStream);
            buf = new BufferedReader(isr);
            input = new StreamTokenizer(buf);
        } catch (IOException e) {
            return "load: Input File Open Error " + inputFilename;
        }
	        return null;
    }

    /**
     * Build a list of processor registers and their values for gui
     */
    public long[] getRegisters() {
	long[] registers = new long[5];
	// Programmer's Registers - major and pseudo
        pc = START + (wordPc*BPW) + bytePc;
        sp = START + (top*BPW);
        registers[0] = pc;
        registers[1] = sp;
        // Constant Pool Location
        registers[2] = base0; // Code Start
        registers[3] = base1;   // limit - stack start address
        registers[4] = callBase; // callBase
        return registers;
    }
    
    /**
     * @return the accumulated output area text
     */
    public String getOutputArea() {
        return outputAreaText.toString(); // String of output area
    }

    /**
     * This method has the instruction space of the SM module,
     * one line per word up to the stack base.
     * @return the instruction and constant space listing
     */
    public String getInstrSpace() {
        String s = "";
        if ( sm20Filename == null) {
            return "Instruction Space not Loaded";
        }
        // base1 is limit address of instruction space
    	int limit = (base1 - START)/BPW;
        // Style Instruction space with (Address) Byte ...
        for (int i=0; i<limit; i++) {
            s = s + mem[i].toString(); 
            s = s + "\n";
        }
        // Order the output by two's to leave it justified.
        if ((limit % 2) == 1 ) {
            // Odd number of words listed append blank line
            s = s + "\n";
        }	
    	return s;
    }
	
    /**
     * This method has the stack space of the SM module,
     * one line per word from the stack base up to the top.
     * 
     * A non-zero lim shows only the top lim words
     * (plus one) of the stack, for a run halted by
     * an exception.
     * 
     * @return the stack space listing
     */
    
    public String getStackSpace(int lim) {
        String s = "";
        if (sm20Filename == null) {
            return "Stack Empty - No sm21 Module File loaded";
        }
    	
        int step = 1;
        // sp below base1 means the stack is empty. Only the first two words at base1 are shown.
        if (sp < base1) {
            // Undefined stack values but keep stack limit value
            // as given by instruction load
            int undef = (base1-START)/BPW;
            s = s + mem[undef].toString(); 
            if (step == 1) {
                s = s + "\n";
            } else {
                s = s + "  ";
            }
            s = s + mem[undef+1].toString(); 
            s = s + "\n";
            // Stack empty - so no need to go further
            s = s + "Stack Space Empty\n";
            return s;
	} 
    	
    	// Don't enter Instruction Space but go for Stack Space
        // base1 is limit address of instruction space
    	int start = (base1 - START)/BPW;
    	
    	int limit;
        if (sp < MEMBYTES) {
            // limit is top + 1, and the loop includes it, so one word above the top is also
            // listed. With sp 10048, limit is 6.
            limit = (sp + BPW - START)/BPW;
        } else {
            limit = (sp - BPW - START)/BPW;
        }
        
        // Allows option to show abbreviated view of stack
        if (lim != 0) { 
            // A non-zero lim shows at most lim + 1 words ending at limit.
            start = Math.max(start, limit - lim);
        }

        // Style Memory with (Byte Address) 8 Contents ...
        for (int i=start; i<=limit; i=i+step) {
	    s = s + mem[i].toString(); 
            if (step == 1) {
                s = s + "\n";
            } else {
                s = s + "  " + mem[i+1].toString() + "\n";
            }
        }
    	// Finish with message if need be 
    	if (lim != 0) {
            s = s + "Subset of stack space only \n" 
                    + " due to run halted by exception\n";
    	}
    	
    	return s;
    }

    /***** End of Executive Methods *****/
    
    
    /***** Start of Utility/Interaction Methods *****/
    
    private void throwFatal(String s) throws SMException {
        throw new SMException(s);
    }
	
    /**
     * throwFatal always throws, so fatal never returns. Code after a failed check runs only when
     * the check passes.
     */
    private void fatal(String s) {
        s = "sm21Model/execute: " + s + "\n";
        s += "  at pc " + pc + " and sp " + sp;
        throwFatal(s);
    }
	
    private void fatal(String s, long n) {
        s = "sm21Model/execute: " + s + "\n";
        s += "  address " + n + "\n";
        s += "  at pc " + pc + " and sp " + sp;
        throwFatal(s);
    }

    private void fatal(String s, long i, long n) {
        s = "sm21Model/execute: " + s + "\n";
        s += "  address " + i + " offset " + n + "\n";
        s += "  at pc " + pc + " and sp " + sp;
        throwFatal(s);
    }

    /***** End of Utility/Interaction Methods *****/

}

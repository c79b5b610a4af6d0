import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

/*
 *  The sm18 machine model: memory, registers and the fetch/execute cycle
 */

public class SM18Model
{
  public static final int BPW = 8 ;           // bytes per word
  public static final int START = 10000 ;     // run-time start address
  public static final int MEMBYTES = 65536 ;  // addressable memory
  private String sm18Filename;
  private String inputFilename;
  private String outputFilename;
  /**
   * mem[i] holds the word at byte address START + 8*i. Every register is a byte address, and (addr
   * - START)/BPW turns one into an index.
   */
  private Mem[] mem;

  private int pc, sp ,base0, base1, base2;   // machine registers
  private int wordPc, bytePc; // derived from pc for fetching instructions
  private int top ;          // derived from sp for accessing RunStack 

  private int codeStart, codeEnd;  // bounds of Instruction Space 

  private FileInputStream inputStream;
  private FileOutputStream outputStream;
  private StreamTokenizer tokenizer;
  private PrintWriter output;

  private int opcode, offset ;               // current instruction

  /*
   * constructor for SM18Model - mem[] is set up by load()
   */
  public SM18Model()
  {
    pc = 0;
    sp = 0;
    base0 = 0 ;
    base1 = 0 ;
    // -1 marks no active call; JS and the "base2 <= 0" tests rely on it.
    base2 = -1 ;
    wordPc = -1 ;
    bytePc = -1 ;
    top = -1 ;
    codeStart = -1;
    codeEnd = -1;

    sm18Filename = null ;
    inputFilename = null ;
    outputFilename = null ;
    mem = null ;

    opcode = -1 ;
    offset = -1 ;
  }

  /*
   *  sm18 machine language fetch/execute virtually on mem[]
   */

  /**
   * Get next byte from instruction space
   *
   *@return byte value at byte-pc, then advance the pc
   */
  private int fetchInstrByte()
  {
    int val = mem[wordPc].instrFetch(bytePc);
    
    // Bytes are consumed left to right within a word. After byte 7 the next fetch starts at byte 0
    // of the following word.
    bytePc = (bytePc + 1) % BPW;
    if (bytePc == 0)
      wordPc++;

    // pc is a byte address: word index 2 with byte 3 gives 10000 + 8*2 + 3 = 10019.
    pc = START + BPW*wordPc + bytePc;
    return val;
  }

  /*
   * load opcode and offset fields of next instruction
   */
  private void fetchInstr()
  {
    // Opcodes 80 and up carry a 4-byte offset, 41 a 1-byte offset and 42 a 2-byte offset. Every
    // other opcode has none and leaves offset at -1.
    opcode = fetchInstrByte();
    offset = -1;

    /**
     * Offsets are represented in binary form:
     * the leftmost bit is a "special" bit: if it's on, then the
     * offset must be interpreted as a negative number.
     * Otherwise, the remaining bits are interpreted as a binary number.
     */
    if (opcode >= 80)           // address offset is in next 4 bytes
    {

      long longoffset = 0;
      for (int i = 0; i < 4; i++)
      {
        // Bytes arrive high byte first, so 0,0,1,4 gives 256*1 + 4 = 260.
        longoffset = 256 * longoffset + fetchInstrByte();
      }
      // Four unsigned bytes give 0..2^32-1. Subtracting 2*MAX_VALUE + 2, which is 2^32, turns the
      // upper half negative: bytes 255,255,255,254 give 4294967294 - 4294967296 = -2.
      if(longoffset > Integer.MAX_VALUE)
        longoffset = longoffset - Integer.MAX_VALUE - Integer.MAX_VALUE - 2;
      offset = (int)longoffset;
    }

    else if (opcode == 41)  // offset in next byte
    {
      offset = fetchInstrByte();
      // One byte is read as two's complement, so 200 becomes 200 - 256 = -56.
      if (offset > 127)
        offset = offset - 256;
    }

    else if (opcode == 42)  // offset in next 2 bytes
    {
      // Java evaluates the left operand first, so the first byte fetched is the high byte. Bytes
      // 255,255 give 65535, which becomes -1 below.
      offset = 256*fetchInstrByte() + fetchInstrByte();
      if (offset > 32767)
        offset = offset - 65536;
    }
  }

  /*
   *  Pop top off the RunStack: first copy it and zero it out
   */
  private Mem pop()
  {
    Mem popped = mem[top];
    // sp is first set to the popped word's address so the emptied Mem is stamped with it. It then
    // drops 8 to the new top's address.
    sp = START + BPW*top;
    mem[top] = new Mem(sp);
    top--;
    sp -= BPW;

    return popped;
  }

  /*
   *  Push a value on the RunStack (bumps sp first)
   */
  private void push(char tag, long value)
  {
    // top moves first, so the new word sits one word above the old top and sp always equals its
    // address.
    top++;
    sp = START + BPW*top;
    mem[top] = new Mem(sp, tag, value);
  }

  private void push(char tag, int value)
  {
    top++;
    sp = START + BPW*top;
    mem[top] = new Mem(sp, tag, value);
  }

  private void push(char tag, double dbl)
  {
    top++;
    sp = START + BPW*top;
    mem[top] = new Mem(sp, tag, dbl);
  }

  private void push(char tag, int first, int second)
  {
    top++;
    sp = START + BPW*top;
    mem[top] = new Mem(sp, tag, first, second);
  }

  private void push(Mem entry)
  {
    top++;
    sp = START + BPW*top;
    // A new Mem at the new top's address is built from the entry, so duplicates and loads carry
    // their own address.
    mem[top] = new Mem(sp, entry);
  }

  /**
   * Execute one machine instruction: fetch and decode is done by fetchInstr
   */
  private void execute() throws SMException
  {
    int tmp1 = 0;      // a Boolean: 0 or 1
    int tmp2 = 0;      // an address
    int tmp3 = 0;
    int tmp4 = 0;
    int tmp5 = 0; 

    long longA = 0;
    long longB = 0;
    long longC = 0;
    long longResult = 0;

    double dblA = 0;
    double dblB = 0;
    double dblResult = 0;

    char tag;          // used by pop and other instructions

    fetchInstr();

    switch (opcode)
    {
      case 0:                        // halt
        // The streams are closed here at halt, and run closes them again after its loop.
        try
        {
          inputStream.close();
          output.flush();
          outputStream.close();
        }
        catch (IOException e)
        {
        }
      break;

      case 1:                        // no-op
        break;

      case 2:                        // abort
        fatal(" ABORT ");
        break;

      case 3:                        // push integer 0
        push('I', 0L);
        break;

      case 4:                        // push false
        push('B', 0);
        break;

      case 5:                        // push true
        push('B', 1);
        break;

      case 42:                       // push 2-byte immediate
        longA = offset;
        push('I', longA);
        break;

      case 41:                       // push 1-byte immediate
        longA = offset;
        push('I', longA);
        break;

      case 7:                        // TYPE: switch between INTG and FLOT
        {
          Mem operand1 = pop();
          tag = operand1.getTag();

          if (tag != 'I' && tag != 'F')
            fatal("TYPE - not INTG or FLOT");
          if (tag == 'I')
          {
            push('F', (double)operand1.getInteger());
          }
          else
          {
            // Java's cast truncates toward zero, so -2.7 becomes -2.
            push('I', (long)operand1.getFloat());
          }
        }
        break;

      case 8:                        // ITYPE
        {
          Mem operand1 = pop();
          tag = operand1.getTag();

          if (tag != 'I' && tag != 'F')
            fatal("ITYPE - not INTG or FLOT");
          if (tag == 'I')
          {
            push('I', operand1.getInteger());
          }
          else
          {
            push('I', (long)operand1.getFloat());
          }
        }
        break;

      case 9:                        // FTYPE
        {
          Mem operand1 = pop();
          tag = operand1.getTag();

          if (tag != 'I' && tag != 'F')
            fatal("FTYPE - not INTG or FLOT");
          if (tag == 'I')
          {
            push('F', (double)operand1.getInteger());
          }
          else
          {
            push('F', operand1.getFloat());
          }
        }
        break;

      case 51:                       // reserve one word on the stack
        // Moves top without writing the word. pop leaves each freed word as an empty Mem at its
        // own address.
        top++;
        sp += BPW;
        break;

      case 52:                       // ALLOC
        {
          // reserve a block of words on the stack
          Mem operand1 = pop();
          tmp1 = (int)operand1.getInteger();
          if (tmp1 <= 0)
            fatal("ALLOC - Non-positive argument\n  block size of " + tmp1);
          // Reserves tmp1 words in place the same way, so top 50 with size 4 gives 54.
          top += tmp1;
          sp = START + BPW*top;
        }
        break;

      case 40:                       // L
        {
          Mem operand1 = pop();
          tmp1 = operand1.getAddress();

          tmp2 = (tmp1 - START)/BPW;

          Mem operand2 = mem[tmp2];
          tag = operand2.getTag();
          // Code ('N'), string ('S'), call descriptor ('M') and untouched ('U') words cannot be
          // loaded; 'A' and 'D' words can.
          if (tag == 'U' || tag == 'N' ||
              tag == 'S' || tag == 'M')
            fatal("L loading invalid type", tmp1);
          push(operand2);
        }
        break;

      case 43:                       // ST
        {
          // The value is on top with the target address beneath it. The bound test runs after both
          // pops, so sp is already two words lower, and nothing below base1 can be written.
          Mem operand1 = pop();
          Mem operand2 = pop();
          tag = operand1.getTag();
          tmp2 = operand2.getAddress();

          if (tmp2 < base1 || tmp2 > sp)
            fatal("ST - Target out of bounds ", tmp2);
          tmp3 = (tmp2 - START) / BPW;

          if (tag == 'I')
          {
            longA = operand1.getInteger();
            mem[tmp3] = new Mem(tmp2, 'I', longA);
          }
          else if (tag == 'F')
          {
            dblA = operand1.getFloat();
            mem[tmp3] = new Mem(tmp2, 'F', dblA);
          }
          else if (tag == 'B')
          {
            tmp1 = operand1.getBoolean();
            mem[tmp3] = new Mem(tmp2, 'B', tmp1);
          }
          else
          {
            fatal("ST -  Value not INTG or FLOT or BOOL");
          }
          break;
        }
      // Arithmetic Instructions:

      case 11:                       // A
        {
          Mem operand1 = pop();
          Mem operand2 = pop();
          tag = operand1.getTag();
          char tag2 = operand2.getTag();

          if (tag != 'I' && tag != 'F')
            fatal("A - not INTG or FLOT");
          if (tag2 != 'I' && tag2 != 'F')
            fatal("A - not INTG or FLOT");

          if (tag == 'I')
          {
            longA = operand1.getInteger();
            dblA = longA;
          }
          else
          {
            dblA = operand1.getFloat();
          }

          if (tag2 == 'I')
          {
            longB = operand2.getInteger();
            dblB = longB;
          }
          else
          {
            dblB = operand2.getFloat();
          }

          // The result stays integer only when both operands are 'I'; any 'F' operand makes the
          // operation double.
          if (tag == 'I' && tag2 == 'I')
          {
            longResult = longA + longB;
            push('I', longResult);
          }
          else
          {
            dblResult = dblA + dblB;
            push('F', dblResult);
          }
        }
        break;

      case 12:                       // S
        {
          Mem operand1 = pop();
          Mem operand2 = pop();
          tag = operand1.getTag();
          char tag2 = operand2.getTag();

          if (tag != 'I' && tag != 'F')
            fatal("S - not INTG or FLOT");
          if (tag2 != 'I' && tag2 != 'F')
            fatal("S - not INTG or FLOT");

          if (tag == 'I')
          {
            longA = operand1.getInteger();
            dblA = longA;
          }
          else
          {
            dblA = operand1.getFloat();
          }
          if (tag2 == 'I')
          {
            longB = operand2.getInteger();
            dblB = longB;
          }
          else
          {
            dblB = operand2.getFloat();
          }
          if (tag == 'I' && tag2 == 'I')
          {
            // Order is deeper minus top: pushing 7 then 2 yields 5.
            longResult = longB - longA;
            push('I', longResult);
          }
          else
          {
            dblResult = dblB - dblA;
            push('F', dblResult);
          }
        }
        break;

      case 13:                       // M
        {
          Mem operand1 = pop();
          Mem operand2 = pop();
          tag = operand1.getTag();
          char tag2 = operand2.getTag();

          if (tag != 'I' && tag != 'F')
            fatal("M - not INTG or FLOT");
          if (tag2 != 'I' && tag2 != 'F')
            fatal("M - not INTG or FLOT");
          if (tag == 'I')
          {
            longA = operand1.getInteger();
            dblA = longA;
          }
          else
          {
            dblA = operand1.getFloat();
          }
          if (tag2 == 'I')
          {
            longB = operand2.getInteger();
            dblB = longB;
          }
          else
          {
            dblB = operand2.getFloat();
          }
          if (tag == 'I' && tag2 == 'I')
          {
            longResult = longA * longB;
            push('I', longResult);
          }
          else
          {
            dblResult = dblA * dblB;
            push('F', dblResult);
          }
        }
        break;

      case 14:                       // D
        {
          Mem operand1 = pop();
          Mem operand2 = pop();
          tag = operand1.getTag();
          char tag2 = operand2.getTag();

          if (tag != 'I' && tag != 'F')
            fatal("D - not INTG or FLOT");
          if (tag2 != 'I' && tag2 != 'F')
            fatal("D - not INTG or FLOT");

          if (tag == 'I')
          {
            longA = operand1.getInteger();
            dblA = longA;
          }
          else
          {
            dblA = operand1.getFloat();
          }
          if (tag2 == 'I')
          {
            longB = operand2.getInteger();
            dblB = longB;
          }
          else
          {
            dblB = operand2.getFloat();
          }
          if (tag == 'I' && tag2 == 'I')
          {
            // Deeper divided by top. Long division truncates toward zero, so 7 / -2 gives -3.
            if (longA == 0)
              fatal("D - Divide by zero error");
            longResult = longB / longA;
            push('I', longResult);
          }
          else
          {
            dblResult = dblB / dblA;
            push('F', dblResult);
          }
        }
        break;

      case 15:                       // REM
        {
          Mem operand1 = pop();
          Mem operand2 = pop();
          longA = operand1.getInteger();
          longB = operand2.getInteger();

          if (longA == 0)
            fatal("REM - Modulo by zero error");

          // Java's % takes the dividend's sign, so -7 rem 3 gives -1.
          longResult = longB % longA;

          push('I', longResult);
        }
        break;

      case 16:                       // POW
        {
          // The exponent is on top with the base beneath it. The base's tag picks the integer
          // or float branch.
          Mem operand1 = pop();
          Mem operand2 = pop();
          tag = operand2.getTag();

          if (tag != 'I' && tag != 'F')
            fatal("POW - not INTG or FLOT");

          if (tag == 'I')
          {
             longA = operand1.getInteger();
             longB = operand2.getInteger();

             if (longA < 0 )
              fatal("POW - negative exponent\n  " + longB + "^" + longA);

             longResult = 1;
             try
             {
               // Repeated multiplication: base 3 with exponent 4 gives 81, and exponent 0 gives 1
               // for any base. The int cast keeps only the low 32 bits of the exponent.
               for (int i = 0; i < (int)longA; i++)
		 longResult *= longB;
             }
             catch (Exception e)
             {
               longResult = 1;
             }
             push('I', longResult);
           }
           else
           {
             longA = operand1.getInteger();
             dblA = operand2.getFloat();

             if (longA < 0)
               fatal("POW - negative exponent\n  " + dblA + "^" + longA);

             dblResult = 1;
             try
             {
             for (int i = 0; i < (int)longA; i++)
               dblResult *= dblA;
             }
             catch (Exception e)
             {
                dblResult = 1;
             }
             push('F', dblResult);
           }
        }
        break;

      case 17:                       // CHGS
        {
          Mem operand1 = pop();
          tag = operand1.getTag();

          if (tag != 'I' && tag != 'F')
            fatal("CHGS - not INTG or FLOT");
          if (tag == 'I') 
          { 
            longA = operand1.getInteger();
            push('I', -longA);
          }
          else 
          {
            dblA = operand1.getFloat();
            push('F', -dblA);
          }
        }
        break;

      case 18:                       // ABS
        {
          Mem operand1 = pop();
          tag = operand1.getTag();

          if (tag != 'I' && tag != 'F')
            fatal("ABS - not INTG or FLOT");

          if (tag == 'I')
          {
            longA = operand1.getInteger();
            if (longA < 0)
              longA = -longA;
            push('I', longA);
          }
          else
          {
            dblA = operand1.getFloat();
            if (dblA < 0)
              dblA = -dblA;
            push('F', dblA);
          }
        }
        break;

      // Relational operators: tmp1 contains -1, 0, 1 for less,equal,greater
     
           case 23:                  // less
           case 24:                  // less or equal
           case 21:                  // greater
           case 22:                  // greater or equal
          case 25:                   // equal
           case 26:                  // not equal
        {
          // Only one value is popped and its sign is taken, so the compared operands must already
          // have been subtracted. tmp1 becomes -1, 0 or 1.
          Mem operand2 = pop();
          char tag2 = operand2.getTag();

          if (tag2 != 'I' && tag2 != 'F')
            fatal("Relational - not INTG or FLOT");

          if (tag2 == 'I')
          {
             longB = operand2.getInteger();
      
             if (longB < 0) tmp1 = -1;
             else if (longB > 0) tmp1 = 1;
             else tmp1 = 0;
          }
          else
          {
             dblB = operand2.getFloat();

             if (dblB < 0) tmp1 = -1;
             else if (dblB > 0) tmp1 = 1;
             else tmp1 = 0;

             //  account for tolerance in floating point equality
             if (opcode == 25 || opcode == 26)
             {
               // For equality and inequality, values within 1E-6 of zero count as zero, so a
               // difference of 5E-7 compares equal.
               if (dblB < 1E-6 && dblB > -1E-6)
                 tmp1 = 0 ;
             }
             if (opcode == 26)
             {
               if (dblB > 1E-6 || dblB < -1E-6)
                 tmp1 = 1 ;
             }
          }

          // The sign becomes a 0/1 boolean per opcode; for example, sign -1 under opcode 24 gives
          // 1.
          switch (opcode)
          {
             case 23:
                if (tmp1 < 0)
		  tmp1 = 1;
                else
		  tmp1 = 0;
                break;
             case 24:
                if (tmp1 <= 0)
		  tmp1 = 1;
                else
		  tmp1 = 0;
                break;
             case 21:
                if (tmp1 > 0)
		  tmp1 = 1;
                else
		  tmp1 = 0;
                break;
             case 22:
                if (tmp1 >= 0)
		  tmp1 = 1;
                else
		  tmp1 = 0;
                break;
             case 25:
                if (tmp1 == 0)
		  tmp1 = 1;
                else
		  tmp1 = 0;
                break;
             case 26:
                if (tmp1 != 0)
		  tmp1 = 1;
                else
		  tmp1 = 0;
                break;
             default:
		  break;
          }
          push('B', tmp1);
        }
        break;

      // Boolean operators:

      case 31:                       // and
        {
          Mem operand1 = pop();
          Mem operand2 = pop();
          tmp1 = operand1.getBoolean();
          tmp2 = operand2.getBoolean();

          // Result is 1 only when both values are exactly 1.
          if (tmp1 == 1 && tmp2 == 1)
	    tmp1 = 1;
          else
	    tmp1 = 0;

          push('B', tmp1);
        }
        break;

      case 32:                       // or
        {
          Mem operand1 = pop();
          Mem operand2 = pop();
          tmp1 = operand1.getBoolean();
          tmp2 = operand2.getBoolean();

          if (tmp1 == 0 && tmp2 == 0)
	    tmp1 = 0;
          else
	    tmp1 = 1;

          push('B', tmp1);
        }
        break;

      case 34:                       // not
        {
          Mem operand1 = pop();
          tmp1 = operand1.getBoolean();

          // Only 0 becomes 1; every other value becomes 0.
          if (tmp1 == 0)
	    tmp1 = 1;
          else
	    tmp1 = 0;

          push('B', tmp1);
        }
        break;

      case 33:                       // xor
        {
          Mem operand1 = pop();
          Mem operand2 = pop();
          tmp1 = operand1.getBoolean();
          tmp2 = operand2.getBoolean();

          if ((tmp1 == 0 && tmp2 == 1) ||
              (tmp1 == 1 && tmp2 == 0))
	    tmp1 = 1;
          else
	    tmp1 = 0;

          push('B', tmp1);
        }
        break;

      case 35:                       // BT
        {
          Mem operand1 = pop();
          Mem operand2 = pop();
          tmp1 = operand1.getBoolean();
          tmp2 = operand2.getAddress();

          if (tmp2 < codeStart || tmp2 >= codeEnd)
            fatal("BT Branch out of bounds " + tmp1 );

          /**
           * If branch, pc = popped address, where next
           * byte will be fetched
           */
          if (tmp1 == 1)
          {
            pc = tmp2;
            wordPc = (pc - START)/ BPW;
            // START is a multiple of BPW (10000 = 8*1250), so pc % BPW is the byte position within
            // the word; a branch target may land mid-word.
            bytePc = pc % BPW;  
          }
        }
        break;

      case 36:                       // BF
        {
          Mem operand1 = pop();
          Mem operand2 = pop();
          tmp1 = operand1.getBoolean();
          tmp2 = operand2.getAddress();

          if (tmp2 < codeStart || tmp2 >= codeEnd)
            fatal("BF Branch out of bounds ", tmp2);

          if (tmp1 == 0)
          {
	    pc = tmp2;
            wordPc = (pc - START)/ BPW;
            bytePc = pc % BPW;  
          }
        }
        break;

      case 37:                       // BR
        {
          Mem operand1 = pop();
          tmp1 = operand1.getAddress();

          if (tmp1 < codeStart || tmp1 >= codeEnd)
            fatal("BR Branch out of bounds ", tmp1);
          pc = tmp1 ;
          wordPc = (pc - START)/ BPW;
          bytePc = pc % BPW;  
        }
        break;

      // Procedure instructions: base 2 is the address of the current
      // call descriptor: used to access the argument count and return value

      case 72:                       // JS
        {
          // The target address is on top with the argument count beneath it. The arguments were
          // pushed earlier, and RVAL writes the word below them, so a caller reserves that slot
          // first.
          Mem operand1 = pop();              // this is an address
          Mem operand2 = pop();              // this is an integer

          longResult = operand2.getInteger();
       
          tmp1 = operand1.getAddress();
          // pc already points at the byte after this opcode, which becomes the return address.
          tmp2 = pc;
	  // The first call records 0 rather than -1 as the caller's base2, so RETN restores 0 and the
	  // "base2 <= 0" tests still report no active call.
	  if (base2 == -1) base2 = 0;
          tmp3 = base2;

          if (tmp1 < codeStart || tmp1 >= codeEnd)
            fatal("JS 2 out of bounds ", tmp2);

          // The 'M' descriptor keeps the caller's base2 and the return pc; RETN reads them back
          // with callFrame and callAddress.
          push('M', tmp3, tmp2);

          // base2 is the descriptor's own address, so the count pushed next lands at base2 + 8.
          base2 = sp;
	  push('I', longResult);

	  pc = tmp1 ;
          wordPc = (pc - START)/ BPW;
          bytePc = pc % BPW;  
        }
        break;

      case 70:                       // RVAL
        {
	  // base2 <= 0 means no active call. The constructor and reset use -1, and the outermost JS
	  // records 0 as the caller's base2.
	  if (base2 <= 0)
            fatal("RVAL outside procedure/function") ;
          tmp1 = (base2 - START) / BPW;

          // set up rval address:
          //    (The word above the call descriptor holds the argument count;
          //     the return value slot lies just below the arguments.)
          Mem operand1 = mem[tmp1 + 1];
          tmp2 = (int)operand1.getInteger();
          // The return slot lies n+1 words below the descriptor: descriptor word 40 with n = 2
          // gives word 37, with the arguments at 38 and 39.
          tmp1 = tmp1 - tmp2 - 1;

          Mem operand2 = pop();
          tag = operand2.getTag();
          if (tag != 'I' && tag != 'F' && tag != 'B')
            fatal("RVAL - not INTG or FLOT or BOOL");

          if (tag == 'I')
          {
            longC = operand2.getInteger();
            mem[tmp1] = new Mem(START + BPW * tmp1, 'I', longC);
          }
          else if (tag == 'F')
          {
            dblA = operand2.getFloat();
            mem[tmp1] = new Mem(START + BPW * tmp1, 'F', dblA);
          }
          else
          {
             tmp3 = operand2.getBoolean();
             mem[tmp1] = new Mem(START + BPW * tmp1, 'B', tmp3);
          }
        }
        break;

      case 71:                       // RETN
        {
	  if (base2 <= 0)
            fatal("RETN outside procedure/function") ;

          boolean bottomFound = false;
	  // pop temporaries until the call descriptor is on top;
	  //  the last word popped is the argument count
	  //  tmp3 will be arg#,  tmp1 baseFrame, tmp2 return

          Mem operand1;
          // Pops at least once and stops when the word now on top is a descriptor. The last word
          // popped is therefore the one directly above it, the argument count.
          do
          {
            operand1 = pop();
            tag = mem[top].getTag();
	    if (tag == 'M')
	      bottomFound = true;
          }
       	  while(!bottomFound) ;	

          tmp3 = (int)operand1.getInteger();

          Mem operand2 = pop();         // call descriptor
          tmp1 = operand2.callFrame();
          tmp2 = operand2.callAddress();
	
	  // Once the descriptor and its n arguments are gone, the return-value slot is left on top for
	  // the caller.
	  for (int i = 0; i < tmp3; i++)  // strip pushed args
            operand1 = pop();

          pc = tmp2;
          wordPc = (pc - START)/ BPW;
          bytePc = pc % BPW;  

          base2 = tmp1 ;
        }
        break;

      // Address instructions:

      case 90:                       // LA 0
        tmp1 = base0 + offset;
        if (tmp1 < base0 || tmp1 >= base1)
          fatal("LA 0 out of bounds ", tmp1);

        push('A', tmp1);
        break;

      case 91:                       // LA 1
        tmp1 = base1 + offset;
        if (tmp1 < base1)
          fatal("LA 1 out of bounds ", tmp1);

        if (base2 > 0) 
        {
          // Inside a call, the scan finds the lowest descriptor at or above base1. The limit is
          // that call's return-value slot: descriptor word 60 with count 3 gives START + 8*56 =
          // 10448.
          tmp4 = (base1 - START) / BPW;
          while (mem[tmp4].getTag() != 'M')
            tmp4++;
          Mem operand1 = mem[tmp4 + 1];
          tmp5 = (int)operand1.getInteger();
          tmp3 = START + BPW*(tmp4 - tmp5 - 1);  // word before call-desc
        }
        else
          tmp3 = sp;

        if (tmp1 > tmp3)
          fatal("LA 1 out of bounds ", tmp1);

        push('A', tmp1);
        break;

      case 92:                       // LA 2
        {
        tmp1 = base2 + offset;
        if (base2 <= 0)
          fatal("LA 2 out of bounds ", tmp1);

	tmp2 = (base2 - START) / BPW;
        Mem operand1 = mem[tmp2 + 1];
        tmp3 = (int)operand1.getInteger();
        // The lowest address in the frame is the first argument, n words below the descriptor.
        // With base2 10320 and n = 2 that is 10304, so offsets from -16 up to sp - base2 pass.
        longResult = base2 - BPW * tmp3;

        if (tmp1 < longResult || tmp1 > sp)
          fatal("LA 2 out of bounds ", tmp1);

        push('A', tmp1);
        }
        break;

      case 80:                       // LV 0
        {
        tmp1 = base0 + offset;
        if (tmp1 < base0 || tmp1 >= base1)
          fatal("LV 0 out of bounds ", tmp1);

        tmp2 = (tmp1 - START)/BPW;
        Mem operand2 = mem[tmp2];

        tag = operand2.getTag();
        // Unlike L, this also refuses 'A' words. Array descriptors ('D') pass.
        if (tag == 'U' || tag == 'N' ||
            tag == 'S' || tag == 'A' ||
            tag == 'M')
          fatal("LV 0 loading invalid type", tmp1);

        push(operand2);
        }
        break;

      case 81:                       // LV 1
        {
        tmp1 = base1 + offset;
        if (tmp1 < base1)
          fatal("LV 1 out of bounds ", tmp1);

        if (base2 > 0)
        {
          tmp4 = (base1 - START) / BPW;
          while (mem[tmp4].getTag() != 'M')
            tmp4++;
          Mem operand1 = mem[tmp4 + 1];
          tmp5 = (int)operand1.getInteger();
          tmp3 = START + BPW*(tmp4 - tmp5 - 1);
        }
        else
          tmp3 = sp;

        if (tmp1 > tmp3)
          fatal("LV 1 out of bounds ", tmp1);

        tmp2 = (tmp1 - START)/BPW;
        Mem operand2 = mem[tmp2];

        tag = operand2.getTag();
        if (tag == 'U' || tag == 'N' ||
            tag == 'S' || tag == 'A' ||
            tag == 'M')
          fatal("LV 1 loading invalid type", tmp1);

        push(operand2);
        }
        break;

      case 82:                       // LV 2
        {
        tmp1 = base2 + offset;
        if (base2 <= 0)
          fatal("LV 2 no active call", tmp1);

	tmp2 = (base2 - START) / BPW;
	Mem operand1 = mem[tmp2 + 1];
        tmp3 = (int)operand1.getInteger();

        longResult = base2 - BPW * tmp3;

        if (tmp1 < longResult || tmp1 > sp)
          fatal("LV 2 out of bounds ", tmp1);

        tmp2 = (tmp1 - START) / BPW;
        Mem operand2 = mem[tmp2];
        tag = operand2.getTag();

        if (tag == 'U' || tag == 'N' ||
            tag == 'S' || tag == 'A' ||
            tag == 'M')
          fatal("LV 2 loading invalid type");

        push(operand2);
        }
        break;

      case 53:                       // ARRAY
          {
          // The size is on top and the descriptor's address is beneath it. The bound test uses sp
          // after both pops.
          Mem operand1 = pop();                  // size field
          Mem operand2 = pop();                  // address field

          tmp1 = (int)operand1.getInteger();

          if (tmp1 <= 0)
            fatal("ARRAY - Non-positive argument\n  array size of " + tmp1);
          tmp2 = operand2.getAddress();

          if (tmp2 < base1 || tmp2 > sp)
            fatal("ARRAY address for descriptor out of bounds", tmp2);
          tmp3 = (tmp2 - START)/BPW;
          // The descriptor records the size and the first data address, the word just above the
          // current top. With sp 10400 and size 3, data occupies 10408, 10416 and 10424, and sp
          // ends at 10424.
          mem[tmp3] = new Mem(tmp2, 'D', tmp1, sp + BPW);

          top += tmp1;
          sp = START + BPW*top;
          }
          break;

      case 54:                       // INDEX
        {
          Mem operand1 = pop();          // index position
          Mem operand2 = pop();          // aValue

          tmp1 = (int)operand1.getInteger();
          tmp2 = operand2.arraySize();
          tmp3 = operand2.arrayAddress();

          if (tmp1 < 0 || tmp1 >= tmp2)
            fatal("INDEX outside array\n element "
                  + tmp1 + " size " + tmp2);

          // Valid indexes are 0..size-1 and each element is 8 bytes: base 10408 with index 2 gives
          // 10424.
          tmp4 = tmp3 + BPW * tmp1;

          push('A', tmp4);
        }
        break;

      case 55:                       // array size
        {
          Mem operand1 = pop();         // aValue

          longA = operand1.arraySize();
          push('I', longA);
        }
        break;

      case 56:                       // duplicate
        {
          Mem operand1 = pop();         // toDuplicate
          push(operand1);
          push(operand1);
        }
        break;

      /**
       * Input/output operations. Input is from the input file and
       * output is to the output file given to load() or reset().
       */

      case 60:                       // read float
        dblA = readDblVal(tokenizer);
        push('F', dblA);
        break;

      case 61:                       // read integer
        longA = readIntVal(tokenizer);
        push('I', longA);
        break;

      case 62:                       // VALPR
        {
          Mem operand1 = pop();            // flval or intval
          tag = operand1.getTag();

          if (tag != 'I' && tag != 'F')
            fatal("VALPR - not INTG or FLOT");

          if (tag == 'I')
          {
            longA = operand1.getInteger();
            output.print(" " + longA);
          }
          else
          {
            dblA = operand1.getFloat();
            output.print(" " + dblA);
          }
        }
        break;

      case 63:                       // STRPR
        {
          Mem operand1 = pop();            // string address in mem[]
          tmp1 = operand1.getAddress();

          if (tmp1 < base0 || tmp1 >= base1)
            fatal("STRPR out of bounds", tmp1);

          tmp2 = (tmp1 - START)/BPW;
          // START is a multiple of 8, so this is the byte within the word.
          tmp3 = tmp1 % BPW;
          char a = mem[tmp2].getCharacter(tmp3);

          // Printing follows bytes across word boundaries until a '\0'; only the start address is
          // tested against base0..base1.
          while (a != '\0')
          {
            output.print(a);

            tmp3 = (tmp3 + 1) % BPW;
            if (tmp3 == 0)
              tmp2++;

            a = mem[tmp2].getCharacter(tmp3);
         }
        }
        break;

      case 64:                       // CHRPR
        {
          Mem operand1 = pop();           // char address in mem[]
          tmp1 = operand1.getAddress();

          if (tmp1 < base0 || tmp1 >= base1)
            fatal("CHRPR out of bounds", tmp1);

          tmp2 = (tmp1 - START)/BPW;
          tmp3 = tmp1 % BPW;
          char a = mem[tmp2].getCharacter(tmp3);
          // A '\0' prints nothing.
          if (a != '\0')
            output.print(a);
        }
        break;

      case 65:                       // print newline
        output.println();
        break;

      case 66:                       // print space
        output.print(" ");
        break;

      default:
        fatal("invalid opcode ", opcode, offset);
        break;
      // end of switch
    }
  }

  /**
   * Methods to be called from GUI/Applet:
   * run()      execute until a HALT instruction
   * oneShot()  execute one instruction
   * reset(...)       clear the run stack, reset registers, reopen i/o files
   * getRegisters()   return long array of current register values
   * getInstrSpace()  return contents of instruction space
   * getStackSpace()  return contents of run stack
   */


  /**
   * run(): executes an instruction at a time until a HALT instruction,
   * then closes the input and output files.
   */
  public String run()
  {
    if (sm18Filename == null)
      return "SM18 Module File not loaded";

    // opcode is -1 after load and reset, so only an executed halt blocks another run.
    if (opcode == 0)
    {
      return "Already at HALT - press Reset";
    }

    // fatal declares no throws clause, so SMException is unchecked and a runtime error leaves run
    // or oneShot as an exception rather than a returned message.
    while (opcode != 0)
      execute();

    try
    {
      inputStream.close();
      outputStream.flush();
      outputStream.close();
    }
    catch (IOException e)
    {
      return "run: Error while closing files";
    }
    return null;
  }

  /**
   * oneShot(): execute exactly one instruction.
   */
  public String oneShot()
  {
    if (sm18Filename == null)
      return "SM18 Module File not loaded";

    if (opcode == 0)
      return "Program has reached a HALT instruction.";

    execute();
    return null;
  }

  /*
   *  Method to reset all the registers to their start values, erase the
   *  run stack space, and reopen the input and output files to be ready
   *  for execution.
   */
  public String reset(String fn1, String fn2, String fn3)
  {
    if (sm18Filename == null)
      return "No SM18 Module File loaded yet";

    // Only the input and output names may change; the module already in mem[] is reused.
    if (sm18Filename != null && !sm18Filename.equals(fn1))
      return "SM18 Module Filename has changed";

    inputFilename = fn2 ;                 // only these two may change
    outputFilename = fn3 ;

    try
    {
      inputStream.close();                // closes old file
      output.flush();
      outputStream.close();
    }
    catch (Exception e)
    {
    }

    pc = codeStart;                     // initialize (virtual) Registers 
    wordPc = (pc - START)/ BPW;
    bytePc = 0 ;

    // The stack is empty again: sp is one word below base1 and top is the last loaded word. Code,
    // literals and strings stay as loaded.
    sp = base1 - BPW ;
    base2 = -1 ;

    top = (sp - START)/BPW ;

    opcode = -1 ;
    offset = -1 ;

    // Clears indexes top+1 through the last word, skipping words still tagged 'U'.
    for (int k = top + 1; k < mem.length; k++)
    {
      if (mem[k].getTag() != 'U')
        mem[k] = new Mem(START + BPW*k);
    }       

    InputStreamReader isr = null;
    BufferedReader buf = null;

    outputStream = null;
    output = null;

    try
    {
      outputStream = new FileOutputStream(outputFilename);
      output = new PrintWriter(outputStream, true);
      isr = null;
      buf = null;
    }
    catch (IOException e)
    {
      return "reset: Output File Open Error " + outputFilename;
    }

    try
    {
      inputStream = new FileInputStream(inputFilename);

      isr = new InputStreamReader(inputStream);
      buf = new BufferedReader(isr);
      tokenizer = new StreamTokenizer(buf);
      return null;
    }
    catch (IOException e)
    {
      return "reset: Input File Open Error " + inputFilename;
    }
  }

  /**
   * These are the private functions that support Input and Output.
   */

  /** 
   * Read next double from the specified input file.
   */
  private double readDblVal(StreamTokenizer tokenizer)
    throws SMException
    {
    double dval1 = 0;

    try
    {
      tokenizer.nextToken();

      while (tokenizer.ttype != StreamTokenizer.TT_NUMBER)
         if (tokenizer.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
         else tokenizer.nextToken();

      dval1 = tokenizer.nval;
    }
    catch(Exception e)
    {
      throw new SMException("SM18Model/fileValue: Input Error on FlPt Read");
    }
    return dval1;
  }

  /**
   * Read next Long integer from the specified file.
   */
  private long readIntVal(StreamTokenizer tokenizer)
    throws SMException
  {
    long val = -1;

    try
    {
      tokenizer.nextToken();

      // Non-number tokens are skipped. StreamTokenizer parses numbers as double, so the cast
      // truncates and 3.7 reads as 3.
      while (tokenizer.ttype != StreamTokenizer.TT_NUMBER)
         if (tokenizer.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
         else tokenizer.nextToken();
  
      val = (long)tokenizer.nval;
    }
    catch (Exception e)
    {
      throw new SMException("SM18Model/fileValue: Input Error on Integer Read");
    }
    return val;
  }

  /**
   * Load specified SM18 Module file into mem[] and open the input and
   * output files.
   */
  public String load(String fn1, String fn2, String fn3)
  {
    sm18Filename = fn1;
    inputFilename = fn2 ;
    outputFilename = fn3 ;

    try
    {
      inputStream.close();
      output.flush();
      outputStream.close();
    }
    catch (Exception e)
    {
    }

    // 65536/8 - 10000/8 = 8192 - 1250 = 6942 words.
    int memwords = MEMBYTES/BPW - START/BPW;
    mem = new Mem[memwords];
    for (int i = 0; i < memwords; i++)
     mem[i] = new Mem(START + BPW*i);

    opcode = -1;
    offset = -1;
    base0 = START;                // establish global base

    FileInputStream moduleStream = null;
    InputStreamReader isr = null;
    BufferedReader buf = null;
    StreamTokenizer moduleTokenizer = null;

    try
    {
      moduleStream = new FileInputStream(sm18Filename);
      isr = new InputStreamReader(moduleStream);
      buf = new BufferedReader(isr);
      moduleTokenizer = new StreamTokenizer(buf);
    }
    catch (IOException e)
    {
      sm18Filename = null;
      return "load: sm18 Module File Open Error " + fn1;
    }

    /**
     * Sequentially load the instruction words, integer literals,
     * floating point literals and string words into memory;
     * each section is preceded by its count
     */
    try
    {
      sp = START;
      long intval = 0;

      codeStart = sp;
      pc = codeStart;

      int[] fields = new int[BPW];

      int index = 0;
      // The module holds four counted sections in order: code words of eight byte values, integer
      // literals, float literals, then string words of eight character codes.
      long limit = readIntVal(moduleTokenizer);
  //  READ THE INSTRUCTION RECORDS

      for (int i = 0; i < limit; i++)
      {
        for (int j = 0; j < BPW; j++)
        {
          fields[j] = (int)readIntVal(moduleTokenizer);
        }
        index = (sp - START)/BPW;
        mem[index] = new Mem(sp, 'N', fields);
        sp += BPW;
      }

      // Branch and call targets must lie in [codeStart, codeEnd).
      codeEnd = sp;

   // READ THE INTEGER LITERAL RECORDS

      limit = readIntVal(moduleTokenizer);

      for (int i = 0; i < limit; i++)
      {
        intval = readIntVal(moduleTokenizer);
        index = (sp - START)/BPW;
        mem[index] = new Mem(sp, 'I', intval);
        sp += BPW;
      }

  // READ THE FLOATING POINT LITERAL RECORDS

      limit = readIntVal(moduleTokenizer);
      double fltval = 0;  

      for (int i = 0; i < limit; i++)
      {
        fltval = readDblVal(moduleTokenizer);
        index = (sp - START)/BPW;
        mem[index] = new Mem(sp, 'F', fltval);
        sp += BPW;
      }

  // Load String Data (strings are null terminated)
    
      limit = readIntVal(moduleTokenizer);
      for (int i = 0; i < limit; i++)
      {
        for (int j = 0; j < BPW; j++)
        {
          fields[j] = (int)readIntVal(moduleTokenizer);
        }
        index = (sp - START)/BPW;
        mem[index] = new Mem(sp, 'S', fields);
        sp += BPW;
      }

      // Everything below base1 is the global area addressed from base0. The stack starts at base1,
      // with sp one word below it while empty.
      base1 = sp;  // base0 is set above
      sp -= BPW ;

      base2 = -1 ;
      wordPc = (pc - START)/ BPW;
      bytePc = 0 ;

      top = (sp - START)/BPW ;

      moduleStream.close(); 
    //  end of try for reading module file
    }
    catch (Exception e)
    {
      try { moduleStream.close(); } catch (IOException x) {}
      sm18Filename = null;
      return "sm18 Module File Reading Error\n Check word/char count\n control data";
    }  

    /** 
     * Open the specified Input/output files
     */
    outputStream = null;
    output = null;

    try
    {
      outputStream = new FileOutputStream(outputFilename);
      output = new PrintWriter(outputStream, true);
      isr = null;
      buf = null;
    }
    catch (IOException e)
    {
      return "load: Output File Open Error " + outputFilename;
    }

    try
    {
      inputStream = new FileInputStream(inputFilename);

      isr = new InputStreamReader(inputStream);
      buf = new BufferedReader(isr);
      tokenizer = new StreamTokenizer(buf);
      return null;
    }
    catch (IOException e) 
    {
      return "load: Input File Open Error " + inputFilename;
    }
  }

  /** 
   *  Public access method to allow Control/GUI to update visual display
   *  Pass back all 5 "registers" with one call
   */
  public long[] getRegisters()
  {
    long[] regs = new long[5];

    // Recomputes pc and sp from wordPc, bytePc and top and writes them back to the fields.
    pc = START + wordPc * BPW + bytePc;
    sp = START + top * BPW;

    regs[0] = pc;
    regs[1] = sp;
    regs[2] = base0;
    regs[3] = base1;
    regs[4] = base2;

    return regs;
  }

  /**
   * Public method to allow Control/GUI to examine instruction space
   */
  public String getInstrSpace()
  {
    String s = "";

    if (sm18Filename == null)
      return "Instruction Space not Loaded";

    // Lists code, literals and strings, everything below base1.
    int limit = (base1 - START)/BPW;

    for (int i = 0; i < limit; i++)
    {
      s += mem[i].toString();
      s += "\n";
    }
    if ((limit%2) == 1)
      s += "\n";
    return s;
  }

/**
 * Public method to allow Control/GUI to examine the runstack (only).
 * If lim = 0, then the whole stack space is returned.  If not zero,
 * then only the top lim + 1 entries are returned.
 */
  public String getStackSpace(int lim)
{
  String s = "";

  if (sm18Filename == null)
    return "Stack Empty - No sm18 Module File loaded";

  int step = 1;

  // sp below base1 means nothing is pushed. The two words at base1 are still shown.
  if (sp < base1)
  {
    int undef = (base1 - START)/BPW;
    s += mem[undef].toString();
    if (step == 1)
      s += "\n";
    else
      s +=  "  ";

    s += mem[undef + 1].toString() + "\n";
    s += "Stack Space Empty\n";
    return s;   
  }
  int start = (base1 - START)/BPW;
  int limit;

  // limit is one word above top, so the listing ends with one unused word. A nonzero lim shows at
  // most lim + 1 entries ending there, from the stack's first word.
  if (sp < MEMBYTES)
    limit = (sp + BPW - START)/BPW;
  else
    limit = (sp - BPW - START)/BPW;

  if (lim != 0)
    start = Math.max(start, limit - lim);

  for (int i = start; i <= limit; i += step)
  {
    s += mem[i].toString();
    if (step == 1)
      s += "\n";
    else
      s += "  " + mem[i+1].toString() + "\n";          
  }
  if (lim != 0)
    s +=  "Subset of stack space only \n due to run halted by exception\n" ;
  return s;
}

/**
 * These internal methods are used throughout this class for error traps.
 */
  private void throwFatal(String msg)
    throws SMException
  {
    throw(new SMException(msg));
  }

  private void fatal(String msg)
  {
    msg = "sm18Model/execute: " + msg + "\n";
    // pc already points past the failing instruction and any offset bytes.
    msg += "  at pc " + pc + " and sp " + sp;
    throwFatal(msg);
  }

  private void fatal(String msg, long addr)
  {
    msg = "sm18Model/execute: " + msg + "\n";
    msg += "  address " + addr + "\n";
    msg += "  at pc " + pc + " and sp " + sp;
    throwFatal(msg);
  }

  private void fatal(String msg, long addr, long off)
  {
    msg = "sm18Model/execute: " + msg + "\n";
    msg += "  address " + addr + " offset " + off + "\n";
    msg += "  at pc " + pc + " and sp " + sp;
    throwFatal(msg);
  }
}

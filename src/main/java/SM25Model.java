import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

/**
 * Memory is an array of tagged words starting at START. The static area [b0, b1) holds
 * instructions, then integer, float and string constants, and the stack grows upward from b1.
 */
public class SM25Model
  {
  // Execution model for the SM21
  
  
  ////////////////////////////////////////////
  //// SM21 machine parameters
  ////
  public static final int BPW           =  8;     // byte per word
  public static final int START         = 10000;  // starting address 
  public static final int MEMBYTES      = 65536;  // virtual memory size 64 K bytes

  
  /////////////////////////////////////////////
  //// File and File Structures
  ////
  private String       sm22Filename;                 //  filename for the SM21 object module
  private String       inputFilename;            //  filename for the input file
  private String       outputFilename;           //  filename for the output file
  
  
  /////////////////////////////////////////////
  //// data memory/stack
  /////////////////////////////////////////////
  private Mem[]      mem; 
      // Memory for the SM/2 indexed by word offset
      // mem[2171] = mem starting at byte address START + 17368
  
      ////////////////////////////////////////////
      //// registers
      ////
  private int        pc       = 0;     // program counter and current byte address  
  private int        sp       = 0;     // stack pointer and current high byte address
  private int        b0       = 0;     // block pointer
  private int        b1       = 0;     // block pointer
  /**
   * Positive values are the byte address of the current call mark. Values of -1 or 0 mean no call
   * is active.
   */
  private int        b2       = -1;     // callee block pointer
  
  private int        wpc      = -1;    // program counter expressed as word number (from 0)
  private int        bpc      = -1;    // program counter expressed as word and byte in word
  /**
   * This is the word index of the top of stack, with sp kept at START + BPW*idx.
   */
  private int        idx      = -1;    // current instruction stack top
  
  private int        ep       = -1;    // entry point memory address
  private int        il       = -1;    // limit of instruction space memory address
  
      ////////////////////////////////////////////
      //// file I/O streams
      ////
  private FileInputStream inputStream;
  private FileOutputStream outputStream;

  private StreamTokenizer input;
  private PrintWriter output;
  private StringBuilder   outputAreaText;
  
  private int           opcode = -1;
  private int           offset = -1;
  
  public SM25Model( ) 
    { 
    sm22Filename            = null;
    inputFilename     = null;
    outputFilename    = null;
    mem               = null;
    outputAreaText    = new StringBuilder();
    } // constructor


  /*
   * fetchInstrByte
   * This method fetches each byte of the instruction 
  */
  private int fetchInstrByte( )
    {
    int value = mem[wpc].instrFetch(bpc);
    // The byte index wraps after BPW bytes and moves on to the next word. Example: wpc 3, bpc 7
    // reads the last byte of word 3, then leaves wpc 4, bpc 0 and pc 10032.
    bpc = (bpc + 1) % BPW;
    if (bpc == 0) wpc++;
    pc = START + BPW * wpc + bpc;
    return value;
    } // fetchInstrByte
  
  private void fetchInstr( )
    { int i;
    long longoffset;
    opcode = fetchInstrByte();                          //  get the opcode
    offset = -1;
    if ( opcode >= 0x50 )                               //  get the doubleword offset
      {
      longoffset = 0;
      // Four bytes, high byte first, build an unsigned 32-bit value in a long, so the sum cannot
      // overflow.
      for ( i = 0; i < 4; i++ ) longoffset = 0x100 * longoffset + fetchInstrByte();
      
      // Subtracting 2147483647 twice plus 2 removes 2^32 = 4294967296 using int-sized values.
      // Example: bytes FF FF FF F8 give 4294967288, which becomes -8.
      if (longoffset > Integer.MAX_VALUE)                          //  interpret as two's complement number
        {
        longoffset -= Integer.MAX_VALUE;
        longoffset -= Integer.MAX_VALUE;
        longoffset -= 2;
        }
      offset = (int) longoffset;
      // Opcodes 0x50 and above take only the 4-byte offset. The 1- and 2-byte forms apply only to
      // 0x29 and 0x2A, and every other opcode leaves offset at -1.
      return;
      }
    if ( opcode == 0x29 )                               //  get the byte offset
      {
      // One signed byte: 0xF8 (248) becomes -8.
      offset = fetchInstrByte();
      if ( offset > 0x7F ) offset -= 0x100;           //   interpret as two's complement number
      }
    else if ( opcode == 0x2A )                          //  get the wydeoffset
      {
      // Java evaluates the left operand first, so the first byte read is the high byte. 0xFF then
      // 0xF0 gives 65520, which becomes -16.
      offset = 0x100 * fetchInstrByte() + fetchInstrByte();
      if ( offset > 0x7FFF ) offset -= 0x10000;       //   interpret as two's complement number
      }
    } //  fetchInstr

  private Mem pop( )
    {
    Mem popped = mem[idx];
    // sp is first set to the popped word's own address, so the freed slot is refilled with a blank
    // word carrying that address. The caller gets the original object, and sp ends on the new top.
    sp         = START + BPW * idx;
    mem[idx]   = new Mem(sp);
    idx--;
    sp -= BPW;
    return popped;
    } // pop
    
  private void push(char t, long value )
    { 
    // idx and sp always move together: sp = START + BPW*idx is the address of the top word.
    idx++;
    sp =  START + BPW * idx; 
    mem[idx] = new Mem(sp, t, value);   
    } // push(char, long)
    
  private void push(char t, int value )
    { 
    idx++;
    sp =  START + BPW * idx; 
    mem[idx] = new Mem(sp, t, value);   
    } // push(char, int)
    
  private void push(char t, double flt )
    { 
    idx++;
    sp =  START + BPW * idx; 
    mem[idx] = new Mem(sp, t, flt);   
    } // push(char, double)
    
  private void push(char t, int first, int second )
    { 
    idx++;
    sp =  START + BPW * idx; 
    mem[idx] = new Mem(sp, t, first, second);   
    } // push(char, int, int)
    
  private void push(Mem m )
    { 
    idx++;
    sp =  START + BPW * idx; 
    mem[idx] = new Mem(sp, m );   
    } // push(Mem)


  //*******************************************************
  //*******   main SM21/2 execute procedure   
  //*******************************************************
  private void execute( ) throws SMException 
    {
    int        value1 = 0, value2 = 0, value3 = 0, value4 = 0, value5 = 0;
    long       wide1 = 0, wide2 = 0, wide3 = 0, result=0; 
    double     real1 = 0.0, real2 = 0.0, realResult = 0.0;

    fetchInstr( );
    switch ( opcode )
      {
      //-------------------------------------------------------
      //   0 HALT 
      //-------------------------------------------------------
      case 0x00:
        try
          {
          // opcode stays 0, so run and oneShot stop after this. Close errors are ignored.
          inputStream.close();
          output.flush();
          outputStream.close();
          }
        catch (IOException e)
          {
          }
        break;
      //-------------------------------------------------------
      //   1 NOOP  
      //-------------------------------------------------------
      case 0x01:			     // NOOP
        break;

      //-------------------------------------------------------
      //   2 ABORT 
      //-------------------------------------------------------
      case 0x02:
        fatal(" ABORT ");
        break;

      //-------------------------------------------------------
      //   3 PUSHI  push a zero integer
      //-------------------------------------------------------
      case 0x03:			  // pushi
        push( 'I', 0L );
        break;
        
      //-------------------------------------------------------
      //   4 PUSH  push a zero byte boolean
      //-------------------------------------------------------
      case 0x04:			  // push
        push( 'B', 0 );
        break;

      //-------------------------------------------------------
      //   5 PUSHB  push a one byte boolean
      //-------------------------------------------------------
      case 0x05:			  // pushb
        push( 'B', 1 );
        break;

      //-------------------------------------------------------
      //   7 TRFL  float a value integer
      //-------------------------------------------------------
      case 0x07:			  // trfl
        { 
        Mem opnd1 = pop();
        char tag  = opnd1.getTag();
        if ( tag != 'I' && tag != 'F' ) fatal("TYPE - not INTG or FLOT"); // don' t need? only 2 types on stack

        // 0x07 swaps the type. The float-to-integer cast truncates toward zero, so -2.7 gives -2.
        if (tag == 'I')
          {
          push( 'F', (double) opnd1.getInteger() );    //  int to dbl
          } 
        else
          {
          push( 'I', (long) opnd1.getFloat() );       //  flt to int
          }
        }
        break;
     
      //-------------------------------------------------------
      //   8 TRIN  integerize the current top value on the stack
      //-------------------------------------------------------
      case 0x08:
        { 
        Mem opnd1 = pop( );
        char tag  = opnd1.getTag( );
        if ( tag != 'I' && tag != 'F' ) fatal("ITYPE - not INTG or FLOT"); // don' t need? only 2 types on stack

        if (tag == 'I')
          {
          push( 'I', opnd1.getInteger( ) );             //  int to int
          } 
        else
          {
          push( 'I', (long) opnd1.getFloat( ) );       //  flt to int
          }
        }
        break;
     
      //-------------------------------------------------------
      //   9 TRFL floatize the current top value on the stack 
      //-------------------------------------------------------
      case 0x09:
        { 
        Mem opnd1 = pop( );
        char tag  = opnd1.getTag( );
        if ( tag != 'I' && tag != 'F' ) fatal("FTYPE - not INTG or FLOT"); // don' t need? only 2 types on stack

        if (tag == 'I')
          {
          push( 'F', (double) opnd1.getInteger( ) );    //  int to dbl
          } 
        else
          {
          push( 'F', opnd1.getFloat( ) );              //  flt to flt
          }
        }
        break;
     
      //-------------------------------------------------------
      //   11 ADD integer.integer or float.float
      //-------------------------------------------------------
      case 0x0B:			  // add
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        char tag1  = opnd1.getTag( );
        char tag2  = opnd2.getTag( );
        if ( tag1 != 'I' && tag1 != 'F' ) fatal("A - not INTG or FLOT"); // don' t need? only 2 types on stack
        if ( tag2 != 'I' && tag2 != 'F' ) fatal("A - not INTG or FLOT"); // don' t need? only 2 types on stack

        if (tag1 == 'I')
          {
          wide1 = opnd1.getInteger( );
          real1 = wide1;
          } 
        else
          {
          real1 = opnd1.getFloat( );
          }

        if (tag2 == 'I')
          {
          wide2 = opnd2.getInteger( );
          real2 = wide2;
          } 
        else
          {
          real2 = opnd2.getFloat( );
          }
        // Two integers stay integer in 64-bit arithmetic. Any float operand makes the result a
        // float.
        if (tag1 == 'I' && tag2 == 'I')
          {
          result = wide1 + wide2;
          push( 'I', result );
          } 
        else
          {
          realResult = real1 + real2;
          push( 'F', realResult );
          }
        }
        break;
        
      //-------------------------------------------------------
      //   12 SUBTRACT integer.integer or float.float
      //-------------------------------------------------------
      case 0x0C:			  // subtract
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        char tag1  = opnd1.getTag( );
        char tag2  = opnd2.getTag( );
        if ( tag1 != 'I' && tag1 != 'F' ) fatal("S - not INTG or FLOT"); // don' t need? only 2 types on stack
        if ( tag2 != 'I' && tag2 != 'F' ) fatal("S - not INTG or FLOT"); // don' t need? only 2 types on stack

        if (tag1 == 'I')
          {
          wide1 = opnd1.getInteger( );
          real1 = wide1;
          } 
        else
          {
          real1 = opnd1.getFloat( );
          }

        if (tag2 == 'I')
          {
          wide2 = opnd2.getInteger( );
          real2 = wide2;
          } 
        else
          {
          real2 = opnd2.getFloat( );
          }
        if (tag1 == 'I' && tag2 == 'I')
          {
          // opnd1 was on top, so it is the right operand: the result is second-from-top minus top.
          // Example: push 10, push 3, SUB gives 7.
          result = wide2 - wide1;
          push( 'I', result );
          } 
        else
          {
          realResult = real2 - real1;
          push( 'F', realResult );
          }
        }
        break;
      //-------------------------------------------------------
      //   13 MULTIPLY integer*integer or float*float
      //-------------------------------------------------------
      case 0x0D:			  // multiply
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        char tag1  = opnd1.getTag( );
        char tag2  = opnd2.getTag( );
        if ( tag1 != 'I' && tag1 != 'F' ) fatal("M - not INTG or FLOT"); // don' t need? only 2 types on stack
        if ( tag2 != 'I' && tag2 != 'F' ) fatal("M - not INTG or FLOT"); // don' t need? only 2 types on stack

        if (tag1 == 'I')
          {
          wide1 = opnd1.getInteger( );
          real1 = wide1;
          } 
        else
          {
          real1 = opnd1.getFloat( );
          }

        if (tag2 == 'I')
          {
          wide2 = opnd2.getInteger( );
          real2 = wide2;
          } 
        else
          {
          real2 = opnd2.getFloat( );
          }
        if (tag1 == 'I' && tag2 == 'I')
          {
          result = wide1 * wide2;
          push( 'I', result );
          } 
        else
          {
          realResult = real1 * real2;
          push( 'F', realResult );
          }
        }
        break;
        
      //-------------------------------------------------------
      //   14 DIVIDE integer/integer or float/float
      //-------------------------------------------------------
      case 0x0E:			  // divide
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        char tag1  = opnd1.getTag( );
        char tag2  = opnd2.getTag( );
        if ( tag1 != 'I' && tag1 != 'F' ) fatal("D - not INTG or FLOT"); // don' t need? only 2 types on stack
        if ( tag2 != 'I' && tag2 != 'F' ) fatal("D - not INTG or FLOT"); // don' t need? only 2 types on stack

        if (tag1 == 'I')
          {
          wide1 = opnd1.getInteger( );
          real1 = wide1;
          } 
        else
          {
          real1 = opnd1.getFloat( );
          }

        if (tag2 == 'I')
          {
          wide2 = opnd2.getInteger( );
          real2 = wide2;
          } 
        else
          {
          real2 = opnd2.getFloat( );
          }
        if (tag1 == 'I' && tag2 == 'I')
          {
          // The word under the top is divided by the top, and integer division truncates toward
          // zero: 7 / 2 = 3 and -7 / 2 = -3.
          if (wide1 == 0) fatal("D - Divide by zero error");
          result = wide2 / wide1;
          push( 'I', result );
          } 
        else
          {
          realResult = real2 / real1;
          push( 'F', realResult );
          }
        }
        break;
        
      //-------------------------------------------------------
      //   15 REM modulo
      //-------------------------------------------------------
      case 0x0F:
        { 
        Mem opnd1 = pop();
        Mem opnd2 = pop();
        wide1 = opnd1.getInteger();
        wide2 = opnd2.getInteger();

        if (wide1 == 0) fatal("REM - Modulo by zero error");

        // Both words are read as integers whatever their tag. Java's % takes the sign of the left
        // operand: -7 % 3 = -1 and 7 % -3 = 1.
        result = wide2 % wide1;
        push( 'I', result );
        }
        break;

      //-------------------------------------------------------
      //   16 POW integer^integer or float^integer
      //-------------------------------------------------------
      case 0x10:			  // power
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        char tag  = opnd2.getTag( );
        if ( tag != 'I' && tag != 'F' ) fatal("POW - not INTG or FLOT"); // don' t need? only 2 types on stack

        if (tag == 'I')
          {
          // The top is the exponent and the word under it the base.
          wide1 = opnd1.getInteger( );   // pop the exp
          wide2 = opnd2.getInteger( );   // pop the base
          if (wide1 < 0)
            {
            fatal("POW - negative exponent\n  " + wide2 + "^" + wide1);
            }
          // Repeated multiplication gives 3^4 = 81, and an exponent of 0 gives 1. long
          // multiplication wraps on overflow without throwing.
          result = 1;
          try
            {
            for ( int i = 0; i < (int) wide1; i++) result *= wide2;
            } 
          catch ( Exception e )
            {
            result = 1;
            }
          push( 'I', result );
          } 
        else
          {
          wide1 = opnd1.getInteger( );   // pop the exp
           real1 = opnd2.getFloat( );    // pop the base
          if (wide1 < 0)
            {
            fatal("POW - negative exponent\n  " + real1 + "^" + wide1);
            }
          realResult = 1.0;
          try
            {
            for ( int i = 0; i < (int) wide1; i++) realResult *= real1;
            } 
          catch ( Exception e )
            {
            realResult = 1.0;
            }
          push( 'F', realResult );
          }
        }
        break;
        
      //-------------------------------------------------------
      //   17 CHGS change sign of TOS if FLOT or INTEGER
      //-------------------------------------------------------
      case 0x11: // chgs
        { 
        Mem opnd1 = pop( );
        char tag  = opnd1.getTag( );
        if ( tag != 'I' && tag != 'F' ) fatal("CHGS - not INTG or FLOT"); // don' t need? only 2 types on stack

        if (tag == 'I')
          {
          wide1 = opnd1.getInteger( );
          push( 'I', -wide1 );
          } 
        else
          {
          real1 = opnd1.getFloat( );
          push( 'F', -real1 );
          }
        }
        break;
        
      //-------------------------------------------------------
      //   18 ABS absolute value of TOS
      //-------------------------------------------------------
      case 0x12:			  // abs
        { 
        Mem opnd1 = pop( );
        char tag  = opnd1.getTag( );
        if ( tag != 'I' && tag != 'F' ) fatal("ABS - not INTG or FLOT"); // don' t need? only 2 types on stack

        if (tag == 'I')
          {
          wide1 = opnd1.getInteger( );
          if ( wide1 < 0 ) wide1 = -wide1;
          push( 'I', wide1 );
          } 
        else
          {
          real1 = opnd1.getFloat( );
          if ( real1 < 0 ) real1 = -real1;
          push( 'F', real1 );
          }
        }
        break;
        
      //-------------------------------------------------------
      //   21-26  GT GE LT LE EQ NE  compare TOS with zero
      //-------------------------------------------------------
      case 0x15:			  // gt
      case 0x16:			  // ge
      case 0x17:			  // lt
      case 0x18:			  // le
      case 0x19:			  // eq
      case 0x1A:			  // ne
        { 
        Mem opnd2 = pop( );
        char tag2  = opnd2.getTag( );
        if ( tag2 != 'I' && tag2 != 'F' ) fatal("Relational - not INTG or FLOT"); // don' t need? only 2 types on stack

        if (tag2 == 'I')
          {
          wide2 = opnd2.getInteger( );
          // value1 becomes the sign of TOS (-1, 0 or 1). Each relational opcode then maps that
          // sign to a 'B' 1 or 0.
          if (wide2 < 0 ) value1 = -1; 
          else if (wide2 > 0 ) value1 = 1; 
          else value1 = 0;
          } 
        else
          {
          real2 = opnd2.getFloat( );
          if (real2 < 0 ) value1 = -1; 
          else if (real2 > 0 ) value1 = 1; 
          else value1 = 0;
          // For floats, EQ and NE treat any magnitude below 0.000001 as zero, so 0.0000005 yields
          // 1 for EQ.
          if ((opcode == 0x19 || opcode == 0x1A) && (real2 < 0.000001) && (real2 > -0.000001)) value1 = 0;
          if ((opcode == 0x1A) && ((real2 > 0.000001) || (real2 < -0.000001))) value1 = 1;        
          }
        switch (opcode)
          {
          case 0x15:    // gt
            if (value1 > 0 ) value1 = 1;  else value1 = 0;
            break;
          case 0x16:    // ge
            if (value1 >= 0 ) value1 = 1;  else value1 = 0;
            break;
          case 0x17:    // lt
            if (value1 < 0 ) value1 = 1;  else value1 = 0;
            break;
          case 0x18:    // le
            if (value1 <= 0 ) value1 = 1;  else value1 = 0;
            break;
          case 0x19:    // eq
            if (value1 == 0 ) value1 = 1;  else value1 = 0;
            break;
          case 0x1A:    // ne
            if (value1 != 0 ) value1 = 1;  else value1 = 0;
            break;
          }
        push( 'B', value1 );
        }
        break;
        
      //-------------------------------------------------------
      //   31 AND  boolean and
      //-------------------------------------------------------
      case 0x1F:			  // and
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        value1 = opnd1.getBoolean();
        value2 = opnd2.getBoolean();
        // Booleans are compared against exactly 1 and 0, and every result pushed is 0 or 1.
        if ((value1 == 1) && (value2 == 1)) value1 = 1;
          else value1 = 0;
        push('B', value1);
        }
        break;
        
      //-------------------------------------------------------
      //   32 OR boolean or
      //-------------------------------------------------------
      case 0x20:			  //  or
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        value1 = opnd1.getBoolean();
        value2 = opnd2.getBoolean();
        if ((value1 == 0) && (value2 == 0)) value1 = 0;
          else value1 = 1;
        push('B', value1);
        }
        break;
        
      //-------------------------------------------------------
      //   33 EOR boolean xor
      //-------------------------------------------------------
      case 0x21: 			  //  xor
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        value1 = opnd1.getBoolean();
        value2 = opnd2.getBoolean();
        if (((value1 == 0) && (value2 == 1)) || ((value1 == 1) && (value2 == 0))) value1 = 1;
          else value1 = 0;
        push('B', value1);
        }
        break;
        
      //-------------------------------------------------------
      //   34  NOT  boolean not
      //-------------------------------------------------------
      case 0x22:        // not
        { 
        Mem opnd1 = pop( );
        value1 = opnd1.getBoolean();
        if ( value1 == 0) value1 = 1;
          else value1 = 0;
        push('B', value1);
        }
        break;
        
      //-------------------------------------------------------
      //   35  BT  branch if TOS is true
      //-------------------------------------------------------
      case 0x23:			//  bt
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        value1 = opnd1.getBoolean( );
        value2 = opnd2.getAddress( );
        // The top is the condition and the word under it the target. The target must lie in
        // instruction space [ep, il), and this is checked even when the branch is not taken.
        if (( value2 < ep) || ( value2 >= il))
          {
          fatal("BT Branch out of bounds " + value1);
          }
        if ( value1 == 1 ) 
          {
          pc = value2;
          // START (10000) is a multiple of BPW, so pc % BPW is the byte position inside the word.
          // Example: pc 10013 gives wpc 1, bpc 5.
          wpc = (pc - START)/BPW;
          bpc = pc % BPW;
          }
        }
        break;

      //-------------------------------------------------------
      //   36  BF  branch if TOS is false
      //-------------------------------------------------------
      case 0x24:			  //  bf
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        value1 = opnd1.getBoolean( );
        value2 = opnd2.getAddress( );
        if (( value2 < ep) || ( value2 >= il))
          {
          fatal("BF Branch out of bounds ", value2);
          }
        if ( value1 == 0 ) 
          {
          pc = value2;
          wpc = (pc - START)/BPW;
          bpc = pc % BPW;
          }
        }
        break;

      //-------------------------------------------------------
      //   37  BR branch relative
      //-------------------------------------------------------
      case 0x25:            // branch  
        { 
        Mem opnd1 = pop( );
        value1 = opnd1.getAddress();
        if (( value1 < ep) || ( value1 >= il))
          {
          fatal("BR Branch out of bounds ", value1);
          }
        pc = value1;
        wpc = (pc - START)/BPW;
        bpc = pc % BPW;
        }
        break;

      //-------------------------------------------------------
      //   40  L  load value
      //-------------------------------------------------------
      case 0x28:            // load   // does not work with X addressing 
        { 
        Mem opnd1 = pop( );
        value1 = opnd1.getAddress();
        value2 = (value1 - START) /BPW;
        Mem opnd2 = mem[value2];

        char tag  = opnd2.getTag( );
        // Tags 'U', 'N', 'S' and 'M' cannot be loaded here. Unlike the LV cases, an 'A' word
        // passes.
        if ((tag == 'U') || (tag == 'N') || (tag == 'S') || (tag == 'M'))
          { 
          fatal("L loading invalid type", value1);
          }
        push( opnd2 );
        }
        break;

      //-------------------------------------------------------
      //   41  LI 1  load int immediate 1 byte
      //-------------------------------------------------------
      case 0x29:      // load int int
      //-------------------------------------------------------
      //   42  LI 2  load int imediate 2 byte
      //-------------------------------------------------------
      case 0x2A:      // loadi
        { long immVal = offset;
        push ( 'I', immVal ); 
        } 
        break;

      //-------------------------------------------------------
      //   43  ST  store value
      //-------------------------------------------------------
      case 0x2B: 			//  store 
        //      TOS will be the new value, push the address after 
        { 
        Mem   opnd1 = pop( );
        Mem   opnd2 = pop( );
        char  tag   = opnd1.getTag( );
        value2      = opnd2.getAddress( );
        // The top is the value and the word under it the target. After both pops sp is the new
        // top, so the target must lie from b1, the first word above the static area, up to that
        // top.
        if ((value2 < b1) || (value2 > sp))
          {
          fatal("ST - Target out of bounds ", value2);
          }

        value3      = ((value2-  START)/BPW); //  convert byte address to word address
        if ( tag == 'I' )
          {
          wide1 =  opnd1.getInteger() ;
          mem[value3] = new Mem( value2, 'I', wide1 ); 
          }
        else if ( tag == 'F' )
          {
          real1 =   opnd1.getFloat() ;
          mem[value3] = new Mem( value2, 'F', real1 ); 
          }
        else if ( tag == 'B' )
          {
          value1 =   opnd1.getBoolean() ;
          mem[value3] = new Mem( value2, 'B', value1 ); 
          }
        else { fatal("ST -  " + "Value not INTG or FLOT or BOOL"); }
        }
        
        break;

      //-------------------------------------------------------
      //   51  FORM - increment sp by one word
      //-------------------------------------------------------
      case 0x33:                    //  form.0         
           // This reserves one word above the top without writing it.
           idx++;
           sp +=BPW;
           break;

      //-------------------------------------------------------
      //   52  ALLOC  allocate sp by TOS as integer
      //-------------------------------------------------------
      case 0x34:            // alloc 
        { 
        Mem opnd1 = pop( );
        value1 = (int) opnd1.getInteger( );
        if (value1 <= 0)
          {
          fatal("ALLOC - Non-positive argument\n  block size of "+ value1);
          }
        // This reserves value1 words above the top without writing them, and value1 must be
        // positive.
        idx += value1;
        sp  =  START + BPW * idx; 
        }
        break;

      //-------------------------------------------------------
      //   53  ARRAY  allocate sp by TOS as integer
      //-------------------------------------------------------
      case 0x35:            // array 
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        value1 = (int) opnd1.getInteger( );
        if (value1 <= 0)
          {
          fatal("ARRAY - Non-positive argument\n  array size of "+ value1);
          }
        value2 = opnd2.getAddress( );
        if ((value2 < b1) || (value2 > sp))
          {
          fatal("ARRAY address for descriptor out of bounds", value2);
          }
        value3 = ((value2-  START)/BPW); //  convert byte address to word address
        // The descriptor holds the element count and the first element's address, sp + BPW, just
        // above the current top. Example: sp 20000 and size 3 give (3, 20008), elements at 20008,
        // 20016 and 20024, and sp 20024.
        mem[value3] = new Mem( value2, 'D', value1, sp + BPW ); 
        idx += value1;
        sp  =  START + BPW * idx; 
        }
        break;

      //-------------------------------------------------------
      //   54  INDEX array subscript
      //-------------------------------------------------------
      case 0x36:            // index 
        { 
        Mem opnd1 = pop( );
        Mem opnd2 = pop( );
        value1  = (int) opnd1.getInteger( );
        value2  = opnd2.arraySize();
        value3  = opnd2.arrayAddress( ); 
        // The top is the subscript and the word under it the descriptor. The subscript runs from 0
        // to size-1, and the element address is base + i*BPW; for example, base 20008 and i 2 give
        // 20024.
        if ((value1 < 0) || (value1 >= value2))
          {
          fatal("INDEX outside array\n element " + value1 + " size " + value2 );
          }
        value4 = value3 + (value1 * BPW);   // compute the byte address of the element
        push( 'A', value4 );
        }
        break;

      //-------------------------------------------------------
      //   55  SIZE push the size of the array in TOS
      //-------------------------------------------------------
      case 0x37: 
        { 
        Mem opnd1 = pop( );
        wide1 = opnd1.arraySize( );
        push( 'I', wide1 );
        }
        break;

      //-------------------------------------------------------
      //   56  DUP duplicate TOS
      //-------------------------------------------------------
      case 0x38: 
        { 
        Mem opnd1 = pop( );
        // A pop followed by two pushes leaves the value twice, at the old slot and one word
        // higher.
        push( opnd1);
        push( opnd1);
        }
        break;

      //-------------------------------------------------------
      //   60  VALRT real from input file
      //-------------------------------------------------------
      case 0x3C:  // valrt        
        real1 = readDblVal(input);
        push ('F', real1);
        break;

      //-------------------------------------------------------
      //   61  VALRI integer from input file
      //-------------------------------------------------------
      case 0x3D: 			// valri
        wide1 = readIntVal( input);
        push( 'I', wide1 );
        break;

      //-------------------------------------------------------
      //   62  VALPR  put value at output
      //-------------------------------------------------------
      case 0x3E:            // valpr  
        { 
        Mem opnd1 = pop( );
        char tag  = opnd1.getTag( );
        if ( tag != 'I' && tag != 'F' ) fatal("VALPR - not INTG or FLOT"); // don' t need? only 2 types on stack
        if (tag == 'I')
          {
          wide1 = opnd1.getInteger( );
          outputAreaText.append(" " + wide1);
          output.print(" " + wide1);
          }
        else
          {
          real1 = opnd1.getFloat( );
          outputAreaText.append(" " + real1);
          output.print(" " + real1);
          }
          
        }
        break;

         
      //-------------------------------------------------------
      //   63  STRPR  put string at output
      //-------------------------------------------------------
      case 0x3F:            // strpr  
        { 
        Mem opnd1 = pop( );
        value1 = opnd1.getAddress( ); //  address of string in header
        // Strings must start in the static area [b0, b1). Characters are packed BPW to a word, and
        // printing crosses word boundaries until the first zero byte, which is not printed.
        if ((value1 < b0) || (value1 >= b1)) fatal("STRPR out of bounds", value1);
        value2 = (value1 - START) / BPW; //  convert address to subscript
        value3 = value1 % BPW;  // byte offset within the word.
        char ch = mem[value2].getCharacter(value3);
        while (ch !=  0)
          {
          outputAreaText.append(ch);
          output.print(ch);
          // continue until hitting a null byte for the string.
          value3 = (value3 + 1) % BPW;
          if ( value3 == 0 ) value2++;
          ch = mem[value2].getCharacter(value3);
          }
        }
        break;

      case 0x40:            // chrpr  
        { 
        Mem opnd1 = pop( );
        value1 = opnd1.getAddress( );
        if ((value1 < b0) || (value1 >= b1))
          {
          fatal("CHRPR out of bounds", value1);
          }
        value2 = (value1 - START) / BPW; //  convert address to subscript
        value3 = value1 % BPW;  // byte offset within the word.
        char ch = mem[value2].getCharacter(value3);
        if (ch !=  0)
          {
          outputAreaText.append(ch);
          output.print(ch);
          }
        }
        break;
  
      case 0x41:            //  pagpr
        outputAreaText.append("\n");
        output.println();
        break;

      case 0x42:            // drspr  
        outputAreaText.append(" ");
        output.print( " ");
        break;

      //-------------------------------------------------------
      //   70  RVAL  return function value
      //-------------------------------------------------------
      case 0x46:            // rval
        if (b2 <= 0) 
          {
          fatal("RVAL outside procedure/function");
          }
        value1 = ((b2 - START) / BPW); //  get value
        // b2 is the byte address of the call mark, and the word just above it holds the argument
        // count pushed by JS. opnd1 and opnd2 are declared here without braces, so they belong to
        // the whole switch block. RETN, JS and the LV/LA cases reuse them, and each assigns them
        // before reading.
        Mem opnd1 = mem[value1 + 1]; 
        value2 = (int) opnd1.getInteger( ); 
        // Below the mark lie count arguments, and under them one slot for the function value.
        // Example: a mark at word 500 with count 2 puts the arguments in words 498 and 499 and the
        // value in word 497.
        value1 = value1 - value2 - 1 ;   //  decrement caller stack with room for func value
        Mem opnd2 = pop( );
        char tag = opnd2.getTag( );

        if ((tag != 'I') && (tag != 'F') && (tag != 'B') )
          {
          fatal("RVAL - not INTG or FLOT or BOOL");      // type in float or int 
          }
          
        if ( tag == 'I' )
          {
          wide3 =  opnd2.getInteger() ;
          mem[value1] = new Mem( START + BPW * value1, 'I', wide3 ); 
          }
        else if ( tag == 'F' )
          {
          real1 =   opnd2.getFloat() ;
          mem[value1] = new Mem( START + BPW * value1, 'F', real1 ); 
          }
        else 
          {
          value3 =  opnd2.getBoolean() ;
          mem[value1] = new Mem( START + BPW * value1, 'B', value3 ); 
          }
        break;

      //-------------------------------------------------------
      //   71  RETN  return from procedure
      //-------------------------------------------------------
      case 0x47:            // retn
        if (b2 <= 0) 
          {
          fatal("RETN outside procedure/function");
          }
        // This pops at least once. With the stack as JS left it, the last word popped is the count
        // directly above the mark, which value3 reads next.
        do 
          { opnd1 = pop( );    // pop aways args, values
          }
        while (mem[idx].getTag() != 'M'); // will stop when mark is found
        
        value3 = (int) opnd1.getInteger( ); //  remove arguments
        opnd2 = pop( );    // pop mark
        value1 = opnd2.callFrame( ); // reestablish frame 
        value2 = opnd2.callAddress( );  // return address
        // Arguments lie below the mark, so they can only go after the mark itself. After this
        // loop, the word below them, where RVAL writes, is the top of the caller's stack.
        for (int i = 0; i < value3; i++) 
          { opnd1 = pop( ); // pop away arguments 
          }
        pc = value2;
        wpc = (pc - START)/BPW;
        bpc = pc % BPW;
        b2 = value1;
        break;

      //-------------------------------------------------------
      //   72  JS  jump to subroutine
      //-------------------------------------------------------
      case 0x48:                   // js  
        opnd1 = pop( ); // pop target address
        opnd2 = pop( );  // pop callee block pointer
        wide1  = opnd2.getInteger( );
        // The top of stack is the target address, and the word under it is the argument count for
        // the callee.
        value1 = opnd1.getAddress( );  // set pc to target address  
        value2 = pc;
        // A b2 of -1 means the main program. Saving it as 0 means RETN later restores 0, which
        // every b2 <= 0 test still reads as no active call.
        if ( b2 == -1)
          b2 = 0;
        value3 = b2 ;          // save callee frame base address
        if (( value1 < ep) || ( value1 >= il))     // range checking
          {
          fatal("JS 2 out of bounds ", value2);
          }
        // The mark word holds the caller's b2 and the return address. value2 is the pc after the
        // whole JS instruction, since fetchInstr has already advanced past it. b2 then points at
        // this mark, and the count goes in the word above it.
        push( 'M', value3, value2 );
        b2 = sp;
        push( 'I', wide1);                  // push back  callee block pointer
        pc = value1;
        wpc = (pc - START)/BPW;
        bpc = pc % BPW;
        break;

      //-------------------------------------------------------
      //   80  LV0  load value at block 0 offset
      //-------------------------------------------------------
      case 0x50:       // loadv0
        value1 = b0 + offset; 
        if (( value1 < b0) || ( value1 >= b1))     // range checking
          {
          fatal("LV 0 out of bounds ", value1);
          }
        value2 = (value1 - START) / BPW; // convert to array indexing
        opnd2 = mem[value2];

        // The range is the static area [b0, b1). b0 is START, so offset 16 reads address 10016.
        if (opnd2.getTag() == 'U' || opnd2.getTag() == 'N')
          { 
          fatal("LV 0 loading invalid type", value1);
          }
        else if (opnd2.getTag() == 'S') fatal("LV 0 loading invalid type", value1);
        else if (opnd2.getTag() == 'A') fatal("LV 0 loading invalid type", value1);    
        else if (opnd2.getTag() == 'M') fatal("LV 0 loading invalid type", value1); 

        push( opnd2 );
        break;
        
      //-------------------------------------------------------
      //   81  LV1  load value at block 1 offset
      //-------------------------------------------------------
      case 0x51:       // loadv1
        value1 = b1 + offset; 
        if ( value1 < b1)     // range checking
          {
          fatal("LV 1 out of bounds ", value1 );
          }
        if (b2 > 0) // find top of caller
          {
          // Scan upward from the first word above the static area for the first mark, which
          // belongs to the outermost active call. The highest legal address is word mark - count -
          // 1, its function-value slot. Example: b1 20000 (word 1250), a mark at word 1260 and
          // count 2 give a limit of START + 8*1257 = 20056.
          value4 = (b1- START)/BPW; 
          while (mem[value4].getTag() != 'M') value4++;
          opnd1 = mem[value4+1]; // get the arg count
          value5 = (int) opnd1.getInteger(); 
          value3 = START + BPW * (value4 - value5 - 1);
          } 
        else
          value3 = sp;
        if (value1 > value3)     // range checking
          {
          fatal("LV 1 out of bounds ", value1 );
          }
        value2 = (value1 - START) / BPW; // convert to array indexing
        opnd2 = mem[value2];
        if (opnd2.getTag() == 'U' || opnd2.getTag() == 'N')
          { 
          fatal("LV 1 loading invalid type", value1);
          }
        else if (opnd2.getTag() == 'S') fatal("LV 1 loading invalid type", value1);
        else if (opnd2.getTag() == 'A') fatal("LV 1 loading invalid type", value1);  
        else if (opnd2.getTag() == 'M') fatal("LV 1 loading invalid type", value1);

        push( opnd2 );
        break;
        
      //-------------------------------------------------------
      //   82  LV2  load value at block 2 offset
      //-------------------------------------------------------
      case 0x52:          // loadv2
        value1 = b2 + offset; 
        if ( b2 <= 0)     // no active calle
          {
          fatal("LV 2 no active call", value1);
          }
        value2 = (b2 - START) / BPW; // convert to array indexing
        opnd1 = mem[value2 + 1]; // get the arg count
        value3 = (int) opnd1.getInteger( );
        // The lowest legal address is the first argument, b2 - count*BPW. Example: b2 20080 and
        // count 2 admit 20064 and 20072 (offsets -16 and -8), then 20080 up to sp. The mark at
        // offset 0 is refused below by its 'M' tag.
        result = b2- value3 * BPW; 
        if (value1 < result || value1 > sp )
          {
          fatal("LV 2 out of bounds ", value1);
          }
        value2 = (value1 - START) / BPW; // convert to array indexing
        opnd2 = mem[value2];
        if (opnd2.getTag() == 'U' || opnd2.getTag() == 'N')
          { 
          fatal("LV 2 loading invalid type");
          }
        else if (opnd2.getTag() == 'S') fatal("LV 2 loading invalid type");
        else if (opnd2.getTag() == 'A') fatal("LV 2 loading invalid type");   
        else if (opnd2.getTag() == 'M') fatal("LV 2 loading invalid type");

        push( opnd2 );
        break;

      //-------------------------------------------------------
      //   90  LA0  load address of block 0 offset
      //-------------------------------------------------------
      case 0x5A:           // loadaddv0
        value1 = b0 + offset; 
        if (( value1 < b0) || ( value1 >= b1))     // range checking
          {
          fatal("LA 0 out of bounds ", value1);
          }

        // The address is pushed tagged 'A' without checking the word it names. The bounds are the
        // same as LV0.
        push( 'A', value1 );    
        break;
        
      //-------------------------------------------------------
      //   91  LA1  load address of block 1 offset
      //-------------------------------------------------------
      case 0x5B:           // loadaddv1
        value1 = b1 + offset; 
        if ( value1 < b1)     // range checking
          {
          fatal("LA 1 out of bounds ", value1);
          }
        if (b2 > 0) // find top of caller
          {
          value4 = (b1- START)/BPW; 
          while (mem[value4].getTag() != 'M') value4++;
          opnd1 = mem[value4+1]; // get the arg count
          value5 = (int) opnd1.getInteger(); 
          value3 = START + BPW * (value4 - value5 - 1);
          } 
        else
          value3 = sp;
        if (value1 > value3)     // range checking
          {
          fatal("LA 1 out of bounds ", value1);
          }

        // The bounds are the same as LV1, including the scan for the outermost mark.
        push( 'A', value1 );        
        break;
        
      //-------------------------------------------------------
      //   92  LA2  load address of block 2 offset
      //-------------------------------------------------------
      case 0x5C:          // loadaddv2
        value1 = b2 + offset; 
        if ( b2 <= 0)     // no active calle
          {
          fatal("LA 2 out of bounds ", value1);
          }
        value2 = (b2 - START) / BPW; // convert to array indexing
        opnd1 = mem[value2 + 1]; // get the arg count
        value3 = (int) opnd1.getInteger( );
        result = b2- value3 * BPW; 
        if (value1 < result || value1 > sp )
          {
          fatal("LA 2 out of bounds ", value1 );
          }
          
        // The bounds are the same as LV2: from the first argument up to sp.
        push( 'A', value1 ); 
        break;


      default:  
        fatal("invalid opcode ", opcode, offset);
      }
    } // execute

  /**
   * run - run to program completion 
   * 
   * 
   */
  public String run( )
    { 
    // start at existing pc and run to end
    if (sm22Filename == null) return "SM25 Module File not loaded";
    // opcode is -1 after load or reset and 0 only once HALT has executed, which is what ends the
    // loop below.
    if (opcode == 0 ) return "Already at HALT - press Reset";
    while (opcode != 0)  execute( );
    try
      {
      // HALT has already closed these streams, so this repeats the close.
      inputStream.close();
      outputStream.flush();
      outputStream.close();
      return null;
      }
    catch (IOException e)
      {
      }
    return "run: Error while closing files";
    } // run
  
  /**
   * oneShot - execute one instruction cycle (except HALT)
   */
  public String oneShot( )
    {
    if (sm22Filename == null) return "SM25 Module File not loaded";
    if (opcode == 0 ) return "Program has reached a HALT instruction.";
    execute();
    return null;
    } // oneShot


  /**
  * reset - initialize the data space and reset registers
  * Does not reinitialize the instruction space.  Assumes a prior
  * load operation has set up the instruction space
  *
  */
  public String reset(String moduleFilename, String inputFile, String outputFile)
    {
    if (sm22Filename == null) return  "No SM21 Module File loaded yet";

    // The module must be the one loaded before
    if (!sm22Filename.equals(moduleFilename))  return "SM25 Module Filename has changed"; 

    inputFilename = inputFile;
    outputFilename = outputFile;
    outputAreaText = new StringBuilder();
    outputAreaText.append("Begin: \n");
    try
      {
      inputStream.close();
      output.flush();
      outputStream.close();
      }
    catch (Exception e)
      {  }    
   
    //  initialize the state to the loaded state 
    pc = ep;     //  reset to the entry point 
    wpc = (pc - START)/BPW;
    // bpc 0 requires the entry point to start a word; ep is START after load.
    bpc = 0;  
    sp = b1 - BPW;   
    b2 = -1;            
    idx = (sp - START) / BPW;
    opcode = -1;
    offset = -1;
  
    // Every non-blank word from just above the static area up to the last word is cleared.
    // Instruction and constant words below b1 are kept.
    for (int k = idx + 1; k < mem.length; k++) //  reinitialize the stack
      if (mem[k].getTag() != 'U') mem[k] = new Mem(START + BPW * k);
      
    // Open the output file   
    InputStreamReader oread = null;
    BufferedReader obread = null;
    outputStream  = null;
    output        = null;
    try
      {
      // The output is opened, and its file truncated, before the input is opened. A missing input
      // file therefore still leaves an empty output file.
      outputStream  = new FileOutputStream(outputFilename);
      output        = new PrintWriter(outputStream, true);
      oread = null;  // no longer needed
      obread = null;
      }
    catch (IOException e)
      {
      return("reset: Output File Open Error " + outputFilename);
      }    

    // Open the input File  
    try
      {
      inputStream   = new FileInputStream(inputFilename);
      oread   =     new InputStreamReader(inputStream);
      obread  =     new BufferedReader(oread);
      input         = new StreamTokenizer(obread);
      }
    catch (IOException e)
      {
      return ("reset: Input File Open Error " + inputFilename);
      }  
    return null;
    
    } //  reset




  // read a number
  private double readDblVal ( StreamTokenizer Input) throws SMException
    {
    double dval1 = 0.0;
    // Methods of the StreamTokenizer class
    // nextToken()  -  Attempts to read another token.
    // pushBack()  -  Causes the next call to nextToken to return the current value in ttype (the current token).
    //Variables in the StreamTokenizer class
    // double nval  - If the current token is a number, this field contains the value of that number.
    // ttype  - After a call to nextToken, this field contains the type of the token just read. 
    //              For a single character token, its value is the character value converted to an integer. 
    //              For a quoted string token, its value is the quote character.
    // sval  - If the current token is a word token, this field contains a string giving the characters of the token. 
    //             If the current token is a quoted string token, this field contains the body of the string.
    try
      {
      // Tokens that are not numbers are skipped. StreamTokenizer parses every number as a double.
      Input.nextToken();
      while (Input.ttype != StreamTokenizer.TT_NUMBER)
        if (Input.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
        else Input.nextToken();
      dval1=Input.nval;
      return (dval1);
      } //  try 
    catch (Exception e)
      {  
      throw (new SMException("SM21Model/fileValue: Input Error on FlPt Read"));
      }
    } // readDblVal

  private long readIntVal( StreamTokenizer input) throws SMException
    {
    long val = -1;
    try
      {
      input.nextToken();
      while (input.ttype != StreamTokenizer.TT_NUMBER)
        if (input.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
        else input.nextToken();
      // The cast truncates toward zero, so 3.7 reads as 3 and -3.7 as -3.
      val = (long) input.nval;
      return val;
        } //  try 
    catch (Exception e)
      {  
      throw (new SMException("SM21Model/fileValue: Input Error on Integer Read"));
      }
    } // readIntVal

      //////////////////////////////////////////////
  //// load 
  //// methods
  ////   
  public String load(String moduleFilename, String inputFile, String outputFile)
    { int i, j;
    long limit;
    // Reload both the instruction space and the I/O channels   
    sm22Filename = moduleFilename;     
    inputFilename = inputFile;
    outputFilename = outputFile;

    try
      {
      // The streams are null on the first load. Catching Exception lets the NullPointerException
      // from close pass silently.
      inputStream.close();
      output.flush();
      outputStream.close();
      }
    catch (Exception e) {  }    
   
    // (65536 - 10000) / 8 = 6942 words. Word i sits at byte address START + BPW*i.
    int memwords = (MEMBYTES - START)/BPW; 
    this.mem    = new Mem[memwords];
  
    for (i = 0; i < memwords; i++) //  allocate memory
      mem[i] = new Mem(START + BPW * i);
        
      //  initialize registers
      opcode = -1;   
      offset = -1;
      b0 = START;
   
    //  open and read the sm21 module object file
    FileInputStream moduleStream    = null;
    InputStreamReader oread = null;
    BufferedReader obread = null;
    StreamTokenizer Input           = null;
    try
      {
      moduleStream    = new FileInputStream(sm22Filename);
      oread   =     new InputStreamReader(moduleStream);
      obread  =     new BufferedReader(oread);
      Input           = new StreamTokenizer(obread);
      }
    catch (IOException e)
      { sm22Filename = null; return("load: sm21 Module File Open Error " + moduleFilename);  }
   
    // Read failures inside readIntVal and readDblVal arrive as SMException, not IOException, so
    // they leave load instead of returning the message below.
    try
      {
      int k = 0; // word address for mem      
      this.sp = START;
      long intval = 0;
      this.ep = sp;
      this.pc = ep;
      
    //  load irspace
    int[] v = new int[BPW]; 
    // The module gives a count, then 8 byte values per instruction word. Next come counts and
    // values for integers, then floats, then strings with 8 byte values per word. Each item fills
    // one word, upward from START.
    limit = readIntVal(Input);
    for ( i = 0; i < limit; i++ )
      {
      for (j = 0; j < BPW; j++) v[j] = (int) readIntVal(Input);
      k = (sp - START)/BPW;
      mem[k] = new Mem(sp, 'N', v);
      sp += BPW; 
      }  
    // il marks the end of instruction space, and branch and call targets must lie below it.
    il = sp;    
    // load intspace        
    limit = readIntVal(Input);
    for ( i = 0; i < limit; i++ )
      {
      intval = readIntVal(Input);
      k = (sp - START)/BPW;
      mem[k] = new Mem(sp, 'I', intval);
      sp += BPW; 
      }
    // load fltspace    
    limit = readIntVal(Input);
    double fltval = 0.0;
    for ( i = 0; i < limit; i++ )
      {
      fltval = readDblVal(Input);
      k = (sp - START)/BPW;
      mem[k] = new Mem(sp, 'F', fltval);
      sp += BPW; 
      }
    
    //  load string space     
    limit = readIntVal(Input);
    for ( i = 0; i < limit; i++ )
      {
      for (j = 0; j < BPW; j++) v[j] = (int) readIntVal(Input);
      k = (sp - START)/BPW;
      mem[k] = new Mem(sp, 'S', v );
      sp += BPW; 
      }   

    // initialize the stack pointers
    b1 = sp;
    sp -= BPW;  
    // b2 is -1 until the first call, and 0 after returning to the main program.
    b2 = -1;     // callee frame pointer - token for the default main program
    wpc     = (pc - START)/BPW; 
    bpc     = 0;
    idx = (sp - START)/BPW;
    // Close the RUN File
    moduleStream.close();

      }
    catch (Exception e)
      { try { moduleStream.close(); } catch (IOException x) {}
        sm22Filename = null;
        return("sm21 Module File Reading Error\n Check word/char count\n control data");  }
      
    outputStream  = null;
    output        = null;
    try
      {
      outputStream  = new FileOutputStream(outputFilename);
      output        = new PrintWriter(outputStream, true);
      oread = null;
      obread = null;
      }
    catch (IOException e)
      {
      return("load: Output File Open Error " + outputFilename);
      }
        
      try
      {
      inputStream   = new FileInputStream(inputFilename);
      oread   =     new InputStreamReader(inputStream);
      obread  =     new BufferedReader(oread);
      input         = new StreamTokenizer(obread);
      }
    catch (IOException e)
      {
      return ("load: Input File Open Error " + inputFilename);
      }
    return null;
    } // load
    
    
  ///////////////////////////////////////////////////
  //// Access Methods 
  //// word offset times BPW gives the memory address
  ////
  public long[] getRegisters()
    { long [] registers = new long[5];
    // pc and sp are rebuilt from the word counters, so the display matches wpc, bpc and idx.
    pc = START + wpc*BPW + bpc;
    sp = START + idx*BPW;
    registers[0] =  pc;
    registers[1] =  sp;
    registers[2] =  b0;
    registers[3] =  b1;
    registers[4] =  b2;
    return registers;
    } // getRegisters

  public String getOutputArea()
    {
    return outputAreaText.toString();
    }
    
  public String getInstrSpace()
    {
    String text = "";
      
    if (sm22Filename == null) return "Instruction Space not Loaded";
    
    int limit = (b1-START)/BPW;
    for (int i = 0; i < limit; i++)
      {
      text += mem[i].toString();
      text += "\n";
      }
    if ((limit % 2) == 1) text += "\n";     // add a nudge if odd number
    return text;
    } // getInstrSpace()
  

  /** 
   * getStackSpace - returns the user stack in text format
   */
  public String getStackSpace(int lim)
    {
    String text = "";
    if (sm22Filename == null) return "Stack Empty - No sm21 Module File loaded";
    int repeat = 1;
      // With an empty stack, the first two words above the static area are still shown.
      if (sp < (b1))
        {
        int i = (b1 - START)/BPW;
        text += mem[i].toString();
        if (repeat == 1) text += "\n";
        else text += "  ";
        text += mem[i+1].toString();
        text += "\n";
        text += "Stack Space Empty\n";
        return text;
        }
    int start = ((b1-START)/BPW);
    int limit;
    if (sp < MEMBYTES) limit =  ((sp+BPW-START)/BPW);
    else limit =  ((sp-BPW-START)/BPW);
    // With lim nonzero, at most the last lim+1 words up to the one above the top are shown; lim 10
    // gives 11 lines on a stack that deep.
    if (lim != 0) start = Math.max(start, limit - lim);
    for (int i = start; i <= limit; i = i + repeat)
      {
      text += mem[i].toString();
      if (repeat == 1) text += "\n";
      else text += "  " + mem[i+1].toString() + "\n";
      }
    if (lim != 0) 
      {
      text += "Subset of stack space only \n due to run halted by exception\n";
      }
    return text;
    } // getStackSpace


  //---------------------------------------------------------------
  //  throwFatal
  //---------------------------------------------------------------
  private void throwFatal( String msg ) throws SMException
    {
    throw (new SMException(msg));
    } // throwFatal
    
  //---------------------------------------------------------------
  //  fatal
  //---------------------------------------------------------------
  private void fatal( String msg )
    {
    // fatal declares no exception, so SMException must be unchecked. fatal never returns normally,
    // and the exception leaves execute, run and oneShot to their caller. The reported pc is
    // already past the failing instruction's bytes.
    msg = "sm21Model/execute: " + msg + "\n";
    msg = msg + "  at pc " + pc  +  " and sp " + sp;
    throwFatal(msg);
    } // fatal()
    
  //---------------------------------------------------------------
  //  fatal( msg, location )
  //---------------------------------------------------------------
  private void fatal( String msg, long location )
    {
    msg = "sm21Model/execute: " + msg + "\n";
    msg = msg + "  address " + location + "\n";
    msg = msg + "  at pc " + pc  +  " and sp " + sp;
    throwFatal(msg); 
    } // fatal( msg, location )

  //---------------------------------------------------------------
  //  fatal( msg, location, offset )
  //---------------------------------------------------------------
  private void fatal( String msg, long location, long offset )
    {
    msg = "sm21Model/execute: " + msg + "\n";
    msg = msg + "  address " + location + " offset " + offset + "\n";
    msg = msg + "  at pc " + pc  +  " and sp " + sp;
    throwFatal(msg);
    } // fatal( msg, location, offset )
  }

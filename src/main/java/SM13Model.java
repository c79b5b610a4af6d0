import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

/*--------------------------------------------------------------------------*
 * SM13Model.java
 * SCOPE Machine implementation Version sm13
 *
 * Class SM13 Model
 * 
 * This class will simulate the behavior of an SM13 Machine with
 * the sm13 instruction set.
 *
 *--------------------------------------------------------------------------*/
// implements class SM13Model

public class SM13Model {
  /**
   * Addresses are byte addresses. A word index is (address-START)/BPW, so 10016 is word 2.
   */
  public final static int BPW = 8;      // bytes per word for sm13
  /**
   * Byte address of mem[0]. Every address register is relative to it.
   */
  public final static int START = 10000;
  public final static int MEMBYTES = 65536;

  /*****************************************************************
   *   INSTANCE VARIABLES:
   *       sm13Filename   contains the filename and location for sm13M
   *       inputFilename  contains the filename and location for input
   *       outputFilename contains the filename and location for output
   *       mem            is the virtual memory for sm13 instructions
   *       pc is the instruction address pointing to the next
   *          instruction to be executed
   *       sp is the address pointing to the top of the stack
   *       b0 is the base address for the instruction space
   *       b1 is the base address for the runtime variable space
   *       b2 is the active procedure calling frame address
   *       il is the limit of the instruction address space
   *       ep is the entry point start address
   *       idx is the stack array index of sp
   *       opcode is the current opcode
   *       offset is the current instruction offset value
   *****************************************************************/
  private String sm13Filename,inputFilename,outputFilename;

  private Mem[] mem;

  private int pc = 0;
  private int sp = 0;
  private int b0 = 0;
  private int b1 = 0;
  private int b2 = -1;
  private int wpc = -1;
  private int bpc = -1;
  private int idx = -1;
  private int ep = -1;
  private int il = -1;

  private FileInputStream inputStream; 
  private FileOutputStream outputStream;
  private StreamTokenizer input;
  private PrintWriter output;

  private int opcode = -1;
  private int offset = -1;

/*--------------------------------------------------------------------------*
 * SM13Model Constructor
 *--------------------------------------------------------------------------*/
public SM13Model()
  { sm13Filename  = null;
    inputFilename = null;
    outputFilename = null;
    mem    = null;
  }

/*--------------------------------------------------------------------------*
 * PRIVATE    FETCH       FETCH AN INSTRUCTION
 * Input:       none.
 * Output:      none.
 * Function:    This function fetches an instruction and
 *              updates the program counter.
 * Returns:     returns the next instruction byte.
 * Exceptions:  none.
 *--------------------------------------------------------------------------*/
private int fetchInstrByte() {
  int v = mem[wpc].instrFetch(bpc);     // get instr 
  bpc = (bpc + 1) % BPW;                // increment byte 
  if (bpc==0) wpc++;                    // increment word
  // After byte 7 of word 3, bpc wraps to 0 and wpc becomes 4, giving pc = START+32.
  pc = START+BPW*wpc+bpc;               // program counter
  return v;
}

// Reads the opcode and, depending on it, a 4-, 1- or 2-byte signed offset.
private void fetchInstr() {
  opcode = fetchInstrByte();
  offset = -1;
  // Opcodes 80 and above carry a 4-byte big-endian offset, 41 carries one byte and 42 carries two.
  // Every other opcode leaves offset at -1.
  if (opcode >= 80) {
    long longoffset = 0;
    for (int i=0; i<4; i++) {
      longoffset = 256 * longoffset + fetchInstrByte();
    }
    // Subtracts 2^32 in three steps (2147483647 + 2147483647 + 2 = 4294967296), so each step stays
    // inside long arithmetic. For example, bytes 255,255,255,254 read as 4294967294 and become -2.
    if (longoffset>Integer.MAX_VALUE) {        // unsigned 32-bit to signed
      longoffset -= Integer.MAX_VALUE;
      longoffset -= Integer.MAX_VALUE;
      longoffset -= 2;
    }
    offset = (int)longoffset;
  }
  else if (opcode==41) {
    offset = fetchInstrByte();
    // A byte above 127 is sign-extended. For example, 200 becomes -56.
    if (offset>127) offset -= 256;
  }
  else if (opcode==42) {
    // Java evaluates the left operand first, so the first byte fetched is the high byte. For
    // example, bytes 255,0 give 65280, which becomes -256.
    offset = 256*fetchInstrByte() + fetchInstrByte();
    if (offset>32767) offset -= 65536;
  }
    
}

/*--------------------------------------------------------------------------*
 * PRIVATE    POP    POP AN OPERAND AND RETURN IT
 * Input:       sp and idx               sp and idx point to top of stack.
 * Output:      sp and idx               sp and idx point to second element.
 * Function:    This function returns an Operand pointing to first element.
 * Returns:     the first operand which was popped off the stack.
 *--------------------------------------------------------------------------*/
private Mem pop() {
  Mem m = mem[idx];
  // sp is recomputed from idx before the decrement, so sp and idx stay in step even if they
  // drifted apart.
  sp = START+BPW*idx;
  // The popped slot is replaced with an empty word holding only its address. The returned Mem is
  // the original object.
  mem[idx] = new Mem(sp); //  leave memory empty as a sign of Pop
  idx--;
  sp -= BPW;
  return m;
}

/****************************************************************************
 * The next functions comprise an overloaded push for operands.  They
 * differ in the parameter list only, but are used to typecast the value of
 * the parameter for the pushed operand.  They all write to memory, and update
 * sp and idx.
 ****************************************************************************/
/*--------------------------------------------------------------------------*
 * PRIVATE    PUSH    PUSH AN OPERAND
 * Input:       none.
 * Output:      sp sp                  sp points to new top of stack.
 * Function:    This function pushes an operand onto top of the stack.
 *--------------------------------------------------------------------------*/
private void push(char t, long v0) {
  // idx is incremented before the write, so idx always names the top word and sp = START+8*idx.
  idx++;
  sp = START+BPW*idx;
  mem[idx] = new Mem(sp,t,v0);
}
private void push(char t, int v0) {
  idx++;
  sp = START+BPW*idx;
  mem[idx] = new Mem(sp,t,v0);
}
private void push(char t, double flt) {
  idx++;
  sp = START+BPW*idx;
  mem[idx] = new Mem(sp,t,flt);
}
private void push(char t, int v0, int v1) {
  idx++;
  sp = START+BPW*idx;
  mem[idx] = new Mem(sp,t,v0,v1);
}
private void push(Mem m) {
  idx++;
  sp = START+BPW*idx;
  mem[idx] = new Mem(sp,m);
}

/*--------------------------------------------------------------------------*
 * PRIVATE    EXECUTE    EXECUTES ONE INSTRUCTION STARTING AT PC
 *
 * Input:       the words contained in memory.
 * Output:      the results of executing one instruction
 * Function:    This function fetches and executes one instruction.
 * Returns:     nothing.
 * Exceptions:  SMException on a fatal runtime error.
 * Invokes:     fetch, pop, push.
 *--------------------------------------------------------------------------*/
private void execute() throws SMException {
  int v1 = 0;
  int v2 = 0;
  int v3 = 0;
  int v4 = 0;
  int v5 = 0;
  long w1 = 0;
  long w2 = 0;
  long w3 = 0;
  long result1 = 0;
  double flt1 = 0.0;
  double flt2 = 0.0;
  double fltresult = 0.0;

  // fetchInstr advances pc past the opcode and offset bytes before the instruction runs. JS
  // therefore saves the address of the next instruction.
  fetchInstr();
  switch (opcode) {

    case 0:                             /*  0  HALT                    */
      try { 
        inputStream.close();     // close input file
        output.flush();    // not flush inputStream
        outputStream.close();
      }
      catch (IOException e) {};  // no catch required here
      break;

    case 1:                             /*  1  NOOP                    */
      break;

    case 2:                             /*  2  ABORT                   */
      fatal(" ABORT ");
      break;

    case 3: /*  3  NILI   -- put INTG 0 on stack  */
      push('I',(long)0);
      break;

    case 4: /*  4  F      -- put value 'FALSE' on stack   */
      push('B',0);
      break;
    
    case 5: /*  5  T      -- put value 'TRUE' on stack   */
      push('B',1);
      break;

    case 7: /*  7  TYPE   -- put INTG as FLOT or FLOT as INTG on stack   */
      Mem opnd1 = pop();
      char t = opnd1.getTag();
      if ((t!='I') && (t!='F'))
         fatal("TYPE - not INTG or FLOT");
      if (t=='I')
        push('F',(double)opnd1.getInteger());
      else
        push('I',(long)opnd1.getFloat());
      break;
    
    case 8: /*  8  ITYPE   -- put FLOT as INTG on stack   */
      opnd1 = pop();
      t = opnd1.getTag();
      if ((t!='I') && (t!='F'))
         fatal("ITYPE - not INTG or FLOT");
      if (t=='I')
        push('I',opnd1.getInteger());
      else
        push('I',(long)opnd1.getFloat());
      break;

    case 9: /*  9  FTYPE   -- put value on the stack as FLOT   */
      opnd1 = pop();
      t = opnd1.getTag();
      if ((t!='I') && (t!='F'))
         fatal("FTYPE - not INTG or FLOT");
      if (t=='I')
        push('F',(double)opnd1.getInteger());
      else
        push('F',opnd1.getFloat());
      break;

    case 11: /*  11  A       ADD             */
      opnd1 = pop();
      Mem opnd2 = pop();
      t = opnd1.getTag();
      char t2 = opnd2.getTag();
      if ((t!='I') && (t!='F'))
         fatal("A - not INTG or FLOT");
      if ((t2!='I') && (t2!='F'))
         fatal("A - not INTG or FLOT");
      if (t=='I')             // Get values of tags
        {
          w1 = opnd1.getInteger();
          flt1 = w1; 
        }
      else                       
        flt1 = opnd1.getFloat();
      if (t2=='I') 
        {
          w2 = opnd2.getInteger();
          flt2 = w2;
        }
      else
        flt2 = opnd2.getFloat();
      // If either operand is FLOT, the whole operation is done in double and a FLOT is pushed.
      if ((t=='I') && (t2=='I'))
        {
          result1 = w1 + w2;
          push('I',result1);
        }
      else
        {
           fltresult = flt1 + flt2;
           push('F',fltresult);
        }  
      break;

    case 12: /* 12  S   SUB  */
      opnd1 = pop();
      opnd2 = pop();
      t = opnd1.getTag();
      t2 = opnd2.getTag();
      if ((t!='I') && (t!='F'))
         fatal("S - not INTG or FLOT");
      if ((t2!='I') && (t2!='F'))
         fatal("S - not INTG or FLOT");
      if (t=='I')
        {
          w1 = opnd1.getInteger();
          flt1 = w1; 
        }
      else                       
        flt1 = opnd1.getFloat();
      if (t2=='I') 
        {
          w2 = opnd2.getInteger();
          flt2 = w2;
        }
      else
        flt2 = opnd2.getFloat();
      if ((t=='I') && (t2=='I'))
        {
          // opnd1 was on top, so it is the right operand. Pushing 7 then 3 and executing S gives
          // 4.
          result1 = w2 - w1;            // reversed order
          push('I',result1);
        }
      else
        {
           fltresult = flt2 - flt1;     // reversed order
           push('F',fltresult);
        }  
      break;
      
    case 13: /* 13  M   MULT  */
      opnd1 = pop();
      opnd2 = pop();
      t = opnd1.getTag();
      t2 = opnd2.getTag();
      if ((t!='I') && (t!='F'))
         fatal("M - not INTG or FLOT");
      if ((t2!='I') && (t2!='F'))
         fatal("M - not INTG or FLOT");
      if (t=='I')            
        {
          w1 = opnd1.getInteger();
          flt1 = w1; 
        }
      else                       
        flt1 = opnd1.getFloat();
      if (t2=='I') 
        {
          w2 = opnd2.getInteger();
          flt2 = w2;
        }
      else
        flt2 = opnd2.getFloat();
      if ((t=='I') && (t2=='I'))
        {
          result1 = w1 * w2;            
          push('I',result1);
        }
      else
        {
           fltresult = flt1 * flt2;
           push('F',fltresult);
        }  
      break;

    case 14: /* 14  D   DIV  */
      opnd1 = pop();
      opnd2 = pop();
      t = opnd1.getTag();
      t2 = opnd2.getTag();
      if ((t!='I') && (t!='F'))
         fatal("D - not INTG or FLOT");
      if ((t2!='I') && (t2!='F'))
         fatal("D - not INTG or FLOT");
      if (t=='I')             
        {
          w1 = opnd1.getInteger();
          flt1 = w1; 
        }
      else                       
        flt1 = opnd1.getFloat();
      if (t2=='I') 
        {
          w2 = opnd2.getInteger();
          flt2 = w2;
        }
      else
        flt2 = opnd2.getFloat();
      if ((t=='I') && (t2=='I'))
        {
          if (w1==0) fatal("D - Divide by zero error");
          result1 = w2 / w1;            // reversed order
          push('I',result1);
        }
      else
        {
           fltresult = flt2 / flt1;     // reversed order
           push('F',fltresult);
        }  
      break;

    case 15: /* 15  REM   Modulus  */  // Integers only
      opnd1 = pop();
      opnd2 = pop();
      w1 = opnd1.getInteger();          // Integers only
      w2 = opnd2.getInteger();
      if (w1==0) fatal("REM - Modulo by zero error");
      // Java's % takes the sign of the dividend. For example, -7 REM 3 gives -1.
      result1 = w2 % w1;  // reflected order
      push('I',result1);
      break;

    case 16: /* 16  Pow  */
      opnd1 = pop();
      opnd2 = pop();
      t = opnd2.getTag();
      if ((t!='I') && (t!='F'))
         fatal("POW - not INTG or FLOT");
      if (t=='I')               // Next integer power
        {
          w1 = opnd1.getInteger();             
          w2 = opnd2.getInteger();
          if (w1<0) fatal("POW - negative exponent\n  "+w2+"^"+w1);
          // Top is the exponent and the word below it is the base. Base 2 with exponent 10 gives
          // 1024, and exponent 0 gives 1. Products past the long range wrap silently.
          result1 = 1;
          try {
            for (int i=0; i<((int)w1); i++)
              result1 *= w2;                
          }
          catch (Exception e) {result1=1;}
          push('I',result1);
        }
      else       // Next FLOT power            
        {
          w1 = opnd1.getInteger();             
          flt1 = opnd2.getFloat();
          if (w1<0) fatal("POW - negative exponent\n  "+flt1+"^"+w1);
          fltresult = 1;
          try {
          for (int i=0; i<((int)w1); i++)
             fltresult *= flt1;     
          }
          catch (Exception e) {fltresult=1;}
          push('F',fltresult);
        }
      break;

    case 17: /* 17  CHGS   change sign */
      opnd1 = pop();
      t = opnd1.getTag();
      if ((t!='I') && (t!='F'))
         fatal("CHGS - not INTG or FLOT");
      if (t=='I') {
        w1 = opnd1.getInteger();
        // Negating Long.MIN_VALUE yields Long.MIN_VALUE again. The same holds for ABS.
        push('I',-w1);
      }
      else {
        flt1 = opnd1.getFloat();
        push('F',-flt1);
      }
      break;

    case 18: /* 18  ABS   Absolute Value */
      opnd1 = pop();
      t = opnd1.getTag();
      if ((t!='I') && (t!='F'))
         fatal("ABS - not INTG or FLOT");
      if (t=='I') {
        w1 = opnd1.getInteger();
        if (w1<0) w1 = -w1;
        push('I',w1);
      }
      else {
        flt1 = opnd1.getFloat();
        if (flt1<0) flt1 = -flt1;
        push('F',flt1);
      }
      break;

    case 21: /* 21  GTR */
    case 22: /* 22  GEQ */
    case 23: /* 23  LSS */
    case 24: /* 24  LEQ */
    case 25: /* 25  EQL */
    case 26: /* 26  NEQ */
      // Only one operand is popped. The outcome depends only on its sign, so each test compares
      // that value with zero.
      opnd2 = pop();
      t2 = opnd2.getTag();
      if ((t2!='I') && (t2!='F'))
         fatal("Relational - not INTG or FLOT");
      if (t2=='I') 
        {
          w2 = opnd2.getInteger();
          if (w2<0) v1 = -1;
          else if (w2>0) v1 = 1;
          else v1 = 0;
        }
      else
        {
          flt2 = opnd2.getFloat();
          if (flt2<0) v1 = -1;
          else if (flt2>0) v1 = 1;
          else v1 = 0;
          // For FLOT, EQL and NEQ treat anything within 0.000001 of zero as zero, and NEQ treats
          // anything outside that band as nonzero. The other tests use the exact sign.
          if ((opcode==25 || opcode==26) && (flt2<0.000001) && (flt2>-0.000001))
            v1 = 0;
          if ((opcode==26) && ((flt2>0.000001)||(flt2<-0.000001)))
            v1 = 1;
        }
      switch (opcode) {
        case 21:  if (v1>0) v1=1; else v1=0; break;  // >
        case 22:  if (v1>=0) v1=1; else v1=0; break; 
        case 23:  if (v1<0) v1=1; else v1=0; break;
        case 24:  if (v1<=0) v1=1; else v1=0; break; 
        case 25:  if (v1==0) v1=1; else v1=0; break;
        case 26:  if (v1!=0) v1=1; else v1=0; break;
      }
      push('B',v1);
      break;

    case 31: /*CONJ */
      opnd1 = pop();
      opnd2 = pop();
      v1 = opnd1.getBoolean();
      v2 = opnd2.getBoolean();
      if ((v1==1)&&(v2==1)) v1 = 1;
      else v1 = 0;
      push('B',v1);
    break;

    case 32: /*DISJ */
      opnd1 = pop();
      opnd2 = pop();
      v1 = opnd1.getBoolean();
      v2 = opnd2.getBoolean();
      if ((v1==0)&&(v2==0)) v1 = 0;
      else v1 = 1;
      push('B',v1);
    break;

    case 33: /*XOR */
      opnd1 = pop();
      opnd2 = pop();
      v1 = opnd1.getBoolean();
      v2 = opnd2.getBoolean();
      if (((v1==0)&&(v2==1)) || ((v1==1)&&(v2==0))) v1 = 1;
      else v1 = 0;
      push('B',v1);
    break;

    case 34: /*NEG */
      opnd1 = pop();
      v1 = opnd1.getBoolean();
      if (v1==0) v1 = 1;
      else v1=0;
      push('B',v1);
    break;

    case 35: /*BT */
      opnd1 = pop();
      opnd2 = pop();
      v1 = opnd1.getBoolean();
      v2 = opnd2.getAddress();
      // The target is checked against [ep, il) before the condition is tested, so even a branch
      // that is not taken aborts on a bad address.
      if ((v2<ep) || (v2>=il))
         fatal("BT Branch out of bounds "+v1);
      if (v1==1)
        {
          pc = v2;
          // Word and byte positions are rebuilt from the byte address. pc%BPW equals the byte
          // within the word only because START (10000 = 8*1250) is a multiple of BPW.
          wpc = (pc-START)/BPW;
          bpc = pc%BPW;
        }
    break;

    case 36: /*BF */
      opnd1 = pop();
      opnd2 = pop();
      v1 = opnd1.getBoolean();
      v2 = opnd2.getAddress();
      if ((v2<ep) || (v2>=il))
         fatal("BF Branch out of bounds ",v2);
      if (v1==0)
        {
          pc = v2;
          wpc = (pc-START)/BPW;
          bpc = pc%BPW;
        }
    break;

    case 37: /*BR */
      opnd1 = pop();
      v1 = opnd1.getAddress();
      if ((v1<ep) || (v1>=il))
         fatal("BR Branch out of bounds ",v1);
      pc = v1;
      wpc = (pc-START)/BPW;
      bpc = pc%BPW;
    break;

    case 41: /*  LCI 1-byte  */
    case 42: /*  LCI 2-bytes */
      long immVal = offset;
      push('I',immVal);
      break;

    case 40: /* L  -- value rather than address  */
      opnd1 = pop();
      v1 = opnd1.getAddress();
      v2 = (v1-START)/BPW;
      opnd2 = mem[v2];
      t = opnd2.getTag();
      // Code, strings, undefined words and marks cannot be loaded as values. Anything else is
      // pushed as a copy through push(Mem).
      if ((t=='U') || (t=='N') || (t=='S') || (t=='M'))
        fatal("L loading invalid type",v1);
      push(opnd2);
      break;

    case 43: /* 43 ST   Assignment  */
      // The value is on top and the target address is below it. The target must lie in [b1, sp],
      // and only INTG, FLOT and BOOL values can be stored.
      opnd1 = pop();  // VALUE
      opnd2 = pop();  // TARGET ADDRESS 
      t = opnd1.getTag();
      v2 = opnd2.getAddress();
      if ((v2<b1) || (v2>sp))
        fatal("ST - Target out of bounds ",v2);
      v3 = (v2-START)/BPW;
      if (t=='I') 
        {
        w1 = opnd1.getInteger();
        mem[v3] = new Mem(v2,'I',w1);
        }           
      else if (t=='F') {
        flt1 = opnd1.getFloat();
         mem[v3] = new Mem(v2,'F',flt1);
      }
      else if (t=='B') {
         v1 = opnd1.getBoolean();
        mem[v3] = new Mem(v2,'B',v1);
      }
      else
        fatal("ST -  Value not INTG or FLOT or BOOL");
      break;

   case 51: /* 51 ALLOCATE */
        // Reserves one word without writing it, so the slot keeps whatever it held.
        idx += 1;
        sp += BPW;
        break;

   case 52:
        opnd1 = pop();
        v1 = (int)opnd1.getInteger();     // allocate vmem
        if (v1<=0) 
            fatal("ALLOC - Non-positive argument\n  "+"block size of "+v1);
        idx += v1;
        sp = START + BPW*idx;
        break;

   case 53:
        opnd1 = pop();                     // size
        opnd2 = pop();                     // address of arr desc
        v1 = (int)opnd1.getInteger();
        if (v1<=0) 
            fatal("ARRAY - Non-positive argument\n  "+"array size of "+v1);
        v2 = opnd2.getAddress();
        if ((v2<b1)||(v2>sp))
           fatal("ARRAY address for descriptor out of bounds",v2);
        v3 = (v2-START)/BPW;
        // The descriptor records the element count and the first reserved word, sp+8. For example,
        // sp = 10400 and size 3 give elements at 10408, 10416 and 10424, and the new sp is 10424.
        mem[v3] = new Mem(v2,'D',v1,sp+BPW);   // array descriptor
        idx += v1;                           // allocate vmem
        sp = START + BPW*idx;
        break;

   case 54: /* 54  INDEX  */
        opnd1 = pop();    // element index 
        opnd2 = pop();    // address of descriptor
        v1 = (int)opnd1.getInteger();
        v2 = opnd2.arraySize();
        v3 = opnd2.arrayAddress();
        if ((v1<0)||(v1>=v2))
           fatal("INDEX outside array\n element "+v1+" size "+v2);
        // Each element is one word. For example, index 2 from base 10408 gives 10424.
        v4 = v3 + BPW*v1;
        push('A',v4);
        break;

   case 55: /* 55  SIZE */
        opnd1 = pop();    // address of variable
        w1 = opnd1.arraySize();
        push('I',w1);
      break;

   case 56: /* 56  DUP */
        // Popping once and pushing twice leaves two copies on top.
        opnd1 = pop();    // address of variable
        push(opnd1);
        push(opnd1);
        break;

   case 60: /* 60  LFI  -- read FLOT value from input */
        flt1= readDblVal(input);
        push('F',flt1);
        break;

   case 61: /* 61  LII  -- read INTG value from input */
        w1= readIntVal(input);
        push('I',w1);
        break;

    case 62: /* 62  VALPR     -- print INTG or FLOT value to output */
        opnd1 = pop();
        t = opnd1.getTag();
        if ((t!='I') && (t!='F'))
         fatal("VALPR - not INTG or FLOT");
        if (t=='I')
          {
              w1 = opnd1.getInteger();
              output.print(" "+w1);
          }
        else
          {
              flt1 = opnd1.getFloat();
              output.print(" "+flt1);
          }
        break;

    case 63: /* 63  STRPR     -- print string to output */
        opnd1 = pop();
        v1 = opnd1.getAddress();
        if ((v1<b0) || (v1>=b1))
           fatal("STRPR out of bounds",v1);
        v2 = (v1-START)/BPW;
        v3 = v1%BPW;
        char ch = mem[v2].getCharacter(v3);
        // Printing stops at the first 0 character, following the string across word boundaries as
        // the byte index wraps.
        while (ch != 0)
        {
          output.print(ch);
          v3 = (v3+1)%BPW;
          if (v3 == 0) v2 = v2+1;
          ch = mem[v2].getCharacter(v3);
        }  
        break;

    case 64: /* 64  CHRPR    -- print char of string to output */
        opnd1 = pop();
        v1 = opnd1.getAddress();
        if ((v1<b0) || (v1>=b1))
           fatal("CHRPR out of bounds",v1);
        v2 = (v1-START)/BPW;
        v3 = v1%BPW;
        ch = mem[v2].getCharacter(v3);
        if (ch != 0)
           output.print(ch);
        break;

    case 65: /* 65 PAGE  --- skip to next line */
        output.println();
        break;

    case 66: /* 66 SPACE  --- blank character */
        output.print(" ");
        break;

    case 70: /* 70 RVAL */
        if (b2 <= 0)
          fatal("RVAL outside procedure/function");
        v1 = (b2-START)/BPW;        // top of frame
        opnd1 = mem[v1+1];
        v2 = (int)opnd1.getInteger();
        // The count word sits just above the mark, and the return slot lies count+1 words below
        // the mark. For example, a mark at word 100 with count 3 gives slot 96.
        v1 = v1-v2-1;               // address
        opnd2 = pop();
        t = opnd2.getTag();    // Value 
        if ((t!='I') && (t!='F') && (t!='B'))
          fatal("RVAL - not INTG or FLOT or BOOL");
        if (t=='I') {
          w3 = opnd2.getInteger();
          mem[v1] = new Mem(START+BPW*v1,'I',w3);
          }
        else if (t=='F') {
          flt1 = opnd2.getFloat();
          mem[v1] = new Mem(START+BPW*v1,'F',flt1);
          }
        else {
          v3 = opnd2.getBoolean();
          mem[v1] = new Mem(START+BPW*v1,'B',v3);
          }
        break;

    case 71: /* 71 RETN */
        if (b2 <= 0)
          fatal("RETN outside procedure/function");
        // The loop pops until the word below the top is the mark, so the last word popped is the
        // count pushed by JS.
        do
          {opnd1 = pop();
          } while (mem[idx].getTag()!='M');
        v3 = (int)opnd1.getInteger();     // number of pops
        opnd2 = pop();
        v1 = opnd2.callFrame();
        v2 = opnd2.callAddress();
        // Removes count more words below the mark. With the mark at word 100 and count 3, words
        // 99, 98 and 97 go, leaving word 96 (the RVAL slot) on top.
        for (int i=0; i<v3; i++)
                opnd1 = pop();
        pc = v2;
        wpc = (pc-START)/BPW;
        bpc = pc%BPW;
        b2 = v1;
        break;

   case 72: /* 72 JS */
        opnd1 = pop();                  // address of procedure
        opnd2 = pop();                  // ADJUST VALUE == #args+1
        result1 = opnd2.getInteger();
        v1 = opnd1.getAddress();
        v2 = pc;
        // Top level is saved as 0 rather than -1, so after RETN the restored b2 still fails the b2
        // <= 0 checks used to detect "no active call".
        if (b2==-1) b2=0;
        v3 = b2;
        if ((v1<ep) || (v1>=il))
           fatal("JS 2 out of bounds ",v2);
        // The mark holds the caller's b2 and the return pc. pc already points past this JS
        // instruction.
        push('M',v3,v2);   // Mark stack
        // b2 is set after the push, so it addresses the mark word itself. RVAL, RETN and LV/LA 2
        // all index from it.
        b2 = sp;
        push('I',result1);
        pc = v1;
        wpc = (pc-START)/BPW;
        bpc = pc%BPW;
        break;

    case 80: /* 80  LV 0  -- load value at address b0+offset */
        v1 = b0+offset;
        if ((v1<b0) || (v1>=b1))
          fatal("LV 0 out of bounds ",v1);
        v2 = (v1-START)/BPW;
        opnd2 = mem[v2];
        t = opnd2.getTag();
        // LV also rejects 'A', unlike L.
        if ((t=='U') || (t=='N') || 
                        (t=='S') || (t=='A') || (t=='M'))
          fatal("LV 0 loading invalid type",v1);
        push(opnd2);
        break;

    case 81: /* 81  LV 1  */
        v1 = b1+offset;                 // address
        if (v1<b1) fatal("LV 1 out of bounds ",v1);
        if (b2 > 0) {                   // Active procedure
          // Scans up from b1 to the lowest mark, which belongs to the first call. Globals are then
          // limited to the words below that frame's count area.
          v4 = (b1-START)/BPW;
          while (mem[v4].getTag()!='M') v4++;
          opnd1 = mem[v4+1];
          v5 = (int)opnd1.getInteger();     // number of locals
          // For example, a mark at word 100 with count 3 gives an upper limit of START+8*96.
          v3 = START + BPW*(v4-v5-1);     // address of b2/x
        }
        else {
        v3 = sp;
        }
        if (v1>v3) fatal("LV 1 out of bounds ",v1);
        v2 = (v1-START)/BPW;
        opnd2 = mem[v2];
        t = opnd2.getTag();
        if ((t=='U') || (t=='N') || 
                        (t=='S') || (t=='A') || (t=='M'))
          fatal("LV 1 loading invalid type",v1);
        push(opnd2);
        break;

    case 82: /* 82  LV 2 */
        v1 = b2+offset;
        if (b2 <= 0) fatal("LV 2 no active call",v1);
        v2 = (b2-START)/BPW;     // Pointer to Mstack
        opnd1 = mem[v2+1];
        v3 = (int)opnd1.getInteger();
        // This is the lowest address of the current frame's window. For example, b2 = 10800 with
        // count 3 gives 10776, so offsets are normally negative.
        result1 = b2-BPW*v3;
        if ((v1<result1) || (v1>sp))
          fatal("LV 2 out of bounds ",v1);
        v2 = (v1-START)/BPW;
        opnd2 = mem[v2];
        t = opnd2.getTag();
        if ((t=='U') || (t=='N') || 
                        (t=='S') || (t=='A') || (t=='M'))
          fatal("LV 2 loading invalid type");
        push(opnd2);
        break;

    case 90: /* 90  LA 0 */
        v1 = b0+offset;
        if ((v1<b0) || (v1>=b1)) fatal("LA 0 out of bounds ",v1);
        push('A',v1);
        break;

    case 91: /* 91  LA 1  */
        v1 = b1+offset;                 // address
        if (v1<b1) fatal("LA 1 out of bounds ",v1);
        if (b2 > 0) {                   // Active procedure
          v4 = (b1-START)/BPW;
          while (mem[v4].getTag()!='M') v4++;
          opnd1 = mem[v4+1];
          v5 = (int)opnd1.getInteger();     // number of locals
          v3 = START + BPW*(v4-v5-1);     // address of b2/x
        }
        else {
        v3 = sp;
        }
        if (v1>v3) fatal("LA 1 out of bounds ",v1);
        push('A',v1);
        break;

    case 92: /* 92  LA 2 */
        v1 = b2+offset;
        if (b2 <= 0) fatal("LA 2 out of bounds ",v1);
        v2 = (b2-START)/BPW;     // Pointer to Mstack
        opnd1 = mem[v2+1];
        v3 = (int)opnd1.getInteger();
        result1 = b2-BPW*v3;
        if ((v1<result1) || (v1>sp))
          fatal("LA 2 out of bounds ",v1);
        push('A',v1);
        break;

    default:
        fatal("invalid opcode ",opcode,offset);
        break;
  }
}

/*--------------------------------------------------------------------------*
 * PUBLIC   run        RUN the program in memory
 * Function:   Run the completed code in memory from begin to end, assuming
 *             everything in memory is correctly formed.  If opcode value
 *             reads 0, then instruction at pc is HALT; execution is complete.
 * Input:       sm13Filename
 * Returns:    null if ran, otherwise an error message
 * Invokes:    execute.
 *--------------------------------------------------------------------------*/
public String run()
   {
   if (sm13Filename==null)
            return "SM13 Module File not loaded";
   // After HALT (opcode 0), only reset or load makes the machine runnable again.
   if (opcode==0)  // stopped at HALT; wait till Reset to continue
            return "Already at HALT - press Reset";
      while (opcode!=0)
        {
        // SMException from execute is not caught here and reaches the caller.
        execute();
        }
  try {                    // Finish the HALT (close files)             
       inputStream.close();     
       outputStream.flush();
       outputStream.close();
  }
  catch (IOException e) {return "run: Error while closing files"; }  
  return null;
}  //  of run

public String oneShot()
   {  
   if (sm13Filename==null)
            return "SM13 Module File not loaded";
   if (opcode==0)  // stopped at HALT; wait till Reset to continue
            return "Program has reached a HALT instruction.";
   execute(); // execute the next instruction
   return null;
  }  //  of oneShot

/*--------------------------------------------------------------------------*
 * public    reset    RESTARTS sm13 module at entry point with new files
 * Input:       sm13 module, input and output filenames
 * Output:      none
 * Function:    This resets the registers.
 * Returns:     null, or an error message
 * Exceptions:  none.
 * Invokes:     none.
 *--------------------------------------------------------------------------*/
public String reset(String fn1,String fn2, String fn3)
{
  if (sm13Filename==null)
            return "No SM13 Module File loaded yet";
  if (!sm13Filename.equals(fn1))
            return "SM13 Module Filename has changed";
    // Same sm13 file, check for new input or output filenames
  inputFilename  = fn2;
  outputFilename = fn3;
  try {                    // Finish the HALT (close files)             
        inputStream.close();     
        output.flush();
        outputStream.close();
        }
  catch (Exception e) {};
  pc    = ep;            // start again at entry point
  wpc   = (pc-START)/BPW;
  bpc   = 0;
  // An empty stack is one word below b1, which getStackSpace reports as "Stack Space Empty".
  sp    = b1-BPW;
  b2    = -1;
  idx   = (sp-START)/BPW;
  opcode= -1;
  offset= -1;
  // Every word above the new top is cleared. The program and constants below b1 stay as
  // loaded.
  for (int k=idx+1; k<mem.length; k++) // clean out used vmem
    if (mem[k].getTag()!='U')
      mem[k] = new Mem(START+BPW*k);
  InputStreamReader isr = null;
  BufferedReader buf    = null;

  outputStream = null;   // re-open PrintStream
  output = null;
  try {                    
        outputStream = new FileOutputStream(outputFilename); 
        output = new PrintWriter(outputStream,true);
        isr = null;
        buf = null;
        }
  catch (IOException e) { return 
        "reset: Output File Open Error "+outputFilename;}
  try {                    // open new input stream
        inputStream = new FileInputStream(inputFilename);
        isr = new InputStreamReader(inputStream);
        buf = new BufferedReader(isr);
        input = new StreamTokenizer(buf);
        return null;
        }
  catch (IOException e) { return 
        "reset: Input File Open Error "+inputFilename;}
}

private double readDblVal(StreamTokenizer r) throws SMException {
    double dval1 = 0;
  try {
    r.nextToken();
    while(r.ttype != StreamTokenizer.TT_NUMBER)
        if (r.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
        else r.nextToken();
    dval1 = r.nval;
    }
  catch (Exception e) {
        throw new SMException(
          "SM13Model/fileValue: Input Error on FlPt Read");
     }
  return dval1;
}

private long readIntVal(StreamTokenizer r) throws SMException {
    long val = -1;
  try {
    r.nextToken();
    while(r.ttype != StreamTokenizer.TT_NUMBER)
        if (r.ttype == StreamTokenizer.TT_EOF) throw new IOException("end of file");
        else r.nextToken();
    // The cast truncates toward zero, so 3.9 becomes 3. Non-numeric tokens before the number are
    // skipped.
    val = (long)r.nval;
    }
  catch (Exception e) {
        throw new SMException(
          "SM13Model/fileValue: Input Error on Integer Read");
     }
  return val;
}

/*--------------------------------------------------------------------------*
 * public    load    LOADS sm13M file into class store space
 * Input:       sm13 module, input and output filenames
 * Output:      locations in store space
 * Function:    This reads sm13M file and loads it into memory. 
 *              The pc is set at the ENTRYPOINT.
 *              The mem array is cleared before loading.
 * Returns:     null, or an error message
 * Exceptions:  none.
 * Invokes:     none.
 *--------------------------------------------------------------------------*/
public String load(String fn1,String fn2,String fn3)
   {
   sm13Filename = fn1;
   inputFilename = fn2;
   outputFilename = fn3;
   // On the first load both streams are null. The resulting NullPointerException is absorbed by
   // the catch.
   try {                    // Finish the HALT (close files)             
        inputStream.close();     
        output.flush();
        outputStream.close();
    }
   catch (Exception e) {};
   // 6942 words of 8 bytes span START to START+55536 = 65536, which is MEMBYTES.
   int memwords = 6942;
   mem  = new Mem[memwords];
   for (int i=0; i<memwords; i++)
            mem[i] = new Mem(START+BPW*i);
   opcode= -1;
   offset= -1;
   b0    = START;
   FileInputStream is = null;
   InputStreamReader isr = null;
   BufferedReader buf    = null;
   StreamTokenizer rdr = null;
   try {
     is = new FileInputStream(sm13Filename);
     isr = new InputStreamReader(is);
     buf = new BufferedReader(isr);
     rdr = new StreamTokenizer(buf);
   }
   catch (IOException e) {
            sm13Filename = null;
            return "load: SM13 Module File Open Error "+fn1;}
   try {
      sp = START;                // START
      long intval   = 0;
      ep = sp;                   // ENTRY_PT
      pc = ep;
      int[] v = new int[BPW];
      int k = 0;
      long limit = readIntVal(rdr);  // Instruction Limit
      // Each section is preceded by its word count and laid out in this order: instructions, INTG
      // constants, FLOT constants, strings. For example, 4 instruction words give il = 10032, and
      // the first constant goes at 10032.
      for (int i=0; i<limit; i++)
            {
            for (int j=0; j<BPW; j++)
              v[j] = (int)readIntVal(rdr);
            k = (sp-START)/BPW;
            mem[k] = new Mem(sp,'N',v);
            sp += BPW;
            }
      il = sp;                   // Entry_Pt+Instruction Limit
      limit = readIntVal(rdr);  // Integers Limit
      for (int i=0; i<limit; i++)
            {
            intval = readIntVal(rdr);
            k = (sp-START)/BPW;
            mem[k] = new Mem(sp,'I',intval);
            sp += BPW;
            }
      double fltval=0;
      limit = readIntVal(rdr);  // Floats Limit
      for (int i=0; i<limit; i++)
            {
            fltval = readDblVal(rdr);
            k = (sp-START)/BPW;
            mem[k] = new Mem(sp,'F',fltval);
            sp += BPW;
            }
      limit = readIntVal(rdr);  // String Limit
      for (int i=0; i<limit; i++)
            {
            for (int j=0; j<BPW; j++)
              v[j] = (int)readIntVal(rdr);
            k = (sp-START)/BPW;
            mem[k] = new Mem(sp,'S',v);
            sp += BPW;
            }
      // Runtime variables begin right after the string constants.
      b1 = sp;                   // Vars_Pt
      // The stack starts empty, one word below b1.
      sp -= BPW;
      b2 = -1;
      wpc = (pc-START)/BPW;
      bpc = 0;
      idx = (sp-START)/BPW;
      is.close();
   }
   catch (Exception e) {
          try { is.close(); } catch (IOException x) {}
          sm13Filename = null;
          return 
          "SM13 Module File Reading Error\n Check word/char count\n control data"; }

  outputStream = null;   // Open PrintStream
  output = null;
  try {                    
        outputStream = new FileOutputStream(outputFilename); 
        output = new PrintWriter(outputStream,true);
        isr = null;
        buf = null;
        }
  catch (IOException e) { return 
        "load: Output File Open Error "+outputFilename;}
  try {
        inputStream = new FileInputStream(inputFilename);
        isr = new InputStreamReader(inputStream);
        buf = new BufferedReader(isr);
        input = new StreamTokenizer(buf);
        return null;
        }
  catch (IOException e) { return 
        "load: Input File Open Error "+inputFilename;}
}

/*--------------------------------------------------------------------------*
 * PUBLIC      getRegisters    GET THE REGISTER VALUES
 * Input:       none.
 * Returns:     an array of [pc,sp,b0,b1,b2]
 *--------------------------------------------------------------------------*/
public long[] getRegisters() {
   long[] v = new long[5];
   // pc and sp are rebuilt from wpc/bpc and idx, so the returned values match the counters that
   // execution actually uses.
   pc  = START+wpc*BPW+bpc;
   sp  = START+idx*BPW;
   v[0]=pc; v[1]=sp; v[2]=b0; v[3]=b1; v[4]=b2;
   return v;
}

/*--------------------------------------------------------------------------*
 * PUBLIC      getInstrSpace     GET THE VIRTUAL INSTRUCTION SPACE
 * Input:       none.
 * Returns:     printed instruction space limited by b1
 *--------------------------------------------------------------------------*/
public String getInstrSpace() {
   String s = "";
   if (sm13Filename==null)
            return "Instruction Space not Loaded";
   int limit = (b1-START)/BPW;
   for (int i=0; i<limit; i++) 
     {
       s+= mem[i].toString();
       s+="\n";
     }
   if (limit%2 == 1) s+="\n";
   return s;
}

/*--------------------------------------------------------------------------*
 * PUBLIC      getStackSpace     GET THE VIRTUAL STACK SPACE
 * Input:       lim  number of words below the top to show, 0 for all.
 * Returns:     printed stack space as strings
 *--------------------------------------------------------------------------*/
public String getStackSpace(int lim) {
   String s = "";
   if (sm13Filename==null)
            return "Stack Empty - No SM13 Module File loaded";
   int step = 1;
   if (sp<b1) 
     {
       int undef = (b1-START)/BPW;
       s+= mem[undef].toString();
       if (step == 1) s+="\n";
       else s+="  ";
       s+= mem[undef+1].toString();
       s+="\n";
       s+="Stack Space Empty\n";
       return s;
     }
   int start = (b1-START)/BPW;
   int limit;
   if (sp<MEMBYTES) limit = (sp+BPW-START)/BPW;
   else
      limit = (sp-BPW-START)/BPW;
   // A nonzero lim shows at most lim+1 words ending at the top, from the stack's first word.
   if (lim != 0) start = Math.max(start, limit - lim);
   for (int i=start; i<=limit; i+=step) 
     {
       s+= mem[i].toString();
       if (step == 1) s+="\n";
       else s+="  "+mem[i+1].toString()+"\n";
     }
   if (lim != 0) s+=
       "Subset of stack space only \n due to run halted by exception\n";
   return s;
}
/*--------------------------------------------------------------------------*
 * CATCHER    THROWS EXCEPTION IF ANY FATAL ERRORS ARE FOUND
 * Input:       msg is the String message.
 * Function:    reports fault to higher level as an exception
 * Returns:     shouldn't.
 * Exceptions:  SMException carrying the message.
 *--------------------------------------------------------------------------*/
private void throwFatal(String msg) throws SMException
   {  throw new SMException(msg);
   }

/*--------------------------------------------------------------------------*
 * fatal    THROWS FATAL EXCEPTION WRAPPING STRING
 * Input:       msg is the String message.
 * Function:    wrap in locator and invoke throwFatal(msg)
 * Returns:     shouldn't.
 * Exceptions:  SMException carrying the message.
 *--------------------------------------------------------------------------*/
private void fatal(String msg) {
  // Every message names the pc and sp at the time of the failure.
  msg = "SM13Model/execute: "+msg+"\n";
  msg += "  at pc "+pc+" and sp "+sp;
  throwFatal(msg);
}

private void fatal(String msg,long v1) {
  msg = "SM13Model/execute: "+msg+"\n";
  msg += "  address "+v1+"\n";
  msg += "  at pc "+pc+" and sp "+sp;
  throwFatal(msg);
}

private void fatal(String msg, long v1, long v2) {
  msg = "SM13Model/execute: "+msg+"\n";
  msg += "  address "+v1+" offset "+v2+"\n";
  msg += "  at pc "+pc+" and sp "+sp;
  throwFatal(msg);
}

} // of class SM13Model

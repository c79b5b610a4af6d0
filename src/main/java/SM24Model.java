import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

/**
 *  The SM24Model class simulates the execution of the sm21Program.
 */
public class SM24Model {

  // Use of Memory Constants
  public static final int  BPW     = 8;     // bytes per word
  /**
   * START is a multiple of BPW (10000 = 8 * 1250), so address % BPW gives the byte within a word
   * and (address - START)/BPW gives its index in mem. Word i always lives at address START + 8*i.
   */
  public static final int  START   = 10000; // first memory address
  public static final int  MEMBYTES = 65536;  // max # of memory bytes


  private String sm22Filename;  // name of SM21 Module File to be executed
  private String inputFilename;  // name of Input Data File
  private String outputFilename;  // name of Output Data File
                                
                                // modified by load and execute operations

  private Mem[] mem                            ;  // memory
  private int   pc               = 0           ;  // = START + 8*wpc + bpc
  private int   sp               = 0           ;  // = START + 8*idx
  private int   b0               = 0           ;  // block base address (set by 'load')
  private int   b1               = 0           ;  // stack bottom (set by 'load')
  /**
   * -1 before any call and 0 after returning to the outermost level; otherwise it is the address
   * of the current call's MARK word. The "b2 <= 0" tests treat both -1 and 0 as no active call.
   */
  private int   b2               = -1          ;  // procedure/function base address
  private int   wpc              = -1          ;  // word number in memory of next instr
  private int   bpc              = -1          ;  // byte number (within mem) of next instr
  /**
   * Index of the top occupied stack word. An empty stack has idx one below the word at b1, with sp
   * = b1 - BPW.
   */
  private int   idx              = -1          ;  // memory word index of sp
  private int   ep               = -1          ;  // entry point of main (set by 'load')
  private int   il               = -1          ;  // instruction space limit (set by 'load')

  private FileInputStream  inputStream         ;  // for binary input 
  private FileOutputStream outputStream        ;  // for binary output
  private StreamTokenizer  input               ;  // for ASCII input
  private PrintWriter      output              ;  // for ASCII output

  private StringBuilder outputAreaText         ;  // string being built for
                                                      // output pane, restarted
                                                      // by reset()

  private int       opcode       = -1            ;
  /**
   * Signed immediate decoded by fetchInstr; -1 for instructions that carry none.
   */
  private int       offset       = -1            ;

 /**
  * The SM24Model constructor initializes various fields.
  **/
  public SM24Model() {
    sm22Filename = null;
    inputFilename = null;
    outputFilename = null;
    mem = null;
    outputAreaText = new StringBuilder();
  }

 /**
  * The fetchInstrByte method returns the next instructionByte 
  * from the memory of the model.
  * @return a byte instruction.
  **/
  private int fetchInstrByte() {

    // Instruction bytes are read through wpc and bpc, not pc; pc is only derived from them.
    // Example: wpc 2, bpc 7 advances to wpc 3, bpc 0 and pc 10024.
    int v = mem[wpc].instrFetch(bpc);

    bpc = (bpc + 1)%BPW;
    if (bpc == 0)  wpc++;
    pc = START + (BPW*wpc) + bpc;

    return v;
  }

  /**
    *  The fetchInstr method routes the next instruction from the sm21 word
    *  space into the appropriate fields of the SM24Model
    *  for execution.
    * 
  **/

  private void fetchInstr() {
    
    opcode = fetchInstrByte();
    // Instructions without an immediate operand leave offset at -1.
    offset = -1;

    // Every opcode from 0x50 up carries a 4-byte offset, so such an instruction takes 5 bytes.
    if(opcode >= 0X50){
      // 4 - byte offset
      long longoffset = 0;
      // Offset bytes are read most significant first.
      for(int i=0; i<4; i++){
        longoffset = 256*longoffset + fetchInstrByte();
      }

      // convert unsigned 32-bit value to signed int
      if(longoffset > Integer.MAX_VALUE){
        longoffset -= Integer.MAX_VALUE;
        longoffset -= Integer.MAX_VALUE;
        longoffset -= 2;
      }
      offset = (int)longoffset;
    }

    else if(opcode == 0X29){
      // single-byte signed integer offset
      offset = fetchInstrByte();
      // Reinterprets the byte as signed: 200 becomes -56, while 0..127 are unchanged.
      if(offset > 127)
        offset = offset - 256;
    }
    else if(opcode == 0X2A){
      // two-byte signed integer offset
      offset = 256*fetchInstrByte() + fetchInstrByte();
      // The line above relies on Java's left-to-right evaluation, so the first byte fetched is the
      // high byte. Bytes FF FE give 65534, which becomes -2.
      if(offset > 32767)
        offset = offset - 65536;
    }
  }


  /*
   * The following operations handle the sm21 memory stack (mem[i])
  */

  /**
    *  The pop method returns (and removes) the Mem object
    * at the top of the stack space of sm21
  **/ 
  private Mem pop() {
    
    // Returns the top word and lowers idx and sp by one word. sp is recomputed from idx first so
    // the replacement word gets the popped word's own address.
    Mem m = mem[idx];
    sp = START + BPW*idx;
    // Leaving the slot 'U' makes LOD and the LV instructions fail on it rather than read an old
    // value.
    mem[idx] = new Mem(sp);   // the popped-off space becomes Undef
    idx--;
    sp = sp - BPW;
    return m;
  }

  /**
    *  The push method pushes a PLIC integer onto
    *  the stack space of the sm21 interpreter
  **/

  private void push(char t, long v0) {   // store long int as INTG

    // idx moves first, so after every push idx names the new top word and sp its address.
    idx++;
    sp = START + BPW*idx;
    mem[idx] = new Mem(sp, t, v0);
  }

  /**
    *  The push method pushes a PLIC boolean onto
    *  the stack space of the sm21 interpreter
  **/
  private void push(char t, int v0) {   // store int as BOOL with value 0 or 1

    idx++;
    sp = START + BPW*idx;
    mem[idx] = new Mem(sp, t, v0);
  }

  /**
    *  The push method pushes a PLIC floating-point number  onto
    *  the stack space of the sm21 interpreter
  **/

  private void push(char t, double flt) {   // store double value as FLOT

    idx++;
    sp = START + BPW*idx;
    mem[idx] = new Mem(sp, t, flt);

  }

  /**
    *  The push method pushes a PLIC MARK onto
    *  the stack space of the sm21 interpreter
  **/

  private void push(char t, int v0, int v1){ //store int values as MRK
    idx++;
    sp = START + BPW*idx;
    mem[idx] = new Mem(sp, t, v0,v1);
  }

  /**
    *  The push method pushes a PLIC Mem object onto
    *  the stack space of the sm21 interpreter
  **/

  private void push(Mem m) {

    idx++;
    sp = START + BPW*idx;
    mem[idx] = new Mem(sp, m);
  }

 /**
  * The execute method executes a single instruction from mem[wpc],
  * and sets the new value for the pc.
  * <p>
  * execute() is also called from run() and oneShot(), and errors result
  * in exceptions being thrown.
  **/
  private void execute() throws SMException { // throws an SMException if error

    // For every binary instruction opnd1 is the top word and opnd2 the word below it.
    Mem opnd1, opnd2;
    int i;                            // integer value for short-term use
    int v1=0, v2=0, v3=0, v4=0, v5=0; // used for ints and chars and addresses
    long w1 = 0,w2 = 0,w3 = 0; 
    long result1 = 0;                  // integer value for short-term use
    double flt1 = 0,flt2 = 0;           // operand values
    double fltresult = 0;                //result value
    char    t;

    // fetchInstr has already moved pc past the whole instruction, offset bytes included, before
    // any case runs. JS uses this pc as its return address, and fatal reports it.
    fetchInstr();

    switch(opcode) 
    {

      // Control Instructions
      case 0X00: // HALT
                 // opcode stays 0 after this. That stops run(), and run() and oneShot() refuse to
                 // continue until a reset.
                 try{
                   inputStream.close();
                   output.flush();
                   outputStream.close();
                 }
                 catch(IOException e){
                 }
                 
                 break;

      case 0X01: // NOP - no change to sp, pc, or memory
                 break;
      case 0X02: // ABORT
                 fatal(" ABORT ");
                 break;
      case 0X03: push('I',0L); // LDCI
                 break;
      case 0X04: push('B',0); // LDCF - false
                 break;
      case 0X05: push('B',1); // LDCT
                 break;
      case 0X07: // TYPE
                {
                 opnd1 = pop();
                 // Converts in either direction. FLOT to INTG truncates toward zero, so 2.9
                 // becomes 2 and -2.9 becomes -2.
                 t = opnd1.getTag();
                 if(t != 'I' && t != 'F')
                    fatal("TYPE - not INTG or FLOT");
                 if(t == 'I')
                    push('F', (double) (opnd1.getInteger()) );
                 else
                    push('I', (long) (opnd1.getFloat()) );
                 break;
                }
      case 0X08: // ITYPE
                {
                   opnd1 = pop();
                   t = opnd1.getTag();
                   if(t != 'I' && t != 'F'){
                     fatal("ITYPE - not INTG or FLOT");
                   }
                   if(t=='I')
                      push('I', opnd1.getInteger());
                   else
                      push('I', (long) opnd1.getFloat());

                   break;
                }
      case 0X09: // FTYPE
                {
                  opnd1 = pop();
                  t = opnd1.getTag();
                  if(t != 'I' && t != 'F'){
                    fatal("FTYPE - not INTG or FLOT");
                  }
                  if(t=='I')
                    push('F', (double)opnd1.getInteger());
                  else
                    push('F', opnd1.getFloat());
                  break;
                }
      case 0X0B: // A
                {
                  opnd1 = pop();
                  opnd2 = pop();
                  char t1 = opnd1.getTag();
                  char t2 = opnd2.getTag();
                  if(t1 != 'I' && t1 != 'F'){
                    fatal("A - not INTG or FLOT");
                  }
                  if(t2 != 'I' && t2 != 'F'){
                    fatal("A - not INTG or FLOT");
                  }

                  if(t1 == 'I'){
                    w1 = opnd1.getInteger();
                    flt1 = w1;
                  }else{
                    flt1 = opnd1.getFloat();
                  }
                  if(t2 == 'I'){
                    w2 = opnd2.getInteger();
                    flt2 = w2;
                  }else{
                    flt2 = opnd2.getFloat();
                  }

                  // Mixed operands are computed in floating point; only two INTG operands give an
                  // INTG. Example: 2 and 1.5 give FLOT 3.5.
                  if(t1 == 'I' && t2 == 'I'){
                    result1 = w1 + w2;
                    push('I',result1);
                  }else{
                    fltresult = flt1 + flt2;
                    push('F', fltresult);
                  }
                  break;

                }
      case 0X0C: // S
                {
                  opnd1 = pop();
                  opnd2 = pop();
                  char t1 = opnd1.getTag();
                  char t2 = opnd2.getTag();
                  if(t1 != 'I' && t1 != 'F'){
                    fatal("S - not INTG or FLOT");
                  }
                  if(t2 != 'I' && t2 != 'F'){
                    fatal("S - not INTG or FLOT");
                  }

                  if(t1 == 'I'){
                    w1 = opnd1.getInteger();
                    flt1 = w1;
                    
                  }else{
                    flt1 = opnd1.getFloat();
                  }
                  if(t2 == 'I'){
                    w2 = opnd2.getInteger();
                    flt2 = w2;
                  }else{
                    flt2 = opnd2.getFloat();
                  }
                  
                  if(t1 == 'I' && t2 == 'I'){
                    // Second-from-top minus top: pushing 7 then 2 gives 5.
                    result1 = w2 - w1;
                    push('I', result1);
                  }else{
                    fltresult = (flt2 - flt1);
                    push('F', fltresult);
                  }
                  break;
                }

      case 0X0D: // M
                {
                  opnd1 = pop();
                  opnd2 = pop();
                  char t1 = opnd1.getTag();
                  char t2 = opnd2.getTag();
                  if(t1 != 'I' && t1 != 'F'){
                    fatal("M - not INTG or FLOT");
                  }
                  if(t2 != 'I' && t2 != 'F'){
                    fatal("M - not INTG or FLOT");
                  }
                  if(t1 == 'I'){
                    w1 = opnd1.getInteger();
                    flt1 = w1;
                  }else{
                    flt1 = opnd1.getFloat();
                  }
                  if(t2 == 'I'){
                    w2 = opnd2.getInteger();
                    flt2 = w2;
                  }else{
                    flt2 = opnd2.getFloat();
                  }

                  if(t1 == 'I' && t2 == 'I'){
                    result1 = w1 * w2;
                    push('I',result1);
                  }else{
                    fltresult = flt1 * flt2;
                    push('F',fltresult);
                  }
                  break;
                }
      case 0X0E: // D
                {
                  opnd1 = pop();
                  opnd2 = pop();
                  char t1 = opnd1.getTag();
                  char t2 = opnd2.getTag();
                  if(t1 != 'I' && t1 != 'F'){
                    fatal("D - not INTG or FLOT");
                  }
                  if(t2 != 'I' && t2 != 'F'){
                    fatal("D - not INTG or FLOT");
                  }
                  if(t1 == 'I'){
                    w1 = opnd1.getInteger();
                    flt1 = w1;
                  }else{
                    flt1 = opnd1.getFloat();
                  }
                  if(t2 == 'I'){
                    w2 = opnd2.getInteger();
                    flt2 = w2;
                  }else{
                    flt2 = opnd2.getFloat();
                  }

                  if(t1 == 'I' && t2 == 'I'){
                    // Second-from-top divided by top. Integer division truncates toward zero, so 7
                    // and 2 give 3, and -7 and 2 give -3.
                    if(w1 == 0){
                      fatal("D - Divide by zero error");
                    }
                    result1 = w2 / w1;
                    push('I',result1);
                  }else{
                    fltresult = flt2 / flt1;
                    push('F',fltresult);
                  }
                  break;
                }
      case 0X0F: // REM
                {
                  opnd1 = pop();
                  opnd2 = pop();
                  w1 = opnd1.getInteger();
                  w2 = opnd2.getInteger();

                  if(w1 == 0){
                    fatal("REM - Modulo by zero error");
                  }
                  // Java's remainder takes the dividend's sign: -7 REM 2 gives -1, and 7 REM -2
                  // gives 1.
                  result1 = w2%w1;
                  push('I',result1);
                  break;
                }
      case 0X10: // POW
                {
                  opnd1 = pop();
                  opnd2 = pop();
                  // The top word is the exponent and the word below it the base; only the
                  // base's tag is checked.
                  t = opnd2.getTag();

                  if(t != 'I' && t != 'F'){
                    fatal("POW - not INTG or FLOT");
                  }

                  if(t == 'I'){
                    w1 = opnd1.getInteger();
                    w2 = opnd2.getInteger();

                    if(w1 < 0)   
                      fatal("POW - negative exponent\n  "+w2+"^"+w1);
                    result1 = 1;
                  
                    try{
                      // Repeated multiplication: exponent 0 gives 1, and base 3 with exponent 4
                      // gives 81. Long multiplication wraps on overflow.
                      for(i=0; i<(int)w1;i++)
                        result1 *= w2;
                    }
                    catch(Exception e){
                      result1 = 1;
                    }
                  push('I',result1);
                  }
                  else{
                    w1 = opnd1.getInteger();
                    flt1 = opnd2.getFloat();

                    if (w1 < 0)
                      fatal("POW - negative exponent\n  "+flt1+"^"+w1);

                    fltresult = 1;

                    try{
                      for(i=0;i<(int)w1;i++){
                        fltresult *= flt1;
                      }
                    }
                    catch(Exception e){
                      fltresult = 1;
                    }
                    push('F', fltresult);
                  }
                  break;
                }
      case 0X11: // CHGS
                {
                  opnd1 = pop();
                  t = opnd1.getTag();

                  if(t != 'I' && t != 'F'){
                    fatal("CHGS - not INTG or FLOT");
                  }
                  if(t=='I'){
                    w1 = opnd1.getInteger();
                    push('I', -w1);
                  }else{
                    flt1 = opnd1.getFloat();
                    push('F', -flt1);
                  }
                  break;

                }
      case 0X12: //ABS
                {
                  opnd1 = pop();
                  t = opnd1.getTag();

                  if(t != 'I' && t != 'F'){
                    fatal("ABS - not INTG or FLOT");
                  }
                  if(t == 'I'){
                    w1 = opnd1.getInteger();
                    if(w1 < 0){
                      w1 = -w1;
                    }
                    push('I', w1);
                  }else{
                    flt1 = opnd1.getFloat();
                    if(flt1 < 0.0){
                      flt1 = -flt1;
                    }
                    push('F',flt1);
                  }
                  break;
                }
      case 0X15: 
      case 0X16: 
      case 0X17: 
      case 0X18: 
      case 0X19: 
      case 0X1A: // GT,GE,LT,LE,EQ,NE against zero
                {
                  // Each relational compares the single top value with zero. v1 first becomes its
                  // sign (-1, 0 or 1), and the inner switch maps that to BOOL 0 or 1.
                  opnd2 = pop();
                  t = opnd2.getTag();
                  if(t != 'I' && t != 'F'){
                    fatal("Relational - not INTG or FLOT");
                  }
                  if(t == 'I'){
                    w2 = opnd2.getInteger();

                    if(w2 < 0){
                      v1 = -1;
                    }else if(w2 > 0){
                      v1 = 1;
                    }else{
                      v1 = 0;
                    }
                  }else{
                    flt2 = opnd2.getFloat();

                    if(flt2 < 0.0){
                      v1 = -1;
                    }else if(flt2 > 0.0){
                      v1 = 1;
                    }else{
                      v1 = 0;
                    }
                                        
                    // For FLOT, EQ and NE treat any value strictly between -0.000001 and 0.000001
                    // as zero, so 0.0000005 EQ gives true.
                    if(opcode == 0X19 || opcode == 0X1A){
                      if(flt2 < 0.000001 && flt2 > -0.000001){
                        v1 = 0;
                      }
                    }
                    if(opcode == 0X1A){
                      if(flt2 > 0.000001 || flt2 < -0.000001){
                        v1=1;
                      }
                    }
                  }

                  switch(opcode)
                  {
                    case 0x15: 
                      if(v1 > 0){
                        v1 = 1;
                      }else{
                        v1 = 0;
                      }
                      break;
                    case 0x16: if(v1 >= 0)
                        v1 = 1;
                      else
                        v1 = 0;
                      break;
                    case 0x17: if(v1 < 0)
                        v1 = 1;
                      else
                        v1 = 0;
                      break;
                    case 0x18: if(v1 <= 0)
                        v1 = 1;
                      else
                        v1 = 0;
                      break;
                    case 0x19: if(v1 == 0)
                        v1 = 1;
                      else
                        v1 = 0;
                      break;        
                    case 0x1a: if(v1 != 0)
                        v1 = 1;
                      else
                        v1 = 0;  
                      break;
                  }
                  push('B',v1);
                  break;
                }  
                
      case 0X1F: //AND
                {
                  opnd1 = pop();
                  opnd2 = pop();
                  v1 = opnd1.getBoolean();
                  v2 = opnd2.getBoolean();
                  // AND gives 1 only when both values are exactly 1; any other value counts as
                  // false.
                  if(v1 == 1 && v2 == 1) v1 = 1;
                  else v1 = 0;
                  push('B',v1);
                  break;
                }
      case 0X20: //OR
                {
                  opnd1 = pop();
                  opnd2 = pop();
                  v1 = opnd1.getBoolean();
                  v2 = opnd2.getBoolean();
                  // OR gives 0 only when both values are exactly 0.
                  if(v1 == 0 && v2 == 0) v1 = 0;
                  else v1 = 1;
                  push('B',v1);
                  break;
                }
      case 0X21: //XOR
                {
                  opnd1 = pop();
                  opnd2 = pop();
                  v1 = opnd1.getBoolean();
                  v2 = opnd2.getBoolean();
                  // XOR needs exactly one 0 and one 1, so any other value gives 0.
                  if((v1 == 0 && v2 == 1)|| (v1 == 1 && v2 == 0)) v1 = 1;
                  else v1 = 0;
                  push('B',v1);
                  break;
                }
      case 0X22: //NOT
                {
                  opnd1 = pop();
                  v1 = opnd1.getBoolean();
                  // Only 0 becomes 1; every other value becomes 0.
                  if (v1 == 0) v1 = 1;
                  else v1 = 0;
                  push('B',v1);
                  break;
                }
      case 0X23: // BT
                {
                  // pop the condition and the branch target address
                  opnd1 = pop();
                  // The top word is the condition and the word below it the target. The target
                  // must lie in [ep, il), the instruction space, and is checked even when the
                  // branch is not taken.
                  opnd2 = pop();
                  v1 = opnd1.getBoolean();
                  v2 = opnd2.getAddress();

                  if(v2 < ep || v2 >= il)
                    fatal("BT Branch out of bounds "+v1);

                  if(v1 == 1){
                    pc = v2;

                    // wpc and bpc must be recomputed because fetchInstrByte reads from them and
                    // ignores pc. Example: target 10013 gives wpc 1, bpc 5.
                    wpc = (pc-START)/BPW;
                    bpc = pc%BPW;
                  }
                  break;
                }
      case 0X24: // BF
                {
                  // pop the condition and the branch target address
                  opnd1 = pop();
                  opnd2 = pop();
                  v1 = opnd1.getBoolean();
                  v2 = opnd2.getAddress();
                  if(v2 < ep || v2 >= il)
                      fatal("BF Branch out of bounds ",v2);
                  // Branches only when the condition is 0; any other value falls through.
                  if(v1 == 0){
                    pc = v2;

                    wpc = (pc-START)/BPW;
                    bpc = pc%BPW;
                  }
                  break;
                }
      case 0X25: // BR
                {
                  opnd1 = pop();
                  v1 = opnd1.getAddress(); // address to go to
                  if(v1 < ep || v1 >= il)
                    fatal("BR Branch out of bounds ",v1);

                  // Unconditional branch, with the same bounds as BT and BF.
                  pc = v1;
                  wpc = (pc-START)/BPW;
                  bpc = pc%BPW;
                  break;
                }
      case 0X28: // LOD
                {
                  opnd1 = pop();
                  v1 = opnd1.getAddress(); // address to load from
                  // A byte offset within the word is dropped, so address 10013 reads word 1
                  // (address 10008). Address words ('A') can be loaded here, unlike with LV.
                  v2 = (v1-START)/BPW; // get mem word to put on stack
                  opnd2 = mem[v2];
                  t = opnd2.getTag();

                  if(t == 'U' || t == 'N' || t== 'S' || t == 'M')
                    fatal("L loading invalid type",v1);
                  push(opnd2);
                  break;
                }
      case 0X29: 
      case 0X2A: // LDC1, LDC2
                {
                  // not seperating 1 and 2 byte ints
                  long immVal = offset;
                  // offset is already sign-extended, so LDC1 with byte 200 pushes -56.
                  push('I', immVal);
                  break;
                }
      case 0X2B: // STO
                {
                  opnd1 = pop();
                  opnd2 = pop();
                  t = opnd1.getTag();
                  // The top word is the value and the word below it the target address. The bounds
                  // test runs after both pops, so the target must lie from b1 up to the new top.
                  // Words below b1 cannot be written.
                  v2 = opnd2.getAddress(); // verify addresses/pops
                  if(v2 < b1 || v2 > sp)
                    fatal("ST - Target out of bounds ",v2);

                  v3 = (v2-START)/BPW; // store value into address

                  if(t == 'I'){
                    w1 = opnd1.getInteger();
                    // The stored word is built with the target address v2, not the address the
                    // value was popped from.
                    mem[v3] = new Mem(v2,'I',w1);
                  }else if(t == 'F'){
                    flt1 = opnd1.getFloat();
                    mem[v3] = new Mem(v2, 'F', flt1);
                  }else if(t == 'B'){ 
                    v1 = opnd1.getBoolean(); 
                    mem[v3] = new Mem(v2,'B',v1);
                  }else
                    fatal("ST -  Value not INTG or FLOT or BOOL");
                  break;
                }
      case 0X33: // FREE
                // Raises the top by one word without writing to it, so whatever that word held is
                // back on the stack.
                idx++;
                sp = sp + BPW;
                break;
      case 0X34: // ALLOC
                {
                  // get block size from stack
                  opnd1 = pop();
                  v1 = (int)opnd1.getInteger();
                  if(v1 <= 0)
                    fatal("ALLOC - Non-positive argument\n "+
                          " block size of "+v1);
                  // Reserves v1 words above the top without initialising them. Example: sp 10096
                  // and size 3 give sp 10120.
                  idx += v1;
                  sp = START + BPW*idx;
                  break;
                }
      case 0X35: // ARRAY
                {
                  // READ MEM FROM STACK
                  opnd1 = pop();
                  opnd2 = pop();
                  v1 = (int)opnd1.getInteger();
                  if(v1 <=0) 
                    fatal("ARRAY - Non-positive argument\n  array size of "+v1);
                  v2 = opnd2.getAddress();

                  // The descriptor word must lie from b1 up to the top of stack.
                  if(v2 < b1 || v2 > sp)
                    fatal("ARRAY address for descriptor out of bounds",v2);
                  // STORE A TO DESCRIPTOR (BASE ADDRESS OF ARRAY)
                  v3 = (v2-START)/BPW;
                  // sp is already below the two popped words, so the elements start at sp+8, just
                  // above the new top, and the next lines reserve them. Example: sp 10200 after
                  // the pops and size 3 put the elements at 10208, 10216 and 10224, with sp 10224.
                  mem[v3] = new Mem(v2,'D',v1,sp+BPW);
                  idx += v1;
                  sp = START + BPW*idx;
                  break;
                }
      case 0X36: // INDEX N
                {
                  // GET INDEX AND ARRAY DESCRIPTOR FROM STACK
                  opnd1 = pop();
                  opnd2 = pop();
                  v1 = (int)opnd1.getInteger();
                  v2 = opnd2.arraySize();
                  v3 = opnd2.arrayAddress();
                  if(v1 < 0 || v1 >= v2)
                    fatal("INDEX outside array\n element "+v1+" size "+v2);

                  // Element address is base + 8*index, with index in [0, size). Example: base
                  // 10208 and index 2 give 10224.
                  v4 = v3 + BPW*v1;
                  push('A',v4);
                  break;
                }
      case 0X37: // SIZE
                {
                  opnd1 = pop();
                  w1 = opnd1.arraySize();
                  push('I',w1);
                  break;
                }
      case 0X38: // DUP
                {
                  // The net effect is one extra word with the same content as the top.
                  opnd1 = pop();
                  push(opnd1);
                  push(opnd1);
                  break;
                }
      // Input/Output Instructions
      case 0X3C: //FLREAD
                  flt1 = readDblVal(input);

 		  push('F',flt1);
                  break;

      case 0X3D: //INTREAD
                  // readIntVal truncates the parsed number, so 3.7 in the input reads as 3.
                  w1 = readIntVal(input);

                  push('I',w1);
                  break;

      case 0X3E: //VALPR
                  {
                  opnd1 = pop();
                  t = opnd1.getTag();
                  if (t != 'I' && t != 'F'){
                    fatal("VALPR - not INTG or FLOT");
                  }
                  if (t == 'I'){
                   w1 = opnd1.getInteger();
                   // Every value is written with a leading space, both to the output pane text and
                   // to the output file.
                   outputAreaText.append(" "+w1);
                   output.print(" "+w1);
                  
                  }
                  else {
                   flt1 = opnd1.getFloat();
                   outputAreaText.append(" "+flt1);
                   output.print(" "+flt1);

                  }
                  break;
                  }

      case 0X3F: //STRPR
                 {
                   opnd1 = pop();
                   v1 = opnd1.getAddress();  
                   // The address must lie in [b0, b1), the loaded instruction and constant spaces.
                   // Characters are read byte by byte, across word boundaries, up to a '\0'.
                   // Example: address 10330 starts at word 41, byte 2.
                   if(v1 < b0 || v1 >= b1)
                     fatal("STRPR out of bounds",v1);

                   v2 = (v1-START)/BPW;
                   v3 = (v1%BPW);
                   char ch = mem[v2].getCharacter(v3);
                   while(ch != '\0'){ // get char val
                     outputAreaText.append(ch);
                     output.print(ch);
                     v3 = (v3+1)%BPW;
                     if(v3 == 0) v2++;
                     ch = mem[v2].getCharacter(v3);
                   }
                   break;
                  }
      case 0X40: //CHARPR
                  opnd1 = pop();
                  v1 = opnd1.getAddress();
                  // CHECK ADRESS

                  if(v1 < b0 || v1 >= b1)
                    fatal("CHRPR out of bounds",v1);

                  // WHICH BLOCK TO PRINT FROM
                  v2 = (v1-START)/BPW;

                  // WHICH CHARACTER TO PRINT FROM
                  v3 = (v1%BPW);

                  //get character
                  char ch = mem[v2].getCharacter(v3);
                  // A '\0' byte prints nothing.
                  if (ch != '\0') {
                    outputAreaText.append(ch);
                    output.print(ch);
                  }
                  break;

      case 0X41: //ENDLPR
                  outputAreaText.append("\n");
                  output.println();
                  break;

      case 0X42: //SPACEPR
                  outputAreaText.append(" ");
                  output.print(" ");
                  break;

     // Function/Procedure Call Instructions

      case 0X46: //RVAL
                  // Frame layout built by JS: the MARK is at b2, N (the argument count) in the
                  // next word, the N arguments just below the MARK, and the result slot just below
                  // them. Example: a MARK at word 50 with N 2 puts the arguments in words 48 and
                  // 49 and the result in word 47 (address 10376).
                  if(b2 <= 0)
                    fatal("RVAL outside procedure/function");

                  v1 = (b2-START)/BPW;

                  opnd1 = mem[v1+1]; // get N
                  v2 = (int)opnd1.getInteger();

                  v1 = (v1-v2-1);
                  opnd2 = pop(); // get value
                  t = opnd2.getTag();

                  if(t != 'I' && t != 'F' && t != 'B')
                    fatal("RVAL - not INTG or FLOT or BOOL");
                  if(t == 'I'){
                    w3 = opnd2.getInteger();
                    // The result slot is replaced with a fresh word of the value's type.
                    mem[v1] = new Mem(START+BPW*v1,'I',w3);
                  }else if (t == 'F'){
                    flt1 = opnd2.getFloat();
                    mem[v1] = new Mem(START+BPW*v1,'F',flt1);
                  }else{
                    v3 = opnd2.getBoolean();
                    mem[v1] = new Mem(START+BPW*v1,'B',v3);
                  }
                  break;

      case 0X47: //RETN
                  if(b2 <= 0)
                    fatal("RETN outside procedure/function");

                  // Pops until the new top is a MARK, so the last word popped is the one JS filled
                  // with N. The loop pops at least once and stops at the nearest MARK below the
                  // top, so it needs the frame's own MARK to be that nearest one.
                  do{
                    // pop down to the word just above the mark (holds N)
                    opnd1 = pop();
                  }while(mem[idx].getTag() != 'M');

                  v3 = (int)opnd1.getInteger();
                  // Popping the MARK yields the caller's b2 and the return address. Dropping the N
                  // argument words then leaves the result slot on top.
                  opnd2 = pop();
                  v1 = opnd2.callFrame();
                  v2 = opnd2.callAddress();

                  for(i=0; i < v3; i++)
                    opnd1 = pop(); // CLEAR STACK OF CALL FRAME VALUES
                      
                  pc = v2;
                  
                  wpc = (pc-START)/BPW;
                  bpc = pc%BPW;

                  b2 = v1;  // restore caller's frame base
                  break;

      case 0X48: //JS
                {
                  opnd1 = pop(); // v1 - JUMP ADDRESS
                  opnd2 = pop(); // N - number of arguments
                  result1 = opnd2.getInteger();
                  v1 = opnd1.getAddress();
                  // pc already points past this JS instruction, so execution resumes after it on
                  // return.
                  v2 = pc; // return address

                  // At the outermost level -1 becomes 0. The MARK then stores 0, and RETN restores
                  // b2 to 0, which the "b2 <= 0" tests still treat as no active call.
                  if (b2==-1) b2=0;
                  v3 = b2;
                  if(v1 < ep || v1 >= il)
                    fatal("JS 2 out of bounds ",v2);

                  // This push order sets the frame layout that RVAL, RETN and the LV/LAV 1 and 2
                  // cases read: the MARK at b2, N at b2 + 8.
                  push('M',v3,v2); // MARK with caller frame base and return address
                  b2 = sp; // SET BASE TO SP
                  push('I',result1); // PUSH N
                  pc = v1;

                  wpc = (pc-START)/BPW;
                  bpc = pc%BPW;
                  break;
                }

     // Local Access Instructions
      case 0X50: //LV 0
                  // The offset is in bytes from b0; only words below b1 (instruction and constant
                  // spaces) can be read. Address words are rejected as well.
                  v1 = b0 + offset;
                  if( v1 < b0 || v1 >= b1)
                    fatal("LV 0 out of bounds ",v1);
                  v2 = (v1-START)/BPW; // GET WORD TO PUT ON STACK
                  opnd2 = mem[v2];
                  t = opnd2.getTag();

                  if(t=='U' || t == 'N' || t=='S' || t== 'A' || t == 'M')
                    fatal("LV 0 loading invalid type",v1);
                  push(opnd2); // push on stack
                  break;

      case 0X51: //LV 1
                  v1 = b1 + offset;
                  if(v1 < b1)
                    fatal("LV 1 out of bounds ",v1);

                  // Inside a call, the first MARK at or above b1 belongs to the outermost call.
                  // The upper bound is the word below its arguments, its result slot. Example: a
                  // MARK at word 10 with N 1 gives bound word 8, address 10064. Outside any call
                  // the bound is the top of stack.
                  if(b2 > 0){
                    // check for corresponding v1 > v3
                    v4 = (b1 - START)/BPW;
                    // get to mark object
                    while(mem[v4].getTag() != 'M')
                      v4++;
                    opnd1 = mem[v4 + 1];
                    v5 = (int)opnd1.getInteger();
                    v3 = START + BPW*(v4-v5-1);
                  }else
                    v3 = sp;

                  if(v1 > v3)
                    fatal("LV 1 out of bounds ",v1);

                  v2 = (v1-START)/BPW;
                  opnd2 = mem[v2];
                  t = opnd2.getTag();

                  if(t=='U' || t=='N' || t=='S' || t=='A' || t=='M')
                    fatal("LV 1 loading invalid type",v1);

                  push(opnd2); 
                  break; // push on stack

      case 0X52: //LV 2
                  v1 = b2 + offset;

                  if(b2 <=0)
                    fatal("LV 2 no active call",v1);

                  // GET A BASE
                  v2 = (b2 - START)/BPW;
                  // GET N
                  opnd1 = mem[v2+1];
                  v3 = (int)opnd1.getInteger();

                  // Example: b2 10400 and N 2 give a lowest address of 10384, so offset -16 names
                  // the first argument. The range runs up to the top of stack.
                  result1 = b2 - BPW*v3; // low end of current call frame

                  if(v1 < result1 || v1 > sp)
                    fatal("LV 2 out of bounds ",v1);

                  v2 = (v1-START)/BPW; // get mem word and push on stack
                  opnd2 = mem[v2];
                  t = opnd2.getTag();

                  if(t=='U' || t=='N' || t=='S' || t=='A' || t=='M')
                      fatal("LV 2 loading invalid type");

                  push(opnd2);
                  break;
     // Local Address Instructions

      case 0X5A: //LAV 0
                  // Same bounds as LV 0, but the address itself is pushed and the target word's
                  // tag is not checked.
                  v1 = b0 + offset; 
                  if(v1 < b0 || v1 >= b1)
                    fatal("LA 0 out of bounds ",v1);
                  push('A',v1);
                  break;

      case 0X5B: //LAV 1
                  v1 = b1 + offset;
                  if(v1 < b1)
                    fatal("LA 1 out of bounds ",v1);

                  // Same upper bound as in LV 1.
                  if(b2 > 0){
                    v4 = (b1 - START)/BPW;

                    while(mem[v4].getTag() != 'M')
                      v4++;

                    opnd1 = mem[v4 +1];
                    v5 = (int)opnd1.getInteger();
                    v3 = START + BPW*(v4-v5-1);
                  }else
                    v3 = sp;

                  if(v1 > v3)
                    fatal("LA 1 out of bounds ",v1);

                  push('A',v1);
                  break;

      case 0X5C: //LAV 2
                  v1 = b2 + offset;

                  if(b2 <=0)
                    fatal("LA 2 out of bounds ",v1);

                  v2 = (b2-START)/BPW;

                  opnd1 = mem[v2 + 1]; //get N
                  v3 = (int)opnd1.getInteger();
                  // Same range as in LV 2.
                  result1 = b2 - BPW*v3;

                  if(v1 < result1 || v1 > sp)
                    fatal("LA 2 out of bounds ",v1);
                  push('A',v1);
                  break;

      // offset is reported as decoded, and is -1 when the opcode carries none.
      default:   fatal("invalid opcode ", opcode, offset);
                 break;
     }
  }


   

 /**
  * The run method is to run the code that is currently loaded.  
  * The PC is NOT explicitly reset to 10000.
  * It explicitly calls the execute method, until a HALT 
  *   operation is executed or a PLIC-level error is found;
  *   such an error propagates as an exception.
  * @return an error message if no module is loaded, the program has
  *  already halted, or closing the files fails. Otherwise it returns null.
  **/
  public String run() {    // error msgs from PLIC-level
                             // discoveries, return null if halt on way
    if(sm22Filename == null) 
       return "SM24 Module File not loaded";

    // opcode is -1 after load and reset and becomes 0 only when HALT runs, so this separates
    // "halted" from "not yet started".
    if(opcode == 0)
       return "Already at HALT - press Reset";
    
    // fatal declares no throws clause, so SMException is unchecked. A PLIC-level error leaves
    // run() as an exception, not through the return value.
    while(opcode != 0){
       execute();
    }
    // After HALT these streams are already closed; closing a closed FileInputStream or
    // FileOutputStream again has no effect.
    try{
       inputStream.close();
       outputStream.flush();
       outputStream.close();
    }
    catch(IOException e){
       return "run: Error while closing files";
    }
    
    return null;
  }

 /**
  * The oneShot method executes exactly one instruction by calling 
  * the execute method once.
  * <p>
  * execute() is also called from run() and oneShot(), and errors result
  * in exceptions being thrown.
  * @return an error message if no module is loaded or the program has
  *  already halted. Otherwise it returns null.
  **/
  public String oneShot() {   // error msgs from PLIC-level
                                // discoveries, except if no action, return null

    if(sm22Filename == null)
       return "SM24 Module File not loaded";

    if(opcode == 0)
      return "Program has reached a HALT instruction.";
    
    // Like run(), lets any SMException propagate.
    execute();

    return null;
  }

 /**
  * The reset method sets pc, sp, ... and idx to initial values.
  * <p>
  * @return an error message if an error is found when an
  *  operation is executed. Otherwise it returns null.
  **/
  public String reset(String fn1, String fn2, String fn3) {     // error msg for PLIC-level
                            //  discoveries outside an Op Call


    if(sm22Filename == null) 
      return "No SM21 Module File loaded yet";

    // Reset reuses the loaded memory image, so a different module file name is refused and needs
    // load() instead.
    if(!sm22Filename.equals(fn1))
       return "SM24 Module Filename has changed";

    inputFilename = fn2;  // Input and Output File changes accepted
    outputFilename = fn3;

    // output from previous run up until any reset cleared
    outputAreaText = new StringBuilder();
    outputAreaText.append("Begin: \n");

    // Close any previously opened IO files from a previous /load/reset
    try{
      // Errors are ignored here, including a null stream when an earlier open failed.
      inputStream.close();
      output.flush();
      outputStream.close();
    }
    catch(Exception e) {}

    // Restores the state load() leaves: pc at the entry point, an empty stack with sp one word
    // below b1, and no active call. bpc is 0 because ep = START is word-aligned.
    pc = ep;
    wpc = (pc - START)/BPW;
    bpc = 0;
    sp = b1 - BPW;
    b2 = -1;
    idx = (sp - START)/BPW;
    opcode = -1;
    offset = -1;
    // execution of any previous run is nulled out so
    //  that image can be generated as exec proceeds

    // undefine all memory words after sp
    for(int k = idx+1; k < mem.length; k++){
      // Words up to idx, the loaded instruction and constant spaces, are kept. Stack words left
      // from the previous run become undefined again.
      if(mem[k].getTag() != 'U'){
        mem[k] = new Mem(START+BPW*k);
      }
    }

    InputStreamReader isr    = null;
    BufferedReader    buf    = null;

    outputStream = null;

    output = null;
    try{
          // Opening the output file truncates it, discarding the earlier run's output. The input
          // file is reopened from its start.
          outputStream = new FileOutputStream(outputFilename);
          // Autoflush only flushes on println, so text from VALPR, STRPR, CHARPR and SPACEPR
          // reaches the file at the next ENDLPR.
          output = new PrintWriter(outputStream, true);

          isr = null;
          buf = null;

    }catch(IOException e){
          return ("reset: Output File Open Error " + outputFilename);
    }
    try{
          inputStream = new FileInputStream(inputFilename);
          isr = new InputStreamReader(inputStream);
          buf = new BufferedReader(isr);
          input = new StreamTokenizer(buf);
    }catch(IOException e){
        return ("reset: Input File Open Error " + inputFilename);
    }

    return null;
  }


  /**
   * Skips non-numeric tokens until a number. End of file, or any exception from the tokenizer,
   * becomes an SMException.
   */
  private double readDblVal(StreamTokenizer r)  throws SMException{

    // NOTE: DOES NOT RECOGNIZE e notation
    //   MUST USE FORM .#, #., or #.#
               
    double dval1 = 0;
                        
    try{
      // skip tokens until a number is found
      r.nextToken();
      while(r.ttype != StreamTokenizer.TT_NUMBER){
        if(r.ttype == StreamTokenizer.TT_EOF)
          throw new IOException("end of file");
        r.nextToken();
      }
      dval1 = r.nval;
    }
    catch (Exception e){
      throw new SMException("SM21Model/fileValue: Input Error on FlPt Read");
    }
                        
    return(dval1);
  } 
 

  /**
   * Same token skipping as readDblVal; the parsed double is truncated to a long.
   */
  private long readIntVal(StreamTokenizer r)  throws SMException{
    long val = -1;
                
    try{
      // skip tokens until a number is found
      r.nextToken();
      while(r.ttype != StreamTokenizer.TT_NUMBER){
        if(r.ttype == StreamTokenizer.TT_EOF)
          throw new IOException("end of file");
        r.nextToken();
      }
      val = (long)r.nval;
    }catch (Exception e){
      throw new SMException("SM21Model/fileValue: Input Error on Integer Read");
    }
    return(val);
  }
 

 /**
  * The load method loads the contents of an existing SM21
  * Module Input File in to the word spaces.
  * <p>
  * An exception is thrown if a PLIC-level error is found in the loading.
  * (Exceptions should not arise in load, anything suspicious is part
  *  of the Module File and should be detected on loading.)
  * <p>
  * @return an error message if an error is found when an
  *  operation is executed. Otherwise it returns null.
  **/


  public String load(String fn1, String fn2, String fn3) { // error msgs from PLIC-level
                             // discoveries, return null if halt on way

    sm22Filename   = fn1;
    inputFilename  = fn2;  // in case they failed to reset after load
    outputFilename = fn3;

    // Close any previously opened IO files from a previous /load/reset
    try{
      // On the first load the streams are null, and the resulting exception is ignored.
      inputStream.close();
      output.flush();
      outputStream.close();
    }
    catch(Exception e) {}

    
    // The whole memory is replaced with undefined words, so a load discards any earlier image.
    int memwords = 6942;
    mem = new Mem[memwords];
    for(int i = 0; i < memwords; i++){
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
        	is = new FileInputStream(sm22Filename);
                isr = new InputStreamReader(is);
                buf = new BufferedReader(isr);
                rdr = new StreamTokenizer(buf);
    }catch (IOException e){
        sm22Filename = null;
        return("load: sm21 Module File Open Error " + fn1);
    }

    try {

     	// The module file holds four count-prefixed sections, placed back to back from START:
     	// instruction words (8 byte values each), integer constants, floating-point constants, and
     	// string words (8 byte values each).
     	sp = START;
     	long intval = 0;
     	ep = sp;
     	pc = ep;

        // Sets the internal machine pointers and stores objects
          
        int[] v = new int[BPW];

        int k=0;

      //read in NUMBER of words of instr space
        long limit = readIntVal(rdr);
    
        for(int i=0; i<limit; i++){
          // read in the 8 address values for 1 instr space worrd
          for(int j=0; j<BPW; j++){
            v[j] = (int)readIntVal(rdr);
          }
          k = (sp - START)/BPW;
          mem[k] = new Mem(sp, 'N', v);
          sp += BPW;
        }

        // Branch and call targets must lie below il.
        il = sp; // Instr Space Limit

      // read in NUMBER of words in integer space
        limit = readIntVal(rdr);

        for(int i=0; i<limit; i++){
          intval = readIntVal(rdr);
          k = (sp- START)/BPW;
          mem[k] = new Mem(sp, 'I', intval);
          sp += BPW;
        }

      // read in NUMBER of words in floating point space
        limit = readIntVal(rdr);

        double fltval = 0;
        for(int i=0; i<limit; i++){
          fltval = readDblVal(rdr);
          
          k = (sp - START)/BPW;
          mem[k] = new Mem(sp, 'F', fltval);
          sp += BPW;
        }

      // read in NUMBER of words in string space
        limit = readIntVal(rdr);
      
        for (int i=0; i<limit; i++){
          for(int j=0; j<BPW; j++){
            v[j] = (int)readIntVal(rdr);
          }
          k = (sp - START)/BPW;
          mem[k] = new Mem(sp, 'S', v);
          sp += BPW;
        }

        // Example: 3 instruction, 2 integer, 1 float and 1 string words give il 10024, b1 10056
        // and sp 10048, an empty stack.
        b1 = sp;   // set b1 and sp for AR
        sp -= BPW; // sp is last with value

        b2 = -1;

        wpc = (pc - START)/BPW;
        // ep is START, so execution starts at byte 0 of word 0.
        bpc = 0;

        idx = (sp - START)/BPW;

        is.close();
    
    }catch (Exception e) {
        try { is.close(); } catch (IOException x) {}
        sm22Filename = null;
        return ("sm21 Module File Reading Error\n Check word/char count\n control data");
    }

    outputStream = null;

    output = null;
    try{
      outputStream = new FileOutputStream(outputFilename);
      output = new PrintWriter(outputStream, true);
      isr = null;
      buf = null;
    }catch(IOException e){
      return("load: Output File Open Error " + outputFilename);
    }
    try{
      inputStream = new FileInputStream(inputFilename);
      isr = new InputStreamReader(inputStream);
      buf = new BufferedReader(isr);
      input = new StreamTokenizer(buf);
    }catch(IOException e){
      return ("load: Input File Open Error " + inputFilename);
    }

    return null;   // returns null to load operation when no error
  }



 /**
  * The getRegisters method returns the values of the PLIC registers
  * PLIC: pc, sp, b0, b1, b2  (b0 is the block base).
  * <p>
  * @return a LONG array
  * containing the vaulues of the the registers .
  **/
  public long[] getRegisters(){
    long[] v = new long[5];

    // pc and sp are recomputed from wpc/bpc and idx and written back to the fields, so the values
    // shown match the actual fetch and stack positions.
    pc = START + wpc*BPW + bpc;
    sp = START + idx*BPW;

    v[0] = pc;
    v[1] = sp;
    v[2] = b0;
    v[3] = b1;
    v[4] = b2;

    return v;
  }

/**
 * getOutputArea returns a string up unit the time of call for the output
 * area of the execution pane so far.
 * @return a string buffer for the output area that needs to be displayed
 * for the execution pane.
 */

   public String getOutputArea(){
     return outputAreaText.toString();
   }
  

 /**
  * The getInstrSpace method builds a string of the word space from the
  * start of memory up to (not including) b1.  The string contains
  * one line for each word.
  * @return a string buffer for the instruction space of memory that needs
  * to be displayed.
  **/

  public String getInstrSpace() {

    String s = "";
    if(sm22Filename == null) return ("Instruction Space not Loaded");
    
    // Lists every word below b1: the instruction, integer, float and string spaces.
    int limit = (b1-START)/BPW;
    
    for(int i=0; i<limit; i++){
      s += mem[i].toString();
      s += "\n";
    }
    if(limit%2==1){
      s += "\n";
    }
    return s;
  }

 /**
  * The getStackSpace method builds a new string of the stack space 
  * from b1 or from 'lim' words below the word just above sp
  * @param int lim
  *   lim = 0 =>  range from b1 to the word just above sp, assuming a
  *               consecutive tightly packed set of items
  *   lim > 0 =>  the lim words below the word just above sp, and that word
  * <p>
  * Items in the string are displayed one per line, and items can be any
  * Java type.
  * @param int lim - the maximum number of words from the stack 
  *         to display 
  * @return a string buffer of the stack space memory words.
  **/

  public String getStackSpace(int lim) {

    String s = "";
    if(sm22Filename == null) 
       return ("Stack Empty - No sm21 Module File loaded");

    int step = 1; // one word per line

    // sp below b1 means the stack is empty; the two words from b1 are still shown.
    if(sp < b1){
      int undef = (b1-START)/BPW;
      s += mem[undef].toString();
      if(step == 1){
        s += "\n";
      }else{
        s += "  ";
      }
      s += mem[undef + 1].toString() + "\n";
      s += "Stack Space Empty\n";
      return s;
    }

    // the default range is from b1 to the word just above sp
    int start = (b1-START)/BPW ;
    int limit;

    if(sp < MEMBYTES){
      // limit is the index of the word just above sp, and that word is included in the listing.
      // Example: sp 10048 gives limit 7.
      limit  = (sp + BPW - START)/BPW ;
    }
    else{
      limit = (sp - BPW - START)/BPW ;
    }
    
    if(lim != 0){
      // With lim > 0 the listing covers at most the lim words below limit plus limit itself.
      start = (Math.max(start, limit - lim));
    }

    for(int i=start; i<=limit; i+=step){
      s += mem[i].toString();
      if(step ==1)
        s +="\n";
      else
        s +="  "+ mem[i+1].toString()+"\n";
    }
    if(lim != 0){
      s += "Subset of stack space only \n due to run halted by exception\n";
    }
    return s;
  }

 /**
  * The throwFatal method creates and throws an SMException.
  **/

  private void throwFatal(String msg) throws SMException {
      
     throw new SMException(msg);
  }

 /**
  * The fatal method builds an exception message string and throws it.
  **/
  private void fatal(String msg) {  // error detected in PLIC while executing

     // The message reports the pc and sp fields. pc already points past the failing instruction's
     // bytes, and sp reflects any pops done before the failure.
     msg = "sm21Model/execute: " + msg +"\n";
     msg = msg+ "  at pc " + pc + " and sp " + sp;
     throwFatal(msg);
  }

  private void fatal(String msg, long v1) {  // error detected executing PLIC

     msg = "sm21Model/execute: " + msg +"\n";
     msg = msg + "  address " + v1 + "\n";
     msg = msg + "  at pc " + pc + " and sp " + sp;
     throwFatal(msg);
  }
  private void fatal(String msg, long v1, long v2) { // error detected executing PLIC

     msg = "sm21Model/execute: " + msg +"\n";
     msg = msg + "  address " + v1 + " offset " + v2 + "\n";
     msg = msg + "  at pc " + pc + " and sp " + sp;
     throwFatal(msg);
  }
}

import BreezySwing.Format;

/// \brief Mem maintains a single item of memory in the SM13 memory space.
///
/// It holds both instructions and values.
/// It maintains an appropriate tag value to indicate its type
/// along with several kinds of values
/// that are used to represent stack, heap and instruction values.
/// To facilitate this it maintains constant values for the Bytes per Word and
/// for the Memory size.
/// Methods exist for instruction fetch, character access and array access.
public class Mem
{
  // === STATIC CONSTANTS ======================================================

  /// Bytes Per Word
  public static final int BPW      = 8;

  /// Memory in Bytes
  public static final int MEMBYTES = 64 * 1024;


  // === PRIVATE FIELDS ========================================================

  private long          addr;       // for debug purposes
  private char          tag;        // Tag value for this location
  private int []        value;      // Most tag values
  private long          intval;     // INT values can exceed member int
  private double        fltval;     // float values


  // === CONSTRUCTOR ===========================================================

  /// Construct a memory slot with given address.
  ///
  /// The memory is initialised to tag U and all values 0.
  /// \param address is an integer value of a physical memory address 0-65535

  public Mem(int address)
    throws SMException
  {
    // Only addresses above 0xFFFF are rejected, which is the last byte of MEMBYTES (64 * 1024 =
    // 65536). The fields are already set when the exception is thrown.
    addr = address;
    tag = 'U';
    value = new int[BPW];
    for (int i=0; i<BPW; ++i)
      value[i] = 0;
    intval = 0;
    fltval = 0.0;
    if (addr>0xFFFF)
      throw new SMException("Mem(): Address "+addr+" out of bounds");
  }


  /// Construct a memory slot with given tag and INTG value.
  ///
  /// \param address is an integer value of a physical memory address 0-65535
  /// \param newTag is the tag value when will be entered in the slot
  /// \param v0 is the intval value entered into the slot

  public Mem(int address, char newTag, long v0)
  {
    // Java picks the overload by argument type. An int argument selects Mem(int,char,int) and
    // lands in value[0], so a value meant for intval must be passed as a long, e.g. 5L.
    this(address);
    tag = newTag;
    intval = v0;
    check();
  }


  /// Construct a memory slot with given tag and one value.
  ///
  /// \param address is an integer value of a physical memory address 0-65535
  /// \param newTag is the tag value when will be entered in the slot
  /// \param v0 is the first value entered into the slot

  public Mem(int address, char newTag, int v0)
  {
    this(address);
    tag = newTag;
    value[0] = v0;
    check();
  }


  /// Construct a memory slot with given tag and two values.
  ///
  /// \param address is an integer value of a physical memory address 0-65535
  /// \param newTag is the tag value when will be entered in the slot
  /// \param v0 is the first value entered into the slot
  /// \param v1 is the second value entered into the slot

  public Mem(int address, char newTag, int v0, int v1)
  {
    this(address);
    tag = newTag;
    value[0] = v0;
    value[1] = v1;
    check();
  }


  /// Construct a memory slot with given tag and double precision flt.
  ///
  /// \param address is an integer value of a physical memory address 0-65535
  /// \param newTag is the tag value when will be entered in the slot
  /// \param flt is the floating value entered into the slot

  public Mem(int address, char newTag, double flt)
  {
    // This constructor sets fltval without calling check().
    this(address);
    tag = newTag;
    fltval = flt;
  }


  /// Construct a memory slot with given tag and an array of values.
  ///
  /// \param address is an integer value of a physical memory address 0-65535
  /// \param newTag is the tag value when will be entered in the slot
  /// \param values is the array of values entered into the slot
  /// \pre values[] has at least BPW values in it
  /// \post Mem M will be constructed with the tag and BPW values
  /// \exception SMException if the values do not match the tag

  public Mem(int address, char newTag, int [] values)
    throws SMException
  {
    // values needs at least BPW entries or the copy throws ArrayIndexOutOfBoundsException. Entries
    // past BPW are ignored.
    this(address);
    tag = newTag;
    for (int i=0; i<BPW; ++i)
      value[i] = values[i];
    check();
  }


  /// Construct a memory slot from another Mem
  ///
  /// \param address is an integer value of a physical memory address 0-65535
  /// \param other is the other Mem to recreate accounting for a change of addr
  /// \post Mem M will be a replica of other at this new address

  public Mem(int address, Mem other)
  {
    // This copies element by element, so the new slot never shares other's value array.
    this(address);
    tag = other.tag;
    for (int i=0; i<BPW; ++i)
      value[i] = other.value[i];
    intval = other.intval;
    fltval = other.fltval;
    check();
  }


  // === HELPER METHOD =========================================================

  /// Check for confusion about tag values.
  ///
  /// This method is called from the constructors that enter values
  /// and checks two things:
  ///   - Does the *tag* imply that the value field has some values
  ///     that should have been determined *not* to be present
  ///   - Does an INTG or FLOT value have some non-zero value that should
  ///     have been put elsewhere.
  /// If it detects an inconsistency, it throws an SMException.

  private void check()
  {
    boolean ok = true;
    // start is the first index of value[] that must still be zero. 'A' and 'B' may use value[0],
    // 'D' and 'M' may use value[0..1], and 'N' and 'S' may use all eight. 'U', 'F' and 'I' must
    // keep all eight at zero.
    int start  = 0;

    switch (tag)
    {
      case 'U':
      case 'F':
      case 'I': start = 0; break;
      case 'A':
      case 'B': start = 1; break;
      case 'D':
      case 'M': start = 2; break;
      case 'N':
      case 'S': start = 8; break;
      // An unknown tag fails with start left at 0, so all of value[] is still scanned.
      default:  ok    = false; // Invalid tag
    }

    for (int i=start; i<BPW; ++i)
      if (value[i]!=0) ok = false;

    // fltval may be non-zero only under 'F', and intval only under 'I'.
    if (tag!='F' && fltval!=0.0) ok = false;

    if (tag!='I' && intval!=0)   ok = false;

    // The message shows only intval, value[0] and value[1], because no tag that passes uses more
    // than two entries plus intval.
    if (!ok)
      throw new SMException( "Mem(..): values inconsistent\n"+ " with tag " +
                            tag + "\n  at address " + addr + " " + intval +
                            " " + value[0] + " " + value[1]);
  }


  // === MEMORY ACCESS METHODS =================================================

  /// Return the tag value.
  ///
  /// \return the tag value of this slot

  public char getTag()
  {
    return tag;
  }


  /// Return an instruction value from an INST location.
  ///
  /// \param index valid index values are 0 .. BPW-1
  /// \return The instruction value in value[index]

  public int instrFetch(int index)
    throws SMException
  {
    if (tag!='N')
      throw new SMException("Mem/instrFetch: Tag "+tag+" not INST\n  at addr "+addr);
    // An index outside 0..BPW-1 throws ArrayIndexOutOfBoundsException, not SMException.
    return value[index];
  }


  /// Return a character value from an STRG location.
  ///
  /// \param index valid index values are 0 .. BPW-1
  /// \return The ASCII character value in value[index]

  public char getCharacter(int index)
    throws SMException
  {
    if (tag!='S')
      throw new SMException("Mem/getCharacter: Tag "+tag+" not STRG\n  at addr "+addr);
    // The cast keeps only the low 16 bits of the stored int.
    return (char)value[index];
  }


  /// Return the array size from a DESC location.
  ///
  /// \return The array size in value[0].

  public int arraySize()
    throws SMException
  {
    if (tag!='D')
      throw new SMException("Mem/arraySize: Tag "+tag+" not DESC\n  at addr "+addr);
    return value[0];
  }


  /// Return the array base address from a DESC location.
  ///
  /// \return The array base address in value[1].

  public int arrayAddress()
    throws SMException
  {
    if (tag!='D')
      throw new SMException("Mem/arrayAddress: Tag "+tag+" not DESC\n  at addr "+addr);
    return value[1];
  }


  /// Return the called functions FrameSize from an MSCW location.
  ///
  /// \return The frame size for the called function in value[0].

  public int callFrame()
    throws SMException
  {
    if (tag!='M')
      throw new SMException("Mem/arraySize: Tag "+tag+" not MSCW\n  at addr "+addr);
    return value[0];
  }


  /// Return the called functions start address from an MSCW location.
  ///
  /// \return The address for the called function in value[1].

  public int callAddress()
    throws SMException
  {
    if (tag!='M')
      throw new SMException("Mem/arrayAddress: Tag "+tag+" not MSCW\n  at addr "+addr);
    return value[1];
  }


  /// Return address from value[] to cover an 'ADDR 'tag.
  ///
  /// \return The address value in value[0].

  public int getAddress()
    throws SMException
  {
    if (tag!='A')
      throw new SMException("Mem/getAddress: Tag "+tag+" not ADDR\n  at addr "+addr);
    return value[0];
  }


  /// Return an integer value to cover an 'INTG' tag.
  ///
  /// \return The integer value in intval

  public long getInteger()
    throws SMException
  {
    if (tag!='I')
      throw new SMException("Mem/getInteger: Tag "+tag+ " not INTG"
                            +"\n  at addr "+addr);
    return intval;
  }


  /// Return a boolean value, 0 (false) or non-zero (true), from value[].
  ///
  /// \return The boolean value as specified in value[0].

  public int getBoolean()
    throws SMException
  {
    if (tag!='B')
      throw new SMException("Mem/getBoolean: Tag "+tag+" not BOOL\n  at addr "+addr);
    return value[0];
  }


  /// Return a floating point value from fltval.
  ///
  /// \return The floating point value as specified in fltval.

  public double getFloat()
    throws SMException
  {
    if (tag!='F')
      throw new SMException("Mem/getFloat: Tag "+tag+" not FLOT"
                            +"\n  at addr "+addr);
    return fltval;
  }


  /// return short String describing memory location.
  ///
  /// The toString() is useful for debugging and for displaying
  /// parts of memory.

  @Override
  public String toString()
    throws SMException
  {
    String s = Format.justify('r',addr,5)+":";
    switch (tag) {
      case 'N': s += "INST:";
                for (int i=0; i<BPW; ++i)
                {
                  s += " ";
                  // This pads each entry to 4 characters for values 0..999, e.g. 7 gives "   7",
                  // 42 gives "  42" and 123 gives " 123". Larger values widen their column.
                  if (value[i]<100) s += " ";
                  if (value[i]< 10) s += " ";
                  s += value[i];
                } break;
      // Every tag body is 32 characters wide, so the rows line up in the display.
      case 'I': s += "INTG:"+Format.justify('r',intval,32); break;
      case 'F': s += "FLOT:"+Format.justify('r',fltval,32,10); break;
      case 'A': s += "ADDR:"+Format.justify('r',value[0],32); break;
      case 'U': s += "UNDF:";
                // The zeros are printed directly, because check() guarantees value[] is all zero
                // under 'U'.
                for (int i=0; i<BPW; ++i) s+="   0"; break;
      case 'B': s += "BOOL:";
                // 27 spaces plus the 5-character "false" or " true" make the 32-character width.
                for (int i=0; i<27; ++ i) s +=" ";
                if (value[0]==0)
                  s += "false";
                else
                  s += " true"; break;
      case 'S': s += "STRG:"; 
                // NUL, tab and newline are shown as two-character escapes, so each still fills 4
                // characters and no line break is added.
                for (int i=0; i<BPW; ++i) 
                  if (value[i]==0)
                    s += "  \\0";
                  else if (value[i]==9) 
                    s += "  \\t";
                  else if (value[i]==10) 
                    s += "  \\n";
                  else
                    s += "   "+(char)value[i];
                break;
      // Two 16-character fields make the 32-character width.
      case 'D': s += "DESC:"+Format.justify('r',value[0],16)
                       +Format.justify('r',value[1],16); break;
      case 'M': s += "MSCW:"+Format.justify('r',value[0],16)
                       +Format.justify('r',value[1],16); break;
      // The tag is cast to long, so its numeric code is printed even when it is not printable.
      default:  throw new SMException("Mem/toString: invalid memory tag "+(long)tag
                                      +"\n  at addr "+addr);
    }
    return s;
  }

}

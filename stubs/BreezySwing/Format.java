// Stand-in for the BreezySwing library's Format, which no package registry serves.
// It holds only the members that the simulators call, written from their callers.
package BreezySwing;

/// Numbers as text, padded with spaces to a width.
public class Format
{
  /// The number as text, aligned within width: 'r' right, otherwise left.
  public static String justify(char align, long value, int width)
  {
    return pad(align, Long.toString(value), width);
  }

  /// The number with places digits after the point, aligned within width.
  public static String justify(char align, double value, int width, int places)
  {
    return pad(align, String.format("%." + places + "f", value), width);
  }

  private static String pad(char align, String s, int width)
  {
    return String.format("%" + (align == 'r' ? "" : "-") + width + "s", s);
  }
}

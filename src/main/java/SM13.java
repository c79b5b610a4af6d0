import BreezySwing.GBFrame;

/// \brief SM13 starts a simulator window.
///
/// `java SM13 [version]` opens the SMxxInterface of that version
/// (13, 18, 20, 21, 22, 23, 24 or 25; none means 13).
/// Every model reports its faults through frm (see SMException).
public class SM13
{
  /// The window through which SMException shows its message box.
  public static GBFrame frm;

  public static void main(String[] args)
  {
    String version = args.length > 0 ? args[0] : "13";
    switch (version)
    {
      case "13": frm = new SM13Interface(); break;
      case "18": frm = new SM18Interface(); break;
      case "20": frm = new SM20Interface(); break;
      case "21": frm = new SM21Interface(); break;
      case "22": frm = new SM22Interface(); break;
      case "23": frm = new SM23Interface(); break;
      case "24": frm = new SM24Interface(); break;
      case "25": frm = new SM25Interface(); break;
      default:
        System.err.println("usage: java SM13 [13|18|20|21|22|23|24|25]");
        System.exit(2);
    }
    frm.setSize(1300, 950);
    frm.setVisible(true);
  }
}

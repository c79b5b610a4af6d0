import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import BreezySwing.GBFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/// Each test drives the windows of all eight versions as a user would:
/// it fills the file fields, clicks the buttons and reads what the window shows and writes.
public class SimulatorTest
{
  static final String[] VERSIONS = {"13", "18", "20", "21", "22", "23", "24", "25"};

  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /// The message boxes the window showed, oldest first.
  final List<String> shown = new ArrayList<>();

  /// Opens the window of version v as SM13.main does, recording its message boxes.
  void open(String v)
  {
    if (SM13.frm != null) SM13.frm.dispose();
    shown.clear();
    switch (v)
    {
      case "13": SM13.frm = new SM13Interface() { public void messageBox(String s) { shown.add(s); } }; break;
      case "18": SM13.frm = new SM18Interface() { public void messageBox(String s) { shown.add(s); } }; break;
      case "20": SM13.frm = new SM20Interface() { public void messageBox(String s) { shown.add(s); } }; break;
      case "21": SM13.frm = new SM21Interface() { public void messageBox(String s) { shown.add(s); } }; break;
      case "22": SM13.frm = new SM22Interface() { public void messageBox(String s) { shown.add(s); } }; break;
      case "23": SM13.frm = new SM23Interface() { public void messageBox(String s) { shown.add(s); } }; break;
      case "24": SM13.frm = new SM24Interface() { public void messageBox(String s) { shown.add(s); } }; break;
      default:   SM13.frm = new SM25Interface() { public void messageBox(String s) { shown.add(s); } }; break;
    }
  }

  @After
  public void close()
  {
    SM13.frm.dispose();
  }

  /// A field of the open window's SMxxInterface, by name.
  Object field(String name) throws Exception
  {
    java.lang.reflect.Field f = SM13.frm.getClass().getSuperclass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(SM13.frm);
  }

  void click(String button) throws Exception
  {
    ((JButton) field(button)).doClick();
  }

  String text(String name) throws Exception
  {
    return ((JTextComponent) field(name)).getText();
  }

  void type(String name, String text) throws Exception
  {
    ((JTextComponent) field(name)).setText(text);
  }

  /// Types the module, input and output file names into the window.
  void files(String module, String input, String output) throws Exception
  {
    type("fnField", module);
    type("ifField", input);
    type("ofField", output);
  }

  /// Writes text to a new file in the test's folder and returns its path.
  String write(String name, String text) throws Exception
  {
    File f = new File(dir.getRoot(), name);
    Files.writeString(f.toPath(), text);
    return f.getPath();
  }

  String read(String path) throws Exception
  {
    return Files.readString(new File(path).toPath());
  }

  String last()
  {
    return shown.get(shown.size() - 1);
  }

  /// Loads the example into the open window, writing to out.txt in the test's folder.
  String loadExample() throws Exception
  {
    String out = new File(dir.getRoot(), "out.txt").getPath();
    files("example/sum.mod", "example/sum.txt", out);
    click("loadButton");
    return out;
  }

  /// Loads module (the text of a module file) with the example's input into the open window
  /// and returns the output file's path.
  String load(String module) throws Exception
  {
    String out = write("out.txt", "");
    files(write("test.mod", module), "example/sum.txt", out);
    click("loadButton");
    return out;
  }

  @Test
  public void loadAndRunTheExampleWritesTheSum() throws Exception
  {
    for (String v : VERSIONS)
    {
      open(v);
      String out = loadExample();
      click("runButton");
      assertEquals(v, List.of(), shown);
      assertEquals(v, " 7\n", read(out));
      assertTrue(v, text("instrArea").contains("10000:INST:  61  61  11  62  65   0   0   0"));
      assertEquals(v, "10006", text("pcField").trim());
      assertTrue(v, text("stackArea").contains("Stack Space Empty"));
    }
  }

  @Test
  public void resetWithAnotherModuleLeavesOnlyLoadFile() throws Exception
  {
    for (String v : VERSIONS)
    {
      open(v);
      loadExample();
      type("fnField", "other.mod");
      click("resetButton");
      assertTrue(v, last().endsWith(" Module Filename has changed"));
      click("runButton");
      assertEquals(v, "Enter Filenames and Press Load File", last());
    }
  }

  @Test(timeout = 120000)
  public void aFaultDuringRunShowsItsMessageAndStopsRun() throws Exception
  {
    // ABORT; 7 D 0; a third READI, then a READF, with only "3 4" in the input file
    String[][] faults = {{"1\n41 1 2 0 0 0 0 0\n0\n0\n0\n", "ABORT"},
      {"1\n41 5 41 7 41 0 14 0\n0\n0\n0\n", "D - Divide by zero error"},
      {"1\n61 61 61 0 0 0 0 0\n0\n0\n0\n", "Input Error on Integer Read"},
      {"1\n61 61 60 0 0 0 0 0\n0\n0\n0\n", "Input Error on FlPt Read"}};
    for (String v : VERSIONS)
    {
      open(v);
      for (String[] fault : faults)
      {
        load(fault[0]);
        shown.clear();
        click("runButton");
        assertEquals(v, 1, shown.size());
        assertTrue(v, last().startsWith("Fatal Stack Machine Exception") && last().contains(fault[1]));
        assertTrue(v, text("stackArea").contains("INTG:"));
        click("runButton");
        assertEquals(v, "Please Re-Load Files or Press Reset", last());
      }
    }
  }

  @Test
  public void resetAfterAFaultKeepsWhatTheRunPrinted() throws Exception
  {
    // STRPR "before abort" with no newline, then ABORT
    for (String v : VERSIONS)
    {
      open(v);
      String out = load("2\n90 0 0 0 16 63 2 0\n0 0 0 0 0 0 0 0\n0\n0\n2\n"
        + "98 101 102 111 114 101 32 97\n98 111 114 116 0 0 0 0\n");
      click("runButton");
      assertTrue(v, last().contains("ABORT"));
      type("ofField", new File(dir.getRoot(), "out2.txt").getPath());
      click("resetButton");
      assertEquals(v, "before abort", read(out));
    }
  }

  @Test(timeout = 120000)
  public void loadOfAMissingOrTruncatedModuleShowsTheErrorAndLeavesNothingLoaded() throws Exception
  {
    for (String v : VERSIONS)
    {
      open(v);
      loadExample();
      type("fnField", "missing.mod");
      click("loadButton");
      assertTrue(v, last().startsWith("load: ") && last().endsWith("Module File Open Error missing.mod"));
      click("runButton");
      assertTrue(v, last().endsWith(" Module File not loaded"));
      click("runButton");
      assertEquals(v, "Enter Filenames and Press Load File", last());
      // a module whose code word stops after two bytes
      loadExample();
      String module = write("short.mod", "1\n61 61\n");
      type("fnField", module);
      click("loadButton");
      assertTrue(v, last().endsWith("Module File Reading Error\n Check word/char count\n control data"));
      click("runButton");
      assertTrue(v, last().endsWith(" Module File not loaded"));
    }
  }

  /// Loads module, runs it to HALT and returns what it wrote to the output file.
  String run(String module) throws Exception
  {
    String out = load(module);
    click("runButton");
    assertEquals(List.of(), shown);
    return read(out);
  }

  @Test
  public void haltFlushesWhatWasPrintedAfterTheLastNewline() throws Exception
  {
    for (String v : VERSIONS)
    {
      open(v);
      assertEquals(v, " 42", run("1\n41 42 62 0 0 0 0 0\n0\n0\n0\n"));
    }
  }

  @Test
  public void powRaisesAFloatBase() throws Exception
  {
    // LV0 16 (2.5), LB 2, POW, VALPR, NEWLN, HALT
    for (String v : VERSIONS)
    {
      open(v);
      assertEquals(v, " 6.25\n", run("2\n80 0 0 0 16 41 2 16\n62 65 0 0 0 0 0 0\n0\n1\n2.5\n0\n"));
    }
  }

  @Test
  public void eqAndNeTreatAFloatNearZeroAsZero() throws Exception
  {
    // LV0 16 (0.0000005), EQ, LV0 16, NE, HALT: the stack holds EQ's true, then NE's false
    for (String v : VERSIONS)
    {
      open(v);
      run("2\n80 0 0 0 16 25 80 0\n0 0 16 26 0 0 0 0\n0\n1\n0.0000005\n0\n");
      assertTrue(v, text("stackArea").matches("(?s).*BOOL: +true\n[^\n]*BOOL: +false\n.*"));
    }
  }

  @Test
  public void stepButtonsRunOneTenAndAHundredOrStopAtHalt() throws Exception
  {
    // READI, 11 NOOPs, HALT
    for (String v : VERSIONS)
    {
      open(v);
      load("2\n61 1 1 1 1 1 1 1\n1 1 1 1 0 0 0 0\n0\n0\n0\n");
      click("osButton");
      assertEquals(v, "10001", text("pcField").trim());
      assertEquals(v, "10016", text("spField").trim());
      assertTrue(v, text("stackArea").matches("(?s)10016:INTG: +3\n.*"));
      click("tenButton");
      assertEquals(v, "10011", text("pcField").trim());
      assertEquals(v, List.of(), shown);
      click("hunButton");
      assertEquals(v, "10013", text("pcField").trim());
      assertEquals(v, List.of("Program has reached a HALT instruction."), shown);
      click("osButton");
      assertEquals(v, "Please Re-Load Files or Press Reset", last());
    }
  }

  @Test
  public void resetRunsTheModuleAgainOnNewFiles() throws Exception
  {
    for (String v : VERSIONS)
    {
      open(v);
      loadExample();
      click("runButton");
      String out = new File(dir.getRoot(), "out2.txt").getPath();
      files("example/sum.mod", write("in2.txt", "10 20"), out);
      click("resetButton");
      assertEquals(v, "10000", text("pcField").trim());
      click("runButton");
      assertEquals(v, List.of(), shown);
      assertEquals(v, " 30\n", read(out));
      if (!v.equals("13") && !v.equals("18"))
        assertTrue(v, text("outputArea").contains("30") && !text("outputArea").contains(" 7"));
    }
  }

  @Test
  public void darkButtonsAnswerUntilLoadOrReset() throws Exception
  {
    for (String v : VERSIONS)
    {
      open(v);
      click("runButton");
      assertEquals(v, "Enter Filenames and Press Load File", last());
      loadExample();
      click("runButton");
      click("runButton");
      assertEquals(v, "Please Re-Load Files or Press Reset", last());
      click("resetButton");
      click("runButton");
      assertEquals(v, 2, shown.size());
    }
  }
}

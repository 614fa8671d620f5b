/*
 * Tests the Tool MIDlet end to end by starting it in a headless MicroEmulator before each test and
 * driving its list screen through commandAction, just as a user pressing keys would. A one-time
 * setup points user.home at a fresh temporary directory, so the emulator's file roots are a known
 * tree of folders and files. It also builds a random PNG and the bytes the encoder is expected to
 * produce from it. Tests pick entries by their listed names and poll with a ten-second deadline
 * until the expected screen or output file appears. Commands and forms held in private fields are
 * read through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in headless MicroEmulator on file roots made under a temporary user.home. */
public class ToolTest {
  private static File roots;
  private static byte[] png;
  private static byte[] encoded;

  @BeforeClass
  public static void makeRoots() throws Exception {
    File home = Files.createTempDirectory("b3dtool").toFile();
    // Set before any emulator starts, since the roots below are looked up under this directory.
    System.setProperty("user.home", home.getPath());
    roots = new File(home, ".microemulator/filesystem");
    // The mixed-case names let the listing test check that folders come before files and that
    // sorting ignores case.
    for (String dir : new String[] {"b/", "A/list/c/", "A/list/D/", "A/conv/", "A/dec/"}) {
      new File(roots, dir).mkdirs();
    }
    new File(roots, "A/list/e.txt").createNewFile();
    new File(roots, "A/list/F.png").createNewFile();

    // A fixed seed gives the same noisy image on each run, and the noise keeps the PNG from
    // compressing below the size checked further down.
    BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
    Random random = new Random(7);
    for (int x = 0; x < 24; x++) {
      for (int y = 0; y < 24; y++) {
        image.setRGB(x, y, random.nextInt());
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    png = out.toByteArray();
    // The PNG must be big enough that both length bytes matter, and its size less 4 must still fit
    // in 16 bits (65539 - 4 = 65535).
    assertTrue(png.length > 255 && png.length <= 65539);
    // The PNG's size less 4, low byte first, then the PNG from its fifth byte on.
    encoded = new byte[png.length - 2];
    // For a 1000-byte PNG, 996 is 0x03E4, so the first two bytes are 0xE4 and 0x03 and the encoded
    // file is 998 bytes long.
    encoded[0] = (byte) ((png.length - 4) & 0xFF);
    encoded[1] = (byte) ((png.length - 4) >> 8);
    System.arraycopy(png, 4, encoded, 2, png.length - 4);
  }

  @Before
  public void startMidlet() throws Exception {
    // Cleared so the wait below sees the new instance and not the one left by the previous test.
    Tool.tool = null;
    Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "Tool"});
    waitFor(() -> Tool.tool != null);
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // The assertion fails the test from inside the loop once ten seconds pass without the
    // condition holding.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  private static void waitShown(Object screen) throws Exception {
    waitFor(() -> Tool.display.getCurrent() == screen);
  }

  private static List list() {
    return Tool.getFileListView(Tool.tool);
  }

  private static void choose(String name) {
    // Selection goes by the name's position in Tool's own list of names, so the test breaks if an
    // expected entry is missing.
    int index = Arrays.asList(Tool.getFileNames(Tool.tool)).indexOf(name);
    assertTrue(name + " is listed", index >= 0);
    list().setSelectedIndex(index, true);
    Tool.tool.commandAction(List.SELECT_COMMAND, list());
  }

  private static Object field(String name) throws Exception {
    Field field = Tool.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(Tool.tool);
  }

  private static Command command(String name) throws Exception {
    return (Command) field(name);
  }

  private static void convertAndWait(String name, File output, byte[] expected) throws Exception {
    choose(name);
    // Done only when the output matches exactly and the list's title equals the app title again.
    waitFor(() -> output.exists() && Arrays.equals(Files.readAllBytes(output.toPath()), expected)
        && list().getTitle().equals(Tool.getAppTitle(Tool.tool)));
  }

  @Test
  public void startListsSortedRoots() throws Exception {
    assertArrayEquals(new String[] {"A/", "b/"}, Tool.getFileNames(Tool.tool));
    waitShown(list());
  }

  @Test
  public void openFolderListsFoldersThenFiles() {
    choose("A/");
    choose("list/");
    assertEquals("/A/list/", Tool.getCurrentPath(Tool.tool));
    assertArrayEquals(new String[] {"...", "c/", "D/", "e.txt", "F.png"}, Tool.getFileNames(Tool.tool));
    // A folder whose connection cannot be opened still lists "..." to go back up.
    assertArrayEquals(new String[] {"..."}, new FileHandle("A").listFiles(false));
  }

  @Test
  public void dotsAndBackGoUpOneLevel() throws Exception {
    choose("A/");
    choose("list/");
    choose("...");
    assertEquals("/A/", Tool.getCurrentPath(Tool.tool));
    Tool.tool.commandAction(command("backCommand"), list());
    assertEquals("/", Tool.getCurrentPath(Tool.tool));
    assertArrayEquals(new String[] {"A/", "b/"}, Tool.getFileNames(Tool.tool));
    choose("b/");
    choose("...");
    assertArrayEquals(new String[] {"A/", "b/"}, Tool.getFileNames(Tool.tool));
  }

  @Test
  public void encodeWritesLengthThenPngFromFifthByte() throws Exception {
    File b3d = new File(roots, "A/conv/x.b3d");
    Files.write(new File(roots, "A/conv/x.png").toPath(), png);
    // An older, longer file at the target checks that the output fully replaces it, with no
    // trailing bytes left.
    Files.write(b3d.toPath(), new byte[1000]);
    choose("A/");
    choose("conv/");
    convertAndWait("x.png", b3d, encoded);
  }

  @Test
  public void decodeRestoresPngAndReportsOtherB3d() throws Exception {
    Files.write(new File(roots, "A/dec/x.b3d").toPath(), encoded);
    // A short .b3d whose content the tool must reject with its error form.
    Files.write(new File(roots, "A/dec/bad.b3d").toPath(), new byte[] {4, 0, 13, 11, 26, 10});
    choose("A/");
    choose("dec/");
    convertAndWait("x.b3d", new File(roots, "A/dec/x.png"), png);

    choose("bad.b3d");
    waitFor(() -> Tool.display.getCurrent() instanceof Form
        && list().getTitle().equals(Tool.getAppTitle(Tool.tool)));
    Form error = (Form) Tool.display.getCurrent();
    assertEquals("Ошибка!", error.getTitle());
    assertTrue(((StringItem) error.get(0)).getText().contains("Закодированный файл не является png изображением"));
    // A failed decode must leave no output file behind.
    assertFalse(new File(roots, "A/dec/bad.png").exists());
    Tool.tool.commandAction(command("backCommand"), error);
    waitShown(list());
  }

  @Test
  public void aboutShowsFormAndBackReturns() throws Exception {
    Form about = (Form) field("aboutForm");
    Tool.tool.commandAction(command("aboutCommand"), list());
    waitShown(about);
    Tool.tool.commandAction(command("backCommand"), about);
    waitShown(list());
  }

  @Test
  public void exitEndsMidlet() throws Exception {
    Tool tool = Tool.tool;
    // The running MIDlet must be this instance before exit is sent, so the later change proves
    // exit ended it.
    assertSame(tool, MIDletBridge.getCurrentMIDlet());
    tool.commandAction(command("exitCommand"), list());
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != tool);
    assertNotSame(tool, MIDletBridge.getCurrentMIDlet());
  }
}

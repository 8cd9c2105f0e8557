/*
 * Runs the picture album as a user would, through the harness, in a single test. It opens screen
 * 13, enters the first album and pages through its four pictures forward and back. It saves a
 * picture and checks the saved file, downloads the original through the save form, and reads the
 * share form's text. Each step waits on the same two things: the page number, and the header built
 * from the LogoPanel's private caption and info labels, read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PlayerTest.field;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** J20: the picture album (screen 13) as a user runs it, against the content server's albums. */
public class PictureAlbumTest {
  /**
   * Runs once, before the single test, so the harness is up before screen 13 is opened.
   */
  @BeforeClass
  public static void start() throws Exception {
    AppHarness.start();
    AppController2.getInstance().hasHelp = 6; // the one-time paging tips would hold the dialog layer
  }

  /** The header: the caption and the "n/m" info label the viewer sets. */
  private static String header() throws Exception {
    LogoPanel logo = LogoPanel.getInstance();
    // The caption and info text are joined with one space, so "远山" and "3/4" give "远山 3/4", the
    // form passed to waitForPicture.
    return ((TextLabel) field(logo, "titleLabel")).getText() + " " + ((TextLabel) field(logo, "infoLabel")).getText();
  }

  private static File file(String dir) {
    // The name is appended unchanged, so callers join a directory and a file name themselves, as
    // in imageDir + "s31_4_5101.jpg".
    return new File(AppHarness.home, ".microemulator/filesystem/" + dir);
  }

  private static ImagePager viewer() {
    // Returns null while the content is empty or its first item is not an ImagePager, so the wait
    // conditions stay false instead of throwing.
    Component item = AppHarness.root().getContent().getItemCount() > 0 ? AppHarness.root().getContent().getItem(0) : null;
    return item instanceof ImagePager ? (ImagePager) item : null;
  }

  private static void waitForPicture(String header) throws InterruptedException {
    AppHarness.waitFor("picture " + header, () -> {
      // header() throws a checked exception that the condition lambda cannot declare, so it is
      // wrapped unchecked.
      try {
        return AppHarness.page() == 1303 && !AppHarness.root().isVisible(3) && viewer() != null
            && viewer().isTileReady() && header().equals(header);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  private static void waitForDialog(String start) throws InterruptedException {
    // String.valueOf turns a missing dialog into "null" instead of throwing, and the prefix match
    // lets the saved path after it vary.
    AppHarness.waitFor("dialog " + start, () -> String.valueOf(AppHarness.dialogText()).startsWith(start));
  }

  @Test(timeout = 120000)
  public void albumViewerPagesSavesDownloadsAndSharesPictures() throws Exception {
    AppHarness.open(13, 1301);
    assertEquals("风景", ((String[]) AppHarness.root().getContent().getSelectedItem().getTag())[1]);
    // Key 15 is FIRE on the selected row: first the category, then the album.
    AppHarness.key(15);
    AppHarness.waitFor("albums", () -> AppHarness.page() == 1302 && !AppHarness.root().isVisible(3)
        && AppHarness.root().getContent().getItemCount() == 3);
    assertEquals("春日山林", ((Object[]) AppHarness.root().getContent().getSelectedItem().getTag())[1]);
    AppHarness.key(15);
    waitForPicture("山间小路 1/4");

    // Key 16 moves to the next picture, and key 14 moves back.
    AppHarness.key(16);
    waitForPicture("林中溪水 2/4");
    AppHarness.key(16);
    waitForPicture("远山 3/4");
    // Tiles are indexed from 0, so index 3 is the fourth picture, 野花.
    AppHarness.waitFor("last tile", () -> ImagePager.getTiles(viewer())[3] != null);
    AppHarness.key(16); // the last tile, loaded before it is selected
    waitForPicture("野花 4/4");
    AppHarness.command(99935);
    waitForDialog("图片成功保存在");
    // Command 3152 closes the save dialog before paging resumes.
    AppHarness.command(3152);
    AppHarness.key(14);
    waitForPicture("远山 3/4");
    AppHarness.key(14);
    waitForPicture("林中溪水 2/4");
    AppHarness.key(14);
    waitForPicture("山间小路 1/4");
    AppHarness.command(99933); // full screen, then UP toggles it off
    assertEquals(Boolean.TRUE, field(viewer(), "fullScreen"));
    AppHarness.key(12);
    assertEquals(Boolean.FALSE, field(viewer(), "fullScreen"));

    String imageDir = StorageManager.getInstance().imageDir;
    AppHarness.command(99935);
    waitForDialog("图片成功保存在" + imageDir);
    // Saving from picture 1 writes a file named s31_4_5101.jpg, which must not be empty.
    assertTrue(file(imageDir + "s31_4_5101.jpg").length() > 0);
    AppHarness.command(3152);

    AppHarness.command(99936); // download original: the save form, then "下 载"
    AppHarness.waitFor("save form", () -> AppHarness.page() == 1204);
    AppHarness.command(107);
    // The original is stored under the picture's caption.
    AppHarness.waitFor("downloaded original", () -> file(imageDir + "山间小路.jpg").length() > 0);
    AppHarness.command(3144);
    waitForPicture("山间小路 1/4");

    AppHarness.command(99934);
    AppHarness.waitFor("share form", () -> AppHarness.page() == 1101);
    // The share text names the album, 春日山林, not the picture.
    assertEquals("推荐几张靓图给你看: \"春日山林\" http://share.example/i/31",
        ((TextInputField) AppHarness.root().getContent().getItem(1)).getInputText());
    AppHarness.command(3144);
    waitForPicture("山间小路 1/4");

    AppHarness.command(9709); // back empties the tile cache
    AppHarness.waitFor("album list", () -> AppHarness.page() == 1302);
    AppHarness.waitFor("temp folder emptied", () -> file(StorageManager.getInstance().tempDir).list().length == 0);
  }
}

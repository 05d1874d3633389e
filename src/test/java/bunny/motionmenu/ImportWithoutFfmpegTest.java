/*
 * Imports through the add-on with FFmpeg hidden by the marker file, so GIFs and MP4s go through
 * the built-in decoders. One client serves the whole class, and the first test runs first because
 * of its Order. The tests cover naming, the chosen rate and width, the saved config, partial GIF
 * frames, replacing a background, H.264 decoding and a dismissed dialog.
 */
package bunny.motionmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bunny.motionmenu.video.VideoImportApi;

import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The add-on installed, FFmpeg hidden: GIFs and the built-in decoder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImportWithoutFfmpegTest {
  @BeforeAll
  static void start() throws Exception {
    Client.start(true, true);
  }

  @Test
  @Order(1)
  void gifImportOffersTheDecoderFirstThenImportsWithTheChosenSettings() throws Exception {
    assertInstanceOf(VideoImportApi.class, VideoLoader.api());
    var gif = Client.clip("night sky!.gif", 1);
    assertTrue(Client.run("import " + gif, "screen").contains("Faster imports"));
    // The name field offers the file name with the extension dropped and the ! replaced by _.
    assertTrue(Client.run("press Import without it", "screen").contains("[Background name: night sky_]"));
    Client.run("slide Import at FPS 0", "slide Import width 0", "press Continue");

    var api = VideoLoader.api();
    assertTrue(api.running());
    assertEquals("night sky!.gif", api.file());
    assertEquals("night sky_", api.backgroundName());
    // The one-second clip made at 10 fps gives 10 frames here, while the rate saved below is 5.
    assertEquals(new VideoImport.Result("night sky_", 10, null, false), Client.finish());
    // take hands the result out only once: a second call gives null, and the import no longer
    // counts as running.
    assertNull(api.take());
    assertFalse(api.running());

    assertEquals(10, Client.files("night sky_").size());
    for (var frame : Client.files("night sky_")) assertEquals(480, ImageIO.read(frame.toFile()).getWidth());
    var config = Files.readString(Client.game.resolve("config/motionmenu.json"));
    assertTrue(config.contains("\"background\": \"night sky_\"") && config.contains("\"animationFps\": 5"), config);
  }

  @Test
  void aGifFrameThatStoresOnlyWhatChangedIsDrawnAtItsOffset() throws Exception {
    // ffmpeg stores the frame where the box appears as the 40x40 box alone, at (320, 180).
    var gif = Client.clip("box.gif", "color=black:s=640x360:r=10,"
      + "drawbox=x=320:y=180:w=40:h=40:color=red:t=fill:enable='gte(t,0.5)'", 1);
    Client.run("import " + gif, "slide Import width 0", "press Continue");
    assertEquals(10, Client.finish().frames());
    var frame = ImageIO.read(Client.files("box").get(5).toFile());
    // Frame 5 is the one at 0.5 seconds, where the box appears. Scaling from 640 to 480 wide moves
    // the box from (320, 180) to (240, 135), 30 pixels square, so (255, 150) must be red and (10,
    // 10) black.
    assertEquals(0, frame.getRGB(10, 10) & 0xffffff);
    assertTrue((frame.getRGB(255, 150) >> 16 & 0xff) > 200);
  }

  @Test
  void anExistingNameAsksBeforeReplacingAndABlankNameKeepsTheFilesName() throws Exception {
    var gif = Client.clip("loop.gif", 1);
    Client.run("import " + gif, "press Continue");
    assertEquals(10, Client.finish().frames());
    // A file added by hand to the folder shows whether replacing removes the old folder or leaves
    // it alone.
    var stray = Files.writeString(Client.background("loop").resolve("stray.txt"), "");

    // type with nothing after it blanks the name field, which then falls back to the file's name,
    // loop, a background that already exists.
    assertTrue(Client.run("import " + gif, "type ", "press Continue", "screen").contains("Replace background"));
    assertTrue(Client.run("press Cancel", "screen").startsWith("== Menu =="));
    assertFalse(VideoLoader.api().running());
    assertTrue(Files.exists(stray));

    // enter accepts the name, so the same question comes up, and this time the background is
    // replaced.
    Client.run("import " + gif, "enter", "press Replace it");
    assertEquals(new VideoImport.Result("loop", 10, null, false), Client.finish());
    assertFalse(Files.exists(stray));
  }

  @Test
  void theBuiltInDecoderReadsH264AndNamesWhatItCannotRead() throws Exception {
    Client.run("import " + Client.clip("clip.mp4", 1), "slide Import at FPS 0", "slide Import width 0", "press Continue");
    // The built-in decoder numbers its frames from frame_0000, while FFmpeg's output starts at
    // frame_0001.
    assertEquals(new VideoImport.Result("clip", 5, null, false), Client.finish());
    assertEquals(List.of("frame_0000.png", "frame_0001.png", "frame_0002.png", "frame_0003.png", "frame_0004.png"),
      Client.files("clip").stream().map(p -> p.getFileName().toString()).toList());
    assertEquals(480, ImageIO.read(Client.files("clip").getFirst().toFile()).getWidth());

    var broken = Files.writeString(Files.createTempDirectory("motionmenu-media").resolve("broken.mp4"), "not a video");
    Client.run("import " + broken, "press Continue");
    var result = Client.finish();
    assertTrue(result.error().startsWith("Could not decode that video. The built-in decoder only reads H.264 MP4"),
      result.error());
  }

  @Test
  void aDismissedFileDialogDoesNothing() throws Exception {
    // With nothing chosen in the dialog, import leaves the menu showing and starts nothing.
    assertTrue(Client.run("import", "screen").startsWith("== Menu =="));
    assertFalse(VideoLoader.api().running());
    assertNull(VideoLoader.api().take());
  }
}

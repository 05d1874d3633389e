/*
 * Imports through the add-on with the real FFmpeg on the PATH, using one client that is started
 * once for the whole class. Each test types menu commands, waits through Client.finish for the
 * import to end, and then checks the result. The cases are the frames on disk, the import card and
 * its cancel path, an unreadable file, and a file picker without its native library, which runs in
 * a separate JVM.
 */
package bunny.motionmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The add-on installed, FFmpeg on the PATH. */
class FfmpegImportTest {
  @BeforeAll
  static void start() throws Exception {
    Client.start(true, false);
  }

  @Test
  void ffmpegWritesTheFramesNoWiderThanChosen() throws Exception {
    // Both sliders go to position 0, and the frames come out 480 pixels wide and numbered from
    // frame_0001.
    Client.run("import " + Client.clip("clip.mp4", 1), "slide Import at FPS 0", "slide Import width 0", "press Continue");
    var result = Client.finish();
    var frames = Client.files("clip");
    assertEquals(result.frames(), frames.size());
    assertEquals("frame_0001.png", frames.getFirst().getFileName().toString());
    for (var frame : frames) assertEquals(480, ImageIO.read(frame.toFile()).getWidth());
  }

  @Test
  void theCardShowsProgressAndPreviewLeavesAndComesBackAndCancelsDeletingTheFrames() throws Exception {
    Client.run("import " + Client.clip("long.mp4", 10), "slide Import at FPS 1", "slide Import width 1", "press Continue");
    var card = "";
    // Waits until the card shows the preview image and a frame count that starts with a non-zero
    // digit, so the import is well under way before the card is left.
    for (int i = 0; i < 400 && !(card.contains("[image motionmenu:import_preview]")
        && card.matches("(?s).*Decoding with FFmpeg\\.\\.\\. [1-9].*")); i++) {
      card = Client.run("wait 0.05", "screen");
    }
    assertTrue(card.contains("[image motionmenu:import_preview]"), card);

    // Closing the card with X returns to the menu while the import keeps running.
    assertTrue(Client.run("press X", "screen").startsWith("== Menu =="));
    assertTrue(VideoLoader.api().running());
    assertTrue(Client.run("overlay", "screen").startsWith("== Importing =="));
    // The first Cancel only dismisses the question and returns to the card; the second round
    // confirms with Cancel it.
    assertTrue(Client.run("press Cancel importing", "screen").contains("Cancel import"));
    assertTrue(Client.run("press Cancel", "screen").startsWith("== Importing =="));
    Client.run("press Cancel importing", "press Cancel it");
    // A cancelled import reports zero frames and no error, and its folder is removed.
    assertEquals(new VideoImport.Result("long", 0, null, true), Client.finish());
    assertFalse(Files.exists(Client.background("long")));
  }

  @Test
  void aFileFfmpegCannotReadEndsWithItsError() throws Exception {
    var broken = Files.writeString(Files.createTempDirectory("motionmenu-media").resolve("broken.mkv"), "not a video");
    Client.run("import " + broken, "press Continue");
    assertEquals("FFmpeg could not read that file", Client.finish().error());
  }

  @Test
  void aFilePickerThatCannotOpenShowsTheErrorScreenAndTheWayToFixIt() throws Exception {
    // The client started as on a machine that has no native file dialog library for it.
    var game = Files.createTempDirectory("motionmenu-game");
    Client.installAddOn(game);
    // The class path without the LWJGL tinyfd native jars, so the child client has no native file
    // dialog library to load.
    var classPath = "target/classes" + File.pathSeparator + Arrays.stream(
        Files.readString(Path.of("target/classpath.txt")).strip().split(File.pathSeparator))
      .filter(jar -> !jar.contains("lwjgl-tinyfd") || !jar.contains("natives"))
      .collect(Collectors.joining(File.pathSeparator));
    var process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-Djava.awt.headless=true", "-Dgame.dir=" + game,
      "-Dorg.lwjgl.system.SharedLibraryExtractPath=" + Files.createTempDirectory("motionmenu-natives"),
      "-cp", classPath, Main.class.getName()).redirectErrorStream(true).start();
    // All the commands are written at once and the input is closed; the whole output is then read
    // and checked.
    try (var in = process.getOutputStream()) {
      in.write("import clip.gif\nscreen\npress How to fix it\nscreen\npress Back\nscreen\n".getBytes(StandardCharsets.UTF_8));
    }
    var out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(out.contains("A file picker could not be opened") && out.contains("liblwjgl_tinyfd"), out);
    assertTrue(out.contains("== How to fix it ==") && out.contains("zenity"), out);
    assertTrue(out.strip().endsWith("== Menu =="), out);
  }
}

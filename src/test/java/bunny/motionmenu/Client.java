package bunny.motionmenu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import net.minecraft.client.main.Main;

/** Starts the stand-in client on a game folder of its own and plays the player through its commands. */
final class Client {
  static Path game;

  private Client() {
  }

  static void start(boolean addOn, boolean hideFfmpeg) throws IOException {
    game = Files.createTempDirectory("motionmenu-game");
    System.setProperty("game.dir", game.toString());
    if (addOn) installAddOn(game);
    if (hideFfmpeg) hideFfmpeg();
    Main.start();
  }

  /** The add-on's jar in mods/: its fabric.mod.json; the classes it names are on the class path. */
  static void installAddOn(Path game) throws IOException {
    Files.createDirectories(game.resolve("mods"));
    try (var jar = new JarOutputStream(Files.newOutputStream(game.resolve("mods/motionmenu-videoloader.jar")));
         var json = Client.class.getResourceAsStream("/fabric.mod.json")) {
      jar.putNextEntry(new ZipEntry("fabric.mod.json"));
      json.transferTo(jar);
    }
  }

  /** The code's own marker that makes it ignore the FFmpeg on the PATH. */
  static void hideFfmpeg() throws IOException {
    Files.createDirectories(game.resolve("config/motionmenu-ffmpeg"));
    Files.writeString(game.resolve("config/motionmenu-ffmpeg/pretend-no-ffmpeg"), "");
  }

  /** Runs the typed commands; returns what the last one printed. */
  static String run(String... commands) throws Exception {
    var out = "";
    for (var command : commands) out = Main.command(command);
    return out;
  }

  /** Lets the client run until the import has finished, then takes its result. */
  static VideoImport.Result finish() throws Exception {
    for (int i = 0; i < 1200 && VideoLoader.api().running(); i++) run("wait 0.05");
    return VideoLoader.api().take();
  }

  /** A test clip made by ffmpeg: 640x360 at 10 fps; an .mp4 is H.264. */
  static Path clip(String name, int seconds) throws Exception {
    return clip(name, "testsrc=size=640x360:rate=10", seconds);
  }

  /** A clip of the given lavfi source. */
  static Path clip(String name, String source, int seconds) throws Exception {
    var file = Files.createTempDirectory("motionmenu-media").resolve(name);
    var command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
      source, "-t", String.valueOf(seconds)));
    if (name.endsWith(".mp4")) {
      command.addAll(List.of("-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-preset", "ultrafast"));
    }
    command.add(file.toString());
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed");
    return file;
  }

  static Path background(String name) {
    return game.resolve("config/motionmenu/backgrounds").resolve(name);
  }

  /** What the background's folder holds on disk, in name order. */
  static List<Path> files(String name) throws IOException {
    try (var files = Files.list(background(name))) {
      return files.sorted().toList();
    }
  }
}

package bunny.motionmenu.video;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.LongConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Finds FFmpeg, or gets it.
 *
 * A downloaded build is unpacked into our own config folder. The system PATH is not touched, and
 * deleting the folder removes everything this class put there.
 */
public final class Ffmpeg {

  private static final String WINDOWS =
    "https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/"
    + "ffmpeg-master-latest-win64-lgpl-shared.zip";
  private static final String LINUX =
    "https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/"
    + "ffmpeg-master-latest-linux64-lgpl-shared.tar.xz";
  private static final String MAC = "https://evermeet.cx/ffmpeg/getrelease/zip";

  // Rough size of the download, as shown to the player.
  public static final int DOWNLOAD_MB = 60;

  private static final Path HOME = FabricLoader.getInstance().getConfigDir()
    .resolve("motionmenu-ffmpeg");
  private static final Path BIN = HOME.resolve("bin");
  // When a file with this name exists in HOME, an ffmpeg on the PATH is ignored.
  private static final String PRETEND_NONE = "pretend-no-ffmpeg";

  private static Boolean onPath;

  private Ffmpeg() {
  }

  /**
   * Our own download first, then whatever the PATH offers. Null when there is no decoder at all.
   */
  public static String executable() {
    final var own = BIN.resolve(windows() ? "ffmpeg.exe" : "ffmpeg");
    if (Files.isRegularFile(own)) return own.toAbsolutePath().toString();
    if (Files.exists(HOME.resolve(PRETEND_NONE))) return null;
    return onPath() ? "ffmpeg" : null;
  }

  public static boolean available() {
    return executable() != null;
  }

  /** Whether our own downloaded build is present. */
  public static boolean downloaded() {
    return Files.isRegularFile(BIN.resolve(windows() ? "ffmpeg.exe" : "ffmpeg"));
  }

  private static boolean onPath() {
    if (onPath == null) onPath = probe("ffmpeg");
    return onPath;
  }

  private static boolean probe(String executable) {
    try {
      final var process = new ProcessBuilder(executable, "-version").redirectErrorStream(true).start();
      process.getInputStream().readAllBytes();
      return process.waitFor() == 0;
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean windows() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
  }

  private static boolean mac() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
  }

  /** Which build we will fetch, in words the dialog can use. */
  public static String platform() {
    return windows() ? "Windows" : mac() ? "macOS" : "Linux";
  }

  /** Where the build comes from; the system property motionmenu.ffmpeg.source points it elsewhere. */
  public static String source() {
    return System.getProperty("motionmenu.ffmpeg.source", windows() ? WINDOWS : mac() ? MAC : LINUX);
  }

  /**
   * Downloads the build and unpacks it into our own folder.
   *
   * size is told the total, progress the bytes so far; whatHappensNext is called before the
   * download and again before the unpacking. Throws on failure, with a message meant to be shown to
   * the player.
   */
  public static void install(LongConsumer progress, LongConsumer size, Runnable whatHappensNext) throws Exception {
    Files.createDirectories(HOME);
    final var archive = HOME.resolve(windows() || mac() ? "ffmpeg-download.zip" : "ffmpeg-download.tar.xz");
    whatHappensNext.run();
    download(source(), archive, progress, size);
    whatHappensNext.run();
    if (windows() || mac()) unzip(archive); else untar(archive);
    Files.deleteIfExists(archive);
    if (!downloaded()) {
      throw new IOException("The download did not contain an FFmpeg binary");
    }
    // Copied files do not keep the executable bit.
    if (!windows()) BIN.resolve("ffmpeg").toFile().setExecutable(true);
    final var executable = BIN.resolve(windows() ? "ffmpeg.exe" : "ffmpeg").toAbsolutePath().toString();
    if (!probe(executable)) {
      // A build for the wrong kind of machine downloads fine but will not start.
      throw new IOException("The downloaded FFmpeg would not run on this machine");
    }
  }

  private static void download(String url, Path into, LongConsumer progress, LongConsumer size) throws IOException {
    final var connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
    connection.setInstanceFollowRedirects(true);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    connection.setRequestProperty("User-Agent", "AnimatedMenuVideoLoader");

    final var status = connection.getResponseCode();
    if (status / 100 != 2) {
      throw new IOException("The download server answered " + status);
    }
    size.accept(Math.max(0, connection.getContentLengthLong()));

    try (final var in = connection.getInputStream(); final var out = Files.newOutputStream(into)) {
      final var buffer = new byte[65536];
      long done = 0;
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
        done += read;
        progress.accept(done);
      }
    }
  }

  private static void unzip(Path archive) throws IOException {
    Files.createDirectories(BIN);
    try (var zip = new ZipInputStream(Files.newInputStream(archive))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        if (entry.isDirectory()) continue;
        final var path = entry.getName().replace('\\', '/');
        final var name = Path.of(path).getFileName().toString();
        // On Windows take the binary and the DLLs beside it; elsewhere any entry named ffmpeg.
        final var inBin = path.contains("/bin/") || !path.contains("/");
        final var wanted = windows()
          ? inBin && (name.equals("ffmpeg.exe") || name.endsWith(".dll"))
          : name.equals("ffmpeg");
        if (!wanted) continue;
        Files.copy(zip, BIN.resolve(name), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private static void untar(Path archive) throws Exception {
    Files.createDirectories(BIN);
    // Java has no xz support, so the system tar unpacks everything into a scratch folder; the
    // binary is copied out and the rest deleted.
    final var scratch = HOME.resolve("unpacked");
    Files.createDirectories(scratch);
    final var process = new ProcessBuilder("tar", "-xJf", archive.toAbsolutePath().toString(),
      "-C", scratch.toAbsolutePath().toString())
      .redirectErrorStream(true).start();
    process.getInputStream().readAllBytes();
    if (process.waitFor() != 0) {
      throw new IOException("Could not unpack the download (tar failed)");
    }
    try (final var tree = Files.walk(scratch)) {
      final var binaries = tree.filter(Files::isRegularFile)
        .filter(p -> p.getFileName().toString().equals("ffmpeg"))
        .toList();
      if (binaries.isEmpty()) {
        throw new IOException("The download did not contain an FFmpeg binary");
      }
      Files.copy(binaries.getFirst(), BIN.resolve("ffmpeg"), StandardCopyOption.REPLACE_EXISTING);
    }
    try (final var tree = Files.walk(scratch)) {
      tree.sorted(Comparator.reverseOrder()).forEach(p -> {
        try {
          Files.delete(p);
        } catch (IOException ignored) {
        }
      });
    }
  }
}

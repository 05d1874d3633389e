package bunny.motionmenu;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The menu backgrounds: one folder per background under config/motionmenu/backgrounds/, named after
 * it and holding its frames as numbered PNG files.
 */
public final class BackgroundLibrary {
  private BackgroundLibrary() {
  }

  private static Path root() {
    return FabricLoader.getInstance().getConfigDir().resolve("motionmenu").resolve("backgrounds");
  }

  public static List<String> names() {
    return list(root()).stream().filter(Files::isDirectory).map(p -> p.getFileName().toString()).toList();
  }

  public static Path folderOf(String name) {
    return root().resolve(name);
  }

  /** The frame files in playing order; empty when there is no such background. */
  public static List<Path> frames(String name) {
    return list(folderOf(name)).stream().filter(p -> p.getFileName().toString().endsWith(".png")).toList();
  }

  /** Removes the background's folder and everything in it. */
  public static void delete(String name) throws IOException {
    final var folder = folderOf(name);
    if (!Files.exists(folder)) return;
    try (final var tree = Files.walk(folder)) {
      for (final var path : tree.sorted(Comparator.reverseOrder()).toList()) {
        Files.delete(path);
      }
    }
  }

  private static List<Path> list(Path folder) {
    if (!Files.isDirectory(folder)) return List.of();
    try (final var files = Files.list(folder)) {
      return files.sorted().toList();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

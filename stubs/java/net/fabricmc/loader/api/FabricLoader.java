// Stand-in for Fabric Loader. The game folder is the system property game.dir ("run" when unset);
// the installed mods are the jars in its mods/ folder, each described by its fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

public final class FabricLoader {
  private static final FabricLoader INSTANCE = new FabricLoader();

  public static FabricLoader getInstance() {
    return INSTANCE;
  }

  private Path gameDir() {
    return Path.of(System.getProperty("game.dir", "run"));
  }

  public Path getConfigDir() {
    return gameDir().resolve("config");
  }

  /** Creates the classes that the installed mods list under key, in the order of their jars. */
  public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
    final var found = new ArrayList<EntrypointContainer<T>>();
    final var mods = gameDir().resolve("mods");
    if (!Files.isDirectory(mods)) return found;
    try (final var files = Files.list(mods)) {
      for (final var jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
        try (final var file = new JarFile(jar.toFile())) {
          final var entry = file.getJarEntry("fabric.mod.json");
          if (entry == null) continue;
          final var json = JsonParser.parseReader(
            new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)).getAsJsonObject();
          final var entrypoints = json.getAsJsonObject("entrypoints");
          if (entrypoints == null || !entrypoints.has(key)) continue;
          final var loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, FabricLoader.class.getClassLoader());
          for (final var name : entrypoints.getAsJsonArray(key)) {
            final T instance = type.cast(loader.loadClass(name.getAsString()).getDeclaredConstructor().newInstance());
            found.add(() -> instance);
          }
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Could not load the mods in " + mods, e);
    }
    return found;
  }
}

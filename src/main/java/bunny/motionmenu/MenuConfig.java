package bunny.motionmenu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The menu's settings, kept in config/motionmenu.json.
 */
public final class MenuConfig {
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static MenuConfig instance;

  /** The library background that plays; empty for none. */
  public String background = "";
  public int animationFps = 30;

  /** The one config, read from its file on first use; defaults when there is no file to read. */
  public static MenuConfig get() {
    if (instance == null) {
      try {
        instance = GSON.fromJson(Files.readString(file()), MenuConfig.class);
      } catch (IOException | JsonParseException e) {
        instance = new MenuConfig();
      }
    }
    return instance;
  }

  private static Path file() {
    return FabricLoader.getInstance().getConfigDir().resolve("motionmenu.json");
  }

  public void save() {
    try {
      Files.createDirectories(file().getParent());
      Files.writeString(file(), GSON.toJson(this));
    } catch (IOException e) {
      // The choice still holds until the game closes.
      System.err.println("Could not save " + file() + ": " + e);
    }
  }
}

package bunny.motionmenu;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * Looks up the optional Motion Menu Video Loader add-on through the {@link #ENTRYPOINT} entrypoint.
 *
 * {@link #MOD_ID} is the add-on's mod id, {@link #CURSEFORGE} and {@link #MODRINTH} are where a player
 * can download it.
 */
public final class VideoLoader {
  public static final String MOD_ID = "motionmenu-videoloader";
  public static final String ENTRYPOINT = "motionmenu:video";
  public static final String CURSEFORGE = "https://www.curseforge.com/minecraft/mc-mods/motion-menu-video-loader";
  public static final String MODRINTH = "https://modrinth.com/mod/motion-menu-video-loader";

  private static VideoImport api;
  private static boolean looked;

  private VideoLoader() {
  }

  /**
   * The importer, or null when the add-on is not installed. Looked up once and remembered.
   */
  public static VideoImport api() {
    if (!looked) {
      looked = true;
      try {
        final var containers = FabricLoader.getInstance()
          .getEntrypointContainers(ENTRYPOINT, VideoImport.class);
        api = containers.stream().findFirst()
          .map(EntrypointContainer::getEntrypoint)
          .orElse(null);
      } catch (Throwable e) {
        // Any failure in the lookup counts as the add-on being absent.
        api = null;
      }
    }
    return api;
  }

  public static boolean installed() {
    return api() != null;
  }
}

package bunny.motionmenu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

/**
 * The thumbnails that the background picker shows, kept by background name once read.
 */
public final class BackgroundThumbs {
  private static final Map<String, NativeImage> CACHE = new HashMap<>();

  private BackgroundThumbs() {
  }

  /** Drops the cached thumbnail, so the next look reads the background's frames again. */
  public static void forget(String name) {
    CACHE.remove(name);
  }
}

package bunny.motionmenu;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.screens.Screen;

/**
 * The animated menu background: the frames that play, at what rate, and how much the screens in
 * front of it blur and dim it.
 */
public final class MenuAnimation {
  // Each open screen holds its own request; the strongest one applies.
  private static final Map<Screen, int[]> BLUR_REQUESTS = new WeakHashMap<>();
  private static int blur;
  private static int dim;

  private static String background = "";
  private static int fps;
  private static List<Path> frames = List.of();

  private MenuAnimation() {
  }

  public static void requestBlur(Screen screen, int strength, int dimming) {
    BLUR_REQUESTS.put(screen, new int[] {strength, dimming});
    applyBlur();
  }

  public static void releaseBlur(Screen screen) {
    BLUR_REQUESTS.remove(screen);
    applyBlur();
  }

  private static void applyBlur() {
    blur = BLUR_REQUESTS.values().stream().mapToInt(request -> request[0]).max().orElse(0);
    dim = BLUR_REQUESTS.values().stream().mapToInt(request -> request[1]).max().orElse(0);
  }

  /** Takes the config's background and rate again, and loads that background's frames. */
  public static void reload() {
    final var config = MenuConfig.get();
    background = config.background;
    fps = config.animationFps;
    frames = BackgroundLibrary.frames(background);
  }
}

package bunny.motionmenu;

import net.minecraft.client.gui.screens.Screen;

/**
 * What the video loader add-on offers the menu, found through {@link VideoLoader#api()}.
 *
 * Each open method sets the next screen and comes back to {@code parent} when it is done.
 */
public interface VideoImport {
  /** Asks for a file and imports it; with an import already running, shows that one instead. */
  void openImporter(Screen parent);

  /** Brings back the card of the running import. */
  void openOverlay(Screen parent);

  /** Offers to download FFmpeg. */
  void openDecoderSetup(Screen parent);

  boolean running();

  /** The file being imported, or null. */
  String file();

  /** The name it is imported under, or null. */
  String backgroundName();

  /** 0..1, or negative while it is not known. */
  float progress();

  /** Frames decoded so far. */
  int done();

  /** The outcome of the finished import, handed out once; null until then. */
  Result take();

  /** error is null and cancelled false when the import worked. */
  record Result(String backgroundName, int frames, String error, boolean cancelled) {
  }
}

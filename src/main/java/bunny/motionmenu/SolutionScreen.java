package bunny.motionmenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Tells the player what they can do about a failure; Back returns to the screen it came from.
 */
public class SolutionScreen extends ConfirmDialog {
  /** When the file picker cannot open. */
  public static final String FILE_SYSTEM = "The file picker uses your system's own file dialog. "
    + "On Linux that is zenity or kdialog: install one of them with your package manager and restart Minecraft.\n\n"
    + "Until then, a background can be added by hand: put its frames, numbered PNG files, "
    + "in a folder of its own under config/motionmenu/backgrounds/.";

  public SolutionScreen(Screen parent, String solution) {
    super("How to fix it", solution, Component.literal("Back"), null, false,
      back -> Minecraft.getInstance().gui.setScreen(parent));
  }
}

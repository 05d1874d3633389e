package bunny.motionmenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Says what failed and why, with a way to the solution and a way back.
 */
public class ErrorScreen extends ConfirmDialog {
  private ErrorScreen(Screen parent, String what, String detail, String solution) {
    super("Something went wrong", detail == null ? what : what + "\n\n" + detail,
      Component.literal("How to fix it"), Component.literal("Back"), false,
      fix -> Minecraft.getInstance().gui.setScreen(fix ? new SolutionScreen(parent, solution) : parent));
  }

  /** solution is one of the {@link SolutionScreen} constants. */
  public static ErrorScreen failed(Screen parent, String what, String detail, String solution) {
    return new ErrorScreen(parent, what, detail, solution);
  }
}

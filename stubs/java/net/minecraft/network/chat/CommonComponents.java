// Stand-in for the game's shared button labels.
package net.minecraft.network.chat;

public final class CommonComponents {
  public static final Component GUI_CANCEL = Component.literal("Cancel");

  private CommonComponents() {
  }
}

// Stand-in for the game's Gui: the screen in front, at a fixed GUI size of 480 by 270.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
  private static final int WIDTH = 480;
  private static final int HEIGHT = 270;

  private final Minecraft minecraft;
  private Screen screen;

  public Gui(Minecraft minecraft) {
    this.minecraft = minecraft;
  }

  public void setScreen(Screen next) {
    if (screen != null) screen.removed();
    screen = next;
    if (next != null) next.init(minecraft, WIDTH, HEIGHT);
  }

  public Screen screen() {
    return screen;
  }
}

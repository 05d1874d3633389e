// Stand-in for the game's Screen: a title, a fixed size, its widgets, and Escape closing it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
  protected final Component title;
  public int width;
  public int height;
  protected Font font;
  protected Minecraft minecraft;
  private final List<AbstractWidget> widgets = new ArrayList<>();

  protected Screen(Component title) {
    this.title = title;
  }

  public final void init(Minecraft minecraft, int width, int height) {
    this.minecraft = minecraft;
    this.font = minecraft.font;
    this.width = width;
    this.height = height;
    rebuildWidgets();
  }

  protected void init() {
  }

  protected void rebuildWidgets() {
    widgets.clear();
    init();
  }

  public void removed() {
  }

  public void onClose() {
    minecraft.gui.setScreen(null);
  }

  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
  }

  protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
    widgets.add(widget);
    return widget;
  }

  /**
   * Does nothing here; the game's screen gives the widget focus.
   */
  protected void setInitialFocus(AbstractWidget widget) {
  }

  /**
   * Only Escape is handled here; the game's screen also moves focus and passes keys to the focused
   * widget.
   */
  public boolean keyPressed(KeyEvent event) {
    if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
      onClose();
      return true;
    }
    return false;
  }

  public Component getTitle() {
    return title;
  }

  public List<AbstractWidget> widgets() {
    return List.copyOf(widgets);
  }
}

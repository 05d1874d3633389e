// Stand-in for the game's slider: value is 0..1, and setValue is where the player lets go of it.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
  protected double value;

  protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
    super(message);
    this.value = value;
  }

  protected abstract void updateMessage();

  protected abstract void applyValue();

  public void setValue(double value) {
    this.value = Math.clamp(value, 0.0, 1.0);
    applyValue();
    updateMessage();
  }
}

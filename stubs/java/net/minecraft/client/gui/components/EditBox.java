// Stand-in for the game's text field.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
  private String value = "";
  private int maxLength = 32;
  private Component hint = Component.empty();

  public EditBox(Font font, int x, int y, int width, int height, Component message) {
    super(message);
  }

  /**
   * Keeps a longer current value whole; the game's field cuts it to fit.
   */
  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  public void setValue(String value) {
    this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
  }

  public String getValue() {
    return value;
  }

  public void setHint(Component hint) {
    this.hint = hint;
  }

  @Override
  public String toString() {
    return "[" + getMessage().getString() + ": " + (value.isEmpty() ? "(" + hint.getString() + ")" : value) + "]";
  }
}

// Stand-in for the game's widget base: a label, and what a click does.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
  private Component message;

  protected AbstractWidget(Component message) {
    this.message = message;
  }

  public Component getMessage() {
    return message;
  }

  public void setMessage(Component message) {
    this.message = message;
  }

  public void onClick() {
  }

  @Override
  public String toString() {
    return "[" + message.getString() + "]";
  }
}

// Stand-in for the game's text component: plain text with an optional colour.
package net.minecraft.network.chat;

public record Component(String text, int colour) {
  public static Component literal(String text) {
    return new Component(text, -1);
  }

  public static Component empty() {
    return literal("");
  }

  public Component withColor(int colour) {
    return new Component(text, colour);
  }

  public String getString() {
    return text;
  }
}

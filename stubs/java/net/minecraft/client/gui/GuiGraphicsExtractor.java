// Stand-in for the game's GuiGraphicsExtractor: it renders nothing, it records the text and images
// it is asked to draw, so that the stand-in client can print the screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
  public final List<String> drawn = new ArrayList<>();

  public void fill(int left, int top, int right, int bottom, int colour) {
  }

  public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                   int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    drawn.add("[image " + texture + "]");
  }

  public void text(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
    drawn.add(text.text());
  }

  public void centeredText(Font font, Component text, int x, int y, int colour) {
    drawn.add(text.getString());
  }

  public void centeredText(Font font, FormattedCharSequence text, int x, int y, int colour) {
    drawn.add(text.text());
  }
}

// Stand-in for the game's font: every glyph is 6 pixels wide, and split wraps at word boundaries.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
  private static final int GLYPH = 6;

  public List<FormattedCharSequence> split(Component text, int width) {
    // An over-long word stays whole here; the game's font breaks it mid-word.
    final var perLine = Math.max(1, width / GLYPH);
    final var lines = new ArrayList<FormattedCharSequence>();
    for (final var paragraph : text.getString().split("\n", -1)) {
      final var line = new StringBuilder();
      for (final var word : paragraph.split(" ")) {
        if (!line.isEmpty() && line.length() + 1 + word.length() > perLine) {
          lines.add(new FormattedCharSequence(line.toString()));
          line.setLength(0);
        }
        if (!line.isEmpty()) line.append(' ');
        line.append(word);
      }
      lines.add(new FormattedCharSequence(line.toString()));
    }
    return lines;
  }
}

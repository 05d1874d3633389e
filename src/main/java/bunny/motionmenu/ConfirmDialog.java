/*
 * Shows a centred card with a title, the message wrapped to the card's width, and one or two
 * buttons. init lays the card out from the current screen size and asks MenuAnimation to blur the
 * background; removed gives that request back, so the blur lasts only while the dialog is open.
 * Both buttons and Escape go to the answer consumer, and the dialog never changes screens itself.
 */
package bunny.motionmenu;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A card that asks one question. The answer, true for the confirm button and false for the other one
 * or Escape, goes to the caller, which sets the next screen.
 */
public class ConfirmDialog extends Screen {
  /**
   * Sizes are in GUI pixels: PAD is the margin inside the card, ROW the button height, GAP the
   * space between buttons, and LINE the height of one message line.
   */
  private static final int CARD_WIDTH = 320;
  private static final int PAD = 16;
  private static final int ROW = 20;
  private static final int GAP = 6;
  private static final int LINE = 10;
  private static final int BLUR = 12;
  private static final int DIM = 55;
  private static final int PANEL = 0xCC000000;
  private static final int PANEL_EDGE = 0x59FFFFFF;
  private static final int BODY = 0xFFD0D0D0;
  private static final int HEAD = 0xFF55DDFF;
  private static final int DANGER = 0xFFFF6B6B;

  private final String message;
  private final Component confirmLabel;
  // Null leaves the confirm button alone on the card.
  private final Component cancelLabel;
  private final boolean dangerous;
  private final Consumer<Boolean> answer;
  private List<FormattedCharSequence> lines = List.of();
  private int cardLeft, cardTop, cardBottom, cardWidth;

  protected ConfirmDialog(String title, String message, Component confirmLabel, Component cancelLabel,
                          boolean dangerous, Consumer<Boolean> answer) {
    super(Component.literal(title));
    this.message = message;
    this.confirmLabel = confirmLabel;
    this.cancelLabel = cancelLabel;
    this.dangerous = dangerous;
    this.answer = answer;
  }

  /** Asks before something that cannot be undone; the confirm button is marked as dangerous. */
  public static ConfirmDialog danger(Screen parent, String title, String message, String confirmLabel,
                                     Consumer<Boolean> answer) {
    return new ConfirmDialog(title, message, Component.literal(confirmLabel), CommonComponents.GUI_CANCEL, true,
      answer);
  }

  /** Colours a destructive button's label red. */
  public static void markDangerous(Button button) {
    button.setMessage(button.getMessage().withColor(DANGER));
  }

  @Override
  protected void init() {
    MenuAnimation.requestBlur(this, BLUR, DIM);
    // Leaves at least 20 pixels on each side of a narrow screen; at width 400 the card is 320 wide
    // and starts at 40.
    cardWidth = Math.min(CARD_WIDTH, width - 40);
    cardLeft = (width - cardWidth) / 2;
    lines = font.split(Component.literal(message), cardWidth - PAD * 2);
    // Padding, a 14-pixel title row, the message lines, 12 pixels of space and the button row, so
    // three lines give 32 + 14 + 30 + 12 + 20 = 108.
    final var cardHeight = PAD * 2 + 14 + LINE * lines.size() + 12 + ROW;
    // The card is centred, but its top stays at least 20 pixels down when the card is taller than
    // the screen.
    cardTop = Math.max(20, (height - cardHeight) / 2);
    cardBottom = cardTop + cardHeight;

    final var inner = cardWidth - PAD * 2;
    // With two buttons, the cancel button takes whatever the halving leaves: inner 287 gives
    // confirm (287 - 6) / 2 = 140 and cancel 287 - 140 - 6 = 141.
    final var confirmWidth = cancelLabel == null ? inner : (inner - GAP) / 2;
    final var y = cardBottom - PAD - ROW;
    final var confirm = addRenderableWidget(Button.builder(confirmLabel, button -> answer.accept(true))
      .bounds(cardLeft + PAD, y, confirmWidth, ROW).build());
    if (dangerous) markDangerous(confirm);
    if (cancelLabel != null) {
      addRenderableWidget(Button.builder(cancelLabel, button -> answer.accept(false))
        .bounds(cardLeft + PAD + confirmWidth + GAP, y, inner - confirmWidth - GAP, ROW).build());
    }
  }

  @Override
  public void removed() {
    // Pairs with the request in init, so the blur falls back to what other open screens still ask
    // for.
    MenuAnimation.releaseBlur(this);
  }

  @Override
  public void onClose() {
    // Escape counts as no; since super is not called, the dialog stays open until the caller sets
    // another screen.
    answer.accept(false);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    // The card is filled before super so the buttons draw on top of it; the next four fills are
    // its one-pixel border.
    graphics.fill(cardLeft, cardTop, cardLeft + cardWidth, cardBottom, PANEL);
    graphics.fill(cardLeft, cardTop, cardLeft + cardWidth, cardTop + 1, PANEL_EDGE);
    graphics.fill(cardLeft, cardBottom - 1, cardLeft + cardWidth, cardBottom, PANEL_EDGE);
    graphics.fill(cardLeft, cardTop, cardLeft + 1, cardBottom, PANEL_EDGE);
    graphics.fill(cardLeft + cardWidth - 1, cardTop, cardLeft + cardWidth, cardBottom, PANEL_EDGE);

    super.extractRenderState(graphics, mouseX, mouseY, partialTick);

    graphics.centeredText(font, getTitle(), width / 2, cardTop + PAD, HEAD);
    int y = cardTop + PAD + 14;
    for (final var line : lines) {
      graphics.text(font, line, cardLeft + PAD, y, BODY, true);
      y += LINE;
    }
  }
}

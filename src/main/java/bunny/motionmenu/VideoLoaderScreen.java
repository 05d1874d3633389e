/*
 * Shows a centered card telling the player that the video add-on is missing, with buttons that
 * open its two download pages and a Close button that returns to the screen that opened this one.
 * init sizes the card from the wrapped message so the text and both button rows fit, stores the
 * card bounds in fields, and places the buttons upward from the bottom edge. extractRenderState
 * draws the panel and border from those same fields, then the widgets, then the title and wrapped
 * lines. A menu blur is requested in init and released in removed.
 */
package bunny.motionmenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * What the import button shows when the video loader is not installed.
 *
 * This screen explains which add-on is missing, links to where to get it, and closes.
 */
public class VideoLoaderScreen extends Screen {
  private static final int CARD_WIDTH = 360;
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

  private static final String MESSAGE =
    "Importing your own video or GIF needs an add-on: Motion Menu Video Loader. "
    + "It is a separate mod, so that everyone else is not carrying a video decoder around "
    + "for a feature they never use.\n\n"
    + "Download it, drop it in your mods folder next to this one, and restart Minecraft. "
    + "This button will then open the importer.";

  private final Screen parent;
  private List<FormattedCharSequence> lines = List.of();
  private int cardLeft, cardTop, cardBottom, cardWidth;

  public VideoLoaderScreen(Screen parent) {
    super(Component.literal("Custom videos need an add-on"));
    this.parent = parent;
  }

  @Override
  protected void init() {
    MenuAnimation.requestBlur(this, BLUR, DIM);
    // Keeps at least 20 pixels free on each side of narrow windows; a 300-wide window gives a
    // 260-wide card.
    cardWidth = Math.min(CARD_WIDTH, width - 40);
    cardLeft = (width - cardWidth) / 2;
    lines = font.split(Component.literal(MESSAGE), cardWidth - PAD * 2);
    // Two rows of buttons: the two download links side by side, and Close below them.
    final var buttons = ROW * 2 + GAP;
    // Padding above and below, 14 for the title, one LINE per wrapped line, a 12 gap, then the
    // buttons; eight lines give 32 + 14 + 80 + 12 + 46 = 184.
    final var cardHeight = PAD * 2 + 14 + LINE * lines.size() + 12 + buttons;
    // On short windows the card is pinned 20 pixels from the top instead of being centered, so its
    // top stays visible.
    cardTop = Math.max(20, (height - cardHeight) / 2);
    cardBottom = cardTop + cardHeight;

    final var inner = cardWidth - PAD * 2;
    // The right button takes whatever integer division drops, so the row still ends at the inner
    // edge; inner 327 gives 160 on the left and 161 on the right.
    final var halfWidth = (inner - GAP) / 2;
    // The first row starts so that both rows and the gap between them end PAD above the card's
    // bottom.
    int y = cardBottom - PAD - buttons;
    addRenderableWidget(Button.builder(Component.literal("Get it on CurseForge"),
      button -> Util.getPlatform().openUri(VideoLoader.CURSEFORGE))
      .bounds(cardLeft + PAD, y, halfWidth, ROW).build());
    addRenderableWidget(Button.builder(Component.literal("Get it on Modrinth"),
      button -> Util.getPlatform().openUri(VideoLoader.MODRINTH))
      .bounds(cardLeft + PAD + halfWidth + GAP, y, inner - halfWidth - GAP, ROW).build());
    y += ROW + GAP;
    addRenderableWidget(Button.builder(Component.literal("Close"),
      button -> onClose())
      .bounds(cardLeft + PAD, y, inner, ROW).build());
  }

  @Override
  public void removed() {
    MenuAnimation.releaseBlur(this);
  }

  @Override
  public void onClose() {
    // Goes back to the screen given to the constructor.
    minecraft.gui.setScreen(parent);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    graphics.fill(cardLeft, cardTop, cardLeft + cardWidth, cardBottom, PANEL);
    graphics.fill(cardLeft, cardTop, cardLeft + cardWidth, cardTop + 1, PANEL_EDGE);
    graphics.fill(cardLeft, cardBottom - 1, cardLeft + cardWidth, cardBottom, PANEL_EDGE);
    graphics.fill(cardLeft, cardTop, cardLeft + 1, cardBottom, PANEL_EDGE);
    graphics.fill(cardLeft + cardWidth - 1, cardTop, cardLeft + cardWidth, cardBottom, PANEL_EDGE);

    // Drawn after the panel so the buttons sit on top of it.
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);

    graphics.centeredText(font, getTitle(), width / 2, cardTop + PAD, HEAD);
    int y = cardTop + PAD + 14;
    for (final var line : lines) {
      graphics.text(font, line, cardLeft + PAD, y, BODY, true);
      y += LINE;
    }
  }
}

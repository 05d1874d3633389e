package bunny.motionmenu.video;

import bunny.motionmenu.MenuAnimation;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Offers to download FFmpeg, shows the download while it runs, and reports how it went.
 *
 * Closing the card does not stop the download.
 *
 * Three states:
 *   the offer            nothing on disk, nothing running;
 *   the download         running, with a progress bar;
 *   the verdict          it worked, or here is why it didn't and what to do instead.
 */
public class DecoderScreen extends Screen {
  // Static, so that a download survives the screen that started it: the close button leaves the
  // card, not the work.
  private static volatile boolean installing;
  private static volatile boolean installed;
  private static volatile String failure;
  private static volatile String stage = "";
  private static volatile long fetched;
  private static volatile long total;

  private static final int CARD_WIDTH = 380;
  private static final int PAD = 16;
  private static final int ROW = 20;
  private static final int GAP = 6;
  private static final int LINE = 10;
  private static final int BAR_H = 6;
  private static final int BLUR = 12;
  private static final int DIM = 55;
  private static final int PANEL = 0xCC000000;
  private static final int PANEL_EDGE = 0x59FFFFFF;
  private static final int BODY = 0xFFD0D0D0;
  private static final int CYAN = 0xFF55DDFF;
  private static final int TRACK = 0x66000000;
  private static final int GOOD = 0xFF8CE99A;
  private static final int BAD = 0xFFFF6B6B;

  private final Screen parent;
  // onReady carries on with an import once the decoder is there; onSkip imports without it.
  // Either may be null.
  private final Runnable onReady;
  private final Runnable onSkip;
  private List<FormattedCharSequence> lines = List.of();
  private int cardLeft, cardTop, cardBottom, cardWidth;
  private int barY;
  private boolean wasInstalling, wasInstalled;
  private boolean hadFailure;

  public DecoderScreen(Screen parent) {
    this(parent, null, null);
  }

  /**
   * @param onReady what to do once the decoder is in hand, or null to just go back.
   * @param onSkip what to do when the player declines: import with the built-in decoder. Null hides
   *               that button.
   */
  public DecoderScreen(Screen parent, Runnable onReady, Runnable onSkip) {
    super(Component.literal("Faster imports"));
    this.parent = parent;
    this.onReady = onReady;
    this.onSkip = onSkip;
  }

  private String body() {
    // A failure is reported before anything else, with the reason and what still works.
    if (failure != null) {
      return "The decoder could not be downloaded.\n\nThis happened because: " + failure
        + "\n\nYou can try again, or import an H.264 MP4 or a GIF - "
        + "those work with the built-in decoder, no download needed.";
    }
    if (installed || !installing && Ffmpeg.available()) {
      return Ffmpeg.downloaded()
        ? "The decoder is ready. Imports now read almost any format - MKV, WEBM, HEVC, AV1 - "
          + "and run many times faster.\n\n"
          + "It lives in config/motionmenu-ffmpeg/. Delete that folder and this mod goes back to "
          + "the built-in decoder."
        : "FFmpeg is already on this computer, and this mod is using it. "
          + "Imports read almost any format and run at full speed - there is nothing to download.";
    }
    if (installing) {
      return "Fetching the " + Ffmpeg.platform() + " build of FFmpeg from its official build server. "
        + "It lands in this mod's own folder - nothing is installed on your computer, "
        + "and your PATH is not touched.\n\n"
        + "You can close this card; the download keeps going.";
    }
    return "Importing a video needs a decoder, and Minecraft has none. "
      + "FFmpeg is the one this mod uses: it reads almost any format - MP4, MKV, WEBM, HEVC, AV1 - "
      + "and it is fast.\n\n"
      + "The " + Ffmpeg.platform() + " build is about " + Ffmpeg.DOWNLOAD_MB
      + " MB and goes into this mod's own folder. Nothing is installed on your computer, "
      + "your PATH is left alone, and deleting config/motionmenu-ffmpeg/ undoes all of it.";
  }

  @Override
  protected void init() {
    MenuAnimation.requestBlur(this, BLUR, DIM);

    cardWidth = Math.min(CARD_WIDTH, width - 40);
    cardLeft = (width - cardWidth) / 2;
    lines = font.split(Component.literal(body()), cardWidth - PAD * 2);

    final var existingDecoder = installed || !installing && Ffmpeg.available();
    final var offering = !installing && !existingDecoder;
    final var rows = 1 + (offering ? 1 : 0) + (offering && onSkip != null ? 1 : 0);
    final var reserved = installing ? BAR_H + LINE + 12 : 0;
    final var cardHeight = PAD * 2 + 14 + LINE * lines.size() + 12 + reserved + rows * ROW + (rows - 1) * GAP;
    cardTop = Math.max(20, (height - cardHeight) / 2);
    cardBottom = cardTop + cardHeight;

    final var inner = cardWidth - PAD * 2;
    int y = cardBottom - PAD - rows * ROW - (rows - 1) * GAP;
    barY = y - 12 - BAR_H;

    if (offering) {
      addRenderableWidget(Button.builder(Component.literal(
        failure != null ? "Try again"
          : "Download for " + Ffmpeg.platform() + " (~" + Ffmpeg.DOWNLOAD_MB + " MB)"),
        button -> begin())
        .bounds(cardLeft + PAD, y, inner, ROW).build());
      y += ROW + GAP;
      if (onSkip != null) {
        addRenderableWidget(Button.builder(
          Component.literal("Import without it (slow, MP4 and GIF only)"),
          button -> onSkip.run())
          .bounds(cardLeft + PAD, y, inner, ROW).build());
        y += ROW + GAP;
      }
    }
    // The last button carries on with the import when there is a decoder and an import waiting;
    // otherwise it goes back.
    final var label = installing ? Component.literal("Close (keeps downloading)")
      : existingDecoder && onReady != null ? Component.literal("Continue the import")
      : Component.literal("Back");
    addRenderableWidget(Button.builder(label, button -> {
      if (existingDecoder && onReady != null) onReady.run(); else onClose();
    }).bounds(cardLeft + PAD, y, inner, ROW).build());
  }

  private void begin() {
    if (installing) return;
    installing = true;
    failure = null;
    fetched = 0;
    total = 0;
    stage = "Contacting the build server...";
    rebuildWidgets();

    final var worker = new Thread(() -> {
      try {
        Ffmpeg.install(n -> fetched = n, size -> total = size,
          () -> stage = total > 0 && fetched >= total ? "Unpacking..." : "Downloading...");
        installed = true;
      } catch (Exception e) {
        failure = e.getMessage() == null ? e.toString() : e.getMessage();
      } finally {
        installing = false;
        stage = "";
      }
    }, "motionmenu-ffmpeg-download");
    worker.setDaemon(true);
    worker.start();
  }

  @Override
  public void removed() {
    MenuAnimation.releaseBlur(this);
  }

  @Override
  public void onClose() {
    // The download state is static, so a running download carries on after this.
    minecraft.gui.setScreen(parent);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    // Rebuild the buttons and text whenever the phase changes.
    if (installing != wasInstalling || installed != wasInstalled || (failure != null) != hadFailure) {
      wasInstalling = installing;
      wasInstalled = installed;
      hadFailure = failure != null;
      rebuildWidgets();
      lines = font.split(Component.literal(body()), cardWidth - PAD * 2);
    }

    graphics.fill(cardLeft, cardTop, cardLeft + cardWidth, cardBottom, PANEL);
    graphics.fill(cardLeft, cardTop, cardLeft + cardWidth, cardTop + 1, PANEL_EDGE);
    graphics.fill(cardLeft, cardBottom - 1, cardLeft + cardWidth, cardBottom, PANEL_EDGE);
    graphics.fill(cardLeft, cardTop, cardLeft + 1, cardBottom, PANEL_EDGE);
    graphics.fill(cardLeft + cardWidth - 1, cardTop, cardLeft + cardWidth, cardBottom, PANEL_EDGE);

    super.extractRenderState(graphics, mouseX, mouseY, partialTick);

    // Red when it failed, cyan while there is no decoder yet, green once there is one.
    final var headline = failure != null ? Component.literal("The download failed")
      : installing ? Component.literal("Getting the decoder")
      : Ffmpeg.available() ? Component.literal("The decoder is ready")
      : Component.literal("Faster imports");
    final var headColour = failure != null ? BAD
      : !installed && !Ffmpeg.available() ? CYAN : GOOD;
    graphics.centeredText(font, headline, width / 2, cardTop + PAD, headColour);

    int y = cardTop + PAD + 14;
    for (final var line : lines) {
      graphics.text(font, line, cardLeft + PAD, y, BODY, true);
      y += LINE;
    }

    if (installing) drawBar(graphics);
  }

  private void drawBar(GuiGraphicsExtractor graphics) {
    final var left = cardLeft + PAD;
    final var right = cardLeft + cardWidth - PAD;
    final var size = total;

    final float progress = size > 0 ? Math.min(1f, fetched / (float) size) : -1f;

    graphics.fill(left, barY, right, barY + BAR_H, TRACK);
    if (progress < 0) {
      // The server did not say how long the download is, so there is no fraction to show.
      // A sliding block shows that the download is still moving.
      final var span = (right - left) / 4;
      final long period = 1600;
      final float t = (System.currentTimeMillis() % period) / (float) period;
      final float wave = t < 0.5f ? t * 2 : (1 - t) * 2;
      final var x = left + Math.round((right - left - span) * wave);
      graphics.fill(x, barY, x + span, barY + BAR_H, CYAN);
    } else {
      graphics.fill(left, barY, left + Math.round((right - left) * progress), barY + BAR_H, CYAN);
    }

    final var counts = size > 0
      ? stage + "  " + mb(fetched) + " / " + mb(size) + " MB"
      : stage + "  " + mb(fetched) + " MB";
    graphics.centeredText(font, Component.literal(counts), width / 2, barY + BAR_H + GAP - 2, BODY);
  }

  private static String mb(long bytes) {
    return String.valueOf(Math.round(bytes / 1048576.0));
  }
}

package bunny.motionmenu.video;

import bunny.motionmenu.ConfirmDialog;
import bunny.motionmenu.MenuAnimation;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shown while a background is importing: a live preview of the first frame
 * and a progress bar. It is a full panel you can leave - closing it does not
 * stop the import.
 */
public class ImportScreen extends Screen {
    private static final int PAD = 24;
    private static final int PANEL = 0xE6000000;
    private static final int PANEL_EDGE = 0x40FFFFFF;
    private static final int CYAN = 0xFF55DDFF;
    private static final int CYAN_DIM = 0x3355DDFF;
    private static final int TRACK = 0x66000000;
    private static final int BODY = 0xFFD0D0D0;
    private static final int MUTED = 0xFF9A9A9A;

    private static final int BAR_H = 6;
    private static final int ROW = 20;
    private static final int LINE = 11;
    // Thickness of the dashes that run around the frame.
    private static final int RUNNER = 2;

    private static final int GAP = 6;

    /**
     * Time for each dash to travel once round the frame, in milliseconds.
     */
    private static final long LAP_MS = 2600;

    private final Screen parent;
    private final ImportJob job;
    /**
     * Stays null until the job has PNG bytes and they decode; thumbnailTried then blocks further
     * attempts after a failure.
     */
    private Identifier thumbnail;
    private boolean thumbnailTried;

    private int panelLeft;
    private int panelTop;
    private int panelRight;
    private int panelBottom;
    private int frameLeft;
    private int frameTop;
    private int frameWidth;
    private int frameHeight;
    private int barLeft;
    private int barRight;
    private int barY;
    private int percentY;
    private int messageY;
    private int noteY;
    /**
     * Starts as an empty list, so the render loop draws no note lines when FFmpeg is available.
     */
    private List<FormattedCharSequence> note = List.of();

    public ImportScreen(Screen parent, ImportJob job) {
        super(Component.literal("Importing"));
        this.parent = parent;
        this.job = job;
    }

    private static final int BLUR = 24;
    private static final int DIM = 55;

    @Override
    protected void init() {
        MenuAnimation.requestBlur(this, BLUR, DIM);
        panelLeft = PAD;
        panelTop = PAD;
        panelRight = this.width - PAD;
        panelBottom = this.height - PAD;

        // Keeps the bar at most 420 px wide and centred. In a 1000 px window barLeft = max(48,
        // 290) = 290 and barRight = 710. In a 400 px window it falls back to the panel padding: 48
        // to 352.
        barLeft = Math.max(panelLeft + PAD, this.width / 2 - 210);
        barRight = this.width - barLeft;

        // Everything below the thumbnail is stacked upward from this row.
        int cancelY = panelBottom - PAD - ROW;

        // The warning sits between the bar and Cancel. It only exists when ffmpeg
        // is missing, and is left out entirely otherwise so nothing blank is held.
        note = VideoImporter.ffmpegAvailable()
                ? List.of()
                : this.font.split(Component.literal("FFmpeg was not found on your system, so this video is being "
                + "decoded by the built-in decoder. That works without installing anything, but it is much slower - "
                + "for fast imports, install FFmpeg and add it to your PATH."), barRight - barLeft);
        // With three wrapped lines the note starts 10 + 33 px above Cancel. Without a note, noteY
        // is computed but nothing is drawn there.
        noteY = cancelY - 10 - note.size() * LINE;

        // The percentage sits 10 px above the note, or above Cancel when there is no note; the bar
        // and then the status line stack above it.
        percentY = (note.isEmpty() ? cancelY : noteY) - 10 - LINE;
        barY = percentY - GAP - BAR_H;
        messageY = barY - 8 - LINE;

        // The thumbnail is whatever room is left between the title and the status
        // line, so it grows with the window instead of sitting as a fixed box.
        int edge = 10;
        frameTop = panelTop + 40 + edge;
        // Example in an 854×480 window with no note: cancelY 412, percentY 391, barY 379, messageY
        // 360 and frameTop 74, so room is 268. The frame is min(706, 420) = 420 wide and 236 high,
        // which fits.
        int room = messageY - 8 - edge - frameTop;
        frameWidth = Math.min(panelRight - panelLeft - 80 - edge * 2, 420);
        frameHeight = frameWidth * 9 / 16;
        // At 360 px tall, room is only 148, so the frame becomes 148 high and 148 × 16 / 9 = 263
        // wide. The floor of 60 keeps a visible frame even when there is less room than that.
        if (frameHeight > room) {
            frameHeight = Math.max(60, room);
            frameWidth = frameHeight * 16 / 9;
        }
        frameLeft = (this.width - frameWidth) / 2;

        Button cancel = Button.builder(Component.literal("Cancel importing"), b -> confirmCancel())
                .bounds(this.width / 2 - 75, cancelY, 150, ROW)
                .build();
        ConfirmDialog.markDangerous(cancel);
        addRenderableWidget(cancel);

        addRenderableWidget(Button.builder(Component.literal("X"), b -> onClose())
                .bounds(panelRight - PAD / 2 - 20, panelTop + PAD / 2, 20, ROW)
                .build());
    }

    private void confirmCancel() {
        // The dialog replaces this screen. On "no" it sets this screen again, so init runs afresh
        // and recomputes the layout.
        minecraft.gui.setScreen(ConfirmDialog.danger(this, "Cancel import",
                "Stop importing \"" + job.file() + "\"? Every frame decoded so far is thrown away.",
                "Cancel it", confirmed -> {
                    if (confirmed) {
                        // Cancels the job before leaving. Every other way out of this screen
                        // leaves the job running.
                        job.cancel();
                        minecraft.gui.setScreen(parent);
                    } else {
                        minecraft.gui.setScreen(this);
                    }
                }));
    }

    @Override
    public void removed() {
        MenuAnimation.releaseBlur(this);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        // Done by the time this screen is on, there is nothing for it to show.
        if (job.finished()) {
            onClose();
            return;
        }
        gfx.fill(panelLeft, panelTop, panelRight, panelBottom, PANEL);
        gfx.fill(panelLeft, panelTop, panelRight, panelTop + 1, PANEL_EDGE);
        gfx.fill(panelLeft, panelBottom - 1, panelRight, panelBottom, PANEL_EDGE);
        gfx.fill(panelLeft, panelTop, panelLeft + 1, panelBottom, PANEL_EDGE);
        gfx.fill(panelRight - 1, panelTop, panelRight, panelBottom, PANEL_EDGE);

        super.extractRenderState(gfx, mouseX, mouseY, partialTick);
        gfx.centeredText(this.font, Component.literal("Importing " + job.file()), this.width / 2, panelTop + 18,
                0xFFFFFFFF);

        drawThumbnail(gfx);
        drawRunner(gfx);

        gfx.centeredText(this.font, Component.literal(job.message()), this.width / 2, messageY, BODY);
        drawBar(gfx);
        int y = noteY;
        for (FormattedCharSequence line : note) {
            gfx.centeredText(this.font, line, this.width / 2, y, MUTED);
            y += LINE;
        }
    }

    private void drawThumbnail(GuiGraphicsExtractor gfx) {
        // The dark fill is the placeholder box until the preview exists.
        gfx.fill(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight, 0xB3000000);
        Identifier texture = thumbnail();
        if (texture == null) {
            gfx.centeredText(this.font, Component.literal("Reading the first frame..."), this.width / 2,
                    frameTop + frameHeight / 2 - 4, MUTED);
            return;
        }
        // Source and texture sizes are both given as the frame size, so the whole image is
        // stretched to fill the frame whatever its own aspect ratio.
        gfx.blit(RenderPipelines.GUI_TEXTURED, texture, frameLeft, frameTop,
                0.0F, 0.0F, frameWidth, frameHeight, frameWidth, frameHeight, frameWidth, frameHeight);
    }

    // Two dashes on opposite sides of the track, so it is clear something is
    // running without telling you anything about how far along it is.
    private void drawRunner(GuiGraphicsExtractor gfx) {
        // For a 420×236 frame the track is 436×252, so the perimeter is 1376. Each dash is then
        // max(24, 172) = 172 squares long.
        int perimeter = 2 * (trackWidth() + trackHeight());
        int length = Math.max(24, perimeter / 8);
        // The lap fraction turns the clock into the head's distance along the perimeter. floorMod
        // wraps the trailing squares behind the start corner, and the second dash runs half a
        // perimeter ahead.
        float lap = (System.currentTimeMillis() % LAP_MS) / (float) LAP_MS;
        int head = (int) (lap * perimeter);
        for (int i = 0; i < length; i++) {
            plot(gfx, Math.floorMod(head - i, perimeter), CYAN);
            plot(gfx, Math.floorMod(head - i + perimeter / 2, perimeter), CYAN);
        }
    }

    private int trackLeft() {
        // The track sits GAP + RUNNER outside the frame, so the dashes run 6 px clear of the
        // preview.
        return frameLeft - GAP - RUNNER;
    }

    private int trackTop() {
        return frameTop - GAP - RUNNER;
    }

    private int trackWidth() {
        return frameWidth + (GAP + RUNNER) * 2;
    }

    private int trackHeight() {
        return frameHeight + (GAP + RUNNER) * 2;
    }

    /** Positions along the rectangle's edge, measured from the top-left corner. */
    private void plot(GuiGraphicsExtractor gfx, int distance, int colour) {
        // Distance runs clockwise: along the top from left to right, down the right side, right to
        // left along the bottom, then up the left. Right and bottom positions are pulled in by
        // RUNNER so each square stays inside the track. With width 436, a distance of 500 lands on
        // the right edge, 64 px below the top.
        int width = trackWidth();
        int height = trackHeight();
        int left = trackLeft();
        int top = trackTop();
        int right = left + width;
        int bottom = top + height;
        int x;
        int y;
        if (distance < width) {
            x = left + distance;
            y = top;
        } else if (distance < width + height) {
            x = right - RUNNER;
            y = top + (distance - width);
        } else if (distance < width * 2 + height) {
            x = right - (distance - width - height) - RUNNER;
            y = bottom - RUNNER;
        } else {
            x = left;
            y = bottom - (distance - width * 2 - height) - RUNNER;
        }
        gfx.fill(x, y, x + RUNNER, y + RUNNER, colour);
    }

    private void drawBar(GuiGraphicsExtractor gfx) {
        gfx.fill(barLeft, barY, barRight, barY + BAR_H, TRACK);
        gfx.fill(barLeft, barY, barRight, barY + 1, CYAN_DIM);

        int width = barRight - barLeft;
        float progress = job.progress();
        // A negative progress means there is no total to measure against; the percentage is also
        // left out in that case.
        if (progress < 0) {
            // No total frame count to work with, so sweep a segment rather
            // than pinning the bar to one edge.
            int chunk = width / 4;
            int travel = width + chunk;
            // The segment slides from one chunk before the bar to its far end every 1.6 s and is
            // clipped to the bar. For width 420 (chunk 105), time zero gives at = −105, which
            // draws nothing until it enters.
            int at = (int) (((System.currentTimeMillis() % 1600L) / 1600.0F) * travel) - chunk;
            int from = Math.max(barLeft, barLeft + at);
            int to = Math.min(barRight, barLeft + at + chunk);
            if (to > from) {
                gfx.fill(from, barY, to, barY + BAR_H, CYAN);
            }
            return;
        }

        // Truncates the fill but rounds the label, so 0.996 fills 418 of 420 px and reads "100%".
        int filled = (int) (width * progress);
        if (filled > 0) {
            gfx.fill(barLeft, barY, barLeft + filled, barY + BAR_H, CYAN);
        }
        gfx.centeredText(this.font, Component.literal(Math.round(progress * 100) + "%"), this.width / 2, percentY, CYAN);
    }

    private Identifier thumbnail() {
        // Once registered, the id is reused every frame without touching the job again.
        if (thumbnail != null) {
            return thumbnail;
        }
        byte[] png = job.thumbnailBytes();
        if (png == null || thumbnailTried) {
            return thumbnail;
        }
        // A clip with no decodable first frame is only tried once, rather than
        // re-reading the PNG every frame.
        try {
            NativeImage image = NativeImage.read(png);
            DynamicTexture texture = new DynamicTexture("motionmenu-import", image.getWidth(), image.getHeight(), false);
            texture.setPixels(image);
            texture.upload();
            // Every preview registers under this one fixed id.
            Identifier id = Identifier.fromNamespaceAndPath("motionmenu", "import_preview");
            Minecraft.getInstance().getTextureManager().register(id, texture);
            thumbnail = id;
        } catch (Exception ignored) {
            // The bar and the status line still tell the whole story without it.
            thumbnailTried = true;
        }
        return thumbnail;
    }
}

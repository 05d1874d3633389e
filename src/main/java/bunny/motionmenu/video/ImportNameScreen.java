/*
 * Shows a small centred card that asks for a background's name, import frame rate and frame width,
 * then hands all three to an Answer callback. init works out the card geometry that
 * extractRenderState later draws. It also builds an edit box pre-filled with the suggestion and
 * two sliders whose setters write straight into the fps and frameWidth fields. Continue and Enter
 * both run go(), which cleans the typed name and falls back to the suggestion when nothing usable
 * is left. Cancel and closing return to the parent screen without calling the callback. The blur
 * requested in init is released in removed.
 */
package bunny.motionmenu.video;

import bunny.motionmenu.MenuAnimation;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Asks what to call a background right after the user picks the file, before
 * the import starts. The field comes pre-filled with the cleaned filename so
 * pressing Continue without typing keeps the file's name.
 */
public class ImportNameScreen extends Screen {
    /**
     * Upper bound only: init shrinks the card to the window width minus 40, keeping at least 20 px
     * of margin on each side.
     */
    private static final int CARD_WIDTH = 320;
    private static final int PAD = 16;
    private static final int ROW = 20;
    private static final int GAP = 6;
    private static final int MAX_NAME = 40;

    /**
     * ARGB colours; an alpha of 0xB3 (179 of 255) gives a roughly 70% opaque black card.
     */
    private static final int PANEL = 0xB3000000;
    private static final int PANEL_EDGE = 0x59FFFFFF;
    private static final int BODY = 0xFFD0D0D0;

    private final Screen parent;
    private final String suggestion;
    private final Answer onContinue;
    /**
     * Not final, because the slider setters overwrite these as the user drags, and go() passes
     * whatever they hold at that moment.
     */
    private int fps;
    private int frameWidth;

    private EditBox box;
    /**
     * Card bounds are computed in init and read by extractRenderState, so they follow the window
     * size each time init runs.
     */
    private int cardLeft;
    private int cardTop;
    private int cardBottom;
    private int cardWidth;

    public ImportNameScreen(Screen parent, String suggestion, int fps, int frameWidth, Answer onContinue) {
        super(Component.literal("Import settings"));
        this.parent = parent;
        this.suggestion = suggestion;
        this.fps = fps;
        this.frameWidth = frameWidth;
        this.onContinue = onContinue;
    }

    /** Library names become folder names, so strip anything a file system rejects. */
    public static String clean(String name) {
        // Trims, then swaps every character outside letters, digits, space, dot, underscore and
        // hyphen for an underscore, e.g. "my clip!" becomes "my clip_". Input that is only
        // whitespace comes back empty, which go() treats as "nothing typed".
        return name.trim().replaceAll("[^A-Za-z0-9 ._-]", "_");
    }

    @Override
    public void removed() {
        MenuAnimation.releaseBlur(this);
    }

    private static final int BLUR = 12;
    private static final int DIM = 50;

    @Override
    protected void init() {
        MenuAnimation.requestBlur(this, BLUR, DIM);
        // Example: a 300 px wide window gives cardWidth = min(320, 260) = 260 and cardLeft = 20.
        cardWidth = Math.min(CARD_WIDTH, this.width - 40);
        cardLeft = (this.width - cardWidth) / 2;
        int inner = cardWidth - PAD * 2;
        // A fixed height that holds everything: the title at +16, the subtitle at +32, the box at
        // +50, sliders at +76 and +102, and buttons at +138, leaving a 16 px gap above them.
        int cardHeight = 174;
        cardTop = (this.height - cardHeight) / 2;
        cardBottom = cardTop + cardHeight;

        int y = cardTop + PAD + 34;
        box = new EditBox(this.font, cardLeft + PAD, y, inner, ROW, Component.literal("Background name"));
        box.setMaxLength(MAX_NAME);
        box.setValue(suggestion);
        // Shown greyed out while the box is empty, so it is obvious what
        // Continue will fall back to.
        box.setHint(Component.literal(suggestion));
        addRenderableWidget(box);
        setInitialFocus(box);

        y += ROW + GAP;
        // Frame rate is limited to 5–60 and width to 480–1920; the sliders start at the values the
        // caller passed in.
        addRenderableWidget(new IntSlider(cardLeft + PAD, y, inner, "Import at FPS", 5, 60, fps,
                value -> fps = value));
        y += ROW + GAP;
        addRenderableWidget(new IntSlider(cardLeft + PAD, y, inner, "Import width", 480, 1920, frameWidth,
                value -> frameWidth = value));

        // Splits the row into two buttons around one GAP. With inner 287, half is 140 and Cancel
        // gets 141, so Cancel's right edge always lines up with the box.
        int half = (inner - GAP) / 2;
        int buttonY = cardBottom - PAD - ROW;
        addRenderableWidget(Button.builder(Component.literal("Continue"), b -> go())
                .bounds(cardLeft + PAD, buttonY, half, ROW).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(cardLeft + PAD + half + GAP, buttonY, inner - half - GAP, ROW).build());
    }

    private void go() {
        // Does not close this screen; the Answer callback decides what comes next.
        String typed = clean(box.getValue());
        onContinue.accept(typed.isEmpty() ? suggestion : typed, fps, frameWidth);
    }

    /** Receives the chosen name, frame rate and frame width. */
    public interface Answer {
        void accept(String name, int fps, int frameWidth);
    }

    /** A slider that shows its labelled whole-number value instead of a bare fraction. */
    private static class IntSlider extends AbstractSliderButton {
        private final String label;
        private final int min;
        private final int max;
        private final IntConsumer setter;

        IntSlider(int x, int y, int width, String label, int min, int max, int current, IntConsumer setter) {
            // Converts the starting value to the 0..1 fraction the base slider stores, e.g. 30 fps
            // in 5..60 gives 25/55 ≈ 0.4545.
            super(x, y, width, ROW, Component.empty(), (double) (current - min) / (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.setter = setter;
            // The base constructor was given an empty message, so the label has to be set here.
            updateMessage();
        }

        private int current() {
            // Maps the fraction back to a whole number, rounding to the nearest one: 0.4545 × 55 =
            // 25.0, plus 5, gives 30.
            return min + (int) Math.round(value * (max - min));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label + ": " + current()));
        }

        @Override
        protected void applyValue() {
            // Runs on each slider change and pushes the rounded value into the screen's field.
            setter.accept(current());
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Both Enter keys submit, even while the name box has focus; returning true stops the key
        // from reaching the widgets.
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            go();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        // Draws the translucent card first, then four 1 px edges, before super draws the widgets
        // on top of it.
        int right = cardLeft + cardWidth;
        gfx.fill(cardLeft, cardTop, right, cardBottom, PANEL);
        gfx.fill(cardLeft, cardTop, right, cardTop + 1, PANEL_EDGE);
        gfx.fill(cardLeft, cardBottom - 1, right, cardBottom, PANEL_EDGE);
        gfx.fill(cardLeft, cardTop, cardLeft + 1, cardBottom, PANEL_EDGE);
        gfx.fill(right - 1, cardTop, right, cardBottom, PANEL_EDGE);

        super.extractRenderState(gfx, mouseX, mouseY, partialTick);
        gfx.centeredText(this.font, getTitle(), this.width / 2, cardTop + PAD, 0xFFFFFFFF);
        gfx.centeredText(this.font, Component.literal("Optional - Continue keeps the file's name."), this.width / 2,
                cardTop + PAD + 16, BODY);
    }
}

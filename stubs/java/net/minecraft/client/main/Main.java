// Stand-in for the game client. It takes the game folder from the system property game.dir, starts
// each installed mod's client entrypoint, shows a plain menu screen, and then reads typed commands
// from standard input, one a line, running the queued tasks and a frame after each. The menu
// commands do what the menu's buttons would call; the others play the player's mouse and keys.
package net.minecraft.client.main;

import bunny.motionmenu.VideoImport;
import bunny.motionmenu.VideoLoader;
import bunny.motionmenu.VideoLoaderScreen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class Main {
  public static final String HELP = """
    import [file]        the menu's import button; file is what the file dialog answers (none: dismissed)
    overlay              bring back the running import's card
    decoder              open the decoder setup
    status | take        the running import's state | its result
    screen               print the screen in front
    press LABEL          click the widget whose label is, or starts with, LABEL
    type TEXT            type into the text field
    slide LABEL 0..1     move a slider
    enter | escape       press a key
    wait SECONDS         let the client run
    quit""";

  public static final Screen MENU = new Screen(Component.literal("Menu")) {
    @Override
    public void onClose() {
    }
  };

  private Main() {
  }

  /**
   * Unlike the game's entry point, which parses its launch options and opens the game window, this
   * ignores its arguments and drives the client from typed lines.
   */
  public static void main(String[] args) throws Exception {
    start();
    System.out.println(HELP + "\n\n" + command("screen"));
    final var in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
      try {
        final var out = command(line.strip());
        if (!out.isEmpty()) System.out.println(out);
      } catch (Exception e) {
        System.out.println("! " + e.getMessage());
      }
    }
    System.exit(0);
  }

  /**
   * Invokes each client entrypoint itself, which in the game Fabric Loader does while the client
   * starts.
   */
  public static void start() {
    for (final var mod : FabricLoader.getInstance().getEntrypointContainers("client", ClientModInitializer.class)) {
      mod.getEntrypoint().onInitializeClient();
    }
    Minecraft.getInstance().gui.setScreen(MENU);
  }

  /** Runs one typed command and returns what it prints. */
  public static String command(String line) throws Exception {
    final var minecraft = Minecraft.getInstance();
    final var words = line.split(" ", 2);
    final var rest = words.length > 1 ? words[1] : "";
    final var screen = minecraft.gui.screen();
    var out = "";
    switch (words[0]) {
      case "import" -> {
        final var answer = Path.of(System.getenv("ZENITY_STUB_ANSWER"));
        if (rest.isEmpty()) Files.deleteIfExists(answer);
        else Files.writeString(answer, Path.of(rest).toAbsolutePath().toString());
        if (VideoLoader.installed()) VideoLoader.api().openImporter(MENU);
        else minecraft.gui.setScreen(new VideoLoaderScreen(MENU));
      }
      case "overlay" -> api().openOverlay(MENU);
      case "decoder" -> api().openDecoderSetup(MENU);
      case "status" -> out = "running=" + api().running() + " file=" + api().file() + " name="
        + api().backgroundName() + " progress=" + api().progress() + " done=" + api().done();
      case "take" -> out = String.valueOf(api().take());
      case "screen" -> {
        final var frame = minecraft.runFrame();
        final var shown = minecraft.gui.screen();
        if (shown == null) return "(no screen)";
        frame.drawn.addFirst("== " + shown.getTitle().getString() + " ==");
        frame.drawn.add(shown.widgets().stream().map(AbstractWidget::toString).collect(Collectors.joining(" ")));
        return String.join("\n", frame.drawn).strip();
      }
      case "press" -> widget(screen, rest).onClick();
      case "type" -> screen.widgets().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w)
        .findFirst().orElseThrow(() -> new IllegalArgumentException("No text field here")).setValue(rest);
      case "slide" -> ((AbstractSliderButton) widget(screen, rest.substring(0, rest.lastIndexOf(' '))))
        .setValue(Double.parseDouble(rest.substring(rest.lastIndexOf(' ') + 1)));
      case "enter" -> screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER));
      case "escape" -> screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE));
      case "wait" -> {
        final var until = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000);
        while (System.currentTimeMillis() < until) {
          minecraft.runFrame();
          Thread.sleep(50);
        }
      }
      default -> out = "Unknown command. The commands:\n" + HELP;
    }
    minecraft.runFrame();
    return out;
  }

  private static VideoImport api() {
    if (!VideoLoader.installed()) throw new IllegalStateException("The video loader add-on is not installed");
    return VideoLoader.api();
  }

  private static AbstractWidget widget(Screen screen, String label) {
    final var widgets = screen.widgets();
    return widgets.stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
      .or(() -> widgets.stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst())
      .orElseThrow(() -> new IllegalArgumentException("No widget labelled " + label));
  }
}

// Stand-in for the game client: its Gui, a task queue for the client thread, and the texture manager.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
  private static final Minecraft INSTANCE = new Minecraft();

  public final Gui gui = new Gui(this);
  public final Font font = new Font();
  private final TextureManager textures = new TextureManager();
  private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

  public static Minecraft getInstance() {
    return INSTANCE;
  }

  public void execute(Runnable task) {
    tasks.add(task);
  }

  public TextureManager getTextureManager() {
    return textures;
  }

  /** One turn of the client loop: the queued tasks, then a frame of the screen in front. */
  public GuiGraphicsExtractor runFrame() {
    for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    final var graphics = new GuiGraphicsExtractor();
    if (gui.screen() != null) gui.screen().extractRenderState(graphics, 0, 0, 0);
    return graphics;
  }
}

package bunny.motionmenu.video;

import bunny.motionmenu.BackgroundThumbs;
import bunny.motionmenu.MenuAnimation;
import bunny.motionmenu.MenuConfig;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * Importing runs on its own thread, so the title screen does not freeze while it works. This holds
 * what the thread is doing, and whether it is still wanted.
 *
 * The shared fields are written and read from different threads, so they are volatile.
 */
public final class ImportJob {
  private static ImportJob current;

  private final Path source;
  private final String name;
  private final String file;
  private final int fps;
  private final int width;
  private volatile String message = "Starting...";
  private volatile int done, total;
  private volatile boolean cancelled;
  // PNG bytes of a preview, produced on the import thread.
  private volatile byte[] thumbnail;

  // Touched only by the client thread that takes the result off the import thread.
  private boolean finished, wasCancelled;
  private String error;
  private int frames;
  private boolean consumed;

  private ImportJob(Path source, String name, String file, int fps, int width) {
    this.source = source;
    this.name = name;
    this.file = file;
    this.fps = fps;
    this.width = width;
  }

  public static ImportJob current() {
    return current;
  }

  public static boolean running() {
    return current != null && !current.finished;
  }

  public static ImportJob start(Path source, String name, String file, int fps, int width) {
    final var job = new ImportJob(source, name, file, fps, width);
    current = job;
    VideoImporter.importSource(job).whenComplete((frames, error) ->
      Minecraft.getInstance().execute(() -> job.finish(frames, error)));
    return job;
  }

  private void finish(Integer frames, Throwable error) {
    finished = true;
    // A frame count of CANCELLED means the import stopped because it was cancelled.
    if (cancelled || frames != null && frames == VideoImporter.CANCELLED) {
      wasCancelled = true;
      return;
    }
    if (error != null) {
      // Report the underlying cause rather than the wrapper around it.
      final var cause = error.getCause() != null ? error.getCause() : error;
      this.error = cause.getMessage() == null ? cause.toString() : cause.getMessage();
      return;
    }
    this.frames = frames == null ? 0 : frames;
    BackgroundThumbs.forget(name);

    final var config = MenuConfig.get();
    config.animationFps = fps;
    config.background = name;
    config.save();
    MenuAnimation.reload();
  }

  // What the import thread reads.
  Path source() { return source; }
  String name() { return name; }
  int fps() { return fps; }
  int width() { return width; }
  boolean cancelled() { return cancelled; }

  // What the thread reports: progress, and the image it made along the way.
  void say(String description) { this.message = description; }
  void step(int done, int total) {
    this.done = done;
    this.total = total;
  }
  void thumbnail(byte[] png) { this.thumbnail = png; }

  // What the card reads while it is in front.
  public String file() { return file; }
  public String backgroundName() { return name; }
  public String message() { return message; }
  public int done() { return done; }
  public int total() { return total; }
  public byte[] thumbnailBytes() { return thumbnail; }

  /** 0..1, or negative while the total is not known yet. */
  public float progress() {
    final var t = total;
    return t <= 0 ? -1f : Math.min(1f, done / (float) t);
  }

  public boolean finished() { return finished; }
  public boolean wasCancelled() { return wasCancelled; }
  public String error() { return error; }
  public int frames() { return frames; }

  public void cancel() {
    cancelled = true;
    message = "Cancelling...";
  }

  /**
   * Hands back the outcome once, and clears the current job with it.
   */
  public boolean take() {
    if (!finished || consumed) return false;
    consumed = true;
    current = null;
    return true;
  }
}

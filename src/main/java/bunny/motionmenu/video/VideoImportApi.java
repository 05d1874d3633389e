/*
 * Implements the menu's VideoImport interface on top of ImportJob and the import screens.
 * openImporter runs a chain of steps. If a job is already running, it shows that job. Next comes
 * the FFmpeg warning, unless slow decoding was accepted, and its callbacks re-enter openImporter.
 * Then the native file dialog, the name screen, a replace confirmation for an existing name, and
 * finally the job itself with its progress screen. The fps and width chosen on the name screen are
 * stored here and offered again next time. The query methods read ImportJob.current() and return
 * fixed defaults when there is no job.
 */
package bunny.motionmenu.video;

import bunny.motionmenu.BackgroundLibrary;
import bunny.motionmenu.ConfirmDialog;
import bunny.motionmenu.ErrorScreen;
import bunny.motionmenu.SolutionScreen;
import bunny.motionmenu.VideoImport;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** The single answer the menu asks for any video-import question. */
public class VideoImportApi implements VideoImport {
    /** Kept across files so importing several in a row does not reset them. */
    private int fps = 30;
    /**
     * Starts at the width slider's maximum.
     */
    private int width = 1920;
    /** The user accepted slow decoding for the rest of this session. */
    private boolean slowIsFine;

    @Override
    public void openImporter(Screen picker) {
        // Never start a second import over one in progress.
        if (ImportJob.running()) {
            openOverlay(picker);
            return;
        }
        // Without ffmpeg the built-in decoder is much slower, so let the user
        // know before they pick the file.
        if (!VideoImporter.ffmpegAvailable() && !slowIsFine) {
            // Both callbacks re-run openImporter. The first re-checks FFmpeg, so the warning shows
            // again if it is still missing. The second sets slowIsFine first, so the retry goes
            // straight to the file dialog.
            Minecraft.getInstance().gui.setScreen(new DecoderScreen(picker, () -> openImporter(picker), () -> {
                slowIsFine = true;
                openImporter(picker);
            }));
            return;
        }
        Path source = pickFile(picker);
        // Null means the dialog was dismissed or could not open; pickFile has already shown an
        // error screen in the latter case.
        if (source == null) {
            return;
        }
        String file = source.getFileName().toString();
        // Drops only the last extension before cleaning: "sunset.clip.mp4" gives "sunset.clip",
        // and "my clip!.mp4" gives "my clip_".
        String suggested = ImportNameScreen.clean(file.replaceFirst("\\.[^.]+$", ""));
        Minecraft.getInstance().gui.setScreen(new ImportNameScreen(picker, suggested, fps, width,
                (name, chosenFps, chosenWidth) -> {
            // Stored before the replace check, so the choices carry over even if the user declines
            // to replace.
            fps = chosenFps;
            width = chosenWidth;
            confirmThenImport(picker, source, name, file);
        }));
    }

    private void confirmThenImport(Screen picker, Path source, String name, String file) {
        // An exact match against existing library names triggers the replace confirmation; a
        // declined replace returns to the picker without starting anything.
        if (BackgroundLibrary.names().contains(name)) {
            Minecraft.getInstance().gui.setScreen(ConfirmDialog.danger(picker, "Replace background",
                    "\"" + name + "\" already exists. Importing will delete its frames and rebuild it.",
                    "Replace it", confirmed -> {
                if (confirmed) {
                    start(picker, source, name, file);
                } else {
                    Minecraft.getInstance().gui.setScreen(picker);
                }
            }));
            return;
        }
        start(picker, source, name, file);
    }

    private void start(Screen picker, Path source, String name, String file) {
        // Uses the fps and width fields just saved from the name screen.
        ImportJob job = ImportJob.start(source, name, file, fps, width);
        Minecraft.getInstance().gui.setScreen(new ImportScreen(picker, job));
    }

    @Override
    public void openOverlay(Screen picker) {
        ImportJob job = ImportJob.current();
        // For a finished job or no job at all, nothing changes on screen.
        if (job != null && !job.finished()) {
            Minecraft.getInstance().gui.setScreen(new ImportScreen(picker, job));
        }
    }

    @Override
    public void openDecoderSetup(Screen parent) {
        Minecraft.getInstance().gui.setScreen(new DecoderScreen(parent));
    }

    @Override
    public boolean running() {
        return ImportJob.running();
    }

    @Override
    public String file() {
        ImportJob job = ImportJob.current();
        return job == null ? null : job.file();
    }

    @Override
    public String backgroundName() {
        ImportJob job = ImportJob.current();
        return job == null ? null : job.backgroundName();
    }

    @Override
    public float progress() {
        ImportJob job = ImportJob.current();
        // −1 means "no known progress", the same negative value ImportScreen draws as a sweeping
        // bar.
        return job == null ? -1 : job.progress();
    }

    @Override
    public int done() {
        ImportJob job = ImportJob.current();
        return job == null ? 0 : job.done();
    }

    @Override
    public VideoImport.Result take() {
        ImportJob job = ImportJob.current();
        // A result comes back only for a finished job whose own take() reports true; in every
        // other case the caller gets null.
        if (job == null || !job.finished() || !job.take()) {
            return null;
        }
        return new VideoImport.Result(job.backgroundName(), job.frames(), job.error(), job.wasCancelled());
    }

    private Path pickFile(Screen picker) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Six slots, one for each pattern below; flip sets the limit so the dialog reads
            // exactly those.
            PointerBuffer filters = stack.mallocPointer(6);
            for (String glob : List.of("*.mp4", "*.mkv", "*.webm", "*.mov", "*.gif", "*.avi")) {
                filters.put(stack.UTF8(glob));
            }
            filters.flip();
            String chosen = TinyFileDialogs.tinyfd_openFileDialog(
                    "Choose a video or GIF", null, filters, "Video / GIF", false);
            // tinyfd returns null when the user cancels the dialog.
            return chosen == null ? null : Path.of(chosen);
        } catch (Exception | LinkageError e) {
            // A dialog library that cannot load is a LinkageError. After the error screen is shown,
            // null tells the caller to stop.
            Minecraft.getInstance().gui.setScreen(ErrorScreen.failed(picker,
                    "A file picker could not be opened on this system.", e.getMessage(), SolutionScreen.FILE_SYSTEM));
            return null;
        }
    }
}

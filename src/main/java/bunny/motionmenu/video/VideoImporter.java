package bunny.motionmenu.video;

import bunny.motionmenu.BackgroundLibrary;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

/** Turns a video or GIF into a numbered PNG folder in the background library. */
public final class VideoImporter {

    /** Longest clip we will decode. */
    public static final int MAX_FRAMES = 400;

    /** What came out of a decode that the user stopped. */
    public static final int CANCELLED = -1;

    private VideoImporter() {
    }

    /** Force the built-in decoder even when FFmpeg is around. */
    private static final boolean FORCE_BUILT_IN_DECODER = false;

    public static boolean ffmpegAvailable() {
        return !FORCE_BUILT_IN_DECODER && Ffmpeg.available();
    }

    /** GIFs come out of javax.imageio for free - JCodec only decodes video. */
    public static boolean isGif(Path source) {
        return source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif");
    }

    /**
     * Decode {@code job.source()} into the library folder for {@code job.name()}, reporting on {@code job}.
     *
     * <p>Runs off the render thread. Completes with the frame count, with {@link #CANCELLED} if the
     * user stopped it, or completes exceptionally with a message safe to show them.
     */
    public static CompletableFuture<Integer> importSource(ImportJob job) {
        // With no executor given, this runs on the common fork-join pool, so all file and decode
        // work stays off the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            Path folder = BackgroundLibrary.folderOf(job.name());
            try {
                // Clears an earlier import of the same name so its frames cannot mix with the new
                // ones.
                if (Files.exists(folder)) {
                    BackgroundLibrary.delete(job.name());
                }
                Files.createDirectories(folder);

                int frames = isGif(job.source())
                        ? fromGif(job, folder) : fromVideo(job, folder);

                // An empty result is removed so no empty folder is left behind, and the message is
                // shown to the user.
                if (frames == 0) {
                    BackgroundLibrary.delete(job.name());
                    throw new IllegalStateException("No frames came out of that file");
                }
                return frames;
            } catch (Cancelled c) {
                deleteQuietly(job.name());
                return CANCELLED;
            } catch (IllegalStateException ise) {
                deleteQuietly(job.name());
                throw ise;
            } catch (Exception e) {
                deleteQuietly(job.name());
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    /** Marker for a user-initiated stop, so it is not reported as an error. */
    private static final class Cancelled extends RuntimeException {
    }

    /**
     * Checked once per frame, so a stop takes effect after the frame in progress.
     */
    private static void stopIfCancelled(ImportJob job) {
        if (job.cancelled()) {
            throw new Cancelled();
        }
    }

    /**
     * Used on cancel and on failure, where a failed cleanup must not replace the CANCELLED result
     * or the error.
     */
    private static void deleteQuietly(String name) {
        try {
            BackgroundLibrary.delete(name);
        } catch (Exception ignored) {
        }
    }

    private static int fromGif(ImportJob job, Path folder) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(job.source().toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IllegalStateException("That GIF could not be read");
            }

            ImageReader reader = readers.next();
            reader.setInput(in);

            // true makes the reader scan the whole file for the count, which is then capped at
            // MAX_FRAMES.
            int total = Math.min(reader.getNumImages(true), MAX_FRAMES);
            job.say("Decoding GIF...");
            job.step(0, total);

            // GIF frames are often partial, so each one is drawn over the previous result.
            BufferedImage canvas = null;
            int written = 0;

            for (int i = 0; i < total; i++) {
                stopIfCancelled(job);

                BufferedImage frame = reader.read(i);
                // The canvas takes the first frame's size; TYPE_INT_RGB drops transparency.
                if (canvas == null) {
                    canvas = new BufferedImage(
                            frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
                }

                // A partial frame goes at the offset its image descriptor gives.
                IIOMetadataNode place = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(i)
                        .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("ImageDescriptor").item(0);
                Graphics2D g = canvas.createGraphics();
                g.drawImage(frame, Integer.parseInt(place.getAttribute("imageLeftPosition")),
                        Integer.parseInt(place.getAttribute("imageTopPosition")), null);
                g.dispose();

                // Only the scaled copy is written; the canvas keeps full size so the next frame
                // draws over it.
                write(job, scale(canvas, job.width()), folder, written++);
                job.step(written, total);
                job.say("Decoding GIF... " + written + "/" + total + " frames");
            }
            reader.dispose();
            return written;
        }
    }

    private static int fromVideo(ImportJob job, Path folder) throws Exception {
        return ffmpegAvailable() ? withFfmpeg(job, folder) : withJCodec(job, folder);
    }

    //region - pure Java
    // The built-in decoder only reads a subset of MP4, which is why FFmpeg is used when it is around.

    private static int withJCodec(ImportJob job, Path folder) throws Exception {
        job.say("Decoding with the built-in decoder...");

        FileChannelWrapper ch = null;
        try {
            ch = NIOUtils.readableChannel(job.source().toFile());
            FrameGrab grab = FrameGrab.createFrameGrab(ch);

            double seconds = grab.getVideoTrack().getMeta().getTotalDuration();
            int fps = job.fps();
            // 12.5 s at 30 fps asks for 375 frames, 20 s is capped at 400, and a zero duration
            // still asks for 1.
            int wanted = (int) Math.min(MAX_FRAMES, Math.max(1, seconds * fps));
            job.step(0, wanted);

            int written = 0;

            for (int i = 0; i < wanted; i++) {
                stopIfCancelled(job);

                // Samples at i/fps seconds, so at 30 fps frame 45 comes from 1.5 s.
                grab.seekToSecondPrecise(i / (double) fps);
                Picture picture = grab.getNativeFrame();
                // A null frame means the clip ended early, so fewer than wanted frames may be
                // written.
                if (picture == null) {
                    break;
                }

                write(job, scale(AWTUtil.toBufferedImage(picture), job.width()), folder, written++);
                job.step(written, wanted);
                job.say("Decoding video... " + written + "/" + wanted + " frames");
            }

            return written;
        } catch (Cancelled c) {
            throw c;
        } catch (Exception e) {
            throw new IllegalStateException("Could not decode that video. The built-in decoder only "
                    + "reads H.264 MP4 - convert it, or install FFmpeg.", e);
        } finally {
            NIOUtils.closeQuietly(ch);
        }
    }

    //endregion
    //region - FFmpeg

    private static int withFfmpeg(ImportJob job, Path folder) throws Exception {
        job.say("Decoding with FFmpeg...");

        // scale with -2 keeps the aspect ratio and rounds the height to even, and -frames:v caps
        // output at MAX_FRAMES. Merging stderr lets one thread drain everything.
        Process process = new ProcessBuilder(
                Ffmpeg.executable(),
                "-y",
                "-i", job.source().toAbsolutePath().toString(),
                "-vf", "fps=" + job.fps() + ",scale=" + job.width() + ":-2",
                "-frames:v", String.valueOf(MAX_FRAMES),
                "-fps_mode", "passthrough",
                folder.resolve("frame_%04d.png").toString())
                .redirectErrorStream(true)
                .start();

        // Drain ffmpeg's output so it cannot block; progress comes from watching the folder fill up.
        Thread drain = new Thread(() -> {
            try {
                process.getInputStream().readAllBytes();
            } catch (IOException ignored) {
            }
        }, "motionmenu-ffmpeg");
        // Daemon, so a stuck read cannot keep the JVM alive.
        drain.setDaemon(true);
        drain.start();

        // Polls every 150 ms so cancellation and progress are checked while FFmpeg runs.
        while (!process.waitFor(150, TimeUnit.MILLISECONDS)) {
            if (job.cancelled()) {
                process.destroyForcibly();
                // Waits for the exit so the folder is deleted only once FFmpeg has stopped
                // writing.
                process.waitFor();
                throw new Cancelled();
            }
            int soFar = BackgroundLibrary.frames(job.name()).size();
            // Total is 0 because the count is only known once FFmpeg exits.
            job.step(soFar, 0);
            job.say("Decoding with FFmpeg... " + soFar + " frames");
            publishThumbnail(job, folder);
        }

        if (process.exitValue() != 0) {
            throw new IllegalStateException("FFmpeg could not read that file");
        }
        // Catches a first frame written after the last poll.
        publishThumbnail(job, folder);
        return BackgroundLibrary.frames(job.name()).size();
    }

    /** Publishes the first frame as the thumbnail as soon as FFmpeg has written it. */
    private static void publishThumbnail(ImportJob job, Path folder) {
        // Once set, the file is not reread on every poll.
        if (job.thumbnailBytes() != null) {
            return;
        }
        Path first = folder.resolve("frame_0001.png");
        try {
            // A failed read is retried on the next poll.
            if (Files.exists(first)) {
                job.thumbnail(Files.readAllBytes(first));
            }
        } catch (IOException ignored) {
        }
    }

    //endregion

    private static BufferedImage scale(BufferedImage src, int maxWidth) {
        // Never upscales; narrower images come back as the same object.
        if (src.getWidth() <= maxWidth) {
            return src;
        }

        // Multiplies before dividing: 1920x1080 at width 480 gives a height of 270.
        int height = Math.max(1, src.getHeight() * maxWidth / src.getWidth());
        BufferedImage out = new BufferedImage(
                maxWidth, height, BufferedImage.TYPE_INT_RGB);

        Graphics2D g = out.createGraphics();
        g.drawImage(src.getScaledInstance(maxWidth, height, Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        return out;
    }

    private static void write(ImportJob job, BufferedImage image, Path folder, int index)
            throws IOException {
        // Zero-padded names like frame_0007 sort in frame order.
        ImageIO.write(image, "png", folder.resolve(String.format("frame_%04d.png", index)).toFile());

        // The first frame doubles as the thumbnail.
        if (index == 0) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            job.thumbnail(png.toByteArray());
        }
    }
}

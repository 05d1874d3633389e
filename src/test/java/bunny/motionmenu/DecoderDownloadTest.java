/*
 * Checks the FFmpeg download card against a local HTTP server. First the client reports the FFmpeg
 * on the PATH. The test then hides it and points the download source at a missing archive to get
 * the 404 failure. Finally it points the source at a real archive, so the decoder is installed and
 * the paused import carries on.
 */
package bunny.motionmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DecoderDownloadTest {
  /** Lets the client run until the card has left the download. */
  static String afterDownload() throws Exception {
    // Starts empty so the loop polls at least once, then keeps polling every 0.05 seconds while
    // the card still says it is getting the decoder, for at most 200 rounds.
    var card = "";
    for (int i = 0; i < 200 && (card.isEmpty() || card.contains("Getting the decoder")); i++) {
      card = Client.run("wait 0.05", "screen");
    }
    return card;
  }

  @Test
  void theDecoderDownloadsFromTheSettingFailsWithTheStatusAndCarriesOnTheImport() throws Exception {
    Client.start(true, false);
    var onPath = Client.run("decoder", "screen");
    assertTrue(onPath.contains("FFmpeg is already on this computer"), onPath);
    assertTrue(onPath.endsWith("[Back]"), onPath);
    Client.run("press Back");

    // A build server on this machine, serving an archive that holds an ffmpeg that runs.
    var build = Files.createTempDirectory("motionmenu-build");
    Files.createDirectories(build.resolve("ffmpeg-build/bin"));
    // A shell script that only echoes, which is enough to count as an ffmpeg that runs.
    Files.writeString(build.resolve("ffmpeg-build/bin/ffmpeg"), "#!/bin/sh\necho ffmpeg\n").toFile().setExecutable(true);
    assertEquals(0, new ProcessBuilder("tar", "-cJf", "ffmpeg.tar.xz", "ffmpeg-build").directory(build.toFile())
      .start().waitFor());
    var archive = Files.readAllBytes(build.resolve("ffmpeg.tar.xz"));
    // Port 0 lets the system pick a free port, which is read back from getAddress; any path other
    // than /ffmpeg.tar.xz gets a 404 with no body.
    var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      var found = exchange.getRequestURI().getPath().equals("/ffmpeg.tar.xz");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? archive.length : -1);
      if (found) exchange.getResponseBody().write(archive);
      exchange.close();
    });
    server.start();
    try {
      var address = "http://127.0.0.1:" + server.getAddress().getPort();
      Client.hideFfmpeg();
      System.setProperty("motionmenu.ffmpeg.source", address + "/missing.tar.xz");
      assertTrue(Client.run("import " + Client.clip("clip.gif", 1), "screen").contains("Faster imports"));
      var failed = Client.run("press Download for Linux", "wait 0.05") + afterDownload();
      assertTrue(failed.contains("The download failed") && failed.contains("The download server answered 404"), failed);

      System.setProperty("motionmenu.ffmpeg.source", address + "/ffmpeg.tar.xz");
      var ready = Client.run("press Try again", "wait 0.05") + afterDownload();
      assertTrue(ready.contains("The decoder is ready") && ready.contains("[Continue the import]"), ready);
      assertTrue(Files.isExecutable(Client.game.resolve("config/motionmenu-ffmpeg/bin/ffmpeg")));
      assertTrue(Client.run("press Continue the import", "screen").startsWith("== Import settings =="));
    } finally {
      // Stopped in finally so that a failed assertion does not leave the server running.
      server.stop(0);
    }
  }
}

/*
 * Starts the client without the add-on and checks the card that import shows instead: its two link
 * buttons print the store addresses, and Close returns to the menu.
 */
package bunny.motionmenu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AddOnMissingTest {
  @Test
  void importShowsTheAddOnCardWhoseLinksOpenThePagesAndCloseGoesBack() throws Exception {
    Client.start(false, false);
    assertNull(VideoLoader.api());
    assertFalse(VideoLoader.installed());

    assertTrue(Client.run("import", "screen").contains("Custom videos need an add-on"));
    // System.out is swapped for a buffer only while the links are pressed, and it is restored in
    // finally so that a failed press cannot leave it redirected.
    final var printed = new ByteArrayOutputStream();
    final var out = System.out;
    System.setOut(new PrintStream(printed, true));
    try {
      Client.run("press Get it on CurseForge", "press Get it on Modrinth");
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains(VideoLoader.CURSEFORGE));
    assertTrue(printed.toString().contains(VideoLoader.MODRINTH));
    assertTrue(Client.run("press Close", "screen").startsWith("== Menu =="));
  }
}

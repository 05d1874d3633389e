// Stand-in for the game's Util: opening an address prints it instead of starting a browser.
package net.minecraft.util;

public final class Util {
  private Util() {
  }

  public static OS getPlatform() {
    return OS.LINUX;
  }

  public enum OS {
    LINUX;

    public void openUri(String uri) {
      System.out.println("Opening " + uri);
    }
  }
}

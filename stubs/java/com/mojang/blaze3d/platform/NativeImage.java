// Stand-in for the game's NativeImage: the PNG is decoded for real, with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Pixels stay on the Java heap here; the game's class uses native memory.
 */
public final class NativeImage {
  private final BufferedImage image;

  private NativeImage(BufferedImage image) {
    this.image = image;
  }

  public static NativeImage read(byte[] png) throws IOException {
    final var image = ImageIO.read(new ByteArrayInputStream(png));
    if (image == null) throw new IOException("Not an image");
    return new NativeImage(image);
  }

  public int getWidth() {
    return image.getWidth();
  }

  public int getHeight() {
    return image.getHeight();
  }
}

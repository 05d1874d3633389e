// Stand-in for the game's DynamicTexture: it holds the image; there is no GPU to upload it to.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
  private NativeImage pixels;

  public DynamicTexture(String label, int width, int height, boolean useMipmaps) {
  }

  public void setPixels(NativeImage pixels) {
    this.pixels = pixels;
  }

  public void upload() {
  }
}

/*
 * Fabric client entry point whose startup hook `onInitializeClient` does no work.
 */
package bunny.motionmenu.video;

import net.fabricmc.api.ClientModInitializer;

public class VideoLoaderMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
    }
}

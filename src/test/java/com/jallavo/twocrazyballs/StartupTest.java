/*
 * Checks startup from an empty preferences folder: a new harness first shows LoadingStartScreen,
 * and loadToStart carries it to the start screen. After that, every one of the ten named atlases,
 * textures, sounds and the balls map must report loaded in the game's AssetManager. The only
 * recorded requests are the banner ad and a score submission of 0.
 */
package com.jallavo.twocrazyballs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.AssetManager;

import org.junit.Test;

public class StartupTest extends ScreenTest {

    @Test
    public void gameLoadsEveryAssetAndReachesStartScreen() throws Exception {
        harness = new GameHarness(folder.getRoot());
        assertTrue(harness.screen() instanceof LoadingStartScreen);

        harness.loadToStart();

        AssetManager assets = harness.game.getAssetManager();
        for (String name : new String[]{"start.pack", "play.pack", "ballsMap", "challengeBox.png", "turbo_boost.png",
                "homescreentap.mp3", "ballswitchposition.mp3", "gameover.mp3", "gotgem.mp3", "speedchange.mp3"}) {
            assertTrue(name, harness.run(() -> assets.isLoaded(name)));
        }
        assertEquals("[showBannerAd(), submitScore(0)]", harness.asked.toString());
    }
}

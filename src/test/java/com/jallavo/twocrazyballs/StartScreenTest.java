/*
 * Drives the start screen through a harness. Each test starts the game with chosen preferences,
 * taps images found by their region in an atlas, then checks the current screen, the stored
 * preferences and the requests recorded in harness.asked. Preferences live in the test's temporary
 * folder, so an exit and a new start within one test see the values saved before. backFromTheStore
 * reopens the start screen by way of the game, and assertCounterReaches waits up to five seconds
 * for the animated gem label.
 */
package com.jallavo.twocrazyballs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import org.junit.Test;

public class StartScreenTest extends ScreenTest {

    /**
     * Every image these tests tap on the start screen comes from the start.pack atlas.
     */
    private void tap(String region) throws Exception {
        tap("start.pack", region);
    }

    @Test
    public void playOpensTheGame() throws Exception {
        // The screen is kept so its fields can still be read after the game screen replaces it.
        StartScreen screen = start();
        tap("play");
        assertTrue(harness.screen() instanceof GameScreen);
        // the start screen is left for good: its fonts and its dark overlay are released
        Image overlay = (Image) screen.exitGameGroup.getChildren().first();
        // The overlay's texture is reached through its TextureRegionDrawable; a handle of 0 for
        // every texture is taken as released.
        for (Texture texture : new Texture[]{screen.font48.getRegion().getTexture(), screen.font60.getRegion().getTexture(),
                screen.font24.getRegion().getTexture(), ((TextureRegionDrawable) overlay.getDrawable()).getRegion().getTexture()}) {
            assertEquals(0, (int) harness.run(texture::getTextureObjectHandle));
        }
    }

    @Test
    public void soundChoiceIsSavedAndHoldsAfterARestart() throws Exception {
        start();
        tap("soundon");
        // A default of 1 means the check fails if the tap never wrote the key; turning sound off
        // stores 0.
        assertEquals(0f, harness.prefs().getFloat("sound", 1), 0);
        assertTrue(harness.image(harness.stage(), harness.region("start.pack", "soundoff")) != null);

        harness.exit();
        start();
        Stage stage = harness.stage();
        // No soundon image on a fresh start shows the saved off state was read at startup.
        assertNull(harness.image(stage, harness.region("start.pack", "soundon")));
        tap("soundoff");
        // The default here is 0, so only a stored 1 passes.
        assertEquals(1f, harness.prefs().getFloat("sound", 0), 0);
        assertTrue(harness.image(harness.stage(), harness.region("start.pack", "soundon")) != null);
    }

    @Test
    public void leaderboardAndAchievementsAskToBeShown() throws Exception {
        start();
        tap("leaderboard");
        tap("achievements");
        // Opening the screen makes the first two requests; the taps add showScore and
        // showAchievement, in that order.
        assertEquals("[showBannerAd(), submitScore(0), showScore(), showAchievement()]", harness.asked.toString());
    }

    @Test
    public void shareButtonSharesTheGameAndTheStripAfterANewBestSharesTheScore() throws Exception {
        // A last score equal to the high score counts as a new best, which brings up the forward
        // strip.
        start("highScore", 12, "lastGameScore", 12);
        tap("shareButton");
        tap("forward");
        assertEquals("[showBannerAd(), submitScore(12), shareIntent(), shareScoreIntent(12)]", harness.asked.toString());

        harness.exit();
        // highScore 12 is still stored from the first run, so 7 is no new best and the forward
        // image is absent.
        start("lastGameScore", 7);
        assertNull(harness.image(harness.stage(), harness.region("start.pack", "forward")));
    }

    @Test
    public void privacyPolicyAsksToBeShown() throws Exception {
        start();
        tap("privacyPolicy");
        assertTrue(harness.asked.contains("showPrivacyPolicy()"));
    }

    @Test
    public void bestScoreIsHandedOnEachTimeTheScreenOpens() throws Exception {
        start("highScore", 42);
        backFromTheStore();
        // submitScore(42) appears once per opening of the start screen, while showBannerAd appears
        // only once.
        assertEquals("[showBannerAd(), submitScore(42), submitScore(42)]", harness.asked.toString());
    }

    @Test
    public void videoAdAddsFiveGemsEachTimeAndTheCounterCountsUp() throws Exception {
        StartScreen screen = start("goldenBalls", 3);
        assertTrue(screen.goldenBallVideoAd.isVisible());
        // 3 stored gems plus 5 per watched video gives 3 + 5 + 5 = 13.
        tap("clapperBoard");
        harness.render(GameHarness.FRAME);
        tap("clapperBoard");
        assertEquals(13, harness.prefs().getInteger("goldenBalls", 0));
        assertEquals("[showBannerAd(), submitScore(0), showVideoAd(): watched to its end, showVideoAd(): watched to its end]",
                harness.asked.toString());
        assertCounterReaches(screen, "13");
    }

    @Test
    public void backAsksBeforeExitingAndYesReportsTheSessionsGames() throws Exception {
        StartScreen screen = start();
        harness.key(Input.Keys.BACK);
        assertTrue(screen.exitGameGroup.isVisible());
        tap("no");
        assertFalse(screen.exitGameGroup.isVisible());

        // The static session count is set directly; confirming the exit reports it.
        StartScreen.currentSessionGamesCount = 3;
        harness.key(Input.Keys.BACK);
        tap("yes");
        harness.exit();
        assertFalse(harness.running());
        assertTrue(harness.asked.contains("logSessionCloseEvent(3)"));
    }

    @Test
    public void gemCounterCountsUpToTheTotalAfterAGameThatEarnedGems() throws Exception {
        start();
        // what a game that earned 5 gems leaves behind
        harness.prefs().putInteger("goldenBalls", 20).putInteger("lastGameGoldenBalls", 5).flush();
        StartScreen screen = backFromTheStore();
        // The label starts at the total minus the last game's gems, 20 - 5 = 15, and counts up to
        // 20.
        assertEquals("15", screen.goldenBallLabel.getText().toString());
        // A default of -1 makes a missing key fail; the screen must reset the stored value to 0.
        assertEquals(0, harness.prefs().getInteger("lastGameGoldenBalls", -1));
        assertCounterReaches(screen, "20");
    }

    /** From the start screen to the game, its ball store, and home again through the loading screen. */
    private StartScreen backFromTheStore() throws Exception {
        tap("play");
        harness.render(1.1f);
        harness.tap(harness.image(harness.stage(), harness.region("play.pack", "ballstore")));
        harness.tap(harness.image(harness.stage(), harness.region("play.pack", "home")));
        // Home goes through the loading screen, and loadToStart carries it on to a new start
        // screen.
        assertTrue(harness.screen() instanceof LoadingStartScreen);
        return harness.loadToStart();
    }

    private void assertCounterReaches(StartScreen screen, String total) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!screen.goldenBallLabel.getText().toString().equals(total) && System.currentTimeMillis() < end) Thread.sleep(50);
        // The final read goes through harness.run, so a timeout still reports the label's actual
        // text.
        assertEquals(total, harness.run(() -> screen.goldenBallLabel.getText().toString()));
    }
}

/*
 * Checks the ball store through the running game. Each test reaches the store through the start
 * screen's Play button and the game screen's store button, with preferences chosen for it. Store
 * slots are found by their user object, which is the ball's index, and are read back as a string
 * of box letters. The gem counter is the label beside the big gem image. The tests cover how the
 * grid reflects the preferences, buying, a refused purchase, choosing an owned ball, the video
 * reward and the ways back.
 */
package com.jallavo.twocrazyballs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.ByteBuffer;

import org.junit.Test;

public class BallStoreScreenTest extends ScreenTest {

    /** Starts the game with the given preferences and opens the store from the game screen. */
    private void openStore(int unlockedBalls, int currentBall, int gems) throws Exception {
        // Preferences go in as key and value pairs: unlockedBalls, currentBall and goldenBalls,
        // the gem count.
        start("unlockedBalls", unlockedBalls, "currentBall", currentBall, "goldenBalls", gems);
        tap("start.pack", "play");
        harness.render(1.1f);
        tap("play.pack", "ballstore");
        assertTrue(harness.screen() instanceof BallStoreScreen);
        // One frame draws the store before its actors are read.
        harness.render(GameHarness.FRAME);
    }

    /** The store slot that holds the ball. */
    private Group slot(int ball) throws Exception {
        Stage stage = harness.stage();
        return harness.run(() -> find(stage.getRoot(), ball));
    }

    private static Group find(Group group, int ball) {
        for (Actor actor : group.getChildren()) {
            // The search is depth first: a group matches when its user object equals the ball's
            // index, and null means no slot holds that ball.
            if (actor instanceof Group && Integer.valueOf(ball).equals(actor.getUserObject())) return (Group) actor;
            if (actor instanceof Group && find((Group) actor, ball) != null) return find((Group) actor, ball);
        }
        return null;
    }

    /** What each slot shows: A for the chosen ball, O for an owned one, N for the next, L for locked. */
    private String grid() throws Exception {
        String[] boxes = {"activeBall", "unlockedBall", "nextBall", "lockedBall"};
        TextureRegion[] regions = new TextureRegion[boxes.length];
        for (int i = 0; i < boxes.length; i++) regions[i] = harness.region("play.pack", boxes[i]);
        StringBuilder grid = new StringBuilder();
        // Each visible child of a slot that shows one of the four box regions adds that box's
        // letter, in slot order from ball 0 to 19.
        for (int ball = 0; ball < 20; ball++) {
            Group slot = slot(ball);
            grid.append(harness.run(() -> {
                String shown = "";
                for (Actor actor : slot.getChildren()) {
                    for (int i = 0; i < boxes.length; i++) {
                        if (actor.isVisible() && GameHarness.shows((Image) actor, regions[i])) shown += "AONL".charAt(i);
                    }
                }
                return shown;
            }));
        }
        return grid.toString();
    }

    private Label gemCounter() throws Exception {
        Image gem = harness.image(harness.stage(), harness.region("play.pack", "bigGem"));
        // The counter label is taken as the first child of the group that holds the big gem.
        return harness.run(() -> (Label) gem.getParent().getChildren().first());
    }

    @Test
    public void gridShowsOwnedChosenNextAndLockedBallsFromThePreferences() throws Exception {
        openStore(2, 1, 60);
        // With unlockedBalls 2 and currentBall 1, balls 0 to 2 are owned, ball 1 is chosen, ball 3
        // is next and the other sixteen are locked.
        assertEquals("OAONLLLLLLLLLLLLLLLL", grid());
        assertEquals("60", gemCounter().getText().toString());
    }

    @Test
    public void buyingTakesFiftyGemsUnlocksAndChoosesTheNextBallOncePerVisit() throws Exception {
        openStore(0, 0, 120);
        harness.tap(slot(1));
        harness.render(GameHarness.FRAME);
        Preferences prefs = harness.prefs();
        // The price is 50: 120 gems become 70, and the bought ball becomes both the highest
        // unlocked ball and the current one.
        assertEquals(70, prefs.getInteger("goldenBalls", 0));
        assertEquals(1, prefs.getInteger("unlockedBalls", 0));
        assertEquals(1, prefs.getInteger("currentBall", 0));
        assertEquals("OA", grid().substring(0, 2));
        assertEquals("70", gemCounter().getText().toString());

        harness.tap(slot(2));
        harness.render(GameHarness.FRAME);
        // Slot 2 is now the next ball and 70 gems would pay for it, but a second purchase in the
        // same visit changes nothing.
        assertEquals(70, prefs.getInteger("goldenBalls", 0));
        assertEquals(1, prefs.getInteger("unlockedBalls", 0));
    }

    @Test
    public void aRefusedPurchasePulsesTheCounterOnceBackToItsSize() throws Exception {
        // 49 gems are one short of the price.
        openStore(0, 0, 49);
        harness.tap(slot(1));
        Group counter = gemCounter().getParent();
        harness.render(0.5f);
        assertTrue(harness.run(() -> counter.getScaleX() != 1));
        // One more second ends the pulse: the scale is back to exactly 1 and no action is left on
        // the counter.
        harness.render(1);
        assertEquals(1f, counter.getScaleX(), 0);
        assertEquals(0, counter.getActions().size);
        assertEquals(49, harness.prefs().getInteger("goldenBalls", 0));
        assertEquals("ANL", grid().substring(0, 3));
    }

    @Test
    public void choosingAnOwnedBallIsSavedAndTheNextGameDrawsItsRow() throws Exception {
        openStore(3, 0, 0);
        harness.tap(slot(2));
        harness.render(GameHarness.FRAME);
        assertEquals(2, harness.prefs().getInteger("currentBall", 0));
        assertEquals("OOAO", grid().substring(0, 4));

        tap("play.pack", "home");
        harness.loadToStart();
        tap("start.pack", "play");
        harness.render(1.1f);
        // With training off, the tap that follows starts the run at once.
        harness.prefs().putBoolean("trainingNeeded", false).flush();
        harness.tap(270, 150);
        // The left ball's centre, once a playing frame is drawn
        int drawn = harness.run(() -> {
            harness.game.getScreen().render(GameHarness.FRAME);
            ByteBuffer pixel = BufferUtils.newByteBuffer(4);
            Gdx.gl.glReadPixels(120, 350, 1, 1, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixel);
            // The pixel's red, green and blue bytes are packed as RGBA8888 with alpha forced to
            // 0xff, the layout that Pixmap.getPixel returns.
            return (pixel.get(0) & 0xff) << 24 | (pixel.get(1) & 0xff) << 16 | (pixel.get(2) & 0xff) << 8 | 0xff;
        });
        int row = harness.run(() -> {
            Pixmap sheet = new Pixmap(Gdx.files.internal("ballsMap"));
            // The sheet's cells are 50 pixels wide, so this is the centre of column 0 in row 2,
            // the row for ball 2.
            int colour = sheet.getPixel(25, 2 * 50 + 25);
            sheet.dispose();
            return colour;
        });
        // Hex strings make a mismatch readable.
        assertEquals(Integer.toHexString(row), Integer.toHexString(drawn));
    }

    @Test
    public void videoButtonAddsFiveGems() throws Exception {
        openStore(0, 0, 3);
        tap("play.pack", "videofivegems");
        // 3 gems plus the video's 5 make 8.
        assertEquals(8, harness.prefs().getInteger("goldenBalls", 0));
        assertEquals("8", gemCounter().getText().toString());
        assertTrue(harness.asked.contains("showVideoAd(): watched to its end"));
    }

    @Test
    public void homeButtonAndBackReturnToTheStartScreenThroughTheLoadingScreen() throws Exception {
        openStore(0, 0, 0);
        tap("play.pack", "home");
        assertTrue(harness.screen() instanceof LoadingStartScreen);
        // With everything already loaded, one frame on the loading screen is enough to reach the
        // start screen.
        harness.render(GameHarness.FRAME);
        assertTrue(harness.screen() instanceof StartScreen);
        // the start screen as a player sees it before tapping Play
        harness.render(GameHarness.FRAME);

        tap("start.pack", "play");
        harness.render(1.1f);
        tap("play.pack", "ballstore");
        // Back on the store takes the same route as its home button.
        harness.key(Input.Keys.BACK);
        assertTrue(harness.screen() instanceof LoadingStartScreen);
        harness.render(GameHarness.FRAME);
        assertTrue(harness.screen() instanceof StartScreen);
    }
}

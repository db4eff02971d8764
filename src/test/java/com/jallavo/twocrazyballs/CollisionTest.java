/*
 * Tests the collision shapes of balls, tiles, bonus tiles and speed tiles, plus the achievement
 * key lookup, on a game that one harness starts for the whole class. Before any test runs, the
 * harness reaches the start screen and taps Play. The play atlas and the ball sheet come from the
 * game's asset manager, so each shape is built on the render thread with the game's loaded
 * textures.
 */
package com.jallavo.twocrazyballs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shapes that balls, tiles, gems and speed tiles collide with, as the game screen lays them
 * out: a lane's left slot at x 75 to 165 and its right slot at 165 to 255, balls at y 350.
 */
public class CollisionTest {

    /**
     * JUnit creates the folder before the BeforeClass method and deletes it after the class, so
     * each run starts from an empty preferences folder.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static GameHarness harness;
    private static TextureAtlas playAtlas;

    @BeforeClass
    public static void start() throws Exception {
        harness = new GameHarness(folder.getRoot());
        harness.loadToStart();
        // Tiles are made once the game screen is up, as in the game
        harness.tap(harness.image(harness.stage(), harness.region("start.pack", "play")));
        // The atlas is read on the render thread, where the asset manager is used.
        playAtlas = harness.run(() -> harness.game.getAssetManager().get("play.pack"));
    }

    @AfterClass
    public static void exit() throws Exception {
        harness.exit();
    }

    private static Ball ball(float x, char position) throws Exception {
        return harness.run(() -> new Ball(x, 350, position, harness.game, harness.game.getAssetManager().get("ballsMap", Texture.class)));
    }

    @Test
    public void ballSwitchesBetweenTheSlotsOfItsLaneAndItsCircleFollows() throws Exception {
        Ball ball = ball(120, 'l');
        ball.switchPosition();
        // Switching moves a ball 90 to the other slot's centre, 120 or 210 for the lane from 75 to
        // 255, and its circle's x moves with it.
        assertEquals(210, ball.getX(), 0);
        assertEquals(210, ball.getCollisionCircle().x, 0);
        ball.switchPosition();
        assertEquals(120, ball.getCollisionCircle().x, 0);
    }

    @Test
    public void tilesBlockTheSlotOfTheirTypeUnlessMadePassable() throws Exception {
        Ball left = ball(120, 'l'), right = ball(210, 'r');
        // Type 1 blocks the left slot, type 2 the right, and types 3 and 4 block neither.
        assertTrue(new Tile(75, 300, 1).isColliding(left));
        assertFalse(new Tile(75, 300, 1).isColliding(right));
        assertTrue(new Tile(75, 300, 2).isColliding(right));
        assertFalse(new Tile(75, 300, 2).isColliding(left));
        for (int type : new int[]{3, 4}) {
            assertFalse(new Tile(75, 300, type).isColliding(left));
            assertFalse(new Tile(75, 300, type).isColliding(right));
        }
        Tile passable = new Tile(75, 300, 1);
        passable.setCollidable(false);
        assertFalse(passable.isColliding(left));

        Tile coming = new Tile(75, 400, 1);
        // At y 400 the tile is clear of a ball at y 350; after one move it reaches the ball, so
        // the check uses the tile's current position.
        assertFalse(coming.isColliding(left));
        coming.move(100, 0.5f);
        assertTrue(coming.isColliding(left));
    }

    @Test
    public void gemsAreTouchedInsideTheirTileAndAnEmptyOrClearedSlotHasNone() throws Exception {
        Ball left = ball(120, 'l'), right = ball(210, 'r');
        BonusTile gem = harness.run(() -> new BonusTile(75, 300, 1, harness.game, playAtlas));
        assertTrue(gem.isCollidingSmall(left));
        assertFalse(gem.isCollidingSmall(right));
        BonusTile doNotTouch = harness.run(() -> new BonusTile(75, 300, 4, harness.game, playAtlas));
        // Type 4 is a do-not-touch tile in the right slot, while type 1 is a gem in the left slot.
        assertTrue(doNotTouch.isCollidingSmall(right));
        assertFalse(doNotTouch.isCollidingSmall(left));

        // The gem's box is 10 inside the tile: a ball reaching only the tile's edge misses it
        BonusTile edge = harness.run(() -> new BonusTile(75, 240, 1, harness.game, playAtlas));
        assertTrue(edge.isColliding(left));
        assertFalse(edge.isCollidingSmall(left));

        BonusTile empty = harness.run(() -> new BonusTile(75, 300, 0, harness.game, playAtlas));
        assertFalse(empty.isColliding(left) || empty.isColliding(right));
        // Setting type 0 turns a gem into an empty slot for both checks.
        gem.setType(0);
        assertFalse(gem.isColliding(left) || gem.isCollidingSmall(left));
    }

    @Test
    public void speedTilesSitInTheSlotOfTheirTypeAndTypeZeroIsNone() throws Exception {
        Ball left = ball(120, 'l'), right = ball(210, 'r');
        SpeedTile leftSlot = harness.run(() -> new SpeedTile(75, 300, 1, 2, harness.game, playAtlas));
        assertTrue(leftSlot.isColliding(left));
        assertFalse(leftSlot.isColliding(right));
        SpeedTile rightSlot = harness.run(() -> new SpeedTile(75, 300, 2, 3, harness.game, playAtlas));
        assertTrue(rightSlot.isColliding(right));
        assertFalse(rightSlot.isColliding(left));
        // Type 0 with speed type 0 is no speed tile at all.
        SpeedTile none = harness.run(() -> new SpeedTile(75, 300, 0, 0, harness.game, playAtlas));
        assertFalse(none.isColliding(left) || none.isColliding(right));
        // not even a ball on the tile's left edge
        assertFalse(none.isColliding(ball(75, 'l')));
    }

    @Test
    public void unknownAchievementKeysAreReportedMissing() {
        Achievement achievements = new Achievement();
        // Keys cover only the listed thresholds: 500 points is one, while 7 points and 0 gems are
        // not, and get gives null for a missing key.
        assertTrue(achievements.exists("achievement500Points"));
        assertFalse(achievements.exists("achievement7Points"));
        assertNull(achievements.get("achievement0Gems"));
    }
}

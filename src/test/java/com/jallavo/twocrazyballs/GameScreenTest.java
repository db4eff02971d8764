/*
 * Plays the game screen through the harness. open starts the game with the given preferences and
 * taps Play, and tapToStart fixes the random seed and taps away from the home buttons to begin a
 * run. Bot plays runs frame by frame on the render thread, reading the screen's lane arrays to
 * steer and to count rows, gems and speed changes. The requests the game makes are compared, in
 * order, with lists such as the one gameOver builds: a score submission followed by one step of
 * each game-count achievement.
 */
package com.jallavo.twocrazyballs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class GameScreenTest extends ScreenTest {

    /**
     * There is one game-count achievement per entry, each stepped by 1 at every game over, so
     * gameOver lists nine requests.
     */
    private static final String[] GAME_COUNTS = {"5", "10", "20", "50", "100", "200", "500", "1000"};

    private GameScreen screen;
    private final Achievement achievements = new Achievement();

    /** Starts the game with the given preferences and opens the game screen with Play. */
    private void open(Object... prefs) throws Exception {
        start(prefs);
        tap("start.pack", "play");
        screen = (GameScreen) harness.screen();
        harness.render(1.1f);
    }

    /** A tap on the home state away from its buttons. */
    private void tapToStart() throws Exception {
        // The seed is set on the render thread just before the run starts, so random draws from
        // MathUtils.random repeat on each test run.
        harness.run(() -> MathUtils.random.setSeed(7));
        harness.tap(270, 150);
    }

    private float firstTileY() throws Exception {
        return harness.run(() -> screen.leftTiles.first().getY());
    }

    private boolean tilesMoveIn(float seconds) throws Exception {
        float before = firstTileY();
        harness.render(seconds);
        // Any change in the first left tile's y means the run advanced during those seconds.
        return firstTileY() != before;
    }

    private boolean onStage(String atlas, String name) throws Exception {
        TextureRegion region = harness.region(atlas, name);
        return harness.run(() -> Gdx.input.getInputProcessor() instanceof Stage
                && GameHarness.find(((Stage) Gdx.input.getInputProcessor()).getRoot(), region) != null);
    }

    private void assertHome() throws Exception {
        harness.render(GameHarness.FRAME);
        assertTrue(onStage("play.pack", "ballstore"));
    }

    /** Whether the stage was disposed: its actors are gone and its own batch's shader is deleted. */
    private boolean released(Stage stage) throws Exception {
        // A stage's dispose disposes its own batch, and glIsProgram is false once that batch's
        // shader program is deleted.
        return harness.run(() -> stage.getActors().size == 0 && !Gdx.gl.glIsProgram(((SpriteBatch) stage.getBatch()).getShader().getHandle()));
    }

    private List<String> gameOver(int score) {
        List<String> asks = new ArrayList<>();
        asks.add("submitScore(" + score + ")");
        for (String count : GAME_COUNTS) asks.add("incrementAchievement(" + achievements.get("achievement" + count + "Games") + ", 1)");
        return asks;
    }

    private String unlocked(String key) {
        return "unlockAchievement(" + achievements.get(key) + ")";
    }

    /**
     * Steers each ball, a frame at a time, away from the tiles and do-not-touch tiles that come
     * down its lane, and into gems while it collects them, with taps on that half of the screen.
     * It counts the rows that scroll off, the gems it touched, and each lane's speed change after
     * a speed tile, against the tile's own.
     */
    private class Bot {
        /**
         * The bot's record of where each lane's ball sits, starting with lane 0 in its left slot
         * and lane 1 in its right slot.
         */
        final int[] slot = {0, 1};
        final boolean[] steering = {true, true};
        boolean collecting = true;
        int rows;
        int gems;
        final List<float[]> speedChanges = new ArrayList<>();
        /**
         * Holds the last measured speed per lane in world units per second, and the change that a
         * speed tile hit last frame calls for; NaN means no change is waiting.
         */
        private final float[] speed = new float[2];
        private final float[] pending = {Float.NaN, Float.NaN};

        float score() {
            // Rows from both lanes count, eight rows to a point, so 168 rows give 21 points.
            return rows * 0.125f;
        }

        /** Plays until the condition holds, for at most the given seconds; false if it never did. */
        boolean play(float seconds, BooleanSupplier until) throws Exception {
            // The loop runs about seconds / FRAME frames, and the condition is checked on the
            // render thread before each frame, in the same call.
            for (float t = 0; t < seconds; t += GameHarness.FRAME) {
                if (harness.run(() -> {
                    if (until.getAsBoolean()) return true;
                    frame();
                    return false;
                })) return true;
            }
            return false;
        }

        private void frame() {
            // Before the frame, the bot steers and notes each lane's front and last tile and the
            // speed and bonus tiles not yet handled, so it can tell what the frame changed.
            List<Object> waiting = new ArrayList<>();
            Tile[] first = new Tile[2], kept = new Tile[2];
            float[] keptY = new float[2];
            for (int lane = 0; lane < 2; lane++) {
                if (steering[lane]) steer(lane);
                Array<Tile> tiles = lane == 0 ? screen.leftTiles : screen.rightTiles;
                first[lane] = tiles.first();
                kept[lane] = tiles.peek();
                keptY[lane] = kept[lane].getY();
                for (SpeedTile tile : lane == 0 ? screen.leftSpeedTiles : screen.rightSpeedTiles) if (!tile.isHandled()) waiting.add(tile);
                for (BonusTile tile : lane == 0 ? screen.leftBonusTiles : screen.rightBonusTiles) if (!tile.isPointCollected()) waiting.add(tile);
            }
            screen.render(GameHarness.FRAME);
            for (int lane = 0; lane < 2; lane++) {
                Array<Tile> tiles = lane == 0 ? screen.leftTiles : screen.rightTiles;
                // A new front tile means the old front row scrolled off.
                if (tiles.first() != first[lane]) rows++;
                // The last tile's drop over one frame gives the speed: 5 units in 1/60 s is 300
                // per second.
                float now = (keptY[lane] - kept[lane].getY()) / GameHarness.FRAME;
                // A hit seen last frame is paired with the speed change measured now, as expected
                // against measured.
                if (!Float.isNaN(pending[lane])) speedChanges.add(new float[]{pending[lane], now - speed[lane]});
                pending[lane] = Float.NaN;
                speed[lane] = now;
            }
            for (Object tile : waiting) {
                if (tile instanceof BonusTile && ((BonusTile) tile).isPointCollected()) gems++;
                if (tile instanceof SpeedTile && ((SpeedTile) tile).isHandled()) {
                    int lane = screen.leftSpeedTiles.contains((SpeedTile) tile, true) ? 0 : 1;
                    // Speed types 1 to 4 call for -15, +15, -30 and +30 units per second, and type
                    // 0 calls for none.
                    pending[lane] = new float[]{0, -15, 15, -30, 30}[((SpeedTile) tile).getSpeedType()];
                }
            }
        }

        private void steer(int lane) {
            Array<Tile> tiles = lane == 0 ? screen.leftTiles : screen.rightTiles;
            Array<BonusTile> bonus = lane == 0 ? screen.leftBonusTiles : screen.rightBonusTiles;
            boolean[] blocked = new boolean[2];
            int gem = -1;
            for (int i = 0; i < tiles.size; i++) {
                Tile tile = tiles.get(i);
                // Only tiles overlapping y 324.5 to 375.5, around the balls at 350, count, and
                // tiles are taken as 100 tall.
                if (tile.getY() > 375.5f || tile.getY() + 100 < 324.5f) continue;
                if (tile.collidable && tile.getType() <= 2) blocked[tile.getType() - 1] = true;
                // Bonus tiles are read at the same index as their lane's tiles. Types 3 and 4
                // block slots 0 and 1, and gem types 1 and 2 draw the ball to slots 0 and 1.
                int type = bonus.get(i).getType();
                if (type > 2) blocked[type - 3] = true;
                else if (type > 0 && !bonus.get(i).isPointCollected()) gem = type - 1;
            }
            int want = slot[lane];
            // A gem wins only while collecting and only when its slot is free; otherwise the ball
            // moves only to dodge.
            if (collecting && gem >= 0 && !blocked[gem]) want = gem;
            else if (blocked[want]) want = 1 - want;
            if (want != slot[lane]) {
                // x 135 and 405 lie in the left and right halves of the 540-wide screen.
                GameHarness.touch(lane == 0 ? 135 : 405, 150);
                slot[lane] = want;
            }
        }

        /** Lets the lane's ball run into the next tile, and renders until the run stops. */
        void crash(int lane) throws Exception {
            collecting = false;
            // The lane gets two more seconds of steering, with gems ignored, before it is left to
            // hit the next tile.
            play(2, () -> false);
            steering[lane] = false;
            float[] last = {Float.NaN};
            assertTrue(play(30, () -> {
                float y = screen.leftTiles.peek().getY();
                // The run has stopped when the last left tile's y is the same on two frames in a
                // row.
                boolean stopped = y == last[0];
                last[0] = y;
                return stopped;
            }));
        }
    }

    @Test
    public void homeStateButtonsDoTheirJobsAndATapElsewhereStartsAGame() throws Exception {
        open("trainingNeeded", false);
        tap("start.pack", "leaderboard");
        tap("start.pack", "achievements");
        tap("start.pack", "shareButton");
        tap("start.pack", "privacyPolicy");
        tap("start.pack", "soundon");
        // The sound button asks nothing of the services; it sets the sound preference to 0 and
        // swaps its image.
        assertEquals("[showBannerAd(), submitScore(0), showScore(), showAchievement(), shareIntent(), showPrivacyPolicy()]",
                harness.asked.toString());
        assertEquals(0f, harness.prefs().getFloat("sound", 1), 0);
        assertTrue(onStage("start.pack", "soundoff"));
        assertFalse(tilesMoveIn(1));

        Stage home = harness.stage();
        tapToStart();
        // Starting a run disposes the home stage.
        assertTrue(released(home));
        assertTrue(tilesMoveIn(GameHarness.FRAME));
    }

    @Test
    public void trainingWaitsUntilEachSideIsTappedAndArrowKeysCountAsTaps() throws Exception {
        open();
        tapToStart();
        assertFalse(tilesMoveIn(1));
        harness.key(Input.Keys.LEFT);
        harness.key(Input.Keys.LEFT);
        // Two taps on the left side are not enough; training goes on until the right side is
        // tapped too.
        assertFalse(tilesMoveIn(1));
        harness.key(Input.Keys.RIGHT);
        assertTrue(tilesMoveIn(GameHarness.FRAME));
    }

    @Test
    public void aRunScoresCollectsGemsHitsSpeedTilesUnlocksAchievementsAndIsSaved() throws Exception {
        open("trainingNeeded", false, "goldenBalls", 7);
        tapToStart();
        Bot bot = new Bot();
        // At least 5 gems, one speed tile and 21 points reach the 5, 10 and 20 point, 5 gem and
        // speed achievements, but not the 50 point one.
        assertTrue(bot.play(300, () -> bot.gems >= 5 && !bot.speedChanges.isEmpty() && bot.score() >= 21));
        bot.crash(0);
        int score = (int) bot.score();
        assertEquals(bot.gems, GameScreen.bonusTilesCount);
        // Each measured change must match its tile's change within 0.41 units per second.
        for (float[] change : bot.speedChanges) assertEquals(change[0], change[1], 0.41f);
        assertTrue(onStage("start.pack", "videoad"));

        // 3.1 seconds outlast the continue prompt, which is still up at 2.9 seconds and gone at
        // 3.05.
        harness.render(3.1f);
        assertHome();
        Preferences prefs = harness.prefs();
        assertEquals(score, prefs.getInteger("highScore", 0));
        assertEquals(score, prefs.getInteger("lastGameScore", 0));
        assertEquals(bot.gems, prefs.getInteger("lastGameGoldenBalls", 0));
        assertEquals(7 + bot.gems, prefs.getInteger("goldenBalls", 0));
        assertEquals(1, prefs.getInteger("numGamesPlayed", 0));
        assertFalse(prefs.getBoolean("trainingNeeded", true));
        List<String> asked = harness.asked;
        for (String key : new String[]{"achievement5Points", "achievement10Points", "achievement20Points", "achievement5Gems", "achievementSpeed"}) {
            assertTrue(key, asked.contains(unlocked(key)));
        }
        assertFalse(asked.contains(unlocked("achievement50Points")));
        // The speed achievement is asked for once, however many speed tiles are hit.
        assertEquals(1, asked.stream().filter(unlocked("achievementSpeed")::equals).count());
        List<String> end = new ArrayList<>(gameOver(score));
        end.add("showInterstitialAd()");
        // The run's last requests are the game-over list followed by an interstitial.
        assertEquals(end, asked.subList(asked.size() - end.size(), asked.size()));
    }

    @Test
    public void pauseButtonOrBackPausesAndATapResumes() throws Exception {
        open("trainingNeeded", false);
        tapToStart();
        harness.render(0.5f);
        // The pause button is tapped at world point (67, 892), with y up.
        harness.tap(67, 892);
        assertFalse(tilesMoveIn(1));
        harness.tap(270, 500);
        assertTrue(tilesMoveIn(GameHarness.FRAME));
        harness.key(Input.Keys.BACK);
        assertFalse(tilesMoveIn(1));
        harness.tap(270, 500);
        assertTrue(tilesMoveIn(GameHarness.FRAME));
    }

    @Test
    public void continuePaidWithGemsThenWithAVideoThenTheNextHitEndsTheGame() throws Exception {
        // Five gems pay for exactly one continue, leaving 0.
        open("trainingNeeded", false, "goldenBalls", 5);
        tapToStart();
        Bot bot = new Bot();
        bot.collecting = false;
        assertTrue(bot.play(60, () -> bot.score() > 3));
        bot.crash(0);
        assertTrue(onStage("play.pack", "fiveGems"));
        tap("play.pack", "fiveGems");
        assertEquals(0, harness.prefs().getInteger("goldenBalls", -1));
        bot.slot[0] = 1 - bot.slot[0];
        bot.steering[0] = true;
        // Get Ready and Go! hold the tiles for 2.4 seconds
        assertFalse(tilesMoveIn(2.3f));
        // 0.15 more seconds pass the 2.4-second hold.
        harness.render(0.15f);
        int rows = bot.rows;
        assertTrue(bot.play(30, () -> bot.rows > rows + 8));

        bot.crash(0);
        // With no gems left, the paid continue is no longer offered.
        assertFalse(onStage("play.pack", "fiveGems"));
        tap("start.pack", "videoad");
        assertTrue(harness.asked.contains("showVideoAd(): watched to its end"));
        bot.slot[0] = 1 - bot.slot[0];
        bot.steering[0] = true;
        harness.render(2.45f);
        int rowsAfterVideo = bot.rows;
        assertTrue(bot.play(30, () -> bot.rows > rowsAfterVideo + 8));

        bot.crash(0);
        // After both continues the video is not offered either, and 0.85 seconds bring back the
        // home state.
        assertFalse(onStage("start.pack", "videoad"));
        harness.render(0.85f);
        assertHome();
        assertTrue(harness.asked.contains("submitScore(" + (int) bot.score() + ")"));
    }

    @Test
    public void backOrNoAnswerOnTheContinuePromptEndsTheGame() throws Exception {
        open("trainingNeeded", false);
        // The game is ended once with Back on the prompt and once by letting the prompt run out.
        for (boolean back : new boolean[]{true, false}) {
            tapToStart();
            Bot bot = new Bot();
            bot.collecting = false;
            assertTrue(bot.play(60, () -> bot.score() > 3));
            bot.crash(1);
            assertTrue(onStage("start.pack", "videoad"));
            if (back) {
                Stage prompt = harness.stage();
                harness.key(Input.Keys.BACK);
                assertTrue(released(prompt));
            } else {
                harness.render(2.9f);
                assertTrue(onStage("start.pack", "videoad"));
                harness.render(0.15f);
            }
            assertHome();
            // The score submission is the tenth request from the end, followed by the eight
            // game-count steps and one more request.
            assertEquals(gameOver((int) bot.score()).get(0), harness.asked.get(harness.asked.size() - 10));
        }
    }

    @Test
    public void gameOverHandsOnTheScoreStepsEachGameCountAndShowsAnInterstitialOnTheThirdGame() throws Exception {
        open("trainingNeeded", false);
        for (int game = 1; game <= 3; game++) {
            // Clearing first lets each game's requests be compared as a whole; the interstitial
            // comes only on the third game.
            harness.asked.clear();
            tapToStart();
            // Neither ball is switched, so both run into the first tiles in their slots.
            harness.render(6);
            assertHome();
            List<String> expected = gameOver(0);
            if (game == 3) expected.add("showInterstitialAd()");
            assertEquals(expected, harness.asked);
        }
    }

    @Test
    public void aGameIsCountedOnceWhenItStarts() throws Exception {
        // The session counter is static, so it is reset here against counts left by earlier tests
        // in the same JVM.
        StartScreen.currentSessionGamesCount = 0;
        open();
        tapToStart();
        harness.key(Input.Keys.LEFT);
        harness.key(Input.Keys.RIGHT);
        // The left and right keys end training, and ten seconds unsteered are enough for the run
        // to end.
        harness.render(10);
        assertHome();
        // A visit to the store and back through the loading screen must not count another game.
        tap("play.pack", "ballstore");
        assertTrue(harness.screen() instanceof BallStoreScreen);
        tap("play.pack", "home");
        harness.loadToStart();
        assertEquals(1, harness.prefs().getInteger("numGamesPlayed", 0));
        assertEquals(1, StartScreen.currentSessionGamesCount);
        Stage stage = harness.stage();
        assertNotNull(harness.run(() -> {
            for (Actor actor : stage.getActors()) {
                if (actor instanceof Label && ((Label) actor).getText().toString().equals("GAMES PLAYED: 1")) return actor;
            }
            return null;
        }));
    }
}

/*
 * Runs a two-lane tapping game: each lane scrolls rows of obstacle, gem and speed tiles toward a
 * ball that the player flips from side to side, and any hit ends the run. Every frame, render
 * clears to a slowly fading background, calls update for the running states, draws lanes, tiles,
 * balls and overlays, and then gives input either to a scene2d Stage or to the raw InputAdapter,
 * depending on GameState. Each lane keeps three index-aligned arrays, and addRemoveTilesIfNeeded
 * recycles the lowest row into a new top row and adds score. A hit in checkCollision leads through
 * ENDING to a continue prompt (SAVING), paid with gems or a video ad, or to an optional
 * interstitial and HOME. Lasting counters live in the "GamePrefs" preferences, and show must run
 * first because it creates the camera, arrays and input handler.
 */
package com.jallavo.twocrazyballs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ColorAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Many fields are static, so bgColor, the gem counters, the top-bar gem position and the tile odds
 * keep their values across instances of this screen until show or resetGame reassigns the ones
 * they set.
 */
public class GameScreen extends ScreenAdapter {

    /**
     * Size of the gem icon in the top bar; drawScore centers the icon on goldenBallDisplayX and
     * goldenBallDisplayY with these values and places the gem count 10 units to its left.
     */
    public static final float GOLDEN_BALL_DISPLAY_WIDTH = 50f;
    public static final float GOLDEN_BALL_DISPLAY_HEIGHT = 43f;
    public static final Color INITIAL_COLOR = Color.WHITE;
    public static final Color BACKGROUND_COLOR = new Color(13f / 255f, 152f / 255f, 186f / 255f, 1);
    /**
     * Width of the solid strip drawn at each outer edge. The left lane's tiles start at this x,
     * and the home button's hit box on the ended overlay is inset by the same amount.
     */
    public static final float MARGIN = 75f;
    public static final int CHALLENGE_REWARD = 10;
    public static final int TURBO_BOOST_START_MAX_TIME = 5;
    /**
     * Gems needed to show the boost button and taken when boosting starts. With 0, any
     * non-negative stored balance passes the check in showBoost, and startBoost writes the balance
     * back unchanged.
     */
    public static final int TURBO_BOOST_COST = 0;
    /**
     * Minimum score from which an interstitial is always shown
     */
    public static final int AD_MOD_THREE_THRESHOLD = 2;
    /**
     * Clear color for every frame. It starts random in show; during play updateLaneColors points
     * it at the Color that the running ColorAction is blending, and invertColors replaces it.
     */
    public static Color bgColor;
    /**
     * Gems taken in the current game. show and resetGame zero it, and both the top bar and
     * updatePreferences add it to oldGoldenBallsCount.
     */
    public static int bonusTilesCount;
    /**
     * Stored gem balance at the start of the game, read from the goldenBalls preference. Paying to
     * continue lowers it by requiredForSave before updatePreferences writes the new total.
     */
    public static int oldGoldenBallsCount;
    /**
     * Center of the gem icon in the top bar and the point that collected gems fly to. The y value
     * sits 51.5 below the top of the 960-unit world, at 908.5.
     */
    public static float goldenBallDisplayX = 485;
    public static float goldenBallDisplayY = 960 - 51.5f;
    /**
     * With INITIAL_COLOR white (r and b both 1), redColorSpeed works out to 0, and blueColorSpeed
     * to (180/255 - 1) / -100, about 0.0029.
     */
    private static final float RED_MAX = 1f;
    private static final float BLUE_MAX = 180f / 255f;
    /**
     * Virtual world of 540 by 960 units. The StretchViewport scales it to the window, so every
     * position and hit box in this class is in these units.
     */
    private static final float WORLD_WIDTH = 540f;
    private static final float WORLD_HEIGHT = 960f;
    /**
     * Fall speed in units per second at the start of each game, after a video continue and when
     * boosting ends.
     */
    private static final float LANE_INITIAL_SPEED = 50f;
    /**
     * Each tile that leaves the bottom of either lane adds this amount. One row passing in both
     * lanes adds 0.25, so the shown integer score rises by one for every four rows in each lane.
     */
    private static final float SCORE_PER_TILE_PER_LANE = 0.125f;
    /**
     * MathUtils.random(15) returns 0 to 15 inclusive, so an eligible row of type 1 or 2 becomes a
     * gem with a chance of 1 in 16.
     */
    private static final int BONUS_TILE_PROBABILITY = 15;
    /**
     * Y position of both balls. Row index BALL_YPOS_TILE (4) is the top of the band that
     * checkCollision scans, rows 2 to 4, and boosting ends only when row 3 is clear in both lanes.
     */
    private static final float BALL_YPOS = 350f;
    private static final int BALL_YPOS_TILE = 4;
    /**
     * The pause icon sits GUTTER in from the top-left corner, which gives the touch box x 30 to
     * 105 and y 855 to 930.
     */
    private static final float PAUSE_BUTTON_SIZE = 75f;
    private static final float HOME_BUTTON_SIZE = 100;
    /**
     * Below MIN_THRESHOLD_SPEED, new speed tiles are only of type 2 or 4. At or above
     * MAX_THRESHOLD_SPEED, while the score is under THRESHOLD_SCORE, they are only of type 1 or 3.
     * The per-frame ramp in update also stops at the maximum.
     */
    private static final float MIN_THRESHOLD_SPEED = 150f;
    private static final float MAX_THRESHOLD_SPEED = 300f;
    private static final float INVERT_COLOR_SCORE = 25f;
    /**
     * Score gates. From 5, gems may appear and the stage stops taking input during play. From 20,
     * speed tiles appear and boosting starts laying out rows by ball side. From 30, do-not-touch
     * tiles may appear.
     */
    private static final float FIRST_SENTINEL_SCORE = 5f;
    private static final float SECOND_SENTINEL_SCORE = 20f;
    private static final float THIRD_SENTINEL_SCORE = 30f;
    private static final float FOURTH_SENTINEL_SCORE = 40f;
    /**
     * Boosting cannot end before the score reaches this value. Starting from zero, that takes 100
     * rows in each lane, or 10000 units, which is about 14.3 seconds at 700 units per second.
     */
    private static final float BOOST_SCORE_THRESHOLD = 25f;
    /**
     * Half of it, 15 units, is the width of each lane divider, so the right lane starts at 270 +
     * 15 = 285. It also insets the pause icon and the gem count.
     */
    private static final float GUTTER = 30f;
    private static final float THRESHOLD_SCORE = 100f;
    /**
     * A game whose float score is above 3 and that has not been continued gets the continue
     * prompt; a score of 3.125, still shown as 3, already qualifies. It is also the divisor of the
     * prompt's countdown bar.
     */
    private static final float THRESHOLD_FOR_SAVE = 3f;
    /** Score from which boosting lays out tiles the balls can pass */
    private float boostSlowDownScore;
    /**
     * A test of random(n) == 0 has a chance of 1 in n + 1, so 20 means 1 in 21 per eligible row
     * for speed tiles and for do-not-touch tiles. resetGame puts speedTileProbability back to 20.
     */
    private static int speedTileProbability = 20;
    private static int invertColorsTileProbability = 25;
    private static int doNotTouchTileProbability = 20;
    private final float redColorSpeed = (RED_MAX - INITIAL_COLOR.r) / 250;
    private final float blueColorSpeed = (BLUE_MAX - INITIAL_COLOR.b) / (-100);
    private final Color[] colors = new Color[]{Color.WHITE, new Color(230f / 255f, 230f / 255f, 255f / 255f, 1f), new Color(230f / 255f, 1f, 230f / 255f, 1f), new Color(1f, 230f / 255f, 230f / 255f, 1f), new Color(1f, 1f, 230f / 255f, 1f), new Color(1f, 230f / 255f, 1f, 1f), new Color(230f / 255f, 1f, 1f, 1f), new Color(1f, 1f, 200f / 255f, 1f), new Color(1f, 200f / 255f, 200f / 255f, 1f)};
    /**
     * Hit box of the save button, x 120 to 420 and y 300 to 380. The countdown bar drawn under it
     * uses the same x and width.
     */
    private final float SAVE_BUTTON_WIDTH = 300f;
    private final float SAVE_BUTTON_HEIGHT = 80f;
    private final float SAVE_BUTTON_XPOS = 120f;
    private final float SAVE_BUTTON_YPOS = 300f;
    /**
     * Share icon on the ended overlay, x 220 to 320 and y 180 to 280. The home icon is drawn from
     * the same values, offset to 75, 785.
     */
    private final float END_SHARE_SIZE = 100f;
    private final float END_SHARE_XPOS = 220f;
    private final float END_SHARE_YPOS = 180f;
    /** How long the continue prompt stays up before the game ends */
    private final float GAME_SAVE_DURATION = 3f;
    /**
     * Seconds each background fade runs before updateLaneColors starts the next one.
     */
    private final float COLOR_CHANGE_DURATION = 15f;
    /**
     * Only the height is read, to lift the countdown text 107.5 units above the middle of the
     * screen.
     */
    private final float RESUME_TEXTURE_WIDTH = 215f;
    private final float RESUME_TEXTURE_HEIGHT = 215f;
    /**
     * Seconds spent in SAVING. It ends the prompt at GAME_SAVE_DURATION, sizes the countdown bar
     * and also times the rings in drawGameEnd. Both continue paths and resetGame set it back to
     * zero.
     */
    private float gameSavingTimeElapsed = 0f;
    private boolean inversionOn = false;
    /**
     * Set on the first speed tile hit. resetGame does not clear it, so the unlock is requested at
     * most once per screen instance.
     */
    boolean speedAchievementDone = false;
    TextureRegion shareTexture;
    /**
     * While this is true, update adds 0.4 to each lane speed below 300 on every frame, not scaled
     * by delta. From 50 that takes 625 frames, about 10.4 seconds at 60 frames a second. It turns
     * false once neither lane gains.
     */
    private boolean speedingUp = true;
    /**
     * Shared timer for the STARTING countdown, which switches to PLAYING at 3.75 s, and the SAVED
     * get-ready pause, which switches at 2.4 s. drawStartingLayer picks its text from it.
     */
    private float gameStartingTimeElapsed = 0;
    private TwoCrazyBallsGame game;
    private AdsController adsController;
    /**
     * Holds at most one scene2d stage at a time: the home buttons, the continue prompt, the boost
     * button or the store-back stage. disposeStage disposes it and sets it to null; render empties
     * it instead of nulling it when its state no longer wants it.
     */
    private Stage stage;
    /**
     * Fonts for the label styles of the challenge overlay.
     */
    private BitmapFont fontR48;
    private BitmapFont fontR32;
    private ShapeRenderer shapeRenderer;
    private Viewport viewport;
    private Camera camera;
    private SpriteBatch batch;
    private BitmapFont font48;
    private BitmapFont font60;
    private BitmapFont font72;
    private BitmapFont fontTrans100;
    private BitmapFont fontTrans72;
    private BitmapFont fontTrans60;
    private Texture screenshot;
    Texture retryTexture;

    /** Gems needed to continue a game */
    private int requiredForSave = 5;
    private Ball leftBall;
    private Ball rightBall;
    /**
     * Each lane has three index-aligned arrays: obstacle rows, gem or do-not-touch tiles, and
     * speed tiles, with index 0 as the lowest row. All six arrays keep the same count, which the
     * update and draw loops rely on when they index them together.
     */
    Array<Tile> leftTiles;
    Array<Tile> rightTiles;
    Array<BonusTile> leftBonusTiles;
    Array<BonusTile> rightBonusTiles;
    Array<SpeedTile> leftSpeedTiles;
    Array<SpeedTile> rightSpeedTiles;
    /**
     * Fill colors of the edge strips and dividers drawn in drawDebug. Both are white at each
     * start, and invertColors swaps them with the background.
     */
    private Color rightLaneColor;
    private Color leftLaneColor;
    /**
     * Ends of the current background fade. ColorAction writes the blended value into the Color
     * given to setColor, so startColor itself changes during the fade. When a fade ends,
     * startColor takes endColor and a new random endColor is drawn.
     */
    private Color startColor;
    private Color endColor;
    ColorAction colorAction;
    /**
     * Decides which parts of update run, what is drawn, which input target is installed and how
     * each touch or key is read.
     */
    private GameState state;
    /**
     * Reused to measure each string before drawing, so text can be centered as half the world
     * width minus half the measured width.
     */
    private GlyphLayout glyphLayout;
    /**
     * animateThemeColor stops once leftLaneColor equals newColor; resetGame sets it back to white.
     */
    private Color newColor;
    private Color currentColor;
    /**
     * Atlases, ballsMap and sounds are fetched from the game's asset manager and are not disposed
     * by this screen.
     */
    TextureAtlas startAtlas;
    TextureAtlas playAtlas;
    TextureRegion homeTexture;
    TextureRegion resumeTexture;
    TextureRegion pauseTexture;
    private TextureRegion soundOnTexture;
    private TextureRegion soundOffTexture;
    TextureRegion gemTexture;
    TextureRegion highscoreTexture;
    private Sound ballSwitchSound;
    private Sound gameOverSound;
    private Sound gotGemSound;
    private Sound speedChangeSound;
    /**
     * Fall speeds in units per second. They ramp up in update, change by 15 or 30 on speed tiles,
     * are pinned at 700 while boosting and drop back to 50 when boosting ends or after a video
     * continue.
     */
    private float leftLaneSpeedPerSecond;
    private float rightLaneSpeedPerSecond;
    /**
     * Kept as a float so each lane row can add 0.125. It is cast to int for display, preferences
     * and the score services.
     */
    private float score;
    /**
     * Best score. updatePreferences refreshes it from preferences and raises it when it is beaten;
     * the home screen shows it.
     */
    private int highScore;

    /**
     * Managed by assetManager
     */
    private Texture ballsMap;
    private boolean colorAnimationRunning;
    /**
     * Seconds since the game stopped. In ENDING it runs to 0.8 before endGame, it times the rings
     * in drawGameEnd, and in ENDED it times the challenge overlay.
     */
    private float gameEndedTimeElapsed = 0;
    /**
     * Raw input handler built once in show. It is reinstalled whenever a stage gives up input, and
     * the prompt's stage forwards the back key to it.
     */
    private InputAdapter nonStageInputAdapter;
    /**
     * Tap sound for the stage buttons
     */
    private Sound homeScreenTapSound;
    /**
     * Whether the boost button is shown
     */
    private boolean showingBoost = false;
    /**
     * Touch area of the boost button
     */
    private Rectangle boostRect = null;
    /**
     * Boost button image
     */
    Image boostImage = null;
    /**
     * Games started, kept in preferences. resetGame raises it by one as each game starts, and
     * decideToShowAd shows an interstitial on every multiple of three.
     */
    private int numGamesPlayed;
    /**
     * Either 0 or 1. It is passed to every sound and stored as the sound preference.
     */
    private float volume;
    private float bDiff;
    private float gDiff;
    private float rDiff;
    Challenge challenge;
    private boolean challengeCompleted;
    /**
     * Maps the string keys built in this class to the ids that adsController expects.
     */
    Achievement achievement;
    /**
     * Set when a ball hits something. These flags decide which ball the rings surround and which
     * ball is flipped when a game is continued.
     */
    private boolean leftBallIsColliding;
    private boolean rightBallIsColliding;
    /**
     * Read from preferences with a default of true; updatePreferences clears it once a game
     * reaches a score of 4. While it is set, play starts in TRAINING and the opening layout
     * changes.
     */
    private boolean trainingNeeded;
    /**
     * Rows per lane. It is 11 after createInitialTiles whether or not training is on.
     */
    private int tileVerticalCount = 0;
    /**
     * Set by a pollVideoAd callback. While it is true, the continue prompt places the video and
     * gem buttons 60 units to either side of the center.
     */
    private boolean bothAvailable = false;

    /**
     * Only stores references. Every resource is created in show, so render and resize need show to
     * have run first.
     */
    public GameScreen(TwoCrazyBallsGame game, AdsController adsController) {
        this.game = game;
        this.adsController = adsController;
    }

    @Override
    public void resize(int width, int height) {
        // Game.setScreen calls show before resize, so the viewport already exists here.
        viewport.update(width, height);
    }

    @Override
    public void show() {
        // Build order matters: fonts come before the label styles that take fontR48 and fontR32,
        // atlases come before anything that reads regions, and the arrays and trainingNeeded come
        // before createInitialTiles.
        camera = new OrthographicCamera();
        camera.position.set(WORLD_WIDTH / 2, WORLD_HEIGHT / 2, 0);
        camera.update();
        viewport = new StretchViewport(WORLD_WIDTH, WORLD_HEIGHT, camera);
        shapeRenderer = new ShapeRenderer();
        batch = new SpriteBatch();
        glyphLayout = new GlyphLayout();
        bgColor = createRandomColor();
        initFonts();
        labelStyleHeader = new Label.LabelStyle();
        labelStyleHeader.font = fontR48;
        labelStyleDesc = new Label.LabelStyle();
        labelStyleDesc.font = fontR32;
        playAtlas = game.getAssetManager().get("play.pack");
        startAtlas = game.getAssetManager().get("start.pack");
        ballsMap = game.getAssetManager().get("ballsMap");
        // Both balls start on the line BALL_YPOS, at x 120 and x 420.
        leftBall = new Ball(120f, BALL_YPOS, 'l', game, ballsMap);
        rightBall = new Ball(420f, BALL_YPOS, 'r', game, ballsMap);
        leftTiles = new Array<Tile>();
        rightTiles = new Array<Tile>();
        leftBonusTiles = new Array<BonusTile>();
        rightBonusTiles = new Array<BonusTile>();
        leftSpeedTiles = new Array<SpeedTile>();
        rightSpeedTiles = new Array<SpeedTile>();
        achievement = new Achievement();


        // When the game is opened, show home screen
        state = GameState.HOME;

        resumeTexture = playAtlas.findRegion("play");

        ballSwitchSound = game.getAssetManager().get("ballswitchposition.mp3");
        gameOverSound = game.getAssetManager().get("gameover.mp3");
        gotGemSound = game.getAssetManager().get("gotgem.mp3");
        speedChangeSound = game.getAssetManager().get("speedchange.mp3");

        // Setup initial attributes
        score = 0;
        // Gem count and lane speeds start fresh, and both lanes start white.
        bonusTilesCount = 0;
        leftLaneSpeedPerSecond = LANE_INITIAL_SPEED;
        rightLaneSpeedPerSecond = LANE_INITIAL_SPEED;
        leftLaneColor = new Color(INITIAL_COLOR);
        rightLaneColor = new Color(INITIAL_COLOR);
        colorAnimationRunning = false;

        // numGamesPlayed counts started games: resetGame adds one as each game starts. The
        // challenge number is one past the completed count.
        Preferences prefs = Gdx.app.getPreferences("GamePrefs");

        // The active challenge is the one after the number already completed, so with 0 completed
        // it is challenge 1.
        challenge = new Challenge(prefs.getInteger("challengesCompleted", 0)+1);
        oldGoldenBallsCount = prefs.getInteger("goldenBalls", 0);
        numGamesPlayed = prefs.getInteger("numGamesPlayed", 0);
        volume = prefs.getFloat("sound", 1f);
        highScore = prefs.getInteger("highScore", 0);
        // Read before createInitialTiles because it chooses the opening layout.
        trainingNeeded = prefs.getBoolean("trainingNeeded", true);

        createInitialTiles();
        challengeCompleted = false;

        leftBallIsColliding = false;
        rightBallIsColliding = false;

        gemTexture = playAtlas.findRegion("smallGem");
        pauseTexture = startAtlas.findRegion("pause");
        homeTexture = playAtlas.findRegion("home");
        shareTexture = startAtlas.findRegion("shareButton");
        highscoreTexture = startAtlas.findRegion("highscore");


        newColor = new Color(INITIAL_COLOR);
        currentColor = new Color(INITIAL_COLOR);

        // Catching the back key makes the Android back button reach keyDown below instead of
        // closing the app.
        Gdx.input.setCatchBackKey(true);
        // Handles input whenever no stage holds it. It acts in touchUp, so a tap takes effect when
        // the finger lifts.
        nonStageInputAdapter = new InputAdapter() {
            @Override
            public boolean touchUp(int x, int y, int pointer, int button) {

                // unproject turns window pixels, where y grows downward, into world units, where y
                // grows upward, so the hit boxes below compare against world coordinates.
                Vector2 touchPos = new Vector2(x, y);
                viewport.unproject(touchPos);

                // The boost button is tested first, so a tap on it starts boosting whatever the
                // current state is.
                if (showingBoost && boostRect.contains(touchPos)) {
                    startBoost();
                } else if (state == GameState.HOME) {
                    // Start the game
                    if (trainingNeeded)
                        state = GameState.TRAINING;
                    else
                        state = GameState.PLAYING;
                    // Leaving HOME drops the home stage so its buttons no longer take taps.
                    disposeStage();
                } else if (state == GameState.PLAYING || state == GameState.TRAINING || state == GameState.SAVED) {
                    // Check for pause

                    if (state == GameState.PLAYING && touchPos.x >= GUTTER && touchPos.x <= GUTTER + PAUSE_BUTTON_SIZE && touchPos.y >= WORLD_HEIGHT - PAUSE_BUTTON_SIZE - GUTTER && touchPos.y <= WORLD_HEIGHT - GUTTER) {
                        // Pause the game
                        state = GameState.PAUSED;
                    } else {
                        // Perform switch
                        if (touchPos.x < WORLD_WIDTH / 2) {
                            // Reached when the pause box (x 30 to 105, y 855 to 930, active only
                            // in PLAYING) was missed; taps left of x 270 flip the left ball. In
                            // TRAINING, each ball may flip only once.
                            if (state != GameState.TRAINING || !leftBallMoved) {
                                ballSwitchSound.play(volume);
                                leftBall.switchPosition();
                                if (state == GameState.TRAINING) {
                                    leftBallMoved = true;
                                    // leftBallMoved was just set, so the state moves to PLAYING as
                                    // soon as the right ball has also flipped.
                                    if (leftBallMoved && rightBallMoved) state = GameState.PLAYING;
                                }
                            }
                        } else {
                            if (state != GameState.TRAINING || !rightBallMoved) {
                                ballSwitchSound.play(volume);
                                rightBall.switchPosition();
                                if (state == GameState.TRAINING) {
                                    rightBallMoved = true;
                                    if (leftBallMoved && rightBallMoved) state = GameState.PLAYING;
                                }

                            }
                        }
                    }
                } else if (state == GameState.PAUSED) {
                    // Resume the game
                    state = GameState.PLAYING;
                } else if (state == GameState.ENDED) {
                    // Home/share button touched?
                    if (touchPos.x >= MARGIN && touchPos.x <= MARGIN + HOME_BUTTON_SIZE && touchPos.y >= WORLD_HEIGHT - MARGIN - HOME_BUTTON_SIZE && touchPos.y <= WORLD_HEIGHT - MARGIN) {
                        // Show ad and go home
                        showAd(1);
                    } else if (touchPos.x >= END_SHARE_XPOS && touchPos.x <= END_SHARE_XPOS + END_SHARE_SIZE && touchPos.y >= END_SHARE_YPOS && touchPos.y <= END_SHARE_YPOS + END_SHARE_SIZE) {
                        // Show share intent/dialog
                        if (highScore > 0)
                            adsController.shareScoreIntent(highScore);
                        else
                            adsController.shareIntent();

                    } else
                        showAd(0);
                } else if (state == GameState.SAVING) {
                    // Save button touched?
                    if (touchPos.x >= SAVE_BUTTON_XPOS && touchPos.x <= SAVE_BUTTON_XPOS + SAVE_BUTTON_WIDTH && touchPos.y >= SAVE_BUTTON_YPOS && touchPos.y <= SAVE_BUTTON_YPOS + SAVE_BUTTON_HEIGHT) {
                    }
                }
                // Every touch is reported as handled. On the ended overlay the home box is x 75 to
                // 175, y 785 to 885, and the share box is x 220 to 320, y 180 to 280; any other
                // tap goes through showAd.
                return true;
            }

            @Override
            public boolean keyUp(int keycode) {
                // Arrow keys mirror the half-screen taps, with the same one-flip-per-ball rule in
                // TRAINING. Unlike taps, they do nothing in SAVED.
                if (state == GameState.PLAYING || state == GameState.TRAINING) {
                    if (keycode == Input.Keys.LEFT) {
                        if (state != GameState.TRAINING || !leftBallMoved) {
                            ballSwitchSound.play(volume);
                            leftBall.switchPosition();
                            if (state == GameState.TRAINING) {
                                leftBallMoved = true;
                                if (leftBallMoved && rightBallMoved) state = GameState.PLAYING;
                            }
                        }
                    } else if (keycode == Input.Keys.RIGHT) {
                        if (state != GameState.TRAINING || !rightBallMoved) {
                            ballSwitchSound.play(volume);
                            rightBall.switchPosition();
                            if (state == GameState.TRAINING) {
                                rightBallMoved = true;
                                if (leftBallMoved && rightBallMoved) state = GameState.PLAYING;
                            }
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean keyDown(int keycode) {
                // Back pauses play or boosting, ends the game at once from the continue prompt,
                // and goes home through showAd from the ended overlay. The prompt's stage forwards
                // the key here.
                if (keycode == Input.Keys.BACK) {
                    if (state == GameState.PLAYING || state == GameState.BOOSTING) {
                        state = GameState.PAUSED;
                    } else if (state == GameState.SAVING) {
                        // End game immediately
                        endGame();
                        disposeStage();
                    } else if (state == GameState.ENDED) {
                        // Show ad and go home
                        showAd(1);
                    }
                }
                return true;
            }
        };

        Gdx.input.setInputProcessor(nonStageInputAdapter);
    }

    /**
     * Generates the fonts needed for the game
     */
    private void initFonts() {
        // One generator and one parameter object serve all the fonts. Each generateFont call uses
        // whatever size, fill and border the parameter holds at that moment, so settings carry
        // over from one call to the next.
        FreeTypeFontGenerator generator;
        FreeTypeFontGenerator.FreeTypeFontParameter parameter;
        generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/BreeSerif-Regular.ttf"));
        parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = 48;
        parameter.color = Color.WHITE;
        parameter.borderColor = new Color(Color.DARK_GRAY);
        parameter.borderWidth = 2f;
        parameter.color = Color.DARK_GRAY;
        parameter.borderColor = Color.WHITE;

        // At the first snapshot, the color and border have each been set twice, ending as a dark
        // gray fill with a white 2-unit border. font32 and font60 keep those settings.
        font48 = generator.generateFont(parameter);

        parameter.size = 32;
        font32 = generator.generateFont(parameter);

        parameter.size = 60;
        parameter.color = Color.DARK_GRAY;
        parameter.borderColor = Color.WHITE;
        font60 = generator.generateFont(parameter);

        // Only the fill changes here, so fontR48 and font72 get a white fill with the white border
        // still set; font80 switches back to dark gray.
        parameter.size = 48;
        parameter.color = Color.WHITE;
        fontR48 = generator.generateFont(parameter);

        parameter.size = 72;
        font72 = generator.generateFont(parameter);

        parameter.size = 80;
        parameter.color = Color.DARK_GRAY;
        parameter.borderColor = Color.WHITE;
        font80 = generator.generateFont(parameter);

        parameter.size = 32;
        parameter.color = Color.DARK_GRAY;
        fontR32 = generator.generateFont(parameter);

        parameter.size = 100;
        parameter.color = Color.DARK_GRAY;
        parameter.borderColor = Color.WHITE;
        parameter.borderWidth = 2f;
        fontTrans100 = generator.generateFont(parameter);

        parameter.size = 72;
        parameter.color = Color.DARK_GRAY;
        parameter.borderColor = Color.WHITE;
        parameter.borderWidth = 2f;
        fontTrans72 = generator.generateFont(parameter);

        parameter.size = 60;
        fontTrans60 = generator.generateFont(parameter);
        // Generated fonts stay usable after the generator is disposed; they are disposed in
        // dispose.
        generator.dispose();
    }

    @Override
    public void render(float delta) {
        // Each frame runs in this order: clear, update for the running states, draw lanes, tiles
        // and overlays, route input to the stage or the adapter, and then run the ending, saving
        // and ended checks.
        clearScreen();

        // The shape renderer takes the projection and view matrices separately; draw sets the
        // batch up the same way.
        shapeRenderer.setProjectionMatrix(camera.projection);
        shapeRenderer.setTransformMatrix(camera.view);

        // TRAINING, PAUSED, ENDING, SHOWINGAD, VIDEOAD and ENDED are left out, so tiles stand
        // still in those states. In TRAINING, scrolling only starts once both balls have flipped.
        if (state == GameState.HOME || state == GameState.STARTING || state == GameState.SAVED || state == GameState.PLAYING || state == GameState.BOOSTING || state == GameState.SAVING) {
            update(delta);
        }

        drawDebug();
        draw();

        // The stage takes input at home, after the game, while boosting and early in play
        if (stage != null && ((state == GameState.PLAYING && score < FIRST_SENTINEL_SCORE) || state == GameState.BOOSTING || state == GameState.HOME || state == GameState.ENDED)) {
            // Allow sensible inputs
            Gdx.input.setInputProcessor(stage);
            // The stage takes input and is drawn at home, on the ended overlay, while boosting,
            // and during play while the score is below 5. setInputProcessor is called every such
            // frame, which replaces the adapter.
            stage.act(delta);
            stage.draw();
        } else if (state != GameState.SAVING && stage != null) {
            // Remove all stage actors so back inputAdapter or anything else doesnt get executed
            stage.clear();

            // Reset input adapter to regular
            Gdx.input.setInputProcessor(nonStageInputAdapter);
            // In any other state except SAVING, a leftover stage loses its actors and input goes
            // back to the adapter. The stage object stays, and update refills it once the state is
            // HOME again.
            showingBoost = false;
        }

        // After readying screen to draw, check if game end effect is running
        if (state == GameState.ENDING) {
            // For example, a hit at score 3.125 with no earlier continue moves to SAVING. At 3 or
            // less, or after a continue, endGame runs 0.8 seconds after the hit.
            if (score > THRESHOLD_FOR_SAVE && !hasSavedOnce) state = GameState.SAVING;
            else {
                if ((gameEndedTimeElapsed += delta) >= 0.8f) endGame();
            }
        }

        // Show saving stage
        if (state == GameState.SAVING) {
            // The prompt stays up for GAME_SAVE_DURATION. Tapping a button changes the state
            // first, which stops this count.
            gameSavingTimeElapsed += delta;
            if (stage != null) {
                stage.act(delta);
                stage.draw();
            }

            // Game ends or continues with change in state to save
            if (gameSavingTimeElapsed >= GAME_SAVE_DURATION) {
                // User has not paid to save, then end the game
                endGame();
                // endGame may already have set HOME; dropping the prompt stage lets update build
                // the home stage on the next frame.
                disposeStage();
            }
        }

        // If game ended, draw game end stage
        if (state == GameState.ENDED) {
            displayGameStage(delta);
        }
    }

    /**
     * Populates and displays the game ended stage
     *
     * @param delta time elapsed since last show stage call
     */
    private void displayGameStage(float delta) {

        // With a completed challenge, the score is reported after the 4-second overlay and the
        // game moves to a new StartScreen. Without one, the report happens right in this call.
        gameEndedTimeElapsed += delta;
        if (challengeCompleted) {
            if (gameEndedTimeElapsed >= 4f) {
                adsController.submitScore((int) score);
                adsController.logGameOverEvent((int) score);
                game.setScreen(new StartScreen(game, adsController,true));

                incrementAchievements();
            }
        } else {
            adsController.submitScore((int) score);
            adsController.logGameOverEvent((int) score);

            incrementAchievements();
        }
    }

    /**
     * Adds one to each of eight game-count achievements, from 5 to 1000 games, through keys such
     * as achievement5Games. The service keeps the running totals.
     */
    private void incrementAchievements(){
        for (int gameCount:new int[]{5, 10, 20, 50, 100, 200, 500, 1000}) {
            adsController.incrementAchievement(achievement.get("achievement" + gameCount + "Games"), 1);
        }
    }

    /**
     * Resets the game, starting it again fresh
     */
    private void resetGame() {
        // Starts a fresh game from the home stage tap. It resets state, timers and flags, makes
        // new balls and tiles and a new background fade, and saves numGamesPlayed before play
        // begins. It goes straight to TRAINING or PLAYING, skipping the STARTING countdown.
        leftLaneSpeedPerSecond = LANE_INITIAL_SPEED;
        rightLaneSpeedPerSecond = LANE_INITIAL_SPEED;
        leftBall = new Ball(120f, BALL_YPOS, 'l', game, ballsMap);
        rightBall = new Ball(420f, BALL_YPOS, 'r', game, ballsMap);
        score = 0;
        bonusTilesCount = 0;
        speedTileProbability = 20;
        leftLaneColor = new Color(INITIAL_COLOR);
        rightLaneColor = new Color(INITIAL_COLOR);
        // startColor and bgColor are the same object, so the fade that updateLaneColors builds on
        // startColor recolors the background directly.
        startColor = createRandomColor();
        endColor = createRandomColor();
        bgColor = startColor;
        newColor = new Color(INITIAL_COLOR);
        colorAction = null;

        Preferences prefs = Gdx.app.getPreferences("GamePrefs");
        challenge = new Challenge(prefs.getInteger("challengesCompleted", 0)+1);
        oldGoldenBallsCount = prefs.getInteger("goldenBalls", 0);
        // The game is counted and flushed now, so a game that is abandoned still counts toward the
        // every-third-game ad rule.
        numGamesPlayed = prefs.getInteger("numGamesPlayed", 0) + 1;
        trainingNeeded = prefs.getBoolean("trainingNeeded", true);
        prefs.putInteger("numGamesPlayed", numGamesPlayed);
        prefs.flush();
        challengeCompleted = false;
        gameSavingTimeElapsed = 0;
        gameStartingTimeElapsed = 0;
        gameEndedTimeElapsed = 0;
        speedingUp = true;
        requiredForSave = 5;

        leftBallIsColliding = false;
        rightBallIsColliding = false;
        inversionOn = false;
        hasSavedOnce = false;

        leftBallMoved = false;
        rightBallMoved = false;

        // Session-wide count of games, kept on StartScreen.
        StartScreen.currentSessionGamesCount++;

        createInitialTiles();

        if (trainingNeeded)
            state = GameState.TRAINING;
        else
            state = GameState.PLAYING;
        // Input returns to the adapter, and the home stage is dropped so its buttons stop taking
        // taps.
        Gdx.input.setInputProcessor(nonStageInputAdapter);
        disposeStage();
    }

    /**
     * Avoids generating grayish colors
     *
     * @return a random mid-tone color
     */
    private Color createRandomColor() {
        // Each channel is 50 to 150 out of 255. When red is within 30 steps of green and green is
        // within 30 of blue, red is drawn once more; for example, r 100, g 110, b 120 gives
        // differences of 10 and 10, so red is redrawn.
        float r = MathUtils.random(50, 150) / 255f;
        float g = MathUtils.random(50, 150) / 255f;
        float b = MathUtils.random(50, 150) / 255f;

        // Channels are in 0..1, so the 30 step threshold is scaled down
        if (Math.abs(r - g) < 30f / 255f && Math.abs(g - b) < 30f / 255f) r = MathUtils.random(50, 150) / 255f;

        return new Color(r, g, b, 1f);
    }


    /**
     * Draws the lane backgrounds and obstacle rows with filled shapes: the left edge strip at x 0
     * to 75, the left divider at 255 to 270, the right divider at 270 to 285 and the right edge
     * strip at 465 to 540, which leaves two lanes 180 units wide.
     */
    private void drawDebug() {
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(leftLaneColor);
        shapeRenderer.rect(0, 0, MARGIN, WORLD_HEIGHT);
        shapeRenderer.rect(MARGIN + 180, 0, GUTTER / 2, WORLD_HEIGHT);
        for (Tile tile : leftTiles) {
            tile.drawDebug(shapeRenderer);
        }
        shapeRenderer.end();

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(rightLaneColor);
        shapeRenderer.rect(WORLD_WIDTH - MARGIN, 0, MARGIN, WORLD_HEIGHT);
        shapeRenderer.rect(WORLD_WIDTH / 2, 0, GUTTER / 2, WORLD_HEIGHT);
        for (Tile tile : rightTiles) {
            tile.drawDebug(shapeRenderer);
        }
        shapeRenderer.end();

        // Walks from top to bottom using the left lane's count for both lanes, which works because
        // both lanes keep the same number of rows.
        for (int i = leftBonusTiles.size - 1; i >= 0; i--) {
            leftBonusTiles.get(i).drawDebug(shapeRenderer);
            rightBonusTiles.get(i).drawDebug(shapeRenderer);
        }

    }

    /**
     * Lays out the opening rows from y 0 upward, 100 units apart, and every step follows a
     * transition that findNextTile can make. Without training there are 5 + 6 = 11 rows per lane,
     * and with training 3 + 6 + 2 = 11, so the column height stays the same.
     */
    private void createInitialTiles() {
        leftTiles.clear();
        rightTiles.clear();
        int openingRows = 5;
        if (trainingNeeded) openingRows = 3;
        for (int i = 0; i < openingRows; i++) {
            addTilesOfType(2, Lane.LEFT);
            addTilesOfType(1, Lane.RIGHT);
        }

        addTilesOfType(4, Lane.LEFT);
        addTilesOfType(3, Lane.RIGHT);

        addTilesOfType(1, Lane.LEFT);
        addTilesOfType(2, Lane.RIGHT);

        addTilesOfType(1, Lane.LEFT);
        addTilesOfType(2, Lane.RIGHT);

        addTilesOfType(1, Lane.LEFT);
        addTilesOfType(2, Lane.RIGHT);

        addTilesOfType(3, Lane.LEFT);
        addTilesOfType(4, Lane.RIGHT);

        addTilesOfType(2, Lane.LEFT);
        addTilesOfType(1, Lane.RIGHT);

        addTilesOfType(2, Lane.LEFT);
        addTilesOfType(1, Lane.RIGHT);

        if (trainingNeeded) {
            addTilesOfType(2, Lane.LEFT);
            addTilesOfType(1, Lane.RIGHT);

            addTilesOfType(2, Lane.LEFT);
            addTilesOfType(1, Lane.RIGHT);
        }

        tileVerticalCount = leftTiles.size;
        // Boosting lays out rows by ball side while the score is between this value, 20, and 3.5
        // above it.
        boostSlowDownScore = SECOND_SENTINEL_SCORE;
        leftBonusTiles.clear();
        rightBonusTiles.clear();
        // The gem and speed arrays get one empty (type 0) tile per row, so every array lines up
        // with the obstacle rows by index.
        for (int i = 0; i < tileVerticalCount; i++) {
            addBonusTilesOfType(0, Lane.LEFT);
            addBonusTilesOfType(0, Lane.RIGHT);
        }

        leftSpeedTiles.clear();
        rightSpeedTiles.clear();
        for (int i = 0; i < tileVerticalCount; i++) {
            addSpeedTilesOfType(0, Lane.LEFT);
            addSpeedTilesOfType(0, Lane.RIGHT);
        }
    }

    /**
     * Picks a random tile type that can follow the previous one
     *
     * @param lastTileType previous tile type
     * @return next tile type
     */
    private int findNextTile(int lastTileType) {
        // Type 1 continues as 1 or 3, type 2 as 2 or 4, type 3 always becomes 2 and type 4 becomes
        // 1; each choice is an even coin flip, and any other value gives 0. For example, after a 3
        // comes a 2, then a 2 or a 4.
        int nextTileType = 0;
        switch (lastTileType) {
            case 1:
                // Either type 1 or 3
                nextTileType = MathUtils.random(1) != 0 ? 3 : 1;
                break;
            case 2:
                // Either type 2 or 4
                nextTileType = MathUtils.random(1) == 0 ? 2 : 4;
                break;
            case 3:
                nextTileType = 2;
                break;
            case 4:
                nextTileType = 1;
        }

        return nextTileType;
    }

    /**
     * Below a score of 5 there is nothing. From 30, a row of type 1 or 2 first gets a 1-in-21
     * chance of a do-not-touch tile (type 3 or 4); if that fails, or below 30, it gets a 1-in-16
     * chance of a gem of the row's own type. At score 35 on a type 2 row the result is 4, else 2,
     * else 0.
     */
    private int findNextBonusTile(int upcomingTile) {
        if (score < FIRST_SENTINEL_SCORE) upcomingTile = 0;
        else if (score >= THIRD_SENTINEL_SCORE && MathUtils.random(doNotTouchTileProbability) == 0 && (upcomingTile == 1 || upcomingTile == 2)) {

            // Randomly add a do-not-touch tile, types 3 or 4
            upcomingTile = upcomingTile + 2;
        } else if (!(MathUtils.random(BONUS_TILE_PROBABILITY) == 0 && (upcomingTile == 1 || upcomingTile == 2)))
            upcomingTile = 0;
        return upcomingTile;
    }

    /**
     * Below a score of 20 there is none. Otherwise there is a 1-in-21 chance, set by
     * speedTileProbability, of a value tied to the row type: 1 gives 2, 2 gives 1, and 3 or 4
     * gives 1 or 2 at random. The result becomes the upcomingTile argument of addSpeedTilesOfType.
     */
    private int findNextSpeedTile(int upcomingTile) {
        int speedTileType = 0;
        if (score < SECOND_SENTINEL_SCORE) {
            speedTileType = 0;
        } else if (MathUtils.random(speedTileProbability) == 0) {
            switch (upcomingTile) {
                case 1:
                    speedTileType = 2;

                    break;
                case 3:
                case 4:
                    speedTileType = MathUtils.random(1) + 1;

                    break;
                case 2:
                    speedTileType = 1;
                    break;
            }
        }
        return speedTileType;
    }

    /**
     * Adds tiles of the given type
     *
     * @param type tile type
     * @param lane lane to add tiles to
     */
    private void addTilesOfType(int type, Lane lane) {
        // Both candidate tiles are built, but only the one for the given lane is kept. Each sits
        // 100 above its lane's top row, or at 0 when the lane is empty; right-lane tiles start at
        // x 285.
        Tile leftTile = new Tile(MARGIN, leftTiles.size != 0 ? leftTiles.peek().getY() + 100 : 0, type);
        Tile rightTile = new Tile(WORLD_WIDTH / 2 + GUTTER / 2, rightTiles.size != 0 ? rightTiles.peek().getY() + 100 : 0, type);

        if (lane == Lane.LEFT) leftTiles.add(leftTile);
        else rightTiles.add(rightTile);
    }

    private void addBonusTilesOfType(int type, Lane lane) {
        // Uses the same stacking as addTilesOfType. Type 0 is an empty slot that keeps this array
        // in step with the obstacle rows.
        BonusTile leftBonusTile = new BonusTile(MARGIN, leftBonusTiles.size != 0 ? leftBonusTiles.peek().getY() + 100 : 0, type, game, playAtlas);
        BonusTile rightBonusTile = new BonusTile(WORLD_WIDTH / 2 + GUTTER / 2, rightBonusTiles.size != 0 ? rightBonusTiles.peek().getY() + 100 : 0, type, game, playAtlas);

        if (lane == Lane.LEFT) leftBonusTiles.add(leftBonusTile);
        else rightBonusTiles.add(rightBonusTile);
    }

    /**
     * An upcomingTile of 0 gives type 0. Otherwise each lane picks from its own speed: at 300 or
     * more with the score below 100, type 1 or 3; under 150, type 2 or 4; otherwise any of 1 to 4.
     * For example, a left lane at 310 with a score of 60 gets type 1 or 3.
     */
    private void addSpeedTilesOfType(int upcomingTile, Lane lane) {
        int type;
        int speedUpOrDownIntegerDecider;
        if (upcomingTile == 0) type = 0;
        else if (leftLaneSpeedPerSecond >= MAX_THRESHOLD_SPEED && score < THRESHOLD_SCORE) {
            speedUpOrDownIntegerDecider = MathUtils.random(1);
            if (speedUpOrDownIntegerDecider == 0) type = 1;
            else type = 3;
        } else if (leftLaneSpeedPerSecond < MIN_THRESHOLD_SPEED) {
            speedUpOrDownIntegerDecider = MathUtils.random(1);
            if (speedUpOrDownIntegerDecider == 0) type = 2;
            else type = 4;
        } else type = MathUtils.random(3) + 1;


        SpeedTile leftSpeedTile = new SpeedTile(MARGIN, leftSpeedTiles.size != 0 ? leftSpeedTiles.peek().getY() + 100 : 0, upcomingTile, type, game, playAtlas);

        if (upcomingTile == 0) type = 0;
        else if (rightLaneSpeedPerSecond >= MAX_THRESHOLD_SPEED && score < THRESHOLD_SCORE) {
            speedUpOrDownIntegerDecider = MathUtils.random(1);
            if (speedUpOrDownIntegerDecider == 0) type = 1;
            else type = 3;
        } else if (rightLaneSpeedPerSecond < MIN_THRESHOLD_SPEED) {
            speedUpOrDownIntegerDecider = MathUtils.random(1);
            if (speedUpOrDownIntegerDecider == 0) type = 2;
            else type = 4;
        } else type = MathUtils.random(3) + 1;

        SpeedTile rightSpeedTile = new SpeedTile(WORLD_WIDTH / 2 + GUTTER / 2, rightSpeedTiles.size != 0 ? rightSpeedTiles.peek().getY() + 100 : 0, upcomingTile, type, game, playAtlas);

        if (lane == Lane.LEFT) leftSpeedTiles.add(leftSpeedTile);
        else rightSpeedTiles.add(rightSpeedTile);

    }

    /**
     * Runs one logic step. HOME and ENDED only make sure the home stage is filled, SAVING builds
     * the prompt once, and STARTING and SAVED only advance their timers; the rest runs only in
     * PLAYING and BOOSTING.
     */
    private void update(float delta) {
        if (state == GameState.HOME || state == GameState.ENDED) {
            // Fill the home stage if it is empty
            if (stage == null || stage.getActors().size == 0) fillHomeStage();
            return;
        }

        if (state == GameState.SAVING) {
            // Show the save stage when paying to save game
            if (stage == null) {
                // The prompt is built once; later frames see a non-null stage and return.
                fillSaveStage();
                Gdx.input.setInputProcessor(stage);
            }
            return;
        }

        if (state == GameState.STARTING) {
            gameStartingTimeElapsed += delta;
            if (gameStartingTimeElapsed >= 3.75) state = GameState.PLAYING;

            return;
        }

        if (state == GameState.SAVED) {
            gameStartingTimeElapsed += delta;
            if (gameStartingTimeElapsed >= 2.4) state = GameState.PLAYING;

            return;
        }

        checkAchievement();

        if (state == GameState.BOOSTING) {
            // Boosting pins both lanes at 700 on every frame, overriding the ramp.
            leftLaneSpeedPerSecond = 700f;
            rightLaneSpeedPerSecond = 700f;
        } else {
            boolean speedsMoreThanDefault = false;
            if (speedingUp && leftLaneSpeedPerSecond < MAX_THRESHOLD_SPEED) {
                // This step is per frame and is not scaled by delta.
                leftLaneSpeedPerSecond += 0.4;
                speedsMoreThanDefault = true;
            }
            if (speedingUp && rightLaneSpeedPerSecond < MAX_THRESHOLD_SPEED) {
                rightLaneSpeedPerSecond += 0.4;
                speedsMoreThanDefault = true;
            }
            // Once both lanes have reached 300, the ramp stays off until invertColors or a video
            // continue turns it back on.
            if (!speedsMoreThanDefault) speedingUp = false;
        }

        if (score > THIRD_SENTINEL_SCORE) {
        }
        if (score > FOURTH_SENTINEL_SCORE) {
        }

        // Recycling runs before moving, so new rows are placed relative to the top positions from
        // the previous frame.
        addRemoveTilesIfNeeded();

        // Index i points to the same row in all three arrays of a lane.
        for (int i = 0; i < leftTiles.size; i++) {
            leftTiles.get(i).move(leftLaneSpeedPerSecond, delta);
            leftBonusTiles.get(i).move(leftLaneSpeedPerSecond, delta);
            leftSpeedTiles.get(i).move(leftLaneSpeedPerSecond, delta);



            // Start animation if any
            if (leftBonusTiles.get(i).isPointCollected()) leftBonusTiles.get(i).animateGoldenBall(goldenBallDisplayX, goldenBallDisplayY, delta);
        }
        for (int i = 0; i < rightTiles.size; i++) {
            rightTiles.get(i).move(rightLaneSpeedPerSecond, delta);
            rightBonusTiles.get(i).move(rightLaneSpeedPerSecond, delta);
            rightSpeedTiles.get(i).move(rightLaneSpeedPerSecond, delta);


            // Start animation if any

            if (rightBonusTiles.get(i).isPointCollected()) rightBonusTiles.get(i).animateGoldenBall(goldenBallDisplayX, goldenBallDisplayY, delta);
        }

        leftBall.update(delta);
        rightBall.update(delta);

        // Only PLAYING checks collisions, so boosting passes through every row.
        if (state == GameState.PLAYING) checkCollision();

        // Boosting ends once the score reaches 25 and row 3 touches neither ball; both speeds then
        // drop back to 50.
        if (state == GameState.BOOSTING && score >= BOOST_SCORE_THRESHOLD && !leftTiles.get(BALL_YPOS_TILE - 1).isColliding(leftBall) && !rightTiles.get(BALL_YPOS_TILE - 1).isColliding(rightBall)) {
            state = GameState.PLAYING;
            leftLaneSpeedPerSecond = LANE_INITIAL_SPEED;
            rightLaneSpeedPerSecond = LANE_INITIAL_SPEED;
        }

        // Update lane colors
        updateLaneColors(delta);
    }

    /** Unlocks any achievements for the current score and gem count. */
    private void checkAchievement(){

        // Score based achievements
        String achievementKey = "achievement" + (int) score + "Points";
        // Keys use the integer score and the gem count, so 10.625 points gives
        // achievement10Points. This runs on every play frame, so the unlock is sent on each frame
        // while that key exists.
        if (achievement.exists(achievementKey)){
            adsController.unlockAchievement(achievement.get(achievementKey));
        }

        // Gem based achievements
        achievementKey = "achievement" + bonusTilesCount + "Gems";
        if (achievement.exists(achievementKey)){
            adsController.unlockAchievement(achievement.get(achievementKey));
        }


    }

    /**
     * When no fade is running, creates a 15-second fade from startColor to endColor. It then
     * advances the fade by delta and points bgColor at the blended color; when the fade finishes,
     * the old end color becomes the next start and a new random end is drawn.
     */
    private void updateLaneColors(float delta) {
        if (colorAction == null) {
            colorAction = new ColorAction();
            colorAction.setColor(startColor);
            colorAction.setEndColor(endColor);
            colorAction.setDuration(COLOR_CHANGE_DURATION);
            // End color is random; begin color is end color of the previous action
        }

        if (colorAction != null) {
            colorAction.act(delta);
            bgColor = colorAction.getColor();
            // getTime is read after act, so a fade that reaches 15 seconds has already written
            // endColor's values.
            if (colorAction.getTime() >= COLOR_CHANGE_DURATION) {
                colorAction = null;
                startColor = endColor;
                endColor = createRandomColor();
            }
        }
    }

    /**
     * Swaps the background and lane colors: the old background becomes the color of both lanes,
     * and the old left lane color becomes the background. It also restarts the speed ramp.
     */
    private void invertColors() {
        Color tempColor = new Color(bgColor);
        bgColor = new Color(leftLaneColor);
        leftLaneColor = new Color(tempColor);
        rightLaneColor = new Color(tempColor);

        speedingUp = true;
    }

    /**
     * Copies the left lane color to the right lane and clears colorAnimationRunning once the left
     * lane matches newColor.
     */
    private void animateThemeColor(float delta) {

        rightLaneColor = new Color(leftLaneColor);


        if (leftLaneColor.equals(newColor))
            colorAnimationRunning = false;
    }

    /**
     * Scans rows 2 to 4 of each lane in three passes: gem and do-not-touch tiles, then obstacle
     * rows, then speed tiles. A do-not-touch tile only sets the ball's flag in the first pass; the
     * obstacle pass turns any set flag into the end of the game.
     */
    private void checkCollision() {
        // Check bonus collision first
        for (int i = BALL_YPOS_TILE - 2; i <= BALL_YPOS_TILE; i++) {
            // Gems use the smaller hit test. A tile that was already collected does not play the
            // sound again.
            if (leftBonusTiles.get(i).isCollidingSmall(leftBall)) {
                // Check if do-not-touch tile
                if (leftBonusTiles.get(i).getType() > 2) leftBallIsColliding = true;
                if (!leftBonusTiles.get(i).isPointCollected()) {
                    leftBonusTiles.get(i).setPointCollected();
                    // Play got gems sound
                    gotGemSound.play(volume);
                }
            }
            if (rightBonusTiles.get(i).isCollidingSmall(rightBall)) {
                // Check if do-not-touch tile
                if (rightBonusTiles.get(i).getType() > 2) rightBallIsColliding = true;
                if (!rightBonusTiles.get(i).isPointCollected()) {
                    rightBonusTiles.get(i).setPointCollected();
                    // Play got gems sound
                    gotGemSound.play(volume);
                }
            }
        }
        for (int i = BALL_YPOS_TILE - 2; i <= BALL_YPOS_TILE; i++) {
            if (leftTiles.get(i).isColliding(leftBall)) leftBallIsColliding = true;
            if (rightTiles.get(i).isColliding(rightBall)) rightBallIsColliding = true;

            // Once either flag is set the state leaves PLAYING, so the game ends once: later rows
            // only add their flags, and update stops calling checkCollision on later frames.
            if ((leftBallIsColliding || rightBallIsColliding) && state == GameState.PLAYING) {
                // End the game after animation or user input to save
                state = GameState.ENDING;
                // The sound, a 300 ms vibration and saving the results happen once, at the moment
                // of the hit, before any continue prompt.
                gameOverSound.play(volume);
                Gdx.input.vibrate(300);
                updatePreferences();
            }
        }
        int speedType;

        // Each speed tile applies only once, because setHandled stops repeats while the ball
        // overlaps it over several frames.
        for (int i = BALL_YPOS_TILE - 2; i <= BALL_YPOS_TILE; i++) {
            if (leftSpeedTiles.get(i).getType() != 0) {
                if (leftSpeedTiles.get(i).isColliding(leftBall) && !leftSpeedTiles.get(i).isHandled()) {
                    speedType = leftSpeedTiles.get(i).getSpeedType();
                    switch (speedType) {

                        // Speed types: 1 slows the lane by 15, 2 speeds it up by 15, 3 slows it by
                        // 30 and 4 speeds it up by 30, in units per second. The same mapping is
                        // used for the right lane below.
                        case 1:
                            leftLaneSpeedPerSecond -= 15f;

                            break;
                        case 2:
                            leftLaneSpeedPerSecond += 15f;

                            break;
                        case 3:
                            leftLaneSpeedPerSecond -= 30f;

                            break;
                        case 4:
                            leftLaneSpeedPerSecond += 30f;
                            break;
                    }
                    leftSpeedTiles.get(i).setHandled();
                    // Unlocks the speed achievement on the first speed tile this screen instance
                    // handles.
                    checkSpeedAchievement();
                    speedChangeSound.play(volume);
                }
            }
            // Check upcoming tile in right lane
            if (rightSpeedTiles.get(i).getSpeedType() != 0) {
                if (rightSpeedTiles.get(i).isColliding(rightBall) && !rightSpeedTiles.get(i).isHandled()) {
                    speedType = rightSpeedTiles.get(i).getSpeedType();
                    switch (speedType) {

                        case 1:
                            rightLaneSpeedPerSecond -= 15f;
                            break;
                        case 2:
                            rightLaneSpeedPerSecond += 15f;
                            break;
                        case 3:
                            rightLaneSpeedPerSecond -= 30f;
                            break;
                        case 4:
                            rightLaneSpeedPerSecond += 30f;
                            break;
                    }
                    rightSpeedTiles.get(i).setHandled();
                    checkSpeedAchievement();
                    speedChangeSound.play(volume);
                }
            }
        }
    }

    private void checkSpeedAchievement() {
        if (!speedAchievementDone) {
            speedAchievementDone = true;
            adsController.unlockAchievement(achievement.get("achievementSpeed"));
        }
    }

    /** Updates the basic user preferences. */
    private void updatePreferences(){

        // Records challenge progress, keeps the higher of the stored and current high scores, ends
        // training from a score of 4, writes the gem total and last-game stats, and flushes once.
        // The total is recomputed as oldGoldenBallsCount plus this game's gems, so a second call
        // in the same game does not count gems twice.
        challenge.checkProgress(score, bonusTilesCount);
        Preferences prefs = Gdx.app.getPreferences("GamePrefs");
        highScore = prefs.getInteger("highScore", 0);
        if (((int) score) > highScore) {
            highScore = (int) score;
            prefs.putInteger("highScore", (int) score);
        }

        if (score >= 4f) {
            prefs.putBoolean("trainingNeeded", false);
        }
        prefs.putInteger("goldenBalls", oldGoldenBallsCount + bonusTilesCount);
        prefs.putInteger("lastGameGoldenBalls", bonusTilesCount);
        prefs.putInteger("lastGameScore", (int) score);
        prefs.flush();
    }

    /**
     * Recycles at most one row per lane per frame. Once the lowest obstacle row is below -100, it
     * is removed along with its gem and speed tiles, the score gains 0.125, and one new row of
     * each kind is appended at the top. At 700 units per second and 60 frames, a frame moves about
     * 12 units, well under one row.
     */
    private void addRemoveTilesIfNeeded() {
        Tile firstLeftTile = leftTiles.first();
        Tile firstRightTile = rightTiles.first();

        if (firstLeftTile.getY() < -100) {
            score += SCORE_PER_TILE_PER_LANE;
            leftTiles.removeValue(firstLeftTile, true);

            // If using boost, check state and add appropriate tiles
            if (state == GameState.BOOSTING && score >= boostSlowDownScore && score <= boostSlowDownScore + 3.5) {
                // While boosting with a score between 20 and 23.5, the new row depends on the
                // ball's currentPosition instead of findNextTile. With 11 rows, a row appended at
                // the top reaches index 3 about seven removals later, roughly 1.75 points on, so
                // at 25 the row beside the ball was laid out near 23.25.
                if (leftBall.currentPosition == 'l') {
                    if (leftTiles.peek().getType() == 1) addTilesOfType(3, Lane.LEFT);
                    else if (leftTiles.peek().getType() == 2) addTilesOfType(2, Lane.LEFT);
                    else if (leftTiles.peek().getType() == 3) addTilesOfType(2, Lane.LEFT);
                    else if (leftTiles.peek().getType() == 4) addTilesOfType(3, Lane.LEFT);
                } else {
                    if (leftTiles.peek().getType() == 1) addTilesOfType(1, Lane.LEFT);
                    else if (leftTiles.peek().getType() == 2) addTilesOfType(4, Lane.LEFT);
                    else if (leftTiles.peek().getType() == 3) addTilesOfType(4, Lane.LEFT);
                    else if (leftTiles.peek().getType() == 4) addTilesOfType(1, Lane.LEFT);
                }
            } else addTilesOfType(findNextTile(leftTiles.peek().getType()), Lane.LEFT);

            // The gem tile takes its type from the row just appended. A row that carries a gem or
            // do-not-touch tile stops being collidable, so that tile alone decides what happens to
            // the ball there.
            BonusTile firstLeftBonusTile = leftBonusTiles.first();
            leftBonusTiles.removeValue(firstLeftBonusTile, true);
            addBonusTilesOfType(findNextBonusTile(leftTiles.peek().getType()), Lane.LEFT);
            if (leftBonusTiles.peek().getType() > 0)
                leftTiles.peek().setCollidable(false);

            SpeedTile firstLeftSpeedTile = leftSpeedTiles.first();
            leftSpeedTiles.removeValue(firstLeftSpeedTile, true);
            addSpeedTilesOfType(findNextSpeedTile(leftTiles.peek().getType()), Lane.LEFT);
        }

        // Mirrors the left lane above, using the right ball and the right arrays.
        if (firstRightTile.getY() < -100) {
            score += SCORE_PER_TILE_PER_LANE;
            rightTiles.removeValue(firstRightTile, true);
            if (state == GameState.BOOSTING && score >= boostSlowDownScore && score <= boostSlowDownScore + 3.5) {
                if (rightBall.currentPosition == 'l') {
                    if (rightTiles.peek().getType() == 1) addTilesOfType(3, Lane.RIGHT);
                    else if (rightTiles.peek().getType() == 2) addTilesOfType(2, Lane.RIGHT);
                    else if (rightTiles.peek().getType() == 3) addTilesOfType(2, Lane.RIGHT);
                    else if (rightTiles.peek().getType() == 4) addTilesOfType(3, Lane.RIGHT);
                } else {
                    if (rightTiles.peek().getType() == 1) addTilesOfType(1, Lane.RIGHT);
                    else if (rightTiles.peek().getType() == 2) addTilesOfType(4, Lane.RIGHT);
                    else if (rightTiles.peek().getType() == 3) addTilesOfType(4, Lane.RIGHT);
                    else if (rightTiles.peek().getType() == 4) addTilesOfType(1, Lane.RIGHT);
                }
            } else addTilesOfType(findNextTile(rightTiles.peek().getType()), Lane.RIGHT);

            BonusTile firstRightBonusTile = rightBonusTiles.first();
            rightBonusTiles.removeValue(firstRightBonusTile, true);
            addBonusTilesOfType(findNextBonusTile(rightTiles.peek().getType()), Lane.RIGHT);
            if (rightBonusTiles.peek().getType() > 0)
                rightTiles.peek().setCollidable(false);

            SpeedTile firstRightSpeedTile = rightSpeedTiles.first();
            rightSpeedTiles.removeValue(firstRightSpeedTile, true);
            addSpeedTilesOfType(findNextSpeedTile(rightTiles.peek().getType()), Lane.RIGHT);
        }
    }

    private void clearScreen() {
        Gdx.gl.glClearColor(bgColor.r, bgColor.g, bgColor.b, bgColor.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Draw order sets the layering: speed tiles, gems, balls, countdown, score and top bar, then
     * the state overlays. Lanes and obstacles were already drawn by drawDebug.
     */
    private void draw() {
        batch.setProjectionMatrix(camera.projection);
        batch.setTransformMatrix(camera.view);

        drawSpeedTiles();
        drawBonusTiles();
        drawBalls();
        drawStartingLayer();
        drawScore();


        drawNonPlayingLayer();


    }

    /**
     * Draws the 3, 2, 1, Go! countdown and the Get Ready overlay after a save
     */
    private void drawStartingLayer() {
        // STARTING shows nothing for 0.75 s, then 3, 2 and 1 for 0.75 s each, then Go! from 3 s
        // until update switches to PLAYING at 3.75 s. SAVED shows Get Ready until 1.5 s, Go! until
        // 2 s, then an empty string until 2.4 s. The text sits 30 units plus its own height above
        // y 587.5.
        if (state == GameState.STARTING || state == GameState.SAVED) {
            String startingText = "";
            if (state == GameState.STARTING) {

                // Nothing is drawn for the first 0.75 seconds
                if (gameStartingTimeElapsed < 0.75) return;
                else if (gameStartingTimeElapsed < 1.5) startingText = "3";
                else if (gameStartingTimeElapsed < 2.25) startingText = "2";
                else if (gameStartingTimeElapsed < 3) startingText = "1";
                else
                    startingText = "Go!";

                glyphLayout.setText(fontTrans100, startingText);
                batch.begin();
                fontTrans100.draw(batch, startingText, viewport.getWorldWidth() / 2 - glyphLayout.width / 2, viewport.getWorldHeight() / 2 + RESUME_TEXTURE_HEIGHT / 2 + glyphLayout.height + 30);
                batch.end();
            } else {
                if (gameStartingTimeElapsed < 1.5) startingText = "Get Ready";
                else if (gameStartingTimeElapsed < 2) startingText = "Go!";

                glyphLayout.setText(fontTrans72, startingText);
                batch.begin();
                fontTrans72.draw(batch, startingText, viewport.getWorldWidth() / 2 - glyphLayout.width / 2, viewport.getWorldHeight() / 2 + RESUME_TEXTURE_HEIGHT / 2 + glyphLayout.height + 30);
                batch.end();
            }
        }
    }

    private void drawBalls() {
        // The rings are drawn first so the balls appear over them.
        if (leftBallIsColliding || rightBallIsColliding) drawGameEnd();
        leftBall.draw(batch);
        rightBall.draw(batch);
    }

    private void drawGameEnd() {
        shapeRenderer.setProjectionMatrix(camera.projection);
        shapeRenderer.setTransformMatrix(camera.view);
        // Blending is turned on so the rings, at 0.2 alpha, tint what lies under them; where rings
        // stack, the middle looks darker.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // Rings grow around the colliding ball over time
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        // A ring of radius 50 shows at once, and rings of 100, 150 and 200 join at 0.05, 0.1 and
        // 0.15 s on either end timer.
        drawCircleWithRadius(50);
        if (gameEndedTimeElapsed > 0.05f || gameSavingTimeElapsed > 0.05f)
            drawCircleWithRadius(100);
        if (gameEndedTimeElapsed > 0.1f || gameSavingTimeElapsed > 0.1f)
            drawCircleWithRadius(150);
        if (gameEndedTimeElapsed > 0.15f || gameSavingTimeElapsed > 0.15f)
            drawCircleWithRadius(200);

        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    private void drawCircleWithRadius(float radius) {
        // Draws a ring around each ball whose flag is set, centered on that ball's collision
        // circle.
        shapeRenderer.setColor(Color.LIGHT_GRAY.r, Color.LIGHT_GRAY.g, Color.LIGHT_GRAY.b, 0.2f);
        // Left ball out?
        if (leftBallIsColliding)
            shapeRenderer.circle(leftBall.getCollisionCircle().x, leftBall.getCollisionCircle().y, radius);
        // Right ball out?
        if (rightBallIsColliding)
            shapeRenderer.circle(rightBall.getCollisionCircle().x, rightBall.getCollisionCircle().y, radius);
    }

    private void drawBonusTiles() {
        // Draws the top row first, so lower gems appear over higher ones.
        for (int i = leftBonusTiles.size - 1; i >= 0; i--) {
            leftBonusTiles.get(i).draw(batch);
            rightBonusTiles.get(i).draw(batch);
        }
    }

    private void drawNonPlayingLayer() {
        // Overlays for the states that are not scrolling. Text is placed relative to the left
        // ball's y.
        if (state == GameState.PAUSED) {
            batch.begin();
            glyphLayout.setText(font32, "GAME PAUSED");
            font32.draw(batch, "GAME PAUSED", viewport.getWorldWidth() / 2 - glyphLayout.width / 2, leftBall.getY() - glyphLayout.height - 35);
            glyphLayout.setText(font32, "TAP TO RESUME");
            font32.draw(batch, "TAP TO RESUME", viewport.getWorldWidth() / 2 - glyphLayout.width / 2, leftBall.getY() - glyphLayout.height - 35 - 60);
            batch.end();
        } else if (state == GameState.TRAINING) {
            batch.begin();
            // The TAP! hints sit at a quarter and three quarters of the width, x 135 and x 405,
            // until that ball has flipped; the circle pairs are drawn 150 below the ball.
            if (!leftBallMoved) {
                glyphLayout.setText(font48, "TAP!");
                font48.draw(batch, "TAP!", viewport.getWorldWidth() / 4 - glyphLayout.width / 2, leftBall.getY() - glyphLayout.height - 35);
            }
            if (!rightBallMoved) {
                glyphLayout.setText(font48, "TAP!");
                font48.draw(batch, "TAP!", 3 * viewport.getWorldWidth() / 4 - glyphLayout.width / 2, leftBall.getY() - glyphLayout.height - 35);
            }
            batch.end();

            shapeRenderer.setProjectionMatrix(camera.projection);
            shapeRenderer.setTransformMatrix(camera.view);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

            shapeRenderer.setColor(Color.DARK_GRAY.r, Color.DARK_GRAY.g, Color.DARK_GRAY.b, 0.4f);
            if (!leftBallMoved) {
                shapeRenderer.circle(WORLD_WIDTH / 4, leftBall.getY() - 150, 20f);
                shapeRenderer.circle(WORLD_WIDTH / 4, leftBall.getY() - 150, 35f);
            }
            if (!rightBallMoved) {
                shapeRenderer.circle(3 * WORLD_WIDTH / 4, leftBall.getY() - 150, 20f);
                shapeRenderer.circle(3 * WORLD_WIDTH / 4, leftBall.getY() - 150, 35f);
            }

            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

        } else if (state == GameState.SAVING) {
            batch.begin();
            glyphLayout.setText(font32, "CONTINUE?");
            font32.draw(batch, "CONTINUE?", viewport.getWorldWidth() / 2 - glyphLayout.width / 2, leftBall.getY() - glyphLayout.height - 25);
            batch.end();

            shapeRenderer.setProjectionMatrix(camera.projection);
            shapeRenderer.setTransformMatrix(camera.view);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(Color.WHITE);
            shapeRenderer.rect(SAVE_BUTTON_XPOS, 220, SAVE_BUTTON_WIDTH, 50);

            shapeRenderer.setColor(Color.DARK_GRAY);
            // Countdown bar: the inner width is (3 - t) / 3 * 300 - 10, which is 290 at t = 0 and
            // 140 at t = 1.5, shrinking toward zero as the prompt runs out.
            shapeRenderer.rect(SAVE_BUTTON_XPOS + 5, 225, ((THRESHOLD_FOR_SAVE - gameSavingTimeElapsed) / THRESHOLD_FOR_SAVE) * SAVE_BUTTON_WIDTH - 10, 40);
            shapeRenderer.end();

        } else if (state == GameState.ENDED) {
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(Color.BLACK.r, Color.BLACK.g, Color.BLACK.b, 0.2f);
            shapeRenderer.rect(0, 0, WORLD_WIDTH, WORLD_HEIGHT);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

            String text = "TAP TO RETRY";
            glyphLayout.setText(fontTrans60, text);
            batch.begin();
            fontTrans60.draw(batch, text, viewport.getWorldWidth() / 2 - glyphLayout.width / 2, viewport.getWorldHeight() / 2 + 150);
            // The home icon lands at 75, 785, which matches the home hit box in touchUp.
            batch.draw(homeTexture, END_SHARE_XPOS - 145, END_SHARE_YPOS + 605, END_SHARE_SIZE, END_SHARE_SIZE);

            batch.draw(shareTexture, END_SHARE_XPOS, END_SHARE_YPOS, END_SHARE_SIZE, END_SHARE_SIZE);
            batch.end();

        } else if (state == GameState.HOME) {
            batch.begin();
            glyphLayout.setText(font32, "TAP TO START");
            font32.draw(batch, "TAP TO START", viewport.getWorldWidth() / 2 - glyphLayout.width / 2, leftBall.getY() - glyphLayout.height - 25);
            batch.end();
        }
    }

    private void drawSpeedTiles() {
        for (SpeedTile speedTile : leftSpeedTiles) speedTile.draw(batch);
        for (SpeedTile speedTile : rightSpeedTiles) speedTile.draw(batch);
    }

    private void drawScore() {
        // Nothing is drawn here during the countdown. Otherwise the score is centered near the
        // top, with the gem total and icon at the top right.
        if (state == GameState.STARTING) return;

        float w = viewport.getWorldWidth(), h = viewport.getWorldHeight();

        if (state == GameState.HOME) {
            // Fade the screen behind the home menu
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            // A white veil at 0.7 alpha fades the play field behind the home menu.
            shapeRenderer.setColor(1f, 1f, 1f, 0.7f);
            shapeRenderer.rect(0, 0, WORLD_WIDTH, WORLD_HEIGHT);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }
        String scoreAsString = Integer.toString((int) score);
        batch.begin();
        if (state == GameState.ENDED) {
            glyphLayout.setText(font80, scoreAsString);
            // The score baseline is at 768 on the ended overlay and at 800 otherwise.
            font80.draw(batch, scoreAsString, (w - glyphLayout.width) / 2, h * 4 / 5);
        } else {
            glyphLayout.setText(font80, scoreAsString);
            font80.draw(batch, scoreAsString, (w - glyphLayout.width) / 2, h * 5 / 6);
        }

        batch.end();

        /*Score has been drawn, now draw Gems*/

        //Draw Gem counter
        String bonusTilesCountAsString = Integer.toString(oldGoldenBallsCount + bonusTilesCount);
        glyphLayout.setText(font60, bonusTilesCountAsString);
        batch.begin();
        // The count is right-aligned so its text ends at x 540 - 30 - 50 - 10 = 450, left of the
        // icon, which is drawn with its corner at 460, 887.
        font60.draw(batch, bonusTilesCountAsString, w - GUTTER - GOLDEN_BALL_DISPLAY_WIDTH - glyphLayout.width - 10, goldenBallDisplayY + glyphLayout.height / 2);

        batch.draw(gemTexture, goldenBallDisplayX - GOLDEN_BALL_DISPLAY_WIDTH / 2, goldenBallDisplayY - GOLDEN_BALL_DISPLAY_HEIGHT / 2);

        // The pause icon shows only in PLAYING, matching the pause hit test in touchUp.
        if (state == GameState.PLAYING) batch.draw(pauseTexture, GUTTER, WORLD_HEIGHT - PAUSE_BUTTON_SIZE - GUTTER);
        if (state == GameState.HOME) {
            glyphLayout.setText(font48, String.valueOf(highScore));
            font48.draw(batch, String.valueOf(highScore), w / 2, h * 4 / 5 - 100 + glyphLayout.height);
            batch.draw(highscoreTexture, w / 2 - 75, h * 4 / 5 - 72 - glyphLayout.height, 65, 40);

        }
        batch.end();
    }

    private void endGame() {
        // Reports the score and game count, then goes home through showAd. SHOWINGAD keeps update
        // from running while an interstitial is on screen.
        adsController.submitScore((int) score);

        incrementAchievements();

        state = GameState.SHOWINGAD;
        showAd(1);
    }

    /**
     * Expects stage to have been populated before this method called. Should set state to home after exiting.
     */
    private void endGameShowingChallenge() {
        // Show challenge completed overlay
        gameEndedTimeElapsed = 0f;
        // When a challenge was completed, builds a 480 by 208 panel hanging from y 708. It fades
        // in for 1 s, holds for 1 s, switches to the next challenge's text, holds for 1 s and
        // fades out over 1 s. Either way, the state then becomes SHOWINGAD and goes to HOME after
        // the optional interstitial.
        if (challengeCompleted) {
            /*Setup challenge completed ui container*/
            Group challengeGroup = new Group();

            // The panel parts are positioned inside the group, so the whole group can be placed
            // and faded as one.
            Image challengeBox = new Image((Texture) game.getAssetManager().get("challengeBox.png"));
            challengeBox.setPosition(0, 0);
            challengeBox.setSize(480, 208);
            challengeGroup.addActor(challengeBox);

            final Label challengeHeader = new Label("CHALLENGE COMPLETED", new Label.LabelStyle(labelStyleHeader));
            challengeHeader.setPosition(challengeBox.getWidth() / 2, challengeBox.getHeight() - 10, Align.top);
            challengeHeader.setAlignment(Align.top, Align.center);
            challengeGroup.addActor(challengeHeader);
            final Label challengeDesc = new Label(challenge.getDescription(), new Label.LabelStyle(labelStyleDesc));
            challengeDesc.setPosition(10, challengeBox.getHeight() - 80, Align.topLeft);
            challengeDesc.setAlignment(Align.top, Align.center);
            challengeDesc.setWidth(460);
            challengeDesc.setWrap(true);
            challengeGroup.addActor(challengeDesc);

            challengeGroup.setSize(480, 208);
            challengeGroup.setPosition(WORLD_WIDTH / 2, 708, Align.top);
            // This instant alpha action is added before the sequence, so on the first act it sets
            // alpha to 0, and the fade-in then uses that as its starting value.
            challengeGroup.addAction(Actions.alpha(0f));
            challengeGroup.addAction(Actions.sequence(Actions.fadeIn(1f), Actions.delay(1f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    challengeHeader.setText("NEXT CHALLENGE");
                    // Shows the description at index challenge.code of the static description
                    // table.
                    challengeDesc.setText(Challenge.descriptions[challenge.code]);
                }
            }), Actions.delay(1f), Actions.fadeOut(1f)));

            stage.addActor(challengeGroup);
        }

        /*Display full screen ad if decideToShowAd allows*/
        state = GameState.SHOWINGAD;
        if (decideToShowAd()) {
            adsController.showInterstitialAd(new Runnable() {
                @Override
                public void run() {
                    state = GameState.HOME;
                }
            });
        } else state = GameState.HOME;
    }

    /**
     * Fills the home stage with its buttons from the asset manager
     */
    private void fillHomeStage() {
        // Rebuilds the home stage from scratch. The full-screen actor is added first, so the
        // buttons added after it sit above it and get their own taps; a tap anywhere else starts a
        // game through resetGame.
        disposeStage();
        stage = new Stage(new StretchViewport(WORLD_WIDTH, WORLD_HEIGHT));
        final Preferences prefs = Gdx.app.getPreferences("GamePrefs");
        homeScreenTapSound = game.getAssetManager().get("homescreentap.mp3");

        // A world-width value used as the vertical middle of both button columns, y 540.
        float meanPosition = WORLD_WIDTH;

        // Setup transparent screen to allow tap anywhere to start
        Actor fullScreenActor = new Actor();
        fullScreenActor.setPosition(0, 0);
        fullScreenActor.setSize(WORLD_WIDTH, WORLD_HEIGHT);
        fullScreenActor.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);

                homeScreenTapSound.play(volume);
                resetGame();
            }
        });
        stage.addActor(fullScreenActor);

        // Setup leadboard textures to transition in
        Image scoreLeaderboard = new Image(startAtlas.findRegion("leaderboard"));
        scoreLeaderboard.setPosition(0, scoreLeaderboard.getHeight() / 2 + meanPosition + MARGIN / 3, Align.bottomRight);
        scoreLeaderboard.setSize(70, 70);
        scoreLeaderboard.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);

                adsController.showScore();
            }
        });
        // The left buttons start just past the left edge and, after 0.5 s, slide in over 0.5 s to
        // x 40. The right buttons do the same from beyond x 540 to a right edge at x 500.
        scoreLeaderboard.addAction(Actions.delay(0.5f, Actions.moveToAligned(40, scoreLeaderboard.getHeight() / 2 + meanPosition + MARGIN / 3, Align.bottomLeft, 0.5f)));
        stage.addActor(scoreLeaderboard);

        // Setup achievements button
        Image achievements = new Image(startAtlas.findRegion("achievements"));
        achievements.setPosition(0, meanPosition, Align.right);
        achievements.setSize(70, 70);
        achievements.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);

                adsController.showAchievement();
            }
        });
        achievements.addAction(Actions.delay(0.5f, Actions.moveToAligned(40, meanPosition, Align.left, 0.5f)));
        stage.addActor(achievements);

        // Setup store button
        Image ballStore = new Image(playAtlas.findRegion("ballstore"));
        ballStore.setPosition(0, meanPosition - scoreLeaderboard.getHeight() / 2 - MARGIN / 3, Align.topRight);
        ballStore.setSize(70, 70);
        ballStore.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);

                homeScreenTapSound.play(volume);
                // Switches screens directly; this screen's state is left as it is.
                game.setScreen(new BallStoreScreen(game, adsController));
            }
        });
        ballStore.addAction(Actions.delay(0.5f, Actions.moveToAligned(40, meanPosition - scoreLeaderboard.getHeight() / 2 - MARGIN / 3, Align.topLeft, 0.5f)));
        stage.addActor(ballStore);

        // Setup sound toggle button
        soundOnTexture = startAtlas.findRegion("soundon");
        soundOffTexture = startAtlas.findRegion("soundoff");
        final Image soundButton = new Image();
        soundButton.setSize(scoreLeaderboard.getWidth(), scoreLeaderboard.getHeight());
        soundButton.setPosition(WORLD_WIDTH, scoreLeaderboard.getHeight() / 2 + meanPosition + MARGIN / 3, Align.bottomLeft);
        if (volume > 0) soundButton.setDrawable(new SpriteDrawable(new Sprite(soundOnTexture)));
        else soundButton.setDrawable(new SpriteDrawable(new Sprite(soundOffTexture)));
        soundButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);

                // Toggles the volume between 0 and 1 and saves it at once. The tap sound only
                // plays when sound is being turned on.
                if (volume > 0) {
                    volume = 0f;
                    soundButton.setDrawable(new SpriteDrawable(new Sprite(soundOffTexture)));
                    prefs.putFloat("sound", volume);
                    prefs.flush();
                } else {
                    volume = 1f;
                    homeScreenTapSound.play(volume);
                    soundButton.setDrawable(new SpriteDrawable(new Sprite(soundOnTexture)));
                    prefs.putFloat("sound", volume);
                    prefs.flush();
                }
            }
        });
        soundButton.addAction(Actions.delay(0.5f, Actions.moveToAligned(500, scoreLeaderboard.getHeight() / 2 + meanPosition + MARGIN / 3, Align.bottomRight, 0.5f)));
        stage.addActor(soundButton);

        // Setup share texture
        Image shareButton = new Image(startAtlas.findRegion("shareButton"));
        shareButton.setPosition(WORLD_WIDTH, meanPosition, Align.left);
        shareButton.setSize(scoreLeaderboard.getWidth(), scoreLeaderboard.getHeight());
        shareButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);

                homeScreenTapSound.play(volume);
                adsController.shareIntent();
            }
        });
        shareButton.addAction(Actions.delay(0.5f, Actions.moveToAligned(500, meanPosition, Align.right, 0.5f)));
        stage.addActor(shareButton);

        // Setup privacy policy texture
        Image privacyPolicyButton = new Image(startAtlas.findRegion("privacyPolicy"));
        privacyPolicyButton.setPosition(WORLD_WIDTH, meanPosition - scoreLeaderboard.getHeight() / 2 - MARGIN / 3, Align.topLeft);
        privacyPolicyButton.setSize(scoreLeaderboard.getWidth(), scoreLeaderboard.getHeight());
        privacyPolicyButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);

                homeScreenTapSound.play(volume);
                adsController.showPrivacyPolicy();
            }
        });
        privacyPolicyButton.addAction(Actions.delay(0.5f, Actions.moveToAligned(500, meanPosition - scoreLeaderboard.getHeight() / 2 - MARGIN / 3, Align.topRight, 0.5f)));
        stage.addActor(privacyPolicyButton);
    }

    /**
     * Builds the continue prompt: a gem button if the balance covers requiredForSave, and a video
     * button once pollVideoAd reports an ad. Both buttons hang 140 below the left ball's y.
     */
    private void fillSaveStage() {

        float videoAdPos = WORLD_WIDTH / 2;
        float savingGemsPos = WORLD_WIDTH / 2;

        // Polling here can set bothAvailable, which places the buttons at x 210 and x 330 instead
        // of both at x 270.
        if (oldGoldenBallsCount + bonusTilesCount >= requiredForSave)
            adsController.pollVideoAd(new Runnable() {
                @Override
                public void run() {
                    setBothAvailable();
                }
            });
        if (bothAvailable) {
            videoAdPos -= 60;
            savingGemsPos += 60;
        }


        // The prompt's stage takes the input, so Back is handed on to the game's own key handling.
        stage = new Stage(new StretchViewport(WORLD_WIDTH, WORLD_HEIGHT)) {
            // The prompt's stage holds input, so back is passed to the adapter, which ends the
            // game when the state is SAVING.
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK) return nonStageInputAdapter.keyDown(keyCode);
                return super.keyDown(keyCode);
            }
        };
        Gdx.app.getPreferences("GamePrefs");
        homeScreenTapSound = game.getAssetManager().get("homescreentap.mp3");

        /*Setup video ad button*/
        final Image videoAd = new Image(startAtlas.findRegion("videoad"));
        videoAd.setPosition(videoAdPos, leftBall.getY() - 140, Align.top);
        videoAd.setSize(100, 65);
        videoAd.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                // Leaving SAVING makes render clear the prompt's actors and give input back to the
                // adapter on the next frame. VIDEOAD also keeps update from running while the ad
                // plays.
                state = GameState.VIDEOAD;
                homeScreenTapSound.play(volume);
                adsController.showVideoAd(new Runnable() {
                    @Override
                    public void run() {
                        // Continue the game
                        if (leftBallIsColliding) leftBall.switchPosition();
                        // Each ball that hit something is flipped with switchPosition, as a tap
                        // would do. The timers and speeds then restart, SAVED runs the get-ready
                        // pause, and hasSavedOnce makes a later hit skip the prompt.
                        if (rightBallIsColliding) rightBall.switchPosition();

                        leftBallIsColliding = false;
                        rightBallIsColliding = false;

                        gameSavingTimeElapsed = 0;
                        gameStartingTimeElapsed = 0;
                        gameEndedTimeElapsed = 0;
                        leftLaneSpeedPerSecond = LANE_INITIAL_SPEED;
                        rightLaneSpeedPerSecond = LANE_INITIAL_SPEED;
                        speedingUp = true;


                        state = GameState.SAVED;
                        hasSavedOnce = true;
                        Gdx.input.setInputProcessor(nonStageInputAdapter);
                        disposeStage();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The ad was not watched fully, end the game

                        // Don't run if successfully finished watching
                        if (state == GameState.SAVED) return;
                        // A closing callback that arrives after a finished ad finds the state
                        // SAVED and returns early, so only an unfinished ad ends the game here.
                        endGame();
                        disposeStage();
                    }
                });
            }
        });


        /*Setup saving gems button */
        Image savingGems = new Image(playAtlas.findRegion("fiveGems"));
        savingGems.setPosition(savingGemsPos, leftBall.getY() - 140, Align.top);
        savingGems.setSize(73, 65);
        savingGems.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);
                // Pay gems and continue the game
                oldGoldenBallsCount -= requiredForSave;
                // The balance drops by requiredForSave before updatePreferences writes the reduced
                // total. The balls are flipped and the timers reset as in the video path, while
                // the lane speeds are kept.
                updatePreferences();

                if (leftBallIsColliding) leftBall.switchPosition();
                if (rightBallIsColliding) rightBall.switchPosition();

                leftBallIsColliding = false;
                rightBallIsColliding = false;

                gameSavingTimeElapsed = 0;
                gameStartingTimeElapsed = 0;
                gameEndedTimeElapsed = 0;

                state = GameState.SAVED;
                Gdx.input.setInputProcessor(nonStageInputAdapter);
                disposeStage();
            }
        });
        // The gem button is added only when the balance covers the cost.
        if (oldGoldenBallsCount + bonusTilesCount >= requiredForSave) stage.addActor(savingGems);

        adsController.pollVideoAd(new Runnable() {
            @Override
            public void run() {
                // Adds the button to whichever stage is current when the poll answers.
                stage.addActor(videoAd);
            }
        });
    }

    /**
     * Sets up an empty stage whose back key disposes it and gives input back to the adapter.
     */
    public void fillBallStoreStage() {
        stage = new Stage(new StretchViewport(WORLD_WIDTH, WORLD_HEIGHT)) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK) {
                    // Back leaves the stage and restores regular input
                    Gdx.input.setInputProcessor(nonStageInputAdapter);
                    disposeStage();
                }

                return super.keyDown(keyCode);
            }
        };

        // Handle user input for stage specific clicks
        Gdx.input.setInputProcessor(stage);


    }

    public void setBothAvailable() {
        bothAvailable = true;
    }

    /** Disposes the current stage, if any, and drops it. */
    private void disposeStage() {
        // When no stage exists, this only clears the field. The null value is what update and
        // render test for.
        if (stage != null) stage.dispose();
        stage = null;
    }

    /** Determine whether to show full screen ad. Ads are always shown when score>=threshold, and every
     * third game no matter what.
     * @return true if the ad should be shown */
    private boolean decideToShowAd(){
        // For example, a score of 1.5 in game 6 shows an ad because 6 % 3 is 0, while in game 7 it
        // does not; any score of 2 or more shows one.
        return !(score < AD_MOD_THREE_THRESHOLD) || (numGamesPlayed % 3)==0;
    }

    /**Shows an interstitial if decideToShowAd allows, then goes home. The flag is not used.*/
    private void showAd(int flag) {

        // Without an ad, HOME is set at once. With an ad, the callback sets HOME when the ad
        // closes, and update then builds the home stage.
        if (decideToShowAd()) {
            adsController.showInterstitialAd(new Runnable() {
                @Override
                public void run() {
                    state = GameState.HOME;
                }
            });
        } else state = GameState.HOME;
    }

    @Override
    public void dispose() {
        // Frees the 11 generated fonts, both renderers and any stage. Atlases, textures and sounds
        // belong to the asset manager.
        leftTiles.clear();
        rightTiles.clear();
        leftBonusTiles.clear();
        rightBonusTiles.clear();
        font48.dispose();
        font60.dispose();
        for (BitmapFont font : new BitmapFont[]{font32, font72, font80, fontR32, fontR48, fontTrans60, fontTrans72, fontTrans100}) font.dispose();
        shapeRenderer.dispose();
        batch.dispose();
        disposeStage();
        super.dispose();
    }

    /**
     * Chooses which lane's array the add methods append to.
     */
    private enum Lane {
        LEFT, RIGHT;
    }


    /**
     * update runs only in HOME, STARTING, SAVED, PLAYING, BOOSTING and SAVING. render's stage
     * routing and the adapter's handlers each branch on these values.
     */
    private enum GameState {
        HOME, STARTING, BOOSTING, TRAINING, PLAYING, PAUSED, ENDING, SHOWINGAD, ENDED, SAVING, SAVED, FORCEEND, VIDEOAD
    }

    /**
     * Reads the stored gem balance and, if it covers TURBO_BOOST_COST, replaces any stage with one
     * that holds a pulsing button 270 by 115, at x 135 to 405 and y 100 to 215. boostRect keeps
     * those bounds for the hit test in touchUp, and the pulse's scaling does not change them.
     */
    public void showBoost() {
        int actualGoldenBalls = Gdx.app.getPreferences("GamePrefs").getInteger("goldenBalls", 0);
        if (actualGoldenBalls >= TURBO_BOOST_COST) {
            showingBoost = true;

            /*Setup turbo boost button*/
            boostImage = new Image((Texture) game.getAssetManager().get("turbo_boost.png"));
            boostImage.setSize(270, 115);
            boostImage.setPosition(WORLD_WIDTH / 2, 100, Align.bottom);
            boostImage.setOrigin(boostImage.getWidth() / 2, boostImage.getHeight() / 2);
            boostImage.addAction(Actions.forever(Actions.sequence(Actions.scaleBy(0.1f, 0.1f, 0.5f), Actions.scaleBy(-0.1f, -0.1f, 0.5f))));

            /*Get the stage loaded*/
            disposeStage();
            stage = new Stage(new StretchViewport(WORLD_WIDTH, WORLD_HEIGHT));
            stage.addActor(boostImage);
            boostRect = new Rectangle(boostImage.getX(), boostImage.getY(), boostImage.getWidth(), boostImage.getHeight());


        }
    }

    public void startBoost() {
        /*Subtract coins*/
        Preferences prefs = Gdx.app.getPreferences("GamePrefs");
        // Charges TURBO_BOOST_COST from the stored balance, not from the in-memory counters.
        prefs.putInteger("goldenBalls", prefs.getInteger("goldenBalls", 0) - TURBO_BOOST_COST);
        prefs.flush();

        /*Blink the boost button*/
        boostImage.clearActions();
        // The pulse is replaced by a blink of 0.2 s on and 0.2 s off. BOOSTING then makes update
        // pin the lanes at 700 until boosting ends.
        boostImage.addAction(Actions.forever(Actions.sequence(Actions.show(), Actions.delay(0.2f), Actions.hide(), Actions.delay(0.2f))));
        state = GameState.BOOSTING;
    }


    /**
     * Per-ball flags for TRAINING: each ball may flip once, and play starts when both have
     * flipped. resetGame clears them.
     */
    private boolean leftBallMoved;
    private boolean rightBallMoved;

    /**
     * Whether the current game has already been continued once
     */
    private boolean hasSavedOnce = false;
    /**
     * font32 is used for the pause, continue and home prompts, and font80 for the score.
     */
    private BitmapFont font32;
    private BitmapFont font80;
    /**
     * Each challenge label gets its own copy of these styles.
     */
    private Label.LabelStyle labelStyleHeader;
    private Label.LabelStyle labelStyleDesc;
}

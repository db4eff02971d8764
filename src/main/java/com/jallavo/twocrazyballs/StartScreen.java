/*
 * Builds and runs the game's home screen on a libGDX scene2d stage with a 540x960 stretched world.
 * The constructor creates the gem-counter timer tasks and generates the fonts. show() then reads
 * saved stats from the "GamePrefs" preferences, lays out and animates every actor, and wires taps
 * to sounds, screen changes, preference writes and AdsController calls. render() advances and
 * draws the stage and asks the ads controller each frame whether to reveal the video-reward
 * button. The gem count is kept twice: the stored total and the number shown, which timer ticks
 * move toward the total one step at a time.
 */
package com.jallavo.twocrazyballs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;

public class StartScreen extends ScreenAdapter {

    /**
     * Virtual world size in stage units. The StretchViewport maps it onto any screen, so every
     * position in show() is in these units regardless of device resolution.
     */
    private static final float WORLD_WIDTH = 540;
    private static final float WORLD_HEIGHT = 960;

    /**
     * Filled from preferences on every show(); being static, the values are reachable without a
     * StartScreen instance and outlive it.
     */
    public static int challengesCompleted;
    public static float lastChallengeProgress;

    Label.LabelStyle labelStyle48;
    Label.LabelStyle labelStyle24;
    Label.LabelStyle labelStyle60;

    Label goldenBallLabel;

    /**
     * Cell size in world units used when splitting the "ballsMap" atlas region into a grid.
     */
    public final int BALL_WIDTH = 50;
    public final int BALL_HEIGHT = 50;


    private Camera camera;

    BitmapFont font24;
    BitmapFont font60;
    BitmapFont font48;


    private TextureAtlas startAtlas;

    TextureRegion newBallBoxTexture;

    TextureRegion greySquareBoxTexture;

    private TextureRegion ballsTexture;

    private TextureRegion playTexture
            ,playPressTexture
            ,soundOnTexture
            ,soundOffTexture;

    private TextureRegion titleTexture;


    private ShapeRenderer shapeRenderer;

    Group highScoreBox;
    ImageWithLabel scoreBox;
    Group goldenBallGroup;
    Group newBallGroup;
    Group challengeGroup;
    private Sound homeScreenTapSound;
    Image goldenBallVideoAd;

    private RepeatAction newBallGroupAction;

    private RepeatAction goldenBallVideoAction;

    private int highScore;
    private int numGamesPlayed;
    private int lastGameScore;
    private int lastGameGoldenBalls;
    /**
     * Stored gem total as saved in preferences; goldenBalls below is the value currently shown,
     * which lags behind it while a counting task runs.
     */
    private int actualGoldenBalls;
    private int goldenBalls;
    private int currentBall;
    private int unlockedBalls;
    /**
     * Once the counting task finishes with at least this many gems, it reveals the new-ball group;
     * VIDEO_AD_REWARD is the number of gems added per rewarded video.
     */
    public final int NEW_BALL_COST =100;
    public final int VIDEO_AD_REWARD =5;
    /**
     * Repeating timer tasks that step the shown count by one per tick toward actualGoldenBalls and
     * cancel themselves on arrival.
     */
    private Timer.Task goldenBallsNumberAnimation;
    private Timer.Task goldenBallsReductionAnimation;

    private float volume;
    Preferences prefs;
    private Stage stage;

    private TwoCrazyBallsGame game;
    AdsController adsController;
    Pixmap pixmap;
    private Texture backgroundTexture;
    Group exitGameGroup;
    /**
     * When true, show() animates the gem counter up from the pre-game value instead of showing the
     * total at once.
     */
    boolean comingFromGame;

    /**
     * Reported to the ads controller when the player confirms exit from the dialog.
     */
    public static int currentSessionGamesCount = 0;

    /**
     * Only creates the timer tasks and fonts; all actors, preferences and the camera are set up
     * later in show(), so render() and resize() rely on show() having run first.
     */
    public StartScreen(TwoCrazyBallsGame game, AdsController adsController, boolean comingFromGame) {

        // Each tick adds one to the shown count. When the total is reached it reveals the new-ball
        // group only if the total is at least NEW_BALL_COST and the group exists, then stops
        // itself. Example: shown 40, total 47, scheduled every 0.1s: ticks show 41 through 47, and
        // the next tick cancels.
        goldenBallsNumberAnimation = new Timer.Task() {
            @Override
            public void run() {
                if(goldenBalls < actualGoldenBalls){
                    goldenBalls++;
                    goldenBallLabel.setText(String.valueOf(goldenBalls));
                }else{
                    if(actualGoldenBalls >= NEW_BALL_COST && newBallGroup != null){
                        newBallGroup.setVisible(true);
                        newBallGroup.setTouchable(Touchable.enabled);
                    }
                    cancel();
                }
            }
        };
        // Mirror of the counting task for a decreasing total: one step down per tick until the
        // shown value equals the stored one.
        goldenBallsReductionAnimation = new Timer.Task() {
            @Override
            public void run() {
                if(goldenBalls > actualGoldenBalls){
                    goldenBalls--;
                    goldenBallLabel.setText(String.valueOf(goldenBalls));
                }else{
                    cancel();
                }
            }
        };

        this.game = game;
        this.adsController = adsController;
        this.comingFromGame = comingFromGame;
        initFonts();

    }

    @Override
    public void show() {
        // The camera is centered on the world and is only used to feed matrices to the shape
        // renderer in render().
        camera = new OrthographicCamera();
        camera.position.set(WORLD_WIDTH / 2f, WORLD_HEIGHT / 2f, 0);
        camera.update();
        // The stage intercepts the Android BACK key to open the exit dialog, then still passes the
        // key to the normal stage handling.
        stage = new Stage(new StretchViewport(WORLD_WIDTH, WORLD_HEIGHT)){
            @Override
            public boolean keyDown(int keyCode) {
                if(keyCode == Input.Keys.BACK){
                    showExitMessage();
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(stage);
        // Without catching the back key the system would close the app instead of routing BACK to
        // the stage's keyDown.
        Gdx.input.setCatchBackKey(true);


        shapeRenderer = new ShapeRenderer();


        labelStyle48 = new Label.LabelStyle();
        labelStyle48.font = font48;
        labelStyle60 = new Label.LabelStyle();
        labelStyle60.font = font60;
        labelStyle24 = new Label.LabelStyle();
        labelStyle24.font = font24;
        // These assets must already be loaded by the game's AssetManager; get() fails for assets
        // that were not loaded.
        homeScreenTapSound = game.getAssetManager().get("homescreentap.mp3");

        startAtlas = game.getAssetManager().get("start.pack");


        //title
        titleTexture = startAtlas.findRegion("title");
        Image title = new Image(titleTexture);
        // The title starts with its bottom on the top edge, fully off screen, and after 0.5s
        // slides down in 0.5s until its top is 150 units below the top edge (WORLD_HEIGHT*150/960
        // is 150 for this world height).
        title.setPosition(WORLD_WIDTH/2,WORLD_HEIGHT, Align.bottom);
        title.addAction(
                delay(0.5f,Actions.moveToAligned(WORLD_WIDTH/2,WORLD_HEIGHT-(WORLD_HEIGHT*150/960),Align.top,0.5f))
        );

        // semi-transparent dark overlay used behind the exit dialog
        pixmap = new Pixmap(540, 960, Pixmap.Format.RGBA8888);
        // Fills the whole 540x960 pixmap with 50% transparent black, producing the dimmed overlay.
        pixmap.setColor(0, 0, 0, 0.5f);
        pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());

        backgroundTexture = new Texture(pixmap);
        // The Texture keeps its own copy of the pixels, so the pixmap can be freed right after;
        // backgroundTexture itself is freed in dispose().
        pixmap.dispose();


        Image background = new Image(startAtlas.findRegion("background"));
        background.setPosition(0,0);
        background.setSize(WORLD_WIDTH,WORLD_HEIGHT);


        prefs = Gdx.app.getPreferences("GamePrefs");
        challengesCompleted = prefs.getInteger("challengesCompleted", 0);
        lastChallengeProgress = prefs.getFloat("lastChallengeProgress", 0);

        lastGameScore = prefs.getInteger("lastGameScore", 0);
        highScore = prefs.getInteger("highScore", 0);
        numGamesPlayed = prefs.getInteger("numGamesPlayed", 0);
        actualGoldenBalls = prefs.getInteger("goldenBalls", 0);
        lastGameGoldenBalls = prefs.getInteger("lastGameGoldenBalls", 0);
        currentBall = prefs.getInteger("currentBall", 0);
        unlockedBalls = prefs.getInteger("unlockedBalls", 0);
        // The shown count starts at the total minus what the last game earned. Example: total 120,
        // last game earned 15, so the counter starts at 105 and, after a 1s delay, climbs to 120
        // at one per 0.1s.
        goldenBalls = actualGoldenBalls - lastGameGoldenBalls;
        // Back from a game the counter counts up from there; otherwise it shows the total at once.
        if (comingFromGame) Timer.schedule(goldenBallsNumberAnimation, 1, .1f);
        else goldenBalls = actualGoldenBalls;
        // Clearing the per-game gem amount means a stale value is not reused later; it only
        // reaches storage with the flush further down.
        prefs.putInteger("lastGameGoldenBalls",0);
        // Volume 1 means sound on and 0 means muted; every tap sound in this screen plays at this
        // value.
        volume = prefs.getFloat("sound",1);

        playTexture = startAtlas.findRegion("play");
        playPressTexture = startAtlas.findRegion("play_press");


        ImageButton play = new ImageButton(new TextureRegionDrawable(new TextureRegion(playTexture))
                , new TextureRegionDrawable(new TextureRegion(playPressTexture)));
        // Places the play button's top 375 units below the title's bottom at its starting,
        // off-screen position.
        play.setPosition(WORLD_WIDTH/2,WORLD_HEIGHT - title.getHeight() - 375, Align.top);


        // The game screen counts each game toward the session total reported on exit as it
        // starts. The next screen is set before this one is disposed.
        play.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);
                game.setScreen(new GameScreen(game, adsController));
                dispose();
            }
        });
        // Transform must be on for a Group such as ImageButton to draw scaled, and the centered
        // origin makes the pulse grow around the middle: scale goes 1.0 to 1.2 over 1s and back,
        // forever.
        play.setTransform(true);
        play.setOrigin(play.getWidth() / 2, play.getHeight() / 2);
        play.addAction(Actions.forever(Actions.sequence(Actions.scaleBy(0.2f, 0.2f, 1f), Actions.scaleBy(-0.2f, -0.2f, 1f))));

        // Persists the reset of the last-game gem amount written above.
        prefs.flush();
        // Submits the stored best score on every visit to this screen.
        adsController.submitScore(highScore);


        ballsTexture = startAtlas.findRegion("ballsMap");
        new TextureRegion(ballsTexture).split(BALL_WIDTH, BALL_HEIGHT);


        highScoreBox = new Group();
        goldenBallGroup = new Group();


        greySquareBoxTexture = startAtlas.findRegion("scorebg");


        Image goldenBallBackgroundImage = new Image(greySquareBoxTexture);
        // The gem panel is 270x100, and the group is sized to match so that aligned positioning of
        // the whole group uses these bounds.
        goldenBallBackgroundImage.setSize(270,100);
        goldenBallGroup.addActor(goldenBallBackgroundImage);

        goldenBallGroup.setSize(goldenBallBackgroundImage.getWidth(),goldenBallBackgroundImage.getHeight());

        Image goldenBallImage = new Image(startAtlas.findRegion("blueGem"));
        goldenBallImage.setSize(70,70);
        // The gem icon sits 20 units from the panel's left edge, vertically centered; the count
        // label starts 40 units past the icon's width.
        goldenBallImage.setPosition(20,goldenBallBackgroundImage.getHeight()/2, Align.left);

        goldenBallGroup.addActor(goldenBallImage);

        // The label gets a copy of the shared 60-size style so changes to this label's style do
        // not affect other labels.
        goldenBallLabel = new Label(String.valueOf(goldenBalls),new Label.LabelStyle(labelStyle60));
        goldenBallLabel.setPosition(goldenBallImage.getWidth()+40
                ,goldenBallBackgroundImage.getHeight()/2,Align.left);
        goldenBallLabel.setAlignment(Align.left);

        goldenBallGroup.addActor(goldenBallLabel);


        // The panel starts with its left edge at the right world edge, off screen, then slides in
        // to x=30 after 0.5s; only x changes, so its final y is already set here.
        goldenBallGroup.setPosition(WORLD_WIDTH,WORLD_HEIGHT-title.getHeight()-play.getHeight()-525, Align.topLeft);

        goldenBallGroup.addAction(
                delay(0.5f,Actions.moveToAligned(30,WORLD_HEIGHT-title.getHeight()-play.getHeight()-525, Align.topLeft,0.5f))
        );

        goldenBallVideoAd = new Image(startAtlas.findRegion("clapperBoard"));
        goldenBallVideoAd.setSize(100,100);
        // The clapper board's right edge sits at x=510, 10 units above the panel's vertical
        // center. It stays hidden and untouchable until render()'s ad poll enables it.
        goldenBallVideoAd.setPosition(510,goldenBallGroup.getY()+goldenBallGroup.getHeight()/2+10,Align.right);
        goldenBallVideoAd.setVisible(false);
        goldenBallVideoAd.setTouchable(Touchable.disabled);
        goldenBallVideoAd.addListener(new ActorGestureListener(){
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);
                // Two callbacks go to the ads controller. The first sets the shown count to the
                // old total, adds the reward, saves and restarts counting, so for example 30 gems
                // count up 31 to 35. The second only hides the button.
                adsController.showVideoAd(new Runnable() {
                    @Override
                    public void run() {
                        goldenBalls = actualGoldenBalls;
                        actualGoldenBalls += VIDEO_AD_REWARD;
                        prefs.putInteger("goldenBalls", actualGoldenBalls);
                        prefs.flush();
                        // Stopping the task first means a count still in progress is dropped and
                        // restarted from the new starting value instead of running alongside it.
                        goldenBallsNumberAnimation.cancel();
                        Timer.schedule(goldenBallsNumberAnimation,1,.1f);
                        goldenBallVideoAd.setVisible(false);
                        goldenBallVideoAd.setTouchable(Touchable.disabled);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        goldenBallVideoAd.setVisible(false);
                        goldenBallVideoAd.setTouchable(Touchable.disabled);
                    }
                });

            }
        });

        goldenBallVideoAd.setOrigin(Align.center);
        // Tilting by -15 degrees and then rotating +30 and -30 makes the icon swing between -15
        // and +15 degrees, each half swing taking 0.5s.
        goldenBallVideoAd.rotateBy(-15);

        goldenBallVideoAction = Actions.forever(Actions.sequence(Actions.rotateBy(30f,0.5f)
                ,Actions.rotateBy(-30f,0.5f)));

        goldenBallVideoAd.addAction(goldenBallVideoAction);

        //leaderboard button
        Image scoreLeaderboard = new Image(startAtlas.findRegion("leaderboard"));
        // The leaderboard button starts with its bottom-right corner at x=0, just off the left
        // edge, 10 units above the play button's center; achievements mirrors it 10 units below.
        // Both slide in to x=40.
        scoreLeaderboard.setPosition(0,play.getY()+play.getHeight()/2+10,Align.bottomRight);
        scoreLeaderboard.setSize(80,80);
        scoreLeaderboard.addListener(new ActorGestureListener(){
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);
                adsController.showScore();
            }
        });
        scoreLeaderboard.addAction(
                delay(0.5f,Actions.moveToAligned(40,play.getY()+play.getHeight()/2+10, Align.bottomLeft,0.5f))
        );

        //achievements button
        Image achievements = new Image(startAtlas.findRegion("achievements"));
        achievements.setPosition(0,play.getY()+play.getHeight()/2-10,Align.topRight);
        achievements.setSize(80,80);
        achievements.addListener(new ActorGestureListener(){
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);
                adsController.showAchievement();
            }
        });

        achievements.addAction(
                delay(0.5f,Actions.moveToAligned(40,play.getY()+play.getHeight()/2-10, Align.topLeft,0.5f))
        );

        soundOnTexture = startAtlas.findRegion("soundon");
        soundOffTexture = startAtlas.findRegion("soundoff");
        final Image soundButton = new Image();
        soundButton.setSize(scoreLeaderboard.getWidth(),scoreLeaderboard.getHeight());

        // The three right-hand buttons start at the right world edge and slide to a right edge of
        // x=500: sound above, share at the play button's center, privacy below.
        soundButton.setPosition(WORLD_WIDTH,play.getY()+play.getHeight()/2
                +scoreLeaderboard.getHeight()/2+10,Align.bottomLeft);

        // Chooses the icon from the saved volume, so the button reflects the muted state on every
        // visit.
        if(volume > 0f){
            soundButton.setDrawable(new SpriteDrawable(new Sprite(soundOnTexture)));
        }else{
            soundButton.setDrawable(new SpriteDrawable(new Sprite(soundOffTexture)));
        }

        soundButton.addListener(new ActorGestureListener(){
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                // Muting plays no tap sound. Unmuting sets volume to 1 first, so the confirming
                // tap is audible. Both branches save immediately.
                if(volume > 0f){
                    volume = 0f;
                    soundButton.setDrawable(new SpriteDrawable(new Sprite(soundOffTexture)));
                    prefs.putFloat("sound",volume);
                    prefs.flush();
                }else{
                    volume = 1f;
                    homeScreenTapSound.play(volume);
                    soundButton.setDrawable(new SpriteDrawable(new Sprite(soundOnTexture)));
                    prefs.putFloat("sound",volume);
                    prefs.flush();
                }
            }
        });

        soundButton.addAction(
                delay(0.5f,Actions.moveToAligned(500,
                        play.getY()+play.getHeight()/2+scoreLeaderboard.getHeight()/2+10, Align.bottomRight,0.5f))
        );

        //share button
        Image shareButton = new Image(startAtlas.findRegion("shareButton"));
        shareButton.setPosition(WORLD_WIDTH,play.getY()+play.getHeight()/2,Align.left);
        shareButton.setSize(scoreLeaderboard.getWidth(),scoreLeaderboard.getHeight());
        shareButton.addListener(new ActorGestureListener(){
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);
                adsController.shareIntent();
            }
        });
        shareButton.addAction(
                delay(0.5f,Actions.moveToAligned(500,play.getY()+play.getHeight()/2, Align.right,0.5f))
        );

        //privacy policy button
        Image privacyPolicyButton = new Image(startAtlas.findRegion("privacyPolicy"));
        privacyPolicyButton.setPosition(WORLD_WIDTH,play.getY()+play.getHeight()/2
                -scoreLeaderboard.getHeight()/2-10,Align.topLeft);
        privacyPolicyButton.setSize(scoreLeaderboard.getWidth(),scoreLeaderboard.getHeight());
        privacyPolicyButton.addListener(new ActorGestureListener(){
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);
                adsController.showPrivacyPolicy();
            }
        });
        privacyPolicyButton.addAction(
                delay(0.5f,Actions.moveToAligned(500,
                        play.getY()+play.getHeight()/2-scoreLeaderboard.getHeight()/2-10, Align.topRight,0.5f))
        );

        Image highlightScore = new Image(startAtlas.findRegion("highlight"));
        highlightScore.setSize(WORLD_WIDTH,70);
        // The highlight strip's top sits 30 units below the gem panel's bottom and spans the full
        // width.
        highlightScore.setPosition(0,goldenBallGroup.getY()-30,Align.topLeft);

        // A new best in the last game means the last score equals the best; requiring a positive
        // best keeps a fresh install, where both are 0, from counting. The strip blinks between
        // fully transparent and fully opaque every 0.8s.
        if(highScore > 0 && lastGameScore == highScore){
            highlightScore.addAction(Actions.forever(Actions.sequence(Actions.alpha(0, 0.8f), Actions.alpha(1, 0.8f))));
        }


        //high score
        final Label highScoreLabel = new Label("BEST SCORE: "+String.valueOf(highScore),new Label.LabelStyle(labelStyle48));
        // Top-centered 30 units below the gem panel, level with the highlight strip.
        highScoreLabel.setPosition(WORLD_WIDTH/2
                ,goldenBallGroup.getY()-30,Align.top);
        highScoreLabel.setOrigin(highScoreLabel.getWidth()/2,highScoreLabel.getHeight()/2);
        highScoreLabel.setAlignment(Align.center);


        //number of game played
        final Label gamesPlayedLabel = new Label("GAMES PLAYED: "+String.valueOf(numGamesPlayed),new Label.LabelStyle(labelStyle48));
        // The games-played label's top is placed at the best-score label's bottom, so it sits
        // directly beneath it.
        gamesPlayedLabel.setPosition(WORLD_WIDTH/2
                ,highScoreLabel.getY(),Align.top);
        highScoreLabel.setAlignment(Align.center);


        final Image shareScore = new Image(startAtlas.findRegion("forward"));
        shareScore.setWidth(WORLD_WIDTH);
        // A full-width strip just below the games-played label; it is only added to the stage
        // after a new best, and tapping it shares the best score.
        shareScore.setPosition(0,gamesPlayedLabel.getY()-10
                ,Align.topLeft);


        shareScore.addListener(new ActorGestureListener(){
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);
                adsController.shareScoreIntent(highScore);

            }
        });


        // The exit dialog covers the whole world; its dim overlay image takes hits, so while it is
        // shown taps don't reach the buttons under it.
        exitGameGroup = new Group();
        exitGameGroup.setSize(WORLD_WIDTH,WORLD_HEIGHT);
        exitGameGroup.setPosition(0,0);


        Image darkbg = new Image(backgroundTexture);
        exitGameGroup.addActor(darkbg);


        Image exitMessage = new Image(startAtlas.findRegion("wanttoexit"));
        exitMessage.setSize(exitGameGroup.getWidth()-40, 200);
        exitMessage.setPosition(20, exitGameGroup.getHeight()/2, Align.left);
        exitGameGroup.addActor(exitMessage);


        Image yes = new Image(startAtlas.findRegion("yes"));
        yes.setSize(100,100);
        // The message is 500 wide, so "yes" centers at x=145 and "no" at x=395, both on the
        // message's bottom edge (y=380, since the 200-high message is centered at y=480).
        yes.setPosition(exitMessage.getWidth()/4 + 20,
                exitGameGroup.getHeight()/2 - exitMessage.getHeight()/2,
                Align.center);

        yes.addListener(new ActorGestureListener(){
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);
                // Logs the session's game count before exiting, because Gdx.app.exit() ends the
                // application.
                adsController.logSessionCloseEvent(currentSessionGamesCount);
                Gdx.app.exit();
            }
        });

        exitGameGroup.addActor(yes);



        Image no = new Image(startAtlas.findRegion("no"));
        no.setSize(100,100);
        no.setPosition(3*exitMessage.getWidth()/4 + 20,
                exitGameGroup.getHeight()/2 - exitMessage.getHeight()/2,
                Align.center);

        no.addListener(new ActorGestureListener(){
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                homeScreenTapSound.play(volume);
                exitGameGroup.setVisible(false);
                exitGameGroup.setTouchable(Touchable.disabled);
            }
        });

        exitGameGroup.addActor(no);

        // Starts hidden and untouchable; showExitMessage() enables it and the "no" button reverses
        // that.
        exitGameGroup.setVisible(false);
        exitGameGroup.setTouchable(Touchable.disabled);


        //add into main Group
        stage.addActor(background);
        // Order of adding is drawing order. Later actors draw on top and receive touches first,
        // which is why the exit dialog is added last.
        stage.addActor(title);
        stage.addActor(goldenBallGroup);
        stage.addActor(goldenBallVideoAd);
        stage.addActor(play);
        stage.addActor(soundButton);
        stage.addActor(shareButton);
        stage.addActor(scoreLeaderboard);
        stage.addActor(privacyPolicyButton);
        stage.addActor(achievements);

        // The same new-best test as above decides whether the blinking strip and the share-score
        // strip are added at all.
        if(highScore > 0 && lastGameScore == highScore){
            stage.addActor(highlightScore);
        }

        stage.addActor(highScoreLabel);
        stage.addActor(gamesPlayedLabel);

        if(highScore > 0 && lastGameScore == highScore){
            stage.addActor(shareScore);
        }

        stage.addActor(exitGameGroup);
    }

    /**
     * Called from the stage's BACK handling. Both visibility and touchability are switched so the
     * hidden dialog never swallows taps.
     */
    private void showExitMessage(){
        exitGameGroup.setVisible(true);
        exitGameGroup.setTouchable(Touchable.enabled);
    }

    @Override
    public void resize(int width, int height) {
        // Passing true recenters the camera on the 540x960 world after each size change.
        stage.getViewport().update(width, height,true);
    }

    @Override
    public void render(float delta) {
        // The camera is only updated in show(), so these matrices stay the same for the screen's
        // lifetime.
        shapeRenderer.setProjectionMatrix(camera.projection);
        shapeRenderer.setTransformMatrix(camera.view);

        stage.act(delta);

        // show the video ad button once an ad is available
        adsController.pollVideoAd(new Runnable() {
            @Override
            public void run() {
                goldenBallVideoAd.setVisible(true);
                goldenBallVideoAd.setTouchable(Touchable.enabled);
            }
        });

        // Drawn after act() so each frame shows the positions the actions just produced.
        stage.draw();

    }

    @Override
    public void dispose() {
        // Frees what this screen created. The atlas and tap sound came from the asset manager and
        // are not disposed here.
        stage.dispose();
        font48.dispose();
        font60.dispose();
        font24.dispose();
        backgroundTexture.dispose();
        shapeRenderer.dispose();
    }

    private void initFonts() {
        // One generator produces all three sizes with the same white fill and 2-unit gray border,
        // changing only the size between calls. The generator is freed at the end, and the fonts
        // are freed in dispose().
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Chewy.ttf"));
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();

        parameter.size = 48;
        parameter.color = Color.WHITE;
        parameter.borderColor = new Color(Color.GRAY);
        parameter.borderWidth = 2;

        font48 = generator.generateFont(parameter);

        parameter.size = 60;
        font60 = generator.generateFont(parameter);

        parameter.size = 24;
        font24 = generator.generateFont(parameter);
        generator.dispose();
    }

}

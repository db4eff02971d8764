/*
 * Builds a ball store screen on a scene2d stage: a header with a home button and a gem counter,
 * above a scrollable grid of ball cells. show() reads gems, owned balls and the selected ball from
 * the "GamePrefs" preferences, and every purchase, selection or video reward writes them back and
 * flushes at once. Tap handlers change the shared fields gems, unlockedBalls, currentBall and
 * gemsShouldAct, and the actors' act() overrides pick those changes up on the next frame. Fonts
 * are made in the constructor, but the stage and textures come from show(), so show() must run
 * before render() or dispose().
 */
package com.jallavo.twocrazyballs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;

public class BallStoreScreen extends ScreenAdapter {
    private static final float WORLD_WIDTH = 540;
    private static final float WORLD_HEIGHT = 960;
    private static final int NUMBER_OF_ROWS = 6;
    private static final float MARGIN = 20;
    private static final float GUTTER = 10;
    /**
     * Only feeds the price shown by NextBallGroup, as index times 10; for example, index 3 gives
     * 30.
     */
    private static final int PRICE_PER_INDEX = 10;
    /**
     * Flat number of gems taken for any unlock in BallGroup's tap handler, whatever the ball's
     * index.
     */
    private static final int BALL_COST = 50;
    /**
     * Cell size used to split the "ballsMap" texture; ball i is drawn from row i, column 0 of the
     * resulting grid.
     */
    public final int BALL_WIDTH = 50;
    public final int BALL_HEIGHT = 50;
    private Stage stage;
    private TwoCrazyBallsGame game;
    private Texture backgroundTexture;
    private Texture ballBoxTexture;
    private Texture titleTexture;

    AdsController adsController;

    TextureAtlas playAtlas;

    /**
     * Loaded from preferences under the key "goldenBalls"; changed by purchases and by video
     * rewards.
     */
    private int gems;
    /**
     * Highest owned ball index: every index up to and including it counts as owned, so the default
     * 0 means only ball 0 is owned.
     */
    private int unlockedBalls;
    private int currentBall;
    private Preferences prefs;

    NextBallGroup nextBallGroup;

    BitmapFont font48;
    BitmapFont font60;
    BitmapFont font24;
    private TextureRegion lockedBallTexture;
    private TextureRegion unlockedBallTexture;
    private TextureRegion activeBallTexture;
    private TextureRegion nextBallTexture;
    private Texture ballsTexture;
    TextureRegion[][] ballTextureRegions;


    Label.LabelStyle labelStyle48;
    Label.LabelStyle labelStyle60;
    Label.LabelStyle labelStyle24;
    /**
     * Set by the first purchase made while this screen object exists; after that, purchase taps
     * only pulse the gem counter.
     */
    private boolean hasUnlocked = false;
    /**
     * Set by refused purchase taps and cleared by gemsGroup.act, which starts the pulse on the
     * next frame.
     */
    private boolean gemsShouldAct = false;

    public BallStoreScreen(TwoCrazyBallsGame game, AdsController adsController) {
        this.game = game;
        this.adsController = adsController;
        initFonts();
    }

    @Override
    public void show() {
        // The anonymous Stage sends the BACK key to LoadingStartScreen and still passes the key on
        // to the default Stage handling.
        stage = new Stage(new StretchViewport(WORLD_WIDTH, WORLD_HEIGHT)){
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK) {
                    game.setScreen(new LoadingStartScreen(game, adsController, true));

                }

                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(stage);

        // The "play.pack" and "ballsMap" assets must already be loaded by the game's AssetManager,
        // because get() does not load them.
        playAtlas = game.getAssetManager().get("play.pack");

        labelStyle48 = new Label.LabelStyle();
        labelStyle48.font = font48;
        labelStyle60 = new Label.LabelStyle();
        labelStyle60.font = font60;
        labelStyle24 = new Label.LabelStyle();
        labelStyle24.font = font24;

        lockedBallTexture = playAtlas.findRegion("lockedBall");
        unlockedBallTexture = playAtlas.findRegion("unlockedBall");
        activeBallTexture = playAtlas.findRegion("activeBall");
        nextBallTexture = playAtlas.findRegion("nextBall");

        ballsTexture = game.getAssetManager().get("ballsMap");
        ballTextureRegions = new TextureRegion(ballsTexture).split(BALL_WIDTH, BALL_HEIGHT);

        // Every key defaults to 0, so the first run owns ball 0, has it selected and has no gems.
        prefs = Gdx.app.getPreferences("GamePrefs");
        currentBall = prefs.getInteger("currentBall", 0);
        unlockedBalls = prefs.getInteger("unlockedBalls", 0);
        gems = prefs.getInteger("goldenBalls", 0);

        // Targets index unlockedBalls + 1, so the ball sheet needs at least unlockedBalls + 2
        // rows; for example, unlockedBalls 2 gives index 3 and price 30.
        nextBallGroup = new NextBallGroup(ballTextureRegions[unlockedBalls + 1][0], (unlockedBalls + 1) * PRICE_PER_INDEX, unlockedBalls + 1);

        Pixmap pixmap = new Pixmap((int)WORLD_WIDTH, (int)WORLD_HEIGHT, Pixmap.Format.RGBA8888);
        pixmap.setColor(0.8784314f, 0.99215686f, 0.99215686f, 1);
        pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        // The texture holds its own copy of the filled pixels, so the pixmap can be disposed right
        // away.
        backgroundTexture = new Texture(pixmap);
        pixmap.dispose();
        Image background = new Image(backgroundTexture);
        stage.addActor(background);

        Pixmap titlePixmap = new Pixmap((int)WORLD_WIDTH, 100, Pixmap.Format.RGBA8888);
        titlePixmap.setColor(0.8784314f, 0.99215686f, 0.99215686f, 1);
        titlePixmap.fillRectangle(0, 0, titlePixmap.getWidth(), titlePixmap.getHeight());
        titleTexture = new Texture(titlePixmap);
        titlePixmap.dispose();
        Image title = new Image(titleTexture);
        title.setPosition(0,WORLD_HEIGHT, Align.topLeft);
        stage.addActor(title);

        Image homeButton = new Image(playAtlas.findRegion("home"));
        // With Align.left the y value is the vertical centre, here 960 - 100/2 = 910 in the middle
        // of the title strip.
        homeButton.setPosition(MARGIN, WORLD_HEIGHT - title.getHeight()/2f, Align.left);
        homeButton.setSize(70,70);

        homeButton.addListener(new ActorGestureListener(){
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                game.setScreen(new LoadingStartScreen(game, adsController, true));
            }
        });
        stage.addActor(homeButton);

        Group gemsGroup = new Group(){
            @Override
            public void act(float delta) {
                super.act(delta);
                // A refused purchase pulses the counter once, ending at its normal size.
                if(gemsShouldAct) {
                    // The flag is cleared before the action is added, so each refused tap queues
                    // exactly one pulse.
                    gemsShouldAct = false;
                    this.addAction(Actions.sequence(Actions.scaleTo(1.2f, 1.2f, 0.3f), Actions.scaleTo(0.8f, 0.8f, 0.3f), Actions.scaleTo(1f, 1f, 0.3f)));
                }
            }
        };
        Label gemsLabel = new Label(String.valueOf(gems), labelStyle48){
            @Override
            public void act(float delta) {
                super.act(delta);
                // Re-parses its own text each frame and resets it when it differs from gems, so
                // changes made by the tap handlers appear without holding a reference to this
                // label.
                if(Integer.parseInt(getText().toString())!=gems){
                    this.setText(String.valueOf(gems));
                }
            }
        };
        gemsLabel.setPosition(0,0);

        Image gemImage = new Image(playAtlas.findRegion("bigGem"));
        gemImage.setSize(58,50);
        gemImage.setPosition(gemsLabel.getWidth() + GUTTER, 0);

        // Stays zero-width until a video ad is available
        Image addButton = new Image(playAtlas.findRegion("videofivegems")){

            @Override
            public void act(float delta) {
                // Polled every frame; the callback widens the button to 77 and recomputes the
                // group, so the group grows leftwards while its right edge stays at 540 - 20 =
                // 520.
                adsController.pollVideoAd(new Runnable() {
                    @Override
                    public void run() {
                        setWidth(77);
                        // Group width is label width + 20 + 58 + 20 + button width; for example, a
                        // 30-wide label gives 128 while the button is hidden and 205 once it is
                        // shown.
                        gemsGroup.setSize(gemsLabel.getWidth() + MARGIN + gemImage.getWidth() + MARGIN + getWidth(), gemsLabel.getHeight());
                        gemsGroup.setPosition(WORLD_WIDTH - MARGIN, WORLD_HEIGHT - 20, Align.topRight);
                    }
                });
            }
        };
        // Puts the button after the label, a 10 gap, the 58-wide gem and a 20 gap.
        addButton.setPosition(gemsLabel.getWidth() + GUTTER + gemImage.getWidth() + MARGIN, 0);
        addButton.setSize(0, 50);

        gemsGroup.setSize(gemsLabel.getWidth() + MARGIN + gemImage.getWidth() + MARGIN + addButton.getWidth(), gemsLabel.getHeight());
        gemsGroup.setPosition(WORLD_WIDTH - MARGIN, WORLD_HEIGHT - 20, Align.topRight);
        // A right-middle origin makes the pulse scale grow and shrink around the counter's right
        // edge.
        gemsGroup.setOrigin(Align.right);
        gemsGroup.addActor(gemsLabel);
        gemsGroup.addActor(gemImage);
        gemsGroup.addActor(addButton);


        addButton.addListener(new ActorGestureListener(){
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                super.tap(event, x, y, count, button);
                // Collapses the button as soon as it is tapped, and the group layout is recomputed
                // to match before the ad starts.
                addButton.setWidth(0);
                gemsGroup.setSize(gemsLabel.getWidth() + MARGIN + gemImage.getWidth() + MARGIN + addButton.getWidth(), gemsLabel.getHeight());
                gemsGroup.setPosition(WORLD_WIDTH - MARGIN, WORLD_HEIGHT - 20, Align.topRight);
                adsController.showVideoAd(new Runnable() {
                    @Override
                    public void run() {
                        // The reward adds 5 gems and flushes them at once, so they persist even if
                        // the screen is left straight away.
                        gems+= 5;
                        prefs.putInteger("goldenBalls", gems);
                        prefs.flush();
                        gemsLabel.setText(String.valueOf(gems));
                        // Repacking updates the label's width for the new digit count, for example
                        // 9 becoming 14, before the gem image, button and group are laid out from
                        // that width.
                        gemsLabel.pack();
                        gemImage.setPosition(gemsLabel.getWidth() + GUTTER, 0);
                        addButton.setPosition(gemsLabel.getWidth() + GUTTER + gemImage.getWidth() + MARGIN, 0);
                        gemsGroup.setSize(gemsLabel.getWidth() + MARGIN + gemImage.getWidth() + MARGIN + addButton.getWidth(), gemsLabel.getHeight());
                        gemsGroup.setPosition(WORLD_WIDTH - MARGIN, WORLD_HEIGHT - 20, Align.topRight);
                    }
                }, null);

            }
        });

        stage.addActor(gemsGroup);

        // Only an outline; the texture's 160 by 100 size sets each row's height and spacing, and
        // it is never shown as an image.
        Pixmap ballBoxPixmap = new Pixmap(160, 100, Pixmap.Format.RGBA8888);
        ballBoxPixmap.setColor(0, 0.48235294f, 0.654902f, 1);
        ballBoxPixmap.drawRectangle(0,0,ballBoxPixmap.getWidth(), ballBoxPixmap.getHeight());
        ballBoxTexture = new Texture(ballBoxPixmap);
        ballBoxPixmap.dispose();

        // The width left over after three cells is split into four equal gaps: left edge, two
        // between cells and right edge. For example, 140-wide cells leave 120, so each gap is 30.
        float emptySpace = WORLD_WIDTH - 3 * lockedBallTexture.getRegionWidth();

        float boxGutter = emptySpace/4f;
        float bottomPadding = 200;

        Group ballGrid = new Group();
        // Runs i from 6 down to 0, making 7 rows: i = 6 holds indices 0 to 2 and sits highest (y =
        // 5*120 + 200 = 800), while i = 0 holds 18 and 19 at y = -120 + 200 = 80, because the
        // index < 20 check drops 20.
        for (int i = NUMBER_OF_ROWS; i >= 0; i--) {
            Group row = new Group();
            for (int j = 0; j < 3; j++) {
                int index = j + (NUMBER_OF_ROWS-i) * 3;
                if(index < 20) {
                    BallGroup box = new BallGroup(index);
                    // Cell x is j times (cell width + gap); the row itself is offset by one gap,
                    // giving the left margin.
                    box.setPosition(j * (lockedBallTexture.getRegionWidth() + boxGutter), 0, Align.bottomLeft);
                    row.addActor(box);
                }
            }

            row.setSize(ballBoxTexture.getWidth()*3 + MARGIN, ballBoxTexture.getHeight());
            row.setPosition(boxGutter, (i-1) * (ballBoxTexture.getHeight() + MARGIN) + bottomPadding);
            ballGrid.addActor(row);
        }

        // Grid height is 6 * (20 + 100) + 200 = 920, taller than the 840-high scroll pane, so the
        // grid scrolls vertically.
        ballGrid.setSize(WORLD_WIDTH, NUMBER_OF_ROWS * (MARGIN + ballBoxTexture.getHeight()) + bottomPadding);
        ballGrid.setPosition(0,0, Align.topLeft);

        ScrollPane scrollPane = new ScrollPane(ballGrid);
        // The pane stops 120 below the top, so the header stays clear of the grid.
        scrollPane.setSize(WORLD_WIDTH, WORLD_HEIGHT - 120);
        scrollPane.setPosition(0,0);

        stage.addActor(scrollPane);

    }


    @Override
    public void resize(int width, int height) {
        // Passing true re-centres the camera on the 540 by 960 world, and the StretchViewport then
        // stretches that world over the whole window.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void render(float delta) {
        // Running act before draw lets the label, pulse and highlight updates made by taps appear
        // in the same frame.
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void dispose() {
        // Frees only what this screen created: the stage, the three generated fonts and the three
        // pixmap-based textures. Atlas regions and "ballsMap" belong to the AssetManager.
        stage.dispose();
        backgroundTexture.dispose();
        font48.dispose();
        font60.dispose();
        font24.dispose();
        titleTexture.dispose();
        ballBoxTexture.dispose();


    }

    /**
     * One generator and one parameter object produce all three fonts, dark gray with a 1-pixel
     * white border, changing only the size between calls. The generator is disposed afterwards,
     * while the fonts are kept.
     */
    private void initFonts() {
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Rancho.ttf"));
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = 48;
        parameter.color = Color.DARK_GRAY;
        parameter.borderColor = new Color(Color.WHITE);
        parameter.borderWidth = 1;
        font48 = generator.generateFont(parameter);
        parameter.size = 60;
        font60 = generator.generateFont(parameter);
        parameter.size = 24;
        font24 = generator.generateFont(parameter);
        generator.dispose();
    }

    /**
     * Group that holds the locked-box image at its origin, along with a price and an index.
     */
    private  class LockedBallGroup extends Group{
        Image box;
        int price;
        int index;

        public LockedBallGroup(int price, int index) {
            this.price = price;
            this.index = index;
            box = new Image(lockedBallTexture);

            box.setPosition(0,0);

            Label.LabelStyle style = new Label.LabelStyle();
            style.font = font48;
            Label priceLabel = new Label(String.valueOf(price), new Label.LabelStyle(style));
            priceLabel.setPosition(box.getWidth()/2 - GUTTER, box.getHeight()/2 - 15f, Align.left);
            priceLabel.setAlignment(Align.left);
            priceLabel.setFillParent(true);

            addActor(box);
        }

    }

    /**
     * Group for the next purchasable ball. Its tap handler raises unlockedBalls, selects the new
     * ball and persists both, without touching gems.
     */
    private  class NextBallGroup extends Group{
        Image box;
        Image unlockedBox;
        Image ball;
        int price;
        int index;

        Group visibleGroup;
        Group hiddenGroup;


        public NextBallGroup(TextureRegion ballTexture, int price, int index) {
            this.price = price;
            this.index = index;
            box = new Image(nextBallTexture);
            unlockedBox = new Image(unlockedBallTexture);
            ball = new Image(ballTexture);
            box.setPosition(0,0);
            unlockedBox.setPosition(0,0);
            ball.setPosition(unlockedBallTexture.getRegionWidth()/2, unlockedBallTexture.getRegionHeight()/2, Align.center);

            Label.LabelStyle style = new Label.LabelStyle();
            style.font = font48;
            Label priceLabel = new Label(String.valueOf(price), new Label.LabelStyle(style));
            priceLabel.setPosition(box.getWidth()/2f - GUTTER, box.getHeight()/2f - 15, Align.left);
            priceLabel.setAlignment(Align.left);
            priceLabel.setFillParent(true);

            addActor(box);

            addListener(new ActorGestureListener(){
                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    super.tap(event, x, y, count, button);
                    unlockedBalls++;
                    currentBall = unlockedBalls;
                    prefs.putInteger("currentBall", currentBall);
                    prefs.putInteger("unlockedBalls", unlockedBalls);
                    prefs.flush();
                }
            });
        }

    }


    /**
     * One grid cell. It stacks five images, whose visibility is chosen from its index compared
     * with unlockedBalls and currentBall. The index is stored as the user object so the tap
     * listener and act() can read it back.
     */
    private class BallGroup extends Group {

        Image lock;
        Image unlock;
        Image ball;
        Image unlockedBox;
        Image activeBox;

        public BallGroup(int index) {
            setSize(lockedBallTexture.getRegionWidth(), lockedBallTexture.getRegionHeight());
            ball = new Image(ballTextureRegions[index][0]);
            lock = new Image(lockedBallTexture);
            unlock = new Image(nextBallTexture);
            unlockedBox = new Image(unlockedBallTexture);
            activeBox = new Image(activeBallTexture);
            ball.setPosition(getWidth()/2f, getHeight()/2f, Align.center);
            setUserObject(index);
            // Add order is draw order: boxes at the bottom, the ball above them, and the lock
            // images on top.
            addActor(activeBox);
            addActor(unlockedBox);
            addActor(ball);
            addActor(lock);
            addActor(unlock);
            // Owned cells show the ball with the active box if selected, or the unlocked box if
            // not. The next cell shows only the "nextBall" image, and all later cells show only
            // the lock. For example, with unlockedBalls 2 and currentBall 1, cell 1 is active,
            // cells 0 and 2 are unlocked, cell 3 is next, and cells 4 to 19 are locked.
            if(index <= unlockedBalls){
                lock.setVisible(false);
                unlock.setVisible(false);
                if(index == currentBall) {
                    unlockedBox.setVisible(false);
                } else {
                    activeBox.setVisible(false);
                }
            } else {
                if(index == unlockedBalls + 1) {
                    lock.setVisible(false);
                    ball.setVisible(false);
                    activeBox.setVisible(false);
                    unlockedBox.setVisible(false);
                } else {
                    unlock.setVisible(false);
                    ball.setVisible(false);
                    activeBox.setVisible(false);
                    unlockedBox.setVisible(false);
                }
            }

            addListener(new ActorGestureListener(){
                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    super.tap(event, x, y, count, button);
                    // Reads the index from the group the listener is attached to, which is the
                    // tapped cell itself.
                    int index = (int) event.getListenerActor().getUserObject();
                    if(index == unlockedBalls + 1) {
                        // A purchase needs no earlier purchase this visit and at least 50 gems;
                        // for example, 70 gems leave 20. The new ball becomes current, and the
                        // previously selected cell drops its highlight in its own act().
                        if (!hasUnlocked && gems >= BALL_COST) {
                            hasUnlocked = true;
                            unlockedBalls++;
                            currentBall = unlockedBalls;
                            gems -= BALL_COST;
                            prefs.putInteger("currentBall", currentBall);
                            prefs.putInteger("unlockedBalls", unlockedBalls);
                            prefs.putInteger("goldenBalls", gems);
                            prefs.flush();
                            // Only this cell's images change: the next-ball image gives way to the
                            // active box and the ball.
                            unlock.setVisible(false);
                            activeBox.setVisible(true);
                            ball.setVisible(true);
                        } else if (!hasUnlocked && gems < BALL_COST) {
                            gemsShouldAct = true;
                        } else {
                            gemsShouldAct = true;
                        }
                    } else {
                        // Taps on owned cells select them, while taps on cells past the next one
                        // do nothing.
                        if(index <= unlockedBalls) {
                            currentBall = index;
                            prefs.putInteger("currentBall", currentBall);
                            prefs.flush();
                            ((BallGroup) event.getListenerActor()).unlockedBox.setVisible(false);
                            ((BallGroup) event.getListenerActor()).activeBox.setVisible(true);
                        }
                    }
                }
            });
        }

        /**
         * Each frame, a cell still highlighted but no longer current switches back to the unlocked
         * box. This is how a new selection clears the old one.
         */
        @Override
        public void act(float delta) {
            super.act(delta);
            int index = (int) getUserObject();
            if(index != currentBall && activeBox.isVisible() ){
                activeBox.setVisible(false);
                unlockedBox.setVisible(true);
            }
        }
    }


    /**
     * Group that layers a ball image centred over the active-box image.
     */
    private  class ActiveBallGroup extends Group{
        Image ball;
        Image box;

        public ActiveBallGroup(TextureRegion ballTexture) {
            this.ball = new Image(ballTexture);
            this.box = new Image(activeBallTexture);
            box.setPosition(0,0);
            ball.setPosition(unlockedBallTexture.getRegionWidth()/2, unlockedBallTexture.getRegionHeight()/2, Align.center);
            addActor(box);
            addActor(ball);
        }

    }
    /**
     * Group that layers a ball image centred over the unlocked-box image, keeping its index.
     */
    private  class UnlockedBallGroup extends Group {
        Image ball;
        Image box;
        int index;

        public UnlockedBallGroup(TextureRegion ballTexture, int index) {
            this.index = index;
            this.box = new Image(unlockedBallTexture);
            this.ball = new Image(ballTexture);

            this.box.setPosition(0,0);
            this.ball.setPosition(unlockedBallTexture.getRegionWidth()/2, unlockedBallTexture.getRegionHeight()/2, Align.center);

            addActor(box);
            addActor(ball);
        }

    }

}

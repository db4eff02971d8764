/*
 * Lays out a 540 by 960 world stretched over the window, queues the game's atlases, textures and
 * sounds on the game's shared asset manager in show, and then lets each render call advance that
 * loading by one step. While loading runs, render clears the screen to the game screen's
 * background colour and draws a progress bar. Once the manager reports that everything is loaded,
 * render hands the game to a new StartScreen with the same arguments and frees its own renderer.
 * show must run before render or resize, because it creates the viewport and the renderer they
 * use.
 */
package com.jallavo.twocrazyballs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Queues every asset that the screens take from the asset manager, draws how far loading has come
 * and then opens the start screen. Coming back from the ball store everything is loaded already,
 * so it passes straight on.
 */
public class LoadingStartScreen extends ScreenAdapter {

    private static final float WORLD_WIDTH = 540;
    private static final float WORLD_HEIGHT = 960;
    /**
     * The bar is centred: x = (540 - 400) / 2 = 70 and y = (960 - 40) / 2 = 460.
     */
    private static final float PROGRESS_BAR_WIDTH = 400;
    private static final float PROGRESS_BAR_HEIGHT = 40;

    private TwoCrazyBallsGame game;
    private AdsController adsController;
    private boolean comingFromGame;

    private Viewport viewport;
    private ShapeRenderer shapeRenderer;

    public LoadingStartScreen(TwoCrazyBallsGame game, AdsController adsController, boolean comingFromGame) {
        this.game = game;
        this.adsController = adsController;
        this.comingFromGame = comingFromGame;
    }

    @Override
    public void show() {
        OrthographicCamera camera = new OrthographicCamera();
        camera.position.set(WORLD_WIDTH / 2f, WORLD_HEIGHT / 2f, 0);
        camera.update();
        // StretchViewport scales each axis on its own, so the whole world fills the window,
        // distorted if the window's shape differs.
        viewport = new StretchViewport(WORLD_WIDTH, WORLD_HEIGHT, camera);
        shapeRenderer = new ShapeRenderer();

        // An asset that is loaded already only has its reference count raised.
        AssetManager assetManager = game.getAssetManager();
        assetManager.load("start.pack", TextureAtlas.class);
        assetManager.load("play.pack", TextureAtlas.class);
        assetManager.load("ballsMap", Texture.class);
        assetManager.load("challengeBox.png", Texture.class);
        assetManager.load("turbo_boost.png", Texture.class);
        for (String sound : new String[]{"homescreentap.mp3", "ballswitchposition.mp3", "gameover.mp3",
                "gotgem.mp3", "speedchange.mp3"}) {
            assetManager.load(sound, Sound.class);
        }
    }

    @Override
    public void resize(int width, int height) {
        viewport.update(width, height, true);
    }

    @Override
    public void render(float delta) {
        // update loads one step of the queue per call and returns true once nothing is left, so
        // when every asset is already in, the first frame moves on.
        if (game.getAssetManager().update()) {
            game.setScreen(new StartScreen(game, adsController, comingFromGame));
            // The return keeps the disposed renderer from being used below.
            dispose();
            return;
        }

        Color background = GameScreen.BACKGROUND_COLOR;
        Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // A white frame, filled from the left as far as loading has come.
        float x = (WORLD_WIDTH - PROGRESS_BAR_WIDTH) / 2f;
        float y = (WORLD_HEIGHT - PROGRESS_BAR_HEIGHT) / 2f;
        shapeRenderer.setProjectionMatrix(viewport.getCamera().combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(Color.WHITE);
        shapeRenderer.rect(x, y, PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT);
        shapeRenderer.end();
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        // The white set for the frame still applies here. With progress 0.5 the fill is 200 wide,
        // running from x 70 to 270.
        shapeRenderer.rect(x, y, PROGRESS_BAR_WIDTH * game.getAssetManager().getProgress(), PROGRESS_BAR_HEIGHT);
        shapeRenderer.end();
    }

    @Override
    public void dispose() {
        // The queued assets stay in the game's manager for the screens that follow; only the
        // renderer belongs to this screen.
        shapeRenderer.dispose();
    }
}

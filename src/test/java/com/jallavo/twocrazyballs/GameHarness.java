package com.jallavo.twocrazyballs;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationLogger;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.jallavo.twocrazyballs.desktop.DesktopAdsController;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs the game in a 540x960 window as the desktop launcher joins it, with the stand-in services
 * and preferences in a folder of the test's. Time passes only through {@link #render}; every call
 * on the game runs on its render thread. The stand-in's log lines are kept as what the game asked.
 */
class GameHarness {

    static final float FRAME = 1 / 60f;

    final List<String> asked = new CopyOnWriteArrayList<>();
    final TwoCrazyBallsGame game;
    private final CountDownLatch created = new CountDownLatch(1);
    private final Thread thread;
    private volatile Throwable failure;

    GameHarness(File prefsDir) throws Exception {
        game = new TwoCrazyBallsGame(new DesktopAdsController()) {
            @Override
            public void create() {
                Gdx.app.setApplicationLogger(new Lwjgl3ApplicationLogger() {
                    @Override
                    public void log(String tag, String message) {
                        if (tag.equals("AdsController") && !message.startsWith("pollVideoAd")) asked.add(message);
                    }
                });
                super.create();
                created.countDown();
            }

            @Override
            public void render() {
                // Frames are drawn only by the test's render calls.
            }
        };
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(540, 960);
        config.setResizable(false);
        config.setPreferencesConfig(prefsDir.getAbsolutePath(), Files.FileType.Absolute);
        thread = new Thread(() -> {
            try {
                new Lwjgl3Application(game, config);
            } catch (Throwable t) {
                failure = t;
                created.countDown();
            }
        });
        thread.start();
        if (!created.await(30, TimeUnit.SECONDS) || failure != null) throw new AssertionError("game did not start", failure);
    }

    /** Runs the call on the render thread and waits for its result. */
    <T> T run(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Gdx.app.postRunnable(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    void run(Runnable step) throws Exception {
        run(() -> {
            step.run();
            return null;
        });
    }

    /** Lets the given seconds pass on the current screen, a frame at a time. */
    void render(float seconds) throws Exception {
        for (float t = 0; t < seconds - 1e-4f; t += FRAME) run(() -> game.getScreen().render(FRAME));
    }

    /** Renders the loading screen until the start screen is up, with its buttons slid in. */
    StartScreen loadToStart() throws Exception {
        for (int i = 0; i < 2000 && !(screen() instanceof StartScreen); i++) {
            run(() -> game.getScreen().render(FRAME));
            Thread.sleep(5);
        }
        render(1.1f);
        return (StartScreen) screen();
    }

    Screen screen() throws Exception {
        return run(game::getScreen);
    }

    Preferences prefs() {
        return Gdx.app.getPreferences("GamePrefs");
    }

    Stage stage() throws Exception {
        return run(() -> (Stage) Gdx.input.getInputProcessor());
    }

    /** A tap at a point of the 540x960 world, as window pixels with y down. */
    void tap(float x, float y) throws Exception {
        run(() -> touch(x, y));
    }

    /** The same tap, from the render thread. */
    static void touch(float x, float y) {
        Gdx.input.getInputProcessor().touchDown((int) x, (int) (960 - y), 0, 0);
        Gdx.input.getInputProcessor().touchUp((int) x, (int) (960 - y), 0, 0);
    }

    void tap(Actor actor) throws Exception {
        Vector2 centre = run(() -> actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
        tap(centre.x, centre.y);
    }

    void key(int keycode) throws Exception {
        run(() -> {
            Gdx.input.getInputProcessor().keyDown(keycode);
            Gdx.input.getInputProcessor().keyUp(keycode);
        });
    }

    /** The region of an atlas that the game loaded. */
    TextureRegion region(String atlas, String name) throws Exception {
        return run(() -> ((TextureAtlas) game.getAssetManager().get(atlas)).findRegion(name));
    }

    /** The image on the stage that shows the region, or null. */
    Image image(Stage stage, TextureRegion region) throws Exception {
        return run(() -> find(stage.getRoot(), region));
    }

    static boolean shows(Image image, TextureRegion region) {
        Drawable drawable = image.getDrawable();
        TextureRegion shown = drawable instanceof SpriteDrawable ? ((SpriteDrawable) drawable).getSprite()
                : drawable instanceof TextureRegionDrawable ? ((TextureRegionDrawable) drawable).getRegion() : null;
        return shown != null && shown.getTexture() == region.getTexture()
                && shown.getRegionX() == region.getRegionX() && shown.getRegionY() == region.getRegionY();
    }

    static Image find(Group group, TextureRegion region) {
        for (Actor actor : group.getChildren()) {
            if (actor instanceof Image && shows((Image) actor, region)) return (Image) actor;
            if (actor instanceof Group) {
                Image found = find((Group) actor, region);
                if (found != null) return found;
            }
        }
        return null;
    }

    boolean running() {
        return thread.isAlive();
    }

    /** Ends the game as the program does, and waits for its window to close. */
    void exit() throws Exception {
        if (thread.isAlive()) Gdx.app.exit();
        thread.join(30000);
    }
}

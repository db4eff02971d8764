package com.jallavo.twocrazyballs;

import com.badlogic.gdx.Preferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A test of the game's screens, in a game that keeps its preferences in a folder of the test's. */
abstract class ScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    GameHarness harness;

    @After
    public void exit() throws Exception {
        if (harness != null) harness.exit();
    }

    /** Starts the game with the preferences, given as names and values, and renders it to the start screen. */
    StartScreen start(Object... prefs) throws Exception {
        harness = new GameHarness(folder.getRoot());
        Preferences stored = harness.prefs();
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1] instanceof Boolean) stored.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            else stored.putInteger((String) prefs[i], (Integer) prefs[i + 1]);
        }
        stored.flush();
        return harness.loadToStart();
    }

    /** Taps the image that shows the atlas region on the current stage. */
    void tap(String atlas, String region) throws Exception {
        harness.tap(harness.image(harness.stage(), harness.region(atlas, region)));
    }
}

/*
 * Stage subclass whose keyDown just passes every key on to the default Stage handling.
 */
package com.jallavo.twocrazyballs;

import com.badlogic.gdx.scenes.scene2d.Stage;

public class BallStoreStage extends Stage {

    BallStoreStage() {

    }

    @Override
    public boolean keyDown(int keyCode) {
        return super.keyDown(keyCode);
    }
}

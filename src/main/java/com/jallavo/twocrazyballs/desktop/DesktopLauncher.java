/*
 * Configures a fixed, non-resizable 540 by 960 window and starts the libGDX desktop application
 * with the game built around DesktopAdsController. It also replaces the window's input so that
 * each GLFW key code passes through getGdxKeyCode, where Escape becomes BACK and every other key
 * keeps the default mapping.
 */
package com.jallavo.twocrazyballs.desktop;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.jallavo.twocrazyballs.TwoCrazyBallsGame;

import org.lwjgl.glfw.GLFW;

/**
 * Starts the game in a 540x960 desktop window, with the stand-in for the phone's services. Esc is
 * the phone's Back key.
 */
public class DesktopLauncher {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(540, 960);
        // A fixed size keeps the window the same shape as the 540 by 960 world the screens use.
        config.setResizable(false);
        new Lwjgl3Application(new TwoCrazyBallsGame(new DesktopAdsController()), config) {
            @Override
            public Lwjgl3Input createInput(Lwjgl3Window window) {
                return new DefaultLwjgl3Input(window) {
                    @Override
                    public int getGdxKeyCode(int lwjglKeyCode) {
                        if (lwjglKeyCode == GLFW.GLFW_KEY_ESCAPE) {
                            return Input.Keys.BACK;
                        }
                        return super.getGdxKeyCode(lwjglKeyCode);
                    }
                };
            }
        };
    }
}

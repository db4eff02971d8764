/*
 * Builds a scene2d group in which the box image and the wrapped label both fill the group.
 * Whatever size the caller or layout gives the group therefore applies to both children.
 */
package com.jallavo.twocrazyballs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

/**
 *
 * Box image with a wrapped, centered text label on top of it
 *
 */

public class ImageWithLabel extends Group {
    /**
     * Each instance loads its own texture from labelBox.png.
     */
    Texture boxTexture = new Texture(Gdx.files.internal("labelBox.png"));
    Image image = new Image(boxTexture);

    public ImageWithLabel(String text, BitmapFont font) {

        image.setFillParent(true);

        Label.LabelStyle style = new Label.LabelStyle();
        style.font = font;

        Label label = new Label(text, new Label.LabelStyle(style));
        label.setWrap(true);
        label.setAlignment(Align.center, Align.center);
        label.setFillParent(true);

        addActor(image);
        // Added after the image, so the text draws over the box.
        addActor(label);
    }
}

/*
 * Draws a scene2d actor as a filled rectangle with a diagonal cyan gradient by pausing the stage
 * batch and using its own ShapeRenderer.
 */
package com.jallavo.twocrazyballs;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;

class RectangleActor extends Actor {

    boolean projectionMatrixSet = false;
    private ShapeRenderer shapeRenderer = new ShapeRenderer();

    public RectangleActor() {}

    @Override

    public void draw(Batch batch, float alpha) {

        // The batch must end before the shape renderer begins, and it is restarted at the end so
        // later actors still draw.
        batch.end();

        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        // Resetting the transform on each call keeps the translate below from adding up across
        // frames.
        shapeRenderer.setTransformMatrix(batch.getTransformMatrix());

        shapeRenderer.translate(getX(), getY(), 0);

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(Color.CYAN);

        // Corners run bottom-left, bottom-right, top-right, top-left, so light and dark alternate
        // diagonally; these colours override the CYAN set above.
        shapeRenderer.rect(0, 0, getWidth(), getHeight(),
                new Color(0.8784314f, 1f, 1f, 1f), new Color(0.050980393f, 0.59607846f, 0.7294118f, 1f),
                new Color(0.8784314f, 1f, 1f, 1f), new Color(0.050980393f, 0.59607846f, 0.7294118f, 1f));

        shapeRenderer.end();

        batch.begin();
    }
}

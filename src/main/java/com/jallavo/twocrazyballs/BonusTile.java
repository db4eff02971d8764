/*
 * Represents a falling tile that holds an animated gem for types 1 and 2, a do-not-touch marker
 * for types 3 and 4, or nothing for type 0. The game calls move each frame to scroll it down and
 * tests ball overlap with isColliding or isCollidingSmall. After setPointCollected it drives
 * animateGoldenBall, which shrinks the gem toward a target point and then bumps the shared
 * GameScreen.bonusTilesCount once.
 */
package com.jallavo.twocrazyballs;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;

public class BonusTile {

    public static final float WIDTH = 90, HEIGHT = 100;
    public static final float COLLISION_RADIUS = 45;
    public static final float POINT_COLLECTION_SPEED = 60;

    private float x = 0, y = 0;
    private int type;

    private Rectangle collisionRectangle;
    private Rectangle gemRectangle;
    private Circle collisionCircle;

    private boolean pointCollected;
    private boolean pointAdded;
    /**
     * Stays true until the first animateGoldenBall call has captured its start offset and size.
     */
    private boolean firstTimeAnimation;

    private TextureRegion gemTexture;
    private TextureRegion doNotTouchTexture;

    private Animation<TextureRegion> animation;
    public final int GEM_WIDTH = 254;
    public final int GEM_HEIGHT = 218;
    public final float FRAME_DURATION = 0.25f;
    private float animationTimer = 0;

    private float xDiff;    //Animation effect variables
    private float yDiff;
    private float wDiff;
    private float hDiff;

    private Color RECTANGLE_COLOR = new Color(GameScreen.bgColor);

    public BonusTile(float x, float y, int type, TwoCrazyBallsGame game, TextureAtlas playAtlas) {

        gemTexture = playAtlas.findRegion("goldengem");
        doNotTouchTexture = playAtlas.findRegion("donottouch");

        this.x = x;
        this.y = y;
        this.type = type;

        // Only the local copy moves, so the shapes sit one WIDTH to the right while getX still
        // returns the x passed in.
        if (type == 2 || type == 4)
            x += WIDTH;

        float width, radius;

        if (type == 0) {
            width = 0;
            radius = 0;
        } else {
            width = WIDTH;
            radius = COLLISION_RADIUS;
        }

        collisionRectangle = new Rectangle(x, y, width, HEIGHT);
        // The gem area is inset 10 on each side, so a 90 by 100 tile gives a 70 by 80 gem
        // rectangle.
        gemRectangle = new Rectangle(x + 10, y + 10, width - 20, HEIGHT - 20);
        collisionCircle = new Circle(x + COLLISION_RADIUS, y + 50, radius);

        pointCollected = false;
        pointAdded = false;
        firstTimeAnimation = true;

        TextureRegion[][] gemTextureRegions = new TextureRegion(gemTexture).split(GEM_WIDTH, GEM_HEIGHT);

        // Loops cells 0 and 2 of the first row of 254 by 218 cells; cell 2 is listed twice, so it
        // shows for 0.5 s of each 0.75 s cycle.
        animation = new Animation<TextureRegion>(FRAME_DURATION, gemTextureRegions[0][0], gemTextureRegions[0][2], gemTextureRegions[0][2]);
        animation.setPlayMode(Animation.PlayMode.LOOP);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;

        // Only type 0 resizes the shapes; switching to another type keeps their current sizes.
        if (type == 0) {
            collisionRectangle.setWidth(0);
            collisionCircle.setRadius(0);
            gemRectangle.setWidth(0);
        }
    }

    public void move(float speedPerSecond, float delta) {
        animationTimer += delta;
        y -= speedPerSecond * delta;

        // The full rectangle always follows the tile, so isColliding keeps tracking the tile after
        // the gem has flown off.
        collisionRectangle.setY(y);
        if (!pointCollected) {                  //Once collected, the gem no longer follows the tile
            collisionCircle.setY(y + 50);
            gemRectangle.setY(y + 10);
        }
    }

    public void drawDebug(ShapeRenderer renderer) {
        // Fills the collision area with the background colour and opens and closes the renderer
        // itself, so call it outside any begin/end pair.
        if (type != 0) {
            renderer.begin(ShapeRenderer.ShapeType.Filled);
            renderer.setColor(GameScreen.bgColor);
            renderer.rect(collisionRectangle.getX(), collisionRectangle.getY(), collisionRectangle.getWidth(), collisionRectangle.getHeight());
            renderer.end();
        }
    }

    public boolean isColliding(Ball ball) {
        return Intersector.overlaps(ball.getCollisionCircle(), collisionRectangle);
    }

    /**
     * A ball must reach further in to touch this inset area than for isColliding; after collection
     * this rectangle follows the animation, not the tile.
     */
    public boolean isCollidingSmall(Ball ball) {
        return Intersector.overlaps(ball.getCollisionCircle(), gemRectangle);
    }

    public boolean isPointCollected() {
        return pointCollected;
    }

    public void setPointCollected() {
        pointCollected = true;
    }

    public void animateGoldenBall(float x, float y, float delta) {

        if (firstTimeAnimation) { //Set these variables only once
            // The target from the first call fixes the direction of travel, and later x and y
            // values are ignored.
            xDiff = x - gemRectangle.x;
            yDiff = y - gemRectangle.y;
            wDiff = gemRectangle.width;
            hDiff = gemRectangle.height;

            firstTimeAnimation = false;
        }

        if ((int) gemRectangle.width > 0) {
            // Each call moves 2*delta of the captured offset and shrinks by 2*delta of the
            // starting size, so the gem arrives after about half a second of summed delta. At 60
            // frames per second a 70 wide gem loses about 2.3 per frame.
            gemRectangle.x += xDiff * 2 * delta;
            gemRectangle.y += yDiff * 2 * delta;
            gemRectangle.width -= wDiff * 2 * delta;
            gemRectangle.height -= hDiff * 2 * delta;
        } else {
            // pointAdded stops later calls, made after the gem has vanished, from counting it
            // again.
            if (!pointAdded) {
                GameScreen.bonusTilesCount++;
                pointAdded = true;
            }
        }
    }

    public void draw(SpriteBatch batch) {
        // Nothing is drawn for type 0 or once the gem is under one unit wide. The batch is begun
        // here, so callers must not already have it open.
        if (type != 0 && (int) gemRectangle.width > 0) {
            TextureRegion currentFrame = animation.getKeyFrame(animationTimer);
            batch.begin();
            if (type <= 2) {
                // The gem frame is drawn 5 units in from the top and bottom of the gem rectangle.
                batch.draw(currentFrame, gemRectangle.x, gemRectangle.y + 5, gemRectangle.width, gemRectangle.height - 10);
            } else {
                batch.draw(doNotTouchTexture, gemRectangle.x, gemRectangle.y, gemRectangle.width, gemRectangle.height);
            }
            batch.end();
        }
    }
}

package com.jallavo.twocrazyballs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;

public class Ball {

    public final  float FRAME_DURATION = 0.05F;
    public final  int BALL_WIDTH = 50;
    public final  int BALL_HEIGHT = 50;
    private static final float COLLISION_RADIUS = 22.5f;
    private float x = 0, y = 0;  // Ball's position
    char currentPosition;
    private float animationTimer = 0f;  // Timer for animation frames

    private Circle collisionCircle;
    TextureRegion texture;
    Preferences prefs;
    private Animation<TextureRegion> animation;  // Animation of the selected ball's frames

    private int currentBall;

    // Constructor to initialize the ball with position
    public Ball(float x, float y, char currentPosition, TwoCrazyBallsGame game, Texture ballsMap) {
        this.x = x;
        this.y = y;
        this.currentPosition = currentPosition;
        // 17.5 is smaller than the 22.5 draw radius, so contacts register only after visible
        // overlap.
        this.collisionCircle = new Circle(x, y, 17.5f);  // Hit circle is smaller than the drawn ball
        this.texture = new TextureRegion(ballsMap);
        prefs = Gdx.app.getPreferences("GamePrefs");
        this.currentBall = prefs.getInteger("currentBall",0);

        // Cuts the sheet into 50x50 frames. Each row is one ball style, and each column is one
        // animation frame.
        TextureRegion[][] frames = new TextureRegion(texture).split(BALL_WIDTH, BALL_HEIGHT);
        // The saved currentBall must be a valid row index of the sheet, or this lookup throws. A
        // row of 4 frames at 0.05 s each loops every 0.2 s.
        this.animation = new Animation<>(FRAME_DURATION,frames[this.currentBall] );
        this.animation.setPlayMode(Animation.PlayMode.LOOP);
    }

    // Get the collision circle for detecting collisions
    public Circle getCollisionCircle() {
        return collisionCircle;
    }

    // Method to set the ball's position
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        updateCollisionCircle();
    }

    // Draw the collision circle (for debugging purposes)
    public void drawDebug(ShapeRenderer shapeRenderer) {
        shapeRenderer.circle(collisionCircle.x, collisionCircle.y, collisionCircle.radius);
    }
    public void update(float deltaTime) {
        // The timer grows without reset; LOOP mode wraps it onto the frame sequence.
        animationTimer += deltaTime;  // Accumulate the time for animation frame change
    }

    // Draw the ball using the current animation frame
    public void draw(Batch batch) {
        TextureRegion currentFrame = animation.getKeyFrame(animationTimer);
        batch.begin();

        // Adjust the x, y to center the drawn texture on the collision circle:
        float drawX = collisionCircle.x - COLLISION_RADIUS;
        float drawY = collisionCircle.y - COLLISION_RADIUS;

        // Drawn at 45x45 (2 × 22.5) rather than the 50x50 source frame, scaled around the circle's
        // center.
        batch.draw(currentFrame, drawX, drawY, COLLISION_RADIUS * 2, COLLISION_RADIUS * 2);
        batch.end();
    }

    public float getY() {
        return y;
    }


    public float getX() {
        return x;
    }

    // Update the collision circle's position to match the ball's position
    private void updateCollisionCircle() {
        collisionCircle.setX(x);
        collisionCircle.setY(y);
    }


    /**
     * Jumps 90 units between the left and right lanes. Any position other than 'l' or 'r' leaves x
     * unchanged, but the circle is still resynced.
     */
    public void switchPosition() {
        if (this.currentPosition == 'l') {
            x = x + 90f;
            currentPosition = 'r';
        } else if (this.currentPosition == 'r') {
            x = x - 90f;
            currentPosition = 'l';
        }
        updateCollisionCircle();
    }
}

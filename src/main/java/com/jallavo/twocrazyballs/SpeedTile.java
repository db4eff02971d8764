/*
 * Represents a scrolling tile that shows a plus or minus five or ten sign, chosen by speedType.
 * Type places it, with 2 as the right slot and 0 as an empty slot. Callers move it each frame,
 * test ball overlap with isColliding, and call setHandled once it has been applied so that it is
 * no longer drawn.
 */
package com.jallavo.twocrazyballs;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;

/**
 * 
 * Class that represents the speed tile object
 * 
 *
 */

public class SpeedTile {

	public static final float WIDTH = 90, HEIGHT = 100;
	private static final float COLLISION_RADIUS = 30;

	private float x = 0, y = 0;
	private int type;
	private int speedType;
	TwoCrazyBallsGame game;
	
	private TextureRegion speedTileTexture;
	private Rectangle collisionRectangle;
	private Circle collisionCircle;

	private boolean handled;

	public SpeedTile(float x, float y, int type, int speedType,
			TwoCrazyBallsGame game, TextureAtlas playAtlas) {

		this.x = x;
		this.y = y;
		this.type = type;
		this.speedType = speedType;
		this.game = game;

		// Only the local x moves, so getX keeps the value passed in while the shapes sit one WIDTH
		// to the right.
		if (type == 2)
			x += WIDTH;

		float width, radius;

		// Type 0 gets zero-size shapes at its corner, which no ball in the lane reaches.
		if (type == 0) {
			width = 0;
			radius = 0;
		} else {
			width = WIDTH;
			radius = COLLISION_RADIUS;
		}

		collisionRectangle = new Rectangle(x, y, width, type == 0 ? 0 : HEIGHT);
		// The circle is centred on the tile, 45 across and 50 up from its corner; isColliding uses
		// only the rectangle.
		collisionCircle = new Circle(x + WIDTH / 2, y + HEIGHT / 2, radius);
		handled = false;

		setTexture(playAtlas);
	}

	private void setTexture(TextureAtlas playAtlas) {
		// speedType 1 and 3 pick the minus signs and 2 and 4 the plus signs, for five and ten
		// respectively.
		switch (speedType) {
		case 1:
			speedTileTexture = playAtlas.findRegion("minus_five");
			break;

		case 2:
			speedTileTexture = playAtlas.findRegion("plus_five");
			break;

		case 3:
			speedTileTexture = playAtlas.findRegion("minus_ten");
			break;

		case 4:
			speedTileTexture = playAtlas.findRegion("plus_ten");
			break;
		}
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

	public void move(float speedPerSecond, float delta) {
		y -= speedPerSecond * delta;

		collisionRectangle.setY(y);
		collisionCircle.setY(y + HEIGHT / 2);
	}

	public void draw(SpriteBatch batch) {
		// The texture is drawn at its own size at the rectangle corner. The batch is begun here,
		// so it must not already be open.
		if (type != 0 && !handled) {
			batch.begin();
			batch.draw(speedTileTexture, collisionRectangle.x,
					collisionRectangle.y);
			batch.end();
		}
	}

	/**
	 * Overlap is still reported after setHandled, so callers check isHandled to apply a tile only
	 * once.
	 */
	public boolean isColliding(Ball ball) {
		return Intersector.overlaps(ball.getCollisionCircle(),
				collisionRectangle);
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled() {
		handled = true;
	}

	public int getSpeedType() {
		return speedType;
	}
	
}

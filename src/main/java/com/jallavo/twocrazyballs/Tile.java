/*
 * Holds a tile's position, type and collision rectangle. move shifts both down each frame,
 * isColliding tests a ball's circle against the rectangle, and drawDebug outlines it.
 */
package com.jallavo.twocrazyballs;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;

public class Tile {

	public static final float HEIGHT = 100.0F;
	public static final float WIDTH = 90.0F;

	private float x = 0;
	private float y = 0;
	private int type;
	private Rectangle collisionRectangle;
	public boolean collidable;

	//constructor
	public Tile(float x, float y, int type) {
		this.x = x;
		this.y = y;
		this.type = type;
		switch (type) {
		case 2:
			// Only the parameter shifts, so a type 2 rectangle starts one WIDTH right of the
			// stored x; for example, x 0 puts it at 90.
			x += WIDTH;
			break;
		}
		collisionRectangle = new Rectangle(x, y, (type == 3 || type == 4) ? 0 : WIDTH, HEIGHT);
		collidable = true;
	}

	//getters
	public float getX(){
		return x;
	}

	public float getY(){
		return y;
	}

	public int getType(){
		return type;
	}
	
	//setter
	public void setType(int type) {
		this.type = type;
		// Only types 3 and 4 rebuild the rectangle, at the stored x and current y; other types
		// keep the previous one.
		switch (type) {
		case 3:
			//FALL THROUGH
		case 4:
			collisionRectangle = new Rectangle(x, y, 0, HEIGHT);
			break;
		}
	}
		
	public void move(float speed, float delta) {
		// The distance is speed times frame delta; for example, 200 × 0.05 lowers y by 10.
		y -= speed * delta;
		collisionRectangle.setY(y);
	}

	//draw itself
	public void drawDebug(ShapeRenderer shapeRenderer) {
		if (type != 3 && type != 4) {
			shapeRenderer.rect(collisionRectangle.getX(), collisionRectangle.getY(),
					collisionRectangle.getWidth(), collisionRectangle.getHeight());
		}
	}

	//behaves the same for every type of tile
	public boolean isColliding(Ball ball) {
		if (!collidable) {
			return false;
		}
		return Intersector.overlaps(ball.getCollisionCircle(), collisionRectangle);
	}

	public void setCollidable(boolean collidable) {
		this.collidable = collidable;
	}
}

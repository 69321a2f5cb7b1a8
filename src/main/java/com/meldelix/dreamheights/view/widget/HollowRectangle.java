/*
 * Builds an unfilled rectangle outline as an entity whose four children are coloured lines along
 * the given edges. Both constructors pass the edge values to drawLines, which traces the left,
 * top, right and bottom edges in turn, each line starting where the previous one ended.
 */
package com.meldelix.dreamheights.view.widget;

import android.graphics.Rect;
import android.graphics.RectF;

import com.meldelix.dreamheights.DreamheightsActivity;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Line;
import org.andengine.util.color.Color;

/**
 * Hollow rectangle that draws a rectangle border.
 */
public class HollowRectangle extends Entity
{
	public HollowRectangle(Rect rect, Color x_color)
	{
		// Integer Rect edges widen to float here, and the lines use the rect's own coordinates, so
		// the outline is placed relative to this entity.
		drawLines(rect.left, rect.top, rect.right, rect.bottom, x_color);
	}

	public HollowRectangle(RectF rect, Color x_color)
	{
		drawLines(rect.left, rect.top, rect.right, rect.bottom, x_color);
	}

	/**
	 * For left 0, top 0, right 10 and bottom 5, the lines run (0,5)-(0,0), (0,0)-(10,0),
	 * (10,0)-(10,5) and (10,5)-(0,5).
	 */
	private void drawLines(float x_left, float x_top, float x_right, float x_bottom, Color x_color)
	{	
		Line line = new Line(x_left, x_bottom, x_left, x_top, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		line.setColor(x_color);
		attachChild(line);
		
		line = new Line(x_left, x_top, x_right, x_top, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		line.setColor(x_color);
		attachChild(line);
		
		line = new Line(x_right, x_top, x_right, x_bottom, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		line.setColor(x_color);
		attachChild(line);
		
		line = new Line(x_right, x_bottom, x_left, x_bottom, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		line.setColor(x_color);
		attachChild(line);
	}
}

/*
 * ImageView that stores the coordinates of each initial touch in point and asks for a redraw;
 * onDraw draws only the image.
 */
package com.velleto.findthedifferences;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TouchImage extends ImageView{

	Paint paint = new Paint();
	Point point = new Point();
	public TouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			point.x = ev.getX();
			point.y = ev.getY();
			invalidate();
		}
		
		// Returning true for every action keeps later move and up events coming to this view, even
		// though only ACTION_DOWN is recorded.
		return true;
	}

	class Point
	{
		float x;
		float y;
	}
}

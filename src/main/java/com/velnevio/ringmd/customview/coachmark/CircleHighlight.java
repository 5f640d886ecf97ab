/*
 * A highlight that, after the base drawing, fills a circle at the inherited center whose radius is
 * half the inherited width as read when the object is built.
 */
package com.velnevio.ringmd.customview.coachmark;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class CircleHighlight extends Highlight {
	
	private int radius;

	public CircleHighlight(View target, int placement, String text) {
		super(target, placement, text);
		radius = width / 2;
	}
	
	@Override
	void draw(Canvas canvas, Paint fillPaint, Paint borderPaint, Paint textPaint) {
		super.draw(canvas, fillPaint, borderPaint, textPaint);
		
		canvas.drawCircle(center.x, center.y, radius, fillPaint);
	}
}

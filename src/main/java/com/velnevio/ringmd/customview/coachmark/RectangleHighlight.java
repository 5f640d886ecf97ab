/*
 * Highlight drawn as a rectangular hole over the view's exact bounds, with no gap, and rounded
 * corners when a radius is given.
 */
package com.velnevio.ringmd.customview.coachmark;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.view.View;

public class RectangleHighlight extends Highlight {
    private int cornerRadius = 0;

    public RectangleHighlight(View view, int cornerRadius, String description) {
        super(view, 0, description);
        this.cornerRadius = cornerRadius;
    }

    @Override
    void draw(Canvas canvas, Paint highlightPaint, Paint textPaint, Paint pathPaint) {
        super.draw(canvas, highlightPaint, textPaint, pathPaint);
        // The corner effect goes on the shared paint only for this rectangle and is removed
        // afterwards, so it does not carry over to later drawing with the same paint.
        highlightPaint.setPathEffect(new CornerPathEffect(cornerRadius));
        canvas.drawRect(left, top, right, bottom, highlightPaint);
        highlightPaint.setPathEffect(null);
    }
}

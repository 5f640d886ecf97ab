/*
 * Holds the screen bounds of one view, widened by a gap on every side, plus its description text
 * split into lines. Coordinates are taken once in the constructor from the view's screen position,
 * so later moves of the view are not followed. CoachMarkView reads the bounds to place the
 * description, then stores the chosen description rectangle and path through the setters; draw
 * needs both set first.
 */
package com.velnevio.ringmd.customview.coachmark;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import app.util.ViewUtils;

/**
 * Highlight item containing one view and short description text for it.
 */
public abstract class Highlight {
    int top;
    int left;
    int width;
    int height;
    int bottom;
    int right;
    Point center;

    private Rect highlightRect; // rectangle containing the highlighted view
    Rect descriptionRect; // rectangle containing the description text
    protected Path path; // path between view and description

    private String description;
    protected String[] lines;

    Highlight(View view, int gap, String description) {
        initCoordinate(view, gap);
        initDescription(description);
    }

    /**
     * Adds lineHeight before drawing the first line, so y acts as the top of the text block: with
     * line height 16 and y 100, the baselines are 116, 132 and so on.
     */
    private void drawMultilineText(String[] lines, int x, int y, Paint paint, Canvas canvas) {
        int lineHeight = ViewUtils.getLineHeight(paint);
        int deltaY = 0;
        for (String line : lines) {
            canvas.drawText(line, x, y + deltaY + lineHeight, paint);
            deltaY += lineHeight;
        }
    }

    /**
     * Widens the view's screen rectangle by gap on each side: a view at (50, 200) sized 100 by 40
     * with gap 10 gives left 40, top 190, width 120, height 60, right 160, bottom 250.
     */
    private void initCoordinate(View view, int gap) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);

        left = loc[0] - gap;
        top = loc[1] - gap;
        width = view.getWidth() + gap * 2;
        height = view.getHeight() + gap * 2;
        right = left + width;
        bottom = top + height;
        center = new Point(left + width / 2, top + height / 2);

        highlightRect = new Rect(left, top, right, bottom);
    }

    private void initDescription(String description) {
        this.description = description;
        // Each newline starts a separate drawn line.
        lines = description.split("\n"); // support for multiple line text
    }

    int getLeft() {
        return left;
    }

    int getTop() {
        return top;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    Point getCenter() {
        return center;
    }

    int getBottom() {
        return bottom;
    }

    int getRight() {
        return right;
    }

    String getDescription() {
        return description;
    }

    Rect getHighlightRect() {
        return highlightRect;
    }

    /**
     * Draws the text from the description rectangle's top-left corner, then the connecting path.
     */
    void draw(Canvas canvas, Paint highlightPaint, Paint textPaint, Paint pathPaint) {
        drawMultilineText(lines, descriptionRect.left, descriptionRect.top, textPaint, canvas);
        canvas.drawPath(path, pathPaint);
    }

    void setPath(Path path) {
        this.path = path;
    }

    void setDescriptionRect(Rect descriptionRect) {
        this.descriptionRect = descriptionRect;
    }
}

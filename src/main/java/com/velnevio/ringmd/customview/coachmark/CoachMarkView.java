/*
 * Draws a full-screen dimmed overlay with see-through holes around chosen views, a text
 * description beside each hole, a line joining each pair, and a hint string in the middle. Callers
 * pass highlights to setHighlights, which sorts them, then call show. Show detaches the view from
 * any old parent, runs prepare to place every description and path, and adds the view to the new
 * parent. Placement shares the usedSpaces list: highlight areas go in first, then each placed
 * description, so later descriptions avoid earlier ones. A click or the back key calls
 * removeFromParent, and the detach that follows releases the bitmap and list unless the moving
 * flag is set.
 */
package com.velnevio.ringmd.customview.coachmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.util.FontManager;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.evideodoc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Overlay view that shows highlights with their descriptions.
 * Provides functionality for showing and hiding coach marks.
 */
public class CoachMarkView extends View {

    /**
     * Gets true after a successful show, and false after removeFromParent actually removes the
     * view from a ViewGroup parent.
     */
    public interface CoachMarkListener {
        void onVisibilityChanged(boolean show);
    }

    private Paint highlightPaint;
    private Paint textPaint;
    private Paint centerHintTextPaint;
    private Paint pathPaint;

    private Rect oneLineBounds;
    private Rect centerHintBounds;
    private String centerHint;

    /**
     * Display size in pixels, read once in init; used as the placement bounds and as the size of
     * the offscreen bitmap.
     */
    private int SCREEN_W;
    private int SCREEN_H;

    private int MIN_DISTANCE; // min distance between highlight and description
    private int DELTA; // small addend to tune occupied position
    private int TEXT_MARGIN; // space between text with highlighted area

    private List<Highlight> highlights = new ArrayList<>();
    /**
     * Screen areas already taken. Prepare fills it with the highlight areas before any description
     * is placed, and arrangeDescription appends each description rectangle it accepts.
     */
    private List<Rect> usedSpaces = new ArrayList<>();

    private CoachMarkListener eventListener;

    /**
     * True only while show detaches the view from its old parent, so onDetachedFromWindow skips
     * release and the view can be added again.
     */
    private boolean moving;

    /**
     * Offscreen layer that takes the dim colour and the holes. The CLEAR highlight paint erases
     * pixels here rather than on the view's own canvas, and the finished layer is then copied to
     * the screen.
     */
    private Bitmap highlightBitmap;
    private Canvas highlightCanvas;

    public CoachMarkView(Context context) {
        super(context);
        init();
    }

    public CoachMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoachMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Pulls a description rectangle back on screen when an edge leaves the display, keeping its
     * size and lining the offending edge up with the same edge of the highlight. Example with
     * SCREEN_H 1000, a 60-tall rectangle at top 960 and a highlight bottom of 900: bottom becomes
     * 900 and top 840. The four checks run in order, so a later one may move the rectangle again.
     */
    private void adjustPosition(Rect rect, Highlight highlight) {
        if (rect.top < 0) {
            int h = rect.height();
            rect.top = highlight.getTop();
            rect.bottom = rect.top + h;
        }
        if (rect.bottom > SCREEN_H) {
            int h = rect.height();
            rect.bottom = highlight.getBottom();
            rect.top = rect.bottom - h;
        }
        if (rect.left < 0) {
            int w = rect.width();
            rect.left = highlight.getLeft();
            rect.right = rect.left + w;
        }
        if (rect.right > SCREEN_W) {
            int w = rect.width();
            rect.right = highlight.getRight();
            rect.left = rect.right - w;
        }
    }

    /**
     * Compares tops when they differ and lefts when they are equal, so rows come top to bottom and
     * items in one row left to right.
     */
    private Comparator<Highlight> highlightDescriptorComparator = new Comparator<Highlight>() {
        @Override
        public int compare(Highlight one, Highlight two) {
            int one_value = one.getTop() != two.getTop() ? one.getTop() : one.getLeft();
            int two_value = one.getTop() != two.getTop() ? two.getTop() : two.getLeft();
            return one_value - two_value;
        }
    };

    /**
     * Tries four sides in fixed order: below, left, above, right. A side is tried only if the gap
     * between the highlight and that screen edge holds MIN_DISTANCE plus the text size. Each loop
     * pass pushes the candidates i pixels further out, with i growing by DELTA up to SCREEN_W. The
     * first candidate that, after adjustPosition, overlaps no used space is recorded in usedSpaces
     * and returned; null means no candidate fitted.
     */
    private Rect arrangeDescription(Highlight highlight) {
        Rect rect = null;
        int[] wh = ViewUtils.measureText(highlight.getDescription(), textPaint);
        int w = wh[0];
        int h = wh[1];

        rect = new Rect();
        // One Rect object is overwritten for every candidate and is added to usedSpaces only when
        // it is returned.
        for (int i = 0; i < SCREEN_W; i += DELTA) {
            // below the highlight
            if (SCREEN_H - highlight.getBottom() >= MIN_DISTANCE + h) {
                rect.top = highlight.getBottom() + MIN_DISTANCE + i;
                // Centres the text horizontally on the highlight: with left 100, width 80 and text
                // width 200, left becomes 100 - (200 - 80) / 2 = 40.
                rect.left = (int) (highlight.getLeft() - (w - highlight.getWidth()) / 2);
                rect.right = rect.left + w;
                rect.bottom = rect.top + h;
                adjustPosition(rect, highlight);
                if (checkSpace(rect)) {
                    usedSpaces.add(rect);
                    return rect;
                }
            }

            // left
            if (highlight.getLeft() >= MIN_DISTANCE + w) {
                rect.left = highlight.getLeft() - MIN_DISTANCE - w - i;
                rect.top = (int) (highlight.getTop() - (h - highlight.getHeight()) / 2);
                rect.right = rect.left + w;
                rect.bottom = rect.top + h;
                adjustPosition(rect, highlight);
                if (checkSpace(rect)) {
                    usedSpaces.add(rect);
                    return rect;
                }
            }

            // above the highlight
            if (highlight.getTop() >= MIN_DISTANCE + h) {
                rect.top = highlight.getTop() - MIN_DISTANCE - h - i;
                rect.left = (int) (highlight.getLeft() - (w - highlight.getWidth()) / 2);
                rect.right = rect.left + w;
                rect.bottom = rect.top + h;
                adjustPosition(rect, highlight);
                if (checkSpace(rect)) {
                    usedSpaces.add(rect);
                    return rect;
                }
            }

            // right
            if (SCREEN_W - highlight.getRight() >= MIN_DISTANCE + w) {
                rect.left = highlight.getRight() + MIN_DISTANCE + i;
                rect.top = (int) (highlight.getTop() - (h - highlight.getHeight()) / 2);
                rect.right = rect.left + w;
                rect.bottom = rect.top + h;
                adjustPosition(rect, highlight);
                if (checkSpace(rect)) {
                    usedSpaces.add(rect);
                    return rect;
                }
            }
        }
        return null;
    }

    /**
     * Builds one straight segment between the description and the highlight, chosen by the side
     * the description lies on. Each later test overwrites points set by an earlier one, so the
     * last matching side wins: a description both above and to the left ends up joined vertically.
     * The shared coordinate is the centre of whichever rectangle is smaller on that axis, and
     * TEXT_MARGIN keeps the line end clear of the text.
     */
    private Path arrangePath(Highlight highlight) {
        Rect descRect = highlight.descriptionRect;
        Rect hightRect = highlight.getHighlightRect();

        Path path = new Path();
        Point onDesc = new Point();
        Point onHight = new Point();

        if (descRect.right < hightRect.left) {
            onDesc.x = descRect.right + TEXT_MARGIN;
            onHight.x = hightRect.left;
            onDesc.y = onHight.y = descRect.height() < hightRect.height() ? descRect.centerY() : hightRect.centerY();
        }
        if (descRect.bottom < hightRect.top) {
            onDesc.y = descRect.bottom + TEXT_MARGIN;
            onHight.y = hightRect.top;
            onDesc.x = onHight.x = descRect.width() < hightRect.width() ? descRect.centerX() : hightRect.centerX();
        }
        if (descRect.left > hightRect.right) {
            onDesc.x = hightRect.right;
            onHight.x = descRect.left - TEXT_MARGIN;
            onDesc.y = onHight.y = descRect.height() < hightRect.height() ? descRect.centerY() : hightRect.centerY();
        }
        if (descRect.top > hightRect.bottom) {
            onDesc.y = hightRect.bottom;
            onHight.y = descRect.top - TEXT_MARGIN;
            onDesc.x = onHight.x = descRect.width() < hightRect.width() ? descRect.centerX() : hightRect.centerX();
        }

        path.moveTo(onDesc.x, onDesc.y);
        path.lineTo(onHight.x, onHight.y);

        return path;
    }

    /**
     * Returns false as soon as the rectangle overlaps any used space, including the highlight
     * areas themselves.
     */
    private boolean checkSpace(Rect rect) {
        for (Rect ur : usedSpaces) {
            if (isOverlap(ur, rect)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads display metrics and the hint string, builds the paints and the display-sized bitmap,
     * and makes any click on the overlay dismiss it.
     */
    private void init() {
        setWillNotDraw(false);
        centerHint = getContext().getString(R.string.coachmark_center_hint);
        int gap = ViewUtils.dpToPx(getContext(), 40.0f);
        MIN_DISTANCE = gap;
        DELTA = ViewUtils.dpToPx(getContext(), 20.0f);
        TEXT_MARGIN = ViewUtils.dpToPx(getContext(), 5.0f);
        SCREEN_W = getContext().getResources().getDisplayMetrics().widthPixels;
        SCREEN_H = getContext().getResources().getDisplayMetrics().heightPixels;

        highlightPaint = new Paint();
        highlightPaint.setColor(0xffffff);
        // CLEAR mode makes every shape drawn with this paint erase the layer's pixels, which turns
        // highlight shapes into holes.
        highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        highlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        textPaint = new TextPaint();
        textPaint.setColor(0xffffffff);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(ViewUtils.dpToPx(getContext(), 12.0f));
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        FontManager.INSTANCE.applyFontToPaint(getContext(),textPaint,"OpenSans-Semibold.ttf");

        centerHintTextPaint = new TextPaint();
        centerHintTextPaint.setColor(ResourceHelper.getColorCompat(getResources(),R.color.coach_mark_hint_color));
        centerHintTextPaint.setStyle(Paint.Style.FILL);
        centerHintTextPaint.setTextSize(ViewUtils.dpToPx(getContext(), 12.0f));
        centerHintTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        FontManager.INSTANCE.applyFontToPaint(getContext(),centerHintTextPaint,"OpenSans-Semibold.ttf");

        pathPaint = new Paint();
        pathPaint.setColor(0xffffffff);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), 1.5f));
        pathPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        highlightBitmap = Bitmap.createBitmap(SCREEN_W, SCREEN_H, Bitmap.Config.ARGB_8888);
        highlightCanvas = new Canvas(highlightBitmap);

        oneLineBounds = new Rect();
        centerHintBounds = new Rect();
        textPaint.getTextBounds("Ig", 0, 2, oneLineBounds); // height of one text line to make it vertically centered
        centerHintTextPaint.getTextBounds(centerHint, 0, centerHint.length(), centerHintBounds); // bounds of the hint text to center it on screen

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromParent();
            }
        });
    }

    /**
     * Edges that only touch do not count as overlap, because the comparisons are strict.
     */
    private boolean isOverlap(Rect a, Rect b) {
        // if rectangles overlap on both the X-axis and the Y-axis, they intersect
        boolean x_overlap = a.left < b.right && a.right > b.left;
        boolean y_overlap = a.top < b.bottom && a.bottom > b.top;
        return x_overlap && y_overlap;
    }

    /**
     * Pre-calculate descriptions' positions and paths.
     */
    private boolean prepare() {
        // Usedspaces is cleared and refilled on each call, so a repeated show starts from the
        // current highlights only. The loop stops at the first description that cannot be placed,
        // leaving earlier highlights with their rectangles already set.
        usedSpaces.clear();
        updateUsedSpaces();
        for (Highlight highlight : highlights) {
            Rect rect = arrangeDescription(highlight);
            if (rect == null) {
                return false;
            }
            highlight.setDescriptionRect(rect);

            Path path = arrangePath(highlight);
            if (path == null) {
                return false;
            }
            highlight.setPath(path);
        }
        return true;
    }

    /**
     * Runs on every detach, including removeFromParent, except the one show makes before re-adding
     * the view. It clears the list passed to setHighlights
     * and recycles the bitmap, so this instance cannot be drawn again.
     */
    private void release() {
        highlights.clear();
        highlights = null;
        highlightPaint = null;

        highlightCanvas.setBitmap(null);
        if (!highlightBitmap.isRecycled()) {
            highlightBitmap.recycle();
        }
        highlightBitmap = null;
    }

    private void updateUsedSpaces() {
        for (Highlight highlight : highlights) {
            // Same bounds as the highlight rectangle built in Highlight, so the gap around the
            // view is also kept free.
            Rect rect = new Rect(highlight.getLeft(), highlight.getTop(), highlight.getLeft() + highlight.getWidth(), highlight.getTop() + highlight.getHeight());
            usedSpaces.add(rect);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Moving is true only during the removeFromParent call that show makes.
        if (!moving) {
            release();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layer is cleared each frame before the dim colour goes on, so holes from earlier
        // frames do not remain; with no highlights it stays transparent and only the hint is
        // drawn.
        highlightBitmap.eraseColor(Color.TRANSPARENT);
        if(!highlights.isEmpty()) {
            // Semi-transparent black over the whole layer; each highlight then draws its text, its
            // line and, in subclasses, its hole on top.
            highlightCanvas.drawColor(0xbb000000);
            for (Highlight highlight : highlights) {
                highlight.draw(highlightCanvas, highlightPaint, textPaint, pathPaint);
            }
        }
        canvas.drawBitmap(highlightBitmap, 0, 0, null);
        // Centres the hint with bounds measured once in init; the y value is used as the text
        // baseline, so the glyphs sit above it.
        canvas.drawText(centerHint, (canvas.getWidth()-centerHintBounds.width())/2, (canvas.getHeight()-centerHintBounds.height())/2, centerHintTextPaint);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key's release is consumed; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            removeFromParent();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Hides coach mark and informs the listener about its state change.
     */
    public void removeFromParent() {
        // With no ViewGroup parent nothing happens and the listener is not called.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
            if (eventListener != null) {
                eventListener.onVisibilityChanged(false);
            }
        }
    }

    public void setEventListener(CoachMarkListener listener) {
        this.eventListener = listener;
    }

    /**
     * Highlights list with sorted by coordinates: top-to-bottom and left-to-right.
     */
    public void setHighlights(List<Highlight> highlights) {
        // Keeps the caller's list itself and sorts it in place, so the caller sees the new order,
        // and release later clears this same list.
        this.highlights = highlights;
        Collections.sort(highlights, highlightDescriptorComparator);
    }

    /**
     * Shows coach mark overlaying. Adds it to the given parent.
     * @param parent     parent to add the CoachMark
     * @return TRUE if coach mark shown successfully, otherwise FALSE.
     */
    public boolean show(ViewGroup parent) {
        // A null parent returns false and leaves the current state as it is.
        if (parent == null) {
            return false;
        } else {
            // Detaching from any current parent first lets one instance move between parents, and
            // the moving flag keeps that detach from releasing resources. The listener gets false
            // here if the view was attached.
            moving = true;
            removeFromParent();
            moving = false;
        }
        // If any description cannot be placed, the view stays detached and false is returned.
        if (!prepare()) {
            return false;
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bringToFront();
        invalidate();
        if (eventListener != null) {
            eventListener.onVisibilityChanged(true);
        }
        return true;
    }
}

package com.velnevio.ringmd.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ResourceHelper;

/**
 * A RecyclerView item decoration that draws horizontal or vertical divider
 * lines between items.
 */
@SuppressLint("DuplicateDivider")
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL_LIST = LinearLayout.HORIZONTAL;
    public static final int VERTICAL_LIST = LinearLayout.VERTICAL;

    private Drawable mDivider;
    private int mOrientation;
    private int size;

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} for the given orientation.
     *
     * @param context     Current context, it will be used to access resources.
     * @param orientation Divider orientation. Should be {@link #HORIZONTAL_LIST} or
     *                    {@link #VERTICAL_LIST}.
     * @param resId       Resource ID of a drawable to be used as a divider.
     */
    public DividerItemDecoration(Context context, int orientation, @DrawableRes int resId) {
        // One drawable instance is shared by every divider; its bounds are reset before each draw.
        mDivider = ResourceHelper.getDrawableCompat(context.getResources(), resId);
        setOrientation(orientation);
    }

    /**
     * Draws horizontal divider lines between items.
     *
     * @param canvas      The {@link Canvas} to draw onto.
     * @param parent      The {@link RecyclerView} whose children get dividers.
     */
    public void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        // In horizontal lists a divider follows every attached child, the last one included.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            // A positive size overrides the drawable's own thickness.
            final int right = left + (size > 0 ? size : mDivider.getIntrinsicWidth());
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(canvas);
        }
    }

    /**
     * Draws vertical divider lines between items.
     *
     * @param canvas      The {@link Canvas} to draw onto.
     * @param parent      The {@link RecyclerView} whose children get dividers.
     */
    public void drawVertical(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        // The last attached child gets no divider; with one child or none the count is 0 or -1 and
        // nothing is drawn. This is the last visible child, not the last adapter item.
        final int childCount = parent.getChildCount() - 1;

        // Draw divider except after the last item in list
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin, inside the gap reserved by
            // getItemOffsets.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + (size > 0 ? size : mDivider.getIntrinsicHeight());
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(canvas);
        }
    }

    /**
     * Update the bounds for the drawn divider area.
     *
     * @param outRect   The original rectangle that represents the drawn divider
     * @param view      The item view of the recycle view
     * @param parent    The parent view
     * @param state     The state of the recycle view
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            // The reserved gap always uses the drawable's intrinsic size; setSize changes only the
            // drawn thickness.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }

    /**
     * Render the list of divider into the canvas.
     * @param c     Current canvas for drawing
     * @param parent    The parent view
     * @param state     The state of the recycle view
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Ensures that the layout orientation is valid.
     *
     * @param orientation Orientation to be set. Should be one of {@link #HORIZONTAL_LIST} or
     *                    {@link #VERTICAL_LIST}.
     */
    public void setOrientation(int orientation) {
        // Any other value is rejected, including from the constructor.
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }

        mOrientation = orientation;
    }

    /**
     * Sets over write value for height and width of the line depending on the orientation
     * @param size  new height or width of the line
     */
    public void setSize(int size) {
        // Zero or a negative value falls back to the drawable's intrinsic size.
        this.size = size;
    }
}

/*
 * Draws one circle per page of the attached pager, filled for the current page and outlined for
 * the rest. setViewPager records the pager and its current item and subscribes to page changes,
 * which update currentPage and trigger a redraw. The circle count is read from the adapter on
 * every measure and draw, so before a pager with an adapter is attached, only the padding is
 * measured and nothing is drawn.
 */
package com.velnevio.ringmd.customview.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.util.ResourceHelper;

import com.velnevio.ringmd.evideodoc.R;

/**
 * A row of circles, one per page of a ViewPager; the current page's circle is filled and the
 * others are outlined.
 */
public class CirclePageIndicator extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        super(context);
        init();
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        // Sizes scale with density: at density 2 the radius is 8 px and the outline is 2 px wide.
        radius = 4 * density;
        int color = ResourceHelper.getColorCompat(getResources(), R.color.primary);
        fillPaint.setColor(color);
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
    }

    /**
     * The pager's adapter must be set first: its count gives the number of circles.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Read once here, because the listener reports only later selections.
        currentPage = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Circles are 2r wide with 2r gaps between them.
        int count = getCount();
        // With 3 pages and radius 8: (12 - 2) * 8 = 80 px, for three 16 px circles and two 16 px
        // gaps; max stops 0 pages from giving a negative width.
        int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(Math.max(0, 4 * count - 2) * radius);
        // The stroke width is added because the outline extends half a stroke beyond the radius on
        // each side.
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius + strokePaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float step = 4 * radius;
        // Centre of the first circle: in a 100 px wide view with no padding, 3 circles and a step
        // of 32, (100 - 64) / 2 = 18, so the circles sit at 18, 50 and 82.
        float firstX = (getWidth() + getPaddingLeft() - getPaddingRight() - (count - 1) * step) / 2f;
        float y = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * step, y, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }
}

/*
 * Draws a network test as rows of five segmented bars, in either a compact collapsed layout or an
 * expanded layout with separate video and audio rows. Callers push state through setStatus,
 * setStatsVideo, setStatsAudio, setStatsTotal, setStatusText and setTestDuration, and onDraw picks
 * a layout from the current mode. While the status is not final, the draw methods compute live
 * percentages from System.currentTimeMillis against the start times recorded in setStatus, then
 * call invalidate so that frames keep coming and the loading icon keeps spinning. Taps pass
 * through a GestureDetectorCompat to onSingleTapUp, which switches mode when the tap lands on the
 * dots or on the close cross. The view reuses one drawRect and its paints for both drawing and hit
 * testing.
 */
package com.velnevio.ringmd.customview;

import androidx.core.view.GestureDetectorCompat;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.util.FontManager;
import app.util.ResourceHelper;

import com.velnevio.ringmd.evideodoc.R;

/**
 * The view is its own gesture listener, and only onSingleTapUp acts on a gesture; the other
 * callbacks do nothing.
 */
public class TestNetworkView extends View implements GestureDetector.OnGestureListener {

    /**
     * Each segment stands for 100 / BAR_COUNT percent; the partial-segment math in drawBar uses a
     * literal 20, which equals that share only when there are five segments.
     */
    private static final int BAR_COUNT = 5;

    /**
     * The mode decides both the drawing path and the height that onMeasure reports.
     */
    public final static int MODE_COLLAPSED = 0;
    public final static int MODE_EXPANDED = 1;

    /**
     * A test runs from video to audio to final; setStatus stores any int it is given without
     * checking it against these values.
     */
    public final static int STATUS_INIT = 0;
    public final static int STATUS_TESTING_VIDEO = 1;
    public final static int STATUS_TESTING_AUDIO = 2;
    public final static int STATUS_FINAL = 3;

    private Paint barPaint;
    private int barWidth;
    private Rect drawRect = new Rect();

    private GestureDetectorCompat mGestureDetector;

    private int mode = MODE_COLLAPSED;
    private int status = STATUS_INIT;

    private int circleRadius;
    /**
     * Rotation in degrees of the loading icon; drawLoadingIcon lowers it by 2 on each call and
     * wraps it to 359 below zero.
     */
    private int degree;
    private int iconSize;

    private int percentageAudio;
    private int percentageTotal;
    /**
     * Both start times are wall-clock milliseconds; a video start of 0 tells setStatus that the
     * video phase never started.
     */
    private long testStartingTimeAudio;
    private long testStartingTimeVideo;
    private int percentageVideo;

    /**
     * Qualities map 3 to excellent and 2 to acceptable, and any other value to poor, in both
     * colour and text.
     */
    private int qualityAudio;
    private int qualityTotal;
    private int qualityVideo;

    private String statusText;
    private Paint otherPaint;

    /**
     * Durations in milliseconds: the time a live bar takes to go from 0 to 100 percent.
     */
    private int testDurationVideo = 8000;
    private int testDurationAudio = 5000;


    private Paint progressPaint;

    private Paint textPaint;
    private int barHeight;

    private int spacingHorizontal;


    private int spacingVerticalLarge;
    private int spacingVerticalSmall;

    private Drawable testingDrawable;

    private int colorAcceptable;
    private int colorBarBgr;
    private int colorBgr;

    private int colorExcellent;
    private int colorPoor;

    /**
     * Reused on every frame to build the percentage strings without allocating a new builder each
     * time.
     */
    private StringBuilder textBuilder = new StringBuilder();

    private String strExcellentNetwork;
    private String strAcceptableNetwork;
    private String strPoorNetwork;
    private String strExcellent;
    private String strAcceptable;
    private String strPoor;
    private String strVideo;
    private String strAudio;
    private String strTesting;

    public TestNetworkView(Context context) {
        super(context);
        // In the layout editor init is skipped, so the paints, strings and detector stay null.
        if (isInEditMode()) {
            return;
        }

        // With no attributes, statusText stays null here, and setStatusText then turns it into an
        // empty string.
        init(null);
    }

    public TestNetworkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }

        // Attributes come from R.styleable.TestNetworkView; init reads index 0 of this array as
        // the initial status text.
        init(context.getTheme().obtainStyledAttributes(attrs, R.styleable.TestNetworkView, 0, 0));
    }

    public TestNetworkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode()) {
            return;
        }

        init(context.getTheme().obtainStyledAttributes(attrs, R.styleable.TestNetworkView, defStyleAttr, 0));
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Expanded mode paints its own solid background first; collapsed mode shows only the
        // gradient background set in init.
        if (mode == MODE_EXPANDED) {
            canvas.drawColor(colorBgr);

            drawExpandedMode(canvas);
        } else {
            drawCollapsedMode(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;

        // Content width is the larger of 24 horizontal spacings and the status text plus one
        // spacing, with padding added; for example, a spacing of 4 gives 16 + 80 = 96. Quality
        // text is not measured.
        int width = Math.max(spacingHorizontal * 4 + spacingHorizontal * 4 * 5,
                (int) textPaint.measureText(statusText) + spacingHorizontal) + getPaddingLeft() + getPaddingRight();
        // getDefaultSize keeps this width only under UNSPECIFIED; under AT_MOST or EXACTLY it
        // returns the spec size.
        width = getDefaultSize(width, widthMeasureSpec);

        // Expanded height stacks a header icon row, then for each of the two rows a progress-text
        // ascent, a bar and a quality line, plus the gaps between them.
        if (mode == MODE_EXPANDED) {
            height = (int) (iconSize * 3
                    + barHeight * 2
                    + spacingVerticalSmall * 5
                    + (-progressPaint.ascent() * 2)
                    + spacingVerticalLarge * 3
                    + getPaddingBottom() + getPaddingTop());
        } else {
            // Collapsed height is one bar plus one text-and-icon row with three small gaps.
            height = iconSize + barHeight + spacingVerticalSmall * 3 + getPaddingBottom() + getPaddingTop();
        }

        // Taking the minimum caps the height at the content height even when an EXACTLY spec asks
        // for more: with content 300, a spec of exactly 500 gives 300, while AT_MOST 200 gives
        // 200.
        height = Math.min(getDefaultSize(height, heightMeasureSpec), height);

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        switch (mode) {
            case MODE_COLLAPSED:
                // The collapsed hit box runs from the right padding edge leftward by 11 circle
                // radii, which covers the three dots (the leftmost reaches 10 radii in).
                // Vertically it starts just below the bar and spans the text row.
                drawRect.right = getWidth() - getPaddingRight();
                drawRect.top = getPaddingTop() + spacingVerticalSmall + barHeight;
                drawRect.left = drawRect.right - circleRadius * 11;
                drawRect.bottom = drawRect.top + iconSize + spacingVerticalSmall * 2;
                if (drawRect.contains((int) e.getX(), (int) e.getY())) {
                    setMode(MODE_EXPANDED);
                }
                break;
            case MODE_EXPANDED:
                // The expanded hit box is the top-right area around the close cross, two icons
                // wide and one icon plus two small spacings tall.
                drawRect.right = getWidth() - getPaddingRight();
                drawRect.top = getPaddingTop();
                drawRect.left = drawRect.right - iconSize * 2;
                drawRect.bottom = drawRect.top + iconSize + spacingVerticalSmall * 2;
                if (drawRect.contains((int) e.getX(), (int) e.getY())) {
                    setMode(MODE_COLLAPSED);
                }
                break;
            default:
                break;
        }

        // Returning false here has no effect on touch handling, because onTouchEvent claims every
        // event itself.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Four gaps are taken out of the inner width and the rest is split five ways; for example,
        // width 300 with spacing 10 and no padding gives (300 - 40) / 5 = 52. The width is clamped
        // to 0 when the view is too narrow.
        barWidth = (int) (w - getPaddingLeft() - getPaddingRight() - spacingHorizontal * (BAR_COUNT - 1)) / BAR_COUNT;
        if (barWidth < 0) {
            barWidth = 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the whole gesture, so the detector also receives the up event that
        // produces onSingleTapUp.
        mGestureDetector.onTouchEvent(event);

        return true;
    }

    /**
     * Layout is requested only on an actual change, because onMeasure reports a different height
     * for each mode.
     */
    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;

            requestLayout();
        }
    }

    /**
     * The percentage is used as 0 to 100 by drawBar and the quality as 3, 2 or other; neither is
     * checked here. These values show only once the test has moved past the audio phase.
     */
    public void setStatsAudio(int percentageAudio, int q) {
        this.percentageAudio = percentageAudio;
        this.qualityAudio = q;

        invalidate();
    }

    /**
     * The total values are drawn only in the final status, by the collapsed bar and by both
     * headers.
     */
    public void setStatsTotal(int percentageTotal, int q) {
        this.percentageTotal = percentageTotal;
        this.qualityTotal = q;

        invalidate();
    }

    /**
     * The video values replace the live video timer as soon as the status leaves testing-video.
     */
    public void setStatsVideo(int percentageVideo, int q) {
        this.percentageVideo = percentageVideo;
        this.qualityVideo = q;

        invalidate();
    }

    /**
     * Repeating the same status is ignored, so the start times are not reset by duplicate calls.
     */
    public void setStatus(int status) {
        if (this.status != status) {
            this.status = status;

            if (status == STATUS_TESTING_VIDEO || status == STATUS_TESTING_AUDIO) {
                if (status == STATUS_TESTING_VIDEO) {
                    testStartingTimeVideo = System.currentTimeMillis();
                } else if (status == STATUS_TESTING_AUDIO) {
                    testStartingTimeAudio = System.currentTimeMillis();

                    // If the audio phase starts without a video phase, the video start is
                    // backdated by one full video duration so the collapsed bar shows 100 percent.
                    // For example, audio at 10000 with a video duration of 8000 gives a video
                    // start of 2000.
                    if (0 == testStartingTimeVideo) {
                        testStartingTimeVideo = testStartingTimeAudio - testDurationVideo;
                    }
                }

                // The spinner restarts upright at the start of each test phase.
                degree = 0;
            }

            invalidate();
        }
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
        // Null becomes an empty string because onMeasure measures this text and the collapsed draw
        // renders it.
        if (this.statusText == null) {
            this.statusText = "";
        }

        // Layout is requested because the measured width depends on the length of this text.
        requestLayout();
        invalidate();
    }

    /**
     * Only the live percentages use these durations; a running phase is recomputed against the new
     * value on the next frame.
     */
    public void setTestDuration(int durationVideo, int durationAudio) {
        this.testDurationVideo = durationVideo;
        this.testDurationAudio = durationAudio;

        invalidate();
    }

    /**
     * Segment i covers i*20 to (i+1)*20 percent and is drawn empty, full or split. For 50 percent,
     * segments 0 and 1 are full, segment 2 fills (50 - 40) / 20 = half of barWidth, and segments 3
     * and 4 are empty.
     */
    private void drawBar(Canvas canvas, double percentage, int color, int top) {
        otherPaint.setColor(colorBarBgr);
        otherPaint.setStyle(Paint.Style.FILL);

        barPaint.setColor(color);

        int left = getPaddingLeft();

        drawRect.top = top;
        drawRect.bottom = drawRect.top + barHeight;

        for (int i = 0; i < BAR_COUNT; i++) {
            if (percentage <= i * 100 / BAR_COUNT) {
                drawRect.left = left + (barWidth + spacingHorizontal) * i;
                drawRect.right = drawRect.left + barWidth;

                canvas.drawRect(drawRect, otherPaint);
            } else if (percentage >= (i + 1) * 100 / BAR_COUNT) {
                drawRect.left = left + (barWidth + spacingHorizontal) * i;
                drawRect.right = drawRect.left + barWidth;

                canvas.drawRect(drawRect, barPaint);
            } else {
                // partially filled bar: filled part first, then the rest in the background color
                drawRect.left = left + (barWidth + spacingHorizontal) * i;
                // The filled width is proportional to how far the percentage reaches into this
                // segment's 20-percent span.
                drawRect.right = (int) (drawRect.left + (barWidth * (percentage - i * 20) / 20));

                canvas.drawRect(drawRect, barPaint);

                // The background part starts one pixel to the right of the filled part's edge and
                // ends at the segment's right edge.
                drawRect.left = drawRect.right + 1;
                drawRect.right = left + (barWidth + spacingHorizontal) * i + barWidth;

                canvas.drawRect(drawRect, otherPaint);
            }
        }
    }

    private void drawCollapsedMode(Canvas canvas) {
        double percentage;
        // The collapsed bar shows 0 in init and the total in final; in between it follows the
        // video timer only, also during the audio phase, clamped at 100.
        if (status == STATUS_INIT) {
            percentage = 0;
        } else if (status == STATUS_FINAL) {
            percentage = percentageTotal;
        } else {
            long current = System.currentTimeMillis();
            percentage = (current - testStartingTimeVideo) * 100 / (double) testDurationVideo;
            if (percentage > 100) {
                percentage = 100;
            }
        }

        // The bar stays white while the test runs and takes the quality colour only in the final
        // status.
        int barColor = Color.WHITE;
        if (status == STATUS_FINAL) {
            barColor = getColorForQuality(qualityTotal);
        }


        int left = getPaddingLeft();
        int top = getPaddingTop();
        top += spacingVerticalSmall;

        drawBar(canvas, percentage, barColor, top);

        top += barHeight + spacingVerticalSmall;

        if (status == STATUS_FINAL) {
            textPaint.setColor(getColorForQuality(qualityTotal));
            canvas.drawText(getTextForNetworkQuality(qualityTotal), left, top - textPaint.ascent(), textPaint);
        } else {
            textPaint.setColor(colorBarBgr);
            canvas.drawText(statusText, left, top - textPaint.ascent(), textPaint);
        }

        // Three hollow circles are drawn right to left, 4 radii apart, with a stroke of radius /
        // 2.5.
        otherPaint.setColor(Color.WHITE);
        otherPaint.setStyle(Paint.Style.STROKE);
        otherPaint.setStrokeWidth(circleRadius / 2.5f);

        int x;
        // The dots' centre line sits half a text ascent below the text top, level with the middle
        // of the text.
        int y = (int) (top + (-textPaint.ascent()) / 2f);

        x = getWidth() - getPaddingRight() - circleRadius;
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(x, y, circleRadius, otherPaint);

            x -= circleRadius * 4;
        }

        if (status != STATUS_FINAL) {
            // After the loop, x lies 13 radii from the right edge, so the spinner is centred just
            // left of the third dot. The invalidate call keeps frames coming until the test is
            // final.
            drawLoadingIcon(canvas, x - (circleRadius + iconSize) / 2, y);

            invalidate();
        }
    }

    /**
     * Draws a header with the close cross and a title, then a video row and an audio row, each
     * with a label, a right-aligned percentage, a bar, and either a quality word or a spinner.
     */
    private void drawExpandedMode(Canvas canvas) {
        String text;

        int right = getWidth() - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();

        top += spacingVerticalSmall;

        otherPaint.setStyle(Paint.Style.STROKE);
        // The cross is two diagonal lines reaching iconSize / 2.7 from the centre on each axis, in
        // a square one icon wide at the top-right corner.
        otherPaint.setStrokeWidth(iconSize / 8);
        otherPaint.setColor(Color.WHITE);

        int x1 = right - iconSize / 2;
        int y1 = top + iconSize / 2;
        float denominator = 2.7f;
        canvas.drawLine(
                x1 - iconSize / denominator,
                y1 - iconSize / denominator,
                x1 + iconSize / denominator,
                y1 + iconSize / denominator,
                otherPaint);

        canvas.drawLine(
                x1 + iconSize / denominator,
                y1 - iconSize / denominator,
                x1 - iconSize / denominator,
                y1 + iconSize / denominator,
                otherPaint);


        if (status == STATUS_FINAL) {
            // final quality.

            textPaint.setColor(getColorForQuality(qualityTotal));
            text = getTextForNetworkQuality(qualityTotal);
        } else {
            // status text view.

            textPaint.setColor(Color.WHITE);
            text = strTesting;
        }

        // Dropping the baseline by half the ascent centres the title vertically on the cross.
        canvas.drawText(text, left, y1 - textPaint.ascent() / 2, textPaint);

        double percentage = 0;
        int color;
        int displayPercentage;


        //------------------------------------------------------------
        // video testing view.

        top += iconSize + spacingVerticalLarge - progressPaint.ascent();

        if (status == STATUS_TESTING_VIDEO) {
            // live update of the percentage.

            long current = System.currentTimeMillis();
            percentage = (current - testStartingTimeVideo) * 100 / (double) testDurationVideo;
            if (percentage > 100) {
                percentage = 100;
            }

            color = Color.WHITE;
        } else {
            // final number.

            percentage = percentageVideo;
            color = getColorForQuality(qualityVideo);
        }

        // The shown figure is capped at 99 while video is testing, so 100% appears only after the
        // phase ends.
        if (status == STATUS_INIT) {
            displayPercentage = 0;
        } else if (status == STATUS_TESTING_VIDEO) {
            displayPercentage = Math.min((int) percentage, 99);
        } else {
            displayPercentage = 100;
        }

        textPaint.setColor(Color.WHITE);
        canvas.drawText(strVideo, left, top, textPaint);

        textBuilder.setLength(0);
        textBuilder.append(displayPercentage).append('%');

        String str = textBuilder.toString();
        int len = (int) progressPaint.measureText(str);

        // draw percentage progress

        canvas.drawText(textBuilder.toString(), right - len, top, progressPaint);

        top += spacingVerticalSmall;

        // draw the progress bar.

        drawBar(canvas, percentage, color, top);

        top += barHeight + spacingVerticalSmall;

        // draw the quality text.

        if (status != STATUS_INIT && status != STATUS_TESTING_VIDEO) {
            String strQ = getTextForQuality(qualityVideo);

            textPaint.setColor(getColorForQuality(qualityVideo));
            canvas.drawText(strQ, left, top - textPaint.ascent(), textPaint);
        } else {
            drawLoadingIcon(canvas, left + iconSize / 2, top + iconSize / 2);
        }


        //------------------------------------------------------------
        // audio testing view.

        top += iconSize + spacingVerticalLarge - progressPaint.ascent();

        // In init the audio bar is empty and white; after video the audio timer or the stored
        // audio values take over.
        if (status == STATUS_INIT) {
            percentage = 0;
            color = Color.WHITE;
        } else if (status == STATUS_TESTING_AUDIO) {
            // live update of the percentage.

            long current = System.currentTimeMillis();
            percentage = (current - testStartingTimeAudio) * 100 / (double) testDurationAudio;
            if (percentage > 100) {
                percentage = 100;
            }

            color = Color.WHITE;
        } else if (status != STATUS_TESTING_VIDEO) {
            // final number.

            percentage = percentageAudio;
            color = getColorForQuality(qualityAudio);
        }
        // while the video test runs, the audio bar keeps the video values

        displayPercentage = status != STATUS_FINAL ? Math.min((int) percentage, 99) : 100;

        textPaint.setColor(Color.WHITE);
        canvas.drawText(strAudio, left, top, textPaint);

        textBuilder.setLength(0);
        textBuilder.append(displayPercentage).append('%');

        str = textBuilder.toString();
        len = (int) progressPaint.measureText(str);

        // draw percentage progress

        canvas.drawText(textBuilder.toString(), right - len, top, progressPaint);

        top += spacingVerticalSmall;

        // draw the progress bar.

        drawBar(canvas, percentage, color, top);

        top += barHeight + spacingVerticalSmall;


        // draw the quality text.

        if (status == STATUS_FINAL) {
            String strQ = getTextForQuality(qualityAudio);

            textPaint.setColor(getColorForQuality(qualityAudio));
            canvas.drawText(strQ, left, top - textPaint.ascent(), textPaint);
        } else {
            drawLoadingIcon(canvas, left + iconSize / 2, top + iconSize / 2);
        }

        // Redrawing continues until the final status, which keeps the live bars and the spinners
        // moving.
        if (status != STATUS_FINAL) {
            invalidate();
        }
    }

    /**
     * The icon is a square iconSize wide around the given centre, rotated by the shared angle;
     * save and restore keep that rotation from reaching later drawing. Each call lowers the shared
     * angle, so two icons drawn in one frame sit two degrees apart.
     */
    private void drawLoadingIcon(Canvas canvas, int centerX, int centerY) {
        testingDrawable.setBounds(
                centerX - iconSize / 2,
                centerY - iconSize / 2,
                centerX + iconSize / 2,
                centerY + iconSize / 2);

        canvas.save();
        canvas.rotate(degree, centerX, centerY);
        degree -= 2;
        if (degree < 0) {
            degree = 359;
        }

        testingDrawable.draw(canvas);

        canvas.restore();
    }

    private int getColorForQuality(int quality) {
        int color;
        switch (quality) {
            case 3:
                color = colorExcellent;

                break;
            case 2:
                color = colorAcceptable;

                break;
            default:
                color = colorPoor;

                break;
        }

        return color;
    }

    /**
     * Gives the header phrasing for a quality, with the same 3 and 2 mapping as the colours.
     */
    private String getTextForNetworkQuality(int quality) {
        String str;
        switch (quality) {
            case 3:
                str = strExcellentNetwork;

                break;
            case 2:
                str = strAcceptableNetwork;

                break;
            default:
                str = strPoorNetwork;

                break;
        }

        return str;
    }

    /**
     * Gives the short per-row label with the same mapping.
     */
    private String getTextForQuality(int quality) {
        String str;
        switch (quality) {
            case 3:
                str = strExcellent;

                break;
            case 2:
                str = strAcceptable;

                break;
            default:
                str = strPoor;

                break;
        }

        return str;
    }

    /**
     * Builds the paints before setStatusText and before iconSize is computed, because both depend
     * on textPaint.
     */
    private void init(TypedArray ta) {
        Resources r = getResources();

        setBackgroundResource(R.drawable.gradient_black_bgr);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(FontManager.INSTANCE.loadTypeface(getContext(), "OpenSans-Semibold.ttf"));
        textPaint.setTextSize(r.getDimensionPixelOffset(R.dimen.text_size_default_36));
        
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setTypeface(FontManager.INSTANCE.loadTypeface(getContext(), "OpenSans-Light.ttf"));
        progressPaint.setTextSize(r.getDimensionPixelOffset(R.dimen.text_size_60));
        progressPaint.setColor(Color.WHITE);

        barPaint = new Paint();
        otherPaint = new Paint();
        otherPaint.setAntiAlias(true);

        if (ta != null) {
            // Index 0 is the first attribute of the styleable; an absent value comes back null and
            // later becomes an empty string.
            statusText = ta.getString(0);
        }
        setStatusText(statusText);

        colorBarBgr = ResourceHelper.getColorCompat(r, R.color.test_network_view_bar_bgr);
        colorBgr = ResourceHelper.getColorCompat(r, R.color.test_network_view_bgr_expanded);
        colorPoor = ResourceHelper.getColorCompat(r, R.color.test_network_view_poor);
        colorAcceptable = ResourceHelper.getColorCompat(r, R.color.test_network_view_acceptable);
        colorExcellent = ResourceHelper.getColorCompat(r, R.color.test_network_view_excellent);

        spacingHorizontal = r.getDimensionPixelSize(R.dimen.test_network_view_spacing_horizontal);
        spacingVerticalSmall = r.getDimensionPixelSize(R.dimen.test_network_view_spacing_vertical);
        spacingVerticalLarge = r.getDimensionPixelSize(R.dimen.test_network_view_spacing_vertical_large);
        barHeight = r.getDimensionPixelSize(R.dimen.test_network_view_bar_height);
        circleRadius = r.getDimensionPixelSize(R.dimen.test_network_view_circle_radius);
        // Ascent is negative, so its negation is the text's height above the baseline; an ascent
        // of -30 gives an icon of 36 pixels.
        iconSize = (int) (-textPaint.ascent() * 1.2f);

        mGestureDetector = new GestureDetectorCompat(getContext(), this);

        testingDrawable = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_call_testing);

        strTesting = r.getString(R.string.bw_checked_testing);
        strAudio = r.getString(R.string.audio);
        strVideo = r.getString(R.string.video);

        strExcellent = r.getString(R.string.excellent);
        strAcceptable = r.getString(R.string.acceptable);
        strPoor = r.getString(R.string.poor);

        strExcellentNetwork = r.getString(R.string.excellent_network);
        strAcceptableNetwork = r.getString(R.string.acceptable_network);
        strPoorNetwork = r.getString(R.string.poor_network);
    }


}

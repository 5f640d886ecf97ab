/*
 * Draws a scrollable calendar of requests in one of three modes: a month grid with coloured
 * markers and a legend, a seven-column week timetable, or a single-day timetable with avatars and
 * names. setRequests merges near-identical requests into CalendarItems, gathers overlapping items
 * into CalendarGroups and same-day groups into Day objects. prepareMarkersAndPositions then turns
 * the days in the current period into per-date flags for the month grid. setMode and
 * setDurationTime fix the half-open period [startTime, endTime), reset scrolling and notify the
 * listener. Drags and flings scroll or change period, and taps navigate or select items.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Scroller;

import androidx.core.view.GestureDetectorCompat;

import app.util.DateTimeUtils;
import app.util.FontManager;
import app.util.HtmlUtils;
import app.util.Logger;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.wearable.HealthDurationData;
import com.velnevio.ringmd.evideodoc.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own gesture listener: onTouchEvent hands every event to a GestureDetectorCompat
 * built in init, which calls back into onDown, onScroll, onFling and onSingleTapUp below.
 */
public class RingCalendarView extends View implements GestureDetector.OnGestureListener {
    /**
     * Mode values drive every switch in the class and are also read from the layout attribute in
     * init; any other value falls into the month branches, except in onSingleTapUp.
     */
    public static final int MODE_MONTH = 0;
    public static final int MODE_WEEK = 1;
    public static final int MODE_DAY = 2;

    private static final String TAG = "RingCalendarView";
    /**
     * Fixed-length millisecond units; the code steps between days by adding multiples of ONE_DAY,
     * so each day is taken as exactly 24 hours.
     */
    private static final long ONE_MINUTE = 60 * 1000;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    private static final String HOUR_SUFFIX = ":00";
    private static final String HOUR_FORMAT = "HH:mm";

    /**
     * Legend rows under the month grid are this multiple of rowHeight tall; drawCalendarMonth and
     * measureActualHeightNeeded both use it, so the drawn height and the scroll range stay in
     * step.
     */
    private static final float BOTTOM_ROW_SCALE_H = 1.15f;

    /**
     * Pixels per second a horizontal fling must exceed, while also beating the vertical speed,
     * before onFling changes the period.
     */
    private static final float FLING_VELOCITY_X = 3000;
    private static final int DEFAULT_REQUEST_DURATION = 60;
    /**
     * Number of frames that onDraw covers with the panel colour after a period change; each frame
     * decrements flashingCounter and requests another frame.
     */
    private static final int FLASHING_COUNT = 3;

    /**
     * Starts at -1 so the first setMode call, made from init, never matches the current mode and
     * always runs.
     */
    private int mode = -1;
    private int circleSize;
    private int avatarSize;
    /**
     * Height of the top panel and of one hour row; it is only set inside
     * measureActualHeightNeeded, which setMode reaches through recalculateVerticalScroller during
     * init.
     */
    private int rowHeight;
    private int defaultSpacing;

    private int textColorDark;
    private int textColorGray;
    private int lineColor;
    private int textColorBlue;

    private int cellGray;
    private int cellGreen;
    private int cellRed;
    private int cellBlue;

    private int datePanelColor;

    private int textSizeDateDetailed;
    private int textSizeDateShort;
    private int textSizeDateTimeInCell;
    private int textSizeName;

    private int arrowWidth;
    private int arrowHeight;

    private Paint lineAndCellPaint;
    private Paint borderPaint;
    private Paint textNormalPaint;
    private Paint textBoldPaint;

    private Drawable arrowLeftDrawable;
    private Drawable arrowRightDrawable;
    private Drawable shadow;

    /**
     * Current vertical scroll offset in pixels, held in [0, maxY]; every draw routine starts its
     * layout at -deltaY, and maxY is the measured content height minus the view height, never
     * below 0.
     */
    private int deltaY;
    private int maxY;
    /**
     * Created on the first vertical fling; onDraw pulls its position into deltaY each frame until
     * it finishes.
     */
    private Scroller scroller;

    /**
     * startTime and endTime bound the shown period as local midnights, end exclusive; todayTime is
     * today's midnight from setMode and is compared by equality against day starts.
     */
    private long startTime;
    private long endTime;
    private long todayTime;
    private long nowTime;

    private int flashingCounter;

    /**
     * requests is the list last passed to setRequests; days is rebuilt from it by
     * prepareInnerDataStructure and read by every drawer and by tap handling.
     */
    private List<Request> requests = new ArrayList<>();
    private List<Day> days = new ArrayList<>();

    /**
     * Shared scratch calendar: nearly every method moves it with setTimeInMillis before reading,
     * and drawCalendarMonth leaves it advanced past the month, so no caller may rely on its
     * previous position.
     */
    private Calendar calendar = Calendar.getInstance();

    private StringBuilder textBuilder = new StringBuilder();

    private GestureDetectorCompat mGestureDetector;

    private OnCalendarEventListener onCalendarEventListener;

    private String purchasedPackagesStr;
    private String scheduledSessionsStr;
    private String completedSessionsStr;

    /**
     * Weekday names from resources, uppercased in init; week mode pairs entry i with the day i
     * days after a Sunday week start, and month mode shows only each first letter.
     */
    private String[] WEEK_DAYS;

    private DateFormat dateFormatFull;
    private DateFormat dateFormatMonth;

    private DateFormat defaultDateFormat;

    /**
     * Indexed by day of month minus one; columns 0, 1 and 2 hold the red, green and gray flags and
     * match the mode argument of drawCellInMonthMode. positions holds the week row and the
     * Sunday-based column of each date, or -1.
     */
    private boolean[][] colorMarkers = new boolean[31][3];  // max days in month x[red,green,gray]
    private int[][] positions = new int[31][2]; // max days in month x[week,day of week]

    /**
     * Scratch rectangles reused while drawing so that no objects are allocated per frame.
     */
    private Rect reusedRect = new Rect();
    private RectF reusedRectF = new RectF();
    private Rect bitmapSrc = new Rect();
    private Rect bitmapDes = new Rect();

    /**
     * URL to bitmap cache, holding null while a load is in flight; drawingAvatars collects URLs
     * drawn in the current day-mode pass, and removingAvatars those to evict after it.
     */
    private HashMap<String, Bitmap> avatars = new HashMap<>();
    private Set<String> drawingAvatars = new HashSet<>();
    private Set<String> removingAvatars = new HashSet<>();

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    /**
     * Failure or cancellation removes the placeholder so the next draw asks again; a finished load
     * is stored only if its key is still present, so bitmaps for URLs evicted in the meantime are
     * dropped, and invalidate shows the new image.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            avatars.remove(imageUri);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (avatars.containsKey(imageUri)) {
                avatars.put(imageUri, loadedImage);
                invalidate();
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            avatars.remove(imageUri);
        }
    };

    /**
     * Each constructor skips init in the layout editor, leaving paints, sizes and the gesture
     * detector unset in that case.
     */
    public RingCalendarView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context, null);
        }
    }

    public RingCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public RingCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    /**
     * Only http or https addresses are handled. The first sighting stores a null placeholder and
     * starts an asynchronous load; later passes scale the loaded bitmap into an avatarSize square
     * centred on the given point. The name is recorded in drawingAvatars either way, which keeps
     * it from being evicted at the end of the pass.
     */
    private void drawAvatar(String name, Canvas canvas, int centerX, int centerY) {
        if (URLUtil.isNetworkUrl(name)) {
            drawingAvatars.add(name);
            // check bitmap
            if (!avatars.containsKey(name)) {
                avatars.put(name, null);
                imageLoader.loadImage(name, imageOptions, imageLoadingListener);
            } else {
                Bitmap b = avatars.get(name);
                if (b != null) {
                    bitmapSrc.left = 0;
                    bitmapSrc.top = 0;
                    bitmapSrc.right = b.getWidth();
                    bitmapSrc.bottom = b.getHeight();

                    bitmapDes.left = centerX - (avatarSize / 2);
                    bitmapDes.top = centerY - (avatarSize / 2);
                    bitmapDes.right = centerX + (avatarSize / 2);
                    bitmapDes.bottom = centerY + (avatarSize / 2);

                    canvas.drawBitmap(b, bitmapSrc, bitmapDes, null);
                }
            }
        }
    }

    /**
     * Lays out a left time gutter and one content column. For example, with maxW 1080 and a gutter
     * text width of 130, itemAndTimeWidth is (950 / 7) - 1 = 134, width is 134 * 7 + 7 = 945, and
     * contentLeft is 135, the same numbers drawCalendarWeek and onSingleTapUp compute.
     */
    private void drawCalendarDay(Canvas canvas) {
        int top = -deltaY;
        int maxW = getWidth();
        int maxH = getHeight();

        textNormalPaint.setTextSize(textSizeDateTimeInCell);

        int textMaxWidth = (int) ((textNormalPaint.measureText(HOUR_FORMAT) + 2 * defaultSpacing));
        int itemAndTimeWidth = (maxW - textMaxWidth) / 7;
        itemAndTimeWidth -= 1; // amount of 1px space between small rectangles
        int width = itemAndTimeWidth * 7 + 1 + 6; // 1px line after each of the 7 columns

        int contentLeft = maxW - width;

        lineAndCellPaint.setColor(datePanelColor);
        // Visibility tests compare an edge against [0, maxH]; for the panel only its bottom edge
        // is checked.
        if ((top + rowHeight) >= 0 && (top + rowHeight) <= maxH) {
            canvas.drawRect(0, top, maxW, top + rowHeight, lineAndCellPaint);
        }

        textBoldPaint.setTextSize(textSizeDateDetailed);
        calendar.setTimeInMillis(startTime);
        // Title uses the "dd MMMM, yyyy" US-locale format, uppercased; onSingleTapUp measures the
        // same string to place the arrow hit zones, so both must stay identical.
        String line = dateFormatFull.format(calendar.getTime()).toUpperCase();
        textBoldPaint.getTextBounds(line, 0, line.length(), reusedRect);

        int titleH = reusedRect.height();
        int textInPanelSpace = (rowHeight - titleH) / 2;
        int titleWidth = reusedRect.width();
        int x = (maxW - titleWidth) / 2;

        // Baseline that vertically centres the title inside the rowHeight panel, shifted by the
        // scroll offset through top.
        int y = top + textInPanelSpace + titleH;

        // Blue marks today; the equality holds because startTime and todayTime are both local
        // midnights.
        textBoldPaint.setColor(startTime == todayTime ? textColorBlue : textColorDark);

        // Title is drawn when either its baseline or its top edge lies inside the view.
        if ((y >= 0 && y <= maxH) || ((y - titleH) >= 0 && (y - titleH) <= maxH)) {
            canvas.drawText(line, x, y, textBoldPaint);
        }

        // draw navigation <
        reusedRect.left = x - arrowWidth - (2 * defaultSpacing);
        reusedRect.right = reusedRect.left + arrowWidth;
        reusedRect.bottom = y + (arrowHeight - titleH) / 2;
        reusedRect.top = reusedRect.bottom - arrowHeight;
        arrowLeftDrawable.setBounds(reusedRect);
        if ((reusedRect.top >= 0 && reusedRect.top <= maxH)
                || (reusedRect.bottom >= 0 && reusedRect.bottom <= maxH)) {

            arrowLeftDrawable.draw(canvas);
        }

        // draw navigation >
        reusedRect.left = x + titleWidth + (2 * defaultSpacing);
        reusedRect.right = reusedRect.left + arrowWidth;
        reusedRect.bottom = y + (arrowHeight - titleH) / 2;
        reusedRect.top = reusedRect.bottom - arrowHeight;
        arrowRightDrawable.setBounds(reusedRect);
        if ((reusedRect.top >= 0 && reusedRect.top <= maxH)
                || (reusedRect.bottom >= 0 && reusedRect.bottom <= maxH)) {

            arrowRightDrawable.draw(canvas);
        }

        // The separator sits as far below the baseline as the panel's top padding is above the
        // text top, so the title stays centred.
        int linePos = y + textInPanelSpace;

        lineAndCellPaint.setColor(lineColor);

        if (linePos >= 0 && linePos <= maxH) {
            canvas.drawLine(0, linePos, maxW, linePos, lineAndCellPaint);
        }

        int linearGradientStart = linePos + 1;

        // Shadow strip directly below the separator, a quarter of the title text size tall.
        shadow.setBounds(0, linearGradientStart, maxW, linearGradientStart + (textSizeDateDetailed / 4));

        if ((linearGradientStart >= 0 && linearGradientStart <= maxH)
                || (linearGradientStart + (textSizeDateDetailed / 4) >= 0
                        && linearGradientStart + (textSizeDateDetailed / 4) <= maxH)) {
            shadow.draw(canvas);
        }

        // Gutter divider runs from the shadow start to the bottom, clamped at 0 so it still
        // reaches the top once the header has scrolled away.
        canvas.drawLine(
                contentLeft,
                Math.max(0, linearGradientStart),
                contentLeft,
                maxH,
                lineAndCellPaint
        );

        textBoldPaint.setTextSize(textSizeDateTimeInCell);
        textBoldPaint.setColor(textColorGray);

        textBoldPaint.getTextBounds(HOUR_SUFFIX, 0, 3, reusedRect);
        float textH = reusedRect.height();

        // draw lines and time in left scroll area
        int nextLine = linearGradientStart + rowHeight;

        // Each label is centred in the gutter and centred vertically on its line; labels are drawn
        // without a visibility test here, unlike week mode.
        for (int hour = 1; hour < 24; hour++) {
            // draw lines
            if (nextLine >= 0 && nextLine <= maxH) {
                canvas.drawLine(contentLeft, nextLine, maxW, nextLine, lineAndCellPaint);
            }

            // text
            textBuilder.setLength(0);

            if (hour < 10) {
                textBuilder.append('0');
            }

            textBuilder.append(hour);
            textBuilder.append(HOUR_SUFFIX);
            String hourText = textBuilder.toString();

            float textWidth = textBoldPaint.measureText(hourText);
            float textX = (contentLeft - textWidth) / 2;
            float startDrawY = nextLine + (textH / 2);

            canvas.drawText(hourText, textX, startDrawY, textBoldPaint);

            // Each hour takes rowHeight plus a 1px line, matching the event top formula below;
            // once the next line is past the view bottom the rest are not visited.
            nextLine += rowHeight + 1; // plus 1px for line
            if (nextLine > maxH) {
                break;
            }
        }

        textBoldPaint.setColor(textColorDark);
        textBoldPaint.setTextSize(textSizeName);
        // Name text height is taken from the 'H' glyph alone, used to centre names vertically in
        // cells.
        textBoldPaint.getTextBounds("HH:mm", 0, 1, reusedRect);
        textH = reusedRect.height();

        // draw events
        drawingAvatars.clear();
        removingAvatars.clear();

        for (Day day : days) {
            // A Day belongs to the period when its first group starts inside it; the same filter
            // is used in week mode, marker preparation and tap selection.
            if (day.getStartTime() >= startTime && day.getStartTime() < endTime) {
                for (CalendarGroup group : day.getGroups()) {
                    // Items in one overlapping group share the content width in equal slices; with
                    // 945 px and three items each gets 315 px.
                    int w = (maxW - contentLeft) / group.size();

                    for (int i = 0; i < group.size(); i++) {
                        CalendarItem calendarItem = group.get(i);

                        int cellWidth = w;
                        calendarItem.rect.left = contentLeft + (i * cellWidth);
                        calendarItem.rect.right = calendarItem.rect.left + cellWidth;

                        // Top is the hour index times (rowHeight + 1) plus the leftover minutes
                        // scaled to rowHeight. For example, 9h30m after startTime with rowHeight
                        // 100 gives linePos + 1 + 909 + 50. Height scales duration minutes only,
                        // so 45 minutes gives 75 px.
                        long diffToStart = calendarItem.startTime - startTime;
                        int hours = (int) (diffToStart / ONE_HOUR);
                        float restDiff = diffToStart % ONE_HOUR;
                        calendarItem.rect.top = linePos + 1 + (hours * (rowHeight + 1)) + (int) (restDiff * rowHeight / ONE_HOUR);
                        int calendarItemHeight = (int) (calendarItem.getDuration() * (float) ONE_MINUTE * rowHeight / ONE_HOUR);
                        calendarItem.rect.bottom = calendarItem.rect.top + calendarItemHeight;

                        // Colour mapping: requested is cellRed; accepted is cellRed when the first
                        // request reports isRequest, otherwise cellGreen; finished is cellGray;
                        // any other state is cellGreen. Week mode and prepareMarkersAndPositions
                        // repeat this mapping, so the three must change together.
                        switch (calendarItem.getState()) {
                            case "requested":
                                lineAndCellPaint.setColor(cellRed);
                                break;
                            case "accepted":
                                if (calendarItem.get(0).isRequest()) {
                                    lineAndCellPaint.setColor(cellRed);
                                } else {
                                    lineAndCellPaint.setColor(cellGreen);
                                }
                                break;
                            case "finished":
                                lineAndCellPaint.setColor(cellGray);
                                break;
                            default:
                                lineAndCellPaint.setColor(cellGreen);
                                break;
                        }

                        // Fill and then a one-pixel black outline, skipped when neither the top
                        // nor the bottom edge is on screen.
                        if ((calendarItem.rect.top >= 0 && calendarItem.rect.top <= maxH)
                                || (calendarItem.rect.bottom >= 0 && calendarItem.rect.bottom <= maxH)) {

                            canvas.drawRect(calendarItem.rect, lineAndCellPaint);
                            canvas.drawRect(calendarItem.rect, borderPaint);
                        }

                        // draw text
                        int textStartX = calendarItem.rect.left + 2 * defaultSpacing;
                        int textY = (int) (calendarItem.rect.top + ((calendarItem.rect.height() - textH) / 2) + textH);

                        // A merged item of two or more requests shows "+N" centred in the cell;
                        // when that is wider than the cell, breakText keeps only the leading
                        // characters that fit, drawn from the cell's left edge.
                        if (calendarItem.size() >= 2) {
                            String newText = "+" + calendarItem.size();
                            float countW = textBoldPaint.measureText(newText);
                            if (countW <= cellWidth) {
                                int startX = (int) (calendarItem.rect.left + (cellWidth - countW) / 2);
                                canvas.drawText(newText, startX, textY, textBoldPaint);
                            } else {
                                int count = textBoldPaint.breakText(newText, true, cellWidth, null);
                                canvas.drawText(newText, 0, count, calendarItem.rect.left, textY, textBoldPaint);
                            }
                        } else {
                            Request request = calendarItem.get(0);
                            boolean drawAvatar = false;
                            // The avatar appears only when the cell exceeds avatarSize in both
                            // directions; the name then starts after the avatar and another 2 *
                            // defaultSpacing.
                            if (calendarItem.rect.height() > avatarSize && calendarItem.rect.width() > avatarSize) {
                                // draw avatar
                                drawAvatar = true;
                                int centerY = (calendarItem.rect.top + calendarItem.rect.bottom) / 2;
                                if (((centerY - (avatarSize / 2)) >= 0 && centerY - (avatarSize / 2) <= maxH)
                                        || ((centerY + (avatarSize / 2)) >= 0 && centerY + (avatarSize / 2) <= maxH)) {

                                    drawAvatar(request.getUser().getAvatar(), canvas, calendarItem.rect.left + (2 * defaultSpacing) + (avatarSize / 2), centerY);
                                }
                            }

                            if (drawAvatar) {
                                textStartX += avatarSize + 2 * defaultSpacing;
                            }
                            String title = request.getUser().getName();
                            if (((textY >= 0) && (textY <= maxH))
                                    || ((textY - textH >= 0) && (textY - textH <= maxH))) {

                                // breakText cuts the name to the width left between textStartX and
                                // the cell's right edge.
                                canvas.drawText(
                                        title,
                                        0,
                                        textBoldPaint.breakText(title, true, cellWidth - (textStartX - calendarItem.rect.left), null),
                                        textStartX,
                                        textY,
                                        textBoldPaint);
                            }
                        }
                    }
                }
            }
        }

        // Evictions are collected first and removed afterwards so the key set is not changed while
        // it is being iterated.
        for (String name : avatars.keySet()) {
            if (!drawingAvatars.contains(name)) {
                removingAvatars.add(name);
            }
        }

        for (String name : removingAvatars) {
            avatars.remove(name);
        }
    }

    /**
     * Draws the panel with month title and arrows, weekday initials, the date numbers in
     * Sunday-first rows with a circle on today, the coloured marker shapes, and three legend rows
     * below the grid.
     */
    private void drawCalendarMonth(Canvas canvas) {
        int top = -deltaY;
        int maxW = getWidth();
        int maxH = getHeight();

        lineAndCellPaint.setColor(datePanelColor);
        if ((top + rowHeight) >= 0 && (top + rowHeight) <= maxH) {
            canvas.drawRect(0, top, maxW, top + rowHeight, lineAndCellPaint);
        }

        textBoldPaint.setTextSize(textSizeDateDetailed);
        calendar.setTimeInMillis(startTime);
        String line = dateFormatMonth.format(calendar.getTime()).toUpperCase();

        textBoldPaint.getTextBounds(line, 0, line.length(), reusedRect);

        int textH = reusedRect.height();
        int textInPanelSpace = (rowHeight - textH) / 2;
        int textWidth = reusedRect.width();
        int x = (maxW - textWidth) / 2;

        int y = top + textInPanelSpace + textH;

        // Title turns blue when today falls within the shown month, the end bound included.
        boolean containsNow = startTime <= todayTime && todayTime <= endTime;
        textBoldPaint.setColor(containsNow ? textColorBlue : textColorDark);

        if ((y >= 0 && y <= maxH) || ((y - textH) >= 0 && (y - textH) <= maxH)) {
            canvas.drawText(line, x, y, textBoldPaint);
        }

        // draw navigation <
        reusedRect.left = x - arrowWidth - (2 * defaultSpacing);
        reusedRect.right = reusedRect.left + arrowWidth;
        reusedRect.bottom = y + (arrowHeight - textH) / 2;
        reusedRect.top = reusedRect.bottom - arrowHeight;
        arrowLeftDrawable.setBounds(reusedRect);
        if ((reusedRect.top >= 0 && reusedRect.top <= maxH)
                || (reusedRect.bottom >= 0 && reusedRect.bottom <= maxH)) {

            arrowLeftDrawable.draw(canvas);
        }

        // draw navigation >
        reusedRect.left = x + textWidth + (2 * defaultSpacing);
        reusedRect.right = reusedRect.left + arrowWidth;
        reusedRect.bottom = y + (arrowHeight - textH) / 2;
        reusedRect.top = reusedRect.bottom - arrowHeight;
        arrowRightDrawable.setBounds(reusedRect);
        if ((reusedRect.top >= 0 && reusedRect.top <= maxH)
                || (reusedRect.bottom >= 0 && reusedRect.bottom <= maxH)) {

            arrowRightDrawable.draw(canvas);
        }

        // Baseline of the weekday initials: a circleSize gap under the panel plus the height of
        // one glyph.
        int weeksTop = top + rowHeight + circleSize;

        textBoldPaint.setColor(textColorDark);
        textBoldPaint.setTextSize(textSizeDateTimeInCell);
        textBoldPaint.getTextBounds("HH:mm", 0, 1, reusedRect);
        textH = reusedRect.height();

        weeksTop += textH;

        // draw day of weeks
        int startX = 0;
        // Each of seven columns is w wide; circleCenter is the padding on both sides of a circle,
        // so the column pitch circleSize + 2 * circleCenter is w up to rounding. With maxW 1080
        // and circleSize 67: w 154, circleCenter 43, pitch 153.
        int w = maxW / 7;

        int circleCenter = (w - circleSize) / 2;

        for (String day : WEEK_DAYS) {
            textBoldPaint.getTextBounds(day, 0, 1, reusedRect);
            if ((weeksTop >= 0 && weeksTop <= maxH)
                    || ((weeksTop - textH) >= 0 && (weeksTop - textH) <= maxH)) {

                canvas.drawText(day.substring(0, 1), startX + circleCenter + (circleSize - reusedRect.width()) / 2, weeksTop, textBoldPaint);
            }

            startX += circleSize + circleCenter * 2;
        }

        // gridTop is the top of the first week row; linePos is the date baseline centred within
        // that row's circle.
        int gridTop = weeksTop + circleSize / 2;
        int linePos = gridTop + (circleSize + textH) / 2;

        // Calendar is still at startTime here, the first of the month, so this is the month's
        // length; the loop then advances it one date per step, keeping DAY_OF_WEEK in line with
        // date i + 1.
        int maxDaysInMonth = calendar.getActualMaximum(Calendar.DATE);

        textNormalPaint.setTextSize(textSizeDateTimeInCell);
        textBoldPaint.setColor(textColorBlue);

        int week = 0;
        String text;
        for (int i = 0; i < maxDaysInMonth; i++) {
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // A new grid row starts at each Sunday after the first date; rows are circleSize +
            // circleSize / 3 apart, e.g. 67 + 22 = 89 px.
            if (dayOfWeek == Calendar.SUNDAY && i > 0) {
                week++;
                linePos = gridTop + (circleSize + circleSize / 3) * week + (circleSize + textH) / 2;
            }

            // Calendar.DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, giving columns 0 to 6.
            dayOfWeek -= 1;

            text = String.valueOf(i + 1);
            float textW = textNormalPaint.measureText(text);
            int textX = (int) (dayOfWeek * (circleSize + circleCenter * 2) + circleCenter + (circleSize - textW) / 2);

            // Today is found by adding whole days to the month start and comparing with todayTime.
            boolean needShowCircle = startTime + (i * ONE_DAY) == todayTime;

            // text
            if ((linePos >= 0 && linePos <= maxH)
                    || ((linePos - textH) >= 0 && (linePos - textH <= maxH))) {

                canvas.drawText(text, textX, linePos, needShowCircle ? textBoldPaint : textNormalPaint);
            }

            // circle
            if (needShowCircle) {
                int circleX = (dayOfWeek * (circleSize + circleCenter * 2) + circleCenter + circleSize / 2);
                int circleY = (circleSize + circleSize / 3) * week + gridTop + circleSize / 2;

                lineAndCellPaint.setColor(cellBlue);
                canvas.drawCircle(circleX, circleY, circleSize / 2, lineAndCellPaint);
            }

            calendar.add(Calendar.DATE, 1);
        }

        // draw cells
        drawCellInMonthMode(canvas, 0, circleCenter, maxH, gridTop);
        drawCellInMonthMode(canvas, 1, circleCenter, maxH, gridTop);
        drawCellInMonthMode(canvas, 2, circleCenter, maxH, gridTop);

        // draw legend

        calendar.setTimeInMillis(startTime);
        // Grid height for the month's actual number of week rows: for 5 rows and circleSize 66,
        // 330 + 264 / 3 + 33 = 451.
        int weeks = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
        int monthH = (weeks * circleSize + (weeks - 1) * circleSize / 3 + circleSize / 2);
        linePos = gridTop + monthH;

        // draw shadow line
        shadow.setBounds(0, linePos, maxW, linePos + (textSizeDateDetailed / 4));
        if ((linePos >= 0 && linePos <= maxH)
                || (linePos + (textSizeDateDetailed / 4) >= 0
                        && linePos + (textSizeDateDetailed / 4) <= maxH)) {

            shadow.draw(canvas);
        }
        // 2nd line
        int currentRowHeight = (int) (rowHeight * BOTTOM_ROW_SCALE_H);
        int halfRowHeight = currentRowHeight / 2;

        lineAndCellPaint.setColor(cellRed);
        int markerY = linePos + halfRowHeight;
        // Legend marker is a quarter-size circle, drawn when either its top or bottom lies in
        // view.
        if ((markerY - circleSize / 4) >= 0 && markerY - circleSize / 4 <= maxH
                || (markerY + circleSize / 4) >= 0 && markerY + circleSize / 4 <= maxH) {

            canvas.drawCircle((circleSize + circleCenter) / 2, markerY, circleSize / 4, lineAndCellPaint);
        }

        textNormalPaint.setTextSize(textSizeName);
        textNormalPaint.getTextBounds(purchasedPackagesStr, 0, 1, reusedRect);
        textH = reusedRect.height();

        // Baseline offset that centres the label in the taller legend row; it is reused for all
        // three rows.
        int textOffset = (currentRowHeight + textH) / 2;
        int labelX = circleSize + circleCenter * 2;

        int text2Top = linePos + textOffset;

        if ((text2Top >= 0 && text2Top <= maxH)
                || ((text2Top - textH) >= 0 && (text2Top - textH) <= maxH)) {

            canvas.drawText(purchasedPackagesStr, labelX, text2Top, textNormalPaint);
        }

        linePos = linePos + currentRowHeight;

        lineAndCellPaint.setColor(lineColor);
        if (linePos >= 0 && linePos <= maxH) {
            canvas.drawLine(0, linePos, maxW, linePos, lineAndCellPaint);
        }

        // 3rd line
        linePos += 1;
        lineAndCellPaint.setColor(cellGreen);
        markerY = linePos + halfRowHeight;
        if ((markerY - circleSize / 4) >= 0 && markerY - circleSize / 4 <= maxH
                || (markerY + circleSize / 4) >= 0 && markerY + circleSize / 4 <= maxH) {

            canvas.drawCircle((circleSize + circleCenter) / 2, markerY, circleSize / 4, lineAndCellPaint);
        }

        text2Top = linePos + textOffset;

        if ((text2Top >= 0 && text2Top <= maxH)
                || ((text2Top - textH) >= 0 && (text2Top - textH) <= maxH)) {

            canvas.drawText(scheduledSessionsStr, labelX, text2Top, textNormalPaint);
        }

        linePos = linePos + currentRowHeight;

        lineAndCellPaint.setColor(lineColor);
        if (linePos >= 0 && linePos <= maxH) {
            canvas.drawLine(0, linePos, maxW, linePos, lineAndCellPaint);
        }

        // 4th line
        linePos += 1;
        lineAndCellPaint.setColor(cellGray);
        markerY = linePos + halfRowHeight;
        if ((markerY - circleSize / 4) >= 0 && markerY - circleSize / 4 <= maxH
                || (markerY + circleSize / 4) >= 0 && markerY + circleSize / 4 <= maxH) {

            canvas.drawCircle((circleSize + circleCenter) / 2, markerY, circleSize / 4, lineAndCellPaint);
        }

        text2Top = linePos + textOffset;

        if ((text2Top >= 0 && text2Top <= maxH)
                || ((text2Top - textH) >= 0 && (text2Top - textH) <= maxH)) {

            canvas.drawText(completedSessionsStr, labelX, text2Top, textNormalPaint);
        }

        linePos = linePos + currentRowHeight;

        lineAndCellPaint.setColor(lineColor);
        if (linePos >= 0 && linePos <= maxH) {
            canvas.drawLine(0, linePos, maxW, linePos, lineAndCellPaint);
        }
    }

    /**
     * Scans dates in order. A run of consecutive dates flagged for this colour in one week row is
     * drawn as a single rounded bar, and a lone date as a circle. positions must be filled for
     * every flagged date, which prepareMarkersAndPositions does by setting both together.
     */
    private void drawCellInMonthMode(Canvas canvas, int mode, int circleCenter, int maxH, int top) {
        switch (mode) {
            case 0:
                lineAndCellPaint.setColor(cellRed);
                break;
            case 1:
                lineAndCellPaint.setColor(cellGreen);
                break;
            case 2:
                lineAndCellPaint.setColor(cellGray);
                break;
        }

        for (int i = 0; i < positions.length; i++) {
            if (colorMarkers[i][mode]) {
                int week = positions[i][0];
                int dayOfWeek = positions[i][1];

                // extend over following marked days of the same week
                int j = i + 1;
                while (j < positions.length && colorMarkers[j][mode]
                        && positions[j][0] == week) {

                    j++;
                }

                // Last date of the run; consecutive dates in one row are also adjacent columns, so
                // the bar spans columns dayOfWeek to endDayOfWeek.
                int endDayOfWeek = positions[j - 1][1];
                if (i == j - 1) {
                    // draw circle
                    int circleX = (dayOfWeek * (circleSize + circleCenter * 2) + circleSize / 2 + circleCenter);
                    int circleY = (circleSize + circleSize / 3) * week + top + (circleSize / 2);
                    if ((circleY - circleSize / 2) >= 0 && circleY - circleSize / 2 <= maxH
                            || (circleY + circleSize / 2) >= 0 && circleY + circleSize / 2 <= maxH) {

                        canvas.drawCircle(circleX, circleY, circleSize / 2, lineAndCellPaint);
                    }
                } else {
                    // draw rect
                    reusedRectF.left = (dayOfWeek * (circleSize + circleCenter * 2) + circleCenter);
                    reusedRectF.top = (circleSize + circleSize / 3) * week + top;
                    reusedRectF.right = (endDayOfWeek * (circleSize + circleCenter * 2) + circleSize + circleCenter);
                    reusedRectF.bottom = (circleSize + circleSize / 3) * week + top + circleSize;
                    // Corner radius of half the circle makes the bar ends match the single-day
                    // circles.
                    canvas.drawRoundRect(reusedRectF, circleSize / 2, circleSize / 2, lineAndCellPaint);
                }
                // Jumps to the run's last date so the loop's increment continues after it. For
                // example, dates 3 to 5 in row 0 and date 6 in row 1 give one bar, then a circle.
                i = j - 1;
            }
        }
    }

    /**
     * Header with two lines per column (the day of month in the large short-date size over the
     * weekday name), then an hour gutter and seven day columns with event cells; unlike day mode,
     * cells carry no names or avatars.
     */
    private void drawCalendarWeek(Canvas canvas) {
        int top = -deltaY;
        int maxW = getWidth();
        int maxH = getHeight();

        textNormalPaint.setTextSize(textSizeDateTimeInCell);

        int textMaxWidth = (int) ((textNormalPaint.measureText(HOUR_FORMAT) + 2 * defaultSpacing));
        int itemAndTimeWidth = (maxW - textMaxWidth) / 7;
        itemAndTimeWidth -= 1; // amount of 1px space between small rectangles
        int width = itemAndTimeWidth * 7 + 1 + 6; // 1px line after each of the 7 columns

        int contentLeft = maxW - width;

        lineAndCellPaint.setColor(datePanelColor);
        if ((top + rowHeight) >= 0 && (top + rowHeight) <= maxH) {
            canvas.drawRect(0, top, maxW, top + rowHeight, lineAndCellPaint);
        }

        this.textBoldPaint.setTextSize(textSizeDateShort);
        this.textBoldPaint.getTextBounds(HOUR_SUFFIX, 0, 3, reusedRect);
        int textHShort = reusedRect.height();

        this.textBoldPaint.setTextSize(textSizeDateDetailed);
        this.textBoldPaint.getTextBounds(HOUR_SUFFIX, 0, 3, reusedRect);
        int textHDetail = reusedRect.height();

        // Splits the panel's spare height evenly above and below a block one short-text height
        // plus two detailed-text heights tall.
        int topSpace = (rowHeight - (textHShort + textHDetail * 2)) / 2;

        int y = top + topSpace + textHShort;

        this.textBoldPaint.setTextSize(textSizeDateShort);
        this.textBoldPaint.setColor(textColorBlue);
        textNormalPaint.setTextSize(textSizeDateShort);
        textNormalPaint.setColor(textColorDark);
        if ((y >= 0 && y <= maxH) || ((y - textHShort) >= 0 && (y - textHShort) <= maxH)) {
            int x = contentLeft;

            for (int i = 0; i < 7; i++) {
                long day = startTime + i * ONE_DAY;
                calendar.setTimeInMillis(day);

                String dayText = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

                // Today's column uses the bold blue paint for its date number; the weekday row
                // below does the same.
                Paint paint = (day == todayTime) ? this.textBoldPaint : textNormalPaint;
                canvas.drawText(dayText, x + (itemAndTimeWidth - paint.measureText(dayText)) / 2, y, paint);
                x += itemAndTimeWidth + 1;
            }
        }
        // Weekday names sit two detailed-text heights below the date numbers.
        y += textHDetail * 2;
        this.textBoldPaint.setTextSize(textSizeDateDetailed);
        textNormalPaint.setTextSize(textSizeDateDetailed);
        // draw day of week
        if ((y >= 0 && y <= maxH) || ((y - textHDetail) >= 0 && (y - textHDetail) <= maxH)) {
            int x = contentLeft;
            for (int i = 0; i < 7; i++) {
                String dayOfWeek = this.WEEK_DAYS[i];

                Paint paint = (startTime + i * ONE_DAY == todayTime) ? this.textBoldPaint : textNormalPaint;
                canvas.drawText(dayOfWeek, x + (itemAndTimeWidth - paint.measureText(dayOfWeek)) / 2, y, paint);
                x += itemAndTimeWidth + 1;
            }
        }
        // draw lines
        int linePos = y + topSpace;

        lineAndCellPaint.setColor(lineColor);

        if (linePos >= 0 && linePos <= maxH) {
            canvas.drawLine(0, linePos, maxW, linePos, lineAndCellPaint);
        }

        // Content and the hour rows start one pixel below the separator.
        int linearGradientStart = linePos + 1;

        shadow.setBounds(0, linearGradientStart, maxW, linearGradientStart + (textSizeDateDetailed / 4));

        if ((linearGradientStart >= 0 && linearGradientStart <= maxH)
                || (linearGradientStart + (textSizeDateDetailed / 4) >= 0
                        && linearGradientStart + (textSizeDateDetailed / 4) <= maxH)) {
            shadow.draw(canvas);
        }

        int x = contentLeft;
        // A divider on the left edge of each of the seven day columns.
        for (int i = 0; i < 7; i++) {
            canvas.drawLine(
                    x,
                    Math.max(0, linearGradientStart),
                    x,
                    maxH,
                    lineAndCellPaint
            );
            x += itemAndTimeWidth + 1;
        }

        this.textBoldPaint.setTextSize(textSizeDateTimeInCell);
        this.textBoldPaint.setColor(textColorGray);

        this.textBoldPaint.getTextBounds(HOUR_SUFFIX, 0, 3, reusedRect);
        float textH = reusedRect.height();

        // draw lines and time in left scroll area
        int nextLine = linearGradientStart + rowHeight;

        for (int hour = 1; hour < 24; hour++) {
            // draw lines
            if (nextLine >= 0 && nextLine <= maxH) {
                canvas.drawLine(contentLeft, nextLine, maxW, nextLine, lineAndCellPaint);
            }

            // text
            textBuilder.setLength(0);

            if (hour < 10) {
                textBuilder.append('0');
            }

            textBuilder.append(hour);
            textBuilder.append(HOUR_SUFFIX);
            String hourText = textBuilder.toString();

            float textWidth = this.textBoldPaint.measureText(hourText);
            float textX = (contentLeft - textWidth) / 2;
            float startDrawY = nextLine + (textH / 2);
            float endDrawY = nextLine - (textH / 2);

            // Label is drawn when either its baseline or its top lies in view.
            if ((startDrawY >= 0 && startDrawY <= maxH)
                    || (endDrawY >= 0 && endDrawY <= maxH)) {

                canvas.drawText(hourText, textX, startDrawY, this.textBoldPaint);
            }

            nextLine += rowHeight + 1; // plus 1px for line
            if (nextLine > maxH) {
                break;
            }
        }

        // draw events
        for (Day day : days) {
            if (day.getStartTime() >= startTime && day.getStartTime() < endTime) {
                for (CalendarGroup group : day.getGroups()) {
                    // Overlapping items share one day column in equal slices.
                    int w = itemAndTimeWidth / group.size();

                    for (int i = 0; i < group.size(); i++) {
                        CalendarItem calendarItem = group.get(i);

                        int cellWidth = w;

                        // Splits the offset from the week start into a day column, an hour row and
                        // minutes. For example, 2 days 14h30m gives dayIndex 2, startHour 14 and
                        // half a rowHeight more.
                        long diffToDayStart = calendarItem.startTime - startTime;

                        int dayIndex = (int) (diffToDayStart / ONE_DAY);

                        long restMillisToHour = diffToDayStart % ONE_DAY;
                        int startHour = (int) (restMillisToHour / ONE_HOUR);

                        calendarItem.rect.left = contentLeft + (dayIndex * (itemAndTimeWidth + 1)) + i * cellWidth;
                        calendarItem.rect.right = calendarItem.rect.left + cellWidth;

                        float minutesFromHour = diffToDayStart % ONE_HOUR;
                        calendarItem.rect.top = linearGradientStart + (startHour * (rowHeight + 1)) + (int) (minutesFromHour * rowHeight / ONE_HOUR);
                        int calendarItemHeight = (int) (calendarItem.getDuration() * (float) ONE_MINUTE * rowHeight / ONE_HOUR);
                        calendarItem.rect.bottom = calendarItem.rect.top + calendarItemHeight;

                        switch (calendarItem.getState()) {
                            case "requested":
                                lineAndCellPaint.setColor(cellRed);
                                break;
                            case "accepted":
                                if (calendarItem.get(0).isRequest()) {
                                    lineAndCellPaint.setColor(cellRed);
                                } else {
                                    lineAndCellPaint.setColor(cellGreen);
                                }
                                break;
                            case "finished":
                                lineAndCellPaint.setColor(cellGray);
                                break;
                            default:
                                lineAndCellPaint.setColor(cellGreen);
                                break;
                        }

                        if ((calendarItem.rect.top >= 0 && calendarItem.rect.top <= maxH)
                                || (calendarItem.rect.bottom >= 0 && calendarItem.rect.bottom <= maxH)) {

                            canvas.drawRect(calendarItem.rect, lineAndCellPaint);
                            canvas.drawRect(calendarItem.rect, borderPaint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Steps one calendar month, week or day from the period start; setDurationTime then
     * normalizes the result to a period start.
     */
    private void next() {
        // Calendar.add respects the real length of each month, which the fixed ONE_DAY steps in
        // previous do not need in that branch.
        switch (mode) {
            case MODE_MONTH:
            default:
                calendar.setTimeInMillis(startTime);
                calendar.add(Calendar.MONTH, 1);
                setDurationTime(calendar.getTimeInMillis());
                break;

            case MODE_WEEK:
                calendar.setTimeInMillis(startTime);
                calendar.add(Calendar.DATE, 7);
                setDurationTime(calendar.getTimeInMillis());
                break;

            case MODE_DAY:
                calendar.setTimeInMillis(startTime);
                calendar.add(Calendar.DATE, 1);
                setDurationTime(calendar.getTimeInMillis());
                break;
        }
    }

    /**
     * Order matters: colours, paints, sizes and WEEK_DAYS must be ready before setMode, because
     * setMode measures height with circleSize, avatarSize and textBoldPaint.
     */
    private void init(Context context, AttributeSet attrs) {
        mGestureDetector = new GestureDetectorCompat(context, this);

        imageLoader = ImageLoader.getInstance();
        imageOptions = ViewUtils.getDefaultDisplayOptions();

        // Sunday-first weeks with one minimal day make week 1 the week holding the 1st, matching
        // grid rows that start a new row at each Sunday.
        calendar.setMinimalDaysInFirstWeek(1);
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);

        Resources res = context.getResources();
        textColorGray = ResourceHelper.getColorCompat(res, R.color.text_gray);
        textColorDark = ResourceHelper.getColorCompat(res, R.color.text_card_dark);
        textColorBlue = ResourceHelper.getColorCompat(res, R.color.blue_darker);

        cellGreen = ResourceHelper.getColorCompat(res, R.color.cal_cell_green);
        cellGray = ResourceHelper.getColorCompat(res, R.color.cal_cell_gray);
        cellRed = ResourceHelper.getColorCompat(res, R.color.cal_cell_orange);
        cellBlue = ResourceHelper.getColorCompat(res, R.color.cal_cell_blue);
        datePanelColor = ResourceHelper.getColorCompat(res, R.color.item_bgr_blue);
        lineAndCellPaint = new Paint();
        lineAndCellPaint.setAntiAlias(true);

        lineColor = ResourceHelper.getColorCompat(res, R.color.cal_line);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.BLACK);

        textNormalPaint = new Paint();
        textNormalPaint.setAntiAlias(true);
        textNormalPaint.setSubpixelText(true);
        textNormalPaint.setTypeface(FontManager.INSTANCE.loadTypeface(context, "OpenSans-Regular.ttf"));

        textBoldPaint = new Paint();
        textBoldPaint.setAntiAlias(true);
        textBoldPaint.setSubpixelText(true);
        textBoldPaint.setTypeface(FontManager.INSTANCE.loadTypeface(context, "OpenSans-Semibold.ttf"));

        // Legend wording depends on whether the session user is a doctor.
        if (Provider.isDoctor(SessionManager.getInstance(context).getUser())) {
            this.purchasedPackagesStr = res.getString(R.string.purchased_appointments);
            this.scheduledSessionsStr = res.getString(R.string.scheduled_appointments);
            this.completedSessionsStr = res.getString(R.string.completed_appointments);
        } else {
            this.purchasedPackagesStr = res.getString(R.string.purchased_packages);
            this.scheduledSessionsStr = res.getString(R.string.scheduled_sessions);
            this.completedSessionsStr = res.getString(R.string.completed_sessions);
        }

        textSizeDateTimeInCell = res.getDimensionPixelSize(R.dimen.text_size_28);
        textSizeName = res.getDimensionPixelSize(R.dimen.text_size_default_36);

        textSizeDateDetailed = res.getDimensionPixelSize(R.dimen.text_size_32);
        textSizeDateShort = res.getDimensionPixelSize(R.dimen.text_size_60);

        avatarSize = res.getDimensionPixelSize(R.dimen.avatar_size_small);

        // Circle diameter follows the cell text size: a 28 px text gives 67 px.
        circleSize = (int) (textSizeDateTimeInCell * 2.4f);
        defaultSpacing = res.getDimensionPixelSize(R.dimen.text_padding);

        this.dateFormatFull = new SimpleDateFormat("dd MMMM, yyyy", Locale.US);
        this.dateFormatMonth = new SimpleDateFormat("MMMM, yyyy", Locale.US);

        this.defaultDateFormat = DateTimeUtils.getIsoDateTimeFormat();

        arrowWidth = textSizeDateDetailed;
        arrowHeight = (int) (1.6f * arrowWidth);

        arrowLeftDrawable = new RingIconDrawable(context)
                .setIcon(11)
                .setIconColor(textColorGray)
                .setWidth(arrowWidth)
                .setHeight(arrowHeight);

        arrowRightDrawable = new RingIconDrawable(context)
                .setIcon(10)
                .setIconColor(textColorGray)
                .setWidth(arrowWidth)
                .setHeight(arrowHeight);

        shadow = ResourceHelper.getDrawableCompat(res, R.drawable.calendar_shadow);

        // Uppercased in place, so the view's array differs from the resource text.
        WEEK_DAYS = res.getStringArray(R.array.calendar_view_week_days_short);
        HtmlUtils.toUpperCaseInPlace(WEEK_DAYS);

        if (attrs != null) {
            TypedArray array = context.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.RingCalendarView, 0, 0);
            try {
                // get Attributes
                setMode(array.getInt(0, MODE_MONTH));
            } finally {
                // release the TypedArray so that it can be reused.
                array.recycle();
            }
        } else {
            setMode(MODE_MONTH);
        }
    }

    /**
     * Sets rowHeight to twice avatarSize as a side effect, so every draw depends on this having
     * run. Month height sums the panel, the gaps, the weekday row, six week rows with five gaps
     * and the three legend rows with their lines.
     */
    private float measureActualHeightNeeded() {
        rowHeight = avatarSize * 2;

        float height;
        switch (mode) {
            case MODE_MONTH:
            default:
                height = 0;
                height += circleSize; // space above day names
                height += rowHeight; // top panel

                textBoldPaint.setTextSize(textSizeDateTimeInCell);
                textBoldPaint.getTextBounds("HH:mm", 0, 1, reusedRect);

                height += reusedRect.height(); // row with day names

                // paper calendar grid
                height += circleSize / 2; // space above first week
                // Space for six week rows whatever the month's actual row count, so shorter months
                // leave room at the bottom.
                height += circleSize * 6 + circleSize * 5 / 3; // weeks
                height += circleSize / 2; // space below last week
                // additional status info
                height += (rowHeight * BOTTOM_ROW_SCALE_H) * 3 + 3; // lines and rect
                break;
            case MODE_WEEK:
            case MODE_DAY:
                height = 0;
                height += rowHeight; // top panel
                height += 1; // row with line
                // Panel, separator and 24 hour rows with their lines; with rowHeight 100 and
                // circleSize 66 that is 100 + 1 + 2424 + 33 = 2558.
                height += (rowHeight + 1) * 24; // 24 hour rows

                height += circleSize / 2; // bottom space
                break;
        }
        return height;
    }

    /**
     * Minimum width per mode: two circle widths per month column; gutter plus seven columns wide
     * enough for the widest of a weekday name or "00" in week mode; gutter, full date title and
     * two arrows with spacing in day mode.
     */
    private float measureMinWidthNeeded() {
        int width;
        switch (mode) {
            case MODE_MONTH:
            default:
                width = 0;
                width += circleSize * 7 * 2; // 7 columns, two circles wide each
                break;
            case MODE_WEEK:
                width = 0;
                textNormalPaint.setTextSize(textSizeDateTimeInCell);
                width += textNormalPaint.measureText(HOUR_FORMAT) + 2 * defaultSpacing;

                textBoldPaint.setTextSize(textSizeDateDetailed);
                float monthTextW = textBoldPaint.measureText(WEEK_DAYS[0]);
                textBoldPaint.setTextSize(textSizeDateShort);
                float dayTextW = textBoldPaint.measureText("00");
                width += (int) (defaultSpacing + Math.max(dayTextW, monthTextW)) * 7;
                width += 1 * 7; // space between day of week

                break;
            case MODE_DAY:
                width = 0;
                textNormalPaint.setTextSize(textSizeDateTimeInCell);
                width += textNormalPaint.measureText(HOUR_FORMAT) + 2 * defaultSpacing;

                textBoldPaint.setTextSize(textSizeDateDetailed);
                width += textBoldPaint.measureText(dateFormatFull.format(new Date()));
                width += (circleSize + defaultSpacing) * 2; // buttons
                width += 2 * arrowWidth; // buttons

                break;
        }
        return width;
    }

    /**
     * Returns the period start for the current mode, so mode must already be set. Time is zeroed,
     * then month mode moves to day 1 and week mode back to Sunday: a Wednesday (4) adds 1 - 4 = -3
     * days. Uses the shared calendar.
     */
    private long getStartTimeOfDuration(long startTime) {
        calendar.setTimeInMillis(startTime);

        // default zero time
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // month or week start
        switch (mode) {
            case MODE_MONTH:
            default:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case MODE_WEEK:
                int heyDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                calendar.add(Calendar.DAY_OF_WEEK, 1 - heyDayOfWeek);
                break;
            case MODE_DAY:
                break;
        }
        // default zero time
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTimeInMillis();
    }

    // duration codes used by HealthDurationData
    private int toDuration() {
        switch (mode) {
            case MODE_MONTH:
                return 2;
            case MODE_WEEK:
                return 1;
            case MODE_DAY:
                return 0;
            default:
                return 2;
        }
    }

    /**
     * A touch stops a running fling so the content holds still under the finger.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if (this.scroller != null && !this.scroller.isFinished()) {
            this.scroller.forceFinished(true);
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Advances a running fling and clamps it to [0, maxY]; reaching either bound ends the
        // fling, otherwise another frame is requested.
        if (this.scroller != null && !this.scroller.isFinished()) {
            if (this.scroller.computeScrollOffset()) {
                this.deltaY = this.scroller.getCurrY();
                if (this.deltaY > this.maxY) {
                    this.deltaY = this.maxY;
                    this.scroller.forceFinished(true);
                } else if (this.deltaY < 0) {
                    this.deltaY = 0;
                    this.scroller.forceFinished(true);
                }
                invalidate();
            }
        }

        nowTime = System.currentTimeMillis();
        switch (this.mode) {
            case MODE_MONTH:
            default: {
                drawCalendarMonth(canvas);
                break;
            }
            case MODE_WEEK: {
                drawCalendarWeek(canvas);
                break;
            }
            case MODE_DAY: {
                drawCalendarDay(canvas);
                break;
            }
        }

        // The flash overpaints the finished frame, so for FLASHING_COUNT frames the view shows
        // only the panel colour.
        if (flashingCounter > 0) {
            canvas.drawColor(datePanelColor);
            flashingCounter--;

            invalidate();
        }
    }

    /**
     * A mostly horizontal fling changes period: moving right goes to the previous one. A mostly
     * vertical fling starts the scroller, negating velocity because content moves against the
     * finger, bounded to [0, maxY].
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            if (velocityX > FLING_VELOCITY_X) {
                previous();
            } else if (velocityX < -FLING_VELOCITY_X) {
                next();
            }
        } else {
            if (maxY > 0) {
                if (this.scroller == null) {
                    this.scroller = new Scroller(getContext());
                } else if (!this.scroller.isFinished()) {
                    this.scroller.abortAnimation();
                }
                this.scroller.fling(
                        0,
                        this.deltaY,
                        0,
                        (int) -velocityY,
                        0,
                        0,
                        0,
                        this.maxY);
                invalidate();
            }
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * distanceY is positive when the finger moves up, which scrolls content up; each direction is
     * clamped at its bound and redraws only when there is room to move.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (distanceY < 0) {
            if (this.deltaY > 0) {
                this.deltaY = Math.max(0, (int) (this.deltaY + distanceY));
                invalidate();
            }
        } else {
            if (this.deltaY < this.maxY) {
                this.deltaY = Math.min(this.maxY, (int) (this.deltaY + distanceY));
                invalidate();
            }
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * y becomes a content coordinate by adding deltaY. Taps inside the panel band, padded by
     * defaultSpacing, check the arrows in day and month mode and are consumed even if no arrow was
     * hit.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY() + deltaY;

        int maxW = getWidth();

        boolean needCheckArrowClick = false;
        if (y > defaultSpacing && y < rowHeight - defaultSpacing) {
            switch (this.mode) {
                case MODE_DAY:
                case MODE_MONTH:
                    // check panel click
                    needCheckArrowClick = true;
                    break;
            }
        }

        if (needCheckArrowClick) {
            calendar.setTimeInMillis(startTime);
            DateFormat dateFormat = this.mode == MODE_DAY ? dateFormatFull : dateFormatMonth;
            String line = dateFormat.format(calendar.getTime()).toUpperCase();

            textBoldPaint.setTextSize(this.textSizeDateDetailed);
            textBoldPaint.getTextBounds(line, 0, line.length(), reusedRect);

            // Title bounds measured as when drawing; each arrow zone spans arrowWidth plus 4 *
            // defaultSpacing outward from the title.
            int xLeft = (maxW - reusedRect.width()) / 2;
            int xRight = (maxW + reusedRect.width()) / 2;

            if (x < xLeft && x > xLeft - arrowWidth - (4 * defaultSpacing)) {
                // click at < arrow
                previous();
                return true;
            } else if (x > xRight && x < xRight + arrowWidth + (4 * defaultSpacing)) {
                // click at > arrow
                next();
                return true;
            }

            return true;
        }

        // Below the panel, a month tap opens that date, a week tap opens that column's day, and a
        // day tap reports the items under the finger.
        if (y > rowHeight) {
            int contentY = y - rowHeight; // top row contains arrows and date, not day cells
            switch (this.mode) {
                case MODE_MONTH: {
                    contentY -= circleSize; // space above day names

                    textBoldPaint.setTextSize(textSizeDateTimeInCell);
                    textBoldPaint.getTextBounds("HH:mm", 0, 1, reusedRect);
                    int textH = reusedRect.height();

                    contentY -= textH; // row with days
                    // Offset of circleSize / 3 maps the grid start to zero; row = yChecked /
                    // weekH, column = x / pitch. The 1st's column is subtracted: if the month
                    // starts in column 3, a tap on row 1 column 2 gives 7 + 2 - 3 = 6, the
                    // seventh.
                    int yChecked = contentY - (circleSize / 2 - circleSize / 6); // paper calendar grid
                    int itemAndTimeWidth = maxW / 7;
                    int circleCenter = (itemAndTimeWidth - circleSize) / 2;

                    calendar.setTimeInMillis(startTime);
                    int weeks = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
                    int weekH = circleSize + circleSize / 3;

                    if (yChecked > 0 && yChecked < weeks * weekH) {
                        int week = yChecked / weekH;
                        int day = x / (2 * circleCenter + circleSize);

                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                        dayOfWeek = dayOfWeek == Calendar.SUNDAY ? 0 : dayOfWeek - 2 + 1;

                        day = week * 7 + day - dayOfWeek;
                        if (day >= 0) {
                            int maxDaysInMonth = calendar.getActualMaximum(Calendar.DATE);
                            if (day < maxDaysInMonth) {
                                long start = startTime + day * ONE_DAY;
                                // startTime is set before setMode so that setMode normalises this
                                // date as the day period; setMode runs fully because the mode
                                // changes.
                                startTime = start;
                                setMode(MODE_DAY);
                            }
                        }
                    }

                    break;
                }
                case MODE_WEEK: {
                    // check click at day column
                    textNormalPaint.setTextSize(textSizeDateTimeInCell);
                    // Repeats drawCalendarWeek's column layout so tap columns line up with drawn
                    // ones.
                    int itemAndTimeWidth = (maxW - (int) (textNormalPaint.measureText(HOUR_FORMAT) + 2 * defaultSpacing)) / 7;
                    itemAndTimeWidth -= 1; // amount of 1px space between small rectangles
                    int contentLeft = maxW - (itemAndTimeWidth * 7 + 1 + 6);
                    if (x > contentLeft) {
                        int dayOfWeek = (x - contentLeft) / (itemAndTimeWidth + 1);
                        long start = startTime + dayOfWeek * ONE_DAY;
                        startTime = start;
                        setMode(MODE_DAY);
                    }
                    break;
                }
                case MODE_DAY:
                    // check click at event
                    if (onCalendarEventListener != null) {
                        for (Day day : days) {
                            if (day.getStartTime() >= startTime && day.getStartTime() < endTime) {
                                for (CalendarGroup group : day.getGroups()) {
                                    for (CalendarItem calendarItem : group.getItems()) {

                                        // Cell rects were stored in view coordinates during the
                                        // last day draw, which already subtracted deltaY, so the
                                        // raw touch y is used; every containing item is reported.
                                        if (calendarItem.rect.contains(x, y - deltaY)) {
                                            onCalendarEventListener.onCalendarItemSelected(calendarItem);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consumes events so the detector sees each whole gesture.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Rebuilds days from requests in three passes: merge matching requests into items, gather
     * transitively overlapping items into groups, then collect groups by day. Input order is kept,
     * so each group starts with the item it was seeded with.
     */
    private void prepareInnerDataStructure() {
        // merge equal requests into one calendar item
        List<CalendarItem> calendarItems = new ArrayList<>();
        // Each request joins the first existing item that canContain it, meaning start within five
        // minutes and equal duration, type and state; otherwise it starts a new item.
        for (Request request : requests) {
            CalendarItem calendarItem = null;
            for (CalendarItem item : calendarItems) {
                if (item.canContain(request)) {
                    calendarItem = item;
                    break;
                }
            }

            if (calendarItem == null) {
                calendarItem = new CalendarItem();
                calendarItem.add(request);
                calendarItems.add(calendarItem);
            } else {
                calendarItem.add(request);
            }
        }
        List<CalendarGroup> groups = new ArrayList<>();
        // make groups of intersecting calendar items
        while (!calendarItems.isEmpty()) {
            CalendarItem item = calendarItems.get(0);
            CalendarGroup calendarGroup = new CalendarGroup();
            calendarGroup.add(item);
            calendarItems.remove(item);
            // The group grows while it is scanned, so overlap is followed transitively: A
            // overlapping B and B overlapping C puts all three together even if A and C do not
            // meet. j-- re-checks the index after a removal.
            for (int i = 0; i < calendarGroup.size(); i++) {
                CalendarItem conflictItem = calendarGroup.get(i);
                for (int j = 0; j < calendarItems.size(); j++) {
                    CalendarItem itemCandidate = calendarItems.get(j);
                    if (conflictItem.isConflictWith(itemCandidate)) {
                        calendarGroup.add(itemCandidate);
                        calendarItems.remove(itemCandidate);
                        j--;
                    }
                }
            }

            groups.add(calendarGroup);
        }
        // make days - all groups related to the same day
        this.days = new ArrayList<>();
        while (!groups.isEmpty()) {
            CalendarGroup group = groups.get(0);

            Day day = new Day();
            day.add(group);

            groups.remove(group);
            for (int i = 0; i < groups.size(); i++) {
                CalendarGroup groupCandidate = groups.get(i);
                // A group joins the day whose first group shares its calendar day, per
                // DateTimeUtils.isSameDayMillis.
                if (day.canContain(groupCandidate)) {
                    day.add(groupCandidate);
                    groups.remove(i);
                    i--;
                }
            }

            this.days.add(day);
        }
    }

    /**
     * Fills month-mode flags from items in days inside the period; several items on one date only
     * add flags. Must follow setting startTime and endTime, and runs again in setDurationTime,
     * setMode and setRequests.
     */
    private void prepareMarkersAndPositions() {
        resetMarkers();
        resetPositions();

        for (Day day : days) {
            if (day.getStartTime() >= startTime && day.getStartTime() < endTime) {
                for (CalendarGroup group : day.getGroups()) {
                    for (int i = 0; i < group.size(); i++) {
                        CalendarItem calendarItem = group.get(i);
                        calendar.setTimeInMillis(calendarItem.startTime);
                        int item = calendar.get(Calendar.DAY_OF_WEEK);
                        int day1 = calendar.get(Calendar.DATE);
                        // WEEK_OF_MONTH under the Sunday-first, one-minimal-day rules from init
                        // gives the grid row, shifted to start at 0.
                        int week = calendar.get(Calendar.WEEK_OF_MONTH) - 1;
                        positions[day1 - 1][0] = week;
                        positions[day1 - 1][1] = item - 1;

                        switch (calendarItem.getState()) {
                            case "requested":
                                colorMarkers[day1 - 1][0] = true;
                                break;
                            case "accepted":
                                if (calendarItem.get(0).isRequest()) {
                                    colorMarkers[day1 - 1][0] = true;
                                } else {
                                    colorMarkers[day1 - 1][1] = true;
                                }
                                break;
                            case "finished":
                                colorMarkers[day1 - 1][2] = true;
                                break;
                            default:
                                colorMarkers[day1 - 1][1] = true;
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Steps back one period. In month mode, the day before startTime lies in the previous month,
     * whose length is subtracted: a 30-day month moves 30 days back to its first day;
     * setDurationTime then normalises.
     */
    private void previous() {
        switch (mode) {
            case MODE_MONTH:
            default:
                calendar.setTimeInMillis(startTime - ONE_DAY);
                int maximum = calendar.getActualMaximum(Calendar.DATE);
                setDurationTime(startTime - maximum * ONE_DAY);
                break;

            case MODE_WEEK:
                setDurationTime(startTime - 7 * ONE_DAY);
                break;

            case MODE_DAY:
                setDurationTime(startTime - ONE_DAY);
                break;
        }
    }

    /**
     * Resets scroll to the top, stops any fling and derives maxY from the measured content height;
     * when content fits, maxY is 0 and scrolling does nothing.
     */
    private void recalculateVerticalScroller() {
        this.deltaY = 0;
        if (this.scroller != null && !this.scroller.isFinished()) {
            this.scroller.forceFinished(true);
        }
        int actualHeight = (int) measureActualHeightNeeded();
        this.maxY = Math.max(actualHeight - getHeight(), 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new height changes the scroll range, and the reset also puts the view back at the top.
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isInEditMode()) {
            recalculateVerticalScroller();
        }
    }

    /**
     * Clears every flag before markers are rebuilt.
     */
    private void resetMarkers() {
        for (boolean[] colorMarker : colorMarkers) {
            int length = colorMarker.length;
            for (int i = length - 1; i >= 0; i--) {
                colorMarker[i] = false;
            }
        }
    }

    /**
     * Sets every position back to -1.
     */
    private void resetPositions() {
        for (int[] position : positions) {
            int length = position.length;
            for (int i = length - 1; i >= 0; i--) {
                position[i] = -1;
            }
        }
    }

    /**
     * Normalises the start to the mode's period start. Week ends seven days later; other modes ask
     * HealthDurationData in seconds with the toDuration code and scale back to milliseconds.
     * Markers and scroll are then rebuilt, the flash starts and the listener gets the new bounds.
     */
    public void setDurationTime(long startTime) {
        this.startTime = getStartTimeOfDuration(startTime);
        if (mode == MODE_WEEK) {
            this.endTime = this.startTime + 7 * ONE_DAY;
        } else {
            this.endTime = HealthDurationData.getEndTimeOfDuration((int) (startTime / 1000), toDuration()) * 1000L;
        }
        prepareMarkersAndPositions();
        recalculateVerticalScroller();

        flashingCounter = FLASHING_COUNT;

        invalidate();
        if (onCalendarEventListener != null) {
            onCalendarEventListener.onDurationUpdated(this.startTime, this.endTime);
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // Does nothing when the mode is unchanged. A startTime of 0 is replaced by now, and the
        // current start is renormalised, so leaving month mode for day mode lands on the month's
        // first day unless startTime was set beforehand.
        if (this.mode != mode) {
            this.mode = mode;

            long startTimeOfDuration = System.currentTimeMillis();

            if (this.startTime == 0) {
                this.startTime = startTimeOfDuration;
            }

            this.startTime = getStartTimeOfDuration(this.startTime);
            if (mode == MODE_WEEK) {
                this.endTime = this.startTime + 7 * ONE_DAY;
            } else {
                this.endTime = HealthDurationData.getEndTimeOfDuration((int) (this.startTime / 1000), toDuration()) * 1000L;
            }

            // start of today in local time
            long rawOffset = calendar.getTimeZone().getRawOffset();
            // Local midnight from the raw offset: with a +2h offset (7,200,000 ms) the current
            // time is shifted, floored to a whole day and shifted back.
            todayTime = (startTimeOfDuration + rawOffset) / ONE_DAY * ONE_DAY - rawOffset;

            prepareMarkersAndPositions();
            recalculateVerticalScroller();

            flashingCounter = FLASHING_COUNT;

            invalidate();
            if (onCalendarEventListener != null) {
                onCalendarEventListener.onDurationUpdated(this.startTime, this.endTime);
            }
        }
    }

    public void setOnCalendarEventListener(OnCalendarEventListener onCalendarEventListener) {
        this.onCalendarEventListener = onCalendarEventListener;
    }

    /**
     * Keeps the given list, regroups it and refreshes markers without touching scroll or period.
     */
    public void setRequests(List<Request> requests) {
        this.requests = requests;
        prepareInnerDataStructure();
        prepareMarkersAndPositions();

        invalidate();
    }

    /**
     * Groups of requests whose start times share a calendar day; its start time is that of its
     * first group, or 0 when empty.
     */
    private static class Day {
        public List<CalendarGroup> groups = new ArrayList<>();

        public void add(CalendarGroup calendarGroup) {
            groups.add(calendarGroup);
        }

        public boolean canContain(CalendarGroup calendarGroupCandidate) {
            // An empty day accepts anything; otherwise the candidate must start on the same day as
            // the first group.
            return isEmpty() || DateTimeUtils.isSameDayMillis(groups.get(0).getStartTime(), calendarGroupCandidate.getStartTime());
        }

        public CalendarGroup get(int index) {
            return groups.get(index);
        }

        public List<CalendarGroup> getGroups() {
            return groups;
        }

        public long getStartTime() {
            return isEmpty() ? 0 : groups.get(0).getStartTime();
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        public int size() {
            return groups.size();
        }
    }

    /**
     * onDurationUpdated follows every period change with the normalised bounds;
     * onCalendarItemSelected fires once per day-mode item under a tap.
     */
    public interface OnCalendarEventListener {
        void onDurationUpdated(long startTime, long endTime);

        void onCalendarItemSelected(CalendarItem calendarItem);
    }

    /**
     * Items that overlap directly or through others; its start time is the first item's, not
     * necessarily the earliest.
     */
    private static class CalendarGroup {
        private List<CalendarItem> items = new ArrayList<>();

        public void add(CalendarItem calendarItem) {
            items.add(calendarItem);
        }

        public CalendarItem get(int index) {
            return items.get(index);
        }

        public List<CalendarItem> getItems() {
            return items;
        }

        public long getStartTime() {
            return isEmpty() ? 0 : items.get(0).startTime;
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        public int size() {
            return items.size();
        }
    }

    /**
     * Requests merged into one cell. Timing comes from the first request whose display time
     * parses: startTime and endTime in milliseconds, while getDuration reports the first request's
     * estimate in minutes. rect is written during drawing and read by tap selection.
     */
    public static class CalendarItem {

        private static DateFormat defaultDateFormat = DateTimeUtils.getIsoDateTimeFormat();

        private long startTime;
        private long endTime;
        private long duration;
        private List<Request> requests = new ArrayList<>();
        public Rect rect = new Rect();

        public void add(Request request) {
            // Parsing is attempted while startTime is still 0, so a request with an unparsable
            // time leaves timing unset and the next added request tries again.
            if (startTime == 0) {
                try {
                    startTime = defaultDateFormat.parse(request.getDisplayTime()).getTime();
                    duration = TimeUnit.MINUTES.toMillis(request.getEstimateDuration());
                    endTime = startTime + duration;
                } catch (ParseException ignored) {
                    Logger.logDebug(TAG, ignored.getMessage());
                }
            }

            requests.add(request);
        }

        /**
         * An unparsable candidate time counts as 0 in the five-minute comparison; type and state
         * compare ignoring case, with both empty counted as equal.
         */
        public boolean canContain(Request requestCandidate) {
            if (isEmpty()) {
                return true;
            }

            Request request = requests.get(0);

            long candidateStartTime = 0;
            try {
                candidateStartTime = defaultDateFormat.parse(requestCandidate.getDisplayTime()).getTime();
            } catch (ParseException ignored) {
                Logger.logDebug(TAG, ignored.getMessage());
            }

            return (Math.abs(startTime - candidateStartTime) < TimeUnit.MINUTES.toMillis(5))
                    && (requestCandidate.getEstimateDuration() == request.getEstimateDuration())
                    && (HtmlUtils.equalsIgnoreCaseOrBothEmpty(requestCandidate.getType(), request.getType()))
                    && (HtmlUtils.equalsIgnoreCaseOrBothEmpty(requestCandidate.getState(), request.getState()));
        }

        public Request get(int index) {
            return requests.get(index);
        }

        public int getDuration() {
            return isEmpty() ? 0 : requests.get(0).getEstimateDuration();
        }

        public List<Request> getRequests() {
            return requests;
        }

        public String getState() {
            return isEmpty() ? "" : requests.get(0).getState();
        }

        /**
         * Overlap needs all four times set and the same day, using half-open intervals:
         * 10:00-11:00 and 11:00-11:30 do not conflict because the start must lie strictly before
         * the other end.
         */
        public boolean isConflictWith(CalendarItem itemCandidate) {
            return startTime != 0 && endTime != 0 && itemCandidate.startTime != 0 && itemCandidate.endTime != 0
                    && DateTimeUtils.isSameDayMillis(startTime, itemCandidate.startTime)
                    && ((startTime <= itemCandidate.startTime && itemCandidate.startTime < endTime)
                    || (itemCandidate.startTime <= startTime && startTime < itemCandidate.endTime));
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        public int size() {
            return requests.size();
        }
    }
}

/*
 * Draws a horizontally scrollable bar chart of heart rate, temperature or steps, or a sleep chart,
 * for a day, week, month or year, and lets a tap on a bar drill down to the next shorter duration.
 * Public setters store data or settings and then call validateContent, which picks the data for
 * the current duration, resets the scroll position and computes the scale levels before
 * invalidating. onMeasure sets the text metrics and a vertical scale factor that onDraw and the
 * draw methods rely on. onDraw dispatches to one of three draw routines and then adds the
 * time-range header. The scroll offset deltaX is shared by drawing, gesture handling and tap hit
 * testing.
 */
package com.velnevio.ringmd.customview;

import androidx.core.view.GestureDetectorCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import app.api.SettingsRequests;
import app.cache.AppCache;
import app.util.FontManager;
import app.util.HtmlUtils;
import app.util.NumberUtils;
import app.util.ResourceHelper;

import app.ring.vital.StatusTime;

import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.wearable.HealthDurationData;
import com.velnevio.ringmd.datamodel.model.wearable.HealthYearData;
import com.velnevio.ringmd.evideodoc.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The view is its own gesture listener: onTouchEvent feeds every event to a GestureDetectorCompat
 * built with this, so onDown, onScroll, onFling and onSingleTapUp drive scrolling and drill-down.
 */
public class HealthColumnChartView extends View implements GestureDetector.OnGestureListener {

    /**
     * Called after a tap drill-down or setViewingDuration changes the duration, with the new
     * duration (0 day to 3 year) and the start time in seconds, so the owner can load and set
     * matching data.
     */
    public interface OnDurationChangedListener {
        void onDurationChanged(int duration, int startTime);
    }

    /**
     * Mode values also index UNIT: heart rate uses UNIT[0], temperature UNIT[1], steps UNIT[2],
     * sleep UNIT[3] (hours) and distance UNIT[4].
     */
    public static final int MODE_HEART_RATE = 0;
    public static final int MODE_TEMPERATURE = 1;
    public static final int MODE_STEPS = 2;
    public static final int MODE_SLEEP = 3;

    private static final int MODE_DISTANCE = 4;

    /**
     * Step goals: a day column is one hour, so its goal is 250, while longer durations use 10000;
     * the second goal is always twice the first.
     */
    private static final int STEPS_GOAL_DAY = 250;
    private static final int STEPS_GOAL_DEFAULT = 10000;
    /**
     * Distances are multiplied by 1000 and truncated to an int, then divided back for display,
     * which drops anything below a thousandth of a unit.
     */
    private static final int DISTANCE_SCALE = 1000;
    /**
     * Only read by measureMinHeightNeeded, to choose how many heart rate thresholds reserve label
     * height.
     */
    private static final int MAX_LEVELS_TO_DISPLAY = 3;
    private static final String NO_VALUE = "--";

    /**
     * Colour thresholds for getColorForValue. A value below the first entry gets COLOR_LEVELS[0],
     * one in [entry i-1, entry i) gets COLOR_LEVELS[i], and one at or above the last entry gets
     * COLOR_LEVELS[5]. The Fahrenheit table is the Celsius one converted.
     */
    private static final int[] HEART_RATE_LEVELS = {61, 110, 140, 160, 170};
    private static final float[] TEMPERATURE_LEVELS_C = {35.5f, 38.0f, 38.5f, 39.5f, 40.0f};
    private static final float[] TEMPERATURE_LEVELS_F = {95.9f, 100.4f, 101.3f, 103.1f, 104.0f};

    /**
     * Built in init: COLOR_LEVELS has six entries for the five thresholds, COLOR_GOALS has three
     * for the two step goals, and COLOR_SLEEP holds asleep then awake.
     */
    private int[] COLOR_LEVELS;
    private int[] COLOR_GOALS;
    private int[] COLOR_SLEEP;

    /**
     * Rebuilt by recheckUnits each time content is validated, so a unit change in the cache shows
     * up on the next data or setting change.
     */
    private String[] UNIT;
    private String[] WEEKDAY;
    /**
     * Upper-cased in init; indexed 0 to 11 by the month labels.
     */
    private String[] MONTHS;
    /**
     * Index 0 labels hours 0 to 11 of a day and index 1 labels hours 12 to 23.
     */
    private String[] AM_PM;

    private String unitHour;
    private String unitHours;
    private String unitMinutes;
    private String noDataStr;
    private String asleep;
    private String awake;

    private DateFormat dateFormatHour;
    private DateFormat dateFormatFullDate;
    private DateFormat dateFormatShortDate;

    private Context mContext;
    private AppCache mCacheManager;

    private Paint columnPaint;
    private Paint linePaint;
    private Paint textPaint;
    private Paint bigTextPaint;
    private GestureDetectorCompat mGestureDetector;
    private Path mPath;

    /**
     * These are reused so drawing allocates nothing; every caller sets the time before each format
     * or field read.
     */
    private Date date = new Date();
    private Calendar calendar;

    private ReliableTime reliableTime;

    /**
     * viewingData is the node currently charted. healthYearData keeps the root year tree so
     * validateContent can descend again after a drill-down clears viewingData.
     */
    private HealthDurationData viewingData;
    private HealthYearData healthYearData;
    /**
     * Sleep intervals with start and end times in seconds, used only in MODE_SLEEP; null means
     * nothing is loaded.
     */
    private List<StatusTime> sleepDataList;

    /**
     * viewingDuration is 0 for a day of hour columns, 1 for a week, 2 for a month of day columns
     * and 3 for a year of month columns. startTime is in seconds.
     */
    private int viewingDuration;
    private int viewingMode;
    private int startTime;
    /**
     * A level equal to this value is drawn as the darker reference line; -1 turns that off because
     * no level is negative.
     */
    private int average = -1;
    private boolean isFahrenheit;
    private boolean isMiles;

    /**
     * displayLevels are the horizontal grid levels in data units, ascending, and the last one sets
     * the chart top. baseLevel is the value at the baseline.
     */
    private float[] displayLevels;
    private int baseLevel;
    /**
     * Recomputed on every draw, then multiplied by scaleH after a scaled draw so onSingleTapUp
     * works in screen pixels.
     */
    private float pixelsPerUnit;
    private int columnWidth;
    private int columnSpacing;
    /**
     * Chosen in calculateLevels and also read by getColorForValue to pick step colours.
     */
    private float[] STEPS_GOALS;
    /**
     * deltaX is the horizontal scroll offset subtracted from every column x. maxDeltaX is the
     * content width minus the view width, and it is negative when everything fits.
     */
    private int deltaX;
    private int maxDeltaX;
    private Scroller scroller;
    private OnDurationChangedListener durationChangedListener;
    private int colorLightGray;
    private int colorGreenAverage;
    private int colorTextDefault;

    private RectF rectF = new RectF();
    private int textSpacing;
    private int textHeight;
    /**
     * Below 1 when the measured height is less than measureMinHeightNeeded. Drawing then lays out
     * in the taller unscaled space and the canvas is squeezed by this factor.
     */
    private float scaleH = 1;
    /**
     * Shared buffer for every label; each use starts with setLength(0).
     */
    private StringBuilder textBuilder = new StringBuilder();

    public HealthColumnChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor init is skipped, so no resources, paints or cache are loaded there;
        // onDraw then returns early because no data is set.
        if (isInEditMode()) {
            return;
        }

        init();
    }

    public HealthColumnChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode()) {
            return;
        }

        init();
    }

    public HealthColumnChartView(Context context) {
        super(context);

        if (isInEditMode()) {
            return;
        }

        init();
    }

    /**
     * Sets displayLevels, baseLevel and average for the current mode from the loaded data, and
     * returns without change when the mode's data is missing.
     */
    private void calculateLevels() {
        if ((viewingData == null && viewingMode != MODE_SLEEP) || (sleepDataList == null && viewingMode == MODE_SLEEP)) {
            return;
        }
        if (viewingMode != MODE_SLEEP) {
            HealthDurationData[] details = viewingData.getDetailDataList();
            switch (viewingMode) {
                case MODE_HEART_RATE:
                    // displayLevels is reassigned on each pass, so the last assignment follows the
                    // overall maximum. A maximum of 150 gives {70, 140, 150}, 190 gives {70, 140,
                    // 210} and 120 gives {40, 70, 140}. With no details displayLevels keeps its
                    // previous value.
                    float maxHeartRate = -1;
                    for (HealthDurationData detail : details) {
                        float l = detail.getAverageHeartRate();
                        if (l > maxHeartRate) {
                            maxHeartRate = l;
                        }

                        if (maxHeartRate > 210) {
                            displayLevels = new float[]{70, 140, maxHeartRate};
                        } else if (maxHeartRate > 180) {
                            displayLevels = new float[]{70, 140, 210};
                        } else if (maxHeartRate > 140) {
                            displayLevels = new float[]{70, 140, maxHeartRate};
                        } else {
                            displayLevels = new float[]{40, 70, 140};
                        }
                    }
                    // 70 bpm becomes the reference line whenever it is one of the levels.
                    average = 70;
                    baseLevel = 0;
                    break;
                case MODE_STEPS:
                    float maxSteps = -1;

                    // Day columns are hours, so the goals are {250, 500}; other durations use
                    // {10000, 20000}. The first goal is also the reference line.
                    if (viewingDuration == 0) {
                        STEPS_GOALS = new float[]{STEPS_GOAL_DAY, STEPS_GOAL_DAY * 2};
                        average = STEPS_GOAL_DAY;
                    } else {
                        STEPS_GOALS = new float[]{STEPS_GOAL_DEFAULT, STEPS_GOAL_DEFAULT * 2};
                        average = STEPS_GOAL_DEFAULT;
                    }

                    float data;

                    for (HealthDurationData detail : details) {
                        if (viewingDuration == 0 || viewingDuration == 1) {//show total data for day/week
                            data = detail.getTotalSteps();
                        } else {
                            data = detail.getAverageSteps();
                        }

                        if (data > maxSteps) {
                            maxSteps = data;
                        }
                    }

                    // For a day view, a maximum of 800 exceeds 500 and gives {250, 800}, 300 gives
                    // {250, 500} and 100 gives {250}, which keeps the chart top at the goal; no
                    // steps at all gives the goals.
                    if (maxSteps <= 0) {
                        displayLevels = STEPS_GOALS;
                    } else {
                        if (STEPS_GOALS.length == 0) {
                            displayLevels = new float[]{maxSteps};
                        } else if (maxSteps > STEPS_GOALS[1]) {
                            displayLevels = new float[]{STEPS_GOALS[0], maxSteps};
                        } else if (maxSteps < STEPS_GOALS[0]) {
                            displayLevels = new float[]{STEPS_GOALS[0]};
                        } else {
                            displayLevels = STEPS_GOALS;
                        }
                    }

                    baseLevel = 0;
                    break;
                default:
                    // The range always covers 35 to 38 °C, and readings of 0 or below never lower
                    // the minimum. Readings 36.5 and 39.2 give {35, 37, 39.2} and baseLevel 32, so
                    // bars start three degrees below the minimum.
                    float max = 38;
                    float min = 35;
                    float avg = 37;
                    for (HealthDurationData detail : details) {
                        float l = detail.getAverageTemperature();
                        if (l > max) {
                            max = l;
                        }
                        if (l < min && l > 0) {
                            min = l;
                        }
                    }
                    // The conversion runs after the scan because the details hold Celsius;
                    // getValue converts each bar the same way so bars and levels match.
                    if (isFahrenheit) {
                        max = NumberUtils.celsiusToFahrenheit(max);
                        min = NumberUtils.celsiusToFahrenheit(min);
                        avg = NumberUtils.celsiusToFahrenheit(avg);
                    }
                    displayLevels = new float[]{min, avg, max};
                    average = -1;
                    baseLevel = (int) (min - 3);
                    break;
            }
        } else {
            // A day of sleep is drawn as a timeline by drawSleepDateChart, which uses no levels,
            // so one placeholder level keeps onDraw's empty check from skipping it.
            if (viewingDuration == 0) {
                displayLevels = new float[]{1};
            } else {
                // Levels are hours while durations are minutes. A longest entry of 600 minutes
                // (over 8 h) gives {4, 8, 12}, and one over 18 h gives {8, 16, 24}.
                int max = 0;
                for (StatusTime sleep : sleepDataList) {
                    if (sleep.getDurationMinutes() > max) {
                        max = sleep.getDurationMinutes();
                    }
                }
                if (max > 60 * 18) {
                    displayLevels = new float[]{8, 16, 24};
                } else if (max > 60 * 12) {
                    displayLevels = new float[]{8, 16};
                } else if (max > 60 * 8) {
                    displayLevels = new float[]{4, 8, 12};
                } else {
                    displayLevels = new float[]{4, 8};
                }
            }
            baseLevel = 0;
        }
    }

    /**
     * Lays out from the bottom up: a distance row (steps only), the value row, the time label row,
     * the baseline, then grid lines, bars and level labels. Column i starts at columnSpacing/2 +
     * i*(columnWidth + columnSpacing) and is drawn shifted left by deltaX; with width 40 and
     * spacing 20, column 2 starts at 130.
     */
    private void drawHealthColumnChart(Canvas canvas) {
        int mWidth = getWidth();
        int mHeight = getHeight();
        // Undoes the canvas scale applied in onDraw so the layout fills the unscaled height.
        if (scaleH != 1) {
            mHeight = (int) (mHeight / scaleH);
        }
        int y = mHeight - textSpacing * 2;

        HealthDurationData[] details = viewingData.getDetailDataList();
        int i;
        String data;
        float value, x;

        if (viewingMode == MODE_STEPS) {
            x = columnSpacing / 2;
            for (HealthDurationData detail : details) {
                textBuilder.setLength(0);
                if (viewingDuration == 0 || viewingDuration == 1) {
                    // Distance is scaled by 1000 and truncated, so 3.4567 km becomes 3456 and is
                    // shown as 3.456 formatted to two decimals. In miles the scaled value is
                    // converted and truncated again.
                    value = (int) (detail.calculateTotalDistance() * DISTANCE_SCALE);
                } else {
                    value = (int) (detail.calculateAverageDistance() * DISTANCE_SCALE);
                }
                if (isMiles) {
                    value = (int) (value * 0.621371f);
                }
                if (value > 0) {
                    textBuilder.append(NumberUtils.formatFloat(value / DISTANCE_SCALE, 2)).append(' ').append(UNIT[4]);
                    data = textBuilder.toString();
                } else {
                    data = NO_VALUE;
                }
                //centralize label
                float textWidth = (int) textPaint.measureText(data);
                float realX = x + ((columnWidth - textWidth) / 2);
                // Columns run left to right, so once a label starts past the visible right edge
                // the rest do too and the loop stops. Labels lying fully left of the view are
                // skipped.
                if (realX > mWidth + deltaX) {
                    break;
                } else if (realX + textWidth > deltaX) {
                    canvas.drawText(data, realX - deltaX, y, textPaint);
                }
                x += columnWidth + columnSpacing;
            }
            // Moves up one row so the value labels sit above the distance labels.
            y -= textHeight + textSpacing;
        }
        x = columnSpacing / 2;
        for (HealthDurationData detail : details) {
            textBuilder.setLength(0);
            value = getValue(detail);
            // Zero or negative means no reading and shows "--". Steps values get no unit suffix.
            if (value > 0) {
                if (viewingMode == MODE_TEMPERATURE) {
                    textBuilder.append(NumberUtils.formatFloat(value, 1));
                } else {
                    textBuilder.append((int) value);
                }
                if (viewingMode != MODE_STEPS) {
                    textBuilder.append(' ').append(UNIT[viewingMode]);
                }
                data = textBuilder.toString();
            } else {
                data = NO_VALUE;
            }
            //centralize label
            float textWidth = (int) textPaint.measureText(data);
            float realX = x + ((columnWidth - textWidth) / 2);
            if (realX > mWidth + deltaX) {
                break;
            } else if (realX + textWidth > deltaX) {
                canvas.drawText(data, realX - deltaX, y, textPaint);
            }

            x += columnWidth + columnSpacing;
        }

        x = columnSpacing / 2;
        y -= textHeight + textSpacing;
        for (i = 0; i < details.length; i++) {
            textBuilder.setLength(0);
            switch (viewingDuration) {
                case 0:
                    // Hour labels: i=0 gives 12 AM and i=13 gives 1 PM. AM_PM[i / 12] holds only
                    // for at most 24 columns.
                    int hour = (i % 12);
                    if (hour == 0) {
                        hour = 12;
                    }
                    textBuilder.append(hour).append(' ').append(AM_PM[i / 12]);
                    break;
                case 1:
                    textBuilder.append(WEEKDAY[i]);
                    break;
                case 2:
                    // Month-view columns are days, so each label comes from that day's own start
                    // time; the 0-based Calendar month indexes MONTHS.
                    calendar.setTimeInMillis(details[i].getStartTime() * 1000L);
                    textBuilder.append(calendar.get(Calendar.DAY_OF_MONTH)).append(' ').append(MONTHS[calendar.get(Calendar.MONTH) - Calendar.JANUARY]);
                    break;
                default:
                    textBuilder.append(MONTHS[i]);
                    break;
            }
            data = textBuilder.toString();
            //centralize label
            float textWidth = (int) textPaint.measureText(data);
            float realX = x + ((columnWidth - textWidth) / 2);
            if (realX > mWidth + deltaX) {
                break;
            } else if (realX + textWidth > deltaX) {
                canvas.drawText(data, realX - deltaX, y, textPaint);
            }

            x += columnWidth + columnSpacing;
        }

        y -= textHeight + textSpacing;
        canvas.drawLine(0, y, mWidth, y, linePaint);
        // The plot height is the space above the baseline minus room for the header. A 300 px plot
        // with top level 150 and base 0 gives 2 px per bpm.
        mHeight = y - textSpacing * 4 - textHeight;
        pixelsPerUnit = mHeight / (displayLevels[displayLevels.length - 1] - baseLevel);

        int localY;

        //draw level lines
        for (float level : displayLevels) {
            localY = (int) ((y - (level - baseLevel) * pixelsPerUnit));
            // Levels at or below baseLevel fall on or under the baseline and are not drawn.
            if (localY < y) {
                // The reference level is drawn through a Path in the text colour; the other levels
                // are light gray dashed lines.
                if (level == average) {
                    mPath.reset();
                    mPath.moveTo(0, localY);
                    mPath.lineTo(mWidth, localY);
                    linePaint.setColor(colorTextDefault);
                    canvas.drawPath(mPath, linePaint);
                } else {
                    linePaint.setColor(colorLightGray);
                    canvas.drawLine(0, localY, mWidth, localY, linePaint);
                }
            }


        }

        x = columnSpacing / 2;
        for (HealthDurationData detail : details) {
            // Bars use the same column positions and culling as the labels, and a value at or
            // below baseLevel draws nothing.
            if (x > deltaX + mWidth) {
                break;
            } else if (x + columnWidth > deltaX) {
                value = getValue(detail);
                if (value > baseLevel) {
                    // The colour comes from the value's band; 120 bpm falls in [110, 140) and
                    // takes COLOR_LEVELS[2].
                    columnPaint.setColor(getColorForValue(value));
                    canvas.drawRect(x - deltaX, y - (value - baseLevel) * pixelsPerUnit, x + columnWidth - deltaX, y, columnPaint);
                }
            }
            x += columnWidth + columnSpacing;
        }

        //draw level labels
        x = columnSpacing / 4;
        // Level labels stay at the left edge without scrolling and sit just below their line.
        for (float level : displayLevels) {
            localY = (int) ((y - (level - baseLevel) * pixelsPerUnit));
            if (localY < y) {
                textBuilder.setLength(0);
                if (viewingMode == MODE_TEMPERATURE) {
                    textBuilder.append(NumberUtils.formatFloat(level, 1));
                } else {
                    textBuilder.append((int) level);
                }
                // Unlike the value labels, level labels carry the upper-cased unit in steps mode
                // too.
                textBuilder.append(' ').append(UNIT[viewingMode].toUpperCase());
                data = textBuilder.toString();
                canvas.drawText(data, x, localY + textSpacing + textSpacing / 2, textPaint);
            }
        }
    }

    /**
     * Uses the same bottom-up layout as drawHealthColumnChart but has no distance row. It draws
     * duration labels in hours, period labels, the baseline, the grid, bars and level labels, with
     * one column per sleep entry.
     */
    private void drawSleepColumnChart(Canvas canvas) {
        int mWidth = getWidth();
        int mHeight = getHeight();
        if (scaleH != 1) {
            mHeight = (int) (mHeight / scaleH);
        }
        int y = mHeight - textSpacing * 2;

        int i;
        String data;
        float x;
        float dataInt;
        x = columnSpacing / 2;
        for (StatusTime detail : sleepDataList) {
            textBuilder.setLength(0);
            // Minutes become hours, so 450 minutes shows as 7.5 formatted to one decimal. Zero
            // still shows as a number because only a negative value gives "--".
            dataInt = detail.getDurationMinutes() / 60F;
            if (dataInt >= 0) {
                textBuilder.append(NumberUtils.formatFloat(dataInt, 1)).append(' ').append(UNIT[viewingMode]);
                data = textBuilder.toString();
            } else {
                data = NO_VALUE;
            }
            //centralize label
            float textWidth = (int) textPaint.measureText(data);
            float realX = x + ((columnWidth - textWidth) / 2);
            if (realX > mWidth + deltaX) {
                break;
            } else if (realX + textWidth > deltaX) {
                canvas.drawText(data, realX - deltaX, y, textPaint);
            }
            x += columnWidth + columnSpacing;
        }

        x = columnSpacing / 2;
        y -= textHeight + textSpacing;
        for (i = 0; i < sleepDataList.size(); i++) {
            textBuilder.setLength(0);
            // The day duration is drawn by drawSleepDateChart, so only week, month and year labels
            // occur here; the default case indexes MONTHS by position and so expects at most 12
            // entries.
            switch (viewingDuration) {
                case 1:
                    textBuilder.append(WEEKDAY[i]);
                    break;
                case 2:
                    calendar.setTimeInMillis(sleepDataList.get(i).getStartTime() * 1000L);
                    textBuilder.append(calendar.get(Calendar.DAY_OF_MONTH)).append(' ').append(MONTHS[calendar.get(Calendar.MONTH) - Calendar.JANUARY]);
                    break;
                default:
                    textBuilder.append(MONTHS[i]);
                    break;
            }
            data = textBuilder.toString();
            //centralize label
            float textWidth = (int) textPaint.measureText(data);
            float realX = x + ((columnWidth - textWidth) / 2);
            if (realX > mWidth + deltaX) {
                break;
            } else if (realX + textWidth > deltaX) {
                canvas.drawText(data, realX - deltaX, y, textPaint);
            }
            x += columnWidth + columnSpacing;
        }

        y -= textHeight + textSpacing;
        canvas.drawLine(0, y, mWidth, y, linePaint);
        mHeight = y - textSpacing * 4 - textHeight;
        pixelsPerUnit = mHeight / (displayLevels[displayLevels.length - 1] - baseLevel);

        int localY;

        //draw level lines
        for (float level : displayLevels) {
            localY = (int) ((y - (level - baseLevel) * pixelsPerUnit));
            if (localY < y) {
                if (level == average) {
                    mPath.reset();
                    mPath.moveTo(0, localY);
                    mPath.lineTo(mWidth, localY);
                    linePaint.setColor(colorTextDefault);
                    canvas.drawPath(mPath, linePaint);
                } else {
                    linePaint.setColor(colorLightGray);
                    canvas.drawLine(0, localY, mWidth, localY, linePaint);
                }
            }
        }

        x = columnSpacing / 2;
        for (StatusTime detail : sleepDataList) {
            if (x > deltaX + mWidth) {
                break;
            } else if (x + columnWidth > deltaX) {
                dataInt = detail.getDurationMinutes() / 60F;
                if (dataInt > baseLevel) {
                    // Every sleep bar takes the asleep colour, because getColorForValue(1) in
                    // sleep mode returns COLOR_SLEEP[0].
                    columnPaint.setColor(getColorForValue(1));
                    canvas.drawRect(x - deltaX, y - (dataInt - baseLevel) * pixelsPerUnit, x + columnWidth - deltaX, y, columnPaint);
                }
            }
            x += columnWidth + columnSpacing;
        }

        //draw level labels
        x = columnSpacing / 4;
        for (float level : displayLevels) {
            localY = (int) ((y - (level - baseLevel) * pixelsPerUnit));
            if (localY < y) {
                textBuilder.setLength(0);
                // Sleep levels are whole hours, so the labels are ints followed by the hours unit.
                textBuilder.append((int) level).append(' ').append(UNIT[viewingMode]);
                data = textBuilder.toString();
                canvas.drawText(data, x, localY + textSpacing + textSpacing / 2, textPaint);
            }
        }
    }

    /**
     * Draws one day of sleep as a timeline: a centred total at the bottom, time labels above it,
     * asleep and awake bands spread across the width from the earliest start to the latest end,
     * and a legend at the top right. An empty list shows the no-data text in the centre instead.
     */
    private void drawSleepDateChart(Canvas canvas) {
        int mWidth = getWidth();
        int mHeight = getHeight();
        if (scaleH != 1) {
            mHeight = (int) (mHeight / scaleH);
        }

        if (sleepDataList.isEmpty()) {
            float xL = textPaint.measureText(noDataStr);
            canvas.drawText(noDataStr, (mWidth - xL) / 2, mHeight / 2, textPaint);
            return;
        }

        int y = mHeight - textSpacing * 2;

        float x = 0;
        int totalSleep;
        int totalSleepI;
        int lastTimestamp = sleepDataList.get(0).getEndTime();

        // The total starts with the first entry and then adds only entries that end later than the
        // latest end seen so far. An entry ending no later than that is not added, and the first
        // entry is not counted twice because its end is not later than itself.
        totalSleep = sleepDataList.get(0).getDurationMinutes();

        for (StatusTime detail : sleepDataList) {
            if (detail.getEndTime() > lastTimestamp) {
                totalSleep += detail.getDurationMinutes();
                lastTimestamp = detail.getEndTime();
            }
        }

        // The total is measured first in the mixed big and small paints so it can be centred, then
        // drawn with the same piece sequence. 450 minutes gives "7" big, " hr" small, a big space,
        // "30" big and " mins" small; 120 gives "2 hrs", 45 gives "45 mins" and 0 gives "0 mins".
        textPaint.setColor(colorLightGray);

        String rawString;
        totalSleepI = totalSleep / 60;
        if (totalSleepI > 0) {
            x += bigTextPaint.measureText(String.valueOf(totalSleepI));
            if (totalSleep % 60 > 0) {
                x += textPaint.measureText(" " + unitHour);
                x += bigTextPaint.measureText(" ");
            } else {
                if (totalSleepI > 1) {
                    x += textPaint.measureText(" " + unitHours);
                } else {
                    x += textPaint.measureText(" " + unitHour);
                }
            }
        }
        totalSleepI = totalSleep % 60;
        // Minutes appear when they are nonzero or when there are no whole hours, so a total under
        // an hour still shows a number.
        if (totalSleepI > 0 || totalSleep / 60 == 0) {
            x += bigTextPaint.measureText(String.valueOf(totalSleepI));
            x += textPaint.measureText(" " + unitMinutes);
        }

        int xI = (int) ((mWidth - x) / 2);
        totalSleepI = totalSleep / 60;
        if (totalSleepI > 0) {
            rawString = String.valueOf(totalSleepI);
            canvas.drawText(rawString, xI, y, bigTextPaint);
            xI += bigTextPaint.measureText(rawString);
            if (totalSleep % 60 > 0) {
                rawString = " " + unitHour;
                canvas.drawText(rawString, xI, y, textPaint);
                xI += textPaint.measureText(rawString);
                canvas.drawText(" ", xI, y, bigTextPaint);
                xI += bigTextPaint.measureText(" ");
            } else {
                if (totalSleepI > 1) {
                    rawString = " " + unitHours;
                } else {
                    rawString = " " + unitHour;
                }
                canvas.drawText(rawString, xI, y, textPaint);
                xI += textPaint.measureText(rawString);
            }
        }
        totalSleepI = totalSleep % 60;
        if (totalSleepI > 0 || totalSleep / 60 == 0) {
            rawString = String.valueOf(totalSleepI);
            canvas.drawText(rawString, xI, y, bigTextPaint);
            xI += bigTextPaint.measureText(rawString);
            rawString = " " + unitMinutes;
            canvas.drawText(rawString, xI, y, textPaint);
        }

        // Restores the default text colour changed for the total, and moves the next row above the
        // big text's ascent.
        textPaint.setColor(colorTextDefault);
        y -= textSpacing - bigTextPaint.ascent();

        x = columnSpacing / 2;
        int firstDate = sleepDataList.get(0).getStartTime();
        int lastDate = sleepDataList.get(0).getEndTime();
        for (StatusTime detail : sleepDataList) {
            if (firstDate > detail.getStartTime()) {
                firstDate = detail.getStartTime();
            }
            if (lastDate < detail.getEndTime()) {
                lastDate = detail.getEndTime();
            }
        }

        // Pixels per second, chosen so the earliest start lands at columnSpacing/2 and the latest
        // end at mWidth - columnSpacing/2.
        float scaleP = (float) (mWidth - columnSpacing) / (lastDate - firstDate);

        //draw start date label
        date.setTime(firstDate * 1000L);
        String text = dateFormatHour.format(date);
        canvas.drawText(text, x, y, textPaint);
        // Later labels must start after this x so they don't overlap the start label.
        int minStartX = (int) (x + (textPaint.measureText(text) + columnSpacing));

        //draw end date label
        date.setTime(lastDate * 1000L);
        text = dateFormatHour.format(date);
        x = (int) (mWidth - columnSpacing / 2 - textPaint.measureText(text));
        canvas.drawText(text, x, y, textPaint);
        // Labels must end before this x to stay clear of the end label.
        int maxEndX = (int) (x - columnSpacing);

        float xf;
        List<Integer> dateList = new ArrayList<>();

        // Collects every other interval boundary. Duplicates stay in the list, but a repeat lands
        // on the same spot and fails the overlap test below.
        for (StatusTime detail : sleepDataList) {
            if (detail.getStartTime() != firstDate) {
                dateList.add(detail.getStartTime());
            }
            if (detail.getEndTime() != lastDate) {
                dateList.add(detail.getEndTime());
            }
        }

        //draw the rest date label
        Collections.sort(dateList);
        // Sorted boundaries are centred on their time and drawn only when they fit between the
        // last drawn label and the end label. Each drawn label pushes minStartX to the right.
        for (Integer timeStamp : dateList) {
            date.setTime(timeStamp * 1000L);
            text = dateFormatHour.format(date);
            xf = textPaint.measureText(text);
            x = (int) (columnSpacing / 2 + (timeStamp - firstDate) * scaleP - xf / 2);
            if (x >= minStartX && x + xf <= maxEndX) {
                canvas.drawText(text, x, y, textPaint);
                minStartX = (int) (x + xf + columnSpacing);
            }
        }

        y -= textHeight + textSpacing;
        canvas.drawLine(0, y, mWidth, y, linePaint);
        // Bands reach from below the legend row down to the baseline.
        int startY = textHeight + textSpacing * 4;

        int localX;
        columnPaint.setColor(getColorForValue(1));

        //draw asleep state separately
        for (StatusTime detail : sleepDataList) {
            // State 1 takes the asleep colour and state 2 the awake colour. Awake is painted in a
            // second pass, so it covers asleep wherever the intervals overlap.
            if (detail.getState() == 1) {
                localX = (int) ((detail.getStartTime() - firstDate) * scaleP);
                canvas.drawRect(columnSpacing / 2 + localX, startY, columnSpacing / 2 + (int) ((detail.getEndTime() - firstDate) * scaleP), y, columnPaint);
            }
        }

        columnPaint.setColor(getColorForValue(2));

        //draw awake state separately
        for (StatusTime detail : sleepDataList) {
            if (detail.getState() == 2) {
                localX = (int) ((detail.getStartTime() - firstDate) * scaleP);
                canvas.drawRect(columnSpacing / 2 + localX, startY, columnSpacing / 2 + (int) ((detail.getEndTime() - firstDate) * scaleP), y, columnPaint);
            }
        }

        //draw sleep states legend
        y = textHeight + textSpacing * 2;

        //draw asleep state
        xf = textPaint.measureText(asleep);
        // The legend is laid out right to left: ASLEEP text at the right margin, its swatch left
        // of it, then AWAKE and its swatch.
        x = (int) (mWidth - columnSpacing / 2 - xf);
        canvas.drawText(asleep, x, y, textPaint);
        //draw asleep color sign
        float radius = textHeight * 1.6f;
        float signRadius = textHeight * 0.3f;
        columnPaint.setColor(getColorForValue(1));
        xI = (int) (x - (columnSpacing / 4 + radius));
        rectF.left = xI;
        rectF.top = y - textHeight - signRadius;
        rectF.right = xI + radius;
        rectF.bottom = rectF.top + radius;
        canvas.drawRoundRect(rectF, signRadius, signRadius, columnPaint);

        //draw awake state
        xI = (int) (xI - (columnSpacing + textPaint.measureText(awake)));
        canvas.drawText(awake, xI, y, textPaint);
        //draw awake color sign
        columnPaint.setColor(getColorForValue(2));
        xI = (int) (xI - (columnSpacing / 4 + radius));
        rectF.left = xI;
        rectF.right = xI + radius;
        canvas.drawRoundRect(rectF, signRadius, signRadius, columnPaint);
    }

    /**
     * Maps a value to the colour of the band it falls in for the current mode. Temperature, and
     * any mode not listed, uses the temperature table for the chosen unit. In sleep mode 1 gives
     * the asleep colour and any other value gives the awake colour.
     */
    private int getColorForValue(float value) {
        switch (viewingMode) {
            case MODE_HEART_RATE:
                if (value < HEART_RATE_LEVELS[0]) {
                    return COLOR_LEVELS[0];
                } else {
                    for (int i = 1; i < HEART_RATE_LEVELS.length; i++) {
                        if (value >= HEART_RATE_LEVELS[i - 1] && value < HEART_RATE_LEVELS[i]) {
                            return COLOR_LEVELS[i];
                        }
                    }
                    return COLOR_LEVELS[HEART_RATE_LEVELS.length];
                }
            case MODE_STEPS:
                // With goals {250, 500}, 200 is below goal and gets COLOR_GOALS[0], 300 is at goal
                // and gets COLOR_GOALS[1], and 600 is way above and gets COLOR_GOALS[2].
                if (STEPS_GOALS.length == 0) {
                    return colorGreenAverage;
                } else {
                    if (value < STEPS_GOALS[0]) {
                        return COLOR_GOALS[0];
                    } else {
                        for (int i = 1; i < STEPS_GOALS.length; i++) {
                            if (value >= STEPS_GOALS[i - 1] && value < STEPS_GOALS[i]) {
                                return COLOR_GOALS[i];
                            }
                        }
                        return COLOR_GOALS[STEPS_GOALS.length];
                    }
                }
            default:
                if (isFahrenheit) {
                    if (value < TEMPERATURE_LEVELS_F[0]) {
                        return COLOR_LEVELS[0];
                    } else {
                        for (int i = 1; i < TEMPERATURE_LEVELS_F.length; i++) {
                            if (value >= TEMPERATURE_LEVELS_F[i - 1] && value < TEMPERATURE_LEVELS_F[i]) {
                                return COLOR_LEVELS[i];
                            }
                        }
                        return COLOR_LEVELS[TEMPERATURE_LEVELS_C.length];
                    }
                } else {
                    if (value < TEMPERATURE_LEVELS_C[0]) {
                        return COLOR_LEVELS[0];
                    } else {
                        for (int i = 1; i < TEMPERATURE_LEVELS_C.length; i++) {
                            if (value >= TEMPERATURE_LEVELS_C[i - 1] && value < TEMPERATURE_LEVELS_C[i]) {
                                return COLOR_LEVELS[i];
                            }
                        }
                    }
                    return COLOR_LEVELS[TEMPERATURE_LEVELS_C.length];
                }
            case MODE_SLEEP:
                if (value == 1) {
                    return COLOR_SLEEP[0];
                } else {
                    return COLOR_SLEEP[1];
                }
        }
    }

    /**
     * Value shown for a column. The default case covers steps, and a held temperature is converted
     * when Fahrenheit is chosen, so it matches the levels from calculateLevels.
     */
    private float getValue(HealthDurationData data) {
        switch (viewingMode) {
            case MODE_HEART_RATE:
                return data.getAverageHeartRate();
            default:
                if (viewingDuration == 0 || viewingDuration == 1) {
                    return data.getTotalSteps();
                } else {
                    return data.getAverageSteps();
                }
            case MODE_TEMPERATURE:
                // Zero means no reading, so it is returned unchanged and the bar still shows "--"
                // instead of a converted 32.
                if (isFahrenheit && data.getAverageTemperature() > 0) {
                    return NumberUtils.celsiusToFahrenheit(data.getAverageTemperature());
                } else {
                    return data.getAverageTemperature();
                }
        }
    }

    /**
     * For week, month and year, the header runs from the first data start to count days later
     * minus one millisecond, capped at the current time, so a week starting on the 3rd ends on the
     * 9th. Day mode shows the full date of the day containing startTime. Both results are
     * upper-cased.
     */
    private String getTimeRangeText() {
        if (viewingDuration != 0) {
            dateFormatShortDate = new SimpleDateFormat("dd MMM yyyy", Locale.US);
            textBuilder.setLength(0);
            if (viewingMode == MODE_SLEEP) {
                date.setTime((sleepDataList.isEmpty() ? startTime : sleepDataList.get(0).getStartTime()) * 1000L);
            } else {
                date.setTime(viewingData.getStartTime() * 1000L);
            }
            textBuilder.append(dateFormatShortDate.format(date));
            textBuilder.append(" - ");
            int count = 0;

            switch (viewingDuration) {
                case 1:
                    count = 7;
                    break;
                case 2:
                    // Month and year lengths come from whatever date the shared calendar holds at
                    // this point.
                    count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    break;
                case 3:
                    count = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
                    break;
            }
            long coundTime = Math.min(date.getTime() + count * 1000L * 86400L - 1, System.currentTimeMillis());
            date.setTime(coundTime);
            textBuilder.append(dateFormatShortDate.format(date));
            return textBuilder.toString().toUpperCase();
        } else {
            dateFormatFullDate = new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.US);
            date.setTime(HealthDurationData.getStartTimeOfDuration(startTime, 0) * 1000L);
            return dateFormatFullDate.format(date).toUpperCase();
        }
    }

    /**
     * One-time setup for every constructor outside edit mode: loads colours, strings, date
     * formats, paints and dimensions, and starts in heart rate mode over a year.
     */
    private void init() {
        mContext = getContext();
        Resources res = getResources();

        mCacheManager = AppCache.getInstance(mContext);
        reliableTime = SettingsRequests.getReliableTime();
        calendar = Calendar.getInstance();

        colorLightGray = ResourceHelper.getColorCompat(res, R.color.gray);
        colorTextDefault = ResourceHelper.getColorCompat(res, R.color.text_gray_default);
        colorGreenAverage = ResourceHelper.getColorCompat(res, R.color.health_normal_goal);

        COLOR_LEVELS = new int[]{
                ResourceHelper.getColorCompat(res, R.color.health_below_normal),
                colorGreenAverage,
                ResourceHelper.getColorCompat(res, R.color.health_above_normal),
                ResourceHelper.getColorCompat(res, R.color.health_high),
                ResourceHelper.getColorCompat(res, R.color.health_high_risk),
                ResourceHelper.getColorCompat(res, R.color.health_very_high_risk)
        };

        COLOR_GOALS = new int[]{
                ResourceHelper.getColorCompat(res, R.color.health_below_goal),
                colorGreenAverage,
                ResourceHelper.getColorCompat(res, R.color.health_way_above_goal)
        };

        COLOR_SLEEP = new int[]{
                ResourceHelper.getColorCompat(res, R.color.sleep_actual),
                ResourceHelper.getColorCompat(res, R.color.sleep_awake)
        };

        // Must run after mContext and mCacheManager are set, because it reads both.
        recheckUnits();

        unitHour = mContext.getString(R.string.hr);
        unitHours = mContext.getString(R.string.hrs);
        unitMinutes = mContext.getString(R.string.mins);
        noDataStr = mContext.getString(R.string.no_data_for_duration);
        asleep = mContext.getString(R.string.asleep).toUpperCase();
        awake = mContext.getString(R.string.awake).toUpperCase();

        WEEKDAY = res.getStringArray(R.array.chart_view_week_days_short);
        HtmlUtils.toUpperCaseInPlace(WEEKDAY);

        MONTHS = res.getStringArray(R.array.months_short);
        HtmlUtils.toUpperCaseInPlace(MONTHS);

        AM_PM = new String[]{res.getString(R.string.am), res.getString(R.string.pm)};

        dateFormatShortDate = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        dateFormatFullDate = new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.US);
        dateFormatHour = new SimpleDateFormat("h:mm a", Locale.US);

        columnPaint = new Paint();
        columnPaint.setColor(colorGreenAverage);
        columnPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(colorLightGray);
        linePaint.setStrokeWidth(2f);
        // The dash pattern is 15 px on and 15 px off, for the baseline and grid lines alike.
        linePaint.setPathEffect(new DashPathEffect(new float[]{15, 15}, 0));

        mPath = new Path();

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setTypeface(FontManager.INSTANCE.loadTypeface(mContext, "OpenSans-Semibold.ttf"));
        textPaint.setTextSize(res.getDimensionPixelSize(R.dimen.text_size_28));
        textPaint.setColor(colorTextDefault);

        bigTextPaint = new Paint();
        bigTextPaint.setAntiAlias(true);
        bigTextPaint.setSubpixelText(true);
        bigTextPaint.setTypeface(FontManager.INSTANCE.loadTypeface(mContext, "OpenSans-Light.ttf"));
        bigTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.text_size_62));
        bigTextPaint.setColor(colorTextDefault);

        // Column geometry drives the layout, the scroll range and tap hit testing alike.
        columnWidth = res.getDimensionPixelOffset(R.dimen.column_width);
        columnSpacing = res.getDimensionPixelOffset(R.dimen.column_spacing);
        mGestureDetector = new GestureDetectorCompat(mContext, this);

        viewingMode = MODE_HEART_RATE;
        viewingDuration = 3;
    }

    /**
     * Besides returning the minimum height, this sets textHeight and textSpacing (0.8 of the text
     * ascent), which every draw and tap method uses, so onMeasure must run before drawing. The
     * fixed rows add 4 text heights and 9 spacings before the label room.
     */
    private float measureMinHeightNeeded() {
        int length = 0;
        textHeight = (int) (-textPaint.ascent());
        textSpacing = (int) (textHeight * 0.8f);

        length += textSpacing * 4;
        length += textHeight + textSpacing;
        length += textHeight + textSpacing * 2;
        length += textHeight + textSpacing;
        length += textHeight + textSpacing;

        // room for the level labels, based on the smallest gap between the displayed heart rate levels
        int cellDiff, maxCount;
        int max = HEART_RATE_LEVELS[MAX_LEVELS_TO_DISPLAY - 1];
        int distance = max;

        for (int i = 1; i < MAX_LEVELS_TO_DISPLAY; i++) {
            cellDiff = HEART_RATE_LEVELS[i] - HEART_RATE_LEVELS[i - 1];
            if (cellDiff < distance) {
                distance = cellDiff;
            }
        }

        // With thresholds 61, 110 and 140, the maximum is 140 and the smallest gap is 30, so
        // maxCount is 140/30 rounded up: 5 label rows.
        maxCount = max / distance + (max % distance > 0 ? 1 : 0);

        length += maxCount * (textHeight + textSpacing + textSpacing / 2);

        return length;
    }

    /**
     * Room for one and a half columns.
     */
    private float measureMinWidthNeeded() {
        return (columnWidth + columnSpacing) * 1.5f;
    }

    /**
     * Units come from two cached strings: temperature is Fahrenheit when the getRefreshToken value
     * equals "f", and distance is miles when the getDeviceToken value equals "mi", both ignoring
     * case. Anything else, including empty, keeps Celsius and kilometres. UNIT is then rebuilt in
     * mode order.
     */
    private void recheckUnits() {
        String distance = mCacheManager.getDeviceToken();
        String temperature = mCacheManager.getRefreshToken();
        isFahrenheit = !TextUtils.isEmpty(temperature) && "f".equalsIgnoreCase(temperature);
        isMiles = !TextUtils.isEmpty(distance) && "mi".equalsIgnoreCase(distance);
        UNIT = new String[]{
                mContext.getString(R.string.health_unit_heart_rate),
                mContext.getString(isFahrenheit ? R.string.health_unit_temperature_f : R.string.health_unit_temperature_c),
                mContext.getString(R.string.health_unit_steps),
                mContext.getString(R.string.hrs),
                mContext.getString(isMiles ? R.string.health_unit_distance_mi : R.string.health_unit_distance_km)
        };
    }

    /**
     * Stops any fling and scrolls to the right end so the latest columns show first. Twelve
     * columns of 60 px in a 500 px view give maxDeltaX 220 and deltaX 220, while content narrower
     * than the view gives deltaX 0. Before layout getWidth() is 0, and onSizeChanged recomputes
     * maxDeltaX later.
     */
    private void resetPosition() {
        if (scroller != null && !scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        if (viewingMode == MODE_SLEEP) {
            maxDeltaX = (sleepDataList != null ? sleepDataList.size() : 0) * (columnWidth + columnSpacing) - getWidth();
            deltaX = Math.max(maxDeltaX, 0);
        } else {
            maxDeltaX = (viewingData != null ? viewingData.getLength() : 0) * (columnWidth + columnSpacing) - getWidth();
            deltaX = Math.max(maxDeltaX, 0);
        }
    }

    /**
     * Central refresh after any setter. When some data is present it refreshes units, fills
     * startTime if unset, picks the node to chart from the year tree, then resets scrolling and
     * levels. It invalidates in every case.
     */
    private void validateContent() {
        if (viewingData != null || healthYearData != null || sleepDataList != null) {
            recheckUnits();
            if (startTime == 0) {
                startTime = HealthDurationData.getStartTimeOfDuration((int) (reliableTime.getTimeNow() / 1000L), viewingDuration);
            }
            // Descends from the year root (level 3) one level per pass down to viewingDuration,
            // taking the child whose [start, end) contains startTime, or the first child when none
            // does. A week view goes from year to month to week in two steps.
            if (healthYearData != null && healthYearData.getDataAt(0) != null && !healthYearData.getDataAt(0).isSimpleData()) {
                int level = 3;
                viewingData = healthYearData;
                while (level != viewingDuration) {
                    boolean hasFound = false;
                    for (HealthDurationData data : viewingData.getDetailDataList()) {
                        if (data.getStartTime() <= startTime && data.getEndTime() > startTime) {
                            viewingData = data;
                            hasFound = true;
                            break;
                        }
                    }
                    if (!hasFound) {
                        viewingData = viewingData.getDataAt(0);
                    }
                    level--;
                }
            }
            resetPosition();
            calculateLevels();
        }
        invalidate();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch stops a running fling so the finger takes over.
        if (scroller != null && !scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn, not even the background, until the mode's data and levels exist.
        if ((viewingData == null && viewingMode != MODE_SLEEP) || (sleepDataList == null && viewingMode == MODE_SLEEP)) {
            return;
        }

        if (displayLevels == null || displayLevels.length == 0) {
            return;
        }

        canvas.drawColor(Color.WHITE);

        // The fling animation is driven from drawing: each frame reads the scroller's x, clamps it
        // and requests another frame until the scroller finishes.
        if (scroller != null && !scroller.isFinished() && scroller.computeScrollOffset()) {
            deltaX = scroller.getCurrX();
            if (deltaX > maxDeltaX) {
                deltaX = maxDeltaX;
            }
            invalidate();
        }

        if (scaleH != 1) {
            canvas.save();
            canvas.scale(1, scaleH);
        }

        if (viewingMode == MODE_SLEEP) {
            if (viewingDuration == 0) {
                drawSleepDateChart(canvas);
            } else {
                drawSleepColumnChart(canvas);
            }
        } else {
            drawHealthColumnChart(canvas);
        }

        int y = textHeight + textSpacing * 2;

        canvas.drawText(getTimeRangeText(), columnSpacing / 4, y, textPaint);

        if (scaleH != 1) {
            canvas.restore();
            // pixelsPerUnit was computed in unscaled space; scaling it keeps bar heights in screen
            // pixels for onSingleTapUp.
            pixelsPerUnit *= scaleH;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling toward an edge already reached is ignored: a positive velocity (finger moving
        // right) needs deltaX above 0, and a negative one needs deltaX below maxDeltaX.
        if ((int) velocityX > 0 && deltaX <= 0 || (int) velocityX < 0 && deltaX >= maxDeltaX) {
            return false;
        }
        if (scroller == null) {
            scroller = new Scroller(getContext());
        } else if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // The velocity is negated because moving the finger right reveals earlier columns and so
        // lowers deltaX; x is bounded to [0, maxDeltaX].
        scroller.fling(deltaX, 0, -(int) velocityX, 0, 0, maxDeltaX, 0, 1);
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is never below measureMinWidthNeeded. A height below the minimum is kept but
        // sets scaleH, so 450 px against a 600 px minimum gives 0.75; a height of 0 takes the
        // minimum instead.
        int x = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        if (x > 0) {
            x = Math.max((int) measureMinWidthNeeded(), x);
        } else {
            x = (int) measureMinWidthNeeded();
        }
        int y = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (y > 0) {
            if (y >= measureMinHeightNeeded()) {
                scaleH = 1f;
            } else {
                scaleH = y / measureMinHeightNeeded();
            }
        } else {
            y = (int) measureMinHeightNeeded();
        }

        setMeasuredDimension(x, y);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is positive when the finger moves left, which scrolls toward later columns.
        // deltaX is clamped to [0, maxDeltaX] and the view is redrawn only when deltaX can still
        // move that way.
        int x = (int) distanceX;
        if (x < 0) {
            if (deltaX > 0) {
                deltaX = Math.max(0, deltaX + x);
                invalidate();
            }
        } else {
            if (deltaX < maxDeltaX) {
                deltaX = Math.min(maxDeltaX, deltaX + x);
                invalidate();
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps drill down one duration level, so nothing happens in day view.
        if (viewingDuration <= 0) {
            return false;
        }
        if (viewingData == null || viewingMode == MODE_SLEEP) {
            if (viewingMode == MODE_SLEEP && sleepDataList != null) {
                // Hit test: shift the tap into content coordinates, find the column by dividing by
                // the column pitch, and require the remainder to land on the bar. With pitch 60
                // and width 40, content x 130 gives remainder 10 and column 2, while x 105 gives
                // remainder 45, a gap.
                int x = (int) e.getX() + deltaX - columnSpacing / 4;
                if (x % (columnWidth + columnSpacing) <= columnWidth) {
                    x = x / (columnWidth + columnSpacing);

                    if (x < sleepDataList.size()) {
                        int state = (int) (sleepDataList.get(x).getDurationMinutes() / 60F * pixelsPerUnit);
                        int data = (int) e.getY();
                        // An approximate baseline in screen pixels. The tap counts if it lies
                        // between one text height above the bar top and one text height below the
                        // baseline.
                        int baseY = getHeight() - textSpacing * 2 - (textSpacing + textHeight) * 2;

                        if (baseY - state - textHeight <= data && baseY + textHeight >= data) {
                            // Drill-down: focus on the tapped entry's start, step one duration
                            // shorter, and drop the current data so the owner can supply new data
                            // through the listener; then revalidate.
                            startTime = sleepDataList.get(x).getStartTime();
                            viewingDuration--;
                            sleepDataList = null;
                            if (durationChangedListener != null) {
                                durationChangedListener.onDurationChanged(viewingDuration, startTime);
                            }
                            validateContent();
                        }
                    }
                }
            }
        } else {
            int x = (int) e.getX() + deltaX - columnSpacing / 4;
            if (x % (columnWidth + columnSpacing) <= columnWidth) {
                x = x / (columnWidth + columnSpacing);

                if (x < viewingData.getLength()) {
                    HealthDurationData data = viewingData.getDataAt(x);
                    int state1 = (int) (getValue(data) * pixelsPerUnit);
                    int data1 = (int) e.getY();
                    int baseY = getHeight() - textSpacing * 2 - (textSpacing + textHeight) * 2;

                    if (baseY - state1 - textHeight <= data1 && baseY + textHeight >= data1) {
                        // For year-tree data, validateContent rebuilds viewingData from
                        // healthYearData using the new startTime; otherwise the chart stays empty
                        // until setData is called.
                        startTime = data.getStartTime();
                        viewingDuration--;
                        viewingData = null;
                        if (durationChangedListener != null) {
                            durationChangedListener.onDurationChanged(viewingDuration, startTime);
                        }
                        validateContent();
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Keeps the scroll bound in step with the new width; a day sleep timeline has no
        // horizontal scroll.
        if (viewingData != null) {
            maxDeltaX = viewingData.getLength() * (columnWidth + columnSpacing) - w;
        } else if (sleepDataList != null) {
            if (viewingDuration == 0) {
                maxDeltaX = 0;
            } else {
                maxDeltaX = sleepDataList.size() * (columnWidth + columnSpacing) - w;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consumes the event so the detector keeps receiving the whole gesture.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public void setData(HealthDurationData data) {
        // A year tree whose first child is not simple data is kept as healthYearData so
        // validateContent can descend it to the current duration. Any other data is charted as
        // given.
        if (data instanceof HealthYearData && data.getDataAt(0) != null && !data.getDataAt(0).isSimpleData()) {
            healthYearData = (HealthYearData) data;
            viewingData = data;
        } else {
            healthYearData = null;
            viewingData = data;
        }
        validateContent();
    }

    public void setOnDurationChangedListener(OnDurationChangedListener durationChangedListener) {
        this.durationChangedListener = durationChangedListener;
    }

    /**
     * Also switches to sleep mode. The list is shown as a timeline in day view and as one column
     * per entry otherwise.
     */
    public void setViewSleep(List<StatusTime> data) {
        sleepDataList = data;
        viewingMode = MODE_SLEEP;
        validateContent();
    }

    public void setViewingDuration(int duration) {
        // Durations outside 0 to 3 are ignored. A changed duration drops the sleep list. Every
        // accepted call moves startTime to the period containing now, clears the data and tells
        // the listener, so it can load data for the new period.
        if (duration < 0 || duration > 3) {
            return;
        }

        if (viewingDuration != duration) {
            viewingDuration = duration;
            sleepDataList = null;
        }

        startTime = HealthDurationData.getStartTimeOfDuration((int) (reliableTime.getTimeNow() / 1000L), duration);
        viewingData = null;

        resetPosition();

        if (durationChangedListener != null) {
            durationChangedListener.onDurationChanged(viewingDuration, startTime);
        }
        validateContent();
    }

    public void setViewingMode(int mode) {
        // Sleep mode is refused until setViewSleep has supplied a list.
        if (mode == MODE_SLEEP && sleepDataList == null) {
            return;
        }
        viewingMode = mode;
        validateContent();
    }
}

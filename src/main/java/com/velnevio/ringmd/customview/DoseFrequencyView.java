/*
 * Draws a medication's dose details as a bordered two-column table with a title row. The wider
 * left column holds the dosage title, the amount line and each dose-frequency line, all wrapped
 * and centred. The right column, present only when the medication's quantity is not positive,
 * shows the duration. onMeasure calls measureMaxHeightNeeded, which stores the title height and
 * column widths that onDraw later reads. Layout must therefore run before drawing, and
 * setMedication requests that. With no medication set, measuring falls back to defaults and
 * drawing does nothing.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import app.util.FontManager;
import app.util.NumberUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.datamodel.model.Medication;
import com.velnevio.ringmd.evideodoc.R;

/**
 * A view to draw dose frequency information.
 */
public class DoseFrequencyView extends View {
    /**
     * Horizontal padding inside a cell. It is added twice per column when wrap widths and column
     * widths are computed.
     */
    private int spacingHorizontal; // spacing inside each cell
    private int spacingVertical; // spacing between rows
    /**
     * Set by measureMaxHeightNeeded: the height of the title row, which is also where the
     * horizontal divider is drawn.
     */
    private int titleHeight;
    /**
     * Width of the right duration column. It is assigned only when the duration column is shown;
     * otherwise it keeps its previous value, 0 until first set.
     */
    private int durationWidth;
    /**
     * Left column width: the measured width minus durationWidth, set during measurement.
     */
    private int frequencyWidth;

    /**
     * Cached dosage text built by getDosageContent. setMedication resets it to null.
     */
    private String dosageContentStr;
    private String doseFrequencyStr;
    private String durationStr;
    private String noContentStr;

    private Medication medication;

    private Paint contentPaint;
    private Paint titlePaint;
    private Paint linePaint;

    /**
     * One-element out-parameter reused by breakText to report the pixel width of each wrapped
     * chunk, so that the chunk can be centred.
     */
    private float[] calculatedWidth = new float[1];

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until a medication is set.
        if (medication == null) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        // The four outer borders come first, then the column divider at width - durationWidth,
        // then the line under the title row.
        canvas.drawLine(0.0F, 0.0F, (float)width, 0.0F, linePaint);
        canvas.drawLine(0.0F, (float)height, (float)width, (float)height, linePaint);
        canvas.drawLine(0.0F, 0.0F, 0.0F, (float)height, linePaint);
        canvas.drawLine((float)width, 0.0F, (float)width, (float)height, linePaint);
        canvas.drawLine((float)(width - this.durationWidth), 0.0F, (float)(width - this.durationWidth), (float)height, linePaint);
        canvas.drawLine(0.0F, (float)this.titleHeight, (float)width, (float)this.titleHeight, linePaint);

        // Counts how many characters of the dosage title fit in the left column minus both
        // paddings. Fewer than the full length means the title wraps onto two lines.
        int splitPoint = this.titlePaint.breakText(this.doseFrequencyStr, true, (float)(this.frequencyWidth - this.spacingHorizontal * 2), (float[])null);
        float frequencyX;
        float frequencyY;

        // Two-line title: the duration title sits centred in its column, lowered toward the middle
        // of the taller title row. The dosage title is split at splitPoint, and each half is
        // centred in frequencyWidth.
        if (splitPoint < this.doseFrequencyStr.length()) {
            if (this.shouldDrawDuration()) {
                frequencyX = this.titlePaint.measureText(this.durationStr);
                frequencyX = (float)(width - this.durationWidth / 2) - frequencyX / 2.0F;
                frequencyY = (float)this.spacingVertical + (this.titlePaint.descent() - this.titlePaint.ascent()) - this.titlePaint.getFontSpacing() / 2.0F - this.titlePaint.ascent() / 2.0F;
                canvas.drawText(this.durationStr, frequencyX, frequencyY, this.titlePaint);
            }

            String substring = this.doseFrequencyStr.substring(0, splitPoint);
            frequencyX = ((float)this.frequencyWidth - this.titlePaint.measureText(substring)) / 2.0F;
            frequencyY = (float)this.spacingVertical - this.titlePaint.ascent();
            canvas.drawText(substring, frequencyX, frequencyY, this.titlePaint);
            substring = this.doseFrequencyStr.substring(splitPoint);
            frequencyX = ((float)this.frequencyWidth - this.titlePaint.measureText(substring)) / 2.0F;
            // The second title line sits one descent, one font spacing and one ascent height below
            // the first baseline. measureMaxHeightNeeded sizes the two-line title row with the
            // same terms.
            canvas.drawText(substring, frequencyX, frequencyY + this.titlePaint.descent() + this.titlePaint.getFontSpacing() - this.titlePaint.ascent(), this.titlePaint);
        } else {
            // Single-line title: frequencyX here holds the shared baseline y, one vertical spacing
            // plus the ascent below the top. frequencyY holds the x positions.
            frequencyX = (float)this.spacingVertical - this.titlePaint.ascent();
            if (this.shouldDrawDuration()) {
                frequencyY = this.titlePaint.measureText(this.durationStr);
                frequencyY = (float)(width - this.durationWidth / 2) - frequencyY / 2.0F;
                canvas.drawText(this.durationStr, frequencyY, frequencyX, this.titlePaint);
            }

            frequencyY = ((float)this.frequencyWidth - this.titlePaint.measureText(this.doseFrequencyStr)) / 2.0F;
            canvas.drawText(this.doseFrequencyStr, frequencyY, frequencyX, this.titlePaint);
        }

        Resources resources = this.getResources();
        int durationVal;
        String durationText;
        float medicationTextWidth;

        if (this.shouldDrawDuration()) {
            durationVal = this.medication.getDuration();
            if (durationVal > 0) {
                // Picks the singular string for exactly 1 and the plural for larger values, so 3
                // gives "3 " plus the plural string. A duration of 0 or less shows the no-content
                // text instead.
                durationText = durationVal == 1 ? resources.getString(R.string.prompt_day) : resources.getString(R.string.prompt_days);
                durationText = String.valueOf(durationVal) + " " + durationText;
            } else {
                durationText = this.noContentStr;
            }

            medicationTextWidth = this.contentPaint.measureText(durationText);
            frequencyX = (float)(width - this.durationWidth / 2) - medicationTextWidth / 2.0F;
            // medicationTextWidth is reused as a baseline y that lies near the middle of the body
            // area below the title row.
            medicationTextWidth = (float)this.titleHeight + (float)((height - this.titleHeight) / 2) - this.contentPaint.ascent() / 2.0F;
            canvas.drawText(durationText, frequencyX, medicationTextWidth, this.contentPaint);
        }

        // durationVal is reused as the wrap width for the content lines: the left column minus
        // both paddings.
        durationVal = width - this.spacingHorizontal * 2 - this.durationWidth;
        float lineSpacing = this.contentPaint.descent() - this.contentPaint.ascent();
        // The first content baseline sits 2px plus one vertical spacing below the title divider.
        medicationTextWidth = (float)this.titleHeight + 2.0F + (float)this.spacingVertical - this.contentPaint.ascent();
        durationText = this.getDosageContent();

        // Wraps the dosage text: each pass draws the part that fits, centred using
        // calculatedWidth[0], then moves down one line height. It stops once everything fits or
        // when nothing fits (0), which ends the loop for a chunk wider than the column.
        while(true) {
            splitPoint = this.contentPaint.breakText(durationText, true, (float)durationVal, this.calculatedWidth);
            frequencyX = (float)((width - this.durationWidth) / 2) - this.calculatedWidth[0] / 2.0F;
            canvas.drawText(durationText.substring(0, splitPoint), frequencyX, medicationTextWidth, this.contentPaint);
            if (splitPoint >= durationText.length() || splitPoint <= 0) {
                // After a block, the baseline moves down by the descent plus half a vertical
                // spacing. Each dose entry then adds the ascent height before its own first line.
                medicationTextWidth += this.contentPaint.descent() + (float)(this.spacingVertical / 2);
                String[] doseFrequencies = this.medication.getDoseFrequency();
                int doseCount = doseFrequencies.length;

                // splitPoint is reused as the index over the dose-frequency entries. Each entry is
                // wrapped with the same rules as the dosage text.
                for(splitPoint = 0; splitPoint < doseCount; ++splitPoint) {
                    durationText = doseFrequencies[splitPoint];
                    medicationTextWidth -= this.contentPaint.ascent();

                    while(true) {
                        int nextIndex = this.contentPaint.breakText(durationText, true, (float)durationVal, this.calculatedWidth);
                        frequencyX = (float)((width - this.durationWidth) / 2) - this.calculatedWidth[0] / 2.0F;
                        canvas.drawText(durationText.substring(0, nextIndex), frequencyX, medicationTextWidth, this.contentPaint);
                        if (nextIndex >= durationText.length() || nextIndex <= 0) {
                            medicationTextWidth += this.contentPaint.descent() + (float)(this.spacingVertical / 2);
                            break;
                        }

                        medicationTextWidth += lineSpacing;
                        durationText = durationText.substring(nextIndex);
                    }
                }

                return;
            }

            medicationTextWidth += lineSpacing;
            durationText = durationText.substring(splitPoint);
        }
    }

    public DoseFrequencyView(Context context) {
        super(context);
        // Paints and resources load only outside the layout editor. In the editor the fields stay
        // null.
        if (!isInEditMode()) {
            init();
        }

    }

    public DoseFrequencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }

    }

    public DoseFrequencyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init();
        }

    }

    private void init() {
        Context context = this.getContext();
        Resources resources = this.getResources();
        // Content uses the regular font in dark gray. Titles and lines share the secondary gray,
        // and titles use the semibold font at a smaller size.
        int textSize = resources.getDimensionPixelOffset(R.dimen.text_size_default_36);
        int color = ResourceHelper.getColorCompat(resources, R.color.text_gray_secondary);
        Typeface headerFont = FontManager.INSTANCE.loadTypeface(context, "OpenSans-Semibold.ttf");
        this.contentPaint = new Paint();
        this.contentPaint.setAntiAlias(true);
        this.contentPaint.setSubpixelText(true);
        this.contentPaint.setTypeface(FontManager.INSTANCE.loadTypeface(context, "OpenSans-Regular.ttf"));
        this.contentPaint.setTextSize((float)textSize);
        this.contentPaint.setColor(ResourceHelper.getColorCompat(resources, R.color.text_dark_gray));
        this.titlePaint = new Paint();
        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setSubpixelText(true);
        this.titlePaint.setTypeface(headerFont);
        this.titlePaint.setTextSize(resources.getDimensionPixelOffset(R.dimen.text_size_28));
        this.titlePaint.setColor(color);
        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setColor(color);
        this.spacingHorizontal = resources.getDimensionPixelOffset(R.dimen.list_item_padding_large);
        this.spacingVertical = resources.getDimensionPixelOffset(R.dimen.list_item_padding);
        this.durationStr = resources.getString(R.string.duration);
        this.doseFrequencyStr = resources.getString(R.string.dosage);
        this.noContentStr = resources.getString(R.string.no_content);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a medication there is no content to size, so the default size is taken.
        if (medication == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // getDefaultSize returns the spec's size for EXACTLY and AT_MOST, and the suggested
        // minimum for UNSPECIFIED. A positive result is raised to the content's need, never
        // lowered below it.
        int measuredWidth = getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
        int widthNeeded;
        if (measuredWidth > 0) {
            widthNeeded = (int)this.measureMaxWidthNeeded();
            measuredWidth = Math.max(widthNeeded, measuredWidth);
        } else {
            measuredWidth = (int)this.measureMaxWidthNeeded();
        }

        // Height is measured against the final width, because the wrap points depend on it. This
        // call also fixes titleHeight and the column widths for onDraw.
        int measuredHeight = getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
        if (measuredHeight > 0) {
            // widthNeeded is reused here to hold the needed height.
            widthNeeded = (int)this.measureMaxHeightNeeded(measuredWidth);
            measuredHeight = Math.max(widthNeeded, measuredHeight);
        } else {
            measuredHeight = (int)this.measureMaxHeightNeeded(measuredWidth);
        }

        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private float measureMaxWidthNeeded() {
        float frequencyTitleWidth = this.titlePaint.measureText(this.doseFrequencyStr);
        float durationTitleWidth = this.titlePaint.measureText(this.durationStr);
        // Both titles side by side plus 3px of lines and four paddings: titles of 80 and 60 with
        // padding 16 give 80+3+64+60 = 207. The negated check also resets NaN to 0.
        float titleWidth = frequencyTitleWidth + 3.0F + (float)(this.spacingHorizontal * 4) + durationTitleWidth;
        float maxFrequencyWidth = 0.0F;
        if (!(0.0F < titleWidth)) {
            titleWidth = 0.0F;
        }

        for (String freq : this.medication.getDoseFrequency()) {
            float freqWidth = this.contentPaint.measureText(freq);
            if (freqWidth > maxFrequencyWidth) {
                maxFrequencyWidth = freqWidth;
            }
        }

        // The content needs the widest dose-frequency line plus the no-content text beside it,
        // with the same lines and padding. The larger of the title width and this content width
        // wins.
        float contentWidth = maxFrequencyWidth + this.contentPaint.measureText(this.noContentStr) + 3.0F + (float)(this.spacingHorizontal * 4);
        return titleWidth < contentWidth ? contentWidth : titleWidth;
    }

    private float measureMaxHeightNeeded(int width) {
        float rightColumnWidth = this.titlePaint.measureText(this.doseFrequencyStr);
        float leftColumnWidth = this.titlePaint.measureText(this.durationStr);
        float maxHeight;
        // Uses the same sum as measureMaxWidthNeeded. If it fits in the width, the title row is
        // one text line; otherwise it is two lines plus a font spacing, and then two vertical
        // spacings of padding are added.
        if (rightColumnWidth + 3.0F + (float)(this.spacingHorizontal * 4) + leftColumnWidth <= (float)width) {
            maxHeight = this.titlePaint.descent() - this.titlePaint.ascent();
        } else {
            maxHeight = this.titlePaint.descent() - this.titlePaint.ascent();
            maxHeight = maxHeight + this.titlePaint.getFontSpacing() + maxHeight;
        }

        maxHeight += (float)(this.spacingVertical * 2);
        this.titleHeight = (int)maxHeight;
        if (this.shouldDrawDuration()) {
            rightColumnWidth = this.contentPaint.measureText(this.noContentStr);
            // The duration column fits the wider of the no-content text and the duration title,
            // plus both paddings and 2px of lines.
            this.durationWidth = (int)Math.max(rightColumnWidth, leftColumnWidth) + this.spacingHorizontal * 2 + 2;
        }

        this.frequencyWidth = width - this.durationWidth;
        // rightColumnWidth and leftColumnWidth are reused as the wrap width and the content line
        // height. The loops below repeat onDraw's wrapping so that the measured height matches the
        // drawn lines.
        rightColumnWidth = (float)(width - this.spacingHorizontal * 2 - this.durationWidth);
        leftColumnWidth = this.contentPaint.descent() - this.contentPaint.ascent();
        String duration = this.getDosageContent();
        String[] doses = this.medication.getDoseFrequency();
        float contentHeight = maxHeight - this.contentPaint.ascent();

        int nextIndex;
        do {
            nextIndex = this.contentPaint.breakText(duration, true, rightColumnWidth, (float[])null);
            if (nextIndex >= duration.length() || nextIndex <= 0) {
                break;
            }

            contentHeight += leftColumnWidth;
            duration = duration.substring(nextIndex);
        } while(nextIndex > 0);

        contentHeight += this.contentPaint.descent() + (float)(this.spacingVertical / 2);
        int doseCount = doses.length;

        for(int doseIndex = 0; doseIndex < doseCount; ++doseIndex) {
            String contentStr = doses[doseIndex];
            contentHeight -= this.contentPaint.ascent();

            do {
                nextIndex = this.contentPaint.breakText(contentStr, true, rightColumnWidth, (float[])null);
                if (nextIndex >= contentStr.length() || nextIndex <= 0) {
                    break;
                }

                contentHeight += leftColumnWidth;
                contentStr = contentStr.substring(nextIndex);
            } while(nextIndex > 0);

            contentHeight += this.contentPaint.descent() + (float)(this.spacingVertical / 2);
        }

        // Adds two vertical spacings of bottom padding below the last dose line.
        return contentHeight + (float)(this.spacingVertical * 2);
    }

    public void setMedication(Medication medication) {
        // A null medication is allowed; measuring and drawing then fall back to their early
        // returns.
        this.medication = medication;
        // The dosage text is built again, and a new layout pass sizes the columns for the new data.
        this.dosageContentStr = null;
        this.requestLayout();
        this.invalidate();
    }

    private boolean shouldDrawDuration() {
        // The duration column is shown only for a quantity of zero or less.
        return this.medication != null && this.medication.getQuantity() <= 0;
    }

    private String getDosageContent() {
        // Built once per medication and cached in dosageContentStr; later calls return the cached
        // text.
        if (TextUtils.isEmpty(this.dosageContentStr)) {
            // Needs a positive amount and a non-empty unit: the amount is formatted by NumberUtils
            // and followed by a space and the unit. Anything else gives the "as required" string.
            if (this.medication != null && this.medication.getAmount() > 0.0F && !TextUtils.isEmpty(this.medication.getUnit())) {
                this.dosageContentStr = NumberUtils.formatNumber(this.medication.getAmount()) + " " + this.medication.getUnit();
            } else {
                this.dosageContentStr = this.getResources().getString(R.string.as_required);
            }
        }

        return this.dosageContentStr;
    }
}

/*
 * Shows eleven tappable cells for the scores 0 to 10 in one horizontal row and remembers the last
 * one tapped. Every constructor runs init, which builds the cells, tags each with its score and
 * makes this view their click listener. A tap copies the cell's tag into selectedScore, then
 * showSelection repaints every cell, so exactly one cell is highlighted after a tap and none
 * before.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ResourceHelper;

import com.velnevio.ringmd.evideodoc.R;

/**
 * Net Promoter Score picker: a row of the scores 0 to 10, one of which can be tapped.
 */
public class NPSView extends LinearLayout implements View.OnClickListener {

    private static final int MAX_SCORE = 10;

    /**
     * -1 until a score is tapped.
     */
    private int selectedScore = -1;

    public NPSView(Context context) {
        super(context);
        init();
    }

    public NPSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NPSView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.text_padding);
        for (int score = 0; score <= MAX_SCORE; score++) {
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(score));
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, padding, 0, padding);
            // onClick reads this tag back, so it must stay an Integer equal to the cell's score.
            cell.setTag(score);
            cell.setOnClickListener(this);
            // Width 0 with weight 1 splits the row into eleven equal cells, whatever the digits'
            // widths.
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        showSelection();
    }

    public int getSelectedScore() {
        return selectedScore;
    }

    @Override
    public void onClick(View v) {
        selectedScore = (Integer) v.getTag();
        showSelection();
    }

    /**
     * The chosen score is white on the primary colour; the others are plain text.
     */
    private void showSelection() {
        int selectedColor = ResourceHelper.getColorCompat(getResources(), R.color.primary);
        int textColor = ResourceHelper.getColorCompat(getResources(), R.color.text_dark_gray);
        for (int i = 0; i < getChildCount(); i++) {
            TextView cell = (TextView) getChildAt(i);
            // Relies on the child index matching the score, since init adds the cells in order 0
            // to 10; with selectedScore at -1 no cell matches.
            boolean selected = i == selectedScore;
            cell.setSelected(selected);
            cell.setBackgroundColor(selected ? selectedColor : Color.TRANSPARENT);
            cell.setTextColor(selected ? Color.WHITE : textColor);
        }
    }
}

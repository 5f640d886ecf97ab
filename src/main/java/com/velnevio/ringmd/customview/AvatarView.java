/*
 * Draws a user avatar. When no image drawable is set, it paints a filled circle in the user's
 * default color with the user's initial centred in white. Otherwise the image is drawn as a normal
 * image view. The text size follows the view's height, and each setter redraws the view.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.velnevio.ringmd.datamodel.model.user.User;

/**
 * A user avatar view, demonstrate users text avatar.
 */
public class AvatarView extends AppCompatImageView {

    private static final String AVATAR_DEFAULT = "?";
    private String textAvatar = AVATAR_DEFAULT;
    private int colorAvatar;

    private Paint paint;
    private Paint textPaint;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * The circle paint gets its color only at draw time, from colorAvatar. The text paint is fixed
     * white and centre-aligned, so drawText's x is the middle of the glyphs.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(null);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text fallback runs only while there is no drawable, which is why setAvatar clears
        // the image.
        if (getDrawable() != null) {
            super.onDraw(canvas);
        } else {
            int w = getWidth() / 2;
            int h = getHeight() / 2;
            // The circle fits the smaller half-dimension, shrunk by the top padding: a 120x100
            // view with padding 4 gives w=60, h=50, radius 46.
            int radius = Math.min(w, h) - getPaddingTop();
            paint.setColor(colorAvatar);
            canvas.drawCircle(w, h, radius, paint);
            // The ascent is negative, so this centres the glyphs on h: ascent -30 and descent 8
            // give 50 - (-22/2) = 61 as the baseline.
            int initY = (int) ((h) - ((textPaint.descent() + textPaint.ascent()) / 2));
            canvas.drawText(textAvatar, w, initY, textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The text size is two fifths of the full height, in integer math: h=100 gives 40.
        textPaint.setTextSize(2 * h / 5);
    }

    public void setAvatar(User user) {
        if (user != null) {
            setTextAvatar(user.getInitial());
            // The color string is prefixed with "#" for Color.parseColor, which throws
            // IllegalArgumentException for text it cannot parse. A null user changes nothing.
            setColorAvatar(Color.parseColor("#" + user.getDefaultAvatarColor()));
            this.setImageDrawable(null);
            invalidate();
        }
    }

    public void setColorAvatar(int colorAvatar) {
        this.colorAvatar = colorAvatar;

        invalidate();
    }

    public void setTextAvatar(String textAvatar) {
        this.textAvatar = textAvatar;

        invalidate();
    }
}

/*
 * Inflates a layout holding a video view and, after every layout pass, moves that video into a
 * box. The box is as tall as this view, its width comes from a fixed ratio, and it is centred
 * horizontally. The video's edges sit at fixed fractions of that box.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.velnevio.ringmd.evideodoc.R;

public class TutorialView extends FrameLayout {
	
	/**
	 * Box width is the view height times this ratio, truncated to int.
	 */
	private static final float IMAGE_RATIO = 0.5416667F;
	
	private static final float SCALE_LEFT = (float) 15 / 130;
	private static final float SCALE_TOP = (float) 39 / 360;
	private static final float SCALE_RIGHT = 0.9123077F;
	private static final float SCALE_BOTTOM = 0.8666667F;
	
	private RingVideoView videoView;

	public TutorialView(Context context) {
		super(context);
		init(context);
	}

	public TutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TutorialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.tutorial_view, this);
		videoView = (RingVideoView) findViewById(R.id.intro_video);
	}
	
	public RingVideoView getVideoView() {
		return videoView;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children are laid out first, so the bounds set below override the video's position from
		// the layout file until the next pass.
		super.onLayout(changed, left, top, right, bottom);
		
		// For a view 1200 px tall, the box width is (int)(1200 × 0.5416667) = 650, and the video
		// spans offsetX + 75 to offsetX + 593 across and 130 to 1040 down. offsetY is always 0
		// because the box height equals the view height.
		float animationHeight = getHeight();
		int animationWidth = (int) (animationHeight * IMAGE_RATIO);
		int offsetX = (getWidth() - animationWidth) / 2;
		float offsetY = (getHeight() - animationHeight) / 2;
		
		videoView.setLeft((int) (offsetX + animationWidth * SCALE_LEFT));
		videoView.setTop((int) (offsetY + animationHeight * SCALE_TOP));
		videoView.setRight((int) (offsetX + animationWidth * SCALE_RIGHT));
		videoView.setBottom((int) (offsetY + animationHeight * SCALE_BOTTOM));
	}
}

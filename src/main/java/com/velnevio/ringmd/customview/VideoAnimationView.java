/*
 * Shows a still image and, on request, plays a cached video for the same resource id. The video
 * stays at alpha 0 until the player reports that rendering has started, and then the image is
 * hidden. onLayout letterboxes the video using the aspect ratio the player reports.
 * setImageResourceId must come before setShowVideo(true), since the stored id is what selects the
 * cached video path.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.ResourceHelper;

import com.velnevio.ringmd.evideodoc.R;

public class VideoAnimationView extends FrameLayout {
	
	private ImageView imageView;
	private RingVideoView videoView;
	/**
	 * Width-to-height ratio used by onLayout; it is 1 until the player reports a video size.
	 */
	private float videoRatio = 1;
	
	private boolean isShowVideo = false;
	/**
	 * Decides whether setShowVideo shows or hides the image each time the video is started or
	 * released.
	 */
	private boolean isShowImageWhileWaitingForVideo = true;
	
	/**
	 * Key passed to ResourceHelper.getCachedVideoPath when the video is turned on.
	 */
	private int resourceId;
	
	public VideoAnimationView(Context context) {
		super(context);
		init(context);
	}

	public VideoAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.video_animation_view, this);
		imageView = (ImageView) findViewById(R.id.image_view);
		videoView = (RingVideoView) findViewById(R.id.video_view);
		videoView.setLooping(false);
		videoView.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				float videoRatio = (float) width / height;
				// Only a change above 0.001 triggers a relayout, so repeated size reports for the
				// same video cause no extra layout passes.
				if (Math.abs(videoRatio - VideoAnimationView.this.videoRatio) > 0.001) {
					VideoAnimationView.this.videoRatio = videoRatio;
					requestLayout();
				}
			}
		});
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// Swaps the image for the video only once frames are actually being drawn, so
				// nothing blank shows in between.
				if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
					imageView.setVisibility(View.GONE);
					videoView.setAlpha(1);
					return true;
				}
				return false;
			}
		});
		videoView.setOnSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}
			
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {				
			}
			
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {				
				// Hides the video when its surface goes away; it becomes visible again only on the
				// next rendering-start event.
				videoView.setAlpha(0);
				return false;
			}
			
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {				
			}
		});
	}
	
	public boolean isShowVideo() {
		return isShowVideo;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		int width = getWidth();
		int height = getHeight();
		
		int videoWidth;
		int videoHeight;
		
		// Fit video with parent size
		float parentRatio = (float) width / height;
		// With a 1000×500 parent (ratio 2) and a video ratio of 1.5, the video fills the height at
		// 500, its width is 750, and it is placed at left 125, top 0. A video wider than the
		// parent fills the width instead.
		if (videoRatio < parentRatio) {
			videoHeight = getHeight();
			videoWidth = (int) (videoRatio * videoHeight);
		}
		else {
			videoWidth = getWidth();
			videoHeight = (int) (videoWidth / videoRatio);
		}
		
		// Center video
		int videoLeft = (width - videoWidth) / 2;
		int videoTop = (height - videoHeight) / 2;
		
		// These bounds replace the layout file's placement of the video until the next layout
		// pass.
		videoView.setLeft(videoLeft);
		videoView.setTop(videoTop);
		videoView.setRight(videoLeft + videoWidth);
		videoView.setBottom(videoTop + videoHeight);
	}
	
	public void setImageResourceId(int resourceId) {
		this.resourceId = resourceId;
		imageView.setImageResource(resourceId);
	}
	
	public void setLooping(boolean isLooping) {
		if (videoView != null) {
			videoView.setLooping(isLooping);			
		}
	}
	
	public void setShowImageWhileWaitingForVideo(boolean isShowImageWhileWaitingForVideo) {
		this.isShowImageWhileWaitingForVideo = isShowImageWhileWaitingForVideo;
	}

	public void setShowVideo(boolean isShowVideo) {
		if (this.isShowVideo == isShowVideo) {
			return;
		}
		
		String videoPath = ResourceHelper.getCachedVideoPath(resourceId);
		
		// Turning on with no cached path changes nothing, so isShowVideo stays false and a later
		// call can try again.
		if (isShowVideo && TextUtils.isEmpty(videoPath)) {
			return;
		}
		
		// Both directions reset what is visible: the image follows the flag, and the video is
		// hidden until rendering starts again.
		imageView.setVisibility(isShowImageWhileWaitingForVideo ? View.VISIBLE : View.GONE);
		videoView.setAlpha(0);
		
		// The field still holds the old value here, so true means the video is being turned off
		// and released, and false means it is being started from the cached path.
		if (this.isShowVideo) {
			videoView.release();
		}
		else {
			videoView.playVideo(videoPath);
		}

		this.isShowVideo = isShowVideo;
	}
}

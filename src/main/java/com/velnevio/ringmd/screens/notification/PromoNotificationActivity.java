/*
 * Shows a promotional image whose URL comes from the "key_image_url" intent extra, with previous,
 * next and delete image buttons in a bottom bar. onCreate inflates the content and bottom layouts,
 * finds the views, sends all three buttons to this activity's onClick, and draws the previous and
 * next icons. It loads the image last. The image view has to be assigned before loadPromoImage
 * runs, because the loader displays into it.
 */
package com.velnevio.ringmd.screens.notification;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.ContentDetailActivity;

public class PromoNotificationActivity extends ContentDetailActivity implements View.OnClickListener {
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton deleteButton;
	private ImageView image;

	/**
	 * A missing or empty URL shows a parse-error toast and closes the screen. A non-empty URL that
	 * is not http or https, as judged by URLUtil.isNetworkUrl, is skipped silently and leaves the
	 * image blank. Network URLs are displayed through the shared image loader with the cache
	 * options from ViewUtils.
	 */
	private void loadPromoImage() {
		String imgUrl = getIntent().getStringExtra("key_image_url");
		if (!TextUtils.isEmpty(imgUrl)) {
			DisplayImageOptions options = ViewUtils.getCacheDisplayOptions();
			if (URLUtil.isNetworkUrl(imgUrl)) {
				ImageLoader.getInstance().displayImage(imgUrl, image, options);
			}
		} else {
			Toast.makeText(this, R.string.error_parsing_data, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		if (prevButton == view) {
		} else if (nextButton == view) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.promo_notification_activity);

		inflateBottomLayout(R.layout.promo_notification_bottom);

		setTitle(R.string.promo_notifications);

		image = (ImageView) findViewById(R.id.notification_image);
		prevButton = (ImageButton) findViewById(R.id.notification_prev);
		nextButton = (ImageButton) findViewById(R.id.notification_next);
		deleteButton = (ImageButton) findViewById(R.id.notification_delete);

		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// The two drawables differ only in icon number. Both are black, take their stroke width
		// from divider_height, and are sized avatar_size_medium wide by avatar_size_small tall.
		// getDimension returns pixels as a float, and the int cast truncates them.
		prevButton.setImageDrawable(new RingIconDrawable(this)
			                            .setIcon(7)
			                            .setIconColor(Color.BLACK)
			                            .setIconStrokeWidth((int) getResources().getDimension(R.dimen.divider_height))
			                            .setWidth((int) getResources().getDimension(R.dimen.avatar_size_medium))
			                            .setHeight((int) getResources().getDimension(R.dimen.avatar_size_small)));

		nextButton.setImageDrawable(new RingIconDrawable(this)
			                            .setIcon(8)
			                            .setIconColor(Color.BLACK)
			                            .setIconStrokeWidth((int) getResources().getDimension(R.dimen.divider_height))
			                            .setWidth((int) getResources().getDimension(R.dimen.avatar_size_medium))
			                            .setHeight((int) getResources().getDimension(R.dimen.avatar_size_small)));

		// This runs after all views are set up because it may call finish() when the URL is
		// missing.
		loadPromoImage();
	}
}

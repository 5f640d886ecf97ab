/*
 * Maps a fixed set of drawable ids to video URLs on the media host and keeps local copies of those
 * videos. downloadMissingVideos asks DownloadResourceService to fetch each URL whose cache file is
 * absent, and getCachedVideoPath returns the path only once that file exists. Both derive the
 * cache file name the same way, from the URL's hashCode, so changing one without the other breaks
 * lookups. The remaining methods are API-level compatibility wrappers for resources and builders
 * of StateListDrawable selectors from RingIconDrawable icons.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.StateSet;

import app.cache.CacheDirs;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.service.DownloadResourceService;

import java.io.File;

public final class ResourceHelper {

    /**
     * Keyed by drawable id; two pairs share a URL, so the seven entries map to five distinct files
     * and cache paths.
     */
    private static final SparseArray<String> videoUrls = new SparseArray<>();
    /** The media host; the Java system property ringmd.media.base points it at another server. */
    private static final String mediaBase = System.getProperty("ringmd.media.base", "https://cdn.media.example");

    static {
        videoUrls.put(R.drawable.img_posted_success, mediaBase + "/public/mobile-uploads/paperplane.mp4");
        videoUrls.put(R.drawable.heart, mediaBase + "/public/mobile-uploads/heart-grey.mp4");
        videoUrls.put(R.drawable.thermometer, mediaBase + "/public/mobile-uploads/thermometer-grey.mp4");
        videoUrls.put(R.drawable.ic_call_data_heartrate, mediaBase + "/public/mobile-uploads/heart-grey.mp4");
        videoUrls.put(R.drawable.ic_call_data_temperature, mediaBase + "/public/mobile-uploads/thermometer-grey.mp4");
        videoUrls.put(R.drawable.step, mediaBase + "/public/mobile-uploads/step-grey.mp4");
        videoUrls.put(R.drawable.sleep, mediaBase + "/public/mobile-uploads/sleep.mp4");
    }

    // Returns the cached video file for the drawable, or null if it has not been downloaded yet
    public static String getCachedVideoPath(int imageResId) {
        // An id with no entry gives null here, and TextUtils.isEmpty treats that like an empty
        // URL, so the method returns null.
        String url = videoUrls.get(imageResId);
        if (!TextUtils.isEmpty(url)) {
            // The file name is the decimal String.hashCode of the URL and can be negative, such as
            // "-123".
            String cacheFile = CacheDirs.buildCachePath(CacheDirs.RESOURCE_VIDEOS_FOLDER, String.valueOf(url.hashCode()));
            if (!TextUtils.isEmpty(cacheFile) && new File(cacheFile).exists()) {
                return cacheFile;
            }
        }
        return null;
    }

    public static Drawable getDrawableCompat(Resources resources, int id) {
        // API 21 and above uses the overload that takes a theme, passed as null; older versions
        // use the single-argument call.
        return Build.VERSION.SDK_INT >= 21 ? resources.getDrawable(id, null) : resources.getDrawable(id);
    }

    public static String getCleanString(Resources resources, int id) {
        // Collapses a space-newline-space sequence to a bare newline: "Hi \n there" becomes
        // "Hi\nthere".
        return resources.getString(id).replaceAll(" \n ","\n");
    }

    public static void stopResourceDownload(Context context) {
        context.stopService(new Intent(context, DownloadResourceService.class));
    }

    public static int getColorCompat(Resources resources, int id) {
        // Same pattern as getDrawableCompat, switching at API 23.
        return Build.VERSION.SDK_INT >= 23 ? resources.getColor(id, null) : resources.getColor(id);
    }

    public static void downloadMissingVideos(Context context) {
        // Because the heart and thermometer URLs are each shared by two ids, a missing file can
        // trigger two start requests with the same extras.
        for (int i = 0; i < videoUrls.size(); i++) {
            String url = videoUrls.valueAt(i);
            String cacheFile = CacheDirs.buildCachePath(CacheDirs.RESOURCE_VIDEOS_FOLDER, String.valueOf(url.hashCode()));
            if (!TextUtils.isEmpty(cacheFile) && !new File(cacheFile).exists()) {
                // Download resource if not cached
                Intent downloadVideoService = new Intent(context, DownloadResourceService.class);
                downloadVideoService.putExtra("X_URL", url);
                downloadVideoService.putExtra("X_CACHE_PATH", cacheFile);
                // From API 26 startForegroundService is used, which obliges the started service to
                // call startForeground soon after.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(downloadVideoService);
                } else {
                    context.startService(downloadVideoService);
                }
            }
        }
    }

    /**
     * Only non-positive shape, width and height values are skipped. When shape is set, colorOn
     * goes to setBackgroundColor on the selected icon and colorOff goes to setBorderColor on the
     * other.
     */
    public static StateListDrawable createShapedIconSelector(Context context, int stateToSelect,
                                                             int shape,
                                                             int colorOn, int colorOff,
                                                             int icon,
                                                             int colorIconOn, int colorIconOff,
                                                             int width, int height) {
        RingIconDrawable iconOn = new RingIconDrawable(context).setIcon(icon).setIconColor(colorIconOn);
        RingIconDrawable iconOff = new RingIconDrawable(context).setIcon(icon).setIconColor(colorIconOff);

        if (shape > 0) {
            iconOn.setShape(shape).setBackgroundColor(colorOn);
            iconOff.setShape(shape).setBorderColor(colorOff);
        }

        if (width > 0) {
            iconOn.setWidth(width);
            iconOff.setWidth(width);
        }

        if (height > 0) {
            iconOn.setHeight(height);
            iconOff.setHeight(height);
        }

        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{stateToSelect}, iconOn);
        // The wildcard state is added last because StateListDrawable uses the first matching
        // entry, so an earlier wildcard would match every state and hide iconOn.
        listDrawable.addState(StateSet.WILD_CARD, iconOff);
        return listDrawable;
    }

    public static StateListDrawable createCheckableIconSelector(Context context, int colorIcon, int width, int height) {
        // Icon 6 is shown when the view is checked and icon 5 otherwise, both filled and in the
        // same colour.
        RingIconDrawable iconOn = new RingIconDrawable(context).setIcon(6).setIconFilled(true).setIconColor(colorIcon);
        RingIconDrawable iconOff = new RingIconDrawable(context).setIcon(5).setIconFilled(true).setIconColor(colorIcon);

        if (width > 0) {
            iconOn.setWidth(width);
            iconOff.setWidth(width);
        }

        if (height > 0) {
            iconOn.setHeight(height);
            iconOff.setHeight(height);
        }

        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{ android.R.attr.state_checked}, iconOn);
        listDrawable.addState(StateSet.WILD_CARD, iconOff);
        return listDrawable;
    }

    public static RingIconDrawable createIconButtonDrawable(Context context, int iconWidth,
                                                            int iconHeight) {
        Resources res = context.getResources();
        RingIconDrawable iconDrawable =
                new RingIconDrawable(context)
                        .setIcon(8)
                        .setIconColor(getColorCompat(res, R.color.gray_darker))
                        .setIconStrokeWidth(
                                res.getDimensionPixelSize(R.dimen.button_border_width));

        // Non-positive sizes fall back to dimension resources: button_size_medium for width and
        // check_mark_size for height.
        if (iconWidth > 0)
            iconDrawable.setWidth(iconWidth);
        else
            iconDrawable.setWidth(res.getDimensionPixelSize(R.dimen.button_size_medium));

        if (iconHeight > 0)
            iconDrawable.setHeight(iconHeight);
        else
            iconDrawable.setHeight(res.getDimensionPixelSize(R.dimen.check_mark_size));

        return iconDrawable;
    }

}

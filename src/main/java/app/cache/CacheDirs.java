package app.cache;

import android.annotation.SuppressLint;
import android.content.Context;

import app.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Manages cache directory creation and clean-up of cached files.
 *
 */
public class CacheDirs {

    /**
     * Folder ids accepted by buildCachePath. Any other id falls to the default case and maps to
     * the ".captain_america" folder.
     */
    public static final int ATTACHMENT_IMAGES_FOLDER = 1;
    public static final int TEMP_FILES_FOLDER = 2;
    public static final int RESOURCE_VIDEOS_FOLDER = 3;

    /**
     * Holds whatever context setAppContext received. buildCachePath, createFilePath and trimCaches
     * read it, so it must be set before any of them runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Constructs a path in a cache folder where files are stored temporarily.
     * Any cached record for the returned path is deleted.
     *
     * @return {@code null} if the denoted directory doesn't exist and it is failed to create one
     */
    public static String buildCachePath(int folderId, String filename) {
        try {
            // getExternalCacheDir returns null when external storage is unavailable. In that case
            // no folder is built and null is returned.
            File f = appContext.getExternalCacheDir();
            if (f != null) {
                String folder;
                switch (folderId) {
                    case TEMP_FILES_FOLDER:
                        folder = f.getAbsolutePath() + "/.iron_man";
                        break;
                    case RESOURCE_VIDEOS_FOLDER:
                        folder = f.getAbsolutePath() + "/.joker";
                        break;
                    case ATTACHMENT_IMAGES_FOLDER:
                        folder = f.getAbsolutePath() + "/.spider_man";
                        break;
                    default:
                        folder = f.getAbsolutePath() + "/.captain_america";
                        break;
                }
                File folderFile = new File(folder);
                // exists() is checked first because mkdirs() returns false for a directory that is
                // already there.
                if (folderFile.exists() || folderFile.mkdirs()) {
                    String path = folder + '/' + filename;
                    // Any cached record for this path is dropped before the path is handed out.
                    AppCache.getInstance(appContext).deleteRecord(path);
                    return path;
                }
            }
        } catch (ArrayIndexOutOfBoundsException x) {
            // ignored, no path is returned
        }
        return null;
    }

    /**
     * Keeps a copy of provided context to allow creating folders and files
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Gets the file path by combining the given filename (or built one if {@code filename} is
     * {@code null} and the path of the desired directory.
     * While making a new file path, if there is already a file with the same name, a time in
     * milliseconds is appended to the filename to prevent overwriting it.
     */
    public static String createImagePath(String filename) {
        return createFilePath(filename, "jpg");
    }

    public static String createFilePath(String filename, String postfix) {
        if (filename != null) {
            File cacheDir = appContext.getExternalCacheDir();
            File file = cacheDir != null
                    ? new File(cacheDir.getAbsolutePath() + "/.iron_man", filename)
                    : new File(filename);
            if (file.exists()) {
                // The suffix goes after the extension, so "a.jpg" becomes "a.jpg_<millis>".
                filename = filename + '_' + System.currentTimeMillis();
            }
        } else {
            //noinspection HardCodedStringLiteral
            SimpleDateFormat sdf = new SimpleDateFormat("dd_MMM_yyyy", Locale.US);
            // Locale.US keeps the month abbreviation in English on every device, giving
            // "dd_MMM_yyyy_<millis>.jpg".
            filename = sdf.format(new Date()) + '_' + System.currentTimeMillis() + '.' + postfix;
        }
        // Every path made here lands in TEMP_FILES_FOLDER, which trimCaches keeps under 10 MB and
        // one hour.
        filename = buildCachePath(TEMP_FILES_FOLDER, filename);
        if (filename != null) {
            // Check to see the directory for the file exists
            String fileDir = new File(filename).getParent();
            File folder = new File(fileDir);
            // The parent is checked again because a filename containing '/' puts the file in a
            // subfolder that buildCachePath did not create.
            if (!folder.exists() && !folder.mkdirs()) {
                filename = null;
            }
        }
        return filename;
    }

    static void trimCaches(Context context) {
        try {
            File file = appContext.getExternalCacheDir();
            if (file != null && file.exists()) {
                // keep contents for 1 hour, and 10M maximum
                final String path = file.getAbsolutePath() + "/.iron_man";
                if (new File(path).exists()) {
                    // 10 * 1024 * 1024 = 10,485,760 bytes and 60 * 60 * 1000 = 3,600,000 ms.
                    FileUtils.cleanUpFolder(context, path, 10 * 1024 * 1024, 60 * 60 * 1000);
                }
                final String path3 = file.getAbsolutePath() + "/.captain_america";
                if (new File(path3).exists()) {
                    FileUtils.cleanUpFolder(context, path3, 10 * 1024 * 1024, 60 * 60 * 1000);
                }
                // keep a fifth of folder size plus free space, but no more than 300MB
                final String path2 = file.getAbsolutePath() + "/.spider_man";
                if (new File(path2).exists()) {
                    long folderSize = FileUtils.getFolderSize(path2, false);
                    // For example, 100 MB used plus 900 MB free gives a 200 MB limit. 300 * 1024 *
                    // 1024 = 314,572,800, which still fits in an int.
                    long maxSize = (folderSize + FileUtils.getFreeSpace(path2)) / 5;
                    if (maxSize > 300 * 1024 * 1024) {
                        maxSize = 300 * 1024 * 1024;
                    }
                    FileUtils.cleanUpFolder(context, path2, maxSize, 0);
                }
            }
        } catch (ArrayIndexOutOfBoundsException x) {
            // ignored, nothing is trimmed
        }
    }
}

/*
 * File helpers for cache folders and for content picked in other apps. copyUriToCache turns a URI
 * into a local cache file named after the provider's display name, and cleanUpFolder trims a
 * folder by age and by total size. The other methods look up names, sizes and MIME types, or hand
 * a file's URL to a viewer through IntentUtils.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import app.cache.CacheDirs;

import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.datamodel.model.RingFile;
import com.velnevio.ringmd.screens.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;

public final class FileUtils {

    /**
     * Deletes the folder's files older than maxAge ms (when maxAge is above 0), then the oldest of
     * the rest until they fit in maxSize bytes.
     */
    public static void cleanUpFolder(Context context, String path, long maxSize, long maxAge) {
        // Only the folder's direct children are considered; subfolders are neither entered nor
        // deleted.
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        // Sorted oldest first, so that while the size is over budget the oldest files go before
        // newer ones.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        long now = System.currentTimeMillis();
        // The size counts top-level files only, matching what the loop can delete.
        long size = getFolderSize(path, false);
        for (File file : files) {
            // Example: maxSize 100 and files of 60, 30 and 40 bytes from oldest to newest give a
            // size of 130. The 60-byte file goes, leaving 70, and the other two stay. A failed
            // delete leaves size unchanged, so the next file is tried.
            if (file.isFile() && ((maxAge > 0 && now - file.lastModified() > maxAge) || size > maxSize)) {
                long length = file.length();
                if (file.delete()) {
                    size -= length;
                }
            }
        }
    }

    /**
     * Copies the content behind uri into a cache file.
     *
     * @return the file's path, or null when the content can't be read or written
     */
    public static String copyUriToCache(Context context, Uri uri) {
        // A type that can't be resolved leaves extension null, and the file then ends in tmp.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                context.getContentResolver().getType(uri));
        String path = CacheDirs.createFilePath(getFileNameFromUri(context, uri),
                extension != null ? extension : "tmp");
        // A null path from CacheDirs ends the copy before any stream is opened.
        if (path == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(path)) {
            // openInputStream may return null, which is reported like a read failure.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return path;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDisplayName(String uri, Context context) {
        return getFileNameFromUri(context, Uri.parse(uri));
    }

    /**
     * The part after the last '/'.
     */
    public static String getFileName(String path) {
        // With no '/' present, lastIndexOf gives -1 and the whole path is returned; a trailing '/'
        // gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The provider's display name for content URIs, else the last path segment.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // isNull covers providers that report the column but hold no name; the fallback
                // below then applies.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                // falls back to the path below
            }
        }
        // getLastPathSegment can itself be null, for a URI with no path.
        return uri.getLastPathSegment();
    }

    /**
     * Total size in bytes of the folder's files, and of its subfolders' when recursive.
     */
    public static long getFolderSize(String path, boolean recursive) {
        long size = 0;
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else if (recursive) {
                    // Every subfolder is entered when recursive. Anything that is not a file adds
                    // nothing otherwise.
                    size += getFolderSize(file.getPath(), true);
                }
            }
        }
        return size;
    }

    public static long getFreeSpace(String path) {
        // Bytes this app can still write on the path's volume, not the total free space.
        return new File(path).getUsableSpace();
    }

    /**
     * Type of a content URI from its provider, else from the file extension of a URI or path;
     * "unknown" when neither tells.
     */
    public static String getMimeType(String uri, Context context) {
        // The scheme check is a plain prefix test: file paths and http URLs go to the name-based
        // guess. The name is lower-cased first, so an upper-case extension is looked up in lower
        // case.
        String type = uri.startsWith("content:")
                ? context.getContentResolver().getType(Uri.parse(uri))
                : URLConnection.guessContentTypeFromName(getFileName(uri).toLowerCase());
        return type != null ? type : "unknown";
    }

    public static void openAttachment(BaseActivity activity, Message.AttachedFile file) {
        openRingFile(activity, file);
    }

    /**
     * Opens the file's URL in an app that can show it.
     */
    public static void openRingFile(BaseActivity activity, RingFile file) {
        // The path is used as a URI as it stands. With no app to handle it, startActivitySafely
        // shows an error toast instead.
        IntentUtils.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(file.getPath())));
    }
}

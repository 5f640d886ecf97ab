/*
 * Moves files over HTTP on the shared requestExecutor and returns results through callbacks posted
 * to mainHandler. Downloads stream a URL into a local file. Uploads first get form parameters from
 * fetchAttachmentInfo; startUpload then opens the source (a file path or a content URI), and
 * uploadStream sends a fixed-length multipart POST whose headers beginMultipartUpload writes.
 * While an upload runs, its FileLoadInfo sits in the static activeUploads list; removeActiveUpload
 * takes it out, and the upload loop sees that at its next 500 ms check and stops. Progress goes to
 * ProgressCallback.onProgress and to a system notification, each throttled to one update per 500
 * ms, and the end state is sent as a local success or failure broadcast.
 */
package app.api;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.cache.AppCache;
import app.util.FileUtils;

import com.google.gson.JsonParseException;
import com.velnevio.ringmd.datamodel.model.AttachmentInfo;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.notification.LocalNotifier;
import com.velnevio.ringmd.receiver.UploadReceiver;
import com.velnevio.ringmd.screens.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class FileUploader extends RequestManager {

    /**
     * Shared by all worker threads and guarded by synchronizing on the list itself. Membership
     * uses FileLoadInfo.equals, which compares only createdAt, so a parceled copy taken from a
     * cancel intent still matches and removes the original entry.
     */
    private static final List<FileLoadInfo> activeUploads = new ArrayList<>();

    /**
     * Выполняет загрузку содержимого в асинхронном режиме
     *
     * @param downloadUrl   URL загрузки
     * @param filePath      Путь куда сохраняется файл
     * @param notifyUpdates уведомлять после обновления процесса загрузки. 0-100%
     * @param callback      Функция обратного вызова о результате запроса
     */
    public static void downloadFileAsync(final String downloadUrl, final String filePath, final boolean notifyUpdates, final ProgressCallback callback) {
        // Returns at once; the download runs on an executor thread, and downloadFile's finally
        // block posts the callback to the main thread.
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                downloadFile(downloadUrl, filePath, notifyUpdates, callback);
            }
        });
    }

    /**
     * Загружает содержимое файла через HTTP
     *
     * @param downloadUrl URL адрес загрузки
     * @param filePath    Путь сохранения файла
     */
    public static void downloadFile(String downloadUrl, String filePath, boolean notifyUpdates, ProgressCallback callback) {
        // Runs synchronously on the caller's thread. Every exit, including the early returns for
        // directory or file errors, passes through the finally block, which posts the callback
        // once to mainHandler after setRequestResult has been called.
        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection connection = null;
        File destFile = null;
        try {
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            long completed = 0;
            long lenOfFile = connection.getContentLength();
            long lastUpdateTime = System.currentTimeMillis();
            // lastUpdateStatus and lastUpdateTime hold the last reported percent and time. They
            // move only when reportProgress actually posts, so the 500 ms throttle counts from the
            // last delivered update.
            float lastUpdateStatus = 0;
            is = connection.getInputStream();

            destFile = new File(filePath);
            File parentDir = destFile.getParentFile();
            // Missing parent directories are created first. If that fails, the download ends with
            // fileErrorMsg before any bytes are read from the stream.
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                callback.setRequestResult(false, null, fileErrorMsg, true);
                return;
            }

            // A file already at the target path is replaced, not appended to; a failed delete or
            // create also ends with fileErrorMsg.
            if (destFile.exists() && !destFile.delete()) {
                callback.setRequestResult(false, null, fileErrorMsg, true);
                return;
            }
            if (!destFile.createNewFile()) {
                callback.setRequestResult(false, null, fileErrorMsg, true);
                return;
            }

            fos = new FileOutputStream(destFile);
            byte[] buffer = new byte[32768];
            int len = 0;
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
                completed = completed + len;
                // Percent is computed in long arithmetic with 100L multiplied first. For example,
                // 16384 of 65536 bytes gives 1638400 / 65536 = 25.
                float status = 100L * completed / lenOfFile;
                // Progress is considered only when notifyUpdates is set. reportProgress posts only
                // if the value is higher than the last reported one and at least 500 ms have
                // passed.
                if (notifyUpdates && reportProgress(lenOfFile, lastUpdateStatus, lastUpdateTime, (int) status,
                        callback)) {
                    lastUpdateTime = System.currentTimeMillis();
                    lastUpdateStatus = status;
                }
            }
            fos.flush();
            // On success the callback's result is the saved file path.
            callback.setRequestResult(true, filePath, null, true);
        } catch (IOException fe) {
            // A partly written file is deleted, so a failed download leaves nothing at filePath.
            if (destFile != null && destFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                destFile.delete();
            }
            callback.setRequestResult(false, null, fe.getMessage(), true);
        } finally {
            // try to close all
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("FileRequests", "downloadFile close is error: " + e.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("FileRequests", "downloadFile close fos error: " + e.getMessage());
                }
            }
            // finalize connection
            if (connection != null) {
                connection.disconnect();
            }
            // This post happens on every path, success or failure, so callers must not post the
            // callback themselves.
            mainHandler.post(callback);
        }
    }

    /**
     * Начинается загрузка файла
     */
    public static void startUpload(final AttachmentInfo attInfo, final FileLoadInfo fileInfo, final boolean notifyUpdates,
                                   final boolean showNotification, final ProgressCallback callback) {
        // When fileName is non-empty, it overrides the name read from the file or the content
        // provider.
        final String fileName = fileInfo.fileName;

        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    Uri uri = Uri.parse(fileInfo.uri);
                    // file: URIs are read straight from disk, with size from File.length and MIME
                    // type from FileUtils. Any other scheme goes through the ContentResolver,
                    // which supplies the MIME type, display name and size.
                    if ("file".equals(uri.getScheme())) {
                        File uploadFile = new File(uri.getPath());
                        String originalName;
                        if (TextUtils.isEmpty(fileName)) {
                            originalName = uploadFile.getName();
                        } else {
                            originalName = fileName;
                        }
                        String mime = FileUtils.getMimeType(uri.getPath(), appContext);
                        long fileSize = uploadFile.length();
                        // uploadStream takes over this stream and closes it in its finally block.
                        InputStream inputStream = new FileInputStream(uploadFile);
                        uploadStream(attInfo, fileInfo, originalName, mime, fileSize, inputStream, notifyUpdates,
                                showNotification, callback);
                    } else {
                        ContentResolver cr = appContext.getContentResolver();
                        String mime = cr.getType(uri);
                        cursor = cr.query(uri, null, null, null, null);
                        // If the resolver gives no MIME type or the query returns no cursor, the
                        // upload is not attempted and reportFailure broadcasts the failure.
                        if (mime != null && cursor != null) {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                            // Only the first row is read; display name and size come from the
                            // standard OpenableColumns.
                            cursor.moveToFirst();
                            String originalName = TextUtils.isEmpty(fileName) ? cursor.getString(nameIndex) :
                                    fileName;
                            long fileSize = cursor.getLong(sizeIndex);
                            InputStream inputStream = cr.openInputStream(uri);
                            uploadStream(attInfo, fileInfo, originalName, mime, fileSize, inputStream, notifyUpdates,
                                    showNotification, callback);
                        } else {
                            reportFailure(attInfo, " ", fileInfo, showNotification, callback);
                        }
                    }
                } catch (IOException e) {
                    // Opening the stream can throw, for example FileNotFoundException for a
                    // missing file, which lands here. reportFailure receives " " as the name, so
                    // content types without a fixed title show that string as the failure
                    // notification title.
                    reportFailure(attInfo, " ", fileInfo, showNotification, callback);
                } finally {
                    // The cursor is used only for metadata and is closed after uploadStream
                    // returns; the upload reads from its own separately opened stream.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Runs on the executor thread. ok is set only when the upload is found cancelled. In that case
     * no closing boundary is written, no response is read, and no callback, final notification or
     * broadcast is sent.
     */
    private static void uploadStream(AttachmentInfo attInfo, FileLoadInfo fileInfo, String fileName, String mime, long fileSize,
                                     InputStream inputStream, boolean notifyUpdates, boolean showNotification, ProgressCallback callback) {
        HttpURLConnection connection = null;
        OutputStream os = null;
        String boundary;
        byte[] buffer = new byte[65536];
        int bytesRead = 0;
        int total = 0;
        // percent starts at -1, so the first comparison treats 0 as an increase.
        int percent = -1; // процент выполнения загрузки
        int oldPercent = percent;
        int oldNotificationPercent = -1; // процент, последний раз показанный в уведомлении
        // There are three separate clocks: oldProgressTestTime throttles callback progress,
        // oldProgressUpdateTime throttles the notification, and lastCheckStopTime paces the
        // cancellation checks.
        long oldProgressTestTime = System.currentTimeMillis(); // прошло времени с последней проверки
        long oldProgressUpdateTime = System.currentTimeMillis(); // прошло времени с последнеко обновления прогресса
        long lastCheckStopTime = System.currentTimeMillis(); // время последней проверки отмены загрузки
        Result result = new Result();
        boolean ok = false;

        // Listing the upload here marks it as running; removing the entry from elsewhere is what
        // cancels it. The contains check keeps the same FileLoadInfo from being listed twice.
        synchronized (activeUploads) {
            // добавляем загрузку в список текущих загрузок
            if (!activeUploads.contains(fileInfo)) {
                activeUploads.add(fileInfo);
            }
        }

        try {
            if (notifyUpdates) {
                // oldProgressTestTime was read moments earlier, so the 500 ms condition normally
                // fails and this first 0% report is usually skipped.
                if (reportProgress((int) fileSize, -1, oldProgressTestTime, 0, callback)) {
                    oldProgressTestTime = System.currentTimeMillis();
                    oldPercent = 0;
                }
            }
            if (showNotification) {
                percent = 0;
                if (updateNotification(fileInfo, fileName, -1, oldProgressUpdateTime, percent)) {
                    oldProgressUpdateTime = System.currentTimeMillis();
                    oldNotificationPercent = percent;
                }
            }

            URL url = new URL(attInfo.getDirectFogUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The boundary is the current time in milliseconds written as digits. It is used in
            // the Content-Type header and in every part delimiter.
            boundary = Long.toString(System.currentTimeMillis());
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // The Content-Length is already fixed at this point. To match it, the loop must write
            // exactly fileSize bytes and then the closing boundary.
            os = beginMultipartUpload(connection, attInfo, boundary, fileName, mime, fileSize);
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
                total = total + bytesRead;
                // Percent is based on bytes sent so far. For example, after a first 65536-byte
                // read of a 200000-byte file, 65536 * 100 / 200000 = 32.
                percent = (int) (total * 100L / fileSize);

                // Cancellation is checked at most every 500 ms, not on every buffer. A cancel
                // therefore takes effect up to one interval plus one buffer write later.
                if (System.currentTimeMillis() - lastCheckStopTime > 500) {
                    lastCheckStopTime = System.currentTimeMillis();
                    synchronized (activeUploads) {
                        // Если загрузка прервана пользователем, то заканчиваем
                        if (!activeUploads.contains(fileInfo)) {
                            // ok marks a user cancel, not a success. It skips the response
                            // handling below and all reporting after the finally block.
                            ok = true;
                            break;
                        }
                    }
                }
                if (notifyUpdates) {
                    if (reportProgress((int) fileSize, oldPercent, oldProgressTestTime, percent, callback)) {
                        oldProgressTestTime = System.currentTimeMillis();
                        oldPercent = percent;
                    }
                }
                if (showNotification) {
                    if (updateNotification(fileInfo, fileName, oldNotificationPercent, oldProgressUpdateTime, percent)) {
                        oldProgressUpdateTime = System.currentTimeMillis();
                        oldNotificationPercent = percent;
                    }
                }
            }

            if (!ok) {
                // This is the closing delimiter; its length is already counted in
                // beginMultipartUpload's total.
                os.write(("\r\n--" + boundary + "--\r\n\r\n").getBytes());
                os.flush();

                // Closing the output stream ends the request body before getResponseCode is
                // called. os is then set to null so the catch block does not close it a second
                // time.
                os.close();
                os = null;

                result.statusCode = connection.getResponseCode();
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    // For any status other than 200, the error body is kept and later passed to
                    // the callback as the failure message.
                    result.content = readStream(connection.getErrorStream(), "UTF-8");
                }
            }
        } catch (IOException ioe) {
            // The exception is only logged. The outcome is then decided below from
            // result.statusCode, which this path leaves as Result initialized it.
            Log.e("FileRequests", "upload exception: " + ioe.getMessage());
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                Log.e("FileRequests", "Close output stream error " + e.getMessage());
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e("FileRequests", "Close file input stream error " + e.getMessage());
            }

            if (connection != null) {
                connection.disconnect();
            }
            // The entry is removed on every exit path, so a finished or failed upload no longer
            // counts as active and a later cancel for it has no effect.
            synchronized (activeUploads) {
                // удаляем загрузку из списка текущих загрузок
                activeUploads.remove(fileInfo);
            }
        }

        // Reporting runs after cleanup. Only HTTP 200 counts as success, matching the
        // success_action_status value sent in the form.
        if (!ok) {
            if (result.statusCode == HttpsURLConnection.HTTP_OK) {
                if (showNotification) {
                    // The values 100 and -1 bypass the notification throttle, so the final success
                    // or failure state is always shown.
                    updateNotification(fileInfo, fileName, oldNotificationPercent, oldProgressUpdateTime, 100);
                }
                if (callback != null) {
                    // On success the callback result is the source URI string that was uploaded.
                    callback.setRequestResult(true, fileInfo.uri, null, true);
                    mainHandler.post(callback);
                }
            } else {
                if (showNotification) {
                    updateNotification(fileInfo, fileName, oldNotificationPercent, oldProgressUpdateTime, -1);
                }
                if (callback != null) {
                    String sss = result.content;
                    if (sss == null) {
                        // Used when there is no error body, which includes the I/O failure path.
                        sss = appContext.getString(R.string.error_unknown);
                    }
                    callback.setRequestResult(false, null, sss, true);
                    mainHandler.post(callback);
                }
            }

            // The broadcast carries both parcels so receivers can tell which attachment and which
            // queued file finished.
            String action = result.statusCode == HttpsURLConnection.HTTP_OK ? "com.velnevio.ringmd.ACTION_SUCCESS" :
                    "com.velnevio.ringmd.ACTION_FAILED";
            Intent intent = new Intent(action);
            intent.putExtra("X_ATTACHMENT_INFO", attInfo);
            intent.putExtra("X_FILE_LOAD_INFO", fileInfo);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    /**
     * Начало загрузки мультипартного файла
     */
    private static OutputStream beginMultipartUpload(HttpURLConnection connection, AttachmentInfo attInfo, String boundary,
                                                     String fileName, String mime, long fileSize) throws IOException {
        // Fixed-length streaming needs the exact body length before anything is written. Each
        // formFieldLength call mirrors the writeFormField call below it with the same arguments,
        // and both lists must keep the same fields in the same order or the declared length will
        // not match the bytes sent. Lengths use getBytes() with the default charset, as the writes
        // do, so non-ASCII names are counted in bytes, not characters.
        long totalSize = 0;
        // The literal ${filename} in the server-provided key is replaced with the upload's file
        // name, both here and when the field is written.
        totalSize += formFieldLength(boundary, "key", attInfo.getKey().replace("${filename}", fileName));
        totalSize += formFieldLength(boundary, "acl", attInfo.getAcl());
        totalSize += formFieldLength(boundary, "policy", attInfo.getPolicy());
        totalSize += formFieldLength(boundary, "x-amz-signature", attInfo.getSignature());
        totalSize += formFieldLength(boundary, "x-amz-credential", attInfo.getCredential());
        totalSize += formFieldLength(boundary, "x-amz-algorithm", attInfo.getAlgorithm());
        totalSize += formFieldLength(boundary, "x-amz-date", attInfo.getDate());
        totalSize += formFieldLength(boundary, "success_action_status", "200");
        totalSize += formFieldLength(boundary, "Content-Type", mime);
        totalSize += ("--" + boundary + "\r\n").getBytes().length;
        totalSize += ("Content-Disposition:form-data;name=\"file\";filename=\"" + fileName + "\"\r\n" +
                "Content-Type: " + mime + "\r\n" +
                "Content-Transfer-Encoding: binary\r\n\r\n").getBytes().length;
        // fileSize comes from File.length or the provider's SIZE column; the stream has to deliver
        // exactly that many bytes for the request body to be complete.
        totalSize += fileSize;
        totalSize += ("\r\n--" + boundary + "--\r\n\r\n").getBytes().length;

        // Fixed-length streaming sends the body without buffering all of it in memory. The
        // explicit Content-Length header repeats the same value.
        connection.setFixedLengthStreamingMode(totalSize);
        connection.setRequestProperty("Content-Length", Long.toString(totalSize));

        // connect is called only after the length is set, because the streaming mode must be
        // chosen before the connection opens.
        connection.connect();
        OutputStream outputStream = connection.getOutputStream();

        // Key Parameter
        writeFormField(outputStream, boundary, "key", attInfo.getKey().replace("${filename}", fileName));

        // Acl Parameter
        writeFormField(outputStream, boundary, "acl", attInfo.getAcl());

        // Policy Parameter
        writeFormField(outputStream, boundary, "policy", attInfo.getPolicy());

        // Signature Parameter
        writeFormField(outputStream, boundary, "x-amz-signature", attInfo.getSignature());

        // Credential Parameter
        writeFormField(outputStream, boundary, "x-amz-credential", attInfo.getCredential());

        // Algorithm Parameter
        writeFormField(outputStream, boundary, "x-amz-algorithm", attInfo.getAlgorithm());

        // Date Parameter
        writeFormField(outputStream, boundary, "x-amz-date", attInfo.getDate());

        // Success Action Status Code Parameter
        writeFormField(outputStream, boundary, "success_action_status", "200");

        // Content Type Parameter
        writeFormField(outputStream, boundary, "Content-Type", mime);

        // Write file to upload
        outputStream.write(("--" + boundary + "\r\n").getBytes());
        outputStream.write(("Content-Disposition:form-data;name=\"file\";filename=\"" + fileName + "\"\r\n" +
                "Content-Type: " + mime + "\r\n" +
                "Content-Transfer-Encoding: binary\r\n\r\n").getBytes());
        // The returned stream sits just after the file part headers. The caller writes the raw
        // file bytes and then the closing boundary.
        return outputStream;
    }

    /**
     * Writes a multipart form field to an {@link OutputStream}
     */
    private static void writeFormField(OutputStream os, String boundary, String name, String value) throws IOException {
        // Each part is a delimiter line, a disposition header, a blank line, the value and a CRLF.
        // value must be non-null or getBytes throws.
        os.write(("--" + boundary + "\r\n").getBytes());
        os.write(("Content-Disposition:form-data;name=\"" + name + "\"\r\n\r\n").getBytes());
        os.write(value.getBytes());
        os.write("\r\n".getBytes());
    }

    /**
     * Возвращает размер строки field
     */
    private static int formFieldLength(String boundary, String name, String value) {
        // Counts the bytes that writeFormField emits for the same arguments. For example, with
        // boundary "12345", name "acl" and value "private", this is 9 + 44 + 7 + 2 = 62 bytes.
        int length = 0;
        length += ("--" + boundary + "\r\n").getBytes().length;;
        length += ("Content-Disposition:form-data;name=\"" + name + "\"\r\n\r\n").getBytes().length;
        length += value.getBytes().length;
        length += "\r\n".getBytes().length;
        return length;
    }

    /**
     * генерирует события для обновления статуса загрузки
     */
    private static boolean reportProgress(long fileSize, float oldPercent, long oldProgressTestTime, int percent,
                                          ProgressCallback callback) {
        // Reports only when percent is above oldPercent and at least 500 ms have passed since
        // oldProgressTestTime; a true return tells the caller to advance both values. onProgress
        // runs later on the main thread with the values captured here. For example, 40% followed
        // by 45% within 300 ms drops the second report.
        boolean reported = false;
        // обновление прогресса
        if (percent > oldPercent && System.currentTimeMillis() - oldProgressTestTime >= 500) {
            final ProgressCallback progressCallback = callback;
            final int progress = percent;
            mainHandler.post(new Runnable() {
                public void run() {
                    progressCallback.onProgress(progress, fileSize);
                }
            });
            reported = true;
        }
        return reported;
    }

    /**
     * Обновляет уведомление о ходе загрузки файла
     */
    private static boolean updateNotification(FileLoadInfo fileInfo, String fileName, int oldPercent,
                                              long lastUpdateTime, int percent) {
        // Returns false without posting, so the caller's throttle state does not advance.
        if (fileInfo == null) {
            return false;
        }

        boolean reported = false;
        // обновление прогресса
        if ((percent > oldPercent && System.currentTimeMillis() - lastUpdateTime >= 500) || percent == 100 || percent == -1) {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            String title;
            // Content types 19 through 22 get fixed resource titles; every other type shows the
            // file name.
            switch (fileInfo.contentType) {
                case 20:
                    title = appContext.getString(R.string.practice_license);
                    break;
                case 21:
                    title = appContext.getString(R.string.passport_driver_license);
                    break;
                case 22:
                    title = appContext.getString(R.string.identification);
                    break;
                case 19:
                    title = appContext.getString(R.string.avatar);
                    break;
                default:
                    title = fileName;
                    break;
            }

            LocalNotifier.createChannel(appContext);

            NotificationCompat.Builder builder;
            // There are three shapes: 0 to 99 is an ongoing progress notification with a cancel
            // action, 100 or more is a dismissible success, and below 0 is a dismissible failure.
            if (percent < 100 && percent >= 0) {
                builder = new NotificationCompat.Builder(appContext, "main_channel_id");
                builder.setSmallIcon(R.drawable.logo_white);
                builder.setContentTitle(title);
                builder.setContentText((CharSequence) appContext.getString(R.string.prompt_uploading));
                builder.setContentInfo((CharSequence) (Integer.toString(percent) + "%"));
                builder.setAutoCancel(false);
                builder.setOngoing(true);

                // At 0% the bar is shown as indeterminate instead of an empty determinate bar.
                if (percent == 0) {
                    builder.setProgress(0, 0, true);
                } else {
                    builder.setProgress(100, percent, false);
                }

                // The cancel action sends a broadcast to UploadReceiver carrying the parceled
                // FileLoadInfo. The per-type category makes the intent differ between content
                // types, so FLAG_UPDATE_CURRENT with request code 0 does not overwrite another
                // type's pending cancel intent.
                Intent intent = new Intent(appContext, UploadReceiver.class);
                intent.setAction("com.velnevio.ringmd.ACTION_CANCEL");
                intent.addCategory("com.velnevio.ringmd.request.CATEGORY_" + fileInfo.contentType);
                intent.putExtra("X_FILE_LOAD_INFO", fileInfo);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_close_grey, appContext.getString(R.string.cancelled), pendingIntent);
            } else if (percent >= 100) {
                builder = new NotificationCompat.Builder(appContext, "main_channel_id");
                builder.setSmallIcon(R.drawable.logo_white);
                builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.logo_color));
                builder.setContentTitle(title);
                builder.setContentText((CharSequence) appContext.getString(R.string.upload_success));
                builder.setOngoing(false);
                builder.setAutoCancel(true);
            } else {
                builder = new NotificationCompat.Builder(appContext, "main_channel_id");
                builder.setSmallIcon(R.drawable.logo_white);
                builder.setContentTitle(title);
                builder.setContentText((CharSequence) appContext.getString(R.string.upload_failed));
                builder.setOngoing(false);
                builder.setAutoCancel(true);
            }

            // Tapping the notification opens MainActivity with the content type as an extra, plus
            // the conversation id for type 17.
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.addCategory("com.velnevio.ringmd.request.CATEGORY_" + fileInfo.contentType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("X_CONTENT_TYPE", fileInfo.contentType);
            if (fileInfo.contentType == 17) {
                // Для диалога добавляем еще ИД диалога, чтобы открыть читаемое сообщение
                intent.putExtra("X_CONVERSATION_ID", fileInfo.conversationId);
            }
            intent.putExtra("X_FILE_LOAD_INFO", fileInfo);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
            stackBuilder.addNextIntent(intent);
            // The request code is the content type, so each type keeps its own pending content
            // intent.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(fileInfo.contentType, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            builder.setWhen(System.currentTimeMillis());
            // The notification id is the content type. Two uploads of the same type therefore
            // share and overwrite one notification, while different types each get their own.
            notificationManager.notify(fileInfo.contentType, builder.build());
            reported = true;
        }
        return reported;
    }

    /**
     * Удаляет загрузку из списка текущих загрузок
     */
    public static void removeActiveUpload(FileLoadInfo fileInfo) {
        // This is how an upload is cancelled: the running loop notices the missing entry at its
        // next 500 ms check and stops without reporting. Removing an entry that is not in the list
        // does nothing.
        synchronized (activeUploads) {
            activeUploads.remove(fileInfo);
        }
    }


    /**
     * Формирует сообщение об ошибке загрузки файла
     */
    private static void reportFailure(AttachmentInfo attInfo, String fileName, FileLoadInfo fileInfo, boolean showNotification,
                                      ProgressCallback callback) {
        // Used when the source cannot be opened, before any network traffic. It broadcasts the
        // failure, shows the failed notification (-1 forces it past the throttle) and posts
        // error_read_file_content to the callback.
        String action = "com.velnevio.ringmd.ACTION_FAILED";
        Intent intent = new Intent(action);
        intent.putExtra("X_ATTACHMENT_INFO", attInfo);
        intent.putExtra("X_FILE_LOAD_INFO", fileInfo);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

        if (showNotification) {
            updateNotification(fileInfo, fileName, 0, 0, -1);
        }
        if (callback != null) {
            callback.setRequestResult(false, null, appContext.getString(R.string.error_read_file_content), true);
            mainHandler.post(callback);
        }
    }

    /**
     * Callback для вывода процесса загрузки
     */
    public static abstract class ProgressCallback extends RequestCallback<String> {
        /**
         * Called on the main thread with a whole percent and the total size in bytes.
         */
        abstract protected void onProgress(int progress, long fileSize);
    }

    /**
     * Загрузка файла в чат
     */
    public static class FileLoadInfo implements Parcelable {
        public final int contentType; // Что загружаем: сообщение в чате или изображения/вложения
        public final long conversationId; // ИД диалога
        /**
         * Set at construction and carried through parcels; it is the only field equals compares.
         */
        final long createdAt;
        final public String uri;
        final public String fileName; // добавлен чтобы диалогу загрузки иметь параметры файла
        final public String mimeType;
        /**
         * statusText is not written to the parcel, so copies received through intents have it
         * null.
         */
        public String statusText;
        final public String extra; // доп. параметр

        public static final Parcelable.Creator<FileLoadInfo> CREATOR = new Parcelable.Creator<FileLoadInfo>() {
            @Override
            public FileLoadInfo createFromParcel(Parcel in) {
                return new FileLoadInfo(in);
            }

            @Override
            public FileLoadInfo[] newArray(int size) {
                return new FileLoadInfo[size];
            }
        };

        /**
         * Two instances are equal exactly when their createdAt values match, whatever their URI or
         * type. Two infos built in the same millisecond therefore count as the same upload in
         * activeUploads.
         */
        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (o != null && o instanceof FileLoadInfo) {
                FileLoadInfo fileObj = (FileLoadInfo) o;
                if (this.createdAt == fileObj.createdAt) {
                    equals = true;
                }
            }
            return equals;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order must match the read order in the Parcel constructor exactly.
            out.writeInt(contentType);
            out.writeLong(conversationId);
            out.writeLong(createdAt);
            out.writeString(uri);
            out.writeString(fileName);
            // A null mimeType or extra is written as "", so after a round trip it reads back as an
            // empty string, not null. uri and fileName are written as they are.
            out.writeString(mimeType == null ? "" : mimeType);
            out.writeString(extra == null ? "" : extra);
        }

        /**
         * Объект для формирования запроса о загрузке файла в чат
         *
         * @param contentType    тип загружаемого контента
         * @param conversationId Диалог, куда будет загружено изображение
         * @param uri            адрес файла на устройстве
         */
        public FileLoadInfo(int contentType, long conversationId, String uri, String fileName, String mimeType, String
                extra) {
            this.contentType = contentType;
            this.conversationId = conversationId;
            this.createdAt = System.currentTimeMillis();
            this.uri = uri;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.extra = extra;
        }

        private FileLoadInfo(Parcel in) {
            contentType = in.readInt();
            conversationId = in.readLong();
            createdAt = in.readLong();
            uri = in.readString();
            fileName = in.readString();
            mimeType = in.readString();
            extra = in.readString();
        }
    }

    /**
     * Получение из сервиса данных для загрузки файла
     */
    public static void fetchAttachmentInfo(int contentType, final RequestCallback<AttachmentInfo> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String requestUrl;
                AppCache appCache = AppCache.getInstance(appContext);
                // Type 19 and types 20 to 22 use fixed endpoints. Every other type formats the
                // auth token from AppCache into the attachment URL.
                switch (contentType) {
                    case 19:
                        requestUrl = ApiEndpoints.avatarUploadUrl();
                        break;
                    case 20:
                    case 21:
                    case 22:
                        requestUrl = ApiEndpoints.documentUploadUrl();
                        break;
                    default:
                        requestUrl = String.format(ApiEndpoints.attachmentUploadUrl(),
                                appCache.getAuthToken()); // строка запроса данных для загрузки;
                        break;
                }
                // A synchronous GET on this executor thread.
                Result result = ApiClient.request(requestUrl, "GET");
                if (result.success) {
                    try {
                        // The JSON body becomes the AttachmentInfo that later supplies the upload
                        // URL and form fields; a parse error reports parsingErrorMsg instead. When
                        // the request itself fails, its response content becomes the error
                        // message.
                        AttachmentInfo attInfo = gson.fromJson(result.content, AttachmentInfo.class);
                        callback.setRequestResult(true, attInfo, null, true);
                    } catch (JsonParseException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                // Posted once on every path, after setRequestResult.
                mainHandler.post(callback);
            }
        });
    }

}

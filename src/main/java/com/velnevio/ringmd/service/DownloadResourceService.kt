/*
 * Downloads one resource file into a cache path in the background, only on Wi-Fi and only when the
 * cached file is missing. From Android O on, it runs as a foreground service and posts a download
 * notification at creation. Each intent names a URL and a cache path. The file is downloaded to a
 * temp name beside the cache path, and DownloadCallback renames it into place on success.
 */
package com.velnevio.ringmd.service

import android.app.IntentService
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.api.FileUploader
import app.util.NetworkMonitor
import com.velnevio.ringmd.notification.LocalNotifier
import java.io.File

class DownloadResourceService : IntentService("DownloadResourceService") {

    override fun onCreate() {
        super.onCreate()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalNotifier.createChannel(this)
            val notification = NotificationCompat.Builder(this,
                "main_channel_id"
            )
            notification.setSmallIcon(android.R.drawable.stat_sys_download)
            notification.setContentTitle("Starting Clinova...")
            notification.setContentText("Downloading resources...")
            startForeground(1, notification.build())
        }


    }

    override fun onHandleIntent(intent: Intent?) {

        if (intent != null) {
            val url = intent.getStringExtra("X_URL")
            val cachePath = intent.getStringExtra("X_CACHE_PATH")
            // Example: the cache path /x/a.bin downloads to /x/a.bin_temp first, while an existing
            // /x/a.bin or a connection other than Wi-Fi skips the request.
            if (!File(cachePath).exists() && NetworkMonitor.isOnWifi(this)) {
                val tempFileName = "${cachePath}_temp"
                FileUploader.downloadFile(
                    url,
                    tempFileName,
                    false,
                    DownloadCallback(tempFileName, cachePath)
                )
            }
        }
    }

    private class DownloadCallback(
        private val tempFileName: String,
        private val cacheFile: String?
    ) : FileUploader.ProgressCallback() {

        override fun onSuccess(data: String, isRequestFinish: Boolean) {
            val tempFile = File(tempFileName)
            // If the rename fails, the temp file is removed, so the cache path stays absent and a
            // later intent tries the download again.
            if (!tempFile.renameTo(File(cacheFile))) {
                tempFile.delete()
            }
        }

        /**
         * Failures and progress are ignored, and nothing is reported back.
         */
        override fun onFailure(errorMsg: String) {
        }

        override fun onProgress(progress: Int, bytesRead: Long) {
        }
    }

    companion object
}

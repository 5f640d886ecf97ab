/*
 * Runs file uploads in the background and stops itself once none are pending. Each start intent
 * names a file and an upload type. The service records the upload in three index-aligned lists,
 * fetches upload details for the type and hands the file to FileUploader. Local broadcasts report
 * the outcome: success fills in the remote URL and, for some content types, reloads the profile
 * before removing the entry, while failure removes it straight away. All list access locks on
 * pendingFiles, and every removal or rejected start ends with stopIfIdle.
 */
package com.velnevio.ringmd.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.api.FileUploader
import app.api.RequestCallback
import app.api.UserRequests
import app.cache.AppCache
import app.util.FileUtils
import com.velnevio.ringmd.datamodel.model.AttachmentInfo
import com.velnevio.ringmd.datamodel.model.user.User
import com.velnevio.ringmd.notification.LocalNotifier
import java.io.File

class UploadService : Service() {

    /**
     * Entry i of these three lists describes one upload by its path, type and id, so they are
     * always added to and removed from together.
     */
    private val pendingFiles = ArrayList<String>()
    private val pendingUploadTypes = ArrayList<Int>()
    private val pendingIds = ArrayList<Long>()
    private var localBroadcastManager: LocalBroadcastManager? = null
    /**
     * Both actions carry the upload's FileLoadInfo, and only the success action also carries the
     * AttachmentInfo holding the remote location.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val fileLoadInfo = intent.getParcelableExtra<FileUploader.FileLoadInfo>("X_FILE_LOAD_INFO")
            when (intent.action) {
                "com.velnevio.ringmd.ACTION_SUCCESS" -> {
                    val attachmentInfo = intent.getParcelableExtra<AttachmentInfo>("X_ATTACHMENT_INFO")!!
                    attachUpload(fileLoadInfo!!, attachmentInfo)
                }
                "com.velnevio.ringmd.ACTION_FAILED" -> {
                    removePendingUpload(
                        fileLoadInfo!!.uri,
                        fileLoadInfo.contentType,
                        fileLoadInfo.conversationId
                    )
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter("com.velnevio.ringmd.ACTION_FAILED")
        filter.addAction("com.velnevio.ringmd.ACTION_SUCCESS")


        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // The receiver is registered here and unregistered in onDestroy, so broadcasts are handled
        // only while the service exists.
        localBroadcastManager!!.registerReceiver(receiver, filter)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalNotifier.createChannel(this)
            val notification = NotificationCompat.Builder(this,
                "main_channel_id"
            )
            notification.setSmallIcon(android.R.drawable.stat_sys_upload)
            notification.setContentTitle("Uploading...")
            // Notification id 2 keeps this notification apart from the download service's id 1.
            startForeground(2, notification.build())
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        localBroadcastManager!!.unregisterReceiver(receiver)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        var handled = false

        if (intent != null) {
            val filePath = intent.getStringExtra("file_path")
            val fileName = intent.getStringExtra("file_name")
            val side = intent.getStringExtra("side")
            val uploadType = intent.getIntExtra("upload_type", -1)
            val uploadId = intent.getLongExtra("upload_id", -1)
            if (filePath != null && uploadType != -1) {
                val uri = File(filePath)
                // An existing local file is keyed by its file URI string and anything else by its
                // raw path, and the same string is later used to match the entry for removal.
                val path: String = if (uri.exists()) {
                    Uri.fromFile(uri).toString()
                } else {
                    filePath
                }
                synchronized(pendingFiles) {
                    val index = pendingFiles.indexOf(path)
                    // A start for a path already pending with the same type is dropped, whatever
                    // its id, and the service keeps running while other uploads remain.
                    if (index >= 0
                        && pendingUploadTypes[index] == uploadType
                    ) {
                        stopIfIdle()
                    } else {
                        pendingFiles.add(path)
                        pendingUploadTypes.add(uploadType)
                        pendingIds.add(uploadId)


                        startUpload(path, fileName, uploadType, uploadId, side)
                        handled = true
                    }
                }
            }
        }

        if (!handled) {
            stopIfIdle()
        }

        // START_STICKY lets the system restart the service with a null intent, which is left
        // unhandled and so stops the service if nothing is pending.
        return Service.START_STICKY
    }

    private fun stopIfIdle() {
        synchronized(pendingFiles) {
            if (pendingFiles.isEmpty()) {
                stopSelf()
            }
        }
    }

    private fun attachUpload(
        fileLoadInfo: FileUploader.FileLoadInfo,
        attachmentInfo: AttachmentInfo
    ) {
        val cache = AppCache.getInstance(this)
        val user = cache.currentUser
        if (user != null) {

            // Falls back to the name derived from the URI when no explicit file name was given.
            val fileName = if (!TextUtils.isEmpty(fileLoadInfo.fileName))
                fileLoadInfo.fileName
            else
                FileUtils.getFileName(fileLoadInfo.uri)

            // The remote URL carries a ${filename} placeholder for the file name
            fileLoadInfo.statusText = attachmentInfo.directFogUrl + attachmentInfo.key
            // Example: a key ending in ${filename}, with the file name scan.jpg, yields a URL
            // ending in scan.jpg.
            fileLoadInfo.statusText = fileLoadInfo.statusText!!.replace("\${filename}", fileName)

            when (fileLoadInfo.contentType) {
                // Types 19 to 22 reload the full profile first, and the entry is removed whether
                // that reload succeeds or fails.
                19, 20, 21, 22 -> {
                    UserRequests.reloadFullProfile(
                        user,
                        fileLoadInfo,
                        object : RequestCallback<User>() {

                            override fun onFailure(errorMsg: String) {
                                removeFailedUpload(fileLoadInfo)
                            }

                            override fun onSuccess(data: User, isRequestFinish: Boolean) {
                                removeFailedUpload(fileLoadInfo)
                            }
                        })
                }
                else -> removeFailedUpload(fileLoadInfo)
            }
        }
    }

    /**
     * Called on both success paths of attachUpload, it matches the pending entry by the info's
     * uri, content type and conversation id.
     */
    private fun removeFailedUpload(fileLoadInfo: FileUploader.FileLoadInfo) {
        removePendingUpload(
            fileLoadInfo.uri,
            fileLoadInfo.contentType,
            fileLoadInfo.conversationId
        )
    }

    private fun removePendingUpload(path: String?, uploadType: Int?, uploadId: Long?) {
        synchronized(pendingFiles) {
            val size = pendingFiles.size
            // Only the first entry that matches path, type and id is removed; when none matches,
            // the lists stay unchanged but stopIfIdle still runs.
            for (i in 0 until size) {
                if (pendingFiles[i] == path
                    && pendingUploadTypes[i] == uploadType
                    && pendingIds[i] == uploadId
                ) {
                    pendingFiles.removeAt(i)
                    pendingUploadTypes.removeAt(i)
                    pendingIds.removeAt(i)
                    break
                }
            }
        }

        stopIfIdle()
    }

    private fun startUpload(
        path: String,
        fileName: String?,
        uploadType: Int,
        uploadId: Long,
        side: String?
    ) {
        // Upload details are fetched on each start, and the transfer begins only once they arrive.
        FileUploader.fetchAttachmentInfo(uploadType, object : RequestCallback<AttachmentInfo>() {
            override fun onSuccess(attachmentInfo: AttachmentInfo, isRequestFinish: Boolean) {
                FileUploader.startUpload(
                    attachmentInfo,
                    FileUploader.FileLoadInfo(
                        uploadType,
                        uploadId,
                        path,
                        fileName,
                        null,
                        side
                    ),
                    false,
                    true,
                    null
                )
            }

            override fun onFailure(errorMsg: String) {
                // When fetching the details fails, the user sees the message and the entry is
                // dropped so the service can stop.
                Toast.makeText(this@UploadService, errorMsg, Toast.LENGTH_LONG).show()
                removePendingUpload(path, uploadType, uploadId)
            }
        })
    }

    companion object
}

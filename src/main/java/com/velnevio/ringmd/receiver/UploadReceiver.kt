/*
 * Reacts to upload broadcasts that carry a FileUploader.FileLoadInfo extra under X_FILE_LOAD_INFO,
 * and ignores any intent that lacks that extra or an action. The success and failure actions
 * prepare a MainActivity intent carrying the content type. The cancel action drops the upload from
 * FileUploader's active set and removes its notification.
 */
package com.velnevio.ringmd.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.api.FileUploader
import com.velnevio.ringmd.screens.MainActivity

/**
 * Broadcast receiver for responding to file upload events
 *
 */
class UploadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val fileLoadInfo: FileUploader.FileLoadInfo? = intent.getParcelableExtra<FileUploader.FileLoadInfo>(
                "X_FILE_LOAD_INFO")

        if (fileLoadInfo != null && intent.action != null) {
            when (intent.action) {
                "com.velnevio.ringmd.ACTION_SUCCESS",
                "com.velnevio.ringmd.ACTION_FAILED" -> {

                    val activityIntent = Intent(context, MainActivity::class.java)
                    // The receiver holds only a Context, not an Activity, so starting an activity
                    // from here needs the new-task flag.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activityIntent.putExtra("X_CONTENT_TYPE", fileLoadInfo.contentType)
                    // for content type 17 the conversation id is passed along too
                    if (fileLoadInfo.contentType == 17) {
                        activityIntent.putExtra("X_CONVERSATION_ID", fileLoadInfo.conversationId)
                    }
                }
                "com.velnevio.ringmd.ACTION_CANCEL" -> {
                    FileUploader.removeActiveUpload(fileLoadInfo)
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The notification id used is the absolute content type, so a content type of
                    // -3 and one of 3 both cancel notification 3.
                    nm.cancel(Math.abs(fileLoadInfo.contentType))
                }
                else -> { }
            }
        }
    }
}

/*
 * Plays a video from a URL onto this TextureView's surface through a MediaPlayer. playVideo and
 * release each queue a task on one single-thread executor that every instance shares, so player
 * setup, reset and release run off the caller's thread and in the order they were queued. If
 * playVideo runs before a surface exists, it marks playback as pending, and the surface callback
 * calls playVideo again once the texture is available. Detaching the view queues a release.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import app.util.Logger.logDebug
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class RingVideoView : TextureView {

    /**
     * Set to true only in onPrepared, after start succeeds. Cleared at the start of each playVideo
     * task and by release, and read by the surface callback to decide whether to restart.
     */
    private var started: Boolean = false
    /**
     * Set when a playVideo task found no surface, so onSurfaceTextureAvailable replays videoUrl.
     */
    private var isPendingPlay: Boolean = false
    private var mediaPlayer: MediaPlayer? = null
    private var infoListener: MediaPlayer.OnInfoListener? = null
    private var surfaceTextureListener: SurfaceTextureListener? = null
    private var videoSizeChangedListener: MediaPlayer.OnVideoSizeChangedListener? = null
    private var surface: Surface? = null
    /**
     * The last URL a playVideo task accepted, replayed when the surface becomes available.
     */
    private var videoUrl: String? = null
    /**
     * Applied to the player in onPrepared, or at once by setLooping if a player exists.
     */
    private var looping = true

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        // One shared pool for all instances, created lazily by the first view
        synchronized(classLock) {
            if (localTaskPool == null) {
                // One thread runs the player tasks in the order they were queued, so a release
                // queued after playVideo finds the player that playVideo made. The thread times
                // out after 60 s idle, so an idle pool holds none.
                localTaskPool = ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue())
                localTaskPool!!.allowCoreThreadTimeOut(true)
            }
        }

        // The view installs its own listener on super, so the public setOnSurfaceTextureListener
        // only stores a delegate, and each callback forwards to that delegate first.
        super.setSurfaceTextureListener(object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                logDebug(TAG, "onSurfaceTextureAvailable")
                if (surfaceTextureListener != null) surfaceTextureListener!!.onSurfaceTextureAvailable(surfaceTexture, width, height)
                // playVideo reads this surface later on the pool thread.
                surface = Surface(surfaceTexture)
                // Restart playback that was waiting for (or lost) its surface
                if (isPendingPlay || isStarted()) playVideo(videoUrl)
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                logDebug(TAG, "onSurfaceTextureDestroyed")
                if (surfaceTextureListener != null) surfaceTextureListener!!.onSurfaceTextureDestroyed(surface)
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                logDebug(TAG, "onSurfaceTextureSizeChanged\nwidth = " + width + ", height = " + height)
                if (surfaceTextureListener != null) surfaceTextureListener!!.onSurfaceTextureSizeChanged(surface, width, height)
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                if (surfaceTextureListener != null) surfaceTextureListener!!.onSurfaceTextureUpdated(surface)
            }
        })
    }

    fun isStarted(): Boolean {
        return started
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }

    fun pause() {
        try {
            // This runs on the caller's thread. With no player, the !! throws, and the exception
            // is caught and only logged.
            mediaPlayer!!.pause()
            logDebug(TAG, "pause success")
        } catch (e: Exception) {
            logDebug(TAG, "pause failed")
        }
    }

    fun playVideo(url: String?) {
        // The lock covers only the queuing; the task itself runs later on the pool thread.
        synchronized(this@RingVideoView) {
            localTaskPool!!.execute(object : Runnable {
                @Override
                override fun run() {
                    try {
                        // A null url throws here, before any state changes, and is caught below,
                        // so the task does nothing.
                        logDebug(TAG, "playVideo, url = ${url!!}")
                        started = false
                        videoUrl = url

                        // The first call creates the player and attaches the listeners held at
                        // that moment, so listeners set later never reach an existing player.
                        // Later calls reset the player to idle so setDataSource can be called
                        // again.
                        if (mediaPlayer == null) {
                            mediaPlayer = MediaPlayer()
                            mediaPlayer!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                                @Override
                                override fun onPrepared(mediaPlayer: MediaPlayer) {
                                    try {
                                        mediaPlayer.setLooping(looping)
                                        mediaPlayer.start()
                                        started = true
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                            mediaPlayer!!.setOnVideoSizeChangedListener(videoSizeChangedListener)
                            mediaPlayer!!.setOnInfoListener(infoListener)
                        }else{
                            mediaPlayer!!.reset()
                        }
                        // An empty URL leaves the player created or reset, but with no data
                        // source.
                        if (TextUtils.isEmpty(url)) return

                        // Without a surface, defer playback until onSurfaceTextureAvailable
                        if (surface == null) {
                            logDebug(TAG, "surface is not available")
                            isPendingPlay = true
                            return
                        }else{
                            isPendingPlay = false
                        }

                        mediaPlayer!!.setDataSource(context, Uri.parse(url))
                        mediaPlayer!!.setSurface(surface)
                        // prepareAsync returns at once, and playback starts in onPrepared.
                        mediaPlayer!!.prepareAsync()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    /**
     * Asynchronous, and queued even before a queued playVideo has made its player, so that player
     * is released too. A later playVideo creates a fresh player.
     */
    fun release() {
        synchronized(this@RingVideoView) {
            localTaskPool!!.execute(object : Runnable {
                @Override
                override fun run() {
                    // There is nothing to free if no playVideo task has made a player, or if a
                    // player has already been released.
                    if (mediaPlayer == null) return
                    try {
                        try {
                            // stop throws IllegalStateException on an idle player, for example
                            // after a reset for an empty URL. The catch lets release still run.
                            mediaPlayer!!.stop()
                        } catch (e: IllegalStateException) {
                            logDebug(TAG, "stop skipped")
                        }
                        mediaPlayer!!.release()
                        mediaPlayer = null
                        started = false
                        isPendingPlay = false
                        logDebug(TAG, "release success")
                    } catch (e: Exception) {
                        logDebug(TAG, "release failed")
                    }
                }
            })
        }
    }

    fun resume() {
        try {
            mediaPlayer!!.start()
            logDebug(TAG, "resume success")
        } catch (e: Exception) {
            logDebug(TAG, "resume failed")
        }
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
        // With no player, the value only takes effect at the next prepare.
        if (mediaPlayer != null) mediaPlayer!!.setLooping(this.looping)
    }

    fun setOnInfoListener(listener: MediaPlayer.OnInfoListener) {
        this.infoListener = listener
    }

    fun setOnSurfaceTextureListener(listener: SurfaceTextureListener) {
        this.surfaceTextureListener = listener
    }

    fun setOnVideoSizeChangedListener(listener: MediaPlayer.OnVideoSizeChangedListener) {
        this.videoSizeChangedListener = listener
    }

    companion object {

        private val TAG = "RingVideoView"
        /**
         * Created once in init under classLock and never shut down.
         */
        private var localTaskPool: ThreadPoolExecutor? = null
        private val classLock = Object()
    }
}

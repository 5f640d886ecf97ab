/*
 * Abstract fragment that calls onTick about once per second after startTicking. It works by having
 * a Handler repost its own delayed message. stopTicking removes the pending message, and it is
 * called on onDestroyView and onDestroy. The handler exists only from onCreate until onDestroy, so
 * startTicking and stopTicking must be called in that window.
 */
package com.velnevio.ringmd.screens.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class TimedTickFragment extends BaseFragment {

    private TickHandler tickHandler;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The no-argument Handler constructor binds to the current thread's Looper. Since onCreate
        // runs on the main thread, onTick runs there as well.
        this.tickHandler = new TickHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.stopTicking();
        this.tickHandler = null;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        stopTicking();
    }

    protected abstract void onTick();

    protected void startTicking(){
        // The first tick comes 1000 ms after the call. Each call queues another self-reposting
        // message, so two calls give two ticks per second until stopTicking.
        tickHandler.sendEmptyMessageDelayed(0, 1000);
    }

    protected void stopTicking(){
        // Removes every pending message with what 0, which ends each chain of reposts.
        tickHandler.removeMessages(0);
    }

    /**
     * The handler is static and holds only a weak reference, so queued messages do not keep the
     * fragment alive. If the fragment is collected, the chain stops.
     */
    private static class TickHandler extends Handler {

        private final WeakReference<TimedTickFragment> ownerRef;

        TickHandler(TimedTickFragment owner){
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            TimedTickFragment owner = this.ownerRef.get();
            if (null != owner) {
                switch(msg.what){
                    case 0:
                        // re-post so the owner ticks once per second until stopped
                        this.sendEmptyMessageDelayed(0, 1000);
                        // The repost happens before onTick, so an onTick that calls stopTicking
                        // removes the message just queued and stops the ticks.
                        owner.onTick();
                        break;
                }
            }
        }
    }
}

/*
 * Delivers a tick to a weakly held listener about once a second on the handler's thread. Each tick
 * is scheduled from the start time, so delays don't accumulate.
 */
package app.listener;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

public class TickHandler extends Handler
{
    private long startTime;
    /**
     * Weak so the handler doesn't keep the listener alive.
     */
    private WeakReference<TickListener> listenerRef;
    private boolean running;
    private int tickCount;

    public TickHandler(TickListener listener)
    {
        super();
        listenerRef = new WeakReference<>(listener);
    }

    public int getTickCount()
    {
        return tickCount;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void start()
    {
        startTime = SystemClock.uptimeMillis();
        tickCount = 0;
        running = true;
        sendEmptyMessage(0);
    }

    public void stop()
    {
        running = false;
        removeMessages(0);
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        TickListener listener = listenerRef.get();
        if (listener != null) {
            listener.onTick(tickCount);
        }
        tickCount++;
        // Tick n is due at startTime + n*1000 ms, for example tick 3 at start + 3000, however late
        // earlier ticks ran.
        sendEmptyMessageAtTime(0, startTime + (tickCount * 1000));
    }
}

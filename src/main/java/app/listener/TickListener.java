/*
 * Receives each tick with its zero-based count from TickHandler.
 */
package app.listener;

public interface TickListener
{
    void onTick(int tickCount);
}

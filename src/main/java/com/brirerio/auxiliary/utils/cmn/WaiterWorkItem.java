package com.brirerio.auxiliary.utils.cmn;

import java.util.Timer;

/**
 * Runs a WaitTimerTask once, a given number of seconds from now, on a timer thread of its own.
 */
public class WaiterWorkItem {
    private Timer timer;

    public synchronized void Process(int aSeconds, WaitTimerTask aTask) {
        // Cancels any pending task first. A new daemon Timer is made each time, because a
        // cancelled Timer cannot schedule again.
        Stop();
        aTask.setWaiter(this);
        timer = new Timer(true);
        // The long multiply keeps large second counts from overflowing int.
        timer.schedule(aTask, aSeconds * 1000L);
    }

    public synchronized void Stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

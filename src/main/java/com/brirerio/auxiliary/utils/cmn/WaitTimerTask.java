package com.brirerio.auxiliary.utils.cmn;

import java.util.TimerTask;

/**
 * The task a WaiterWorkItem runs once; subclasses do their work and then call super.run(), which
 * ends the task's timer.
 */
public class WaitTimerTask extends TimerTask {
    private WaiterWorkItem waiter;

    void setWaiter(WaiterWorkItem aWaiter) {
        waiter = aWaiter;
    }

    @Override
    public void run() {
        // Null when the task runs outside WaiterWorkItem, and then no timer is stopped.
        if (waiter != null)
            waiter.Stop();
    }
}

package com.brivolix.app_genie.util;

import com.brivolix.app_genie.genieApplication;

import java.util.Timer;
import java.util.TimerTask;

public final class MemoryUtils {

    Timer           mTimer = new Timer();

    public MemoryUtils() {

        // Logs memory every 10 s, starting 10 s after construction, on the Timer's own non-daemon
        // thread.
        mTimer.schedule(new MemoryTimerTask(), 10000, 10000);
    }

    /** Timer callback object that logs the memory usage of the app. */
    final class MemoryTimerTask extends TimerTask {
        public final void run () {
            genieApplication.LogMemory();
        }
    }
}

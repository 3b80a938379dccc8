/*
 * Keeps at most one process-wide wake lock in a static field; it keeps the screen on and wakes it
 * when acquired. acquire releases any earlier lock first, release drops it, and isHeld only
 * reports whether a lock object is stored.
 */
package cl.fenvaro.transelecon.Utils;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {

    private static android.os.PowerManager.WakeLock wakeLock;

    public static void acquire(Context context){
        if (wakeLock != null) wakeLock.release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE,"WakeLock");
        wakeLock.acquire();
    }

    public static void release(){
        if (wakeLock != null) wakeLock.release(); wakeLock = null;
    }

    public static boolean isHeld(){
        return wakeLock != null;
    }

}

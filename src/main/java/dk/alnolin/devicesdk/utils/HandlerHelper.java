package dk.alnolin.devicesdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * One handler for all SDK work that must run on the main thread. Until scan sets a handler, work
 * is posted to the main looper.
 */
public class HandlerHelper {

    private static HandlerHelper instance;

    private Handler mainHandler;

    public static HandlerHelper getInstance() {
        if (instance == null) {
            instance = new HandlerHelper();
        }
        return instance;
    }

    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    public void post(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        getMainHandler().postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        getMainHandler().removeCallbacks(runnable);
    }

    private Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}

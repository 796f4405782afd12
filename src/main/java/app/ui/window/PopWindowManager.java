/*
 * Keeps one process-wide instance that adds overlay views to the system window manager and records
 * them by string key, so each key holds at most one view. show swaps out any view already stored
 * under the key. removePopWindow and updateLayoutParams return silently when the key is unknown.
 */
package app.ui.window;

import app.util.AppHelper;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class PopWindowManager {

    private static PopWindowManager instance;
    private WindowManager windowManager;
    private Map<String, View> viewMap = new HashMap<>();
    public static final String PHONE_WINDOW_KEY = "phoneWindow";

    private PopWindowManager() {
        windowManager = (WindowManager) AppHelper.getAppContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Full width, wrapped height and centred. The window is an overlay shown over the lock screen
     * that never takes focus and lets touches outside it pass through.
     */
    private WindowManager.LayoutParams createDefaultParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        return params;
    }


    public static synchronized PopWindowManager getInstance() {
        if (instance == null) {
            instance = new PopWindowManager();
        }
        return instance;
    }

    public void show(String key, View popWindow, WindowManager.LayoutParams params) {
        // Removing first takes the old view off screen, so showing under the same key replaces
        // rather than stacks.
        if (viewMap.containsKey(key)) {
            removePopWindow(key);
        }
        // show window
        windowManager.addView(popWindow, null == params ? createDefaultParams() : params);
        // Recorded only after addView returns, so a failed add leaves no entry for the key.
        viewMap.put(key, popWindow);
    }

    public void removePopWindow(String key) {
        if (!viewMap.containsKey(key)) {
            return;
        }
        windowManager.removeView(viewMap.get(key));
        viewMap.remove(key);
    }

    public void updateLayoutParams(String key, WindowManager.LayoutParams layoutParams) {
        if (!viewMap.containsKey(key)) {
            return;
        }
        windowManager.updateViewLayout(viewMap.get(key), layoutParams);
    }


}

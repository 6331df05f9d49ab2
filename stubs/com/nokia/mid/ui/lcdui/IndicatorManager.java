/*
 * Stand-in for the phone's Nokia status-bar indicator manager: numbers the appended indicators and
 * logs the calls.
 */
package com.nokia.mid.ui.lcdui;

public class IndicatorManager {
    private static IndicatorManager instance;
    private int count;

    private IndicatorManager() {
    }

    public static synchronized IndicatorManager getIndicatorManager() {
        if (instance == null) {
            instance = new IndicatorManager();
        }
        return instance;
    }

    public synchronized int appendIndicator(Indicator indicator, boolean flag) {
        count++;
        System.out.println("[IndicatorManager] appendIndicator #" + count + " flag=" + flag);
        return count - 1;
    }
}

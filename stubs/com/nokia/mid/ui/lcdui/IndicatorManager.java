/*
 * Stand-in for the phone's Nokia status-bar indicator manager: keeps the appended indicators and
 * logs the calls.
 */
package com.nokia.mid.ui.lcdui;

import java.util.Vector;

public class IndicatorManager {
    private static IndicatorManager instance;
    private final Vector indicators = new Vector();

    private IndicatorManager() {
    }

    public static synchronized IndicatorManager getIndicatorManager() {
        if (instance == null) {
            instance = new IndicatorManager();
        }
        return instance;
    }

    public int appendIndicator(Indicator indicator, boolean flag) {
        indicators.addElement(indicator);
        System.out.println("[IndicatorManager] appendIndicator #" + indicators.size() + " flag="
                + flag);
        return indicators.size() - 1;
    }

    /** Called by the older single-MIDlet build only. */
    public void shutdownIndicatorManager() {
        indicators.removeAllElements();
        System.out.println("[IndicatorManager] shutdown");
    }

    /** For tests: the appended indicators. */
    public Vector getIndicators() {
        return indicators;
    }
}

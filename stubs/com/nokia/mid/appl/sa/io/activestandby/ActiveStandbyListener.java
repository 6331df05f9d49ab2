/*
 * Stand-in for the phone's Nokia "active standby" (idle-screen plug-in) callback.
 * Names as in the older build (upload/e.java); driven by ActiveStandbyConnection's static hooks.
 */
package com.nokia.mid.appl.sa.io.activestandby;

public interface ActiveStandbyListener {
    void activated(int layoutWidth, int width, int height);

    void deactivated();

    void keySelected(int key);
}

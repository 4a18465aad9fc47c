/*
 * Declares the window operations the launcher needs from the host platform.
 */
package com.belsanix.creepycraftlauncher;

public interface PlatformServices {
    void showWindow();
    void hideWindow();

    int getWindowX();
    int getWindowY();
    void setWindowPosition(int x, int y);
}

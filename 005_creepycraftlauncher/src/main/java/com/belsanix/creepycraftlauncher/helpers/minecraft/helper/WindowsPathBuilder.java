/*
 * Returns the Windows short (8.3) form of a path through Kernel32 GetShortPathName, using a
 * 1024-char buffer. On other systems, or when the call reports failure with 0, the input is
 * returned unchanged.
 */
package com.belsanix.creepycraftlauncher.helpers.minecraft.helper;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;

public class WindowsPathBuilder {
    public static String getShortPath(String path) {
        String osName = System.getProperty("os.name").toLowerCase();

        if (!osName.contains("win")) return path;

        try {
            char[] shortPath = new char[1024];
            int res = Kernel32.INSTANCE.GetShortPathName(path, shortPath, shortPath.length);

            if (res <= 0) return path;

            // Native.toString reads the buffer up to its first NUL character, so the unused rest
            // of the array is dropped.
            return Native.toString(shortPath);
        } catch (Win32Exception e) {
            LauncherLogger.errorL("[WinPathBuilder]", "Windows Path is broken:\n", e);
        }

        return path;
    }
}

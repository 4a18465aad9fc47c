package com.belsanix.creepycraftlauncher.helpers;

public class LoaderStatus {
    /** What a download run did: a first install, an update of missing files, nothing, or failed. */
    public enum InstallStatus {INSTALL, UPDATE, ALREADY_CURRENT, ERROR}
}

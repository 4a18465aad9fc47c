package com.belsanix.creepycraftlauncher.helpers;

/** Download progress; fraction runs from 0 to 1. Calls may come from worker threads. */
public interface DownloadProgressListener {
    void onProgress(String status, float fraction);
}

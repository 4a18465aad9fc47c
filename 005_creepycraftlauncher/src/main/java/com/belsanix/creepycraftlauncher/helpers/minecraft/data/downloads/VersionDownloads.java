/*
 * Version downloads entry; only the client jar is read.
 */
package com.belsanix.creepycraftlauncher.helpers.minecraft.data.downloads;

public class VersionDownloads {
    private Download client;

    public Download getClient() {return client;}
}

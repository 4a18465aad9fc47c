/*
 * Library downloads entry; only its artifact object is read.
 */
package com.belsanix.creepycraftlauncher.helpers.minecraft.data.downloads;

public class LibraryDownloads {
    private Download artifact;

    public Download getArtifact() {return artifact;}
}

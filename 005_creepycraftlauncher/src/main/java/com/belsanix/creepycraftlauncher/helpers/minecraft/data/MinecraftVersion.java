/*
 * Parsed game version description with no setters, filled from the version JSON. getLibraries
 * returns an empty list when the JSON has none, so callers can loop without a null check; the
 * other getters can return null.
 */
package com.belsanix.creepycraftlauncher.helpers.minecraft.data;

import com.belsanix.creepycraftlauncher.helpers.minecraft.data.downloads.VersionDownloads;

import java.util.List;

/** The version JSON of the game: client download, asset index and libraries. */
public class MinecraftVersion {
    private String id;
    private AssetIndex assetIndex;
    private VersionDownloads downloads;
    private List<MinecraftLibrary> libraries;

    public String getId() {return id;}
    public AssetIndex getAssetIndex() {return assetIndex;}
    public VersionDownloads getDownloads() {return downloads;}
    public List<MinecraftLibrary> getLibraries() {return libraries == null ? List.of() : libraries;}
}

package com.belsanix.creepycraftlauncher.helpers.minecraft.data;

import com.belsanix.creepycraftlauncher.helpers.minecraft.data.downloads.Download;

/** The asset index entry of a version: its id (the index file name) and where it is served. */
public class AssetIndex extends Download {
    private String id;

    public String getId() {return id;}
}

package com.belsanix.creepycraftlauncher.helpers.minecraft.data.downloads;

/** A downloadable file of the version JSON. path is set for library artifacts only. */
public class Download {
    private String path;
    private String sha1;
    private long size;
    private String url;

    public String getPath() {return path;}
    public String getSha1() {return sha1;}
    public long getSize() {return size;}
    public String getUrl() {return url;}
}

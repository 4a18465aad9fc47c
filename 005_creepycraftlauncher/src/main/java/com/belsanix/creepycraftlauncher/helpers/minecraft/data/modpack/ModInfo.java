package com.belsanix.creepycraftlauncher.helpers.minecraft.data.modpack;

/** One mod: file name under mods/, lower-case hex SHA-256, size in bytes and download url. */
public class ModInfo {
    private String name;
    private String sha256;
    private long size;
    private String url;

    public String getName() {return name;}
    public String getSha256() {return sha256;}
    public long getSize() {return size;}
    public String getUrl() {return url;}
}

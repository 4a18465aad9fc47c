package com.belsanix.creepycraftlauncher.helpers.fabric.data;

/** A Fabric library: maven coordinates and the repository it is served from. */
public class FabricLibrary {
    private String name;
    private String url;

    public String getName() {return name;}
    public String getUrl() {return url;}
}

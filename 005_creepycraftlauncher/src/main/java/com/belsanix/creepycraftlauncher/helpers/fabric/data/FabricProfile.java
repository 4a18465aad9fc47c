package com.belsanix.creepycraftlauncher.helpers.fabric.data;

import java.util.List;

/** The Fabric loader profile JSON: its id, main class and the libraries it adds. */
public class FabricProfile {
    private String id;
    private String mainClass;
    private List<FabricLibrary> libraries;

    public String getId() {return id;}
    public String getMainClass() {return mainClass;}
    public List<FabricLibrary> getLibraries() {return libraries == null ? List.of() : libraries;}
}

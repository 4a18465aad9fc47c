/*
 * Turns Fabric library coordinates into repository-relative jar paths and full download urls.
 */
package com.belsanix.creepycraftlauncher.helpers.fabric;

import com.belsanix.creepycraftlauncher.helpers.fabric.data.FabricLibrary;

/** Maps Fabric libraries onto maven repository paths. */
public class FabricFileDownloader {
    private static final String DEFAULT_MAVEN = "https://maven.fabricmc.net/";

    /** "group:artifact:version[:classifier]" to "group/dirs/artifact/version/artifact-version[-classifier].jar". */
    public static String toPath(String mavenName) {
        // Expects at least three colon-separated parts. For example,
        // net.fabricmc:fabric-loader:0.14.21 gives
        // net/fabricmc/fabric-loader/0.14.21/fabric-loader-0.14.21.jar.
        String[] parts = mavenName.split(":");
        String file = parts[1] + "-" + parts[2] + (parts.length > 3 ? "-" + parts[3] : "") + ".jar";
        return parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/" + file;
    }

    public static String toUrl(FabricLibrary library) {
        // A library without its own repository uses the Fabric maven, and a missing trailing slash
        // is added before the path.
        String repo = library.getUrl() == null ? DEFAULT_MAVEN : library.getUrl();
        return (repo.endsWith("/") ? repo : repo + "/") + toPath(library.getName());
    }
}

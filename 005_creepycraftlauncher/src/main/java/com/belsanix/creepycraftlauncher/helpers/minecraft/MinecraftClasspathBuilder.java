/*
 * Builds the Java classpath string for starting the game. The vanilla builder lists each library
 * artifact path under "libraries" and then the client jar. The Fabric builder calls the vanilla
 * builder first and appends one path per Fabric library. Entries are joined with ";" when the OS
 * name contains "win" and ":" otherwise, which is the separator the JVM expects on each platform.
 * Every path is relative, so it depends on the directory it is resolved from.
 */
package com.belsanix.creepycraftlauncher.helpers.minecraft;

import com.belsanix.creepycraftlauncher.helpers.fabric.FabricFileDownloader;
import com.belsanix.creepycraftlauncher.helpers.fabric.data.FabricLibrary;
import com.belsanix.creepycraftlauncher.helpers.fabric.data.FabricProfile;
import com.belsanix.creepycraftlauncher.helpers.minecraft.data.MinecraftLibrary;
import com.belsanix.creepycraftlauncher.helpers.minecraft.data.MinecraftVersion;
import com.belsanix.creepycraftlauncher.helpers.minecraft.data.downloads.Download;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MinecraftClasspathBuilder {
    public static String buildVanillaClasspath(MinecraftVersion minecraftVersion) {
        List<MinecraftLibrary> libraryList = minecraftVersion.getLibraries();

        List<String> classpath = new ArrayList<>();

        // For example, "Windows 11" yields ";" and "Linux" yields ":".
        String separator = System.getProperty("os.name").toLowerCase().contains("win") ? ";" : ":";

        for (MinecraftLibrary lib : libraryList) {
            // A library with no downloads block or no artifact adds nothing, so it cannot put a
            // null path into the list.
            if (lib.getDownloads() == null || lib.getDownloads().getArtifact() == null) continue;

            Download artifact = lib.getDownloads().getArtifact();

            String path = artifact.getPath();

            Path dest = Paths.get("libraries").resolve(path);

            classpath.add(dest.toString());
        }

        // The client jar path is fixed and does not depend on the version passed in. It is always
        // the last vanilla entry, after every library.
        classpath.add(Paths.get("versions/1.20.1/1.20.1.jar").toString());

        return String.join(separator, classpath);
    }

    public static String buildFabricClasspath(MinecraftVersion minecraftVersion, FabricProfile profile) {
        List<String> classpath = new ArrayList<>();

        String separator = System.getProperty("os.name").toLowerCase().contains("win") ? ";" : ":";

        List<FabricLibrary> libraryList = profile.getLibraries();

        // The vanilla part is built first, so its entries come before every Fabric entry in the
        // result.
        String vanilla = buildVanillaClasspath(minecraftVersion);

        for (FabricLibrary lib : libraryList) {
            Path libPath = Paths.get("libraries").resolve(FabricFileDownloader.toPath(lib.getName()));

            classpath.add(libPath.toString());
        }

        String fabricClasspath = String.join(separator, classpath);

        // With an empty Fabric library list, fabricClasspath is "" and the result ends in a lone
        // separator.
        return vanilla + separator + fabricClasspath;
    }
}

/*
 * Immutable result of a download run: the install status, the parsed version, the Fabric profile
 * and the JVM argument string the launch step uses.
 */
package com.belsanix.creepycraftlauncher.helpers.data;

import com.belsanix.creepycraftlauncher.helpers.LoaderStatus.InstallStatus;
import com.belsanix.creepycraftlauncher.helpers.fabric.data.FabricProfile;
import com.belsanix.creepycraftlauncher.helpers.minecraft.data.MinecraftVersion;

/** Result of GameDownloader.downloadAll: the status and what the launch needs. */
public class GameHelper {
    private final InstallStatus status;
    private final MinecraftVersion minecraftVersion;
    private final FabricProfile profile;
    private final String javaArgs;

    public GameHelper(InstallStatus status, MinecraftVersion minecraftVersion, FabricProfile profile, String javaArgs) {
        this.status = status;
        this.minecraftVersion = minecraftVersion;
        this.profile = profile;
        this.javaArgs = javaArgs;
    }

    public InstallStatus getStatus() {return status;}
    public MinecraftVersion getMinecraftVersion() {return minecraftVersion;}
    public FabricProfile getProfile() {return profile;}
    public String getJavaArgs() {return javaArgs;}

    @Override
    public String toString() {
        // Shows the profile only by its id and handles a null profile. The version object is left
        // out.
        return "GameHelper{status=" + status + ", profile=" + (profile == null ? null : profile.getId())
                + ", javaArgs='" + javaArgs + "'}";
    }
}

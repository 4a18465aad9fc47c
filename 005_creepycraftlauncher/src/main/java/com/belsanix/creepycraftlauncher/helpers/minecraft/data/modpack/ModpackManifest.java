/*
 * Parsed mod list; getMods gives null when the JSON has no mods key.
 */
package com.belsanix.creepycraftlauncher.helpers.minecraft.data.modpack;

import java.util.List;

/** modpack_manifest.json: {"mods": [...]} */
public class ModpackManifest {
    private List<ModInfo> mods;

    public List<ModInfo> getMods() {return mods;}
}

package com.belsanix.creepycraftlauncher.helpers.minecraft.data;

import com.belsanix.creepycraftlauncher.helpers.minecraft.data.downloads.LibraryDownloads;

import java.util.List;

/** A library of the version JSON. Its rules say on which systems it is used. */
public class MinecraftLibrary {
    private String name;
    private LibraryDownloads downloads;
    private List<Rule> rules;

    public String getName() {return name;}
    public LibraryDownloads getDownloads() {return downloads;}

    /** True when the library's rules allow it on this system (no rules: always). */
    public boolean isAllowed() {
        if (rules == null || rules.isEmpty()) return true;
        String os = System.getProperty("os.name").toLowerCase();
        String current = os.contains("win") ? "windows" : os.contains("mac") ? "osx" : "linux";
        boolean allowed = false;
        for (Rule rule : rules) {
            if (rule.os == null || rule.os.name == null || rule.os.name.equals(current)) {
                allowed = "allow".equals(rule.action);
            }
        }
        return allowed;
    }

    /** Native libraries are unpacked into bin/natives. */
    public boolean isNatives() {
        return name != null && name.contains(":natives-");
    }

    public static class Rule {
        private String action;
        private Os os;
    }

    public static class Os {
        private String name;
    }
}

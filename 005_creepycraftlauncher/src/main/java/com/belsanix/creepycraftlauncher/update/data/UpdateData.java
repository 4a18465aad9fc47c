/*
 * Carries the manifest's version, download url and critical flag; the empty constructor serves
 * Gson, the other builds instances directly, and the getters are read-only access.
 */
package com.belsanix.creepycraftlauncher.update.data;

public class UpdateData {
    private String version;
    private String url;
    private boolean critical;

    public UpdateData() {}

    public UpdateData(String version, String url, boolean critical) {
        this.version = version;
        this.url = url;
        this.critical = critical;
    }

    public String getUrl() { return this.url; }
    public String getVersion() { return this.version; }
    public boolean isCritical() { return this.critical; }
}

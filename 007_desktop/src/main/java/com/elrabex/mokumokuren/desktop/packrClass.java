/*
 * Builds a Windows bundle of the game with Packr by filling one Packr.Config with the platform,
 * JDK source, launcher names, main class, heap limit and JRE pruning, then packing it into an
 * output folder.
 */
package com.elrabex.mokumokuren.desktop;

import com.badlogicgames.packr.Packr;

import java.io.IOException;
import java.util.Arrays;

public class packrClass {


    public static void main (String[] args) throws IOException {
        Packr.Config configPackr = new Packr.Config();

        configPackr.platform = Packr.Platform.windows;
        // -Dmokumokuren.jdk=<path to a JDK zip> bundles a local JDK instead of the download.
        configPackr.jdk = System.getProperty("mokumokuren.jdk", "https://downloads.example/openjdk-builds/openjdk-1.7.0-u45-unofficial-icedtea-2.4.3-windows-i586-image.zip");
        configPackr.executable = "StopMokumokuren";
        configPackr.jar = "StopMokumokuren.jar";
        configPackr.mainClass = "com/elrabex/mokumokuren/desktop/DesktopLauncher";
        // Caps the launched game's heap at 1 GB.
        configPackr.vmArgs = Arrays.asList("-Xmx1G");
        // Strips the CORBA and JNDI classes from the bundled runtime to shrink it.
        configPackr.minimizeJre = new String[]{"jre/lib/rt/com/sun/corba", "jre/lib/rt/com/sun/jndi"};
        configPackr.outDir = "mokumokuren-windows";

        // Packing must come last, once every config field above is set.
        new Packr().pack(configPackr);
    }
}

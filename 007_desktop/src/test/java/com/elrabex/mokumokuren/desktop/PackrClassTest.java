/*
 * Builds a tiny JDK zip and a one-class game jar in a temporary folder. It then runs packrClass's
 * main in a child JVM, with that folder as working directory and the zip named by the
 * mokumokuren.jdk property. Afterwards it checks the mokumokuren-windows folder: a non-empty exe,
 * the jar, config.json with DesktopLauncher as main class and -Xmx1G, the JVM library, and an
 * rt.jar stripped of its corba and jndi entries.
 */
package com.elrabex.mokumokuren.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs packrClass as a user does, in its own JVM and working directory, on a small JDK zip named by the setting. */
class PackrClassTest {
	@TempDir
	Path dir;

	/**
	 * Each entry holds its own name as bytes, so every entry is non-empty and distinct.
	 */
	private static void zip(File file, String... entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes());
				out.closeEntry();
			}
		}
	}

	@Test
	void packsTheJarWithAMinimizedJreForWindows() throws Exception {
		File rt = dir.resolve("rt.jar").toFile();
		zip(rt, "java/lang/Object.class", "com/sun/corba/Orb.class", "com/sun/jndi/Context.class");
		File jdk = dir.resolve("jdk.zip").toFile();
		// The java.exe and jvm.dll entries are left empty; only rt.jar gets real content, a zip of
		// its own.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jdk))) {
			for (String entry : new String[] {"openjdk/jre/bin/java.exe", "openjdk/jre/bin/server/jvm.dll"}) {
				out.putNextEntry(new ZipEntry(entry));
				out.closeEntry();
			}
			out.putNextEntry(new ZipEntry("openjdk/jre/lib/rt.jar"));
			out.write(Files.readAllBytes(rt.toPath()));
			out.closeEntry();
		}
		// After this, the only rt.jar left is the copy inside the JDK zip.
		rt.delete();
		zip(dir.resolve("StopMokumokuren.jar").toFile(), "com/elrabex/mokumokuren/desktop/DesktopLauncher.class");

		// The child uses the running JVM's java binary and class path. stdout and stderr are
		// merged into pack.log.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dmokumokuren.jdk=" + jdk.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
				packrClass.class.getName()).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("pack.log").toFile()).start();
		// The log is read only when the exit code is not 0, and becomes the failure message.
		assertEquals(0, process.waitFor(), () -> {
			try {
				return Files.readString(dir.resolve("pack.log"));
			} catch (IOException e) {
				return e.toString();
			}
		});

		Path out = dir.resolve("mokumokuren-windows");
		assertTrue(Files.size(out.resolve("StopMokumokuren.exe")) > 0);
		assertTrue(Files.exists(out.resolve("StopMokumokuren.jar")));
		String config = Files.readString(out.resolve("config.json"));
		assertTrue(config.contains("\"mainClass\": \"com/elrabex/mokumokuren/desktop/DesktopLauncher\""), config);
		assertTrue(config.contains("\"-Xmx1G\""), config);
		assertTrue(Files.exists(out.resolve("jre/bin/server/jvm.dll")));
		try (ZipFile packed = new ZipFile(out.resolve("jre/lib/rt.jar").toFile())) {
			assertNotNull(packed.getEntry("java/lang/Object.class"));
			// The corba and jndi classes must be gone while java.lang.Object stays.
			assertNull(packed.getEntry("com/sun/corba/Orb.class"));
			assertNull(packed.getEntry("com/sun/jndi/Context.class"));
		}
	}
}

package launcherserver.updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/**
 * Stand-in for the launcher's updater.jar. Arguments: oldJar newJar java. It waits until the
 * launcher has exited, moves the new jar over the old one, starts it again with the given java and
 * notes each step in updater.log beside the jar.
 */
public class Updater {
    public static void main(String[] args) throws Exception {
        Path oldJar = Path.of(args[0]);
        Path newJar = Path.of(args[1]);
        Path log = oldJar.toAbsolutePath().getParent().resolve("updater.log");
        note(log, "update " + oldJar + " from " + newJar);
        Thread.sleep(2000);
        for (int i = 0; ; i++) {
            try {
                Files.move(newJar, oldJar, StandardCopyOption.REPLACE_EXISTING);
                break;
            } catch (IOException e) {
                if (i == 10) throw e;
                Thread.sleep(1000);
            }
        }
        note(log, "replaced, starting " + args[2] + " -jar " + oldJar);
        new ProcessBuilder(args[2], "-jar", oldJar.toString()).inheritIO().start();
    }

    private static void note(Path log, String line) throws IOException {
        Files.writeString(log, LocalDateTime.now() + " " + line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}

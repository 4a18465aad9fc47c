package launcherserver.game;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;

/**
 * Stand-in for the game (Minecraft 1.20.1 with Fabric) that the launcher starts. The stand-in
 * server puts this class into the client jar it serves and names it as the profile's main class.
 * It prints what it was given and exits; -Dstandin.game.millis=N keeps it running N ms first.
 */
public class GameMain {
    public static void main(String[] args) throws InterruptedException {
        System.out.println("Stand-in game started in " + Path.of("").toAbsolutePath());
        System.out.println("token=" + System.getProperty("launcher.token"));
        System.out.println("jvm=" + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        System.out.println("classpath=" + System.getProperty("java.class.path"));
        System.out.println("args=" + String.join(" ", args));
        Thread.sleep(Long.getLong("standin.game.millis", 0));
        System.out.println("Stand-in game exits");
    }
}

package applethost;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import com.badlogic.gdx.backends.lwjgl.LwjglNativesLoader;
import com.norlenex.borstal.BorstalApplet;

/**
 * Stand-in for the browser's applet runtime, which is gone: it supplies the LWJGL natives the
 * plug-in used to load, puts BorstalApplet in a Frame and calls init and start on it.
 */
public class AppletHost {
	public static void main(String[] args) {
		// before the applet: its constructor turns native loading off
		LwjglNativesLoader.load();
		final BorstalApplet applet = new BorstalApplet();
		final Frame frame = new Frame("Borstal");
		frame.add(applet);
		frame.setSize(960, 640);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		// showing the frame adds the applet's canvas, which starts the game
		frame.setVisible(true);
	}
}

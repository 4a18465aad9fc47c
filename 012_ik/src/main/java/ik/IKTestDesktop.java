/*
 * Opens a 1024x768 window titled IK and runs IKTest in it; the Lwjgl3Application constructor
 * blocks until the window closes.
 */
package ik;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/** Desktop start of the IK demo. */
public class IKTestDesktop {
	public static void main (String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("IK");
		config.setWindowedMode(1024, 768);
		new Lwjgl3Application(new IKTest(), config);
	}
}

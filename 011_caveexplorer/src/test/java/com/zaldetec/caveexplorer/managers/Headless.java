/*
 * Test helper that starts a HeadlessApplication, puts a GL20 proxy in place of GL, and fills
 * Game's static log, size, volume and content so that game states can run without a window. get
 * reads a private field by reflection.
 */
package com.zaldetec.caveexplorer.managers;

import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.lang.reflect.Proxy;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.zaldetec.caveexplorer.Game;

/** Sets up what Game.create gives the states (log, size, content) on the headless backend. */
class Headless {
	static void start() {
		// Game.res serves as the started flag, so later calls return at once and the backend is
		// built only once per JVM.
		if(Game.res != null) return;
		new HeadlessApplication(new ApplicationAdapter() {});
		// No GL on this backend: calls succeed and do nothing (shaders compile, ids are 1).
		Gdx.gl = Gdx.gl20 = (GL20)Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
			(proxy, method, args) -> {
				// Calls that return a result through an IntBuffer third argument, such as status
				// queries, get 1 in its first slot.
				if(args != null && args.length > 2 && args[2] instanceof IntBuffer)
					((IntBuffer)args[2]).put(0, 1);
				Class<?> type = method.getReturnType();
				// Int results are 1, so created objects get nonzero ids; glGetError returns 0,
				// meaning no error.
				if(type == int.class) return method.getName().equals("glGetError") ? 0 : 1;
				// Other calls return false, an empty string or null; void calls also return null.
				return type == boolean.class ? false : type == String.class ? "" : null;
			});
		Game.output = new PrintWriter(Writer.nullWriter());
		Game.logText = "";
		Game.SIZE = new Vector2(800, 600);
		Game.CENTER = new Vector2(400, 300);
		Game.vol = 1;
		Game.res = new Content();
		for(String s : new String[] {"land", "shoot", "jump", "endie", "hit", "cursor", "checkpoint", "ok", "1up", "heal"})
			Game.res.loadSound("sound", "land.ogg", s);
		for(String m : new String[] {"bgm1", "Game Over", "title", "credits"})
			Game.res.loadMusic("music", "Theme2.ogg", m, false);
		for(String f : new String[] {"goth", "splash", "title", "Ttitle", "tItems", "Game Over"})
			Game.res.loadBitmapFont("fonts", "VL-Gothic-Regular.ttf", f, 20, Color.WHITE);
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		// getDeclaredField searches only o's own class and not its superclasses, so the field must
		// be declared there.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(o);
	}
}

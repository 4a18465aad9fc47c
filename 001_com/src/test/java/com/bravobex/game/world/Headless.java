/*
 * Lets tests build a World without a display or a real GL. start() brings up the libGDX headless
 * backend and installs a GL20 proxy that only answers queries, and warehouse() builds the
 * Warehouse map on top of that. start() checks Gdx.app and Gdx.gl first, so repeated calls reuse
 * what is already there.
 */
package com.bravobex.game.world;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.bravobex.game.data.MapData;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

/** The headless backend with a GL that does nothing, so the world builds its models in tests. */
public final class Headless {
    private Headless() {
    }

    public static synchronized void start() {
        // The empty adapter gives the headless application something to run; only the first call
        // creates it.
        if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() {
        });
        if (Gdx.gl == null) {
            Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                    (proxy, method, args) -> {
                        // Texture units and similar limits.
                        if (method.getName().equals("glGetIntegerv")) ((IntBuffer) args[1]).put(0, 16);
                        // Shaders and programs exist and report success, so batches can be built.
                        if (method.getName().equals("glGetShaderiv")
                                || method.getName().equals("glGetProgramiv") && (int) args[1] == GL20.GL_LINK_STATUS)
                            ((IntBuffer) args[2]).put(0, 1);
                        // Every created or generated GL object gets handle 1, so code that treats
                        // 0 as a failed creation carries on.
                        if (method.getName().startsWith("glCreate") || method.getName().startsWith("glGen")) return 1;
                        // Any other call returns the zero value of its return type; void and
                        // object-returning methods get null.
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) return false;
                        if (type == int.class) return 0;
                        if (type == float.class) return 0f;
                        if (type == long.class) return 0L;
                        return type == String.class ? "" : null;
                    });
        }
    }

    /**
     * start() must come first, since building the World goes through Gdx.gl.
     */
    public static World warehouse() {
        start();
        return new World(MapData.load("Warehouse"), new PerspectiveCamera(70f, 800, 600));
    }
}

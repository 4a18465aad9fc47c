/*
 * Draws a minimap centred on and rotating with the player. The constructor reads a 4x4 float
 * matrix and a texture for a named map. project() maps world positions through the matrix into
 * texture pixels. drawMarkers derives a player-relative screen basis from projected points, draws
 * the texture as a rotated quad clipped to the widget, then places marker icons clamped to the
 * rect edge and the player icon at the centre. If either file is missing the renderer stays
 * unloaded and drawMarkers does nothing.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.bravobex.game.ui.widget.Atlas;
import com.bravobex.game.ui.widget.UiContext;
import com.bravobex.game.ui.widget.Widget;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Minimap quad + player/marker icons.
 *
 * Loads a baked minimap texture together with its .mat file, which
 * holds a 4x4 float matrix. The matrix projects a world-space point
 * (scaled by 100 and with x negated) into the texture's pixel space.
 *
 * Draw with {@link #drawMarkers}: the map itself is scissor-clipped to
 * the widget rect and rotated with the player; the marker and player
 * icons are drawn after the clip.
 */
public class MiniMapRenderer implements Disposable {

    /** Width in pixels the map texture is scaled to. */
    private static final float TEXTURE_SIZE = 512f;

    public static final class MapMarker {
        public final Vector3 position = new Vector3();
        public String icon;   // atlas sprite name
    }

    /**
     * Read as column-major: project() uses [12], [13] and [15] as the translation terms of x, y
     * and w.
     */
    private final float[] transform = new float[16];
    private Texture texture;
    /**
     * Per corner: x, y, packed colour, u, v, the layout that SpriteBatch.draw(Texture, float[], …)
     * takes.
     */
    private final float[] vertices = new float[20];   // 4 verts * 5 floats

    private final Vector2 playerScreen = new Vector2();
    private final Vector2 markerScreen = new Vector2();
    private final Vector2 axisX = new Vector2();
    private final Vector2 axisY = new Vector2();
    private final Vector3 tmpVec = new Vector3();

    /**
     * Loads the .mat matrix and the baked minimap PNG.
     *
     * @param mapName map identifier — {@code <mapName>.mat} with the
     *                matrix and matching {@code <mapName>_H.png}
     *                (falls back to {@code _M}) texture.
     */
    public MiniMapRenderer(String mapName) {
        FileHandle mat = Gdx.files.internal("gwm/Textures/MiniMap/" + mapName + ".mat");
        FileHandle tex = Gdx.files.internal("gwm/Textures/MiniMap/" + mapName + "_H.png");
        if (!tex.exists()) tex = Gdx.files.internal("gwm/Textures/MiniMap/" + mapName + "_M.png");
        // Returning here leaves texture null, which isLoaded and drawMarkers both test.
        if (!mat.exists() || !tex.exists()) return;

        ByteBuffer buf = ByteBuffer.wrap(mat.readBytes()).order(ByteOrder.LITTLE_ENDIAN);
        // Fewer than 64 bytes (16 floats) is rejected; any extra bytes are ignored.
        if (buf.remaining() < 64) return;
        for (int i = 0; i < 16; i++) transform[i] = buf.getFloat();

        // true builds mipmaps, which the MipMapLinearLinear minification filter needs.
        texture = new Texture(tex, true);
        texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
    }

    /** True once the texture + matrix are both loaded. */
    public boolean isLoaded() {
        return texture != null;
    }

    /** Projects a world-space position into minimap texture pixel space
     *  (0..width, 0..height, top-left origin). */
    private Vector2 project(Vector3 world, Vector2 out) {
        // The world point is brought into the matrix's space by negating x and scaling by 100;
        // only the x, y and w rows of the result are used.
        float x = -world.x * 100f;
        float y = world.y * 100f;
        float z = world.z * 100f;
        float cx = x * transform[0] + y * transform[4] + z * transform[8] + transform[12];
        float cy = x * transform[1] + y * transform[5] + z * transform[9] + transform[13];
        float cw = x * transform[3] + y * transform[7] + z * transform[11] + transform[15];
        if (cw == 0f) cw = 1f;   // avoid division by zero
        // For example, ndc (0, 0) lands at the texture centre and ndc (−1, 1) at pixel (0, 0), the
        // top-left.
        float ndcX = cx / cw;
        float ndcY = cy / cw;
        // top-left origin — widget screen space runs y-down.
        return out.set((ndcX + 1f) / 2f * texture.getWidth(),
                       (1f - ndcY) / 2f * texture.getHeight());
    }

    /** Draws the clipped map, then the player/marker icons on top of it.
     *  @param ui        UI context (batch, projection, sprites)
     *  @param rect      viewport rect in virtual (y-down) coordinates
     *  @param playerPos player world position
     *  @param yaw       player yaw in degrees (0 = facing -Z)
     *  @param markers   markers to show */
    public void drawMarkers(UiContext ui, Widget rect, Vector3 playerPos, float yaw, Array<MapMarker> markers) {
        if (this.texture == null || !rect.visible) return;
        Atlas atlas = ui.getSprite("InGameIcon");

        // Sample points one world unit from the player: forward is (−sin, 0, −cos), which is −Z at
        // yaw 0, and right is (cos, 0, −sin), which is +X at yaw 0.
        float rad = yaw * MathUtils.degreesToRadians;
        float sx = MathUtils.sin(rad);
        float cosy = MathUtils.cos(rad);

        // basis: screen-space directions of the player's forward and
        // right axes, so the map rotates with the player.
        project(playerPos, playerScreen);
        // Projected differences, normalised, give unit screen directions for forward (axisX) and
        // right (axisY) whatever the map's pixel scale.
        project(tmpVec.set(playerPos).add(-sx, 0f, -cosy), axisX).sub(playerScreen).nor();
        project(tmpVec.set(playerPos).add(cosy, 0f, -sx), axisY).sub(playerScreen).nor();

        // For example, a 1024-pixel texture gives scale 0.5, so one texture pixel draws as half a
        // UI unit.
        float scale = TEXTURE_SIZE / this.texture.getWidth();

        // viewport rect center
        float cx = rect.x + rect.width / 2f;
        float cy = rect.y + rect.height / 2f;

        SpriteBatch batch = ui.batch;
        batch.setProjectionMatrix(ui.camera.combined);
        batch.begin();
        batch.setColor(Color.WHITE);

        // clipped map quad
        ui.pushScissor(rect.x, rect.y, rect.width, rect.height);
        float bits = Color.WHITE.toFloatBits();
        // corner (px pos in texture, u, v)
        float[][] corner = {
            {0f, 0f, 0f, 0f},
            {this.texture.getWidth(), 0f, 1f, 0f},
            {this.texture.getWidth(), this.texture.getHeight(), 1f, 1f},
            {0f, this.texture.getHeight(), 0f, 1f}
        };
        for (int i = 0; i < 4; i++) {
            // Each corner is taken relative to the player's pixel and scaled, then rotated into
            // the basis: the right component becomes screen x and the forward component moves up.
            // y is then flipped from the y-down rect space into the batch's y-up space.
            float dx = (corner[i][0] - playerScreen.x) * scale;
            float dy = (corner[i][1] - playerScreen.y) * scale;
            vertices[i*5]   = cx + dx * axisY.x + dy * axisY.y;
            vertices[i*5+1] = ui.viewHeight - (cy - (dx * axisX.x + dy * axisX.y));
            vertices[i*5+2] = bits;
            vertices[i*5+3] = corner[i][2];
            vertices[i*5+4] = corner[i][3];
        }
        batch.draw(this.texture, vertices, 0, vertices.length);
        ui.popScissor();

        // Without the icon atlas only the map is drawn, and end() still closes the batch.
        if (atlas == null) { batch.end(); return; }

        // markers — outside the scissor so icons aren't clipped at
        // the viewport edge
        float hw = rect.width / 2f, hh = rect.height / 2f;
        for (MapMarker m : markers) {
            project(m.position, markerScreen).sub(playerScreen).scl(scale);
            // screen offset (y-down) from the rotated basis
            float ox = markerScreen.x * axisY.x + markerScreen.y * axisY.y;
            // Negated because forward points up, which is toward smaller y in the y-down rect
            // space.
            float oy = -(markerScreen.x * axisX.x + markerScreen.y * axisX.y);
            // clamp to the viewport rect
            if (Math.abs(ox) > hw || Math.abs(oy) > hh) {
                // A marker outside the rect is pulled back along its direction by the smaller
                // ratio. For example, offset (200, 50) with half sizes 100×100 gives k = 0.5 and
                // lands at (100, 25) on the edge.
                float k = Math.min(Math.abs(ox) > 0 ? hw / Math.abs(ox) : Float.MAX_VALUE,
                                   Math.abs(oy) > 0 ? hh / Math.abs(oy) : Float.MAX_VALUE);
                ox *= k; oy *= k;
            }
            atlas.drawIcon(batch, atlas.find(m.icon),
                    cx + ox, cy + oy, atlas.iconScale, 0, ui.viewHeight);
        }

        // player — always last, on top
        atlas.drawIcon(batch, atlas.find("F_MINIMAP_PLAYER"),
                cx, cy, atlas.iconScale, 0, ui.viewHeight);

        batch.end();
    }

    @Override
    public void dispose() {
        // Nulling the texture makes isLoaded false and turns drawMarkers into a no-op after
        // dispose.
        if (texture != null) texture.dispose();
        texture = null;
    }
}

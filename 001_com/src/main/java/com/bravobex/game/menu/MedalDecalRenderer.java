/*
 * Draws a medal sprite above each nearby world position as a camera-facing decal that bobs up and
 * down. The decals are reused across frames in a pool that only grows, indexed by how many medals
 * are drawn this frame. The batch is flushed at the end of every call.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.ui.widget.Atlas;
import com.bravobex.game.ui.widget.UiContext;

/** Draws bobbing, camera-facing medal decals above the given world positions. */
final class MedalDecalRenderer implements Disposable {
	static final float DECAL_SIZE = 0.4f;
	static final float DECAL_HEIGHT = 0.45f;

	private final DecalBatch decalBatch;
	private final CameraGroupStrategy cameraStrategy;
	private final TextureRegion medalRegion;
	/**
	 * Decal pool: entries are reused by position each frame, and new ones are added only when more
	 * medals are in range than ever before.
	 */
	private final Array<Decal> decals = new Array<Decal>();
	private final Vector3 tmpLookTarget = new Vector3();
	/**
	 * Seconds accumulated across calls; it drives the bob and advances even when nothing is drawn.
	 */
	private float time;

	MedalDecalRenderer (PerspectiveCamera camera, UiContext uiContext) {
		cameraStrategy = new CameraGroupStrategy(camera);
		decalBatch = new DecalBatch(cameraStrategy);
		Atlas atlas = uiContext.getSprite("InGameIcon");
		Atlas.Entry region = atlas == null ? null : atlas.find("F_DROP_MEDAL");
		// Null when the atlas or the medal entry is missing, in which case renderMedals draws
		// nothing.
		medalRegion = region == null ? null : region.frames.first().region;
	}

	void renderMedals (IntMap<Vector3> medals, PerspectiveCamera camera, float delta) {
		time += delta;
		if (medalRegion == null || medals.size == 0) return;
		int decalIndex = 0;
		for (IntMap.Entry<Vector3> medal : medals) {
			Vector3 worldPosition = medal.value;
			// Compares squared distance to avoid a square root; 3600 is 60 squared.
			if (camera.position.dst2(worldPosition) > 3600) continue; // skip medals farther than 60 units
			Decal decal;
			if (decalIndex < decals.size) decal = decals.get(decalIndex);
			else {
				decal = Decal.newDecal(DECAL_SIZE, DECAL_SIZE, medalRegion, true);
				decals.add(decal);
			}
			decalIndex++;
			// The map key offsets the sine phase, so medals bob out of step. The amplitude is
			// ±0.08 units at 3 radians per second.
			float bob = MathUtils.sin(time * 3 + medal.key) * 0.08f;
			decal.setPosition(worldPosition.x, worldPosition.y + DECAL_HEIGHT + bob, worldPosition.z);
			// The look target has the decal's own height, so the decal turns only around the Y
			// axis and stays upright.
			tmpLookTarget.set(camera.position.x, worldPosition.y + DECAL_HEIGHT + bob, camera.position.z);
			decal.lookAt(tmpLookTarget, Vector3.Y);
			decalBatch.add(decal);
		}
		decalBatch.flush();
	}

	@Override
	public void dispose () {
		// The batch and its camera strategy are disposed; the medal region belongs to the UI atlas.
		decalBatch.dispose();
		cameraStrategy.dispose();
	}
}

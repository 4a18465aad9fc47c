/*
 * Tints a model instance's materials with an emissive colour of the given strength, for the
 * regeneration glow and the shield flash, and the two easing curves that drive them.
 */
package com.bravobex.game.world;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.MathUtils;

/** Tinta nos materiais de um modelo. */
public final class ModelTint {
    public static final Color COLOR_REGEN = new Color(0.3f, 1f, 0.4f, 1f);
    public static final Color COLOR_SHIELD = new Color(0.4f, 0.7f, 1f, 1f);

    private ModelTint() {
    }

    /** Forca 0 tira a tinta. */
    public static void apply(ModelInstance instance, float strength, Color color) {
        for (Material m : instance.materials) {
            if (strength <= 0f) m.remove(ColorAttribute.Emissive);
            else m.set(ColorAttribute.createEmissive(color.r * strength, color.g * strength, color.b * strength, 1f));
        }
    }

    /** Pisca enquanto ligado: sobe e desce duas vezes por segundo, e some ao desligar. */
    public static class Pulse {
        private float time, level;

        public float update(float dt, boolean on) {
            time += dt;
            level = on ? 1f : Math.max(0f, level - dt * 3f);
            return level * (0.6f + 0.4f * MathUtils.sin(time * MathUtils.PI2 * 2f));
        }
    }

    /** Sobe em meio segundo enquanto ligado e desce no mesmo tempo. */
    public static class Ramp {
        private float level;

        public float update(float dt, boolean on) {
            level = MathUtils.clamp(level + (on ? dt : -dt) * 2f, 0f, 1f);
            return level;
        }
    }
}

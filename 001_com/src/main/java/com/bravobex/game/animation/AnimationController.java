/*
 * Plays the clips of an Animation on the nodes of a model instance: each bone track drives the
 * node of its name, with a cross-fade from the clip before. Node transforms are in the instance's
 * own space, so the base and root transforms stay identity.
 */
package com.bravobex.game.animation;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ObjectMap;

/** Toca clipes nos nos do modelo. */
public class AnimationController {
    /**
     * Both matrices stay identity; getJointTransform returns rootTransform when the index is out
     * of range or the node is not in the instance.
     */
    public final Matrix4 baseTransform = new Matrix4(), rootTransform = new Matrix4();
    public final ModelInfo.Skeleton skeleton;

    private final ModelInstance instance;
    /**
     * The outgoing clip keeps its own time and loop flag so update can keep sampling it during the
     * cross-fade.
     */
    private Animation.AnimationClip current, previous;
    private float time, previousTime, speed = 1f, blend, blendTime;
    private boolean loop, previousLoop;
    private final Quaternion rotation = new Quaternion(), otherRotation = new Quaternion();
    private final Vector3 translation = new Vector3(), scale = new Vector3(), other = new Vector3();

    public AnimationController(ModelInstance instance, ModelInfo info) {
        this.instance = instance;
        skeleton = info.skeleton;
    }

    public void play(Animation.AnimationClip clip, boolean loop, float speed, float blend) {
        previous = current;
        previousTime = time;
        previousLoop = this.loop;
        current = clip;
        this.loop = loop;
        this.speed = speed;
        time = 0f;
        blendTime = blend;
        // Blend starts at 0 and climbs toward the new clip; with no previous clip or a
        // non-positive fade length it starts at 1, so the new pose shows at once.
        this.blend = previous == null || blend <= 0f ? 1f : 0f;
    }

    public void playIfNew(Animation.AnimationClip clip, boolean loop, float speed, float blend) {
        // Clips are compared by reference, so asking again for the running clip does not restart
        // it.
        if (clip != current) play(clip, loop, speed, blend);
    }

    public void crossFade(Animation.AnimationClip clip, boolean loop, float speed, float blend) {
        play(clip, loop, speed, blend);
    }

    /** Comeca o clipe no tempo start. */
    public void playFrom(Animation.AnimationClip clip, boolean loop, float speed, float blend, float start) {
        play(clip, loop, speed, blend);
        // Set after play, which resets time to 0; the start is wrapped or clamped only at the next
        // update.
        time = start;
    }

    public void update(float dt) {
        if (current == null) return;
        time = advance(current, time + dt * speed, loop);
        // The fading clip advances at speed 1, not at the new clip's speed.
        if (previous != null) previousTime = advance(previous, previousTime + dt, previousLoop);
        // Blend rises by dt/blendTime each frame: with blendTime 0.2 and dt 0.05 it gains 0.25 per
        // frame and reaches 1 after four frames.
        blend = blendTime <= 0f ? 1f : Math.min(1f, blend + dt / blendTime);
        for (ObjectMap.Entry<String, Animation.BoneTrack> e : current.boneTracks) {
            Node node = instance.getNode(e.key, true);
            if (node == null) continue;
            Animation.BoneTrack track = e.value;
            track.sampleRotation(time, rotation);
            track.samplePosition(time, translation);
            track.sampleScale(time, scale);
            // Previous is sampled only while blend is under 1; a bone missing from the previous
            // clip snaps straight to the new pose.
            Animation.BoneTrack from = blend < 1f ? previous.boneTracks.get(e.key) : null;
            if (from != null) {
                from.sampleRotation(previousTime, otherRotation);
                // Slerp from the old pose toward the new one, so blend 0 gives the old pose and 1
                // the new.
                rotation.set(otherRotation.slerp(rotation, blend));
                from.samplePosition(previousTime, other);
                translation.set(other.lerp(translation, blend));
                from.sampleScale(previousTime, other);
                scale.set(other.lerp(scale, blend));
            }
            node.rotation.set(rotation);
            node.translation.set(translation);
            node.scale.set(scale);
        }
        // Recomputes the global transforms from the local values just set, so getNodeTransform
        // reads this frame's pose.
        instance.calculateTransforms();
    }

    private static float advance(Animation.AnimationClip clip, float t, boolean loop) {
        if (clip.duration <= 0f) return 0f;
        // Looping wraps, e.g. duration 2 and t 2.5 give 0.5; a one-shot clip holds at its end; a
        // zero-length clip stays at 0.
        return loop ? t % clip.duration : Math.min(t, clip.duration);
    }

    public boolean isFinished() {
        // A looping clip never counts as finished; no clip counts as finished.
        return current == null || !loop && time >= current.duration;
    }

    public float getTime() {
        return time;
    }

    public Animation.AnimationClip getCurrentClip() {
        return current;
    }

    public Animation.AnimationClip getCurrent() {
        return current;
    }

    /** A transformacao do no no espaco do modelo, ou null sem o no. */
    public Matrix4 getNodeTransform(String name) {
        Node node = instance.getNode(name, true);
        // The node's own matrix, which the next update overwrites.
        return node == null ? null : node.globalTransform;
    }

    public Matrix4 getJointTransform(int index) {
        if (index < 0 || index >= skeleton.count) return rootTransform;
        Matrix4 m = getNodeTransform(skeleton.nodeNames[index]);
        return m == null ? rootTransform : m;
    }
}

/*
 * Points the camera at a living teammate while the local player watches. update runs every frame:
 * a reset clears the target, and with no valid target it auto-picks one, retrying every 0.25 s
 * when nobody qualifies and otherwise holding a pick for 8 s. It then applies next or previous
 * requests from keys, mouse buttons or the on-screen buttons, and places the camera behind and
 * above the target's head. Candidates are cycled in ascending player id, wrapping at both ends.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.KeyBindings;
import com.bravobex.game.entity.Player;
import com.bravobex.game.world.World;
import com.bravobex.game.net.Network;
import com.bravobex.game.ui.TouchControls;
import com.bravobex.game.ui.widget.UiContext;
import com.bravobex.game.ui.widget.Widget;

import java.util.Comparator;

/** Modo de espectador/morto: câmera acompanhando um aliado vivo. */
final class SpectatorCamera {

    static boolean isRoundMode(int mode) { return Network.rounds(mode); }
    static final float AUTO_SWITCH_TIME = 8f;
    private static final float RETRY_TIME = 0.25f;
    private static final float MAX_DISTANCE = 2.5f;
    private static final float EYE_HEIGHT = 1.6f;
    private static final float MIN_PITCH_DEG = -12f;
    private static final float IDLE_DELAY = RETRY_TIME;

    private final World world;
    private final Widget nextButton;  // seleciona o próximo aliado

    // prevButton seleciona o aliado anterior
    private final Widget prevButton;

    private int targetId = -1;
    private float switchTimer = AUTO_SWITCH_TIME;
    /**
     * Set by the button clicks between frames and cleared at the end of the next update, whether
     * or not it was used.
     */
    private int direction;      // direção pendente em -1..1

    // Scratch reutilizado para evitar alocações por frame.
    private final Vector3 cameraPos = new Vector3();
    private final Vector3 lookDir = new Vector3();
    private final Vector3 collisionHit = new Vector3();

    SpectatorCamera(UiContext ui, Widget root, World world) {
        this.world = world;
        this.nextButton = new Widget(ui.config.get("InGameUI/NextCamera"));
        this.prevButton = new Widget(ui.config.get("InGameUI/PrevCamera"));
        root.addChild(nextButton);
        root.addChild(prevButton);
        nextButton.visible = prevButton.visible = false;

        nextButton.onClick = () -> direction = 1;
        prevButton.onClick = () -> direction = -1;
    }

    boolean hasTarget() {
        return this.targetId >= 0;
    }

    int getTargetId() {
        return this.targetId;
    }

    void resetTimer() { this.switchTimer = 0f; }

    /**
     * Devolve true quando a troca automática acabou de escolher o primeiro alvo.
     */
    boolean update(float dt, boolean reset, boolean inputAllowed, int team, IntMap<Player> players, PerspectiveCamera camera) {
        // Returns right away, so no camera placement happens on a reset frame.
        if (reset) {
            targetId = -1;
            switchTimer = AUTO_SWITCH_TIME;
            direction = 0;
            nextButton.visible = prevButton.visible = false;
            return false;
        }

        boolean justAutoFollowed = false;

        Player target = targetId >= 0 ? players.get(targetId) : null;
        // A dead target is not dropped at once: the camera keeps aiming at it until the running
        // switch timer runs out.
        if (targetId < 0 || target == null || !target.alive) {
            if (targetId >= 0 && target == null) {
                // Entidade sumiu: escolhe outro alvo já neste quadro.
                switchTimer = 0f;
            }

            switchTimer -= dt;
            if (switchTimer <= 0f) {
                boolean wasIdle = targetId < 0;
                targetId = findNextTarget(players, team, 1);  // direção padrão: próximo
                // An empty pick retries after 0.25 s; a found target holds for 8 s.
                switchTimer = targetId >= 0 ? AUTO_SWITCH_TIME : RETRY_TIME;
                // True only on the step from no target to a target, not when switching away from a
                // dead one.
                justAutoFollowed = wasIdle && targetId >= 0;
            }
        }

        // disableSwitch blocks only keys and mouse; the on-screen buttons still set direction.
        if (targetId >= 0 && inputAllowed) {
            if (!TouchControls.disableSwitch) {
                // Mouse button 0 (left) moves to the next teammate, and button 1 (right) moves to
                // the previous one.
                if (KeyBindings.justPressed(KeyBindings.Action.RIGHT) || Gdx.input.isKeyJustPressed(Input.Keys.RIGHT) || Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
                    direction = 1;
                }
                if (KeyBindings.justPressed(KeyBindings.Action.LEFT) || Gdx.input.isKeyJustPressed(Input.Keys.LEFT) || Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT)) {
                    direction = -1;
                }
            }

            if (direction != 0) {
                int nextTarget = findNextTarget(players, team, direction);
                // With no candidate, the current target stays.
                if (nextTarget >= 0) targetId = nextTarget;
                switchTimer = AUTO_SWITCH_TIME;  // enquanto o jogador estiver trocando, reseta o tempo
            }
        }
        // Clearing direction here keeps a click made without a target from applying on a later
        // frame.
        direction = 0;
        nextButton.visible = prevButton.visible = this.targetId >= 0;

        Player target2 = targetId >= 0 ? players.get(targetId) : null;
        if (target2 != null) aimCamera(target2, camera);
        return justAutoFollowed;
    }

    private int findNextTarget(IntMap<Player> map, int team, int direction) {
        Array<Player> teammates = collectTeam(map, team, true);
        // Only for team 2, living players of other nonzero teams are used when no living teammate
        // exists.
        if (teammates.isEmpty() && team == 2) teammates = collectTeam(map, team, false);
        if (teammates.isEmpty()) return -1;

        teammates.sort(Comparator.<Player>comparingInt(p -> p.info.id));
        int idx = -1;
        for (int i = 0; i < teammates.size; i++) {
            if (teammates.get(i).info.id == targetId) idx = i;
        }

        // When the current target is not in the list (none, or dead), forward picks the lowest id
        // and backward the highest.
        if (idx < 0) {
            return teammates.get(direction > 0 ? 0 : teammates.size - 1).info.id;
        }

        // The double modulo keeps the index non-negative; with 3 players, index 0 and direction -1
        // give (-1 % 3 + 3) % 3 = 2.
        idx = ((idx + direction) % teammates.size + teammates.size) % teammates.size;
        return teammates.get(idx).info.id;
    }

    private static Array<Player> collectTeam(IntMap<Player> map, int team, boolean sameTeam) {
        Array<Player> found = new Array<>();
        for (Player p : map.values()) {
            // Team 0 is always excluded.
            if (p.alive && p.info.team != 0 && (p.info.team == team) == sameTeam) {
                found.add(p);
            }
        }
        return found;
    }

    // Alinha a câmera ao alvo escolhido sem atravessar o mapa.
    private void aimCamera(Player target, PerspectiveCamera camera) {
        Vector3 head = new Vector3(target.position()).add(0f, EYE_HEIGHT, 0f);
        float az = target.yaw * MathUtils.degreesToRadians;
        float el = MIN_PITCH_DEG * MathUtils.degreesToRadians;
        // With pitch -12°, the y term is sin 12° ≈ 0.21, so the offset points up and back along
        // the yaw, placing the camera above the head.
        lookDir.set(MathUtils.sin(az) * MathUtils.cos(el), -MathUtils.sin(el),
                MathUtils.cos(az) * MathUtils.cos(el)).nor();
        // The raycast's returned value less 0.25 keeps the camera short of a wall, clamped to
        // 0.3..2.5; for example, a value of 1.0 gives 0.75.
        float dist = Math.max(0.3f, Math.min(MAX_DISTANCE, world.raycast(head, lookDir, MAX_DISTANCE + 0.25f, collisionHit) - 0.25f));
        cameraPos.set(lookDir).scl(dist).add(head);
        camera.position.set(cameraPos);
        // The camera sits along lookDir, so it faces the opposite way, back toward the head.
        camera.direction.set(lookDir).scl(-1f);
        camera.up.set(Vector3.Y);
        camera.update();
    }
}

/*
 * The keys of the match's actions: keyboard keys, or mouse buttons for fire and aim.
 */
package com.bravobex.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.bravobex.game.ui.GameConfig;

/** Teclas das acoes. */
public final class KeyBindings {
    /** Acoes do jogo; o codigo e uma tecla, ou -1 - botao do mouse. */
    public enum KeyAction {
        FORWARD(Input.Keys.W), BACKWARD(Input.Keys.S), LEFT(Input.Keys.A), RIGHT(Input.Keys.D),
        JUMP(Input.Keys.SPACE), CROUCH(Input.Keys.CONTROL_LEFT), SPRINT(Input.Keys.SHIFT_LEFT),
        FIRE(-1 - Input.Buttons.LEFT), AIM(-1 - Input.Buttons.RIGHT), RELOAD(Input.Keys.R),
        MELEE(Input.Keys.V), GRENADE(Input.Keys.G), BOMB(Input.Keys.NUM_5), DROP_BOMB(Input.Keys.Q),
        PICKUP(Input.Keys.F), HEALTH_KIT(Input.Keys.H), SWAP_WEAPON(Input.Keys.X),
        WEAPON_1(Input.Keys.NUM_1), WEAPON_2(Input.Keys.NUM_2), CHAT(Input.Keys.ENTER),
        SCOREBOARD(Input.Keys.TAB);

        public int code;

        KeyAction(int code) {
            this.code = code;
        }
    }

    /** O mesmo conjunto de acoes sob o outro nome. */
    public static final class Action {
        public static final KeyAction LEFT = KeyAction.LEFT, RIGHT = KeyAction.RIGHT;

        private Action() {
        }
    }

    private KeyBindings() {
    }

    /** The key or mouse button is down, or a touch control holds the action. */
    public static boolean isPressed(KeyAction action) {
        int c = action.code;
        return (c < 0 ? Gdx.input.isButtonPressed(-1 - c) : Gdx.input.isKeyPressed(c)) || GameConfig.isPressed(action);
    }

    public static boolean justPressed(KeyAction action) {
        int c = action.code;
        return (c < 0 ? Gdx.input.isButtonJustPressed(-1 - c) : Gdx.input.isKeyJustPressed(c)) || GameConfig.isJustPressed(action);
    }

    public static boolean isDown(KeyAction action) {
        return isPressed(action);
    }

    public static boolean isJustPressed(KeyAction action) {
        return justPressed(action);
    }

    public static String keyName(KeyAction action) {
        int c = action.code;
        return c < 0 ? (c == -1 ? "Mouse L" : "Mouse R") : Input.Keys.toString(c);
    }

    public static String keyPrompt(KeyAction action) {
        return "[" + keyName(action) + "]";
    }
}

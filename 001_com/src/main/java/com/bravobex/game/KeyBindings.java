/*
 * The keyboard and mouse bindings of the game's actions. A binding is a libGDX key code, or a mouse
 * button stored as -1 - button.
 */
package com.bravobex.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.bravobex.game.ui.TouchControls;

/** Teclas das acoes do jogo. */
public final class KeyBindings {
    /** As acoes, com a tecla (ou botao do mouse, negativo). */
    public enum KeyAction {
        FORWARD(Input.Keys.W), BACK(Input.Keys.S), LEFT(Input.Keys.A), RIGHT(Input.Keys.D),
        JUMP(Input.Keys.SPACE), CROUCH(Input.Keys.CONTROL_LEFT), SPRINT(Input.Keys.SHIFT_LEFT),
        FIRE(-1 - Input.Buttons.LEFT), AIM(-1 - Input.Buttons.RIGHT), RELOAD(Input.Keys.R),
        WEAPON_1(Input.Keys.NUM_1), WEAPON_2(Input.Keys.NUM_2), MELEE(Input.Keys.NUM_3), GRENADE(Input.Keys.NUM_4),
        BOMB(Input.Keys.NUM_5), SWAP_WEAPON(Input.Keys.Q), HEALTH_KIT(Input.Keys.H), PICKUP(Input.Keys.E),
        DROP_BOMB(Input.Keys.G), SCOREBOARD(Input.Keys.TAB), CHAT(Input.Keys.T);

        final int key;

        KeyAction(int key) {
            this.key = key;
        }
    }

    /** The spectator's left and right, under the other name the spectator camera uses. */
    public static final class Action {
        public static final KeyAction LEFT = KeyAction.LEFT, RIGHT = KeyAction.RIGHT;

        private Action() {
        }
    }

    private KeyBindings() {
    }

    /** A acao esta apertada agora (tecla, botao do mouse ou controle de toque). */
    public static boolean isPressed(KeyAction action) {
        int key = action.key;
        return (key < 0 ? Gdx.input.isButtonPressed(-1 - key) : Gdx.input.isKeyPressed(key)) || TouchControls.isPressed(action);
    }

    public static boolean isDown(KeyAction action) {
        return isPressed(action);
    }

    /** A acao foi apertada neste quadro. */
    public static boolean justPressed(KeyAction action) {
        int key = action.key;
        return (key < 0 ? Gdx.input.isButtonJustPressed(-1 - key) : Gdx.input.isKeyJustPressed(key)) || TouchControls.isJustPressed(action);
    }

    public static boolean isJustPressed(KeyAction action) {
        return justPressed(action);
    }

    /** Nome curto da tecla, como o jogador a ve. */
    public static String keyName(KeyAction action) {
        int key = action.key;
        if (key == -1 - Input.Buttons.LEFT) return "LMB";
        if (key == -1 - Input.Buttons.RIGHT) return "RMB";
        if (key < 0) return "MB" + (-key);
        String name = Input.Keys.toString(key);
        return name == null ? "?" : name.toUpperCase();
    }

    /** "[TECLA]" para os avisos da tela. */
    public static String keyPrompt(KeyAction action) {
        return "[" + keyName(action) + "]";
    }
}

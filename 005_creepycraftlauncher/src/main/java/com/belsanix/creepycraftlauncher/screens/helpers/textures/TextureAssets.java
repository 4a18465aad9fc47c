/*
 * Maps each texture kind to an image path relative to the images folder, grouped as buttons,
 * backgrounds, menu and window pieces, and pick or checkbox markers; screens read the path through
 * getFileName.
 */
package com.belsanix.creepycraftlauncher.screens.helpers.textures;

public class TextureAssets {
    /**
     * Texture types list.
     */
    public enum TextureType {
        // Buttons
        BTN_EXIT("images/exit.png"),
        BTN_DEFAULT("images/button_dark.png"),
        BTN_HOVER("images/button_light.png"),
        /**
         * Clicked and hover share one file, so replacing that image changes both button states at
         * once.
         */
        BTN_CLICKED("images/button_light.png"), // Yep, copy of the hover
        BTN_LOCKED("images/button_dark_lock.png"),

        // Backgrounds
        MAIN_BACKGROUND("images/bb.png"),
        BACKGROUND_DEFAULT("images/background-dark.png"),
        BACKGROUND_COOL("images/background-light.png"),

        // Menu and windows
        MENU("images/menu_dark.png"),
        LOGIN_WINDOW("images/login_window.png"),
        INPUT_FIELD("images/text_field.png"),
        DARKNESS("images/darkness.png"),

        // Pickme, notpickme and checkbox
        PICKME("images/pickme.png"),
        NOTPICKME("images/notpickme.png"),
        CHECKBOX_OFF("images/checkboxoff.png"),
        CHECKBOX_ON("images/checkboxon.png");

        /**
         * Fixed per constant and set once by the constructor from the enum list above.
         */
        private final String fileName;

        TextureType(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }
}

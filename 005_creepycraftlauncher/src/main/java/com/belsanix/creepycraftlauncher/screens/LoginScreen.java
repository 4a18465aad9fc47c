/*
 * Builds the launcher's login form as a scene2d actor tree and wires its button to authentication.
 * The constructor creates everything up front. Decoration, labels, the reset-password link and the
 * submit button go into one centred group. The checkbox and the nickname, email and password
 * fields, each drawn over an input-field texture, go into a second group. Clicking the button
 * reads the fields, passes them and a result callback to the launcher's AuthHelper, and on success
 * stores the user, updates the saved session and switches to the main menu screen.
 */
package com.belsanix.creepycraftlauncher.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.belsanix.creepycraftlauncher.AbstractBaseScreen;
import com.belsanix.creepycraftlauncher.CreepyCraftLauncher;
import com.belsanix.creepycraftlauncher.helpers.LauncherScreens;
import com.belsanix.creepycraftlauncher.helpers.SkinManager;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.CreepyCraftFolder;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.player.SessionManager;
import com.belsanix.creepycraftlauncher.player.data.SessionData;
import com.belsanix.creepycraftlauncher.screens.helpers.auth.AuthData;
import com.belsanix.creepycraftlauncher.screens.helpers.auth.AuthHelper;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureAssets;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureManager;

/**
 * A screen whose whole UI is built once in the constructor; it keeps no fields, so the actors live
 * only inside the stage inherited from AbstractBaseScreen.
 */
public class LoginScreen extends AbstractBaseScreen {

    /**
     * Relies on the base constructor having created the stage, since every size and position below
     * reads the stage or its viewport.
     */
    public LoginScreen(CreepyCraftLauncher launcher) {
        super(launcher);
        AuthHelper authHelper = launcher.getAuthHelper();
        LauncherScreens launcherScreens = launcher.getLauncherScreens();
        Skin skin = SkinManager.getSkin();
        TextureRegionDrawable field = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.INPUT_FIELD);

        // menuGroup holds the backdrop, labels, link and button, while fieldGroup holds the
        // inputs; children are positioned relative to their group's origin.
        Group menuGroup = new Group();
        Group fieldGroup = new Group();

        float windowFieldWidth = 350;
        float windowFieldHeight = 450;
        float windowWidth = 900;
        float windowHeight = 700;

        menuGroup.setSize(windowWidth, windowHeight);
        // Centres the 900 by 700 group on the stage; with a 1280 by 720 stage the origin lands at
        // (190, 10), and a stage smaller than the group gives negative offsets.
        menuGroup.setPosition(
                (stage.getWidth() - windowWidth) / 2,
                (stage.getHeight() - windowHeight) / 2
        );

        fieldGroup.setSize(windowFieldWidth, windowFieldHeight);
        // Uses the same origin as menuGroup shifted 20 units right, so every input coordinate
        // below is 20 units further right than the same number in menuGroup.
        fieldGroup.setPosition(
                ((stage.getWidth() - windowWidth) / 2) + 20,
                (stage.getHeight() - windowHeight) / 2
        );

        TextureRegionDrawable bg = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BACKGROUND_DEFAULT);
        Image bgImage = new Image(bg);
        float bgWidth = 800;
        float bgHeight = 600;
        bgImage.setSize(bgWidth, bgHeight);
        bgImage.setPosition(
                (stage.getWidth() - bgWidth) / 2,
                (stage.getHeight() - bgHeight) / 2
        );

        TextureRegionDrawable dark = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.DARKNESS);
        Image darkImage = new Image(dark);
        // Tints the darkness texture black at half opacity, so the texture only dims what lies
        // behind the window.
        darkImage.setColor(0, 0, 0, 0.5f);
        // Sized to the viewport's world size rather than to the group, so the dimming can extend
        // past the 900 by 700 group bounds.
        darkImage.setSize(stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        menuGroup.addActor(darkImage);


        TextureRegionDrawable loginWindow = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.LOGIN_WINDOW);
        Image loginImage = new Image(loginWindow);
        // Shrinks the window texture from its natural size to 1/1.2 of its width and half its
        // height, then centres it using those reduced sizes.
        loginImage.setSize(loginImage.getWidth() / 1.2f, loginImage.getHeight() / 2);
        float x = (stage.getWidth() - loginImage.getWidth()) / 2;
        float y = (stage.getHeight() - loginImage.getHeight()) / 2;

        loginImage.setPosition(x, y);
        menuGroup.addActor(loginImage);

        // A style built by hand from launcher textures instead of a skin style, so the checkbox
        // depends on CHECKBOX_OFF and CHECKBOX_ON being loaded.
        CheckBox.CheckBoxStyle checkBoxStyle = new CheckBox.CheckBoxStyle();
        checkBoxStyle.checkboxOff = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.CHECKBOX_OFF);
        checkBoxStyle.checkboxOn = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.CHECKBOX_ON);
        checkBoxStyle.font = skin.getFont("small_high");
        checkBoxStyle.fontColor = Color.PINK;

        CheckBox rememberMe = new CheckBox("  Запомнить меня", checkBoxStyle);
        // Its size scales with the stage (one eighth each way), while its position is a fixed
        // offset inside fieldGroup.
        rememberMe.setPosition(290, 120);
        rememberMe.setSize(stage.getWidth() / 8, stage.getHeight() / 8);
        fieldGroup.addActor(rememberMe);

        Image fieldImage = new Image(field);
        // Each input row pairs a field image at x 237 with a text field at x 260, inset 23 units,
        // and the rows sit 100 units apart at y 390, 290 and 190.
        fieldImage.setSize(stage.getViewport().getWorldWidth() / 2.5f, stage.getViewport().getWorldHeight() / 8);
        fieldImage.setPosition(237, 390);
        fieldGroup.addActor(fieldImage);

        // Each field gets its own style object, so changing one field's font or colour does not
        // affect the others.
        TextField.TextFieldStyle nickStyle = new TextField.TextFieldStyle();
        nickStyle.font = skin.getFont("high");
        nickStyle.fontColor = Color.LIGHT_GRAY;
        nickStyle.selection = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.NOTPICKME);
        nickStyle.cursor = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.PICKME);

        // Empty initial text makes the hint set by setMessageText visible until the user types.
        TextField nickField = new TextField("", nickStyle);
        nickField.setMessageText("Введите ник");
        nickField.setSize(stage.getWidth() / 3, stage.getHeight() / 8);
        nickField.setPosition(260, 390);
        fieldGroup.addActor(nickField);


        Image fieldImage2 = new Image(field);
        fieldImage2.setSize(stage.getViewport().getWorldWidth() / 2.5f, stage.getViewport().getWorldHeight() / 8);
        fieldImage2.setPosition(237, 290);
        fieldGroup.addActor(fieldImage2);

        TextField.TextFieldStyle emailStyle = new TextField.TextFieldStyle();
        emailStyle.font = skin.getFont("high");
        emailStyle.fontColor = Color.LIGHT_GRAY;
        emailStyle.selection = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.NOTPICKME);
        emailStyle.cursor = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.PICKME);

        TextField emailField = new TextField("", emailStyle);
        emailField.setMessageText("Введите почту");
        emailField.setSize(stage.getWidth() / 3, stage.getHeight() / 8);
        emailField.setPosition(260, 290);
        fieldGroup.addActor(emailField);

        Image fieldImage3 = new Image(field);
        fieldImage3.setSize(stage.getViewport().getWorldWidth() / 2.5f, stage.getViewport().getWorldHeight() / 8);
        fieldImage3.setPosition(237, 190);
        fieldGroup.addActor(fieldImage3);

        TextField.TextFieldStyle passStyle = new TextField.TextFieldStyle();
        passStyle.font = skin.getFont("high");
        passStyle.fontColor = Color.LIGHT_GRAY;
        passStyle.selection = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.NOTPICKME);
        passStyle.cursor = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.PICKME);

        TextField passField = new TextField("", passStyle);
        passField.setMessageText("Введите пароль");
        passField.setSize(stage.getWidth() / 3, stage.getHeight() / 8);
        // Password mode shows the replacement character for each typed character, while getText
        // still returns the real text used for login.
        passField.setPasswordMode(true);
        passField.setPasswordCharacter('●');
        passField.setPosition(260, 190);
        fieldGroup.addActor(passField);

        Label.LabelStyle titleStyle = new Label.LabelStyle();
        titleStyle.font = skin.getFont("high");
        titleStyle.fontColor = Color.WHITE;

        Label titleText = new Label("Войдите в аккаунт!", titleStyle);
        titleText.setPosition(330, 550);
        menuGroup.addActor(titleText);


        Label.LabelStyle subtitleStyle = new Label.LabelStyle();
        subtitleStyle.font = skin.getFont("small_high");
        subtitleStyle.fontColor = Color.LIGHT_GRAY;

        Label subtitleText = new Label("Введите игровой ник, почту и пароль", subtitleStyle);
        subtitleText.setPosition(276, 505);
        menuGroup.addActor(subtitleText);


        Label.LabelStyle linkStyle = new Label.LabelStyle();
        linkStyle.font = skin.getFont("mid_medium");
        linkStyle.fontColor = Color.SCARLET;

        Label linkText = new Label("Забыли пароль?", linkStyle);
        linkText.setPosition(630, 595);
        // Opens the reset page in the system browser through the libGDX net backend, without
        // leaving this screen.
        linkText.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Gdx.net.openURI("https://launcher.example/reset_password.php");
            }
        });
        menuGroup.addActor(linkText);


        TextureRegionDrawable btn_up = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_DEFAULT);
        TextureRegionDrawable btn_over = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_HOVER);
        TextureRegionDrawable btn_clicked = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_CLICKED);
        TextureRegionDrawable btn_locked = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_LOCKED);

        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = btn_up;
        style.over = btn_over;
        style.down = btn_clicked;
        style.disabled = btn_locked;
        style.font = skin.getFont("small_high");
        style.fontColor = Color.WHITE;


        TextButton btn = new TextButton("Авторизоваться", style);
        float prefWidth = btn.getPrefWidth();
        float prefHeight = btn.getPrefHeight();
        // Sizes the button to an eighth of its preferred width and a twelfth of its preferred
        // height, measured from the style and label text just set.
        btn.setSize(prefWidth / 8, prefHeight / 12);
        btn.setPosition(330, 70);
        btn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Field values and the checkbox state are read at click time, so each click sends
                // whatever is currently entered, including empty strings.
                String inputLogin = nickField.getText();
                String password = passField.getText();
                String email = emailField.getText();
                boolean remember = rememberMe.isChecked();

                // The lambda is the result callback handed to AuthHelper along with the
                // credentials; it receives the success flag, a message, the server-side login, a
                // session token and a launch token.
                AuthData authData = new AuthData(inputLogin, password, email, remember,
                        (success, message, login, token, launchToken) -> {
                            if (success) {
                                // The login and launch token from the response, not the typed
                                // nickname, become the launcher's current user state.
                                launcher.setCurrentUsername(login);
                                launcher.setCurrentLaunchToken(launchToken);

                                // Saves a session built from the typed nickname, email and
                                // returned token, and only when the box is checked and a token
                                // came back.
                                if (remember && token != null) {
                                    SessionData sessionData = new SessionData(inputLogin, email, token);

                                    SessionManager.saveSession(sessionData, CreepyCraftFolder.getMinecraftDir());
                                }

                                // An unchecked box deletes any stored session. A checked box with
                                // a null token neither saves nor clears, so an earlier session
                                // file stays as it was.
                                if (!remember) {
                                    SessionManager.clearSession(CreepyCraftFolder.getMinecraftDir());
                                }

                                // The screen switch happens last, after user state and session
                                // storage are updated, so the main menu sees the new user.
                                launcherScreens.switchScreen("main_menu");
                            } else {
                                // On failure the error is only logged; nothing on this screen
                                // changes and the entered values stay for another attempt.
                                LauncherLogger.infoL("LOGIN_ERROR", "Cannot find this user!");
                            }
                        });

                // Hands off to AuthHelper, which decides when and whether the callback above runs.
                authHelper.login(authData);
            }
        });
        menuGroup.addActor(btn);

        // fieldGroup is added after menuGroup, so the inputs are drawn over the login window and
        // get pointer events before it.
        stage.addActor(menuGroup);
        stage.addActor(fieldGroup);
    }
}

/*
 * Shows a fixed notice that a critical launcher update is being installed. It has a dimming
 * overlay, a translucent window, a title and a subtitle inside a 900x700 group centred on the
 * stage. It uses the same layout values as DownloadScreen but has no progress bar, no input
 * handling and no fields. Nothing on it changes after construction.
 */
package com.belsanix.creepycraftlauncher.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.belsanix.creepycraftlauncher.AbstractBaseScreen;
import com.belsanix.creepycraftlauncher.CreepyCraftLauncher;
import com.belsanix.creepycraftlauncher.helpers.SkinManager;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureAssets;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureManager;

public class LauncherUpdateScreen extends AbstractBaseScreen {

    public LauncherUpdateScreen(CreepyCraftLauncher launcher) {
        super(launcher);

        Skin skin = SkinManager.getSkin();

        Group updaterGroup = new Group();
        float groupWidth = 900f;
        float groupHeight = 700f;
        updaterGroup.setSize(groupWidth, groupHeight);
        // The group is centred on the stage; on a 1280x720 stage it lands at (190, 10).
        updaterGroup.setPosition((stage.getWidth() - groupWidth) / 2f, (stage.getHeight() - groupHeight) / 2f);

        TextureRegionDrawable dark = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.DARKNESS);
        Image darkImage = new Image(dark);
        darkImage.setColor(0, 0, 0, 0.5f);
        // As a child of the group, the world-sized overlay starts at the group origin rather than
        // at the stage corner.
        darkImage.setSize(stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        updaterGroup.addActor(darkImage);

        TextureRegionDrawable window = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.LOGIN_WINDOW);
        Image windowImage = new Image(window);
        // The window is scaled from its texture size, width divided by 1.3 and height by 2. The
        // stage-centred x and y are applied inside the group, so the group offset is added to
        // them.
        windowImage.setSize(windowImage.getWidth() / 1.3f, windowImage.getHeight() / 2);
        float x = (stage.getWidth() - windowImage.getWidth()) / 2;
        float y = (stage.getHeight() - windowImage.getHeight()) / 2;
        windowImage.setColor(1, 1, 1, 0.6f);
        windowImage.setPosition(x, y);
        updaterGroup.addActor(windowImage);

        Label.LabelStyle titleStyle = new Label.LabelStyle();
        titleStyle.font = skin.getFont("high");
        titleStyle.fontColor = Color.WHITE;
        Label titleText = new Label("КРИТИЧЕСКОЕ ОБНОВЛЕНИЕ ЛАУНЧЕРА", titleStyle);
        // The title sits 40 units higher than on DownloadScreen, at a fixed offset in group space.
        titleText.setPosition(255, 540);
        updaterGroup.addActor(titleText);

        Label.LabelStyle subtitleStyle = new Label.LabelStyle();
        subtitleStyle.font = skin.getFont("small_high");
        subtitleStyle.fontColor = Color.LIGHT_GRAY;
        Label subtitleText = new Label("Производится установка, пожалуйста, подождите.", subtitleStyle);
        subtitleText.setPosition(215, 490);
        // Align.center positions the text only inside the label's own bounds.
        subtitleText.setAlignment(Align.center);
        updaterGroup.addActor(subtitleText);

        // The group goes on the stage inherited from AbstractBaseScreen, which draws it with the
        // rest of the stage.
        stage.addActor(updaterGroup);
    }
}

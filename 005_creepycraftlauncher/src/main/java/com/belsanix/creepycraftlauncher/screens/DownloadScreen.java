/*
 * Shows the download panel: a dimming overlay, a translucent window, a title, a subtitle, a status
 * label and a progress bar. They all sit in a 900x700 group centred on the stage. As a
 * DownloadProgressListener, the screen receives a status text and a completed fraction. It hands
 * both to the render thread through Gdx.app.postRunnable, because scene2d actors are not
 * thread-safe. Only the bar and the label are kept as fields, since onProgress is the only code
 * that changes anything after construction.
 */
package com.belsanix.creepycraftlauncher.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.belsanix.creepycraftlauncher.AbstractBaseScreen;
import com.belsanix.creepycraftlauncher.CreepyCraftLauncher;
import com.belsanix.creepycraftlauncher.helpers.DownloadProgressListener;
import com.belsanix.creepycraftlauncher.helpers.SkinManager;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureAssets;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureManager;

public class DownloadScreen extends AbstractBaseScreen implements DownloadProgressListener {

    private ProgressBar progressBar;
    private Label statusLabel;

    public DownloadScreen(CreepyCraftLauncher launcher) {
        super(launcher);

        Skin skin = SkinManager.getSkin();

        Group menuGroup = new Group();
        float menuWidth = 900;
        float menuHeight = 700;
        menuGroup.setSize(menuWidth, menuHeight);
        // The group is centred. For example, on a 1280x720 stage it sits at (190, 10).
        menuGroup.setPosition((stage.getWidth() - menuWidth) / 2, (stage.getHeight() - menuHeight) / 2);

        TextureRegionDrawable dark = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.DARKNESS);
        Image darkImage = new Image(dark);
        darkImage.setColor(0, 0, 0, 0.5f);
        // The overlay is sized to the viewport world but is a child of the group. Its corner is
        // therefore at the group origin, offset by the group position, not at the stage corner.
        darkImage.setSize(stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        menuGroup.addActor(darkImage);

        TextureRegionDrawable darkness = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.DARKNESS);
        Image darkImage2 = new Image(darkness);
        darkImage2.setColor(0, 0, 0, 0.55f);
        // This strip runs from y 190 to 230 and frames the 20-high bar placed at y 200, leaving 10
        // units above and below.
        darkImage2.setSize(560, 40);
        darkImage2.setPosition(170, 190);
        menuGroup.addActor(darkImage2);

        TextureRegionDrawable window = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.LOGIN_WINDOW);
        Image windowImage = new Image(window);
        // The window is scaled from its texture size: width divided by 1.3 and height by 2. x and
        // y are centred using stage size but applied inside the group, so the group offset is
        // added on top of them.
        windowImage.setSize(windowImage.getWidth() / 1.3f, windowImage.getHeight() / 2);
        float x = (stage.getWidth() - windowImage.getWidth()) / 2;
        float y = (stage.getHeight() - windowImage.getHeight()) / 2;
        windowImage.setColor(1, 1, 1, 0.6f);
        windowImage.setPosition(x, y);
        menuGroup.addActor(windowImage);

        Label.LabelStyle titleStyle = new Label.LabelStyle();
        titleStyle.font = skin.getFont("high");
        titleStyle.fontColor = Color.WHITE;
        Label titleText = new Label("ЗАГРУЗКА", titleStyle);
        // Text positions are fixed offsets in the group's 900x700 space and are not derived from
        // the text width.
        titleText.setPosition(393, 500);
        menuGroup.addActor(titleText);

        Label.LabelStyle subtitleStyle = new Label.LabelStyle();
        subtitleStyle.font = skin.getFont("small_high");
        subtitleStyle.fontColor = Color.LIGHT_GRAY;
        Label subtitleText = new Label("Как только всё скачается, вы сможете начать играть!", subtitleStyle);
        subtitleText.setPosition(192, 460);
        menuGroup.addActor(subtitleText);

        Label.LabelStyle pbtStyle = new Label.LabelStyle();
        pbtStyle.font = skin.getFont("small_high");
        pbtStyle.fontColor = Color.PINK;
        statusLabel = new Label("Скоро начнётся скачивание..", pbtStyle);
        // The status x comes from world width; on a 1280-wide world it is about 426.7 inside the
        // group.
        statusLabel.setPosition(stage.getViewport().getWorldWidth() / 3, 240);
        menuGroup.addActor(statusLabel);

        ProgressBar.ProgressBarStyle barStyle = new ProgressBar.ProgressBarStyle();
        barStyle.background = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.NOTPICKME);
        barStyle.knobBefore = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.PICKME);
        // The range is 0 to 1 in steps of 0.01, so the progress is a fraction. setValue rounds to the
        // step and clamps, so 0.456 shows as 0.46 and 1.5 shows as full.
        progressBar = new ProgressBar(0f, 1f, 0.01f, false, barStyle);
        progressBar.setSize(stage.getWidth() / 1.7f, 20);
        progressBar.setPosition(180, 200);
        // The bar starts empty, until the first onProgress call arrives.
        progressBar.setValue(0f);
        menuGroup.addActor(progressBar);

        stage.addActor(menuGroup);
    }

    @Override
    public void onProgress(String status, float fraction) {
        // onProgress can be called from any thread. Each update runs on the render thread on a
        // later frame, in the order posted, so the last call decides what is shown.
        Gdx.app.postRunnable(() -> {
            progressBar.setValue(fraction);
            statusLabel.setText(status);
        });
    }
}

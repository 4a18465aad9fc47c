/*
 * Builds the settings screen: a dimmed backdrop, a translucent window panel, a grey strip and a
 * text area holding the player's JVM arguments, read through PlayerManager from the game folder.
 * The arguments are read once, while the screen is built, so later changes to the stored settings
 * don't show until a new instance is made. The save button stays hidden until the text area
 * reports a change. Clicking it writes the area's text back through
 * PlayerManager.savePlayerSettings and hides the button again. The back button returns to the main
 * menu by its screen key.
 */
package com.belsanix.creepycraftlauncher.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.belsanix.creepycraftlauncher.AbstractBaseScreen;
import com.belsanix.creepycraftlauncher.CreepyCraftLauncher;
import com.belsanix.creepycraftlauncher.helpers.LauncherScreens;
import com.belsanix.creepycraftlauncher.helpers.SkinManager;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.CreepyCraftFolder;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.player.PlayerManager;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureAssets;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureManager;

public class SettingsScreen extends AbstractBaseScreen
{
	// Инициализация всех главных компонентов экрана
	public SettingsScreen(CreepyCraftLauncher launcher)
	{
		super(launcher);

		LauncherScreens launcherScreens = launcher.getLauncherScreens();
		Skin skin = SkinManager.getSkin();

		Group menuGroup = new Group();

		float menuWidth = 900;
		float menuHeight = 700;

		menuGroup.setSize(menuWidth, menuHeight);
		menuGroup.setPosition((stage.getWidth() - menuWidth) / 2, (stage.getHeight() - menuHeight) / 2);

		TextureRegionDrawable dark = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.DARKNESS);
		Image darkImage = new Image(dark);
		// The darkness texture is tinted black at half opacity and sized to the viewport's world
		// size, starting at menuGroup's origin.
		darkImage.setColor(0f, 0f, 0f, 0.5f);
		darkImage.setSize(stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
		menuGroup.addActor(darkImage);

		TextureRegionDrawable window = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.LOGIN_WINDOW);
		Image windowImage = new Image(window);
		// An Image starts at its drawable's own size, so the panel keeps width / 1.3 and height /
		// 2 of the texture, for example 1040x800 becoming 800x400.
		windowImage.setSize(windowImage.getWidth() / 1.3f, windowImage.getHeight() / 2f);

		// Centred by stage size, but applied as a child of menuGroup, so the point is taken from
		// the group's origin.
		float x = (stage.getWidth() - windowImage.getWidth()) / 2;
		float y = (stage.getHeight() - windowImage.getHeight()) / 2;

		windowImage.setColor(1f, 1f, 1f, 0.6f);
		windowImage.setPosition(x, y);

		menuGroup.addActor(windowImage);

		TextureRegionDrawable field = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.DARKNESS);
		Image fieldImage = new Image(field);
		// Grey strip at 66% opacity drawn behind the arguments text area.
		fieldImage.setColor(0.5f, 0.5f, 0.5f, 0.66f);

		// With a 1280x720 world this gives about 815x144.
		fieldImage.setSize(stage.getViewport().getWorldWidth() / 1.57f, stage.getViewport().getWorldHeight() / 5);

		fieldImage.setPosition(163, 275);

		menuGroup.addActor(fieldImage);

		// Текстуры кнопок
		TextureRegionDrawable btn_up = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_DEFAULT);
		TextureRegionDrawable btn_over = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_HOVER);
		TextureRegionDrawable btn_clicked = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_CLICKED);
		TextureRegionDrawable btn_locked = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_LOCKED);

		TextButton.TextButtonStyle btnStyle = new TextButton.TextButtonStyle();
		btnStyle.up = btn_up;
		btnStyle.over = btn_over;
		btnStyle.down = btn_clicked;
		btnStyle.disabled = btn_locked;

		btnStyle.font = skin.getFont("small_high");
		btnStyle.fontColor = Color.WHITE;

		// Кнопка НАЗАД только на экране настроек
		TextButton backBtn = new TextButton("НАЗАД", btnStyle);

		float prefWidth = backBtn.getPrefWidth();
		float prefHeight = backBtn.getPrefHeight();

		// Same one-eighth by one-twelfth sizing as the main menu buttons.
		backBtn.setSize(prefWidth / 8f, prefHeight / 12f);
		backBtn.setPosition(335, 90);

		backBtn.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				launcherScreens.switchScreen("main_menu");
			}
		});

		menuGroup.addActor(backBtn);

		// Кнопка СОХРАНИТЬ только на экране настроек
		TextButton saveBtn = new TextButton("СОХРАНИТЬ", btnStyle);

		float prefSaveWidth = saveBtn.getPrefWidth();
		float prefSaveHeight = saveBtn.getPrefHeight();

		saveBtn.setSize(prefSaveWidth / 8, prefSaveHeight / 12);
		saveBtn.setPosition(160, 225);
		// Hidden at first; the change listener on the text area is the only place that shows it.
		saveBtn.setVisible(false);

		menuGroup.addActor(saveBtn);

		// Загрузка аргументов игрока из папки Minecraft
		String savedArgs = PlayerManager.playerArgs(CreepyCraftFolder.getMinecraftDir());

		TextField.TextFieldStyle styleA = new TextField.TextFieldStyle();
		styleA.font = skin.getFont("mid_medium");
		styleA.fontColor = Color.CORAL;
		styleA.selection = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.NOTPICKME);
		// The text area needs cursor and selection drawables to draw its caret and highlighted
		// text.
		styleA.cursor = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.PICKME);

		TextArea argsArea = new TextArea("", styleA);

		// A null result shows a placeholder message in the area; if the user edits it and saves,
		// that edited text is what gets written.
		if (savedArgs == null)
		{
			LauncherLogger.warnL("SETTINGS_ARGS", "Args not found!");
			argsArea.setText("Аргументы не найдены!");
		}
		else
		{
			argsArea.setText(savedArgs);
		}

		argsArea.setPosition(170, 320);
		// For a 1280x720 stage this gives about 823x90.
		argsArea.setSize(stage.getWidth() / 1.556f, stage.getHeight() / 8);

		// При изменении аргументов показывается кнопка СОХРАНИТЬ
		argsArea.addListener(new ChangeListener()
		{
			@Override
			public void changed(ChangeEvent event, Actor actor)
			{
				saveBtn.setVisible(true);
			}
		});

		menuGroup.addActor(argsArea);

		// Непосредственная логика кнопки СОХРАНИТЬ
		saveBtn.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				String newArgs = argsArea.getText();
				PlayerManager.savePlayerSettings(newArgs, CreepyCraftFolder.getMinecraftDir());

				LauncherLogger.infoL("SETTINGS_SAVE", "Args saved");
				// Hiding the button again means a new edit is needed before the next save.
				saveBtn.setVisible(false);
			}
		});

		// Заголовок окна
		Label.LabelStyle titleStyle = new Label.LabelStyle();
		titleStyle.font = skin.getFont("high");
		titleStyle.fontColor = Color.WHITE;

		Label titleText = new Label("НАСТРОЙКИ", titleStyle);
		titleText.setPosition(390, 540);
		menuGroup.addActor(titleText);

		// Подзаголовок окна
		Label.LabelStyle subtitleStyle = new Label.LabelStyle();
		subtitleStyle.font = skin.getFont("small_high");
		subtitleStyle.fontColor = Color.LIGHT_GRAY;

		// The newline splits the warning into two centred lines.
		Label subtitleText = new Label("Если вы не разбираетесь в настройках Minecraft,\nто лучше не трогайте здесь ничего!", subtitleStyle);
		subtitleText.setPosition(215, 490);
		subtitleText.setAlignment(Align.center);

		menuGroup.addActor(subtitleText);

		// Ссылка на сайт
		Label.LabelStyle linkStyle = new Label.LabelStyle();
		linkStyle.font = skin.getFont("small_high");
		linkStyle.fontColor = Color.SCARLET;

		Label linkText = new Label("О настройках можете\nузнать здесь!", linkStyle);
		linkText.setPosition(520, 560);
		linkText.setAlignment(Align.center);
		linkText.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent inputEvent, float x, float y)
			{
				// Opens the page in the system browser; the screen stays as it is.
				Gdx.net.openURI("https://www.project-site.example/");
			}
		});

		menuGroup.addActor(linkText);

		Label.LabelStyle argsSt = new Label.LabelStyle();
		argsSt.font = skin.getFont("high");
		argsSt.fontColor = Color.WHITE;

		Label argsTxt = new Label("АРГУМЕНТЫ JVM", argsSt);
		argsTxt.setPosition(370, 420);
		menuGroup.addActor(argsTxt);

		// Добавление всех актёров на экран
		stage.addActor(menuGroup);
	}
}

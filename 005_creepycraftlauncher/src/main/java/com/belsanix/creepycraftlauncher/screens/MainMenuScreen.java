/*
 * Builds the main menu on a centred 900x700 group, with a site link, a caption and four textured
 * buttons: play, settings, profile and exit. The play button moves to the download screen and
 * hands it to LauncherController.startGame. When that future completes, the menu comes back, the
 * play button is disabled and the window is hidden until the controller's process-done future
 * completes. Play and exit both do nothing but log while MinecraftLauncher.isRunning is set.
 * render checks the launcher's pending update on each frame and opens the update dialog once.
 */
package com.belsanix.creepycraftlauncher.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.belsanix.creepycraftlauncher.AbstractBaseScreen;
import com.belsanix.creepycraftlauncher.CreepyCraftLauncher;
import com.belsanix.creepycraftlauncher.helpers.LauncherController;
import com.belsanix.creepycraftlauncher.helpers.LauncherScreens;
import com.belsanix.creepycraftlauncher.helpers.SkinManager;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.MinecraftLauncher;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureAssets;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureManager;
import com.belsanix.creepycraftlauncher.update.data.UpdateData;

// Экран с основной кнопкой "Играть!"
public class MainMenuScreen extends AbstractBaseScreen
{
	/**
	 * Latch that keeps render from opening the update dialog more than once per screen instance;
	 * it is set only after a dialog has been shown.
	 */
	private boolean isDialogShown = false;

	// Инициализация всех главных компонентов экрана
	public MainMenuScreen(CreepyCraftLauncher launcher)
	{
		super(launcher);

		LauncherScreens launcherScreens = launcher.getLauncherScreens();
		Group menuGroup = new Group();

		float menuWidth = 900;
		float menuHeight = 700;

		menuGroup.setSize(menuWidth, menuHeight);
		// Centres the group on the stage, for example x = (1200 - 900) / 2 = 150 and y = (800 -
		// 700) / 2 = 50 on a 1200x800 stage; the result goes negative when the stage is smaller
		// than 900x700.
		menuGroup.setPosition((stage.getWidth() - menuWidth) / 2, (stage.getHeight() - menuHeight) / 2);

		// Ссылка на сайт
		Label.LabelStyle linkStyle = new Label.LabelStyle();
		linkStyle.font = SkinManager.getSkin().getFont("small_high");
		linkStyle.fontColor = Color.SCARLET;

		Label linkText = new Label("На сайт!", linkStyle);
		// Child positions are relative to menuGroup's origin, not to the stage.
		linkText.setPosition(800, 2);
		linkText.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent inputEvent, float x, float y)
			{
				// Opens the page in the system browser through libGDX's net module; the screen
				// stays as it is.
				Gdx.net.openURI("https://www.project-site.example/");
			}
		});

		menuGroup.addActor(linkText);

		// Заголовок окна
		Label.LabelStyle titleStyle = new Label.LabelStyle();
		titleStyle.font = SkinManager.getSkin().getFont("small_high");
		titleStyle.fontColor = Color.LIGHT_GRAY;

		Label titleText = new Label("CreepyCraft, 2026", titleStyle);
		titleText.setPosition(20, 2);

		menuGroup.addActor(titleText);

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

		btnStyle.font = SkinManager.getSkin().getFont("high");
		btnStyle.fontColor = Color.WHITE;

		// Кнопка ВЫХОД
		TextButton exitBtn = new TextButton("ВЫХОД", btnStyle);

		float prefExitWidth = exitBtn.getPrefWidth();
		float prefExitHeight = exitBtn.getPrefHeight();

		// The button gets one eighth of its preferred width and one twelfth of its preferred
		// height, so a preferred 1600x600 gives 200x50; the other menu buttons use the same
		// ratios.
		exitBtn.setSize(prefExitWidth / 8, prefExitHeight / 12);
		exitBtn.setPosition(330, 50);

		exitBtn.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				// While the game process flag is set, exit only logs a warning and the launcher
				// stays open.
				if (MinecraftLauncher.isRunning)
				{
					LauncherLogger.warnL("LAUNCH_MINECRAFT", "Minecraft is already running!");
					return;
				}

				LauncherLogger.infoL("EXIT_BUTTON", "Exit! Goodbye, World!");
				Gdx.app.exit();
			}
		});

		menuGroup.addActor(exitBtn);

		// Кнопка профиль(на данный момент не рабочая)
		TextButton profileBtn = new TextButton("ПРОФИЛЬ", btnStyle);

		float prefProfileWidth = profileBtn.getPrefWidth();
		float prefProfileHeight = profileBtn.getPrefHeight();

		profileBtn.setSize(prefProfileWidth / 8, prefProfileHeight / 12);
		profileBtn.setPosition(330, 250);

		profileBtn.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				LauncherLogger.infoL("PROFILE_BUTTON", "In work!");
				// The label change and the disabling are permanent for this screen instance, since
				// nothing here enables the button again.
				profileBtn.setText("В разработке!");
				profileBtn.setDisabled(true);
			}
		});

		menuGroup.addActor(profileBtn);

		// Кнопка НАСТРОЙКИ
		TextButton settingsBtn = new TextButton("НАСТРОЙКИ", btnStyle);

		float prefStngsWidth = settingsBtn.getPrefWidth();
		float prefStngsHeight = settingsBtn.getPrefHeight();

		settingsBtn.setSize(prefStngsWidth / 8, prefStngsHeight / 12);
		settingsBtn.setPosition(330, 350);

		settingsBtn.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				// Screens are looked up by string key, so these keys must match the ones
				// registered in LauncherScreens.
				launcherScreens.switchScreen("settings_screen");
			}
		});

		menuGroup.addActor(settingsBtn);

		// Кнопка ИГРАТЬ, при нажатии на которую происходит переход на экран загрузки, а также от этой кнопки зависит
		// логика одновременного создания процессов
		TextButton btn = new TextButton("ИГРАТЬ", btnStyle);

		float prefWidth = btn.getPrefWidth();
		float prefHeight = btn.getPrefHeight();

		btn.setSize(prefWidth / 8, prefHeight / 12);
		btn.setPosition(330, 450);

		btn.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				// Username and token are read at click time, so the values current when the player
				// presses the button are used.
				String username = launcher.getCurrentUsername();
				String launchToken = launcher.getCurrentLaunchToken();

				if (MinecraftLauncher.isRunning)
				{
					LauncherLogger.warnL("LAUNCH_MINECRAFT", "Minecraft is already running!");
					return;
				}

				// Switching comes first, so the download screen is showing while startGame reports
				// to it; the cast below throws ClassCastException if the key maps to another
				// screen type.
				launcherScreens.switchScreen("download_screen");

				// Экран загрузки берётся из уже созданных экранов лаунчера
				DownloadScreen downloadScreen = (DownloadScreen) launcherScreens.getScreen("download_screen");

				// A new controller is made on each click, so getProcessDoneFuture refers to this
				// launch only.
				LauncherController controller = new LauncherController();
				// thenAccept runs only when startGame completes normally, and its result value is
				// ignored; UI work is posted to the render thread so scene2d actors and the window
				// aren't touched from the thread that completes the future.
				controller.startGame(username, downloadScreen, launchToken).thenAccept(result ->
				{
					Gdx.app.postRunnable(() ->
					{
						launcherScreens.switchScreen("main_menu");
						// Play stays disabled and the launcher window stays hidden for as long as
						// the started process runs.
						btn.setDisabled(true);

						launcher.getPlatformServices().hideWindow();

						// Waiting on the process-done future is chained inside the launch
						// callback, so the button is re-enabled and the window shown only after
						// the game has started and then finished.
						controller.getProcessDoneFuture().thenRun(() ->
						{
							Gdx.app.postRunnable(() ->
							{
								btn.setDisabled(false);
								launcher.getPlatformServices().showWindow();
							});
						});
					});
				});
			}
		});

		menuGroup.addActor(btn);

		// Добавление всех актёров на экран
		stage.addActor(menuGroup);
	}

	// Логика рендеринга окна с юпдейтом
	@Override
	public void render(float delta)
	{
		super.render(delta);

		if (!isDialogShown)
		{
			// The launcher is polled and a debug line is logged on each frame until a pending
			// update appears.
			UpdateData pending = launcher.getPendingUpdate();
			LauncherLogger.infoL("UPDATE_DEBUG", "Render checks pending: " + (pending != null));

			if (pending != null)
			{
				showUpdateDialog(pending);
				// Set after the dialog is shown, so choosing "later" does not open it again here,
				// although the launcher still holds the pending update.
				isDialogShown = true;
			}
		}
	}

	// Логика визуализации самого окна с юпдейтом
	private void showUpdateDialog(UpdateData data)
	{
		// Returns without building anything for null data; render already filters out null, so
		// this only guards other calls.
		if (data == null)
		{
			return;
		}

		// Стиль кнопок диалога
		TextureRegionDrawable btn_up = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_DEFAULT);
		TextureRegionDrawable btn_over = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_HOVER);
		TextureRegionDrawable btn_clicked = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_CLICKED);
		TextureRegionDrawable btn_locked = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_LOCKED);

		// Builds the same button style as the constructor, because that style exists only as a
		// local variable there.
		TextButton.TextButtonStyle btnStyle = new TextButton.TextButtonStyle();
		btnStyle.up = btn_up;
		btnStyle.over = btn_over;
		btnStyle.down = btn_clicked;
		btnStyle.disabled = btn_locked;

		btnStyle.font = SkinManager.getSkin().getFont("high");
		btnStyle.fontColor = Color.WHITE;

		Window.WindowStyle dialogStyle = new Window.WindowStyle();
		dialogStyle.background = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.LOGIN_WINDOW);
		dialogStyle.titleFont = SkinManager.getSkin().getFont("small_high");

		// The overridden preferred sizes make pack() below give a fixed 500x300 dialog whatever
		// its contents.
		Dialog dialog = new Dialog("", dialogStyle)
		{
			@Override
			public float getPrefWidth()
			{
				return 500;
			}

			@Override
			public float getPrefHeight()
			{
				return 300;
			}
		};

		Label.LabelStyle dialogTextStyle = new Label.LabelStyle();
		dialogTextStyle.font = SkinManager.getSkin().getFont("small_high");
		dialogTextStyle.fontColor = Color.OLIVE;

		Label dialogText = new Label("Доступно обновление!", dialogTextStyle);
		dialogText.setPosition(250, 200);
		dialogText.setAlignment(Align.center);

		// colspan(2) lets the label span the two button cells added on the next row, and row()
		// ends the label's row.
		dialog.getContentTable().add(dialogText).colspan(2).expand().center().row();

		// сам процесс обновления
		TextButton updateBtn = new TextButton("Обновить", btnStyle);
		updateBtn.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				// Starts the update and then clears the launcher's pending update, so
				// getPendingUpdate returns null afterwards.
				launcher.startUpdateProcess(data);
				launcher.setPendingUpdate(null);
			}
		});

		dialog.getContentTable().add(updateBtn).size(200, 50).pad(10);

		// Кнопка ПОЗЖЕ просто закрывает диалог
		TextButton laterBtn = new TextButton("Позже", btnStyle);
		laterBtn.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				// Only hides the dialog; the pending update stays set in the launcher.
				dialog.hide();
			}
		});

		dialog.getContentTable().add(laterBtn).size(200, 50).pad(10);

		dialog.pack();

		// ещё вот тут вызыается стейдж, в который уже передаётся сам диалог
		dialog.show(stage);
		// Keeps the dialog drawn above menuGroup and every other stage actor.
		dialog.toFront();
	}
}

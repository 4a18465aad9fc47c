/*
 * Shows the incoming match's map thumbnail and its localized map and mode names, then hands the
 * session and match start to a new GameScreen. The constructor builds the widgets, show starts the
 * match music, and updateScreen fades in the background and switches screens after enough frames and time
 * have passed.
 */
package com.bravobex.game.menu;

import com.bravobex.game.MainGame;
import com.bravobex.game.data.MapInfo;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import com.bravobex.game.ui.widget.Atlas;
import com.bravobex.game.ui.widget.BaseScreen;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.widget.Widget;

/** Pre-match loading screen showing the map and mode; switches to the
 *  game screen after a short delay. */
public class MatchLoadingScreen extends BaseScreen {

	private final Session session;
	private final Network.MatchStart matchStart;
	private final Widget background;
	private int frameCount;
	private float elapsed;

	public MatchLoadingScreen(MainGame game, Session session, Network.MatchStart matchStart) {
		super(game);
		this.session = session;
		this.matchStart = matchStart;
		MapInfo info = MapInfo.of(matchStart.map);
		background = loadWidget("LoadingUI/Background");
		Atlas mapAtlas = ui.getSprite("Map");
		// A missing atlas or region leaves the layout's default background image.
		Atlas.Entry thumbnail = mapAtlas == null ? null : mapAtlas.find(info.image);
		if (thumbnail != null) {
			background.child("BG").region = thumbnail.frames.first().region;
		}
		Widget nameWidget = loadWidget("LoadingUI/MapName");
		nameWidget.setChildText("Name", Localizer.get(info.nameKey));
		nameWidget.setChildText("Mode", Localizer.get(MapInfo.modeName(matchStart.mode)));
		nameWidget.layout();
		loadWidget("LoadingUI/Minimap").visible = false;
		loadWidget("LoadingUI/LoadingText").layout();
	}

	@Override
	public void show() {
		super.show();
		game.stopMusic();
		game.soundPlayer.playSound("mus_mp_match_starts");
	}

	@Override
	protected boolean isFinished() {
		return "loading".equals(MainGame.loginUser) && elapsed > 0.35f;
	}

	@Override
	protected void updateScreen(float delta) {
		elapsed += delta;
		// The background fades from 0 to 0.85 alpha over the first third of a second; at 0.1 s it
		// is 0.255.
		background.child("BG").alpha = Math.min(1f, elapsed * 3f) * 0.85f;
		// Requires at least four updateScreen calls as well as 0.45 s, so one long first frame cannot skip
		// the screen. This screen disposes itself only after the switch.
		if (++frameCount > 3 && elapsed > 0.45f) {
			GameScreen screen = new GameScreen(game, session, matchStart);
			game.setScreen(screen);
			dispose();
		}
	}
}

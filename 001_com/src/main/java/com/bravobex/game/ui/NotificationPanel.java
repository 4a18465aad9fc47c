/*
 * Friend notices shown over any screen: each notice slides in at the top right, stays four seconds
 * and fades out; up to three are stacked. update draws them with its own begin/end after the screen.
 * The last room invite is kept with its time, so the main menu can offer to join it.
 */
package com.bravobex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.ui.widget.UiContext;

/** Avisos de amizade sobre qualquer tela. */
public class NotificationPanel {
	private static final float SHOW_TIME = 4f, WIDTH = 260f, HEIGHT = 40f;

	private final Array<String> texts = new Array<>();
	private final com.badlogic.gdx.utils.FloatArray ages = new com.badlogic.gdx.utils.FloatArray();
	/** The last room invite and when it came (System.currentTimeMillis). */
	public AccountNetwork.FriendNotice invite;
	public long inviteTime;

	public void add (AccountNetwork.FriendNotice notice) {
		String nick = notice.nick;
		switch (notice.kind) {
		case AccountNetwork.NOTICE_ACCEPTED:
			texts.add(Language.localize(nick + " aceitou sua amizade", nick + " accepted your friend request"));
			break;
		case AccountNetwork.NOTICE_INVITE:
			invite = notice;
			inviteTime = System.currentTimeMillis();
			texts.add(Language.localize(nick + " chama para " + notice.room, nick + " invites you to " + notice.room));
			break;
		case AccountNetwork.NOTICE_CLAN:
			texts.add(Language.localize("Cl\u00e3 " + notice.room + ": " + nick, "Clan " + notice.room + ": " + nick));
			break;
		default:
			texts.add(Language.localize("Pedido de amizade: ", "Friend request: ") + nick);
		}
		ages.add(0f);
		if (texts.size > 3) {
			texts.removeIndex(0);
			ages.removeIndex(0);
		}
	}

	public void update (UiContext ui, float delta) {
		for (int i = texts.size - 1; i >= 0; i--) {
			ages.incr(i, delta);
			if (ages.get(i) > SHOW_TIME) {
				texts.removeIndex(i);
				ages.removeIndex(i);
			}
		}
		if (texts.isEmpty()) return;
		ui.batch.setProjectionMatrix(ui.getCombinedMatrix());
		ui.batch.begin();
		BitmapFont font = ui.getFont("Arial");
		for (int i = 0; i < texts.size; i++) {
			float age = ages.get(i);
			// Slides in during the first 0.3 s and fades during the last 0.5 s.
			float slide = Math.min(1f, age / 0.3f), alpha = Math.min(1f, (SHOW_TIME - age) / 0.5f);
			float x = ui.viewWidth - (WIDTH + 10) * slide, y = ui.viewHeight - 80 - i * (HEIGHT + 6);
			ui.batch.setColor(0.1f, 0.12f, 0.14f, 0.9f * alpha);
			ui.batch.draw(ui.whiteRegion, x, y - HEIGHT, WIDTH, HEIGHT);
			ui.batch.setColor(1f, 0.56f, 0f, alpha);
			ui.batch.draw(ui.whiteRegion, x, y - HEIGHT, 4, HEIGHT);
			font.setColor(1, 1, 1, alpha);
			font.draw(ui.batch, texts.get(i), x + 14, y - (HEIGHT - font.getCapHeight()) / 2, WIDTH - 20, -1, false);
		}
		font.setColor(Color.WHITE);
		ui.batch.setColor(Color.WHITE);
		ui.batch.end();
	}
}

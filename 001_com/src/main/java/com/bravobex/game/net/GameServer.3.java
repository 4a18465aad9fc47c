/*
 * Runs the authoritative side of a match over a KryoNet server. Players live in an id-keyed map,
 * and the room moves between lobby, running match and ended match through the state field. When a
 * match ends, endMatch broadcasts the final score and a MatchEnd message carrying each real
 * player's settled rewards, then hands reports to the account and training callbacks; each
 * callback gets nothing unless its room id, mode and sink conditions hold. During play,
 * watchAutoAim and watchKill feed each player's CheatWatch from position trails and kills, and
 * liveCheatCheck reads that tape to kick and ban anyone whose score reaches cheatKickScore. The
 * volatile fields are settings and results that may be read or written from other threads.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.esotericsoftware.kryonet.Server;
import com.bravobex.game.data.Rewards;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.ui.Language;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class GameServer {

	/**
	 * KryoNet's Server takes a 64 KiB write buffer and a 16 KiB object buffer, and no single
	 * serialized message can exceed the object buffer.
	 */
	private final Server server = new Server(64 * 1024, 16 * 1024, new NetGuard.Serialization());

	public volatile int mode;
	public volatile boolean autoAim = true;
	/** anti-trapaça ao vivo: quem atinge esta nota é expulso e banido no meio da partida; 0 = desligado. */
	public volatile int cheatKickScore = 80;
	public volatile boolean dedicated;
	public int bots;
	public int botLevel = -1;
	/** duração mínima (s) para a partida dar recompensa. */
	public int minMatchSeconds = 60;
	/** treino contra bots. */
	public boolean training;
	/** id da sala na conta; sem ele (0) nada é entregue ao callback. */
	public volatile int accountRoomId;
	/**
	 * When true, watchAutoAim and liveCheatCheck both do nothing.
	 */
	public boolean trustClients;
	/** entrega do resultado da partida à conta. */
	public volatile Consumer<AccountNetwork.MatchResult> onMatchResult;
	/** resultado e placar finais da última partida. */
	public volatile int lastWinner;
	public volatile int lastScore1;
	public volatile int lastScore2;
	/** entrega do resultado do treino por bots. */
	public volatile Consumer<AccountNetwork.TrainingResult> onTrainingResult;

	private final IntMap<ServerPlayer> players = new IntMap<>();
	/** 0 = lobby, 1 = em partida, 2 = partida encerrada. */
	private volatile int state = 0;
	/**
	 * -1 means no owner. liveCheatCheck skips this id unless the server is dedicated.
	 */
	private int ownerId = -1;
	/**
	 * Entries are trimmed and lowercased with Locale.ROOT, as liveCheatCheck adds them.
	 */
	private final Set<String> bannedNames = new HashSet<>();
	/** IPs banidos, além dos nicks. */
	private final Set<String> bannedAddresses = new HashSet<>();
	private int score1;
	private int score2;
	/** quem saiu durante a partida; entra no relatório da partida. */
	private final Array<AccountNetwork.MatchEntry> leavers = new Array<>();
	/**
	 * Seconds since the match started. Trail sample times, kill times and spawn times are compared
	 * against this same clock.
	 */
	private float matchTime;
	private float endTimer;
	/**
	 * Set back to 0 by reportProgress, even when no report is delivered.
	 */
	private float sinceProgress;
	/** relatório parcial pendente. */
	private boolean progressDirty;

	/**
	 * Works only from state 1, so a second call in the same match does nothing. The winner uses
	 * the encoding read by result(): a team number, the negated id of a player, or 0 or 3 for no
	 * winner.
	 */
	private void endMatch(int winner) {
		if (state != 1) return;
		state = 2;
		endTimer = 8f;

		// The score goes out before MatchEnd. Both use TCP, so clients receive them in that order.
		Network.ScoreUpdate score = score(winner);
		server.sendToAllTCP(score);

		Network.MatchEnd end = new Network.MatchEnd();
		end.winner = winner;
		end.team1 = score1;
		end.team2 = score2;
		end.duration = matchTime;
		end.players = infos();
		// finishRewards settles each player's Rewards. entry() and reportTraining later read those
		// values, so this call must come before the reports.
		end.rewards = finishRewards(winner);
		server.sendToAllTCP(end);
		lastWinner = winner;
		lastScore1 = score1;
		lastScore2 = score2;

		reportMatch();
		reportTraining();
	}

	/**
	 * Settles the finish for every real player in the match. Nothing is granted unless
	 * the match counted (a bot training with a level, or two distinct humans) and lasted
	 * at least minMatchSeconds. Bots are skipped.
	 */
	private Network.PlayerReward[] finishRewards(int winner) {
		// In training, for example, bots=3 with botLevel=1 counts, but botLevel=-1 does not.
		// Outside training, two nicks that differ only in case or surrounding spaces count as one
		// human.
		boolean pvp = training ? bots > 0 && botLevel >= 0 : distinctHumans() >= 2;
		// With minMatchSeconds 60, a match at matchTime 59.9 grants nothing even if it counted.
		boolean any = pvp && matchTime >= minMatchSeconds;
		Array<Network.PlayerReward> rewards = new Array<>();
		for (ServerPlayer p : players.values()) {
			if (p.info.bot || !p.inMatch) continue;
			// A cleared Rewards still yields an entry, so every real player in the match receives
			// a PlayerReward.
			if (!any) p.rewards.clear();
			else p.rewards.settle(result(p, winner), mode);
			rewards.add(p.rewards.toReward(p.info.id));
		}
		return rewards.toArray(Network.PlayerReward.class);
	}

	/** 1 = venceu, 2 = perdeu, 0 para vencedor 0 ou 3. Vencedor negativo é o id de um jogador. */
	private static int result(ServerPlayer p, int winner) {
		if (winner == 0 || winner == 3) return 0;
		// With winner 2, players on team 2 get 1. With winner -7, only the player with id 7 gets
		// 1.
		boolean mine = winner > 0 ? p.info.team == winner : -winner == p.info.id;
		return mine ? 1 : 2;
	}

	private void reportMatch() {
		Consumer<AccountNetwork.MatchResult> sink = onMatchResult;
		// A room id of 0 or less disables account reports completely.
		if (accountRoomId <= 0 || sink == null) return;
		sink.accept(matchResult(false));
	}

	/** relatório parcial durante a partida: sem MVP e sem vitória/derrota. */
	private void reportProgress() {
		// The timer and the dirty flag reset before the early return, so an undeliverable report
		// still restarts the interval.
		sinceProgress = 0;
		progressDirty = false;
		Consumer<AccountNetwork.MatchResult> sink = onMatchResult;
		// Training matches never send partial reports.
		if (accountRoomId <= 0 || sink == null || training) return;
		sink.accept(matchResult(true));
	}

	private AccountNetwork.MatchResult matchResult(boolean progress) {
		AccountNetwork.MatchResult r = new AccountNetwork.MatchResult();
		r.roomId = accountRoomId;
		r.duration = (int) matchTime;
		r.progress = progress;
		Array<AccountNetwork.MatchEntry> entries = new Array<>();
		// The MVP is computed only for the final report.
		ServerPlayer mvp = progress ? null : mvp();
		for (ServerPlayer p : players.values()) {
			// Players who left are no longer inMatch here. They enter the report through the
			// leavers list appended below.
			if (!p.inMatch) continue;
			AccountNetwork.MatchEntry e = entry(p, false);
			fillWatch(e, p, !progress);
			e.mvp = p == mvp;
			// Partial reports always carry result 0, whatever the rewards currently hold.
			if (progress) e.result = 0;
			entries.add(e);
		}
		entries.addAll(leavers);
		r.entries = entries.toArray(AccountNetwork.MatchEntry.class);
		return r;
	}

	/** entrega o resultado do treino por bots — um só, o do primeiro humano. */
	private void reportTraining() {
		reportTraining(false);
	}

	/**
	 * With quit set, xp, coins and result are all zeroed, while kills, deaths and headshots are
	 * kept.
	 */
	private void reportTraining(boolean quit) {
		Consumer<AccountNetwork.TrainingResult> sink = onTrainingResult;
		if (!training || bots <= 0 || botLevel < 0 || sink == null) return;
		// Returns after the first non-bot in IntMap iteration order, so at most one result is
		// delivered. That player is not required to be inMatch.
		for (ServerPlayer p : players.values()) {
			if (p.info.bot) continue;
			AccountNetwork.TrainingResult r = new AccountNetwork.TrainingResult();
			r.duration = (int) matchTime;
			r.kills = p.info.kills;
			r.deaths = p.info.deaths;
			r.headshots = p.info.headshots;
			r.result = p.rewards.result;
			r.xp = p.rewards.xp();
			r.coins = p.rewards.coins();
			r.bots = bots;
			r.botLevel = botLevel;
			r.stars = p.stars;
			if (quit) {
				r.quit = true;
				r.coins = 0;
				r.xp = 0;
				r.result = 0;
			}
			sink.accept(r);
			return;
		}
	}

	/** quantos humanos distintos (por nick) jogaram a partida, contando quem saiu. */
	private int distinctHumans() {
		Set<String> names = new HashSet<>();
		for (ServerPlayer p : players.values()) {
			if (p.info.bot || !p.inMatch) continue;
			// toLowerCase() without a locale uses the default locale here, unlike the Locale.ROOT
			// used for bans.
			if (p.info.name != null) names.add(p.info.name.trim().toLowerCase());
		}
		for (AccountNetwork.MatchEntry l : leavers) {
			if (l.nick != null) names.add(l.nick.trim().toLowerCase());
		}
		return names.size();
	}

	/** Detecta mira travada: o yaw segue a posição passada de um alvo em curva rápida
	 *  com atraso constante. Tempo travado suficiente conta uma sequência na fita. */
	private void watchAutoAim(ServerPlayer me, float dt) {
		// Every exit condition clears the lock state, so a lock never survives a death, the end of
		// the match, or a switch to allowed auto-aim.
		if (autoAim || trustClients || me.info.bot || me.connection == null || !me.inMatch || !me.state.alive || state != 1) {
			me.lockTime = 0;
			me.lockTarget = -1;
			me.lockCounted = false;
			return;
		}
		float eyeX = me.state.x;
		float eyeZ = me.state.z;
		float yaw = me.state.yaw;
		// If the remembered target has left, get returns null and a fresh search runs below.
		ServerPlayer last = me.lockTarget < 0 ? null : players.get(me.lockTarget);
		if (last != null && lockCandidate(me, last)) {
			// The target counts as turning sharply when it sweeps across the view at 8 to 30
			// degrees per second.
			boolean sharpTurn = screenTurn(eyeX, eyeZ, last.trail) >= LOCK_MIN_TURN && screenTurn(eyeX, eyeZ, last.trail) <= LOCK_MAX_TURN;
			// Stable tracking means the yaw lies within 0.5 degrees of where the target stood
			// lockLag seconds ago.
			boolean stableTrack = trailAt(last.trail, matchTime - me.lockLag, lockPos)
					&& Math.abs(angleDiff(yaw, yawTo(eyeX, eyeZ, lockPos.x, lockPos.z))) <= LOCK_DEGREES;
			if (stableTrack) {
				// Lock time grows only during sharp turns, so following a slow or straight-moving
				// target never builds a streak.
				if (sharpTurn) me.lockTime += dt;
				float lag = trailLag(eyeX, eyeZ, yaw, last.trail);
				// A new lag estimate is accepted only within 0.05 s of the current one, and the
				// current value then moves 10% toward it. For example, 0.10 and 0.14 give 0.104.
				if (lag >= 0 && Math.abs(lag - me.lockLag) < 0.05f) me.lockLag += (lag - me.lockLag) * 0.1f;
				// Each lock counts at most one streak, because lockCounted stays true until the
				// lock is reset.
				if (me.lockTime >= LOCK_MIN_SECONDS && !me.lockCounted) {
					me.lockCounted = true;
					me.watch.lockStreaks++;
				}
				return;
			}
			// Losing the track while the target moves slowly keeps the candidate and its time.
			// Losing it during a sharp turn drops the lock and starts a new search.
			if (!sharpTurn) return;
		}
		me.lockTime = 0;
		me.lockTarget = -1;
		me.lockCounted = false;
		boolean hostile = Network.teams(mode);
		// The first target in iteration order that turns within the band and matches some lag
		// becomes the candidate, with lockTime starting from 0. A separate iterator is used
		// because libGDX's values() reuses a single iterator.
		for (ServerPlayer target : new IntMap.Values<>(players)) {
			if (target == me || (hostile && target.info.team == me.info.team) || !lockCandidate(me, target)) continue;
			float turn = screenTurn(eyeX, eyeZ, target.trail);
			if (turn < LOCK_MIN_TURN || turn > LOCK_MAX_TURN) continue;
			float lag = trailLag(eyeX, eyeZ, yaw, target.trail);
			if (lag < 0) continue;
			me.lockTarget = target.info.id;
			me.lockLag = lag;
			return;
		}
	}

	private final Vector3 lockPos = new Vector3();
	static final float LOCK_DEGREES = 0.5f;
	static final float LOCK_MIN_TURN = 8f;
	static final float LOCK_MAX_TURN = 30f;
	static final float LOCK_MIN_SECONDS = 0.6f;
	private static final float MELEE_MAX_DISTANCE = 3f;
	private static final float BOT_SHOT_RANGE = 300f;

	private static boolean lockCandidate(ServerPlayer me, ServerPlayer target) {
		// Twelve samples are required because screenTurn reads the tenth-newest one. Distance is
		// horizontal only, since both y values are passed as 0, and must lie between 3 and 60.
		if (!target.inMatch || !target.state.alive || target.trail.count() < 12) return false;
		float dist = Vector3.dst(me.state.x, me.state.z, 0, target.state.x, target.state.z, 0);
		return dist >= 3f && dist <= 60f;
	}

	/** velocidade angular (graus/s) com que o alvo cruza a visão, nas últimas amostras da trilha. */
	private static float screenTurn(float eyeX, float eyeZ, Trail trail) {
		// Index 0 is the newest sample and index 9 an older one. If the bearing changes 3 degrees
		// over 0.2 s, the turn rate is 15 degrees per second, which is inside the band.
		int recent = trail.index(0), old = trail.index(9);
		float elapsed = trail.time[recent] - trail.time[old];
		// Zero or negative elapsed time returns 0, which avoids a division by zero and never
		// passes LOCK_MIN_TURN.
		if (elapsed <= 0) return 0;
		return Math.abs(angleDiff(yawTo(eyeX, eyeZ, trail.x[recent], trail.z[recent]),
				yawTo(eyeX, eyeZ, trail.x[old], trail.z[old]))) / elapsed;
	}

	/** posição interpolada da trilha no instante dado; false se fora da trilha. */
	private static boolean trailAt(Trail trail, float time, Vector3 out) {
		// The walk goes from newest to oldest, so time[a] is at least time[b] in each pair.
		for (int i = 0; i + 1 < trail.count(); i++) {
			int a = trail.index(i), b = trail.index(i + 1);
			// A time at or after the newest sample takes the newest position, but only counts if
			// it is less than 0.1 s past that sample.
			if (i == 0 && time >= trail.time[a]) {
				out.set(trail.x[a], trail.y[a], trail.z[a]);
				return time - trail.time[a] < 0.1f;
			}
			if (time <= trail.time[a] && time >= trail.time[b]) {
				// f runs from 0 at the newer sample to 1 at the older one. For samples at 10.0 and
				// 9.8 with time 9.9, f is 0.5.
				float span = trail.time[a] - trail.time[b], f = span <= 0 ? 0 : (trail.time[a] - time) / span;
				out.set(trail.x[a] + (trail.x[b] - trail.x[a]) * f,
						trail.y[a] + (trail.y[b] - trail.y[a]) * f,
						trail.z[a] + (trail.z[b] - trail.z[a]) * f);
				return true;
			}
		}
		return false;
	}

	/** atraso (s) com que o yaw aponta para um ponto recente da trilha; -1 se nenhum. */
	private float trailLag(float eyeX, float eyeZ, float yaw, Trail trail) {
		for (int i = 0; i + 1 < trail.count(); i++) {
			int a = trail.index(i), b = trail.index(i + 1);
			// Only samples from the last LOCK_MIN_SECONDS are tried.
			if (matchTime - trail.time[a] > LOCK_MIN_SECONDS) break;
			float start = yawTo(eyeX, eyeZ, trail.x[a], trail.z[a]);
			float span = angleDiff(yawTo(eyeX, eyeZ, trail.x[b], trail.z[b]), start);
			float current = angleDiff(yaw, start);
			// f is the fraction of the bearing change from sample a to sample b that the yaw has
			// covered. A near-zero span is treated as 0 to avoid division.
			float f = Math.abs(span) < 0.0001f ? 0 : current / span;
			// A 5% overshoot is allowed at either end, but the clamped remaining error must stay
			// within LOCK_DEGREES.
			if (f < -0.05f || f > 1.05f || Math.abs(current - MathUtils.clamp(f, 0, 1) * span) > LOCK_DEGREES) continue;
			// The result is how long ago the matched point was. With matchTime 20, samples at 19.9
			// and 19.8, and f 0.5, the lag is 0.15.
			return matchTime - (trail.time[a] + (trail.time[b] - trail.time[a]) * MathUtils.clamp(f, 0, 1));
		}
		return -1;
	}

	private static float yawTo(float eyeX, float eyeZ, float targetX, float targetZ) {
		// Both deltas are negated, so yaw 0 faces toward -Z. The result is in degrees.
		return MathUtils.atan2(-(targetX - eyeX), -(targetZ - eyeZ)) * MathUtils.radiansToDegrees;
	}

	private static float angleDiff(float from, float to) {
		// Wraps the difference into -180 to 180, which also handles Java's negative remainder.
		// From 170 to -170 gives -20, and from -170 to 170 gives 20.
		return ((from - to) % 360f + 540f) % 360f - 180f;
	}

	/** Anti-trapaça ao vivo: quem atinge cheatKickScore é expulso e banido (nick e IP não local)
	 *  no meio da partida. O dono da sala só é verificado em servidor dedicado. */
	private void liveCheatCheck() {
		// A threshold of 0 or less, trusted clients, or any state other than a running match turns
		// the check off.
		if (cheatKickScore <= 0 || trustClients || state != 1) return;
		// The loop uses its own iterator because killedBy iterates the same map inside it, and
		// libGDX's values() reuses one iterator.
		for (ServerPlayer p : new IntMap.Values<>(players)) {
			if (p.info.bot || p.connection == null || !p.inMatch) continue;
			if (p.info.id == ownerId && !dedicated) continue;
			CheatWatch.Report r = p.watch.report((int) matchTime, p.info.kills, p.info.deaths, p.info.headshots, killedBy(p));
			if (r.score < cheatKickScore) continue;
			log("ANTI-TRAPACA: " + p.info.name + " tirado da partida (nota " + r.score + "): "
					+ r.notes.toString().replace('\n', ';'));
			// The name is trimmed and lowercased with Locale.ROOT, in the same form as the other
			// banned nicks.
			bannedNames.add(p.info.name.trim().toLowerCase(Locale.ROOT));
			InetSocketAddress a = p.connection.getRemoteAddressTCP();
			// Local connections get only the nick ban. Their address is never added.
			if (a != null && a.getAddress() != null && !isLocal(p.connection)) bannedAddresses.add(a.getAddress().getHostAddress());
			disconnect(p, Language.localize(
					"Você foi removido pelo anti-trapaça (nota " + r.score + "). Isso fica registrado na sua conta.",
					"You were removed by the anti-cheat (score " + r.score + "). This is recorded on your account."));
		}
	}

	/** testes: coloca um jogador na posição dada e limpa a trilha. */
	void placeForTest(int id, float x, float y, float z) {
		ServerPlayer p = players.get(id);
		if (p == null) return;
		p.state.x = x; p.state.y = y; p.state.z = z;
		// Clearing the trail makes lockCandidate reject this player until 12 new samples arrive.
		p.clientTime = -1; p.trail.clear();
	}

	/** testes: a velocidade máxima aplicada ao jogador. */
	float maxSpeedOf(int id) {
		ServerPlayer p = players.get(id);
		return p == null ? 0 : maxSpeed(p);
	}

	/** testes: a fita de anti-trapaça do jogador. */
	CheatWatch watchOf(int playerId) {
		ServerPlayer p = players.get(playerId);
		return p == null ? null : p.watch;
	}

	private void watchKill(ServerPlayer killer, ServerPlayer victim, int weapon, boolean headshot) {
		CheatWatch.Kill k = new CheatWatch.Kill();
		k.time = matchTime;
		k.victim = victim.info.name;
		k.victimBot = victim.info.bot;
		Weapon w = Weapon.byId(weapon);
		// An unknown weapon id is recorded as its number in text.
		k.weapon = w == null ? String.valueOf(weapon) : w.name;
		k.distance = Vector3.dst(killer.state.x, killer.state.y, killer.state.z,
				victim.state.x, victim.state.y, victim.state.z);
		k.headshot = headshot;
		// The flick is measured over a 0.2 s window ending at the kill. victimAlive is the number
		// of seconds the victim had been alive since spawning.
		k.flick = killer.watch.flick(matchTime, killer.state.yaw, killer.state.pitch, 0.2f);
		k.victimAlive = matchTime - victim.spawnTime;
		killer.watch.kill(k);
	}

	/** quantas vezes cada outro humano matou este jogador, por nick. */
	private Map<String, Integer> killedBy(ServerPlayer p) {
		Map<String, Integer> out = new HashMap<>();
		for (ServerPlayer q : new IntMap.Values<>(players)) {
			if (q == p || q.info.bot || q.info.name == null) continue;
			Integer n = q.watch.victims.get(p.info.name);
			if (n != null) out.put(q.info.name, n);
		}
		return out;
	}

	/**
	 * Bots get no suspicion data. Only final reports carry the kill log, capped at 80 entries.
	 */
	private void fillWatch(AccountNetwork.MatchEntry e, ServerPlayer p, boolean finalReport) {
		if (p.info.bot) return;
		CheatWatch.Report r = p.watch.report((int) matchTime, p.info.kills, p.info.deaths, p.info.headshots, killedBy(p));
		e.suspicion = r.score;
		e.cheatNotes = r.notes.length() == 0 ? null : r.notes.toString();
		e.cheatCounters = p.watch.counters();
		if (finalReport) e.killLog = p.watch.killList(80);
	}

	private AccountNetwork.MatchEntry withWatch(AccountNetwork.MatchEntry e, ServerPlayer p) {
		fillWatch(e, p, true);
		return e;
	}

	/**
	 * When left is true, result, xp, coins and bomb actions are zeroed, but combat counters are
	 * kept. weaponKills is cloned so later kills do not change an entry already stored.
	 */
	private static AccountNetwork.MatchEntry entry(ServerPlayer p, boolean left) {
		AccountNetwork.MatchEntry e = new AccountNetwork.MatchEntry();
		e.nick = p.info.name;
		e.bot = p.info.bot;
		e.left = left;
		e.kills = p.info.kills;
		e.playerKills = p.playerKills;
		e.deaths = p.info.deaths;
		e.headshots = p.info.headshots;
		e.weaponKills = p.weaponKills.clone();
		e.playerHeadshots = p.playerHeadshots;
		e.dominating = p.dominating;
		e.result = left ? 0 : p.rewards.result; // quem saiu não ganha nada
		e.xp = left ? 0 : p.rewards.xp();
		e.coins = left ? 0 : p.rewards.coins();
		e.bombActions = left ? 0 : p.rewards.bombActions();
		e.back = p.back == null ? null : p.back.backItem;
		e.stars = p.stars;
		e.character = p.info.character;
		return e;
	}

	/**
	 * Most kills wins, and ties go to fewer deaths. A full tie keeps the first player in iteration
	 * order. Returns null when no human has a kill.
	 */
	private ServerPlayer mvp() {
		ServerPlayer best = null;
		for (ServerPlayer p : players.values()) {
			if (p.info.bot || p.info.kills <= 0) continue;
			if (best == null || p.info.kills > best.info.kills
					|| (p.info.kills == best.info.kills && p.info.deaths < best.info.deaths)) best = p;
		}
		return best;
	}

	private void rewardKill(ServerPlayer killer, ServerPlayer victim, int weapon, boolean headshot, boolean revenge) {
		// The streak rises before the early return, so kills by bots and kills of bots both extend
		// it.
		killer.streak++;
		if (killer.info.bot || (victim.info.bot && !training)) return;
		Weapon w = Weapon.byId(weapon);

		// Per-player statistics count only human victims. Bot victims give rewards only in
		// training.
		if (!victim.info.bot) {
			killer.playerKills++;
			int cat = weaponKillType(w);
			if (cat >= 0) killer.weaponKills[cat]++;
			if (headshot) killer.playerHeadshots++;
			// dominating increases once, exactly when playerStreak reaches 5, and not again at 6
			// or later.
			if (++killer.playerStreak == 5) killer.dominating++;
		}

		Rewards r = killer.rewards;
		if (w.melee) r.award(5, "Kill by knife");
		else if (w.grenade) r.award(4, "Kill by grenade");
		else r.award(0, "Kill x" + Math.min(Math.max(killer.streak, 1), 6));
		if (headshot) r.award(1, "Headshot");
		if (revenge) r.award(3, "Revenge");
		// Every human who damaged the victim, other than the killer, earns an assist.
		IntSet.IntSetIterator it = victim.damagedBy.iterator();
		while (it.hasNext) {
			ServerPlayer helper = players.get(it.next());
			if (helper != null && helper != killer && !helper.info.bot)
				helper.rewards.award(2, "Assist");
		}
	}

	private static int weaponKillType(Weapon w) {
		if (w == null) return -1;
		// Melee and grenade weapons override the category. The method returns the matching index
		// in WEAPON_KILL_CATEGORIES, or -1 for no match or a null weapon.
		String cat = w.melee ? "Melee" : w.grenade ? "Grenade" : w.category;
		for (int i = 0; i < AccountNetwork.WEAPON_KILL_CATEGORIES.length; i++)
			if (AccountNetwork.WEAPON_KILL_CATEGORIES[i].equals(cat)) return i;
		return -1;
	}

	/** bots saem e todos voltam ao lobby sem estar prontos. */
	private void backToLobby() {
		state = 0;
		// The loop iterates over an array copy, so removing bots from the map while looping is
		// allowed.
		for (ServerPlayer p : players.values().toArray()) {
			if (p.info.bot) {
				players.remove(p.info.id);
				Network.PlayerLeft left = new Network.PlayerLeft();
				left.id = p.info.id;
				server.sendToAllTCP(left);
			}
			p.info.ready = false;
		}
		sendLobby();
	}

	/** vencedor por mais kills, como -id do jogador; 3 se não há jogadores. */
	private int bestPlayerWinner() {
		ServerPlayer best = null;
		// Bots are included, and ties keep the first player in iteration order. The value 3 for an
		// empty room is one that result() treats as no winner.
		for (ServerPlayer p : players.values()) if (best == null || p.info.kills > best.info.kills) best = p;
		return best == null ? 3 : -best.info.id;
	}

	/** dano da granada cai linearmente até o raio; aliados do lançador são poupados em modos de time. */
	private void explode(ServerPlayer thrower, Network.GrenadeExplode blast) {
		Weapon grenade = Weapon.grenadeWeapon();
		// If no grenade weapon is defined, the explosion does nothing.
		if (grenade == null) return;
		float radius = grenade.blastRadius;
		for (ServerPlayer target : new IntMap.Values<>(players)) {
			// In free-for-all every living player can be hit. In team modes, teammates are spared
			// but the thrower is not.
			if (!target.state.alive
					|| (target != thrower && Network.teams(mode) && target.info.team == thrower.info.team)) continue;
			// Distance is measured to a point 0.9 above the player's y.
			float dist = Vector3.dst(blast.x, blast.y, blast.z, target.state.x, target.state.y + 0.9f, target.state.z);
			if (dist >= radius || !blastReaches(blast, target)) continue;
			// With damage 100, radius 5 and distance 2, the hit is 60. Near the edge the rounded
			// value can reach 0 and is skipped.
			int damage = Math.round(grenade.damage * (1f - dist / radius));
			if (damage > 0) applyDamage(thrower, target, damage, 20000, false);
		}
	}

}

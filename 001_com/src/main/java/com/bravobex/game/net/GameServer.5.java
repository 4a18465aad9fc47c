/*
 * Runs the authoritative match on a KryoNet server, keeping every ServerPlayer (humans and bots)
 * in one id-keyed map that all per-tick logic walks. Each tick, updateBomb advances the round
 * clock and the bomb state machine. When a round is decided, roundWon scores it and either ends
 * the match or starts a five-second gap that later calls startRound. The single bomb message is
 * shared state: every path edits its fields, then sendBomb broadcasts it and restarts the resync
 * countdown. Weapon drops, stars and bot shots are broadcast as they happen, so clients mirror the
 * server's maps.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntMap;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Server;
import com.bravobex.game.bot.BotBrain;
import com.bravobex.game.bot.BotWorld;
import com.bravobex.game.bot.CollisionMesh;
import com.bravobex.game.bot.MeshLoader;
import com.bravobex.game.data.CharacterDef;
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.MapData;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.weapon.AmmoTracker;

/**
 * Servidor autoritativo da partida: vida, morte, rodada, bomba, drops de arma e bots.
 */
public class GameServer {
	/**
	 * The two numbers are KryoNet's write-buffer and object-buffer sizes in bytes, so a single
	 * message must serialize within the object buffer.
	 */
	private final Server server = new Server(65536, 16384, new NetGuard.Serialization());
	/**
	 * Bots are stored here too, under ids from 1000 upward, so every loop over players also sees
	 * bots.
	 */
	private final IntMap<ServerPlayer> players = new IntMap<>();

	/** {@code volatile}: escrito e lido por threads diferentes. */
	private volatile int state = 0;
	/** O dono da sala. */
	private int ownerId = -1;
	/** Modo de jogo da sala. */
	public volatile int mode;
	/** Rodadas vencidas por time, ate {@link #scoreLimit} encerrar o jogo. */
	private int score1, score2;
	/**
	 * Checked in roundWon after each scored round; team 1 is tested first.
	 */
	public int scoreLimit;
	/** Quantos bots entram ao comecar a partida. */
	public int bots;
	/**
	 * Raised by plantBomb and roundWon whenever match progress changes.
	 */
	private boolean progressDirty;

	/** Arma solta no chao, com o tempo que ainda resta ate sumir. */
	private static class Drop {
		/**
		 * This one object is both the broadcast message and the stored record; its id is the key
		 * in drops.
		 */
		final Network.WeaponDrop msg = new Network.WeaponDrop();
		float ttl;
	}

	/** Estrelas no chao: x, y, z e tempo restante. */
	private final IntMap<float[]> stars = new IntMap<>();
	/**
	 * Star ids start at 1 and only increase, so an id is never reused within a server's life.
	 */
	private int nextStarId = 1;
	private final IntMap<Drop> drops = new IntMap<>();
	private int nextDropId = 1;

	/**
	 * One mutable message reused for every bomb update; round 0 means no round is running, and
	 * updateBomb then does nothing.
	 */
	private final Network.BombState bomb = new Network.BombState();
	/**
	 * Positive only during the gap that roundWon sets between rounds.
	 */
	private float roundEndTimer;
	/**
	 * Countdown to the next periodic resend; sendBomb resets it.
	 */
	private float bombSyncTimer;
	/** Quem plantou: recebe o credito da explosao. */
	private int planterId = -1;
	/** Quem soltou a bomba: so a pega de novo depois de se afastar. */
	private int bombDropper = -1;

	/** Posicao de quem comecou a plantar ou desarmar. */
	private final Vector3 actorStart = new Vector3();

	private BotWorld botWorld;
	/** Nivel dos bots; -1 sem nivel escolhido. */
	public int botLevel = -1;
	/**
	 * When true, pick and dropPrimary take ammo counts from the client's message or the player's
	 * own fields instead of the server's per-weapon ammo map.
	 */
	public boolean trustClients;
	/** Debug: item das costas dado a todo bot. */
	public String debugBotBack;
	/**
	 * Progress grows by dt divided by these times. At 60 ticks per second, planting adds 1/180 per
	 * tick and completes after 180 still ticks.
	 */
	public float bombPlantTime = 3.0f;
	public float bombDefuseTime = 5.0f;
	public float bombFuse = 45.0f;

	/**
	 * Avanca a rodada e a bomba. Estados da bomba: 0 carregada, 1 no chao, 2 plantando,
	 * 3 desarmando, 4 plantada, 5 explodiu, 6 desarmada.
	 */
	private void updateBomb (float dt) {
		if (bomb.round == 0) return;
		if (roundEndTimer > 0) { // intervalo entre rodadas
			roundEndTimer-=dt;
			if (roundEndTimer<=0) startRound();
			return;
		}
		// Elimination and time-out are checked first, so a round decided this tick does not also
		// move the bomb.
		if (checkElimination()) return;
		if (roundTimeUp(dt)) return;
		if (mode == 4) { // modo sem bomba: so o relogio de sincronia.
			bombSyncTimer-=dt;
			if (bombSyncTimer <=0) sendBomb();
			return;
		}

		// Marks a change that must reach clients now instead of waiting for the resync timer.
		boolean instant = false;
		ServerPlayer bp = players.get(bomb.carrierId);
		switch (bomb.state) {
			case 0:
				// Carried: the bomb follows its carrier. Planting starts only while holding the
				// action near a zone, and the start position is saved so moving cancels it.
				if (bp != null && bp.state.alive) {
					bombAt(bp);
					if (bp.bombHolding && nearZone(bp)) {
						bomb.state = 2;
						bomb.actorId = bp.info.id;
						bomb.progress = 0;
						actorStart.set(bp.state.x, bp.state.y, bp.state.z);
						instant = true;
					}
				} else if (bp != null) {
					bombHolderGone(bp);
				} else if (dropLost()) instant = true;
				break;
			case 1:
				for (ServerPlayer ps : players.values()) {
					if (!canCarryBomb(ps)) continue;
					boolean near = Vector3.dst(ps.state.x, ps.state.y, ps.state.z, bomb.x, bomb.y, bomb.z) <= 2.6f;
					// The player who dropped the bomb is skipped until they are beyond 2.6 units;
					// then the block is cleared and they can pick it up like anyone else.
					if (ps.info.id == bombDropper) { // quem soltou so volta a pegar depois de se afastar.
						if (!near) bombDropper = -1;
					} else if (near) {
						giveBomb(ps);
						// Returning here skips the sync step at the end of this method.
						return;
					}
				}
				break;
			case 2:
				if (bp == null || !bp.state.alive) {
					if (bp != null) bombHolderGone(bp);
					else if (dropLost()) instant = true;
					break;
				}
				// Any break in holding, stillness or zone contact returns the bomb to carried with
				// its progress lost.
				if (bp.bombHolding && !movedSinceStart(bp) && nearZone(bp)) {
					bombAt(bp);
					bomb.progress+=dt/bombPlantTime;
					if (bomb.progress >=1) { plantBomb(bp); return; }
				} else {
					bomb.state = 0; bomb.actorId = -1; bomb.progress = 0; instant = true;
				}
				break;
			case 3:
				// The fuse keeps running during a defuse, so if timeLeft reaches zero first the
				// bomb explodes.
				bomb.timeLeft-=dt;
				if (bomb.timeLeft<=0) { explodeBomb(); return; }
				ServerPlayer dp = players.get(bomb.actorId);
				if (dp != null && dp.state.alive && dp.bombHolding && !movedSinceStart(dp) && nearBomb(dp)) {
					bomb.progress+=dt/bombDefuseTime;
					if (bomb.progress >=1) {
						if (!dp.info.bot) dp.rewards.award(7, "DeactiveBomb");
						// A finished defuse gives the round to team 1.
						bomb.state = 6; roundWon(1); return;
					}
				} else { bomb.state = 4; bomb.actorId = -1; bomb.progress = 0; instant = true; }
				break;
			case 4:
				bomb.timeLeft-=dt;
				if (bomb.timeLeft<=0) { explodeBomb(); return; }
				for (ServerPlayer ps : players.values()) {
					// The first eligible player in map order who is holding near the bomb becomes
					// the defuser.
					if (canDefuse(ps) && ps.bombHolding && nearBomb(ps)) {
						bomb.state = 3;
						bomb.actorId = ps.info.id;
						bomb.progress = 0;
						actorStart.set(ps.state.x, ps.state.y, ps.state.z);
						instant = true;
						break;
					}
				}
				break;
			default:
				break;
		}
		bombSyncTimer -= dt;
		if (instant || bombSyncTimer <= 0) sendBomb();
	}

	/** Quem entrou atrasado espera a proxima rodada enquanto houver companheiro vivo. */
	private boolean waitsForRound (ServerPlayer ps) {
		// Applies only in round modes, to late joiners, with both teams loaded. Once the round has
		// a winner they always wait; otherwise they wait while any loaded teammate is alive.
		if (!Network.rounds(mode) || !ps.lateJoin || !bothTeamsPresent()) return false;
		if (bomb.roundWinner != 0) return true;
		for (ServerPlayer p : players.values())
			if (p != ps && p.inMatch && !p.loading && p.state.alive && p.info.team == ps.info.team) return true;
		return false;
	}

	/** Os dois times tem alguem em jogo (ja carregado). */
	private boolean bothTeamsPresent () {
		boolean t1 = false, t2 = false;
		for (ServerPlayer p : players.values()) {
			if (!p.inMatch || p.loading) continue;
			if (p.info.team == 1) t1 = true; else if (p.info.team == 2) t2 = true;
		}
		return t1 && t2;
	}

	/** Soldados vivos por time, indexado pelo numero do time. */
	private int[] aliveByTeam () {
		// Length 3 so team numbers 1 and 2 index directly; slot 0 stays unused.
		int[] alive = new int[3];
		for (ServerPlayer p : players.values()) {
			if (p.inMatch && !p.loading && p.state.alive && (p.info.team == 1 || p.info.team == 2)) alive[p.info.team]++;
		}
		return alive;
	}

	private boolean checkElimination () {
		if (bomb.roundWinner != 0 || !bothTeamsPresent()) return false;
		int[] a = aliveByTeam();
		int alive1 = a[1], alive2 = a[2];
		boolean bombArmed = bomb.state == 4 || bomb.state == 3;
		// Losing all of team 1 always ends the round. Losing all of team 2 does not while the bomb
		// is planted or being defused: with 2 versus 0 alive and state 4, the bomb can still
		// explode.
		if (alive1 == 0) { roundWon(2); return true; }
		if (alive2 == 0 && !bombArmed) { roundWon(1); return true; } // bomba armada ainda pode explodir.
		return false;
	}

	private boolean roundTimeUp (float dt) {
		if (bomb.roundWinner != 0) return false;
		// com a bomba armada o relogio da rodada para.
		if (bomb.state == 4 || bomb.state == 3 || !bothTeamsPresent()) return false;
		bomb.roundLeft = Math.max(0, bomb.roundLeft - dt);
		if (bomb.roundLeft > 0) return false;
		// In mode 4, 3 alive versus 1 gives team 1, and 2 versus 2 gives 3, which roundWon scores
		// for nobody. In bomb modes, a time-out always goes to team 1.
		if (mode == 4) { // vence o time com mais vivos; empate da 3.
			int[] a = aliveByTeam();
			roundWon(a[1] > a[2] ? 1 : a[2] > a[1] ? 2 : 3);
		} else roundWon(1);
		return true;
	}

	/** A bomba fica no chao sem portador. */
	private boolean dropLost () {
		// Always returns true, so callers can set instant in the same expression.
		bomb.state = 1; bomb.carrierId = -1; bomb.actorId = -1; bomb.progress = 0;
		return true;
	}

	private void plantBomb (ServerPlayer p) {
		// The carrier is cleared because the bomb now lies on the ground; planterId is kept for
		// the explosion credit.
		bomb.state = 4; bomb.carrierId = -1; bomb.actorId = -1; bomb.progress = 0;
		bomb.timeLeft = bombFuse; bombAt(p);
		planterId = p.info.id;
		if (!p.info.bot) p.rewards.award(6, "ActiveBomb");
		progressDirty = true;
		sendBomb();
	}

	/** Explosao: dano por distancia a quem esta vivo, creditado a quem plantou contra o outro time. */
	private void explodeBomb () {
		bomb.state = 5; bomb.timeLeft = 0; bomb.actorId = -1;
		// The winner is set before any damage, so checkElimination and roundTimeUp treat the round
		// as already decided while the blast kills players.
		bomb.roundWinner = 2;
		sendBomb();
		ServerPlayer planter = players.get(planterId);
		Network.GrenadeExplode blast = new Network.GrenadeExplode();
		blast.x = bomb.x; blast.y = bomb.y; blast.z = bomb.z;
		// A fresh Values iterator keeps this loop independent of libGDX's reused iterator, which
		// other loops over players would reset.
		for (ServerPlayer v : new IntMap.Values<>(players)) {
			if (!v.state.alive) continue;
			// Distance is measured to a point 0.9 above the feet. Damage falls linearly from 200,
			// so at 12 units it is round(200 × 0.6) = 120, and at 30 or more there is none.
			float dist = Vector3.dst(blast.x, blast.y, blast.z, v.state.x, v.state.y + 0.9f, v.state.z);
			if (dist >= 30f || !blastReaches(blast, v)) continue;
			int dmg = Math.round(200f * (1 - dist / 30f));
			if (dmg <= 0) continue;
			// weaponId 20001: bomba.
			applyDamage(planter != null && planter.info.team != v.info.team ? planter : v,
				v, dmg, 20001, false);
			// If the damage ended the match, the state leaves 1 and the blast stops there.
			if (state != 1) return; // a partida acabou.
		}
		roundWon(2);
	}

	/** Fecha a rodada, soma o placar e encerra a partida no limite. */
	private void roundWon (int team) {
		// Clearing every bombHolding flag keeps nobody planting or defusing into the next round.
		bomb.roundWinner = team; bomb.carrierId = -1; bomb.actorId = -1; bomb.progress = 0;
		if (team == 1) score1++; else if (team == 2) score2++;
		progressDirty = true;
		for (ServerPlayer p : players.values()) p.bombHolding = false;
		sendBomb();
		sendScore();
		if (score1 >= scoreLimit) endMatch(1);
		else if (score2 >= scoreLimit) endMatch(2);
		else roundEndTimer = 5.0f;
	}

	/** Manda o estado da bomba; plantando ou desarmando reenvia mais rapido. */
	private void sendBomb () {
		// Planting and defusing resend every 0.1 s so clients can show progress; other states
		// resend every second.
		bombSyncTimer = (bomb.state == 2 || bomb.state == 3) ? 0.1f : 1.0f;
		server.sendToAllTCP(bomb);
	}

	/** Tira spawns sem chao embaixo, sem nunca deixar o mapa sem spawn. */
	private void dropFloatingSpawns (MapData map) {
		if (map.collisionPath == null) return;
		CollisionMesh mesh;
		try {
			mesh = new CollisionMesh(MeshLoader.load(Gdx.files.internal(map.collisionPath)));
		} catch (RuntimeException e) {
			log("colisao de " + map.name + " ilegivel, spawns sem conferir: " + e);
			return;
		}
		// The loop runs backwards so removeIndex does not skip entries.
		for (int i = map.spawns.size - 1; i >= 0; i--) {
			Vector3 sp = map.spawns.get(i).position;
			// Probes down up to 4 units from 1 unit above the spawn. Using !(drop < 4) also
			// rejects a NaN result.
			float drop = mesh.distanceDown(sp.x, sp.y + 1, sp.z, 0, -1, 0, 4);
			if (!(drop < 4)) {
				// Stops removing once a single spawn remains, even if that spawn floats.
				if (map.spawns.size <= 1) return;
				log(map.name + ": spawn sem chao ignorado em " + sp);
				map.spawns.removeIndex(i);
			}
		}
	}

	/** Spawns que estao na malha de navegacao; se nenhum estiver, devolve a lista original. */
	private Array<MapData.SpawnPoint> onNavMesh (Array<MapData.SpawnPoint> spawns) {
		Array<MapData.SpawnPoint> reach = new Array<>();
		for (MapData.SpawnPoint sp : spawns)
			if (botWorld.navMesh.nodeAt(sp.position, null) != 0L) reach.add(sp);
		return reach.isEmpty() ? spawns : reach;
	}

	private void addBots () {
		for (int i = 0; i < bots; i++) {
			ServerPlayer b = new ServerPlayer();
			// Bot ids start at 1000; characters cycle through 1 to 5; levels run 1 to 20. For
			// example, i = 0 gives 4, i = 1 gives 11, i = 2 gives 18 and i = 3 gives 5.
			b.info.id = 1000 + i;
			b.info.name = "Bot " + (i + 1);
			b.info.bot = true;
			b.info.character = 1 + i % 5;
			b.info.level = 1 + (i * 7 + 3) % 20;
			if (debugBotBack != null) { b.wantBack = debugBotBack; applyGear(b); }
			else if (botLevel == 2 && MathUtils.random() < 0.4f) {
				Array<GearItem> smoke = GearItem.available();
				if (smoke.notEmpty()) { b.wantBack = smoke.random().back; applyGear(b); }
			}
			// The default weapon cycles through the list, then is replaced by a random weapon from
			// the level tier when one exists.
			b.info.weapon = Weapon.all().get(i % Weapon.all().size).id;
			Array<Weapon> doTier = botLevel >= 0 ? Weapon.forLevel(botLevel) : null;
			if (doTier != null && doTier.notEmpty()) b.info.weapon = doTier.random().id;
			ServerPlayer lider = players.get(ownerId);
			if (!Network.teams(mode)) b.info.team = 0;
			else if (botWorld != null) b.info.team = smallerTeam();
			else b.info.team = lider != null ? (3 - lider.info.team) : smallerTeam();
			b.state.id = b.info.id;
			b.primary = b.loadoutPrimary = b.info.weapon;
			// A brain and ammo tracker exist only when botWorld is loaded; movement speeds scale
			// the character stats by 10.
			if (botWorld != null) {
				b.brain = new BotBrain(b, botLevel);
				CharacterDef ch = CharacterDef.byId(b.info.character);
				Weapon w = Weapon.byId(b.info.weapon);
				b.brain.speedX = ch.strafe * 10f;
				b.brain.speedZ = ch.forward * 10f;
				b.brain.range = 1 + w.aimBonus;
				b.gun = new AmmoTracker(w);
			}
			players.put(b.info.id, b);
			server.sendToAllTCP(b.info);
		}
	}

	/** Arma mostrada do loadout; sem uma valida, a primeira da lista. */
	private static int shownWeapon (Network.SelectLoadout c) {
		int want = c.shown != 0 ? c.shown : c.primary;
		// An id that Weapon.byId maps to a different id counts as unknown. Shown 0 and primary 0
		// also fall back to the first weapon.
		return want == 0 || Weapon.byId(want).id != want ? Weapon.all().first().id : want;
	}

	/** So arma de fogo comum pode ser solta no chao. */
	private static boolean isGun (int weapon) {
		int type = Weapon.kindOf(weapon);
		// Only kinds 1 to 9999 qualify, and special weapons and tools are excluded.
		if (type <= 0 || type >= 10000) return false;
		Weapon w = Weapon.byId(weapon);
		return !w.isSpecial && !w.isTool && w.id == weapon;
	}

	/** Solta a arma principal com a municao que ela tinha. */
	private void dropPrimary (ServerPlayer p) {
		if (!canUse(p, p.primary)) return;
		// Ammo comes from the bot's tracker; for humans without trusted clients, from the server's
		// ammo map, where a missing entry becomes -1 and so a full drop.
		int mag = p.gun != null ? p.gun.magAmmo : p.primaryMagazine;
		int res = p.gun != null ? p.gun.reserveAmmo : p.primaryReserve;
		int[] live = p.gun == null && !trustClients ? p.ammo.get(p.primary) : null;
		if (live != null) { mag = live[0]; res = live[1]; }
		else if (p.gun == null && !trustClients) { mag = res = -1; }
		dropWeapon(p.primary, p.state.x, p.state.y, p.state.z, mag, res);
	}

	/** Cria um drop de arma; municao negativa quer dizer cheia. */
	private void dropWeapon (int weapon, float x, float y, float z, int magazine, int reserve) {
		if (!isGun(weapon)) return;
		Weapon w = Weapon.byId(weapon);
		Drop drop = new Drop();
		drop.ttl = 30.0f;
		drop.msg.id = nextDropId++;
		drop.msg.weapon = weapon;
		drop.msg.x = x;
		drop.msg.y = y;
		drop.msg.z = z;
		drop.msg.yaw = MathUtils.random(360.0f);
		// Counts are clamped to the weapon's capacity; a negative count means a full magazine or
		// reserve.
		drop.msg.magazine = magazine < 0 ? w.magSize : Math.min(magazine, w.magSize);
		drop.msg.reserve = reserve < 0 ? w.reserveSize : Math.min(reserve, w.reserveSize);
		drops.put(drop.msg.id, drop);
		server.sendToAllTCP(drop.msg);
	}

	private void removeDrop (int dropId) {
		// An unknown or already removed id sends nothing.
		if (drops.remove(dropId) == null) return;
		Network.WeaponDropRemoved gone = new Network.WeaponDropRemoved();
		gone.id = dropId;
		server.sendToAllTCP(gone);
	}

	/** Expira drops e estrelas. */
	private void updateDrops (float dt) {
		// The values are copied first because removeDrop deletes from drops during the loop.
		for (Object o : drops.values().toArray()) {
			Drop drop = (Drop)o;
			drop.ttl-=dt;
			if (drop.ttl <=0) removeDrop(drop.msg.id);
		}
		updateStars(dt);
	}

	private void dropStar (ServerPlayer p) {
		int id = nextStarId++;
		float[] s = new float[] {p.state.x, p.state.y, p.state.z, 25.0f};
		stars.put(id, s);
		server.sendToAllTCP(starMsg(id, s));
	}
	private static Network.StarDrop starMsg (int id, float[] s) {
		Network.StarDrop m = new Network.StarDrop();
		m.id = id; m.x = s[0]; m.y = s[1]; m.z = s[2];
		return m;
	}

	/** Estrela some ao expirar ou quando um humano vivo passa perto. */
	private void updateStars (float dt) {
		if (stars.size == 0) return;
		// Keys are copied first because stars are removed inside the loop.
		IntArray keys = stars.keys().toArray();
		for (int i = 0; i < keys.size; i++) {
			int id = keys.get(i);
			float[] s = stars.get(id);
			s[3]-=dt;
			ServerPlayer taker = null;
			if (s[3] >0) for (ServerPlayer ps : players.values()) {
				if (ps.info.bot || !ps.inMatch || !ps.state.alive) continue;
				float dx = ps.state.x - s[0], dz = ps.state.z - s[2];
				// The pickup radius is 1.4 horizontally, with a height gap under 2. At dx 1 and dz
				// 0.9, 1.81 is within 1.96, so the star is taken.
				if (dx * dx + dz * dz <=1.4f * 1.4f && Math.abs(ps.state.y - s[1]) <2) { taker = ps; break; }
			}
			// An expired, untaken star is still removed and announced, with playerId -1.
			if (taker == null && s[3] >0) continue;
			stars.remove(id);
			if (taker != null) taker.stars++;
			Network.StarPicked got = new Network.StarPicked();
			got.id = id;
			got.playerId = taker == null ? -1 : taker.info.id;
			server.sendToAllTCP(got);
		}
	}

	/** Pega um drop: a arma atual vira um drop novo sob os pes. */
	private void pick (Connection c, ServerPlayer p, Network.PickWeapon r) {
		if (Network.meleeOnly(mode)) return;
		Drop drop = drops.get(r.dropId);
		if (drop == null || !p.state.alive) return;
		if (Vector3.dst(p.state.x, p.state.y, p.state.z, drop.msg.x, drop.msg.y, drop.msg.z) >2.01f) return;
		removeDrop(drop.msg.id);
		// The client's named weapon is given up only if it is a gun; otherwise the server's
		// primary is.
		int giveUp = isGun(r.primary) ? r.primary : p.primary;
		int[] live = trustClients ? null : p.ammo.get(giveUp);
		int giveU = trustClients ? r.magazine : live == null ? -1 : live[0];
		int giveR = trustClients ? r.reserve : live == null ? -1 : live[1];
		if (canUse(p, giveUp)) dropWeapon(giveUp, p.state.x, p.state.y, p.state.z, giveU, giveR);
		// The surrendered weapon's ammo is zeroed, so the server's map records it as no longer
		// owned.
		p.ammo.put(giveUp, new int[] {0, 0});      // entregou = nao possui mais.
		p.primary = p.picked = drop.msg.weapon;
		// Resets the hit counter kept for the newly held weapon.
		p.hitsSinceReload.remove(p.primary, 0);
		p.primaryMagazine = drop.msg.magazine;
		p.primaryReserve = drop.msg.reserve;
		Weapon dw = Weapon.byId(drop.msg.weapon);
		p.ammo.put(drop.msg.weapon, new int[] { // municao negativa = cheia.
			drop.msg.magazine < 0 ? dw.magSize : drop.msg.magazine,
			drop.msg.reserve < 0 ? dw.reserveSize : drop.msg.reserve});
		Network.WeaponPicked won = new Network.WeaponPicked();
		won.dropId = drop.msg.id;
		won.weapon = drop.msg.weapon;
		won.magazine = drop.msg.magazine;
		won.reserve = drop.msg.reserve;
		c.sendTCP(won);
	}

	/**
	 * Scratch objects shared by hit tests; hitPoint must be read right after rayHitPlayer, before
	 * the next call overwrites it.
	 */
	private final Vector3 hitPoint = new Vector3(); // preenchido por rayHitPlayer.
	private final BoundingBox hitBox = new BoundingBox();
	private final Ray hitRay = new Ray();
	private static final float ON_PLAYER_REACH = 1.1f;

	/** Arma do bot: recarga, dispersao e tiro com dano contra o primeiro jogador no raio. */
	private void botWeapon (ServerPlayer b, float delta) {
		if (Network.meleeOnly(mode)) return;
		AmmoTracker g = b.gun;
		g.updateAim(delta, b.state.moving);
		g.updateTimers(delta);
		if (g.magAmmo <= 0 && !g.isReloading()) {
			// Refilling the reserve before the reload means a bot's ammo never runs out.
			if (g.reserveAmmo <= 0) g.reserveAmmo = g.weapon.reserveSize; // reserva do bot nunca acaba.
			if (g.startReload(g.weapon.reloadTime)) {
				// Clients are told only when a reload actually starts.
				Network.PlayerAction act = new Network.PlayerAction(); act.playerId = b.info.id; act.type = 1;
				server.sendToAllTCP(act);
			}
		}
		if (!b.brain.shooting || !g.canFire()) return;
		float spread = g.currentSpread();
		g.fire();
		// Eye height is 1.0 when crouched and 1.7 when standing.
		Vector3 origin = new Vector3(b.state.x, b.state.y + (b.state.crouch ? 1.0f : 1.7f), b.state.z);
		Vector3 dir = new Vector3(b.brain.target).sub(origin).nor();
		Vector3 right = new Vector3(dir).crs(Vector3.Y);
		// When aiming straight up or down, the cross product with Y is zero, so X serves as the
		// side axis.
		if (right.isZero(0.0001f)) right.set(Vector3.X);
		right.nor();
		Weapon w = g.weapon;
		// The loop stops mid-volley if a hit ends the match.
		for (int p = 0; p < w.pellets && state == 1; p++) {
			Vector3 pd = new Vector3(dir);
			if (spread >0) {
				float a = MathUtils.random(360.0f);
				// Taking the square root of the random value spreads pellets evenly across the
				// cone instead of bunching them at its center.
				float r = (float)Math.sqrt(MathUtils.random()) * spread;
				pd.rotate(new Vector3(right).rotate(dir, a), r);
			}
			if (p == 0) { // so o primeiro projetil e anunciado.
				Network.ShotFired rosto = new Network.ShotFired();
				rosto.playerId = b.info.id; rosto.weapon = w.id;
				rosto.ox = origin.x; rosto.oy = origin.y; rosto.oz = origin.z;
				rosto.dx = pd.x; rosto.dy = pd.y; rosto.dz = pd.z;
				sendToAllFast(rosto);
			}
			float mapDist = botWorld.tracer.castRay(origin.x, origin.y, origin.z, pd.x, pd.y, pd.z, 300);
			ServerPlayer victim = null;
			boolean head = false;
			for (ServerPlayer ps : new IntMap.Values<>(players)) {
				if (ps == b || !ps.state.alive) continue;
				if (Network.teams(mode) && ps.info.team == b.info.team) continue;
				float dist = rayHitPlayer(origin, pd, ps.state);
				// mapDist shrinks with each hit, so the nearest player closer than the wall
				// becomes the victim.
				if (dist >=0 && dist < mapDist) {
					mapDist = dist;
					victim = ps;
					// A hit point within 0.3 of the top of the player's height counts as a
					// headshot.
					head = hitPoint.y > ps.state.y + playerHeight(ps.state) - 0.3f;
				}
			}
			if (victim != null) {
				float curve = w.damageAt(Vector3.dst(b.state.x, b.state.y, b.state.z, victim.state.x, victim.state.y, victim.state.z));
				// Damage falls off with the distance between the two players' positions, with at
				// least 1. A headshot doubles it, so a falloff value of 23.4 becomes round(46.8) =
				// 47.
				int dmg = Math.max(1, Math.round(curve * (head ? 2.0f : 1)));
				applyDamage(b, victim, dmg, w.id, head); // tiro na cabeca dobra o dano.
			}
		}
	}

}

/*
 * Runs the authoritative side of a match: it judges hit claims from clients, applies damage and
 * kills, keeps team and kill scores, spawns players and drives the bomb round. A hit claim goes
 * from hit through a chain of checks, then either to finishHit, which computes damage, or into the
 * shooter's pendingHits list, which pendingHits re-judges until the claim's deadline passes.
 * finishHit passes the damage to applyDamage, which runs armorDamage, sends the result to every
 * client and handles a death through scores, drops, rewards and checkVictory. All bomb methods
 * mutate the single shared bomb message and send it with sendBomb.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.esotericsoftware.kryonet.Server;
import com.bravobex.game.physics.CollisionMesh;
import com.bravobex.game.data.MapData;
import com.bravobex.game.data.MapData.SpawnPoint;
import com.bravobex.game.data.Weapon;
import java.util.Iterator;

public class GameServer {
	/** A hit claim waiting for the aim check to become certain. */
	private static final class PendingHit {
		Network.HitClaim claim;
		Weapon weapon;
		/**
		 * Server-measured distance at claim time, reused when the claim is judged again instead of
		 * measuring anew.
		 */
		float distance;
		/**
		 * Match time in seconds by which the claim must be settled; hit sets it to matchTime +
		 * 0.15.
		 */
		float deadline;
	}

	private CollisionMesh shotMesh;
	/**
	 * Mode 0 adds kills to the team scores, 2 runs the bomb logic and 4 starts rounds without a
	 * bomb; other mode rules go through the Network helpers teams, ffa, rounds and meleeOnly.
	 */
	public volatile int mode;
	/**
	 * Compared with the team score in mode 0 and with the last killer's kills otherwise; round
	 * modes never end on it.
	 */
	public int scoreLimit;
	/** Places bots close behind the owner when they spawn. */
	public boolean botsNearOwner;
	/**
	 * When set, hits skip the shot-credit, aim and headshot checks; the distance, melee range,
	 * reload, fire rate and ammo checks still run.
	 */
	public boolean trustClients;

	/**
	 * KryoNet server with a 65536-byte write buffer and a 16384-byte object buffer, using
	 * NetGuard's serialization.
	 */
	private final Server server = new Server(65536, 16384, new NetGuard.Serialization());
	private final IntMap<ServerPlayer> players = new IntMap<>();
	private MapData level;
	/**
	 * Hit re-judging and voluntary bomb drops act only while this is 1.
	 */
	private volatile int state = 0;
	private int tick;
	/**
	 * -1 means no owner; players.get(-1) then yields null, so botsNearOwner has no effect.
	 */
	private int ownerId = -1;
	private int score1;
	private int score2;
	/**
	 * Match clock in seconds that shot credits, pending-hit deadlines and spawn times are measured
	 * against.
	 */
	private float matchTime;
	private float timeLeft;
	/**
	 * Set back to 5 by every sendScore.
	 */
	private float scoreSyncTimer;
	public boolean training;
	/**
	 * Set on every death.
	 */
	private boolean progressDirty;
	private static class Drop {
		final Network.WeaponDrop msg = new Network.WeaponDrop();
		float ttl;
	}

	/**
	 * Chance that a kill drops a star where the victim died. Training rooms drop them only
	 * when trainingStars is set. 0 disables stars.
	 */
	public float starChance = 0.5f;
	public boolean trainingStars;
	/**
	 * Weapon drops keyed by the id of their drop message; startRound removes all of them.
	 */
	private final IntMap<Drop> drops = new IntMap<>();

	// Bomb round
	private final Network.BombState bomb = new Network.BombState();
	private float roundEndTimer;
	private boolean bombUnclaimed;
	private int planterId = -1;
	/** The player who last dropped the bomb. */
	private int bombDropper = -1;
	/**
	 * Reference position that movedSinceStart compares the player against.
	 */
	private final Vector3 actorStart = new Vector3();

	public float spawnProtectionSeconds = 3.0f;
	public float roundTime = 240.0f;
	public float roundsRoundTime = 120.0f;
	/**
	 * Only whether this is null is checked: it changes the yaw given to bots placed near the
	 * owner.
	 */
	public String debugBotBack;

	/**
	 * Validates a hit claimed by a client against the weapon, range, reload, shot credits,
	 * fire rate, ammo and aim, and applies it once it passes. Every failed check is reported
	 * to the shooter's CheatWatch and the hit is dropped.
	 */
	private void hit(ServerPlayer shooter, Network.HitClaim msg) {
		ServerPlayer target = players.get(msg.targetId);
		// Hits on oneself, from the dead or on the dead are dropped without a report to
		// CheatWatch.
		if (target == null || target == shooter || !shooter.state.alive || !target.state.alive) return;
		// Team-mate hits in team modes are dropped silently as well.
		if (Network.teams(mode) && target.info.team == shooter.info.team) return;

		int weaponId = shooter.info.weapon;
		CheatWatch watch = shooter.watch;
		if (!canUse(shooter, weaponId)) { // you cannot shoot what you do not carry
			watch.reject(CheatWatch.Reject.WEAPON);
			return;
		}
		Weapon w = Weapon.byId(weaponId);
		// Grenade and bomb weapons never score through a hit claim; they return without a report.
		if (w.isGrenade || w.isBomb) return;
		if (Network.meleeOnly(mode) && !w.isMelee) return;
		float distance = Vector3.dst(shooter.state.x, shooter.state.y, shooter.state.z,
			target.state.x, target.state.y, target.state.z);
		// Server and client distance may differ by up to 4: with a measured 10, a claim of 13.5
		// passes and 14.5 fails. NaN or infinite claims always fail.
		if (!Float.isFinite(msg.distance) || Math.abs(distance - msg.distance) > 4f) {
			watch.reject(CheatWatch.Reject.DISTANCE);
			return;
		}
		if (w.isMelee && distance > 3f) { watch.reject(CheatWatch.Reject.MELEE_RANGE); return; }

		// The gun may not fire while it reloads.
		long now = System.nanoTime();
		// Reload blocks only the weapon being reloaded, so a claim made with a different weapon id
		// is not held back here.
		if (!w.isMelee && now < shooter.reloadUntilNanos && weaponId == shooter.reloadWeapon) {
			watch.reject(CheatWatch.Reject.RELOAD);
			return;
		}
		if (!w.isMelee && !trustClients) {
			// A credit must belong to this weapon, be positive and be at most 1 second of match
			// time old; each accepted claim uses up one, before the rate, ammo and aim checks that
			// may still reject it.
			if (shooter.creditWeapon != weaponId || shooter.hitCredits <= 0 || matchTime - shooter.creditTime > 1f) {
				watch.reject(CheatWatch.Reject.NO_SHOT);
				return;
			}
			--shooter.hitCredits;
		}
		// Fire rate is enforced even when clients are trusted.
		if (!shooter.hitRate.take(w, now)) {
			watch.reject(CheatWatch.Reject.RATE);
			return;
		}
		// Hits since the last reload may not exceed one magazine's worth (magazine × pellets, +1).
		if (!w.isMelee) {
			// Example limits: magazine 8 with 1 pellet allows 9 hits, magazine 6 with 8 pellets
			// allows 49; a magazine of 0 counts as 1. The count grows only when the claim passes
			// and spawn clears it.
			int hits = shooter.hitsSinceReload.get(weaponId, 0) + 1;
			if (hits > Math.max(1, w.magazine) * w.pellets + 1) {
				watch.reject(CheatWatch.Reject.AMMO);
				return;
			}
			shooter.hitsSinceReload.put(weaponId, hits);
		}

		if (!trustClients) {
			if (w.isMelee) {
				// Melee claims get one aim test with a limit of 70 and are never parked.
				if (!aimedAt(shooter, target, distance, 70f)) {
					watch.reject(CheatWatch.Reject.AIM);
					return;
				}
			} else {
				// aimCheck's answer decides the path: 2 rejects as a wall hit, 1 applies the hit
				// now, 0 parks the claim.
				int aim = aimCheck(shooter, target, w, distance, false, true);
				if (aim == 2) { watch.reject(CheatWatch.Reject.WALL); return; }
				if (aim == 1) { finishHit(shooter, target, msg, w, distance); return; }
				// Unsure: park the claim and decide again within a short window.
				PendingHit pending = new PendingHit();
				pending.claim = msg;
				pending.weapon = w;
				pending.distance = distance;
				pending.deadline = matchTime + 0.15f;
				shooter.pendingHits.add(pending);
				return;
			}
		}
		// Reached when trustClients is set, or for melee once its aim test passed.
		finishHit(shooter, target, msg, w, distance);
	}

	/** Re-judges claims parked by an unsure aim check; expired ones are rejected. */
	private void pendingHits(ServerPlayer shooter) {
		// After a removal the index steps back, so the element that slid into slot i is not
		// skipped.
		for (int i = 0; i < shooter.pendingHits.size; i++) {
			PendingHit pending = shooter.pendingHits.get(i);
			ServerPlayer target = players.get(pending.claim.targetId);
			// A claim on a missing or dead player, from a dead shooter, or outside state 1 is
			// removed with no report and no damage.
			boolean dead = target == null || !shooter.state.alive || !target.state.alive || state != 1;
			int aim = dead ? 0 : aimCheck(shooter, target, pending.weapon, pending.distance, false, true);
			// The claim expires once matchTime reaches the deadline; for example, a claim parked
			// at 12.00 is dropped from 12.15 on if still unsure.
			boolean expired = !(matchTime < pending.deadline);
			// Only a claim that is still unsure and still in time stays in the list.
			if (!dead && aim == 0 && !expired) continue;
			shooter.pendingHits.removeIndex(i--);
			// An unsure claim that ran out of time reaches the else branch with aim 0 and is
			// reported as AIM.
			if (aim == 1) finishHit(shooter, target, pending.claim, pending.weapon, pending.distance);
			else if (!dead) shooter.watch.reject(aim == 2 ? CheatWatch.Reject.WALL : CheatWatch.Reject.AIM);
			// finishHit can kill and end the match, so once the state leaves 1 the remaining
			// claims are left untouched.
			if (state != 1) return; // a verified hit can end the match
		}
	}

	/** Applies a validated hit: verifies a claimed headshot, tracks pellet hits and deals damage. */
	private void finishHit(ServerPlayer shooter, ServerPlayer target, Network.HitClaim msg, Weapon w, float distance) {
		CheatWatch watch = shooter.watch;
		int weaponId = w.id;
		// Local copy so both headshot tests below read the same value.
		boolean trustClients = this.trustClients;
		// A headshot claim counts only if the aim really reaches the head, unless clients are trusted.
		boolean headshot = msg.headshot && !w.isMelee && (trustClients || aimHits(shooter, target, w, distance, true));
		if (msg.headshot && !w.isMelee && !headshot) watch.reject(CheatWatch.Reject.HEAD);
		++watch.hitsOk;

		// Multi-pellet weapons: count pellet hits per target and remember the first distance.
		if (shooter.pelletWeapon == weaponId && w.pellets > 1) {
			int id = target.info.id;
			shooter.pelletHits.getAndIncrement(id, 0, 1);
			if (!shooter.pelletDist.containsKey(id)) shooter.pelletDist.put(id, nearestDistance(shooter, target));
		}
		// Melee uses heavyDamage or damage as the client chose; guns scale damageAt by 2 on a head
		// hit. Example: damageAt 17.4 on the head gives 34.8, rounded to 35; at least 1 is always
		// dealt.
		int damage = w.isMelee
			? Math.max(1, Math.round(msg.heavy ? w.heavyDamage : w.damage))
			: Math.max(1, Math.round(w.damageAt(distance) * (headshot ? 2f : 1f)));
		applyDamage(shooter, target, damage, weaponId, headshot);
	}

	/**
	 * Splits damage between armor and health by the weapon's penetration against the target's
	 * armor ratio, wears the armor down, and returns the damage that reaches health.
	 */
	private int armorDamage(ServerPlayer target, int damage, int weaponId, boolean head) {
		// Weapon id -2 bypasses armor entirely and leaves it unworn.
		if (weaponId == -2) return damage;
		Weapon w = Weapon.byId(weaponId);
		// An unknown weapon id falls back to a penetration of 0.75.
		float gunPen = w == null ? 0.75f : (head ? w.headPenetration : w.bodyPenetration);
		float pen = gunPen - (head ? target.headArmorRatio : target.armorRatio);
		// Example: damage 40, penetration 0.75 against ratio 0.25 gives 20 to health and 20 to
		// armor; with 15 armor left, the missing 5 moves to health, so health takes 25 and the
		// armor drops to 0.
		float hp = damage * pen;
		float armorDamage = Math.max(0f, damage - hp);
		hp = Math.max(0f, hp);
		float remaining = (head ? target.headArmor : target.armor) - armorDamage;
		if (remaining < 0) {
			hp -= remaining;
			remaining = 0;
		}
		// Extra random wear of up to twice the armor share, never below 0.
		remaining = Math.max(0, remaining - 2f * armorDamage * MathUtils.random());
		if (head) target.headArmor = remaining;
		else target.armor = remaining;
		// Both rounded state values are refreshed whichever armor was hit, so clients always see
		// the current pair.
		target.state.armor = Math.round(target.armor);
		target.state.headArmor = Math.round(target.headArmor);
		return Math.round(hp);
	}

	/**
	 * Applies spawn protection, the back-item bonus and armor, lowers health, tells every client,
	 * and on a death runs the kill path: stats, scores, rewards, drops, streak reset and the
	 * victory check.
	 */
	private void applyDamage(ServerPlayer attacker, ServerPlayer target, int damage, int weaponId, boolean headshot) {
		// A protected target takes nothing and no message is sent.
		if (target.spawnProtection > 0f) return; // spawn protection
		// The attacker's back item may add a damage bonus; self-damage is left untouched.
		if (attacker != target && attacker.back != null
			&& weaponId != -2 && weaponId != 20001) {
			float bonus = attacker.back.stat("DamageBonus");
			// Example: a 0.25 bonus turns 40 damage into 50 before armor is applied.
			if (bonus > 0f) damage = Math.round(damage * (1f + bonus));
		}
		damage = armorDamage(target, damage, weaponId, headshot);
		// Health is floored at 0, so the death check below can test for exactly 0.
		target.state.health = Math.max(0, target.state.health - damage);
		// Every other damager is remembered for assists until the victim dies.
		if (attacker != target) target.damagedBy.add(attacker.info.id);

		Network.PlayerDamaged pd = new Network.PlayerDamaged();
		pd.targetId = target.info.id;
		pd.attackerId = attacker.info.id;
		pd.health = target.state.health;
		pd.armor = target.state.armor;
		pd.headArmor = target.state.headArmor;
		server.sendToAllTCP(pd);

		if (target.state.health == 0) {
			progressDirty = true;
			target.state.alive = false;
			target.state.regen = false;
			if (!Network.meleeOnly(mode)) dropPrimary(target); // killed players drop their primary
			float respawnCut = target.back == null ? 0f : target.back.stat("RespawnFaster");
			// Round modes always wait 8 seconds; other modes wait 5 minus RespawnFaster but at
			// least 1, so a 4.5 cut still leaves 1.
			target.respawnTimer = Network.rounds(mode) ? 8f : Math.max(1f, 5f - respawnCut);
			target.bombHolding = false;
			// A carried bomb falls where the victim died, and an action the victim was doing is
			// cleared.
			if (mode == 2) bombHolderGone(target);
			++target.info.deaths;
			boolean suicide = attacker == target;
			Network.PlayerKilled pk = new Network.PlayerKilled();
			if (!suicide) {
				// Revenge when the victim was the last to kill the attacker; it is then used up.
				pk.revenge = attacker.lastKillerId == target.info.id;
				if (pk.revenge) attacker.lastKillerId = -1;
				target.damagedBy.remove(attacker.info.id); // the killer does not also assist
				// Whoever else damaged the victim is listed as an assist.
				if (target.damagedBy.size > 0) pk.assists = target.damagedBy.iterator().toArray().toArray();
				++attacker.info.kills;
				if (headshot) ++attacker.info.headshots;
				if (!attacker.info.bot) watchKill(attacker, target, weaponId, headshot);
				// Team scores grow only in mode 0; other modes count kills per player.
				if (mode == 0 && attacker.info.team == 1) ++score1;
				else if (mode == 0 && attacker.info.team == 2) ++score2;
				rewardKill(attacker, target, weaponId, headshot, pk.revenge);
				// Stars drop outside training, or in training only with trainingStars, at
				// starChance per kill.
				if ((!training || trainingStars) && starChance > 0f && MathUtils.random() < starChance) {
					dropStar(target);
				}
				// The attacker's back item may heal on each kill.
				int heal = attacker.back != null && attacker.state.alive
					? Math.round(attacker.back.stat("HealPerKill")) : 0;
				// The kill heal never raises health past maxHealth.
				if (heal > 0) attacker.state.health = Math.min(GameServer.maxHealth(attacker),
					attacker.state.health + heal);
				target.lastKillerId = attacker.info.id; // the victim may take revenge
			}
			// Death ends the victim's streaks and damage tracking.
			target.playerStreak = 0;
			target.streak = 0;
			target.damagedBy.clear();
			pk.victimId = target.info.id;
			pk.killerId = attacker.info.id;
			pk.weapon = weaponId;
			pk.headshot = headshot;
			pk.killerHealth = attacker.state.health;
			pk.killerArmor = Math.round(attacker.armor + attacker.headArmor);
			pk.killerMaxArmor = attacker.maxArmor + attacker.maxHeadArmor;
			// The kill, both players' stats and the score are sent before checkVictory, so a match
			// end always follows the kill that caused it.
			server.sendToAllTCP(pk);
			server.sendToAllTCP(attacker.info);
			server.sendToAllTCP(target.info);
			sendScore();
			checkVictory(attacker);
		}
	}

	/**
	 * Team 1 is tested first, so if both teams were at the limit, team 1 would win.
	 */
	private void checkVictory(ServerPlayer last) {
		if (Network.rounds(mode)) return; // round modes do not end on the score limit
		if (mode == 0) {
			if (score1 >= scoreLimit) endMatch(1);
			else if (score2 >= scoreLimit) endMatch(2);
		} else {
			// Free-for-all: the winner is passed as a negative player id.
			if (last.info.kills >= scoreLimit) endMatch(-last.info.id);
		}
	}

	/**
	 * winningTeam 0 means no winner yet; timeLeft is clamped so clients never get a negative time.
	 */
	private Network.ScoreUpdate score(int winningTeam) {
		Network.ScoreUpdate update = new Network.ScoreUpdate();
		update.team1 = score1;
		update.team2 = score2;
		update.winner = winningTeam;
		update.timeLeft = Math.max(0f, timeLeft);
		return update;
	}

	private void sendScore() {
		// Restarts the periodic sync countdown each time a score goes out.
		scoreSyncTimer = 5f;
		server.sendToAllTCP(score(0));
	}

	/**
	 * Holds the player dead with no respawn countdown while loading; spawn clears the loading
	 * flag.
	 */
	private void startLoading(ServerPlayer player) {
		player.loading = true;
		player.loadWait = 0f;
		player.state.alive = false;
		player.state.regen = false;
		player.respawnTimer = 0f;
	}

	private void spawn(ServerPlayer player) {
		spawn(player, 0);
	}

	/** Spawns a player and tells the room; {@code keptWeapon} is kept only if it is a gun. */
	private void spawn(ServerPlayer player, int keptWeapon) {
		player.spawnTime = matchTime;
		player.moveBudget = 6.5f;
		player.riseBudget = 3.4f;
		player.budgetNanos = 0;
		player.clientTime = -1f;
		player.falling = false;
		player.visibleUntil.clear();
		player.loading = false;
		com.badlogic.gdx.utils.Array<SpawnPoint> points = level.spawnPoints(player.info.team);
		// Bots only spawn where the navigation mesh can take them.
		if (player.brain != null) points = onNavMesh(points);
		SpawnPoint spawn = points.random();
		// Free-for-all picks the spawn point whose nearest living opponent is farthest away; with
		// no one alive every distance stays at MAX_VALUE and the first point wins.
		if (Network.ffa(mode) && players.size > 1) {
			float best = -1f;
			for (SpawnPoint candidate : points) { // farthest spawn point from any living player
				float nearest = Float.MAX_VALUE;
				for (ServerPlayer other : new IntMap.Values<>(players)) {
					if (other != player && other.state.alive) {
						nearest = Math.min(nearest, candidate.position.dst(other.state.x, other.state.y, other.state.z));
					}
				}
				if (nearest > best) { best = nearest; spawn = candidate; }
			}
		}
		// Jitter of up to 0.3 on x and z, so players sharing a point do not overlap exactly.
		player.state.x = spawn.position.x + MathUtils.random(-0.3f, 0.3f);
		player.state.y = spawn.position.y;
		player.state.z = spawn.position.z + MathUtils.random(-0.3f, 0.3f);
		player.state.yaw = spawn.yaw;
		player.peakY = player.state.y;
		ServerPlayer owner = players.get(ownerId);
		// Bot ordinal is its id minus 1000: ordinal 1 sits 4.2 along the owner's yaw line and 1.0
		// to one side, ordinal 2 sits 5.4 along and 1.4 to the other side.
		if (botsNearOwner && player.info.bot && owner != null && owner.state.alive) {
			int ordinal = player.info.id - 1000;
			float yaw = owner.state.yaw * MathUtils.degreesToRadians;
			float distance = 3f + ordinal * 1.2f;
			float side = (ordinal % 2 == 0 ? 1f : -1f) * (0.6f + ordinal * 0.4f);
			player.state.x = owner.state.x - MathUtils.sin(yaw) * distance + MathUtils.cos(yaw) * side;
			player.state.y = owner.state.y;
			player.state.z = owner.state.z - MathUtils.cos(yaw) * distance - MathUtils.sin(yaw) * side;
			player.state.yaw = owner.state.yaw + (debugBotBack == null ? 180f + ordinal * 40f : ordinal * 25f);
		}
		player.state.health = maxHealth(player);
		player.backRegenFraction = 0f;
		player.armor = player.maxArmor;
		player.headArmor = player.maxHeadArmor;
		player.state.armor = player.maxArmor;
		player.state.headArmor = player.maxHeadArmor;
		player.state.alive = true;
		player.state.regen = false;
		player.kitUsed = false;
		player.spawnProtection = spawnProtectionSeconds;
		player.state.shielded = spawnProtectionSeconds > 0f;
		player.state.moving = false;
		player.state.crouch = false;
		// Only a gun survives the respawn; any other kept weapon becomes 0.
		player.picked = isGun(keptWeapon) ? keptWeapon : 0;
		player.grenadesThrown = 0;
		player.hitsSinceReload.clear();
		player.reloadUntilNanos = 0;
		player.ammo.clear();
		player.hitCredits = 0;
		player.pendingHits.clear();
		player.trail.clear();
		player.lastMoveNanos = System.nanoTime();
		// A kept gun takes the primary slot; otherwise the loadout primary returns.
		player.primary = player.picked != 0 ? player.picked : player.loadoutPrimary;
		player.primaryReserve = -1;
		player.primaryMagazine = -1;
		player.target.set(player.state.x, player.state.y, player.state.z);
		if (player.brain != null) {
			player.brain.reset();
			player.gun.reset();
		}
		Network.PlayerSpawn spawnMsg = new Network.PlayerSpawn();
		spawnMsg.id = player.info.id;
		spawnMsg.tick = tick;
		spawnMsg.x = player.state.x; spawnMsg.y = player.state.y; spawnMsg.z = player.state.z;
		spawnMsg.yaw = player.state.yaw;
		spawnMsg.health = maxHealth(player);
		spawnMsg.armor = player.maxArmor; spawnMsg.headArmor = player.maxHeadArmor;
		spawnMsg.keptWeapon = player.picked;
		server.sendToAllTCP(spawnMsg);
		player.bombHolding = false;
		// An unclaimed bomb goes to the first player who may carry it.
		if (mode == 2 && bombUnclaimed && canCarryBomb(player)) {
			giveBomb(player);
		}
	}

	/** Clears the bomb round state. */
	private void resetBomb() {
		bomb.state = 1;
		bomb.actorId = -1;
		bomb.carrierId = -1;
		bomb.timeLeft = 0f;
		bomb.progress = 0f;
		// Round 0 makes bombHolderGone and dropBomb do nothing until startRound runs.
		bomb.round = 0;
		bomb.roundWinner = 0;
		roundEndTimer = 0f;
		bombUnclaimed = false;
		planterId = -1;
		bombDropper = -1;
		for (ServerPlayer p : players.values()) p.bombHolding = false;
	}

	/** Starts a new round, clears weapon drops and respawns the players in random order. */
	private void startRound() {
		++bomb.round;
		bomb.roundWinner = 0;
		bomb.state = 1;
		bomb.actorId = -1; bomb.carrierId = -1;
		bomb.timeLeft = 0f;
		bomb.progress = 0f;
		// Mode 4 uses roundsRoundTime, other round modes roundTime.
		bomb.roundLeft = mode == 4 ? roundsRoundTime : roundTime;
		planterId = -1;
		bombDropper = -1;
		roundEndTimer = 0f;
		if (mode == 4) { // rounds without a bomb
			bomb.state = 7;
			bombUnclaimed = false;
		} else {
			placeAtBase();
			bombUnclaimed = true;
		}
		sendBomb();
		// The values are copied to an array first, so the live map is not iterated while
		// removeDrop runs for each drop.
		for (Object dropObject : drops.values().toArray()) removeDrop(((Drop) dropObject).msg.id);
		// From the second round on, players who are not alive respawn too.
		com.badlogic.gdx.utils.Array<ServerPlayer> order = new com.badlogic.gdx.utils.Array<>();
		for (ServerPlayer player : players.values()) {
			// In the first round only living players respawn; later rounds bring back the dead
			// too. Players still loading or not in the match are skipped.
			if (player.inMatch && !player.loading && (player.state.alive || bomb.round > 1)) order.add(player);
		}
		// Shuffling makes the spawn order, and so the bomb carrier, random.
		order.shuffle();
		for (ServerPlayer player : order) {
			player.playerStreak = 0;
			player.streak = 0;
			// Survivors keep their picked gun; players who were dead start from their loadout.
			spawn(player, player.state.alive ? player.picked : 0); // only survivors keep their gun
		}
	}

	/** Places the bomb on a random spawn point of team 2. */
	private void placeAtBase() {
		com.badlogic.gdx.utils.Array<SpawnPoint> baseZones = level.spawnPoints(2);
		// With no team 2 spawn points the bomb stays where it was.
		if (baseZones.isEmpty()) return;
		Vector3 base = baseZones.random().position;
		bomb.x = base.x; bomb.y = base.y; bomb.z = base.z;
	}

	private static boolean canCarryBomb(ServerPlayer p) {
		// Only a living human of team 2 in the match may carry the bomb; canDefuse is the team 1
		// counterpart.
		return p.info.team == 2 && !p.info.bot && p.inMatch && p.state.alive;
	}

	private static boolean canDefuse(ServerPlayer p) {
		return p.info.team == 1 && !p.info.bot && p.inMatch && p.state.alive;
	}

	private void giveBomb(ServerPlayer p) {
		bombUnclaimed = false;
		// A handover clears the last dropper.
		bombDropper = -1;
		bomb.state = 0;
		bomb.carrierId = p.info.id; bomb.actorId = -1; bomb.progress = 0f;
		bombAt(p);
		sendBomb();
	}

	/** Moves the bomb to the player's position. */
	private void bombAt(ServerPlayer p) {
		bomb.x = p.state.x; bomb.y = p.state.y; bomb.z = p.state.z;
	}

	/** A player left the round: a bomb they carried drops, an action they were doing is cleared. */
	private void bombHolderGone(ServerPlayer p) {
		// Nothing changes before the first round or after the round has a winner.
		if (bomb.round == 0 || bomb.roundWinner != 0) return;
		if ((bomb.state == 0 || bomb.state == 2)
			&& bomb.carrierId == p.info.id) {
			// A forced drop on death or leaving is not recorded as anyone's voluntary drop.
			bombDropper = -1;
			dropAt(p);
		} else if (bomb.state == 3 && bomb.actorId == p.info.id) {
			bomb.state = 4;
			bomb.actorId = -1; bomb.progress = 0f;
			sendBomb();
		}
	}

	/** Drops the bomb where the player stands. */
	private void dropAt(ServerPlayer p) {
		bomb.state = 1;
		bomb.actorId = -1; bomb.carrierId = -1; bomb.progress = 0f;
		p.bombHolding = false;
		bombAt(p);
		// A bomb with no floor within reach below it returns to base.
		if (shotMesh != null && shotMesh.raycast(bomb.x, bomb.y + 1f, bomb.z, 0, -1, 0, 12f) >= 12f) {
			placeAtBase();
		}
		sendBomb();
	}

	/** Whether the player is carrying the bomb right now. */
	private boolean carriesBomb(ServerPlayer p) {
		return mode == 2 && bomb.carrierId == p.info.id
			&& (bomb.state == 0 || bomb.state == 2);
	}

	/** A voluntary drop places the bomb a short way ahead of the carrier. */
	private void dropBomb(ServerPlayer p) {
		if (mode != 2 || state != 1 || bomb.round == 0 || bomb.roundWinner != 0) return;
		if (bomb.state != 0 || bomb.carrierId != p.info.id || !p.state.alive) return;
		bombDropper = p.info.id;
		dropAt(p);
		// If dropAt sent the bomb back to base, it stays there.
		if (bomb.state != 1) return;
		// Move it ahead along the yaw, shortened by walls, and only onto a floor.
		float rad = p.state.yaw * MathUtils.degreesToRadians;
		float fx = -MathUtils.sin(rad), fz = -MathUtils.cos(rad);
		float reach = 1.3f;
		reach = shotMesh == null ? reach
			: shotMesh.raycast(p.state.x, p.state.y + 0.5f, p.state.z, fx, 0f, fz, reach);
		// Example: an open path gives min(1, 1.3 - 0.3) = 1; a wall at 0.5 leaves 0.2; a wall at
		// 0.3 or closer leaves the bomb at the dropper's feet.
		reach = Math.min(1f, reach - 0.3f);
		if (reach <= 0f) return;
		float landX = p.state.x + fx * reach, landZ = p.state.z + fz * reach;
		if (shotMesh != null
			&& shotMesh.raycast(landX, p.state.y + 1f, landZ, 0, -1, 0, 12f) >= 12f) return;
		bomb.x = landX; bomb.z = landZ; // y stays at the dropper's height
		sendBomb();
	}

	/**
	 * Uses full 3D distance up to 2.6 from any zone, unlike nearBomb's flat circle with a height
	 * band.
	 */
	private boolean nearZone(ServerPlayer p) {
		float radius = 2.6f;
		for (Vector3 zone : level.zones) {
			if (zone.dst(p.state.x, p.state.y, p.state.z) <= radius) return true;
		}
		return false;
	}

	/** Whether the player is within reach of the bomb. */
	private boolean nearBomb(ServerPlayer p) {
		float dx = p.state.x - bomb.x, dz = p.state.z - bomb.z;
		float radius = 2.6f;
		// Example: 2 across and 1.5 along gives 6.25, within 6.76, so the player is near if also
		// less than 2 apart in height.
		return dx * dx + dz * dz <= radius * radius && Math.abs(p.state.y - bomb.y) < 2f;
	}

	private boolean movedSinceStart(ServerPlayer p) {
		// More than 0.8 from the recorded start position counts as moving away.
		return actorStart.dst(p.state.x, p.state.y, p.state.z) > 0.8f;
	}
}

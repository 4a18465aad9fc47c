/*
 * Collects per-player evidence on the host and turns it into a suspicion score. Other code bumps
 * the public counters, calls reject for each refused hit, feeds aim samples through aim and
 * finished kills through kill; flick measures how far the aim turned just before a kill. counters
 * and killList render the raw data as text. report applies a fixed threshold and point formula to
 * each counter and sums the points into a Report capped at 100. None of the state is synchronized
 * or volatile.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The anti-cheat's memory for one player: counters for everything the host refused and a list of
 * kills. The report is generated on demand from these counters.
 */
final class CheatWatch {

    /** Why a hit was rejected - keys the report keeps separate so something concrete can be pointed at. */
    enum Reject {DISTANCE("acerto de onde nao estava (distancia nao bate)"),
        MELEE_RANGE("faca de longe"),
        RELOAD("acerto recarregando"),
        RATE("acertos mais rapidos que a arma"),
        AMMO("acertos sem recarregar (municao a mais)"),
        AIM("acerto sem estar mirando no alvo"),
        WALL("acerto atraves de parede"),
        WEAPON("arma que a conta nao tem"),
        HEAD("tiro na cabeca impossivel (virou corpo)"),
        GRENADE("granada impossivel (jogada para onde nao olhava / explodiu fora do caminho)"),
        NO_SHOT("acerto sem tiro antes (ou mais acertos que os projeteis do tiro)");
        final String text;
        Reject(String text) {
            this.text = text;
        }
    }

    /** Seconds within which kills count as one burst. */
    static final float BURST_WINDOW = 3f;
    /** How far back (s) the aim history is searched for a snap before a kill. */
    static final float FLICK_WINDOW = 0.2f;
    /** Threshold above which an aim jump before a kill is a suspicious snap. */
    static final float FLICK_DEGREES = 90f;
    /** Kills kept for the list; later ones are still counted per victim. */
    private static final int MAX_KILLS_KEPT = 300;

    /**
     * Plain record filled in by the caller before it is passed to kill. killList prints time as
     * minutes:seconds and distance in metres.
     */
    static final class Kill {
        float time;
        String victim;
        String weapon;
        float distance;
        boolean headshot;
        boolean victimBot;
        /** Seconds the victim had been alive when killed. */
        float victimAlive;
        /** Largest angle the aim turned shortly before the kill. */
        float flick;
    }

    /** How many times each reason has kicked in. */
    final int[] rejects = new int[Reject.values().length];
    /**
     * Kills in arrival order, capped at MAX_KILLS_KEPT. maxBurst, killList and the snap and spawn
     * checks in report read only this list, so kills past the cap are invisible to them.
     */
    final Array<Kill> kills = new Array<>();
    /**
     * Counter that report scores once it reaches 60 and that counters prints when non-zero.
     */
    int clockAhead;
    /** Size of the aim history ring buffer. */
    private static final int AIM_SAMPLES = 32;
    /**
     * Parallel arrays form the ring, with slot k holding one sample's time, yaw and pitch. aimNext
     * is the slot to overwrite next and aimCount is how many slots are filled, so after 32 samples
     * the oldest is overwritten.
     */
    private final float[] aimT = new float[AIM_SAMPLES];
    private final float[] aimYaw = new float[AIM_SAMPLES];
    private final float[] aimPitch = new float[AIM_SAMPLES];
    private int aimCount;
    private int aimNext;

    /**
     * Accumulated verdict: score is the sum of added points clamped to 100, and notes holds one
     * line per finding prefixed with its points.
     */
    static final class Report {
        int score;
        final StringBuilder notes = new StringBuilder();

        void add(int points, String line) {
            // The clamp applies only to the total, so a note still shows its full points and the
            // lines can add up to more than score.
            score = Math.min(100, score + points);
            if (notes.length() > 0) {
                notes.append('\n');
            }
            // A finding worth 20 becomes a line starting "+20  " followed by its text.
            notes.append('+').append(points).append("  ").append(line);
        }
    }

    /**
     * Each constant has its own slot in the counter array, indexed by the enum ordinal.
     */
    void reject(Reject reason) {
        rejects[reason.ordinal()]++;
    }

    /**
     * Raw counters incremented directly by other code, and report turns each into points above its
     * own threshold. pelletMean and pelletVar are running sums over all shotgun shots, not
     * per-shot values.
     */
    int shots;
    int hitsOk;
    int shotsTooFast;
    int shotsFarOrigin;
    int shotsNoAmmo;
    int reloadsNoAmmo;
    int movesRejected;
    int moveRejectPackets;
    int lockStreaks;
    int pelletHits;
    int wallMoves;
    float flyTime;
    double pelletMean;
    double pelletVar;

    /**
     * Kills per human victim name, counted even past the kill list cap. Kills of bots never enter.
     */
    final Map<String, Integer> victims = new HashMap<>();

    /**
     * Adds one shotgun shot that landed: the expected pellet hits and their variance come from a binomial
     * conditioned on at least one pellet hitting.
     */
    void pellets(int fired, int hit, double chance) {
        // Skips shots that carry no information: a single pellet, no pellet hit, a hit chance of
        // zero or less, or a chance so high that nearly every pellet is expected to hit anyway.
        if (fired < 2 || hit < 1 || chance >= 0.97 || chance <= 0.0) {
            return;
        }
        // Probability that at least one pellet hits, which is the condition the expectation is
        // taken under because only landing shots are recorded.
        double atLeastOne = 1.0 - Math.pow(1.0 - chance, fired);
        // The floor keeps the divisions below finite when the chance is tiny.
        if (atLeastOne < 1e-09) {
            atLeastOne = 1e-09;
        }
        // E[X | X >= 1] = n p / P(X >= 1), because the X = 0 case adds nothing to the sum. For 8
        // pellets at 0.5 this is 4 / 0.99609 ≈ 4.016.
        double mean = fired * chance / atLeastOne;
        // Conditional second moment (n p (1-p) + (n p)^2) / P(X >= 1). The same example gives 18 /
        // 0.99609 ≈ 18.07, so the variance added is about 18.07 - 16.13 = 1.94.
        double square = (fired * chance * (1.0 - chance) + fired * chance * fired * chance) / atLeastOne;
        pelletHits += hit;
        pelletMean += mean;
        // Clamped at zero so that float rounding can never reduce the summed variance.
        pelletVar += Math.max(0.0, square - mean * mean);
    }

    /** Pellet hits above the expected total. */
    double pelletExcess() {
        // Observed minus expected pellet hits over all recorded shots. It is positive when more
        // pellets landed than normal spread predicts.
        return pelletHits - pelletMean;
    }

    /** The excess in standard deviations. */
    double pelletZ() {
        // The standard deviation is floored at 1 so a few shots with tiny variance cannot inflate
        // the result. An excess of 12 over a variance of 4 gives 6.
        return pelletExcess() / Math.sqrt(Math.max(1.0, pelletVar));
    }

    /** Records one aim sample into the ring buffer. */
    void aim(float time, float yaw, float pitch) {
        aimT[aimNext] = time;
        aimYaw[aimNext] = yaw;
        aimPitch[aimNext] = pitch;
        aimNext = (aimNext + 1) % AIM_SAMPLES;
        // Stops at 32, so the search in flick covers every filled slot without needing to know
        // where the ring starts.
        aimCount = Math.min(AIM_SAMPLES, aimCount + 1);
    }

    /** Largest angle between the given direction and the aim samples of the last {@code window} s before {@code now}. */
    float flick(float now, float yaw, float pitch, float window) {
        float max = 0f;
        for (int k = 0; k < aimCount; k++) {
            // Keeps samples taken no later than now and no more than window seconds before it.
            // Only the 32 most recent samples exist, so a long window with dense sampling sees
            // only part of its span.
            if (!(now - aimT[k] > window) && !(aimT[k] > now)) {
                max = Math.max(max, angle(aimYaw[k], aimPitch[k], yaw, pitch));
            }
        }
        return max;
    }

    /** Angle in degrees between two view directions given as yaw/pitch in degrees. */
    static float angle(float yawA, float pitchA, float yawB, float pitchB) {
        // 0.017453292 is pi/180, the degree-to-radian factor.
        float yawRadA = yawA * MathUtils.degreesToRadians;
        float pitchRadA = pitchA * MathUtils.degreesToRadians;
        float yawRadB = yawB * MathUtils.degreesToRadians;
        float pitchRadB = pitchB * MathUtils.degreesToRadians;
        // Unit view vector: yaw 0 at pitch 0 points along -z, and positive yaw turns it toward -x.
        float ax = -MathUtils.sin(yawRadA) * MathUtils.cos(pitchRadA);
        float ay = MathUtils.sin(pitchRadA);
        float az = -MathUtils.cos(yawRadA) * MathUtils.cos(pitchRadA);
        // The dot product of the two unit vectors is the cosine of the angle, and the clamp keeps
        // float error from sending acos to NaN. Yaw 0 against yaw 90 at pitch 0 gives
        // (0,0,-1)·(-1,0,0) = 0, which is 90 degrees.
        return (float) Math.toDegrees(Math.acos(MathUtils.clamp(ax * (-MathUtils.sin(yawRadB) * MathUtils.cos(pitchRadB))
                + ay * MathUtils.sin(pitchRadB) + az * (-MathUtils.cos(yawRadB) * MathUtils.cos(pitchRadB)), -1f, 1f)));
    }

    void kill(Kill kill) {
        if (kills.size < MAX_KILLS_KEPT) {
            kills.add(kill);
        }
        if (!kill.victimBot) {
            // Bot victims are left out of the per-victim tally, so they can never trigger the
            // farming finding in report.
            victims.merge(kill.victim, 1, Integer::sum);
        }
    }

    /** Most non-grenade kills within {@link #BURST_WINDOW} seconds. */
    int maxBurst() {
        int best = 0;
        // Each non-grenade kill is tried as a window start, and the non-grenade kills up to
        // BURST_WINDOW seconds later are counted. This is quadratic, bounded by the 300 kill cap.
        for (int start = 0; start < kills.size; start++) {
            if (isGrenade(kills.get(start))) {
                continue;
            }
            int count = 0;
            // The inner loop stops at the first kill past the window, so the count is only right
            // when kills are stored in time order. Kills at 0, 1, 2.5 and 2.9 s give 4 from the
            // first start.
            for (int k = start; k < kills.size && kills.get(k).time - kills.get(start).time <= BURST_WINDOW; k++) {
                if (!isGrenade(kills.get(k))) {
                    count++;
                }
            }
            best = Math.max(best, count);
        }
        return best;
    }

    private static boolean isGrenade(Kill kill) {
        // A kill without a weapon name is never a grenade. Any weapon name containing the word, in
        // any letter case, is one.
        return kill.weapon != null && kill.weapon.toUpperCase(Locale.ROOT).contains("GRENADE");
    }

    /** One-line summary of the raw counters. */
    String counters() {
        // Every part after shots and hits appears only when its counter is non-zero, so a quiet
        // player's line is just shots and hits.
        StringBuilder line = new StringBuilder("tiros ").append(shots).append(", acertos ").append(hitsOk);
        int denied = 0;
        for (int c : rejects) {
            denied += c;
        }
        if (denied > 0) {
            line.append(", acertos recusados ").append(denied).append(" (");
            boolean first = true;
            for (Reject reason : Reject.values()) {
                if (rejects[reason.ordinal()] != 0) {
                    // Reasons are listed in enum order under their lower-cased constant names,
                    // with commas after the first.
                    line.append(first ? "" : ", ").append(reason.name().toLowerCase(Locale.ROOT)).append(' ').append(rejects[reason.ordinal()]);
                    first = false;
                }
            }
            line.append(')');
        }
        if (movesRejected > 0) {
            line.append(", movimentos recusados ").append(movesRejected).append("x (").append(moveRejectPackets).append(" posicoes)");
        }
        if (clockAhead > 0) {
            line.append(", relogio adiantado ").append(clockAhead);
        }
        if (lockStreaks > 0) {
            line.append(", mira grudada ").append(lockStreaks);
        }
        if (wallMoves > 0) {
            line.append(", atravessou parede ").append(wallMoves);
        }
        if (flyTime > 0) {
            line.append(String.format(Locale.ROOT, ", voando %.1f s", flyTime));
        }
        if (pelletHits > 0) {
            line.append(String.format(Locale.ROOT, ", escopeta %d/%.0f projeteis", pelletHits, pelletMean));
        }
        if (shotsTooFast + shotsFarOrigin > 0) {
            line.append(", tiros recusados ").append(shotsTooFast + shotsFarOrigin);
        }
        if (shotsNoAmmo + reloadsNoAmmo > 0) {
            line.append(", sem municao ").append(shotsNoAmmo).append(" tiros / ").append(reloadsNoAmmo).append(" recargas");
        }
        return line.toString();
    }

    /** One line per kill: when, who (and if it was a bot), weapon and distance. */
    String killList(int max) {
        StringBuilder text = new StringBuilder();
        // Prints at most max kills from the kept list and then says how many more it holds.
        for (int k = 0; k < Math.min(max, kills.size); k++) {
            Kill kill = kills.get(k);
            if (text.length() > 0) {
                text.append('\n');
            }
            // Time splits into minutes and seconds by truncation, so 125.7 s prints 02:05. The bot
            // tag counts inside the 16-character victim column, and the spawn note appears only
            // for victims alive under 4 s.
            text.append(String.format(Locale.ROOT, "%02d:%02d  %-16s %-18s %5.1f m%s  giro %3.0f graus%s",
                    (int) kill.time / 60, (int) kill.time % 60, (kill.victimBot ? "[bot] " : "") + kill.victim,
                    kill.weapon, kill.distance, kill.headshot ? "  CABECA" : "        ",
                    kill.flick, kill.victimAlive < 4f
                            ? "  (vitima tinha nascido " + Math.round(kill.victimAlive) + " s antes)" : ""));
        }
        if (kills.size > max) {
            text.append('\n').append("... mais ").append(kills.size - max).append(" abates");
        }
        return text.toString();
    }

    /** Final opinion: each accumulation of suspicion is a line with how many points it received. */
    Report report(int matchSeconds, int kills, int deaths, int headshot, Map<String, Integer> killedBy) {
        // The checks are independent: each adds points only past its own threshold, and Report.add
        // clamps the total to 100. The int kills parameter shadows the list field, which is why
        // the list is reached as this.kills below.
        Report r = new Report();
        int phantom = rejects[Reject.WALL.ordinal()];
        int aim = rejects[Reject.AIM.ordinal()];
        // Wall hits weigh double compared with aim refusals. 3 wall and 1 aim reach the threshold
        // of 4 and score 3*4 + 1*2 = 14.
        if (phantom + aim >= 4) {
            r.add(Math.min(40, phantom * 4 + aim * 2), "acertos recusados: " + phantom + " atraves de parede, "
                    + aim + " sem mirar no alvo (wallhack / aimbot / mira travada)");
        }
        int displaced = rejects[Reject.DISTANCE.ordinal()];
        if (displaced >= 4) {
            r.add(Math.min(25, displaced * 3), displaced + " acertos de onde ele nao estava (posicao/distancia falsa)");
        }
        // Rate, ammo and reload refusals are pooled into one finding. 5 of them score 10, and from
        // 15 on the score is capped at 30.
        int tooFast = rejects[Reject.RATE.ordinal()] + rejects[Reject.AMMO.ordinal()] + rejects[Reject.RELOAD.ordinal()];
        if (tooFast >= 5) {
            r.add(Math.min(30, tooFast * 2), tooFast + " acertos rapidos demais / sem recarregar (rate "
                    + rejects[Reject.RATE.ordinal()] + ", municao " + rejects[Reject.AMMO.ordinal()] + ", recarregando " + rejects[Reject.RELOAD.ordinal()] + ")");
        }
        int weapon = rejects[Reject.WEAPON.ordinal()];
        if (weapon >= 3) {
            r.add(20, weapon + " acertos com arma que a conta nao tem (arma liberada por hack)");
        }
        int melee = rejects[Reject.MELEE_RANGE.ordinal()];
        if (melee >= 3) {
            r.add(Math.min(20, melee * 4), melee + " facadas de longe demais");
        }
        int bomb = rejects[Reject.GRENADE.ordinal()];
        if (bomb >= 2) {
            r.add(Math.min(30, bomb * 10), bomb + " granadas impossiveis (explodiram fora do caminho / jogadas de costas)");
        }
        int sniper = rejects[Reject.HEAD.ordinal()];
        if (sniper >= 5) {
            r.add(Math.min(15, sniper * 2), sniper + " tiros na cabeca impossiveis (mirando no corpo)");
        }
        if (lockStreaks >= 2) {
            // Two streaks score 30, and each further streak adds 10 until the cap of 70 at six.
            r.add(Math.min(70, 30 + (lockStreaks - 2) * 10), lockStreaks + " vezes com a mira grudada num inimigo andando"
                    + " (mira automatica numa sala com ela desligada: app modificado)");
        }
        double pellet = pelletZ();
        double pellets = pelletExcess();
        // Both an absolute excess of at least 10 pellets and a z-score of at least 5 are required.
        // The tiers give 60, 40 or 20 points.
        if (pellets >= 10 && pellet >= 5) {
            r.add(pellet >= 9 && pellets >= 30 ? 60 : pellet >= 7 && pellets >= 20 ? 40 : 20, String.format(Locale.ROOT,
                    "escopeta: %d projeteis no alvo onde o maximo honesto seria %.0f (%.1f desvios acima: escopeta sem dispersao)",
                    pelletHits, pelletMean, pellet));
        }
        if (wallMoves >= 3) {
            r.add(Math.min(60, wallMoves * 10), wallMoves + " movimentos atravessando parede (noclip)");
        }
        if (flyTime >= 2) {
            // 2 s of flight scores 30, and the score reaches the cap of 60 at 8 s.
            r.add(Math.min(60, 20 + Math.round(flyTime * 5)), String.format(Locale.ROOT,
                    "%.1f s voando/flutuando no ar (voo)", flyTime));
        }
        if (clockAhead >= 60) {
            // Integer division makes the points step every 30. 60 and 89 both score 10, and 150
            // reaches the cap of 25.
            r.add(Math.min(25, clockAhead / 30 * 5), clockAhead + " posicoes com o relogio do jogo adiantado"
                    + " (speedhack de tempo)");
        }
        if (movesRejected >= 10) {
            r.add(Math.min(25, movesRejected), movesRejected + " vezes com movimento recusado (rapido demais /"
                    + " teleporte / voo; " + moveRejectPackets + " posicoes)");
        }
        if (shotsTooFast + shotsFarOrigin >= 10) {
            r.add(10, shotsTooFast + shotsFarOrigin + " tiros recusados (" + shotsTooFast + " rapidos demais, "
                    + shotsFarOrigin + " longe do corpo)");
        }
        int noBullet = rejects[Reject.NO_SHOT.ordinal()];
        if (noBullet >= 5) {
            r.add(Math.min(30, noBullet * 2), noBullet + " acertos sem tiro antes (acerto inventado / mais acertos"
                    + " que projeteis)");
        }
        if (shotsNoAmmo + reloadsNoAmmo >= 5) {
            r.add(Math.min(30, (shotsNoAmmo + reloadsNoAmmo) * 2), shotsNoAmmo + reloadsNoAmmo + " tiros/recargas"
                    + " sem municao (" + shotsNoAmmo + " com o pente vazio, " + reloadsNoAmmo + " recargas sem"
                    + " reserva: municao infinita)");
        }
        // Tolerates up to nine hits per shot plus 10, so 10 shots allow 100 hits. The check is
        // skipped entirely when no shots were counted.
        if (shots > 0 && hitsOk > shots * 9 + 10) {
            r.add(30, hitsOk + " acertos para " + shots + " tiros (acerto sem atirar)");
        }
        if (kills >= 10) {
            // Rounded percentage. 17 of 20 kills is 85 and scores 25, and 14 of 20 is 70 and
            // scores 12.
            int percentual = Math.round(100f * headshot / kills);
            if (percentual >= 85) {
                r.add(25, percentual + "% dos abates na cabeca (" + headshot + " de " + kills + ")");
            } else if (percentual >= 70) {
                r.add(12, percentual + "% dos abates na cabeca (" + headshot + " de " + kills + ")");
            }
        }
        int burst = maxBurst();
        if (burst >= 4) {
            // 4 kills in the window score 8, 5 score 16, 6 score 24, and 7 or more reach the cap
            // of 25.
            r.add(Math.min(25, (burst - 3) * 8), burst + " abates em " + (int) BURST_WINDOW + " s (sem granada)");
        }
        int snap = 0;
        int other = 0;
        for (Kill k : this.kills) {
            if (isGrenade(k)) {
                continue;
            }
            other++;
            // Kills at 4 distance units or closer never count as snaps.
            if (k.flick >= FLICK_DEGREES && k.distance > 4) {
                snap++;
            }
        }
        // Requires at least 3 snaps that are also at least a quarter of the non-grenade kills. 3
        // snaps in 12 kills qualifies, but 3 in 13 does not.
        if (snap >= 3 && snap * 100 >= other * 25) {
            r.add(Math.min(30, snap * 4), snap + " de " + other + " abates com giro brusco da mira ("
                    + (int) FLICK_DEGREES + " graus ou mais em " + Math.round((float) FLICK_WINDOW * 1000) + " ms"
                    + " antes do abate: aimbot?)");
        }
        for (Map.Entry<String, Integer> dominio : victims.entrySet()) {
            int matou = dominio.getValue();
            int morreu = killedBy == null ? 0 : killedBy.getOrDefault(dominio.getKey(), 0);
            // A victim is flagged when killed at least 8 times, making up at least half of all
            // kills, while killing this player back at most a quarter as often. A null killedBy
            // counts as no deaths to anyone.
            if (matou >= 8 && matou * 2 >= kills && morreu * 4 <= matou) {
                int grudado = 0;
                for (Kill k : this.kills) {
                    // Spawn kills are counted only from the kept list, while matou covers every
                    // kill of that victim.
                    if (dominio.getKey().equals(k.victim) && k.victimAlive < 4f) {
                        grudado++;
                    }
                }
                // Math.max keeps the percentage from dividing by zero when the kills argument is
                // 0.
                r.add(20, "matou " + dominio.getKey() + " " + matou + "x (" + Math.round(100f * matou / Math.max(1, kills))
                        + "% dos abates), foi morto por ele " + morreu + "x" + (grudado > 0 ? ", " + grudado
                        + "x logo ao nascer" : "") + " (farm combinado?)");
            }
        }
        if (matchSeconds >= 60 && kills >= 15) {
            float perMinute = kills * 60f / matchSeconds;
            // Requires at least 6 kills a minute and at most one death per 8 kills. 30 kills in
            // 300 s is 6.0 a minute and passes with up to 3 deaths.
            if (perMinute >= 6 && deaths * 8 <= kills) {
                r.add(5, String.format(Locale.ROOT, "%.1f abates por minuto com %d mortes", perMinute, deaths));
            }
        }
        return r;
    }
}

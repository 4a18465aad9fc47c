/*
 * Trail keeps the last SIZE timed poses of one player in parallel arrays used as a ring. record()
 * writes at next and advances it, overwriting the oldest sample once the ring is full. index(back)
 * maps "back samples ago" to a slot. Callers should bound back by count(), because slots beyond it
 * hold old or zero data.
 */
package com.bravobex.game.net;

import com.bravobex.game.net.Network.PlayerState;

/**
 * O rastro de posições de UM jogador (ring buffer) com os campos
 * {x,y,z,yaw,pitch,crouch} e o instante de cada amostra.
 */
final class Trail {
	static final int SIZE = 40; // amostras de histórico

	final float[] time = new float[SIZE];
	final float[] x = new float[SIZE];
	final float[] y = new float[SIZE];
	final float[] z = new float[SIZE];
	final float[] yaw = new float[SIZE];
	final float[] pitch = new float[SIZE];
	final boolean[] crouch = new boolean[SIZE];
	private int next;   // próximo slot a gravar
	private int count;  // amostras válidas (≤ SIZE)

	/** Grava o estado do jogador no instante {@code at} no próximo slot. */
	void record(float at, PlayerState s) {
		time[next] = at;
		x[next] = s.x; y[next] = s.y; z[next] = s.z;
		yaw[next] = s.yaw; pitch[next] = s.pitch; crouch[next] = s.crouch;
		// After 40 writes next wraps to 0, while count stops at SIZE.
		next = (next + 1) % SIZE;
		if (count < SIZE) count++;
	}

	/** Esvazia o rastro. */
	void clear() { count = 0; next = 0; }

	/** Amostras gravadas (≤ SIZE). */
	int count() { return count; }

	/** Índice no ring das {@code back}-ésimas amostras retroativas (0 = mais recente). */
	int index(int back) { return (((next - 1 - back) % SIZE) + SIZE) % SIZE; }
}

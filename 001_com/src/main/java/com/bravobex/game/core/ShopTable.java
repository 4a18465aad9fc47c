/*
 * Prices of the shop items by id, as the account server sends them.
 */
package com.bravobex.game.core;

import com.badlogic.gdx.utils.ObjectIntMap;

/** Precos da loja. */
public final class ShopTable {
	public static final ObjectIntMap<String> prices = new ObjectIntMap<>();

	private ShopTable () {
	}

	/** Takes the prices the server sent; null changes nothing. */
	public static void apply (ObjectIntMap<String> received) {
		if (received != null) prices.putAll(received);
	}
}

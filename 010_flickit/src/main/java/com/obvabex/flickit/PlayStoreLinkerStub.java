/*
 * Implements PlayStoreLinker without opening any store; the call only prints an error.
 */
package com.obvabex.flickit;

public class PlayStoreLinkerStub implements PlayStoreLinker {
	@Override
	public void showStudio332() {
		System.err.println("Not supported");
	}
}

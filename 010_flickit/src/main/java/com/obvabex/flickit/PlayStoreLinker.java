package com.obvabex.flickit;

/**
 * Opens the studio's page in the store; a platform hands in its own implementation.
 */
public interface PlayStoreLinker {
	void showStudio332();
}

package com.obvabex.flickit;

/**
 * Example: the game calls the store through the interface; on the desktop the stub answers.
 */
public class FlickitExample {
	public static void main(String[] args) {
		PlayStoreLinker linker = new PlayStoreLinkerStub();
		linker.showStudio332();
	}
}

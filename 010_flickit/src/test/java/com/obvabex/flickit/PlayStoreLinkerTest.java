/*
 * Captures System.err while the stub's showStudio332 runs and checks that it printed only Not
 * supported.
 */
package com.obvabex.flickit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class PlayStoreLinkerTest {
	@Test
	void stubSaysNotSupported() {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			PlayStoreLinker linker = new PlayStoreLinkerStub();
			linker.showStudio332();
		} finally {
			System.setErr(err);
		}
		assertEquals("Not supported", out.toString().trim());
	}
}

/*
 * Builds one TabPane per constructor and prints each; a skin name with no registered style throws
 * GdxRuntimeException, which is caught and printed.
 */
package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.scenes.scene2d.ui.TabPane.TabPaneStyle;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Example: creates a TabPane each way its constructors offer.
 */
public class TabPaneExample {
	public static void main (String[] args) {
		Skin skin = new Skin();
		// The skin constructor without a name looks up "default", so both names are registered.
		skin.add("default", new TabPaneStyle());
		skin.add("tabs", new TabPaneStyle());

		System.out.println("default style: " + new TabPane());
		System.out.println("given style: " + new TabPane(new TabPaneStyle()));
		System.out.println("skin, default name: " + new TabPane(skin));
		System.out.println("skin, name \"tabs\": " + new TabPane(skin, "tabs"));
		try {
			new TabPane(skin, "missing");
		} catch (GdxRuntimeException e) {
			System.out.println("skin, name \"missing\": " + e.getMessage());
		}
	}
}

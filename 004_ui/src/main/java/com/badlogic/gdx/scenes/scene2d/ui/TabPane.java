package com.badlogic.gdx.scenes.scene2d.ui;

public class TabPane extends WidgetGroup {
	private Skin skin;
	private TabPaneStyle style;

	/**
	 * Creates a TabPane with the default style
	 */
	public TabPane () {
		// No skin is kept here, so code in this class must not assume skin is non-null.
		this(null, new TabPaneStyle());
	}

	/**
	 * Creates a TabPane with the style defined in the passed skin
	 *
	 * @param skin	The skin to pull the style from
	 */
	public TabPane (Skin skin) {
		// Skin.get(Class) looks up the style registered under the name "default" and throws if the
		// skin has none, so the skin must define one.
		this(skin, skin.get(TabPaneStyle.class));
	}

	/**
	 * Creates a TabPane with the specified style name defined in the passed skin
	 *
	 * @param skin		The skin to pull the style from
	 * @param styleName	The name to use to pull the style from the skin
	 */
	public TabPane (Skin skin, String styleName) {
		this(skin, skin.get(styleName, TabPaneStyle.class));
	}

	/**
	 * Creates a TabPane with the passed style, not using a skin
	 *
	 * @param style	The style to use for the TabPane
	 */
	public TabPane (TabPaneStyle style) {
		this(null, style);
	}

	/**
	 * Creates a TabPane with the passed skin and style
	 *
	 * @param skin		The skin to use for the TabPane
	 * @param style	The style to use for the TabPane
	 */
	public TabPane (Skin skin, TabPaneStyle style) {
		// Neither argument is checked for null, and the style is stored by reference rather than
		// copied.
		this.skin = skin;
		this.style = style;
	}

	/**
	 * The style information for a TabPane instance
	 */
	static public class TabPaneStyle {

	}
}

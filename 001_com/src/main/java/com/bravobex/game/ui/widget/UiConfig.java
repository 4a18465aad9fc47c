/*
 * Reads the UI templates from gwm/Config/UI.xml: <UI> holds <Group name="..."> elements, each group
 * holds top-level elements looked up as "Group/Name", and nested elements become child templates.
 * The attributes of an element are the spec keys of Template.set.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;

/** Modelos da UI lidos do UI.xml, por "Grupo/Nome". */
public class UiConfig {
	public final ObjectMap<String, Template> templates = new ObjectMap<>();

	public UiConfig (FileHandle file) {
		XmlReader.Element root = new XmlReader().parse(file);
		for (int g = 0; g < root.getChildCount(); g++) {
			XmlReader.Element group = root.getChild(g);
			String groupName = group.getAttribute("name");
			for (int i = 0; i < group.getChildCount(); i++) {
				Template template = read(group.getChild(i));
				template.name = groupName + "/" + template.name;
				templates.put(template.name, template);
			}
		}
	}

	private static Template read (XmlReader.Element element) {
		Template template = new Template(element.getAttribute("name", element.getName()));
		ObjectMap<String, String> attributes = element.getAttributes();
		if (attributes != null)
			for (ObjectMap.Entry<String, String> entry : attributes) template.set(entry.key, entry.value);
		for (int i = 0; i < element.getChildCount(); i++) template.children.add(read(element.getChild(i)));
		return template;
	}

	/** Template "Group/Name", or null when the config has no such entry. */
	public Template get (String path) {
		return templates.get(path);
	}
}

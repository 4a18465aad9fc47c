/*
 * The UI templates of gwm/Config/UI.xml: each <Group name="..."> holds <Element> templates whose
 * attributes are Template fields and whose nested elements are their children. Templates are
 * looked up as "Group/Name".
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;

/** Modelos da UI lidos do UI.xml. */
public class UiConfig {
    /** "Grupo/Nome" -> modelo. */
    public final ObjectMap<String, Template> templates = new ObjectMap<>();

    public UiConfig(FileHandle file) {
        if (!file.exists()) return;
        XmlReader.Element root = new XmlReader().parse(file);
        for (XmlReader.Element group : root.getChildrenByName("Group")) {
            String prefix = group.getAttribute("name") + "/";
            for (int i = 0; i < group.getChildCount(); i++) {
                Template t = read(group.getChild(i));
                templates.put(prefix + t.name, t);
            }
        }
    }

    private static Template read(XmlReader.Element element) {
        Template t = new Template();
        ObjectMap<String, String> attributes = element.getAttributes();
        if (attributes != null) for (ObjectMap.Entry<String, String> a : attributes) t.set(a.key, a.value);
        for (int i = 0; i < element.getChildCount(); i++) t.children.add(read(element.getChild(i)));
        return t;
    }

    /** O modelo "Grupo/Nome", ou null. */
    public Template get(String path) {
        return templates.get(path);
    }
}

/*
 * Reads the cells of one row of a SpreadsheetML (Excel 2003 XML) table: each <Cell> holds its text
 * in <Data>, and ss:Index skips to a 1-based column, leaving the skipped cells empty.
 */
package com.bravobex.game.data;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

/** Leitor das linhas de uma planilha XML. */
public final class SheetReader {
    private SheetReader() {
    }

    public static String[] readCells(XmlReader.Element row) {
        Array<String> cells = new Array<>(String.class);
        for (XmlReader.Element cell : row.getChildrenByName("Cell")) {
            int index = cell.getIntAttribute("ss:Index", cells.size + 1);
            while (cells.size < index - 1) cells.add("");
            XmlReader.Element data = cell.getChildByName("Data");
            String text = data == null ? null : data.getText();
            cells.add(text == null ? "" : text);
        }
        return cells.toArray();
    }
}

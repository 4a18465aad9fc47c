/*
 * Reads the rows of a spreadsheet saved as Excel 2003 XML (the form of gwm/Texts/Texts.xml):
 * <Row><Cell><Data>text</Data></Cell>…</Row>. A cell with ss:Index jumps to that 1-based column,
 * and the skipped columns read as empty strings.
 */
package com.bravobex.game.data;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

/** Leitura das linhas da planilha XML (Excel 2003). */
public final class SheetReader {
	private SheetReader () {
	}

	/** The text of each cell of a row, by column; missing cells are "". */
	public static String[] readCells (XmlReader.Element row) {
		Array<String> cells = new Array<>(String.class);
		for (XmlReader.Element cell : row.getChildrenByName("Cell")) {
			String index = cell.getAttribute("ss:Index", null);
			if (index != null) while (cells.size < Integer.parseInt(index) - 1) cells.add("");
			XmlReader.Element data = cell.getChildByName("Data");
			String text = data == null ? null : data.getText();
			cells.add(text == null ? "" : text);
		}
		return cells.toArray();
	}
}

/*
 * Loads translation strings for one language from the localization spreadsheet XML into static
 * maps and answers lookups from them. load reads each worksheet's header row to find the requested
 * language and English columns, then fills texts and englishTexts from every TXT_ row. For
 * Portuguese, a built-in table is applied last and wins over the sheet. get, getEnglish and format
 * read only these maps, so load must run first or every key comes back unchanged.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;
import com.bravobex.game.data.SheetReader;

import java.util.Iterator;

/**
 * Translation lookup over the localization sheet (gwm/Texts/Texts.xml). Translation keys start with TXT_; other
 * values are returned as-is. For Portuguese, the built-in table below overrides the sheet's entries.
 */
public final class Localizer {

	public static final String PORTUGUESE = "pt";
	public static final String ENGLISH = "en";

	/**
	 * texts holds the values for currentLanguage; englishTexts holds the English column for the
	 * same keys and is filled on every load.
	 */
	private static final ObjectMap<String, String> texts = new ObjectMap<>();
	private static final ObjectMap<String, String> englishTexts = new ObjectMap<>();
	private static String currentLanguage;

	/**
	 * Pairs of key and Portuguese value, written into texts after the sheet so these entries
	 * replace any sheet values.
	 */
	private static final String[][] defaultTexts = {
		{"TXT_YOU_WERE_KILL_BY", "VOCÊ FOI MORTO POR"},
		{"TXT_BACKBAG", "COSTAS"},
		{"TXT_BAG", "MOCHILA"},
		{"TXT_SKATEBOARD", "SKATE"},
		{"TXT_MUSICBOX", "CAIXA DE SOM"},
		{"TXT_ROCKGUITAR", "GUITARRA"},
		{"TXT_CHANGE_POSITION", "MUDAR POSIÇÃO"},
		{"TXT_RESET_DEFAULT", "PADRÃO"},
		{"TXT_UPGRADE", "MELHORAR"},
		{"TXT_UPGRADE_REQUIRED", "Para melhorar"},
		{"TXT_UPGRADE_PATH", "CAMINHO DE MELHORIA"},
		{"TXT_ALERT_UPGRADE", "Você não tem o necessário para melhorar"},
		{"TXT_WEAPON_LEVEL", "NÍVEL {0}"},
		{"TXT_ACHIEVEMENT_UPGRADE_WEAPON", "MELHORAR ARMA"},
		{"TXT_ACHIEVEMENT_UPGRADE_WEAPON_INFO", "Melhore <1>{0}<0> arma(s)"},
		{"TXT_ACHIEVEMENT_PURCHASE_CONSUMER", "COMPRAR CONSUMÍVEL"},
		{"TXT_ACHIEVEMENT_PURCHASE_CONSUMER_INFO", "Compre <1>{0}<0> pacote(s) de kit de vida"},
		{"TXT_ACHIEVEMENT_PLAY_FREE_MATCH", "JOGAR TODOS CONTRA TODOS"},
		{"TXT_ACHIEVEMENT_PLAY_FREE_MATCH_INFO", "Complete <1>{0}<0> partida(s) de todos contra todos"},
		{"TXT_ACHIEVEMENT_PLAY_TEAMDM_MATCH", "JOGAR EM EQUIPE"},
		{"TXT_ACHIEVEMENT_PLAY_TEAMDM_MATCH_INFO", "Complete <1>{0}<0> partida(s) em equipe"},
		{"TXT_ACHIEVEMENT_WIN_PVP", "VENCER PARTIDAS"},
		{"TXT_ACHIEVEMENT_WIN_PVP_INFO", "Vença <1>{0}<0> partida(s) contra jogadores"},
		{"TXT_ACHIEVEMENT_KILL_BOT_INFO", "Mate <1>{0}<0> bot(s) no treino"},
		{"TXT_CLAIMED", "Recebido"},
		{"TXT_DAILYQUEST", "MISSÕES DIÁRIAS"},
		{"TXT_WARNING_BOMB_ACTIVATED", "BOMBA ATIVADA"},
		{"TXT_WARNING_BOMB_DEACTIVATED", "BOMBA DESATIVADA"},
		{"TXT_NOTIFICATION_LOST_INTERNET", "O seu dispositivo está offline.\nConecte-se à internet para ativar o modo on-line"},
		{"TXT_QUESTION_ACTIVE_ITEM", "Tem certeza que deseja ativar este item?"},
		{"TXT_TRANSACTION_HISTORY", "Histórico de Transações"},
	};

	private Localizer() {
	}

	public static void load(String language) {
		// language must be non-null; loading the language already loaded returns without reparsing
		// the file.
		if (language.equals(currentLanguage)) return;
		texts.clear();
		englishTexts.clear();
		Iterator worksheets = new XmlReader().parse(Gdx.files.internal("gwm/Texts/Texts.xml")).getChildrenByName("Worksheet").iterator();
		while (worksheets.hasNext()) {
			XmlReader.Element table = ((XmlReader.Element) worksheets.next()).getChildByName("Table");
			if (table == null) continue;
			int languageColumn = -1;
			// Defaults to column 1 when no header names an English column; languageColumn stays -1
			// when the requested one is absent, so every value falls back to English.
			int englishColumn = 1;
			boolean header = true;
			Iterator rows = table.getChildrenByName("Row").iterator();
			while (rows.hasNext()) {
				String[] values = SheetReader.readCells((XmlReader.Element) rows.next());
				if (header) {
					for (int i = 0; i < values.length; i++) {
						boolean isEnglish = values[i].equals("LANG_ENGLISH") || values[i].equals("LANG_EN");
						if (isEnglish) englishColumn = i;
						// Any language other than "pt" selects the English column as the language
						// column.
						if (language.equals(PORTUGUESE) ? values[i].equals("LANG_PORTUGUESE") : isEnglish) languageColumn = i;
					}
					header = false;
					continue;
				}
				// Only rows whose first cell starts with TXT_ become entries; blank rows and other
				// rows are skipped.
				if (values.length == 0 || !values[0].startsWith("TXT_")) continue;
				String value = languageColumn >= 0 && languageColumn < values.length ? values[languageColumn] : "";
				String english = englishColumn < values.length ? values[englishColumn] : "";
				// An empty or missing translation cell falls back to the English cell.
				if (value.isEmpty()) value = english;
				// "&#10;" is the XML line-feed entity, stored as a real newline in both maps.
				englishTexts.put(values[0], english.replace("&#10;", "\n"));
				texts.put(values[0], value.replace("&#10;", "\n"));
			}
		}
		if (language.equals(PORTUGUESE)) {
			for (String[] entry : defaultTexts)
				texts.put(entry[0], entry[1]);
		}
		// Recorded only after all worksheets have been read, so a failed parse leaves the previous
		// language name in place.
		currentLanguage = language;
	}

	/** Translation of a key, or the value itself when it is not a key; unknown keys are returned as-is. */
	public static String get(String key) {
		if (key == null) return "";
		// Non-key values pass through unchanged, so callers may pass either literal text or a key.
		if (!key.startsWith("TXT_")) return key;
		String value = texts.get(key);
		return value != null ? value : key;
	}

	/** English value of a translation key when available, otherwise the localized one. */
	public static String getEnglish(String key) {
		String value = englishTexts.get(key);
		// An empty English value counts as missing and falls back to the localized lookup.
		return value != null && !value.isEmpty() ? value : get(key);
	}

	/** Replaces {0}, {1}, ... in the translation of the given key. */
	public static String format(String key, Object... arguments) {
		String value = get(key);
		// Plain text replacement: with Portuguese loaded, format("TXT_WEAPON_LEVEL", 3) yields
		// "NÍVEL 3"; placeholders beyond the argument count remain as written.
		for (int i = 0; i < arguments.length; i++)
			value = value.replace("{" + i + "}", String.valueOf(arguments[i]));
		return value;
	}
}

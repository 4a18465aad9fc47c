/*
 * Holds the game's display metrics, user preferences, key bindings and a staged copy of game
 * progress (the fields ending in T), and stores each of them as XML under the APPDATA folder
 * "Seven Sages". The constructor sets up the file paths, one DocumentBuilder that every read and
 * write reuses, and default values. getSettings then overwrites preferences and bindings from disk
 * when those files exist, and setSettings writes both files back. Progress moves in three ways:
 * saveState copies values into the T fields, saveGame writes them to the save file picked by
 * playerSlot, and loadGame reads that file back into the T fields. resetState restores new-game
 * values. The x and y methods scale coordinates from a 1440x900 layout to the screen, and DEx and
 * DEy scale them back.
 */
package com.ralmelor.tov;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input.Keys;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All game-facing state is public mutable fields that callers read and assign directly; only the
 * desktop mode, the save file handles, the parser and the DOM documents are private.
 */
public class Settings {
	
	/**
	 * centerX and centerY are half the desktop display size captured at construction, not half of
	 * the current window size.
	 */
	public int screenWidth, screenHeight, centerX, centerY;
	/**
	 * Captured once in the constructor; setFullScreen passes it back to restore the desktop
	 * resolution.
	 */
	private Graphics.DisplayMode desktopDisplayMode;
	/**
	 * Staged progress, filled by saveState or loadGame and reset by resetState. shelfContentsT is
	 * 16x4 but only rows 1 to 15 are saved and loaded, and only bookSlotT entries 1 and 2 reach
	 * the save file.
	 */
	public int playerSlot, notesTotalPagesT, notesCurrentPageT, hoursPlayedT, minPlayedT, secPlayedT,
			   bookSlotT[], shelfContentsT[][];
	public float xT, yT;
	/**
	 * timeStamp holds one "Xh Ym Zs" label per save slot, or "Empty". It is stored in the
	 * preferences file rather than in the save files, so a label set by saveGame persists only
	 * once setSettings runs.
	 */
	public String timeStamp[], notePagesT[];
	/**
	 * candlelitT has 7 entries and checkpointT 11, matching the loop bounds used in saveGame and
	 * loadGame.
	 */
	public boolean lanternonT, candlelitT[], checkpointT[];
	
	public File pref, keyconfig;
	/**
	 * Four save files, indexed by playerSlot 0 to 3.
	 */
	private File saveFile[];
	/**
	 * Shared by every parse and newDocument call in this class.
	 */
	private DocumentBuilder docBuilder;
	/**
	 * Each of these holds the last DOM written or parsed; every write replaces it with a fresh
	 * document.
	 */
	private Document settings, keyinput, saveDocument[];
	
	/**
	 * Of these flags, this class sets only savedState (to true, in saveState) and loadedGame (to
	 * false, in the constructor).
	 */
	public boolean fullscreen, loadedGame, loadedState, savedState;
	/**
	 * A display label kept next to fullscreen; setFullScreen reads only the boolean.
	 */
	public String fullscreenOnOff;
	public int musicVolume, fxVolume;
	public float gamma;
	
	/**
	 * libGDX Keys constants kept as plain ints and written to the key config as decimal text.
	 */
	public int keyUp, keyDown, keyLeft, keyRight, keyExamine, keyCancel, keyRun, keyLantern, keyBooks,
			   keySlot1, keySlot2, keyNotes, keyMenu, keyPause;
	
	
	/**
	 * Sets up file paths and the parser first, then reads the desktop size, then fills in defaults
	 * that getSettings may later overwrite.
	 */
	public Settings() {
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		saveDocument = new Document[4];
		saveFile = new File[4];
		
		try {
			// Every file sits in the same APPDATA subfolder, so after the first mkdirs the later
			// existence checks find the folder already present.
			pref = new File(System.getenv("APPDATA") + "/Seven Sages/seven-sages-pref.xml");
			if (!pref.getParentFile().exists()) {
				 pref.getParentFile().mkdirs();
			}
			
			keyconfig = new File(System.getenv("APPDATA") + "/Seven Sages/seven-sages-keyconfig.xml");
			if (!keyconfig.getParentFile().exists()) {
				 keyconfig.getParentFile().mkdirs();
			}
			
			saveFile[0] = new File(System.getenv("APPDATA") + "/Seven Sages/seven-sages-saveslot1.xml");
			if (!saveFile[0].getParentFile().exists()) {
				 saveFile[0].getParentFile().mkdirs();
			}
			
			saveFile[1] = new File(System.getenv("APPDATA") + "/Seven Sages/seven-sages-saveslot2.xml");
			if (!saveFile[1].getParentFile().exists()) {
				 saveFile[1].getParentFile().mkdirs();
			}
			
			saveFile[2] = new File(System.getenv("APPDATA") + "/Seven Sages/seven-sages-saveslot3.xml");
			if (!saveFile[2].getParentFile().exists()) {
				 saveFile[2].getParentFile().mkdirs();
			}
			
			saveFile[3] = new File(System.getenv("APPDATA") + "/Seven Sages/seven-sages-saveslot4.xml");
			if (!saveFile[3].getParentFile().exists()) {
				 saveFile[3].getParentFile().mkdirs();
			}
			
			// saved files are plain data; refuse DOCTYPEs so no external entities get resolved
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = docFactory.newDocumentBuilder();
		} catch (Exception ex) {
			// The failure is only printed and construction carries on with whatever was set before
			// the exception.
			ex.printStackTrace();
		}
		
		// Empty documents, so each DOM field holds a document before any save or load runs.
		settings = docBuilder.newDocument();
		keyinput = docBuilder.newDocument();
		saveDocument[0] = docBuilder.newDocument();
		saveDocument[1] = docBuilder.newDocument();
		saveDocument[2] = docBuilder.newDocument();
		saveDocument[3] = docBuilder.newDocument();
		
		// Reads Gdx.graphics, so this object can only be built once the libGDX application has
		// started.
		desktopDisplayMode = Gdx.graphics.getDisplayMode();
		screenWidth = desktopDisplayMode.width;
		screenHeight = desktopDisplayMode.height;
		
		// Integer division, so an odd size rounds down: a width of 1366 gives centerX 683.
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		
		// default settings
		fullscreen = true;
		fullscreenOnOff = "ON";
		gamma = 0.8f;
		musicVolume = 100;
		fxVolume = 100;
		
		checkpointT = new boolean[11];
		for (int i = 0; i < 11; i++) {
			checkpointT[i] = false;
		}
		
		playerSlot = 0;
		
		timeStamp = new String[4];
		timeStamp[0] = "Empty";
		timeStamp[1] = "Empty";
		timeStamp[2] = "Empty";
		timeStamp[3] = "Empty";
		
		// Entries stay null until filled; resetState sets entry 0 to an empty string.
		notePagesT = new String[20];
		
		bookSlotT = new int[3];
		
		// Sized 16 rows so that rows 1 to 15 can be indexed directly; row 0 is never written to
		// file.
		shelfContentsT = new int[16][4];
		
		candlelitT = new boolean[7];
		
		loadedGame = false;
		
		keyUp = Keys.UP;
		keyDown = Keys.DOWN;
		keyLeft = Keys.LEFT;
		keyRight = Keys.RIGHT;
		keyExamine = Keys.D;
		keyCancel = Keys.S;
		keyRun = Keys.A;
		keyLantern = Keys.F;
		keyBooks = Keys.W;
		keySlot1 = Keys.Q;
		keySlot2 = Keys.E;
		keyNotes = Keys.TAB;
		keyMenu = Keys.ESCAPE;
		keyPause = Keys.SPACE;
	}
	
	/**
	 * Windowed mode uses 80% of the desktop size, truncated: a 1920x1080 desktop gives a 1536x864
	 * window.
	 */
	public void setFullScreen() {
		if (fullscreen) {
			Gdx.graphics.setFullscreenMode(desktopDisplayMode);
		}
		else {
			Gdx.graphics.setWindowedMode((int)(screenWidth * 0.8f), (int)(screenHeight * 0.8f));
		}
	}
	
	/**
	 * Maps an x from the 1440-wide layout to screen pixels: x(720) on a 1920-wide screen gives
	 * 960.
	 */
	public float x(float x) {
		return (x * screenWidth) / 1440;
	}
	
	/**
	 * Maps a y from the 900-high layout to screen pixels: y(450) on a 1080-high screen gives 540.
	 */
	public float y(float y) {
		return (y * screenHeight) / 900;
	}
	
	/**
	 * Inverse of x, up to float rounding: DEx(960) on a 1920-wide screen gives 720.
	 */
	public float DEx(float x) {
		return (x * 1440) / screenWidth;
	}
	
	public float DEy(float y) {
		return (y * 900) / screenHeight;
	}
	
	/**
	 * Writes the preference file and then calls setKeyConfig in every case, even when this write
	 * failed.
	 */
	public void setSettings() {
		
		try {
			
			// Creating the file only ensures it exists; the transform at the end replaces its
			// whole content.
			if (!pref.exists()) {
				pref.createNewFile();
			}
			
			// A fresh document on each call, so repeated saves do not add a second root element to
			// the old DOM.
			settings = docBuilder.newDocument();
			
			Element rootElement = settings.createElement("Settings");
			settings.appendChild(rootElement);
			
			Element fs = settings.createElement("fullscreen");
			fs.appendChild(settings.createTextNode(Boolean.toString(fullscreen)));
			rootElement.appendChild(fs);
			
			Element fsOnOff = settings.createElement("fullscreenOnOff");
			fsOnOff.appendChild(settings.createTextNode(fullscreenOnOff));
			rootElement.appendChild(fsOnOff);
			
			// One element per save slot, timestamp-0 to timestamp-3, read back by the same names
			// in getSettings.
			Element[] stamp = new Element[4];
			
			for (int i = 0; i < 4; i++) {
				stamp[i] = settings.createElement("timestamp-" + i);
				stamp[i].appendChild(settings.createTextNode(timeStamp[i]));
				rootElement.appendChild(stamp[i]);
			}
			
			Element gammaElement = settings.createElement("gamma");
			gammaElement.appendChild(settings.createTextNode(Float.toString(gamma)));
			rootElement.appendChild(gammaElement);
			
			Element musicElement = settings.createElement("musicvolume");
			musicElement.appendChild(settings.createTextNode(Integer.toString(musicVolume)));
			rootElement.appendChild(musicElement);
			
			Element fxElement = settings.createElement("fxvolume");
			fxElement.appendChild(settings.createTextNode(Integer.toString(fxVolume)));
			rootElement.appendChild(fxElement);
			
			// write XML file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// Indentation only affects the layout of the written file; parsing back with normalize
			// ignores it.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(settings);
			StreamResult file = new StreamResult(pref);
			transformer.transform(source, file);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		setKeyConfig();
	}
	
	/**
	 * Writes one element per binding; the tag names must match the ones getSettings looks up, or
	 * loading that binding fails.
	 */
	private void setKeyConfig() {
		
		try {
			
			if (!keyconfig.exists()) {
				keyconfig.createNewFile();
			}
			
			keyinput = docBuilder.newDocument();
			
			Element rootElement = keyinput.createElement("KeyConfig");
			keyinput.appendChild(rootElement);
			
			Element upElement = keyinput.createElement("upkey");
			upElement.appendChild(keyinput.createTextNode(Integer.toString(keyUp)));
			rootElement.appendChild(upElement);
			
			Element downElement = keyinput.createElement("downkey");
			downElement.appendChild(keyinput.createTextNode(Integer.toString(keyDown)));
			rootElement.appendChild(downElement);
			
			Element leftElement = keyinput.createElement("leftkey");
			leftElement.appendChild(keyinput.createTextNode(Integer.toString(keyLeft)));
			rootElement.appendChild(leftElement);
			
			Element rightElement = keyinput.createElement("rightkey");
			rightElement.appendChild(keyinput.createTextNode(Integer.toString(keyRight)));
			rootElement.appendChild(rightElement);
			
			Element examineElement = keyinput.createElement("examinekey");
			examineElement.appendChild(keyinput.createTextNode(Integer.toString(keyExamine)));
			rootElement.appendChild(examineElement);
			
			Element cancelElement = keyinput.createElement("cancelkey");
			cancelElement.appendChild(keyinput.createTextNode(Integer.toString(keyCancel)));
			rootElement.appendChild(cancelElement);
			
			Element runElement = keyinput.createElement("runkey");
			runElement.appendChild(keyinput.createTextNode(Integer.toString(keyRun)));
			rootElement.appendChild(runElement);
			
			Element lanternElement = keyinput.createElement("lanternkey");
			lanternElement.appendChild(keyinput.createTextNode(Integer.toString(keyLantern)));
			rootElement.appendChild(lanternElement);
			
			Element booksElement = keyinput.createElement("bookskey");
			booksElement.appendChild(keyinput.createTextNode(Integer.toString(keyBooks)));
			rootElement.appendChild(booksElement);
			
			Element slot1Element = keyinput.createElement("slot1key");
			slot1Element.appendChild(keyinput.createTextNode(Integer.toString(keySlot1)));
			rootElement.appendChild(slot1Element);
			
			Element slot2Element = keyinput.createElement("slot2key");
			slot2Element.appendChild(keyinput.createTextNode(Integer.toString(keySlot2)));
			rootElement.appendChild(slot2Element);
			
			Element notesElement = keyinput.createElement("noteskey");
			notesElement.appendChild(keyinput.createTextNode(Integer.toString(keyNotes)));
			rootElement.appendChild(notesElement);
			
			Element menuElement = keyinput.createElement("menukey");
			menuElement.appendChild(keyinput.createTextNode(Integer.toString(keyMenu)));
			rootElement.appendChild(menuElement);
			
			Element pauseElement = keyinput.createElement("pausekey");
			pauseElement.appendChild(keyinput.createTextNode(Integer.toString(keyPause)));
			rootElement.appendChild(pauseElement);
			
			// write XML file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(keyinput);
			StreamResult file = new StreamResult(keyconfig);
			transformer.transform(source, file);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each file is read only when it exists, so a missing file leaves the constructor defaults in
	 * place. A parse failure midway keeps the values read before it and leaves the rest unchanged.
	 */
	public void getSettings() {
		
		if (pref.exists()) {
			
			try {
				settings = docBuilder.parse(pref);
				settings.getDocumentElement().normalize();
				// A well-formed file has one Settings root, so this loop body normally runs once.
				NodeList nodes = settings.getElementsByTagName("Settings");
				
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) node;
						// Boolean.parseBoolean gives true only for the text "true", ignoring case,
						// and false for anything else.
						fullscreen = Boolean.parseBoolean(getValue("fullscreen", element));
						fullscreenOnOff = getValue("fullscreenOnOff", element);
						
						for (int j = 0; j < 4; j++) {
							timeStamp[j] = getValue("timestamp-" + j, element);
						}
						
						// Malformed numbers raise NumberFormatException, which the catch below
						// prints; gamma is assigned only after all four timestamps have been read.
						gamma = Float.parseFloat(getValue("gamma", element));
						musicVolume = Integer.parseInt(getValue("musicvolume", element));
						fxVolume = Integer.parseInt(getValue("fxvolume", element));
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if (keyconfig.exists()) {
			
			try {
				keyinput = docBuilder.parse(keyconfig);
				keyinput.getDocumentElement().normalize();
				NodeList nodes = keyinput.getElementsByTagName("KeyConfig");
				
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) node;
						keyUp = Integer.parseInt(getValue("upkey", element));
						keyDown = Integer.parseInt(getValue("downkey", element));
						keyLeft = Integer.parseInt(getValue("leftkey", element));
						keyRight = Integer.parseInt(getValue("rightkey", element));
						keyExamine = Integer.parseInt(getValue("examinekey", element));
						keyCancel = Integer.parseInt(getValue("cancelkey", element));
						keyRun = Integer.parseInt(getValue("runkey", element));
						keyLantern = Integer.parseInt(getValue("lanternkey", element));
						keyBooks = Integer.parseInt(getValue("bookskey", element));
						keySlot1 = Integer.parseInt(getValue("slot1key", element));
						keySlot2 = Integer.parseInt(getValue("slot2key", element));
						keyNotes = Integer.parseInt(getValue("noteskey", element));
						keyMenu = Integer.parseInt(getValue("menukey", element));
						keyPause = Integer.parseInt(getValue("pausekey", element));
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the text of the first child of the first descendant element with this tag. A missing
	 * tag, or an element with no children, throws NullPointerException, which each caller's try
	 * block catches.
	 */
	private static String getValue(String tag, Element element) {
		NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
		Node node = nodes.item(0);
		return node.getNodeValue();
	}
	
	/**
	 * Writes the values passed in, not the T fields, to the save file for the current playerSlot,
	 * and updates that slot's timestamp in memory.
	 */
	public void saveGame(int hoursPlayed, int minPlayed, int secPlayed, float x, float y, int notesTotalPages,
			 int notesCurrentPage, String notePages[], int bookSlot[], int shelfContents[][], boolean candlelit[],
			 boolean lanternon, boolean[] checkpoint) {
		
		// For example, 1, 5 and 9 give "1h 5m 9s".
		timeStamp[playerSlot] = Integer.toString(hoursPlayed) + "h " + Integer.toString(minPlayed) +
								"m " + Integer.toString(secPlayed) + "s";
		
		try {
			
			if (!saveFile[playerSlot].exists()) {
				saveFile[playerSlot].createNewFile();
			}
			
			saveDocument[playerSlot] = docBuilder.newDocument();
			
			Element rootElement = saveDocument[playerSlot].createElement("Data");
			saveDocument[playerSlot].appendChild(rootElement);
			
			Element playerProfileElement = saveDocument[playerSlot].createElement("saveslot");
			playerProfileElement.appendChild(saveDocument[playerSlot].createTextNode(Integer.toString(playerSlot)));
			rootElement.appendChild(playerProfileElement);
			
			Element hoursElement = saveDocument[playerSlot].createElement("hoursplayed");
			hoursElement.appendChild(saveDocument[playerSlot].createTextNode(Integer.toString(hoursPlayed)));
			rootElement.appendChild(hoursElement);
			
			Element minElement = saveDocument[playerSlot].createElement("minplayed");
			minElement.appendChild(saveDocument[playerSlot].createTextNode(Integer.toString(minPlayed)));
			rootElement.appendChild(minElement);
			
			Element secElement = saveDocument[playerSlot].createElement("secplayed");
			secElement.appendChild(saveDocument[playerSlot].createTextNode(Integer.toString(secPlayed)));
			rootElement.appendChild(secElement);
			
			Element xElement = saveDocument[playerSlot].createElement("positionx");
			xElement.appendChild(saveDocument[playerSlot].createTextNode(Float.toString(x)));
			rootElement.appendChild(xElement);
			
			Element yElement = saveDocument[playerSlot].createElement("positiony");
			yElement.appendChild(saveDocument[playerSlot].createTextNode(Float.toString(y)));
			rootElement.appendChild(yElement);
			
			// With only 20 element slots, notesTotalPages must be at most 20 and notePages must
			// hold that many entries, or an exception stops the save before the file is written.
			Element[] pages = new Element[20];
			
			// Only pages 0 to notesTotalPages-1 are written, as page-0, page-1 and so on; loadGame
			// reads the same count back.
			for (int i = 0; i < notesTotalPages; i++) {
				pages[i] = saveDocument[playerSlot].createElement("page-" + i);
				pages[i].appendChild(saveDocument[playerSlot].createTextNode(notePages[i]));
				rootElement.appendChild(pages[i]);
			}
			
			Element totalPagesElement = saveDocument[playerSlot].createElement("totalnotepages");
			totalPagesElement.appendChild(saveDocument[playerSlot].createTextNode(Integer.toString(notesTotalPages)));
			rootElement.appendChild(totalPagesElement);
			
			Element currentPageElement = saveDocument[playerSlot].createElement("currentnotepage");
			currentPageElement.appendChild(saveDocument[playerSlot].createTextNode(Integer.toString(notesCurrentPage)));
			rootElement.appendChild(currentPageElement);
			
			// Only bookSlot entries 1 and 2 are saved.
			Element book1Element = saveDocument[playerSlot].createElement("bookslot1");
			book1Element.appendChild(saveDocument[playerSlot].createTextNode(Integer.toString(bookSlot[1])));
			rootElement.appendChild(book1Element);
			
			Element book2Element = saveDocument[playerSlot].createElement("bookslot2");
			book2Element.appendChild(saveDocument[playerSlot].createTextNode(Integer.toString(bookSlot[2])));
			rootElement.appendChild(book2Element);
			
			Element[][] shelfBooks = new Element[16][4];
			
			// 15 rows by 4 columns gives 60 elements, named book-1-0 through book-15-3.
			for (int i = 1; i <= 15; i++) {
				for (int j = 0; j < 4; j++) {
					shelfBooks[i][j] = saveDocument[playerSlot].createElement("book-" + i + "-" + j);
					shelfBooks[i][j].appendChild(saveDocument[playerSlot].createTextNode(
												Integer.toString(shelfContents[i][j])));
					rootElement.appendChild(shelfBooks[i][j]);
				}
			}
			
			Element[] candlesElement = new Element[7];
			
			for (int i = 0; i < 7; i++) {
				candlesElement[i] = saveDocument[playerSlot].createElement("candle" + i);
				candlesElement[i].appendChild(saveDocument[playerSlot].createTextNode(Boolean.toString(candlelit[i])));
				rootElement.appendChild(candlesElement[i]);
			}
			
			Element lanternElement = saveDocument[playerSlot].createElement("lantern");
			lanternElement.appendChild(saveDocument[playerSlot].createTextNode(Boolean.toString(lanternon)));
			rootElement.appendChild(lanternElement);
			
			Element[] checkpointElement = new Element[20];
			
			// The checkpoint argument must hold at least 11 entries, and candlelit at least 7 for
			// the loop above.
			for (int i = 0; i < 11; i++) {
				checkpointElement[i] = saveDocument[playerSlot].createElement("checkpoint-" + i);
				checkpointElement[i].appendChild(saveDocument[playerSlot].createTextNode(Boolean.toString(checkpoint[i])));
				rootElement.appendChild(checkpointElement[i]);
			}
			
			// write XML file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(saveDocument[playerSlot]);
			StreamResult file = new StreamResult(saveFile[playerSlot]);
			// The transform replaces the whole file content, so each save fully overwrites that
			// slot's earlier save.
			transformer.transform(source, file);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the save file for the current playerSlot into the T fields; if the file does not
	 * exist, nothing changes.
	 */
	public void loadGame() {
		
		if (saveFile[playerSlot].exists()) {
			
			try {
				saveDocument[playerSlot] = docBuilder.parse(saveFile[playerSlot]);
				saveDocument[playerSlot].getDocumentElement().normalize();
				NodeList nodes = saveDocument[playerSlot].getElementsByTagName("Data");
				
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) node;
						// playerSlot is replaced by the slot number stored in the file, which
						// saveGame wrote from the slot it saved to.
						playerSlot = Integer.parseInt(getValue("saveslot", element));
						hoursPlayedT = Integer.parseInt(getValue("hoursplayed", element));
						minPlayedT = Integer.parseInt(getValue("minplayed", element));
						secPlayedT = Integer.parseInt(getValue("secplayed", element));
						xT = Float.parseFloat(getValue("positionx", element));
						yT = Float.parseFloat(getValue("positiony", element));
						
						// Read before the pages because it bounds the page loop; a value above 20
						// overruns notePagesT, and the exception leaves the fields read before it
						// already changed.
						notesTotalPagesT = Integer.parseInt(getValue("totalnotepages", element));
						
						for (int j = 0; j < notesTotalPagesT; j++) {
							// An empty note page is written as an empty element, which parses back
							// with no child text node, and getValue would then throw. Skipping it
							// leaves that entry of notePagesT as it was: HomeScreen loads over the
							// new-game state, so that is an empty page.
							if (element.getElementsByTagName("page-" + j).item(0).hasChildNodes()) {
								notePagesT[j] = getValue("page-" + j, element);
							}
						}
				
						notesCurrentPageT = Integer.parseInt(getValue("currentnotepage", element));
						// bookSlotT[0] is not stored, so it keeps its current value.
						bookSlotT[1] = Integer.parseInt(getValue("bookslot1", element));
						bookSlotT[2] = Integer.parseInt(getValue("bookslot2", element));
						
						for (int j = 1; j <= 15; j++) {
							for (int k = 0; k < 4; k++) {
								shelfContentsT[j][k] = Integer.parseInt(getValue("book-" + j + "-" + k, element));
							}
						}
						
						for (int j = 0; j < 7; j++) {
							candlelitT[j] = Boolean.parseBoolean(getValue("candle" + j, element));
						}
						
						lanternonT = Boolean.parseBoolean(getValue("lantern", element));
						
						for (int j = 0; j < 11; j++) {
							checkpointT[j] = Boolean.parseBoolean(getValue("checkpoint-" + j, element));
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores the caller's arrays by reference, not copies, so later changes to those arrays by the
	 * caller show up in the T fields. It does no file I/O.
	 */
	public void saveState(int hoursPlayed, int minPlayed, int secPlayed, float x, float y, int notesTotalPages,
			 int notesCurrentPage, String notePages[], int bookSlot[], int shelfContents[][], boolean candlelit[],
			 boolean lanternon, boolean[] checkpoint) {
		
		hoursPlayedT = hoursPlayed;
		minPlayedT = minPlayed;
		secPlayedT = secPlayed;
		xT = x;
		yT = y;
		notesTotalPagesT = notesTotalPages;
		notesCurrentPageT = notesCurrentPage;
		notePagesT = notePages;
		bookSlotT = bookSlot;
		shelfContentsT = shelfContents;
		candlelitT = candlelit;
		lanternonT = lanternon;
		checkpointT = checkpoint;
		savedState = true;
	}
	
	/**
	 * Puts new-game values into the T fields using fresh arrays, so arrays earlier shared through
	 * saveState are left untouched.
	 */
	public void resetState() {
		
		hoursPlayedT = 0;
		minPlayedT = 0;
		secPlayedT = 0;
		xT = 368;
		yT = 668;
		// One page exists and it is the current page, matching the single empty entry set below.
		notesTotalPagesT = 1;
		notesCurrentPageT = 1;
		
		notePagesT = new String[20];
		notePagesT[0] = "";
		
		bookSlotT = new int[3];
		
		for (int i = 0; i < 3; i++) {
			bookSlotT[i] = 0;
		}
		
		shelfContentsT = new int[16][4];
		
		// Numbers the shelves in row order: row 1 gets 1 to 4, row 2 gets 5 to 8, and row 15 gets
		// 57 to 60.
		int startofshelfbooks = 1;
		
		for (int i = 1; i <= 15; i++) {
			for (int j = 0; j < 4; j++) {
				shelfContentsT[i][j] = startofshelfbooks;
				startofshelfbooks++;
			}
		}
		
		candlelitT = new boolean[7];
		
		for (int i = 0; i <= 6; i++) {
			candlelitT[i] = false;
		}
		
		lanternonT = false;
		
		checkpointT = new boolean[11];
		
		for (int i = 0; i < 11; i++) {
			checkpointT[i] = false;
		}
	}
}

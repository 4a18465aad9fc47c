/*
 * Holds the game's shared settings and all of its player-facing text, keeping each localized text
 * as an English constant, a German constant and a mutable field that points at one of them.
 * setLanguage moves every such field to the German set when given exactly "de", and to the English
 * set otherwise. Code that reads the mutable fields sees the switch after a call, while code that
 * reads an _ENG or _DE constant does not. The static blocks after setLanguage fill the BUTTON_
 * flag arrays, marking which of 75 button indices belong to each group. Java runs static blocks
 * and field assignments top to bottom, so the order of declarations here decides which value each
 * field ends with.
 */
package com.badlogic.gdx.baby;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;

public class BabyGraphConstants
{
	/**
	 * One libGDX layout object is shared through this static field, and setting new text on it
	 * replaces its previous measurement, so read its width or height before anything else lays out
	 * text with it.
	 */
	public static final GlyphLayout glyphLayout						= new GlyphLayout();
	/**
	 * This "de" holds only until the static block below replaces it with the JVM's user.language
	 * property.
	 */
	public static String REGION										= "de";

	// runs before the text arrays below are assigned, so they end up with their english defaults
	static
	{
		try
		{
			// The property may be absent, which leaves REGION null; setLanguage treats null like
			// any non-"de" code and picks English. When a security manager denies the read,
			// System.getProperty throws, and the catch falls back to "en".
			REGION = System.getProperty( "user.language" );
		}
		catch( Exception ex )
		{
			REGION = "en";
		}

		setLanguage( REGION );
	}

	/**
	 * Constant strings initialised from literals are compiled into every class that uses them, so
	 * changing one also means recompiling those classes.
	 */
	public static final String USERLEVELS_GETPHP					= "http://www.levelhost.example/babyGraph/get_level.php";
	public static final String USERLEVELS_SAVEPHP					= "http://www.levelhost.example/babyGraph/save_level.php";
	public static final String USERLEVELS_SOLUTION_GETPHP			= "http://www.levelhost.example/babyGraph/get_level_solution.php";
	public static final String USERLEVELS_SOLUTION_SAVEPHP			= "http://www.levelhost.example/babyGraph/save_level_solution.php";

	/**
	 * These screen titles have no German counterpart, and setLanguage leaves them untouched.
	 */
	public static final String PROGRAM_NAME							= "=== BabyGraph ===";
	public static final String CREDITS_NAME							= "=== Credits ===";
	public static final String ACHIEVEMENTS_NAME					= "=== Achievements ===";
	public static final String OPTIONS_NAME							= "=== Options ===";
	public static final String LEVELCHOOSER_NAME					= "=== Levels ===";
	public static final String USERLEVELCHOOSER_NAME				= "=== Userlevels ===";
	public static final String FINDTHESOLUTION_NAME					= "=== FindTheSolution ===";
	public static final String GAMEMODE_NAME						= "=== GameMode ===";

	public static final double VERSION								= 1.0;
	public static boolean FPS										= false;
	public static final int FPS_THINK								= 100;
	public static final int FPS_RENDER								= 100;
	/**
	 * Each wait is 1000 ms divided by its rate in integer arithmetic: 1000 / 100 gives 10 ms. A
	 * rate that doesn't divide 1000 evenly gets truncated, so 60 would give 16 ms rather than
	 * 16.67.
	 */
	public static final int WAIT_TIME_RENDER						= 1000 / FPS_RENDER;
	public static final int WAIT_TIME_THINK							= 1000 / FPS_THINK;

	public static final int MINX									= -105;
	public static final int MAXX									= 105;

	/**
	 * This is a portrait size, 480 wide by 800 high, the reverse of the 800 by 480 menu size in
	 * Constants.
	 */
	public static final int GAME_WIDTH								= 480;
	public static final int GAME_HEIGHT								= 800;

	public static final int CHANGE_DRAG								= 50;

	/**
	 * The three values 0 to 2 line up with the positions of the three names in
	 * DIFFICULTIES_STRING_ENG and _DE, so they stay usable as indices into DIFFICULTIES_STRING
	 * only while both keep three entries in this order.
	 */
	public static final int DIFFICULTY_EASY							= 0;
	public static final int DIFFICULTY_MEDIUM						= 1;
	public static final int DIFFICULTY_HARD							= 2;

	// R, G, B, A
	public static final float[] COLOR_SOLUTION						= new float[] { 220f / 255f, 1f, 220f / 255f, 1f };
	/**
	 * Channels are floats from 0 to 1, so 0–255 shades are written as n/255f: 220f/255f is about
	 * 0.863 and 60f/255f about 0.235. With int operands, 220/255 would be 0.
	 */
	public static final float[] COLOR_SOLUTION_TEXT					= new float[] { 60f / 255f, 130f / 255f, 60f / 255f, 1f };
	public static final float[] COLOR_WHITE							= new float[] { 1f, 1f, 1f, 1f };
	public static final float[] COLOR_BLACK							= new float[] { 0f, 0f, 0f, 1f };

	/**
	 * There are twelve names, in the same order as ACHIEVEMENT_DETAIL_STRING_ENG and the two
	 * German arrays. One index picks the same achievement in all four, so an entry must be added
	 * or moved in all four together.
	 */
	public static final String[] ACHIEVEMENT_STRING_ENG				= {
		"Tutorial",
		"Linear",
		"Parabola",
		"sin(x)",
		"time",
		"hard",
		"Master",
		"no time",
		"besttime",
		"editor",
		"constant",
		"loonngg"
	};
	public static final String[] ACHIEVEMENT_STRING_DE				= {
		"Tutorial",
		"Linear",
		"Parabel",
		"sin(x)",
		"Zeit",
		"Hart",
		"Master",
		"keine Zeit",
		"Bestzeit",
		"Editor",
		"Konstante",
		"LAANNGG"
	};
	/**
	 * This field starts at the English array, like the other non-final text fields. setLanguage
	 * only swaps array references and copies nothing, so a caller that kept the old array keeps
	 * the old language.
	 */
	public static String[] ACHIEVEMENT_STRING						= ACHIEVEMENT_STRING_ENG;
	public static final String[] ACHIEVEMENT_DETAIL_STRING_ENG		= {
		"Solve all tutorial levels",
		"Solve all linear function levels",
		"Solve all parabola function levels",
		"Solve all sine function levels",
		"Solve all time levels",
		"Solve all hard levels",
		"Master all levels and be the MASTER OF BABYGRAPH",
		"Solve a super hard level without the t variable",
		"Solve a level with a new besttime in the world",
		"Create an editor level und upload it",
		"Solve a level with all constants and variables",
		"Solve a level with a function with more than 50 characters."
	};
	public static final String[] ACHIEVEMENT_DETAIL_STRING_DE		= {
		"Meistere alle Tutorial-Levels",
		"Meistere alle Linearfunktions-Levels",
		"Meistere alle Parabelfunktions-Levels",
		"Meistere alle Sinus/Cosinusfunktions-Levels",
		"Schliesse alle Zeit-Level ab",
		"Meistere alle harten Levels",
		"Loese ALLE Level und sei der MASTER VON BABYGRAPH",
		"Loese ein sehr schweres Level ohne die t-Variable",
		"Loese ein Level mit einer neuen Bestzeit ... weltweit!",
		"Erstelle ein Level im Editor und lade es hoch",
		"Loese ein Level mit allen Konstanten und Variablen",
		"Loese ein Level mit einer Funktion, die mehr als 50 zeichen hat"
	};
	public static String[] ACHIEVEMENT_DETAIL_STRING				= ACHIEVEMENT_DETAIL_STRING_ENG;

	public static final String[] MENU_ENG							= {
		"Build a way for the baby",
		"with math functions and",
		"collect all the sweets"
	};
	public static final String[] MENU_DE							= {
		"Bau dem Baby mit",
		"mathematischen Graphen",
		"einen Weg zu den Suessigkeiten."
	};
	public static String[] MENU										= MENU_ENG;

	/**
	 * Empty strings serve as blank lines between the credit blocks, and both languages use the
	 * same eight-line layout.
	 */
	public static final String[] CREDITS_ENG						= {
		"idea by",
		"Henrik Solberg",
		"",
		"string to mathfunction lib by",
		"TomRR",
		"",
		"programmed by",
		"Felix Morgenthal"
	};
	public static final String[] CREDITS_DE							= {
		"Idee von",
		"Henrik Solberg",
		"",
		"StringZuMathefunktion lib von",
		"TomRR",
		"",
		"progammiert von",
		"Felix Morgenthal"
	};
	public static String[] CREDITS									= CREDITS_ENG;

	public static final String[] GAMEMODE_BABY_ENG					= {
		"Guide the baby to the sweets.",
		"Create a math function",
		"so the baby can",
		"slide to all the wonderful",
		"cookies und chochlates."
	};
	public static final String[] GAMEMODE_BABY_DE					= {
		"Weise dem Baby mit Hilfe von",
		"mathematischen Funktionen einen Weg",
		"zu den Suessigkeiten.",
		"Lass das Baby ueber die Funktion",
		"schlittern und Spass haben."
	};
	public static String[] GAMEMODE_BABY							= GAMEMODE_BABY_ENG;

	public static final String[] GAMEMODE_FIND_ENG					= {
		"No baby. No sweets. Silence.",
		"Only you and the function.",
		"You have to find the function",
		"thats fits in the given solution.",
		"Easy to understand, hard to master."
	};
	public static final String[] GAMEMODE_FIND_DE					= {
		"Kein Baby. Keine Schokolade. Ruhe!",
		"Nur du und die Funktion zaehlen.",
		"Versuche die gleiche Funktion zu finden,",
		"die in der Loesung angegeben ist.",
		"Klingt leicht? Na warte."
	};
	public static String[] GAMEMODE_FIND							= GAMEMODE_FIND_ENG;

	public static final String[] OPTIONS_STRING_ENG					= {
		"language",
		"english",
		"german",
		"music",
		"sound"
	};
	public static final String[] OPTIONS_STRING_DE					= {
		"Sprache",
		"englisch",
		"deutsch",
		"Musik",
		"Sound"
	};
	public static String[] OPTIONS_STRING							= OPTIONS_STRING_ENG;

	public static final String[] DIFFICULTIES_STRING_ENG			= {
		"easy",
		"medium",
		"hard"
	};
	public static final String[] DIFFICULTIES_STRING_DE				= {
		"Leicht",
		"Mittel",
		"Schwer"
	};
	public static String[] DIFFICULTIES_STRING						= DIFFICULTIES_STRING_ENG;

	/**
	 * Both languages carry the same !t! and !c! tokens, placed where the wording names the seconds
	 * and the character count, so any translation must keep both tokens verbatim.
	 */
	public static final String[] TEXT_WIN_ENG						= {
		"You needed !t! seconds",
		"and !c! characters",
		"to solve the level."
	};

	public static final String[] TEXT_WIN_DE						= {
		"Das Level wurde in",
		"!t! Sekunden und",
		"mit !c! Zeichen geloest."
	};

	public static String[] TEXT_WIN									= TEXT_WIN_ENG;

	public static final String[] TEXT_WIN_FIND_ENG					= {
		"You found the solution",
		"for that level.",
		"YEAH!"
	};

	public static final String[] TEXT_WIN_FIND_DE					= {
		"Du hast die Loesung",
		"fuer dieses Level",
		"gefunden. Yeah!"
	};
	public static String[] TEXT_WIN_FIND							= TEXT_WIN_FIND_ENG;

	public static final String[] TEXT_LOST_ORDER_ENG				= {
		"You lost the level because",
		"you collected the sweets",
		"in the wrong order."
	};

	/**
	 * This array has four lines against three in English, so code that shows these texts has to go
	 * by the array length rather than a fixed count.
	 */
	public static final String[] TEXT_LOST_ORDER_DE					= {
		"Leider verloren, weil",
		"die Suessigkeiten nicht in der",
		"korrekten Reihenfolge",
		"eingesammelt wurden."
	};

	public static String[] TEXT_LOST_ORDER							= TEXT_LOST_ORDER_ENG;

	public static final String[] TEXT_LOST_BORDER_ENG				= {
		"You lost the level",
		"because you are outside",
		"of the level borders."
	};

	public static final String[] TEXT_LOST_BORDER_DE				= {
		"Leider verloren, weil",
		"eine Entity ausserhalb",
		"der Grenzen ist."
	};
	public static String[] TEXT_LOST_BORDER							= TEXT_LOST_BORDER_ENG;

	/**
	 * Both languages have four entries in the same order: win heading, continue prompt, retry
	 * heading and restart prompt.
	 */
	public static final String[] TEXT_INFORMATION_ENG				= {
		"Congratulation",
		"Press the mouse to start the next level",
		"Please try again",
		"Press the mouse to restart"
	};

	public static final String[] TEXT_INFORMATION_DE				= {
		"Herzlichen Glueckwunsch",
		"Druecke die Maus, um fortzufahren",
		"Versuche es erneut",
		"Druecke die Maus, um neu zu starten"
	};

	public static String[] TEXT_INFORMATION							= TEXT_INFORMATION_ENG;

	public static final String BESTTIME_ENG							= "new besttime!";
	public static final String BESTTIME_DE							= "NEUE BESTZEIT!";

	public static String BESTTIME									= BESTTIME_ENG;

	public static final String GAMEMODE_BABY_BUTTON_ENG				= "BabySlide";
	public static final String GAMEMODE_BABY_BUTTON_DE				= "Babyschlittern";
	public static String GAMEMODE_BABY_BUTTON						= GAMEMODE_BABY_BUTTON_ENG;

	public static final String GAMEMODE_FIND_BUTTON_ENG				= "Find the function";
	public static final String GAMEMODE_FIND_BUTTON_DE				= "Finde die Funktion";
	public static String GAMEMODE_FIND_BUTTON						= GAMEMODE_FIND_BUTTON_ENG;

	/**
	 * There are thirty entries, numbered 0 to 29 in the comments, each a list of lines; runs of
	 * empty strings are blank lines that push the following text lower. The German set has the
	 * same entry count but different lines per entry: entry 10 has one line here and ten in
	 * German, so each entry's length must be read, not assumed.
	 */
	public static final String[][]	TUTORIAL_EASY_ENG				= {
		// 0
		{
			"The baby must collect sweets by writing a function",
			"Your function is the bar at the bottom of the screen",
			"This level is solved by the function y = -5.",
			"Start the simulation by pressing '>'"
		},
		// 1
		{
			"A constant is just a number. It makes a flat line",
			"Type in y = -5, so the line is drawn at -5",
			"Changing the function will move the line."
		},
		// 2
		{
			"Some sweets are special",
			"",
			"",
			"The first three must be collect in order (A, B ,C)",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"The last block has a timer.",
			"You must stay in it for 3 seconds."
		},
		// 3
		{
			"",
			"The 'x' variable creates a slope.",
			"Try making the slope negative."
		},
		// 4
		{
			"",
			"Slopes can be moved.",
			"e.g. y = -x-2 moves the slope downwards"
		},
		// 5
		{
			"",
			"Slopes can be squeezed and stretched.",
			"e.g. y = -x*2-6 squeezes the slope"
		},
		// 6
		{
			"",
			"",
			"Try negating the line, squeezing it",
			"and moving it down."
		},
		// 7
		{
			"",
			"Now try it on your own."
		},
		// 8
		{
			"",
			"Now try it on your own."
		},
		// 9
		{
			"",
			"Now try it on your own."
		},
		// 10
		{
			"This is a parabola. It takes the form of y=x^2."
		},
		// 11
		{
			"",
			"Round sweets can move like the baby."
		},
		// 12
		{
			""
		},
		// 13
		{
			""
		},
		// 14
		{
			""
		},
		// 15
		{
			""
		},
		// 16
		{
			""
		},
		// 17
		{
			"",
			"Sinusfunctions can be moved too.",
			"e.g. y = sin(x/3-pi/2)*6"
		},
		// 18
		{
			"",
			"Sinusfunctions can be squeezed and stretched too",
			"z.B. y = -cos(x/2)*10+6"
		},
		// 19
		{
			"",
			"Important rule",
			"collect the sweets in order."
		},
		// 20
		{
			"",
			"Now try it on your own."
		},
		// 21
		{
			"",
			"Now try it on your own."
		},
		// 22
		{
			"",
			"The 't'-variable stands for time.",
			"",
			"The red line shows a 3 seconds",
			"preview of the function."
		},
		// 23
		{
			"",
			"With the 't'-variable its possible",
			"to reach sweets, you can't reach without",
			"the 't'."
		},
		// 24
		{
			"",
			"Periodically repeating moves are",
			"possible too."
		},
		// 25
		{
			""
		},
		// 26
		{
			""
		},
		// 27
		{
			"",
			"Be a part of the wave."
		},
		// 28
		{
			""
		},
		// 29
		{
			"",
			"Now try it on your own."
		}
	};

	/**
	 * This set must keep thirty entries like the English one, so an index that works before
	 * setLanguage still works after it.
	 */
	public static final String[][] TUTORIAL_EASY_DE					= {
		// 0
		{
			"Das Baby moechte die Suessigkeiten erreichen",
			"Hilf ihm dabei, indem du die richtige Funktion",
			"unten in das Textfeld eingibst.",
			"Dieses Level ist schon geloest fuer dich.",
			"Starte die Simulation, indem du auf '>' drueckst."
		},
		// 1
		{
			"Eine Konstante ist eine Nummer",
			"und bedeutet eine gerade Linie.",
			"Tippe y = -5 ein, dann wird die Linie bei -5 gemalt"
		},
		// 2
		{
			"Es gibt besondere Suessigkeiten",
			"",
			"",
			"Die ersten 3 muessen in der ",
			"Reihenfolge (A, B, C) eingesammelt werden.",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"Der letzte Block besitzt einen Timer.",
			"Da muss das Baby fuer 3 Sekunden vor Ort bleiben."
		},
		// 3
		{
			"",
			"Die 'x' Variable erzeugt eine Steigung",
			"Versuche die Steigung umzudrehen."
		},
		// 4
		{
			"",
			"Steigungen koennen verschoben werden.",
			"z.B. y = -x-2 verschiebt die Steigung nach unten"
		},
		// 5
		{
			"",
			"Steigungen koennen gestaucht und",
			"gestreckt werden. Dafuer einfach",
			"den x-Wert mit einer anderen Zahl",
			"multiplizieren bzw. dividieren",
			"z.B. y = x*2"
		},
		// 6
		{
			"",
			"",
			"Versuche hier die Linie umzudrehen,",
			"zu strecken und nach unten zu bewegen."
		},
		// 7
		{
			"",
			"Jetzt versuche es mal alleine."
		},
		// 8
		{
			"",
			"Jetzt versuche es mal alleine."
		},
		// 9
		{
			"",
			"Jetzt versuche es mal alleine."
		},
		// 10
		{
			"Das ist eine Parabel.",
			"Sie wird mit y = x^2 gebildet.",
			"",
			"",
			"",
			"",
			"Sie kann verschoben werden",
			"indem der x-Wert veraendert wird,",
			"bevor dieser potentiert wird.",
			"z.B. y = (x-3)^2 - 22"
		},
		// 11
		{
			"",
			"Runde Suessigkeiten bewegen sich",
			"genauso wie das Baby."
		},
		// 12
		{
			"",
			"Einfach in x und y-Richtung verschieben."
		},
		// 13
		{
			"",
			"Jetzt versuche es alleine."
		},
		// 14
		{
			"",
			"Jetzt versuche es alleine."
		},
		// 15
		{
			"",
			"Jetzt versuche es alleine."
		},
		// 16
		{
			"",
			"Jetzt versuche es alleine."
		},
		// 17
		{
			"",
			"Sinusfunktionen koennen verschoben werden",
			"indem wieder Werte zu x dazurechnet werden.",
			"z.B. y = sin(x/3-pi/2)*6"
		},
		// 18
		{
			"",
			"Sie koennen auch gestaucht oder gestreckt werden",
			"z.B. y = -cos(x/2)*10+6"
		},
		// 19
		{
			"",
			"Immer dran denken",
			"nur der Reihenfolge nach Suessigkeiten einsammeln."
		},
		// 20
		{
			"",
			"Jetzt versuche es mal alleine."
		},
		// 21
		{
			"",
			"Jetzt versuche es mal alleine."
		},
		// 22
		{
			"",
			"Die t-Variable steht fuer die Zeit.",
			"",
			"Die rote Linie zeigt eine",
			"3 Sekunden Vorschau, wie sich",
			"die Funktion entwickeln wird."
		},
		// 23
		{
			"",
			"Durch die t-Variable kommt das Baby",
			"an Suessigkeiten ran, die es ansonsten",
			"gar nicht erreichen koennte."
		},
		// 24
		{
			"",
			"Auch  periodisch sich wiederholende",
			"Bewegungen sind damit moeglich."
		},
		// 25
		{
			"",
			"Durch die t-Variable kann das Baby",
			"sich einfach zum Ziel schieben lassen",
			"und muss sich nicht selber bewegen."
		},
		// 26
		{
			"",
			"Lass das Baby in neue Hoehen tragen und",
			"auch wieder runter rutschen."
		},
		// 27
		{
			"",
			"Sei eins mit der Welle."
		},
		// 28
		{
			"",
			"Komme am richtigen Punkt zum Stehen."
		},
		// 29
		{
			"",
			"Ab jetzt bist du auf dich allein gestellt."
		}
	};

	public static String[][]		TUTORIAL_EASY					= TUTORIAL_EASY_ENG;

	/**
	 * Each BUTTON_ array holds one flag for each button index from 0 to 74. All flags stay false
	 * until the static blocks at the end of the class set those of its group, and an index of 75
	 * or more there would throw ArrayIndexOutOfBoundsException. No index is set in two arrays, and
	 * many, such as 2 and 8 to 37, are set in none.
	 */
	public static final boolean[]	BUTTON_MENU						=
		new boolean[ 75 ];

	public static final boolean[]	BUTTON_GAME						=
		new boolean[ 75 ];

	public static final boolean[]	BUTTON_CREDITS					=
		new boolean[ 75 ];

	public static final boolean[]	BUTTON_LEVELCHOOSER				=
		new boolean[ 75 ];

	public static final boolean[]	BUTTON_EDITOR					=
		new boolean[ 75 ];

	public static final boolean[]	BUTTON_ACHIEVEMENTS				=
		new boolean[ 75 ];

	public static final boolean[]	BUTTON_OPTIONS					=
		new boolean[ 75 ];

	public static final boolean[]	BUTTON_GAMEMODE					=
		new boolean[ 75 ];

	/**
	 * The comparison is case-sensitive against exactly "de": "de" gives German, while null, "en",
	 * "fr" or "DE" all give English. Both branches assign the same seventeen fields, so a new
	 * localized text needs a line in each branch or it keeps its initial value. REGION is not
	 * updated here.
	 */
	public static final void setLanguage( final String language )
	{
		// The null check comes first because the static block can pass a null user.language.
		if( language != null && language.equals( "de" ) )
		{
			// germany
			MENU = MENU_DE;
			CREDITS = CREDITS_DE;
			DIFFICULTIES_STRING = DIFFICULTIES_STRING_DE;
			TUTORIAL_EASY = TUTORIAL_EASY_DE;
			TEXT_WIN = TEXT_WIN_DE;
			TEXT_WIN_FIND = TEXT_WIN_FIND_DE;
			TEXT_LOST_BORDER = TEXT_LOST_BORDER_DE;
			TEXT_LOST_ORDER = TEXT_LOST_ORDER_DE;
			TEXT_INFORMATION = TEXT_INFORMATION_DE;
			OPTIONS_STRING = OPTIONS_STRING_DE;
			ACHIEVEMENT_STRING = ACHIEVEMENT_STRING_DE;
			ACHIEVEMENT_DETAIL_STRING = ACHIEVEMENT_DETAIL_STRING_DE;
			BESTTIME = BESTTIME_DE;
			GAMEMODE_BABY_BUTTON = GAMEMODE_BABY_BUTTON_DE;
			GAMEMODE_BABY = GAMEMODE_BABY_DE;
			GAMEMODE_FIND_BUTTON = GAMEMODE_FIND_BUTTON_DE;
			GAMEMODE_FIND = GAMEMODE_FIND_DE;
		}
		else
		{
			// default us or other
			MENU = MENU_ENG;
			CREDITS = CREDITS_ENG;
			DIFFICULTIES_STRING = DIFFICULTIES_STRING_ENG;
			TUTORIAL_EASY = TUTORIAL_EASY_ENG;
			TEXT_WIN = TEXT_WIN_ENG;
			TEXT_WIN_FIND = TEXT_WIN_FIND_ENG;
			TEXT_LOST_BORDER = TEXT_LOST_BORDER_ENG;
			TEXT_LOST_ORDER = TEXT_LOST_ORDER_ENG;
			TEXT_INFORMATION = TEXT_INFORMATION_ENG;
			OPTIONS_STRING = OPTIONS_STRING_ENG;
			ACHIEVEMENT_STRING = ACHIEVEMENT_STRING_ENG;
			ACHIEVEMENT_DETAIL_STRING = ACHIEVEMENT_DETAIL_STRING_ENG;
			BESTTIME = BESTTIME_ENG;
			GAMEMODE_BABY_BUTTON = GAMEMODE_BABY_BUTTON_ENG;
			GAMEMODE_BABY = GAMEMODE_BABY_ENG;
			GAMEMODE_FIND_BUTTON = GAMEMODE_FIND_BUTTON_ENG;
			GAMEMODE_FIND = GAMEMODE_FIND_ENG;
		}
	}

	/**
	 * These blocks must stay below the BUTTON_ declarations. Java runs static initializers in
	 * textual order and rejects a simple-name read of a static field declared further down.
	 */
	static
	{
		// MENU
		BUTTON_MENU[ 0 ] = true;
		// The menu indices are not contiguous: 0, 1, 3, 4, 62 and 63 are set, and 2 is left unset.
		BUTTON_MENU[ 1 ] = true;
		BUTTON_MENU[ 3 ] = true;
		BUTTON_MENU[ 4 ] = true;
		BUTTON_MENU[ 62 ] = true;
		BUTTON_MENU[ 63 ] = true;
	}

	static
	{
		// GAME

		BUTTON_GAME[ 5 ] = true;
		BUTTON_GAME[ 6 ] = true;
		BUTTON_GAME[ 52 ] = true;
		BUTTON_GAME[ 54 ] = true;
		BUTTON_GAME[ 55 ] = true;
	}

	static
	{
		// CREDITS

		BUTTON_CREDITS[ 7 ] = true;
	}

	static
	{
		// LEVELCHOOSER

		BUTTON_LEVELCHOOSER[ 38 ] = true;
	}

	static
	{
		// EDITOR

		BUTTON_EDITOR[ 40 ] = true;
		BUTTON_EDITOR[ 41 ] = true;
		BUTTON_EDITOR[ 42 ] = true;
		BUTTON_EDITOR[ 43 ] = true;
		BUTTON_EDITOR[ 44 ] = true;
		BUTTON_EDITOR[ 45 ] = true;
		BUTTON_EDITOR[ 46 ] = true;
	}

	static
	{
		// ACHIEVEMENTS

		BUTTON_ACHIEVEMENTS[ 65 ] = true;
	}

	static
	{
		// OPTIONS

		BUTTON_OPTIONS[ 64 ] = true;
		// The options use 64 and 66 to 69, and 65 between them belongs to BUTTON_ACHIEVEMENTS.
		BUTTON_OPTIONS[ 66 ] = true;
		BUTTON_OPTIONS[ 67 ] = true;
		BUTTON_OPTIONS[ 68 ] = true;
		BUTTON_OPTIONS[ 69 ] = true;
	}

	static
	{
		// GAMEMODE

		BUTTON_GAMEMODE[ 72 ] = true;
		// Indices 72 to 74 are the last three valid slots of the 75-entry arrays, and 70 and 71
		// belong to no group.
		BUTTON_GAMEMODE[ 73 ] = true;
		BUTTON_GAMEMODE[ 74 ] = true;
	}
}

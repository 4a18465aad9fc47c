package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.baby.AssetLoader;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.ScreenModel;
import com.badlogic.gdx.baby.entity.ApoEntity;
import com.badlogic.gdx.baby.entity.ApoEntityString;
import com.badlogic.gdx.baby.entity.BabyGraphIO;
import com.badlogic.gdx.baby.entity.GraphGoodie;
import com.badlogic.gdx.baby.entity.Polygon;
import com.badlogic.gdx.baby.level.BabyLevel;
import com.badlogic.gdx.baby.level.BabyUserLevels;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import java.util.ArrayList;

import org.nfunk.jep.JEP;

import sec.CompiledExpression;

/**
 * Contains the main-model and start all other models
 * 
 * @see AssetLoader
 * 
 */
public class BabyGraphPanel extends GameScreen {
    /** max fallen apostrophes */
    private final int MAX_FALLEN_STRINGS = 30;
    /** Models - Menu */
    private BabyGraphMenu menu;
    /** Models - Game */
    private BabyGraphGame game;
    /** Models - FindTheSolution */
    private BabyGraphGameFindTheSolution findTheSolution;
    /** Models - Editor */
    private BabyGraphEditor editor;
    /** Models - Credits */
    private BabyGraphCredits credits;
    /** Models - Options */
    private BabyGraphOptions options;
    /** Models - Achievements */
    private BabyGraphAchievements achievements;
    /** Models - Gamemode */
    private BabyGraphGameMode gamemode;
    /** Models - Levelchooser */
    private BabyGraphLevelchooser levelchooser;
    /** Models - Levelchooser Userlevels */
    private BabyGraphLevelchooserUserlevels levelchooserUserlevels;
    /** Models - Levelchooser FindTheSolution */
    private BabyGraphLevelchooserFindTheSolution levelchooserFindTheSolution;
    /** the properties where the solutions/achievements/... are saved or loaded from */
    private BabyGraphIO properties;
    /** contains user created levels */
    private BabyUserLevels userlevels;
    /** the baby image */
    public TextureRegion iBaby;
    public TextureRegion iGoodieQuadChocolate;
    public TextureRegion iGoodieQuadCookie;
    public TextureRegion iGoodieRoundCookie;
    public TextureRegion iGoodieRoundCookieTwo;
    public TextureRegion iMenuIcon;
    public TextureRegion iPlayIcon;
    public TextureRegion iPlayIconLittle;
    public TextureRegion iBackIcon;
    /** the min/max values the camera moves towards */
    public double goalCurMinX = -5;
    public double goalCurMaxX = 115;
    public double goalCurMinY = -100;
    public double goalCurMaxY = 92;
    /** the current min/max values of the camera */
    public double curMinX = -5;
    public double curMaxX = 115;
    public double curMinY = -100;
    public double curMaxY = 92;
    /** the distance from the max values to the characters outer regions */
    public int min = 10;
    /** the current minimal y-value of the function-string */
    public double currentMinimalYValue = 0;
    /** Customize colors */
    public final float[] colorBackground = new float[] { 0.66274510f, 0.89019610f, 0.99607843f, 1 };
    public final float[] polygonLine = new float[] { 0.658823529f, 0.658823529f, 0.658823529f, 1 };
    public final float[] colorLine = new float[] { 0.09411765f, 0.09411765f, 0.09411765f, 1f };
    /** the current displayed function */
    public String function = "-abs(cos(x + 1*pi/4)) + sin(x+t*5)";
    /** Contains the calculated yValues of the input-function */
    public ArrayList<Double> functionYValues = new ArrayList<Double>();
    /** the current level */
    public BabyGraphLevel level;
    /** the polygon draws the function */
    public Polygon poly = new Polygon();
    /** the current time */
    private int time = 0;
    /** run a set game by clicking on next-button */
    public boolean bRun = false;
    /** solutions that are added after a solved level */
    private ArrayList<BabyGraphSolutions> solutions;
    /** load userlevels when calling the levelchooser */
    private boolean shouldLoadUserlevels = false;
    /** the compiledExpression drawn on the graph */
    private CompiledExpression compiledExpression;
    /** Java-Expression-Parser, convert from string to double */
    public JEP jep = new JEP();
    /** String that are in the background and fall down */
    private ArrayList<ApoEntityString> fallenStrings;
    /** is true if a running game is currently shown */
    private boolean bGame = false;
    
    /**
     * Sets up the standard JEP
     * init the stuff
     */
    public BabyGraphPanel() {
        super();

        // jep, the Java-Expression-Parser, is a class to parse strings to doubles
        jep.addStandardConstants();
        jep.addStandardFunctions();

        init();
    }

    /**
     * inits the following stuff:
     * <ul>
     *  <li>images</li>
     *  <li>buttons</li>
     *  <li>menu</li>
     *  <li>game</li>
     *  <li>findTheSolution</li>
     *  <li>credits</li>
     *  <li>levelchooser</li>
     *  <li>levelchooser_Userlevels</li>
     *  <li>levelchooser_FindTheSolution</li>
     *  <li>editor</li>
     *  <li>options</li>
     *  <li>achievements</li>
     *  <li>gamemode</li>
     *  <li>Fallen apostrophes</li>
     *  <li>userlevels</li>
     *  <li>properties</li>
     * </ul>
     * 
     * @see GameScreen#init()
     */
    @Override
    public void init() {
        // The null checks let init run again without reloading assets or rebuilding models that
        // already exist.
        if (iBaby == null) {
            iBaby = AssetLoader.baby;
            iGoodieQuadChocolate = AssetLoader.quadOne;
            iGoodieQuadCookie = AssetLoader.quadTwo;
            iGoodieRoundCookie = AssetLoader.roundOne;
            iGoodieRoundCookieTwo = AssetLoader.roundTwo;
            iMenuIcon = AssetLoader.iconMenu;
            iPlayIcon = AssetLoader.iconPlay;
            iPlayIconLittle = AssetLoader.iconPlayLittle;
            iBackIcon = AssetLoader.iconBack;
        }

        if (getButtons() == null) {
            BabyGraphButtons button = new BabyGraphButtons(this);
            button.init();
        }

        BabyGraphButtons buttons = new BabyGraphButtons(this);
        buttons.init();

        if (solutions == null) {
            solutions = new ArrayList<BabyGraphSolutions>();
        }
        if (menu == null) {
            menu = new BabyGraphMenu(this);
        }
        if (game == null) {
            game = new BabyGraphGame(this);
        }
        if (findTheSolution == null) {
            findTheSolution = new BabyGraphGameFindTheSolution(this);
        }
        if (credits == null) {
            credits = new BabyGraphCredits(this);
        }
        if (levelchooser == null) {
            levelchooser = new BabyGraphLevelchooser(this);
        }
        if (levelchooserUserlevels == null) {
            levelchooserUserlevels = new BabyGraphLevelchooserUserlevels(this);
        }
        if (levelchooserFindTheSolution == null) {
            levelchooserFindTheSolution = new BabyGraphLevelchooserFindTheSolution(this);
        }
        if (editor == null) {
            editor = new BabyGraphEditor(this);
        }
        if (options == null) {
            options = new BabyGraphOptions(this);
        }
        if (achievements == null) {
            achievements = new BabyGraphAchievements(this);
        }
        if (gamemode == null) {
            gamemode = new BabyGraphGameMode(this);
        }
        if (fallenStrings == null) {
            fallenStrings = new ArrayList<ApoEntityString>();
        }
        // Userlevels are created and loaded only once. Loading runs on its own thread, which also
        // fills the fallen strings.
        if (userlevels == null) {
            userlevels = new BabyUserLevels(this);
            this.loadUserlevels();
        }
        
        // Properties are read before setMenu, so the menu starts with the saved solutions already
        // in place.
        loadProperties();
        
        setMenu();

        BabyGraphConstants.setLanguage(BabyGraphConstants.REGION);
    }

    /**
     * count of apostrophes is 30 : if there are less
     * apostrophes -> add some apostrophes
     * 
     * put a random solution into the apostrophe
     * 
     * @param init
     *            if true, then put the apostrophes randomly
     *            over the whole screen, else just above the screen
     */
    private void addFallenStrings(boolean init) {
        // Refills up to MAX_FALLEN_STRINGS. The text comes from the default levels first, then
        // from own solutions and then from userlevel solutions, each at 5% per entry.
        while (fallenStrings.size() < MAX_FALLEN_STRINGS) {
            // 1. check defaultlevels
            String function = BabyLevel.getRandomSolution();

            if (function.length() <= 0) {
                // 2. check solutions    
                // loops through all own solutions
                for (BabyGraphSolutions solution : solutions) {
                    // function with 5% chance
                    if (Math.random()*100 < 5) {
                        function = solution.getSolution();
                        break;
                    }
                }
                
                if (function.length() <= 0) {
                    // 3. check userlevels
                    // loops through all loaded userlevels
                    for (BabyGraphSolutions solution : userlevels.getSolutions()) {
                        // function with 5% chance
                        if (Math.random()*100 < 5) {
                            function = solution.getSolution();
                            break;
                        }
                    }
                    
                }
            }
            
            // If no source gave a text, keep drawing from BabyLevel until a non-empty string comes
            // back.
            while (function.length() <= 0) {
                function = BabyLevel.getRandomSolution();
            }

            // With init, strings start anywhere from -20 to 780, spread over the screen. Without
            // it, they start at -20, just above the screen. x ranges from 0 to 480.
            float y = -20;
            if (init) {
                y = (float) (800.0 * Math.random()) - 20;
            }
            
            fallenStrings.add(
                    new ApoEntityString(
                            function,
                            (float) (Math.random() * 480.0),
                            y));
        }
    }

    /**
     * shouldLoadUserlevels()
     * 
     * @return shouldLoadUserlevels
     */
    public boolean shouldLoadUserlevels() {
        return shouldLoadUserlevels;
    }

    /**
     * setShouldLoadUserlevels(boolean)
     * 
     * @param shouldLoadUserlevels which will be set
     */
    public void setShouldLoadUserlevels(boolean shouldLoadUserlevels) {
        this.shouldLoadUserlevels = shouldLoadUserlevels;
    }

    /**
     * getTime()
     * 
     * @return time
     */
    public int getTime() {
        return time;
    }

    /**
     * setTime(int)
     * 
     * @param time which will be set
     */
    public void setTime(int time) {
        this.time = time;
    }

    /**
     * getAchievements()
     * 
     * @return achievements[]
     */
    public ApoEntity[] getAchievements() {
        return achievements.getAchievements();
    }

    /**
     * getSolutions()
     * 
     * @return solutions
     */
    public ArrayList<BabyGraphSolutions> getSolutions() {
        return solutions;
    }

    /**
     * adds the given solution as a new userlevel and, if it is new, saves it
     * 
     * @param curSolution a possible solution
     * @return the result of saving when the level was new, else true
     */
    public boolean checkAndAddSolutionUserlevel(BabyGraphSolutions curSolution) {
        boolean bSolution = false;
        // Returns true when addNewLevel refuses the level, and otherwise whatever save returns.
        if (userlevels.addNewLevel(curSolution.getLevelString(), curSolution.getSolution(), curSolution.getTime())) {
            if (userlevels.save(
                    curSolution.getLevelString(), curSolution.getSolution(), curSolution.getTime())) {

                bSolution = true;
            }
        } else {
            bSolution = true;
        }
        
        return bSolution;
    }
    
    /**
     * getSolvedLevels(), search all levels to find the solved levels
     * 
     * @return solvedlevels
     */
    public ArrayList<Integer> getSolvedLevels() {
        ArrayList<Integer> solvedlevels = new ArrayList<Integer>();

        // Level numbers are 0-based indexes into the levelchooser's entity array, which must be at
        // least getMaxLevel() long.
        int max = BabyLevel.getMaxLevel();
        for (int i = 0; i < max; i++) {
            if (levelchooser.getLevelEntity()[i].isbSolved()) {
                solvedlevels.add(Integer.valueOf(i));
            }
        }
        
        return solvedlevels;
    }
    
    /**
     * <ul>
     *  <li>Checks the given curSolution and when it is not already solved, then add it to the solutions-list
     *   <ul>
     *    <li>When bUserlevel is false, then reset the difficulty of the matching levelchooser</li>
     *    <li>save the properties</li>
     *   </ul></li>
     *  <li>Checks the given curSolution and when it is not already in the userlevel-solutions,
     *  then check and save it in a new thread</li>
     * </ul>
     *   
     * @param curSolution the solution
     * @param bUserlevel the current levelchooser is at the userlevel-screen
     * @param bFindTheSolution the current levelchooser is at the findTheSolution-screen (TRUE), or at normal levelchooser (FALSE)
     */
    public void checkAndAddSolution(BabyGraphSolutions curSolution, boolean bUserlevel, boolean bFindTheSolution) {
        boolean bIn = false;
        
        // Own solutions and userlevel solutions are checked separately, so a solution may be added
        // to one list, to both, or to neither.
        for (BabyGraphSolutions solution : solutions) {
            if (solution.isSolved(
                    curSolution.getLevelString(), curSolution.getSolution())) {
                bIn = true;
                break;
            }
        }

        if (!bIn) { // solution is not solved yet
            solutions.add(curSolution);
            // The difficulty is reset to 0 only when the solution is new and does not come from
            // the userlevel screen.
            if (!bUserlevel) {
                if (bFindTheSolution) {
                    levelchooserFindTheSolution.setCurDifficulty(0);
                } else {
                    levelchooser.setCurDifficulty(0);
                }
            }

            // save the new solution    
            saveProperties();
        }

        // 2. check userlevels
        bIn = false;
        
        for (BabyGraphSolutions solution : userlevels.getSolutions()) {
            if (solution.isSolved(
                    curSolution.getLevelString(), curSolution.getSolution())) {
                bIn = true;
                break;
            }
        }

        if (!bIn) { // solution is not solved yet
            // Saving to the userlevels runs on a new thread. When it succeeds,
            // shouldLoadUserlevels is set so the levelchooser reloads.
            Thread t = new Thread (
                    new Runnable() {
                        @Override
                        public void run() {
                            checkAndSaveSolution(
                                    curSolution.getLevelString(),
                                    curSolution.getSolution(),
                                    curSolution.getTime());
                        }
                    });
            t.start();
        }
    }

    /**
     * checkAndSaveSolution(userlevelstring, solution, timestring)
     * 
     * @param userlevelstring the string that generates a level
     * @param solution the solution of the level
     * @param timestring how long the solution-function works (in ms)
     */
    private void checkAndSaveSolution(String userlevelstring, String solution, int timestring) {
        if (userlevels.addLevelSolution(userlevelstring, solution, timestring)) {
            userlevels.saveSolution(userlevelstring, solution, timestring);
            // Set only when addLevelSolution accepts the solution.
            shouldLoadUserlevels = true;
        }
    }

    /**
     * loads the userlevels and their solutions in a new thread,
     * then fills up the fallen strings
     */
    public final void loadUserlevels() {
        Thread t = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        userlevels.loadUserlevelsAndSolutions();
                        // the render thread iterates the fallen strings, so they are filled there
                        Gdx.app.postRunnable(() -> addFallenStrings(true));
                    }
                });
        // start the new thread
        t.start();
    }

    /**
     * checks if the level is solved 
     * 
     * @param levelString the levelstring that identifies the level
     * @return TRUE, if a solution is solved, else FALSE
     */
    public boolean isSolved(String levelString) {
        for (BabyGraphSolutions solution : solutions) {
            if (solution.getLevelString().equals(levelString)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * gets the best solution for given levelstring
     * 
     * @param levelString
     * @return best time for given levelstring, -1 if nothing is solved
     */
    public int getBestSolutionTime(String levelString) {
        int time = -1;
        
        for (BabyGraphSolutions solution : solutions) {
            if (solution.getLevelString().equals(levelString)) {
                // -1 means nothing is solved yet. The first match replaces it, and after that only
                // smaller times do.
                if (solution.getTime() < time || time <= -1) {
                    time = solution.getTime();
                }
            }
        }
        
        return time;
    }

    /**
     * set current button visible, only when the conditions are right
     */
    public void setUserlevelsVisible() {
        // Only acts while the menu is the current model. Button 2 is shown only if editor levels
        // exist.
        if (model.equals(menu)) {
            // the Userlevel-Button is only shown when editor levels exist
            getButtons()[2].setBVisible(true);
            if (BabyLevel.LEVELS_EDITOR == null || BabyLevel.LEVELS_EDITOR.length <= 0) {
                getButtons()[2].setBVisible(false);
            }
        }
    }

    /**
     * getBestFunction(), get the best solution for the given levelstring
     * 
     * @param levelString the string identifies the level
     * @param bOwn the best function has to be one of the own solutions
     * @return the best solution for the given levelstring
     */
    public String getBestFunction(String levelString, boolean bOwn) {
        String function = "";
        
        // The shortest solution string wins; on equal length the first one found stays. Own
        // solutions come before userlevel ones, so ties go to own solutions.
        for (BabyGraphSolutions solution : solutions) {
            if (solution.getLevelString().equals(levelString)) {
                if (function.length() <= 0) {
                    function = solution.getSolution();
                } else if(function.length() > solution.getSolution().length()){
                    function = solution.getSolution();
                }
            }
        }
        
        // With bOwn, userlevel solutions are never checked.
        if (bOwn) {
            return function;
        }
        
        for (BabyGraphSolutions solution : userlevels.getSolutions()) {
            if (solution.getLevelString().equals(levelString)) {
                if (function.length() <= 0) {
                    function = solution.getSolution();
                } else if(function.length() > solution.getSolution().length()){
                    function = solution.getSolution();
                }
            }
        }
        
        return function;
    }

    /**
     * getSolutionForLevelstring(), get a solution for given levelstring
     * 
     * @param levelString the string identifies the level
     * @param time time of solution
     * @return a solution or an empty String if no solution at all
     */
    public String getSolutionForLevelstring(String levelString, int time) {
        // Returns the first solution whose level and time both match exactly. Own solutions are
        // searched before userlevel solutions.
        for (BabyGraphSolutions solution : solutions) {
            if (solution.getLevelString().equals(levelString)) {
                if (time == solution.getTime()) {
                    return solution.getSolution();
                }
            }
        }
        
        for (BabyGraphSolutions solution : userlevels.getSolutions()) {
            if (solution.getLevelString().equals(levelString)) {
                if (time == solution.getTime()) {
                    return solution.getSolution();
                }
            }
        }
        
        return "";
    }

    /**
     * getBestTime(), get the best time for the given levelstring
     * 
     * @param levelString the string identifies the level
     * @param bOwn the best time has to be one of the own solutions
     * @return the best time for the given levelstring
     */
    public int getBestTime(String levelString, boolean bOwn) {
        // -1 means no solution. Otherwise the smallest time is kept, from own solutions first and
        // then, unless bOwn is set, from the userlevel solutions.
        int time = -1;
        
        for (BabyGraphSolutions solution : solutions) {
            if (solution.getLevelString().equals(levelString)) {
                if (time == -1) {
                    time = solution.getTime();
                } else if (time > solution.getTime()) {
                    time = solution.getTime();
                }
            }
        }
        
        if (bOwn) {
            return time;
        }
        
        for (BabyGraphSolutions solution : userlevels.getSolutions()) {
            if (solution.getLevelString().equals(levelString)) {
                if (time == -1) {
                    time = solution.getTime();
                } else if (time > solution.getTime()) {
                    time = solution.getTime();
                }
            }
        }
        
        return time;
    }

    /**
     * position the camera to see complete level, include baby and all goodies
     * 
     * @param level the level which should be placed in the camera
     * @param bSetCurValue set the current values
     */
    private void setPlayerPositionCamera(BabyGraphLevel level, boolean bSetCurValue) {
        // These defaults only survive for findTheSolution levels. For other levels they are
        // overwritten by the baby's position and extended by every goodie.
        double startX = -20;
        double endX = 20;
        double startY = -1;
        double endY = 1;
        if (!level.isFindTheSolution()) {
            startX = this.level.getBaby().getX();
            endX = this.level.getBaby().getX();
            startY = this.level.getBaby().getY();
            endY = this.level.getBaby().getY();

            for (GraphGoodie goodie : this.level.getGoodies()) {
                if (goodie.getX() < startX) {
                    startX = goodie.getX();
                }
                if (goodie.getX() > endX) {
                    endX = goodie.getX();
                }
                if (goodie.getY() < startY) {
                    startY = goodie.getY();
                }
                if (goodie.getY() > endY) {
                    endY = goodie.getY();
                }
            }
        } else {
            // Adding min here cancels the padding below, so findTheSolution levels get exactly the
            // level's own minX..maxX.
            startX = this.level.getMinX()+min;
            endX = this.level.getMaxX()-min;
        }
        // Each bound is padded by min (10) and then forced past the origin. goalCurMinX is at most
        // -10 and goalCurMaxX at least 10, and likewise for y, so the axes' crossing is always in
        // view.
        goalCurMinX = startX-min;
        if (goalCurMinX > -min) {
            goalCurMinX = -min;
        }
        goalCurMaxX = endX+min;
        if (goalCurMaxX < min) {
            goalCurMaxX = min;
        }

        goalCurMinY = startY-min;
        if (goalCurMinY > -min) {
            goalCurMinY = -min;
        }
        goalCurMaxY = endY+min;
        if (goalCurMaxY < min) {
            goalCurMaxY = min;
        }
        
        // adapt the axes to the screen ratio (height / width = 1.605)
        double height = 1.605*(goalCurMaxX-goalCurMinX);
        if (height > goalCurMaxY - goalCurMinY) {
            // increase y-axis
            double middleY = (endY+startY) / 2;
   
            goalCurMaxY = middleY+(height)/2;
            goalCurMinY = goalCurMaxY-height;
        } else {
            // increase x-axis
            double width = (goalCurMaxY - goalCurMinY) / 1.605;
            double middleX = (endX + startX) / 2;
              
            goalCurMaxX = middleX + (width) / 2;
            goalCurMinX = goalCurMaxX - width;
        }
        
        // With bSetCurValue false, only the goal values change, and thinkGoalAndCurValues moves
        // the camera there step by step.
        if (bSetCurValue) {
            this.curMaxX = this.goalCurMaxX;
            this.curMaxY = this.goalCurMaxY;
            this.curMinX = this.goalCurMinX;
            this.curMinY = this.goalCurMinY;
        }
    }
    
    
    
    
    
    /**
     * round(double number, int decimalplaces)
     * 
     * @param number
     * @param decimalplaces
     * @return the input value in a string with exactly the given decimalplaces declared
     */
    public static final String round(double number, int decimalplaces) {
    double result;

    // (int) cuts toward zero, so the fraction keeps the sign of number. round(3.14159, 2) gives 3
    // + round(14.159) / 100 = 3.14.
    result = (int)number + (Math.round(Math.pow(10.0, decimalplaces) * (number - (int)number)) / (Math.pow(10.0, decimalplaces)));
    String formStr = String.valueOf(result);
    // The string is cut after decimalplaces digits or padded with one "0". With 2 places, "3.14"
    // stays as it is and "2.5" becomes "2.50".
    if (formStr.indexOf(".") < formStr.length()-decimalplaces){
        formStr = formStr.substring(0, formStr.indexOf(".")+decimalplaces+1);
    
    } else if(formStr.indexOf(".") >= formStr.length()-decimalplaces){
        
        formStr = formStr+"0";
    }

    return formStr;
    }

    
    
    
    
    

    /**
     * set functionYValues to 0
     */
    public void emptyFunctionYValues() {
        functionYValues.clear();
    }

    
    
    
    /**
     * <ul>
     *  <li>position the camera</li>
     *  <li>start {@link #calcAndFillPolygon(boolean, boolean)} when a function is given,
     *  else clear the yValues and the polygon</li>
     * </ul>
     * 
     * @param bNew recalculate the functionYValues (when using 't')
     * @param bSetCurValue set the current values
     * @param newCompiledExpression get a new compiledExpression
     */
    public void newFunction(boolean bNew, boolean bSetCurValue, boolean newCompiledExpression) {
        setPlayerPositionCamera(level, bSetCurValue);

        // An empty function clears the values and sets poly to null. currentMinimalYValue is taken
        // from the old values before the clear.
        if (function.length() > 0) {
            calcAndFillPolygon(bNew, newCompiledExpression);
        } else {
            // set currentMinimalYValue from the last yValues
            currentMinimalYValue = getCurrentMinY(functionYValues);
            
            functionYValues.clear();

            poly = null;
        }
    }

    
    
    
    
    /**
     * <ul>
     *  <li>start {@link #calculateYVariablesForFunction(String, ArrayList, int, boolean)} to refill the yValues of the 
     *  function-string
     *  </li>
     *  <li>start {@link #fillPolygonWithValues(Polygon, ArrayList)}</li>
     * </ul>
     *  
     * @param bNew recalculate the functionYValues (when using 't')
     * @param newCompiledExpression get a new compiledExpression
     */
    public void calcAndFillPolygon(boolean bNew, boolean newCompiledExpression) {
        // && binds before ||, so recalculation happens when the string contains any 't' and bNew
        // is set, or when no values exist yet. Any 't' counts, including one inside a name such as
        // tan or sqrt.
        if (function.indexOf('t') >= 0
                && bNew == true
                || functionYValues.size() == 0) {
            calculateYVariablesForFunction(
                    this.function,
                    this.functionYValues,
                    this.time, newCompiledExpression);
        }
        
        if (poly == null) {
            poly = new Polygon();
        }
        fillPolygonWithValues(poly, functionYValues);
    }

    /**
     * add all functionYValues to the polygon, 
     * respect the curMinY, curMaxY, curMinX and curMaxX
     * 
     * @param poly the polygon where the values should be added
     * @param functionYValues all yValues
     */
    public void fillPolygonWithValues(Polygon poly, ArrayList<Double> functionYValues) {
        // set currentMinimalYValue
        currentMinimalYValue = getCurrentMinY(functionYValues);

        // Screen y of the value 0. For -100..92: 770 / 192 * 100 ≈ 401.0, so middleY ≈ 369.0. A y
        // value v is drawn at middleY - addY * v.
        double middleY = 770.0 - getMiddleY();

        // Pixels per x unit. For -5..115 this is 480 / 120 = 4, so each 0.1 sample moves x by addX
        // / 10 = 0.4 px.
        double addX = 480.0 / (curMaxX - curMinX);
        double addY = 770.0 / (curMaxY - curMinY);
        
        // The polygon is rebuilt from scratch on every call, so only the currently visible slice
        // of samples is in it.
        poly.reset();

        double x = 0;

        // Index = size/2 + x*10, the inverse of the sampling in calculateYVariablesForFunction.
        // With 2101 values and curMinX = -5, start is 1050 - 50 = 1000, which is x = -5.0. With
        // curMaxX = 115, end is 1050 + 1151 = 2201, so the loop bound below stops it at 2100.
        int start = functionYValues.size()/2 + (int)(curMinX*10);
        int end = functionYValues.size()/2 + (int)(curMaxX*10 + 1);
        
        if (start <= 0) {
            start = 0;
        }
        int i = 0;
        float y;

        for (i = start; i <= end && i < functionYValues.size(); i++) {
            y = (float) (middleY - addY * functionYValues.get(i));

            poly.addPoint((float) x, y);

            x += addX / 10;
        }
        
        if (i >= functionYValues.size()) {
            i = functionYValues.size() - 1;
        }

        poly.setPolygon();
    }
    
    /**
     * calculateYVariablesForFunction(), calculate all y-values for x
     * 
     * @param function the function-string which will be calculated, works with use of variable 't' (2101 Y-Values will be calculated)
     * @param functionYValues contains the calculated y-values
     * @param time the current time
     * @param newCompiledExpression get a new compiledExpression
     */
    public void calculateYVariablesForFunction(String function, ArrayList<Double> functionYValues, int time, boolean newCompiledExpression) {
        if (function == null || function.length() <= 0) {
            return;
        }

        functionYValues.clear();

        if (newCompiledExpression) {
            makeNewCompiledExpression(function);
        }
        
        // 0.n) Integer -> x / 10.0 = Double
        for (int i = -1050; i <= 1050; i++) {
            double x = i / 10.0;
            double t = (double)time / 1000;
            double result = 0;

            // 1. Evaluate the function, invalid results become -1000
            try {
                // A NaN result or any exception becomes -1000, so the list always holds exactly
                // 2101 entries and the index-to-x mapping stays fixed.
                result = compiledExpression.evaluate(x,t);
                if (Double.isNaN(result)) {
                    result = -1000;
                }
            } catch (Exception ex) {
                result = -1000;
            }

            // 2. Add the point and clamp it to [-1000, 1000]
            functionYValues.add(result);
            // Results are clamped to [-1000, 1000]. A value of 5000 is stored as 1000, and
            // negative infinity as -1000.
            if (functionYValues.get(functionYValues.size()-1) < -1000) {
                functionYValues.set(functionYValues.size()-1, -1000d);
            } else if (functionYValues.get(functionYValues.size()-1) > 1000) {
                functionYValues.set(functionYValues.size()-1, 1000d);
            }
        }
    }

    /**
     * put the function-string into a compiledExpression
     * 
     * @param function the function-string
     */
    public void makeNewCompiledExpression(String function) {
        try {
            // If compiling throws, compiledExpression keeps the previous expression, and that one
            // is evaluated instead.
            compiledExpression = ec.compile(function);
        } catch (Exception ex) {
        }
    }

    /**
     * get on x-axis the middle point
     * 
     * @return on x-axis the middle point
     */
    public double getMiddleX() {
        // Pixel column of x = 0. For -5..115: 480 / 120 * 5 = 20. The abs gives this position only
        // while curMinX is at most 0.
        return Math.abs(480.0 / (curMaxX - curMinX)*curMinX);
    }

    /**
     * get on y-axis the middle point
     * 
     * @return on y-axis the middle point
     */
    public double getMiddleY() {
        return Math.abs(770.0 / (curMaxY - curMinY)*curMinY);
    }

    /**
     * <ul>
     *  <li>search the minimal visible y-value of functionYValues
     *   <ul>
     *    <li>the result is at most curMinY</li>
     *   </ul></li>
     *  <li>return the absolute value of the minimal y-value + 1</li>
     * </ul> 
     * 
     * @param functionYValues all yValues
     * @return the minimal y-values of functionYValues
     */
    public double getCurrentMinY(ArrayList<Double> functionYValues) {
        // The start index uses the same size/2 + x*10 mapping as fillPolygonWithValues. With no
        // values, or a start outside the list, the 10000 seed is used and then capped by curMinY
        // below.
        int start = functionYValues.size()/2 + (int)(curMinX*10);
        double curMinY = 10000;
        if (this.functionYValues.size() > 0 && start < this.functionYValues.size() && start >= 0) {
            curMinY = this.functionYValues.get(start);
            for (int i = start; i < functionYValues.size()/2 + curMaxX*10 && i < this.functionYValues.size(); i++) {
                if (curMinY > this.functionYValues.get(i)) {
                    curMinY = this.functionYValues.get(i);
                }
            }
        }

        // The result is the lower of the visible minimum and curMinY. With curMinY = -100 and a
        // visible minimum of -3, this returns 101; with a visible minimum of -150, it returns 151.
        if (curMinY > this.curMinY) {
            curMinY = this.curMinY;
        }
        
        return Math.abs(curMinY)+1;
    }

    /**
     * open and read the properties
     */
    public final void loadProperties() {
        if (properties == null) {
            properties = new BabyGraphIO(this);
        }
        
        // If reading the properties fails for any reason, they are written anew.
        try {
            properties.readLevel();
        } catch (Exception ex) {
            properties.writeLevel();
        }
    }

    /**
     * open and save the properties
     */
    public final void saveProperties() {
        properties.writeLevel();
    }
    
    /**
     * Show the menu
     */
    public final void setMenu() {
        bGame = false;

        if (model != null) {
            model.close();
        }
        
        model = menu;

        setButtonVisible(BabyGraphConstants.BUTTON_MENU);
        this.setUserlevelsVisible();
        
        model.init();
    }
 
    /**
     * Show the credits
     */
    public final void setCredits() {
        setNewModel(this.credits, BabyGraphConstants.BUTTON_CREDITS);
    }

    /**
     * show options
     */
    public final void setOptions() {
        setNewModel(this.options, BabyGraphConstants.BUTTON_OPTIONS);
    }

    /**
     * show achievements
     */
    public final void setAchievements() {
        setNewModel(this.achievements, BabyGraphConstants.BUTTON_ACHIEVEMENTS);
    }

    /**
     * show gamemode
     */
    public final void setGameMode() {
        setNewModel(this.gamemode, BabyGraphConstants.BUTTON_GAMEMODE);
    }

    /**
     * new model, old one will be closed
     * 
     * @param model the new model
     * @param buttonVisibility set button visibility  
     * 
     * @see GameScreen#model
     */
    private void setNewModel(ScreenModel model, boolean[] buttonVisibility) {
        // Every screen change closes the old model before init of the new one, and clears bGame so
        // fallen strings are drawn.
        bGame = false;

        if (this.model != null) {
            this.model.close();
        }
        
        this.model = model;

        setButtonVisible(buttonVisibility);
        
        this.model.init();
    }
 
    /**
     * Show the editor (where the user can make own levels)
     * 
     * @param solution a solution.
     */
    public final void setEditor(BabyGraphSolutions solution) {
        bGame = false;

        if (model != null) {
            model.close();
        }
        
        model = editor;

        setButtonVisible(BabyGraphConstants.BUTTON_EDITOR);
        
        // The editor is initialised first, and then its function is set to zero and the solution
        // applied, so init does not overwrite them.
        model.init();

        editor.setFunctionToZero();

        editor.setSolution(solution);
    }

    /**
     * Show the levelchooser (with buttons for all levels)
     * 
     * @param difficulty set the difficulty
     */
    public final void setLevelchooser(int difficulty) {
        setNewModel(levelchooser, BabyGraphConstants.BUTTON_LEVELCHOOSER);
        // A negative difficulty keeps the levelchooser's current one.
        if (difficulty >= 0) {
            levelchooser.setCurDifficulty(difficulty);
        } else { // keep the current difficulty
            levelchooser.setCurDifficulty(levelchooser.getCurDifficulty());
        }
    }

    /**
     * Show the levelchooser for userlevels (with buttons for all levels) 
     */
    public final void setLevelchooserUserlevels() {
        setNewModel(levelchooserUserlevels, BabyGraphConstants.BUTTON_LEVELCHOOSER);
        
        levelchooserUserlevels.setCurDifficulty(0);
    }

    /**
     * Show the levelchooser for findTheSolution-levels (with buttons for all levels) 
     */
    public final void setLevelchooserFindTheSolutions() {
        setNewModel(levelchooserFindTheSolution, BabyGraphConstants.BUTTON_LEVELCHOOSER);
        
        levelchooserFindTheSolution.setCurDifficulty(0);
    }

    /**
     * Show a level
     * 
     * @param bUserLevel load the level from userlevels
     * @param bEditor check if a editor-level is going to load
     * @param levelInt choose a default-level by its number (when isn't -1)
     * @param levelString the string which defines the level
     */
    public final void setGame(boolean bUserLevel, boolean bEditor, int levelInt, String levelString) {
        // bGame is true for both game screens; renderBackground uses it together with bRun.
        bGame = true;

        if (model != null) {
            model.close();
        }
        
        model = game;

        setButtonVisible(BabyGraphConstants.BUTTON_GAME);
        
        game.setDifficulty(0);
        game.setbEditor(bEditor);
        game.setbUserLevel(bUserLevel);

        // A level number of 0 or more wins over levelString. With -1 and an empty string, no level
        // is set. The level is set before model.init.
        if (levelInt >= 0) {
            game.setLevel(levelInt);
        } else if (levelString.length() > 0) {
            game.setLevel(levelString);
        }
        
        model.init();
    }

    /**
     * Show findTheSolution, a new level should be found
     * 
     * @param levelInt choose a default-level by its number (when isn't -1)
     * @param levelString the string which defines the level
     */
    public final void setFindTheSolution(int levelInt, String levelString) {
        bGame = true;

        if (model != null) {
            model.close();
        }
        
        model = findTheSolution;

        setButtonVisible(BabyGraphConstants.BUTTON_GAME);
        
        findTheSolution.setDifficulty(0);
        findTheSolution.setbEditor(false);
        findTheSolution.setbUserLevel(false);

        if (levelInt >= 0) {
            findTheSolution.setLevel(levelInt);
        } else if (levelString.length() > 0) {
            findTheSolution.setLevel(levelString);
        }
        
        model.init();
    }
    
    /**
     * setButtonVisible(), set the Buttonvisibility
     * 
     * @param bVisibile the array which defines all buttons visibility in this model
     */
    public final void setButtonVisible(boolean[] bVisibile) {
        // Stops at the shorter of the two arrays. Buttons beyond bVisibile keep their previous
        // visibility.
        for (int i = 0; i < getButtons().length && i < bVisibile.length; i++) {
            getButtons()[i].setBVisible(bVisibile[i]);
        }
    }

    /**
     * think all models:
     * <ul>
     *  <li>{@link GameScreen#think(int)}</li>
     *  <li>{@link ScreenModel#think(int)}</li>
     *  <li>fallen string entities</li>
     * </ul>
     * 
     * @see GameScreen#think(int)
     * @see ScreenModel#think(int)
     */
    @Override
    public void think(int delta) {
        super.think(delta);
        if (model != null) {
            model.think(delta);
            
            // think the fallen strings
            for (int i = fallenStrings.size()-1; i >= 0; i--) {
                ApoEntityString entity = fallenStrings.get(i);
                entity.think(delta);
                // 800 is the height of the background rect, so a string is dropped once it has
                // fallen off the bottom.
                if (entity.getY() > 800.0f) {
                    fallenStrings.remove(i);
                }
            }
            if (fallenStrings.size() < MAX_FALLEN_STRINGS) {
                // When fewer than 5 remain, the new ones are spread over the whole screen instead
                // of only starting above it.
                if (fallenStrings.size() < 5) {
                    addFallenStrings(true);
                } else {
                    addFallenStrings(false);
                }
            }
        }
    }

    /**
     * set the current min/max X/Y Values towards to the goalMin/Max-values
     * 
     * @param delta time since the last update
     */
    public void thinkGoalAndCurValues(long delta) {
        // Each bound moves 0.1 per call, whatever delta is, and snaps to the goal once it would
        // overshoot. From 115 toward 114.95, one step gives 114.9, which then snaps to 114.95.
        if (goalCurMaxX < curMaxX) {
            curMaxX -= 0.1f;
            if (goalCurMaxX >= curMaxX) {
                curMaxX = goalCurMaxX;
            }
        } else if (goalCurMaxX > curMaxX) {
            curMaxX += 0.1f;
            if (goalCurMaxX <= curMaxX) {
                curMaxX = goalCurMaxX;
            }
        }

        if (goalCurMinX < curMinX) {
            curMinX -= 0.1f;
            if (goalCurMinX >= curMinX) {
                curMinX = goalCurMinX;
            }
        } else if (goalCurMinX > curMinX) {
            curMinX += 0.1f;
            if (goalCurMinX <= curMinX) {
                curMinX = goalCurMinX;
            }
        }

        if (goalCurMinY < curMinY) {
            curMinY -= 0.1f;
            if (goalCurMinY >= curMinY) {
                curMinY = goalCurMinY;
            }
        } else if (goalCurMinY > curMinY) {
            curMinY += 0.1f;
            if (goalCurMinY <= curMinY) {
                curMinY = goalCurMinY;
            }
        }
        
        if (goalCurMaxY < curMaxY) {
            curMaxY -= 0.1f;
            if (goalCurMaxY >= curMaxY) {
                curMaxY = goalCurMaxY;
            }
        } else if (goalCurMaxY > curMaxY) {
            curMaxY += 0.1f;
            if (goalCurMaxY <= curMaxY) {
                curMaxY = goalCurMaxY;
            }
        }
    }

    /**
     * {@inheritDoc}
     * <ul>
     *  <li>render active model</li>
     *  <li>{@link #renderButtons()}</li>
     * </ul>
     * 
     * @see GameScreen#render(float)
     */
    @Override
    public void render(float delta) {
        // Order: the model is rendered, then the buttons, then the model's overlay, so the overlay
        // appears above the buttons.
        super.render(delta);
        
        if (model != null) {
            model.render();
        }
        
        super.renderButtons();

        if (model != null) {
            model.drawOverlay();
        }
    }

    /**
     * <ul>
     *  <li>paint the sky-blue background</li>
     *  <li>paint the intersection point of the axes</li>
     *  <li>paint the intersection lines of the axes</li>
     *  <li>paint the diagram-scale</li>
     * </ul>
     * 
     * @param middleY on y-axis the middle point
     * @param middleX on x-axis the middle point
     * @param addX value that have to add for every x-axis point
     * @param addY value that have to add for every y-axis point
     */
    public void renderBackground(double middleY, double middleX, double addX, double addY) {
        // 1. Paint the sky-blue background
        getRenderer().begin(ShapeRenderer.ShapeType.Filled);
        getRenderer().setColor(colorBackground[0], colorBackground[1], colorBackground[2], 1);
        getRenderer().rect(0, 0, 480, 800);
        getRenderer().end();

        // render fallen strings
        if (!bGame || (bGame && !bRun) ) {
            for (ApoEntityString entity : fallenStrings) {
                entity.render(this);
            }
        }

        // 1. Paint the intersection point of the axes
        // 2. Paint the intersection lines of the axes
        getRenderer().begin(ShapeRenderer.ShapeType.Line);
        getRenderer().setColor(colorLine[0], colorLine[1], colorLine[2], 1);

        getRenderer().line(0, (int) (middleY), 480, (int) (middleY));
        getRenderer().line((int) (middleX), 0, (int) (middleX), 770);

        int add = 1;

        // adapt length between lines
        if (curMaxY-curMinY > 80) {
            if (curMaxY-curMinY > 350) {
                add = 20;
            } else if (curMaxY-curMinY > 200) {
                add = 10;
            } else if (curMaxY-curMinY > 120) {
                add= 5;
            } else {
                add = 2;
            }
        }

            // 3. Paint the diagram-scale on the Y-Axes
            int startY = (int)curMaxY;
            int endY = (int)curMinY;
            int addUneven = 0;
            // Moves the first tick to a multiple of add. With curMaxY = 92 and add = 5, the
            // remainder is 2 and addUneven is 3, so ticks run 95, 90, 85 and so on.
            if (startY % add != 0) {
                addUneven = add - startY % add;
            }
            for (int y = startY + addUneven; y >= endY; y -= add) {
                getRenderer().line(
                        (int) middleX - 2,
                        (int) (middleY - y * addY),
                        (int) middleX + 2,
                        (int) (middleY - y * addY));
            }

            getRenderer().end();
            
            // 4. Paint the points on the Y-Axes
            for (int y = startY + addUneven; y >= endY; y -= add) {
                if (y % (5 * add) == 0) {
                    BabyGraphConstants.glyphLayout.setText(FONT_FPS, String.valueOf(y));
                    drawString(String.valueOf(y),
                            (int) (middleX + 3),
                            (int) (middleY - y * addY) - BabyGraphConstants.glyphLayout.height / 2,
                            colorLine,
                            1,
                            FONT_FPS,
                            false);
                }
            }
            
            // 5. Paint the diagram-scale on the X-Axes
            int startX = (int)curMaxX;
            addUneven = 0;
            if (startX % add != 0) {
                addUneven = add - startX % add;
            }

            getRenderer().begin(ShapeRenderer.ShapeType.Line);
            getRenderer().setColor(colorLine[0], colorLine[1], colorLine[2], 1);
            for (int x = startX + addUneven; x >= (int)curMinX; x -= add) {
                getRenderer().line(
                        (int) (middleX + x * addX),
                        (int) middleY - 2,
                        (int) (middleX + x * addX),
                        (int) middleY + 2);
            }
            getRenderer().end();

            // 6. Paint the points on the X-Axes
            for (int x = startX + addUneven; x >= (int)curMinX; x -= add) {
                if (x % (5 * add) == 0) {
                    String s = String.valueOf(x);
                    drawString(s,
                            (int) (middleX + x * addX),
                            (int) middleY + 3,
                            colorLine,
                            1,
                            FONT_FPS,
                            true);
                }
            }
    }

    /**
     * paint the line which is the function-string:
     * <ul>
     *  <li>fill the polygon :)</li>
     *  <li>paint the line without fill</li>
     * </ul>
     */
    public void renderPolygon() {
        // 7. Paint the function line
        if (this.functionYValues.size() > 0) {
            fillPolygon(poly.getPolygon(), BabyGraphConstants.COLOR_WHITE);
            getRenderer().begin(ShapeRenderer.ShapeType.Line);
            getRenderer().setColor(polygonLine[0], polygonLine[1], polygonLine[2], 1);

            // A width of 3 is for the function outline only. It is set back to 1 so the axes and
            // later lines stay thin.
            Gdx.gl20.glLineWidth(3);
            getRenderer().polyline(poly.getPolygon());

            getRenderer().end();

            Gdx.gl20.glLineWidth(1);
        }
    }

    /**
     * render level-background, the polygon and the level-goodies
     */
    public void renderBackgroundWithFunction() {
        double middleY = 770.0 - getMiddleY();
        double middleX = getMiddleX();
        double addX = 480.0 / (curMaxX - curMinX);
        double addY = 770.0 / (curMaxY - curMinY);
        
        renderBackground(middleY, middleX, addX, addY);
        
        // 5. Paint the whole polygon
        renderPolygon();
        
        // 6. Paint the level (+ other graph goodies)
        this.level.render(this, middleX, middleY, addX, addY);
    }
}

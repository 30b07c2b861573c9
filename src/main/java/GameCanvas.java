import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * This is a full-screen canvas that also serves as a Runnable and a media PlayerListener. The
 * constructor loads its resources synchronously.
 */
public class GameCanvas extends FullCanvas
implements Runnable, PlayerListener
{

    /**
     * A cell always owns four slot values, created with the cell.
     */
    class Cell
    {

        int id;
        int cellRow;
        int row;
        int slots[];

        Cell()
        {
            slots = new int[4];
        }
    }

    final byte cmdFight = 0;
    final byte cmdTalk = 1;
    final byte cmdRun = 2;
    final byte cmdAuto = 3;
    final byte battleFlags = 5;
    final byte cmdScan = 4;

    /**
     * These values equal the character codes of the keypad keys, the same as the MIDP Canvas key
     * codes. For example, '1' is 49, '*' is 42 and '#' is 35.
     */
    final int KEY_NUM1 = 49;
    final int KEY_NUM2 = 50;
    final int KEY_NUM3 = 51;
    final int KEY_NUM4 = 52;
    final int KEY_NUM5 = 53;
    final int KEY_NUM6 = 54;
    final int KEY_NUM8 = 56;
    final int KEY_STAR = 42;
    final int KEY_POUND = 35;

    final byte OP_END = 0;
    final byte OP_JUMP = 1;
    final byte OP_BRANCH = 2;
    final byte OP_MOVE = 3;
    final byte OP_SPAWN = 4;
    final byte OP_SOUND = 5;
    final byte OP_WAIT = 6;
    final byte OP_SHOW = 7;
    final byte OP_HIDE = 8;
    final byte OP_ITEM = 9;
    final byte OP_GOLD = 10;
    final byte OP_FLAG = 11;
    final byte OP_BATTLE = 12;
    final byte OP_TALK = 13;
    final byte OP_FADE = 14;
    final byte OP_SHAKE = 15;
    final byte OP_MUSIC = 16;
    final byte OP_PICTURE = 17;
    final byte OP_CHOICE = 18;
    final byte OP_TIMER = 19;
    final byte OP_RECRUIT = 20;
    final byte OP_SAVE = 21;
    final byte OP_HEAL = 22;
    final byte OP_WARP = 23;
    final byte OP_COUNT = 24;
    final byte OP_SWITCH = 25;
    final byte OP_SET = 26;
    final byte OP_CALL = 27;
    final byte OP_RETURN = 29;
    final byte OP_EXIT = 30;

    byte eventScript[];
    byte mapData[];
    Player players[] = new Player[4];
    int currentTrack;
    final int partySize;
    byte fusionRecipes[];
    String spellNames[];
    byte spellElementIds[];
    String elementNames[];

    byte growthTable[];
    final int spellCount;
    short unitStats[];
    static String demonNames[] = {
        "Stonka", "Ganesha", "Rangda", "Werecat", "Siren", "Barong", "Pazuzu", "Cuhullin", 
        "Blk Knight", "Odin", "Cerberus", "Nekomata", "Bander", "Lakshmi", "Purski", "Heqet", "Stolas", "Lemurian", 
        "Lakhe", "Girtablulu", "Gnome", "Dryad", "Shikome", "Fungus", "Dwarf", "Puka", "Fomorian", "Giant", "Lamia", 
        "Ghoul", "Harpy", "Caim", "Bogle", "Incubus", "Succubus", "Isuma", "A Bao A Qu", "Medusa SD", "Akhkaru", 
        "Dullahan", "Quetzalctl", "Mad Slug", "Basmu", "Willy", "Hedoro", "Tarantula", "Tammuz", "Basilisk", 
        "Orthrus", "Serpent", "Cockatrice", "Dodongo", "Orias", "Ogre", "Furiae", "Ekimmu", "Balaur", "Hydra", "Fog", 
        "Minotaur", "Medusa", "Lucifer"
    };

    byte statusCosts[];
    byte demonData[];

    String raceNames[];
    String alignNames[];
    String statusNames[];

    String helpText[];
    Vector helpPages[];
    String choiceLabels[];
    String helpLines[];
    Vector messageQueue;
    int scrollOffset;
    int expTable[];

    short drawPosOffsets[];
    byte mapLayers[][][];

    byte frameDataB[][][];

    byte frameDataC[][][];

    byte enemyFlags[];
    byte enemyStats[][] = {
        {
            2, 3, 7, 7
        }, {
            5, 1, 1, 1
        }, {
            2, 2, 2, 4
        }, {
            2, 5, 5, 6
        }, {
            6, 7, 7, 1
        }, {
            3, 1, 0, 4
        }, {
            0, 6, 5, 3
        }, {
            6, 4, 6, 1
        }, {
            3, 4, 2, 7
        }, {
            1, 7, 7, 7
        }, {
            5, 2, 0, 7
        }, {
            0, 2, 5, 0
        }, {
            4, 4, 7, 0
        }
    };
    int cursorPos[] = new int[2];
    byte fusionResults[];
    byte codeTable[];
    byte tileData[][];
    byte partyTemplates[][];

    int screenWidth2;
    int screenHeight;
    int worldId;
    int floorNum;
	int mapWidth;
	int mapHeight;
	int playerX;
    int playerY;
    int fadeLevel;
    int prevY;
    int keyLatch;
    int keyCount;
    int facing;
    int screenWidth;
    int bottomY;
    int score;
    int screenState;
    int chapter;
    int menuReturnState;
    int phase;
    int coins;
	int battleMode;
	int lastAction;
	int counter;
    boolean gateLocked;
	boolean soundOn;

    boolean charRecruited[];
    boolean flagSet[];
    boolean itemTaken[];
    byte battleTiles[][][];

    int blinkPhase;
    int chestItem;
    int itemIndex;
    boolean chestOpened;
    byte chestResult;
	boolean canMove;
	int animFrame3;
	int choiceCount;
	int fadeStep;

    boolean escapeRequested;
    boolean blocked;
    boolean paused;
    int inputDelay;
    int pageCount;
	String messages[];
    Vector messages2;
    Random random;

   Header party[];
   int beadCount=0;
   int gold;
   int [] partySlots=new int[2];

   boolean campaignWon=false;
   boolean flagSwitchB=false;
   boolean chestAOpened=false;
   boolean chestBOpened=false;
   boolean flagD=false;
   boolean fusionReady=false;
   boolean eventFlagA;
   boolean eventFlagB;

    int[][] battleSlots=new int[5][2];
    int attackIndex;
	int[][] attackGrid=new int[6][2];
    int cursorIndex;
    int lastMoveSlot;
    int[] battleMembers=new int[5];
    int demonCount;
    int[] availableUnits=new int[7];
	int availableCount;
    int[][] unitGrid;
    Header[] enemies;
	int battleSpeed;
    int attackThreshold;
	int stageIndex;
	int actionPoints;
    int cellX,cellY;
    int animFrame;
	int attackSource;
	int attackTarget;
	byte counterHits;
    boolean canHeal;
    boolean buyFlag;
    boolean inFusion;
    boolean buyDone;
    boolean itemUsed;
    boolean hasDemons;
    int escapeChance;
    int fleeStep;
    int hitTarget;
    int computedDamage;
    int lastKey;
	boolean battleOver2;
	boolean battleOver;
	int encounterSteps;
    int [][] exitTable;
    int cursor;
    int actor;
	int hoverIndex;
	int damageDealt;
    int lastKey2;
    boolean attackHit;
	boolean autoBattle;
	boolean escaped;
    boolean busy;
    boolean actionReady[];
    Cell cells[][];
    int dx, dy, sx, sy;
    int animFrame2;
    int appearTimer;
    int holdCounter;
    int actionTarget;
    int scrollPos;
    int dialogChoice;
    byte itemIndices[];

	boolean canCast;
	boolean aiFlag;
    boolean canCast2;
	boolean canRun;
    boolean canSave;
    boolean canEscape;
    boolean canSummon;
    boolean isAlive;
    boolean isAlive2;
    boolean hasDemon;
    boolean battleReady;

    Image ceilingImg;
    Image bottomBorder;
    Image wall01Img;
    Image gapImage;
    Image leftPanel;
    Image doorImage;
    Image wall05Img;
    Image backdrop;
    Image itemIcons;
    Image buttonImg;
    Image pointerImg;
    Image selectImg;
    Image background;
    Image arrowImage;
    Image effectImage;
    Image barTemplate;
    Image enemyImage;
    Image background2;
    Image battleImage;
    Image dialogImage;
    Image backdropImage;
    Image panelImage;
    Image iconSheet;
    Image maleImg;
    Image femaleImg;
    Image borderImage;
    Image pic1Img;
    Image pic2Img;
    Image frame1Img;
    Image cursorImage;
    Image badgeImage;
    Image cornerImage;
    Image compassImage;
    Image backgroundA;
    Image backgroundB;

    boolean isReady;
    int menuCount;
    String commandNames[];
    String fusionLabels[];
    String magicLabels[];
    String skillLabels[];
    String callNames[];
    int scrollTop;
    int listEnd;
    int menuCursor;
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    String mainMenuItems[];
    String subMenuDsp[];
    String saveMenuItems[];
	String demonMenuItems[];
    boolean saveChecked;
    boolean battleActive;
    boolean canBuy;
    boolean inShop;
    int level;
	int spentPoints;
	boolean flashOn;
    boolean rightReady;
    byte saveData[];
    int cost;
	boolean canIncrease;
    String actionNames[];
    String demonMenu[];
    String increaseNames[];
    String dialogMenu[];
    int eventStep;
    String message;
    String extraInfo;
    int savedMode;
	int battleCount;
    static long sessionStart;
    long frameStart, frameEnd, totalPlayTime,
         sceneStart, sceneEnd;
    boolean running;

    public GameCanvas()
    {
        eventScript = null;
        mapData = null;
        currentTrack = -1;
        partySize = 7;
        fusionRecipes = (new byte[] {
            1, 0, 1, 1, 3, 0, 0, 1, 0, 8, 3, 6, 0, 0, 1, 0, 5, 2, 4, 0, 0, 1, 0, 15, 4, 8, 0, 0, 1, 0, 10,
            2, 4, 1, 0, 1, 0, 4, 2, 3, 0, 80, 1, 0, 12, 1, 6, 0, 0, 1, 0, 6, 3, 1, 0, 2, 1, 0, 10, 3, 1, 0, 64, 17,
            1, 2, 1, 1, 0, 0, 17, 0, 6, 1, 1, 0, 0, 17, 1, 8, 1, 1, 0, 0, 17, 1, 4, 1, 1, 0, 0, 17, 1, 7, 1, 1, 0,
            0, 17, 4, 20, 1, 1, 0, 0, 1, 0, 0, 1, 2, 32, 0, 1, 0, 0, 1, 2, 0, 4, 1, 0, 0, 1, 2, 16, 0, 1, 0, 0, 3,
            2, 0, 1
        });
        spellNames = (new String[] {
            "Psy", "Psycho", "Bott", "Bottra", "Blizz", "Kande", "Hakyo", "Prinpa", "Guthlit", "Heal",
            "Heal All", "Healmax", "Patch", "Clink", "Revive", "Stone", "Poison", "Palsy", "Curse"
        });
        spellElementIds = (new byte[] {
            0, -1, 0, -1, 1, -1, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 8, -1, 9, -1, 10, -1, 11,
            -1, 12, -1
        });
        elementNames = (new String[] {
            "Force spell", "Fire spell", "Ice spell", "Elec spell", "Expel spell", "Inflict Close status",
            "Inflict Sleep status", "Small HP recovery", "Small HP recovery to all allies", "Full HP recovery",
            "Sleep/Close removal", "Poison/Palsy/Stone removal", "Revive from death with 1 HP"
        });
        growthTable = (new byte[] {
            1, 9, 1, 0, 5, 12, 10, 2, 15, 7, 20, 4, 24, 8, 29, 13, 33, 6, 38, 10, 43, 11, 47, 14, 50, 3
        });
        spellCount = 14;
        statusCosts = (new byte[] {
            4, 5, 5, 6, 9, 10, 10, 5, 7, 15, 15, 3, 5, 8, 11, 14, 12, 12, 12, 9
        });
        raceNames = (new String[] {
            "Holy ", "Genma ", "Deity ", "Beast ", "Therian ", "Fairy ", "Spirit ", "Wild ", "Vile ",
            "Tyrant "
        });
        alignNames = (new String[] {
            "Good", "Neutral", "Evil"
        });
        statusNames = (new String[] {
            "OK", " Dead", "Stone", "Palsy", "Froze", "Shock", "Sleep", "Poison", "Prinpa", "Curse"
        });
        helpText = new String[5];
        helpPages = new Vector[5];
        choiceLabels = new String[2];
        messageQueue = new Vector();
        expTable = (new int[] {
            20, 40, 70, 115, 180, 270, 390, 445, 640, 880, 1170, 1515, 1920, 2390, 2930, 3545, 4240, 5020,
            5890, 6855, 7920, 9090, 10370, 11765, 13285, 14930, 16705, 18615, 20665, 22860, 25205, 27705, 30365,
            33190, 36185, 39355, 42705, 46240, 49965, 53885, 58005, 62330, 66865, 71615, 76585, 81780, 87205, 92865,
            98765, 104910
        });
        drawPosOffsets = (new short[] {
            0, 23, 55, 79, 119, 134, 149, 164, 179, 194, 209, 231, 279, 303, 318, 333, 348, 363, 370, 385,
            409, 424, 456, 504, 528, 559, 614, 638, 653, 685, 708, 754, 777, 801, 816, 848, 863, 878, 894, 917, 932,
            947, 963, 986, 1010, 1017, 1041, 1063, 1087, 1110, 1126, 1157, 1172, 1196, 1220, 1260, 1275, 1307, 1314,
            1330, 1346, 1362
        });
        fusionResults = (new byte[] {
            0, 8, 7, 0, 0, 8, 1, 5, 0, 6, 1, 0, 0, 3, 4, 6, 0, 2, 2, 3, 0, 1, 4, 4, 1, 1, 7, 5, 1, 2, 0, 0,
            1, 2, 5, 4, 1, 2, 12, 13, 2, 6, 5, 3
        });
        codeTable = (new byte[] {
            0, 6, 6, 3, 0, 6, 6, 5, 0, 4, 2, 3, 0, 2, 7, 2, 0, 1, 7, 2, 1, 2, 8, 7, 1, 2, 3, 12, 1, 3, 4, 1,
            1, 4, 3, 4, 2, 8, 4, 0
        });
        tileData = (new byte[][] {
            {0, 8, 5, 6}, {0, 8, 5, 6}, {0, 8, 2, 5}, {0, 8, 1, 3}, {0, 8, 3, 5}, {0, 8, 3, 2},
            {0, 8, 3, 2}, {0, 8, 4, 3}, {0, 7, 7, 2}, {0, 7, 5, 6}, {0, 7, 4, 5}, {0, 7, 6, 6}, {0, 6, 1, 5},
            {0, 5, 7, 7}, {0, 3, 7, 0}, {0, 3, 1, 6}, {0, 2, 4, 6}, {0, 2, 2, 4}, {0, 1, 13, 3}, {1, 2, 8, 7},
            {1, 2, 8, 7}, {1, 1, 6, 7}, {1, 2, 9, 4}, {1, 2, 6, 9}, {1, 3, 4, 0}, {1, 3, 3, 5}, {1, 4, 3, 3},
            {2, 1, 1, 6}, {2, 1, 7, 4}
        });
        partyTemplates = (new byte[][] {
            {0, 3, 0, 2, 2, 0, -1, 0}, {3, 2, 2, 3}
        });
        gateLocked = true;
        soundOn = true;
        charRecruited = new boolean[11];
        flagSet = new boolean[62];
        itemTaken = new boolean[10];
        battleTiles = null;
        blinkPhase = 0;
        chestItem = 0;
        chestResult = 0;
        canMove = true;
        animFrame3 = 0;
        choiceCount = 0;
        blocked = true;
        inputDelay = 0;
        messages2 = new Vector();
        // The party size of 7 matches the offset that getUnit uses for enemy indices.
        party = new Header[7];
        lastMoveSlot = -1;
        unitGrid = new int[4][3];
        // Five enemy slots match the enemy range of getUnit, 7 to 11.
        enemies = new Header[5];
        inFusion = true;
        buyDone = true;
        itemUsed = true;
        hasDemons = true;
        fleeStep = 0;
        battleOver2 = false;
        encounterSteps = 0;
        exitTable = new int[10][2];
        actor = -1;
        hoverIndex = -1;
        actionReady = new boolean[4];
        // The cell grid is 11 by 22. resetState fills every position.
        cells = new Cell[11][22];
        dialogChoice = -1;
        itemIndices = new byte[6];
        canCast = true;
        aiFlag = false;
        canCast2 = true;
        canRun = true;
        canSave = true;
        canEscape = true;
        canSummon = true;
        isAlive = true;
        isAlive2 = true;
        hasDemon = true;
        isReady = false;
        menuCount = 0;
        commandNames = (new String[] {
            "Fight", "Talk", "Run", "Auto"
        });
        fusionLabels = (new String[] {
            "ATK", "DSP", "Bead", "DEF"
        });
        magicLabels = (new String[] {
            "ATK", "MP", "Bead", "DEF"
        });
        skillLabels = (new String[] {
            "ATK", "MP", "Rtrn", "DEF"
        });
        callNames = (new String[] {
            "Call", "Scan"
        });
        scrollTop = 0;
        listEnd = 1;
        menuCursor = 0;
        dialogX = 0;
        dialogY = 103;                 //公共对话框左上角坐标
        dialogWidth = 175;
        dialogHeight = 100;
        mainMenuItems = (new String[] {
            "MP", "Bead", "Stat", "Syst"
        });
        subMenuDsp = (new String[] {
            "DSP", "Team"
        });
        saveMenuItems = (new String[] {
            "Save", "Load"
        });
        demonMenuItems = (new String[] {
            "Call", "Rtrn", "Leave"
        });
        saveChecked = false;
        battleActive = true;
        level = 1;
        spentPoints = 0;
        flashOn = false;
        rightReady = false;
        cost = 0;
        canIncrease = true;
        actionNames = (new String[] {
            "Heal", "Increase Ability", "Demon Fusion", "Leave"
        });
        demonMenu = (new String[] {
            "Nakajima", "Yumiko"
        });
        increaseNames = (new String[] {
            "Increase 1 Attack", "Increase 1 Accuracy", "Increase 1 Defense"
        });
        dialogMenu = (new String[] {
            "HP recovery", "Status Recovery", "Revive"
        });
        message = "";
        extraInfo = "";
        savedMode = -1;
        battleCount = 0;
  		frameStart = 0;
		frameEnd = 0;
		totalPlayTime = 0;
        running = true;
        // Resource loading errors are only printed, so the canvas is still created. In that case
        // isReady stays false unless initGame reached its end.
        try
        {
            initGame();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void initGame() throws Exception
    {
        screenWidth = ((Displayable) (this)).getWidth();
        bottomY = 101;
  	    // The layout width and height are fixed values, while screenWidth comes from the actual
  	    // canvas.
  	    screenWidth2=176;
        screenHeight = 208;
        screenState = 0;
        phase = 0;
        random = new Random();

        loadMusic();
        loadPictures();

        loadText("help", helpText, 5);
        // Each help text is wrapped to width 120, breaking on the three characters passed as the
        // last argument.
        for (int i = 0; i < 5; i++)
        {
            helpPages[i] = new Vector();
            helpPages[i] = wrapText(helpText[i], 120, "\u3002\uff0c\uff01");
        }

        // From here on, only the wrapped helpPages hold the help text. helpText is null after
        // initialisation.
        helpText = null;

        // This is set only after music, pictures and help text have all loaded without throwing.
        isReady = true;
        // Whether a save exists is checked once, at startup.
        battleReady = hasSave();
    }

    private void resetState()
    {
        beadCount = 0;
        // A new game always starts with 1000 gold and both party slots empty (-1).
        gold = 1000;
        score = 0;
        partySlots[0] = -1;
        partySlots[1] = -1;

        campaignWon = false;
        flagSwitchB = false;
        chestAOpened = false;
        chestBOpened = false;
        flagD = false;
        fusionReady = false;
        gateLocked = true;
        blocked = true;

        // The cursor is copied from exitTable[0][1], so exitTable must already hold its values
        // when this runs.
        cursor = exitTable[0][1];
        actor = -1;
        hoverIndex = -1;

        encounterSteps = 0;
        battleOver2 = false;
        escaped = false;
        actionPoints = 0;
        // One loop fills both arrays. The i < 5 guard stops at the 5 enemy slots, while party
        // continues to 7.
        for (int i = 0; i < 7; i++)
        {
            if (i < 5)
            {
                enemies[i] = new Header();
            }
            party[i] = new Header();
        }

        for (int i = 0; i < 11; i++)
        {
            charRecruited[i] = false;
        }
        for (int i = 0; i < 62; i++)
        {
            flagSet[i] = false;
        }
        for (int i = 0; i < 10; i++)
        {
            itemTaken[i] = false;
        }
        battleTiles = null;
        dx = 0;
        dy = 0;
        sx = 0;
        sy = 0;
        cellY = 0;
        animFrame = 0;
        actionPoints = 0;
        cellX = 0;
        scrollPos = -1;
        // Every one of the 11 x 22 cells gets a fresh Cell, so no slot values carry over from a
        // previous game.
        for (int i = 0; i < 11; i++)
        {
            for (int i1 = 0; i1 < 22; i1++)
            {
                cells[i][i1] = new Cell();
            }
        }

        // Three groups are built. Group 1 has 4 rows and the others have 8. Row [0][0] is 24
        // bytes, row [1][1] is 32 bytes, and every other row is 8 bytes. That gives 80 + 56 + 64 =
        // 200 bytes in total.
        battleTiles = new byte[3][][];
        for (int j = 0; j < battleTiles.length; j++)
        {
            if (j == 1)
            {
                battleTiles[j] = new byte[4][];
            }
            else
            {
                battleTiles[j] = new byte[8][];
            }
            for (int k = 0; k < battleTiles[j].length; k++)
            {
                if (j == 0 && k == 0)
                {
                    battleTiles[j][k] = new byte[24];
                }
                else
                if (j == 1 && k == 1)
                {
                    battleTiles[j][k] = new byte[32];
                }
                else
                {
                    battleTiles[j][k] = new byte[8];
                }
            }

        }

    }

    private void startTalk(int param, int param2, int param3, int param4,int param5
    )
    {
		byte[] TALK={19,8,2};
        playerX = param;
        playerY = param2;
        worldId = param3;
        floorNum = param4;
		facing=param5;
		loadMapData();
		// TALK holds one entry count per world, so worldId must be 0 to 2. For example, worldId 1
		// reads 8 entries from "talks02".
		messages = new String[TALK[worldId]];
        // The file number is worldId + 1 with a leading "0", so worldId 0 reads "talks01".
        loadText((new StringBuffer()).append("talks0").append(worldId + 1).toString(), messages, messages.length);
		updateView(facing,0);
    }

    private void loadMusic()
    {
        // Only images are loaded here. No Player is created.
        backgroundA = loadImage("mm");
        backgroundB = loadImage("bbmf");
    }

    private void unloadMusic()
    {
        backgroundA = null;
        backgroundB = null;
    }

    private void loadPictures()
    {
        pic1Img = loadImage("pic1");
        pic2Img = loadImage("pic2");
        frame1Img = loadImage("frame1");
        cursorImage = loadImage("logo");
    }

    /**
     * frame1Img is not cleared here and stays loaded.
     */
    private void unloadPictures()
    {
        pic1Img = null;
        pic2Img = null;
        cursorImage = null;
    }

    private void loadTiles()
    {
        // Tile file names also use worldId + 1. For example, worldId 0 loads "ceiling1", "ground1"
        // and "wall1-01" to "wall1-05".
        ceilingImg = loadImage((new StringBuffer()).append("ceiling").append(worldId + 1).toString());
        bottomBorder = loadImage((new StringBuffer()).append("ground").append(worldId + 1).toString());
        wall01Img = loadImage((new StringBuffer()).append("wall").append(worldId + 1).append("-01").toString());
        gapImage = loadImage((new StringBuffer()).append("wall").append(worldId + 1).append("-02").toString());
		
		leftPanel = loadImage((new StringBuffer()).append("wall").append(worldId + 1).append("-03").toString());
        wall05Img = loadImage((new StringBuffer()).append("wall").append(worldId + 1).append("-05").toString());
		
		doorImage = loadImage((new StringBuffer()).append("wall").append(worldId + 1).append("-04").toString());
		backdrop = loadImage("icon");
		arrowImage = loadImage("stair");	
        maleImg = loadImage("male");
		itemIcons = loadImage("num");
        femaleImg = loadImage("female");
        badgeImage = loadImage("mag");
        compassImage = loadImage("dir");
        cornerImage = loadImage("frame");
    }

    //文本按小端双字节字符读取，开头两字节跳过，以","分隔
    private void loadText(String filename, String[] txt, int count)
    {
        int i = 0;
        boolean flag = true;
        StringBuffer stringbuffer = new StringBuffer("");
        InputStream inputstream = getClass().getResourceAsStream((new StringBuffer()).append("/event/").append(filename).append(".txt").toString());
        try
        {
            // The first two bytes are skipped before any character is decoded.
            inputstream.skip(2L);
            do
            {
                // The loop only stops once count comma-terminated entries have been stored. Every
                // entry, including the last one, must end with a comma.
                if(!flag)
                    break;
              			 
                // Each character is two bytes, low byte first, so the bytes 0x2C 0x00 give 44, the
                // comma separator. A byte of -1 is turned into 255 before combining.
                int j = inputstream.read();
                if(j < 0)
                    j += 256;
            
                int k = inputstream.read();
                if(k < 0)
                    k += 256;
              
                // The second byte is shifted into the high half. For example, 0x41 then 0x00 gives
                // 65, and 0x00 then 0x4E gives 0x4E00.
                j += k << 8;
              
                switch((char)j)
                {
                // Only code 13 is dropped. Line feeds (10) stay in the stored strings.
                case 13: //回车
                    continue;
                     
                case 44:  //,
                    // Text after the final stored comma is never written to txt. Entries are only
                    // assigned when a comma is reached.
                    txt[i] = stringbuffer.toString(); //","作结束标志
                    stringbuffer.delete(0, stringbuffer.length());//清空缓存
                    i++;
                    // Count must not exceed txt.length, or the next assignment overflows the
                    // array.
                    if(i >= count)
                        flag = false;
                    break;
				default:
                    stringbuffer.append((char)j);
                    break;
                }
            } while(true);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        finally
        {
            inputstream = null;
        }
    }

    //-127 表示该层为空
    private byte[][][] loadDrawPositions(int pos)
    {
        // This is the byte offset into drawpos.dat where record pos begins. For example, pos 1
        // skips 23 bytes and pos 2 skips 55. There are 62 offsets, so pos must be 0 to 61.
        short size = drawPosOffsets[pos];
        byte result[][][] = (byte[][][])null;
         DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/event/drawpos.dat"));
        try
        {
            datainputstream.skip(size);
            byte first = datainputstream.readByte();
            // The byte is sign-extended before the comparison, so only a stored 0x81 (-127)
            // matches 0xffffff81 and marks an empty level.
            if(first != 0xffffff81)
            {
                // The record nests three levels, and each level starts with a signed count byte.
                // Counts other than -127 must be zero or positive, or the allocation throws.
                result = new byte[first][][];
                for(int i = 0; i < first; i++)
                {
                    byte second = datainputstream.readByte();
                    if(second != 0xffffff81)
                    {
                        result[i] = new byte[second][];
                        for(int j = 0; j < second; j++)
                        {
                            byte third = datainputstream.readByte();
                            if(third != 0xffffff81)
                            {
                                result[i][j] = new byte[third];
                                for(int k = 0; k < third; k++)
                                    result[i][j][k] = datainputstream.readByte();

                            } else
                            {
                                result[i][j] = null;
                            }
                        }

                    } else
                    {
                        result[i] = null;
                    }
                }

            }
        }
        catch(Exception exception1)
        {
        }
        finally
        {
            datainputstream = null;
        }
        return result;
    }

	/**
	 * Units share one index space. Indices 0 to 6 are party members and 7 to 11 are enemies 0 to
	 * 4. Index 12 or more is outside enemies.
	 */
	private Header getUnit(int index)
    {
        if (index < 7)
            return party[index];
        else
            return enemies[index - 7];
    }

}

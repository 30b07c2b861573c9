/*
 * Runs a first-person dungeon role-playing game on a MIDP full-screen canvas. run() calls
 * updateState, repaints and waits about 100 ms per frame; paint draws whatever screenState
 * selects, and keyPressed changes screenState, phase and the cursor fields. Units live in two
 * Header arrays reached through getUnit: indexes 0 to 6 are the party and 7 to 11 the enemies.
 * Battle order is kept in small linked lists stored as int[][] rows. Floors come from packed
 * resources through loadMapData, and updateView turns the player's surroundings into the cells
 * grid that drawMap paints. resetState must run before a map is shown, and loadEnemyData before
 * unitStats is read.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import checksum.Crc32;

/**
 * This is a full-screen canvas that also serves as a Runnable and a media PlayerListener. The
 * constructor loads its resources synchronously.
 * Full-screen Nokia canvas that runs the game loop in run() and handles keys by screenState, then
 * by phase. It listens to player events so music can restart when the audio device returns.
 */
public class GameCanvas extends FullCanvas
implements Runnable, PlayerListener
{

    /**
     * A cell always owns four slot values, created with the cell.
     * slots[0] is a cell's front face, slots[1] its right side and slots[3] its left side. An id
     * of 1 marks a cell that can carry stair arrows.
     * A map cell. Slot 0 of the centre cell [5][4] is read as the event code on the field screen.
     */
    class Cell
    {

        /**
         * Set to 1 by setCell or loadCellEdges when the cell copied a square inside the map, and 0
         * when the square fell outside or the grid was cleared. drawMap shows stair arrows only
         * for cells whose id is 1.
         */
        int id;
        /**
         * Map x of the square copied into this cell; row holds its map y. Together they give the
         * square's index row * mapWidth + cellRow, which drawMap and drawAutomap pass to
         * matchTile.
         */
        int cellRow;
        int row;
        /**
         * Four 2-bit side values unpacked from the square's wall byte. 0 draws nothing; 1 and 2
         * pick the first or second texture strip in drawMap, and a solid or a gapped line on the
         * automap.
         */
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
     * These equal the character codes of the digit keys, '*' and '#'. keyPressed tests the same
     * numbers written as literals, such as 53 for '5' and 35 for '#'.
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

    /**
     * Despite its name this holds one wall byte per map square, copied out of the unpacked floor
     * file. setCell and loadCellEdges read four 2-bit side values from each byte, one per compass
     * direction.
     */
    byte eventScript[];
    /**
     * One signed tile code per map square, rebuilt from (x, y, value) triples each time a floor
     * loads. enterTile, drawMap and drawAutomap test it through matchTile; negative codes mark
     * fixed battles.
     */
    byte mapData[];
    /**
     * One Player per music track 0 to 3. loadTrack replaces an entry every time its track is
     * played, and currentTrack is -1 while nothing plays.
     */
    Player players[] = new Player[4];
    int currentTrack;
    final int partySize;
    /**
     * Seven bytes per skill id. Column 0 equal to 17 marks skills usable outside battle, column 2
     * is the MP cost, column 4 is read as power and as a targeting switch in chooseTarget, and
     * columns 5 and 6 build the status value a skill inflicts.
     */
    byte skillTable[];
    String spellNames[];
    /**
     * Two entries per skill id, each an index into elementNames for one description line; -1 in
     * the second entry means the skill shows only one line.
     */
    byte spellElementIds[];
    String elementNames[];

    /**
     * Pairs of {level, skill id} in rising level order. applyGrowthTable copies the skill of every
     * pair whose level has been reached into the slot of unit 1's skills with the pair's position.
     */
    byte growthTable[];
    final int spellCount;
    /**
     * Fourteen shorts per demon index, loaded by loadEnemyData. Besides the fields listed in
     * loadUnit, field 4 feeds decideEscape, field 8 is the gold price of calling the demon, field
     * 9 its gold cost per walking tick, field 12 packs the group size range, and field 13 names
     * its sprite image.
     */
    short unitStats[];
    /**
     * Indexed by a unit's nameIndex and by stageIndex. Entries 59 to 61 are the demons loadStage
     * picks as worldId + 59, and the battle code treats those three stages as fixed boss fights.
     */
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

    /**
     * raceNames is indexed by toBand of a demon index, alignNames by zoneOf, and statusNames by
     * maskToIndex of a status value; each helper returns only indexes inside its array.
     */
    String raceNames[];
    String alignNames[];
    String statusNames[];

    String helpText[];
    /**
     * Help text already wrapped at 120 pixels: pages 0 to 3 are shown by the help menu as
     * helpPages[counter - 1], and page 4 by the about screen.
     */
    Vector helpPages[];
    /**
     * Filled from the "start" text resource in the loading sequence: entry 0 becomes the opening
     * scroll and entry 1 the ending scroll after the last boss.
     */
    String choiceLabels[];
    /**
     * Lines of the scroll currently on screen 19 or 29, copied out of messageQueue; set to null
     * when the opening scroll ends.
     */
    String helpLines[];
    Vector messageQueue;
    int scrollOffset;
    /**
     * Experience needed to leave each level, read at level - 1. Its 50 entries cover levels 1 to
     * 50, and every reader skips the lookup at level 51.
     */
    int expTable[];

    /**
     * Byte offset of each demon's sprite layout inside drawpos.dat, indexed by demon index;
     * loadDrawPositions skips this many bytes before reading.
     */
    short drawPosOffsets[];
    /**
     * Layout of the sprite on screen, as returned by loadDrawPositions for the current enemy,
     * fusion result or inspected demon; drawMonsterFrame walks it layer by layer and needs it
     * non-null.
     */
    byte mapLayers[][][];

    byte frameDataB[][][];

    byte frameDataC[][][];

    /**
     * Fusion result table, loaded by loadToggleList as the recipe list is built and set to null a
     * few frames later, so it exists only during that setup.
     */
    byte enemyFlags[];
    /**
     * Teleport rows {fromX, fromY, toX, toY}. enterTile picks the row whose first pair matches the
     * player on world 2 floor 2, falling back to row 0, and screen 21 moves the player to the
     * second pair.
     */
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
    /**
     * Row and column into enemyStats of the teleport destination; the column is set to 2, so the
     * destination is the second pair of the row.
     */
    int cursorPos[] = new int[2];
    /**
     * Rows of four bytes {world, floor, x, y} for the chests on tile 20; findItemIndex returns the
     * row, which indexes charRecruited.
     */
    byte fusionResults[];
    /**
     * Rows of four bytes {world, floor, x, y} for the fixed battles; findCodeIndex returns the
     * row, which indexes itemTaken.
     */
    byte codeTable[];
    /**
     * Rows {world, floor, x, y} grouped by world; findEventIndex turns a match into an index of
     * the current world's message list.
     */
    byte tileData[][];
    /**
     * Per world, the facing a tile 25 door requires, indexed by floorNum - 1.
     */
    byte partyTemplates[][];

    /**
     * Fixed layout size used for clearing and clipping. screenWidth holds the real canvas width
     * from getWidth and is used only to centre the compass letter and the automap.
     */
    int screenWidth2;
    int screenHeight;
    /**
     * 0, 1 or 2. Selects the texture set, the talk, event and enemy list files, and the first
     * index of visitedCells.
     */
    int worldId;
    /**
     * Floor number starting at 1; visitedCells is indexed with floorNum - 1, and world 0 counts
     * its event-file offsets from floor 8 downwards.
     */
    int floorNum;
	int mapWidth;
	int mapHeight;
	// player position on the map
	int playerX;
    int playerY;
    /**
     * Despite the name, movePlayer stores the previous playerX here and prevY holds the previous
     * playerY, so turnBack can put the player back one square.
     */
    int fadeLevel;
    int prevY;
    // position at which the last tile was handled
    int keyLatch;
    /**
     * With keyLatch, records where the player stood before this frame's movement. enterTile
     * compares both with the current position, so most tile events start only on the frame the
     * player steps onto the tile.
     */
    int keyCount;
    // direction the player is facing
    int facing;
    int screenWidth;
    int bottomY;
    int score;
    /**
     * Selects the current screen. updateState, paint and keyPressed each switch on it, and phase
     * picks the step inside that screen.
     */
    int screenState;
    /**
     * Screen to go back to from the pause menu, set by every key or event that opens it. The
     * loading screen also reads it: 17 means the load began on the title screen.
     */
    int chapter;
    /**
     * Screen the help and option menus go back to when closed.
     */
    int menuReturnState;
    /**
     * Step inside the current screen; each screen numbers its own phases, so the same value means
     * different things on the shop, camp and battle screens.
     */
    int phase;
    int coins;
	/**
	 * Step of the talk dialogue in battle. drawTalkMessage prints one text per value, and
	 * keyPressed phase 25 moves between them on confirm.
	 */
	int battleMode;
	/**
	 * The talk step a yes/no question was asked after; resolveTalkChoice reads it to decide what
	 * the answer leads to.
	 */
	int lastAction;
	/**
	 * Help screen page: 0 is the topic menu, and 1 to 4 show helpPages[counter - 1].
	 */
	int counter;
    /**
     * Cleared when the gate tile's text is shown. findEventIndex then picks the next message for
     * one square of world 0 floor 8, and the value is saved with the game.
     */
    boolean gateLocked;
	boolean soundOn;

    /**
     * Indexed by the chest row from findItemIndex; set when a chest is emptied, so entering its
     * tile again reports it as opened.
     */
    boolean charRecruited[];
    /**
     * Indexed by demon index. exitBattle sets the entry after any battle with that demon, and the
     * Scan command shows details only for demons marked here.
     */
    boolean flagSet[];
    /**
     * Indexed by the fixed-battle row from findCodeIndex. markVisited sets it when a fixed battle
     * ends through victory or talk, and enterTile skips that battle from then on.
     */
    boolean itemTaken[];
    //one bit per visited cell, per world and floor
    byte visitedCells[][][];

    /**
     * Yes/no cursor of the stairs prompt; 0 is Yes.
     */
    int blinkPhase;
    /**
     * Yes/no cursor of the chest prompts; 0 is Yes.
     */
    int chestItem;
    // index of the item on the current tile
    int itemIndex;
    boolean chestOpened;
    /**
     * 0 while the chest prompt shows; 1 means gold and 2 a Bead from a normal chest, and 3 and 4
     * the two special items of screens 25 and 26.
     */
    byte chestResult;
	/**
	 * True when the stairs tile leads down (code 2), false when it leads up (code 1); keyPressed
	 * case 6 lowers or raises floorNum by it.
	 */
	boolean canMove;
	/**
	 * General frame counter for timed sequences: the splash, the loading screen, fusion, the save
	 * and load bars and both scrolls. Each sequence sets it back to 0 when it starts or ends.
	 */
	int animFrame3;
	int choiceCount;
	/**
	 * Progress of the door opening animation in pixels. It grows by 5 per step, and the move
	 * through the door happens once it passes 19, so after four steps.
	 */
	int fadeStep;

    /**
     * True while the player walks through a door. The field screen ignores direction keys until
     * handleInput(7) finishes the animation.
     */
    boolean escapeRequested;
    boolean blocked;
    boolean paused;
    /**
     * First message line shown. Each confirm adds 3 until it reaches pageCount * 3, after which
     * the next confirm closes the message.
     */
    int inputDelay;
    int pageCount;
	String messages[];
    Vector messages2;
    Random random;

   /**
    * Seven units: 0 and 1 are the heroes, 2 to 6 hold stocked demons. version is set to the unit's
    * own index, and hasName marks a demon slot as free (0), stocked (32768) or summoned (16384).
    */
   Header party[];
   /**
    * Count of Beads, held to at most 10 wherever it grows.
    */
   int beadCount=0;
   int gold;
   /**
    * Unit indexes of the two summoned demons, -1 when empty. shiftQueue keeps slot 0 filled before
    * slot 1, which queueLength relies on.
    */
   int [] partySlots=new int[2];

   boolean campaignWon=false;
   boolean flagSwitchB=false;
   boolean chestAOpened=false;
   boolean chestBOpened=false;
   boolean flagD=false;
   boolean fusionReady=false;
   boolean eventFlagA;
   boolean eventFlagB;

    /**
     * Three lists in the resetList format: battleSlots holds the party units enemies may hit,
     * attackGrid the living enemies with attackGrid[0][0] as their count, and exitTable the turn
     * order. Each holds rows - 1 entries, so 4, 5 and 9.
     */
    int[][] battleSlots=new int[5][2];
    /**
     * Position in battleMembers of the first demon chosen for fusion; -1 when none is chosen.
     */
    int attackIndex;
	int[][] attackGrid=new int[6][2];
    int cursorIndex;
    /**
     * Stat row raised last on the level-up screen; only that row may be lowered again, and -1
     * means none.
     */
    int lastMoveSlot;
    /**
     * Unit indexes of the demons listed by the current menu, -1 after the last one; demonCount
     * says how many entries are filled.
     */
    int[] battleMembers=new int[5];
    int demonCount;
    /**
     * Units that can be revived, gathered when a revive skill is chosen; availableCount entries
     * are filled and the rest stay -1.
     */
    int[] availableUnits=new int[7];
	int availableCount;
    /**
     * Fusion candidates. Each row holds {partner unit, resulting demon index or -1, 1 when that
     * result is already owned}; rows past the candidates keep -1 in column 0.
     */
    int[][] attackTable;
    Header[] enemies;
	/**
	 * Enemy unit index that party attackers aim at. chooseTarget keeps it until that enemy has
	 * status 32768 or a new battle sets canSave.
	 */
	int battleSpeed;
    // number of enemies in the current battle
    int enemyCount;
	/**
	 * Demon index of the current encounter. It selects enemy stats, rewards and images, and 59 to
	 * 61 switch on the boss scripts.
	 */
	int stageIndex;
	/**
	 * Cursor of the top battle menu: 0 Fight, 1 Talk, 2 Run, 3 Auto.
	 */
	int actionPoints;
    /**
     * General menu cursors: cellX for the title, shop, camp and floor menus and the level-up rows,
     * cellY for the pause menu.
     */
    int cellX,cellY;
    /**
     * Cursor shared by several lists: party rows in camp, help topics, and the rows of the shop's
     * price menus.
     */
    int animFrame;
	/**
	 * Row of attackTable picked for fusion; attackTarget is the demon index that fusion creates.
	 */
	int attackSource;
	int attackTarget;
	/**
	 * Cursor for target and member lists in battle and camp; reset to 0 when such a list closes.
	 */
	int counterHits;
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
	/**
	 * Set when a party attack or spell hits; drawMonsterFrame shakes the enemy sprite for a few
	 * frames and then clears it.
	 */
	boolean battleOver2;
	/**
	 * Set when a Bead dropped in this battle, so the victory text reports it; cleared when the
	 * victory steps end.
	 */
	boolean battleOver;
	/**
	 * Step of action resolution in phase 29: 0 applies the pending action, 1 shows its result for
	 * ten frames, 2 chooses the next actor from exitTable.
	 */
	int encounterSteps;
    int [][] exitTable;
    /**
     * Node of exitTable whose unit acts next; -1 after the last node, which ends the round.
     */
    int cursor;
    /**
     * Unit index currently acting, -1 between rounds.
     */
    int actor;
	/**
	 * Unit index the current action is aimed at, -1 when none.
	 */
	int hoverIndex;
	int damageDealt;
    int lastKey2;
    boolean attackHit;
	/**
	 * Set when the last action landed a status effect, so drawAttackResult names the status
	 * instead of printing damage.
	 */
	boolean autoBattle;
	boolean escaped;
    boolean busy;
    /**
     * Direction requests from keyPressed on the field: [0] step forward, [1] turn right, [2] turn
     * around, [3] turn left. updateState clears [1] to [3] once handled, while [0] stays set until
     * keyReleased, so holding the key keeps walking.
     */
    boolean actionReady[];
    /**
     * View grid. updateView fills rows 0 to 7 and columns 0 to 7 with the player at row 5, column
     * 4. The Cell objects are created in resetState, so no view may be built before it runs.
     */
    Cell cells[][];
    int dx, dy, sx, sy;
    int animFrame2;
    /**
     * Frame counter of the encounter intro and the action animations; each sequence sets it back
     * to 0 when done.
     */
    int appearTimer;
    /**
     * Yes/no cursor of the battle 'Are you sure?' prompt; 0 confirms and starts the round.
     */
    int holdCounter;
    /**
     * Animation kind that animateAction plays for the acting unit: 0 and 1 are a party attack or
     * spell, 2 and 3 an enemy spell or attack, and 4 and 5 actions without a damage animation.
     */
    int actionTarget;
    int scrollPos;
    /**
     * Yes/no cursor shared by several prompts; 0 is Yes, and each prompt resets it to 0 after use.
     */
    int dialogChoice;
    /**
     * Field-usable skills of the chosen caster, -1 after the last; filled in camp from the skills
     * whose skillTable column 0 is 17, at most 6.
     */
    byte itemIndices[];

	/**
	 * These flags drive one-shot notices: a refused action flips the flag to false, which shows a
	 * message and blocks cursor moves until the next confirm flips it back to true.
	 */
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
    /**
     * Set when a victory leads to the level-up screen, so drawStatusScreen starts it at phase 0 on
     * its first frame.
     */
    boolean saveChecked;
    /**
     * False while a battle is being set up; the '1' key opens the automap only while it is true.
     */
    boolean battleActive;
    boolean canBuy;
    boolean inShop;
    /**
     * Bonus points granted per level-up screen, distinct from any unit's level. spentPoints counts
     * those already placed, and a hero's step can be confirmed only once all are spent.
     */
    int level;
	int spentPoints;
	/**
	 * flashOn and rightReady mark that the level-up notice of unit 0 or unit 1 was dismissed and
	 * points may now be placed.
	 */
	boolean flashOn;
    boolean rightReady;
    byte saveData[];
    int cost;
	boolean canIncrease;
    String actionNames[];
    String demonMenu[];
    String increaseNames[];
    String dialogMenu[];
    /**
     * Frame counter of the phase 29 result display and of the phase 30 victory texts.
     */
    int eventStep;
    String message;
    String extraInfo;
    /**
     * Track that was playing when the canvas was hidden; playerUpdate replays it when the audio
     * device returns.
     */
    int savedMode;
	int battleCount;
    static long sessionStart;
    long frameStart, frameEnd, totalPlayTime,
         sceneStart, sceneEnd;
    /**
     * The run loop continues while this is true; choosing Exit on the title screen clears it.
     */
    boolean running;

    /**
     * Sets every table and default, then loads the splash, the title images and the help text
     * through initGame. An exception there is printed and the canvas is still built, with the
     * resources that failed left null.
     */
    public GameCanvas()
    {
        eventScript = null;
        mapData = null;
        currentTrack = -1;
        partySize = 7;
        skillTable = (new byte[] {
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
        visitedCells = null;
        blinkPhase = 0;
        chestItem = 0;
        chestResult = 0;
        canMove = true;
        animFrame3 = 0;
        choiceCount = 0;
        blocked = true;
        inputDelay = 0;
        messages2 = new Vector();
        party = new Header[7];
        lastMoveSlot = -1;
        attackTable = new int[4][3];
        enemies = new Header[5];
        canCast = true;
        canCast2 = true;
        aiFlag = true;
        canHeal = true;
        fleeStep = 0;
        battleOver2 = false;
        encounterSteps = 0;
        exitTable = new int[10][2];
        actor = -1;
        hoverIndex = -1;
        actionReady = new boolean[4];
        cells = new Cell[11][22];
        lastFused = -1;
        itemIndices = new byte[6];
        itemUsed = true;
        noBeadFlag = false;
        hasMacca = true;
        readyFlag = true;
        // These start true, meaning no refusal notice is on screen.
        hasDemons = true;
        inFusion = true;
        canSummon = true;
        busy = true;
        hasDemon = true;
        battleReady = true;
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
        try
        {
            initGame();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads what the first screens need: the two splash images, the title pictures and the wrapped
     * help pages, then checks the record store so the title menu knows whether Load is offered.
     */
    private void initGame() throws Exception
    {
        screenWidth = getWidth();
        bottomY = 101;
  	    screenWidth2=176;
        screenHeight = 208;
        screenState = 0;
        phase = 0;
        random = new Random();

        // Despite its name this loads the two full-screen images that drawBackground shows in
        // phases 0 and 1 of screen 0.
        loadMusic();
        loadPictures();

        loadText("help", helpText, 5);
        for (int i = 0; i < 5; i++)
        {
            helpPages[i] = new Vector();
            // Each page is split into lines no wider than 120 pixels; the three punctuation
            // characters passed stay at the end of a line instead of starting the next one.
            helpPages[i] = wrapText(helpText[i], 120, "\u3002\uff0c\uff01");
        }

        // The raw strings are not needed once wrapped.
        helpText = null;

        isReady = true;
        // Cached for the title menu, which skips the Load entry while no record exists.
        hasSaveData = hasSave();
    }

    /**
     * Puts every value of a new game in place: money, flags, fresh Header objects for all units,
     * the Cell grid and an empty visited map. initPlayer must follow for units 0 and 1.
     */
    private void resetState()
    {
        beadCount = 0;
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

        cursor = exitTable[0][1];
        actor = -1;
        hoverIndex = -1;

        encounterSteps = 0;
        battleOver2 = false;
        escaped = false;
        actionPoints = 0;
        // Five enemy Headers and seven party Headers are created in one loop.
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
        visitedCells = null;
        dx = 0;
        dy = 0;
        sx = 0;
        sy = 0;
        cellY = 0;
        animFrame = 0;
        actionPoints = 0;
        cellX = 0;
        scrollPos = -1;
        for (int i = 0; i < 11; i++)
        {
            for (int i1 = 0; i1 < 22; i1++)
            {
                cells[i][i1] = new Cell();
            }
        }

        // Visited bits for each world and floor. A floor needs mapWidth / 8 * mapHeight bytes, so
        // 8 bytes hold an 8 by 8 floor; world 0 floor 1 gets 24 and world 1 floor 2 gets 32. The
        // total is 200 bytes, which saveGame copies from offset 1100.
        visitedCells = new byte[3][][];
        for (int j = 0; j < visitedCells.length; j++)
        {
            if (j == 1)
            {
                visitedCells[j] = new byte[4][];
            }
            else
            {
                visitedCells[j] = new byte[8][];
            }
            for (int k = 0; k < visitedCells[j].length; k++)
            {
                if (j == 0 && k == 0)
                {
                    visitedCells[j][k] = new byte[24];
                }
                else
                if (j == 1 && k == 1)
                {
                    visitedCells[j][k] = new byte[32];
                }
                else
                {
                    visitedCells[j][k] = new byte[8];
                }
            }

        }

    }

    /**
     * Moves the player to (param, param2) on world param3, floor param4, facing param5, loads that
     * floor and the world's message texts, then rebuilds the view. Used when a game starts, after
     * a save is loaded, and when a door leads to another world.
     */
    private void startTalk(int param, int param2, int param3, int param4,int param5
    )
    {
		// Number of message strings per world: world 0 reads 19, world 1 reads 8 and world 2 reads
		// 2 entries from its talks file.
		byte[] TALK={19,8,2};
        playerX = param;
        playerY = param2;
        worldId = param3;
        floorNum = param4;
		facing=param5;
		loadMapData();
		messages = new String[TALK[worldId]];
        // World 0 reads the resource talks01, world 1 talks02, and so on.
        loadText((new StringBuffer()).append("talks0").append(worldId + 1).toString(), messages, messages.length);
		updateView(facing,0);
    }

    private void loadMusic()
    {
        backgroundA = loadImage("mm");
        backgroundB = loadImage("bbmf");
    }

    private void unloadMusic()
    {
        backgroundA = null;
        backgroundB = null;
    }

    /**
     * Title screen images. frame1Img is also the border drawn by drawMenuFrame for the help,
     * option and about menus, so unloadPictures keeps it.
     */
    private void loadPictures()
    {
        pic1Img = loadImage("pic1");
        pic2Img = loadImage("pic2");
        frame1Img = loadImage("frame1");
        cursorImage = loadImage("logo");
    }

    private void unloadPictures()
    {
        pic1Img = null;
        pic2Img = null;
        cursorImage = null;
    }

    /**
     * Loads the wall, floor and ceiling textures of the current world, plus the icons used on the
     * field screen. Names are built from worldId + 1, so world 0 reads ceiling1, ground1 and
     * wall1-01 to wall1-05.
     */
    private void loadTiles()
    {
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
            inputstream.skip(2L);
            do
            {
                if(!flag)
                    break;
              			 
                int j = inputstream.read();
                if(j < 0)
                    j += 256;
            
                int k = inputstream.read();
                if(k < 0)
                    k += 256;
              
                // Low byte first: the bytes 0x41 and 0x00 combine to 0x0041, the letter A.
                j += k << 8;
              
                switch((char)j)
                {
                case 13: //回车
                    continue;
                     
                case 44:  //,
                    txt[i] = stringbuffer.toString(); //","作结束标志
                    stringbuffer.delete(0, stringbuffer.length());//清空缓存
                    i++;
                    // Reading stops after count entries; text after the last comma is never
                    // stored.
                    if(i >= count)
                        flag = false;
                    break;
				default:
                    // Line feeds are kept, so wrapText can break lines at them.
                    stringbuffer.append((char)j);
                    break;
                }
            } while(true);
            inputstream.close();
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
        // Data for demon pos starts drawPosOffsets[pos] bytes into the file. It is a count of
        // layers, then per layer a count of frames, then per frame a byte count and that many
        // bytes. drawMonsterFrame reads layer 0, frame 0 as a four-byte source rectangle and the
        // other frames as six bytes: destination x and y, then the source rectangle.
        short size = drawPosOffsets[pos];
        byte result[][][] = (byte[][][])null;
         DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/event/drawpos.dat"));
        try
        {
            datainputstream.skip(size);
            byte first = datainputstream.readByte();
            if(first != 0xffffff81)
            {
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
            datainputstream.close();
        }
        catch(Exception exception1)
        {
        }
        finally
        {
            datainputstream = null;
        }
        // On a read error the arrays built so far are returned, or null when the first count could
        // not be read.
        return result;
    }

	/**
	 * Maps one index space onto both arrays: 0 to 6 are party members and 7 to 11 are enemies[0]
	 * to enemies[4]. Lists and targets throughout the battle code store these indexes.
	 */
	private Header getUnit(int index)
    {
        if (index < 7)
            return party[index];
        else
            return enemies[index - 7];
    }


	int jumpCounter;

	boolean secondAct;

	boolean summonReady;

	/**
	 * Set when the party gains a level after a battle; the victory steps then open the level-up
	 * screen, which clears it.
	 */
	boolean hasAllies;

	/**
	 * Node of battleSlots that a boss attacks next; boss stages walk it through every party
	 * member.
	 */
	int encounterIndex;

	/**
	 * Last skill applyGrowthTable placed in an empty slot, shown on the level-up screen; -1 when
	 * nothing new was learned.
	 */
	int learnedSpell;

	/**
	 * Builds a hero from scratch for index 0 or 1. computeBaseStat reads party[0]'s stats, so
	 * index 0 must be set up first.
	 */
	private void initPlayer(int index) {
		Header tempH = getUnit(index);
		tempH.exp = 0;
		tempH.version = index;
		tempH.level = 1;
		tempH.hasName = 32768;
		tempH.status = 0;
		tempH.extra = -1;
		tempH.rangeEnd = -1;
		tempH.rangeStart = -1;
		for (int x = 0; x < 15; x++)
			tempH.skills[x] = -1;
		if (index == 0) {
			tempH.name = "Nakajima";
			tempH.stats[0] = 4;
			tempH.stats[1] = 4;
			tempH.stats[2] = 3;
		} else if (index == 1) {
			tempH.name = "Yumiko";
			tempH.stats[0] = 3;
			tempH.stats[1] = 4;
			tempH.stats[2] = 4;
			applyGrowthTable();
		}
		// Stats 3 to 5 feed the derived values in computeStats; the shop raises them one point at
		// a time.
		tempH.stats[3] = 12;
		tempH.stats[4] = 6;
		tempH.stats[5] = 6;
		computeMaxHp(index);
		computeBaseStat(index);
		computeStats(index);
	}

	private void loadUnit(int i, int tnum) {
		Header tempH = getUnit(i);
		tempH.name = demonNames[tnum];
		tempH.version = i;
		tempH.nameIndex = tnum;
		// unitStats holds 14 shorts per unit: 0 feeds level, 1 and 2 the maxima copied into maxHp
		// and maxMp, 3 to 5 the stats, 6 and 7 the experience and gold rewards, and 10 and
		// 11 the first two skills.
		tempH.level = unitStats[tnum * 14 + 0];
		tempH.hasName = 32768;
		tempH.status = 0;
		tempH.extra = -1;
		tempH.rangeEnd = -1;
		tempH.rangeStart = -1;
		tempH.maxMp = unitStats[tnum * 14 + 2];
		tempH.mp = tempH.maxMp;
		tempH.maxHp = unitStats[tnum * 14 + 1];
		tempH.hp = tempH.maxHp;
		for (int x = 0; x < 15; x++)
			tempH.skills[x] = -1;
		tempH.skills[0] = (byte) unitStats[tnum * 14 + 10];
		tempH.skills[1] = (byte) unitStats[tnum * 14 + 11];
		// Three demon indexes get a fixed third skill after the two from unitStats.
		if (tnum == 2)
			tempH.skills[2] = 13;
		else if (tnum == 5)
			tempH.skills[2] = 14;
		else if (tnum == 9)
			tempH.skills[2] = 11;
		tempH.stats[0] = (byte) unitStats[tnum * 14 + 3];
		tempH.stats[1] = (byte) unitStats[tnum * 14 + 4];
		tempH.stats[2] = (byte) unitStats[tnum * 14 + 5];
		computeStats(i);
	}

	/**
	 * Same as loadUnit but used for enemies: rangeStart is left as it was, and only demon 61 gains
	 * a third skill.
	 */
	private void loadSpecialUnit(int i, int tnum) {
		Header tempH = getUnit(i);
		tempH.name = demonNames[tnum];
		tempH.version = i;
		tempH.nameIndex = tnum;
		tempH.level = unitStats[tnum * 14 + 0];
		tempH.hasName = 32768;
		tempH.status = 0;
		tempH.extra = -1;
		tempH.rangeEnd = -1;
		tempH.maxMp = unitStats[tnum * 14 + 2];
		tempH.mp = tempH.maxMp;
		tempH.maxHp = unitStats[tnum * 14 + 1];
		tempH.hp = tempH.maxHp;
		for (int x = 0; x < 15; x++)
			tempH.skills[x] = -1;
		tempH.skills[0] = (byte) unitStats[tnum * 14 + 10];
		tempH.skills[1] = (byte) unitStats[tnum * 14 + 11];
		if (tnum == 61)
			tempH.skills[2] = 18;
		tempH.stats[0] = (byte) unitStats[tnum * 14 + 3];
		tempH.stats[1] = (byte) unitStats[tnum * 14 + 4];
		tempH.stats[2] = (byte) unitStats[tnum * 14 + 5];
		computeStats(i);
	}

	// gives Yumiko growth skills based on level
	private void applyGrowthTable() {
		int currentlvl = getUnit(1).level;
		learnedSpell = -1;
		// Example at level 5: pairs (1, 9), (1, 0) and (5, 12) are reached, giving skills 9, 0 and
		// 12 in slots 0 to 2, and the pair for level 10 stops the loop. Slot x matches pair x, so
		// the pairs must not outnumber the skill slots.
		for (int x = 0; x < growthTable.length / 2; x++) {
			if (growthTable[x * 2] > currentlvl)
				break;
			// learnedSpell keeps the last skill written into a slot that was empty, for the
			// level-up notice.
			if (getUnit(1).skills[x] == -1)
				learnedSpell = growthTable[x * 2 + 1];
			getUnit(1).skills[x] = growthTable[x * 2 + 1];
		}
	}

	private void computeMaxHp(int i) {
		Header tempH = getUnit(i);
		// Example: stats[0] of 4 at level 1 gives 4 * 4 * 1 * 5 / 32 = 2, plus 24 is 26.
		if (i == 0)
			tempH.maxHp = ((tempH.stats[0] * 4) * tempH.level * 5 / 32) + 24;
		else
			tempH.maxHp = ((tempH.stats[0] * 4) * tempH.level * 5 / 32) + 24;
		// A unit at 0x8000 keeps its current hp instead of being refilled.
		if ((tempH.status & 0x8000) == 0)
			tempH.hp = tempH.maxHp;
	}

	private void computeBaseStat(int i) {
		final int D_MAXMP = 2;

		final int D_DEF = 2;
		Header tempH = getUnit(i);
		if (tempH == null)
			return;
		// Unit 0 has no MP. For other units maxMp is level plus party[0].stats[2] plus its own
		// stats[2], so unit 1 at level 1 with 3 and 4 gets 8.
		if (i == 0) {
			tempH.mp = tempH.maxMp = 0;
		} else {
			tempH.maxMp = tempH.level + party[0].stats[D_DEF] + tempH.stats[D_MAXMP];
			if ((tempH.status & 0x8000) == 0)
				tempH.mp = tempH.maxMp;
		}
	}

	/**
	 * Masks to 0..255 so stat bytes read as unsigned.
	 */
	private int getStatByte(int i, int offset) {
		return getUnit(i).stats[offset] & 0xFF;
	}

	/**
	 * Derives the four values the screens label ATK, ACC, DEF and EVA into shortValues[0] to [3],
	 * each capped at 999. Units 0 and 1 use one set of formulas and every other index another.
	 */
	private void computeStats(int i) {
		final int D_DEF = 2;

		final int D_STR = 0;

		final int D_ESP = 1;

		final int D_SPD = 3;

		final int D_LUK = 4;

		final int D_AGI = 5;
		Header tempH = getUnit(i);
		for (int x = 0; x < 4; x++) {
			tempH.shortValues[x] = 0;
		}
		// player character
		if (i <= 1) {
			// Example for unit 0 at level 1 with stats {4, 4, 3, 12, 6, 6}: ATK 4 + 4 + 12 = 20,
			// ACC 8 / 4 + 4 + 6 = 12, DEF 8 / 2 + 0 + 6 = 10, EVA 7 / 4 + 4 + 1 = 6.
			tempH.shortValues[0] = (short) (getStatByte(i, D_STR) + getStatByte(i, D_STR));
			tempH.shortValues[0] += getStatByte(i, D_SPD);
			tempH.shortValues[1] = (short) ((getStatByte(i, D_STR) + getStatByte(i, D_STR)) / 4);
			tempH.shortValues[1] += getStatByte(i, D_ESP);
			tempH.shortValues[1] += getStatByte(i, D_LUK);
			tempH.shortValues[2] += (short) ((getStatByte(i, D_STR) + getStatByte(i, D_ESP)) / 2);
			tempH.shortValues[2] += tempH.level / 4;
			tempH.shortValues[2] += getStatByte(i, D_AGI);
			tempH.shortValues[3] = (short) ((getStatByte(i, D_DEF) + getStatByte(i, D_STR)) / 4);
			tempH.shortValues[3] += getStatByte(i, D_ESP);
			tempH.shortValues[3] += tempH.level;
			// compute for everyone else
		} else {
			tempH.shortValues[0] = (short) (getStatByte(i, D_STR) + tempH.level);
			tempH.shortValues[1] = (short) ((getStatByte(i, D_DEF) + getStatByte(i, D_STR)) / 4);
			tempH.shortValues[1] += getStatByte(i, D_ESP);
			tempH.shortValues[2] += (short) (getStatByte(i, D_STR) + getStatByte(i, D_DEF));
			tempH.shortValues[3] = (short) ((getStatByte(i, D_STR) + getStatByte(i, D_STR)) / 4);
			tempH.shortValues[3] += getStatByte(i, D_ESP);
			tempH.shortValues[3] += tempH.level / 2;
		}
		if (tempH.shortValues[0] > 999)
			tempH.shortValues[0] = 999;
		if (tempH.shortValues[1] > 999)
			tempH.shortValues[1] = 999;
		if (tempH.shortValues[2] > 999)
			tempH.shortValues[2] = 999;
		if (tempH.shortValues[3] > 999)
			tempH.shortValues[3] = 999;
	}

	/**
	 * Applies attacker i's chosen command to target p. rangeEnd holds the command, 0 attack, 1
	 * skill or summon, 2 Bead or return, 3 guard, and extra the skill id. The branch sets dmg,
	 * then guard and the attacker's status scale it, hp falls, and a unit at 0 hp gets status
	 * 0x8000, shown as Dead.
	 */
	private void resolveAttack(Header i, Header p) {
		final int A_SUCCUBUSSPELL = 4;

		final int A_INCUBUSSPELL = 5;
		int dmg = i.shortValues[0];
		short def = p.shortValues[2];
		attackHit = rollHit(i, p);

		// attack
		if (i.rangeEnd == 0) {
			// Example: ATK 20 against DEF 10 gives (10 + 4) * 20 / 10 = 28. The target's DEF must
			// be nonzero.
			dmg = (dmg / 2 + 4) * dmg / def;
			if (!attackHit) {
				dmg = 0;
			} else {
				// Only party attackers set the shake flag, since actor indexes 7 and up are
				// enemies.
				if (actor < 7) {
					battleOver2 = true;
				}
			}
			autoBattle = false;
			// call a demon into a free party slot
		} else if (i.version == 0 && i.rangeEnd == 1) {
			// The summoned demon goes to slot 0, or to slot 1 when slot 0 is already filled.
			int tempNum = 0;
			if (queueLength() > 0) {
				tempNum = 1;
			}
			partySlots[tempNum] = i.target;
			getUnit(partySlots[tempNum]).hasName = 16384;
			dmg = 0;
			autoBattle = false;
			// skill
		} else if (i.version > 0 && i.rangeEnd == 1) {
			// Skill rows are 7 bytes: byte 2 is the cost taken from mp, byte 4 the power, and
			// bytes 5 and 6 build the value written into the target's status.
			int offset = skillTable[i.extra * 7 + 5] << 8;
			offset += skillTable[i.extra * 7 + 6];
			if (i.extra < 7) {
				byte pwr = skillTable[i.extra * 7 + 4];
				int modifier;
				// Demons scale the power by stats[1], the heroes by stats[2].
				if (i.version >= 2)
					modifier = pwr * i.stats[1];
				else
					modifier = pwr * i.stats[2];
				dmg = dmg * modifier / def;
				i.mp -= skillTable[i.extra * 7 + 2];
				autoBattle = false;
				if (!attackHit) {
					dmg = 0;
				} else {
					if (actor < 7) {
						battleOver2 = true;
					}
					if (i.extra == A_SUCCUBUSSPELL || i.extra == A_INCUBUSSPELL) {
						// point to status effect offset
						p.status = offset;
						autoBattle = true;
					}
				}
			} else if (i.extra == 7 || i.extra == 8) {
				dmg = 0;
				i.mp -= skillTable[i.extra * 7 + 2];
				if (attackHit) {
					if (actor < 7) {
						battleOver2 = true;
					}
					p.status = offset;
					autoBattle = true;
				}
			} else if (i.extra == 9) {
				// Healing needs a target without status 32768 that is a hero or a summoned demon;
				// otherwise nothing happens and no MP is spent.
				if (getUnit(getUnit(actor).target).status != 32768
						&& (getUnit(actor).target < 2
								|| getUnit(getUnit(actor).target).hasName == 16384)) {
					// Heals by party[1]'s stats[0] + stats[1] plus randomInt(7),
					// capped at maxHp.
					party[i.target].hp += party[1].stats[0] + party[1].stats[1];
					party[i.target].hp += randomInt(7);
					i.mp -= skillTable[i.extra * 7 + 2];
					if (party[i.target].hp > party[i.target].maxHp) {
						party[i.target].hp = party[i.target].maxHp;
					}
				}
				dmg = 0;
				autoBattle = false;
			} else if (i.extra == 10) {
				// Heals each hero without status 32768 and each filled summon slot, for a single
				// MP payment.
				i.mp -= skillTable[i.extra * 7 + 2];
				for (int x = 0; x < 2; x++) {
					if (party[x].status != 32768) {
						party[x].hp += party[1].stats[0] + party[1].stats[1];
						party[x].hp += randomInt(7);
						if (party[x].hp > party[x].maxHp) {
							party[x].hp = party[x].maxHp;
						}
					}
				}
				if (partySlots[0] != -1) {
					party[partySlots[0]].hp += party[1].stats[0] + party[1].stats[1];
					party[partySlots[0]].hp += randomInt(7);
					if (party[partySlots[0]].hp > party[partySlots[0]].maxHp) {
						party[partySlots[0]].hp = party[partySlots[0]].maxHp;
					}
				}
				if (partySlots[1] != -1) {
					party[partySlots[1]].hp += party[1].stats[0] + party[1].stats[1];
					party[partySlots[1]].hp += randomInt(7);
					if (party[partySlots[1]].hp > party[partySlots[1]].maxHp) {
						party[partySlots[1]].hp = party[partySlots[1]].maxHp;
					}
				}
				dmg = 0;
				autoBattle = false;
			} else if (i.extra == 11) {
				if (getUnit(getUnit(actor).target).status != 32768
						&& (getUnit(actor).target < 2
								|| getUnit(getUnit(actor).target).hasName == 16384)) {
					i.mp -= skillTable[i.extra * 7 + 2];
					party[i.target].hp = party[i.target].maxHp;
				}
				dmg = 0;
				autoBattle = false;
			} else if (i.extra == 12) {
				// MP is spent only when the target actually had one of the cured states.
				if ((party[i.target].status == 2) || (party[i.target].status == 64)) {
					party[i.target].status = 0;
					i.mp -= skillTable[i.extra * 7 + 2];
				}
				dmg = 0;
				autoBattle = false;
			} else if (i.extra == 13) {
				if ((party[i.target].status == 8192) || (party[i.target].status == 4096)
						|| (party[i.target].status == 4)) {
					party[i.target].status = 0;
					i.mp -= skillTable[i.extra * 7 + 2];
				}
				dmg = 0;
				autoBattle = false;
			} else if (i.extra == 14) {
				dmg = 0;
				// Revives only a target with status 32768, leaving it at 1 hp.
				if (getUnit(i.target).status == 32768) {
					party[i.target].status = 0;
					party[i.target].hp = 1;
					i.mp -= skillTable[i.extra * 7 + 2];
				}
				autoBattle = false;
			} else if (i.extra == 15 || i.extra == 16 || i.extra == 17
					|| i.extra == 18) {
				dmg = 0;
				i.mp -= skillTable[i.extra * 7 + 2];
				if (attackHit) {
					p.status = offset;
					autoBattle = true;
				}
			}
			// item
		} else if (actor < 2 && i.rangeEnd == 2) {
			// A Bead fully restores a hero or summoned demon that is not at status 32768, and is
			// used up only then.
			dmg = 0;
			if (getUnit(getUnit(actor).target).status != 32768
					&& (getUnit(actor).target < 2
							|| getUnit(getUnit(actor).target).hasName == 16384)) {
				beadCount--;
				party[getUnit(actor).target].hp = party[getUnit(actor).target].maxHp;
				party[getUnit(actor).target].mp = party[getUnit(actor).target].maxMp;
				party[getUnit(actor).target].status = 0;
			}
			autoBattle = false;
			// send a called demon back
		} else if ((actor == partySlots[0] || actor == partySlots[1]) && i.rangeEnd == 2) {
			// Returning a summoned demon frees its slot and gives it back stocked status;
			// shiftQueue then moves slot 1 forward.
			int tempNum = 0;
			if (actor == partySlots[0])
				tempNum = 0;
			else
				tempNum = 1;
			getUnit(partySlots[tempNum]).hasName = 32768;
			partySlots[tempNum] = -1;
			shiftQueue();
			dmg = 0;
			autoBattle = false;
		} else {
			dmg = 0;
			autoBattle = false;
		}

		// guard
		if (p.rangeEnd == 3) {
			dmg /= 2;
			if (attackHit && dmg == 0)
				dmg = 1;
		}
		// An attacker with status 4 deals half and one with status 1 a third. A hit never drops to
		// 0, so 2 / 3 still deals 1.
		if (i.status == 4) {
			dmg /= 2;
			if (attackHit && dmg == 0)
				dmg = 1;
		} else if (i.status == 1) {
			dmg /= 3;
			if (attackHit && dmg == 0)
				dmg = 1;
		}
		p.hp -= dmg;
		damageDealt = dmg;
		if (p.hp <= 0) {
			if (hoverIndex >= 7 && p.status == 64) {
				attackGrid[0][0]--;
			}
			p.status = 0x8000;
			p.mp = 0;
			// hp is zero or negative here, so adding it makes damageDealt report only the HP
			// actually removed: a unit with 5 HP hit for 8 ends at -3, and damageDealt becomes 8 -
			// 3 = 5.
			damageDealt += p.hp;
			p.hp = 0;
		}
		// A unit that can no longer act loses its queued command.
		if (!isActive(p.version)) {
			p.rangeEnd = -1;
			p.rangeStart = -1;
		}
	}

	private boolean rollHit(Header i, Header p) {
		int chance = 0;
		if ((p.status == 8192) || (p.status == 4096) || (p.status == 64) || (p.status == 256)) {
			return true;
		} else {
			// Example: EVA 6 against ACC 12 gives chance 10 and threshold 100 >> 5 = 3, so the
			// attack misses only on rolls 0 to 3 of 0 to 254. A chance below 0 always hits.
			chance += p.shortValues[3];
			chance -= i.shortValues[1];
			chance += 16;
			if (chance < 0)
				return true;
			if (randomInt(255) > ((chance * chance) >> 5))
				return true;
		}
		return false;
	}

	private void updateExperience() {
		if (party[0].level < 51) {
			for (int x = 0; x < 2; x++) {
				// The reward scales with enemies defeated, meaning enemyCount minus those
				// still counted in attackGrid row 0. At 5 per enemy with a threshold of 3 and 1
				// left, each gains 10.
				party[x].exp += unitStats[stageIndex * 14 + 6] * (enemyCount - attackGrid[0][0]);
			}
		}
		// Gold uses the same multiplier and is capped at 9999.
		gold += unitStats[stageIndex * 14 + 7] * (enemyCount - attackGrid[0][0]);
		if (gold > 9999)
			gold = 9999;
		// A 20 percent Bead drop, capped at 10. The flag that prints it is not set for stage 61,
		// whose victory goes to the ending before the Bead line would show.
		if (randomInt(10) < 2) {
			beadCount++;
			if (beadCount > 10)
				beadCount = 10;
			if (stageIndex < 61)
				battleOver = true;
		}
		if (party[0].level < 51) {
			// level must be at least 1, since expTable is read at level - 1. At most one level is
			// gained per call, and both party members rise together.
			if (party[0].exp >= expTable[party[0].level - 1]) {
				hasAllies = true;
				party[0].level++;
				party[1].level++;
			}
		}
	}

	// a list is rows of {value, next row}; row 0 holds {count, first row}
	private void resetList(int[][] l) {
		for (int x = 0; x < l.length; x++) {
			l[x][0] = -1;
			l[x][1] = -1;
		}
		l[0][0] = 0;
	}

	/**
	 * Appends value at the tail. Free rows are found as the first row from 1 whose value is -1, so
	 * stored values must not be -1. Example on an empty list: adding 7 uses row 1 and sets row 0
	 * to {1, 1}; adding 8 then finds the tail at row 1, stores 8 in row 2 and links row 1 to it.
	 */
	private void addToList(int[][] l, int value) {
		int x = 0;
		// An empty list reuses row 1 directly.
		if (l[0][0] == 0) {
			l[0][1] = 1;
			l[l[0][1]][0] = value;
		} else {
			while (l[x][1] != -1) {
				x = l[x][1];
			}
			int y = 1;
			while (y < l.length && l[y][0] != -1) {
				y++;
			}
			l[x][1] = y;
			l[y][0] = value;
			l[y][1] = -1;
		}
		l[0][0]++;
	}

	/**
	 * Fills the three battle lists from the current units. battleSlots gets the heroes and summons
	 * not at status 32768, attackGrid the enemies alive, and exitTable every unit isActive
	 * accepts, heroes first, then summons, then enemies. cursor ends at the first actor.
	 */
	private void buildLists() {
		int x = 0;
		resetList(battleSlots);
		resetList(attackGrid);
		resetList(exitTable);

		for (int k = 0; k < 2; k++) {
			if (party[k].hasName == 32768
					&& party[k].status != 32768) {
				addToList(battleSlots, party[k].version);
			}
		}
		if (partySlots[0] != -1
				&& getUnit(partySlots[0]).status != 32768) {
			addToList(battleSlots, partySlots[0]);
		}
		if (partySlots[1] != -1
				&& getUnit(partySlots[1]).status != 32768) {
			addToList(battleSlots, partySlots[1]);
		}

		for (int k = 0; k < 5; k++) {
			if (enemies[k].hasName == 32768
					&& enemies[k].status != 32768) {
				// Enemies are stored as unit indexes 7 + k so getUnit reaches them.
				addToList(attackGrid, k + 7);
			}
		}

		for (int k = 0; k < 9; k++) {
			if (k < 2) {
				if (party[k].hasName == 32768
						&& isActive(k)) {
					addToList(exitTable, party[k].version);
				}
			} else if (k < 4) {
				if (partySlots[k - 2] != -1
						&& isActive(partySlots[k - 2])) {
					addToList(exitTable, partySlots[k - 2]);
				}
			} else if (k >= 4) {
				if (enemies[k - 4].hasName == 32768
						&& isActive(enemies[k - 4].version)) {
					addToList(exitTable, enemies[k - 4].version);
				}
			}
		}
		cursor = exitTable[0][1];
	}

	private void sortOrder() {
		// The lists are rebuilt first, so statuses changed since the last round are reflected in
		// the order.
		buildLists();
		// Orders by stats[1], highest first. Only the values are swapped, so the links stay
		// intact.
		int x = exitTable[0][1];
		while (x != -1) {
			int scan = x;
			int best = scan;
			while (scan != -1) {
				if (getUnit(exitTable[scan][0]).stats[1] > getUnit(exitTable[best][0]).stats[1])
					best = scan;
				scan = exitTable[scan][1];
			}
			int y = exitTable[x][0];
			exitTable[x][0] = exitTable[best][0];
			exitTable[best][0] = y;
			x = exitTable[x][1];
		}
		// Prints the final order to the console.
		x = exitTable[0][1];
		while (x != -1) {
			System.out.println("" + exitTable[x][0]);
			x = exitTable[x][1];
		}
	}

	/**
	 * After an action, unlinks from exitTable the first unit that can no longer act and from
	 * battleSlots the first party unit that is at status 32768 or no longer summoned; each list
	 * loses at most one node per call. x and y trail one node behind, starting at row 0, so the
	 * previous link can be rerouted.
	 */
	private void removeFromLists() {
		int node = exitTable[0][1];
		int y = 0;
		int x = 0;
		int z = 0;
		while (node != -1) {
			if (isActive(exitTable[node][0])) {
				x = node;
				node = exitTable[node][1];
			} else {
				if (hoverIndex >= 7 && exitTable[node][0] >= 7
						&& getUnit(exitTable[node][0]).status == 32768) {
					int inner = attackGrid[0][1];
					while (inner != -1) {
						if (getUnit(attackGrid[inner][0]).status == 32768) {
							attackGrid[z][1] = attackGrid[inner][1];
							attackGrid[inner][0] = -1;
							attackGrid[inner][1] = -1;
							attackGrid[0][0]--;
							break;
						}
						z = inner;
						inner = attackGrid[inner][1];
					}
				}
				exitTable[x][1] = exitTable[node][1];
				exitTable[node][0] = -1;
				exitTable[node][1] = -1;
				exitTable[0][0]--;
				break;
			}
		}

		node = battleSlots[0][1];
		while (node != -1) {
			if (getUnit(battleSlots[node][0]).status != 32768
					&& (battleSlots[node][0] < 2 || getUnit(battleSlots[node][0]).hasName == 16384)) {
				y = node;
				node = battleSlots[node][1];
			} else {
				// If the boss sequence points at the removed node, it moves back to the previous
				// node so the walk continues from there.
				if (encounterIndex == node && battleSlots[encounterIndex][1] != -1) {
					encounterIndex = y;
				}
				battleSlots[y][1] = battleSlots[node][1];
				battleSlots[node][0] = -1;
				battleSlots[node][1] = -1;
				battleSlots[0][0]--;
				break;
			}
		}

		// The turn moves to the next actor here, except while a boss enemy acts; updateState
		// advances the cursor after each party member that boss has hit.
		if (stageIndex < 59 || actor < 7)
			cursor = exitTable[cursor][1];
	}

	/**
	 * Same as buildLists except that exitTable receives only the living enemies, so the round
	 * after a failed talk or escape lets just the enemies act. cursor is not changed here.
	 */
	private void rebuildLists() {
		int x = 0;
		resetList(attackGrid);
		resetList(battleSlots);
		resetList(exitTable);
		for (int k = 0; k < 2; k++) {
			if (party[k].hasName == 32768
					&& party[k].status != 32768) {
				addToList(battleSlots, party[k].version);
			}
		}
		if (partySlots[0] != -1
				&& getUnit(partySlots[0]).status != 32768) {
			addToList(battleSlots, partySlots[0]);
		}
		if (partySlots[1] != -1
				&& getUnit(partySlots[1]).status != 32768) {
			addToList(battleSlots, partySlots[1]);
		}

		for (int k = 0; k < 5; k++) {
			if (enemies[k].hasName == 32768
					&& enemies[k].status != 32768) {
				addToList(attackGrid, k + 7);
			}
		}

		for (int k = 0; k < 5; k++) {
			if (enemies[k].hasName == 32768
					&& enemies[k].status != 32768) {
				addToList(exitTable, enemies[k].version);
			}
		}
	}

	/**
	 * Turns the yes/no answer to a talk question into the next talk step. lastAction holds the
	 * question's step and dialogChoice 0 means yes; rollEncounter's odds fall as more enemies
	 * remain.
	 */
	private void resolveTalkChoice() {
		switch (lastAction) {
		case 1:
			if (dialogChoice == 0) {
				if (rollEncounter())
					battleMode = 3;
				else
					battleMode = 4;
			} else {
				if (rollEncounter()) {
					battleMode = 4;
				} else {
					// Saying no at the first question starts an enemy-only round at once.
					phase = 29;
					rebuildLists();
				}
			}
			break;
		case 2:
			if (dialogChoice == 0) {
				if (rollEncounter())
					battleMode = 5;
				else
					battleMode = 4;
			} else {
				if (rollEncounter())
					battleMode = 3;
				else
					battleMode = 6;
			}
			break;
		case 3:
			if (dialogChoice == 0) {
				if (rollEncounter())
					battleMode = 8;
				else
					battleMode = 4;
			} else {
				if (rollEncounter())
					battleMode = 7;
				else
					battleMode = 4;
			}
			break;
		// Giving a Bead: yes costs one Bead, and with none left the demon becomes angry instead.
		case 9:
			if (dialogChoice == 0) {
				if (rollEncounter()) {
					battleMode = 11;
				} else {
					battleMode = 10;
				}
				if (beadCount > 0) {
					beadCount--;
				} else {
					battleMode = 13;
				}
			} else {
				battleMode = 13;
			}
			break;
		case 12:
			if (dialogChoice == 0) {
				if (rollEncounter()) {
					battleMode = 14;
				} else {
					battleMode = 15;
				}
				if (beadCount > 0) {
					beadCount--;
				} else {
					battleMode = 6;
				}
			} else {
				battleMode = 6;
			}
			break;
		default:
			break;
		}
		dialogChoice = 0;
	}


	/**
	 * Demon indexes that may appear at random on the current floor, read by loadMapData;
	 * tryEncounter picks one uniformly.
	 */
	byte[] enemyList;

	/**
	 * Which command menu is open: 0 and 1 the heroes, 2 and 3 the summons; drawPartyStatus reads
	 * it to decide which command icons to show.
	 */
	byte actorSlot;

	/**
	 * True for a random encounter and false for a fixed one. It decides whether fleeing is
	 * possible and whether markVisited records the battle.
	 */
	boolean gameOver;

	long lastTick;

	/**
	 * バイトペア符号化されたブロックを展開する
	 */
	private byte[] readPacked(DataInputStream stream) {
		byte[] table = new byte[256];
		byte[] altTable = new byte[256];
		byte[] stack = new byte[30];
		byte[] out;

		int t;
		try {
			// Total unpacked length; blocks are decoded until that many bytes are written.
			int outLength = stream.readUnsignedShort();
			out = new byte[outLength];
			int outPos = 0;
			while (outLength > outPos) {

				// Each block starts with its pair table. A count above 127 skips count - 127 codes
				// that stay literal; otherwise count + 1 entries follow, each a left byte plus,
				// when that differs from the code itself, a right byte.
				int run = stream.read();

				// Every block starts from the identity table, in which each code stands for
				// itself.
				for (t = 255; t != -1; t--) {
					table[t] = (byte) t;
				}

				int sym = 0;

				// ペア表の読み込み
				while (true) {

					if (run > 127) {
						sym += (run - 127);
						run = 0;
					}

					if (sym == 256)
						break;

					for (int j = 0; j <= run; j++) {

						table[sym] = stream.readByte();
						if ((byte) sym != table[sym]) {

							altTable[sym] = stream.readByte();
						}

						sym++;
					}

					if (sym == 256)
						break;

					run = stream.read();

				}
				// Number of packed bytes in this block.
				int pending = stream.readUnsignedShort();

				int sp = 0;

				// スタックを使ってペアを展開
				while (true) {
					byte code;
					if (sp != 0) {

						sp--;
						code = stack[sp];
					} else {
						int remaining = pending;
						pending = remaining - 1;
						if (remaining == 0) {

							break;
						}
						code = stream.readByte();

					}

					// A code equal to its table entry is a literal. A pair pushes its right byte,
					// then its left byte, so the left one is expanded next: if code 0x80 maps to
					// 'a' and 'b', popping yields 'a' then 'b'. The 30-byte stack bounds how
					// deeply pairs may nest.
					if ((code & 0xFF) == (table[code & 0xFF] & 0xFF)) {
						out[outPos++] = code;
					} else {
						stack[sp++] = altTable[code & 0xFF];
						stack[sp++] = table[code & 0xFF];
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any read error yields null, and the caller's own catch handles the failure.
			out = null;
		}
		return out;
	}

	/**
	 * Loads one floor in three parts: the packed wall data, the tile codes for mapData from the
	 * world's event file, and the list of demons that may appear at random. Each part catches its
	 * own errors, so a failure in one does not stop the others.
	 */
	private void loadMapData() {

		int pos = 0;

		try {
			DataInputStream stream = new DataInputStream(
					GameCanvas.this.getClass().getResourceAsStream(
							"/map/d1_00" + worldId + "_" + floorNum + "f.dat"));

			byte[] packed = readPacked(stream);

			// Header: a big-endian int total size, then width and height bytes; the remaining size
			// - 6 bytes are the wall bytes, one per square.
			int size = ((packed[pos + 0] << 24) & 0xFF000000) + ((packed[pos + 1] << 16) & 0x00FF0000) + ((packed[pos + 2] << 8) & 0x0000FF00) + ((packed[pos + 3] << 0) & 0x000000FF);
			pos += 4;
			eventScript = new byte[size];
			mapWidth = packed[pos] & 0xFF;
			pos++;
			mapHeight = packed[pos] & 0xFF;
			pos++;
			size -= 6;
			// mapData gets one byte per wall byte, that is one per map square.
			mapData = new byte[size];
			for (int k = 0; k < size; k++) {
				eventScript[k] = packed[pos];
				pos++;
			}
			packed = null;
			stream.close();

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		/************ イベント配置の読み込み ************/
		try {
			DataInputStream data;
			int offset = 0;
			int k = 0;
			int evtFile = worldId + 1;

			final short d[][] = new short[][] {

			new short[] { 0, 34, 59, 90, 112, 137, 165, 193 },

					new short[] { 0, 34, 119, 147 }, new short[] { 0, 25, 110, 126, 136, 170, 189, 199 }, };

			// World 0 numbers its offsets from floor 8 downwards, so floor 8 uses d[0][0]; the
			// other worlds start at floor 1.
			if (worldId == 0) {
				offset = d[0][8 - floorNum];
			} else {
				offset = d[worldId][floorNum - 1];
			}

			data = new DataInputStream(GameCanvas.this.getClass().getResourceAsStream("/event/event0" + evtFile + ".dat"));

			data.skip(offset);

			int saveEvent = data.readInt();
			byte[] writeEvent = new byte[saveEvent];
			for (k = 0; k < writeEvent.length; k++) {
				writeEvent[k] = data.readByte();
			}
			// World 2 floor 7 starts with every square at tile 6, the others at 0.
			if (worldId == 2 && floorNum == 7) {
				for (k = 0; k < mapData.length; k++) {
					mapData[k] = 6;
				}
			} else {
				for (k = 0; k < mapData.length; k++) {
					mapData[k] = 0;
				}
			}

			// (x, y, 値) の3バイト組
			for (k = 0; k < saveEvent / 3; k++) {
				byte x = writeEvent[3 * k];
				byte y = writeEvent[3 * k + 1];
				// Example: the triple (3, 2, 11) on a floor 8 wide writes 11 into mapData[2 * 8 +
				// 3], that is mapData[19].
				int z = y * mapWidth + x;
				mapData[z] = writeEvent[3 * k + 2];
			}

			data.close();

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		/****************** 敵リストの読み込み ******************/

		if (worldId == 0 && floorNum == 8) {
			// このフロアには敵リストがない
		} else {
			try {
				DataInputStream data;
				int offset = 0;

				final short fl[][] = new short[][] {

				new short[] { 0, 8, 17, 26, 36, 49, 63 },

						new short[] { 0, 11, 30, 49 }, new short[] { 0, 9, 21, 36, 54, 70, 86, 102 }, };

				data = new DataInputStream(GameCanvas.this.getClass().getResourceAsStream(
						"/event/enemylist0" + (worldId + 1) + ".dat"));

				if (worldId == 0) {
					// Here world 0 counts from floor 7 downwards, since floor 8 has no list.
					offset = fl[0][7 - floorNum];
				} else {
					offset = fl[worldId][floorNum - 1];
				}
				data.skip(offset);

				int enemysize = data.readInt();
				enemyList = new byte[enemysize];
				for (int i5 = 0; i5 < enemyList.length; i5++) {
					enemyList[i5] = data.readByte();

				}

				data.close();

				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 敵データ読み込み
	 */
	private void loadEnemyData() {
		try {
			DataInputStream loop = new DataInputStream(GameCanvas.this.getClass().getResourceAsStream(
					"/event/enemydata.dat"));
			// The file is an int count followed by that many shorts, 14 per demon.
			int unitCount = loop.readInt();
			unitStats = new short[unitCount];
			for (int ii = 0; ii < unitStats.length; ii++) {
				unitStats[ii] = loop.readShort();
			}
			loop.close();

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 有効/無効枠読み込み
	 */
	private void loadToggleList() {
		try {
			DataInputStream loop = new DataInputStream(GameCanvas.this.getClass().getResourceAsStream(
					"/event/togelist.dat"));
			// A fixed 17 * 17 = 289 bytes, read as the triangular fusion table.
			enemyFlags = new byte[(16 + 1) * (16 + 1)];
			loop.readFully(enemyFlags);
			loop.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * セーブ処理
	 */
	boolean saveGame() {

		// Record layout: sixteen big-endian ints at bytes 0 to 63, 91 flag bytes from byte 70, 90
		// bytes per party unit from byte 200, and the visited bits from byte 1100. The record is
		// 2000 bytes long.
		byte[] bytes = new byte[2000];

		// step 1: 数値データ

		final int EVENT_COUNT = 16;

		int res = 0;

		for (int i = 0; i < EVENT_COUNT; i++) {

			if (i == 0)
				res = worldId;
			else if (i == 1)
				res = floorNum;
			else if (i == 2)
				res = playerX;
			else if (i == 3)
				res = playerY;
			else if (i == 4)
				res = fadeLevel;
			else if (i == 5)
				res = prevY;
			else if (i == 6)
				res = keyLatch;
			else if (i == 7)
				res = keyCount;
			else if (i == 8)
				res = facing;
			else if (i == 9)
				res = phase;
			else if (i == 10)
				res = returnPhase;
			else if (i == 11)
				res = beadCount;
			else if (i == 12)
				res = gold;
			else if (i == 13)
				res = score;
			else if (i == 14)
				res = partySlots[0];
			else if (i == 15)
				res = partySlots[1];

			// Big-endian: gold 1000 is written as 0, 0, 3, 232.
			bytes[i * 4 + 0] = (byte) (res >> 24);
			bytes[i * 4 + 1] = (byte) (res >> 16);
			bytes[i * 4 + 2] = (byte) (res >> 8);
			bytes[i * 4 + 3] = (byte) (res >> 0);

		}

		// step 2: フラグデータ

		final int BOOL_COUNT = 91;

		boolean fl = false;

		for (int i = 0; i < BOOL_COUNT; i++) {

			if (i == 0)
				fl = campaignWon;
			else if (i == 1)
				fl = flagSwitchB;
			else if (i == 2)
				fl = chestAOpened;
			else if (i == 3)
				fl = chestBOpened;
			else if (i == 4)
				fl = flagD;
			else if (i == 5)
				fl = fusionReady;
			else if (i == 6)
				fl = gateLocked;
			else if (i != 7) {
				// 7番は前の値のまま書き込まれる
				if (i < 19)
					fl = charRecruited[i - 8];
				else if (i < 81)
					fl = flagSet[i - 19];
				else
					fl = itemTaken[i - 81];
			}

			// Flag order: indexes 0 to 6 are the named flags, 8 to 18 charRecruited, 19 to 80
			// flagSet and 81 to 90 itemTaken.
			if (fl)
				bytes[EVENT_COUNT * 4 + 6 + i] = 1;
			else
				bytes[EVENT_COUNT * 4 + 6 + i] = 0;
		}

		// step 3: キャラクタデータ

		for (int i = 0; i < 7; i++) {
			// Empty demon slots are skipped and keep zero bytes.
			if (i < 2 || party[i].hasName != 0)
				System.arraycopy(party[i].toBytes(), 0, bytes,
						200 + i * 90, 90);
		}

		// step 4: マップデータ

		int ofs = 0;
		for (int y = 0; y < visitedCells.length; y++) {
			for (int x = 0; x < visitedCells[y].length; x++) {
				for (int z = 0; z < visitedCells[y][x].length; z++) {

					bytes[1100 + ofs] = visitedCells[y][x][z];
					ofs++;

				}
			}
		}
		RecordStore rs = null;
		try {
			// The store is created on the first save; record 1 is added then and overwritten
			// afterwards.
			rs = RecordStore.openRecordStore("mega", true);
			final int nr = rs.getNumRecords();
			if (nr == -1)
				return false;
			else if (nr == 0)
				rs.addRecord(bytes, 0, bytes.length);
			else
				rs.setRecord(1, bytes, 0, bytes.length);
			rs.closeRecordStore();
			return true;
		} catch (RecordStoreException ex) {
			try {
				rs.closeRecordStore();
			} catch (Exception ignore) {
			}
			return false;
		}
	}

	boolean hasSave() {
		int nr = 0;
		// Opening without create throws when no store exists, which leaves nr at 0 and reports no
		// save.
		try {
			RecordStore rs = RecordStore.openRecordStore("mega", false);
			nr = rs.getNumRecords();
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
		return nr > 0 ? true : false;
	}

	/**
	 * ロード処理
	 */
	boolean loadGame() {
		// Reads record 1 back with the same layout as saveGame and restarts the saved floor
		// through startTalk. visitedCells must already be allocated by resetState, since its shape
		// decides how many bytes are read. Any exception returns false, possibly after some fields
		// were already overwritten.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("mega", false);
			if (rs.getNumRecords() == -1) {
				rs.closeRecordStore();
				return false;
			} else {
				byte[] data = rs.getRecord(1);
				rs.closeRecordStore();

				final int EVENT_COUNT = 16;
				int res = 0;
				for (int i = 0; i < EVENT_COUNT; i++) {
					res = 0;
					res = (data[i * 4] << 24 & 0xFF000000)
							+ (data[i * 4 + 1] << 16 & 0x00FF0000)
							+ (data[i * 4 + 2] << 8 & 0x0000FF00)
							+ (data[i * 4 + 3] << 0 & 0x000000FF);

					if (i == 0)
						worldId = res;
					else if (i == 1)
						floorNum = res;
					else if (i == 2)
						playerX = res;
					else if (i == 3)
						playerY = res;
					else if (i == 4)
						fadeLevel = res;
					else if (i == 5)
						prevY = res;
					else if (i == 6)
						keyLatch = res;
					else if (i == 7)
						keyCount = res;
					else if (i == 8)
						facing = res;
					else if (i == 9)
						phase = res;
					else if (i == 10)
						returnPhase = res;
					else if (i == 11)
						beadCount = res;
					else if (i == 12)
						gold = res;
					else if (i == 13)
						score = res;
					else if (i == 14)
						partySlots[0] = res;
					else if (i == 15)
						partySlots[1] = res;
				}

				final int BOOL_COUNT = 91;
				boolean fl = false;
				for (int i = 0; i < BOOL_COUNT; i++) {
					if (data[i + (EVENT_COUNT * 4 + 6)] == 0)
						fl = false;
					else
						fl = true;

					if (i == 0)
						campaignWon = fl;
					else if (i == 1)
						flagSwitchB = fl;
					else if (i == 2)
						chestAOpened = fl;
					else if (i == 3)
						chestBOpened = fl;
					else if (i == 4)
						flagD = fl;
					else if (i == 5)
						fusionReady = fl;
					else if (i == 6)
						gateLocked = fl;
					else if (i != 7) {
						if (i < 19)
							charRecruited[i - 8] = fl;
						else if (i < 81)
							flagSet[i - 19] = fl;
						else
							itemTaken[i - 81] = fl;
					}
				}

				final byte buf[] = new byte[90];
				for (int i = 0; i < 7; i++) {

					System.arraycopy(data, 200 + i * 90, buf, 0, 90);
					// All seven unit records are read back, whether or not the slot held a demon
					// when saved.
					party[i].fromBytes(buf);
				}
				int ofs = 0;
				for (int y = 0; y < visitedCells.length; y++) {
					for (int x = 0; x < visitedCells[y].length; x++) {
						for (int z = 0; z < visitedCells[y][x].length; z++) {
							visitedCells[y][x][z] = data[1100 + ofs];
							ofs++;
						}
					}
				}

				startTalk(playerX, playerY, 
						worldId, floorNum, facing);

			}

		} catch (Exception ex1) {
			try {
				rs.closeRecordStore();
			} catch (Exception ignore) {
			}
			return false;
		}
		// Cursors are reset after the position is restored.
		cellX = 0;
		animFrame = 0;
		counterHits = 0;

		return true;
	}

	// 値→段階(0～9)
	int toBand(int level) {
		// Example: demon index 12 falls in the 10 to 14 range and gets band 3, so raceNames[3] is
		// shown.
		if (level <= 2)
			return 0;
		else if (level <= 5)
			return 1;
		else if (level <= 9)
			return 2;
		else if (level <= 14)
			return 3;
		else if (level <= 19)
			return 4;
		else if (level <= 28)
			return 5;
		else if (level <= 40)
			return 6;
		else if (level <= 51)
			return 7;
		else if (level <= 58)
			return 8;
		return 9;
	}

	// 値→区分(0～2)
	int zoneOf(int band) {
		// Example: index 20 gives 1 and index 59 gives 2; updateBattleMode offers recruiting only
		// in zones 0 and 1.
		if (band <= 9)
			return 0;
		else if (band <= 28)
			return 1;
		return 2;
	}

	// ビットマスク→インデックス(0～9)
	int maskToIndex(int mask) {
		// Only exact values map to their own entry; a combination of bits or an unlisted value
		// gives 9.
		if (mask == 0)
			return 0;
		else if (mask == 32768)
			return 1;
		else if (mask == 8192)
			return 2;
		else if (mask == 4096)
			return 3;
		else if (mask == 256)
			return 4;
		else if (mask == 80)
			return 5;
		else if (mask == 64)
			return 6;
		else if (mask == 4)
			return 7;
		else if (mask == 2)
			return 8;
		return 9;
	}

	// 組み合わせ→インデックス(0～5)、該当なしは-1
	int comboIndex(int country, int elem) {
		if (country == 0x0001 && elem == 0x0005)
			return 0;
		if (country == 0x0004 && elem == 0x0005)
			return 1;
		if (country == 0x0001 && elem == 0x0003)
			return 2;
		if (country == 0x0001 && elem == 0x0004)
			return 3;
		if (country == 0x0003 && elem == 0x0005)
			return 4;
		if (country == 0x0003 && elem == 0x0004)
			return 5;
		return -1;
	}

	/**
	 * 文字列を指定幅で折り返して行に分ける
	 */
	private Vector wrapText(String text, final int widthpx,
			final String Special_DontBreakBeforeTheseCharcter) {
		Vector ret = new Vector();
		Font nowfont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		// Length of the previous line, used as the starting guess for the next one.
		int textlen = 1;

		try {

			while (true) {

				int index = -1;

				int stringwidthpx = -1;
				index = text.indexOf("\n");
				// A line feed ends the line when the text before it fits; a line feed at position
				// 0 is not used here.
				if (index > 0)
					stringwidthpx = nowfont.stringWidth(text.substring(0, index));
				// 改行までが幅に収まらないときは改行を使わない
				if (index > 0 && stringwidthpx >= widthpx)
					index = -1;
				if (index == -1) {
					if (textlen > text.length()) {
						index = text.length();
					} else {
						index = textlen;
						stringwidthpx = nowfont.stringWidth(text.substring(0, index));
						// 前の行の長さから幅に合わせて増減する
						final short inc_dec = (stringwidthpx > widthpx) ? (short) -1
								: (short) 1;

						if (index < text.length()) {
							while (true) {
								// Stops at the longest prefix that fits: with a 120-pixel limit,
								// if 20 characters measure 118 and 21 measure 123, the line is 20
								// characters long. It also stops at the end of the text.
								if (nowfont.stringWidth(text.substring(0, index)) <= widthpx
										&& nowfont.stringWidth(text
												.substring(0, index + 1)) > widthpx)
									break;
								index += inc_dec;
								if (index == text.length())
									break;
							}
						}
					}
				}

				// 行頭に来てはいけない文字は前の行に含める
				if (!Special_DontBreakBeforeTheseCharcter.equals("")
						&& index < text.length()) {
					final String z = text.substring(index, index + 1);
					if (Special_DontBreakBeforeTheseCharcter.indexOf(z) != -1) {
						index++;
					}
				}

				textlen = index;
				ret.addElement(text.substring(0, index));

				if (index == text.length())
					break;
				text = text.substring(index);
				final String z = text.substring(0, 1);
				// The line feed that ended the line is dropped from the rest.
				if (z.equals("\n"))
					text = text.substring(1);

			}
		} catch (Exception ex) {
		}
		// An error, such as a substring past the end, ends the loop and returns the lines found so
		// far.
		return ret;
	}

	/**
	 * マップのイベント値が指定値と一致するか調べる。負の指定値は任意の負の値と一致する
	 */
	private int matchTile(int visualId, int prevId) {
		if (visualId == -1)
			return -1;
		// Fixed battles are stored as negative tiles: with mapData -5, matchTile(i, -1) returns 5,
		// which enterTile uses as the demon index.
		if (prevId < 0 && mapData[visualId] < 0)
			return mapData[visualId] * (-1);
		else if (mapData[visualId] == prevId)
			return prevId;
		else
			return -1;
	}

	/**
	 * Puts the player back on the previous square facing the other way; leaving the shop uses this
	 * so the shop tile is not entered again at once.
	 */
	private void turnBack() {
		playerX = fadeLevel;
		playerY = prevY;
		facing = (facing + 2) % 4;
		screenState = 1;
		updateView(facing, 0);
		return;
	}

	private int findEventIndex(int worldId, int floorNum, int x, int y) {
		// ワールド別の開始位置
		final byte startMap[] = new byte[] { 0, 19, 27 };
		// startMap holds the first tileData row of each world, and the result is counted from it,
		// so it indexes that world's message list. The loop stops at the first row of a later
		// world.
		for (int i = startMap[worldId]; i < tileData.length; i++) {
			if (tileData[i][0] > worldId)
				return -1;
			if (tileData[i][0] == worldId && tileData[i][1] == floorNum
					&& tileData[i][2] == x && tileData[i][3] == y) {

				// Once the gate is unlocked, this one square of world 0 floor 8 gets the next
				// message instead.
				if (worldId == 0 && tileData[i][1] == 8 && tileData[i][2] == 3
						&& tileData[i][3] == 2 && gateLocked == false)
					return i + 1 - startMap[worldId];
				else
					return i - startMap[worldId];
			}
		}
		return -1;
	}

	private int findItemIndex(int worldId, int floorNum, int x, int y) {
		final int startMap[] = new int[] { 0, 6, 10 };
		for (int i = startMap[worldId]; i < 11 + 33; i++) {

			if (fusionResults[i * 4 + 0] == worldId
					&& fusionResults[i * 4 + 1] == floorNum
					&& fusionResults[i * 4 + 2] == x
					&& fusionResults[i * 4 + 3] == y) {

				return i;

			}
		}
		return -1;
	}

	private int findCodeIndex(int worldId, int floorNum, int x, int y) {
		final int startMap[] = new int[] { 0, 5, 9 };
		for (int i = startMap[worldId]; i < 40; i++) {

			if (codeTable[i * 4 + 0] == worldId
					&& codeTable[i * 4 + 1] == floorNum
					&& codeTable[i * 4 + 2] == x
					&& codeTable[i * 4 + 3] == y) {
				return i;
			}
		}
		return -1;
	}

	private void markVisited() {
		// gameOver is set only for random encounters, so only a fixed battle's row is recorded.
		if (gameOver)
			return;
		final int index = findCodeIndex(worldId, floorNum, playerX, playerY);

		if (index != -1 && !itemTaken[index]) {

			{
				itemTaken[index] = true;
			}

		}
	}

  int slotIndex;
  int memberCount;
  boolean escape;

  /**
   * Images of the shop screen, loaded when tile 11 is entered and dropped when the shop closes.
   */
  Image arrowImg;

  Image cursorImg;

  Image barImg;
  /**
   * Floors offered by the elevator menu, with 0 for the Rtrn entry at the end.
   */
  byte[] floors;

  // Handles the tile the player is standing on
  private void enterTile() {
    int i = 0;
    // Dispatches on the tile code under the player. Most branches first return when keyLatch and
    // keyCount still equal the position, meaning the player did not move this frame, so their
    // event starts once per arrival; the shop, exit door, boss door and gate door tests run on
    // every frame instead.
    int currentTile = playerY * mapWidth + playerX;

    if (matchTile(currentTile, 11) != -1) {
      // Tile 11 opens the shop screen at its greeting.
      arrowImg = loadImage("bg1");
      cursorImg = loadImage("npc3");
      screenState = 3;
      phase = 0;
      // tiles [19]
    } else if (matchTile(currentTile, 19) != -1) {
      if (keyLatch == playerX && keyCount == playerY) {
        return;
      }
      barImg = loadImage("char");
      // Show text dialog
      screenState = 4;

      i = findEventIndex(worldId, floorNum, playerX, playerY);
      messages2.removeAllElements();

      if (i != -1) {
        messages2 = wrapText(messages[i], 160, "。，");
      }

      inputDelay = 0;
      // tiles [29]
    } else if (matchTile(currentTile, 29) != -1) {
      if (keyLatch == playerX && keyCount == playerY) {
        return;
      }
      // The gate speaks only when approached facing south.
      if (facing != 2) {
        return;
      }
      background = loadImage("gate");
      screenState = 5;
      i = findEventIndex(worldId, floorNum, playerX, playerY);
      messages2.removeAllElements();
      if (i != -1) {
        messages2 = wrapText(messages[i], 160, "。，");
      }
      inputDelay = 0;
      gateLocked = false;
      // tiles [1, 2]
    } else if (matchTile(currentTile, 2) != -1 ||
               matchTile(currentTile, 1) != -1) {
      if (keyLatch == playerX && keyCount == playerY) {
        return;
      }
      if (matchTile(currentTile, 2) != -1) {
        canMove = true;
      } else {
        canMove = false;
      }

      screenState = 6;
      blinkPhase = 0;
      // tiles [9]
    } else if (matchTile(currentTile, 9) != -1) {
      if (keyLatch == playerX && keyCount == playerY) {
        return;
      }
      cursorPos[0] = 0;
      int slot = 0;
      cursorPos[1] = 2;
      // Only world 2 floor 2 searches the table; elsewhere row 0 is used, so the destination is
      // enemyStats[0][2] and [0][3], that is (7, 7).
      if (worldId == 2 && floorNum == 2) {
        for(int j = 1; j < enemyStats.length; j++) {
          if (enemyStats[j][slot] == playerX &&
              enemyStats[j][slot + 1] == playerY) {
            cursorPos[0] = j;
            break;
          }
        }
      }
      screenState = 21;

      // tiles [28]
    } else if (matchTile(currentTile, 28) != -1) {
      if (keyLatch == playerX && keyCount == playerY) {
        return;
      }
      screenState = 22;
      // tiles [4]
    } else if (matchTile(currentTile, 4) != -1) {
      int slot = 0;
      // The exit door works only when facing a fixed direction: east in world 0, west or east in
      // world 1 depending on which edge the player stands on, and west in world 2. The forward key
      // must also be held.
      if (worldId == 0) {
        slot = 1;
      } else if (worldId == 1) {
        if (playerX == 0) {
          slot = 3;
        } else {
          if (playerX == 7) {
            slot = 1;
          }
        }
      } else if (worldId == 2) {
        slot = 3;
      }

      if (facing != slot) {
        return;
      }

      if (!actionReady[0]) {
        return;
      } else {
        screenState = 20;
      }
      // tiles [20]
    } else if (matchTile(currentTile, 20) != -1) {
      if (keyLatch == playerX && keyCount == playerY) {
        return;
      }

      buttonImg = loadImage("ibox");
      screenState = 7;
      itemIndex = findItemIndex(worldId, floorNum, playerX, playerY);
      if (itemIndex != -1) {
        if (charRecruited[itemIndex]) {
          chestOpened = true;
        }
      }
      // tiles [-1]
    } else if (matchTile(currentTile, -1) != -1) {
      if (keyLatch == playerX && keyCount == playerY) {
        return;
      }

      i = findCodeIndex(worldId, floorNum, playerX, playerY);

      if (i != -1 && itemTaken[i] == true) {
        return;
      }
      // battleActive stays false while the battle loads, which keeps the automap key from opening
      // during setup.
      battleActive = false;
      stageIndex = matchTile(currentTile, -1);
      // A fixed battle has one enemy, whose demon index is the tile's magnitude.
      enemyCount = 1;
      attackGrid[0][0] = enemyCount;
      loadBattle(stageIndex);
      mapLayers = loadDrawPositions(stageIndex);
      canSave = true;
      gameOver = false;
      playSound(2);
      screenState = 8;
      battleActive = true;
      // tiles [3]
    } else if (matchTile(currentTile, 3) != -1) {
      if (keyLatch == playerX && keyCount == playerY) {
        return;
      }
      // Collect the other floors that can be selected
      if (worldId == 0) {
        // Example for world 0 on floor 3: the list is 8, 6, 5, 4, 2, 1, then 0 for Rtrn. Floor 7
        // never appears in world 0's list.
        i = 0;
        floors = new byte[7];
        for(int j = 8; j >= 1; j --) {
          if (j != 7 && j != floorNum) {
            floors[i++] = (byte) j;
          }
        }
        floors[6] = 0;
      } else {
        i = 0;
        floors = new byte[4];
        for(int j = 4; j >= 1; j --) {
          if (j != floorNum) {
            floors[i++] = (byte) j;
          }
        }
        floors[3] = 0;
      }

      scrollTop = 0;
      listEnd = scrollTop + 3;
      cellX = 0;

      screenState = 12;
      // tiles [25]
    } else if (matchTile(currentTile, 25) != -1) {
      blocked = false;
      // The boss door needs the facing from partyTemplates; once a world's first flag is set, the
      // door stays shut unless its second flag is also set.
      if (facing != partyTemplates[worldId][floorNum - 1]) {
        blocked = true;
        return;
      }
      if (worldId == 0) {
        if (campaignWon) {
          if (!flagD) {
            blocked = true;
          }
        }
      } else if (worldId == 1) {
        if (flagSwitchB) {
          if (!fusionReady) {
            blocked = true;
          }
        }
      }

      if (blocked) {
        return;
      }

      if (facing != partyTemplates[worldId][floorNum - 1]) {
        return;
      }
      if (!actionReady[0]) {
        return;
      }

      // Start dialog
      screenState = 11;

      int messageIndex = 0;
      if (worldId == 0) {
        // The second message is used once the world's second flag is set.
        messageIndex = flagD ? 1 : 0;
      } else if (worldId == 1) {
        messageIndex = fusionReady ? 1 : 0;
      }

      messages2.removeAllElements();
      messages2 = wrapText(messages[messageIndex], 160, "。，");
      inputDelay = 0;
      // tiles [22]
    } else if (matchTile(currentTile, 22) != -1) {
      blocked = false;
      // Requires a door value (2) in the wall ahead, and works only until flagSwitchB is set.
      if (cells[5][4].slots[0] != 2) {
        blocked = true;
        return;
      }

      if (flagSwitchB) {
        blocked = true;
      }
      if (blocked == true) {
        return;
      }

      if (cells[5][4].slots[0] != 2) {
        return;
      }
      if (!actionReady[0]) {
        return;
      }
      // Start dialog
      screenState = 15;

      int messageIndex = 0;
      messages2.removeAllElements();
      messages2 = wrapText(messages[messageIndex], 160, "。，");
      inputDelay = 0;
      // tiles [5]
    } else if (matchTile(currentTile, 5) != -1) {
      if (keyLatch == playerX && keyCount == playerY) {
        return;
      }
      for(int j = 0; j < 3; j++) {
        int slot;
        if (j < 2) {
          slot = j;
        } else {
          slot = partySlots[0];
        }
        if (slot == -1) {
          break;
        }
        // Each step here takes hp * 2000 / 100 / 100, in effect a fifth of hp under
        // integer division: 37 loses 7, and 4 loses 0, raised to 1. A unit at zero or below gets
        // status 32768, which isActive and isAlive treat as out.
        int damage = getUnit(slot).hp * 2000 / 100 / 100;
        if (damage <= 0) {
          damage = 1;
        }
        getUnit(slot).hp -= damage;
        if (getUnit(slot).hp <= 0) {
          getUnit(slot).status = 32768;
        }
      }
      screenState = 16;
      return;
      // tiles [23]
    } else if (matchTile(currentTile, 23) != -1) {
      if (keyLatch == playerX && keyCount == playerY) {
        return;
      }
      if (chestAOpened) {
        return;
      }
      buttonImg = loadImage("ibox");
      screenState = 25;
      // tiles [24]
    } else if (matchTile(currentTile, 24) != -1) {
      if (keyLatch == playerX && keyCount == playerY) {
        return;
      }
      if (chestBOpened) {
        return;
      }
      buttonImg = loadImage("ibox");
      screenState = 26;
    } else {
      tryEncounter();
    }
  }

  /**
   * Sets the animation kind for a party actor's command, then the enemy it aims at. A skill whose
   * power byte is not 1 plays the spell animation; skills 7 and 8 play kind 5 and other power-1
   * skills kind 4. Commands 2 and 3 and unit 0's summon have no attack animation.
   */
  private void chooseTarget(Header unit) {
    int index = 0;
    int targetCount = 0;

    if (actor > 0 && unit.rangeEnd == 1) {
      int extraValue = unit.extra;
      if (skillTable[7 * extraValue + 4] != 1) {
        actionTarget = 1;
      } else {
        if (unit.extra == 7 || unit.extra == 8) {
          actionTarget = 5;
        } else {
          actionTarget = 4;
        }
      }
    } else if (unit.rangeEnd == 0) {
      actionTarget = 0;
    } else if (unit.rangeEnd == 2 || unit.rangeEnd == 3 ||
               (actor == 0 && unit.rangeEnd == 1)) {
      actionTarget = 4;
    }

    // A new target is drawn only at the start of a battle (canSave) or when the current one has
    // status 32768.
    if (canSave || getUnit(battleSpeed).status ==
                       32768) {

      // Walks r links from the head: with three enemies and r = 2, the third listed enemy is
      // chosen.
      int r = randomInt(attackGrid[0][0]);

      int k = attackGrid[0][1];
      for(; targetCount < r; targetCount++) {
        if (attackGrid[k][1] == -1) {
          break;
        }
        k = attackGrid[k][1];
      }

      battleSpeed = attackGrid[k][0];
      canSave = false;
    }
    hoverIndex = battleSpeed;
  }

  /**
   * Enemy turn: picks a random usable skill, decides between it and a plain attack, and picks a
   * party target. Skills whose skillTable column 0 is 17 are never chosen, and in the two sealed
   * boss fights the sealed skill is left out too.
   */
  private void chooseAction(Header unit) {
    int index = 0;
    int count = 0;
    int validCount = 0;

    // skills is read until -1, so the list must contain that terminator.
    int target = unit.skills[0];

    if (target != -1) {
      while (unit.skills[count] != -1) {
        if (stageIndex == 60 && chestAOpened) {
          if (count == 0) {
            count++;
            continue;
          }
        }
        if (stageIndex == 61 && chestBOpened) {
          if (count == 1) {
            count++;
            continue;
          }
        }
        if (skillTable[7 * unit.skills[count]] == 17) {
          count++;
          continue;
        }
        validCount++;
        count++;
      }

      // The first pass counted the usable skills; this pass collects them.
      int[] validTargets = new int[validCount];
      count = 0;
      validCount = 0;

      while (unit.skills[count] != -1) {
        if (stageIndex == 60 && chestAOpened) {
          if (count == 0) {
            count++;
            continue;
          }
        }
        if (stageIndex == 61 && chestBOpened) {
          if (count == 1) {
            count++;
            continue;
          }
        }
        if (skillTable[7 * unit.skills[count]] == 17) {
          count++;
          continue;
        }
        validTargets[validCount] = unit.skills[count];
        count++;
        validCount++;
      }
      if (validTargets.length == 1) {
        target = validTargets[0];
      } else {
        int randomIndex = randomInt(validTargets.length);
        target = validTargets[randomIndex];
      }
    }

    if (unit.mp > 0 && target != -1) {

      // A unit with status 2 never takes action 2.
      if (unit.status != 2) {
        // 50/50
        if (randomInt(10) < 5) {
          actionTarget = 2;
          unit.rangeEnd = 1;
          unit.extra = target;
        } else {
          actionTarget = 3;
          unit.rangeEnd = 0;
        }
      } else {
        actionTarget = 3;
        unit.rangeEnd = 0;
      }
    } else {
      actionTarget = 3;
      unit.rangeEnd = 0;
    }

    // Stages 60 and 61 override the random choice with action 2 on a fixed skills entry until
    // their chest flag is set.
    if (stageIndex == 60) {
      if (chestAOpened == false) {
        actionTarget = 2;
        unit.rangeEnd = 1;
        unit.extra = unit.skills[0];

      }
    } else if (stageIndex == 61) {
      if (chestBOpened == false) {
        actionTarget = 2;
        unit.rangeEnd = 1;
        unit.extra = unit.skills[1];

      }
    }

    // The target is a random party unit from battleSlots.
    int r = randomInt(battleSlots[0][0]);

    int k = battleSlots[0][1];
    for(int j = 0; j < r; j++) {
      if (battleSlots[k][1] == -1) {
        break;
      }
      k = battleSlots[k][1];
    }

    hoverIndex = battleSlots[k][0];


    // Boss stages begin at the first party unit; updateState then moves through battleSlots so the
    // boss acts against each one in turn.
    if (stageIndex >= 59) {
      encounterIndex = battleSlots[0][1];
      hoverIndex = battleSlots[encounterIndex][0];
    }
  }

  /**
   * Units with any of these exact status values cannot act and are left out of the turn order.
   */
  private boolean isActive(int i) {
    Header unit = getUnit(i);
    return !(
        unit.status == 8192 || unit.status == 4096 || unit.status == 64 ||
        unit.status == 32768 || unit.status == 256 || unit.status == 80);
  }

  /**
   * Party-only test used by the command menus; statuses 256 and 80 still count as able to choose a
   * command here.
   */
  private boolean isAlive(int i) {
    return !(
        party[i].status == 8192 || party[i].status == 4096 ||
        party[i].status == 64 || party[i].status == 32768);
  }

  /**
   * Runs after every unit has acted. Statuses 256 and 80 end, and status 64 ends with a 50 percent
   * chance, for the heroes, the summons and all five enemy entries. Then the queued commands and
   * turn pointers are cleared.
   */
  private void endTurn() {
    for(int j = 0; j < 9; j++) {
      if (j < 2) {
        if (party[j].status == 256 || party[j].status == 80) {
          party[j].status = 0;
        }
        if (party[j].status == 64) {
          if (randomInt(10) < 5) {
            party[j].status = 0;
          }
        }
      } else if (j < 4) {
        if (partySlots[j - 2] != -1) {
          if (party[partySlots[j - 2]].status == 256 ||
              party[partySlots[j - 2]].status == 80) {
            party[partySlots[j - 2]].status = 0;
          }
          if (party[partySlots[j - 2]].status == 64) {
            if (randomInt(10) < 5) {
              party[partySlots[j - 2]].status = 0;
            }
          }
        }
      } else if (j >= 4) {
        if (enemies[j - 4].status == 256 || enemies[j - 4].status == 80) {
          enemies[j - 4].status = 0;
        }
        if (enemies[j - 4].status == 64) {
          if (randomInt(10) < 5) {
            enemies[j - 4].status = 0;
          }
        }
      }
    }

    if (!isActive(0) && !isActive(1)) {
      if (partySlots[0] == -1 || !isActive(partySlots[0])) {
        phase = 29;
        sortOrder();

      }
    }

    actionPoints = 0;
    cursor = exitTable[0][1];
    actor = -1;
    hoverIndex = -1;
    party[0].rangeEnd = -1;
    party[1].rangeEnd = -1;
    if (partySlots[0] != -1) {
      party[partySlots[0]].rangeEnd = -1;
    }
    if (partySlots[1] != -1) {
      party[partySlots[1]].rangeEnd = -1;
    }
  }

  // Collects the units held in slots 2-6 and picks the battle mode
  private void updateBattleMode() {
    boolean sameKind = false;
    demonCount = 0;
    for(int j = 2; j < 7; j++) {
      if (getUnit(j).hasName == 32768 || getUnit(j).hasName == 16384) {
        battleMembers[demonCount] = j;
        if (getUnit(j).nameIndex == stageIndex) {
          sameKind = true;
        }
        demonCount++;
      }
    }

    // Example: a demon at level 12 against a leader at level 8, with fewer than five stocked and
    // fewer than five enemies, gives 2; at level 6 it gives 1; at level 17, more than 8 above, it
    // gives the hostile step 6. Demon indexes above 28 are hostile as well.
    if (sameKind) {
      battleMode = 16;
    } else if (demonCount != 5 &&
               unitStats[14 * stageIndex] <= party[0].level + 8 &&
               attackGrid[0][0] != 5 && zoneOf(stageIndex) <= 1) {
      if (unitStats[14 * stageIndex] >= party[0].level) {
        battleMode = 2;
      } else if (unitStats[14 * stageIndex] < party[0].level) {
        battleMode = 1;
      }
    } else {
      battleMode = 6;
    }
  }

  /**
   * Only random battles can be fled, and there the third attempt always works. Otherwise twice the
   * stats[1] of the party units is compared with one and a half times the enemy's field 4 per
   * counted unit plus 0 to 14: above it the escape works 14 times in 15, else once in 4.
   */
  private void decideEscape() {
    int index = 0;
    int total = 0;
    int live = 0;

    lastKey2++;
    if (gameOver) {
      if (lastKey2 == 3) {
        escape = true;
        return;
      }

      for(int j = 0; j < 4; j++) {
        if (j < 2) {
          total += getUnit(j).stats[1] * 2;
          live++;
        } else {
          if (partySlots[j - 2] != -1) {
            total += getUnit(partySlots[j - 2]).stats[1] * 2;
            live++;
          } else {
            if (partySlots[1] != -1) {
              total += getUnit(partySlots[1]).stats[1] * 2;
              live++;
            }
          }
        }
      }

      // Example: two heroes with stats[1] of 4 give 16 over 2 units; an enemy value of 5 gives (5
      // + 2) * 2 = 14, so only rolls of 0 or 1 take the likely branch.
      short baseStat = unitStats[14 * stageIndex + 4];
      if (total > (baseStat + (baseStat / 2)) * live + randomInt(15)) {
        if (randomInt(15) == 1) {
          escape = false;
        } else {
          escape = true;
        }
      } else {
        if (randomInt(4) < 3) {
          escape = false;
        } else {
          escape = true;
        }
      }
    } else {
      escape = false;
    }
  }

  private int rollStat(int index) {
    // Field 12 packs the smallest group in the high nibble and the largest in the low one: 0x13
    // gives 1 to 3 enemies. World 0 floors 6 and 7 always use the smallest.
    short range = unitStats[14 * index + 12];
    int low = (range >> 4) & 15;
    int high = range & 15;
    int result;

    if (low != high) {
      result = low + randomInt(high - low + 1);
    } else {
      result = high;
    }

    if (worldId == 0 && (floorNum == 7 || floorNum == 6)) {
      result = low;
    }

    return result;
  }

  /**
   * On each new square outside world 0 floor 8, one roll in five starts a random battle with a
   * demon from the floor's enemyList.
   */
  void tryEncounter() {
    if (keyLatch == playerX && keyCount == playerY) {
      return;
    }

    if (!(worldId == 0 && floorNum == 8)) {
      if (randomInt(5) == 4) {
        battleActive = false;
        stageIndex = enemyList[randomInt(enemyList.length)];
        enemyCount = rollStat(stageIndex);
        attackGrid[0][0] = enemyCount;
        loadBattle(stageIndex);
        mapLayers = loadDrawPositions(stageIndex);
        // canSave makes chooseTarget draw a fresh target, and gameOver marks the battle as random
        // so it can be fled and is not recorded by markVisited.
        canSave = true;
        gameOver = true;
        playSound(2);
        battleActive = true;
        screenState = 8;
      }
    }
  }

  /**
   * The sprite file is named by field 13 of the demon's stats, written as a number. Every enemy in
   * the battle is a copy of the same demon.
   */
  void loadBattle(int index) {
    enemyImage = loadImage("" + unitStats[14 * stageIndex + 13]);
    battleImage = loadImage("battle");
    effectImage = loadImage("effect");
    background2 = loadImage("turnout");
    phase = 19;

    // Enemies are loaded into unit indices 7 onward, one per enemyCount.
    for(int j = 0; j < enemyCount; j++) {
      loadSpecialUnit(7 + j, index);
    }

    buildLists();

    lastKey2 = 0;
  }

  /**
   * Frees the battle images and resets what a battle leaves behind: statuses 64, 256 and 80 end
   * for the party, the enemy Headers are reset, and the demon is marked as met for Scan.
   */
  private void exitBattle(int index) {
    enemyImage = null;
    battleImage = null;
    background2 = null;
    effectImage = null;
    mapLayers = null;

    System.gc();

    cursor = exitTable[0][1];
    actor = -1;
    hoverIndex = -1;
    encounterSteps = 0;
    battleOver2 = false;
    escaped = false;
    actionPoints = 0;

    for(int j = 0; j < 7; j++) {
      if (getUnit(j).status == 64 || getUnit(j).status == 256 ||
          getUnit(j).status == 80) {
        getUnit(j).status = 0;
      }

      getUnit(j).rangeStart = -1;
    }

    for(int i2 = 0; i2 < 5; i2++) {
      enemies[i2].reset();
    }

    if (!flagSet[stageIndex]) {
      flagSet[stageIndex] = true;
    }
  }

	byte[][] firstStageMap;
	int endingTimer;
	int menuColumn;
	boolean isBusy;
	boolean escaped2;
	/**
	 * Unit index of the last fusion result, shown by the shop's character sheet; -1 when none.
	 */
	int lastFused;
	boolean hasMacca;
	boolean summonAlive;
	boolean saveAvailable;
	Image iconImage;
	Image demonImg;
	Image iconBgImg;
	int fadeLevelMax;

	/**
	 * Advances the game state for the current screen.
	 */
	void updateState()
	{
		// key status
		boolean fire = actionReady[0];
		boolean right = actionReady[1];
		boolean left = actionReady[2];
		boolean down = actionReady[3];

		switch (screenState)
		{
		case 0:
			// Two splash images, 20 frames each, then the title screen and its music.
			if (++animFrame3 >= 20)
			{
				if (phase == 0)
				{ 
					phase = 1;
					animFrame3 = 0;
					
				}
				else
				{
 					screenState = 17;
					unloadMusic();
					playSound(0);
				}
			}
			break;
			
		case 1:
		{
			// The wall value straight ahead: 0 means open and 2 a door.
			int eventCode = cells[5][4].slots[0];
			keyLatch = playerX;
			keyCount = playerY;
			fadeLevelMax = 0;

			// a pending escape ignores the keys
			if (escapeRequested)
			{
				fire = right = left = down = false;
			}

			if (fire)
			{
				if (eventCode == 0)
					handleInput(1);
				else if (eventCode == 2)
				{
					// A door in front starts the walk-through animation instead of a step.
					if (blocked == true && fadeStep == 0)
						escapeRequested = true;
				}
			} // direction
			else if (right)
			{
				handleInput(6);
				actionReady[1] = false;
			}
			else if (left)
			{
				handleInput(4);
				actionReady[2] = false;
			}
			else if (down)
			{
				handleInput(5);
				actionReady[3] = false;
			}
			else if (escapeRequested)
			{
				handleInput(7);
			}

			// The square is marked on the automap before its tile event runs.
			markVisited(playerX, playerY);
			enterTile();
			break;
		}

		case 3:
			// Fusion timeline: frame 0 loads the three sprites, frame 1 their layouts, and frame 2
			// clears both source demons and builds the result in the first one's slot. That frame
			// adds an extra step, so counting resumes at 4, and after frame 76 the result text
			// (phase 15) shows.
			if (phase == 14)
			{
				if (animFrame3 == 0)
				{
					enemyImage = loadImage(Integer.toString(unitStats[attackTarget * 14 + 13]));
					demonImg = loadImage(Integer.toString(unitStats[getUnit(battleMembers[attackIndex]).nameIndex * 14 + 13]));
					iconBgImg = loadImage(Integer.toString(unitStats[getUnit(attackTable[attackSource][0]).nameIndex * 14 + 13]));
					dialogImage = loadImage("toge1");
					backdropImage = loadImage("toge2");
				}
				else if (animFrame3 == 1)
				{
					mapLayers = loadDrawPositions(attackTarget);
					frameDataB = loadDrawPositions(getUnit(battleMembers[attackIndex]).nameIndex);
					frameDataC = loadDrawPositions(getUnit(attackTable[attackSource][0]).nameIndex); 
				}
				else	if (animFrame3 == 2)
				{
					getUnit(battleMembers[attackIndex]).reset();
					getUnit(attackTable[attackSource][0]).reset();
					
					// A source demon that was summoned leaves its slot; if both were, both slots
					// empty.
					if ((partySlots[0] == battleMembers[attackIndex] || partySlots[0] == attackTable[attackSource][0]) && (partySlots[1] == battleMembers[attackIndex] || partySlots[1] == attackTable[attackSource][0]))
					{
						partySlots[0] = partySlots[1] = -1;
					}
					else if (partySlots[0] == battleMembers[attackIndex] || partySlots[0] == attackTable[attackSource][0])
					{
						partySlots[0] = -1;
						shiftQueue();
					}
					else if (partySlots[1] == battleMembers[attackIndex] || partySlots[1] == attackTable[attackSource][0])
					{
						partySlots[1] = -1;
					}
				 
					loadUnit(battleMembers[attackIndex], attackTable[attackSource][1]);
					lastFused = battleMembers[attackIndex];
					animFrame3++;
				}
					
				animFrame3++;	
				if (animFrame3 > 76)
				{
					phase = 15;
					animFrame3 = 0;
				}
			} // fusion result
			else if (phase == 17)
			{
				// Builds the recipe list over several frames: load the table, list every other
				// member with the demon it would make, mark results already owned, free the table,
				// then open the list (phase 13) at frame 6.
				if (animFrame3 == 0)
				{
					loadToggleList();
				}
				else if (animFrame3 == 1)
				{
					for (int i = 0; i < attackTable.length; i++)
					{
						attackTable[i][0] = -1;
						attackTable[i][2] = 0;
					}
					int index = 0;
					for (int i = 0; i < battleMembers.length; i++)
						{
							if (attackIndex != i)
							{		
								attackTable[index][0] = battleMembers[i];	
								index++;
							}
						}
					for (int i = 0; i < attackTable.length && attackTable[i][0] >= 0; i++)
					{
						int nameIndex1 = getUnit(attackTable[i][0]).nameIndex;
						int nameIndex2 = getUnit(battleMembers[attackIndex]).nameIndex;
						if (nameIndex1 > nameIndex2)
						{
							int tmp = nameIndex1;
							nameIndex1 = nameIndex2;
							nameIndex2 = tmp;
						}
						// the fusion table is a triangle indexed by the lower and higher name index
						if (nameIndex1 < 3 || nameIndex1 >= 20)
							attackTable[i][1] = -1;
						else
						{
							// Example: name indexes 4 and 5 read entry 24 * 1 + 1 - 0 = 25, and
							// indexes 3 and 4 read entry 0. A lower index below 3 or of 20 and
							// above has no result (-1).
							attackTable[i][1] = enemyFlags[24 * (nameIndex1 - 3) + (nameIndex2 - 4) - ((nameIndex1 - 3) * (nameIndex1 - 1 - 3)) / 2];
						}
					}
				}
				else if (animFrame3 == 2)
				{

					for (int i = 0; i < attackTable.length && attackTable[i][0] >= 0; i++)
					{
						for (int j = 0; j < attackTable.length && attackTable[j][0] >= 0; j++)
						{
							if (attackTable[i][1] == getUnit(attackTable[j][0]).nameIndex)
							{
								attackTable[i][2] = 1;
							}
						}
					}
				}
				else if (animFrame3 == 3)
				{
					enemyFlags = null;
				}
				animFrame3++;
				if (animFrame3 >= 6)
				{
					phase = 13;
					escapeChance = 0;
					scrollTop = 0;
					listEnd = 3;
					animFrame3 = 0;
				}
			} // copy table
			break;

		case 8:
			if (phase == 27)
			{
				// Auto: every hero and summon not at status 0x8000 or 0x40 queues a plain attack,
				// and escaped stays true so the round after this one is automatic as well.
				int count = 0;
				escaped = true;
				phase = 29;
				sortOrder();
				for (int i = 0; i < 4; i++)
				{
					int slot;
					if (i < 2)
					{
						slot = i;
					}
					else if (i == 2 && partySlots[0] != -1)
					{
						slot = partySlots[0];
					}
					else if (i == 3 && partySlots[1] != -1)
					{
						slot = partySlots[1];
					}
					else
						continue;
					int range;
					if (party[slot].status != 0x0008000 && party[slot].status != 0x0000040)
						range = 0;
					else
						range = -1;
					party[slot].rangeEnd = range;
					party[slot].rangeStart = range;
				}
			} // dialogue queue
			else if (phase == 29)
			{
				if (encounterSteps == 0)
				{
					if (actor >= 0 && hoverIndex >= 0)
					{
						// Applies the pending action, then drops a unit it put out of the lists.
						resolveAttack(getUnit(actor), getUnit(hoverIndex));
						removeFromLists();
						encounterSteps = 1;
					} // dialogue action
					else
					{
						encounterSteps = 2;
					}
				} // type
				else if (encounterSteps == 1)
				{	
					eventStep++;
					if (eventStep >= 10)
					{
						eventStep = 0;
						// These status values mark a unit that is down.
						if (getUnit(hoverIndex).status == 0x00008000 || getUnit(hoverIndex).status == 0x00002000 || getUnit(hoverIndex).status == 0x00001000)
						{
							if (hoverIndex >= 7)
							{
								// The last enemy fell: victory.
								if (attackGrid[0][0] == 0)
								{
									phase = 30;
									fadeLevelMax = 1;
									
								}
								
							}
							else
							{
								if (hoverIndex == partySlots[0] || hoverIndex == partySlots[1])
								{

									// A summoned demon that falls returns to stock.
									int index2 = 0;
									int tmp;
										tmp = (hoverIndex == partySlots[0])? 0: 1;
										getUnit(partySlots[tmp]).hasName = 0x00008000;
										partySlots[tmp] = -1;
										shiftQueue();

								}
								else if (party[0].status == 0x00008000 || party[0].status == 0x00002000 || party[0].status == 0x00001000)
								{
									// Both heroes down: the game-over screen.
									if (party[1].status == 0x00008000 || party[1].status == 0x00002000 || party[1].status == 0x00001000)
									{
										enemyImage = null;
										releaseImages();
										System.gc();
										loadStage();
										screenState = 10;
									}
								} // lose
							} // party
						}
						if (stageIndex >= 59 && actor >= 7)
						{
							encounterIndex = battleSlots[encounterIndex][1];
							
							if (encounterIndex != -1)
							{
								hoverIndex = battleSlots[encounterIndex][0];
								encounterSteps = 0;
							}
							else
							{
								encounterSteps = 2;
								cursor = exitTable[cursor][1];
							}
						} // stage
						else
							encounterSteps = 2;
					}
				} // encounter action
				else if (encounterSteps == 2)
				{
					// Round over: clear statuses and commands, then show the command menu again,
					// or run another automatic round.
					if (cursor == -1)
					{
						endTurn();
						if (!escaped)
							phase = 20;
						else
							phase = 27;
						encounterSteps = 0;
					}
					else
					{
						if (exitTable[cursor][0] < 7)
						{
							actor = exitTable[cursor][0];
							chooseTarget(getUnit(actor));
							phase = 28;
							encounterSteps = 0;
						} // ally
						else if (exitTable[cursor][0] >= 7)
						{
							actor = exitTable[cursor][0];
							chooseAction(getUnit(actor));
							phase = 28;
							encounterSteps = 0;
						} // enemy
					}
				} // next queue
			} // queue shift
			else if (phase == 30)
			{
				if (eventStep == 0)
				{
					// Rewards are granted on the first victory frame.
					updateExperience();
					fadeLevelMax = 2;
				} // experience point
				// Stage 61 goes to the ending scroll after 48 frames.
				if (stageIndex == 61 && eventStep >= 48)
				{
					exitBattle(stageIndex);
					messageQueue = wrapText(choiceLabels[1], 160, "。，");
					helpLines = new String[messageQueue.size()];
					for (int i = 0; i < helpLines.length; i++)
					{
						helpLines[i] = (String)(messageQueue.elementAt(i));
					}
					messageQueue.removeAllElements();
					animFrame3 = 0;


					loadPictures();
					screenState = 29;
					playSound(0);
				}
				// After 80 frames the battle closes; a level-up opens the point screen, otherwise
				// the field music resumes.
				if (eventStep < 80)
				{
					eventStep++;
				} // loop
				else
				{
					fadeLevelMax = 4;
					eventStep = 0;
					battleOver = false;
					exitBattle(stageIndex);
					fadeLevelMax = 5;
					markVisited();
					fadeLevelMax = 6;
					if (hasAllies)
					{
						fadeLevelMax = 7;
						demonCount = 0;
						// Counts stocked and summoned demons for the Demons line of the status
						// screen.
						for (int i = 2; i < 7; i++)
						{
							int nameIndex = getUnit(i).hasName;
							
							if (nameIndex == 0x00008000 || nameIndex == 0x00004000)
							{
								demonCount++;
							}
						}					
						screenState = 13;
						saveChecked = true;
					}
					else
					{
						fadeLevelMax = 8;
						playSound(1);
						fadeLevelMax = 9;
						screenState = 1;
					}
					
					// Beating stage 59 or 60 sets that world's two flags, which the boss door and
					// its message read.
					if (stageIndex == 59)
					{
						campaignWon = true;
						flagD = true;
					}
					else if (stageIndex == 60)
					{
						flagSwitchB = true;
						fusionReady = true;
					}
					
					fadeLevelMax = 10;
				} // scenario result
		
			}
			break;
			
		case 9:
			if (phase == 4)
			{
				// The save runs on the first frame while the bar fills over 5 frames.
				if (buyDone == true)
				{
					if (animFrame3 == 0)
						saveGame();
					if (++animFrame3 > 5)
						buyDone = false;
				} // save
				if (loadRequested == true)
				{
					// Loading also reloads the tiles of the restored world before returning to the
					// field.
					if (animFrame3 == 0)
					{
						loadGame();
						loadTiles();
					} // load
					if (++animFrame3 > 5)
					{
						loadRequested = false;
						animFrame3 = 0;
						screenState = 1;
						escapeChance = 0;
						playSound(1);
						updateView(facing, 0);
					}
				}
			} // Save Menu
			else if (phase == 15)
			{
				// Loads the sprite and layout of the summon picked in the team list (animFrame 2
				// or 3) for the character sheet of phase 16.
				if (animFrame3 == 0)
				{
					enemyImage = loadImage(Integer.toString(unitStats[getUnit(partySlots[(animFrame) - 2]).nameIndex * 14 + 13]));
				} // 0
				else if (animFrame3 == 1)
				{
					
					mapLayers = loadDrawPositions(getUnit(partySlots[(animFrame) - 2]).nameIndex);
					if (mapLayers == null)
						System.out.println("it is null");
					else
						System.out.println(mapLayers.length);
				} // 1
			
				animFrame3++;
				if (animFrame3 >= 5)
				{
					phase = 16;
					animFrame3 = 0;
				}
			}
			break;

		case 10:
			++animFrame3;
			// Game over stays for 30 frames, then the title returns.
			if (animFrame3 >= 30)
			{
				playSound(0);
				hasSaveData = hasSave();	
				loadPictures();			
				screenState = 17;
			}
			break;		
				
		case 16:
			// After a trap: both heroes at status 0x8000 ends the game; otherwise one fallen
			// summon per frame returns to stock.
			if ((getUnit(0).status) == 0x0008000 && getUnit(1).status == 0x0008000)
			{
				releaseImages();
				System.gc();
				loadStage();
				screenState = 10;
			}
			else
			{
				if (partySlots[0] != -1 && getUnit(partySlots[0]).status == 0x0008000)
				{
					getUnit(partySlots[0]).hasName = 0x00008000;
					partySlots[0] = -1;
					shiftQueue();

				}
				else if (partySlots[1] != -1 && getUnit(partySlots[1]).status == 0x0008000)
				{
					getUnit(partySlots[1]).hasName = 0x00008000;

					partySlots[1] = -1;
					shiftQueue();
				}
			}
			break;

		case 17:
			if (isReady)
			{
				playSound(0);
				isReady = false;
			}
			break;

		case 18:
			// Loading sequence: frame 0 starts a new game when coming from the title, frame 1
			// reads the save, frame 2 places the player and reads text and stats, frame 3 loads
			// the tiles. After 15 frames either the opening scroll (19) or the field begins.
			if (animFrame3 == 0 && chapter == 17)
			{	
				resetState();
				initPlayer(0);
				initPlayer(1);
			}
		
			else if (animFrame3 == 1 && loadRequested)
			{	
				loadGame();
			}
			else if (animFrame3 == 2)
			{
				if (chapter == 17)
				{		
					if (!loadRequested)
					{
						startTalk(0, 0, 0, 8, 1);
					}
					loadText("start", choiceLabels, 2);
					messageQueue = wrapText(choiceLabels[0], 120, "。，");
					helpLines = new String[messageQueue.size()];
					for (int i = 0; i < helpLines.length; i++)
					{
						helpLines[i] = (String)(messageQueue.elementAt(i));
					}
					loadEnemyData();
				}					
				else if (worldId == 0)
					startTalk(0, playerY, 1, 1, facing);
				else if (worldId == 1 && playerX == 0)
					startTalk(23, playerY, 0, 1, facing);
				else if (worldId == 1 && playerX == 7)
					startTalk(0, 3, 2, 1, facing);
				else if (worldId == 2)
					startTalk(7, 4, 1, 1, facing);
			}
			else if (animFrame3 == 3)
			{
				unloadPictures();
				loadTiles();
			}
			if (++animFrame3 > 14)
			{
				if (chapter == 17 && !loadRequested)
					screenState = 19;
				else
				{
					screenState = 1;
					playSound(1);
				}
				animFrame3 = 0;
				loadRequested = false;
			}
			break;

		case 19:
			animFrame3+=2;
			
			if (animFrame3 >= 480)
			{
						playSound(1);
						animFrame3 = 0;
						messageQueue.removeAllElements();		
						helpLines = null;
						screenState = 1;
		}
			break;

		case 29:
			if (animFrame3 <= 85)
			{
				animFrame3++;
				choiceCount = 0;
			}
			else
			{
				choiceCount++;
				
				if (choiceCount >= 40)
				{	
					playSound(0);
					hasSaveData = hasSave();		
					screenState = 17;
				}
			}
			break;

		default:
			break;
		}
	}	// updateState()
	
	/**
	 * Draws the battle screen for the current phase.
	 * @param g the graphics context
	 */
	private void paintBattleScreen(Graphics g)
	{
		if (phase == 19)
			drawEncounterIntro(g);
		else if (phase == 20)
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawBox(g, 128, 18, 39, 66);
			drawMenu(g, commandNames, 137, 22, 15, actionPoints);
		} 
		else if (phase == 21 || (returnPhase == 21 && phase == 32))
		{
			
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawBox(g, 128, 18, 39, 66);
			drawMenu(g, fusionLabels, 137, 22, 15, menuColumn);
			
			if (phase == 32)
			{ 
				if(beadCount != 0) 
				{  
					g.setColor(247, 144, 29);
					g.drawRect(9, 128 + escapeChance * 18, 153, 16);
					g.setColor(255, 255, 255);
					g.drawLine(6, 85, 51, 85);
					g.drawLine(51, 85, 51, 101);
					g.setColor(0, 0, 0);
    		 		g.fillRect(7, 86, 44, 15);
        			drawClipped(g, badgeImage, 8, 86, 18, 0,  13, 14, 0);
					drawText(g, Integer.toString(beadCount) , 46, 88, Graphics.RIGHT | Graphics.TOP);
				}
				else
				{			
					drawListFrame(g);
					drawText(g, "You don't have any Bead.", 9, 106, 0);
				}
			}
		}
		else if (phase == 22 || (returnPhase == 22 && phase == 32))
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawBox(g, 128, 18, 39, 66);
			drawMenu(g, magicLabels, 137, 22, 15, menuColumn);

			if (!canCast2)
			{
				drawListFrame(g);
				drawText(g, "Can't use magic!", 9, 106, 0);
			}
			if (phase == 32)
			{
				if (beadCount != 0)
				{
					g.setColor(247, 144, 29);
					g.drawRect(9, 128 + escapeChance * 18, 153, 16);
					g.setColor(255, 255, 255);
					g.drawLine(6, 85, 51, 85);
					g.drawLine(51, 85, 51, 101);
					g.setColor(0, 0, 0);
					g.fillRect(7, 86, 44, 15);
					drawClipped(g, badgeImage, 8, 86, 18, 0, 13, 14, 0);
					drawText(g, Integer.toString(beadCount), 46, 88, Graphics.RIGHT | Graphics.TOP);
				}
				else
				{
					drawListFrame(g);
					drawText(g, "You don't have any Bead.", 9, 106, 0);
				}
			}
		}
		else if (phase == 23 || phase == 40)
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawBox(g, 128, 18, 39, 66);
			drawMenu(g, skillLabels, 137, 22, 15, menuColumn);

			if (!canCast2)
			{
				drawListFrame(g);
				drawText(g, "Can't use magic!", 9, 106, 0);
			}
		}
		else if (phase == 24)
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawBox(g, dialogX, dialogY, dialogWidth, dialogHeight);
			drawText(g, "Are you sure?", 9, 106, 0);
			drawYesNo(g, holdCounter);
		}	
		else if (phase == 25)
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawTalkMessage(g);
		}
		else if (phase == 26)
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawListFrame(g);
			if (escape)
				drawText(g, "Escaped.", 9, 106, 0);
			else
				drawText(g, "Couldn't escape!", 9, 106, 0);
		}
		else if (phase == 27)
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
		}
		else if (phase == 28)
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			animateAction(g, actionTarget);
		}
		else if (phase == 29)
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawAttackResult(g);
		}
		else if (phase == 30)
		{
			drawVictoryMessage(g);
		} 
		else if (phase == 31 || (returnPhase == 22 && phase == 33) || (returnPhase == 23 && phase == 33) || (returnPhase == 40 && phase == 33))
		{
			drawSpellList(g);
		} 
		else if (phase == 34)
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawBox(g, 128, 18, 39, 33);
			drawMenu(g, callNames, 137, 22, 15, escapeChance);
			if (!aiFlag)
			{
				drawListFrame(g);
				drawText(g, "Your party is full. Return some", 9, 106, 0);
				drawText(g, "demons before summoning others." , 9, 122, 0);
			}
			if (!inFusion)
			{
				drawListFrame(g);
				drawText(g, "You have no demons.", 9, 106, 0);
			}
			if (!canHeal)
			{
				drawListFrame(g);
				drawText(g, "No information available.", 9, 106, 0);
			}

		}
		else if (phase == 35)
		{
			drawSpellMenu(g);
			if (!hasMacca)
			{
				drawListFrame(g);
				drawText(g, "Not enough Macca.", 9, 106, 0);
			}
			if (!readyFlag)
			{
				drawListFrame(g);
				drawText(g, "You can't summon a dead demon...", 9, 106, 0);
			}

		}
		else if (phase == 36)
		{
			try
			{
				paintDemonInfo(g, 7);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		} 
	} // paintBattleScreen()


	private void paintDemonInfo(Graphics g, int x)
	{
		int x2 = 0;
		drawBox(g, 10, 32, 156, 45);
		g.setColor(255, 255, 255);
		g.drawLine(86, 33, 86, 77);
		drawBox(g, 10, 10, 156, 18);
		drawText(g, raceNames[toBand(getUnit(x).nameIndex)] + " " + getUnit(x).name, 88, 13, Graphics.TOP | Graphics.HCENTER);
		while (getUnit(x).skills[x2] >= 0 && x2 < 15)

		{
			drawText(g, spellNames[getUnit(x).skills[x2]], 12, 34 + x2 * 14, 0);
			x2++;
		} 
		if (x2 < 3)
		{
			for (int i = 0; i < 6; i++)
			{
				g.setColor(255, 255, 255);
				g.drawLine(10+i*13, 38+x2*14, 10+i*13 + 7, 38 + x2 * 14);
			}
		} 
		drawText(g, "Align", 89, 34, 0);
		drawText(g, alignNames[zoneOf(getUnit(x).nameIndex)], 154, 35, Graphics.RIGHT | Graphics.TOP);
		drawText(g, "Level", 89, 48, 0);
		drawText(g, Integer.toString(getUnit(x).level), 154, 49, Graphics.RIGHT | Graphics.TOP);
		drawText(g, "HP", 89, 62, 0);
		drawText(g, Integer.toString(unitStats[getUnit(x).nameIndex * 14 + 1]), 154, 63, Graphics.RIGHT | Graphics.TOP);
	}


    boolean stateFlag;
    boolean beadObtained;
    boolean shaking;
    int casterIndex;
    boolean optionFlag;

    private void drawSpellMenu(Graphics graphics)
    {
        int top;
        int rowH;

        top = 9 + 2;
        rowH = 7 * 2;
        drawBox(graphics, 10, 9, 58, 72);
        drawBox(graphics, 68, 9, 59, 19);
        drawBox(graphics, 68, 33, 59, 48);

        graphics.setColor(255, 255, 255);
        graphics.drawLine(68, 33 + 16, 68 + 60, 33 + 16);
        graphics.drawLine(68, 33 + 16 * 2, 68 + 60, 33 + 16 * 2);

        for (int idx = 0; idx < battleMembers.length; idx++)
        {
            if (battleMembers[idx] < 0)
                break;

            drawText(graphics, "" + getUnit(battleMembers[idx]).name, 10 + 4, top + rowH * idx, 0);
            if (counterHits == idx)
            {
                graphics.setColor(255, 0, 0);
                graphics.drawString("" + getUnit(battleMembers[idx]).name, 10 + 4, top + rowH * idx, 0);

                drawText(graphics, "\u045b", 68 + 4, 12, 0);
                drawText(graphics, "" + gold, 68 + 60 - 8, 9 + 2 + 2, Graphics.RIGHT | Graphics.TOP);
                drawText(graphics, "HP", 68 + 4, 36, 0);
                drawText(graphics, "" + getUnit(battleMembers[idx]).hp, 68 + 60 - 8, 33 + 2 + 2, Graphics.RIGHT | Graphics.TOP);
                drawText(graphics, "MP", 68 + 4, 52, 0);
                drawText(graphics, "" + getUnit(battleMembers[idx]).mp, 68 + 60 - 8, 33 + 16 + 2 + 2, Graphics.RIGHT | Graphics.TOP);

                if (phase == 11 || (phase == 12 && returnPhase == 11))
                {
                    drawText(graphics, "Stat", 68 + 4, 68, 0);
                    // statusNames is indexed by maskToIndex of status. "Stat" is shown in phase
                    // 11, or in phase 12 when coins is 11; otherwise "Cost" is shown.
                    drawText(graphics, "" + statusNames[maskToIndex(getUnit(battleMembers[idx]).status)], 68 + 60 - 8, 33 + 16 * 2 + 2 + 2, Graphics.RIGHT | Graphics.TOP);
                }
                else
                {
                    drawText(graphics, "Cost", 68 + 4, 68, 0);
                    drawText(graphics, "" + unitStats[getUnit(battleMembers[idx]).nameIndex * 14 + 8], 68 + 60 - 8, 33 + 16 * 2 + 2 + 2, Graphics.RIGHT | Graphics.TOP);
                }

                drawBox(graphics, 10, 84, 58 + 96, 16 * 3 + 14);

                int count = 0;
                // skills ends at its first negative value. An empty list shows the MP message.
                while (getUnit(battleMembers[idx]).skills[count] >= 0)
                {
                    drawText(graphics, spellNames[getUnit(battleMembers[idx]).skills[count]], 10 + 6, 88 + count * 16, 0);
                    count++;
                }

                if (count == 0)
                    drawText(graphics, "Not enough MP", 10 + 6, 88, 0);
            }
        }
    }

    private void drawSpellList(Graphics graphics)
    {
        int top;
        int lineH;
        top = 9 + 4;
        lineH = 16;

        drawBox(graphics, 10 - 2, 9, 160, 16 * 3 + 2);
        drawBox(graphics, 10 - 2, 61, 160, 16 * 2 + 5);

        if (menuCount < 3)
            listEnd = menuCount - 1;

        if (escapeChance > listEnd)
        {
            listEnd++;
            scrollTop++;
        }
        else if (escapeChance < scrollTop)
        {
            scrollTop--;
            listEnd--;
        }

        if (scrollTop > 0)
            drawArrow(graphics, 95, top + 2, 2); //draw up arrow
        if (listEnd < menuCount - 1)
            drawArrow(graphics, 95, 51, 3); //draw down arrow

        if (screenState == 8)
        {
            int unit;
            if (returnPhase == 22)
                unit = 1;
            else if (returnPhase == 23)
                unit = partySlots[0];
            else
                unit = partySlots[1];
            for (int k = scrollTop; k <= listEnd; k++)
            {
                try
                {
                    drawText(graphics, spellNames[getUnit(unit).skills[k]], 11, top + (k - scrollTop) * lineH, 0);
                    if (escapeChance == k)
                    {
                        graphics.setColor(255, 0, 0);
                        graphics.drawString(spellNames[getUnit(unit).skills[k]], 11, top + (k - scrollTop) * lineH, 0);

                        drawText(graphics, elementNames[spellElementIds[getUnit(unit).skills[k] * 2]], 11, 65, 0);

                        if (spellElementIds[getUnit(unit).skills[k] * 2 + 1] != -1)
                        {
                            drawText(graphics, elementNames[spellElementIds[getUnit(unit).skills[k] * 2 + 1]], 11, 65 + lineH, 0);
                        }
                    }
                    drawText(graphics, "MP", 120 - 10, top + (k - scrollTop) * lineH, 0);
                    drawText(graphics, "" + skillTable[getUnit(unit).skills[k] * 7 + 2], 170 - 10, top + 1 + (k - scrollTop) * lineH, Graphics.RIGHT | Graphics.TOP);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (screenState == 9)
        {
            for (int k = scrollTop; k <= listEnd; k++)
            {
                drawText(graphics, spellNames[itemIndices[k]], 11, top + (k - scrollTop) * lineH, 0);
                if (escapeChance == k)
                {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(spellNames[itemIndices[k]], 11, top + (k - scrollTop) * lineH, 0);
                    drawText(graphics, elementNames[spellElementIds[itemIndices[k] * 2]], 11, 65, 0);
                    if (spellElementIds[itemIndices[k] * 2 + 1] != -1)
                    {
                        drawText(graphics, elementNames[spellElementIds[itemIndices[k] * 2 + 1]], 11, 65 + lineH, 0);
                    }
                }
                drawText(graphics, "MP", 120 - 10, top + (k - scrollTop) * lineH, 0);
                drawText(graphics, "" + skillTable[itemIndices[k] * 7 + 2], 170 - 10, top + 1 + (k - scrollTop) * lineH, Graphics.RIGHT | Graphics.TOP);
            }
        }

        if (!canCast)
        {
            drawListFrame(graphics);
            drawText(graphics, "Not enough MP!", 9, 106, 0);
        }

        if (phase == 33 || phase == 6)
        {
            if (canRun)
            {
                drawBox(graphics, 7, 8, 98, 118);
                if (availableCount == 0)
                {
                    drawText(graphics, "No one needs", 10 + 1, top, 0);
                    drawText(graphics, "revival!", 10 + 1, top + lineH, 0);
                }
                else
                {
                    for (int idx = 0; idx < availableUnits.length; idx++)
                    {
                        if (availableUnits[idx] < 0)
                            break;
                        drawText(graphics, getUnit(availableUnits[idx]).name, 8 + 3, top + idx * lineH, 0);
                        if (counterHits == idx)
                        {
                            graphics.setColor(255, 0, 0);
                            graphics.drawString(getUnit(availableUnits[idx]).name, 8 + 3, top + idx * lineH, 0);
                        }
                    }
                }
            }
            else
            {
                graphics.setColor(247, 144, 29);
                graphics.drawRect(7 + 2, 32 + 96 + 18 * counterHits, 153, 15 + 1);
            }
        }

        if (screenState == 9)
        {
            if (!itemUsed)
            {
                drawListFrame(graphics);
                drawText(graphics, getUnit(casterIndex).name + " cast a spell!", 9, 106, 0);
            }
        }
    }

    private void drawAttackResult(Graphics graphics)
    {
        if (!battleOver2 && encounterSteps == 1)
        {
            if (actionTarget == 4)
            {
                encounterSteps = 2;
                return;
            }
            drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            if (attackHit)
            {
                // These are exact comparisons, so a status holding more than one status bit falls
                // through to the damage line.
                if (autoBattle && getUnit(hoverIndex).status == 1)
                    drawText(graphics, getUnit(hoverIndex).name + " is cursed.", 9, 106, 0);
                else if (autoBattle && getUnit(hoverIndex).status == 2)
                    drawText(graphics, getUnit(hoverIndex).name + " is closed.", 9, 106, 0);
                else if (autoBattle && getUnit(hoverIndex).status == 4)
                    drawText(graphics, getUnit(hoverIndex).name + " is poisoned.", 9, 106, 0);
                else if (autoBattle && getUnit(hoverIndex).status == 64)
                    drawText(graphics, getUnit(hoverIndex).name + " is put to sleep.", 9, 106, 0);
                else if (autoBattle && getUnit(hoverIndex).status == 4096)
                    drawText(graphics, getUnit(hoverIndex).name + " is paralyzed.", 9, 106, 0);
                else if (autoBattle && getUnit(hoverIndex).status == 8192)
                    drawText(graphics, getUnit(hoverIndex).name + " is petrified.", 9, 106, 0);
                else
                    drawText(graphics, getUnit(hoverIndex).name + " took " + damageDealt + " HP damage.", 9, 106, 0);

                // A status of exactly 32768 adds a second line. Indexes 7 and above get the demon
                // wording, split by whether attackGrid[0][0] is positive.
                if (getUnit(hoverIndex).status == 32768)
                {

                    if (hoverIndex >= 7 && attackGrid[0][0] > 0)
                        drawText(graphics, "1 demon(s) slain.", 9, 122, 0);
                    else if (hoverIndex >= 7)
                        drawText(graphics, "Demons defeated.", 9, 122, 0);
                    else
                        drawText(graphics, getUnit(hoverIndex).name + " Dead", 9, 122, 0);
                }
            }
            else
            {
                drawText(graphics, getUnit(hoverIndex).name + " evaded attack!", 9, 106, 0);
            }
        }
    }

    private void drawVictoryMessage(Graphics graphics)
    {
        drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);

        if (eventStep >= 0 && eventStep < 10)
        {
            drawText(graphics, "The battle ended.", 9, 106, 0);
        }
        else if (eventStep >= 10 && eventStep < 30)
        {
            if (stageIndex >= 59)
                drawMonsterFrame(graphics, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
            if (stageIndex == 59)
            {
                drawText(graphics, "Minotaur: I thought you were", 9, 106, 0);
                drawText(graphics, "just kids...I misjudged you...", 9, 120, 0);
            }
            else if (stageIndex == 60)
            {
                drawText(graphics, "Medusa: Ah..Why weren't you", 9, 106, 0);
                drawText(graphics, "...turned into stone...", 9, 120, 0);
            }
            else if (stageIndex == 61)
            {
                drawText(graphics, "Lucifer: How could I lose to", 9, 106, 0);
                drawText(graphics, "humans...But this is not the end", 9, 120, 0);
                drawText(graphics, "of demons. I will rest...till then...", 9, 134, 0);
            }
            else
                eventStep = 50;
        }
        else if (eventStep >= 30 && eventStep < 50)
        {
            if (stageIndex == 59)
                drawText(graphics, "Minotaur is defeated.", 9, 106, 0);
            else if (stageIndex == 60)
                drawText(graphics, "Medusa is defeated.", 9, 106, 0);
            else if (stageIndex == 61)
                drawText(graphics, "Lucifer is defeated.", 9, 106, 0);
            else
                eventStep = 50;
        }
        else if (eventStep >= 50 && eventStep < 60)
        {
            if (stageIndex < 61)
            {
                // Rewards are a per-enemy amount times the enemies counted by enemyCount -
                // attackGrid[0][0]. For example, 12 per enemy with 3 enemies and attackGrid[0][0]
                // = 1 gives 24. Stage 61 shows no reward line.
                drawText(graphics, "Obtained " + unitStats[stageIndex * 14 + 7] * (enemyCount - attackGrid[0][0]) + "\u045b", 9, 106, 0);
                drawText(graphics, "Obtained " + unitStats[stageIndex * 14 + 6] * (enemyCount - attackGrid[0][0]) + "Exp", 9, 121, 0);
            }
        }
        else if (eventStep >= 60 && eventStep < 70)
        {
            if (battleOver)
                drawText(graphics, "Obtained 1 Bead.", 9, 106, 0);
            else
                eventStep = 70;
        }
        else if (eventStep >= 70 & eventStep < 80)
        {
            if (stageIndex == 59)
                drawText(graphics, "Obtained [Orb of Silence]!", 9, 106, 0);
            else if (stageIndex == 60)
                drawText(graphics, "Obtained [Taurus Key]!", 9, 106, 0);
            else
                eventStep = 80;
        }
    }

    private void drawMonsterFrame(Graphics graphics, Image sprite, byte[][][] animData, int index, int baseX, int baseY, int originX, int originY)
    {
        int x = 0;
        int y = 0;
        int frameX = 1;
        int frameY = 0;
        if (screenState != 10 && screenState != 9 && screenState != 3)
        {
            for (int i = 0; i < enemyCount; i++)
            {
                switch (enemies[i].status)
                {
                    case 0:
                        // With status 0, a second icon is used when hp is at or below a tenth
                        // of maxHp (integer division). Offsets with no case here draw no icon.
                        if (enemies[i].hp <= enemies[i].maxHp / 10)
                            drawClipped(graphics, itemIcons, 88 - 13 * enemyCount / 2 + 11 * i, 8, 28, 14, 13, 14, 0);
                        else
                            drawClipped(graphics, itemIcons, 88 - 13 * enemyCount / 2 + 11 * i, 8, 0, 0, 13, 14, 0);
                        break;
                    case 80:
                        drawClipped(graphics, itemIcons, 88 - 13 * enemyCount / 2 + 11 * i, 8, 28, 0, 13, 14, 0);
                        break;
                    case 64:
                        drawClipped(graphics, itemIcons, 88 - 13 * enemyCount / 2 + 11 * i, 8, 56, 0, 13, 14, 0);
                        break;
                    case 256:
                        drawClipped(graphics, itemIcons, 88 - 13 * enemyCount / 2 + 11 * i, 8, 14, 14, 13, 14, 0);
                        break;
                    case 2:
                        drawClipped(graphics, itemIcons, 88 - 13 * enemyCount / 2 + 11 * i, 8, 42, 14, 13, 14, 0);
                        break;
                }
            }
        }


        int highest = animData[0].length;

        // shake the sprite sideways for a few frames after a hit
        if (battleOver2)
        {
            if (flashTimer < 7)
                flashTimer++;
            else
            {
                flashTimer = 0;
                battleOver2 = false;
            }

            x = flashTimer % 2 == 0 ? 3 : -3;
        }


        for (int i = 0; i < animData.length; i++)
        {
            if (highest < animData[i].length)
                highest = animData[i].length;
        }
        if (animFrame2 >= highest)
            animFrame2 = 0;
        for (int i = 0; i < animData.length; i++)
        {
            int frameIndex = animFrame2;
            if (animFrame2 >= animData[i].length)
                frameIndex = animFrame2 - 1;

            if (animData[i][frameIndex] != null)
            {
                if (i == 0)
                {
                    drawClipped(graphics, sprite, baseX + x, baseY, animData[0][0][0], animData[0][0][1], animData[0][0][2], animData[0][0][3], 32768);
                }
                else
                {
                    drawClipped(graphics, sprite, animData[i][frameIndex][0] - originX + 24 + x, animData[i][frameIndex][1] - originY + 18, animData[i][frameIndex][2], animData[i][frameIndex][3], animData[i][frameIndex][4], animData[i][frameIndex][5], 0);
                }
            }
        }

        if (battleOver2)
            animFrame2 = 0;
        else
            animFrame2++;
    }
    int phase2;
    int flashTimer;

    private void drawEncounterIntro(Graphics graphics)
    {
        int limit;
        limit = 10;
        if (appearTimer >= 2)
        {
            if (appearTimer < 4)
                drawClipped(graphics, background2, 83, 66, 0, 0, 11, 12, 0);
            else if (appearTimer < 6)
                drawClipped(graphics, background2, 82, 65, 12, 0, 13, 14, 0);
            else if (appearTimer < 8)
                drawClipped(graphics, background2, 76, 60, 26, 0, 23, 23, 0);
            else if (appearTimer <= 10)
                drawClipped(graphics, background2, 77, 60, 26, 0, 22, 24, 0);
        }
        if (stageIndex >= 59)
            limit = 40;
        if (stageIndex == 60 && chestAOpened)
            limit = 60;
        else if (stageIndex == 61 && chestBOpened)
            limit = 60;
        if (appearTimer > 10)
            drawMonsterFrame(graphics, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
        if (appearTimer < limit)
            appearTimer++;
        else
        {
            appearTimer = 0;
            phase = 20;
        }
        drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
        if (appearTimer > 0 && appearTimer <= 20)
            drawText(graphics, raceNames[toBand(enemies[0].nameIndex)] + enemies[0].name + " appeared!", 12 - 3, 106, 0);
        else if (appearTimer > 20 && appearTimer <= 40)
        {
            if (stageIndex == 59)
            {
                drawText(graphics, "Minotaur: I've been waiting", 9, 106, 0);
                drawText(graphics, "for you! Brats!", 9, 120, 0);
            }
            else if (stageIndex == 60)
            {
                drawText(graphics, "Medusa: I turned those rebels", 9, 106, 0);
                drawText(graphics, "into stone. Now's your turn!", 9, 120, 0);
            }
            else if (stageIndex == 61)
            {
                drawText(graphics, "Lucifer: Haha...Never believed", 9, 106, 0);
                drawText(graphics, "you would make it this far!", 9, 120, 0);
                drawText(graphics, "But, your luck has run out!", 9, 134, 0);
            }
        }
        else if (appearTimer > 40 && appearTimer <= 60)
        {
            if (stageIndex == 60)
            {
                drawText(graphics, "Held up [Tabasa's Statue]!", 9, 106, 0);
                drawText(graphics, "Medusa's petrification sealed!", 9, 120, 0);
            }
            else if (stageIndex == 61)
            {
                drawText(graphics, "Held up [White Dragon Orb]!", 9, 106, 0);
                drawText(graphics, "Lucifer's paralysis power sealed!", 9, 120, 0);
            }
        }
    }

    byte[][] tableData;
    int talkStep;
    int selectedIndex;
    int loadProgress;
    Header[] partyUnits;
    boolean modeFlag;
    boolean noBeadFlag;
    boolean demonAlive;
    Image mainImage;

    private void animateAction(Graphics graphics, int action) {
        if (getUnit(actor).rangeEnd == 3) {
            if (actor == 0 && party[0].rangeStart != 3) {
                party[0].rangeStart = -1;
            } else if (actor == 1 && party[1].rangeStart != 3) {
                party[1].rangeStart = -1;
            }
            phase = 29;
            return;
        }
        if (action == 0) {
            if (appearTimer < 5) {
                drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                drawText(graphics, getUnit(actor).name + " attacked.", 9, 106, 0);
            }
            if (appearTimer < 1) {
                drawClipped(graphics, effectImage, 88, 56, 0, 0, 15, 33, 0);
            } else if (appearTimer < 2) {
                drawClipped(graphics, effectImage, 72, 56, 16, 0, 32, 32, 0);
            } else if (appearTimer < 3) {
                drawClipped(graphics, effectImage, 72, 56, 50, 0, 32, 32, 0);
            } else if (appearTimer < 4) {
                drawClipped(graphics, effectImage, 72, 56, 17, 33, 31, 32, 0);
            } else if (appearTimer < 5) {
                drawClipped(graphics, effectImage, 72, 56, 50, 33, 32, 32, 0);
            }
            if (appearTimer < 5) {
                appearTimer++;
            } else {
                appearTimer = 0;
                actionTarget = -1;
                getUnit(actor).rangeStart = -1;
                phase = 29;
            }
        } else if (action == 1) {
            if (appearTimer < 5) {
                drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                drawText(graphics, getUnit(actor).name + " cast a spell!", 9, 106, 0);
            }
            if (appearTimer >= 2) {
                if (appearTimer < 3) {
                    drawClipped(graphics, effectImage, 81, 36, 0, 37, 14, 27, 0);
                } else if (appearTimer < 4) {
                    drawClipped(graphics, effectImage, 72, 68, 0, 66, 32, 44, 0);
                } else if (appearTimer < 5) {
                    drawClipped(graphics, effectImage, 72, 68, 32, 66, 48, 44, 0);
                }
            }
            if (appearTimer < 5) {
                appearTimer++;
            } else {
                appearTimer = 0;
                actionTarget = -1;
                getUnit(actor).rangeStart = -1;
                phase = 29;
            }
        } else if (action == 2) {
            if (appearTimer < 4) {
                drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                drawText(graphics, getUnit(actor).name + " cast a spell!", 9, 106, 0);
            }
            if (appearTimer >= 1) {
                if (appearTimer < 2) {
                    drawClipped(graphics, effectImage, 81, 56, 0, 37, 14, 27, 0);
                } else if (appearTimer < 3) {
                    drawClipped(graphics, effectImage, 72, 88, 0, 66, 32, 44, 0);
                } else if (appearTimer < 4) {
                    drawClipped(graphics, effectImage, 72, 110, 32, 66, 48, 44, 0);
                } else if (appearTimer < 5) {
                    graphics.setColor(255, 255, 255);
                    if (stageIndex >= 59) {
                        int count = 0;
                        for (int slot = battleSlots[0][1]; slot != -1; slot = battleSlots[slot][1]) {
                            if (getUnit(battleSlots[slot][0]).version < 2) {
                                graphics.fillRect(10, 134 + 17 * getUnit(battleSlots[slot][0]).version, 150, 5);
                            } else if (getUnit(battleSlots[slot][0]).version == partySlots[0]) {
                                graphics.fillRect(10, 168, 150, 5);
                            } else {
                                graphics.fillRect(10, 185, 150, 5);
                            }
                        }
                    } else if (hoverIndex < 2) {
                        graphics.fillRect(10, 134 + 17 * hoverIndex, 150, 5);
                    } else if (hoverIndex == partySlots[0]) {
                        graphics.fillRect(10, 168, 150, 5);
                    } else {
                        graphics.fillRect(10, 185, 150, 5);
                    }
                }
            }
            if (appearTimer < 6) {
                appearTimer++;
            } else {
                appearTimer = 0;
                phase = 29;
            }
        } else if (action == 3) {
            if (appearTimer < 4) {
                drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                drawText(graphics, getUnit(actor).name + " attacked.", 9, 106, 0);
            }
            if (appearTimer >= 4 && appearTimer < 5) {
                graphics.setColor(255, 255, 255);
                if (stageIndex >= 59) {
                    int count = 0;
                    for (int slot = battleSlots[0][1]; slot != -1; slot = battleSlots[slot][1]) {
                        if (getUnit(battleSlots[slot][0]).version < 2) {
                            graphics.fillRect(10, 134 + 17 * getUnit(battleSlots[slot][0]).version, 150, 5);
                        } else if (getUnit(battleSlots[slot][0]).version == partySlots[0]) {
                            graphics.fillRect(10, 168, 150, 5);
                        } else {
                            graphics.fillRect(10, 185, 150, 5);
                        }
                    }
                } else if (hoverIndex < 2) {
                    graphics.fillRect(10, 134 + 17 * hoverIndex, 150, 5);
                } else if (hoverIndex == partySlots[0]) {
                    graphics.fillRect(10, 168, 150, 5);
                } else {
                    graphics.fillRect(10, 185, 150, 5);
                }
            }
            if (appearTimer < 6) {
                appearTimer++;
            } else {
                appearTimer = 0;
                phase = 29;
            }
        } else if (action == 4) {
            if (appearTimer < 5) {
                appearTimer++;
                if (actor < 2 && getUnit(actor).rangeEnd == 2) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    // The Bead fails when the target's status is 32768. It also fails when the
                    // target index is 2 or more and its hasName is not 16384. Targets 0 and 1 skip
                    // the hasName test.
                    if (getUnit(getUnit(actor).target).status == 32768 || (getUnit(actor).target >= 2 && getUnit(getUnit(actor).target).hasName != 16384)) {
                        drawText(graphics, getUnit(actor).name + " failed to use Bead.", 9, 106, 0);
                    } else if (getUnit(actor).target != actor) {
                        drawText(graphics, getUnit(actor).name + " used Bead on " + getUnit(getUnit(actor).target).name, 9, 106, 0);
                        drawText(graphics, " ", 9, 122, 0);
                    } else {
                        drawText(graphics, getUnit(actor).name + " used Bead.", 9, 106, 0);
                        drawText(graphics, " ", 9, 122, 0);
                    }
                } else if (actor == partySlots[0] && getUnit(actor).rangeEnd == 2) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    drawText(graphics, getUnit(actor).name + " left the party.", 9, 106, 0);
                } else if (actor > 0 && getUnit(actor).rangeEnd == 1) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    // An extra of 14 turns the status test around. For that actor the spell fails
                    // unless the target's status is 32768.
                    if (getUnit(actor).extra != 14 && (getUnit(getUnit(actor).target).status == 32768 || (getUnit(actor).target >= 2 && getUnit(getUnit(actor).target).hasName != 16384))) {
                        drawText(graphics, getUnit(actor).name + " failed to use magic!", 9, 106, 0);
                    } else if (getUnit(actor).extra == 14 && getUnit(getUnit(actor).target).status != 32768) {
                        drawText(graphics, getUnit(actor).name + " failed to use magic!", 9, 106, 0);
                    } else {
                        drawText(graphics, getUnit(actor).name + " cast a spell!", 9, 106, 0);
                    }
                } else if (actor == 0 && getUnit(actor).rangeEnd == 1) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    drawText(graphics, getUnit(actor).name + " summoned " + getUnit(party[0].target).name, 9, 106, 0);
                }
            } else {
                if (getUnit(actor).rangeStart != 3) {
                    getUnit(actor).rangeStart = -1;
                }
                appearTimer = 0;
                phase = 29;
            }
        } else if (action == 5) {
            if (appearTimer < 5) {
                appearTimer++;
                if (actor > 0 && getUnit(actor).rangeEnd == 1) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    if (getUnit(getUnit(actor).target).status == 32768 || (getUnit(actor).target >= 2 && getUnit(getUnit(actor).target).hasName != 16384)) {
                        drawText(graphics, getUnit(actor).name + " failed to use magic!", 9, 106, 0);
                    } else {
                        drawText(graphics, getUnit(actor).name + " cast a spell!", 9, 106, 0);
                    }
                }
            } else {
                if (getUnit(actor).rangeStart != 3) {
                    getUnit(actor).rangeStart = -1;
                }
                appearTimer = 0;
                phase = 29;
            }
        }
    }

    private void drawTalkMessage(Graphics graphics) {
        if (battleMode != 0) {
            drawListFrame(graphics);
        } else {
            drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
        }
        if (battleMode == 0) {
            drawYesNo(graphics, dialogChoice);
        } else if (battleMode == 1) {
            drawText(graphics, "Gurrr...The demon is on alert.", 9, 106, 0);
            drawText(graphics, "Step closer?", 9, 122, 0);
        } else if (battleMode == 2) {
            drawText(graphics, enemies[0].name + " beckons to you.", 9, 106, 0);
            drawText(graphics, "Withdraw weapons?", 9, 122, 0);
        } else if (battleMode == 3) {
            drawText(graphics, "The demon is frightened...", 9, 106, 0);
            drawText(graphics, "Threaten it?", 9, 122, 0);
        } else if (battleMode == 4) {
            drawText(graphics, enemies[0].name + " fled.", 9, 106, 0);
        } else if (battleMode == 5) {
            drawText(graphics, enemies[0].name + " smirks...", 9, 106, 0);
        } else if (battleMode == 6) {
            drawText(graphics, enemies[0].name + " is enraged...", 9, 106, 0);
            drawText(graphics, "It suddenly attacked!", 9, 122, 0);
        } else if (battleMode == 7) {
            drawText(graphics, enemies[0].name + " obediently became an ally.", 9, 106, 0);
        } else if (battleMode == 8) {
            drawText(graphics, enemies[0].name + " reluctantly became an ally.", 9, 106, 0);
        } else if (battleMode == 9) {
            drawText(graphics, "It seems to want a Bead. Give one?", 9, 106, 0);
        } else if (battleMode == 10) {
            drawText(graphics, enemies[0].name + " doesn't seem satisfied.", 9, 106, 0);
        } else if (battleMode == 11) {
            drawText(graphics, "The demon happily joined the party.", 9, 106, 0);
        } else if (battleMode == 12) {
            drawText(graphics, "Give another one?", 9, 106, 0);
        } else if (battleMode == 13) {
            drawText(graphics, "Oops! the demon is pissed off!", 9, 106, 0);
        } else if (battleMode == 14) {
            drawText(graphics, enemies[0].name + " is satisfied.", 9, 106, 0);
            drawText(graphics, " joined the party.", 9, 122, 0);
        } else if (battleMode == 15) {
            drawText(graphics, "Gurrr...it still seems unsatisfied.", 9, 106, 0);
        } else if (battleMode == 16) {
            drawText(graphics, enemies[0].name + " greeted its friend", 9, 106, 0);
            drawText(graphics, "and left.", 9, 122, 0);
        }
    }

    private void drawAutoSaveMsg(Graphics graphics) {
        drawBox(graphics, 10, 18, 40, 35);
        drawMenu(graphics, saveMenuItems, 19, 22, 15, escapeChance);
        if (buyDone || loadRequested) {
            drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            if (buyDone) {
                drawText(graphics, "Saving...", 9, dialogY + 4, 0);
            } else {
                drawText(graphics, "Loading...", 9, dialogY + 4, 0);
            }
            drawBox(graphics, 15, dialogY + 21, 140, 10);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(16, dialogY + 23, (animFrame3 * 138) / 5, 7);
        }
    }

    private void drawDemonFuse(Graphics graphics) {
        drawBox(graphics, 10, 18, 40, 51);
        drawMenu(graphics, demonMenuItems, 19, 22, 15, animFrame);
        if (!inFusion) {
            drawListFrame(graphics);
            drawText(graphics, "You have no demons.", 9, 106, 0);
        }
        if (!canSummon) {
            drawListFrame(graphics);
            drawText(graphics, "No demon is in your party.", 9, 106, 0);
        }
        if (phase == 10) {
            graphics.setColor(247, 144, 29);
            graphics.drawRect(9, 164 + counterHits * 18, 153, 16);
        } else if (phase == 17) {
            drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            drawYesNo(graphics, dialogChoice);
            drawText(graphics, "Return the demon to DSP?", 9, 106, 0);
        }
    }

    private void drawCampFuse(Graphics graphics) {
        int index = 0;
        drawBox(graphics, 10, 10, 60, 72);
        drawBox(graphics, 70, 34, 59, 48);

        graphics.setColor(255, 255, 255);
        graphics.drawLine(70, 50, 128, 50);
        graphics.drawLine(70, 66, 128, 66);
        drawText(graphics, "Nakajima", 14, 12, 0);
        drawText(graphics, "Yumiko", 14, 26, 0);
        if (partySlots[0] != -1) {
            drawText(graphics, getUnit(partySlots[0]).name, 14, 40, 0);
        }
        if (partySlots[1] != -1) {
            drawText(graphics, getUnit(partySlots[1]).name, 14, 54, 0);
        }
        graphics.setColor(255, 0, 0);
        if (animFrame == 0) {
            graphics.drawString("Nakajima", 14, 12, 0);
            index = 0;
        } else if (animFrame == 1) {
            graphics.drawString("Yumiko", 14, 26, 0);
            index = 1;
        } else if (animFrame == 2) {
            graphics.drawString(getUnit(partySlots[0]).name, 14, 40, 0);
            index = partySlots[0];
        } else if (animFrame == 3) {
            graphics.drawString(getUnit(partySlots[1]).name, 14, 54, 0);
            index = partySlots[1];
        }
        drawText(graphics, "HP", 72, 36, 0);
        drawText(graphics, "" + getUnit(index).hp, 126, 37, 8 | 16);
        drawText(graphics, "MP", 72, 52, 0);
        drawText(graphics, "" + getUnit(index).mp, 126, 53, 8 | 16);
        drawText(graphics, "Stat", 72, 68, 0);
        // The status label comes from statusNames indexed by maskToIndex of the unit's status.
        drawText(graphics, statusNames[maskToIndex(getUnit(index).status)], 126, 69, 8 | 16);

        if (phase == 15) {
            drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            drawText(graphics, "Loading...", 9, 106, 0);
            drawBox(graphics, 15, dialogY + 21, 140, 10);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(16, dialogY + 23, (animFrame3 * 138) / 5, 7);
        }
    }

    private void paintCampScreen(Graphics graphics) {
        switch (phase) {
            case 0:
            case 1:
            case 2:
                drawBox(graphics, 10, 18, 40, 66);
                drawMenu(graphics, mainMenuItems, 19, 22, 15, cellX);
                if (phase == 1) {
                    graphics.setColor(247, 144, 29);
                    graphics.drawRect(9, 128 + animFrame * 18, 153, 16);
                    if (!canCast2) {
                        drawListFrame(graphics);
                        drawText(graphics, "Can't use magic!", 9, 106, 0);
                    }
                }
                if (phase == 2) {
                    graphics.setColor(247, 144, 29);
                    graphics.drawRect(9, 128 + escapeChance * 18, 153, 16);
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(124, 85, 169, 85);
                    graphics.drawLine(124, 85, 124, 101);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(125, 86, 44, 15);
                    drawClipped(graphics, badgeImage, 126, 86, 18, 0, 13, 14, 0);
                    drawText(graphics, "" + beadCount, 164, 88, 8 | 16);
                    if (noBeadFlag) {
                        drawListFrame(graphics);
                        drawText(graphics, "You don't have any Bead.", 9, 106, 0);
                    }
                }
                break;
            case 3:
                drawBox(graphics, 10, 18, 40, 35);
                drawMenu(graphics, subMenuDsp, 19, 22, 15, escapeChance);
                break;
            case 4:
                drawAutoSaveMsg(graphics);
                break;
            case 5:
            case 6:
                drawSpellList(graphics);
                break;
            case 7:
            case 10:
            case 17:
                drawDemonFuse(graphics);
                break;
            case 8:
            case 15:
                drawCampFuse(graphics);
                break;
            case 9:
            case 11:
            case 12:
                drawSpellMenu(graphics);
                if (phase == 12) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    if (returnPhase == 9) {
                        drawText(graphics, "Summon the selected demon?", 9, 106, 0);
                    } else if (returnPhase == 11) {
                        drawText(graphics, "Leave the selected demon?", 9, 106, 0);
                    }
                    drawYesNo(graphics, dialogChoice);
                    if (!hasMacca) {
                        drawListFrame(graphics);
                        drawText(graphics, "Not enough Macca.", 9, 106, 0);
                    }
                    if (!readyFlag) {
                        drawListFrame(graphics);
                        drawText(graphics, "The demon is dead. You can't ", 9, 106, 0);
                        drawText(graphics, "Call", 9, 120, 0);
                    }
                    if (!hasDemons) {
                        drawListFrame(graphics);
                        drawText(graphics, "Your party is full. Return some", 9, 106, 0);
                        drawText(graphics, "demons before summoning others.", 9, 122, 0);
                    }
                }
                break;
            case 13:
            case 14:
                drawStatusScreen(graphics);
                break;
            case 16:
                drawCharacterSheet(graphics);
                break;
        }
    }

    byte[][] mapGrid;
    byte[][] eventGrid;
    int confirmMember;
    int battleFrameNo;
    boolean active;
    boolean ready;
    boolean loaded;
    int optionCursor;
    int currentMap;
    boolean finished;
    int listCursor;
    int lastDir;
    boolean waiting;
    long timestamp;

    /**
     * *
     * Status screen of a party member, with level-up point distribution.
     */
    private void drawStatusScreen(Graphics g) {
        int memberIndex = 0,
         dy = 14,
         sx = 25, sy = 170,
         sx2 = 110,
         labelX = 25,
         vitY = 116,
         barW = 88,
         barX = 46,
         rowStep = 18;

        if (screenState == 9) {
            if (phase == 13) {
                memberIndex = 0;
            } else {
                memberIndex = 1;
            }
        } else {

            if (saveChecked) {
                phase = 0;
                saveChecked = false;
            }

            if (phase == 0 || phase == 2 && returnPhase == 0) {
                memberIndex = 0;
            } else if (phase == 1 || phase == 2 && returnPhase == 1) {
                memberIndex = 1;
            }
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        g.setColor(255, 255, 255);
        g.drawRect(2, 2, 50, 60);
        try {
            if (memberIndex == 0) {
                g.drawImage(maleImg, 26 + 1, 31 + 1, Graphics.HCENTER | Graphics.VCENTER);
                drawText(g, "Nakajima", 26, 65, Graphics.TOP | Graphics.HCENTER);
            } else {

                g.drawImage(femaleImg, 26 + 1, 31 + 1, Graphics.HCENTER | Graphics.VCENTER);
                drawText(g, "Yumiko", 26, 65, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawRect(54, 2, 120, 103);
            g.setColor(255, 144, 2);
            g.drawString("Level", 61, 5, Graphics.LEFT | Graphics.TOP);
            g.drawString("HP", 61, 5 + 14, Graphics.LEFT | Graphics.TOP);
            g.drawString("MP", 61, 5 + 28, Graphics.LEFT | Graphics.TOP);
            g.drawString("Stat", 61, 5 + 42, Graphics.LEFT | Graphics.TOP);
            g.drawString("Exp", 61, 5 + 56, Graphics.LEFT | Graphics.TOP);
            g.drawString("Next", 61, 5 + 70, Graphics.LEFT | Graphics.TOP);
            if (memberIndex == 0) {
                g.drawString("Demons", 61, 5 + 84, Graphics.LEFT | Graphics.TOP);
            }
            drawText(g, "" + party[memberIndex].level, 96 + 67, 5, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "" + party[memberIndex].hp, 62 + 64, 5 + 14, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "/", 70 + 64, 5 + 14, 0);
            drawText(g, "" + party[memberIndex].maxHp, 99 + 64, 5 + 14, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "" + party[memberIndex].mp, 62 + 64, 5 + 28, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "/", 70 + 64, 5 + 28, 0);
            drawText(g, "" + party[memberIndex].maxMp, 99 + 64, 5 + 28, Graphics.TOP | Graphics.RIGHT);
            drawText(g, statusNames[maskToIndex(getUnit(memberIndex).status)], 99 + 64, 5 + 42, Graphics.RIGHT | Graphics.TOP);
            drawText(g, "" + party[memberIndex].exp, 99 + 64, 5 + 56, Graphics.TOP | Graphics.RIGHT);
            int t = 0;
            if (party[memberIndex].level < 51) {
                t = expTable[party[memberIndex].level - 1] - party[memberIndex].exp;
            }
            drawText(g, "" + t, 99 + 64, 5 + 70, Graphics.TOP | Graphics.RIGHT);
            if (memberIndex == 0) {
                drawText(g, "/", 86 + 64, 5 + 84, 0);
                drawText(g, "" + demonCount, 85 + 64, 5 + 84, Graphics.TOP | Graphics.RIGHT);
                drawText(g, "5", 99 + 64, 5 + 84, Graphics.TOP | Graphics.RIGHT);
            }
            g.drawRect(2, 107, 172, 98);
            drawText(g, "VIT", labelX, vitY, 0);
            g.setColor(255, 255, 255);
            g.drawRect(barX - 1, vitY, barW, 10);
            g.setColor(1, 130, 1);
            g.fillRect(barX, vitY + 2, barW, 7);
            g.setColor(0, 255, 0);
            g.fillRect(barX, vitY + 2, barW * (party[memberIndex].stats[0]) / 20, 7);
            drawText(g, "" + (party[memberIndex].stats[0]), 99 + 54, vitY, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "AGL", labelX, 134, 0);
            g.setColor(255, 255, 255);
            g.drawRect(barX - 1, 134, barW, 10);
            g.setColor(1, 130, 1);
            g.fillRect(barX, 134 + 2, barW, 7);
            g.setColor(0, 255, 0);
            g.fillRect(barX, 134 + 2, barW * party[memberIndex].stats[1] / 20, 7);
            drawText(g, "" + party[memberIndex].stats[1], 99 + 54, 134, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "INT", labelX, 152, 0);
            g.setColor(255, 255, 255);
            g.drawRect(barX - 1, 152, barW, 10);
            g.setColor(1, 130, 1);
            g.fillRect(barX, 152 + 2, barW, 7);
            g.setColor(0, 255, 0);
            g.fillRect(barX, 152 + 2, barW * party[memberIndex].stats[2] / 20, 7);
            drawText(g, "" + party[memberIndex].stats[2], 99 + 54, 152, Graphics.TOP | Graphics.RIGHT);
            if (screenState == 9) {
                drawText(g, "ATK", sx, sy, 0);
                drawText(g, "" + party[memberIndex].shortValues[0], sx + 43, sy, Graphics.TOP | Graphics.RIGHT);
                drawText(g, "ACC", sx2, sy, 0);
                drawText(g, "" + party[memberIndex].shortValues[1], sx2 + 43, sy, Graphics.TOP | Graphics.RIGHT);
                drawText(g, "DEF", sx, sy + dy, 0);
                drawText(g, "" + party[memberIndex].shortValues[2], sx + 43, sy + 16, Graphics.TOP | Graphics.RIGHT);
                drawText(g, "EVA", sx2, sy + dy, 0);
                drawText(g, "" + party[memberIndex].shortValues[3], sx2 + 43, sy + 16, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawLine(2, sy, 174, sy);
                drawText(g, "Points: ", sx, sy + 8, 0);
                drawText(g, "" + (level - spentPoints), 90, sy + 9, 0);
                g.setColor(255, 170, 0);
                if (cellX == 0) {
                    g.drawRect(45, vitY, 88, 10);
                } else if (cellX == 1) {
                    g.drawRect(45, vitY + rowStep, 88, 10);
                } else if (cellX == 2) {
                    g.drawRect(45, vitY + rowStep * 2, 88, 10);
                }
                if (phase == 0 && !flashOn) {
                    drawListFrame(g);
                    drawText(g, "Nakajima leveled up!", 9, 106, 0);
                }
                if (phase == 1 && !rightReady) {
                    drawListFrame(g);
                    drawText(g, "Yumiko leveled up!", 9, 106, 0);
                    if (learnedSpell != -1) {
                        drawText(g, "Learned " + spellNames[learnedSpell], 9, 120, 0);
                    }
                }
                if (phase == 2) {
                    drawBox(g, dialogX, dialogY, dialogWidth, dialogHeight);
                    drawText(g, "Are you sure?", 9, 106, 0);
                    drawYesNo(g, dialogChoice);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * *
     * Merge animation: two sprites slide together, the screen flashes,
     * then the resulting sprite is shown.
     */
    private void drawBattle(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth2, screenHeight);

        int y = 120;
        int x = 66 - 7;
        g.drawImage(dialogImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
        g.setColor(255, 255, 255);
        g.drawLine(0, 55, 176, 55);
        g.drawLine(0, 125, 176, 125);
        int x1 = 7, x2 = 117;
        int frameCount = 46;
        // Timeline by animFrame3: up to 20 both sprites rest at 7 and 117; 21..46 they slide
        // together; 47..66 the screen flashes; after 66 only the result is drawn.
        if (animFrame3 <= frameCount) {
            if (animFrame3 <= 20) {
                x1 = 7;
                x2 = 117;
            } else {
                x1 = 7 + (animFrame3 - 20) * 2;
                x2 = 117 - x1;
            }
            g.drawImage(backdropImage, x1, y, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(backdropImage, x2, y, Graphics.LEFT | Graphics.BOTTOM);
            drawMonsterFrame(g, demonImg, frameDataB, getUnit(battleMembers[attackIndex]).nameIndex, x1 + 26, 115, 62 - x1, -19);
            // The left sprite is battleMembers[attackIndex]; the right one is the first entry of
            // attackTable[attackSource].
            drawMonsterFrame(g, iconBgImg, frameDataC, getUnit(attackTable[attackSource][0]).nameIndex, x2 + 26, 115, 62 - x2, -19);
        } else if (animFrame3 <= frameCount + 10 + 10) {
            if (animFrame3 % 2 == 0) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth2, screenHeight);
            }
            if (animFrame3 > 56) {
                drawMonsterFrame(g, enemyImage, mapLayers, attackTarget, 88, 115, 0, -19);
            }
        } else {
            drawMonsterFrame(g, enemyImage, mapLayers, attackTarget, 88, 115, 0, -19);
        }
    }

    /**
     * *
     * Character sheet.
     */
    private void drawCharacterSheet(Graphics g) {
        int memberIndex, x = 2, y = 107, h = 98, w = 172;
        int headerY = 2, headerH = 103, headerW = 110, headerX = 64;//headerX + headerW = x + w;
        int textX = 71, textY = 5;
        int sx = 25, sy = 170, sx2 = 110, dy = 14, sw = 43, labelX = 25, vitY = 116, barW = 88, barH = 7, barX = 46, barOff = 2, rowStep = 18;
        int picW = 60;

        if (screenState == 3) {
            memberIndex = lastFused;
        } else {
            memberIndex = partySlots[animFrame - 2];
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        g.setColor(255, 255, 255);
        g.drawRect(x, headerY, picW, 73);
        drawMonsterFrame(g, enemyImage, mapLayers, getUnit(memberIndex).nameIndex, 32, 74, 56, 22);
        drawText(g, raceNames[toBand(getUnit(memberIndex).nameIndex)], x + 2, headerY + 76, 0);
        drawText(g, getUnit(memberIndex).name, x + 2, headerY + 76 + dy, 0);
        g.drawRect(headerX, headerY, headerW, headerH);

        g.drawLine(headerX, textY + dy * 5, headerX + headerW, textY + dy * 5);
        g.setColor(255, 144, 2);
        g.drawString("Level", textX, textY, Graphics.LEFT | Graphics.TOP);
        g.drawString("HP", textX, textY + dy, Graphics.LEFT | Graphics.TOP);
        g.drawString("MP", textX, textY + dy * 2, Graphics.LEFT | Graphics.TOP);
        g.drawString("Stat", textX, textY + dy * 3, Graphics.LEFT | Graphics.TOP);
        g.drawString("Align", textX, textY + dy * 4, Graphics.LEFT | Graphics.TOP);
        drawText(g, "" + party[memberIndex].level, 163, textY, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "" + party[memberIndex].hp, 126, textY + dy, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "/", 134, textY + dy, 0);
        drawText(g, "" + party[memberIndex].maxHp, 163, textY + dy, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "" + party[memberIndex].mp, 126, textY + dy * 2, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "/", 134, textY + dy * 2, 0);
        drawText(g, "" + party[memberIndex].maxMp, 163, textY + dy * 2, Graphics.TOP | Graphics.RIGHT);
        drawText(g, statusNames[maskToIndex(getUnit(memberIndex).status)], 163, textY + dy * 3, Graphics.RIGHT | Graphics.TOP);
        drawText(g, alignNames[zoneOf(getUnit(memberIndex).nameIndex)], 163, textY + dy * 4, Graphics.RIGHT | Graphics.TOP);
        int moveIndex = 0, xOffset = 0, yOffset = 0;
        // The spell list ends at the first negative entry and is capped at 15. The element is read
        // before the bound is tested, so skills needs a negative entry within its first 15
        // slots or at least 16 entries.
        while (getUnit(memberIndex).skills[moveIndex] >= 0 && moveIndex < 15) {
            drawText(g, spellNames[getUnit(memberIndex).skills[moveIndex]], textX + xOffset * 53, 78 + yOffset * dy, 0);
            moveIndex++;
            xOffset = xOffset > 0 ? 0 : 1;
            if (moveIndex < 2) {
                yOffset = 0;
            } else {
                yOffset = 1;
            }
        }

        g.drawRect(x, y, w, h);
        drawText(g, "VIT", labelX, vitY, 0);
        g.setColor(255, 255, 255);
        g.drawRect(barX - 1, vitY, barW, 10);
        g.setColor(1, 130, 1);
        g.fillRect(barX, vitY + barOff, barW, barH);
        g.setColor(0, 255, 0);
        g.fillRect(barX, vitY + barOff, barW * (party[memberIndex].stats[0]) / 20, barH);
        drawText(g, "" + (party[memberIndex].stats[0]), 153, vitY, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "AGL", labelX, vitY + rowStep, 0);
        g.setColor(255, 255, 255);
        g.drawRect(barX - 1, vitY + rowStep, barW, 10);
        g.setColor(1, 130, 1);
        g.fillRect(barX, vitY + rowStep + barOff, barW, barH);
        g.setColor(0, 255, 0);
        g.fillRect(barX, vitY + rowStep + barOff, barW * party[memberIndex].stats[1] / 20, barH);
        drawText(g, "" + party[memberIndex].stats[1], 153, vitY + rowStep, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "INT", labelX, vitY + rowStep * 2, 0);
        g.setColor(255, 255, 255);
        g.drawRect(barX - 1, vitY + rowStep * 2, barW, 10);
        g.setColor(1, 130, 1);
        g.fillRect(barX, vitY + rowStep * 2 + barOff, barW, barH);
        g.setColor(0, 255, 0);
        g.fillRect(barX, vitY + rowStep * 2 + barOff, barW * party[memberIndex].stats[2] / 20, barH);
        drawText(g, "" + party[memberIndex].stats[2], 153, vitY + rowStep * 2, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "ATK", sx, sy, 0);
        drawText(g, "" + party[memberIndex].shortValues[0], sx + sw, sy, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "ACC", sx2, sy, 0);
        drawText(g, "" + party[memberIndex].shortValues[1], sx2 + sw, sy, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "DEF", sx, sy + dy, 0);
        drawText(g, "" + party[memberIndex].shortValues[2], sx + sw, sy + 16, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "EVA", sx2, sy + dy, 0);
        drawText(g, "" + party[memberIndex].shortValues[3], sx2 + sw, sy + 16, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * *
     * Status icon helper.
     */
    private void drawStatusIcon(Header sp, Graphics g, int isHPMP) {
        int imgY = 130, rowStep = 17;
        int cond = sp.status;
        if (isHPMP < 0) {
            if (sp.version == 1) {
                imgY += rowStep;
            }
        } else if (isHPMP == 0) {
            imgY += rowStep * 2;
        } else {
            imgY += rowStep * 3;
        }
        if (cond == 0) {
            // Integer division sets the threshold. maxHp 95 gives 9, so the low icon shows at 9
            // or less. With maxHp below 10 it shows only at 0 or below.
            if (sp.hp <= sp.maxHp / 10) {//<= 10% HP
                drawClipped(g, itemIcons, 147, imgY, 29, 14, 11, 14, 0);
            } else { // normal
                drawClipped(g, itemIcons, 147, imgY, 0, 0, 13, 14, 0);
            }
        } else if (cond == 32768) {
            drawClipped(g, itemIcons, 147, imgY, 57, 14, 12, 14, 0);
        } else if (cond == 4096) {
            drawClipped(g, itemIcons, 147, imgY, 14, 0, 13, 14, 0);
        } else if (cond == 80) {
            drawClipped(g, itemIcons, 147, imgY, 28, 0, 13, 14, 0);
        } else if (cond == 4) {
            drawClipped(g, itemIcons, 148, imgY, 43, 0, 11, 14, 0);
        } else if (cond == 64) {
            drawClipped(g, itemIcons, 147, imgY, 56, 0, 13, 14, 0);
        } else if (cond == 1) {
            drawClipped(g, itemIcons, 148, imgY, 71, 14, 11, 14, 0);
        } else if (cond == 8192) {
            drawClipped(g, itemIcons, 147, imgY, 0, 14, 13, 14, 0);
        } else if (cond == 256) {
            drawClipped(g, itemIcons, 147, imgY, 14, 14, 13, 14, 0);
        } else if (cond == 2) {
            drawClipped(g, itemIcons, 147, imgY, 42, 14, 13, 14, 0);
        }
    }

    /**
     * *
     * Pause menu.
     */
    private void drawPauseMenu(Graphics g) {
        int sy = 66, dy = 18;
        drawMenuFrame(g);
        drawText(g, "Resume", 88, sy, Graphics.TOP | Graphics.HCENTER);
        drawText(g, "Help", 88, sy + dy, Graphics.TOP | Graphics.HCENTER);
        drawText(g, "Option", 88, sy + dy * 2, Graphics.TOP | Graphics.HCENTER);
        drawText(g, "Return to Main Menu", 88, sy + dy * 3, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 0, 0);
        if (cellY == 0) {
            g.drawString("Resume", 88, sy, Graphics.TOP | Graphics.HCENTER);
        } else if (cellY == 1) {
            g.drawString("Help", 88, sy + dy, Graphics.TOP | Graphics.HCENTER);
        } else if (cellY == 2) {
            g.drawString("Option", 88, sy + dy * 2, Graphics.TOP | Graphics.HCENTER);
        } else if (cellY == 3) {
            g.drawString("Return to Main Menu", 88, sy + dy * 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * *
     * backgrounds.
     */
    private void drawBackground(Graphics g) {
        if (phase == 0) {
            g.drawImage(backgroundA, 0, 0, 0);
        } else {
            g.drawImage(backgroundB, 0, 0, 0);
        }

    }

    /**
     * *
     * Title screen.
     */
    private void drawTitleScreen(Graphics g) {
        int y = 56;
        g.drawImage(pic2Img, screenWidth2 / 2, y, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(pic1Img, screenWidth2 / 2 - 2, 22, Graphics.TOP | Graphics.HCENTER);
        drawClipped(g, frame1Img, 0, 0, 0, 0, 86, 193, 0);
        drawClipped(g, frame1Img, 86, 0, 0, 0, 86, 193, 8192);
        g.drawImage(cursorImage, screenWidth2 / 2 - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);

        if (cellX == 0) {
            drawText(g, "Start", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        } else if (cellX == 1) {
            drawText(g, "Load", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        } else if (cellX == 2) {
            drawText(g, "Help", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        } else if (cellX == 3) {
            drawText(g, "Option", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        } else if (cellX == 4) {
            drawText(g, "About", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        } else if (cellX == 5) {
            drawText(g, "Exit", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        }
        drawArrow(g, 56, 162, 0);
        drawArrow(g, 114, 162, 1);
    }

    /**
     * *
     * Loading screen.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        drawText(g, "Loading...", 14, 80, 0);
        drawBox(g, 14, 110, 150, 10);
        g.setColor(255, 255, 255);
        g.fillRect(14, 112, 10 * animFrame3, 7);
    }

    /**
     * *
     * Help screen.
     */
    private void drawHelpScroll(Graphics g) {
        int y1 = 20, x = 20, w = 125, h = 148;// text rect 
        // The text scrolls up 1 px per frame. Line i sits at 100 - animFrame3 + 14*i.
        int baseY = 100 - animFrame3;
        int c1 = 255;
        drawMenuFrame(g);
        g.setClip(x, y1, w, h);
        for (int i = 0; i < helpLines.length; i++) {
            int textY = baseY + i * 14;
            if (textY >= 0 && textY < 30) {
                c1 = 20 + textY * 5;
                g.setColor(c1, c1, c1);
            } else {
                g.setColor(255, 255, 255);
            }
            drawText(g, helpLines[i], 25, baseY + i * 14, 0);
        }
        g.setClip(0, 0, screenWidth2, screenHeight);
    }

    /**
     * *
     * Help panel.
     */
    private void drawHelpPanel(Graphics g) {
        int y1 = 120, x = 1, w = 172, h = 80;// text rect
        int baseY = 180 - 2 * animFrame3;
        g.drawImage(pic2Img, 88, 15, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 255, 255);
        g.drawRect(x, y1, w, h);
        g.setClip(x + 0, y1 + 5, w, h - 10);
        for (int i = 0; i < helpLines.length; i++) {
            drawText(g, helpLines[i], 10, baseY + i * 14, 0);
        }
        g.setClip(0, 0, screenWidth2, screenHeight);
    }

    /**
     * *
     * Menu frame helper.
     */
    private void drawMenuFrame(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        drawClipped(g, frame1Img, 0, 0, 0, 0, 86, 193, 0);
        drawClipped(g, frame1Img, 86, 0, 0, 0, 86, 193, 8192);
    }

    /**
     * *
     * Option menu.
     */
    private void drawOptionMenu(Graphics g) {
        int sy = 68, dy = 18;
        drawMenuFrame(g);
        drawText(g, "Option", 88, 32, Graphics.TOP | Graphics.HCENTER);
        drawText(g, "Sound On", 88, sy, Graphics.TOP | Graphics.HCENTER);
        drawText(g, "Sound Off", 88, sy + dy, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 0, 0);
        if (soundChoice == 0) {
            g.drawString("Sound On", 88, sy, Graphics.TOP | Graphics.HCENTER);
        } else if (soundChoice == 1) {
            g.drawString("Sound Off", 88, sy + dy, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * *
     * About screen.
     */
    private void drawAboutScreen(Graphics g) {
        drawMenuFrame(g);
        drawText(g, "About", 88, 32, Graphics.TOP | Graphics.HCENTER);
        for (int i = scrollPos; i < scrollPos + 7 && i < helpPages[4].size(); i++) {
            drawText(g, (String) helpPages[4].elementAt(i), 25, 54 + (i - scrollPos) * 16, 0);
        }
    }


	private void drawHelpMenu(Graphics g)
	{
		int posY = 68;
		int entryWidth = 25;

		int centerX = 88;

		final int lineHeight = 18;

		drawMenuFrame(g);

		switch(counter)
		{
			default:
				break;
			case 0:
				drawText(g,"Help",centerX,32,Graphics.HCENTER | Graphics.TOP);
				
				drawText(g,"Introduction",centerX,posY,Graphics.HCENTER | Graphics.TOP);
                
				drawText(g,"Tutorial",centerX,posY + lineHeight,Graphics.HCENTER | Graphics.TOP);
                
				drawText(g,"Control",centerX,posY + lineHeight*2,Graphics.HCENTER | Graphics.TOP);
				
				drawText(g,"Customer Service",centerX,posY + lineHeight*3,Graphics.HCENTER | Graphics.TOP);
				
				g.setColor(0xff,0x00,0x00);
				if(animFrame == 0)
				{
					g.drawString("Introduction",centerX,posY,Graphics.HCENTER | Graphics.TOP);
				}
				else if(animFrame == 1)
				{
					g.drawString("Tutorial",centerX,posY + lineHeight,Graphics.HCENTER | Graphics.TOP);
				}
				else if(animFrame == 2)
				{
					g.drawString("Control",centerX,posY + lineHeight*2,Graphics.HCENTER | Graphics.TOP);
				}
				else if(animFrame == 3)
				{
					g.drawString("Customer Service",centerX,posY + lineHeight*3,Graphics.HCENTER | Graphics.TOP);
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				{
				String title = "";
				// last scroll position that still shows the down arrow
				int maxScroll = 0;
				switch(counter)
				{
					default:
						break;
						
					case 1:
						title = "Introduction";
						maxScroll = 7;
						break;
					case 2:
						title = "Tutorial";
						maxScroll = 56;
						break;
					case 3:
						title = "Control";
						maxScroll = 21;
						break;
					case 4:
						title = "Customer Service";
						break;
				}
				drawText(g,title,centerX,32,Graphics.HCENTER | Graphics.TOP);
		
				for(int i = scrollPos; i < scrollPos + 7 && i < helpPages[counter-1].size(); i++)
				{
					drawText(g,(String)helpPages[counter-1].elementAt(i),entryWidth,54 + (i - scrollPos)*16,0);
				}
		
				// the customer service page has no scroll arrows
				if(counter != 4)
				{
					if(scrollPos > 0)
					drawArrow(g,145,162,2);
			
					if(scrollPos < maxScroll)
					drawArrow(g,145,170,3);
				}
		
				}
		
				break;
			
		}
	
	}


	private void drawPartyStatus(Graphics g)
	{
		int nameX = 10;
		int hpX = 88;
		int mpX = 117;
		int statX = 140;
		int iconX = 147;
		int lineSpacing = 17;

		int hpRowY = 132;

		drawText(g,"Name",19,112,0);
        
		drawText(g,"HP",90,112,0);
        
		drawText(g,"MP",118,112,0);
        
		drawText(g,"Stat",143,112,0);
		
		{
		drawText(g,"1 Nakajima",nameX,hpRowY,0);
		drawText(g,"" + party[0].hp,hpX + 10,hpRowY,Graphics.HCENTER | Graphics.TOP);
		g.setColor(0x86,0x9c,0xa9);
		g.fillRect(hpX,hpRowY + 11,20,2);
		// bar length scaled to 20 pixels
		int width = ((party[0].hp * 1000) / party[0].maxHp * 20) / 1000;
		g.setColor(0xff,0xcf,0x18);
		if(width != 0)
			g.drawLine(hpX,hpRowY + 11,hpX + width,hpRowY + 11);
			
		g.setColor(0xff,0x7c,0x00);
		if(width != 0)
			g.drawLine(hpX,hpRowY + 12,hpX + width,hpRowY + 12);
	
	
		drawStatusIcon(party[0],g,-1);
			
		if(phase == 22 || phase == 23 || phase == 24 ||
		phase == 28 || phase == 29 || phase == 31 ||
		phase == 32 || phase == 33 || phase == 40)
		{
			if(party[0].rangeStart == 0)
				drawClipped(g,battleImage,iconX,hpRowY,2,4,12,12,0);
			else if(party[0].rangeStart == 1)
				drawClipped(g,battleImage,iconX,hpRowY,18,4,12,12,0);
			else if(party[0].rangeStart == 2)
				drawClipped(g,battleImage,iconX,hpRowY,34,4,12,12,0);
			else if(party[0].rangeStart == 3)
				drawClipped(g,battleImage,iconX,hpRowY,50,4,12,12,0);
		}
	
		}
	
		drawText(g,"2 Yumiko",nameX,hpRowY + lineSpacing,0);
		drawText(g,"" + party[1].hp,hpX + 10,hpRowY + lineSpacing,Graphics.HCENTER | Graphics.TOP);
		g.setColor(0x86,0x9c,0xa9);
		g.fillRect(hpX,hpRowY + 11 + lineSpacing,20,2);
		// maxHp must be nonzero or this division throws; with hp 37 and maxHp 50 it gives
		// 37000/50 = 740, times 20 is 14800, over 1000 is 14 pixels, and full HP gives all 20.
		int width = ((party[1].hp * 1000) / party[1].maxHp * 20) / 1000;
		g.setColor(0xff,0xcf,0x18);
		if(width != 0)
			g.drawLine(hpX,hpRowY + 11 + lineSpacing,hpX + width,hpRowY + 11 + lineSpacing);
		g.setColor(0xff,0x7c,0x00);
		if(width != 0)
			g.drawLine(hpX,hpRowY + 12 + lineSpacing,hpX + width,hpRowY + 12 + lineSpacing);

		drawText(g,"" + party[1].mp,mpX + 10,hpRowY + lineSpacing,Graphics.HCENTER | Graphics.TOP);
		g.setColor(0x86,0x9c,0xa9);
		g.fillRect(mpX,hpRowY + 11 + lineSpacing,20,2);
		int mpWidth = ((party[1].mp * 1000) / party[1].maxMp * 20) / 1000;
		g.setColor(0xba,0xff,0x01);
		if(mpWidth != 0)
			g.drawLine(mpX,hpRowY + 11 + lineSpacing,mpX + mpWidth,hpRowY + 11 + lineSpacing);
		g.setColor(0x4d,0xa5,0x02);
		if(mpWidth != 0)
			g.drawLine(mpX,hpRowY + 12 + lineSpacing,mpX + mpWidth,hpRowY + 12 + lineSpacing);
			
		drawStatusIcon(party[1],g,-1);
		if(phase == 23 || phase == 24 || phase == 28
		|| phase == 29 || phase == 31 && actorSlot >= 2
		|| phase == 33 && actorSlot >= 2
		|| phase == 40)
		{
			if(party[1].rangeStart == 0)
				drawClipped(g,battleImage,iconX,hpRowY + lineSpacing,2,4,12,12,0);
			else if(party[1].rangeStart == 1)
				drawClipped(g,battleImage,iconX,hpRowY + lineSpacing,98,4,11,11,0);
			else if(party[1].rangeStart == 2)
				drawClipped(g,battleImage,iconX,hpRowY + lineSpacing,34,4,11,11,0);
			else if(party[1].rangeStart == 3)
				drawClipped(g,battleImage,iconX,hpRowY + lineSpacing,50,4,11,11,0);
		}


		int queueLen = queueLength();
		
		if(queueLen > 0)
			for(int i = 0; i < queueLen && partySlots[i] >= 0; i++)
			{
		
		
				drawText(g,(3 + i) + " " + getUnit(partySlots[i]).name,nameX,hpRowY + lineSpacing*(2 + i),0);
		
				drawText(g,"" + party[partySlots[i]].hp,hpX + 10,hpRowY + lineSpacing*(2 + i),Graphics.HCENTER | Graphics.TOP);
				g.setColor(0x86,0x9c,0xa9);
				g.fillRect(hpX,hpRowY + 11 + 17*i + lineSpacing*2,20,2);
				int hpWidth = ((party[partySlots[i]].hp * 1000) / party[partySlots[i]].maxHp * 20) / 1000;
				g.setColor(0xff,0xcf,0x18);
				if(hpWidth != 0)
					g.drawLine(hpX,hpRowY + 11 + 17*i + lineSpacing*2,hpX + hpWidth,hpRowY + 11 + 17*i + lineSpacing*2);
				g.setColor(0xff,0x7c,0x00);
				if(hpWidth != 0)
					g.drawLine(hpX,hpRowY + 12 + 17*i + lineSpacing*2,hpX + hpWidth,hpRowY + 12 + 17*i + lineSpacing*2);
				
				if(getUnit(partySlots[i]).skills[0] >= 0)
				{
				drawText(g,"" + party[partySlots[i]].mp,mpX + 10,hpRowY + lineSpacing*(2 + i),Graphics.HCENTER | Graphics.TOP);
				g.setColor(0x86,0x9c,0xa9);
				g.fillRect(mpX,hpRowY + 11 + 17*i + lineSpacing*2,20,2);
				int mpWidth2 = ((party[partySlots[i]].mp * 1000) / party[partySlots[i]].maxMp * 20) / 1000;
				g.setColor(0xba,0xff,0x01);
				if(mpWidth2 != 0)
					g.drawLine(mpX,hpRowY + 11 + 17*i + lineSpacing*2,mpX + mpWidth2,hpRowY + 11 + 17*i + lineSpacing*2);
				g.setColor(0x4d,0xa5,0x02);
				if(mpWidth2 != 0)
					g.drawLine(mpX,hpRowY + 12 + 17*i + lineSpacing*2,mpX + mpWidth2,hpRowY + 12 + 17*i + lineSpacing*2);
				
				}
			
			
				drawStatusIcon(getUnit(partySlots[i]),g,i);
		
				if(phase == 24 || phase == 28 || phase == 29 || phase == 31 && actorSlot >= 3 || (phase == 33 && actorSlot >= 3) || (phase == 40 && i == 0))
				{
					if(getUnit(partySlots[i]).rangeStart == 0)
						drawClipped(g,battleImage,iconX,hpRowY + lineSpacing*(2 + i),66,4,12,12,0);
					else if(getUnit(partySlots[i]).rangeStart == 1)
						drawClipped(g,battleImage,iconX,hpRowY + lineSpacing*(2 + i),98,4,12,12,0);
					else if(getUnit(partySlots[i]).rangeStart == 2)
						drawClipped(g,battleImage,iconX,hpRowY + lineSpacing*(2 + i),82,4,12,12,0);
					else if(getUnit(partySlots[i]).rangeStart == 3)
						drawClipped(g,battleImage,iconX,hpRowY + lineSpacing*(2 + i),50,4,12,12,0);
				}
			}
	
	}

    Image faceImage;

    // ---- main 3D dungeon view ----
    private void drawMap(Graphics g) {
        drawClipped(g, ceilingImg, 6, 6, 0, 0, ceilingImg.getWidth(), 59, 0);
        drawClipped(g, ceilingImg, screenWidth2 / 2, 6, 0, 0, ceilingImg.getWidth(), ceilingImg.getHeight(), 8192);
        drawClipped(g, bottomBorder, 6, bottomY - bottomBorder.getHeight(), 0, 0, bottomBorder.getWidth(), bottomBorder.getHeight(), 0);
        drawClipped(g, bottomBorder, screenWidth2 / 2, bottomY - bottomBorder.getHeight(), 0, 0, bottomBorder.getWidth(), bottomBorder.getHeight(), 8192);

		// Row of distant wall segments, left to right
		if (cells[3][1].slots[0] != 0)
			if (cells[3][1].slots[0] == 1)
				drawClipped(g, wall05Img, 2, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 2, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][2].slots[0] != 0)
			if (cells[3][2].slots[0] == 1)
				drawClipped(g, wall05Img, 28, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 28, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][3].slots[0] != 0)
			if (cells[3][3].slots[0] == 1)
				drawClipped(g, wall05Img, 52, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 52, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][4].slots[0] != 0)
			if (cells[3][4].slots[0] == 1)
				drawClipped(g, wall05Img, 76, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 76, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][5].slots[0] != 0)
			if (cells[3][5].slots[0] == 1)
				drawClipped(g, wall05Img, 100, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 100, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][6].slots[0] != 0)
			if (cells[3][6].slots[0] == 1)
				drawClipped(g, wall05Img, 124, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 124, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][7].slots[0] != 0)
			if (cells[3][7].slots[0] == 1)
				drawClipped(g, wall05Img, 148, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 148, 58, 24 * 3, 23 * 2, 24, 18,0);

		// Side doors, right-hand side
		if (cells[4][5].slots[1] != 0) {//FAR
			drawClipped(g, doorImage, 158, 43, 10 * 7, 0, 12,		40		,8192);
		}
		if (cells[3][5].slots[1] != 0) {//NEARER
			int doorOffset;
			if (cells[3][5].slots[1] == 1)
				doorOffset = 0;
			else
				doorOffset = 35 * 1;
			drawClipped(g, doorImage, 123, 47, doorOffset, 0, 35,35-2,8192);
		}
		if (cells[2][5].slots[1] != 0) {//NEAREST
			if (cells[2][5].slots[1] == 1)
				drawClipped(g, doorImage, 106, 60, 83, 0, 17,20-2,8192);
			else
				drawClipped(g, doorImage, 106, 60, 83, 19, 17,20-2,8192);
		}

		// Side doors, left-hand side
		if (cells[4][3].slots[3] != 0){//FAR
			drawClipped(g, doorImage, 4,43, 10 * 7, 0, 12,40,0);
		}
		if (cells[3][3].slots[3] != 0) {
			int doorOffset;
			if (cells[3][3].slots[3] == 1)
				doorOffset = 0;
			else
				doorOffset = 35 * 1;
			drawClipped(g, doorImage, 16,47, doorOffset, 0, 35,35-2,0);
		}
		if (cells[2][3].slots[3] != 0) {
			if (cells[2][3].slots[3] == 1)
				drawClipped(g, doorImage, 51, 60, 83, 0, 17,20-2,0);
			else
				drawClipped(g, doorImage, 51, 60, 83, 19, 17,20-2,0);
		}
		// End Doors

		// Draw Walls Left
		if (cells[4][2].slots[0] != 0){//FAR
			if(cells[4][2].slots[0]==1)drawClipped(g, wall05Img, -8,47, 48, 0, 24,45-12,8192);
			else drawClipped(g, wall05Img,-8,47, 72, 0, 24,45-12,8192);
		}
		//NEAR
		if (cells[4][3].slots[0] != 0){
			if(cells[4][3].slots[0]==1) {
				drawClipped(g, wall05Img, 40, 47, 48, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 16, 47, 48, 0, 24, 45 - 12, 0);
			}
			else {
				drawClipped(g, wall05Img, 40, 47, 72, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 16, 47, 72, 0, 24, 45 - 12, 0);
			}

			drawClipped(g, gapImage, 64, 48, 18, 0, 4, 45 - 12,0);
		}

		// Draw Walls Right
		if (cells[4][5].slots[0] != 0){
			if(cells[4][5].slots[0]==1) {
				drawClipped(g, wall05Img, 136, 47, 48, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 112, 47, 48, 0, 24, 45 - 12, 0);
			}
			else {
				drawClipped(g, wall05Img, 136, 47, 72, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 112, 47, 72, 0, 24, 45 - 12, 0);
			}
			drawClipped(g, gapImage, 160, 47, 18, 0, 4, 45 - 12,8192);
		}
		if (cells[4][6].slots[0] != 0){
			if(cells[4][6].slots[0]==1)
				drawClipped(g, wall05Img, 160, 47, 48, 0, 24, 45 - 12, 0);
			else
				drawClipped(g, wall05Img, 160, 47, 72, 0, 24, 45 - 12, 0);
		}
		if (cells[4][4].slots[0] != 0){
			if(cells[4][4].slots[0]==1) {
				drawClipped(g, wall05Img, 88, 47, 48, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 64, 47, 48, 0, 24, 45 - 12, 0);
			}
			else {
				drawClipped(g, wall05Img, 88, 47, 72, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 64, 47, 72, 0, 24, 45 - 12, 0);
			}
		}

		// Near Left
		if (cells[5][3].slots[0] != 0) {
			if (cells[5][3].slots[0] == 1)
				drawClipped(g, wall01Img, -6, 24, 0, 0, 47, 64, 8192);
			else
				drawClipped(g, wall01Img, -6, 24, 47, 0, 47, 64, 8192);
			drawClipped(g, gapImage, 41, 24, 12, 0, 6, 64,0);
		}
		// Near Right
		if (cells[5][5].slots[0] != 0) {
			if (cells[5][5].slots[0] == 1)
				drawClipped(g, wall01Img, 135, 24, 0, 0, 47, 64, 0);
			else
				drawClipped(g, wall01Img, 135, 24, 47, 0, 47, 64, 0);

			drawClipped(g, gapImage, 168, 24, 12, 0, 6, 64,8192);
		}
		// Wall directly in front
		if (cells[5][4].slots[0] != 0) {
			if (cells[5][4].slots[0] == 1) {
				drawClipped(g, wall01Img, 88, 24, 0, 0, 47, 64, 8192);
				drawClipped(g, wall01Img, 41, 24, 0, 0, 47, 64, 0);
			} else {
				drawClipped(g, wall01Img, 88, 24, 47, 0, 47, 64, 8192);
				drawClipped(g, wall01Img, 41, 24, 47, 0, 47, 64, 0);
			}
		}

		// Side walls of the corridor, right-hand side
		if (cells[5][4].slots[1] != 0) {
			if (cells[5][4].slots[1]==1)
				drawClipped(g, leftPanel, 135, 7, 0, 0, 35, 93, 8192);
			else drawClipped(g, leftPanel, 135, 7, 35, 0, 35, 93, 8192);
		}
		if (cells[4][4].slots[1] != 0) {
			if (cells[4][4].slots[1]==1)
				drawClipped(g, wall05Img, 112, 24, 0, 0, 24, 64, 8192);
			else
				drawClipped(g, wall05Img, 112, 24, 24, 0, 24, 64, 8192);
			if(cells[5][4].slots[1] == 0 && cells[4][5].slots[2] == 0)
				drawClipped(g, gapImage, 136, 24, 0, 0, 13, 64, 8192);
		}
		if(cells[3][4].slots[1] != 0) {
			if (cells[3][4].slots[1]==1)
				drawClipped(g, wall01Img, 100, 48, 2*47, 0, 12, 33, 8192);
			else
				drawClipped(g, wall01Img, 100, 48, 53*2, 0, 12, 33,8192);
			if(cells[4][4].slots[1] == 0 && cells[3][5].slots[2] == 0)
				drawClipped(g, gapImage, 112, 48, 22, 0, 4, 34,8192);
		}
		if(cells[2][4].slots[1] != 0) {
			if (cells[2][4].slots[1]==1)
				drawClipped(g, wall01Img, 94, 60, 2*47, 34, 6, 17, 8192);
			else
				drawClipped(g, wall01Img, 94, 60, 50*2, 34, 6, 17,8192);
			if (cells[3][4].slots[1] == 0 && cells[2][5].slots[2] == 0)
				drawClipped(g, gapImage, 100, 60, 6, 26 * 2, 2, 18,8192);
		}

		// Side walls of the corridor, left-hand side
		if (cells[5][4].slots[3] != 0) {
			if (cells[5][4].slots[3]==1)
				drawClipped(g, leftPanel, 6, 7, 0, 0, 35, 93, 0);
			else drawClipped(g, leftPanel, 6, 7, 35, 0, 35, 93, 0);
		}
		if (cells[4][4].slots[3] != 0) {
			if (cells[4][4].slots[3]==1)
				drawClipped(g, wall05Img, 41, 24, 0, 0, 24, 64, 0);
			else
				drawClipped(g, wall05Img, 41, 24, 24, 0, 24, 64, 0);
			if(cells[5][4].slots[3] == 0 && cells[4][3].slots[2] == 0)
				drawClipped(g, gapImage, 29, 24, 0, 0, 13, 64,0);
		}
		if(cells[3][4].slots[3] != 0) {
			if (cells[3][4].slots[3]==1)
				drawClipped(g, wall01Img, 65, 48, 2*47, 0, 12, 33, 0);
			else
				drawClipped(g, wall01Img, 65, 48, 53*2, 0, 12, 33, 0);
			if(cells[4][4].slots[3] == 0 && cells[3][3].slots[2] == 0)
				drawClipped(g, gapImage, 61, 48, 22, 0, 4, 34, 0);
		}
		if(cells[2][4].slots[3] != 0) {
			if (cells[2][4].slots[3]==1)
				drawClipped(g, wall01Img, 76, 60, 2*47, 34, 7, 17, 0);
			else
				drawClipped(g, wall01Img, 76, 60, 50*2, 34, 7, 17, 0);
			if(cells[3][4].slots[3] == 0 && cells[2][3].slots[2] == 0)
				drawClipped(g, gapImage, 75, 60, 6, 26 * 2, 2, 18, 0);
		}

		// SHOW VIEW OUT Door
        if (escapeRequested) {
            g.setColor(0, 0, 0);
            g.fillRect(67, 44, 42, 42);
            drawClipped(g, wall01Img, 88 + fadeStep, 44, 73 + fadeStep, 20, 21 - fadeStep, 42, 8192);
            drawClipped(g, wall01Img, 67, 44, 73 + fadeStep, 20, 21 - fadeStep, 42, 0);
        }
		// stairs arrows
		if (cells[5][4].id == 1) {
			int idx = cells[5][4].row * mapWidth + cells[5][4].cellRow;
			if (matchTile(idx, 1) != -1) drawClipped(g, arrowImage, 75,8,0,0,27,44,0);
			if (matchTile(idx, 2) != -1) drawClipped(g, arrowImage, 35,bottomY-18,0,51,107,18,0);
		}
		if (cells[5][4].slots[0] == 0 && cells[4][4].id == 1) {
			int idx = cells[4][4].row * mapWidth + cells[4][4].cellRow;
			if (matchTile(idx, 1) != -1) drawClipped(g, arrowImage, 63,20,28,0,51,32,0);
			if (matchTile(idx, 2) != -1) drawClipped(g, arrowImage, 65,bottomY-20,0,44,46,7,0);
		}
		if (cells[5][4].slots[0] == 0 && cells[4][4].slots[0] == 0 &&cells[4][4].slots[2] == 0 && cells[3][4].id == 1) {
			int idx = cells[3][4].row * mapWidth + cells[3][4].cellRow;
			if (matchTile(idx, 1) != -1) drawClipped(g, arrowImage, 75,25, 47,32,26,14, 0);
			if (matchTile(idx, 2) != -1) drawClipped(g, arrowImage, 75,bottomY-22, 47,46,27,5, 0);
		}

		drawClipped(g, cornerImage,0,0,0,0,cornerImage.getWidth(),cornerImage.getWidth(),0);
		drawClipped(g, cornerImage,0,0,0,0,cornerImage.getWidth(),cornerImage.getWidth(),90);
		drawClipped(g, cornerImage,0,bottomY,0,0,cornerImage.getWidth(),cornerImage.getWidth(),0);
		drawClipped(g, cornerImage,0,screenHeight-6,0,0,cornerImage.getWidth(),cornerImage.getWidth(),0);

		drawClipped(g, cornerImage,screenWidth2-6,0,0,0,cornerImage.getWidth(),cornerImage.getWidth(),90);
		drawClipped(g, cornerImage,0,screenHeight-176,0,0,cornerImage.getWidth(),cornerImage.getWidth(),90);
		drawClipped(g, cornerImage,screenWidth2-6,screenHeight-176,0,0,cornerImage.getWidth(),cornerImage.getWidth(),90);
		g.setColor(255,255,255);
		g.drawRect(6,6,163,95);
		g.drawRect(6,bottomY + 6,163,92);
		if(screenState==1) {

			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			g.setColor(255, 255, 255);
			g.drawImage(compassImage,74,8,0);
			if (facing == 0) {
				g.drawString("N", screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
			} else if (facing == 2) {
				g.drawString("S", screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
			} else if (facing == 3) {
				g.drawString("W", screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
			} else if (facing == 1) {
				g.drawString("E", screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
			}

			//GOLD
			g.setColor(0x7574A6);
			g.drawRect(120,8,46,13);
			g.setColor(0x000000);
			g.fillRect(121,9,45,12);
			drawClipped(g,badgeImage,120,8,0,0,17,14,0);
            drawText(g, "" + gold, 162, 10, Graphics.RIGHT | Graphics.TOP);
			//END GOLD
		}
    }

    // Dialogue shown before a boss fight, chosen by the current world
    private void drawBossTaunt(Graphics g) {
        int x = 10;
        int y = 124;
        try {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 128);
            drawBox(g, 0, 120, dialogWidth, 80);
            if (worldId == 0) {
                drawMonsterFrame(g, enemyImage, mapLayers, 59, 88, 80, 0, 16);
                drawText(g, "I thought you had balls!", x, y, 0);
                drawText(g, "Seems all you can do is brag!", x, y + 14, 0);
            } else if (worldId == 1) {
                drawMonsterFrame(g, enemyImage, mapLayers, 60, 88, 80, 0, 16);
                drawText(g, "Heh heh heh...Your thoughts will ", x, y, 0);
                drawText(g, "bring death to you!", x, y + 14, 0);
            } else if (worldId == 2) {
                drawMonsterFrame(g, enemyImage, mapLayers, 61, 88, 80, 0, 16);
                drawText(g, "Hah hah hah...I never believed that ", x, y, 0);
                drawText(g, "you would make it this far!", x, y + 14, 0);
            }
            g.drawImage(faceImage, 88, 81, Graphics.HCENTER | Graphics.TOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        switch (screenState) {
            case 0:
                drawBackground(g);
                break;
            case 1:
            case 16:
            case 20:
            case 21:
            case 22:
                drawMap(g);
                drawPartyStatus(g);
                if (screenState == 16) {
                    drawListFrame(g);
                    drawText(g, "Oops! It's a trap!", 9, 106, 0);
                    break;
                }
                if (screenState == 20) {
                    // door opening animation, then the destination message
                    if (fadeStep <= 19) {
                        g.setColor(0, 0, 0);
                        g.fillRect(67, 44, 42, 42);
                        drawClipped(g, wall01Img, 88 + fadeStep, 44, 73 + fadeStep, 20, 21 - fadeStep, 42, 8192);
                        drawClipped(g, wall01Img, 67, 44, 73 + fadeStep, 20, 21 - fadeStep, 42, 0);
                        fadeStep += 5;
                        break;
                    }
                    drawListFrame(g);
                    if (worldId != 0 && worldId != 2) {
                        if (worldId == 1 && playerX == 0) {
                            drawText(g, "To Daedalus", 9, 106, 0);
                            break;
                        }
                        if (worldId == 1 && playerX == 7) {
                            drawText(g, "To Red Tower", 9, 106, 0);
                        }
                        break;
                    }
                    drawText(g, "To Sky City of Bien", 9, 106, 0);
                    break;
                }
                if (screenState != 21 && screenState != 22) {
                    break;
                }
                drawListFrame(g);
                drawText(g, "Teleporting...", 9, 106, 0);
                break;
            case 2:
                drawAutomap(g);
                break;
            case 3:
                drawScene(g);
                break;
            case 4:
                drawMap(g);
                drawWall(g);
                break;
            case 5:
                drawMap(g);
                drawGuardList(g);
                break;
            case 6:
                drawMap(g);
                drawStairsPrompt(g);
                break;
            case 7:
            case 25:
            case 26:
                drawMap(g);
                drawChest(g);
                break;
            case 8:
                drawMap(g);
                drawPartyStatus(g);
                paintBattleScreen(g);
                break;
            case 9:
                drawMap(g);
                drawPartyStatus(g);
                paintCampScreen(g);
                break;
            case 10:
                drawBossTaunt(g);
                break;
            case 11:
            case 15:
                drawMap(g);
                drawMessageList(g);
                break;
            case 12:
                drawMap(g);
                drawPartyStatus(g);
                drawFloorMenu(g);
                break;
            case 13:
                drawStatusScreen(g);
                break;
            case 14:
                drawPauseMenu(g);
                break;
            case 17:
                drawTitleScreen(g);
                break;
            case 18:
                drawLoading(g);
                break;
            case 19:
                drawHelpScroll(g);
                break;
            case 23:
                drawHelpMenu(g);
                break;
            case 24:
                drawOptionMenu(g);
                break;
            case 27:
                drawAboutScreen(g);
                break;
            case 29:
                drawHelpPanel(g);
                break;
            default:
                break;
        }
    }

    public void playSound(int track) {
        if (!soundOn) {
            return;
        }
        if (track == -1) {
            return;
        }
        try {
            if (currentTrack != -1) {
                stopSound(currentTrack);
            }
            loadTrack(track);
            if (players[track] != null) {
                players[track].prefetch();
                players[track].start();
                currentTrack = track;
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stopSound(int track) {
        if (!soundOn) {
            return;
        }
        if (track == -1) {
            return;
        }
        if (players[track] != null) {
            try {
                players[track].stop();
                players[track].deallocate();
                currentTrack = -1;
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopAllTracks() {
        for (int i = 0; i < players.length; i++) {
            stopSound(i);
            if (players[i] != null) {
                players[i].deallocate();
            }
        }
    }

    // Tracks 0 and 3 play once, all others loop
    private void loadTrack(int track) {
        // Every call builds a new Player and replaces the one stored for this track, which is then
        // closed. If creation fails, the earlier entry is left in place.
        InputStream stream = getClass().getResourceAsStream("/sound/" + track + ".mid");
        try {
            Player old = players[track];
            players[track] = Manager.createPlayer(stream, "audio/midi");
            if (old != null)
                old.close();
            if (track != 3 && track != 0) {
                players[track].setLoopCount(-1);
            } else {
                players[track].setLoopCount(1);
            }
            players[track].realize();
            players[track].addPlayerListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseImages() {
        ceilingImg = null;
        bottomBorder = null;
        wall01Img = null;
        gapImage = null;
        leftPanel = null;
        wall05Img = null;
        doorImage = null;
        backdrop = null;
        itemIcons = null;
        arrowImage = null;
        System.gc();
    }

    private Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage("/image/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    // Returns the offset of the PNG "PLTE" chunk tag, or -1 if absent
    public int findPaletteChunk(byte[] data, int length) {
        for (int i = 0; i < length - 3; i++) {
            if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
                return i;
            }
        }
        return -1;
    }

String[] fusionMenu;

public Image loadImage(String directory,String file){
	Image image = null;
	DataInputStream dataInputStream;
	int[] temp = null;
	try{
		dataInputStream = new DataInputStream(getClass().getResourceAsStream("/image/"+directory+".dat"));
		int length = 0;
		length = dataInputStream.readInt();
		temp = new int[length];
		for (int i = 0; i < length; i++){
			byte result = dataInputStream.readByte();
			temp[i] = ((result<0)?result+256:result);
		}
		dataInputStream.close();
	}catch (Exception e){
		e.printStackTrace();
	}
	try{
		int imageLength = 0;
		dataInputStream = new DataInputStream(getClass().getResourceAsStream("/image/"+file+".png"));
		while ((dataInputStream.read()) != -1){
			imageLength++;
		}
		dataInputStream.close();
		dataInputStream = new DataInputStream(getClass().getResourceAsStream("/image/"+file+".png"));
		byte[] buffer = new byte[imageLength];
		dataInputStream.readFully(buffer, 0, imageLength);
		
		
		final int plteIndex = findPaletteChunk(buffer, imageLength);
		int index = plteIndex + 4;
		
		for (int n = 0; n < temp.length; ++n) {
			buffer[index + n]=toByteValue(temp[n]);
		}
		
		int   size2 = ((((((buffer[index - 8] << 24) & 0xFF000000) | ((buffer[index - 7] << 16) & 0xFF0000)) | ((buffer[index - 6] <<  8) & 0xFF00)) | (buffer[index - 5] & 0xFF)));
		
		int crc32 = Crc32.compute(buffer,index - 4,  size2 + 4);
		
		buffer[index + size2 + 0] = (byte)((crc32 >>> 24) & 0xFF);
		buffer[index + size2 + 1] = (byte)((crc32 >>> 16) & 0xFF);
		buffer[index + size2 + 2] = (byte)((crc32 >>> 8)  & 0xFF);
		buffer[index + size2 + 3] = (byte)((crc32)        & 0xFF);
		
		image = Image.createImage(buffer, 0, imageLength);
		dataInputStream.close();
		return image;
	}catch (Exception e){
		e.printStackTrace();
	}
	return image;
}
public byte toByteValue(int result){
	
	return (result <= -1) ? (byte)(result + 256) : (byte)result;
}
void drawArrow(Graphics g,int x, int y,int direction){
	g.setColor(255,255,255);
	if (direction == 0){
		g.drawLine(x + 1, y + 3, x + 1, y + 4);
		g.drawLine(x + 2, y + 2, x + 2, y + 5);
		g.drawLine(x + 3, y + 1, x + 3, y + 6);
		g.drawLine(x + 4, y, x + 4, y + 7);
	}else if (direction == 1){
		g.drawLine(x + 1, y, x + 1, y + 7);
		g.drawLine(x + 2, y + 1, x + 2, y + 6);
		g.drawLine(x + 3, y + 2, x + 3, y + 5);
		g.drawLine(x + 4, y + 3, x + 4, y + 4);
	}else if (direction == 2){
		g.drawLine(x + 3, y, x + 4, y);
		g.drawLine(x + 2, y + 1, x + 5, y + 1);
		g.drawLine(x + 1, y + 2, x + 6, y + 2);
		g.drawLine(x, y + 3, x + 7, y + 3);
	}else if (direction == 3){
		g.drawLine(x, y, x + 7, y);
		g.drawLine(x + 1, y + 1, x + 6, y + 1);
		g.drawLine(x + 2, y + 2, x + 5, y + 2);
		g.drawLine(x + 3, y + 3, x + 4, y + 3);
	}
}
public int queueLength(){
	int i;
	for (i = 0; i < 2 && partySlots[i] >= 0; i++){
	}
	return i;
}
public void shiftQueue(){
	if (partySlots[0] >= 0)
		return;
	partySlots[0] = partySlots[1];
	partySlots[1] = -1;
}
public int randomInt(int i){
	while (true){
		int r = (random.nextInt() % i);
		if (r < 0)
			continue;
		return r;
	}
}
public boolean rollEncounter(){
	int mod=attackGrid[0][0]-1;
	mod = 8-(2*mod);
	if (randomInt(10) < mod){
		return true;
	}
	return false;
}
private void drawClipped(Graphics g, Image image, int x0, int y0, int texU, int texV, int w, int h, int direction){
	int originalClipWidth, originalClipHeight;
	originalClipWidth = 176;
	originalClipHeight = 208;
	if (direction == 0){
		g.setClip(x0, y0, w, h);
		g.drawImage(image, x0 - texU, y0 - texV, 0);

	}else if (direction == 8192){
		g.setClip(x0, y0, w, h);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawImage(image, x0 - image.getWidth() + texU + w,
				y0 - texV, 0, direction);
	}else if (direction == 16384){
		// vertical flip draws nothing
	}else if (direction == 32768){
		g.setClip(x0 - (w / 2), y0 - h, w, h);
		g.drawImage(image, x0 - texU - (w / 2), y0 - texV - h,
				0);

	}else if (direction == 90){
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawImage(image, x0 - texV, y0 - (image.getWidth() - texU - w),
				0, direction);
	}
	g.setClip(0, 0, originalClipWidth, originalClipHeight);

}
private void drawBox(Graphics g, int x, int y, int width, int height){
	g.setColor(255, 255, 255);
	g.drawRect(x, y, width, height);
	g.setColor(0, 0, 0);
	g.fillRect(x + 1, y + 1, width - 1, height - 1);
}
private void drawListFrame(Graphics g){
	drawBox(g, dialogX, dialogY, dialogWidth, dialogHeight);
	drawArrow(g, 163, 195, 3);

}
private void drawText(Graphics g, String text, int x, int y, int anchor){
	g.setFont(Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
	g.setColor(255, 255, 255);
	g.drawString(text, x, y, anchor);
}
private void drawMenu(Graphics g, String[] choices, int x, int y, int spacing, int cursor){
	for (int i = 0; i < choices.length; i++){
		drawText(g, choices[i], x, y + (spacing * i), 0);
	}
	g.setColor(255, 0, 0);
	for (int i = 0; i < choices.length; i++){
		if (cursor == i)
			g.drawString(choices[i], x, y + (spacing * i), 0);
	}
}
private void drawYesNo(Graphics g, int dialogChoice){
	drawBox(g, 120, 120, 40, 35);
	drawText(g, "Yes", 134, 125, 0);
	drawText(g, "No", 134, 141, 0);
	g.setColor(255, 0, 0);
	if (dialogChoice == 0){
		g.drawString("Yes", 134, 125, 0);
	}else {
		g.drawString("No", 134, 141, 0);
	}
}
private void loadCellEdges(int x, int y, int col,int row){
	int[] shifts = { 0, 2, 4, 6 };
	if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight){
		if (isVisited(x, y) == 0)
			return;
		int s = 0;
		int par = eventScript[(y * mapWidth) + x] & 0xff;
		for (int n = 0; n < 4; n++){
			cells[row][col].slots[n] = (par >> shifts[s]) & 3;
			cells[row][col].cellRow = (byte)x;
			cells[row][col].row = (byte)y;
			if (cells[row][col].slots[n] == 3){
				cells[row][col].slots[n] = 2;
			}
			s = ((s+1) & 0x0003);
		}
		cells[row][col].id = 1;
	}else {
		cells[row][col].id = 0;
	}
}
private void buildView(){
	int dir = 0;

	int mode = dir;
	int px, py;
	px = playerX;
	py = playerY;
	int temp1, temp2;
	if ((mode != 1) && (mode != 3)){
		temp1 = 8;
		temp2 = 8;
		px = px - (temp1 / 2);
		py = py - (temp2/ 2);
	}else{
		temp1 = 8;
		temp2 = 8;
		px = px - (temp1 / 2);
		py = py - (temp2 / 2);
	}
	if (mapWidth > temp1){
		if (px < 0){
			px = 0;
		}else if ((px + temp1) >= mapWidth){
			px = mapWidth - temp1;
		}
	}else{
		px = 0;
	}
	if (mapHeight > temp2){
		if (py < 0){
			py = 0;
		}else if ((py + temp2) >= mapHeight){
			py = mapHeight - temp2;
		}
	}else {
		py = 0;
	}
	//	Move the origin to the far corner of the view for rotated modes
	if (mode == 2){
		if (mapWidth > temp1){
			px += (temp1 - 1);
		}else {
			px = mapWidth - 1;
		}
		if (mapHeight > temp2){
			py += (temp2 - 1);
		}else {
			py = mapHeight - 1;
		}
	}else if (mode == 1){
		if (mapWidth > temp2){
			px += (temp2 - 1);
		}else {
			px = mapWidth - 1;
		}
	}else if (mode == 3){
		if (mapHeight > temp1){
			py += (temp1 - 1);
		}else {
			py = mapHeight - 1;
		}
	}
	int width = temp1;
	int height = temp2;

	for (int h = 0; h < 11; h++){
		for (int v = 0; v < 22; v++){
			
			cells[h][v].id = 0;
			cells[h][v].cellRow = 0;
			cells[h][v].row = 0;
			cells[h][v].slots[0] = 0;
			cells[h][v].slots[1] = 0;
			cells[h][v].slots[2] = 0;
			cells[h][v].slots[3] = 0;
		}
	}
	for (int i = 0; i < width; i++){
		for (int j = 0; j < height; j++){
			if (mode == 0){
				loadCellEdges((px + j), (py + i), j, i);
			}else if (mode == 1){
				loadCellEdges((px - i), (py + j), j, i);
			}else if (mode == 2){
				loadCellEdges((px - j), (py - i), j, i);
			}else if (mode == 3){
				loadCellEdges((px + i), (py - j), j, i);
			}
		}
	}
}
private void setCell(int x,int y,int u,int v){
	int direction = facing;
	if ((x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight)){

		int par = eventScript[(y * mapWidth) + x] & 0xff;

		for (int n = 0; n < 4; n++){

			if (direction == 0){
				cells[v][u].slots[n] = ((par >> 0) & 3);
			}else if (direction == 1){
				cells[v][u].slots[n] = (par >> 2) & 3;
			}else if (direction == 2){
				cells[v][u].slots[n] = (par >> 4) & 3;
			}else if (direction == 3){
				cells[v][u].slots[n] = (par >> 6)& 3;
			}
			direction = ((direction + 1) & 3);
		}
		cells[v][u].id = 1;
	}else {
		cells[v][u].id = 0;
	}
	cells[v][u].cellRow = x;
	cells[v][u].row = y;
}
private int getCellSide(int slot,int offset1,int offset2){

	return cells[5 + offset2][4 + offset1].slots[slot];
}
private void drawWall(Graphics g){
	int lineHeight = 14;
	int maxLines = 5;
	g.drawImage(barImg, 88, 70, Graphics.HCENTER | Graphics.VCENTER);
	drawListFrame(g);
	if (inputDelay == 0)
		drawText(g, "Something is written on the wall!", 9, 106, 0);
	pageCount = ((messages2.size() + 1) / maxLines);
	if (((messages2.size() + 1) % maxLines) == 0)
		pageCount = pageCount - 1;
	//Print lines of text to draw
	if (inputDelay == 0){
		for (int i = 0; (i < maxLines - 1 && i < messages2.size()); i++){
			drawText(g, (String)messages2.elementAt(i), 9, 106 + ((i + 1) * lineHeight), 0);
		}
	}else {
		for (int i = inputDelay; i < (maxLines + inputDelay) && i < (messages2.size()+1); i++){
			drawText(g, (String)messages2.elementAt(i - 1), 9,
					106 + ((i - inputDelay) * lineHeight), 0);
		}
	}
}

private void drawMessageList(Graphics g){
	int lineHeight = 14;
	int maxLines = 5;
	pageCount = (messages2.size() / maxLines);
	if((messages2.size() % maxLines) == 0){
		pageCount = (pageCount - 1);
	}
	drawBox(g, dialogX, dialogY, dialogWidth, dialogHeight);
	for (int i = inputDelay; i < (maxLines + inputDelay) && i < messages2.size(); i++){
		drawText(g, (String)messages2.elementAt(i), 9,
				106 + ((i - inputDelay) * lineHeight), 0);
	}
	drawArrow(g, 163,195,3);

}
private void drawFloorMenu(Graphics g){
	drawBox(g, 10,18, 40,66);
	if(cellX>listEnd){
		listEnd++;
		scrollTop++;
	}else if(cellX<scrollTop){
		scrollTop--;
		listEnd--;
	}
	for(int i=scrollTop;i<=listEnd;i++){
		byte selected=floors[i];
		if(selected!=0)
			drawText(g, " "+selected+"F", 17, 22+((i-scrollTop)*15), 0);
		else
			drawText(g, "Rtrn", 17, 22+((i-scrollTop)*15), 0);
		if(cellX==i){
			g.setColor(255,0,0);
			if(selected!=0)
				g.drawString(" "+selected+"F", 17, 22+((cellX-scrollTop)*15), 0);
			else
				g.drawString("Rtrn", 17, 22+((cellX-scrollTop)*15), 0);
		}
	}
	
	if(paused){
		byte selected=floors[cellX];
		drawListFrame(g);		
		drawText(g, "To "+selected+"F!", 9, 106, 0);
	}
}
private void drawScene(Graphics g){
	int dialogBoxX=2;
	int dialogBoxY=68;
	int dialogBoxWidth=170;
	int dialogBoxHeight=136;
	
	int actionMenuX2=9;
	int actionMenuY2=80;
	int textSpacingV2=16;
	
	g.setColor(0,0,0);
	g.fillRect(0,0,screenWidth2,screenHeight);
	g.drawImage(arrowImg, screenWidth2/2-1,1, Graphics.TOP|Graphics.HCENTER);
	g.drawImage(cursorImg, 74,27, 0);

	g.setColor(255,255,255);
	g.drawRect(2,0,170,66);
	drawBox(g, dialogBoxX, dialogBoxY, dialogBoxWidth, dialogBoxHeight);
	g.setColor(117,116,166);
	g.drawRect(124,2,46,13);
	
	g.setColor(0,0,0);
	g.fillRect(125,3,45,12);
	drawClipped(g, badgeImage, 124,2,0,0, 17, 14, 0);
	drawText(g, ""+gold, 166,4,Graphics.TOP|Graphics.RIGHT);

	switch(phase){
	case 0: 
		drawText(g,"This is the Shop. You can heal", actionMenuX2, actionMenuY2, 0);
		drawText(g,"your party, raise your stats,", actionMenuX2, actionMenuY2+(textSpacingV2), 0);
		drawText(g,"and fuse demons!", actionMenuX2, actionMenuY2+(textSpacingV2*2), 0);
		drawArrow(g, 162, 196,3);
		break;
	case 1: 
		drawMenu(g,actionNames, actionMenuX2, actionMenuY2, textSpacingV2, cellX); 
		break;
	case 2: drawPartyList(g); break;
	case 3: 
		drawMenu(g,demonMenu, actionMenuX2, actionMenuY2, textSpacingV2,escapeChance); 
		break;
	case 4: 
		drawDemonList(g); 
		break;
	case 8: 
	case 9: 
		drawMenu(g,increaseNames, actionMenuX2, actionMenuY2, textSpacingV2,animFrame); 
		break;
	case 10:
	case 11:
	case 12:
		drawMenu(g,dialogMenu, actionMenuX2, actionMenuY2, textSpacingV2,animFrame); 
		break;
	case 13: 
		drawRecipeList(g);
		break;
	case 14:
		if (animFrame3 < 10)
			drawText(g, "Fusing...",actionMenuX2, actionMenuY2, 0);
		else{
			drawBattle(g);
		}
		break;
	case 15:
		drawText(g, "Created "+demonNames[attackTarget],actionMenuX2, actionMenuY2, 0); 
		drawArrow(g, 162, 196,3);
		break;
	case 16: drawCharacterSheet(g); break;
	case 17:
		drawText(g, "Loading data...", actionMenuX2, actionMenuY2+20, 0);
		drawBox(g, 15,115,140,10);
		g.setColor(255,255,255);
		g.fillRect(16,117,((animFrame3*138)/5),7);
		break;
	case 20:
		if(cellX==0){
			if(animFrame==0)
				cost=100;
			else if(animFrame==1)
				cost=50;
			else if(animFrame==2)
				cost=200;
		}else if(cellX==1)
			cost=200;
		if(cellX<2)
			drawText(g, "Will cost "+cost+"\u045b", actionMenuX2, actionMenuY2, 0); 
		else
			drawText(g, "Do you want to fuse it?", actionMenuX2, actionMenuY2, 0); 
		drawYesNo(g,dialogChoice);
		break;
	default: break;
	case 21:
		if(gold<cost)
			drawText(g, "Not enough Macca!", actionMenuX2, actionMenuY2, 0); 
		else if(!canIncrease)
			drawText(g, "Can't increase further!", actionMenuX2, actionMenuY2, 0); 
		else if(animFrame==0)
			drawText(g, "Can't heal!", actionMenuX2, actionMenuY2, 0); 
		else if(animFrame==1)
			drawText(g, "Can't recover!", actionMenuX2, actionMenuY2, 0); 
		else if(animFrame==2)
			drawText(g, "No need to revive!", actionMenuX2, actionMenuY2, 0); 
		drawArrow(g, 162, 196,3);
		break;	
	}
}
private void drawDemonList(Graphics g){
	int firstItem = 0;
	int demonLevelX=90;
	int demonNameX=12;
	int demonRaceX=136;

	int rowHeight = 16;
	int demonListCaptionY=80;
	int demonNameY=25;
	if(demonCount-1<listEnd)
		listEnd=demonCount-1;
	
	if(escapeChance>listEnd){
		listEnd++;
		scrollTop++;
	}else if(escapeChance<scrollTop){
		scrollTop--;
		listEnd--;
	}
	drawText(g, "Name", demonNameX,demonListCaptionY, 0);
	drawText(g, "Level", demonLevelX,demonListCaptionY, 0);
	drawText(g, "Race", demonRaceX,demonListCaptionY, 0);
	if(demonCount==0)
		return;
	try{
	for(int i=scrollTop;i<=listEnd;i++){
		drawText(g,""+getUnit(battleMembers[i]).name,demonNameX,demonNameY+demonListCaptionY+(i-scrollTop)*rowHeight, 0);
		drawText(g,""+getUnit(battleMembers[i]).level,demonLevelX+24,demonNameY+demonListCaptionY+(i-scrollTop)*rowHeight, Graphics.RIGHT|Graphics.TOP);
		drawText(g,""+raceNames[toBand(getUnit(battleMembers[i]).nameIndex)],demonRaceX,demonNameY+demonListCaptionY+(i-scrollTop)*rowHeight, 0);
		if(escapeChance==i){
			g.setColor(247,144,29);
			g.drawRect(demonNameX-2,demonNameY-1+demonListCaptionY+(i-scrollTop)*rowHeight, 150, 14);
		}
	}
	}catch(Exception e){e.printStackTrace();}
}
private void drawPartyList(Graphics g){
	int demonNameX=9;
	int demonListCaptionY=80;
	int rowHeight = 16;
	if(demonCount<1)
		listEnd=1;
	if(escapeChance>listEnd){
		listEnd++;
		scrollTop++;
	}else if(escapeChance<scrollTop){
		scrollTop--;
		listEnd--;
	}
	
	for(int i=scrollTop;i<=listEnd;i++){
		if(i<2){
			drawText(g,""+getUnit(i).name,demonNameX,demonListCaptionY+(i-scrollTop)*rowHeight, 0);
		}else{
			if(battleMembers[i-2]<0)
				break;
			drawText(g,""+getUnit(battleMembers[i-2]).name,demonNameX,demonListCaptionY+(i-scrollTop)*rowHeight, 0);
		}
		if(escapeChance==i){
			g.setColor(255, 0, 0);
			if(i<2){
				g.drawString(""+getUnit(i).name,demonNameX,demonListCaptionY+(i-scrollTop)*rowHeight, 0);
			}else{
				g.drawString(""+getUnit(battleMembers[i-2]).name,demonNameX,demonListCaptionY+(i-scrollTop)*rowHeight, 0);
			}
		}
	
	}
}

	byte[][] dataRows;
	byte[][] extraData;
	int counter3;
	int auxIndex;
	boolean toggled;
	boolean updateFlag;
	boolean canFuse;
	Image extraImage;
	Image overlayImage;
	int auxCount;
	long auxLong;

	private void drawRecipeList(Graphics g){
			int x=12;
			int x2=120;
			int y=80;
			int s=16;
			int ex=demonCount-2;
			if(ex<listEnd)
				listEnd=ex;
			if(escapeChance>listEnd){
				listEnd++;
				scrollTop++;
			} else if(escapeChance<scrollTop){
				scrollTop--;
				listEnd--;
			}
			drawText(g,"Name",x,y,0);
			drawText(g,"Create",x2,y,0);
			try{
				for(int i=scrollTop;i<=listEnd;i++){				
					drawText(g,demonNames[getUnit(attackTable[i][0]).nameIndex]+"",x,y+25+s*(i-scrollTop),0);
					if(
						attackTable[i][1]==-1){
						for(int k=0;k<3;k++){
							g.setColor(255,255,255);
							g.drawLine(x2+(k*13),y+25+s*(i-scrollTop)+5,x2+(k*13)+7,y+25+s*(i-scrollTop)+5);
						}
					} else {
						drawText(g,demonNames[attackTable[i][1]]+"",x2,y+25+s*(i-scrollTop),0);
					}
					if(escapeChance==i){
						g.setColor(247,144,29);
						g.drawRect(x-2,y-1+25+(i-scrollTop)*s,157,14);
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			if(!busy){
					drawBox(g,2,134,170,70);
					drawText(g,"They can't fuse together!",10,142,0);
					drawArrow(g,162,196,3);
			}
			if(!hasDemon){
				drawBox(g,2,134,170,70);
				drawText(g,"Sorry...Your level is not enough.",10,140,0);
			}
			if(!battleReady){
				drawBox(g,2,134,170,70);
				drawText(g,"You already have the demon!",10,140,0);
			}
	}
	//===========
	private void drawGuardList(Graphics g){
		g.drawImage(background,20,61,0);
		drawBox(g,dialogX,dialogY,dialogWidth,dialogHeight);
		int j=5;
		if(inputDelay==0){
			drawText(g,"Guard: ",9,106,0);
		}
		pageCount=(messages2.size()+1)/5;
		if((messages2.size()+1)%5==0)
			pageCount--;
		if(inputDelay==0){
			for(int i=0; i<j-1; i++){
				if(i<messages2.size())
				drawText(g,(String)(messages2.elementAt(i)),9,106+(i+1)*14,0);
				
			}
		} else {
			for(int i=inputDelay; i<j+inputDelay; i++){
				if(i<messages2.size()+1)
				drawText(g,(String)(messages2.elementAt(i-1)),9,106+(i-inputDelay)*16,0);
			}
		}
		drawArrow(g,163,195,3);
	}
	private void drawStairsPrompt(Graphics g){
			drawBox(g,dialogX,dialogY,dialogWidth,dialogHeight);
			if(canMove){
					drawText(g,"Proceed downstairs?",9,106,0);
					drawYesNo(g,blinkPhase);
			} else {
					drawText(g,"Proceed upstairs?",9,106,0);
					drawYesNo(g,blinkPhase);
			}
	}
	private void drawChest(Graphics g){
		if(!chestOpened){
					if(chestResult == 0){
						drawClipped(g,buttonImg,69,78,0,27,39,22,0);
						drawBox(g,dialogX,dialogY,dialogWidth,dialogHeight);
						drawText(g,"Open the chest?",9,106,0);
						drawYesNo(g,chestItem);
					} else {
						drawClipped(g,buttonImg,69,73,0,0,39,27,0);
						if(chestResult == 1){
							drawListFrame(g);
							drawText(g,"Got 500 Macca!",9,106,0);
						} else if(chestResult == 2){
							drawListFrame(g);
							drawText(g,"Got 1 Bead!",9,106,0);
						} else if(chestResult == 3){
							drawListFrame(g);
							drawText(g,"Obtained [Tabasa's Statue]!",9,106,0);
						} else if(chestResult == 4){
							drawListFrame(g);
							drawText(g,"Obtained [White Dragon Orb]!",9,106,0);
						}
					}
		} else {
			if(screenState == 7){
				drawClipped(g,buttonImg,69,73,0,0,39,27,0);
				drawListFrame(g);
				drawText(g,"The chest had been opened.",9,106,0);
			}
		}
	}
	private void drawAutomap(Graphics g){
		g.setColor(0,0,0);
		g.fillRect(0,0,128,128);
		buildView();
		int w=mapWidth;
    	int h=mapHeight;
    	if(w>8)
			w=8;
    	if(h>8)
			h=8;
    	int mscale=12;
		int mx=screenWidth/2-(w/2)*mscale;
		int my=screenWidth/2-(h/2)*mscale-12;
    	for(int y=0;y<8;y++){
			for(int x=0;x<8;x++){	
			   	if(cells[y][x].id==1){ 
				//===如果存在===
					g.setColor(0,128,0);
					g.fillRect(mx+x*mscale,my+y*mscale,mscale,mscale);
					drawHorizontalWall(g,cells[y][x].slots[0],mx+x*mscale,my+y*mscale);
					drawHorizontalWall(g,cells[y][x].slots[2],mx+x*mscale,my+y*mscale+mscale-1);		
					drawVerticalWall(g,cells[y][x].slots[3],mx+x*mscale,my+y*mscale);
					drawVerticalWall(g,cells[y][x].slots[1],mx+x*mscale+mscale-1,my+y*mscale);
					int type=cells[y][x].row*mapWidth+cells[y][x].cellRow;
					if(matchTile(type,6)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+1,my+y*mscale+1,57,0,10,10,0);
					} else if(matchTile(type,11)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+1,my+y*mscale+1,77,0,10,10,0);
					} else if(matchTile(type,4)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+1,my+y*mscale+1,67,0,10,10,0);
					} else if(matchTile(type,1)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,32,1,8,9,0);
					} else if(matchTile(type,2)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,40,1,8,9,0);
					} else if(matchTile(type,3)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,48,2,8,8,0);
					}
					//player marker, drawn by facing direction
					if(cells[y][x].cellRow==playerX&&cells[y][x].row==playerY){
							if(facing==0){
								drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,0,2,8,8,0);//上
							} else if(facing==2){
								drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,8,2,8,8,0);
							} else if(facing==3){
								drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,16,2,8,8,0);
							} else if(facing==1){
								drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,24,2,8,8,0);
							}
					}		
				}
			}  	
		}
		g.setColor(255,255,255);
		g.drawRect(mx,my,8*mscale,8*mscale);
		g.drawLine(0,140,176,140);
		if(worldId==0)
			drawText(g,"Daedalus "+floorNum+"F",10,140+10,0);	
		else if(worldId==1)
			drawText(g,"Sky City of Bien "+floorNum+"F",10,140+10,0);
		else if(worldId==2)
			drawText(g,"Red Tower "+floorNum+"F",10,140+10,0);
		//===========
		if(phase==1){
			int cx=mx+6;
			int tx=90;
			int ty=my+15;
			int step=14;
			drawBox(g,mx-7,my,110,110);
			drawClipped(g,backdrop,cx,ty,0,0,24,10,0);
			drawClipped(g,backdrop,cx+25,ty,24,0,8,10,0);
			drawText(g,"Location",tx,ty,0);
			drawClipped(g,backdrop,cx,ty+step,32,0,16,10,0);
			drawText(g,"Stairs",tx,ty+step,0);
			drawClipped(g,backdrop,cx,ty+step*2,48,0,8,10,0);
			drawText(g,"Elevator",tx,ty+step*2,0);
			drawClipped(g,backdrop,cx,ty+step*3,57,0,10,10,0);
			drawText(g,"Dark Area",tx,ty+step*3,0);
			drawClipped(g,backdrop,cx,ty+step*4,67,0,10,10,0);
			drawText(g,"Exit",tx,ty+step*4,0);
			drawClipped(g,backdrop,cx,ty+step*5,77,0,10,10,0);
			drawText(g,"Shop",tx,ty+step*5,0);
		}
	}
	private void drawHorizontalWall(Graphics g,int t,int x,int y){
		if(t==0) return;
		if(t==2){
			g.setColor(0,255,0);
			g.drawLine(x,y,x+3,y);
			g.drawLine(x+8,y,x+11,y);
		} else {
			g.setColor(0,255,0);
			g.drawLine(x,y,x+11,y);
		}
	}
	private void drawVerticalWall(Graphics g,int t,int x,int y){
		if(t==0)
			return;
		if(t==2){
			g.setColor(0,255,0);
			g.drawLine(x,y,x,y+3);
			g.drawLine(x,y+8,x,y+11);
		} else {
			g.setColor(0,255,0);
			g.drawLine(x,y,x,y+11);
		}
	}
	private void markVisited(int x,int y){
		int bit=1;
		int col=x/8;
		int shift=x%8;
		int rowBytes=mapWidth/8;
		byte v=visitedCells[worldId][floorNum-1][rowBytes*y+col];
		byte mask=(byte)(bit<<shift);
		if((v&mask)==0){
			visitedCells[worldId][floorNum-1][rowBytes*y+col]=(byte)(v|mask);
		}
	}
	private int isVisited(int x,int y){
		int bit=1;
		int col=x/8;
		int shift=x%8;
		int rowBytes=mapWidth/8;
		if((visitedCells[worldId][floorNum-1][rowBytes*y+col]&(byte)(bit<<shift))==0){
			return 0;
		}
		return 1;
	}
	private void updateBattle(){
	        counter3++;
			if(counter3>=4){
			counter3=0;
			int i=0;
			// Heroes and the summoned demon take poison damage; stocked demons regenerate.
			while(i<7){
				if(i>=2&&i!=partySlots[0]){
					if(getUnit(i).hasName==32768){
						if(getUnit(i).status==0){
								getUnit(i).hp+=2;
								if(getUnit(i).hp>getUnit(i).maxHp){
										getUnit(i).hp=getUnit(i).maxHp;
								}
								if(getUnit(i).maxMp>0){
										getUnit(i).mp++;
										if(getUnit(i).mp>getUnit(i).maxMp){
												getUnit(i).mp=getUnit(i).maxMp;
										}
								}
						}
					}
				} else {
					if(getUnit(i).status==4096||getUnit(i).status==4){
						getUnit(i).hp-=2;
					} else if(getUnit(i).status==1){
						getUnit(i).hp-=1;
					}
					// An hp of zero or less marks the unit with status 32768.
					if(getUnit(i).hp<=0){
						getUnit(i).status=32768;
					}
				}
				i++;
			}
			// Each tick costs gold equal to field 9 of the demon's 14-short stats entry. Once gold
			// is exhausted it is held at 0 and the demon loses 2 hp per tick instead.
			if(partySlots[0]!=-1){
				gold-=unitStats[14*getUnit(partySlots[0]).nameIndex+9];
				if(gold<=0){
				gold=0;
				getUnit(partySlots[0]).hp-=2;
				if(getUnit(partySlots[0]).hp<=0)
					getUnit(partySlots[0]).status=32768;
				}
			}
		
			if(getUnit(0).status==32768&&getUnit(1).status==32768){
				releaseImages();
				System.gc();
				loadStage();
				screenState=10;
			} else {
				if(partySlots[0]!=-1&&getUnit(partySlots[0]).status==32768){
					getUnit(partySlots[0]).hasName=32768;
					partySlots[0]=-1;
					shiftQueue();		
				} else {
					if(partySlots[1]!=-1&&getUnit(partySlots[1]).status==32768){
						getUnit(partySlots[1]).hasName=32768;
						partySlots[1]=-1;
						shiftQueue();
					}
				}
			}
			}
	}
	private void loadStage(){
			stageIndex=worldId+59;
			enemyImage=loadImage(unitStats[14*stageIndex+13]+"");
			faceImage=loadImage("gameover");
			playSound(3);
			animFrame3=0;
			mapLayers=loadDrawPositions(stageIndex);
			actor=-1;
			hoverIndex=-1;
	}
	private void handleInput(int ki){
		int id=0;

		if(ki==1){//直进
			movePlayer(facing);
			updateView(facing,0);
			updateBattle();
		} else if(ki==4){//switch
			facing=oppositeDirection(facing);
			updateView(facing,0);
		} else if (ki==5){
			facing=(-1+facing)&3;
			updateView(facing,0);
		} else if (ki==6){
			facing=(1+facing)&3;
			updateView(facing,0);
		} else if(ki==7){
			fadeStep+=5;
			if(fadeStep>19){
				movePlayer(facing);
				updateBattle();
				updateView(facing,0);
				screenState=1;
				fadeStep=0;
				escapeRequested=false;
			}
		}
	}
	private void movePlayer(int dir){
		fadeLevel=playerX;
		prevY=playerY;
		if(dir == 0) {
			if(playerY!=0) {
				playerY--;
			}
		} else if(dir == 1) {
			if(playerX!=mapWidth-1){
				playerX++;
			}
		} else if(dir == 2) {
			if(playerY!=mapHeight-1){
				playerY++;
			}
		} else if(dir == 3) {
			if(playerX!=0) {
				playerX--;
			}
		}
	}
	private int oppositeDirection(int dir) {
        return new int[]{2,3,0,1}[dir];
    }
	/**
	 * Rebuilds the 8x8 minimap cells from a window 8 cells wide and 6 deep, rotated so the facing
	 * direction points to row 0. For every direction the player's own cell lands at column 4, row 5.
	 * Rows 6 and 7 stay cleared.
	 */
	private void updateView(int dir,int type){
		int px=playerX;
		int py=playerY;
		int rangs=4;
		int rangs2=5;
		int sw=8;
		int sh=6;
		for(int y=0;y<8;y++){
			for(int x=0;x<8;x++){
				cells[y][x].id=0;
				cells[y][x].cellRow=0;
				cells[y][x].row=0;
				cells[y][x].slots[0]=0;
				cells[y][x].slots[1]=0;
				cells[y][x].slots[2]=0;
				cells[y][x].slots[3]=0;				
			}
		}
		//front=0,right=1,back=2,left=3			
		if(dir==0){
			px=px-rangs;
			py=py-rangs2;
		} else if(dir==1){
			px=px+rangs2;
			py=py-rangs;
		} else if(dir==2){
			px=px+rangs;
			py=py+rangs2;
		} else if(dir==3){
			px=px-rangs2;
			py=py+rangs;
		}
		for (int y=0;y<sh;y++) { 
			for (int x=0;x<sw;x++) {
				int x2=0;
				int y2=0;
	            if(dir==0){//前
	            	x2=px+x;
	            	y2=py+y;
	            } else if(dir==1){//右
	            	x2=px-y;
	            	y2=py+x;
	            } else if(dir==2){//背
	            	x2=px-x;
	            	y2=py-y;
	            } else if(dir==3){//左
	            	x2=px+y;
	            	y2=py-x;
	            }
					setCell(x2,y2,x,y);
        	}
      	}
		if(type!=0)
			 return;
		
		//clear the walls between cells that open sides join
		if(getCellSide(0,0,0)!=0){
			cells[4][4].slots[3]=0;
			cells[4][4].slots[1]=0;
			cells[3][4].slots[3]=0;
			cells[3][4].slots[1]=0;
			cells[2][4].slots[3]=0;
			cells[2][4].slots[1]=0;
		}
		if(getCellSide(0,0,-1)!=0){
			cells[3][4].slots[3]=0;
			cells[3][4].slots[1]=0;
			cells[2][4].slots[3]=0;
			cells[2][4].slots[1]=0;
		}
		if(getCellSide(0,0,-2)!=0){
			cells[2][4].slots[3]=0;
			cells[2][4].slots[1]=0;
		}
		if(
		(
		getCellSide(3,0,0)!=0&&getCellSide(3,0,-1)!=0)||
		(
		getCellSide(0,-1,0)!=0&&getCellSide(3,0,-1)!=0
		)||
		(getCellSide(0,0,0)!=0&&getCellSide(3,0,0)!=0)||
		(getCellSide(0,0,0)!=0&&getCellSide(0,-1,0)!=0)
		){
			cells[4][3].slots[0]=0;
			cells[3][3].slots[2]=0;
		}
		if(
		(getCellSide(1,0,0)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(0,1,0)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(0,0,0)!=0&&getCellSide(1,0,0)!=0)||
		(getCellSide(0,0,0)!=0&&getCellSide(0,1,0)!=0)
		){
			cells[4][5].slots[0]=0;
			cells[3][5].slots[2]=0;
		}
		if(
		(getCellSide(3,0,-1)!=0&&getCellSide(3,0,-2)!=0)||
		(getCellSide(3,0,-1)!=0&&getCellSide(0,0,-1)!=0)||
		(getCellSide(0,0,-1)!=0&&getCellSide(0,-1,-1)!=0)||
		(getCellSide(0,-1,-1)!=0&&getCellSide(3,0,-2)!=0)
		){
			cells[3][3].slots[0]=0;
			cells[2][3].slots[2]=0;
		}
		if(
		(getCellSide(3,0,0)!=0&&getCellSide(3,0,-1)!=0)||
		(getCellSide(0,-1,-1)!=0&&getCellSide(3,0,-1)!=0)||
		(getCellSide(3,0,0)!=0&&getCellSide(3,0,-1)!=0)||
		(getCellSide(0,-1,0)!=0&&getCellSide(3,0,-1)!=0)||
		(getCellSide(0,0,0)!=0&&getCellSide(0,-1,0)!=0)
		){
			cells[3][2].slots[0]=0;
			cells[2][2].slots[2]=0;
		}
		if(
		(getCellSide(1,0,-1)!=0&&getCellSide(1,0,-2)!=0)||
		(getCellSide(1,0,-1)!=0&&getCellSide(0,0,-1)!=0)||
		(getCellSide(0,0,-1)!=0&&getCellSide(0,1,-1)!=0)||
		(getCellSide(0,1,-1)!=0&&getCellSide(1,0,-2)!=0)
		){
			cells[3][5].slots[0]=0;
			cells[2][5].slots[2]=0;
		}
		if(
		(getCellSide(1,0,0)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(0,1,-1)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(1,0,0)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(0,1,0)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(0,0,0)!=0&&getCellSide(0,1,0)!=0)
		){
			cells[3][6].slots[0]=0;
			cells[2][6].slots[2]=0;
		}
		if((getCellSide(0,0,0)!=0&&getCellSide(0,-1,0)!=0)||
		(getCellSide(0,-1,0)!=0&&getCellSide(3,0,-1)!=0)||
		getCellSide(3,0,0)!=0&&getCellSide(3,0,-1)!=0){
			cells[3][3].slots[3]=0;
			cells[3][2].slots[1]=0;
		}
		if((getCellSide(0,0,0)!=0&&getCellSide(0,1,0)!=0)||
		(getCellSide(0,1,0)!=0&&getCellSide(1,0,-1)!=0)||
		getCellSide(1,0,0)!=0&&getCellSide(1,0,-1)!=0){
			cells[3][5].slots[1]=0;
			cells[3][6].slots[3]=0;
		}
		if((getCellSide(0,0,-1)!=0&&getCellSide(0,-1,-1)!=0)||
		(getCellSide(0,-1,-1)!=0&&getCellSide(3,0,-2)!=0)||
		getCellSide(3,0,-1)!=0&&getCellSide(3,0,-2)!=0||getCellSide(0,-1,-2)!=0){
			cells[2][3].slots[3]=0;
			cells[2][2].slots[1]=0;
		}
		if((getCellSide(0,0,-1)!=0&&getCellSide(0,1,-1)!=0)||
		(getCellSide(0,1,-1)!=0&&getCellSide(1,0,-2)!=0)||
		getCellSide(1,0,-1)!=0&&getCellSide(1,0,-2)!=0||getCellSide(0,1,-2)!=0){
			cells[2][5].slots[1]=0;
			cells[2][6].slots[3]=0;
		}
		if((getCellSide(0,0,0)!=0)&&getCellSide(3,0,0)!=0){
				cells[3][3].slots[3]=0;
				cells[3][2].slots[1]=0;
				cells[3][2].slots[0]=0;
				cells[2][2].slots[2]=0;
		}
		if((getCellSide(0,0,0)!=0)&&getCellSide(1,0,0)!=0){
			cells[3][5].slots[1]=0;
			cells[3][6].slots[3]=0;
			cells[3][6].slots[0]=0;
			cells[2][6].slots[2]=0;
		}
		if(getCellSide(3,0,0)!=0){
			cells[5][3].slots[3]=0;
			cells[5][2].slots[0]=0;
		}
		if(getCellSide(1,0,0)!=0){
			cells[5][5].slots[1]=0;
			cells[5][6].slots[0]=0;
		}
		if((getCellSide(0,0,-1)!=0)&&(getCellSide(3,0,-1)!=0)){
			cells[2][3].slots[3]=0;
		}
		if((getCellSide(0,0,-1)!=0)&&(getCellSide(1,0,-1)!=0)){
			cells[2][5].slots[1]=0;
		}
	}

	int returnPhase;
	int soundChoice;
	boolean readyFlag;
	boolean hasSaveData;
	boolean loadRequested;
	String eventData;

	public void keyPressed(int key) {
		int unit;
		lastKey = key;
		switch (screenState) {

		case 1: // '\001'
			switch (key) {
			case -6: // '\uFFFA'
				chapter = screenState;
				screenState = 14;
				stopSound(1);
				return;

			case 49: // '1'
				if (!battleActive)
					return;
				screenState = 2;
				phase = 0;
				return;

			case 51: // '3'
				screenState = 9;
				phase = 0;
				return;

			case -1: // '\uFFFF'
			case 50: // '2'
				if (!actionReady[0])
					actionReady[0] = true;
				return;

			case -4: // '\uFFFC'
			case 54: // '6'
				if (!actionReady[1])
					actionReady[1] = true;
				return;

			case -3: // '\uFFFD'
			case 52: // '4'
				if (!actionReady[3])
					actionReady[3] = true;
				return;

			case -2: // '\uFFFE'
			case 56: // '8'
				if (!actionReady[2])
					actionReady[2] = true;
				return;

			default:
				return;
			}

		case 2: // '\002'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
				return;
			}
			if (key == 42) {
				if (phase == 0) {
					phase = 1;
					return;
				} else {
					phase = 0;
					return;
				}
			}
			if (key == 35) {
				screenState = 1;
				updateView(facing, 0);
				return;
			}
			break;

		case 3: // '\003'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
			}
			switch (phase) {
			case 0: // '\0'
				if (key == -5 || key == 53)
					phase = 1;
				return;

			case 1: // '\001'
				if (key == -5 || key == 53) {
					// Rows 0 and 2 build battleMembers from slots 2 to 6 that have a name. Row 2
					// leaves out units whose status is 32768. At most five units fit the five
					// entries.
					if (cellX == 0 || cellX == 2) {
						demonCount = 0;
						for (int i = 0; i < 5; i++)
							battleMembers[i] = -1;

						for (int i = 2; i < 7; i++)
							if (getUnit(i).hasName == 0)
								continue;
							else if (cellX == 2 && getUnit(i).status != 32768) {
								battleMembers[demonCount] = i;
								demonCount++;
							} else if (cellX == 0) {
								battleMembers[demonCount] = i;
								demonCount++;
							}

						scrollTop = 0;
						if (cellX == 0) {
							phase = 2;
							listEnd = 6;
							return;
						} else {
							phase = 4;
							listEnd = 4;
							attackIndex = -1;
							attackSource = -1;
							return;
						}
					}
					if (cellX == 1) {
						phase = 3;
						return;
					}
					if (cellX == 3) {
						turnBack();
						arrowImg = null;
						cursorImg = null;
						System.gc();
						cellX = 0;
						return;
					}
				} else if (key == 50 || key == -1) {
					cellX = (cellX + 3) % 4;
					return;
				} else if (key == 56 || key == -2) {
					cellX = (cellX + 1) % 4;
					return;
				}
				break;

			case 2: // '\002'
				if (key == -5 || key == 53) {
					if (escapeChance == 0) {
						phase = 10;
						return;
					}
					if (escapeChance == 1) {
						phase = 11;
						return;
					}
					if (escapeChance >= 2) {
						phase = 12;
						return;
					}
				} else if (key == 50 || key == -1) {
					if (escapeChance > 0)
						escapeChance--;
					return;
				} else if (key == 56 || key == -2) {
					if (escapeChance < demonCount + 1)
						escapeChance++;
					return;
				} else if (key == 35) {
					phase = 1;
					escapeChance = 0;
				}
				break;

			case 3: // '\003'
				if (key == -5 || key == 53) {
					if (escapeChance == 0) {
						phase = 8;
						return;
					}
					if (escapeChance == 1) {
						phase = 9;
						return;
					}
				} else if (key == 50 || key == -1) {
					escapeChance = (escapeChance + 1) % 2;
					return;
				} else if (key == 56 || key == -2) {
					escapeChance = (escapeChance + 1) % 2;
					return;
				} else if (key == 35) {
					phase = 1;
					escapeChance = 0;
				}
				break;

			case 4: // '\004'
				if (key == -5 || key == 53) {
					if (demonCount <= 1)
						return;
					phase = 17;
					animFrame3 = 0;
					attackIndex = escapeChance;
					return;
				} else if (key == 50 || key == -1) {
					if (escapeChance > 0)
						escapeChance--;
					return;
				} else if (key == 56 || key == -2) {
					if (escapeChance < demonCount - 1)
						escapeChance++;
					return;
				} else if (key == 35) {
					phase = 1;
					escapeChance = 0;
				}
				break;

			case 8: // '\b'
			case 9: // '\t'
			case 10: // '\n'
			case 11: // '\013'
			case 12: // '\f'
				if (key == -5 || key == 53) {
					if (animFrame == 0) {
						phase = 20;
						return;
					}
					if (animFrame == 1) {
						phase = 20;
						return;
					}
					if (animFrame == 2)
						phase = 20;
				} else if (key == 50 || key == -1) {
					animFrame = (animFrame + 2) % 3;
					return;
				} else if (key == 56 || key == -2) {
					animFrame = (animFrame + 1) % 3;
					return;
				} else if (key == 35) {
					phase = 2 + cellX;
					animFrame = 0;
				}
				break;

			case 13: // '\r'
				if (key == -5 || key == 53) {
					if (attackTable[escapeChance][1] == -1) {
						if (busy)
							busy = false;
						else
							busy = true;
						return;
					}
					// statTable holds 14 shorts per entry. This reads column 0 of the entry and
					// compares it with unit 0's level plus 8; entry 3, for example, reads
					// statTable[42].
					if (unitStats[14 * attackTable[escapeChance][1]] > getUnit(0).level + 8) {
						if (hasDemon)
							hasDemon = false;
						else
							hasDemon = true;
						return;
					}
					if (attackTable[escapeChance][2] == 1) {
						if (battleReady)
							battleReady = false;
						else
							battleReady = true;
						return;
					}
					phase = 20;
					attackSource = escapeChance;
					attackTarget = attackTable[attackSource][1];
					escapeChance = 0;
					return;
				} else if (key == 50 || key == -1) {
					if (busy && hasDemon && battleReady) {
						if (escapeChance > 0)
							escapeChance--;
					} else {
						return;
					}
					return;
				} else if (key == 56 || key == -2) {
					if (busy && hasDemon && battleReady) {
						if (escapeChance < demonCount - 2)
							escapeChance++;
					} else {
						return;
					}
					return;
				} else if (key == 35) {
					phase = 1;
					escapeChance = 0;
					busy = true;
					hasDemon = true;
					battleReady = true;
				}
				break;

			case 15: // '\017'
				if (key == -5 || key == 53)
					phase = 16;
				return;

			case 16: // '\020'
				if (key == -5 || key == 53 || key == 35) {
					enemyImage = null;
					demonImg = null;
					iconBgImg = null;
					dialogImage = null;
					backdropImage = null;
					mapLayers = null;
					frameDataB = null;
					frameDataC = null;
					System.gc();
					phase = 1;
					attackIndex = -1;
					attackSource = -1;
					scrollOffset = 0;
					lastFused = -1;
					return;
				} else if (key == -3 || key == 52) {
					if (scrollOffset > 0)
						scrollOffset--;
					return;
				} else if ((key == -4 || key == 54) && scrollOffset < 1) {
					scrollOffset++;
					return;
				}
				break;

			case 20: // '\024'
				if (key == -5 || key == 53) {
					if (dialogChoice == 0) {
						if (cellX == 0) {
							switch (animFrame) {
							case 0: // '\0'
								// In cases 0 and 1, a unit whose status is 32768 is refused. Case
								// 2 accepts only such a unit and clears status to 0. Setting
								// hp to maxHp and mp to maxMp fills both counters to
								// their maxima.
								if (gold < cost) {
									phase = 21;
								} else if (escapeChance < 2) {
									if (getUnit(escapeChance).status == 32768) {
										phase = 21;
									} else {
										getUnit(escapeChance).hp = getUnit(escapeChance).maxHp;
										getUnit(escapeChance).mp = getUnit(escapeChance).maxMp;
										gold -= cost;
									}
								} else if (getUnit(battleMembers[escapeChance - 2]).status == 32768) {
									phase = 21;
								} else {
									getUnit(battleMembers[escapeChance - 2]).hp = getUnit(battleMembers[escapeChance - 2]).maxHp;
									getUnit(battleMembers[escapeChance - 2]).mp = getUnit(battleMembers[escapeChance - 2]).maxMp;
									gold -= cost;
								}
								break;

							case 1: // '\001'
								if (gold < cost) {
									phase = 21;
								} else if (escapeChance < 2) {
									if (getUnit(escapeChance).status == 32768) {
										phase = 21;
									} else {
										getUnit(escapeChance).status = 0;
										gold -= cost;
									}
								} else if (getUnit(battleMembers[escapeChance - 2]).status == 32768) {
									phase = 21;
								} else {
									getUnit(battleMembers[escapeChance - 2]).status = 0;
									gold -= cost;
								}
								break;

							case 2: // '\002'
								if (gold < cost) {
									phase = 21;
								} else if (escapeChance < 2) {
									if (getUnit(escapeChance).status != 32768) {
										phase = 21;
									} else {
										getUnit(escapeChance).status = 0;
										getUnit(escapeChance).hp = getUnit(escapeChance).maxHp;
										getUnit(escapeChance).mp = getUnit(escapeChance).maxMp;
										gold -= cost;
									}
								} else if (getUnit(battleMembers[escapeChance - 2]).status != 32768) {
									phase = 21;
								} else {
									getUnit(battleMembers[escapeChance - 2]).status = 0;
									getUnit(battleMembers[escapeChance - 2]).hp = getUnit(battleMembers[escapeChance - 2]).maxHp;
									getUnit(battleMembers[escapeChance - 2]).mp = getUnit(battleMembers[escapeChance - 2]).maxMp;
									gold -= cost;
								}
								break;
							}
							if (phase != 21)
								if (escapeChance < 2)
									phase = 10 + escapeChance;
								else
									phase = 12;
							dialogChoice = 0;
							return;
						}
						if (cellX == 1) {
							switch (animFrame) {
							case 0: // '\0'
								if (gold >= cost && getUnit(escapeChance).stats[3] < 110) {
									getUnit(escapeChance).stats[3]++;
									computeStats(escapeChance);
									gold -= cost;
								} else {
									phase = 21;
								}
								break;

							case 1: // '\001'
								if (gold >= cost && getUnit(escapeChance).stats[4] < 120) {
									getUnit(escapeChance).stats[4]++;
									computeStats(escapeChance);
									gold -= cost;
								} else {
									phase = 21;
								}
								break;

							case 2: // '\002'
								if (gold >= cost && getUnit(escapeChance).stats[5] < 118) {
									getUnit(escapeChance).stats[5]++;
									computeStats(escapeChance);
									gold -= cost;
								} else {
									phase = 21;
								}
								break;
							}
							if (phase != 21) {
								phase = 8 + escapeChance;
								dialogChoice = 0;
								return;
							}
							if (gold >= cost)
								canIncrease = false;
							return;
						}
						if (cellX == 2) {
							phase = 14;
							animFrame3 = 0;
						}
					} else if (dialogChoice == 1) {
						if (cellX == 0)
							phase = 10 + escapeChance;
						else if (cellX == 1)
							phase = 8 + escapeChance;
						else if (cellX == 2) {
							phase = 13;
							attackIndex = -1;
							attackSource = -1;
						}
						dialogChoice = 0;
					}
				} else if (key == 50 || key == -1) {
					dialogChoice = (dialogChoice + 1) % 2;
					return;
				} else if (key == 56 || key == -2) {
					dialogChoice = (dialogChoice + 1) % 2;
					return;
				}
				break;

			case 21: // '\025'
				if (key == -5 || key == 53)
					if (cellX == 0) {
						if (escapeChance < 2)
							phase = 10 + escapeChance;
						else
							phase = 12;
					} else if (cellX == 1) {
						phase = 8 + escapeChance;
						canIncrease = true;
					}
				break;
			}
			break;

		case 4: // '\004'
		case 15: // '\017'
		case 11: // '\013'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
				return;
			}
			if (key == -5 || key == 53) {
				if (inputDelay < pageCount * 3) {
					inputDelay += 3;
					return;
				}
				if (screenState == 4) {
					screenState = 1;
					barImg = null;
					System.gc();
					return;
				}
				if (screenState == 11) {
					if (worldId == 0) {
						if (campaignWon && flagD) {
							flagD = false;
							escapeRequested = true;
							blocked = true;
						}
					} else if (worldId == 1 && flagSwitchB && fusionReady) {
						fusionReady = false;
						escapeRequested = true;
						blocked = true;
					}
					screenState = 1;
					return;
				}
				if (screenState == 15)
					screenState = 1;
			}
			break;

		case 5: // '\005'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
				return;
			}
			if (key == -5 || key == 53) {
				if (inputDelay < pageCount * 3) {
					inputDelay += 3;
					return;
				}
				screenState = 1;
				background = null;
				System.gc();
			}
			break;

		case 6: // '\006'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
				return;
			}
			if (key == -5 || key == 53) {
				if (blinkPhase == 0) {
					if (canMove)
						floorNum--;
					else
						floorNum++;
					loadMapData();
					if (worldId == 1) {
						if (floorNum == 1 && canMove || floorNum == 3 && !canMove) {
							playerX -= 4;
							playerY -= 4;
						} else if (floorNum == 2) {
							playerX += 4;
							playerY += 4;
						}
					}
					updateView(facing, 0);
				}
				screenState = 1;
				return;
			} else if (key == 50 || key == -1) {
				blinkPhase = (blinkPhase + 1) % 2;
				return;
			} else if (key == -2 || key == 56) {
				blinkPhase = (blinkPhase + 1) % 2;
				return;
			}
			break;

		case 7: // '\007'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
				return;
			}
			if (key == -5 || key == 53) {
				if (chestItem == 0)
					if (chestOpened) {
						screenState = 1;
						buttonImg = null;
						System.gc();
						chestOpened = false;
					} else if (chestResult != 0) {
						chestResult = 0;
						screenState = 1;
						buttonImg = null;
						System.gc();
						chestOpened = false;
						charRecruited[itemIndex] = true;
					} else {
						chestResult = (byte) (1 + randomInt(2));
						if (chestResult == 1) {
							gold += 500;
							if (gold > 9999)
								gold = 9999;
						} else {
							beadCount++;
							if (beadCount > 10)
								beadCount = 10;
						}
					}
				else if (chestItem == 1) {
					screenState = 1;
					buttonImg = null;
					System.gc();
					chestOpened = false;
					chestItem = 0;
				}
				return;
			} else if (key == 50 || key == -1) {
				if (chestOpened) {
					return;
				} else {
					chestItem = (chestItem + 1) % 2;
					return;
				}
			} else if (key == -2 || key == 56) {
				if (chestOpened) {
					return;
				} else {
					chestItem = (chestItem + 1) % 2;
					return;
				}
			}
			break;

		case 8: // '\b'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(2);
			}
			switch (phase) {
			case 20: // '\024'
				if (key == -5 || key == 53) {
					if (actionPoints == 0) {
						if (isAlive(0)) {
							phase = 21;
							actorSlot = 0;
						} else if (isAlive(1)) {
							phase = 22;
							actorSlot = 1;
						} else if (partySlots[0] != -1 && isAlive(partySlots[0])) {
							phase = 23;
							actorSlot = 2;
						} else {
							phase = 24;
						}
						menuColumn = 0;
						return;
					}
					if (actionPoints == 1) {
						phase = 25;
						updateBattleMode();
						return;
					}
					if (actionPoints == 2) {
						phase = 26;
						decideEscape();
						return;
					}
					if (actionPoints == 3)
						phase = 27;
				} else if (key == 50 || key == -1) {
					actionPoints = (actionPoints + 3) % 4;
					return;
				} else if (key == 56 || key == -2) {
					actionPoints = (actionPoints + 1) % 4;
					return;
				}
				break;

			case 21: // '\025'
				if (key == -5 || key == 53) {
					if (menuColumn == 0) {
						if (isAlive(1)) {
							phase = 22;
							actorSlot = 1;
						} else if (partySlots[0] != -1 && isAlive(partySlots[0])) {
							phase = 23;
							actorSlot = 2;
						} else {
							phase = 24;
						}
						party[0].rangeEnd = menuColumn;
						party[0].rangeStart = menuColumn;
						menuColumn = 0;
					} else if (menuColumn == 1) {
						phase = 34;
					} else if (menuColumn == 2) {
						returnPhase = phase;
						phase = 32;
					} else if (menuColumn == 3) {
						if (isAlive(1)) {
							phase = 22;
							actorSlot = 1;
						} else if (partySlots[0] != -1 && isAlive(partySlots[0])) {
							phase = 23;
							actorSlot = 2;
						} else {
							phase = 24;
						}
						party[0].rangeEnd = menuColumn;
						party[0].rangeStart = menuColumn;
						menuColumn = 0;
					}
					return;
				} else if (key == 50 || key == -1) {
					menuColumn = (menuColumn + 3) % 4;
					return;
				} else if (key == 56 || key == -2) {
					menuColumn = (menuColumn + 1) % 4;
					return;
				} else if (key == 35) {
					phase = 20;
					actionPoints = 0;
				}
				break;

			case 22: // '\026'
				if (key == -5 || key == 53) {
					if (menuColumn == 0) {
						if (queueLength() > 0 && isAlive(partySlots[0])) {
							phase = 23;
							actorSlot = 2;
							party[1].rangeEnd = menuColumn;
							party[1].rangeStart = menuColumn;
							menuColumn = 0;
							return;
						}
						phase = 24;
						party[1].rangeEnd = menuColumn;
						party[1].rangeStart = menuColumn;
						menuColumn = 0;
						holdCounter = 0;
						return;
					}
					if (menuColumn == 1) {
						if (party[1].status == 2) {
							if (canCast2)
								canCast2 = false;
							else
								canCast2 = true;
						} else {
							menuCount = 0;
							// Counts the unit's skills by scanning its skills array until a negative
							// entry or 15 entries. The post-increment overshoots by one when a
							// terminator is found, and the decrement corrects it. Example: {3, 5,
							// -1, ...} leaves menuCount at 3, then 2; fifteen non-negative entries
							// give 15 with no decrement.
							while (menuCount < 15 && party[1].skills[menuCount++] >= 0)
								;
							if (menuCount < 15)
								menuCount--;
							returnPhase = phase;
							phase = 31;
							scrollTop = 0;
							listEnd = 2;
						}
					} else if (menuColumn == 2) {
						returnPhase = phase;
						phase = 32;
					} else if (menuColumn == 3) {
						if (queueLength() > 0 && isAlive(partySlots[0])) {
							phase = 23;
							actorSlot = 2;
							party[1].rangeEnd = menuColumn;
							party[1].rangeStart = menuColumn;
							menuColumn = 0;
						} else {
							phase = 24;
							party[1].rangeEnd = menuColumn;
							party[1].rangeStart = menuColumn;
							holdCounter = 0;
						}
					}
				} else if (key == 50 || key == -1) {
					if (canCast2)
						menuColumn = (menuColumn + 3) % 4;
					else
						return;
				} else if (key == 56 || key == -2) {
					if (canCast2)
						menuColumn = (menuColumn + 1) % 4;
					else
						return;
				} else if (key == 35) {
					if (isAlive(0)) {
						phase = 21;
						actorSlot = 0;
					} else {
						phase = 20;
					}
					menuColumn = 0;
					canCast2 = true;
				}
				break;

			case 23: // '\027'
				if (key == -5 || key == 53) {
					if (menuColumn == 0 || menuColumn == 2 || menuColumn == 3) {
						if (partySlots[1] >= 0) {
							phase = 40;
							actorSlot = 3;
						} else {
							phase = 24;
							holdCounter = 0;
						}
						getUnit(partySlots[0]).rangeEnd = menuColumn;
						getUnit(partySlots[0]).rangeStart = menuColumn;
						menuColumn = 0;
					} else if (menuColumn == 1)
						if (party[partySlots[0]].status == 2 || party[partySlots[0]].skills[0] == -1)
							if (canCast2)
								canCast2 = false;
							else
								canCast2 = true;
						else {
							menuCount = 0;
							// Same count as the scan above, but with no 15 bound, so skills
							// must contain a negative entry.
							while (getUnit(partySlots[0]).skills[menuCount++] >= 0)
								;
							if (menuCount < 15)
								menuCount--;
							returnPhase = phase;
							phase = 31;
							scrollTop = 0;
							listEnd = 2;
						}
				} else if (key == 50 || key == -1) {
					if (canCast2)
						menuColumn = (menuColumn + 3) % 4;
					else
						return;
				} else if (key == 56 || key == -2) {
					if (canCast2)
						menuColumn = (menuColumn + 1) % 4;
					else
						return;
				} else if (key == 35) {
					if (isAlive(1)) {
						phase = 22;
						actorSlot = 1;
					} else if (isAlive(0)) {
						phase = 21;
						actorSlot = 0;
					} else {
						phase = 20;
					}
					menuColumn = 0;
					canCast2 = true;
				}
				break;

			case 24: // '\030'
				if (key == -5 || key == 53) {
					if (holdCounter == 0) {
						phase = 29;
						sortOrder();
						return;
					} else if (partySlots[1] != -1 && isAlive(partySlots[1])) {
						phase = 40;
						actorSlot = 3;
					} else if (partySlots[0] != -1 && isAlive(partySlots[0])) {
						phase = 23;
						actorSlot = 2;
					} else if (isAlive(1)) {
						phase = 22;
						actorSlot = 1;
					} else if (isAlive(0)) {
						phase = 21;
						actorSlot = 0;
					} else {
						phase = 20;
					}
					menuColumn = 0;
					holdCounter = 0;
				} else if (key == 50 || key == -1) {
					if (holdCounter > 0)
						holdCounter--;
					else
						holdCounter = 0;
				} else if (key == 56 || key == -2)
					if (holdCounter > 0)
						holdCounter = 1;
					else
						holdCounter++;
				break;

			case 28: // '\034'
			case 29: // '\035'
				if (escaped && key == 35)
					escaped = false;
				break;

			case 25: // '\031'
				if (battleMode == 0) {
					if (key == -5 || key == 53)
						resolveTalkChoice();
					else if (key == 50 || key == -1) {
						if (dialogChoice > 0)
							dialogChoice--;
					} else if (key == 56 || key == -2) {
						if (dialogChoice < 1)
							dialogChoice++;
					}
					return;
				}
				if (battleMode == 4) {
					if (key == -5 || key == 53)
						if (attackGrid[0][0] < enemyCount) {
							phase = 30;
						} else {
							exitBattle(stageIndex);
							markVisited();
							screenState = 1;
							playSound(1);
						}
					return;
				}
				if (battleMode == 5) {
					if (key == -5 || key == 53) {
						lastAction = battleMode;
						battleMode = 9;
					}
					return;
				}
				if (battleMode == 7 || battleMode == 8 || battleMode == 11 || battleMode == 14) {
					if (key == -5 || key == 53) {
						int j;
						for (j = 2; j < 7; j++)
							if (getUnit(j).hasName == 0)
								break;

						loadUnit(j, stageIndex);
						phase = 30;
						attackGrid[0][0] = 0;
					}
					return;
				}
				if (battleMode == 10) {
					if (key == -5 || key == 53) {
						lastAction = battleMode;
						if (rollEncounter())
							battleMode = 12;
						else
							battleMode = 6;
					}
					return;
				}
				if (battleMode == 6 || battleMode == 13) {
					if (key == -5 || key == 53) {
						phase = 29;
						rebuildLists();
					}
					return;
				}
				if (battleMode == 15) {
					if (key == -5 || key == 53) {
						lastAction = battleMode;
						battleMode = 6;
					}
					return;
				}
				if (battleMode == 16) {
					if (key == -5 || key == 53) {
						exitBattle(stageIndex);
						markVisited();
						screenState = 1;
						playSound(1);
					}
					return;
				}
				if (key == -5 || key == 53) {
					lastAction = battleMode;
					battleMode = 0;
				}
				break;

			case 26: // '\032'
				if (escape) {
					if (key == -5 || key == 53) {
						exitBattle(stageIndex);
						screenState = 1;
						playSound(1);
					}
					return;
				}
				if (key == -5 || key == 53) {
					phase = 29;
					rebuildLists();
				}
				break;

			case 40: // '('
				if (key == -5 || key == 53) {
					if (menuColumn == 0 || menuColumn == 2 || menuColumn == 3) {
						phase = 24;
						getUnit(partySlots[1]).rangeEnd = menuColumn;
						getUnit(partySlots[1]).rangeStart = menuColumn;
						holdCounter = 0;
						menuColumn = 0;
					} else if (menuColumn == 1) {
						if (party[partySlots[1]].status == 2 || party[partySlots[1]].skills[0] == -1) {
							if (canCast2) {
								canCast2 = false;
							} else {
								canCast2 = true;
							}
						} else {
							menuCount = 0;
							while (getUnit(partySlots[1]).skills[menuCount++] >= 0)
								;
							if (menuCount < 15)
								menuCount--;
							returnPhase = phase;
							phase = 31;
							scrollTop = 0;
							listEnd = 2;
						}
					}
				} else if (key == 50 || key == -1) {
					if (canCast2) {
						menuColumn = (menuColumn + 3) % 4;
					} else {
						return;
					}
				} else if (key == 56 || key == -2) {
					if (canCast2) {
						menuColumn = (menuColumn + 1) % 4;
					} else {
						return;
					}
				} else if (key == 35) {
					if (partySlots[0] >= 0 && isAlive(partySlots[0])) {
						phase = 23;
						actorSlot = 2;
					} else if (isAlive(1)) {
						phase = 22;
						actorSlot = 1;
					} else if (isAlive(0)) {
						phase = 21;
						actorSlot = 0;
					} else {
						phase = 20;
					}
					menuColumn = 0;
					canCast2 = true;
				}
				break;

			case 31: // '\037'
				if (key == -5 || key == 53) {
					if (returnPhase == 22)
						unit = 1;
					else if (returnPhase == 23)
						unit = partySlots[0];
					else
						unit = partySlots[1];
					// skillTable holds 7 bytes per skill, and column 2 is the mp cost; skill
					// 4, for example, reads skillTable[30]. Skills below 9, 10 itself, and 15 and
					// above are stored as the action at once. 9 and 11 to 14 go on to target
					// choice in phase 33.
					if (getUnit(unit).mp < skillTable[7 * getUnit(unit).skills[escapeChance] + 2])
						if (!canCast)
							canCast = true;
						else
							canCast = false;
					else if (getUnit(unit).skills[escapeChance] < 9 || getUnit(unit).skills[escapeChance] >= 15
							|| getUnit(unit).skills[escapeChance] == 10) {
						if (partySlots[0] != -1 && returnPhase == 22 && isAlive(partySlots[0])) {
							phase = 23;
							actorSlot = 2;
						} else if (partySlots[1] != -1 && returnPhase == 23 && isAlive(partySlots[1])) {
							phase = 40;
							actorSlot = 3;
						} else {
							phase = 24;
							holdCounter = 0;
						}
						getUnit(unit).rangeEnd = menuColumn;
						getUnit(unit).rangeStart = menuColumn;
						getUnit(unit).extra = getUnit(unit).skills[escapeChance];
						menuColumn = 0;
						escapeChance = 0;
					} else {
						if (getUnit(unit).skills[escapeChance] == 14) {
							int j = 0;
							for (int i = 0; i < 7; i++)
								availableUnits[i] = -1;

							availableCount = 0;
							for (int i = 0; i < 7; i++)
								if (party[i].hasName == 0)
									continue;
								else if (party[i].status == 32768)
									availableUnits[availableCount++] = i;

							canRun = true;
						}
						phase = 33;
					}
					return;
				} else if (key == 50 || key == -1) {
					if (canCast) {
						if (escapeChance > 0)
							escapeChance--;
					} else {
						return;
					}
					return;
				} else if (key == 56 || key == -2) {
					if (canCast) {
						if (escapeChance < menuCount - 1)
							escapeChance++;
					} else {
						return;
					}
					return;
				} else if (key == 35) {
					phase = returnPhase;
					escapeChance = 0;
					canCast = true;
				}
				break;

			case 32: // ' '
				if (key == -5 || key == 53) {
					// With no beads the key only returns to the previous phase. Targets are units
					// 0 and 1, then partySlots[0]; a unit whose status is 32768 cannot be chosen.
					if (beadCount != 0) {
						if (escapeChance < 2 && getUnit(escapeChance).status == 32768 || escapeChance == 2
								&& getUnit(partySlots[0]).status == 32768)
							return;
						if (returnPhase == 22) {
							if (partySlots[0] != -1 && isAlive(partySlots[0])) {
								phase = 23;
								actorSlot = 2;
							} else {
								phase = 24;
								holdCounter = 0;
							}
							if (escapeChance < 2)
								party[1].target = escapeChance;
							else
								party[1].target = partySlots[0];
							party[1].rangeEnd = menuColumn;
							party[1].rangeStart = menuColumn;
						} else if (returnPhase == 21) {
							if (isAlive(1)) {
								phase = 22;
								actorSlot = 1;
							} else if (partySlots[0] != -1 && isAlive(partySlots[0])) {
								phase = 23;
								actorSlot = 2;
							} else {
								phase = 24;
								holdCounter = 0;
							}
							if (escapeChance < 2)
								party[0].target = escapeChance;
							else
								party[0].target = partySlots[0];
							party[0].rangeEnd = menuColumn;
							party[0].rangeStart = menuColumn;
						}
						menuColumn = 0;
					} else {
						phase = returnPhase;
					}
					escapeChance = 0;
				} else if (key == 50 || key == -1) {
					if (escapeChance > 0)
						escapeChance--;
					else
						return;
				} else if ((key == 56 || key == -2) && escapeChance < 1 + queueLength())
					escapeChance++;
				else if (key == 35) {
					phase = returnPhase;
					escapeChance = 0;
				}
				break;

			case 33: // '!'
				if (returnPhase == 22)
					unit = 1;
				else if (returnPhase == 23)
					unit = partySlots[0];
				else
					unit = partySlots[1];
				if (key == -5 || key == 53) {
					int target = counterHits;
					if (target == 2)
						target = partySlots[0];
					else if (target == 3)
						target = partySlots[1];
					if (getUnit(unit).skills[escapeChance] == 14)
						target = availableUnits[counterHits];
					if (getUnit(unit).skills[escapeChance] == 14 && availableCount == 0) {
						phase = 31;
						canRun = false;
					} else if (getUnit(unit).skills[escapeChance] >= 9 && getUnit(unit).skills[escapeChance] <= 13
							&& getUnit(target).status == 32768)
						return;
					else if (returnPhase == 22) {
						if (partySlots[0] != -1 && isAlive(partySlots[0])) {
							phase = 23;
							actorSlot = 2;
						} else {
							phase = 24;
							holdCounter = 0;
						}
						party[1].target = target;
						party[1].extra = getUnit(1).skills[escapeChance];
						party[1].rangeEnd = menuColumn;
						party[1].rangeStart = menuColumn;
						menuColumn = 0;
						escapeChance = 0;
						counterHits = 0;
						canRun = false;
					} else if (returnPhase == 23) {
						if (partySlots[1] != -1 && isAlive(partySlots[1])) {
							phase = 40;
							actorSlot = 3;
						} else {
							phase = 24;
							holdCounter = 0;
						}
						getUnit(partySlots[0]).target = target;
						getUnit(partySlots[0]).extra = getUnit(partySlots[0]).skills[escapeChance];
						getUnit(partySlots[0]).rangeEnd = menuColumn;
						getUnit(partySlots[0]).rangeStart = menuColumn;
						menuColumn = 0;
						escapeChance = 0;
						counterHits = 0;
						canRun = false;
					} else if (returnPhase == 40) {
						phase = 24;
						holdCounter = 0;
						getUnit(partySlots[1]).target = target;
						getUnit(partySlots[1]).extra = getUnit(partySlots[1]).skills[escapeChance];
						getUnit(partySlots[1]).rangeEnd = menuColumn;
						getUnit(partySlots[1]).rangeStart = menuColumn;
						menuColumn = 0;
						escapeChance = 0;
						counterHits = 0;
						canRun = false;
					}
				} else if (key == 50 || key == -1) {
					if (counterHits > 0)
						counterHits--;
					else
						return;
				} else if (key == 56 || key == -2) {
					int k;
					if (getUnit(unit).skills[escapeChance] != 14)
						k = 1 + queueLength();
					else
						k = availableCount - 1;
					if (counterHits < k)
						counterHits++;
					else
						return;
				} else if (key == 35) {
					phase = 31;
					counterHits = 0;
					canRun = false;
					return;
				}
				break;

			case 34: // '"'
				if (key == -5 || key == 53) {
					if (escapeChance == 0) {
						if (queueLength() >= 2) {
							if (aiFlag) {
								aiFlag = false;
							} else {
								aiFlag = true;
								return;
							}
							return;
						}
						demonCount = 0;
						for (int i = 0; i < 5; i++)
							battleMembers[i] = -1;

						for (int i = 2; i < 7; i++)
							if (getUnit(i).hasName == 32768) {
								battleMembers[demonCount] = i;
								demonCount++;
							}

						if (demonCount != 0) {
							phase = 35;
							return;
						}
						if (inFusion) {
							inFusion = false;
							return;
						}
						inFusion = true;
						return;
					}
					if (escapeChance == 1)
						if (flagSet[stageIndex])
							phase = 36;
						else if (canHeal)
							canHeal = false;
						else
							canHeal = true;
				} else if (key == 50 || key == -1) {
					if (aiFlag && inFusion && canHeal) {
						if (escapeChance > 0)
							escapeChance--;
					} else {
						return;
					}
					return;
				} else if (key == 56 || key == -2) {
					if (aiFlag && inFusion && canHeal) {
						if (escapeChance < 1)
							escapeChance++;
					} else {
						return;
					}
					return;
				} else if (key == 35) {
					phase = 21;
					escapeChance = 0;
					aiFlag = true;
					inFusion = true;
					canHeal = true;
				}
				break;

			case 35: // '#'
				if (key == -5 || key == 53) {
					if (gold < unitStats[14 * getUnit(battleMembers[counterHits]).nameIndex + 8]) {
						if (hasMacca)
							hasMacca = false;
						else
							hasMacca = true;
						return;
					}
					if (getUnit(battleMembers[counterHits]).status == 32768) {
						if (readyFlag) {
							readyFlag = false;
							return;
						}
						readyFlag = true;
						return;
					}
					if (isAlive(1))
						phase = 22;
					else if (partySlots[0] != -1 && isAlive(partySlots[0]))
						phase = 23;
					else
						phase = 24;
					party[0].rangeEnd = menuColumn;
					party[0].rangeStart = menuColumn;
					party[0].target = battleMembers[counterHits];
					menuColumn = 0;
					escapeChance = 0;
					counterHits = 0;
				} else if (key == 50 || key == -1) {
					if (hasMacca && readyFlag) {
						if (counterHits > 0)
							counterHits--;
					} else
						return;
				} else if (key == 56 || key == -2) {
					if (hasMacca && readyFlag) {
						if (counterHits < demonCount - 1)
							counterHits++;
					} else
						return;
				} else if (key == 35) {
					phase = 34;
					counterHits = 0;
					hasMacca = true;
				}
				break;

			case 36: // '$'
				if (key == 35)
					phase = 34;
				break;
			}
			break;

		case 9: // '\t'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
			}
			switch (phase) {
			case 0: // '\0'
				if (key == -5 || key == 53) {
					if (cellX == 0) {
						phase = 1;
						animFrame = 0;
					} else if (cellX == 1) {
						phase = 2;
						escapeChance = 0;
						if (beadCount > 0)
							noBeadFlag = false;
						else
							noBeadFlag = true;
					} else if (cellX == 2) {
						phase = 3;
						escapeChance = 0;
					} else if (cellX == 3) {
						phase = 4;
						escapeChance = 0;
					}
				} else if (key == 50 || key == -1) {
					cellX = (cellX + 3) % 4;
					return;
				} else if (key == 56 || key == -2) {
					cellX = (cellX + 1) % 4;
					return;
				} else if (key == 35) {
					screenState = 1;
					cellX = 0;
					updateView(facing, 0);
				}
				break;

			case 1: // '\001'
				if (key == -5 || key == 53) {
					// zs[k] records whether the unit in partySlots[k] knows any skill with column
					// 0 equal to 17. The scan stops only at -1, so skills must hold that
					// terminator.
					boolean[] zs = new boolean[2];
					zs[0] = false;
					zs[1] = false;
					if (animFrame >= 2) {
						for (int i = 0; party[partySlots[animFrame - 2]].skills[i] != -1; i++)
							if (skillTable[7 * party[partySlots[animFrame - 2]].skills[i]] == 17)
								zs[animFrame - 2] = true;

					}
					// The menu refuses row 0, and refuses unit 1 when its status is 2 or 32768. It
					// also refuses a party slot whose unit has status 2 or knows no field skill.
					// The refusal toggles canCast2's notice, which also blocks up and down.
					if (animFrame == 0 || animFrame == 1 && (party[1].status == 2 || party[1].status == 32768)
							|| animFrame == 2 && (party[partySlots[0]].status == 2 || !zs[0]) || animFrame == 3
							&& (party[partySlots[1]].status == 2 || !zs[1])) {
						if (canCast2)
							canCast2 = false;
						else
							canCast2 = true;
						return;
					}
					if (animFrame == 1)
						casterIndex = 1;
					else if (animFrame == 2)
						casterIndex = partySlots[0];
					else
						casterIndex = partySlots[1];
					menuCount = 0;
					for (int i = 0; i < 6; i++)
						itemIndices[i] = -1;

					for (int i = 0; i < 15; i++) {
						if (getUnit(casterIndex).skills[i] < 0)
							break;
						if (skillTable[7 * getUnit(casterIndex).skills[i] + 0] == 17) {
							itemIndices[menuCount] = getUnit(casterIndex).skills[i];
							menuCount++;
						}
					}

					scrollTop = 0;
					listEnd = 2;
					phase = 5;
					escapeChance = 0;
					return;
				}
				if (key == 50 || key == -1) {
					if (canCast2) {
						if (animFrame > 0)
							animFrame--;
					} else
						return;
				} else if (key == 56 || key == -2) {
					if (canCast2) {
						if (animFrame < 1 + queueLength())
							animFrame++;
					} else
						return;
				} else if (key == 35) {
					phase = 0;
					animFrame = 0;
					canCast2 = true;
				}
				break;

			case 2: // '\002'
				if (key == -5 || key == 53) {
					if (beadCount != 0) {
						if (escapeChance < 2)
							casterIndex = escapeChance;
						else if (escapeChance == 2)
							casterIndex = partySlots[0];
						else
							casterIndex = partySlots[1];
						if (getUnit(casterIndex).status == 32768)
							return;
						beadCount--;
						getUnit(casterIndex).hp = getUnit(casterIndex).maxHp;
						getUnit(casterIndex).mp = getUnit(casterIndex).maxMp;
						getUnit(casterIndex).status = 0;
					} else if (!noBeadFlag) {
						noBeadFlag = true;
					} else {
						noBeadFlag = false;
						phase = 0;
					}
					escapeChance = 0;
				} else if (key == 50 || key == -1) {
					if (escapeChance > 0)
						escapeChance--;
					else
						return;
				} else if ((key == 56 || key == -2) && escapeChance < 1 + queueLength())
					escapeChance++;
				else if (key == 35) {
					phase = 0;
					escapeChance = 0;
				}
				break;

			case 3: // '\003'
				if (key == -5 || key == 53) {
					if (escapeChance == 0)
						phase = 7;
					else
						phase = 8;
				} else if (key == 50 || key == -1) {
					if (escapeChance > 0)
						escapeChance--;
					else
						return;
				} else if (key == 56 || key == -2) {
					if (escapeChance < 1)
						escapeChance++;
					else
						return;
				} else if (key == 35) {
					phase = 0;
					escapeChance = 0;
				}
				break;

			case 4: // '\004'
				if (key == -5 || key == 53) {
					if (escapeChance == 0) {
						if (!buyDone) {
							buyDone = true;
							animFrame3 = 0;
						}
					} else if (hasSave()) {
						if (!loadRequested) {
							loadRequested = true;
							animFrame3 = 0;
						}
					} else {
						return;
					}
					return;
				} else if (key == 50 || key == -1) {
					if (!buyDone && !loadRequested) {
						if (escapeChance > 0)
							escapeChance--;
					} else {
						return;
					}
					return;
				} else if (key == 56 || key == -2) {
					if (!buyDone && !loadRequested) {
						if (escapeChance < 1)
							escapeChance++;
					} else {
						return;
					}
					return;
				} else if (key == 35)
					if (!buyDone && !loadRequested)
						phase = 0;
				break;

			case 5: // '\005'
				if (key == -5 || key == 53) {
					if (getUnit(casterIndex).mp < skillTable[7 * itemIndices[escapeChance] + 2])
						if (!canCast)
							canCast = true;
						else
							canCast = false;
					else if (itemIndices[escapeChance] == 10) {
						// Skill 10 heals every living one of units 0 and 1, then any filled
						// partySlots. Each heal is unit 1's stats[0] + stats[1] + randomInt(7),
						// capped at the target's maxHp. The cost is paid once, before the loop.
						getUnit(casterIndex).mp -= skillTable[7 * itemIndices[escapeChance] + 2];
						for (int i = 0; i < 2; i++)
							if (party[i].status == 32768)
								continue;
							else {
								party[i].hp += party[1].stats[0] + party[1].stats[1];
								party[i].hp += randomInt(7);
								if (party[i].hp > party[i].maxHp)
									party[i].hp = party[i].maxHp;
							}

						if (queueLength() > 0) {
							for (int i = 0; i < 2; i++) {
								if (partySlots[i] < 0)
									break;
								party[partySlots[i]].hp += party[1].stats[0] + party[1].stats[1];
								party[partySlots[i]].hp += randomInt(7);
								if (party[partySlots[i]].hp > party[partySlots[i]].maxHp)
									party[partySlots[i]].hp = party[partySlots[i]].maxHp;
							}

						}
						if (!itemUsed)
							itemUsed = true;
						else
							itemUsed = false;
					} else {
						if (itemIndices[escapeChance] == 14) {
							int j = 0;
							for (int i = 0; i < 7; i++)
								availableUnits[i] = -1;

							availableCount = 0;
							for (int i = 0; i < 7; i++)
								if (party[i].hasName == 0)
									continue;
								else if (party[i].status == 32768)
									availableUnits[availableCount++] = i;

							canRun = true;
						}
						phase = 6;
					}
				} else if (key == 50 || key == -1) {
					if (canCast && itemUsed) {
						if (escapeChance > 0)
							escapeChance--;
					} else {
						return;
					}
					return;
				} else if (key == 56 || key == -2) {
					if (canCast && itemUsed) {
						if (escapeChance < menuCount - 1)
							escapeChance++;
					} else {
						return;
					}
					return;
				} else if (key == 35) {
					phase = 1;
					escapeChance = 0;
					canCast = true;
					itemUsed = true;
				}
				break;

			case 6: // '\006'
				if (key == -5 || key == 53) {
					int target = counterHits;
					if (target >= 2)
						target = partySlots[target - 2];
					if (itemIndices[escapeChance] == 14)
						target = availableUnits[counterHits];
					if (itemUsed && itemIndices[escapeChance] == 14 && availableCount == 0) {
						phase = 5;
						canRun = false;
					} else if (itemIndices[escapeChance] >= 9 && itemIndices[escapeChance] <= 13
							&& getUnit(target).status == 32768)
						return;
					else if (itemUsed) {
						if (itemIndices[escapeChance] == 9) {
							getUnit(target).hp += getUnit(target).stats[0] + getUnit(target).stats[1];
							getUnit(target).hp += randomInt(7);
							getUnit(casterIndex).mp -= skillTable[7 * itemIndices[escapeChance] + 2];
							if (getUnit(target).hp > getUnit(target).maxHp)
								getUnit(target).hp = getUnit(target).maxHp;
						} else if (itemIndices[escapeChance] == 11) {
							getUnit(casterIndex).mp -= skillTable[7 * itemIndices[escapeChance] + 2];
							getUnit(target).hp = getUnit(target).maxHp;
						} else if (itemIndices[escapeChance] == 12) {
							// Skill 12 clears only status 2 or 64, and skill 13 clears only 8192,
							// 4096 or 4. The cost is paid even when the target has none of those
							// states.
							if (getUnit(target).status == 2 || getUnit(target).status == 64)
								getUnit(target).status = 0;
							getUnit(casterIndex).mp -= skillTable[7 * itemIndices[escapeChance] + 2];
						} else if (itemIndices[escapeChance] == 13) {
							if (getUnit(target).status == 8192 || getUnit(target).status == 4096
									|| getUnit(target).status == 4)
								getUnit(target).status = 0;
							getUnit(casterIndex).mp -= skillTable[7 * itemIndices[escapeChance] + 2];
						} else if (itemIndices[escapeChance] == 14) {
							// Skill 14 is the only one aimed at units whose status is 32768. It
							// clears status and leaves hp at 1.
							getUnit(target).status = 0;
							getUnit(target).hp = 1;
							getUnit(casterIndex).mp -= skillTable[7 * itemIndices[escapeChance] + 2];
						}
						itemUsed = false;
						canRun = false;
					} else {
						itemUsed = true;
						canRun = false;
						phase = 5;
						counterHits = 0;
						return;
					}
					return;
				} else if (key == 50 || key == -1) {
					if (!itemUsed) {
						return;
					}
					if (counterHits > 0)
						counterHits--;
					else
						return;
				} else if (key == 56 || key == -2) {
					if (!itemUsed) {
						return;
					}
					int j;
					if (itemIndices[escapeChance] != 14)
						j = 1 + queueLength();
					else
						j = availableCount - 1;
					if (counterHits < j)
						counterHits++;
					else
						return;
				} else if (key == 35) {
					phase = 5;
					counterHits = 0;
					itemUsed = true;
					canRun = false;
					return;
				}
				break;

			case 7: // '\007'
				if (key == -5 || key == 53) {
					if (animFrame == 0 || animFrame == 1 || animFrame == 2) {
						demonCount = 0;
						for (int i = 0; i < 5; i++)
							battleMembers[i] = -1;

						for (int i = 2; i < 7; i++)
							if (getUnit(i).hasName == 32768) {
								battleMembers[demonCount] = i;
								demonCount++;
							}

						if (animFrame == 1 || demonCount != 0) {
							if (animFrame == 1 && partySlots[0] == -1)
								if (!canSummon) {
									canSummon = true;
									return;
								}
								else {
									canSummon = false;
									return;
								}
							if (animFrame == 0) {
								phase = 9;
							} else if (animFrame == 1) {
								phase = 10;
							} else {
								phase = 11;
							}
						} else {
							if (!inFusion) {
								inFusion = true;
								return;
							}
							inFusion = false;
							return;
						}
					}
				} else if (key == 50 || key == -1) {
					if (inFusion && canSummon) {
						animFrame = (animFrame + 2) % 3;
					} else {
						return;
					}
					return;
				} else if (key == 56 || key == -2) {
					if (inFusion && canSummon) {
						animFrame = (animFrame + 1) % 3;
					} else {
						return;
					}
					return;
				} else if (key == 35) {
					phase = 3;
					animFrame = 0;
					inFusion = true;
					canSummon = true;
				}
				break;

			case 8: // '\b'
				if (key == -5 || key == 53) {
					if (animFrame == 0) {
						phase = 13;
						demonCount = 0;
						for (int i = 0; i < 5; i++)
							battleMembers[i] = -1;

						for (int i = 2; i < 7; i++)
							if (getUnit(i).hasName == 32768) {
								battleMembers[demonCount] = i;
								demonCount++;
							}

					} else if (animFrame == 1) {
						phase = 14;
					} else if (animFrame == 2 || animFrame == 3) {
						phase = 15;
						animFrame3 = 0;
					}
				} else if (key == 50 || key == -1) {
					animFrame = (animFrame + 1 + queueLength()) % (2 + queueLength());
					return;
				} else if (key == 56 || key == -2) {
					animFrame = (animFrame + 1) % (2 + queueLength());
					return;
				} else if (key == 35) {
					phase = 3;
					animFrame = 0;
				}
				break;

			case 9: // '\t'
			case 11: // '\013'
				if (key == -5 || key == 53) {
					returnPhase = phase;
					phase = 12;
				} else if (key == 50 || key == -1) {
					if (counterHits > 0)
						counterHits--;
					else
						return;
				} else if (key == 56 || key == -2) {
					if (counterHits < demonCount - 1)
						counterHits++;
					else
						return;
				} else if (key == 35) {
					phase = 7;
					counterHits = 0;
				}
				break;

			case 10: // '\n'
				if (key == -5 || key == 53) {
					phase = 17;
				} else if (key == 50 || key == -1) {
					if (counterHits > 0)
						counterHits--;
					else
						return;
				} else if (key == 56 || key == -2) {
					if (counterHits < queueLength() - 1)
						counterHits++;
					else
						return;
				} else if (key == 35) {
					phase = 7;
					counterHits = 0;
				}
				break;

			case 12: // '\f'
				if (key == -5 || key == 53) {
					if (returnPhase == 9) {
						// The checks run in a fixed order: a full party, then too little gold,
						// then a unit whose status is 32768, and only then the recruit. The new
						// unit takes partySlots[1] when slot 0 is already filled.
						if (dialogChoice == 0) {
							if (queueLength() > 1) {
								if (hasDemons)
									hasDemons = false;
								else {
									hasDemons = true;
									phase = 9;
									dialogChoice = 0;
								}
							} else if (gold < unitStats[14 * getUnit(battleMembers[counterHits]).nameIndex + 8]) {
								if (hasMacca) {
									hasMacca = false;
								} else {
									hasMacca = true;
									phase = 9;
									dialogChoice = 0;
								}
							} else if (getUnit(battleMembers[counterHits]).status == 32768) {
								if (readyFlag) {
									readyFlag = false;
								} else {
									readyFlag = true;
									phase = 9;
									dialogChoice = 0;
								}
							} else {
								int i = 0;
								if (queueLength() > 0)
									i = 1;
								partySlots[i] = battleMembers[counterHits];
								getUnit(partySlots[i]).hasName = 16384;
								gold -= unitStats[14 * getUnit(battleMembers[counterHits]).nameIndex + 8];
								phase = 7;
								counterHits = 0;
								dialogChoice = 0;
							}
						} else {
							phase = returnPhase;
							dialogChoice = 0;
						}
					} else if (returnPhase == 11)
						if (dialogChoice == 0) {
							getUnit(battleMembers[counterHits]).reset();
							phase = 7;
							counterHits = 0;
							dialogChoice = 0;
						} else {
							phase = returnPhase;
							dialogChoice = 0;
						}
				} else if (key == 50 || key == -1) {
					if (hasMacca && readyFlag && hasDemons) {
						if (dialogChoice > 0) {
							dialogChoice--;
						}
					} else {
						return;
					}
					return;
				} else if (key == 56 || key == -2) {
					if (hasMacca && readyFlag && hasDemons) {
						if (dialogChoice < 1) {
							dialogChoice++;
						}
					} else {
						return;
					}
					return;
				}
				break;

			case 17: // '\021'
				if (key == -5 || key == 53) {
					if (dialogChoice == 0) {
						getUnit(partySlots[counterHits]).hasName = 32768;
						phase = 7;
						dialogChoice = 0;
						partySlots[counterHits] = -1;
						shiftQueue();
						counterHits = 0;
					} else {
						phase = 10;
						dialogChoice = 0;
					}
				} else if (key == 50 || key == -1) {
					if (dialogChoice > 0)
						dialogChoice--;
					return;
				} else if (key == 56 || key == -2) {
					if (dialogChoice < 1)
						dialogChoice++;
					return;
				}
				break;

			case 13: // '\r'
			case 14: // '\016'
			case 16: // '\020'
				if (key == 35) {
					if (phase == 16) {
						enemyImage = null;
						System.gc();
					}
					phase = 8;
					scrollOffset = 0;
					return;
				}
				break;
			}
			break;

		case 10: // '\n'
		default:
			break;

		case 12: // '\f'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
				return;
			}
			if (key == -5 || key == 53) {
				if (paused) {
					paused = false;
					floorNum = floors[cellX];
					if (worldId == 1 && floorNum == 2) {
						playerX = 8;
						playerY = 8;
					} else if (worldId == 1) {
						playerX = 4;
						playerY = 4;
					}
					loadMapData();
					updateView(facing, 0);
					screenState = 1;
					cellX = 0;
				} else if (floors[cellX] == 0) {
					screenState = 1;
					cellX = 0;
				} else {
					paused = true;
				}
				return;
			} else if (key == 50 || key == -1) {
				if (paused) {
					return;
				} else {
					if (cellX > 0) {
						cellX--;
						return;
					}
					return;
				}
			} else if (key == 56 || key == -2) {
				if (paused) {
					return;
				} else {
					if (worldId == 0) {
						if (cellX < 6) {
							cellX++;
							return;
						} else {
							return;
						}
					}
					if (worldId == 1 && cellX < 3) {
						cellX++;
						return;
					} else {
						return;
					}
				}
			} else if (key == 35) {
				if (paused)
					return;
				screenState = 1;
				cellX = 0;
				return;
			}
			break;

		case 13: // '\r'
			// bonus stat points for the two leading units, one unit after the other
			switch (phase) {
			case 0: // '\0'
			case 1: // '\001'
				if (key == -5 || key == 53) {
					if (phase == 0) {
						if (flashOn && spentPoints != level)
							return;
						if (!flashOn) {
							flashOn = true;
							return;
						}
						returnPhase = phase;
						phase = 2;
						return;
					}
					if (phase == 1) {
						if (rightReady && spentPoints != level)
							return;
						if (!rightReady) {
							rightReady = true;
						} else {
							returnPhase = phase;
							phase = 2;
						}
					}
					return;
				} else if (key == 50 || key == -1) {
					if (phase == 0 && flashOn || phase == 1 && rightReady)
						cellX = (cellX + 2) % 3;
					return;
				} else if (key == 56 || key == -2) {
					if (phase == 0 && flashOn || phase == 1 && rightReady)
						cellX = (cellX + 1) % 3;
					return;
				} else if (key == 54 || key == -4) {
					if ((phase == 0 && flashOn || phase == 1 && rightReady) && spentPoints < level
							&& party[phase].stats[cellX] < 20) {
						party[phase].stats[cellX]++;
						lastMoveSlot = cellX;
						spentPoints++;
					}
					return;
				} else if ((key == 52 || key == -3) && (phase == 0 && flashOn || phase == 1 && rightReady)
						&& spentPoints > 0 && lastMoveSlot == cellX) {
					party[phase].stats[cellX]--;
					spentPoints--;
				}
				break;

			case 2: // '\002'
				if (key == -5 || key == 53) {
					if (returnPhase == 0) {
						if (dialogChoice == 0) {
							phase = 1;
							cellX = 0;
							spentPoints = 0;
							computeMaxHp(0);
							computeStats(0);
							applyGrowthTable();
							lastMoveSlot = -1;
						} else {
							phase = 0;
							spentPoints = 0;
							party[0].stats[lastMoveSlot]--;
						}
					} else if (returnPhase == 1) {
						if (dialogChoice == 0) {
							screenState = 1;
							cellX = 0;
							spentPoints = 0;
							hasAllies = false;
							flashOn = false;
							rightReady = false;
							computeMaxHp(1);
							computeBaseStat(1);
							computeStats(1);
							lastMoveSlot = -1;
							playSound(1);
						} else {
							phase = 1;
							spentPoints = 0;
							party[1].stats[lastMoveSlot]--;
						}
					}
					dialogChoice = 0;
				} else if (key == 50 || key == -1) {
					if (dialogChoice > 0)
						dialogChoice--;
				} else if ((key == 56 || key == -2) && dialogChoice < 1) {
					dialogChoice++;
				}
				break;
			}
			break;

		case 14: // '\016'
			if (key == -6 || key == -5 || key == 53) {
				if (cellY == 0) {
					screenState = chapter;
					cellY = 0;
					if (screenState == 8)
						playSound(2);
					else
						playSound(1);
				} else if (cellY == 1) {
					menuReturnState = screenState;
					screenState = 23;
					counter = 0;
				} else if (cellY == 2) {
					menuReturnState = screenState;
					screenState = 24;
					if (soundOn)
						soundChoice = 0;
					else
						soundChoice = 1;
				} else if (cellY == 3) {
					loadPictures();
					screenState = 17;
					cellX = 0;
					playSound(0);
					hasSaveData = hasSave();
				}
				return;
			} else if (key == 50 || key == -1) {
				cellY = (cellY + 3) % 4;
				return;
			} else if (key == 56 || key == -2) {
				cellY = (cellY + 1) % 4;
				return;
			} else if (key == -7) {
				screenState = chapter;
				cellY = 0;
				if (screenState == 8)
					playSound(2);
				else
					playSound(1);
				return;
			}
			break;

		case 16: // '\020'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
				return;
			}
			if (key == -5 || key == 53)
				screenState = 1;
			break;

		case 17: // '\021'
			if (key == -6 || key == -5 || key == 53) {
				if (cellX == 0) {
					chapter = screenState;
					screenState = 18;
					animFrame3 = 0;
				} else if (cellX == 1) {
					chapter = screenState;
					screenState = 18;
					animFrame3 = 0;
					loadRequested = true;
				} else if (cellX == 2) {
					menuReturnState = screenState;
					screenState = 23;
					phase = 0;
					animFrame = 0;
				} else if (cellX == 3) {
					menuReturnState = screenState;
					screenState = 24;
					if (soundOn)
						soundChoice = 0;
					else
						soundChoice = 1;
				} else if (cellX == 4) {
					screenState = 27;
					scrollPos = 0;
				} else if (cellX == 5)
					running = false;
				stopSound(currentTrack);
				return;
			}
			if (key == -3 || key == 52) {
				cellX = (cellX + 5) % 6;
				if (!hasSaveData && cellX == 1)
					cellX = 0;
				return;
			}
			if (key == -4 || key == 54) {
				cellX = (cellX + 1) % 6;
				if (!hasSaveData && cellX == 1)
					cellX = 2;
				return;
			}
			break;

		case 19: // '\023'
			if (key == -5 || key == 53) {
				screenState = 1;
				animFrame3 = 0;
				playSound(1);
				helpLines = null;
				messageQueue.removeAllElements();
			}
			break;

		case 20: // '\024'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
				return;
			}
			if (key == -5 || key == 53) {
				chapter = screenState;
				screenState = 18;
				animFrame3 = 0;
				fadeStep = 0;
				escapeRequested = false;
			}
			break;

		case 21: // '\025'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
				return;
			}
			if (key == -5 || key == 53) {
				screenState = 1;
				playerX = enemyStats[cursorPos[0]][cursorPos[1]];
				playerY = enemyStats[cursorPos[0]][cursorPos[1] + 1];
				updateView(facing, 0);
			}
			break;

		case 22: // '\026'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
				return;
			}
			if (key == -5 || key == 53) {
				playerX = 0;
				playerY = 2;
				floorNum = 1;
				loadMapData();
				updateView(facing, 0);
				screenState = 1;
			}
			break;

		case 23: // '\027'
			switch (counter) {
			case 0: // '\0'
				if (key == -6 || key == -5 || key == 53) {
					if (animFrame == 0) {
						counter = 1;
						System.out.println("" + helpPages[0].size());
					} else if (animFrame == 1) {
						counter = 2;
						System.out.println("" + helpPages[1].size());
					} else if (animFrame == 2) {
						counter = 3;
						System.out.println("" + helpPages[2].size());
					} else if (animFrame == 3)
						counter = 4;
					scrollPos = 0;
				} else if (key == 50 || key == -1) {
					animFrame = (animFrame + 3) % 4;
					return;
				} else if (key == 56 || key == -2) {
					animFrame = (animFrame + 1) % 4;
					return;
				} else if (key == -7) {
					screenState = menuReturnState;
					animFrame = 0;
					if (screenState == 17)
						playSound(0);
				}
				break;

			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
			case 4: // '\004'
				if (key == -7) {
					counter = 0;
					return;
				}
				if (key == 50 || key == -1) {
					if (scrollPos > 0)
						scrollPos -= 7;
					else
						return;
				} else if (key == 56 || key == -2) {
					int i = 0;
					if (counter == 1)
						i = 7;
					else if (counter == 2)
						i = 56;
					else if (counter == 3)
						i = 21;
					if (scrollPos < i)
						scrollPos += 7;
					else
						return;
				}
				break;
			}
			break;

		case 24: // '\030'
			if (key == -6 || key == -5 || key == 53) {
				if (soundChoice == 0)
					soundOn = true;
				else
					soundOn = false;
				screenState = menuReturnState;
				if (screenState == 17)
					playSound(0);
			} else if (key == -7) {
				screenState = menuReturnState;
				if (screenState == 17)
					playSound(0);
			} else if (key == 50 || key == -1) {
				soundChoice = (soundChoice + 1) % 2;
				return;
			} else if (key == -2 || key == 56) {
				soundChoice = (soundChoice + 1) % 2;
				return;
			}
			break;

		case 25: // '\031'
		case 26: // '\032'
			if (key == -6) {
				chapter = screenState;
				screenState = 14;
				stopSound(1);
			}
			if (key == -5 || key == 53) {
				if (chestItem == 0)
					if (chestResult != 0) {
						if (chestResult == 3)
							chestAOpened = true;
						else if (chestResult == 4)
							chestBOpened = true;
						chestResult = 0;
						screenState = 1;
						buttonImg = null;
						System.gc();
						chestOpened = false;
						charRecruited[itemIndex] = true;
					} else if (screenState == 25) {
						chestResult = 3;
					} else {
						chestResult = 4;
					}
				else if (chestItem == 1) {
					screenState = 1;
					buttonImg = null;
					System.gc();
					chestOpened = false;
				}
				return;
			}
			if (key == -1 || key == 50) {
				chestItem = (chestItem + 1) % 2;
				return;
			}
			if (key == -2 || key == 56) {
				chestItem = (chestItem + 1) % 2;
				return;
			}
			break;

		case 27: // '\033'
			if (key == -7) {
				screenState = 17;
				playSound(0);
			}
			break;

		case 29: // '\035'
			if (choiceCount > 0) {
				playSound(0);
				hasSaveData = hasSave();
				screenState = 17;
			}
			break;

		case 30: // '\036'
			screenState = chapter;
			break;
		}
	}

	public void keyReleased(int key) {
		switch (key) {
		case -1: // '\uFFFF'
		case 50: // '2'
			actionReady[0] = false;
			break;
		}
	}

	public void playerUpdate(Player player, String event, Object data) {
		if (event == PlayerListener.DEVICE_AVAILABLE)
			playSound(savedMode);
		message = event;
		eventData = String.valueOf(data);
	}

	public void hideNotify() {
		savedMode = currentTrack;
		stopSound(currentTrack);
		if (screenState != 0 && screenState != 10 && screenState != 17 && screenState != 18 && screenState != 23
				&& screenState != 24 && screenState != 27 && screenState != 29 && screenState != 14) {
			chapter = screenState;
			screenState = 14;
		}
	}

	public void showNotify() {
	}

	static void waitUntil(long millis) {
		while (System.currentTimeMillis() - sessionStart < millis)
			Thread.yield();
	}

	public void run() {
		while (running) {
			frameStart = System.currentTimeMillis();
			updateState();
			repaint();
			serviceRepaints();
			frameEnd = System.currentTimeMillis();
			if (frameEnd - frameStart < 100L)
				try {
					Thread.sleep(100L - (frameEnd - frameStart));
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		MyMIDlet.exitApp();
	}

}

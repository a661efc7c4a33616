/*
 * Runs a side-scrolling game's canvas. update() handles input and player physics each tick, and
 * drawScene() paints; both dispatch on state.SCREEN, the screen id kept in the MenuScreen object
 * that also holds menu cursors, inventory arrays and save sync. Until initGame finishes on the
 * fourth painted frame, returnScreen stays -1 and neither method does anything else. Screen 11
 * loads a stage in timed steps, and resetLevel sets mapReady so the map methods at the end fill
 * the tile map, enemy records and pickups. On screen 12, updatePlayer reads the tile samples that
 * paintPlayer took and drives a mode state machine, and setPlayerMode chooses each mode's
 * animation frame and mirrors it onto deployed companions.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameView extends BaseCanvas implements GameConstants, MoveTable {

    /**
     * Animation players grouped by role and filled during stage loading. Row 1 holds the player at
     * [1][0], row 10 is read per pickup index, row 11 holds the entry door on stage 1, row 12 is a
     * pool of 100 effect players with [12][64] used for the attack effect, and row 13 holds the
     * exit door on stage 2. Loading frame 5 sets the outer array to null and frame 10 recreates it
     * with 14 rows.
     */
    public AnimationPlayer[][] sprites;
    public FontFactory fontFactory;
    /**
     * Screen controller shared by most of the class. Its SCREEN field selects both the input
     * branch in updateScreen and the painter in drawScene. It also holds the menu cursors, the
     * sync calls and the weapon, companion and gear state arrays. It is null until initGame runs,
     * which is why update and drawScene test returnScreen first.
     */
    MenuScreen state;
    /**
     * Entity world created in initGame. Besides the enemies, it owns the door timers that freeze
     * input and pausing, the cutscene flag that freezes the camera, and the player hit boxes that
     * paintPlayer rebuilds every frame.
     */
    EntityManager world;
    /**
     * Sound player, created when onKeyEvent receives event 0. Menus and stages call playSound with
     * small indices and call stopAudio whenever they leave a screen that plays music.
     */
    Loader audio;
    public LanguageFont langFont;
    Random random;
    public Image splashImage;
    public Image loadingImage;
    public Image dialogImage;
    /**
     * Menu sprite sheet loaded in initGame. spriteSheet paints the cursor and arrow animations
     * that initGame builds right after it.
     */
    Sprite[] hudSprites;
    Painter spriteSheet;
    /**
     * Soft-key icons drawn over every screen at the bottom corners, indexed by state.leftIcon and
     * state.rightIcon.
     */
    Sprite[] iconSprites;
    public Sprite[] objectSprites;
    Painter objectPainter;
    /**
     * One single-entry animation player per enemy counted on the map. They are created on loading
     * frame 40, after resetLevel has recomputed entityCount.
     */
    AnimationPlayer[][] itemPlayers;
    /**
     * Cursor animations shared by every horizontal menu; menuAnimState picks the entry. Entry 0
     * rests on frame 4, entry 1 plays frame 5 after a left step and entry 2 plays frame 6 after a
     * right step.
     */
    public static AnimationPlayer[] cursorAnims;
    /**
     * Non-zero while a cursor step animation plays. The left and right handlers act only when it
     * is 0, so holding a key moves the cursor once per animation rather than once per tick.
     */
    public int menuAnimState = 0;
    /**
     * Arrow animations. initGame gives entry 0 a resting frame, and upIndex or downIndex switches
     * to entry 1 whenever the cursor moves.
     */
    public static AnimationPlayer[] upAnims;
    public static AnimationPlayer[] downAnims;
    public int upIndex = 0;
    public int downIndex = 0;
    /**
     * Music preference chosen with the soft keys on screen 1 and toggled in the options and pause
     * menus. The title music on screens 3 and 19 and after events 2 and 5 plays only when it is
     * true.
     */
    boolean musicOn;
    public int bgColor = 8135688;
    public FontFactory fontA;
    public FontFactory fontB;
    public int textColor;
    /**
     * Coin balance. It starts at 100. A continue after a loss costs 50 when billing is enabled,
     * and upgrades cost state.costThreshold. Coin pickups and shop purchases add to it.
     */
    int coins = 100;
    BillingManager billing;
    /**
     * Time since the previous update, as returned by takeElapsed once per tick. Every animation
     * advance in this class uses it.
     */
    public int elapsed = 0;
    String version = "";
    /**
     * True only when the InAppBilling application property equals Yes. It shows the upgrade and
     * shop entries in the menus, enables the continue fee and starts the billing paths.
     */
    boolean inAppBilling = false;
    /**
     * Player health: the cap is 100, or 150 with hasExtraItem. paintHud scales the bar from it,
     * and a fatal fall sets it to 0.
     */
    int health = 100;
    /**
     * Status sheet for the HUD, loaded by loadHudImages on loading frame 50 and dropped by
     * releaseLevel.
     */
    Sprite[] hudImages;
    Painter statusPainter;
    AnimationPlayer[] statusAnims;
    /**
     * Set by buying gear slot 1. It raises the refill value and the healing cap from 100 to 150.
     */
    boolean hasExtraItem;
    /**
     * Stage exit point, set by map object type 17. isAtStageEnd tests a 200 pixel square to its
     * right and above it.
     */
    int stageEndX = 0;
    int stageEndY = 0;
    /**
     * When true, the demo screen's left soft key resets progress to stage 1 and returns to the
     * main menu. With a demo URL set, the right soft key does the same.
     */
    boolean pendingPurchase;
    public int resetFlag = 0;
    boolean deployOpen = false;
    int maxItems = 20;
    Vector itemList = new Vector(maxItems);
    /**
     * Six rows of license fields, copied from billing.parseLicenses on screen 45. Column 0 of the
     * selected row is passed to checkPurchase on screen 48.
     */
    String[][] itemTable = new String[6][maxItems];
    int visibleCount = 2;
    int listLimit = 40;
    /**
     * Cursor in the billing list shown for input type 6. The list has listCount entries and shows
     * listPageSize rows at once, with state.scrollOffset as the first visible row.
     */
    int listIndex = 0;
    int listCount = 5;
    int listPageSize = 3;
    /**
     * Set when a continue is tried with fewer than 50 coins. A later shop purchase then resumes
     * the stage through showStageMenuNext, while backing out of the shop clears it and returns to
     * the main menu.
     */
    boolean pendingUpsell;
    int textIndex = 0;
    /** LCDUI Graphics context for drawing */
    public Graphics graphics;
    /** Screen to return to; -1 until the core assets are loaded */
    public int returnScreen = -1;
    /** Previous screen for navigation */
    public int prevScreen = -100;
    /**
     * Frames painted before the core assets exist. initGame loads them on the frame where this
     * counter goes from 3 to 4.
     */
    int initFrames = 0;
    String inAppProp;
    /**
     * Key codes indexed by readInput's slots: 0 jump, 1 down, 2 left, 3 right, 4 to 7 second keys
     * for jump, down, left and right, and 8 attack.
     */
    byte[] keyMap;
    /**
     * Ticks spent falling in mode 8 with nothing standable below. Entering modes 3, 22 and 8
     * resets it, and once it passes 40 the fall becomes fatal.
     */
    int fallFrames = 0;
    /**
     * Tile id at the front foot point, sampled by paintPlayer each frame and by mode 8 directly.
     * -1 means outside the map.
     */
    int tileAhead = -1;
    /**
     * Tile at the player's front edge, or just beyond it while moving or jumping. paintPlayer sets
     * it to -1 when the input points away from the facing and no jump is under way.
     */
    int tileStep = -1;
    int tileSpare = -1;
    /**
     * Tiles 16 pixels above the feet at the front and back edges, sampled by paintPlayer. A
     * walking player climbs a block at the front edge when tileHead is a pit or wall tile.
     */
    int tileHead = -1;
    int tileBack = -1;
    /**
     * Set once fallFrames passes 40. Mode 8 turns it into health 0 and mode 7 on the following
     * tick, and several paths clear it so that the same fall is not handled twice.
     */
    boolean fatalFall = false;
    boolean pausedFlag = false;
    /**
     * Direction read this tick: -1 none, 0 left, 1 right, 2 down, 3 jump, 4 attack. It is forced
     * to -1 while a door timer runs, and on stage 4 while message 174 is new.
     */
    byte inputDir = -1;
    /**
     * Chooses between the bare and the weapon frame sets in setPlayerMode and syncCompanions.
     * Attacking while it is false first enters mode 27, which sets it true.
     */
    boolean weaponDrawn = true;
    /**
     * Animation step whose next-frame height was last peeked during a jump's descent, so the peek
     * runs once per step. setPlayerMode resets it to 0 when a jump starts.
     */
    int lastAnimFrame = -1;
    int spareIndex = -1;
    /**
     * Random 0 or 1 drawn when attacking with weapon 1. It chooses the player's attack frame, the
     * effect frame and the companions' frame, so all three match.
     */
    int randomChoice = 0;
    /**
     * Left limit of the camera: 0, or bossRoomX once stageLocked is set on stage 4.
     */
    public short cameraMinX = 0;
    public short cameraMinY = 0;
    /** Player position in 24.8 fixed point */
    public int playerX = 0;
    /**
     * Same 24.8 fixed point as playerX. The pixel value is playerY >> 8 and one pixel is 256, so
     * 2048 is 8 pixels and 4096 is 16.
     */
    public int playerY = 0;
    public int spareX = 0;
    public int spareY = 0;
    /**
     * Row of MoveTable.MOVE_PARAMS used for the camera targets. Some modes set it from the last
     * input direction and others from the facing.
     */
    public byte playerState = 0;
    /**
     * 0 for left and 1 for right. facing * 2 - 1 gives the sign of horizontal steps, -1 or +1, and
     * facing * 41 picks the front edge of the 41 pixel wide player.
     */
    public byte facing = 0;
    /**
     * Current mode of the player state machine in updatePlayer. During play it changes through
     * setPlayerMode; initRound, showStageMenuNext and the start points in placeObject also reset
     * it to 0 directly.
     */
    public byte playerMode = 0;
    public byte lastDir = 0;
    /**
     * Set when a stage is finished or a new game is confirmed, and cleared on a continue or a kind
     * 0 pickup. Stage loading shows the story or an arrival message only when it is true, and
     * initRound chooses its record sync from it.
     */
    public boolean stageCleared = false;
    Image stageImage;
    /**
     * Story variant chosen on screen 36: 0 and 1 are the alternating intro images, 2 moves to the
     * next stage, 3, 4 and 6 show a message and resume play, 5 reloads the stage and 7 returns to
     * the menu.
     */
    byte stageKind = 0;
    public int loadedStage = -1;
    int textStart = 0;
    /**
     * Cross-fade counter for the intro story, stepped by 3 each frame in the direction of
     * fadeStep.
     */
    int fadeAlpha = 0;
    byte fadeStep = 1;
    boolean canFade = true;
    int jumpCounter = 0;
    /**
     * Pixels the feet sit above playerY during a jump, taken from the current animation frame.
     * Landing adds it back into playerY, and in mode 8 it shrinks by 8 per tick.
     */
    int jumpHeight = 0;
    /**
     * Horizontal sprite shift subtracted when painting the player and the companions. It is -25 in
     * modes 19 and 15 and 0 otherwise.
     */
    int cameraOffsetX = 0;
    /**
     * Mode to enter when the mode 26 animation ends. 19 is the only value checked; any other value
     * leads to walking.
     */
    public int pendingEvent = -1;
    int spareA = 0;
    int spareB = 0;
    Sprite[] unusedSprites = new Sprite[24];
    /**
     * Current stage, 1 to 4. It indexes mapIds and selects the assets, tile classes, background
     * fill and music.
     */
    public byte stage = 1;
    /**
     * Tile size in pixels, from setMapInfo. tileAt treats a width of 8 as 8 pixel tiles and any
     * other width as 16.
     */
    public int tileWidth;
    public int tileHeight;
    public int mapCols;
    public int mapRows;
    /**
     * Scrolling tile map created by setMapSize. paintGame paints it, and clampCamera scrolls it to
     * the camera.
     */
    public TileMap tileMap;
    /**
     * Next free slot in world.entities; placeObject fills one 25-field record per enemy object.
     */
    public int entityIndex = 0;
    public short startX = 0;
    public short startY = 0;
    /**
     * Map size in pixels, cols * tileWidth and rows * tileHeight. It bounds both the player and
     * the camera.
     */
    public int mapWidth = 0;
    public int mapHeight = 0;
    /**
     * Camera top-left in pixels, copied from cameraX and cameraY by clampCamera. Painting
     * subtracts it to turn world positions into screen positions.
     */
    public int viewX = 0;
    public int viewY = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    public boolean firstFrame = true;
    /**
     * Wanted and current offset of the player from the view's top-left. updateCameraTarget moves
     * the target, smoothCamera eases the current value toward it, and clampCamera subtracts the
     * current value from the player position.
     */
    public short targetDeltaX = 0;
    public short targetDeltaY = 0;
    public short curDeltaX = 0;
    public short curDeltaY = 0;
    /**
     * Up to 12 start points, each holding x, y and a flag, filled by map object type 25.
     * resetLevel starts the player from row 0.
     */
    public short[][] startTable = new short[12][3];
    public byte startFlag = 0;
    boolean pendingStart = false;
    public byte startRow = 0;
    public byte startCol = 0;
    /**
     * Tile id classes for the current stage, set in resetLevel: ground, a second standable range,
     * solid blocks, a single block tile, up and down stair tiles, pits and walls. Collision code
     * compares tile ids against these bounds, and 512 is the value given to classes a stage does
     * not use.
     */
    public int groundLo = 0;
    public int groundHi = 0;
    short rangeALo = 512;
    short rangeAHi = 512;
    short blockLo = 512;
    short blockHi = 512;
    short blockSingle = 512;
    short tileUpId = 512;
    short tileDownId = 512;
    short pitLo = 512;
    short pitHi = 512;
    short tileE = 512;
    short tileF = 512;
    short wallLo = 512;
    /**
     * Number of wall ids past wallLo that push a landing player forward 8 pixels in mode 8.
     */
    short wallExtra = 0;
    short wallHi = 512;
    short tileJ = 512;
    /**
     * Map resource ids, one per stage, indexed by stage - 1 in resetLevel.
     */
    int[] mapIds = {
        4097, 3073, 12289, 15361
    };
    /**
     * 1 while a stage loads. setMapSize, setTile, countObject and the main branch of placeObject
     * act only at 1; at 0, placeObject handles only the shadow types.
     */
    int mapReady = 0;
    /**
     * Stage sprite sheets. Each is a Sprite array from ImageLoader.loadSprites bound to a Painter
     * through setSprites. loadStageAssets loads only the sheets the current stage uses, and
     * releaseLevel drops them all.
     */
    Sprite[] playerSprites;
    Sprite[] sprites1;
    Sprite[] sprites0;
    Sprite[] sprites5;
    Sprite[] sprites3;
    Sprite[] sprites4;
    Sprite[] enterDoorSprites;
    Sprite[] exitDoorSprites;
    Sprite[] fxSprites;
    Sprite[] sprites2;
    Sprite[] sprites6;
    Sprite[] decorSprites;
    Sprite[] itemSprites;
    Sprite[] shadowSprites;
    Sprite[] stairSprites;
    Painter playerPainter;
    Painter sheet1;
    Painter sheet0;
    Painter sheet6;
    Painter sheet5;
    Painter sheet3;
    Painter sheet4;
    Painter enterDoorPainter;
    Painter exitDoorPainter;
    Painter fxPainter;
    Painter sheet2;
    Painter stairPainter;
    Painter shadowPainter;
    Painter decorPainter;
    /**
     * Static pickup sheet. It is reloaded for every stage and cleared in releaseLevel.
     */
    static Painter itemSheet;
    /**
     * Loading screen counters, reset by paintStageLoading each time a stage load finishes.
     */
    int introTimer = 0;
    int introFrames = 0;
    boolean introDone;
    int spareTime = 333;
    int introTick = 0;
    int introLimit = 82;
    /**
     * Companion animation players: three rows, each using entry 0. loadCompanions builds them and
     * they are driven in step with the player's animation.
     */
    public AnimationPlayer[][] companionAnims;
    /**
     * Sheets and painters behind companionAnims, one per companion, loaded from spriteIdsA and
     * spriteIdsB.
     */
    Sprite[][] obstacleSprites = new Sprite[3][];
    Painter[] obstaclePainters = new Painter[3];
    /**
     * Resource ids for the companion sprites and painters; loadCompanions reads the first three
     * entries of each array.
     */
    public int[] spriteIdsA = {
        23560, 23557, 23558, 23559
    };
    public int[] spriteIdsB = {
        23555, 23552, 23553, 23554
    };
    /**
     * Contact marker. -1 means none, and 0 makes every ground test pass so the player stands as if
     * on solid tiles. 1001 refuses pausing and makes event 1 open the result screen. paintGame
     * resets it to -1 every frame unless it holds 1001.
     */
    int lastObstacle = -1;
    public Sprite[] effectSprites;
    Painter uiSprites;
    AnimationPlayer[] effectAnims;
    /**
     * Decor entries of x, y and frame, appended by addDecor and painted by paintDecor. Loading
     * frame 10 replaces the array with one of 50 rows.
     */
    int[][] decorList = new int[100][3];
    short bossIntroShown = 0;
    short decorCount;
    /**
     * Language codes parsed from the LANGUAGES property. The selection screens index it with
     * state.selectedIndex.
     */
    String[] languages = null;
    /**
     * Link targets read from application properties through resolveUrl. A null value makes the
     * main menu's cursor skip the matching entry.
     */
    String portalURL = null;
    String communityURL = null;
    String storeURL = null;
    String publisherURL = null;
    /**
     * Set when the Demo property equals demo. Clearing the stage 2 story then opens the demo
     * screen instead of the next stage.
     */
    boolean isDemo = false;
    String demoMessage = null;
    String demoURL = null;
    /**
     * Number of parsed languages, capped at maxLanguages. When it is above 1, a language entry
     * appears in the options and pause menus.
     */
    int languageCount = 0;
    String languageProp = "";
    String languageList = "";
    String currentLang = "en";
    boolean demoLoaded;
    int maxLanguages = 13;
    String operator = "";
    char[] languageChars;
    int langFrame = 0;
    /**
     * Active language code, set by setLanguage. It selects the text, font and font sprite
     * resources, and paintHud uses it to choose the height of the coin text.
     */
    String language = "";
    /**
     * Pickup records written by addPickup: 101 rows of 10 shorts. The fields are 0 x, 1 y, 2
     * collected, 3 kind, 4 animation (-1 once gone), 5 active, 6 collected frame, 7 visible, 8
     * layer and 9 value.
     */
    public short[][] itemData;
    short itemCount = 0;
    int spareC = 0;
    int spareD = 0;
    /**
     * Collision boxes per pickup. updateItems rebuilds them each frame from the animation bounds
     * plus the pickup position.
     */
    Rect[][] itemBoxes;
    /**
     * readInput reports the attack input only while this is -1.
     */
    public int fireLock = -1;
    int mapImageId;
    /**
     * Enemy object count summed by countObject during map load. It sizes itemPlayers on loading
     * frame 40.
     */
    public int entityCount = 0;
    public byte startCount = 0;
    public byte fxSlot2 = 0;
    public int exitDoorX;
    public int exitDoorY;
    public int enterDoorX;
    public int enterDoorY;
    /**
     * Limit from map object type 23. In mode 21, a jump past this x enters mode 22, and while in
     * mode 21 past it above y 480 the camera uses fixed offsets.
     */
    public int stopX = 0;
    /**
     * Boss room entry from map object type 9. On stage 4, once passed, the camera's left edge
     * locks there and the player is held to its right.
     */
    public int bossRoomX;
    public int bossRoomY;
    /**
     * Set on stage 4 once the player passes bossRoomX plus the current camera offset. resetLevel
     * clears it.
     */
    public boolean stageLocked;
    /**
     * Text labels, one per value of the matching enemy or pickup setting.
     */
    public String[] obstacleNames = {
        "OBSTACLE_TYPE_BANTHS", "OBSTACLE_TYPE_WARHOONS", "OBSTACLE_TYPE_WHITE_APES", "OBSTACLE_TYPE_TAL_HAJUS", "OBSTACLE_TYPE_MATAI_SHANG", "OBSTACLE_TYPE_WOOLA", "OBSTACLE_TYPE_ZODANGAN", "OBSTACLE_TYPE_SABTAHN"
    };
    public String[] dirNames = {
        "LEFT", "RIGHT"
    };
    public String[] moveNames = {
        "STATIC", "MOVE"
    };
    public String[] stateNames = {
        "OBSTACLE_STATE_IDLE", "OBSTACLE_STATE_PATROL"
    };
    public String[] itemNames = {
        "HEALTH HERBS", "RADIUM", "NONE"
    };
    public String[] visibleNames = {
        "VISIBLE", "INVISIBLE"
    };
    public String[] attackNames = {
        "MELEE", "RANGE", "BOTH"
    };
    public String[] dodgeNames = {
        "DODGE", "NO DODGE"
    };
    public String[] collectNames = {
        "NOT COLLECTED", "COLLECTED"
    };
    /**
     * Running per-kind indices that placeObject writes into entity field 2, so each enemy kind
     * counts from 0. resetLevel clears them.
     */
    public int count2 = 0;
    public int count0 = 0;
    public int count3 = 0;
    public int count1 = 0;
    public int count4 = 0;
    public int count5 = 0;
    public int count6 = 0;

    /**
     * Passes the MIDlet to BaseCanvas. Nothing else is set up until drawScene calls initGame.
     */
    public GameView(MIDlet dlet) {
        super(dlet);
    }

    /**
     * Reacts to events before BaseCanvas sees them. Event 0 creates the sound player, event 1
     * stops sound and interrupts play, and events 2 and 5 restart the title music on screen 3 when
     * music is on.
     */
    public void onKeyEvent(int key) {

        if (key == 0) {
            audio = new Loader(this);
        } else if (key == 1) {
            // While on screen 0 or 2, event 1 marks the state as loaded.
            if (state.SCREEN == 2 || state.SCREEN == 0) {
                state.isLoaded = true;
            }
            // Event 1 during play or on the hint screen stops the sound and opens the pause menu.
            // When lastObstacle is 1001 it opens the result screen instead, clearing fatalFall and
            // lastObstacle first so that the same outcome is not handled again.
            if (state.SCREEN == 12 || state.SCREEN == 29) {
                audio.stopAudio();
                if (lastObstacle == 1001) {
                    fatalFall = false;
                    lastObstacle = -1;
                    state.SCREEN = 26;
                } else {
                    state.SCREEN = 14;
                }
                state.changeScreen();
            }
            // The sound player exists only after event 0, hence the null check on this general
            // stop.
            if (audio != null) {
                audio.stopAudio();
            }
        } else if (key == 2) {
            if (state.SCREEN == 3 && musicOn) {
                audio.playSound(3);
            }
        } else if (key == 5) {
            if (state.SCREEN == 3 && musicOn) {
                audio.playSound(3);
            }
        }
        // BaseCanvas still handles every event after the game-specific reaction.
        super.onKeyEvent(key);
    }

    /**
     * One logic tick. It takes the elapsed time once; then, once the core assets exist, it runs
     * the current screen's input and, on the play screen, the player physics before flushing the
     * frame.
     */
    public void update() {

        elapsed = takeElapsed();
        if (returnScreen != -1) {
            // updateScreen runs first, so a pause or screen change made this tick stops
            // updatePlayer from running on the same tick.
            updateScreen();
            if (state.SCREEN == 12) {
                updatePlayer();
            }
            flushFrame();
        }
    }

    /**
     * Loads the HUD status sheet that paintHud draws from. Loading frame 50 calls it before the
     * first game frame.
     */
    public void loadHudImages() {
        hudImages = ImageLoader.loadSprites(18433);
        statusPainter = ImageLoader.createPainter(18432);
        statusPainter.setSprites(hudImages);
        statusAnims = new AnimationPlayer[2];
    }

    public void paintHud() {
        // The bar is 49 pixels wide at 100 health and scales linearly: 50 gives 24 and 150 gives
        // 73. From 1 to 5 health the scaled width would be 0 to 2, so a fixed 2 pixel sliver keeps
        // low health visible.
        graphics.setColor(0xFF0000);
        if (health <= 0 || health > 5) {
            graphics.fillRect(58, 50, (49 * health) / 100, 5);
        } else {
            graphics.fillRect(58, 50, 2, 5);
        }
        // Frame 10 is the HUD base, and frame 12 or 11 shows whether the extra gear item is held.
        // Frame 1 + equippedWeapon shows weapons 1 to 4 (frames 2 to 5), with frame 1 for none or
        // weapon 0. Frames 6 to 8 mark companions in state 2.
        statusPainter.drawFrame(graphics, 10, 0, 0, 0);
        if (hasExtraItem) {
            statusPainter.drawFrame(graphics, 12, 0, 2, 0);
        } else {
            statusPainter.drawFrame(graphics, 11, 0, 2, 0);
        }
        if (state.equippedWeapon != -1 && state.equippedWeapon != 0) {
            statusPainter.drawFrame(graphics, 1 + state.equippedWeapon, 0, 0, 0);
        } else {
            statusPainter.drawFrame(graphics, 1, 0, 0, 0);
        }
        for (int i = 0; i < 3; i++) {
            if (state.companionStates[i][0] == 2) {
                statusPainter.drawFrame(graphics, 6 + i, 0, 0, 0);
            }
        }
        // The coin count sits at x 94, with a y of 22, 19 or 20 depending on the language. Codes
        // other than en, bp, ru and es draw no count.
        if (language.equals("en")) {
            state.drawTextLine("" + coins, 94, 22, 17, 1);
        }
        if (language.equals("bp")) {
            state.drawTextLine("" + coins, 94, 19, 17, 1);
        }
        if (language.equals("ru")) {
            state.drawTextLine("" + coins, 94, 20, 17, 1);
        }
        if (language.equals("es")) {
            state.drawTextLine("" + coins, 94, 20, 17, 1);
        }
    }

    /**
     * True when the player's pixel position lies in the square from stageEndX to stageEndX + 200
     * and from stageEndY - 200 to stageEndY. Shifts bind tighter than comparisons, so every test
     * is in pixels. With stageEndX 1000 and stageEndY 400, a player at 1100, 300 is inside.
     */
    public boolean isAtStageEnd() {
        boolean retval = false;
        if (playerX >> 8 >= stageEndX && playerX >> 8 <= stageEndX + 200 && playerY >> 8 <= stageEndY && playerY >> 8 >= stageEndY - 200) {
            retval = true;
        }
        return retval;
    }

    /**
     * Reads the keys for the current screen and moves between screens. Each transition sets
     * state.SCREEN, then calls changeScreen and refreshView with a code. Many branches return
     * right after, so no later branch reacts to the same key on the new screen.
     */
    public void updateScreen() {
        switch (state.SCREEN) {
            case 1:
                // Splash choice: the left soft key starts with music and the right soft key
                // without. Both go to the logo screen and release the splash image.
                if (state.isLeftSoftKey()) {
                    musicOn = true;
                    state.SCREEN = 2;
                    state.changeScreen();
                    state.refreshView(55);
                    splashImage = null;
                } else if (state.isRightSoftKey()) {
                    musicOn = false;
                    state.SCREEN = 2;
                    state.changeScreen();
                    state.refreshView(56);
                    splashImage = null;
                }
                break;

            case 3:
                // Any key except the confirm key leaves the title for the main menu, releasing the
                // title images.
                if (pollKeys() != 0 && !state.isConfirmKey()) {
                    state.SCREEN = 4;
                    state.selectedOption = 0;
                    audio.stopAudio();
                    state.changeScreen();
                    state.refreshView(57);
                    loadingImage = null;
                    dialogImage = null;
                    return;
                }
                break;

            case 4:
                // Main menu, left step. With a save the menu has an extra new-game entry, so last
                // is 9 instead of 8. Before prevIndex steps back, the cursor is moved onto any
                // hidden entry so that the step lands past it. With a save and only portalURL set,
                // 4 becomes 3 and the step lands on 2, skipping the publisher link at 3.
                if ((state.isLeftKey() || state.isNum4Key()) && menuAnimState == 0) {
                    int last = 8;
                    if (state.hasSavedGame) {
                        last = 9;
                    }
                    if (publisherURL == null && portalURL != null) {
                        if (state.hasSavedGame) {
                            if (state.selectedOption == 4) {
                                state.selectedOption = 3;
                            }
                        } else if (state.selectedOption == 3) {
                            state.selectedOption = 2;
                        }
                    }
                    if (portalURL == null && publisherURL != null) {
                        if (state.hasSavedGame) {
                            if (isDemo && demoURL != null) {
                                if (state.selectedOption == 5) {
                                    state.selectedOption = 4;
                                }
                            } else if (state.selectedOption == 4) {
                                state.selectedOption = 3;
                            }
                        } else if (isDemo && demoURL != null) {
                            if (state.selectedOption == 4) {
                                state.selectedOption = 3;
                            }
                        } else if (state.selectedOption == 5) {
                            state.selectedOption = 3;
                        }
                    }
                    if (portalURL == null && publisherURL == null) {
                        if (isDemo && demoURL != null) {
                            if (state.hasSavedGame) {
                                if (state.selectedOption == 5) {
                                    state.selectedOption = 3;
                                }
                            } else if (state.selectedOption == 4) {
                                state.selectedOption = 2;
                            }
                        } else if (state.hasSavedGame) {
                            if (state.selectedOption == 6) {
                                state.selectedOption = 3;
                            }
                        } else if (state.selectedOption == 5) {
                            state.selectedOption = 2;
                        }
                    }
                    // Without a usable demo URL the demo entry is skipped in the same way: with a
                    // save, 6 becomes 5 and the step lands on 4.
                    if (!isDemo || isDemo && demoURL == null) {
                        if (state.hasSavedGame && state.selectedOption == 6) {
                            state.selectedOption--;
                        } else if (state.selectedOption == 5 && !state.hasSavedGame) {
                            state.selectedOption--;
                        }
                    }
                    // Without billing, the upgrade and shop entries are skipped together: with a
                    // save, 9 becomes 7 and the step lands on 6.
                    if (!inAppBilling) {
                        if (state.hasSavedGame && state.selectedOption == 9) {
                            state.selectedOption -= 2;
                        } else if (state.selectedOption == 8 && !state.hasSavedGame) {
                            state.selectedOption -= 2;
                        }
                    }
                    // prevIndex wraps from 0 to last; the step animation then starts.
                    state.selectedOption = (byte) prevIndex(last);
                    if (state.selectedOption >= 0) {
                        menuAnimState = 1;
                        cursorAnims[menuAnimState].setFrame(5);
                        upIndex = 1;
                        upAnims[upIndex].setFrame(1);
                    }
                    state.refreshView(5);
                }
                // The right step mirrors the left one: the cursor is moved onto the last hidden
                // entry before nextIndex adds one. With a save and only publisherURL set, 3
                // becomes 4 and the step lands on 5, skipping the portal link.
                if ((state.isRightKey() || state.isNum6Key()) && menuAnimState == 0) {
                    int last = 8;
                    if (state.hasSavedGame) {
                        last = 9;
                    }
                    if (publisherURL == null && portalURL != null) {
                        if (state.hasSavedGame) {
                            if (state.selectedOption == 2) {
                                state.selectedOption = 3;
                            }
                        } else if (state.selectedOption == 1) {
                            state.selectedOption = 2;
                        }
                    }
                    if (portalURL == null && publisherURL != null) {
                        if (state.hasSavedGame) {
                            if (state.selectedOption == 3) {
                                state.selectedOption = 4;
                            }
                        } else if (state.selectedOption == 2) {
                            state.selectedOption = 3;
                        }
                    }
                    if (portalURL == null && publisherURL == null) {
                        if (isDemo && demoURL != null) {
                            if (state.hasSavedGame) {
                                if (state.selectedOption == 2) {
                                    state.selectedOption = 4;
                                }
                            } else if (state.selectedOption == 1) {
                                state.selectedOption = 3;
                            }
                        } else if (state.hasSavedGame) {
                            if (state.selectedOption == 2) {
                                state.selectedOption = 4;
                            }
                        } else if (state.selectedOption == 1) {
                            state.selectedOption = 4;
                        }
                    }
                    if (!isDemo || isDemo && demoURL == null) {
                        if (state.hasSavedGame && state.selectedOption == 4) {
                            state.selectedOption++;
                        } else if (state.selectedOption == 3 && !state.hasSavedGame) {
                            state.selectedOption++;
                        }
                    }
                    // Without billing, 6 (with a save) becomes 8, so the step lands on 9, skipping
                    // the upgrade and shop entries.
                    if (!inAppBilling) {
                        if (state.hasSavedGame && state.selectedOption == 6) {
                            state.selectedOption += 2;
                        } else if (state.selectedOption == 5 && !state.hasSavedGame) {
                            state.selectedOption += 2;
                        }
                    }
                    // nextIndex wraps past last back to 0.
                    state.selectedOption = (byte) nextIndex(last);
                    if (state.selectedOption <= last) {
                        menuAnimState = 2;
                        cursorAnims[menuAnimState].setFrame(6);
                        downIndex = 1;
                        downAnims[downIndex].setFrame(0);
                    }
                    state.refreshView(6);
                }
                // Once the cursor animation reports that it has ended, the cursor returns to idle
                // frame 4 and accepts the next step.
                if ((menuAnimState == 2 || menuAnimState == 1) && !cursorAnims[menuAnimState].advance(elapsed)) {
                    menuAnimState = 0;
                    cursorAnims[menuAnimState].setFrame(4);
                }
                // Only the left soft key, fire or 5 confirm a selection.
                if (!state.isLeftSoftKey() && !state.isFireKey() && !state.isNum5Key()) {
                    break;
                }
                // savedOption lets sub-screens restore this cursor position when they return.
                state.savedOption = state.selectedOption;
                // With a save the entries are 0 play, 1 new game, 2 help, 3 publisher link, 4
                // portal link, 5 demo screen, 6 options, 7 upgrades, 8 shop, 9 exit and 10
                // billing.
                if (state.hasSavedGame) {
                    switch (state.selectedOption) {
                        case 0:
                            // Play syncs the saved game state. With billing and isUnlockedAll set
                            // it goes to the continue prompt, screen 42; otherwise it goes to
                            // stage loading.
                            audio.stopAudio();
                            state.syncGameState((byte) 1, 1, 0);
                            if (inAppBilling) {
                                if (state.isUnlockedAll) {
                                    state.SCREEN = 42;
                                } else {
                                    state.SCREEN = 11;
                                }
                            } else {
                                state.SCREEN = 11;
                            }
                            state.changeScreen();
                            state.refreshView(7);
                            return;

                        case 1:
                            state.SCREEN = 18;
                            state.changeScreen();
                            state.refreshView(7);
                            return;

                        case 2:
                            state.SCREEN = 17;
                            state.changeScreen();
                            state.refreshView(7);
                            return;

                        case 3:
                            // A failing link request is ignored and the menu stays open.
                            try {
                                platformRequest(publisherURL);
                            } catch (Exception e) {
                            }
                            state.changeScreen();
                            state.refreshView(7);
                            return;

                        case 4:
                            try {
                                platformRequest(portalURL);
                            } catch (Exception e) {
                            }
                            state.changeScreen();
                            state.refreshView(7);
                            return;

                        case 5:
                            state.SCREEN = 23;
                            state.changeScreen();
                            state.refreshView(7);
                            return;

                        case 6:
                            state.SCREEN = 7;
                            state.changeScreen();
                            state.refreshView(7);
                            return;

                        case 7:
                            state.openedFromMenu = true;
                            state.selectedOption = 0;
                            state.SCREEN = 39;
                            state.changeScreen();
                            state.refreshView(456);
                            return;

                        case 8:
                            state.openedFromMenu = true;
                            state.SCREEN = 53;
                            state.returnToShop = false;
                            state.changeScreen();
                            state.refreshView(456);
                            return;

                        case 9:
                            // returnScreen 4 makes the exit confirmation's back key return to the
                            // main menu.
                            returnScreen = state.SCREEN;
                            state.SCREEN = 19;
                            state.syncGameState((byte) 0, 1, 2);
                            state.changeScreen();
                            state.refreshView(7);
                            return;

                        case 10:
                            state.SCREEN = 43;
                            // A new BillingManager starts the flow that screens 43 onward poll.
                            billing = new BillingManager(midlet, this);
                            state.changeScreen();
                            state.refreshView(7);
                            break;

                        default:
                            break;
                    }
                    return;
                }
                // Without a save every entry shifts down by one and there is no new-game entry: 0
                // play, 1 help, 2 publisher, 3 portal, 4 demo, 5 options, 6 upgrades, 7 shop, 8
                // exit, 9 billing.
                switch (state.selectedOption) {
                    case 0:
                        // A fresh start sets stageKind 0 and the starting camera offsets before
                        // stage loading.
                        audio.stopAudio();
                        stageKind = 0;
                        state.SCREEN = 11;
                        setPlayerAnimStart();
                        state.changeScreen();
                        state.refreshView(7);
                        return;

                    case 1:
                        state.SCREEN = 17;
                        state.changeScreen();
                        state.refreshView(7);
                        return;

                    case 2:
                        try {
                            platformRequest(publisherURL);
                        } catch (Exception e) {
                        }
                        state.changeScreen();
                        state.refreshView(7);
                        return;

                    case 3:
                        try {
                            platformRequest(portalURL);
                        } catch (Exception e) {
                        }
                        state.changeScreen();
                        state.refreshView(7);
                        return;

                    case 4:
                        state.SCREEN = 23;
                        state.changeScreen();
                        state.refreshView(7);
                        return;

                    case 5:
                        state.SCREEN = 7;
                        state.changeScreen();
                        state.refreshView(7);
                        return;

                    case 6:
                        state.openedFromMenu = true;
                        state.selectedOption = 0;
                        state.SCREEN = 39;
                        state.changeScreen();
                        state.refreshView(456);
                        return;

                    case 7:
                        state.openedFromMenu = true;
                        state.SCREEN = 53;
                        state.returnToShop = false;
                        state.changeScreen();
                        state.refreshView(456);
                        return;

                    case 8:
                        returnScreen = state.SCREEN;
                        state.SCREEN = 19;
                        state.syncGameState((byte) 0, 1, 2);
                        state.changeScreen();
                        state.refreshView(7);
                        return;

                    case 9:
                        state.SCREEN = 43;
                        billing = new BillingManager(midlet, this);
                        state.changeScreen();
                        state.refreshView(7);
                        break;

                    default:
                        break;
                }
                return;

            case 6:
            case 8:
            case 9:
                // Help pages share one handler. The right soft key returns to the pause menu when
                // the how-to-play page was opened from it (prevScreen 14), and to the help menu
                // otherwise. Up and down scroll between 0 and maxLine.
                if (state.isRightSoftKey()) {
                    if (state.SCREEN == 6 && prevScreen == 14) {
                        state.SCREEN = 14;
                    } else {
                        state.SCREEN = 17;
                    }
                    state.selectedOption = state.savedOption;
                    state.changeScreen();
                    state.refreshView(55);
                } else if (state.isUpKey() || state.isNum2Key()) {
                    if (state.selectedIndex > 0) {
                        state.selectedIndex--;
                    }
                } else if ((state.isDownKey() || state.isNum8Key()) && state.selectedIndex < state.maxLine) {
                    state.selectedIndex++;
                }
                break;

            case 7:
                if ((state.isLeftKey() || state.isNum4Key()) && menuAnimState == 0) {
                    // The options menu has music and sound entries, plus a language entry only
                    // when more than one language exists, so the wrap limit is 1 or 2.
                    int last = 1;
                    if (languageCount > 1) {
                        last = 2;
                    }
                    state.selectedOption = (byte) prevIndex(last);
                    if (state.selectedOption >= 0) {
                        menuAnimState = 1;
                        cursorAnims[menuAnimState].setFrame(5);
                        upIndex = 1;
                        upAnims[upIndex].setFrame(1);
                    }
                    state.refreshView(5);
                }
                if ((state.isRightKey() || state.isNum6Key()) && menuAnimState == 0) {
                    int last = 1;
                    if (languageCount > 1) {
                        last = 2;
                    }
                    state.selectedOption = (byte) nextIndex(last);
                    if (state.selectedOption <= last) {
                        menuAnimState = 2;
                        cursorAnims[menuAnimState].setFrame(6);
                        downIndex = 1;
                        downAnims[downIndex].setFrame(0);
                    }
                    state.refreshView(6);
                }
                if ((menuAnimState == 2 || menuAnimState == 1) && !cursorAnims[menuAnimState].advance(elapsed)) {
                    menuAnimState = 0;
                    cursorAnims[menuAnimState].setFrame(4);
                }
                if (state.isLeftSoftKey() || state.isNum5Key() || state.isFireKey()) {
                    // Music and sound toggles are synced at once through syncMenuState. The
                    // language entry opens screen 33 scrolled to the top.
                    if (languageCount > 1) {
                        switch (state.selectedOption) {
                            case 0:
                                musicOn = !musicOn;
                                audio.playSound(4);
                                state.syncMenuState((byte) 0, 4);
                                state.refreshView(58);
                                break;

                            case 1:
                                state.soundEnabled = !state.soundEnabled;
                                state.syncMenuState((byte) 0, 4);
                                state.refreshView(56);
                                break;

                            case 2:
                                state.scrollOffset = 0;
                                state.SCREEN = 33;
                                state.changeScreen();
                                state.refreshView(56);
                                break;

                            default:
                                break;
                        }
                    } else {
                        switch (state.selectedOption) {
                            case 0:
                                musicOn = !musicOn;
                                audio.playSound(4);
                                state.syncMenuState((byte) 0, 4);
                                state.refreshView(58);
                                break;

                            case 1:
                                state.soundEnabled = !state.soundEnabled;
                                state.syncMenuState((byte) 0, 4);
                                state.refreshView(56);
                                break;

                            default:
                                break;
                        }
                    }
                }
                // The right soft key returns to the main menu at the entry that opened the
                // options.
                if (state.isRightSoftKey()) {
                    state.selectedOption = state.savedOption;
                    state.SCREEN = 4;
                    state.changeScreen();
                    state.refreshView(57);
                    return;
                }
                break;

            case 12:
                // Pausing is refused in mode 7, in mode 24, while lastObstacle is 1001 or while a
                // door timer runs.
                if (state.isRightSoftKey() && playerMode != 7 && playerMode != 24 && lastObstacle != 1001 && world.exitTimer <= 0 && world.enterTimer <= 0) {
                    state.savedOption = state.selectedOption;
                    state.SCREEN = 14;
                    audio.stopAudio();
                    state.changeScreen();
                    state.refreshView(58);
                }
                // The star key opens the deploy screen while health is above 0. Weapon 0 is set to
                // state 2 when only one weapon is owned or equippedWeapon is 0, and the weapon
                // slot is marked taken. The tab starts on weapons when any are owned, and on
                // companions otherwise.
                if (state.isStarKey() && health > 0) {
                    deployOpen = true;
                    if (state.ownedWeapons == 1) {
                        state.weaponStates[0][0] = 2;
                    }
                    if (state.equippedWeapon == 0) {
                        state.weaponStates[0][0] = 2;
                    }
                    state.weaponSlotFree = false;
                    state.slotIndex = 0;
                    if (state.ownedWeapons > 0) {
                        state.tabKind = 0;
                    } else {
                        state.tabKind = 1;
                    }
                    audio.stopAudio();
                    state.SCREEN = 38;
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                }
                break;

            case 13:
                if (state.isLeftSoftKey()) {
                    state.SCREEN = 4;
                    state.selectedOption = 0;
                    audio.stopAudio();
                    state.changeScreen();
                    state.refreshView(57);
                    return;
                }
                break;

            case 14:
                if ((state.isLeftKey() || state.isNum4Key()) && menuAnimState == 0) {
                    // Pause entries: 0 resume, 1 language, 2 upgrades, 3 shop, 4 music, 5 sound, 6
                    // how to play, 7 quit; state.lastPauseOption is the wrap limit. With one
                    // language, a left step that lands on 1 becomes 0.
                    int count = state.lastPauseOption;
                    state.selectedOption = (byte) prevIndex(count);
                    if (languageCount <= 1) {
                        if (!inAppBilling && state.selectedOption == 4) {
                            state.selectedOption = 0;
                        }
                        if (state.selectedOption == 1) {
                            state.selectedOption = 0;
                        }
                        if (!inAppBilling && state.selectedOption == 2) {
                            state.selectedOption = 0;
                        }
                    }
                    if (state.selectedOption >= 0) {
                        menuAnimState = 1;
                        cursorAnims[menuAnimState].setFrame(5);
                        upIndex = 1;
                        upAnims[upIndex].setFrame(1);
                    }
                    // Without billing, a left step that lands on 3 skips the upgrade and shop
                    // entries: it goes to 1 with several languages and to 0 with one. With several
                    // languages, left from 4 lands on 3 and then on 1.
                    if (!inAppBilling) {
                        if (languageCount <= 1) {
                            if (state.selectedOption == 3) {
                                state.selectedOption = 0;
                            }
                        } else if (state.selectedOption == 3) {
                            state.selectedOption -= 2;
                        }
                    }
                    state.refreshView(5);
                }
                if ((state.isRightKey() || state.isNum6Key()) && menuAnimState == 0) {
                    int count = state.lastPauseOption;
                    state.selectedOption = (byte) nextIndex(count);
                    // Right steps skip the same entries. With one language and no billing, a step
                    // from 0 lands on 1, becomes 2 and then 4.
                    if (languageCount <= 1 && state.selectedOption == 1) {
                        state.selectedOption = 2;
                    }
                    if (!inAppBilling && state.selectedOption == 2) {
                        state.selectedOption += 2;
                    }
                    if (state.selectedOption <= count) {
                        menuAnimState = 2;
                        cursorAnims[menuAnimState].setFrame(6);
                        downIndex = 1;
                        downAnims[downIndex].setFrame(0);
                    }
                    state.refreshView(6);
                }
                if ((menuAnimState == 2 || menuAnimState == 1) && !cursorAnims[menuAnimState].advance(elapsed)) {
                    menuAnimState = 0;
                    cursorAnims[menuAnimState].setFrame(4);
                }
                if (!state.isLeftSoftKey() && !state.isNum5Key() && !state.isFireKey()) {
                    break;
                }
                state.savedOption = state.selectedOption;
                switch (state.selectedOption) {
                    case 0:
                        // Resume restarts the stage music and returns to returnScreen.
                        playStageMusic();
                        state.SCREEN = returnScreen;
                        state.changeScreen();
                        state.refreshView(456);
                        return;

                    case 1:
                        state.scrollOffset = 0;
                        state.selectedIndex = 0;
                        state.SCREEN = 22;
                        state.changeScreen();
                        state.refreshView(57);
                        return;

                    case 2:
                        state.openedFromPause = true;
                        state.selectedOption = 0;
                        state.SCREEN = 39;
                        state.changeScreen();
                        state.refreshView(456);
                        return;

                    case 3:
                        state.openedFromPause = true;
                        state.SCREEN = 53;
                        state.returnToShop = false;
                        state.changeScreen();
                        state.refreshView(456);
                        return;

                    case 4:
                        musicOn = !musicOn;
                        audio.playSound(4);
                        state.syncMenuState((byte) 0, 4);
                        state.refreshView(58);
                        return;

                    case 5:
                        state.soundEnabled = !state.soundEnabled;
                        state.syncMenuState((byte) 0, 4);
                        state.refreshView(56);
                        return;

                    case 6:
                        // prevScreen 14 makes the how-to-play page return here instead of to the
                        // help menu.
                        prevScreen = 14;
                        state.SCREEN = 6;
                        state.changeScreen();
                        state.refreshView(456);
                        return;

                    case 7:
                        state.SCREEN = 25;
                        state.changeScreen();
                        state.refreshView(456);
                        break;

                    default:
                        break;
                }
                return;

            case 17:
                // Help menu with three entries wrapping from 0 to 2: how to play, controls and
                // about.
                if ((state.isLeftKey() || state.isNum4Key()) && menuAnimState == 0) {
                    state.selectedOption = (byte) prevIndex(2);
                    if (state.selectedOption >= 0) {
                        menuAnimState = 1;
                        cursorAnims[menuAnimState].setFrame(5);
                        upIndex = 1;
                        upAnims[upIndex].setFrame(1);
                    }
                    state.refreshView(5);
                }
                if ((state.isRightKey() || state.isNum6Key()) && menuAnimState == 0) {
                    state.selectedOption = (byte) nextIndex(2);
                    if (state.selectedOption <= 2) {
                        menuAnimState = 2;
                        cursorAnims[menuAnimState].setFrame(6);
                        downIndex = 1;
                        downAnims[downIndex].setFrame(0);
                    }
                    state.refreshView(6);
                }
                if ((menuAnimState == 2 || menuAnimState == 1) && !cursorAnims[menuAnimState].advance(elapsed)) {
                    menuAnimState = 0;
                    cursorAnims[menuAnimState].setFrame(4);
                }
                if (state.isLeftSoftKey() || state.isFireKey()) {
                    // returnScreen and prevScreen 17 route each page's back key to this menu.
                    returnScreen = 17;
                    prevScreen = 17;
                    state.savedOption = state.selectedOption;
                    switch (state.selectedOption) {
                        case 0:
                            state.SCREEN = 6;
                            state.changeScreen();
                            break;

                        case 1:
                            state.SCREEN = 8;
                            state.changeScreen();
                            break;

                        case 2:
                            state.SCREEN = 9;
                            state.changeScreen();
                            break;

                        default:
                            break;
                    }
                    state.refreshView(5);
                    return;
                } else if (state.isRightSoftKey()) {
                    // Back puts the main menu cursor on the help entry: 2 with a save, 1 without.
                    if (state.hasSavedGame) {
                        state.selectedOption = 2;
                    } else {
                        state.selectedOption = 1;
                    }
                    state.SCREEN = 4;
                    state.changeScreen();
                    state.refreshView(5);
                    return;
                }
                break;

            case 18:
                // Confirming a new game clears save slot 0 and starts stage 1 as a first round
                // with stageCleared set, then goes to stage loading.
                if (state.isLeftSoftKey()) {
                    stageKind = 0;
                    clearSaves(0);
                    state.hasSavedGame = false;
                    stageCleared = true;
                    world.firstRound = true;
                    stage = 1;
                    audio.stopAudio();
                    state.SCREEN = 11;
                    setPlayerAnimStart();
                    state.changeScreen();
                    state.refreshView(7);
                    return;
                } else if (state.isRightSoftKey()) {
                    state.SCREEN = 4;
                    state.hasSavedGame = true;
                    state.changeScreen();
                    state.refreshView(59);
                    return;
                }
                break;

            case 19:
                if (state.isLeftSoftKey()) {
                    // When exit is confirmed, any billing session is ended before setMode(3).
                    if (billing != null && inAppBilling) {
                        billing.endBilling();
                    }
                    setMode(3);
                    state.refreshView(58);
                    return;
                } else if (state.isRightSoftKey()) {
                    // Back goes to returnScreen when it is a screen numbered up to 3, and to the
                    // main menu otherwise; the title music restarts on screen 3.
                    if (returnScreen <= 3) {
                        state.SCREEN = returnScreen;
                    } else {
                        state.SCREEN = 4;
                    }
                    if (state.SCREEN == 3 && musicOn) {
                        audio.playSound(3);
                    }
                    state.selectedOption = state.savedOption;
                    state.changeScreen();
                    state.refreshView(59);
                    return;
                }
                break;

            case 22:
                // Language list opened from the pause menu. The cursor wraps through languageCount
                // entries, and with more than 6 entries scrollOffset follows it. With 8 languages,
                // up from 0 wraps to 7 and sets scrollOffset to 4, and down from 7 wraps to 0 and
                // resets it.
                if (state.isUpKey() || state.isNum2Key()) {
                    state.selectedIndex = state.prevIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (state.selectedIndex > 4) {
                            state.scrollOffset = languageCount - 4;
                        } else if (state.scrollOffset > 0) {
                            state.scrollOffset--;
                        }
                    }
                    state.refreshView(450);
                } else if (state.isDownKey() || state.isNum8Key()) {
                    state.selectedIndex = state.nextIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (state.selectedIndex >= 4 && state.scrollOffset < languageCount - 4) {
                            state.scrollOffset++;
                        } else if (state.selectedIndex == 0) {
                            state.scrollOffset = 0;
                        }
                    }
                    state.refreshView(460);
                }
                // With fewer than 7 languages the offset is reset to 0 on every tick.
                if (languageCount < 7) {
                    state.scrollOffset = 0;
                }
                // A selection applies the chosen language's demo settings, text and font sprites,
                // in that order, before returning to the pause menu.
                if (state.isLeftSoftKey() || state.isFireKey()) {
                    state.scrollOffset = 0;
                    state.selectedOption = state.savedOption;
                    state.SCREEN = 14;
                    selectLanguage(state.selectedIndex);
                    setLanguage(languages[state.selectedIndex]);
                    loadLanguageFont(state.selectedIndex);
                    state.changeScreen();
                    state.refreshView(555);
                }
                if (state.isRightSoftKey()) {
                    state.SCREEN = 14;
                    state.selectedOption = state.savedOption;
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                }
                break;

            case 23:
                // The left soft key opens the demo URL when one exists. Otherwise, with
                // pendingPurchase set, it resets to a new game at stage 1 with 100 health; without
                // it, it simply returns to the menu.
                if (state.isLeftSoftKey()) {
                    if (demoURL != null) {
                        try {
                            platformRequest(demoURL);
                        } catch (Exception e) {
                        }
                    } else if (pendingPurchase) {
                        pendingPurchase = false;
                        audio.stopAudio();
                        state.hasSavedGame = false;
                        hasExtraItem = false;
                        state.syncGameState((byte) 0, 1, 2);
                        health = 100;
                        world.firstRound = true;
                        stage = 1;
                        audio.stopAudio();
                        state.selectedOption = 0;
                        state.SCREEN = 4;
                        state.changeScreen();
                    } else {
                        state.SCREEN = 4;
                        state.changeScreen();
                        state.refreshView(555);
                    }
                    state.changeScreen();
                    state.refreshView(555);
                }
                // Scrolling is active only while pendingPurchase is set.
                if (pendingPurchase) {
                    if (state.isUpKey()) {
                        if (state.selectedIndex > 0) {
                            state.selectedIndex--;
                        }
                        state.refreshView(1);
                    }
                    if (state.isDownKey()) {
                        if (state.selectedIndex < state.maxLine) {
                            state.selectedIndex++;
                        }
                        state.refreshView(1);
                    }
                }
                // The right soft key acts only when a demo URL exists. It does the same reset as
                // the left soft key when pendingPurchase is set.
                if (demoURL != null && state.isRightSoftKey()) {
                    if (pendingPurchase) {
                        pendingPurchase = false;
                        audio.stopAudio();
                        state.hasSavedGame = false;
                        hasExtraItem = false;
                        state.syncGameState((byte) 0, 1, 2);
                        health = 100;
                        world.firstRound = true;
                        stage = 1;
                        audio.stopAudio();
                        state.selectedOption = 0;
                        state.SCREEN = 4;
                        state.changeScreen();
                        return;
                    }
                    state.SCREEN = 4;
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                }
                break;

            case 25:
                // When quit is confirmed, isUnlockedAll is cleared and synced before returning to
                // the main menu.
                if (state.isLeftSoftKey()) {
                    state.isUnlockedAll = false;
                    state.syncGameState((byte) 0, 1, 7);
                    state.SCREEN = 4;
                    state.changeScreen();
                    state.refreshView(58);
                    return;
                } else if (state.isRightSoftKey()) {
                    state.selectedOption = state.savedOption;
                    state.SCREEN = 14;
                    state.changeScreen();
                    state.refreshView(59);
                    return;
                }
                break;

            case 26:
                // Continue after a loss. The game and money records are synced. With billing, a
                // balance under 50 opens the shop with pendingUpsell set; otherwise
                // showStageMenuNext restarts the stage and takes the 50 coin fee when billing is
                // on.
                if (state.isLeftSoftKey()) {
                    state.isUnlockedAll = true;
                    state.syncGameState((byte) 0, 1, 0);
                    state.syncMoney((byte) 1, 3, 7);
                    if (inAppBilling) {
                        if (coins < 50) {
                            pendingUpsell = true;
                            state.SCREEN = 53;
                            state.returnToShop = false;
                            state.changeScreen();
                            state.refreshView(7);
                            return;
                        }
                        showStageMenuNext();
                        return;
                    } else {
                        showStageMenuNext();
                        return;
                    }
                } else if (state.isRightSoftKey()) {
                    // Declining refills health to its cap, syncs and returns to the main menu.
                    if (hasExtraItem) {
                        health = 150;
                    } else {
                        health = 100;
                    }
                    state.syncGameState((byte) 0, 1, 0);
                    state.SCREEN = 4;
                    state.changeScreen();
                    state.refreshView(8);
                    return;
                }
                break;

            case 29:
                if (state.isRightSoftKey()) {
                    audio.stopAudio();
                    state.SCREEN = 14;
                    state.changeScreen();
                    state.refreshView(58);
                    return;
                }

                // The hint screen stays until a key is pressed; on stage 4 it leaves only through
                // the right soft key.
                if (stage == 4 || pollKeys() == 0) {
                    break;
                }
                // Stage 1 pages through hints. Case 36 sets hintTextId to 31; the first key moves
                // it to 32, the second to 33, and the third key starts play. The post-increment
                // compares before adding.
                if (stage == 1 && state.hintTextId++ < 33) {
                    state.refreshView(3);
                    return;
                }

                // Stage 1 queues message 167 with its timer at -1, so paintGame shows it from the
                // 27th game frame.
                if (stage == 1) {
                    state.messageId = 167;
                    state.messageNew = true;
                    state.messageTimer = -1;
                }

                playStageMusic();

                state.SCREEN = 12;
                state.changeScreen();
                state.refreshView(3);
                return;

            case 33:
                // Language list opened from the options menu, with the same wrap and scroll rules
                // as screen 22. It returns to the options and sets selectedIndex to 1.
                if (state.isUpKey() || state.isNum2Key()) {
                    state.selectedIndex = state.prevIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (state.selectedIndex > 4) {
                            state.scrollOffset = languageCount - 4;
                        } else if (state.scrollOffset > 0) {
                            state.scrollOffset--;
                        }
                    }
                    state.refreshView(450);
                } else if (state.isDownKey() || state.isNum8Key()) {
                    state.selectedIndex = state.nextIndex(languageCount - 1);
                    if (languageCount > 6) {
                        if (state.selectedIndex >= 4 && state.scrollOffset < languageCount - 4) {
                            state.scrollOffset++;
                        } else if (state.selectedIndex == 0) {
                            state.scrollOffset = 0;
                        }
                    }
                    state.refreshView(460);
                }
                if (languageCount < 7) {
                    state.scrollOffset = 0;
                }
                if (state.isLeftSoftKey() || state.isFireKey()) {
                    state.scrollOffset = 0;
                    state.SCREEN = 7;
                    selectLanguage(state.selectedIndex);
                    setLanguage(languages[state.selectedIndex]);
                    loadLanguageFont(state.selectedIndex);
                    state.selectedIndex = 1;
                    state.changeScreen();
                    state.refreshView(555);
                }
                if (state.isRightSoftKey()) {
                    state.selectedIndex = 1;
                    state.SCREEN = 7;
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                }
                break;

            case 36:
                // Story text scrolls between 0 and maxLine.
                if (state.isUpKey() || state.isNum2Key()) {
                    if (state.selectedIndex > 0) {
                        state.selectedIndex--;
                    }
                    state.refreshView(48);
                } else if (state.isDownKey() || state.isNum8Key()) {
                    if (state.selectedIndex < state.maxLine) {
                        state.selectedIndex++;
                    }
                    state.refreshView(48);
                }
                if (!state.isLeftSoftKey() && !state.isFireKey()) {
                    break;
                }
                // Leaving the story releases the stage image before the next screen loads its
                // assets.
                stageImage = null;
                loadedStage = -1;
                System.gc();
                switch (stageKind) {
                    case 0:
                    case 1:
                        // After the intro story, play starts through the hint screen when
                        // state.soundEnabled is set, and otherwise starts directly with message
                        // 167.
                        fadeAlpha = 0;
                        if (state.soundEnabled) {
                            state.SCREEN = 29;
                            state.hintTextId = 31;
                            break;
                        }
                        playStageMusic();
                        state.SCREEN = 12;
                        state.messageId = 167;
                        state.messageNew = true;
                        state.messageTimer = -1;
                        break;

                    case 2:
                        // After the stage 2 story, a demo stops on the demo screen; the full game
                        // advances the stage, syncs and reloads.
                        if (isDemo) {
                            state.SCREEN = 23;
                        } else {
                            stage++;
                            state.syncGameState((byte) 0, 1, 2);
                            stageCleared = true;
                            state.SCREEN = 11;
                        }
                        audio.stopAudio();
                        state.changeScreen();
                        state.refreshView(101);
                        break;

                    case 3:
                        state.messageId = 170;
                        state.messageNew = true;
                        state.messageTimer = -1;
                        playStageMusic();
                        state.SCREEN = 12;
                        break;

                    case 4:
                        // Kinds 4 and 6 share the setup below with messages 171 and 174, and both
                        // clear hasSeenTip and set resetFlag to 1.
                        state.messageId = 171;
                        // falls through to the shared message setup

                    case 6:
                        if (stageKind == 6) {
                            state.messageId = 174;
                        }
                        state.messageNew = true;
                        state.messageTimer = -1;
                        playStageMusic();
                        state.SCREEN = 12;
                        state.hasSeenTip = false;
                        resetFlag = 1;
                        break;

                    // Kind 5 reloads through the stage loading screen.
                    case 5:
                        state.SCREEN = 11;
                        break;

                    case 7:
                        state.SCREEN = 4;
                        stageKind = 0;
                        break;

                    default:
                        break;
                }
                state.changeScreen();
                state.refreshView(555);
                return;

            case 37:
                // Unit grid. In menuMode 0 the arrows move between the three tabs; in menuMode 1
                // they move between the slots of the current tab.
                switch (state.menuMode) {
                    case 0:
                        if (!state.isLeftKey() && !state.isNum4Key()) {
                            if (!state.isRightKey() && !state.isNum6Key()) {
                                break;
                            }
                            if (state.tabIndex < 2) {
                                downIndex = 1;
                                downAnims[downIndex].setFrame(0);
                                state.tabIndex++;
                            }
                            state.selectedSlot = 0;
                            state.companionSlotFree = false;
                            state.refreshView(555);
                            break;
                        }
                        if (state.tabIndex > 0) {
                            upIndex = 1;
                            upAnims[upIndex].setFrame(1);
                            state.tabIndex--;
                        }
                        state.selectedSlot = 0;
                        state.weaponSlotFree = false;
                        state.refreshView(555);
                        break;

                    case 1:
                        if (state.isLeftKey() || state.isNum4Key()) {
                            // On the weapons tab slot 0 cannot be selected, so a left step stops
                            // at 1. mapKey gets 6 for a slot whose state is non-zero and 2 for
                            // state 0.
                            int first = 0;
                            if (state.tabIndex == 0) {
                                first = 1;
                            }
                            if (state.selectedSlot > first) {
                                upIndex = 1;
                                upAnims[upIndex].setFrame(1);
                                state.selectedSlot--;
                            }
                            if (state.tabIndex == 0) {
                                if (state.weaponStates[state.selectedSlot][0] != 0) {
                                    state.mapKey(6);
                                } else {
                                    state.mapKey(2);
                                }
                            } else if (state.tabIndex == 1) {
                                if (state.companionStates[state.selectedSlot][0] != 0) {
                                    state.mapKey(6);
                                } else {
                                    state.mapKey(2);
                                }
                            } else if (state.gearStates[state.selectedSlot][0] != 0) {
                                state.mapKey(6);
                            } else {
                                state.mapKey(2);
                            }
                            state.refreshView(555);
                        }
                        if (state.isRightKey() || state.isNum6Key()) {
                            int count;
                            // Slot counts per tab: 5 weapons, 3 companions, 2 gear items.
                            if (state.tabIndex == 0) {
                                count = 5;
                            } else if (state.tabIndex == 1) {
                                count = 3;
                            } else {
                                count = 2;
                            }
                            if (state.selectedSlot < count - 1) {
                                downIndex = 1;
                                downAnims[downIndex].setFrame(0);
                                state.selectedSlot++;
                            }
                            if (state.tabIndex == 0) {
                                if (state.weaponStates[state.selectedSlot][0] != 0) {
                                    state.mapKey(6);
                                } else {
                                    state.mapKey(2);
                                }
                            } else if (state.tabIndex == 1) {
                                if (state.companionStates[state.selectedSlot][0] != 0) {
                                    state.mapKey(6);
                                } else {
                                    state.mapKey(2);
                                }
                            } else if (state.gearStates[state.selectedSlot][0] != 0) {
                                state.mapKey(6);
                            } else {
                                state.mapKey(2);
                            }
                            state.refreshView(555);
                        }
                        // The buy confirmation opens only on fire or the left soft key in menuMode
                        // 1, for a weapon or companion whose state is 0 or for any gear slot.
                        if (!state.isFireKey() && !state.isLeftSoftKey() || state.menuMode != 1 || (state.tabIndex != 0
                                || state.weaponStates[state.selectedSlot][0] != 0)
                                && (state.tabIndex != 1 || state.companionStates[state.selectedSlot][0] != 0) && state.tabIndex != 2) {
                            break;
                        }
                        state.SCREEN = 54;
                        state.changeScreen();
                        state.refreshView(555);
                        break;

                    default:
                        break;
                }
                // Back returns to the upgrades menu with the current tab selected.
                if (state.isRightSoftKey()) {
                    state.selectedOption = (byte) state.tabIndex;
                    state.savedOption = state.selectedOption;
                    state.SCREEN = 39;
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                }
                break;

            case 38: {
                // Deploy screen. Up and down move between tabKind 0 (weapons) and 1 (companions),
                // limited to tabs with owned items, and reset the slot and all row scrolls.
                if (state.isUpKey()) {
                    int min;
                    if (state.ownedWeapons > 0) {
                        min = 0;
                    } else {
                        min = 1;
                    }
                    if (state.tabKind > min) {
                        state.tabKind--;
                    }
                    state.slotIndex = 0;
                    state.rowScroll[0] = 0;
                    state.rowScroll[1] = 0;
                    state.rowScroll[2] = 0;
                    state.refreshView(2);
                }
                if (state.isDownKey()) {
                    int max;
                    if (state.ownedCompanions > 0) {
                        max = 1;
                    } else {
                        max = 0;
                    }
                    if (state.tabKind < max) {
                        state.tabKind++;
                    }
                    state.slotIndex = 0;
                    state.rowScroll[0] = 0;
                    state.rowScroll[1] = 0;
                    state.rowScroll[2] = 0;
                    state.refreshView(2);
                }
                // Leaving needs an equipped weapon, as computed at the end of the previous tick.
                // Play resumes in mode 8, which samples the tile under the feet and lands.
                if (state.isRightSoftKey() && state.weaponEquipped) {
                    deployOpen = false;
                    state.weaponSlotFree = true;
                    state.menuMode = 0;
                    playStageMusic();
                    state.SCREEN = 12;
                    cameraOffsetX = 0;
                    weaponDrawn = true;
                    setPlayerMode((byte) 8, facing, 100);
                    state.changeScreen();
                    state.refreshView(555);
                }
                // tabCount tells the drawing code how many slots the current tab shows.
                int count = 0;
                switch (state.tabKind) {
                    case 0:
                        count = state.ownedWeapons;
                        break;

                    case 1:
                        count = state.ownedCompanions;
                        break;

                    case 2:
                        count = state.ownedGear;
                        break;

                    default:
                        break;
                }
                state.tabCount = count;
                if (state.isLeftKey() || state.isNum4Key()) {
                    if (state.slotIndex > 0) {
                        state.slotIndex--;
                    }
                    if (state.rowScroll[state.tabKind] > 0) {
                        state.rowScroll[state.tabKind]--;
                    }
                    state.refreshView(555);
                }
                // Past slot 3, each right step also scrolls the row by one: with 6 items, moving
                // from 3 to 4 sets rowScroll to 1.
                if (state.isRightKey() || state.isNum6Key()) {
                    if (state.slotIndex >= 3 && state.slotIndex < count - 1) {
                        state.rowScroll[state.tabKind]++;
                    }
                    if (state.slotIndex < count - 1) {
                        state.slotIndex++;
                    }
                    state.refreshView(555);
                }
                if (state.isFireKey()) {
                    switch (state.tabKind) {
                        case 0: {
                            // Weapons: an owned weapon (state 1) is equipped (state 2) only while
                            // the slot is free. An equipped one returns to state 1 and frees the
                            // slot, and equippedWeapon ends at 0.
                            int weapon = state.weaponOrder[state.slotIndex];
                            if (state.weaponStates[weapon][0] == 1 && state.weaponSlotFree) {
                                state.weaponStates[weapon][0] = 2;
                                state.weaponSlotFree = false;
                                state.equippedWeapon = weapon;
                                break;
                            }
                            if (state.weaponStates[weapon][0] == 2) {
                                state.weaponStates[weapon][0] = 1;
                                state.weaponSlotFree = true;
                                state.equippedWeapon = state.savedWeapon;
                                state.equippedWeapon = 0;
                            }
                            break;
                        }

                        case 1: {
                            // Companions: deploying writes the id into savedStats at
                            // companionCount and counts up to at most 3. Recalling counts down
                            // first and then clears that entry. With no companion counted,
                            // deployedCompanion becomes -1.
                            int companion = state.companionOrder[state.slotIndex];
                            if (state.companionStates[companion][0] == 1) {
                                state.savedStats[state.companionCount] = companion;
                                if (state.companionCount < 3) {
                                    state.companionCount++;
                                }
                                state.companionSlotFree = false;
                                state.companionStates[companion][0] = 2;
                                state.deployedCompanion = companion;
                            } else if (state.companionStates[companion][0] == 2) {
                                if (state.companionCount > 0) {
                                    state.companionCount--;
                                }
                                state.savedStats[state.companionCount] = -1;
                                state.companionSlotFree = true;
                                state.companionStates[companion][0] = 1;
                                state.deployedCompanion = state.savedCompanion;
                            }
                            if (state.companionCount == 0) {
                                state.deployedCompanion = -1;
                            }
                            break;
                        }

                        case 2:
                            // Gear toggles between state 1 and state 2.
                            if (state.gearStates[state.slotIndex][0] == 1) {
                                state.gearStates[state.slotIndex][0] = 2;
                                break;
                            }
                            if (state.gearStates[state.slotIndex][0] == 2) {
                                state.gearStates[state.slotIndex][0] = 1;
                            }
                            break;

                        default:
                            break;
                    }
                    state.refreshView(3);
                }
                // weaponEquipped is rebuilt on every tick from the states of the owned weapons.
                state.weaponEquipped = false;
                for (int i = 0; i < state.ownedWeapons; i++) {
                    int weapon = state.weaponOrder[i];
                    if (state.weaponStates[weapon][0] == 2) {
                        state.weaponEquipped = true;
                    }
                }
                return;
            }

            case 39:
                // Upgrades menu: three entries, one per tab of the unit grid.
                if ((state.isLeftKey() || state.isNum4Key()) && menuAnimState == 0) {
                    state.selectedOption = (byte) prevIndex(2);
                    if (state.selectedOption >= 0) {
                        menuAnimState = 1;
                        cursorAnims[menuAnimState].setFrame(5);
                        upIndex = 1;
                        upAnims[upIndex].setFrame(1);
                    }
                    state.refreshView(5);
                }
                if ((state.isRightKey() || state.isNum6Key()) && menuAnimState == 0) {
                    state.selectedOption = (byte) nextIndex(2);
                    if (state.selectedOption <= 2) {
                        menuAnimState = 2;
                        cursorAnims[menuAnimState].setFrame(6);
                        downIndex = 1;
                        downAnims[downIndex].setFrame(0);
                    }
                    state.refreshView(6);
                }
                if ((menuAnimState == 2 || menuAnimState == 1) && !cursorAnims[menuAnimState].advance(elapsed)) {
                    menuAnimState = 0;
                    cursorAnims[menuAnimState].setFrame(4);
                }
                // Back returns to the pause menu's upgrades entry (2) when the menu was opened
                // from there, or to the main menu's upgrades entry (7 with a save, 6 without).
                if (state.isRightSoftKey()) {
                    state.selectedOption = state.savedOption;
                    if (state.hasSavedGame) {
                        state.selectedOption = 7;
                    } else {
                        state.selectedOption = 6;
                    }
                    if (state.openedFromPause) {
                        state.SCREEN = 14;
                        if (languageCount > 1) {
                            state.selectedOption = 2;
                        } else {
                            state.selectedOption = 2;
                        }
                    } else if (state.openedFromMenu) {
                        state.SCREEN = 4;
                    }
                    state.changeScreen();
                    state.refreshView(6);
                }
                if (!state.isLeftSoftKey() && !state.isFireKey()) {
                    break;
                }
                // Confirming opens the grid on the chosen tab in slot mode.
                state.savedOption = state.selectedOption;
                state.SCREEN = 37;
                state.tabIndex = state.selectedOption;
                state.menuMode = 1;
                state.changeScreen();
                state.refreshView(6);
                return;

            case 40:
                state.handleNameInput();
                return;

            case 41:
                if (!state.isLeftSoftKey() && !state.isFireKey()) {
                    break;
                }
                // Back from the coins-added notice to the screen that opened the shop, clearing
                // both origin flags.
                state.selectedOption = state.savedOption;
                if (state.openedFromPause) {
                    state.SCREEN = 14;
                } else if (state.openedFromMenu) {
                    state.SCREEN = 4;
                }
                state.openedFromPause = false;
                state.openedFromMenu = false;
                state.changeScreen();
                state.refreshView(555);
                return;

            case 42:
                // Continue prompt. With 50 coins or more, the fee is paid and the stage loads; a
                // smaller balance opens the shop. The result is synced either way.
                if (state.isLeftSoftKey()) {
                    state.syncMoney((byte) 1, 3, 7);
                    if (coins >= 50) {
                        coins -= 50;
                        state.SCREEN = 11;
                        state.isUnlockedAll = false;
                    } else {
                        state.SCREEN = 53;
                    }
                    state.syncGameState((byte) 0, 1, 7);
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                } else if (state.isRightSoftKey()) {
                    state.SCREEN = 4;
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                }
                break;

            case 43:
                // Waits until the registration session id exists, then shows the prompt for it on
                // every tick. A parse failure leaves the screen unchanged.
                try {
                    if (BillingManager.registrationSession == null) {
                        break;
                    }
                    billing.showPrompt(Integer.parseInt(BillingManager.registrationSession));
                    return;
                } catch (Exception e) {
                    return;
                }

            case 44:
                // Scrolling depends on billing.inputType: types 2 to 4 scroll selectedIndex, and
                // type 6 scrolls the paged list.
                switch (billing.inputType) {
                    case 2:
                        if (state.isUpKey() || state.isNum2Key()) {
                            if (state.selectedIndex > 0) {
                                state.selectedIndex--;
                            }
                            state.refreshView(48);
                        } else if (state.isDownKey() || state.isNum8Key()) {
                            if (state.selectedIndex < state.maxLine) {
                                state.selectedIndex++;
                            }
                            state.refreshView(48);
                        }
                        break;

                    case 3:
                        if (state.isUpKey() || state.isNum2Key()) {
                            if (state.selectedIndex > 0) {
                                state.selectedIndex--;
                            }
                            state.refreshView(48);
                        } else if (state.isDownKey() || state.isNum8Key()) {
                            if (state.selectedIndex < state.maxLine) {
                                state.selectedIndex++;
                            }
                            state.refreshView(48);
                        }
                        break;

                    case 4:
                        if (state.isUpKey() || state.isNum2Key()) {
                            if (state.selectedIndex > 0) {
                                state.selectedIndex--;
                            }
                            state.refreshView(48);
                        } else if (state.isDownKey() || state.isNum8Key()) {
                            if (state.selectedIndex < state.maxLine) {
                                state.selectedIndex++;
                            }
                            state.refreshView(48);
                        }
                        break;

                    case 6:
                        if (state.isUpKey() || state.isNum2Key()) {
                            // Paged list with the same wrap and scroll scheme as the language
                            // list, using listPageSize visible rows.
                            listIndex = prevListIndex(listCount - 1);
                            if (listCount > listPageSize) {
                                if (listIndex > listPageSize) {
                                    state.scrollOffset = listCount - listPageSize;
                                } else if (state.scrollOffset > 0) {
                                    state.scrollOffset--;
                                }
                            }
                            state.refreshView(450);
                        } else if (state.isDownKey() || state.isNum8Key()) {
                            listIndex = nextListIndex(listCount - 1);
                            if (listCount > listPageSize) {
                                if (listIndex >= listPageSize && state.scrollOffset < listCount - listPageSize) {
                                    state.scrollOffset++;
                                } else if (listIndex == 0) {
                                    state.scrollOffset = 0;
                                }
                            }
                            state.refreshView(460);
                        }
                        if (listCount < listPageSize + 1) {
                            state.scrollOffset = 0;
                        }
                        break;

                    default:
                        break;
                }
                // The left soft key starts registration and sends the request for the registration
                // session, then waits on screen 45.
                if (state.isLeftSoftKey()) {
                    billing.startRegistration();
                    state.SCREEN = 45;
                    BillingLib.request(Integer.parseInt(BillingManager.registrationSession), 0, null);
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                }
                break;

            case 45:
                // Once the license session reports status 7, the licenses are copied into
                // itemTable and purchase list screen 48 opens.
                if (BillingManager.licenseSession != null && BillingLib.status(Integer.parseInt(BillingManager.licenseSession)) == 7) {
                    itemList = billing.parseLicenses(Integer.parseInt(BillingManager.licenseSession));
                    for (int i = 0; i < itemList.size(); i++) {
                        itemTable[i] = (String[]) itemList.elementAt(i);
                    }
                    state.SCREEN = 48;
                    return;
                }
                break;

            case 46:
                billing.showPrompt(Integer.parseInt(BillingManager.purchaseSession));
                return;

            case 47:
                if (state.isLeftSoftKey()) {
                    state.SCREEN = 4;
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                }
                break;

            case 48:
                // Purchase list rows run from 0 to 3. The left soft key checks the selected item's
                // id from column 0.
                if (state.isUpKey()) {
                    if (state.rowSelection > 0) {
                        state.rowSelection--;
                    }
                    state.refreshView(555);
                } else if (state.isDownKey()) {
                    if (state.rowSelection < 3) {
                        state.rowSelection++;
                    }
                    state.refreshView(555);
                }
                if (state.isLeftSoftKey()) {
                    state.SCREEN = 46;
                    billing.checkPurchase(itemTable[state.rowSelection][0]);
                    state.refreshView(555);
                    return;
                }
                break;

            case 52:
                return;

            case 53:
                // Shop rows run from 0 to 3, and each arrow or confirm returns at once. Back goes,
                // in order of priority, to the main menu after an upsell, the pause menu's shop
                // entry, the main menu's shop entry (8 or 7), or main menu entry 6 when
                // isUnlockedAll is set.
                if (state.isUpKey()) {
                    if (state.rowSelection > 0) {
                        state.rowSelection--;
                    }
                    state.refreshView(555);
                    return;
                } else if (state.isDownKey()) {
                    if (state.rowSelection < 3) {
                        state.rowSelection++;
                    }
                    state.refreshView(555);
                    return;
                } else if (state.isLeftSoftKey()) {
                    state.SCREEN = 55;
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                } else if (state.isRightSoftKey()) {
                    if (pendingUpsell) {
                        pendingUpsell = false;
                        state.SCREEN = 4;
                    } else if (state.openedFromPause) {
                        state.SCREEN = 14;
                        state.selectedOption = 3;
                    } else if (state.openedFromMenu) {
                        state.SCREEN = 4;
                        if (state.hasSavedGame) {
                            state.selectedOption = 8;
                        } else {
                            state.selectedOption = 7;
                        }
                    } else if (state.isUnlockedAll) {
                        state.SCREEN = 4;
                        state.selectedOption = 6;
                    }
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                }
                break;

            case 54:
                // Buy confirmation. If the price exceeds the balance, the shop opens with
                // returnToShop set, the tab saved and both slots freed, so a later purchase comes
                // back to the grid.
                if (state.isLeftSoftKey()) {
                    if (state.costThreshold > coins) {
                        state.SCREEN = 53;
                        state.returnToShop = true;
                        state.savedTab = state.tabIndex;
                        state.weaponSlotFree = true;
                        state.companionSlotFree = true;
                    } else {
                        // New weapon: weaponOrder[0] stays 0, the weapon is appended at
                        // ownedWeapons and equipped, and every other owned weapon drops to state
                        // 1.
                        if (state.tabIndex == 0) {
                            state.weaponOrder[0] = 0;
                            state.weaponOrder[state.ownedWeapons] = state.selectedSlot;
                            state.equippedWeapon = state.selectedSlot;
                            state.savedWeapon = state.equippedWeapon;
                            state.ownedWeapons++;
                            weaponDrawn = true;
                            state.weaponStates[state.selectedSlot][0] = 2;
                            for (int i = 0; i < state.ownedWeapons; i++) {
                                if (state.selectedSlot != state.weaponOrder[i]) {
                                    state.weaponStates[state.weaponOrder[i]][0] = 1;
                                }
                                state.weaponSlotFree = false;
                            }
                            weaponDrawn = true;
                            if (!state.openedFromMenu) {
                                // During play, a player in mode 19 is moved back 16 pixels (4096)
                                // and the sprite shift is removed before they stand idle with the
                                // new frames.
                                if (playerMode == 19) {
                                    playerX -= 4096;
                                    cameraOffsetX = 0;
                                }
                                setPlayerMode((byte) 0, facing, 83);
                            }
                        } else if (state.tabIndex == 1) {
                            // New companion: it is appended to companionOrder, deployed and
                            // recorded in savedStats, with at most 3 counted.
                            state.companionOrder[state.ownedCompanions] = state.selectedSlot;
                            state.deployedCompanion = state.selectedSlot;
                            state.savedCompanion = state.deployedCompanion;
                            state.ownedCompanions++;
                            state.companionStates[state.selectedSlot][0] = 1;
                            int companion = state.selectedSlot;
                            state.savedStats[state.companionCount] = companion;
                            if (state.companionCount < 3) {
                                state.companionCount++;
                            }
                            weaponDrawn = true;
                            if (!state.openedFromMenu) {
                                if (playerMode == 19) {
                                    playerX -= 4096;
                                    cameraOffsetX = 0;
                                }
                                setPlayerMode((byte) 0, facing, 184);
                            }
                            state.companionStates[state.selectedSlot][0] = 2;
                        } else if (state.tabIndex == 2) {
                            // Gear slot 0 refills health to the cap; slot 1 sets hasExtraItem and
                            // health 150.
                            state.ownedGear++;
                            state.gearStates[state.selectedSlot][0] = 0;
                            if (state.selectedSlot == 0) {
                                if (hasExtraItem) {
                                    health = 150;
                                } else {
                                    health = 100;
                                }
                            }
                            if (state.selectedSlot == 1) {
                                hasExtraItem = true;
                                health = 150;
                            }
                        }
                        // The price is paid and synced. The game then returns to the menu's
                        // upgrades entry or resumes play with stage music.
                        coins -= state.costThreshold;
                        state.costPaid = true;
                        state.syncGameState((byte) 0, 1, 7);
                        if (state.openedFromMenu) {
                            if (state.hasSavedGame) {
                                state.selectedOption = 7;
                            } else {
                                state.selectedOption = 6;
                            }
                            state.SCREEN = 4;
                        } else {
                            playStageMusic();
                            state.SCREEN = 12;
                            weaponDrawn = true;
                            if (playerMode == 19) {
                                playerX -= 4096;
                                cameraOffsetX = 0;
                            }
                            setPlayerMode((byte) 0, facing, 85);
                        }
                    }
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                } else if (state.isRightSoftKey()) {
                    state.SCREEN = 37;
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                }
                break;

            case 55:
                if (state.isLeftSoftKey()) {
                    state.SCREEN = 55;
                    // Shop confirmation. The row's amount from GameConstants.costs is added to
                    // coins and synced; the next screen depends on how the shop was reached.
                    state.purchasedAmount = GameConstants.costs[state.rowSelection];
                    state.syncMoney((byte) 1, 3, 7);
                    coins += state.purchasedAmount;
                    state.syncGameState((byte) 0, 1, 7);
                    if (pendingUpsell) {
                        pendingUpsell = false;
                        // After an upsell, the pending continue runs, and it takes its 50 coin
                        // fee.
                        showStageMenuNext();
                    } else if (state.returnToShop) {
                        state.returnToShop = false;
                        state.tabIndex = state.savedTab;
                        state.SCREEN = 37;
                    } else if (state.openedFromPause || state.openedFromMenu) {
                        state.SCREEN = 41;
                    } else if (state.isUnlockedAll) {
                        coins -= 50;
                        state.syncMoney((byte) 0, 3, 7);
                        state.SCREEN = 11;
                        state.isUnlockedAll = false;
                    } else {
                        playStageMusic();
                        state.SCREEN = 12;
                        weaponDrawn = true;
                        setPlayerMode((byte) 0, facing, 100);
                    }
                    state.slotIndex = 0;
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                } else if (state.isRightSoftKey()) {
                    state.SCREEN = 53;
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                }
                break;

            case 56:
                if (state.isLeftSoftKey()) {
                    // Retry: a new BillingManager restarts the flow on screen 43.
                    state.SCREEN = 43;
                    billing = null;
                    billing = new BillingManager(midlet, this);
                    state.changeScreen();
                    state.refreshView(555);
                    return;
                } else if (state.isRightSoftKey()) {
                    state.SCREEN = 4;
                    state.changeScreen();
                    state.refreshView(555);
                }
                break;

            case 201:
                // Polls the purchase session status on every tick.
                BillingLib.status(Integer.parseInt(BillingManager.purchaseSession));
                return;

            default:
                break;
        }
    }

    /**
     * Restarts the current stage after a loss. With billing, the 50 coin fee comes off the synced
     * balance, and the money is then synced back. Health is refilled and stageCleared is cleared,
     * so loading shows neither the story nor an arrival message.
     */
    public void showStageMenuNext() {
        if (inAppBilling) {
            state.syncMoney((byte) 1, 3, 7);
            coins -= 50;
        }
        state.syncMoney((byte) 0, 3, 7);
        playerMode = 0;
        setPlayerMode((byte) 0, facing, 102);
        if (hasExtraItem) {
            health = 150;
        } else {
            health = 100;
        }
        audio.stopAudio();
        stageCleared = false;
        prevScreen = state.SCREEN;
        state.SCREEN = 11;
        state.isUnlockedAll = false;
        state.syncGameState((byte) 0, 1, 7);
        setPlayerAnimStart();
        state.changeScreen();
        state.refreshView(7);
    }

    /**
     * Records the requested text id in textIndex before looking it up.
     */
    public String getLocalizedText(int id) {
        textIndex = id;
        return getText(id);
    }

    /**
     * Steps the menu cursor back, wrapping from 0 to max: with max 2, 1 gives 0 and 0 gives 2.
     */
    public final int prevIndex(int max) {
        if (state.selectedOption > 0) {
            return state.selectedOption - 1;
        }
        return max;
    }

    /**
     * Steps forward, wrapping past max to 0: with max 2, 2 gives 0.
     */
    public final int nextIndex(int max) {
        if (state.selectedOption < max) {
            return state.selectedOption + 1;
        }
        return 0;
    }

    /**
     * The same wrapping for the billing list cursor, listIndex.
     */
    public final int prevListIndex(int max) {
        if (listIndex > 0) {
            return listIndex - 1;
        }
        return max;
    }

    public final int nextListIndex(int max) {
        if (listIndex < max) {
            return listIndex + 1;
        }
        return 0;
    }

    /** Draws the current screen. */
    public void drawScene(Graphics g) {
        // Kept in a field because the paint helpers draw through it.
        graphics = g;
        // Until the core assets exist there is no MenuScreen, so the frame goes to initGame.
        if (returnScreen == -1) {
            initGame();
            return;
        }
        switch (state.SCREEN) {
            case 1:
                state.drawSplash();
                break;

            case 2:
                state.runLogoAnimation();
                break;

            case 3:
                state.drawTitleScreen();
                break;

            case 4:
                state.drawMainMenu();
                break;

            case 6:
                state.drawHowToPlayPage();
                break;

            case 7:
                state.drawOptionsMenu();
                break;

            case 8:
                state.drawControlsPage();
                break;

            case 9:
                state.drawAboutPage();
                break;

            case 11:
                paintStageLoading();
                break;

            case 12:
                paintGame();
                break;

            case 13:
                state.onIdle();
                break;

            case 14:
                state.drawPauseMenu();
                break;

            case 16:
            case 22:
            case 33:
                state.drawLanguageMenu();
                break;

            case 17:
                state.drawHelpScreen();
                break;

            case 18:
                state.drawNewGameConfirm();
                break;

            case 19:
                state.drawExitConfirm();
                break;

            case 23:
                state.drawDemoScreen();
                break;

            case 25:
                state.drawQuitConfirm();
                break;

            case 26:
                state.drawResultPanel();
                break;

            case 29:
                state.drawHintPanel();
                break;

            case 36:
                paintStory();
                break;

            case 37:
                state.drawUnitGrid();
                break;

            case 38:
                state.drawDeployScreen();
                break;

            case 39:
                state.drawUpgradesMenu();
                break;

            case 40:
                state.drawNameEntryScreen();
                break;

            case 41:
                state.drawCoinsAddedScreen();
                break;

            case 42:
                state.drawContinuePrompt();
                break;

            case 43:
                state.drawDebugScreenA();
                break;

            case 44:
                state.drawInputInfo();
                break;

            case 45:
                state.drawDebugScreenB();
                break;

            case 46:
                state.drawDebugScreenA();
                break;

            case 47:
                state.drawCompleteScreen();
                break;

            case 48:
                state.drawShopScreen();
                break;

            case 49:
                state.drawAboutScreen();
                break;

            case 50:
                state.drawLegalScreen();
                break;

            case 52:
                state.drawTermsScreen();
                break;

            case 53:
                state.drawShopScreen();
                break;

            case 54:
                state.drawBuyConfirm();
                break;

            case 55:
                state.drawShopConfirm();
                break;

            case 56:
                state.drawDebugScreenC();
                break;

            default:
                break;
        }
        // The soft-key icons are drawn over every screen at the bottom left and bottom right; -1
        // means no icon.
        if (state.leftIcon != -1) {
            iconSprites[state.leftIcon].draw(graphics, 1, 286, 0);
        }
        if (state.rightIcon != -1) {
            iconSprites[state.rightIcon].draw(graphics, 208, 286, 0);
        }
    }

    /** Draws a black screen and loads the core assets on the fourth frame. */
    public void initGame() {

        // Each start-up frame clears the 240 by 320 screen.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        if (initFrames++ == 3) {
            // The steps below depend on one another. MenuScreen and EntityManager must exist
            // before changeScreen and the sprite loads that store into the state object.
            keyMap = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17, 10, 3, 16, 19};
            language = "en";
            fontFactory = new FontFactory();
            state = new MenuScreen(this);
            world = new EntityManager(this);
            state.changeScreen();
            setUpdateRate(40);
            setPaintRate(40);
            state.menuSprites = ImageLoader.loadSprites(1025);
            state.painter = ImageLoader.createPainter(1024);
            state.painter.setSprites(state.menuSprites);
            splashImage = ImageLoader.getImage(63490);
            hudSprites = ImageLoader.loadSprites(5121);
            spriteSheet = ImageLoader.createPainter(5120);
            spriteSheet.setSprites(hudSprites);
            iconSprites = ImageLoader.loadSprites(2048);
            state.backgroundImage = ImageLoader.getImage(63488);
            try {
                // A missing property makes equals throw on null, and the catch leaves inAppBilling
                // false.
                inAppProp = midlet.getAppProperty("InAppBilling");
                if (inAppProp.equals("Yes")) {
                    inAppBilling = true;
                } else {
                    inAppBilling = false;
                }
            } catch (Exception e) {
            }
            // Saved records and menu settings are synced before the properties are read and the
            // first screen is set.
            state.syncRecord((byte) 1, 0, 6);
            state.syncMenuState((byte) 1, 4);
            state.loadStartAssets();
            readAppProperties();
            // Setting returnScreen to 1 ends the start-up phase, so update and drawScene run
            // normally from the next frame.
            state.SCREEN = 1;
            returnScreen = state.SCREEN;
            cursorAnims = new AnimationPlayer[4];
            for (int i = 0; i < 4; i++) {
                cursorAnims[i] = new AnimationPlayer();
                cursorAnims[i].setPainter(spriteSheet);
            }
            upAnims = new AnimationPlayer[2];
            for (int i = 0; i < 2; i++) {
                upAnims[i] = new AnimationPlayer();
                upAnims[i].setPainter(spriteSheet);
            }
            upAnims[0].setPainter(spriteSheet);
            upAnims[0].setFrame(3);
            downAnims = new AnimationPlayer[2];
            for (int i = 0; i < 2; i++) {
                downAnims[i] = new AnimationPlayer();
                downAnims[i].setPainter(spriteSheet);
            }
            downAnims[0].setPainter(spriteSheet);
            downAnims[0].setFrame(2);
            state.changeScreen();
            state.syncGameState((byte) 1, 1, 6);
        }
    }

    /**
     * Sets the player's direction row to 1 of MOVE_PARAMS and copies its camera offsets to both
     * the target and the current values, so the camera starts in place without easing.
     */
    public void setPlayerAnimStart() {
        playerState = 1;
        targetDeltaX = (short) MoveTable.MOVE_PARAMS[playerState][4];
        targetDeltaY = (short) MoveTable.MOVE_PARAMS[playerState][5];
        curDeltaX = targetDeltaX;
        curDeltaY = targetDeltaY;
    }

    /**
     * Reads one mapped key. If the mapped code is 21 and that key is up, code 8 also counts as
     * pressed.
     */
    private boolean isKeyPressed(int index) {
        boolean down = isKeyDown(keyMap[index]);
        if (!down && keyMap[index] == 21) {
            down = isKeyDown((byte) 8);
        }
        return down;
    }

    /**
     * One physics tick for the player on the play screen: it reads input, clamps x, runs the
     * current mode and then updates the camera. The tile samples tileAhead, tileStep, tileHead and
     * tileBack come from the previous paintPlayer.
     */
    public void updatePlayer() {
        if (!firstFrame) {
            state.refreshView(101);
        }
        inputDir = -1;
        inputDir = readInput();
        // Input is ignored while an entry or exit door timer runs, and on stage 4 while message
        // 174 is new.
        if (world.enterTimer > 0 || world.exitTimer > 0 || stage == 4 && state.messageId == 174 && state.messageNew) {
            inputDir = -1;
        }
        // x stays within 0 to mapWidth - 41 pixels. The subtraction binds before the shift, so
        // with mapWidth 960 the limit is 919 << 8.
        if (playerX < 0) {
            playerX = 0;
        }
        if ((playerX >> 8) + 41 > mapWidth) {
            playerX = mapWidth - 41 << 8;
        }
        switch (playerMode) {
            case 0:
                // Idle: a key starts a mode unless the sampled tiles forbid it.
                if (inputDir != -1) {
                    switch (inputDir) {
                        case 0:
                        case 1:
                            // When standing on ground, the second range or the single block, y is
                            // aligned to a 16 pixel row by removing the remainder: 100 becomes 96.
                            if (tileAhead >= groundLo && tileAhead <= groundHi || tileAhead >= rangeALo && tileAhead <= rangeAHi || tileAhead == blockSingle) {
                                playerY -= (playerY >> 8) % 16 << 8;
                            }
                            // Walking is allowed when the tile ahead is any standable class (or
                            // lastObstacle is 0) and neither the foot tile nor the step tile is a
                            // block.
                            if ((tileAhead >= groundLo && tileAhead <= groundHi || tileAhead >= rangeALo && tileAhead <= rangeAHi || tileAhead == blockSingle || tileAhead == tileUpId || tileAhead == tileDownId
                                    || tileAhead >= pitLo && tileAhead <= pitHi || tileAhead >= wallLo && tileAhead <= wallHi || lastObstacle == 0) && (tileAhead < blockLo || tileAhead > blockHi)
                                    && (tileStep < blockLo || tileStep > blockHi)) {
                                // The first pit tile starts mode 21 facing right; a player halfway
                                // into a tile (x % 16 == 8) is first moved back 8 pixels.
                                if (tileAhead == pitLo && lastObstacle == -1) {
                                    if ((playerX >> 8) % 16 == 8) {
                                        playerX -= 2048;
                                    }
                                    setPlayerMode((byte) 21, (byte) 1, 101);
                                    break;
                                }
                                // With a weapon drawn, pressing the other direction only turns the
                                // player in place.
                                if (weaponDrawn && inputDir != facing) {
                                    setPlayerMode((byte) 0, inputDir, 1);
                                    facing = inputDir;
                                    break;
                                }
                                setPlayerMode((byte) 1, inputDir, 1);
                                break;
                            }
                            if (tileAhead >= pitLo && tileAhead <= pitHi && lastObstacle == -1) {
                                setPlayerMode((byte) 21, (byte) 1, 101);
                            }
                            break;

                        // Down: on a pit, mode 21 starts; otherwise mode 2.
                        case 2:
                            if (tileAhead >= pitLo && tileAhead <= pitHi && lastObstacle != 0) {
                                setPlayerMode((byte) 21, (byte) 1, 101);
                                break;
                            }
                            setPlayerMode((byte) 2, facing, 5);
                            break;

                        // Jump: facing right with the single block ahead and no ground at the
                        // front edge enters mode 19; otherwise mode 3.
                        case 3:
                            jumpCounter = 0;
                            if (tileAhead >= pitLo && tileAhead <= pitHi && lastObstacle != 0) {
                                setPlayerMode((byte) 21, (byte) 1, 101);
                                break;
                            }
                            if (tileAhead == blockSingle && (tileStep < groundLo || tileStep > groundHi) && facing == 1) {
                                setPlayerMode((byte) 19, (byte) 1, 15);
                                break;
                            }
                            if (tileAhead >= pitLo && tileAhead <= pitHi && lastObstacle != 0) {
                                break;
                            }
                            setPlayerMode((byte) 3, facing, 7);
                            break;

                        // Attacking with the weapon away first enters mode 27, which sets
                        // weaponDrawn.
                        case 4:
                            if (!weaponDrawn) {
                                setPlayerMode((byte) 27, facing, 88);
                                break;
                            }
                            setPlayerMode((byte) 4, facing, 89);
                            break;

                        default:
                            break;
                    }
                    lastDir = 0;
                    playerState = inputDir;
                    break;
                }
                // Without input the player stays put while anything standable is below. With
                // nothing below, they are nudged forward by twice the MOVE_PARAMS step and start
                // falling in mode 8.
                if (tileAhead >= groundLo && tileAhead <= groundHi || tileAhead >= rangeALo && tileAhead <= rangeAHi || tileAhead == blockSingle || tileAhead == tileUpId || tileAhead == tileDownId
                        || tileAhead >= pitLo && tileAhead <= pitHi || tileAhead >= wallLo && tileAhead <= wallHi || lastObstacle == 0 || tileAhead >= blockLo && tileAhead <= blockHi
                        || tileStep >= blockLo && tileStep <= blockHi) {
                    if (tileAhead >= pitLo && tileAhead <= pitHi && lastObstacle == -1) {
                        setPlayerMode((byte) 21, (byte) 1, 101);
                    }
                    break;
                }
                playerX += MoveTable.MOVE_PARAMS[facing][0] * 2 << 8;
                setPlayerMode((byte) 8, facing, 206);
                break;

            case 1:
                // Walking: releasing or reversing the key sets the idle frames at once, though
                // this tick's move still runs.
                if (inputDir != facing) {
                    setPlayerMode((byte) 0, facing, 207);
                }
                // A block at the front edge with a pit or wall tile above it is climbed: 8 pixels
                // forward and 8 up.
                if (tileStep >= blockLo && tileStep <= blockHi && (tileHead >= pitLo && tileHead <= pitHi || tileHead >= wallLo && tileHead <= wallHi)) {
                    playerX += (facing * 2 - 1) * 8 << 8;
                    playerY -= 2048;
                    break;
                }
                // Normal step. On pit tiles the player moves 8 pixels in x and 8 in y with the
                // facing's sign, and facing right starts mode 21. Wall tiles move the player
                // diagonally the other way in y. Other tiles move MOVE_PARAMS[facing][0] pixels,
                // and stair tiles change y by the same amount.
                if ((tileAhead >= groundLo && tileAhead <= groundHi || tileAhead == tileUpId || tileAhead == tileDownId || tileAhead >= rangeALo && tileAhead <= rangeAHi || tileAhead == blockSingle
                        || tileAhead >= pitLo && tileAhead <= pitHi || tileAhead >= wallLo && tileAhead <= wallHi) && (tileAhead < blockLo || tileAhead > blockHi) && (tileStep < blockLo || tileStep > blockHi)
                        || lastObstacle == 0) {
                    if (tileAhead >= pitLo && tileAhead <= pitHi && lastObstacle == -1) {
                        playerX += (facing * 2 - 1) * 8 << 8;
                        playerY += (facing * 2 - 1) * 8 << 8;
                        if (facing == 1) {
                            setPlayerMode((byte) 21, facing, 101);
                        }
                    } else if (tileAhead >= wallLo && tileAhead <= wallHi && lastObstacle == -1) {
                        playerX += (facing * 2 - 1) * 8 << 8;
                        playerY -= (facing * 2 - 1) * 8 << 8;
                    } else {
                        playerX += MoveTable.MOVE_PARAMS[facing][0] << 8;
                        if (tileAhead == tileDownId) {
                            playerY += MoveTable.MOVE_PARAMS[facing][0] << 8;
                        } else if (tileAhead == tileUpId) {
                            playerY -= MoveTable.MOVE_PARAMS[facing][0] << 8;
                        }
                        // Without a contact marker, y is realigned to the 16 pixel row after each
                        // step.
                        if (lastObstacle == -1) {
                            playerY -= (playerY >> 8) % 16 << 8;
                        }
                    }
                } else if ((tileAhead < blockLo || tileAhead > blockHi) && (tileStep < blockLo || tileStep > blockHi) && (tileAhead < pitLo || tileAhead > pitHi) && (tileAhead < wallLo || tileAhead > wallHi)) {
                    playerX += (facing * 2 - 1) * 32 << 8;
                    setPlayerMode((byte) 8, facing, 208);
                }
                if (playerX < 0) {
                    playerX = 0;
                }
                if ((playerX >> 8) + 41 > mapWidth) {
                    playerX = mapWidth - 41 << 8;
                }
                if (inputDir == -1) {
                    setPlayerMode((byte) 0, facing, 209);
                }
                break;

            case 2:
                if (inputDir != 2) {
                    setPlayerMode((byte) 0, facing, 11);
                }
                break;

            case 3:
            case 22:
                // After step 3 of a jump, input moves the player 8 pixels per tick sideways. This
                // is blocked while a ground or block tile touches the front or feet, during a
                // cutscene, and on stage 3 when tileE is ahead.
                if (sprites[1][0].getStep() > 3 && (tileStep < blockLo || tileStep > blockHi) && (tileStep < groundLo || tileStep > groundHi) && (tileAhead < blockLo || tileAhead > blockHi)
                        && (tileAhead < groundLo || tileAhead > groundHi) && (tileStep < blockLo || tileStep > blockHi) && !world.inCutscene && (stage != 3 || tileAhead != tileE)) {
                    if (inputDir != 0 && (inputDir != 6 || playerMode != 22)) {
                        if (inputDir == 1 || inputDir == 7 && playerMode == 22) {
                            playerX += 2048;
                        }
                    } else {
                        playerX -= 2048;
                    }
                }
                if (playerX < 0) {
                    playerX = 0;
                }
                if ((playerX >> 8) + 41 > mapWidth) {
                    playerX = mapWidth - 41 << 8;
                }
                if (sprites[1][0].getStep() > 3) {
                    // The height follows the frame's first part: its top plus its height, negated.
                    // A part with y -40 and height 10 gives 30.
                    this.jumpHeight = -(sprites[1][0].currentFrame().partY(0) + sprites[1][0].currentFrame().partHeight(0));
                }
                // Descent after step 10. Once per step, the next frame's height is read by
                // stepping the player and the companions forward and back again. Every 8 pixels
                // between the current and the next height is then tested for a landing tile.
                if (sprites[1][0].getStep() > 10) {
                    int frame = sprites[1][0].getStep();
                    int nextHeight = 0;
                    if (frame != lastAnimFrame) {
                        // peek at the next frame's height, then restore the current frame
                        sprites[1][0].setStep(frame + 1);
                        if (state.deployedCompanion >= 0) {
                            for (int i = 0; i < state.ownedCompanions; i++) {
                                if (state.companionStates[state.companionOrder[i]][0] == 2) {
                                    int companion = state.companionOrder[i];
                                    companionAnims[companion][0].setStep(frame + 1);
                                }
                            }
                        }
                        nextHeight = -(sprites[1][0].currentFrame().partY(0) + sprites[1][0].currentFrame().partHeight(0));
                        sprites[1][0].setStep(frame);
                        if (state.deployedCompanion >= 0) {
                            for (int i = 0; i < state.ownedCompanions; i++) {
                                if (state.companionStates[state.companionOrder[i]][0] == 2) {
                                    int companion = state.companionOrder[i];
                                    companionAnims[companion][0].setStep(frame);
                                }
                            }
                        }
                        lastAnimFrame = frame;
                    }
                    if (nextHeight != 0) {
                        // Example: jumpHeight 24 and nextHeight 0 test heights 24, 16, 8 and 0 at
                        // the front foot.
                        for (int height = this.jumpHeight; height >= nextHeight; height -= 8) {
                            int tile = tileAt((playerX >> 8) + MoveTable.FOOT_OFFSETS[facing][0], (playerY >> 8) - height);
                            if (tile >= groundLo && tile <= groundHi || tile >= rangeALo && tile <= rangeAHi || tile == blockSingle || tile >= pitLo && tile <= pitHi
                                    || tile >= wallLo && tile <= wallHi || lastObstacle == 0) {
                                // Landing raises playerY by the height found and aligns it to a 16
                                // pixel row. It resets the camera offsets directly and returns,
                                // skipping this tick's camera easing.
                                playerY -= height << 8;
                                playerY -= (playerY >> 8) % 16 << 8;
                                this.jumpHeight = 0;
                                curDeltaX = (short) ((playerX >> 8) - viewX);
                                curDeltaY = (short) ((playerY >> 8) - viewY);
                                setPlayerMode((byte) 8, facing, 0);
                                return;
                            }
                        }
                    }
                    // When the jump animation reaches 900 without a landing, the player falls.
                    if (sprites[1][0].getElapsedOffset() == 900) {
                        setPlayerMode((byte) 8, facing, 0);
                    }
                }
                // Turning in mid-air during a mode 3 jump restarts the jump frames facing the new
                // way at the next step, companions included.
                if (playerMode == 3 && inputDir != -1 && inputDir != facing && inputDir < 2 && this.jumpHeight > 0 && playerState != 6 && playerState != 7) {
                    if (inputDir < 2) {
                        facing = inputDir;
                    } else {
                        facing = (byte) (inputDir - 6);
                    }
                    int frame = sprites[1][0].getStep();
                    setPlayerMode((byte) 3, facing, 17);
                    if (state.deployedCompanion >= 0) {
                        for (int i = 0; i < state.ownedCompanions; i++) {
                            if (state.companionStates[state.companionOrder[i]][0] == 2) {
                                int companion = state.companionOrder[i];
                                companionAnims[companion][0].setStep(frame + 1);
                            }
                        }
                    }
                    sprites[1][0].setStep(frame + 1);
                }
                break;

            case 4:
                // The attack ends once its animation has run 640.
                if (state.equippedWeapon >= -1 && state.equippedWeapon <= 4 && sprites[1][0].getElapsedOffset() >= 640) {
                    setPlayerMode((byte) 0, facing, 12);
                }
                state.refreshView(7);
                break;

            case 6:
                if (playerX < 0) {
                    playerX = 0;
                }
                if ((playerX >> 8) + 41 > mapWidth) {
                    playerX = mapWidth - 41 << 8;
                }
                if (sprites[1][0].getElapsedOffset() >= 600) {
                    setPlayerMode((byte) 0, facing, 11);
                }
                break;

            case 7:
                // Mode 7 clears the fall and contact markers; at 1700 the result screen opens.
                fatalFall = false;
                lastObstacle = -1;
                if (sprites[1][0].getElapsedOffset() >= 1700) {
                    audio.stopAudio();
                    state.SCREEN = 26;
                    state.changeScreen();
                    state.refreshView(7);
                }
                break;

            case 8: {
                // Falling: the foot tile is sampled at the current jumpHeight. With nothing
                // standable there and no height left, the player drops 8 pixels and the tick is
                // counted.
                tileAhead = tileAt((playerX >> 8) + MoveTable.FOOT_OFFSETS[facing][0], (playerY >> 8) - this.jumpHeight);
                if (tileAhead != tileDownId && tileAhead != tileUpId && (tileAhead < groundLo || tileAhead > groundHi) && (tileAhead < rangeALo || tileAhead > rangeAHi) && tileAhead != blockSingle
                        && (tileAhead < pitLo || tileAhead > pitHi) && (tileAhead < wallLo || tileAhead > wallHi) && lastObstacle != 0) {
                    if (this.jumpHeight <= 0) {
                        fallFrames++;
                        playerY += 2048;
                    }
                } else {
                    // Landing folds the remaining height into y. The first pit tile (on stage 3
                    // also the next one) shifts the player back 8 pixels, and the first wallExtra
                    // + 1 wall tiles shift them forward 8.
                    if (this.jumpHeight != 0) {
                        playerY -= this.jumpHeight << 8;
                    }
                    this.jumpHeight = 0;
                    if (tileAhead == pitLo || stage == 3 && tileAhead == pitLo + 1) {
                        playerX -= 2048;
                    }
                    if (tileAhead >= wallLo && tileAhead <= wallLo + wallExtra) {
                        playerX += 2048;
                    }
                    setPlayerMode((byte) 0, facing, 181);
                }
                // A positive height shrinks by 8 per tick, lowering the drawn sprite toward the
                // feet.
                if (this.jumpHeight > 0) {
                    this.jumpHeight -= 8;
                }
                // If the single block tile lies within 10 rows below the feet, the player is
                // pushed back 8 pixels.
                for (int i = 0; i < 10; i++) {
                    if (tileAt((playerX >> 8) + MoveTable.FOOT_OFFSETS[facing][0], (playerY >> 8) - this.jumpHeight + i * 16) == blockSingle) {
                        playerX -= 2048;
                        break;
                    }
                }
                // fatalFall is checked before it is set below, so health 0 and mode 7 follow one
                // tick after the 41st counted drop, a fall of 328 pixels at 8 per drop.
                if (fatalFall) {
                    health = 0;
                    fatalFall = false;
                    setPlayerMode((byte) 7, facing, 19);
                    this.jumpHeight = 0;
                }
                // falling for too long is fatal on the next frame
                if (fallFrames > 40) {
                    fatalFall = true;
                }
                break;
            }

            case 9:
                if (playerX < 0) {
                    playerX = 0;
                }
                if ((playerX >> 8) + 41 > mapWidth) {
                    playerX = mapWidth - 41 << 8;
                }
                if (sprites[1][0].getElapsedOffset() >= 100) {
                    setPlayerMode((byte) 0, facing, 14);
                }
                break;

            case 15:
                curDeltaX = (short) ((playerX >> 8) - viewX);
                // In mode 15 the camera follows an arc of step * (9 - step) pixels, 20 at step 4.
                // At 900 the player moves 32 pixels forward, y takes the frame's part top plus
                // height and is aligned, and mode 27 follows.
                curDeltaY = (short) ((playerY >> 8) + sprites[1][0].getStep() * (9 - sprites[1][0].getStep()) - viewY);
                if (sprites[1][0].getElapsedOffset() == 900) {
                    cameraOffsetX = 0;
                    playerX += (facing * 2 - 1) * 32 << 8;
                    playerY += sprites[1][0].currentFrame().partHeight(0) + sprites[1][0].currentFrame().partY(0) << 8;
                    playerY -= (playerY >> 8) % 16 << 8;
                    curDeltaX = (short) ((playerX >> 8) - viewX);
                    curDeltaY = (short) ((playerY >> 8) - viewY);
                    setPlayerMode((byte) 27, facing, 1);
                }
                break;

            case 19:
                // In mode 19, down moves the player back 8 pixels into mode 20, and jump enters
                // mode 15 with the -25 sprite shift.
                if (inputDir == 2) {
                    cameraOffsetX = 0;
                    playerX -= 2048;
                    setPlayerMode((byte) 20, facing, 5);
                    break;
                }
                if (inputDir == 3) {
                    cameraOffsetX = -25;
                    setPlayerMode((byte) 15, facing, 7);
                }
                break;

            case 20:
                if (sprites[1][0].getElapsedOffset() >= 1000) {
                    setPlayerMode((byte) 27, facing, 1);
                }
                break;

            case 21:
                // In mode 21, pit tiles carry the player diagonally and align y to 8 pixels.
                // Ground returns to idle, a position outside the map enters mode 7, and a jump
                // past stopX enters mode 22.
                if (tileAhead >= pitLo && tileAhead <= pitHi) {
                    playerX += (facing * 2 - 1) * 8 << 8;
                    playerY += (facing * 2 - 1) * 8 << 8;
                    playerY -= (playerY >> 8) % 8 << 8;
                } else if (tileAhead >= groundLo && tileAhead <= groundHi) {
                    setPlayerMode((byte) 0, facing, 182);
                } else if (tileAhead == -1) {
                    setPlayerMode((byte) 7, facing, 103);
                }
                if (inputDir == 3 && playerX >> 8 > stopX) {
                    setPlayerMode((byte) 22, facing, 108);
                }
                break;

            case 25:
                fatalFall = false;
                // At 600 the result screen opens; a jump during the first 3 steps enters mode 3
                // instead.
                if (sprites[1][0].getElapsedOffset() == 600) {
                    audio.stopAudio();
                    state.SCREEN = 26;
                    state.changeScreen();
                    state.refreshView(7);
                }
                if (sprites[1][0].getStep() < 3 && inputDir == 3) {
                    setPlayerMode((byte) 3, facing, 101);
                }
                break;

            case 26:
                // Mode 26 clears weaponDrawn. At 1050 it continues to mode 19 when pendingEvent is
                // 19, and to walking otherwise.
                weaponDrawn = false;
                if (sprites[1][0].getElapsedOffset() == 1050) {
                    if (pendingEvent == 19) {
                        setPlayerMode((byte) 19, facing, 108);
                        pendingEvent = -1;
                        break;
                    }
                    setPlayerMode((byte) 1, facing, 108);
                }
                break;

            case 27:
                // Mode 27 sets weaponDrawn. At 1050 the player stands idle.
                weaponDrawn = true;
                if (sprites[1][0].getElapsedOffset() == 1050) {
                    setPlayerMode((byte) 0, facing, 90);
                }
                break;

            default:
                break;
        }
        // Once locked, stage 4 keeps the player at or right of bossRoomX.
        if (stage == 4 && stageLocked && playerX >> 8 < bossRoomX) {
            playerX = bossRoomX << 8;
        }
        // The camera target moves only outside idle; easing and clamping run on every tick.
        if (playerMode != 0) {
            updateCameraTarget(0);
        }
        smoothCamera();
    }

    /**
     * Picks a value in min..max: the remainder of nextInt by the range size is made positive and
     * offset by min. With 0 and 1 the range is 2, giving 0 or 1.
     */
    public byte randomByte(int min, int max) {
        return (byte) (Math.abs(random.nextInt() % (max + 1 - min)) + min);
    }

    public int randomInt(int min, int max) {
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    /**
     * Enters a player mode and sets its animation frame. Each mode has a bare frame set and, while
     * weaponDrawn is true, one set per weapon spaced two frames apart, plus dir for the facing:
     * idle with weapon 3 facing right is 45 + 1 = 46. Weapons -1 and 0 share a set. A dir of -1
     * changes nothing.
     */
    public void setPlayerMode(byte mode, byte dir, int tag) {
        if (dir == -1) {
            return;
        }
        switch (mode) {
            case 0:
                if (!weaponDrawn) {
                    sprites[1][0].setFrame(0 + dir);
                    break;
                }
                switch (state.equippedWeapon) {
                    case -1:
                    case 0:
                        sprites[1][0].setFrame(39 + dir);
                        break;
                    case 1:
                        sprites[1][0].setFrame(41 + dir);
                        break;
                    case 2:
                        sprites[1][0].setFrame(43 + dir);
                        break;
                    case 3:
                        sprites[1][0].setFrame(45 + dir);
                        break;
                    case 4:
                        sprites[1][0].setFrame(47 + dir);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (!weaponDrawn) {
                    sprites[1][0].setFrame(12 + dir);
                } else {
                    switch (state.equippedWeapon) {
                        case -1:
                        case 0:
                            sprites[1][0].setFrame(122 + dir);
                            break;
                        case 1:
                            sprites[1][0].setFrame(124 + dir);
                            break;
                        case 2:
                            sprites[1][0].setFrame(126 + dir);
                            break;
                        case 3:
                            sprites[1][0].setFrame(128 + dir);
                            break;
                        case 4:
                            sprites[1][0].setFrame(130 + dir);
                            break;
                        default:
                            break;
                    }
                }
                facing = dir;
                break;
            case 2:
                if (!weaponDrawn) {
                    sprites[1][0].setFrame(2 + dir);
                    break;
                }
                switch (state.equippedWeapon) {
                    case -1:
                    case 0:
                        sprites[1][0].setFrame(50 + dir);
                        break;
                    case 1:
                        sprites[1][0].setFrame(52 + dir);
                        break;
                    case 2:
                        sprites[1][0].setFrame(54 + dir);
                        break;
                    case 3:
                        sprites[1][0].setFrame(56 + dir);
                        break;
                    case 4:
                        sprites[1][0].setFrame(58 + dir);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 22:
                fallFrames = 0;
                lastAnimFrame = 0;
                if (!weaponDrawn) {
                    sprites[1][0].setFrame(4 + dir);
                } else {
                    switch (state.equippedWeapon) {
                        case -1:
                        case 0:
                            sprites[1][0].setFrame(72 + dir);
                            break;
                        case 1:
                            sprites[1][0].setFrame(74 + dir);
                            break;
                        case 2:
                            sprites[1][0].setFrame(76 + dir);
                            break;
                        case 3:
                            sprites[1][0].setFrame(78 + dir);
                            break;
                        case 4:
                            sprites[1][0].setFrame(80 + dir);
                            break;
                        default:
                            break;
                    }
                }
                // Only directions 0 and 1 update the facing.
                if (dir < 2) {
                    facing = dir;
                }
                break;
            case 4:
                switch (state.equippedWeapon) {
                    case -1:
                    case 0:
                        sprites[1][0].setFrame(28 + dir);
                        break;
                    case 1:
                        // Weapon 1 picks one of two attack frames at random, and randomChoice is
                        // kept for the effect and the companions.
                        randomChoice = randomByte(0, 1);
                        if (randomChoice == 0) {
                            sprites[1][0].setFrame(30 + dir);
                            break;
                        }
                        sprites[1][0].setFrame(109 + dir);
                        break;
                    case 2:
                        sprites[1][0].setFrame(32 + dir);
                        break;
                    case 3:
                        sprites[1][0].setFrame(34 + dir);
                        break;
                    case 4:
                        sprites[1][0].setFrame(36 + dir);
                        break;
                    default:
                        break;
                }
                // The attack effect in sprites[12][64] uses frame 13 or 15 for weapon 1 and frame
                // 11 otherwise.
                if (state.equippedWeapon == 1) {
                    if (randomChoice == 0) {
                        sprites[12][64].setFrame(13 + dir);
                    } else {
                        sprites[12][64].setFrame(15 + dir);
                    }
                } else {
                    sprites[12][64].setFrame(11 + dir);
                }
                facing = dir;
                break;
            case 6:
                if (!weaponDrawn) {
                    sprites[1][0].setFrame(16 + dir);
                } else {
                    switch (state.equippedWeapon) {
                        case -1:
                        case 0:
                            sprites[1][0].setFrame(61 + dir);
                            break;
                        case 1:
                            sprites[1][0].setFrame(63 + dir);
                            break;
                        case 2:
                            sprites[1][0].setFrame(65 + dir);
                            break;
                        case 3:
                            sprites[1][0].setFrame(67 + dir);
                            break;
                        case 4:
                            sprites[1][0].setFrame(69 + dir);
                            break;
                        default:
                            break;
                    }
                }
                facing = dir;
                playerState = facing;
                break;
            case 7:
                sprites[1][0].setFrame(14 + dir);
                facing = dir;
                playerState = facing;
                break;
            case 8:
                fallFrames = 0;
                if (!weaponDrawn) {
                    sprites[1][0].setFrame(6 + dir);
                } else {
                    switch (state.equippedWeapon) {
                        case -1:
                        case 0:
                            sprites[1][0].setFrame(143 + dir);
                            break;
                        case 1:
                            sprites[1][0].setFrame(145 + dir);
                            break;
                        case 2:
                            sprites[1][0].setFrame(147 + dir);
                            break;
                        case 3:
                            sprites[1][0].setFrame(149 + dir);
                            break;
                        case 4:
                            sprites[1][0].setFrame(151 + dir);
                            break;
                        default:
                            break;
                    }
                }
                facing = dir;
                break;
            case 9:
                sprites[1][0].setFrame(10 + dir);
                facing = dir;
                playerState = facing;
                break;
            case 15:
                sprites[1][0].setFrame(21 + dir);
                facing = dir;
                break;
            case 19:
                // Entering mode 19 with a weapon drawn goes to mode 26 instead, with pendingEvent
                // 19, so updatePlayer enters mode 19 once that animation ends.
                if (weaponDrawn) {
                    mode = 26;
                    setPlayerMode((byte) 26, (byte) 1, 1);
                    pendingEvent = 19;
                } else {
                    sprites[1][0].setFrame(20);
                    cameraOffsetX = -25;
                }
                state.refreshView(101);
                facing = dir;
                break;
            case 20:
                sprites[1][0].setFrame(114);
                state.refreshView(101);
                facing = 0;
                break;
            case 21:
                if (!weaponDrawn) {
                    sprites[1][0].setFrame(25 + dir);
                } else {
                    switch (state.equippedWeapon) {
                        case -1:
                        case 0:
                            sprites[1][0].setFrame(133 + dir);
                            break;
                        case 1:
                            sprites[1][0].setFrame(135 + dir);
                            break;
                        case 2:
                            sprites[1][0].setFrame(137 + dir);
                            break;
                        case 3:
                            sprites[1][0].setFrame(139 + dir);
                            break;
                        case 4:
                            sprites[1][0].setFrame(141 + dir);
                            break;
                        default:
                            break;
                    }
                }
                facing = dir;
                break;
            case 25:
                sprites[1][0].setFrame(119 + dir);
                facing = 1;
                break;
            case 26:
                switch (state.equippedWeapon) {
                    case -1:
                    case 0:
                        sprites[1][0].setFrame(94 + dir);
                        break;
                    case 1:
                        sprites[1][0].setFrame(96 + dir);
                        break;
                    case 2:
                        sprites[1][0].setFrame(98 + dir);
                        break;
                    case 3:
                        sprites[1][0].setFrame(100 + dir);
                        break;
                    case 4:
                        sprites[1][0].setFrame(102 + dir);
                        break;
                    default:
                        break;
                }
                facing = dir;
                break;
            case 27:
                switch (state.equippedWeapon) {
                    case -1:
                    case 0:
                        sprites[1][0].setFrame(83 + dir);
                        break;
                    case 1:
                        sprites[1][0].setFrame(85 + dir);
                        break;
                    case 2:
                        sprites[1][0].setFrame(87 + dir);
                        break;
                    case 3:
                        sprites[1][0].setFrame(89 + dir);
                        break;
                    case 4:
                        sprites[1][0].setFrame(91 + dir);
                        break;
                    default:
                        break;
                }
                facing = dir;
                break;
            default:
                break;
        }
        // playerMode changes only after the frame is chosen; modes without a case keep the old
        // frame. Deployed companions then get the same frame.
        playerMode = mode;
        if (state.deployedCompanion >= 0) {
            syncCompanions(mode, dir);
        }
    }

    /**
     * Plays a weapon transition. Kind 0 enters mode 26 facing the current input, which does
     * nothing when no key is held because a dir of -1 is ignored. Kind 1 enters mode 27 facing
     * right.
     */
    public void startRecovery(int unused, int kind) {
        switch (kind) {
            case 0:
                setPlayerMode((byte) 26, inputDir, 1);
                return;
            case 1:
                setPlayerMode((byte) 27, (byte) 1, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors setPlayerMode's frame choice onto every deployed companion (state 2). In the nested
     * weapon switches, continue moves to the next companion and break leaves the mode switch;
     * either way this companion is done. Mode 19 sets a frame only while the weapon is away.
     */
    public void syncCompanions(int mode, int dir) {
        for (int i = 0; i < state.ownedCompanions; i++) {
            if (state.companionStates[state.companionOrder[i]][0] == 2) {
                int companion = state.companionOrder[i];
                switch (mode) {
                    case 0:
                        if (!weaponDrawn) {
                            companionAnims[companion][0].setFrame(0 + dir);
                            break;
                        }
                        switch (state.equippedWeapon) {
                            case -1:
                            case 0:
                                companionAnims[companion][0].setFrame(39 + dir);
                                continue;
                            case 1:
                                companionAnims[companion][0].setFrame(41 + dir);
                                continue;
                            case 2:
                                companionAnims[companion][0].setFrame(43 + dir);
                                continue;
                            case 3:
                                companionAnims[companion][0].setFrame(45 + dir);
                                continue;
                            case 4:
                                companionAnims[companion][0].setFrame(47 + dir);
                                continue;
                            default:
                                continue;
                        }
                    case 1:
                        if (!weaponDrawn) {
                            companionAnims[companion][0].setFrame(12 + dir);
                            break;
                        }
                        switch (state.equippedWeapon) {
                            case -1:
                            case 0:
                                companionAnims[companion][0].setFrame(122 + dir);
                                continue;
                            case 1:
                                companionAnims[companion][0].setFrame(124 + dir);
                                continue;
                            case 2:
                                companionAnims[companion][0].setFrame(126 + dir);
                                continue;
                            case 3:
                                companionAnims[companion][0].setFrame(128 + dir);
                                continue;
                            case 4:
                                companionAnims[companion][0].setFrame(130 + dir);
                                continue;
                            default:
                                continue;
                        }
                    case 2:
                        if (!weaponDrawn) {
                            companionAnims[companion][0].setFrame(2 + dir);
                            break;
                        }
                        switch (state.equippedWeapon) {
                            case -1:
                            case 0:
                                companionAnims[companion][0].setFrame(50 + dir);
                                continue;
                            case 1:
                                companionAnims[companion][0].setFrame(52 + dir);
                                continue;
                            case 2:
                                companionAnims[companion][0].setFrame(54 + dir);
                                continue;
                            case 3:
                                companionAnims[companion][0].setFrame(56 + dir);
                                continue;
                            case 4:
                                companionAnims[companion][0].setFrame(58 + dir);
                                continue;
                            default:
                                continue;
                        }
                    case 3:
                    case 22:
                        if (!weaponDrawn) {
                            companionAnims[companion][0].setFrame(4 + dir);
                            break;
                        }
                        switch (state.equippedWeapon) {
                            case -1:
                            case 0:
                                companionAnims[companion][0].setFrame(72 + dir);
                                continue;
                            case 1:
                                companionAnims[companion][0].setFrame(74 + dir);
                                continue;
                            case 2:
                                companionAnims[companion][0].setFrame(76 + dir);
                                continue;
                            case 3:
                                companionAnims[companion][0].setFrame(78 + dir);
                                continue;
                            case 4:
                                companionAnims[companion][0].setFrame(80 + dir);
                                continue;
                            default:
                                continue;
                        }
                    case 4:
                        switch (state.equippedWeapon) {
                            case -1:
                            case 0:
                                companionAnims[companion][0].setFrame(28 + dir);
                                continue;
                            case 1:
                                if (randomChoice == 0) {
                                    companionAnims[companion][0].setFrame(30 + dir);
                                    continue;
                                }
                                companionAnims[companion][0].setFrame(109 + dir);
                                continue;
                            case 2:
                                companionAnims[companion][0].setFrame(32 + dir);
                                continue;
                            case 3:
                                companionAnims[companion][0].setFrame(34 + dir);
                                continue;
                            case 4:
                                companionAnims[companion][0].setFrame(36 + dir);
                                continue;
                            default:
                                continue;
                        }
                    case 6:
                        if (!weaponDrawn) {
                            companionAnims[companion][0].setFrame(16 + dir);
                            break;
                        }
                        switch (state.equippedWeapon) {
                            case -1:
                            case 0:
                                companionAnims[companion][0].setFrame(61 + dir);
                                continue;
                            case 1:
                                companionAnims[companion][0].setFrame(63 + dir);
                                continue;
                            case 2:
                                companionAnims[companion][0].setFrame(65 + dir);
                                continue;
                            case 3:
                                companionAnims[companion][0].setFrame(67 + dir);
                                continue;
                            case 4:
                                companionAnims[companion][0].setFrame(69 + dir);
                                continue;
                            default:
                                continue;
                        }
                    case 7:
                        companionAnims[companion][0].setFrame(14 + dir);
                        break;
                    case 8:
                        if (!weaponDrawn) {
                            companionAnims[companion][0].setFrame(6 + dir);
                            break;
                        }
                        switch (state.equippedWeapon) {
                            case -1:
                            case 0:
                                companionAnims[companion][0].setFrame(143 + dir);
                                continue;
                            case 1:
                                companionAnims[companion][0].setFrame(145 + dir);
                                continue;
                            case 2:
                                companionAnims[companion][0].setFrame(147 + dir);
                                continue;
                            case 3:
                                companionAnims[companion][0].setFrame(149 + dir);
                                continue;
                            case 4:
                                companionAnims[companion][0].setFrame(151 + dir);
                                continue;
                            default:
                                continue;
                        }
                    case 9:
                        companionAnims[companion][0].setFrame(10 + dir);
                        break;
                    case 15:
                        companionAnims[companion][0].setFrame(21 + dir);
                        break;
                    case 19:
                        if (!weaponDrawn) {
                            companionAnims[companion][0].setFrame(20);
                        }
                        break;
                    case 20:
                        companionAnims[companion][0].setFrame(114);
                        break;
                    case 21:
                        if (!weaponDrawn) {
                            companionAnims[companion][0].setFrame(25 + dir);
                            break;
                        }
                        switch (state.equippedWeapon) {
                            case -1:
                            case 0:
                                companionAnims[companion][0].setFrame(133 + dir);
                                continue;
                            case 1:
                                companionAnims[companion][0].setFrame(135 + dir);
                                continue;
                            case 2:
                                companionAnims[companion][0].setFrame(137 + dir);
                                continue;
                            case 3:
                                companionAnims[companion][0].setFrame(139 + dir);
                                continue;
                            case 4:
                                companionAnims[companion][0].setFrame(141 + dir);
                                continue;
                            default:
                                continue;
                        }
                    case 25:
                        companionAnims[companion][0].setFrame(119 + dir);
                        break;
                    case 26:
                        switch (state.equippedWeapon) {
                            case -1:
                            case 0:
                                companionAnims[companion][0].setFrame(94 + dir);
                                continue;
                            case 1:
                                companionAnims[companion][0].setFrame(96 + dir);
                                continue;
                            case 2:
                                companionAnims[companion][0].setFrame(98 + dir);
                                continue;
                            case 3:
                                companionAnims[companion][0].setFrame(100 + dir);
                                continue;
                            case 4:
                                companionAnims[companion][0].setFrame(102 + dir);
                                continue;
                            default:
                                continue;
                        }
                    case 27:
                        switch (state.equippedWeapon) {
                            case -1:
                            case 0:
                                companionAnims[companion][0].setFrame(83 + dir);
                                continue;
                            case 1:
                                companionAnims[companion][0].setFrame(85 + dir);
                                continue;
                            case 2:
                                companionAnims[companion][0].setFrame(87 + dir);
                                continue;
                            case 3:
                                companionAnims[companion][0].setFrame(89 + dir);
                                continue;
                            case 4:
                                companionAnims[companion][0].setFrame(91 + dir);
                                continue;
                            default:
                                continue;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Turns the held keys into one direction by priority: jump, then down, then left or right when
     * attack is not held, and otherwise attack if fireLock is -1. Holding left and jump gives 3;
     * holding attack and left gives 4.
     */
    public byte readInput() {
        boolean jumpKey = isKeyPressed(0);
        boolean leftKey = isKeyPressed(2);
        boolean rightKey = isKeyPressed(3);
        boolean downKey = isKeyPressed(1);
        boolean attackKey = isKeyPressed(8);
        if (!jumpKey && isKeyPressed(4)) {
            jumpKey = true;
        }
        if (!downKey && isKeyPressed(5)) {
            downKey = true;
        }
        if (!leftKey && isKeyPressed(6)) {
            leftKey = true;
        }
        if (!rightKey && isKeyPressed(7)) {
            rightKey = true;
        }
        int dir = -1;
        if (jumpKey) {
            dir = 3;
        } else if (downKey) {
            dir = 2;
        } else if (!attackKey && !state.isNum5Key()) {
            if (leftKey) {
                dir = 0;
            } else if (rightKey) {
                dir = 1;
            }
        } else if (fireLock == -1) {
            dir = 4;
        }
        return (byte) dir;
    }

    /** Returns the tile id at a pixel position, or -1 outside the map. */
    public int tileAt(int x, int y) {
        // Converts pixels to a tile by shifting, 3 for 8 pixel tiles and 4 otherwise. With 16
        // pixel tiles, position 100, 50 is column 6, row 3. The tile id keeps its low 12 bits.
        int shift = tileWidth == 8 ? 3 : 4;
        if (x >> shift < mapCols && y >> shift < mapRows && x >> shift >= 0 && y >> shift >= 0) {
            return tileMap.getTile(x >> shift, y >> shift) & 0x1fff & 0xfff;
        }
        return -1;
    }

    /**
     * Moves the camera target for the facing. X moves 4 pixels per call toward
     * MOVE_PARAMS[facing][4] and snaps to it once reached; Y is set straight from column 5. In
     * mode 21 past stopX above y 480, fixed offsets of 23 and 100 are used instead.
     */
    public void updateCameraTarget(int unused) {
        if (playerState != -1 && facing <= 1) {
            if (playerMode == 21 && playerX >> 8 > stopX && playerY >> 8 < 480) {
                targetDeltaX = 23;
                targetDeltaY = 100;
                return;
            }
            if (facing == 1) {
                if (targetDeltaX < MoveTable.MOVE_PARAMS[facing][4]) {
                    targetDeltaX += 4;
                } else {
                    targetDeltaX = (short) MoveTable.MOVE_PARAMS[facing][4];
                }
            } else if (facing == 0) {
                if (targetDeltaX > MoveTable.MOVE_PARAMS[facing][4]) {
                    targetDeltaX -= 4;
                } else {
                    targetDeltaX = (short) MoveTable.MOVE_PARAMS[facing][4];
                }
            }
            targetDeltaY = (short) MoveTable.MOVE_PARAMS[facing][5];
            return;
        }
    }

    /**
     * Eases the current camera offsets toward the target, 16 pixels per tick in x and 8 in y,
     * without passing it: from 0 toward 40, x goes 16, 32, 40.
     */
    public final void smoothCamera() {
        if (curDeltaX != targetDeltaX) {
            if (curDeltaX < targetDeltaX) {
                curDeltaX += 16;
                if (curDeltaX > targetDeltaX) {
                    curDeltaX = targetDeltaX;
                }
            } else if (curDeltaX > targetDeltaX) {
                curDeltaX -= 16;
                if (curDeltaX < targetDeltaX) {
                    curDeltaX = targetDeltaX;
                }
            }
        }
        if (curDeltaY != targetDeltaY) {
            if (curDeltaY < targetDeltaY) {
                curDeltaY += 8;
                if (curDeltaY > targetDeltaY) {
                    curDeltaY = targetDeltaY;
                }
            } else if (curDeltaY > targetDeltaY) {
                curDeltaY -= 8;
                if (curDeltaY < targetDeltaY) {
                    curDeltaY = targetDeltaY;
                }
            }
        }
        clampCamera();
    }

    /**
     * Places the camera at the player's position minus the offset, then clamps it to the map for a
     * 240 by 320 view. The camera does not follow during cutscenes, in mode 7, or in mode 21 below
     * y 544. With mapHeight 480, a cameraY of 200 clamps to 160.
     */
    public void clampCamera() {
        cameraMinX = 0;
        cameraMinY = 0;
        if (!world.inCutscene && playerMode != 7 && (playerMode != 21 || playerY >> 8 <= 544)) {
            cameraY = (playerY >> 8) - curDeltaY;
            cameraX = (playerX >> 8) - curDeltaX;
        }
        int height = this.mapHeight;
        int width = this.mapWidth;
        // Stage 4 locks the left edge at bossRoomX once the player has passed it by the current
        // offset.
        if (stage == 4) {
            if (playerX >> 8 > bossRoomX + curDeltaX && !stageLocked) {
                stageLocked = true;
                cameraMinX = (short) bossRoomX;
            }
            if (stageLocked) {
                cameraMinX = (short) bossRoomX;
            }
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY + 320 > height) {
            cameraY = height - 320;
        }
        if (cameraX < cameraMinX) {
            cameraX = cameraMinX;
        } else if (cameraX + 240 > width) {
            cameraX = width - 240;
        }
        viewX = cameraX;
        viewY = cameraY;
        tileMap.scrollTo(cameraX, cameraY);
    }

    /**
     * Prepares the round after loading. With a save, a stage reached without clearing syncs the
     * record (and on stage 1 marks it as not the first round); a cleared stage resets the tip
     * flags and syncs the record the other way. Then the entities are set up and the player stands
     * idle facing right.
     */
    public void initRound() {
        if (state.hasSavedGame) {
            if (!stageCleared) {
                state.syncRecord((byte) 1, 0, 0);
                if (stage == 1) {
                    world.firstRound = false;
                }
            } else {
                resetFlag = 0;
                state.hasSeenTip = false;
                state.syncRecord((byte) 0, 0, 1);
            }
        }
        world.initSprites();
        playerMode = 0;
        facing = 1;
        world.applyFrameStates();
    }

    /**
     * With a save, syncs the game state and refills health to the cap; without a save it does
     * nothing.
     */
    public void resetHealth() {
        if (state.hasSavedGame) {
            state.syncGameState((byte) 1, 1, 0);
            if (hasExtraItem) {
                health = 150;
                return;
            }
            health = 100;
        }
    }

    /**
     * Paints a game frame and also runs per-frame game logic: pickups, entities, doors and the
     * stage end check happen here rather than in update.
     */
    public void paintGame() {
        // Stages 2 and 3 fill the whole background, and stage 4 fills the top 160 rows and blacks
        // out the bottom 160. Stage 1 relies on the tile map alone.
        if (stage != 1 && stage != 4) {
            graphics.setColor(9932413);
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }
        if (stage == 4) {
            graphics.setColor(9932413);
            graphics.fillRect(0, 0, getWidth(), 160);
            graphics.setColor(0);
            graphics.fillRect(0, 160, getWidth(), 160);
        }
        tileMap.paint(graphics);
        updateItems();
        world.updateEntities();
        world.drawHealthBars();
        // lastObstacle returns to -1 after the entity update, unless it holds 1001.
        if (lastObstacle != 1001) {
            lastObstacle = -1;
        }
        paintPlayer();
        if (stage == 1) {
            world.updateEnterDoor();
        }
        if (stage == 2) {
            world.updateExitDoor();
        }
        world.drawEffects();
        world.clearVisibleEnemies();
        world.clearVisibleItems();
        // In mode 4 the attack effect is painted at the player's position.
        if (playerMode == 4) {
            sprites[12][64].setX((playerX >> 8) - viewX);
            sprites[12][64].setY((playerY >> 8) - viewY);
            sprites[12][64].setFlip(0);
            sprites[12][64].paint(graphics);
            sprites[12][64].advance(elapsed);
        }
        paintDecor();
        paintHud();
        // A new message shows while its timer, counted up here each frame from -1, is between 26
        // and 125, which is about 100 frames.
        if (state.messageNew && state.messageTimer++ < 125 && state.messageTimer > 25) {
            state.drawMessage();
        }
        // Reaching the stage end (except on stage 4) syncs, advances the stage and sets
        // stageCleared. Stage 3 first enters mode 26 and plays the kind 5 story; the other stages
        // go straight to loading.
        if (isAtStageEnd() && stage != 4) {
            if (stage == 3) {
                startRecovery(0, 0);
                weaponDrawn = false;
                stageKind = 5;
                state.SCREEN = 36;
            } else {
                state.SCREEN = 11;
            }
            state.syncGameState((byte) 0, 1, 2);
            stage++;
            stageCleared = true;
            audio.stopAudio();
            state.changeScreen();
            state.refreshView(101);
        }
    }

    /**
     * Loads the story image for a kind and sets the text id. Kind 0 uses text 24 and a kind k
     * above 0 uses 23 + k, so kind 1 also uses 24 and kind 3 uses 26.
     */
    public void loadStageImage(int kind) {
        stageImage = null;
        System.gc();
        switch (kind) {
            case 0:
                stageImage = ImageLoader.getImage(51200);
                break;
            case 2:
                stageImage = ImageLoader.getImage(53248);
                break;
            case 3:
                stageImage = ImageLoader.getImage(54272);
                break;
            case 4:
                stageImage = ImageLoader.getImage(55296);
                break;
            case 5:
                stageImage = ImageLoader.getImage(56320);
                break;
            case 6:
                stageImage = ImageLoader.getImage(57344);
                break;
            case 7:
                stageImage = ImageLoader.getImage(58368);
                break;
            default:
                break;
        }
        if (kind > 0) {
            textStart = 24 + kind - 1;
            return;
        }
        textStart = 24 + kind;
    }

    /**
     * Draws the story: the background, then a translucent panel from y 153 down to 25 pixels above
     * the bottom with two outlines, the image centred at y 40, and the wrapped text from
     * textStart.
     */
    public void paintStory() {
        state.clearBackground();
        graphics.setColor(0);
        fillTranslucentRect(graphics, 10, 153, state.getWidth() - 20, state.getHeight() - 168 - 25, 175);
        graphics.setColor(0);
        BaseCanvas.drawRectOutline(graphics, 9, 152, state.getWidth() - 20 + 1, state.getHeight() - 168 - 25 + 1);
        graphics.setColor(7171912);
        BaseCanvas.drawRectOutline(graphics, 8, 151, state.getWidth() - 20 + 3, state.getHeight() - 168 - 25 + 3);
        BaseCanvas.drawImage(graphics, stageImage, (state.getWidth() >> 1) - (stageImage.getWidth() >> 1), 40, 20);
        if (stageKind == 0 || stageKind == 1) {
            // cross-fade between the two intro images
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                stageImage = null;
                System.gc();
                if (stageKind == 0) {
                    stageKind = 1;
                    stageImage = ImageLoader.getImage(52224);
                } else {
                    stageKind = 0;
                    stageImage = ImageLoader.getImage(51200);
                }
                fadeStep = -1;
            }
            if (fadeAlpha < 0) {
                fadeStep = 1;
            }
            fadeAlpha += fadeStep * 3;
            graphics.setColor(0);
        }
        state.drawWrappedText(getLocalizedText(textStart), state.getWidth() >> 1, state.getWidth() - 50, 6, 168, 17, 0, 1);
    }

    /**
     * Paints the player and then rebuilds the hit boxes and tile samples that the next
     * updatePlayer reads.
     */
    public void paintPlayer() {
        if (playerMode != 8) {
            sprites[1][0].setX((playerX >> 8) - viewX - cameraOffsetX);
            sprites[1][0].setY((playerY >> 8) - viewY);
        } else {
            sprites[1][0].setX((playerX >> 8) - viewX - cameraOffsetX);
            sprites[1][0].setY((playerY >> 8) - viewY - jumpHeight);
        }
        sprites[1][0].setFlip(0);
        sprites[1][0].paint(graphics);
        sprites[1][0].advance(elapsed);
        if (state.deployedCompanion >= 0) {
            paintCompanions();
        }
        // The box origins are zeroed before the frame's bounds are collected, then shifted to
        // world coordinates at the player's feet, raised by jumpHeight.
        world.playerBox[0].x = 0;
        world.playerBox[0].y = 0;
        world.playerTouchBox[0].x = 0;
        world.playerTouchBox[0].y = 0;
        sprites[1][0].collectBounds(world.playerBox, 0);
        sprites[1][0].collectBounds(world.playerTouchBox, 1);
        world.playerBox[0].x += playerX >> 8;
        world.playerBox[0].y += (playerY >> 8) - jumpHeight;
        world.playerTouchBox[0].x += playerX >> 8;
        world.playerTouchBox[0].y += (playerY >> 8) - jumpHeight;
        tileAhead = -1;
        tileHead = -1;
        tileBack = -1;
        if (facing < 2) {
            // The foot sample uses FOOT_OFFSETS; the edge samples use the 41 pixel width.
            tileAhead = tileAt((playerX >> 8) + MoveTable.FOOT_OFFSETS[facing][0], (playerY >> 8) - jumpHeight);
            if (facing != inputDir && inputDir != 3) {
                if (playerMode != 3 && playerMode != 22) {
                    tileStep = -1;
                } else {
                    tileStep = tileAt((playerX >> 8) + facing * 41, (playerY >> 8) - jumpHeight);
                }
            } else {
                // Moving along the facing, or jumping, looks past the front edge: the offset is
                // -16 facing left and 41 + 8 = 49 facing right.
                int offset = facing * 41 + (facing * 2 - 1) * 16;
                if (facing == 1) {
                    offset = facing * 41 + (facing * 2 - 1) * 8;
                }
                tileStep = tileAt((playerX >> 8) + offset, (playerY >> 8) - jumpHeight);
            }
            // The head samples sit 16 pixels above the feet at the front and back edges; the back
            // edge is x + 41 facing left and x facing right.
            tileHead = tileAt((playerX >> 8) + facing * 41, (playerY >> 8) - jumpHeight - 16);
            tileBack = tileAt((playerX >> 8) - (facing - 1) * 41, (playerY >> 8) - jumpHeight - 16);
        }
    }

    /**
     * Sorts companionOrder by ascending id with a bubble sort over the first ownedCompanions
     * entries, then draws each deployed companion at the player's position, so companions paint in
     * id order.
     */
    public void paintCompanions() {
        int count = state.ownedCompanions;
        for (int i = 0; i < state.ownedCompanions - 1; i++) {
            for (int k = 0; k < count - 1; k++) {
                if (state.companionOrder[k] > state.companionOrder[k + 1]) {
                    int swap = state.companionOrder[k];
                    state.companionOrder[k] = state.companionOrder[k + 1];
                    state.companionOrder[k + 1] = swap;
                }
            }
        }
        for (int i = 0; i < state.ownedCompanions; i++) {
            if (state.companionStates[state.companionOrder[i]][0] == 2) {
                int companion = state.companionOrder[i];
                if (playerMode != 8) {
                    companionAnims[companion][0].setX((playerX >> 8) - viewX - cameraOffsetX);
                    companionAnims[companion][0].setY((playerY >> 8) - viewY);
                } else {
                    companionAnims[companion][0].setX((playerX >> 8) - viewX - cameraOffsetX);
                    companionAnims[companion][0].setY((playerY >> 8) - viewY - jumpHeight);
                }
                companionAnims[companion][0].setFlip(0);
                companionAnims[companion][0].paint(graphics);
                companionAnims[companion][0].advance(elapsed);
            }
        }
    }

    /**
     * Stage n plays sound n - 1; stage 4 shares sound 3 with the title screen.
     */
    public void playStageMusic() {
        if (stage == 1) {
            audio.playSound(0);
            return;
        }
        if (stage == 2) {
            audio.playSound(1);
            return;
        }
        if (stage == 3) {
            audio.playSound(2);
            return;
        }
        if (stage == 4) {
            audio.playSound(3);
        }
    }

    /**
     * Resets the per-stage state and loads the stage map. Camera, door, cutscene and boss lock
     * state are cleared, the entity and pickup arrays are reallocated and health is refilled. Then
     * the map loads, and the tile classes are reset to 512 before each stage sets its own.
     */
    public void resetLevel() {
        targetDeltaX = (short) MoveTable.MOVE_PARAMS[facing][4];
        targetDeltaY = (short) MoveTable.MOVE_PARAMS[facing][5];
        world.inCutscene = false;
        cameraOffsetX = 0;
        jumpHeight = 0;
        world.enterTimer = 0;
        world.exitTimer = 0;
        enterDoorY = 0;
        enterDoorX = 0;
        stageLocked = false;
        lastAnimFrame = -1;
        world.entering = true;
        world.exiting = true;
        world.resetEffects();
        world.active = false;
        bossIntroShown = 0;
        decorCount = 0;
        entityCount = 0;
        // New arrays hold 20 visible enemies, 50 entities and 100 visible items.
        world.visibleEnemies = new byte[20];
        world.entities = new short[50][];
        count4 = 0;
        count2 = 0;
        count0 = 0;
        count3 = 0;
        count5 = 0;
        count1 = 0;
        count6 = 0;
        world.visibleItems = new int[100];
        clearItems();
        if (hasExtraItem) {
            health = 150;
        } else {
            health = 100;
        }
        // setMapSize, setTile, countObject and the main branch of placeObject act only while
        // mapReady is 1, which is set here just before loadMap.
        mapReady = 1;
        if (tileMap != null) {
            tileMap.configure(0, false);
        }
        loadMap(mapIds[stage - 1]);
        ImageLoader.release(null);
        entityIndex = 0;
        startRow = 0;
        // The player starts from row 0 of startTable.
        startX = startTable[0][0];
        startY = startTable[0][1];
        startFlag = (byte) startTable[0][2];
        blockLo = 512;
        blockHi = 512;
        blockSingle = 512;
        tileUpId = 512;
        tileDownId = 512;
        tileE = 512;
        tileF = 512;
        tileJ = 512;
        wallExtra = 0;
        // Tile classes per stage. Stage 3 uses most of them: ground 1 to 9, pits 13 to 16, walls
        // 17 to 21, blocks 68 to 239 and single block 10.
        switch (stage) {
            case 1:
                groundLo = 1;
                groundHi = 5;
                tileUpId = 512;
                tileDownId = 512;
                rangeALo = 512;
                rangeAHi = 512;
                blockSingle = 512;
                blockLo = 512;
                blockHi = 512;
                pitLo = 512;
                pitHi = 512;
                wallLo = 512;
                wallHi = 512;
                wallExtra = 3;
                tileE = 512;
                tileF = 512;
                tileJ = 512;
                break;
            case 2:
                groundLo = 1;
                groundHi = 2;
                rangeALo = 3;
                rangeAHi = 3;
                pitLo = 512;
                pitHi = 512;
                wallLo = 512;
                wallHi = 512;
                blockSingle = 512;
                tileE = 512;
                tileF = 512;
                blockLo = 512;
                blockHi = 512;
                break;
            case 3:
                groundLo = 1;
                groundHi = 9;
                pitLo = 13;
                pitHi = 16;
                wallLo = 17;
                wallHi = 21;
                wallExtra = 2;
                blockSingle = 10;
                tileJ = 23;
                tileE = 22;
                tileF = 41;
                blockLo = 68;
                blockHi = 239;
                rangeALo = 10;
                rangeAHi = 12;
                break;
            case 4:
                groundLo = 7;
                groundHi = 8;
                rangeALo = 21;
                rangeAHi = 21;
                pitLo = 512;
                pitHi = 512;
                wallLo = 512;
                wallHi = 512;
                blockSingle = 512;
                tileE = 512;
                tileF = 512;
                blockLo = 512;
                blockHi = 512;
                break;
            default:
                break;
        }
        // Idle with the current facing, so the frames match the equipped weapon.
        setPlayerMode((byte) 0, facing, 100);
    }

    /**
     * Drops all stage assets and map data so that memory can be reclaimed before the next stage
     * loads. paintStageLoading sets sprites to null itself just before calling this.
     */
    public void releaseLevel() {
        itemData = null;
        tileMap = null;
        decorList = null;
        objectSprites = null;
        objectPainter = null;
        itemPlayers = null;
        fxSprites = null;
        fxPainter = null;
        world.visibleItems = null;
        world.visibleEnemies = null;
        world.entities = null;
        hudImages = null;
        statusPainter = null;
        statusAnims = null;
        sprites1 = null;
        sprites0 = null;
        sprites5 = null;
        sprites3 = null;
        sprites4 = null;
        enterDoorSprites = null;
        enterDoorPainter = null;
        exitDoorSprites = null;
        exitDoorPainter = null;
        fxSprites = null;
        sprites2 = null;
        sprites6 = null;
        decorSprites = null;
        itemSprites = null;
        stairSprites = null;
        playerSprites = null;
        playerPainter = null;
        sheet1 = null;
        sheet0 = null;
        sheet6 = null;
        sheet5 = null;
        sheet3 = null;
        sheet4 = null;
        enterDoorPainter = null;
        fxPainter = null;
        sheet2 = null;
        stairPainter = null;
        decorPainter = null;
        itemSheet = null;
        companionAnims = null;
        obstacleSprites = null;
        obstaclePainters = null;
        shadowSprites = null;
        shadowPainter = null;
        System.gc();
    }

    /**
     * Draws the standard dialog panel: translucent from y 65 with a height of the screen height
     * minus 120 (200 on a 320 pixel screen), with two outlines.
     */
    public void paintDialogFrame() {
        graphics.setColor(41, 41, 53);
        graphics.setColor(0);
        fillTranslucentRect(graphics, 10, 65, state.getWidth() - 20, state.getHeight() - 120, 175);
        graphics.setColor(0);
        BaseCanvas.drawRectOutline(graphics, 9, 64, state.getWidth() - 20 + 1, state.getHeight() - 120 + 1);
        graphics.setColor(7171912);
        BaseCanvas.drawRectOutline(graphics, 8, 63, state.getWidth() - 20 + 3, state.getHeight() - 120 + 3);
    }

    /**
     * Stage loading screen. It flashes the loading text, loads assets on fixed frames, and after
     * 161 frames opens the story or the game.
     */
    public void paintStageLoading() {
        graphics.setColor(528433);
        graphics.fillRect(0, 0, state.getWidth(), state.getHeight());
        if (introTimer < 150) {
            introTimer++;
        }
        // The text shows for 4 frames and hides for 4.
        if ((state.frameCounter >> 2) % 2 == 0) {
            state.drawWrappedText(getLocalizedText(50), state.getWidth() >> 1, state.getWidth() - 20, 3, state.getHeight() >> 1, 17, 0, 0);
        }
        // The counter is post-incremented, so this branch runs when it held 161; all the loading
        // counters reset for the next load.
        if (state.frameCounter++ > 160) {
            state.frameCounter = 0;
            introTimer = 0;
            introFrames = 0;
            introDone = false;
            introTick = 0;
            // A cleared stage 1 shows the intro story (kind 0) and a cleared stage 3 shows the
            // kind 4 story. Otherwise play starts, with an arrival message after clearing stages 2
            // or 4.
            if (stageCleared && (stage == 1 || stage == 3)) {
                if (stage == 1) {
                    stageKind = 0;
                } else {
                    stageKind = 4;
                }
                state.SCREEN = 36;
            } else {
                if (stageCleared && (stage == 2 || stage == 4)) {
                    if (stage == 4) {
                        state.messageId = 172;
                    } else {
                        state.messageId = 169;
                    }
                    state.messageNew = true;
                    state.messageTimer = -1;
                }
                playStageMusic();
                state.SCREEN = 12;
            }
            state.changeScreen();
            state.refreshView(55);
            updateCameraTarget(3);
            ImageLoader.release(null);
            return;
        }
        // assets are loaded in steps on fixed frames of the loading screen
        switch (state.frameCounter) {
            // Frame 5 drops the previous stage, prepares the unit slots when billing is off and
            // refills health from the save.
            case 5:
                sprites = null;
                releaseLevel();
                if (!inAppBilling) {
                    state.initUnitSlots();
                }
                resetHealth();
                return;
            // Frame 10 sets up the sprite table, the player sheet and the companions.
            case 10:
                decorList = new int[50][3];
                if (sprites == null) {
                    sprites = new AnimationPlayer[14][];
                }
                playerSprites = ImageLoader.loadSprites(8193);
                playerPainter = ImageLoader.createPainter(8192);
                playerPainter.setSprites(playerSprites);
                sprites[1] = new AnimationPlayer[2];
                sprites[1][0] = new AnimationPlayer();
                sprites[1][0].setPainter(playerPainter);
                loadCompanions();
                return;
            case 20:
                // Frame 20 loads the stage sheets; placeObject needs the stair and shadow painters
                // before frame 40 loads the map.
                loadStageAssets();
                return;
            // Frame 40 loads the map through resetLevel first, because entityCount must be known
            // before itemPlayers is sized, and then fills the 100 effect players.
            case 40:
                resetLevel();
                objectSprites = ImageLoader.loadSprites(17409);
                objectPainter = ImageLoader.createPainter(17408);
                objectPainter.setSprites(objectSprites);
                itemPlayers = new AnimationPlayer[entityCount][];
                for (int i = 0; i < entityCount; i++) {
                    itemPlayers[i] = new AnimationPlayer[1];
                    itemPlayers[i][0] = new AnimationPlayer();
                    itemPlayers[i][0].setPainter(objectPainter);
                }
                fxSprites = ImageLoader.loadSprites(10241);
                fxPainter = ImageLoader.createPainter(10240);
                fxPainter.setSprites(fxSprites);
                if (sprites[12] == null) {
                    sprites[12] = new AnimationPlayer[100];
                }
                for (int i = 0; i < 100; i++) {
                    if (sprites[12][i] == null) {
                        sprites[12][i] = new AnimationPlayer();
                        sprites[12][i].setPainter(fxPainter);
                    }
                }
                return;
            // Frame 50 starts the round, loads the HUD and enters mode 27 so the weapon comes out.
            case 50:
                initRound();
                loadHudImages();
                weaponDrawn = true;
                startRecovery(27, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the sheets one stage needs. Stage 1 adds the entry door animation in sprites[11] and
     * stage 2 the exit door in sprites[13]. Stages 3 and 4 load the decor sheet for paintDecor,
     * and stage 4 loads the stair sheet used by placeObject.
     */
    public void loadStageAssets() {
        fontB = FontFactory.createFont(3, 16776960);
        if (stage == 1) {
            shadowSprites = ImageLoader.loadSprites(28675);
            shadowPainter = ImageLoader.createPainter(28673);
            shadowPainter.setSprites(shadowSprites);
            itemSprites = ImageLoader.loadSprites(7169);
            itemSheet = ImageLoader.createPainter(7168);
            itemSheet.setSprites(itemSprites);
            sprites0 = ImageLoader.loadSprites(9217);
            sheet0 = ImageLoader.createPainter(9216);
            sheet0.setSprites(sprites0);
            enterDoorSprites = ImageLoader.loadSprites(19457);
            enterDoorPainter = ImageLoader.createPainter(19456);
            enterDoorPainter.setSprites(enterDoorSprites);
            sprites[11] = new AnimationPlayer[1];
            sprites[11][0] = new AnimationPlayer();
            sprites[11][0].setPainter(enterDoorPainter);
            sprites[11][0].setFrame(0);
            sprites2 = ImageLoader.loadSprites(22529);
            sheet2 = ImageLoader.createPainter(22528);
            sheet2.setSprites(sprites2);
            return;
        }
        if (stage == 2) {
            sprites0 = ImageLoader.loadSprites(9217);
            sheet0 = ImageLoader.createPainter(9216);
            sheet0.setSprites(sprites0);
            sprites1 = ImageLoader.loadSprites(6145);
            sheet1 = ImageLoader.createPainter(6144);
            sheet1.setSprites(sprites1);
            exitDoorSprites = ImageLoader.loadSprites(29697);
            exitDoorPainter = ImageLoader.createPainter(29696);
            exitDoorPainter.setSprites(exitDoorSprites);
            sprites[13] = new AnimationPlayer[1];
            sprites[13][0] = new AnimationPlayer();
            sprites[13][0].setPainter(exitDoorPainter);
            sprites[13][0].setFrame(0);
            itemSprites = ImageLoader.loadSprites(7169);
            itemSheet = ImageLoader.createPainter(7168);
            itemSheet.setSprites(itemSprites);
            shadowSprites = ImageLoader.loadSprites(28674);
            shadowPainter = ImageLoader.createPainter(28672);
            shadowPainter.setSprites(shadowSprites);
            return;
        }
        if (stage == 3) {
            decorSprites = ImageLoader.loadSprites(14337);
            decorPainter = ImageLoader.createPainter(14336);
            decorPainter.setSprites(decorSprites);
            sprites1 = ImageLoader.loadSprites(6145);
            sheet1 = ImageLoader.createPainter(6144);
            sheet1.setSprites(sprites1);
            itemSprites = ImageLoader.loadSprites(7169);
            itemSheet = ImageLoader.createPainter(7168);
            itemSheet.setSprites(itemSprites);
            sprites4 = ImageLoader.loadSprites(16385);
            sheet4 = ImageLoader.createPainter(16384);
            sheet4.setSprites(sprites4);
            return;
        }
        if (stage == 4) {
            decorSprites = ImageLoader.loadSprites(14337);
            decorPainter = ImageLoader.createPainter(14336);
            decorPainter.setSprites(decorSprites);
            itemSprites = ImageLoader.loadSprites(7169);
            itemSheet = ImageLoader.createPainter(7168);
            itemSheet.setSprites(itemSprites);
            stairSprites = ImageLoader.loadSprites(13313);
            stairPainter = ImageLoader.createPainter(13312);
            stairPainter.setSprites(stairSprites);
            sprites5 = ImageLoader.loadSprites(25601);
            sheet5 = ImageLoader.createPainter(25600);
            sheet5.setSprites(sprites5);
            sprites6 = ImageLoader.loadSprites(24577);
            sheet6 = ImageLoader.createPainter(24576);
            sheet6.setSprites(sprites6);
            sprites3 = ImageLoader.loadSprites(11265);
            sheet3 = ImageLoader.createPainter(11264);
            sheet3.setSprites(sprites3);
        }
    }

    /**
     * Loads the three companion sheets and builds one animation per companion, starting on frame
     * 1. companionAnims is allocated once, and its rows are replaced on each load.
     */
    public void loadCompanions() {
        if (companionAnims == null) {
            companionAnims = new AnimationPlayer[3][];
        }
        obstacleSprites = new Sprite[3][];
        obstaclePainters = new Painter[3];
        for (int i = 0; i < 3; i++) {
            obstacleSprites[i] = ImageLoader.loadSprites(spriteIdsA[i]);
            obstaclePainters[i] = ImageLoader.createPainter(spriteIdsB[i]);
            obstaclePainters[i].setSprites(obstacleSprites[i]);
            companionAnims[i] = new AnimationPlayer[2];
            companionAnims[i][0] = new AnimationPlayer();
            companionAnims[i][0].setPainter(obstaclePainters[i]);
            companionAnims[i][0].setFrame(1);
        }
    }

    /**
     * Builds three effect animations that share one sheet.
     */
    public void loadEffects() {
        effectSprites = ImageLoader.loadSprites(23561);
        uiSprites = ImageLoader.createPainter(23556);
        uiSprites.setSprites(effectSprites);
        effectAnims = new AnimationPlayer[3];
        for (int i = 0; i < 3; i++) {
            effectAnims[i] = new AnimationPlayer();
            effectAnims[i].setPainter(uiSprites);
        }
    }

    /**
     * Appends a decor entry. Callers must keep decorCount below the list's row count, which is 50
     * after stage loading.
     */
    public void addDecor(int x, int y, int frame) {
        decorList[decorCount][2] = frame;
        decorList[decorCount][0] = x;
        decorList[decorCount][1] = y;
        decorCount++;
    }

    /**
     * Draws each decor entry at its world position shifted by the view.
     */
    public void paintDecor() {
        for (int i = 0; i < decorCount; i++) {
            decorPainter.drawFrame(graphics, decorList[i][2], decorList[i][0] - viewX, decorList[i][1] - viewY, 0);
        }
    }

    /**
     * Reads the application properties. LANGUAGES is read as a comma-terminated list: the count is
     * the number of commas, so en,es,ru, gives three codes and text after the last comma is not
     * read. A missing Demo or Mobile_Operators property throws on null, and the catch ends the
     * method, so later properties stay unread.
     */
    public void readAppProperties() {
        try {
            version = midlet.getAppProperty("MIDlet-Version");
            int commas = 0;
            languageProp = midlet.getAppProperty("LANGUAGES");
            languageList = languageProp;
            languageChars = languageList.toCharArray();
            for (int i = 0; i < languageChars.length; i++) {
                if (languageChars[i] == ',') {
                    commas++;
                }
            }
            languageCount = commas;
            if (languageCount > maxLanguages) {
                languageCount = maxLanguages;
            }
            languages = new String[languageCount];
            for (int i = 0; i < languageCount; i++) {
                // Each pass takes the text before the next comma and then drops it together with
                // the comma.
                int indexOf = languageList.indexOf(44, 0);
                languages[i] = languageList.substring(0, indexOf);
                languageList = languageList.substring(indexOf + 1);
            }
            // The link properties are resolved through resolveUrl and stay null when absent.
            if (midlet.getAppProperty("portalURL") != null) {
                portalURL = resolveUrl(midlet.getAppProperty("portalURL"));
            }
            if (midlet.getAppProperty("disneyURL") != null) {
                publisherURL = resolveUrl(midlet.getAppProperty("disneyURL"));
            }
            if (midlet.getAppProperty("communityURL") != null) {
                communityURL = resolveUrl(midlet.getAppProperty("communityURL"));
            }
            if (midlet.getAppProperty("rimURL") != null) {
                storeURL = resolveUrl(midlet.getAppProperty("rimURL"));
            }
            if (midlet.getAppProperty("Demo").equals("demo")) {
                isDemo = true;
            }
            if (midlet.getAppProperty("Mobile_Operators").equals("northamerica")) {
                operator = "northamerica";
                return;
            }
            if (midlet.getAppProperty("Mobile_Operators").equals("sprint")) {
                operator = "sprint";
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /** Resolves a "jad:" URL reference against the application properties. */
    private String resolveUrl(String value) {
        // A value without the jad: prefix is already the URL.
        if (!value.startsWith("jad:")) {
            return value;
        }
        String ref = value.substring("jad:".length());
        // After the prefix comes a key, optionally followed by a bar and non-blank text. With
        // jad:home|p?a=1 and the property home set to x y, the result is p?a=1&url=x+y. A result
        // longer than 128 characters returns the property value alone, and a missing key returns
        // null.
        int lastIndexOf = ref.lastIndexOf(124);
        if (lastIndexOf != -1 && ref.substring(lastIndexOf + 1).trim().length() != 0) {
            String key = ref.substring(0, lastIndexOf);
            String prefix = ref.substring(lastIndexOf + 1);
            String appProperty = midlet.getAppProperty(key);
            if (appProperty == null) {
                return null;
            }
            String url = new StringBuffer(String.valueOf(prefix)).append("&url=").append(urlEncode(appProperty)).toString();
            if (url.length() > 128) {
                return appProperty;
            }
            return url;
        }
        // With no text after the bar, or no bar at all, the property named by the key is returned
        // directly.
        String key = lastIndexOf == -1 ? ref : ref.substring(0, lastIndexOf);
        return midlet.getAppProperty(key);
    }

    /**
     * Form-encodes a value. Spaces become +, letters, digits, - _ and . stay as they are, and any
     * other character becomes % followed by its code in lower-case hex without padding, so /
     * becomes %2f.
     */
    private static String urlEncode(String value) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char charAt = value.charAt(i);
            if (charAt == ' ') {
                buffer.append("+");
            } else if (charAt >= '0' && charAt <= '9' || charAt >= 'A' && charAt <= 'Z'
                    || charAt >= 'a' && charAt <= 'z') {
                buffer.append(charAt);
            } else if (charAt != '-' && charAt != '_' && charAt != '.') {
                buffer.append("%");
                buffer.append(Integer.toString(charAt, 16));
            } else {
                buffer.append(charAt);
            }
        }
        return buffer.toString();
    }

    /**
     * Applies a language choice. It clears the demo info, stores the code, syncs the menu
     * settings, and reads the property demoURL__ plus the lower-case code. The URL is the text
     * after the first bar, or the whole value when there is none. An exception leaves the fields
     * as set so far.
     */
    public void selectLanguage(int index) {
        demoMessage = null;
        demoURL = null;
        demoLoaded = true;
        currentLang = languages[index];
        state.syncMenuState((byte) 0, 4);
        try {
            String key = new StringBuffer("demoURL__").append(languages[index].toLowerCase()).toString();
            demoMessage = getLocalizedText(98);
            if (midlet.getAppProperty(key) == null) {
                return;
            }
            demoURL = midlet.getAppProperty(key);
            demoURL = demoURL.substring(demoURL.indexOf(124) + 1, demoURL.length());
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Takes the first code before a comma; a missing property, or no comma, is caught and leaves
     * currentLang unchanged.
     */
    public void readDefaultLanguage() {
        try {
            languageProp = midlet.getAppProperty("LANGUAGES");
            int indexOf = languageProp.indexOf(44, 0);
            currentLang = languageProp.substring(0, indexOf);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the text and font for a code, clearing the old text first. Unknown codes get the same
     * resources as en.
     */
    public void setLanguage(String lang) {
        this.language = lang;
        langFont = null;
        clearText();
        if (this.language.equals("bp")) {
            loadTextResource(35846);
            langFont = ImageLoader.loadFont(35846);
        } else if (this.language.equals("en")) {
            loadTextResource(37895);
            langFont = ImageLoader.loadFont(37895);
        } else if (this.language.equals("es")) {
            loadTextResource(44038);
            langFont = ImageLoader.loadFont(44038);
        } else if (this.language.equals("ru")) {
            loadTextResource(45062);
            langFont = ImageLoader.loadFont(45062);
        } else {
            loadTextResource(37895);
            langFont = ImageLoader.loadFont(37895);
        }
        langFrame = 0;
        System.gc();
    }

    /**
     * Loads the three font sprite sheets for the language field, so setLanguage must run first, as
     * it does in both language screens.
     */
    public void loadFontSprites(String lang) {
        state.fontSprites[0] = null;
        state.fontSprites[1] = null;
        state.fontSprites[2] = null;
        if (language.equals("bp")) {
            state.fontSprites[0] = ImageLoader.loadSprites(35840);
            state.fontSprites[1] = ImageLoader.loadSprites(35841);
            state.fontSprites[2] = ImageLoader.loadSprites(35842);
            return;
        }
        if (language.equals("en")) {
            state.fontSprites[0] = ImageLoader.loadSprites(37888);
            state.fontSprites[1] = ImageLoader.loadSprites(37889);
            state.fontSprites[2] = ImageLoader.loadSprites(37890);
            return;
        }
        if (language.equals("es")) {
            state.fontSprites[0] = ImageLoader.loadSprites(44032);
            state.fontSprites[1] = ImageLoader.loadSprites(44033);
            state.fontSprites[2] = ImageLoader.loadSprites(44034);
            return;
        }
        if (language.equals("ru")) {
            state.fontSprites[0] = ImageLoader.loadSprites(45056);
            state.fontSprites[1] = ImageLoader.loadSprites(45057);
            state.fontSprites[2] = ImageLoader.loadSprites(45058);
            return;
        }
        state.fontSprites[0] = ImageLoader.loadSprites(37888);
        state.fontSprites[1] = ImageLoader.loadSprites(37889);
        state.fontSprites[2] = ImageLoader.loadSprites(37890);
    }

    /**
     * Errors, such as an index outside languages, are caught and leave the font sprites as they
     * stood at the failure.
     */
    public void loadLanguageFont(int index) {
        try {
            loadFontSprites(languages[index]);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Same demo lookup as selectLanguage, but uses the code as given, without lower-casing it.
     */
    public void loadDemoInfo(String lang) {
        demoMessage = null;
        demoURL = null;
        try {
            String key = new StringBuffer("demoURL__").append(lang).toString();
            demoMessage = getLocalizedText(98);
            if (midlet.getAppProperty(key) == null) {
                return;
            }
            demoURL = midlet.getAppProperty(key);
            demoURL = demoURL.substring(demoURL.indexOf(124) + 1, demoURL.length());
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reallocates the pickup storage with 101 rows and marks each row's x as -1.
     */
    public void clearItems() {
        itemCount = 0;
        itemData = null;
        itemData = new short[101][10];
        for (short i = 0; i < 101; i++) {
            itemData[i][0] = -1;
        }
    }

    /**
     * Appends one pickup row at itemCount, in the layout described on itemData; the collected flag
     * starts at 0.
     */
    public void addPickup(int x, int y, byte unused, short kind, short anim, byte active, short pickedAnim, byte visible, byte layer, byte value) {
        itemData[itemCount][0] = (short) x;
        itemData[itemCount][1] = (short) y;
        itemData[itemCount][2] = 0;
        itemData[itemCount][3] = kind;
        itemData[itemCount][4] = anim;
        itemData[itemCount][5] = active;
        itemData[itemCount][6] = pickedAnim;
        itemData[itemCount][7] = visible;
        itemData[itemCount][8] = layer;
        itemData[itemCount][9] = value;
        itemCount++;
    }

    /**
     * Paints the pickups near the player and applies collection.
     */
    public void updateItems() {
        if (itemCount <= 0) {
            return;
        }
        // Pickups within 340 of the player, as measured by world.distance, are marked visible,
        // starting from the last index.
        for (int i = itemCount - 1; i >= 0; i--) {
            if (world.distance(itemData[i][0], itemData[i][1], playerX >> 8, playerY >> 8) <= 340) {
                world.markItemVisible(i);
            }
        }
        for (int i = 0; i < world.visibleItemCount; i++) {
            int index = world.visibleItems[i];
            short kind = itemData[index][3];
            short x = itemData[index][0];
            short y = itemData[index][1];
            short active = itemData[index][5];
            short layer = itemData[index][8];
            itemBoxes[index][0].x = 0;
            itemBoxes[index][0].y = 0;
            // A pickup whose animation is -1 is gone and is skipped. Those on layer 0 rebuild
            // their box, paint and animate, except that kind 0 is not painted but still collides.
            if (itemData[index][4] != -1) {
                if (layer == 0) {
                    sprites[10][index].collectBounds(itemBoxes[index], 0);
                    itemBoxes[index][0].x += x;
                    itemBoxes[index][0].y += y;
                    sprites[10][index].setX(x - viewX);
                    sprites[10][index].setY(y - viewY);
                    sprites[10][index].setFlip(0);
                    if (kind != 0) {
                        sprites[10][index].paint(graphics);
                    }
                    sprites[10][index].advance(elapsed);
                }
                if (active == 1) {
                    switch (kind) {
                        case 0:
                        case 1:
                        case 2:
                            // Collection needs the boxes to overlap, the pickup to be uncollected
                            // and the player to be in mode 0, 1, 3 or 22.
                            if (itemBoxes[index][0].intersects(world.playerBox[0]) && itemData[index][2] == 0 && (playerMode == 0 || playerMode == 1 || playerMode == 3 || playerMode == 22)) {
                                itemData[index][7] = 0;
                                if (itemData[index][2] == 0) {
                                    if (kind != 1) {
                                        itemData[index][2] = 1;
                                    }
                                    // Kind 0 syncs the record and the game state and clears
                                    // stageCleared.
                                    if (kind == 0) {
                                        stageCleared = false;
                                        state.syncRecord((byte) 0, 0, 2);
                                        state.syncGameState((byte) 0, 1, 2);
                                        break;
                                    }
                                    // Kind 1 heals by its value up to the cap and then disappears;
                                    // at full health it stays in place. With 90 health, a value of
                                    // 20 and a cap of 100, health becomes 100.
                                    if (kind == 1) {
                                        int max;
                                        if (hasExtraItem) {
                                            max = 150;
                                        } else {
                                            max = 100;
                                        }
                                        if (health < max) {
                                            health += itemData[index][9];
                                            if (hasExtraItem) {
                                                if (health > 150) {
                                                    health = 150;
                                                }
                                            } else if (health > 100) {
                                                health = 100;
                                            }
                                            sprites[10][index].setFrame(itemData[index][6]);
                                            itemData[index][2] = 1;
                                            itemData[index][4] = -1;
                                        }
                                        break;
                                    }
                                    // Kind 2 adds its value to coins and plays its collected
                                    // frame; it is removed once that animation has run 800.
                                    if (kind == 2) {
                                        coins += itemData[index][9];
                                        sprites[10][index].setFrame(itemData[index][6]);
                                        itemData[index][2] = 1;
                                    }
                                }
                                break;
                            }
                            if (kind == 2 && itemData[index][2] == 1 && sprites[10][index].getElapsedOffset() >= 800) {
                                itemData[index][4] = -1;
                                break;
                            }
                            // Out of contact, the visible flag is set back to 1.
                            itemData[index][7] = 1;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps only the tile image id and the tile size.
     */
    public void setMapInfo(int unusedA, int unusedB, int imageId, int tileW, int tileH, int unusedC, int unusedD) {
        this.mapImageId = imageId;
        this.tileWidth = tileW;
        this.tileHeight = tileH;
    }

    /**
     * With mapReady 1, creates a 240 by 320 tile map view and sets the map's pixel size: 60
     * columns of 16 pixels is 960.
     */
    public void setMapSize(int cols, int rows) {
        this.mapCols = cols;
        this.mapRows = rows;
        if (mapReady == 1) {
            tileMap = TileMap.create(240, 320);
            tileMap.init(cols, rows, ImageLoader.getImage(mapImageId), tileWidth, tileHeight);
            mapWidth = cols * tileWidth;
            mapHeight = rows * tileHeight;
            tileMap.configure(700, false);
        }
    }

    public void setTile(int col, int row, int tile) {
        if (mapReady == 1) {
            tileMap.setTile(col, row, tile);
        }
    }

    /**
     * During map load, enemy object types add to entityCount, and type 25 stores the number of
     * start points.
     */
    public void countObject(int type, int count) {
        if (mapReady == 0) {
            return;
        }
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 18:
            case 19:
            case 36:
            case 37:
            case 38:
            case 39:
            case 41:
            case 42:
            case 43:
            case 44:
                entityCount += count;
                break;
            case 25:
                startCount = (byte) count;
                return;
            default:
                break;
        }
    }

    public void addMapObject(MapObject object, int x, int y, int flags) {
        tileMap.addObject(object, x, y, flags);
    }

    public void addBackgroundObject(MapObject object, int x, int y, int flags) {}

    /**
     * Turns one map object into game data. Enemy types get a 25-field record whose extra values
     * come from the map stream through readBits in a fixed order. Other types create pickups, tile
     * map objects or decor, or set positions.
     */
    public void placeObject(int type, int x, int y) {
        if (mapReady == 0) {
            // At mapReady 0, only the shadow types 20 and 21 are handled.
            switch (type) {
                case 20:
                    addBackgroundObject(shadowPainter.getObject(0), x, y, 0);
                    break;
                case 21:
                    addBackgroundObject(shadowPainter.getObject(1), x, y, 0);
                    break;
                default:
                    break;
            }
        }
        if (mapReady == 1) {
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 18:
                case 19:
                case 36:
                case 37:
                case 38:
                case 39:
                case 41:
                case 42:
                case 43:
                case 44:
                    // Types pair up by enemy kind: 0/1, 2/3, 18/19, 36/37, 38/39, 41/42 and 43/44
                    // each set fields 0 and 1, and field 2 takes that kind's next index.
                    world.entities[entityIndex] = new short[25];
                    if (type == 43 || type == 44) {
                        world.entities[entityIndex][1] = 8;
                        world.entities[entityIndex][2] = (short) count6;
                        count6++;
                        world.entities[entityIndex][0] = 6;
                    }
                    if (type == 41 || type == 42) {
                        world.entities[entityIndex][1] = 7;
                        world.entities[entityIndex][2] = (short) count5;
                        count5++;
                        world.entities[entityIndex][0] = 5;
                    }
                    if (type == 0 || type == 1) {
                        world.entities[entityIndex][1] = 2;
                        world.entities[entityIndex][2] = (short) count2;
                        count2++;
                        world.entities[entityIndex][0] = 2;
                    }
                    if (type == 2 || type == 3) {
                        world.entities[entityIndex][1] = 3;
                        world.entities[entityIndex][2] = (short) count0;
                        count0++;
                        world.entities[entityIndex][0] = 0;
                    }
                    if (type == 18 || type == 19) {
                        world.entities[entityIndex][1] = 4;
                        world.entities[entityIndex][2] = (short) count3;
                        count3++;
                        world.entities[entityIndex][0] = 3;
                    }
                    if (type == 36 || type == 37) {
                        world.entities[entityIndex][1] = 5;
                        world.entities[entityIndex][2] = (short) count1;
                        count1++;
                        world.entities[entityIndex][0] = 1;
                    }
                    if (type == 38 || type == 39) {
                        world.entities[entityIndex][1] = 6;
                        world.entities[entityIndex][2] = (short) count4;
                        count4++;
                        world.entities[entityIndex][0] = 4;
                    }
                    // The readBits order below must match the map data layout, or every later
                    // field shifts.
                    world.entities[entityIndex][4] = (short) x;
                    world.entities[entityIndex][5] = (short) y;
                    world.entities[entityIndex][7] = (short) readBits(16);
                    world.entities[entityIndex][13] = (short) readBits(16);
                    world.entities[entityIndex][14] = (short) readBits(16);
                    world.entities[entityIndex][10] = (short) readBits(16);
                    // When field 10 is 1, the bounds are stored as x minus and x plus a tile
                    // count. With x 320 and reads of 4 and 6 on 16 pixel tiles, they are 256 and
                    // 416, and field 6 is 1.
                    if (world.entities[entityIndex][10] == 1) {
                        world.entities[entityIndex][11] = (short) (x - readBits(16) * tileWidth);
                        world.entities[entityIndex][12] = (short) (x + readBits(16) * tileWidth);
                        world.entities[entityIndex][6] = 1;
                    } else {
                        world.entities[entityIndex][11] = (short) readBits(16);
                        world.entities[entityIndex][12] = (short) readBits(16);
                        world.entities[entityIndex][6] = 0;
                    }
                    // Field 15 is 0 for the first type of each pair and 1 for the second, and
                    // field 20 keeps a copy of it.
                    if (type != 0 && type != 2 && type != 18 && type != 36 && type != 38 && type != 41 && type != 43) {
                        if (type == 1 || type == 3 || type == 19 || type == 37 || type == 39 || type == 42 || type == 44) {
                            world.entities[entityIndex][15] = 1;
                        }
                    } else {
                        world.entities[entityIndex][15] = 0;
                    }
                    world.entities[entityIndex][16] = (short) readBits(16);
                    world.entities[entityIndex][3] = (short) readBits(16);
                    world.entities[entityIndex][8] = (short) readBits(16);
                    world.entities[entityIndex][9] = (short) readBits(16);
                    // Fields 18 and 19 keep the placement position.
                    world.entities[entityIndex][18] = (short) x;
                    world.entities[entityIndex][19] = (short) y;
                    world.entities[entityIndex][20] = world.entities[entityIndex][15];
                    world.entities[entityIndex][22] = 0;
                    world.entities[entityIndex][21] = (short) readBits(16);
                    world.entities[entityIndex][17] = (short) readBits(16);
                    world.entities[entityIndex][23] = -1;
                    world.entities[entityIndex][24] = 0;
                    entityIndex++;
                    return;
                case 5:
                    // Type 5 places a kind 1 healing pickup with its value read from the stream.
                    addPickup(x, y, (byte) 0, (short) 1, (short) 4, (byte) 1, (short) 2, (byte) 1, (byte) 0,
                            (byte) readBits(16));
                    return;
                case 6:
                    addMapObject(stairPainter.getObject(2), x, y, 0);
                    return;
                case 7:
                    addMapObject(stairPainter.getObject(3), x, y, 0);
                    return;
                case 8:
                    addMapObject(stairPainter.getObject(4), x, y, 0);
                    return;
                case 9:
                    this.bossRoomX = x;
                    this.bossRoomY = y;
                    return;
                case 10:
                    // Types 10 and 11 set the player's start facing left and right, with the
                    // camera offsets set directly so that play starts without easing.
                    playerX = x << 8;
                    playerY = y << 8;
                    playerState = 0;
                    facing = playerState;
                    curDeltaX = (short) MoveTable.MOVE_PARAMS[facing][4];
                    curDeltaY = (short) MoveTable.MOVE_PARAMS[facing][5];
                    playerMode = 0;
                    return;
                case 11:
                    playerX = x << 8;
                    playerY = y << 8;
                    playerState = 1;
                    facing = playerState;
                    curDeltaX = (short) MoveTable.MOVE_PARAMS[facing][4];
                    curDeltaY = (short) MoveTable.MOVE_PARAMS[facing][5];
                    playerMode = 0;
                    return;
                case 12:
                    addDecor(x, y, 0);
                    return;
                case 13:
                    addDecor(x, y, 1);
                    return;
                case 14:
                    addDecor(x, y, 2);
                    return;
                case 15:
                    addMapObject(stairPainter.getObject(0), x, y, 0);
                    return;
                case 16:
                    addMapObject(stairPainter.getObject(1), x, y, 0);
                    return;
                case 17:
                    stageEndX = x;
                    stageEndY = y;
                    break;
                case 20:
                    addMapObject(shadowPainter.getObject(0), x, y, 0);
                    return;
                case 21:
                    addMapObject(shadowPainter.getObject(1), x, y, 0);
                    return;
                case 22:
                    world.spawnX = x;
                    world.spawnY = y;
                    return;
                case 23:
                    stopX = x;
                    return;
                case 24:
                    // Type 24 places a kind 2 coin pickup with its value read from the stream.
                    addPickup(x, y, (byte) 0, (short) 2, (short) 5, (byte) 1, (short) 3, (byte) 1, (byte) 0,
                            (byte) readBits(16));
                    return;
                case 25: {
                    // Type 25 reads a flag and then a row; the row must be below 12, the size of
                    // startTable.
                    int flag = readBits(16);
                    int row = readBits(16);
                    startTable[row][0] = (short) x;
                    startTable[row][1] = (short) y;
                    startTable[row][2] = (short) flag;
                    return;
                }
                case 26:
                    // Type 26 places a kind 0 pickup with no value.
                    addPickup(x, y, (byte) 0, (short) 0, (short) 6, (byte) 1, (short) -1, (byte) 1, (byte) 0, (byte) -1);
                    return;
                case 28:
                    addMapObject(shadowPainter.getObject(0), x, y, 0);
                    return;
                case 29:
                    enterDoorX = x;
                    enterDoorY = y;
                    return;
                case 30:
                    return;
                case 31:
                    exitDoorX = x;
                    exitDoorY = y;
                    return;
                case 32:
                    return;
                default:
                    break;
            }
        }
    }
}

/*
 * Draws and drives the game's menu-side screens: front-end and pause menus, help and text pages,
 * the unit grid, deploy and shop screens, multi-tap name entry and a few billing status pages. It
 * also loads and saves progress, settings, coins and profile through the record store. The integer
 * SCREEN selects what is drawn. changeScreen applies each screen's setup, such as the soft-key
 * layout through mapKey and the cursor and selection resets, and the draw methods read SCREEN to
 * pick backgrounds, row heights and icons. Nearly all text goes through drawWrappedText or
 * drawTextLine, which switch game's font set and refresh the static lineHeight; drawWrappedText
 * also clamps the shared selectedIndex, which it uses as its scroll position. The sync methods
 * share BaseCanvas's static stream, cursor and buffer: a load opens a record and reads fields in a
 * fixed order, and a save fills a fresh buffer in that order and hands it to game.saveBlock.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public class MenuScreen implements GameConstants, MoveTable
{

	GameView game;
	/**
	 * Current screen id. changeScreen applies the setup for the new value, and clearBackground,
	 * drawMenuOption, drawWrappedText and the sync methods all branch on it.
	 */
	public int SCREEN = 1;
	public Image backgroundImage;
	public boolean soundEnabled = true;
	/**
	 * Three glyph sprite sets, chosen by the fontSet argument (0, 1 or 2) of drawWrappedText and
	 * drawTextLine.
	 */
	public Sprite fontSprites[][] = new Sprite[3][];
	public Sprite menuSprites[];
	Painter painter;

	/**
	 * When this is zero or more, mapKey clears both soft-key icons before it applies a layout.
	 */
	int heldKey = -1;
	String keyLabel = "";
	String keyHint = "";
	/**
	 * Soft-key icon indices set by mapKey; -1 means no icon on that side.
	 */
	int leftIcon = -1;
	int rightIcon = -1;
	/**
	 * Set when a game is saved and restored on load. The main menu uses it to choose between label
	 * and icon sets that differ by one.
	 */
	boolean hasSavedGame = false;
	public int hintTextId = -1;
	public boolean isPaused;
	/**
	 * Text id shown by drawMessage. On stage 1, message 167 chains to 168.
	 */
	int messageId = -1;
	boolean messageNew = false;
	/**
	 * drawMessage only reads this; once it reaches 100, the message stops counting as new.
	 */
	int messageTimer = -1;
	int frameCounter;
	String languageNames[] = new String[19];
	int scrollOffset = 0;
	/**
	 * Current option in a menu. changeScreen resets it to 0, except on screens 4, 23, 14 and 39,
	 * which keep it between visits.
	 */
	byte selectedOption = 0;
	public int animFrame = 0;
	byte savedOption;
	boolean isLoaded = false;
	int lastPauseOption = 0;
	/**
	 * Static text metrics shared by all instances; every drawTextLine and drawWrappedText call
	 * resets lineHeight from game's baseline.
	 */
	static int lastCharWidth;
	static int textBaseline;
	public static int lineHeight;
	/**
	 * Shared index. The language list uses it as the selected row, drawWrappedText uses it as the
	 * first visible line and clamps it, and prevIndex and nextIndex compute steps from it.
	 */
	public int selectedIndex = 0;
	/**
	 * Passed to game.drawText as the anchor; drawWrappedText sets it to 65, 20 or 17 for each
	 * line.
	 */
	int lineSpacing = 20;
	int textX = 10;
	/**
	 * Pixel step between wrapped lines, chosen per font set and screen in drawWrappedText.
	 */
	int rowHeight = 18;
	int cursorPos = 0;
	int COLOR = 0;
	/**
	 * Index of the last wrapped line from the latest drawWrappedText call, or -1 before any call.
	 */
	int maxLine = -1;
	int tileSize = 8;

	/**
	 * 0 browses tabs, with arrows beside the title; 1 shows the selected unit's details, with a
	 * blinking cursor on the grid.
	 */
	int menuMode;
	/**
	 * Tab 0 reads weaponStates, tab 1 companionStates and tab 2 gearStates in drawUnitGrid.
	 */
	int tabIndex;
	int spareIndex;
	int selectedSlot;
	int slotCount;
	int cellCount;
	int cellFlag;
	int slotIndex;
	/**
	 * Horizontal scroll of the three deploy rows, counted in 47-pixel cells; screen 38's setup
	 * sets all three to 0.
	 */
	int rowScroll[] =
	{ 0, 0, 0 };
	/**
	 * Number of weaponOrder entries drawn on the deploy screen; initUnitSlots raises it to 5.
	 */
	int ownedWeapons = 1;

	int ownedCompanions;
	int ownedGear;

	/**
	 * Column 0 of each row is the unit's state. State 0 draws a per-language overlay on the grid
	 * cell and gives layout 2 on screen 37, any other value gives layout 6, and state 2 draws the
	 * deploy-row marker. All three columns are saved and loaded.
	 */
	int weaponStates[][] =
	{
	{ 0, 0, 0 },
	{ 0, 0, 0 },
	{ 0, 0, 0 },
	{ 0, 0, 0 },
	{ 0, 0, 0 } };

	int companionStates[][] =
	{
	{ 0, 0, 0 },
	{ 0, 0, 0 },
	{ 0, 0, 0 } };

	int gearStates[][] =
	{
	{ 0, 0, 0 },
	{ 0, 0, 0 } };

	/**
	 * initUnitSlots gives this weapon's row state 2.
	 */
	int equippedWeapon = 0;

	/**
	 * -1 when no companion is set; it is saved with the game state.
	 */
	int deployedCompanion = -1;

	/**
	 * Display order on the deploy rows: entry k holds the unit index drawn in cell k. Only the
	 * first four companionOrder entries are saved and loaded.
	 */
	int weaponOrder[] =
	{ 0, 0, 0, 0, 0 };

	int companionOrder[] =
	{ 0, 0, 0, 0, 0 };

	int gearOrder[] =
	{ 0, 0 };

	boolean isLocked;
	boolean openedFromPause;
	boolean openedFromMenu;
	boolean isUnlockedAll;
	int tabKind;
	int tabCount;
	boolean weaponEquipped = true;
	boolean showTitle = true;
	int score;
	int savedStats[] = new int[5];
	/**
	 * Copy of the equipment taken when screens 37 and 38 open.
	 */
	int savedWeapon = 0;
	int savedCompanion = -1;
	/**
	 * Blink counter that wraps from 101 back to 0. The cursor shows while (animTick >> 2) is even,
	 * which gives four draws on and four off.
	 */
	public int animTick;
	boolean hasSeenTip;
	int rowSelection = 0;
	int prevRow = 0;
	boolean hasFlag;
	/**
	 * Coins needed on the buy-confirm screen; below it, text 153 is shown instead of 152.
	 */
	int costThreshold = 50;
	boolean returnToShop;
	boolean weaponSlotFree;
	boolean companionSlotFree;
	int companionCount;
	int savedTab;
	boolean costPaid;
	int purchasedAmount;

	public int getWidth()
	{
		return game.getScreenWidth();
	}

	public int getHeight()
	{
		return game.getScreenHeight();
	}

	/**
	 * Ten dashes mark an empty name, and handleNameInput treats a buffer equal to that as invalid.
	 */
	public String playerNameA = "----------";
	public String playerNameB = "----------";
	public String activeName = "----------";
	public String playerNameD = "----------";

	int lastNameIndex;
	int lastIndexB = 0;
	boolean isNameValid;
	boolean isKeyHeld;
	/**
	 * Cursor position in the buffer handleNameInput is editing, copied from cursorA or cursorB.
	 */
	int cursorIndex = 0;
	/**
	 * Last visible column. When the cursor reaches it, handleNameInput grows the buffer by one
	 * dash and drawNameEntryScreen scrolls.
	 */
	int maxNameLength = 9;
	/**
	 * Index of the first '-' (the first empty slot) in the edited row, recomputed at the end of
	 * handleNameInput.
	 */
	int separatorIndex = 0;
	int blinkCount = 0;
	boolean isMessageShown = false;
	int messageTick = 0;
	/**
	 * Number of frames a drawInputHints message stays on screen.
	 */
	int messageDuration = 20;
	/**
	 * Row being edited: rows 0 and 1 have buffers, and the Up and Down keys move it up to
	 * maxNameTab.
	 */
	int nameTab;
	int maxNameTab = 3;
	int lastKey = -1;
	int lastKeyB = -1;

	String pendingLabel = "";
	String emptySlotLabel = " Empty ";
	String slotLabelsA[] = { emptySlotLabel, emptySlotLabel, emptySlotLabel };

	String slotLabelsB[] = { emptySlotLabel, emptySlotLabel, emptySlotLabel };

	public int bestA = 0;
	public int bestB = 0;
	/**
	 * Blink counters for the two rows, cycling from 0 to 31. The cursor glyph is drawn while bit 2
	 * is clear.
	 */
	public int blinkA = 0;
	public int blinkB = 0;
	public int cursorA;
	public int repeatCount;
	public int cursorB;
	// multi-tap character table, indexed by key digit and press count
	public String charTable = "_00001111ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9*@#$+%&()";
	/**
	 * Editable buffers for rows 0 and 1. Both must exist before handleNameInput or
	 * drawNameEntryScreen runs, since those methods read them directly.
	 */
	public StringBuffer nameBufferA;
	public StringBuffer nameBufferB;

	/**
	 * Copy of row 1 in which characters are replaced by '*', rebuilt on each handleNameInput call
	 * while row 1 is active.
	 */
	public StringBuffer maskedBuffer;

	public byte inputMode = 0;
	/**
	 * Idle frames since the last digit key. At 20 or less, the same digit still cycles; at 20, the
	 * cursor moves on.
	 */
	byte holdCount = 0;
	/**
	 * Digit of the previous key press, compared against the next one to decide whether to cycle or
	 * start fresh.
	 */
	byte lastDigit = -1;
	byte cycleIndex = 0;
	String inputLabelA = "";
	String inputLabelB = "";
	String textA = "";
	String textB = "";
	public String statusText = "";
	public byte statusCode = 0;
	String softLeftLabel;
	String softRightLabel;
	String helpLeftLabel;
	String helpRightLabel;

	public MenuScreen(GameView g)
	{
		game = g;
	}

	// Selects the soft key layout for the given mode
	void mapKey(int layout)
	{
		// A held key clears both icons first. Layouts 0 to 16 each set both icons; any other value
		// leaves the icons as they are after this step.
		if (heldKey >= 0)
		{
			resetKeyState();
		}
		// Layout 13 hides both icons. Layouts 0, 6 and 16 show only a right icon, and layouts 1,
		// 4, 11 and 15 only a left one.
		if (layout == 13)
		{
			leftIcon = -1;
			rightIcon = -1;
			return;
		}
		if (layout == 0)
		{
			leftIcon = -1;
			rightIcon = 3;
			return;
		}
		if (layout == 1)
		{
			leftIcon = 0;
			rightIcon = -1;
			return;
		}
		if (layout == 2)
		{
			leftIcon = 0;
			rightIcon = 1;
			return;
		}
		if (layout == 3)
		{
			leftIcon = 0;
			rightIcon = 2;
			return;
		}
		if (layout == 4)
		{
			leftIcon = 0;
			rightIcon = -1;
			return;
		}
		if (layout == 7)
		{
			leftIcon = 0;
			rightIcon = 1;
			return;
		}
		if (layout == 5)
		{
			leftIcon = 0;
			rightIcon = 1;
			return;
		}
		if (layout == 6)
		{
			leftIcon = -1;
			rightIcon = 1;
			return;
		}
		if (layout == 8)
		{
			leftIcon = 0;
			rightIcon = 2;
			return;
		}
		if (layout == 9)
		{
			leftIcon = 0;
			rightIcon = 1;
			return;
		}
		if (layout == 10)
		{
			leftIcon = 0;
			rightIcon = 2;
			return;
		}
		if (layout == 11)
		{
			leftIcon = 0;
			rightIcon = -1;
			return;
		}
		if (layout == 12)
		{
			leftIcon = 0;
			rightIcon = 3;
			return;
		}
		if (layout == 14)
		{
			leftIcon = 0;
			rightIcon = 3;
			return;
		}
		if (layout == 15)
		{
			leftIcon = 0;
			rightIcon = -1;
			return;
		}
		if (layout == 16)
		{
			leftIcon = -1;
			rightIcon = 1;
		}
	}

	/**
	 * Hides both soft-key icons; heldKey itself is left unchanged.
	 */
	void resetKeyState()
	{
		leftIcon = -1;
		rightIcon = -1;
	}

	/**
	 * With load 1, reads the player position, stage flags and the item and entity tables from the
	 * given record; with load 0, writes them to it.
	 */
	public void syncRecord(byte load, int record, int unused)
	{
		if (load == 1)
		{
			// Reads use BaseCanvas's static stream and read position, so two loads must not
			// interleave.
			BaseCanvas.inStream = game.openStream(record);
			BaseCanvas.readPos = 0;
			if (BaseCanvas.inStream != null)
			{
				// Positions are held with 8 fractional bits and stored shifted right by 8. For
				// example, 5130 is saved as 20 and loads back as 5120, so the low 8 bits are lost.
				game.playerX = BaseCanvas.readShort() << 8;
				game.playerY = BaseCanvas.readShort() << 8;
				game.stage = BaseCanvas.readByte();
				hasSavedGame = BaseCanvas.readBool();
				game.world.firstRound = BaseCanvas.readBool();
				game.stageKind = BaseCanvas.readByte();
				// Nine values per item and eighteen per entity, read in the order the save branch
				// writes them. The stream carries no field tags, so the two loops must change
				// together.
				for (int i1 = 0; i1 < game.itemCount; i1++)
				{
					game.itemData[i1][0] = BaseCanvas.readShort();
					game.itemData[i1][1] = BaseCanvas.readShort();
					game.itemData[i1][2] = BaseCanvas.readSignedByte();
					game.itemData[i1][3] = BaseCanvas.readSignedByte();
					game.itemData[i1][4] = BaseCanvas.readSignedByte();
					game.itemData[i1][5] = BaseCanvas.readSignedByte();
					game.itemData[i1][6] = BaseCanvas.readSignedByte();
					game.itemData[i1][7] = BaseCanvas.readSignedByte();
					game.itemData[i1][8] = BaseCanvas.readSignedByte();
				}
				for (int j1 = 0; j1 < game.entityCount; j1++)
				{
					game.world.entities[j1][0] = BaseCanvas.readSignedByte();
					game.world.entities[j1][1] = BaseCanvas.readSignedByte();
					game.world.entities[j1][2] = BaseCanvas.readSignedByte();
					game.world.entities[j1][3] = BaseCanvas.readSignedByte();
					game.world.entities[j1][6] = BaseCanvas.readSignedByte();
					game.world.entities[j1][8] = BaseCanvas.readSignedByte();
					game.world.entities[j1][9] = BaseCanvas.readSignedByte();
					game.world.entities[j1][10] = BaseCanvas.readSignedByte();
					game.world.entities[j1][14] = BaseCanvas.readSignedByte();
					game.world.entities[j1][11] = BaseCanvas.readShort();
					game.world.entities[j1][12] = BaseCanvas.readShort();
					game.world.entities[j1][13] = BaseCanvas.readSignedByte();
					// Entity column 14 is read a second time here, so this value replaces the
					// earlier one; the save branch likewise writes column 14 twice.
					game.world.entities[j1][14] = BaseCanvas.readSignedByte();
					game.world.entities[j1][15] = BaseCanvas.readSignedByte();
					game.world.entities[j1][16] = BaseCanvas.readSignedByte();
					game.world.entities[j1][17] = BaseCanvas.readSignedByte();
					game.world.entities[j1][21] = BaseCanvas.readSignedByte();
					game.world.entities[j1][22] = BaseCanvas.readSignedByte();
				}
				return;
			}
			// No record: a fresh game starts at stage 1 with 100 coins, weapon 0, no companion and
			// no saved game reported to the menu.
			game.stageKind = 0;
			hasSavedGame = false;
			game.stage = 1;
			game.world.firstRound = true;
			game.stage = 1;
			game.stageCleared = true;
			game.coins = 100;
			equippedWeapon = 0;
			deployedCompanion = -1;
			score = 0;
			hasFlag = false;
			return;
		}

		if (load == 0)
		{
			// Set before serializing so the stored flag reads back as true.
			hasSavedGame = true;

			// A new 1024-byte buffer for each save; it is released right after saveBlock.
			BaseCanvas.outBuffer = new byte[1024];
			BaseCanvas.writePos = 0;

			BaseCanvas.writeShort(game.playerX >> 8);
			BaseCanvas.writeShort(game.playerY >> 8);
			BaseCanvas.writeInt(game.stage);
			BaseCanvas.writeBool(hasSavedGame);
			BaseCanvas.writeBool(game.world.firstRound);
			BaseCanvas.writeInt(game.stageKind);

			for (int k1 = 0; k1 < game.itemCount; k1++)
			{
				BaseCanvas.writeShort(game.itemData[k1][0]);
				BaseCanvas.writeShort(game.itemData[k1][1]);
				BaseCanvas.writeByte(game.itemData[k1][2]);
				BaseCanvas.writeByte(game.itemData[k1][3]);
				BaseCanvas.writeByte(game.itemData[k1][4]);
				BaseCanvas.writeByte(game.itemData[k1][5]);
				BaseCanvas.writeByte(game.itemData[k1][6]);
				BaseCanvas.writeByte(game.itemData[k1][7]);
				BaseCanvas.writeByte(game.itemData[k1][8]);
			}

			for (int l1 = 0; l1 < game.entityCount; l1++)
			{
				BaseCanvas.writeByte(game.world.entities[l1][0]);
				BaseCanvas.writeByte(game.world.entities[l1][1]);
				BaseCanvas.writeByte(game.world.entities[l1][2]);
				BaseCanvas.writeByte(game.world.entities[l1][3]);
				BaseCanvas.writeByte(game.world.entities[l1][6]);
				BaseCanvas.writeByte(game.world.entities[l1][8]);
				BaseCanvas.writeByte(game.world.entities[l1][9]);
				BaseCanvas.writeByte(game.world.entities[l1][10]);
				BaseCanvas.writeByte(game.world.entities[l1][14]);
				BaseCanvas.writeShort(game.world.entities[l1][11]);
				BaseCanvas.writeShort(game.world.entities[l1][12]);
				BaseCanvas.writeByte(game.world.entities[l1][13]);
				BaseCanvas.writeByte(game.world.entities[l1][14]);
				BaseCanvas.writeByte(game.world.entities[l1][15]);
				BaseCanvas.writeByte(game.world.entities[l1][16]);
				BaseCanvas.writeByte(game.world.entities[l1][17]);
				BaseCanvas.writeByte(game.world.entities[l1][21]);
				BaseCanvas.writeByte(game.world.entities[l1][22]);
			}

			game.saveBlock(record, BaseCanvas.outBuffer);
			BaseCanvas.outBuffer = null;
		}
	}

	/**
	 * Saves and loads the language code, demo flag, music and sound settings. When a load can't
	 * open the record, the current values stay.
	 */
	public void syncMenuState(byte load, int record)
	{
		if (load == 1)
		{
			BaseCanvas.inStream = game.openStream(record);
			BaseCanvas.readPos = 0;
			if (BaseCanvas.inStream != null)
			{
				// The string comes first, so the three flags after it depend on the string's
				// stored length.
				game.currentLang = BaseCanvas.readString();
				game.demoLoaded = BaseCanvas.readBool();
				game.musicOn = BaseCanvas.readBool();
				soundEnabled = BaseCanvas.readBool();
			}
		}
		else if (load == 0)
		{
			BaseCanvas.outBuffer = new byte[512];
			BaseCanvas.writePos = 0;
			BaseCanvas.writeString(game.currentLang);
			BaseCanvas.writeBool(game.demoLoaded);
			BaseCanvas.writeBool(game.musicOn);
			BaseCanvas.writeBool(soundEnabled);

			game.saveBlock(record, BaseCanvas.outBuffer);
			BaseCanvas.outBuffer = null;
		}
	}

	/**
	 * Saves and loads equipment, score, ownership counts and the three unit state tables and
	 * display orders, then the coins through syncMoney.
	 */
	public void syncGameState(byte load, int record, int unused)
	{
		if (load == 1)
		{
			BaseCanvas.inStream = game.openStream(record);
			BaseCanvas.readPos = 0;
			if (BaseCanvas.inStream != null)
			{
				equippedWeapon = BaseCanvas.readShort();
				deployedCompanion = BaseCanvas.readShort();
				score = BaseCanvas.readShort();
				hasFlag = BaseCanvas.readBool();
				ownedCompanions = BaseCanvas.readShort();
				ownedWeapons = BaseCanvas.readShort();
				ownedGear = BaseCanvas.readShort();
				game.hasExtraItem = BaseCanvas.readBool();
				isUnlockedAll = BaseCanvas.readBool();
				// Fixed sizes: 5x3 weapon states, 3x3 companion states and 2x3 gear states, then 5
				// weapon, 4 companion and 2 gear order entries. The fifth companionOrder slot
				// keeps its in-memory value.
				for (int l = 0; l < 5; l++)
				{
					for (int j1 = 0; j1 < 3; j1++)
					{
						weaponStates[l][j1] = BaseCanvas.readShort();
					}
				}

				for (int i1 = 0; i1 < 3; i1++)
				{
					for (int k1 = 0; k1 < 3; k1++)
					{
						companionStates[i1][k1] = BaseCanvas.readShort();
					}
				}

				for (int j2 = 0; j2 < 2; j2++)
				{
					for (int l2 = 0; l2 < 3; l2++)
					{
						gearStates[j2][l2] = BaseCanvas.readShort();
					}
				}

				for (int k2 = 0; k2 < 5; k2++)
				{
					weaponOrder[k2] = BaseCanvas.readShort();
				}

				for (int l1 = 0; l1 < 4; l1++)
				{
					companionOrder[l1] = BaseCanvas.readShort();
				}

				for (int i2 = 0; i2 < 2; i2++)
				{
					gearOrder[i2] = BaseCanvas.readShort();
				}

			}
			else
			{
				// Missing record: one weapon owned and 100 coins. The unit tables and orders keep
				// their in-memory values.
				equippedWeapon = 0;
				deployedCompanion = -1;
				score = 0;
				hasFlag = false;
				game.coins = 100;
				ownedCompanions = 0;
				ownedWeapons = 1;
				ownedGear = 0;
				game.hasExtraItem = false;

			}
		}
		else if (load == 0)
		{
			BaseCanvas.outBuffer = new byte[1024];
			BaseCanvas.writePos = 0;
			BaseCanvas.writeShort(equippedWeapon);
			BaseCanvas.writeShort(deployedCompanion);
			BaseCanvas.writeShort(score);
			BaseCanvas.writeBool(hasFlag);
			BaseCanvas.writeShort(ownedCompanions);
			BaseCanvas.writeShort(ownedWeapons);
			BaseCanvas.writeShort(ownedGear);
			BaseCanvas.writeBool(game.hasExtraItem);
			BaseCanvas.writeBool(isUnlockedAll);
			for (int i1 = 0; i1 < 5; i1++)
			{
				for (int k1 = 0; k1 < 3; k1++)
				{
					BaseCanvas.writeShort(weaponStates[i1][k1]);
				}

			}

			for (int l = 0; l < 3; l++)
			{
				for (int j1 = 0; j1 < 3; j1++)
				{
					BaseCanvas.writeShort(companionStates[l][j1]);
				}

			}

			for (int j2 = 0; j2 < 2; j2++)
			{
				for (int l2 = 0; l2 < 3; l2++)
				{
					BaseCanvas.writeShort(gearStates[j2][l2]);
				}

			}

			for (int k2 = 0; k2 < 5; k2++)
			{
				BaseCanvas.writeShort(weaponOrder[k2]);
			}

			for (int l1 = 0; l1 < 4; l1++)
			{
				BaseCanvas.writeShort(companionOrder[l1]);
			}

			for (int i2 = 0; i2 < 2; i2++)
			{
				BaseCanvas.writeShort(gearOrder[i2]);
			}

			game.saveBlock(record, BaseCanvas.outBuffer);
			BaseCanvas.outBuffer = null;
		}
		// Coins live in record 3. Screens 25, 19 and 26 skip them, so the coin value is not
		// written from those screens.
		if (SCREEN != 25 && SCREEN != 19 && SCREEN != 26)
		{
			syncMoney(load, 3, 2);
		}
	}

	/**
	 * Coins are stored as a single short; a load without a record gives 100.
	 */
	public void syncMoney(byte load, int record, int unused)
	{
		if (load == 1)
		{
			BaseCanvas.inStream = game.openStream(record);
			BaseCanvas.readPos = 0;
			if (BaseCanvas.inStream != null)
			{
				game.coins = BaseCanvas.readShort();
			}
			else
			{
				game.coins = 100;
			}
		}
		else if (load == 0)
		{
			BaseCanvas.outBuffer = new byte[512];
			BaseCanvas.writePos = 0;
			BaseCanvas.writeShort(game.coins);
			game.saveBlock(record, BaseCanvas.outBuffer);
			BaseCanvas.outBuffer = null;
		}
	}

	/**
	 * Stores the billing user id and anonymous flag. On a failed load, both keep their current
	 * values.
	 */
	public void syncProfile(byte load, int record, int unused)
	{
		if (load == 1)
		{
			BaseCanvas.inStream = game.openStream(record);
			BaseCanvas.readPos = 0;
			if (BaseCanvas.inStream != null)
			{
				BillingManager.uid = BaseCanvas.readString();
				game.billing.anonymous = BaseCanvas.readBool();
			}
		}
		else if (load == 0)
		{
			BaseCanvas.outBuffer = new byte[512];
			BaseCanvas.writePos = 0;
			BaseCanvas.writeString(BillingManager.uid);
			BaseCanvas.writeBool(game.billing.anonymous);
			game.saveBlock(record, BaseCanvas.outBuffer);
			BaseCanvas.outBuffer = null;
		}
	}

	/**
	 * The argument is ignored; every call just resets game's screen.
	 */
	public void refreshView(int i)
	{
		game.resetScreen();
	}

	/**
	 * Text 22 sits above the centre. Without in-app billing only text 23 follows; with billing, 50
	 * coins or more show 154 and 23, and fewer coins show 155 alone.
	 */
	public void drawResultPanel()
	{
		clearBackground();

		drawWrappedText(game.getText(22), getWidth() >> 1,
				getWidth() - 30, 3, (getHeight() >> 1) - 20,
				17, 0, 1);

		if (!game.inAppBilling)
		{
			drawWrappedText(game.getText(23),
					getWidth() >> 1,
					getWidth() - 30, 3, (getHeight() >> 1) + 50,
					17, 0, 1);
		}
		if (game.inAppBilling)
		{
			if (game.coins >= 50)
			{

				drawWrappedText(game.getText(154),
						getWidth() >> 1,
						getWidth() - 65, 3,
						(getHeight() >> 1) + 30,
						17, 0, 1);

				drawWrappedText(game.getText(23),
						getWidth() >> 1,
						getWidth() - 40, 3,
						(getHeight() >> 1) + 80,
						17, 0, 1);
				return;
			}

			drawWrappedText(game.getText(155),
					getWidth() >> 1,
					getWidth() - 65, 3,
					(getHeight() >> 1) + 30,
					17, 0, 1);
		}
	}

	public void clearBackground()
	{
		game.graphics.setColor(0);
		// Fixed 240x320 fill, independent of getWidth and getHeight.
		game.graphics.fillRect(0, 0, 240, 320);

		// Background frame 51 for these dialog-style screens, frame 0 for all others.
		if (SCREEN == 37 || SCREEN == 38 || SCREEN == 36
				|| SCREEN == 18 || SCREEN == 15 || SCREEN == 41
				|| SCREEN == 33
				|| SCREEN == 19 || SCREEN == 25
				|| SCREEN == 54 || SCREEN == 22
				|| SCREEN == 26 || SCREEN == 42
				|| SCREEN == 55 || SCREEN == 8
				|| SCREEN == 9
				|| SCREEN == 6 || SCREEN == 23)
		{

			game.spriteSheet.drawFrame(game.graphics, 51, 0,
					0, 0);
		}
		else
		{
			game.spriteSheet.drawFrame(game.graphics, 0, 0, 0,
					0);
		}

		// Frame 50 is layered on every screen except 37, 38 and 53.
		if (SCREEN != 37 && SCREEN != 38
				&& SCREEN != 53)
		{
			game.spriteSheet.drawFrame(game.graphics, 50, 0,
					0, 0);
		}

		// These screens also get game's dialog frame on top of the background.
		if (SCREEN == 6 || SCREEN == 9
				|| SCREEN == 8)
		{

			game.paintDialogFrame();
		}

		else if (SCREEN == 18 || SCREEN == 15
				|| SCREEN == 41
				|| SCREEN == 33
				|| SCREEN == 19 || SCREEN == 25
				|| SCREEN == 54 || SCREEN == 22
				|| SCREEN == 26
				|| SCREEN == 42
				|| SCREEN == 55
				|| SCREEN == 23)
		{

			game.paintDialogFrame();
		}

		// Screens 37 and 38 are dimmed with game's translucent black fill at level 140.
		if (SCREEN == 37 || SCREEN == 38)
		{
			game.graphics.setColor(0x000000);
			game.fillTranslucentRect(game.graphics, 0, 0, getWidth(), getHeight(),
					140);
		}

	}

	/**
	 * Animates the option cursor at (centre, 156) and the arrow pair beside frame 58 at y 269.
	 * Each animation advances by game.elapsed only when drawn, so it pauses while this panel is
	 * not drawn.
	 */
	public void drawOptionPanel()
	{
		GameView.cursorAnims[game.menuAnimState]
				.advance(game.elapsed);
		GameView.cursorAnims[game.menuAnimState].setX(getWidth() >> 1);
		GameView.cursorAnims[game.menuAnimState].setY(156);
		GameView.cursorAnims[game.menuAnimState].paint(game.graphics);

		game.spriteSheet.drawFrame(game.graphics, 58, getWidth() >> 1,
				269, 0);

		GameView.upAnims[game.upIndex]
				.advance(game.elapsed);
		GameView.upAnims[game.upIndex].setX((getWidth() >> 1)
				+ GameView.upAnims[game.upIndex].getWidth() - 10);
		GameView.upAnims[game.upIndex].setY(269
				+ GameView.upAnims[game.upIndex].getHeight());
		GameView.upAnims[game.upIndex]
				.paint(game.graphics);

		GameView.downAnims[game.downIndex]
				.advance(game.elapsed);
		GameView.downAnims[game.downIndex]
				.setX((getWidth() >> 1)
						+ GameView.downAnims[game.downIndex]
								.getWidth() + 10);
		GameView.downAnims[game.downIndex]
				.setY(269
						+ GameView.downAnims[game.downIndex]
								.getHeight());
		GameView.downAnims[game.downIndex]
				.paint(game.graphics);
	}

	public void drawMainMenu()
	{
		clearBackground();

		if (game.isDemo)
		{
			drawHeaderBar();
		}

		drawTitleBar(95);

		// Without a save the labels start at 82; with one they start at 81.
		if (!hasSavedGame)
		{
			drawMenuOption(82, 90, 17, selectedOption);
			return;
		}
		drawMenuOption(81, 90, 17, selectedOption);

	}

	/**
	 * Fixed dark-blue box (218x60 at 11,70) behind messages and hints.
	 */
	public void drawPanel()
	{
		game.graphics.setColor(0x021F43);
		game.graphics.fillRect(11, 70, 218, 60);
	}

	public void drawMessage()
	{
		// messageTimer is not advanced here. Once it reaches 100, the message is no longer new,
		// which also removes the 5-pixel shift drawWrappedText gives short texts.
		if (messageTimer >= 100)
		{
			messageNew = false;

		}

		drawPanel();

		drawWrappedText(game.getText(messageId), getWidth() >> 1,
				getWidth() - 60, 3, 94, 17,
				0,
				1);
		// On stage 1, message 167 is followed by 168 once it is no longer new, and the timer
		// restarts at -1.
		if (game.stage == 1 && messageId == 167 && !messageNew)
		{
			messageId = 168;
			messageNew = true;
			messageTimer = -1;
		}
	}

	public void drawHintPanel()
	{

		// Runs a game update and repaint behind the hint, so the world keeps moving while the hint
		// box shows.
		game.updateScreen();
		game.paintGame();

		drawPanel();
		drawWrappedText(game.getText(hintTextId), getWidth() >> 1,
				getWidth() - 40, 5,
				83, 17,
				0,
				1);

		// The camera target is updated after the hint text is drawn.
		game.updateCameraTarget(10);
	}

	public void drawHelpScreen()
	{
		clearBackground();

		drawMenuOption(8, 10, 17, selectedOption);

		drawTitleBar(42);

	}

	public void drawTitleBar(int titleId)
	{
		int titleOffsetY;
		// Screens 38 and 53 put the title at y 20, all others at 56; icon frame 5 sits 6 pixels
		// below it.
		if (SCREEN != 38 && SCREEN != 53)
		{
			titleOffsetY = 56;
		}
		else
		{
			titleOffsetY = 20;
		}
		game.spriteSheet.drawFrame(game.graphics, 5, 5,
				titleOffsetY + 6, 0);

		drawTextLine(game.getText(titleId), 10, titleOffsetY,
				68, 0);
	}

	public void drawOptionsMenu()
	{
		clearBackground();
		// With more than one language the last label passed is 37, otherwise 36.
		if (game.languageCount > 1)
		{

			drawMenuOption(35, 37, 17, selectedOption);
		}
		else
		{
			drawMenuOption(35, 36, 17, selectedOption);
		}

		drawTitleBar(40);
	}

	public void drawPauseMenu()
	{
		clearBackground();

		drawTitleBar(34);
		drawMenuOption(11, 18, 17, selectedOption);
	}

	public void onIdle()
	{

	}

	public void drawDemoScreen()
	{
		clearBackground();

		// Demo builds show text 98, and text 93 appears only when a demo URL exists; both can
		// show.
		if (game.isDemo)
		{
			drawWrappedText(game.getText(98), getWidth() >> 1,
					getWidth() - 100, 3, getHeight() >> 2,
					17, 0, 1);
		}
		if (game.demoURL != null)
		{
			drawWrappedText(game.getText(93), getWidth() >> 1,
					getWidth() - 80, 3, getHeight() >> 1,
					17, 0, 1);
		}
	}

	public void drawHowToPlayPage()
	{
		clearBackground();

		drawTitleBar(8);

		// Text 48 with in-app billing, 49 without.
		if (game.inAppBilling)
		{
			drawWrappedText(game.getText(48), getWidth() >> 1,
					getWidth() - 80, 8, (getHeight() >> 2) + 15,
					17, 0, 1);
			return;
		}
		drawWrappedText(game.getText(49), getWidth() >> 1,
				getWidth() - 80, 8, (getHeight() >> 2) + 15,
				17, 0, 1);
	}

	public void drawAboutPage()
	{
		clearBackground();

		drawTitleBar(10);

		drawWrappedText(game.getText(46), getWidth() >> 1,
				getWidth() - 90, 8, (getHeight() >> 2) + 15,
				17, 0, 1);
	}

	public void drawControlsPage()
	{
		clearBackground();

		drawTitleBar(9);

		if (game.isDemo)
		{

			drawHeaderBar();
		}
		// Two operator codes get their own control texts (94 and 96); every other code gets 47.
		if (game.operator.equals("northamerica"))
		{
			drawWrappedText(game.getText(94), getWidth() >> 1,
					getWidth() - 80, 8,
					(getHeight() >> 2) + 15,
					17, 0, 1);
			return;
		}
		if (game.operator.equals("sprint"))
		{
			drawWrappedText(game.getText(96), getWidth() >> 1,
					getWidth() - 80, 8,
					(getHeight() >> 2) + 15,
					17, 0, 1);
			return;
		}
		drawWrappedText(game.getText(47), getWidth() >> 1,
				getWidth() - 80, 8,
				(getHeight() >> 2) + 15,
				17, 0, 1);
	}

	public void drawExitConfirm()
	{
		clearBackground();
		drawTitleBar(6);

		drawWrappedText(game.getText(53), getWidth() >> 1,
				getWidth() - 80, 2, (getHeight() >> 1) - 20,
				17, 0,
				0);
	}

	public void drawQuitConfirm()
	{
		clearBackground();

		drawWrappedText(game.getText(20), getWidth() >> 1,
				getWidth() - 60, 2, (getHeight() >> 1) - 20,
				17, 0,
				0);
	}

	public void drawHeaderBar()
	{
		int h = 12;
		// Black strip as wide as text 92 in font 1 plus 25 pixels, starting 2 pixels above the top
		// edge.
		int w = textWidth(game.getText(92), 1) + 25;
		game.graphics.setColor(0);
		game.graphics.fillRect((getWidth() >> 1) - (w >> 1), -2, w, h + 5);
		drawTextLine(game.getText(92), (getWidth() >> 1), 12,
				65, 1);
	}

	public void drawLanguageMenu()
	{
		clearBackground();

		game.textColor = 0;
		// Font 5 in black for the heading; each row below recreates font 0 in red or black.
		game.fontA = FontFactory.createFont(5, game.textColor);

		drawTextLine(game.getText(75), 120, 53,
				65, 1);

		// The four known language codes map to their name texts; any other code shows text 99.
		for (int i = 0; i < game.languageCount; i++)
		{
			if (game.languages[i].equals("bp"))
			{
				languageNames[i] = game.getText(100);

			}
			else if (game.languages[i].equals("en"))
			{
				languageNames[i] = game.getText(101);

			}
			else if (game.languages[i].equals("es"))
			{
				languageNames[i] = game.getText(103);

			}
			else if (game.languages[i].equals("ru"))
			{
				languageNames[i] = game.getText(104);

			}
			else
			{
				languageNames[i] = game.getText(99);
			}

		}

		int startIdx;
		int endIdx;
		// Four-row window that keeps the selection on the last row once it passes row 3. For
		// example, selectedIndex 6 gives start 3 and end 7, so rows 3 to 6 show.
		if (selectedIndex < 4)
		{
			startIdx = 0;
		}
		else
		{
			startIdx = selectedIndex - 4 + 1;
		}
		endIdx = startIdx + 4;

		// With fewer than five languages, every row shows and the window is ignored.
		if (game.languageCount < 5)
		{
			startIdx = 0;
			endIdx = game.languageCount;
		}

		for (int i = startIdx; i < endIdx; i++)
		{
			// An exception while drawing a row, such as an index past the 19 name slots, skips
			// only that row.
			try
			{
				if (selectedIndex == i)
				{
					game.textColor = 0xff0000;
					game.fontA = FontFactory.createFont(0, game.textColor);
				}
				else
				{
					game.textColor = 0;
					game.fontA = FontFactory.createFont(0, game.textColor);
				}
				if (selectedIndex == i)
				{
					// measureText uses the font set last chosen on game, so the lines match the
					// text width in that font.
					int width = measureText(languageNames[i]);

					// underline and overline the selected language
					game.graphics.setColor(0x00CCE7);
					// Two 2-pixel lines frame the selected row: y 80 and 81 above the text and y
					// 98 and 99 below it, shifted by the row's slot times lineHeight + 30.
					BaseCanvas.drawLine(game.graphics, (getWidth() >> 1) - (width >> 1), 76
							+ (i - startIdx) * (lineHeight + 30) + 4,
							(getWidth() >> 1) - (width >> 1) + width, 76
									+ (i - startIdx) * (lineHeight + 30) + 4);

					BaseCanvas.drawLine(game.graphics, (getWidth() >> 1) - (width >> 1), 76
							+ (i - startIdx) * (lineHeight + 30) + 5,
							(getWidth() >> 1) - (width >> 1) + width, 76
									+ (i - startIdx) * (lineHeight + 30) + 5);

					BaseCanvas.drawLine(game.graphics, (getWidth() >> 1) - (width >> 1), 94
							+ (i - startIdx) * (lineHeight + 30) + 4,
							(getWidth() >> 1) - (width >> 1) + width, 94
									+ (i - startIdx) * (lineHeight + 30) + 4);

					BaseCanvas.drawLine(game.graphics, (getWidth() >> 1) - (width >> 1), 94
							+ (i - startIdx) * (lineHeight + 30) + 5,
							(getWidth() >> 1) - (width >> 1) + width, 94
									+ (i - startIdx) * (lineHeight + 30) + 5);

					// Rows are lineHeight + 30 apart, where lineHeight is the value set by the
					// heading's drawTextLine.
					drawTextLine(languageNames[i], (getWidth() >> 1),
							94 + (i - startIdx) * (lineHeight + 30),
							65, 1);
				}
				else
				{
					drawTextLine(languageNames[i], (getWidth() >> 1),
							94 + (i - startIdx) * (lineHeight + 30),
							65, 1);
				}
			}
			catch (Exception e)
			{
			}
		}
		// Both scroll arrows are drawn at fixed positions whatever the list length.
		drawArrow(3, 107, 270);
		drawArrow(2, 120, 270);
	}

	// Draws the label of the current menu option together with its icon
	public void drawMenuOption(int firstLabel, int lastLabel, int anchor, int option)
	{
		// Only these five screens draw anything here.
		if (SCREEN == 4
				|| SCREEN == 7
				|| SCREEN == 17
				|| SCREEN == 14
				|| SCREEN == 39)
		{
			// Baseline adjusted per language: 264 for en, 261 for es and ru, 260 otherwise.
			int lineY = 260;
			if (game.language.equals("en"))
			{
				lineY += 4;
			}
			if (game.language.equals("es") || game.language.equals("ru"))
			{
				lineY += 1;
			}
			int optionId = firstLabel + option;
			String label = game.getMenuLabel(optionId);
			drawOptionPanel();
			// Option ids 35 and 15 show the music state and 36 and 16 the sound state, adding text
			// 66 when on and 67 when off.
			if (optionId == 35 || optionId == 15)
			{

				if (!game.musicOn)
				{
					label = label + " " + game.getText(67);
				}
				else
				{
					label = label + " " + game.getText(66);
				}

			}

			if (optionId == 36 || optionId == 16)
			{
				label = label + " " + game.getText(66 + (soundEnabled ? 0 : 1));
			}

			// The label and icon appear only while the cursor animation state is 0.
			if (game.menuAnimState == 0)
			{
				drawTextLine(label, 120, lineY,
						anchor,
						2);

				switch (SCREEN)
				{
				case 4:
					// Screen 4 icons start one frame later without a save, matching the label
					// shift in drawMainMenu.
					if (!hasSavedGame)
					{
						game.spriteSheet.drawFrame(game.graphics,
								7 + option, getWidth() >> 1, 156, 0);
						return;
					}
					game.spriteSheet.drawFrame(game.graphics,
							6 + option, getWidth() >> 1, 156, 0);
					return;

				case 7:
					game.spriteSheet.drawFrame(game.graphics,
							34 + option, getWidth() >> 1, 156, 0);
					return;

				case 14:
					game.spriteSheet.drawFrame(game.graphics,
							38 + option, getWidth() >> 1, 156, 0);
					return;

				case 17:
					game.spriteSheet.drawFrame(game.graphics,
							30 + option, getWidth() >> 1, 156, 0);
					return;
				case 39:
					game.spriteSheet.drawFrame(game.graphics,
							47 + option, getWidth() >> 1, 156, 0);
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Advances one step per call for frames 0 to 45, drawing the logo centred on black. On the
	 * call after frame 45, it releases the image, switches to screen 3, plays sound 3 and applies
	 * changeScreen.
	 */
	public void runLogoAnimation()
	{
		if (animFrame <= 45)
		{
			game.graphics.setColor(0x000000);
			game.graphics.fillRect(0, 0, getWidth(), getHeight());

			switch (animFrame)
			{

			// Loading is split across frames 15, 20 and 25, so no single frame does all of it.
			case 15:
				game.langFont = ImageLoader.loadFont(37895);
				game.random = new Random();
				game.loadingImage = ImageLoader.getImage(63491);
				break;
			case 20:
				// game.audio is created before loadEffects and init run on it, so this order must
				// hold.
				game.audio = new Loader(game);
				game.loadEffects();
				game.audio.init();
				game.world.clearEffects();
				game.world.loadFrames();
				break;
			default:
				break;
			}

			if (animFrame == 25)
			{

				backgroundImage = ImageLoader.getImage(63489);

			}

			BaseCanvas.drawImage(game.graphics, backgroundImage, getWidth() >> 1, getHeight() >> 1,
					3);

			animFrame++;
			return;
		}
		backgroundImage = null;
		animFrame = 0;
		SCREEN = 3;
		game.audio.playSound(3);
		changeScreen();
	}

	public void loadStartAssets()
	{
		// When demoLoaded is false, the default language is read first, so setLanguage and the
		// font and demo loading use it.
		if (!game.demoLoaded)
		{
			game.readDefaultLanguage();

		}

		game.setLanguage(game.currentLang);
		game.dialogImage = ImageLoader.getImage(37894);
		game.loadFontSprites(game.currentLang);
		game.loadDemoInfo(game.currentLang);
	}

	public void drawTitleScreen()
	{
		game.graphics.setColor(0x000000);
		game.graphics.fillRect(0, 0, getWidth(), getHeight());
		// The loading image is drawn bottom-aligned by placing it at the height minus its own
		// height.
		BaseCanvas.drawImage(game.graphics, game.loadingImage, 0, getHeight()
				- game.loadingImage.getHeight(),
				20);
		BaseCanvas.drawImage(game.graphics, game.dialogImage, 0, 0,
				20);
		drawWrappedText(game.getText(80), getWidth() >> 1,
				getWidth() - 20, 2,
				getHeight() - 35, 17,
				0, 0);

	}

	public void drawNewGameConfirm()
	{
		clearBackground();

		drawWrappedText(game.getText(21), getWidth() >> 1,
				getWidth() >> 1, 3,
				(getHeight() >> 1) - 20,
				17, 0, 0);
	}

	public void drawSplash()
	{

		game.graphics.setColor(0x000000);
		game.graphics.fillRect(0, 0, getWidth(), getHeight());
		clearBackground();
		BaseCanvas.drawImage(game.graphics, game.splashImage,
				getWidth() >> 1, getHeight() >> 1,
				3);
		drawWrappedText(game.getText(35), getWidth() >> 1,
				getWidth() >> 2, 3,
				(getHeight() >> 2) - 10, 17, 0,
				2);

	}

	public void changeScreen()
	{
		// Screen 27 asks the VM to collect garbage before its setup runs.
		if (SCREEN == 27)
		{
			System.gc();
		}

		switch (SCREEN)
		{
		case 1:
			mapKey(3);
			break;

		case 2:
		case 3:
			resetKeyState();
			break;

		case 4:
			openedFromMenu = false;
			openedFromPause = false;
			game.menuAnimState = 0;
			// The cursor animation restarts at frame 4 whenever a menu with the option panel
			// opens.
			GameView.cursorAnims[game.menuAnimState].setFrame(4);
			mapKey(1);
			break;

		case 6:
		case 8:
		case 9:
			selectedIndex = 0;
			mapKey(6);
			break;

		case 7:
			game.menuAnimState = 0;
			GameView.cursorAnims[game.menuAnimState].setFrame(4);
			mapKey(2);
			break;

		case 11:
			resetKeyState();
			break;

		case 12:
			// Screens 12 and 29 record themselves in game.returnScreen.
			game.returnScreen = SCREEN;
			mapKey(0);
			break;

		case 13:
			mapKey(4);
			break;

		case 14:
			openedFromMenu = false;
			openedFromPause = false;
			lastPauseOption = 7;
			game.menuAnimState = 0;
			GameView.cursorAnims[game.menuAnimState].setFrame(4);
			mapKey(1);
			break;

		case 17:
			selectedIndex = 0;
			game.menuAnimState = 0;
			GameView.cursorAnims[game.menuAnimState].setFrame(4);
			mapKey(2);
			break;

		case 18:
		case 19:
		case 25:
			mapKey(3);
			break;

		case 22:
			mapKey(2);
			break;

		case 23:
			if (game.demoURL != null)
			{
				mapKey(3);
				break;
			}
			mapKey(4);
			break;

		case 26:
			mapKey(3);
			// Marks everything unlocked and saves game state to record 1 without coins
			// (syncGameState skips them on screen 26), then reloads coins from record 3.
			isUnlockedAll = true;
			syncGameState((byte) 0, 1, 7);
			syncMoney((byte) 1, 3, 7);
			break;

		case 27:
			selectedIndex = 0;
			mapKey(4);
			break;

		case 28:
			selectedIndex = 0;
			mapKey(4);
			break;

		case 29:
			game.returnScreen = SCREEN;
			mapKey(0);
			break;

		case 33:
			mapKey(2);
			break;

		case 34:
			resetKeyState();
			break;

		case 36:
			game.audio.stopAudio();
			selectedIndex = 0;
			game.loadStageImage(game.stageKind);
			mapKey(4);
			break;

		case 37:
			// The weapon grid starts at slot 1, other tabs at slot 0. The layout is 6 when that
			// slot's state is non-zero and 2 when it is 0.
			if (tabIndex == 0)
			{
				selectedSlot = 1;
			}
			else
			{
				selectedSlot = 0;
			}
			// Copy of the equipment taken on entry.
			savedWeapon = equippedWeapon;
			savedCompanion = deployedCompanion;
			if (tabIndex == 0)
			{
				if (weaponStates[selectedSlot][0] != 0)
				{
					mapKey(6);
					break;
				}
				mapKey(2);
				break;
			}
			if (tabIndex == 1)
			{
				if (companionStates[selectedSlot][0] != 0)
				{
					mapKey(6);
					break;
				}
				mapKey(2);
				break;
			}
			if (gearStates[selectedSlot][0] != 0)
			{
				mapKey(6);
				break;
			}
			mapKey(2);
			break;

		case 38:
			if (tabIndex == 0)
			{
				selectedSlot = 1;
			}
			else
			{
				selectedSlot = 0;
			}
			mapKey(6);
			showTitle = true;
			rowScroll[0] = 0;
			rowScroll[1] = 0;
			rowScroll[2] = 0;

			savedWeapon = equippedWeapon;
			savedCompanion = deployedCompanion;
			break;

		case 39:
			mapKey(2);
			game.menuAnimState = 0;
			GameView.cursorAnims[game.menuAnimState].setFrame(4);
			break;

		case 41:
			mapKey(4);
			break;

		case 42:
			mapKey(3);
			break;

		case 43:
			resetKeyState();
			break;

		case 45:
			resetKeyState();
			break;

		case 53:
			rowSelection = 0;
			mapKey(3);
			break;

		case 54:
			mapKey(3);
			break;

		case 55:
			mapKey(3);
			break;

		case 56:
			mapKey(3);
			break;

		default:
			break;
		}

		// Screens 4, 23, 14 and 39 keep selectedOption across visits; all others restart at option
		// 0.
		if (SCREEN != 4 && SCREEN != 23 && SCREEN != 14 && SCREEN != 39)
		{
			selectedOption = 0;
		}
	}

	public void drawArrow(int kind, int cursorX, int cursorY)
	{
		// Kind 2 draws painter frame 0 and kind 3 draws frame 1; other kinds draw nothing.
		if (kind == 2)
		{
			painter.drawFrame(game.graphics, 0, cursorX, cursorY, 0);
			return;
		}
		if (kind == 3)
		{
			painter.drawFrame(game.graphics, 1, cursorX, cursorY, 0);
		}
	}

	// Word-wraps the text to textWidth and draws up to visibleFrames + 1
	// lines, starting at the current scroll position (selectedIndex)
	public void drawWrappedText(String text, int x, int textWidth,
			int visibleFrames, int textHeight, int justif, int aIndex,
			int fontSet)
	{
		// The font set chosen below also drives game.charWidth while the text is measured, so
		// measuring and drawing use the same widths.
		COLOR = 0;
		lastCharWidth = 0;

		switch (fontSet)
		{
		case 0:
			game.setFontSet(fontSprites[0]);
			break;
		case 1:
			game.setFontSet(fontSprites[1]);
			break;
		case 2:
			game.setFontSet(fontSprites[2]);
			break;
		default:
			break;
		}
		// Short texts drop 5 pixels while a message is new.
		if (messageNew && text.length() < 20)
		{
			textHeight += 5;
		}
		textBaseline = game.fontFactory.getBaselinePosition();
		textBaseline = game.getBaseline();

		// Row height is 18 for font sets 0 and 2 and 12 for set 1, with screen overrides after
		// that. The last matching rule wins, so bp on screens 26, 42 or 23 always gets 14.
		if (fontSet == 2)
		{
			rowHeight = 18;
		}
		if (fontSet == 0)
		{
			rowHeight = 18;
		}
		if (fontSet == 1)
		{
			rowHeight = 12;
		}
		if (SCREEN == 36 && fontSet == 1)
		{
			rowHeight = 16;
		}
		if ((SCREEN == 28 || SCREEN == 27
				|| SCREEN == 8 || SCREEN == 9
				|| SCREEN == 6)
				&& fontSet == 1)
		{
			rowHeight = 18;
		}

		if (game.language.equals("bp") && (SCREEN == 26 || SCREEN == 42
				|| SCREEN == 23))
		{
			rowHeight = 14;
		}

		lineHeight = textBaseline;

		int numLines = -1;
		char[] textCharArray = text.toCharArray();
		int nChars = text.length();
		// Line table with 150 spare entries. wordStartIndex[k] holds the delimiter index that ends
		// line k - 1, so line k is the substring between wordStartIndex[k] + 1 and
		// wordStartIndex[k + 1].
		int[] wordStartIndex = new int[nChars * 7 / textWidth + 150];
		int[] wordLen = new int[wordStartIndex.length - 1];

		int tempDrawWidth = 0;
		wordStartIndex[0] = -1;
		for (int n = 0; n < nChars; n++)
		{
			lastCharWidth = game.charWidth(textCharArray[n]);

			if (textCharArray[n] != ' ' && textCharArray[n] != '^')
			{
				tempDrawWidth += lastCharWidth;
			}

			// a word ends at a space, a forced break '^' or the end of the text
			if (n == nChars - 1 || textCharArray[n] == ' '
					|| textCharArray[n] == '^')
			{
				// A word starts a new line when the line width plus the word plus the delimiter's
				// width would exceed textWidth; otherwise the delimiter's width joins the current
				// line.
				if (numLines == -1
						|| wordLen[numLines] + tempDrawWidth + lastCharWidth > textWidth)
				{
					numLines++;
				}
				else
				{
					wordLen[numLines] += lastCharWidth;
				}
				wordLen[numLines] += tempDrawWidth;
				// At the end of the text the bound is one past the last character, so that
				// character is kept; elsewhere it is the delimiter, which substring excludes.
				wordStartIndex[numLines + 1] = (n == nChars - 1) ? (n + 1) : n;
				tempDrawWidth = 0;

				// A '^' also closes the line, so the next word starts a fresh one even when it
				// would fit.
				if (textCharArray[n] == '^')
				{
					textCharArray[n] = ' ';
					numLines++;
				}
			}
		}

		// numLines is the index of the last line, so a three-line text gives 2.
		maxLine = numLines;

		StringBuffer strB = new StringBuffer(0);

		if (selectedIndex < 0)
		{
			selectedIndex = 0;
		}
		if (numLines >= visibleFrames)
		{
			if (selectedIndex >= numLines - visibleFrames)
			{
				selectedIndex = numLines - visibleFrames;
			}
		}
		else
		{
			selectedIndex = 0;
		}

		lineSpacing = 20;
		textX = x;

		// visibleFrames + 1 rows are drawn; rows past the last line are skipped.
		for (int y = selectedIndex; y <= selectedIndex + visibleFrames; y++)
		{
			// justif picks the anchor handed to drawText: 17 gives 65, 20 and -1 give 20, and any
			// other value keeps the current one.
			if (justif == -1)
			{
				lineSpacing = 20;
			}
			if (justif == 17)
			{
				lineSpacing = 65;
			}
			if (justif == 20)
			{
				lineSpacing = 20;
			}
			if (y < numLines + 1 && y >= 0)
			{
				strB.setLength(0);
				strB.insert(0, text.substring(wordStartIndex[y] + 1,
						wordStartIndex[y + 1]));

				if (strB.length() > 0)
				{
					// a leading '~' marks a highlighted line
					if (strB.charAt(0) == '~')
					{
						// A highlighted line switches to font set 2, which stays in use for later
						// rows. The anchor 17 set here holds only when justif is neither 17 nor
						// 20, since those overwrite it just below.
						strB = strB.deleteCharAt(0);

						COLOR = 200;

						lineSpacing = 17;
						fontSet = 2;
						game
								.setFontSet(fontSprites[2]);

					}
					else
					{

						COLOR = 0;

						// On screen 9, ordinary lines switch back to font set 1 with a row height
						// of 18.
						if (SCREEN == 9)
						{
							fontSet = 1;
							game
									.setFontSet(fontSprites[1]);
							rowHeight = 18;
						}
					}

					if (justif == 17)
					{
						lineSpacing = 65;
					}

					if (justif == 20)
					{
						lineSpacing = 20;
					}
					if (SCREEN == 8)
					{
						// On screen 8 the first '#' in the line is removed and game.version is
						// appended at the line's end.
						int posSignExce = strB.toString().indexOf('#');
						if (posSignExce >= 0)
						{
							strB = strB.deleteCharAt(posSignExce);
							strB.append(game.version);
						}
					}
				}

				if (fontSet != -1)
				{
					game.drawText(game.graphics, strB
							.toString(), textX, textHeight + (y - selectedIndex)
							* rowHeight + 3, lineSpacing);

				}
				else
				{

					// fontSet -1 falls back to the platform drawString in green. Here the anchor
					// uses the MIDP Graphics bits, so 65 is BASELINE | HCENTER and 20 is TOP |
					// LEFT.
					game.graphics.setColor(0xff00);
					game.graphics.drawString(strB.toString(), textX,
							textHeight + (y - selectedIndex) * rowHeight + 3,
							lineSpacing);

				}
			}
		}

		// Scroll arrows appear only when the text has more than visibleFrames + 1 lines: kind 3
		// while lines remain below, kind 2 once scrolled. Both sit at y 125 on screen 23 and y 300
		// elsewhere.
		if (numLines > visibleFrames)
		{
			game.graphics.setClip(0, 0, 240, 320);
			game.graphics.setColor(0xffffff);

			if (selectedIndex < numLines - visibleFrames)
			{
				int _y = 300;
				if (SCREEN == 23)
				{
					_y = 125;
				}
				drawArrow(3, 107, _y);
			}

			if (selectedIndex > 0)
			{
				int _y = 300;
				if (SCREEN == 23)
				{
					_y = 125;
				}
				drawArrow(2, 120, _y);
			}
		}
	}

	// Maps an accented character to its glyph position in the bitmap font
	int accentGlyph(char c, int font)
	{
		// Characters without an entry return 0, which glyphWidth turns into index -32.
		int glyph = 0;
		switch (c)
		{
		case '\u00a1':
			glyph = 111;
			break;
		case '\u00bf':
			glyph = 112;
			break;
		case '\u00c0':
			glyph = 97;
			break;
		case '\u00c1':
			glyph = 99;
			break;
		case '\u00c2':
			glyph = 98;
			break;
		case '\u00c3':
			glyph = 119;
			break;
		case '\u00c4':
			glyph = 100;
			break;
		case '\u00c7':
			glyph = 117;
			break;
		case '\u00c8':
			glyph = 101;
			break;
		case '\u00c9':
			glyph = 102;
			break;
		case '\u00ca':
			glyph = 103;
			break;
		case '\u00cc':
			glyph = 107;
			break;
		case '\u00cd':
			glyph = 106;
			break;
		case '\u00cf':
			glyph = 121;
			break;
		case '\u00d1':
			glyph = 116;
			break;
		case '\u00d3':
			glyph = 104;
			break;
		case '\u00d4':
			glyph = 115;
			break;
		case '\u00d5':
			glyph = 120;
			break;
		case '\u00d6':
			glyph = 105;
			break;
		case '\u00d9':
			glyph = 110;
			break;
		case '\u00da':
			glyph = 108;
			break;
		case '\u00db':
			glyph = 114;
			break;
		case '\u00dc':
			glyph = 109;
			break;
		case '\u00df':
			glyph = 113;
			break;
		case '\u00e6':
			glyph = 118;
			break;
		default:
			break;
		}
		return glyph;
	}

	// Width in pixels of one character of the given bitmap font
	int glyphWidth(char c, int font)
	{
		int index = 0;
		// Index is c - 32 for printable ASCII except lowercase a to z, which keep index 0 and so
		// measure like a space; drawTextLine uppercases text before drawing.
		if (font == 0 || font == 1 || font == 2)
		{
			if (c == ' ')
			{
				index = 0;
			}
			else if (c == '!')
			{
				index = 1;
			}
			else if (c == '"')
			{
				index = 2;
			}
			else if (c >= '#' && c < 'a' || c >= '{' && c <= '~')
			{
				index = c - 32;
			}
			if (c > '~')
			{
				index = accentGlyph(c, font) - 32;
			}
		}
		try
		{
			if (font == 0)
			{
				// One pixel of spacing is added to each stored width.
				return GameConstants.charWidths[font][index] + 1;
			}
			if (font == 1)
			{
				return GameConstants.charWidths[font][index] + 1;
			}
			return GameConstants.charWidths[font][index] + 1;
		}
		catch (Exception e)
		{
			// Any failed lookup, including a negative index, gives a width of 5.
			return 5;
		}
	}

	int textWidth(String text, int font)
	{
		// Sum of glyphWidth over the string for one bitmap font; it does not depend on the font
		// set selected on game.
		int width = 0;

		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			char ch = chars[i];

			if (font == 1)
			{
				width = width + glyphWidth(ch, font);
			}
			else
			{
				width = width + glyphWidth(ch, font);
			}
		}
		return width;
	}

	int measureText(String text)
	{
		// Sums game.charWidth, so the result depends on the font set last selected on game.
		int w = 0;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			char ch = chars[i];
			w = w + game.charWidth(ch);
		}

		return w;
	}

	public boolean isStarKey()
	{
		return game.isKeyDown((byte) 10);
	}

	public boolean isClearKey()
	{
		return game.isKeyDown((byte) 3);
	}

	public boolean isNum1Key()
	{
		return game.isKeyDown((byte) 17);
	}

	public boolean isNum2Key()
	{
		return game.isKeyDown((byte) 18);
	}

	public boolean isNum4Key()
	{
		return game.isKeyDown((byte) 20);
	}

	public boolean isNum5Key()
	{
		return game.isKeyDown((byte) 21);
	}

	public boolean isNum6Key()
	{
		return game.isKeyDown((byte) 22);
	}

	public boolean isNum8Key()
	{
		return game.isKeyDown((byte) 24);
	}

	public boolean isUpKey()
	{
		return game.isKeyDown((byte) 1);
	}

	public boolean isDownKey()
	{
		return game.isKeyDown((byte) 6);
	}

	public boolean isLeftKey()
	{
		return game.isKeyDown((byte) 2);
	}

	public boolean isRightKey()
	{
		return game.isKeyDown((byte) 5);
	}

	public boolean isLeftSoftKey()
	{
		return game.isKeyDown((byte) 27);
	}

	public boolean isConfirmKey()
	{
		// Either key code 14 or 13 counts as confirm.
		return game.isKeyDown((byte) 14)
				|| game.isKeyDown((byte) 13);
	}

	public boolean isRightSoftKey()
	{
		return game.isKeyDown((byte) 29);
	}

	public boolean isFireKey()
	{
		// Code 21 is also the code isNum5Key tests, so the 5 key counts as fire as well.
		return game.isKeyDown((byte) 8)
				|| game.isKeyDown((byte) 21);
	}

	public final void drawTextLine(String text, int x, int y, int anchor, int fontSet)
	{

		// Text is always drawn uppercased. A fontSet outside 0 to 2 keeps game's current set.
		String u = text.toUpperCase();

		switch (fontSet)
		{
		case 0:
			game.setFontSet(fontSprites[0]);
			break;
		case 1:
			game.setFontSet(fontSprites[1]);
			break;
		case 2:
			game.setFontSet(fontSprites[2]);
			break;
		default:
			break;
		}

		// Refreshes the shared lineHeight, which the language list then uses for its row spacing.
		lineHeight = game.getBaseline();
		game.drawText(game.graphics, u, x, y, anchor);

	}

	public final int prevIndex(int size)
	{
		// Wrapping step in which size is the highest index: with size 3, index 0 steps back to 3
		// and 3 steps forward to 0. Neither method changes selectedIndex.
		if (selectedIndex > 0)
		{
			return selectedIndex - 1;
		}
		else
		{
			return size;
		}
	}

	public final int nextIndex(int size)
	{
		if (selectedIndex < size)
		{
			return selectedIndex + 1;
		}
		else
		{
			return 0;
		}
	}

	public void drawUnitGrid()
	{
		clearBackground();

		// Advances once per draw and wraps after 101.
		animTick++;
		if (animTick > 101)
		{
			animTick = 0;
		}

		game.uiSprites.drawFrame(game.graphics, 33,
				120, 10, 0);

		// Browse mode shows a tab arrow only where another tab exists: up when tabIndex > 0, down
		// when it is below 2.
		if (menuMode == 0)
		{
			game.uiSprites.drawFrame(game.graphics, 41,
					120, 10, 0);
			if (tabIndex > 0)
			{
				GameView.upAnims[game.upIndex].advance(game.elapsed);
				GameView.upAnims[game.upIndex].setX((getWidth() >> 1)
						+ GameView.upAnims[game.upIndex].getWidth());
				GameView.upAnims[game.upIndex].setY(22 + GameView.upAnims[game.upIndex].getHeight());
				GameView.upAnims[game.upIndex].paint(game.graphics);
			}
			if (tabIndex < 2)
			{
				GameView.downAnims[game.downIndex].advance(game.elapsed);
				GameView.downAnims[game.downIndex].setX((getWidth() >> 1)
						+ GameView.downAnims[game.downIndex].getWidth());
				GameView.downAnims[game.downIndex].setY(22 + GameView.downAnims[game.downIndex].getHeight());
				GameView.downAnims[game.downIndex].paint(game.graphics);
			}
		}

		if (menuMode == 0)
		{
			// Tab title is text 114 + tabIndex, in font 2 while browsing and font 0 in detail
			// mode.
			drawTextLine(game.getText(114 + tabIndex), getWidth()
					>> 1, 26,
					65,
					2);
		}
		else
		{
			drawTextLine(game.getText(114 + tabIndex), getWidth()
					>> 1, 26,
					65,
					0);
		}

		if (menuMode == 1)
		{
			game.uiSprites.drawFrame(game.graphics, 34,
					getWidth() >> 1, 185, 0);
		}

		// j holds the tab's unit count, used for the arrow limits below.
		int j = 0;

		switch (tabIndex)
		{
		case 0:
			j = 5;
			// Weapon cells show units 1 to 4. Cell k - 1 sits at x = 33 + 47 per column and y = 75
			// + 41 per row over four columns, so unit 4 lands at (174, 75).
			for (int k = 1; k < 5; k++)
			{
				game.uiSprites.drawFrame(game.graphics, 1 + k,
						33 + (k - 1) % 4 * 37 + 10 * ((k - 1) % 4),
						75 + (k - 1) / 4 * 31 + (k - 1) / 4 * 10,
						0);

				// Units with state 0 get a per-language overlay frame: 28 for bp, 30 for es, 29
				// for ru and 27 otherwise.
				if (weaponStates[k][0] == 0)
				{
					int n = 27;
					if (game.language.equals("en"))
					{
						n = 27;
					}

					if (game.language.equals("bp"))
					{
						n = 28;
					}

					if (game.language.equals("es"))
					{
						n = 30;
					}

					if (game.language.equals("ru"))
					{
						n = 29;
					}

					game.uiSprites.drawFrame(game.graphics,
							n, 33 + (k - 1) % 4 * 37 + 10 * ((k - 1) % 4),
							75 + (k - 1) / 4 * 31 + (k - 1) / 4 * 10,
							0);
				}
			}

			if (menuMode == 1)
			{
				// Detail texts: name 121 + slot and description 133 + slot. Text 165 or 166 at y
				// 252 depends on the state, and state 0 adds frame 31 with text 161 below.
				drawWrappedText(game.getText(121 + selectedSlot),
						getWidth() >> 1, 220, 9, 50,
						17, 0, 1);

				if (weaponStates[selectedSlot][0] == 0)
				{
					drawTextLine(game.getText(165),
							(getWidth() >> 1) - 22, 252,
							65, 2);
				}
				else
				{
					drawTextLine(game.getText(166),
							getWidth() >> 1, 252,
							65, 2);
				}

				drawWrappedText(game.getText(133 + selectedSlot),
						95, 120, 9,
						128, 20, 0, 1);

				if (weaponStates[selectedSlot][0] == 0)
				{
					game.uiSprites.drawFrame(game.graphics,
							31, getWidth() >> 1, 275,
							0);
					drawTextLine(game.getText(161),
							(getWidth() >> 1), 281,
							65, 1);
				}
			}
			// Large portrait of the selected weapon, frame 49 + slot.
			game.uiSprites.drawFrame(game.graphics, 49 + selectedSlot, 26,
					133, 0);
			break;

		case 1:
			j = 3;

			// Companion cells start at column 0, so slot s sits in cell s; the texts are 117 +
			// slot and 129 + slot.
			for (int k = 0; k < 3; k++)
			{
				game.uiSprites.drawFrame(game.graphics, 11 + k,
						33 + k % 4 * 37 + 10 * (k % 4),
						75 + k / 4 * 31 + k / 4 * 10,
						0);

				if (companionStates[k][0] == 0)
				{
					int n = 27;
					if (game.language.equals("en"))
					{
						n = 27;
					}

					if (game.language.equals("bp"))
					{
						n = 28;
					}

					if (game.language.equals("es"))
					{
						n = 30;
					}

					if (game.language.equals("ru"))
					{
						n = 29;
					}

					game.uiSprites.drawFrame(game.graphics,
							n, 33 + k % 4 * 37 + 10 * (k % 4),
							75 + k / 4 * 31 + k / 4 * 10,
							0);
				}
			}

			if (menuMode == 1)
			{
				drawTextLine(game.getText(117 + selectedSlot),
						getWidth() >> 1, 60, 65,
						1);

				if (companionStates[selectedSlot][0] == 0)
				{
					drawTextLine(game.getText(165),
							(getWidth() >> 1) - 22, 252,
							65, 2);
				}
				else
				{
					drawTextLine(game.getText(166),
							getWidth() >> 1, 252,
							65, 2);
				}

				drawWrappedText(game.getText(129 + selectedSlot),
						95, 120, 9,
						128, 20, 0, 1);

				if (companionStates[selectedSlot][0] == 0)
				{
					game.uiSprites.drawFrame(game.graphics,
							31, getWidth() >> 1, 275,
							0);
					drawTextLine(game.getText(161),
							(getWidth() >> 1), 281,
							65, 1);
				}
			}
			game.uiSprites.drawFrame(game.graphics, 56 + selectedSlot, 26,
					133, 0);
			break;
		case 2:
			j = 2;

			// Gear uses frames 18 and 19, texts 127 + slot and 139 + slot, and portrait 61 + slot.
			for (int k = 0; k < 2; k++)
			{
				game.uiSprites.drawFrame(game.graphics, 18 + k,
						33 + k % 4 * 37 + 10 * (k % 4),
						75 + k / 4 * 31 + k / 4 * 10,
						0);

				if (gearStates[k][0] == 0)
				{
					int n = 27;
					if (game.language.equals("en"))
					{
						n = 27;
					}

					if (game.language.equals("bp"))
					{
						n = 28;
					}

					if (game.language.equals("es"))
					{
						n = 30;
					}

					if (game.language.equals("ru"))
					{
						n = 29;
					}

					game.uiSprites.drawFrame(game.graphics,
							n, 33 + k % 4 * 37 + 10 * (k % 4),
							75 + k / 4 * 31 + k / 4 * 10,
							0);
				}
			}

			if (menuMode == 1)
			{
				drawTextLine(game.getText(127 + selectedSlot),
						getWidth() >> 1, 60, 65,
						1);

				if (gearStates[selectedSlot][0] == 0)
				{
					drawTextLine(game.getText(165),
							(getWidth() >> 1) - 22, 252,
							65, 2);
				}
				else
				{
					drawTextLine(game.getText(166),
							getWidth() >> 1, 252,
							65, 2);
				}

				drawWrappedText(game.getText(139 + selectedSlot),
						95, 120, 9,
						128, 20, 0, 1);

				if (gearStates[selectedSlot][0] == 0)
				{
					game.uiSprites.drawFrame(game.graphics,
							31, getWidth() >> 1, 275,
							0);
					drawTextLine(game.getText(161),
							(getWidth() >> 1), 281,
							65, 1);
				}
			}
			game.uiSprites.drawFrame(game.graphics, 61 + selectedSlot, 26,
					133, 0);
			break;
		default:
			break;
		}

		if (menuMode == 1)
		{
			int arrowCenterY = 100;

			// Companion and gear arrows sit around y 120, weapon arrows around y 100. Tabs with
			// four units or fewer raise them 29 pixels.
			if (tabIndex == 2 || tabIndex == 1)
			{
				arrowCenterY = 120;
			}

			int arrowOffset;

			if (j <= 4)
			{
				arrowOffset = 29;
			}
			else
			{
				arrowOffset = 0;
			}

			// Lowest reachable slot: 1 on the weapon tab, 0 elsewhere. The up arrow shows above it
			// and the down arrow below slot j - 1.
			int n3 = 1;
			if (tabIndex > 0)
			{
				n3 = 0;
			}

			if (selectedSlot > n3)
			{
				GameView.upAnims[game.upIndex].advance(game.elapsed);
				GameView.upAnims[game.upIndex].setX((getWidth() >> 1)
						+ GameView.upAnims[game.upIndex].getWidth());
				GameView.upAnims[game.upIndex].setY(arrowCenterY - arrowOffset
						+ GameView.upAnims[game.upIndex].getHeight());

				GameView.upAnims[game.upIndex]
						.paint(game.graphics);
			}

			if (selectedSlot < j - 1)
			{

				GameView.downAnims[game.downIndex]
						.advance(game.elapsed);
				GameView.downAnims[game.downIndex]
						.setX((getWidth() >> 1)
								+ GameView.downAnims[game.downIndex]
										.getWidth());
				GameView.downAnims[game.downIndex]
						.setY(arrowCenterY - arrowOffset
								+ GameView.downAnims[game.downIndex]
										.getHeight());
				GameView.downAnims[game.downIndex]
						.paint(game.graphics);
			}
		}

		// blinking cursor over the selected unit
		if (menuMode == 1 && ((animTick >> 2) % 2) == 0)
		{
			// On the weapon tab, slot s sits in cell s - 1, so the cursor formula subtracts 1.
			if (tabIndex == 0)
			{

				game.uiSprites.drawFrame(game.graphics, 35,
						33 + (selectedSlot - 1) % 4 * 37
								+ 10 * ((selectedSlot - 1) % 4),
						75 + (selectedSlot - 1) / 4 * 31
								+ (selectedSlot - 1) / 4 * 10,
						0);
				return;
			}
			game.uiSprites.drawFrame(game.graphics, 35,
					33 + selectedSlot % 4 * 37
							+ 10 * (selectedSlot % 4),
					75 + selectedSlot / 4 * 31
							+ selectedSlot / 4 * 10,
					0);
		}

	}

	public void drawDeployScreen()
	{
		clearBackground();

		// Panel frame 32 and two header frames at y 46 and 145 sit behind the rows.
		game.uiSprites.drawFrame(game.graphics, 32,
				getWidth() >> 1, (getHeight() >> 1) - 20, 0);

		game.uiSprites.drawFrame(game.graphics, 33,
				getWidth() >> 1, 46, 0);
		game.uiSprites.drawFrame(game.graphics, 33,
				getWidth() >> 1, 145, 0);

		animTick++;
		if (animTick > 101)
		{
			animTick = 0;
		}

		drawTitleBar(163);

		drawTextLine(game.getText(114), getWidth() >> 1,
				62, 65, 1);
		drawTextLine(game.getText(115), getWidth() >> 1,
				162, 65, 1);
		int weaponScroll = rowScroll[0];
		int companionScroll = rowScroll[1];
		int gearScroll = rowScroll[2];

		// Only tab kinds 0 and 1 show the selected unit's name: weapon text 121 + unit, companion
		// text 117 + unit.
		if (tabKind == 0)
		{
			drawWrappedText(game.getText(121 + weaponOrder[slotIndex]),
					getWidth()
							>> 1, getWidth() - 20, 4, 82,
					17, 0, 1);
		}
		else if (tabKind == 1)
		{
			drawTextLine(game.getText(117 + companionOrder[slotIndex]),
					getWidth()
							>> 1, 194,
					65, 1);
		}

		// Arrows at y 120 + 100 * tabKind point at the active row.
		if (slotIndex > 0)
		{
			GameView.upAnims[game.upIndex].advance(game.elapsed);
			GameView.upAnims[game.upIndex].setX(120);
			GameView.upAnims[game.upIndex]
					.setY(102 + tabKind * 100 + 18);
			GameView.upAnims[game.upIndex].paint(game.graphics);
		}
		if (slotIndex < tabCount - 1)
		{
			GameView.downAnims[game.downIndex].advance(game.elapsed);
			GameView.downAnims[game.downIndex].setX(120);
			GameView.downAnims[game.downIndex]
					.setY(102 + tabKind * 100 + 18);

			GameView.downAnims[game.downIndex].paint(game.graphics);
		}

		// Each row is clipped to a 186x45 window. Cells are 47 pixels apart and shifted left by
		// scroll * 47, so with scroll 1, cell 1 is drawn at x 33.
		game.graphics.setClip(29, 98, 186,
				45);
		for (int k = 0; k < ownedWeapons; k++)
		{
			game.uiSprites.drawFrame(game.graphics, 1
					+ weaponOrder[k], 33 + k * 37 + 10 * k
					- (weaponScroll * 37 + 10 * weaponScroll), 102, 0);
			// Units in state 2 get a per-language marker one pixel higher: frame 37 for bp, 39 for
			// es, 38 for ru and 36 otherwise.
			if (weaponStates[weaponOrder[k]][0] == 2)
			{
				int n = 36;
				if (game.language.equals("en"))
				{
					n = 36;
				}

				if (game.language.equals("bp"))
				{
					n = 37;
				}

				if (game.language.equals("es"))
				{
					n = 39;
				}

				if (game.language.equals("ru"))
				{
					n = 38;
				}
				game.uiSprites.drawFrame(game.graphics, n, 33 + k * 37 + 10 * k
						- (weaponScroll * 37 + 10 * weaponScroll), 101, 0);
			}
		}

		slotCount = 0;
		game.graphics.setClip(29, 198, 186,
				45);
		for (int k = 0; k < ownedCompanions; k++)
		{
			game.uiSprites.drawFrame(game.graphics, 11
					+ companionOrder[k], 33 + k * 37 + 10 * k
					- (companionScroll * 37 + 10 * companionScroll), 202, 0);

			if (companionStates[companionOrder[k]][0] == 2)
			{
				int n = 36;
				if (game.language.equals("en"))
				{
					n = 36;
				}

				if (game.language.equals("bp"))
				{
					n = 37;
				}

				if (game.language.equals("es"))
				{
					n = 39;
				}

				if (game.language.equals("ru"))
				{
					n = 38;
				}
				game.uiSprites.drawFrame(game.graphics, n, 33 + k * 37 + 10 * k
						- (companionScroll * 37 + 10 * companionScroll), 201, 0);
			}
		}
		cellCount = 0;

		game.graphics.setClip(29, 298, 186,
				45);
		cellFlag = 0;
		// The clip is restored to the full screen before the cursor and bottom text.
		game.graphics.setClip(0, 0, 240,
				320);

		if (((animTick >> 2) % 2) == 0)
		{
			if (tabKind == 0)
			{
				game.uiSprites.drawFrame(game.graphics,
						35, 33 + slotIndex * 37 + 10 * slotIndex
								- (weaponScroll * 37 + 10 * weaponScroll),
						102 + 100 * tabKind, 0);
			}
			else if (tabKind == 1)
			{
				game.uiSprites.drawFrame(game.graphics,
						35, 33 + slotIndex * 37 + 10 * slotIndex
								- (companionScroll * 37 + 10 * companionScroll),
						102 + 100 * tabKind, 0);
			}
			else
			{
				game.uiSprites.drawFrame(game.graphics,
						35, 33 + slotIndex * 37 + 10 * slotIndex
								- (gearScroll * 37 + 10 * gearScroll),
						102 + 100 * tabKind, 0);
			}

		}

		drawWrappedText(game.getText(164),
				getWidth() >> 1, getWidth() - 20, 3,
				getHeight() - 60,
				17, 0, 0);

		// Until hasSeenTip is set, the right soft key can raise hint 108 through drawInputHints.
		if (!hasSeenTip)
		{
			drawInputHints(2);
		}
	}

	public void initUnitSlots()
	{

		// Makes all 5 weapons and 3 companions available in natural order. Weapons get state 1,
		// and companions get 1 unless they are already 2.
		ownedCompanions = 3;
		ownedWeapons = 5;

		for (int k = 0; k < ownedWeapons; k++)
		{
			weaponOrder[k] = k;
			weaponStates[k][0] = 1;
		}

		for (int k = 0; k < ownedCompanions; k++)
		{
			companionOrder[k] = k;
			if (companionStates[k][0] != 2)
			{
				companionStates[k][0] = 1;
			}
		}
		// Runs last, so the equipped weapon ends in state 2; equippedWeapon must already hold its
		// final value.
		weaponStates[equippedWeapon][0] = 2;
	}

	public void drawShopScreen()
	{
		clearBackground();

		drawTitleBar(162);
		game.uiSprites.drawFrame(game.graphics, 32,
				getWidth() >> 1, getHeight() >> 1, 0);

		// Four rows 42 pixels apart from y 80, each with an icon on the left and frame 42 on the
		// right.
		for (int k = 0; k < 4; k++)
		{
			game.uiSprites.drawFrame(game.graphics, 44 + k, 15,
					80 + k * 42, 0);
			game.uiSprites.drawFrame(game.graphics, 42, getWidth() - 80,
					80 + k * 42, 0);
		}
		// The selection frame follows rowSelection, one pixel higher than its row.
		game.uiSprites.drawFrame(game.graphics, 40, 15,
				80 + rowSelection * 42 - 1, 0);

		// The coin count is appended to text 160.
		drawWrappedText(game.getText(160) + game.coins,
				getWidth() >> 1,
				getWidth() - 20, 3, getHeight() - 40,
				17, 0, 0);
	}

	public void drawBuyConfirm()
	{
		clearBackground();
		// Fewer coins than costThreshold (50) show text 153; otherwise text 152 shows.
		if (costThreshold > game.coins)
		{
			drawWrappedText(game.getText(153),
					getWidth() >> 1,
					getWidth() - 50, 4,
					(getHeight() >> 1) - 20,
					17, 0, 0);
			return;
		}
		drawWrappedText(game.getText(152),
				getWidth() >> 1,
				getWidth() - 40, 3,
				(getHeight() >> 1) - 20,
				17, 0, 0);

	}

	public void drawShopConfirm()
	{
		clearBackground();

		drawWrappedText(game.getText(152),
				getWidth() >> 1,
				getWidth() - 40, 3, getHeight() >> 1,
				17, 0,
				0);
	}

	public void drawCoinsAddedScreen()
	{
		clearBackground();

		// Text 156 + rowSelection, one text per shop row.
		drawWrappedText(game.getText(156 + rowSelection), getWidth() >> 1,
				getWidth() - 20, 3,
				(getHeight() >> 1) - 20,
				17, 0, 0);
	}

	public void drawContinuePrompt()
	{
		clearBackground();
		// 50 coins or more show texts 154 and 23; fewer show only 155.
		if (game.coins >= 50)
		{
			drawWrappedText(
					game.getText(23),
					getWidth() >> 1, getWidth() - 40,
					3, (getHeight() >> 1) + 70, 17,
					0,
					1);

			drawWrappedText(
					game.getText(154),
					getWidth() >> 1,
					getWidth() - 40, 3,
					(getHeight() >> 1) + 10, 17,
					0, 1);
			return;
		}

		drawWrappedText(game.getText(155),
				getWidth() >> 1,
				getWidth() - 65, 3, (getHeight() >> 1) + 10,
				17, 0, 1);

	}

	public void drawUpgradesMenu()
	{
		clearBackground();

		drawTitleBar(13);
		drawMenuOption(109, 111, 17, selectedOption);
	}

	// Multi-tap text entry for the name (tab 0) and the masked password (tab 1)
	public void handleNameInput()
	{
		// Raw key code from game, used for the digit keys below.
		int c = game.getKeyCode();

		maxNameLength = 9;

		if (nameTab == 0)
		{
			activeName = playerNameA;

		}

		else if (nameTab == 1)
		{
			activeName = playerNameB;
		}
		// For rows 0 and 1, strB is then replaced by the row's own buffer, so each edit below
		// changes nameBufferA or nameBufferB in place. Rows 2 and 3 edit a copy that is thrown
		// away.
		StringBuffer strB = new StringBuffer(activeName);
		cursorIndex = cursorA;

		if (nameTab == 0)
		{
			strB = nameBufferA;
			cursorIndex = cursorA;
			// Blink counters run from 0 to 31 and reset after passing 30.
			if ((blinkA++) > 30)
			{
				blinkA = 0;
			}
		}
		else if (nameTab == 1)
		{
			strB = nameBufferB;
			cursorIndex = cursorB;
			if ((blinkB++) > 30)
			{
				blinkB = 0;
			}

		}

		// The branches below are exclusive and checked in this order, so each call performs at
		// most one action.
		if (isLeftKey())
		{
			repeatCount = 0;

			if (nameTab == 0)
			{
				if (cursorA > 0)
				{
					cursorA--;
				}
			}
			else if (nameTab == 1)
			{
				if (cursorB > 0)
				{
					cursorB--;
				}
			}
			refreshView(6);

		}
		else if (isRightKey()
				&& strB.charAt(cursorIndex) != '-')
		{
			// Right moves only off a filled position ('-' marks empty) and wraps to 0 past the
			// last index.
			repeatCount = 0;

			if (nameTab == 0)
			{
				// Row 0 grows by one '-' the first time the cursor sits at or past maxNameLength,
				// so names can run longer than ten characters; drawNameEntryScreen scrolls to
				// follow.
				if (cursorA >= maxNameLength)
				{
					if (lastNameIndex != cursorA)
					{
						playerNameA = playerNameA + "-";
						activeName = playerNameA;
						nameBufferA = new StringBuffer(activeName);
						// strB gets one more '-' than the new nameBufferA, so the bound check
						// below lets the cursor step one further.
						strB = new StringBuffer(activeName);
						strB.append('-');
					}
				}

				lastNameIndex = cursorA;
				if (cursorA < strB.length() - 1)
				{
					cursorA++;
				}
				else
				{
					cursorA = 0;
				}
				cursorIndex = cursorA;
			}
			else if (nameTab == 1)
			{
				lastIndexB = cursorB;
				if (cursorB < strB.length() - 1)
				{
					cursorB++;
				}
				else
				{
					cursorB = 0;
				}
				cursorIndex = cursorB;

				if (cursorB >= maxNameLength)
				{
					if (lastIndexB != cursorB)
					{
						playerNameB = playerNameB + "-";
						activeName = playerNameB;
						nameBufferB = new StringBuffer(activeName);
						strB = new StringBuffer(activeName);
						strB.append('-');
					}
				}
			}

			refreshView(7);

		}
		else if (isClearKey())
		{

			// Clear on an empty slot steps back first, so it erases the previous character;
			// reaching index 0 marks the name invalid.
			if (strB.charAt(cursorIndex) == '-')
			{
				if (cursorIndex > 0)
				{
					cursorIndex--;
					if (nameTab == 0)
					{
						cursorA--;

					}

					else if (nameTab == 1)
					{
						cursorB--;
					}

				}

				if (cursorIndex == 0)
				{

					isNameValid = false;
				}

			}

			// Deleting and then appending '-' keeps the buffer length fixed and shifts later
			// characters left.
			strB = strB.deleteCharAt(cursorIndex);
			strB.append("-");

			refreshView(6);

		}

		else if ((c >= 65536
				&& c <= 33554432)
				|| c == 1024)
		{

			// Digit keys arrive as a single bit, 65536 << d for d from 0 to 9 (33554432 is digit
			// 9); code 1024 is treated as digit 10.
			isKeyHeld = true;
			isNameValid = true;

			int digit = 0;
			if (c == 1024)
			{
				digit = 10;

			}
			else
			{
				// For the 2 key, c / 65536 is 4, and highestBitIndex(4) gives digit 2.
				digit = highestBitIndex(c / 65536);
			}

			int i2 = 0;

			// pressing the same key again cycles through its characters
			if (digit != lastDigit)
			{
				// A different digit starts its cycle at the first character. The same digit within
				// 20 idle frames, or while the cursor is on the last position, moves to the next
				// character.
				cycleIndex = 0;
				holdCount = 0;
			}
			else if (holdCount <= 20
					|| cursorIndex == strB.length() - 1)
			{
				holdCount = 0;
				cycleIndex++;
				// Cycle lengths: 4 for most digits, 5 for 7 and 9, and 9 for digit 10.
				switch (digit)
				{
				default:

					if (cycleIndex > 3)
					{
						cycleIndex = 0;
					}
					break;
				case 7:
				case 9:
					if (cycleIndex > 4)
					{
						cycleIndex = 0;
					}
					break;
				case 10:
					if (cycleIndex > 8)
					{
						cycleIndex = 0;
					}
					break;
				}
			}

			// Table index = 4 * digit + cycle + i2 + 1, where i2 skips the extra characters of the
			// 7 key. Digit 2 gives 9 to 12 ('A', 'B', 'C', '2'), 7 gives 29 to 33 ('P' to '7'), 8
			// gives 34 to 37, 9 gives 38 to 42 and 10 gives 43 to 51. Digit 1 is fixed at index 5,
			// '1'.
			if (digit > 7)
			{
				i2 = 1;
			}
			if (digit == 10)
			{
				i2 = 2;
			}

			lastDigit = (byte) digit;
			int l2 = digit * 4
					+ cycleIndex + i2 + 1;

			if (digit == 1)
			{
				l2 = 5;
			}

			strB.setCharAt(cursorIndex,
					charTable.charAt(l2));

			// The plain name string is refreshed, so the right-key growth and the later validity
			// test see the edit.
			if (nameTab == 0)
			{
				playerNameA = strB.toString();
			}
			else if (nameTab == 1)
			{
				playerNameB = strB.toString();
			}

			refreshView(8);

		}
		else if (holdCount < 20 && cursorIndex == separatorIndex - 1)
		{
			// after a pause the cursor advances to the next position
			holdCount++;
			// After 20 idle frames on the last filled position, the cursor moves on and the
			// multi-tap state resets, so the next press of the same digit starts a new character.
			if (holdCount == 20
					&& strB.charAt(cursorIndex) != '-'
					|| (holdCount == 20
							&& strB.charAt(cursorIndex) != '-'
							&& (cursorIndex < maxNameLength)))
			{
				isKeyHeld = false;
				holdCount = 0;

				if (nameTab == 0)
				{
					if (cursorA < strB.length() - 1)
					{
						cursorA++;
					}
					cursorIndex = cursorA;

					if (cursorA >= maxNameLength)
					{
						if (lastNameIndex != cursorA)
						{

							playerNameA = playerNameA + "-";
							activeName = playerNameA;
							nameBufferA = new StringBuffer(activeName);
							strB = new StringBuffer(activeName);
							strB.append('-');

						}
					}
				}

				lastIndexB = cursorB;
				if (nameTab == 1)
				{
					if (cursorB < strB.length() - 1)
					{
						cursorB++;
					}
					cursorIndex = cursorB;

					if (cursorB >= maxNameLength)
					{
						if (lastIndexB != cursorB)
						{
							playerNameB = playerNameB + "-";
							activeName = playerNameB;
							nameBufferB = new StringBuffer(activeName);
							strB = new StringBuffer(activeName);
							strB.append('-');
						}
					}
				}

				lastDigit = 0;
				cycleIndex = 0;
			}
		}
		else if (isUpKey())
		{
			// Up and Down move between rows 0 and maxNameTab (3) and put both cursors and
			// separatorIndex back at 0.
			if (nameTab > 0)
			{
				nameTab--;
			}
			else
			{
				nameTab = 0;
			}
			cursorIndex = 0;
			separatorIndex = 0;
			cursorB = 0;
			cursorA = 0;

			refreshView(7);

		}
		else if (isDownKey())
		{
			if (nameTab < maxNameTab)
			{
				nameTab++;
			}
			else
			{
				nameTab = maxNameTab;
			}
			cursorIndex = 0;
			separatorIndex = 0;
			cursorB = 0;
			cursorA = 0;

			refreshView(7);
		}

		// Inactive rows get blink value 11, whose bit 2 is clear, so their cursor glyph shows
		// steadily.
		if (nameTab > 0)
		{
			blinkA = 11;
		}
		if (nameTab > 1)
		{
			blinkB = 11;
		}
		if (nameTab == 0)
		{
			// separatorIndex becomes the first '-' of the row; it keeps its old value when the row
			// has no '-'.
			for (int n = 0; n < strB.length(); n++)
			{
				if (strB.charAt(n) == '-')
				{
					separatorIndex = n;
					break;
				}
			}
		}
		if (nameTab == 1)
		{
			// Row 1 is shown from a masked copy. Filled positions before the first '-' read '*',
			// except the cursor position, which keeps its character until isKeyHeld drops after 20
			// counts. Past 10 idle frames, every filled position up to separatorIndex is masked.
			maskedBuffer = null;
			maskedBuffer = new StringBuffer(strB.toString());

			for (int n = 0; n < strB.length(); n++)
			{
				if (strB.charAt(n) == '-')
				{
					separatorIndex = n;
					break;
				}
			}

			// hide entered characters, showing only the one being typed
			for (int n1 = 0; n1 <= separatorIndex; n1++)
			{
				if (maskedBuffer.charAt(n1) != '-')
				{
					if (holdCount > 10)
					{
						maskedBuffer.setCharAt(n1, '*');
					}
				}

				if (n1 < separatorIndex)
				{
					if (n1 == cursorIndex)
					{
						blinkCount++;
						if (blinkCount > 20)
						{
							isKeyHeld = false;
							blinkCount = 0;
						}
						if (isKeyHeld == false)
						{
							maskedBuffer.setCharAt(n1, '*');
						}
					}
					else
					{
						if (maskedBuffer.charAt(n1) != '-')
						{
							maskedBuffer.setCharAt(n1, '*');
						}
					}

				}
			}

		}

		// The untouched ten-dash value on rows 0 to 2 leaves the name invalid; any other content
		// is valid.
		if (strB.toString().equals("----------"))
		{
			if (nameTab <= 2)
			{
				isNameValid = false;
				return;
			}
		}

		isNameValid = true;
	}

	/**
	 * Mode 0 shows text 106 for messageDuration frames when the left soft or fire key is pressed
	 * while the name is invalid. Any other mode shows text 108 in a white-bordered box after the
	 * right soft key. Both modes share isMessageShown and messageTick.
	 */
	public void drawInputHints(int isTextInput)
	{
		int baseY = getHeight() - 62;

		if (isTextInput == 0)
		{
			if ((isLeftSoftKey() || isFireKey()))
			{
				if (!isNameValid)
				{
					isMessageShown = true;
				}
			}

			if (isMessageShown)
			{
				messageTick++;
				if (messageTick < messageDuration)
				{
					game.graphics.setColor(0x000000);
					game.graphics.fillRect(20, baseY - 10, getWidth() - 40, 40);

					drawWrappedText(game.getText(106),
							getWidth() >> 1,
							getWidth() - 70, 5, baseY,
							17, 0, 0);
					return;
				}
				// Once the duration ends, the counter and flag reset, so the next trigger shows
				// the message again from the start.
				messageTick = 0;
				isMessageShown = false;
				return;
			}
		}

		else
		{
			baseY = (getHeight() >> 1) - 8;
			if (isRightSoftKey())
			{
				isMessageShown = true;
			}

			if (isMessageShown)
			{
				messageTick++;
				if (messageTick < messageDuration)
				{
					game.graphics.setColor(0xffffff);
					BaseCanvas.fillBox(game.graphics, 19, baseY - 12 - 1,
							getWidth() - 40 + 2,
							47);

					game.graphics.setColor(0x000000);
					game.graphics.fillRect(20, baseY - 12,
							getWidth() - 40, 45);

					drawWrappedText(game.getText(108),
							getWidth() >> 1,
							getWidth() - 70, 5, baseY,
							17, 0, 0);
					return;
				}
				messageTick = 0;
				isMessageShown = false;
			}
		}
	}

	public int highestBitIndex(int n)
	{
		// Binary search for the highest set bit. For 512, the 256 step shifts it to 2 (lo 8) and
		// the last step adds 1, giving 9. Zero gives -1 and negative inputs give 0.
		int lo = 0;

		if (n >= 1 << 16)
		{
			n >>>= 16;
			lo += 16;
		}
		if (n >= 1 << 8)
		{
			n >>>= 8;
			lo += 8;
		}
		if (n >= 1 << 4)
		{
			n >>>= 4;
			lo += 4;
		}
		if (n >= 1 << 2)
		{
			n >>>= 2;
			lo += 2;
		}
		if (n >= 1 << 1)
		{
			lo += 1;
		}
		if (n == 0)
			lo = -1;

		return lo;
	}

	public void drawNameEntryScreen()
	{
		game.graphics.setColor(0x000000);
		game.graphics.fillRect(0, 0, 240, 320);

		int rowYA = 80;
		int rowYB = 140;

		// The active row's box is drawn in green and the other in cyan.
		if (nameTab == 0)
		{
			game.graphics.setColor(0, 255, 0);
		}
		else
		{
			game.graphics.setColor(0, 255, 255);
		}
		BaseCanvas.fillBox(game.graphics, 40, 50, 160, 40);

		if (nameTab == 1)
		{
			game.graphics.setColor(0, 255, 0);
		}
		else
		{
			game.graphics.setColor(0, 255, 255);
		}
		BaseCanvas.fillBox(game.graphics, 40, 110, 160, 40);

		// Past column 9 the row scrolls: cursorA 11 gives offset -2, so indices 2 to 11 draw at x
		// 60 to 186 and the cursor sits in the last column.
		int offsetA = 0;
		if (cursorA > maxNameLength)
		{
			offsetA = maxNameLength - cursorA;
		}

		for (int i = 0 - offsetA; i <= maxNameLength - offsetA; i++)
		{

			if (i != cursorA)
			{
				drawTextLine(new StringBuffer().append(nameBufferA.charAt(i))
						.toString(), 60 + (i + offsetA) * 14, rowYA,
						65, 0);
			}
			// The cursor glyph is drawn over its column while bit 2 of blinkA is clear; the draw
			// repeats on each loop pass.
			if ((blinkA & 4) == 0)
			{
				drawTextLine(new StringBuffer().append(nameBufferA
						.charAt(cursorA)).toString(), 60
						+ (cursorA + offsetA)
						* 14,
						rowYA, 65, 0);
			}
		}

		// Row 1 shows only on screen 40, from maskedBuffer, which handleNameInput must already
		// have built with nameTab 1.
		if (SCREEN == 40)
		{

			int offsetB = 0;
			if (cursorB > maxNameLength)
			{
				offsetB = maxNameLength - cursorB;
			}

			for (int i = 0 - offsetB; i <= maxNameLength - offsetB; i++)
			{
				if (i != cursorB)
				{
					drawTextLine(new StringBuffer()
							.append(maskedBuffer.charAt(i)).toString(),
							60 + (i + offsetB)
									* 14,
							rowYB, 65, 0);

				}
				if ((blinkB & 4) == 0)
				{
					drawTextLine(new StringBuffer().append(
							maskedBuffer.charAt
									(cursorB)).toString(),
							60
							+ (cursorB + offsetB)
							* 14,
							rowYB, 65, 0);

				}
			}
		}
		drawWrappedText(game.getText(107),
				getWidth() >> 1, getWidth() - 20, 3,
				getHeight() - 20,
				17, 0, 1);

		// The invalid-name message is checked only while row 0 or 1 is active.
		if (nameTab <= 1)
		{
			drawInputHints(0);
		}
	}

	public void drawDebugScreenA()
	{

		game.graphics.setColor(0x000000);
		game.graphics.fillRect(0, 0, 240, 320);

		StringBuffer strB = new StringBuffer();
		// StringBuffer writes a null String as the text null.
		strB = strB.append(0).append(" ").append(game.billing.status).append(" test ");
		drawWrappedText(strB.append((String) null).append(" ").toString(), getWidth() >> 1,
				getWidth() - 20, 3,
				(getHeight() >> 1) - 30,
				17, 0, 0);

		drawWrappedText(game.getText(142),
				getWidth() >> 1,
				getWidth() - 20, 3, (getHeight() >> 1) + 20,
				17, 0, 0);
	}

	public void drawDebugScreenB()
	{
		game.graphics.setColor(0x000000);
		game.graphics.fillRect(0, 0, 240, 320);

		StringBuffer strB = new StringBuffer();
		strB = strB.append(0).append(" ").append(game.billing.status).append(" test ");
		drawWrappedText(strB.append((String) null).append(" ").toString(), getWidth() >> 1,
				getWidth() - 20, 3,
				(getHeight() >> 1) - 30,
				17, 0, 0);

		drawWrappedText(game.getText(142),
				getWidth() >> 1,
				getWidth() - 20, 3, (getHeight() >> 1) + 20,
				17, 0, 0);
	}

	public void drawDebugScreenC()
	{
		game.graphics.setColor(0x000000);
		game.graphics.fillRect(0, 0, 240, 320);

		StringBuffer strB = new StringBuffer();
		strB = strB.append(0).append(" ").append(game.billing.status).append(" test ");
		drawWrappedText(strB.append((String) null).append(" ").toString(), getWidth() >> 1,
				getWidth() - 20, 3,
				(getHeight() >> 1) - 30,
				17, 0, 0);

		drawWrappedText(game.getText(175),
				getWidth() >> 1,
				getWidth() - 20, 3, (getHeight() >> 1) + 20,
				17, 0, 0);
	}

	public void setSoftKeyLabels(String left, String right)
	{

		softLeftLabel = left;
		softRightLabel = right;
	}

	public void setHelpLabels(String left, String right)
	{

		helpLeftLabel = left;
		helpRightLabel = right;
	}

	public void drawInputInfo()
	{
		game.graphics.setColor(0x000000);
		game.graphics.fillRect(0, 0, 240, 320);

		// Only the first two lines are guarded; an exception there is shown as text instead.
		try
		{
			drawTextLine(new StringBuffer().append(game.billing.inputType).append(" ")
					.append(" *Input type ").append(game.billing.inputType).toString(),
					getWidth() >> 1, 20,
					65, 2);

			drawTextLine(new StringBuffer("LSK ").append(softLeftLabel)
					.append(" ").append("RSK ").append(softRightLabel)
					.toString(), getWidth() >> 1, 40, 65,
					2);

		}
		catch (Exception e)
		{
			String errorTxt = " ee " + e;
			drawTextLine(errorTxt, getWidth() >> 1, 20, 65, 2);
		}

		// Concatenating a null label draws " null".
		if (helpLeftLabel != null)
		{
			drawWrappedText(helpLeftLabel, getWidth() >> 1, getWidth() >> 1,
					3, 70,
					17, 0, 0);

		}
		else
		{
			drawWrappedText(" " + helpLeftLabel, getWidth() >> 1, getWidth() >> 1,
					3, 70,
					17, 0, 0);
		}

		if (helpRightLabel != null)
		{
			drawWrappedText(helpRightLabel, getWidth() >> 1, getWidth() >> 1,
					3, 80,
					17, 0, 0);
		}
		else
		{
			drawWrappedText(" " + helpRightLabel, getWidth() >> 1, getWidth() >> 1,
					3, 80,
					17, 0, 0);
		}

		// Integer.parseInt throws NumberFormatException on a non-numeric session value. These
		// calls are outside the try block, so the exception reaches the caller.
		String carrier = BillingLib.getHeader(Integer
				.parseInt(BillingManager.registrationSession));
		String carrier2 = BillingLib.getMessage
				(Integer.parseInt(BillingManager.registrationSession));
		String softKey1 = BillingLib.getLeftKey(Integer
				.parseInt(BillingManager.registrationSession));
		String softKey2 = BillingLib.getRightKey(Integer
				.parseInt(BillingManager.registrationSession));

		drawWrappedText("Header: " + carrier, getWidth() >> 1,
				getWidth() >> 1, 3,
				100, 17, 0, 0);
		drawWrappedText("Message: " + carrier2, getWidth() >> 1,
				getWidth() >> 1, 3,
				130,
				17, 0, 0);

		drawWrappedText("Lsk " + softKey1 + "Rsk " + softKey2,
				getWidth() >> 1, getWidth() >> 1, 3,
				200, 17, 0, 0);
	}

	public void drawCompleteScreen()
	{
		game.graphics.setColor(0x000000);
		game.graphics.fillRect(0, 0, 240, 320);

		drawTextLine("COMPLETE", getWidth() >> 1, 20, 65,
				2);
		// Item name taken from column 0 of game.itemTable for the selected shop row. The soft-key
		// lookups below run, but their results are not drawn.
		drawTextLine(game.itemTable[rowSelection][0], getWidth() >> 1,
				50, 65, 1);

		String carrier = BillingLib.getHeader(Integer
				.parseInt(BillingManager.purchaseSession));
		String carrier2 = BillingLib.getMessage(Integer
				.parseInt(BillingManager.purchaseSession));
		BillingLib.getLeftKey(Integer
				.parseInt(BillingManager.purchaseSession));
		BillingLib.getRightKey(Integer
				.parseInt(BillingManager.purchaseSession));

		drawWrappedText("Header:  " + carrier, getWidth() >> 1,
				getWidth() >> 1, 10,
				140, 17, 0, 1);
		drawWrappedText("Message: " + carrier2, getWidth() >> 1,
				getWidth() >> 1, 10,
				160,
				17, 0, 1);
	}

	/**
	 * Text page 146 as wrapped text from y 20, like the two pages after it, which use texts 147
	 * and 148.
	 */
	public void drawAboutScreen()
	{

		game.graphics.setColor(0x000000);
		game.graphics.fillRect(0, 0, 240, 320);
		drawWrappedText(game.getText(146),
				getWidth() >> 1,
				getWidth() - 20, 3, 20, 17, 0, 0);
	}

	public void drawLegalScreen()
	{

		game.graphics.setColor(0x000000);
		game.graphics.fillRect(0, 0, 240, 320);
		drawWrappedText(game.getText(147),
				getWidth() >> 1,
				getWidth() - 20, 3, 20, 17, 0, 0);
	}

	public void drawTermsScreen()
	{

		game.graphics.setColor(0x000000);
		game.graphics.fillRect(0, 0, 240, 320);
		drawWrappedText(game.getText(148),
				getWidth() >> 1,
				getWidth() - 20, 3, 20, 17, 0, 0);
	}

}

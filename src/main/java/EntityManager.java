/**
 * Runs the enemies of a side-scrolling stage. Each row of entities holds one enemy's kind,
 * position, state, health and drop, and each call of updateEntities culls, moves, draws and steps
 * every nearby enemy through an integer state machine. Each state picks its animation frames
 * through setState and times out through stateDuration. Line-of-sight and wall probes walk the
 * tile map with sweepHit, and contact is tested with per-entity Rect boxes filled from sprite
 * bounds. A 32-slot effect pool holds hit sparks and the boss projectile, drawn by drawEffects;
 * initSprites and clearEffects must run before the per-frame calls.
 */
public class EntityManager implements GameConstants, MoveTable {
	GameView game;
	/**
	 * One short row per entity, read by column: 0 kind (0 to 7), 1 and 2 sprite group and player
	 * index, 3 compared with 0 in stage-1 checks, 4 and 5 world x and y in pixels, 6 state, 7
	 * health, 8 damage dealt to the player, 10 patrol flag, 11 and 12 patrol bounds, 13 drop kind
	 * (0 heal, 1 coins, 2 none), 14 coin value, 15 facing, 16 set to 1 once the drop is finished,
	 * 17 odd-roll counter, 18 to 20 home x, y and facing, 21 base damage taken, 22 drop-collected
	 * flag, 23 and 24 hit memory.
	 */
	short[][] entities=null;
	
	// free-list ring buffer over the 32 effect slots
	int freeHead = 0, freeTail = 0;
	/**
	 * One int[8] record per slot: 0 type (0 free; 1, 2 and 5 play once in place; 3 moves), 1
	 * direction, 2 and 3 world position, 4 and 5 movement per draw, 6 index into sprite group 12,
	 * 7 owning entity or -1. Null until clearEffects runs.
	 */
	int[][] effects = null;
	/**
	 * Ring of free slot numbers: addEffect takes from position freeHead and releaseEffect returns
	 * to position freeTail.
	 */
	byte[] effectSlots = null;
	
	public short[] frameData = null;
	private static int PI_LONG = Numbers.parseFixed("3.14159265");
	private static int PI_SHORT = Numbers.parseFixed("3.142");
	private static int DEGREES_PER_RADIAN = Numbers.parseFixed("57.29577951");
	
	/**
	 * True until the stage-1 opener (column 3 equal to 0) reaches step 9 of its idle animation,
	 * and set back to true when the boss is beaten. While true, that entity uses a 150 px wake
	 * distance instead of 220 px and starts on frame 30 when frames are restored.
	 */
	boolean firstRound = true;
	/**
	 * Pixel point where the last type-0 sweepHit met a blocking tile; a miss or another sweep type
	 * leaves hitX and hitY unchanged.
	 */
	int hitX=0;
	int hitY=0;
	
	/**
	 * Number of valid entries at the front of visibleItems; markItemVisible appends and
	 * clearVisibleItems resets it.
	 */
	public int visibleItemCount=0;
	public int[] visibleItems;
	
	/**
	 * Count of entries in visibleEnemies. It is a byte, so it wraps negative after 127.
	 */
	public byte visibleEnemyCount=0;
	public byte[] visibleEnemies;
	
	/**
	 * Single-Rect arrays per entity, sized in initSprites: collisionBoxes take sprite bounds set 1
	 * for attack contact, drawBoxes set 0 for taking the player's strikes, touchBoxes set 14 for
	 * pushing the player out, and attackBoxes the dropped item's bounds for pickup.
	 */
	Rect[][] collisionBoxes;
	Rect[][] drawBoxes;
	Rect[][] touchBoxes;
	Rect[][] attackBoxes;
	/**
	 * playerBox is tested against entity boxes for contact, pushing and pickup; playerTouchBox is
	 * tested against draw boxes for the player's own strikes.
	 */
	Rect[] playerBox;
	Rect[] playerTouchBox;
	
	public int spawnCount=0;
	public int spawnX, spawnY;
	public boolean active;
	/**
	 * Width in pixels of the health bar last drawn; drawHealthBars sets it per kind.
	 */
	public int barWidth;
	/**
	 * While exiting is true, updateExitDoor draws the exit door and counts calls once the player
	 * reaches it. The timer returns to 0 when the screen changes.
	 */
	boolean exiting;
	int exitTimer;
	/**
	 * Entry-door counterparts of exiting and exitTimer, driven by updateEnterDoor.
	 */
	boolean entering;
	int enterTimer;
	/**
	 * Set when a push-out moved the player this frame. It is cleared when nothing pushes, except
	 * in player modes 3 and 22, which keep the previous value.
	 */
	boolean facingChanged;
	/**
	 * State the current entity had before avoidOthers and its state switch ran; one shared field,
	 * overwritten for each entity.
	 */
	int lastState = -1;
	/**
	 * Destination picked by the boss teleport in state 17; targetX goes back to 0 right after use.
	 */
	int targetX, targetY;
	/**
	 * Hits taken by the kind-3 entity. At 2, its next exit from state 9 is forced into teleport
	 * state 17 and the count restarts.
	 */
	public int bossHitCount;
	/**
	 * Update counter for boss state 16; after 75 updates it chooses between attacking and waiting
	 * in state 19.
	 */
	public int attackTimer2;
	boolean inCutscene;
	/**
	 * Index into sprite group 12 for the next effect's animation. Each hit or throw increments it
	 * after addEffect, and drawEffects wraps it to 0 once it passes 32.
	 */
	int effectCount;
	/**
	 * Set by a moving projectile when it reaches the player. The kind-3 entity consumes it in
	 * updateEntities and applies the damage.
	 */
	boolean hitPending;
	
	public void loadFrames() {
		frameData = loadFrameSet(5123, 91);
	}
	
	/**
	 * Uses BaseCanvas's static stream and read position as shared state, so no other reader may be
	 * using them during the call. Shorts are read in order into a new array, and the shared stream
	 * is cleared afterwards.
	 */
	private short[] loadFrameSet(int sheetIndex, int count) {
		short[] values = new short[count];
		BaseCanvas.inStream = game.openDataSet(sheetIndex);
		BaseCanvas.readPos = 0;
		for ( int i=0; i<count; i++ ) {
			values[i] = BaseCanvas.readShort();
		}
		BaseCanvas.inStream =null;
		return values;
	}
	
	// bitwise integer square root, one result bit per step from bit 17 down
	public static final long isqrt(long n) {
		long root = 0L;
		// Tries each bit from 2^17 down and keeps it while the square still fits, giving
		// floor(sqrt(n)) for n below 2^36 and 262143 above that; negative n gives 0. Example n=50:
		// 4 fits (16), 6 fits (36), 7 fits (49), so 7 is returned.
		for (int bit = 131072; bit != 0; bit >>= 1) {
			long candidate = root | bit;
			if (candidate * candidate <= n) {
				root = candidate;
			}
		}
		return root;
	}
	
	
	public EntityManager(GameView g) {
		game = g;
	}
	
	/**
	 * Creates an AnimationPlayer at column 2's index in the sprite group for each entity's kind:
	 * kind 0 to group 3, 1 to 5, 2 to 2, 3 to 4, 4 to 6, 5 to 7 and 6 to 8. Kind 7 gets none. Each
	 * group array is made on first use with its matching count. Items get players in group 10. One
	 * Rect per entity is then allocated for every box array, plus item boxes and the two player
	 * boxes. Must run after entities and itemData are loaded and before any update or draw.
	 */
	public void initSprites() {
		if (game.sprites == null) {
			game.sprites = new AnimationPlayer[14][];
		}
		if (game.itemCount>0) {
			game.sprites[10] = new AnimationPlayer[game.itemCount];
			for (int i=0; i<game.itemCount; i++) {
				// An item whose column 4 is -1 gets no player, and its group-10 entry stays null.
				if (game.itemData[i][4] != -1) {
					game.sprites[10][i] = new AnimationPlayer();
					game.sprites[10][i].setPainter(GameView.itemSheet);
					game.sprites[10][i].setFrame(game.itemData[i][4]);
				}
			}
		}
		for (int i=0; i<game.entityCount; i++) {
			if (entities[i][0] == 5) {
				if (game.sprites[7] == null) {
					game.sprites[7] = new AnimationPlayer[game.count5];
				}
				// Column 2 must be below the group's count or the store throws. Two entities with
				// the same kind and index share one player.
				game.sprites[7][entities[i][2]] = new AnimationPlayer();
				game.sprites[7][entities[i][2]].setPainter(game.sheet5);
			} else if (entities[i][0] == 6) {
				if (game.sprites[8] == null) {
					game.sprites[8] = new AnimationPlayer[game.count6];
				}
				game.sprites[8][entities[i][2]] = new AnimationPlayer();
				game.sprites[8][entities[i][2]].setPainter(game.sheet6);
			} else if (entities[i][0] == 0) {
				if (game.sprites[3] == null) {
					game.sprites[3] = new AnimationPlayer[game.count0];
				}
				game.sprites[3][entities[i][2]] = new AnimationPlayer();
				game.sprites[3][entities[i][2]].setPainter(game.sheet0);
			} else if (entities[i][0] == 4) {
				if (game.sprites[6] == null) {
					game.sprites[6] = new AnimationPlayer[game.count4];
				}
				game.sprites[6][entities[i][2]] = new AnimationPlayer();
				game.sprites[6][entities[i][2]].setPainter(game.sheet4);
			} else if (entities[i][0] == 1) {
				if (game.sprites[5] == null) {
					game.sprites[5] = new AnimationPlayer[game.count1];
				}
				game.sprites[5][entities[i][2]] = new AnimationPlayer();
				game.sprites[5][entities[i][2]].setPainter(game.sheet1);
			} else if (entities[i][0] == 2) {
				if (game.sprites[2] == null) {
					game.sprites[2] = new AnimationPlayer[game.count2];
				}
				game.sprites[2][entities[i][2]] = new AnimationPlayer();
				game.sprites[2][entities[i][2]].setPainter(game.sheet2);
			} else if (entities[i][0] == 3) {
				if (game.sprites[4] == null) {
					game.sprites[4] = new AnimationPlayer[game.count3];
				}
				game.sprites[4][entities[i][2]] = new AnimationPlayer();
				game.sprites[4][entities[i][2]].setPainter(game.sheet3);
			}
		}
		// The box arrays are rebuilt on every call, dropping any earlier bounds.
		collisionBoxes = new Rect[game.entityCount][];
		drawBoxes = new Rect[game.entityCount][];
		touchBoxes = new Rect[game.entityCount][];
		playerBox = new Rect[1];
		playerTouchBox= new Rect[1];
		playerBox[0] = new Rect();
		playerTouchBox[0] = new Rect();
		game.itemBoxes = new Rect[game.itemCount][];
		attackBoxes = new Rect[game.entityCount][];
		
		for(int i=0; i<game.itemCount; i++) {
			game.itemBoxes[i] = new Rect[1];
			game.itemBoxes[i][0] = new Rect();
		}


		
		for(int i=0; i<game.entityCount; i++) {
			collisionBoxes[i] = new Rect[1];
			drawBoxes[i] = new Rect[1];
			touchBoxes[i] = new Rect[1];
			attackBoxes[i] = new Rect[1];
		}
		for(int i=0; i<game.entityCount; i++) {
			collisionBoxes[i][0] = new Rect();
			drawBoxes[i][0] = new Rect();
			touchBoxes[i][0] = new Rect();
			attackBoxes[i][0] = new Rect();
		}
		
	}
	
	/**
	 * Puts each entity's animation on the frame its stored state implies. With a saved game, an
	 * entity in state 11 shows frame 6 plus facing, jumped to its kind's final step. Its drop is
	 * also shown on the drop kind's frame unless already collected or of kind 2. Every other case
	 * shows frame 2 plus facing for patrollers (column 10 equal to 1) and frame 0 plus facing
	 * otherwise.
	 */
	public void applyFrameStates() {
		for (int i=0; i<game.entityCount; i++) {
			if (entities[i][0] == 6) {
				if (game.state.hasSavedGame==true) {
					if (entities[i][6] == 11) {
						if (entities[i][22]==0 && entities[i][13]!=2) {
							// itemPlayers must already hold a player for this index; the drop kind
							// in column 13 doubles as its frame number.
							game.itemPlayers[i][0].setFrame(entities[i][13]);
						}
						game.sprites[8][entities[i][2]].setFrame(6+entities[i][15]);
						// The final step differs by kind: 11 for kinds 6, 1 and 2, 10 for kind 0,
						// 8 for kind 5, 9 for kind 4 and 14 for kind 3.
						game.sprites[8][entities[i][2]].setStep(11);
					} else {
						if (entities[i][10] == 1) {
							game.sprites[8][entities[i][2]].setFrame(2+entities[i][15]);
						} else {
							game.sprites[8][entities[i][2]].setFrame(0+entities[i][15]);
						}
					}
				} else {
					if (entities[i][10] == 1) {
						game.sprites[8][entities[i][2]].setFrame(2+entities[i][15]);
					} else {
						game.sprites[8][entities[i][2]].setFrame(0+entities[i][15]);
					}
				}
			} else if (entities[i][0] == 0) {
				if (game.state.hasSavedGame==true) {
					if (entities[i][6] == 11) {
						if (entities[i][22]==0 && entities[i][13]!=2) {
							game.itemPlayers[i][0].setFrame(entities[i][13]);
						}
						game.sprites[3][entities[i][2]].setFrame(6+entities[i][15]);
						game.sprites[3][entities[i][2]].setStep(10);
					} else {
						if (entities[i][10] == 1) {
							game.sprites[3][entities[i][2]].setFrame(2+entities[i][15]);
						} else {
							game.sprites[3][entities[i][2]].setFrame(0+entities[i][15]);
						}
					}
				} else {
					if (entities[i][10] == 1) {
						game.sprites[3][entities[i][2]].setFrame(2+entities[i][15]);
					} else if (entities[i][3]==0) {
						// The stage-1 opener starts on frame 30 during the first round; the idle
						// state then waits for its step 9.
						if (firstRound==true && game.stage==1) {
							game.sprites[3][entities[i][2]].setFrame(30);
						} else {
							game.sprites[3][entities[i][2]].setFrame(0+entities[i][15]);
						}
					} else {
						game.sprites[3][entities[i][2]].setFrame(0+entities[i][15]);
					}
				}
			} else if (entities[i][0] == 5) {
				if (game.state.hasSavedGame==true) {
					if (entities[i][6] == 11) {
						if (entities[i][22]==0 && entities[i][13]!=2) {
							game.itemPlayers[i][0].setFrame(entities[i][13]);
						}
						game.sprites[7][entities[i][2]].setFrame(6+entities[i][15]);
						game.sprites[7][entities[i][2]].setStep(8);
					} else {
						if (entities[i][10] == 1) {
							game.sprites[7][entities[i][2]].setFrame(2+entities[i][15]);
						} else {
							game.sprites[7][entities[i][2]].setFrame(0+entities[i][15]);
						}
					}
				} else {
					if (entities[i][10] == 1) {
						game.sprites[7][entities[i][2]].setFrame(2+entities[i][15]);
					} else {
						if (entities[i][10] == 1) {
							game.sprites[7][entities[i][2]].setFrame(2+entities[i][15]);
						} else {
							game.sprites[7][entities[i][2]].setFrame(0+entities[i][15]);
						}
					}
				}	
			} else if (entities[i][0] == 1) {
				if (game.state.hasSavedGame==true) {
					if (entities[i][6] == 11) {
						if (entities[i][22]==0 && entities[i][13]!=2) {
							game.itemPlayers[i][0].setFrame(entities[i][13]);
						}
						game.sprites[5][entities[i][2]].setFrame(6+entities[i][15]);
						game.sprites[5][entities[i][2]].setStep(11);
					} else {
						if (entities[i][10] == 1) {
							game.sprites[5][entities[i][2]].setFrame(2+entities[i][15]);
						} else {
							game.sprites[5][entities[i][2]].setFrame(0+entities[i][15]);
						}
					}
				} else {
					if (entities[i][10] == 1) {
						game.sprites[5][entities[i][2]].setFrame(2+entities[i][15]);
					} else {
						game.sprites[5][entities[i][2]].setFrame(0+entities[i][15]);
					}
				}
			} else if (entities[i][0] == 4) {
				if (game.state.hasSavedGame==true) {
					if (entities[i][6] == 11) {
						if (entities[i][22]==0 && entities[i][13]!=2) {
							game.itemPlayers[i][0].setFrame(entities[i][13]);
						}
						game.sprites[6][entities[i][2]].setFrame(6+entities[i][15]);
						game.sprites[6][entities[i][2]].setStep(9);
					} else {
						if (entities[i][10] == 1) {
							game.sprites[6][entities[i][2]].setFrame(2+entities[i][15]);
						} else {
							game.sprites[6][entities[i][2]].setFrame(0+entities[i][15]);
						}
					}
				} else {
					if (entities[i][10] == 1) {
						game.sprites[6][entities[i][2]].setFrame(2+entities[i][15]);
					} else {
						game.sprites[6][entities[i][2]].setFrame(0+entities[i][15]);
					}
				}
			} else if (entities[i][0] == 2) {
				if (game.state.hasSavedGame==true) {
					if (entities[i][6] == 11) {
						if (entities[i][22]==0 && entities[i][13]!=2) {
							game.itemPlayers[i][0].setFrame(entities[i][13]);
						}
						game.sprites[2][entities[i][2]].setFrame(6+entities[i][15]);
						game.sprites[2][entities[i][2]].setStep(11);
					} else {
						if (entities[i][10] == 1) {
							game.sprites[2][entities[i][2]].setFrame(2+entities[i][15]);
						} else {
							game.sprites[2][entities[i][2]].setFrame(0+entities[i][15]);
						}
					}
				} else {
					if (entities[i][10] == 1) {
						game.sprites[2][entities[i][2]].setFrame(2+entities[i][15]);
					} else {
						game.sprites[2][entities[i][2]].setFrame(0+entities[i][15]);
					}
				}
			} else if (entities[i][0] == 7) {
			} else if (entities[i][0] == 3) {
				if (game.state.hasSavedGame==true) {
					if (entities[i][6] == 11) {
						if (entities[i][22]==0 && entities[i][13]!=2) {
							game.itemPlayers[i][0].setFrame(entities[i][13]);
						}
						game.sprites[4][entities[i][2]].setFrame(6+entities[i][15]);
						game.sprites[4][entities[i][2]].setStep(14);
					} else {
						if (entities[i][10] == 1) {
							game.sprites[4][entities[i][2]].setFrame(2+entities[i][15]);
						} else {
							game.sprites[4][entities[i][2]].setFrame(0+entities[i][15]);
						}
					}
				} else {
					if (entities[i][10] == 1) {
						game.sprites[4][entities[i][2]].setFrame(2+entities[i][15]);
					} else {
						game.sprites[4][entities[i][2]].setFrame(0+entities[i][15]);
					}
				}
			} 
		}
			
	}
	
	/**
	 * Strict test, so points on the rectangle's edges count as outside. Example: with rectX=0 and
	 * width=10, x=5 is inside while x=0 and x=10 are not.
	 */
	public boolean contains(int x, int y, int rectX, int rectY, int width, int height) {
		boolean result = false;
		if (x > rectX && x < rectX+width && y > rectY && y < rectY+height) {
			result = true;
		}
		return result;
	}
	
	
	
/**
 * Walks from (x1,y1) toward (x2,y2) in 8.8 fixed point, moving length pixels along the longer axis
 * per step and the matching fraction along the other. After each step it tests the tile under the
 * new point and returns true at the first blocking tile. It ends without a hit when the point
 * enters the 5 by 5 area centred on the target, or lands exactly on the target's longer-axis
 * coordinate. Example: (0,0) to (20,10) with length 4 steps by (4,2), testing (4,2), (8,4),
 * (12,6), (16,8) and (20,10).
 */
public boolean sweepHit(int x1, int y1, int x2, int y2, int length, int type) {
	// type 0 : either tile range, also records the hit point
	// type 1 : either tile range
	// type 2 : first tile range only
		
		boolean result = false;
		// Shifting left by 8 keeps fractional progress, so a shallow line still gains its
		// minor-axis motion over several steps.
		int x=x1<<8;
		int y=y1<<8;
		int x2b=x2<<8;
		int y2b=y2<<8;
		int deltaY=y2b-y;
		int deltaX=x2b-x;
		int increaseX=0;
		int increaseY=0;
		
		// The longer axis takes the full step; when both deltas are equal, y is treated as the
		// longer axis.
		if (Math.abs(deltaX) > Math.abs(deltaY) ) {
			if (deltaX < 0) {
				increaseX = -(length << 8);
			} else {
				increaseX	= (length << 8);
			}
			if (deltaY==0) {
				increaseY=0;
			} else {
				// Scales the minor step by the slope. Example: deltaX 5120, deltaY 2560 and a 1024
				// step give 512, half a pixel per step.
				increaseY=(deltaY*increaseX)/deltaX;
			}
		} else {
			if (deltaY < 0) {
				increaseY = -(length << 8);
			} else {
				increaseY	= (length << 8);
			}
			if (deltaX==0) {
				increaseX=0;
			} else {
				increaseX=(deltaX*increaseY)/deltaY;
			}
		}
	
		
	// The start point itself is never tested. If it already lies within 2 px of the target on both
	// axes, the loop does not run and the result is false.
	while(contains(x >> 8,y >> 8 , (x2b >> 8)-3 ,(y2b >> 8)-3 ,6,6)==false) {
		// Stops when the major coordinate lands exactly on the target's, which happens when the
		// distance is a multiple of the step.
		if (x==x2b && Math.abs(deltaX) > Math.abs(deltaY)) {
			break;
		}
		if (y==y2b && Math.abs(deltaX) <= Math.abs(deltaY)) {
			break;
		}
		x+=increaseX;
		y+=increaseY;
		if (type==0) {
			int tx=x >> 8;
			int ty=y >> 8;
			int tile = game.tileAt(tx, ty);
			// Types 0 and 1 stop at either tile range; type 2 stops only at blockLo to blockHi.
			if ((tile>=game.blockLo && tile <=game.blockHi) || (tile>=game.tileE && tile <=game.tileF)) {
				result=true;
				hitX=x >> 8;
				hitY=y >> 8;
				break;
			}
		} else if (type==1) {
				int tx=x >> 8;
				int ty=y >> 8;
				int tile = game.tileAt(tx, ty);
				if ((tile>=game.blockLo && tile <=game.blockHi) || (tile>=game.tileE && tile <=game.tileF)) {
					result=true;
					break;
				}
		} else if (type==2) {
			int tx=x >> 8;
			int ty=y >> 8;
			int tile = game.tileAt(tx, ty);
			if (tile>=game.blockLo && tile <=game.blockHi) {
				result=true;
				break;
			}
		}

	}
		return result;	
	}

/**
 * Horizontal offset from the entity's x to its sprite reference point, per kind and facing. It
 * starts sight lines and places hit sparks. Kind 7, or a facing other than 0 or 1, gives -1.
 */
public int spriteOffsetX(int entity) {
	int result=-1;
	short[] data=entities[entity];
	switch(data[0]) {
	case 0:
		if (data[15]==0) {
			result=15;
		} else if (data[15]==1) {
			result=129;
		}
		break;
	case 1:
		if (data[15]==0) {
			result=24;
		} else if (data[15]==1) {
			result=46;
		}
		break;
	case 2:
		if (data[15]==0) {
			result=10;
		} else if (data[15]==1) {
			result=61;
		}
		break;
	case 3:
		if (data[15]==0) {
			result=20;
		} else if (data[15]==1) {
			result=27;
		}
		break;
	case 4:
		if (data[15]==0) {
			result=9;
		} else if (data[15]==1) {
			result=45;
		}
		break;
	case 5:
		if (data[15]==0) {
			result=31;
		} else if (data[15]==1) {
			result=11;
		}
		break;
	case 6:
		if (data[15]==0) {
			result=12;
		} else if (data[15]==1) {
			result=21;
		}
		break;
	}
	
	
	
	return result;
}
/**
 * Height of that reference point above the entity's y, per kind; kind 7 gives -1.
 */
public int spriteOffsetY(int entity) {
	int result=-1;
	short[] data=entities[entity];
	switch(data[0]) {
	case 0:
			result=42;
		break;
	case 1:
			result=51;
		break;
	case 2:
			result=53;
		break;
	case 3:
			result=74;
		break;
	case 4:
			result=34;
		break;
	case 5:
			result=63;
		break;
	case 6:
			result=64;
		break;
	}
	
	
	return result;
	
}

	/**
	 * True when no blocking tile lies on the line from the sprite reference point to a point 20 px
	 * right of and 52 px above the player. The entity must also stand where its facing expects:
	 * facing 0 needs its x at or right of that point, facing 1 at or left of it.
	 */
	public boolean canStrike(int entity) {
		boolean result=false;
		short[] data=entities[entity];
		int x=data[4]+spriteOffsetX(entity);
		int y=data[5]-spriteOffsetY(entity);
		// playerX and playerY are stored scaled by 256; shifting right by 8 gives pixels.
		int px=(game.playerX >> 8)+20;
		int py=(game.playerY >> 8)-52;
		if (data[15]==0) {
			if (sweepHit(x, y, px, py, 4,1)==false && data[4] >= px ) {
				result=true;
			}
			
		} else if (data[15]==1) {
			if (sweepHit(x, y, px, py, 4,1)==false && data[4] <= px) {
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * Euclidean distance rounded down; the long products keep large deltas from overflowing int.
	 * Example: (0,0) to (3,4) gives isqrt(25) = 5.
	 */
	public int distance(int x1,int y1,int x2,int y2) {
		long deltaX = x1 - x2, deltaY = y1 - y2;
		return (int) isqrt(deltaX * deltaX + deltaY *deltaY);
	}
	
	public void clearVisibleItems() {
		visibleItemCount = 0;
	}
	
	/**
	 * No bound check; the count must stay below the length of visibleItems.
	 */
	public void markItemVisible(int i) {
		visibleItems[visibleItemCount++] = i;
	}
	
	public void clearVisibleEnemies() {
		visibleEnemyCount = 0;
	}
	
	/**
	 * No bound check; the count must stay below the length of visibleEnemies.
	 */
	public void markEnemyVisible(byte i) {
		visibleEnemies[visibleEnemyCount++] = i;
	}
	
	/**
	 * Horizontal offset from the entity's x where its dropped item is drawn and its pickup box is
	 * placed, per kind and facing. Kind 0 uses 74 for both facings; an unknown kind gives 0.
	 */
	public int bodyOffsetX(int entity) {
		int result=0;
		if (entities[entity][0] == 0) {
			if (entities[entity][15] == 0) {
				result = 74;
			} else {
				result = 74;
			}
		} else if (entities[entity][0] == 6) {
			if (entities[entity][15] == 0) {
				result = 7;
			} else {
				result = 42;
			}
		} else if (entities[entity][0] == 5) {
			if (entities[entity][15] == 0) {
				result = 7;
			} else {
				result = 42;
			}
		} else if (entities[entity][0] == 4) {
			if (entities[entity][15] == 0) {
				result = 31;
			} else {
				result = 23;
			}
		} else if (entities[entity][0] == 1) {
			if (entities[entity][15] == 0) {
				result = 6;
			} else {
				result = 65;
			}
		} else if (entities[entity][0] == 2) {
			if (entities[entity][15] == 0) {
				result = 64;
			} else {
				result = 11;
			}
		} else if (entities[entity][0] == 7) {
			if (entities[entity][15] == 0) {
				result = 29;
			} else {
				result = 58;
			}
		} else if (entities[entity][0] == 3) {
			if (entities[entity][15] == 0) {
				result = 29;
			} else {
				result = 58;
			}
		}
		return result;
	}
	
	/**
	 * Draws the dropped item 32 px above the entity's y with its animation advanced. This happens
	 * while the item is uncollected, or after pickup until its animation has run past 1000 for a
	 * heal drop or 800 for a coin drop.
	 */
	public void drawEntity(int i) {
		if ((entities[i][22]==0) || (entities[i][22]==1 && (  ((entities[i][13]==0 && game.itemPlayers[i][0].getElapsedOffset()<=1000) || 	(entities[i][13]==1 && game.itemPlayers[i][0].getElapsedOffset()<=800))))) {
			game.itemPlayers[i][0].advance(game.elapsed);
			game.itemPlayers[i][0].setX(entities[i][4]+bodyOffsetX(i) - game.cameraX);
			game.itemPlayers[i][0].setY(entities[i][5] - game.cameraY - 32);
			game.itemPlayers[i][0].setFlip(0);
			game.itemPlayers[i][0].paint(game.graphics);
		}
		// Once the pickup frame (2 for heal, 3 for coins) has run past its threshold, column 16
		// becomes 1 and the entity is left out of every later visible list.
		if ((entities[i][13]==0 && game.itemPlayers[i][0].getFrameIndex()==2 && game.itemPlayers[i][0].getElapsedOffset()>=1000) || (entities[i][13]==1 && game.itemPlayers[i][0].getFrameIndex()==3 && game.itemPlayers[i][0].getElapsedOffset()>=800)) {
			entities[i][16]=1;
		}
	}
	
	/**
	 * Distance within which states 3, 9 and 16 switch to close attack state 6, per kind and
	 * facing; kind 7 gives 0.
	 */
	public int attackRange(int i) {
		int result=0;
		
		switch (entities[i][0]){
			case 0: if (entities[i][15]==0) {
						result = 45;
					} else {
						result = 110;
					}
					break;
			case 1: if (entities[i][15]==0) {
						result = 50;
					} else {
						result = 75;
					}
					break;
			case 2: if (entities[i][15]==0) {
						result = 48;
					} else {
						result = 65;
					}
					break;
			case 3: if (entities[i][15]==0) {
							result = 60;
					} else {
							result = 50;
					}
					break;
			case 4: if (entities[i][15]==0) {
							result = 50;
					} else {
							result = 66;
					}
					break;
			case 5: if (entities[i][15]==0) {
							result = 50;
					} else {
						result = 66;
					}
					break;
			case 6: if (entities[i][15]==0) {
							result = 65;
					} else {
						result = 75;
					}
					break;
			case 7: if (entities[i][15]==0) {
							
					} else {
						
					}
					break;
		}
		
		return result;
	}
	
	/**
	 * Sweeps length pixels along the entity's row and returns true if a blocking tile lies there.
	 * Facing 1 is set whenever the player is at or right of the entity. Type 1 therefore probes
	 * the side toward the player, from x+reachOffset rightward for facing 1 or from x leftward for
	 * facing 0; type 0 probes the other side. Example: kind 1, facing 0, type 0, length 32 sweeps
	 * from x+72 to x+104.
	 */
	public boolean inStrikeRange(int entity,int length,int type) {
		boolean result=false;
		int offsetX=0;
		if (type==0) {
			if (entities[entity][15]==1) {
				length=-length;
			} else {
				offsetX=reachOffset(entity);
			}
		} else {
			if (entities[entity][15]==0) {
				length=-length;
			} else {
				offsetX=reachOffset(entity);
			}
		}
		if (sweepHit(entities[entity][4]+offsetX, entities[entity][5], entities[entity][4]+offsetX+length, entities[entity][5], 4,1)==true) {
			result=true;
		}
		return result;
	}
	
	/**
	 * Height above the entity's y where its health bar sits; kind 7 gives 0.
	 */
	public int barOffsetY(int entity) {
		int offset=0;
		switch(entities[entity][0]) {
		case 0:
			offset=51;
			break;
		case 1:
			offset=75;
			break;
		case 2:
			offset=72;
			break;
		case 3:
			offset=75;
			break;
		case 4:
			offset=55;
			break;
		case 5:
			offset=73;
			break;
		case 6:
			offset=73;
			break;
		}
		return offset;
	}
	
	/**
	 * Offset added to x before a rightward probe in inStrikeRange; kind 7 gives 0.
	 */
	public int reachOffset(int entity) {
		int result=0;
		switch(entities[entity][0]) {
		case 0:
			result=144;
			break;
		case 1:
			result=72;
			break;
		case 2:
			result=70;
			break;
		case 3:
			result=65;
			break;
		case 4:
			result=57;
			break;
		case 5:
			result=55;
			break;
		case 6:
			result=45;
			break;
		}
		return result;
	}
	
	/**
	 * Draws a bar over each visible enemy that is not in state 10 or 11 and whose state is in the
	 * listed set, plus states 3, 6 and 9 for kind 3. Each bar drawn in a call sits 10 px above the
	 * previous one.
	 */
	public void drawHealthBars() {
		byte stackOffset=0;
		for (int i=0;i<visibleEnemyCount;i++) {
			byte entity=visibleEnemies[i];
			if (entities[entity][6] != 11 && entities[entity][6] != 10) {
				int maxHealth=100;
				int offset=0;
				// The first three tests are separate ifs; kinds 0, 5 and 6 match none of the later
				// chain, so they keep these values.
				if (entities[entity][0] == 0) {
					offset=44;
					barWidth=56;
				}
				if (entities[entity][0] == 6) {
					offset=10;
					barWidth=56;
				}
				if (entities[entity][0] == 5) {
					offset=10;
					barWidth=56;
				}
				if (entities[entity][0] == 4) {
					offset=9;
					barWidth=38;
				} else if (entities[entity][0] == 1) {
					offset=14;
					barWidth=44;
				} else if (entities[entity][0] == 2) {
					offset=14;
					barWidth=56;
				} else if (entities[entity][0] == 3) {
					maxHealth=1000;
					offset=-5;
					barWidth=56;
				}
				// Scales health to the bar width. Example: health 50 of 100 at width 56 gives 28
				// px. Health 3 gives 1 px, which is raised to 5, and health 0 also shows 5 px.
				// Kind 3 divides by 1000.
				int healthBar=(entities[entity][7]*barWidth)/maxHealth;
				if (healthBar>=0 && healthBar<5) {
					healthBar=5;
				}
				if (entities[entity][6] == 0 || entities[entity][6] == 1 || entities[entity][6] == 4 || entities[entity][6] == 7 || entities[entity][6] == 5 || entities[entity][6] == 9 || entities[entity][6] == 8 || entities[entity][6] == 12 || entities[entity][6] == 13 || entities[entity][6] == 14 || entities[entity][6] == 15 || entities[entity][6] == 15 || entities[entity][6] == 16 || entities[entity][6] == 20 || entities[entity][6] == 19 || (entities[entity][0] == 3 && (entities[entity][6]==3 || entities[entity][6]==6 || entities[entity][6]==9))) {

					game.graphics.setColor(65280);
					game.graphics.fillRect(entities[entity][4]+offset- game.cameraX, entities[entity][5]-barOffsetY(entity)-19-stackOffset - game.cameraY,healthBar,4);
					game.graphics.setColor(56,167,174);
					// The outline starts one pixel left of and above the fill and is one pixel
					// wider than barWidth.
					BaseCanvas.drawRectOutline(game.graphics, entities[entity][4]+offset-1 - game.cameraX, entities[entity][5]-barOffsetY(entity)-20-stackOffset - game.cameraY,barWidth+1,5);
					stackOffset+=10;
				}
			}
		}
	}
		
	/**
	 * Applies one player hit, lowering health by hitDamage and flooring it at 0. At 0, the entity
	 * enters state 10 once, with frame 6 plus facing and a spark. Otherwise, unless already in
	 * state 9, 10 or 11, it turns toward the player, enters state 9 with frame 8 plus facing, adds
	 * a spark and snaps to the player's row. Example: health 30, base 20 and weapon 1 give damage
	 * 40, so health goes to -10, clamps to 0, and state 10 begins.
	 */
	public void damageEntity(int entity) {
		if (entities[entity][7]>0) {
			int damage = hitDamage(entity);
			entities[entity][7]-=damage;
			if (entities[entity][7]<=0) {
				entities[entity][7]=0;
			}
		}
		if (entities[entity][7]<=0 && entities[entity][6]!=10) {
			entities[entity][6]=10;
			setState(entity, (6+entities[entity][15]));
			if ( (entities[entity][0]==5 || entities[entity][0]==6)) {
				// The spark frame is set on the player at effectCount before addEffect stores that
				// index and effectCount is incremented; kinds 5 and 6 use frame 7, others frame 3.
				game.sprites[12][0+effectCount].setFrame(7);
			} else {
				game.sprites[12][0+effectCount].setFrame(3);
			}
			addEffect(2,0,entities[entity][4]+spriteOffsetX(entity),entities[entity][5]-spriteOffsetY(entity),0,0,0+effectCount++, -1);
		} else if (entities[entity][6]!=9 && entities[entity][6]!=10 && entities[entity][6]!=11) {
			if (entities[entity][4] <= game.playerX >> 8) {
				entities[entity][15] = 1;
			} else {
				entities[entity][15] = 0;
			}
			setState(entity, 8+entities[entity][15]);	
			entities[entity][6]=9;
			if (entities[entity][0]==3) {
				// Feeds the forced teleport in state 9.
				bossHitCount++;
			}
			game.sprites[12][0+effectCount].setFrame(3);
			addEffect(2,0,entities[entity][4]+spriteOffsetX(entity),entities[entity][5]-spriteOffsetY(entity),0,0,0+effectCount++, -1);
			// Snapping y to the player's row makes the exact same-row comparisons in the state
			// machine hold after a hit.
			entities[entity][5] = (short)(game.playerY >> 8);
		}
	}
	
	/**
	 * Base damage from column 21 plus a bonus for the equipped weapon: none for -1 or 0, +20 for
	 * 1, +10 for 2, +15 for 3 and +12 for 4. Any other value gives the base.
	 */
	public int hitDamage(int entity) {
		int damage=entities[entity][21];
		switch (game.state.equippedWeapon) {
		case -1:
		case 0:
			damage=entities[entity][21];
			break;
		case 1:
			damage=(entities[entity][21]+20);
			break;
		case 2:
			damage=(entities[entity][21]+10);
			break;
		case 3:
			damage=(entities[entity][21]+15);
			break;
		case 4:
			damage=(entities[entity][21]+12);
			break;
		}
		return damage;
	}
	
	/**
	 * While exiting, draws the exit door from group 13 and waits for the player. It triggers when
	 * the player's x is at most the door's x and within 100 px of it, then keeps counting every
	 * call whatever the player does. The first counted call puts the player in mode 26 and stops
	 * music; the 35th clears the flag and timer and moves to screen 36 with stage kind 3.
	 */
	public void updateExitDoor() {
		if (exiting==true) {
			game.sprites[13][0].setX(game.exitDoorX- game.cameraX);
			game.sprites[13][0].setY(game.exitDoorY - game.cameraY);
			game.sprites[13][0].setFlip(0);
			game.sprites[13][0].paint(game.graphics);
			game.sprites[13][0].advance(game.elapsed);
			if ((game.playerX >> 8 <= game.exitDoorX && Math.abs((game.playerX >> 8)-game.exitDoorX) <= 100) || exitTimer>0) {
				if (exitTimer==0) {
					game.spareTime=0;
					game.setPlayerMode((byte)26,(byte)1,1);
					game.musicOn=false;
				}
				exitTimer++;
				if (exitTimer>=35) {
					exitTimer = 0;
					exiting=false;
					game.stageKind=3;
					game.state.SCREEN=36;
					game.state.changeScreen();
					game.state.refreshView(55);
				}
			}
		} 
	}
	
	/**
	 * Same sequence as updateExitDoor for the entry door in group 11, ending with stage kind 2. In
	 * a demo the 35th call also flags a pending start, stops audio and drops the saved game first.
	 */
	public void updateEnterDoor() {
		if (entering==true) {
			game.sprites[11][0].setX(game.enterDoorX- game.cameraX);
			game.sprites[11][0].setY(game.enterDoorY - game.cameraY);
			game.sprites[11][0].setFlip(0);
			game.sprites[11][0].paint(game.graphics);
			game.sprites[11][0].advance(game.elapsed);
			if ((game.playerX >> 8 <= game.enterDoorX && Math.abs((game.playerX >> 8)-game.enterDoorX) <= 100) || enterTimer>0) {
				if (enterTimer==0) {
					game.spareTime=0;
					game.setPlayerMode((byte)26,(byte)1,1);
					game.musicOn=false;
				}
				enterTimer++;
				if (enterTimer>=35) {
					if (game.isDemo) {
						game.pendingStart = true;
						game.audio.stopAudio();
						game.state.hasSavedGame = false;
						game.clearSaves(0);
					}
					enterTimer = 0;
					entering=false;
					game.stageKind=2;
					game.state.SCREEN=36;
					game.state.changeScreen();
					game.state.refreshView(55);

				}
			}
		} 
	}
	
	/**
	 * Looks for a blocking tile on the far side of the player from the entity. On a shared row it
	 * sweeps from 20 px right of the player either 32 px left (entity on the right) or 73 px right
	 * (entity on the left). On different rows the offset stays 0, so start and target coincide,
	 * the sweep never steps, and the result is false.
	 */
	public boolean blockedByPlayer(int entity) {
		boolean result=false;
		int offset=0;
		int range=20;
		if (entities[entity][5]==(game.playerY >> 8)) {
			if (entities[entity][4]>(game.playerX >> 8)) {
				offset=-32;
			} else {
				offset=53+range;
			}
		}	
		if (sweepHit((game.playerX >> 8)+range, (game.playerY >> 8), (game.playerX >> 8)+range+offset, (game.playerY >> 8), 4,1)==true) {
				result=true;
		}
	return result;
	}
	
	
		
	/**
	 * Spaces enemies out. For each other live visible enemy, only the entity whose x is at or
	 * right of the other's reacts. Within 75 px an idle or chasing entity (state 0 or 4) backs
	 * off: state 15 when the player is in a holding mode, else state 20, which returns to chasing
	 * after 1000. Beyond 75 px it faces the player and chases, unless in state 3, 4, 9, 10 or 11.
	 * Later enemies in the list can override earlier decisions.
	 */
	public void avoidOthers(int entity) {
		for (int i=0;i<visibleEnemyCount;i++) {
			byte enemy=visibleEnemies[i];
			if (enemy != entity && entities[enemy][6] != 10 && entities[enemy][6] != 11 && entities[entity][6] != 10 && entities[entity][6] != 11) {
				int deltaX = Math.abs(entities[entity][4] - entities[enemy][4]);
				int range = 75;
				if (entities[entity][4] >= entities[enemy][4]) {
					if (deltaX <= range) {
						if (entities[entity][6] == 4 || entities[entity][6] == 0) {
							// Modes 3, 7, 8, 10 to 16 and 22 are the holding modes, in which
							// enemies do not engage the player; the same list recurs through the
							// state machine.
							if (game.playerMode == 7 || game.playerMode == 3 || game.playerMode == 22 || game.playerMode == 10 ||
									game.playerMode == 11 || game.playerMode == 12 || game.playerMode == 13 || 
									game.playerMode == 14 || game.playerMode == 15 ||
									game.playerMode == 16 || game.playerMode == 8) {
								if (entities[entity][4] <= (game.playerX >> 8)) {
									entities[entity][15] = 1;
								} else {
									entities[entity][15] = 0;
								}
								entities[entity][6]=15;
								setState(entity, (26+entities[entity][15]));
							} else {
								entities[entity][6]=20;
								setState(entity, (28+entities[entity][15]));
							}
						}
					} else {
						if (entities[entity][6] == 4 || entities[entity][6] == 10 || entities[entity][6] == 11 || entities[entity][6] ==9 || entities[entity][6] ==3) {
							// keep the current state
						}else {
							if (entities[entity][4] <= (game.playerX >> 8)) {
								entities[entity][15] = 1;
							} else {
								entities[entity][15] = 0;
							}
							entities[entity][6]=4;
							setState(entity, (14+entities[entity][15]));
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Runs one frame for all enemies. First it appends each entity not yet finished (column 16 not
	 * 1) that is within 340 px of the player, or the kind-3 entity on locked stage 4, to
	 * visibleEnemies. The count is not reset here, so clearVisibleEnemies must run before each
	 * call. Each visible entity then has its draw box refreshed, its animation advanced and its
	 * movement applied, and is painted. It then pushes the player out, takes the player's strikes,
	 * is adjusted by avoidOthers, resolves a pending projectile hit and runs its state. A player
	 * death returns at once, leaving later entities unprocessed this frame.
	 */
	public void updateEntities() {
		for (int i=0; i<game.entityCount; i++) {
			if (entities[i][16]!=1 && (distance(entities[i][4],entities[i][5], (game.playerX >> 8), (game.playerY >> 8))<=340 || (game.stage==4 && game.stageLocked==true && entities[i][0]==3))) {
				markEnemyVisible((byte)i);
			}
		}
		for (int i=0;i<visibleEnemyCount;i++) {
			byte entity=visibleEnemies[i];
			// Clearing before collectBounds leaves an empty box when the frame has no bounds; only
			// a non-empty box is moved to world space.
			drawBoxes[entity][0].x=0;
			drawBoxes[entity][0].y=0;
			drawBoxes[entity][0].width=0;
			drawBoxes[entity][0].height=0;
			game.sprites[entities[entity][1]][entities[entity][2]].collectBounds(drawBoxes[entity], 0);
			if (drawBoxes[entity][0].width > 0) {
				if (drawBoxes[entity][0].height > 0) {
					drawBoxes[entity][0].x+=entities[entity][4];
					drawBoxes[entity][0].y+=entities[entity][5];
				}
			}
			game.sprites[entities[entity][1]][entities[entity][2]].advance(game.elapsed);
			// Kind 4 ignores the animation's movement while in state 3.
			if (entities[entity][0]==4)	{
				if (entities[entity][6]!=3) {
					entities[entity][4] += game.sprites[entities[entity][1]][entities[entity][2]].getDeltaX();
					entities[entity][5] += game.sprites[entities[entity][1]][entities[entity][2]].getDeltaY();
				}
			} else {
				entities[entity][4] += game.sprites[entities[entity][1]][entities[entity][2]].getDeltaX();
				entities[entity][5] += game.sprites[entities[entity][1]][entities[entity][2]].getDeltaY();
			}
			game.sprites[entities[entity][1]][entities[entity][2]].setX(entities[entity][4]-game.cameraX);
			game.sprites[entities[entity][1]][entities[entity][2]].setY(entities[entity][5]-game.cameraY);
			game.sprites[entities[entity][1]][entities[entity][2]].setFlip(0);
			game.sprites[entities[entity][1]][entities[entity][2]].paint(game.graphics);
				// Unlike the draw box, only x and y are reset here, and the box is moved to world
				// space even when empty.
				touchBoxes[entity][0].x=0;
				touchBoxes[entity][0].y=0;
				game.sprites[entities[entity][1]][entities[entity][2]].collectBounds(touchBoxes[entity], 14);
				touchBoxes[entity][0].x+=entities[entity][4];
				touchBoxes[entity][0].y+=entities[entity][5];
				// push the player out of the entity's body box
				if (entities[entity][6]!=11 && entities[entity][6]!=10 && game.playerMode!=7 && game.playerMode!=4
						&& touchBoxes[entity][0].intersects(playerBox[0])
						&& (game.tileBack < game.pitLo || game.tileBack > game.pitHi) && (game.tileBack < game.wallLo || game.tileBack > game.wallHi) && (game.tileBack < game.tileE || game.tileBack > game.tileF) && (game.tileHead < game.pitLo || game.tileHead > game.pitHi) && (game.tileHead < game.wallLo || game.tileHead > game.wallHi) && (game.tileHead < game.tileE || game.tileHead > game.tileF)) {
							// Push-out applies only to a live entity, outside player modes 7 and
							// 4, and only when neither tileBack nor tileHead lies in the pitLo,
							// wallLo or tileE ranges. A player overlapping from the left is set
							// flush against the box's left edge; one reaching past the right edge
							// is set flush against its right edge. curDeltaX gets the new screen
							// x, floored at 0. Example: box x 200 and player width 30 give playerX
							// (170 << 8) = 43520.
							facingChanged=false;
							if (playerBox[0].x<touchBoxes[entity][0].x) {
								facingChanged=true;
								game.playerX=((touchBoxes[entity][0].x-playerBox[0].width)<<8);
								game.curDeltaX=(short)((touchBoxes[entity][0].x-playerBox[0].width)-game.cameraX);
							} else if (playerBox[0].x+playerBox[0].width > touchBoxes[entity][0].x+touchBoxes[entity][0].width) {
								facingChanged=true;
								game.playerX=((touchBoxes[entity][0].x+touchBoxes[entity][0].width)<<8);
								game.curDeltaX=(short)((touchBoxes[entity][0].x+touchBoxes[entity][0].width)-game.cameraX);
							}
							if (game.curDeltaX<0) {
								game.curDeltaX=0;
							}
				} else if (game.playerMode!=3 && game.playerMode != 22) {
					facingChanged=false;
				}
				
				// In player mode 4, the player's strike box touching the draw box damages the
				// entity unless it is already in state 9, 10 or 11.
				if (game.playerMode == 4) {
					if (drawBoxes[entity][0].intersects(playerTouchBox[0])) {
						if (entities[entity][6]!=9 && entities[entity][6]!=10 && entities[entity][6]!=11) {
							damageEntity(entity);
						}
					}
				}
			int distance=distance(entities[entity][4],entities[entity][5], (game.playerX >> 8), (game.playerY >> 8));
			lastState=entities[entity][6];
			avoidOthers(entity);
			// a dropped projectile reached the player
			if (entities[entity][0]==3 && hitPending && entities[entity][6]!=3) {
				hitPending=false;
				// Column 24 holds the current attack step and column 23 the step already hit on.
				// Damage applies only when they differ, so one animation step hits at most once.
				// Player modes 6, 3 and 22 take no damage, but the step is still marked.
				if (entities[entity][24] != entities[entity][23]) {
					if (game.playerMode != 6 && game.playerMode != 3 && game.playerMode != 22) {
						if (entities[entity][0] == 6) {
							if (entities[entity][4] <= (game.playerX >> 8)-5) {
								game.facing = 0;
							} else {
								game.facing = 1;
							}
						} else {
							if (entities[entity][4] <= (game.playerX >> 8)) {
								game.facing = 0;
							} else {
								game.facing = 1;
							}
						}
						// Damage comes from column 8; health may pass below 0 before the check
						// below clamps it.
						game.health-=entities[entity][8];
						if (entities[entity][0]==4) {
							if (entities[entity][15]==0) {
								game.sprites[12][0+effectCount].setFrame(5);
							} else {
								game.sprites[12][0+effectCount].setFrame(6);
							}
						} else {
							game.sprites[12][0+effectCount].setFrame(1);
						}
						if ((entities[entity][0]==4 && game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 4)) {
							addEffect(1,0,((game.playerX >> 8)+20),((game.playerY >> 8)-44-10),0,0,0+effectCount++, -1);
						} else if (entities[entity][0]!=4) {
							addEffect(1,0,((game.playerX >> 8)+20),((game.playerY >> 8)-44),0,0,0+effectCount++, -1);
						}
						// On death the player enters mode 7 and the whole update returns, skipping
						// the remaining entities this frame.
						if (game.health<=0) {
							game.health=0;
							game.setPlayerMode((byte)7,game.facing,0);
							return;
						}
						// A surviving player enters hurt mode 6 with the facing chosen above.
						game.setPlayerMode((byte)6, game.facing,5);
					}
					entities[entity][23]=entities[entity][24];
				}
			}
			switch (entities[entity][6]) {
				case 0: /* Entity is idle */
						// Idle wakes when all of these hold: the sight line from the sprite point
						// to the player (41 px further right when the entity is on the right) is
						// clear; both share a row; the player is within 220 px (150 for the
						// stage-1 opener in the first round); and the player is not in a holding
						// mode.
						int checkX=0;
						if (entities[entity][4] > (game.playerX >> 8)) {
							checkX=41;
						}
						if (sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(game.playerX >> 8)+checkX,(game.playerY >> 8),4,1)==false && entities[entity][5]==(game.playerY >> 8) && ((game.stage==1 && entities[entity][3]==0 && distance<=150 && firstRound==true) || (game.stage==1 && entities[entity][3]==0 && distance<=220 && firstRound==false) || (game.stage==1 && entities[entity][3]!=0 && distance<=220) || (game.stage!=1 && distance<=220)) && game.playerMode != 7 && game.playerMode != 3 && game.playerMode != 22 && game.playerMode != 10 && game.playerMode != 11 && game.playerMode != 12 && game.playerMode != 13 && game.playerMode != 14 && game.playerMode != 15 && game.playerMode != 16 && game.playerMode != 8) {
							// Kind 3 waits until the player is within 170 px. The first time, it
							// shows the boss introduction, freezes the player and pauses. On later
							// passes with no new message, it attacks.
							if (entities[entity][0] == 3) {
								if (distance<=170) {
									if (game.bossIntroShown == 0) {
										if (!game.state.isPaused) {
											game.stageKind=6;
											game.state.SCREEN=36;
											game.bossIntroShown=1;
											game.state.changeScreen();
											game.state.refreshView(595);
											game.setPlayerMode((byte)0, game.facing, 0);
											game.state.isPaused=true;
										}
									} else if (game.state.messageNew==false) {
										entities[entity][6]=3;
										setState(entity, (10+entities[entity][15]));
									}
									
								}
							} else {
								if (entities[entity][4] <= (game.playerX >> 8)) {
									entities[entity][15] = 1;
								} else {
									entities[entity][15] = 0;
								}
								if (game.stage==1) {
									// The stage-1 opener keeps waiting until its idle animation
									// reaches step 9, and then chasing ends the first round.
									if (firstRound==true && entities[entity][3]==0) {
										if (game.sprites[entities[entity][1]][entities[entity][2]].getStep()==9) {
											entities[entity][6]=4;
											setState(entity, (14+entities[entity][15]));
											firstRound=false;
										}
									} else {
										entities[entity][6]=4;
										setState(entity, (14+entities[entity][15]));
									}
								} else {
									entities[entity][6]=4;
									setState(entity, (14+entities[entity][15]));
								}
							}
						}
						break;
				case 1:	/* Entity patrols between its bounds */
					// Turns at the right bound (column 12) when facing 1 and at the left bound
					// (column 11) when facing 0, clamping x onto the bound and restarting walk
					// frame 2 plus facing.
					if (entities[entity][4] >= entities[entity][12] && entities[entity][15]==1) {
						entities[entity][15]=0;
						entities[entity][4]=entities[entity][12];
						setState(entity, (2+entities[entity][15]));
					} else if (entities[entity][4] <= entities[entity][11] && entities[entity][15] == 0) {
						entities[entity][15]=1;
						entities[entity][4]=entities[entity][11];
						setState(entity, (2+entities[entity][15]));
					}
					int checkXB=0;
					if (entities[entity][4] > (game.playerX >> 8)) {
						checkXB=41;
					}
					// Same wake test as idle, with a fixed 220 px limit.
					if (sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(game.playerX >> 8)+checkXB,(game.playerY >> 8),4,1)==false && entities[entity][5]==(game.playerY >> 8) && distance<=220 && game.playerMode != 7 && game.playerMode != 3 && game.playerMode != 22 && game.playerMode != 10 && game.playerMode != 11 && game.playerMode != 12 && game.playerMode != 13 && game.playerMode != 14 && game.playerMode != 15 && game.playerMode != 16 && game.playerMode != 8) {
						if (entities[entity][4] <= (game.playerX >> 8)) {
							entities[entity][15] = 1;
						} else {
							entities[entity][15] = 0;
						}
						entities[entity][6]=4;
						setState(entity, (14+entities[entity][15]));
					}
					break;
				case 3:	/* Entity attacks */
						// Records the current animation step as column 24 for the one-hit-per-step
						// check.
						entities[entity][24]=(short)game.sprites[entities[entity][1]][entities[entity][2]].getStep(); 
						// When the state's time runs out, the hit memory resets (23 to -1, 24 to
						// 0) and a follow-up is chosen.
						if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= stateDuration(entity)) {
							entities[entity][23]=-1;
							entities[entity][24]=0;
							int currentDistance = distance(entities[entity][4],entities[entity][5], (game.playerX >> 8), (game.playerY >> 8));
							if (entities[entity][0]!=3 && game.playerMode != 7 && game.playerMode != 3 && game.playerMode != 22 && game.playerMode != 10 && game.playerMode != 11 && game.playerMode != 12 && game.playerMode != 13 && game.playerMode != 14 && game.playerMode != 15 && game.playerMode != 16 && game.playerMode != 8) {
								// A blocking tile within 32 px on the side away from the player
								// leads to close attack 6 if in range, else back to chasing. Open
								// ground there gives even odds of trying the close attack or
								// falling back to state 12. The playerX-41 test also requires the
								// player's x to exceed 41.
								if (inStrikeRange(entity, 32, 0)) {
									if (currentDistance<=attackRange(entity) && (game.playerX >> 8)-41>0) {
										entities[entity][6]=6;
										setState(entity, (16+entities[entity][15]));
									} else {
										entities[entity][6]=4;
										setState(entity, (14+entities[entity][15]));
									}
								} else {
									// An even roll tries the close attack, provided nothing blocks
									// behind the player; an odd roll goes straight to state 12.
									int rand = game.randomByte(0,10)%2;
									if (rand==0) {
										if (blockedByPlayer(entity)==false && currentDistance<=attackRange(entity) && (game.playerX >> 8)-41>0) {
											entities[entity][6]=6;
											setState(entity, (16+entities[entity][15]));
										} else {
											entities[entity][6]=12;
								       		setState(entity, (20+entities[entity][15]));
										}
									} else {
										entities[entity][6]=12;
							       		setState(entity, (20+entities[entity][15]));
									}
								}
							} else if (entities[entity][0]==3) {
								// The boss takes state 19 facing the player on 0, state 16 on 1
								// and teleport state 17 on 2; any other value leaves it in state
								// 3.
								int rand = game.randomByte(0,2);
								if (rand==0) {
									if (entities[entity][4] <= (game.playerX >> 8)) {
										entities[entity][15] = 1;
									} else {
										entities[entity][15] = 0;
									}
									entities[entity][6]=19;
									setState(entity, (33+entities[entity][15]));
								} else if (rand==1) {
									entities[entity][6]=16;
									setState(entity, (33+entities[entity][15]));
								} else if (rand==2) {
									entities[entity][6]=17;
									setState(entity, (29+entities[entity][15]));
								}
							}
						}
						/* Check our attack frames and see if you hit the player */
						if (((entities[entity][0] == 2 && game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 4) || (entities[entity][0] == 0 && game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 7) || (entities[entity][0] == 5 && game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 5) || (entities[entity][0] == 6 && game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 6) || (entities[entity][0] == 4 && game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 4) || (entities[entity][0] == 1 && game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 4)) && overlapsPlayer(entity) || hitPending && entities[entity][0] == 3) {
								hitPending = false;
								if (entities[entity][24] != entities[entity][23]) {
									if (game.playerMode != 6 && game.playerMode != 3 && game.playerMode != 22) {
										if (entities[entity][0] == 6) {
											// The player's facing switches at 40 px past the
											// entity for kind 6 and 25 px for other kinds.
											if (entities[entity][4] <= (game.playerX >> 8)-40) {
												game.facing = 0;
											} else {
												game.facing = 1;
											}
										} else {
											if (entities[entity][4] <= (game.playerX >> 8)-25) {
												game.facing = 0;
											} else {
												game.facing = 1;
											}
										}
										game.health -= entities[entity][8];
										if (entities[entity][0]==4) {
											if (entities[entity][15]==0) {
												game.sprites[12][0+effectCount].setFrame(5);
											} else {
												game.sprites[12][0+effectCount].setFrame(6);
											}
										} else {
											game.sprites[12][0+effectCount].setFrame(1);
										}
										// Kind 4's spark sits 10 px higher than other kinds'.
										if ((entities[entity][0]==4 && game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 4)) {
											addEffect(1,0,((game.playerX >> 8)+20),((game.playerY >> 8)-44-10),0,0,0+effectCount++, -1);
										} else if (entities[entity][0]!=4) {
											addEffect(1,0,((game.playerX >> 8)+20),((game.playerY >> 8)-44),0,0,0+effectCount++, -1);
										}
										if (game.health<=0) {
											game.health=0;
											game.setPlayerMode((byte)7,game.facing,0);
											return;
										}
										game.setPlayerMode((byte)6, game.facing,5);
									}
									entities[entity][23]=entities[entity][24];
								}
						}
						// The boss releases a projectile on step 4, once per step. It is a type-3
						// effect starting at the sprite point 51 px above its feet, moving 8 px
						// per draw in its facing direction and tied to this entity.
						if (entities[entity][0]==3 && entities[entity][24]!=entities[entity][23]) {
							if (game.sprites[entities[entity][1]][entities[entity][2]].getStep()==4) {
								game.sprites[12][0+effectCount].setFrame(9+entities[entity][15]);
								addEffect(3,entities[entity][15],((entities[entity][4])+spriteOffsetX(entity)),entities[entity][5]-51,entities[entity][15]==0 ? -8 : 8,0,0+effectCount++, entity);
								entities[entity][23]=entities[entity][24];
							}
						}						
						break;
				case 4:
						// -1 for facing 0 and 1 for facing 1; used for the 32 px probe in front of
						// the sprite point.
						int checkDirection = -1;
						if (entities[entity][15]==1) {
							checkDirection=1;
						}
						distance = distance(entities[entity][4],entities[entity][5], (game.playerX >> 8), (game.playerY >> 8));
						// A player in a holding mode makes the entity face it and back off into
						// state 15.
						if (game.playerMode == 7 || game.playerMode == 3 || game.playerMode == 22 || game.playerMode == 10 || game.playerMode == 11 || game.playerMode == 12 || game.playerMode == 13 || game.playerMode == 14 || game.playerMode == 15 || game.playerMode == 16 || game.playerMode == 8) {
							if (entities[entity][4] <= (game.playerX >> 8)) {
								entities[entity][15] = 1;
							} else {
								entities[entity][15] = 0;
							}
							entities[entity][6]=15;
							setState(entity, (26+entities[entity][15]));
						} else {	
							// With a blocking tile on the player's side (type-1 probe), the entity
							// attacks only when the row and sight line are clear and the 32 px in
							// front of its sprite point are open; otherwise it enters state 7 with
							// column 24 cleared.
							if (inStrikeRange(entity, 32, 1) && game.playerMode != 7 && game.playerMode != 3 && game.playerMode != 22 && game.playerMode != 10 && game.playerMode != 11 && game.playerMode != 12 && game.playerMode != 13 && game.playerMode != 14 && game.playerMode != 15 && game.playerMode != 16 && game.playerMode != 8) {
								int checkXC=0;
								if (entities[entity][4] > (game.playerX >> 8)) {
									checkXC=41;
								}
								if (entities[entity][5]==(game.playerY >> 8) && sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(game.playerX >> 8)+checkXC,(game.playerY >> 8),4,1)==false && sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(entities[entity][4]+spriteOffsetX(entity))+(checkDirection*32),entities[entity][5],4,1)==false) {
									// canStrike checks the player is on the faced side and
									// aggroRange gives the attack distance. Kind 4 attacks in
									// state 13 with frames 22; the others in state 3 with frames
									// 10.
									if (canStrike(entity) && (game.playerY >> 8)==entities[entity][5] && distance<=aggroRange(entity)) {
										if (entities[entity][4] <= (game.playerX >> 8)) {
											entities[entity][15] = 1;
										} else {
											entities[entity][15] = 0;
										}
										if (entities[entity][0]==4) {
											entities[entity][6]=13;
											setState(entity, (22+entities[entity][15]));
										} else {
											entities[entity][6]=3;
											setState(entity, (10+entities[entity][15]));
										}
									}
								} else {
									entities[entity][24]=0;
									entities[entity][6]=7;
									setState(entity, (18+entities[entity][15]));
								}
							} else {
								// With nothing in the way, the same attack test applies without
								// the extra sight checks.
								if (canStrike(entity) && (game.playerY >> 8)==entities[entity][5] && distance<=aggroRange(entity)
								 		&& game.playerMode != 7 && game.playerMode != 3 && game.playerMode != 22 && game.playerMode != 10 && game.playerMode != 11 && game.playerMode != 12 && game.playerMode != 13 && game.playerMode != 14 && game.playerMode != 15 && game.playerMode != 16 && game.playerMode != 8) {
									if (entities[entity][4] <= (game.playerX >> 8)) {
										entities[entity][15] = 1;
									} else {
										entities[entity][15] = 0;
									}
									if (entities[entity][0]==4) {
										entities[entity][6]=13;
										setState(entity, (22+entities[entity][15]));
									} else {
										entities[entity][6]=3;
										setState(entity, (10+entities[entity][15]));
									}
								}
							}
						}																	
						break;
				case 5:
					if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= stateDuration(entity)) {
						// Kind 5 always takes branch 0: it hops 35 px in its facing direction
						// unless the player is in mode 8, 3 or 22, then chases.
						byte rand = game.randomByte(0,1);
						if (entities[entity][0]==5) {
							rand=0;
						}
						if (rand==0) {
							if (entities[entity][0]==5 && game.playerMode!=8 && game.playerMode!=3 && game.playerMode!=22) {
								if (entities[entity][15]==0) {
									entities[entity][4]-=35;
								} else {
									entities[entity][4]+=35;
								}
							}
							entities[entity][6]=4;
							setState(entity, (14+entities[entity][15]));
						} else {
							// On the other roll, kind 6 backs off into state 15 while the player
							// is in mode 3, 8 or 22; every other case enters state 14.
							if (entities[entity][0]==6 && (game.playerMode==3 || game.playerMode==8 || game.playerMode==22)) {
								entities[entity][6]=15;
								setState(entity, (26+entities[entity][15]));
							} else {
								entities[entity][6]=14;
								setState(entity, (24+entities[entity][15]));
							}
						}
					}
					
					break;	
				case 6: /* Entity attacks */
						// The player's facing follows the entity's side on every frame of this
						// state.
						if (entities[entity][4] <= (game.playerX >> 8)) {
							game.facing = 0;
						} else {
							game.facing = 1;
						}
						entities[entity][24]=(short)game.sprites[entities[entity][1]][entities[entity][2]].getStep(); 
						// When time runs out, the boss goes on to teleport; others reset their hit
						// memory and return to idle.
						if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= stateDuration(entity)) {
							if (entities[entity][0]==3) {
								entities[entity][6]=17;
								setState(entity, (29+entities[entity][15]));
							} else {
								entities[entity][23]=-1;
								entities[entity][24]=0;
								entities[entity][6]=0;
								setState(entity, (0+entities[entity][15]));				
							}
						}
						/* Check our attack frames and see if you hit the player */
						if ((entities[entity][0] == 2 && (game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 3 || game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 4)) || (entities[entity][0] == 0 && game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 5) || (entities[entity][0] == 5 && game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 2) || (entities[entity][0] == 6 && (game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 3 || game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 4)) || (entities[entity][0] == 1 && (game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 4 || game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 5)) || (entities[entity][0] == 4 && (game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 4 || game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 5)) || (entities[entity][0] == 3 && (game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 3 || game.sprites[entities[entity][1]][entities[entity][2]].getStep() == 4 ))) {
							// Contact pushes the player 10 px in the entity's facing direction on
							// every frame it lasts. Hurt mode and the spark are applied once per
							// step, and no health is subtracted here.
							if (touchesPlayer(entity)) {
								if (entities[entity][15]==0) {
									game.playerX-= 10 << 8;
									game.curDeltaX-=10;
								} else {
									game.playerX+= 10 << 8;
									game.curDeltaX+=10;
								}
								if (entities[entity][24] != entities[entity][23]) {
									if (game.playerMode != 6 && game.playerMode != 3 && game.playerMode != 22) {
										if (entities[entity][4] <= (game.playerX >> 8)) {
											game.facing = 0;
										} else {
											game.facing = 1;
										}
										game.setPlayerMode((byte)6, game.facing,5);
										game.sprites[12][0+effectCount].setFrame(1);
										addEffect(1,0,((game.playerX >> 8)+20),((game.playerY >> 8)-44),0,0,0+effectCount++, -1);
									}
									entities[entity][23]=entities[entity][24];
								}
							}
						}						
						break;
				case 7:
						distance = distance(entities[entity][4],entities[entity][5], (game.playerX >> 8), (game.playerY >> 8));
						// State 7 with the player in sight on the same row and within 200 px
						// horizontally: chase if the player is not in a holding mode; attack if a
						// tile lies within 32 px ahead and the player is within aggroRange;
						// otherwise back off to state 15. Out of sight, once its time ends, it
						// heads home in state 8, facing its home x in column 18.
						int directionMultiplier=-1;
						if (entities[entity][15]==1) {
							directionMultiplier=1;
						}
						if (sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(game.playerX >> 8)+ (entities[entity][4] > (game.playerX >> 8) ? 41: 0),(game.playerY >> 8),4,1)==false && entities[entity][5]==(game.playerY >> 8) && Math.abs((game.playerX >> 8)-entities[entity][4])<=200) {
							if (sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(game.playerX >> 8)+ (entities[entity][4] > (game.playerX >> 8) ? 41: 0),(game.playerY >> 8),4,1)==false && game.playerMode != 7 && game.playerMode != 3 && game.playerMode != 22 && game.playerMode != 8 && game.playerMode != 10 && game.playerMode != 11 && game.playerMode != 12 && game.playerMode != 13 && game.playerMode != 14 && game.playerMode != 15 && game.playerMode != 16 && entities[entity][5]==(game.playerY >> 8)) {
								if (entities[entity][4] <= (game.playerX >> 8)) {
									entities[entity][15] = 1;
								} else {
									entities[entity][15] = 0;
								}
								entities[entity][6]=4;
								setState(entity, (14+entities[entity][15]));
							} else {
							// Here the 32 px probe ahead must find a tile, the reverse of state
							// 4's requirement.
							if (sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(game.playerX >> 8)+ (entities[entity][4] > (game.playerX >> 8) ? 41: 0),(game.playerY >> 8),4,1)==false && sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(entities[entity][4]+spriteOffsetX(entity))+(directionMultiplier*32),entities[entity][5],4,1) && (game.playerY >> 8)==entities[entity][5] && distance<=aggroRange(entity)) {
								if (entities[entity][4] <= (game.playerX >> 8)) {
									entities[entity][15] = 1;
								} else {
									entities[entity][15] = 0;
								}
								entities[entity][6]=3;
								setState(entity, (10+entities[entity][15]));
							} else {
								if (entities[entity][4] <= (game.playerX >> 8)) {
									entities[entity][15] = 1;
								} else {
									entities[entity][15] = 0;
								}
								entities[entity][6]=15;
								setState(entity, (26+entities[entity][15]));
							}
							}
						} else {
							if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= stateDuration(entity)) {
								entities[entity][24]=0;
								entities[entity][6]=8;
								if (entities[entity][18] <= entities[entity][4]) {
									entities[entity][15]=0;
								} else {
									entities[entity][15]=1;
								}
								setState(entity, (2+entities[entity][15]));				
							}
						}
						break;
				case 8:	/* walk back to the home position */
						int checkXD=0;
						if (entities[entity][4] > (game.playerX >> 8)) {
							checkXD=41;
						}
						// Seeing the player on the same row within 200 px resumes the chase unless
						// the player is in a holding mode.
						if (sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(game.playerX >> 8)+checkXD,(game.playerY >> 8),4,1)==false && entities[entity][5]==(game.playerY >> 8) && Math.abs((game.playerX >> 8)-entities[entity][4])<=200) {
							if (sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(game.playerX >> 8)+checkXD,(game.playerY >> 8),4,1)==false && game.playerMode != 7 && game.playerMode != 3 && game.playerMode != 22 && game.playerMode != 10 && game.playerMode != 11 && game.playerMode != 12 && game.playerMode != 13 && game.playerMode != 14 && game.playerMode != 15 && game.playerMode != 16 && game.playerMode != 8) {
								if (entities[entity][4] <= (game.playerX >> 8)) {
									entities[entity][15] = 1;
								} else {
									entities[entity][15] = 0;
								}
								entities[entity][6]=4;
								setState(entity, (14+entities[entity][15]));
							}
						} else {
							// Facing 0 arrives when x is at or left of home, facing 1 when x is
							// right of home. Arrival restores home x, y and facing (columns 18 to
							// 20) and returns to idle, or to patrol when column 10 is not 0.
							if (entities[entity][15]==0) {
								if (entities[entity][4] <= entities[entity][18]) {
									entities[entity][4]=entities[entity][18];
									entities[entity][5]=entities[entity][19];
									entities[entity][15]=entities[entity][20];
									if (entities[entity][10]==0) {
										entities[entity][6]=0;
										setState(entity, (0+entities[entity][15]));
									} else {
										entities[entity][6]=1;
										setState(entity, (2+entities[entity][15]));
									}
								}
							} else {
								if (entities[entity][15]==1) {
									if (entities[entity][4] > entities[entity][18]) {
										entities[entity][4]=entities[entity][18];
										entities[entity][5]=entities[entity][19];
										entities[entity][15]=entities[entity][20];
										if (entities[entity][10]==0) {
											entities[entity][6]=0;
											setState(entity, (0+entities[entity][15]));
										} else {
											entities[entity][6]=1;
											setState(entity, (2+entities[entity][15]));
										}
									}
								}
							}
						}
						break;
				case 9:
					if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= stateDuration(entity)) {
						// Leaving the hurt state, the boss teleports after its second hit;
						// otherwise even odds choose between attacking (state 6 if in range, else
						// 3) and teleporting.
						if (entities[entity][0]==3) {
							int rand = game.randomByte(0,1);
							// bossHitCount is raised in damageEntity and reset only here.
							if (bossHitCount == 2) {
								rand = 1;
								bossHitCount = 0;
							}
							if (rand==0) {
								distance = distance(entities[entity][4],entities[entity][5], (game.playerX >> 8), (game.playerY >> 8));
								if (distance<=attackRange(entity) && (game.playerX >> 8)-41>0) {
									entities[entity][6]=6;
									setState(entity, (16+entities[entity][15]));
								} else {
									entities[entity][6]=3;
									setState(entity, (10+entities[entity][15]));
								}
							} else {
								entities[entity][6]=17;
								setState(entity, (29+entities[entity][15]));
							}
						} else {
							distance = distance(entities[entity][4],entities[entity][5], (game.playerX >> 8), (game.playerY >> 8));
							// A tile on the side away from the player leads to attack or chase, as
							// in state 3.
							if (inStrikeRange(entity, 32, 0)) {
								if (distance<=attackRange(entity) && (game.playerX >> 8)-41>0) {
									entities[entity][6]=6;
									setState(entity, (16+entities[entity][15]));
								} else {
									entities[entity][6]=4;
									setState(entity, (14+entities[entity][15]));
								}
							} else {
								byte rand = game.randomByte(0,4);
								// Kind 4, or an entity whose counter in column 17 has reached 2,
								// enters state 5 and resets the counter; others enter state 5 on
								// an even roll, or chase on an odd one and count it. Example: two
								// odd rolls in a row bring the counter to 2, so the third recovery
								// always enters state 5.
								if (entities[entity][0]==4 || entities[entity][17]==2) {
									entities[entity][17]=0;
									entities[entity][6]=5;
									setState(entity, (4+entities[entity][15]));
								} else {
									if (rand%2==0) {							
										entities[entity][6]=5;
										setState(entity, (4+entities[entity][15]));
									} else {
										entities[entity][17]+=1;
										entities[entity][6]=4;
										setState(entity, (14+entities[entity][15]));
									}
								}
							}	
						}
					}
					break;
				case 10:
					// When state 10's time ends, a kind-3 entity closes the stage. Saves are
					// cleared, the extra item is lost and health becomes 100. The stage goes back
					// to 1 with firstRound set, audio stops, and the game moves to screen 36 with
					// stage kind 7. Every kind then enters state 11 and shows its drop.
					if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= stateDuration(entity)) {
						if (entities[entity][0]==3) {
							// inCutscene is raised only around the startRecovery call.
							inCutscene = true;
							game.startRecovery(0,0);
							game.musicOn=false;
							inCutscene = false;
			        		game.clearSaves(0);
			        		game.hasExtraItem = false;
			        		game.state.syncGameState((byte)0, 1, 2);
			        		game.health=100;
			        		game.state.hasSavedGame = false;
			        		game.stageCleared = true;
			        		firstRound = true;
			        		game.stage = 1;
			        		game.audio.stopAudio();
			        		game.stageKind=7;
			        		game.state.SCREEN=36;
			        		game.state.changeScreen();
			        		game.state.refreshView(101);
						}
						entities[entity][6]=11;
						game.itemPlayers[entity][0].setFrame(entities[entity][13]);
					}
					break;
				case 11:
					// State 11 shows the drop; the box position is cleared before collectBounds
					// refills it.
					attackBoxes[entity][0].x = 0;
					attackBoxes[entity][0].y = 0;
					// After its first frame has run 100 (heal) or 80 (coins), the drop switches to
					// resting frame 4 or 5, unless it already rests or shows pickup frame 2 or 3.
					if ((entities[entity][13]==0 && game.itemPlayers[entity][0].getFrameIndex()!=4 && game.itemPlayers[entity][0].getFrameIndex()!=2 && game.itemPlayers[entity][0].getElapsedOffset()>=100) || (entities[entity][13]==1 && game.itemPlayers[entity][0].getFrameIndex()!=5 && game.itemPlayers[entity][0].getFrameIndex()!=3 && game.itemPlayers[entity][0].getElapsedOffset()>=80)) {
						if (entities[entity][13]==0) {
							game.itemPlayers[entity][0].setFrame(4);
						} else {
							game.itemPlayers[entity][0].setFrame(5);
						}
					}
					
					// Drop kind 2 is neither drawn nor collectable.
					if (entities[entity][13]!=2) {
						drawEntity(entity);
						
						game.itemPlayers[entity][0].collectBounds(attackBoxes[entity], 0);
						attackBoxes[entity][0].x+= entities[entity][4]+bodyOffsetX(entity);
						attackBoxes[entity][0].y+= entities[entity][5];
						// the player picks up the dropped item
						if ((entities[entity][22]==0) && (attackBoxes[entity][0].intersects(playerBox[0]))) {
							// A heal needs health below the cap (100, or 150 with the extra item)
							// and adds 25, clamped to the cap; at or above the cap it stays on the
							// ground. Example: health 90 without the extra item becomes 115,
							// clamped to 100. A coin drop always collects, adding column 14 to
							// coins. Both switch to pickup frame 2 or 3.
							if (entities[entity][13]==0) {
								int healthThreshold=100;
								if (game.hasExtraItem) {
									healthThreshold=150;
								}
								if (game.health<healthThreshold) {
									entities[entity][22]=1;
									game.health+=25;
									if (game.hasExtraItem) {
										if (game.health>150) {
											game.health=150;
										}
									} else if (game.health>=100) {
										game.health=100;
									}
									game.itemPlayers[entity][0].setFrame(entities[entity][13]+2);
								}
							} else if (entities[entity][13]==1) {
								entities[entity][22]=1;
								game.coins+=entities[entity][14];
								game.itemPlayers[entity][0].setFrame(entities[entity][13]+2);
							}
						}
					}
					break;
				case 12:
				case 13:
					// States 12 and 13 share this code. When time runs out the boss teleports.
					// Others with the player in sight attack within aggroRange or chase; out of
					// sight they enter state 7 facing the player.
					if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= stateDuration(entity)) {
						if (entities[entity][0]==3) {
							entities[entity][6]=17;
							setState(entity, (29+entities[entity][15]));
						} else {
							int checkXE=0;
							if (entities[entity][4] > (game.playerX >> 8)) {
								checkXE=41;
							}
							if (sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(game.playerX >> 8)+checkXE,(game.playerY >> 8),4,1)==false && entities[entity][5]==(game.playerY >> 8) && game.playerMode != 7 && game.playerMode != 3 && game.playerMode != 22 && game.playerMode != 10 && game.playerMode != 11 && game.playerMode != 12 && game.playerMode != 13 && game.playerMode != 14 && game.playerMode != 15 && game.playerMode != 16 && game.playerMode != 8) {
								if (entities[entity][4] <= (game.playerX >> 8)) {
									entities[entity][15] = 1;
								} else {
									entities[entity][15] = 0;
								}
								distance = distance(entities[entity][4],entities[entity][5], (game.playerX >> 8), (game.playerY >> 8));
								if (distance<=aggroRange(entity)) {
									entities[entity][6]=3;
									setState(entity, (10+entities[entity][15]));
								} else {
									// Only kind 5 passes this test; it hops 35 px toward its
									// facing side unless the player is in mode 3, 8 or 22.
									if ((entities[entity][0] == 5 || entities[entity][0] == 6) && entities[entity][0] == 5 && game.playerMode!=3 && game.playerMode!=8 && game.playerMode!=22) {
										if (entities[entity][15]==0) {
											entities[entity][4]-=35;
										} else {
											entities[entity][4]+=35;
										}
									}
									entities[entity][6]=4;
									setState(entity, (14+entities[entity][15]));
								}
							} else {
								entities[entity][24]=0;
								entities[entity][6]=7;
								if (entities[entity][4] <= (game.playerX >> 8)) {
									entities[entity][15] = 1;
								} else {
									entities[entity][15] = 0;
								}
								setState(entity, (18+entities[entity][15]));
							}
						}
					}						
					break;
				case 14:
					int checkX2=0;
					if (entities[entity][4] > (game.playerX >> 8)) {
						checkX2=41;
					}
					// State 14 rechecks sight on every frame and then acts as state 12 would;
					// without sight, it falls to state 13 once its time is up.
					if (sweepHit(entities[entity][4]+spriteOffsetX(entity), entities[entity][5],(game.playerX >> 8)+checkX2,(game.playerY >> 8),4,1)==false && entities[entity][5]==(game.playerY >> 8) && game.playerMode != 7 && game.playerMode != 3 && game.playerMode != 22 && game.playerMode != 10 && game.playerMode != 11 && game.playerMode != 12 && game.playerMode != 13 && game.playerMode != 14 && game.playerMode != 15 && game.playerMode != 16 && game.playerMode != 8) {
						if (entities[entity][4] <= (game.playerX >> 8)) {
							entities[entity][15] = 1;
						} else {
							entities[entity][15] = 0;
						}
						distance = distance(entities[entity][4],entities[entity][5], (game.playerX >> 8), (game.playerY >> 8));
						if (distance<=aggroRange(entity)) {
							entities[entity][6]=3;
							setState(entity, (10+entities[entity][15]));
						} else {
							if ((entities[entity][0] == 5 || entities[entity][0] == 6) && entities[entity][0] == 5 && game.playerMode!=3 && game.playerMode!=8 && game.playerMode!=22) {
								if (entities[entity][15]==0) {
									entities[entity][4]-=35;
								} else {
									entities[entity][4]+=35;
								}
							}
							entities[entity][6]=4;
							setState(entity, (14+entities[entity][15]));
						}
					} else {
						if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= stateDuration(entity)) {
							entities[entity][6]=13;
							setState(entity, (22+entities[entity][15]));
						}
					}
					break;
				case 15:
					// State 15 waits out its time, then enters state 12.
					if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= stateDuration(entity)) {

						entities[entity][6]=12;
						setState(entity, (20+entities[entity][15]));
					}
					break;
				case 16:
					// Counts updates rather than animation time. At 75, the boss attacks if in
					// range or else waits in state 19.
					attackTimer2++;
					if (attackTimer2>=75) {
						attackTimer2=0;
						distance = distance(entities[entity][4],entities[entity][5], (game.playerX >> 8), (game.playerY >> 8));
						if (distance<=attackRange(entity) && (game.playerX >> 8)-41>0) {
							entities[entity][6]=6;
							setState(entity, (16+entities[entity][15]));
						} else {
							entities[entity][6]=19;
							setState(entity, (33+entities[entity][15]));
						}
					}
					break;
				case 17:	
					if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= stateDuration(entity)) {
						// Teleport picks a distance from randomInt(200, 400) and tries the
						// player's left first, then the right, each needing a clear sweep along
						// the boss's row. If both are blocked, a map end 50 px inside is picked at
						// random. Example: player at 600, roll 300, clear left gives target 300. A
						// left target at or below cameraMinX moves to cameraMinX+50; a right one
						// at or past mapWidth moves to mapWidth-50.
						int rand = game.randomInt(200,400);
						if (sweepHit((game.playerX >> 8),entities[entity][5],(game.playerX >> 8)-rand,entities[entity][5],4,1)==false) {
							targetX=(game.playerX >> 8)-rand;
							targetY=entities[entity][5];
							if (targetX<=game.cameraMinX) {
								targetX=(game.cameraMinX+50);
							}
						} else if (sweepHit((game.playerX >> 8),entities[entity][5],(game.playerX >> 8)+rand,entities[entity][5],4,1)==false) {
							targetX=(game.playerX >> 8)+rand;
							targetY=entities[entity][5];
							if (targetX>=game.mapWidth) {
								targetX=(game.mapWidth-50);
							}
						} else {
							if (game.randomByte(0,1)==0) {
								targetX=(game.cameraMinX+50);
								targetY=entities[entity][5];
							} else {
								targetX=(game.mapWidth-50);
								targetY=entities[entity][5];
							}
						}
						entities[entity][4]=(short)targetX;
						entities[entity][5]=(short)targetY;
						if (entities[entity][4] <= (game.playerX >> 8)) {
							entities[entity][15] = 1;
						} else {
							entities[entity][15] = 0;
						}
						entities[entity][6]=18;
						setState(entity, (31+entities[entity][15]));
						// y is set to the player's row after the move so the boss's same-row tests
						// hold.
						entities[entity][5]=(short)(game.playerY >> 8);
						targetX=0;
						
					}
					break;
				case 18:
					// State 18 waits out its time, faces the player and enters state 19.
					if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= stateDuration(entity)) {
						if (entities[entity][4] <= (game.playerX >> 8)) {
							entities[entity][15] = 1;
						} else {
							entities[entity][15] = 0;
						}
						entities[entity][6]=19;
						setState(entity, (33+entities[entity][15]));
					}
					break;
				case 19:
					distance = distance(entities[entity][4],entities[entity][5], (game.playerX >> 8), (game.playerY >> 8));
					// State 19 holds until the player is within 170 px, then attacks in state 3.
					if (distance<=170) {
						entities[entity][6]=3;
						setState(entity, (10+entities[entity][15]));
					}
					break;
				case 20:
					// A fixed wait of 1000 rather than stateDuration.
					if (game.sprites[entities[entity][1]][entities[entity][2]].getElapsedOffset() >= 1000) {
						entities[entity][6]=4;
						setState(entity, (14+entities[entity][15]));
					}
					break;
				}
			}
	}
	
	/**
	 * Fills the collision box from sprite bounds set 1, moving it to world space only when
	 * non-empty, and tests it against playerBox; used by the close attack in state 6.
	 */
	public boolean touchesPlayer(int entity) {
		boolean result=false;
		collisionBoxes[entity][0].x=0;
		collisionBoxes[entity][0].y=0;
		collisionBoxes[entity][0].width=0;
		collisionBoxes[entity][0].height=0;
		game.sprites[entities[entity][1]][entities[entity][2]].collectBounds(collisionBoxes[entity], 1);
		if (collisionBoxes[entity][0].width > 0) {
			if (collisionBoxes[entity][0].height > 0) {
				collisionBoxes[entity][0].x+=entities[entity][4];
				collisionBoxes[entity][0].y+=entities[entity][5];
			}
		}
		if (collisionBoxes[entity][0].intersects(playerBox[0])) {
			result=true;
		}
		return result;
	}
	
	/**
	 * Like touchesPlayer, but clears only x and y and always offsets the box; used on the hit
	 * steps of state 3.
	 */
	public boolean overlapsPlayer(int entity) {
		boolean result=false;
		collisionBoxes[entity][0].x=0;
		collisionBoxes[entity][0].y=0;
		game.sprites[entities[entity][1]][entities[entity][2]].collectBounds(collisionBoxes[entity], 1);
		collisionBoxes[entity][0].x+=entities[entity][4];
		collisionBoxes[entity][0].y+=entities[entity][5];
		if (collisionBoxes[entity][0].intersects(playerBox[0])) {
			result=true;
		}
		return result;
	}
	
		
	/**
	 * Distance within which a chasing or recovering entity starts its attack, per kind and facing;
	 * kinds 3 and 7 give 0.
	 */
	public int aggroRange(int entity) {
			int result = 0;
			switch (entities[entity][0]) {
				case 0: if (entities[entity][15]==0) {
							result = 50;
						} else {
							result = 150;
						}
						break;
				case 1: if (entities[entity][15]==0) {
							result = 50;
						} else {
							result = 60;
						}
						break;
				case 2: if (entities[entity][15]==0) {
							result = 50;
						} else {
							result = 75;
						}
						break;
				case 3:
						break;
				case 4: if (entities[entity][15]==0) {
							result = 55;
						} else {
							result = 68;
						}
						break;
				case 5: if (entities[entity][15]==0) {
							result = 60;
						} else {
							result = 75;
						}
						break;
				case 6: if (entities[entity][15]==0) {
							result = 65;
						} else {
							result = 90;
						}
						break;
			}
			
			return result;
		}

/**
 * How long a state lasts before its timed exit, in the units of getElapsedOffset, per kind and
 * state. Any pair not listed gives 0, so that state exits on its first check. Example: kind 0 in
 * state 7 waits 2800; kind 3 in state 13 waits 0.
 */
public int stateDuration(int entity) {
		int result=0;
		switch (entities[entity][0]) {
			case 0: if (entities[entity][6]==2) {
						result=0;
					} 
					if (entities[entity][6]==3) {
						result = 1350;
					}
					if (entities[entity][6]==5) {
						result = 1350;
					}
					if (entities[entity][6]==6) {
						result = 1300;
					}
					if (entities[entity][6]==7) {
						result = 2800;
					}
					if (entities[entity][6]==9) {
						result = 700;
					}
					if (entities[entity][6]==10) {
						result = 1650;
					}
					if (entities[entity][6]==12) {
						result = 200;
					}
					if (entities[entity][6]==15) {
						result = 600;
					}
					if (entities[entity][6]==14) {
						result = 675;
					}
					if (entities[entity][6]==13) {
						result = 200;
					}
					break;
			case 1: if (entities[entity][6]==2) {
						result=0;
					} 
					if (entities[entity][6]==3) {
						result = 700;
					}
					if (entities[entity][6]==5) {
						result = 1130;
					}
					if (entities[entity][6]==6) {
						result = 1400;
					}
					if (entities[entity][6]==7) {
						result = 700;
					}
					if (entities[entity][6]==9) {
						result = 550;
					}
					if (entities[entity][6]==10) {
						result = 1400;
					}
					if (entities[entity][6]==12) {
						result=1200;
					}
					if (entities[entity][6]==15) {
						result = 700;
					}
					if (entities[entity][6]==14) {
						result = 800;
					}
					if (entities[entity][6]==13) {
						result=700;
					}
					break;
			case 2: if (entities[entity][6]==2) {
						result=0;
					} 
					if (entities[entity][6]==3) {
						result = 1200;
					}
					if (entities[entity][6]==5) {
						result = 1200;
					}
					if (entities[entity][6]==6) {
						result = 750;
					}
					if (entities[entity][6]==7) {
						result = 1600;
					}
					if (entities[entity][6]==9) {
						result = 500;
					}
					if (entities[entity][6]==10) {
						result = 1140;
					}
					if (entities[entity][6]==12) {
						result=800;
					}
					if (entities[entity][6]==15) {
						result = 1200;
					}
					if (entities[entity][6]==13) {
						result= 1200;
					}
					break;
			case 3: if (entities[entity][6]==2) {
						result=0;
					} 
					if (entities[entity][6]==3) {
						result = 800;
					}
					if (entities[entity][6]==5) {
						result = 0;
					}
					if (entities[entity][6]==6) {
						result = 640;
					}
					if (entities[entity][6]==7) {
						result = 0;
					}
					if (entities[entity][6]==9) {
						result = 340;
					}
					if (entities[entity][6]==10) {
						result = 1650;
					}
					if (entities[entity][6]==12) {
						result=800;
					}
					if (entities[entity][6]==15) {
						result = 0;
					}
					if (entities[entity][6]==13) {
						result= 0;
					}
					if (entities[entity][6]==17) {
						result= 700;
					}
					if (entities[entity][6]==18) {
						result= 600;
					}
					break;
			case 4: if (entities[entity][6]==2) {
						result=0;
					} 
					if (entities[entity][6]==3) {
						result = 1100;
					}
					if (entities[entity][6]==5) {
						result = 560;
					}
					if (entities[entity][6]==6) {
						result = 1200;
					}
					if (entities[entity][6]==7) {
						result = 1000;
					}
					if (entities[entity][6]==9) {
						result = 850;
					}
					if (entities[entity][6]==10) {
						result = 1000;
					}
					if (entities[entity][6]==12) {
						result=600;
					}
					if (entities[entity][6]==15) {
						result = 500;
					}
					if (entities[entity][6]==14) {
						result = 900;
					}
					if (entities[entity][6]==13) {
						result= 300;
					}
					break;
			case 5: 	if (entities[entity][6]==2) {
						result=0;
					} 
					if (entities[entity][6]==3) {
						result = 800;
					}
					if (entities[entity][6]==5) {
						result = 1000;
					}
					if (entities[entity][6]==6) {
						result = 900;
					}
					if (entities[entity][6]==7) {
						result = 1600;
					}
					if (entities[entity][6]==9) {
						result = 500;
					}
					if (entities[entity][6]==10) {
						result = 1350;
					}
					if (entities[entity][6]==12) {
						result=800;
					}
					if (entities[entity][6]==15) {
						result = 800;
					}
					if (entities[entity][6]==14) {
						result = 800;
					}
					if (entities[entity][6]==13) {
						result=800;
					}
					break;
			case 6: 	if (entities[entity][6]==3) {
						result = 700;
					}
					if (entities[entity][6]==5) {
						result = 600;
					}
					if (entities[entity][6]==6) {
						result = 550;
					}
					if (entities[entity][6]==7) {
						result = 1850;
					}
					if (entities[entity][6]==9) {
						result = 400;
					}
					if (entities[entity][6]==10) {
						result = 1350;
					}
					if (entities[entity][6]==12) {
						result=800;
					}
					if (entities[entity][6]==15) {
						result = 800;
					}
					if (entities[entity][6]==14) {
						result = 750;
					}
					if (entities[entity][6]==13) {
						result=800;
					}
					break;
		}
		
		return result;
	}

	
	/**
	 * Sets the entity's animation frame. Callers pass a base frame plus facing (0 or 1), so each
	 * state uses a pair of frames chosen by facing.
	 */
	public void setState(int entity, int step) {
		game.sprites[entities[entity][1]][entities[entity][2]].setFrame(step);
	}
	
	/**
	 * Draws and advances each live slot. Types 1, 2 and 5 play in place and free their slot once
	 * advance reports the animation over. Type 3 moves by its velocity on each call, hands a hit
	 * to its owner through hitPending, and is freed at the screen edge on the player's side.
	 * effectCount wraps to 0 after passing 32.
	 */
	public void drawEffects() {
		for (int i=0;i<32;i++) {
			int[] effect=effects[i];
			if (effect[0] != 0) {
				switch(effect[0]) {
					case 1: if (game.sprites[12][effect[6]].advance(game.elapsed)==true) {
								game.sprites[12][effect[6]].setX(effect[2]-game.cameraX);
								game.sprites[12][effect[6]].setY(effect[3]-game.cameraY);
								game.sprites[12][effect[6]].setFlip(0);
								game.sprites[12][effect[6]].paint(game.graphics);
							} else {
								releaseEffect(i);
							}
			        		break;
					case 2: if (game.sprites[12][effect[6]].advance(game.elapsed)==true) {
								game.sprites[12][effect[6]].setX(effect[2]-game.cameraX);
								game.sprites[12][effect[6]].setY(effect[3]-game.cameraY);
								game.sprites[12][effect[6]].setFlip(0);
								game.sprites[12][effect[6]].paint(game.graphics);
							} else {
								releaseEffect(i);
							}
			        		break;
					case 3:	// moving projectile thrown by the boss
							int oldX=effect[2];
							int oldY=effect[3];
							int newX=oldX+effect[4];
							int newY=oldY+effect[5];
							effect[2]=newX;
							effect[3]=newY;
							// The test point is 52 px ahead of the projectile in its direction and
							// must fall inside the left half of playerBox. A hit also resets the
							// owner's hit memory so the pending damage applies; player mode 3 is
							// never hit.
							if (contains(effect[2]+(effect[1]==0 ? -52 : 52), effect[3],playerBox[0].x,playerBox[0].y,(playerBox[0].width >> 1),playerBox[0].height)==true && game.playerMode!=3) {
								hitPending=true;
								releaseEffect(i);
								entities[effect[7]][24]=0;
								entities[effect[7]][23]=-1;
							}
							game.sprites[12][effect[6]].setX(effect[2]-game.cameraX);
							game.sprites[12][effect[6]].setY(effect[3]-game.cameraY);
							game.sprites[12][effect[6]].setFlip(0);
							game.sprites[12][effect[6]].paint(game.graphics);
							game.sprites[12][effect[6]].advance(game.elapsed);
							// Uses a 240 px screen width: the projectile is freed at screen x 0 or
							// less when the player is left of its owner, and at 240 or more when
							// right of it.
							if ((game.playerX >> 8 <= entities[effect[7]][4] && effect[2]-game.cameraX<=0 && game.playerMode!=3)  || (game.playerX >> 8 > entities[effect[7]][4] && effect[2]-game.cameraX>=240 && game.playerMode!=3)) {
								releaseEffect(i);
							}
							break;
					case 5:	if (game.sprites[12][effect[6]].advance(game.elapsed)==true) {
								game.sprites[12][effect[6]].setX(effect[2]-game.cameraX);
								game.sprites[12][effect[6]].setY(effect[3]-game.cameraY);
								game.sprites[12][effect[6]].setFlip(0);
								game.sprites[12][effect[6]].paint(game.graphics);
							} else {
								releaseEffect(i);
							}
							break;
				}
			}
		}
		if (effectCount>32) {
			effectCount=0;
		}
	}
	
	/**
	 * Allocates the 32 effect records and fills the free ring with slots 0 to 31 in order; must
	 * run before addEffect or drawEffects.
	 */
	void clearEffects() {
		effects = new int[32][8];
		effectSlots = new byte[32];
		freeHead=freeTail=0;
		for (int i=0;i<32;i++) effectSlots[i]= (byte) i;
	}
	
	/**
	 * Takes the next free slot when fewer than 32 are in use and fills its record; when all 32 are
	 * in use, the effect is dropped without notice. Example: after 32 adds and 1 release, freeHead
	 * 32 and freeTail 1 allow one more add, which reuses the released slot.
	 */
	void addEffect(int type, int dir, int x, int y, int dx, int dy, int anim, int entity) {
		if (freeHead < freeTail+32) {
			int slot = effectSlots[(freeHead++) & 31];
			int[] effect = effects[slot];
			effect[0] = type;
			effect[1] = dir;
			effect[2] = x;
			effect[3] = y;
			effect[4] = dx;
			effect[5] = dy;
			effect[6] = anim;
			effect[7] = entity;
		}
	}
	
	/**
	 * Marks the slot free and appends it to the ring; releasing a slot twice would put it in the
	 * ring twice, letting two adds share it.
	 */
	void releaseEffect(int slot) {
		effects[slot][0]=0;
		effectSlots[(freeTail++) & 31]= (byte) slot;
	}
	
	/**
	 * Refills the free ring as clearEffects does but keeps the records, so a record still marked
	 * live goes on being drawn until it is reused or released.
	 */
	void resetEffects() {
		freeHead=freeTail=0;
		for (int i=0;i<32;i++) effectSlots[i]= (byte) i;
	}
	
}

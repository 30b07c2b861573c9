import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen Nokia canvas that runs the game loop in run() and handles keys by screenState, then
 * by phase. It listens to player events so music can restart when the audio device returns.
 */
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
	final byte OP_BATTLE;
	final byte OP_TALK;

	int currentTrack;

	byte[] skillTable;
	short[] statTable;
	String[] raceNames;
	Vector[] itemLists;
	String[] helpLines;
	Vector messageQueue;
	int scrollOffset;

	byte[][][] mapLayers;
	byte[][][] frameDataB;
	byte[][][] frameDataC;
	byte[][] enemyStats;
	int[] cursorPos;
	byte[][] tileData;

	int worldId;
	int floorNum;
	int playerX;
	int playerY;
	int facing;
	int screenState;
	int chapter;
	int menuReturnState;
	int phase;
	int returnPhase;
	int battleMode;
	int lastAction;
	int counter;

	boolean soundOn;

	boolean[] charRecruited;
	boolean[] flagSet;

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
	Vector messages2;

	Random random;
	Header[] party;

	int beadCount;
	int gold;
	int[] partySlots;

	boolean campaignWon;
	boolean flagSwitchB;
	boolean chestAOpened;
	boolean chestBOpened;
	boolean flagD;
	boolean fusionReady;
	boolean hasAllies;

	int[][] attackGrid;
	int menuCount;
	int cursorIndex;

	int[] battleMembers;
	int demonCount;
	int[] availableUnits;
	int availableCount;
	int[][] attackTable;
	int attackThreshold;
	int stageIndex;
	int actionPoints;

	int menuColumn;
	int escapeChance;
	int counterHits;
	int dialogChoice;
	int soundChoice;
	byte actorSlot;

	boolean canSave;
	boolean canRun;
	boolean canCast;
	boolean canCast2;
	boolean aiFlag;
	boolean canHeal;

	int holdCounter;

	int[][] exitTable;
	boolean escape;
	boolean escaped;
	boolean[] actionReady;
	int cellX;
	int cellY;
	int animFrame;
	int casterIndex;
	int scrollPos;

	int attackIndex;
	int attackSource;
	int attackTarget;
	int lastMoveSlot;
	int lastFused;

	byte[] itemIndices;
	boolean itemUsed;
	boolean noBeadFlag;
	boolean hasMacca;
	boolean readyFlag;
	boolean hasDemons;
	boolean inFusion;
	boolean canSummon;
	boolean busy;
	boolean hasDemon;
	boolean battleReady;
	boolean hasSaveData;

	Image backdrop;
	Image arrowImg;
	Image cursorImg;
	Image background;
	Image buttonImg;
	Image barImg;
	Image enemyImage;
	Image demonImg;
	Image iconBgImg;
	Image dialogImage;
	Image backdropImage;

	int scrollTop;
	int listEnd;
	int dialogWidth;
	boolean battleActive;
	boolean buyDone;
	boolean loadRequested;
	int level;
	int spentPoints;
	boolean flashOn;
	boolean rightReady;

	byte[] floorSequence;
	int cost;
	boolean canIncrease;

	int lastKey;
	String message;
	String eventData;
	int savedMode;

	static long sessionStart;
	long frameStart;
	long frameEnd;
	long lastTick;
	
	boolean running;

	/**
	 * Key codes: -1 to -4 are up, down, left and right; -5 is centre select; -6 and -7 are the
	 * left and right soft keys. The digits 2, 8, 4 and 6 mirror the arrows, 5 mirrors select, #
	 * (35) goes back and * (42) toggles. From most screens the left soft key stores screenState in
	 * chapter and opens pause menu 14.
	 */
	public void keyPressed(int key) {
		int unit;
		// Stored before dispatch, so it is set even when a branch returns early.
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
				// Index 0 is up, 1 right, 2 down and 3 left. keyReleased clears only index 0.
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
					// leaves out units whose offset is 32768. At most five units fit the five
					// entries.
					if (cellX == 0 || cellX == 2) {
						demonCount = 0;
						for (int i = 0; i < 5; i++)
							battleMembers[i] = -1;

						for (int i = 2; i < 7; i++)
							if (getUnit(i).hasName == 0)
								continue;
							else if (cellX == 2 && getUnit(i).offset != 32768) {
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
					// Adding 3 modulo 4 steps back one row with wrap: row 0 goes to row 3.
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
					// The list shows units 0 and 1 first, then the demonCount entries of
					// battleMembers. Index n of 2 or more maps to battleMembers[n - 2], so the
					// highest index is demonCount + 1.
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
					// Adding 2 modulo 3 steps back one of three rows.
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
					// In this screen a toggled-off flag (busy, hasDemon or battleReady) shows a
					// refusal notice. Up and down are ignored until select toggles it back or #
					// resets all three.
					if (attackTable[escapeChance][1] == -1) {
						if (busy)
							busy = false;
						else
							busy = true;
						return;
					}
					// statTable holds 14 shorts per entry. This reads column 0 of the entry and
					// compares it with unit 0's flags plus 8; entry 3, for example, reads
					// statTable[42].
					if (statTable[14 * attackTable[escapeChance][1]] > getUnit(0).flags + 8) {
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
						// Rows run from 0 to demonCount - 2.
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
					// References are dropped before System.gc() so that the images and map arrays
					// can be reclaimed.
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
								// In cases 0 and 1, a unit whose offset is 32768 is refused. Case
								// 2 accepts only such a unit and clears offset to 0. Setting
								// countA to countB and countC to countD fills both counters to
								// their maxima.
								if (gold < cost) {
									phase = 21;
								} else if (escapeChance < 2) {
									if (getUnit(escapeChance).offset == 32768) {
										phase = 21;
									} else {
										getUnit(escapeChance).countA = getUnit(escapeChance).countB;
										getUnit(escapeChance).countC = getUnit(escapeChance).countD;
										gold -= cost;
									}
								} else if (getUnit(battleMembers[escapeChance - 2]).offset == 32768) {
									phase = 21;
								} else {
									getUnit(battleMembers[escapeChance - 2]).countA = getUnit(battleMembers[escapeChance - 2]).countB;
									getUnit(battleMembers[escapeChance - 2]).countC = getUnit(battleMembers[escapeChance - 2]).countD;
									gold -= cost;
								}
								break;

							case 1: // '\001'
								if (gold < cost) {
									phase = 21;
								} else if (escapeChance < 2) {
									if (getUnit(escapeChance).offset == 32768) {
										phase = 21;
									} else {
										getUnit(escapeChance).offset = 0;
										gold -= cost;
									}
								} else if (getUnit(battleMembers[escapeChance - 2]).offset == 32768) {
									phase = 21;
								} else {
									getUnit(battleMembers[escapeChance - 2]).offset = 0;
									gold -= cost;
								}
								break;

							case 2: // '\002'
								if (gold < cost) {
									phase = 21;
								} else if (escapeChance < 2) {
									if (getUnit(escapeChance).offset != 32768) {
										phase = 21;
									} else {
										getUnit(escapeChance).offset = 0;
										getUnit(escapeChance).countA = getUnit(escapeChance).countB;
										getUnit(escapeChance).countC = getUnit(escapeChance).countD;
										gold -= cost;
									}
								} else if (getUnit(battleMembers[escapeChance - 2]).offset != 32768) {
									phase = 21;
								} else {
									getUnit(battleMembers[escapeChance - 2]).offset = 0;
									getUnit(battleMembers[escapeChance - 2]).countA = getUnit(battleMembers[escapeChance - 2]).countB;
									getUnit(battleMembers[escapeChance - 2]).countC = getUnit(battleMembers[escapeChance - 2]).countD;
									gold -= cost;
								}
								break;
							}
							// After success the list phase comes from the row: escapeChance 0
							// gives phase 10, 1 gives 11, and any battleMembers row gives 12. This
							// matches the three menu phases entered from phase 2.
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
								// Each purchase raises one of stats[3], stats[4] and stats[5],
								// capped at 110, 120 and 118. computeStats runs before gold is
								// taken, so the derived values follow the new stat.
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
							// Being refused while holding enough gold can only mean the cap was
							// reached. canIncrease records that case, and phase 21 sets it back to
							// true.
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
				// Each select advances the text by three lines until pageCount * 3 is reached, and
				// only then closes the screen. Example: with pageCount 2, presses at 0 and 3
				// advance, and the third press closes.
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
					// flagD and fusionReady are cleared as they are read, so each of these events
					// fires only once. escapeRequested and blocked are set together.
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
				// blinkPhase 0 confirms the move. canMove true lowers floorNum, and false raises
				// it. The map must be loaded before the world 1 position shift and before
				// updateView.
				if (blinkPhase == 0) {
					if (canMove)
						floorNum--;
					else
						floorNum++;
					loadMapData();
					if (worldId == 1) {
						// In world 1, floors differ by 4 on both axes: moving to floor 1 down or
						// to floor 3 up subtracts 4, and arriving on floor 2 adds 4.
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
						// A closed chest rolls chestResult to a nonzero value. A result of 1 adds
						// 500 gold, capped at 9999; any other result adds one bead, capped at 10.
						// The next select closes the chest and marks charRecruited[itemIndex].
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
					// The first actor is the first living one in the order unit 0, unit 1,
					// partySlots[0]. partySlots[0] is compared with -1 before isAlive so that an
					// empty slot is never looked up.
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
						computeFormation();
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
						// rangeStart and rangeEnd both store the chosen menu row as the unit's
						// action.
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
						if (party[1].offset == 2) {
							if (canCast2)
								canCast2 = false;
							else
								canCast2 = true;
						} else {
							menuCount = 0;
							// Counts the unit's skills by scanning dataBytes until a negative
							// entry or 15 entries. The post-increment overshoots by one when a
							// terminator is found, and the decrement corrects it. Example: {3, 5,
							// -1, ...} leaves menuCount at 3, then 2; fifteen non-negative entries
							// give 15 with no decrement.
							while (menuCount < 15 && party[1].dataBytes[menuCount++] >= 0)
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
						if (party[partySlots[0]].offset == 2 || party[partySlots[0]].dataBytes[0] == -1)
							if (canCast2)
								canCast2 = false;
							else
								canCast2 = true;
						else {
							menuCount = 0;
							// Same count as the scan above, but with no 15 bound, so dataBytes
							// must contain a negative entry.
							while (getUnit(partySlots[0]).dataBytes[menuCount++] >= 0)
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
					// holdCounter 0 confirms the turn orders: phase 29 runs after sortOrder. A
					// value of 1 goes back to the last living actor, searched in reverse order.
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
						continueTalk();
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
						if (attackGrid[0][0] < attackThreshold) {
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
						// j is the first of slots 2 to 6 with hasName 0. If none is free, the loop
						// leaves j at 7.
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
						if (party[partySlots[1]].offset == 2 || party[partySlots[1]].dataBytes[0] == -1) {
							if (canCast2) {
								canCast2 = false;
							} else {
								canCast2 = true;
							}
						} else {
							menuCount = 0;
							while (getUnit(partySlots[1]).dataBytes[menuCount++] >= 0)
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
					// The acting unit comes from the phase that opened the list: 22 means unit 1,
					// 23 means partySlots[0], and anything else means partySlots[1].
					if (returnPhase == 22)
						unit = 1;
					else if (returnPhase == 23)
						unit = partySlots[0];
					else
						unit = partySlots[1];
					// skillTable holds 7 bytes per skill, and column 2 is the countC cost; skill
					// 4, for example, reads skillTable[30]. Skills below 9, 10 itself, and 15 and
					// above are stored as the action at once. 9 and 11 to 14 go on to target
					// choice in phase 33.
					if (getUnit(unit).countC < skillTable[7 * getUnit(unit).dataBytes[escapeChance] + 2])
						if (!canCast)
							canCast = true;
						else
							canCast = false;
					else if (getUnit(unit).dataBytes[escapeChance] < 9 || getUnit(unit).dataBytes[escapeChance] >= 15
							|| getUnit(unit).dataBytes[escapeChance] == 10) {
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
						getUnit(unit).extra = getUnit(unit).dataBytes[escapeChance];
						menuColumn = 0;
						escapeChance = 0;
					} else {
						if (getUnit(unit).dataBytes[escapeChance] == 14) {
							int j = 0;
							for (int i = 0; i < 7; i++)
								availableUnits[i] = -1;

							availableCount = 0;
							for (int i = 0; i < 7; i++)
								if (party[i].hasName == 0)
									continue;
								else if (party[i].offset == 32768)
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
					// 0 and 1, then partySlots[0]; a unit whose offset is 32768 cannot be chosen.
					if (beadCount != 0) {
						if (escapeChance < 2 && getUnit(escapeChance).offset == 32768 || escapeChance == 2
								&& getUnit(partySlots[0]).offset == 32768)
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
								party[1].trailer = escapeChance;
							else
								party[1].trailer = partySlots[0];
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
								party[0].trailer = escapeChance;
							else
								party[0].trailer = partySlots[0];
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
					// Target rows 0 and 1 are units 0 and 1, and rows 2 and 3 are partySlots[0]
					// and partySlots[1]. For skill 14, counterHits indexes availableUnits instead.
					int target = counterHits;
					if (target == 2)
						target = partySlots[0];
					else if (target == 3)
						target = partySlots[1];
					if (getUnit(unit).dataBytes[escapeChance] == 14)
						target = availableUnits[counterHits];
					if (getUnit(unit).dataBytes[escapeChance] == 14 && availableCount == 0) {
						phase = 31;
						canRun = false;
					} else if (getUnit(unit).dataBytes[escapeChance] >= 9 && getUnit(unit).dataBytes[escapeChance] <= 13
							&& getUnit(target).offset == 32768)
						return;
					else if (returnPhase == 22) {
						if (partySlots[0] != -1 && isAlive(partySlots[0])) {
							phase = 23;
							actorSlot = 2;
						} else {
							phase = 24;
							holdCounter = 0;
						}
						party[1].trailer = target;
						party[1].extra = getUnit(1).dataBytes[escapeChance];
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
						getUnit(partySlots[0]).trailer = target;
						getUnit(partySlots[0]).extra = getUnit(partySlots[0]).dataBytes[escapeChance];
						getUnit(partySlots[0]).rangeEnd = menuColumn;
						getUnit(partySlots[0]).rangeStart = menuColumn;
						menuColumn = 0;
						escapeChance = 0;
						counterHits = 0;
						canRun = false;
					} else if (returnPhase == 40) {
						phase = 24;
						holdCounter = 0;
						getUnit(partySlots[1]).trailer = target;
						getUnit(partySlots[1]).extra = getUnit(partySlots[1]).dataBytes[escapeChance];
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
					if (getUnit(unit).dataBytes[escapeChance] != 14)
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
						// queueLength() of 2 or more means both party slots are taken, so the
						// select toggles aiFlag's notice instead of opening the list.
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

						// hasName takes three values in these screens: 0 for an empty slot, 32768
						// for a stocked unit that can be chosen, and 16384 for one placed in
						// partySlots. Recruiting sets 16384, and dismissing sets 32768 again.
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
					// Column 8 of the statTable entry is the gold charged for this unit, the same
					// amount that recruiting in screen 9 subtracts from gold.
					if (gold < statTable[14 * getUnit(battleMembers[counterHits]).nameIndex + 8]) {
						if (hasMacca)
							hasMacca = false;
						else
							hasMacca = true;
						return;
					}
					if (getUnit(battleMembers[counterHits]).offset == 32768) {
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
					party[0].trailer = battleMembers[counterHits];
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
					// 0 equal to 17. The scan stops only at -1, so dataBytes must hold that
					// terminator.
					boolean[] zs = new boolean[2];
					zs[0] = false;
					zs[1] = false;
					if (animFrame >= 2) {
						for (int i = 0; party[partySlots[animFrame - 2]].dataBytes[i] != -1; i++)
							if (skillTable[7 * party[partySlots[animFrame - 2]].dataBytes[i]] == 17)
								zs[animFrame - 2] = true;

					}
					// The menu refuses row 0, and refuses unit 1 when its offset is 2 or 32768. It
					// also refuses a party slot whose unit has offset 2 or knows no field skill.
					// The refusal toggles canCast2's notice, which also blocks up and down.
					if (animFrame == 0 || animFrame == 1 && (party[1].offset == 2 || party[1].offset == 32768)
							|| animFrame == 2 && (party[partySlots[0]].offset == 2 || !zs[0]) || animFrame == 3
							&& (party[partySlots[1]].offset == 2 || !zs[1])) {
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
						if (getUnit(casterIndex).dataBytes[i] < 0)
							break;
						// Column 0 equal to 17 marks a skill that this field menu lists.
						// itemIndices has six entries, so a unit may hold at most six such skills.
						if (skillTable[7 * getUnit(casterIndex).dataBytes[i] + 0] == 17) {
							itemIndices[menuCount] = getUnit(casterIndex).dataBytes[i];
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
						if (getUnit(casterIndex).offset == 32768)
							return;
						beadCount--;
						getUnit(casterIndex).countA = getUnit(casterIndex).countB;
						getUnit(casterIndex).countC = getUnit(casterIndex).countD;
						getUnit(casterIndex).offset = 0;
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
							// Only one request runs at a time. While buyDone or loadRequested is
							// set, navigation and # are ignored, and animFrame3 restarts for it.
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
					if (getUnit(casterIndex).countC < skillTable[7 * itemIndices[escapeChance] + 2])
						if (!canCast)
							canCast = true;
						else
							canCast = false;
					else if (itemIndices[escapeChance] == 10) {
						// Skill 10 heals every living one of units 0 and 1, then any filled
						// partySlots. Each heal is unit 1's stats[0] + stats[1] + randomInt(7),
						// capped at the target's countB. The cost is paid once, before the loop.
						getUnit(casterIndex).countC -= skillTable[7 * itemIndices[escapeChance] + 2];
						for (int i = 0; i < 2; i++)
							if (party[i].offset == 32768)
								continue;
							else {
								party[i].countA += party[1].stats[0] + party[1].stats[1];
								party[i].countA += randomInt(7);
								if (party[i].countA > party[i].countB)
									party[i].countA = party[i].countB;
							}

						if (queueLength() > 0) {
							for (int i = 0; i < 2; i++) {
								if (partySlots[i] < 0)
									break;
								party[partySlots[i]].countA += party[1].stats[0] + party[1].stats[1];
								party[partySlots[i]].countA += randomInt(7);
								if (party[partySlots[i]].countA > party[partySlots[i]].countB)
									party[partySlots[i]].countA = party[partySlots[i]].countB;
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
								else if (party[i].offset == 32768)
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
							&& getUnit(target).offset == 32768)
						return;
					else if (itemUsed) {
						if (itemIndices[escapeChance] == 9) {
							// Unlike skill 10, skill 9 heals by the target's own stats[0] +
							// stats[1].
							getUnit(target).countA += getUnit(target).stats[0] + getUnit(target).stats[1];
							getUnit(target).countA += randomInt(7);
							getUnit(casterIndex).countC -= skillTable[7 * itemIndices[escapeChance] + 2];
							if (getUnit(target).countA > getUnit(target).countB)
								getUnit(target).countA = getUnit(target).countB;
						} else if (itemIndices[escapeChance] == 11) {
							getUnit(casterIndex).countC -= skillTable[7 * itemIndices[escapeChance] + 2];
							getUnit(target).countA = getUnit(target).countB;
						} else if (itemIndices[escapeChance] == 12) {
							// Skill 12 clears only offset 2 or 64, and skill 13 clears only 8192,
							// 4096 or 4. The cost is paid even when the target has none of those
							// states.
							if (getUnit(target).offset == 2 || getUnit(target).offset == 64)
								getUnit(target).offset = 0;
							getUnit(casterIndex).countC -= skillTable[7 * itemIndices[escapeChance] + 2];
						} else if (itemIndices[escapeChance] == 13) {
							if (getUnit(target).offset == 8192 || getUnit(target).offset == 4096
									|| getUnit(target).offset == 4)
								getUnit(target).offset = 0;
							getUnit(casterIndex).countC -= skillTable[7 * itemIndices[escapeChance] + 2];
						} else if (itemIndices[escapeChance] == 14) {
							// Skill 14 is the only one aimed at units whose offset is 32768. It
							// clears offset and leaves countA at 1.
							getUnit(target).offset = 0;
							getUnit(target).countA = 1;
							getUnit(casterIndex).countC -= skillTable[7 * itemIndices[escapeChance] + 2];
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
							// Row 1 is allowed even with no stocked units, but with partySlots[0]
							// empty it toggles canSummon's notice instead.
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
					// Steps one row back with wrap over 2 + queueLength() rows. Example: with one
					// unit queued, the modulus is 3 and row 0 goes to row 2.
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
					// The phase is remembered so that confirmation phase 12 can tell recruiting
					// (9) from dismissing (11).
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
						// then a unit whose offset is 32768, and only then the recruit. The new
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
							} else if (gold < statTable[14 * getUnit(battleMembers[counterHits]).nameIndex + 8]) {
								if (hasMacca) {
									hasMacca = false;
								} else {
									hasMacca = true;
									phase = 9;
									dialogChoice = 0;
								}
							} else if (getUnit(battleMembers[counterHits]).offset == 32768) {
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
								gold -= statTable[14 * getUnit(battleMembers[counterHits]).nameIndex + 8];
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
						// The slot is emptied first and shiftQueue then runs. The -1 must be
						// written before that call.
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
					// A floorSequence entry of 0 has no destination and just closes the list. In
					// world 1, floor 2 starts at (8, 8) and other floors at (4, 4); world 0 keeps
					// the player's position.
					floorNum = floorSequence[cellX];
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
				} else if (floorSequence[cellX] == 0) {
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
						// World 0 lists seven floor rows (0 to 6), and world 1 lists four (0 to
						// 3).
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
						// The first select enables editing. The second is accepted only once
						// spentPoints equals level, so every point must be spent. Stats are capped
						// at 20, and a point can be taken back only from the slot raised last.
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
							// Stats are committed before computeStats, and beginNextAllocation
							// runs after them, before the second unit's turn.
							commitStats(0);
							computeStats(0);
							beginNextAllocation();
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
							commitStats(1);
							prepareUnit(1);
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
			// Pause menu rows: 0 resumes the stored screen with track 2 for screen 8 and track 1
			// otherwise, 1 opens screen 23, 2 opens the sound setting, and 3 returns to the title.
			// The right soft key also resumes.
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
					// hasSaveData is refreshed on entry, because the title menu skips row 1 when
					// it is false.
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
				} else if (cellX == 4)
					screenState = 27;
				else if (cellX == 5)
					running = false;
				// Every title choice stops the current track, including quitting.
				stopSound(currentTrack);
				return;
			}
			if (key == -3 || key == 52) {
				// Steps left with wrap over six rows. Without save data, row 1 is skipped toward
				// row 0 here and toward row 2 on the right.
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
				// enemyStats rows hold x, y pairs, and cursorPos[1] indexes the x byte with y
				// after it.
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
						System.out.println("" + itemLists[0].size());
					} else if (animFrame == 1) {
						counter = 2;
						System.out.println("" + itemLists[1].size());
					} else if (animFrame == 2) {
						counter = 3;
						System.out.println("" + itemLists[2].size());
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
					// The list scrolls seven entries per step. The lower limits of 7, 56 and 21
					// apply to lists 1 to 3, and list 4 does not scroll.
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
				// soundChoice 0 means on and 1 means off. Select and the left soft key apply it;
				// the right soft key leaves soundOn unchanged.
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
						// Results 3 and 4 are fixed per screen: 25 gives 3 and 26 gives 4. They
						// set chestAOpened or chestBOpened instead of rolling.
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
		// DEVICE_AVAILABLE is matched by reference to the constant. On that event the track saved
		// in hideNotify restarts.
		if (event == PlayerListener.DEVICE_AVAILABLE)
			playSound(savedMode);
		message = event;
		eventData = data.toString();
	}

	/**
	 * Saves the playing track for playerUpdate to restart, then stops it. Gameplay screens move to
	 * the pause menu, while title, option, pause and similar screens stay as they are.
	 */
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

	/**
	 * Busy-waits, yielding the thread, until millis milliseconds have passed since sessionStart.
	 * The argument is an offset from sessionStart, not a duration from the moment of the call.
	 */
	static void waitUntil(long millis) {
		while (System.currentTimeMillis() - sessionStart < millis)
			Thread.yield();
	}

	/**
	 * Game loop with a fixed 100 ms frame budget, so at most about ten updates a second. A frame
	 * that takes 100 ms or more is followed by no sleep at all. Setting running to false, as the
	 * title menu's last option does, ends the loop and exits the MIDlet.
	 */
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

	/**
	 * Four slots, allocated on construction.
	 */
	class Cell {

		int id;
		int row;
		int cellRow;
		int slots[];

		Cell() {
			slots = new int[4];
		}
	}

}

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener
{
	final byte OP_BATTLE;
	final byte OP_FADE;
	final byte OP_COUNT;
	String[] spellNames;
	short[] unitStats;
	String[] raceNames;
	String[] alignNames;
	String[] choiceLabels;
	String[] helpLines;
	Vector messageQueue;
	byte[][][] mapLayers;
	byte[][][] frameDataB;
	byte[][][] frameDataC;
	byte[] enemyFlags;
	byte[][] firstStageMap;
	int worldId;
	int playerX;
	int playerY;
	int keyLatch;
	int keyCount;
	int facing;
	int screenState;
	int chapter;
	int phase;
	int coins;
	int counter;
	int animFrame3;
	int endingTimer;
	int fadeStep;
	boolean escapeRequested;
	boolean blocked;
	boolean paused;
	Vector messages2;
	Random random;
	Header[] party;
	int beadCount;
	int[] partySlots;
	boolean campaignWon;
	boolean flagSwitchB;
	boolean flagD;
	boolean fusionReady;
	boolean escape;
	boolean battleReady;
	int[][] battleSlots;
	int encounterIndex;
	int[][] attackGrid;
	int[] battleMembers;
	int demonCount;
	int[][] attackTable;
	int stageIndex;
	int actionPoints;
	int menuColumn;
	int escapeChance;
	boolean isBusy;
	boolean canCast2;
	boolean canSummon;
	boolean canHeal;
	int holdCounter;
	int actionTarget;
	int encounterSteps;
	int[][] exitTable;
	int cursor;
	int actor;
	int hoverIndex;
	boolean escaped;
	boolean escaped2;
	boolean[] actionReady;
	Cell[][] cells;
	int animFrame;
	int attackIndex;
	int attackSource;
	int attackTarget;
	int lastFused;
	boolean hasMacca;
	boolean summonAlive;
	boolean hasDemons;
	boolean canSave;
	boolean hasAllies;
	boolean saveAvailable;
	Image iconImage;
	Image enemyImage;
	Image demonImg;
	Image iconBgImg;
	Image dialogImage;
	Image backdropImage;
	Image badgeImage;
	boolean isReady;
	int fadeLevelMax;
	String[] commandNames;
	String[] fusionLabels;
	String[] magicLabels;
	String[] skillLabels;
	String[] callNames;
	int scrollTop;
	int listEnd;
	int choiceCount;
	int dialogX;
	int dialogY;
	int dialogWidth;
	int dialogHeight;
	boolean battleActive;
	boolean aiFlag;
	boolean buyDone;
	boolean isAlive;
	String message;
	long lastTick;

	/**
	 * A map cell. Slot 0 of the centre cell [5][4] is read as the event code on the field screen.
	 */
	class Cell
	{
		int kind;
		int param;
		int state;
		int[] slots = new int[4];
	}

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
			// Two 20-frame waits, phase 0 then phase 1, before the title screen (17).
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
			// Slot 0 of the centre cell decides what fire does: 0 acts, 2 may raise an escape.
			int eventCode = cells[5][4].slots[0];
			// The position before this frame's move is kept in keyLatch and keyCount.
			keyLatch = playerX;
			keyCount = playerY;
			fadeLevelMax = 0;

			// a pending escape ignores the keys
			if (escapeRequested)
			{
				// Clearing the keys lets a pending escape reach the final branch instead of a
				// move.
				fire = right = left = down = false;
			}

			if (fire)
			{
				if (eventCode == 0)
					handleInput(1);
				else if (eventCode == 2)
				{
					if (blocked == true && fadeStep == 0)
						escapeRequested = true;
				}
			} // direction
			else if (right)
			{
				handleInput(6);
				// Direction keys are consumed so that holding one does not repeat the move. Fire
				// is not cleared here.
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

			// These run after any move, so they see the new position.
			markVisited(playerX, playerY);
			enterTile();
			break;
		}

		case 3:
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
					
					// When both fused units sit in party slots, both slots are emptied. When only
					// slot 0 holds one, the queue is shifted. When only slot 1 does, it is just
					// emptied.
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
				 
					// The result, named by column 1 of the chosen row, is loaded into the kept
					// member's slot after both units were reset.
					loadUnit(battleMembers[attackIndex], attackTable[attackSource][1]);
					lastFused = battleMembers[attackIndex];
					// This extra increment, together with the one below, skips frame 3, so the
					// 77-frame count runs from frame 4 on.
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
				// Each frame does one step of the setup (load, fill, mark, release). The phase
				// then idles until frame 6.
				if (animFrame3 == 0)
				{
					loadToggleList();
				}
				else if (animFrame3 == 1)
				{
					for (int i = 0; i < attackTable.length; i++)
					{
						// A -1 in column 0 ends the list, because the loops below stop at the
						// first negative entry.
						attackTable[i][0] = -1;
						attackTable[i][2] = 0;
					}
					int index = 0;
					// This packs every battle member except the one at attackIndex into the rows
					// from the top.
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
							// The swap puts the lower index first, so both orders of a pair read
							// one entry. The row is nameIndex1 - 3, and rows shrink by one each,
							// which the subtracted triangle term accounts for. Example: names 5
							// and 9 give 24*2 + 5 - (2*1)/2 = 52.
							attackTable[i][1] = enemyFlags[24 * (nameIndex1 - 3) + (nameIndex2 - 4) - ((nameIndex1 - 3) * (nameIndex1 - 1 - 3)) / 2];
						}
					}
				}
				else if (animFrame3 == 2)
				{

					// Column 2 is set to 1 when a candidate's result is already a name held by
					// someone in the list.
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
					// Only frame 1 reads this table, so from frame 3 on nothing in this phase
					// needs it.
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
				int count = 0;
				escaped2 = true;
				phase = 29;
				sortOrder();
				// Slots 0 and 1 are always reset. Slots 2 and 3 use the party slot numbers and are
				// skipped when those are -1.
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
					// Units with either of these two offsets get -1 as their range, and all others
					// get 0.
					if (party[slot].offset != 0x0008000 && party[slot].offset != 0x0000040)
						range = 0;
					else
						range = -1;
					party[slot].rangeEnd = range;
					party[slot].rangeStart = range;
				}
			} // dialogue queue
			else if (phase == 29)
			{
				// encounterSteps runs 0 to resolve the action, 1 to wait 10 frames and check for a
				// downed target, and 2 to pick the next actor.
				if (encounterSteps == 0)
				{
					if (actor >= 0 && hoverIndex >= 0)
					{
						resolveAction(getUnit(actor), getUnit(hoverIndex));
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
					choiceCount++;
					if (choiceCount >= 10)
					{
						choiceCount = 0;
						// These offset values mark a unit that is down.
						if (getUnit(hoverIndex).offset == 0x00008000 || getUnit(hoverIndex).offset == 0x00002000 || getUnit(hoverIndex).offset == 0x00001000)
						{
							// Indices from 7 up are treated as the enemy side. Victory needs
							// attackGrid[0][0] to be 0.
							if (hoverIndex >= 7)
							{
								if (attackGrid[0][0] == 0)
								{
									phase = 30;
									fadeLevelMax = 1;
									
								}
								
							}
							else
							{
								// A downed unit in a party slot is flagged, and its slot is freed
								// with the queue shifted.
								if (hoverIndex == partySlots[0] || hoverIndex == partySlots[1])
								{

									int index2 = 0;
									int tmp;
										tmp = (hoverIndex == partySlots[0])? 0: 1;
										getUnit(partySlots[tmp]).hasName = 0x00008000;
										partySlots[tmp] = -1;
										shiftQueue();

								}
								else if (party[0].offset == 0x00008000 || party[0].offset == 0x00002000 || party[0].offset == 0x00001000)
								{
									if (party[1].offset == 0x00008000 || party[1].offset == 0x00002000 || party[1].offset == 0x00001000)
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
						// From stage 59 on, an enemy's action walks a chain in battleSlots, where
						// column 1 is the next entry and -1 ends it.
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
					// A cursor of -1 ends the round. With escaped2 set the next round starts at
					// phase 27, and otherwise at the command menu (20).
					if (cursor == -1)
					{
						endTurn();
						if (!escaped2)
							phase = 20;
						else
							phase = 27;
						encounterSteps = 0;
					}
					else
					{
						// Actors below 7 pick a target, and those from 7 up pick an action.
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
				// Experience is granted once, on the first frame of the result screen.
				if (choiceCount == 0)
				{
					updateExperience();
					fadeLevelMax = 2;
				} // experience point
				// Stage 61 switches to the ending screen after 48 frames, before the 80-frame
				// result timer runs out.
				if (stageIndex == 61 && choiceCount >= 48)
				{
					exitBattle(stageIndex);
					// Lines are wrapped to width 160 at the given break characters and copied into
					// helpLines. The queue is then emptied for reuse.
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
				if (choiceCount < 80)
				{
					choiceCount++;
				} // loop
				else
				{
					// fadeLevelMax steps from 4 to 10 as each teardown call returns.
					fadeLevelMax = 4;
					choiceCount = 0;
					escape = false;
					exitBattle(stageIndex);
					fadeLevelMax = 5;
					finishBattle();
					fadeLevelMax = 6;
					if (battleReady)
					{
						fadeLevelMax = 7;
						// Only slots 2 to 6 are counted.
						for (int i = 2; i < 7; i++)
						{
							int nameIndex = getUnit(i).hasName;
							
							if (nameIndex == 0x00008000 || nameIndex == 0x00004000)
							{
								demonCount++;
							}
						}					
						screenState = 13;
						battleActive = true;
					}
					else
					{
						fadeLevelMax = 8;
						playSound(1);
						fadeLevelMax = 9;
						screenState = 1;
					}
					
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
				if (buyDone == true)
				{
					// Saving happens on frame 0 only. The save flag stays up for 5 more frames.
					if (animFrame3 == 0)
						saveGame();
					if (++animFrame3 > 5)
						buyDone = false;
				} // save
				if (isAlive == true)
				{
					if (animFrame3 == 0)
					{
						loadGame();
						loadTiles();
					} // load
					if (++animFrame3 > 5)
					{
						isAlive = false;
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
				if (animFrame3 == 0)
				{
					// animFrame - 2 picks a party slot, so animFrame must be 2 or 3 here.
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
			if (animFrame3 >= 30)
			{
				playSound(0);
				saveAvailable = hasSave();	
				loadPictures();			
				screenState = 17;
			}
			break;		
				
		case 16:
			// If both lead units are down, the stage is reloaded. Otherwise at most one downed
			// party member is removed per frame.
			if ((getUnit(0).offset) == 0x0008000 && getUnit(1).offset == 0x0008000)
			{
				releaseImages();
				System.gc();
				loadStage();
				screenState = 10;
			}
			else
			{
				if (partySlots[0] != -1 && getUnit(partySlots[0]).offset == 0x0008000)
				{
					getUnit(partySlots[0]).hasName = 0x00008000;
					partySlots[0] = -1;
					shiftQueue();

				}
				else if (partySlots[1] != -1 && getUnit(partySlots[1]).offset == 0x0008000)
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
			// Chapter 17 is the new-game path: reset, then set up both players. A load only
			// happens when isAlive is set.
			if (animFrame3 == 0 && chapter == 17)
			{	
				resetState();
				initPlayer(0);
				initPlayer(1);
			}
		
			else if (animFrame3 == 1 && isAlive)
			{	
				loadGame();
			}
			else if (animFrame3 == 2)
			{
				if (chapter == 17)
				{		
					if (!isAlive)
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
			// Setup is spread over frames 0 to 3, and the screen changes after frame 14.
			if (++animFrame3 > 14)
			{
				if (chapter == 17 && !isAlive)
					screenState = 19;
				else
				{
					screenState = 1;
					playSound(1);
				}
				animFrame3 = 0;
				isAlive = false;
			}
			break;

		case 19:
			// The count steps by 2, so this screen lasts 240 frames.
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
			// After 86 frames, a further 40 pass before the title screen.
			if (animFrame3 <= 85)
			{
				animFrame3++;
				endingTimer = 0;
			}
			else
			{
				endingTimer++;
				
				if (endingTimer >= 40)
				{	
					playSound(0);
					saveAvailable = hasSave();		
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
	private void paintScreen(Graphics g)
	{
		if (phase == 19)
			drawEncounterIntro(g);
		else if (phase == 20)
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawBox(g, 128, 18, 39, 66);
			drawMenu(g, commandNames, 137, 22, 15, actionPoints);
		} 
		else if (phase == 21 || (coins == 21 && phase == 32))
		{
			
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawBox(g, 128, 18, 39, 66);
			drawMenu(g, fusionLabels, 137, 22, 15, menuColumn);
			
			if (phase == 32)
			{ 
				if(beadCount != 0) 
				{  
					g.setColor(247, 144, 29);
					// Each highlighted row is 18 px down from y 128. For example, escapeChance 2
					// puts the box at y 164.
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
		else if (phase == 22 || (coins == 22 && phase == 32))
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
			if (escaped)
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
		else if (phase == 31 || (coins == 22 && phase == 33) || (coins == 23 && phase == 33) || (coins == 40 && phase == 33))
		{
			drawSpellList(g);
		} 
		else if (phase == 34)
		{
			drawMonsterFrame(g, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
			drawBox(g, 128, 18, 39, 33);
			drawMenu(g, callNames, 137, 22, 15, escapeChance);
			if (!canSummon)
			{
				drawListFrame(g);
				drawText(g, "Your party is full. Return some", 9, 106, 0);
				drawText(g, "demons before summoning others." , 9, 122, 0);
			}
			if (!hasDemons)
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
			if (!summonAlive)
			{
				drawListFrame(g);
				drawText(g, "You can't summon a dead demon...", 9, 106, 0);
			}

		}
		else if (phase == 36)
		{
			// An exception here is only printed, so the frame still finishes.
			try
			{
				// Index 7 is the lowest index the battle code treats as the enemy side.
				paintDemonInfo(g, 7);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		} 
	} // paintScreen()


	private void paintDemonInfo(Graphics g, int x)
	{
		int x2 = 0;
		drawBox(g, 10, 32, 156, 45);
		g.setColor(255, 255, 255);
		g.drawLine(86, 33, 86, 77);
		drawBox(g, 10, 10, 156, 18);
		drawText(g, raceNames[toBand(getUnit(x).nameIndex)] + " " + getUnit(x).name, 88, 13, Graphics.TOP | Graphics.HCENTER);
		// Spell ids are listed until a negative entry, 14 px per row from y 34.
		while (getUnit(x).dataBytes[x2] >= 0 && x2 < 15)

		{
			drawText(g, spellNames[getUnit(x).dataBytes[x2]], 12, 34 + x2 * 14, 0);
			x2++;
		} 
		// With fewer than 3 spells, six 8 px dashes spaced 13 px apart mark the empty row.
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
		drawText(g, Integer.toString(getUnit(x).flags), 154, 49, Graphics.RIGHT | Graphics.TOP);
		drawText(g, "HP", 89, 62, 0);
		// unitStats holds 14 shorts per name. Entry 1 is shown as HP and entry 13 names the image.
		// For example, name 5 covers 70 to 83, with HP at 71.
		drawText(g, Integer.toString(unitStats[getUnit(x).nameIndex * 14 + 1]), 154, 63, Graphics.RIGHT | Graphics.TOP);
	} 
}

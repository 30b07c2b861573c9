import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas
    implements Runnable, PlayerListener {

  class Cell {
    int id;
    int cellRow;
    int row;
    int[] slots = new int[4];
  }

  final byte OP_SHAKE;

  byte tileData[];

  short[] unitStats;

  byte enemyList[];

  byte[][][] mapLayers;

  byte[][] enemyStats;

  int[] cursorPos;

  byte[][] fusionRecipes;

  byte[][] partyTemplates;

  int worldId, floorNum;

  int mapWidth;
  // player position on the map
  int playerX, playerY;

  // position at which the last tile was handled
  int keyLatch, keyCount;
  // direction the player is facing
  int facing;
  int screenState;
  int phase;
  int battleMode;
  int counter;
  boolean gateLocked;

  boolean charRecruited[];
  boolean flagSet[];
  boolean itemTaken[];

  int blinkPhase;

  // index of the item on the current tile
  int itemIndex;

  boolean chestOpened;

  boolean canMove;

  int animFrame3;

  boolean blocked;
  int inputDelay;
  String[] messages;

  Vector messages2;

  Header[] party;
  int[] partySlots;
  boolean campaignWon, flagSwitchB, chestAOpened, chestBOpened, flagD,
      fusionReady;

  int battleSlots[][];
  int encounterIndex;

  int attackGrid[][];
  int slotIndex;
  int[] battleMembers;
  int memberCount;
  Header[] enemies;
  int battleSpeed;
  // number of enemies in the current battle
  int attackThreshold;
  int stageIndex;
  int actionPoints;
  boolean canSave;
  boolean canCast2;
  int actionTarget;
  boolean battleOver2;
  int encounterSteps;
  int[][] exitTable;
  int cursor;
  int actor;

  int hoverIndex;
  int lastKey2;
  boolean escape;
  boolean escaped;
  boolean gameOver;

  boolean[] actionReady;

  Cell[][] cells;

  int cellX;
  Image backdrop;
  Image battleImage;

  Image arrowImg;

  Image cursorImg;
  Image background;
  Image buttonImg;

  Image barImg;

  Image enemyImage;

  Image effectImage;
  Image background2;

  int scrollTop;
  int listEnd;

  boolean battleActive;
  byte[] floors;

  long lastTick;

  // Handles the tile the player is standing on
  private void enterTile() {
    int i = 0;
    int currentTile = playerY * mapWidth + playerX;

    if (matchTile(currentTile, 11) != -1) {
      arrowImg = loadImage("bg1");
      cursorImg = loadImage("npc3");
      screenState = 3;
      phase = 0;
      // tiles [19]
    } else if (matchTile(currentTile, 19) != -1) {
      // Standing still on a handled tile must not fire it again, so the event is skipped while the
      // position equals the latch.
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
      // The gate only reacts when the player faces direction 2.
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
      // Required facing depends on the world. In world 1 it depends on the column, and any column
      // other than 0 or 7 needs facing 0.
      int slot = 0;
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

      // A fixed battle already marked in itemTaken is not started again.
      if (i != -1 && itemTaken[i] == true) {
        return;
      }
      // battleActive stays false while the battle loads and is only set after loading finishes.
      battleActive = false;
      stageIndex = matchTile(currentTile, -1);
      attackThreshold = 1;
      attackGrid[0][0] = attackThreshold;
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
        i = 0;
        floors = new byte[7];
        // Lists floors 8 down to 1 except 7 and the current one, then ends with 0. For floor 3
        // this gives 8,6,5,4,2,1,0.
        for(int j = 8; j >= 1; j --) {
          if (j != 7 && j != floorNum) {
            floors[i++] = (byte) j;
          }
        }
        floors[6] = 0;
      } else {
        i = 0;
        floors = new byte[4];
        // For floor 2 this gives 4,3,1,0.
        for(int j = 4; j >= 1; j --) {
          if (j != floorNum) {
            floors[i++] = (byte) j;
          }
        }
        floors[3] = 0;
      }

      scrollTop = 0;
      // Three list rows are visible from scrollTop.
      listEnd = scrollTop + 3;
      cellX = 0;

      screenState = 12;
      // tiles [25]
    } else if (matchTile(currentTile, 25) != -1) {
      blocked = false;
      // partyTemplates is indexed by floorNum - 1, so floorNum must be at least 1 here.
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
      // The event needs slot 0 of cell [5][4] to hold 2.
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
      // Damages the two fixed members and then the first party slot. An empty slot (-1) ends the
      // loop.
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
        // Each step here takes countA * 2000 / 100 / 100, in effect a fifth of countA under
        // integer division: 37 loses 7, and 4 loses 0, raised to 1. A unit at zero or below gets
        // offset 32768, which isActive and isAlive treat as out.
        int damage = getUnit(slot).countA * 2000 / 100 / 100;
        if (damage <= 0) {
          damage = 1;
        }
        getUnit(slot).countA -= damage;
        if (getUnit(slot).countA <= 0) {
          getUnit(slot).offset = 32768;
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

  private void chooseTarget(Header unit) {
    int index = 0;
    int targetCount = 0;

    if (actor > 0 && unit.rangeEnd == 1) {
      int extraValue = unit.extra;
      if (tileData[7 * extraValue + 4] != 1) {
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
    // offset 32768.
    if (canSave || getUnit(battleSpeed).offset ==
                       32768) {

      // Walks a chain stored in attackGrid. Row 0 holds the length in [0] and the head in [1];
      // every later row holds a value in [0] and the next row in [1], with -1 ending the chain. It
      // takes r links and stops early at the end.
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

  private void chooseAction(Header unit) {
    int index = 0;
    int count = 0;
    int validCount = 0;

    int target = unit.dataBytes[0];

    if (target != -1) {
      while (unit.dataBytes[count] != -1) {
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
        if (tileData[7 * unit.dataBytes[count]] == 17) {
          count++;
          continue;
        }
        validCount++;
        count++;
      }

      // Both passes must apply the same skip rules. The first only sizes validTargets, so any
      // difference shifts entries or overruns the array.
      int[] validTargets = new int[validCount];
      count = 0;
      validCount = 0;

      while (unit.dataBytes[count] != -1) {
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
        if (tileData[7 * unit.dataBytes[count]] == 17) {
          count++;
          continue;
        }
        validTargets[validCount] = unit.dataBytes[count];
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

    if (unit.countC > 0 && target != -1) {

      // A unit with offset 2 never takes action 2.
      if (unit.offset != 2) {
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

    // Stages 60 and 61 override the random choice with action 2 on a fixed dataBytes entry until
    // their chest flag is set.
    if (stageIndex == 60) {
      if (chestAOpened == false) {
        actionTarget = 2;
        unit.rangeEnd = 1;
        unit.extra = unit.dataBytes[0];

      }
    } else if (stageIndex == 61) {
      if (chestBOpened == false) {
        actionTarget = 2;
        unit.rangeEnd = 1;
        unit.extra = unit.dataBytes[1];

      }
    }

    // Same chain layout as attackGrid: count in [0][0], head in [0][1], -1 ends it.
    int r = randomInt(battleSlots[0][0]);

    int k = battleSlots[0][1];
    for(int j = 0; j < r; j++) {
      if (battleSlots[k][1] == -1) {
        break;
      }
      k = battleSlots[k][1];
    }

    hoverIndex = battleSlots[k][0];


    // From stage 59 on, the head of the battleSlots chain is always used instead of the random
    // pick.
    if (stageIndex >= 59) {
      encounterIndex = battleSlots[0][1];
      hoverIndex = battleSlots[encounterIndex][0];
    }
  }

  private boolean isActive(int i) {
    Header unit = getUnit(i);
    // Offsets 256 and 80 only last one turn and are cleared in endTurn. Offset 64 ends there with
    // a random roll.
    return !(
        unit.offset == 8192 || unit.offset == 4096 || unit.offset == 64 ||
        unit.offset == 32768 || unit.offset == 256 || unit.offset == 80);
  }

  private boolean isAlive(int i) {
    return !(
        party[i].offset == 8192 || party[i].offset == 4096 ||
        party[i].offset == 64 || party[i].offset == 32768);
  }

  private void endTurn() {
    // Indices 0-1 are the fixed members, 2-3 the party slots and 4-8 the five enemies.
    for(int j = 0; j < 9; j++) {
      if (j < 2) {
        if (party[j].offset == 256 || party[j].offset == 80) {
          party[j].offset = 0;
        }
        if (party[j].offset == 64) {
          if (randomInt(10) < 5) {
            party[j].offset = 0;
          }
        }
      } else if (j < 4) {
        if (partySlots[j - 2] != -1) {
          if (party[partySlots[j - 2]].offset == 256 ||
              party[partySlots[j - 2]].offset == 80) {
            party[partySlots[j - 2]].offset = 0;
          }
          if (party[partySlots[j - 2]].offset == 64) {
            if (randomInt(10) < 5) {
              party[partySlots[j - 2]].offset = 0;
            }
          }
        }
      } else if (j >= 4) {
        if (enemies[j - 4].offset == 256 || enemies[j - 4].offset == 80) {
          enemies[j - 4].offset = 0;
        }
        if (enemies[j - 4].offset == 64) {
          if (randomInt(10) < 5) {
            enemies[j - 4].offset = 0;
          }
        }
      }
    }

    // Phase 29 is entered when both fixed members and the first party slot are out or empty.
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
    memberCount = 0;
    for(int j = 2; j < 7; j++) {
      // Only units whose slotState is 32768 or 16384 count as battle members.
      if (getUnit(j).slotState == 32768 || getUnit(j).slotState == 16384) {
        battleMembers[memberCount] = j;
        if (getUnit(j).kind == stageIndex) {
          sameKind = true;
        }
        memberCount++;
      }
    }

    if (sameKind) {
      battleMode = 16;
    } else if (memberCount != 5 &&
               unitStats[14 * stageIndex] <= party[0].level + 8 &&
               attackGrid[0][0] != 5 && countOfKind(stageIndex) <= 1) {
      if (unitStats[14 * stageIndex] >= party[0].level) {
        battleMode = 2;
      } else if (unitStats[14 * stageIndex] < party[0].level) {
        battleMode = 1;
      }
    } else {
      battleMode = 6;
    }
  }

  private void decideEscape() {
    int index = 0;
    int total = 0;
    int live = 0;

    lastKey2++;
    if (gameOver) {
      // lastKey2 restarts at 0 in loadBattle, so the third call in a battle always succeeds.
      if (lastKey2 == 3) {
        escape = true;
        return;
      }

      for(int j = 0; j < 4; j++) {
        if (j < 2) {
          total += getUnit(j).stats[1] * 2;
          live++;
        } else {
          if (partySlots[0] != -1) {
            total += getUnit(partySlots[0]).stats[1] * 2;
            live++;
          } else {
            if (partySlots[1] != -1) {
              total += getUnit(partySlots[1]).stats[1] * 2;
              live++;
            }
          }
        }
      }

      short baseStat = unitStats[14 * stageIndex + 4];
      // Each counted unit adds twice its stats[1], and the limit is 1.5 times the enemy base stat
      // per unit plus some noise. With base 10 and 4 units, total must exceed 60 + the roll.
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
    short range = unitStats[14 * index + 12];
    // The range is packed into one byte as two 4-bit bounds: 0x25 gives low 2 and high 5, so the
    // roll falls within 2..5.
    int low = (range >> 4) & 15;
    int high = range & 15;
    int result;

    if (low != high) {
      result = low + randomInt(high - low + 1);
    } else {
      result = high;
    }

    // Floors 6 and 7 of world 0 always use the lower bound.
    if (worldId == 0 && (floorNum == 7 || floorNum == 6)) {
      result = low;
    }

    return result;
  }

  void tryEncounter() {
    if (keyLatch == playerX && keyCount == playerY) {
      return;
    }

    if (!(worldId == 0 && floorNum == 8)) {
      if (randomInt(5) == 4) {
        battleActive = false;
        stageIndex = (int) enemyList[randomInt(enemyList.length)];
        attackThreshold = rollStat(stageIndex);
        attackGrid[0][0] = attackThreshold;
        loadBattle(stageIndex);
        mapLayers = loadDrawPositions(stageIndex);
        canSave = true;
        // gameOver marks a random encounter, which decideEscape allows to be fled. Fixed battles
        // set it false.
        gameOver = true;
        playSound(2);
        battleActive = true;
        screenState = 8;
      }
    }
  }

  void loadBattle(int index) {
    // Entry 13 of the unit's stats names its image.
    enemyImage = loadImage("" + unitStats[14 * stageIndex + 13]);
    battleImage = loadImage("battle");
    effectImage = loadImage("effect");
    background2 = loadImage("turnout");
    phase = 19;

    // Enemies are loaded into unit indices 7 onward, one per attackThreshold.
    for(int j = 0; j < attackThreshold; j++) {
      loadSpecialUnit(7 + j, index);
    }

    buildLists();

    lastKey2 = 0;
  }

  private void exitBattle(int index) {
    enemyImage = null;
    battleImage = null;
    background2 = null;
    effectImage = null;
    mapLayers = null;

    // The battle images are dropped first so this collection can reclaim them.
    System.gc();

    cursor = exitTable[0][1];
    actor = -1;
    hoverIndex = -1;
    encounterSteps = 0;
    battleOver2 = false;
    escaped = false;
    actionPoints = 0;

    // One-turn and random-ending statuses are cleared on the seven party units when the battle
    // ends.
    for(int j = 0; j < 7; j++) {
      if (getUnit(j).offset == 64 || getUnit(j).offset == 256 ||
          getUnit(j).offset == 80) {
        getUnit(j).offset = 0;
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
}

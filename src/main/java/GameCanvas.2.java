import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
	final byte firstSetting;

	final byte secondSetting;

	byte[] skillTable;

	byte[] growthTable;

	short[] unitStats;

	String[] raceNames;

	int[] expTable;

	byte[][] tileData;

	int phase;

	int battleMode;

	int lastAction;

	int counter;

	boolean soundOn;

	boolean[] charRecruited;

	int jumpCounter;

	boolean secondAct;

	Vector messages;

	Random random;

	Header[] party;

	int beadCount;

	int gold;

	int[] partySlots;

	boolean summonReady;

	boolean fusionReady;

	boolean battleOver;

	boolean hasAllies;

	int[][] battleSlots;

	int encounterIndex;

	int[][] attackGrid;

	int demonMenuIndex;

	Header[] enemies;

	int attackThreshold;

	int stageIndex;

	int dialogChoice;

	boolean canSave;

	boolean battleOver2;

	boolean autoBattle;

	int[][] exitTable;

	int cursor;

	int actor;

	int hoverIndex;

	int damageDealt;

	boolean attackHit;

	boolean inFusion;

	boolean canSummon;

	boolean busy;

	Image dialogImage;

	boolean battleActive;

	class Cell {
		int id;

		int cellRow;

		int row;

		int[] slots = new int[4];
	}

	private void initPlayer(int index) {
		Header tempH = getUnit(index);
		tempH.type = 0;
		tempH.version = index;
		tempH.flags = 1;
		tempH.hasName = 32768;
		tempH.offset = 0;
		tempH.extra = -1;
		tempH.rangeEnd = -1;
		tempH.rangeStart = -1;
		// Marks all 15 skill slots empty with -1.
		for (int x = 0; x < 15; x++)
			tempH.dataBytes[x] = -1;
		if (index == 0) {
			tempH.name = "Nakajima";
			tempH.headerBytes[0] = 4;
			tempH.headerBytes[1] = 4;
			tempH.headerBytes[2] = 3;
		} else if (index == 1) {
			tempH.name = "Yumiko";
			tempH.headerBytes[0] = 3;
			tempH.headerBytes[1] = 4;
			tempH.headerBytes[2] = 4;
			applyGrowthTable();
		}
		tempH.headerBytes[3] = 12;
		tempH.headerBytes[4] = 6;
		tempH.headerBytes[5] = 6;
		computeMaxHp(index);
		computeBaseStat(index);
		computeStats(index);
	}

	private void loadUnit(int i, int tnum) {
		Header tempH = getUnit(i);
		tempH.name = demonNames[tnum];
		tempH.version = i;
		tempH.nameIndex = tnum;
		// unitStats holds 14 shorts per unit: 0 feeds flags, 1 and 2 the maxima copied into countB
		// and countD, 3 to 5 the headerBytes, 6 and 7 the experience and gold rewards, and 10 and
		// 11 the first two skills.
		tempH.flags = unitStats[tnum * 14 + 0];
		tempH.hasName = 32768;
		tempH.offset = 0;
		tempH.extra = -1;
		tempH.rangeEnd = -1;
		tempH.rangeStart = -1;
		tempH.countD = unitStats[tnum * 14 + 2];
		tempH.countC = tempH.countD;
		tempH.countB = unitStats[tnum * 14 + 1];
		tempH.countA = tempH.countB;
		for (int x = 0; x < 15; x++)
			tempH.dataBytes[x] = -1;
		tempH.dataBytes[0] = (byte) unitStats[tnum * 14 + 10];
		tempH.dataBytes[1] = (byte) unitStats[tnum * 14 + 11];
		if (tnum == 2)
			tempH.dataBytes[2] = 13;
		else if (tnum == 5)
			tempH.dataBytes[2] = 14;
		else if (tnum == 9)
			tempH.dataBytes[2] = 11;
		tempH.headerBytes[0] = (byte) unitStats[tnum * 14 + 3];
		tempH.headerBytes[1] = (byte) unitStats[tnum * 14 + 4];
		tempH.headerBytes[2] = (byte) unitStats[tnum * 14 + 5];
		computeStats(i);
	}

	private void loadSpecialUnit(int i, int tnum) {
		Header tempH = getUnit(i);
		tempH.name = demonNames[tnum];
		tempH.version = i;
		tempH.nameIndex = tnum;
		tempH.flags = unitStats[tnum * 14 + 0];
		tempH.hasName = 32768;
		tempH.offset = 0;
		tempH.extra = -1;
		tempH.rangeEnd = -1;
		tempH.countD = unitStats[tnum * 14 + 2];
		tempH.countC = tempH.countD;
		tempH.countB = unitStats[tnum * 14 + 1];
		tempH.countA = tempH.countB;
		for (int x = 0; x < 15; x++)
			tempH.dataBytes[x] = -1;
		tempH.dataBytes[0] = (byte) unitStats[tnum * 14 + 10];
		tempH.dataBytes[1] = (byte) unitStats[tnum * 14 + 11];
		if (tnum == 61)
			tempH.dataBytes[2] = 18;
		tempH.headerBytes[0] = (byte) unitStats[tnum * 14 + 3];
		tempH.headerBytes[1] = (byte) unitStats[tnum * 14 + 4];
		tempH.headerBytes[2] = (byte) unitStats[tnum * 14 + 5];
		computeStats(i);
	}

	// gives Yumiko growth skills based on level
	private void applyGrowthTable() {
		int currentlvl = getUnit(1).flags;
		demonMenuIndex = -1;
		for (int x = 0; x < growthTable.length / 2; x++) {
			// growthTable holds {level, skill} pairs sorted by level, and the scan stops at the
			// first level above the current one. demonMenuIndex ends as the last newly filled
			// skill, or -1 if none.
			if (growthTable[x * 2] > currentlvl)
				break;
			if (getUnit(1).dataBytes[x] == -1)
				demonMenuIndex = growthTable[x * 2 + 1];
			getUnit(1).dataBytes[x] = growthTable[x * 2 + 1];
		}
	}

	private void computeMaxHp(int i) {
		Header tempH = getUnit(i);
		if (i == 0)
			tempH.countB = ((tempH.headerBytes[0] * 4) * tempH.flags * 5 / 32) + 24;
		else
			tempH.countB = ((tempH.headerBytes[0] * 4) * tempH.flags * 5 / 32) + 24;
		// A unit at 0x8000 keeps its current countA instead of being refilled.
		if ((tempH.offset & 0x8000) == 0)
			tempH.countA = tempH.countB;
	}

	private void computeBaseStat(int i) {
		final int D_MAXMP = 2;

		final int D_DEF = 2;
		Header tempH = getUnit(i);
		if (tempH == null)
			return;
		if (i == 0) {
			tempH.countC = tempH.countD = 0;
		} else {
			// Reads party[0], so unit 0 must be set up before any other unit.
			tempH.countD = tempH.flags + party[0].headerBytes[D_DEF] + tempH.headerBytes[D_MAXMP];
			if ((tempH.offset & 0x8000) == 0)
				tempH.countC = tempH.countD;
		}
	}

	private int getStatByte(int i, int offset) {
		return getUnit(i).headerBytes[offset] & 0xFF;
	}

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
			tempH.shortValues[0] = (short) (getStatByte(i, D_STR) + getStatByte(i, D_STR));
			tempH.shortValues[0] += getStatByte(i, D_SPD);
			tempH.shortValues[1] = (short) ((getStatByte(i, D_STR) + getStatByte(i, D_STR)) / 4);
			tempH.shortValues[1] += getStatByte(i, D_ESP);
			tempH.shortValues[1] += getStatByte(i, D_LUK);
			tempH.shortValues[2] += (short) ((getStatByte(i, D_STR) + getStatByte(i, D_ESP)) / 2);
			tempH.shortValues[2] += tempH.flags / 4;
			tempH.shortValues[2] += getStatByte(i, D_AGI);
			tempH.shortValues[3] = (short) ((getStatByte(i, D_DEF) + getStatByte(i, D_STR)) / 4);
			tempH.shortValues[3] += getStatByte(i, D_ESP);
			tempH.shortValues[3] += tempH.flags;
			// compute for everyone else
		} else {
			tempH.shortValues[0] = (short) (getStatByte(i, D_STR) + tempH.flags);
			tempH.shortValues[1] = (short) ((getStatByte(i, D_DEF) + getStatByte(i, D_STR)) / 4);
			tempH.shortValues[1] += getStatByte(i, D_ESP);
			tempH.shortValues[2] += (short) (getStatByte(i, D_STR) + getStatByte(i, D_DEF));
			tempH.shortValues[3] = (short) ((getStatByte(i, D_STR) + getStatByte(i, D_STR)) / 4);
			tempH.shortValues[3] += getStatByte(i, D_ESP);
			tempH.shortValues[3] += tempH.flags / 2;
		}
		if (tempH.shortValues[0] > 999)
			tempH.shortValues[0] = 999;
		if (tempH.shortValues[1] > 999)
			tempH.shortValues[0] = 999;
		if (tempH.shortValues[2] > 999)
			tempH.shortValues[0] = 999;
		if (tempH.shortValues[3] > 999)
			tempH.shortValues[0] = 999;
	}

	private void resolveAttack(Header i, Header p) {
		final int A_SUCCUBUSSPELL = 4;

		final int A_INCUBUSSPELL = 5;
		int dmg = i.shortValues[0];
		short def = p.shortValues[2];
		attackHit = rollHit(i, p);

		// attack
		if (i.rangeEnd == 0) {
			// Plain attack is (atk / 2 + 4) * atk / def in integer steps; atk 20 against def 10
			// gives 14 * 20 / 10 = 28. A defense of 0 throws ArithmeticException.
			dmg = (dmg / 2 + 4) * dmg / def;
			if (!attackHit) {
				dmg = 0;
			} else {
				if (actor < 7) {
					battleOver2 = true;
				}
			}
			autoBattle = false;
			// call a demon into a free party slot
		} else if (i.version == 0 && i.rangeEnd == 1) {
			int tempNum = 0;
			if (queueLength() > 0) {
				tempNum = 1;
			}
			partySlots[tempNum] = i.trailer;
			getUnit(partySlots[tempNum]).hasName = 16384;
			dmg = 0;
			autoBattle = false;
			// skill
		} else if (i.version > 0 && i.rangeEnd == 1) {
			// Skill rows are 7 bytes: byte 2 is the cost taken from countC, byte 4 the power, and
			// bytes 5 and 6 build the value written into the target's offset.
			int offset = skillTable[i.extra * 7 + 5] << 8;
			offset += skillTable[i.extra * 7 + 6];
			if (i.extra < 7) {
				byte pwr = skillTable[i.extra * 7 + 4];
				int modifier;
				if (i.version >= 2)
					modifier = pwr * i.headerBytes[1];
				else
					modifier = pwr * i.headerBytes[2];
				// For example, a damage base of 20, power 3 and a stat of 5 give modifier 15, and
				// 20 * 15 / def 10 = 30.
				dmg = dmg * modifier / def;
				i.countC -= skillTable[i.extra * 7 + 2];
				autoBattle = false;
				if (!attackHit) {
					dmg = 0;
				} else {
					if (actor < 7) {
						battleOver2 = true;
					}
					if (i.extra == A_SUCCUBUSSPELL || i.extra == A_INCUBUSSPELL) {
						// point to status effect offset
						p.offset = offset;
						autoBattle = true;
					}
				}
			} else if (i.extra == 7 || i.extra == 8) {
				dmg = 0;
				i.countC -= skillTable[i.extra * 7 + 2];
				if (attackHit) {
					if (actor < 7) {
						battleOver2 = true;
					}
					p.offset = offset;
					autoBattle = true;
				}
			} else if (i.extra == 9) {
				// The target must not be at 0x8000 and must be unit 0 or 1 or a called demon;
				// otherwise nothing happens and no cost is paid.
				if (getUnit(getUnit(actor).trailer).offset != 32768
						&& (getUnit(actor).trailer < 2
								|| getUnit(getUnit(actor).trailer).hasName == 16384)) {
					// Heals by party[1]'s headerBytes[0] + headerBytes[1] plus randomInt(7),
					// capped at countB.
					party[i.trailer].countA += party[1].headerBytes[0] + party[1].headerBytes[1];
					party[i.trailer].countA += randomInt(7);
					i.countC -= skillTable[i.extra * 7 + 2];
					if (party[i.trailer].countA > party[i.trailer].countB) {
						party[i.trailer].countA = party[i.trailer].countB;
					}
				}
				dmg = 0;
				autoBattle = false;
			} else if (i.extra == 10) {
				i.countC -= skillTable[i.extra * 7 + 2];
				for (int x = 0; x < 2; x++) {
					if (party[x].offset != 32768) {
						party[x].countA += party[1].headerBytes[0] + party[1].headerBytes[1];
						party[x].countA += randomInt(7);
						if (party[x].countA > party[x].countB) {
							party[x].countA = party[x].countB;
						}
					}
				}
				if (partySlots[0] != -1) {
					party[partySlots[0]].countA += party[1].headerBytes[0] + party[1].headerBytes[1];
					party[partySlots[0]].countA += randomInt(7);
					if (party[partySlots[0]].countA > party[partySlots[0]].countB) {
						party[partySlots[0]].countA = party[partySlots[0]].countB;
					}
				}
				if (partySlots[1] != -1) {
					party[partySlots[1]].countA += party[1].headerBytes[0] + party[1].headerBytes[1];
					party[partySlots[1]].countA += randomInt(7);
					if (party[partySlots[1]].countA > party[partySlots[1]].countB) {
						party[partySlots[1]].countA = party[partySlots[1]].countB;
					}
				}
				dmg = 0;
				autoBattle = false;
			} else if (i.extra == 11) {
				if (getUnit(getUnit(actor).trailer).offset != 32768
						&& (getUnit(actor).trailer < 2
								|| getUnit(getUnit(actor).trailer).hasName == 16384)) {
					i.countC -= skillTable[i.extra * 7 + 2];
					party[i.trailer].countA = party[i.trailer].countB;
				}
				dmg = 0;
				autoBattle = false;
			} else if (i.extra == 12) {
				if ((party[i.trailer].offset == 2) || (party[i.trailer].offset == 64)) {
					party[i.trailer].offset = 0;
					i.countC -= skillTable[i.extra * 7 + 2];
				}
				dmg = 0;
				autoBattle = false;
			} else if (i.extra == 13) {
				if ((party[i.trailer].offset == 8192) || (party[i.trailer].offset == 4096)
						|| (party[i.trailer].offset == 4)) {
					party[i.trailer].offset = 0;
					i.countC -= skillTable[i.extra * 7 + 2];
				}
				dmg = 0;
				autoBattle = false;
			} else if (i.extra == 14) {
				dmg = 0;
				if (getUnit(i.trailer).offset == 32768) {
					// Revives the target with 1 HP.
					party[i.trailer].offset = 0;
					party[i.trailer].countA = 1;
					i.countC -= skillTable[i.extra * 7 + 2];
				}
				autoBattle = false;
			} else if (i.extra == 15 || i.extra == 16 || i.extra == 17
					|| i.extra == 18) {
				dmg = 0;
				i.countC -= skillTable[i.extra * 7 + 2];
				if (attackHit) {
					p.offset = offset;
					autoBattle = true;
				}
			}
			// item
		} else if (actor < 2 && i.rangeEnd == 2) {
			dmg = 0;
			if (getUnit(getUnit(actor).trailer).offset != 32768
					&& (getUnit(actor).trailer < 2
							|| getUnit(getUnit(actor).trailer).hasName == 16384)) {
				// One bead refills both pools and clears the status.
				beadCount--;
				party[getUnit(actor).trailer].countA = party[getUnit(actor).trailer].countB;
				party[getUnit(actor).trailer].countC = party[getUnit(actor).trailer].countD;
				party[getUnit(actor).trailer].offset = 0;
			}
			autoBattle = false;
			// send a called demon back
		} else if ((actor == partySlots[0] || actor == partySlots[1]) && i.rangeEnd == 2) {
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
			// Guard halves and statuses 4 and 1 halve or third the damage, but a hit is never
			// reduced to 0 by them.
			dmg /= 2;
			if (attackHit && dmg == 0)
				dmg = 1;
		}
		if (i.offset == 4) {
			dmg /= 2;
			if (attackHit && dmg == 0)
				dmg = 1;
		} else if (i.offset == 1) {
			dmg /= 3;
			if (attackHit && dmg == 0)
				dmg = 1;
		}
		p.countA -= dmg;
		damageDealt = dmg;
		if (p.countA <= 0) {
			if (hoverIndex >= 7 && p.offset == 64) {
				attackGrid[0][0]--;
			}
			p.offset = 0x8000;
			p.countC = 0;
			// countA is zero or negative here, so adding it makes damageDealt report only the HP
			// actually removed: a unit with 5 HP hit for 8 ends at -3, and damageDealt becomes 8 -
			// 3 = 5.
			damageDealt += p.countA;
			p.countA = 0;
		}
		// A target that can no longer act loses its queued action.
		if (!isActive(p.version)) {
			p.rangeEnd = -1;
			p.rangeStart = -1;
		}
	}

	private boolean rollHit(Header i, Header p) {
		int chance = 0;
		// Targets in any of these four states are always hit.
		if ((p.offset == 8192) || (p.offset == 4096) || (p.offset == 64) || (p.offset == 256)) {
			return true;
		} else {
			// chance is the target's shortValues[3] minus the attacker's shortValues[1] plus 16. A
			// chance of 16 gives 256 >> 5 = 8, so any roll above 8 hits, and a negative chance
			// always hits.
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
		if (party[0].flags < 51) {
			for (int x = 0; x < 2; x++) {
				// The reward scales with enemies defeated, meaning attackThreshold minus those
				// still counted in attackGrid row 0. At 5 per enemy with a threshold of 3 and 1
				// left, each gains 10.
				party[x].type += unitStats[stageIndex * 14 + 6] * (attackThreshold - attackGrid[0][0]);
			}
		}
		gold += unitStats[stageIndex * 14 + 7] * (attackThreshold - attackGrid[0][0]);
		if (gold > 9999)
			gold = 9999;
		// A bead drops on a roll below 2, and the count is capped at 10.
		if (randomInt(10) < 2) {
			beadCount++;
			if (beadCount > 10)
				beadCount = 10;
			if (stageIndex < 61)
				battleOver = true;
		}
		if (party[0].flags < 51) {
			// flags must be at least 1, since expTable is read at flags - 1. At most one level is
			// gained per call, and both party members rise together.
			if (party[0].type >= expTable[party[0].flags - 1]) {
				hasAllies = true;
				party[0].flags++;
				party[1].flags++;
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
	 * Walks to the tail, then takes the lowest row whose value is -1. A value of -1 would read as
	 * a free row. With no free row, y reaches l.length and the write throws.
	 */
	private void addToList(int[][] l, int value) {
		int x = 0;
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

	private void buildLists() {
		int x = 0;
		resetList(battleSlots);
		resetList(attackGrid);
		resetList(exitTable);

		for (int k = 0; k < 2; k++) {
			if (party[k].hasName == 32768
					&& party[k].offset != 32768) {
				addToList(battleSlots, party[k].version);
			}
		}
		if (partySlots[0] != -1
				&& getUnit(partySlots[0]).offset != 32768) {
			addToList(battleSlots, partySlots[0]);
		}
		if (partySlots[1] != -1
				&& getUnit(partySlots[1]).offset != 32768) {
			addToList(battleSlots, partySlots[1]);
		}

		for (int k = 0; k < 5; k++) {
			if (enemies[k].hasName == 32768
					&& enemies[k].offset != 32768) {
				// Enemies are numbered 7 to 11.
				addToList(attackGrid, k + 7);
			}
		}

		// Turn-order list: party members first, then called demons, then enemies. cursor starts at
		// its head.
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
		buildLists();
		// Orders by headerBytes[1], highest first. Only the values are swapped, so the links stay
		// intact.
		int x = exitTable[0][1];
		while (x != -1) {
			int scan = x;
			int best = scan;
			while (scan != -1) {
				if (getUnit(exitTable[scan][0]).headerBytes[1] > getUnit(exitTable[best][0]).headerBytes[1])
					best = scan;
				scan = exitTable[scan][1];
			}
			int y = exitTable[x][0];
			exitTable[x][0] = exitTable[best][0];
			exitTable[best][0] = y;
			x = exitTable[x][1];
		}
		x = exitTable[0][1];
		while (x != -1) {
			System.out.println("" + exitTable[x][0]);
			x = exitTable[x][1];
		}
	}

	private void removeFromLists() {
		int node = exitTable[0][1];
		int y = 0;
		int x = 0;
		int z = 0;
		// At most one inactive entry is unlinked per call. x starts at 0 so that dropping the
		// first node rewires the head link in row 0.
		while (node != -1) {
			if (isActive(exitTable[node][0])) {
				x = node;
				node = exitTable[node][1];
			} else {
				if (hoverIndex >= 7 && exitTable[node][0] >= 7
						&& getUnit(exitTable[node][0]).offset == 32768) {
					int inner = attackGrid[0][1];
					while (inner != -1) {
						if (getUnit(attackGrid[inner][0]).offset == 32768) {
							// z starts at 0 for the same reason, and the unlinked enemy also
							// lowers the enemy count in row 0.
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
			if (getUnit(battleSlots[node][0]).offset != 32768
					&& (battleSlots[node][0] < 2 || getUnit(battleSlots[node][0]).hasName == 16384)) {
				y = node;
				node = battleSlots[node][1];
			} else {
				// Moves encounterIndex to the predecessor so it keeps pointing at a linked row.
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

		if (stageIndex < 59 || actor < 7)
			cursor = exitTable[cursor][1];
	}

	private void rebuildLists() {
		int x = 0;
		resetList(attackGrid);
		resetList(battleSlots);
		resetList(exitTable);
		for (int k = 0; k < 2; k++) {
			if (party[k].hasName == 32768
					&& party[k].offset != 32768) {
				addToList(battleSlots, party[k].version);
			}
		}
		if (partySlots[0] != -1
				&& getUnit(partySlots[0]).offset != 32768) {
			addToList(battleSlots, partySlots[0]);
		}
		if (partySlots[1] != -1
				&& getUnit(partySlots[1]).offset != 32768) {
			addToList(battleSlots, partySlots[1]);
		}

		for (int k = 0; k < 5; k++) {
			if (enemies[k].hasName == 32768
					&& enemies[k].offset != 32768) {
				addToList(attackGrid, k + 7);
			}
		}

		for (int k = 0; k < 5; k++) {
			if (enemies[k].hasName == 32768
					&& enemies[k].offset != 32768) {
				addToList(exitTable, enemies[k].version);
			}
		}
	}

	private void updateState2() {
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
		case 9:
			if (dialogChoice == 0) {
				if (rollEncounter()) {
					battleMode = 11;
				} else {
					battleMode = 10;
				}
				// Cases 9 and 12 spend a bead; without one, the outcome is forced.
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
		// Resets so the next dialog starts on choice 0.
		dialogChoice = 0;
	}
}

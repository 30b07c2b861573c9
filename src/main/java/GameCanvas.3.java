import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

	final byte battleFlags;

	final byte OP_TALK;
	final byte OP_SHAKE;
	final byte OP_COUNT;

	byte[] eventScript;
	byte[] mapData;

	short[] unitStats;

	byte[] enemyList;
	byte[] enemyFlags;

	byte[] fusionResults;

	byte[] codeTable;
	byte[][] tileData;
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
	int score;

	int screenState;
	int phase;
	int coins;
	int counter;
	boolean gateLocked;
	boolean[] charRecruited;

	boolean[] flagSet;
	boolean[] itemTaken;

	byte[][][] battleTiles;
	int animFrame3;
	boolean paused;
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
	int counterHits;

	byte actorSlot;

	boolean canSave;

	boolean gameOver;

	int cellX;
	int animFrame;
	Image background2;

	int dialogWidth;

	boolean battleActive;

	String message;

	long lastTick;

	class Cell {
		int id;
		int cellRow;
		int row;
		int[] slots = new int[4];
	}

	/**
	 * バイトペア符号化されたブロックを展開する
	 */
	private byte[] readPacked(DataInputStream stream) {
		// Layout is an unsigned 16-bit output length, then blocks of pair table plus coded bytes
		// until the output is full.
		byte[] table = new byte[256];
		byte[] altTable = new byte[256];
		// Holds the pending halves of nested pairs, so expansion can go at most 30 entries deep.
		byte[] stack = new byte[30];
		byte[] out;

		int t;
		try {
			int outLength = stream.readUnsignedShort();
			out = new byte[outLength];
			int outPos = 0;
			while (outLength > outPos) {

				int run = stream.read();

				// Each block starts from an identity table, so pairs defined in one block never
				// carry into the next.
				for (t = 255; t != -1; t--) {
					table[t] = (byte) t;
				}

				int sym = 0;

				// ペア表の読み込み
				while (true) {

					// A run byte above 127 skips (run - 127) symbols, which stay literals, and
					// then reads one entry. For example, 130 skips 3 symbols.
					if (run > 127) {
						sym += (run - 127);
						run = 0;
					}

					if (sym == 256)
						break;

					for (int j = 0; j <= run; j++) {

						table[sym] = stream.readByte();
						// Only a symbol that does not map to itself carries a second byte, which
						// is its right half.
						if ((byte) sym != table[sym]) {

							altTable[sym] = stream.readByte();
						}

						sym++;
					}

					if (sym == 256)
						break;

					run = stream.read();

				}
				// Number of coded bytes in this block. The block ends once these run out and the
				// stack is empty.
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

					// A code whose table entry is itself is a literal. Any other code is a pair:
					// its right half is pushed first, so the left half pops and expands first.
					if (((int) code & 0xFF) == ((int) table[((int) code & 0xFF)] & 0xFF)) {
						out[outPos++] = (byte) code;
					} else {
						stack[sp++] = altTable[((int) code & 0xFF)];
						stack[sp++] = table[((int) code & 0xFF)];
					}

				}
			}
		} catch (Exception e) {
			// Any read error, including reading past the end of the stream, yields null rather
			// than a partial buffer.
			e.printStackTrace();
			out = null;
		}
		return out;
	}

	private void loadMapData() {

		int pos = 0;

		try {
			DataInputStream stream = new DataInputStream(
					GameCanvas.this.getClass().getResourceAsStream(
							"/map/d1_00" + worldId + "_" + floorNum + "f.dat"));

			byte[] packed = readPacked(stream);

			// Big-endian length that includes the 6 header bytes. For example, 106 means width,
			// height and 100 body bytes.
			int size = ((packed[pos + 0] << 24) & 0xFF000000) + ((packed[pos + 1] << 16) & 0x00FF0000) + ((packed[pos + 2] << 8) & 0x0000FF00) + ((packed[pos + 3] << 0) & 0x000000FF);
			pos += 4;
			eventScript = new byte[size];
			mapWidth = packed[pos] & 0xFF;
			pos++;
			mapHeight = packed[pos] & 0xFF;
			pos++;
			size -= 6;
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

			if (worldId == 0) {
				// World 0 floors count down from 8, so floor 8 reads offset 0 and floor 1 reads
				// 193. Other worlds index by floorNum - 1.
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
			// World 2 floor 7 starts every cell at 6 instead of 0 before the events are placed.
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
				// x and y are read as signed bytes, so coordinates above 127 come out negative.
				byte x = writeEvent[3 * k];
				byte y = writeEvent[3 * k + 1];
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
					// Uses the same countdown as the event offsets, one entry shorter because
					// floor 8 is skipped above. Floor 7 reads offset 0.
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
			// 17 × 17 = 289 bytes.
			enemyFlags = new byte[(16 + 1) * (16 + 1)];
			loop.read(enemyFlags);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * セーブ処理
	 */
	boolean saveGame() {

		// Layout: 16 ints at bytes 0–63, flags from 70, seven 90-byte character blocks from 200,
		// battle tiles from 1100. loadGame reads the same offsets, so both must change together.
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
				res = coins;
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

			bytes[i * 4 + 0] = (byte) (res >> 24);
			bytes[i * 4 + 1] = (byte) (res >> 16);
			bytes[i * 4 + 2] = (byte) (res >> 8);
			bytes[i * 4 + 3] = (byte) (res >> 0);

		}

		// step 2: フラグデータ

		final int BOOL_COUNT = 91;

		boolean fl = false;

		// Flag slots: 0–6 single flags, 8–18 charRecruited[0..10], 19–80 flagSet[0..61], 81–90
		// itemTaken[0..9]. loadGame uses the same ranges.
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

			if (fl)
				bytes[EVENT_COUNT * 4 + 6 + i] = 1;
			else
				bytes[EVENT_COUNT * 4 + 6 + i] = 0;
		}

		// step 3: キャラクタデータ

		for (int i = 0; i < 7; i++) {
			// Slots 0 and 1 are always written. Other slots are written only when hasName is
			// non-zero; otherwise their 90 bytes stay zero.
			if (i < 2 || party[i].hasName != 0)
				System.arraycopy(party[i].toBytes(), 0, bytes,
						200 + i * 90, 90);
		}

		// step 4: マップデータ

		int ofs = 0;
		// The tiles must total at most 900 bytes to fit between offset 1100 and the end of the
		// 2000-byte buffer.
		for (int y = 0; y < battleTiles.length; y++) {
			for (int x = 0; x < battleTiles[y].length; x++) {
				for (int z = 0; z < battleTiles[y][x].length; z++) {

					bytes[1100 + ofs] = battleTiles[y][x][z];
					ofs++;

				}
			}
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("mega", true);
			// Only record 1 is used: it is added on the first save and overwritten after that.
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
				// If opening failed, rs is still null, and the exception this raises is dropped
				// here.
				rs.closeRecordStore();
			} catch (Exception ignore) {
			}
			return false;
		}
	}

	boolean hasSave() {
		int nr = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore("mega", false);
			nr = rs.getNumRecords();
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
		// A missing store throws and leaves nr at 0, so that case reports no save.
		return nr > 0 ? true : false;
	}

	/**
	 * ロード処理
	 */
	boolean loadGame() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("mega", false);
			if (rs.getNumRecords() == -1) {
				rs.closeRecordStore();
				return false;
			} else {
				byte[] data = rs.getRecord(1);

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
						coins = res;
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

					// Slot 7 is read but not assigned to anything.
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

					// All seven slots are restored, including ones saved as zeros.
					System.arraycopy(data, 200 + i * 90, buf, 0, 90);
					party[i].fromBytes(buf);
				}
				int ofs = 0;
				for (int y = 0; y < battleTiles.length; y++) {
					for (int x = 0; x < battleTiles[y].length; x++) {
						for (int z = 0; z < battleTiles[y][x].length; z++) {
							battleTiles[y][x][z] = data[1100 + ofs];
							ofs++;
						}
					}
				}

				// Rebuilds the map at the restored position before the counters below are cleared.
				enterMap(playerX, playerY, 
						worldId, floorNum, facing);

			}

		} catch (Exception ex1) {
			try {
				rs.closeRecordStore();
			} catch (Exception ignore) {
			}
			return false;
		}
		cellX = 0;
		animFrame = 0;
		counterHits = 0;

		return true;
	}

	// 値→段階(0～9)
	int toBand(int level) {
		// For example, 20 gives 5, and 59 or more gives 9.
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
		// Values up to 9 give 0, 10–28 give 1, and anything larger gives 2.
		if (band <= 9)
			return 0;
		else if (band <= 28)
			return 1;
		return 2;
	}

	// ビットマスク→インデックス(0～9)
	int maskToIndex(int mask) {
		// Only exact masks match. 80 is matched as a whole, and any other value, including other
		// bit combinations, falls through to 9.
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
		// Pairs are checked in this fixed order, and an unmatched pair returns -1.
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

		// Holds the previous line's length, used as the starting guess for the next width search.
		int textlen = 1;

		try {

			while (true) {

				int index = -1;

				int stringwidthpx = -1;
				index = text.indexOf("\n");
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
							// Steps one character at a time until the prefix fits and one more
							// character would not. It stops early at the end of the text.
							while (true) {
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
						// Pulling this character onto the line can make the line one character
						// wider than widthpx.
						index++;
					}
				}

				textlen = index;
				ret.addElement(text.substring(0, index));

				if (index == text.length())
					break;
				text = text.substring(index);
				final String z = text.substring(0, 1);
				if (z.equals("\n"))
					text = text.substring(1);

			}
		} catch (Exception ex) {
		}
		// Any exception stops wrapping, and the lines gathered so far are returned.
		return ret;
	}

	/**
	 * マップのイベント値が指定値と一致するか調べる。負の指定値は任意の負の値と一致する
	 */
	private int matchTile(int visualId, int prevId) {
		if (visualId == -1)
			return -1;
		// For example, a tile of -3 with a negative prevId returns 3.
		if (prevId < 0 && mapData[visualId] < 0)
			return mapData[visualId] * (-1);
		else if (mapData[visualId] == prevId)
			return prevId;
		else
			return -1;
	}

	private void turnBack() {
		// Puts the player back at the position stored in fadeLevel and prevY.
		playerX = fadeLevel;
		playerY = prevY;
		// Reverses among four directions, so 1 becomes 3.
		facing = (facing + 2) % 4;
		screenState = 1;
		startTalk(facing, 0);
		return;
	}

	private int findEventIndex(int worldId, int floorNum, int x, int y) {
		// ワールド別の開始位置
		final byte startMap[] = new byte[] { 0, 19, 27 };
		for (int i = startMap[worldId]; i < tileData.length; i++) {
			// Rows must be sorted by world, because the scan stops at the first row of a later
			// world. The result is relative to the world's first row.
			if (tileData[i][0] > worldId)
				return -1;
			if (tileData[i][0] == worldId && tileData[i][1] == floorNum
					&& tileData[i][2] == x && tileData[i][3] == y) {

				// At world 0 floor 8 (3,2), an unlocked gate selects the row after the match, so
				// that row must directly follow it.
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

			// Holds 4-byte records (world, floor, x, y). The returned index is absolute, not
			// relative to startMap.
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

			// Same 4-byte record layout over 40 records. The absolute index is used directly as an
			// itemTaken index.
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
		// Nothing is marked once gameOver is set, and each index is marked only once.
		if (gameOver)
			return;
		final int index = findCodeIndex(worldId, floorNum, playerX, playerY);

		if (index != -1 && !itemTaken[index]) {

			{
				itemTaken[index] = true;
			}

		}
	}

}

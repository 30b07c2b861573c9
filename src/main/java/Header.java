/**
 * Holds one record's numeric fields and packs them into, or unpacks them from, a fixed 90-byte
 * big-endian layout. The layout is fourteen ints at offsets 4 to 59, four shorts at 60 to 67, six
 * stat bytes at 68 and fifteen skill bytes at 74. reset() restores defaults, and fromBytes also
 * fills name from GameCanvas.demonNames when the record marks one.
 */
class Header
{
	String name = null;
	
	int exp;
	int version;
	int level;
	int hasName;
	int status;
	int nameIndex;
	int rangeStart;
	int rangeEnd;
	int hp;
	int maxHp;
	int mp;
	int maxMp;
	int extra;
	int target;
    short[] shortValues = new short[4];
    byte[] stats = new byte[6];
    byte[] skills = new byte[15];
    
    /**
     * Convert this Header object to an array of bytes.
     * The first four bytes are left zero.
     * @return The completed array of bytes.
     */
	public byte[] toBytes()
	{
		int i, data;
		byte[] main = new byte[90];
		// Slot i is written big-endian at offset 4 + 4*i, so hp (slot 8) fills bytes 36..39, and
		// exp = 0x01020304 gives bytes 4..7 = 01 02 03 04.
		for (i = 0; i < 14; i++) {
			switch (i) {
				case 0:
					data = exp;
					break;
				case 1:
					data = version;
					break;
				case 2:
					data = level;
					break;
				case 3:
					data = hasName;
					break;
				case 4:
					data = status;
					break;
				case 5:
					data = nameIndex;
					break;
				case 6:
					// Slots 6 and 7 are written as -1 whatever rangeEnd and rangeStart hold;
					// fromBytes reads slot 6 into rangeEnd and slot 7 into rangeStart.
					data = 0xFFFFFFFF;
					break;
				case 7:
					data = 0xFFFFFFFF;
					break;
				case 8:
					data = hp;
					break;
				case 9:
					data = maxHp;
					break;
				case 10:
					data = mp;
					break;
				case 11:
					data = maxMp;
					break;
				case 12:
					data = extra;
					break;
				case 13:
					data = target;
					break;
				default:
					data = 0;
			}
			main[4 + i*4 + 3] = (byte)data;
			main[4 + i*4 + 2] = (byte)(data >> 8);
			main[4 + i*4 + 1] = (byte)(data >> 16);
			main[4 + i*4 + 0] = (byte)(data >> 24);
		}
		// Each short goes at 60 + 2*i, high byte first, filling bytes 60..67.
		for (i = 0; i < 4; i++) {
			main[60 + i*2 + 1] = (byte)shortValues[i];
			main[60 + i*2] = (byte)(shortValues[i] >> 8);
		}
		// Indexes 0..5 copy stats to bytes 68..73 and 6..20 copy skills to 74..88, so byte 89
		// stays zero.
		for (i = 0; i < 21; i++) {
			if (i < 6) {
				main[68+i] = stats[i];
			} else {
				main[68+i] = skills[i-6];
			}
		}
		return main;
	}
	
	public void fromBytes(byte[] b) {
		try {
			int i, data;
			for (i = 0; i < 14; i++) {
				// Java bytes are signed, so each shifted byte is masked: 0x80 << 8 gives
				// 0xFFFF8000 and the mask keeps 0x8000. The input needs at least 89 bytes.
				data = ((b[4 + (i*4) + 0] << 24)&0xFF000000) +
						((b[4 + (i*4) + 1] << 16)&0x00FF0000 )+
						((b[4 + (i*4) + 2] << 8)&0x0000FF00)+
						((b[4 + (i*4) + 3])&0x000000FF);
				switch (i) {
					case 0:
						exp = data;
						break;
					case 1:
						version = data;
						break;
					case 2:
						level = data;
						break;
					case 3:
						hasName = data;
						break;
					case 4:
						status = data;
						break;
					case 5:
						nameIndex = data;
						break;
					case 6:
						rangeEnd = data;
						break;
					case 7:
						rangeStart = data;
						break;
					case 8:
						hp = data;
						break;
					case 9:
						maxHp = data;
						break;
					case 10:
						mp = data;
						break;
					case 11:
						maxMp = data;
						break;
					case 12:
						extra = data;
						break;
					case 13:
						target = data;
			}
		}

		for (i = 0; i < 4; i++) {
			data = ((b[60 + i*2 + 0] << 8)&0x0000FF00)+
					((b[60 + i*2 + 1])&0x000000FF);
			shortValues[i] = (short)data;
		}

		byte c;
		for (i = 0; i < 21; i++) {
			c = b[68+i];
			if (i < 6) {
				stats[i] = (byte)c;
			} else {
				skills[i-6] = (byte)c;
			}
		}
		
		// name is assigned only for version 2 or later with hasName nonzero; otherwise it keeps
		// whatever it held before.
		if (version >= 2) {
			if (hasName != 0) {
				name = GameCanvas.demonNames[nameIndex];
			}
		}
		} catch (ArithmeticException e) {
			e.printStackTrace();
		}
	}
	
	public void reset()
	{
		name = null;
		
		exp = 0;
		version = 0;
		level = 0;
		hasName = 0;
		status = 0;
		nameIndex = 0;
		// Unlike the other fields, both range ends, extra and every skill byte reset to -1, so a
		// packed skill reads 0xFF.
		rangeStart = -1;
		rangeEnd = -1;
		hp = 0;
		maxHp = 0;
		mp = 0;
		maxMp = 0;
		extra = -1;
		target = 0;
		for (int i = 0; i < 6; i++)
			stats[i] = 0;
		for (int i = 0; i < 15; i++)
			skills[i] = (byte)-1;
		for (int i = 0; i < 4; i++)
			shortValues[i] = 0;
	}
}

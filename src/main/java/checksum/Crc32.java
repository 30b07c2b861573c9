package checksum;

/**
 * This class provides common CRC-32 checksum functions to other classes
 * without creating an object instance.
 */
public class Crc32
{
	/** Whether the lookup table has been created */
	static boolean tableReady = false;
	/** The lookup table for computing the CRC-32 checksum */
	static int[] crcTable;

	/**
	 * Helper for compute().  Performs the calculations.
	 * @param oldCrc0 The current CRC calculation.
	 * @param buf The data to be checked.
	 * @param off The offset in buf to start at.
	 * @param nbytes The number of bytes to be checked.
	 * @return The newly calculated CRC.
	 */
	private static int update(int oldCrc0, byte[] buf, int off, int nbytes) {
		if (!tableReady) {
			initTable();
		}
		
		int oldCrc = oldCrc0;

		for (int i = off; i < off + nbytes; i++) {
			// The & 0xff keeps only the low byte, so a negative buf[i] still gives an index from 0
			// to 255.
			oldCrc = crcTable[(oldCrc ^ buf[i]) & 0xff] ^ (oldCrc >>> 8);
		}
		
		return oldCrc;
	}
	
	/**
	 * Compute a CRC-32 checksum for the given data.
	 * @param b The data to be checksummed.
	 * @param off The offset in b to start at.
	 * @param nbytes The number of bytes to be checksummed.
	 * @return The checksum.
	 */
	public static int compute(byte[] b, int off, int nbytes)
	{
		// Starting from all ones and inverting the result gives standard CRC-32: "123456789"
		// yields 0xCBF43926, and zero bytes yield 0.
		return ~update(~0, b, off, nbytes);
	}
	
	/**
	 * Initialize the lookup table.
	 */
	private static void initTable()
	{
		crcTable = new int[256];
		
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 8; --k >= 0;) {
				if ((c & 1) == 1)
					c = 0xedb88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			crcTable[n] = c;
		}
		
		tableReady = true;
	}
}

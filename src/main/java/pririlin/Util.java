package pririlin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers shared by the board and the position readers.
 */
public final class Util {
	/** mid clamped to min..max. */
	public static int MIN_MAX(int min, int mid, int max) {
		return mid < min ? min : (mid > max ? max : mid);
	}

	/** Two bytes, low byte first, unsigned. */
	public static int readShort(InputStream in) throws IOException {
		// At the end of the stream read() gives -1, so the OR is negative if either byte is
		// missing.
		int lo = in.read(), hi = in.read();
		if ((lo | hi) < 0)
			throw new EOFException();
		// Bytes 0x34 then 0x12 read as 0x1234.
		return lo | (hi << 8);
	}
}

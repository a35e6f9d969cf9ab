/*
 * Plain JUnit tests, with no Robolectric runner, because AudioConstant's formatting and byte
 * helpers need no Android classes. They pin down boundary cases: truncation instead of rounding,
 * sign bits, negative ints and exact powers of two.
 */
package dje073.android.audioservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioConstantTest {

	@Test
	public void formatsMillisecondsAsClockTime() {
		assertEquals("01:02:03", AudioConstant.formatMsToTextSec(3723000));
		assertEquals("01:02:03.456", AudioConstant.formatMsToTextMs(3723456));
		assertEquals("00:00:00.000", AudioConstant.formatMsToTextMs(0));
		// 3599999 ms truncates to 3599 s, so it shows 59:59 and does not round up to an hour.
		assertEquals("00:59:59", AudioConstant.formatMsToTextSec(3599999));
	}

	@Test
	public void convertsLittleEndianBytes() {
		assertEquals(0x1234, AudioConstant.littleEndianBytes2Short((byte) 0x34, (byte) 0x12));
		assertEquals(-1, AudioConstant.littleEndianBytes2Short((byte) 0xFF, (byte) 0xFF));
		// The high byte 0x80 alone gives the most negative short.
		assertEquals(-32768, AudioConstant.littleEndianBytes2Short((byte) 0x00, (byte) 0x80));
		assertArrayEquals(new byte[] { 44, 0, 0, 0 }, AudioConstant.intToByte4(44));
		assertArrayEquals(new byte[] { (byte) 0xEF, (byte) 0xCD, (byte) 0xAB, (byte) 0x89 },
				AudioConstant.intToByte4(0x89ABCDEF));
		// 0x89ABCDEF is a negative int, so the round trip also checks that the sign bit survives.
		assertEquals(0x89ABCDEF, AudioConstant.getByteToInt(AudioConstant.intToByte4(0x89ABCDEF)));
		assertEquals(1000036, AudioConstant.getByteToInt(AudioConstant.intToByte4(1000036)));
		assertArrayEquals(new byte[] { 0x40, 0x1F }, AudioConstant.shortToByte2((short) 8000));
	}

	@Test
	public void bufferSizeIsTheNextPowerOfTwo() {
		assertEquals(4096, AudioConstant.nearestPowerOfTwo(4000));
		// An exact power of two returns itself and is not doubled.
		assertEquals(4096, AudioConstant.nearestPowerOfTwo(4096));
		assertEquals(8192, AudioConstant.nearestPowerOfTwo(4097));
		assertEquals(1, AudioConstant.nearestPowerOfTwo(1));
	}
}

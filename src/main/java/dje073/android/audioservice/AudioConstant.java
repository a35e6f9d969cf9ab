/*
 * Static helpers used by the service, the screens and the tests: clock-time text from
 * milliseconds, little-endian packing of 16- and 32-bit values, rounding up to a power of two,
 * checks of recording settings against AudioRecord, and the path of the app's audio folder. None
 * of them keeps state, so they can be called from any thread and in any order. The int arrays are
 * encoder configurations, and Host passes i8000Mono to the LAME encoder.
 */
package dje073.android.audioservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;

import dje073.android.audiorecorder.R;

import java.util.Locale;

/**
 * Constants and conversions shared by the service and the screens.
 */
public final class AudioConstant {

	// LAME configurations: { sample rate, channels, bit rate in kbit/s }
	public static final int[] i8000Mono = { 8000, 1, 16 };
	/**
	 * For each rate, the stereo bit rate is twice the mono one, for example 16 and 32 kbit/s at
	 * 8000 Hz.
	 */
	public static final int[] i8000Stereo = { 8000, 2, 32 };
	public static final int[] i11025Mono = { 11025, 1, 24 };
	public static final int[] i11025Stereo = { 11025, 2, 48 };
	public static final int[] i22050Mono = { 22050, 1, 32 };
	public static final int[] i22050Stereo = { 22050, 2, 64 };
	public static final int[] i44100Mono = { 44100, 1, 64 };
	public static final int[] i44100Stereo = { 44100, 2, 128 };

	private static final String LITE_VERSION = "lite";

	/**
	 * The class only holds static members, so the private constructor stops anyone from creating
	 * an instance.
	 */
	private AudioConstant() {
	}

	/**
	 * "HH:MM:SS", so 3723000 gives "01:02:03".
	 */
	public static String formatMsToTextSec(long ms) {
		// Integer division drops the milliseconds, and hours do not wrap at 24. For example
		// 3723000 gives sec 3723, then 3723/3600 = 1, 3723/60%60 = 2 and 3723%60 = 3; 90000000 ms
		// gives "25:00:00", because %02d widens past two digits.
		long sec = ms / 1000;
		// Locale.US keeps the digits in ASCII whatever the device's locale is.
		return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
	}

	/**
	 * "HH:MM:SS.mmm", so 3723456 gives "01:02:03.456".
	 */
	public static String formatMsToTextMs(long ms) {
		// ms % 1000 gives the fraction that formatMsToTextSec drops, so 3723456 gives 456, padded
		// to three digits.
		return String.format(Locale.US, "%s.%03d", formatMsToTextSec(ms), ms % 1000);
	}

	public static short littleEndianBytes2Short(byte lo, byte hi) {
		// lo is masked so that its sign bit does not spread into the high byte; hi stays signed,
		// so it sets the sign of the result. For example 0x00 and 0x80 give -32768.
		return (short) ((hi << 8) | (lo & 0xFF));
	}

	public static byte[] intToByte4(int value) {
		// The low byte comes first: 44 gives {44, 0, 0, 0}. The casts keep only the low 8 bits of
		// each shift.
		return new byte[] { (byte) value, (byte) (value >> 8),
				(byte) (value >> 16), (byte) (value >> 24) };
	}

	public static byte[] shortToByte2(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static int getByteToInt(byte[] b) {
		// Each byte is masked before it is shifted, so a negative byte cannot fill the higher bits
		// with ones. This is the inverse of intToByte4, and it holds for negative ints too.
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16
				| (b[3] & 0xFF) << 24;
	}

	/**
	 * The smallest power of two not below n, so 4000 gives 4096.
	 */
	public static int nearestPowerOfTwo(int n) {
		// If n is 1 or less, the loop never runs and the result is 1; an exact power such as 4096
		// returns itself.
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	public static boolean isSettingsOk(int frequency, int channelConfiguration,
			int audioEncoding) {
		// getMinBufferSize returns a negative error code for a combination the device cannot
		// record, so only a positive size counts as usable.
		return AudioRecord.getMinBufferSize(frequency, channelConfiguration,
				audioEncoding) > 0;
	}

	public static boolean isMinGoodSettingsFound(SharedPreferences settings) {
		// Each key is checked with contains before it is read, so the defaults given to getInt are
		// not what decides the result. All three stored values must also pass isSettingsOk.
		return settings.contains("frequence") && settings.contains("conf")
				&& settings.contains("format")
				&& isSettingsOk(settings.getInt("frequence", 8000),
						settings.getInt("conf", AudioFormat.CHANNEL_CONFIGURATION_MONO),
						settings.getInt("format", AudioFormat.ENCODING_PCM_16BIT));
	}

	public static boolean isLiteVersion(String version) {
		// The comparison ignores case, and a null version gives false.
		return LITE_VERSION.equalsIgnoreCase(version);
	}

	/**
	 * The app's folder, with a trailing '/': the preference "" of the preference file, else
	 * the app's folder on the external storage.
	 */
	public static String getAudioFolder(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				context.getString(R.string.preference_file), Context.MODE_PRIVATE);
		String strName = settings
				.getString(
						"",
						Environment
								.getExternalStorageDirectory()
								.getAbsolutePath() + "/"
								+ "RecForge/");
		// The trailing slash is there so that callers can append a bare file name, as
		// ActivityAudioList does with the folder plus the name.
		if (!strName.endsWith("/")) {
			strName += "/";
		}
		return strName;
	}
}

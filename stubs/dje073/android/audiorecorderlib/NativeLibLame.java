/*
 * Stand-in for the JNI binding of the LAME MP3 library: it hands the work on to Debian's lame
 * command (see CodecProcess).
 */
package dje073.android.audiorecorderlib;

import java.io.File;
import java.io.IOException;

public class NativeLibLame extends CodecProcess {

	private File mp3;

	/**
	 * @param config { sample rate, channels, bit rate in kbit/s }
	 */
	public void InitLameEncoderWithConfig(String path, int[] config) {
		String khz = String.valueOf(config[0] / 1000.0);
		startEncoder("lame", "--quiet", "-r", "-s", khz, "--resample", khz,
				"--bitwidth", "16", "--signed", "--little-endian", "-m",
				config[1] == 1 ? "m" : "s", "-b", String.valueOf(config[2]), "-",
				path);
	}

	public void UnInitLameEncoder() {
		finishEncoder();
	}

	public void InitLameDecoder(String path) {
		mp3 = new File(path);
		startDecoder("lame", "--quiet", "--decode", path, "output.wav");
	}

	public void UnInitLameDecoder() {
		releaseDecoder();
	}

	/**
	 * Goes on from the same share of the stream as positionInBytes is of the .mp3 file.
	 */
	public void Seek(long positionInBytes) {
		try {
			seekPcm((long) ((double) positionInBytes / mp3.length() * getPcmLength()));
		} catch (IOException e) {
			throw new IllegalStateException("Seek problem", e);
		}
	}
}

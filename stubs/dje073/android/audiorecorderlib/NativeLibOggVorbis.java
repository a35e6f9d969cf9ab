/*
 * Stand-in for the JNI binding of the libogg / libvorbis libraries: it hands the work on to
 * Debian's vorbis-tools, oggenc and oggdec (see CodecProcess).
 */
package dje073.android.audiorecorderlib;

import java.io.IOException;

public class NativeLibOggVorbis extends CodecProcess {

	/**
	 * @param params { sample rate, channels, quality }
	 */
	public void InitOggVorbisEncoderWithConfig(String path, int[] params) {
		startEncoder("oggenc", "-Q", "-r", "-B", "16", "-C",
				String.valueOf(params[1]), "-R", String.valueOf(params[0]), "-q",
				String.valueOf(params[2]), "-o", path, "-");
	}

	public void UnInitOggVorbisEncoder() {
		finishEncoder();
	}

	public void InitOggVorbisDecoder(String path) {
		startDecoder("oggdec", "-Q", path, "-o", "output.wav");
	}

	public void UnInitOggVorbisDecoder() {
		releaseDecoder();
	}

	/**
	 * @return 0 when decoding goes on from that time, -1 when the stream is shorter.
	 */
	public int Seek(double seconds) {
		long offset = (long) (seconds * sampleRate) * 2 * channels;
		try {
			if (seconds < 0 || offset > getPcmLength()) {
				return -1;
			}
			seekPcm(offset);
		} catch (IOException e) {
			throw new IllegalStateException("Seek problem", e);
		}
		return 0;
	}
}

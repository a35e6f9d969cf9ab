/*
 * Stand-in support for the codec bindings NativeLibLame and NativeLibOggVorbis, whose native
 * libraries cannot be had here. Encoding pipes the 16-bit little-endian PCM into a Debian
 * command-line encoder (lame, oggenc); decoding runs a Debian decoder (lame --decode, oggdec)
 * into a temporary WAV file and reads its PCM back.
 */
package dje073.android.audiorecorderlib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

abstract class CodecProcess {

	// The Debian decoders write the canonical 44-byte WAV header.
	private static final int WAV_HEADER_SIZE = 44;

	private Process encoder;
	private OutputStream pcmOut;
	private File decoded;
	private RandomAccessFile pcmIn;
	private boolean eof;
	int sampleRate;
	int channels;

	void startEncoder(String... command) {
		try {
			encoder = new ProcessBuilder(command)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot start " + command[0], e);
		}
		pcmOut = new BufferedOutputStream(encoder.getOutputStream());
	}

	public void StoreDataEncoder(byte[] pcm) {
		try {
			pcmOut.write(pcm);
		} catch (IOException e) {
			throw new IllegalStateException("Encoder input problem", e);
		}
	}

	/**
	 * Closes the encoder's input and waits until it has written and closed the file.
	 */
	void finishEncoder() {
		try {
			pcmOut.close();
			encoder.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("Encoder output problem", e);
		}
	}

	/**
	 * Runs the decoder command, whose last argument is the WAV file to write, to its end.
	 */
	void startDecoder(String... command) {
		try {
			decoded = File.createTempFile("decoded", ".wav");
			String[] withOutput = command.clone();
			withOutput[withOutput.length - 1] = decoded.getAbsolutePath();
			Process p = new ProcessBuilder(withOutput)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException(command[0] + " could not decode");
			}
			pcmIn = new RandomAccessFile(decoded, "r");
			pcmIn.seek(22);
			channels = Short.reverseBytes(pcmIn.readShort());
			sampleRate = Integer.reverseBytes(pcmIn.readInt());
			pcmIn.seek(WAV_HEADER_SIZE);
			eof = false;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("Decoder problem", e);
		}
	}

	/**
	 * The next size bytes of PCM, padded with silence past the end of the stream.
	 */
	public byte[] Decode(int size) {
		byte[] pcm = new byte[size];
		try {
			int done = 0;
			int n;
			while (done < size && (n = pcmIn.read(pcm, done, size - done)) > 0) {
				done += n;
			}
			eof = pcmIn.getFilePointer() >= pcmIn.length();
		} catch (IOException e) {
			throw new IllegalStateException("Decoder input problem", e);
		}
		return pcm;
	}

	public int DecodeEof() {
		return eof ? 1 : 0;
	}

	long getPcmLength() throws IOException {
		return pcmIn.length() - WAV_HEADER_SIZE;
	}

	/**
	 * Goes on decoding from this PCM offset, aligned to a whole sample frame.
	 */
	void seekPcm(long offset) throws IOException {
		int frame = 2 * channels;
		pcmIn.seek(WAV_HEADER_SIZE + offset / frame * frame);
		eof = pcmIn.getFilePointer() >= pcmIn.length();
	}

	void releaseDecoder() {
		try {
			pcmIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		decoded.delete();
	}
}

package dje073.android.audiorecorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dje073.android.audiorecorderlib.NativeLibLame;
import dje073.android.audiorecorderlib.NativeLibOggVorbis;
import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.AudioServiceLocal;

/**
 * The host's part in the tests: the service created and bound as Android does, a microphone
 * and a speaker paced like a device, media durations read from the files, and the main looper.
 */
public final class Host {

	public static AudioServiceLocal service() {
		Application app = RuntimeEnvironment.getApplication();
		AudioServiceLocal service = Robolectric.buildService(AudioServiceLocal.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioServiceLocal.class), service.onBind(null));
		return service;
	}

	/** A 440 Hz tone, delivered at speed times the pace of a device. */
	public static void microphone(double speed) {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			long sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = offset; i + 1 < offset + size; i += 2) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (sample++ / record.getChannelCount()) / record.getSampleRate()));
					data[i] = (byte) s;
					data[i + 1] = (byte) (s >> 8);
				}
				sleep((long) (size * 1000.0 / (2 * record.getChannelCount() * record.getSampleRate()) / speed));
				return size;
			}
		});
	}

	/** Everything played, buffer by buffer, at speed times the pace of a device. */
	public static List<byte[]> speaker(double speed) {
		List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			played.add(data.clone());
			sleep((long) (data.length * 1000.0 / (2 * track.getChannelCount() * track.getSampleRate()) / speed));
		});
		return played;
	}

	/** silent samples of silence, then a 440 Hz tone, 16-bit mono at 8000 Hz. */
	public static byte[] tone(int samples, int silent) {
		byte[] pcm = new byte[2 * samples];
		for (int i = silent; i < samples; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	public static boolean loud(byte[] pcm) {
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			if (Math.abs(AudioConstant.littleEndianBytes2Short(pcm[i], pcm[i + 1])) > 2000) {
				return true;
			}
		}
		return false;
	}

	public static File file(String name) {
		File folder = new File(AudioConstant.getAudioFolder(RuntimeEnvironment.getApplication()));
		folder.mkdirs();
		return new File(folder, name);
	}

	/** Writes pcm into a .wav, .mp3 or .ogg file and registers its duration for MediaPlayer. */
	public static File audioFile(String name, byte[] pcm) throws Exception {
		File f = file(name);
		if (name.endsWith(".wav")) {
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
					new AudioFormat(8000, 16, 1, true, false), pcm.length / 2), AudioFileFormat.Type.WAVE, f);
		} else if (name.endsWith(".mp3")) {
			NativeLibLame lame = new NativeLibLame();
			lame.InitLameEncoderWithConfig(f.getPath(), AudioConstant.i8000Mono);
			lame.StoreDataEncoder(pcm);
			lame.UnInitLameEncoder();
		} else {
			NativeLibOggVorbis vorbis = new NativeLibOggVorbis();
			vorbis.InitOggVorbisEncoderWithConfig(f.getPath(), new int[] { 8000, 1, 10 });
			vorbis.StoreDataEncoder(pcm);
			vorbis.UnInitOggVorbisEncoder();
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo((int) durationMs(f), 0));
		return f;
	}

	/** The duration that a standard reader finds, after Debian's decoder for MP3 and Ogg. */
	public static long durationMs(File f) throws Exception {
		File wav = f;
		if (!f.getName().endsWith(".wav")) {
			wav = File.createTempFile("check", ".wav");
			String[] command = f.getName().endsWith(".mp3")
					? new String[] { "lame", "--quiet", "--decode", f.getPath(), wav.getPath() }
					: new String[] { "oggdec", "-Q", "-o", wav.getPath(), f.getPath() };
			assertTrue(new ProcessBuilder(command).start().waitFor() == 0);
		}
		AudioFileFormat format = AudioSystem.getAudioFileFormat(wav);
		return (long) (format.getFrameLength() * 1000L / format.getFormat().getSampleRate());
	}

	/** Opens the player/recorder on name the way a user does, from the launcher, and binds it. */
	public static ActivityAudioPlayerRecorder open(String name) {
		ActivityAudioList list = Robolectric.buildActivity(ActivityAudioList.class).setup().get();
		((EditText) list.findViewById(R.id.edtFileName)).setText(name);
		list.findViewById(R.id.btnOpen).performClick();
		ActivityAudioPlayerRecorder screen = Robolectric.buildActivity(ActivityAudioPlayerRecorder.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		idle(0);
		return screen;
	}

	/** Lets ms pass while the main looper runs. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	public static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(0);
		}
	}

	/** Waits until the service has closed what it recorded or played. */
	public static void waitStopped(AudioServiceLocal service) {
		waitUntil(() -> "null".equals(service.getFileName()));
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

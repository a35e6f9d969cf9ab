/*
 * Checks AudioServiceLocal under Robolectric end to end: recording and playing MP3 and OGG,
 * seeking, state notifications, the lite-version time limit, appending to a WAV, falling back on
 * saved preferences when the given settings are rejected, and the queue that spills to files. Each
 * scenario takes a fresh service from Host.service() and drives it through Host's microphone,
 * speaker and file helpers, waiting with Host.waitUntil or Host.waitStopped because the service
 * works on its own threads. Generated files are then read back to check their length or their WAV
 * header fields.
 */
package dje073.android.audioservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dje073.android.audiorecorder.ActivityAudioList;
import dje073.android.audiorecorder.Host;
import dje073.android.audiorecorder.R;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Resolves string resources and reaches the NotificationManager and the shared preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void recordsMp3AndOggThatDebianDecodersRead() throws Exception {
		for (String name : new String[] { "c.mp3", "c.ogg" }) {
			AudioServiceLocal service = Host.service();
			Host.microphone(1);
			File file = Host.file(name);
			service.startRecordFile(file.getPath(), 8000, 2, 2, 1);
			// Records past 1.5 s, then takes the elapsed time as the reference duration the
			// encoded file must match.
			Host.waitUntil(() -> service.getEllapsedTime() > 1500);
			long recorded = service.getEllapsedTime();
			service.stopFile();
			Host.waitStopped(service);
			// A finalize progress of 100 shows the file was completely written before the duration
			// is measured.
			assertEquals(100, service.getFinalizeProgress());
			assertFalse(service.isInError());
			long duration = Host.durationMs(file);
			// The 700 ms tolerance covers the recording that still runs between reading the
			// elapsed time and stopFile taking effect.
			assertTrue(name + " lasts " + duration, Math.abs(duration - recorded) < 700);
		}
	}

	@Test
	public void playsMp3AndOggToTheirEndAndStopsByItself() throws Exception {
		for (String name : new String[] { "d.mp3", "d.ogg" }) {
			Host.audioFile(name, Host.tone(16000, 0));
			AudioServiceLocal service = Host.service();
			List<byte[]> played = Host.speaker(Double.POSITIVE_INFINITY);
			service.startPlayFile(Host.file(name).getPath(), 8000, 2, 2);
			Host.waitStopped(service);
			// 32000 / 4096 is 7 in integer division, so at least seven speaker buffers must have
			// played before the service stopped by itself.
			assertTrue(played.size() >= 32000 / 4096);
			// Buffer index 2 lies well inside the tone, so it must be loud.
			assertTrue(Host.loud(played.get(2)));
		}
	}

	@Test
	public void seekToHalfOfMp3AndOggGoesOnFromTheMiddle() throws Exception {
		for (String name : new String[] { "e.mp3", "e.ogg" }) {
			Host.audioFile(name, Host.tone(80000, 40000));
			AudioServiceLocal service = Host.service();
			List<byte[]> played = Host.speaker(1);
			service.startPlayFile(Host.file(name).getPath(), 8000, 2, 2);
			Host.idle(300);
			// Before the seek the last buffer played is still quiet.
			assertFalse(Host.loud(played.get(played.size() - 1)));
			// Jumps to half of the total playing bytes, which should land in the loud part of the
			// tone.
			service.setPlayingPosition(service.getTotalPlayingByte() / 2);
			// The buffer after the first one played past this point is checked, so a buffer
			// already under way when the seek is made is not counted.
			int seekedAt = played.size();
			Host.idle(800);
			// About 5400 ms of elapsed time is expected, within 1000 ms.
			assertTrue(name, Math.abs(service.getEllapsedTime() - 5400) < 1000);
			assertTrue(name, Host.loud(played.get(seekedAt + 1)));
			// Stops explicitly before the next format runs with a new service.
			service.stopFile();
		}
	}

	@Test
	public void notificationsFollowTheStateAndOpenTheLauncher() throws Exception {
		AudioServiceLocal service = Host.service();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 carries the service state text, which starts as "started".
		assertEquals(app.getString(R.string.local_service_started), text(manager, 0));
		Notification started = shadowOf(manager).getNotification(0);
		// Tapping the state notification must open ActivityAudioList.
		assertEquals(ActivityAudioList.class.getName(),
				shadowOf(started.contentIntent).getSavedIntent().getComponent().getClassName());

		Host.microphone(1);
		service.startRecordFile(Host.file("n.wav").getPath(), 8000, 2, 2, 1);
		assertEquals(app.getString(R.string.local_service_recording), text(manager, 0));
		// pauseFile toggles: the first call pauses and the second resumes, and the text follows
		// each time.
		service.pauseFile();
		assertTrue(service.isPaused());
		assertEquals(app.getString(R.string.local_service_paused), text(manager, 0));
		service.pauseFile();
		assertFalse(service.isPaused());
		assertEquals(app.getString(R.string.local_service_recording), text(manager, 0));
		service.stopFile();
		// Stopping is asynchronous: the text passes through "stopped" before going back to
		// "started".
		Host.waitUntil(() -> app.getString(R.string.local_service_stopped).equals(text(manager, 0)));
		Host.waitUntil(() -> app.getString(R.string.local_service_started).equals(text(manager, 0)));
	}

	@Test
	public void liteVersionStopsCompressedAudioAfter180Seconds() throws Exception {
		// The limit only applies when the version resource marks a lite build.
		assertTrue(AudioConstant.isLiteVersion(app.getString(R.string.version)));
		// The tone must outlast 180 s for the limit to trigger.
		Host.audioFile("long.mp3", Host.tone(8000 * 240, 0));
		AudioServiceLocal service = Host.service();
		Host.speaker(50);
		service.startPlayFile(Host.file("long.mp3").getPath(), 8000, 2, 2);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The limit message uses notification id 1, separate from the state notification on id 0.
		Host.waitUntil(() -> shadowOf(manager).getNotification(1) != null);
		assertEquals("Light version limitation of 180 seconds reached.", text(manager, 1));
		assertTrue(service.isPaused());
		Host.idle(100);
		long at = service.getEllapsedTime();
		// The upper bound allows some playback past 180 s before the pause takes effect.
		assertTrue("paused at " + at, at > 180000 && at < 230000);
		Host.idle(300);
		// While paused, elapsed time must not advance.
		assertEquals(at, service.getEllapsedTime());
		service.stopFile();
	}

	@Test
	public void appendingToAWavGoesOnFromItsOldDuration() throws Exception {
		byte[] old = Host.tone(8000, 0);
		File wav = Host.audioFile("g.wav", old);
		AudioServiceLocal service = Host.service();
		Host.microphone(1);
		service.startRecordFileAtEnd(wav.getPath(), 8000, 2, 2, 1);
		Host.waitUntil(() -> service.getBuffer() != null);
		// Appending starts the elapsed time from the old content's duration, so it is at least
		// 1000 ms once the first buffer exists.
		assertTrue(service.getEllapsedTime() >= 1000);
		Host.waitUntil(() -> service.getEllapsedTime() > 2000);
		service.stopFile();
		Host.waitStopped(service);

		assertTrue(Host.durationMs(wav) >= 2000);
		try (RandomAccessFile raf = new RandomAccessFile(wav, "r")) {
			byte[] start = new byte[old.length];
			// Audio data begins after the 44-byte WAV header; the old samples must be kept
			// unchanged.
			raf.seek(44);
			raf.readFully(start);
			assertArrayEquals(old, start);
			raf.seek(40);
			// Offset 40 holds the data chunk size; reverseBytes turns the big-endian read into
			// WAV's little-endian value.
			assertEquals(wav.length() - 44, Integer.reverseBytes(raf.readInt()));
		}
	}

	@Test
	public void unsupportedSettingsFallBackOnThePreferencesElseFlagAnErrorThatStopEndsQuietly() throws Exception {
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions from every thread so the test can require that errors are only
		// flagged, never thrown.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		AudioServiceLocal service = Host.service();
		Host.microphone(1);
		try {
			// The 12345 in the fourth argument is rejected, and no preferences are saved yet, so
			// the service must flag an error.
			service.startRecordFile(Host.file("h.wav").getPath(), 8000, 2, 12345, 1);
			Host.waitUntil(() -> service.isInError());
			assertEquals(100, service.getFinalizeProgress());
			service.stopFile();
			Host.waitStopped(service);
			AudioServiceLocal player = Host.service();
			player.startPlayFile(Host.audioFile("i.wav", Host.tone(800, 0)).getPath(), 8000, 2, 12345);
			Host.waitUntil(() -> player.isInError());
			assertEquals(100, player.getFinalizeProgress());
			player.stopFile();
			Host.waitStopped(player);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertEquals(Arrays.asList(), uncaught);

		// With these preferences saved, the same rejected arguments must record successfully.
		app.getSharedPreferences(app.getString(R.string.preference_file), 0).edit()
				.putInt("frequence", 11025).putInt("conf", 2).putInt("format", 2).commit();
		service.startRecordFile(Host.file("j.wav").getPath(), 8000, 2, 12345, 1);
		Host.waitUntil(() -> service.getEllapsedTime() > 500);
		assertFalse(service.isInError());
		service.stopFile();
		Host.waitStopped(service);
		try (RandomAccessFile raf = new RandomAccessFile(Host.file("j.wav"), "r")) {
			raf.seek(22);
			// Offset 22 holds the channel count and offset 24 the sample rate, so the file follows
			// the preferences, not the arguments.
			assertEquals(1, Short.reverseBytes(raf.readShort()));
			assertEquals(11025, Integer.reverseBytes(raf.readInt()));
		}
	}

	@Test
	public void queueSpillsPastMaxSizeToFilesAndPopsAllBackInOrder() throws Exception {
		AudioServiceLocal service = Host.service();
		File folder = Host.file("q").getParentFile();
		// The inner queue needs an owning service instance.
		AudioServiceLocal.BlockingQueue queue = service.new BlockingQueue();
		queue.maxSize = 2;
		for (int i = 0; i < 10; i++) {
			queue.push(new byte[] { (byte) i });
		}
		assertEquals(10, queue.size());
		// With maxSize 2, pushing ten buffers overflows into three spill files.
		assertEquals(Arrays.asList("audio0.tmp", "audio1.tmp", "audio2.tmp"), spills(folder));
		for (int i = 0; i < 10; i++) {
			assertEquals(i, queue.pop()[0]);
		}
		assertEquals(0, queue.size());
		assertTrue(spills(folder).isEmpty());

		// A spill that cannot be written keeps its buffers in memory.
		File blocked = new File(folder, "audio3.tmp");
		// A directory with the next spill name makes that spill's write fail, yet order must hold.
		blocked.mkdir();
		for (int i = 0; i < 10; i++) {
			queue.push(new byte[] { (byte) i });
		}
		for (int i = 0; i < 10; i++) {
			assertEquals(i, queue.pop()[0]);
		}
		blocked.delete();
	}

	private static List<String> spills(File folder) {
		String[] names = folder.list((dir, name) -> name.endsWith(".tmp"));
		// File.list gives no order, so the names are sorted before comparing.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private static String text(NotificationManager manager, int id) {
		return shadowOf(manager).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}

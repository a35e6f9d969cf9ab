/*
 * Drives the screens end to end under Robolectric, with Host's paced microphone and speaker and
 * the service bound as Android does. Each test builds its activities from intents, then waits on
 * the main looper with Host.idle or Host.waitUntil while the service's threads record or play. The
 * checks read back what the code produced: WAV headers and frame counts, the buffers handed to
 * AudioTrack, pixels drawn into bitmaps, and log entries. DrawnSurface replaces the SurfaceView
 * shadow in one test only, through @Config.
 */
package dje073.android.audiorecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import dje073.android.audioservice.AudioServiceLocal;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

	@Test
	public void launcherListsAudioFilesAndOpensThePlayerRecorder() throws Exception {
		// a.wav holds 800 samples, so the file is real and gets a duration registered for
		// MediaPlayer.
		Host.audioFile("a.wav", Host.tone(800, 0));
		// The .txt file must be filtered out, so the count of 1 proves the extension filter works.
		Host.file("notes.txt").createNewFile();
		ActivityController<ActivityAudioList> controller = Robolectric.buildActivity(ActivityAudioList.class).setup();
		ActivityAudioList list = controller.get();
		ListView files = list.findViewById(R.id.lvFiles);
		assertEquals(1, files.getAdapter().getCount());

		shadowOf(files).performItemClick(0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityAudioPlayerRecorder.class.getName(), intent.getComponent().getClassName());
		assertEquals(Host.file("a.wav").getPath(), intent.getStringExtra("filename"));
		assertEquals(8000, intent.getIntExtra("frequence", 0));
		// No preferences are stored, so the defaults apply: ENCODING_PCM_16BIT and
		// CHANNEL_CONFIGURATION_MONO are both 2, and AudioSource.MIC is 1.
		assertEquals(2, intent.getIntExtra("format", 0));
		assertEquals(2, intent.getIntExtra("conf", 0));
		assertEquals(1, intent.getIntExtra("source", 0));
		assertEquals(13, intent.getIntExtra("view", 0));
		assertEquals(32, intent.getIntExtra("plagefft", 0));

		// The name field is still empty here, so only the toast appears; getNextStartedActivity
		// took the earlier intent off the queue, so null means nothing new started.
		list.findViewById(R.id.btnOpen).performClick();
		assertEquals(list.getString(R.string.empty_file_name), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(list).getNextStartedActivity());

		((EditText) list.findViewById(R.id.edtFileName)).setText("b.ogg");
		list.findViewById(R.id.btnOpen).performClick();
		// A name with no file on disk still opens the screen, on the folder plus that name.
		assertEquals(Host.file("b.ogg").getPath(), shadowOf(list).getNextStartedActivity().getStringExtra("filename"));

		Host.audioFile("b.ogg", Host.tone(800, 0));
		// Pause then resume runs onResume's listing again; the names are sorted, so b.ogg comes
		// after a.wav at index 1.
		controller.pause().resume();
		assertEquals("b.ogg", files.getAdapter().getItem(1));
	}

	@Test
	public void recordButtonWritesAWavOverAnyOldOneWithTheHeaderStopPatches() throws Exception {
		// The old x.wav holds 24000 samples, 3 s at 8000 Hz, so a recording of 1 to 2 s proves the
		// file was replaced rather than appended to.
		Host.audioFile("x.wav", Host.tone(24000, 0));
		AudioServiceLocal service = Host.service();
		Host.microphone(1);
		ActivityAudioPlayerRecorder screen = Host.open("x.wav");
		screen.findViewById(R.id.record).performClick();
		Host.waitUntil(() -> service.getEllapsedTime() > 1000);
		screen.findViewById(R.id.stop).performClick();
		Host.waitStopped(service);

		File wav = Host.file("x.wav");
		AudioInputStream in = AudioSystem.getAudioInputStream(wav);
		AudioFormat format = in.getFormat();
		assertEquals(8000, format.getSampleRate(), 0);
		assertEquals(1, format.getChannels());
		assertEquals(16, format.getSampleSizeInBits());
		// After the 44-byte header, each mono 16-bit frame takes 2 bytes, so a frame length that
		// matches the file size means stop wrote the real data size.
		assertEquals((wav.length() - 44) / 2, in.getFrameLength());
		assertTrue(in.getFrameLength() >= 8000 && in.getFrameLength() < 16000);
		try (RandomAccessFile raf = new RandomAccessFile(wav, "r")) {
			raf.seek(4);
			// The RIFF size at offset 4 counts everything after its first 8 bytes; the header is
			// little-endian, so readInt's big-endian result is reversed.
			assertEquals(wav.length() - 8, Integer.reverseBytes(raf.readInt()));
			raf.seek(28);
			// The byte rate at offset 28 is 8000 Hz × 1 channel × 2 bytes = 16000.
			assertEquals(16000, Integer.reverseBytes(raf.readInt()));
		}
	}

	@Test
	public void playButtonPlaysTheWavToItsEndAndStopsByItself() throws Exception {
		byte[] pcm = Host.tone(16000, 0);
		Host.audioFile("p.wav", pcm);
		AudioServiceLocal service = Host.service();
		// With infinite speed, each sleep is 0 ms, so playback runs as fast as the code can write.
		List<byte[]> played = Host.speaker(Double.POSITIVE_INFINITY);
		ActivityAudioPlayerRecorder screen = Host.open("p.wav");
		screen.findViewById(R.id.play).performClick();
		// The click starts playback at once, so isPlaying is true before any idling.
		assertTrue(service.isPlaying());
		Host.waitStopped(service);

		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] b : played) {
			all.write(b);
		}
		byte[] out = all.toByteArray();
		// The first buffer played is the zero-filled new one, then the file, then silence.
		int start = played.get(0).length;
		assertTrue(out.length >= start + pcm.length);
		assertArrayEquals(pcm, Arrays.copyOfRange(out, start, start + pcm.length));
		// Nothing played after the file may go above loud's amplitude threshold of 2000.
		assertFalse(Host.loud(Arrays.copyOfRange(out, start + pcm.length, out.length)));
	}

	@Test
	public void playButtonPausesAndResumes() throws Exception {
		// 40000 samples last 5 s, so playback cannot reach its end during the test's roughly 2 s
		// of idling.
		Host.audioFile("r.wav", Host.tone(40000, 0));
		AudioServiceLocal service = Host.service();
		Host.speaker(1);
		ActivityAudioPlayerRecorder screen = Host.open("r.wav");
		ImageButton play = screen.findViewById(R.id.play);
		play.performClick();
		Host.idle(600);
		// The icon is identified by the resource it was created from, not by comparing pixels.
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		play.performClick();
		Host.idle(500);
		assertTrue(service.isPaused());
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		long pausedAt = service.getEllapsedTime();
		Host.idle(600);
		// No progress is made during 600 ms of pause.
		assertEquals(pausedAt, service.getEllapsedTime());

		play.performClick();
		Host.idle(700);
		assertFalse(service.isPaused());
		assertTrue(service.getEllapsedTime() > pausedAt);
		screen.findViewById(R.id.stop).performClick();
		// stop clears isPlaying at once, without idling.
		assertFalse(service.isPlaying());
	}

	@Test
	public void draggingTheSeekBarShowsTheTimeUnderTheThumbAndSeeksThere() throws Exception {
		// The first 40000 samples are silent and the next 40000 are a tone, 10 s in all, so only
		// the second half is loud.
		byte[] pcm = Host.tone(80000, 40000);
		Host.audioFile("s.wav", pcm);
		AudioServiceLocal service = Host.service();
		List<byte[]> played = Host.speaker(1);
		ActivityAudioPlayerRecorder screen = Host.open("s.wav");
		screen.findViewById(R.id.play).performClick();
		Host.idle(300);

		SeekBar bar = screen.findViewById(R.id.sbFile);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		// Starting to drag the thumb pauses playback before any seek happens.
		assertTrue(service.isPaused());
		bar.setProgress(50);
		// 50 % of the 10 s file is 5 s, and the label shows it before the thumb is released.
		assertEquals("00:00:05.000", ((TextView) screen.findViewById(R.id.txtTime)).getText().toString());
		listener.onStopTrackingTouch(bar);
		assertFalse(service.isPaused());
		int seekedAt = played.size();
		Host.idle(700);
		assertTrue(service.getEllapsedTime() >= 5000);
		// The buffer at index seekedAt is skipped, and the next one must already come from the
		// loud second half.
		assertTrue(Host.loud(played.get(seekedAt + 1)));

		// Back to 51 %, byte 81600 of the audio, past the header.
		listener.onStartTrackingTouch(bar);
		bar.setProgress(51);
		listener.onStopTrackingTouch(bar);
		int backAt = played.size();
		Host.idle(700);
		screen.findViewById(R.id.stop).performClick();
		// 51 % of the 160000 bytes of pcm is byte 81600. The first buffers after the seek may
		// still hold earlier audio, so the check passes if any later buffer starts exactly there.
		byte[] from = Arrays.copyOfRange(pcm, 81600, 81600 + played.get(backAt).length);
		assertTrue(played.subList(backAt, played.size()).stream().anyMatch(b -> Arrays.equals(from, b)));
	}

	@Test
	public void liveDisplayShowsStateTimeAndTapsShowTheSpectrumTheWaveformAndBoth() throws Exception {
		AudioServiceLocal service = Host.service();
		Host.microphone(1);
		ActivityAudioPlayerRecorder screen = Host.open("live.wav");
		screen.findViewById(R.id.record).performClick();
		ImageView signal = screen.findViewById(R.id.ivSIG);
		// The first tap switches the image to the spectrum.
		signal.performClick();
		Host.idle(800);
		Bitmap spectrum = ((BitmapDrawable) signal.getDrawable()).getBitmap();
		// 440 Hz is in band 3.
		assertEquals(3, toneBand(spectrum, 0, spectrum.getHeight()));

		signal.performClick();
		Host.idle(800);

		ImageButton record = screen.findViewById(R.id.record);
		// While recording, the record button shows the pause icon and play is disabled.
		assertEquals(R.drawable.pause, shadowOf(record.getDrawable()).getCreatedFromResId());
		assertFalse(screen.findViewById(R.id.play).isEnabled());
		assertTrue(screen.findViewById(R.id.stop).isEnabled());
		String time = ((TextView) screen.findViewById(R.id.txtTime)).getText().toString();
		// The time is under 10 s but already past zero, so the label is being updated.
		assertTrue(time, time.matches("00:00:0\\d\\.\\d{3}") && !time.equals("00:00:00.000"));

		Bitmap waveform = ((BitmapDrawable) signal.getDrawable()).getBitmap();
		assertTrue(waveformRows(waveform, 0, waveform.getHeight()) > 10);

		// A third tap goes back to the first view: the signal above its spectrum.
		signal.performClick();
		Host.idle(800);
		Bitmap both = ((BitmapDrawable) signal.getDrawable()).getBitmap();
		int half = both.getHeight() / 2;
		assertTrue(waveformRows(both, 0, half) > 10);
		assertEquals(3, toneBand(both, half, both.getHeight()));
		screen.findViewById(R.id.stop).performClick();
		Host.waitStopped(service);
	}

	/** How many rows the green waveform spans between rows from and to. */
	private static int waveformRows(Bitmap bitmap, int from, int to) {
		// top starts at to and bottom at from, so with no matching pixel the result is from minus
		// to, which is zero or negative.
		int top = to;
		int bottom = from;
		for (int y = from; y < to; y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// Strong green with little red picks the waveform and excludes white or yellow
				// pixels.
				if (Color.green(bitmap.getPixel(x, y)) > 100 && Color.red(bitmap.getPixel(x, y)) < 50) {
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		return bottom - top;
	}

	/** The band of the tallest green bar between rows from and to. */
	private static int toneBand(Bitmap spectrum, int from, int to) {
		int tallest = 0;
		int tallestHeight = 0;
		for (int x = 0; x < spectrum.getWidth(); x++) {
			int height = 0;
			for (int y = from; y < to; y++) {
				height += spectrum.getPixel(x, y) == Color.GREEN ? 1 : 0;
			}
			if (height > tallestHeight) {
				tallest = x;
				tallestHeight = height;
			}
		}
		// 32 bands from 0 to 4000 Hz between margins of 5 % and 8 % of the width.
		int width = spectrum.getWidth();
		// 4000 Hz over 32 bands is 125 Hz per band, and 440/125 = 3.52 truncates to 3. At width
		// 320 the margins are 16 and 25, leaving 279 px, so column 50 gives (50 − 16) × 32 / 279 =
		// 3. With no green column, tallest stays 0 and the result is (−16 × 32)/279, which
		// truncates to −1.
		return (tallest - width * 5 / 100) * 32 / (width - width * 5 / 100 - width * 8 / 100);
	}

	@Test
	public void visualizerDrawsTheLiveBufferAndTheDigitTimer() throws Exception {
		AudioServiceLocal service = Host.service();
		Host.microphone(1);
		// The recording starts straight on the service, with no player/recorder screen.
		service.startRecordFile(Host.file("v.wav").getPath(), 8000, 2, 2, 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVisualizer.class)
				.putExtra("format", 2).putExtra("frequence", 8000).putExtra("conf", 2);
		ActivityVisualizer visualizer = Robolectric.buildActivity(ActivityVisualizer.class, intent).setup().get();
		Host.waitUntil(() -> service.getEllapsedTime() > 1100);
		// Pausing freezes the elapsed time, so the digit computed below matches the frame drawn
		// after it.
		service.setPauseFile(true);
		Host.idle(600);
		TextView name = visualizer.findViewById(R.id.tvFile);
		assertEquals("v.wav", name.getText().toString());
		assertEquals(Color.GREEN, name.getCurrentTextColor());

		TimerDisplayer display = (TimerDisplayer) ((ViewGroup) visualizer.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		display.getThread().doDraw(new Canvas(frame));
		int green = 0;
		// More than one green pixel in the middle column of the upper third means the live buffer
		// was drawn.
		for (int y = 0; y < 160; y++) {
			if (Color.green(frame.getPixel(160, y)) > 100) {
				green++;
			}
		}
		assertTrue(green > 1);
		// "00:00:0N": eight cells of 16 x 24, scaled to 320 px wide, drawn from y = 480 - 120.
		int[] digits = { R.drawable.digit0, R.drawable.digit1, R.drawable.digit2, R.drawable.digit3, R.drawable.digit4,
				R.drawable.digit5, R.drawable.digit6, R.drawable.digit7, R.drawable.digit8, R.drawable.digit9 };
		int second = (int) (service.getEllapsedTime() / 1000 % 10);
		Bitmap expected = BitmapFactory.decodeResource(visualizer.getResources(), digits[second]);
		// Scaled to 320 px, each of the 8 cells is 40 px wide at 2.5× scale, starting at y = 360.
		// Pixel (300, 390) falls in cell 7, the last digit, 20 px and 30 px in, which is source
		// pixel (8, 12).
		assertEquals(expected.getPixel(8, 12), frame.getPixel(300, 390));
		// Column 20 lies in the first cell, a leading zero, so the two pixels must differ if the
		// last cell holds a different digit.
		assertNotEquals(frame.getPixel(20, 390), frame.getPixel(300, 390));
		service.stopFile();
		Host.waitStopped(service);
	}

	@Test
	@Config(shadows = DrawnSurface.class)
	public void visualizerDrawsAgainWhenItsSurfaceComesBack() {
		Host.service();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVisualizer.class)
				.putExtra("format", 2).putExtra("frequence", 8000).putExtra("conf", 2);
		ActivityVisualizer visualizer = Robolectric.buildActivity(ActivityVisualizer.class, intent).setup().get();
		TimerDisplayer display = (TimerDisplayer) ((ViewGroup) visualizer.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap frame = ((DrawnSurface) Shadow.extract(display)).frame;
		// Two rounds prove that drawing starts again after the surface is destroyed and created
		// once more.
		for (int i = 0; i < 2; i++) {
			frame.eraseColor(Color.RED);
			display.surfaceCreated(display.getHolder());
			// The frame is painted red first, so a black pixel at (0, 0) can only come from a new
			// draw.
			Host.waitUntil(() -> frame.getPixel(0, 0) == Color.BLACK);
			display.surfaceDestroyed(display.getHolder());
		}
	}

	/** A device's surface, which draws into frame: Robolectric's gives no canvas. */
	@Implements(SurfaceView.class)
	public static class DrawnSurface extends ShadowSurfaceView {
		/**
		 * Every canvas handed out draws into this single bitmap, which the test reads directly.
		 */
		final Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				// A new Canvas is returned on each lock, but all of them draw into the same frame.
				return new Canvas(frame);
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	@Test
	public void crashDiagnosticLogsOneErrorLine() {
		// run is called directly on the test thread, so the log entry exists as soon as it
		// returns.
		new RunnableAudioCrashDiagnostic(RuntimeEnvironment.getApplication(), "conf", "NullPointerException", "desc", "at x").run();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RunnableAudioCrashDiagnostic");
		assertEquals(1, logs.size());
		assertEquals(Log.ERROR, logs.get(0).type);
		// The four arguments are joined with " - " into one error line.
		assertEquals("conf - NullPointerException - desc - at x", logs.get(0).msg);
	}
}

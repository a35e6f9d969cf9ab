/*
 * Runs one audio session at a time. An AudioInstance on its own thread either records from the
 * microphone or plays a file back through AudioTrack. A WAV recording is written straight to disk,
 * while MP3 and Ogg recordings pass their buffers through a BlockingQueue to a BufferEncode thread
 * that feeds the native encoders. The public service methods build the instance, start its thread,
 * and only then set the playing or recording flag, which wakes run() from its wait on the instance
 * mutex. Stopping a recording goes through FinalizeRecord, which drains the queue while publishing
 * progress in iFinalizeProgress, then ends the record loop and waits for the thread to finish. The
 * audio threads post what-codes to the service handler (5 stops, 16 shows a notice and pauses),
 * and the status notification is refreshed after each state change.
 */
package dje073.android.audioservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import dje073.android.audiorecorder.ActivityAudioList;
import dje073.android.audiorecorder.R;
import dje073.android.audiorecorderlib.NativeLibLame;
import dje073.android.audiorecorderlib.NativeLibOggVorbis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Audio service that manage recording and playing tracks.
 */
public class AudioServiceLocal extends Service {

	/**
	 * Delay in milliseconds before mCbNotif replaces the "stopped" notification with the "started"
	 * one, once showNotification finds no session.
	 */
	private static final int REFRESH_NOTIF = 2000;

	/**
	 * run() sets this to -1 when it begins and to 100 when it ends or hits a setup error.
	 * FinalizeRecord sets it to 0 and then to 1..99 while the queue drains, so 100 means the
	 * session is finished.
	 */
	private int iFinalizeProgress = -1;
	/**
	 * run() resets this to false at the start of each session. It becomes true when no usable
	 * settings exist, the minimum buffer size is invalid, or the AudioRecord or AudioTrack cannot
	 * be created or started.
	 */
	private boolean bIsInError = false;

	public boolean isInError() {
		return bIsInError;
	}

	public int getFinalizeProgress() {
		return iFinalizeProgress;
	}

	/**
	 * This getter and the ones that follow read from the current AudioInstance. With no session
	 * they fall back to 0, false, null, or the literal string "null" for the file name, and they
	 * return these defaults again once stopFile or FinalizeRecord has cleared the instance.
	 */
	public int getAudioEncoding() {
		return myAudioInstance != null ? myAudioInstance.getAudioEncoding() : 0;
	}

	public int getAudioSource() {
		return myAudioInstance != null ? myAudioInstance.getAudioSource() : 0;
	}

	public int getChannelConfiguration() {
		return myAudioInstance != null ? myAudioInstance
				.getChannelConfiguration() : 0;
	}

	/**
	 * The elapsed time comes from the count of PCM bytes handled so far (see getTimeFromBytes),
	 * not from a clock started at launch.
	 */
	public long getEllapsedTime() {
		return myAudioInstance != null ? myAudioInstance.getEllapsedTime() : 0;
	}

	public String getFileName() {
		return myAudioInstance != null ? myAudioInstance.getFileName()
				.getAbsolutePath() : "null";
	}

	public int getFrequency() {
		return myAudioInstance != null ? myAudioInstance.getFrequency() : 0;
	}

	public byte[] getBuffer() {
		return myAudioInstance != null ? myAudioInstance.getBuffer() : null;
	}

	public long getTotalPlayingByte() {
		return myAudioInstance != null ? myAudioInstance.getTotalPlayingByte()
				: 0;
	}

	public long getTotalPlayingTime() {
		return myAudioInstance != null ? myAudioInstance.getTotalPlayingTime()
				: 0;
	}

	public boolean isPaused() {
		return myAudioInstance != null ? myAudioInstance.isPaused() : false;
	}

	public boolean isPlaying() {
		return myAudioInstance != null ? myAudioInstance.isPlaying() : false;
	}

	public boolean isRecording() {
		return myAudioInstance != null ? myAudioInstance.isRecording() : false;
	}

	public void setPlayingPosition(long pos) {
		// Drops any queued mCbReStart so that a delayed resume cannot override this seek, pause or
		// stop.
		this.handler.removeCallbacks(mCbReStart);
		if (myAudioInstance != null)
			myAudioInstance.setPlayingPosition(pos);
	}

	public void pauseFile() {
		this.handler.removeCallbacks(mCbReStart);
		// The instance's setPaused wakes the paused wait in run() and posts a pause or resume
		// what-code, so the notification refresh that follows sees the new state.
		if (myAudioInstance != null)
			myAudioInstance.setPaused(!myAudioInstance.isPaused());
		showNotification();
	}

	public void setPauseFile(boolean paused) {
		this.handler.removeCallbacks(mCbReStart);
		if (myAudioInstance != null)
			myAudioInstance.setPaused(paused);
		showNotification();
	}

	public void startPlayFile(String fileName, int frequency, int audioEncoding,
			int channelConfiguration) {
		// The order matters here. setFileName must come first because it fixes file_format and the
		// duration. The thread is started before setPlaying so that run() is already blocked on
		// the mutex, and the flag plus notify is what lets it begin. The parameters override the
		// defaults set in the constructor.
		myAudioInstance = new AudioInstance(this.handler);
		myAudioInstance.setFileName(new File(fileName));
		myAudioInstance.setFrequency(frequency);
		myAudioInstance.setAudioEncoding(audioEncoding);
		myAudioInstance.setChannelConfiguration(channelConfiguration);
		thAudioInstance = new Thread(myAudioInstance);
		thAudioInstance.start();
		myAudioInstance.setPlaying(true);
		showNotification();
	}

	public void startRecordFile(String fileName, int frequency,
			int audioEncoding, int channelConfiguration, int audioSource) {
		// Same start-up order as playback. The extra BufferEncode thread drains the queue into the
		// MP3 or Ogg encoder. For WAV nothing is pushed, so that thread stays blocked in pop until
		// FinalizeRecord interrupts it.
		myAudioInstance = new AudioInstance(this.handler);
		myAudioInstance.setFileName(new File(fileName));
		myAudioInstance.setFrequency(frequency);
		myAudioInstance.setAudioEncoding(audioEncoding);
		myAudioInstance.setChannelConfiguration(channelConfiguration);
		myAudioInstance.setAudioSource(audioSource);
		thAudioInstance = new Thread(myAudioInstance);
		thAudioInstance.start();
		myAudioInstance.setRecording(true);
		showNotification();

		myBufferEncode = new BufferEncode();
		thBufferEncode = new Thread(myBufferEncode);
		thBufferEncode.start();
	}

	public void startRecordFileAtEnd(String fileName, int frequency,
			int audioEncoding, int channelConfiguration, int audioSource) {
		// Same as startRecordFile, but setRecordingAtEnd makes run() open the file for appending.
		// The elapsed count then starts from the existing duration, which setFileName read through
		// MediaPlayer.
		myAudioInstance = new AudioInstance(this.handler);
		myAudioInstance.setFileName(new File(fileName));
		myAudioInstance.setFrequency(frequency);
		myAudioInstance.setAudioEncoding(audioEncoding);
		myAudioInstance.setChannelConfiguration(channelConfiguration);
		myAudioInstance.setAudioSource(audioSource);
		thAudioInstance = new Thread(myAudioInstance);
		thAudioInstance.start();
		myAudioInstance.setRecordingAtEnd(true);
		showNotification();

		myBufferEncode = new BufferEncode();
		thBufferEncode = new Thread(myBufferEncode);
		thBufferEncode.start();
	}

	/**
	 * For a recording, this only launches FinalizeRecord (unless one is already alive) and returns
	 * at once; that thread clears the session later. For playback, it clears the flag and polls
	 * every 100 ms until the audio thread exits. When reached through the handler's what 5, this
	 * wait blocks the handler thread.
	 */
	public void stopFile() {
		this.handler.removeCallbacks(mCbReStart);
		if (myAudioInstance != null && myAudioInstance.isRecording()
				&& (thFinalizeRecord == null || !thFinalizeRecord.isAlive())) {
			myFinalizeRecord = new FinalizeRecord();
			thFinalizeRecord = new Thread(myFinalizeRecord);
			thFinalizeRecord.start();
		}

		if (myAudioInstance != null && myAudioInstance.isPlaying()) {
			myAudioInstance.setPlaying(false);
			while (thAudioInstance != null && thAudioInstance.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			thAudioInstance = null;
			myAudioInstance = null;
			showNotification();
		}
	}

	// /////////////////////////////////////////////////
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 180 is used only to fill the seconds placeholder of the what 16 notice text.
			int nbSec = 180;
			switch (msg.what) {
			// The playback loop and BufferDecode send what 5 when the decoder or file reports end
			// of data.
			case 5:
				stopFile();
				break;
			// What 16 shows a separate notification under id 1, so it sits beside the status
			// notification under id 0, and then pauses the session.
			case 16:
				String lblLightVersionLimitation = "Light version limitation of %d seconds reached.";
				lblLightVersionLimitation = String.format(lblLightVersionLimitation, nbSec);
				showNotification(R.drawable.donate,
				        R.string.local_service_label,
				        lblLightVersionLimitation, 1);
				setPauseFile(true);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Holds one session's settings and state. The service thread calls the setters and flag
	 * methods, and run() works on its own thread. The flags are volatile, and every change that
	 * must wake run() is made under mutex followed by notify.
	 */
	public class AudioInstance implements Runnable {

		// //////////////////////////////////////////////
		private File fileName;
		private int audioEncoding;
		private int audioSource;
		private int channelConfiguration;
		private int frequency;
		/**
		 * Set by run() from the platform minimum buffer size. It sizes each read or write, the
		 * queue's spill threshold, and BufferDecode's chunks.
		 */
		public int bufferSize;
		/**
		 * 1 for ".wav", 2 for ".mp3", 3 for ".ogg", chosen by setFileName from the file suffix.
		 * Any other name leaves the default 0.
		 */
		public int file_format;
		/**
		 * Points at the same tempBuffer array that run() reuses on every pass, so its contents
		 * change after getBuffer returns it.
		 */
		private byte[] audioBuffer = null;
		/**
		 * Producer is the record loop (for formats other than WAV); consumer is BufferEncode.
		 */
		public BlockingQueue audioBufferQueue = new BlockingQueue();
		private AudioRecord recordInstance;
		private AudioTrack playInstance;

		// //////////////////////////////////////////////
		// Interface object
		private final Object mutex = new Object();
		/**
		 * The three flags are read without the lock by run() and the getters. Writers set them
		 * inside mutex so that the notify reaches a waiting run().
		 */
		private volatile boolean isRecording;
		private volatile boolean isPlaying;
		private volatile boolean isPaused;

		// //////////////////////////////////////////////
		// Codecs
		public NativeLibLame mp3Lame;
		public NativeLibOggVorbis oggVorbisLib;
		private RandomAccessFile rafIn, rafOut;
		// The WAV header length that playback skips, which a backward seek skips again.
		private long iHeaderSize;
		/**
		 * True from decoder setup to teardown during playback. setPlayingPosition checks it before
		 * seeking MP3 or Ogg.
		 */
		private volatile boolean isDecoderRunning;
		private volatile boolean isEncoderRunning;

		// ///////////////////////////////////////////////
		/**
		 * Global constructor that initiate all params.
		 */
		public AudioInstance(Handler h) {
			// Defaults are mono, 16-bit PCM, microphone and 8000 Hz until the start methods
			// override them. The free-memory baseline for the periodic GC check is also taken
			// here.
			mHandler = h;

			setChannelConfiguration(AudioFormat.CHANNEL_CONFIGURATION_MONO);
			setAudioEncoding(AudioFormat.ENCODING_PCM_16BIT);
			setAudioSource(MediaRecorder.AudioSource.MIC);
			setFrequency(8000);
			isPaused = false;

			lastSentLightVersionLimitation = 0;
			r = Runtime.getRuntime();
			lastGc = r.freeMemory();
			cntVerifyGc = 0;
		}

		// //////////////////////////////////////////////
		/**
		 * Wait error when can not init good track params
		 */
		public void waitError() {
			// Polls every 100 ms until a stop request clears both flags. Callers see the failure
			// through isInError and a progress value of 100, and run() then resumes with the steps
			// after the failing one.
			while (isPlaying || isRecording) {
				synchronized (mutex) {
					try {
						mutex.wait(100);
					} catch (InterruptedException e) {
						throw new IllegalStateException("Wait() interrupted!",
								e);
					}
				}
			}
		}

		/*
		 * Prepares the track, then plays or records it until stopped.
		 */
		@Override
		public void run() {
			int iMinBufferSize;
			// Reset for each session, so a previous error or finished progress does not leak into
			// this one.
			iFinalizeProgress = -1;
			bIsInError = false;
			isPaused = false;

			// Wait until playing or recording is requested
			synchronized (mutex) {
				// The flags are checked under the mutex before waiting, so a setPlaying or
				// setRecording that runs before this point is not lost. The loop also absorbs
				// spurious wakeups.
				while (!isPlaying && !isRecording) {
					try {
						// waits until notified by another thread
						mutex.wait();
					} catch (InterruptedException e) {
						throw new IllegalStateException("Wait() interrupted!",
								e);
					}
				}
			}

			// buffer transfer will have a high priority.
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// setFileName must be called before the flag is set; otherwise the thread stops here
			// with an exception.
			if (this.fileName == null)
				throw new IllegalStateException("fileName is null");

			// Reset the processed byte count
			nbDone = 0;

			// Recording branch. A later playback branch also runs if isPlaying has been set.
			if (isRecording) {
				// Check configuration
				if (!AudioConstant.isSettingsOk(getFrequency(),
						getChannelConfiguration(), getAudioEncoding())) {
					// Get the good settings from preferences
					// If not found, flag an error
					SharedPreferences settings = getSharedPreferences(
							getString(R.string.preference_file), MODE_PRIVATE);
					if (AudioConstant.isMinGoodSettingsFound(settings)) {
						// Fallback settings come from the keys "frequence", "conf" and "format",
						// with defaults of 8000 Hz, mono and 16-bit.
						setFrequency(settings
								.getInt("frequence", 8000));
						setChannelConfiguration(settings
								.getInt("conf", AudioFormat.CHANNEL_CONFIGURATION_MONO));
						setAudioEncoding(settings
								.getInt("format", AudioFormat.ENCODING_PCM_16BIT));
					} else {
						bIsInError = true;
						iFinalizeProgress = 100;
						waitError();
					}
				}

				// When appending, the byte count starts at the size of the existing audio so that
				// elapsed time continues from it. For example, 10000 ms at 8000 Hz mono 16-bit
				// gives 2 × 10000 × 8 = 160000 bytes.
				if (isRecordingAtEnd) {
					nbDone = getBytesFromTime(lTotalPlayingMsSize);
				}

				iMinBufferSize = AudioRecord.getMinBufferSize(getFrequency(),
						getChannelConfiguration(), getAudioEncoding());
				// The platform returns negative error codes here, and the check treats any value
				// up to 1 as unusable.
				if (iMinBufferSize <= 1) {
					bIsInError = true;
					iFinalizeProgress = 100;
					waitError();
				}

				// The result of AudioConstant.nearestPowerOfTwo sizes both the AudioRecord
				// internal buffer and every read below.
				bufferSize = AudioConstant.nearestPowerOfTwo(iMinBufferSize);

				try {
					recordInstance = new AudioRecord(getAudioSource(),
							getFrequency(), getChannelConfiguration(),
							getAudioEncoding(), bufferSize);
				} catch (Exception e) {
					bIsInError = true;
					iFinalizeProgress = 100;
					waitError();
				}

				if (recordInstance != null
						&& recordInstance.getState() != AudioRecord.STATE_INITIALIZED) {
					bIsInError = true;
					iFinalizeProgress = 100;
					waitError();
				}

				final byte[] tempBuffer = new byte[bufferSize];
				// This also fixes the spill threshold. For example, a buffer size of 4096 gives
				// 2000000 / 4096 = 488 buffers held in memory before a spill.
				audioBufferQueue.setBufferSize(bufferSize);

				int bytesRecordedInBuffer = 0;
				isEncoderRunning = true;
				// The output is set up per format: WAV through a RandomAccessFile with a header,
				// MP3 through LAME, and Ogg through the Vorbis library.
				switch (file_format) {
				case 1:
					try {
						rafOut = new RandomAccessFile(this.fileName, "rw");
						if (this.isRecordingAtEnd) {
							rafOut.seek(rafOut.length());
						}
					} catch (IOException e) {
						throw new IllegalStateException("File output problem",
								e);
					}
					// When appending, the existing header is kept and only its size fields are
					// rewritten after recording. Otherwise the file starts empty.
					if (!this.isRecordingAtEnd) {
						try {
							rafOut.setLength(0); // A new recording drops the old content
							// HEADER
							rafOut.writeBytes("RIFF"); // Format
							rafOut.write(AudioConstant.intToByte4(0)); // File size
							rafOut.writeBytes("WAVE");
							rafOut.writeBytes("fmt ");
							rafOut.write(AudioConstant.intToByte4(16)); // Size
							rafOut.write(AudioConstant.shortToByte2((short) 1)); // WavFormat
							rafOut.write(AudioConstant
									.shortToByte2((short) (this
											.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1
											: 2))); // Nb channels
							rafOut.write(AudioConstant
									.intToByte4(this.getFrequency())); // Freq
							// Byte rate is frequency × bits / 8 × channels. For example, 44100 Hz
							// stereo 16-bit gives 44100 × 2 × 2 = 176400.
							rafOut.write(AudioConstant
									.intToByte4(this.getFrequency()
											* (this.getAudioEncoding() == AudioFormat.ENCODING_PCM_8BIT ? 8
													: 16)
											/ 8
											* (this.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1
													: 2))); // BpS
							// Block align is the number of bytes per frame. For example, 16-bit
							// stereo gives 2 × 2 = 4.
							rafOut.write(AudioConstant
									.shortToByte2((short) ((this
											.getAudioEncoding() == AudioFormat.ENCODING_PCM_8BIT ? 1
											: 2) * (this
											.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1
											: 2)))); // Block align
							rafOut.write(AudioConstant
									.shortToByte2((short) (this
											.getAudioEncoding() == AudioFormat.ENCODING_PCM_8BIT ? 8
											: 16))); // BiC
							rafOut.writeBytes("data");
							rafOut.write(AudioConstant.intToByte4(0)); // Size
						} catch (IOException e) {
							throw new IllegalStateException(
									"dataOutputStreamInstance.writeByte(curVal)");
						}
					}
					break;
				// A LAME preset from AudioConstant is chosen by rate and channel layout. Only
				// 8000, 11025, 22050 and 44100 Hz, each with mono or stereo, reach an init call.
				case 2:
					mp3Lame = new NativeLibLame();
					switch (this.getFrequency()) {
					case 8000:
						if (this.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
							mp3Lame.InitLameEncoderWithConfig(
									this.fileName.getAbsolutePath(),
									AudioConstant.i8000Mono);
						}
						if (this.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_STEREO) {
							mp3Lame.InitLameEncoderWithConfig(
									this.fileName.getAbsolutePath(),
									AudioConstant.i8000Stereo);
						}
						break;
					case 11025:
						if (this.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
							mp3Lame.InitLameEncoderWithConfig(
									this.fileName.getAbsolutePath(),
									AudioConstant.i11025Mono);
						}
						if (this.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_STEREO) {
							mp3Lame.InitLameEncoderWithConfig(
									this.fileName.getAbsolutePath(),
									AudioConstant.i11025Stereo);
						}
						break;
					case 22050:
						if (this.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
							mp3Lame.InitLameEncoderWithConfig(
									this.fileName.getAbsolutePath(),
									AudioConstant.i22050Mono);
						}
						if (this.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_STEREO) {
							mp3Lame.InitLameEncoderWithConfig(
									this.fileName.getAbsolutePath(),
									AudioConstant.i22050Stereo);
						}
						break;
					case 44100:
						if (this.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
							mp3Lame.InitLameEncoderWithConfig(
									this.fileName.getAbsolutePath(),
									AudioConstant.i44100Mono);
						}
						if (this.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_STEREO) {
							mp3Lame.InitLameEncoderWithConfig(
									this.fileName.getAbsolutePath(),
									AudioConstant.i44100Stereo);
						}
						break;
					}
					break;
				case 3:
					oggVorbisLib = new NativeLibOggVorbis();
					// The Vorbis encoder receives the frequency, the channel count (1 or 2), and a
					// fixed third value of 10.
					int[] iParams = new int[3];
					iParams[0] = this.getFrequency();
					iParams[1] = this.getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1
							: 2;
					iParams[2] = 10;
					oggVorbisLib.InitOggVorbisEncoderWithConfig(
							this.fileName.getAbsolutePath(), iParams);

					break;
				}

				// If AudioRecord creation failed, the recording flag is cleared so that the read
				// loop below is skipped.
				if (this.recordInstance == null) {
					this.isRecording = false;
				} else {
					try {
						this.recordInstance.startRecording();
					} catch (Exception e) {
						bIsInError = true;
						iFinalizeProgress = 100;
						waitError();
					}
				}

				// Runs until FinalizeRecord calls setRecording(false). FinalizeRecord pauses
				// first, so no buffers are captured while the queue drains.
				while (this.isRecording) {

					synchronized (mutex) {
						// While paused, nothing is read. The loop waits up to 100 ms, or until
						// setPaused notifies, and then checks again.
						if (this.isPaused) {
							try {
								// wait a little while paused
								mutex.wait(100);
							} catch (InterruptedException e) {
								throw new IllegalStateException(
										"Wait() interrupted!", e);
							}
							continue;
						}
					}

					// A blocking read of up to bufferSize bytes. The return value is either a byte
					// count or a negative AudioRecord error code.
					bytesRecordedInBuffer = this.recordInstance.read(tempBuffer,
							0, bufferSize);
					if (bytesRecordedInBuffer == AudioRecord.ERROR_INVALID_OPERATION) {
						throw new IllegalStateException(
								"read() returned AudioRecord.ERROR_INVALID_OPERATION");
					} else if (bytesRecordedInBuffer == AudioRecord.ERROR_BAD_VALUE) {
						throw new IllegalStateException(
								"read() returned AudioRecord.ERROR_BAD_VALUE");
					} else if (bytesRecordedInBuffer == AudioRecord.ERROR_INVALID_OPERATION) {
						throw new IllegalStateException(
								"read() returned AudioRecord.ERROR_INVALID_OPERATION");
					} else {
						// Counts captured bytes, which is the source of getEllapsedTime during
						// recording.
						nbDone += bytesRecordedInBuffer;
						switch (file_format) {
						// WAV bytes go straight to the file. Other formats push an exactly sized
						// copy, because tempBuffer is overwritten on the next pass while the
						// encoder may not yet have read it.
						case 1:
							try {
								rafOut.write(tempBuffer, 0, bytesRecordedInBuffer);
							} catch (IOException e) {
								throw new IllegalStateException(
										"dataOutputStreamInstance.writeByte(curVal)");
							}
							break;
						default:
							byte[] d = new byte[bytesRecordedInBuffer];
							int j;
							for (j = 0; j < bytesRecordedInBuffer; j++) {
								d[j] = tempBuffer[j];
							}
							audioBufferQueue.push(d);
							break;
						}
						audioBuffer = tempBuffer;
						// For formats other than WAV and a version string that
						// AudioConstant.isLiteVersion accepts, what 16 is sent each time elapsed
						// time passes the last send by more than 60 × 3 × 1000 = 180000 ms.
						// Because the last send starts at 0, the first message comes just after
						// 180 s.
						if (file_format != 1
								&& AudioConstant.isLiteVersion(getString(R.string.version))) {
							int nbSec = 60;
							if (getEllapsedTime() - lastSentLightVersionLimitation > (nbSec * 3 * 1000)) {
								lastSentLightVersionLimitation = getEllapsedTime();
								this.msg = new Message();
						        msg.what = 16;
								this.mHandler.sendMessage(this.msg);
								this.msg = null;
							}
						}
						
						// Clean gc
						cntVerifyGc++;
						if (cntVerifyGc > 300
								&& lastGc - r.freeMemory() > 25000) {
							r.gc();
							lastGc = r.freeMemory();
							System.gc();
							System.runFinalization();
							cntVerifyGc = 0;
						}
					}

					
				}

				// Stop and release must come after the loop so that no read is still in progress
				// on the released recorder.
				if (this.recordInstance != null) {
					this.recordInstance.stop();
					this.recordInstance.release();
				}

				switch (file_format) {
				case 1:
					try {
						rafOut.close();
					} catch (IOException e) {
						throw new IllegalStateException(
								"Cannot close buffered writer.");
					}

					// Patches the two size fields: offset 4 gets the file length minus 8 and
					// offset 40 gets the length minus 44. For example, 160000 audio bytes give
					// 160036 and 160000. An appended file keeps its header, and only these fields
					// are rewritten.
					try {
						RandomAccessFile file = new RandomAccessFile(
								this.fileName, "rw");
						file.seek(4);
						file.write(AudioConstant
								.intToByte4((int) (file.length() - 8)));
						file.seek(0);
						file.seek(40);
						file.write(AudioConstant
								.intToByte4((int) (file.length() - 44)));
						file.close();
					} catch (IOException e) {
						throw new IllegalStateException(
								"dataOutputStreamInstance.writeByte(curVal)");
					}
					break;
				case 2:
					mp3Lame.UnInitLameEncoder();
					break;
				case 3:
					oggVorbisLib.UnInitOggVorbisEncoder();
					break;
				}
				// The encoder is marked stopped only after the WAV file, LAME or Vorbis encoder
				// has been closed.
				isEncoderRunning = false;
			}

			if (isPlaying) {
				// A missing file ends the session at once, without reaching the progress value of
				// 100 set at the end of run().
				if (!fileName.exists()) {
					isPlaying = false;
					return;
				} else {
					iMinBufferSize = AudioTrack.getMinBufferSize(getFrequency(),
							getChannelConfiguration(), getAudioEncoding());
					if (iMinBufferSize <= 1) {
						bIsInError = true;
						iFinalizeProgress = 100;
						waitError();
					}
					bufferSize = AudioConstant.nearestPowerOfTwo(iMinBufferSize);

					try {
						playInstance = new AudioTrack(
								AudioManager.STREAM_MUSIC, getFrequency(),
								getChannelConfiguration(), getAudioEncoding(),
								bufferSize, AudioTrack.MODE_STREAM);
					} catch (Exception e) {
						bIsInError = true;
						iFinalizeProgress = 100;
						waitError();
					}

					if (playInstance != null
							&& playInstance.getState() != AudioTrack.STATE_INITIALIZED) {
						bIsInError = true;
						iFinalizeProgress = 100;
						waitError();
					}

					// tempBuffer starts zeroed, so the first write to the track plays silence.
					// Each later write plays what the previous pass read or decoded.
					final byte[] tempBuffer = new byte[bufferSize];
					audioBufferQueue.setBufferSize(bufferSize);
					int bytesWrittenToTrack = 0;
					isDecoderRunning = true;
					switch (file_format) {
					case 1:
						try {
							// rafIn streams the audio; the temporary handle f only reads header
							// fields.
							rafIn = new RandomAccessFile(this.fileName, "r");
						} catch (IOException e) {
							throw new IllegalStateException(
									"File input problem", e);
						}

						// The fmt chunk size at offset 16 shifts the data size field past offset
						// 40 by any extra format bytes, and the header size is the file length
						// minus that data size. For example, a 160044-byte file with fmt size 16
						// and data size 160000 gives a header of 44 bytes.
						try {
							RandomAccessFile f = new RandomAccessFile(
									fileName, "r");
							// Read the fmt chunk size
							f.seek(0);
							f.seek(16);
							byte[] b = new byte[4];
							f.read(b, 0, 4);
							int sizeExtraFormatByte = AudioConstant
									.getByteToInt(b) - 16;
							f.seek(0);
							f.seek(40 + sizeExtraFormatByte);
							b = new byte[4];
							f.read(b, 0, 4);
							int sizeData = AudioConstant.getByteToInt(b);
							iHeaderSize = f.length() - sizeData; // Data
																	// position;
							f.close();
						} catch (IOException e) {
							throw new IllegalStateException(
									"dataOutputStreamInstance.writeByte(curVal)");
						}

						try {
							rafIn.skipBytes((int) iHeaderSize);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 2:
						mp3Lame = new NativeLibLame();
						mp3Lame.InitLameDecoder(fileName.getAbsolutePath());
						break;
					case 3:
						oggVorbisLib = new NativeLibOggVorbis();
						oggVorbisLib.InitOggVorbisDecoder(fileName
								.getAbsolutePath());
						break;
					}

					// If AudioTrack creation failed, the playing flag is cleared so that the loop
					// below is skipped.
					if (this.playInstance == null) {
						this.isPlaying = false;
					} else {
						try {
							this.playInstance.play();
						} catch (Exception e) {
							bIsInError = true;
							iFinalizeProgress = 100;
							waitError();
						}
					}

					while (this.isPlaying) {
						synchronized (mutex) {
							if (this.isPaused) {
								try {
									// wait a little while paused
									mutex.wait(100);
								} catch (InterruptedException e) {
									throw new IllegalStateException(
											"Wait() interrupted!", e);
								}
								continue;
							}
						}

						// Writes the whole buffer every pass; nbDone then advances by the count
						// the track accepted.
						bytesWrittenToTrack = this.playInstance.write(
								tempBuffer, 0, bufferSize);

						if (bytesWrittenToTrack == AudioTrack.ERROR_INVALID_OPERATION) {
							throw new IllegalStateException(
									"read() returned AudioTrack.ERROR_INVALID_OPERATION");
						}

						else if (bytesWrittenToTrack == AudioRecord.ERROR_BAD_VALUE) {
							throw new IllegalStateException(
									"read() returned AudioRecord.ERROR_BAD_VALUE");
						} else if (bytesWrittenToTrack == AudioRecord.ERROR_INVALID_OPERATION) {
							throw new IllegalStateException(
									"read() returned AudioRecord.ERROR_INVALID_OPERATION");
						} else {
							nbDone += bytesWrittenToTrack;
							switch (file_format) {
							case 1:
								try {
									// A read of -1 posts what 5. The loop keeps writing silence
									// until stopFile, on the handler thread, clears isPlaying.
									int bytesRead = rafIn.read(tempBuffer, 0, bufferSize);
									// What a short read leaves, or all at the end, is silence,
									// not the previous buffer's bytes.
									Arrays.fill(tempBuffer, Math.max(bytesRead, 0), bufferSize, (byte) 0);
									if (bytesRead == -1) {
										this.msg = new Message();
										msg.what = 5;
										this.mHandler.sendMessage(this.msg);
										this.msg = null;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							case 2:
								// MP3 decodes a fixed bufferSize of bytes per pass into the reused
								// tempBuffer. A nonzero DecodeEof posts what 5, the same as the
								// WAV end of file.
								byte[] d = mp3Lame
										.Decode(bufferSize);
								for (int i = 0; i < bufferSize; i++) {
									tempBuffer[i] = d[i];
								}

								if (mp3Lame.DecodeEof() != 0) {
									this.msg = new Message();
									msg.what = 5;
									this.mHandler.sendMessage(this.msg);
									this.msg = null;
								}
								break;
							case 3:
								d = oggVorbisLib.Decode(bufferSize);
								for (int i = 0; i < bufferSize; i++) {
									tempBuffer[i] = d[i];
								}

								if (oggVorbisLib.DecodeEof() != 0) {
									this.msg = new Message();
									msg.what = 5;
									this.mHandler.sendMessage(this.msg);
									this.msg = null;
								}
								break;
							}
							this.audioBuffer = tempBuffer;
							
							// The same 180000 ms notice rule as in the record loop, applied to MP3
							// and Ogg playback.
							if (file_format != 1
									&& AudioConstant.isLiteVersion(getString(R.string.version))) {
								int nbSec = 60;
								if (getEllapsedTime() - lastSentLightVersionLimitation > (nbSec * 3 * 1000)) {
									lastSentLightVersionLimitation = getEllapsedTime();
									this.msg = new Message();
							        msg.what = 16;
									this.mHandler.sendMessage(this.msg);
									this.msg = null;
								}
							}
							
							// Clean gc
							cntVerifyGc++;
							if (cntVerifyGc > 300
									&& lastGc - r.freeMemory() > 25000) {
								r.gc();
								lastGc = r.freeMemory();
								System.gc();
								System.runFinalization();
								cntVerifyGc = 0;
							}

						}
					}

					// The track is flushed before stop and release so that queued audio is dropped
					// rather than played after the stop.
					if (this.playInstance != null) {
						this.playInstance.flush();
						this.playInstance.stop();
						this.playInstance.release();
					}

					switch (file_format) {
					case 1:
						try {
							rafIn.close();
						} catch (IOException e) {
							throw new IllegalStateException(
									"Cannot close buffered writer.");
						}
						break;
					case 2:
						mp3Lame.UnInitLameDecoder();
						break;
					case 3:
						oggVorbisLib.UnInitOggVorbisDecoder();
						break;
					}

					isDecoderRunning = false;
				}
			}

			// Signals completion to progress readers for both recording and playback.
			iFinalizeProgress = 100;
		}

		/**
		 * Set file name and read its duration with a MediaPlayer that is
		 * never played.
		 * 
		 * @param fileName
		 */
		public void setFileName(File fileName) {
			// Reading the duration also resets it, so a file of length 0, or one that does not
			// exist, reports 0 ms. Only an IOException from MediaPlayer is caught here.
			this.fileName = fileName;
			this.lTotalPlayingMsSize = 0;
			if (this.fileName.length() != 0) {
				MediaPlayer mediaPlayer = new MediaPlayer();
				// Set data source, prepare...

				try {
					mediaPlayer.setDataSource(fileName.getAbsolutePath());
					mediaPlayer.prepare();
					this.lTotalPlayingMsSize = mediaPlayer.getDuration();
					mediaPlayer.release();
				} catch (IOException e) {
					mediaPlayer.release();
					e.printStackTrace();
				}
			}

			// Get file_format
			if (fileName.getName().endsWith(".mp3")) {
				this.file_format = 2;
			} else if (fileName.getName().endsWith(".wav")) {
				this.file_format = 1;
			} else if (fileName.getName().endsWith(".ogg")) {
				this.file_format = 3;
			}
		}

		/**
		 * return fileName
		 * 
		 * @return fileName
		 */
		public File getFileName() {
			return this.fileName;
		}

		/**
		 * Set frequence
		 * 
		 * @param frequency
		 */
		public void setFrequency(int frequency) {
			this.frequency = frequency;
		}

		/**
		 * Get frequence
		 * 
		 * @return frequency
		 */
		public int getFrequency() {
			return this.frequency;
		}

		/**
		 * Get buffer
		 * 
		 * @return audioBuffer
		 */
		public byte[] getBuffer() {
			return this.audioBuffer;
		}

		/**
		 * Set audioEncoding
		 * 
		 * @param audioEncoding
		 */
		public void setAudioEncoding(int audioEncoding) {
			this.audioEncoding = audioEncoding;
		}

		/**
		 * Get audioEncoding
		 * 
		 * @return audioEncoding
		 */
		public int getAudioEncoding() {
			return this.audioEncoding;
		}

		/**
		 * Set channelConfiguration
		 * 
		 * @param channelConfiguration
		 */
		public void setChannelConfiguration(int channelConfiguration) {
			this.channelConfiguration = channelConfiguration;
		}

		/**
		 * Get channelConfiguration
		 * 
		 * @return channelConfiguration
		 */
		public int getChannelConfiguration() {
			return this.channelConfiguration;
		}

		/**
		 * Set audioSource
		 * 
		 * @param audioSource
		 */
		public void setAudioSource(int audioSource) {
			this.audioSource = audioSource;
		}

		/**
		 * Get audioSource
		 * 
		 * @return audioSource
		 */
		public int getAudioSource() {
			return this.audioSource;
		}

		/**
		 * Set record and wake the thread.
		 * 
		 * @param isRecording
		 */
		public void setRecording(boolean isRecording) {
			// Setting the flag and calling notify under the mutex wakes run() either from its
			// start-up wait or from a paused wait. Clearing the flag ends the record loop after
			// its current pass.
			synchronized (mutex) {
				this.isRecording = isRecording;
				mutex.notify();
			}
			if (this.isRecording) {
				// An append starts from the old duration, which run sets, maybe already.
				if (!isRecordingAtEnd) {
					nbDone = 0;
				}
				// Starting always clears any pause, which also posts what 10 to the handler.
				setPaused(false);
			}
		}

		private volatile boolean isRecordingAtEnd;

		/**
		 * The argument is not read; append mode is always switched on. isRecordingAtEnd must be
		 * set before setRecording wakes run(), which reads it during setup.
		 */
		public void setRecordingAtEnd(boolean isRecording) {
			isRecordingAtEnd = true;
			setRecording(true);
		}

		/**
		 * Set playing and wake the thread.
		 * 
		 * @param isPlaying
		 */
		public void setPlaying(boolean isPlaying) {
			// Clearing the flag ends the playback loop after its current pass. Starting resets the
			// byte count and clears any pause.
			synchronized (mutex) {
				this.isPlaying = isPlaying;
				mutex.notify();
			}
			if (this.isPlaying) {
				nbDone = 0;
				setPaused(false);
			}
		}

		public void setPlayingPosition(long positionInBytes) {
			// Seeking only works during playback. Odd positions are moved up by one, so 1001
			// becomes 1002, keeping the offset on a two-byte boundary.
			if (isPlaying) {
				if (positionInBytes % 2 != 0) {
					positionInBytes += 1;
				}

				switch (file_format) {
				case 1:
					try {
						// A forward WAV seek skips relative to the bytes already played. A
						// backward seek reopens the file and seeks to the offset past the header.
						if (nbDone < positionInBytes) {
							// A forward seek skips ahead relative to nbDone. Going from 1000 to
							// 5000 skips 4000 bytes, while a backward seek reopens the file at
							// header + position.
							rafIn.skipBytes((int) (positionInBytes - nbDone));
							nbDone = positionInBytes;
						} else {
							rafIn.close();
							rafIn = new RandomAccessFile(this.fileName, "r");
							rafIn.seek(iHeaderSize + positionInBytes);
							nbDone = positionInBytes;
						}
					} catch (IOException e) {
						throw new IllegalStateException("File input problem",
								e);
					}
					break;
				case 2:
					if (isDecoderRunning()) {
						// The byte position is passed to LAME as it is. nbDone is rebuilt as the
						// same fraction of the duration: 500000 of 1000000 bytes with 60000 ms
						// gives 30000 ms, which at 44100 Hz stereo 16-bit is 5292000 bytes.
						mp3Lame.Seek(positionInBytes);
						nbDone = getBytesFromTime((long) ((float) positionInBytes
								/ getTotalPlayingByte() * getTotalPlayingTime()));
					}
					break;
				case 3:
					// Vorbis seeks in seconds (the fraction of bytes × ms / 1000, for example
					// 30.0), and nbDone is updated only when Seek returns 0.
					if (isDecoderRunning()
							&& oggVorbisLib
									.Seek(((float) positionInBytes
											/ getTotalPlayingByte() * getTotalPlayingTime()) / 1000.0) == 0) {
						nbDone = getBytesFromTime((long) ((float) positionInBytes
								/ getTotalPlayingByte() * getTotalPlayingTime()));
					}
					break;
				}
			}
		}

		/**
		 * Return isRecording
		 * 
		 * @return isRecording
		 */
		public boolean isRecording() {
			return this.isRecording;
		}

		public boolean isPlaying() {
			return this.isPlaying;
		}

		public boolean isDecoderRunning() {
			return this.isDecoderRunning;
		}

		public boolean isEncoderRunning() {
			return this.isEncoderRunning;
		}

		/**
		 * Set pause and notify the handler.
		 * 
		 * @param isPaused
		 */
		public void setPaused(boolean isPaused) {
			// Sends what 3 or 4 for pausing or resuming playback, and 9 or 10 for recording. With
			// neither flag set, what stays 0. The notify cuts the 100 ms paused wait short.
			synchronized (mutex) {
				this.isPaused = isPaused;
				Message msg = new Message();
				if (isPlaying) {
					if (isPaused) {
						msg.what = 3;
					}
					if (!isPaused) {
						msg.what = 4;
					}
				}
				if (isRecording) {
					if (isPaused) {
						msg.what = 9;
					}
					if (!isPaused) {
						msg.what = 10;
					}
				}
				mHandler.sendMessage(msg);
				mutex.notify();
			}
		}

		/**
		 * Return isPaused
		 * 
		 * @return isPaused
		 */
		public boolean isPaused() {
			return this.isPaused;
		}

		private volatile long lastSentLightVersionLimitation;
		private long nbDone = 0;

		// /////////////////////////
		private Message msg;
		private final Handler mHandler;
		private long lTotalPlayingMsSize;

		public long getTotalPlayingTime() {
			return this.lTotalPlayingMsSize;
		}

		/**
		 * Compute the length of the media in bytes.
		 * 
		 * @return the length of the media in bytes.
		 */
		public long getTotalPlayingByte() {
			// Returns 0 unless playing. WAV reports the data chunk size from its header; MP3 and
			// Ogg report the whole file length, which setPlayingPosition uses as the denominator
			// for fractions.
			long iDataSize = 0;
			if (isPlaying) {
				switch (file_format) {
				case 1:
					try {
						RandomAccessFile f = new RandomAccessFile(fileName, "r");
						// Read the fmt chunk size
						f.seek(0);
						f.seek(16);
						byte[] b = new byte[4];
						f.read(b, 0, 4);
						int sizeExtraFormatByte = AudioConstant.getByteToInt(b) - 16;
						f.seek(0);
						f.seek(40 + sizeExtraFormatByte);
						b = new byte[4];
						f.read(b, 0, 4);
						iDataSize = AudioConstant.getByteToInt(b);
						f.close();
					} catch (IOException e) {
						throw new IllegalStateException(
								"dataOutputStreamInstance.writeByte(curVal)");
					}
					break;
				case 2:
				case 3:
					try {
						RandomAccessFile f = new RandomAccessFile(fileName, "r");
						iDataSize = f.length();
						f.close();
					} catch (IOException e) {
						throw new IllegalStateException(
								"dataOutputStreamInstance.writeByte(curVal)");
					}
					break;
				}
			}
			return iDataSize;
		}

		public long getEllapsedTime() {
			return getTimeFromBytes(nbDone);
		}

		// /////////////////
		private long lastTimeMs = 0;
		private long lastRealTime = 0;

		/**
		 * Bits are divided by the channel count and sample width to get samples per channel, which
		 * are then divided by the whole kHz. 176400 bytes at 44100 Hz stereo 16-bit gives 44100
		 * samples / 44 = 1002 ms, and any rate below 1000 Hz gives 0.
		 */
		private long getTimeFromBytes(long nbBytes) {
			long timeMs = 0;
			long nbSamples = 0;
			long nbBits = nbBytes * 8;
			if (getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_STEREO) {
				nbBits /= 2;
			}
			if (getAudioEncoding() == AudioFormat.ENCODING_PCM_16BIT) {
				nbSamples = nbBits / 16;
			}
			if (getAudioEncoding() == AudioFormat.ENCODING_PCM_8BIT) {
				nbSamples = nbBits / 8;
			}

			if (getFrequency() / 1000 > 0) {
				timeMs = nbSamples / (getFrequency() / 1000);
			}
			// When not paused and the byte-derived time has not moved since the last call, the
			// real time since that call is added, so the display keeps advancing between buffer
			// updates.
			if (!isPaused() && timeMs == lastTimeMs) {
				timeMs += (android.os.SystemClock.elapsedRealtime() - lastRealTime);
			}

			lastRealTime = android.os.SystemClock.elapsedRealtime();
			lastTimeMs = timeMs;
			return timeMs;
		}

		/**
		 * The reverse conversion: bytes = sample bytes × channels × ms × frequency / 1000. For
		 * example, 1000 ms at 44100 Hz stereo 16-bit gives 176400. An encoding other than 8-bit or
		 * 16-bit gives 0.
		 */
		private long getBytesFromTime(long timeMs) {
			int sampleSizeInBytes = 0;
			if (getAudioEncoding() == AudioFormat.ENCODING_PCM_16BIT) {
				sampleSizeInBytes = 2;
			}
			if (getAudioEncoding() == AudioFormat.ENCODING_PCM_8BIT) {
				sampleSizeInBytes = 1;
			}
			if (getChannelConfiguration() == AudioFormat.CHANNEL_CONFIGURATION_STEREO) {
				sampleSizeInBytes *= 2;
			}

			return (long) (sampleSizeInBytes * timeMs * (getFrequency() / 1000.0F));
			// NB_BYTES/(SAMPLE_SIZE*FREQ*CHAN) = TIME
		}

		/**
		 * State for the memory check in both loops: the runtime, the free memory after the last
		 * forced GC, and the number of passes since then.
		 */
		private Runtime r;
		private long lastGc;
		private long cntVerifyGc;
	}

	// //////////////////
	private AudioInstance myAudioInstance;
	private Thread thAudioInstance;

	private BufferEncode myBufferEncode;
	private FinalizeRecord myFinalizeRecord;
	private Thread thFinalizeRecord;
	private Thread thBufferEncode;

	// //////////////////
	// Waits for the queued buffers to be encoded, then stops the recording.
	class FinalizeRecord implements Runnable {
		@Override
		public void run() {
			// Pausing first stops the record loop from pushing more buffers, so the queue only
			// shrinks and the progress below only rises.
			myAudioInstance.setPaused(true);

			int total = myAudioInstance.audioBufferQueue.size();

			iFinalizeProgress = 0;
			// This loop reaches the division only while the queue is non-empty. An empty queue
			// marks the encoder done and interrupts its wait in pop until its thread has ended.
			while (thBufferEncode != null && thBufferEncode.isAlive()) {
				if (myAudioInstance.audioBufferQueue.size() == 0) {
					myBufferEncode.setState(BufferEncode.STATE_DONE);
					thBufferEncode.interrupt();
				} else {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Progress is the share of the starting count already taken from the queue.
					// With 200 at the start and 50 left, it is 100 - 25 = 75, clamped to 1..99 so
					// that 100 stays reserved for the end of run().
					int i = (100 - myAudioInstance.audioBufferQueue.size() * 100
							/ total);
					i = Math.min(Math.max(i, 1), 99);
					iFinalizeProgress = i;
				}
			}
			myBufferEncode = null;

			// Recording is stopped only after the encoder thread ends, so run() closes the file or
			// native encoder after every queued buffer has been stored.
			myAudioInstance.setRecording(false);

			while (thAudioInstance != null && thAudioInstance.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			thAudioInstance = null;
			myAudioInstance = null;
			showNotification();
		}
	};

	// //////////////////
	// Decodes audio into the buffer queue.
	class BufferDecode implements Runnable {
		@Override
		public void run() {
			// buffer transfer will have a high priority.
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// While a session exists, this decodes bufferSize bytes every 20 ms for MP3 or Ogg
			// into the queue, and posts what 5 when the decoder reports end of data.
			while (myAudioInstance != null) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				byte[] d;
				byte[] tempBuffer2;
				int j;
				switch (myAudioInstance.file_format) {
				case 2:
					tempBuffer2 = myAudioInstance.mp3Lame
							.Decode(myAudioInstance.bufferSize);
					d = new byte[myAudioInstance.bufferSize];
					for (j = 0; j < myAudioInstance.bufferSize; j++) {
						d[j] = tempBuffer2[j];
					}
					myAudioInstance.audioBufferQueue.push(d);

					if (myAudioInstance.mp3Lame.DecodeEof() != 0) {
						Message msg = new Message();
						msg.what = 5;
						handler.sendMessage(msg);
					}

					break;
				case 3:
					tempBuffer2 = myAudioInstance.oggVorbisLib
							.Decode(myAudioInstance.bufferSize);
					d = new byte[myAudioInstance.bufferSize];
					for (j = 0; j < myAudioInstance.bufferSize; j++) {
						d[j] = tempBuffer2[j];
					}
					myAudioInstance.audioBufferQueue.push(d);
					if (myAudioInstance.oggVorbisLib.DecodeEof() != 0) {
						Message msg = new Message();
						msg.what = 5;
						handler.sendMessage(msg);
					}
					break;
				}
			}
		}
	}

	// //////////////////
	// Encodes the buffers taken from the queue.
	class BufferEncode implements Runnable {
		/**
		 * Written by FinalizeRecord on another thread and polled by run(). Setting STATE_DONE ends
		 * the loop at its next check.
		 */
		int mState;
		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;

		public void setState(int state) {
			mState = state;
		}

		@Override
		public void run() {
			// buffer transfer will have a high priority.
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			mState = STATE_RUNNING;
			// Each pass sleeps 20 ms and then blocks in pop until a buffer arrives. An interrupt
			// from FinalizeRecord breaks the sleep or the wait in pop, and FinalizeRecord repeats
			// it on each of its passes until this thread has ended.
			while (mState == STATE_RUNNING && myAudioInstance != null) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				byte[] tempBuffer2;
				try {
					tempBuffer2 = myAudioInstance.audioBufferQueue.pop();
					if (tempBuffer2 == null) {
						// Nothing to encode
					} else {
						switch (myAudioInstance.file_format) {
						case 2:
							myAudioInstance.mp3Lame
									.StoreDataEncoder(tempBuffer2);
							break;
						case 3:
							myAudioInstance.oggVorbisLib
									.StoreDataEncoder(tempBuffer2);
							break;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// //////////////////
	// Queue of audio buffers that spills to temporary files when full.
	class BlockingQueue {
		private final LinkedList<byte[]> pushQueue = new LinkedList<byte[]>();
		private final LinkedList<byte[]> popQueue = new LinkedList<byte[]>();
		private final LinkedList<String> fileQueue = new LinkedList<String>();
		/**
		 * Counts all buffers held in memory and in spilled files. FinalizeRecord reads it for
		 * progress.
		 */
		int size = 0;
		/**
		 * Numbers the temp files in order: audio0.tmp, audio1.tmp, and so on in the audio folder.
		 */
		int fIndex = 0;

		/**
		 * 300 applies only until setBufferSize replaces it when run() starts.
		 */
		int maxSize = 300;

		/**
		 * Add o into queue.
		 * 
		 * @param o
		 */
		@SuppressWarnings("unchecked")
		public void push(byte[] o) {
			synchronized (pushQueue) {
				// When more than maxSize buffers sit in memory, the whole push list is serialized
				// to a numbered temp file and cleared. Memory then holds at most maxSize + 1
				// buffers, unless the file cannot be written.
				if (pushQueue.size() > maxSize) {
					// Save the queued buffers to a temporary file
					try {
						String strName = AudioConstant
								.getAudioFolder(AudioServiceLocal.this);
						strName = String.format("%saudio%d.tmp", strName, fIndex);

						ObjectOutputStream output = new ObjectOutputStream(
								new FileOutputStream(strName));
						// The whole list is serialized as one object, and pop reads it back the
						// same way, as a single LinkedList of byte arrays.
						output.writeObject(pushQueue);
						output.close();
						// Queued only once written: a failed spill keeps its buffers in pushQueue.
						fileQueue.add(strName);

						fIndex++;
						pushQueue.clear();
					} catch (IOException e1) {
					}
				}

				pushQueue.add(o);
				size++;
				pushQueue.notify();
			}
		}

		/**
		 * Get the first element of the queue
		 * 
		 * @return byte[]
		 */
		@SuppressWarnings("unchecked")
		public byte[] pop() throws InterruptedException {
			synchronized (pushQueue) {
				if (popQueue.isEmpty()) {
					if (fileQueue.isEmpty()) {
						// Waits in 100 ms steps so that a push's notify, or an interrupt, ends the
						// wait. An interrupt surfaces as InterruptedException to BufferEncode.
						while (pushQueue.isEmpty()) {
							pushQueue.wait(100);
						}
						size--;
						return pushQueue.removeFirst();
					} else {
						// Get from file
						try {
							String strName = fileQueue.removeFirst();
							ObjectInputStream input = new ObjectInputStream(
									new FileInputStream(strName)) {
								@Override
								protected Class<?> resolveClass(
										ObjectStreamClass desc)
										throws IOException,
										ClassNotFoundException {
									// Only LinkedList and byte[] may be resolved from a spill
									// file. Any other class raises an InvalidClassException, which
									// is an IOException and lands in the outer catch.
									String name = desc.getName();
									if (!LinkedList.class.getName().equals(name)
											&& !byte[].class.getName().equals(name)) {
										throw new InvalidClassException(name,
												"Unexpected class in buffer file");
									}
									return super.resolveClass(desc);
								}
							};
							Object o;
							try {
								o = input.readObject();
								LinkedList<byte[]> p = (LinkedList<byte[]>) o;
								while (!p.isEmpty()) {
									popQueue.add(p.removeFirst());
								}
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}

							input.close();
							// The spill file is deleted once its batch has been moved into
							// popQueue.
							new File(strName).delete();

						} catch (IOException e1) {
						}
					}
				}
				size--;
				return popQueue.removeFirst();
			}
		}

		/**
		 * Get size of queue
		 * 
		 * @return int
		 */
		public int size() {
			return size;
		}

		public void setBufferSize(int bufferSize) {
			// Keeps about 2 MB of buffers in memory. For example, 8192-byte buffers give 2000000 /
			// 8192 = 244 before a spill.
			maxSize = 2_000_000 / bufferSize;
		}
	}

	// ///////////////////////////////////////////////
	public class LocalBinder extends Binder {
		/**
		 * A client bound in the same process gets the service object itself and calls its methods
		 * directly.
		 */
		public AudioServiceLocal getService() {
			return AudioServiceLocal.this;
		}
	}

	// ///////////////////////////////////////////////
	// / SERVICE : Methods

	private NotificationManager mNM;
	private Method mStartForeground;
	private Method mStopForeground;
	private static final Class[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		try {
			// Looks the methods up by reflection. If they are found, the compat wrappers call
			// them; if not, the wrappers fall back to setForeground and the notification manager.
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}

		showNotification(R.drawable.bigrecord, R.string.local_service_label,
				R.string.local_service_started);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			// The argument array is a shared field that is refilled on each call.
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (Exception e) {
				Log.w("MyApp", "Unable to invoke startForeground", e);
			}
			return;
		}

		// Fall back on the old API.
		setForeground(true);
		mNM.notify(id, notification);
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (Exception e) {
				Log.w("MyApp", "Unable to invoke stopForeground", e);
			}
			return;
		}

		// Fall back on the old API, cancelling before leaving the
		// foreground state.
		mNM.cancel(id);
		setForeground(false);
	}

	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to restart the service if it is killed while started.
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		// Removes a pending notification refresh so that it cannot post after every notification
		// has been cancelled here.
		handler.removeCallbacks(mCbNotif);
		mNM.cancelAll();
		super.onDestroy();
	}

	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification() {
		// State is checked in order: no session, paused, recording, playing. Paused wins over the
		// other two, and an instance that is neither recording nor playing clears all
		// notifications. With no session, the "started" text follows after REFRESH_NOTIF ms.
		if (myAudioInstance == null) {
			showNotification(R.drawable.stop, R.string.local_service_label,
					R.string.local_service_stopped);

			handler.postDelayed(mCbNotif, REFRESH_NOTIF);
		} else {
			if (myAudioInstance.isPaused()) {
				showNotification(R.drawable.pause,
						R.string.local_service_label,
						R.string.local_service_paused);
			} else {
				if (myAudioInstance.isRecording()) {
					showNotification(R.drawable.record,
							R.string.local_service_label,
							R.string.local_service_recording);
				} else {
					if (myAudioInstance.isPlaying()) {
						showNotification(R.drawable.play,
								R.string.local_service_label,
								R.string.local_service_playing);
					} else {
						mNM.cancelAll();
					}
				}
			}

		}
	}

	private final Runnable mCbNotif = new Runnable() {
		public void run() {
			// Acts only if no session has started during the delay, so it cannot overwrite a newer
			// recording or playing notification.
			if (myAudioInstance == null) {
				showNotification(R.drawable.bigrecord,
						R.string.local_service_label,
						R.string.local_service_started);
			}
		}
	};
	private final Runnable mCbReStart = new Runnable() {
		public void run() {
			// Resumes the session through the same path as the user, which also refreshes the
			// notification.
			setPauseFile(false);
		}
	};

	/**
	 * Use a different icon and text in the notification.
	 */
	private void showNotification(int icon, int label, int desc) {
		// Every status uses id 0, so each new state replaces the last one. The ongoing and
		// no-clear flags keep it from being swiped away, and a tap opens ActivityAudioList.
		CharSequence text = getText(desc);

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(icon, "",
				System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, ActivityAudioList.class), 0);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, getText(label), text,
				contentIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// Send the notification.
		mNM.notify(0, notification);
	}

	/**
	 * Takes ready-made text and a caller-chosen id, so a notice (id 1 from the handler) is shown
	 * beside the status notification rather than replacing it.
	 */
	private void showNotification(int icon, int label, String desc, int iAdviseId) {
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(icon, "",
				System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, ActivityAudioList.class), 0);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, getText(label), desc,
				contentIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// Send the notification.
		mNM.notify(iAdviseId, notification);
	}
}

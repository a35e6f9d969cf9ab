/*
 * Runs a player and recorder screen on top of the bound audio service, using settings passed in
 * the launching intent. A timer on the handler ticks every REFRESH ms: it restarts and rebinds the
 * service if needed, then refreshes the buttons and labels, the time and seek bar, and the
 * drawing. Drawing is done by background threads, one for the signal and one for the spectrum,
 * which send bitmaps back to the same handler. Every service call goes through a wrapper that does
 * nothing, or returns false, 0 or null, until the connection has delivered the service.
 */
package dje073.android.audiorecorder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.AudioServiceLocal;

public class ActivityAudioPlayerRecorder extends Activity 
{
	/**
	 * True while the user drags the seek bar; the timer then shows the dragged position instead of
	 * the playing time, and leaves the bar alone.
	 */
	private boolean sbFileSliding = false;
	/**
	 * Timer period in milliseconds, also used as the first delay after creation and after a seek.
	 */
	private static final int REFRESH = 100;
	private int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private int AUDIO_FREQUENCE = 8000;
	private int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	private int AUDIO_CONF = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	// Draw mode: 11 = signal, 12 = FFT, 13 = signal and FFT
	private int AUDIO_DRAW = 13;
	/**
	 * Passed to each draw thread along with the frequency and format.
	 */
	private int AUDIO_NBPLAGE_FFT = 32;
	private String AUDIO_FILENAME = "test.wav";
	private ImageView ivSIG;
	private ImageButton btnRecord;
	private ImageButton btnPlay;
	private ImageButton btnStop;
	private TextView tvInfo;
	private TextView tvAction;
	private TextView tvTime;
	private SeekBar sbFile;
	/**
	 * Current draw threads; a new one of a kind is started only once the previous one has
	 * finished, so ticks that come while it runs draw nothing new.
	 */
	private Thread thDrawSig = null;
	private Thread thDrawFft = null;
	private AudioServiceLocal remoteService = null;
	private boolean started = false;
	private myServiceConnection conn = null;
	/**
	 * Count of spectrum threads started while playing, written to the log on each tick.
	 */
	private int nbRefresh1 = 0;
	private int nbRefresh2 = 0;

	/**
	 * Full-height bitmap for mode 13, twice the height of each half frame.
	 */
	private Bitmap bmSigFft = null;

	/**
	 * Receives bitmaps from the draw threads. A frame is shown only while AUDIO_DRAW still equals
	 * the message code, so a frame that finishes after the mode changes is dropped. Mode 13 shows
	 * both codes, the signal in the top half of bmSigFft and the spectrum in the bottom half.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (AUDIO_DRAW == 13 && (msg.what == 11 || msg.what == 12))
			{
				Bitmap half = (Bitmap) msg.obj;
				// Sized anew when a frame drawn before the mode changed has another height.
				if (bmSigFft == null || bmSigFft.getHeight() != 2 * half.getHeight())
				{
					bmSigFft = Bitmap.createBitmap(half.getWidth(), 2 * half.getHeight(), Bitmap.Config.RGB_565);
				}
				// The half goes at y 0 for code 11 and at y h for code 12; with h = 160, the
				// signal fills rows 0 to 159 and the spectrum rows 160 to 319.
				new Canvas(bmSigFft).drawBitmap(half, 0, (msg.what - 11) * half.getHeight(), null);
				ivSIG.setImageDrawable(new BitmapDrawable(bmSigFft));
			}
			switch (msg.what) 
			{
				case 11:
					if (AUDIO_DRAW == 11)
					{
        				ivSIG.setImageDrawable(new BitmapDrawable((Bitmap) msg.obj));
					}
					break;
					
				case 12:
					if (AUDIO_DRAW == 12)
					{
        				ivSIG.setImageDrawable(new BitmapDrawable((Bitmap) msg.obj));
					}
					break;
					
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Re-posts itself at the end, so it runs every REFRESH ms until its callbacks are removed.
	 */
	private final Runnable mCbTimer = new Runnable()
	{
		@Override
		public void run() 
		{
			// Restarts or rebinds the service if either was dropped, so the screen recovers
			// without being recreated.
			if (!started)
			{  
				startService();
			}
			if (conn == null)
			{
				bindService();
			}
			// OnUpdateUI must run before OnUpdateTimer, which sets the seek bar progress after
			// OnUpdateUI has reset it to 0.
			OnUpdateUI();
			OnUpdateTimer();
			OnUpdateDraw();
			handler.postDelayed(this, REFRESH);
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityaudioplayerrecorder);

        // Each setting must be present in the extras; a missing int reads as 0.
        Bundle bundle = getIntent().getExtras();
        AUDIO_FILENAME = bundle.getString("filename");
        AUDIO_FORMAT = bundle.getInt("format");
        AUDIO_FREQUENCE = bundle.getInt("frequence");
        AUDIO_SOURCE = bundle.getInt("source");
        AUDIO_CONF = bundle.getInt("conf");
	    AUDIO_DRAW = bundle.getInt("view");
	    AUDIO_NBPLAGE_FFT = bundle.getInt("plagefft");
        
	    // Only asks for the binding here; remoteService is set later in onServiceConnected, so
	    // until then the wrappers are no-ops.
	    startService();
	    bindService();
	    
        btnRecord = (ImageButton) findViewById(R.id.record);
        btnPlay = (ImageButton) findViewById(R.id.play);
        btnStop = (ImageButton) findViewById(R.id.stop);
        tvAction = (TextView) findViewById(R.id.txtAction);
        tvTime = (TextView) findViewById(R.id.txtTime); 
        tvInfo = (TextView) findViewById(R.id.txtFileName);
        sbFile = (SeekBar) findViewById(R.id.sbFile);
        ivSIG = (ImageView) findViewById(R.id.ivSIG);
    
        // Removing first keeps a single timer chain going.
        handler.removeCallbacks(mCbTimer);
        handler.postDelayed(mCbTimer, REFRESH);
      
        ivSIG.setOnClickListener(new View.OnClickListener() 
        {
         	public void onClick(View v) 
         	{
 	         	// Each tap cycles the mode: signal (11) goes to both (13), both goes to spectrum
 	         	// (12), spectrum goes back to signal.
 	         	if (AUDIO_DRAW == 11)
 	           	{
 	         		AUDIO_DRAW = 13;
 	           	}
 	         	else
 	         	if (AUDIO_DRAW == 12)
 	           	{
	           		AUDIO_DRAW = 11;
 	           	}
 	         	else
 	         	if (AUDIO_DRAW == 13)
        	   	{
 	         		AUDIO_DRAW = 12;
        	   	}
         	} 
        });            
    
        sbFile.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
        	public void onStopTrackingTouch(SeekBar seekBar) 
        	{
        		sbFileSliding = false;
        		if (isPlaying())
        		{
        			// Resumes, then seeks to the same share of the file's bytes; with progress 25
        			// of 100 and 160000 bytes, the position is 40000.
        			setPauseFile(false);
            		int timeStamp = (int) (((float) sbFile.getProgress() / 100.0) * getTotalPlayingByte());
            		setPlayingPosition(timeStamp);
        		}
        		// Restarts the timer that onStartTrackingTouch stopped.
        		handler.removeCallbacks(mCbTimer);
        		handler.postDelayed(mCbTimer, REFRESH);
        	}
        	public void onStartTrackingTouch(SeekBar seekBar) 
        	{
        		sbFileSliding = true;
        		if (isPlaying())
        		{
        			// Pauses during the drag and stops the timer, so OnUpdateUI does not reset the
        			// bar under the finger.
        			setPauseFile(true);
        		}
        		handler.removeCallbacks(mCbTimer);
			}
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
        		// Updates the time label as the bar moves, even while the timer is stopped.
        		OnUpdateTimer();
			}
        });
    
        btnRecord.setOnClickListener(new View.OnClickListener() 
        {
         	public void onClick(View v) 
         	{
 	            // The record button starts a recording or, once one is running, toggles its pause.
 	            if (isRecording())
 	           	{
	           		setPauseFile(!isPaused());
 	           	}
	           	else
	           	{
	           		startRecordFile(AUDIO_FILENAME, AUDIO_FREQUENCE, AUDIO_FORMAT, AUDIO_CONF, AUDIO_SOURCE);
	           	}	
 	         }
        });

	    btnPlay.setOnClickListener(new View.OnClickListener() 
	    {
	       	public void onClick(View v) 
	       	{
	           	// Same as the record button but for playing.
	           	if (isPlaying())
	           	{
	           		setPauseFile(!isPaused());
	           	}
	           	else
	           	{
	           		startPlayFile(AUDIO_FILENAME, AUDIO_FREQUENCE, AUDIO_FORMAT, AUDIO_CONF);
	           	}
	       	}
	    });
        
        btnStop.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
            	if (isRecording() || isPlaying())
            	{
	           		stopFile();
            	}
        	}
        });
    }

    /**
     * Puts the buttons into one of three states: recording disables play, playing disables record
     * and shows the seek bar, and idle enables both and clears the labels.
     */
    private void OnUpdateUI()
    {
        if (isRecording())
        {
        	tvInfo.setText(AUDIO_FILENAME);
        	if (isPaused())
        	{
	        	btnRecord.setImageResource(R.drawable.record);
	        	tvAction.setText(getString(R.string.state_pause));
        	}
        	else
        	{
        		btnRecord.setImageResource(R.drawable.pause);
        		tvAction.setText(getString(R.string.state_record));
        	}
        	btnStop.setEnabled(true);
        	btnPlay.setEnabled(false);
        	sbFile.setVisibility(View.INVISIBLE);
        	sbFile.setProgress(0);
        }
        if (isPlaying())
        { 
         	tvInfo.setText(AUDIO_FILENAME);
         	if (isPaused())
         	{
         		btnPlay.setImageResource(R.drawable.play);
	        	tvAction.setText(getString(R.string.state_pause));
         	}
         	else
         	{
         		btnPlay.setImageResource(R.drawable.pause);
	        	tvAction.setText(getString(R.string.state_play));
        	}
        	btnStop.setEnabled(true);
        	btnRecord.setEnabled(false);
        	sbFile.setVisibility(View.VISIBLE);
        	sbFile.setProgress(0);
        }
        if (!isPlaying() && !isRecording())
        { 
        	tvInfo.setText("");
        	tvAction.setText("");
        	btnPlay.setImageResource(R.drawable.play);
        	btnPlay.setEnabled(true);
        	btnRecord.setImageResource(R.drawable.record);
        	btnRecord.setEnabled(true);
        	btnStop.setEnabled(false);
        	sbFile.setVisibility(View.INVISIBLE);
        	sbFile.setProgress(0);
        }       
    }
    
    /**
     * Shows elapsed time while recording or playing, or 0 when idle. While dragging, it shows the
     * dragged share of the total playing time: progress 50 of a 20000 ms file gives 10000 ms.
     */
    private void OnUpdateTimer()
    {
    	long timeStamp = 0;
    	if (isRecording())
    	{
            timeStamp = getEllapsedTime();
    	}
    	if (isPlaying())
    	{
    		if (sbFileSliding == true)
    		{
           		timeStamp = (int) (((float) sbFile.getProgress() / 100.0) * getTotalPlayingTime());
    		}
    		else
            {
        		timeStamp = getEllapsedTime();
    		}
    	}
    	tvTime.setText(AudioConstant.formatMsToTextMs(timeStamp));
    	if (isPlaying() && sbFileSliding == false)
    	{
    		// Progress is the played share out of 100: 5000 ms of 20000 ms gives 25.
    		sbFile.setProgress((int) (((float) getEllapsedTime() / getTotalPlayingTime()) * 100.0f));
    	}
    	// The timer calls this after OnUpdateUI, so these counters go to the log, not over the state
    	// label set there.
    	Log.v("ActivityAudioPlayerRecorder", nbRefresh1 + "/" + nbRefresh2);
	}    
    
    /**
     * Draws into a third of the screen height, half of it each for the signal and the spectrum in
     * mode 13. Without a service buffer, it draws a zero-filled buffer of the minimum record size
     * instead.
     */
    public void OnUpdateDraw()
    {
		Display display = getWindowManager().getDefaultDisplay(); 
		int displayWidth = display.getWidth();
	    // With a 960 pixel high display this gives 320, and 160 in mode 13.
	    int displayHeight = display.getHeight() / 3;
	    if (AUDIO_DRAW == 13)
	    {
	    	displayHeight = displayHeight / 2;
	    }
		byte[] b = getBuffer();
		if (b == null)
		{
			int iSize = AudioRecord.getMinBufferSize(AUDIO_FREQUENCE, AUDIO_CONF, AUDIO_FORMAT);
			b = new byte[iSize];
			for (int i = 0 ; i < iSize ; i++)
			{
				b[i] = 0;
			}
		}
		if (AUDIO_DRAW == 12 || AUDIO_DRAW == 13)
		{
			if (thDrawFft == null || thDrawFft.isAlive() == false)
			{
				// Both threads get the same buffer b taken on this tick.
				RunnableBufferDisplayer bd = new RunnableBufferDisplayer(handler, AUDIO_NBPLAGE_FFT, AUDIO_FREQUENCE, AUDIO_FORMAT, b, displayWidth, displayHeight);
				bd.setDrawFft();
				thDrawFft = new Thread(bd);
				thDrawFft.start();
				if (isPlaying())
				{
					nbRefresh1++;
				}
			}
		}
		if (AUDIO_DRAW == 11 || AUDIO_DRAW == 13)
		{
			if (thDrawSig == null || thDrawSig.isAlive() == false)
			{
				RunnableBufferDisplayer bd = new RunnableBufferDisplayer(handler, AUDIO_NBPLAGE_FFT, AUDIO_FREQUENCE, AUDIO_FORMAT, b, displayWidth, displayHeight);
				bd.setDrawSig();
				thDrawSig = new Thread(bd);
				thDrawSig.start();
			}
		}
	}    
    
    @Override
    protected void onDestroy() 
    {
    	// The timer is removed before unbinding, since a later tick would see conn as null and
    	// bind again.
    	handler.removeCallbacks(mCbTimer);
    	releaseService();
    	super.onDestroy();
    }    

    public boolean isPlaying()
    {
       	return ((conn != null) && (remoteService!=null)) ? remoteService.isPlaying() : false;
    }
    
    public boolean isRecording()
    {
       	return ((conn != null) && (remoteService!=null)) ? remoteService.isRecording() : false;
    }
    
    public void setPlayingPosition(long pos)
    {
       	if ((conn != null) && (remoteService!=null))
       	{
   			remoteService.setPlayingPosition(pos);
       	}
    }
    
    public boolean isPaused()
    {
       	return ((conn != null) && (remoteService!=null)) ? remoteService.isPaused() : false;
    }
    
    public void setPauseFile(boolean b)
    {
       	if ((conn != null) && (remoteService!=null))
       	{
       		remoteService.setPauseFile(b);
       	}
    }
    
	public void stopFile()
	{
		if ((conn != null) && (remoteService!=null))
		{
			remoteService.stopFile();
		}
	}
    
    public long getEllapsedTime()
    {
    	return ((conn != null) && (remoteService!=null)) ? remoteService.getEllapsedTime() : 0;
    }
    
    public long getTotalPlayingByte()
    {
    	return ((conn != null) && (remoteService!=null)) ? remoteService.getTotalPlayingByte() : 0;
    }  

    public long getTotalPlayingTime()
    {
    	return ((conn != null) && (remoteService!=null)) ? remoteService.getTotalPlayingTime() : 0;
    }  
    
    public byte[] getBuffer()
    {
    	return ((conn != null) && (remoteService!=null)) ? remoteService.getBuffer() : null;
    }

    public void startPlayFile(String fileName, int frequency, int audioEncoding, int channelConfiguration)
    {
	   	if ((conn != null) && (remoteService!=null))
	   	{
   			remoteService.startPlayFile(fileName,frequency,audioEncoding,channelConfiguration);
	   	}
    }
    
    public void startRecordFile(String fileName, int frequency, int audioEncoding, int channelConfiguration, int audioSource)
    {
		if ((conn != null) && (remoteService!=null))
		{
			remoteService.startRecordFile(fileName,frequency,audioEncoding,channelConfiguration,audioSource);
		}
    }    
    
    private void startService()
    {
        if (started == true)
        {
           	Toast.makeText(this, getString(R.string.state_service_started), Toast.LENGTH_SHORT).show();
		}
        else
        {
    		startService(new Intent(ActivityAudioPlayerRecorder.this, AudioServiceLocal.class));
    		started = true;
        }
	}
    
    private void bindService()
    {
        if (conn == null)
        {
        	conn = new myServiceConnection();
    		bindService(new Intent(ActivityAudioPlayerRecorder.this, AudioServiceLocal.class), conn, Context.BIND_AUTO_CREATE);
        }
        else
        {
	    	Toast.makeText(this, getString(R.string.state_service_bound), Toast.LENGTH_SHORT).show();
        }
    }
	   
    private void releaseService()
    {
    	if (conn != null)
    	{
	        unbindService(conn);
	        conn = null;
    	}
    	else
    	{
	        Toast.makeText(this, getString(R.string.state_service_not_bound), Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Keeps remoteService in step with the binding; it is null before the connection and after the
     * service goes away.
     */
    class myServiceConnection implements ServiceConnection
    {
		public void onServiceConnected(ComponentName className, IBinder boundService ) 
		{
			remoteService = ((AudioServiceLocal.LocalBinder)boundService).getService();
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			remoteService = null;
		}
    };	
}

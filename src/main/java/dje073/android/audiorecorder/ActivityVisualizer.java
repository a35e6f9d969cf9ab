/*
 * Shows a full-screen TimerDisplayer view with the activityvisualizer layout drawn over it, fed by
 * the bound audio service. A timer on the handler runs every REFRESH ms: it restarts and rebinds
 * the service if needed, then hands the view the latest service buffer and the elapsed time as
 * seconds text. The file name label is set once the service connects and scrolls across the screen
 * in a loop. The service wrappers do nothing, or return false, 0, null or an empty name, until the
 * connection delivers the service.
 */
package dje073.android.audiorecorder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.AudioServiceLocal;

public class ActivityVisualizer extends Activity 
{
	private static final int REFRESH = 100;
	private int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private int AUDIO_FREQUENCE = 8000;
	private int AUDIO_CONF = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private TextView tvFile;
	private TimerDisplayer tDisp = null;
	private AudioServiceLocal remoteService = null;
	private boolean started = false;
	private myServiceConnection conn = null;

	/**
	 * Does nothing beyond the default; it exists to run mCbTimer on the main thread.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
		}
	};

	private final Runnable mCbTimer = new Runnable()
	{
		@Override
		public void run() 
		{
			if (!started)
			{  
				startService();
			}
			if (conn == null)
			{
				bindService();
			}
			// Falls back to a zero-filled buffer before the service has one, so the view still
			// gets a buffer of the minimum record size.
			byte[] b = getBuffer();
			if (b == null)
			{
				int iSize = AudioRecord.getMinBufferSize(AUDIO_FREQUENCE, AUDIO_CONF, AUDIO_FORMAT);
				// getMinBufferSize returns a negative error code when the settings are not
				// supported; 640 bytes is used then.
				if (iSize <= 0)
				{
					iSize = 640;
				}
				b = new byte[iSize];
				for (int i = 0 ; i < iSize ; i++)
				{
					b[i] = 0;
				}
			}
			// Called on every tick, even before the service connects, so the view always has data
			// and a time to draw.
			tDisp.setBuffer(b);
			tDisp.setTimer(AudioConstant.formatMsToTextSec(getEllapsedTime()));
			handler.postDelayed(this, REFRESH);
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The values must be present in the extras; a missing int reads as 0, which then reaches
        // getMinBufferSize and the TimerDisplayer.
        AUDIO_FORMAT = bundle.getInt("format");
        AUDIO_FREQUENCE = bundle.getInt("frequence");
        AUDIO_CONF = bundle.getInt("conf");
        
	    Display display = getWindowManager().getDefaultDisplay(); 
	    // The view is sized to the full display and is told the sample rate.
	    tDisp = new TimerDisplayer(this, display.getWidth(),display.getHeight(),AUDIO_FREQUENCE);
	    setContentView(tDisp);
	    // The layout goes on top of the TimerDisplayer, so its views show over the drawing.
	    View mainscreen = getLayoutInflater().inflate(R.layout.activityvisualizer, null, false);
	    ViewGroup.LayoutParams generalLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    addContentView(mainscreen, generalLayoutParam);     

	    startService();
	    bindService();
	    
        // Looked up after addContentView, because tvFile is in the inflated layout, not the
        // TimerDisplayer.
        tvFile = (TextView) findViewById(R.id.tvFile);
 		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/DIGITALDREAMFATSKEWNARROW.ttf");
 		tvFile.setTypeface(font);
 	    tvFile.setTextColor(Color.GREEN);
        // Moves the label from one of its own widths to the right to one of its widths to the left
        // over 10 seconds at constant speed.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.INFINITE);
        animation.setDuration(10000);
        animation.setInterpolator(new LinearInterpolator());
        tvFile.setAnimation(animation);

        handler.removeCallbacks(mCbTimer);
        handler.postDelayed(mCbTimer, REFRESH);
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

    public String GetFileName()
    {
    	// Keeps only the text after the last slash: "/sdcard/rec/test.wav" gives "test.wav", and a
    	// name with no slash is kept whole, since lastIndexOf returns -1.
    	return ((conn != null) && (remoteService!=null)) ? remoteService.getFileName().substring(remoteService.getFileName().lastIndexOf("/")+1) : "";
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
    		startService(new Intent(ActivityVisualizer.this, AudioServiceLocal.class));
    		started = true;
        }
	}
    
    private void bindService()
    {
        if (conn == null)
        {
        	conn = new myServiceConnection();
    		bindService(new Intent(ActivityVisualizer.this, AudioServiceLocal.class), conn, Context.BIND_AUTO_CREATE);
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
     * Sets remoteService when the binding completes and clears it when the service goes away.
     */
    class myServiceConnection implements ServiceConnection
    {
		public void onServiceConnected(ComponentName className, IBinder boundService ) 
		{
			remoteService = ((AudioServiceLocal.LocalBinder)boundService).getService();
			// The name can only be read once the service is connected, so the label is filled here
			// and not in onCreate.
			tvFile.setText(GetFileName());
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			remoteService = null;
		}
    };	
}

package dje073.android.audiorecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dje073.android.audioservice.AudioConstant;

/**
 * Launcher screen: lists the audio files of the app's folder and opens the player/recorder on a
 * tapped file, or on a new file of the typed name.
 */
public class ActivityAudioList extends Activity 
{
	private EditText edtFileName;
	private ListView lvFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityaudiolist);

        edtFileName = (EditText) findViewById(R.id.edtFileName);
        lvFiles = (ListView) findViewById(R.id.lvFiles);

        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
        	{
        		openPlayerRecorder((String) parent.getItemAtPosition(position));
        	}
        });

        findViewById(R.id.btnOpen).setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		String name = edtFileName.getText().toString().trim();
        		if (name.length() == 0)
        		{
        			Toast.makeText(ActivityAudioList.this, getString(R.string.empty_file_name), Toast.LENGTH_SHORT).show();
        		}
        		else
        		{
        			openPlayerRecorder(name);
        		}
        	}
        });
    }

    /**
     * Lists the folder again each time the screen comes back, so a new recording appears.
     */
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	File folder = new File(AudioConstant.getAudioFolder(this));
    	folder.mkdirs();
    	List<String> names = new ArrayList<String>();
    	String[] files = folder.list();
    	if (files != null)
    	{
    		for (String name : files)
    		{
    			if (name.endsWith(".wav") || name.endsWith(".mp3") || name.endsWith(".ogg"))
    			{
    				names.add(name);
    			}
    		}
    	}
    	Collections.sort(names);
    	lvFiles.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    /**
     * Opens the player/recorder on the file of that name in the app's folder, with the settings
     * that AudioServiceLocal reads from the preference file.
     */
    private void openPlayerRecorder(String name) 
    {
    	SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file), MODE_PRIVATE);
    	Intent intent = new Intent(ActivityAudioList.this, ActivityAudioPlayerRecorder.class);
    	intent.putExtra("filename", AudioConstant.getAudioFolder(this) + name);
    	intent.putExtra("format", settings.getInt("format", AudioFormat.ENCODING_PCM_16BIT));
    	intent.putExtra("frequence", settings.getInt("frequence", 8000));
    	intent.putExtra("conf", settings.getInt("conf", AudioFormat.CHANNEL_CONFIGURATION_MONO));
    	intent.putExtra("source", MediaRecorder.AudioSource.MIC);
    	intent.putExtra("view", 13);
    	intent.putExtra("plagefft", 32);
    	startActivity(intent);
    }
}

/*
 * Plays an alert sound and can vibrate, based on settings given at construction or through
 * Refresh. A single MediaPlayer is reset and reused for each createSoundPlay call. The sound
 * setting is either empty (silent), the marker "##DEFAULT##" (the system notification tone) or a
 * data source path. A negative repeat loops playback, and finalize stops a looping player before
 * it releases it.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

public class SoundManager {

    private SoundPool _soundPool;
    private MediaPlayer _mp;
    private Context _context;
    
    private String _sound;
    private String _vibrate;
    /**
     * Only the sign matters: a negative value loops, and any other value plays once.
     */
    private int _repeat;
    
    public SoundManager(Context context, String sound, String vibrate, int repeat) {
    	_context = context;    	    	    
    	_sound = sound;
    	_vibrate = vibrate;
    	_repeat = repeat;
		
		_mp = new MediaPlayer();
    }
    
    /**
     * Changes only the settings, so a sound already playing continues, and the new values apply on
     * the next createSoundPlay.
     */
    public void Refresh(Context context, String sound, String vibrate, int repeat) {
    	_context = context;
    	_sound = sound;
    	_vibrate = vibrate;
    	_repeat = repeat;    	
    }
    
    protected void finalize() throws Throwable  {
    	super.finalize();    	
    	
    	try {
	    	if (_mp != null) {
	    		// Only looping playback is stopped explicitly; release runs in every case where a
	    		// player exists.
	    		if (_repeat < 0) {
		    		if (_mp.isPlaying())
			    		_mp.stop();
			    	if (_mp.isLooping())
			    		_mp.setLooping(false);
	    		}
	    		
	    		_mp.release();
	    	}
    	}
    	catch (Exception ex) {
    		System.out.println("SoundManager; " + ex.getMessage());
    	}
    }    

    public void createDefaultVibration () {
		try {
			// Any non-empty _vibrate string turns vibration on, its content is not read, and the
			// duration is fixed at 1000 ms.
			if (!TextUtils.isEmpty(_vibrate)) {
				Vibrator vibrator = (Vibrator)_context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(1000);    			
			}
		}
		catch (Exception ex) {
			System.out.println (ex.getMessage());
		}
    }
    
	private void createDefaultSound() {
        try {
        	AudioManager manager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        	manager.setMode (AudioManager.MODE_NORMAL);
        	
        	Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        	
            // MediaPlayer accepts a new data source only in the Idle state, so reset must come
            // first on this reused player.
            _mp.reset();        	
            _mp.setDataSource(_context, ringtoneUri);
            _mp.setLooping (_repeat < 0? true : false);
            _mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // prepare is synchronous, so the caller waits until the source is loaded.
            _mp.prepare();
            _mp.start();            
        } catch (Exception ex) {
            System.out.println(ex.getMessage());            
        }
	}
	
	private void createSound(String sPath) {
		try {
			_mp.reset();			
			_mp.setDataSource(sPath);
			_mp.setLooping (_repeat < 0);
			_mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_mp.prepare();
			_mp.start();
		}
		catch (Exception ex) {
			System.out.println(ex.getMessage());			
		}
		
	}
	
	public void createSoundPlay() {
		try {
			// A null or empty sound does nothing. The exact marker picks the default notification
			// tone, and any other text is passed to setDataSource as a path.
			if (!TextUtils.isEmpty(_sound))
				if (TextUtils.equals("##DEFAULT##", _sound))
					createDefaultSound();
				else
					createSound (_sound);
		}
		catch (Exception ex) {
			System.out.println (ex.getMessage());
		}
	}
}

package com.pelvera.android.framework.graphics;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.pelvera.android.framework.R;

import java.io.File;

//Clase para mostrar videos
public class XoneVideoView extends Activity 
{
	private String path="";
	private VideoView mVideoView;

	@Override
	public void onCreate(Bundle icicle) 
	{
	      super.onCreate(icicle);

	      //**************************
	      //ACQUIRE A REFERENCE TO THE UI ELEMENTS
	      this.setContentView(R.layout.videoview); 

	      this.mVideoView = (VideoView) this.findViewById(R.id.surface_view);

	      // Plays the file named by the "path" extra and closes at once when that file does not
	      // exist.
	      File objFile = new File(getIntent().getStringExtra("path"));
	      if (!objFile.exists()) {
	    	  finish();
	    	  return;
	      }
	      
	      path = objFile.getAbsolutePath();

	      if (TextUtils.isEmpty(path)) {
	    	  finish();
	    	  return;
	      }

	      //**************************
	      //SET THE MEDIA CONTROLLER TO THE VIDEOVIEW
	      if (path == "") 
	      {
	        //Tell the user to provide a media file URL.
	        Toast.makeText(XoneVideoView.this, "Please edit VideoViewDemo Activity, " + "and set path" + " variable to your media file URL/path", Toast.LENGTH_LONG).show();
	      } 
	      else 
	      {
	        // Set the width of the VideoView to fill the parent
	        int iWidth = getResources().getDisplayMetrics().widthPixels - 2;
	        // Fills the screen less two pixels per axis. A 1080 x 1920 display gives 1078 x 1918.
	        int iHeight = getResources().getDisplayMetrics().heightPixels - 2;

	        ViewGroup.LayoutParams layoutParams = this.mVideoView.getLayoutParams();
	        layoutParams.height = iHeight;
	        layoutParams.width = iWidth;
	        this.mVideoView.setLayoutParams(layoutParams);

	        // The path is set before playback starts, and start begins playing without waiting for
	        // the user.
	        mVideoView.setVideoPath(path);  
	        mVideoView.setMediaController(new MediaController(this));
	        mVideoView.requestFocus();
	        mVideoView.start();
	      }
	}
}

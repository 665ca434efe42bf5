/*
 * An activity that shows a message box and reports the pressed button to the XoneGlobalUI object
 * held by the app's data. onCreate reads the options, title, message and sound extras from the
 * starting Intent. It then picks which buttons show and the result code each carries in its tag,
 * and starts sound and vibration on a background thread. onClick writes the tag's number, plus the
 * typed text in input mode, and finishes. onUserLeaveHint reports 0 and finishes. onStop reports 0
 * only when the box is finishing and _isSetValue shows no earlier report.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;

public class XoneMessageBox extends Activity implements View.OnClickListener {
	/**
	 * Options as handled in onCreate: 0 shows the positive button; 1 shows positive and cancel; 3
	 * shows yes, no and cancel; 4 shows yes and no; 5 shows cancel; 10 switches to input mode.
	 */
	private int _options;
	private String _title;
	private String _message;
	private xoneApp _app;
	private Boolean _isSetValue;
	private boolean _input=false;
	private SoundManager _smanager;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagebox);
		if (Build.VERSION.SDK_INT < 10) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
		System.out.println("+++ XoneMessageBox OnCreate");
		_isSetValue = false;
		_app = (xoneApp) getApplication();
		// The flag is cleared in onStop once the box is finishing.
		_app.setMessageBoxCreated(true);
		_options =getIntent().getIntExtra("options", 0);
		_title = getIntent().getStringExtra("title");
		_message = getIntent().getStringExtra("message");
		if (_options==10)
			_input=true;
		else
			_input=false;
		TextView txt = (TextView) findViewById(R.id.mbtitle);
		if (txt != null)
			txt.setText(_title);
		TextView txt1 = (TextView) findViewById(R.id.mbmessage);
		if (txt1 != null)
			txt1.setText(_message);
		Button btPositive = (Button) findViewById(R.id.mbpositive);
		Button btNegative = (Button) findViewById(R.id.mbnegative);
		Button btCancel = (Button) findViewById(R.id.mbcancel);
		btPositive.setOnClickListener(this);
		btNegative.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		if (!_input) {
			if (_options == 0 || _options == 1) {
	
				btPositive.setVisibility(View.VISIBLE);
				btPositive.setText(getString(R.string.aceptar));
				// Tags hold the code onClick reports: "1" positive, "6" yes, "7" no, "2" cancel.
				btPositive.setTag("1");
			}
			if (_options == 3 || _options == 4) {
				btPositive.setVisibility(View.VISIBLE);
				btPositive.setText(getString(R.string.yes));
				btPositive.setTag("6");
			}
			if (_options == 3 || _options == 4) {
				btNegative.setVisibility(View.VISIBLE);
				btNegative.setText(getString(R.string.no));
				btNegative.setTag("7");
			}
	
			if (_options == 1 || _options == 5 || _options == 3) {
				btCancel.setVisibility(View.VISIBLE);
				btCancel.setText(getString(R.string.cancel));
				btCancel.setTag("2");
			}
		} else {
			btPositive.setVisibility(View.VISIBLE);
			btPositive.setText(getString(R.string.aceptar));
			btPositive.setTag("1");
			btCancel.setVisibility(View.VISIBLE);
			btCancel.setText(getString(R.string.cancel));
			btCancel.setTag("2");
			EditText txtinput = (EditText) findViewById(R.id.mbtxtinput);
			if (txtinput!=null)
				txtinput.setVisibility(View.VISIBLE);
		}
		// Repeat defaults to 1 when the extra is absent. Sound and vibration start on a separate
		// thread, so onCreate returns without waiting for them.
		_smanager = new  SoundManager(this,getIntent().getStringExtra("sound"),
				getIntent().getStringExtra("vibrate"),
				getIntent().getIntExtra("repeat", 1));
		new Thread(new Runnable() {
			public void run() {
				_smanager.createSoundPlay();
				_smanager.createDefaultVibration();
			}
		}).start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onDestroy() {
		super.onDestroy();
		System.out.println("+++ XoneMessageBox OnDestroy");
		TextView txt = (TextView) findViewById(R.id.mbtitle);
		if (txt != null)
			txt.setText(null);
		TextView txt1 = (TextView) findViewById(R.id.mbmessage);
		if (txt1 != null)
			txt1.setText(null);
		_app.setMsgIntent(null);
		_smanager=null;
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	protected void onStop() {
		super.onStop();
		try {
			System.out.println("+++ XoneMessageBox OnStop");
			// Only a box that is closing reports. One merely covered (screen off, another
			// activity) stays open and waits for its button.
			if (!isFinishing())
				return;
			// Back or any other finish without a click or leave hint reports button 0. If the cast
			// or lookup throws, the exception is swallowed and setMessageBoxCreated(false) is
			// skipped.
			if (!_isSetValue) {
				// El mensaje ha sido cancelado
				xoneApp app = (xoneApp) getApplication();
				XoneGlobalUI ui = (XoneGlobalUI) app.appData().getUserInterface();
				ui.setMessageBoxButtonClick(0);
			}
			_app.setMessageBoxCreated(false);
		} catch (Exception ex) {
	
		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("+++ XoneMessageBox onNewIntent");
	}
	
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		System.out.println("+++ XoneMessageBox onWindowFocusChanged hasFocus="+String.valueOf(hasFocus));
	}

	protected void onPause() {
		super.onPause();
		System.out.println("+++ XoneMessageBox OnPause");
	}
	
	protected void onPostResume() {
		super.onPostResume();
		System.out.println("+++ XoneMessageBox onPostResume");
	}
	
	protected void onResume() {
		super.onResume();
		System.out.println("+++ XoneMessageBox OnResume");
		// Marks this box as the current foreground activity, undoing the background flag set in
		// onUserLeaveHint.
		_app.setCurrentActivity(this);
		_app.setIsInBackground(false);
	}
	
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		try {
			System.out.println("+++ XoneMessageBox OnUserleaveHint");
			// Leaving reports 0 and sets _isSetValue, so the onStop that follows finish() does not
			// report again. finish() sits outside the try, so it runs even if reporting throws.
			_app.setMsgIntent(null);
			_app.setIsInBackground(true);
			XoneGlobalUI ui = (XoneGlobalUI) ((xoneApp) getApplication()).appData().getUserInterface();
			ui.setMessageBoxButtonClick(0);
			_isSetValue=true;
		} catch (Exception e) {
		}
		finish();
	}

	public void onClick(View v) {
		try {
			System.out.println("+++ XoneMessageBox OnClick");
			_app.setMsgIntent(null);
			// In input mode the typed text is stored before the button code is set.
			if (_input)
				((XoneGlobalUI) ((xoneApp) getApplication()).appData().getUserInterface()).setMessageBoxText(Utils.getValueFromView(findViewById(R.id.mbtxtinput)));
			((XoneGlobalUI) ((xoneApp) getApplication()).appData().getUserInterface()).setMessageBoxButtonClick(Integer.valueOf((String)v.getTag()));
			_isSetValue=true;
		} catch (Exception ex) {
		}
		finish();
	}
}

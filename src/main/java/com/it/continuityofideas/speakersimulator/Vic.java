/*
 * Runs a full-screen, untitled activity showing a FrameAnimationView scaled to the display. The
 * first time the window gains focus, a timer thread starts; it starts the scroll after about three
 * seconds and closes the activity after about five. The back key is ignored, so only the timer
 * ends the activity.
 */
package com.it.continuityofideas.speakersimulator;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class Vic extends Activity {

	FrameAnimationView speakerView;
	private int screenWidth = 0;
	private int screenHeight = 0;
	Handler handler;
	boolean started = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Display display = getWindowManager().getDefaultDisplay();
	
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		FrameLayout layout = new FrameLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(Color.DKGRAY);

		setContentView(layout);

		speakerView = new FrameAnimationView(this);
		speakerView.loadBitmaps(screenWidth,screenHeight);
		layout.addView(speakerView);
		
		// finish is called from the main thread: the timer thread sends message 1, and this
		// Handler, created on the main thread, handles it there.
		handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
            	if(msg.what == 1)
            		finish();
            }
        };
	}

	// Starts the scroll after two seconds and closes the activity after four more
	class CloseTimerThread extends Thread{
		public void run(){
			for(int i=0;i<5;i++){
				try {
					this.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Each pass sleeps first, so i == 2 is reached after three seconds and i == 4
				// after five.
				if(i==2)
					speakerView.startScroll(true);
				
				if(i==4)
					handler.sendEmptyMessage(1);
			}
		}
	}

	
	/**
	 * Left empty so the back key does not close the activity before the timer does.
	 */
	@Override
	public void onBackPressed(){
		
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// The started flag keeps a later regain of focus from starting a second timer.
		if(hasFocus && !started){
			started = true;
			new CloseTimerThread().start();
		}
	}
}

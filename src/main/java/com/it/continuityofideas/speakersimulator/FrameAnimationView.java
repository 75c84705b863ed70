/*
 * Draws three full-screen bitmap layers stacked in order: a fixed base, a middle layer shifted
 * right by offset while animating, and a fixed overlay on top. loadBitmaps must run with the
 * screen size before anything appears, because onDraw draws nothing until all three scaled bitmaps
 * exist. startScroll sets the animating flag and starts a background thread that raises offset one
 * pixel per millisecond sleep. onDraw keeps invalidating itself, so each new offset is picked up
 * without the thread touching the view. offset is volatile because the thread writes it and the UI
 * thread reads it.
 */
package com.it.continuityofideas.speakersimulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class FrameAnimationView extends View{

	private boolean animating =false;
	private volatile int offset = 0;
	private int scrollLimit = 0;
	Bitmap baseBitmap = null;
	Bitmap movingBitmap = null;
	Bitmap overlayBitmap = null;
	Bitmap rawBase = null;
	Bitmap rawMoving = null;
	Bitmap rawOverlay = null;

	public FrameAnimationView(Context context) {
		super(context);
	}

	public void loadBitmaps(int screenWidth, int screenHeight){
		
		// The layer travels one and a half screen widths, for example 360 + 720 = 1080 for a
		// 720-wide screen, so at the end it sits wholly past the right edge.
		scrollLimit = screenWidth/2 + screenWidth;
		
		rawBase = BitmapFactory.decodeResource(getResources(), R.raw.anif);
		// Only the scaled copy is kept; the decoded original is released right after scaling to
		// free its memory.
		baseBitmap = Bitmap.createScaledBitmap(rawBase, screenWidth, screenHeight, true);
		if(rawBase!=null){
			rawBase.recycle();
			rawBase = null;
		}
		
		rawMoving = BitmapFactory.decodeResource(getResources(), R.raw.anib);
		movingBitmap = Bitmap.createScaledBitmap(rawMoving, screenWidth, screenHeight, true);	
		if(rawMoving!=null){
			rawMoving.recycle();
			rawMoving = null;
		}
		
		rawOverlay = BitmapFactory.decodeResource(getResources(), R.raw.aniv);
		overlayBitmap = Bitmap.createScaledBitmap(rawOverlay, screenWidth, screenHeight, true);
		if(rawOverlay!=null){
			rawOverlay.recycle();
			rawOverlay = null;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		if(baseBitmap==null || movingBitmap==null || overlayBitmap==null)
			return;

		Paint paint = new Paint();   
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
			
		canvas.drawBitmap(baseBitmap, 0, 0, paint);

		if(animating)
			canvas.drawBitmap(movingBitmap, offset, 0, paint);

		canvas.drawBitmap(overlayBitmap, 0, 0, paint);


		// Requesting another draw from inside onDraw makes the view redraw continuously, which is
		// how scroll progress becomes visible.
		invalidate();
	}
	
	// Moves the middle layer one pixel per millisecond, from the left edge each time
	class ScrollThread extends Thread{
		public void run(){
			// For scrollLimit 1080, offset takes the values 1 through 1080 and then the thread
			// ends.
			for(int i=0;i<scrollLimit;i++){
				offset = i + 1;
				try {
					this.sleep(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Every call starts another thread, which scrolls the layer again from the left edge; once the
     * threads are done, offset is scrollLimit.
     */
    public void startScroll(boolean animate){
    	animating = animate;
    	new ScrollThread().start();
    }
}

/*
 * Shows one bitmap, chosen by a mode number and scaled to a given size, centred in the view.
 * setMode loads and scales the image, and onDraw centres it and invalidates itself so it keeps
 * redrawing. onDraw does not call the TextView's own drawing, so no text is shown.
 */
package com.it.continuityofideas.speakersimulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

public class ModeImageView extends TextView{

	Bitmap image;
    private int mode;
    
	public ModeImageView(Context context) {
		super(context);
	}
	
	/**
	 * Modes 1, 2 and 3 each select one resource; any other value leaves the previous image, or
	 * null, in which case onDraw draws nothing.
	 */
	public void setMode(int mode,int w, int h){
    	this.mode = mode;
    	if(this.mode ==1){
    		image = BitmapFactory.decodeResource(getResources(), R.raw.kiraout);
    		image = Bitmap.createScaledBitmap(image, w, h, true);
    	}
    	if(this.mode ==2){
    		image = BitmapFactory.decodeResource(getResources(), R.raw.buferout);
    		image = Bitmap.createScaledBitmap(image, w, h, true);
    	}
    	if(this.mode ==3){
    		image = BitmapFactory.decodeResource(getResources(), R.raw.xyiout);
    		image = Bitmap.createScaledBitmap(image, w, h, true);
    	}
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		if(image==null)
			return;
		
        Paint paint = new Paint();   
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        int centerX = getWidth()/2;
        int centerY = getHeight()/2;
        // Centring example: a 400-wide view and a 300-wide image give ax = 200 - 150 = 50; an
        // image larger than the view gets a negative offset and is clipped on both sides.
        int ax = centerX-(image.getWidth()/2);
        int ay = centerY-(image.getHeight()/2); 
        
        canvas.drawBitmap(image, ax, ay, paint);
        
        invalidate();
	}
}

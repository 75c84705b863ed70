/*
 * Draws a background bitmap, two vertical side lines and a polyline of byte samples scaled across
 * the view. setSize must be called before the first draw, because onDraw uses the background
 * bitmap and drawRect without checking them. setSamples stores the array and triggers a redraw;
 * setcol sets the colour used for the next polyline. The paint is shared between draws, so the
 * side lines take whatever colour the previous draw left set.
 */
package com.it.continuityofideas.speakersimulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.View;

public class WaveformView extends View {

	private float[] layoutOffsets = new float[7];
	private float[] anchors = new float[4];
	private byte[] samples = null;
	private Paint paint;
	private Bitmap backgroundBitmap;
    private Rect drawRect; 
    private float[] linePoints = null;
    private int strokeColor;
    
    public WaveformView(Context context){
    	
    	super(context);
    	paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setFilterBitmap(true);
    	paint.setDither(true);
    	paint.setStyle(Style.STROKE);
    	strokeColor = Color.BLUE;
    }
    
    public void setSize(int viewWidth, int viewHeight){
    	backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.raw.durka);
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, viewWidth, viewHeight, false);
        drawRect = new Rect(0,0, viewWidth-(viewWidth/10), viewHeight-(viewHeight/5));
        
        // co-ordinates as percentages from left and top of bitmap resolution
        layoutOffsets[0] = (float)5 * (float)viewWidth/100; 			// X inset of the left line
        // Integer arithmetic, so odd heights round down: 1921 gives 960.
        anchors[0] = viewHeight*50/100;	                                // Y anchor point
        layoutOffsets[1] = (float)93.5 * (float)viewWidth/100;
        anchors[1] = anchors[0];										// Y anchor point
        layoutOffsets[2] = viewWidth*50/100;	                        // X anchor point
        anchors[2] = (float)28.1 * (float)viewHeight/100;
        layoutOffsets[3] = layoutOffsets[2];                            // X anchor point
        anchors[3] = (float)76.5 * (float)viewHeight/100;
        // Side lines run from 10% of the height below the top to 10% above the bottom; for
        // 1080x1920 they sit at x = 54 and x = 1026, from y = 1728 to y = 192.
        layoutOffsets[4] = (float)10 * (float)viewHeight/100;	        // Y offset of the side lines
        layoutOffsets[5] = viewWidth; 									// view width
        layoutOffsets[6] = viewHeight;									// view height
    }
    
	public void setSamples(byte[] samples){
		this.samples = samples;
		this.invalidate();
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
    	// Width is reset to 3 on every draw because the polyline below sets it to 1.
    	paint.setStrokeWidth(3);
    	
    	// left line
    	canvas.drawLine(
    			layoutOffsets[0], 
    			layoutOffsets[6]-layoutOffsets[4], 
    			layoutOffsets[0], 
    			layoutOffsets[4], 
    			paint);
    	
    	// right line
    	canvas.drawLine(
    			layoutOffsets[5]-layoutOffsets[0], 
    			layoutOffsets[6]-layoutOffsets[4], 
    			layoutOffsets[5]-layoutOffsets[0], 
    			layoutOffsets[4], 
    			paint);
    	
    	// draw the samples
    	if(samples==null)
    		return;
    	

        // The cast binds before the multiplication, so the left inset is truncated and then
        // doubled: width 1080 gives 1080 - 108 = 972.
        drawRect.set(0, 0, getWidth()-(int)layoutOffsets[0]*2, getHeight());
        
    	// Sized from the sample array and reused on later draws until the array's length changes.
    	if(linePoints==null || linePoints.length != samples.length*4+1)
        	linePoints = new float[(samples.length)*4+1];

     	// Each segment i takes four floats, the x and y of sample i and of sample i + 1; with n
     	// samples n - 1 segments are filled, and a single sample draws nothing.
     	for(int i=0;i<samples.length-1;i++){
        	// x spacing uses integer division: width 972 and 5 samples put i = 1 at 972 / 4 + 54 =
        	// 297.
        	linePoints[i*4] = (drawRect.width()*(i))/(samples.length-1) + layoutOffsets[0];
        	// Adding 120 and casting to byte wraps sums above 127 to negatives; for height 1920,
        	// sample -120 maps to the centre y = 960, and the scale factor is (1920 / 3) * 2 =
        	// 1280 per 120.
        	linePoints[(i*4)+1] = drawRect.height()/2 + (((byte)(((int)samples[i]+120)) * ((drawRect.height()/3)*2))/120);
        	linePoints[(i*4)+2] = (drawRect.width()*(i+1))/(samples.length-1) + layoutOffsets[0];
        	linePoints[(i*4)+3] = drawRect.height()/2 + (((byte)(((int)samples[i+1]+120)) * ((drawRect.height()/3)*2))/120);
        }  

    	paint.setColor(strokeColor);
    	paint.setStrokeWidth(1);
     	canvas.drawLines(linePoints, paint);
     	super.onDraw(canvas);
    }
    
    /**
     * Modes 1 to 5 each pick a colour; any other value keeps the current one.
     */
    public void setcol(int mode){

    	if(mode==1) strokeColor = Color.RED;
    	if(mode==2) strokeColor = Color.GREEN;
    	if(mode==3) strokeColor = Color.BLUE;
    	if(mode==4) strokeColor = Color.WHITE;
    	if(mode==5) strokeColor = Color.CYAN;
    }
}

/*
 * Draws a grey filled circle over the text's centre that grows outward while fading in and then
 * out, one pulse per startAnimation call. PulseThread steps the shared radius and alpha fields
 * that onDraw paints, and onDraw supplies the centre that the thread sizes each pulse from.
 */
package com.it.continuityofideas.speakersimulator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

public class PulseTextView extends TextView {

	private int centerX;
	private int centerY;

	private int radius = 0;
	private int alpha = 0;
	private int maxRadius = 0;


	public PulseTextView(Context context) {
		super(context);
	}

	/**
	 * Each call starts another thread; the threads take turns, and each pulse starts from a clear
	 * circle.
	 */
	public void startAnimation() {
		new PulseThread().start();
	}
	
	@Override	
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// Recomputed on every draw; PulseThread reads these to pick its largest radius, so a pulse
		// started before the first draw sees 0 and ends at once.
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		
		Paint pen = new Paint();
		pen.setAntiAlias(true);
		pen.setStyle(Paint.Style.FILL);
		pen.setColor(Color.argb(alpha, 150, 150, 150));

		canvas.drawCircle(centerX, centerY, radius, pen);
		invalidate();
	}

	class PulseThread extends Thread {
		@Override
		public void run() {
			synchronized (PulseTextView.this) {
				radius = 0;
				alpha = 0;
				// maxRadius is half the larger view side, so a 600 by 400 view gives 300; alpha
				// then climbs to 150 by step 149, holds at step 150 and falls back to 1.
				if(centerX >= centerY){maxRadius = centerX;}
				if(centerX < centerY){maxRadius = centerY;}
				for(int i=0; i < maxRadius; i++){
					radius++;
					if(i < maxRadius / 2){alpha++;}
					if(i > maxRadius / 2){alpha--;}
					// Delays add up per step: maxRadius 250 sleeps 0.7 ms plus 2 ms, and 150
					// sleeps 5.7 ms.
					if(maxRadius > 500){ try { sleep(0, 400000); } catch (Exception e) { e.printStackTrace(); }}
					if(maxRadius < 500){ try { sleep(0, 700000); } catch (Exception e) { e.printStackTrace(); }}
					if(maxRadius < 300){ try { sleep(2); } catch (Exception e) { e.printStackTrace(); }}
					if(maxRadius < 200){ try { sleep(3); } catch (Exception e) { e.printStackTrace(); }}
				}
				radius = 0;
				maxRadius = 0;
			}
		}
	}
}

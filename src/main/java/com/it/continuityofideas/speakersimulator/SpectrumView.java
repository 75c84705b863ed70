/*
 * Renders a stack of five layered bitmaps picked by mode, and in volume mode enlarges the upper
 * layers by a level taken from two FFT bins and scaled by the music stream volume. configure must
 * come first: it records mode and size and starts BitmapLoaderThread, which sets centerX, centerY
 * and radius and swaps the placeholder bitmaps for scaled resources. setFft stores data and
 * requests a draw, and onDraw draws nothing until an array has arrived. onDraw raises the shared
 * peak, and a background DecayThread, started when decayPending is set, lowers it until the view
 * leaves its window.
 */
package com.it.continuityofideas.speakersimulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.view.View;

/**
 * Draws a stack of five images for the current mode (1, 2 or 3), centred in the view. When
 * useVolume is set, the upper layers grow with the audio level taken from the FFT.
 */
public class SpectrumView extends View {

	private int mode = 1;

	private int width;

	private int height;

	/**
	 * Latest array from setFft, kept by reference and null until the first call. Only indices 2
	 * and 3 are read, so volume mode needs at least four bytes.
	 */
	private byte [] fft;

	float floor = 0.1f;

	int state = 1;

	boolean drawing = false;

	private float level;

	/**
	 * Written by onDraw on the UI thread and by DecayThread, hence volatile. Only onDraw raises it
	 * and only DecayThread lowers it, and both canvas scale steps read it.
	 */
	volatile float peak = 0f;

	/**
	 * Starts true so the first volume-mode draw starts a DecayThread. Every draw that passes the
	 * early returns clears it, and an exiting DecayThread sets it again.
	 */
	boolean decayPending = true;

	/**
	 * True selects the audio-driven branch of onDraw; false draws the fixed side stack instead.
	 */
	private boolean useVolume = true;

	private boolean showSide = true;
	private int sideCenterX = 0;
	/**
	 * Nothing here assigns sideScale, so it stays 0 and the side stack is scaled by a factor of 1.
	 */
	private float sideScale = 0;

	/**
	 * Set only by BitmapLoaderThread, to half the configured width and height; both are 0 until it
	 * runs.
	 */
	private int centerX;
	private int centerY;

	private int initState = 1;

	private int loaded = 1;

	private int spare = 1;

	boolean redrawNeeded = true;

	/**
	 * Stays null if getSystemService throws. The read in onDraw then fails inside its try, and
	 * volumeLevel keeps its last value, 0 at first.
	 */
	AudioManager audioManager;
	private int volumeLevel = 0;

	float minLevel = 0.1f;

	int radius;

	/**
	 * Transparent 100 by 100 placeholders keep the null checks in onDraw passing until
	 * BitmapLoaderThread replaces each reference with a scaled resource.
	 */
	Bitmap kiraOb = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap kiraDif = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap kiraRez = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap kiraDiff = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap kiraRezz = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

	Bitmap bufferOb = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap bufferDif = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap bufferRez = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap bufferDiff = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap bufferRezz = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

	Bitmap xyiOb = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap xyiDif = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap xyiRez = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap xyiDiff = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	Bitmap xyiRezz = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

	public SpectrumView(Context context)
	{
		super(context);
		try {
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		} catch (Exception e) { /* do nothing */ }
		clearFft();
	}

	double energy;

	private void clearFft()
	{
		this.fft = null;
	}

	/**
	 * Only the first call starts the loader. Later calls change mode and size, but the bitmaps
	 * keep the radius computed from the first width and height. sideCenterX is half of newHeight,
	 * so a height of 800 gives 400.
	 */
	public void configure(int newMode, int newWidth, int newHeight)
	{
		mode = newMode;
		width = newWidth;
		height = newHeight;
		sideCenterX = newHeight / 2;
		if (initState == 1)
		new BitmapLoaderThread().start();
		initState = 2;
	}

	public void setFft(byte [] vals)
	{
		fft = vals;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Returns before the flags at the end are reset, so decayPending stays true until a draw
		// with data happens.
		if ( fft == null ) {
			return;
		}

		if(kiraOb == null || kiraDif == null || kiraRez == null || kiraDiff == null) {return;}

		if(kiraRezz == null) {return;}

		Paint pen = new Paint();
		pen.setAntiAlias(true);
		pen.setColor(Color.BLUE);
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeWidth(1f);

		Paint bitmapPen = new Paint();
		bitmapPen.setAntiAlias(true);
		bitmapPen.setFilterBitmap(true);
		bitmapPen.setDither(true);

		if(!useVolume) {

			bitmapPen.setColor(Color.rgb(10, 10, 10));
			// Dark disc of radius centerX/2 about the centre. While centerX is still 0 before
			// loading, its radius is 0.
			canvas.drawCircle(centerX, centerY, centerX/2, bitmapPen);

			if(mode == 1 && showSide == true) {
				canvas.scale(1 + sideScale, 1 + sideScale, sideCenterX, centerY - kiraOb.getHeight() / 2);
				canvas.drawBitmap(kiraOb, (sideCenterX - kiraOb.getWidth()/2), (centerY - kiraOb.getHeight()/2), bitmapPen);
				canvas.drawBitmap(kiraRez, (sideCenterX - kiraRez.getWidth()/2), (centerY - kiraRez.getHeight()/2), bitmapPen);
				// Later layers take their x offset from the Ob bitmap's width. All fifteen bitmaps
				// share one size before loading starts and after it ends, so every layer lands at
				// the same spot.
				canvas.drawBitmap(kiraDif, (sideCenterX - kiraOb.getWidth()/2), (centerY - kiraDif.getHeight()/2), bitmapPen);
				canvas.drawBitmap(kiraRezz, (sideCenterX - kiraOb.getWidth()/2), (centerY - kiraRezz.getHeight()/2), bitmapPen);
				canvas.drawBitmap(kiraDiff, (sideCenterX - kiraOb.getWidth()/2), (centerY - kiraDiff.getHeight()/2), bitmapPen);
			}
			if(mode == 2 && showSide == true)
			{
				canvas.scale(1 + sideScale, 1 + sideScale, sideCenterX, centerY - kiraOb.getHeight() / 2);
				canvas.drawBitmap(bufferOb, (sideCenterX - bufferOb.getWidth()/2), (centerY - bufferOb.getHeight()/2), bitmapPen);
				canvas.drawBitmap(bufferRez, (sideCenterX - bufferRez.getWidth()/2), (centerY - bufferRez.getHeight()/2), bitmapPen);
				canvas.drawBitmap(bufferDif, (sideCenterX - bufferOb.getWidth()/2), (centerY - bufferDif.getHeight()/2), bitmapPen);
				canvas.drawBitmap(bufferRezz, (sideCenterX - bufferOb.getWidth()/2), (centerY - bufferRezz.getHeight()/2), bitmapPen);
				canvas.drawBitmap(bufferDiff, (sideCenterX - bufferOb.getWidth()/2), (centerY - bufferDiff.getHeight()/2), bitmapPen);
			}
			if(mode == 3 && showSide == true)
			{
				canvas.scale(1 + sideScale, 1 + sideScale, sideCenterX, centerY - kiraOb.getHeight() / 2);
				canvas.drawBitmap(xyiOb, (sideCenterX - xyiOb.getWidth()/2), (centerY - xyiOb.getHeight()/2), bitmapPen);
				canvas.drawBitmap(xyiRez, (sideCenterX - xyiRez.getWidth()/2), (centerY - xyiRez.getHeight()/2), bitmapPen);
				canvas.drawBitmap(xyiDif, (sideCenterX - xyiOb.getWidth()/2), (centerY - xyiDif.getHeight()/2), bitmapPen);
				canvas.drawBitmap(xyiRezz, (sideCenterX - xyiOb.getWidth()/2), (centerY - xyiRezz.getHeight()/2), bitmapPen);
				canvas.drawBitmap(xyiDiff, (sideCenterX - xyiOb.getWidth()/2), (centerY - xyiDiff.getHeight()/2), bitmapPen);
			}
		}

		else {

			try {
				// Index of the music stream volume. If the call throws, volumeLevel keeps its
				// previous value.
				volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			} catch (Exception e) { /* do nothing */ }

			// Daemon, so this background loop never keeps the process from exiting.
			if(decayPending){
				Thread t = new DecayThread();
				t.setDaemon(true);
				t.start();
			}

			// Sum of squares of the signed bytes at indices 2 and 3, so between 0 and 32768. For
			// example, 10 and -20 give 100 + 400 = 500, which at volume index 1 yields level 1.0.
			energy =  fft[2] * fft[2] + fft[3] * fft[3];

			// The divisor grows with the volume index, from 500 at 1 to 450000 at 15. Indices 20
			// to 60 in steps of four use the divisor of a quarter of their value, for example 24
			// uses 6's 7000, and 16 shares index 5's 3000. Where an index matches twice, as 8 and
			// 12 do, the later line wins, giving 40000 and 264000. Any other index, including 0,
			// leaves level as it was.
			if(volumeLevel == 1) {level = (float)energy / 500.0f;}
			if(volumeLevel == 2) {level = (float)energy / 800.0f;}
			if(volumeLevel == 3) {level = (float)energy / 1000.0f;}
			if(volumeLevel == 4) {level = (float)energy / 2000.0f;}
			if(volumeLevel == 5 || volumeLevel == 20 || volumeLevel == 16 || volumeLevel == 12 || volumeLevel == 8) {level = (float)energy / 3000.0f;}
			if(volumeLevel == 6 || volumeLevel == 24) {level = (float)energy / 7000.0f;}
			if(volumeLevel == 7 || volumeLevel == 28) {level = (float)energy / 10000.0f;}
			if(volumeLevel == 8 || volumeLevel == 32) {level = (float)energy / 40000.0f;}
			if(volumeLevel == 9 || volumeLevel == 36) {level = (float)energy / 70000.0f;}

			if(volumeLevel == 10 || volumeLevel == 40) {level = (float)energy / 120000.0f;}
			if(volumeLevel == 11 || volumeLevel == 44) {level = (float)energy / 180000.0f;}
			if(volumeLevel == 12 || volumeLevel == 48) {level = (float)energy / 264000.0f;}
			if(volumeLevel == 13 || volumeLevel == 52) {level = (float)energy / 312000.0f;}
			if(volumeLevel == 14 || volumeLevel == 56) {level = (float)energy / 360000.0f;}
			if(volumeLevel == 60 || volumeLevel == 15) {level = (float)energy / 450000.0f;}

			// Level 1.0 becomes 0.5 and is then capped, so the result never exceeds 0.04. Values
			// from 0.001 up to 0.04 pass unchanged.
			if(level > 0.07) { level =  level * 0.5f; }
			if(level > 0.04) { level = 0.04f; }

			// Small values are boosted: 0.00005 becomes 0.00015 and, still under 0.0003, is
			// multiplied again to 0.0009.
			if(level < 0.001) { level = level * 3f; }
			if(level < 0.0003) { level = level * 6f; }

			if(peak < level ) {
				peak = level;
			}

			if(mode == 1 && kiraOb != null && kiraDif != null && kiraRez != null && kiraDiff != null) {
				canvas.drawBitmap(kiraOb, (centerX - kiraOb.getWidth()/2), (centerY - kiraOb.getHeight()/2), bitmapPen);
				canvas.drawBitmap(kiraRez, (centerX - kiraRez.getWidth()/2), (centerY - kiraRez.getHeight()/2), bitmapPen);
				// Canvas scales compound and are not undone in this method. Ob and Rez keep their
				// natural size, Dif and Rezz grow by 1 + peak/0.75, and Diff also by 1 + peak, so
				// peak 0.04 gives factors of about 1.053 and 1.095.
				canvas.scale(1 + ((peak/0.75f)), 1 + ((peak/0.75f)), centerX, (centerY/16) + kiraOb.getHeight()/2);
				canvas.drawBitmap(kiraDif, (centerX - kiraOb.getWidth()/2), (centerY - kiraDif.getHeight()/2), bitmapPen);
				canvas.drawBitmap(kiraRezz, (centerX - kiraOb.getWidth()/2), (centerY - kiraRezz.getHeight()/2), bitmapPen);
				canvas.scale(1 + (peak), 1 + (peak), centerX, (centerY/16) + kiraOb.getHeight()/2);
				canvas.drawBitmap(kiraDiff, (centerX - kiraOb.getWidth()/2), (centerY - kiraDiff.getHeight()/2), bitmapPen);
			}

			if(mode == 2 && bufferOb != null && bufferDif != null && bufferRez != null && bufferDiff != null && bufferRezz != null) {
				canvas.drawBitmap(bufferOb, (centerX - bufferOb.getWidth()/2), (centerY - bufferOb.getHeight()/2), bitmapPen);
				canvas.drawBitmap(bufferRez, (centerX - bufferRez.getWidth()/2), (centerY - bufferRez.getHeight()/2), bitmapPen);
				canvas.scale(1 + ((peak/0.75f)), 1 + ((peak/0.75f)), centerX, (centerY/16) + bufferOb.getHeight()/2);
				canvas.drawBitmap(bufferDif, (centerX - bufferOb.getWidth()/2), (centerY - bufferDif.getHeight()/2), bitmapPen);
				canvas.drawBitmap(bufferRezz, (centerX - bufferOb.getWidth()/2), (centerY - bufferRezz.getHeight()/2), bitmapPen);
				canvas.scale(1 + (peak), 1 + (peak), centerX, (centerY/16) + bufferOb.getHeight()/2);
				canvas.drawBitmap(bufferDiff, (centerX - bufferOb.getWidth()/2), (centerY - bufferDiff.getHeight()/2), bitmapPen);
			}

			if(mode == 3 && xyiOb != null && xyiDif != null && xyiRez != null && xyiDiff != null && xyiRezz != null) {
				canvas.drawBitmap(xyiOb, (centerX - xyiOb.getWidth()/2), (centerY - xyiOb.getHeight()/2), bitmapPen);
				canvas.drawBitmap(xyiRez, (centerX - xyiRez.getWidth()/2), (centerY - xyiRez.getHeight()/2), bitmapPen);
				canvas.scale(1 + ((peak/0.75f)), 1 + ((peak/0.75f)), centerX, (centerY/16) + xyiOb.getHeight()/2);
				canvas.drawBitmap(xyiDif, (centerX - xyiOb.getWidth()/2), (centerY - xyiDif.getHeight()/2), bitmapPen);
				canvas.drawBitmap(xyiRezz, (centerX - xyiOb.getWidth()/2), (centerY - xyiRezz.getHeight()/2), bitmapPen);
				canvas.scale(1 + (peak), 1 + (peak), centerX, (centerY/16) + kiraOb.getHeight()/2);
				canvas.drawBitmap(xyiDiff, (centerX - xyiOb.getWidth()/2), (centerY - xyiDiff.getHeight()/2), bitmapPen);
			}
		}

		// Cleared after each drawn frame. Clearing decayPending keeps later draws from starting a
		// second DecayThread while one runs.
		state = 0;
		redrawNeeded = false;
		drawing = false;
		decayPending = false;

		super.onDraw(canvas);
	}

	/**
	 * Lowers peak by 0.0001 roughly every 0.2 ms while the view is attached to a window. Falling
	 * from the 0.04 maximum takes 400 steps, about 80 ms plus scheduling delay. peak can end
	 * slightly below zero. Once the view is detached the thread ends, and the next draw starts
	 * another.
	 */
	class DecayThread extends Thread {
		@Override
		public void run() {
			while(getWindowToken() != null) {
				if(peak > 0) {
					peak = peak - 0.0001f;
				}
				try { sleep(0, 200000); } catch (Exception e) { /* do nothing */ }
			}
			decayPending = true;
		}
	}

	/**
	 * Started once from configure. It decodes fifteen raw resources one after another and scales
	 * each to a square with sides of radius, so draws during loading can mix placeholder and
	 * loaded sizes.
	 */
	class BitmapLoaderThread extends Thread {
		@Override
		public void run() {

			centerX = width /2;
			centerY = height /2;
			// radius is the shorter view side less a twelfth of it, in integer division, so 1080
			// by 1920 gives 1080 - 90 = 990.
			if(width >= height) {radius = height - (height / 12);}
			if(width < height) {radius = width - (width / 12);}

			kiraOb = BitmapFactory.decodeResource(getResources(), R.raw.kiraob);
			kiraOb = Bitmap.createScaledBitmap(kiraOb, radius, radius, true);
			kiraDif = BitmapFactory.decodeResource(getResources(), R.raw.kiradif);
			kiraDif = Bitmap.createScaledBitmap(kiraDif, radius, radius, true);
			kiraRez = BitmapFactory.decodeResource(getResources(), R.raw.kirarez);
			kiraRez = Bitmap.createScaledBitmap(kiraRez, radius, radius, true);
			kiraDiff = BitmapFactory.decodeResource(getResources(), R.raw.kiradiff);
			kiraDiff = Bitmap.createScaledBitmap(kiraDiff, radius, radius, true);
			kiraRezz = BitmapFactory.decodeResource(getResources(), R.raw.kirarezz);
			kiraRezz = Bitmap.createScaledBitmap(kiraRezz, radius, radius, true);

			bufferOb = BitmapFactory.decodeResource(getResources(), R.raw.buferob);
			bufferOb = Bitmap.createScaledBitmap(bufferOb, radius, radius, true);
			bufferDif = BitmapFactory.decodeResource(getResources(), R.raw.buferdif);
			bufferDif = Bitmap.createScaledBitmap(bufferDif, radius, radius, true);
			bufferRez = BitmapFactory.decodeResource(getResources(), R.raw.buferrez);
			bufferRez = Bitmap.createScaledBitmap(bufferRez, radius, radius, true);
			bufferDiff = BitmapFactory.decodeResource(getResources(), R.raw.buferdiff);
			bufferDiff = Bitmap.createScaledBitmap(bufferDiff, radius, radius, true);
			bufferRezz = BitmapFactory.decodeResource(getResources(), R.raw.buferrezz);
			bufferRezz = Bitmap.createScaledBitmap(bufferRezz, radius, radius, true);

			xyiOb = BitmapFactory.decodeResource(getResources(), R.raw.xyiob);
			xyiOb = Bitmap.createScaledBitmap(xyiOb, radius, radius, true);
			xyiDif = BitmapFactory.decodeResource(getResources(), R.raw.xyidif);
			xyiDif = Bitmap.createScaledBitmap(xyiDif, radius, radius, true);
			xyiRez = BitmapFactory.decodeResource(getResources(), R.raw.xyirez);
			xyiRez = Bitmap.createScaledBitmap(xyiRez, radius, radius, true);
			xyiDiff = BitmapFactory.decodeResource(getResources(), R.raw.xyidiff);
			xyiDiff = Bitmap.createScaledBitmap(xyiDiff, radius, radius, true);
			xyiRezz = BitmapFactory.decodeResource(getResources(), R.raw.xyirezz);
			xyiRezz = Bitmap.createScaledBitmap(xyiRezz, radius, radius, true);

			loaded = 1;

		}
	}
}

package dje073.android.audiorecorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Message;

import dje073.android.audioservice.AudioConstant;

public class RunnableBufferDisplayer implements Runnable {

	
	// paterns
	private boolean bDrawSig = true;
	private boolean bDrawFft = false;
	
	// colors
	private final int	AXE_COLOR = 0xFF909090;
	private final int	BACK_COLOR = 0xFF000000;
	private final int	SIG_GRADIENT1_COLOR = 0xFF00FF00;
	
	// handler
	private final Handler mHandler;
	private Message msg;
	
	// The buffer to display
	private byte[] bBuffer;
	// The size, the number of samples
	private long size, nbSamples;
	
	// the sampling frequency
	private int freq;
	// the number of frequency bands of the fft pattern
	private int nbPlagesFft;
	// the resolution, 8 or 16 bits
	private int formatBit;
	// the amplitude
	private int amplitude;
	
	// bitmap dimensions
	private float width, height;
	// margin size
	private float leftMargin, rightMargin, topMargin, bottomMargin;
	
	// reflexions
	private Paint paintReflect;
	private LinearGradient shader1,shader2;
	
	// init paramters
	public RunnableBufferDisplayer(Handler handler, int nbPlagesFft, int freq, int format, byte[] buffer, int bitmapWidth, int bitmapHeight) {
		mHandler = handler;
		bBuffer = buffer.clone();
		size = bBuffer.length;
		formatBit = format;
		this.freq = freq;
		this.nbPlagesFft = nbPlagesFft;
		this.width = bitmapWidth;
		this.height = bitmapHeight;
		// Only 16-bit PCM (two bytes per sample) is handled here. It sets nbSamples and the
		// full-scale amplitude that absoluteSigY divides by.
		if (formatBit == AudioFormat.ENCODING_PCM_16BIT){
			nbSamples = size/2;
			amplitude = Short.MAX_VALUE;
		}
		// Marges
		rightMargin = bitmapWidth*8/100;
		leftMargin = bitmapWidth*5/100;//marge entre le bord gauche de l'ecran et le debut du signal
		// topMargin is always 0. bottomMargin keeps 30 px under the band for the time labels.
		topMargin = 0*height/70;
		bottomMargin = topMargin + 30;
		
		// Dégradé
		paintReflect= new Paint();
		// shader1 fades from opaque at the zero line to alpha 0 at half the positive amplitude,
		// and shader2 mirrors it downward. Both read amplitude and the margins, so they must be
		// built after those are set.
		shader1 = new LinearGradient(0, absoluteSigY(0), 0, absoluteSigY(amplitude/2), 0xFFFFFFFF, 0x00000FFF, Shader.TileMode.CLAMP);
		shader2 = new LinearGradient(0, absoluteSigY(0), 0, absoluteSigY(-amplitude/2), 0xFFFFFFFF, 0x00000FFF, Shader.TileMode.CLAMP);
		
	}
	
	// display fft pattern
	public void setDrawFft(){
		// The two patterns are exclusive, so setting one clears the other.
		bDrawFft = true;
		bDrawSig = !bDrawFft;
	}
	
	// display signal pattern
	public void setDrawSig(){
		bDrawSig = true;
		bDrawFft = !bDrawSig;
	}
	
	/**
	 * run draws the selected pattern and sends it: the signal with what = 11, the spectrum with
	 * what = 12.
	 */
	@Override
	public void run() {
		// signal patern
		if (bDrawSig){
			Bitmap bitmapBuffer = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.RGB_565);
			Canvas canvasSignal = new Canvas(bitmapBuffer);
			
			
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(BACK_COLOR);
			canvasSignal.drawRect(0, 0, width, height, paint);
			
			int j=0;
			
			if (formatBit == AudioFormat.ENCODING_PCM_16BIT) {
				// Signal data in 16 bit format
				short sBuffer[] = samples16();
				
				// drawing
				paint.setColor(SIG_GRADIENT1_COLOR);
				// Each sample joins the next, so n samples give n-1 segments.
				for (j = 0; j < nbSamples-1; j++) {
					canvasSignal.drawLine(absoluteSigX(j), absoluteSigY(sBuffer[j]), absoluteSigX(j+1), absoluteSigY(sBuffer[j+1]), paint);
				}

			} 
			
			// Axe du temps
			paint.setTextSize(15);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(AXE_COLOR);
			// The time axis is value 0, the vertical centre of the band.
			canvasSignal.drawLine(absoluteSigX(0), absoluteSigY(0), absoluteSigX((int)nbSamples), absoluteSigY(0),paint);
			
			// Five ticks at quarter steps of the buffer, each labelled in ms. At 8000 Hz with 320
			// samples, i=80 gives 80*1000/8000 = 10 ms. A label at -0.1 amplitude sits under the
			// axis because y is inverted.
			for(int i=0 ; i<=nbSamples ; i+= nbSamples/4) {
				canvasSignal.drawText((int)(i*(1000.0/freq))+"", absoluteSigX(i), absoluteSigY((int)(-0.1*amplitude)),paint);
				canvasSignal.drawLine(absoluteSigX(i), absoluteSigY((int)(0.03*amplitude)), absoluteSigX(i), absoluteSigY((int)(-0.03*amplitude)),paint);
			}
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(15);
			// The unit sits a quarter of the right margin past the axis end.
			canvasSignal.drawText("ms", absoluteSigX((int)nbSamples)+ rightMargin/4,absoluteSigY(0), paint);
			
			
			// pinceaux pour reflechir
			paintReflect.setShader(shader1);
			// DST_IN keeps the pixels already drawn, scaled by the gradient's alpha, so the curve
			// fades away from the axis. The waveform, axis and labels must be drawn before these
			// masks.
			paintReflect.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.DST_IN));
			canvasSignal.drawRect(0, absoluteSigY(0), width, absoluteSigY(amplitude/2), paintReflect);
			paintReflect.setShader(shader2);
			paintReflect.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.DST_IN));
			// Below -amplitude/2, CLAMP holds the alpha 0 end colour down to the bottom edge, so
			// the labels under the axis are faded too.
			canvasSignal.drawRect(0, absoluteSigY(0), width, height, paintReflect);
			
			msg = new Message();
			// The receiving handler tells this bitmap apart by what = 11, so both sides must
			// change together.
			msg.what = 11;
			msg.obj = bitmapBuffer;
			// Nothing draws on bitmapBuffer after sending, because the receiver owns it from here
			// on.
			mHandler.sendMessage(msg);
			
			// desallocation
			msg = null;
			
		}// end sig

		// fft patern
		if (bDrawFft){
			Bitmap bitmapBuffer = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.RGB_565);
			Canvas canvasFft = new Canvas(bitmapBuffer);

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(BACK_COLOR);
			canvasFft.drawRect(0, 0, width, height, paint);

			if (formatBit == AudioFormat.ENCODING_PCM_16BIT) {
				int n = (int)nbSamples;
				short sBuffer[] = samples16();

				// A plain DFT, as the sample count is not always a power of two. Bin k is at
				// k*freq/n Hz, so bins 0 to n/2 span 0 to freq/2 Hz.
				double cos[] = new double[n];
				double sin[] = new double[n];
				for (int j = 0; j < n; j++) {
					cos[j] = Math.cos(2*Math.PI*j/n);
					sin[j] = Math.sin(2*Math.PI*j/n);
				}
				// Each band keeps the magnitude of its strongest bin, in sample units.
				float plages[] = new float[nbPlagesFft];
				for (int k = 0; k <= n/2; k++) {
					double re = 0, im = 0;
					for (int j = 0, angle = 0; j < n; j++, angle = (angle + k) % n) {
						re += sBuffer[j]*cos[angle];
						im -= sBuffer[j]*sin[angle];
					}
					int plage = Math.min(k*2*nbPlagesFft/n, nbPlagesFft-1);
					plages[plage] = Math.max(plages[plage], (float)(Math.hypot(re, im)*2/n));
				}

				// drawing, one bar per band with a pixel gap on each side
				paint.setColor(SIG_GRADIENT1_COLOR);
				for (int i = 0; i < nbPlagesFft; i++) {
					canvasFft.drawRect(absoluteFftX(i)+1, absoluteFftY(plages[i]), absoluteFftX(i+1)-1, absoluteFftY(0), paint);
				}
			}

			// Axe des frequences
			paint.setTextSize(15);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(AXE_COLOR);
			canvasFft.drawLine(absoluteFftX(0), absoluteFftY(0), absoluteFftX(nbPlagesFft), absoluteFftY(0), paint);
			// Five ticks at quarter steps of 0 to freq/2, each labelled in Hz under the axis.
			for (int i = 0; i <= 4; i++) {
				float x = absoluteFftX(nbPlagesFft*i/4.0f);
				canvasFft.drawText((int)(i*freq/8.0)+"", x, absoluteFftY(0)+20, paint);
				canvasFft.drawLine(x, absoluteFftY(0)-3, x, absoluteFftY(0)+3, paint);
			}
			paint.setTextAlign(Paint.Align.LEFT);
			canvasFft.drawText("Hz", absoluteFftX(nbPlagesFft)+ rightMargin/4, absoluteFftY(0), paint);

			msg = new Message();
			// The receiving handler tells this bitmap apart by what = 12.
			msg.what = 12;
			msg.obj = bitmapBuffer;
			// Nothing draws on bitmapBuffer after sending.
			mHandler.sendMessage(msg);

			// desallocation
			msg = null;
		}// end fft
	}

	/**
	 * Converts the buffer into 16 bit format.
	 */
	private short[] samples16() {
		short sBuffer[] = new short[(int)nbSamples];
		for (int j = 0; j < size-1; j+=2) {
			// Bytes j and j+1 form little-endian sample j/2, and the size-1 bound drops a
			// trailing odd byte. For example, 640 bytes give 320 samples.
			sBuffer[j/2] = AudioConstant.littleEndianBytes2Short(bBuffer[j], bBuffer[j+1]);
		}
		return sBuffer;
	}

	/**
	 * The x of the left edge of band i, between the same margins as the signal.
	 */
	private float absoluteFftX(float i) {
		return leftMargin + i/nbPlagesFft*(width - leftMargin - rightMargin);
	}

	/**
	 * The y of magnitude v, from the axis above the bottom margin up to the top margin at full
	 * amplitude.
	 */
	private float absoluteFftY(float v) {
		return height - bottomMargin - Math.min(v/amplitude, 1)*(height - topMargin - bottomMargin);
	}
	
	
	/**
	 * retourne la comp x en absolue
	 * le début du signal commence après un petit marge à gauche
	 * équivalent à (i/nb echantillons)*(largeur de la courbe)
	 * @param i
	 * @return
	 */
	private float absoluteSigX(float i) {
		//  nbSamples  --------> (width - leftMargin - rightMargin)
		//  i          --------> x
		return leftMargin + i/nbSamples*(width - leftMargin - rightMargin);
	}

	/**
	 * retourne la comp y en absolue
	 * le zéro se trouve après un petit marge en haut
	 * équivalent à topMargin + i/amplitude *(moins la hauteur du signal à cause des axes) + demi-hauteur du signal pour mettre le point de départ en principal
	 * @param i
	 * @return
	 */
	private float absoluteSigY(float i) {
		//  amplitude  --------> (height - topMargin - bottomMargin)
		//  i          --------> y
		return topMargin 
						 + i*-1.0f/amplitude*((height - topMargin - bottomMargin)) + 
						 (height - topMargin - bottomMargin)/2.0f;
	}
	
	
	/**************************************/
    /*  fonction qui produit une reflection */
    /*  Retourne l'image converti          */
    /*  La hauteur est multiplié par 1.5   */
    /***************************************/
    Bitmap reflect(final Bitmap bitmap){
            // on flip l'image
            final Matrix matrix = new Matrix();

            // Only the lower half of the source is mirrored, and the result is 1.5 times as tall.
            // A 40 px source gives 60 px, with the 20 px mirror drawn from y 44, so its last 4
            // rows fall outside.
            matrix.preScale(1, -1);
            final Bitmap reflectionImage = Bitmap.createBitmap(bitmap, 0,
                            bitmap.getHeight() / 2, bitmap.getWidth(),
                            bitmap.getHeight() / 2, matrix, false);

            // creation d'une nouvelle image 1.5 fois plus haute que l'originale
            final Bitmap bitmapWithReflection = Bitmap.createBitmap(
                            bitmap.getWidth(), (bitmap.getHeight() + bitmap.getHeight() / 2),
                            Bitmap.Config.ARGB_8888);

            // creation de la surface
            final Canvas canvasReflect = new Canvas(bitmapWithReflection);
            // dessin de l'image initiale
            canvasReflect.drawBitmap(bitmap, 0, 0, null);

            // dessin du carré noir a la place du trait horizontal
            Paint defaultPaint = new Paint();
            // A default Paint fills this 4 px band in black, between the image and its mirror.
            canvasReflect.drawRect(0, bitmap.getHeight(), bitmap.getWidth(),
                            bitmap.getHeight() + 4, defaultPaint);

            // on dessine l'image flipée
            canvasReflect.drawBitmap(reflectionImage, 0, bitmap.getHeight() + 4, null);

            // on cree le nouveau pinceau
            Paint paintReflect = new Paint();
            // on cree le nouveau degradé Shader
            final LinearGradient shader = new LinearGradient(0, bitmap.getHeight(),
                            0, bitmapWithReflection.getHeight() + 4, 0xb0ffffff,
                            0x00ffffff, Shader.TileMode.CLAMP);

            // mise en place du Shader
            paintReflect.setShader(shader);
            // mode de mixage
            paintReflect.setXfermode(new PorterDuffXfermode(
                            PorterDuff.Mode.DST_IN));

            // on dessine le carré sur la surface de la reflexion
            canvasReflect
                            .drawRect(0, bitmap.getHeight(), bitmap.getWidth(),
                                            bitmapWithReflection.getHeight() + 4, paintReflect);

            // The caller gets a new ARGB_8888 bitmap, and the input is only read.
            return bitmapWithReflection;
    }
}

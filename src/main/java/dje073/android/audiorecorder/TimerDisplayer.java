package dje073.android.audiorecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import dje073.android.audioservice.AudioConstant;

/**
 * 
 * Composant personnalisé Thread + Dessin
 * Affiche le signal audio en temps réel
 *
 */
public class TimerDisplayer extends SurfaceView implements SurfaceHolder.Callback {
	
	class thDisp extends Thread {
		
		// Si vrai, l'animation commence
		private volatile boolean mRun = false;
		// Surface
		private SurfaceHolder mSurfaceHolder;
		// Temps à afficher
		private String mTimer = "00:00:00";
		/**
		 * Starts empty so the first frame never matches mTimer and builds the timer bitmap before
		 * the cached one is used.
		 */
		private String mLastTimer = "";
		
		// Buffer audio
		private byte[] bBuffer;
		
		// Bitmap time
		private Bitmap oldBitmapTimer;
		
		public thDisp(SurfaceHolder holder, Context context, Handler handler) {
			mSurfaceHolder = holder;
			// reflexion
			paintReflect = new Paint();
			// absoluteSigY reads the view's height, amplitude and margins, so this thread must be
			// built after those are set. The view's constructor creates it last.
			shader1 = new LinearGradient(0, absoluteSigY(0), 0, absoluteSigY(amplitude/2), 0xFFFFFFFF, 0x00000FFF, Shader.TileMode.CLAMP);
			shader2 = new LinearGradient(0, absoluteSigY(0), 0, absoluteSigY(-amplitude/2), 0xFFFFFFFF, 0x00000FFF, Shader.TileMode.CLAMP);
		}

		/**
		 * Définir le thread en pause si b est faux, 
		 * @param b
		 */
		public void setRunning(boolean b) {
			// false makes run return after its current frame.
			mRun = b;
		}
		/**
		 * Définir le temps
		 * @param sTimer
		 */
		public void setTimer(String sTimer) {
			// The drawing compares this string with the last drawn one and rebuilds the digit
			// bitmap only when it differs.
			mTimer = sTimer;
		}
		
		/**
		 * Définir le buffer
		 * @param buffer
		 */
		public void setBuffer(byte[] buffer) {
			// the buffer
			bBuffer = buffer.clone();
		}
		
		public void run() {
            // The target is 60 frames a second. FPSTimer either sleeps to pace the loop or signals
            // to skip a frame.
            final int FPS=60;
            int fps = 0; // frames per second
            long cur = System.currentTimeMillis();
            boolean isdraw = true;

            FPSTimer timer = new FPSTimer(FPS);
            
			while (mRun) {
				Canvas c = null;
				// When the timer reported lateness, this pass skips drawing and only advances the
				// timer so the loop can catch up.
				if(isdraw){
	                try {
	                    c = mSurfaceHolder.lockCanvas(null);
	                    synchronized (mSurfaceHolder) {
	                        doDraw(c);
	                    }
	                } finally {
	                    // do this in a finally so that if an exception is thrown
	                    // during the above, we don't leave the Surface in an
	                    // inconsistent state
	                	fps++;
	                    if (c != null) {
	                        // The canvas is posted only when lockCanvas returned one.
	                        mSurfaceHolder.unlockCanvasAndPost(c);
	                    }
	                }
				}
                isdraw = timer.elapsed();

                long now = System.currentTimeMillis();
                // Logs the measured rate about once a second. For example, 59 frames over 1002 ms
                // logs about 58.9.
                if(now-cur > 1000){
                    Log.d("KZK", "FPS=" + ((1000*fps) / ((double)(now-cur))));
                    cur = now;
                    fps = 0;
                }
			}
		}// end run
		
		/**
		 * Dessiner
		 * @param canvas
		 */
		protected void doDraw(Canvas canvas) {
			// Paint
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFF000000);
			// The whole surface is cleared each frame, since lockCanvas content is not kept
			// between frames.
			canvas.drawARGB(255, 0, 0, 0);
			
			// Bitmaps
			Bitmap bitmapBuffer = Bitmap.createBitmap((int)width, (int)height/3, Bitmap.Config.ARGB_8888);
			// The signal band is the top third of the surface, and absoluteSigY scales to height/3
			// to match.
			Canvas canvasSignal = new Canvas(bitmapBuffer);
			canvasSignal.drawARGB(255, 0, 0, 0);
			
			// Boucle
			int j=0;
			
			// drawing the signal not already defined
			byte[] b = bBuffer;
			// Before the first setBuffer, a flat line is drawn from 640 zero bytes, which is 320
			// samples.
			if (b == null){
				b = new byte[640];
				for(j=0 ; j<b.length ; j++) b[j]=0;
			}
			
			// 16 bit
			// Signal data in 16 bit format
			nbSamples = b.length/2;
			short sBuffer[] = new short[(int)nbSamples];
			// Converts the buffer into 16 bit format
			for (j = 0; j < b.length-1; j+=2) {
				sBuffer[j/2] = AudioConstant.littleEndianBytes2Short(b[j], b[j+1]);
			}
			
			// drawing
			paint.setColor(SIG_GRADIENT1_COLOR);
			for (j = 0; j < nbSamples-1; j++) {
				canvasSignal.drawLine(absoluteSigX(j), absoluteSigY(sBuffer[j]), absoluteSigX(j+1), absoluteSigY(sBuffer[j+1]), paint);
			}
			sBuffer = null;
			
			//////////////
			// Axe du temps
			paint.setTextSize(15);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(AXE_COLOR);
			canvasSignal.drawLine(absoluteSigX(0), absoluteSigY(0), absoluteSigX((int)nbSamples), absoluteSigY(0),paint);
			
			// The labels use the view's frequence. For 320 samples at 44100 Hz the step is 80,
			// giving labels 0, 1, 3, 5, 7 ms.
			for(int i=0 ; i<=nbSamples ; i+= nbSamples/4) {
				canvasSignal.drawText((int)(i*(1000.0/frequence))+"", absoluteSigX(i), absoluteSigY((int)(-0.1*amplitude)),paint);
				canvasSignal.drawLine(absoluteSigX(i), absoluteSigY((int)(0.03*amplitude)), absoluteSigX(i), absoluteSigY((int)(-0.03*amplitude)),paint);
			}
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(15);
			canvasSignal.drawText("ms", absoluteSigX((int)nbSamples)+ rightMargin/4,absoluteSigY(0), paint);
			///////////////
			
			// pinceaux pour reflechir
			paintReflect.setShader(shader1);
			paintReflect.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.DST_IN));
			canvasSignal.drawRect(0, absoluteSigY(0), width, absoluteSigY(amplitude/2), paintReflect);
			paintReflect.setShader(shader2);
			paintReflect.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.DST_IN));
			canvasSignal.drawRect(0, absoluteSigY(0), width, height/3, paintReflect);
			
			canvas.drawBitmap(bitmapBuffer, 0, 0, null);
			
			// dessiner le temps, as one reading of mTimer that setTimer cannot change midway
			String timer = mTimer;
			if(!timer.equalsIgnoreCase(mLastTimer)){
				// dessiner le chrono
				Bitmap bitmapTimer = Bitmap.createBitmap(digit[0].getWidth()*timer.length(), digit[0].getHeight(), Bitmap.Config.ARGB_8888);
				// Every character cell is digit[0]'s width and height, so all digit images and bs
				// must share that size. "00:00:00" gives 8 cells.
				Canvas c = new Canvas(bitmapTimer);
				//  fond vert
				c.drawColor(SIG_GRADIENT1_COLOR);
				// image chiffre
				for(int l=0 ; l<timer.length() ; l++) {
					// Characters other than digits and ':' leave their cell green.
					switch (timer.charAt(l)) {
						case '0' : 
						case '1' : 
						case '2' : 
						case '3' : 
						case '4' : 
						case '5' : 
						case '6' : 
						case '7' : 
						case '8' : 
						case '9' : 	
							// Subtracting '0' maps '0'..'9' to indexes 0..9.
							c.drawBitmap(digit[timer.charAt(l)-'0'], digit[0].getWidth()*l, 0, null); 
							break;
						case ':' : 	
							c.drawBitmap(bs, digit[0].getWidth()*l, 0, null); 
							break;
						default : 
							break;
					}
				}
				Bitmap bitmapWithReflection = reflect(bitmapTimer);		
				
				// Redimension
				int oldWidth = bitmapWithReflection.getWidth();
				int oldHeight = bitmapWithReflection.getHeight();
				int newWidth = (int)width;
				// The timer scales uniformly to the full view width: 320x60 on a 480 px view
				// becomes 480x90.
				int newHeight = (int) (oldHeight * ((float) newWidth / oldWidth));
				float scaleWidth = ((float) newWidth) / oldWidth;
				float scaleHeight = ((float) newHeight) / oldHeight;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap resizedBitmapTimer = Bitmap.createBitmap(bitmapWithReflection, 0, 0, oldWidth, oldHeight, matrix, true);
				
				// The bitmap's bottom sits a third of its own height above the surface bottom. At
				// 90 px it is drawn at height - 120.
				canvas.drawBitmap(resizedBitmapTimer, 0, 
						height - (resizedBitmapTimer.getHeight()+resizedBitmapTimer.getHeight()/3),  null);
				
				// This cache is redrawn while the text is unchanged, because the surface is
				// cleared every frame.
				oldBitmapTimer = Bitmap.createBitmap(resizedBitmapTimer);
				
				// mLastTimer is set only after the cache exists, so the else branch always has
				// oldBitmapTimer.
				mLastTimer = timer;
			} else {
				canvas.drawBitmap(oldBitmapTimer, 0, 
						height - (oldBitmapTimer.getHeight()+oldBitmapTimer.getHeight()/3),  null);
			}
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
			//  amplitude ---------> (height/3 - topMargin - bottomMargin)
			//  i         ---------> y
			return topMargin 
							 + i*-1.0f/amplitude*((height/3 - topMargin - bottomMargin)) + 
							 (height/3 - topMargin - bottomMargin)/2.0f;
		}
		
		
        /**************************************/
        /*  fonction qui produit une reflection */
        /*  Retourne l'image converti          */
        /*  La hauteur est multiplié par 1.5   */
        /***************************************/
        Bitmap reflect(final Bitmap bitmap){
                // on flip l'image
                final Matrix matrix = new Matrix();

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

                return bitmapWithReflection;
        }
	}
	
	
	class FPSTimer
	{
	    /**
	     * Remet le timer à zéro
	     */
	    public void reset(){
	        // At 60 fps one frame lasts about 0.0167 s.
	        mSecPerFrame = 1.0 / mFPS;
	        mCur = System.currentTimeMillis();
	        mSecTiming = 0;
	    }
	 
	    /**
	     * Initialise le timer
	     * @param fps fps
	     */
	    public FPSTimer(int fps){
	        mFPS = fps;
	        reset();
	    }
	 
	    /**
	     * Attend jusqu'à la prochaine image, ou indique qu'une image doit être sautée en cas de retard
	     * @return vrai si l'image doit être dessinée, faux pour la sauter
	     */
	    public boolean elapsed(){
	        boolean ret = true;
	        long next = System.currentTimeMillis();
	        long passage_time = next - mCur;
	        mCur = next;
	        // mSecTiming is lateness in seconds, so a positive value means behind schedule.
	        mSecTiming += passage_time / 1000.0;
	        mSecTiming -= mSecPerFrame;
	 
	        if(mSecTiming > 0){
	            // Up to one frame late, the next draw is skipped. More than a frame late, the
	            // timer resets and draws, dropping the backlog instead of skipping many frames.
	            if(mSecTiming <= mSecPerFrame){
	                ret = false;
	            }else{
	                reset();
	            }
	        }else{
	            try {
	                // When early, it sleeps the remaining time: 0.010 s ahead sleeps 10 ms. An
	                // interrupt only ends the wait early.
	                Thread.sleep((long)((-mSecTiming)*1000));
	            } catch (InterruptedException e) {}
	        }
	 
	        return ret;
	    }
	 
	    private int mFPS;
	 
	    private long mCur;
	    private double mSecPerFrame;
	    private double mSecTiming;
	}
	/////////////////////////////////////////////////////////////////////

	// Thread defined for the animation
	private thDisp mThread = null;
	// Amplitude of the signal
	private int amplitude = Short.MAX_VALUE;

	// Colors
	private final int	AXE_COLOR = 0xFF909090;
	private final int	SIG_GRADIENT1_COLOR = 0xFF00FF00;
	
	// The number of sampling
	private int nbSamples;
	// Dimensions 
	private int width, height;
	// The sampling frequency
	private int frequence;
	
	// Margins
	private float rightMargin, leftMargin, topMargin, bottomMargin;
	
	// Bitmap for time digits
	private Bitmap[] digit;
	// Bitmap for the separator
	private Bitmap bs;
	
	// reflexions
	private Paint paintReflect;
	private LinearGradient shader1,shader2;

	/**
	 * Constructeur de TimerDisplayer
	 * @param context
	 * @param iWidth Largeur
	 * @param iHeigth Hauteur
	 * @param iFreq Fréquence d'échantillonage
	 */
	public TimerDisplayer(Context context, int iWidth, int iHeigth, int iFreq) {
		super(context);
		// Initialisation des variables locales
		SurfaceHolder holder = getHolder();
		// Etre notifié lorsque le Surface change
		holder.addCallback(this);
		// Drawing uses these constructor sizes, and surfaceChanged does not update them.
		width = iWidth;
		height = iHeigth;
		frequence = iFreq;
		// Marges
		rightMargin = 10;//marge droite
		leftMargin = 10;//marge entre le bord gauche de l'ecran et le debut du signal
		topMargin = 0*height/70;
		bottomMargin = topMargin + 30;
		
		// Get bitmaps of digits
		digit = new Bitmap[10];
		// doDraw indexes these images by digit value, so digit[n] must show n.
		digit[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.digit0);
		digit[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.digit1);
		digit[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.digit2);
		digit[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.digit3);
		digit[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.digit4);
		digit[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.digit5);
		digit[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.digit6);
		digit[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.digit7);
		digit[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.digit8);
		digit[9] = BitmapFactory.decodeResource(context.getResources(), R.drawable.digit9);
		bs = BitmapFactory.decodeResource(context.getResources(), R.drawable.digitsep);

		// Construction du thread d'animation
		mThread = new thDisp(holder, context, new Handler());
	}

	/**
	 * Définir le buffer
	 * @param b
	 */
	public void setBuffer(byte[] b) {
		// The thread clones the array, so later writes by the caller don't reach the drawing.
		mThread.setBuffer(b);
	}
	
	/**
	 * Définir le temps
	 * @param sTimer
	 */
	public void setTimer(String sTimer) {
		mThread.setTimer(sTimer);
	}
	
	/**
	 * Retourne le thread
	 * @return
	 */
	public thDisp getThread() {
		return mThread;
	}

	/**
	 * Changement de la surface
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Surface créée : démarrage du thread
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// A thread that ended with an earlier surface cannot start again, so a new one replaces it.
		if (mThread.getState() == Thread.State.TERMINATED) {
			mThread = new thDisp(holder, getContext(), new Handler());
		}
		mThread.setRunning(true);
		// start runs only while the thread is not alive, so a second surface creation does not
		// start it twice.
		if (!mThread.isAlive()){
			mThread.start();
		}
	}

	/**
	 *  Surface détruite : arrêt du thread
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Tant que vrai...
		boolean retry = true;
		// The loop is stopped first, then the thread is joined so it finishes before the surface
		// goes away. Interrupts are swallowed and the join is retried.
		mThread.setRunning(false);
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
}

/*
 * Runs a solitaire table inside an Android View with seven columns, four foundations, a face-down
 * stock and a face-up waste pile. newGame lays out the table from the screen size that
 * onSizeChanged stores, builds 52 cards and deals them at random. Touch events grab the card under
 * the finger on down, drag it on move, and on up either play it through the acceptCarteMove rules
 * or animate it back to where it was. After each move the code checks for a win, turns up exposed
 * column cards and may start an auto-finish chain. Piles, cards and layout live in static fields,
 * so every instance shares them, while the animation runs on a Timer whose ticks are posted to the
 * UI thread.
 */
package com.ng.solitaire.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ng.solitaire.Classes.Card;
import com.ng.solitaire.Classes.Game;
import com.ng.solitaire.R;
import com.ng.solitaire.SolitaireConstants;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class GameView extends View implements SolitaireConstants {

	/**
	 * Log tag for this view's messages.
	 */
	static final String TAG = "TableView";
	/**
	 * Holds (0, 0, w, h) from onSizeChanged. newGame and makeRadGrad take the whole layout from
	 * it, so it must be set before the first deal.
	 */
	private static Rect mScreenSize = new Rect();
	/**
	 * Card size at the origin; newGame sets its width and height and passes them to every Card and
	 * pile.
	 */
	private static Rect mRectTailleCarte = new Rect();
	/**
	 * Horizontal gap unit between piles, worked out in newGame as the leftover width divided by
	 * 14.
	 */
	private static int mCarteCap;
	/**
	 * Offset of the touch point inside the grabbed card, kept so the card does not jump to the
	 * finger while dragged.
	 */
	private static int CarteXCap, CarteYCap;
	/**
	 * Static copies of the context and of this view, set in the constructor; newGame redraws
	 * through mView.
	 */
	private static Context mContext;
	private static View mView;
    /**
     * Radial gradient background at screen size, rebuilt by makeRadGrad and drawn under the piles.
     */
    Bitmap bitmapBackgroundRadient;
    private static Bitmap fondScaled;
	/**
	 * Stock (face down) and waste (face up). They stay null until the first deal, and
	 * onSizeChanged reads a null stock as "no game yet".
	 */
	private static Game mPiocheDos, mPiocheFace;
	/**
	 * The seven columns, in left-to-right order.
	 */
	private static ArrayList<Game> mSourceJeux = new ArrayList<Game>();
	/**
	 * The four foundations; testSiFini counts their cards.
	 */
	private static ArrayList<Game> mTargetJeux = new ArrayList<Game>();
	/**
	 * Working deck: newGame fills it with 52 cards and then empties it by dealing.
	 */
	private static ArrayList<Card> mCartes = new ArrayList<Card>();
	/**
	 * Set by testSiFini once the foundations hold 52 cards; onDraw then shows the win text. Only
	 * newGame clears it.
	 */
	private static boolean isFini = false;
	/**
	 * Card grabbed by the current touch, or null when the touch found none.
	 */
	private static Card mActiveCarte;
	private Paint mCanvasPaint;
	private Paint mfondPaint;
	/**
	 * While a card is dragged, onDraw paints mCacheBitmap, a snapshot of the table without that
	 * card, instead of redrawing every pile.
	 */
	private static boolean mUseCache = false;
	private static Bitmap mCacheBitmap;
	private static int hauteurPub;
	private int hPub = inDip(50);
	Paint paintRadGrad = new Paint();
	/**
	 * Paint for the win text, sized 40dp with the asset font.
	 */
	private Paint paintTextFini;

	/**
	 * step is the pixel distance per tick along the longer axis. nSmooth is the tick count of the
	 * current move and nI the ticks done so far.
	 */
	int step = 15, nSmooth, nI;
	/**
	 * Animation state, written by startTimerMove and read by its tick task.
	 */
	Card mCarteEnMouvement;
	TimerTask taskMove;
	Timer timerMove;
	/**
	 * Positions are doubles so fractional per-tick steps add up without rounding drift.
	 */
	double xActuel, yActuel, xI, yI;
	int xTo, yTo;
	/**
	 * True when the move only returns a card to its old place, false when it lands the card on
	 * jeuTo.
	 */
	boolean goToInitPos = false;
	
	/**
	 * Stores the context and this view in the static fields before init, since init reads
	 * mContext.
	 */
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mView = this;
		init();
	}

	/**
	 * Builds the paints once per instance. The font is loaded from the app's assets.
	 */
	public void init() {
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(),"fonts/actionj.ttf");

		mCanvasPaint = new Paint();
		// Opaque fill painted under the gradient; it is also the gradient's outer colour in
		// makeRadGrad.
		mCanvasPaint.setColor(0xFF006000);
		mCanvasPaint.setAntiAlias(false);
		mCanvasPaint.setFilterBitmap(false);

		mfondPaint = new Paint();
		mfondPaint.setDither(true);
		mCanvasPaint.setFilterBitmap(true);

		paintTextFini = new Paint();
		paintTextFini.setAntiAlias(true);
		paintTextFini.setTextSize(inDip(40));
		paintTextFini.setTypeface(tf);
		paintTextFini.setColor(0xffffffff);
		hauteurPub = hPub;		
	}

	/**
	 * Starts a new deal: stops any animation, clears every pile and the win flag, then sizes the
	 * cards and piles from mScreenSize.
	 */
	public void newGame() {
		stopTimerMove();
		isFini = false;
		mCartes.clear();
		mSourceJeux.clear();
		mTargetJeux.clear();
		mPiocheDos = null;
		mPiocheFace = null;
		int largeurEcran = mScreenSize.right;
		int hauteurEcran = mScreenSize.bottom;
		Bitmap fond = BitmapFactory.decodeResource(mContext.getResources(), R.raw.fondp);
		fondScaled = Bitmap.createScaledBitmap(fond, largeurEcran, hauteurEcran, true);
		// Cards share 90% of the screen width over seven columns.
		int largeurCarteEcran = largeurEcran - largeurEcran/10;
		int largeurCarte = largeurCarteEcran / 7;		
		int hauteurCarte = 0;
		// shrink the card until five card heights fit on the screen
		do{
			// The loop shrinks the width at least once, even when the first size already fits. For
			// a 1080x1920 screen: 972/7 = 138, then 137 gives a height of (int)(137*1.46) = 200,
			// and 5*200 = 1000 fits 1920, so the card is 137x200.
			largeurCarte--;
			hauteurCarte = (int)(largeurCarte * 1.46);
			}while( (5 * hauteurCarte) > hauteurEcran);
		mRectTailleCarte.set(0, 0, largeurCarte, hauteurCarte);
		Log.e(TAG, "Carte size:" + mRectTailleCarte.toString());
		// With 1080 wide and 137 per card: (1080 - 959)/14 = 8 px per gap unit.
		mCarteCap = (largeurEcran - (7*largeurCarte)) /14;
		int yHaut = 0;
		// Columns start one card height plus 5 px below the top row.
		int yJeux = yHaut + mRectTailleCarte.height() + 5;
		// All 52 cards are built here, values 1 to 13 for each of the four suits. Their order does
		// not matter, because dealing takes a random index each time.
		mCartes.add(new Card(1, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle1));
		mCartes.add(new Card(2, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle2));
		mCartes.add(new Card(3, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle3));
		mCartes.add(new Card(4, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle4));
		mCartes.add(new Card(5, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle5));
		mCartes.add(new Card(6, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle6));
		mCartes.add(new Card(7, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle7));
		mCartes.add(new Card(8, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle8));
		mCartes.add(new Card(9, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle9));
		mCartes.add(new Card(10, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle10));
		mCartes.add(new Card(11, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle11));
		mCartes.add(new Card(12, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle12));
		mCartes.add(new Card(13, Card.CarteFamille.Treffle, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.treffle13));
		mCartes.add(new Card(1, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau1));
		mCartes.add(new Card(2, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau2));
		mCartes.add(new Card(3, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau3));
		mCartes.add(new Card(4, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau4));
		mCartes.add(new Card(5, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau5));
		mCartes.add(new Card(6, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau6));
		mCartes.add(new Card(7, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau7));
		mCartes.add(new Card(8, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau8));
		mCartes.add(new Card(9, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau9));
		mCartes.add(new Card(10, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau10));
		mCartes.add(new Card(11, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau11));
		mCartes.add(new Card(12, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau12));
		mCartes.add(new Card(13, Card.CarteFamille.Carreau, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.carreau13));
		mCartes.add(new Card(1, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur1));
		mCartes.add(new Card(2, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur2));		
		mCartes.add(new Card(3, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur3));
		mCartes.add(new Card(4, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur4));
		mCartes.add(new Card(5, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur5));
		mCartes.add(new Card(6, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur6));
		mCartes.add(new Card(7, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur7));
		mCartes.add(new Card(8, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur8));
		mCartes.add(new Card(9, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur9));
		mCartes.add(new Card(10, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur10));
		mCartes.add(new Card(11, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur11));
		mCartes.add(new Card(12, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur12));
		mCartes.add(new Card(13, Card.CarteFamille.Coeur, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.coeur13));
		mCartes.add(new Card(1, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique1));
		mCartes.add(new Card(2, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique2));
		mCartes.add(new Card(3, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique3));
		mCartes.add(new Card(4, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique4));
		mCartes.add(new Card(5, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique5));
		mCartes.add(new Card(6, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique6));
		mCartes.add(new Card(7, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique7));
		mCartes.add(new Card(8, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique8));
		mCartes.add(new Card(9, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique9));
		mCartes.add(new Card(10, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique10));
		mCartes.add(new Card(11, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique11));
		mCartes.add(new Card(12, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique12));
		mCartes.add(new Card(13, Card.CarteFamille.Pique, 0, mContext.getResources(), 0, 0, mRectTailleCarte.width(), mRectTailleCarte.height(), R.raw.pique13));
		Random rand = new Random();
		// The lists were cleared above, so this branch runs on each call.
		if (null == mSourceJeux || mSourceJeux.size() == 0) {
			int indexCarte;
			Card carte = null;						
			// Column i sits at x = 4*cap + i*(width + cap) and gets i + 1 random cards; with cap 8
			// and width 137, column 0 is at 32 and column 1 at 177. After each loop, carte is the
			// last card dealt to that column, and that card gets mTurned.
			mSourceJeux.add(new Game(
					Game.JeuType.ERangeBas,mCarteCap * 4 + mRectTailleCarte.width() * 0, 
					yJeux, 
					mRectTailleCarte.width(), 
					mRectTailleCarte.height()));
			// The loop runs at least once, so carte is not null when mTurned is set below.
			for (indexCarte = 0; indexCarte < 1; indexCarte++) {
				carte = mCartes.remove(rand.nextInt(mCartes.size()));
				mSourceJeux.get(mSourceJeux.size() - 1).addCarte(carte, false);
			}
			carte.mTurned = true;
			mSourceJeux.add(new Game(
					Game.JeuType.ERangeBas,mCarteCap * 4 + mRectTailleCarte.width() * 1 + (mCarteCap * 1), 					
					yJeux,
					mRectTailleCarte.width(), 
					mRectTailleCarte.height()));
			for (indexCarte = 0; indexCarte < 2; indexCarte++) {
				carte = mCartes.remove(rand.nextInt(mCartes.size()));
				mSourceJeux.get(mSourceJeux.size() - 1).addCarte(carte, false);
			}
			carte.mTurned = true;
			mSourceJeux.add(new Game(
					Game.JeuType.ERangeBas,mCarteCap * 4 + mRectTailleCarte.width() * 2 + (mCarteCap * 2), 					
					yJeux,
					mRectTailleCarte.width(), 
					mRectTailleCarte.height()));
			for (indexCarte = 0; indexCarte < 3; indexCarte++) {
				carte = mCartes.remove(rand.nextInt(mCartes.size()));
				mSourceJeux.get(mSourceJeux.size() - 1).addCarte(carte, false);
			}
			carte.mTurned = true;
			mSourceJeux.add(new Game(
					Game.JeuType.ERangeBas,mCarteCap * 4 + mRectTailleCarte.width() * 3 + (mCarteCap * 3),
					yJeux, 
					mRectTailleCarte.width(), 
					mRectTailleCarte.height()));
			for (indexCarte = 0; indexCarte < 4; indexCarte++) {
				carte = mCartes.remove(rand.nextInt(mCartes.size()));
				mSourceJeux.get(mSourceJeux.size() - 1).addCarte(carte, false);
			}
			carte.mTurned = true;
			mSourceJeux.add(new Game(
					Game.JeuType.ERangeBas,mCarteCap * 4 + mRectTailleCarte.width() * 4 + (mCarteCap * 4), 				
					yJeux,
					mRectTailleCarte.width(), 
					mRectTailleCarte.height()));
			for (indexCarte = 0; indexCarte < 5; indexCarte++) {
				carte = mCartes.remove(rand.nextInt(mCartes.size()));
				mSourceJeux.get(mSourceJeux.size() - 1).addCarte(carte, false);
			}
			carte.mTurned = true;
			mSourceJeux.add(new Game(
					Game.JeuType.ERangeBas,mCarteCap * 4 + mRectTailleCarte.width() * 5 + (mCarteCap * 5), 				
					yJeux,
					mRectTailleCarte.width(), 
					mRectTailleCarte.height()));
			for (indexCarte = 0; indexCarte < 6; indexCarte++) {
				carte = mCartes.remove(rand.nextInt(mCartes.size()));
				mSourceJeux.get(mSourceJeux.size() - 1).addCarte(carte, false);
			}
			carte.mTurned = true;
			mSourceJeux.add(new Game(
					Game.JeuType.ERangeBas,mCarteCap * 4 + mRectTailleCarte.width() * 6 + (mCarteCap * 6), 			
					yJeux, 
					mRectTailleCarte.width(), 
					mRectTailleCarte.height()));

			for (indexCarte = 0; indexCarte < 7; indexCarte++) {
				carte = mCartes.remove(rand.nextInt(mCartes.size()));
				mSourceJeux.get(mSourceJeux.size() - 1).addCarte(carte, false);					
			}
			carte.mTurned = true;


			// Foundation i is at (7+i)*cap + (3+i)*width, which equals the x of column 3+i, so the
			// foundations line up over columns 3 to 6.
			mTargetJeux.add(new Game(
					Game.JeuType.EQuatreCasesHaut,mCarteCap * 7 + mRectTailleCarte.width() * 3,
					yHaut,
					mRectTailleCarte.width(), 
					mRectTailleCarte.height()));
			mTargetJeux.add(new Game(
					Game.JeuType.EQuatreCasesHaut,mCarteCap * 8 + mRectTailleCarte.width() * 4,
					yHaut, 
					mRectTailleCarte.width(), 
					mRectTailleCarte.height()));
			mTargetJeux.add(new Game(
					Game.JeuType.EQuatreCasesHaut,mCarteCap * 9 + mRectTailleCarte.width() * 5,
					yHaut, 
					mRectTailleCarte.width(), 
					mRectTailleCarte.height()));
			mTargetJeux.add(new Game(
					Game.JeuType.EQuatreCasesHaut,mCarteCap * 10 + mRectTailleCarte.width() * 6,
					yHaut, 
					mRectTailleCarte.width(), 
					mRectTailleCarte.height()));

			// The stock lines up over column 0 (x = 4*cap) and the waste over column 1 (5*cap +
			// width).
			mPiocheDos = new Game(
					Game.JeuType.EPiocheDos,
					mCarteCap * 4,
					yHaut,
					mRectTailleCarte.width(), 
					mRectTailleCarte.height());

			// The 24 cards left after the 28 dealt to the columns go to the stock in random order.
			while (!mCartes.isEmpty()) {
				Card c = mCartes.remove(rand.nextInt(mCartes.size()));
				mPiocheDos.addCarte(c, true);
			}
			mPiocheFace = new Game(
					Game.JeuType.EPiocheFace,
					mCarteCap * 5 + mRectTailleCarte.width() * 1,
					yHaut,
					mRectTailleCarte.width(), 
					mRectTailleCarte.height());
		}
		// Rebuilds the background for the current size and asks for a redraw.
		makeRadGrad();
		mView.invalidate();
	}

	/**
	 * Paints the background bitmap: a gradient centred on the screen with radius equal to the
	 * screen width, going from green at the centre to the fill colour at the edge. CLAMP keeps the
	 * outer colour past that radius.
	 */
	private void makeRadGrad() {
			RadialGradient radGrad = new RadialGradient(mScreenSize.width()/2,mScreenSize.height()/2,
					mScreenSize.width(),Color.GREEN,0xFF006000, Shader.TileMode.CLAMP);
			paintRadGrad.setDither(true);
			paintRadGrad.setShader(radGrad);
			bitmapBackgroundRadient = Bitmap.createBitmap(mScreenSize.width(), mScreenSize.height(),Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapBackgroundRadient);
			canvas.drawCircle(mScreenSize.width()/2, mScreenSize.height()/2, mScreenSize.width(), paintRadGrad);	
	}
	/**
	 * Records the new size and rebuilds the gradient. A deal happens only when none exists yet, so
	 * a later resize keeps the current piles at their old sizes and positions.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d(TAG, "onSizeChanged largeurEcran:" + w + " hauteurEcran:" + h);

		mScreenSize.set(0, 0, w, h);
		makeRadGrad();
		if (mPiocheDos == null)
			newGame();
	}

	/**
	 * Switching on requires a non-null mActiveCarte. The card is made invisible while the drawing
	 * cache is built and captured, so the snapshot shows the table without it. Calling again with
	 * the current state makes no change.
	 */
	private void enableCache(boolean state) {
		if (state && mUseCache != state) {
			mActiveCarte.setVisible(false);
			this.setDrawingCacheEnabled(true);
			mCacheBitmap = Bitmap.createBitmap(this.getDrawingCache());
			mActiveCarte.setVisible(true);
		} else if (!state && mUseCache != state) {
			this.setDrawingCacheEnabled(false);
			mCacheBitmap = null;
		}
		mUseCache = state;
	}

	/**
	 * Either paints the snapshot or repaints everything: fill, gradient, columns, foundations,
	 * stock, then waste. The active card is drawn last in both cases, so it stays on top while
	 * dragged.
	 */
	@Override
	public void onDraw(Canvas canvas) {

		if (mUseCache){
			canvas.drawBitmap(mCacheBitmap, 0, 0, null);
		} else {
			mCanvasPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(mScreenSize, mCanvasPaint);
			canvas.drawBitmap(bitmapBackgroundRadient, mScreenSize, mScreenSize, null);
			for (Game c : mSourceJeux) {
				c.doDraw(canvas);
			}
			for (Game c : mTargetJeux) {
				c.doDraw(canvas);
			}
			mPiocheDos.doDraw(canvas);
			mPiocheFace.doDraw(canvas);
		}
		if (null != mActiveCarte) {
			mActiveCarte.doDraw(canvas);
		}

		// The text is centred horizontally and its baseline sits 20dp above the vertical middle.
		if (isFini == true) {
			float larg = paintTextFini.measureText("BRAVO !");
			canvas.drawText("BRAVO !",
							mScreenSize.right/2 - larg/2, 
							mScreenSize.bottom/2 - inDip(20),
							paintTextFini);
		}
	}

	/**
	 * Down picks a card, move drags it, and up settles the move. Every other action returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x, y;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			x = (int) event.getX();
			y = (int) event.getY();

			// A card still moving lands first, so the touch finds every card in its place.
			endTimerMove();
			// Cleared first so a touch on an empty spot leaves no card grabbed from an earlier
			// touch.
			mActiveCarte = null;
			Game jeu = getJeuUnderTouch(x, y);
			if (null != jeu) {
				mActiveCarte = jeu.getCarteFromPos(x, y);
			}
			if (null != mActiveCarte) {

				// Worked example: a touch at (200, 300) on a card at (177, 160) keeps the offset
				// (23, 140). A later move to (250, 400) places the card at (227, 260).
				CarteXCap = x - mActiveCarte.mRect.left;
				CarteYCap = y - mActiveCarte.mRect.top;
				// The stored position becomes mOldX/mOldY, which a rejected drop animates back to.
				// Caching starts only once a card is grabbed, because enableCache(true) reads
				// mActiveCarte.
				mActiveCarte.storePosition();
				enableCache(true);
				invalidate();
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			x = (int) event.getX();
			y = (int) event.getY();
			if (null != mActiveCarte) {
				// Stock cards are not dragged; handleCarteMove deals with them on release.
				if (mActiveCarte.mOwnerJeu.mJeuType != Game.JeuType.EPiocheDos) {
					mActiveCarte.setPos(x - CarteXCap, y - CarteYCap, true);
					invalidate();
				}
			}
			return true;

		case MotionEvent.ACTION_UP:
			x = (int) event.getX();
			y = (int) event.getY();
			// Order on release: play or return the card, check for a win, turn up uncovered column
			// tops, try the auto-finish, then drop the snapshot so the next draw shows the new
			// piles.
			handleCarteMove(x, y);
			testSiFini();
			testSiRetournable();
			testSiDeplaceVersFini();
			enableCache(false);
			invalidate();
			return true;
		}
		return false;
	}

	/**
	 * Returns the first pile whose area holds the point, searching columns, then foundations,
	 * stock and waste.
	 */
	private Game getJeuUnderTouch(int x, int y) {
		for (Game c : mSourceJeux) {
			if (c.isUnderTouch(x, y))
				return c;
		}
		for (Game c : mTargetJeux) {
			if (c.isUnderTouch(x, y))
				return c;
		}
		if (mPiocheDos.isUnderTouch(x, y))
			return mPiocheDos;
		if (mPiocheFace.isUnderTouch(x, y))
			return mPiocheFace;
		return null;
	}

	/**
	 * Uses the pile under the release point. A card grabbed from the stock goes to the waste
	 * wherever it is released. Any other card is added to the target pile if acceptCarteMove
	 * allows it; the last argument is false only for a column target. Otherwise the card animates
	 * back to its stored position.
	 */
	private void handleCarteMove(int x, int y) {
		Game jeu = getJeuUnderTouch(x, y);
		if (null != mActiveCarte) {
			Game source = mActiveCarte.mOwnerJeu;
			if (source.mJeuType == Game.JeuType.EPiocheDos) {
				mPiocheFace.addCarte(source, mActiveCarte, true);
				mActiveCarte = null;
			} else {
				if (null != jeu) {
					if (acceptCarteMove(source, jeu, mActiveCarte)) {
						jeu.addCarte(source, mActiveCarte,jeu.mJeuType != Game.JeuType.ERangeBas);
						mActiveCarte = null;
					} else {
						startTimerMove(null, null, mActiveCarte,mActiveCarte.mRect.left, mActiveCarte.mRect.top, 
								mActiveCarte.mOldX, mActiveCarte.mOldY, true, false, true);
					}
				} else {
					startTimerMove(null, null, mActiveCarte,mActiveCarte.mRect.left, mActiveCarte.mRect.top, 
							mActiveCarte.mOldX, mActiveCarte.mOldY, true, false, true);
				}
			}
		} else {
			// empty draw pile: turn the face-up pile back over
			if(null != jeu && jeu.mJeuType == Game.JeuType.EPiocheDos && jeu.mCartes.size() == 0) {
				// Repeats on index 0, so it relies on addCarte(source, ...) taking each card out
				// of the waste; mTurned is cleared so the cards go back face down.
				while(mPiocheFace.mCartes.size() > 0) {
					Card c = mPiocheFace.mCartes.get(0);
					c.mTurned = false;
					jeu.addCarte(mPiocheFace, c, true);					
				}
			}
		}
	}

	/**
	 * Rules for a drop. The source must be a column or the waste, and the target a column or
	 * foundation other than the source. A non-empty target must have a turned top card. On a
	 * column, the card must be one lower, of another suit and of the other colour: a red 6 goes on
	 * a black 7. On a foundation, it must be the same suit and one higher. An empty column takes
	 * only a 13, and an empty foundation only a 1.
	 */
	private boolean acceptCarteMove(Game src, Game dest, Card carteElue) {

		Card carteDest = null;
		if (dest.mCartes.size() > 0) {
			carteDest = dest.mCartes.get(dest.mCartes.size() - 1);
		}
		if (carteDest != null && carteDest.mTurned == false)
			return false;
		if (src.mJeuType == Game.JeuType.ERangeBas
				|| src.mJeuType == Game.JeuType.EPiocheFace) {
		} else {
			return false;
		}
		if (dest.mJeuType == Game.JeuType.ERangeBas
				|| dest.mJeuType == Game.JeuType.EQuatreCasesHaut) {
		} else {
			return false;
		}
		if (src == dest) {
			return false;
		}
		if (dest.mCartes.size() > 0) {
			if (dest.mJeuType == Game.JeuType.ERangeBas) {
				if (carteElue.mCarteFamille != carteDest.mCarteFamille) {
					if (carteDest.mCarteValue == carteElue.mCarteValue + 1) {
						if (carteElue.mBlack != carteDest.mBlack) {
						} else {
							return false;
						}
					} else
						return false;
				} else
					return false;
			} else if (dest.mJeuType == Game.JeuType.EQuatreCasesHaut) {
				if (carteDest.mCarteValue + 1 == carteElue.mCarteValue
						&& carteDest.mCarteFamille == carteElue.mCarteFamille) {
				} else
					return false;
			}
		} else {
			if (dest.mCartes.size() == 0
					&& carteElue.mCarteValue != 13
					&& dest.mJeuType == Game.JeuType.ERangeBas)
				return false;
			if (dest.mJeuType == Game.JeuType.EQuatreCasesHaut
					&& dest.mCartes.size() == 0) {
				if (carteElue.mCarteValue != 1)
					return false;
			}
		}
		return true;
	}
	/**
	 * Counts the cards across all foundations and sets the win flag when they reach 52. It never
	 * clears the flag.
	 */
	public boolean testSiFini() {
		int nbCartes = 0;

		for (int i=0;i < mTargetJeux.size();i++) {
			nbCartes += mTargetJeux.get(i).mCartes.size();
		}
		if (nbCartes >= 52) {
			isFini = true;
			return true;
		}
		return false;
	}

	/**
	 * Finds the first column whose top card a foundation accepts, animates that one card there and
	 * returns true. Columns are scanned left to right, and foundations in list order. Each landing
	 * calls this again from the tick task, so cards move up one at a time until none fits.
	 */
	public boolean DeplaceVersTop() {

		for (int s = 0; s < mSourceJeux.size(); s++) {
			if (mSourceJeux.get(s).mCartes.size() > 0) {
				for (Game c : mTargetJeux) {
					if (acceptCarteMove(mSourceJeux.get(s), c,
							mSourceJeux.get(s).mCartes.get(mSourceJeux.get(s).mCartes.size() - 1))) {
						startTimerMove(mSourceJeux.get(s), c, mSourceJeux.get(s).mCartes.get(mSourceJeux.get(s).mCartes.size() - 1),
								mSourceJeux.get(s).mCartes.get(mSourceJeux.get(s).mCartes.size() - 1).mRect.left,
								mSourceJeux.get(s).mCartes.get(mSourceJeux.get(s).mCartes.size() - 1).mRect.top, 
								c.mRect.left, c.mRect.top, false, false, false);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Starts the auto-finish only when stock and waste are empty and every column card is turned.
	 * It returns true then, even if no card could move.
	 */
	public boolean testSiDeplaceVersFini() {
		if (mPiocheDos.mCartes.size() == 0 && mPiocheFace.mCartes.size() == 0) {
			for (int s = 0; s < mSourceJeux.size(); s++) {
				if (mSourceJeux.get(s).mCartes.size() > 0) {
					for (int j = 0; j < mSourceJeux.get(s).mCartes.size(); j++) {
						if (mSourceJeux.get(s).mCartes.get(j).mTurned == false)
						return false;
					}
				}
			}
			DeplaceVersTop();
			return true;
		}
		return false;
	}

	/**
	 * Moves carte from (x, y) to (xTo, yTo) in ticks of about step pixels. With goToInitPos the
	 * card just ends at the target point; otherwise it is added to jeuTo from jeuFrom at the end.
	 * parentCarteAlso is passed on to every setPos call.
	 */
	public void startTimerMove(final Game jeuFrom, final Game jeuTo, final Card carte,
			int x, int y, int xTo, int yTo, final boolean parentCarteAlso, 
			boolean freezeParent, final boolean goToInitPos) {

		// A move still running lands at once, so no two moves share the fields below.
		endTimerMove();
		mCarteEnMouvement = carte;
		xActuel = x;
		yActuel = y;
		this.xTo = xTo;
		this.yTo = yTo;		
		this.goToInitPos = goToInitPos;
		// The tick count comes from the longer axis. From (177, 300) to (32, 160): 145/15 = 9 and
		// 140/15 = 9, so nSmooth = 9.
		int nI1 = (int) Math.abs((xActuel - xTo) / step);
		int nI2 = (int) Math.abs((yActuel - yTo) / step);
		if (nI1 > nI2)
			this.nSmooth = nI1;
		else
			this.nSmooth = nI2;
		// Per-tick deltas, subtracted on each tick: in that example 145/9 ≈ 16.1 px in x and 140/9
		// ≈ 15.6 px in y.
		xI = (xActuel - xTo) / nSmooth;
		yI = (yActuel - yTo) / nSmooth;
		nI = 0;
		// The Timer only keeps time: each tick posts run() to the UI thread, which owns the piles
		// and the drawing cache. A tick of a move that has ended or landed does nothing.
		taskMove = new TimerTask() {
			@Override
			public void run() {
				// Posted ticks can still run after stopTimerMove or after a newer move has
				// replaced this task, and this check makes them do nothing.
				if (taskMove != this)
					return;
				xActuel -= xI;
				yActuel -= yI;
				nI++;

				// Last tick: drop the snapshot, then either snap the card to its stored spot or
				// hand it to jeuTo. The timer is stopped before DeplaceVersTop, so a chained move
				// can start cleanly.
				if (nI >= nSmooth) {
					enableCache(false);
					if(GameView.this.goToInitPos == true) {
						mCarteEnMouvement.setPos(GameView.this.xTo,GameView.this.yTo, parentCarteAlso);
						mCarteEnMouvement = null;
						stopTimerMove();
					} else {
						jeuTo.addCarte(jeuFrom, mCarteEnMouvement,true);
						mCarteEnMouvement = null;
						stopTimerMove();
						testSiFini();
						DeplaceVersTop();
					}					
					postInvalidate();
				}
				// Null after landing, so the card is not moved again on the final tick.
				if(null != mCarteEnMouvement) {
					mCarteEnMouvement.setPos((int)(xActuel), (int) yActuel, parentCarteAlso);
					postInvalidate();
				}
			}
		};
		final TimerTask tache = taskMove;
		final Handler handler = new Handler(Looper.getMainLooper());
		timerMove = new Timer();
		// Ticks start at once and repeat every 10 ms. The Timer thread only posts the move task to
		// the main looper, where run() does the work.
		timerMove.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				handler.post(tache);
			}
		}, 0, 10);
	}

	/**
	 * Lands a running move at once: its last tick runs now, and so do those of the moves that the
	 * auto-finish chains to it.
	 */
	private void endTimerMove() {
		// Forcing nI to nSmooth makes run() land the card. A chained DeplaceVersTop sets a new
		// taskMove, so the loop keeps going until no move is left running.
		while (null != taskMove) {
			nI = nSmooth;
			taskMove.run();
		}
	}

	/**
	 * Cancels the Timer and forgets the task. Ticks already posted may still run but return early
	 * because taskMove no longer matches them.
	 */
	public void stopTimerMove() {
		if (timerMove != null) {
			timerMove.cancel();
			timerMove = null;
			taskMove = null;
		}
	}


	/**
	 * Sets mTurned on the top card of any column where it is not set, uncovering the card left
	 * after a move.
	 */
	public void testSiRetournable() {
		Log.d(TAG,"testSiRetournable");
		
		for (int s = 0; s < mSourceJeux.size(); s++) {
			if (mSourceJeux.get(s).mCartes.size() > 0) {
				if (mSourceJeux.get(s).mCartes.get(mSourceJeux.get(s).mCartes.size()-1).mTurned == false)
					mSourceJeux.get(s).mCartes.get(mSourceJeux.get(s).mCartes.size()-1).mTurned = true;					
			}
		}
	}
	
	/**
	 * Converts density-independent pixels to pixels with the display metrics and truncates the
	 * result: at density 2.0, inDip(50) returns 100.
	 */
	public int inDip(int i_size) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,i_size, getResources().getDisplayMetrics());
	}


}

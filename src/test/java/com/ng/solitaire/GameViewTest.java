/*
 * Checks the deal, stock turning, drags onto columns and foundations, refused drops, the
 * auto-finish and the win screen, and calls the move rule directly. Piles come from the view's
 * static fields by reflection, and each test lays the cards it needs with pose before touching.
 * Animated moves advance only while the main looper is idled, which attends does in bounded steps.
 */
package com.ng.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ng.solitaire.Classes.Card;
import com.ng.solitaire.Classes.Card.CarteFamille;
import com.ng.solitaire.Classes.Game;
import com.ng.solitaire.Views.GameView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Drives the table as the activity shows it, by touches on the piles' places. The deal is random, so
 * each test lays the cards it needs after newGame().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameViewTest {

	private SolitaireActivity mActivity;
	private GameView mVue;
	/**
	 * Seven columns and four foundations; the tests put a suit on the foundation at its ordinal,
	 * though an empty one takes an ace of any suit.
	 */
	private ArrayList<Game> mColonnes, mFondations;
	private Game mDos, mFace;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own deal, and the piles are read after it so the fields match the
		// table the view now holds.
		demarre();
		mVue.newGame();
		lisTable();
	}

	private void demarre() {
		mActivity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
		mVue = mActivity.findViewById(R.id.gameView);
	}

	@SuppressWarnings("unchecked")
	private void lisTable() throws Exception {
		mColonnes = (ArrayList<Game>) champ("mSourceJeux").get(null);
		mFondations = (ArrayList<Game>) champ("mTargetJeux").get(null);
		mDos = (Game) champ("mPiocheDos").get(null);
		mFace = (Game) champ("mPiocheFace").get(null);
	}

	private static Field champ(String nom) throws Exception {
		Field f = GameView.class.getDeclaredField(nom);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Looks in all thirteen piles; the AssertionError fails the test if none holds that card.
	 */
	private Card carte(int valeur, CarteFamille famille) {
		ArrayList<Game> jeux = new ArrayList<Game>(mColonnes);
		jeux.addAll(mFondations);
		jeux.addAll(Arrays.asList(mDos, mFace));
		for (Game jeu : jeux)
			for (Card c : jeu.mCartes)
				if (c.mCarteValue == valeur && c.mCarteFamille == famille)
					return c;
		throw new AssertionError();
	}

	/** Lays the cards on the pile, bottom first, each taken out of the pile it lies in. */
	private void pose(Game jeu, boolean turned, Card... cartes) {
		for (Card c : cartes) {
			// Out of its old pile first, so no card is listed twice; columns get the downward
			// offset, other piles stack squared.
			c.mOwnerJeu.mCartes.remove(c);
			jeu.addCarte(c, jeu.mJeuType != Game.JeuType.ERangeBas);
			// Set after addCarte, which turns a card face up on the face pile, so the requested
			// side wins.
			c.mTurned = turned;
		}
	}

	/**
	 * Sends each card face down to the stock; toArray copies the list because pose removes cards
	 * from the list being walked.
	 */
	private void vide(Game... jeux) {
		for (Game jeu : jeux)
			pose(mDos, false, jeu.mCartes.toArray(new Card[0]));
	}

	private void toutSurLesFondations() {
		for (CarteFamille famille : CarteFamille.values())
			for (int v = 1; v <= 13; v++)
				pose(mFondations.get(famille.ordinal()), true, carte(v, famille));
	}

	private void touche(int action, int x, int y) {
		// One timestamp serves as down and event time, with no meta keys.
		long t = SystemClock.uptimeMillis();
		mVue.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * Down, a single move to the end point and up there; with equal ends, as tape does, it is a
	 * tap.
	 */
	private void glisse(int x0, int y0, int x1, int y1) {
		touche(MotionEvent.ACTION_DOWN, x0, y0);
		touche(MotionEvent.ACTION_MOVE, x1, y1);
		touche(MotionEvent.ACTION_UP, x1, y1);
	}

	private void tape(Game jeu) {
		glisse(jeu.mRect.centerX(), jeu.mRect.centerY(), jeu.mRect.centerX(), jeu.mRect.centerY());
	}

	/** Waits, for a bounded time, for the move animation to get there. */
	private void attends(BooleanSupplier fait) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, each running the main looper's queue;
		// fails if the condition never holds.
		for (int i = 0; i < 500 && !fait.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(fait.getAsBoolean());
	}

	private boolean accepte(Game src, Game dest, Card carte) throws Exception {
		Method m = GameView.class.getDeclaredMethod("acceptCarteMove", Game.class, Game.class, Card.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(mVue, src, dest, carte);
	}

	private Bitmap ecran() {
		Bitmap image = Bitmap.createBitmap(mVue.getWidth(), mVue.getHeight(), Bitmap.Config.ARGB_8888);
		mVue.draw(new Canvas(image));
		return image;
	}

	private void verifieDonne() {
		assertEquals(7, mColonnes.size());
		// Column i holds i + 1 cards and only the last, at index i, is face up; 1 + 2 + ... + 7 =
		// 28, leaving 24 of 52 for the stock.
		for (int i = 0; i < 7; i++) {
			ArrayList<Card> cartes = mColonnes.get(i).mCartes;
			assertEquals(i + 1, cartes.size());
			for (Card c : cartes)
				assertEquals(c == cartes.get(i), c.mTurned);
		}
		assertEquals(24, mDos.mCartes.size());
		for (Card c : mDos.mCartes)
			assertFalse(c.mTurned);
		assertTrue(mFace.mCartes.isEmpty());
		assertEquals(4, mFondations.size());
		for (Game f : mFondations)
			assertTrue(f.mCartes.isEmpty());
	}

	@Test
	public void launchDealsOnFirstSizeOverAGradient() throws Exception {
		// With the stock field cleared, a newly started activity must lay a full deal without
		// newGame being called.
		champ("mPiocheDos").set(null, null);
		demarre();
		lisTable();
		verifieDonne();
		Bitmap image = ecran();
		// The centre is brighter green than the bottom-left corner, so the background is not one
		// flat colour.
		assertTrue(Color.green(image.getPixel(mVue.getWidth() / 2, mVue.getHeight() / 2)) > 0xF0);
		assertTrue(Color.green(image.getPixel(0, mVue.getHeight() - 1)) < 0xC0);
	}

	@Test
	public void menuRedealsAndClearsTheWin() throws Exception {
		champ("isFini").set(null, true);
		tape(mDos);
		shadowOf(mActivity).clickMenuItem(R.id.nouvellePartie);
		lisTable();
		verifieDonne();
		assertFalse((Boolean) champ("isFini").get(null));
		// a new game in the middle of the auto-finish: no card of the new deal flies up
		toutSurLesFondations();
		// All cards up but the king of spades, put back in a column; the tap on empty column 0
		// then starts the auto-finish.
		pose(mColonnes.get(4), true, carte(13, CarteFamille.Pique));
		tape(mColonnes.get(0));
		shadowOf(mActivity).clickMenuItem(R.id.nouvellePartie);
		lisTable();
		// A face-up ace in a column of the new deal is what a still running auto-finish would send
		// up; half a second of idling must leave the foundations empty.
		pose(mColonnes.get(0), true, carte(1, CarteFamille.Coeur));
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Game f : mFondations)
			assertTrue(f.mCartes.isEmpty());
	}

	@Test
	public void tapOnStockTurnsItsTopOntoTheFacePile() {
		Card top = mDos.mCartes.get(23);
		tape(mDos);
		assertEquals(23, mDos.mCartes.size());
		assertEquals(Arrays.asList(top), mFace.mCartes);
		assertTrue(top.mTurned);
		assertEquals(mFace.mRect, top.mRect);
	}

	@Test
	public void tapOnEmptyStockTurnsTheFacePileBack() {
		while (!mDos.mCartes.isEmpty())
			tape(mDos);
		assertEquals(24, mFace.mCartes.size());
		tape(mDos);
		assertEquals(24, mDos.mCartes.size());
		assertTrue(mFace.mCartes.isEmpty());
		for (Card c : mDos.mCartes)
			assertFalse(c.mTurned);
	}

	@Test
	public void dragOntoAColumnTakesTheCardsOnItAndTurnsTheNewTop() {
		Game de = mColonnes.get(0), vers = mColonnes.get(3);
		// Both columns emptied, then a face-down 2 under a red 7 and black 6, and a black 8 as
		// target.
		vide(de, vers);
		Card dessous = carte(2, CarteFamille.Carreau), sept = carte(7, CarteFamille.Coeur);
		Card six = carte(6, CarteFamille.Pique), huit = carte(8, CarteFamille.Treffle);
		pose(de, false, dessous);
		pose(de, true, sept, six);
		pose(vers, true, huit);
		// Gripped 2 px inside the 7's top-left, the strip the 6 leaves uncovered, so the 7 is
		// picked and the 6 goes with it.
		glisse(sept.mRect.left + 2, sept.mRect.top + 2, huit.mRect.centerX(), huit.mRect.centerY());
		assertEquals(Arrays.asList(huit, sept, six), vers.mCartes);
		assertTrue(huit.mRect.top < sept.mRect.top && sept.mRect.top < six.mRect.top);
		assertEquals(vers.mRect.left, six.mRect.left);
		assertEquals(Arrays.asList(dessous), de.mCartes);
		assertTrue(dessous.mTurned);
	}

	@Test
	public void dragOntoAFoundationTakesAOneThenTheSameSuitOneHigher() {
		Game colonne = mColonnes.get(0), fondation = mFondations.get(2);
		vide(colonne);
		Card as = carte(1, CarteFamille.Carreau), deux = carte(2, CarteFamille.Carreau);
		pose(colonne, true, as);
		pose(mFace, true, deux);
		// An empty foundation takes any ace, here at index 2; the 2 then comes from the face pile.
		glisse(as.mRect.centerX(), as.mRect.centerY(), fondation.mRect.centerX(), fondation.mRect.centerY());
		glisse(deux.mRect.centerX(), deux.mRect.centerY(), fondation.mRect.centerX(), fondation.mRect.centerY());
		assertEquals(Arrays.asList(as, deux), fondation.mCartes);
		assertEquals(fondation.mRect, deux.mRect);
		assertTrue(colonne.mCartes.isEmpty() && mFace.mCartes.isEmpty());
	}

	@Test
	public void refusedDropOrReleaseOffThePilesGoesBack() throws Exception {
		Game de = mColonnes.get(0), vers = mColonnes.get(3);
		vide(de, vers);
		Card sept = carte(7, CarteFamille.Coeur), six = carte(6, CarteFamille.Pique);
		Card neuf = carte(9, CarteFamille.Treffle);
		pose(de, true, sept, six);
		pose(vers, true, neuf);
		int x = sept.mRect.left, y = sept.mRect.top, ySix = six.mRect.top;
		// A 7 on a 9 is refused; the 7 and the 6 on it must fly back.
		glisse(x + 2, y + 2, neuf.mRect.centerX(), neuf.mRect.centerY());
		attends(() -> sept.mRect.left == x && sept.mRect.top == y && six.mRect.top == ySix);
		glisse(x + 2, y + 2, x + 2, mVue.getHeight() - 5);
		attends(() -> sept.mRect.left == x && sept.mRect.top == y && six.mRect.top == ySix);
		assertEquals(Arrays.asList(sept, six), de.mCartes);
		assertEquals(Arrays.asList(neuf), vers.mCartes);
		// a second refused drop while the first card still flies back
		glisse(x + 2, y + 2, neuf.mRect.centerX(), neuf.mRect.centerY());
		// neuf is gripped at its own place and released over no pile; both cards must end where
		// they started.
		int xNeuf = neuf.mRect.left, yNeuf = neuf.mRect.top;
		glisse(xNeuf + 2, yNeuf + 2, x + 2, mVue.getHeight() - 5);
		attends(() -> sept.mRect.left == x && sept.mRect.top == y && six.mRect.top == ySix
				&& neuf.mRect.left == xNeuf && neuf.mRect.top == yNeuf);
	}

	@Test
	public void autoFinishSendsTheColumnTopsUpOneByOne() throws Exception {
		toutSurLesFondations();
		Game colonne = mColonnes.get(4);
		// pose takes the king and queen of spades back off their foundation, leaving 11 there.
		pose(colonne, true, carte(13, CarteFamille.Pique), carte(12, CarteFamille.Pique));
		tape(mColonnes.get(0));
		Game pique = mFondations.get(CarteFamille.Pique.ordinal());
		// No looper idling during the sleep, so the count stays at 11 until attends runs the
		// queued steps.
		Thread.sleep(300);
		assertEquals("piles change on the UI thread only", 11, pique.mCartes.size());
		attends(() -> pique.mCartes.size() == 13);
		assertTrue(colonne.mCartes.isEmpty());
		assertEquals(pique.mRect, pique.mCartes.get(12).mRect);
	}

	@Test
	public void winShowsBravo() throws Exception {
		toutSurLesFondations();
		int[] ligne = new int[mVue.getWidth()];
		// A row 30 px above the middle has no pure white before the tap and over 20 white pixels
		// after it.
		ecran().getPixels(ligne, 0, ligne.length, 0, mVue.getHeight() / 2 - 30, ligne.length, 1);
		assertFalse(Arrays.stream(ligne).anyMatch(p -> p == Color.WHITE));
		tape(mColonnes.get(0));
		ecran().getPixels(ligne, 0, ligne.length, 0, mVue.getHeight() / 2 - 30, ligne.length, 1);
		assertTrue(Arrays.stream(ligne).filter(p -> p == Color.WHITE).count() > 20);
	}

	@Test
	public void columnRules() throws Exception {
		Game de = mColonnes.get(0), vers = mColonnes.get(1);
		vide(vers);
		Card huit = carte(8, CarteFamille.Treffle);
		pose(vers, true, huit);
		// A red 7 on a face-up black 8 is accepted; each refusal below changes one thing.
		assertTrue(accepte(de, vers, carte(7, CarteFamille.Coeur)));
		assertFalse("same colour", accepte(de, vers, carte(7, CarteFamille.Pique)));
		assertFalse("same suit", accepte(de, vers, carte(7, CarteFamille.Treffle)));
		assertFalse("not one lower", accepte(de, vers, carte(6, CarteFamille.Coeur)));
		huit.mTurned = false;
		assertFalse("face-down destination", accepte(de, vers, carte(7, CarteFamille.Coeur)));
		vide(vers);
		assertTrue(accepte(de, vers, carte(13, CarteFamille.Coeur)));
		assertFalse("only a 13 on an empty column", accepte(de, vers, carte(12, CarteFamille.Coeur)));
	}

	@Test
	public void foundationRules() throws Exception {
		Game de = mColonnes.get(0), vers = mFondations.get(0);
		assertTrue(accepte(de, vers, carte(1, CarteFamille.Coeur)));
		assertFalse("only a 1 on an empty foundation", accepte(de, vers, carte(2, CarteFamille.Coeur)));
		pose(vers, true, carte(1, CarteFamille.Coeur));
		assertTrue(accepte(mFace, vers, carte(2, CarteFamille.Coeur)));
		assertFalse("other suit", accepte(de, vers, carte(2, CarteFamille.Carreau)));
		assertFalse("not one higher", accepte(de, vers, carte(3, CarteFamille.Coeur)));
	}

	@Test
	public void onlyAColumnOrTheFacePileIsASource() throws Exception {
		Game vers = mColonnes.get(1);
		vide(vers);
		Card roi = carte(13, CarteFamille.Coeur);
		pose(mFondations.get(0), true, roi);
		// Refused: a foundation or the stock as source, and the same pile as source and
		// destination.
		assertFalse(accepte(mFondations.get(0), vers, roi));
		assertFalse(accepte(mDos, vers, mDos.mCartes.get(0)));
		assertFalse(accepte(vers, vers, roi));
		assertFalse("the stock is no destination", accepte(mColonnes.get(0), mDos, roi));
	}

	@Test
	public void columnPicksOnlyFaceUpCardsAndFitsNineteen() {
		Game colonne = mColonnes.get(6);
		Card haut = colonne.mCartes.get(6), bas = colonne.mCartes.get(0);
		// The seventh column's bottom card is face down, so its uncovered strip picks nothing,
		// while the top card answers even near its lower edge.
		assertNull(colonne.getCarteFromPos(bas.mRect.left + 2, bas.mRect.top + 2));
		assertSame(haut, colonne.getCarteFromPos(haut.mRect.left + 2, haut.mRect.bottom - 2));
		while (colonne.mCartes.size() < 19)
			pose(colonne, true, mDos.mCartes.get(0));
		// Card 18 starts 18 sixths of a height down and ends one height lower; with height 250 the
		// step is 41, so 738 + 250 = 988, within 1000.
		int hauteur = colonne.mRect.height();
		assertTrue(colonne.mCartes.get(18).mRect.bottom <= colonne.mRect.top + 4 * hauteur);
	}
}

package com.ng.solitaire.Classes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * One pile at its place mRect: a column, a foundation, the stock or the face pile. In a column each
 * card lies a sixth of a card height lower than the one before, so 19 cards fit in four card heights.
 */
public class Game {

	public enum JeuType { ERangeBas, EQuatreCasesHaut, EPiocheDos, EPiocheFace }

	public JeuType mJeuType;
	public ArrayList<Card> mCartes = new ArrayList<Card>();
	public Rect mRect;
	private int mEcart;
	private static Paint mPlacePaint = new Paint();

	static {
		mPlacePaint.setStyle(Paint.Style.STROKE);
		mPlacePaint.setStrokeWidth(2);
		mPlacePaint.setColor(0xFFC0E0C0);
	}

	public Game(JeuType type, int x, int y, int width, int height) {
		mJeuType = type;
		mRect = new Rect(x, y, x + width, y + height);
		mEcart = height / 6;
	}

	/**
	 * Puts the card on top: squared on the place when carreAuFond, else a little lower than the one
	 * before. A card put on the face pile turns face up.
	 */
	public void addCarte(Card carte, boolean carreAuFond) {
		int y = carreAuFond ? mRect.top : mRect.top + mCartes.size() * mEcart;
		carte.mRect.offsetTo(mRect.left, y);
		carte.mOwnerJeu = this;
		mCartes.add(carte);
		if (mJeuType == JeuType.EPiocheFace)
			carte.mTurned = true;
	}

	/**
	 * Takes the card, and in a column the cards lying on it, out of source and onto this pile.
	 */
	public void addCarte(Game source, Card carte, boolean carreAuFond) {
		for (Card c : carte.getCartesDessus()) {
			source.mCartes.remove(c);
			addCarte(c, carreAuFond);
		}
	}

	public void doDraw(Canvas canvas) {
		canvas.drawRect(mRect, mPlacePaint);
		for (Card c : mCartes)
			c.dessine(canvas);
	}

	/**
	 * True on the place or where its cards lie; a dragged card does not count.
	 */
	public boolean isUnderTouch(int x, int y) {
		Rect zone = new Rect(mRect);
		if (mJeuType == JeuType.ERangeBas && mCartes.size() > 1)
			zone.bottom += (mCartes.size() - 1) * mEcart;
		return zone.contains(x, y);
	}

	/**
	 * In a column the uppermost face-up card under the point, never a face-down one; on the other
	 * piles the top card. Null on an empty pile.
	 */
	public Card getCarteFromPos(int x, int y) {
		if (mCartes.isEmpty())
			return null;
		if (mJeuType != JeuType.ERangeBas)
			return mCartes.get(mCartes.size() - 1);
		for (int i = mCartes.size() - 1; i >= 0; i--) {
			Card c = mCartes.get(i);
			if (c.mTurned && c.mRect.contains(x, y))
				return c;
		}
		return null;
	}
}

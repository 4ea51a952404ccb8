package com.ng.solitaire.Classes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ng.solitaire.R;

import java.util.ArrayList;

/**
 * One card: its value 1..13, its suit, face up or down, where it is drawn and the pile it lies in.
 */
public class Card {

	public enum CarteFamille { Treffle, Carreau, Coeur, Pique }

	public int mCarteValue;
	public CarteFamille mCarteFamille;
	public boolean mBlack;
	public boolean mTurned = false;
	public Rect mRect;
	public Game mOwnerJeu;
	public int mOldX, mOldY;
	private boolean mVisible = true;
	private Bitmap mFace;
	/** One back for every card, rebuilt only when the card size changes. */
	private static Bitmap mDos;

	/**
	 * The face is the raw image rawResId scaled to the card size. The third argument is 0 at every
	 * caller and not read.
	 */
	public Card(int value, CarteFamille famille, int unused, Resources res, int x, int y, int width, int height, int rawResId) {
		mCarteValue = value;
		mCarteFamille = famille;
		mBlack = famille == CarteFamille.Treffle || famille == CarteFamille.Pique;
		mRect = new Rect(x, y, x + width, y + height);
		mFace = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, rawResId), width, height, true);
		if (mDos == null || mDos.getWidth() != width || mDos.getHeight() != height)
			mDos = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.raw.dos), width, height, true);
	}

	/**
	 * This card and, in a column, the cards lying on it: those move, hide and draw with it.
	 */
	ArrayList<Card> getCartesDessus() {
		ArrayList<Card> cartes = mOwnerJeu.mCartes;
		int index = cartes.indexOf(this);
		int fin = mOwnerJeu.mJeuType == Game.JeuType.ERangeBas ? cartes.size() : index + 1;
		return new ArrayList<Card>(cartes.subList(index, fin));
	}

	/**
	 * Keeps where a drag starts, so a refused drop can go back there.
	 */
	public void storePosition() {
		mOldX = mRect.left;
		mOldY = mRect.top;
	}

	public void setPos(int x, int y, boolean parentCarteAlso) {
		int dx = x - mRect.left, dy = y - mRect.top;
		if (!parentCarteAlso) {
			mRect.offset(dx, dy);
			return;
		}
		for (Card c : getCartesDessus())
			c.mRect.offset(dx, dy);
	}

	public void setVisible(boolean visible) {
		for (Card c : getCartesDessus())
			c.mVisible = visible;
	}

	public void doDraw(Canvas canvas) {
		for (Card c : getCartesDessus())
			c.dessine(canvas);
	}

	/**
	 * Draws this card alone: its face when turned, else its back.
	 */
	void dessine(Canvas canvas) {
		if (mVisible)
			canvas.drawBitmap(mTurned ? mFace : mDos, mRect.left, mRect.top, null);
	}
}

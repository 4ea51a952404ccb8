/*
 * Hosts the table: onCreate shows the main layout and keeps its game view, and the options menu's
 * new-game item asks that view to deal again.
 */
package com.ng.solitaire;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ng.solitaire.Views.GameView;

/**
 * The launcher activity: shows the table, and re-deals from its options menu.
 */
public class SolitaireActivity extends Activity {

	private GameView mGameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Set in onCreate, before any menu can open, so the handler below always finds it.
		mGameView = findViewById(R.id.gameView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.nouvellePartie) {
			mGameView.newGame();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

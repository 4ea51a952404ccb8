package com.ng.solitaire;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way the device would, under Robolectric on a phone-sized screen, and saves what
 * it shows to target/solitaire.png. Not a test: run it with mvn test -Dtest=SolitaireStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolitaireStart {

	@Test
	public void start() throws Exception {
		View ecran = Robolectric.setupActivity(SolitaireActivity.class).getWindow().getDecorView();
		Bitmap image = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(), Bitmap.Config.ARGB_8888);
		ecran.draw(new Canvas(image));
		try (FileOutputStream out = new FileOutputStream("target/solitaire.png")) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

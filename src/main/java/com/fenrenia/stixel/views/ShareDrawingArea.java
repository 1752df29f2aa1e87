package com.fenrenia.stixel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.fenrenia.stixel.Globals;

import java.io.File;

/**
 * Turns a sticker PNG of the selected pack into the shared picture: the sticker over opaque white,
 * so its transparent parts don't show black in other apps.
 */
public class ShareDrawingArea extends View {

	File		imageFile;

	public ShareDrawingArea(Context context, AttributeSet attrs){

		super(context, attrs);

	}

	public void setImage(String fileName) {

		File packFolder = new File(new File(getContext().getFilesDir(), "packs"), Globals.selectedPack);

		imageFile = new File(packFolder, fileName);

	}

	/**
	 * Returns null when the file can't be decoded.
	 */
	public Bitmap getImage() {

		Bitmap sticker = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

		if (sticker == null) return null;

		Bitmap image = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);

		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(sticker, 0, 0, null);

		return image;

	}

}

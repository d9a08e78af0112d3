package com.dalrevo.carepalw.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ECG trend screen's chart view. It keeps the bitmap it shows in mBitmap, so the screen can
 * recycle it when it is destroyed.
 */
public class CpCharting_BE_newView extends ImageView {

	public Bitmap mBitmap = null;

	public CpCharting_BE_newView(Context pCtx, AttributeSet pAttSet) {
		super(pCtx, pAttSet);
	}

	@Override
	public void setImageBitmap(Bitmap pBitmap) {
		// Stored before the super call, so the field always holds the bitmap last set, null
		// included.
		mBitmap = pBitmap;
		super.setImageBitmap(pBitmap);
	}
}

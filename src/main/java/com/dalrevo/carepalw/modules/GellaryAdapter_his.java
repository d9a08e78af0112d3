/*
 * Supplies a Gallery with module icons and reports six times as many positions as there are icons,
 * so the strip repeats the module list; each position is folded back to a module by position
 * modulo the icon count. The name, value and history-count arrays are read with that same folded
 * index, so each must be at least as long as the icon array.
 */
package com.dalrevo.carepalw.modules;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class GellaryAdapter_his extends BaseAdapter {

	private Context 		mContext;
	public 	int 			elementMAX  = 0;					// should be 6 times the number of modules used, 
	public 	int[]			mImgIds		= new int[ 0 ];
	public 	String[]		mImgName	= new String[ 0 ];
	public 	String[]		mImgValue	= new String[ 0 ];
	public 	String[]		mHisCount     = new String[0];
			
	public GellaryAdapter_his(	Context pContext, 
			                int[] 	pImgIds, 
			                String[]  pNames,
			                String[]    pValues,
			                String[]    pHistoryCount) {
		mContext  = pContext;
		mImgIds   = pImgIds;              // pointer to Id(int) list of module icons
		mImgName  = pNames;               // list of module names
		// With three icons this gives 18 positions, and position 7 maps to module 1 (7 % 3 = 1).
		elementMAX = mImgIds.length * 6;  // should be 6 times the number of modules used
		mImgValue = pValues;               // list of measurement values
		mHisCount = pHistoryCount;
	}

	@Override
	public int getCount() {
		return elementMAX;
	}
	
	public String getName(int position) {
    	return mImgName[ position % mImgIds.length];
    }
	
	/**
	 * Overload of getCount(): returns the history count text for the folded position, not the
	 * number of items.
	 */
	public String getCount(int position) {
    	return mHisCount[ position % mImgIds.length];
    }
	
	public String getValue(int position) {
    	return mImgValue[ position % mImgIds.length];
    }

	@Override
	public Object getItem(int position) {
		return position % mImgIds.length;
	}

	@Override
	public long getItemId(int position) {
		return position % mImgIds.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ImageView	ivw = new ImageView( this.mContext );
		ivw.setImageResource( mImgIds[ position % mImgIds.length]);
		ivw.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Each call builds a new ImageView with a fixed size of 1100 by 400 pixels.
		ivw.setLayoutParams(new Gallery.LayoutParams(1100, 400));
		return ivw;
	}
}

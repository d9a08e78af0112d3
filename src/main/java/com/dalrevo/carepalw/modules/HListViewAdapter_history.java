/*
 * Binds one list row per entry of the values array, inflating view_history_item for each new row
 * and caching its text views in a ViewHolder kept on the row's tag, so recycled rows are rebound
 * without lookups. Each row shows a title from the names array and one or two name/value field
 * pairs, and its title is greyed when its value is empty. Names, field names and field values are
 * all indexed by the row position, so each must be at least as long as the values array, whose
 * length sets the row count.
 */
package com.dalrevo.carepalw.modules;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrevo.mHealth.R;

public class HListViewAdapter_history extends BaseAdapter {
	
	private Context 		mContext;
	public 	int 			elementMAX  = 0;
	public 	int[]			mImgIds		= new int[ 0 ];
	public 	String[]		mImgName	= new String[ 0 ];
	public 	String[]		mImgValue	= new String[ 0 ];
	public 	String[]				mFieldName1     				= new String[0];  
	public 	String[]				mFieldValue1     				= new String[0];
	public 	String[]				mFieldName2     				= new String[0];
	public 	String[]				mFieldValue2     				        = new String[0];
	public 	String[]				mLastMeasures     				= new String[0];
	public 	String[]				mHisCount     = new String[0];
	
			
	public HListViewAdapter_history(
			                Context pContext, String[] pHistoryCount, String[] pNames, String[] pValues,String[] pFieldName1, String[] pFieldValue1, String[] pFieldName2, String[] pFieldValue2 
			                ) {
		mContext  = pContext;
		mImgName  = pNames;
		mImgValue = pValues;   
		mHisCount = pHistoryCount;
		mFieldName1  = pFieldName1;
		mFieldValue1 = pFieldValue1; 
		mFieldName2  = pFieldName2;
		mFieldValue2 = pFieldValue2; 
	}

	@Override
	public int getCount() {
		// The row count comes only from the values array; extra entries in a longer names array
		// are never shown, and a shorter names array throws ArrayIndexOutOfBoundsException at the
		// missing positions.
		return mImgValue.length;
	}
	
	public String getName(int position) {
    	return mImgName[position  ];
    }
	
	public String getValue(int position) {
    	return mImgValue[ position  ];
    }

	@Override
	public Object getItem(int position) {
		return position ;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Holds the row's text views after the first findViewById pass, so getView can rebind a
	 * recycled row directly from its tag.
	 */
	public static class ViewHolder {
		TextView title;        
		TextView fieldname1;    
        TextView fieldname2; 
        TextView fieldvalue1;
        TextView fieldvalue2;
        TextView titleCount;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means a fresh row. Otherwise the list hands back a row built earlier,
		// and that row's tag already holds its ViewHolder.
		if (convertView == null) {
		    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_history_item, null);
		  // set up the ViewHolder
		  viewHolder = new ViewHolder();
		  viewHolder.title  = (TextView) convertView.findViewById(R.id.title); 
		  
		 
		  viewHolder.fieldname1  = (TextView) convertView.findViewById(R.id.fieldname1);  
		  viewHolder.fieldname2  = (TextView) convertView.findViewById(R.id.fieldname2);
		  viewHolder.fieldvalue1 = (TextView) convertView.findViewById(R.id.fieldvalue1);
		  viewHolder.fieldvalue2 = (TextView) convertView.findViewById(R.id.fieldvalue2);
		  // save the ViewHolder
		  convertView.setTag(viewHolder);
		} else {
		  // get the ViewHolder back to get fast access to the TextView		 
		  viewHolder = (ViewHolder) convertView.getTag();
		}

	    // Update the contents of the View with the data
		viewHolder.title.setText(mImgName[position]);  
		// The typeface is loaded from assets on each bind, as are all the field typefaces below.
		viewHolder.title.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/arialbold.ttf"));
		
		
		// The second pair is shown only when the field-name-2 array exists and its entry is
		// neither null nor empty. mFieldName1 and mFieldValue1 are read in both branches, so they
		// must not be null. For example, an entry of "" takes the else branch and shows only the
		// first pair.
		if(mFieldName2!=null&& mFieldName2[position]!=null && !mFieldName2[position].equals(""))
		{
			viewHolder.fieldname1.setText(mFieldName1[position]);
			  viewHolder.fieldname1.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/arialbold.ttf"));
			  viewHolder.fieldvalue1.setText(mFieldValue1[position]);
			  viewHolder.fieldvalue1.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"fonts/calbri.ttf"));
			  viewHolder.fieldname2.setText(mFieldName2[position]);
			  viewHolder.fieldname2.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/arialbold.ttf"));
			  viewHolder.fieldvalue2.setText(mFieldValue2[position]);
			  viewHolder.fieldvalue2.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"fonts/calbri.ttf"));
		}
		else
		{
			viewHolder.fieldname1.setText(mFieldName1[position]);
			  viewHolder.fieldname1.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/arialbold.ttf"));
			  viewHolder.fieldvalue1.setText(mFieldValue1[position]);
			  viewHolder.fieldvalue1.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"fonts/calbri.ttf"));
			  // Clearing the second pair is needed because a recycled row may still show the
			  // previous row's second name and value.
			  viewHolder.fieldname2.setText("");
			  viewHolder.fieldvalue2.setText("");
		}
		
		// An empty value greys the title; any other row gets the layout's black back, so a recycled
		// view keeps no grey.
		if (mImgValue[ position ].equals("")) {
			viewHolder.title.setTextColor(Color.parseColor("#c5c7c8"));
		} else {
			viewHolder.title.setTextColor(Color.BLACK);
		}
		
		return convertView;
	}
	
}

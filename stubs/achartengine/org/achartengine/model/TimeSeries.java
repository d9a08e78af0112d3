/*
 * Stand-in for AChartEngine's TimeSeries: a titled list of (date, value) points.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {

	private final String mTitle;
	private final List<Date> mDates = new ArrayList<Date>();
	private final List<Double> mValues = new ArrayList<Double>();

	public TimeSeries(String title) {
		mTitle = title;
	}

	public void add(Date x, double y) {
		// Points keep the order they were added in, unlike AChartEngine, which sorts them by x.
		mDates.add(x);
		mValues.add(y);
	}

	public String getTitle() {
		return mTitle;
	}

	public int getItemCount() {
		return mDates.size();
	}

	public double getX(int index) {
		return mDates.get(index).getTime();
	}

	public double getY(int index) {
		return mValues.get(index);
	}
}

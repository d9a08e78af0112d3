package com.dalrevo.carepalw.modules;

import android.content.Context;

import org.achartengine.GraphicalView;

import java.util.Date;
import java.util.List;

/**
 * Time chart of one SpO2 reading's samples, over the x range given in epoch milliseconds.
 */
public class CpCharting_BO {

	/**
	 * Charts the SpO2 and heart-rate curves from pXMin to pXMax and marks sample pHighlightIndex of
	 * the first curve.
	 */
	public static GraphicalView MakeTrendChart(Context pContext, String pTitle, List<Date[]> pDates, List<double[]> pValues,
			String[] pLegends, int pYMax, int pYMin, long pXMin, long pXMax, int pHighlightIndex) {
		// The millisecond ends widen to double for the x axis; as they are not NaN, the axis keeps
		// to them instead of fitting the data.
		return CpCharting.MakeChart(pContext, pTitle, pDates, pValues, pLegends, pYMax, pYMin, pXMin, pXMax, pHighlightIndex);
	}
}

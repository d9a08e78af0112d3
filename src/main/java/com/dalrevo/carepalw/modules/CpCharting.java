/*
 * Builds AChartEngine time charts from parallel lists of date arrays and value arrays, one line
 * per list entry. MakeTrendChart leaves both x ends as NaN, while MakeChart takes explicit x ends.
 * MakeChart fills one dataset and one multi-series renderer in step, then may add a one-point mark
 * series at the end, and hands both to ChartFactory.
 */
package com.dalrevo.carepalw.modules;

import android.content.Context;
import android.graphics.Color;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Date;
import java.util.List;

/**
 * Time charts of history readings: one line a series, named by its legend, within the y range
 * given.
 */
public class CpCharting {

	/**
	 * Series colours are picked by series index modulo 3, so a fourth series (i = 3) reuses the
	 * first colour.
	 */
	private static final int[] mColors = { Color.rgb(21, 101, 192), Color.rgb(230, 81, 0), Color.rgb(173, 20, 87) };

	/**
	 * Charts every series over time and marks the record at highlightIndex of the first series
	 * with a circle.
	 */
	public static GraphicalView MakeTrendChart(Context pContext, String pTitle, List<Date[]> pDates, List<double[]> pValues,
			String[] pLegends, int pYMax, int pYMin, int pHighlightIndex) {
		// NaN for both x ends leaves the x range to the data.
		return MakeChart(pContext, pTitle, pDates, pValues, pLegends, pYMax, pYMin, Double.NaN, Double.NaN, pHighlightIndex);
	}

	/**
	 * An x end of NaN follows the data.
	 */
	static GraphicalView MakeChart(Context pContext, String pTitle, List<Date[]> pDates, List<double[]> pValues,
			String[] pLegends, int pYMax, int pYMin, double pXMin, double pXMax, int pHighlightIndex) {
		XYMultipleSeriesDataset vDataset = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer vRenderer = new XYMultipleSeriesRenderer();
		// The outer loop is driven by pValues, so pDates and pLegends need at least as many
		// entries as pValues.
		for (int i = 0; i < pValues.size(); i++) {
			TimeSeries vSeries = new TimeSeries(pLegends[i]);
			// Point j pairs pDates.get(i)[j] with pValues.get(i)[j], so each date array must be at
			// least as long as its value array.
			for (int j = 0; j < pValues.get(i).length; j++)
				vSeries.add(pDates.get(i)[j], pValues.get(i)[j]);
			// A series and its renderer are added in the same turn, so renderer k styles series k.
			vDataset.addSeries(vSeries);
			XYSeriesRenderer vSeriesRenderer = new XYSeriesRenderer();
			vSeriesRenderer.setColor(mColors[i % mColors.length]);
			vRenderer.addSeriesRenderer(vSeriesRenderer);
		}
		// The mark is drawn only when there is a first series and the index falls inside it, so
		// passing -1 draws no mark.
		if (pValues.size() > 0 && pHighlightIndex >= 0 && pHighlightIndex < pValues.get(0).length) {
			// The mark is a single-point series with an empty title, added after all data series
			// so its renderer comes last.
			TimeSeries vMark = new TimeSeries("");
			vMark.add(pDates.get(0)[pHighlightIndex], pValues.get(0)[pHighlightIndex]);
			vDataset.addSeries(vMark);
			XYSeriesRenderer vMarkRenderer = new XYSeriesRenderer();
			vMarkRenderer.setColor(Color.RED);
			vMarkRenderer.setPointStyle(PointStyle.CIRCLE);
			vRenderer.addSeriesRenderer(vMarkRenderer);
		}
		vRenderer.setChartTitle(pTitle);
		vRenderer.setYAxisMax(pYMax);
		vRenderer.setYAxisMin(pYMin);
		vRenderer.setXAxisMin(pXMin);
		vRenderer.setXAxisMax(pXMax);
		// X labels are formatted as month/day hour:minute:second.
		return ChartFactory.getTimeChartView(pContext, vDataset, vRenderer, "MM/dd HH:mm:ss");
	}
}

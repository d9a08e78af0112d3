/*
 * Stand-in for AChartEngine's ChartFactory (AChartEngine is not served by Maven Central): only the
 * time chart that mHealth's CpCharting asks for.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	/**
	 * No check that dataset and renderer hold equally many series, unlike AChartEngine, which
	 * throws.
	 */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return new GraphicalView(context, dataset, renderer, format);
	}
}

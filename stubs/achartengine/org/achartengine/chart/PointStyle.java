/*
 * Stand-in for AChartEngine's PointStyle: the marker drawn at each point of a series.
 */
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * Only two of AChartEngine's styles, which also has X, triangle, square and diamond.
	 */
	POINT, CIRCLE
}

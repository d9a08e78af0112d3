/*
 * Stand-in for AChartEngine's GraphicalView: draws a time chart of the dataset, one line a series
 * in its renderer's colour within the renderer's axis ranges, with the title, the axis ends and a
 * legend.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Draws the whole chart in onDraw and does not handle touch, unlike AChartEngine, whose
 * GraphicalView is built from an AbstractChart and can pan and zoom by touch.
 */
public class GraphicalView extends View {

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final SimpleDateFormat mFormat;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mFormat = new SimpleDateFormat(format);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(20);
		double xMin = mRenderer.getXAxisMin(), xMax = mRenderer.getXAxisMax();
		double yMin = mRenderer.getYAxisMin(), yMax = mRenderer.getYAxisMax();
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				xMin = Double.isNaN(xMin) || series.getX(i) < xMin ? series.getX(i) : xMin;
				xMax = Double.isNaN(xMax) || series.getX(i) > xMax ? series.getX(i) : xMax;
				yMin = Double.isNaN(yMin) || series.getY(i) < yMin ? series.getY(i) : yMin;
				yMax = Double.isNaN(yMax) || series.getY(i) > yMax ? series.getY(i) : yMax;
			}
		}
		float left = 60, top = 40, right = getWidth() - 20, bottom = getHeight() - 60;
		paint.setColor(Color.BLACK);
		canvas.drawText(mRenderer.getChartTitle(), left, 25, paint);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		if (Double.isNaN(xMin))
			return;
		// Labels only the two ends of each axis, with the y values cut to whole numbers.
		// AChartEngine places several labels along each axis.
		canvas.drawText(String.valueOf((int) yMax), 5, top + 10, paint);
		canvas.drawText(String.valueOf((int) yMin), 5, bottom, paint);
		canvas.drawText(mFormat.format(new Date((long) xMin)), left, bottom + 25, paint);
		String last = mFormat.format(new Date((long) xMax));
		canvas.drawText(last, right - paint.measureText(last), bottom + 25, paint);
		double xSpan = xMax > xMin ? xMax - xMin : 1, ySpan = yMax > yMin ? yMax - yMin : 1;
		float legendX = left;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			XYSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s);
			paint.setColor(seriesRenderer.getColor());
			paint.setStrokeWidth(3);
			float lastX = 0, lastY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = (float) (left + (series.getX(i) - xMin) / xSpan * (right - left));
				float y = (float) (bottom - (series.getY(i) - yMin) / ySpan * (bottom - top));
				if (i > 0)
					canvas.drawLine(lastX, lastY, x, y, paint);
				if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE)
					canvas.drawCircle(x, y, 8, paint);
				lastX = x;
				lastY = y;
			}
			if (series.getTitle().length() > 0) {
				canvas.drawRect(legendX, bottom + 38, legendX + 16, bottom + 54, paint);
				paint.setColor(Color.BLACK);
				canvas.drawText(series.getTitle(), legendX + 22, bottom + 54, paint);
				legendX += 40 + paint.measureText(series.getTitle());
			}
		}
	}
}

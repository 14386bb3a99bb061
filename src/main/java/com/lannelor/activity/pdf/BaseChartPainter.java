/*
 * Draws a chart made of layers that may share axis objects. drawChart first shrinks the canvas
 * rectangle by each distinct axis' measured size, fills the backgrounds, paints every layer's bars
 * clipped to that rectangle, paints each distinct axis once, and finishes with a white border. A
 * HashSet of already handled Axe objects, keyed by identity since Axe defines no equals, keeps
 * shared axes from being measured or painted twice.
 */
package com.lannelor.activity.pdf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generic chart painter.
 * The chart is composed of one or multiple layers, each one with its own x and y axes.
 */
public abstract class BaseChartPainter {
	public final Paint m_paint = new Paint();
	public final List<PdfBaseChartPainter.ChartLayer> m_layers = new ArrayList<>(); // of Layer's
	public int m_white;

	public Rect m_chartRect;

	/**
	 * initFromResources is overridable and runs here, before any subclass constructor body, so
	 * overrides must not rely on subclass constructor state.
	 */
	public BaseChartPainter(boolean bCalculatedChartArea, Resources res) {
		initFromResources(bCalculatedChartArea, res);
		m_paint.setAntiAlias(true);
	}

	public void initFromResources(boolean bCalculatedChartArea, Resources res) {
		m_white = getColor(res, R.color.WHITE);
	}

	/**
	 * With no Resources the lookup falls back to L.
	 */
	public static int getColor(Resources res, int colRes) {
		if (res == null)
			return L.getColor(colRes);

		return res.getColor(colRes);
	}

	public static int getDimensionPixels(Resources res, int dimensionRes) {
		if (res == null)
			return L.getDimensionPixels(dimensionRes);

		return res.getDimensionPixelSize(dimensionRes);
	}

	public void addLayers(PdfBaseChartPainter.ChartLayer... layers) {
		for (final PdfBaseChartPainter.ChartLayer layer: layers) {
			m_layers.add(layer);
		}
	}

	public final void draw(Canvas canvas, int width, int height) {
		drawChart(canvas, width, height);
	}

	/**
	 * add here all paints needed by the picture
	 * @param width
	 * @param height
	 */
	public void drawChart(Canvas canvas, int width, int height) {
		// The rectangle is stored before painting because paintChartBorder and paintLayerAxes read
		// it.
		m_chartRect = calcChartArea(width, height);

		fillCanvas(canvas, width, height);
		fillChartArea(canvas);

		m_paint.setColor(m_white);
		canvas.save();
		canvas.clipRect(m_chartRect);
		for (final PdfBaseChartPainter.ChartLayer layer: m_layers) {
			layer.paintChartBars(canvas, m_paint, m_chartRect, width, height);
		}
		canvas.restore();
		// Bar painting may leave the paint stroked or recoloured; axes are painted with fill
		// style.
		m_paint.setStyle(Paint.Style.FILL);

		final Set done = new HashSet();
		for (final PdfBaseChartPainter.ChartLayer layer: m_layers) {
			paintLayerAxes(canvas, layer, done, width, height);
		}

		paintChartBorder(canvas);
	}

	/** override this to fill the canvas background **/
	public void fillCanvas(Canvas canvas, int width, int height) {
	}

	/** override this to fill the chart area background **/
	public void fillChartArea(Canvas canvas) {
	}

	public Rect calcChartArea(int width, int height) {
		// Starts one pixel inside width and height so the border stroke stays on the canvas; e.g.
		// 300x200 gives (0,0,299,199), and a 20px bottom axis moves bottom to 179.
		final Rect chartArea = new Rect(0, 0, width - 1, height - 1);

		final Set done = new HashSet();
		for (final PdfBaseChartPainter.ChartLayer layer: m_layers) {
			layer.calcChartArea(chartArea, done, m_paint);
		}

		return chartArea;
	}

	public final void paintChartBorder(Canvas canvas) {
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setColor(m_white);
		canvas.drawRect(m_chartRect, m_paint);
	}

	public void paintLayerAxes(Canvas canvas, PdfBaseChartPainter.ChartLayer layer, Set drawnAxes, int width, int height) {
		final PdfBaseChartPainter.Axe xAxe = layer.xAxe();
		// An axis shared by several layers is painted only by the first layer that uses it.
		if (!drawnAxes.contains(xAxe)) {
			layer.paintXAxe(canvas, m_paint, m_chartRect, width);
			drawnAxes.add(xAxe);
		}

		final PdfBaseChartPainter.Axe yAxe = layer.yAxe();
		if (!drawnAxes.contains(yAxe)) {
			layer.paintYAxe(canvas, m_paint, m_chartRect);
			drawnAxes.add(yAxe);
		}
	}

}

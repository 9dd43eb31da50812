package com.jidesoft.chart;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Stand-in for the commercial chart library's chart component, which no registry serves.
 * Only the members this program calls. It draws each series it is given as a plain line in its
 * style's colour and stroke (with an optional drop shadow), over two axes, with tick marks and
 * grid lines where they are turned on. With no axis set, the range is taken from the data.
 */
public class Chart extends JPanel
{
	private List<DefaultChartModel> models = new ArrayList<DefaultChartModel>();
	private List<ChartStyle> styles = new ArrayList<ChartStyle>();
	private Axis xAxis, yAxis;
	private boolean antiAliasing, highQuality, shadowVisible;
	private boolean horizontalGridLinesVisible = true, verticalGridLinesVisible = true;
	private Color chartBackground;

	public Chart()
	{
		super(null);
	}

	public void addModel(DefaultChartModel model, ChartStyle style)
	{
		models.add(model);
		styles.add(style);
		repaint();
	}

	public void setXAxis(Axis axis)
	{
		xAxis = axis;
		repaint();
	}

	public void setYAxis(Axis axis)
	{
		yAxis = axis;
		repaint();
	}

	public void setAntiAliasing(boolean b)
	{
		antiAliasing = b;
	}

	public void setHighQuality(boolean b)
	{
		highQuality = b;
	}

	public void setShadowVisible(boolean b)
	{
		shadowVisible = b;
	}

	public void setHorizontalGridLinesVisible(boolean b)
	{
		horizontalGridLinesVisible = b;
	}

	public void setVerticalGridLinesVisible(boolean b)
	{
		verticalGridLinesVisible = b;
	}

	public void setChartBackground(Color c)
	{
		chartBackground = c;
		repaint();
	}

	/** {min, max} of an axis, or of the data when there is no axis; never an empty span. */
	private double[] span(Axis axis, boolean x)
	{
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		if (axis != null && axis.getRange() != null) {
			min = axis.getRange().minimum();
			max = axis.getRange().maximum();
		} else {
			for (DefaultChartModel m : models)
				for (ChartPoint p : m.getPoints()) {
					min = Math.min(min, x ? p.getX() : p.getY());
					max = Math.max(max, x ? p.getX() : p.getY());
				}
			if (min > max) {
				min = 0;
				max = 1;
			}
		}
		if (max <= min)
			max = min + 1;
		return new double[] { min, max };
	}

	/** A step of 1, 2 or 5 times a power of ten giving about five ticks over the span. */
	private static double tickStep(double[] s)
	{
		double raw = (s[1] - s[0]) / 5;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double n = raw / mag;
		return (n < 1.5 ? 1 : n < 3.5 ? 2 : n < 7.5 ? 5 : 10) * mag;
	}

	private static String label(double v)
	{
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 100) / 100.0);
	}

	protected void paintComponent(Graphics g0)
	{
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0.create();
		if (antiAliasing)
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (highQuality) {
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		}
		if (chartBackground != null) {
			g.setColor(chartBackground);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		boolean xTicks = xAxis == null || xAxis.isTicksVisible();
		boolean yTicks = yAxis == null || yAxis.isTicksVisible();
		FontMetrics fm = g.getFontMetrics();
		int left = yTicks ? 45 : 12, bottom = xTicks ? fm.getHeight() + 10 : 12, top = 12, right = 12;
		int w = getWidth() - left - right, h = getHeight() - top - bottom;
		if (w <= 0 || h <= 0) {
			g.dispose();
			return;
		}
		double[] xs = span(xAxis, true), ys = span(yAxis, false);
		double sx = w / (xs[1] - xs[0]), sy = h / (ys[1] - ys[0]);

		// Axis lines: a floating axis goes through the other axis' zero, kept inside the plot.
		double xAt = xAxis != null && xAxis.getPlacement() == AxisPlacement.FLOATING ? Math.max(ys[0], Math.min(ys[1], 0)) : ys[0];
		double yAt = yAxis != null && yAxis.getPlacement() == AxisPlacement.FLOATING ? Math.max(xs[0], Math.min(xs[1], 0)) : xs[0];
		int xAxisY = top + h - (int) Math.round((xAt - ys[0]) * sy);
		int yAxisX = left + (int) Math.round((yAt - xs[0]) * sx);

		double xStep = tickStep(xs), yStep = tickStep(ys);
		for (double v = Math.ceil(xs[0] / xStep) * xStep; v <= xs[1] + 1e-9; v += xStep) {
			int px = left + (int) Math.round((v - xs[0]) * sx);
			if (verticalGridLinesVisible) {
				g.setColor(Color.LIGHT_GRAY);
				g.drawLine(px, top, px, top + h);
			}
			if (xTicks) {
				g.setColor(getForeground());
				g.drawLine(px, xAxisY, px, xAxisY + 4);
				String s = label(v);
				g.drawString(s, px - fm.stringWidth(s) / 2, xAxisY + 5 + fm.getAscent());
			}
		}
		for (double v = Math.ceil(ys[0] / yStep) * yStep; v <= ys[1] + 1e-9; v += yStep) {
			int py = top + h - (int) Math.round((v - ys[0]) * sy);
			if (horizontalGridLinesVisible) {
				g.setColor(Color.LIGHT_GRAY);
				g.drawLine(left, py, left + w, py);
			}
			if (yTicks) {
				g.setColor(getForeground());
				g.drawLine(yAxisX - 4, py, yAxisX, py);
				String s = label(v);
				g.drawString(s, yAxisX - 6 - fm.stringWidth(s), py + fm.getAscent() / 2);
			}
		}
		g.setColor(getForeground());
		g.drawLine(left, xAxisY, left + w, xAxisY);
		g.drawLine(yAxisX, top, yAxisX, top + h);

		// The series, each as one line through its points in the order given.
		for (int i = 0; i < models.size(); i++) {
			List<ChartPoint> points = models.get(i).getPoints();
			if (points.isEmpty())
				continue;
			Path2D.Double path = new Path2D.Double();
			for (int p = 0; p < points.size(); p++) {
				double px = left + (points.get(p).getX() - xs[0]) * sx;
				double py = top + h - (points.get(p).getY() - ys[0]) * sy;
				if (p == 0)
					path.moveTo(px, py);
				else
					path.lineTo(px, py);
			}
			if (points.size() == 1)
				path.lineTo(path.getCurrentPoint().getX(), path.getCurrentPoint().getY());
			ChartStyle style = styles.get(i);
			g.setStroke(style.getLineStroke());
			if (shadowVisible) {
				g.setColor(new Color(0, 0, 0, 70));
				g.draw(AffineTransform.getTranslateInstance(2, 2).createTransformedShape(path));
			}
			g.setColor(style.getLineColor() != null ? style.getLineColor() : getForeground());
			g.draw(path);
		}
		g.dispose();
	}
}

package com.sellaza.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Drawing helpers, image loading and the text forms of colours, points and shapes used in the
 * map files.
 *
 * Text forms: a colour is "r/g/b" with each part between 0 and 1 ("0.2/0.6/1.0"), a point is
 * "x,y", and a shape is its corner points "x,y x,y x,y". Map files count y up from the bottom;
 * the methods taking a height flip y between that and screen coordinates.
 *
 * Images are looked for on the class path first, then in the support folder, then in the
 * resources folder given to initGraphicsTool. One that is found nowhere comes back as a blank
 * (fully transparent) image, so callers never get null.
 */
public class GraphicsTool {

	public static final Color TRANSPARENT = new Color(0, 0, 0, 0);
	/** The outline of the thick command arrows. */
	public static final Color THICK_ARROW_COLOR = new Color(0, 0, 0, 180);

	private static String supportFolderPath;
	private static String resourcesFolderPath;

	public static void initGraphicsTool(String supportFolderPath_set, String resourcesFolderPath_set) {
		supportFolderPath = supportFolderPath_set;
		resourcesFolderPath = resourcesFolderPath_set;
	}

	// ---------------------------------------------------------------- images

	private static final int BLANK_IMAGE_SIZE = 16;

	private static Map managedImages = new HashMap();
	private static Map managedImagesColored = new HashMap();

	/**
	 * The named image (a file name such as "globe64.png", or a path below the support folder such
	 * as "Themes/Classic/foreground.jpg"), or a blank image when it can't be found or read.
	 */
	public static Image getImageFromJAR(String name) {
		return getBufferedImageFromJAR(name);
	}

	public static BufferedImage getBufferedImageFromJAR(String name) {
		BufferedImage image = readImage(name);
		if (image == null) {
			SS.debug("GraphicsTool could not load the image '" + name + "'. A blank image is used instead.");
			image = new BufferedImage(BLANK_IMAGE_SIZE, BLANK_IMAGE_SIZE, BufferedImage.TYPE_INT_ARGB);
		}
		return image;
	}

	private static BufferedImage readImage(String name) {
		if (name == null)
			return null;
		try {
			URL url = GraphicsTool.class.getResource(name.startsWith("/") ? name : "/" + name);
			if (url != null) {
				BufferedImage image = ImageIO.read(url);
				if (image != null)
					return image;
			}
		}
		catch (Exception e) {
			SS.debug("GraphicsTool could not read the image '" + name + "' from the class path: " + e);
		}
		String[] folders = { supportFolderPath == null ? DesktopTool.supportFolderPath() : supportFolderPath, resourcesFolderPath };
		for (int i = 0; i < folders.length; i++) {
			File file = folders[i] == null ? null : new File(folders[i], name);
			if (file == null || !file.isFile())
				continue;
			try {
				BufferedImage image = ImageIO.read(file);
				if (image != null)
					return image;
			}
			catch (Exception e) {
				SS.debug("GraphicsTool could not read the image " + file + ": " + e);
			}
		}
		return null;
	}

	/**
	 * Like getImageFromJAR, but each image is loaded once and kept until releaseManagedImages.
	 */
	public static Image getManagedImage(String name) {
		Image image = (Image) managedImages.get(name);
		if (image == null) {
			image = getBufferedImageFromJAR(name);
			managedImages.put(name, image);
		}
		return image;
	}

	/**
	 * The image with its colours moved toward color by amount (0 leaves it, 1 paints every visible
	 * pixel in color); transparency is kept. Kept until releaseManagedImagesColored.
	 */
	public static Image getManagedImageColored(String name, Color color, float amount) {
		String key = name + "|" + color.getRGB() + "|" + amount;
		Image image = (Image) managedImagesColored.get(key);
		if (image == null) {
			BufferedImage source = getBufferedImageFromJAR(name);
			int width = source.getWidth();
			int height = source.getHeight();
			BufferedImage tinted = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			float keep = 1 - amount;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int argb = source.getRGB(x, y);
					int alpha = (argb >>> 24) & 0xff;
					int r = (int) (((argb >> 16) & 0xff) * keep + color.getRed() * amount);
					int g = (int) (((argb >> 8) & 0xff) * keep + color.getGreen() * amount);
					int b = (int) ((argb & 0xff) * keep + color.getBlue() * amount);
					tinted.setRGB(x, y, (alpha << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b));
				}
			}
			image = tinted;
			managedImagesColored.put(key, image);
		}
		return image;
	}

	public static void releaseManagedImages() {
		managedImages.clear();
	}

	public static void releaseManagedImagesColored() {
		managedImagesColored.clear();
	}

	/**
	 * A new image of the given size. The last argument is an image type of BufferedImage
	 * (TYPE_INT_ARGB_PRE) or a Transparency constant; TRANSLUCENT has the same value as
	 * TYPE_INT_ARGB_PRE, so both give an image with an alpha channel.
	 */
	public static BufferedImage createBufferedImage(int width, int height, int type) {
		return new BufferedImage(Math.max(1, width), Math.max(1, height), type);
	}

	// ---------------------------------------------------------------- saving pictures

	private static final int THUMBNAIL_WIDTH = 200;

	/**
	 * Paints the component at width x height into filename + ".jpg". With thumbnail set, a copy
	 * 200 pixels wide goes to filename + "_thumb.jpg" too. Both games save the same way, so isVox
	 * changes nothing here.
	 */
	public static void saveComponentAsJPEG(Component component, String filename, boolean thumbnail, int width, int height, boolean isVox) {
		BufferedImage image = paintComponent(component, width, height, BufferedImage.TYPE_INT_RGB);
		writeImage(image, "jpg", filename + ".jpg");
		if (thumbnail)
			writeImage(scaleToWidth(image, THUMBNAIL_WIDTH, BufferedImage.TYPE_INT_RGB), "jpg", filename + "_thumb.jpg");
	}

	/** As saveComponentAsJPEG, as PNG files (filename + ".png", filename + "_thumb.png"). */
	public static void saveComponentAsPNG(Component component, String filename, boolean thumbnail, int width, int height) {
		BufferedImage image = paintComponent(component, width, height, BufferedImage.TYPE_INT_ARGB);
		writeImage(image, "png", filename + ".png");
		if (thumbnail)
			writeImage(scaleToWidth(image, THUMBNAIL_WIDTH, BufferedImage.TYPE_INT_ARGB), "png", filename + "_thumb.png");
	}

	/** A quarter size PNG of the component, in filename + ".png". */
	public static void saveComponentAsMiniPNG(Component component, String filename, int width, int height) {
		BufferedImage image = paintComponent(component, width, height, BufferedImage.TYPE_INT_ARGB);
		writeImage(scaleToWidth(image, Math.max(1, width / 4), BufferedImage.TYPE_INT_ARGB), "png", filename + ".png");
	}

	private static BufferedImage paintComponent(Component component, int width, int height, int type) {
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), type);
		Graphics2D g = image.createGraphics();
		component.paint(g);
		g.dispose();
		return image;
	}

	private static BufferedImage scaleToWidth(BufferedImage image, int width, int type) {
		int height = Math.max(1, (int) Math.round(image.getHeight() * (double) width / image.getWidth()));
		BufferedImage scaled = new BufferedImage(width, height, type);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	private static void writeImage(BufferedImage image, String format, String path) {
		try {
			ImageIO.write(image, format, new File(path));
		}
		catch (Exception e) {
			SS.debug("GraphicsTool could not save the picture " + path + ": " + e);
		}
	}

	/**
	 * The scale that makes width x height fit inside maxWidth x maxHeight, keeping its proportions.
	 * It can be above 1 when the space is larger.
	 */
	public static double getResizePercentToFitInsideDimension(double width, double height, double maxWidth, double maxHeight) {
		return Math.min(maxWidth / width, maxHeight / height);
	}

	// ---------------------------------------------------------------- colours

	/**
	 * Reads "r/g/b" or "r/g/b/a" with parts between 0 and 1. A string that can't be read gives
	 * black, with a debug message.
	 */
	public static Color colorFromString(String s) {
		try {
			StringTokenizer tok = new StringTokenizer(s.trim(), "/");
			float r = Float.parseFloat(tok.nextToken());
			float g = Float.parseFloat(tok.nextToken());
			float b = Float.parseFloat(tok.nextToken());
			float a = tok.hasMoreTokens() ? Float.parseFloat(tok.nextToken()) : 1f;
			return new Color(clamp01(r), clamp01(g), clamp01(b), clamp01(a));
		}
		catch (Exception e) {
			SS.debug("GraphicsTool.colorFromString could not read the colour '" + s + "'");
			return Color.BLACK;
		}
	}

	/** The "r/g/b" form read by colorFromString; "/a" is added only for a colour that is not opaque. */
	public static String stringFromColor(Color color) {
		String result = part(color.getRed()) + "/" + part(color.getGreen()) + "/" + part(color.getBlue());
		if (color.getAlpha() != 255)
			result += "/" + part(color.getAlpha());
		return result;
	}

	private static String part(int value) {
		// Three decimals are enough to give back the same 0-255 value.
		float f = Math.round(value / 255f * 1000) / 1000f;
		return String.valueOf(f);
	}

	/** The colour with its alpha set to alpha (0 invisible, 1 opaque). */
	public static Color transparent(Color color, float alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), clamp255(Math.round(clamp01(alpha) * 255)));
	}

	/** The colour made fully opaque. */
	public static Color solid(Color color) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Color.BLACK for a light colour and Color.WHITE for a dark one (the very constants, so
	 * callers may compare with ==).
	 */
	public static Color getContrastingBase(Color color) {
		return getContrastingBase(color, 0.5f);
	}

	/** As above, with the brightness (0 to 1) above which a colour counts as light. */
	public static Color getContrastingBase(Color color, float lightAbove) {
		double brightness = (0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue()) / 255;
		return brightness > lightAbove ? Color.BLACK : Color.WHITE;
	}

	private static float nextHue = SS.rand.nextFloat();

	/**
	 * A new colour for each call, stepping round the colour wheel by the golden ratio so colours
	 * that follow each other stay far apart.
	 */
	public static synchronized Color getNextColor() {
		nextHue = (nextHue + 0.618034f) % 1f;
		return Color.getHSBColor(nextHue, 0.65f, 0.9f);
	}

	private static float clamp01(float f) {
		return Math.max(0f, Math.min(1f, f));
	}

	private static int clamp255(int i) {
		return Math.max(0, Math.min(255, i));
	}

	// ---------------------------------------------------------------- points and shapes

	/** Reads "x,y". Null gives null. */
	public static Point pointFromString(String s) {
		if (s == null)
			return null;
		int comma = s.indexOf(',');
		return new Point((int) Math.round(Double.parseDouble(s.substring(0, comma).trim())),
				(int) Math.round(Double.parseDouble(s.substring(comma + 1).trim())));
	}

	public static String stringFromPoint(Point p) {
		if (p == null)
			return null;
		return p.x + "," + p.y;
	}

	/** "x,y" with y flipped against height (height - y). Null gives null. */
	public static String flipPointStringY(String s, int height) {
		if (s == null)
			return null;
		Point p = pointFromString(s);
		return p.x + "," + (height - p.y);
	}

	/** The horizontal part of a step of distance in direction (an angle measured from the y axis). */
	public static int xCor(int distance, double direction) {
		return (int) Math.round(distance * Math.sin(direction));
	}

	/** The vertical part of a step of distance in direction (an angle measured from the y axis). */
	public static int yCor(int distance, double direction) {
		return (int) Math.round(distance * Math.cos(direction));
	}

	/**
	 * Reads the "x,y x,y ..." form into a closed shape. Null or an empty string gives an empty
	 * shape.
	 */
	public static GeneralPath generalPathFromString(String s) {
		GeneralPath path = new GeneralPath();
		if (s == null)
			return path;
		StringTokenizer tok = new StringTokenizer(s, " ,\n\t");
		if (!tok.hasMoreTokens())
			return path;
		path.moveTo(Float.parseFloat(tok.nextToken()), Float.parseFloat(tok.nextToken()));
		while (tok.hasMoreTokens())
			path.lineTo(Float.parseFloat(tok.nextToken()), Float.parseFloat(tok.nextToken()));
		path.closePath();
		return path;
	}

	/** Reads a shape from a polygon element, or from its content ("x,y x,y ..."). */
	public static GeneralPath getGeneralPathFromXML(String xml) {
		String points = XMLTool.extract("polygon", xml);
		return generalPathFromString(points == null ? xml : points);
	}

	/** The corner points of the shape as "x,y x,y ...". */
	public static String stringFromGeneralPath(GeneralPath path) {
		return stringFromGeneralPath(path, -1);
	}

	/**
	 * As above, with y flipped against height (height - y), as map files hold it. Every part of the
	 * shape is written; a second part simply follows the first.
	 */
	public static String stringFromGeneralPath(GeneralPath path, int height) {
		List parts = pathParts(path, height);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0)
				result.append(" ");
			result.append(parts.get(i));
		}
		return result.toString();
	}

	/**
	 * One "<polygon>x,y x,y ...</polygon>" line per part of the shape, y flipped against height,
	 * for a country of a map file.
	 */
	public static String getGeneralPathXML(GeneralPath path, int height) {
		List parts = pathParts(path, height);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < parts.size(); i++) {
			result.append("\t\t<polygon>");
			result.append(parts.get(i));
			result.append("</polygon>\n");
		}
		return result.toString();
	}

	/** The "x,y x,y" text of each closed part of the shape. height -1 leaves y as it is. */
	private static List pathParts(Shape path, int height) {
		List parts = new ArrayList();
		StringBuffer part = null;
		float[] coords = new float[6];
		for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(coords);
			if (type == PathIterator.SEG_MOVETO) {
				if (part != null && part.length() > 0)
					parts.add(part.toString());
				part = new StringBuffer();
			}
			if (type == PathIterator.SEG_CLOSE)
				continue;
			// Curves are not drawn by the map code; their end point stands for them.
			int last = type == PathIterator.SEG_QUADTO ? 2 : (type == PathIterator.SEG_CUBICTO ? 4 : 0);
			int x = Math.round(coords[last]);
			int y = Math.round(coords[last + 1]);
			if (height != -1)
				y = height - y;
			if (part == null)
				part = new StringBuffer();
			if (part.length() > 0)
				part.append(" ");
			part.append(x).append(",").append(y);
		}
		if (part != null && part.length() > 0)
			parts.add(part.toString());
		return parts;
	}

	/** A copy of the shape mirrored top to bottom: y becomes height - y. */
	public static GeneralPath flipY(GeneralPath path, int height) {
		GeneralPath result = new GeneralPath(path);
		AffineTransform flip = new AffineTransform(1, 0, 0, -1, 0, height);
		result.transform(flip);
		return result;
	}

	/** A copy of the shape scaled by percent (1.0 is the same size) about the origin. */
	public static GeneralPath resizeShape(Shape shape, double percent) {
		GeneralPath result = new GeneralPath(shape);
		result.transform(AffineTransform.getScaleInstance(percent, percent));
		return result;
	}

	public static Point getCenterOfGeneralPath(GeneralPath path) {
		return getCenterOfShape(path);
	}

	/**
	 * The middle of the shape's bounds when the shape covers it. Otherwise (a ring or a crescent),
	 * the middle of the widest stretch of the shape along the horizontal line through that point.
	 */
	public static Point getCenterOfShape(Shape shape) {
		Rectangle bounds = shape.getBounds();
		Point center = new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
		if (shape.contains(center))
			return center;
		int bestStart = -1;
		int bestLength = 0;
		int runStart = -1;
		for (int x = bounds.x; x <= bounds.x + bounds.width; x++) {
			boolean inside = shape.contains(x, center.y);
			if (inside && runStart == -1)
				runStart = x;
			if ((!inside || x == bounds.x + bounds.width) && runStart != -1) {
				int length = x - runStart;
				if (length > bestLength) {
					bestLength = length;
					bestStart = runStart;
				}
				runStart = -1;
			}
		}
		if (bestStart == -1)
			return center;
		return new Point(bestStart + bestLength / 2, center.y);
	}

	/** 0 inside the rectangle, else the distance to its nearest edge. */
	public static double distanceFromPointToRect(Point2D p, Rectangle r) {
		double dx = Math.max(0, Math.max(r.x - p.getX(), p.getX() - (r.x + r.width)));
		double dy = Math.max(0, Math.max(r.y - p.getY(), p.getY() - (r.y + r.height)));
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** 0 inside the shape, else the distance to its nearest outline segment. */
	public static double distanceFromPointToGeneralPath(Point2D p, Shape shape) {
		if (shape.contains(p))
			return 0;
		double best = Double.MAX_VALUE;
		float[] coords = new float[6];
		float startX = 0, startY = 0, lastX = 0, lastY = 0;
		for (PathIterator it = shape.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
			int type = it.currentSegment(coords);
			if (type == PathIterator.SEG_MOVETO) {
				startX = lastX = coords[0];
				startY = lastY = coords[1];
			}
			else if (type == PathIterator.SEG_LINETO) {
				best = Math.min(best, Line2D.ptSegDist(lastX, lastY, coords[0], coords[1], p.getX(), p.getY()));
				lastX = coords[0];
				lastY = coords[1];
			}
			else if (type == PathIterator.SEG_CLOSE) {
				best = Math.min(best, Line2D.ptSegDist(lastX, lastY, startX, startY, p.getX(), p.getY()));
				lastX = startX;
				lastY = startY;
			}
		}
		return best;
	}

	/**
	 * numberOfPoints points evenly round an ellipse centred at (centerX, centerY) with radii
	 * a (across) and b (down), starting at the right and going clockwise on screen.
	 */
	public static List getEllipsePoints(int centerX, int centerY, int a, int b, int numberOfPoints) {
		List points = new ArrayList(numberOfPoints);
		for (int i = 0; i < numberOfPoints; i++) {
			double angle = 2 * Math.PI * i / numberOfPoints;
			points.add(new Point((int) Math.round(centerX + a * Math.cos(angle)), (int) Math.round(centerY + b * Math.sin(angle))));
		}
		return points;
	}

	/**
	 * One step of spreading out overlapping rectangles: each pair that overlaps (or comes closer
	 * than gap) is pushed apart by step pixels along the axis where they overlap least, and every
	 * rectangle is then kept inside bounds. Returns whether anything was moved, so callers repeat
	 * it until it returns false.
	 */
	public static boolean arrangeRects(Rectangle[] rects, Rectangle bounds, int step, int gap) {
		boolean moved = false;
		for (int i = 0; i < rects.length; i++) {
			for (int j = i + 1; j < rects.length; j++) {
				Rectangle a = rects[i];
				Rectangle b = rects[j];
				if (a == null || b == null)
					continue;
				Rectangle grown = new Rectangle(a.x - gap / 2, a.y - gap / 2, a.width + gap, a.height + gap);
				if (!grown.intersects(b))
					continue;
				Rectangle overlap = grown.intersection(b);
				if (overlap.width < overlap.height) {
					int dir = a.getCenterX() <= b.getCenterX() ? 1 : -1;
					a.translate(-dir * step, 0);
					b.translate(dir * step, 0);
				}
				else {
					int dir = a.getCenterY() <= b.getCenterY() ? 1 : -1;
					a.translate(0, -dir * step);
					b.translate(0, dir * step);
				}
				moved = true;
			}
		}
		for (int i = 0; i < rects.length; i++) {
			Rectangle r = rects[i];
			if (r == null || bounds == null)
				continue;
			r.x = Math.max(bounds.x, Math.min(r.x, bounds.x + bounds.width - r.width));
			r.y = Math.max(bounds.y, Math.min(r.y, bounds.y + bounds.height - r.height));
		}
		return moved;
	}

	// ---------------------------------------------------------------- lines and arrows

	/** Draws each ExtraLine of the list, in its own colour or lineColor. */
	public static void drawLines(Graphics2D g, List lines, Color lineColor) {
		if (lines == null)
			return;
		for (int i = 0; i < lines.size(); i++)
			((ExtraLine) lines.get(i)).draw(g, lineColor);
	}

	/**
	 * A line from (x1,y1) to (x2,y2), lineWidth thick, with an arrow head at (x2,y2) whose size is
	 * headSize times 8 pixels. Uses the current colour.
	 */
	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, int lineWidth, int headSize) {
		Stroke oldStroke = g.getStroke();
		g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawLine(x1, y1, x2, y2);
		g.setStroke(oldStroke);
		g.fillPolygon(arrowHead(x1, y1, x2, y2, 8 * headSize));
	}

	/**
	 * An arrow between two army spots that stops short of both, so it does not cover the numbers.
	 * doubleEnded puts a head on both ends. Uses the current colour.
	 */
	public static void drawArrowImageConnectingPoints(Graphics2D g, Point from, Point to, boolean doubleEnded) {
		if (from == null || to == null)
			return;
		double length = from.distance(to);
		if (length < 1)
			return;
		int inset = (int) Math.min(15, length / 4);
		double ux = (to.x - from.x) / length;
		double uy = (to.y - from.y) / length;
		int x1 = (int) Math.round(from.x + ux * inset);
		int y1 = (int) Math.round(from.y + uy * inset);
		int x2 = (int) Math.round(to.x - ux * inset);
		int y2 = (int) Math.round(to.y - uy * inset);

		Stroke oldStroke = g.getStroke();
		g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawLine(x1, y1, x2, y2);
		g.setStroke(oldStroke);
		g.fillPolygon(arrowHead(x1, y1, x2, y2, 12));
		if (doubleEnded)
			g.fillPolygon(arrowHead(x2, y2, x1, y1, 12));
	}

	/** A filled thick arrow in the current colour, outlined in THICK_ARROW_COLOR. */
	public static void drawThickArrow(Graphics2D g, int x1, int y1, int x2, int y2) {
		Polygon arrow = getThickArrowPolygon(new Point(x1, y1), new Point(x2, y2));
		g.fillPolygon(arrow);
		Color old = g.getColor();
		g.setColor(THICK_ARROW_COLOR);
		g.drawPolygon(arrow);
		g.setColor(old);
	}

	/** The outline of a broad arrow from one point to the other, its tip on "to". */
	public static Polygon getThickArrowPolygon(Point from, Point to) {
		double length = Math.max(1, from.distance(to));
		double ux = (to.x - from.x) / length;
		double uy = (to.y - from.y) / length;
		// The normal, to the side of the arrow
		double nx = -uy;
		double ny = ux;
		double shaft = 5;
		double head = 12;
		double headLength = Math.min(length, 18);
		double baseX = to.x - ux * headLength;
		double baseY = to.y - uy * headLength;
		Polygon p = new Polygon();
		p.addPoint((int) Math.round(from.x + nx * shaft), (int) Math.round(from.y + ny * shaft));
		p.addPoint((int) Math.round(baseX + nx * shaft), (int) Math.round(baseY + ny * shaft));
		p.addPoint((int) Math.round(baseX + nx * head), (int) Math.round(baseY + ny * head));
		p.addPoint(to.x, to.y);
		p.addPoint((int) Math.round(baseX - nx * head), (int) Math.round(baseY - ny * head));
		p.addPoint((int) Math.round(baseX - nx * shaft), (int) Math.round(baseY - ny * shaft));
		p.addPoint((int) Math.round(from.x - nx * shaft), (int) Math.round(from.y - ny * shaft));
		return p;
	}

	private static Polygon arrowHead(int x1, int y1, int x2, int y2, int size) {
		double angle = Math.atan2(y2 - y1, x2 - x1);
		Polygon head = new Polygon();
		head.addPoint(x2, y2);
		head.addPoint((int) Math.round(x2 - size * Math.cos(angle - Math.PI / 7)), (int) Math.round(y2 - size * Math.sin(angle - Math.PI / 7)));
		head.addPoint((int) Math.round(x2 - size * Math.cos(angle + Math.PI / 7)), (int) Math.round(y2 - size * Math.sin(angle + Math.PI / 7)));
		return head;
	}

	// ---------------------------------------------------------------- text

	/**
	 * The text broken into lines ("\n") that fit width pixels in font. A word wider than width
	 * keeps a line of its own.
	 */
	public static String wrapString(String text, int width, Font font) {
		if (text == null)
			return null;
		FontRenderContext frc = new FontRenderContext(null, true, true);
		StringBuffer result = new StringBuffer();
		String[] paragraphs = text.split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			if (p > 0)
				result.append("\n");
			StringTokenizer words = new StringTokenizer(paragraphs[p], " ");
			String line = "";
			while (words.hasMoreTokens()) {
				String word = words.nextToken();
				String tried = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && font.getStringBounds(tried, frc).getWidth() > width) {
					result.append(line).append("\n");
					line = word;
				}
				else {
					line = tried;
				}
			}
			result.append(line);
		}
		return result.toString();
	}

	/**
	 * Text pressed into the surface: a light copy one pixel down and right under the text in the
	 * current colour. Lines ("\n") go one under the other, starting with the baseline at y.
	 */
	public static void drawEngravedString(Graphics2D g, String text, int x, int y) {
		Color textColor = g.getColor();
		String[] lines = text.split("\n");
		int lineHeight = g.getFontMetrics().getHeight();
		for (int i = 0; i < lines.length; i++) {
			g.setColor(transparent(Color.WHITE, 0.6f));
			g.drawString(lines[i], x + 1, y + 1 + i * lineHeight);
			g.setColor(textColor);
			g.drawString(lines[i], x, y + i * lineHeight);
		}
	}

	/**
	 * A hint for the user, drawn in white on a dark band along the left, with its last line's
	 * baseline at y. Lines ("\n") are stacked upward from there.
	 */
	public static void drawHelperText(Graphics2D g, String text, int y) {
		if (text == null)
			return;
		Color oldColor = g.getColor();
		FontMetrics metrics = g.getFontMetrics();
		String[] lines = text.split("\n");
		int lineHeight = metrics.getHeight();
		int widest = 0;
		for (int i = 0; i < lines.length; i++)
			widest = Math.max(widest, metrics.stringWidth(lines[i]));
		// y is the bottom edge of the area: the last line's descent stays above it.
		y -= metrics.getDescent() + 2;
		int top = y - lines.length * lineHeight + metrics.getDescent();
		g.setColor(transparent(Color.BLACK, 0.6f));
		g.fillRect(5, top - 2, widest + 10, lines.length * lineHeight + 4);
		g.setColor(Color.WHITE);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 10, y - (lines.length - 1 - i) * lineHeight);
		g.setColor(oldColor);
	}

	/**
	 * The box drawBoxedString would draw for this text in font, centred at (x,y). The colours
	 * are not used for the size.
	 */
	public static Rectangle getBoxedStringRectangle(Font font, String text, int x, int y, int padX, int padY, Color fill, Color border, int borderWidth, Color textColor) {
		Rectangle2D textBounds = textBounds(font, text);
		int width = (int) Math.ceil(textBounds.getWidth()) + 2 * padX + 2 * borderWidth;
		int height = (int) Math.ceil(textBounds.getHeight()) + 2 * padY + 2 * borderWidth;
		return new Rectangle(x - width / 2, y - height / 2, width, height);
	}

	/**
	 * Text in a box centred at (x,y), in the current font: the box is filled with fill, edged with
	 * a border of borderWidth pixels in border (none for 0), and holds the text in textColor with
	 * padX and padY of room round it. Lines ("\n") are centred one under another. A null colour
	 * leaves that part out.
	 */
	public static void drawBoxedString(Graphics2D g, String text, int x, int y, int padX, int padY, Color fill, Color border, int borderWidth, Color textColor) {
		Rectangle box = getBoxedStringRectangle(g.getFont(), text, x, y, padX, padY, fill, border, borderWidth, textColor);
		drawBox(g, text, box, padX, padY, fill, border, borderWidth, textColor, true);
	}

	/**
	 * A message box centred at (x,y): black text on a nearly opaque white box, with padding room
	 * all round and a border of borderWidth pixels in borderColor.
	 */
	public static void drawBoxedString(Graphics2D g, String text, int x, int y, int padding, Color borderColor, int borderWidth) {
		drawBoxedString(g, text, x, y, padding, padding, transparent(Color.WHITE, 0.85f), borderColor, borderWidth, Color.BLACK);
	}

	/**
	 * As drawBoxedString, with the box's top left corner at (x,y). centerLines centres each line
	 * in the box; otherwise lines start at the left.
	 */
	public static void drawBoxedStringCorneredAt(Graphics2D g, String text, int x, int y, int padX, int padY, Color fill, Color border, int borderWidth, Color textColor, boolean centerLines) {
		Rectangle box = getBoxedStringRectangle(g.getFont(), text, 0, 0, padX, padY, fill, border, borderWidth, textColor);
		box.setLocation(x, y);
		drawBox(g, text, box, padX, padY, fill, border, borderWidth, textColor, centerLines);
	}

	private static void drawBox(Graphics2D g, String text, Rectangle box, int padX, int padY, Color fill, Color border, int borderWidth, Color textColor, boolean centerLines) {
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();
		if (fill != null) {
			g.setColor(fill);
			g.fillRect(box.x, box.y, box.width, box.height);
		}
		if (border != null && borderWidth > 0) {
			g.setColor(border);
			g.setStroke(new BasicStroke(borderWidth));
			// The stroke is centred on the outline, so it is drawn half a width inside the box.
			g.drawRect(box.x + borderWidth / 2, box.y + borderWidth / 2, box.width - borderWidth, box.height - borderWidth);
		}
		if (textColor != null) {
			g.setColor(textColor);
			FontMetrics metrics = g.getFontMetrics();
			String[] lines = text.split("\n");
			int lineY = box.y + borderWidth + padY + metrics.getAscent();
			for (int i = 0; i < lines.length; i++) {
				int lineX = box.x + borderWidth + padX;
				if (centerLines)
					lineX = box.x + (box.width - metrics.stringWidth(lines[i])) / 2;
				g.drawString(lines[i], lineX, lineY);
				lineY += metrics.getHeight();
			}
		}
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}

	private static Rectangle2D textBounds(Font font, String text) {
		FontRenderContext frc = new FontRenderContext(null, true, true);
		String[] lines = text.split("\n");
		double width = 0;
		for (int i = 0; i < lines.length; i++)
			width = Math.max(width, font.getStringBounds(lines[i], frc).getWidth());
		double lineHeight = font.getLineMetrics("Mg", frc).getHeight();
		return new Rectangle2D.Double(0, 0, width, lineHeight * lines.length);
	}

	// ---------------------------------------------------------------- fonts and components

	private static Font dejaFont;
	private static Font symbolFont;

	/**
	 * The DejaVu Sans face at the given size, for text that needs wide character coverage. Without
	 * that face installed, the logical SansSerif face is used.
	 */
	public static Font getDejaFontSized(int size) {
		if (dejaFont == null)
			dejaFont = new Font(firstInstalledFamily(new String[] { "DejaVu Sans" }, "SansSerif"), Font.PLAIN, 12);
		return dejaFont.deriveFont((float) size);
	}

	/**
	 * A 12 point face that can show the team symbols (such as \u2605, \u221e and \u00a7).
	 */
	public static Font getSymbolFont() {
		if (symbolFont == null) {
			String family = firstInstalledFamily(new String[] { "Lucida Grande", "Arial Unicode MS", "DejaVu Sans", "Segoe UI Symbol" }, "SansSerif");
			symbolFont = new Font(family, Font.PLAIN, 12);
		}
		return symbolFont;
	}

	/**
	 * The symbol face, bold, at the size of g's font plus one point per bonus point (at most six),
	 * so bigger bonuses stand out.
	 */
	public static Font getSymbolFontForBonus(Graphics2D g, int bonus) {
		float size = g.getFont().getSize2D() + Math.max(0, Math.min(bonus, 6));
		return getSymbolFont().deriveFont(Font.BOLD, size);
	}

	private static String firstInstalledFamily(String[] wanted, String fallback) {
		try {
			String[] installed = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			for (int w = 0; w < wanted.length; w++)
				for (int i = 0; i < installed.length; i++)
					if (installed[i].equals(wanted[w]))
						return wanted[w];
		}
		catch (Throwable e) {
		}
		return fallback;
	}

	public static JLabel getJLabelWithFont(String text, Font font) {
		JLabel label = new JLabel(text);
		label.setFont(font);
		return label;
	}

	/** A JPanel that lets what is behind it show through. */
	public static JPanel getNonOpaqueJPanel() {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		return panel;
	}

	public static JPanel getNonOpaqueJPanel(LayoutManager layout) {
		JPanel panel = new JPanel(layout);
		panel.setOpaque(false);
		return panel;
	}
}

/*
 * Stores points with a parallel type array on top of DoublePointBuffer; the new* methods start
 * primitives and the add*Curve methods extend them, with elliptic arcs turned into cubics. The
 * next* methods walk from one start entry to the next, which readers such as the shape splitter
 * use to cut the path into primitives. A shared pool lets callers borrow scratch geometries
 * through allocate and return them through recycle.
 */
package com.galrodor.map.geomap.geo;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A path of points, areas and lines. Every entry has a point and a type byte:
 * 1 a single point, 2 the start of a line, 3 the start of an area, 4 the start of a further ring
 * (hole or part) of the current area, 5 a straight segment to this point, 6 a curve control point
 * (one before a 5 gives a quadratic, two a cubic curve). A primitive runs from an entry of a type
 * other than 5 and 6 to the next such entry. Elliptic arcs are stored as cubic curves.
 */
public class DoubleGeometry extends DoublePointBuffer
{
	public static final byte POINT = 1;
	public static final byte LINE = 2;
	public static final byte AREA = 3;
	public static final byte AREA_PART = 4;
	public static final byte LINEAR = 5;
	public static final byte CONTROL = 6;

	/**
	 * Shared by all threads and guarded by synchronizing on it; at most POOL_MAX geometries are
	 * kept, and further recycled ones are simply dropped.
	 */
	protected static final Vector POOL = new Vector();
	protected static final int POOL_MAX = 64;

	public byte[] types;

	public DoubleGeometry()
	{
		super(16);
		types = new byte[16];
	}

	/**
	 * Creates a geometry of size entries, to be filled in through x, y and types.
	 */
	public DoubleGeometry(int size)
	{
		super(size);
		types = new byte[size];
		// The entries count as present at once, so the caller fills x, y and types by index rather
		// than through addPoint.
		this.size = size;
	}

	public DoubleGeometry(DoubleGeometry geo)
	{
		this(geo.size);
		copyFrom(geo);
	}

	/**
	 * Takes a cleared geometry from the pool, or a new one; give it back with recycle().
	 */
	public static DoubleGeometry allocate()
	{
		synchronized (POOL)
		{
			// Recycled geometries are cleared before they enter the pool, so either way the caller
			// gets an empty one.
			if (POOL.size() > 0)
				return (DoubleGeometry) POOL.remove(POOL.size() - 1);
		}
		return new DoubleGeometry();
	}

	/**
	 * Clears this geometry and returns it to the pool of allocate(). Subclasses (shapes with
	 * cached state) are not pooled. The caller must not use it afterwards.
	 */
	public void recycle()
	{
		clear();
		// An exact class test: a subclass instance is cleared but not pooled, so allocate only
		// ever hands out plain DoubleGeometry objects.
		if (getClass() != DoubleGeometry.class) return;
		synchronized (POOL)
		{
			if (POOL.size() < POOL_MAX) POOL.addElement(this);
		}
	}

	public void setCapacity(int capacity)
	{
		super.setCapacity(capacity);
		// super.setCapacity may have grown x; types follows to the same length, copying only the
		// used entries.
		if (types.length < x.length)
		{
			byte[] nt = new byte[x.length];
			System.arraycopy(types, 0, nt, 0, size);
			types = nt;
		}
	}

	/**
	 * Shrinks the arrays to the used size.
	 */
	public void trim()
	{
		if (x.length == size) return;
		double[] nx = new double[size];
		double[] ny = new double[size];
		byte[] nt = new byte[size];
		System.arraycopy(x, 0, nx, 0, size);
		System.arraycopy(y, 0, ny, 0, size);
		System.arraycopy(types, 0, nt, 0, size);
		x = nx;
		y = ny;
		types = nt;
	}

	public void addPoint(byte type, double px, double py)
	{
		setCapacity(size + 1);
		x[size] = px;
		y[size] = py;
		types[size] = type;
		size++;
	}

	/**
	 * Same as addLinearCurve.
	 */
	public void addPoint(double px, double py)
	{
		addLinearCurve(px, py);
	}

	public void newPoint(double px, double py)
	{
		addPoint(POINT, px, py);
	}

	public void newLine(double px, double py)
	{
		addPoint(LINE, px, py);
	}

	public void newArea(double px, double py)
	{
		addPoint(AREA, px, py);
	}

	public void newAreaPart(double px, double py)
	{
		addPoint(AREA_PART, px, py);
	}

	/**
	 * Adds a straight segment; on an empty geometry the point starts a line.
	 */
	public void addLinearCurve(double px, double py)
	{
		// On an empty geometry the first point must be a start entry, so it becomes type 2 instead
		// of 5.
		addPoint(size == 0 ? LINE : LINEAR, px, py);
	}

	public void addQuadraticCurve(double x1, double y1, double x2, double y2)
	{
		addPoint(CONTROL, x1, y1);
		addPoint(LINEAR, x2, y2);
	}

	public void addCubicCurve(double x1, double y1, double x2, double y2, double x3, double y3)
	{
		addPoint(CONTROL, x1, y1);
		addPoint(CONTROL, x2, y2);
		addPoint(LINEAR, x3, y3);
	}

	/**
	 * Adds an elliptic arc from the last point to (x2, y2), as an SVG arc: radii rx and ry, the
	 * ellipse turned by rotation (radians); sweep true runs in the direction of growing angles
	 * (clockwise on screen), short_way picks the smaller of the two possible arcs. Radii that are
	 * too small are scaled up until the arc fits.
	 */
	public void addEllipticCurve(double rx, double ry, double rotation, boolean sweep, boolean short_way, double x2, double y2)
	{
		// A previous point is required: on an empty geometry size - 1 is -1 and the array access
		// throws.
		double x1 = x[size - 1], y1 = y[size - 1];
		rx = Math.abs(rx);
		ry = Math.abs(ry);
		// A zero radius or equal end points give no ellipse, so a straight segment is added
		// instead.
		if (rx == 0.0 || ry == 0.0 || (x1 == x2 && y1 == y2))
		{
			addLinearCurve(x2, y2);
			return;
		}
		double cos = Math.cos(rotation), sin = Math.sin(rotation);
		// end point parametrisation to centre parametrisation (SVG 1.1, appendix F.6.5)
		double hx = (x1 - x2) / 2.0, hy = (y1 - y2) / 2.0;
		double px = cos * hx + sin * hy, py = -sin * hx + cos * hy;
		double lambda = px * px / (rx * rx) + py * py / (ry * ry);
		// lambda above 1 means no ellipse with these radii reaches both ends; scaling by its root
		// puts the ends on the ellipse. For example, ends (0, 0) and (4, 0) with rx = ry = 1 give
		// lambda 4, so both radii become 2.
		if (lambda > 1.0)
		{
			rx *= Math.sqrt(lambda);
			ry *= Math.sqrt(lambda);
		}
		double num = rx * rx * ry * ry - rx * rx * py * py - ry * ry * px * px;
		double coef = Math.sqrt(Math.max(0.0, num / (rx * rx * py * py + ry * ry * px * px)));
		// Of the two possible centres, this sign picks the one that matches the flags; in the
		// example num is 0, so coef is 0 and the centre is the midpoint (2, 0).
		if (short_way != sweep) coef = -coef;
		double cpx = coef * rx * py / ry, cpy = -coef * ry * px / rx;
		double cx = cos * cpx - sin * cpy + (x1 + x2) / 2.0;
		double cy = sin * cpx + cos * cpy + (y1 + y2) / 2.0;
		double a1 = Math.atan2((py - cpy) / ry, (px - cpx) / rx);
		// delta starts between -pi and pi and is then moved into the direction of sweep; in the
		// example a1 is pi and delta is -pi, which sweep true turns into pi.
		double delta = Math.atan2((-py - cpy) / ry, (-px - cpx) / rx) - a1;
		if (sweep && delta < 0.0) delta += 2.0 * Math.PI;
		if (!sweep && delta > 0.0) delta -= 2.0 * Math.PI;
		// one cubic per quarter turn at most
		int n = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2.0) - 1e-9);
		// In the example n is 2 and each step is a quarter turn; the 1e-9 in n keeps an exact
		// quarter turn from becoming two pieces through rounding.
		double step = delta / n;
		// The tangent length factor for one cubic per step; for a quarter turn it is about 0.5523
		// of the radius.
		double t = 4.0 / 3.0 * Math.tan(step / 4.0);
		double a = a1;
		for (int i = 0; i < n; i++)
		{
			double b = a + step;
			double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
			double ex = rx * cb, ey = ry * sb;
			// The last piece ends exactly at (x2, y2), so rounding in the angle sum cannot leave a
			// gap.
			double end_x = i == n - 1 ? x2 : cx + cos * ex - sin * ey;
			double end_y = i == n - 1 ? y2 : cy + sin * ex + cos * ey;
			// control points along the tangents at both ends
			double dax = -rx * sa, day = ry * ca, dbx = -rx * sb, dby = ry * cb;
			// Each curve starts at the previous end point, so the pieces join without a gap.
			addCubicCurve(x[size - 1] + t * (cos * dax - sin * day), y[size - 1] + t * (sin * dax + cos * day),
				end_x - t * (cos * dbx - sin * dby), end_y - t * (sin * dbx + cos * dby), end_x, end_y);
			a = b;
		}
	}

	/**
	 * Returns the index of the first primitive start (type other than 5 and 6) at or after index,
	 * or size.
	 */
	public int nextPrimitive(int index)
	{
		while (index < size && (types[index] == LINEAR || types[index] == CONTROL)) index++;
		return index;
	}

	/**
	 * Like nextPrimitive, but further rings (type 4) belong to their area, so this returns the
	 * start of the next point, line or area.
	 */
	public int nextSegment(int index)
	{
		while (index < size && (types[index] == LINEAR || types[index] == CONTROL || types[index] == AREA_PART)) index++;
		return index;
	}

	/**
	 * Returns the index of the first entry of the given type at or after index, or size.
	 */
	public int nextIndex(int index, int type)
	{
		while (index < size && types[index] != type) index++;
		return index;
	}

	/**
	 * Replaces the content with a copy of geo.
	 */
	public void copyFrom(DoubleGeometry geo)
	{
		// size is reset first, so the append starts at 0 and the result is exactly geo.
		size = 0;
		copyFrom(geo, 0, geo.size);
	}

	/**
	 * Appends num entries of geo starting at start.
	 */
	public void copyFrom(DoubleGeometry geo, int start, int num)
	{
		int offset = size;
		setSize(size + num);
		System.arraycopy(geo.x, start, x, offset, num);
		System.arraycopy(geo.y, start, y, offset, num);
		System.arraycopy(geo.types, start, types, offset, num);
	}

	/**
	 * Appends all entries of geo.
	 */
	public void addGeometry(DoubleGeometry geo)
	{
		copyFrom(geo, 0, geo.size);
	}

	/**
	 * Lists the entries as "type:x,y" separated by blanks; fromString reads this form.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < size; i++)
		{
			if (i > 0) buf.append(' ');
			// The byte is appended as a decimal number, and the text form of each double reads
			// back to the same value in fromString.
			buf.append(types[i]).append(':').append(x[i]).append(',').append(y[i]);
		}
		return buf.toString();
	}

	/**
	 * Replaces the content with the entries of a string in the form of toString.
	 */
	public void fromString(String str)
	{
		clear();
		StringTokenizer tokens = new StringTokenizer(str, " \t\r\n");
		while (tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			int colon = token.indexOf(':');
			int comma = token.indexOf(',');
			// A token without a colon or comma throws a string index or number format exception,
			// keeping the entries read so far.
			addPoint(Byte.parseByte(token.substring(0, colon)),
				Double.parseDouble(token.substring(colon + 1, comma)),
				Double.parseDouble(token.substring(comma + 1)));
		}
	}
}

/*
 * Places sign-style text labels (text with an optional box, border, outline and shadow) on map
 * geometry and produces SignLabel instances that carry precomputed positions. init reads the
 * styling and a list of allowed anchor positions from SDF properties once. startLabeling then
 * fixes the text, font and geometry and measures the text through createOffsets. Each nextLabel
 * call pulls candidates from nextPoint, which walks the geometry one primitive at a time and
 * refills a candidate buffer with polyline spacing points, polygon scanline midpoints or rectangle
 * and point anchors. The per-run fields are shared mutable state, so labeling runs on one instance
 * must not interleave.
 */
package com.galrodor.map.geomap.layout.labeling.sign;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.OffsetInt;
import com.galrodor.map.geomap.layout.labeling.FontList;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Vector;

public class LabelGeneratorSign extends LabelGenerator {

	/**
	 * Order in which evenly spaced polyline points are stored, chosen by how many points are used
	 * (1, 3 or 5): entry k gives the buffer slot of the k-th point from the line start. Slot 0
	 * therefore holds the middle point and later slots move outward; with five points the 3rd goes
	 * to slot 0, the 2nd to slot 1, the 4th to slot 2, the 1st to slot 3 and the 5th to slot 4.
	 */
	static int [] [] LABEL_POSITIONS = new int [3] [];

	static {
		LABEL_POSITIONS[0] = new int [1];
		LABEL_POSITIONS[1] = new int [3];
		LABEL_POSITIONS[2] = new int [5];

		LABEL_POSITIONS[0][0] = 0;
		LABEL_POSITIONS[1][0] = 1;
		LABEL_POSITIONS[1][1] = 0;
		LABEL_POSITIONS[1][2] = 2;
		LABEL_POSITIONS[2][0] = 3;
		LABEL_POSITIONS[2][1] = 1;
		LABEL_POSITIONS[2][2] = 0;
		LABEL_POSITIONS[2][3] = 2;
		LABEL_POSITIONS[2][4] = 4;
	}

	FontList label_font_list;
	RenderColor text_color, text_shadow_color, background_color, border_color, text_border_color;
	OffsetInt rounding;
	/**
	 * border_width keeps 1 only until init sees a border color, where borderWidth then defaults to
	 * 0; min_width widens the box for short texts.
	 */
	double border_width = 1, min_width;
	/**
	 * text_border_width_fac is a fraction of the font ascent, which createOffsets turns into
	 * text_border_width for the current font.
	 */
	double text_border_width, text_border_width_fac;
	int text_shadow_xoff = 1, text_shadow_yoff = 1;
	/**
	 * ValidPosition entries in configuration order; rectangles and points yield one candidate per
	 * entry, in this order.
	 */
	Vector valid_positions = new Vector ();

	/**
	 * enable_3d lets SignLabel.paint take its 3D path when the engine supports it; flexible_labels
	 * makes nextLabel shift boxes that stick out of the render bounds back inside.
	 */
	boolean enable_3d = true;
	boolean flexible_labels = false;

	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);

		label_font_list = new FontList (props);

		text_color = SDFUtil.getColor(props, "textColor", RenderColor.BLACK);
		text_border_color = SDFUtil.getColor(props, "textBorderColor", null);
		if (text_border_color != null) {
			// Read only when an outline color exists; otherwise the factor stays 0 and the
			// computed outline width is 0.
			text_border_width_fac = props.getDouble("textBorderWidth", 0.15);
		}

		text_shadow_color = SDFUtil.getColor(props, "textShadowColor", null);
		if (text_shadow_color != null) {
			text_shadow_xoff = props.getInteger ("textShadowXOffset", 1);
			text_shadow_yoff = props.getInteger ("textShadowYOffset", 1);
		}
		
		background_color = SDFUtil.getColor(props, "backgroundColor", null);
		border_color = SDFUtil.getColor(props, "borderColor", null);
		if (border_color != null) {
			border_width = props.getDouble("borderWidth", 0);
		}
		rounding = SDFUtil.getOffsetInt(props, "roundOff", new OffsetInt (0,0));

		min_width = props.getDouble("minWidth", 0);

		enable_3d = props.getBoolean("enable3D", true);
		
		flexible_labels = props.getBoolean("flexibleLabels", false);
		
		// positioning is a list of triples "x y alignment" separated by whitespace or commas, e.g.
		// "0 4 north, 6 0 east" adds two positions. A trailing incomplete triple is dropped
		// silently, a non-numeric offset becomes an Exception quoting the whole string, and an
		// unknown alignment word also throws.
		String val_pos = props.getString("positioning", null);
		if (val_pos != null) {
			SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
			tokenizer.reset (val_pos, "\t\n\r\f ,");

			try {
				while (tokenizer.hasMoreTokens ()) {
					double x = Double.valueOf (tokenizer.nextToken ()).doubleValue();
					if (! tokenizer.hasMoreTokens ()) {
						break;
					}
					double y = Double.valueOf (tokenizer.nextToken()).doubleValue();
					if (! tokenizer.hasMoreTokens ()) {
						break;
					}
					String alignment_str = tokenizer.nextToken();
					// Codes run clockwise from north (0) to northwest (7), with 8 for center;
					// getLabelPointsRectangle tests these same codes.
					int alignment;
					if (alignment_str.equals("north")) {
						alignment = 0;
					}
					else if (alignment_str.equals("northwest")) {
						alignment = 7;
					}
					else if (alignment_str.equals("northeast")) {
						alignment = 1;
					}

					else if (alignment_str.equals("west")) {
						alignment = 6;
					}
					else if (alignment_str.equals("east")) {
						alignment = 2;
					}

					else if (alignment_str.equals("southeast")) {
						alignment = 3;
					}
					else if (alignment_str.equals("southwest")) {
						alignment = 5;
					}
					else if (alignment_str.equals("south")) {
						alignment = 4;
					}

					else if (alignment_str.equals("center")) {
						alignment = 8;
					}
					else {
						throw new Exception ("Unknown alignment: " + alignment_str);
					}
					addValidPosition (x, y, alignment);
				}
				tokenizer.recycle ();
			}
			catch (NumberFormatException e) {
				tokenizer.recycle();
				throw new Exception ("Could not parse valid positions '" + val_pos + "'");
			}
		}
		else {
			// centered
			addValidPosition (0, 0, 8);
		}
	}

	/**
	 * A null color falls back to black, matching the init default.
	 */
	public void setTextColor (RenderColor color) {
		this.text_color = color != null ? color : RenderColor.BLACK;
	}

	/**
	 * Unlike the text color, null is kept here and switches the text outline off.
	 */
	public void setTextBorderColor (RenderColor color) {
		this.text_border_color = color;
	}
	
	public boolean validLabel (String label) {
		boolean ok = super.validLabel(label);

		return ok;
	}

	/**
	 * How the offsets are applied depends on the alignment; see getLabelPointsRectangle.
	 */
	public void addValidPosition (double offset_x, double offset_y, int alignment) {
		ValidPosition pos = new ValidPosition ();
		pos.alignment = alignment;
		pos.offset_x = offset_x;
		pos.offset_y = offset_y;

		valid_positions.addElement (pos);
	}

	public void finishLabeling () {
	}

	/**
	 * Per-run state set by startLabeling and read by nextLabel and nextPoint; geo_index is the
	 * next unread geometry entry and label_index the next unread candidate in label_points.
	 */
	String label_str;
	RenderFont font;

	BoundingBox render_bounds = null;
	DoubleGeometry geometry = null;
	int geo_index = 0;
	/**
	 * Scratch point overwritten on every nextLabel call.
	 */
	DoublePoint p = new DoublePoint ();
	DoublePointBuffer label_points = new DoublePointBuffer ();
	int label_index = 0;
	RenderEngine render_engine = null;
	RenderContext render_context = null;

	/**
	 * Must run before nextLabel for each geometry and text; it resets both cursors so candidates
	 * restart from the first primitive, and it measures the text with the given font.
	 */
	public void startLabeling(RenderContext context, RenderEngine engine, DoubleGeometry geometry, String label, RenderFont argFont) {
		this.label_str = label;

		render_bounds = engine.getRenderBounds();
		this.font = argFont;

		this.geometry = geometry;
		this.render_engine = engine;
		this.render_context = context;
		label_points.clear ();
		geo_index = 0;
		label_index = 0;

		createOffsets();
	}

	/**
	 * Computes the box and text anchor relative to the label point, which is the box center.
	 * Example: width 40, ascent 10, descent 3 and min_width 0 give a 40 x 13 box, a text origin at
	 * (-20, 3.5) so the baseline sits descent above the box bottom, and a box corner at (-20,
	 * -6.5). A border or background adds 2 units of padding left and right and 1 top and bottom,
	 * giving 44 x 15 at (-22, -7.5).
	 */
	private void createOffsets() {
		// The engine must hold this label's font before the metrics below are read.
		render_engine.setFont (this.font);

		double ascent = render_engine.getFontAscent ();
		double descent = render_engine.getFontDescent ();

		// Outline width scales with the font, e.g. factor 0.15 and ascent 20 give 3.
		text_border_width = this.text_border_width_fac * ascent;

		double label_width = render_engine.getFontWidth(label_str);
		// The box is at least min_width wide, while the text stays centered on its own width.
		border_rect_width = min_width > label_width ? min_width : label_width;
		border_rect_height = ascent+descent;

		offset_text_pos_x = -label_width/2;
		offset_text_pos_y = border_rect_height/2-descent;

		offset_border_pos_x = -border_rect_width/2;
		offset_border_pos_y = -border_rect_height/2;
		if (this.border_color != null || this.background_color != null) {
			offset_border_pos_x -= 2;
			offset_border_pos_y -= 1;

			border_rect_width += 4;
			border_rect_height += 2;
		}

	}

	double offset_text_pos_x, offset_text_pos_y, offset_border_pos_x, offset_border_pos_y, border_rect_width, border_rect_height;

	/**
	 * Returns the first remaining candidate inside the render bounds, or null once the geometry is
	 * exhausted; candidates outside the bounds are dropped, not retried. A SignLabel passed in is
	 * reused; any other Label is ignored and a new one is created.
	 */
	public Label nextLabel(Label last_instance) {
		SignLabel result;

		while (this.nextPoint (p)) {
			if (this.render_bounds.contains (p.x, p.y)) {
				// Bounds are checked on the raw point, so shifting only moves labels whose anchor
				// is inside but whose box sticks out.
				if (flexible_labels) {
					adjustPoint(p);
				}

				// Snaps to the half unit, e.g. 12.3 and 12.9 both become 12.5.
				p.x = Math.floor (p.x) + 0.5;
				p.y = Math.floor (p.y) + 0.5;

				if (last_instance != null && last_instance instanceof SignLabel) {
					result = (SignLabel) last_instance;
				} else {
					result = new SignLabel ();
				}
				result.init (label_str, this);
				result.label_pos_x = p.x;
				result.label_pos_y = p.y;
				result.setPriority (p.y);

				result.font = this.font;

				result.text_pos_x = p.x + offset_text_pos_x;
				result.text_pos_y = p.y + offset_text_pos_y;

				result.text_border_width = text_border_width;

				result.border_pos_x = p.x + offset_border_pos_x;
				result.border_pos_y = p.y + offset_border_pos_y;

				result.border_rect_width = border_rect_width;
				result.border_rect_height = border_rect_height;

				result.border_width = border_width;

				// The collision box is the full border rectangle, padding included, not just the
				// text.
				result.setBB(result.border_pos_x, result.border_pos_y, result.border_rect_width, result.border_rect_height);

				return result;
			}
		}
		return null;
	}

	/**
	 * Moves p so the border box lies inside render_bounds with a 1-unit margin. Example: bounds.x
	 * 0, corner offset -22 and p.x 10 put the left edge at -12, so p.x becomes 0 + 22 + 1 = 23 and
	 * the edge lands at 1. Right and bottom are checked after left and top, so a box larger than
	 * the bounds ends up aligned to the right and bottom sides.
	 */
	protected void adjustPoint(DoublePoint p) {
		if (p.x + offset_border_pos_x < this.render_bounds.x) {
			p.x = render_bounds.x-offset_border_pos_x+1;
		}
		if (p.y + offset_border_pos_y < this.render_bounds.y) {
			p.y = render_bounds.y-offset_border_pos_y+1;
		}
		if (p.x + offset_border_pos_x + border_rect_width > render_bounds.x + render_bounds.dx) {
			p.x = render_bounds.x + render_bounds.dx - offset_border_pos_x - border_rect_width-1;
		}
		if (p.y + offset_border_pos_y + border_rect_height > render_bounds.y + render_bounds.dy) {
			p.y = render_bounds.y + render_bounds.dy - offset_border_pos_y - border_rect_height-1;
		}
		
	}

	/**
	 * Fills p and returns true, or returns false when no geometry is set or no candidates remain.
	 * Candidates are built lazily: whenever the buffer is used up, the loop converts the next
	 * primitive into a fresh list. A primitive that yields nothing, such as a polygon with no
	 * crossings, is passed over because the loop retries until the buffer holds a point.
	 */
	public boolean nextPoint (DoublePoint p) {
		if (geometry != null) {
			while (label_index >= label_points.size) {
				if (geo_index >= geometry.size)
					return false;

				byte type = geometry.types [geo_index];

				if (type == 2) {
					// polyline
					int next = geometry.nextPrimitive (geo_index + 1);

					this.getLabelPointsPolyline (geometry, geo_index, next, label_points);
					label_index = 0;
					geo_index = next;
				} else if (type == 3) {
					// polygon
					int next = geometry.nextPrimitive (geo_index + 1);

					getLabelPointsPolygon (geometry, geo_index, next, label_points);
					label_index = 0;
					geo_index = next;
				} else if (type == 10) {
					// rectangle: corner followed by extent
					double x = geometry.x[geo_index];
					// A rectangle takes two entries, corner then extent, so geo_index advances by
					// two.
					double y = geometry.y[geo_index++];
					double dx = geometry.x[geo_index];
					double dy = geometry.y[geo_index++];

					getLabelPointsRectangle (x, y, dx, dy, label_points);
					label_index = 0;
				} else if (type == 1) {
					// single point
					getLabelPointsRectangle (geometry.x[geo_index], geometry.y[geo_index], 0, 0, label_points);
					label_index = 0;
					geo_index++;
				} else if (type == 4) {
					// skip the whole primitive
					geo_index = geometry.nextPrimitive (geo_index +1);
				} else {
					// Entries of any other type are skipped one at a time.
					geo_index++;
				}
			}
			p.x = label_points.x [label_index];
			p.y = label_points.y [label_index];
			label_index++;
			return true;
		}
		return false;
	}

	/**
	 * Produces one candidate per ValidPosition around the box (x, y, dx, dy), where a point uses
	 * dx = dy = 0, relying on createOffsets having sized the box. North puts the box bottom at y -
	 * offset_y and south puts its top at y + dy + offset_y. West puts its right edge at x -
	 * offset_x and east its left edge at x + dx + offset_x. Any other code centers the box on the
	 * rectangle center shifted by the offsets. Example: a 44-wide box with corner offset -22,
	 * placed east of x + dx = 100 with offset 5, gets px = 100 + 5 + 44 - 22 = 127, so its left
	 * edge is at 105.
	 */
	public void getLabelPointsRectangle (double x, double y, double dx, double dy, DoublePointBuffer label_points) {
		label_points.clear ();
		
		for (int index = 0; index < valid_positions.size (); index ++) {
			ValidPosition pos = (ValidPosition) valid_positions.elementAt (index);
			double py;

			// north, northwest, northeast
			if (pos.alignment == 0 || pos.alignment == 7 || pos.alignment == 1) {
				py = y - pos.offset_y - (this.border_rect_height + this.offset_border_pos_y);
			// south, southwest, southeast
			} else if (pos.alignment == 4 || pos.alignment == 5 || pos.alignment == 3) {
				py = y + dy + pos.offset_y - this.offset_border_pos_y;
			} else {
				py = dy / 2 + y + pos.offset_y;
			}
			double px;
			// west, northwest, southwest
			if (pos.alignment == 6 || pos.alignment == 7 || pos.alignment == 5) {
				px = x - pos.offset_x + this.offset_border_pos_x;
			// east, northeast, southeast
			} else if (pos.alignment == 2 || pos.alignment == 1 || pos.alignment == 3) {
				px = x + dx + pos.offset_x + this.border_rect_width + offset_border_pos_x;
			} else {
				px = dx / 2 + x + pos.offset_x;
			}
			label_points.addPoint (px, py);
		}
	}

	/**
	 * Picks candidates inside the ring formed by entries start to end-1, with the last entry
	 * joined back to the first. A horizontal and a vertical line through the bounding-box center
	 * cut the ring, and each inside span's midpoint becomes a candidate; candidates are then
	 * emitted nearest to the box center first. Example: a square from (0,0) to (10,10) yields
	 * (5,5) twice, once from each line.
	 */
	public void getLabelPointsPolygon (DoublePointBuffer points, int start, int end, DoublePointBuffer label_points) {
		BoundingBox bb = new BoundingBox ();
		for (int i = start; i < end; i++) {
			bb.addPoint (points.x [i], points.y [i]);
		}
		
		double 
		center_x = bb.x+ bb.dx / 2,
		center_y = bb.y+ bb.dy / 2;

		label_points.clear ();
		// mid_points must be emptied here because both add methods only append to it.
		mid_points.setSize (0);

		addXMidPoints (points, start, end, bb.y + bb.dy / 2, mid_points, cut_points);
		addYMidPoints (points, start, end, bb.x + bb.dx / 2, mid_points, cut_points);
		
		int points_left = mid_points.getSize ();
		// Each pass takes the nearest unused point and marks it used by setting x to NaN, which
		// getNearestPointIndex skips, so every midpoint is emitted once.
		while (points_left > 0) {
			int index = getNearestPointIndex (mid_points, center_x, center_y);
			if (index >= 0) {
				label_points.addPoint (mid_points.x [index], mid_points.y [index]);
				mid_points.x [index] = Double.NaN;
			}
			points_left--;
		}
	}
	
	/**
	 * Scratch buffers shared across polygon calls; their contents matter only during one
	 * getLabelPointsPolygon call.
	 */
	DoublePointBuffer mid_points = new DoublePointBuffer ();
	DoublePointBuffer cut_points = new DoublePointBuffer ();

	/**
	 * Index of the smallest y that is not NaN, since NaN marks an already consumed point; returns
	 * 0 when all values are NaN or the buffer is empty.
	 */
	int getMinYPointIndex (DoublePointBuffer points) {
		double min = Double.POSITIVE_INFINITY;
		int min_point = 0;
		int pointsSize = points.size;
		for (int i = 0; i < pointsSize; i++) {
			double py = points.y [i];
			if (! Double.isNaN (py)) {
				if (py < min) {
					min = py;
					min_point = i;
				}
			}
		}
		return min_point;
	}

	/**
	 * Same as getMinYPointIndex, applied to x.
	 */
	int getMinXPointIndex (DoublePointBuffer points) {
		double min = Double.POSITIVE_INFINITY;
		int min_point = 0;
		int pointsSize = points.size;
		for (int i = 0; i < pointsSize; i++) {
			double px = points.x [i];
			if (! Double.isNaN (px)) {
				if (px < min) {
					min = px;
					min_point = i;
				}
			}
		}
		return min_point;
	}


	/**
	 * Cuts the ring with the vertical line at x and appends the midpoint of each inside span. Each
	 * edge runs from the previous vertex to the current one, and the first edge closes the ring
	 * from the last vertex. Vertical edges are skipped, so the division below never divides by
	 * zero. An edge counts when it crosses the line or starts on it, never when it only ends on
	 * it, so a vertex lying on the line is counted by at most one of its edges.
	 */
	void addYMidPoints (DoublePointBuffer area, int start, int end, double x, DoublePointBuffer midPoints, DoublePointBuffer cut_points)
	{
		cut_points.setSize (0);

		double last_point_x, last_point_y, cur_point_x, cur_point_y;
		for (int i = start; i < end; i++) {
			if (i == start) {
				last_point_x = area.x [end-1];
				last_point_y = area.y [end-1];

				cur_point_x = area.x [start];
				cur_point_y = area.y [start];
			}
			else {
				last_point_x = area.x [i-1];
				last_point_y = area.y [i-1];

				cur_point_x = area.x [i];
				cur_point_y = area.y [i];
			}

			if (cur_point_x != last_point_x && ! (last_point_x < x && cur_point_x <= x) && ! (x < last_point_x && x <= cur_point_x)) {
				double dx = cur_point_x - last_point_x;
				double dy = cur_point_y - last_point_y;

				double l = (x - cur_point_x) / dx;
				double y = cur_point_y + l * dy;

				cut_points.addPoint (x, y);
			}
		}

		// Crossings are paired in ascending y (1st with 2nd, 3rd with 4th), found by repeated
		// minimum search with NaN marking; e.g. crossings at 2, 8, 12 and 20 give midpoints 5 and
		// 16. With an odd count the largest crossing stays unpaired.
		int pair_count = cut_points.getSize () / 2;
		for (int i = 0; i < pair_count; i++) {
			int index = this.getMinYPointIndex (cut_points);
			double y1 = cut_points.y [index];
			cut_points.y [index] = Double.NaN;

			index = getMinYPointIndex (cut_points);
			double y2 = cut_points.y [index];
			cut_points.y [index] = Double.NaN;

			midPoints.addPoint (x, (y1+ y2)/2);
		}
	}

	/**
	 * Mirror of addYMidPoints for the horizontal line at y: horizontal edges are skipped and
	 * crossings are paired in ascending x.
	 */
	void addXMidPoints (DoublePointBuffer area, int start, int end, double y, DoublePointBuffer midPoints, DoublePointBuffer cut_points)
	{
		cut_points.setSize (0);

		double last_point_x, last_point_y, cur_point_x, cur_point_y;
		for (int i = start; i < end; i++) {
			if (i == start) {
				last_point_x = area.x [end-1];
				last_point_y = area.y [end-1];

				cur_point_x = area.x [start];
				cur_point_y = area.y [start];
			}
			else {
				last_point_x = area.x [i-1];
				last_point_y = area.y [i-1];

				cur_point_x = area.x [i];
				cur_point_y = area.y [i];
			}

			if (cur_point_y != last_point_y && ! (last_point_y < y && cur_point_y <= y) && ! (y < last_point_y && y <= cur_point_y)) {
				double dx = cur_point_x - last_point_x;
				double dy = cur_point_y - last_point_y;

				double l = (y - cur_point_y) / dy;
				double x = cur_point_x + l * dx;

				cut_points.addPoint (x, y);
			}
		}

		int pair_count = cut_points.getSize () / 2;
		for (int i = 0; i < pair_count; i++) {
			int index = this.getMinXPointIndex (cut_points);
			double x1 = cut_points.x [index];
			cut_points.x [index] = Double.NaN;

			index = getMinXPointIndex (cut_points);
			double x2 = cut_points.x [index];
			cut_points.x [index] = Double.NaN;

			midPoints.addPoint ((x1+ x2)/2, y);
		}
	}

	/**
	 * Linear search on squared distance, which needs no square root to compare; points with NaN x
	 * are consumed and skipped, and -1 means none is left.
	 */
	public int getNearestPointIndex (DoublePointBuffer points, double center_x, double center_y) {
		double min = Double.POSITIVE_INFINITY;
		int min_point = -1;
		int pointsSize = points.size;
		for (int i = 0; i < pointsSize; i++) {
			double p_x = points.x [i];
			double p_y = points.y [i];

			if (! Double.isNaN (p_x)) {
				double dx = p_x - center_x;
				double dy = p_y - center_y;
				double dist = dx * dx + dy * dy;

				if (dist < min) {
					min = dist;
					min_point = i;
				}
			}
		}
		return min_point;
	}

	/**
	 * Places 1, 3 or 5 candidates evenly along entries start to end-1, measuring each segment as
	 * |dx| + |dy|. Under 100 units there is one point at the middle, under 200 there are three at
	 * the quarters, and otherwise five at the sixths, stored middle first by LABEL_POSITIONS.
	 * Example: a total of 300 gives points at 50, 100, 150, 200 and 250, with 150 in slot 0.
	 */
	public void getLabelPointsPolyline (DoublePointBuffer points, int start, int end, DoublePointBuffer label_points) {
		label_points.clear ();
		
		// determine the size of all the lines
		double
		length = 0,
		cur_p_x, cur_p_y;

		double
		last_p_x = points.x [start],
		last_p_y = points.y [start];

		for (int i = start + 1; i < end; i++) {
			cur_p_x = points.x [i]; 
			cur_p_y = points.y [i];

			length += (cur_p_x > last_p_x ? cur_p_x - last_p_x : last_p_x - cur_p_x);
			length += (cur_p_y > last_p_y ? cur_p_y - last_p_y : last_p_y - cur_p_y);

			last_p_x = cur_p_x;
			last_p_y = cur_p_y;
		}
		int [] positions;

		if (length < 100) {
			positions = LABEL_POSITIONS[0];
		}		
		else if (length < 200) {
			positions = LABEL_POSITIONS[1];
		}
		else {
			positions = LABEL_POSITIONS[2];
		}

		label_points.setSize (positions.length);

		double
		cur_length = 0;

		double
		next_pos = length / (positions.length + 1);

		int
		pos_index = 0;

		last_p_x = points.x [start];
		last_p_y = points.y [start];

		for (int i = start + 1; i < end; i++) {
			cur_p_x = points.x [i]; 
			cur_p_y = points.y [i];

			double
			dist = (cur_p_x > last_p_x ? cur_p_x - last_p_x : last_p_x - cur_p_x)
			+ (cur_p_y > last_p_y ? cur_p_y - last_p_y : last_p_y - cur_p_y);

			// One segment can hold several targets, so this loops within the segment; e.g.
			// cur_length 40, dist 20 and next_pos 50 give fac 0.5, the segment midpoint.
			while (cur_length + dist >= next_pos) {
				double fac = (next_pos - cur_length) / dist;
				int position_index = positions[pos_index];

				label_points.x [position_index] = (1 - fac) * last_p_x + cur_p_x * fac;
				label_points.y [position_index] = (1 - fac) * last_p_y + cur_p_y * fac;
				pos_index++;

				if (pos_index == positions.length) {
					break;
				}
				// Target k+1 lies at (k+1)/(n+1) of the total length, computed from the total each
				// time.
				next_pos = ((pos_index+1) * length) / (positions.length + 1);
			}
			if (pos_index == positions.length) {
				break;
			}
			cur_length += dist;

			last_p_x = cur_p_x;
			last_p_y = cur_p_y;
		}
	}
}

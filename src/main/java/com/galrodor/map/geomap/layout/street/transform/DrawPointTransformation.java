/*
 * Abstract base for converting between source map coordinates and target drawing coordinates. By
 * default the source range is ±180 by ±90 with sizes up to 360. Subclasses supply the point
 * mapping and calcPixelPerUnit. This class keeps the view state (position, size, rotation, target
 * box, screen center) and keeps the derived state consistent. Each view setter clamps its input
 * and then calls updateTransform. updateTransform inverse-maps the plain and extended target boxes
 * into source regions and recomputes the pixel-per-unit values and generalize_dist. Shapes flow
 * from a target-space bounding-box test, through generalization and point transformation, into
 * optional clipping, reusing the scratch fields _transform_point and cached_geometry across calls.
 */
package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.MathUtils;
import com.galrodor.map.geomap.geo.alg.BBClippingEngine;
import com.galrodor.map.geomap.geo.alg.Generalizer;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

/**
 * Configured from SDF properties by init; a copy with identical state is made through
 * cloneTransform and copyFrom.
 */
public abstract class DrawPointTransformation implements Initializable
{
	// magnification
	public double			generalMagnification			= 1.0;
	// perspective factor multiplied with the general magnification
	public double			perspMagnification			= 1.0;

	/**
	 * Multiplier for detail_ppu; changing it through setDetail recomputes all derived values.
	 */
	public double			detail						= 1.0;
	/**
	 * Multiplier for quality_ppu; a larger quality shrinks generalize_dist because that distance
	 * is divided by quality_ppu.
	 */
	public double			quality						= 1.0;

	/**
	 * target Bounding Box
	 */
	protected BoundingBox	target_bounding_box			= new BoundingBox();

	/**
	 * center point in target coord's
	 */
	protected DoublePoint	center_point				= new DoublePoint();
	/**
	 * Target-space tolerance that setDrawPrecision and updatePPU divide by quality_ppu to get
	 * generalize_dist in source units.
	 */
	protected double		draw_precision				= 1.0;

	/**
	 * clipping engine (may be null)
	 */
	protected BBClippingEngine clipping_engine			= null;

	/**
	 * Intermediate buffer that transformGeometry and transformShape overwrite on each call;
	 * copyFrom leaves it out, so a clone keeps its own buffer.
	 */
	protected DoubleGeometry cached_geometry			= new DoubleGeometry();

	/**
	 * Pixel per unit at the center of the target area
	 */
	public double			readonly_ppu				= -1;

	/**
	 * readonly_ppu / perspective_magnification
	 */
	public double			mag_ppu						= -1;

	/**
	 * quality adjusted pixel per unit
	 */
	public double			quality_ppu					= -1;

	/**
	 * readonly_ppu * detail / perspMagnification, refreshed by updatePPU.
	 */
	public double			detail_ppu					= -1;
	public double			log_ppu						= -1;

	/**
	 * Limits checked by setTargetBoundingBox; a request exceeding any of them is ignored with a
	 * warning.
	 */
	protected double		_max_output_width			= Double.POSITIVE_INFINITY;
	protected double		_max_output_height			= Double.POSITIVE_INFINITY;
	protected double		_max_output_size			= Double.POSITIVE_INFINITY;


	/**
	 * Scratch box for transformShape: filled with the shape's source bounds, then overwritten in
	 * place with their target envelope.
	 */
	protected BoundingBox	_shape_bb					= new BoundingBox();
	
	/**
	 * source Bounding Boxes
	 */
	protected BoundingRegion source_bounding_boxes = new BoundingRegion();


	/**
	 * Extended BBs (i.e. for BBClippingEngine)
	 */
	protected BoundingRegion	_ext_source_bounding_boxes	= new BoundingRegion();
	/**
	 * Target box merged with _target_bb_add and grown by _target_bb_extension; transformShape
	 * tests against it and the clipping engine clips to it.
	 */
	protected BoundingBox	_ext_target_bounding_box	= new BoundingBox();
	/**
	 * Last extension passed to setTargetBoundingBoxExtension, reapplied whenever
	 * setTargetBoundingBox replaces the target box.
	 */
	protected double		_target_bb_extension		= 0.0;

	/**
	 * additional Target BB
	 */
	protected BoundingBox	_target_bb_add				= null;

	/**
	 * Shared scratch point for the box transforms, solvePositionEquation and anchoredScaleRotate,
	 * so these methods overwrite each other's intermediate values.
	 */
	protected DoublePoint	_transform_point				= new DoublePoint();

	/**
	 * Source-space tolerance handed to Generalizer, equal to draw_precision / quality_ppu.
	 */
	protected double generalize_dist							=	0;

	public void setCachedGeometry(DoubleGeometry geometry){
		cached_geometry = geometry;
	}

	/**
	 * The engine immediately gets the plain target box as its clipping rectangle; a later
	 * target-box or extension change switches it to the extended box.
	 */
	public void setClippingEngine(BBClippingEngine engine){
		clipping_engine = engine;
		clipping_engine.setClippingRect(target_bounding_box);
	}
	
	/**
	 * 
	 * get the clipping engine (may be null)
	 * 
	 * @return the clipping engine
	 */
	public BBClippingEngine getClippingEngine(){
		return clipping_engine;
	}

	protected final void updateExtendedTargetBB(){
	}

	/**
	 * set the extension parameter inc. absolute units for target bouding box
	 * 
	 * @param extension
	 */
	public void setTargetBoundingBoxExtension(double extension){
		setTargetBoundingBoxExtension(extension, null);
	}

	/**
	 * set the extension parameter inc. absolute units for target bouding box
	 * 
	 * @param extension
	 * @param bb_add
	 *            additional Bounding Box
	 */
	public void setTargetBoundingBoxExtension(double extension, BoundingBox bb_add){
		// The additional box is compared by reference, so passing an equal but distinct box still
		// triggers a full recomputation.
		if (_target_bb_extension != extension || _target_bb_add != bb_add){
			_target_bb_extension = extension;
			_target_bb_add = bb_add;

			_ext_target_bounding_box.setTo(target_bounding_box);

			if (bb_add != null){
				_ext_target_bounding_box.addBoundingBox(bb_add);
			}
			_ext_target_bounding_box.extend(extension);

			// Keeps the extended source region in step with the new extended target box; plain
			// source boxes and pixel-per-unit values are untouched here.
			inverseTransformBoundingBox(_ext_target_bounding_box, _ext_source_bounding_boxes);

			if (clipping_engine != null){
				// update extended clipping rect
				clipping_engine.setClippingRect(_ext_target_bounding_box);
			}
		}
	}

	/**
	 * Grows each side of the plain target box by extension, e.g. target (0,0,800,600) with 10
	 * gives (-10,-10,820,620). _target_bb_extension and the extended source boxes keep their
	 * previous values.
	 */
	public void setClippingExtension(double extension){
		// set new clipping ext to BBClippingEngine
		_ext_target_bounding_box.x = target_bounding_box.x - extension;
		_ext_target_bounding_box.y = target_bounding_box.y - extension;
		_ext_target_bounding_box.dx = target_bounding_box.dx + 2 * extension;
		_ext_target_bounding_box.dy = target_bounding_box.dy + 2 * extension;

		if (_target_bb_add != null){
			_ext_target_bounding_box.addBoundingBox(_target_bb_add);
		}

		clipping_engine.setClippingRect(_ext_target_bounding_box);
	}

	public void setMagnification(double mag){
		setMagnification(mag, 1.0);
	}

	/**
	 * perspMagnification stores the product, e.g. mag 2 and persp_mag 1.5 give 3, after which
	 * updatePPU divides by that product.
	 */
	public void setMagnification(double mag, double persp_mag){
		generalMagnification = mag;
		perspMagnification = persp_mag * mag;
		updatePPU();
	}

	/**
	 * Keeps the current general magnification and only replaces the perspective factor.
	 */
	public void setPerspectiveMagnification(double persp_mag){
		setMagnification(generalMagnification, persp_mag);
	}

	public void setDetail(double det){
		detail = det;
		updatePPU();
	}

	public double getDetail(){
		return detail;
	}

	public void setQuality(double qual){
		quality = qual;
		updatePPU();
	}

	public double getQuality(){
		return quality;
	}

	/**
	 * set the bound rectangle the view may display
	 * 
	 * @param min_pos_x
	 * @param min_pos_y
	 * @param max_pos_x
	 * @param max_pos_y
	 * @param min_size
	 * @param max_size
	 */
	public void setBounds(double min_pos_x, double min_pos_y, double max_pos_x, double max_pos_y, double min_size, double max_size){
		const_min_pos_x = min_pos_x;
		const_min_pos_y = min_pos_y;
		const_max_pos_x = max_pos_x;
		const_max_pos_y = max_pos_y;
		const_min_size = min_size;
		const_max_size = max_size;
	}

	@Override
	public void init(SDFNode props, StreamLocator locator) throws Exception{
		// Limits are read first so that the setPosition and setSize calls below are clamped
		// against the configured values.
		const_min_size = props.getDouble("minSize", 0.00001d);
		const_max_size = props.getDouble("maxSize", 360d);

		const_min_pos_x = props.getDouble("minPosX", -180d);
		const_max_pos_x = props.getDouble("maxPosX", 180d);
		const_min_pos_y = props.getDouble("minPosY", -90d);
		const_max_pos_y = props.getDouble("maxPosY", 90d);

		_max_output_width = props.getDouble("maxOutputWidth", Double.POSITIVE_INFINITY);
		_max_output_height = props.getDouble("maxOutputHeight", Double.POSITIVE_INFINITY);

		// Without an explicit maxOutputSize the area limit is width times height when both are
		// finite, e.g. 4096 by 4096 gives 16777216, and infinite otherwise.
		double def_output_size = Double.POSITIVE_INFINITY;
		if (_max_output_width != Double.POSITIVE_INFINITY && _max_output_height != Double.POSITIVE_INFINITY){
			def_output_size = _max_output_width * _max_output_height;
		}
		_max_output_size = props.getDouble("maxOutputSize", def_output_size);

		// Missing initPosX or initPosY keep the current position component; setPosition clamps the
		// result and recomputes the transform.
		double x = props.getDouble("initPosX", position.x);
		double y = props.getDouble("initPosY", position.y);
		setPosition(x, y);

		String size_str = props.getString("initSize", null);
		if (size_str != null){
			// A malformed initSize throws from parseSize, and the exception leaves init.
			setSize(parseSize(size_str));
		}

		const_rel_center_x = props.getDouble("screenCenterX", 0.5d);
		const_rel_center_y = props.getDouble("screenCenterY", 0.5d);

		// These three are assigned directly, so the derived pixel-per-unit values change only at
		// the next updatePPU.
		generalMagnification = props.getDouble("magnification", 1.0d);
		detail = props.getDouble("detail", 1.0d);
		quality = props.getDouble("quality", 1.0d);
	}

	/**
	 * Copies src into tgt and maps tgt in place, leaving src untouched; the result is the subclass
	 * transform's success flag.
	 */
	public boolean transform(DoublePoint src, DoublePoint tgt){
		tgt.x = src.x;
		tgt.y = src.y;
		return transform(tgt);
	}


	/**
	 * returns null if an error occurs
	 * 
	 * @return
	 */
	public DrawPointTransformation cloneTransform(){
		// Needs a no-argument constructor in the runtime subclass; any reflection failure is
		// printed and reported as null.
		DrawPointTransformation result = null;
		try{
			result = getClass().newInstance();
		} catch (Exception ex){
			ex.printStackTrace();
			return null;
		}
		((DrawPointTransformation)result).copyFrom(this);
		return result;
	}

	/**
	 * The base class yields an empty mesh and an empty target geometry; subclasses may fill the
	 * buffer.
	 */
	public void getMesh(DoubleGeometry buffer){
		buffer.clear();
	}
	
	public void getTargetGeometry(DoubleGeometry buffer){
		buffer.clear();
	}
	
	/**
	 * calculate the bounding box in target coord's
	 * 
	 * @param box
	 *            the box to transform
	 * @return true if success otherwise false
	 */
	public boolean transformBoundingBox(BoundingBox box)
	{
		// A negative width marks an empty box, which is left as is and counts as success.
		if (box.dx < 0) //empty box
			return true;

		_transform_point.x = box.x;
		_transform_point.y = box.y;

		// Each of the four corners is mapped and the axis-aligned envelope of the results is
		// taken, so a rotated view yields a box enclosing the rotated rectangle. If any corner
		// fails, the method returns false before box is written, leaving it in source coordinates.
		if (!transform(_transform_point))
			return false;

		double t_min_x = _transform_point.x;
		double t_max_x = t_min_x;
		double t_min_y = _transform_point.y;
		double t_max_y = t_min_y;

		_transform_point.x = box.x + box.dx;
		_transform_point.y = box.y;

		if (!transform(_transform_point))
			return false;

		if (_transform_point.x < t_min_x)
			t_min_x = _transform_point.x;
		if (_transform_point.y < t_min_y)
			t_min_y = _transform_point.y;
		if (_transform_point.x > t_max_x)
			t_max_x = _transform_point.x;
		if (_transform_point.y > t_max_y)
			t_max_y = _transform_point.y;

		_transform_point.x = box.x;
		_transform_point.y = box.y + box.dy;

		if (!transform(_transform_point))
			return false;

		if (_transform_point.x < t_min_x)
			t_min_x = _transform_point.x;
		if (_transform_point.y < t_min_y)
			t_min_y = _transform_point.y;
		if (_transform_point.x > t_max_x)
			t_max_x = _transform_point.x;
		if (_transform_point.y > t_max_y)
			t_max_y = _transform_point.y;

		_transform_point.x = box.x + box.dx;
		_transform_point.y = box.y + box.dy;

		if (!transform(_transform_point))
			return false;

		if (_transform_point.x < t_min_x)
			t_min_x = _transform_point.x;
		if (_transform_point.y < t_min_y)
			t_min_y = _transform_point.y;
		if (_transform_point.x > t_max_x)
			t_max_x = _transform_point.x;
		if (_transform_point.y > t_max_y)
			t_max_y = _transform_point.y;

		// The input box is overwritten only after all four corners succeeded.
		box.x = t_min_x;
		box.y = t_min_y;
		box.dx = t_max_x - t_min_x;
		box.dy = t_max_y - t_min_y;
		return true;
	}

	/**
	 * calculate the inverse bounding box
	 * 
	 * @param box
	 * @return
	 */
	public boolean inverseTransformBoundingBox(BoundingBox box, BoundingRegion buffer)
	{
		// An empty target box gives an empty source region.
		if (box.dx < 0){ //empty box
			buffer.clear();
			return true;
		}

		_transform_point.x = box.x;
		_transform_point.y = box.y;

		// Same four-corner envelope as transformBoundingBox, using inverseTransform. On failure,
		// buffer keeps its previous contents.
		if (!inverseTransform(_transform_point))
			return false;

		double t_min_x = _transform_point.x;
		double t_max_x = t_min_x;
		double t_min_y = _transform_point.y;
		double t_max_y = t_min_y;

		_transform_point.x = box.x + box.dx;
		_transform_point.y = box.y;

		if (!inverseTransform(_transform_point))
			return false;
		if (_transform_point.x < t_min_x)
			t_min_x = _transform_point.x;
		if (_transform_point.y < t_min_y)
			t_min_y = _transform_point.y;
		if (_transform_point.x > t_max_x)
			t_max_x = _transform_point.x;
		if (_transform_point.y > t_max_y)
			t_max_y = _transform_point.y;

		_transform_point.x = box.x;
		_transform_point.y = box.y + box.dy;

		if (!inverseTransform(_transform_point))
			return false;

		if (_transform_point.x < t_min_x)
			t_min_x = _transform_point.x;
		if (_transform_point.y < t_min_y)
			t_min_y = _transform_point.y;
		if (_transform_point.x > t_max_x)
			t_max_x = _transform_point.x;
		if (_transform_point.y > t_max_y)
			t_max_y = _transform_point.y;

		_transform_point.x = box.x + box.dx;
		_transform_point.y = box.y + box.dy;

		if (!inverseTransform(_transform_point))
			return false;
		if (_transform_point.x < t_min_x)
			t_min_x = _transform_point.x;
		if (_transform_point.y < t_min_y)
			t_min_y = _transform_point.y;
		if (_transform_point.x > t_max_x)
			t_max_x = _transform_point.x;
		if (_transform_point.y > t_max_y)
			t_max_y = _transform_point.y;

		// The region always receives exactly one box, the envelope of the four inverse-mapped
		// corners.
		buffer.clear();
		buffer.addBoundingBox(t_min_x, t_min_y, t_max_x - t_min_x, t_max_y - t_min_y);
		return true;
	}

	/**
	 * out becomes a copy of in whose points are then mapped in place; the boolean from
	 * transformPoints is not checked.
	 */
	protected void transformGeometryNoClip(DoubleGeometry in, DoubleGeometry out){
		out.copyFrom(in);
		transformPoints(out);
	}
	
	public void transformGeometry(DoubleGeometry in, DoubleGeometry out){
		transformGeometry(in, out, false);
	}

	/**
	 * Without an engine the transformed geometry goes straight to out; with one, cached_geometry
	 * holds the unclipped result, which the engine then clips into out.
	 */
	public void transformGeometry(DoubleGeometry in, DoubleGeometry out, boolean keepAllPrimitives)
	{
		if (clipping_engine != null){
			// transform first, then clip
			transformGeometryNoClip(in, cached_geometry);
			clipping_engine.clip(cached_geometry, out, keepAllPrimitives);
		} else{
			transformGeometryNoClip(in, out);
		}
	}

	public void transformShape(Shape shape, DoubleGeometry buffer){
		transformShape(shape, buffer, false);
	}

	/**
	 * Transforms the shape's bounding box first. If the result lies inside the extended target
	 * box, clipping is skipped. Otherwise the shape is generalized against the extended source
	 * boxes and then clipped if a clipping_engine is set.
	 */
	public void transformShape(Shape shape, DoubleGeometry buffer, boolean keepAllPrimitives){
		// The target-space envelope of the shape decides whether clipping can be skipped.
		shape.getBoundingBox(_shape_bb);
		transformBoundingBox(_shape_bb);
		if (_ext_target_bounding_box.contains(_shape_bb)){
			// completely inside: no clipping needed
			if(shape instanceof DoubleGeometry)
				Generalizer.generalize((DoubleGeometry)shape, cached_geometry, generalize_dist);
			else{
				shape.getGeometry(cached_geometry);
				Generalizer.generalize(cached_geometry, cached_geometry, generalize_dist);
			}
			transformGeometryNoClip(cached_geometry, buffer);
		}
		else{
			if(shape instanceof DoubleGeometry)
				Generalizer.generalize((DoubleGeometry)shape, buffer, generalize_dist, _ext_source_bounding_boxes);
			else{
				shape.getGeometry(buffer);
				Generalizer.generalize(buffer, buffer, generalize_dist, _ext_source_bounding_boxes);
			}
			
			transformGeometryNoClip(buffer, cached_geometry);
			if (clipping_engine != null)
				clipping_engine.clip(cached_geometry, buffer, keepAllPrimitives);
			else
				buffer.copyFrom(cached_geometry);
		}
	}

	/**
	 * Varies with the cosine of the current position's y value, so it grows as |y| approaches 90
	 * and is unbounded at exactly 90.
	 */
	public double getXUnitPerMeter(){
		return 180d / (2.0015115070354454E07 * MathUtils.degCos(position.y));
	}

	/**
	 * Fixed constant, independent of position.
	 */
	public double getYUnitPerMeter(){
		return 8.993203354928916e-06;
	}

	/**
	 * Inverse-maps the middle of the target box's left edge; returns null if the mapping fails.
	 * getRightPoint does the same for the right edge.
	 */
	public DoublePoint getLeftPoint(){
		double y = target_bounding_box.y + target_bounding_box.dy / 2d;
		DoublePoint point = new DoublePoint(target_bounding_box.x, y);
		if (!inverseTransform(point)){
			return null;
		}
		return point;
	}

	public DoublePoint getRightPoint(){
		double y = target_bounding_box.y + target_bounding_box.dy / 2d;
		DoublePoint point = new DoublePoint(target_bounding_box.x + target_bounding_box.dx, y);
		if (!inverseTransform(point)){
			return null;
		}
		return point;
	}

	/**
	 * Error results are negative: -1 when the left point fails and -2 when the right point fails.
	 * Otherwise the target width is divided by the spherical distance between the two points,
	 * scaled by a fixed factor to meters.
	 */
	public double getPixelPerMeter(){
		DoublePoint p1 = getLeftPoint();
		if (p1 == null)
			return -1;

		DoublePoint p2 = getRightPoint();
		if (p2 == null)
			return -2;

		double distance_meter = 6371009d * GeometryUtils.sphereDistanceDeg(p1.x, p1.y, p2.x, p2.y);

		return target_bounding_box.dx / distance_meter;
	}

	/**
	 * convert map coordinates to metric units
	 * 
	 * @param map_value
	 * @return
	 */
	public double convertDegToMetricSize(double map_value){
		// Uses the larger of the two units-per-meter values, so a given map value converts to the
		// smaller of the two possible metric sizes.
		double upm = Math.max(getXUnitPerMeter(), getYUnitPerMeter());
		return map_value / upm;
	}

	/**
	 * convert metric unit to map coordinates
	 * 
	 * @param metric_value_meter
	 * @return
	 */
	public double convertMetricToDegSize(double metric_value_meter){
		// Uses the same larger units-per-meter factor as convertDegToMetricSize, so the two
		// conversions invert each other at a fixed position.
		double upm = Math.max(getXUnitPerMeter(), getYUnitPerMeter());

		return metric_value_meter * upm;
	}

	public synchronized void setMetricSize(double metric_height_meter){
		setSize(convertMetricToDegSize(metric_height_meter));
	}

	public synchronized double getMetricSize(){
		return convertDegToMetricSize(size);
	}

	/**
	 * Parse errors are printed and the current size is kept.
	 */
	public synchronized void setSize(String spos){
		try{
			double s = parseSize(spos);
			setSize(s);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Splits the string at the first character outside the digits, '.', '+', '-' and 'E', and
	 * treats the rest as a unit. For "2.5km", value 2.5 and unit "km" give
	 * convertMetricToDegSize(2500). A lowercase 'e' ends the number, so "1e3" parses as 1 with an
	 * unknown unit.
	 */
	private double parseSize(String spos) throws Exception{
		// try to parse the size
		String numbers = "0123456789.+-E";
		int ext_pos = 0;
		while (ext_pos < spos.length() && numbers.indexOf(spos.charAt(ext_pos)) >= 0){
			ext_pos++;
		}
		String ext_str = spos.substring(ext_pos);
		// A string with no leading numeric characters yields an empty number and throws
		// NumberFormatException to the caller.
		double value = Double.valueOf(spos.substring(0, spos.length() - ext_str.length())).doubleValue(); // the part before the extension 
		double convertedSize = value;
		if (ext_str.equalsIgnoreCase("km")){
			// kilometer
			convertedSize = convertMetricToDegSize(1000 * value);
		} else if (ext_str.equalsIgnoreCase("m")){
			// meter
			convertedSize = convertMetricToDegSize(value);
		} else if (ext_str.equalsIgnoreCase("dm")){
			// decimeter
			convertedSize = convertMetricToDegSize(value / 10d);
		} else if (ext_str.equalsIgnoreCase("deg")){
			// degree like default
			convertedSize = value;
		} else if (ext_str.length() > 0){
			// Unknown units only warn, and the bare number is used in source units.
			Debug.warning("unknown size extension " + ext_str);
		}

		return convertedSize;
	}

	/**
	 * this function should calculate the pixelsize in the middle of the target bounding box
	 * 
	 * @return
	 */
	protected abstract double calcPixelPerUnit();

	/**
	 * move the current view in target coord's
	 * 
	 * @param px
	 * @param py
	 */
	public abstract void moveRelative(double px, double py);

	public abstract boolean transform(DoublePoint p);

	public abstract boolean inverseTransform(DoublePoint p);

	public abstract void inverseTransformPoints(DoublePointBuffer points);

	public abstract boolean transformPoints(DoublePointBuffer points);

	public void getCenterPointMatrix(AffineMatrix target){
		target.setToIdentity();
	}

	/**
	 * Both overloads do nothing when the new size is not positive in both dimensions (which also
	 * rejects NaN) or exceeds the configured output limits.
	 */
	public synchronized void setTargetBoundingBox(BoundingBox bbox){
		setTargetBoundingBox(bbox.x, bbox.y, bbox.dx, bbox.dy);
	}

	public synchronized void setTargetBoundingBox(double px_min, double py_min, double px_dim, double py_dim){
		if (!(px_dim > 0 && py_dim > 0)) {
			return;
		}

		if (px_dim > _max_output_width){
			Debug.warning("output width too large ("+px_dim+">"+_max_output_width+")");
			return;
		} else if (py_dim > _max_output_height){
			Debug.warning("output height too large ("+py_dim+">"+_max_output_height+")");
			return;
		}
		double output_size = px_dim * py_dim;
		if (output_size > _max_output_size){
			Debug.warning("output size too large ("+output_size+">"+_max_output_size+")");
			return;
		}

		target_bounding_box.x = px_min;
		target_bounding_box.y = py_min;
		target_bounding_box.dx = px_dim;
		target_bounding_box.dy = py_dim;

		// The center uses the relative screen center, e.g. box (0,0,800,600) with 0.5/0.5 gives
		// (400,300).
		center_point.x = const_rel_center_x * px_dim + px_min;
		center_point.y = const_rel_center_y * py_dim + py_min;

		// update extended bounding info
		_ext_target_bounding_box.setTo(target_bounding_box);

		if (_target_bb_add != null){
			_ext_target_bounding_box.addBoundingBox(_target_bb_add);
		}

		_ext_target_bounding_box.extend(_target_bb_extension);

		if (clipping_engine != null){
			// update extended clipping rect
			clipping_engine.setClippingRect(_ext_target_bounding_box);
		}

		updateTransform();
	}

	public synchronized BoundingBox getTargetBoundingBox(){
		return target_bounding_box;
	}

	public synchronized BoundingBox getExtendedTargetBoundingBox(){
		return _ext_target_bounding_box;
	}

	/**
	 * With quality_ppu still at its initial -1 the distance comes out negative, e.g. precision 2
	 * gives -2. After updatePPU, quality_ppu 4 gives 0.5.
	 */
	public void setDrawPrecision(double precision){
		draw_precision = precision;
		generalize_dist = draw_precision / quality_ppu;
	}

	/**
	 * Subclasses call this after their own parameters change; both source regions and all
	 * pixel-per-unit values depend on the current view and target box.
	 */
	protected void updateTransform(){
		inverseTransformBoundingBox(target_bounding_box, source_bounding_boxes);

		inverseTransformBoundingBox(_ext_target_bounding_box, _ext_source_bounding_boxes);

		updatePPU();
	}

	/**
	 * E.g. readonly_ppu 2, quality 1.5, detail 1 and perspMagnification 2 give mag_ppu 1,
	 * quality_ppu 1.5, detail_ppu 1, and with draw_precision 1 a generalize_dist of about 0.667.
	 */
	protected void updatePPU(){
		readonly_ppu = calcPixelPerUnit();

		mag_ppu = readonly_ppu / perspMagnification;
		quality_ppu = readonly_ppu * quality / perspMagnification;

		detail_ppu = readonly_ppu * detail / perspMagnification;

		generalize_dist = draw_precision / quality_ppu;
	}

	public boolean inTargetBoundingBox(double px, double py){
		return target_bounding_box.contains(px, py);
	}

	/**
	 * get the bounding boxes in source coord's
	 * 
	 * @return
	 */
	public BoundingRegion getSourceBoundingBoxes(){
		return source_bounding_boxes;
	}

	public synchronized BoundingRegion getExtendedSourceBoundingBoxes(){
		return _ext_source_bounding_boxes;
	}

	public DoublePoint getPosition(){
		return position;
	}

	public double getSize(){
		return size;
	}

	public double getRotation(){
		return rotation;
	}

	/**
	 * Infinite when size is 0, which isValid also treats as not ready.
	 */
	public double getHeightScale(){
		return 1 / size;
	}

	/**
	 * Comma-separated "x,y,size" using the default string form of each double.
	 */
	public String getView(){
		return position.x + "," + position.y + "," + Double.toString(size);
	}

	public DoublePoint getCenterPoint(){
		return center_point;
	}

	/**
	 * Arguments are fractions of the target box, e.g. 0.5, 0.5 for its middle; the center is
	 * recomputed from the current box.
	 */
	public void setScreenCenter(double px, double py){
		const_rel_center_x = px;
		const_rel_center_y = py;

		// set new center
		center_point.x = target_bounding_box.x + target_bounding_box.dx * const_rel_center_x;
		center_point.y = target_bounding_box.y + target_bounding_box.dy * const_rel_center_y;

		updateTransform();
	}

	public DoublePoint getScreenCenter(){
		return new DoublePoint(const_rel_center_x, const_rel_center_y);
	}

	public boolean isValid(){
		return size > 0 && !target_bounding_box.isEmpty();
	}

	public void scaleRelative(double scale){
		setSize(size * scale);
	}

	/**
	 * prot is in full turns, e.g. 0.25 adds a quarter turn (PI/2), and the sum is normalized.
	 */
	public void rotateRelative(double prot){
		setRotation(GeometryUtils.normalizeRad(rotation + 2 * prot * Math.PI));
	}

	public void setRotation(double arot){
		this.rotation = GeometryUtils.normalizeRad(arot);
		updateTransform();
	}

	/**
	 * Takes the angle of the vector (x, y) and subtracts a quarter turn before normalizing.
	 */
	public void setRotation(double x, double y){
		double rot = GeometryUtils.getRadAngle(x, y) - Math.PI / 2d;
		setRotation(rot);
	}

	/**
	 * Compares view state, output box, center and clamping limits by exact double equality;
	 * magnification, detail, quality and the clipping setup are not compared.
	 */
	public boolean equals(DrawPointTransformation tt){
		if (tt == null)
			return false;

		if (position.x != tt.position.x)
			return false;
		if (position.y != tt.position.y)
			return false;

		if (size != tt.size)
			return false;
		if (rotation != tt.rotation)
			return false;
		if (!target_bounding_box.equals(tt.target_bounding_box))
			return false;
		if (!center_point.equals(tt.center_point))
			return false;
		if (const_rel_center_x != tt.const_rel_center_x)
			return false;
		if (const_rel_center_y != tt.const_rel_center_y)
			return false;
		if (draw_precision != tt.draw_precision)
			return false;

		if (const_min_size != tt.const_min_size)
			return false;
		if (const_max_size != tt.const_max_size)
			return false;
		if (const_min_pos_x != tt.const_min_pos_x)
			return false;
		if (const_min_pos_y != tt.const_min_pos_y)
			return false;
		if (const_max_pos_x != tt.const_max_pos_x)
			return false;
		if (const_max_pos_y != tt.const_max_pos_y)
			return false;
		return true;
	}

	/**
	 * get a Transformation between this and TT at ratio
	 * 
	 * @param tt
	 *            to Transformation
	 * @param ratio
	 *            0 means this, 1 means TT
	 * @return intermediate Transformation
	 */
	public DrawPointTransformation getIntermediateTransformation(DrawPointTransformation tt, double ratio)
	{
		// The clone starts with all of this object's state; position and size are then
		// interpolated linearly and pass through the clone's clamping.
		DrawPointTransformation transform = this.cloneTransform();
		DoublePoint tt_position = tt.getPosition();

		double current_pos_x = (1d - ratio) * this.position.x + ratio * tt_position.x;
		double current_pos_y = (1d - ratio) * this.position.y + ratio * tt_position.y;
		transform.setPosition(current_pos_x, current_pos_y);

		double current_size = (1d - ratio) * this.getSize() + ratio * tt.getSize();
		transform.setSize(current_size);

		double current_rotation = this.rotation;
		double diff_rotation = tt.getRotation();

		// interpolate along the shorter way around the circle
		if (diff_rotation > current_rotation)
		{
			if (diff_rotation - current_rotation > Math.PI)
				current_rotation += 2 * Math.PI;
		}

		if (current_rotation > diff_rotation)
		{
			if (current_rotation - diff_rotation > Math.PI)
				current_rotation -= 2 * Math.PI;
		}

		current_rotation = (1d - ratio) * current_rotation + ratio * diff_rotation;

		transform.setRotation(current_rotation);

		return transform;
	}

	/**
	 * Places the view at the new screen values, inverse-maps the dest screen point, and shifts
	 * position by the mismatch so that dest maps back to that source point. The correction is
	 * exact only when the mapping shifts uniformly with position.
	 */
	public boolean solvePositionEquation(double new_screen_x, double new_screen_y,
			double dest_screen_x, double dest_screen_y)
	{
		setPosition(new_screen_x, new_screen_y);

		_transform_point.x = dest_screen_x;
		_transform_point.y = dest_screen_y;

		if (!inverseTransform(_transform_point))
			return false;

		position.x += new_screen_x - _transform_point.x;
		position.y += new_screen_y - _transform_point.y;
		adjustPosition();
		updateTransform();
		return true;
	}

	/**
	 * anchor: screen point ROTATION: absolute rotation
	 * 
	 * @param new_screen_x
	 * @param new_screen_y
	 * @param scale
	 * @param rotation
	 * @return true on success
	 */
	public boolean anchoredScaleRotate(double new_screen_x, double new_screen_y, double scale, double rotation)
	{
		// The anchor's source point is captured under the old scale and rotation before they are
		// replaced.
		_transform_point.x = new_screen_x;
		_transform_point.y = new_screen_y;

		if (!inverseTransform(_transform_point))
			return false;

		// Size and rotation are set directly; rotation is not normalized here, and the transform
		// is refreshed inside solvePositionEquation.
		this.size = scale;
		adjustSize();
		this.rotation = rotation;
		return this.solvePositionEquation(_transform_point.x, _transform_point.y, new_screen_x, new_screen_y);
	}

	public boolean anchoredScaleRotateRelative(double x, double y, double size_offset, double relative_rotation)
	{
		// size_offset multiplies the current size, and relative_rotation is in full turns like
		// rotateRelative.
		return this.anchoredScaleRotate(x, y, this.size * size_offset,
				GeometryUtils.normalizeRad(this.rotation + 2 * relative_rotation * Math.PI));
	}

	public synchronized void setPosition(DoublePoint pos){
		setPosition(pos.x, pos.y);
	}

	public void setDisplayArea(BoundingBox box){
		if (!box.isEmpty()){
			double px = box.x + box.dx / 2d;
			double py = box.y + box.dy / 2d;
			// The larger box side becomes the view size, so the whole box fits in a square view.
			double px_sz = (box.dx > box.dy) ? box.dx : box.dy;

			setDisplayArea(px, py, px_sz);
		}
	}

	public void setDisplayArea(BoundingBox box, double border, double min_size, double max_size){
		if (!box.isEmpty()){
			double px = box.x + box.dx / 2d;
			double py = box.y + box.dy / 2d;
			double px_sz = (box.dx > box.dy) ? box.dx : box.dy;
			// border is a fraction of that size, e.g. a 100 by 50 box with border 0.1 gives 110,
			// then limited by min_size, max_size and finally adjustSize.
			px_sz *= 1 + border;
			if (px_sz < min_size)
				px_sz = min_size;
			if (px_sz > max_size)
				px_sz = max_size;
			setDisplayArea(px, py, px_sz);
		}
	}

	public synchronized void setDisplayArea(DoublePoint pos, double size){
		setDisplayArea(pos.x, pos.y, size);
	}

	/**
	 * Position and size are both clamped before a single updateTransform.
	 */
	public synchronized void setDisplayArea(double nx, double ny, double nsize){
		position.x = nx;
		position.y = ny;
		adjustPosition();
		size = nsize;
		adjustSize();

		updateTransform();
	}

	public synchronized void setPosition(double nx, double ny){
		position.x = nx;
		position.y = ny;
		adjustPosition();
		updateTransform();
	}

	public synchronized void setSize(double sz){
		size = sz;
		adjustSize();
		updateTransform();
	}

	/**
	 * Clamps each coordinate independently to the configured bounds.
	 */
	protected void adjustPosition(){
		if (position.x < const_min_pos_x){
			position.x = const_min_pos_x;
		}
		if (position.x > const_max_pos_x){
			position.x = const_max_pos_x;
		}
		if (position.y < const_min_pos_y){
			position.y = const_min_pos_y;
		}
		if (position.y > const_max_pos_y){
			position.y = const_max_pos_y;
		}
	}

	protected void adjustSize(){
		if (size < const_min_size){
			size = const_min_size;
		}
		if (size > const_max_size){
			size = const_max_size;
		}
	}

	/**
	 * Copies values and boxes, but the clipping engine and the additional target box stay shared
	 * references with tt.
	 */
	protected void copyFrom(DrawPointTransformation tt){
		const_min_size = tt.const_min_size;
		const_max_size = tt.const_max_size;
		const_min_pos_x = tt.const_min_pos_x;
		const_min_pos_y = tt.const_min_pos_y;
		const_max_pos_x = tt.const_max_pos_x;
		const_max_pos_y = tt.const_max_pos_y;
		_max_output_width = tt._max_output_width;
		_max_output_height = tt._max_output_height;
		_max_output_size = tt._max_output_size;
		generalMagnification = tt.generalMagnification;
		perspMagnification = tt.perspMagnification;
		detail = tt.detail;
		quality = tt.quality;
		draw_precision = tt.draw_precision;
		mag_ppu = tt.mag_ppu;
		detail_ppu = tt.detail_ppu;
		quality_ppu = tt.quality_ppu;
		generalize_dist = tt.generalize_dist;
		
		size = tt.size;
		rotation = tt.rotation;
		position.x = tt.position.x;
		position.y = tt.position.y;
		readonly_ppu = tt.readonly_ppu;
		target_bounding_box.setTo(tt.target_bounding_box);

		_ext_target_bounding_box.setTo(tt._ext_target_bounding_box);
		source_bounding_boxes.setTo(tt.source_bounding_boxes);
		_ext_source_bounding_boxes.setTo(tt._ext_source_bounding_boxes);

		_target_bb_extension = tt._target_bb_extension;
		_target_bb_add = tt._target_bb_add;

		const_rel_center_x = tt.const_rel_center_x;
		const_rel_center_y = tt.const_rel_center_y;
		center_point.x = tt.center_point.x;
		center_point.y = tt.center_point.y;

		clipping_engine = tt.clipping_engine;
	}

	@Override
	public String toString(){
		StringBuilder ret = new StringBuilder();
		ret.append(this.getClass().getSimpleName());
		ret.append(", position="); ret.append(position);
		ret.append(" size="); ret.append(size);
		ret.append(" rotation="); ret.append(rotation);
		ret.append(" ppu="); ret.append(readonly_ppu);

		return ret.toString();
	}
	
	/**
	 * Defaults for the clamping bounds and relative screen center; init and setBounds overwrite
	 * them.
	 */
	protected double const_min_size				= 0.00001d;
	protected double const_max_size				= 360d;
	protected double const_min_pos_x				= -180d;
	protected double const_min_pos_y				= -90d;
	protected double const_max_pos_x				= 180d;
	protected double const_max_pos_y				= 90d;
	protected double const_rel_center_x				= 0.5d;
	protected double const_rel_center_y				= 0.5d;

	/**
	 * View state in source units; setters keep position within the const_*_pos bounds and size
	 * within const_min_size..const_max_size.
	 */
	protected DoublePoint	position	= new DoublePoint();
	protected double		size		= 0;
	protected double		rotation	= 0;
}

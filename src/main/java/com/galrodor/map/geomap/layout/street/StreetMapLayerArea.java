/*
 * Draws map area features (polygons) as fills, borders, drop shadows and centred symbols, creates
 * their labels, and finds the area under a screen point. Each pass walks the layer's feature list
 * while holding the feature_database lock and asks area_style_matcher to write that feature's look
 * into the shared area_style. Fill and border passes share one pooled tmpGeometry, which is
 * allocated at the start of a pass and recycled at its end. The joinAreas and joinFeatures
 * settings decide whether borders are painted on their own, before each fill, or through
 * paintBorders.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.FeatureSorter;
import com.galrodor.map.geomap.feature.FeatureStringFactory;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.LabelConstraint;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.style.AreaStyle;
import com.galrodor.map.geomap.layout.street.style.AreaStyleMatcher;
import com.galrodor.map.geomap.layout.street.style.AreaStyleTemplate;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderEngineExt3D;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class StreetMapLayerArea extends StreetMapLayerFeature {
	/**
	 * Scratch style that getAreaStyle overwrites for each feature, so it only holds the current
	 * feature's values inside a loop.
	 */
	protected AreaStyle area_style=new AreaStyle();
	protected AreaStyleMatcher area_style_matcher=null;
	/**
	 * When true, borders are painted only through paintBorders, and paintFills skips its own
	 * border pass.
	 */
	protected boolean join_areas=false;
	protected boolean join_features=false;
	protected double draw_precision=1; //pixels
	protected double draw_min_bb=1; //pixels (area bounding boxes smaller then this size are neglected)
	/**
	 * Shared scratch box that the center, label and constraint code overwrites, so its contents
	 * are only valid right after the call that filled it.
	 */
	protected BoundingBox feature_bb=new BoundingBox();
	
	/**
	 * Non-null only during a fill, border or label pass; paintBorder and paintFill write into it
	 * and rely on it being allocated.
	 */
	private DoubleGeometry tmpGeometry=null;
	
	protected boolean fill_at_motion=true;
	protected boolean border_at_motion=true;	
	protected boolean label_center=false;
	
	/**
	 * Elevation multiplied by pixels per meter in paintFills before it reaches a 3D engine; zero
	 * means no elevation is set.
	 */
	protected double zLevel=0;
	
	@Override
	public void init(SDFNode props,StreamLocator locator) throws Exception {
		super.init(props,locator);
		// Both values are in pixels and default to one pixel.
		draw_precision=props.getDouble("drawPrecision",1.0);
		draw_min_bb=props.getDouble("minWidth",1.0);
	}
	
	@Override
	protected void initStyle(SDFNode props,StreamLocator locator) throws Exception {
		super.initStyle(props,locator);
		join_areas=props.getBoolean("joinAreas",false);
		join_features=props.getBoolean("joinFeatures",false);
		border_at_motion=props.getBoolean("borderAtMotion",true);
		fill_at_motion=props.getBoolean("fillAtMotion",true);
		label_center=props.getBoolean("labelCenter",false);
		zLevel=props.getDouble("zLevel",0);

		//create the area style matcher from the properties
		AreaStyleMatcher matcher=new AreaStyleMatcher();
		// The matcher reads its style rules from the same properties, and setAreaStyleMatcher
		// registers the properties those rules need.
		matcher.init(props,locator);
		setAreaStyleMatcher(matcher);
	}
	
	public void setPrecision(double precision_pixels) {
		draw_precision=precision_pixels;
	}
	public void setMinBouningBoxSize(double min_size_pixels) {
		draw_min_bb=min_size_pixels;
	}
	
	/**
	 * Besides storing the matcher, this adds the property names it matches on to the load list and
	 * registers this layer for resource-loaded callbacks, so replacing it later also changes what
	 * gets loaded.
	 */
	public void setAreaStyleMatcher(AreaStyleMatcher matcher) {
		area_style_matcher=matcher;
		addPropertiesToLoad(area_style_matcher.getPropertyNames());
		area_style_matcher.setResourcesLoadedListener(this);
	}
	/**Creates a matcher with a single style (given by the parameter)*/
	public void setAreaStyleTemplate(AreaStyleTemplate template) {
		AreaStyleMatcher amatcher=new AreaStyleMatcher();
		amatcher.setDefaultTemplate(template);
		setAreaStyleMatcher(amatcher);
	}
	
	@Override
	public void dispose() {
		// Unregisters the callback so the matcher no longer calls back into a disposed layer.
		if(area_style_matcher!=null)
			area_style_matcher.setResourcesLoadedListener(null);
		super.dispose();
	}	
	
	@Override
	protected void adjustFeatureSelector(DrawPointTransformation transformation,FeatureSelector fs) {
		super.adjustFeatureSelector(transformation,fs);
		// Converts pixel limits into map units, e.g. minWidth 1 px with detail_ppu 0.5 gives a
		// minimum box of 2 units, and quality_ppu 4 with drawPrecision 2 gives a precision of 2.
		if(transformation!=null) { //set the size of the smallest feature bb
			double min_bb=draw_min_bb/transformation.detail_ppu;
			double draw_ppu=(double)transformation.quality_ppu/draw_precision;
			fs.min_bb_height=min_bb;
			fs.min_bb_width=min_bb;
			fs.precision=draw_ppu;
		}
	}
	
	@Override
	protected void adjustFeatureLoadRequest(DrawPointTransformation transformation,FeatureLoadRequest flreq) {
		super.adjustFeatureLoadRequest(transformation,flreq);
		// Uses the same precision formula as the selector so loaded and selected geometry match.
		flreq.precision=(double)transformation.quality_ppu/draw_precision;
	}
	
	@Override
	public void loadResources(DrawPointTransformation transformation) {
		// area_style_matcher is created in initStyle or by the setters, so the style must be set
		// up before the matcher can load its resources.
		if(styleInitialized==false)
			super.checkInitStyle();
		area_style_matcher.loadResources();
	}
	
	@Override
	protected void setupRenderEngine(RenderContext context,RenderEngine engine,DrawPointTransformation transformation) {
		// Fast rendering uses join rule 0 unless high_quality_at_motion is set; every other case
		// uses join rule 1.
		super.setupRenderEngine(context,engine,transformation);
		//the join rule depends on the rendering quality
		if(context.isFastRendering() && !high_quality_at_motion)
			engine.setJoinRule(0);
		else
			engine.setJoinRule(1);
	}
	
	/**
	 * Property key under which getCenterPoint caches a feature's center point.
	 */
	static String CENTER_PROPERTYNAME=null;
	static {
		CENTER_PROPERTYNAME=".center";
	}
	/**
	 * The first call computes the center and stores it on the feature, so later calls return that
	 * same stored object; callers copy it before transforming it so the cached value keeps map
	 * coordinates.
	 */
	protected DoublePoint getCenterPoint(Feature feature) {
		DoublePoint p=(DoublePoint)feature.properties.getProperty(CENTER_PROPERTYNAME);
		if(p==null) {
			p=computeCenterPoint(feature);
			feature.properties.setProperty(CENTER_PROPERTYNAME,p);
		}
		return p;
	}
	protected DoublePoint computeCenterPoint(Feature feature) {
		// Takes the middle of the bounding box, e.g. x=10, y=20, dx=6, dy=4 gives (13,22).
		feature.shape.getBoundingBox(feature_bb);
		return new DoublePoint(feature_bb.x+feature_bb.dx/2,feature_bb.y+feature_bb.dy/2);
	}

	
	/**Returns the clip extension of the style matcher (50 if the style is not initialized yet)*/
	@Override
	public double getClipExtension(DrawPointTransformation transformation) {
		// The result is also kept in clipExtension for later use.
		clipExtension=styleInitialized?area_style_matcher.getClipExtension(transformation):50;
		return clipExtension;
	}

	@Override
	public void paintSymbols(RenderContext context,RenderEngine engine,DrawPointTransformation transformation) {
		if(features.size==0)
			return;
		setupRenderEngine(context,engine,transformation);
		synchronized (feature_database) {
			for(int co=0;co<features.size;co++) {
				Feature feature=(Feature)features.obj[co];
				// Fills area_style for this feature; only features whose style has a symbol
				// painter are drawn here.
				area_style_matcher.getAreaStyle(feature,transformation,area_style);
				if(area_style.symbol_painter!=null) {
					DoublePoint p=new DoublePoint(getCenterPoint(feature));
					// Features whose center cannot be transformed are skipped.
					boolean ok=transformation.transform(p);
					if(ok)
						area_style.symbol_painter.paint(engine
								,p.x,p.y
								,area_style.symbol_scale,area_style.symbol_rotation);
				}
			}
		}
	}

	@Override
	public void paintBorders(RenderContext context,RenderEngine engine,DrawPointTransformation transformation,int level) {
		// Only the joined-areas mode paints borders here; the other modes paint them from
		// paintFills.
		if(join_areas==true)
			doPaintBorders(context,engine,transformation,level);
	}
	protected void doPaintBorders(RenderContext context,RenderEngine engine,DrawPointTransformation transformation,int level) {
		// Skipped during fast rendering unless borderAtMotion is set, and skipped when no style in
		// the matcher has a border or shadow.
		if((!context.isFastRendering()||border_at_motion)&&(area_style_matcher.hasBorder()||area_style_matcher.hasShadow())&&features.size!=0) {
			setupRenderEngine(context,engine,transformation);
			tmpGeometry=DoubleGeometry.allocate();
			synchronized (feature_database) {
				// Drawing precision must be set before transformShape is used in paintBorder.
				transformation.setDrawPrecision(draw_precision);
				for(int co=0;co<features.size;co++) {
					Feature feature=(Feature)features.obj[co];
					if(feature.getLevel()!=level) continue;
					area_style_matcher.getAreaStyle(feature,transformation,area_style);
					if(area_style.border_color==null&&area_style.shadow_color==null) continue;
					// Only features on the requested level with a border or shadow color reach
					// this check.
					if(area_style.symbol_painter==null) //features with a symbol get no border
						paintBorder(context,engine,transformation,feature);
				}
			}
			tmpGeometry.recycle();
			tmpGeometry=null;
		}
	}
	
	void paintBorder(RenderContext context,RenderEngine engine,DrawPointTransformation transformation,Feature feature){
		// Uses the shared tmpGeometry of the current pass; an empty result means nothing is
		// visible, so nothing is drawn.
		transformation.transformShape(feature.shape,tmpGeometry);
		if(tmpGeometry.size!=0) {
			// The shadow is drawn first so the border covers its inner edge; paintShadow sets the
			// width to 1, so the border width is set after it.
			if(area_style.shadow_color!=null)
				paintShadow(context,engine,transformation,tmpGeometry);
			if(join_areas==false&&(join_features==false||area_style.fill_color==null))
				engine.setPolylineWidth(area_style.border_width);
			else {
				// A doubled width plus half a pixel is used when fills are joined; when a fill is
				// painted over the stroke, as doPaintFills does for joinFeatures, about half stays
				// outside, e.g. width 2 gives a 4.5 px stroke.
				engine.setPolylineWidth(area_style.border_width*2+0.5);
			}
			if(area_style.border_color!=null) {
				engine.setColor(area_style.border_color);
				// The dash length scales with the border width, e.g. dash distance 3 at width 2
				// gives segments of 6, and the style is reset to solid afterwards.
				if(area_style.border_dash_dist>0){
					engine.setPolylineStyle(1);
					engine.setPolylineSegmentLength(area_style.border_dash_dist*area_style.border_width);
				}
				engine.renderGeometryOutline(tmpGeometry);
				if(area_style.border_dash_dist>0)
					engine.setPolylineStyle(0);
			}
		}
	}
	
	/**
	 * Draws the shadow as one filled and outlined quad per edge, spanning the edge and the same
	 * edge moved by the shadow offset.
	 */
	void paintShadow(RenderContext context,RenderEngine engine,DrawPointTransformation transformation,DoubleGeometry origGeometry){
		engine.setColor(area_style.shadow_color);
		engine.setPolylineWidth(1);
		double ofx=area_style.shadow_offset_x;
		double ofy=area_style.shadow_offset_y;
		// With shadow_shift_geo the quads go the opposite way, toward the position where paintFill
		// draws the moved fill.
		if(area_style.shadow_shift_geo) {
			ofx=-ofx;
			ofy=-ofy;
		}
		
		//separate quad geometry, the original geometry must not be overwritten
		DoubleGeometry shadowGeometry=DoubleGeometry.allocate();
		// Four-vertex geometry reused for every edge; its type codes are set once and only its
		// coordinates change.
		shadowGeometry.setSize(4);
		shadowGeometry.types[0]=3;
		shadowGeometry.types[1]=5;
		shadowGeometry.types[2]=5;
		shadowGeometry.types[3]=5;
		
		//one quad per edge between the edge and its shifted copy
		byte type=origGeometry.types[0];
		// The primitive type is read once from the first entry, before the loop.
		for(int p1=0;p1<origGeometry.size;) {
			// p2 is where the next primitive starts, so p1..p2-1 are the vertices of the current
			// one.
			int p2=origGeometry.nextPrimitive(p1+1);
			if(type==3||type==4) {
				for(int i1=p1;i1<p2;i1++) {
					// The last vertex pairs with the first to close the ring, e.g. vertices 0..3
					// give edges 0-1, 1-2, 2-3 and 3-0.
					int i2=(i1==p2-1)?p1:i1+1;
					shadowGeometry.x[0]=origGeometry.x[i1];
					shadowGeometry.y[0]=origGeometry.y[i1];
					shadowGeometry.x[1]=origGeometry.x[i2];
					shadowGeometry.y[1]=origGeometry.y[i2];
					shadowGeometry.x[2]=origGeometry.x[i2]+ofx;
					shadowGeometry.y[2]=origGeometry.y[i2]+ofy;
					shadowGeometry.x[3]=origGeometry.x[i1]+ofx;
					shadowGeometry.y[3]=origGeometry.y[i1]+ofy;
					
					engine.renderGeometry(shadowGeometry);
					engine.renderGeometryOutline(shadowGeometry);
				}
			}
			// Moves on to the next primitive.
			p1=p2;
		}
		shadowGeometry.recycle();
	}
	
	@Override
	public void paintFills(RenderContext context,RenderEngine engine,DrawPointTransformation transformation,int level) {
		// zLevel is in meters and is converted to pixels for the 3D engine.
		if(zLevel!=0&&engine instanceof RenderEngineExt3D)
			((RenderEngineExt3D)engine).setZLevel(zLevel*transformation.getPixelPerMeter());
		doPaintFills(context,engine,transformation,level);
		// Resetting the elevation to 0 keeps it from carrying over to later drawing on the same
		// engine.
		if(zLevel!=0&&engine instanceof RenderEngineExt3D)
			((RenderEngineExt3D)engine).setZLevel(0);
		engine.setFillRule(0);
		// With joinFeatures alone, borders are drawn inside doPaintFills; with joinAreas, they are
		// drawn by paintBorders.
		if(join_areas==false&&join_features==false) {//borders are drawn individually if no joining is used
			doPaintBorders(context,engine,transformation,level);
		}
	}
	protected void doPaintFills(RenderContext context,RenderEngine engine,DrawPointTransformation transformation,int level) {
		// Because && binds tighter than ||, this reads as: the matcher has a fill, or joinFeatures
		// is on without joinAreas; fast rendering also requires fillAtMotion, and the feature list
		// must not be empty.
		if((area_style_matcher.hasFill()||(join_areas==true) == false && join_features)&&(!context.isFastRendering()||fill_at_motion)&&features.size!=0) {
			setupRenderEngine(context, engine, transformation);
			tmpGeometry=DoubleGeometry.allocate();
			synchronized (feature_database) {
				transformation.setDrawPrecision(draw_precision);				
				for(int co=0;co<features.size;co++) {
					Feature feature=(Feature)features.obj[co];
					if(feature.getLevel()!=level) continue;
					area_style_matcher.getAreaStyle(feature,transformation,area_style);
					if(area_style.symbol_painter==null) {
						// The border is painted right before the fill, so the fill covers the
						// inner half of the widened stroke.
						if(join_areas==false&&join_features) { //if the join_areas is not used but the join_features is
							if(area_style.border_color!=null||area_style.shadow_color!=null) { //only if there is a border
								paintBorder(context,engine,transformation,feature);
							}
						}
						// Features without a fill color get no fill but may still get a border
						// from the check above.
						if(area_style.fill_color!=null)
							paintFill(context,engine,transformation, feature, area_style);
					}
				}
			}
			tmpGeometry.recycle();
			tmpGeometry=null;
		}
	}
	
	/**
	 * Draws the feature's transformed shape filled in the style's fill color.
	 */
	private void paintFill(RenderContext context,RenderEngine engine,DrawPointTransformation transformation,Feature feature,AreaStyle style) {
		engine.setColor(style.fill_color);
		transformation.transformShape(feature.shape,tmpGeometry);
		if(tmpGeometry.size!=0) {
			// Moves the fill against the shadow offset, e.g. offset (3,2) draws it 3 px left and 2
			// px up, matching the shifted shadow quads.
			if(area_style.shadow_shift_geo) {
				for(int i=0;i<tmpGeometry.size;i++) {
					tmpGeometry.x[i]-=area_style.shadow_offset_x;
					tmpGeometry.y[i]-=area_style.shadow_offset_y;
				}
			}
			engine.renderGeometry(tmpGeometry);
			// A 1 px stroke in the current fill color extends the fill by half a pixel past its
			// edge.
			if((join_areas||join_features)&&style.border_color==null&&(high_quality_at_motion||!context.isFastRendering())) { //thin outline in the fill color
				engine.setPolylineWidth(1);
				engine.renderGeometryOutline(tmpGeometry);
			}
		}
	}
	
	@Override
	public void createLabels(RenderContext context,RenderEngine engine,DrawPointTransformation transformation,LabelMatcher matcher) {
		// Returns before tmpGeometry is allocated, so the early exits need no recycling.
		if(context.isFastRendering()&&label_at_motion==false) return;
		if(features.size==0) return;
		
		int num_of_label_generator=getNumOfLabelGenerators();
		if(num_of_label_generator==0) return;
		transformation.setDrawPrecision(draw_precision);
		// The sorter is created on first use and reused; sorted_features is filled here and
		// cleared at the end.
		if(sorter==null) sorter=new FeatureSorter(null,3,false);
		sorter.sort(features,sorted_features);
		
		tmpGeometry=DoubleGeometry.allocate();
		
		for(int lg=0;lg<num_of_label_generator;lg++) {
			synchronized (feature_database) {
				// The generator entry depends on detail_ppu and can be null at this zoom, in which
				// case this generator is skipped.
				FeatureLabelGeneratorEntry generator_entry=getLabelGeneratorEntry(lg, transformation.detail_ppu);
				if(generator_entry==null) continue;
				FeatureStringFactory str_fac=generator_entry.strFactory;
				LabelGenerator generator=generator_entry.generator;
				
				for(int co=0;co<sorted_features.size;co++) {
					Feature feature=(Feature)sorted_features.obj[co];
					// Null or empty strings and strings the generator rejects produce no label.
					String txt=str_fac.getString(feature);
					if(txt==null) continue;
                    if(txt.length()==0) continue;
                    if(!generator.validLabel(txt)) continue;
                    
                    area_style_matcher.getAreaStyle(feature,transformation,area_style);
					if(area_style!=null) {
						// Features with a symbol are labeled around the symbol; all others are
						// labeled from their area.
						if(area_style.symbol_painter==null)
							createAreaLabel(context,engine,transformation,matcher,generator,feature,txt);
						else //has a symbol
							createSymbolLabel(context,engine,transformation,matcher,generator,feature,txt);		
					}				
				}
			}
		}
		tmpGeometry.recycle();
		tmpGeometry=null;
		
		// Clearing the sorted list leaves no stale features for the next call.
		sorted_features.clear();
	}
	
	void createAreaLabel(RenderContext context,RenderEngine engine,DrawPointTransformation transformation,LabelMatcher matcher,LabelGenerator label_generator,Feature feature,String txt) {
        feature.shape.getBoundingBox(feature_bb);
		// Converts the largest bounding-box extent from map units to pixels, e.g. 50 units at
		// readonly_ppu 2 gives 100.
		double feature_size = feature_bb.getMaxExtension()*transformation.readonly_ppu;

		PerspectiveMatrix matrix=engine.getMatrix();
		// With labelCenter the label is anchored at one transformed center point; otherwise the
		// whole transformed shape is passed.
		if(label_center) {
			DoublePoint p=getCenterPoint(feature);
			tmpGeometry.clear();
			tmpGeometry.newPoint(p.x,p.y);
			transformation.transformPoints(tmpGeometry);
			if(matrix!=null)
				matrix.apply(tmpGeometry);
			label_generator.startLabeling(context, engine, transformation,tmpGeometry, txt,feature_size);
			matcher.addFirstMatching(label_generator);
		} else {
			// The perspective matrix, if any, is applied after the map transform so the label
			// geometry is in final screen coordinates.
			transformation.transformShape(feature.shape, tmpGeometry);
			if(matrix!=null)
				matrix.apply(tmpGeometry);
			label_generator.startLabeling(context, engine, transformation,tmpGeometry, txt,feature_size);
			matcher.addFirstMatching(label_generator);
		}
	}
	
	void createSymbolLabel(RenderContext context,RenderEngine engine,DrawPointTransformation transformation,LabelMatcher matcher,LabelGenerator label_generator,Feature feature,String txt) {
		DoublePoint p=new DoublePoint(getCenterPoint(feature));
		transformation.transform(p);
		
        // The feature size is taken from the map bounding box before getDrawArea overwrites
        // feature_bb with the symbol's pixel area.
        feature.shape.getBoundingBox(feature_bb);
		double feature_size = feature_bb.getMaxExtension()*transformation.readonly_ppu;
		
		// the label goes around the symbol's draw area, in pixels
		area_style.symbol_painter.getDrawArea(p.x,p.y
				,area_style.symbol_scale,area_style.symbol_rotation
				,feature_bb);

		tmpGeometry.clear();
		// The geometry holds the draw area's corner, then its width and height as a second entry.
		tmpGeometry.addPoint((byte)10,feature_bb.x,feature_bb.y);
		tmpGeometry.addPoint((byte)10,feature_bb.dx,feature_bb.dy);

		PerspectiveMatrix matrix=engine.getMatrix();
		if(matrix!=null)
			matrix.apply(tmpGeometry);
		label_generator.startLabeling(context, engine, transformation,tmpGeometry, txt,feature_size);
		matcher.addFirstMatching(label_generator);
	}
	
	/**Adds the draw areas of the symbols as label constraints*/
	@Override
	public void addLabelConstraints(RenderContext context, RenderEngine engine, DrawPointTransformation transformation, LabelMatcher matcher) {
		// Symbol draw areas are added as constraints so that labels can avoid them.
		if(features.size==0)
			return;
		synchronized (feature_database) {
			for(int co=0;co<features.size;co++) {
				Feature feature=(Feature)features.obj[co];
				area_style_matcher.getAreaStyle(feature,transformation,area_style);
				if(area_style.symbol_painter!=null) {
					// transform the original point: x,y
					DoublePoint p=new DoublePoint(getCenterPoint(feature));
					transformation.transform(p);
					area_style.symbol_painter.getDrawArea(p.x,p.y
							,area_style.symbol_scale,area_style.symbol_rotation,feature_bb);
					// Each constraint comes from a pool and is filled with the symbol's pixel box
					// before it is handed to the matcher.
					LabelConstraint c=LabelConstraint.allocate();
					c.setBB(feature_bb);
					matcher.addLabelConstraint(c);
				}
			}
		}
	}

	@Override
	public Feature getFeatureAt(RenderContext context, RenderEngine engine, DrawPointTransformation transformation, double x, double y,double distance) {
		if(styleInitialized==false) //style not initialized yet
			return null;
		transformation.setDrawPrecision(draw_precision);
		// The search box is one pixel larger than the tolerance, e.g. point (100,50) with distance
		// 3 gives a box at (96,46) of size 8 x 8, which is then mapped back to map coordinates.
		double min_dist=distance+1;
		BoundingRegion bb=new BoundingRegion();
		transformation.inverseTransformBoundingBox(new BoundingBox(x-min_dist,y-min_dist,2*min_dist,2*min_dist),bb);
		FeatureSelector fs[]=getFeatureSelectors(transformation);
		for(int i=0;i<fs.length;i++)
			fs[i].bounding_boxes.clip(bb);
		// A local geometry hides the field, so this lookup does not touch geometry shared by a
		// paint pass.
		DoubleGeometry tmpGeometry=DoubleGeometry.allocate();
		synchronized(feature_database) {
			FeatureEnumeration enu=feature_database.getFeatures(fs);
			if(enu==null) {
				tmpGeometry.recycle();
				return null;
			}
			Feature match=null;
			Feature feature;
			while((feature=enu.nextFeature())!=null){
				area_style_matcher.getAreaStyle(feature,transformation,area_style);
				if(area_style.symbol_painter!=null) continue;
				transformation.transformShape(feature.shape,tmpGeometry);
				if(area_style.fill_color!=null) {
					// A tolerance of at most one pixel uses a point-in-polygon test; larger
					// tolerances accept points that lie near the shape.
					if(distance<=1) {
						if(GeometryUtils.isInsideGeometryPolygon(tmpGeometry,x,y)) {
							match=feature;
							break;
						}
					} else { //use distance
						if(GeometryUtils.getGeometryDistance(tmpGeometry,x,y)<distance) {
							match=feature;
							break;
						}						
					}
				}
				if(area_style.border_color!=null) {
					// A border match needs the distance to the outline to be within the border
					// width; Double.MAX_VALUE means no distance was found. The first matching
					// feature in enumeration order is returned.
					double dist=GeometryUtils.getGeometryDistance(tmpGeometry,false,false,true,x,y);
					if(dist!=Double.MAX_VALUE&&dist<=area_style.border_width) {
						match=feature;
						break;
					}
				}
			}
			tmpGeometry.recycle();
			return match;
		}
	}

}

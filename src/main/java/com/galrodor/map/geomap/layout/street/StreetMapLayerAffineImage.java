package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;

/** This class is used to display images that are affine translated via a perspective matrix.
  */
public class StreetMapLayerAffineImage
	extends MapLayer
{
// CONSTANTS
	private static final String TOKSEP_POINTS = " ,~\t\n\f";
	
////	
//// VARIABLES
////
	    
    /** Used for image retrieval
      */     
    StreamLocator locator = null;
    
    /** The image resource name
      */    
    String resource = null;

    /** The source image
      */    
    RenderImage image = null;

    /** The reference points from the source image
      */
    DoublePoint ref1_source = new DoublePoint();
    DoublePoint ref2_source = new DoublePoint();
    DoublePoint ref3_source = new DoublePoint();
    
    /** The reference points of the destination image
      */
    DoublePoint ref1_dest = new DoublePoint();
    DoublePoint ref2_dest = new DoublePoint();
    DoublePoint ref3_dest = new DoublePoint();
    
    /** The reference points of the destination image after transfoemation
      */
    DoublePoint ref1_dest_trans = new DoublePoint();
    DoublePoint ref2_dest_trans = new DoublePoint();
    DoublePoint ref3_dest_trans = new DoublePoint();
    
    /** The resulting perspective matrix
      */
    PerspectiveMatrix matrix = new PerspectiveMatrix();

	/****************************************************************************************************************
     * Implementation
	 ***************************************************************************************************************/    
    public void init(SDFNode props, StreamLocator streams)
    	throws Exception
    {
    	// Each of refPoint1..3 must be present and parse, or init fails.
    	super.init(props, streams);
		
        this.locator = streams;
        this.resource = props.getString("image");
		
        String ref_points_1 = props.getString("refPoint1");
        String ref_points_2 = props.getString("refPoint2");
        String ref_points_3 = props.getString("refPoint3");
        
        // Each tuple holds four numbers: source x, source y, destination x, destination y. For
        // example "0,0,100,200" maps source (0,0) to destination (100,200).
        parseReferencePoints(props, ref_points_1, this.ref1_source, this.ref1_dest);
        parseReferencePoints(props, ref_points_2, this.ref2_source, this.ref2_dest);
        parseReferencePoints(props, ref_points_3, this.ref3_source, this.ref3_dest);
	}
	
	/** Parse a reference point tuple
	  * @param points the incoming reference point tuple
	  */
	public void parseReferencePoints(SDFNode props, String points, DoublePoint ref_source, DoublePoint ref_dest)
		throws Exception
	{
		// The tokenizer comes from a pool and is recycled on both the success and the failure
		// path.
		SDFStringTokenizer st = SDFStringTokenizer.allocate();
		
		st.reset(points, TOKSEP_POINTS);
		
		try
		{
			// Tokens after the fourth are ignored.
			ref_source.x = Double.valueOf(st.nextToken()).doubleValue();
			ref_source.y = Double.valueOf(st.nextToken()).doubleValue();
			ref_dest.x = Double.valueOf(st.nextToken()).doubleValue();
			ref_dest.y = Double.valueOf(st.nextToken()).doubleValue();
			
			st.recycle();
		} catch (Exception e)
		{
			st.recycle();
			// Any parse failure is reported through props together with the raw tuple text.
			props.throwException("Could not parse reference points '" + points + "'");
		}
	}
	
	/** Return the image, loading it on first use. Once loaded it is kept in memory.
	  */
	private RenderImage getImage()
	{
		if (this.image == null && this.resource != null)
		{
			try
			{
				// The locator given to init must be an ImageLocator. On any failure resource is
				// cleared, so later calls do not retry.
				this.image = ((ImageLocator)this.locator).getImage(this.resource);
				this.image.waitForLoaded();
			} catch (Exception e)
			{
				e.printStackTrace();
				this.resource = null;
			}
		}
		
		return this.image;
	}
	
    /** Paint the image transformed onto the reference points
      */
    public void paint(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform)
	{
		RenderImage img = getImage();
		if (img == null)
			return;
		
		// The copy keeps ref*_dest untouched, since transform changes the point it is given. If
		// any point fails to transform, the image is skipped for this frame.
		this.ref1_dest_trans.setTo(ref1_dest);
		if (!transform.transform(this.ref1_dest_trans))
			return;
		
		this.ref2_dest_trans.setTo(ref2_dest);
		if (!transform.transform(this.ref2_dest_trans))
			return;
		
		this.ref3_dest_trans.setTo(ref3_dest);
		if (!transform.transform(this.ref3_dest_trans))
			return;
		
		// set perspective matrix
		if (setMatrix(this.ref1_source, this.ref1_dest_trans,
			this.ref2_source, this.ref2_dest_trans,
			this.ref3_source, this.ref3_dest_trans))
		{
			// backup existing matrix
			PerspectiveMatrix old_matrix = render_engine.getMatrix();
			
			// apply affine matrix
			render_engine.setMatrix(this.matrix);
			// The engine's matrix is swapped only for this call and restored afterwards, so later
			// drawing is unaffected.
			render_engine.renderImage(img, 0.0, 0.0);
			
			// recover old matrix
			render_engine.setMatrix(old_matrix);
		}
	}
	
	/** Initialized the perspective matrix from all reference points
	  */
	public boolean setMatrix(DoublePoint s1, DoublePoint d1, DoublePoint s2, DoublePoint d2, DoublePoint s3, DoublePoint d3)
	{
		boolean result = false;
		
    	// Edges from point 1 to points 2 and 3, in source and in destination space.
    	double s2_d_x = s2.x - s1.x;
    	double s2_d_y = s2.y - s1.y;
    	double s3_d_x = s3.x - s1.x;
    	double s3_d_y = s3.y - s1.y;
    	
    	double d2_d_x = d2.x - d1.x;
    	double d2_d_y = d2.y - d1.y;
    	double d3_d_x = d3.x - d1.x;
    	double d3_d_y = d3.y - d1.y;
    	
		// Zero when the three source points are collinear or coincide; then no matrix is set and
		// nothing is drawn.
		double det = s2_d_x * s3_d_y - s2_d_y * s3_d_x;
		
		if (det != 0.0)
		{
			// x' = xx*x + xy*y + tx and y' = yx*x + yy*y + ty, as PerspectiveMatrix reads them.
			// Example: sources (0,0),(1,0),(0,1) to (5,5),(7,5),(5,8) give xx=2, xy=0, yx=0, yy=3,
			// tx=5, ty=5.
			this.matrix.xx = (-s2_d_y * d3_d_x + s3_d_y * d2_d_x) / det;
			this.matrix.xy = (s2_d_x * d3_d_x - s3_d_x * d2_d_x) / det;
			this.matrix.yx = (-s2_d_y * d3_d_y + s3_d_y * d2_d_y) / det;
			this.matrix.yy = (s2_d_x * d3_d_y - s3_d_x * d2_d_y) / det;
			this.matrix.tx = d1.x - s1.x * this.matrix.xx - s1.y * this.matrix.xy;
			this.matrix.ty = d1.y - s1.x * this.matrix.yx - s1.y * this.matrix.yy;
			
			// A last row of 0, 0, 1 means no perspective term, so the mapping is purely affine.
			this.matrix.p0 = 0.0;
			this.matrix.p1 = 0.0;
			this.matrix.p2 = 1.0;
			
			result = true;
		} else
		{
			result = false;
		}
		
		return result;
	}
}

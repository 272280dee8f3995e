/*
 * Image tooltip that calls a web API whose address is built from a template over the feature's
 * properties. It scans the XML reply for an attribute holding the image URL, then loads that image
 * through the locator.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.StringTemplate;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class FeatureTooltipFactoryImageWikipedia extends FeatureTooltipFactoryImage 
{
  StreamLocator  locator       = null;
  StringTemplate api_call_template = null;
  /**
   * The attribute is looked up on every start tag, with no namespace.
   */
  String    api_image_url_attribute = null;
  
  public FeatureTooltipFactoryImageWikipedia() {
  }
  
  public void init(SDFNode props,StreamLocator locator) throws Exception 
  {
    super.init(props,locator);
    
    this.locator = locator;
    this.api_call_template = new StringTemplate(props.getString("apiCall"));    
    this.api_image_url_attribute = props.getString("apiImageURLAttribute");
  }
  
  protected RenderImage resolveImage(MapComponent comp,Feature feat) throws Exception
  {
    String api_call_str = api_call_template.apply(feat.properties);
    if (api_call_str == null) {
      return null;
    }
    
    // The stream is closed in the finally block on every path, including when parsing throws.
    InputStream in = locator.getStream(api_call_str);
    if (in == null) {
      return null;
    }
    
    try {
    XmlPullParser parser = new KXmlParser();
    // InputStreamReader decodes the reply with the platform default charset.
    parser.setInput(new InputStreamReader(in));
    
    // the first start tag carrying the image URL attribute wins
    String image_url_str = null;
    // The loop ends only by returning at the first tag that carries the attribute, or at
    // END_DOCUMENT. At END_DOCUMENT no tag matched, so null is returned; a parser exception
    // propagates to the base class.
    while (true)
    {
      switch (parser.next())
      {
        case XmlPullParser.START_TAG :
          image_url_str = parser.getAttributeValue(null,api_image_url_attribute);
          if (image_url_str != null) {
            return (image_url_str == null) ? null : ((ImageLocator)locator).getImage(image_url_str);
          }
          break;
          
        case XmlPullParser.END_DOCUMENT :
          return (image_url_str == null) ? null : ((ImageLocator)locator).getImage(image_url_str);
      }
    }
    } finally {
      in.close();
    }
  }
}

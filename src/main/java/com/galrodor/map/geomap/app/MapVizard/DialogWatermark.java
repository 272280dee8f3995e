package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.watermark.Watermark;
import com.galrodor.map.geomap.gui.MapComponent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Checks the features held by the map for watermarks and reports the counts in a message box.
 */
public class DialogWatermark
{
	// map panel reference
	MapPanel map_panel = null;

	// we need the parent shell for this dialog
	Shell parent = null;

    // result
    String message = null;
    boolean watermark_found = false;


//-------------------------------------------------------------------------
/**
 *  creation
 */
public DialogWatermark(Shell parent, MapPanel map_panel)
{
	// remember this values
    this.parent = parent;
	this.map_panel = map_panel;
}

//-------------------------------------------------------------------------
/**
 *  run test and show the result
 */
public void open()
{
    // go through features
    testFeatures();
    
    // show a message box
    int style = (watermark_found) ? SWT.ICON_WARNING : SWT.ICON_INFORMATION;
    // testFeatures above sets message and watermark_found, so it must run before the box is built.
    MessageBox msg_box = new MessageBox(parent, style | SWT.OK);
    msg_box.setText("Watermark Check");
    msg_box.setMessage(message);
    msg_box.open();
}


//-------------------------------------------------------------------------
/**
 *  go through each feature and count watermarks
 */
public void testFeatures()
{
    // construct the watermark test
    Watermark watermark = new Watermark();
    
    // go through the map
    MapComponent map = map_panel.getMapComponent();
    FeatureEnumeration feature_enum = map.getFeatures();
    int feature_counter = 0;
    int watermark_test_counter = 0;
    int watermark_found_counter = 0;
    while(true)
    {
        // get next feature
        Feature feature = feature_enum.nextFeature();
        if(feature == null) break;
        feature_counter++;
        
        // check features for watermarks
        int ret = watermark.checkWatermark(feature);
        // A negative result means the feature could not be checked and is left out of the tested
        // count; a positive result means a watermark was found.
        if(ret < 0) continue;
        watermark_test_counter++;
        if(ret > 0) watermark_found_counter++;
    }    

    // generate result message
    int watermark_found_percentage = 0;
    // The guard avoids division by zero when no feature could be checked, which leaves the
    // percentage at 0. Integer division truncates, so 161 of 200 gives 80, and only values above
    // 80 count as found.
    if(watermark_test_counter > 0)
        watermark_found_percentage = (watermark_found_counter * 100) / watermark_test_counter; 
    message = "checked " + watermark_test_counter + " of " + feature_counter + " features\n" +
      "found " + watermark_found_counter + " water marks" + " ("  + watermark_found_percentage + "%)\n";

    // simply detect watermark presence by amount of featuires having them
    watermark_found = (watermark_found_percentage > 80);
}


}

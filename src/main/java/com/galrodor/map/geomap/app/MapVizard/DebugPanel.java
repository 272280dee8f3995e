/*
 * Gives map maintainers a debug composite: a column of push buttons and check boxes that act
 * directly on the map panel passed to setMapPanel. Each widget's selection listener reaches the
 * map component, renderable, navigator or feature database through map_panel and either toggles a
 * setting, clears memory and requests an update, or runs a query and prints the result to standard
 * output. The only state kept between clicks is the saved render engine, swapped with a shared
 * empty engine by the Rendering check box. Every handler dereferences map_panel, so setMapPanel
 * must run before the first button is used.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.vicinity.NearestFeatureRecord;
import com.galrodor.map.geomap.feature.vicinity.NearestFeatureTool;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.OnPostalAddressListener;
import com.galrodor.map.geomap.gui.PostalAddress;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.debug.RenderEngineEmpty;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

//=========================================================================
/**
 *  the debug panel
 */
public class DebugPanel
{
	// Swt GUI elements
	Composite composite = null;
	
	// remember a reference to the map panel
	MapPanel map_panel = null;
    
    // hide the renderer?
    RenderEngine original_engine = null;
    /**
     * Created once and reused on every toggle of the Rendering box; its bounds are reset from the
     * saved engine each time it is swapped in.
     */
    RenderEngine empty_engine = new RenderEngineEmpty();
    
    // route start and goal positions
    DoublePoint route_start = null;
    DoublePoint route_goal = null;

//-------------------------------------------------------------------------
/**
 *  creation
 *  connected with the MapPanel
 */
public DebugPanel(Composite parent, int style)
{
	// create components
	initComponents(parent, style);
}

//-------------------------------------------------------------------------
/**
 *  setting the map panel
 */
public void setMapPanel(MapPanel new_map_panel)
{
	// remember the panel
	map_panel = new_map_panel;
}

//-------------------------------------------------------------------------
/**
 *  getting the main composite of this panel
 */
public Composite getComposite()
{
	// The constructor calls initComponents, so this is non-null once construction has finished.
	return composite;
}

//-------------------------------------------------------------------------
/**
 *  initialize the GUI components
 */
public void initComponents(Composite parent, int style)
{
	//----- add composite and set layout
	composite = new Composite(parent, style);
	// A vertical RowLayout stacks children in creation order, so the order of the button blocks
	// below is the order they appear on screen.
	RowLayout row_layout = new RowLayout(SWT.VERTICAL);
	row_layout.marginTop = 5;
	row_layout.marginLeft = 5;
	composite.setLayout(row_layout);
    
    //----- add repaint button to update all
    Button repaint_button = new Button(composite, SWT.NONE);
    repaint_button.setText("Repaint");
    repaint_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            // Only asks the map component for a new update; no setting is changed.
            map_panel.getMapComponent().requestMapUpdate();
        }
    });
    
    //----- add button to dump rendering statistics into the commandline
    Button statistics_button = new Button(composite, SWT.NONE);
    statistics_button.setText("Dump Statistics");
    statistics_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            // Prints between fixed start and end markers so the block can be picked out of other
            // console output.
            String info = map_panel.getMapComponent().getStatisticString();
            System.out.println("=========== Statistics =============");
            System.out.println(info);
            System.out.println("=========== End of Statistics =============");
        }
    });
    
    
    //----- add button to dump output region
    Button region_button = new Button(composite, SWT.NONE);
    region_button.setText("Dump Region");
    region_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            // get the visible region from the map panel
            DrawPointTransformation transform = map_panel.getMapComponent().getMapRenderable().getTransformation();
            // The visible area can consist of several boxes, so each one is dumped separately.
            BoundingRegion region = transform.getSourceBoundingBoxes();
            int region_num = region.getBoundingBoxNum();
            
            System.out.println("=========== Region =============");
            System.out.println("Test region (created by MapVizard)");
            // Each box is printed as a closed ring of five corners, numbered from 1 and ended by
            // END, with a final END after all boxes; e.g. x=10, y=20, dx=5, dy=3 prints 10 20, 15
            // 20, 15 23, 10 23, 10 20.
            for(int rco = 0; rco < region_num; rco++)
            {
                System.out.println(rco + 1);
                BoundingBox bb = region.getBoundingBoxAt(rco);
                System.out.println("   " + bb.x + "  " + bb.y);
                System.out.println("   " + (bb.x + bb.dx) + "  " + bb.y);
                System.out.println("   " + (bb.x + bb.dx) + "  " + (bb.y + bb.dy));
                System.out.println("   " + bb.x + "  " + (bb.y + bb.dy));
                System.out.println("   " + bb.x + "  " + bb.y);
                System.out.println("END");
            }
            System.out.println("END");
            System.out.println("=========== End of Region =============");
        }
    });
    
    
    
    //----- add check button to enable/disable autoloading of features
    Button autoload_button = new Button(composite, SWT.CHECK);
    // setSelection does not fire the listener, so this initial check state sends nothing to the
    // map; the map is only changed on the first click.
    autoload_button.setSelection(true);
    autoload_button.setText("Autoload");
    autoload_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            // event.widget is this check box, and getSelection already holds the new state after
            // the click.
            boolean pressed = ((Button)event.widget).getSelection();
            // Autoload on the renderable and loading on the navigator are switched together so
            // both follow one box.
            map_panel.getMapRenderable().enableAutoLoad(pressed);
            map_panel.getMapNavigator().enableLoading(pressed);
        }
    });
    

    //----- add check button to enable/disable skipping of already added features
    Button skip_added_button = new Button(composite, SWT.CHECK);
    skip_added_button.setSelection(false);
    skip_added_button.setText("Skip loaded features");
    skip_added_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            boolean pressed = ((Button)event.widget).getSelection();
            // Passes the box state straight to the feature database; no repaint is requested here.
            map_panel.getFeatureDatabase().enableSkipAddedFeatures(pressed);
        }
    });
    
    
    //----- add check button to enable/disable animation
    Button animation_button = new Button(composite, SWT.CHECK);
    animation_button.setSelection(true);
    animation_button.setText("Animation");
    animation_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            boolean pressed = ((Button)event.widget).getSelection();
            // Only the navigator is affected; the map is not redrawn by this handler.
            map_panel.getMapNavigator().enableAnimation(pressed);
        }
    });
    
    
    //----- add check button to enable/disable repaint on load
    Button repaint_on_load_button = new Button(composite, SWT.CHECK);
    repaint_on_load_button.setSelection(true);
    repaint_on_load_button.setText("Repaint on Load");
    repaint_on_load_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            boolean pressed = ((Button)event.widget).getSelection();
            // Unchecked by the user, the renderable stops repainting when loading finishes, until
            // the box is checked again.
            map_panel.getMapRenderable().enableRepaintOnLoad(pressed);
        }
    });
    
    
    
    //----- add check button to enable/disable tiled loading of features
    Button tiled_loading_button = new Button(composite, SWT.CHECK);
    tiled_loading_button.setSelection(true);
    tiled_loading_button.setText("Tiled Loading");
    tiled_loading_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            boolean pressed = ((Button)event.widget).getSelection();
            // Passes the box state straight to the feature database; features already in memory
            // stay as they are.
            map_panel.getFeatureDatabase().enableTiledLoading(pressed);
        }
    });
    
    
    //----- add check button to enable/disable rendering
    Button rendering_button = new Button(composite, SWT.CHECK);
    rendering_button.setSelection(true);
    rendering_button.setText("Rendering");
    rendering_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            // set the correct render engine
            boolean pressed = ((Button)event.widget).getSelection();
            // Checking restores the engine saved on the last uncheck; if the box was never
            // unchecked original_engine is null and nothing is swapped.
            if(pressed)
            {
                // activate the former render engine
                if(original_engine != null) map_panel.getMapComponent().setRenderEngine(original_engine);
            }
            else
            {
                // use the empty render engine and save the current engine
                original_engine = map_panel.getMapComponent().getRenderEngine();
                // The current engine is saved just above so the check box can restore it later; the
                // empty engine takes its size, which the view's transformation is fitted to.
                BoundingBox bounds = original_engine.getRenderBounds();
                empty_engine.setRenderBounds(bounds.x, bounds.y, bounds.dx, bounds.dy);
                // From here on the map component draws with the empty engine until the box is
                // checked again.
                map_panel.getMapComponent().setRenderEngine(empty_engine);
            }
        }
    });
    
    
    
    //----- add button to clear memory from invisible (to be reloaded)
    Button clear_invisible_button = new Button(composite, SWT.NONE);
    clear_invisible_button.setText("Clear Invisible");
    clear_invisible_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            // clear memory from areas that are not visile at the moment
            DrawPointTransformation transform = map_panel.getMapComponent().getMapRenderable().getTransformation();
            // Uses the current view transformation to decide what is cleared, then requests an
            // update so the view is rebuilt from what remains.
            map_panel.getMapComponent().clearMemory(transform, null);
            map_panel.getMapComponent().requestMapUpdate();
        }
    });
    
    
    
    //----- add button to clear whole map from memory
    Button clear_all_button = new Button(composite, SWT.NONE);
    clear_all_button.setText("Clear All");
    clear_all_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            // clear memory from map
            map_panel.getMapComponent().getMapRenderable().clearMemory();
            map_panel.getMapComponent().requestMapUpdate();
        }
    });
    
    
    
    //----- add reload button to reload features
    Button reload_button = new Button(composite, SWT.NONE);
    reload_button.setText("Reload");
    reload_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            // reload the features
            map_panel.getMapComponent().requestLoading();
        }
    });
    
    
    //----- test button for the vicinity search
    Button vicinity_button = new Button(composite, SWT.NONE);
    vicinity_button.setText("Vicinity");
    vicinity_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            // Out parameter: each nextFeature call writes the measure of the returned feature into
            // m.value.
            DoubleHolder m = new DoubleHolder();
            // The navigator's current position is the centre of the vicinity query.
            DoublePoint p = map_panel.getMapNavigator().getTransformation().getPosition();
            String[] street_type_codes = { "23150411", "31011010", "31011020", "31011030", "31011040", "31011050", "31011060", "31011070", "31011080", "31011090", "31011100", "31011110"};
            VicinityFeatureEnumeration feature_enum = map_panel.getFeatureDatabase().loadFeaturesInVicinity(street_type_codes, new WGS84VicinityMeasure(p.x, p.y));
            // Prints at most ten features and stops early when the enumeration returns null.
            for(int i = 0; i < 10; i++)
            {
                Feature feature = feature_enum.nextFeature(m);
                if(feature == null) break;
                System.out.println("MEASURE " + m.value);
                System.out.println(feature);
            }
        }
    });
   
    //----- test button to tell the address of current position
    Button addr_vicinity_button = new Button(composite, SWT.NONE);
    addr_vicinity_button.setText("Address by Vicinity");
    addr_vicinity_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            DoubleHolder m = new DoubleHolder();
            DoublePoint p = map_panel.getMapNavigator().getTransformation().getPosition();
            // Same list as the Vicinity button without its first code.
            String[] street_type_codes = { "31011010", "31011020", "31011030", "31011040", "31011050", "31011060", "31011070", "31011080", "31011090", "31011100", "31011110"};
            VicinityFeatureEnumeration feature_enum = map_panel.getFeatureDatabase().loadFeaturesInVicinity(street_type_codes, new WGS84VicinityMeasure(p.x, p.y));
            // Only the first feature the enumeration returns is used for the address.
            Feature feature = feature_enum.nextFeature(m);
            if(feature != null)
            {
                // search for street name
                Object street_name = feature.properties.getProperty("Strassenname");
                // Each property may be missing, which leaves the value null and drops that part
                // from the address.
                Object street_number = feature.properties.getProperty("Strassennummer");
                Object country_name = feature.properties.getProperty("Staat");
                Object state_name = feature.properties.getProperty("Land");
                Object region_name = feature.properties.getProperty("Landkreis");
                Object town_name = feature.properties.getProperty("Gemeinde");
                Object villige_name = feature.properties.getProperty("Bebautes Gebiet");
                Object post_name = feature.properties.getProperty("Postleitzahl");
                // Drops repeated names so they are printed once: a town equal to the region is
                // removed, then a village equal to the region or to the remaining town; e.g.
                // region, town and village all equal leaves only the region.
                if((town_name != null) && (town_name.equals(region_name))) town_name = null;  // town is equal to region
                if((villige_name != null) && (villige_name.equals(region_name))) villige_name = null;
                if((villige_name != null) && (villige_name.equals(town_name))) villige_name = null;
                String addr = "";
                    
                // add the measure (distance to current position) to the description
                addr += (int) m.value + "m";
                
                // Each present part is appended after a ", " separator; e.g. m.value 12.7, street
                // name S and street number 5 give "12m, S (5)", while a number without a street
                // name is appended as its own part.
                if(street_name != null)
                {
                    if(!addr.endsWith(", "))
                        addr += ", ";
                    addr += street_name;
                }
                if(street_number != null)
                {
                    if(street_name != null) addr += " (" + street_number + ")";
                    else
                    {
                        if(!addr.endsWith(", "))
                            addr += ", ";
                        addr += street_number;
                    }
                }
                
                if(post_name != null)
                {
                    if(!addr.endsWith(", "))
                        addr += ", ";
                    addr += post_name;
                }
                
                if(villige_name != null)
                {
                    if(!addr.endsWith(", "))
                        addr += ", ";
                    addr += villige_name;
                }
                
                if(town_name != null)
                {
                    if(!addr.endsWith(", "))
                        addr += ", ";
                    addr += town_name;
                }
                
                if(region_name != null)
                {
                    if(!addr.endsWith(", "))
                        addr += ", ";
                    addr += region_name;
                }
                
                if(state_name != null)
                {
                    if(!addr.endsWith(", "))
                        addr += ", ";
                    addr += state_name;
                }
                
                if(country_name != null)
                {
                    if(!addr.endsWith(", "))
                        addr += ", ";
                    addr += country_name;
                }
                
                // Uses print without a line break, so the next console output continues on the
                // same line.
                System.out.print("Address:" + addr);
            }
        }
    });
   
    //----- test button for the address lookup of the map component
    Button address_button = new Button(composite, SWT.NONE);
    address_button.setText("Address by Vicinity (2)");
    address_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            DoublePoint p = map_panel.getMapNavigator().getTransformation().getPosition();
            // The result comes back through the listener rather than as a return value; a null
            // address prints a fixed message instead.
            map_panel.getMapComponent().findAddress(p.x, p.y, new OnPostalAddressListener()
            {
                public void onPostalAddress(PostalAddress addr)
                {
                    if(addr != null)
                        System.out.println(addr.toString());
                    else
                        System.out.println("no address found.");
                }
            }
            );
        }
    });
   
    
    //----- test button for the NearestFeatureTool
    Button nearest_button = new Button(composite, SWT.NONE);
    nearest_button.setText("Address");
    nearest_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
            // Each record below holds type codes and a count; the tool writes its results back
            // into the same record objects.
            DoublePoint p = map_panel.getMapNavigator().getTransformation().getPosition();
            
            // create a set of query records
            NearestFeatureRecord[] records = {
                new NearestFeatureRecord(new String[] {"71010100"}, 1),
                new NearestFeatureRecord(new String[] {"71010200"}, 1),
                new NearestFeatureRecord(new String[] {"71010400"}, 1),
                new NearestFeatureRecord(new String[] {"71010600"}, 1),
                new NearestFeatureRecord(new String[] {"71010920"}, 1),
                new NearestFeatureRecord(new String[] {"71011100"}, 1),
                new NearestFeatureRecord(new String[] {"31011010", "31011020", "31011030", "31011040", "31011050", "31011060", "31011070", "31011080", "31011090", "31011100", "31011110"}, 2)   // street names
            };

            // run the query
            NearestFeatureTool tool = new NearestFeatureTool(map_panel.getFeatureDatabase());
            // Any exception from the query is caught and only its stack trace is printed, so the
            // panel keeps working.
            try
            {
                // Searches around the navigator position with a limit of 100.0 and fills
                // result_num, distance and feature of each record.
                tool.getNearestFeatures(p.x, p.y, 100.0, records);
                
                // evaluate the results
                for(int i = 0; i < records.length; i++)
                {
                    NearestFeatureRecord record = records[i];
                    // Records without any result are skipped entirely, including their header
                    // line.
                    if(record.result_num == 0) continue;
                    
                    // output identifiers for the current record
                    System.out.print("*** ");
                    // The header lists the record's type codes separated by ", ".
                    for(int j = 0; j < record.typecodes.length; j++)
                    {
                        if(j > 0) System.out.print(", ");
                        System.out.print(record.typecodes[j]);
                    }
                    System.out.println();
                    
                    // output results
                    for(int j = 0; j < record.result_num; j++)
                    {
                        // distance and feature are read in parallel, only up to result_num entries
                        // of each.
                        System.out.println(record.distance[j] + " : " + record.feature[j].properties);
                    }
                }                
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    });
}

}

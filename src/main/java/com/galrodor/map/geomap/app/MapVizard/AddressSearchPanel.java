/*
 * An SWT panel that walks the user through a four-step address lookup: region, then settlement,
 * then street, then house number. Typing in a field fills in the shared NameTask and queries the
 * map panel's feature database. The matches go into result_list, with the Name objects held at the
 * same indexes in result_data. Picking an entry adds that Name to task.selectors, and
 * enableInput(String) then unlocks the next field and swaps which listeners are attached. Picking
 * a number moves the map view onto that feature, so setMapPanel must be called before any search
 * or pick can reach the database or the map.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.gui.OnFeaturesListener;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class AddressSearchPanel
{
	/**
	 * The outer SWT container built by initComponents and handed out by getComposite.
	 */
	Composite composite = null;
	MapPanel map_panel = null;

	private Text region_search_text;
	private Text settlement_search_text;
	private Text street_search_text;
	private Text number_search_text;
	private List result_list;
	/**
	 * Holds one Name per entry of result_list, at the same index, so a selection index can be
	 * turned back into a Name. The initial "<empty>" entry has no Name behind it.
	 */
	private Vector result_data;

    private RegionResultListHandler regionResultListHandler = new RegionResultListHandler();
    private RegionSearchHandler regionSearchHandler = new RegionSearchHandler();
    private SettlementResultListHandler settlementResultListHandler = new SettlementResultListHandler();
    private SettlementSearchHandler settlementSearchHandler = new SettlementSearchHandler();
    private StreetResultListHandler streetResultListHandler = new StreetResultListHandler();
    private StreetSearchHandler streetSearchHandler = new StreetSearchHandler();
    private NumberResultListHandler numberResultListHandler = new NumberResultListHandler();
    private NumberSearchHandler numberSearchHandler = new NumberSearchHandler();
    
    /**
     * Every label, text field and the result list, in creation order, so that setEnabled can
     * switch them all together.
     */
    private Vector controls = new Vector();
    /**
     * The one query object shared by all four search handlers. Its selectors array grows as picks
     * are made: {region}, then {region, settlement}, then {region, settlement, street}.
     */
    private NameTask task = new NameTask();
    
	public
	AddressSearchPanel(Composite parent, int style)
	{
		initComponents(parent,style);
	}
	
	public void
	setEnabled(boolean b)
	{
		// Walks all nine controls registered in initComponents.
		for(int i=0; i<controls.size(); i++)
		{
			Control c = (Control)controls.elementAt(i);
			c.setEnabled(b);
		}
	}

	public void
	setMapPanel(MapPanel new_map_panel)
	{
		map_panel = new_map_panel;
	}

	public Composite
	getComposite()
	{
		return(composite);
	}
	
	private void
	enableInput(Text text_ctrl, boolean enable)
	{
		// Uses setEditable rather than setEnabled, so a locked field still shows its text;
		// setEnabled(boolean) handles full disabling separately.
		if(enable)
				text_ctrl.setEditable(true);
		else
		{
				text_ctrl.setEditable(false);
		}
	}
	
	private void
	enableInput(String mode)
	{
		Debug.output("------ enable input '" + mode + "' ------");
		// All eight listeners are detached before the chosen mode adds back only its own. Repeated
		// calls therefore never leave a listener attached twice. An unknown mode string leaves
		// every listener detached and editability unchanged.
		result_list.removeSelectionListener(settlementResultListHandler);
		result_list.removeSelectionListener(regionResultListHandler);
		result_list.removeSelectionListener(streetResultListHandler);
		result_list.removeSelectionListener(numberResultListHandler);
		region_search_text.removeModifyListener(regionSearchHandler);
		settlement_search_text.removeModifyListener(settlementSearchHandler);
		street_search_text.removeModifyListener(streetSearchHandler);
		number_search_text.removeModifyListener(numberSearchHandler);
		
		// Region mode: only the region field is editable and only the region listeners run. The
		// later fields are cleared because their earlier picks no longer apply.
		if("region".equalsIgnoreCase(mode))
		{
			enableInput(region_search_text,true);
			enableInput(settlement_search_text,false);
			enableInput(street_search_text,false);
			enableInput(number_search_text,false);
			result_list.addSelectionListener(regionResultListHandler);
			region_search_text.addModifyListener(regionSearchHandler);
			
			// These setText calls run after the later fields' modify listeners were removed above,
			// so clearing a field does not start a search of its own.
			if(settlement_search_text.getText().length()>0)
				settlement_search_text.setText("");
			if(street_search_text.getText().length()>0)
				street_search_text.setText("");
			if(number_search_text.getText().length()>0)
				number_search_text.setText("");
		}
		else if("settlement".equalsIgnoreCase(mode))
		{
			enableInput(region_search_text,true);
			enableInput(settlement_search_text,true);
			enableInput(street_search_text,false);
			enableInput(number_search_text,false);
			result_list.addSelectionListener(settlementResultListHandler);
			region_search_text.addModifyListener(regionSearchHandler);
			settlement_search_text.addModifyListener(settlementSearchHandler);
			
			if(street_search_text.getText().length()>0)
				street_search_text.setText("");
			if(number_search_text.getText().length()>0)
				number_search_text.setText("");
		}
		else if("street".equalsIgnoreCase(mode))
		{
			enableInput(region_search_text,true);
			enableInput(settlement_search_text,true);
			enableInput(street_search_text,true);
			enableInput(number_search_text,false);
			result_list.addSelectionListener(streetResultListHandler);
			region_search_text.addModifyListener(regionSearchHandler);
			settlement_search_text.addModifyListener(settlementSearchHandler);
			street_search_text.addModifyListener(streetSearchHandler);
			
			if(number_search_text.getText().length()>0)
				number_search_text.setText("");
		}
		else if("number".equalsIgnoreCase(mode))
		{
			enableInput(region_search_text,true);
			enableInput(settlement_search_text,true);
			enableInput(street_search_text,true);
			enableInput(number_search_text,true);
			result_list.addSelectionListener(numberResultListHandler);
			region_search_text.addModifyListener(regionSearchHandler);
			settlement_search_text.addModifyListener(settlementSearchHandler);
			street_search_text.addModifyListener(streetSearchHandler);
			number_search_text.addModifyListener(numberSearchHandler);
		}
	}
	
	public void
	initComponents(Composite parent, int style)
	{
		composite = new Composite(parent, style);

		// GridLayout defaults to one column, so each label sits above its field and the result
		// list goes last.
		GridLayout layout = new GridLayout();
		layout.marginTop = 5;
		layout.marginLeft = 5;
		composite.setLayout(layout);

		final Label region_search_label = new Label(composite,SWT.NULL);
		region_search_label.setText("Region:");
		controls.add(region_search_label);

		GridData grid_data = new GridData();
		grid_data.horizontalAlignment = GridData.FILL;
		grid_data.grabExcessHorizontalSpace = true;
		region_search_text = new Text(composite, SWT.SINGLE | SWT.BORDER);
		region_search_text.setLayoutData(grid_data);
		// Each search field accepts at most 60 characters.
		region_search_text.setTextLimit(60);
		controls.add(region_search_text);

		final Label settlement_search_label = new Label(composite,SWT.NULL);
		settlement_search_label.setText("Settlement:");
		controls.add(settlement_search_label);

		GridData grid_data1 = new GridData();
		grid_data1.horizontalAlignment = GridData.FILL;
		grid_data1.grabExcessHorizontalSpace = true;
		settlement_search_text = new Text(composite, SWT.SINGLE | SWT.BORDER);
		settlement_search_text.setLayoutData(grid_data1);
		settlement_search_text.setTextLimit(60);
		controls.add(settlement_search_text);

		final Label street_search_label = new Label(composite,SWT.NULL);
		street_search_label.setText("Street:");
		controls.add(street_search_label);

		GridData grid_data2 = new GridData();
		grid_data2.horizontalAlignment = GridData.FILL;
		grid_data2.grabExcessHorizontalSpace = true;
		street_search_text = new Text(composite, SWT.SINGLE | SWT.BORDER);
		street_search_text.setLayoutData(grid_data2);
		street_search_text.setTextLimit(60);
		controls.add(street_search_text);

		final Label number_search_label = new Label(composite,SWT.NULL);
		number_search_label.setText("Number:");
		controls.add(number_search_label);

		GridData grid_data3 = new GridData();
		grid_data3.horizontalAlignment = GridData.FILL;
		grid_data3.grabExcessHorizontalSpace = true;
		number_search_text = new Text(composite, SWT.SINGLE | SWT.BORDER);
		number_search_text.setLayoutData(grid_data3);
		number_search_text.setTextLimit(60);
		controls.add(number_search_text);

		GridData grid_data4 = new GridData();
		grid_data4.horizontalAlignment = GridData.FILL;
		grid_data4.grabExcessHorizontalSpace = true;
		grid_data4.verticalAlignment = GridData.FILL;
		// The list asks for 200 pixels of height.
		grid_data4.heightHint = 200;
		
		result_data = new Vector();
		result_list = new List(composite,SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		result_list.setLayoutData(grid_data4);
		// The placeholder entry has no matching Name in result_data; the size()==0 guard in the
		// selection handlers makes clicking it do nothing.
		result_list.add("<empty>");
		controls.add(result_list);
        
        // The panel starts in region mode, which attaches the region listeners.
        enableInput("region");
	}
	
	
	class RegionResultListHandler
	implements SelectionListener
	{
	    public void widgetDefaultSelected(SelectionEvent event)
        {
            widgetSelected(event);
        }

        public void widgetSelected(SelectionEvent event)
        {
            int selected_idx;
            
            if(result_data.size()==0)
                return;
            // Only the first selected index is used, which is the one row picked in this
            // single-select list.
            int selection[] = result_list.getSelectionIndices();
            
            if(selection.length>0)
            {
                selected_idx = selection[0];
                
                Name region_name = (Name)result_data.elementAt(selected_idx);
                // SWT raises a modify event on setText, so this runs RegionSearchHandler. That
                // handler resets task.selectors to null and refills the list. The two lines after
                // this one then overwrite that state, which is why they must come after the
                // setText.
                region_search_text.setText(region_name.value);
                enableInput("settlement");
                // selectors[0] becomes the picked region; later steps read it by position.
                task.selectors = (new Name[]{ region_name });
                
                // Only the visible list is cleared here; result_data keeps its entries until the
                // next search replaces them.
                result_list.removeAll();
                result_list.redraw();
            }
        }
	}
	
	class SettlementResultListHandler
	implements SelectionListener
	{
	    public void widgetDefaultSelected(SelectionEvent event)
	    {
	        widgetSelected(event);
	    }
	    
	    public void widgetSelected(SelectionEvent event)
	    {
	        int selected_idx;
	        
	        if(result_data.size()==0)
	            return;
	        int selection[] = result_list.getSelectionIndices();
	        
	        if(selection.length>0)
	        {
	            selected_idx = selection[0];
	            
	            Name name = (Name)result_data.elementAt(selected_idx);
	            // This setText triggers SettlementSearchHandler, which queries with the current
	            // selectors that hold the picked region.
	            settlement_search_text.setText(name.value);
	            // This relies on task.selectors[0] holding the region picked earlier. The
	            // settlement search keeps selectors[0] as it is.
	            task.selectors = (new Name[]{ task.selectors[0], name });
	            enableInput("street");
	            
	            result_list.removeAll();
	            result_list.redraw();
	        }
	    }
	}

	class StreetResultListHandler
	implements SelectionListener
	{
		public void
		widgetDefaultSelected(SelectionEvent event)
		{
			widgetSelected(event);
		}
		
		public void
		widgetSelected(SelectionEvent event)
		{
			int selected_idx;
			
			if(result_data.size()==0)
				return;
			int selection[] = result_list.getSelectionIndices();

			if(selection.length>0)
			{
				selected_idx = selection[0];
				
				Name name = (Name)result_data.elementAt(selected_idx);
				street_search_text.setText(name.value);
				// Copies the region and settlement by position and appends the street. This needs
				// selectors to already hold both earlier picks.
				task.selectors = (new Name[]{ task.selectors[0], task.selectors[1], name });
				enableInput("number");
				
				result_list.removeAll();
				result_list.redraw();
				// This runs after enableInput("number") has attached NumberSearchHandler, so any
				// modify event it raises goes to the number search.
				number_search_text.setText("");
			}
		}
	}

	class NumberResultListHandler
	implements SelectionListener
	{
		public void
		widgetDefaultSelected(SelectionEvent event)
		{
			widgetSelected(event);
		}
		
		public void
		widgetSelected(SelectionEvent event)
		{
			int selected_idx;
			
			if(result_data.size()==0)
				return;
			int selection[] = result_list.getSelectionIndices();

			if(selection.length>0)
			{
				selected_idx = selection[0];
				
				Name name = (Name)result_data.elementAt(selected_idx);

				// Unlike the other steps, a number pick does not change mode or selectors; it only
				// moves the map.
				showFeatureOnMap(name);
			}
		}
		
		public void
		showFeatureOnMap(Name name)
		{
		    // If the Name carries a Shape in its tag, the map centres on that shape directly.
		    // Otherwise the feature is looked up by name through the map component.
		    if(name.tag!=null && name.tag instanceof Shape)
		    {
		    	Shape shape = (Shape)name.tag;
		        DoublePoint p = new DoublePoint();
		        
		        // The view moves only when an interior point can be found; otherwise nothing
		        // happens.
		        if(GeometryUtils.getInteriorPoint(shape,p))
		        {
		            DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
		            // Centres the view on the interior point with a fixed scale of 0.003.
		            transform.setDisplayArea(p.x,p.y,0.003);

		            map_panel.getMapNavigator().setTransformation(transform);
		        }
		    }
		    else
		    {
		        // Asks for at most one feature; the listener runs when findFeatures delivers its
		        // result, and a null or empty result leaves the view unchanged.
		        map_panel.getMapComponent().findFeatures(name,1,new OnFeaturesListener() {
		            public void onFeatures(Feature[] F)
		            {
		                if(F!=null && F.length!=0)
		                {
		                    Feature f = F[0];
		                    BoundingBox bb = new BoundingBox();
		                    f.shape.getBoundingBox(bb);
		                    
		                    double x = bb.x+bb.dx/2;
		                    double y = bb.y+bb.dy/2;
		                    // Twice the larger side of the box, with 0.003 as the lower bound. For
		                    // example, dx 0.01 and dy 0.004 give 0.02, while a box of 0.001 by
		                    // 0.0005 gives 0.002, which is raised to 0.003.
		                    double scale = Math.max(0.003,Math.max(bb.dx,bb.dy)*2);
		                    
		                    // Gets the navigator's transformation, changes its display area and
		                    // sets it back.
		                    DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
		                    transform.setDisplayArea(x,y,scale);
		                    map_panel.getMapNavigator().setTransformation(transform);
		                }
		            }
		        });
		    }
		}
	}
	
	class RegionSearchHandler
	implements ModifyListener
	{
		/**
		 * Most names one region search will list.
		 */
		final int maxNames = 30;

		public void
		modifyText(ModifyEvent modifyevent)
		{
			String search_str = region_search_text.getText();

			try
			{
			    Debug.output("region search: " + search_str);
			    // Going back to region mode clears the later fields and drops any earlier picks.
			    enableInput("region");

			    task.type = "region";
			    task.value = search_str;
			    task.maxNames = maxNames;
			    // A region query has no parent selectors.
			    task.selectors = null;
			    
				NameEnumeration names = map_panel.getFeatureDatabase().getNameElements(task);
				result_list.removeAll();
				result_data.removeAllElements();

				int name_num = 0;
				Name name = new Name();
				// The count is checked before nextName, so the enumeration is never advanced past
				// maxNames.
				while(name_num<maxNames && names.nextName(name))
				{
					name_num++;
					
					// nextName fills the object it is given, so a fresh Name is made after each
					// add. Reusing one object would make every entry in result_data the same Name.
					result_data.addElement(name);
					
					String name_str;
					// Empty names are listed as "<empty>" so that every row stays visible and its
					// index still matches result_data.
					if(name.value.length()>0)
						name_str = name.value;
					else
						name_str = "<empty>";
					result_list.add(name_str);
					name = new Name();
				}
				// If exactly one name matches and it equals the typed text (case-sensitive), move
				// on to the settlement step without a click, recording the region as a pick does.
				if(name_num == 1)
				{
					name = (Name)result_data.elementAt(0);
					
					if(name.value.equals(search_str))
					{
						enableInput("settlement");
						task.selectors = (new Name[]{ name });
					}
				}
			}
			catch(Exception ex)
			{
				Debug.error("exception while searching",ex);
			}
			result_list.redraw();
		}
	}

	class SettlementSearchHandler
	implements ModifyListener
	{
		final int maxNames = 30;

		public void
		modifyText(ModifyEvent modifyevent)
		{
			String search_str = settlement_search_text.getText();

			try
			{
			    Debug.output("settlement search: " + search_str);
			    // Detaches the street and number listeners and clears those fields, but keeps
			    // task.selectors. The region picked earlier therefore still narrows this query.
			    enableInput("settlement");

			    task.type = "settlement";
			    task.value = search_str;
			    task.maxNames = maxNames;
			    
				NameEnumeration names = map_panel.getFeatureDatabase().getNameElements(task);
				result_list.removeAll();
				result_data.removeAllElements();

				int name_num = 0;
				Name name = new Name();
				while(name_num<maxNames && names.nextName(name))
				{
					name_num++;
					
					result_data.addElement(name);
					
					String name_str;
					if(name.value.length()>0)
						name_str = name.value;
					else
						name_str = "<empty>";
					// Shows the name's extension in brackets after the name, as in "Name
					// (extension)".
					if(name.extension!=null && name.extension.length()>0)
						name_str += " (" + name.extension + ")";
					result_list.add(name_str);

					name = new Name();
				}
				// As for regions, an exact single match advances to the street step without a
				// click. It keeps the region in selectors[0] and adds the settlement.
				if(name_num == 1)
				{
					name = (Name)result_data.elementAt(0);
					
					if(name.value.equals(search_str))
					{
						enableInput("street");
						task.selectors = (new Name[]{ task.selectors[0], name });
					}
				}
			}
			catch(Exception ex)
			{
				Debug.error("exception while searching",ex);
			}

			result_list.redraw();
		}
	}
	
	class StreetSearchHandler
	implements ModifyListener
	{
		final int maxNames = 30;

		public void
		modifyText(ModifyEvent modifyevent)
		{
			String search_str = street_search_text.getText();

			try
			{
			    Debug.output("street search: " + search_str);
			    enableInput("street");

			    // The query runs with selectors still set to {region, settlement} from the earlier
			    // picks.
			    task.type = "street";
			    task.value = search_str;
			    task.maxNames = maxNames;
			    
				NameEnumeration names = map_panel.getFeatureDatabase().getNameElements(task);
				result_list.removeAll();
				result_data.removeAllElements();

				int name_num = 0;
				Name name = new Name();
				while(name_num<maxNames && names.nextName(name))
				{
					name_num++;
					
					result_data.addElement(name);
					
					String name_str;
					if(name.value.length()>0)
						name_str = name.value;
					else
						name_str = "<empty>";
					if(name.extension!=null && name.extension.length()>0)
						name_str += " (" + name.extension + ")";
					result_list.add(name_str);
					
					name = new Name();
				}
				// Unlike the earlier steps, an exact single street match does not advance. It only
				// calls enableInput("street") again, the mode already set above, so the street
				// must still be picked from the list.
				if(name_num == 1)
				{
					name = (Name)result_data.elementAt(0);
					
					if(name.value.equals(search_str))
						enableInput("street");
				}
			}
			catch(Exception ex)
			{
				Debug.error("exception while searching",ex);
			}
			
			result_list.redraw();
		}
	}

	class NumberSearchHandler
	implements ModifyListener
	{
		/**
		 * The number step lists up to 500 names, not the 30 used by the other steps.
		 */
		final int maxNames = 500;

		public void
		modifyText(ModifyEvent modifyevent)
		{
			String search_str = number_search_text.getText();

			try
			{
			    Debug.output("number search: " + search_str);
			    // Re-entering number mode changes no text and keeps all four listeners attached.
			    enableInput("number");

			    task.type = "number";
			    task.value = search_str;
			    task.maxNames = maxNames;
			    
				NameEnumeration names = map_panel.getFeatureDatabase().getNameElements(task);
				result_list.removeAll();
				result_data.removeAllElements();

				int name_num = 0;
				Name name = new Name();
				while(name_num<maxNames && names.nextName(name))
				{
					name_num++;
					
					result_data.addElement(name);
					
					String name_str;
					if(name.value.length()>0)
						name_str = name.value;
					else
						name_str = "<empty>";
					result_list.add(name_str);
					
					name = new Name();
				}
				// An exact single match changes nothing here; the map moves only when a row is
				// picked.
				if(name_num == 1)
				{
					name = (Name)result_data.elementAt(0);
					
					if(name.value.equals(search_str))
						enableInput("number");
				}
			}
			catch(Exception ex)
			{
				Debug.error("exception while searching",ex);
			}
			
			result_list.redraw();
		}
	}
}

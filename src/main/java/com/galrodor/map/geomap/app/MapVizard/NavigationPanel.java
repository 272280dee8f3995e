/*
 * Builds an SWT side panel that drives a map view and mirrors its state. Buttons send fixed
 * command codes to the MapPanel's navigator. Text fields for position, longitude, latitude and
 * metric size are refreshed from navigation events; on Enter they are parsed and written back as a
 * changed transformation. A read-only combo lists the feature database's loaders and zooms to the
 * chosen bounding box. The constructor only builds widgets, and setMapPanel then initTheme must be
 * called before the handlers that reach the map through map_panel can work.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.FeatureDatabaseEvent;
import com.galrodor.map.geomap.feature.FeatureDatabaseListener;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.NavigationEvent;
import com.galrodor.map.geomap.gui.NavigationListener;
import com.galrodor.map.geomap.gui.control.MapControllerInteraction;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.ObjectEnumeration;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/*
 * Navigation Panel
 */
public class NavigationPanel implements NavigationListener, FeatureDatabaseListener, KeyListener
{
	/**
	 * Root widget that holds every control; getComposite returns it so the caller can place it.
	 */
	Composite composite = null;
	/**
	 * Null until setMapPanel is called; initTheme, the button and combo listeners and
	 * updateGoToCombo dereference it without a check.
	 */
	MapPanel map_panel = null;

	/**
	 * Combined field in the form "x;y size", limited to 64 characters and parsed by keyPressed.
	 */
	Text pos_text = null;
	Text long_text = null;
	Text lat_text = null;
	Text size_text = null;
	/**
	 * Loader names in enumeration order. The go-to combo mirrors this list, with an extra "All"
	 * row first when it holds two or more names.
	 */
	Vector go_to_names = new Vector();
	Combo go_to_combo = null;

	NumberFormat format_2 = null;

	public NavigationPanel(Composite parent, int style)
	{
		// The US locale keeps the decimal separator a period whatever the default locale is.
		format_2 = NumberFormat.getInstance(Locale.US);
		format_2.setMaximumFractionDigits(2);

		// Widgets exist from construction on, but they stay inert until a map panel is set.
		initComponents(parent, style);
	}

	public void setMapPanel(MapPanel new_map_panel)
	{
		map_panel = new_map_panel;
	}

	/**
	 * Registers this panel for navigation and feature database events and fills the text fields
	 * from the current transformation; setMapPanel must come first. The go-to list is filled only
	 * later, when a feature database event of type 7 or 8 arrives.
	 */
	public void initTheme()
	{
		map_panel.getMapNavigator().addNavigationListener(this);
		map_panel.getFeatureDatabase().addFeatureDatabaseListener(this);

		updateNavigationTextFields(map_panel.getMapRenderable().getTransformation());
	}

	public Composite getComposite()
	{
		return composite;
	}

	/**
	 * Creates every widget inside a FormLayout with 5-pixel margins. Each control is positioned by
	 * attaching its top and left edges to neighbouring controls or to the composite's edge (offset
	 * 0), or by stretching it to the right edge (100).
	 */
	public void initComponents(Composite parent, final int style)
	{
		composite = new Composite(parent, style);
		FormLayout layout = new FormLayout();

		layout.marginTop = 5;
		layout.marginLeft = 5;
		layout.marginRight = 5;
		layout.marginBottom = 5;

		composite.setLayout(layout);

		// Every navigation button gets its own listener carrying a fixed command code; the meaning
		// of each code lies with the navigator.
		Button button_home = new Button(composite, SWT.NULL);
		button_home.setImage(Utils.getUtils().getResourceImage("home.png"));
		button_home.addSelectionListener(
			new NavigationCommandActionListener(14));

		Button button_up = new Button(composite, SWT.NULL);
		button_up.setImage(Utils.getUtils().getResourceImage("up.png"));

		button_up.addSelectionListener(
			new NavigationCommandActionListener(1));

		Button button_left = new Button(composite, SWT.NULL);
		button_left.setImage(Utils.getUtils().getResourceImage("left.png"));

		button_left.addSelectionListener(
			new NavigationCommandActionListener(7));

		Button button_right = new Button(composite, SWT.NULL);
		button_right.setImage(Utils.getUtils().getResourceImage("right.png"));

		button_right.addSelectionListener(
			new NavigationCommandActionListener(3));

		Button button_down = new Button(composite, SWT.NULL);
		button_down.setImage(Utils.getUtils().getResourceImage("down.png"));

		button_down.addSelectionListener(
			new NavigationCommandActionListener(5));

		Button button_up_left = new Button(composite, SWT.NULL);
		button_up_left.setImage(Utils.getUtils().getResourceImage("up_left.png"));

		button_up_left.addSelectionListener(
			new NavigationCommandActionListener(8));

		Button button_up_right = new Button(composite, SWT.NULL);
		button_up_right.setImage(Utils.getUtils().getResourceImage("up_right.png"));

		button_up_right.addSelectionListener(
			new NavigationCommandActionListener(2));

		Button button_down_left = new Button(composite, SWT.NULL);
		button_down_left.setImage(Utils.getUtils().getResourceImage("down_left.png"));

		button_down_left.addSelectionListener(
			new NavigationCommandActionListener(6));

		Button button_down_right = new Button(composite, SWT.NULL);
		button_down_right.setImage(Utils.getUtils().getResourceImage("down_right.png"));

		button_down_right.addSelectionListener(
			new NavigationCommandActionListener(4));

		// The nine direction buttons form a 3x3 grid. Each button's top attaches to a button in
		// the row above and its left edge to the button on its left. The first row and first
		// column attach to the composite edge, and home sits in the centre.
		FormData form_data = new FormData();
		form_data.top = new FormAttachment(0);
		form_data.left = new FormAttachment(0);
		button_up_left.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(0);
		form_data.left = new FormAttachment(button_up_left);
		button_up.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(0);
		form_data.left = new FormAttachment(button_up);
		button_up_right.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(button_up_left);
		form_data.left = new FormAttachment(0);
		button_left.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(button_up);
		form_data.left = new FormAttachment(button_left);
		button_home.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(button_up_right);
		form_data.left = new FormAttachment(button_home);
		button_right.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(button_left);
		form_data.left = new FormAttachment(0);
		button_down_left.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(button_left);
		form_data.left = new FormAttachment(button_left);
		button_down.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(button_right);
		form_data.left = new FormAttachment(button_down);
		button_down_right.setLayoutData(form_data);

		Button button_zoom_in = new Button(composite, SWT.NULL);
		button_zoom_in.setImage(Utils.getUtils().getResourceImage("zoom_in.png"));

		button_zoom_in.addSelectionListener(
			new NavigationCommandActionListener(9));

		Button button_zoom_out = new Button(composite, SWT.NULL);
		button_zoom_out.setImage(Utils.getUtils().getResourceImage("zoom_out.png"));

		button_zoom_out.addSelectionListener(
			new NavigationCommandActionListener(10));

		// Shows the view size as text such as "3km". On Enter, keyPressed parses it with
		// stringToMetricSize.
		size_text = new Text(composite, SWT.BORDER);
		size_text.addKeyListener(this);


		form_data = new FormData();
		// The zoom row sits 10 pixels below the bottom of the down button. The size field is
		// placed 15 pixels down, 5 more than the buttons beside it.
		form_data.top = new FormAttachment(button_down, +10, SWT.BOTTOM);
		form_data.left = new FormAttachment(0);
		button_zoom_out.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(button_down, +15, SWT.BOTTOM);
		form_data.left = new FormAttachment(button_zoom_out);
		size_text.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(button_down, +10, SWT.BOTTOM);
		form_data.left = new FormAttachment(size_text);
		button_zoom_in.setLayoutData(form_data);

		Button button_turn_left = new Button(composite, SWT.NULL);
		button_turn_left.setImage(Utils.getUtils().getResourceImage("turn_left.png"));

		button_turn_left.addSelectionListener(
			new NavigationCommandActionListener(12));

		Button button_north = new Button(composite, SWT.NULL);
		button_north.setImage(Utils.getUtils().getResourceImage("north.png"));

		button_north.addSelectionListener(
			new NavigationCommandActionListener(11));

		Button button_turn_right = new Button(composite, SWT.NULL);
		button_turn_right.setImage(Utils.getUtils().getResourceImage("turn_right.png"));

		button_turn_right.addSelectionListener(
			new NavigationCommandActionListener(13));

		// The rotation row attaches 10 pixels below the zoom-in button.
		form_data = new FormData();
		form_data.top = new FormAttachment(button_zoom_in, +10);
		form_data.left = new FormAttachment(0);
		button_turn_left.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(button_zoom_in, +10);
		form_data.left = new FormAttachment(button_turn_left);
		button_north.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(button_zoom_in, +10);
		form_data.left = new FormAttachment(button_north);
		button_turn_right.setLayoutData(form_data);

		Label pos_label = new Label(composite, SWT.NONE);
		pos_label.setText("Position:");

		Label long_label = new Label(composite, SWT.NONE);
		long_label.setText("Longitude:");

		Label lat_label = new Label(composite, SWT.NONE);
		lat_label.setText("Latitude:");

		pos_text = new Text(composite, SWT.BORDER | SWT.SINGLE);
		pos_text.setTextLimit(64);
		pos_text.addKeyListener(this);

		form_data = new FormData();
		form_data.top = new FormAttachment(button_north, +10);
		form_data.left = new FormAttachment(0);
		form_data.right = new FormAttachment(long_label, 0, SWT.RIGHT);
		pos_label.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(pos_label, +3, SWT.BOTTOM);
		form_data.left = new FormAttachment(0);
		form_data.right = new FormAttachment(100);
		pos_text.setLayoutData(form_data);

		long_text = new Text(composite, SWT.BORDER | SWT.SINGLE);
		long_text.setTextLimit(30);
		long_text.addKeyListener(this);

		lat_text = new Text(composite, SWT.BORDER | SWT.SINGLE);
		lat_text.setTextLimit(30);
		lat_text.addKeyListener(this);

		form_data = new FormData();
		form_data.top = new FormAttachment(pos_text, +10);
		form_data.left = new FormAttachment(0);
		form_data.right = new FormAttachment(long_label, 0, SWT.RIGHT);
		long_label.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(long_label, +10);
		form_data.left = new FormAttachment(0);
		lat_label.setLayoutData(form_data);

		form_data = new FormData();
		// Both coordinate fields are aligned by their bottom edge, 3 pixels below their label's
		// bottom. Both start 5 pixels right of the longitude label, so they share one column.
		form_data.bottom = new FormAttachment(long_label, + 3, SWT.BOTTOM);
		form_data.left = new FormAttachment(long_label, + 5);
		long_text.setLayoutData(form_data);

		form_data = new FormData();
		form_data.bottom = new FormAttachment(lat_label, + 3, SWT.BOTTOM);
		form_data.left = new FormAttachment(long_label, + 5);
		lat_text.setLayoutData(form_data);

		Label go_to_label = new Label(composite, SWT.NONE);
		go_to_label.setText("Go To:");

		go_to_combo = new Combo(composite, SWT.READ_ONLY);
		go_to_combo.addSelectionListener(
			new SelectionAdapter()
			{
				// Maps the chosen row back to go_to_names. With two or more names, row 0 is "All"
				// and zooms to the whole database's bounding box, and every other row is shifted
				// down by one. With a single name the row index is used directly. Example: names
				// [a, b] give rows [All, a, b], so row 2 becomes index 1, name b.
				public void widgetSelected(SelectionEvent e)
				{
					// bb is filled in place by getBoundingBox and then handed to the navigator.
					BoundingBox bb = new BoundingBox();

					int index = go_to_combo.getSelectionIndex();

					go_to_combo.clearSelection();

					if (go_to_names.size() >= 2)
					{
						if (index == 0)
						{
							// All
							map_panel.getFeatureDatabase().getBoundingBox(bb);
							Debug.output("Set view bounding box to " + bb.x + ", "
												+ bb.y + " -> " + (bb.x + bb.dx)
												+ ", " + (bb.y + bb.dy));

							map_panel.getMapNavigator().displayBoundingBox(bb);
							return;
						}
						else
						{
							index--;
						}
					}
					String name = (String)go_to_names.elementAt(index);

					// Looks up the loader by its full, unclipped name and zooms the navigator to
					// that loader's bounding box.
					FeatureLoader loader = map_panel.getFeatureDatabase().getFeatureLoader(name);
					loader.getBoundingBox(bb);
					Debug.output("Set view bounding box to " + bb.x + ", "
										+ bb.y + " -> " + (bb.x + bb.dx)
										+ ", " + (bb.y + bb.dy));

					map_panel.getMapNavigator().displayBoundingBox(bb);
				}
			});

		form_data = new FormData();
		form_data.top = new FormAttachment(lat_label, +10);
		form_data.left = new FormAttachment(0);
		go_to_label.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(lat_label, +5);
		// The combo is stretched between the latitude field's left and right edges, so it lines up
		// with the coordinate column.
		form_data.left = new FormAttachment(lat_text, 0, SWT.LEFT);
		form_data.right = new FormAttachment(lat_text, 0, SWT.RIGHT);
		go_to_combo.setLayoutData(form_data);

		Label control_label = new Label(composite, SWT.NONE);
		control_label.setText("Control:");

		Combo control_combo = new Combo(composite, SWT.READ_ONLY);
		// Index 0 means rubberband; any higher index turns drag-to-move on.
		control_combo.setItems(new String[] { "Rubberband", "Drag to Move"});
		control_combo.select(0);

		control_combo.addSelectionListener(
			new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					MapControllerInteraction interaction = map_panel.getMapComponent().getControllerInteraction();
					// If the map component has no controller interaction, the choice is ignored.
					if (interaction != null)
					{
						interaction.enableDragToMove(((Combo)e.widget).getSelectionIndex() > 0);
					}
				}
			});

		form_data = new FormData();
		form_data.top = new FormAttachment(go_to_label, +10);
		form_data.left = new FormAttachment(0);
		control_label.setLayoutData(form_data);

		form_data = new FormData();
		form_data.top = new FormAttachment(go_to_combo, +5);
		form_data.left = new FormAttachment(go_to_combo, 0, SWT.LEFT);
		control_combo.setLayoutData(form_data);
	}

	/**
	 * Sends its fixed command code to the map navigator on every click; each button gets its code
	 * in initComponents.
	 */
	class NavigationCommandActionListener extends SelectionAdapter
	{

		int command;

		public NavigationCommandActionListener(int command)
		{
			this.command = command;
		}

		public void widgetSelected(SelectionEvent e)
		{
			map_panel.getMapNavigator().navigateCommand(command);
		}

	}

	/**
	 * Parses a size that must end in a unit and returns metres: "km" multiplies by 1000, "m" is
	 * taken as is. "km" is tested first because it also ends with "m". Example: "2.5km" gives
	 * 2500.0 and "300m" gives 300.0. "300" or an empty string throws, and a non-number before the
	 * unit throws NumberFormatException from parseDouble.
	 */
	protected double stringToMetricSize(String metric_size_str) throws Exception
	{
		double size;

		if (metric_size_str.endsWith("km"))
		{
			size = 1000. * Double.parseDouble(
				metric_size_str.substring(0, metric_size_str.length() - 2));
		}
		else
		if (metric_size_str.endsWith("m"))
		{
			size = Double.parseDouble(
				metric_size_str.substring(0, metric_size_str.length() - 1));
		}
		else
		{
			throw new Exception("unknown or missing unit in metric size string");
		}

		return size;
	}

	/**
	 * Rough inverse of stringToMetricSize that rounds to a whole number. Sizes of 1000 m or more
	 * are shown in km, smaller ones in m. Adding 0.5 before truncation rounds half up for
	 * non-negative values. Example: 1499 gives "1km", 1500 gives "2km", and 999.6 gives "1000m",
	 * because the unit is chosen before rounding.
	 */
	protected String metricSizeToString(double size)
	{
		String unit = "m";
		if (size >= 1000.)
		{
			unit = "km";
			size /= 1000.;
		}

		return Integer.toString((int)(0.5 + size)) + unit;
	}

	/**
	 * Writes the transformation's position into the longitude and latitude fields using
	 * Utils.format_6_us, then builds the position field in the "x;y size" form that keyPressed
	 * parses back.
	 */
	protected void updateNavigationTextFields(DrawPointTransformation transform)
	{
		DoublePoint p = transform.getPosition();
		long_text.setText(Utils.format_6_us.format(p.x));
		lat_text.setText(Utils.format_6_us.format(p.y));

		// Reuses the texts just set, so the combined field always matches the two coordinate
		// fields.
		pos_text.setText(long_text.getText() + ";" + lat_text.getText() + " " + Utils.format_6_us.format(transform.getSize()));

		double metric_size = transform.getMetricSize();
		size_text.setText(metricSizeToString(metric_size));
	}

	/**
	 * Only event types 1 and 2 refresh the fields, using the transformation carried by the event
	 * itself; other events are ignored.
	 */
	public void handleNavigationEvent(NavigationEvent event)
	{
		if ((event.type == 1) ||
			(event.type == 2))
		{
			updateNavigationTextFields(event.transform);
		}
	}

	/**
	 * Rebuilds go_to_names and the combo items from the database's current loaders. It does
	 * nothing once the combo is disposed, because SWT throws when a disposed widget is used.
	 */
	protected void updateGoToCombo()
	{
		if (!go_to_combo.isDisposed())
		{
			ObjectEnumeration loaders = map_panel.getFeatureDatabase().getFeatureLoaders();
			go_to_names.removeAllElements();
			// The enumeration marks its end by returning null from nextObject.
			for (;;)
			{
				FeatureLoader loader = (FeatureLoader)loaders.nextObject();
				if (loader == null)
				{
					break;
				}

				go_to_names.add(loader.getName());
			}

			go_to_combo.removeAll();

			// "All" is added only for two or more names, which matches the index shift in the
			// combo's selection handler.
			if (go_to_names.size() >= 2)
			{
				go_to_combo.add("All");
			}

			for (int i = 0; i < go_to_names.size(); i++)
			{
				String name = (String)go_to_names.elementAt(i);

				// The displayed name is clipped by Utils.clipString with 20 and 40, while
				// go_to_names keeps the full name for the lookup.
				go_to_combo.add(Utils.clipString(name, 20, 40));
			}
		}
	}

	/**
	 * Event types 7 and 8 trigger a rebuild of the go-to list; other types are ignored.
	 */
	public void handleFeatureDatabaseEvent(FeatureDatabaseEvent event)
	{
		if ((event.type == 7) ||
			(event.type == 8))
		{
			updateGoToCombo();
		}
	}

	/**
	 * Reacts only to Enter and dispatches by the widget that has focus. Parse errors in any field
	 * are caught and dropped without a message.
	 */
	public void keyPressed(KeyEvent event)
	{
		if (event.character == SWT.CR)
		{
			if (event.widget == pos_text)
			{
				String pos_str = pos_text.getText();

				try
				{
					// Entries 0 and 1 are the coordinates and entry 2 the optional size. If either
					// coordinate is empty nothing is applied, and an array shorter than three
					// entries throws into the catch below.
					String[] positions = Utils.getPositions(pos_str.trim());

					if ((positions[0].length() != 0) && (positions[1].length() != 0))
					{
						double x = Utils.format_6_us.parse(positions[0]).doubleValue();
						double y = Utils.format_6_us.parse(positions[1]).doubleValue();
						DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
						transform.setPosition(x, y);
						// Without a third entry the size falls back to 0.005; a given size
						// replaces it below.
						transform.setSize(0.005);

						if (positions[2].length() != 0)
						{
							transform.setSize(Utils.format_6_us.parse(positions[2]).doubleValue());
						}
						else
						{
							transform.setSize(0.005);
						}
						map_panel.getMapNavigator().setTransformation(transform);
					}
				}
				catch (Exception e)
				{
				}
			}

			// Enter in either coordinate field reads both, so the untouched field passes on its
			// current value. The size is not changed.
			if ((event.widget == long_text) || (event.widget == lat_text))
			{
				String lat_str = lat_text.getText();
				String long_str = long_text.getText();

				try
				{
					double y = Utils.format_6_us.parse(lat_str).doubleValue();
					double x = Utils.format_6_us.parse(long_str).doubleValue();
					DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
					transform.setPosition(x, y);
					map_panel.getMapNavigator().setTransformation(transform);
				}
				catch (Exception e)
				{
				}
			}

			if (event.widget == size_text)
			{
				String size_str = size_text.getText();

				try
				{
					// The text must carry a "km" or "m" suffix; anything else throws before the
					// transformation is fetched.
					double size = stringToMetricSize(size_str);
					DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
					transform.setMetricSize(size);
					map_panel.getMapNavigator().setTransformation(transform);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Required by KeyListener; only keyPressed reacts to keys.
	 */
	public void keyReleased(KeyEvent event)
	{
	}
}

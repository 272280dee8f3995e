/*
 * Builds an SWT panel for entering a route origin and destination, requesting a route from the map
 * panel's map component, running a guidance simulation along the result and exporting routes to
 * CSV. The origin and destination come from typed coordinates, from the current map position via
 * the Origin and Destination buttons, or from the public setters. Each of these stores routeStart
 * and routeEnd and then calls calculateRoute. calculateRoute redraws the marker features and, once
 * both points exist, reads the combo settings into a NavigationConfig and submits a RoutingTask.
 * setMapPanel must be called before any of these actions run.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionTextConfig;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.gui.guidance.GuidanceData;
import com.galrodor.map.geomap.gui.guidance.GuidanceListener;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;
import com.galrodor.map.geomap.gui.guidance.RouteSimulator;
import com.galrodor.map.geomap.gui.guidance.StringMarker;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RoutingPanel {
	public static final int ROUTE_INPUT_MAX_ENTRIES = 50;

	/**
	 * Holds triplets of combo label, language code and region code, so it is walked in steps of 3.
	 * Entries can leave the region or both codes null; "Default" has both null.
	 */
	public static String[]	languageValues	= { "German", "de", "DE", "English", "en", "US", "German (no region)", "de", null, "Default", null,
					null								};

	// action command / text
	public static String[] actionValues	= { "Reroute", "0", "Pos Reroute", "1", "Revert", "2", "Clear", "3", "Start/Stop Simulation", "4" };

	/**
	 * Holds pairs of label and vehicle key. getCurrentNavigationConfig turns the key into a
	 * numeric vehicle type.
	 */
	public static String[] guidanceVehicle = { "Car", "car", "Feet", "feet" };

	/**
	 * Holds pairs of label and optimization code, which is parsed as an integer into
	 * NavigationConfig.optType.
	 */
	public static String[] guidanceOpts = { "Fastest", "2", "Shortest", "1", "Easiest", "3" };

	/**
	 * Holds pairs of label and verbosity level. "All" maps to Integer.MAX_VALUE, which is the
	 * level the panel selects initially.
	 */
	public static String[] verbosityLevels = { "None (0)", "0", "Less (1)", "1", "Medium (2)", "2", "High (3)", "3", "All", String.valueOf(Integer.MAX_VALUE) };

	public static final String	FILE_SHORTCUTS			= "guidance_shortcuts.csv";

	/**
	 * These strings are the types of the dynamic features this panel draws. calculateRoute removes
	 * all six types before it draws again.
	 */
	static final String			TYPE_ROUTE				= "route";
	static final String			TYPE_DESTINATION		= "route-destination";
	static final String			TYPE_ORIGIN				= "route-origin";
	static final String			TYPE_WAYPOINT			= "route-waypoint";
	static final String			TYPE_CROSSING			= "route-crossing";
	static final String			TYPE_CROSSING_COMBINED	= "route-crossing-combined";

	/**
	 * Holds the root composite built by initComponents and returned by getComposite.
	 */
	Composite					panelArea				= null;
	MapPanel					map_panel				= null;
	WayDescriptionPanel			wayDescriptionPanel		= null;
	SimulationPanel				simulationPanel			= null;

	/**
	 * Holds the route end points, either of which can be null. A route is requested only when both
	 * are set.
	 */
	DoublePoint					routeStart				= null;
	DoublePoint					routeEnd				= null;

	Combo						routingVehicleCombo		= null;
	Combo						routingOptCombo			= null;
	Combo						guidanceVerbosityCombo	= null;
	Combo						guidanceLanguageCombo	= null;
	Combo						posCombo				= null;
	Combo						actionCombo				= null;

	/**
	 * Holds the route used by the simulation and the CSV export. In this class it is only reset to
	 * null.
	 */
	RouteFeature				currentRoute			= null;

	/**
	 * Lists the widgets that setEnabled toggles together. The "Guidance:" label is never added, so
	 * it keeps its state.
	 */
	Vector						controls				= new Vector();

	/**
	 * The guidance module is created lazily by the first simulation start and then reused.
	 */
	GuidanceModule				guidanceModule			= null;

	public RoutingPanel(Composite parent, int style) {
		initComponents(parent, style);
	}

	public void setEnabled(boolean enabled) {
		for (int i = 0; i < controls.size(); i++) {
			Control control = (Control)controls.get(i);
			control.setEnabled(enabled);
		}
	}

	public void setMapPanel(MapPanel new_map_panel) {
		map_panel = new_map_panel;
	}

	public void setWayDescriptionPanel(WayDescriptionPanel panel) {
		wayDescriptionPanel = panel;
	}

	public void setSimulationPanel(SimulationPanel panel) {
		simulationPanel = panel;
	}

	public Composite getComposite() {
		return panelArea;
	}

	/**
	 * Builds four stacked areas: the coordinate input combo, the Origin and Destination buttons,
	 * the action combo with an Execute button, and the routing and guidance settings. A change to
	 * any settings combo calls calculateRoute, which only sends a new request if both end points
	 * are set.
	 */
	public void initComponents(Composite parent, int style) {
		panelArea = new Composite(parent, style);

		RowLayout parentRowLayout = new RowLayout();
		parentRowLayout.type = SWT.VERTICAL;
		parentRowLayout.marginTop = 0;
		parentRowLayout.marginLeft = 0;
		parentRowLayout.marginBottom = 0;
		parentRowLayout.marginRight = 0;

		panelArea.setLayout(parentRowLayout);

		// input
		{
			Composite inputArea = new Composite(panelArea, 0);

			RowLayout routeRowLayout = new RowLayout();
			routeRowLayout.type = SWT.VERTICAL;
			inputArea.setLayout(routeRowLayout);

			RowData comboLayoutData = new RowData();
			// All combos share this layout data, which fixes the input combo width at 160 pixels.
			comboLayoutData.width = 160;

			Label inputText = new Label(inputArea, SWT.NONE);
			inputText.setText("Route Input:");
			controls.add(inputText);

			posCombo = new Combo(inputArea, SWT.DROP_DOWN);
			posCombo.setLayoutData(comboLayoutData);
			// Pressing Enter in the input combo parses the typed text. Choosing a history entry
			// triggers the selection listener below and parses it the same way.
			posCombo.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent event) {
					if (event.character == SWT.CR && event.widget == posCombo) {
						parseRouteInput();
					}
				}
			});
			posCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (e.widget == posCombo) {
						parseRouteInput();
					}
				}
			});
			controls.add(posCombo);
		}
		// route control layout
		GridData buttonLayoutData = new GridData();
		buttonLayoutData.grabExcessHorizontalSpace = true;
		buttonLayoutData.horizontalAlignment = GridData.FILL;
		buttonLayoutData.verticalAlignment = GridData.FILL;

		{
			// origin / destination
			Composite routeButtonsArea = new Composite(panelArea, SWT.NONE);

			RowData routeButtonsRowData = new RowData();
			routeButtonsArea.setLayoutData(routeButtonsRowData);

			GridLayout routeButtonsGridLayout = new GridLayout();
			routeButtonsGridLayout.numColumns = 2;
			routeButtonsGridLayout.makeColumnsEqualWidth = true;
			routeButtonsArea.setLayout(routeButtonsGridLayout);

			Button button = new Button(routeButtonsArea, SWT.NONE);
			button.setText("Origin");
			button.setLayoutData(buttonLayoutData);
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setOriginFromMap();
				}
			});
			controls.add(button);

			button = new Button(routeButtonsArea, SWT.NONE);
			button.setText("Destination");
			button.setLayoutData(buttonLayoutData);
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setDestinationFromMap();
				}
			});
			controls.add(button);
		}
		{
			RowLayout routeButtonsRowLayout = new RowLayout();
			routeButtonsRowLayout.type = SWT.HORIZONTAL;

			Composite actionArea = new Composite(panelArea, SWT.NONE);

			actionArea.setLayout(routeButtonsRowLayout);

			actionCombo = new Combo(actionArea, SWT.DROP_DOWN | SWT.READ_ONLY);
			for (int i = 0; i < actionValues.length; i += 2) {
				actionCombo.add(actionValues[i]);
			}
			actionCombo.select(0);
			controls.add(actionCombo);

			Button button = new Button(actionArea, SWT.NONE);
			button.setText("Execute");
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					processActionCommand();
				}
			});
			controls.add(button);
		}
		{
			// all other settings
			Composite settingsArea = new Composite(panelArea, SWT.NONE);

			RowLayout settingsRowLayout = new RowLayout();
			settingsRowLayout.type = SWT.HORIZONTAL;
			settingsArea.setLayout(settingsRowLayout);

			// routing
			{
				Composite routingArea = new Composite(settingsArea, SWT.NONE);

				// type / options
				RowLayout routingRowLayout = new RowLayout();
				routingRowLayout.type = SWT.VERTICAL;
				routingRowLayout.fill = true;

				routingArea.setLayout(routingRowLayout);

				Label routingText = new Label(routingArea, SWT.NONE);
				routingText.setText("Routing:");
				controls.add(routingText);

				routingVehicleCombo = new Combo(routingArea, SWT.READ_ONLY);
				for (int i = 0; i < guidanceVehicle.length; i += 2) {
					routingVehicleCombo.add(guidanceVehicle[i]);
				}
				routingVehicleCombo.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						calculateRoute();
					}
				});
				routingVehicleCombo.select(0);
				controls.add(routingVehicleCombo);

				routingOptCombo = new Combo(routingArea, SWT.READ_ONLY);
				for (int i = 0; i < guidanceOpts.length; i += 2) {
					routingOptCombo.add(guidanceOpts[i]);
				}
				routingOptCombo.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						calculateRoute();
					}
				});
				routingOptCombo.select(0);
				controls.add(routingOptCombo);
			}
			// guidance
			{
				Composite guidanceVerbosityArea = new Composite(settingsArea, SWT.NONE);

				RowLayout guidanceRowLayout = new RowLayout();
				guidanceRowLayout.type = SWT.VERTICAL;
				guidanceRowLayout.fill = true;

				guidanceVerbosityArea.setLayout(guidanceRowLayout);

				Label guidanceVerbosity = new Label(guidanceVerbosityArea, SWT.NONE);
				guidanceVerbosity.setText("Guidance:");

				guidanceVerbosityCombo = new Combo(guidanceVerbosityArea, SWT.READ_ONLY);
				for (int i = 0; i < verbosityLevels.length; i += 2) {
					guidanceVerbosityCombo.add(verbosityLevels[i]);
				}
				guidanceVerbosityCombo.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						calculateRoute();
					}
				});
				// Index 4 is the fifth label, "All", which maps to Integer.MAX_VALUE.
				guidanceVerbosityCombo.select(4);
				controls.add(guidanceVerbosityCombo);

				guidanceLanguageCombo = new Combo(guidanceVerbosityArea, SWT.READ_ONLY);
				for (int i = 0; i < languageValues.length; i += 3) {
					guidanceLanguageCombo.add(languageValues[i]);
				}
				guidanceLanguageCombo.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						calculateRoute();
					}
				});
				guidanceLanguageCombo.select(0);
				controls.add(guidanceLanguageCombo);
			}
		}
	}

	public void setOriginFromMap() {
		// Copies the current map position, so that later map movement does not change the stored
		// origin.
		setOrigin(new DoublePoint(map_panel.getMapNavigator().getTransformation().getPosition()));
	}

	public void setOrigin(DoublePoint point) {
		routeStart = point;
		calculateRoute();
	}

	public void setDestinationFromMap() {
		setDestination(new DoublePoint(map_panel.getMapNavigator().getTransformation().getPosition()));
	}

	public void setDestination(DoublePoint point) {
		routeEnd = point;
		calculateRoute();
	}

	// process the action command

	private void processActionCommand() {
		// find the selected action

		String selected = actionCombo.getText();
		// Stays -1 if the combo text matches no label, and the switch then does nothing.
		int actionValue = -1;
		for (int i = 0; i < actionValues.length; i += 2) {
			if (selected.equals(actionValues[i])) {
				actionValue = Integer.parseInt(actionValues[i + 1]);
				break;
			}
		}

		switch (actionValue) {
			case 0:
				calculateRoute();
				break;
			case 1:
				recalculateRouteCurrentPos();
				break;
			// Swaps origin and destination and requests the reverse route. If one of them is null,
			// the request is skipped and only the markers are redrawn.
			case 2: {
				DoublePoint backup = routeStart;
				routeStart = routeEnd;
				routeEnd = backup;
				calculateRoute();
				break;
			}
			// Clears both points and the route. Then calculateRoute removes every route feature
			// from the map without making a request.
			case 3:
				routeStart = null;
				routeEnd = null;
				currentRoute = null;
				calculateRoute();
				break;
			case 4:
				// Execute toggles the simulation: it stops if guidance is running and starts
				// otherwise.
				if (guidanceModule != null && guidanceModule.isGuidance()) {
					stopRouteSimulation();
				} else {
					startRouteSimulation();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing without a current route. Each start adds a user marker named "Destination" at
	 * routeEnd and uses it as the route end marker. It applies the combo settings to the module,
	 * then feeds positions from a new RouteSimulator that walks currentRoute before starting
	 * guidance.
	 */
	private void startRouteSimulation() {
		// simulate the guidance along the current route

		if (currentRoute != null) {
			if (guidanceModule == null) {
				guidanceModule = new GuidanceModule(map_panel.getMapComponent());
				guidanceModule.setRunning(true);
				// This listener only writes routing and maneuver events to the debug output, and
				// it returns no maneuver label.
				guidanceModule.setGuidanceListener(new GuidanceListener() {
					@Override
					public void onRouteCalcStart(RoutingTask requestParameter) {
					}

					@Override
					public void onRouteCalcProgress(float progress) {
						Debug.output("calculating route: " + progress);
					}

					@Override
					public void onRouteCalcFail() {
						Debug.output("calculating route failed");
					}

					@Override
					public void onRouteCalcDone() {
						Debug.output("calculating route done");
					}

					@Override
					public void onRouteCalcAbort() {
						Debug.output("calculating route abort");
					}

					@Override
					public void onGuidanceStop() {
					}

					@Override
					public void onGuidanceStart() {
					}

					@Override
					public void onRouteClear() {
						Debug.output("route cleared");
					}

					@Override
					public void onManeuverMessage(WayDescriptionItem currentManeuver, WayDescriptionTextConfig config) {
						Debug.output("Maneuver: " + currentManeuver.getText(config));
					}
					
					@Override
					public String createManeuverLabel(WayDescriptionItem maneuver) {
						return null;
					}
					
					@Override
					public void onGuidanceData(GuidanceData guidanceData) {
						Debug.error("GuidanceData: " + guidanceData);
					}
				});
			}
			
			StringMarker markerDestination = guidanceModule.addUserMarker("Destination", routeEnd.x, routeEnd.y);
			
			NavigationConfig navConfig = getCurrentNavigationConfig();
			guidanceModule.setVehicleType(navConfig.vehicleType);
			guidanceModule.setOptimizationType(navConfig.optType);
			guidanceModule.setGuidanceVerbosity(navConfig.guidanceVerbosity);

			guidanceModule.setRouteEndMarker(markerDestination);
			
			guidanceModule.setLocationProducer(new RouteSimulator(map_panel.getMapComponent(), currentRoute));
			guidanceModule.startGuidance();
		}
	}

	/**
	 * Reverses startRouteSimulation. It stops guidance, removes the user markers, resets the
	 * module and disposes the RouteSimulator that was installed as the location producer. The
	 * module itself is kept for the next start.
	 */
	private void stopRouteSimulation() {
		if (guidanceModule != null) {
			guidanceModule.stopGuidance();
			guidanceModule.clearUserMarkers();
			guidanceModule.reset();
			
			((RouteSimulator) guidanceModule.getLocationProducer()).dispose();
		}
	}

	/**
	 * Enables the simulation panel only when both end points are set, whether or not a route has
	 * been calculated yet.
	 */
	private void updateSimulationPanel() {
		if (simulationPanel != null) {
			if (isValidRoute()) {
				simulationPanel.setEnabled(true);
			} else {
				simulationPanel.setEnabled(false);
			}
		}
	}

	public boolean isValidRoute() {
		return routeStart != null && routeEnd != null;
	}

	public void clearRoute() {
		routeStart = null;
		routeEnd = null;
		currentRoute = null;

		calculateRoute();
	}

	/**
	 * Builds a NavigationConfig by matching each combo's text against the label column of its
	 * table. If vehicle or verbosity does not match, car (4) and Integer.MAX_VALUE are used. If
	 * language does not match, "de" is used and the region keeps its default. If the optimization
	 * label does not match, optType keeps whatever NavigationConfig starts with.
	 */
	public NavigationConfig getCurrentNavigationConfig() {
		NavigationConfig navConfig = new NavigationConfig();

		// vehicle type
	
		String selected = routingVehicleCombo.getText();
		String vehicleType = null;
		for (int i = 0; i < guidanceVehicle.length; i += 2) {
			if (selected.equals(guidanceVehicle[i])) {
				vehicleType = guidanceVehicle[i + 1];
				break;
			}
		}
		
		// Vehicle keys map to 4 for car, 1 for feet, 2 for bicycle, 8 for truck and 16 for public.
		// An unknown or missing key stays 4.
		navConfig.vehicleType = 4; // set a good default (car)
		
		if (vehicleType != null) {
			if (vehicleType.equals("car")) {
				navConfig.vehicleType = 4;
			} else if (vehicleType.equals("feet")) {
				navConfig.vehicleType = 1;
			} else if (vehicleType.equals("bicycle")) {
				navConfig.vehicleType = 2;
			} else if (vehicleType.equals("truck")) {
				navConfig.vehicleType = 8;
			} else if (vehicleType.equals("public")) {
				navConfig.vehicleType = 16;
			}
		}
		
		// optimization type
		
		selected = routingOptCombo.getText();
		String optType = null;
		for (int i = 0; i < guidanceOpts.length; i += 2) {
			if (selected.equals(guidanceOpts[i])) {
				optType = guidanceOpts[i + 1];
				break;
			}
		}
		if (optType != null) {
			navConfig.optType = Integer.parseInt(optType);
		}

		// verbosity level
		
		selected = guidanceVerbosityCombo.getText();
		navConfig.guidanceVerbosity = Integer.MAX_VALUE;
		for (int i = 0; i < verbosityLevels.length; i += 2) {
			if (selected.equals(verbosityLevels[i])) {
				navConfig.guidanceVerbosity = Integer.parseInt(verbosityLevels[i + 1]);
				break;
			}
		}
		Debug.output("set verbosity level to \'" + selected + "\' (" + navConfig.guidanceVerbosity + ")");
		
		// language settings
		
		selected = guidanceLanguageCombo.getText();
		// For example, "English" sets language "en" and region "US". "Default" sets both to null,
		// and the log line then prints "??_??".
		navConfig.guidanceLanguage = languageValues[1];
		for (int i = 0; i < languageValues.length; i += 3) {
			if (selected.equals(languageValues[i])) {
				navConfig.guidanceLanguage = languageValues[i + 1];
				navConfig.guidanceRegion = languageValues[i + 2];
				break;
			}
		}			
		Debug.output("set language to \'" + selected + "\' (" + (navConfig.guidanceLanguage == null ? "??" : navConfig.guidanceLanguage) + "_" + (navConfig.guidanceRegion == null ? "??" : navConfig.guidanceRegion) + ")");
		
		return navConfig;
	}

	public void calculateRoute() {
		calculateRoute(null);
	}

	/**
	 * Builds a Location from the current map centre, with the timestamp in whole seconds
	 * (milliseconds divided by 1000). Only the start point changes; the stored routeStart remains
	 * as it was.
	 */
	public void recalculateRouteCurrentPos() {
		if (routeStart != null && routeEnd != null) {
			// recalculate route, use current map position as start point

			DoublePoint position = map_panel.getMapNavigator().getTransformation().getPosition();

			Location currentLocation = new Location();
			currentLocation.posX = position.x;
			currentLocation.posY = position.y;
			currentLocation.timeStamp = System.currentTimeMillis() / 1000;

			recalculateRoute(currentLocation);
		}
	}

	/**
	 * Does nothing unless both stored end points exist, even though the route starts from the
	 * given location.
	 */
	public void recalculateRoute(Location location) {
		if (routeStart != null && routeEnd != null) {
			// recalculate route

			calculateRoute(location);
		}
	}

	/**
	 * Clears every route-related dynamic feature, so that repeated calls never stack markers. It
	 * then draws the origin and destination points that are currently set and refreshes the map.
	 * If both points exist, it pushes the combo settings to the map component and requests a
	 * route, with a RoutingTaskListenerMap receiving the result.
	 */
	public void calculateRoute(Location currentLoc) {
		StreetMapRenderable render = map_panel.getMapRenderable();
		render.removeDynamicFeatures(TYPE_ORIGIN);
		render.removeDynamicFeatures(TYPE_DESTINATION);
		render.removeDynamicFeatures(TYPE_ROUTE);
		render.removeDynamicFeatures(TYPE_WAYPOINT);
		render.removeDynamicFeatures(TYPE_CROSSING);
		render.removeDynamicFeatures(TYPE_CROSSING_COMBINED);

		if (routeStart != null) {
			Feature feature = new Feature();
			// Both markers use id 0. They are told apart by type, and removal is done by type.
			feature.id = 0;
			feature.type = TYPE_ORIGIN;

			feature.shape = new DoublePointShape(routeStart.x, routeStart.y);

			render.addDynamicFeature(feature);
		}
		if (routeEnd != null) {
			Feature feature = new Feature();
			feature.id = 0;
			feature.type = TYPE_DESTINATION;

			feature.shape = new DoublePointShape(routeEnd.x, routeEnd.y);

			render.addDynamicFeature(feature);
		}

		updateSimulationPanel();

		map_panel.getMapComponent().requestMapUpdate();

		// start route recalculation

		if (routeStart != null && routeEnd != null) {
			NavigationConfig navConfig = getCurrentNavigationConfig();			

			map_panel.getMapComponent().setNavigationConfig(navConfig);
			
			RoutingTask requestParameter = new RoutingTask();
			RoutingTaskListenerMap requestListener = new RoutingTaskListenerMap(this, map_panel, wayDescriptionPanel);

			// Without a location, the route starts at the stored origin. With a location, the
			// source is left null and the location is handed to the map component.
			if (currentLoc == null) {
				requestParameter.source = routeStart;
			}
			else {
				requestParameter.source = null;

				map_panel.getMapComponent().addLocation(currentLoc);
			}
			requestParameter.target = routeEnd;

			map_panel.getMapComponent().calculateRoute(requestParameter, requestListener);

			// remember the coordinates in the input history

			String posEntry = Utils.format_6_us.format(routeStart.x) + " " + Utils.format_6_us.format(routeStart.y) + " " + Utils.format_6_us.format(routeEnd.x) + " " + Utils.format_6_us.format(routeEnd.y);
			addRouteInputToCombo(posEntry);
		}
	}

	// expects origin x/y and destination x/y
	private void parseRouteInput() {
		// Splits the text on commas, semicolons, pipes, spaces and tabs, and expects exactly four
		// numbers. For example, "8.5;47.3 8.6,47.4" gives origin (8.5, 47.3) and destination (8.6,
		// 47.4). The view zooms to the box spanning both points before the route is requested.
		// More or fewer values, or a token that is not a number, logs an error and leaves the
		// points unchanged.
		try {
			String input = posCombo.getText();
			StringTokenizer tok = new StringTokenizer(input, ",;| \t");
			double[] coords = new double[4];
			int cco = 0;
			while (tok.hasMoreTokens()) {
				// This check runs before a token is read, so a fifth token is rejected before it
				// could be written outside the 4-element array.
				if (cco >= 4) {
					Debug.error("too many coordinate values");
					return;
				}
				String value = tok.nextToken();
				try {
					coords[cco++] = Double.valueOf(value).doubleValue();
				} catch (NumberFormatException e) {
					Debug.error("wrong coordinate input \'" + value + "\'");
					return;
				}
			}
			
			if (cco < 4) {
				Debug.error("too few coordinate values");
				return;
			}
			routeStart = new DoublePoint(coords[0], coords[1]);
			routeEnd = new DoublePoint(coords[2], coords[3]);

			// calculate new display area

			DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();

			BoundingBox box = new BoundingBox();
			box.addPoint(routeStart.x, routeStart.y);
			box.addPoint(routeEnd.x, routeEnd.y);

			transform.setDisplayArea(box);

			map_panel.getMapNavigator().setTransformation(transform);

			calculateRoute();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads four values through Utils.getPositions and treats the first value of each pair as y
	 * and the second as x. If any of the four strings is empty, nothing changes. Unlike
	 * parseRouteInput, this version sets the display area before it stores the points.
	 */
	private void parseRouteInputOld() {
		try {
			double y_origin;
			double x_origin;
			double y_destination;
			double x_destination;

			String[] positions = Utils.getPositions(posCombo.getText().trim());

			if (positions[0].length() == 0 || positions[1].length() == 0 || positions[2].length() == 0 || positions[3].length() == 0)
				return;

			y_origin = Utils.format_6_us.parse(positions[0]).doubleValue();
			x_origin = Utils.format_6_us.parse(positions[1]).doubleValue();
			y_destination = Utils.format_6_us.parse(positions[2]).doubleValue();
			x_destination = Utils.format_6_us.parse(positions[3]).doubleValue();

			// calculate new display area

			DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();

			BoundingBox box = new BoundingBox();
			box.addPoint(x_origin, y_origin);
			box.addPoint(x_destination, y_destination);

			transform.setDisplayArea(box);

			map_panel.getMapNavigator().setTransformation(transform);

			routeStart = new DoublePoint(x_origin, y_origin);
			routeEnd = new DoublePoint(x_destination, y_destination);

			calculateRoute();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the history free of duplicates, with the newest entry first and selected. The list is
	 * trimmed to 50 by removing index 50 repeatedly. For example, a 51st entry pushes the oldest
	 * out.
	 */
	void addRouteInputToCombo(String input) {
		// move the entry to the top of the history
		if (posCombo.indexOf(input) >= 0) {
			posCombo.remove(input);
		}
		posCombo.add(input, 0);
		posCombo.select(0);

		while (posCombo.getItemCount() > ROUTE_INPUT_MAX_ENTRIES) {
			posCombo.remove(ROUTE_INPUT_MAX_ENTRIES);
		}
	}

	/**
	 * Takes copies of the route and both end points before the dialog opens. The export then uses
	 * the state as it was when it was invoked, even if the fields change while the dialog's event
	 * loop is running. It does nothing when there is no route or when the dialog is cancelled.
	 */
	void exportCurrentRouteToCsv(Shell shell) {
		RouteFeature route = currentRoute;
		DoublePoint routeOrigin = routeStart;
		DoublePoint routeDestination = routeEnd;

		if (route != null) {
			FileDialog dialog = new FileDialog(shell, SWT.SAVE);
			if (dialog.open() != null) {
				String fileName = dialog.getFilterPath() + File.separator + dialog.getFileName();

				RouteCrossingCsvExport.exportRouteToCsv(route, getCurrentNavigationConfig(), routeOrigin, routeDestination, fileName);
			}
		}
	}

	/**
	 * Loads the chosen file and writes the comparison next to it, named after the input with
	 * ".comp.csv" appended. Nothing is written unless the feature database returns a loader of the
	 * EBMD native guidance type.
	 */
	void exportCompareRouteToCsv(Shell shell) {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		if (dialog.open() != null) {
			String fileNameLoad = dialog.getFilterPath() + File.separator + dialog.getFileName();
			String fileNameSave = fileNameLoad + ".comp.csv";

			FeatureLoader loader = map_panel.getMapComponent().getFeatureDatabase().getFeatureLoader("EBMDNativeGuidanceFeatureLoader");
			if (loader instanceof EBMDNativeGuidanceFeatureLoader) {
				EBMDNativeGuidanceFeatureLoader featureLoader = (EBMDNativeGuidanceFeatureLoader)loader;
				RouteCrossingCsvCompare.exportRouteToCsvCompare(fileNameLoad, fileNameSave, featureLoader);
			}
		}
	}
}

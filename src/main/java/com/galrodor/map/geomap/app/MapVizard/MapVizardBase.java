/*
 * Builds and runs the SWT main window of a map viewer: a menu bar, an optional toolbar, and a main
 * area split by a draggable sash into a control panel and a map panel. run() parses the command
 * line and calls init(), which redirects the streams, sets up the SDF config loader, display and
 * shell, reads the ini file and then builds the components. It then opens any files given,
 * optionally reopens the maps saved from the last session, and spins the event loop until the
 * shell is disposed. Opening a file maps its suffix to a feature loader that goes into the map
 * panel's feature database, while theme, projection and background choices are joined into one
 * config string and applied through setConfig. The ini SDF node is read in loadIniFile, consulted
 * while widgets are built, and written back from the shell's dispose listener; the editing,
 * routing, route matching and native map loading features add menus and panels only when their
 * extension fields are non-null.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.app.MapVizard.ext.EditExtension;
import com.galrodor.map.geomap.app.MapVizard.ext.GPXRouteMatcherExtension;
import com.galrodor.map.geomap.app.MapVizard.ext.NativeEBMDLoaderExtension;
import com.galrodor.map.geomap.app.MapVizard.ext.RoutingExtension;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureDatabaseEvent;
import com.galrodor.map.geomap.feature.FeatureDatabaseListener;
import com.galrodor.map.geomap.feature.csv.CSVFeatureLoader;
import com.galrodor.map.geomap.feature.ebmd.EBMDFeatureLoader;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.gdf.GDFFeatureLoader;
import com.galrodor.map.geomap.feature.gpx.GPXFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.mapinfo.MifFeatureLoader;
import com.galrodor.map.geomap.feature.osm.OSMFeatureLoaderFile;
import com.galrodor.map.geomap.feature.smd.SMDFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTHttpResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.SDFWriter;
import com.galrodor.sdf.parser.SDFParser;
import com.galrodor.sdf.util.CommandLineArgs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.Authenticator;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public class MapVizardBase
{
  /**
   * Starting width in pixels of the control panel. resized() afterwards keeps whatever width the
   * panel currently has, so this value only matters until the first sash drag.
   */
  static final int INIT_CONTROL_PANEL_WIDTH = 220;
  /**
   * Width in pixels reserved for the vertical sash; resized() places the map this many pixels to
   * the right of the control panel.
   */
  static final int SASH_WIDTH = 3;
  /**
   * Minimum distance in pixels kept between the sash and either edge of the main area. For a
   * client width of 800, drags are clamped to x between 100 and 700.
   */
  static final int SASH_LIMIT = 100;
  /**
   * Read and written relative to the working directory by loadIniFile and storeIniFile.
   */
  static final String INI_FILE = "MapVizard.ini";
  /**
   * Upper bound on recent_files; appendRecentFile truncates the list to this size after inserting
   * at the front.
   */
  static final int MAX_RECENT_FILES = 20;
  /**
   * SDF resource loaded through sdf_loader in init(). openFiles and newFile clone its
   * gpxLoadConfig, mifLoadConfig, osmLoadConfig and gdfLoadConfig nodes for each new loader.
   */
  final static String LOAD_CONFIG = "load_config.cfg";
  
  /**
   * When true, checkValid() shows the About dialog at startup even without expiration fields.
   */
  boolean showAboutAtStart = false;

  /**
   * Pairs of menu label and config resource: even indexes hold labels, the following odd index
   * holds the resource given to the SDF loader. initViewMenu steps by two, and the default theme
   * is themes[1].
   */
  protected String[] themes = new String[] { "OSM", "theme_osm.cfg",
                                             "OSM Night", "theme_osm_night.cfg",
                                             "OSM Outdoor", "theme_osm_outdoor.cfg",
                                             "OSM Google", "theme_osm_google.cfg",
                                             "OSM Motorola", "theme_osm_motorola.cfg",
                                             "OSM Black/White", "theme_osm_blackwhite.cfg",
                                             "Stuttgart", "theme_stuttgart.cfg",
                                             "Mountain", "theme_mountain.cfg",
                                             "ikiNokta", "theme_ikinokta.cfg",
                                             "Micro", "theme_micro.cfg" };
  
  /**
   * Same label/resource pair layout as themes; projection holds the resource of the chosen entry,
   * with projections[1] as the default.
   */
  protected String[] projections = new String[] { "Equirectangular", "proj_equirectangular.cfg",
                                                "Mercator", "proj_mercator.cfg",
                                                "Orthographic", "proj_orthographic.cfg" };
  
  /**
   * Triples of menu label, config resource and recommended projection label. The "None" row has a
   * null resource and a null projection, which makes background null and leaves it out of the
   * config string built by updateConfig.
   */
  protected String[] backgrounds = new String[] { "None", null, null,
                                                "OpenStreetMap", "background_osm.cfg", "Mercator",
                                                "Global Mosaic (Landsat 7)", "background_globalmosaic.cfg", "Equirectangular",
                                                "Blue Marble January", "background_bluemarble_jan.cfg", "Equirectangular",
                                                "Blue Marble July", "background_bluemarble_jul.cfg", "Equirectangular",
                                                "Daily Planet", "background_dailyplanet.cfg", "Equirectangular"};

  /**
   * These three hold config resource names, not labels; updateConfig joins the non-null ones into
   * the string passed to setConfig.
   */
  protected String theme = null;
  protected String projection = null;
  protected String background = null;
  
  /**
   * Pairs of menu label and dataset key for the route matcher extension; a saved index n selects
   * the key at n * 2 + 1.
   */
  protected String[] route_matcher_datasets = new String[] { "Tele Atlas", "Teleatlas",
                                                             "Toll Collect", "TollCollect",
                                                             "OpenStreetMap", "OSM",
                                                             "Iki Nokta", "Ikinokta" };
  
  protected CommandLineArgs cmd_line = null;
  protected Display display = null;
  protected Shell shell = null;
  /**
   * Resolves config resources by name or by comma-joined list; it is set up in init() before
   * load_config or any config is read.
   */
  protected AWTSDFLoader sdf_loader = null;
  /**
   * Persistent settings parsed from INI_FILE; loadIniFile falls back to an empty node if parsing
   * fails.
   */
  protected SDFNode map_vizard_ini = null;
  protected SDFNode load_config = null;
  /**
   * Set by setConfig from the SDF loader's default locator. openFiles casts it to FileLocator when
   * a name has no base path, so a config must have been applied before files are opened.
   */
  protected StreamLocator locator = null;
  protected Composite main_composite = null;
  protected Sash sash = null;
  private GPSDClientTracker gpsdTracker = null;
  private GPSDClientSimulation gpsdSimulation = null;
  
  int loaderCounter = 0;
  
  Image[] logoImages = new Image[4];
  
  MenuItem recentFilesMenuItem = null;
  MenuItem closeMenuItem = null;
  
  MenuItem autoAdjustMenuItem = null;
  MenuItem nativeMicromapMenuItem = null;
  
  MenuItem reloadMapsOnStartup = null;
  
  Menu themeMenu = null;
  Menu projectionMenu = null;
  Menu backgroundMenu = null;
  
  MenuItem trackGpsMenuItem = null;
  
  Menu routeMatcherDatasetMenu = null;
  MenuItem routeMatcherRealtimeMenuItem = null;
  MenuItem routeMatcherDebugMenuItem = null;
  Menu routeMatcherModelMenu = null;
  
  MenuItem exportRouteToCsvMenuItem = null;
  MenuItem batchCompareRouteToCsvMenuItem = null;
  
  protected MapPanel map_panel = null;
  protected ControlPanel control_panel = null;
  
  boolean debug_panel = false;
  
  /**
   * Directory given by the map-cache parameter and handed to each new loader; while it is null,
   * clearMapCache does nothing.
   */
  String map_cache_dir = null;
 
  /**
   * Incremented for every GPX loader created, so successive tracks get different theme variations.
   */
  int gpx_counter = 0;
  
  /**
   * Most recent entry first, capped at MAX_RECENT_FILES; loadIniFile replaces it with the saved
   * vector.
   */
  Vector recent_files = new Vector();
  /**
   * These three vectors come from the ini file. previousLoadedMaps feeds reloadPreviousLoadedMaps,
   * while routeInput and simulationFilenames seed the routing and simulation combo boxes in
   * initMainArea.
   */
  Vector previousLoadedMaps = null;
  Vector routeInput = null;
  Vector simulationFilenames = null;
  /**
   * Attached to the feature database only while auto-adjust is on (see enableAutoAdjust). It
   * reacts only to events whose type is 4 and hands the work to the UI thread with asyncExec,
   * because SWT widgets must be touched there. The view is fitted to the loader's initial bounding
   * box unless that loader's name is listed in skip_auto_adjust.
   */
  FeatureDatabaseListener auto_adjust_listener = new FeatureDatabaseListener()
  {
    public void handleFeatureDatabaseEvent(FeatureDatabaseEvent event)
    {
      if (event.type == 4)
        display.asyncExec(new Runnable()
        {
          public void run()
          {
            if (map_panel != null &&
                skip_auto_adjust.indexOf(event.loader.getName()) < 0)
            {
              // The transformation is fetched, given the new display area and set back so the
              // navigator applies the change.
              DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
              BoundingBox bb = new BoundingBox();
              event.loader.getInitialBoundingBox(bb);
              transform.setDisplayArea(bb);
              map_panel.getMapNavigator().setTransformation(transform);
            }
          }
        });
    }    
  };
  /**
   * Loader names that must not move the view. appendSkipAutoAdjust fills it from the
   * featureSources keys of opened .cfg files, and nothing in this class removes entries.
   */
  Vector skip_auto_adjust = new Vector();
  
  String title = "MapVizard";
  /**
   * The expiration test in checkValid runs only when both fields are set.
   */
  Integer expiration_year = null;
  Integer expirationMonth = null;
  String aboutText = null;
  
  EditExtension editExtension = null;
  RoutingExtension routingExtension = null;
  
  int new_file_counter = 1;
  String new_file_prefix = "unsaved-";
  
  GPXRouteMatcherExtension route_matcher_extension = null;
  /**
   * Label/key pairs laid out like route_matcher_datasets; a saved model index n picks the key at n
   * * 2 + 1.
   */
  protected String[] route_matcher_models = new String[] { "Car with raw GPS", "car_rgps",
                                                              "Car with preprocessed GPS", "car_igps",
                                                              "Truck with raw GPS", "truck_rgps",
                                                              "Truck with preprocessed GPS", "truck_igps" };
  
  NativeEBMDLoaderExtension native_ebmd_loader_extension = null;
  
  /**
   * The order of steps matters. The SDF loader must exist before load_config is read, and the
   * Display must exist before the Shell and before Utils loads the logo images. loadIniFile must
   * fill theme, projection and the saved vectors before initComponents builds menus and panels
   * from them.
   */
  protected void init(CommandLineArgs cmd_line) throws Exception
  {
    this.cmd_line = cmd_line;
    
    /* first init system stuff */
    initSystem(cmd_line);

    /* config loader with default and http resource locators */
    sdf_loader = new AWTSDFLoader();
    // Resources are searched through the default locators plus an HTTP locator, so a config name
    // may also be a URL.
    sdf_loader.appendDefaultResourceLocators();
    AWTHttpResourceLocator locator = new AWTHttpResourceLocator();
    sdf_loader.appendResourceLocator(locator);
    // The working directory is added first. The resourcedir values, or "config" when none is
    // given, are then added with prependResourcePath.
    sdf_loader.prependResourcePath(".");

    /* configs etc. */
    Enumeration resource_dirs = cmd_line.getParamValues("resourcedir");
    if (resource_dirs.hasMoreElements())
    {
      while (resource_dirs.hasMoreElements())
        sdf_loader.prependResourcePath((String)resource_dirs.nextElement());
    }
    else
      sdf_loader.prependResourcePath("config");
    
    display = new Display();

    shell = new Shell(display);
    shell.setText(title);
    shell.setLayout(new FillLayout());

    Utils.getUtils().setDevice(display);
    logoImages[0] = Utils.getUtils().getResourceImage("logo_16.png");
    logoImages[1] = Utils.getUtils().getResourceImage("logo_24.png");
    logoImages[2] = Utils.getUtils().getResourceImage("logo_32.png");
    logoImages[3] = Utils.getUtils().getResourceImage("logo_48.png");
    // Four logo sizes are supplied so the platform can pick the best fit for each place it shows
    // the window icon.
    shell.setImages(logoImages);
    
    debug_panel = cmd_line.isParamSet("debug-panel");
    load_config = sdf_loader.getSDFNode(LOAD_CONFIG);
    
    // Stays null when the parameter is absent, which leaves caching off.
    map_cache_dir = cmd_line.getParamValue("map-cache");
    if (map_cache_dir != null)
      Debug.output("using map cache directory '" + map_cache_dir + "'");
    
    loadIniFile();
    initComponents();
  }
  
  /**
   * Each redirect parameter names a file: its parent directories are created and System.out or
   * System.err is replaced by a PrintStream on that file. Throws FileNotFoundException when the
   * file cannot be opened.
   */
  public void initSystem(CommandLineArgs cmd_line)
    throws FileNotFoundException
  {
    String redirect_out = cmd_line.getParamValue("redirect-out");
    if (redirect_out != null)
    {
      File file = new File(redirect_out);
      File parent_file = file.getParentFile();
      if (parent_file != null)
        parent_file.mkdirs();
      
      System.setOut(new PrintStream(file));
      Debug.output("redirecting out to '" + redirect_out + "'");
    }
    
    String redirect_err = cmd_line.getParamValue("redirect-err");
    if (redirect_err != null)
    {
      File file = new File(redirect_err);
      File parent_file = file.getParentFile();
      if (parent_file != null)
        parent_file.mkdirs();
      
      System.setErr(new PrintStream(file));
      Debug.output("redirecting err to '" + redirect_err + "'");
    }
  }

  /**
   * Resets to the first theme and the first projection, with no background.
   */
  protected void initDefaultConfig()
  {
    theme = themes[1];
    projection = projections[1];
    background = null;
  }
  
  /**
   * Builds the menu bar, toolbar and main area, then applies the saved settings. enableAutoAdjust
   * and the GPS clients need map_panel, so they come after initMainArea. Window position and size
   * are set last and default to 640 by 480 at the origin.
   */
  protected void initComponents() throws Exception
  {
    Menu menuBar = new Menu(shell, SWT.BAR);
    shell.setMenuBar(menuBar);

    // The FillLayout set in init() is replaced by a one-column grid without margins, so the
    // optional toolbar sits above the main area.
    GridLayout shell_layout = new GridLayout();
    shell_layout.numColumns = 1;
    shell_layout.marginWidth = 0;
    shell_layout.marginHeight = 0;
    shell_layout.horizontalSpacing = 0;
    shell_layout.verticalSpacing = 0;
    shell.setLayout(shell_layout);

    initFileMenu(menuBar);
    initViewMenu(menuBar);
    initToolsMenu(menuBar);
    // The Guidance menu is built only for a routing extension that reports export support.
    if (routingExtension != null && routingExtension.isExport())
      initGuidanceMenu(menuBar);
    initHelpMenu(menuBar);

    initToolbar();
    initMainArea();
    
    // When the ini file has no value, auto-adjust and the native loader default to on and map
    // reloading to off.
    enableAutoAdjust(map_vizard_ini.getBoolean("autoAdjustView", true));
    if (native_ebmd_loader_extension != null)
      enableNativeMicroMap(map_vizard_ini.getBoolean("nativeMicroMap", true));
    // The control panel is told whether the native MicroMap checkbox is set.
    if (native_ebmd_loader_extension != null)
      control_panel.setNativeMicroMapFeaturesEnabled(nativeMicromapMenuItem.getSelection());
    reloadMapsOnStartup.setSelection(map_vizard_ini.getBoolean("reloadMapsOnStartup", false));
    
    // Installed with Authenticator.setDefault, so it answers credential requests from java.net
    // connections for the whole JVM.
    SWTAuthenticator authenticator = new SWTAuthenticator(shell);
    Authenticator.setDefault(authenticator); 
    
    // The tracker always exists. The simulation client exists only with a routing extension that
    // supports simulation, so code using gpsdSimulation checks it for null.
    gpsdTracker = new GPSDClientTracker(map_panel.getMapComponent());
    gpsdTracker.readConfig(map_vizard_ini);
    if (routingExtension != null && routingExtension.isSimulation())
    {
      gpsdSimulation = new GPSDClientSimulation(map_panel.getMapComponent());
      gpsdSimulation.readConfig(map_vizard_ini);
      control_panel.setGpsdSimulation(gpsdSimulation);
    }
    
    shell.setLocation(map_vizard_ini.getInteger("mainX", 0),
                      map_vizard_ini.getInteger("mainY", 0));
    shell.setSize(map_vizard_ini.getInteger("mainWidth", 640),
                  map_vizard_ini.getInteger("mainHeight", 480));
  }
 
  /**
   * Runs only with an edit extension, which creates its toolbar on the shell; the toolbar gets
   * grid data that fills the row horizontally with a 3-pixel indent.
   */
  private void initToolbar()
  {
    if (null != editExtension)
    {
      editExtension.init(shell);
      ToolBar toolbar = editExtension.getToolbar();
      GridData data   = new GridData();
      data.grabExcessHorizontalSpace = true;
      data.horizontalAlignment = GridData.FILL;
      data.verticalAlignment = GridData.CENTER;
      data.horizontalIndent = 3;
      data.verticalIndent = 3;
      toolbar.setLayoutData(data);
    }
  }
  
  /**
   * The main area has no layout manager: resized() and layout() place the control panel, sash and
   * map panel by absolute bounds. The control panel starts at INIT_CONTROL_PANEL_WIDTH with zero
   * height until the first resize.
   */
  private void initMainArea()
  {
    main_composite = new Composite(shell, SWT.BORDER);
    GridData data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.grabExcessVerticalSpace = true;
    data.verticalAlignment = GridData.FILL;
    data.verticalIndent = 0;
    main_composite.setLayoutData(data);
    
    boolean showAddressPanel;
    // The address panel is shown only when the native map loader extension is present.
    if (native_ebmd_loader_extension != null)
      showAddressPanel = true;
    else
      showAddressPanel = false;
    if (routingExtension == null)
      control_panel = new ControlPanel(main_composite, showAddressPanel, false, false, false, debug_panel);
    else
      control_panel = new ControlPanel(main_composite, showAddressPanel, routingExtension.isRouting(), routingExtension.isWayDescription(), routingExtension.isSimulation(), debug_panel);
    control_panel.getComposite().setBounds(0, 0, INIT_CONTROL_PANEL_WIDTH, 0);

    map_panel = new MapPanel(main_composite);
    // The two panels are linked in both directions before any config is applied.
    control_panel.setMapPanel(map_panel);
    map_panel.setControlPanel(control_panel);

    // Saved route inputs refill the position combo, so routeInput must already have been loaded by
    // loadIniFile.
    if (routingExtension != null && routingExtension.isRouting()) {  	
    	for (Iterator iter = routeInput.iterator(); iter.hasNext();) {
			String element = (String) iter.next();
			control_panel.routing_panel.posCombo.add(element);
		}
    }
    
    if (routingExtension != null && routingExtension.isSimulation()) {  	
    	for (Iterator iter = simulationFilenames.iterator(); iter.hasNext();) {
			String element = (String) iter.next();
			control_panel.simulationPanel.filenameCombo.add(element);
    	}
    }

    if (editExtension != null)
      editExtension.setMapPanel(map_panel);
    
    // Applies the current theme, projection and background. This also sets locator, which files
    // opened later depend on.
    updateConfig();

    sash = new Sash(main_composite, SWT.VERTICAL);
    // The sash position is clamped to SASH_LIMIT from each edge. During a drag (detail SWT.DRAG)
    // only the clamped feedback position is returned. On release the sash is moved and layout()
    // resizes both panels around it.
    sash.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event)
      {
        Rectangle rect = sash.getParent().getClientArea();
        event.x = Math.min(Math.max(event.x, SASH_LIMIT), rect.width - SASH_LIMIT);
        if (event.detail != SWT.DRAG)
        {
          sash.setBounds(event.x, event.y, event.width, event.height);
          layout();
        }
      }
    });
    
    // On resize the control panel keeps its width and the map gets the remaining width.
    main_composite.addControlListener(new ControlAdapter() {
      public void controlResized(ControlEvent event)
      {
        resized();
      }
    });    
  }

  /**
   * Builds the File menu. The Close and Recent Files cascades get no submenu here; setupFileMenu
   * rebuilds both every time the File menu is armed, so they match the open loaders and the recent
   * list.
   */
  private void initFileMenu(Menu menuBar)
  {
    MenuItem item = new MenuItem(menuBar, SWT.CASCADE);
    item.setText("&File");
    
    item.addArmListener(new ArmListener() {
      public void widgetArmed(ArmEvent arg0)
      {
        setupFileMenu();
      }
    });
    
    Menu menu = new Menu(shell, SWT.DROP_DOWN);
    item.setMenu(menu);

    // New files can be created only with an edit extension, and only as GPX.
    if (editExtension != null)
    {
      MenuItem item1 = new MenuItem(menu, SWT.CASCADE);
      item1.setText("&New File");
      Menu sub_menu = new Menu(item1);
      item1.setMenu(sub_menu);

      MenuItem item2 = new MenuItem(sub_menu, SWT.PUSH);
      item2.setText("&GPX");
      item2.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e)
          {
            newFile("gpx");
          }
        });
    }

    MenuItem item1 = new MenuItem(menu, SWT.PUSH);
    item1.setText("&Open File...");
    item1.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          openFileOpenDialog();
        }      
      });
    
    MenuItem item2 = new MenuItem(menu, SWT.PUSH);
    item2.setText("Open &Directory...");
    item2.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          openDirOpenDialog();
        }      
      });

    MenuItem item3 = new MenuItem(menu, SWT.CASCADE);
    item3.setText("&Recent Files");
    recentFilesMenuItem = item3;
    
    MenuItem item4 = new MenuItem(menu, SWT.CASCADE);
    item4.setText("&Close");
    closeMenuItem = item4;
    
    if (editExtension != null)
    {
      MenuItem item5 = new MenuItem(menu, SWT.PUSH);
      item5.setText("&Save All Files");
      item5.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e)
          {
            editExtension.saveAll();
          }      
        });
    }

    MenuItem item5 = new MenuItem(menu, SWT.PUSH);
    item5.setText("Close &All Files");
    item5.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          closeAllFiles();
        }
      });

    new MenuItem(menu, SWT.SEPARATOR);

    MenuItem item6 = new MenuItem(menu, SWT.PUSH);
    item6.setText("Clear &Map Cache");
    item6.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          clearMapCache();
        }      
      });

    new MenuItem(menu, SWT.SEPARATOR);

    MenuItem item7 = new MenuItem(menu, SWT.CASCADE);
    item7.setText("&Options");
    Menu sub_menu = new Menu(item7);
    item7.setMenu(sub_menu);
    
    autoAdjustMenuItem = new MenuItem(sub_menu, SWT.CHECK);
    autoAdjustMenuItem.setText("&Auto-Adjust View");
    autoAdjustMenuItem.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          MenuItem item = (MenuItem)e.widget;
          enableAutoAdjust(item.getSelection());
        }      
      });

    if (native_ebmd_loader_extension != null)
    {
      nativeMicromapMenuItem = new MenuItem(sub_menu, SWT.CHECK);
      nativeMicromapMenuItem.setText("&Native MicroMap Loader");
      nativeMicromapMenuItem.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e)
          {
            MenuItem item = (MenuItem)e.widget;
            enableNativeMicroMap(item.getSelection());
          }      
        });
      // Checked at first; initComponents then overwrites it with the saved nativeMicroMap value.
      nativeMicromapMenuItem.setSelection(true);
    }
    
    reloadMapsOnStartup = new MenuItem(sub_menu, SWT.CHECK);
    reloadMapsOnStartup.setText("&Reload maps on startup");
    // The listener does nothing; the checkbox state is read only in reloadPreviousLoadedMaps and
    // storeIniFile.
    reloadMapsOnStartup.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
        }      
    });

    new MenuItem(menu, SWT.SEPARATOR);
    
    MenuItem item8 = new MenuItem(menu, SWT.CASCADE);
    item8.setText("&Export to");
    Menu sub_menu1 = new Menu(item8);
    item8.setMenu(sub_menu1);

    MenuItem item9 = new MenuItem(sub_menu1, SWT.PUSH);
    item9.setText("&Raster Image...");
    item9.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent arg0)
        {
          DialogExportRasterImage dialog = new DialogExportRasterImage(shell, map_panel);
          dialog.open();
        }
      });

    MenuItem item10 = new MenuItem(sub_menu1, SWT.PUSH);
    item10.setText("&Vector Image...");
    item10.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent arg0)
        {
          DialogExportVectorImage dialog = new DialogExportVectorImage(shell, map_panel);
          dialog.open();
        }
      });

    MenuItem item11 = new MenuItem(sub_menu1, SWT.PUSH);
    item11.setText("&Map Data File...");
    item11.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent arg0)
        {
          DialogExportSMD dialog = new DialogExportSMD(shell, map_panel);
          dialog.open();
        }
      });

    new MenuItem(menu, SWT.SEPARATOR);

    MenuItem item12 = new MenuItem(menu, SWT.PUSH);
    item12.setText("&Exit");
    item12.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) { dispose(); }
      });
  }

  /**
   * Builds the Theme, Projection and Background radio submenus from the string tables. Each item
   * stores its resource as widget data, or its label for backgrounds. The item matching the
   * current value is pre-selected, so theme and projection must be non-null when this runs.
   */
  private void initViewMenu(Menu menuBar)
  {
    MenuItem item = new MenuItem(menuBar, SWT.CASCADE);
    item.setText("View");

    Menu menu = new Menu(shell, SWT.DROP_DOWN);
    item.setMenu(menu);
    
    MenuItem item1 = new MenuItem(menu, SWT.CASCADE);
    item1.setText("Theme");
    
    themeMenu = new Menu(item1);
    item1.setMenu(themeMenu);
    
    int i;
    for (i = 0; i < themes.length; i += 2)
    {
      MenuItem item2 = new MenuItem(themeMenu, SWT.RADIO);
      item2.setText(themes[i]);
      item2.setData(themes[i+1]);
      item2.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event)
          {          
            // SWT also sends the event to the item being left
            if (!((MenuItem)event.widget).getSelection()) return;
            theme = (String)event.widget.getData();
            updateConfig();
          }
        });
      if (theme.equals(themes[i+1]))
        item2.setSelection(true);
    }

    MenuItem item2 = new MenuItem(menu, SWT.CASCADE);
    item2.setText("Projection");
    
    projectionMenu = new Menu(item2);
    item2.setMenu(projectionMenu);
    
    for (i = 0; i < projections.length; i += 2)
    {
      MenuItem item3 = new MenuItem(projectionMenu, SWT.RADIO);
      item3.setText(projections[i]);
      item3.setData(projections[i+1]);
      item3.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event)
          {          
            // Same filter as for themes: the event for the item being deselected is ignored.
            if (!((MenuItem)event.widget).getSelection()) return;
            projection = (String)event.widget.getData();
            updateConfig();
          }
        });
      if (projection.equals(projections[i+1]))
        item3.setSelection(true);
    }

    MenuItem item3 = new MenuItem(menu, SWT.CASCADE);
    item3.setText("Background");
    
    backgroundMenu = new Menu(item3);
    item3.setMenu(backgroundMenu);

    for (i = 0; i < backgrounds.length; i += 3)
    {
      MenuItem item4 = new MenuItem(backgroundMenu, SWT.RADIO);
      item4.setText(backgrounds[i]);
      // The label is stored instead of the resource, because setBackground looks the row up by
      // label to find both the resource and the recommended projection.
      item4.setData(backgrounds[i]);
      item4.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event)
          {          
            if (!((MenuItem)event.widget).getSelection()) return;
            setBackground((String)event.widget.getData());
          }
        });
      // When either side is null the values are compared by reference, so a null background
      // selects the "None" row; otherwise equals is used. Example: background "background_osm.cfg"
      // selects the OpenStreetMap item.
      if ((background == null || backgrounds[i+1] == null) ?
          (background == backgrounds[i+1]) :
          background.equals(backgrounds[i+1]))
        item4.setSelection(true);
    }
  }
  
  /**
   * Builds the Tools menu: the watermark check, GPS tracking, optional simulation settings, and
   * the route matching items when a route matcher extension is present. The matcher's debug,
   * realtime, dataset and model settings start from the ini values and are pushed into the
   * extension here.
   */
  private void initToolsMenu(Menu menuBar)
    throws Exception
  {
    MenuItem item = new MenuItem(menuBar, SWT.CASCADE);
    item.setText("Tools");
    
    item.addArmListener(new ArmListener() {
        public void widgetArmed(ArmEvent arg0)
        {
          
        }
      });

    Menu menu = new Menu(shell, SWT.DROP_DOWN);
    item.setMenu(menu);
    
    MenuItem item1 = new MenuItem(menu, SWT.PUSH);
    item1.setText("Check Watermark");
    item1.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          DialogWatermark dialog = new DialogWatermark(shell, map_panel);
          dialog.open();
        }
      });

    new MenuItem(menu, SWT.SEPARATOR);

    MenuItem item2 = new MenuItem(menu, SWT.CASCADE | SWT.NO_RADIO_GROUP);
    item2.setText("Tracking");
    Menu tracking = new Menu(item2);
    item2.setMenu(tracking);
    
    item2.addArmListener(new ArmListener() {
        public void widgetArmed(ArmEvent arg0)
        {
          // Re-synced on each arm, so the checkbox shows the tracker's current enabled state.
          trackGpsMenuItem.setSelection(gpsdTracker.isEnabled());
        }
      });

    trackGpsMenuItem = new MenuItem(tracking, SWT.CHECK);
    trackGpsMenuItem.setText("Track GPS");
    trackGpsMenuItem.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          MenuItem item = (MenuItem)e.widget;
          gpsdTracker.setEnabled(item.getSelection());
        }
      });

    MenuItem item3 = new MenuItem(tracking, SWT.PUSH);
    item3.setText("GPS Settings...");
    item3.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          GPSDConfigDialog dialog = new GPSDConfigDialog(shell, gpsdTracker);
          dialog.open();
        }
      });

    if (routingExtension != null && routingExtension.isExport() )
      {
        MenuItem item5 = new MenuItem(menu, SWT.CASCADE | SWT.NO_RADIO_GROUP);
        item5.setText("Simulation");
        Menu simulation = new Menu(item5);
        item5.setMenu(simulation);
        
        item5.addArmListener(new ArmListener() {
            public void widgetArmed(ArmEvent arg0)
            {	
            }
          });
        
        MenuItem item6 = new MenuItem(simulation, SWT.PUSH);
        item6.setText("GPS Settings...");
        item6.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
              // gpsdSimulation is non-null only if the routing extension also reports simulation
              // support.
              GPSDConfigDialog dialog = new GPSDConfigDialog(shell, gpsdSimulation);
              dialog.open();
            }
          });
      }

    if (route_matcher_extension != null)
    {
      final boolean gpx_matcher_debug = map_vizard_ini.getBoolean("gpxMatcherDebugEnabled", false);
      final boolean gpx_matcher_realtime = map_vizard_ini.getBoolean("gpxMatcherRealtimeEnabled", false);

      route_matcher_extension.init(shell);
      route_matcher_extension.enableDebug(gpx_matcher_debug);
      route_matcher_extension.enableRealtime(gpx_matcher_realtime);
      
      new MenuItem(menu, SWT.SEPARATOR);

      MenuItem item5 = new MenuItem(menu, SWT.PUSH);
      item5.setText("Start Route Matching");
      item5.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e)
          {
            matchGPXRoutes();
          }
        });

      MenuItem item6 = new MenuItem(menu, SWT.CASCADE | SWT.NO_RADIO_GROUP);
      item6.setText("Matching Dataset");
      
      routeMatcherDatasetMenu = new Menu(item6);
      item6.setMenu(routeMatcherDatasetMenu);

      // The saved index picks both the dataset key and the pre-selected radio item. Example: index
      // 2 selects "OpenStreetMap" and sets the key at index 5, "OSM".
      int selected_dataset = map_vizard_ini.getInteger("gpxMatcherDataset", 0);
      route_matcher_extension.setDataset(route_matcher_datasets[selected_dataset * 2 + 1]);
      
      int i;
      // Dataset radio items have no listeners. getSelectedRouteMatcherDataset reads the choice
      // back when matching starts and when settings are stored.
      for (i = 0; i < route_matcher_datasets.length / 2; ++i)
      {
        MenuItem item5_1 = new MenuItem(routeMatcherDatasetMenu, SWT.RADIO);
        item5_1.setText(route_matcher_datasets[i * 2]);
        if (i == selected_dataset)
          item5_1.setSelection(true);
      }

      MenuItem item6_1 = new MenuItem(menu, SWT.CASCADE | SWT.NO_RADIO_GROUP);
      item6_1.setText("Matching Options");

      Menu sub_menu = new Menu(item6_1);
      item6_1.setMenu(sub_menu);
      
      routeMatcherRealtimeMenuItem = new MenuItem(sub_menu, SWT.CHECK);
      routeMatcherRealtimeMenuItem.setSelection(gpx_matcher_realtime);
      routeMatcherRealtimeMenuItem.setText("Realtime Matching");
      
      routeMatcherDebugMenuItem = new MenuItem(sub_menu, SWT.CHECK);
      routeMatcherDebugMenuItem.setSelection(gpx_matcher_debug);
      routeMatcherDebugMenuItem.setText("Include Debugging Routes");

      MenuItem item5_2 = new MenuItem(menu, SWT.CASCADE | SWT.NO_RADIO_GROUP);
      item5_2.setText("Matching Model");
      
      routeMatcherModelMenu = new Menu(item5_2);
      item5_2.setMenu(routeMatcherModelMenu);

      // Same scheme as the dataset: the model index picks both the key at index * 2 + 1 and the
      // pre-selected item.
      int selected_model = map_vizard_ini.getInteger("gpxMatcherModel", 0);
      route_matcher_extension.setModel(route_matcher_models[selected_model * 2 + 1]);

      for (i = 0; i < route_matcher_datasets.length / 2; ++i)
      {
        MenuItem item5_1 = new MenuItem(routeMatcherModelMenu, SWT.RADIO);
        item5_1.setText(route_matcher_models[i * 2]);
        if (i == selected_model)
          item5_1.setSelection(true);
      }
    }
  }
  
  /**
   * Builds the Guidance menu for route export. The single-route export item starts disabled and
   * checkValidRoute re-evaluates it every time the menu is armed; the compare export stays
   * enabled.
   */
  private void initGuidanceMenu(Menu menuBar)
    {
      MenuItem item = new MenuItem(menuBar, SWT.CASCADE);
      item.setText("Guidance");
      
      item.addArmListener(new ArmListener() {
		public void widgetArmed(ArmEvent arg0) {
			checkValidRoute();
		}
      });

      Menu menu = new Menu(shell, SWT.DROP_DOWN);
      item.setMenu(menu);
      MenuItem item1 = new MenuItem(menu, SWT.PUSH);
      item1.setText("Export current to CSV");
      item1.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e)
	        {
	          control_panel.routing_panel.exportCurrentRouteToCsv(shell);
	        }
	      });
      exportRouteToCsvMenuItem = item1;
      exportRouteToCsvMenuItem.setEnabled(false);
      
      MenuItem item2 = new MenuItem(menu, SWT.PUSH);
      // A doubled ampersand shows one literal ampersand instead of marking a mnemonic.
      item2.setText("Export&&Compare to CSV");
      item2.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e)
	        {
	          control_panel.routing_panel.exportCompareRouteToCsv(shell);
	        }
	      });
      batchCompareRouteToCsvMenuItem = item2;
      batchCompareRouteToCsvMenuItem.setEnabled(true);
    }

  /**
   * Export is enabled only while the routing panel holds a current route.
   */
  private void checkValidRoute() 
  {
	  if (null == control_panel.routing_panel.currentRoute) {
		  exportRouteToCsvMenuItem.setEnabled(false);
	  } else {
		  exportRouteToCsvMenuItem.setEnabled(true);
	  }
	  
  }
  
private void initHelpMenu(Menu menuBar)
  {
    MenuItem item = new MenuItem(menuBar, SWT.CASCADE);
    item.setText("Help");

    Menu menu = new Menu(shell, SWT.DROP_DOWN);
    item.setMenu(menu);
    
    MenuItem item1 = new MenuItem(menu, SWT.PUSH);
    item1.setText("About MapVizard");
    item1.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) { showAbout(); }
      });
  }

  /**
   * Rebuilds the Close and Recent Files submenus from scratch on each arm. The old submenu is
   * detached and disposed first, and a cascade with nothing to show is disabled rather than given
   * an empty menu. Close items carry loader names, which closeFile accepts; recent items carry the
   * full paths passed to openFile.
   */
  void setupFileMenu()
  {
    Menu menu = closeMenuItem.getMenu();
    closeMenuItem.setMenu(null);
    if (menu != null)
      menu.dispose();
    
    Iterator mapNameIterator = getOpenMapNames(false).iterator();
    menu = null;
    while (mapNameIterator.hasNext()) {
    	String name = (String) mapNameIterator.next();
        if (menu == null)
          menu = new Menu(closeMenuItem);

        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(name);
        item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
              closeFile(((MenuItem)e.widget).getText());
            }
          });
	}
    
    if (menu == null)
      closeMenuItem.setEnabled(false);
    else
    {
      closeMenuItem.setEnabled(true);
      closeMenuItem.setMenu(menu);
    }

    menu = recentFilesMenuItem.getMenu();
    recentFilesMenuItem.setMenu(null);
    if (menu != null)
      menu.dispose();

    if (recent_files.size() > 0)
    {
      menu = new Menu(recentFilesMenuItem);
      for (int i = 0; i < recent_files.size(); ++i)
      {
        String filename = (String)recent_files.elementAt(i);        
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(filename);
        item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
              openFile(((MenuItem)e.widget).getText());
            }
          });
      }
      recentFilesMenuItem.setMenu(menu);
      recentFilesMenuItem.setEnabled(true);
      return;
    }
    
    recentFilesMenuItem.setEnabled(false);
  }
  
  void enableNativeMicroMap(boolean value)
  {
    nativeMicromapMenuItem.setSelection(value);
  }
  
  /**
   * Keeps the checkbox and the listener registration in step; map_panel and autoAdjustMenuItem
   * must already exist.
   */
  void enableAutoAdjust(boolean value)
  {
    autoAdjustMenuItem.setSelection(value);
    if (value)
      map_panel.getFeatureDatabase().addFeatureDatabaseListener(auto_adjust_listener);
    else
      map_panel.getFeatureDatabase().removeFeatureDatabaseListener(auto_adjust_listener);
  }
  
  /**
   * Lays out by the control panel's current width. Example: a 1000 by 600 client area with a
   * 220-wide panel puts the sash at x 220 with width 3, and the map at x 223 with width 777.
   */
  void resized()
  {
    Rectangle clientArea = main_composite.getClientArea();
    Rectangle control_area = control_panel.getComposite().getBounds();
    control_panel.getComposite().setBounds(0, 0, control_area.width, clientArea.height);
    sash.setBounds(control_area.width, 0, SASH_WIDTH, clientArea.height);
    map_panel.getControl().setBounds(
        control_area.width + SASH_WIDTH, 0,
        clientArea.width - (control_area.width + SASH_WIDTH), clientArea.height);
  }
  
  /**
   * Lays out by the sash position after a drag. Example: a sash at x 300, width 3, in a 1000-wide
   * area gives the panel width 300 and puts the map at x 303 with width 697.
   */
  void layout()
  {
    Rectangle clientArea = main_composite.getClientArea();
    Rectangle vSashBounds = sash.getBounds();
    control_panel.getComposite().setBounds(0, 0, vSashBounds.x, clientArea.height);
    map_panel.getControl().setBounds(
        vSashBounds.x + vSashBounds.width, 0,
        clientArea.width - (vSashBounds.x + vSashBounds.width), clientArea.height);
  }

  /**
   * Returns the index of the checked radio item, which matches the row position in
   * route_matcher_datasets, or -1 if none is checked.
   */
  protected int getSelectedRouteMatcherDataset()
  {
    for (int i = 0; i < routeMatcherDatasetMenu.getItemCount(); ++i)
    {
      if (routeMatcherDatasetMenu.getItem(i).getSelection())
        return i;
    }
    
    return -1;
  }
  
  /**
   * Same lookup for the model menu.
   */
  protected int getSelectedRouteMatcherModel()
  {
    for (int i = 0; i < routeMatcherModelMenu.getItemCount(); ++i)
    {
      if (routeMatcherModelMenu.getItem(i).getSelection())
        return i;
    }
    
    return -1;
  }
  
  /**
   * Collects the names of loaded GPX-type files, leaving out names containing "-matched" so the
   * output of an earlier match is not matched again. The current menu options are pushed to the
   * extension before matchFiles runs, and each non-null result file is opened as a new map.
   */
  protected void matchGPXRoutes()
  {
    Vector file_vec = new Vector();
    
    ObjectEnumeration loader_names = map_panel.getFeatureDatabase().getFeatureLoaderNames();
    while (true)
    {
      String loader_name = (String)loader_names.nextObject();
      if (loader_name == null)
        break;
      if ((loader_name.endsWith(".gpx") ||
           loader_name.endsWith(".gpz") ||
           loader_name.endsWith(".gpx.gz") ||
           loader_name.endsWith(".gpc")) &&
          loader_name.indexOf("-matched") < 0)
        file_vec.addElement(loader_name);
    }
   
    if (file_vec.size() != 0)
    {
      File[] files = new File[file_vec.size()];
      int i;
      for (i = 0; i < files.length; ++i)
        files[i] = new File((String)file_vec.elementAt(i));
      
      route_matcher_extension.enableDebug(routeMatcherDebugMenuItem.getSelection());
      route_matcher_extension.enableRealtime(routeMatcherRealtimeMenuItem.getSelection());
      
      int dataset_id = getSelectedRouteMatcherDataset();
      route_matcher_extension.setDataset(route_matcher_datasets[dataset_id * 2 + 1]);

      int model_id = getSelectedRouteMatcherModel();
      route_matcher_extension.setModel(route_matcher_models[model_id * 2 + 1]);
      
      File[] result_files = route_matcher_extension.matchFiles(files);
      
      for (i = 0; i < result_files.length; ++i)
      {
        File result_file = result_files[i];
        if (result_file != null)
          openFile(result_file.getAbsolutePath());
      }
    }
  }
  
  /**
   * With SWT.MULTI, getFileNames returns names relative to getFilterPath, and openFiles joins the
   * two. The most recent file prefills the name field.
   */
  protected void openFileOpenDialog()
  {
    FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
    if (recent_files.size() > 0)
      dialog.setFileName((String)recent_files.elementAt(0));
    if (dialog.open() != null)
      openFiles(dialog.getFilterPath(), dialog.getFileNames());
  }
  
  protected void openDirOpenDialog()
  {
    DirectoryDialog dialog = new DirectoryDialog(shell, SWT.NONE);
    String dir = dialog.open();
    if (dir != null)
      openDirectory(dir);
  }
  
  /**
   * Lists every regular file below path as relative paths and opens them all with path as the
   * base.
   */
  protected void openDirectory(String path)
  {
    File file = new File(path);
    Vector file_vec = new Vector();
    findAllFiles(file, file_vec);
    String[] file_array = new String[file_vec.size()];
    for (int i = 0; i < file_array.length; ++i)
      file_array[i] = (String)file_vec.elementAt(i);
    openFiles(path, file_array);
  }
  
  /**
   * Collects files depth-first as paths relative to base; after recursing into a subdirectory,
   * that subdirectory's name is prefixed to the entries the recursion added. Example:
   * base/a/b/x.gpx is first added as "x.gpx", then becomes "b/x.gpx", then "a/b/x.gpx". A null
   * listFiles result adds nothing.
   */
  protected void findAllFiles(File base, Vector files)
  {
    File[] sub_files = base.listFiles();
    if (sub_files != null)
    {
      for (int i = 0; i < sub_files.length; ++i)
      {
        File sub_file = sub_files[i];
        if (sub_file.isFile())
          files.addElement(sub_file.getName());
        else
        {
          int start = files.size();
          findAllFiles(sub_file, files);
          for (int j = start; j < files.size(); ++j)
            files.set(j, sub_file.getName() +
                      File.separator +
                      files.elementAt(j));
        }
      }
    }
  }
  
  /**
   * An existing entry is moved to the front instead of duplicated. Example: with ["b","a"], adding
   * "a" gives ["a","b"]; adding a 21st distinct entry drops the oldest.
   */
  protected void appendRecentFile(String file)
  {
    recent_files.remove(file);
    recent_files.insertElementAt(file, 0);
    if (recent_files.size() > MAX_RECENT_FILES)
      recent_files.setSize(MAX_RECENT_FILES);
  }
  
  /**
   * A null path makes openFiles resolve the name through the locator.
   */
  protected void openFile(String file)
  {
    openFiles(null, new String[]{file});
  }
  
  /**
   * Adds each key of a featureSources node to skip_auto_adjust; a null node is ignored.
   */
  protected void appendSkipAutoAdjust(SDFNode node)
  {
    if (node != null)
    {
      Enumeration names = node.getKeys();
      while (names.hasMoreElements())
      {
        String name = (String)names.nextElement();
        skip_auto_adjust.addElement(name);
      }
    }
  }
  
  /**
   * Asks for a save location and registers a fresh loader for it. Only "gpx" creates a loader;
   * other types do nothing. When recent files exist, the dialog starts in the most recent file's
   * directory. Any exception is printed and the action abandoned.
   */
  protected void newFile(String type)
  {
    try
    {
      FileDialog dialog = new FileDialog(shell, SWT.SAVE);
    
      if (recent_files.size() > 0)
      {
        if (recent_files.size() > 0)
        {
          File recent_file = new File((String)recent_files.elementAt(0)).getParentFile();
          dialog.setFilterPath(recent_file.getAbsolutePath());
        }
        dialog.setFileName("file." + type);
        dialog.setFilterNames(new String[] { "*." + type });
      }

      if (dialog.open() != null)
      {
        File file = new File(dialog.getFilterPath(), dialog.getFileName());
        String filename = file.getAbsolutePath();
        
        FeatureLoader feature_loader = null;
        
        if (type.equals("gpx"))
        {
          SDFNode props = load_config.getSDFNode("gpxLoadConfig").cloneSDFNode();          
          props.put("file", filename);

          feature_loader = new GPXFeatureLoader(filename);

          feature_loader.init(props, locator);
          feature_loader.setThemeVariation(gpx_counter++);
        }
        
        if (null != feature_loader)
        {
          map_panel.getFeatureDatabase().replaceFeatureLoader(feature_loader);
          appendRecentFile(filename);
          map_panel.getMapComponent().requestLoading();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }    
  }
  
  /**
   * Opens each name as a map, joining it to path or, when path is null, resolving it through the
   * locator. Directories are checked first and recursed. The suffix tests run in order, so
   * ".gpx.gz", ".osm.gz" and ".mif.gz" are claimed before the catch-all ".gz" GDF branch. An
   * exception aborts the remaining files and the final requestLoading.
   */
  protected void openFiles(String path, String[] filenames)
  {
    try
    {
      for (int i = 0; i < filenames.length; ++i)
      {
        String filename = filenames[i];
        String full_filename;
        if (path == null)
        {
          // Requires locator to be a FileLocator; if it finds no file, the name is used as given.
          File file = ((FileLocator)locator).getFile(filename);
          if (file != null)
            full_filename = file.getCanonicalPath();
          else
            full_filename = filename;
        }
        else
          full_filename = new File(path, filename).getCanonicalPath();
        
        // Set only for configs and URLs, which may register no single loader but must not be
        // reported as ignored.
        boolean validName = false;
        FeatureLoader feature_loader = null;
        if (new File(full_filename).isDirectory())
        {
          openDirectory(full_filename);
        }
        else if (filename.endsWith(".smd"))
        {
          SDFNode props = new SDFNode();
          props.put("file", full_filename);

          FileDataReader reader = new FileDataReader(full_filename);
          feature_loader = new SMDFeatureLoader(reader, full_filename);
          feature_loader.init(props, locator);
        }
        else if (filename.endsWith(".ebmd") ||
                 filename.endsWith(".umap"))
        {
          SDFNode props = new SDFNode();
          File file = new File(full_filename);
          if (file != null)
          {
            props.put("directory", file.getParentFile().getAbsolutePath());
            props.put("file", file.getName());
            // With the native extension present and its checkbox on, maps go to the native loader;
            // otherwise each map gets its own EBMDFeatureLoader.
            if (native_ebmd_loader_extension != null && nativeMicromapMenuItem.getSelection())
            {
              feature_loader = native_ebmd_loader_extension.getNativeEBMDLoader(locator);
              
              // All native guidance maps share one loader under a fixed name: it is removed, given
              // the new map with addMap and added back. Because it is already registered, the
              // common code below skips replaceFeatureLoader for it.
              if (feature_loader instanceof EBMDNativeGuidanceFeatureLoader)
              {
                EBMDNativeGuidanceFeatureLoader native3Loader = (EBMDNativeGuidanceFeatureLoader)feature_loader;

                native3Loader.setUpdateRoutingConfig(true);
                native3Loader.setName("EBMDNativeGuidanceFeatureLoader");
                map_panel.getFeatureDatabase().removeFeatureLoader("EBMDNativeGuidanceFeatureLoader");
                native3Loader.addMap(full_filename);
                map_panel.getFeatureDatabase().addFeatureLoader(native3Loader);
                
              }
              else
              {
                feature_loader.setName(full_filename);
              }
            }
            else
            {
              feature_loader = new EBMDFeatureLoader(full_filename);
              feature_loader.init(props, locator);
            }
          }
          else
            Debug.error("could not open file '" + full_filename);
        }
        else if (filename.endsWith(".csv"))
        {
          feature_loader = new CSVFeatureLoader(new File(full_filename));
        }
        else if (filename.endsWith(".mif.gz") || filename.endsWith(".mif"))
        {
          // Each loader gets a clone of its load_config template, so setting the file key leaves
          // the shared template unchanged.
          SDFNode props = load_config.getSDFNode("mifLoadConfig").cloneSDFNode();

          props.put("file", full_filename);

          feature_loader = new MifFeatureLoader(full_filename);

          feature_loader.init(props, locator);
        }
        else if (filename.endsWith(".osm.gz") || filename.endsWith("osm.bz2") || filename.endsWith(".osm") )
        {
          SDFNode props = load_config.getSDFNode("osmLoadConfig").cloneSDFNode();
          props.put("osmFile", full_filename);
          feature_loader = new OSMFeatureLoaderFile( full_filename );
          
          feature_loader.init(props, locator );
        }
        else if (filename.endsWith(".gpx") ||
                 filename.endsWith(".gpx.gz") ||
                 filename.endsWith(".gpz") ||
                 filename.endsWith(".gpc"))
        {
          SDFNode props = load_config.getSDFNode("gpxLoadConfig").cloneSDFNode();          
          props.put("file", full_filename);
          feature_loader = new GPXFeatureLoader(full_filename);
          feature_loader.init(props, locator);
          feature_loader.setThemeVariation(gpx_counter++);
        }
        else if (filename.endsWith(".gz") || filename.endsWith(".gdf"))
        {
          SDFNode props = load_config.getSDFNode("gdfLoadConfig").cloneSDFNode();
          props.put("gdfFile", full_filename);
          feature_loader = new GDFFeatureLoader(full_filename);
          feature_loader.init(props, locator);
        }
        else if (filename.startsWith("http://") || filename.endsWith(".cfg"))
        {
          validName = true;
          SDFNode node;
          // Without a base path the name goes to the SDF loader as given, so URLs and resource
          // names resolve through its locators.
          if (path == null)
            node = sdf_loader.getSDFNode(filename);
          else
            node = sdf_loader.getSDFNode(full_filename);
          
          appendSkipAutoAdjust(node.getSDFNode("featureSources", null));
          appendSkipAutoAdjust(node.getSDFNode("map.featureSources", null));
          
          if (node.getSDFNode("map.layers", null) != null)
            setConfig(full_filename);
          else
          {
            SDFNode feature_props = node.getSDFNode("map.featureSources", null);
            if (feature_props == null)
              feature_props = node.getSDFNode("featureSources");
            SDFNode bb_node = node.getSDFNode("initialBoundingBox", null);
            if (bb_node != null)
            {
              BoundingBox bb = new BoundingBox();
              // The bounding box is read as minX, minY, width and height.
              bb.x = bb_node.getDouble("minX");
              bb.y = bb_node.getDouble("minY");
              bb.dx = bb_node.getDouble("width");
              bb.dy = bb_node.getDouble("height");
              DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
              transform.setDisplayArea(bb);
              map_panel.getMapNavigator().setTransformation(transform);
            }
            map_panel.getFeatureDatabase().replaceFeatureLoaders(feature_props, locator);
                       
            SDFNode init_view_node = node.getSDFNode("initView", null);
            if (init_view_node != null)
            {
              DrawPointTransformation transform = map_panel.getMapRenderable().getTransformation();
              transform.setPosition(init_view_node.getDouble("longitude"),
                                    init_view_node.getDouble("latitude"));
              // The scale is passed as its string value.
              transform.setSize(init_view_node.getString("scale"));
              map_panel.getMapNavigator().setTransformation(transform);
            }
          }

          // The recent list records the resolved full name.
          appendRecentFile(full_filename);
        }
        
        if (feature_loader != null)
        {
          appendRecentFile(full_filename);
          feature_loader.setMapCacheDir(map_cache_dir);
          if (!(feature_loader instanceof EBMDNativeGuidanceFeatureLoader))
            map_panel.getFeatureDatabase().replaceFeatureLoader(feature_loader);
        }
        else if (!validName)
        {
          Debug.warning("ignored file " + filename);
        }
      }
      // Loading is requested once, after all loaders are registered.
      map_panel.getMapComponent().requestLoading();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }    
  }
  /**
   * Reopens the map names saved under loadedMaps when the reload checkbox, restored from the ini
   * file, is checked. The names go through openFiles without a base path.
   */
  private void reloadPreviousLoadedMaps()
  {
	    boolean selection = reloadMapsOnStartup.getSelection();
	    try
	    {
	      if (selection)
	      {
	    	Vector<String> maps = new Vector<String>(); 
	    	for (Iterator iter = previousLoadedMaps.iterator(); iter.hasNext();) {
				String map = (String) iter.next();
				maps.addElement(map);
	    	}
	        String[] mapList = new String[maps.size()];
	        openFiles(null, maps.toArray(mapList));
	      }      
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    } 
  }

  /**
   * Accepts a loader name or a map file held by the native guidance loader. A direct removal
   * disposes the loader and refreshes the map. Otherwise the native loader is taken out, unloads
   * the file and is added back; the loop then runs to the end of the enumeration and returns
   * without the dispose and update below.
   */
  protected void closeFile(String filename)
  {
    FeatureDatabase database = map_panel.getFeatureDatabase();
    FeatureLoader loader = database.removeFeatureLoader(filename);
    if (loader == null)
    {
      /* the map may belong to the native guidance loader */
      ObjectEnumeration loaders = database.getFeatureLoaders();
      while (true)
      {
        loader = (FeatureLoader)loaders.nextObject();
        if (loader == null)
          return;
        if (loader instanceof EBMDNativeGuidanceFeatureLoader)
        {
          EBMDNativeGuidanceFeatureLoader native3 = (EBMDNativeGuidanceFeatureLoader)loader;
          map_panel.getFeatureDatabase().removeFeatureLoader("EBMDNativeGuidanceFeatureLoader");
          native3.unloadMap(filename);
          try
          {
            map_panel.getFeatureDatabase().addFeatureLoader(native3);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    loader.dispose();
    
    map_panel.getMapComponent().requestMapUpdate();
  }
  
  /**
   * Removes and disposes each loader by name, then refreshes the map once.
   */
  protected void closeAllFiles()
  {
    FeatureDatabase database = map_panel.getFeatureDatabase();

    ObjectEnumeration loader_names = database.getFeatureLoaderNames();
    while (true)
    {
      String loader_name = (String)loader_names.nextObject();
      if (loader_name == null)
        break;
      FeatureLoader loader = database.removeFeatureLoader(loader_name);
      loader.dispose();
    }
    
    map_panel.getMapComponent().requestMapUpdate();
  }

  /**
   * Loaders are closed first so none holds cache files. Only regular files directly in the cache
   * directory are then deleted; subdirectories are left in place.
   */
  protected void clearMapCache()
  {
    if (map_cache_dir == null)
      return;

    closeAllFiles();
    
    File file = new File(map_cache_dir);
    if (file.isDirectory())
    {
      File[] files = file.listFiles();
      for (int i = 0; i < files.length; ++i)
        if (files[i].isFile())
          files[i].delete();
    }
  }
  
  protected void showAbout()
  {
    DialogAbout dialog = new DialogAbout(shell, "MapVizard", "MapVizard.jar");
    dialog.setAboutText(aboutText);
    dialog.open();
  }
  
  /**
   * Shows the About dialog when requested or when the expiration fields are set. With both set,
   * the current Calendar year and month (zero-based, January is 0) are compared against them, and
   * when the test holds the process ends through System.exit(0).
   */
  protected void checkValid()
  {
    if (showAboutAtStart || (expiration_year != null && expirationMonth != null))
    {
      showAbout();
      if (expiration_year != null && expirationMonth != null)
      {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(cal.YEAR);
        int month = cal.get(cal.MONTH);
        if (year > expiration_year.intValue() || (expiration_year.intValue() == 2009 && month >= expirationMonth.intValue()))
          System.exit(0);
      }
    }
  }
  
  /**
   * Runs from the shell's dispose listener. Tracker settings are written into the ini node before
   * storeIniFile saves it, and the trackers are disposed even if saving fails.
   */
  protected void handleDispose()
  {
    try
    {
      gpsdTracker.writeConfig(map_vizard_ini);
      if (gpsdSimulation != null)
        gpsdSimulation.writeConfig(map_vizard_ini);
      storeIniFile();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    gpsdTracker.dispose();
    gpsdTracker = null;
    if (gpsdSimulation != null) {
      gpsdSimulation.dispose();
      gpsdSimulation = null;
    }
  }
  
  /**
   * A missing or unparsable file gives an empty node, so every lookup falls back to its default.
   * Each key is read in its own try block so one bad entry does not stop the rest; recentFiles
   * also resets to an empty vector on failure.
   */
  public void loadIniFile()
  {
    try
    {
      SDFParser parser = new SDFParser();
      map_vizard_ini = parser.parseStream(new FileInputStream(INI_FILE), INI_FILE);
    }
    catch (Exception e)
    {
      Debug.warning("ini file '" + INI_FILE + "' not found, using default values");
      map_vizard_ini = new SDFNode();
    }

    try
    {
      theme = map_vizard_ini.getString("theme", themes[1]);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    try
    {
      projection = map_vizard_ini.getString("projection", projections[1]);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    try
    {
      background = map_vizard_ini.getString("background", null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    try
    {
      recent_files = map_vizard_ini.getVector("recentFiles", new Vector());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      recent_files = new Vector();
    }

    try
    {
      previousLoadedMaps = map_vizard_ini.getVector("loadedMaps", new Vector());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    try
    {
      routeInput = map_vizard_ini.getVector("routeInput", new Vector());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    try
    {
      simulationFilenames = map_vizard_ini.getVector("simulationFilenames", new Vector());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  /**
   * Copies the window bounds, menu selections and panel contents into the ini node and writes it
   * to INI_FILE. loadedMaps uses getOpenMapNames(true), so native guidance maps are saved as
   * individual files that reloadPreviousLoadedMaps can reopen. The widgets must still exist, which
   * holds while the dispose listener runs.
   */
  public void storeIniFile() throws Exception
  {
    Rectangle bounds = shell.getBounds();
    map_vizard_ini.setInteger("mainX", bounds.x);
    map_vizard_ini.setInteger("mainY", bounds.y);
    map_vizard_ini.setInteger("mainWidth", bounds.width);
    map_vizard_ini.setInteger("mainHeight", bounds.height);
    
    map_vizard_ini.setBoolean("autoAdjustView", autoAdjustMenuItem.getSelection());
    if (native_ebmd_loader_extension != null)
    	map_vizard_ini.setBoolean("nativeMicroMap", nativeMicromapMenuItem.getSelection());

    map_vizard_ini.setString("theme", theme);
    map_vizard_ini.setString("projection", projection);
    map_vizard_ini.setString("background", background);
    
    if (route_matcher_extension != null)
    {
      map_vizard_ini.setBoolean("gpxMatcherDebugEnabled", routeMatcherDebugMenuItem.getSelection());
      map_vizard_ini.setBoolean("gpxMatcherRealtimeEnabled", routeMatcherRealtimeMenuItem.getSelection());
      map_vizard_ini.setInteger("gpxMatcherDataset", getSelectedRouteMatcherDataset());
      map_vizard_ini.setInteger("gpxMatcherModel", getSelectedRouteMatcherModel());
    }
    
    map_vizard_ini.put("recentFiles", recent_files);
    
    Vector currentMaps = new Vector();
    currentMaps.addAll(getOpenMapNames(true));
    map_vizard_ini.put("loadedMaps", currentMaps);
    map_vizard_ini.setBoolean("reloadMapsOnStartup", reloadMapsOnStartup.getSelection());

    // Combo contents are saved only when the corresponding panels exist.
    if (control_panel.routing_panel != null) {
    	Vector routeInputVector = new Vector();
    	String[] vals = control_panel.routing_panel.posCombo.getItems();
    	for (int i = 0; i < vals.length; i++) {
    		routeInputVector.add(vals[i]);
		}
		map_vizard_ini.put("routeInput", routeInputVector);
    }
    
    if (control_panel.simulationPanel != null) {
    	Vector filenameVector = new Vector();
    	String[] vals = control_panel.simulationPanel.filenameCombo.getItems();
    	for (int i = 0; i < vals.length; i++) {
    		filenameVector.add(vals[i]);
		}
		map_vizard_ini.put("simulationFilenames", filenameVector);
    }
    FileOutputStream ini_out = new FileOutputStream(INI_FILE);
    SDFWriter.write(ini_out, map_vizard_ini);
    ini_out.close();
  }
  
  /**
   * Disposing the shell fires handleDispose through the dispose listener and ends the event loop
   * in run().
   */
  public void dispose()
  {
    map_panel.getFeatureDatabase().removeFeatureDatabaseListener(auto_adjust_listener);
    auto_adjust_listener = null;
    
    shell.dispose();    
  }
  
  /**
   * Joins the theme names of the given files with commas; two files give "a,b".
   */
  protected String getTitle(String[] files)
  {
    String result = "";
    for (int i = 0; i < files.length; ++i)
    {
      String name = SDFLoader.getThemeName(files[i]);
      if (i > 0)
        result += ",";
      result += name;
    }
    return result;
  }
  
  /**
   * Appends part after a comma and skips null parts. Example: theme "theme_osm.cfg", projection
   * "proj_mercator.cfg" and a null background give "theme_osm.cfg,proj_mercator.cfg".
   */
  private String addConfigPart(String config, String part)
  {
    if (config == null)
      config = "";
    return part == null ?
        config :
          (config.length() == 0 ?
              part :
                config + "," + part);
  }
  
  /**
   * Looks the row up by label. If the row recommends a projection whose resource differs from the
   * current one, the user is asked and, on yes, projection is switched. The background resource is
   * then stored and the whole config reapplied.
   */
  public void setBackground(String background_name)
  {
    for (int i = 0; i < backgrounds.length; i += 3)
    {
      if (backgrounds[i].equals(background_name))
      {
        String recomm_projection = backgrounds[i+2];
        if (recomm_projection != null)
        {
          for (int j = 0; j < projections.length; j += 2)
          {
            if (projections[j].equals(recomm_projection) &&
                !projection.equals(projections[j+1]))
            {
              MessageBox message_box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
              String message = "For best rendering quality and performance, it is recommended to change projection to " + 
                               recomm_projection +
                               ". Change projection now?";
              message_box.setMessage(message);
              if (message_box.open() == SWT.YES)
                projection = projections[j+1];
            }
          }
        }
        
        background = backgrounds[i+1];
        updateConfig();
        break;
      }
    }
  }
  
  public void updateConfig()
  {
    String config = "";
    config = addConfigPart(config, theme);
    config = addConfigPart(config, projection);
    config = addConfigPart(config, background);
    setConfig(config);
  }
  
  /**
   * config is a single resource or a comma-joined list, loaded as one SDF node. The map panel and
   * control panel are reinitialised with it, and the default locator is kept for opening files
   * later. Any exception is printed and stops the remaining steps.
   */
  public void setConfig(String config)
  {
    try
    {
      SDFNode theme = sdf_loader.getSDFNode(config);
      this.locator = sdf_loader.getDefaultResourceLocator();
      map_panel.init(theme, locator);
      control_panel.initTheme();
      map_panel.getMapComponent().requestMapUpdate();
      if (editExtension != null)
        editExtension.initTheme();
    }	
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * With fileNames true, the native guidance loader is expanded into its individual map names, as
   * saving needs. Otherwise each loader contributes its own name, which the Close menu and
   * closeFile use.
   */
  private Vector getOpenMapNames(boolean fileNames) {
	  	Vector mapNames = new Vector();
	  	FeatureDatabase db = map_panel.getFeatureDatabase();
	    ObjectEnumeration loaders = db.getFeatureLoaders();
	    while (true)
	    {
	        FeatureLoader loader = (FeatureLoader)loaders.nextObject();
	        if (loader == null)
	          break;

	        if (fileNames) {
		        if (loader instanceof EBMDNativeGuidanceFeatureLoader)
		        {
		          EBMDNativeGuidanceFeatureLoader native3 = (EBMDNativeGuidanceFeatureLoader)loader;
		          for (Iterator iter = native3.getMapNames().iterator(); iter.hasNext();) {
					mapNames.add(iter.next());
				}
		        }
		        else
		        {
		        	mapNames.add(loader.getName());
		        }	        	
	        } else {
		          mapNames.add(loader.getName());
	        }
	    }
	    return mapNames;
  }
  
  /**
   * Copies the bundled usage text to standard output one character at a time.
   */
  public void printUsage()
  {
    Reader reader = new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream("com/galrodor/map/geomap/app/MapVizard/resources/usage.txt"));
    try
    {
      while (true)
      {
        int value = reader.read();
        if (value < 0)
          break;
        System.out.print((char)value);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Prints the usage for help and lets ShellCommands handle the arguments; the GUI starts only
   * when they are not handled. The dispose listener is added after the shell opens, and checkValid
   * may end the process before any file opens. Files given with the file parameter open before the
   * previous session's maps. After the event loop, the extensions, map panel and display are
   * disposed and the fields cleared.
   */
  public void run(String[] args)
  {
    try
    {
      CommandLineArgs cmd_line = new CommandLineArgs(args);
      if (cmd_line.isParamSet("help"))
        printUsage();
      else if (!ShellCommands.runShellCommands(cmd_line))
      {
        initSystem(cmd_line);
        init(cmd_line);
        shell.open();

        shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e)
            {
              handleDispose();
            }
          });

        checkValid();

        String[] files = cmd_line.getParamValueArray("file");
        if (files != null && files.length > 0)
          openFiles(null, files);
        
        reloadPreviousLoadedMaps();

        while (!shell.isDisposed())
          if (!display.readAndDispatch()) display.sleep();

        if (editExtension != null)
        {
          editExtension.dispose();
          editExtension = null;
        }
        
        if (route_matcher_extension != null)
        {
          route_matcher_extension.dispose();
          route_matcher_extension = null;
        }

        control_panel = null;
        map_panel.dispose();
        map_panel = null;
        display.dispose();
        display = null;
        map_vizard_ini = null;
        load_config = null;
        locator = null;
        trackGpsMenuItem = null;
        shell = null;
        
        Debug.output("MapVizard disposed");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}

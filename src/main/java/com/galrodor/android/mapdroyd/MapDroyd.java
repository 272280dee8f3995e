/*
 * Runs the main map screen on top of MapActivity. It builds the layout and map buttons, loads SMD
 * map files from the SD card into the map component's feature database, and handles menu commands
 * for position tracking, settings, map management and donations. Setup runs refreshData, then
 * checkMapData, then checkIntent, so feature loaders exist before the empty-map check and before
 * an overlay intent adds its layer. After preferences load, a dialog offers to delete leftover
 * files under /sdcard/MapDroyd, and closing it reruns the map check. The tracingEnabled flag, set
 * from preferences, makes a touch on the map switch tracking off.
 */
package com.galrodor.android.mapdroyd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galrodor.android.app.AppUtils;
import com.galrodor.android.donation.DonationChoice;
import com.galrodor.android.donation.paypal.PayPalActivity;
import com.galrodor.android.geomap.feature.TrafficFeatureLoader;
import com.galrodor.android.geomap.gui.MapActivity;
import com.galrodor.android.geomap.gui.MapViewInterface;
import com.galrodor.android.reporting.ReportBuilder;
import com.galrodor.android.util.AndroidUtils;
import com.galrodor.android.util.TestLocationProvider;
import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.smd.SMDFeatureLoaderFile;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Vector;

/** The Main class of MapDroyd. Provides the map view and position tracking.
*/
public class MapDroyd
	extends MapActivity
{
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; ReportBuilder.onCreateDialog is
	 * asked first, so these ids are only reached when it returns null for them.
	 */
	private static final int DIALOG_NO_SDCARD =1;
	private static final int DIALOG_NO_MAPS=2;
	private static final int DIALOG_REMOVE_UNUSED=3;
	private static final int DIALOG_MANUAL=4;
	private static final int DIALOG_INFO=5;
	private static final int DIALOG_PROMOTION=6;

	static final String KEY_MAP_ROUTE_DISCLAIMER="KEY_MAP_TRAVEL_DROYD_PROMOTION";

	/**
	 * Request code for launching the map manager; onActivityResult reloads the map data for it
	 * whatever the result code.
	 */
	private static final int REQUEST_MANAGE_MAPS=1;
	private static final String LOGTAG=MapDroyd.class.getSimpleName();

	private View splash_view;
	private View mapframe_view;

	/**
	 * True only when both the location and tracking preferences are on; read by the map touch
	 * listener.
	 */
	boolean tracingEnabled=false;

	/** An Intent string parameter which defines an SDF expression that will be added as a overlay style to the map. */
	public static final String PARAM_OVERLAY_STYLE="overlayStyle";

	/** Name of the overlay data parameter. */
	public static final String PARAM_OVERLAY_DATA="overlayData";

	@Override
	protected void initDefaultValues()
	{
		// Super runs first so the two assignments below replace the base class defaults.
		super.initDefaultValues();
		default_magnification=1.5f;
		default_theme="themes/theme-osm.cfg";
	}

	private AlertDialog getNoGpsDialog()
	{
		// Built fresh on each use instead of through showDialog; shown when the menu's location
		// item finds no enabled provider.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(R.string.alert_no_gps_text)
			.setView(null)
			.setTitle(null)
			.setCancelable(false)
			.setPositiveButton(getString(android.R.string.ok),null);
		return builder.create();
	}

	private AlertDialog getInfoDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.options_info_title);

		LayoutInflater inflater=LayoutInflater.from(this);
		builder.setView(inflater.inflate(R.layout.info,null));

		builder.setCancelable(false);
		builder.setPositiveButton(getString(android.R.string.ok),null);
		return builder.create();
	}

	private AlertDialog getManualDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.help_manual);

		LayoutInflater inflater=LayoutInflater.from(this);
		builder.setView(inflater.inflate(R.layout.manual,null));

		builder.setCancelable(false);
		builder.setPositiveButton(getString(android.R.string.ok),null);
		return builder.create();
	}

	private AlertDialog getPromotionDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		final String msg=getString(R.string.traveldroyd_promotion);
		TextView text=new TextView(this);
		text.setPadding(5,5,5,5);
		// This handler swallows any exception from link handling and then reports the touch as
		// consumed, because res stays true, so tapping a link in the text cannot crash the
		// activity.
		text.setMovementMethod(new LinkMovementMethod()
			{
				@Override
				public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
				{
					boolean res=true;
					try
					{
						res=super.onTouchEvent(widget,buffer,event);
					}
					catch(Exception e)
					{
					}
					return res;
				}
			});
		// The promotion string is parsed as HTML, so its links become clickable through the
		// movement method set above.
		text.setText(Html.fromHtml(msg));
		builder.setView(text);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,null);
		return builder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean ok;
		// While the base activity is not running no menu is inflated, and returning false keeps
		// the menu from showing.
		if(!is_running)
			ok=false;
		else
		{
			getMenuInflater().inflate(R.menu.options,menu);
			ok=true;
		}
		return ok;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ok=true;
		switch(item.getItemId())
		{
			case R.id.options_show_all:
				showOverview();
				break;
			case R.id.options_map_manager:
				ManageMapsActivity.start(this,REQUEST_MANAGE_MAPS);
				break;
			case R.id.options_my_location:
			{
				LocationManager manager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
				// The toggle has three states. With position off, position and tracking both turn
				// on. With position on and tracking off, only tracking turns on. With both on,
				// both turn off.
				if(manager!=null	&& (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
				{
					if(isMyPositionEnabled())
					{
						if(isTrackingEnabled())
						{
							enableMyPosition(false);
							enableTracking(false);
						}
						else
							enableTracking(true);
					}
					else
					{
						enableMyPosition(true);
						enableTracking(true);
					}
				}
				else
					getNoGpsDialog().show();
				break;
			}
			case R.id.options_settings:
				startActivity(new Intent(this, EditPreferences.class));
				break;
			case R.id.options_about:
				showDialog(DIALOG_INFO);
				break;
			case R.id.options_problem:
			{
				ReportBuilder.showProblemReportDialog(this);
				break;
			}
			case R.id.options_donate:
			{
				Intent i=new Intent(getApplicationContext(),PayPalActivity.class);
				// Donation amounts come from an int array resource, paired with the currency
				// string.
				DonationChoice dc=new DonationChoice(getResources().getString(R.string.currency),getResources().getIntArray(R.array.donation_choice));
				i.putExtra(DonationChoice.CLASSTAG,dc);
				i.putExtra("operationMode",0);
				i.putExtra("donatorPackageName","com.galrodor.android.mapdroyd");
				i.putExtra("donatorAppName",getResources().getString(R.string.app_name));
				// The request code 1 equals REQUEST_MANAGE_MAPS, so when this activity returns
				// onActivityResult also calls refreshData.
				startActivityForResult(i,1);
				break;
			}
			default:
				ok=super.onOptionsItemSelected(item);
		}
		return ok;
	}

	/**
	 * Set only by initDebug; stays null unless the properties file exists and the location service
	 * is available.
	 */
	TestLocationProvider testProvider=null;

	/** Initialize debug features like the location tracer. */
	protected void initDebug()
	{
		// The file is read from the NavDroyd folder, not the MapDroyd one; an IOException is
		// printed and leaves testProvider null.
		File f=new File("/sdcard/NavDroyd","location.properties");
		if(f.exists())
		{
			LocationManager lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if(lm!=null)
			{
				try
				{
					testProvider=new TestLocationProvider(f,lm);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// The debug text view is shown whether or not the test provider was created.
		findViewById(R.id.text).setVisibility(View.VISIBLE);
	}

	@Override
	protected void initContentView()
	{
		setContentView(R.layout.geomap);
		splash_view=findViewById(R.id.view_splash);
		map_view=(MapViewInterface)findViewById(R.id.view_map);
		map_view.setMapComponent(mapComponent);
		mapframe_view=findViewById(R.id.view_mapframe);

		View b;

		// Each of the five buttons sends a fixed command code to the map navigator, which
		// interprets it; the codes are not checked here.
		b=findViewById(R.id.map_zoom_in);
		b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getMapComponent().getMapNavigator().navigateCommand(9);
				}
			});

		b=findViewById(R.id.map_rotate_left);
		b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getMapComponent().getMapNavigator().navigateCommand(12);
				}
			});

		b=findViewById(R.id.map_north);
		b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getMapComponent().getMapNavigator().navigateCommand(11);
				}
			});

		b=findViewById(R.id.map_rotate_right);
		b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getMapComponent().getMapNavigator().navigateCommand(13);
				}
			});

		b=findViewById(R.id.map_zoom_out);
		b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getMapComponent().getMapNavigator().navigateCommand(10);
				}
			});

		((View)map_view).setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Any touch on the map switches tracking off while tracing is enabled;
					// returning false leaves the event to the map view's own handling.
					if(tracingEnabled)
						enableTracking(false);
					return false;
				}
			});

		if(AppUtils.isDebug(this))
			initDebug();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature must be requested before any setContentView call, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// mkdir creates only the last path level, so this succeeds only if /sdcard/MapDroyd
		// already exists; a failure is just logged and startup goes on.
		File map_dir=new File("/sdcard/MapDroyd/data");
		if(!map_dir.exists())
		{
			if(!map_dir.mkdir())
				Log.e(LOGTAG,"could not create data directory '"+map_dir+"'");
		}
	}

	@Override
	protected void setupApplication()
	{
		super.setupApplication();
		// Data is loaded before checkMapData so the empty-map test sees the new loaders, and
		// before checkIntent so an overlay layer is added to loaded data.
		refreshData();
		checkMapData();
		checkIntent();
	}

	protected void checkIntent()
	{
		// A non-null value means the activity was recreated after a configuration change with
		// retained state, so the launch intent is not handled a second time.
		if(getLastNonConfigurationInstance()==null)
		{
			Intent intent=getIntent();
			handleIntent(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);	// TrafficFeatureLoader reads the overlay data from getIntent()
		handleIntent(intent);
	}

	protected void handleIntent(Intent intent)
	{
		// An intent without the style extra is ignored. Otherwise the string is parsed as SDF and
		// added as the MapDroydOverlay layer, and a traffic loader is placed in the feature
		// database; any exception is printed and the rest of the steps are skipped.
		final String overlay_sdf=intent.getStringExtra(PARAM_OVERLAY_STYLE);
		if(overlay_sdf!=null)
		{
			try
			{
				SDFParser parser=new SDFParser();
				SDFNode node=parser.parseString(overlay_sdf);

				mapComponent.getMapRenderable().addMapLayer("MapDroydOverlay",node,locator);

				TrafficFeatureLoader loader=new TrafficFeatureLoader("TrafficLoader",this);
				mapComponent.getFeatureDatabase().replaceFeatureLoader(loader);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void loadSharedPreferences()
	{
		super.loadSharedPreferences();
		// Once preferences are loaded the splash view is hidden and the map frame shown.
		splash_view.setVisibility(View.GONE);
		mapframe_view.setVisibility(View.VISIBLE);

		// listUnusedFiles runs again in onPrepareDialog and in the yes handler, so the count shown
		// and the files deleted reflect the folder at each of those moments.
		Vector<File> files=listUnusedFiles();
		if(files.size()>0)
			showDialog(DIALOG_REMOVE_UNUSED);
	}

	@Override
	protected void updateLocationSettings(SharedPreferences prefs)
	{
		super.updateLocationSettings(prefs);
		// Both keys default to true. For example, with location, tracking and compass all on, the
		// rotate and north buttons become INVISIBLE, which keeps their layout space; turning any
		// of the three off shows them.
		tracingEnabled=prefs.getBoolean("orientation.location",true) && prefs.getBoolean("orientation.tracking",true);

		int visibility;
		if(tracingEnabled && prefs.getBoolean("orientation.compass",true))
			visibility=View.INVISIBLE;
		else
			visibility=View.VISIBLE;

		View b=findViewById(R.id.map_rotate_left);
		b.setVisibility(visibility);
		b=findViewById(R.id.map_rotate_right);
		b.setVisibility(visibility);
		b=findViewById(R.id.map_north);
		b.setVisibility(visibility);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// ReportBuilder gets the first chance at every id, for its own report dialogs.
		Dialog d=ReportBuilder.onCreateDialog(this,id);
		if(d==null)
		{
			switch(id)
			{
				case DIALOG_NO_SDCARD:
				{
					AlertDialog.Builder builder=new AlertDialog.Builder(this);
					builder.setMessage(R.string.no_sdcard_found);
					builder.setCancelable(true);
					// Both OK and a back-key cancel finish the activity.
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								finish();
							}
						});
					d=builder.create();
					break;
				}
				case DIALOG_NO_MAPS:
				{
					AlertDialog.Builder builder=new AlertDialog.Builder(this);
					builder.setMessage(R.string.no_maps_found);
					builder.setCancelable(true);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK opens the map manager, and its result triggers refreshData.
								ManageMapsActivity.start(MapDroyd.this,REQUEST_MANAGE_MAPS);
							}
						});
					builder.setNegativeButton(android.R.string.cancel,null);
					d=builder.create();
					break;
				}
				case DIALOG_REMOVE_UNUSED:
				{
					AlertDialog.Builder builder=new AlertDialog.Builder(this);
					builder.setCancelable(true);
					// The message is replaced in onPrepareDialog before each showing.
					builder.setMessage("message");
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// Files are listed again at the moment of the click; an exception
								// on one file is printed and the loop goes on with the next.
								Vector<File> files=listUnusedFiles();
								for(int i=0;i<files.size();i++)
								{
									try
									{
										files.get(i).delete();
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						});
					builder.setNegativeButton(android.R.string.no,null);

					d=builder.create();
					// The map check waits until this dialog closes, whichever button was pressed.
					// The check then sees the folder after any deletion.
					d.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								checkMapData();
							}
						});
					break;
				}
				case DIALOG_MANUAL:
					d=getManualDialog();
					break;
				case DIALOG_INFO:
					d=getInfoDialog();
					break;
				case DIALOG_PROMOTION:
					d=getPromotionDialog();
					break;
				default:
					d=null;
			}
		}
		return d;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the map-manager request is handled; resultCode and data are not read.
		switch(requestCode)
		{
			case REQUEST_MANAGE_MAPS:
				refreshData();
				break;
			default:	//do nothing
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id)
		{
			case DIALOG_REMOVE_UNUSED:
			{
				AlertDialog alert_dialog=(AlertDialog)dialog;
				Vector<File> files=listUnusedFiles();
				String item_names=getString(R.string.dialog_remove_unused_text);
				// The format string receives the folder path and the file count, for example
				// "/sdcard/MapDroyd" and 3 when three leftover files are found.
				alert_dialog.setMessage(String.format(item_names,"/sdcard/MapDroyd",new Integer(files.size())));
			}
		}
	}

	/**
	 * Recursive depth-first walk that appends regular files only; a null listFiles result, as for
	 * an unreadable folder, counts as empty.
	 */
	protected void findFiles(File folder, Vector<File> files)
	{
		File[] list=folder.listFiles();
		for(int i=0;list!=null && i<list.length;i++)
		{
			File file=list[i];
			if(file.isFile())
				files.addElement(file);
			else if(file.isDirectory())
				findFiles(file,files);
		}
	}

	/** Reloads the map data from the data directory. */
	public void refreshData()
	{
		final String data_dir_name="/sdcard/MapDroyd/data";
		FeatureDatabase database=getMapComponent().getFeatureDatabase();
		// Every loader is disposed first so a reload starts from an empty database; the traffic
		// loader is then re-added if the current intent carries an overlay style.
		database.disposeAllFeatureLoaders();
		if(getIntent()!=null && getIntent().getStringExtra(PARAM_OVERLAY_STYLE)!=null)
		{
			try
			{
				database.replaceFeatureLoader(new TrafficFeatureLoader("TrafficLoader",this));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		File data_dir=new File(data_dir_name);
		if(data_dir==null)
			Log.w(LOGTAG,"data directory '"+data_dir_name+"' does not exist");
		else if(data_dir.isDirectory())
		{
			Log.i(LOGTAG,"new data directory: "+data_dir_name);
			Vector<File> all_files=new Vector<File>();
			findFiles(data_dir,all_files);

			File base_file=null;
			File shoreline_file=null;
			Vector<File> smd_files=new Vector<File>();
			// Files are sorted by name: World_Overview.smd becomes the base file,
			// World_Shoreline.smd the shoreline file, any other .smd a country file, and other
			// files are ignored. If one of the two special names occurs in several subfolders, the
			// last one found wins.
			for(int i=0;i<all_files.size();i++)
			{
				File file=all_files.elementAt(i);
				String name=file.getName();
				if(name.endsWith(".smd"))
				{
					if(name.equals("World_Overview.smd"))
						base_file=file;
					else if(name.equals("World_Shoreline.smd"))
						shoreline_file=file;
					else
						smd_files.addElement(file);
				}
			}

			if(base_file!=null)
			{
				try
				{
					Debug.output("add base file "+base_file);
					SMDFeatureLoaderFile base_feature_loader=new SMDFeatureLoaderFile("Base");
					// With a shoreline file the base loader is limited to 0–1000 and the shoreline
					// loader takes 1000 up to Double.MAX_VALUE, so the two ranges meet at 1000;
					// without one, the base loader keeps its default visibility.
					if(shoreline_file!=null)
						base_feature_loader.setVisibility(0.,1000.);
					base_feature_loader.addSMDFile(base_file,true);
					database.replaceFeatureLoader(base_feature_loader);
				}
				catch(Exception e)
				{
					Debug.error("could not load base file "+base_file,e);
				}
			}

			if(shoreline_file!=null)
			{
				try
				{
					Debug.output("add shoreline file "+shoreline_file);
					SMDFeatureLoaderFile shoreline_feature_loader=new SMDFeatureLoaderFile("Shoreline");
					shoreline_feature_loader.setVisibility(1000.,Double.MAX_VALUE);
					shoreline_feature_loader.addSMDFile(shoreline_file,true);
					database.replaceFeatureLoader(shoreline_feature_loader);
				}
				catch(Exception e)
				{
					Debug.error("could not load shoreline file "+shoreline_file,e);
				}
			}


			int sz=smd_files.size();
			if(sz>0)
			{
				Debug.output("add "+smd_files.size()+" country files");
				SMDFeatureLoaderFile feature_loader=new SMDFeatureLoaderFile("SMDFiles");
				feature_loader.setVisibility(25.,Double.MAX_VALUE);
				// The first file that fails stops the loop; files added before it stay, and the
				// loader is still installed.
				for(int i=0;i<sz;i++)
				{
					try
					{
						feature_loader.addSMDFile(smd_files.elementAt(i),true);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						break;
					}
				}
				database.replaceFeatureLoader(feature_loader);
			}
			// These calls run only when the data directory exists, after all loaders are in place.
			mapDataLoaded();
			getMapComponent().requestMapUpdate();
			getMapComponent().requestLoading();
		}
		else
			Log.w(LOGTAG,"'"+data_dir_name+"' is not a directory");
	}

	protected boolean checkSDCard()
	{
		File sdcard=new File("/sdcard");
		// The card counts as present only if it is a directory that can be written.
		return sdcard.isDirectory()	&& sdcard.canWrite();
	}

	protected boolean isMapEmpty()
	{
		// The map is empty when the database has no loader names, for example with no SMD files
		// and no overlay intent.
		ObjectEnumeration enumeration=getMapComponent().getFeatureDatabase().getFeatureLoaderNames();
		return enumeration.nextObject()==null;
	}

	/** Checks whether the SD Card is present and map data exists and shows
		an alert if these things are not true. Otherwise shows the promotion once.
	*/
	protected void checkMapData()
	{
		// Checks run in order and at most one dialog is shown per call: missing card first, then
		// no maps, then the promotion, which checkOnceEver allows only the first time.
		if(!checkSDCard())
			showDialog(DIALOG_NO_SDCARD);
		else if(isMapEmpty())
			showDialog(DIALOG_NO_MAPS);
		else if(AndroidUtils.checkOnceEver(this,"travelDroydPromotion"))
			showDialog(DIALOG_PROMOTION);
	}

	/**
	 * Post-order walk: a directory's contents are added before the directory itself, so deleting
	 * in list order empties each folder before removing it.
	 */
	protected void appendFileTree(File file, Vector<File> files)
	{
		if(file.isFile())
			files.add(file);
		else if(file.isDirectory())
		{
			File[] sub_files=file.listFiles();
			for(int i=0;i<sub_files.length;i++)
				appendFileTree(sub_files[i],files);
			files.add(file);
		}
	}

	protected Vector<File> listUnusedFiles()
	{
		Vector<File> result=new Vector<File>();
		// Only plain files directly in /sdcard/MapDroyd are taken, so the data subfolder is kept,
		// plus the whole trees of the eight language folders; a folder that does not exist adds
		// nothing.
		File base_dir=new File("/sdcard/MapDroyd");
		if(base_dir.exists())
		{
			File[] files=base_dir.listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File pathname)
					{
						return pathname.isFile();
					}
				});
			for(int i=0;i<files.length;i++)
				result.add(files[i]);
			appendFileTree(new File(base_dir,"de"),result);
			appendFileTree(new File(base_dir,"en"),result);
			appendFileTree(new File(base_dir,"es"),result);
			appendFileTree(new File(base_dir,"fr"),result);
			appendFileTree(new File(base_dir,"it"),result);
			appendFileTree(new File(base_dir,"ja"),result);
			appendFileTree(new File(base_dir,"pt"),result);
			appendFileTree(new File(base_dir,"tr"),result);
		}
		return result;
	}
}

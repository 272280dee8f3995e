package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.edit.EditGrantVector;
import com.galrodor.map.geomap.feature.model.FeatureDescription;
import com.galrodor.map.geomap.feature.model.FeatureTypeModel;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.map.geomap.util.table.OOHashtable;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/** The base class of the feature loader hierarchie.
* A feature loader loads and saves feature collections.
*/

abstract public class FeatureLoader
implements Initializable
{
  protected FeatureDatabase database  = null;
  protected FeatureTypeModel type_model = null;
  protected String name = null;
  protected Vector listeners = new Vector();
  protected BoundingBox init_bb = null;
  protected int theme_variation = -1;
  protected WildcardMatcher[] included_matcher = null;
  protected WildcardMatcher[] excluded_matcher = null;
  protected double min_ppu = 0.0;
  protected double max_ppu = 0.0;

  protected boolean editable = false;
  protected boolean modified = false;

  protected OOHashtable request_filters = null;
  protected boolean export_possible = false;
  protected FeatureCollection export_collection = null;

  protected Hashtable collections = new Hashtable();

  protected String map_cache_dir = null;
  protected boolean enable_loading = true;


  public FeatureLoader(String name)
  {
    // Open range so every pixel-per-unit value passes until setVisibility() or a "visibility"
    // entry narrows it; the 0.0 initializers above are always overwritten here.
    min_ppu = -Double.MAX_VALUE;
    max_ppu = Double.MAX_VALUE;
    this.name = name;
  }

  public FeatureLoader()
  { this(null); }


  /** Initialize with properties.
    *
    * @param props The properties object.
    * @param locator The StreamLocator used to locate references streams. Can be null.
    */
  public void init(SDFNode props, StreamLocator locator)
  throws Exception
  {
    // A name given to the constructor or setName() wins over the node name.
    if (name == null)
      name = props.getName();
    SDFNode init_bb_node = props.getSDFNode("initBoundingBox", null);
    if (init_bb_node != null)
    {
      init_bb = new BoundingBox();
      init_bb.x  = init_bb_node.getDouble("minX");
      init_bb.y  = init_bb_node.getDouble("minY");
      init_bb.dx = init_bb_node.getDouble("width");
      init_bb.dy = init_bb_node.getDouble("height");
    }
    else
      init_bb = null;

    // Read on every init; a missing entry resets the variation to -1, even one set earlier with
    // setThemeVariation().
    theme_variation = props.getInteger("themeVariation", -1);

    Vector included_types = props.getVector("includes", null);
    if (included_types != null)
    {
      int msize = included_types.size();
      included_matcher = new WildcardMatcher[msize];
      for (int co=0; co < msize; co++)
        included_matcher[co] = new WildcardMatcher((String)included_types.elementAt(co));
    }
    else
      included_matcher = null;
    Vector excluded_types = props.getVector("excludes", null);
    if (excluded_types != null)
    {
      int msize = excluded_types.size();
      excluded_matcher = new WildcardMatcher[msize];
      for (int co=0; co < msize; co++)
        excluded_matcher[co] = new WildcardMatcher((String)excluded_types.elementAt(co));
    }
    else
      excluded_matcher = null;

    // Only a present interval changes the range; otherwise the previous bounds stay, which start
    // as the open range.
    Interval interval = SDFUtil.getInterval(props, "visibility", null);
    if (interval != null)
    {
      min_ppu = interval.min;
      max_ppu = interval.max;
    }

    SDFNode type_model_node = props.getSDFNode("typeModel", null);
    if (type_model_node == null)
      type_model = null;
    else
    {
      type_model = new FeatureTypeModel();
      type_model.init(type_model_node, locator);
    }

    // Disabling here discards every tile recorded so far.
    enableTiledRequests(props.getBoolean("enableTiledRequests", false));
    map_cache_dir = props.getString("mapCacheDir", null);

    enable_loading = props.getBoolean("enableLoading", true);
  }


  /** Defines the types that reside in the source. If set the source will not be asked for other types.
    */
  public void setIncludedTypes(String[] types)
  {
    if (types != null)
    {
      included_matcher = new WildcardMatcher[types.length];
      for (int co=0; co < types.length; co++)
        included_matcher[co] = new WildcardMatcher(types[co]);
    }
    else
      included_matcher = null;
  }

  /** Defines the types that do not reside in the source. */
  public void setExcludedTypes(String[] types)
  {
    if (types != null)
    {
      excluded_matcher = new WildcardMatcher[types.length];
      for (int co=0; co < types.length; co++)
        excluded_matcher[co] = new WildcardMatcher(types[co]);
    }
    else
      excluded_matcher = null;
  }

  /** Set the locale.
    * The loader may use the locale for attribute labels. The default does nothing. */
  public void setLocale(Locale locale)
  { }

  public void enableLoading(boolean value)
  {
    enable_loading = value;
  }

  public boolean isLoadingEnabled()
  { return enable_loading; }

  /** Mark whether the loader load tiles only once (one level deep caching). */
  public void enableTiledRequests(boolean enabled)
  {
    // Enabling twice keeps the existing tile stacks, so already loaded tiles stay filtered.
    if (enabled)
    {
      if (request_filters == null)
        request_filters = new OOHashtable();
    }
    else
      request_filters = null;
  }

  public void setMapCacheDir(String map_cache_dir)
  {
    this.map_cache_dir = map_cache_dir;
  }

  /** Set the limit to the pixel per unit range in which this loader will delivery features.
    */
  public void setVisibility(double min_ppu, double max_ppu)
  {
    this.min_ppu = min_ppu;
    this.max_ppu = max_ppu;
  }

  protected FeatureCollection createCollection(String coll_name)
  {
    String full_name = getFullCollectionName(coll_name);
    FeatureCollection result = new FeatureCollection(full_name);
    return result;
  }

  protected String getFullCollectionName(String coll_name)
  {
    // Example: loader "roads" and collection "streets" give "roads.streets".
    return name + "." + coll_name;
  }

  protected FeatureCollection getCollection(String coll_name)
  throws Exception
  {
    // While an export collection is set, every collection name resolves to it and nothing is
    // looked up in the map.
    return (export_collection != null) ? export_collection : (FeatureCollection)collections.get(coll_name);
  }

  protected FeatureCollection getCreateCollection(String coll_name)
  throws Exception
  {
    FeatureCollection result;
    if (export_collection != null)
      result = export_collection;
    else
    {
      result = getCollection(coll_name);
      if (result == null)
      {
        // Configure the collection before the database sees it, then keep it in the map so
        // setFeatureDatabase(), clear() and dispose() reach it.
        result = createCollection(coll_name);
        setupCollection(result);

        if (database != null)
          database.addFeatureCollection(result);
        collections.put(coll_name, result);
      }
    }
    return result;
  }


  public FeatureCollection getFeatureCollection()
  throws Exception
  {
    // The default collection is keyed by the loader name.
    return (export_collection != null) ? export_collection : getCreateCollection(name);
  }


  /** Setup the collection after it has been created by this loader. */
  protected void setupCollection(FeatureCollection collection)
  {
    collection.setThemeVariation(theme_variation);
    collection.setVisibleInterval(min_ppu, max_ppu);

    // The loader's own type model wins over the database's; with neither, the collection keeps
    // whatever model it had.
    if (type_model != null)
      collection.setFeatureTypeModel(type_model);
    else
    {
      if (database != null)
        collection.setFeatureTypeModel(database.getTypeModel());
    }
    if (editable)
      collection.setEditGrants(EditGrantVector.GRANT_ALL);
  }

  public String getName()
  { return name; }
  public void setName(String newName)
  {
    name = newName;
  }

  /** Return the number of features which are loaded into memory right now. */
  public synchronized int getSize()
  {
    int size = 0;
    for (Enumeration collEnum = collections.elements(); collEnum.hasMoreElements();)
    {
      FeatureCollection collection = (FeatureCollection)collEnum.nextElement();
      size += collection.getSize();
    }
    return size;
  }

  /** Return the bounding box that should be used initially. */
  public void getInitialBoundingBox(BoundingBox bb)
  {
    // The result of getBoundingBox() is ignored, so bb may be left as the caller passed it.
    if (init_bb != null)
      bb.setTo(init_bb);
    else
      getBoundingBox(bb);
  }

  /** Load data from the source.
    *
    * @param block The request block.
    */
  abstract public void load(FeatureLoadBlock block)
  throws Exception;

  /** Handle a request to load data from the source.
    *
    * @param block The request block.
    * @param listener The listener to the request event that changes its state.
    */
  abstract public void requestLoading(FeatureLoadBlock block,
                                      RequestListener listener);

  /** Abort ongoing request. */
  abstract public void abortRequests(FeatureLoadBlock block);

  /** Same as abortRequest, but for all.
   */
  abstract public void abortAllRequests();

  /** Return the bounding box of all data. Return false if not set. */
  abstract public boolean getBoundingBox(BoundingBox bb);

  /**
   * The database is only consulted when editable is true, and must be set then.
   */
  protected boolean isEditable()
  { return editable && database.isEditable(); }

  /**
   * Modifications count only for an editable loader.
   */
  protected boolean isModified()
  { return editable && modified; }

  public void setThemeVariation(int variation)
  { theme_variation = variation; }


  /** Return the currently loading status. */
  abstract public void getLoadStatus(LoadStatus status);


  /** Set the feature database.
    * The collections of this loader are removed from the old database and added to the new one.
    */
  public void setFeatureDatabase(FeatureDatabase database)
  throws Exception
  {
    // Collections are removed by name from the old database before switching; the loader's own map
    // is left unchanged.
    if (this.database != null)
    {
      for (Enumeration collection_enum = collections.elements(); collection_enum.hasMoreElements();)
      {
        FeatureCollection collection = (FeatureCollection)collection_enum.nextElement();
        this.database.removeFeatureCollection(collection.getName());
      }
    }
    this.database = database;
    if (this.database != null)
    {
      for (Enumeration collection_enum = collections.elements(); collection_enum.hasMoreElements();)
      {
        FeatureCollection collection = (FeatureCollection)collection_enum.nextElement();
        this.database.addFeatureCollection(collection);
      }
    }
  }


  /** Load all features into the given feature collection.
    */
  public boolean exportFeatures(FeatureCollection collection)
  {
    boolean result;
    // When export is not possible the current export collection is left as it was.
    if (export_possible)
    {
      export_collection = collection;
      result = true;
    }
    else
      result = false;
    return result;
  }


  /** Clear the currently loaded feature database.
    */
  public void clear()
  {
    // A fresh table keeps tiled requests enabled but forgets every loaded tile, so all tiles are
    // requested again.
    if (request_filters != null)
      request_filters = new OOHashtable();

    for (Enumeration collection_enum = collections.elements(); collection_enum.hasMoreElements();)
    {
      FeatureCollection collection = (FeatureCollection)collection_enum.nextElement();
      collection.clear();
    }
  }


  /** Clear the currently loaded feature database until the given selectors.
    */
  public void clearUpTo(FeatureSelector[] argSelectors)
  {
    FeatureSelector[] selectors = argSelectors;

    // Each selector is handed to the tile stack of its type, which may return an adjusted selector
    // for the collections. Types without a stack pass their selector unchanged. The new table
    // holds only stacks named by the selectors, so stacks of all other types are dropped.
    if (request_filters != null)
    {
      OOHashtable newRequestFilters = new OOHashtable();
      FeatureSelector[] newSelectors = new FeatureSelector[selectors.length];
      for (int i = 0; i < selectors.length; i++)
      {
        FeatureSelector selector = selectors[i];
        TileStack tile_stack = (TileStack)request_filters.get(selector.type_pattern);
        if (tile_stack != null)
        {
          newSelectors[i] = tile_stack.clearUpTo(selector);
          newRequestFilters.put(selector.type_pattern, tile_stack);
        }
        else
        {
          newSelectors[i] = selector;
        }
      }
      selectors = newSelectors;
      request_filters = newRequestFilters;
    }

    for (Enumeration collection_enum = collections.elements(); collection_enum.hasMoreElements();)
    {
      FeatureCollection collection = (FeatureCollection)collection_enum.nextElement();
      collection.clearUpTo(selectors);
    }
  }


  /** Add a feature. The default implementation only marks the loader as modified. */
  public void editAddFeature(Feature feature)
  throws Exception
  {
    modified = true;
  }

  /** Update a feature. The default implementation only marks the loader as modified. */
  public void editUpdateFeature(Feature feature)
  throws Exception
  {
    modified = true;
  }


  /** Remove a feature.
    */
  public void editRemoveFeature(Feature feature)
  throws Exception
  {
    modified = true;
  }


  public Feature editNewFeature(FeatureDescription description)
  throws Exception
  {
    return null;
  }


  /** Try to save all editing results to disk. */
  public void editSave()
  throws Exception
  { }


  /** Releases all map datesets in map-based feature loaders. Default implementation does nothing. */
  public void unloadMaps()
  { }


  /** Release all used resources. The loader will not be used afterwards. */
  public void dispose()
  {
    // Collections are removed from the database before the reference is dropped.
    if (database != null && collections != null)
    {
      for (Enumeration collection_enum = collections.elements(); collection_enum.hasMoreElements();)
      {
        FeatureCollection collection = (FeatureCollection)collection_enum.nextElement();
        database.removeFeatureCollection(collection.getName());
      }
    }
    database = null;
    if (collections != null)
      collections.clear();
    if (listeners != null)
      listeners.clear();
    if (request_filters != null)
    {
      request_filters.clear();
      request_filters = null;
    }
    if (export_collection != null)
    {
      // The export collection is emptied but stays set, so getCollection() keeps returning it.
      export_collection.clear();
      export_collection.clear();
    }
  }


  public void addFeatureLoaderListener(FeatureLoaderListener listener)
  {
    // Registering the same listener twice has no effect.
    if (listeners.indexOf(listener) < 0)
      listeners.addElement(listener);
  }

  public void removeFeatureLoaderListener(FeatureLoaderListener listener)
  { listeners.removeElement(listener); }

  protected void fireFeatureLoaderEvent(FeatureLoaderEvent event)
  {
    // Overwrites any loader set by the caller.
    event.loader = this;
    for (int i=0; i < listeners.size(); i++)
      ((FeatureLoaderListener)listeners.elementAt(i)).handleFeatureLoaderEvent(event);
  }


  /** Check request for validity and filter out already loaded tiles. */
  protected FeatureLoadBlock filterRequests(FeatureLoadBlock block)
  {
    FeatureLoadBlock result;
    // A null result means there is nothing to load. Blocks asking for object ids skip the region,
    // scale, type and tile checks.
    if (!enable_loading)
      result = null;
    else
    if (block.object_ids != null)
      result = block;
    else
    {
      BoundingBox bb = new BoundingBox();
      // The region is checked only when the loader knows its bounds.
      if (getBoundingBox(bb)  &&  !block.region.intersects(bb))
        result = null;
      else
      {
        // The block is dropped only when its scale range lies entirely outside [min_ppu, max_ppu];
        // touching bounds still pass.
        if (block.max_ppu < min_ppu || block.min_ppu > max_ppu)
          result = null;
        else
        {
          FeatureLoadRequest[] requests = block.requests;
          FeatureLoadRequest[] filtered_requests = new FeatureLoadRequest[requests.length];
          boolean request_modified = false;
          int valid_num = 0;
          for (int i=0; i < requests.length; i++)
          {
            FeatureLoadRequest org_request = requests[i];
            FeatureLoadRequest filtered_request = filterRequest(org_request);
            if (filtered_request != null)
            {
              valid_num++;
              if (filtered_request != org_request)
                request_modified = true;
            }
            filtered_requests[i] = filtered_request;
          }

          // Example: three requests with the second filtered out give a new block holding the
          // first and third. When no request was dropped or replaced, the original block instance
          // is returned.
          if (valid_num == 0)
            result = null;
          else
          {
            if (valid_num != requests.length)
            {
              FeatureLoadRequest[] new_requests = new FeatureLoadRequest[valid_num];
              for (int i=0, c=0; i < requests.length; i++)
                if (filtered_requests[i] != null)
                  new_requests[c++] = filtered_requests[i];
              result = new FeatureLoadBlock(new_requests);
            }
            else
            if (request_modified)
              result = new FeatureLoadBlock(filtered_requests);
            else
              result = block;
          }
        }
      }
    }
    return result;
  }


  protected TileStack getTileStack(String type)
  {
    // Creates the filter table when absent, which turns tile filtering on.
    if (request_filters == null)
      request_filters = new OOHashtable();
    TileStack tile_stack = (TileStack)request_filters.get(type);
    if (tile_stack == null)
    {
      tile_stack = new TileStack();
      request_filters.put(type, tile_stack);
    }
    return tile_stack;
  }


  protected FeatureLoadRequest filterRequest(FeatureLoadRequest request)
  {
    FeatureLoadRequest result;
    // A request is checked by its single scale value, inclusive at both ends, and by its type.
    if (request.pixel_per_unit >= min_ppu && request.pixel_per_unit <= max_ppu && isValidType(request.type_pattern))
    {
      result = request;
      if (request_filters != null)
      {
        // A null type pattern shares the tile stack stored under "".
        TileStack tile_stack = getTileStack((request.type_pattern != null) ? request.type_pattern : "");
        result = tile_stack.filterRequest(request);
      }
    }
    else
     result = null;
    return result;
  }


  /** Register all successfully loaded objects as loaded to avoid later reloading of the same objects. */
  protected void registerLoadedTiles(FeatureLoadBlock block)
  {
    // Does nothing while tiled requests are disabled.
    if (request_filters != null && block != null)
    {
      FeatureLoadRequest[] requests = block.requests;
      for (int i=0; i < requests.length; i++)
        registerLoadedTiles(requests[i]);
    }
  }

  protected void registerLoadedTiles(FeatureLoadRequest request)
  {
    if (request.pixel_per_unit >= min_ppu && request.pixel_per_unit <= max_ppu && isValidType(request.type_pattern))
    {
      TileStack tile_stack = getTileStack((request.type_pattern != null) ? request.type_pattern : "");
      tile_stack.addFinishedRequest(request);
    }
  }

  protected boolean isValidType(String type)
  {
    // A null type is always accepted. Includes take precedence: when set, excludes are ignored and
    // an empty include list rejects every type.
    if (type != null)
    {
      if (included_matcher != null)
      {
        for (int i=0; i < included_matcher.length; i++)
          if (included_matcher[i].matches(type))  // can be optimized with a sorted list
            return true;
        return false;
      }
      else
      if (excluded_matcher != null)
      {
        for (int i=0; i < excluded_matcher.length; i++)
          if (excluded_matcher[i].matches(type))  // can be optimized with a sorted list
            return false;
      }
    }
    return true;
  }


}

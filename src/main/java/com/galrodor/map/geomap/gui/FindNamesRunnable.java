/*
 * Runs a name search described by a NameTask and hands the found names to a listener through the
 * map component's asyncExec. run pulls names from the feature database's enumeration until it
 * reports no more or task.maxNames have been read. If an exception is thrown, the listener gets
 * null instead.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

class FindNamesRunnable implements Runnable
{
  private MapComponent mapComponent;
  private NameTask task;
  private OnNamesListener listener;
  
  public
  FindNamesRunnable(MapComponent mapComponent, NameTask task, OnNamesListener listener)
  {
    this.mapComponent = mapComponent;
    this.task = task;
    this.listener = listener;
  }
  
  class OnNamesRunnable implements Runnable
  {
    OnNamesListener listener;
    Name[] result;
    
    public
    OnNamesRunnable(OnNamesListener listener, Name[] result)
    {
      this.listener = listener;
      this.result = result;
    }
    
    public void
    run()
    {
      listener.onNames(result);
    }
  }

  @Override
  public void
  run()
  {
    try
    {
      FeatureDatabase fdb = mapComponent.getFeatureDatabase();
      NameEnumeration name_enum = fdb.getNameElements(task);
      int i;
      ObjectBuffer rset = new ObjectBuffer();
      for(i=0;i<task.maxNames;i++)
      {
        // A fresh Name each step, because every filled one is kept in the buffer.
        Name name = new Name();
        if(name_enum.nextName(name))
          rset.addObject(name);
        else
          break;
      }
      // With maxNames of zero or an empty enumeration the listener gets an empty array, not null.
      Name[] result = new Name[rset.size];
      for(i=0;i<rset.size;i++)
        result[i] = (Name)rset.obj[i];
      mapComponent.asyncExec(new OnNamesRunnable(listener, result));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      mapComponent.asyncExec(new OnNamesRunnable(listener, null));
    }
  }

}

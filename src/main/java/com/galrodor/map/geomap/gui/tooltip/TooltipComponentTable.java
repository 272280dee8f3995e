/*
 * Stores name and value pairs at construction and lays them out at render time. It measures both
 * columns with the engine, then clamps the whole table into the bounds before drawing.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;

/**
 * A two-column table above the point: names in the factory's type font and colour, values in its
 * value font and colour, on its fill colour with its border colour. entries alternate name and
 * value (null shows as empty); without entries the table says
 * FeatureTooltipFactoryTable.NO_ENTRIES_STRING.
 */
public class TooltipComponentTable extends TooltipComponentBase
{
  protected FeatureTooltipFactoryTable factory;
  protected String[] entries;

  public TooltipComponentTable(FeatureTooltipFactoryTable factory, String[] entries)
  {
    this.factory = factory;
    // Fewer than two entries become one placeholder row; otherwise the given array is kept as is,
    // so the null replacement below changes the caller's array.
    this.entries = entries.length >= 2 ? entries
                   : new String[] { FeatureTooltipFactoryTable.NO_ENTRIES_STRING, "" };
    for (int i = 0; i < this.entries.length; i++)
      if (this.entries[i] == null)
        this.entries[i] = "";
  }

  public void render(RenderContext context, RenderEngine engine, double x, double y)
  {
    // Integer division: five entries give two rows.
    int rows = entries.length / 2;
    double margin = factory.margin;

    // Values are measured first; the type font then stays set for measuring and drawing the names,
    // and the value font is set again before the values are drawn.
    engine.setFont(factory.value_font);
    double value_ascent = engine.getFontAscent();
    double value_height = value_ascent + engine.getFontDescent();
    double value_width = 0;
    for (int i = 0; i < rows; i++)
      value_width = Math.max(value_width, engine.getFontWidth(entries[2*i+1]));

    engine.setFont(factory.type_font);
    double type_ascent = engine.getFontAscent();
    double row_height = Math.max(value_height, type_ascent + engine.getFontDescent());
    double type_width = 0;
    for (int i = 0; i < rows; i++)
      type_width = Math.max(type_width, engine.getFontWidth(entries[2*i]));

    // Three margins: left, between the columns and right. Example: names 50, values 80 and margin
    // 4 give width 142; three rows of height 15 give height 53.
    double width = type_width + value_width + 3*margin;
    double height = rows*row_height + 2*margin;
    DoublePoint pos = adjustPosition(x, y - height, width, height);

    if (factory.fill_color != null)
    {
      engine.setColor(factory.fill_color);
      engine.renderFilledRectangle(pos.x, pos.y, width, height);
    }
    if (factory.border_color != null)
    {
      engine.setColor(factory.border_color);
      engine.renderRectangle(pos.x, pos.y, width, height);
    }

    engine.setColor(factory.type_color);
    // Each column uses its own font's ascent, so names and values share the row top rather than a
    // baseline.
    for (int i = 0; i < rows; i++)
      engine.renderString(entries[2*i], pos.x + margin, pos.y + margin + i*row_height + type_ascent);

    engine.setFont(factory.value_font);
    engine.setColor(factory.value_color);
    for (int i = 0; i < rows; i++)
      engine.renderString(entries[2*i+1], pos.x + type_width + 2*margin,
                          pos.y + margin + i*row_height + value_ascent);
  }
}

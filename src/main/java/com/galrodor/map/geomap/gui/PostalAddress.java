/*
 * Holds the parts of an address as public strings and joins the known ones into one line.
 */
package com.galrodor.map.geomap.gui;

/**
 * The parts of an address found for a place; a part that is not known is null.
 */
public class PostalAddress
{
  public String country;
  public String state;
  public String county;
  public String district;
  public String township;
  public String city;
  public String zipcode;
  public String road;
  public String road_number;
  public String housenumber;
  public String crossing_road;

  /**
   * The known parts, from road to country, separated by ", ".
   */
  public String toString()
  {
    // Ordered from the most local part to the widest: road, road number, house number, crossing
    // road, zip code, city, and on to country.
    String[] parts = { road, road_number, housenumber, crossing_road, zipcode, city, district,
                       township, county, state, country };
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < parts.length; i++)
    {
      if (parts[i] != null)
      {
        // The separator goes only between parts: road "A", housenumber "5" and city "B" give "A,
        // 5, B", and all null gives an empty string.
        if (result.length() > 0)
          result.append(", ");
        result.append(parts[i]);
      }
    }
    return result.toString();
  }
}

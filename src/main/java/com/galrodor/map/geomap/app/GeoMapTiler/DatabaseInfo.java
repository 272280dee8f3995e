/*
 * Plain holder whose public fields start as null and are assigned by its users; nothing here opens
 * or closes the connection.
 */
package com.galrodor.map.geomap.app.GeoMapTiler;

import java.sql.Connection;
import java.sql.PreparedStatement;

/** An output tile database of GeoMapTiler: its connection and the insert statement, made on first use. */
public class DatabaseInfo {
	public Connection connection = null;
	public PreparedStatement tile_insert_statement = null;
}

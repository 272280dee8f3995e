/*
 * Reads a CSV text from a stream record by record and checks every field, including fields with
 * backslash-escaped quotes, quoted spaces and empty or trailing fields, and the end of input.
 */
package com.galrodor.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class CSVReaderTest {

  private static String[] fields(CSVReader reader) throws Exception {
    // nextRecord returns the record's field count and -1 at the end, so this is called only while
    // records remain.
    String[] result = new String[reader.nextRecord()];
    for(int i = 0; i<result.length; i++)
      result[i] = reader.getData(i);
    return result;
  }

  @Test
  public void readsQuotedAndUnquotedFields() throws Exception {
    // the data of junit/CaseCSV: backslash-escaped quotes, empty and trailing fields
    String content = "1,2,3,4,\"\\\"5\\\"\",\"-\\\"6\\\"-\"\n,,,\"5\",\" 6 \",7\n,,,\"offroad\",,0.1,,";
    // The text is encoded as UTF-8 bytes because the reader takes a stream.
    CSVReader reader = new CSVReader(new ByteArrayInputStream(content.getBytes("UTF-8")), false);
    assertArrayEquals(new String[] { "1", "2", "3", "4", "\"5\"", "-\"6\"-" }, fields(reader));
    assertArrayEquals(new String[] { "", "", "", "5", " 6 ", "7" }, fields(reader));
    // The two trailing commas each add an empty field, which makes eight fields.
    assertArrayEquals(new String[] { "", "", "", "offroad", "", "0.1", "", "" }, fields(reader));
    assertEquals(-1, reader.nextRecord());
  }
}

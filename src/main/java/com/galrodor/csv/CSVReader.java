package com.galrodor.csv;

import com.galrodor.sdf.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class provides the data of a CSV (Comma-Separated-Values) file.
 * The fields can be comma-separated or be enclosed between double quotes.
 *
 */
public class CSVReader
{
  String [] header = null;
  String [] curData = new String [16];
  int curDataSize = 0;

  BufferedReader reader = null;
  private int lineNumber = 0;
  private char delimiter = ',';
  
  /**
   * Input is decoded as UTF-8 whatever the platform default is. With with_header the first line is
   * consumed here, so the first nextRecord call returns the second line.
   */
  public CSVReader (InputStream in, boolean with_header) throws IOException
  {
    reader = new BufferedReader (new InputStreamReader(in,"UTF-8"),1024);
    if (with_header)
    {
      readHeader();
    }
  }
  
  /**
   * Constructs a <code>CSVReader</code> instance that reads the supplied file. 
   * 
   * @param filename - the name of the file to read
   * @param with_header - true if the first line of the file contains a header
   * @throws IOException
   */
  public CSVReader (String filename, boolean with_header) throws IOException
  {
    this(new File(filename),with_header);
  }
  
  /**
   * Constructs a <code>CSVReader</code> instance that reads the supplied file. 
   *
   * @param file - the file to read
   * @param with_header - true if the first line of the file contains a header
   * @throws IOException
   */
  public CSVReader (File file, boolean with_header) throws IOException
  {
    this(new FileInputStream(file),with_header);
  }
  
  /**
   * Reads and parses the next record.
   * The parsed fields are returned as strings and can be retrieved
   * with the methods {@link #getData(int) getData()}.
   *
   * @return the number of fields in the current record
   *         or -1 if the end of the file was reached.
   * @throws IOException
   */
  public int nextRecord() throws IOException
  {
    // Resetting the count reuses the same array. Slots beyond curDataSize still hold fields of
    // earlier records, which is why getData checks the size.
    curDataSize = 0;
    // Counts every call, the header line included, so after the header and the first record this
    // is 2.
    lineNumber++;
    
    String lineStr = reader.readLine();
    if (lineStr != null)
    {
      char [] line = lineStr.toCharArray();
      
      int pos = 0, size = line.length;
      // Using <= lets a trailing delimiter produce a final empty field: "a,b," gives three fields,
      // and an empty line gives one empty field.
      while (pos <= size)
      {
        String value;
        if (pos == size)
        {
          value = "";
          pos++;
        }
        else if (line[pos] == '"')
        {
          // A quote preceded by a backslash does not end the field; such pairs become plain quotes
          // below.
          int epos = pos+1;
          boolean replace = false;
          while (epos < size)
          {
            if (line[epos] == '"')
            {
              if (line[epos-1] != '\\')
              {
                break;
              }
              replace = true;
            }
            epos++;
          }
          value = new String(line,pos+1,epos-pos-1);
          if (replace)
          {
            value = StringUtil.replace(value,"\\\"","\"");
          }
          // Skips the closing quote and the one character after it, which is taken as the
          // delimiter, so "x,y",z yields the fields x,y and z.
          pos = epos+2;
        }
        else
        {
          int epos = pos;
          while (epos < size && line[epos] != delimiter)
          {
            epos++;
          }
          value = new String(line,pos,epos-pos);
          pos = epos + 1;
        }
        
        // Doubles the buffer when it is full (16, 32, 64 slots), copying only the filled fields.
        if (curDataSize == curData.length)
        {
          String [] new_data = new String [curData.length * 2];
          System.arraycopy(curData, 0, new_data, 0, curDataSize);
          curData = new_data;
        }
        curData [curDataSize++] = value;
      }
      
      // Once a header exists, every record must have exactly as many fields as the header.
      if (header != null && curDataSize != header.length)
      {
        throw new IOException ("Format error in line "+lineNumber+": different number of columns (header="
                              +header.length+", data="+curDataSize+")");
      }
      
      return curDataSize;
    }
    else
    {
      return -1;
    }
  }
  
  /**
   * Sets the specified array of strings as the header of the CSV file.
   * 
   * @param header the header to be set
   */
  public void setHeader (String [] header)
  {
    this.header = header;
  }
  
  /**
   * Sets the delimiter between the columns.
   *
   * @param delimiter the delimiter to be set
   */
  public void setDelimiter (char delimiter)
  {
    this.delimiter = delimiter;
  }
  
  /**
   * Reads the next line of the CSV file as the header.
   * Needed if the parameter <code>with_header</code> was <code>false</code>
   * when calling the constructor.
   */
  public void readHeader() throws IOException
  {
    int size = nextRecord ();
    if (size < 0)
    {
      throw new IOException ("Format error in line "+lineNumber+": end of file reached, no header found");
    }
    // Fields are copied because curData is overwritten by the next record.
    header = new String [size];
    for (int i = 0; i < size; i++)
    {
      header[i] = curData [i];
    }
  }
  
  /**
   * This method must be called after using the <code>CSVReader</code>
   * to free all the allocated resources. 
   */
  public void close() throws IOException
  {
    reader.close();
  }
  
  /**
   * Gets the current line number in the CSV file being processed.
   * Can be used to determine which line an error occurred in on the input side.
   */
  public int getLineNumber()
  {
    return lineNumber;
  }
  
  /**
   * Returns the header of the CSV file.
   */
  public String [] getHeader()
  {
    return header;
  }
  
  /**
   * Returns the index of the header with the supplied name.
   * 
   * @param name the name of the header to be searched
   * @return the index of the header or -1 if the name was not found
   */
  public int getHeaderIndex(String name)
  {
    for (int i = 0; i < header.length; i++)
    {
      if (header[i].equals(name))
      {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Returns the size of the current data.
   */
  public int getDataSize()
  {
    return curDataSize;
  }
  
  /**
   * Returns the data of the specified index.
   * 
   * @param index the index of the data to be returned
   * @return the data or null if the data could not be found
   */
  public String getData (int index)
  {
    return index < curDataSize ? curData [index] : null;
  }
  
  /**
   * Returns the data of the specified header.
   * 
   * @param name the specified header
   * @return the data or null if the header was not found
   */
  public String getData (String name)
  {
    for (int i = 0; i < header.length; i++)
    {
      if (header[i].equals(name))
      {
        return i < curDataSize ? curData [i] : null;
      }
    }
    return null;
  }
}

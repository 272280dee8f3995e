/*
 * Reads bytes from a file opened read-only with RandomAccessFile, offering positioned reads, seek,
 * position and length as ints. read keeps pulling until the requested count is filled or the file
 * ends. size and tell return -1 when the underlying call throws, and dispose closes the file for
 * good.
 */
package com.galrodor.map.geomap.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataReader extends DataReader
{

	File           file   = null;
	RandomAccessFile rafile = null;

	public FileDataReader(File file) throws FileNotFoundException
	{
		this.file = file;
		rafile = new RandomAccessFile(file,"r");
	}

	public FileDataReader(String name) throws FileNotFoundException
	{
		file = new File(name);
		rafile = new RandomAccessFile(file,"r");
	}

	public File getFile()
	{
		return file;
	}

	public int read(byte[] buffer,int offset,int num) throws Exception
	{
		int bytes_read = 0 ;

		// RandomAccessFile.read may return fewer bytes than asked, so this loops. A result smaller
		// than num therefore means the end of the file was reached.
		while(bytes_read < num){

			int rnum = rafile.read(buffer,offset+bytes_read,num-bytes_read);
			if(rnum < 0) break;
			bytes_read += rnum;

		}
		return bytes_read;
	}

	public void seek(int pos) throws Exception
	{
		rafile.seek(pos);
	}

	public int size()
	{
		// -1 is returned when the length cannot be read.
		int size = -1;
		try{
			size = (int)rafile.length();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		return size;
	}

	public int tell()
	{
		int size = -1;
		try{
			size = (int)rafile.getFilePointer();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		return size;
	}

	public void dispose()
	{
		try{
			rafile.close();
			// The handle is nulled after closing, so the reader cannot be used after dispose.
			rafile = null;
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}

}

/*
 * Checks the little-endian DataBuffer and NumberCompressorV2's variable-length codes by writing
 * values to a buffer, saving it through FileTools to a temporary file, and reading it back with
 * FileDataReader, BitReader or FileTools. Every read sequence repeats its write sequence in the
 * same order, since the shown encodings carry no tags telling a reader what comes next. The
 * byte-level test pins the exact layout, so any change to the encoding fails there first.
 */
package com.galrodor.map.geomap.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.io.BitReader;
import com.galrodor.map.geomap.util.io.FileDataReader;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import org.junit.Test;

public class DataEncodingTest {

  /**
   * Writes the buffer to a new temp file that is deleted when the JVM exits, and closes the handle
   * so the readers below can open the file on their own.
   */
  private static File writeTemp(DataBuffer buffer) throws Exception {
    File file = File.createTempFile("dataenc", ".bin");
    file.deleteOnExit();
    RandomAccessFile raf = new RandomAccessFile(file, "rw");
    FileTools.writeToFile(buffer, raf);
    raf.close();
    return file;
  }

  @Test
  public void compressedValuesRoundTripThroughFile() throws Exception {
    // a small first capacity makes the buffer grow while writing
    DataBuffer out = new DataBuffer(4);
    // In the seven-bit code, 0 and 127 take one byte each, 128 and 300 take two, and
    // Integer.MAX_VALUE and -1 take five; -1 still reads back as int -1.
    int[] uints = { 0, 127, 128, 300, Integer.MAX_VALUE, -1 };
    for (int v : uints) NumberCompressorV2.writeCompressedUInt(out, v);
    long[] slongs = { 0, -1, 1, -12500000L, Long.MIN_VALUE, Long.MAX_VALUE };
    for (long v : slongs) NumberCompressorV2.writeCompressedSLong(out, v);
    NumberCompressorV2.writeCompressedULong(out, 1L << 40);
    NumberCompressorV2.writeCompressedSInt(out, Integer.MIN_VALUE);
    NumberCompressorV2.writeCompressedString(out, "Straße #1");
    NumberCompressorV2.writeCompressedString(out, "");
    out.writeInt(-2);
    out.writeDouble(-0.000001);
    out.writeByte(13);
    out.writeBytes(new byte[] { 0, 0, 0x27, 0x0A }, 0, 4);
    int size = out.getSize();

    FileDataReader reader = new FileDataReader(writeTemp(out));
    DataBuffer in = new DataBuffer();
    // Asking for ten bytes more than the file holds shows that the read stops at end of file: size
    // ends equal to what was written, not size + 10.
    in.readFromDataReader(reader, size + 10);
    assertEquals(size, in.size);
    for (int v : uints) assertEquals(v, NumberCompressorV2.readCompressedUInt(in));
    for (long v : slongs) assertEquals(v, NumberCompressorV2.readCompressedSLong(in));
    assertEquals(1L << 40, NumberCompressorV2.readCompressedULong(in));
    assertEquals(Integer.MIN_VALUE, NumberCompressorV2.readCompressedSInt(in));
    assertEquals("Straße #1", NumberCompressorV2.readCompressedString(in));
    assertEquals("", NumberCompressorV2.readCompressedString(in));
    assertEquals(-2, in.readInt());
    assertEquals(-0.000001, in.readDouble(), 0.0);
    assertEquals(13, in.readByte());
    // readIntBE takes 00 00 27 0A most significant byte first, giving 0x270A, while readInt above
    // used writeInt's little-endian order.
    assertEquals(0x270A, in.readIntBE());
    // Position equal to size proves that each read consumed exactly the bytes its write produced.
    assertEquals(size, in.position);

    // the reader form reads at the file position: 300 is the fourth value
    reader.seek(1 + 1 + 2);
    assertEquals(300, NumberCompressorV2.readCompressedUInt(reader));
    // Offset 4 is 0 and 127 at one byte each plus 128 at two (0x80 0x01); 300 takes two more
    // bytes, so the position ends at 6.
    assertEquals(4 + 2, reader.tell());
    reader.dispose();
  }

  @Test
  public void encodingIsSevenBitGroupsLowFirst() {
    // the SMD byte layout: a stored -1 takes five bytes and reads back as int -1
    DataBuffer out = new DataBuffer();
    NumberCompressorV2.writeCompressedUInt(out, 300);
    NumberCompressorV2.writeCompressedUInt(out, -1);
    NumberCompressorV2.writeCompressedSLong(out, -1);
    NumberCompressorV2.writeCompressedString(out, "ab");
    // 300 is 0x12C: its low seven bits 0x2C plus the continuation bit give 0xAC, and the remaining
    // 2 gives 0x02; -1 as uint is four 0xFF then 0x0F for the top four bits; signed -1 is the
    // single byte 0x01; a string is its length (2) followed by its bytes.
    assertArrayEquals(new byte[] { (byte) 0xAC, 0x02, -1, -1, -1, -1, 0x0F, 0x01, 0x02, 'a', 'b' },
        Arrays.copyOf(out.data, out.size));
  }

  @Test
  public void fileToolsReadReplacesAndAppendExtends() throws Exception {
    DataBuffer out = new DataBuffer();
    for (int i = 0; i < 8; i++) out.writeByte(i);
    RandomAccessFile raf = new RandomAccessFile(writeTemp(out), "r");
    DataBuffer buffer = new DataBuffer();
    // readFromFile replaces the buffer contents with the file's next 3 bytes and resets position
    // to 0; readByte then moves it to 1.
    FileTools.readFromFile(buffer, raf, 3);
    buffer.readByte();
    // appendFromFile adds the next 2 bytes after the existing data and keeps position at 1, so
    // unread bytes are not lost.
    FileTools.appendFromFile(buffer, raf, 2);
    assertEquals(1, buffer.position);
    assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, Arrays.copyOf(buffer.data, buffer.size));
    // The file pointer carries over between calls, so this read gets bytes 5 and 6, which
    // readShort combines little-endian into 0x0605.
    FileTools.readFromFile(buffer, raf, 2);
    assertEquals(0, buffer.position);
    assertEquals(0x0605, buffer.readShort());
    raf.close();
  }

  @Test
  public void bitReaderReadsMostSignificantBitFirst() throws Exception {
    DataBuffer out = new DataBuffer();
    out.writeInt(0x5634ABCD); // bytes CD AB 34 56
    out.writeByte(2);
    out.writeBytes("hi".getBytes("UTF-8"), 0, 2);
    BitReader reader = new BitReader(new FileDataReader(writeTemp(out)));
    // BitReader takes each byte from its high bit down, so the first four bits of 0xCD are 0xC.
    assertEquals(0xC, reader.readIntBits(4));
    assertEquals(0xDAB, reader.readIntBits(12)); // crosses a byte boundary
    reader.seekBit(0);
    // After seekBit(0), 32 bits come out in file byte order, CD AB 34 56, not as the little-endian
    // int that was written.
    assertEquals(0xCDAB3456, reader.readIntBits(32));
    assertEquals("hi", reader.readSmallString());
    // readSmallString consumed a length byte (2) and two chars, leaving the reader at byte 7,
    // which is bit 56.
    assertEquals(56, reader.tellBit());
  }
}

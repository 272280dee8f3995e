/*
 * Feeds a small CSV text through CSVReader and prints each parsed field between > and <, without
 * assertions. The text has quoted fields, backslash-escaped quotes, empty fields and trailing
 * commas.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.csv.CSVReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import junit.framework.TestCase;

public class CaseCSV extends TestCase {

    public void testCSVReader() throws IOException {
        String content =
            "1,2,3,4,\"\\\"5\\\"\",\"-\\\"6\\\"-\"\n" +
            ",,,\"5\",\" 6 \",7\n" +
            ",,,\"offroad\",,0.1,,"
        ;
        CSVReader csvread = new CSVReader(new ByteArrayInputStream(content.getBytes()), false);
        System.out.println(content);
        // Reads until nextRecord returns a negative value.
        while (csvread.nextRecord() >= 0) {
            for (int i = 0; i < csvread.getDataSize(); i++) {
                System.out.print(">"+csvread.getData(i)+"< ");
            }
            System.out.println();
        }
    }

}

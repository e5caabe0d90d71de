/*
 * Reads a whole file into a String with the platform default charset, sizing the char buffer by
 * the file's byte count and returning only the characters actually decoded.
 */
package jec.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtil {

	public static String fileToString(String filePath) throws FileNotFoundException, IOException {
		File f = new File(filePath);
		FileInputStream istr = new FileInputStream(f);
		InputStreamReader irdr = new InputStreamReader(istr);

		int size = (int) f.length();
		char[] data = new char[size];
		// the byte length is an upper bound; read until full or end of stream
		int total = 0;
		int count;
		try {
			// read returns -1 at end of stream, which also ends the loop.
			while (total < size && (count = irdr.read(data, total, size - total)) > 0) {
				total += count;
			}
		} finally {
			irdr.close();
			istr.close();
		}
		return new String(data, 0, total);
	}

}

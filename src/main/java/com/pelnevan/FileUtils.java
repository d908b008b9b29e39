/*
 * Reads a whole text file into one string, joining lines with CRLF and dropping the final
 * terminator, so "a\nb\n" yields "a\r\nb". A missing file or any read error gives an empty string.
 */
package com.pelnevan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class FileUtils {

	public static String readTextFile(String strPath) {
		File f = new File(strPath);
		if (f.exists() == false) {
			return "";
		}
		String lineStr = "";
		StringBuffer fileBuffer = new StringBuffer("");
		String fileString = null;
		int lineCount = 1;
		try {
			if (strPath.length() > 0) {
				try (FileReader fr = new FileReader(strPath);
						BufferedReader br = new BufferedReader(fr)) {
				while ((lineStr = br.readLine()) != null) {
					if (lineCount > 1)
						fileBuffer.append("\r\n" + lineStr);
					else
						fileBuffer.append(lineStr);

					lineCount++;
				}
				fileString = fileBuffer.toString();
				return fileString;
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
}

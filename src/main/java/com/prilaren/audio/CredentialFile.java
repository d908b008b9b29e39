/*
 * Loads a whole file into the public data array in the constructor, sizing the array from
 * File.length and filling it with a single read call; an IOException prints the error and ends the
 * process.
 */
package com.prilaren.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CredentialFile {
	public byte[] data;

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return data.length;
	}

	public CredentialFile(String szFile) {
		File file = new File(szFile);
		data = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			in.read(data);
			in.close();

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e);
			System.exit(1);
		}
	}

}

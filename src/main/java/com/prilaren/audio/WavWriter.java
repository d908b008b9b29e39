package com.prilaren.audio;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a 44-byte PCM WAV header followed by raw sample bytes. The two size fields start as zero
 * and are filled in by finish(). DataOutputStream writes big-endian, but WAV fields are
 * little-endian, so every multi-byte header value is passed through reverseBytes.
 */
public class WavWriter {
	private DataOutputStream mOut = null;
	private FileOutputStream mFile = null;
	private int mDataLen = 0;
	
	public WavWriter(Context context, String file) throws FileNotFoundException{
		mFile = context.openFileOutput(file, Context.MODE_PRIVATE);
		mOut = new DataOutputStream(mFile);
	}
	
	/**
	 * Call once, after the last writeData(). Until then the RIFF and data sizes in the file stay
	 * zero.
	 */
	public void finish() throws IOException{
		patchSizes(mDataLen);
		mOut.flush();
		mOut.close();
		mFile.close();
	}
	
	public void writeHeader(int RecordingBit,int channel,int samplingrate) throws IOException{
		mFile.getChannel().position(0);							// Position file for header write.
																//                                                  ---------------> Position
        mOut.writeByte( 'R' );mOut.writeByte( 'I' );mOut.writeByte( 'F' );mOut.writeByte( 'F' ); // 4  bytes  RIFF - ASCII           (00-03) 
        mOut.writeInt( 0 );										// 4  bytes  Length - Integer      (04-07) 
        mOut.writeByte( 'W' );mOut.writeByte( 'A' );mOut.writeByte( 'V' );mOut.writeByte( 'E' ); // 4  bytes  WAVE - Char array      (08-11)
        mOut.writeByte( 'f' );mOut.writeByte( 'm' );mOut.writeByte( 't' );mOut.writeByte( ' ' ); // 4  bytes  "fmt " - Char array   (12-15)
        mOut.writeInt( Integer.reverseBytes(16) );				// 4  bytes  Fmt length - Integer  (16-19) 
        mOut.writeShort( Short.reverseBytes((short)1) );    		// 2  bytes  Options - Short       (20-21)		(1 = no compression)
        mOut.writeShort( Short.reverseBytes((short)channel) );  // 2  bytes  Mono = 1, Stereo = 2  (22-23)
        mOut.writeInt( Integer.reverseBytes(samplingrate) );		   // 4  bytes  Sample rate - Integer (24-27)
        // Byte rate is samplingrate*channel*RecordingBit/8. For example, 16000 Hz mono 16-bit
        // gives 32000 bytes per second.
        mOut.writeInt( Integer.reverseBytes(samplingrate*channel*RecordingBit/8) ); // 4  bytes  (Sample * Bitrate) - Integer  (28-31)
        mOut.writeShort( Short.reverseBytes((short)(channel*RecordingBit/8) )); // 2  bytes  Byte per sample -
																// Short
        mOut.writeShort( Short.reverseBytes((short)RecordingBit) );    // 2  bytes  Bit per sample -Short 
        
        mOut.writeByte( 'd' );mOut.writeByte( 'a' );mOut.writeByte( 't' );mOut.writeByte( 'a' ); // 4  bytes  "data" - Char array (36-39)
        mOut.writeInt( 0 );		// 4  bytes  Length - Integer (40-43)
        mOut.flush();
	}
	
	public void writeData(byte[] audio) throws IOException{
		// Sample data starts right after the 44-byte header. Seeking to 44 + mDataLen lets this
		// run even if writeHeader() moved the position.
		mFile.getChannel().position(44 + mDataLen);
		mOut.write(audio);
		mOut.flush();
		mDataLen += audio.length;
	}
	
	private void patchSizes(int pcmLen) throws IOException{
		mFile.getChannel().position(4);
		// The RIFF size excludes the 8 bytes of "RIFF" and the size field itself. For example,
		// 32000 PCM bytes give 44 + 32000 - 8 = 32036.
		mOut.writeInt( Integer.reverseBytes(44 + pcmLen - 8)); // 4  bytes  Length - Integer 
		mOut.flush();
		mFile.getChannel().position(40);
		mOut.writeInt( Integer.reverseBytes(pcmLen));   // 4  bytes  Length - Integer
		mOut.flush();
	}
}

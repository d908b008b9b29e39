/*
 * Copies an input stream to an output stream in 1024-byte chunks until end of stream.
 */
package tw.com.velrenia.app.purchase;

import java.io.InputStream;
import java.io.OutputStream;

// util
public class Utils {
	public static void CopyStream(InputStream is, OutputStream os) {
		try {
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];

			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				// read returns -1 at end of stream; any exception ends the copy without reaching
				// the caller, and neither stream is closed here.
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
        }
    }
}

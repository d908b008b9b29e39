/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package tw.com.velrenia.gps;

public class NmeaException extends Exception
{
	public NmeaException(String messag) {
		super(messag);
	}
}

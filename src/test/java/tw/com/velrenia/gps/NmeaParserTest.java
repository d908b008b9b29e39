package tw.com.velrenia.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NmeaParserTest {

	@Test
	public void ggaAndRmcSentencesGiveTheFix() {
		NmeaParser parser = new NmeaParser();
		GpsPosition p = parser.parse("$GPGGA,123519,2502.000,N,12130.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
		assertEquals(25.0333f, p.latitude, 1e-4);
		assertEquals(121.5f, p.longitude, 1e-4);
		assertEquals(545.4f, p.altitude, 1e-3);
		assertTrue(p.fixed);

		p = parser.parse("$GPRMC,123520,A,2230.000,S,01131.000,W,022.4,084.4,230394,003.1,W*6A");
		assertEquals(-22.5f, p.latitude, 1e-4);
		assertEquals(-11.5167f, p.longitude, 1e-4);
		assertEquals(22.4f, p.speed, 1e-3);
		assertEquals(84.4f, p.angle, 1e-3);
		assertTrue(p.locate);
	}

	@Test
	public void linesThatAreNoKnownSentenceLeaveThePositionAsItWas() {
		NmeaParser parser = new NmeaParser();
		parser.parse("$GPGGA,123519,2502.000,N,12130.000,E,0,08,0.9,545.4,M,46.9,M,,*47");
		GpsPosition p = parser.parse("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
		assertEquals(25.0333f, p.latitude, 1e-4);
		p = parser.parse("$GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74");
		assertEquals(121.5f, p.longitude, 1e-4);
		assertFalse(p.fixed);
	}
}

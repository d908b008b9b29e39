package tw.com.velrenia.nativeui.ppgclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Longitude and latitude to and from TWD97 TM2 zone 121 and the engine's map units (coordinate
 * entry and voice-command jobs). The TM2 figures are those of EPSG:3826 for the same points.
 */
public class CoordinateTranTest {

	private static javaSCoordinateTran tm2()
	{
		javaSCoordinateTran c = new javaSCoordinateTran();
		c.m_bTm2Grid = true;
		return c;
	}

	@Test
	public void degreesMinutesSecondsGiveTheirTm2Position() {
		javaSCoordinateTran c = tm2();
		// Taipei 101: 121 33' 52.08" E, 25 02' 02.27" N
		c.m_fLoDeg = 121; c.m_fLoMin = 33; c.m_fLoSec = 52.08;
		c.m_fLaDeg = 25; c.m_fLaMin = 2; c.m_fLaSec = 2.27;
		assertTrue(c.GetXY());
		assertEquals(306962.1854, c.m_fTm2X, 0.01);
		assertEquals(2769658.2098, c.m_fTm2Y, 0.01);

		// Kaohsiung, 2.7 degrees west of the zone's meridian
		c.m_fLoDeg = 120; c.m_fLoMin = 18; c.m_fLoSec = 5.17;
		c.m_fLaDeg = 22; c.m_fLaMin = 37; c.m_fLaSec = 38.2;
		assertTrue(c.GetXY());
		assertEquals(178192.2539, c.m_fTm2X, 0.01);
		assertEquals(2503179.8887, c.m_fTm2Y, 0.01);
	}

	@Test
	public void tm2PositionGivesDegreesMinutesSeconds() {
		javaSCoordinateTran c = tm2();
		c.m_fTm2X = 300470.4123;
		c.m_fTm2Y = 2765870.6337;
		assertTrue(c.GetLoLa());
		assertEquals(121, c.m_fLoDeg, 0);
		assertEquals(30, c.m_fLoMin, 0);
		assertEquals(0, c.m_fLoSec, 0.001);
		assertEquals(25, c.m_fLaDeg, 0);
		assertEquals(0, c.m_fLaMin, 0);
		assertEquals(0, c.m_fLaSec, 0.001);
	}

	@Test
	public void tm2RoundTripStaysWithinACentimetre() {
		javaSCoordinateTran c = tm2();
		c.m_fTm2X = 352345.67;
		c.m_fTm2Y = 2712345.89;
		assertTrue(c.GetLoLa());
		c.m_fTm2X = 0;
		c.m_fTm2Y = 0;
		assertTrue(c.GetXY());
		assertEquals(352345.67, c.m_fTm2X, 0.01);
		assertEquals(2712345.89, c.m_fTm2Y, 0.01);
	}

	@Test
	public void mapUnitsAreMillionthsOfADegreeAndKeepTheHemisphere() {
		javaSCoordinateTran c = new javaSCoordinateTran();
		c.initValues();
		c.m_fTm2X = 121564467;
		c.m_fTm2Y = 25033964;
		assertTrue(c.GetLoLa());
		assertEquals(121, c.m_fLoDeg, 0);
		assertEquals(33, c.m_fLoMin, 0);
		assertEquals(52.08, c.m_fLoSec, 0.01);
		assertEquals(25, c.m_fLaDeg, 0);
		assertEquals(2, c.m_fLaMin, 0);
		assertEquals(2.27, c.m_fLaSec, 0.01);
		assertTrue(c.GetXY());
		assertEquals(121564467, c.m_fTm2X, 0);
		assertEquals(25033964, c.m_fTm2Y, 0);

		// West and south: the sign rides on the degrees, even on a degree of -0.
		c.m_fLoDeg = -0.0; c.m_fLoMin = 30; c.m_fLoSec = 0;
		c.m_fLaDeg = -33; c.m_fLaMin = 52; c.m_fLaSec = 12;
		assertTrue(c.GetXY());
		assertEquals(-500000, c.m_fTm2X, 0);
		assertEquals(-33870000, c.m_fTm2Y, 0);
	}

	@Test
	public void sixtyMinutesIsRefusedAndNothingChanges() {
		javaSCoordinateTran c = new javaSCoordinateTran();
		c.m_fTm2X = 121500000;
		c.m_fTm2Y = 25000000;
		c.m_fLoDeg = 121; c.m_fLoMin = 60; c.m_fLoSec = 0;
		c.m_fLaDeg = 25; c.m_fLaMin = 0; c.m_fLaSec = 0;
		assertFalse(c.GetXY());
		assertEquals(121500000, c.m_fTm2X, 0);
		assertEquals(25000000, c.m_fTm2Y, 0);
	}
}

package tw.com.velrenia.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.velrenia.nativeui.ppgclass.javaSParkinginfo;

/** The real-time information feeds, each read by its own pull parser. */
@RunWith(RobolectricTestRunner.class)
public class FeedParsersTest {

	@Test
	public void cctvFeedGivesOneCameraPerElement() {
		List<clsCCTVList> cams = new xmlCCTVparserfoPullParser().parse(
				"<?xml version=\"1.0\"?><CCTVs>"
				+ "<CCTV Id=\"nfb-1\" RoadSection=\"N1 12K\" Longitude=\"121.5\" Latitude=\"25.03\" Url=\"http://cctv/1.jpg\" Status=\"0\"/>"
				+ "<CCTV Id=\"nfb-2\" RoadSection=\"N3 40K\" Format=\"mjpeg\"><Note>x</Note></CCTV></CCTVs>");
		assertEquals(2, cams.size());
		assertEquals("N1 12K", cams.get(0).strRoadSection);
		assertEquals("http://cctv/1.jpg", cams.get(0).strUrl);
		assertEquals("mjpeg", cams.get(1).strFormat);
		assertNull(cams.get(1).strLon);
	}

	@Test
	public void parkingFeedReadsEveryField() {
		List<javaSParkinginfo> parks = new xmlParkingInfoPullParser().parse(
				"<ParkInfos><ParkInfo><park_id>P7</park_id><parkname>City Hall</parkname><addr>1 Main Rd</addr>"
				+ "<totalvolume>300</totalvolume><parkspace>42</parkspace><charge>30/h</charge><city>Taipei</city>"
				+ "<region>Xinyi</region><wgs84px>121.56</wgs84px><wgs84py>25.04</wgs84py><dist>350</dist></ParkInfo>"
				+ "<ParkInfo><parkname>Unclosed</parkname></ParkInfos>");
		assertEquals(1, parks.size());
		javaSParkinginfo p = parks.get(0);
		assertEquals("City Hall", p.strParkName);
		assertEquals(300, p.nParkTotal);
		assertEquals(42, p.nParkSpace);
		assertEquals("121.56", p.strPntX);
		assertEquals("350", p.strDist);
	}

	@Test
	public void roadConditionFeedGivesOneRecordPerEvent() {
		List<clsRoadCondition> events = new xmlRoadConditionPullParser().parse(
				"<Events><Event><roadtype>highway</roadtype><describe>N1</describe><direction>south</direction>"
				+ "<location>12K</location><comment>accident</comment><updatetime>08:10</updatetime>"
				+ "<lon>121.5</lon><lat>25.0</lat></Event><Event><comment>roadworks</comment></Event></Events>");
		assertEquals(2, events.size());
		assertEquals("N1", events.get(0).strArea);
		assertEquals("accident", events.get(0).strComment);
		assertEquals("25.0", events.get(0).strPntY);
		assertEquals("roadworks", events.get(1).strComment);
	}
}

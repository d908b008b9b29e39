/*
 * Turns an XML road condition message into a list of clsRoadCondition records. A pull parser walks
 * the events in order: the document start creates the list, each Event start tag creates a record,
 * known child tags fill its fields from their text, and the Event end tag appends the record.
 * Parse and read errors are printed, and whatever was built so far is returned.
 */
package tw.com.velrenia.nativeui;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class xmlRoadConditionPullParser {
    public List<clsRoadCondition> parse(String strMessage) {
        // Stays null if parsing fails before the document start event, so callers can receive
        // null.
        List<clsRoadCondition> RoadCons           = null;
		XmlPullParserFactory   parserFactory;
		XmlPullParser          parser;
		int                    eventType;
		clsRoadCondition       RoadCon            = null;

		try {
			parserFactory = XmlPullParserFactory.newInstance();
			parser        = parserFactory.newPullParser();
			parser.setInput(new StringReader(strMessage));
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
					case XmlPullParser.START_DOCUMENT:
						RoadCons=new ArrayList<clsRoadCondition>();
						break;
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("Event")) {
							RoadCon = new clsRoadCondition();
						}
						if (parser.getName().equals("roadtype")) {
							// nextText reads the element's text and leaves the parser on its end
							// tag, so the following next call moves past that element.
							RoadCon.strRoadtype = parser.nextText();
						}
						if (parser.getName().equals("describe")) {
							// The describe tag fills strArea, while lon and lat fill strPntX and
							// strPntY.
							RoadCon.strArea = parser.nextText();
						}
						if (parser.getName().equals("direction")) {
							RoadCon.strDirection = parser.nextText();
						}
						if (parser.getName().equals("location")) {
							RoadCon.strLocation = parser.nextText();
						}
						if (parser.getName().equals("comment")){
							RoadCon.strComment = parser.nextText();
						}
						if(parser.getName().equals("updatetime")){
							RoadCon.strUpdatetime = parser.nextText();
						}
						if(parser.getName().equals("lon")){
							RoadCon.strPntX = parser.nextText();
						}
						if(parser.getName().equals("lat")){
							RoadCon.strPntY = parser.nextText();
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("Event")) {
							RoadCons.add(RoadCon);
						} 
						break;
				}
				eventType = parser.next();
			}		
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return RoadCons;
    }
}

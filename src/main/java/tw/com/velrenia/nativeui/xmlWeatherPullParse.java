/*
 * Turns an XML weather message into a list of clsPPGWeather records, each holding a run of
 * forecast entries in its FCDATE array. A Weather start tag creates a record, each FCDData start
 * tag creates the entry at the current index, and the text tags inside fill that entry. The index
 * advances on each FCDData end tag and resets on each Weather end tag, where the record is
 * appended. Errors are printed and the partial list is returned.
 */
package tw.com.velrenia.nativeui;

import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class xmlWeatherPullParse {
	public List<clsPPGWeather> parse(String strMessage) {
       List<clsPPGWeather> weathers = null;
		XmlPullParserFactory   parserFactory;
		XmlPullParser 		   parser;
		int			           eventType;
		clsPPGWeather		   weather = null;
		// Index of the forecast entry being filled; two FCDData blocks in one Weather land at 0
		// and 1, and the next Weather starts again at 0.
		int 				   iFCDData_Index=0;

		try {
			parserFactory = XmlPullParserFactory.newInstance();
			parser        = parserFactory.newPullParser();
			parser.setInput(new StringReader(strMessage));
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
					case XmlPullParser.START_DOCUMENT:
						weathers=new ArrayList<clsPPGWeather>();
						break;
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("Weather")) {
							weather = new clsPPGWeather();
						}
						if (parser.getName().equals("FCDData")) {
							weather.FCDATE[iFCDData_Index]=new clsFCDate();
						}
						String strName = parser.getName();
						if (strName.equals("ZoneName")) {
							weather.setZoneName(parser.nextText()); ;
						}
						// The FCDATE tag holds the entry's date text, separate from the FCDATE
						// array on the record.
						if (strName.equals("FCDATE")) {
							weather.FCDATE[iFCDData_Index].FCDDate = parser.nextText();
						}
						if (strName.equals("SYNOPTIC")) {
							weather.FCDATE[iFCDData_Index].strSYNOPTIC = parser.nextText();
						}
						if (strName.equals("TEMPERATURE")) {
							// The temperature gets a localized degree suffix from the app
							// resources and POP gets a percent sign, so the stored strings are
							// ready for display.
							weather.FCDATE[iFCDData_Index].strTEMPERATURE = parser.nextText()+Papago.getAppContext().getResources().getString(R.string.ids_native_weather_degree);
						}
						if (strName.equals("SNUG")) {
							weather.FCDATE[iFCDData_Index].strSNUG = parser.nextText();
						}
						if (strName.equals("POP")) {
							weather.FCDATE[iFCDData_Index].strPOP = parser.nextText()+"%";
						}
						if (strName.equals("UpdateTime")) {
							weather.FCDATE[iFCDData_Index].UpdateTime = parser.nextText();
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("Weather")) {
							weathers.add(weather);
							iFCDData_Index=0;
						} 
						if (parser.getName().equals("FCDData")) {
							iFCDData_Index++;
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
		return weathers;
    }
}

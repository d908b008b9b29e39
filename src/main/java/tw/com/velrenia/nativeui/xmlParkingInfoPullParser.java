/*
 * Turns an XML string into a list of javaSParkinginfo records. A ParkInfo start tag begins a new
 * record, and the text of each known child element fills one field of the current record. The
 * ParkInfo end tag then adds that record to the list, which is created at the document start.
 */
package tw.com.velrenia.nativeui;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tw.com.velrenia.nativeui.ppgclass.javaSParkinginfo;

class xmlParkingInfoPullParser
{
    public  List<javaSParkinginfo> parse(String buffer)
    {
        List<javaSParkinginfo> Parkinginfos = null;
        javaSParkinginfo Parkingtmp = null;
        try
        {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            
            // Input is read through a StringReader, so no byte encoding is involved.
            parser.setInput(new StringReader(buffer));
            int event = parser.getEventType();
            
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                case XmlPullParser.START_DOCUMENT:
                    Parkinginfos = new ArrayList<javaSParkinginfo>();
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("ParkInfo"))
                    {
                    	// Field tags write into this record, so they must appear inside a ParkInfo
                    	// element; one that comes before any ParkInfo meets a null record.
                    	Parkingtmp = new javaSParkinginfo();
                    }
                    if (parser.getName().equals("park_id"))
                    {
                    	// nextText returns the element's text and leaves the parser on its end
                    	// tag, so the loop's next() moves past that element.
                    	Parkingtmp.strParkId = parser.nextText();
                    }
                    if (parser.getName().equals("parkname"))
                    {
                    	Parkingtmp.strParkName = parser.nextText();
                    }
                    if (parser.getName().equals("addr"))
                    {
                    	Parkingtmp.strParkAddr = parser.nextText();
                    }                        
                    if (parser.getName().equals("totalvolume"))
                    {
                    	// totalvolume and parkspace go through Integer.parseInt. Non-numeric or
                    	// empty text throws NumberFormatException, which neither catch handles, so
                    	// it propagates out of parse.
                    	Parkingtmp.nParkTotal = Integer.parseInt(parser.nextText());                        
                    }
                    if (parser.getName().equals("openhours"))
                    {
                    	Parkingtmp.strOpenhours = parser.nextText();
                    }
                    if (parser.getName().equals("charge"))
                    {
                    	Parkingtmp.strCharge = parser.nextText();
                    }
                    if (parser.getName().equals("city"))
                    {
                    	Parkingtmp.strCity = parser.nextText();
                    }
                    if (parser.getName().equals("region"))
                    {
                    	Parkingtmp.strRegion = parser.nextText();
                    }
                    if (parser.getName().equals("wgs84px"))//longitude
                    {
                    	Parkingtmp.strPntX = parser.nextText();
                    }
                    if (parser.getName().equals("wgs84py"))//latitude
                    {
                    	Parkingtmp.strPntY = parser.nextText();
                    }                                      
                    
                    if (parser.getName().equals("parkspace"))
                    {
                    	Parkingtmp.nParkSpace = Integer.parseInt(parser.nextText());
                    }                        
                    if (parser.getName().equals("kind"))
                    {
                    	Parkingtmp.strKind = parser.nextText();
                    }

                    if (parser.getName().equals("UpdateTime"))
                    {
                    	Parkingtmp.strUpdateTime = parser.nextText();
                    }
                    if (parser.getName().equals("dist"))
                    {
                    	Parkingtmp.strDist = parser.nextText();
                    }                         

                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("ParkInfo"))
                    {
                    	// A record is added only when its ParkInfo element closes.
                    	Parkinginfos.add(Parkingtmp);
                    }
                    break;
                }
                event = parser.next();
            }  
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // After an XML or I/O error, the records completed so far are returned; if the parser
        // cannot be created, the result is null.
        return Parkinginfos;
    }
}

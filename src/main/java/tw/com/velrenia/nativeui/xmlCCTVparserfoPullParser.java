/*
 * Turns an XML string into a list of clsCCTVList records, one per CCTV element, copying nine
 * attributes of each into the record's string fields. The list is created at the document start,
 * and each record is added when its CCTV end tag is reached; elements with other names are
 * ignored.
 */
package tw.com.velrenia.nativeui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class xmlCCTVparserfoPullParser {
    public List<clsCCTVList> parse(String buffer)
    {
        List<clsCCTVList> cctvs = null;
        clsCCTVList cctv = null;
        try
        {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            // The string is encoded as UTF-8 and the parser is told the same encoding, so the
            // bytes decode back to the original text.
            InputStream is = new ByteArrayInputStream(buffer.getBytes("UTF-8"));
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                case XmlPullParser.START_DOCUMENT:
                    cctvs = new ArrayList<clsCCTVList>();
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("CCTV"))
                    {
                        cctv = new clsCCTVList();
                        // getAttributeValue yields null for an absent attribute, so missing
                        // attributes leave the matching fields null.
                        String strCCTVId			= parser.getAttributeValue(null, "Id");
                        String RoadSection			= parser.getAttributeValue(null, "RoadSection");
                        String Longitude			= parser.getAttributeValue(null, "Longitude");
                        String Latitude				= parser.getAttributeValue(null, "Latitude");
                        String FreewayNodeId		= parser.getAttributeValue(null, "FreewayNodeId");
                        String Url					= parser.getAttributeValue(null, "Url");
                        String Status				= parser.getAttributeValue(null, "Status");
                        String StatusNote			= parser.getAttributeValue(null, "StatusNote");
                        String Format				= parser.getAttributeValue(null, "Format");
                        
                        cctv.strID				= strCCTVId;
                        cctv.strRoadSection		= RoadSection;
                        cctv.strLon				= Longitude;
                        cctv.strLat				= Latitude;
                        cctv.strFWNodeID		= FreewayNodeId;
                        cctv.strUrl				= Url;
                        cctv.strStatus			= Status;
                        cctv.strStatusNote		= StatusNote;
                        cctv.strFormat			= Format;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("CCTV"))
                    {
                        // A record joins the list only when its element closes.
                        cctvs.add(cctv);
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
        // After a parse or I/O error the list holds the records completed before it; if the
        // factory or parser cannot be created, the result is still null.
        return  cctvs;
    }
}

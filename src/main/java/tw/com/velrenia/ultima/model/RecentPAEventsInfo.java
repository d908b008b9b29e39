package tw.com.velrenia.ultima.model;

import java.io.Serializable;
import java.util.ArrayList;

import tw.com.velrenia.ultima.data.EventInfo;

/**
 * The recent events around a point, as the server groups them: one list per event class, each
 * with its count. totalCount is the server's own total; the class counts are the sizes of the
 * lists as parsed.
 */
public class RecentPAEventsInfo implements Serializable {

    private static final long serialVersionUID = 6313787010342153207L;

    public int totalCount;
    public int jamCount;
    public int accidentCount;
    public int hazardCount;
    public int policeCount;
    public int cameraCount;
    public int restaurantCount;
    public int chatCount;

    public ArrayList<EventInfo> jamList;
    public ArrayList<EventInfo> accidentList;
    public ArrayList<EventInfo> hazardList;
    public ArrayList<EventInfo> policeList;
    public ArrayList<EventInfo> cameraList;
    public ArrayList<EventInfo> restaurantList;
    public ArrayList<EventInfo> chatList;

    /**
     * The lists are built here, so a new instance holds seven empty lists rather than null.
     */
    public RecentPAEventsInfo() {
        jamList = new ArrayList<EventInfo>();
        accidentList = new ArrayList<EventInfo>();
        hazardList = new ArrayList<EventInfo>();
        policeList = new ArrayList<EventInfo>();
        cameraList = new ArrayList<EventInfo>();
        restaurantList = new ArrayList<EventInfo>();
        chatList = new ArrayList<EventInfo>();
    }
}

package tw.com.velrenia.ultima.model;

import java.io.Serializable;
import java.util.ArrayList;

import tw.com.velrenia.ultima.data.EventInfo;

/**
 * What the server reports around the user's position: the community users nearby, the user's
 * Facebook friends on the road, the road events nearby, and the user's latest notification.
 * The location update refills it; the navigation scenes copy it before drawing.
 */
public class PALocationInfo implements Serializable {

    private static final long serialVersionUID = -1489300625170093874L;

    public ArrayList<UserInfo> paUsers;
    public ArrayList<UserInfo> fbFriends;
    public ArrayList<EventInfo> paEvents;
    public Notification lastNotification;

    /**
     * The lists and the notification are built here, so a new instance has no null members.
     */
    public PALocationInfo() {
        paUsers = new ArrayList<UserInfo>();
        fbFriends = new ArrayList<UserInfo>();
        paEvents = new ArrayList<EventInfo>();
        lastNotification = new Notification();
    }

    /**
     * The newest notification of the user: the event it is about and its text.
     */
    public static class Notification implements Serializable {

        private static final long serialVersionUID = 2085517304617650958L;

        public String paEventId;
        public String msgString;

        /**
         * Both fields start as empty strings rather than null.
         */
        public Notification() {
            paEventId = "";
            msgString = "";
        }

        public Notification copy() {
            Notification copy = new Notification();
            copy.paEventId = this.paEventId;
            copy.msgString = this.msgString;
            return copy;
        }
    }
}

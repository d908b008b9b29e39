package tw.com.velrenia.ultima.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One road event reported by a community user (jam, accident, hazard, police, camera,
 * restaurant, chat, map issue), with the fields named as the server's event record names them.
 * Counts, heading and ids stay text as the server sent them; positions are map coordinates.
 * Serializable so that an event can travel in an Intent ("eventobj"). Not final: screens extend
 * it with their own display values.
 */
public class EventInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = -2650832166391428097L;

    public String paeventid;
    /** e.g. "jam", "jam_heavy", "accident", "restaurant_longqueue", "chat_message" */
    public String type;
    public String photo_url;
    public String city;
    public String town;
    public String address;
    public String pathid;
    public String direction;
    public String heading;
    public String getthankscount;
    public String message;
    public String reporterid;
    public String reportername;
    public String commentscount;
    public long lx;
    public long ly;
    public long snaplx;
    public long snaply;
    public Date createtime;

    /**
     * Text fields start empty rather than null; createtime starts as the time of creation.
     */
    public EventInfo() {
        paeventid = "";
        type = "";
        photo_url = "";
        city = "";
        town = "";
        address = "";
        pathid = "";
        direction = "";
        heading = "";
        getthankscount = "";
        message = "";
        reporterid = "";
        reportername = "";
        commentscount = "";
        createtime = new Date();
    }

    /**
     * A copy of the same class (a subclass's own fields come along); createtime is a new Date, so
     * changing the copy leaves this event as it was.
     */
    @Override
    public EventInfo clone() {
        try {
            EventInfo copy = (EventInfo) super.clone();
            if (createtime != null)
                copy.createtime = new Date(createtime.getTime());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}

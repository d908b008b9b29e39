package tw.com.velrenia.ultima.core;

import java.io.Serializable;
import java.util.Date;

import tw.com.velrenia.data.ultima.v20131201.UPAUSERS;

/**
 * A community user as the server reports one: id, display name, icon, message of the day,
 * counters, times and position. Subclasses add what their screens need and decide how a user
 * is copied and stored. Serializable so that a user can travel in an Intent.
 */
public abstract class UserBase implements Serializable, Cloneable {

    private static final long serialVersionUID = 4117329514830946072L;

    public String gid;
    public String name;
    public String profileIconId;
    public String motd;
    public int thanksCount;
    public int getThanksCount;
    /** km/h */
    public int speed;
    public Date createTime;
    public Date lastUpdateTime;
    /** Map coordinates of the reported position, and the same position snapped to a road. */
    public long lx;
    public long ly;
    public long snapLx;
    public long snapLy;

    /**
     * Text fields start empty rather than null; the times and numbers start unset (null and 0).
     */
    public UserBase() {
        gid = "";
        name = "";
        profileIconId = "";
        motd = "";
    }

    /**
     * A copy that can be changed without touching this user.
     */
    public abstract UserBase copyAsUser();

    /**
     * The stored form of this user, where numbers and times are text.
     */
    public abstract UPAUSERS toUPAUSERS();

    @Override
    public Object clone() {
        return copyAsUser();
    }
}

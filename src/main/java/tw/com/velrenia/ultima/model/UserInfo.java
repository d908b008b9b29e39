/*
 * User model that converts to and from the all-string UPAUSERS record and copies itself field by
 * field. Numbers are parsed with Integer.valueOf and Long.valueOf and written back with
 * String.valueOf. Dates go through PapagoJNI.sdf_timezone_utc, and both fall back to the current
 * time if either fails. copyAsUser and clone both return copy().
 */
package tw.com.velrenia.ultima.model;

import com.pelnevan.PapagoJNI;

import java.util.Date;

import tw.com.velrenia.data.ultima.v20131201.UPAUSERS;
import tw.com.velrenia.ultima.core.UserBase;

public class UserInfo extends UserBase {

    private static final long serialVersionUID = -3712872202503234875L;

    public String mileage;
    public String fbId;
    public Session session;
    public String visible;

    @Override
    public UserBase copyAsUser() {
        return copy();
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * visible is not set here, so it stays null until assigned.
     */
    public UserInfo() {
        this.mileage = "";
        this.fbId = "";
        this.session = new Session();
    }

    /**
     * Integer.valueOf and Long.valueOf sit outside any try, so null or non-numeric text such as ""
     * throws NumberFormatException out of this constructor; "12" gives 12. session stays null.
     */
    public UserInfo(UPAUSERS u) {
        this.gid = u.gid;
        this.name = u.name;
        this.profileIconId = u.profile_icon_id;
        this.thanksCount = Integer.valueOf(u.thankscount);
        this.getThanksCount = Integer.valueOf(u.getthankscount);
        this.speed = Integer.valueOf(u.speed);
        // Both dates share one try, so if createtime parses but lastupdatetime fails, both end up
        // as the current time.
        try {
            this.createTime = PapagoJNI.sdf_timezone_utc.parse(u.createtime);
            this.lastUpdateTime = PapagoJNI.sdf_timezone_utc.parse(u.lastupdatetime);
        } catch (Exception e) {
            this.createTime = new Date();
            this.lastUpdateTime = new Date();
        }
        this.visible = u.visible;
        this.motd = u.motd;
        this.lx = Long.valueOf(u.lx);
        this.ly = Long.valueOf((u.ly));
        this.snapLx = Long.valueOf(u.snaplx);
        this.snapLy = Long.valueOf(u.snaply);
        this.mileage = u.mileage;
        this.fbId = u.fbid;
    }

    /**
     * Writes every field except fbId and session back as strings; for example, speed 40 becomes
     * "40".
     */
    @Override
    public UPAUSERS toUPAUSERS() {
        UPAUSERS upausers = new UPAUSERS();
        upausers.gid = this.gid;
        upausers.name = this.name;
        upausers.profile_icon_id = this.profileIconId;
        upausers.thankscount = String.valueOf(this.thanksCount);
        upausers.getthankscount = String.valueOf(this.getThanksCount);
        upausers.speed = String.valueOf(this.speed);
        // If formatting either date throws, for example on a null Date, both strings are built
        // from the current time.
        try {
            upausers.createtime = PapagoJNI.sdf_timezone_utc.format(this.createTime);
            upausers.lastupdatetime = PapagoJNI.sdf_timezone_utc.format(this.lastUpdateTime);
        } catch (Exception e) {
            upausers.createtime = PapagoJNI.sdf_timezone_utc.format(new Date());
            upausers.lastupdatetime = PapagoJNI.sdf_timezone_utc.format(new Date());
        }
        upausers.visible = this.visible;
        upausers.motd = this.motd;
        upausers.lx = String.valueOf(this.lx);
        upausers.ly = String.valueOf((this.ly));
        upausers.snaplx = String.valueOf(this.snapLx);
        upausers.snaply = String.valueOf(this.snapLy);
        upausers.mileage = this.mileage;

        return upausers;
    }

    /**
     * Copies references, so the copy shares its Date objects and its Session with this instance;
     * changes made through one show in the other.
     */
    public UserInfo copy() {
        UserInfo copy = new UserInfo();
        copy.gid = this.gid;
        copy.name = this.name;
        copy.profileIconId = this.profileIconId;
        copy.thanksCount = this.thanksCount;
        copy.getThanksCount = this.getThanksCount;
        copy.speed = this.speed;
        copy.createTime = this.createTime;
        copy.lastUpdateTime = this.lastUpdateTime;
        copy.visible = this.visible;
        copy.motd = this.motd;
        copy.lx = this.lx;
        copy.ly = this.ly;
        copy.snapLx = this.snapLx;
        copy.snapLy = this.snapLy;
        copy.mileage = this.mileage;
        copy.fbId = this.fbId;
        copy.session = this.session;
        return copy;
    }
}

/*
 * Serializable record made of a title, two Stats, a note and a Profile, all built in the
 * constructor so a new instance has no null parts.
 */
package tw.com.velrenia.ultima.model;

import java.io.Serializable;

public class Record implements Serializable {

    private static final long serialVersionUID = -357446096235596451L;

    public String title;
    public Stats first;
    public Stats second;
    public String note;
    public Profile profile;

    public Record() {
        title = "";
        first = new Stats();
        second = new Stats();
        note = "";
        profile = new Profile();
    }
}

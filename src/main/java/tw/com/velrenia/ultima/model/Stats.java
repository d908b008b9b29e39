/*
 * Serializable counter holder with two ints starting at zero and two strings starting empty.
 */
package tw.com.velrenia.ultima.model;

import java.io.Serializable;

public class Stats implements Serializable {

    private static final long serialVersionUID = 3340380247931769294L;

    public int count;
    public int limit;
    public String label;
    public String extra;

    public Stats() {
        count = 0;
        limit = 0;
        label = "";
        extra = "";
    }
}

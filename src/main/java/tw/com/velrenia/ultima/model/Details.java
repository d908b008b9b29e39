/*
 * Serializable holder of four string fields, each set to empty so a new instance has no nulls.
 */
package tw.com.velrenia.ultima.model;

import java.io.Serializable;

public class Details implements Serializable {

    private static final long serialVersionUID = 3620203067433098518L;

    public String first;
    public String second;
    public String third;
    public String fourth;

    public Details() {
        first = "";
        second = "";
        third = "";
        fourth = "";
    }
}

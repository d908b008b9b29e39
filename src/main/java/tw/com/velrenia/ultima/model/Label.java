/*
 * Serializable holder of three string fields, each starting empty rather than null.
 */
package tw.com.velrenia.ultima.model;

import java.io.Serializable;

public class Label implements Serializable {

    private static final long serialVersionUID = -8180875828693139246L;

    public String first;
    public String second;
    public String third;

    public Label () {
        first = "";
        second = "";
        third = "";
    }
}

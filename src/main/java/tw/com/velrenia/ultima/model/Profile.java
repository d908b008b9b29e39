/*
 * Serializable pairing of a Details object and a tag, both created at once so neither starts null.
 */
package tw.com.velrenia.ultima.model;

import java.io.Serializable;

public class Profile implements Serializable {

    private static final long serialVersionUID = -5433627897606289384L;

    public Details details;
    public String tag;

    public Profile() {
        details = new Details();
        tag = "";
    }
}

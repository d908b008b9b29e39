/*
 * Serializable pairing of a Profile and a tag, both created non-null by the constructor.
 */
package tw.com.velrenia.ultima.model;

import java.io.Serializable;

public class Session implements Serializable {

    private static final long serialVersionUID = -9221471870936668450L;

    public Profile profile;
    public String tag;

    public Session() {
        profile = new Profile();
        tag = "";
    }
}

/*
 * Serializable holder of a zone name and a fixed array of twelve clsFCDate slots, each null until
 * code assigns it.
 */
package tw.com.velrenia.nativeui;

import java.io.Serializable;

@SuppressWarnings("serial")
class clsPPGWeather implements Serializable{
    String strZoneName;
    public clsPPGWeather()
    {
        super();
    }

    public void setZoneName(String strZoneName)
    {
        this.strZoneName=strZoneName;
    }

    clsFCDate FCDATE[]=new clsFCDate[12];
}

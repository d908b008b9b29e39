/*
 * Package-private holder of point coordinates as strings plus location, type, direction, area,
 * comment and update-time text.
 */
package tw.com.velrenia.nativeui;

class clsRoadCondition {
    String strPntX;
    String strPntY;
    String strLocation;

    String strRoadtype;
    String strDirection;
    String strArea;
    String strComment;
    String strUpdatetime;
}

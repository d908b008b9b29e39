/*
 * Package-private holder of point coordinate strings plus type and description text.
 */
package tw.com.velrenia.nativeui;

class clsHighWayRoadCondition {
 String strPntX;
 String strPntY;
 String strType;
 String strDesc;
}

package tw.com.velrenia.nativeui.ultima;

import tw.com.velrenia.nativeui.s1.PPGRouteResultList_S1;

/**
 * The route list of the editions with the community functions: the same steps, toll estimate
 * and settings as the S1 list, going back to the edition's navigation screen.
 */
public class Ultima_PPGRouteResultList extends PPGRouteResultList_S1 {
}

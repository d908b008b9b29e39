/*
 * Stand-in for the native navigation engine (the "papago" library behind com.pelnevan.PapagoJNI),
 * which is not rebuilt. Under Robolectric the engine's natives are no-ops that return 0, false or
 * null (robolectric.properties instruments com.pelnevan); this shadow gives plain values to the
 * natives whose results the program's jobs need. Registration answers "not registered"; only a
 * test's own call to setRegistered may change that.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.ixretix.Papago;
import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.*;

@Implements(PapagoJNI.class)
public class ShadowPapagoJNI {
	private static boolean registered = false;
	private static javaSOption option = new javaSOption();
	/** The engine keeps its options in the map folder's Save folder (JSON, one field a key). */
	private static final String OPTIONS = "Save/PPGOPTION.json";

	/** For a test's own setup only: the program never calls it. */
	public static void setRegistered(boolean value) {
		registered = value;
	}

	/**
	 * The engine loads the map folder; once loaded it shows its home, which it tells the Java
	 * side through Papago.postHomeMessage.
	 */
	@Implementation
	protected static boolean jniInit(String path, String pass) {
		if (!MapData.load(new File(path, "Maps")))
			return false;
		Engine.reset();
		option = new javaSOption();
		option.nPlaySound = 1;
		try {
			option = new Gson().fromJson(new String(Files.readAllBytes(new File(path, OPTIONS).toPath()), "UTF-8"), javaSOption.class);
		} catch (Exception e) {
			// none kept yet: a new engine's options
		}
		option.strMapVersion = MapData.file("version").optString("version");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				PapagoJNI.mActivity.postHomeMessage();
			}
		});
		return true;
	}

	@Implementation
	protected static javaSOption Jni_GetPPGOption() {
		return option;
	}

	@Implementation
	protected static void Jni_SetPPGOption(javaSOption newOption) {
		option = newOption;
		try {
			Files.write(new File(Papago.naviFolderPath, OPTIONS).toPath(), new Gson().toJson(newOption).getBytes("UTF-8"));
		} catch (IOException e) {
			// no Save folder: the options last until the engine stops
		}
	}

	@Implementation
	protected static boolean Jni_CheckRegisterCode() {
		return registered;
	}

	// The natives below hand on to the engine's parts (generated from their public statics).

	@Implementation
	protected static javaSPoint Jni_GetSrnCoordinate(javaSPoint gis) {
		return CommunityMapView.Jni_GetSrnCoordinate(gis);
	}

	@Implementation
	protected static void Jni_UltimaEventBrowserMap(long x, long y) {
		CommunityMapView.Jni_UltimaEventBrowserMap(x, y);
	}

	@Implementation
	protected static void updateLocationInfo(int state) {
		Device.updateLocationInfo(state);
	}

	@Implementation
	protected static void updateBatteryStatus(int nLevel) {
		Device.updateBatteryStatus(nLevel);
	}

	@Implementation
	protected static void Jni_SetBackgroundNaviFunction(int nFunction) {
		Device.Jni_SetBackgroundNaviFunction(nFunction);
	}

	@Implementation
	protected static void updateMap() {
		MapScreen.updateMap();
	}

	@Implementation
	protected static void Jni_NaviZoomIn() {
		MapScreen.Jni_NaviZoomIn();
	}

	@Implementation
	protected static void Jni_NaviZoomOut() {
		MapScreen.Jni_NaviZoomOut();
	}

	@Implementation
	protected static int Jni_GetScale() {
		return MapScreen.Jni_GetScale();
	}

	@Implementation
	protected static int Jni_GetScaleLevel() {
		return MapScreen.Jni_GetScaleLevel();
	}

	@Implementation
	protected static int Jni_GetScaleMeter() {
		return MapScreen.Jni_GetScaleMeter();
	}

	@Implementation
	protected static String Jni_GetDistanceIntToString(int metres) {
		return MapScreen.Jni_GetDistanceIntToString(metres);
	}

	@Implementation
	protected static int Jni_GetMapAngle() {
		return MapScreen.Jni_GetMapAngle();
	}

	@Implementation
	protected static void Jni_NaviMapRotateLeft() {
		MapScreen.Jni_NaviMapRotateLeft();
	}

	@Implementation
	protected static void Jni_NaviMapRotateRight() {
		MapScreen.Jni_NaviMapRotateRight();
	}

	@Implementation
	protected static int Jni_GetNaviPanMode() {
		return MapScreen.Jni_GetNaviPanMode();
	}

	@Implementation
	protected static void Jni_NaviMapGPSNow() {
		MapScreen.Jni_NaviMapGPSNow();
	}

	@Implementation
	protected static void setMouseMessage(int action, int x, int y) {
		MapScreen.setMouseMessage(action, x, y);
	}

	@Implementation
	protected static void Jni_process_touch(int action, int x, int y, int x2, int y2) {
		MapScreen.Jni_process_touch(action, x, y, x2, y2);
	}

	@Implementation
	protected static javaSMyPOIInfo Jni_MapBrowserGetPushPin() {
		return MapScreen.Jni_MapBrowserGetPushPin();
	}

	@Implementation
	protected static javaSMyPOIInfo Jni_MapBrowserGetPOI() {
		return MapScreen.Jni_MapBrowserGetPOI();
	}

	@Implementation
	protected static void Jni_MapBrowserHeart() {
		MapScreen.Jni_MapBrowserHeart();
	}

	@Implementation
	protected static void Jni_MapBrowserAddPoi() {
		MapScreen.Jni_MapBrowserAddPoi();
	}

	@Implementation
	protected static void Jni_NaviMapAddMyPOI() {
		MapScreen.Jni_NaviMapAddMyPOI();
	}

	@Implementation
	protected static javaSGisObjects Jni_GetScreenObject() {
		return MapScreen.Jni_GetScreenObject();
	}

	@Implementation
	protected static void Jni_MyPOINavigation(javaSMyPOIInfo poi) {
		Navigation.Jni_MyPOINavigation(poi);
	}

	@Implementation
	protected static void Jni_NaviMapToNavi(javaSGisObjects obj) {
		Navigation.Jni_NaviMapToNavi(obj);
	}

	@Implementation
	protected static void Jni_SetPushPinNavi(javaSGisObjects obj) {
		Navigation.Jni_SetPushPinNavi(obj);
	}

	@Implementation
	protected static void Jni_MapBrowserNavi() {
		Navigation.Jni_MapBrowserNavi();
	}

	@Implementation
	protected static void Jni_SetMyPoiStartPoint(javaSMyPOIInfo obj) {
		Navigation.Jni_SetMyPoiStartPoint(obj);
	}

	@Implementation
	protected static boolean iPoiP2pNewDestNative(String strName, String strAddress, String strNote, int x, int y) {
		return Navigation.iPoiP2pNewDestNative(strName, strAddress, strNote, x, y);
	}

	@Implementation
	protected static String iPoiP2pGetDestNameNative() {
		return Navigation.iPoiP2pGetDestNameNative();
	}

	@Implementation
	protected static int iPoiP2pGetDestXNative() {
		return Navigation.iPoiP2pGetDestXNative();
	}

	@Implementation
	protected static int iPoiP2pGetDestYNative() {
		return Navigation.iPoiP2pGetDestYNative();
	}

	@Implementation
	protected static javaSGisObjects Jni_GetDestinationPoint() {
		return Navigation.Jni_GetDestinationPoint();
	}

	@Implementation
	protected static void Jni_StartNavigation() {
		Navigation.Jni_StartNavigation();
	}

	@Implementation
	protected static void Jni_RoutingNaviEnd() {
		Navigation.Jni_RoutingNaviEnd();
	}

	@Implementation
	protected static void Jni_StopNavigation() {
		Navigation.Jni_StopNavigation();
	}

	@Implementation
	protected static boolean isRoute() {
		return Navigation.isRoute();
	}

	@Implementation
	protected static void Jni_StartSimulation() {
		Navigation.Jni_StartSimulation();
	}

	@Implementation
	protected static void Jni_StopSimulation() {
		Navigation.Jni_StopSimulation();
	}

	@Implementation
	protected static boolean Jni_IsSimulation() {
		return Navigation.Jni_IsSimulation();
	}

	@Implementation
	protected static void Jni_SetSimulationSpeed(int iSpeed) {
		Navigation.Jni_SetSimulationSpeed(iSpeed);
	}

	@Implementation
	protected static int Jni_GetSimulationSpeed() {
		return Navigation.Jni_GetSimulationSpeed();
	}

	@Implementation
	protected static javaSNaviStickyResult Jni_NaviGetStickyResult() {
		return Navigation.Jni_NaviGetStickyResult();
	}

	@Implementation
	protected static boolean Jni_GetIsStickyOnRoad() {
		return Navigation.Jni_GetIsStickyOnRoad();
	}

	@Implementation
	protected static int Jni_GetRoadDefaultSpeedLimit() {
		return Navigation.Jni_GetRoadDefaultSpeedLimit();
	}

	@Implementation
	protected static javaSNaviRouteInfo Jni_GetNaviMapRouteInfo() {
		return Navigation.Jni_GetNaviMapRouteInfo();
	}

	@Implementation
	protected static int Jni_GetRampMode() {
		return Navigation.Jni_GetRampMode();
	}

	@Implementation
	protected static int Jni_ComputeETAbyMinutes() {
		return Navigation.Jni_ComputeETAbyMinutes();
	}

	@Implementation
	protected static javaSRipeGPSInfo Jni_GetNaviGPSInfo() {
		return Navigation.Jni_GetNaviGPSInfo();
	}

	@Implementation
	protected static int Jni_NaviGetSpeed() {
		return Navigation.Jni_NaviGetSpeed();
	}

	@Implementation
	protected static int Jni_GetNaviMapCarMode() {
		return Navigation.Jni_GetNaviMapCarMode();
	}

	@Implementation
	protected static void Jni_NaviMapCar2D() {
		Navigation.Jni_NaviMapCar2D();
	}

	@Implementation
	protected static void Jni_NaviMapCar3D() {
		Navigation.Jni_NaviMapCar3D();
	}

	@Implementation
	protected static int Jni_SwitchNaviMapCarMode(int nMode) {
		return Navigation.Jni_SwitchNaviMapCarMode(nMode);
	}

	@Implementation
	protected static void Jni_NaviMapOptMute() {
		Navigation.Jni_NaviMapOptMute();
	}

	@Implementation
	protected static void Jni_NaviMap2DNorthMap() {
		Navigation.Jni_NaviMap2DNorthMap();
	}

	@Implementation
	protected static void Jni_ResetPPGOption() {
		Navigation.Jni_ResetPPGOption();
	}

	@Implementation
	protected static void cbEditInput(String strInput) {
		NavigationDialogs.cbEditInput(strInput);
	}

	@Implementation
	protected static void cbSysDialogOK() {
		NavigationDialogs.cbSysDialogOK();
	}

	@Implementation
	protected static void cbSysDialogCancel() {
		NavigationDialogs.cbSysDialogCancel();
	}

	@Implementation
	protected static int Jni_GetRegTdate() {
		return NavigationTrial.Jni_GetRegTdate();
	}

	@Implementation
	protected static void Jni_GetRouteResultData() {
		RoutePlanner.Jni_GetRouteResultData();
	}

	@Implementation
	protected static long Jni_GetDistanceOfPAEventInRoute(long paEventId, javaSPoint paPoint, long iNullRouteIndex) {
		return RoutePlanner.Jni_GetDistanceOfPAEventInRoute(paEventId, paPoint, iNullRouteIndex);
	}

	@Implementation
	protected static long Jni_IsPointInAngle(javaSPoint pt, int degree) {
		return RoutePlanner.Jni_IsPointInAngle(pt, degree);
	}

	@Implementation
	protected static float Jni_GetETCFee() {
		return RoutePlanner.Jni_GetETCFee();
	}

	@Implementation
	protected static javaETCFreePath Jni_GetETCFeePathbyNode(int iStratNodeID, int iEndNodeID) {
		return RoutePlanner.Jni_GetETCFeePathbyNode(iStratNodeID, iEndNodeID);
	}

	@Implementation
	protected static int Jni_GetDistance(javaSPoint gPoint, javaSPoint dPoint) {
		return Search.Jni_GetDistance(gPoint, dPoint);
	}

	@Implementation
	protected static void Jni_GetCityList() {
		Search.Jni_GetCityList();
	}

	@Implementation
	protected static void Jni_GetTownList(int index) {
		Search.Jni_GetTownList(index);
	}

	@Implementation
	protected static void Jni_InitQPinIme() {
		Search.Jni_InitQPinIme();
	}

	@Implementation
	protected static void Jni_QpinOpenTable(int iIndex) {
		Search.Jni_QpinOpenTable(iIndex);
	}

	@Implementation
	protected static void Jni_QPinReset() {
		Search.Jni_QPinReset();
	}

	@Implementation
	protected static void Jni_QPinAddInput(String inputService) {
		Search.Jni_QPinAddInput(inputService);
	}

	@Implementation
	protected static boolean Jni_QPinBackSpace() {
		return Search.Jni_QPinBackSpace();
	}

	@Implementation
	protected static String Jni_QPinGetInputResult() {
		return Search.Jni_QPinGetInputResult();
	}

	@Implementation
	protected static String Jni_QPinGetStatsAry() {
		return Search.Jni_QPinGetStatsAry();
	}

	@Implementation
	protected static void Jni_QPinFindResult() {
		Search.Jni_QPinFindResult();
	}

	@Implementation
	protected static int Jni_GetQPinHeadCount() {
		return Search.Jni_GetQPinHeadCount();
	}

	@Implementation
	protected static void Jni_GetQPinHeadResultall() {
		Search.Jni_GetQPinHeadResultall();
	}

	@Implementation
	protected static void Jni_GetQPinHeadResult(int iIndex) {
		Search.Jni_GetQPinHeadResult(iIndex);
	}

	@Implementation
	protected static void Jni_QPinFindCandidate(int mode, String strKeyword, int nLocalViewZize) {
		Search.Jni_QPinFindCandidate(mode, strKeyword, nLocalViewZize);
	}

	@Implementation
	protected static void Jni_QPinFindtoResult(int mode, String strKeyword, int nLocalViewZize) {
		Search.Jni_QPinFindtoResult(mode, strKeyword, nLocalViewZize);
	}

	@Implementation
	protected static void Jni_SetFindPhoneNumString(String strinput) {
		Search.Jni_SetFindPhoneNumString(strinput);
	}

	@Implementation
	protected static void Jni_MapBrowserNearByPnt(int x, int y) {
		Search.Jni_MapBrowserNearByPnt(x, y);
	}

	@Implementation
	protected static void Jni_MapBrowserNear() {
		Search.Jni_MapBrowserNear();
	}

	@Implementation
	protected static void Jni_NaviMapNearBy() {
		Search.Jni_NaviMapNearBy();
	}

	@Implementation
	protected static void Jni_FindFunction(int type) {
		Search.Jni_FindFunction(type);
	}

	@Implementation
	protected static void Jni_GetPath_FindPOILayerResult(int pressIndex, int pageIndex) {
		Search.Jni_GetPath_FindPOILayerResult(pressIndex, pageIndex);
	}

	@Implementation
	protected static int Jni_GetRoadTypeforAction(javaSGisObjects sgis) {
		return Search.Jni_GetRoadTypeforAction(sgis);
	}

	@Implementation
	protected static void Jni_BrowserFindResult(javaSGisObjects obj) {
		Search.Jni_BrowserFindResult(obj);
	}

	@Implementation
	protected static void Jni_GetTMCResultData() {
		Traffic.Jni_GetTMCResultData();
	}

	@Implementation
	protected static void Jni_GetTBookList() {
		TravelBook.Jni_GetTBookList();
	}

	@Implementation
	protected static void Jni_GetTBookCityList() {
		TravelBook.Jni_GetTBookCityList();
	}

	@Implementation
	protected static void Jni_GetTBookTypeList() {
		TravelBook.Jni_GetTBookTypeList();
	}

	@Implementation
	protected static void Jni_GetTBookDetail(String book, int city, int type) {
		TravelBook.Jni_GetTBookDetail(book, city, type);
	}

	@Implementation
	protected static void Jni_GetFilterTBookDetail(String book, String keyword, int city, int type) {
		TravelBook.Jni_GetFilterTBookDetail(book, keyword, city, type);
	}

	@Implementation
	protected static void Jni_GetTBookDetailContentData(int index) {
		TravelBook.Jni_GetTBookDetailContentData(index);
	}

	@Implementation
	protected static javaTBookContenData Jni_GetTBookDetailContentDataObj(int index) {
		return TravelBook.Jni_GetTBookDetailContentDataObj(index);
	}

	@Implementation
	protected static void Jni_OpenExtraPoiData() {
		TravelBookBranches.Jni_OpenExtraPoiData();
	}

	@Implementation
	protected static javaSPoint Jni_GetGpsNowFromPPG() {
		return UserPlaces.Jni_GetGpsNowFromPPG();
	}

	@Implementation
	protected static String Jni_GetDistanceString(javaSPoint from, javaSPoint to) {
		return UserPlaces.Jni_GetDistanceString(from, to);
	}

	@Implementation
	protected static void Jni_GetMyPOILayerResutlList() {
		UserPlaces.Jni_GetMyPOILayerResutlList();
	}

	@Implementation
	protected static String Jni_GetMyPOILayerName(int layerId) {
		return UserPlaces.Jni_GetMyPOILayerName(layerId);
	}

	@Implementation
	protected static int Jni_GetMyPOIIconIndex(int layerId) {
		return UserPlaces.Jni_GetMyPOIIconIndex(layerId);
	}

	@Implementation
	protected static void Jni_GetMyPOIData() {
		UserPlaces.Jni_GetMyPOIData();
	}

	@Implementation
	protected static void Jni_SaveMyPOI(javaSMyPOIInfo poi) {
		UserPlaces.Jni_SaveMyPOI(poi);
	}

	@Implementation
	protected static void Jni_UpdateMyPOI(int recIndex, javaSMyPOIInfo poi) {
		UserPlaces.Jni_UpdateMyPOI(recIndex, poi);
	}

	@Implementation
	protected static void Jni_MyPOIDelete(int recIndex) {
		UserPlaces.Jni_MyPOIDelete(recIndex);
	}

	@Implementation
	protected static void Jni_MyPOIBrowserMap(int recIndex, javaSMyPOIInfo poi) {
		UserPlaces.Jni_MyPOIBrowserMap(recIndex, poi);
	}

	@Implementation
	protected static void Jni_CoordinateFinishtoBrowserMap(long x, long y) {
		UserPlaces.Jni_CoordinateFinishtoBrowserMap(x, y);
	}

	@Implementation
	protected static int Jni_IsHome() {
		return UserPlaces.Jni_IsHome();
	}

	@Implementation
	protected static int Jni_IsOffice() {
		return UserPlaces.Jni_IsOffice();
	}

	@Implementation
	protected static void Jni_GoHome() {
		UserPlaces.Jni_GoHome();
	}

	@Implementation
	protected static void Jni_GoOffice() {
		UserPlaces.Jni_GoOffice();
	}

	@Implementation
	protected static void Jni_AddRecentData(javaSRecentInfo info) {
		UserPlaces.Jni_AddRecentData(info);
	}

	@Implementation
	protected static void Jni_GerRecentData() {
		UserPlaces.Jni_GerRecentData();
	}

	@Implementation
	protected static void Jni_DeleteRecentData(int row, String name) {
		UserPlaces.Jni_DeleteRecentData(row, name);
	}

	@Implementation
	protected static void Jni_DeleteAllRecent() {
		UserPlaces.Jni_DeleteAllRecent();
	}

	@Implementation
	protected static void Jni_AddPoiByData(javaSIPOIInfo poi) {
		UserPlaces.Jni_AddPoiByData(poi);
	}

	@Implementation
	protected static void Jni_UpdatePoiByData(javaSIPOIInfo poi, boolean replace) {
		UserPlaces.Jni_UpdatePoiByData(poi, replace);
	}
}

package tw.com.velrenia.nativeui.ppgclass;

/**
 * What the guidance screen shows of the route: totals, the next turn and the three turns after
 * it. NextTurnObj always holds three entries, made here, which the engine fills in place; an empty
 * road name marks an unused entry.
 */
public class javaSNaviRouteInfo {
	/** Number of turns after the next one that the screen shows. */
	private static final int NEXT_TURN_COUNT = 3;
	/** nReminderIdx when no countdown mark shows, as it is for a new route info. */
	public static final int NO_REMINDER = 99;

	public javaSNaviRouteInfo()
	{
		strArrivalHM = "";
		strTotalHM = "";
		strTotalDist = "";
		strTurnRoadName = "";
		strTurnDist = "";
		nIconIdx = 0;
		nReminderIdx = NO_REMINDER;
		NextTurnObj = new NextTurn[NEXT_TURN_COUNT];
		for (int i = 0; i < NEXT_TURN_COUNT; i++)
			NextTurnObj[i] = new NextTurn();
	}

	public String strArrivalHM;			///< time of arrival, "HH:MM"
	public String strTotalHM;			///< time left
	public String strTotalDist;			///< distance left
	public String strTurnRoadName;		///< road after the next turn
	public String strTurnDist;			///< distance to the next turn
	public int nIconIdx;				///< turn icon, drawable "ntilNN"
	public int nReminderIdx;			///< countdown mark before the turn, NO_REMINDER for none
	public NextTurn[] NextTurnObj;

	/**
	 * One of the turns after the next one.
	 */
	public static class NextTurn {
		public NextTurn()
		{
			strNextRoadName = "";
			strNextDistance = "";
			nNextIcon = 0;
		}

		public String strNextRoadName;
		public String strNextDistance;
		public int nNextIcon;			///< turn icon, drawable "ntilNN"
	}
}

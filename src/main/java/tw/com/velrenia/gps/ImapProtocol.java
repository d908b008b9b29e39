/*
 * Declares a single enum listing the IMap protocol message kinds, with INVALID as the first
 * constant.
 */
package tw.com.velrenia.gps;

// IMap protocol message types.
public class ImapProtocol {
	/**
	 * Each constant's ordinal follows declaration order, so inserting one shifts every later
	 * ordinal, while appending at the end leaves existing ordinals unchanged.
	 */
	public static enum MessageType {
		INVALID,
		HELLO_REQ,
		WORLD_CNF,
		INIT_REQ,
		INIT_CNF,
		BEGIN_INITIAL_DOWNLOAD_REQ,
		WIFI_CONN_IND,
		WIFI_DISCONN_IND,
		MOBILE_CONN_IND,
		MOBILE_DISCONN_IND,
		ABORT_REQ,
		ABORT_CNF, 

		ITEM_DOWNLOADED_IND,
		PROCEEDING_IND,
		PENDING_IND,
		COMPLETE_IND,
		PAUSE_REQ,
		RESUME_REQ,

		PROGRESS_IND,

		TRIGGER_IMAP_UPDATE_IND,
		CHECK_UPDATE_REQ, 				
		CHECK_UPDATE_CNF, 
		UPGRADE_REQ, 
		UPGRADE_CNF, 

		IMAP_PREFERENCE_ACTIVITY_USER_RESUME_REQ, 

        RE_EST_IMAP_VER_NUM_FROM_NAVI_DIR_REQ, // re-estimate IMap version number from the navi directory
        RE_EST_IMAP_VER_NUM_FROM_NAVI_DIR_CNF;

	}
	
}

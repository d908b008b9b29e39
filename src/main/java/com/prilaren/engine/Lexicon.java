package com.prilaren.engine;

/**
 * The native library loads on first use of the class. A missing library fails there, before any
 * native call.
 */
public class Lexicon {
    static {
        System.loadLibrary( "CBSDKToolPro" );
    }
	/*
	// ErrorCode definition
	*/
	public static final int LEXMGR_SUCCESS  = 0;                                  // Succeeded to create handle

	/**
	 * Error codes are negative but not contiguous (-1, -6, -7, -9, -11, -16, -40). Callers should
	 * compare against the named constants, not a range.
	 */
	public static final int LEXMGR_ERR_KERNEL_NOT_INIT  = -1;                      // Kernel not initialized
	public static final int LEXMGR_ERR_IllegalHandle    = -7 ;                      // Illegal handle
	public static final int LEXMGR_ERR_IllegalLexID     =-6 ;                       // Data file has an illegal lexicon ID
	public static final int LEXMGR_ERR_LanguageNotFound = -9 ;                      // Unable to find establish handle for this language kit
	public static final int LEXMGR_ERR_COMMAND_IS_EMPTY = -11 ;                     // LEXMGR data file is broken
	public static final int LEXMGR_ERR_IllegalChar      = -40 ;                     // Unsupport inputted symbol

	public static final int LEXMGR_ERR_FILE_ERROR       = -16 ;                     // Data file error

	/*
	// Language define
	*/
	public static final int LEXMGR_LANG_UNDEFINED   = 0;
	/**
	 * Language IDs run from 1 to 22 with 0 as undefined. GetPron takes the ID as a short, which
	 * holds all of them.
	 */
	public static final int LEXMGR_LANG_MANDARIN    = 1;
	public static final int LEXMGR_LANG_ENGLISH     = 2;
	public static final int LEXMGR_LANG_GERMAN      = 3;
	public static final int LEXMGR_LANG_SPANISH     = 4;
	public static final int LEXMGR_LANG_FRENCH      = 5;
	public static final int LEXMGR_LANG_ITALIAN     = 6;
	public static final int LEXMGR_LANG_KOREAN      = 7;
	public static final int LEXMGR_LANG_CANTONESE   = 8;
	public static final int LEXMGR_LANG_RUSSIAN     = 9;
	public static final int LEXMGR_LANG_PORTUGUESE  = 10;
	public static final int LEXMGR_LANG_THAI        = 11;
	public static final int LEXMGR_LANG_ARABIC      = 12;
	public static final int LEXMGR_LANG_JAPANESE    = 13;
	public static final int LEXMGR_LANG_DUTCH       = 14;
	public static final int LEXMGR_LANG_POLISH      = 15;
	public static final int LEXMGR_LANG_CZECH       = 16;
	public static final int LEXMGR_LANG_TURKISH     = 17;
	public static final int LEXMGR_LANG_DANISH      = 18;
	public static final int LEXMGR_LANG_SWEDISH     = 19;
	public static final int LEXMGR_LANG_NORWEGIAN   = 20;
	public static final int LEXMGR_LANG_FINNISH     = 21;
        public static final int LEXMGR_LANG_GREEK       = 22;

	/**
	 * Each accent code is the language ID times 100 plus a variant number. For example, Taiwan 101
	 * belongs to Mandarin (1), and Brazil 1001 and Portugal 1002 both belong to Portuguese (10).
	 */
	public static final int LEXMGR_ACCENT_UNDEFINED = 0;
	public static final int LEXMGR_ACCENT_TAIWAN= 101;
	public static final int LEXMGR_ACCENT_CHINA= 102;
	public static final int LEXMGR_ACCENT_MIXED_MANDARIN= 103;
	public static final int LEXMGR_ACCENT_NORTH_AMERICA= 201;
	public static final int LEXMGR_ACCENT_BRITISH= 202;
	public static final int LEXMGR_ACCENT_MIXED_ENGLISH= 203;
	/**
	 * These Spanish-family constants, and Portugal below, use mixed-case prefixes (LexMgr_,
	 * LexMGR_) and must be referenced by their exact spelling.
	 */
	public static final int LexMgr_ACCENT_SPANISH= 401;
	public static final int LexMgr_ACCENT_SOUTH_AMERICA= 402;
	/**
	 * Listed after the Spanish entries, but its value 301 still follows the language-times-100
	 * rule for German (3).
	 */
	public static final int LEXMGR_ACCENT_GERMANY= 301;
	public static final int LEXMGR_ACCENT_FRANCE= 501;
	public static final int LEXMGR_ACCENT_ITALY= 601;
	public static final int LEXMGR_ACCENT_KOREA= 701;
	public static final int LEXMGR_ACCENT_HONGKONG= 801;
	public static final int LEXMGR_ACCENT_RUSSIA= 901;
	public static final int LexMGR_ACCENT_PORTUGAL= 1002;
	public static final int LEXMGR_ACCENT_BRAZIL = 1001;
	public static final int LEXMGR_ACCENT_THAILAND= 1101;
	public static final int LEXMGR_ACCENT_MIDDLEEAST= 1201;
	public static final int LEXMGR_ACCENT_JAPAN= 1301;
	public static final int LEXMGR_ACCENT_NETHERLANDS= 1401;
	public static final int LEXMGR_ACCENT_POLAND= 1501;
	public static final int LEXMGR_ACCENT_CZECH= 1601;
	public static final int LEXMGR_ACCENT_TURKEY= 1701;
	public static final int LEXMGR_ACCENT_DENMARK= 1801;
	public static final int LEXMGR_ACCENT_SWEDEN= 1901;
	public static final int LEXMGR_ACCENT_NORWAY= 2001;
	public static final int LEXMGR_ACCENT_FINLAND= 2101;
        public static final int LEXMGR_ACCENT_GREECE= 2201;

/*
	// Create a Lexicon handle object
	// Return Value > 0 for success, < 0 for faill
*/
	public static native long        Create();

/*
	// Destroy the handle
	// Return:
	//LEXMGR_SUCCESS                      0: success
	//LEXMGR_ERR_KERNEL_NOT_INIT         -1: kernel not initialized
*/
	public static native int         Destroy(long lLexmgr_HDL);

/*
	// Load the resource file
	// Parameters :
	// [in] sFilePath      : Resource file path
	// Return:
	// LEXMGR_SUCCESS               0: success
	// LEXMGR_ERR_IllegalHandle    -7: illegal lexmgr handle
	// LEXMGR_ERR_FILE_ERROR        -16: file error
*/
	public static native int         LoadConvertFile(long lLexmgr_HDL, String sFilePath);

/*
	// AvailableLanguage
	// Parameters :
	// [in/out] nLanList      : array, include available language ID.
        // [in]     nSize      : array size
	// Return Value:
	// >0                : available language number
	// <0                : error code
*/
	public static native int        GetAvailableLanguage(long lLexmgr_HDL, int[] nLanList, int nSize);

/*
	// Get pronunciation of a word.
	// Parameters:
	// [in] lLangID        : language
	// [in] sWord          : Word
	// [out] bySymbol1     : pronuncication(Type 1)
	// [out] bySymbol2     : pronuncication(Type 2)
	// [out] bySymbol3     : pronuncication(Type 3)
	// [in] bKana          : show kana
	// [in] bShorttone     : show tone
	// Return Value:
	// LEXMGR_SUCCESS                 0: Operation successful
	// <0                            Error code
*/
	public static native int        GetPron(long lLexmgr_HDL, short lLangID, String sWord, byte[] bySymbol1, byte[] bySymbol2, byte[] bySymbol3, boolean bKana, boolean bShortTone);
}

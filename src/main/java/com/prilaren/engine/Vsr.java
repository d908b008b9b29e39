package com.prilaren.engine;

/**
 * Static JNI binding for the recognition engine. Every method is native and takes the handle
 * first. The char[] and int[] arguments documented as "stores" are output buffers, so the caller
 * allocates them before the call.
 */
public class Vsr {

	// Grammar flags
    public static final int GA_DEFAULT            = 0;
	/**
	 * These flags are distinct bits, 1 and 16, so they can be ORed into one value. For example, 17
	 * sets both.
	 */
	public static final int GA_NEED_POSTCMD       = 1;	// If Post-command model is set, only those recognition results is accepted, which contain the special post-command words 
	public static final int GA_OPTIONAL_PRECMD    = 16;	// If Pre-command model is set, only those recognition results is accepted, which contain the special pre-command words 
    
    // Flags bitmap for add/del commands
	public static final int CMD_TYPE_SINGLE			= 1;
	/**
	 * Each command type is its own power of two, so a mask can combine them. For example,
	 * CMD_TYPE_PRE | CMD_TYPE_CENTRAL is 10, matching the combined case listed for
	 * RemoveAllCommandEx.
	 */
	public static final int CMD_TYPE_PRE			= 2;
	public static final int CMD_TYPE_POST			= 4;
	public static final int CMD_TYPE_CENTRAL		= 8;
	
	// Maximum buffer size of uttrAdaptFea
	public static final int VSR_MAX_SD_BUFFER_SIZE	= 36;
    
    // Language tags
	public static final int VSR_LANG_UNDEFINED 			= 0x000;

	/**
	 * Language tags run from 1 upward with no gaps; 0 means undefined. The English variants each
	 * have their own tag, so compare against the exact constant rather than a range.
	 */
	public static final int VSR_LANG_MANDARIN_TWN		= 0x001;	// Mandarin_Taiwan
	public static final int VSR_LANG_MANDARIN_CHN 		= 0x002;	// Mandarin_China
	public static final int VSR_LANG_CANTONESE_HK 		= 0x003;	// Cantonese_HongKong
	public static final int VSR_LANG_ENGLISH_USA		= 0x004;	// English_USA
	public static final int VSR_LANG_ENGLISH_UK 		= 0x005;	// English_UK
	public static final int VSR_LANG_GERMAN_GER 		= 0x006;	// German
	public static final int VSR_LANG_SPANISH_SAM 	  	= 0x007;	// Spanish(Latin America)
	public static final int VSR_LANG_FRENCH_FRA		 	= 0x008;	// French_French
	public static final int VSR_LANG_ITALIAN_ITA 		= 0x009;	// Italian
	public static final int VSR_LANG_KOREAN_KOR 		= 0x00a;	// Korean
	public static final int VSR_LANG_RUSSIAN_RUS 		= 0x00b;	// Russian
	public static final int VSR_LANG_PORTUGUESE_BRA		= 0x00c;	// Portuguese(Brazil)
	public static final int VSR_LANG_ENGLISH_CHN 		= 0x00d;	// English_China
	public static final int VSR_LANG_THAI_THA			= 0x00e;	// Thai_Thailand
	public static final int VSR_LANG_ARABIC_ARB 		= 0x00f;	// Arabic
	public static final int VSR_LANG_DUTCH_NL			= 0x010;	// Dutch
	public static final int VSR_LANG_JAPANESE_JP		= 0x011;	// Japanese_Japan
	public static final int VSR_LANG_HINDI_IND 		  	= 0x012;	// Hindi_India
	public static final int VSR_LANG_POLISH_PL 		  	= 0x013;	// Polish_Poland
	public static final int VSR_LANG_CZECH_CZ 		  	= 0x014;	// Czech_CzechRepublic
	public static final int VSR_LANG_TURKISH_TUR 		= 0x015;	// Turkish_Turkey
	public static final int VSR_LANG_DANISH_DEN	 		= 0x016;	// Danish_Denmark
	public static final int VSR_LANG_SWEDISH_SWE 		= 0x017;	// Swedish_Sweden
	public static final int VSR_LANG_NORWEGIAN_NOR		= 0x018;	// Norwegian
	public static final int VSR_LANG_FINNISH_FIN 		= 0x019;	// Finnish_Finland
	public static final int VSR_LANG_GREEK_GRE 		  	= 0x01a;	// Greek_Greece
	public static final int VSR_LANG_PORTUGUESE_POR 	= 0x01b;	// Portuguese
	public static final int VSR_LANG_SLOVAK_SLO 		= 0x01c;	// Slovak
	public static final int VSR_LANG_HUNGARIAN_HUN 		= 0x01d;	// Hungarian
	public static final int VSR_LANG_UKRAINIAN_UKR 		= 0x01e;	// Ukrainian
	public static final int VSR_LANG_ENGLISH_AU 		= 0x01f;	// English_Australia
	public static final int VSR_LANG_ENGLISH_WW 		= 0x020;	// English_WorldWide
	
    // Error Code
	public static final int VSR_SUCCESS                   =   0;	// success return code
	/**
	 * Success is 0 and every error code here is negative. The numbering has gaps (-6, -9, -11 and
	 * others are unused), so test against the named constants rather than assuming a contiguous
	 * range.
	 */
	public static final int VSR_ERR_KERNEL_NOT_INIT       =  -1;	// kernel is not initialized
	public static final int VSR_ERR_TIMEOUT               =  -2;	// timeout
	public static final int VSR_ERR_NEED_MORE_SAMPLE      =  -3;	// no sufficient speech signal
	public static final int VSR_ERR_NO_RESULT             =  -4;	// no recognition result
	public static final int VSR_ERR_COMMAND_EMPTY         =  -5;	// no command in the group
	public static final int VSR_ERR_ILLEGAL_HANDLE        =  -7;	// illegal handle
	public static final int VSR_ERR_NO_HOMONYM            =  -8;	// no homonym result	
	public static final int VSR_ERR_NULL_COMMAND          = -10;	// illegal recognition command
	public static final int VSR_ERR_COMMAND_ALREADY_EXIST = -12;	// the command already exists
	public static final int VSR_ERR_COMMAND_NOT_EXIST     = -13;	// the command does not exist
	public static final int VSR_ERR_NBEST_OUT_RANGE       = -14;	// n-best score index is out of range
	public static final int VSR_ERR_UNKNOWN_CHAR          = -15;	// unrecognizable character
	public static final int VSR_ERR_FILE_ERROR            = -16;	// File not found, file descriptor error or file header error
	public static final int VSR_ERR_FILE_INCOMPLETE       = -17;	// File size error
	public static final int VSR_ERR_NO_LEXMGR             = -18;	// lexicon manager doesn't exist
	public static final int VSR_ERR_TRAINER_NOT_INIT      = -20;	// trainer is not initialized
	public static final int VSR_ERR_ILLEGAL_TEMPLATE_ID   = -21;	// illegal template ID
	public static final int VSR_ERR_NO_AVAILABLE_DATA     = -22;	// no available data in model for the command
	public static final int VSR_ERR_VOICE_TOO_SHORT       = -23;	// the utterance is too short
	public static final int VSR_ERR_TRAINING_FAILED       = -24;	// the training process is failed
	
	/**
	 * Both this code and VSR_ERR_MEM_INSUFFICIENT (-122) describe a memory allocation error, so a
	 * caller checking for out-of-memory must handle both.
	 */
	public static final int VSR_ERR_MEM_INCOMPLETE        = -25;	// memory allocation error
	public static final int VSR_ERR_FEA_BUF_INSUFFICIENT  = -30;	// feature buffer size is insufficient
	public static final int VSR_ERR_FEA_BUF_EMPTY         = -31;	// there is no exist voice feature

	/**
	 * Adaptation errors are grouped in the -2xx range, apart from the general errors above.
	 */
	public static final int VSR_ERR_ADAPT_NOT_ALLOWED     = -201;	// adaptation is not allowed
	public static final int VSR_ERR_ADAPT_INIT_FAILED     = -202;	// adaptation initialization is failed
	public static final int VSR_ERR_ADAPT_UTTR_NOT_ENOUGH = -203;	// utterances are not enough
	public static final int VSR_ERR_ADAPT_ILLEGAL_INDEX   = -204;	// index is illegal
	public static final int VSR_ERR_ADAPT_RESULT_NOT_GOOD = -205;	// adaptation is not good
	public static final int VSR_ERR_ADAPT_FIND_EPD        = -206;	// find EPD error
	public static final int VSR_ERR_ADAPT_DUMP_MODEL_FAILED = -207;	// dump adaptated model is failed
	public static final int VSR_ERR_ADAPT_HAD_BEEN_LOADED   = -208;	// the model had been loaded once
	public static final int VSR_ERR_ADAPT_NOT_FIND_PRON   = -209;	// the pronunciation mismatches lexicon
	
	/**
	 * These codes sit in the -1xx range, apart from the -1 to -31 block, even though some describe
	 * similar conditions.
	 */
	public static final int VSR_ERR_ILLEGAL_SIZE          = -113;	// invalid file size
	public static final int VSR_ERR_ILLEGAL_ATTRIBUTE     = -119;	// illegal attribute name
	public static final int VSR_ERR_COMMAND_FULL          = -120;	// command group is full
	public static final int VSR_ERR_MODEL_NOT_FOUND       = -121;	// illegal model ID
	public static final int VSR_ERR_MEM_INSUFFICIENT      = -122;	// memory allocation error
	
	/**
	 * The model version mismatch is the only code in the -3xx range.
	 */
	public static final int  VSR_ERR_MODEL_NOT_MATCH      = -300;	// Model version mismatch

	/**
	 * This is a command ID value, not a return code. It equals Integer.MAX_VALUE, so compare the
	 * CommandID output against it rather than looking for it among the error codes.
	 */
	public static final int VSR_NoResult_CommandID        = 0x7fffffff;	// The result of recognition does not exist

    /**
     * Model type selectors; DEFAULT is 0 and ADAPTED is 1.
     */
    public static final int MODEL_TYPE_DEFAULT		= 0; // get default model version
    public static final int MODEL_TYPE_ADAPTED		= 1; // get current model version

    static {
        // This runs once, when the class is first loaded. If the library cannot be loaded,
        // initialising the class fails, and no method here can be reached.
        System.loadLibrary("CBSDKToolPro");
    }

    /* Create Speech Recognition engine 
    * return: Rec Handle
    */ 
    public static native long CreateRecognizer(long handle, Object[] pLexicon, int LexiconSize,
            Object[] pGrammar, int GrammarSize, Object[] pModelGroup, int ModelGroupSize,
            int Language);	
    
    /* Destroy Speech Recognition engine
    */ 
    public static native int DestroyRecognizer(long handle);			
    
    /* Set Timeout
        TimeoutFrameInNoResultState, the maximum number of frames engine will wait after the input speech is detected
    */ 
    public static native int SetTimeout(long handle, short TimeoutFrameInNoResultState);
    
    /* Start Recognition, call this before using AddSample
    */
    public static native int StartRecognition(long handle);		
    
    /* Abort Recognition, to make engine's state back to Idle
    */
    public static native int AbortRecognition(long handle);

    /* Add voice samples to the recognizer
    */    
    public static native int	AddSample(long handle, short[] pCepstrum, int Length);

    /* Get Recognition Result
        char[] pName             : stores the "result name"
        char[] pPronunciationName: stores the "pronunciation string name"
        char[] path              : stores the "post-command"
        int[]  CommandID         : stores the "result's ID"
        int[]  PreCommandID      : stores the pre-command's ID
    */    
    public static native int GetResultEx(long handle, char[] pName, char[] pPronunciationName, char[] path,
            int[] CommandID, int[] PreCommandID);

    /* For homonym
    */
    public static native int GetResultHomonym(long handle, char[] pName1, int[] CommandID1, int[] Score1, int[] PreCommandID1,
            char[] pName2, int[] CommandID2, int[] Score2, int[] PreCommandID2, char[] pName3, int[] CommandID3, int[] Score3,
            int[] PreCommandID3);
    
    /* Get the number of commands of the given type in the group
    */
    public static native int GetNumCommandEx(long handle, int CommandType);	
    
    /* Get the command at the given index
        pName          : stores the recognition command string name
        CommandID      : stores the recognition command's ID
        Type           : stores PreCmd/CenCmd/PostCmd/Single
        Size           : the maximum size of pName
    */
    public static native int GetCommandByIndex(long handle, short Index, char[] pName, int[] CommandID,
            int[] Type, int Size);
    
    /* Load and Save Model Group for SI
        path: full filename path
    */
    public static native int LoadCommandEx(long handle, String path, int type);	
    /**
     * CommandType is a mask of CMD_TYPE_* bits, like the other methods with a parameter of that
     * name.
     */
    public static native int SaveCommandEx(long handle, String path, int CommandType); 	
    public static native int LoadCommandEx2(long handle, String path, int type);	
    public static native int SaveCommandEx2(long handle, String path, int CommandType); 
        
    /* Remove all commands for SI
        Type(Can be combination): CMD_TYPE_PRE only pre-commands
                                  CMD_TYPE_POST only post-commands
                                  CMD_TYPE_CENTRAL only centrals
                                  CMD_TYPE_PRE + CMD_TYPE_CENTRAL only pre-commands and centrals
    */
    public static native int RemoveAllCommandEx(long handle, int CommandType);		
    
    /* Add command for SI
        CommandName                 : the recognition command string name
        bOptionalPost               : optional post-command or not
        CommandID                   : recognition result's ID
        CommandType            		: combination of CMD_TYPE_PRE, CMD_TYPE_CENTRAL, CMD_TYPE_POST
    */
    public static native int AddCommandEx(long handle, String CommandName, boolean bOptionalPost, int CommandID,
            int CommandType);
    
    /* Delete command for SI by ID
    */
    public static native int DelCommandByIDEx(long handle, int CommandID, int CommandType);
    
    /* Delete command for SI
        CommandName: the recognition command string name
    */
    public static native int DelCommandByNameEx(long handle, String CommandName, int CommandType);	
    
    /* Delete command for SI
        CommandName	: the recognition command string name
        CommandType	: combination of CMD_TYPE_PRE, CMD_TYPE_CENTRAL, CMD_TYPE_POST
    */
    public static native int DelCommandEx(long handle, String CommandName, int CommandID, int CommandType);		
    
    /* Set model file at the given index
        path:full filename path
    */
    public static native int SetModel(long handle, int index, String path);

    /* Check voice begins
    * return: true means speech start point is detected, otherwise, return false
    */
    public static native boolean	CheckVoiceStart(long handle);

    /* Get number of completed utterances to be added to SD model
    * return: the number of completed utterances
    */
    public static native int	GetNumCompleteUttr(long handle);
                              
    /* Set the lexicon manager size, in hundreds
    */
    public static native int SetLexMgr(long handle, int HundredLexMgrSize);	

    /* Set grammar flag
    */
    public static native int SetGrammar(long handle, int grammarFlag);	

    /* Get model ID
    */
    public static native int	GetModelID(long handle, int index, int[] ModelID);

    /* Get model type
    */
    public static native int GetModelType(long handle, int index);
    
    /* Get recognition result from backup buffer, which saved the NBest results
        index: index for single result
    */
    public static native int GetNBest(long handle, int index, char[] pName, int[] CommandID, int[] score,
            int PreCommandID);
    
    /* Set up accuracy level
    */
    public static native int SetAccuracyLevel(long handle, int EngAccuracyLevel);	
    
    /* Set up rejection level
    */
    public static native int SetRejectionLevel(long handle, int EngAccuracyLevel);
    
    /* Init VR trainer engine, allocate memory and related resources, and set up parameters
    */
    public static native int InitSyncTrainerEx(long handle, String ModelName, int MaxNumSample,
            int FlagNormalizeManner);
    
    /* Add training sample(s) to the retrieved model,
        Label: index of adaptation model
    */
    public static native int AddSyncTrainSample(long handle, short[] pSample, int DataLength, short Label);	
    
    /* Abort VR trainer engine
    */
    public static native int AbortSyncTrainer(long handle);

    /* Close VR trainer engine, and release memory allocated before
    */
    public static native int CloseSyncTrainer(long handle, int[] ModelGroup, int[] Type, int[] NumVoice, int[] result);
    
    /* Abort the current adaptation utterance
    */
    public static native int	AbortAdaptUttr(long handle);
    
    /* This Function can finalize current utterance and begin the new utterance
        Index: index of adaptation model
    */
    public static native int ResetAdaptUttr(long handle, short Index);

    /* This Function can get the feature of the given index, return bytes
    */
    public static native int GetUttrAdaptFea(long handle, char[] Feature, short Index);

    /* This Function can set up feature of the given index, feature's bytes, return bytes
    */
    public static native int SetUttrAdaptFea(long handle, char[] pFeature, int Bytes, short Index);

    /* Get Adapted Model Size
    */
    public static native int GetAdaptModelSize(long handle, int nModelType);

    /* Open a VR trainer engine to retrieve the adapted model
        [out]pFlags: output value
    */
    public static native int InitAdapt(long handle, int FlagTrainModel, int FlagNormalizeManner, int FlagModelQuality,
            int[] pFlags);
    
    /* Start adaptation for this utterance
        Index: index of this adaptation model
        pszCmd: command string name
    */
    public static native int StartAdaptUttr(long handle, short Index, String pszCmd);
    
    /* To inform engine there is no more data, and SD engine will return a result after that
    */
    public static native int EndAdaptUttr(long handle);
    
    /* Close a VR trainer engine, if it was opened to retrieve adapted model before
    */
    public static native int CloseAdapt(long handle);
    
    /* Add training sample(s) to the SD retrieved model
        pSample: input sample buffer
        DataLength: the length of input data
    */
    public static native int AddAdaptSample(long handle, short[] pSample, int DataLength);
    
    /* Start to adaptation SD model
    */
    public static native int TrainAdapt(long handle, boolean bVerifyAdaptedResult, int FlagNormalizeManner, String OutputFilename);
    
    /* Get available languages
        pLanguage: output, no more than MaxLanguageCount
        return value: count of languages
    */
    public static native int GetAvailableLanguage(long handle, int[] pLanguage, int MaxLanguageCount);

    /* Set active language
    */
    public static native int SetActiveLanguage(long handle, int Language, int flag);
    
    /* Set adaptation reject level, current language must support adaptation
    */
    public static native int SetAdaptRejectLevel(long handle, int Level);
    
    /* Select whether the 16k model is used
    */
    public static native boolean SetVsrUse16kModel(boolean is16k);

    /**
     * pSampleArray holds SampleCount entries, so SampleCount must not exceed the array length.
     */
    public static native int AddSDCommand(long handle, String CommandName, int[] pSampleArray, int SampleCount,
            int CommandID, int CommandType);
    
    /**
     * id_size gives the capacity of the CommandID output array.
     */
    public static native int GetCommandIDByName(long handle, String CommandName, int[] CommandID, int id_size);
    /**
     * This takes no name, so it depends on a lookup begun earlier by GetCommandIDByName on the
     * same handle.
     */
    public static native int GetCommandIDByNameNext(long handle, int[] CommandID);
    
    /**
     * Size is the capacity of pName; the string length comes back in StrLen[0].
     */
    public static native int GetCommandNameByID(long handle, int CommandID, char[] pName, int[] StrLen, int Size);
    /**
     * Takes neither an ID nor a size, so it works from state left by GetCommandNameByID on the
     * same handle.
     */
    public static native int GetCommandNameByIDCurr(long handle, char[] pName, int[] StrLen);
    public static native int GetCommandNameByIDNext(long handle, char[] pName, int[] StrLen);
    
    /**
     * SampleArrays, SampleCounts and CommandTypes are parallel outputs, and MaxCount bounds how
     * many entries may be written to them.
     */
    public static native int GetSDCommandByID(long handle, int CommandID, char[] pName, int[] SampleArrays,
            int[] SampleCounts, int[] CommandTypes, int MaxCount);
    /**
     * The Curr and Next variants take no ID, so they continue from GetSDCommandByID on the same
     * handle.
     */
    public static native int GetSDCommandByIDCurr(long handle, char[] pName, int[] SampleArrays, int[] SampleCounts,
            int[] CommandTypes);
    public static native int GetSDCommandByIDNext(long handle, char[] pName, int[] SampleArrays, int[] SampleCounts,
            int[] CommandTypes);
    
    /**
     * Same parallel-output rules as GetSDCommandByID, keyed by name instead of ID.
     */
    public static native int GetSDCommandByName(long handle, String pszCommandName, int[] SampleArrays,
            int[] SampleCounts, int[] CommandTypes, int MaxCount);
    public static native int GetSDCommandByNameCurr(long handle, int[] SampleArrays, int[] SampleCounts,
            int[] CommandTypes);
    public static native int GetSDCommandByNameNext(long handle, int[] SampleArrays, int[] SampleCounts,
            int[] CommandTypes);
    
    /**
     * PhoneticPathMaxLength and SentenceCommandMaxLength are passed as arrays rather than ints,
     * unlike the Size parameters elsewhere.
     */
    public static native int GetNBestPath(long handle, int RecIndex, short[] pCep, char[] pName, char[] pPhoneticPath,
            char[] pSentenceCommand, int[] PhoneticPathMaxLength, int[] SentenceCommandMaxLength);
}

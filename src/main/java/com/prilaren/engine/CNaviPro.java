package com.prilaren.engine;

/**
 * Java binding for the native ASR engine. The static initializer loads the library on first use of
 * the class, so a missing library fails there, before any native call.
 */
public class CNaviPro
{
	static {
		// Resolved through the normal system library search path, not an explicit file path.
		System.loadLibrary( "CNaviPro" );
	}

	/* >= 0 indicates success, < 0 indicates failure */
    public static final int	CVOC_SUCCESS=						0;        	// API succeed

    /* Different types of errors */
    public static final int	CVOC_ERR_SDKError=                    (-1000);    // Other unexpected errors
    /**
     * Every error code is negative, matching the rule above that a value below 0 means failure.
     */
    public static final int	CVOC_ERR_IllegalHandle=                (-1001);    // The ASR instance handle is illegal
    public static final int	CVOC_ERR_IllegalParam=                (-1002);    // Input parameters are illegal
    public static final int	CVOC_ERR_LeaveNoMemory=                (-1003);    // The ASR instance handle does not have enough memory to allocate
    public static final int	CVOC_ERR_InitializeFailed=            (-1004);    // ASR initialization fails
    public static final int	CVOC_ERR_LoadDLLFailed=                (-1005);    // Loading the ASR DLL file fails
    public static final int	CVOC_ERR_LoadModelFailed=            (-1006);    // Loading the ASR model file fails
    public static final int	CVOC_ERR_LoadFuncFailed=            (-1007);
    public static final int	CVOC_ERR_DecodeINIFailed=            (-1008);    // Reading and parsing or decoding internal INI information fails
    public static final int	CVOC_ERR_SetNoParam=                (-1009);    // Settings of some resources (e.g. the path of required model files) do not exist
    public static final int	CVOC_ERR_ParseEINFailed=            (-1010);    // Loading and parsing the setting information of encrypted users fails
    public static final int	CVOC_ERR_OpenFileFailed=            (-1011);    // Opening a file fails
    public static final int	CVOC_ERR_CheckFileFailed=            (-1012);    // Verifying model and resource files fails
    public static final int CVOC_ERR_BuildNewWord=                (-1013);    // The ASR engine can't generate this new word
    public static final int	CVOC_ERR_OpenRecognizer=            (-1014);    // Creating a speech recognizer handle for recognition fails
    public static final int	CVOC_ERR_NewWordNumExceedMax=        (-1015);    // The maximum number of added words is exceeded
    /**
     * The codes from -1050 to -1053 report where an utterance stands during CVOCAddSample and
     * CVOCGetNBest rather than a hard failure. Per the notes on those calls, the same code means
     * different things depending on which call returned it. From CVOCAddSample, NeedMoreSample
     * means an utterance is complete and CVOCGetNBest should be called. From CVOCGetNBest, it
     * means more samples are needed.
     */
    public static final int	CVOC_ERR_FeaBufEmpty=                (-1053);    // Because CVOC_ERR_NeedMoreSample was returned on the previous occasion, no feature data is in internal buffer. Need more speech samples to do recognition.
    public static final int	CVOC_ERR_NeedMoreSample=            (-1052);    // There is no utterance for recognition. Need more speech samples to do recognition.
    /**
     * From CVOCAddSample this still ends an utterance, so CVOCGetNBest is the next call.
     */
    public static final int	CVOC_ERR_NoResult=                    (-1051);    // It returns no recognition result
    /**
     * Returned when samples are fed without a prior CVOCRecogStart. CVOCRecogStart must clear the
     * engine buffer before the first CVOCAddSample.
     */
    public static final int	CVOC_ERR_NoUttrStart=                (-1050);    // The call fails because it is called before CVOCRecogStart is called after CVOCInit is called
    /**
     * Expired (-1100) and UnknownError (-1099) fall outside the -1000 to -1015 and -1050 to -1053
     * ranges. Any check by code range must cover them separately.
     */
    public static final int	CVOC_ERR_Expired=                    (-1100);    // The ASR engine is expired.
    /* Different types of errors */
    public static final int	CVOC_ERR_UnknownError=                (-1099);    // Undefined error code


    /*
    // long CVOCInit(String sIniFile, int[] retValue)
    // Function:   Create the ASR instance handle and load resource files recorded in INI file
    // Parameter:
    //                [in] sIniFile    NULL-terminated UTF-8 encoding string indicats the ini file
    //                [out] retValue
    */
    public native long CVOCInit(String sIniFile,int []retValue);
    /**
     * Variant of CVOCInit that also takes a pool directory and an expert parameter array with its
     * length. Like CVOCInit, it returns a long.
     */
    public native long CVOCInitEx(String sIniFile,String sPoolDir, int []Expert_param_set_byte, int Expert_param_set_Len, int [] Expert_param_set_result);

    /*
    // int CVOCRelease(long lHandle);
    // Function:   Release the ASR instance handle and free the memory occupied by the handle
    // Parameter[in]:   lHandle[in]  ASR instance handle
    // Return: CVOC_SUCCESS
    //            CVOC_ERR_IllegalHandle
    */
    public native int  CVOCRelease(long lHandle);

    /*
    // int CVOCRecogStart(long lHandle)
    // Function:   Clear buffer in the ASR engine and prepare to receive data (referred to speech feature data) and start recognition
    // Parameter[in]:   lHandle[in]  ASR instance handle
    // Return: CVOC_SUCCESS
    //            CVOC_ERR_IllegalHandle
    */
    public native int  CVOCRecogStart(long lHandle);
    /*
    // int CVOCRecogEnd(long lHandle)
    // Function:   Notify the ASR engine that recording is complete
    // Note: Call the API once whenever the recording is completed
    //Parameter:
                lHandle[in] ASR instance handle
    // Return:     CVOC_SUCCESS
    //                CVOC_ERR_IllegalHandle
    */
    public native int  CVOCRecogEnd(long lHandle);

    /*
    // int CVOCGetNBest(long long lHandle, long * pResultIntBuf, TCHAR * pResultStrBuf, int & nResultCount)
    // Function:   Get N-best results
    // Note: Call the API if CVOC_ERR_NoUttrStart, CVOC_ERR_NeedMoreSame or CVOC_ERR_NoResult is returned by CVOCAddSample, which means an utterance is completed even if CVOCRecogEnd doesn't be called
             And if the return value of this API is CVOC_ERR_NeedMoreSame, it means events happen (add clean samples to flush engine) to stop showing N-best results and need more speech samples to do recognition
    // Parameters:
                    // lHandle[in] ASR instance handle
                    // pResultIntBuf[out]: an array of integer indicating CM and LM score of recognition results. Array's index 0 indicates value of the first best results
                    // pResultStrBuf[out]: an array of string indicating the voice tag of recognition result. Array's index 0 indicates value of the first best results
                    // nResultCount[in/out]:
                                       // the maximum number of results that can be stored in text buffer(not exceeding max integer and max string buffer size)
                                       // returned by the actual number of retrieved results
    // return value:
            // CVOC_SUCCESS                        get the desired number of N-best results
            // CVOC_ERR_IllegalHandle
            // CVOC_ERR_IllegalParam
            // CVOC_ERR_NoResult                no recognition result, may occur if CM score is lower than threshold
            // CVOC_ERR_NeedMoreSame            Need more speech samples to do recognition
            // CVOC_ERR_FeaBufEmpty            internal buffer is empty
    */
    public native int  CVOCGetNBest(long lHandle, int[] pResultIntBuf, char[] pResultStrBuf,  int[] nResultCount);

    /*
    // int CVOCAddSample(long lHandle, short * pSample,int nSampleCount)
    // Function:   Feed buffer of speech data to the ASR engine
    // Note: Call this function repeatedly to recognize a model file (or a speech phrase) if the length of voice command exceeds that capability of recording equipment.
             CVOCRecogStart API should be called to clear the engine buffer before calling API for the first time
             When this API returns CVOC_SUCCESS, it means the voice command has not been identified yet, and further calls are required until the API can get results.

    // Parameters:
    //                    lHandle[in] ASR instance handle
    //                    pSample[in]      buffer of speech data
     //                    nSampleCount[in]   the number of samples (2 bytes per sample)
    // return value:
                // CVOC_SUCCESS                        need more speech samples to do recognition
                // CVOC_ERR_IllegalHandle
                // CVOC_ERR_IllegalParam
                // CVOC_ERR_NoResult                no recognition result, may occur if the verification score is lower than threshold
                // CVOC_ERR_NoUttrStart            Can. CVOCRecogStart API can be called once to record the speech length (continuous recording)
                // CVOC_ERR_NeedMoreSmaple        It indicates speech is completely recognized, users can get recognition results using CVOCGetNBest API
    */
    public native int CVOCAddSample(long lHandle, short[] pSample, int nSampleCount);

    /*
    // int CVOCGetNewWordNum(long lHandle)
    // Function:   Get current number of added words of the ASR engine
    // Parameter:   [in] lHandle  ASR instance handle
    // Return: CVOC_SUCCESS
    //            CVOC_ERR_IllegalHandle
    */
    public native int  CVOCGetNewWordNum(long lHandle);

    /*
    // int CVOCGetVersionNumber(TCHAR * pVer)
    // Function:   Get the ASR version information
    // Parameter:   [out]pVer     NULL-terminated UTF-8 encoding string indicats the version information
    // Return: CVOC_SUCCESS
    //           CVOC_ERR_IllegalParam
    */
    public native int  CVOCGetVersionNumber(char[] sVer);

    /*
    // int CVOCSetLibDir(String sIniPath, String sPoolDir)
    // Function:   Set the directories of the libraries illegal file path
    //Parameters:
    //     sPoolDir:     [in] directories of libraries' illegal ile path.
    //                         NULL-terminated UTF-8 encoding string indicates the path.
    */
    public native int  CVOCSetLibDir( String sIniPath, String sPoolDir );

}

package com.huawei.deviceCloud.microKernel.config;

public class UpdateConstant {

    
    /***************001, The Constant Used in Framework Module*************************/
    
	/**
	 * Update check url in develop mode.
	 */
	public static final String DEVELOP_UPDATE_URL = "http://203.0.113.10:8180/plugintest/v2/CheckEx.action";
    /**
     * Update check url in release mode.
     */
	public static final String RELEASE_UPDATE_URL = "http://query.update.example/CloudSDK/v2/CheckEx.action";
    
    /**
     * File path.
     */
	public static final String FILE_PATH = "full/";
    
	/**
	 * Description file.
	 */
    public static final String FILELIST = "filelist.xml";
    
    /**
     * Return value key string.
     */
    public static final String CHANGE_LOG = "changelog";
    
    /**
     * Value key describing latest version information.
     */
    public static final String VERSION_INFO = "versionInfo";
    
    /**
     * File number.
     */
    public static final String FILE_COUNT = "fileCount";
    
    /**
     * Content type value.
     */
    public static final String CONTENT_TYPE_VALUE = "text/json;charset=utf-8";
    
    /**
     * File name.
     */
    public static final String FILE = "file";
    
    /**
     * Cache size of downloading files.
     */
    public static final int DOWNLOAD_BUFFER = 32 * 1024;
    
    /** Valid switch value: Notice set, valid values are true, table open; false, table closed. */
    public static final boolean IS_UPDATE_REMIND_SWITHC_ON = false;
    
    
    /**
     * The return codes for the plug-in cells operation. 
     */
    public static class STATUS{
        /**
         * Success.
         */
        public static final int SUCCESS = 0;
        
        /**
         *  There is no new version.
         */
        public static final int NO_NEW_VERSION = 1;
        
        /**
         * Server busy.
         */
        public static final int SERVER_BUSY = 2;
        
        /**
         * Client need to upgrade.
         */
        public static final int CLIENT_FORCE_UPDATE = 3;
        
        /**
         * Abnormal.
         */
        public static final int SYSTEM_ERROR = -1;
        
        /**
         * Not connected to the Internet.
         */
        public static final int NOT_NETWORK = -2;
        
        /**
         * The plug-in being updated, please wait.
         */
        public static final int UNDER_CHECKING = -3;
        
        /**
         * Invalid parameter.
         */
        public static final int INVALID_PARAMETER = -4;
    }

}

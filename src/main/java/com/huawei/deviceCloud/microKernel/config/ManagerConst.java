package com.huawei.deviceCloud.microKernel.config;

/**
 * Constants class of <code>Manager</code> define some constants facilitate management in
 * the plug and play framework. 
 */
public class ManagerConst {
    /** 
     * Built-in plugin package's default version code. 
     */
    public static final long DEFAULT_VERSION_CODE = -1000;
    
    /** 
     * Version code of the old plugin package. 
     */
    public static final long DEFAULT_OLD_APK_VERSION_CODE=228;
    
    /** Time unit constants. */
    public static class Basic {
		public static final long SECONDS = 1000;
		
		public static final long MINUTES = 60 * 1000;
		
		public static final long HOUR = 60 * 60 * 1000;
		
		public static final long DAY = 24 * 60 * 60 * 1000;
		
		/**
		 * when the method is test mode, set this value, can let call update immediately.
		 */
		public static final long TEST_DAY = 0; //0 for test

	}
    
    /**
     * Network connection status constants. 
     */
    public static class System {
    	/**
    	 * Network connection unavailable.
    	 */
    	public static final int NET_TYPE_NONE = -1;
    	
    	/**
    	 * Mobile network (GPRS,3.5G,etc).
    	 */
        public static final int NET_TYPE_MOBILE = 0;
        
        /**
    	 * WIFI network.
    	 */
        public static final int NET_TYPE_WIFI = 1;
    }
    /**
     *  <code>SimpleDateFormat.format</code> format constants. 
     */
    public static class TimeFormat {
    	/**
    	 * Specify the date output format according to the char type.
    	 */
    	public static final String FORMAT_TO_SSS = "yyyy-MM-dd HH:mm:ss SSS";
    	/**
    	 * Specify the date output format according to the bytes.
    	 */
    	public static final String FORMAT_TO_DD = "yyyyMMdd";
    }
    /**
     * The cells message flag constants.
     */
    public static class Flag {
    	/** The update result showed in the form of notice. */
    	public static final int NOTIFICATION = 0;
    	/** The update result showed in the form of pop-up window.  */
    	public static final int CONFIRM_DIANLOG = 1;
    	/** The update result showed in the background,user can't interfere with the process of update. */
    	public static final int DOWNLOAD_IN_BACKGROUND = 2;
    }
    
    /**
     * Define downloading status messages.
     */
    public static class MessageStateInfo {
    	public static final int DOWNLOAD_SUCCESS = 0;
    	public static final int UPDATE_NOTIFICATION_OLD_PLUGIN_EXIST = 1;
    	public static final int UPDATE_NOTIFICATION_OLD_PLUGIN_NOT_EXIST = 2;
    	public static final int DOWNLOAD_CANCEL = 3;
    	public static final int NO_UPDATE_CURRENT_PLUGIN_EXIST = 4;
    	public static final int NO_UPDATE_CURRENT_PLUGIN_NOT_EXIST = 5;
    	public static final int DOWNLOAD_FAIL_OLD_PLUGIN_EXIST = 6;
    	public static final int DOWNLOAD_FAIL_OLD_PLUGIN_NOT_EXIST = 7;
    	public static final int DOWNLOAD_CANCEL_PLUGIN_NOT_EXIST = 8;
    }
    
    /**
     * Message type in update.
     */
    public static class Update {
        /** Has no new version or has installed current version yet. */
        public static final int CHECK_NO_NEW_VERSION = 8192;
        
        /** There is new version.  */
        public static final int CHECK_NEW_VERSION = 8193;
        
        /** Display the prompt message when download package in the background. */
        public static final int DOWNLOADING = 8194;
        
        /** Package is download. */
        public static final int DOWNLOAD_DONE = 8195;
        
        /** Fail to download. */
        public static final int DOWNLOAD_ERROR = 8196;
        
        /**
         * 在手机数据库表名。
         *  定义在手机数据库表名
         */
        public static final String UPDATE_TABLE = "update_table";
        
        /** Shared preferences file name. */
        public static final String UPDATE_REMIND_SHAREDPREFS_FILE = "update_remind";
        
        /** Latest update date.(<code>yyy-MM-dd</code>) */
        public static final String KEY_LAST_UPDATE_TIME = "last_update_time";
    }
    

}

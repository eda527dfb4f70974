package com.huawei.deviceCloud.microKernel;

/**
 * Unchecked exception of the micro kernel framework: a bad plugin package, a plugin that fails
 * to start or stop, or an invalid plugin list.
 */
public class PluginException extends RuntimeException {

    public PluginException(String message) {
        super(message);
    }

    /**
     * @param message
     * @param code error number of the framework, kept in the message
     * @param cause
     */
    public PluginException(String message, int code, Throwable cause) {
        super(message + " (code " + code + ")", cause);
    }
}

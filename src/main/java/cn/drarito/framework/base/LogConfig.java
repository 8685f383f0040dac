package cn.drarito.framework.base;

/**
 * Log level of the framework's Logger: 1 error, 2 warn, 3 info, 4 debug, 5 verbose;
 * messages above the level are dropped.
 */
public class LogConfig {

    public static int logLevel = 4;
}

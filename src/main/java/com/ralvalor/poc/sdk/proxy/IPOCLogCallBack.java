/*
 * Defines one log callback taking a level, tag and message, plus six string constants naming the
 * levels.
 */
package com.ralvalor.poc.sdk.proxy;

/**
 * 功能：实现本接口的类，可以向创建组件实例的调用方提供日志回调功能， 以便于调用方可以获取组件日志
 **/
public interface IPOCLogCallBack {
	/**
	 * Nothing here checks that logType matches one of the constants below.
	 */
	public void onLogMessage(String logType, String tag, String message);
	
	public static final String LOG_TYPE_V = "Verbose";
	public static final String LOG_TYPE_D = "Debug";
	public static final String LOG_TYPE_I = "Info";
	public static final String LOG_TYPE_W = "Warn";
	public static final String LOG_TYPE_E = "Error";
	public static final String LOG_TYPE_A = "Assert";
}

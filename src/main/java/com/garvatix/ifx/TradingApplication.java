/*
 * Gives the app package an application class that adds nothing to the shared util
 * TradingApplication.
 */
package com.garvatix.ifx;

public class TradingApplication extends com.garvatix.ifx.util.TradingApplication {}

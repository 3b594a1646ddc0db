package com.garvatix.ifx.controller.listener;

public interface VersionInformationListener extends BaseListener {

	/**
	 * Indicates that the version information has been loaded
	 */
	public void versionInformationWasLoaded();
}

/*
 * DriverActivity implements this to show or hide its sliding menu.
 */
package com.teldavik.facebookphotosync;

public interface TopbarToggleInterface {

	public void toggleMenu();
	
}

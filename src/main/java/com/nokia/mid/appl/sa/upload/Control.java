package com.nokia.mid.appl.sa.upload;

/**
 * Told when the application's display becomes active or inactive.
 */
public interface Control {
	void displayActive();

	void displayInactive();
}

/*
 * One SettingsObject shared by every screen; null until something assigns it.
 */
package de.n39x.wirsiegen.utils;

import de.n39x.wirsiegen.objects.SettingsObject;

public class Config {

	/**
	 * The settings every screen reads; MainActivity loads them from settings.dat at start.
	 */
	public static SettingsObject settings = null;
}

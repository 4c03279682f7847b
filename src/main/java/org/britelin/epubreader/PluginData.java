package org.britelin.epubreader;

/** A plugin app as stored in IGR_plugins_table: its icon file, package, class, label and description. */
public class PluginData {
	public String pluginIcon;
	public String pluginPackage;
	public String pluginClass;
	public String pluginLabel;
	public String pluginDesc;

	/**
	 * Keeps the five values as given; nothing is checked here, so any of them may be null.
	 */
	public PluginData(String pluginIcon, String pluginPackage, String pluginClass, String pluginLabel, String pluginDesc) {
		this.pluginIcon = pluginIcon;
		this.pluginPackage = pluginPackage;
		this.pluginClass = pluginClass;
		this.pluginLabel = pluginLabel;
		this.pluginDesc = pluginDesc;
	}
}

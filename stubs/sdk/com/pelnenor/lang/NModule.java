// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.lang;

import com.pelnenor.devices.impl.NDMModuleV1Impl;

/** A module's identity, and the plug-in that the host plugs. */
public class NModule extends NObject {
	private final String name;
	private final String version;
	private final String copyright;
	private final String pluginName;
	private final String componentCategory;
	private final NDMModuleV1Impl plugin;

	public NModule(String name, String version, String copyright, String pluginName, String componentCategory, NDMModuleV1Impl plugin) {
		this.name = name;
		this.version = version;
		this.copyright = copyright;
		this.pluginName = pluginName;
		this.componentCategory = componentCategory;
		this.plugin = plugin;
	}

	public NDMModuleV1Impl getPlugin() {
		return plugin;
	}

	@Override
	public String toString() {
		return String.format("%s %s (%s), plug-in %s, %s", name, version, copyright, pluginName, componentCategory);
	}
}

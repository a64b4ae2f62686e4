// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.devices.impl;

import com.pelnenor.lang.NModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a device-manager plug-in. The host plugs it, then keeps the list of its devices: the
 * plug-in's own list at updateDeviceList, with the devices it adds, removes or loses after that.
 */
public abstract class NDMModuleV1Impl implements NDMInterfaceV1 {
	private NModule module;
	private final List<NDMDevice> devices = new ArrayList<>();

	protected abstract void plugInternal(String directory);

	protected abstract void unplugInternal();

	protected abstract void free(NDMDevice value);

	protected abstract List<NDMDevice> updateDeviceListInternal();

	protected abstract String getPluginComponentCategory();

	protected abstract String getPluginName();

	protected abstract String getModuleName();

	protected abstract String getModuleCopyrightYears();

	protected abstract int getComponentVersionMajor();

	protected abstract int getComponentVersionMinor();

	protected abstract int getModuleVersionBuild();

	protected abstract int getModuleVersionRevision();

	public synchronized NModule getModule() {
		if (module == null) {
			String version = String.format("%d.%d.%d.%d", getComponentVersionMajor(), getComponentVersionMinor(), getModuleVersionBuild(), getModuleVersionRevision());
			module = new NModule(getModuleName(), version, getModuleCopyrightYears(), getPluginName(), getPluginComponentCategory(), this);
		}
		return module;
	}

	public void plug(String directory) {
		plugInternal(directory);
	}

	public void unplug() {
		unplugInternal();
		synchronized (devices) {
			devices.clear();
		}
	}

	/** The host's list of the plug-in's devices. */
	public List<NDMDevice> getDevices() {
		synchronized (devices) {
			return new ArrayList<>(devices);
		}
	}

	protected void updateDeviceList() {
		List<NDMDevice> list = updateDeviceListInternal();
		synchronized (devices) {
			devices.clear();
			if (list != null) devices.addAll(list);
		}
	}

	protected void addDevice(NDMDevice device) {
		synchronized (devices) {
			if (!devices.contains(device)) devices.add(device);
		}
	}

	protected void removeDevice(NDMDevice device) {
		synchronized (devices) {
			devices.remove(device);
		}
	}

	/** A lost device leaves the host's list, as a removed one does. */
	protected void loseDevice(NDMDevice device) {
		removeDevice(device);
	}
}

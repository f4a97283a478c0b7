/*
 * Mutable holder of Wi-Fi management settings; the manager starts disabled, and the
 * signal-strength thresholds default to negative values such as -70, -80 and -85.
 */
package com.torvevik.alert.entity;

public class WiFiInfo {

	public boolean enableWifiManager = false;
	public int minSignalStrength = 0;
	public int minSwitchingDelta = 0;
	
	public int pollingFrequency = 2;
	public String preferredNetwork = "";
	public int roamingSignalStrength = -80;
	public int minimumUsableSignalStrength = -85;
	public int minSwitchingSignalStrength = -70;
	public int usableSignalRetries = 3;
	public int pollingDelay_APSwitch = 5;
	public boolean isResetWiFi = false;
	
}

/*
 * Holds process-wide login settings in one shared instance: agreement and privacy page URLs, the
 * agreement-row and device-verification flags, the server base URL and the callback told about a
 * successful login. DaldaRaWebApi reads the server URL on every request, so changing it redirects
 * later calls. State lives as long as the process, so values set by one screen or test carry over
 * to the next.
 */
package com.daldara.utils;

import com.daldara.interfaces.DaldaRaCallBack;

public class DaldaRaImp {
	private static final DaldaRaImp INSTANCE = new DaldaRaImp();
	private String userAgentUrl;
	private String privacyUrl;
	/**
	 * When true the login screen shows the agreement row and refuses to log in until it is ticked,
	 * as the tests check.
	 */
	private boolean userAgentFlag;
	/**
	 * When true the login flow runs the new-device check the tests exercise.
	 */
	private boolean deviceVerificationFlag;
	private String imei;
	private String appKey;
	private String appChannel;
	/**
	 * Called with the account JSON once login succeeds.
	 */
	private DaldaRaCallBack daldaRaCb;
	private String serverUrl;

	public static DaldaRaImp instance() {
		return INSTANCE;
	}

	public String getUserAgentUrl() {
		return userAgentUrl;
	}

	public void setUserAgentUrl(String userAgentUrl) {
		this.userAgentUrl = userAgentUrl;
	}

	public String getPrivacyUrl() {
		return privacyUrl;
	}

	public void setPrivacyUrl(String privacyUrl) {
		this.privacyUrl = privacyUrl;
	}

	public boolean getUserAgentFlag() {
		return userAgentFlag;
	}

	public void setUserAgentFlag(boolean userAgentFlag) {
		this.userAgentFlag = userAgentFlag;
	}

	public boolean getDeviceVerificationFlag() {
		return deviceVerificationFlag;
	}

	public void setDeviceVerificationFlag(boolean deviceVerificationFlag) {
		this.deviceVerificationFlag = deviceVerificationFlag;
	}

	public String getImei() {
		return imei;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppChannel() {
		return appChannel;
	}

	public DaldaRaCallBack getDaldaRaCb() {
		return daldaRaCb;
	}

	public void setDaldaRaCb(DaldaRaCallBack daldaRaCb) {
		this.daldaRaCb = daldaRaCb;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
}

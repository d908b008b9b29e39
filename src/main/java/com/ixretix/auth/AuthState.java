package com.ixretix.auth;

/**
 * The edition's registration state, shared by the start, registration and settings screens.
 */
public class AuthState {
	public enum RegistryType {
		em_LocalRegistry, em_RegistryPioneer, em_OnLineAuth
	}

	public enum AppFlavor {
		em_None, em_Papago, em_About, em_reg_login
	}

	/** How this edition is registered: by a code checked on the device unless set otherwise. */
	public static RegistryType registryType = RegistryType.em_LocalRegistry;
	/** Which screen opened the registration pages. */
	public static AppFlavor appFlavor = AppFlavor.em_None;
	/** Set when the registration pages leave an online authorisation check for the next resume. */
	public static boolean authPending = false;
	/** The product's folder under the storage root and under NaviFolder. */
	public static final String productFolder = "M11General";
}

package com.alterel.tm.kdh.installer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppConstants {

	/**
	 * Keys whose values the summary log shows masked: the passwords the pages store.
	 */
	public static final List<String> PROPERTIES_NO_SHOW_SUMMARY_INFO = Collections.unmodifiableList(
			Arrays.asList("jdbc.password", "auth.ldap.ssl.keystore.password"));

	private AppConstants() {
	}
}

package com.alterel.tm.monitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * Reads string values from the Windows registry through the private natives of
 * java.util.prefs.WindowsPreferences (Java 11+ signatures, handles are long). Windows only; the jar
 * manifest opens java.prefs/java.util.prefs (Add-Opens), otherwise run with
 * --add-opens java.prefs/java.util.prefs=ALL-UNNAMED.
 */
public class WinRegistry {

	private static final int KEY_READ = 0x20019;
	private static final int ERROR_SUCCESS = 0;

	private WinRegistry() {
	}

	/**
	 * Returns the value, or null when the key or the value does not exist.
	 */
	public static String readString(int hkey, String key, String valueName)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Class<?> prefsClass = Preferences.userRoot().getClass();
		Method openKey = method(prefsClass, "WindowsRegOpenKey", long.class, byte[].class, int.class);
		Method closeKey = method(prefsClass, "WindowsRegCloseKey", long.class);
		Method queryValue = method(prefsClass, "WindowsRegQueryValueEx", long.class, byte[].class);

		long[] handles = (long[]) openKey.invoke(null, (long) hkey, toCstr(key), KEY_READ);
		if (handles[1] != ERROR_SUCCESS) {
			return null;
		}
		try {
			byte[] value = (byte[]) queryValue.invoke(null, handles[0], toCstr(valueName));
			return value != null ? new String(value).trim() : null;
		} finally {
			closeKey.invoke(null, handles[0]);
		}
	}

	private static Method method(Class<?> cls, String name, Class<?>... types) throws IllegalAccessException {
		try {
			Method m = cls.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m;
		} catch (NoSuchMethodException | RuntimeException e) {
			throw new IllegalAccessException("registry access unavailable: " + e);
		}
	}

	private static byte[] toCstr(String str) {
		byte[] result = new byte[str.length() + 1];
		for (int i = 0; i < str.length(); i++) {
			result[i] = (byte) str.charAt(i);
		}
		result[str.length()] = 0;
		return result;
	}
}

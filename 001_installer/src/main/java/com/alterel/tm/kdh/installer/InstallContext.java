/*
 * Holds installer state in one process-wide instance: a map of free-form variables and one
 * Properties set per configuration file type. Loading reads each file from a config directory,
 * then lays the values already held in memory over the file values, so in-memory edits survive a
 * reload. Reads create an empty set on demand, so callers never get a null set. saveConfiguration
 * writes chosen sets back under the private directory of the install path, so the install.path
 * variable must be set first; the database file name also depends on the type.system.install
 * variable.
 */
package com.alterel.tm.kdh.installer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallContext {

	private static Logger logger = LoggerFactory.getLogger(InstallContext.class);
	/**
	 * Volatile so that the double-checked locking in getCtx publishes a fully built instance to
	 * other threads.
	 */
	private static volatile InstallContext installContext;
	private Map<ProprtiesCtxType, Properties> ctxProperties = new ConcurrentHashMap<ProprtiesCtxType, Properties>();
	private Map<String, Object> vars = new ConcurrentHashMap<String, Object>();
	
	/**
	 * Lazily creates the singleton; the second null check inside the lock stops two threads that
	 * both saw null from building two instances.
	 */
	public static InstallContext getCtx() {
		if (installContext == null) {
			synchronized (InstallContext.class) {
				if (installContext == null)
					installContext = new InstallContext();
			}
		}
		return installContext;
	}

	private InstallContext() {
	}

	public void putVarsCtxVal(String key, Object val) {
		vars.put(key, val);
	}

	/**
	 * Drops every variable whose key starts with show.initial.; removing while streaming is
	 * allowed because ConcurrentHashMap key-set iteration is weakly consistent and does not throw
	 * on concurrent change.
	 */
	public void clearVarsCtxInitialShow() {
		vars.keySet().stream().filter(key -> key.startsWith("show.initial."))
		.forEach(key -> vars.remove(key));
	}
	
	public Object getVarsCtxVal(String key) {
		return vars.get(key);
	}

	/**
	 * Reloads every file type while holding this instance's lock, so two reloads cannot
	 * interleave; the other accessors do not take this lock.
	 */
	private void refreshCtxProperties(Path configDirPath) {
		synchronized (this) {
			Stream.of(ProprtiesCtxType.values()).forEach(proprtiesCtxType -> refreshCtxPropertiesByCtx(proprtiesCtxType, configDirPath));
		}
	}

	/**
	 * Snapshots the current values, drops the set, loads the file, then writes the snapshot on
	 * top. Example: the file has port=8080 and memory has port=9090, so the result is port=9090;
	 * keys found only in the file keep their loaded values.
	 */
	private void refreshCtxPropertiesByCtx(ProprtiesCtxType proprtiesCtxType, Path configDirPath) {
		Properties propertiesCurr = getPropertiesFromCtxByType(proprtiesCtxType);
		Properties propertiesTmp = (Properties) propertiesCurr.clone();
		removePropertiesFromCtxByType(proprtiesCtxType);
		loadPropertiesFromFile(proprtiesCtxType, configDirPath);
		for (String propertyName : propertiesTmp.stringPropertyNames()) {
			writeProperty(proprtiesCtxType, propertyName, propertiesTmp.getProperty(propertyName));
		}
	}

	private void removePropertiesFromCtxByType(ProprtiesCtxType proprtiesCtxType) {
		ctxProperties.remove(proprtiesCtxType);
	}

	/**
	 * In each handled case a set for the type is left in the map: an empty one when the directory
	 * or file is missing or reading fails. A missing directory also means a missing file, so the
	 * second check then returns.
	 */
	private void loadPropertiesFromFile(ProprtiesCtxType proprtiesCtxType, Path configDirPath) {
		if (Files.notExists(configDirPath)) {
			ctxProperties.put(proprtiesCtxType, new Properties());
		}
		String fileName = proprtiesCtxType.getFileName();
		Path fileProperties = Paths.get(configDirPath.toString(), fileName);
		Properties properties = null;
		if (Files.notExists(fileProperties)) {
			ctxProperties.put(proprtiesCtxType, new Properties());
			return;
		}
		try (FileInputStream fin = new FileInputStream(fileProperties.toFile())) {
			// The set was removed just before this, so this call creates a fresh empty set in the
			// map and the file is loaded into it.
			properties = getPropertiesFromCtxByType(proprtiesCtxType);
			properties.load(new StringReader(preparePropertiesFile(fin)));
		} catch (IOException e) {
			logger.error("error load properties file, " + fileName, e);
			ctxProperties.put(proprtiesCtxType, new Properties());
		}
	}

	/**
	 * Rewrites backslashes before Properties.load, which would otherwise read them as escapes, so
	 * Windows paths survive: a doubled backslash becomes one '/', a single backslash before ':' or
	 * '=' stays an escape, and any other single backslash becomes '/'. Example: dir=C:\app\\conf
	 * reads as C:/app/conf. Each byte is taken as one char, and a backslash that is the last byte
	 * of the file is dropped.
	 */
	private String preparePropertiesFile(FileInputStream fin) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		boolean precedingBackslash = false;
		while ((b = fin.read()) != -1) {
			char ch = (char) b;
			if (ch == '\\') {
				if (precedingBackslash) {
					sb.append('/');
					precedingBackslash = false;
				} else {
					precedingBackslash = true;
				}
			} else {
				if (precedingBackslash) {
					if (ch == ':' || ch == '=') {
						sb.append('\\');
					} else {
						sb.append('/');
					}
					precedingBackslash = false;
				}
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Configuration files the context manages, each with a base file name and a flag for whether
	 * the name gets a product prefix.
	 */
	public enum ProprtiesCtxType {
		SERVER_PPOPERTIES_CTX("server.properties", false), LICENCE_PPOPERTIES_CTX("license.properties",
				false), NOTIFICATIONS_PROPERTIES_CTX("notifications.properties",
						false), SW_UPDATE_PROPERTIES_CTX("sw_update.properties",
								false), AUTH_PROPERTIES_CTX("auth.properties", false), KDH_SYNC_PROPERTIES_CTX("kdh-sync.properties", false), KDH_MC_HSM_PROPERTIES(
										"kdh-mc-hsm.properties", false), DB_PROPERTIES("db.properties", true), KNOX_PROPERTIES("cah-knox.properties", false), TS_PLUS_DB_PROPERTIES(
												"lisa.properties", false), JVM_PROPERTIES("jvm.properties", false);
		private String fileName;
		private boolean isPrefixProduct;

		/**
		 * Only prefixed types, here just DB_PROPERTIES, change their name: with
		 * type.system.install set to KDH the result is kdh-db.properties, and with it unset the
		 * name stays db.properties. The variable must hold an InstallSystemID or the cast fails.
		 */
		public String getFileName() {
			if (!isPrefixProduct())
				return fileName;
			String resultFileName = fileName;
			InstallContext ctx = InstallContext.getCtx();     
			if (ctx.getVarsCtxVal("type.system.install") != null) {
				resultFileName = ((InstallSystemID) ctx.getVarsCtxVal("type.system.install")).name().toLowerCase() + "-"
						+ resultFileName;
			}
			return resultFileName;
		}

		public boolean isPrefixProduct() {
			return isPrefixProduct;
		}

		ProprtiesCtxType(String fileName, boolean isPrefixProduct) {
			this.fileName = fileName;
			this.isPrefixProduct = isPrefixProduct;
		}

	}

	/**
	 * Creates the set on the first write; removing and then setting the key has the same effect as
	 * a plain overwrite.
	 */
	public void writeProperty(ProprtiesCtxType proprtiesCtxType, String property, String valProperty) {
		if (ctxProperties.get(proprtiesCtxType) == null)
			ctxProperties.put(proprtiesCtxType, new Properties());
		Properties properties = ctxProperties.get(proprtiesCtxType);
		if (properties.getProperty(property) != null) {
			properties.remove(property);
		}
		properties.setProperty(property, valProperty);
	}

	public String getProperty(ProprtiesCtxType proprtiesCtxType, String property) {
		Properties properties = getPropertiesFromCtxByType(proprtiesCtxType);
		return properties.get(property) == null ? null : properties.getProperty(property);
	}

	/**
	 * Falls back to defaultValue only when the key is absent; an empty stored value is returned as
	 * it is.
	 */
	public String getProperty(ProprtiesCtxType proprtiesCtxType, String property, String defaultValue) {
		Properties properties = getPropertiesFromCtxByType(proprtiesCtxType);
		return properties.getProperty(property) == null ? defaultValue : properties.getProperty(property);
	}

	public void removeProperty(ProprtiesCtxType proprtiesCtxType, String property) {
		Properties properties = getPropertiesFromCtxByType(proprtiesCtxType);
		if (properties.getProperty(property) != null)
			properties.remove(property);
	}

	/**
	 * Creates and stores an empty set for a type not loaded yet, so reads never return null.
	 */
	public Properties getPropertiesFromCtxByType(ProprtiesCtxType proprtiesCtxType) {
		Properties result = null;
		result = ctxProperties.get(proprtiesCtxType);
		if (result == null) {
			ctxProperties.put(proprtiesCtxType, new Properties());
			return ctxProperties.get(proprtiesCtxType);
		}
		return result;

	}

	public void saveConfiguration(ProprtiesCtxType... proprtiesCtxTypes) throws SaveConfigException {
		if (proprtiesCtxTypes == null || proprtiesCtxTypes.length < 1) {
			throw new SaveConfigException("error is not specified file settings");
		}
		for (ProprtiesCtxType proprtiesCtxType : proprtiesCtxTypes) {
			Properties properties = getPropertiesFromCtxByType(proprtiesCtxType);
			Path configDir = Paths.get(getInstallDirPathStr(), "private");
			Path fileProperties = Paths.get(configDir.toString(), proprtiesCtxType.getFileName());
			try (FileOutputStream fos = new FileOutputStream(fileProperties.toFile())) {
				properties.store(fos, null);
			} catch (IOException e) {
				throw new SaveConfigException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Unlike getInstallDirPathStr, this throws NullPointerException when install.path is unset.
	 */
	public Path getInstallDirPath() {
		return Paths.get(vars.get("install.path").toString());
	}

	public String getInstallDirPathStr() {
		return vars.get("install.path") == null ? null : vars.get("install.path").toString();
	}

	/**
	 * A null argument selects the private directory under install.path.
	 */
	public void loadPropertiesFromPrivateDir(Path privateDir) {
		if (privateDir == null) {
			privateDir = Paths.get(getInstallDirPathStr(), "private");
		}
		refreshCtxProperties(privateDir);
	}

	public void printVarsCtxVal() {
		processMapForLog(vars);
	}
	
	public void printPropertyInstallProcess() {
		// Logs the non-empty sets in enum declaration order, since enum keys compare by ordinal.
		Map<ProprtiesCtxType, Properties> sortedMap = ctxProperties.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue,
						LinkedHashMap::new));
		sortedMap.forEach((k, v) -> printLogProperties(k, v));
	}

	private void printLogProperties(ProprtiesCtxType k, Properties v) {
		// Copies the Properties entries into a plain map so they can go through the shared log
		// formatter.
		Map<String, Object> mapProperties = new HashMap<>((Map) v);
		if (mapProperties.isEmpty())
			return;
		logger.info("");
		logger.info("[" + k.name() + "] file for properties : " + k.getFileName());
		processMapForLog(mapProperties);
	}

	private void processMapForLog(Map<String, Object> mapIn) {
		// Keys are sorted alphabetically; the merge function never runs because keys taken from a
		// map are already unique.
		Map<String, Object> sortedMap = mapIn.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue,
						LinkedHashMap::new));
		sortedMap.forEach((key, value) -> printLogValue(key, value));
	}
	
	private void printLogValue(String k, Object v) {
		// Values whose key is in the no-show list are logged masked.
		if (AppConstants.PROPERTIES_NO_SHOW_SUMMARY_INFO.contains(k)) {
			v = "*********";
		}
		logger.info("   [" + k + "] "
				+ " value : " + v);
	}

}

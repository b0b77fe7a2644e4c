/*
 * Abstract base for the installer's database backends. Each backend has an id that selects its
 * caption key, builds a config panel, reads and writes JDBC settings from properties or the
 * install context, and tests a connection that fails with DbCheckException. The base also locates
 * driver jars under the install directory.
 */
package com.alterel.tm.kdh.installer.dba;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.JPanel;

public abstract class SupportedDB {
	/**
	 * Extends SQLException, so callers catching SQLException also catch check failures.
	 */
	public static class DbCheckException extends SQLException {
		private static final long serialVersionUID = 6422704475114961708L;

		public DbCheckException(String reason) {
			super(reason);
		}
	}
	/**
	 * Read once when the backend object is constructed.
	 */
	protected InstallContext ctx = InstallContext.getCtx();
	protected String id;

	public SupportedDB(String id) {
		this.id = id;
	}

	public String getCaption() {
		// For example, id "oracle" gives the key "caption.db.oracle".
		return MainFrame.resources.getString("caption.db."+ id);
	}
	
	public boolean isDefault() {
		return false;
	}
	
	public abstract JPanel createConfigPanel();

	
	public String getId() {
		return id;
	}

	public abstract boolean readProperties(Properties props);
	
	public abstract boolean readPropertiesCtx(InstallContext.ProprtiesCtxType proprtiesCtxType);

	public abstract void check() throws DbCheckException;
	public abstract void check(String jdbcUrl, String user, String password) throws DbCheckException;

	// Looks for a driver jar named baseName*.jar under <install dir>/prepare_install/lib
	protected File findJdbcDriverJar(String baseName) throws IOException {
		try {
			// Walks the tree recursively and returns the first match in walk order, or null when
			// none matches.
			Path tmpDir = Paths.get(ctx.getInstallDirPathStr(), "prepare_install", "lib");
			try (Stream<Path> walk = Files.walk(tmpDir)) {
				Path fileJdbc = walk.filter(file -> file.getFileName().toString().startsWith(baseName) && file.getFileName().toString().endsWith(".jar")).findFirst()
						.orElse(null);

				return fileJdbc == null ? null : fileJdbc.toFile();
			}
		} catch (Exception e) {
			// Any failure, such as a missing directory, is rethrown as an IOException that keeps
			// only the message.
			throw new IOException(e.getMessage());
		}
	}

	@Deprecated
	public abstract void saveConfiguration(Properties props);
	
	public abstract void saveConfigurationCtx(InstallContext.ProprtiesCtxType proprtiesCtxType);


	@Deprecated
	public abstract boolean isThisBundle(String name);

	
}

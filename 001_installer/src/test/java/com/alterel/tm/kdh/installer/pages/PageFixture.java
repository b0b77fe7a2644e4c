package com.alterel.tm.kdh.installer.pages;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.ProcessType;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Sets up the install context the way MainFrame does before it builds the pages, and answers the
 * modal dialogs a page opens, as its user would.
 * Servers (started by .ci/run): MariaDB 127.0.0.1:3306 db clas user tm/tmpass, slapd
 * ldap://127.0.0.1:10389 and ldaps://127.0.0.1:10636 (trust store /tmp/slapd/trust.jks).
 */
final class PageFixture {
	static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/clas?allowMultiQueries=true&characterEncoding=UTF-8";

	private PageFixture() {
	}

	/** Fresh context for one component; silent as MainFrame.silentMain sets it, else as main does. */
	static InstallContext context(Path install, boolean silent, String component) throws IOException {
		InstallContext ctx = InstallContext.getCtx();
		for (InstallContext.ProprtiesCtxType t : InstallContext.ProprtiesCtxType.values()) {
			ctx.getPropertiesFromCtxByType(t).clear();
		}
		ctx.clearVarsCtxInitialShow();
		ctx.putVarsCtxVal("system.silent", silent);
		ctx.putVarsCtxVal("install.path", install.toFile());
		ctx.putVarsCtxVal("os.type.install", OsType.linux);
		ctx.putVarsCtxVal("type.system.install", InstallSystemID.findComponentPath(component));
		ctx.putVarsCtxVal("process.type", ProcessType.install);
		ctx.putVarsCtxVal("install.components", Collections.singletonList(component));
		Files.createDirectories(install.resolve("private"));
		// CopyPage puts the installer's lib/ (JDBC drivers) here
		Path lib = Files.createDirectories(install.resolve("prepare_install").resolve("lib"));
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(Paths.get("target", "classes", "lib"), "*.jar")) {
			for (Path jar : jars) {
				if (Files.notExists(lib.resolve(jar.getFileName()))) {
					Files.copy(jar, lib.resolve(jar.getFileName()));
				}
			}
		}
		return ctx;
	}

	/**
	 * As MainFrame.silentMain: a silent context installing into tmp/install, with the private
	 * directory tmp/silent holding the given files (name to text) loaded into it.
	 */
	static InstallContext silent(Path tmp, String component, Map<String, String> privateFiles) throws IOException {
		InstallContext ctx = context(tmp.resolve("install"), true, component);
		Path privateDir = Files.createDirectories(tmp.resolve("silent"));
		for (Map.Entry<String, String> e : privateFiles.entrySet()) {
			Files.writeString(privateDir.resolve(e.getKey()), e.getValue());
		}
		ctx.putVarsCtxVal("private.silent.dest.path", privateDir);
		ctx.loadPropertiesFromPrivateDir(privateDir);
		return ctx;
	}

	/** The page as the wizard shows it for the first time: visible, then shown. */
	static <T extends BaseConfigWizardPage> T shown(T page) {
		InstallContext.getCtx().clearVarsCtxInitialShow();
		assertTrue(page.isPageVisible());
		page.onShow();
		return page;
	}

	static Properties saved(Path install, String fileName) throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(install.resolve("private").resolve(fileName))) {
			p.load(in);
		}
		return p;
	}

	private static Thread watchdog;

	/** Skips without a display; closes a dialog nobody answers within 10 s, so a failing page does not hang the run. */
	static synchronized void needDisplay() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs an X display (Xvfb)");
		if (watchdog == null) {
			watchdog = new Thread(() -> {
				java.util.Map<Window, Long> since = new java.util.WeakHashMap<>();
				while (true) {
					long now = System.currentTimeMillis();
					for (Window w : Window.getWindows()) {
						if (!(w instanceof JDialog) || !w.isShowing()) {
							since.remove(w);
						} else if (now - since.computeIfAbsent(w, k -> now) > 10000) {
							since.remove(w);
							SwingUtilities.invokeLater(() -> w.setVisible(false));
						}
					}
					sleep(500);
				}
			});
			watchdog.setDaemon(true);
			watchdog.start();
		}
	}

	/**
	 * Acts on the modal dialogs as they open: each step takes the newest showing dialog other than
	 * the one the step before acted on. Returns the messages of the option panes seen.
	 */
	@SafeVarargs
	static List<String> answer(Consumer<JDialog>... steps) {
		List<String> messages = Collections.synchronizedList(new ArrayList<>());
		Thread t = new Thread(() -> {
			JDialog previous = null;
			for (Consumer<JDialog> step : steps) {
				JDialog d = null;
				for (long end = System.currentTimeMillis() + 20000; d == null && System.currentTimeMillis() < end;) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing() && w != previous) {
							d = (JDialog) w;
						}
					}
					sleep(d == null ? 50 : 300);
				}
				if (d == null) {
					return;
				}
				JOptionPane pane = find(d, JOptionPane.class, 0);
				if (pane != null) {
					messages.add(String.valueOf(pane.getMessage()));
				}
				JDialog dialog = d;
				SwingUtilities.invokeLater(() -> step.accept(dialog));
				previous = d;
			}
		});
		t.setDaemon(true);
		t.start();
		return messages;
	}

	static Consumer<JDialog> click(String text) {
		return d -> button(d, text).doClick();
	}

	static AbstractButton button(Container c, String text) {
		for (int i = 0;; i++) {
			AbstractButton b = find(c, AbstractButton.class, i);
			if (b == null || text.equals(b.getText())) {
				return b;
			}
		}
	}

	/** The index-th component of that type, depth first. */
	static <T> T find(Container c, Class<T> type, int index) {
		List<T> all = new ArrayList<>();
		collect(c, type, all);
		return index < all.size() ? all.get(index) : null;
	}

	private static <T> void collect(Container c, Class<T> type, List<T> all) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				all.add(type.cast(child));
			}
			if (child instanceof Container) {
				collect((Container) child, type, all);
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

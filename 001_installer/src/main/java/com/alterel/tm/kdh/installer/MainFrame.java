/*
 * Runs a Swing wizard that installs, configures, upgrades or uninstalls a component, or the same
 * steps without a window when the command line has --silent. main fills the shared InstallContext
 * with OS type, component, system id, mode flags and the install path before any page or frame
 * exists, because the pages and the frame read those values. In GUI mode the frame shows the
 * visible pages one after another as cards; once no visible page is left it saves every page's
 * configuration, may restart services, and exits. Silent mode walks the same page list and calls
 * each visible page's silent step. ProgressDialog runs slow work off the event thread behind a
 * modal wait dialog.
 */
package com.alterel.tm.kdh.installer;

import com.alterel.tm.kdh.installer.components.Artifact;
import com.alterel.tm.kdh.installer.components.MultiLangString;
import com.alterel.tm.kdh.installer.components.SilentInstallMeta;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.pages.CAHDatabasePage;
import com.alterel.tm.kdh.installer.pages.CAHKnoxPage;
import com.alterel.tm.kdh.installer.pages.CLASDatabasePage;
import com.alterel.tm.kdh.installer.pages.ChooseActionPage;
import com.alterel.tm.kdh.installer.pages.ChooseDirForLogPage;
import com.alterel.tm.kdh.installer.pages.ChooseDirPage;
import com.alterel.tm.kdh.installer.pages.ComponentChoosePage;
import com.alterel.tm.kdh.installer.pages.CopyPage;
import com.alterel.tm.kdh.installer.pages.ErrorPage;
import com.alterel.tm.kdh.installer.pages.IcePakPage;
import com.alterel.tm.kdh.installer.pages.JavaPathPage;
import com.alterel.tm.kdh.installer.pages.JettyConfigPage;
import com.alterel.tm.kdh.installer.pages.KDHDatabasePage;
import com.alterel.tm.kdh.installer.pages.KdhGPBExchangePage;
import com.alterel.tm.kdh.installer.pages.KdhMCExchangePage;
import com.alterel.tm.kdh.installer.pages.KdhMCHsmPage;
import com.alterel.tm.kdh.installer.pages.LDAPConfigPage;
import com.alterel.tm.kdh.installer.pages.LicensePage;
import com.alterel.tm.kdh.installer.pages.MaSwHxpPage;
import com.alterel.tm.kdh.installer.pages.MonitoringDatabasePage;
import com.alterel.tm.kdh.installer.pages.NotificationsPage;
import com.alterel.tm.kdh.installer.pages.SuccessPage;
import com.alterel.tm.kdh.installer.pages.TSPlusDatabasePage;
import com.alterel.tm.kdh.installer.pages.TcpIpConfigPage;
import com.alterel.tm.kdh.installer.pages.UninstallPage;
import com.alterel.tm.kdh.installer.pages.WizardPage;
import com.alterel.tm.kdh.installer.pagesservice.InstallerService;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistrator;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistratorFactory;
import com.alterel.tm.kdh.installer.serviceregistr.serviceresolve.ServiceOS;
import com.alterel.tm.kdh.installer.serviceregistr.serviceresolve.ServiceResolver;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the nested dialogs and by the static silent path, which run without a frame
	 * instance.
	 */
	static final Logger logger = LoggerFactory.getLogger(MainFrame.class);
	
	public static final int KDH_CLIENT_MC = 1;
	public static final int KDH_CLIENT_GPB = 2;
	public static final int KDH_CLIENT_TINKOFF = 3;
	public static final int KDH_CLIENT_PSP = 4;
	public static final int KDH_CLIENT_OW = 5;
	public static final int KDH_CLIENT_CREDITEUROPE = 6;
	public static final int KDH_CLIENT_ALTEREL = 255;

	private JPanel navPanel;
	private JPanel wizardPanel;
	private JButton btnBack;
	/**
	 * Index into pages of the card being shown; -1 only before the constructor's first goForward,
	 * which makes that call skip the onBeforeNext check.
	 */
	private int currentPage;
	private JButton btnNext;
	private JLabel labelPageTitle;
	private JButton btnInfo;
	
	public static BufferedImage appIcon;
	
	/**
	 * Set by the constructor and used as the owner of the cancel confirmation and of the version
	 * dialog, so those need a frame to have been built.
	 */
	public static MainFrame mainFrame;
	
	public static ResourceBundle resources = ResourceBundle.getBundle("strings");

	/**
	 * Assigned only in main, so it must be set before createPages or the constructor run;
	 * getCaption and getLogoName read it while the frame is still being built.
	 */
	private static InstallContext ctx;
	
	/**
	 * List position doubles as the CardLayout key, so reordering createPages changes both the
	 * wizard order and which card a given index shows.
	 */
	private List<WizardPage> pages;

	/**
	 * Builds the logo and title band at the top, the card area in the middle and the navigation
	 * bar at the bottom, then shows the first visible page before pack so the window size fits
	 * that content.
	 */
	public MainFrame() throws Exception {
		mainFrame = this;
		
		setTitle(getCaption());
		
		appIcon = ImageIO.read(getClass().getResource("/appicon.png"));
		setIconImage(appIcon);
		pages = createPages();

		setLayout(new BorderLayout());
		navPanel = new JPanel();
		navPanel.setLayout(new BoxLayout(navPanel, BoxLayout.X_AXIS));
		
		JPanel logoPanel = new JPanel();
		logoPanel.setBackground(Color.white);
		logoPanel.setLayout(new BorderLayout());
		logoPanel.setPreferredSize(new Dimension(0, 100));
		
		JLabel logo = new JLabel(new ImageIcon(ImageIO.read(getClass().getResourceAsStream(getLogoName()))));
		logoPanel.add(logo, BorderLayout.WEST);
		
		labelPageTitle = new JLabel();
		labelPageTitle.setBorder(new EmptyBorder(0, 20, 0, 0));
		labelPageTitle.setFont(new Font("dialog", Font.BOLD, 32));
		
		logoPanel.add(labelPageTitle);
		
		wizardPanel = new JPanel();
		wizardPanel.setLayout(new CardLayout());
		wizardPanel.setMinimumSize(new Dimension(600, 400));
		wizardPanel.setBorder(new EmptyBorder(5,  5,  5, 5));
		
		// Card names are the list indexes as strings, "0" to "24", matching the key showPage
		// passes to CardLayout.show.
		int n = 0;
		for (final WizardPage p : pages) {
			wizardPanel.add((Component)p, Integer.toString(n++));
		}
		wizardPanel.setPreferredSize(new Dimension(600, 450));
		add(wizardPanel, BorderLayout.CENTER);

		add(navPanel, BorderLayout.SOUTH);
		
		add(logoPanel, BorderLayout.NORTH);
		
		navPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		btnInfo = new JButton("?");
		// Stays disabled here; main turns it on only when an existing installation was found,
		// since the version dialog reads files under install.path.
		btnInfo.setEnabled(false);
		navPanel.add(btnInfo);
		navPanel.add(Box.createHorizontalGlue());
		btnBack = new JButton(resources.getString("nav.back"));
		btnBack.setEnabled(false);
		navPanel.add(btnBack);
		navPanel.add(Box.createHorizontalStrut(5));
		btnNext = new JButton(resources.getString("nav.next"));
		navPanel.add(btnNext);
		navPanel.add(Box.createHorizontalStrut(20));
		JButton btnCancel = new JButton(resources.getString("nav.cancel"));
		navPanel.add(btnCancel);
		
		btnCancel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Only an OK answer exits, with canceledByUser true so the log records a user
				// cancel; closing the dialog or choosing Cancel keeps the wizard open.
				if (JOptionPane.showConfirmDialog(
						mainFrame, resources.getString("msg.cancel"),
						resources.getString("title.confirm"),
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
					exitInstaller(true);
			}
		});
		
		btnBack.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(final ActionEvent e) {
				goBackward();
			}
			
		});
		
		btnNext.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(final ActionEvent e) {
				goForward();
			}
			
		});
		
		btnInfo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				displayVersionInfo();
			}
			
		});
		
		// Starting at -1 makes the loop in goForward begin at index 0, so the first page shown is
		// the first visible one, not always page 0.
		currentPage = -1;
		
		goForward();

		pack();
		
		centerWindow(this);
		
	}
	
	/**
	 * Maps the detected component id to a window title; an unknown id, or no component at all,
	 * falls back to the installer version string.
	 */
	private String getCaption() {
		TMComponent comp = (TMComponent)ctx.getVarsCtxVal("component.for.install");
		if (comp != null) {
			String id = comp.getId();
			if ("com.alterel.tm.cah".equals(id)) {
				return resources.getString("title.cah.main");
			} else {
				if ("com.alterel.tm.kdh".equals(id)) {
					return resources.getString("title.kdh.main");	
				} else {
					if ("com.alterel.tm.clas".equals(id)) {
						return resources.getString("title.tms.main");
					} 
				}
			}
		}
		
		return InstallerService.getInstallerVersion();
	}
	
	/**
	 * Same id mapping as getCaption, but picks a logo resource path, with a default path for other
	 * ids; the result is loaded as a classpath resource in the constructor.
	 */
	private String getLogoName() {

		TMComponent comp = (TMComponent)ctx.getVarsCtxVal("component.for.install");
		if (comp != null) {
			String id = comp.getId();
			if ("com.alterel.tm.cah".equals(id)) {
				return resources.getString("logo.path.cah");
			} else {
				if ("com.alterel.tm.kdh".equals(id)) {
					return resources.getString("logo.path.kdh");	
				} else {
					if ("com.alterel.tm.clas".equals(id)) {
						return resources.getString("logo.path.tms");
					} 
				}
			}
		}
		
		return resources.getString("logo.path.default");

	}
	
	/**
	 * Also used by silentMain, which builds its own list; each call makes new page objects, except
	 * JavaPathPage, which comes from getInstance.
	 */
	private static List<WizardPage> createPages() throws IOException {
		/*
		 * Setup wizard pages:
		 */
		
		List<WizardPage> pages = new ArrayList<WizardPage>();
		
		// 0
		pages.add(new ChooseActionPage());

		// 1
		pages.add(new LicensePage());
		
		// 2
		pages.add(new ChooseDirPage());
		
		// 3
		pages.add(new ChooseDirForLogPage());

		// 4
		pages.add(new UninstallPage());

		// 5
		pages.add(new CopyPage());

		// 6
		pages.add(JavaPathPage.getInstance());
		
		// 7
		pages.add(new ComponentChoosePage());
		
		// 8
		pages.add(new TcpIpConfigPage());
		
		//9
		pages.add(new JettyConfigPage());
		
		//10
		pages.add(new NotificationsPage());
		
		//11
		pages.add(new KdhMCHsmPage());
		
		//12
		pages.add(new KdhMCExchangePage());
		
		//13
		pages.add(new KdhGPBExchangePage());
		
		//14
		pages.add(new KDHDatabasePage());

		//15
		pages.add(new CAHDatabasePage());

		//16
		pages.add(new CAHKnoxPage());
		
		//17
		pages.add(new MonitoringDatabasePage());
		
		//18
		pages.add(new LDAPConfigPage());
		
		//19
		pages.add(new MaSwHxpPage());

		//20
		pages.add(new IcePakPage());
		
		//21
		pages.add(new CLASDatabasePage());
		
		//22
		pages.add(new TSPlusDatabasePage());
		
		//23
		pages.add(new ErrorPage());

		//24
		pages.add(new SuccessPage());

		return pages;
	}
	
	/**
	 * Pages call this to block or allow leaving them; showPage resets it to enabled each time a
	 * page appears.
	 */
	public void enableNextButton(final boolean enable) {
		btnNext.setEnabled(enable);
	}

	/**
	 * The current page can refuse by returning false from onBeforeBack. Otherwise the nearest
	 * earlier visible page is shown; hidden pages are skipped, so from page 5 with pages 3 and 4
	 * hidden it lands on 2. If no earlier page is visible, the current page stays.
	 */
	protected void goBackward() {
		if (!pages.get(currentPage).onBeforeBack())
			return;
		for (int i = currentPage - 1; i >= 0; i--) {
			final WizardPage page = pages.get(i);
			if (page.isPageVisible()) {
				currentPage = i;
				showPage(currentPage);
				break;
			}
		}
		checkBackButton();
	}

	/**
	 * Next is enabled before onShow so a page can disable it again inside onShow; the title is
	 * read after onShow, so a title the page sets there is the one displayed.
	 */
	protected void showPage(final int n) {
		enableNextButton(true);
		WizardPage page = pages.get(n);
		((CardLayout)wizardPanel.getLayout()).show(wizardPanel, Integer.toString(n));
		page.onShow();
		labelPageTitle.setText(page.getTitle());
	}
	
	/**
	 * The current page can refuse with onBeforeNext. Otherwise the next visible page is shown,
	 * skipping hidden ones: from page 0 with page 1 hidden and page 2 visible, currentPage becomes
	 * 2. Visibility is checked at the moment of the click, so choices made on earlier pages decide
	 * which later pages appear. When no visible page follows, the wizard finishes through
	 * handleFinish.
	 */
	public void goForward() {
		if (currentPage != -1) {
			final WizardPage page = pages.get(currentPage);
			if (!page.onBeforeNext())
				return;
		}
		for (int i = currentPage + 1; i != pages.size(); i++) {
			final WizardPage page = pages.get(i);
			if (page.isPageVisible()) {
				currentPage = i;
				showPage(currentPage);
				checkBackButton();
				return;
			}
		}		
		handleFinish();
	}
	
	/**
	 * Back is enabled only when some earlier page is visible, and never once install.finished is
	 * TRUE, so a completed install cannot be stepped back into.
	 */
	public void checkBackButton() {
		boolean enableBack = false;
		for (int i = currentPage - 1; i >= 0; i--) {
			if (pages.get(i).isPageVisible()) {
				enableBack = true;
				break;
			}
		}
		if (ctx.getVarsCtxVal("install.finished") == Boolean.TRUE)
			enableBack = false;
		btnBack.setEnabled(enableBack);
	}

	/**
	 * Saving runs only for install, configure or upgrade and only while system.error is not TRUE;
	 * an uninstall, or a run that already failed, goes straight to the summary and exit. The
	 * Boolean comparisons use identity with Boolean.TRUE, so they rely on the context holding that
	 * exact instance.
	 */
	public void handleFinish() {
		if (((ProcessType)ctx.getVarsCtxVal("process.type") == ProcessType.install ||
				(ProcessType)ctx.getVarsCtxVal("process.type") == ProcessType.configure ||
				(ProcessType)ctx.getVarsCtxVal("process.type") == ProcessType.upgrade) &&
				ctx.getVarsCtxVal("system.error") != Boolean.TRUE) {
			try {
				runLongOperation(resources.getString("captions.saving_config"), 
						new Callable<Void>() {

							@Override
							public Void call() throws Exception {
								// Pages are saved in list order. The first SaveConfigException
								// marks system.error and stops the loop, so later pages are not
								// saved. Any other exception ends the callable and comes back from
								// runLongOperation as an InvocationTargetException.
								for (WizardPage p : pages) {
									try {
										p.saveConfiguration();
									} catch (SaveConfigException e) {
										logger.error("GLOBAL ERROR: " + e);
										ctx.putVarsCtxVal("system.error", Boolean.TRUE);
										break;
									}
								}
								return null;
							}
						});
				// Re-read after the save, because the save loop may have set system.error;
				// services are restarted and success shown only when it stayed clear.
				if (ctx.getVarsCtxVal("system.error") != Boolean.TRUE) {
					if (ctx.getVarsCtxVal("services.must.restarted") == Boolean.TRUE) {
						restartServices();
					}
					String txtMsgSuccess = resources.getString("msg.install_success");
					String titleDlgSuccess = resources.getString("title.install_success");
					JOptionPane.showMessageDialog(this, txtMsgSuccess, titleDlgSuccess, JOptionPane.INFORMATION_MESSAGE);
				}
								
			} catch (InvocationTargetException e) {
				// The cause is what the callable threw, because ProgressDialog wraps it.
				// exitInstaller ends the process, so the lines after this catch do not run a
				// second time.
				e.getCause().printStackTrace();
				JOptionPane.showMessageDialog(this, String.format(resources.getString("msg.save_config_error"), e.getCause().getMessage()), 
						resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				InstallerService.printSummaryInstallParams();
				exitInstaller(false);
			}
		} 
		
		// Reached after a successful save, after a logged SaveConfigException, or when saving was
		// skipped; all three end the process here.
		InstallerService.printSummaryInstallParams();
		exitInstaller(false);
	}
	
	/**
	 * Any failure while reading the installed files, such as a jar named in a plan but missing
	 * from the repository, is shown as a corrupted installation instead of opening the dialog.
	 */
	private void displayVersionInfo() {
		try {
			List<TMComponent> components = readInstalledComponents();
			VersionInfoDialog dlg = new VersionInfoDialog(components);
			dlg.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, 
					String.format(resources.getString("msg.corrupted_installation"), e.getMessage()),
					resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Builds one TMComponent per .plan file in install.path/pickup; a missing or unreadable pickup
	 * directory makes listFiles return null, which gives an empty list.
	 */
	private List<TMComponent> readInstalledComponents() throws IOException {
		File installPath = (File) ctx.getVarsCtxVal("install.path");
		File planPath = new File(installPath, "pickup");
		File[] planFiles = planPath.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(final File pathname) {
				return pathname.getName().endsWith(".plan");
			}
		});
		if (planFiles == null) {
			return new ArrayList<TMComponent>();
		}
		List<TMComponent> components = new ArrayList<TMComponent>();
		for (File planFile : planFiles) {
			List<Artifact> artifacts = null;
			try (FileInputStream planStream = new FileInputStream(planFile)) {
				artifacts = Utils.loadPlanArtifacts(planStream);
			} 
			TMComponent component = new TMComponent();
			// The id is the file name up to ".plan", so "a.b.c.plan" becomes "a.b.c".
			component.setId(planFile.getName().substring(0, planFile.getName().lastIndexOf(".plan")));
			component.getArtifacts().addAll(artifacts);
			String componentName;
			File usrPath = new File(new File(installPath, "repository"), "usr");
			// Each artifact's jar is looked up as repository/usr/<id>-<version>.jar and opened, so
			// a missing jar throws and aborts the whole read. The last artifact whose manifest
			// carries a product name sets the component's name, version and release date,
			// overwriting earlier ones; with none, those fields keep whatever TMComponent starts
			// with.
			for (Artifact artifact : artifacts) {
				try (FileInputStream artifactStream = new FileInputStream(
						new File(usrPath, artifact.getId() + "-" + artifact.getVersion() + ".jar")
						)) {
					Manifest manifest = Utils.readArtifactManifest(artifactStream);
					if (manifest != null) {
						componentName = manifest.getMainAttributes().getValue("X-ALTEREL-Product-Name");
						if (componentName != null) {
							component.setName(new MultiLangString(componentName));
							component.setVersion(new Artifact.Version(
									manifest.getMainAttributes().getValue("X-ALTEREL-Product-Version")
									));
							component.setReleaseDate(
									Utils.parseReleaseDate(
											manifest.getMainAttributes().getValue(
													"X-ALTEREL-Product-Release-Date"
													)
											)
									);
						}
					}
				}
			}
			components.add(component);
		}
		
		File monitorFile = new File(new File(installPath, "bin"), "com.alterel.tm.monitor.jar");
		if (monitorFile.exists()) {

		}
		
		return components;
	}

	/**
	 * Pages are disposed before the process ends, and the finally block logs and exits even if a
	 * dispose throws. Both a user cancel and a normal finish call System.exit with status 0; only
	 * the log line tells them apart.
	 */
	public void exitInstaller(final boolean canceledByUser) {
		try {
			for (WizardPage p : pages) {
				p.disposePage();
			}
		} finally {
			logger.info("");
			// process.type is null when an existing installation was found and no page has chosen
			// an action yet, so a cancel that early logs the generic line.
			if(ctx.getVarsCtxVal("process.type")!=null){
				logger.info("Process: " + ((ProcessType)ctx.getVarsCtxVal("process.type")).name().toUpperCase());
			}else{
				logger.info("Installer work");
			}			
			if (canceledByUser) {
				logger.info("... was canceled by user");
				System.exit(0);
			}
			if (ctx.getVarsCtxVal("system.error") == Boolean.TRUE) {
				logger.info("... complete with error");
			} else {
				logger.info("... complete successfully.");
			}
			System.exit(0);
		}
	}
	
	/**
	 * On Windows the presence of the ProgramFiles(x86) environment variable means a 64-bit system.
	 * Elsewhere any os.arch containing "64" counts as x64, so "amd64" and "aarch64" give x64 and
	 * "x86" gives x86.
	 */
	public static PlatformArchitecture getPlatformArchitecture() {
		if(InstallerService.getOsType() == OsType.windows) {
			return System.getenv("ProgramFiles(x86)") != null ? PlatformArchitecture.x64 : PlatformArchitecture.x86;
		}
		else
			return System.getProperty("os.arch").indexOf("64") != -1 ? PlatformArchitecture.x64
					: PlatformArchitecture.x86;
	}
	
	/**
	 * Centres the window's current size on the default screen, so it must be sized first. A
	 * 800x600 window on a 1920x1080 screen at origin 0,0 is placed at x 560, y 240.
	 */
	public static void centerWindow(final Window w) {
		Rectangle deviceRect = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		Dimension wSize = w.getSize();
		w.setBounds(deviceRect.x + (deviceRect.width - wSize.width) / 2, 
				deviceRect.y + (deviceRect.height - wSize.height) / 2, 
				wSize.width, wSize.height);
	}
	
	/**
	 * Blocks the calling thread until the operation ends, because the dialog is modal; called from
	 * the event thread, Swing keeps painting while it waits. A value or an exception from the
	 * callable is handed back by getResult.
	 */
	public static <T> T runLongOperation(String text, Callable<T> r) throws InvocationTargetException {
		ProgressDialog<T> dlg = new ProgressDialog<T>(text, r);
		dlg.setVisible(true);
		return dlg.getResult();
	}
	
	/**
	 * Holds one operation and a one-thread executor; an instance is meant to be shown once, since
	 * hiding it shuts the executor down.
	 */
	private static class ProgressDialog<R> extends JDialog {

		private Callable<R> operation;
		private R result;
		/**
		 * Set on the worker thread when the operation throws, and read by getResult once the modal
		 * wait returns.
		 */
		private InvocationTargetException exception;
		private ExecutorService executor = Executors.newSingleThreadExecutor();

		public ProgressDialog(final String text, Callable<R> operation) {
			setModal(true);
			setUndecorated(true);
			this.operation = operation;
			JPanel p = new JPanel();
			p.setLayout(new BorderLayout(10, 10));
			p.setBorder(new CompoundBorder(
					new BevelBorder(BevelBorder.RAISED),
					new EmptyBorder(10, 10, 10, 10)
					));
			p.add(new JLabel(text), BorderLayout.SOUTH);
			p.add(new JLabel(new ImageIcon(getClass().getResource("/wait.png"))), BorderLayout.CENTER);
			add(p, BorderLayout.CENTER);
			pack();
			centerWindow(this);
		}
		
		@Override
		public void setVisible(final boolean v) {
			// Showing starts the worker first, then super.setVisible(true) blocks until the
			// worker's invokeLater hides the dialog again. Hiding shuts the executor down so its
			// thread does not outlive the dialog.
			if (v) {
				// runs the operation in the background and hides the modal dialog when it is done
				executor.execute(new Runnable() {

					@Override
					public void run() {
						try {
							result = operation.call();
						} catch (Exception e) {
							exception = new InvocationTargetException(e);
						}
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								setVisible(false);
							}
							
						});
					}
				});
			} else {
				executor.shutdown();	
			}
			super.setVisible(v);
		}
		
		/**
		 * An exception from the operation wins; result is null in that case and also when the
		 * operation returned null.
		 */
		public R getResult() throws InvocationTargetException {
			if (exception != null)
				throw exception;
			return result;
		}
	}
	
	private static class VersionInfoDialog extends JDialog {
		
		/**
		 * Lists each component as "id - version (name)", then its artifacts as indented "* id -
		 * version" lines, with two blank lines between components, in a read-only scrolling text
		 * area.
		 */
		private VersionInfoDialog(List<TMComponent> components) {
			super(mainFrame, resources.getString("title.version_info"));
			setModal(true);
			setLayout(new BorderLayout());
			StringBuilder sbVersions = new StringBuilder();
			for (TMComponent component : components) {
				sbVersions.append(component.getId())
				.append(" - ")
				.append(component.getVersion().toString())
				.append(" (")
				.append(component.getName().get())
				.append(")")
				.append("\n");
				for (Artifact artifact : component.getArtifacts()) {
					sbVersions.append("   * ")
					.append(artifact.getId())
					.append(" - ")
					.append(artifact.getVersion().toString())
					.append("\n");
				}
				sbVersions.append("\n\n");
			}
			JTextArea area = new JTextArea(sbVersions.toString());
			area.setEditable(false);
			Utils.increaseTextAreaFont(area);
			add(new JScrollPane(area,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
					), BorderLayout.CENTER);
			JButton btnClose = new JButton(resources.getString("caption.close"));
			JPanel lowerPanel = new JPanel();
			lowerPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			lowerPanel.add(btnClose);
			add(lowerPanel, BorderLayout.SOUTH);
			pack();
			centerWindow(this);
			
			btnClose.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
		}
	}
	
	/**
	 * Fills the shared context in a fixed order: OS type, component, system id, and the silent,
	 * monitor and restart flags. An unknown system id stops before any mode runs. The --silent
	 * argument can appear at any position in args.
	 */
	public static void main(final String[] args) throws IllegalStateException {
		ctx = InstallContext.getCtx();
		logger.info("****************************************************************");
		logger.info("----------------------------------------------------------------");
		logger.info("Start of the installation process");
		OsType osType = InstallerService.getOsType();
		logger.info("Operating system: " + osType.name().toUpperCase());
		ctx.putVarsCtxVal("os.type.install",osType);

		TMComponent component = InstallerService.checkComponentForInstall();
		ctx.putVarsCtxVal("component.for.install",component);

		logger.info("Found component to install: " + component.getId());
		logger.info("Count of services in the component: " + component.getServiceJars().size());
		component.getServiceJars().forEach(ei->logger.info("......"+ei.getNameService()));

		InstallSystemID systemID = InstallerService.resolveSystemId(component);
		if(systemID == InstallSystemID.UNKNOWN){
			logger.error("unknown type system for install. (check manifest component)");
			JOptionPane.showMessageDialog(null,
					"unknown type system for install. (check manifest component)");
			return;
		}

		ctx.putVarsCtxVal("type.system.install",systemID);
		ctx.putVarsCtxVal("system.silent",Boolean.FALSE);
		ctx.putVarsCtxVal("monitor.was.stopped",Boolean.FALSE);
		ctx.putVarsCtxVal("services.must.restarted",Boolean.FALSE);
		logger.info("Check setup mode");
		for(String s:args) {
			if(s.equals("--silent")) {
				logger.info("....setup mode - silent");
				try {
					// silentMain reuses the context filled above and catches its own
					// SilentInstallException; any other exception ends up here and is only logged.
					silentMain(args);
				} catch (Exception e) {
					logger.error("error silent install process",e);
				}
				return;
			}
		}
		logger.info("....setup mode - GUI");
		logger.info("Checking privileges");
		// GUI mode refuses to start without root or Administrator rights; the message text depends
		// on the OS type, with a generic text for any other OS.
		if (!InstallerService.checkAdminPrivilegesByOS(osType)) {
			String msgForError = (osType == OsType.linux)?"Installation requires root privileges":
					(osType == OsType.windows)?"requires Administrator privileges to run":"error check privileges";
			logger.error(msgForError);
			JOptionPane.showMessageDialog(null,msgForError);
			return;
		}
		logger.info(".....successfully");
		logger.info("Checking installed products");
		String installPath = null;
		try{
			// A failure here is shown as a corrupted installation, but startup goes on with
			// installPath null, so the run is treated as a fresh install.
			installPath = InstallerService.getInstallPath();
		}catch (Exception e){
			logger.error("error checking installed products:",e);
			JOptionPane.showMessageDialog(null,"Installation is corrupted: " + e.getMessage());
		}
		// A found install path leaves process.type unset so the first page can choose the action;
		// without one, the process type is fixed to install.
		ctx.putVarsCtxVal("system.installed",installPath!=null);
		ctx.putVarsCtxVal("system.error",Boolean.FALSE);
		ctx.putVarsCtxVal("install.finished",Boolean.FALSE);

		Path configDirPath = null;

		if(installPath!=null){
			ctx.putVarsCtxVal("install.path",new File(installPath));
			configDirPath = Paths.get(installPath,"private");
		}else{
			ctx.putVarsCtxVal("process.type", ProcessType.install);
		}
		/*
		Fill variables context from properties file.
		 */
		if (configDirPath != null)
			ctx.loadPropertiesFromPrivateDir(configDirPath);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e) {
			// A missing system look and feel aborts startup with an unchecked exception instead of
			// falling back to the default one.
			throw new IllegalStateException(e);
		}
		try {
			MainFrame f = new MainFrame();
			// The version button works only with an existing installation, because
			// readInstalledComponents reads files under install.path.
			f.btnInfo.setEnabled(installPath!= null);
			f.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			f.setVisible(true);
		}catch(Exception e){
			logger.error("Installation is corrupted:",e);
			JOptionPane.showMessageDialog(null,"Installation is corrupted: " + e.getMessage());
		}
	}

	/**
	 * Runs the installer without GUI; invoked via parameter --silent.
	 *
	 * @param args command line arguments
	 * @throws Exception
	 */
	private static void silentMain(final String[] args) throws Exception {

		logger.info("{} started in silent mode: ", InstallerService.getInstallerVersion());
		if (args.length > 0)
			logger.info("list command line arguments:  " +
					Stream.of(args).collect(Collectors.joining(" ")));

		/*
		BUILD META_CONFIG
		 */
		SilentInstallMeta metaInfo = new SilentInstallMeta();
		//////////////////////////////////
		// parse command line arguments
		//////////////////////////////////
		metaInfo.fillParams(args);

		// Install path and process type come only from the parsed arguments here, not from the
		// installed-products check used in GUI mode.
		ctx.putVarsCtxVal("install.path",new File(metaInfo.getInstallPath()));
		ctx.putVarsCtxVal("process.type",metaInfo.getProcessType());

		List<ProcessType> privateDirProcessTypes = Arrays.asList(ProcessType.install,
				ProcessType.configure,ProcessType.upgrade);

		// Only install, configure and upgrade use a private directory, so uninstall neither
		// records its destination nor loads properties from it.
		if(privateDirProcessTypes.contains(metaInfo.getProcessType()))
			ctx.putVarsCtxVal("private.silent.dest.path",metaInfo.getPrivatePath());

		ctx.putVarsCtxVal("system.silent",Boolean.TRUE);

		OsType osType = (OsType)ctx.getVarsCtxVal("os.type.install");

		if (!InstallerService.checkAdminPrivilegesByOS(osType)) {
			String msgForError = (osType == OsType.linux)?"Installation requires root privileges":
					(osType == OsType.windows)?"requires Administrator privileges to run":"error check privileges";
			logger.error(msgForError);
			return;
		}

		// Checked after the privilege test; unlike GUI mode, an exception from getInstallPath is
		// not caught here and leaves silentMain.
		ctx.putVarsCtxVal("system.installed",InstallerService.getInstallPath()!=null);
		ctx.putVarsCtxVal("system.error",Boolean.FALSE);
		ctx.putVarsCtxVal("install.finished",Boolean.FALSE);

		if(privateDirProcessTypes.contains(metaInfo.getProcessType()))
			ctx.loadPropertiesFromPrivateDir(metaInfo.getPrivatePath());

		final List<WizardPage> pages = createPages();

		try {

			// The inner while skips hidden pages, so each visible page runs its silent step once,
			// in wizard order. Visibility is read just before each page runs, so an earlier page's
			// step can hide or show later ones, as clicking Next does in the GUI.
			for (int i = 0; i < pages.size(); i++) {
				while(i < pages.size() && !pages.get(i).isPageVisible())
					i++;

				if(i == pages.size())
					break;

				pages.get(i).doSilentInstall();
			}
		} catch (SilentInstallException e) {
			logger.error("Installation was unsuccessfull",e);
			return;
		}

		// Restart is requested through the context flag, which pages can set during their silent
		// steps; it is never done for an uninstall.
		if (ctx.getVarsCtxVal("services.must.restarted") == Boolean.TRUE
				&& metaInfo.getProcessType() != ProcessType.uninstall) {
			restartServices();
		}

		InstallerService.printSummaryInstallParams();

		switch (metaInfo.getProcessType()) {
			case install :	logger.info("Installation"); break;
			case configure: logger.info("Reconfiguration"); break;
			case upgrade:	logger.info("Upgrade"); break;
			case uninstall: logger.info("Uninstallation"); break;
			default: break;
		}

		logger.info(" complete.");
	}

	/**
	 * A failure to build the service list is logged and leaves the list empty, so nothing is
	 * started. Each service is started from the directory holding its jar, and a failed start only
	 * logs a warning so the others still run.
	 */
	private static void restartServices() {
		ServiceRegistrator serviceRegistrator = ServiceRegistratorFactory.getCurrentServiceRegistrator();
		ServiceResolver serviceResolver = ServiceResolver.getCurrentServiceResolver();
		List<ServiceOS> listService = new ArrayList<>();
		try {
			listService = serviceResolver.fillListServices();
		} catch (Exception e) {
			logger.error("Error fill list Services");
		}
		logger.info("Send command Start Service(s): {}", listService.stream().
				map(ei->ei.getServiceId()).collect(Collectors.joining(",")));
		for (ServiceOS service: listService)
		{
			try {
				serviceRegistrator.startService(service.getJarPath().getParent(), service.getServiceId());
			} catch (Exception e) {
				logger.warn("service {} can not be started automatically.", service.getServiceId());
			}
		}
	}
}

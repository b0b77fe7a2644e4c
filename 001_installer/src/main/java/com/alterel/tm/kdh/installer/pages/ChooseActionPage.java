/*
 * Lets the user of an existing installation choose to reconfigure, upgrade or uninstall, and
 * records the choice as "process.type" in the shared install context. Before that, it stops any
 * services of the component being installed that are neither stopped nor uninstalled.
 * checkServicesStatus feeds both paths. The interactive onBeforeNext path asks before stopping the
 * services. The silent path only logs them and sets "services.must.restarted". The page is visible
 * only when "system.installed" holds Boolean.TRUE.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.ProcessType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.ServiceStatus;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.components.ServiceJar;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistrator;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistratorFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseActionPage extends BaseWizardPage {

	private static final Logger logger = LoggerFactory.getLogger(ChooseActionPage.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Taken from the shared singleton before the silent check, so it is set in both modes, unlike
	 * the radio buttons.
	 */
	private InstallContext ctx;
	private JRadioButton radioConfig, radioUninstall, radioUpgrade;


	public ChooseActionPage() {
		this.ctx = InstallContext.getCtx();
		if (isSilent()) {
			return;
		}
		setLayout(new GridBagLayout());
		GridBagConstraints g;
		radioConfig = new JRadioButton(MainFrame.resources.getString("caption.reconfigurate"));
		g=new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0);
		add(radioConfig, g);
		radioConfig.setSelected(true);

		radioUpgrade = new JRadioButton(MainFrame.resources.getString("caption.upgrade"));
		g=new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0);
		add(radioUpgrade, g);
		
		radioUninstall = new JRadioButton(MainFrame.resources.getString("caption.uninstall"));
		g=new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0);
		add(radioUninstall, g);
		

		// allows only one switch
		ButtonGroup group = new ButtonGroup();
		group.add(radioConfig);
		group.add(radioUpgrade);
		group.add(radioUninstall);		
		
	}

	@Override
	public void onShow() {
	}

	@Override
	public boolean onBeforeBack() {
		// Always answers false, so the wizard is refused a step back from this page.
		return false;
	}

	@Override
	public boolean onBeforeNext() {
		ServiceRegistrator serviceRegistrator = ServiceRegistratorFactory.getCurrentServiceRegistrator();
		// Services are checked before the action is read, so they are stopped whatever option is
		// chosen, and they stay stopped even if uninstall is later declined.
		final List<ServiceJar> listServiceForStop = checkServicesStatus();
		if (!listServiceForStop.isEmpty()) {
			// Any answer but Yes, including closing the dialog, leaves the page
			// without stopping anything.
			if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.stop_service"), MainFrame.resources.getString("title.confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
				return false;
			}
			try {
				MainFrame.runLongOperation(MainFrame.resources.getString("caption.stopping_service"), new Callable<Void>() {
					public Void call() {
						// Each stop failure is logged and the loop moves on to the next service,
						// so one failing service does not keep the others running.
						listServiceForStop.stream().forEach((ei) -> {
							try {
								serviceRegistrator.stopService(ei.getNameService());
							} catch (SaveConfigException e) {
								logger.error("error stop service", e);
							}
						});
						return null;
					}
				});
				// Set only when runLongOperation returns normally; an InvocationTargetException is
				// logged with its cause and the page still goes on to record the action below.
				ctx.putVarsCtxVal("services.must.restarted", Boolean.TRUE);
			} catch (InvocationTargetException e) {
				logger.error("error check run services", e.getCause());
			}
		}
		if (radioConfig.isSelected()) {
			ctx.putVarsCtxVal("process.type", ProcessType.configure);
			// Assumes "install.path" holds a File; any other type throws ClassCastException here.
			System.out.println("System installation path: " + ((java.io.File) ctx.getVarsCtxVal("install.path")).getAbsolutePath());
			// Reconfigure and upgrade call clearVarsCtxInitialShow; uninstall leaves it untouched.
			ctx.clearVarsCtxInitialShow();
		} else if (radioUpgrade.isSelected()) {
			ctx.putVarsCtxVal("process.type", ProcessType.upgrade);
			ctx.clearVarsCtxInitialShow();
		} else {
			// Uninstall needs a second confirmation; declining keeps the page and leaves
			// "process.type" unchanged.
			if (JOptionPane.showConfirmDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.uninstall"), MainFrame.resources.getString("title.confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)!=JOptionPane.YES_OPTION)
				return false;
			ctx.putVarsCtxVal("process.type", ProcessType.uninstall);
		}
		return true;
	}

	@Override
	public void disposePage() {
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.modify_installation");
	}

	@Override
	public boolean isPageVisible() {
		// Reference comparison: only the Boolean.TRUE instance matches, so a missing variable or
		// false hides the page.
		return super.isPageVisible() && ctx.getVarsCtxVal("system.installed")==Boolean.TRUE;
	}
	@Override
	public void doSilentInstall() throws SilentInstallException {
		// Unlike onBeforeNext, nothing is asked and no stop call is made here; running names are
		// logged comma-joined, e.g. "svcA,svcB".
		List<ServiceJar> listServiceForStop = checkServicesStatus();
		if (!listServiceForStop.isEmpty()) {
			logger.info("services: {} is run. Services will stop automatically.", listServiceForStop.stream().map((ei) -> ei.getNameService()).collect(Collectors.joining(",")));
			ctx.putVarsCtxVal("services.must.restarted", Boolean.TRUE);
		}
	}

	private List<ServiceJar>  checkServicesStatus() {
		// Expects "component.for.install" to hold a TMComponent; a null there fails on
		// getServiceJars.
		TMComponent comp = (TMComponent)ctx.getVarsCtxVal("component.for.install");
		ServiceRegistrator serviceRegistrator = ServiceRegistratorFactory.getCurrentServiceRegistrator();
		List<ServiceJar> listServiceForStop = new ArrayList<>();
		for (ServiceJar serviceJar : comp.getServiceJars()) {
			ServiceStatus currentStatus = serviceRegistrator.getServiceStatus(serviceJar.getNameService()); 
			// Any status other than notInstalled or stopped counts as running, so every other
			// ServiceStatus value puts the service on the stop list.
			if (currentStatus != ServiceStatus.notInstalled && currentStatus != ServiceStatus.stopped) {
				listServiceForStop.add(serviceJar);
			}
		}
		return listServiceForStop;
	}
}

/*
 * A wizard page that uninstalls the product on a worker thread and shows its progress.
 * DeleteThread first asks the current ServiceRegistrator to uninstall the component held in the
 * context, then clears the install directory. It reports text, percentages and a final success
 * flag through a DeleteListener. In the UI the listener drives the label and progress bar and, on
 * success, enables Next and sets "uninstall.finished". In silent mode the listener prints the
 * text, and a latch makes doSilentInstall wait for the result. The page is visible only for
 * uninstall runs, and Back is not allowed.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.FileSystemService;
import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.InstallSystemID;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.ProcessType;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistrator;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistratorFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UninstallPage extends BaseWizardPage {

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(UninstallPage.class);

	private Thread deleteThread;
	private JProgressBar progressBar;
	private JLabel labelProgress;

	public UninstallPage() {
		if (isSilent()) {
			return;
		}
		setLayout(new GridBagLayout());

		// Both rows use a RELATIVE y and weighty 1.0, so the label anchored bottom-left and the
		// bar anchored at the top share the height and meet in the middle.
		labelProgress = new JLabel();
		((GridBagLayout) getLayout()).setConstraints(labelProgress, new GridBagConstraints(0,
				GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
				new Insets(0, 20, 0, 20), 0, 5));
		add(labelProgress);

		progressBar = new JProgressBar(0, 100);
		((GridBagLayout) getLayout()).setConstraints(progressBar, new GridBagConstraints(0,
				GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 20), 0, 0));
		add(progressBar);
	}

	@Override
	public void onShow() {
		// Next stays disabled until deleteFinished succeeds, and each display starts a fresh
		// thread with the bar reset to 0.
		enableNextButton(false);
		progressBar.setValue(0);
		deleteThread = new DeleteThread(new DeleteListener() {

			@Override
			public void setProgressText(String text) {
				labelProgress.setText(text);
			}

			@Override
			public void setProgress(int percents) {
				progressBar.setValue(percents);
			}

			@Override
			public void deleteFinished(boolean success) {
				// The UI updates are only queued here; onShow has long returned, so the event
				// thread paints the progress while the worker runs.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// If either step failed, an error is shown and the JVM exits with status 1.
						if (!success) {
							logger.error("not all files were deleted");
							JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.delete_files_error"),
									MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
							logger.error("    ");
							logger.error("Uninstall was UNSUCCESSFULL");
							System.exit(1);
						}
						enableNextButton(true);
						labelProgress.setText(MainFrame.resources.getString("caption.uninstall_finished"));
						InstallContext ctx = InstallContext.getCtx();
						ctx.putVarsCtxVal("uninstall.finished", Boolean.TRUE);
					}
				});
			}
		});
		deleteThread.start();
	}

	@Override
	public boolean onBeforeBack() {
		return false;
	}

	@Override
	public boolean onBeforeNext() {
		// While the worker is still running, Next only shows a wait message.
		if (deleteThread.isAlive()) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.wait_delete"),
					MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void disposePage() {
		// This interrupts the worker and then joins until its run returns; if this thread is
		// itself interrupted during the join, its interrupt flag is set again.
		if (deleteThread != null && deleteThread.isAlive()) {
			deleteThread.interrupt();
			try {
				deleteThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void setProgress(final int percents) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					progressBar.setValue(percents);
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.uninstalling");
	}

	@Override
	public boolean isPageVisible() {
		return super.isPageVisible() && InstallContext.getCtx().getVarsCtxVal("process.type") == ProcessType.uninstall;
	}

	public static class DeleteThread extends Thread {

		protected DeleteListener listener;

		public DeleteThread(DeleteListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			InstallContext ctx = InstallContext.getCtx();
			// Progress goes from whatever the registrator reports, to 80 before directory removal,
			// and to 100 just before deleteFinished.
			InstallSystemID systemID = (InstallSystemID) ctx.getVarsCtxVal("type.system.install");
			boolean success = true;
			logger.info("Uninstall product: " + ctx.getVarsCtxVal("type.system.install"));
			try {
				ServiceRegistrator serviceRegistrator = ServiceRegistratorFactory.getCurrentServiceRegistrator();
				// An exception here, checked or not, marks failure but does not stop the directory
				// removal, and deleteFinished is still reported.
				serviceRegistrator.uninstallProduct((TMComponent) ctx.getVarsCtxVal("component.for.install"), listener);
			} catch (Exception e) {
				logger.error("error ininstall product ", e);
				success = false;
			}
			listener.setProgress(80);
			listener.setProgressText(MainFrame.resources.getString("caption.deleting"));

			// Delete product dir
			logger.info("delete dir for product " + systemID.name());
			try {
				// A failure here also only marks failure, so deleteFinished is reached even when
				// both steps fail.
				FileSystemService.clearDirectory(ctx.getInstallDirPath(), false);
			} catch (Exception e) {
				logger.error("error delete dir for product", e);
				success = false;
			}
			listener.setProgress(100);
			listener.deleteFinished(success);
			logger.info("process complited");
			if (success) {
				logger.info(".....successfully");
			}
		}

	}

	public interface DeleteListener {

		void setProgressText(String text);

		void setProgress(int percents);

		void deleteFinished(boolean success);
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		// The flag starts false, so if the wait is interrupted before deleteFinished sets it, the
		// method reports failure.
		AtomicBoolean result = new AtomicBoolean();
		CountDownLatch latch = new CountDownLatch(1);
		// Percentages are dropped and progress text goes to standard output.
		DeleteThread t = new DeleteThread(new DeleteListener() {

			@Override
			public void setProgressText(String text) {
				System.out.println(text);
			}

			@Override
			public void setProgress(int percents) {
			}

			@Override
			public void deleteFinished(boolean success) {
				result.set(success);
				latch.countDown();
			}
		});
		t.start();
		try {
			latch.await();
		} catch (InterruptedException e1) {
			// if something happened with waiting on lock - check result is most we need
		}
		if (!result.get())
			throw new SilentInstallException("not all files were deleted");
	}

}

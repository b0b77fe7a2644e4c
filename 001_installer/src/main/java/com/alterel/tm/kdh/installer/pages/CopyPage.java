/*
 * Prepares the chosen install directory and copies the bundled lib files into its
 * prepare_install/lib folder on a background CopyThread. The thread reports through CopyListener:
 * the interactive listener passes progress and results to the Swing event thread, while
 * doSilentInstall's listener only opens a latch its caller waits on. Results go into the shared
 * context: copy.finished hides this page and the directory page afterwards, and system.error makes
 * ErrorPage visible. Back and Next are refused while the thread is alive, and disposePage
 * interrupts and joins it. On Linux saveConfiguration then gives the install tree to the
 * application user.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.FileSystemService;
import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.ProcessType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;
import com.alterel.tm.kdh.installer.pagesservice.LinuxUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class CopyPage extends BaseWizardPage {
    private static final long serialVersionUID = 1L;

    /**
     * Worker started by onShow; null until the page is first shown.
     */
    private Thread copyThread;

    private JProgressBar progressBar;
    private JLabel labelProgress;

    private static byte[] extractBuffer = new byte[8096];

    /**
     * Context key set to true when the interactive copy ends; this page and ChooseDirPage read it
     * to stay hidden afterwards.
     */
    public static final String VAR_COPY_FINISHED = "copy.finished";

    /**
     * Set by onShow; saveConfiguration changes ownership only when it is true.
     */
    private boolean shown;

    protected InstallContext ctx = InstallContext.getCtx();

    public CopyPage() {

        // Silent construction skips the widgets, so progressBar and labelProgress stay null;
        // doSilentInstall never touches them.
        if (isSilent()) {
            return;
        }

        setLayout(new GridBagLayout());

        // The label and bar share one column with 20-pixel side insets; the label anchors to the
        // bottom of its cell and the bar to the top of the next, so the pair sits together
        // mid-page.
        labelProgress = new JLabel(MainFrame.resources.getString("caption.copying"));
        ((GridBagLayout) getLayout()).setConstraints(labelProgress, new GridBagConstraints(0,
                GridBagConstraints.RELATIVE, 1, 1, 1, 1,
                GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 0,
                20), 0, 5));
        add(labelProgress);

        progressBar = new JProgressBar(0, 100);

        ((GridBagLayout) getLayout()).setConstraints(progressBar, new GridBagConstraints(0,
                GridBagConstraints.RELATIVE, 1, 1, 1, 1,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0,
                20), 0, 0));
        add(progressBar);

    }

    @Override
    public void onShow() {

        // Next stays disabled until the listener reports the end or an error.
        enableNextButton(false);

        shown = true;
        
        progressBar.setValue(0);

        // A new thread is made on each show; onBeforeBack, onBeforeNext and disposePage check this
        // latest one.
        copyThread = new CopyThread(new CopyListener() {

            @Override
            public void setProgress(int percents) {
                try {
                    // invokeAndWait blocks the worker until the bar is updated. An interrupt (the
                    // page is disposed, maybe on the event thread that waits for this worker) is
                    // kept, so the later updates do not wait either and the worker ends.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setValue(percents);
                        }
                    });
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

            }

            @Override
            public void copyFinished() {

                // Runs on the event thread because it changes widgets; the context flag is set
                // before MainFrame.checkBackButton is called, so that call sees the finished
                // state.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {

                        enableNextButton(true);

                        labelProgress.setText(MainFrame.resources.getString("caption.copy_finished"));

                        ctx.putVarsCtxVal(VAR_COPY_FINISHED, true);

                        MainFrame.mainFrame.checkBackButton();
                    }

                });

            }

            @Override
            public void copyError(Exception e) {

                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {

                        // Next is re-enabled even after an error; the system.error flag set below
                        // is what makes ErrorPage visible.
                        enableNextButton(true);

                        JOptionPane.showMessageDialog(MainFrame.mainFrame,
                                String.format(MainFrame.resources.getString("msg.copy_error"), e.getMessage()),
                                MainFrame.resources.getString("title.error"),
                                JOptionPane.ERROR_MESSAGE);

                        ctx.putVarsCtxVal("system.error", true);
                    }

                });

            }

        });

        copyThread.start();

    }

    @Override
    public boolean onBeforeBack() {

        // Leaving while the worker is alive is refused silently, whereas Next below explains why
        // with a dialog.
        if (copyThread.isAlive()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean onBeforeNext() {

        if (copyThread.isAlive()) {

            JOptionPane.showMessageDialog(MainFrame.mainFrame,
                    MainFrame.resources.getString("msg.wait_copy"),
                    MainFrame.resources.getString("title.error"),
                    JOptionPane.ERROR_MESSAGE);

            return false;
        }

        return true;
    }

    @Override
    public boolean isPageVisible() {
        // Hidden once the system is installed, once the copy has finished, or for any process type
        // other than install; unset flags count as false.
        return super.isPageVisible()
                && ctx.getVarsCtxVal("system.installed") != Boolean.TRUE
                && ctx.getVarsCtxVal(VAR_COPY_FINISHED) != Boolean.TRUE
                && ctx.getVarsCtxVal("process.type") == ProcessType.install;
    }

    @Override
    public void disposePage() {

        // The interrupt reaches the worker's setProgress calls, as the comment there explains;
        // join then waits until run returns.
        if (copyThread != null && copyThread.isAlive()) {
            copyThread.interrupt();
            try {
                copyThread.join();
            } catch (InterruptedException e) {
            	//Restore interrupted state so that calling methods can see it
            	Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * Runs three steps, each reporting its own failure to copyError and then going on: clear
     * prepare_install, create the folder layout, copy the lib files. Progress goes 50, 80, 100,
     * and copyFinished is called last in every case, so any error is reported before it.
     */
    public static class CopyThread extends Thread {

        private CopyListener listener;


        public CopyThread(CopyListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
        	InstallContext ctx = InstallContext.getCtx();

        	Path destPath = ctx.getInstallDirPath();
        
        	try {
        		// The copies below use Files.copy without REPLACE_EXISTING, so a file already in
        		// prepare_install/lib would make them fail with FileAlreadyExistsException; this
        		// call runs before them.
        		FileSystemService.clearDirectory(Paths.get(destPath.toString(), "prepare_install"), false);
        	} catch (Exception e) {
        		listener.copyError(e);
        	}

        	Path prepareInstallLib = null;
        	
        	// If a creation here fails, prepareInstallLib stays null and the copy step is handed
        	// null.
        	try {
                // create needed dirs in the install dir
        		FileSystemService.createDirIfNotExists(Paths.get(destPath.toString(), "components"));
        		FileSystemService.createDirIfNotExists(Paths.get(destPath.toString(), "private"));
        		FileSystemService.createDirIfNotExists(Paths.get(destPath.toString(), "bin"));

        		FileSystemService.createDirIfNotExists(Paths.get(destPath.toString(), "prepare_install", "components"));

        		prepareInstallLib = FileSystemService.createDirIfNotExists(Paths.get(destPath.toString(), "prepare_install", "lib"));
        		listener.setProgress(50);
        	} catch (Exception e) {
        		listener.copyError(e);
        	}

        	try {
        		findLibDirInJarAndCopyPrepareInstall(prepareInstallLib);
        		listener.setProgress(80);
        	} catch (IOException e) {
        		listener.copyError(e);
        	}

        	listener.setProgress(100);
        	listener.copyFinished();
        }
        
        private void findLibDirInJarAndCopyPrepareInstall(final Path tmpLibDir) throws IOException {
        
        	// getResource("") for the class's own package yields a jar: URL when the class is
        	// loaded from a jar and a file: URL when loaded from a class folder, which picks the
        	// copy strategy.
        	String protocol = getClass().getResource("").getProtocol();
        
        	if(Objects.equals(protocol, "jar")) {
        		findLibDirInJarAndCopyPrepareInstallrRunInJAR(tmpLibDir);
        	} else if(Objects.equals(protocol, "file")) {
        		findLibDirInJarAndCopyPrepareInstallRunInIDE(tmpLibDir);
        	} else {
        		throw new IOException("unknow run type");
        	}
        }
        
        private void findLibDirInJarAndCopyPrepareInstallrRunInJAR(final Path tmpLibDir) throws IOException {
        	// The jar is located from the code source, passing through a URI so escaped characters
        	// such as %20 become a real file path.
        	try(JarFile jarFile = new JarFile(Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).toFile())) {
        		//Copy lib dir of the running jar to the prepare install lib folder
        		List<JarEntry> entries = jarFile.stream()
        				.sorted(Comparator.comparing(ZipEntry::getName))
        				.filter(jarEntry -> jarEntry.getName().startsWith("lib/"))
        				.collect(Collectors.toList());
        		
        		if(entries.isEmpty()) {
        			throw new Exception("dir lib in installator is empty");
        		}
        
        		for(final JarEntry entry : entries) {
        			copyFileInLib(tmpLibDir, jarFile, entry);
        		}
        		
        	} catch (Exception e) {
        		// Any failure inside, including an empty lib listing, leaves this method as a new
        		// IOException without message or cause.
        		throw new IOException();
        	}
        }	
        
        private void findLibDirInJarAndCopyPrepareInstallRunInIDE(final Path tmpLibDir) throws IOException {
        	try {
        		// Reads the lib folder on the classpath as a plain directory; only its direct
        		// children are listed, and subfolders are skipped by copyFileInLib.
        		Path drvDir = Paths.get(getClass().getResource("/lib").toURI());
        		
        		List<File> filesList = Files.list(drvDir).map(Path::toFile).collect(Collectors.toList());
        		
        		if(filesList.isEmpty()) {
        			throw new Exception("dir lib in installator is empty");
        		}
        
        		for(final File file : filesList) {
        			copyFileInLib(tmpLibDir, file);
        		}
        
        	} catch (Exception e) {
        		throw new IOException();
        	}
        
        }
        
        private void copyFileInLib(final Path tmpLibDir, final JarFile jarFile, final JarEntry entry) throws IOException {
        //Copy file from the jar archive
                if(entry.isDirectory()) { // directories are skipped
        			return;
                } 
                
                // Only the file name is kept, so nested entries are flattened: lib/drivers/a.jar
                // lands at tmpLibDir/a.jar.
                Path entryDest = tmpLibDir.resolve(Paths.get(entry.getName()).getFileName());
                Files.createDirectories(entryDest.getParent());
                Files.copy(jarFile.getInputStream(entry), entryDest);
                
        }
        
        private void copyFileInLib(final Path tmpLibDir, final File entry) throws IOException {
        	// Copy file in the file system
        	if(entry.isDirectory()) { // directories are skipped
        		return;
        	}
        	 		
        	// Same flat layout as the jar variant: the file keeps only its own name inside
        	// tmpLibDir.
        	Path entryDest = tmpLibDir.resolve(entry.getName());
        	Files.createDirectories(entryDest.getParent());
        	Files.copy(entry.toPath(), entryDest);
        }

    }

    /**
     * Callbacks are invoked on the worker thread; an implementation must move any Swing work to
     * the event thread itself, as onShow's listener does.
     */
    private static interface CopyListener {
        public void setProgress(int percents);

        public void copyError(Exception e);

        public void copyFinished();
    }

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.copy");
	}


	@Override
	public void saveConfiguration() throws SaveConfigException {
		
		// Change directory ownership to the application user
		
		if(shown) {
			OsType osType = (OsType)ctx.getVarsCtxVal("os.type.install");
			if(osType == OsType.linux) {
				File destPath = (File)ctx.getVarsCtxVal("install.path");
				// Recursively gives the whole install tree to the user and group that
				// ChooseDirPage creates on Linux; a non-zero exit code is reported with a dialog
				// and the system.error flag, not by throwing SaveConfigException.
				int errorLevel = LinuxUtils.exec("sudo", "chown", "-R", "etp-user:etp-user", destPath.getAbsolutePath());
			    if(errorLevel != 0) {
					enableNextButton(true);
					JOptionPane.showMessageDialog(MainFrame.mainFrame,
						String.format(MainFrame.resources.getString("msg.copy_error"), "'chown' execution error"),
						MainFrame.resources.getString("title.error"),
						JOptionPane.ERROR_MESSAGE);
					ctx.putVarsCtxVal("system.error", true);
			    }
			}
		}
		
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		// The reference carries the worker's error back to this thread, and the latch opens on the
		// first of copyError or copyFinished.
		final AtomicReference<Exception> exception = new AtomicReference<>();
		final CountDownLatch latch = new CountDownLatch(1);
		
		CopyThread t = new CopyThread(new CopyListener() {
			
			@Override
			public void setProgress(int percents) {
			}
			
			@Override
			public void copyFinished() {
				latch.countDown();
			}
			
			@Override
			public void copyError(Exception e) {
				exception.set(e);
				latch.countDown();
			}
		});
		t.start();
		
		try {
			latch.await();
		} catch (InterruptedException e1) {
		}
		
		// Only a recorded error fails the silent install; a normal run leaves the reference null.
		if(exception.get() != null) {
			throw new SilentInstallException("Error copying files", exception.get());
		}
	}

}

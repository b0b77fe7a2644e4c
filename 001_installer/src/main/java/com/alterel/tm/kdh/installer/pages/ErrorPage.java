/*
 * Terminal wizard page that appears only when the shared context flag system.error is true, which
 * CopyPage sets when copying or chown fails. Showing it marks install.finished in the context;
 * Back is always refused and Next always allowed.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SilentInstallException;

import javax.swing.JPanel;

public class ErrorPage extends JPanel implements WizardPage {
    private static final long serialVersionUID = 1L;
    
    InstallContext ctx = InstallContext.getCtx();

    public ErrorPage() {
        
	    if (BaseWizardPage.isSilent()) {
	        return;
	    }

    }

    @Override
    public void onShow() {
        ctx.putVarsCtxVal("install.finished", true);
    }

    @Override
    public boolean onBeforeBack() {
        return false;
    }

    @Override
    public boolean onBeforeNext() {
        return true;
    }

    @Override
    public boolean isPageVisible() {
        // Null or false hides the page; only the value true shows it.
        return ctx.getVarsCtxVal("system.error") == Boolean.TRUE;
    }

    @Override
    public void disposePage() {
    }

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.install_error");
	}

	@Override
	public void saveConfiguration() {
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
	}

}

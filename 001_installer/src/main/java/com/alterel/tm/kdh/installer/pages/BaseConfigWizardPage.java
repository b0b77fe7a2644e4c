/*
 * Base for configuration pages. It records whether the page was shown in this session and, in the
 * context, whether the current show is its first, keyed per page class. Pages are visible only for
 * install, configure or upgrade processes.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.ProcessType;

public abstract class BaseConfigWizardPage extends BaseWizardPage {

	private static final long serialVersionUID = 1L;

	protected InstallContext ctx;

	public static final String VAR_INITIAL_SHOW = "show.initial.";
	
	private boolean shown;

	@Override
	public void onShow() {
		
		// Stays true once set, so wasShown tells later saving logic that the user reached the
		// page.
		shown = true;

		ctx = InstallContext.getCtx();

		// first show of this page sets the flag, later shows clear it
		if (ctx.getVarsCtxVal(VAR_INITIAL_SHOW + getClass().getSimpleName()) == null) {
			ctx.putVarsCtxVal(VAR_INITIAL_SHOW + getClass().getSimpleName(), Boolean.TRUE);
		} else {
			ctx.putVarsCtxVal(VAR_INITIAL_SHOW + getClass().getSimpleName(), Boolean.FALSE);
		}
	}
	
	protected boolean wasShown() {
		return shown;
	}

	protected boolean isFirstShow() {
		// Reads the flag that onShow set, so it is only meaningful after onShow has run.
		return ctx.getVarsCtxVal(VAR_INITIAL_SHOW + getClass().getSimpleName()) == Boolean.TRUE;
	}
	
	@Override
	public boolean isPageVisible() {
		
		ctx = InstallContext.getCtx();
		return super.isPageVisible() && (ctx.getVarsCtxVal("process.type") == ProcessType.install
				|| ctx.getVarsCtxVal("process.type") == ProcessType.configure
                || ctx.getVarsCtxVal("process.type") == ProcessType.upgrade);
	}

}

/*
 * License page: shows the license text from the resource bundle with an agree checkbox. Next is
 * refused until the box is ticked, then "license.accepted" is set to TRUE in the vars context.
 * That flag, or "system.installed" being TRUE, hides the page from then on.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class LicensePage extends BaseWizardPage {

	private static final long serialVersionUID = 1L;
	private JCheckBox checkAgree;
	/**
	 * Vars-context key that later visibility checks read.
	 */
	public static final String VAR_LICENSE_ACCEPTED = "license.accepted";
	private InstallContext ctx;
	
	public LicensePage() {
		super();
		ctx = InstallContext.getCtx();
		if (isSilent()) {
			return;
		}
		setLayout(new BorderLayout());
		final JTextArea text = new JTextArea(MainFrame.resources.getString("license"));
		text.setEditable(false);
		add(text, BorderLayout.CENTER);
		checkAgree = new JCheckBox(MainFrame.resources.getString("license.agree"));
		add(checkAgree, BorderLayout.SOUTH);
	}

	@Override
	public void onShow() {
	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public void disposePage() {
	}

	@Override
	public boolean onBeforeNext() {
		if (!checkAgree.isSelected()) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame,
					MainFrame.resources.getString("msg.must_accept_license"),
					MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Stored only after the checkbox check passes, so the flag is never set by a refused Next.
		ctx.putVarsCtxVal(VAR_LICENSE_ACCEPTED, Boolean.TRUE);
		return true;
	}
	
	@Override
	public boolean isPageVisible() {
		// Compared by reference with Boolean.TRUE, so only that exact object counts; a missing
		// value or FALSE keeps the page visible.
		return super.isPageVisible() && 
				ctx.getVarsCtxVal("system.installed") != Boolean.TRUE &&
				ctx.getVarsCtxVal(VAR_LICENSE_ACCEPTED) != Boolean.TRUE; 
	}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.license");
	}

}

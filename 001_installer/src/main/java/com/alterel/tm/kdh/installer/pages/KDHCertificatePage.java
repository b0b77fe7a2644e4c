/*
 * Takes a PEM X.509 certificate pasted by the user and checks it against a CA certificate bundled
 * as the classpath resource "/ca.der.crt". It stores only the base64 body under
 * "kdh.certificate.kdh" in the server properties context. toPEM adds the armour and line breaks
 * for display in onShow, and fromPEM strips them for decoding and saving. isPageVisible returns
 * false unconditionally.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class KDHCertificatePage extends BaseConfigWizardPage {
	private static final long serialVersionUID = 1L;
	private JTextArea textCertificate;
	/**
	 * Loaded once in the constructor; onBeforeNext uses only its public key.
	 */
	private Certificate rootCertificate;

	private InstallContext.ProprtiesCtxType proprtiesCtxType = InstallContext.ProprtiesCtxType.SERVER_PPOPERTIES_CTX;

	public KDHCertificatePage() throws GeneralSecurityException {
		setLayout(new GridBagLayout());

		JLabel lblCaption = new JLabel(MainFrame.resources.getString("caption.kdh_certificate"));
		add(lblCaption, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		textCertificate = new JTextArea();
		add(new JScrollPane(textCertificate, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		InputStream caIS = getClass().getResourceAsStream("/ca.der.crt");
		// A missing resource aborts construction; malformed CA data also does, because
		// CertificateException is a GeneralSecurityException.
		if (caIS == null) throw new GeneralSecurityException("No CA certificate");
		rootCertificate = factory.generateCertificate(caIS);
	}

	@Override
	public void onShow() {
		super.onShow();
		if (this.isFirstShow()) {
			String s = ctx.getProperty(proprtiesCtxType, "kdh.certificate.kdh");
			if (s != null && !s.isEmpty()) textCertificate.setText(toPEM(s));
		}
	}

	/**
	 * Splits the base64 into 64-character lines between the armour lines. A 150-character string
	 * gives lines of 64, 64 and 22, and an empty string gives only the two armour lines.
	 */
	private String toPEM(String rawBase64) {
		StringBuilder res = new StringBuilder();

		res.append("-----BEGIN CERTIFICATE-----\n");

		for (int n = 0; n < rawBase64.length(); ) {
			int e = Math.min(rawBase64.length(), n + 64);
			res.append(rawBase64, n, e);
			res.append('\n');
			n = e;
		}

		res.append("-----END CERTIFICATE-----\n");

		return res.toString();
	}

	private String fromPEM(String pem) {
		// Removes hyphen-wrapped two-word headers such as "-----BEGIN CERTIFICATE-----", then
		// newlines. The MIME decoder used afterwards skips any remaining characters outside the
		// base64 alphabet, such as carriage returns.
		return pem.replaceAll("\\-*\\w+ \\w+\\-*", "").replaceAll("\\n", "");
	}

	@Override
	public boolean onBeforeBack() {
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		// The BEGIN line must start the text exactly, since ^ anchors to the start of input, while
		// the END line may be followed by trailing whitespace.
		if (!Pattern.compile("^\\-+BEGIN CERTIFICATE\\-+").matcher(textCertificate.getText()).find() || !Pattern.compile("\\-+END CERTIFICATE\\-+\\s*$").matcher(textCertificate.getText()).find()) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.not_a_pem_certificate"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		try
		{
			//get DER representation of certificate from textarea
			byte[] derCertificate = Base64.getMimeDecoder().decode(fromPEM(textCertificate.getText()));

			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			Certificate cert = factory.generateCertificate(new ByteArrayInputStream(derCertificate));

			// The instanceof test guards against a factory result that is not an X509Certificate
			// before the signature is checked.
			if (!(cert instanceof X509Certificate)) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.not_a_x509_certificate"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// A signature that does not match the CA key throws SignatureException and gets the CA
			// validation message; parse and key errors get the corrupted-certificate message.
			cert.verify(rootCertificate.getPublicKey());
		}
		catch (IllegalArgumentException e)
		{
			// Base64 decoding errors surface as IllegalArgumentException and reuse the not-a-PEM
			// message.
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.not_a_pem_certificate"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		catch (CertificateException | NoSuchProviderException | InvalidKeyException | NoSuchAlgorithmException e)
		{
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.corrupted_certificate"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (SignatureException e) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.ca_validate_error"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	public void disposePage() {}

	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.kdh_certificate");
	}

	@Override
	public boolean isPageVisible() {
		return false;
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// Storing the bare body lets onShow rebuild the PEM text through toPEM.
		ctx.writeProperty(proprtiesCtxType, "kdh.certificate.kdh", fromPEM(textCertificate.getText()));
		ctx.saveConfiguration(proprtiesCtxType);
    }
}

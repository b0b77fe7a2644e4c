package galtatra.etp.rkl.kis.perso.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Status line whose text colour tells the message type and which can flash the text.
 * setText(MessageType, String, boolean) may be called from any thread; the change is made on the
 * event dispatch thread.
 */
public class JFlashingTextField extends JTextField {

	private static final long serialVersionUID = 1L;
	private static final int FLASH_PERIOD_MS = 500;

	public enum MessageType {
		INFO, WARNING, ERROR, SUCCESS
	}

	private Color messageColor = Color.BLACK;
	private boolean shown = true;
	private final Timer flashTimer = new Timer(FLASH_PERIOD_MS, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			shown = !shown;
			setForeground(shown ? messageColor : getBackground());
		}
	});

	public void setText(final MessageType type, final String text, final boolean flash) {
		Runnable update = new Runnable() {
			@Override
			public void run() {
				flashTimer.stop();
				messageColor = colorOf(type);
				shown = true;
				setForeground(messageColor);
				setText(text);
				if (flash)
					flashTimer.start();
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			update.run();
		else
			SwingUtilities.invokeLater(update);
	}

	private static Color colorOf(MessageType type) {
		switch (type) {
		case WARNING:
			return new Color(0xC0, 0x60, 0x00);
		case ERROR:
			return Color.RED;
		case SUCCESS:
			return new Color(0x00, 0x80, 0x00);
		default:
			return Color.BLACK;
		}
	}
}

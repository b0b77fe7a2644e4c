/*
 * Draws a dotted underline beneath the label's text, and can be marked hot, which switches the
 * cursor to a hand while set.
 */
package com.alterel.tm.monitor;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

public class UnderLabel extends JLabel{
	private static final long serialVersionUID = 1L;
	private boolean hot;
	
	public UnderLabel(String text) {
		super(text);
	}
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		Graphics2D g2 = (Graphics2D)g;
		
		// y counts from the component's top, one pixel above ascent plus descent; w is the
		// rendered width of the text, so the dashes start at x=0 and span only the text.
		int y = getFontMetrics(getFont()).getAscent() + getFontMetrics(getFont()).getDescent() - 1;
		int w = (int)getFontMetrics(getFont()).getStringBounds(getText(), g).getWidth();		
		
		// One-pixel dashes: 2 units drawn, 4 skipped, starting at phase 0.
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
				1f, new float[]{2f, 4f}, 0f));
		g2.drawLine(0, y, w, y);
	}
	
	public void setHot(boolean hot) {
		this.hot = hot;
		setCursor(hot ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
	}
	
	public boolean isHot() {
		return hot;
	}
}

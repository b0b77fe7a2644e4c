/*
 * Base for SQL database choices that share a caption lookup and a one-column settings panel.
 * Subclasses pass parallel arrays of input fields and label keys to createConfigPanel, which
 * reuses one JPanel across calls. Subclasses can also turn pool-size text into a number.
 */
package com.alterel.tm.kdh.installer.dba;

import com.alterel.tm.kdh.installer.MainFrame;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

public abstract class BaseSQLSupport extends SupportedDB {

    private static final Double LOAD_FACTOR_FOR_THREAD_COUNT = 1.5;

    protected String defaultDbName;
    protected JPanel panel;

    protected BaseSQLSupport(String id, String defaultDbName) {
        super(id);
        this.defaultDbName = defaultDbName;
    }

    @Override
    public String getCaption() {
        return MainFrame.resources.getString("caption.db." + getId());
    }

    /**
     * labels must hold at least as many keys as fields; each key is looked up in the shared
     * resource bundle.
     */
    protected void createConfigPanel(JComponent[] fields, String[] labels) {

        if (panel == null) {
            panel = new JPanel();
        } else {
            // Clears the old rows first, so repeated calls do not stack duplicate components.
            panel.removeAll();
            panel.repaint();
            panel.revalidate();
        }

        SpringLayout layout = new SpringLayout();

        panel.setLayout(layout);

        JComponent lastComponent = null;

        for (int i = 0; i < fields.length; i++) {
            JComponent c = fields[i];

            JLabel label = new JLabel(MainFrame.resources.getString(labels[i]));
            panel.add(label);
            layout.putConstraint("West", label, 5, "West", panel);
            if (lastComponent != null) {
                // Each label sits 10 pixels below the previous field. Each field sits under its
                // own label, 5 pixels down if the previous field was a JLabel and 7 otherwise.
                layout.putConstraint("North", label, 10, "South", lastComponent);
            } else {
                layout.putConstraint("North", label, 5, "North", panel);
            }

            panel.add(c);
            layout.putConstraint("West", c, 5, "West", panel);
            layout.putConstraint("North", c, (lastComponent instanceof JLabel) ? 5 : 7, "South", label);

            lastComponent = c;
        }
    }

    protected Integer parseMaximumPoolSize(String maximumPoolSizeStr) {
        Integer maximumPoolSize;
        // Null or empty text gives 1; other text goes to Integer.parseInt, so non-numeric input
        // throws NumberFormatException.
        if (maximumPoolSizeStr == null || maximumPoolSizeStr.isEmpty()) {
            maximumPoolSize = 1;
        } else {
            maximumPoolSize = Integer.parseInt(maximumPoolSizeStr);
        }

        return maximumPoolSize;
    }
}

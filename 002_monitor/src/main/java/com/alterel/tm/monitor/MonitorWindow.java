/*
 * Swing window with one row per service, showing a status icon and a clickable caption, plus Start
 * and Stop buttons that act on every listed service. Rows are built once from
 * Main.getListServiceOs, and the widgets are kept in maps keyed by those ServiceOS objects. The
 * public update methods are called from the polling thread, and each one posts its work to the
 * event thread with invokeLater. As a result, lastRunServiceInfo and the row widgets are changed
 * only on that thread after construction. checkServiceStatus kills a service that stays in a
 * transitional or notInstalled state for more than 30 seconds.
 */
package com.alterel.tm.monitor;

import com.alterel.tm.monitor.services.ServiceOS;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class MonitorWindow extends JFrame {
    private JButton btnStart;
    private JButton btnStop;
    private JLabel labelCurrentStatus;

    private Map<ServiceOS, JLabel> moduleIcons = new HashMap<ServiceOS, JLabel>();
    private Map<ServiceOS, UnderLabel> moduleLabels = new HashMap<ServiceOS, UnderLabel>();
    /**
     * One Icon instance per status, loaded once in the constructor. Because these instances are
     * reused, setServiceOsStatusOnMainWindow can detect a change by comparing references.
     */
    private Map<ServiceStatus, Icon> statusIcons = new HashMap<ServiceStatus, Icon>();
    /**
     * Service id mapped to epoch seconds: the last poll that saw the service started or stopped,
     * or the moment a wait began or was reset.
     */
    private Map<String, Long> lastRunServiceInfo = new HashMap<>();

    /**
     * Requires the service list to be filled already. A missing image resource makes this
     * constructor throw, and main reports that through displayMessage.
     */
    public MonitorWindow() throws Exception {
        super("TR-SYS SAP Monitor");
        setLayout(new BorderLayout(5, 5));
        setIconImage(ImageIO.read(getClass().getResource("/tm_icon.png")));

        btnStart = new JButton(new ImageIcon(ImageIO.read(getClass().getResource("/srv_start.png"))));
        // Both buttons start disabled; the first poll enables one of them through
        // setStatusMainBtn.
        btnStart.setEnabled(false);
        btnStart.setFocusable(false);
        btnStop = new JButton(new ImageIcon(ImageIO.read(getClass().getResource("/srv_stop.png"))));
        btnStop.setEnabled(false);
        btnStop.setFocusable(false);
        labelCurrentStatus = new JLabel();
        JPanel panelButtons = new JPanel();
        panelButtons.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        panelButtons.add(btnStart);
        panelButtons.add(btnStop);
        panelButtons.add(labelCurrentStatus);

        JPanel panelModules = new JPanel();
        panelModules.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "Components"));
        panelModules.setLayout(new GridBagLayout());

        for (ServiceStatus s : ServiceStatus.values()) {
            statusIcons.put(s, getServiceOSIcon(s));
        }

        Insets emptyInsets = new Insets(2, 2, 2, 2);
        for (ServiceOS m : Main.getListServiceOs()) {
            // Each row starts with the unknown icon until the first poll sets its real status.
            JLabel icon = new JLabel(statusIcons.get(ServiceStatus.unknown));
            UnderLabel caption = new UnderLabel(m.getServiceId());
            Font font = caption.getFont();
            // Caption text is enlarged by a factor of 1.4, so a 12-point font becomes 16.8.
            font = font.deriveFont(Font.PLAIN, font.getSize() * 1.4F);
            caption.setFont(font);
            caption.setToolTipText(m.getDescription());
            // getNpp picks the grid row. The icon sits in column 0 at its natural size, and the
            // caption in column 1 takes all spare width through weightx 1.
            panelModules.add(icon, new GridBagConstraints(0, m.getNpp(), 1, 1,
                    0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    emptyInsets, 5, 0));
            panelModules.add(caption, new GridBagConstraints(1, m.getNpp(), 1, 1,
                    1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    emptyInsets, 5, 0));
            moduleIcons.put(m, icon);
            moduleLabels.put(m, caption);
            caption.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A click opens the browser only for a web app whose caption is hot, which
                    // setServiceOsStatusOnMainWindow sets only while the service is started.
                    if (m.isWebApp() && moduleLabels.get(m).isHot()) {
                        openBrowser(m);
                    }
                }
            });
        }

        add(panelButtons, BorderLayout.NORTH);
        add(panelModules, BorderLayout.CENTER);
        setMinimumSize(new Dimension(310, 50));
        setResizable(false);
        pack();

        btnStart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both buttons stay disabled until the next poll re-enables one of them from the
                // aggregate status.
                btnStart.setEnabled(false);
                btnStop.setEnabled(false);
                for (ServiceOS serviceOSi : Main.getListServiceOs()) {
                    ServiceController.getInstance().startService(serviceOSi);
                }
            }
        });

        btnStop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnStart.setEnabled(false);
                btnStop.setEnabled(false);
                for (ServiceOS serviceOSi : Main.getListServiceOs()) {
                    ServiceController.getInstance().stopService(serviceOSi);
                }

            }
        });
    }

    protected void openBrowser(ServiceOS serviceOS) {
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI("http://localhost:" + serviceOS.getServiceWebPort() + serviceOS.getWebCtx()));
            } catch (IOException | URISyntaxException e) {
            }
        }
    }

    /**
     * Exactly one button is enabled: Stop while any service runs, Start otherwise.
     */
    public void setStatusMainBtn(boolean isStart) {
        btnStart.setEnabled(!isStart);
        btnStop.setEnabled(isStart);
    }

    /**
     * started maps to "running"; stopped, starting and stopping share "notRunning"; notInstalled
     * keeps its own name; any other status uses "unknown". So started loads "/ms_running.png".
     */
    private Icon getServiceOSIcon(ServiceStatus st) throws IOException {
        String stStr = "unknown";
        if (ServiceStatus.notInstalled == st) {
            stStr = "notInstalled";
        } else if (ServiceStatus.started == st) {
            stStr = "running";
        } else if (ServiceStatus.stopped == st || ServiceStatus.starting == st || ServiceStatus.stopping == st) {
            stStr = "notRunning";
        }
        String iconName = "/ms_" + stStr + ".png";
        return new ImageIcon(ImageIO.read(getClass().getResource(iconName)));
    }

    /**
     * Services with no row are skipped. The icon is replaced only when the status icon actually
     * changes, so the delayed browser open fires on the transition into starting, not on every
     * poll. The hot flag is recomputed on every call.
     */
    public void setServiceOsStatusOnMainWindow(ServiceOS serviceOS) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JLabel labelIcon = moduleIcons.get(serviceOS);
                if (labelIcon == null) return;
                Icon icon = statusIcons.get(serviceOS.getServiceStatus());
                ServiceStatus status = serviceOS.getServiceStatus();

                if ((labelIcon.getIcon() == null) || (labelIcon.getIcon() != icon)) {
                    labelIcon.setIcon(icon);
                    // A web app entering starting opens its page once, four seconds later.
                    if (status == ServiceStatus.starting && serviceOS.isWebApp()) {
                        Timer delayedBrowserStart = new Timer(4 * 1000, new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                openBrowser(serviceOS);
                            }
                        });
                        // A single-shot timer, so the page opens once per transition.
                        delayedBrowserStart.setRepeats(false);
                        delayedBrowserStart.start();
                    }
                }
                moduleLabels.get(serviceOS).setHot(status == ServiceStatus.started && serviceOS.isWebApp());
            }
        });
    }

    /**
     * For notInstalled, starting and stopping, the wait is measured from the stored time, and a
     * missing entry starts the wait now. Example: the service is seen started at second 100 and
     * then starting until second 131; 131 - 100 = 31 > 30, so it is killed, marked stopped and its
     * time reset. Statuses without a case, such as unknown, change nothing.
     */
    public void checkServiceStatus(ServiceOS serviceOS) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                switch (serviceOS.getServiceStatus()) {
                    case notInstalled:
                    case starting:
                    case stopping: {
                        // Current time in whole seconds since the epoch, from integer division of
                        // milliseconds.
                        Long nowSeconds = new Date().getTime() / 1000;
                        Long startSeconds = lastRunServiceInfo.get(serviceOS.getServiceId());
                        if (startSeconds == null) {
                            startSeconds = new Date().getTime() / 1000;
                            lastRunServiceInfo.put(serviceOS.getServiceId(), new Date().getTime() / 1000);
                        }
                        if (nowSeconds - startSeconds > 30L) {
                            //  kill process
                            ServiceController.getInstance().killService(serviceOS);
                            // The local stopped mark lasts only until the next poll overwrites it
                            // with the controller's status.
                            serviceOS.setServiceStatus(ServiceStatus.stopped);
                            lastRunServiceInfo.put(serviceOS.getServiceId(), new Date().getTime() / 1000);
                        }
                        break;
                    }
                    case started: {
                        lastRunServiceInfo.put(serviceOS.getServiceId(), new Date().getTime() / 1000);
                        break;
                    }
                    case stopped: {
                        lastRunServiceInfo.put(serviceOS.getServiceId(), new Date().getTime() / 1000);
                        break;
                    }
                }

            }
        });

    }
}

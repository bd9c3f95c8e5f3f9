/*
 * Builds the main window of a database table manager: a File menu, a Help menu, and a toolbar
 * whose buttons forward to the same handlers as the menu items. Most actions wrap a worker such as
 * Creator, Importer, Exporter, Deletor, TableOptionsSetter, Regenerator or ConnectThread in
 * activeThread. Each is started only when no earlier worker is alive. Workers receive the frame,
 * the current ConnectionHandler in conh and the settings loaded in the constructor. conh is
 * replaced only in update, which receives the outcome of a connect. Exiting closes the settings
 * and the connection before the process ends.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.gui.connection.ConnectionPresenter;
import beldetia.jchem.gui.util.Browsers;
import beldetia.util.ConnectionHandler;
import beldetia.util.ConnectionParameters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * As an Observer, the frame receives the ConnectionHandler produced by a connect through update.
 */
public class JChemFrame extends JFrame implements Observer {

    private javax.swing.JToolBar toolBar;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton connectButton;
    private javax.swing.JButton createTableButton;
    private javax.swing.JButton importButton;
    private javax.swing.JButton exportButton;
    private javax.swing.JButton modifyButton;
    private javax.swing.JButton deleteButton;
    private javax.swing.JButton optionsButton;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JMenuItem connectMenuItem;
    private javax.swing.JMenuItem createTableMenuItem;
    private javax.swing.JMenuItem importMenuItem;
    private javax.swing.JMenuItem exportMenuItem;
    private javax.swing.JMenuItem modifyMenuItem;
    private javax.swing.JMenuItem deleteMenuItem;
    private javax.swing.JMenuItem tableOptionsMenuItem;
    private javax.swing.JMenuItem optionsMenuItem;
    private JMenu appearanceMenu;
    private javax.swing.JMenuItem regenerateMenuItem;
    private JMenuItem admGuideMenuItem;
    private JMenuItem jchemDocMenuItem;
    private javax.swing.JMenuItem jchemAboutMenuItem;
    private javax.swing.JMenuItem exitMenuItem;
    /**
     * Radio group for the Appearance items. It is rebuilt in initComponents and re-synced by
     * setLFButtons after a failed switch.
     */
    private ButtonGroup bg = new ButtonGroup();

    /**
     * Null until a connect succeeds. A worker created before that receives null.
     */
    private ConnectionHandler conh = null;
    private SettingsHandler settingsHandler;
    /**
     * Holds the last worker built. It is read and replaced only through the synchronized helpers
     * below.
     */
    Thread activeThread = null;

    public JChemFrame() {
        initComponents();
        // pack runs before setResizable(false), so the fixed window size is the preferred size of
        // the menu bar and toolbar.
        pack();
        setResizable(false);

        try {
            // Settings are loaded after the components exist, so the error dialog has this frame
            // as its parent.
            settingsHandler = new SettingsHandler(ConnectionParameters
                            .getDefaultDerbySettings());
        } catch (final java.io.IOException e) {
            // Nothing works without the settings, so the error is shown and the program ends.
            MessageDialog.showErrorMessage(this, e);
            System.exit(1);
        }
    }

    private synchronized void setActiveThread(final Runnable r) {
        // Each call builds a new Thread because a Thread can be started only once. Priority 4 is
        // one below Thread.NORM_PRIORITY.
        activeThread = new Thread(r);
        activeThread.setPriority(4);
    }

    private synchronized boolean isActiveThreadRunning() {
        // A thread that was never built or has already finished counts as not running, which lets
        // the next action proceed.
        return activeThread != null && activeThread.isAlive();
    }

    private synchronized void startActiveThread() {
        activeThread.start();
    }

    private void initComponents() {
        setTitle("JChemManager");
        // Closing the window goes through exitForm, the same path as the Exit item, so settings
        // and the connection are closed first.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(final java.awt.event.WindowEvent evt) {
                exitForm();
            }

        });

        getContentPane().setLayout(new BorderLayout());

        menuBar = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        fileMenu.setText("File");
        connectMenuItem = new javax.swing.JMenuItem();
        connectMenuItem.setText("Connect");
        connectMenuItem.addActionListener(evt -> {
            connectMenuItemActionPerformed();
        });
        fileMenu.add(connectMenuItem);

        createTableMenuItem = new javax.swing.JMenuItem();
        createTableMenuItem.setText("Create table");
        createTableMenuItem.addActionListener(evt -> {
            createTableMenuItemActionPerformed();
        });
        fileMenu.add(createTableMenuItem);

        importMenuItem = new javax.swing.JMenuItem();
        importMenuItem.setText("Import");
        importMenuItem.addActionListener(evt -> {
            importMenuItemActionPerformed();
        });
        fileMenu.add(importMenuItem);

        exportMenuItem = new javax.swing.JMenuItem();
        exportMenuItem.setText("Export");
        exportMenuItem.addActionListener(evt -> {
            exportMenuItemActionPerformed();
        });
        fileMenu.add(exportMenuItem);

        modifyMenuItem = new javax.swing.JMenuItem();
        modifyMenuItem.setText("Modify");
        modifyMenuItem.addActionListener(evt -> {
            // An SQLException from opening the Modify dialog is printed to stderr and its message
            // shown; the frame stays open.
            try {
                modifyMenuItemActionPerformed();
            } catch (SQLException e) {
                e.printStackTrace();
                MessageDialog.showMessage(getParent(), e.getMessage());
            }
        });
        fileMenu.add(modifyMenuItem);

        deleteMenuItem = new javax.swing.JMenuItem();
        deleteMenuItem.setText("Delete");
        deleteMenuItem.addActionListener(evt -> {
            deleteMenuItemActionPerformed();
        });
        fileMenu.add(deleteMenuItem);

        tableOptionsMenuItem = new JMenuItem();
        tableOptionsMenuItem.setText("Table Options");
        tableOptionsMenuItem.addActionListener(e -> tableOptionsMenuItemActionPerformed());
        fileMenu.add(tableOptionsMenuItem);

        optionsMenuItem = new javax.swing.JMenuItem();
        optionsMenuItem.setText("Options");
        optionsMenuItem.addActionListener(evt -> {
            optionsMenuItemActionPerformed();
        });
        fileMenu.add(optionsMenuItem);

        fileMenu.addSeparator();

        appearanceMenu = new JMenu();
        appearanceMenu.setText("Appearance");
        fileMenu.add(appearanceMenu);

        final UIManager.LookAndFeelInfo[] lf = UIManager
                        .getInstalledLookAndFeels();
        bg = new ButtonGroup();
        // Only look and feels that validLookAndFeel can install get a menu item. The item's
        // component name carries the class name that appearanceMenuActionPerformed later installs.
        for (int x = 0; x < lf.length; x++) {
            final JRadioButtonMenuItem newItem = new JRadioButtonMenuItem();
            final String name = lf[x].getName();
            newItem.setText(name);
            final String className = lf[x].getClassName();
            newItem.setName(className);
            if (validLookAndFeel(className)) {
                newItem.addActionListener(this::appearanceMenuActionPerformed);
                appearanceMenu.add(newItem);
                bg.add(newItem);
            }
        }
        // Selects the item of the look and feel in effect at startup.
        setLFButtons(bg);

        fileMenu.addSeparator();

        regenerateMenuItem = new javax.swing.JMenuItem();
        regenerateMenuItem.setText("Recalculate");
        regenerateMenuItem.addActionListener(evt -> {
            regenerateMenuItemActionPerformed();
        });
        fileMenu.add(regenerateMenuItem);

        fileMenu.addSeparator();

        exitMenuItem = new javax.swing.JMenuItem();
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(evt -> {
            exitMenuItemActionPerformed();
        });
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        this.helpMenu = new javax.swing.JMenu();
        this.helpMenu.setText("Help");

        this.admGuideMenuItem = new javax.swing.JMenuItem();
        this.admGuideMenuItem.setText("Administration Guide");
        this.admGuideMenuItem.addActionListener(e -> Browsers.displayInBrowser("https://docs.product.example/admin-guide"));
        this.helpMenu.add(admGuideMenuItem);

        this.jchemDocMenuItem = new JMenuItem();
        this.jchemDocMenuItem.setText("JChem Documentation");
        this.jchemDocMenuItem.addActionListener(e -> Browsers.displayInBrowser("https://docs.product.example/home"));
        this.helpMenu.add(jchemDocMenuItem);

        this.jchemAboutMenuItem = new javax.swing.JMenuItem();
        this.jchemAboutMenuItem.setText("About");
        this.jchemAboutMenuItem.addActionListener(evt -> {
            jchemAboutMenuItemActionPerformed();
        });
        this.helpMenu.add(jchemAboutMenuItem);

        this.menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        toolBar = new javax.swing.JToolBar();
        toolBar.setFloatable(false);
        // The toolbar lays out along the X axis. The buttons sit inside a left-aligned FlowLayout
        // panel with 5-pixel gaps.
        toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));

        buttonPanel = new javax.swing.JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

        connectButton = new javax.swing.JButton();
        // Each button gets a component name such as connect, which getComponentByName can match
        // regardless of case.
        connectButton.setName("connect");
        // Icons are read as classpath resources, so each image has to be present for the frame to
        // be built.
        connectButton.setIcon(new ImageIcon(getClass().getResource(
                        "/beldetia/jchem/gui/images/connect.gif")));
        connectButton.setToolTipText("Connect to database through JDBC");
        connectButton.addActionListener(evt -> {
            connectButtonActionPerformed();
        });
        buttonPanel.add(connectButton);

        createTableButton = new javax.swing.JButton();
        createTableButton.setName("createTable");
        createTableButton.setIcon(new ImageIcon(getClass().getResource(
                        "/beldetia/jchem/gui/images/create.gif")));
        createTableButton.setToolTipText("Create a structure table");
        createTableButton.addActionListener(evt -> {
            createTableButtonActionPerformed();
        });
        buttonPanel.add(createTableButton);

        importButton = new javax.swing.JButton();
        importButton.setName("import");
        importButton.setIcon(new ImageIcon(getClass().getResource(
                        "/beldetia/jchem/gui/images/import.gif")));
        importButton.setToolTipText("Import structures");
        importButton.addActionListener(evt -> {
            importButtonActionPerformed();
        });
        buttonPanel.add(importButton);

        exportButton = new javax.swing.JButton();
        exportButton.setName("export");
        exportButton.setIcon(new ImageIcon(getClass().getResource(
                        "/beldetia/jchem/gui/images/export.gif")));
        exportButton.setToolTipText("Export structures");
        exportButton.addActionListener(evt -> {
            exportButtonActionPerformed();
        });
        buttonPanel.add(exportButton);

        modifyButton = new javax.swing.JButton();
        modifyButton.setName("modify");
        modifyButton.setIcon(new ImageIcon(getClass().getResource(
                        "/beldetia/jchem/gui/images/modify.gif")));
        modifyButton.setToolTipText("Modify table");
        modifyButton.addActionListener(evt -> {
            try {
                modifyButtonActionPerformed();
            } catch (SQLException e) {
                e.printStackTrace();
                MessageDialog.showMessage(getParent(), e.getMessage());
            }
        });
        buttonPanel.add(modifyButton);

        deleteButton = new javax.swing.JButton();
        deleteButton.setName("delete");
        deleteButton.setIcon(new ImageIcon(getClass().getResource(
                        "/beldetia/jchem/gui/images/delete.gif")));
        deleteButton.setToolTipText("Drop table");
        deleteButton.addActionListener(evt -> {
            deleteButtonActionPerformed();
        });
        buttonPanel.add(deleteButton);

        optionsButton = new javax.swing.JButton();
        optionsButton.setName("options");
        optionsButton.setIcon(new ImageIcon(getClass().getResource(
                        "/beldetia/jchem/gui/images/options.gif")));
        optionsButton.setToolTipText("Set options");
        optionsButton.addActionListener(evt -> {
            optionsButtonActionPerformed();
        });
        buttonPanel.add(optionsButton);

        toolBar.add(buttonPanel);

        getContentPane().add(toolBar, BorderLayout.NORTH);
    }

    private void createTableMenuItemActionPerformed() {
        // While another worker is alive, a click here does nothing; no message is shown.
        if (!isActiveThreadRunning()) {
            final Creator creator = new Creator(this, conh);
            setActiveThread(creator);
            startActiveThread();
        }
    }

    /**
     * The toolbar handlers only forward to the matching menu handler, so a button and its menu
     * item behave the same.
     */
    private void exportButtonActionPerformed() {
        exportMenuItemActionPerformed();
    }

    private void deleteButtonActionPerformed() {
        deleteMenuItemActionPerformed();
    }

    private void modifyButtonActionPerformed() throws SQLException {
        modifyMenuItemActionPerformed();
    }

    private void optionsButtonActionPerformed() {
        optionsMenuItemActionPerformed();
    }

    private void importButtonActionPerformed() {
        importMenuItemActionPerformed();
    }

    private void createTableButtonActionPerformed() {
        createTableMenuItemActionPerformed();
    }

    private void connectButtonActionPerformed() {
        connectMenuItemActionPerformed();
    }

    private void connectMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            // ConnectThread serves only as the Runnable here. Its run executes on the new Thread
            // built in setActiveThread.
            setActiveThread(new ConnectThread());
            startActiveThread();
        }
    }

    private void exitMenuItemActionPerformed() {
        exitForm();
    }

    private void exportMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            // The Exporter gets the current conh and the settings Properties at the moment it is
            // created.
            final Exporter exporter = new Exporter(this, conh, settingsHandler
                            .getSettings());
            setActiveThread(exporter);
            startActiveThread();
        }
    }

    private void modifyMenuItemActionPerformed() throws SQLException {
        // Modify opens its dialog directly on the event thread, without the activeThread check the
        // other actions use.
        new ModifyDialog(this, conh, settingsHandler.getSettings())
                        .setVisible(true);
    }

    private void deleteMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            final Deletor deletor = new Deletor(this, conh, settingsHandler
                            .getSettings());
            setActiveThread(deletor);
            startActiveThread();
        }
    }

    private void tableOptionsMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            final TableOptionsSetter opt = new TableOptionsSetter(this, conh,
                            settingsHandler.getSettings());
            this.setActiveThread(opt);
            this.startActiveThread();
        }
    }

    private void optionsMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            // The options handler runs on the event thread. The check only keeps it from opening
            // while a worker is alive.
            new OptionsHandler(this, conh).go();
        }
    }

    private void appearanceMenuActionPerformed(final ActionEvent evt) {
        if (!isActiveThreadRunning()) {
            // The source is the clicked radio item, whose component name was set to a look and
            // feel class name in initComponents.
            final Object t = evt.getSource();
            if (!(t instanceof JComponent)) {
                return;
            }
            final String className = ((JComponent) t).getName();
            try {
                // Settings are saved only after setLookAndFeel succeeds. An IOException from
                // saving is ignored, so the new look stays for this session even if it was not
                // stored.
                UIManager.setLookAndFeel(className);
                try {
                    settingsHandler.getSettings().put(
                                    "gui.lookAndFeel.className", className);
                    settingsHandler.save();
                } catch (final java.io.IOException e) {
                }
            } catch (final Exception e) {
                // On failure, the radio selection is reset to the look and feel still in effect.
                System.err.println("Could not set Look And Feel:" + className);
                setLFButtons(bg);
            }
            // Existing components keep their old UI delegates until updateComponentTreeUI. pack
            // then resizes the window to the new preferred sizes.
            SwingUtilities.updateComponentTreeUI(this);
            pack();
        }
    }

    private void regenerateMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            final Regenerator regenerator = new Regenerator(this, conh,
                            settingsHandler.getSettings());
            setActiveThread(regenerator);
            startActiveThread();
        }
    }

    private void importMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            final Importer importer = new Importer(this, conh, settingsHandler
                            .getSettings());
            setActiveThread(importer);
            startActiveThread();
        }
    }

    private void jchemAboutMenuItemActionPerformed() {
        // The About text combines the version from VersionInfo with the JVM vendor and version and
        // the OS architecture, name and version system properties.
        final String s = "JChem Manager "
                        + com.beldetia.version.VersionInfo.getVersion()
                        + "\n\nJVM : " + System.getProperty("java.vendor")
                        + " " + System.getProperty("java.version") + "\nOS  : "
                        + System.getProperty("os.arch")
                        + " " + System.getProperty("os.name") + " "
                        + System.getProperty("os.version");
        final Object[] options = { "OK" };
        JOptionPane.showOptionDialog(this, s, "About",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.INFORMATION_MESSAGE, null, options,
                        options[0]);
    }

    /**
     * IOException and SQLException from closing are swallowed, so a failed close does not stop
     * System.exit(0).
     */
    private void exitForm() {
        try {
            settingsHandler.close();
        } catch (final java.io.IOException e) {
        }
        try {
            // The handler is closed only when it exists and still reports a connection.
            if ((conh != null) && (conh.getConnection() != null)) {
                conh.close();
            }
        } catch (final SQLException e) {
        }
        conh = null;
        System.exit(0);
    }


    private class ConnectThread extends Thread {
        @Override
        public void run() {
            connect();
        }
    }

    public void connect() {
        // Parameters are read from the settings on the calling worker thread. The dialog work is
        // moved to the event thread with invokeLater, because Swing components are meant to be
        // built there.
        final ConnectionParameters conp = new ConnectionParameters(
                        settingsHandler.getSettings());
        SwingUtilities.invokeLater(() -> {
            // The frame stays disabled until update re-enables it. The last presenter argument is
            // true only when no connection exists yet.
            setEnabled(false);
            final ConnectionPresenter presenter = new ConnectionPresenter(this,
                            conp, conh == null);
            presenter.setUp(this);
        });
    }

    @Override
    public void update(final Observable o, final Object arg) {
        // The argument has to be a ConnectionHandler or null; any other type fails the cast.
        final ConnectionHandler newConh = (ConnectionHandler) arg;
        // A null or unconnected result keeps the existing handler if there is one. On a first
        // connect it ends the program through exitForm, which calls System.exit and does not
        // return.
        if ((newConh == null) || (newConh.getConnection() == null)) {
            if (conh != null) {
                setEnabled(true);
                return;
            } else {
                exitForm();
            }
        }

        try {
            // The old handler is closed before it is replaced; a close error is ignored.
            if (conh != null) {
                conh.close();
            }
        } catch (final SQLException e) {
        }
        conh = newConh;
        // The new handler's values are written into the shared settings Properties, which connect
        // reads when it builds the next ConnectionParameters.
        conh.storeValuesToProperties(settingsHandler.getSettings());
        setEnabled(true);
    }

    /**
     * Returns null until a connect has succeeded.
     */
    public Connection getConnection() {
        if (conh != null) {
            return conh.getConnection();
        } else {
            return null;
        }
    }

    public Properties getSettings() {
        return this.settingsHandler.getSettings();
    }

    private void setLFButtons(final ButtonGroup bg) {
        // An item is selected when its component name equals the class name of the look and feel
        // currently installed in UIManager.
        final Enumeration<AbstractButton> buttons = bg.getElements();
        while (buttons.hasMoreElements()) {
            final Object o = buttons.nextElement();
            if (o instanceof JRadioButtonMenuItem) {
                final JRadioButtonMenuItem rb = (JRadioButtonMenuItem) o;
                rb
                                .setSelected(rb.getName().equals(
                                                UIManager.getLookAndFeel()
                                                                .getClass()
                                                                .getName()));
            }
        }
    }

    private boolean validLookAndFeel(final String lf) {
        // The candidate is tested by really installing it and then reinstalling the previous one,
        // so at startup the UI switches briefly through each installed look and feel.
        boolean valid = true;
        final LookAndFeel currentLF = UIManager.getLookAndFeel();
        try {
            UIManager.setLookAndFeel(lf);
        } catch (final Exception e) {
            valid = false;
        }
        try {
            // A failed restore is only reported on stderr.
            UIManager.setLookAndFeel(currentLF);
        } catch (final UnsupportedLookAndFeelException e) {
            System.err.println("Error while testing Look and Feels.");
            System.err.print("Cannot restore system Look And Feel: ");
            System.err.println(currentLF.getName());
        }
        return valid;
    }

    public static Component getComponentByName(Component comp, final String name) {
        // Searches depth first, checking a component before its children, and returns the first
        // one whose name equals name ignoring case. For example, getComponentByName(frame,
        // "IMPORT") reaches the import button through the toolbar's button panel. Returns null
        // when comp is null or nothing matches.
        if (comp == null) {
            return null;
        }
        if ((comp.getName() != null) && comp.getName().equalsIgnoreCase(name)) {
            return comp;
        }
        if (comp instanceof Container) {
            final Container container = (Container) comp;
            final int nmembers = container.getComponentCount();
            for (int i = 0; i < nmembers; i++) {
                Component m = container.getComponent(i);
                m = getComponentByName(m, name);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

}

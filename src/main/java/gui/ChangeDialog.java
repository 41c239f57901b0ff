package gui;

import channelserver.Device;

import clientapp.DBHelper;
import clientapp.HostConnection;
import clientapp.MainWindow;
import clientapp.SetAddress;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import ui.GradientButton;

import utils.Validation;
import utils.ValidationAdapter;

/**
 * Dialog that edits one device. While it is open the device is blocked for other users; closing it
 * without saving unblocks it. After a save, HostConnection.EditDeviceTask unblocks the device and
 * disposes the dialog once the server has taken the change.
 */
public class ChangeDialog extends AbstractDialog {

    /**
     * Free COM pairs as "a (b)", from the server's last GETAVAILCOMS answer; null while it is asked.
     */
    public static volatile String[] comPairs;

    private final Device device;
    private final String imei;
    /** The device's own pair "a (b)" for a COM device, else null. */
    private final String ownPair;
    /** Set once the change went to the server: the edit task then unblocks the device. */
    private boolean saved;
    private boolean closed;

    /** Language indices of the row labels, top to bottom: IMEI, description, address, device type, password, phones. */
    private static final int[] LABELS = {22, 206, 254, 208, 219, 101, 102};
    private final JLabel[] labels = new JLabel[LABELS.length];
    private JTextField descrField, ipField, portField, passField, phone1Field, phone2Field;
    private final JRadioButton ipRadio = new JRadioButton(), comRadio = new JRadioButton();
    private final JComboBox<String> comBox = new JComboBox<>(), devTypeBox = new JComboBox<>();
    private final JCheckBox deliveryCheck = new JCheckBox(), callbackCheck = new JCheckBox();
    private JButton saveButton, cancelButton;

    public ChangeDialog(Frame parent, Device device) {
        super(parent, false);
        this.device = device;
        this.imei = device.getImei();
        this.ownPair = device.isIp() ? null : device.getAddress().replace("COM", "");
        initComponents();
        MainWindow.changeDialog = this;
        DBHelper.blockDevice(imei, MainWindow.user_name);
        HostConnection.getFreeComs();
    }

    /**
     * Stores the free pairs a, b given as pairs[2i], pairs[2i + 1] and refreshes the open dialog.
     */
    public static void setComPairs(int[] pairs) {
        String[] cp = new String[pairs.length / 2];
        for (int i = 0; i < cp.length; i++) {
            cp[i] = pairs[2 * i] + " (" + pairs[2 * i + 1] + ")";
        }
        comPairs = cp;
        SwingUtilities.invokeLater(() -> {
            if (MainWindow.changeDialog instanceof ChangeDialog) {
                ((ChangeDialog) MainWindow.changeDialog).fillComPairs();
            }
        });
    }

    public String getImei() {
        return imei;
    }

    public void setEnabledButtons(boolean enabled) {
        saveButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }

    @Override
    public void accept() {
        if (saveButton.isEnabled()) {
            save();
        }
    }

    /**
     * Cancel, Escape and the close box: unblocks the device, even after a save the server did not
     * take.
     */
    @Override
    public void reject() {
        close(true);
    }

    private void initComponents() {
        JPanel panel = new JPanel();
        ButtonGroup group = new ButtonGroup();
        saveButton = new GradientButton(MainWindow.language[210], null, MainWindow.lButStartCol, MainWindow.lButEndCol);
        cancelButton = new GradientButton(MainWindow.language[1], null, MainWindow.lButStartCol, MainWindow.lButEndCol);

        setTitle(MainWindow.language[11]);
        setResizable(false);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                reject();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                close(false);
            }
        });
        // DeviceTableModel hides the dialog when someone else blocks or removes the device
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                close(false);
            }
        });

        panel.setBackground(DIALOG_BACKGROUND);
        panel.setPreferredSize(new Dimension(450, 430));
        panel.setLayout(new AbsoluteLayout());
        // Rows are 35 px apart from y 20 (labels 3 px lower); the address takes rows 2 to 4.
        for (int i = 0; i < LABELS.length; i++) {
            labels[i] = new JLabel();
            initLabel(labels[i], MainWindow.language[LABELS[i]]);
            int y = 23 + 35 * (i < 3 ? i : i + 2);
            panel.add(labels[i], new AbsoluteConstraints(30, y, 120, -1));
        }
        JTextField imeiField = addField(panel, imei, 160, 20, 250, -1, null);
        imeiField.setEditable(false);
        descrField = addField(panel, device.getDescription(), 160, 55, 250, 50, null);

        group.add(ipRadio);
        group.add(comRadio);
        initRadio(ipRadio, MainWindow.language[35]);
        initRadio(comRadio, MainWindow.language[36]);
        ipRadio.setSelected(device.isIp());
        comRadio.setSelected(!device.isIp());
        ipRadio.addActionListener((ActionEvent e) -> connectionTypeChanged());
        comRadio.addActionListener((ActionEvent e) -> connectionTypeChanged());
        panel.add(ipRadio, new AbsoluteConstraints(155, 90, 100, -1));
        panel.add(comRadio, new AbsoluteConstraints(280, 90, 100, -1));
        // a device without an IP address starts with the server's IP, the one it must use
        boolean hasIp = device.isIp() && !device.getIP().isEmpty();
        ipField = addField(panel, hasIp ? device.getIP() : MainWindow.serverSettings == null ? "" : MainWindow.serverSettings.getIP(),
                160, 125, 130, 15, "[0-9.]");
        JLabel colon = new JLabel();
        initLabel(colon, ":");
        panel.add(colon, new AbsoluteConstraints(297, 128, -1, -1));
        portField = addField(panel, hasIp ? String.valueOf(device.getPort()) : "", 310, 125, 100, 5, "[0-9]");
        initStringCombo(comBox, new String[0]);
        fillComPairs();
        panel.add(comBox, new AbsoluteConstraints(160, 160, 250, 22));
        connectionTypeChanged();

        initStringCombo(devTypeBox, new String[]{MainWindow.language[189], MainWindow.language[190]});
        devTypeBox.setEditable(true);
        devTypeBox.setSelectedItem(device.getDevType().isEmpty()
                ? MainWindow.language[device.isTC65() ? 189 : 190] : device.getDevType());
        panel.add(devTypeBox, new AbsoluteConstraints(160, 195, 250, 22));
        passField = addField(panel, "", 160, 230, 100, 6, "[a-zA-Z0-9]");
        passField.setToolTipText(MainWindow.language[171]);
        phone1Field = addField(panel, device.getPhone1(), 160, 265, 150, 16, "[+0-9]");
        phone2Field = addField(panel, device.getPhone2(), 160, 300, 150, 16, "[+0-9]");

        initDialogCheck(deliveryCheck, MainWindow.language[258]);
        initDialogCheck(callbackCheck, MainWindow.language[400]);
        deliveryCheck.setSelected(device.getDelivery());
        callbackCheck.setSelected(device.getCallback());
        panel.add(deliveryCheck, new AbsoluteConstraints(25, 340, 190, -1));
        panel.add(callbackCheck, new AbsoluteConstraints(225, 340, 190, -1));

        initButton(saveButton);
        initButton(cancelButton);
        saveButton.addActionListener((ActionEvent e) -> accept());
        cancelButton.addActionListener((ActionEvent e) -> reject());
        panel.add(saveButton, new AbsoluteConstraints(90, 385, 120, -1));
        panel.add(cancelButton, new AbsoluteConstraints(240, 385, 120, -1));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        pack();
    }

    /**
     * A 22 px high text field; typed characters are limited to maxLength (-1: any) and allowed (null: any).
     */
    private JTextField addField(JPanel panel, String text, int x, int y, int width, int maxLength, String allowed) {
        JTextField field = new JTextField();
        initTextField(field, text);
        field.addKeyListener(new ValidationAdapter(field, maxLength, allowed));
        panel.add(field, new AbsoluteConstraints(x, y, width, 22));
        return field;
    }

    @Override
    public void setLanguage(String[] language) {
        setTitle(language[11]);
        for (int i = 0; i < LABELS.length; i++) {
            labels[i].setText(language[LABELS[i]]);
        }
        ipRadio.setText(language[35]);
        comRadio.setText(language[36]);
        passField.setToolTipText(language[171]);
        deliveryCheck.setText(language[258]);
        callbackCheck.setText(language[400]);
        saveButton.setText(language[210]);
        cancelButton.setText(language[1]);
    }

    /**
     * The device's own pair first, then the free ones; the choice is kept when it is still listed.
     */
    private void fillComPairs() {
        Object selected = comBox.getSelectedItem();
        List<String> items = new ArrayList<>();
        if (ownPair != null) {
            items.add(ownPair);
        }
        String[] free = comPairs;
        for (String p : free == null ? new String[0] : free) {
            if (!items.contains(p)) items.add(p);
        }
        comBox.setModel(new DefaultComboBoxModel<>(items.toArray(new String[0])));
        if (selected != null && items.contains(selected)) {
            comBox.setSelectedItem(selected);
        }
    }

    private void connectionTypeChanged() {
        ipField.setEnabled(ipRadio.isSelected());
        portField.setEnabled(ipRadio.isSelected());
        comBox.setEnabled(comRadio.isSelected());
    }

    private void resetBorders() {
        for (JComponent c : new JComponent[]{descrField, ipField, portField, comBox, devTypeBox,
                passField, phone1Field, phone2Field}) {
            MainWindow.showValid(c, true);
        }
    }

    private static boolean hasBadCharacter(String s) {
        return s.chars().anyMatch(c -> Validation.isBadCharacter((char) c));
    }

    /**
     * Marks the field red when the value is not valid.
     */
    private static boolean check(JComponent field, boolean valid) {
        if (!valid) MainWindow.showValid(field, false);
        return valid;
    }

    /**
     * Marks every bad field in one pass; with all valid, sends the edited copy of the device and
     * waits, buttons disabled, for HostConnection.EditDeviceTask.
     */
    private void save() {
        resetBorders();
        String description = descrField.getText().trim();
        boolean passed = check(descrField, !hasBadCharacter(description));
        String ip = "";
        int port = 0;
        if (ipRadio.isSelected()) {
            ip = ipField.getText().trim();
            String portText = portField.getText().trim();
            boolean addressValid = check(ipField, Validation.isIP(ip, false)) & check(portField, Validation.isPort(portText, false));
            if (addressValid) {
                port = Integer.parseInt(portText);
                addressValid = SetAddress.checkAvailable(ip, port, imei, MainWindow.serverSettings);
                if (!addressValid) {
                    check(ipField, false);
                    check(portField, false);
                    boolean inRange = SetAddress.inRange(ip, port, MainWindow.serverSettings);
                    MainWindow.showError(MainWindow.language[inRange ? 21 : 452], MainWindow.language[12]);
                }
            }
            passed &= addressValid;
        } else {
            // "a (b)" is stored as IP "COMa" and port b
            Object pair = comBox.getSelectedItem();
            if (check(comBox, pair != null)) {
                String[] p = pair.toString().split(" \\(");
                ip = "COM" + p[0];
                port = Integer.parseInt(p[1].substring(0, p[1].length() - 1));
            } else {
                passed = false;
            }
        }
        String devType = String.valueOf(devTypeBox.getEditor().getItem()).trim();
        if (devType.equals(MainWindow.language[189]) || devType.equals(MainWindow.language[190])) {
            devType = "";
        }
        passed &= check(devTypeBox, !hasBadCharacter(devType));
        String pass = passField.getText().trim();
        boolean passChanged = !pass.isEmpty();
        passed &= check(passField, !passChanged || Validation.isServiceModePassword(pass));
        String phone1 = phone1Field.getText().trim(), phone2 = phone2Field.getText().trim();
        passed &= check(phone1Field, Validation.isPhone(phone1, true)) & check(phone2Field, Validation.isPhone(phone2, true));
        if (!passed) return;

        Device edited = Device.deserialize(device.serialize());
        edited.setDescription(description);
        edited.setIP(ip);
        edited.setPort(port);
        edited.setDevType(devType);
        if (passChanged) {
            edited.setPassword(pass);
        }
        edited.setPhone1(phone1);
        edited.setPhone2(phone2);
        edited.setDelivery(deliveryCheck.isSelected());
        edited.setCallback(callbackCheck.isSelected());
        saved = true;
        setEnabledButtons(false);
        DBHelper.editDevice(edited, passChanged);
    }

    /**
     * Runs once, however the dialog goes. The device is unblocked unless the edit task does it
     * (after a save), or always when the user closes the dialog.
     */
    private void close(boolean byUser) {
        if (closed) return;
        closed = true;
        if (byUser || !saved) {
            DBHelper.unblockDevice(imei, MainWindow.user_name);
        }
        if (MainWindow.changeDialog == this) {
            MainWindow.changeDialog = null;
        }
        dispose();
    }
}

/*
 * Sends one SMS text, prefixed with a service password, to the phones of the rows selected in the
 * main devices table. loadModel turns the templates map into the combo items and a row table, and
 * choosing a combo entry fills the text field and hint through smsTypeBoxActionPerformed. On send,
 * the password is checked, the active SIM's number is chosen for each selected row, rows without a
 * valid number are reported by IMEI, and the last text and password are kept in MainWindow. The
 * dialog then closes and the numbers go to HostConnection.smsDevices.
 */
package gui;

import clientapp.DeviceTableModel;
import clientapp.HostConnection;
import clientapp.MainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import ui.GradientButton;
import ui.IndentedRenderer;

import utils.Logger;
import utils.Validation;

public class SmsAtmDialog extends AbstractDialog {

    /**
     * Four columns per template, filled by loadModel; this class only reads columns 1 (text) and 3
     * (hint).
     */
    private String[][] templates;
    String[] model;
    private JButton sendSMS;
    private JButton smsCancelButton;
    private JLabel smsHint;
    private JLabel smsPass;
    private JTextField smsPassField;
    private JTextField smsTextField;
    private JLabel smsTextLabel;
    private JComboBox<String> smsTypeBox;
    private JLabel smsTypeLabel;

    public SmsAtmDialog(Frame parent, boolean modal, HashMap<String, String[]> templates) {
        // loadModel must run before initComponents, because the combo is filled from model when it
        // is built.
        super(parent, modal);
        loadModel(templates);
        initComponents();
    }

    @Override
    public void accept() {
        // Accepting runs the send path, which returns without closing when the password fails
        // validation.
        sendSMSActionPerformed();
    }

    @Override
    public void reject() {
        smsCancelButtonActionPerformed();
    }

    // Combo entry 0 is an empty free-text choice; row i of templates holds key, text, title and hint of entry i + 1
    private void loadModel(HashMap<String, String[]> templates) {
        // For example, two templates give a model of three items and a two-by-four table; every
        // value array needs at least three elements, and the order follows HashMap iteration
        // rather than insertion.
        this.templates = new String[templates.size()][4];
        model = new String[templates.size() + 1];
        Iterator<Map.Entry<String, String[]>> it = templates.entrySet().iterator();
        int i = 0;
        model[0] = "";
        for (; it.hasNext(); i++) {
            Map.Entry<String, String[]> entry = it.next();
            // The combo shows value[1], which is also kept as column 2 of the row.
            model[i + 1] = entry.getValue()[1];
            this.templates[i][0] = entry.getKey();
            this.templates[i][1] = entry.getValue()[0];
            this.templates[i][2] = entry.getValue()[1];
            this.templates[i][3] = entry.getValue()[2];
        }
    }

    private void initComponents() {
        System.out.println(MainWindow.lastSMS);
        JPanel jPanel18 = new JPanel();
        smsPassField = new JTextField();
        smsPass = new JLabel();
        sendSMS = new GradientButton(MainWindow.language[60], null, MainWindow.lButStartCol, MainWindow.lButEndCol,true);
        smsCancelButton = new GradientButton(MainWindow.language[1], null, MainWindow.lButStartCol, MainWindow.lButEndCol,true);
        JPanel jPanel3 = new JPanel();
        smsHint = new JLabel();
        smsTypeBox = new JComboBox<>();
        smsTypeLabel = new JLabel();
        smsTextLabel = new JLabel();
        smsTextField = new JTextField();
        setTitle(MainWindow.language[60]);
        setMaximumSize(new Dimension(480, 330));
        setPreferredSize(new Dimension(480, 330));
        setResizable(false);

        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentHidden(ComponentEvent evt) {
            }

            @Override
            public void componentShown(ComponentEvent evt) {
                formComponentShown();
            }
        });

        jPanel18.setBackground(DIALOG_BACKGROUND);
        jPanel18.setPreferredSize(new Dimension(480, 350));
        jPanel18.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        // The password field starts out with the password remembered from the last send.
        initTextField(smsPassField, MainWindow.lastPass);
        // the password is cut to at most 6 characters
        smsPassField.addKeyListener(new KeyAdapter() {

            @Override
			public void keyReleased(KeyEvent evt) {
                // Truncation runs on key release, so typing a seventh character into "123456"
                // turns "1234567" back into "123456".
                if (smsPassField.getText().length() > 6) {
                    smsPassField.setText(smsPassField.getText().substring(0, 6));
                }
            }
        });
        jPanel18.add(smsPassField, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 64, 100, -1));

        initLabel(smsPass, MainWindow.language[219]);
        jPanel18.add(smsPass, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 67, 120, -1));

        initButton(sendSMS);
        sendSMS.addActionListener((ActionEvent evt) -> {
            sendSMSActionPerformed();
        });
        jPanel18.add(sendSMS, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 250, -1, -1));

        initButton(smsCancelButton);
        smsCancelButton.addActionListener((ActionEvent e) -> {
            smsCancelButtonActionPerformed();
        });
        jPanel18.add(smsCancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 250, -1, -1));

        jPanel3.setBackground(new Color(230, 230, 230));
        jPanel3.setBorder(BorderFactory.createLineBorder(new Color(154, 154, 154)));
        jPanel3.setPreferredSize(new Dimension(790, 50));
        jPanel3.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        initHint(smsHint, MainWindow.language[237]);
        smsHint.setPreferredSize(new Dimension(420, 60));
        JPanel tempPanel=new JPanel();
        tempPanel.add(smsHint);
        tempPanel.setSize(420, -1);
        // The hint sits inside a 420 by 80 scroll pane that scrolls vertically when needed and
        // never horizontally, so long hints stay readable.
        JScrollPane scroller=new JScrollPane(tempPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setSize(420,80);
        GroupLayout jPanel12Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel12Layout);
        jPanel12Layout.setHorizontalGroup(
            jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel12Layout.createSequentialGroup()
            .addGroup(jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel12Layout.createSequentialGroup()
                    .addComponent(scroller, GroupLayout.PREFERRED_SIZE, 420, GroupLayout.PREFERRED_SIZE))).addContainerGap(0, Short.MAX_VALUE)));
        jPanel12Layout.setVerticalGroup(
            jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel12Layout.createSequentialGroup()
                    .addComponent(scroller, 80, 80, Short.MAX_VALUE)));
        jPanel18.add(jPanel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 145, 420, 80));

        initStringCombo(smsTypeBox, model);
        smsTypeBox.setRenderer(new IndentedRenderer(false));
        // The listener is added before the selection below, and smsHint and smsTextField already
        // exist, so the event fired by setSelectedIndex can fill them.
        smsTypeBox.addActionListener((ActionEvent evt) -> {
            smsTypeBoxActionPerformed();
        });
        jPanel18.add(smsTypeBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 30, 290, 20));
        // lastSMS must lie between -1 and the item count minus one, or JComboBox throws
        // IllegalArgumentException.
        smsTypeBox.setSelectedIndex(MainWindow.lastSMS);

        initLabel(smsTypeLabel, MainWindow.language[232]);
        jPanel18.add(smsTypeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 33, 120, -1));

        initLabel(smsTextLabel, MainWindow.language[233]);
        jPanel18.add(smsTextLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 103, 120, -1));

        initTextField(smsTextField, MainWindow.lastText);
        jPanel18.add(smsTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 100, 290, 22));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addComponent(jPanel18, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 0, Short.MAX_VALUE)));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
                    .addComponent(jPanel18, GroupLayout.PREFERRED_SIZE, 391, GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 0, Short.MAX_VALUE)));
        pack();
    }

    private void sendSMSActionPerformed() {
        String pass = smsPassField.getText().trim();
        boolean passed = true;
        // Marking the field valid first clears any invalid mark left by an earlier failed attempt.
        MainWindow.showValid(smsPassField, true);
        if (!Validation.isServiceModePassword(pass)) {
            MainWindow.showValid(smsPassField, false);
            passed = false;
        }
        if (!passed) {
            // With an invalid password the dialog stays open and nothing is remembered or sent.
            return;
        }
        // With no selected rows the loop does nothing, no SMS is sent, and the text and password
        // are still remembered before the dialog closes.
        int[] rows = MainWindow.devicesTable.getSelectedRows();
        // The same message goes to every number, e.g. the password 123456 and the text abc give
        // "123456 abc".
        String sms = pass + " " + smsTextField.getText().trim();
        ArrayList<String> numbers = new ArrayList<>();
        ArrayList<String> errorIms = new ArrayList<>();
        // pick the phone number of the active SIM for each selected device
        for (int row : rows) {
            // Null phone cells become empty strings, so the choice below never sees null.
            String phone1 = MainWindow.devicesTable.getValueAt(row, DeviceTableModel.phone1Column) == null ? "" : MainWindow.devicesTable.getValueAt(row, DeviceTableModel.phone1Column).toString();
            String phone2 = MainWindow.devicesTable.getValueAt(row, DeviceTableModel.phone2Column) == null ? "" : MainWindow.devicesTable.getValueAt(row, DeviceTableModel.phone2Column).toString();
            // The IMEI and SIM cells must be non-null, since toString is called on them directly.
            String imei = MainWindow.devicesTable.getValueAt(row, DeviceTableModel.IMEIcolumn).toString();
            Logger.log(imei + ": " + phone1 + "/" + phone2 + " sim: " + MainWindow.devicesTable.getValueAt(row, DeviceTableModel.simColumn).toString());
            String phone = "";
            String sim = MainWindow.devicesTable.getValueAt(row, DeviceTableModel.simColumn).toString();
            // Only the value "1" selects phone1; any other SIM value selects phone2, and an empty
            // chosen number stays "".
            if (sim.equals("1")) {
                if (!phone1.isEmpty()) {
                    phone = phone1;
                }
            } else if (!phone2.isEmpty()) {
                phone = phone2;
            }
            // Rows whose chosen number fails isPhone are not sent to and are collected by IMEI for
            // the warning below.
            if (Validation.isPhone(phone, false)) {
                numbers.add(phone);
            } else {
                errorIms.add(imei);
            }
        }
        if (!errorIms.isEmpty()) {
            // Shows the first failing IMEI, then "." for one failure or ",.. (n)" for more, e.g.
            // ",.. (3)" for three; the valid numbers are still sent afterwards.
            MainWindow.showMessage(MainWindow.language[444] + " : " + errorIms.get(0) + (errorIms.size() == 1 ? "." : ",.. (" + errorIms.size() + ")"), MainWindow.language[12]);
        }
        if (smsTypeBox.getSelectedIndex() <= 0) {
            // Only free-text entries (index 0 or -1) update lastText, so template text never
            // replaces the user's own text.
            MainWindow.lastText = smsTextField.getText().trim();
        }
        MainWindow.lastPass = smsPassField.getText().trim();
        // The dialog is disposed before sending, so it closes even while the send is still
        // running.
        dispose();
        // Nothing is sent when no selected row yields a valid number.
        if (!numbers.isEmpty()) {
            Logger.log("SMS on modem - " + numbers + " Text - " + smsTextField.getText().trim());
            HostConnection.smsDevices(numbers, sms, false);
        }
        System.out.println(MainWindow.lastSMS);
    }

    public void setLanguage(String[] language, HashMap<String, String[]> templates) {
        // Templates are reloaded first because the other overload rebuilds the combo from model.
        loadModel(templates);
        setLanguage(language);
    }

    @Override
    public void setLanguage(String[] language) {
        sendSMS.setText(language[60]);
        smsPass.setText(language[219]);
        smsTypeLabel.setText(language[232]);
        setTitle(language[60]);
        smsCancelButton.setText(language[1]);
        smsTextLabel.setText(language[233]);
        // The new model replaces the combo items, and the selection returns to the free-text
        // entry.
        smsTypeBox.setModel(new DefaultComboBoxModel<>(model));
        smsTypeBox.setSelectedIndex(0);
        smsHint.setText(language[237]);
        // Refreshes the text and hint whether or not the selection change fired an action event.
        smsTypeBoxActionPerformed();
    }

    public void smsCancelButtonActionPerformed() {
        // Closes without updating lastText or lastPass.
        dispose();
    }

    private void formComponentShown() {
        // Every showing returns to the free-text entry, replacing the lastSMS selection made
        // during construction.
        smsTypeBox.setSelectedIndex(0);
        smsTypeBoxActionPerformed();
    }

    /**
     * Index 0 and -1 both take the free-text branch. Other indices are shifted by one into templates.
     * The hint is wrapped in html so the label wraps long lines.
     */
    private void smsTypeBoxActionPerformed() {
        int ind = smsTypeBox.getSelectedIndex();
        if (ind > 0) {
            // For example, index 2 reads row 1: its text is the template's value[0] and its hint
            // is value[2].
            smsTextField.setText(templates[ind - 1][1]);
            smsHint.setText("<html>" + templates[ind - 1][3] + "</html>");
        } else {
            smsTextField.setText(MainWindow.lastText);
            smsHint.setText("<html>" + MainWindow.language[237] + "</html>");
        }
    }
}

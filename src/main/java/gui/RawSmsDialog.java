/*
 * Collects a service password, a server address and port, a connection time, two flags and
 * optional APN, user and password settings for two SIM cards. It checks these inputs and builds
 * one SMS command text, which HostConnection.smsDevices sends to a single typed phone number or to
 * every number loaded from a text file. initComponents creates and places the fields. The check
 * box and radio handlers enable, disable or clear the fields that depend on them.
 * sendSMSActionPerformed reads every field, marks the invalid ones through MainWindow.showValid
 * and sends only when every check passes. A file load stores its numbers in lastPhones, and the
 * send step uses that list as the recipients.
 */
package gui;

import clientapp.HostConnection;
import clientapp.MainWindow;

import enums.StandardError;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import ui.GradientButton;

import utils.ExtensionFileFilter;
import utils.Logger;
import utils.Validation;
import utils.ValidationAdapter;

/**
 * Extends AbstractDialog; its accept and reject hooks are routed below to the same handlers as the
 * Send and Cancel buttons.
 */
public class RawSmsDialog extends AbstractDialog {

    /**
     * Static, so all instances share one filter; each constructor call replaces it before the user
     * can reach the file chooser through the file radio.
     */
    private static FileFilter txtFilter;
    /**
     * Numbers from the last successful file load. It is null after a load the user aborted, and
     * enterRadioActionPerformed empties it in place.
     */
    private List<String> lastPhones = new ArrayList<>();
    /**
     * Put into the SMS while useDefPas is checked, and shown read-only in smsPassField; it is
     * never validated.
     */
    private final String defPass = "5492";

    private JTextField addressField;
    private JLabel addressLabel;
    private JTextField apnField1;
    private JTextField apnField2;
    private JLabel apnLab1;
    private JLabel apnLab2;
    private JTextField connTimeField;
    private JLabel connTimeLab;
    private JRadioButton enterRadio;
    private JFileChooser fChooser;
    private JLabel fileLabel;
    private JRadioButton fileRadio;
    private JCheckBox irzCheck;
    private JCheckBox protCheck;
    private JLabel jLabel1;
    private JTextField passField1;
    private JTextField passField2;
    private JLabel passLab1;
    private JLabel passLab2;
    private JTextField phoneField;
    private JLabel phoneLabel;
    private JTextField portField;
    private JButton sendSMS;
    private JCheckBox sim1Check;
    private JCheckBox sim2Check;
    private JButton smsCancelButton;
    private JLabel smsPass;
    private JTextField smsPassField;
    private JCheckBox useDefPas;
    private JTextField userField1;
    private JTextField userField2;
    private JLabel userLab1;
    private JLabel userLab2;

    /**
     * All components are built and packed first; txtFilter is needed only later, when the file
     * radio is clicked.
     */
    public RawSmsDialog(Frame parent) {
        super(parent, false);
        initComponents();
        txtFilter = new ExtensionFileFilter("txt", new String[]{"txt"});
    }

    @Override
    public void accept() {
        // Routes the AbstractDialog accept hook through the full validation, so it can leave the
        // dialog open just like the Send button.
        sendSMSActionPerformed();
    }

    @Override
    public void reject() {
        // Same effect as the Cancel button: the dialog is disposed and nothing is sent.
        smsCancelButtonActionPerformed();
    }

    /**
     * The defaults set here are what sendSMSActionPerformed reads if the user changes nothing:
     * default password in use, a leading plus in the phone field, 30 as the connection time, both
     * flags checked, typed-entry mode and all SIM fields disabled.
     */
    private void initComponents() {
        fChooser = new JFileChooser();
        ButtonGroup bg1 = new ButtonGroup();
        JPanel jPanel18 = new JPanel();
        smsPassField = new JTextField();
        smsPass = new JLabel();
        sendSMS = new GradientButton(MainWindow.language[60], null, MainWindow.lButStartCol, MainWindow.lButEndCol, true);
        smsCancelButton = new GradientButton(MainWindow.language[1], null, MainWindow.lButStartCol, MainWindow.lButEndCol, true);
        useDefPas = new JCheckBox();
        phoneLabel = new JLabel();
        enterRadio = new JRadioButton();
        fileRadio = new JRadioButton();
        fileLabel = new JLabel();
        phoneField = new JTextField();
        addressLabel = new JLabel();
        addressField = new JTextField();
        JLabel jLabel2 = new JLabel();
        portField = new JTextField();
        irzCheck = new JCheckBox();
        protCheck = new JCheckBox();
        JPanel jPanel2 = new JPanel();
        sim1Check = new JCheckBox();
        apnLab1 = new JLabel();
        apnField1 = new JTextField();
        userLab1 = new JLabel();
        userField1 = new JTextField();
        passLab1 = new JLabel();
        passField1 = new JTextField();
        connTimeLab = new JLabel();
        connTimeField = new JTextField();
        jLabel1 = new JLabel();
        JSeparator jSeparator9 = new JSeparator();
        JSeparator jSeparator10 = new JSeparator();
        JPanel jPanel3 = new JPanel();
        sim2Check = new JCheckBox();
        apnLab2 = new JLabel();
        apnField2 = new JTextField();
        userLab2 = new JLabel();
        userField2 = new JTextField();
        passLab2 = new JLabel();
        passField2 = new JTextField();
        JLabel jLabel3 = new JLabel();

        setTitle(MainWindow.language[60]);
        setPreferredSize(new java.awt.Dimension(480, 665));

        jPanel18.setBackground(DIALOG_BACKGROUND);
        jPanel18.setPreferredSize(new java.awt.Dimension(480, 350));
        jPanel18.setLayout(new AbsoluteLayout());

        initTextField(smsPassField, defPass);
        smsPassField.setEnabled(false);
        // Gets a ValidationAdapter with a limit of 20 and a letter-and-digit class; the field
        // stays disabled until useDefPas is unchecked.
        smsPassField.addKeyListener(new ValidationAdapter(smsPassField, 20, "[a-z|A-Z|0-9]"));
        jPanel18.add(smsPassField, new AbsoluteConstraints(140, 105, 100, -1));

        initLabel(smsPass, MainWindow.language[219]);
        jPanel18.add(smsPass, new AbsoluteConstraints(30, 105, 120, -1));

        initButton(sendSMS);
        sendSMS.addActionListener((ActionEvent evt) -> sendSMSActionPerformed());
        jPanel18.add(sendSMS, new AbsoluteConstraints(90, 590, -1, -1));

        initButton(smsCancelButton);
        smsCancelButton.addActionListener((ActionEvent evt) -> smsCancelButtonActionPerformed());
        jPanel18.add(smsCancelButton, new AbsoluteConstraints(240, 590, -1, -1));

        // Starts checked, which matches smsPassField starting disabled with defPass in it.
        useDefPas.setSelected(true);
        initCheck(useDefPas, MainWindow.language[274]);
        useDefPas.addActionListener((ActionEvent evt) -> useDefPasActionPerformed());
        jPanel18.add(useDefPas, new AbsoluteConstraints(250, 102, 300, -1));

        initLabel(phoneLabel, MainWindow.language[101]);
        jPanel18.add(phoneLabel, new AbsoluteConstraints(30, 20, 120, -1));

        // Both radios share bg1, so choosing one deselects the other; sendSMSActionPerformed
        // relies on exactly one of them being selected.
        bg1.add(enterRadio);
        enterRadio.setSelected(true);
        initRadio(enterRadio, MainWindow.language[275]);
        enterRadio.addActionListener((ActionEvent evt) -> enterRadioActionPerformed());
        jPanel18.add(enterRadio, new AbsoluteConstraints(155, 20, 150, -1));

        bg1.add(fileRadio);
        initRadio(fileRadio, MainWindow.language[276]);
        fileRadio.addActionListener((ActionEvent evt) -> fileRadioActionPerformed());
        jPanel18.add(fileRadio, new AbsoluteConstraints(155, 47, 150, -1));

        initLabel(fileLabel, "*.txt");
        jPanel18.add(fileLabel, new AbsoluteConstraints(176, 70, 140, 20));

        // Starts with a plus sign and gets two key listeners: phoneFieldKeyPressed and a
        // ValidationAdapter with a limit of 16 and the class [+0-9].
        initTextField(phoneField, "+");
        phoneField.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                phoneFieldKeyPressed(evt);
            }
        });
        phoneField.addKeyListener(new ValidationAdapter(phoneField, 16, "[+0-9]"));
        jPanel18.add(phoneField, new AbsoluteConstraints(320, 20, 130, 21));

        initLabel(addressLabel, MainWindow.language[256]);
        addressLabel.setToolTipText(MainWindow.language[482]);
        jPanel18.add(addressLabel, new AbsoluteConstraints(30, 170, -1, -1));

        initTextField(addressField, "");
        // The address field accepts digits and dots, up to 15 characters; Validation.isIP at send
        // time decides whether the address is valid.
        addressField.addKeyListener(new ValidationAdapter(addressField, 15, "[0-9.]"));
        addressField.setToolTipText(MainWindow.language[482]);
        jPanel18.add(addressField, new AbsoluteConstraints(160, 167, 120, 21));

        initLabel(jLabel2, ":");
        jPanel18.add(jLabel2, new AbsoluteConstraints(290, 170, -1, -1));

        initTextField(portField, "");
        portField.setToolTipText(MainWindow.language[482]);
        portField.addKeyListener(new ValidationAdapter(portField, 5, "[0-9]"));
        jPanel18.add(portField, new AbsoluteConstraints(300, 167, 70, 21));

        // Both flags start checked, so by default the command gets the IRZ suffix and the ENC,
        // segment.
        irzCheck.setSelected(true);
        initCheck(irzCheck, MainWindow.language[279]);
        irzCheck.setToolTipText(MainWindow.language[484]);
        jPanel18.add(irzCheck, new AbsoluteConstraints(30, 194, -1, -1));

        protCheck.setSelected(true);
        initCheck(protCheck, MainWindow.language[301]);
        protCheck.setToolTipText(MainWindow.language[483]);
        jPanel18.add(protCheck, new AbsoluteConstraints(250, 194, -1, -1));

        jPanel2.setOpaque(false);
        jPanel2.setLayout(new AbsoluteLayout());

        initCheck(sim1Check, "SIM 1");
        sim1Check.addActionListener((ActionEvent evt) -> sim1CheckActionPerformed());
        // settingSimPanel adds every part of the block except the password field, which is placed
        // here on the next 35-pixel row below the user field.
        settingSimPanel(jPanel2, sim1Check, apnLab1, apnField1, userLab1, userField1, passLab1, passField1);
        jPanel2.add(passField1, new AbsoluteConstraints(180, 102, 150, 21));

        jPanel18.add(jPanel2, new AbsoluteConstraints(40, 300, 360, 140));

        initLabel(connTimeLab, MainWindow.language[280]);
        connTimeLab.setToolTipText(MainWindow.language[485]);
        jPanel18.add(connTimeLab, new AbsoluteConstraints(30, 240, 190, -1));

        // The default 30 is the same value sendSMSActionPerformed inserts when this field is left
        // empty.
        initTextField(connTimeField, "30");
        connTimeField.setToolTipText(MainWindow.language[485]);
        connTimeField.addKeyListener(new ValidationAdapter(connTimeField, 3, "[0-9]"));
        jPanel18.add(connTimeField, new AbsoluteConstraints(230, 237, 70, 21));

        initLabel(jLabel1, MainWindow.language[148]);
        jLabel1.setToolTipText(MainWindow.language[485]);
        jPanel18.add(jLabel1, new AbsoluteConstraints(310, 240, -1, -1));

        initSeparator(jSeparator9);
        jPanel18.add(jSeparator9, new AbsoluteConstraints(20, 280, 430, -1));

        initSeparator(jSeparator10);
        jPanel18.add(jSeparator10, new AbsoluteConstraints(20, 148, 430, -1));

        jPanel3.setOpaque(false);
        jPanel3.setLayout(new AbsoluteLayout());

        initCheck(sim2Check, "SIM 2");
        sim2Check.addActionListener((ActionEvent evt) -> sim2CheckActionPerformed());
        // The SIM 2 block is built the same way as SIM 1 and is placed 140 pixels lower.
        settingSimPanel(jPanel3, sim2Check, apnLab2, apnField2, userLab2, userField2, passLab2, passField2);
        jPanel3.add(passField2, new AbsoluteConstraints(180, 102, 150, 21));

        jPanel18.add(jPanel3, new AbsoluteConstraints(40, 440, 360, 140));

        jLabel3.setFont(new java.awt.Font("Arial", java.awt.Font.ITALIC, 13));
        jLabel3.setForeground(TEXT_COLOR);
        jLabel3.setText("+79XXXXXXXXX");
        jPanel18.add(jLabel3, new AbsoluteConstraints(325, 45, 130, -1));

        // The content pane holds only jPanel18. In the vertical group it has a fixed height of 900
        // with a stretchable gap below, so it keeps that height instead of following the window.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel18, GroupLayout.DEFAULT_SIZE, 572, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(jPanel18, GroupLayout.PREFERRED_SIZE, 900, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );
        pack();
    }

    /**
     * Lays out one SIM block: the check box at the top, then label and field rows for apn, user
     * and password at y 35, 70 and 105. The password label is added here but its field is left for
     * the caller to add. All three fields start disabled through settingUserFields.
     */
    private void settingSimPanel(JPanel panel, JCheckBox simCheck, JLabel apnLabel, JTextField apnField,
                                 JLabel userLabel, JTextField userField, JLabel passLabel, JTextField passField) {
        panel.add(simCheck, new AbsoluteConstraints(0, 0, -1, -1));
        initLabel(apnLabel, MainWindow.language[29]);
        apnLabel.setPreferredSize(new java.awt.Dimension(140, 14));
        panel.add(apnLabel, new AbsoluteConstraints(7, 35, -1, -1));
        settingUserFields(apnField);
        panel.add(apnField, new AbsoluteConstraints(180, 32, 150, 21));
        initLabel(userLabel, MainWindow.language[30]);
        panel.add(userLabel, new AbsoluteConstraints(7, 70, -1, -1));
        settingUserFields(userField);
        panel.add(userField, new AbsoluteConstraints(180, 67, 150, 21));
        initLabel(passLabel, MainWindow.language[31]);
        panel.add(passLabel, new AbsoluteConstraints(7, 105, -1, -1));
        settingUserFields(passField);
    }

    /**
     * Starts empty and disabled; simCheckActionPerformed enables it when the matching SIM box is
     * ticked.
     */
    private void settingUserFields(JTextField field) {
        initTextField(field, "");
        field.setEnabled(false);
    }

    /**
     * Re-applies every caption and tooltip set in initComponents. The title and the two button
     * captions come from the language argument, and all other texts are read from
     * MainWindow.language.
     */
    @Override
    public void setLanguage(String[] language) {
        setTitle(language[60]);
        phoneLabel.setText(MainWindow.language[101]);
        enterRadio.setText(MainWindow.language[275]);
        fileRadio.setText(MainWindow.language[276]);
        smsPass.setText(MainWindow.language[219]);
        useDefPas.setText(MainWindow.language[274]);
        addressLabel.setText(MainWindow.language[256]);
        addressLabel.setToolTipText(MainWindow.language[482]);
        addressField.setToolTipText(MainWindow.language[482]);
        portField.setToolTipText(MainWindow.language[482]);
        irzCheck.setText(MainWindow.language[279]);
        irzCheck.setToolTipText(MainWindow.language[484]);
        protCheck.setText(MainWindow.language[301]);
        protCheck.setToolTipText(MainWindow.language[483]);
        connTimeLab.setText(MainWindow.language[280]);
        connTimeLab.setToolTipText(MainWindow.language[485]);
        connTimeField.setToolTipText(MainWindow.language[485]);
        jLabel1.setText(MainWindow.language[148]);
        jLabel1.setToolTipText(MainWindow.language[485]);
        apnLab1.setText(MainWindow.language[29]);
        userLab1.setText(MainWindow.language[30]);
        passLab1.setText(MainWindow.language[31]);
        apnLab2.setText(MainWindow.language[29]);
        userLab2.setText(MainWindow.language[30]);
        passLab2.setText(MainWindow.language[31]);
        smsCancelButton.setText(language[1]);
        sendSMS.setText(language[60]);
    }

    /**
     * Marks every input valid before each send attempt, so only the fields that fail this attempt
     * show as invalid.
     */
    private void resetBorders() {
        MainWindow.showValid(smsPassField, true);
        MainWindow.showValid(phoneField, true);
        MainWindow.showValid(addressField, true);
        MainWindow.showValid(portField, true);
        MainWindow.showValid(connTimeField, true);
        MainWindow.showValid(apnField1, true);
        MainWindow.showValid(userField1, true);
        MainWindow.showValid(passField1, true);
        MainWindow.showValid(apnField2, true);
        MainWindow.showValid(userField2, true);
        MainWindow.showValid(passField2, true);
    }

    /**
     * Checks inputs and builds the command in one pass. A failed check only clears passed and
     * marks its field, so all invalid fields show at once, and the dialog stays open with nothing
     * sent until they are fixed.
     */
    private void sendSMSActionPerformed() {
        resetBorders();
        boolean passed = true;
        String pass;
        // With useDefPas checked, whatever is typed in smsPassField is ignored.
        if (!useDefPas.isSelected()) {
            pass = smsPassField.getText().trim();
            if (!Validation.isServiceModePassword(pass)) {
                MainWindow.showValid(smsPassField, false);
                passed = false;
            }
        } else pass = defPass;
        // The address and port are checked and inserted as typed, without trimming, unlike the
        // other fields.
        if (!Validation.isIP(addressField.getText(), false)) {
            MainWindow.showValid(addressField, false);
            passed = false;
        }
        if (!Validation.isPort(portField.getText(), false)) {
            MainWindow.showValid(portField, false);
            passed = false;
        }
        String sms = pass + " ATIP" + addressField.getText() + ":" + portField.getText() + "TIME";

        // An empty field falls back to 30. A non-empty value is appended even if it is invalid,
        // because passed already blocks the send.
        if (connTimeField.getText().trim().length() > 0) {
            if (!Validation.isConnTime(connTimeField.getText().trim())) {
                passed = false;
                MainWindow.showValid(connTimeField, false);
            }
            sms += connTimeField.getText().trim();
        } else {
            sms += "30";
        }
        if (irzCheck.isSelected()) {
            sms += "IRZ";
        }
        // This comma is always added, so with both flags off the text ends in TIME30, followed
        // directly by any SIM pairs.
        sms += ",";
        if (protCheck.isSelected()) {
            sms += "ENC,";
        }
        // A ticked SIM adds only its non-empty fields, each as key=value with a trailing comma; a
        // ticked SIM with all fields blank adds nothing.
        if (sim1Check.isSelected()) {
            if (apnField1.getText().trim().length() > 0) {
                // isNotInetParam returns true for a rejected value, so unlike the other checks
                // this one is not negated.
                if (Validation.isNotInetParam(apnField1.getText().trim())) {
                    passed = false;
                    MainWindow.showValid(apnField1, false);
                }
                sms += "APN1=" + apnField1.getText().trim() + ",";
            }
            if (userField1.getText().trim().length() > 0) {
                if (Validation.isNotInetParam(userField1.getText().trim())) {
                    passed = false;
                    MainWindow.showValid(userField1, false);
                }
                sms += "LOG1=" + userField1.getText().trim() + ",";
            }
            if (passField1.getText().trim().length() > 0) {
                if (Validation.isNotInetParam(passField1.getText().trim())) {
                    passed = false;
                    MainWindow.showValid(passField1, false);
                }
                sms += "PASS1=" + passField1.getText().trim() + ",";
            }
        }
        // Same rules as SIM 1, using the keys APN2, LOG2 and PASS2.
        if (sim2Check.isSelected()) {
            if (apnField2.getText().trim().length() > 0) {
                if (Validation.isNotInetParam(apnField2.getText().trim())) {
                    passed = false;
                    MainWindow.showValid(apnField2, false);
                }
                sms += "APN2=" + apnField2.getText().trim() + ",";
            }
            if (userField2.getText().trim().length() > 0) {
                if (Validation.isNotInetParam(userField2.getText().trim())) {
                    passed = false;
                    MainWindow.showValid(userField2, false);
                }
                sms += "LOG2=" + userField2.getText().trim() + ",";
            }
            if (passField2.getText().trim().length() > 0) {
                if (Validation.isNotInetParam(passField2.getText().trim())) {
                    passed = false;
                    MainWindow.showValid(passField2, false);
                }
                sms += "PASS2=" + passField2.getText().trim() + ",";
            }
        }
        // The phone is checked only in typed-entry mode; in file mode each number has already
        // passed Validation.isPhone in loadPhonesFromFile.
        if (enterRadio.isSelected()) {
            if (!Validation.isPhone(phoneField.getText().trim(), false)) {
                passed = false;
                MainWindow.showValid(phoneField, false);
            }
        }
        // Past this point every check has passed. The dialog is disposed before the send starts,
        // and MainWindow then gets the recipient count.
        if (!passed) return;
        dispose();
        List<String> recipients;
        // In file mode the phone field is ignored and the recipients are the numbers from the last
        // loaded file. recipients is the same list object held in lastPhones.
        if (fileRadio.isSelected()) {
            recipients = lastPhones;
        } else {
            recipients = new ArrayList<>();
            // Typed mode always sends to exactly one recipient, so smsSendingStarted receives 1.
            recipients.add(phoneField.getText().trim());
        }
        HostConnection.smsDevices(recipients, sms, true);
        MainWindow.smsSendingStarted(recipients.size());
    }

    /**
     * Метод при нажатии на кнопку "Отмена" в диалоге управления СМС
     */
    public void smsCancelButtonActionPerformed() {
        // Closes without validating or sending; the values entered stay in the components.
        dispose();
    }

    /**
     * Runs on each click of the file radio. On cancel, an aborted or empty load, or a read error,
     * it reselects the typed-entry radio, so file mode stays selected only while lastPhones holds
     * at least one number.
     */
    private void fileRadioActionPerformed() {
        try {
            // The filter is set again on every click because txtFilter is static and a later
            // constructor may have replaced it.
            fChooser.setFileFilter(txtFilter);
            fChooser.setVisible(true);
            if (fChooser.showOpenDialog(RawSmsDialog.this) != JFileChooser.APPROVE_OPTION) {
                // setSelected fires no ActionEvent, so enterRadioActionPerformed is called to
                // enable the phone field again.
                enterRadio.setSelected(true);
                enterRadioActionPerformed();
                return;
            }
            File file = fChooser.getSelectedFile();

            // Replaces the previous list. A null result means the user declined to skip an invalid
            // entry, and the caller shows the same error as for a file with no numbers.
            lastPhones = loadPhonesFromFile(file);

            if (lastPhones == null || lastPhones.isEmpty()) {
                MainWindow.showError(MainWindow.language[277], MainWindow.language[12]);
                enterRadio.setSelected(true);
                enterRadioActionPerformed();
            } else {
                // The phone field is emptied and locked because file mode ignores it, and the file
                // name replaces the *.txt hint.
                phoneField.setText("");
                phoneField.setEnabled(false);
                fileLabel.setText(file.getName());
            }
        } catch (IOException e) {
            // A failed read is logged and reported, and the dialog goes back to typed entry.
            Logger.log(StandardError.DATA, e);
            MainWindow.showError(MainWindow.language[169], MainWindow.language[12]);
            enterRadio.setSelected(true);
            enterRadioActionPerformed();
        }
    }

    /**
     * Restores typed entry. The null check is needed because an aborted load leaves lastPhones
     * null, and the list is cleared in place rather than replaced.
     */
    private void enterRadioActionPerformed() {
        phoneField.setEnabled(true);
        fileLabel.setText("*.txt");
        if (lastPhones != null) {
            lastPhones.clear();
        }
    }

    /**
     * Checking the box restores defPass and locks the field. Unchecking only unlocks it, so the
     * default text stays until the user edits it.
     */
    private void useDefPasActionPerformed() {
        if (useDefPas.isSelected()) {
            smsPassField.setText(defPass);
            smsPassField.setEnabled(false);

        } else {
            smsPassField.setEnabled(true);
        }
    }

    /**
     * Both SIM handlers pass their own check box state and fields to the shared
     * simCheckActionPerformed.
     */
    private void sim2CheckActionPerformed() {
        simCheckActionPerformed(sim2Check.isSelected(), apnField2, userField2, passField2);
    }

    private void sim1CheckActionPerformed() {
        simCheckActionPerformed(sim1Check.isSelected(), apnField1, userField1, passField1);
    }

    /**
     * Turning a SIM off also clears its three fields, so when it is turned on again they start
     * empty rather than with old values.
     */
    private void simCheckActionPerformed(boolean toggleOn, JTextField apnField, JTextField userField, JTextField passField) {
        if (toggleOn) {
            apnField.setEnabled(true);
            userField.setEnabled(true);
            passField.setEnabled(true);
        } else {
            apnField.setEnabled(false);
            userField.setEnabled(false);
            passField.setEnabled(false);
            apnField.setText("");
            userField.setText("");
            passField.setText("");
        }
    }

    /**
     * Backspace and Delete are consumed only when the field is already empty; with any text
     * present they pass through unchanged.
     */
    private void phoneFieldKeyPressed(java.awt.event.KeyEvent evt) {
        if ((evt.getKeyCode() == java.awt.event.KeyEvent.VK_BACK_SPACE
                || evt.getKeyCode() == java.awt.event.KeyEvent.VK_DELETE)
                && phoneField.getText().length() == 0) {
            evt.consume();
        }
    }

    /**
     * Reads the file as UTF-8 and treats each run of whitespace, commas and semicolons as one
     * separator, so a line like "+1000, +2000;x" gives the tokens +1000, +2000 and x. Valid tokens
     * are kept in file order, including duplicates. Each rejected token is named in a confirmation
     * dialog: confirming skips it, and declining returns null and discards the numbers read so
     * far. IOException propagates to fileRadioActionPerformed, and try-with-resources closes the
     * reader on every exit.
     */
    private List<String> loadPhonesFromFile(File file) throws IOException {
        ArrayList<String> res = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // An empty or separator-only line trims to "" and splits into one blank token,
                // which is still passed to Validation.isPhone.
                for (String p : line.replaceAll("[\\s,;]+", " ").trim().split("\\s+")) {
                    if (!Validation.isPhone(p, false)) {
                        boolean result = new ConfDialog(MainWindow.mw, true).showDialog(
                                MainWindow.language[158] + " " + MainWindow.language[286].toLowerCase() + ": " +
                                        p + ". " + MainWindow.language[235] + "?", MainWindow.language[12]);
                        // A blank token never aborts the load, whatever the answer. For any other
                        // rejected token, a false answer stops reading at once.
                        if (!(p.isBlank() || result)) return null;
                    } else {
                        res.add(p);
                    }
                }
            }
        }
        // The list can be empty when no token was valid; fileRadioActionPerformed treats that the
        // same as null.
        return res;
    }
}

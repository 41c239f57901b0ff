/*
 * Shows a dialog of checkboxes in which the user picks which device-table columns to display. Each
 * time the dialog is shown, formComponentShown reads the stored list of column keys from
 * ParseFiles and ticks every box whose key it contains. Saving, through the button or accept,
 * turns the ticked boxes back into keys, stores them with ParseFiles.rememberColumnsShow,
 * refreshes the main window's columns and closes the dialog. Labels come from fixed
 * MainWindow.language indices, and setLanguage reapplies the same indices.
 */
package gui;

import clientapp.MainWindow;
import clientapp.ParseFiles;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import ui.GradientButton;

public class ShowColumnsDialog extends AbstractDialog {
    private JCheckBox addressCheck;
    private JCheckBox callbackCheck;
    private JCheckBox blockCheck;
    /**
     * Static, unlike the other boxes, so every construction of this dialog replaces it, and any
     * access through the class reaches the box of the most recently built dialog.
     */
    public static JCheckBox warnCheck;
    private JCheckBox deliveryCheck;
    private JCheckBox descrCheck;
    private JCheckBox devCheck;
    private JCheckBox encCheck;
    private JCheckBox firmCheck;
    private JCheckBox hardCheck;
    private JCheckBox imeiCheck;
    private JCheckBox interfCheck;
    private JCheckBox csqCheck;
    private JCheckBox phone2Check;
    private JCheckBox phoneCheck;
    private JButton saveShowColumnsSet;
    private JCheckBox servAddressCheck;
    private JCheckBox serverCheck;
    private JCheckBox simCheck;
    private JCheckBox stateCheck;
    private JCheckBox timeCheck;

    /**
     * Builds every component at once; the checkbox states are filled in later, when the dialog is
     * shown.
     */
    public ShowColumnsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    @Override
    public void accept() {
        // Accepting follows the save path exactly, so it also stores the columns and disposes the
        // dialog.
        saveShowColumnsSetActionPerformed();
    }

    @Override
    public void reject() {
        // Closes without storing anything; the next showing reloads the boxes from the stored
        // list, so unsaved ticks are lost.
        dispose();
    }
    /**
     * Places the boxes on a grid of three columns at x 15, 180 and 345 and rows 30 pixels apart
     * from y 15, for example callbackCheck at (15, 195) in the seventh row, first column; a height
     * of -1 keeps the preferred height.
     */
    private void initComponents() {
        JPanel jPanel22 = new JPanel();
        imeiCheck = new JCheckBox();
        descrCheck = new JCheckBox();
        warnCheck = new JCheckBox();
        addressCheck = new JCheckBox();
        stateCheck = new JCheckBox();
        serverCheck = new JCheckBox();
        servAddressCheck = new JCheckBox();
        firmCheck = new JCheckBox();
        hardCheck = new JCheckBox();
        interfCheck = new JCheckBox();
        simCheck = new JCheckBox();
        csqCheck = new JCheckBox();
        phoneCheck = new JCheckBox();
        phone2Check = new JCheckBox();
        timeCheck = new JCheckBox();
        devCheck = new JCheckBox();
        deliveryCheck = new JCheckBox();
        encCheck = new JCheckBox();
        callbackCheck = new JCheckBox();
  		blockCheck = new JCheckBox();
        saveShowColumnsSet = new GradientButton(MainWindow.language[210],null, MainWindow.lButStartCol,MainWindow.lButEndCol);
        setTitle(MainWindow.language[321]);
        // pack() at the end uses this explicit 510 by 321 size rather than the size of the
        // 500-high content panel.
        setPreferredSize(new java.awt.Dimension(510, 321));
        setResizable(false);
        // Reloads the box states on every showing, not only the first, so they always mirror the
        // stored list.
        addComponentListener(new ComponentAdapter() {

            @Override
			public void componentShown(ComponentEvent evt) {
                formComponentShown();
            }
        });
        jPanel22.setBackground(DIALOG_BACKGROUND);
        jPanel22.setMaximumSize(new java.awt.Dimension(548, 200));
        jPanel22.setPreferredSize(new java.awt.Dimension(510, 650));
        jPanel22.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        initDialogCheck(imeiCheck, MainWindow.language[22]);
        jPanel22.add(imeiCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 15, 150, -1));

        initDialogCheck(descrCheck, MainWindow.language[78]);
        jPanel22.add(descrCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 15, 150, -1));

        // the warning column option is offered only for terminal servers
        initDialogCheck(warnCheck, MainWindow.language[461]+" + "+MainWindow.language[222]);
        // The box stays hidden while serverSettings is null, but formComponentShown can still tick
        // it from a stored "warn" key, and saving then writes it back.
        warnCheck.setVisible(MainWindow.serverSettings!=null&&MainWindow.serverSettings.isTerminal());
        jPanel22.add(warnCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 15, 150, -1));

        initDialogCheck(addressCheck, MainWindow.language[254]);
        jPanel22.add(addressCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 45, 150, -1));

        initDialogCheck(stateCheck, MainWindow.language[26]);
        jPanel22.add(stateCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 45, 150, -1));

        initDialogCheck(serverCheck, MainWindow.language[255]);
        jPanel22.add(serverCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 45, 150, -1));

        initDialogCheck(servAddressCheck, MainWindow.language[256]);
        jPanel22.add(servAddressCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 75, 150, -1));

        initDialogCheck(firmCheck, MainWindow.language[95]);
        jPanel22.add(firmCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 75, 150, -1));

        initDialogCheck(hardCheck, MainWindow.language[270]);
        jPanel22.add(hardCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 75, 150, -1));

        initDialogCheck(interfCheck, MainWindow.language[271]);
        jPanel22.add(interfCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 105, 150, -1));

        initDialogCheck(simCheck, MainWindow.language[98]);
        jPanel22.add(simCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 105, 150, -1));

        initDialogCheck(phoneCheck, MainWindow.language[101]);
        jPanel22.add(phoneCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 105, 150, -1));

        initDialogCheck(phone2Check, MainWindow.language[102]);
        jPanel22.add(phone2Check, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 135, 150, -1));

        initDialogCheck(timeCheck, MainWindow.language[209]);
        // Wider and taller than the others (170 by 50), it reaches into the empty middle slot of
        // the row at y 165.
        jPanel22.add(timeCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 135, 170, 50));
        
        initDialogCheck(csqCheck, MainWindow.language[418]);
        jPanel22.add(csqCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 135, 150, -1));

        initDialogCheck(devCheck, MainWindow.language[188]);
        jPanel22.add(devCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 165, 150, -1));

        initDialogCheck(encCheck, MainWindow.language[301]);
        jPanel22.add(encCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 165, 150, -1));

        initDialogCheck(callbackCheck, MainWindow.language[400]);
        jPanel22.add(callbackCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 195, 150, -1));

        initDialogCheck(deliveryCheck, MainWindow.language[258]);
        jPanel22.add(deliveryCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 195, 150, -1));

        initDialogCheck(blockCheck, MainWindow.language[455]);
        jPanel22.add(blockCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 195, 150, -1));

        initButton(saveShowColumnsSet);
        saveShowColumnsSet.setText(MainWindow.language[210]);
        saveShowColumnsSet.addActionListener((ActionEvent e) -> {
            saveShowColumnsSetActionPerformed();
        });
        jPanel22.add(saveShowColumnsSet, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 250, 120, -1));
        
        // The panel is fixed at 510 by 500 because the minimum and maximum sizes below are both
        // PREFERRED_SIZE.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel22, GroupLayout.PREFERRED_SIZE, 510, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel22, GroupLayout.PREFERRED_SIZE, 500, GroupLayout.PREFERRED_SIZE)
        );
        pack();
    }

    @Override
    public void setLanguage(String[] language) {
        // Uses the same language indices as initComponents; the two must change together or the
        // labels will differ after a language switch.
        imeiCheck.setText(language[22]);
        descrCheck.setText(language[78]);
        warnCheck.setText(language[461]+" + "+language[222]);
        addressCheck.setText(language[254]);
        stateCheck.setText(language[26]);
        serverCheck.setText(language[255]);
        servAddressCheck.setText(language[256]);
        firmCheck.setText(language[95]);
        hardCheck.setText(language[270]);
        interfCheck.setText(language[271]);
        simCheck.setText(language[98]);
        phoneCheck.setText(language[101]);
        phone2Check.setText(language[102]);
        timeCheck.setText(language[209]);
        csqCheck.setText(language[418]);
        devCheck.setText(language[188]);
        deliveryCheck.setText(language[258]);
        encCheck.setText(language[301]);
        saveShowColumnsSet.setText(language[210]);
        callbackCheck.setText(language[400]);
        blockCheck.setText(language[455]);
        setTitle(language[321]);
    }

    private void saveShowColumnsSetActionPerformed() {
        // Keys are added in this fixed order, whatever the table's column order; with nothing
        // ticked, an empty list is still stored.
        ArrayList<String> cols=new ArrayList<>();
        if(imeiCheck.isSelected()){
            cols.add("imei");
        }
        if(descrCheck.isSelected()){
            cols.add("descr");
        }
        // one checkbox controls both the warning and the UPS columns
        if(warnCheck.isSelected()){
            cols.add("warn");        
            cols.add("ups");        
        }
        if(addressCheck.isSelected()){
            // The key strings here must match those tested in formComponentShown character for
            // character, or a saved column would not come back ticked.
            cols.add("adress");
        }
        if(stateCheck.isSelected()){
            cols.add("state");
        }
        if(serverCheck.isSelected()){
            cols.add("server");
        }
        if(servAddressCheck.isSelected()){
            cols.add("servadr");
        }
        if(firmCheck.isSelected()){
            cols.add("firm");
        }
        if(hardCheck.isSelected()){
            cols.add("hard");
        }
        if(interfCheck.isSelected()){
            cols.add("interf");
        }
        if(simCheck.isSelected()){
            cols.add("sim");
        }
        if(phoneCheck.isSelected()){
            cols.add("phone1");
        }
        if(phone2Check.isSelected()){
            cols.add("phone2");
        }
        if(timeCheck.isSelected()){
            cols.add("time");
        }
        if(devCheck.isSelected()){
            cols.add("dev");
        }
         if(csqCheck.isSelected()){
            cols.add("csq");
        }
        if(deliveryCheck.isSelected()){
            cols.add("delivery");
        }
        if(encCheck.isSelected()){
            // encCheck stores the key "prot", not a key built from its own name.
            cols.add("prot");
        }
        if(callbackCheck.isSelected()){
            cols.add("call");
        }
        if(blockCheck.isSelected()){
            cols.add("block");
        }
        // The new list is stored before the main window refreshes its columns, and the dialog
        // closes only after both steps.
        ParseFiles.rememberColumnsShow(cols);
        MainWindow.updColumnsDisp();
        dispose();
    }

   /**
    * Each box is set from membership alone, so a key missing from the list clears its box; for
    * example, the stored list [imei, warn, ups] ticks only imeiCheck and warnCheck, because "ups"
    * is never read here.
    */
   private void formComponentShown() {
       ArrayList<String> cols=ParseFiles.getColumnsShown();
       imeiCheck.setSelected(cols.contains("imei"));
       descrCheck.setSelected(cols.contains("descr"));
       warnCheck.setSelected(cols.contains("warn"));
       addressCheck.setSelected(cols.contains("adress"));
       stateCheck.setSelected(cols.contains("state"));
       serverCheck.setSelected(cols.contains("server"));
       servAddressCheck.setSelected(cols.contains("servadr"));
       firmCheck.setSelected(cols.contains("firm"));
       hardCheck.setSelected(cols.contains("hard"));
       interfCheck.setSelected(cols.contains("interf"));
       simCheck.setSelected(cols.contains("sim"));
       phoneCheck.setSelected(cols.contains("phone1"));
       phone2Check.setSelected(cols.contains("phone2"));
       timeCheck.setSelected(cols.contains("time"));
       devCheck.setSelected(cols.contains("dev"));
       csqCheck.setSelected(cols.contains("csq"));
       deliveryCheck.setSelected(cols.contains("delivery"));
       encCheck.setSelected(cols.contains("prot"));
       callbackCheck.setSelected(cols.contains("call"));
       blockCheck.setSelected(cols.contains("block"));
    }
}

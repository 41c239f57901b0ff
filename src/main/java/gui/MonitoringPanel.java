/*
 * Builds the monitoring tab, which sets how three GPIO inputs and a UPS flag raise alerts and how
 * alerts go out by SMS and email, each with an optional quiet window. All widgets and both maps
 * are static, so the static methods init and clearSet and the box handlers reach them without an
 * instance. They appear on screen only after the constructor has run initComponents. init reads a
 * positional list of strings into the widgets and into gpioRules, gpioNames and warnDelay. The
 * save handler validates the widgets, rewrites the same state and sends a list in the same field
 * order through HostConnection, and other code reads the results through getGpioRule, getGpioLabel
 * and getWarnDelay.
 */
package gui;

import channelserver.Gpio;

import clientapp.DeviceTableModel;
import clientapp.HostConnection;
import clientapp.MainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import ui.GradientButton;
import ui.GradientPanel;

import utils.Validation;
import utils.ValidationAdapter;

/** Панель общих настроек оповещений. <p> */
public class MonitoringPanel extends JPanel implements AbstractContainer {
   
    /** паттерн для ввода emailа. */
    public static final Pattern emailPattern = Pattern.compile("[a-z0-9!#$@%&'*+/=?^_`{|}~\\-\\. ,]");
    /** левая надпись шапки кнопочных настроек. */
    private static final JLabel servHeaderLabel1 = new JLabel();
    /** правая надпись шапки кнопочных настроек. */
    private static final JLabel servHeaderLabel2 = new JLabel();
    /** надпись над полем способов оповещения. */
    private static final JLabel deliveryHeaderLabel = new JLabel();
    /** поле ввода минут начального времени отключения отправки SMS. */
    private static final JTextField delSinceMField = new JTextField();
    /** поле ввода минут конечного времени отключения отправки SMS. */
    private static final JTextField delTillMField = new JTextField();
    /** поле ввода часов начального времени отключения отправки SMS. */
    private static final JTextField delSinceHField = new JTextField();
    /** поле ввода часов конечного времени отключения отправки SMS. */
    private static final JTextField delTillHField = new JTextField();
    /** чек-бокс включения отключения отправки SMS в указанное время. */
    private static final JCheckBox delTimeCheck = new JCheckBox();
    /** поле ввода минут начального времени отключения отправки email. */
    private static final JTextField delMailSinceMField = new JTextField();
    /** поле ввода минут конечного времени отключения отправки email. */
    private static final JTextField delMailTillMField = new JTextField();
    /** поле ввода часов начального времени отключения отправки email. */
    private static final JTextField delMailSinceHField = new JTextField();
    /** поле ввода часов конечного времени отключения отправки email. */
    private static final JTextField delMailTillHField = new JTextField();
    /** чек-бокс включения отключения отправки email в указанное время. */
    private static final JCheckBox delTimeCheck2 = new JCheckBox();
    /** метка статуса сохранения настроек оповещения. */
    public static final JLabel delSetSavedLabel = new JLabel();
    /** текстовое поле ввода телефонов для отправки SMS. */
    private static final JTextField delPhoneField = new JTextField();
    /** надпись у поля ввода телефонов. */
    private static final JLabel delPhoneText = new JLabel();
    /** надпись Till над временем отключения отправки SMS. */
    private static final JLabel till = new JLabel();
    /** надпись Since над временем отключения отправки SMS. */
    private static final JLabel since = new JLabel();
    /** надпись Till над временем отключения отправки Email. */
    private static final JLabel till2 = new JLabel();
    /** надпись Since над временем отключения отправки Email. */
    private static final JLabel since2 = new JLabel();
    /** текстовое поле для ввода emailов рассылки. */
    private static final JTextField mailField = new JTextField();
    /** панель с кнопочными настройками оповещений. */
    private static final JPanel panel = new JPanel();
    /** шапка панели с кнопочными настройками оповещений. */
    private static GradientPanel headerPanel;
    /** кнопка Подтвердить для сохранения настроек расписания оповещений. */
    public static GradientButton saveDelSetBut = new GradientButton(
            MainWindow.language[202], null, MainWindow.lButStartCol, MainWindow.lButEndCol, true
    );
    /** описание I-ой кнопки. */
    private static final JTextField gpioDescription1 = new JTextField();
    /** описание II-ой кнопки. */
    private static final JTextField gpioDescription2 = new JTextField();
    /** описание III-ей кнопки. */
    private static final JTextField gpioDescription3 = new JTextField();
    /** мод-панель радио-кнопок 1 для I-ой кнопки. */
    private static final ButtonGroup warnGroup1 = new ButtonGroup();
    /** мод-панель радио-кнопок 2 для II-ой кнопки. */
    private static final ButtonGroup warnGroup2 = new ButtonGroup();
    /** мод-панель радио-кнопок 3 для III-ей кнопки. */
    private static final ButtonGroup warnGroup3 = new ButtonGroup();
    /** радио-кнопка 1 для настроки оповещения I-ой кнопки. */
    private static final JRadioButton warnState0Button1 = new JRadioButton();
    /** радио-кнопка 1 для настроки оповещения I-ой кнопки. */
    private static final JRadioButton warnState1Button1 = new JRadioButton();
    /** радио-кнопка 1 для настроки оповещения I-ой кнопки. */
    private static final JRadioButton warnState2Button1 = new JRadioButton();
    /** радио-кнопка 2 для настроки оповещения II-ой кнопки. */
    private static final JRadioButton warnState0Button2 = new JRadioButton();
    /** радио-кнопка 2 для настроки оповещения II-ой кнопки. */
    private static final JRadioButton warnState1Button2 = new JRadioButton();
    /** радио-кнопка 2 для настроки оповещения II-ой кнопки. */
    private static final JRadioButton warnState2Button2 = new JRadioButton();
    /** радио-кнопка 3 для настроки оповещения III-ой кнопки. */
    private static final JRadioButton warnState0Button3 = new JRadioButton();
    /** радио-кнопка 3 для настроки оповещения III-ой кнопки. */
    private static final JRadioButton warnState1Button3 = new JRadioButton();
    /** радио-кнопка 3 для настроки оповещения III-ой кнопки. */
    private static final JRadioButton warnState2Button3 = new JRadioButton();
    /** чек-бокс включения гиста кнопок. */
    private static final JCheckBox warnIfTime = new JCheckBox();
    /** чек-бокс включения оповещения о важном статусе UPS. */
    private static final JCheckBox upsInform = new JCheckBox();
    /** время ожидания гист перед оповещением. */
    private static final JTextField secondsField = new JTextField();
    /** слайдер задержки авто-чека. */
    private static final JSlider autoTimeSlider = new JSlider();
    /** время задержки авто-чека. */
    private static final JTextField autoTime = new JTextField();
    /** чек-бокс включения оповещения по эл. почте. */
    private static final JCheckBox mailSendBox = new JCheckBox();
    /** чек-бокс включения оповещений по СМС. */
    private static final JCheckBox smsSendBox = new JCheckBox();
    /** чек-бокс авто-чека. */
    private static final JCheckBox autoGpio = new JCheckBox();
    /** надпись Каждые для авто-чека. */
    private static final JLabel every = new JLabel();
    /** надпись минут для авто-чека. */
    private static final JLabel minutes = new JLabel();
    /** надпись начального состояния 1-ой кнопки для выставления оповещения. */
    private static final JLabel warnState = new JLabel();
    /** надпись начального состояния 2-ой кнопки для выставления оповещения. */
    private static final JLabel warnState2 = new JLabel();
    /** надпись начального состояния 3-ей кнопки для выставления оповещения. */
    private static final JLabel warnState3 = new JLabel();
    /** надпись секунды для выставления оповещения. */
    private static final JLabel sec1 = new JLabel();
    /** текущая задержка срабатывания в миллисекундах. */
    private static long warnDelay;
    /** текущие оповещаемые входы с желаемым состоянием. */
    private static final Map<Byte, Byte> gpioRules = new HashMap<>();
    /** имена входов. */
    private static final Map<Byte, String> gpioNames = new HashMap<>();
    /** строковое представление Long.MAX_VALUE. */
    private static final String maxLongText = String.valueOf(Long.MAX_VALUE);
    
    /**
     * Создание формы, инициализация.
     **/
    public MonitoringPanel() {
        // Lays out every widget; until this runs headerPanel stays null, so setInnerLocation must
        // not be called before a panel has been built.
        initComponents();
    }
    
    @Override
    public void accept() {
        // Runs the same validation and send as pressing Save; the handler never reads its event
        // argument, so passing null is accepted.
        saveDelSetButActionPerformed(null);
    }
    
    @Override
    public void reject() {
        // Asks HostConnection for the monitoring settings again rather than sending the edited
        // widget values anywhere.
        HostConnection.getMonitoringSet(true);
    }
    
    @Override
    public void setLanguage(String[] language) {
        // Key 15 is the UPS entry: its name is set here and its rule is set from upsInform, so
        // getGpioLabel and getGpioRule can treat the UPS like a fourth input.
        gpioNames.put((byte) 15, language[450]);
        servHeaderLabel1.setText(language[462]);
        warnState.setText(language[463]);
        warnState2Button1.setText(language[471]);
        warnState2.setText(language[463]);
        warnState2Button2.setText(language[471]);
        warnState3.setText(language[463]);
        warnState2Button3.setText(language[471]);
        servHeaderLabel2.setText(language[401]);
        warnIfTime.setText(language[464]);
        sec1.setText(language[470]);
        autoGpio.setText(language[465]);
        every.setText(language[414]);
        minutes.setText(language[408]);
        upsInform.setText(language[224]);
        upsInform.setToolTipText(language[225]);
        // The tooltip is shown only while the email box is disabled, and that state is judged at
        // the moment the language is switched, not later.
        mailSendBox.setToolTipText((!mailSendBox.isEnabled()) ? language[492] : null);
        deliveryHeaderLabel.setText(language[468]);
        // The caption is wrapped in HTML so the label can wrap its text inside its 90 by 40 bounds
        // with right alignment.
        delPhoneText.setText("<html><div align=\"right\">" + MainWindow.language[267] + "</div></html>");
        delTimeCheck.setText(language[265]);
        till.setText(language[97]);
        since.setText(language[94]);
        delTimeCheck2.setText(language[469]);
        till2.setText(language[97]);
        since2.setText(language[94]);
        saveDelSetBut.setText(language[202]);
        delSetSavedLabel.setText(language[145]);
    }
    
    /**
     * Инициализация содержимого кнопочной настройки оповещений.
     **/
    private void initComponents() {
        setBackground(new Color(247, 247, 248));
        // Null layout: every direct child is placed with setBounds, and setInnerLocation later
        // moves the header and the grey panel sideways to recentre them.
        setLayout(null);
        //*шапка панели с кнопочными настройками оповещений.
        headerPanel = new GradientPanel(false, false, false);
        headerPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(160, 159, 159)));
        headerPanel.setPreferredSize(new Dimension(978, 26));
        headerPanel.setLayout(new AbsoluteLayout());
        //*левая надпись шапки.
        initLabel(servHeaderLabel1, MainWindow.language[462]);
        servHeaderLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        // Both header labels are 520 wide, so the header splits into two halves that line up with
        // the vertical separator placed at x 520 in the inner panel.
        headerPanel.add(servHeaderLabel1, new AbsoluteConstraints(1, 1, 520, 24));
        //*правая надпись шапки.
        initLabel(servHeaderLabel2, MainWindow.language[401]);
        servHeaderLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        headerPanel.add(servHeaderLabel2, new AbsoluteConstraints(520, 0, 520, 24));
        // The header sits at y 10 with height 26, so the grey panel placed at y 36 starts right
        // under it.
        add(headerPanel); headerPanel.setBounds(69, 10, 1043, 26);
        //*серая под-панель для кнопочных настроек.
        panel.setBackground(new Color(241, 241, 241));
        panel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(129, 128, 128)));
        panel.setPreferredSize(new Dimension(978, 560));
        panel.setLayout(null);
        /*** внутренняя панель с полями настроек кнопк **/
        JPanel innerPanel = new JPanel();
        { innerPanel.setOpaque(false);
            innerPanel.setLayout(new AbsoluteLayout());
            //*ряд - 1 кнопка.
            //**надпись номера кнопки.
            JLabel gpioLabel1 = new JLabel();
            initLabel(gpioLabel1, "GPIO1");
            gpioLabel1.setVisible(true); innerPanel.add(gpioLabel1, new AbsoluteConstraints(10, 10, 50, 30));
            //**поле ввода описания кнопки.
            initTextField(gpioDescription1, "");
            innerPanel.add(gpioDescription1, new AbsoluteConstraints(60, 10, 420, 30));
            // Each description key press goes through ValidationAdapter with 50 as its limit
            // argument; a ';' is not filtered here and is rejected only when saving.
            gpioDescription1.addKeyListener(new ValidationAdapter(gpioDescription1, 50, null));
            //**таблица настройки поведения кнопки.
            initLabel(warnState, MainWindow.language[463]);
            warnState.setHorizontalAlignment(SwingConstants.RIGHT);
            warnState.setVerticalAlignment(SwingConstants.TOP);
            innerPanel.add(warnState, new AbsoluteConstraints(10, 65, 150, 15));
            // Each input row has its own ButtonGroup, so only one of its three radios can be
            // selected; the first radio, rule 0, is preselected until init sets the stored rule.
            warnGroup1.add(warnState0Button1);
            initRadio(warnState0Button1, "0"); warnState0Button1.setSelected(true);
            // The three radios stand for rule values 0, 1 and 3 through getItemBySelected and
            // warnStateButtonInit; there is no radio for value 2.
            innerPanel.add(warnState0Button1, new AbsoluteConstraints(170, 65, -1, 15));
            warnGroup1.add(warnState1Button1);
            initRadio(warnState1Button1, "1");
            innerPanel.add(warnState1Button1, new AbsoluteConstraints(200, 65, -1, 15));
            warnGroup1.add(warnState2Button1);
            initRadio(warnState2Button1, MainWindow.language[471]);
            innerPanel.add(warnState2Button1, new AbsoluteConstraints(230, 65, -1, 15));
            //*ряд - 2 кнопка.
            //**надпись номера кнопки.
            JLabel gpioLabel2 = new JLabel();
            initLabel(gpioLabel2, "GPIO2");
            innerPanel.add(gpioLabel2, new AbsoluteConstraints(10, 105, 50, 30));
            //**поле ввода описания кнопки.
            initTextField(gpioDescription2, "");
            innerPanel.add(gpioDescription2, new AbsoluteConstraints(60, 105, 420, 30));
            gpioDescription2.addKeyListener(new ValidationAdapter(gpioDescription2, 50, null));
            //**таблица настройки поведения кнопки.
            initLabel(warnState2, MainWindow.language[463]);
            warnState2.setHorizontalAlignment(SwingConstants.RIGHT);
            warnState2.setVerticalAlignment(SwingConstants.TOP);
            innerPanel.add(warnState2, new AbsoluteConstraints(10, 160, 150, 15));
            warnGroup2.add(warnState0Button2);
            initRadio(warnState0Button2, "0"); warnState0Button2.setSelected(true);
            innerPanel.add(warnState0Button2, new AbsoluteConstraints(170, 160, -1, 15));
            warnGroup2.add(warnState1Button2);
            initRadio(warnState1Button2, "1");
            innerPanel.add(warnState1Button2, new AbsoluteConstraints(200, 160, -1, 15));
            warnGroup2.add(warnState2Button2);
            initRadio(warnState2Button2, MainWindow.language[471]);
            innerPanel.add(warnState2Button2, new AbsoluteConstraints(230, 160, -1, 15));
            //*ряд - 3 кнопка.
            //**надпись номера кнопки.
            JLabel gpioLabel3 = new JLabel();
            initLabel(gpioLabel3, "GPIO3");
            innerPanel.add(gpioLabel3, new AbsoluteConstraints(10, 200, 50, 30));
            //**поле ввода описания кнопки.
            initTextField(gpioDescription3, "");
            innerPanel.add(gpioDescription3, new AbsoluteConstraints(60, 200, 420, 30));
            gpioDescription3.addKeyListener(new ValidationAdapter(gpioDescription3, 50, null));
            //**таблица настройки поведения кнопки.
            initLabel(warnState3, MainWindow.language[463]);
            warnState3.setHorizontalAlignment(SwingConstants.RIGHT);
            warnState3.setVerticalAlignment(SwingConstants.TOP);
            innerPanel.add(warnState3, new AbsoluteConstraints(10, 255, 150, 15));
            warnGroup3.add(warnState0Button3);
            initRadio(warnState0Button3, "0"); warnState0Button3.setSelected(true);
            innerPanel.add(warnState0Button3, new AbsoluteConstraints(170, 255, -1, 15));
            warnGroup3.add(warnState1Button3);
            initRadio(warnState1Button3, "1");
            innerPanel.add(warnState1Button3, new AbsoluteConstraints(200, 255, -1, 15));
            warnGroup3.add(warnState2Button3);
            initRadio(warnState2Button3, MainWindow.language[471]);
            innerPanel.add(warnState2Button3, new AbsoluteConstraints(230, 255, -1, 15));
            //*разделительная линия.
            JSeparator separator = new JSeparator();
            separator.setOrientation(SwingConstants.VERTICAL);
            innerPanel.add(separator, new AbsoluteConstraints(520, -8, 2, 290));
            //*настройка важных параметрово ИБП.
            //**чек для слушателей гист.
            initCheck(warnIfTime, MainWindow.language[464]);
            // The seconds field unlocks only while this box is checked and
            // MainWindow.isDelEnabled() allows editing, so checking the box alone cannot enable it
            // when edits are disallowed.
            warnIfTime.addActionListener((ActionEvent evt) -> {
                secondsField.setEnabled(warnIfTime.isSelected() && MainWindow.isDelEnabled());
            });
            innerPanel.add(warnIfTime, new AbsoluteConstraints(540, 2, 320, 30));
            //**текстовое поле для ввода времени гист(сек).
            initTextField(secondsField, "");
            // The box is unchecked at build time, so the seconds field starts disabled.
            secondsField.setEnabled(warnIfTime.isSelected());
            innerPanel.add(secondsField, new AbsoluteConstraints(880, 10, 50, 15));
            // Key presses go through ValidationAdapter with length argument 3 and the digit class
            // [0-9]; the save handler checks again that the text parses to a positive int.
            secondsField.addKeyListener(new ValidationAdapter(secondsField, 3, "[0-9]"));
            //**метка-обозначение поля ввода времени гист(Секунды).
            initLabel(sec1, MainWindow.language[470]);
            innerPanel.add(sec1, new AbsoluteConstraints(940, 10, 90, 15));
            //**чек для включения автоматического считывания кнопок
            //через каждые N минут.
            initCheck(autoGpio, MainWindow.language[465]);
            autoGpio.setSelected(false);
            autoGpio.addActionListener((ActionEvent evt) -> {
                // The slider follows the same rule as the seconds field: it needs both the box and
                // edit rights.
                autoTimeSlider.setEnabled(autoGpio.isSelected() && MainWindow.isDelEnabled());
            });
            innerPanel.add(autoGpio, new AbsoluteConstraints(540, 40, 490, 30));
            //**метка-обозначение поля ввода времени через которое
            //автоматически читаются все кнопки.
            initLabel(every, MainWindow.language[414]);
            innerPanel.add(every, new AbsoluteConstraints(540, 70, 60, 20));
            //**поле слайдера времени чтения-кнопок.
            initTextField(autoTime, "");
            // autoTime mirrors the slider: it is not editable while auto-reading is off, and the
            // slider's change listener rewrites its text on each move.
            autoTime.setEditable(autoGpio.isSelected());
            autoTime.setText("2");
            innerPanel.add(autoTime, new AbsoluteConstraints(620, 70, 70, 20));
            //**метка-обозначение минут.
            initLabel(minutes, MainWindow.language[408]);
            innerPanel.add(minutes, new AbsoluteConstraints(700, 70, 50, 20));
            //**поле слайдера времени чтения-кнопок.
            initSlider(autoTimeSlider);
            autoTimeSlider.setEnabled(false);
            // The range is 2 to 60 minutes, starting at 2, the same default that clearSet and init
            // restore whenever auto-reading is off.
            autoTimeSlider.setMaximum(60);
            autoTimeSlider.setMinimum(2);
            autoTimeSlider.setMinorTickSpacing(2);
            autoTimeSlider.setValue(2);
            // Each slider move writes its value into autoTime, which the save handler sends as the
            // interval; dragging to 15 makes the handler send "15".
            autoTimeSlider.addChangeListener((ChangeEvent evt) -> {
                autoTime.setText(String.valueOf(autoTimeSlider.getValue()));
            });
            innerPanel.add(autoTimeSlider, new AbsoluteConstraints(760, 70, 270, 20));
            //**чек для включения оповещения о выходе из строя ИБП.
            initCheck(upsInform, MainWindow.language[224]);
            upsInform.setToolTipText(MainWindow.language[225]);
            innerPanel.add(upsInform, new AbsoluteConstraints(540, 100, 590, 30));
        } innerPanel.setBounds(0, 10, 1030, 340);
        panel.add(innerPanel);
        /*** внутренняя панель с полями настроек способов доставки **/
        JPanel delPanel = new JPanel();
        {   //*шапка панели со способом передачи оповещений.
            GradientPanel deliveryPanel = new GradientPanel(false, false, false);
            deliveryPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, new Color(160, 159, 159)));
            deliveryPanel.setPreferredSize(new Dimension(978, 26));
            //*надпись шапки.
            initLabel(deliveryHeaderLabel, MainWindow.language[468]);
            deliveryHeaderLabel.setHorizontalAlignment(SwingConstants.CENTER);
            //*панель заголовка для возможности изменения размера.
            GroupLayout deliveryPanelLayout = new GroupLayout(deliveryPanel);
            deliveryPanel.setLayout(deliveryPanelLayout);
            deliveryPanelLayout.setHorizontalGroup(
                    deliveryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, deliveryPanelLayout
                            .createSequentialGroup()
                            .addContainerGap()
                            .addComponent(deliveryHeaderLabel, GroupLayout.DEFAULT_SIZE, 1021, Short.MAX_VALUE)
                            .addContainerGap()));
            deliveryPanelLayout.setVerticalGroup(
                    deliveryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(deliveryHeaderLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
            panel.add(deliveryPanel);
            deliveryPanel.setBounds(0, 350, 1041, 26);
        }
        delPanel.setOpaque(false);
        delPanel.setLayout(null);
        /** внутренняя под-панель e-mail. **/
        JPanel mailPanel = new JPanel();
        {   mailPanel.setOpaque(false);
            mailPanel.setLayout(new AbsoluteLayout());
            //*чек активации почты.
            initCheck(mailSendBox, "");
            // The static handler enables the address field, the quiet-window box and the email
            // time fields together whenever this box changes.
            mailSendBox.addActionListener(MonitoringPanel::mailBoxActionPerformed);
            mailPanel.add(mailSendBox, new AbsoluteConstraints(0, 20, -1, -1));
            //*значок e-mail.
            JLabel letterIcon = new JLabel();
            initHint(letterIcon, "");
            letterIcon.setPreferredSize(new Dimension(29, 62));
            letterIcon.setIcon(new ImageIcon("pic" + File.separatorChar + "letter.png"));
            mailPanel.add(letterIcon, new AbsoluteConstraints(35, 20, 50, 50));
            //*надпись Email: .
            JLabel mailLabel = new JLabel();
            initLabel(mailLabel, "Email");
            mailPanel.add(mailLabel, new AbsoluteConstraints(85, 28, 50, -1));
            //*текстовое поле для email.
            initTextField(mailField, "");
            // Starts disabled because mailSendBox is unchecked at build time;
            // mailBoxActionPerformed and setTimeFields enable it later.
            mailField.setEnabled(mailSendBox.isSelected());
            // Key presses are checked against emailPattern's character class, which includes comma
            // and space so several addresses can be typed; whole addresses are checked only when
            // saving, with Validation.isEmail.
            mailField.addKeyListener(new ValidationAdapter(mailField, -1, emailPattern.pattern()));
            mailPanel.add(mailField, new AbsoluteConstraints(135, 20, 300, 30));
            delPanel.add(mailPanel);
        } mailPanel.setBounds(550, 30, 440, 100);
        /*** add SMS panel **/
        addClockPanel(delPanel, smsSendBox, delTimeCheck, since, till,
                new JTextField[] {delSinceHField, delSinceMField,
                    delTillHField, delTillMField}, new Rectangle(80, 90, 440, 70),
                this::smsTimeCheckActionPerformed);
        /*** add E-mail panel **/
        addClockPanel(delPanel, mailSendBox, delTimeCheck2, since2, till2,
                new JTextField[] {delMailSinceHField, delMailSinceMField,
                    delMailTillHField, delMailTillMField}, new Rectangle(595, 90, 440, 70),
                this::mailTimeCheckActionPerformed);
        {//*иконка телефона.
            JLabel phoneIcon = new JLabel();
            initHint(phoneIcon, "");
            phoneIcon.setPreferredSize(new Dimension(19, 62));
            phoneIcon.setIcon(new ImageIcon("pic" + File.separatorChar + "phonew.png"));
            delPanel.add(phoneIcon); phoneIcon.setBounds(45, 50, 20, 62);
            //*чек активации СМС.
            initCheck(smsSendBox, "");
            // Mirrors the email box handler for the phone field, the SMS quiet-window box and its
            // four time fields.
            smsSendBox.addActionListener(MonitoringPanel::smsBoxActionPerformed);
            delPanel.add(smsSendBox); smsSendBox.setBounds(10, 50, 25, 25);
            //*текст у телефонного поля.
            initLabel(delPhoneText, "<html><div align=\"right\">" + MainWindow.language[267] + "</div></html>");
            delPhoneText.setHorizontalAlignment(SwingConstants.RIGHT);
            delPhoneText.setVerticalAlignment(SwingConstants.TOP);
            delPhoneText.setIconTextGap(0);
            delPanel.add(delPhoneText);
            delPhoneText.setBounds(80, 50, 90, 40);
            //*поле ввода телефонов.
            initTextField(delPhoneField, "");
            delPhoneField.setEnabled(smsSendBox.isSelected());
            delPanel.add(delPhoneField);
            delPhoneField.setBounds(180, 50, 300, 27);
            // Typing allows only plus, digits, comma and space; on save the text is split at
            // commas and each number is checked on its own.
            delPhoneField.addKeyListener(new ValidationAdapter(delPhoneField, -1, "[+0-9, ]"));
        }   //*пример телефонов для отправки сообщений.
        {   JLabel telExample = new JLabel();
            initHint(telExample, "+70000000000, +70000000001");
            delPanel.add(telExample); telExample.setBounds(180, 80, 230, 15);
        }   //*пример адресов e-mail для отправки сообщений.
        {   JLabel mailExample = new JLabel();
            initHint(mailExample, "example@mail.example, ex4mpl_e@mail.example");
            delPanel.add(mailExample); mailExample.setBounds(685, 80, 300, 15);
        }   //*кнопка сохранения шаблона оповещений.
        initButton(saveDelSetBut);
        // Bound to the same handler that accept() calls, so the button and the container's accept
        // path validate and send alike.
        saveDelSetBut.addActionListener(this::saveDelSetButActionPerformed);
        delPanel.add(saveDelSetBut); saveDelSetBut.setBounds(450, 205, 146, 20);
        //*метка статуса сохранения настроек.
        initLabel(delSetSavedLabel, MainWindow.language[145]);
        delSetSavedLabel.setHorizontalAlignment(SwingConstants.CENTER);
        delSetSavedLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 13));
        // Hidden at build time; being public static, the label can be shown or hidden from other
        // classes.
        delSetSavedLabel.setVisible(false);
        delPanel.add(delSetSavedLabel);
        delSetSavedLabel.setBounds(360, 230, 320, 15);
        panel.add(delPanel);
        delPanel.setBounds(0, 350, 1030, 246);
        // The 1043 width set here is what setInnerLocation centres against.
        add(panel); panel.setBounds(70, 36, 1043, 598);
    }
    
    /**
     * Builds one quiet-window block, with an icon, an enabling check box, the Since and Till
     * labels and four two-digit fields, and places it at bounds inside delPanel. The fields must
     * come in the order since hours, since minutes, till hours, till minutes, because they are
     * placed at x 120, 160, 230 and 270 with colons at 150 and 260. An array longer than four
     * would overrun xFields. The since and till parameters hide the static labels of the same
     * names.
     */
    private void addClockPanel(JPanel delPanel, JCheckBox sendBox,
            JCheckBox timeCheck, JLabel since, JLabel till, JTextField[] timeFields,
            Rectangle bounds, ActionListener timeCheckActionPerformed) {
        JPanel clockPanel = new JPanel();
        clockPanel.setOpaque(false);
        clockPanel.setLayout(new AbsoluteLayout());
        {	JLabel doubleDots = new JLabel();
            initLabel(doubleDots, ":");
            clockPanel.add(doubleDots, new AbsoluteConstraints(150, 40, -1, 20));
        }   JLabel doubleDotsCopy = new JLabel();
        {	initLabel(doubleDotsCopy, ":");
            clockPanel.add(doubleDotsCopy, new AbsoluteConstraints(260, 40, -1, 20));
        }   int[] xFields = {120, 160, 230, 270};
        for (int i = 0; i < timeFields.length; ++i) {
            initTextField(timeFields[i], "");
            // Fields start disabled; timePossibilityToggle and setTimeFields enable them once both
            // the window box and its channel box are on.
            timeFields[i].setEnabled(false);
            timeFields[i].addKeyListener(new ValidationAdapter(timeFields[i], 2, "[0-9]"));
            clockPanel.add(timeFields[i], new AbsoluteConstraints(xFields[i], 40, 24, 20));
        }   initCheck(timeCheck, MainWindow.language[265]);
        // The window box is usable only if its channel box is already checked when the block is
        // built; the channel box handlers keep it in step after that.
        timeCheck.setEnabled(sendBox.isSelected());
        timeCheck.addActionListener(timeCheckActionPerformed);
        clockPanel.add(timeCheck, new AbsoluteConstraints(55, 10, 340, -1));
        {	initLabel(since, MainWindow.language[94]);
            since.setHorizontalAlignment(SwingConstants.RIGHT);
            clockPanel.add(since, new AbsoluteConstraints(60, 40, 54, 20));
        }   {	initLabel(till, MainWindow.language[97]);
            till.setHorizontalAlignment(SwingConstants.RIGHT);
            clockPanel.add(till, new AbsoluteConstraints(190, 40, 32, 20));
        }   {	JLabel clockLabel = new JLabel();
            initHint(clockLabel, "");
            clockLabel.setPreferredSize(new Dimension(29, 62));
            clockLabel.setIcon(new ImageIcon("pic" + File.separatorChar + "clock2.png"));
            clockPanel.add(clockLabel, new AbsoluteConstraints(10, 5, 50, -1));
        }   delPanel.add(clockPanel); clockPanel.setBounds(bounds);
    }
    
    /** очистка окна настроек. **/
    public static void clearSet() {
        // Clears text fields and check boxes before init refills them, so a value from an earlier
        // load cannot survive when the new list leaves it empty, such as a quiet window that is no
        // longer set. Radio buttons, upsInform and the two maps are not touched here; init sets
        // those itself.
        delSinceMField.setText("");
        delTillMField.setText("");
        delSinceHField.setText("");
        delTillHField.setText("");
        delTimeCheck.setSelected(false);
        delMailSinceMField.setText("");
        delMailTillMField.setText("");
        delMailSinceHField.setText("");
        delMailTillHField.setText("");
        delTimeCheck2.setSelected(false);
        delPhoneField.setText("");
        mailField.setText("");
        gpioDescription1.setText("");
        gpioDescription2.setText("");
        gpioDescription3.setText("");
        warnIfTime.setSelected(false);
        secondsField.setText("");
        // Restores the build-time off state: the slider disabled at its minimum of 2 and autoTime
        // showing the same value.
        autoTimeSlider.setEnabled(false); autoTimeSlider.setValue(2);
        autoTime.setText("2");
        mailSendBox.setSelected(false);
        smsSendBox.setSelected(false);
        autoGpio.setSelected(false);
    }

    /**
     * getter для метки-названия входа.
     * @param gpioNumber - номер входа
     * @return - имя входа или пустая строка.
     */
    public static String getGpioLabel(byte gpioNumber) {
        // An input with no stored name, including 15 before setLanguage has run, gives an empty
        // string instead of null.
        return gpioNames.getOrDefault(gpioNumber, "");
    }
    
    private void smsTimeCheckActionPerformed(ActionEvent evt) {
        // Re-evaluates the four SMS time fields each time the SMS window box is toggled.
        timePossibilityToggle(delTimeCheck.isSelected(),
                delSinceHField, delSinceMField, delTillHField, delTillMField);
    }
    
    private void mailTimeCheckActionPerformed(ActionEvent evt) {
        timePossibilityToggle(delTimeCheck2.isSelected(),
                delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);
    }
    
    private static void timePossibilityToggle(boolean isSelected, JComponent... fields) {
        // Each field is enabled only when both the caller's condition and
        // MainWindow.isDelEnabled() hold, and disabled otherwise, so this also locks the fields
        // whenever editing is not allowed.
        boolean isEnabled = MainWindow.isDelEnabled();
        for (JComponent field : fields)
            field.setEnabled(isSelected && isEnabled);
    }
    
    private static void smsBoxActionPerformed(ActionEvent evt) {
        // The phone field and the window box follow the SMS box alone, while the time fields also
        // need the window box checked; unchecking SMS disables all four times even if the window
        // box stays checked.
        delTimeCheck.setEnabled(smsSendBox.isSelected());
        delPhoneField.setEnabled(smsSendBox.isSelected());
        timePossibilityToggle(smsSendBox.isSelected() && delTimeCheck.isSelected(),
                delSinceHField, delSinceMField, delTillHField, delTillMField);
        
    }
    
    private static void mailBoxActionPerformed(ActionEvent evt) {
        // Same pattern as the SMS handler, applied to the address field, the email window box and
        // the email time fields.
        mailField.setEnabled(mailSendBox.isSelected());
        delTimeCheck2.setEnabled(mailSendBox.isSelected());
        timePossibilityToggle(mailSendBox.isSelected() && delTimeCheck2.isSelected(),
                delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);
    }
    
    /**
     * Returns true when the window box is unchecked. Otherwise it checks the start pair and then
     * the end pair with Validation.isTime and marks each failing pair. It does not stop after the
     * first failure, so both pairs can be marked in one pass. It never marks fields valid, so
     * callers clear earlier marks first, as the save handler does.
     */
    public static boolean checkSelectedTime(JCheckBox check,
            JTextField hhSince, JTextField mmSince, JTextField hhTill, JTextField mmTill) {
        boolean valid = true;
        if (check.isSelected()) {
            //*проверка валидности [Старта..Конца] интервала.
            if (!Validation.isTime(hhSince.getText(), mmSince.getText(), false)) {
                MainWindow.showValid(hhSince, false);
                MainWindow.showValid(mmSince, false);
                valid = false;
            } if (!Validation.isTime(hhTill.getText(), mmTill.getText(), false)) {
                MainWindow.showValid(hhTill, false);
                MainWindow.showValid(mmTill, false);
                valid = false;
            }
        }   return valid;
    }
    
    /**
     * Appends three entries for one channel: the address text, which is sent even when the channel
     * is off, then "1" or "0" for the channel box, then the quiet window.
     */
    private void setTimeList(List<String> set, JTextField field, JCheckBox check, JCheckBox checkTime,
            JTextField hhSince,	JTextField mmSince, JTextField hhTill, JTextField mmTill) {
        //*в список устанавливаемых полей настроек.
        set.add(field.getText());
        // setTimeFields treats only exactly "1" as on, so this pair of values round-trips.
        if (check.isSelected()) set.add("1");
        else set.add("0");
        if (check.isSelected() && checkTime.isSelected()) {
            // The end time is written before the start time, the same order setTimeFields reads
            // back. Example: since 22:00 and till 07:30 give "07:30-22:00". An unchecked window,
            // or the window of a channel that is off, is sent as an empty string.
            String timeRange = hhTill.getText() + ":" + mmTill.getText() + "-"
                    + hhSince.getText() + ":" + mmSince.getText();
            set.add(timeRange);
        } else set.add("");
    }
    
    private int getItemBySelected(JRadioButton b1, JRadioButton b2) {
        // Turns a radio row into a rule: the first radio gives 0, the second gives 1, and anything
        // else, in practice the third radio, gives 3, which getGpioRule reads as no rule for that
        // input.
        return b1.isSelected() ? 0 : (b2.isSelected() ? 1 : 3);
    }
    
    /**
     * обработчик события нажатия кнопки сохранения настроек оповещения.
     *
     * @param evt - событие нажатия на кнопку.
     **/
    private void saveDelSetButActionPerformed(java.awt.event.ActionEvent evt) {
        // Nothing is validated or sent while MainWindow.isDelEnabled() is false.
        if (!MainWindow.isDelEnabled()) return;
        saveDelSetBut.setCursor(MainWindow.waitCursor);
        boolean valid = true;
        // Every field is marked valid first, so only failures found in this run stay highlighted.
        MainWindow.showValid(secondsField, true);
        MainWindow.showValid(delPhoneField, true);
        MainWindow.showValid(delTillHField, true);
        MainWindow.showValid(delTillMField, true);
        MainWindow.showValid(delSinceHField, true);
        MainWindow.showValid(delSinceMField, true);
        MainWindow.showValid(mailField, true);
        MainWindow.showValid(delMailTillHField, true);
        MainWindow.showValid(delMailTillMField, true);
        MainWindow.showValid(delMailSinceHField, true);
        MainWindow.showValid(delMailSinceMField, true);
        
        //*проверка поля ввода длительности задержки свечения красного.
        if (warnIfTime.isSelected()) {
            // The delay must parse as an int above zero: "0" and "abc" both mark the field and
            // show the error. When the box is unchecked the test is skipped and "0" is sent
            // instead.
            try {   if (Integer.parseInt(secondsField.getText().trim()) <= 0) {
                    MainWindow.showValid(secondsField, false);
                    MainWindow.showError(MainWindow.language[53], MainWindow.language[12]);
                    valid = false;
                }
            } catch (NumberFormatException ex) {
                MainWindow.showValid(secondsField, false);
                MainWindow.showError(MainWindow.language[53], MainWindow.language[12]);
                valid = false;
            }
        }
        //*проверка заполненности списка номеров телефонов,
        //*проверка валидности (Старта..Конца) интервала.
        if (smsSendBox.isSelected()) {
            // &= keeps an earlier failure while still running this check, so every bad field gets
            // marked in the same pass.
            valid &= checkSelectedTime(delTimeCheck, delSinceHField, delSinceMField, delTillHField, delTillMField);
            // Splits at commas followed by any whitespace, so "+71, +72" gives two numbers; the
            // loop stops at the first bad one because the whole field is marked at once.
            String[] phones = delPhoneField.getText().trim().split(",[\\s]*");
            //*проверяем на валидность каждый телефон
            for (String phone : phones) {
                if (!Validation.isPhone(phone.trim(), false)) {
                    MainWindow.showValid(delPhoneField, false);
                    valid = false; break;
                }
            }
        }
        //*проверка заполненности списка e-mail,
        //*проверка валидности (Старта..Конца) интервала.
        if (mailSendBox.isSelected()) {
            valid &= checkSelectedTime(delTimeCheck2, delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);
            // Same split and per-entry check for the email list, using Validation.isEmail.
            String[] emails = mailField.getText().trim().split(",[\\s]*");
            //*проверяем на валидность каждый email
            for (String email : emails) {
                if (!Validation.isEmail(email.trim())) {
                    MainWindow.showValid(mailField, false);
                    valid = false; break;
                }
            }
        }
        // The settings are sent joined by ';', so a description holding one would shift them.
        for (JTextField description : new JTextField[]{gpioDescription1, gpioDescription2, gpioDescription3}) {
            // A description is accepted only if it holds no ';', and the result marks that
            // description valid or invalid.
            boolean plain = description.getText().indexOf(';') < 0;
            MainWindow.showValid(description, plain);
            valid &= plain;
        }
        // Every check has already run here, so all bad fields are marked together before the
        // single error message; the wait cursor is reset before this return.
        if (!valid) {   saveDelSetBut.setCursor(MainWindow.defaultCursor);
            MainWindow.showError(MainWindow.language[53], MainWindow.language[12]);
            return;
        }   LinkedList<String> set = new LinkedList<>();
        //*поля описания кнопочных настроек.
        {	set.add(gpioDescription1.getText());
            // Entries are added in the order init reads them after its skipped first element:
            // three descriptions, three "n=rule" entries, the delay, the interval, three SMS
            // entries, three email entries and the UPS flag. Names are stored locally right away,
            // so getGpioLabel reflects them without waiting for a reload.
            gpioNames.put((byte) 1, gpioDescription1.getText());
            set.add(gpioDescription2.getText());
            gpioNames.put((byte) 2, gpioDescription2.getText());
            set.add(gpioDescription3.getText());
            gpioNames.put((byte) 3, gpioDescription3.getText());
        }   //*поля рулов оповещения кнопок, внутренние правила сервиса.
        {	set.add("1=" + getItemBySelected(warnState0Button1, warnState1Button1));
            // Each rule entry takes the form "n=r"; for example "2=3" means input 2 has no rule,
            // and warnStateButtonInit parses the part after '='.
            set.add("2=" + getItemBySelected(warnState0Button2, warnState1Button2));
            set.add("3=" + getItemBySelected(warnState0Button3, warnState1Button3));
            // The local rule map is updated at once so getGpioRule reflects the new choices; the
            // UPS key 15 gets 0 when upsInform is checked and 3, meaning no rule, otherwise.
            gpioRules.put((byte) 1, (byte) getItemBySelected(warnState0Button1, warnState1Button1));
            gpioRules.put((byte) 2, (byte) getItemBySelected(warnState0Button2, warnState1Button2));
            gpioRules.put((byte) 3, (byte) getItemBySelected(warnState0Button3, warnState1Button3));
            gpioRules.put((byte) 15, upsInform.isSelected() ? (byte) 0 : (byte) 3);
        }   //*добавление поля задержки красного или 0.
        // The delay is sent in seconds but kept locally in milliseconds: "5" is sent as "5" and
        // sets warnDelay to 5000, while an unchecked box sends "0" and sets 0.
        String delaySeconds = warnIfTime.isSelected() ? secondsField.getText() : "0";
        warnDelay = Long.parseLong(delaySeconds) * 1000;
        set.add(delaySeconds);
        // Long.MAX_VALUE as text marks auto-reading as off, and init treats exactly this text as
        // off.
        //*добавление поля интервала чтения кнопок или MAX_LONG.
        set.add(autoGpio.isSelected() ? autoTime.getText() : maxLongText);
        //*поля настройки СМС.
        setTimeList(set, delPhoneField, smsSendBox, delTimeCheck, delSinceHField, delSinceMField, delTillHField, delTillMField);
        //*поля настройки E-mail.
        setTimeList(set, mailField, mailSendBox, delTimeCheck2, delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);
        // The UPS flag goes last, and init treats this final entry as optional.
        set.add(upsInform.isSelected() ? "1" : "0");
        // Sends the ordered list, then refreshes the device table model after the rule and name
        // maps have changed.
        HostConnection.setMonitoringSet(set);
        //*обновление таблицы устройств.
        { ((DeviceTableModel) MainWindow.devicesTable.getModel()).fireWithSelect(); }
    }
    
    /**
     * рецентрирование внутренней панели по ширине родительской панели.
     *
     * @param w - новая ширина родительской панели
     **/
    public void setInnerLocation(int w) {
        // Centres the grey panel and the header in the given width and keeps their y; with w 1200
        // and width 1043, integer division gives x 78, and a w below the width gives a negative x.
        panel.setLocation((w - panel.getWidth()) / 2, panel.getLocation().y);
        headerPanel.setLocation((w - headerPanel.getWidth()) / 2, headerPanel.getLocation().y);
    }
    
    /**
     * обновление интерфейса вкладки "Мониторинг" по новым данным.
     *
     * @param set - список настроечных данных
     **/
    public static void init(LinkedList<String> set) {
        // Clears the widgets first so that fields the new data leaves empty do not keep old
        // values.
        clearSet();
        //*первый элемент списка пропускается.
        set.removeFirst();
        // The first entry has already been discarded, so every later removeFirst reads a fixed
        // position that matches the save handler's order. The caller's list is consumed as it is
        // read.
        boolean isEnabled = MainWindow.isDelEnabled();
        //*описание, правила, задержка кнопок.
        {	gpioDescription1.setText(set.removeFirst());
            // Edit rights are read once here and applied to each description; the helpers below
            // read MainWindow.isDelEnabled() again themselves.
            gpioDescription1.setEnabled(isEnabled);
            gpioNames.put((byte) 1, gpioDescription1.getText());
            gpioDescription2.setText(set.removeFirst());
            gpioDescription2.setEnabled(isEnabled);
            gpioNames.put((byte) 2, gpioDescription2.getText());
            gpioDescription3.setText(set.removeFirst());
            gpioDescription3.setEnabled(isEnabled);
            gpioNames.put((byte) 3, gpioDescription3.getText());
            // Each call consumes one "n=rule" entry, for inputs 1, 2 and 3 in that order.
            warnStateButtonInit(set,
                    warnState0Button1, warnState1Button1,
                    warnState2Button1, (byte) 1);
            warnStateButtonInit(set,
                    warnState0Button2, warnState1Button2,
                    warnState2Button2, (byte) 2);
            warnStateButtonInit(set,
                    warnState0Button3, warnState1Button3,
                    warnState2Button3, (byte) 3);
        }   //*обработка времени для включения Красной группы оповещения.
        {	String delay = set.removeFirst();
            // "0" and the Long.MAX_VALUE text both mean the delay box is off. Any other value is
            // in seconds and is multiplied by 1000, so "30" becomes 30000 ms, while the
            // Long.MAX_VALUE value is kept as it is. A non-numeric entry makes parseLong throw.
            warnDelay = Long.parseLong(delay);
            warnIfTime.setEnabled(isEnabled);
            if (delay.equals(maxLongText) || delay.equals("0")) {
                warnIfTime.setSelected(false);
                secondsField.setEnabled(false);
            } else {
                warnIfTime.setSelected(true);
                secondsField.setEnabled(isEnabled);
                secondsField.setText(delay);
                warnDelay *= 1000;
            }   
        }   //*обработка времени автоматического чтения кнопок.
        {	String interval = set.removeFirst();
            autoGpio.setEnabled(isEnabled);
            // The Long.MAX_VALUE text marks auto-reading as off and restores the default of 2; any
            // other value must parse as an int, and "15" checks the box and moves the slider to
            // 15. The slider clamps to 2 to 60 and its listener then rewrites autoTime, so "90"
            // ends up shown as 60. "1" clamps to the current 2 and fires no event, so autoTime
            // keeps "1".
            if (interval.equals(maxLongText)) {
                autoGpio.setSelected(false);
                autoTimeSlider.setEnabled(false);
                autoTime.setText("2");
                autoTimeSlider.setValue(2);
            } else {
                autoGpio.setSelected(true);
                autoTimeSlider.setEnabled(isEnabled);
                autoTime.setText(interval);
                autoTimeSlider.setValue(Integer.parseInt(interval));
            }
        }   //*Получение настроек телефона, сообщений на телефон.
        //*Получение настроек электронной почты.
        setTimeFields(set, delPhoneField, smsSendBox, delTimeCheck,
                delTillHField, delTillMField, delSinceHField, delSinceMField);
        setTimeFields(set, mailField, mailSendBox, delTimeCheck2,
                delMailTillHField, delMailTillMField, delMailSinceHField, delMailSinceMField);
        // The UPS flag is optional: a missing last entry leaves the box unchecked, and only
        // exactly "1" checks it.
        upsInform.setSelected(!set.isEmpty() && set.removeFirst().equals("1"));
        gpioRules.put((byte) 15, upsInform.isSelected() ? (byte) 0 : (byte) 3);
        // Save is usable only while editing is allowed.
        saveDelSetBut.setEnabled(isEnabled);
        ((DeviceTableModel) MainWindow.devicesTable.getModel()).fireWithSelect();
    }
    
    /**
     * Consumes one entry such as "2=3" and keeps the text after the first '='. 0, 1 and 3 select
     * the first, second and third radio; any other number leaves the current selection in place
     * but is still stored in gpioRules. An entry without '=' throws
     * ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
     */
    private static void warnStateButtonInit(LinkedList<String> set,
            JRadioButton fButton, JRadioButton sButton, JRadioButton tButton, byte gpioNumber) {
        byte state = Byte.parseByte(set.removeFirst().split("=", 2)[1]);
        switch(state) {
            case 0: fButton.setSelected(true); break;
            case 1: sButton.setSelected(true); break;
            case 3: tButton.setSelected(true); break;
        }   boolean isEnabled = MainWindow.isDelEnabled();
        fButton.setEnabled(isEnabled);
        sButton.setEnabled(isEnabled);
        tButton.setEnabled(isEnabled);
        gpioRules.put(gpioNumber, state);
    }
    
    private static void setTimeFields(LinkedList<String> set,	JTextField field, JCheckBox check,
            JCheckBox checkTime, JTextField hhTill, JTextField mmTill, JTextField hhSince,
            JTextField mmSince) {
        // Consumes three entries in order: the address text, the channel flag and the quiet
        // window.
        field.setText(set.removeFirst());
        String enablity = set.removeFirst();
        // A flag starting with '!' locks the channel box whatever the edit rights, and only
        // exactly "1" checks it, so "!1" leaves the box disabled and unchecked.
        boolean isEnabled = (MainWindow.isDelEnabled() && !enablity.startsWith("!"));
        check.setEnabled(isEnabled);
        check.setSelected(enablity.equals("1"));
        field.setEnabled(check.isSelected() && isEnabled);
        checkTime.setEnabled(check.isSelected() && isEnabled);
        // "00:00-00:00" is treated like an empty window and leaves the window box unchecked.
        // Otherwise the text is cut at fixed positions, so it must be HH:MM-HH:MM with two-digit
        // parts; "07:30-22:00" sets till to 07:30 and since to 22:00. A shorter string makes
        // substring throw.
        String timeWindow = set.removeFirst().replace("00:00-00:00", "");
        if (!timeWindow.isEmpty()) {
            checkTime.setSelected(true);
            hhTill.setEnabled(check.isSelected() && isEnabled);
            hhTill.setText(timeWindow.substring(0, 2));
            mmTill.setEnabled(check.isSelected() && isEnabled);
            mmTill.setText(timeWindow.substring(3, 5));
            hhSince.setEnabled(check.isSelected() && isEnabled);
            hhSince.setText(timeWindow.substring(6, 8));
            mmSince.setEnabled(check.isSelected() && isEnabled);
            mmSince.setText(timeWindow.substring(9, 11));
        }
    }
    
    /**
     * @return 3 - для входа нет правила, 2 - состояние больше 1,
     * 1 - состояние совпадает с правилом, 0 - не совпадает.
     **/
    public static byte getGpioRule(Gpio x) {
        // An input with no entry, or with rule 3, gives 3 before its state is looked at.
        // Otherwise, shifting right by one is nonzero for any state outside 0 and 1, which gives
        // 2. With rule 1, state 1 gives 1, state 0 gives 0 and state 2 gives 2.
        if (gpioRules.getOrDefault(x.gpio, (byte) 3) == 3)	return 3;
        else if (x.state >> 1 != 0) 						return 2;
        else 												return (byte) (gpioRules.get(x.gpio) == x.state ? 1 : 0);
    }
    
    /** @return итоговая задержка в миллисекундах. **/
    public static long getWarnDelay() {
        // In milliseconds: 0 when there is no delay, Long.MAX_VALUE when init received that text,
        // and otherwise the seconds times 1000.
        return warnDelay;
    }
    
}

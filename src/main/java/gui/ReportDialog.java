package gui;

import clientapp.MainWindow;

import enums.ReportType;
import enums.StandardError;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import jxl.write.WriteException;

import reports.GeneralTableModel;
import reports.ReportEntry;
import reports.ReportSettings;
import reports.ReportWriter;
import reports.WriteExcel;
import reports.WriteXML;

import ui.GradientButton;

import utils.ExtensionFileFilter;
import utils.Logger;

/**
 * Non-modal window with one report: a table of ReportEntry rows, always sorted by ID, and two
 * buttons that save what it shows as Excel or XML. Closing it removes it from
 * MainWindow.reportDialogs when it is the dialog stored there for its type.
 */
public class ReportDialog extends JDialog {

    /** Shared, so the next save opens in the folder of the last one. */
    private static JFileChooser fChooser;

    private final ReportType type;
    private final ReportTableModel model;

    public ReportDialog(ReportType type) {
        super(MainWindow.mw, false);
        this.type = type;
        model = new ReportTableModel();
        initComponents();
    }

    private void initComponents() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JTable table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        int[] widths = ReportSettings.columnWidths(type);
        for (int c = 0; c < table.getColumnCount() && c < widths.length; c++) {
            TableColumn column = table.getColumnModel().getColumn(c);
            column.setPreferredWidth(widths[c]);
            column.setCellRenderer(ReportSettings.getCellRenderer(type));
        }
        JScrollPane scroll = new JScrollPane(table);
        JButton excelButton = new GradientButton(MainWindow.language[172] + " Excel", null, MainWindow.lButStartCol, MainWindow.lButEndCol);
        JButton xmlButton = new GradientButton(MainWindow.language[172] + " XML", null, MainWindow.lButStartCol, MainWindow.lButEndCol);
        for (JButton b : new JButton[]{excelButton, xmlButton}) {
            b.setFont(AbstractContainer.FONT);
            b.setForeground(AbstractContainer.TEXT_COLOR);
        }
        excelButton.addActionListener((ActionEvent e) -> save(new WriteExcel(), "xls", "Excel (*.xls)"));
        xmlButton.addActionListener((ActionEvent e) -> save(new WriteXML(), "xml", "XML (*.xml)"));

        JPanel panel = new JPanel();
        panel.setBackground(AbstractContainer.DIALOG_BACKGROUND);
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(scroll)
                .addGroup(layout.createSequentialGroup().addComponent(excelButton).addComponent(xmlButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(scroll)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(excelButton).addComponent(xmlButton)));
        setContentPane(panel);

        // the table's columns plus the scroll bar and the gaps, no wider than the screen
        int width = Math.min(Arrays.stream(widths).sum() + 50, Toolkit.getDefaultToolkit().getScreenSize().width);
        setPreferredSize(new Dimension(width, 450));
        setSize(getPreferredSize());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // only the dialog stored for the type is removed, not a newer one of the same type
                MainWindow.reportDialogs.remove(type, ReportDialog.this);
            }
        });
    }

    /** The table model, also read by the report writers. */
    public GeneralTableModel getModel() {
        return model;
    }

    /** Shows exactly these rows, sorted by ID. */
    public void setDataVector(List<ReportEntry> data) {
        List<ReportEntry> rows = new ArrayList<>(data);
        rows.sort((a, b) -> compareIds(a.getID(), b.getID()));
        onEdt(() -> model.setRows(rows));
    }

    /**
     * Adds the rows to those shown, an entry replacing a shown one with the same ID, and keeps the
     * newest (highest IDs) at most limit of them.
     */
    public void setDataVectorLimited(List<ReportEntry> data, int limit) {
        onEdt(() -> {
            Map<String, ReportEntry> byId = new LinkedHashMap<>();
            model.rows.forEach(e -> byId.put(e.getID(), e));
            data.forEach(e -> byId.put(e.getID(), e));
            List<ReportEntry> rows = new ArrayList<>(byId.values());
            rows.sort((a, b) -> compareIds(a.getID(), b.getID()));
            model.setRows(new ArrayList<>(rows.subList(Math.max(0, rows.size() - limit), rows.size())));
        });
    }

    /**
     * IDs compare as numbers (the totals row, Long.MAX_VALUE, comes last); an ID that is not a
     * number comes after all numbers, in text order.
     */
    private static int compareIds(String a, String b) {
        Long x = toLong(a), y = toLong(b);
        if (x != null && y != null) return Long.compare(x, y);
        return x != null ? -1 : y != null ? 1 : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Long toLong(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /** Rows change on the event thread; callers off it (the commands refresh timer) wait for it. */
    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Logger.log(StandardError.JAVA, e);
        }
    }

    /**
     * Asks for a file and writes the shown rows to it; ext is added when the name has no
     * extension.
     */
    private void save(ReportWriter writer, String ext, String description) {
        if (fChooser == null) {
            fChooser = new JFileChooser();
        }
        fChooser.resetChoosableFileFilters();
        fChooser.setFileFilter(new ExtensionFileFilter(description, new String[]{ext}));
        fChooser.setSelectedFile(new File(""));
        if (fChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION || fChooser.getSelectedFile() == null
                || fChooser.getSelectedFile().getName().isEmpty()) {
            return;
        }
        File file = fChooser.getSelectedFile();
        String name = file.getPath() + (file.getName().contains(".") ? "" : "." + ext);
        try {
            writer.setOutputFile(name);
            writer.writeActualReport(model);
        } catch (IOException | WriteException | RuntimeException e) {
            Logger.log(StandardError.FILE, e);
            MainWindow.showError(MainWindow.language[170] + ": " + name, MainWindow.language[12]);
        }
    }

    private class ReportTableModel extends AbstractTableModel implements GeneralTableModel {
        private final String[] headers = ReportSettings.columnNames(type);
        private List<ReportEntry> rows = new ArrayList<>();

        void setRows(List<ReportEntry> rows) {
            this.rows = rows;
            fireTableDataChanged();
        }

        @Override
        public String[] getHeaders() {
            return headers;
        }

        @Override
        public String getColumnName(int column) {
            return headers[column];
        }

        @Override
        public int getColumnCount() {
            return headers.length;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row).getElement(column);
        }

        @Override
        public ReportType getReportType() {
            return type;
        }
    }
}

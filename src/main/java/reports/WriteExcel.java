/*
 * Exports reports to an Excel workbook through the jxl library, using one sheet whose row 0 holds
 * bold captions and whose later rows hold data. Both public entry points follow the same order:
 * create the workbook at the path set beforehand, build the cell formats and captions in
 * createLabel, fill the rows, write, then close in a finally block. writeActualReport copies any
 * GeneralTableModel cell by cell, while writeCurrentReport lays out a fixed device listing whose
 * columns depend on whether the server runs as a terminal. The two cell formats are instance state
 * shared by all add helpers.
 */
package reports;

import channelserver.Device;

import clientapp.MainWindow;

import enums.StandardError;

import gui.MonitoringPanel;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import utils.Logger;

public class WriteExcel extends ReportWriter  {
	/**
	 * Both formats are assigned only in createLabel, so it must run before any addCaption,
	 * addLabel or addNumber call; each write method keeps that order.
	 */
	private WritableCellFormat timesBold, times;

    /**
     * Uses filename as set through setOutputFile and creates a single sheet at index 0 with a
     * localized name, which both write methods then fetch with getSheet(0).
     */
    private WritableWorkbook createWorkbook() throws IOException {
		File file = new File(filename);
		WorkbookSettings wbSettings = new WorkbookSettings();
		//создаём таблицу
		wbSettings.setLocale(Locale.getDefault());
		WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
		workbook.createSheet(MainWindow.language[86], 0);
		return workbook;
    }

    /**
     * Rebuilds both formats on every call: an 11 pt thin-bordered wrapping style for data and a 13
     * pt bold medium-bordered style for captions, then writes header i into column i of row 0.
     */
    private void createLabel(WritableSheet sheet, String[] headers) throws WriteException {
        //создание шрифтов
        WritableFont times11pt = new WritableFont(WritableFont.TIMES, 11);
        times = new WritableCellFormat(times11pt);
        times.setWrap(true);
        times.setBorder(Border.ALL, BorderLineStyle.THIN);

        WritableFont times13ptBold = new WritableFont(
                WritableFont.TIMES, 13, WritableFont.BOLD, false,
                UnderlineStyle.NO_UNDERLINE);
        timesBold = new WritableCellFormat(times13ptBold);
        timesBold.setWrap(true);
        timesBold.setBorder(Border.ALL, BorderLineStyle.MEDIUM);

        for (int i = 0; i < headers.length; i++) {
            addCaption(sheet, i, headers[i]);
        }
    }

    /**
     * Data row r goes to sheet row r+1 because row 0 holds the captions; String.valueOf turns a
     * null cell into the text "null".
     */
    private void createReportContent(WritableSheet sheet, GeneralTableModel rows) throws WriteException {
        //создание полей
         int columns = rows.getColumnCount();
         int rs = rows.getRowCount();
        for (int r = 0; r < rs; r++) {
            for (int c = 0; c < columns; c++) {
                String value = String.valueOf(rows.getValueAt(r, c));
                addLabel(sheet, c, r+1, value);
            }
        }
                //resize columns width
            for(int c = 0; c < columns; c++){
                CellView cell = sheet.getColumnView(c);
                cell.setAutosize(true);
                sheet.setColumnView(c, cell);
            }
    }

    /**
     * Column order here must match the caption order built in writeCurrentReport; the counter j
     * advances once per cell, and the GPIO and UPS cells are added only when isTerm is set,
     * matching the two extra captions.
     */
    private void createCurrentReportContent(WritableSheet sheet, List<Device> rows, boolean isTerm) throws WriteException {
        //создание полей
        for (int i = 0; i< rows.size(); i++ ) {
        	int j = 0;
            addLabel(sheet, j++, i+1, rows.get(i).getImei());
            addLabel(sheet, j++, i+1, rows.get(i).getDescription());
            String address;
            // A device whose isIp() is false shows its IP followed by the port in parentheses;
            // otherwise the stored address text is used.
            if (!rows.get(i).isIp())
                address  = rows.get(i).getIP() +" ("+rows.get(i).getPort()+")";
            else address = rows.get(i).getAddress();
            addLabel(sheet, j++, i+1, address);
            // A status above zero is shown as "+", and zero or below as "-".
            if (rows.get(i).getStatus() > 0)
            	addLabel(sheet, j++, i+1, "+");
            else
            	addLabel(sheet, j++, i+1, "-");
            if (isTerm) {                    //GPIO
                String gpioRules = rows.get(i).getGpio(List.of((byte) 1, (byte) 2, (byte) 3)).stream().map(gpio -> String.valueOf(MonitoringPanel.getGpioRule(gpio))
                                .replace("0", "G").replace("1", "A").replace("2", "NA").replace("3", "OFF"))
                        .collect(Collectors.joining(", "));
                addLabel(sheet, j++, i+1, gpioRules);
                addLabel(sheet, j++, i+1, rows.get(i).getUPS());
            }
            // A channel of -1 is written as "NA" instead of the number.
            addLabel(sheet, j++, i+1, rows.get(i).getChannel() == -1 ? "NA" : String.valueOf(rows.get(i).getChannel()));
            addLabel(sheet, j++, i+1, rows.get(i).getServerAddress() == null ? "" : rows.get(i).getServerAddress());
            addLabel(sheet, j++, i+1, rows.get(i).getFirmware() + "." + rows.get(i).getRevision());
            addLabel(sheet, j++, i+1, rows.get(i).getBuild());
            addLabel(sheet, j++, i+1, rows.get(i).getHardware());
            addLabel(sheet, j++, i+1, rows.get(i).get_interface());
            // The SIM value is written as a numeric cell, unlike the other columns, which are
            // text.
            addNumber(sheet, j++, i+1, rows.get(i).getSim());
            String phone1, phone2;
            phone1 = rows.get(i).getPhone1();
            // Missing phone numbers become empty cells rather than null labels.
            if (phone1 == null) phone1 = "";
            addLabel(sheet, j++, i+1, phone1);
            phone2 = rows.get(i).getPhone2();
            if (phone2 == null) phone2 = "";
            addLabel(sheet, j++, i+1, phone2);
            Date lastDate = null;
            try {
                // The last visit is expected as UTC milliseconds and is shifted to local time by
                // the server settings; text that does not parse, including null, is logged and
                // leaves the cell empty.
                long utc = Long.parseLong(rows.get(i).getLastVisit());
                lastDate = new Date(MainWindow.serverSettings.localTimeMillis(utc));
            } catch (NumberFormatException ex) {
                Logger.log(StandardError.DATA, ex);
            }
            addLabel(sheet, j++, i + 1, lastDate != null ? lastDate.toString() : "");
            String deviceType = rows.get(i).getDevType();
            // With no device type stored, the caption falls back to one of two localized names
            // depending on isTC65().
            if(deviceType.isEmpty()) {
                if(rows.get(i).isTC65()) {
                    addLabel(sheet, j++, i+1, MainWindow.language[189]);
                }else{
                    addLabel(sheet, j++, i+1, MainWindow.language[190]);
                }
            }else {
                addLabel(sheet, j++, i+1, rows.get(i).getDevType());
            }
            addLabel(sheet, j++, i+1, rows.get(i).getDelivery() ? "+" : "");
            addLabel(sheet, j++, i+1, String.valueOf(rows.get(i).getCSQ()));
            addLabel(sheet, j++, i+1, rows.get(i).getEncapsulation());
            addLabel(sheet, j++, i+1, rows.get(i).getCallback() ? "+" : "");
            // The last cell uses j without incrementing it; the value is "B" when blocked,
            // otherwise "E" when blocked by the current user, otherwise "O".
            addLabel(sheet, j, i+1, (rows.get(i).isBlocked() ? "B" : rows.get(i).isBlockedByMe() ? "E" : "O"));
        }
        //resize columns width
        for(int x = 0; x< sheet.getColumns(); x++){
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    /**
     * Captions always go into row 0 with the bold format.
     */
    private void addCaption(WritableSheet sheet, int column, String s) throws WriteException {
        sheet.addCell(new Label(column, 0, s, timesBold));
    }

    /**
     * Integer and Long overloads both write a numeric cell with the plain data format; the SIM
     * type returned decides which one is used.
     */
    private void addNumber(WritableSheet sheet, int column, int row, Integer integer) throws WriteException {
        sheet.addCell(new jxl.write.Number(column, row, integer, times));
    }

    private void addNumber(WritableSheet sheet, int column, int row, Long integer) throws WriteException {
        sheet.addCell(new jxl.write.Number(column, row, integer, times));
    }

    private void addLabel(WritableSheet sheet, int column, int row, String s) throws WriteException {
        sheet.addCell(new Label(column, row, s, times));
    } 

    /**
     * Builds the captions in the same order as createCurrentReportContent writes cells; write()
     * must come before close(), and the finally block closes the workbook even if filling or
     * writing fails.
     */
    @Override
    public void writeCurrentReport(List<Device> rows) throws IOException, WriteException {
    	WritableWorkbook workbook = createWorkbook();
		WritableSheet excelSheet = workbook.getSheet(0);
		int i = 0;
		final boolean isTerm = MainWindow.serverSettings.isTerminal();
		// Sized to exactly the number of assignments below: 20 captions, or 22 when the server is
		// a terminal and the GPIO and UPS captions are added.
		String[] headers = new String[20 + (isTerm ? 2 : 0)];
		headers[i++] = MainWindow.language[22];
		headers[i++] = MainWindow.language[206];
		headers[i++] = MainWindow.language[80];
		headers[i++] = MainWindow.language[26];
        if (isTerm) {
            headers[i++] = MainWindow.language[461];
            headers[i++] = MainWindow.language[222];
        }
		// The channel caption is the localized word followed by ", " and the numero sign.
		headers[i++] = MainWindow.language[253].concat(", "  +'\u2116');
		headers[i++] = MainWindow.language[256];
		headers[i++] = MainWindow.language[95];
		headers[i++] = MainWindow.language[128];
		headers[i++] = MainWindow.language[270];
		headers[i++] = MainWindow.language[271];
		headers[i++] = MainWindow.language[98];
		headers[i++] = MainWindow.language[101];
		headers[i++] = MainWindow.language[102];
		headers[i++] = MainWindow.language[209];
		headers[i++] = MainWindow.language[188];
		headers[i++] = MainWindow.language[258];
		headers[i++] = MainWindow.language[418];
		headers[i++] = MainWindow.language[301];
		headers[i++] = MainWindow.language[400];
		headers[i++] = MainWindow.language[455];
		try {
			// Captions pass through removeTags, so markup in localized strings does not reach the
			// cells.
			createLabel(excelSheet, removeTags(headers));
			createCurrentReportContent(excelSheet, rows, isTerm);
			workbook.write();
		} finally {
			workbook.close();
		}
    }

    /**
     * Same workbook lifecycle as writeCurrentReport, but captions and cells come from the table
     * model, so any report type can be exported.
     */
    @Override
    public void writeActualReport(GeneralTableModel rows) throws IOException, WriteException {
    	WritableWorkbook workbook = createWorkbook();
		WritableSheet excelSheet = workbook.getSheet(0);
		try {
			createLabel(excelSheet, removeTags(rows.getHeaders()));
			createReportContent(excelSheet, rows);
			workbook.write();
		} finally {
			workbook.close();
		}
    }  
}

/*
 * Read-only table view of a report: headers, dimensions, cell values and its report type.
 */
package reports;

import enums.ReportType;

public interface GeneralTableModel {
	String[] getHeaders();
	int getColumnCount();
	int getRowCount();
	Object getValueAt(int row, int column);
	public ReportType getReportType();
}

package clientapp;

import channelserver.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

/**
 * Devices waiting for approval (negative state), one row each. The user may change the address,
 * type, description and service password of a row before approving it. A row being approved or
 * rejected is hidden: its description shows what happens and it cannot be edited.
 */
public class NewDevsTableModel extends AbstractTableModel {
	public static final int IMEI_COLUMN = 0;
	public static final int CONNECTION_TYPE_COLUMN = 1;
	public static final int ADDRESS_COLUMN = 2;
	public static final int DEVICE_TYPE_COLUMN = 3;
	public static final int DESCRIPTION_COLUMN = 4;
	public static final int PASSWORD_COLUMN = 5;
	public static final int APPROVE_COLUMN = 6;
	public static final int REJECT_COLUMN = 7;

	/** The row to select after the next update. */
	public static int selectedRow = -1;

	private static class Row {
		Device device;
		Boolean ip;
		String address;
		String devType;
		String description;
		String password;
		String keptDescription;
		boolean hidden;
		int invalidColumn = -1;

		Row(Device device) {
			this.device = device;
			ip = device.isIp();
			address = device.getAddress() == null ? "" : device.getAddress();
			devType = device.isTC65() ? MainWindow.language[189]
					: device.getDevType().isEmpty() ? MainWindow.language[190] : device.getDevType();
			description = device.getDescription();
			password = device.getPassword();
		}
	}

	private final List<Row> rows = new ArrayList<>();

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return 8;
	}

	@Override
	public String getColumnName(int column) {
		int[] names = {22, 35, 254, 208, 206, 219, 510, 511};
		return MainWindow.language[names[column]];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == CONNECTION_TYPE_COLUMN ? Boolean.class : String.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column != IMEI_COLUMN && !rows.get(row).hidden;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Row r = rows.get(row);
		switch (column) {
			case IMEI_COLUMN: return r.device.getImei();
			case CONNECTION_TYPE_COLUMN: return r.ip;
			case ADDRESS_COLUMN: return r.address;
			case DEVICE_TYPE_COLUMN: return r.devType;
			case DESCRIPTION_COLUMN: return r.description;
			case PASSWORD_COLUMN: return r.password;
			default: return getColumnName(column);
		}
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		Row r = rows.get(row);
		switch (column) {
			case CONNECTION_TYPE_COLUMN -> r.ip = (Boolean) value;
			case ADDRESS_COLUMN -> r.address = value.toString().trim();
			case DEVICE_TYPE_COLUMN -> r.devType = value.toString();
			case DESCRIPTION_COLUMN -> r.description = value.toString();
			case PASSWORD_COLUMN -> r.password = value.toString().trim();
			default -> { return; }
		}
		if (column == r.invalidColumn) r.invalidColumn = -1;
		fireTableCellUpdated(row, column);
	}

	/** True when the cell was refused by the last approval. */
	public boolean isInvalid(int row, int column) {
		return rows.get(row).invalidColumn == column;
	}

	/**
	 * Takes the new devices out of the device list. Rows of devices still new keep what the user
	 * typed; other rows go.
	 */
	public void setData(Collection<Device> devices) {
		Map<String, Device> fresh = devices.stream().filter(d -> d.getStatus() < 0)
				.collect(Collectors.toMap(Device::getImei, Function.identity(), (a, b) -> b));
		boolean changed = rows.removeIf(r -> !fresh.containsKey(r.device.getImei()));
		for (Row r : rows) {
			r.device = fresh.remove(r.device.getImei());
		}
		for (Device d : fresh.values()) {
			rows.add(new Row(d));
			changed = true;
		}
		MainWindow.jTabbedPane1.setEnabledAt(2, HostConnection.isConnected());
		if (changed) {
			fireTableDataChanged();
			if (selectedRow >= 0 && selectedRow < rows.size()) {
				MainWindow.newDevsTable.setRowSelectionInterval(selectedRow, selectedRow);
			}
		}
	}

	public void clear() {
		rows.clear();
		fireTableDataChanged();
	}

	public Device getDevice(String imei) {
		int row = getRow(imei);
		return row < 0 ? null : rows.get(row).device;
	}

	public int getRow(String imei) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).device.getImei().equals(imei)) return i;
		}
		return -1;
	}

	/**
	 * Locks the row while the server approves (language[446]) or rejects (language[447]) it.
	 */
	public void hideRow(int row, boolean approved) {
		Row r = rows.get(row);
		r.keptDescription = r.description;
		r.description = MainWindow.language[approved ? 446 : 447];
		r.hidden = true;
		fireTableRowsUpdated(row, row);
	}

	/**
	 * Gives a refused row back to the user, marking its address, or else its password, as refused.
	 */
	public void abortRow(int row, boolean invalidAddress) {
		if (row < 0 || row >= rows.size()) return;
		Row r = rows.get(row);
		if (r.hidden) r.description = r.keptDescription;
		r.hidden = false;
		r.invalidColumn = invalidAddress ? ADDRESS_COLUMN : PASSWORD_COLUMN;
		fireTableRowsUpdated(row, row);
	}
}

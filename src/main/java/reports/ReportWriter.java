/*
 * Base for report exporters: callers set the output path with setOutputFile first, then write
 * either a device list or a table model, and subclasses read filename when they open the file.
 */
package reports;

import channelserver.Device;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jxl.write.WriteException;

/**
 * Предок для записи отчетов
 */
public abstract class ReportWriter {
	protected String filename;
	public void setOutputFile(String name){	filename = name; };
	public abstract void writeCurrentReport(List<Device> rows) throws IOException, WriteException;
	public abstract void writeActualReport(GeneralTableModel rows) throws IOException, WriteException;
	
	/**
	 * Builds a new array with ReportSettings.removeTags applied to each header and leaves the
	 * input array unchanged.
	 */
	protected String[] removeTags(String[] arr) {
		return Arrays.stream(arr).map(ReportSettings::removeTags).toArray(String[]::new);
	}
}

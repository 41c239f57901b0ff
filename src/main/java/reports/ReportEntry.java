/*
 * Report row holding an id, an IMEI and a list of column strings; the list is stored as passed in,
 * without a copy.
 */
package reports;

import java.util.List;

public class ReportEntry implements Entry {
	private final String id;
	private final String imei; //служебное поле
	private final List<String> data;
	
	public ReportEntry (String id, String imei, List<String> transformed) {
		this.id = id;
		this.imei = imei;
		this.data = transformed;
	}
	/* (non-Javadoc)
	 * @see reports.Entry#getID()
	 */
	@Override
	public String getID() {
		return id;
	}
	/* (non-Javadoc)
	 * @see reports.Entry#getElement(int)
	 */
	@Override
	public Object getElement(final int c) {
		// An index past the end yields null instead of throwing; a negative index still reaches
		// List.get and throws.
		return (c < data.size()) ? data.get(c) : null;
	}
	/* (non-Javadoc)
	 * @see reports.Entry#getImei()
	 */
	@Override
	public String getImei() {
		return imei;
	}
	
	@Override
	public String toString() {
		return "ReportEntry [id=" + id + "] for imei=" + imei + " with data=" + data;
	}
}

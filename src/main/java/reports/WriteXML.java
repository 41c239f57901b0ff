package reports;

import channelserver.Device;

import enums.StandardError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jxl.write.WriteException;

import utils.Logger;

/*------Структура XML файла-------
 <?xml version="1.0" encoding="UTF-8"?>
 <report type="тип отчёта">
 <data>
 <назв. поля1>
 Значение поля1
 </назв. поля1>
 ...
 <назв. поляN>
 Значение поляN
 </назв. поляN>
 </data>
 ...
 </report>
*/

public class WriteXML extends ReportWriter {

	@Override
    public void writeCurrentReport(List<Device> rows) throws IOException, WriteException {        
    }

    @Override
    public void writeActualReport(GeneralTableModel rows) throws IOException {
    	OutputStream os = new FileOutputStream(filename);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// The type attribute is the lowercase enum name, e.g. SMS_TYPE gives "sms_type".
		pw.println("<report type=\""+rows.getReportType().name().toLowerCase()+"\">");
		String[] headers = removeTags(rows.getHeaders());
		for (int r=0; r < rows.getRowCount(); r++) {
			pw.println("<data>");
			for (int c=0; c < rows.getColumnCount(); c++) {
				// Element name from the header, lowercased, with each character other than a letter,
				// digit, '_', '.' or '-' as an underscore, e.g. "Last visit" gives "last_visit".
				String header = headers[c].replaceAll("[^\\p{L}\\p{N}_.-]", "_").toLowerCase();
				pw.println("<"+header+">");
				pw.println(escapeXml(String.valueOf(rows.getValueAt(r, c))));
				pw.println("</"+header+">");
			}
			pw.println("</data>");
		}
		pw.println("</report>");
		pw.close();
		try {
			os.close();
		} catch (IOException e) {
			Logger.log(StandardError.DATA, e);
		}    	
    }

    // экранирование значений, чтобы они не ломали разметку
    private static String escapeXml(String text) {
        // "&" is replaced first, so the entities added afterwards are not escaped again. Quotes
        // are kept because values go into element text, not attributes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

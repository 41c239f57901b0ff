/*
 * Report row contract that adds a device IMEI to an identifier and indexed column access.
 */
package reports;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public interface Entry extends Identifiable, Listable{
    DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    public String getImei();
}

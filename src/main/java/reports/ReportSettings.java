/*
 * Static helpers that turn report metadata into display text: localized group captions,
 * tag-stripped strings, and column captions and pixel widths for each report type, with captions
 * taken from the MainWindow.language table. columnNames and columnWidths are parallel: for every
 * report type handled, the width array has exactly one entry per caption, so a table can pair them
 * by index. A report type missing from either switch raises IllegalArgumentException.
 */
package reports;

import clientapp.MainWindow;

import enums.ReportType;

import gui.LineWrapTableCellRenderer;

import javax.swing.table.TableCellRenderer;

public class ReportSettings {
    /**
     * служебный метод, формирует заголовки груп, языковые ресурсы
     */
    public static String translate(String s) {
        // A string switch throws NullPointerException on a null key, so callers must pass a
        // non-null group name.
        switch (s) {
            // The channel caption gets a space and the numero sign appended after the localized
            // word.
            case "channel": return MainWindow.language[253] + " " + '\u2116';
            case "csq": return MainWindow.language[116];
            case "balance": return MainWindow.language[160];
            case "traffic": return MainWindow.language[391];
            case "trfin": return MainWindow.language[493];
            case "trfout": return MainWindow.language[494];
            case "devtype": return MainWindow.language[208];
            case "build": return MainWindow.language[128];
            case "hardware": return MainWindow.language[270];
            case "address": return MainWindow.language[80];
            case "description": return MainWindow.language[206];
            case "command_description": return MainWindow.language[356];
            case "command_note": return MainWindow.language[384];
            default:
                // Keys without a localized caption are reformatted: first character upper-cased,
                // the rest lower-cased with underscores turned into spaces, e.g. "last_visit"
                // gives "Last visit"; an empty string makes substring throw.
                if (s.equals("answer"))
                    return MainWindow.language[312];
                else if (s.equals("ans_date"))
                    return MainWindow.language[358];
                else if (s.equals("com_date"))
                    return MainWindow.language[355];
                else if (s.equals("queued"))
                    return MainWindow.language[383];
                else
                    return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase().replace('_', ' ');
        }
    }

    /**
     * Очистка строк от ненужных символов (теги, скобки и т.д.
     * @param str исходная строка
     * @return форматированная строка
     */
    public static String removeTags(String str) {
        // Steps run in order: each tag becomes a space, whitespace runs collapse to one space,
        // round and curly brackets are dropped, then ends are trimmed; e.g. "<b>Signal</b> (dBm)"
        // becomes " Signal  (dBm)", then " Signal (dBm)", then " Signal dBm", then "Signal dBm".
        // Square brackets are kept.
        return str.replaceAll("\\<[^>]*>", " ").replaceAll("\\s+", " ").replaceAll("[\\(\\)\\{\\}]","").trim();
    }

    /**
     * Получение колонок, исходя из типа отчёта
     */
    public static String[] columnNames(ReportType repType) {
        // Returns a fresh array on each call, so callers may change it without affecting later
        // calls.
        switch (repType) {
            case SINGLE_TYPE: return new String[]{MainWindow.language[75], MainWindow.language[76], MainWindow.language[217]};
            case CALL_TYPE:
            case SMS_TYPE:
            case RAW_SMS_TYPE:
                // Call, SMS and raw SMS reports share one four-column layout; only the second
                // caption differs for raw SMS.
                return new String[]{
                        MainWindow.language[75],
                        repType == ReportType.RAW_SMS_TYPE ? MainWindow.language[101] : MainWindow.language[77],
                        MainWindow.language[30],
                        MainWindow.language[191]
                };
            case READ_SETTINGS_TYPE: return new String[]{MainWindow.language[22], MainWindow.language[78], MainWindow.language[26], MainWindow.language[325]};
            case CONNECTIONS_TYPE:
                return new String[]{MainWindow.language[116], MainWindow.language[117], MainWindow.language[131],
                        MainWindow.language[118], MainWindow.language[387], MainWindow.language[493], MainWindow.language[494], MainWindow.language[391]};
            case SET_TYPE:
            case FRM_TYPE:
                // The third caption joins two localized strings with " : ", with every colon in
                // the second string replaced by a space so the separator is not doubled.
                return new String[]{MainWindow.language[75], MainWindow.language[77], MainWindow.language[30] + " : " + MainWindow.language[293].replace(':',' '), MainWindow.language[191]};
            case DEVICES_TYPE: return new String[]{
                    MainWindow.language[75], MainWindow.language[76], MainWindow.language[77], MainWindow.language[206],
                    MainWindow.language[208], MainWindow.language[207], MainWindow.language[80], MainWindow.language[101],
                    MainWindow.language[102], MainWindow.language[95], MainWindow.language[128]};
            case ALL_COMMANDS_TYPE:
            case MIXED_COMMANDS_TYPE: return new String[]{
                    MainWindow.language[22], MainWindow.language[206], MainWindow.language[383],
                    MainWindow.language[355], MainWindow.language[356],
                    MainWindow.language[384], MainWindow.language[312]
            };
            case ALL_WARNS_TYPE: return new String[]{
                    MainWindow.language[22], MainWindow.language[206], MainWindow.language[355],
                    MainWindow.language[461], MainWindow.language[462]};
            case WARNS_TYPE:
                return new String[]{MainWindow.language[355],
                        MainWindow.language[461], MainWindow.language[462]};
            case SETTINGS_TYPE: return new String[]{
                    MainWindow.language[355], MainWindow.language[356],
                    MainWindow.language[380], MainWindow.language[358],
                    MainWindow.language[312]};
            case STATE_TYPE: return new String[]{
                    MainWindow.language[355], MainWindow.language[356],
                    MainWindow.language[358], MainWindow.language[312]};
            case GPIO_TYPE: return new String[]{MainWindow.language[355],
                    MainWindow.language[356], MainWindow.language[370],
                    MainWindow.language[337], MainWindow.language[358],
                    MainWindow.language[312]};
            case GPIO_STATE: return new String[]{
                    MainWindow.language[22], MainWindow.language[206],
                    MainWindow.language[355], MainWindow.language[358],
                    MainWindow.language[356], MainWindow.language[384],
                    MainWindow.language[312]};
            case ALL_CONNECTIONS_TYPE: return new String[]{
                    MainWindow.language[22], MainWindow.language[206],
                    MainWindow.language[389], MainWindow.language[390],
                    MainWindow.language[493], MainWindow.language[494],
                    MainWindow.language[391]};
            // Any report type not listed above, such as one added to the enum later, fails here
            // rather than yielding an empty header row.
            default: throw new IllegalArgumentException("No such report type: " + repType);
        }
    }

    /**
     * Длина колонок в пикселях. Каждому набору колонок соответствует своя длина
     * @param repType тип отчета
     * @return массив с ширинами столбцов
     */
    public static int[] columnWidths(ReportType repType) {
        // Widths in pixels by column position; each array has the same length as columnNames
        // returns for the same type, e.g. three entries for SINGLE_TYPE and eleven for
        // DEVICES_TYPE.
        switch (repType) {
            case SINGLE_TYPE:
                return new int[] {120, 120, 490};
            case CALL_TYPE:
            case SMS_TYPE:
            case RAW_SMS_TYPE:
                return new int[] {126, 110, 247, 201};
            case READ_SETTINGS_TYPE:
                return new int[]{100, 250, 200, 400};
            case CONNECTIONS_TYPE:
                // The third connections column is kept narrow at 30 pixels, while the other
                // columns range from 100 to 130.
                return new int[]{110, 130, 30, 130, 100, 100, 100, 100};
            case SET_TYPE:
            case FRM_TYPE:
                return new int[]{126, 110, 247, 201};
            case DEVICES_TYPE: return new int[]{110, 100, 100, 230, 60, 60, 130, 80, 80, 80, 70};
            case MIXED_COMMANDS_TYPE:
            case ALL_COMMANDS_TYPE: return new int[]{120, 200, 120, 120, 240, 140, 250};
            case ALL_WARNS_TYPE: return new int[]{120, 300, 120, 90, 300};
            case WARNS_TYPE: return new int[] {120, 120, 490};
            case SETTINGS_TYPE: return new int[]{180, 280, 220, 180, 330};
            case STATE_TYPE: return new int[]{180, 180, 180, 300};
            case GPIO_TYPE: return new int[]{120, 260, 90, 350, 120, 250};
            case GPIO_STATE: return new int[]{120, 200, 120, 120, 240, 140, 250};
            case ALL_CONNECTIONS_TYPE: return new int[]{120, 240, 80, 140, 140, 140, 140};
            default: throw new IllegalArgumentException("No such report type: " + repType);
        }
    }

    public static TableCellRenderer getCellRenderer(ReportType repType) {
        // The report type is ignored: every type gets the same line-wrapping renderer, and a new
        // instance is built on each call.
        return new LineWrapTableCellRenderer();
    }
}

/*
 * Turns raw report rows into the text columns shown for each report type. `transform` splits every
 * row on ",#\0#" and looks up values by column name through the header map. It gives each entry a
 * synthetic id of 127 times a key value plus a small kind offset, and expands GPIO answers into
 * warning rows. `addEntry` then builds a field map from the row and passes it to `transformEntry`.
 * That method picks columns by `ReportType` and, for command reports, uses `CommandView` to decode
 * command and answer bytes into a description, a note and an answer. For connection reports,
 * `resultEntries` adds a totals row. The decoders share one static `ByteBuffer`, which is cleared
 * after each number is read from it.
 */
package reports;

import channelserver.Gpio;

import enums.CommandType;
import enums.ReportType;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import utils.HexConverter;
import utils.Logger;
import utils.Pair;

import static clientapp.DeviceTableModel.getDeviceNotNull;
import static clientapp.MainWindow.language;
import static clientapp.MainWindow.serverSettings;
import static gui.MonitoringPanel.getGpioLabel;
import static gui.MonitoringPanel.getGpioRule;
import static java.lang.Float.parseFloat;
import static java.lang.Integer.parseInt;
import static java.lang.Long.parseLong;
import static java.lang.Math.toIntExact;
import static java.lang.System.arraycopy;
import static reports.ReportSettings.removeTags;
import static reports.ReportSettings.translate;

public class ReportTransformer {
    /**
     * When a command has more attempts than this, `getAnswer` shows label 382 instead of decoding
     * the answer.
     */
    public static final int maxRemAttempts = 2;
    /**
     * The buffer holds four bytes in the default big-endian order, enough for the 2- and 4-byte
     * values read below. Each use puts bytes, flips, reads and clears, so the next use starts at
     * position zero.
     */
    private static final ByteBuffer buf = ByteBuffer.allocate(4); // буфер для разбора чисел из ответа
    /**
     * Every report date passes through this one formatter in `getDate`, after conversion to local
     * server time.
     */
    private static final DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Result codes of the call, firmware, settings and SMS commands, as read from the last answer
     * digit or the "result:" field. For `FRM_TYPE`, codes 0 and 1 report message delivery, while
     * codes 2 to 6 report an update.
     */
    private static class LongCommandView {
        public static final int CALLOK = 0, CALLERROR = 1, CALLFAILED = 2;
        public static final int PDUSMSOK = 0, PDUSMSFAILED = 1;
        public static final int UPDOK = 2, UPDFAILED = 3, UPDERROR = 4, UPDPASSERROR = 5;
        public static final int UPD_UPG = 6;
        public static final int SETTINGSOK = 0, SETTINGSERROR = 1, SETTINGSFAILED = 2, SETTINGSPASSERROR = 3, SETTINGS_UPGRADE = 4;
        public static final int SMSOK = 0, SMSERROR = 1;

        /**
         * Maps a report type and a result code to a label. An unknown type or code gives "".
         * `RAW_SMS_TYPE` shares the SMS codes.
         */
        private static String getResultLabel(ReportType entryType, int result){
            switch (entryType){
                case CALL_TYPE:{
                    switch (result){
                        case CALLOK:
                            return language[112];
                        case CALLERROR:
                            return language[192];
                        case CALLFAILED:
                            return language[193];
                        default: return "";
                    }
                }
                case FRM_TYPE:{
                    switch (result){
                        case PDUSMSOK:
                            return language[194];

                        case PDUSMSFAILED:
                            return language[195];

                        case UPDOK:
                            return language[112];

                        case UPDFAILED:
                            return language[196];

                        case UPDERROR:
                            return language[473];

                        case UPDPASSERROR:
                            return language[185];

                        case UPD_UPG:
                            return language[454];

                        default: return "";
                    }
                }
                case SET_TYPE:{
                    switch (result){
                        case SETTINGSOK:
                            return language[112];

                        case SETTINGSERROR:
                            return language[473];

                        case SETTINGSFAILED:
                            return language[196];

                        case SETTINGSPASSERROR:
                            return language[185];

                        case SETTINGS_UPGRADE:
                            return language[454];

                        default: return "";
                    }
                }
                case RAW_SMS_TYPE:
                case SMS_TYPE:{
                    switch (result){
                        case SMSOK:
                            return language[194];

                        case SMSERROR:
                            return language[195];

                        default: return "";
                    }
                }
                default: return "";
            }
        }
    }

    /**
     * Turns a command type id, the command bytes and the answer bytes into the description, note,
     * part, value and answer columns of command reports.
     */
    private static class CommandView {
        /**
         * Конвертирует текст из символьного представления в текст
         *
         * @param text - текст
         * @return - конвертированный текст или сам текст, если конвертация невозможна
         */
        private static String convertToText(String text) {
            // The scan accepts only '0'–'9' and uppercase 'A'–'F', and stops at the first other
            // character, so lowercase hex counts as plain text.
            int isHex = 1;
            int _0 = 48, _9 = 57, _A = 65, _F = 70;
            for (int idx = 0; idx < text.length(); idx++) {
                int i = (text.charAt(idx) >= _0 && text.charAt(idx) <= _9 || text.charAt(idx) >= _A && text.charAt(idx) <= _F) ? 1 : 0;
                isHex = isHex != 0 && i != 0 ? 1 : 0;
                if (i == 0) {
                    break;
                }
            }

            StringBuilder result = new StringBuilder();
            if (isHex != 0 && text.length() % 4 == 0) {
                // Every four hex digits become one UTF-16 character. For example, "0041" becomes
                // "A". An empty text counts as hex and gives an empty result. A length that is not
                // a multiple of four, such as "12345", is returned unchanged.
                for (int pos = 0; pos < text.length() - 1; pos += 4) {
                    String chunk = text.substring(pos, pos + 4);
                    // Four hex digits never exceed 0xFFFF, so the cast to char keeps the whole
                    // code.
                    int code = Integer.valueOf(chunk, 16);
                    result.append((char) code);
                }
            } else {
                result = new StringBuilder(text);
            }
            return result.toString();
        }

        /**
         * Builds the note column for a command. It is used for the mixed, all-command and
         * GPIO-state reports, and for the single report's "command_note" field.
         */
        private static String getCommandNote(CommandType comId, byte[] com, byte[] ans, String protocol) {
            switch (comId) {
                case SETGPIOID:
                case SETDCDID:
                case SETDSRID:
                case SETCTSID:
                case SETRIID:
                    // Example: a GPIO set command gives label 370, the pin part, then label 385
                    // and the one-character value that follows "=".
                    return language[370] + ' ' + getIOPart(comId, com, ans) + ", " +
                            language[385] + ' ' + getIOVal(comId, com, ans, protocol);
                case IPRID: {
                    String text = new String(com, StandardCharsets.UTF_8);
                    // Takes the text after "ipr" up to, but not including, the last character, and
                    // turns each "=" into ", ". For example "ipr=9600;" becomes ", 9600" after
                    // label 36. Text that is shorter than four characters or has no "ipr" is
                    // returned as it is.
                    return text.length() >= 4 && text.contains("ipr") ? (language[36] + text.substring(text.indexOf("ipr") + 3, text.length() - 1).replace("=", ", ")) : text;
                }
                case SIMID: {
                    String text = new String(com, StandardCharsets.UTF_8);
                    // The value runs from after the first "=" to just before the last character,
                    // so "x=2;" gives "2". `Math.max` keeps the end at or after the start, so "x="
                    // gives "" rather than throwing.
                    int eq = text.indexOf("=");
                    if (eq == -1) return "";
                    return text.substring(eq + 1, Math.max(eq + 1, text.length() - 1));
                }
                case DELCOUNTERID:
                    return language[370] + ' ' + getIOPart(comId, com, ans);
                case USSDID:
                    // Decodes with the platform charset, unlike the UTF-8 used for the other
                    // commands.
                    String ussd = new String(com);
                    if ("ussd_sms".equals(ussd))
                        return "SMS";
                    // Drops the first seven characters, so a text of seven characters or fewer
                    // yields "".
                    return ussd.substring(Math.min(7, ussd.length()));
                case CALLID:
                case SMSID:
                case FRMID:
                case SETID: {
                    String cp = new String(ans, Charset.forName("Cp1251"));
                    int x = cp.indexOf("description:");
                    int y = cp.indexOf("result:");
                    // Keeps the text between "description:" (12 characters) and "result:". When a
                    // marker is missing, the text is taken from its start or up to its end
                    // instead.
                    return cp.substring(x < 0 ? 0 : (x + 12), y < 0 ? cp.length() : y);
                }
                default:
                    return "";
            }
        }

        /**
         * Works through the cases in a fixed order. A missing answer or the text "null" counts as
         * empty. An error with answer bytes shows the error named by the last byte. Too many
         * attempts show label 382. An empty answer shows a state label. Only a non-empty,
         * error-free answer is decoded by command type.
         */
        private static String getAnswer(CommandType comId, byte[] com, byte[] ans,
                                        boolean error, int attempts, String protocol, long ansDate, long comDate, ReportType reportType) {
            if (ans == null || new String(ans).equalsIgnoreCase("null")) // если пустой ответ или команды пока нет на устройстве
                ans = new byte[0];
            if (error && ans.length != 0) {
                return getErrorDescription(ans[ans.length - 1]);
            }
            if (attempts > maxRemAttempts) {
                return language[382];
            }
            if (ans.length == 0) {
                // Empty answer: with an answer date it shows label 114. Otherwise, outside the
                // mixed report, no command date gives label 113 and a command date gives label
                // 382. The mixed report shows an empty cell.
                return ansDate > 0 ? language[114]
                        : (reportType != ReportType.MIXED_COMMANDS_TYPE) ? comDate == 0 ? language[113]
                        : language[382]
                        : "";
            }
            switch (comId) {
                case USSDID:
                    // The answer is decoded as Cp1251, and runs of whitespace, '|' or '?' become
                    // one space. The '|' counts literally inside the character class.
                    String answerText = new String(ans, Charset.forName("Cp1251"))
                            .replaceAll("[\\s|?]+", " ").trim();
                    String hexText = HexConverter.bytesToPrintableHex(ans);
                    // When the printable hex form starts with `HexConverter.HEX_PREFIX`, both the
                    // text and the hex are shown, on two lines.
                    return hexText.startsWith(HexConverter.HEX_PREFIX) ? answerText + '\n' + hexText : answerText;
                case CALLID:
                case SMSID:
                case FRMID:
                case SETID:
                    // The last answer byte is an ASCII digit, so '0' to '9' become results 0 to 9,
                    // labelled as in the command's own report: CALLID to SETID follow CALL_TYPE to
                    // SET_TYPE.
                    return LongCommandView.getResultLabel(ReportType.values()[ReportType.CALL_TYPE.ordinal()
                            + comId.getCommandId() - CommandType.CALLID.getCommandId()], ans[ans.length - 1] - '0');
                case CSQID:
                    // The first byte is read as a signed number, and the label comes from the same
                    // bands as the connection report.
                    return GPRSView.getSignalLabel(ans[0]) + " (" + ans[0] + ")";
                case TEMPID:
                    // The first byte is unsigned, with 100 subtracted. For example, 125 shows "25"
                    // and 0 shows "-100".
                    return String.valueOf(Byte.toUnsignedInt(ans[0]) - 100);
                case GETGPIOID:
                case GETCOMID:
                    return getIOVal(comId, com, ans, protocol);
                case LBSID: {
                    String answer = HexConverter.bytesToPrintableHex(ans);
                    // Cuts the hex text after its last ';', keeping the ';'. Text without ';' is
                    // kept whole.
                    int lastIdSemicolon = answer.lastIndexOf(';');
                    if (lastIdSemicolon != -1)
                        return answer.substring(0, lastIdSemicolon + 1);
                    return answer;
                }
                case CUSTOM:
                    return HexConverter.bytesToPrintableHex(ans, true);
                default:
                    return HexConverter.bytesToPrintableHex(ans);
            }
        }

        /**
         * Builds the value column: the value a set command writes, or the decoded state that a
         * GPIO, serial-port or ADC answer reports. `transformEntry` calls it with the raw answer
         * bytes, before any per-command rewrite.
         */
        private static String getIOVal(CommandType comId, byte[] com, byte[] ans, String protocol) {
            switch (comId) {
                case SETGPIOID:
                case SETDCDID:
                case SETDSRID:
                case SETCTSID:
                case SETRIID: {
                    String text = new String(com, StandardCharsets.UTF_8);
                    // Takes the single character right after the first "=", so "x=1;" gives "1".
                    // Text of two or more characters without "=" is returned whole, as is any
                    // shorter text.
                    text = (text.length() >= 2 && text.contains("=") ? text.substring(text.indexOf("=") + 1, Math.min(text.indexOf("=") + 2, text.length())) : text);
                    return text.replace("null", "");
                }
                case DELCOUNTERID:
                    return "0";
                case GETGPIOID: {
                    StringBuilder state = new StringBuilder();
                    // Each loop step reads one GPIO descriptor byte. `gnum` counts descriptors,
                    // including absent ones (bit 7 clear), but does not count the value bytes
                    // skipped with `ind`.
                    int gnum = 1;
                    for (int ind = 0; ind < ans.length; ind++) {
                        // Bit 7 marks a present GPIO, bit 6 marks output (O) or input (I), and
                        // bits 2–4 give the value kind.
                        if (((ans[ind] >> 7) & 1) == 1) {
                            state.append(gnum).append("(").append(((ans[ind] >> 6) & 1) == 1 ? "O" : "I").append("): ");
                            if (((ans[ind] >> 2) & 7) == 0) {
                                // Kind 0 is a digital level held in bit 1. For example, 0x82 gives
                                // "1(I): 1. ".
                                state.append((ans[ind] >> 1) & 1).append(". ");
                            } else if (((ans[ind] >> 2) & 7) == 1) {
                                // Kinds 1 and 2 are followed by a 2-byte unsigned value, read
                                // big-endian. If fewer than two bytes follow, `buf.put` throws.
                                buf.put(ans, ind + 1, 2);
                                buf.flip();
                                state.append(buf.getShort() & 0xFFFF).append(" ").append(language[371]).append(". ");
                                ind += 2;
                                buf.clear();
                            } else if (((ans[ind] >> 2) & 7) == 2) {
                                buf.put(ans, ind + 1, 2);
                                buf.flip();
                                state.append(buf.getShort() & 0xFFFF).append(" ").append(language[372]).append(". ");
                                ind += 2;
                                buf.clear();
                            } else if (((ans[ind] >> 2) & 7) == 3 && protocol.compareTo("1.0") > 0) { // 4-байтовое значение
                                buf.put(ans, ind + 1, 4);
                                buf.flip();
                                state.append(buf.getInt()).append(" ").append(language[398]).append(" ");
                                ind += 4;
                                buf.clear();
                            } else {
                                // An unknown kind, or kind 3 under protocol "1.0" or lower, throws
                                // away all text built so far, so the whole value becomes "".
                                state = new StringBuilder();
                                break;
                            }
                        }
                        gnum++;
                    }
                    if (state.length() > 0)
                        state = new StringBuilder(state.substring(0, state.length() - 1));
                    return state.toString();
                }
                case GETCOMID: {
                    int ind = 0;
                    StringBuilder state = new StringBuilder();
                    int cnum = 1;
                    while (ind < ans.length) {
                        // One byte per serial port, with bits 5 down to 0 giving DCD, DTR, DSR,
                        // RTS, CTS and RI. For example, 0x21 gives DCD=1 and RI=1, and every other
                        // flag 0. Ports are separated by "\r", and the last separator is removed
                        // below.
                        state.append(cnum).append(": DCD=").append((ans[ind] >> 5) & 1).append(", DTR=")
                                .append((ans[ind] >> 4) & 1).append(", DSR=").append((ans[ind] >> 3) & 1)
                                .append(", RTS=").append((ans[ind] >> 2) & 1).append(", CTS=")
                                .append((ans[ind] >> 1) & 1).append(", RI=").append(ans[ind] & 1).append("\r");
                        ind++;
                        cnum++;
                    }
                    if (state.length() > 0)
                        state = new StringBuilder(state.substring(0, state.length() - 1));
                    return state.toString();
                }
                case GPIOCHANGEID:
                    // The second answer byte is shown as a signed number.
                    return ans.length > 1 ? "" + ans[1] : "";
                case ADCPERIODVOLTID: {
                    if (ans.length < 3) return "";
                    // Answer bytes 1 and 2 hold an unsigned big-endian value, and byte 0 is the
                    // channel shown by `getIOPart`. Answers shorter than three bytes give "".
                    buf.put(ans, 1, 2);
                    buf.flip();
                    StringBuilder state = new StringBuilder("" + (buf.getShort() & 0xFFFF));
                    buf.clear();
                    if (comId != CommandType.ADCPERIODVOLTID && comId != CommandType.ADCCHANGEVOLTID) {
                        if (state.length() == 1) state.insert(0, "0");
                        // For current values, a decimal point goes before the last digit. For
                        // example, 500 becomes "50.0", and 5 is first padded to "05" and becomes
                        // "0.5". Both are followed by label 372.
                        state = new StringBuilder(state.substring(0, state.length() - 1) + "." + state.substring(state.length() - 1) + ' ' + language[372]);
                    } else state.append(' ').append(language[371]);
                    return state.toString();
                }
                case ADCPERIODCURID:
                case ADCCHANGEVOLTID:
                case ADCCHANGECURID: {
                    if (ans.length < 3) return "";
                    buf.put(ans, 1, 2);
                    buf.flip();
                    StringBuilder state = new StringBuilder("" + (buf.getShort() & 0xFFFF));
                    buf.clear();
                    // Only `ADCCHANGEVOLTID` in this group takes the whole-number branch with
                    // label 371. The two current commands get one decimal place.
                    if (comId != CommandType.ADCPERIODVOLTID && comId != CommandType.ADCCHANGEVOLTID) {
                        if (state.length() == 1) state.insert(0, "0");
                        state = new StringBuilder(state.substring(0, state.length() - 1) + "." + state.substring(state.length() - 1) + ' ' + language[372]);
                    } else state.append(' ').append(language[371]);
                    return state.toString();
                }
                default:
                    return "";
            }
        }

        /**
         * Builds the part column: which GPIO, port or counter the command addresses. It is taken
         * from the command text for set and delete commands, and from the first answer byte for
         * change and ADC answers.
         */
        private static String getIOPart(CommandType comId, byte[] com, byte[] ans) {
            switch (comId) {
                case SETGPIOID:
                    String text = new String(com, StandardCharsets.UTF_8);
                    // Takes the text from index 3 up to the first "=" at or after index 3. Text
                    // without such an "=", or shorter than four characters, is returned whole.
                    text = (text.length() >= 4 && text.indexOf("=", 3) != -1 ? text.substring(3, text.indexOf("=", 3)) : text);
                    return text.replace("null", "");
                case SETDCDID:
                case SETDSRID:
                case SETCTSID:
                case SETRIID:
                    text = new String(com, StandardCharsets.UTF_8);
                    // The same as above, but the part starts at index 1.
                    text = (text.length() >= 2 && text.indexOf("=", 1) != -1 ? text.substring(1, text.indexOf("=", 1)) : text);
                    return text.replace("null", "");
                case DELCOUNTERID:
                    text = new String(com, StandardCharsets.UTF_8);
                    // Takes the one character after "del c", so "del c2" gives "2".
                    text = (text.length() >= 6 && text.contains("del c") ? text.substring(text.indexOf("del c") + 5, text.indexOf("del c") + 6) : text);
                    return text.replace("null", "");
                case GPIOCHANGEID:
                case ADCPERIODVOLTID:
                case ADCPERIODCURID:
                case ADCCHANGEVOLTID:
                case ADCCHANGECURID:
                    return ans.length > 0 ? "" + ans[0] : "";
                default:
                    return "";
            }
        }

        /**
         * Maps the error code from the last answer byte to a label. Codes other than 1 to 5 get
         * label 12.
         */
        private static String getErrorDescription(int code) {
            switch (code) {
                case 1:
                    return language[373];
                case 2:
                    return language[374];
                case 3:
                    return language[375];
                case 4:
                    return language[376];
                case 5:
                    // Code 5 joins label 375 with the second word of label 423, where words are
                    // split on whitespace, '|' or ':'.
                    return language[375] + language[423].split("[\\s|:]+")[1];
                default:
                    return language[12];
            }
        }

        /**
         * Gives the description column for a command type. Types not listed fall back to the
         * printable hex of the command bytes, with the CUSTOM flag passed through.
         */
        private static String getCommandDescription(CommandType comId, byte[] com) {
            switch (comId) {
                case SETGPIOID:
                    return language[360];
                case SETDCDID:
                case GETGPIOID:
                    return language[362];
                case SETDSRID:
                case SETCTSID:
                case SETRIID:
                    return language[361];
                case IPRID:
                    return language[332];
                case SIMID:
                    return language[333];
                case DELCOUNTERID:
                    return language[397];
                case USSDID:
                    return "USSD";
                case CALLID:
                case SMSID:
                case FRMID:
                case SETID:
                    return "";
                case CSQID:
                    return language[344];
                case TEMPID:
                    return language[378];
                case GETCOMID:
                    return language[363];
                case LBSID:
                    return language[377];
                case GPIOCHANGEID:
                    return language[364];
                case ADCPERIODVOLTID:
                    return language[365];
                case ADCPERIODCURID:
                    return language[366];
                case ADCCHANGEVOLTID:
                    return language[367];
                case ADCCHANGECURID:
                    return language[368];
                case ICCID:
                    return language[334];
                case PHNUMID:
                    return language[357];
                case WAITID:
                    return language[394];
                default: {
                    return HexConverter.bytesToPrintableHex(com, comId == CommandType.CUSTOM);
                }
            }
        }

        /**
         * Gives the action column of the single report for commands. The four long commands get
         * their own labels, and every other command shares label 311.
         */
        private static String getAction(CommandType command_id) {
            switch (command_id) {
                case CALLID: return language[495];
                case SMSID: return language[496];
                case FRMID: return language[497];
                case SETID: return language[498];
                default: return language[311];
            }
        }
    }

    /**
     * Tracks, per device and GPIO number, whether a warning has already been raised. `transform`
     * creates one instance per call, so this state lasts for one report build.
     */
    private static class WarningView {
        Map<Pair<String, Byte>, Boolean> warn = new HashMap<>();
        /**
         * Reports only the start of a warning. A true result needs the GPIO rule to be 1 now and
         * the pair not to be flagged yet. A rule other than 1 clears the flag. For example, rule
         * results 1, 1, 0, 1 give true, false, false, true. Answers shorter than two bytes never
         * warn.
         */
        private boolean isWarningAction(String imei, byte[] ans) {
            if (ans.length < 2) return false;
            boolean dataWarn = getGpioRule(new Gpio(ans[0], ans[1])) == 1;
            Pair<String, Byte> key = new Pair<>(imei, ans[0]);
            boolean imeiWarn = warn.getOrDefault(key, false);
            if (dataWarn && !imeiWarn) {
                warn.put(key, true);
                return true;
            } else if (!dataWarn && imeiWarn){
                warn.put(key, false);
            }
            return false;
        }
    }

    private static class GPRSView {

        /**
         * Puts a signal value into bands: 0 and 99 get label 286, then below 9, 9–15, 16–19,
         * 20–24, and 25 or more. Negative values fall into the first band below 9.
         */
        public static String getSignalLabel(int signal) {
            if (signal == 0 || signal == 99)
                return language[286];
            if (signal < 9)
                return language[287];
            if (signal < 16)
                return language[288];
            if (signal < 20)
                return language[289];
            if (signal < 25)
                return language[290];
            return language[291];
        }
    }

    /**
     * Zero means no date and gives an empty cell. Any other value is shifted by `serverSettings`
     * to local time before formatting.
     */
    private static String getDate(long millis){
        if (millis == 0) return "";
        return df.format(new Date(serverSettings.localTimeMillis(millis)));
    }

    /**
     * Formats a length as hh:mm:ss. For example, 3723000 ms gives "01:02:03". Hours are not
     * capped, so 100 hours give "100:00:00". `resultEntries` parses this format back.
     */
    private static String formatTimeLength(long millis){
        final int hourInMs = 60 * 60 * 1000;
        final int minuteInMs = 60 * 1000;
        long h =  millis / hourInMs;
        long m = (millis - (h * hourInMs)) / minuteInMs;
        long s = (millis - (h * hourInMs) - (m * minuteInMs)) / 1000;
        return (h < 10 ? "0" + h : h + "") + ":" +
                (m < 10 ? "0" + m : m + "") + ":" +
                (s < 10 ? "0" + s : s + "");
    }

    /**
     * Builds the display columns of one entry from its field map. A missing field takes the
     * default given here. Connection, device, warning, command and single reports return their own
     * column lists from inside the switch. Call, SMS, firmware and settings reports leave the
     * switch and use the shared code at the end.
     */
    public static List<String> transformEntry(ReportType type, Map<String, String> fields) {
        String imei = fields.getOrDefault("imei", "");
        String answer = fields.getOrDefault("answer", "");
        String traffic = fields.getOrDefault("traffic", "0"); // всего байт
        String traffic_in = fields.getOrDefault("trfin", "0");
        String traffic_out = fields.getOrDefault("trfout", "0");
        String action = language[84];
        // Action 0 gives label 82, action 1 gives label 83, and any other value, or a missing one,
        // keeps label 84.
        int act = Integer.parseInt(fields.getOrDefault("action", "2"));
        if (act == 0) {
            action = language[82];
        } else if (act == 1) {
            action = language[83];
        }
        long conDate = Long.parseLong(fields.getOrDefault("conndate", "0"));
        long disDate = Long.parseLong(fields.getOrDefault("disdate", "0"));
        // With a connect date, the duration is the disconnect date minus the connect date, never
        // below zero. Without one, the stored "duration" field is used.
        long duration = conDate == 0 ? Long.parseLong(fields.getOrDefault("duration", "0")) // считаем длительность
                : Math.max(disDate - conDate, 0);
        switch (type) {
            case CALL_TYPE:
                // An empty call answer is replaced by label 400. The case then falls through, so
                // that calls, like SMS, show the phone number when there is no imei.
                answer = answer.isEmpty() ? language[400] : answer;
                // falls through
            case RAW_SMS_TYPE:
            case SMS_TYPE:
                imei = imei.isEmpty() ? fields.getOrDefault("phone", "") : imei;
                break;
            case FRM_TYPE:
            case SET_TYPE:
                break;
            case ALL_CONNECTIONS_TYPE: {
                String count = fields.getOrDefault("count", "0");
                String description = fields.getOrDefault("description",
                        getDeviceNotNull(imei).getDescription());
                // Columns: imei, description, count, duration, traffic in, traffic out, total
                // traffic.
                return List.of(imei, description, count, formatTimeLength(duration),
                        traffic_in, traffic_out, traffic);
            }
            case CONNECTIONS_TYPE: {
                String csq = fields.getOrDefault("csq", "0");
                csq = GPRSView.getSignalLabel(Integer.parseInt(csq)) + " (" + csq + ")";
                String sim = fields.getOrDefault("sim", "1");
                // `resultEntries` reads columns 4 to 7 of this list as duration, traffic in,
                // traffic out and total, so those positions must stay in this order.
                return List.of(csq, getDate(conDate), sim,
                        getDate(disDate), formatTimeLength(duration),
                        traffic_in, traffic_out, traffic);
            }
            case DEVICES_TYPE: {
                String date = getDate(Long.parseLong(fields.getOrDefault("date", "0")));
                String description = fields.getOrDefault("description",
                        getDeviceNotNull(imei).getDescription());
                String devType = fields.getOrDefault("devtype", language[190]);
                String address = fields.getOrDefault("address", "");
                boolean isCOM = address.startsWith("COM");
                // A "COM" prefix marks a serial connection. It is stripped from the address and
                // shown as the "COM" kind; any other address is shown as "IP".
                address = address.substring(isCOM ? 3 : 0);
                String phone1 = fields.getOrDefault("phone1", "");
                String phone2 = fields.getOrDefault("phone2", "");
                // Firmware is shown as firmware and revision joined by ".", so with both fields
                // missing it is just ".".
                String firmware = fields.getOrDefault("firmware", "") + "." + fields.getOrDefault("revision", "");
                String build = fields.getOrDefault("build", "");
                return List.of(date, action, imei, description,
                        devType, isCOM ? "COM" : "IP", address, phone1, phone2, firmware, build);
            }
            default: {
                long qDate = Long.parseLong(fields.getOrDefault("queued", "0"));
                String queueDate = getDate(qDate);
                long cDate = Long.parseLong(fields.getOrDefault("com_date", "0"));
                String comDate = getDate(cDate);
                long aDate = Long.parseLong(fields.getOrDefault("ans_date", "0"));
                String ansDate = getDate(aDate);

                byte[] command = fields.getOrDefault("command", "").getBytes(Charset
                        .forName("Cp1251"));
                CommandType command_id = CommandType.of(Integer.parseInt(fields.getOrDefault("command_id", "0")));
                String description = CommandView.getCommandDescription(command_id, command);
                byte[] binAnswer = answer.getBytes(Charset.forName("Cp1251"));
                String protocol = fields.getOrDefault("encapsulation", "1.0");
                // Part and value are computed from the answer bytes as stored, before the switch
                // below rewrites the answer for display.
                String part = CommandView.getIOPart(command_id, command, binAnswer);
                String val = CommandView.getIOVal(command_id, command, binAnswer, protocol);
                boolean error = Boolean.parseBoolean(fields.getOrDefault("error", "false"));
                int attempts = Integer.parseInt(fields.getOrDefault("attempts", "0"));
                int divisor = 10;
                switch (command_id) {
                    case USSDID:
                        Logger.log("USSD answer: " + Arrays.toString(binAnswer));
                        // USSD answers stored as hex text are turned back into characters by
                        // `convertToText`. The result is then re-encoded, so that `getAnswer` sees
                        // the decoded bytes.
                        answer = CommandView.convertToText(new String(binAnswer, Charset.forName("Cp1251")));
                        binAnswer = answer.getBytes(Charset.forName("Cp1251"));
                        break;
                    case TEMPID:
                    case GETGPIOID:
                    case GETCOMID: {
                        // These answers are stored as hex text, so every two characters become one
                        // byte. For example, "7D" becomes 125 for the temperature.
                        binAnswer = parseRadix16(answer, binAnswer);
                        break;
                    }
                    case GPIOCHANGEID: {
                        // Warning reports keep the raw two bytes, because their columns read the
                        // GPIO number from `binAnswer[0]`.
                        if (binAnswer.length >= 2 && type != ReportType.WARNS_TYPE
                                && type != ReportType.ALL_WARNS_TYPE) {
                            // GPIO number 15 is the special answer that `transform` creates for
                            // the last GPIO. Its second byte chooses label 450 when 0, and label
                            // 451 otherwise.
                            if (binAnswer[0] == 15) { // Special GPIOCHANGEID answer
                                answer = binAnswer[1] == 0 ? language[450] : language[451];
                            } else {
                                answer = "GPIO" + binAnswer[0] + " state = " + binAnswer[1];
                            }
                            binAnswer = answer.getBytes();
                        }
                        break;
                    }
                    case ADCPERIODVOLTID:
                    // Period values are divided by 1 and change values by 10, because the period
                    // cases fall through after divisor /= 10. For example, bytes 01 F4 give 500 shows
                    // 500.0 for a period and 50.0 for a change.
                    case ADCPERIODCURID: divisor /= 10;
                    case ADCCHANGEVOLTID:
                    case ADCCHANGECURID:
                        if (binAnswer.length >= 3) {
                            String hexValue = HexConverter.bytesToHex(new byte[]{binAnswer[1], binAnswer[2]});
                            // Answer bytes 1 and 2 form a 16-bit value, written out as hex and
                            // parsed back, then divided by the divisor.
                            float currentValue = (float) parseInt(hexValue, 16) / divisor;
                            answer = String.valueOf(currentValue);
                            binAnswer = answer.getBytes(Charset.forName("Cp1251"));
                        }
                        break;
                }

                // The answer is decoded only after the rewrites above, so `getAnswer` sees the
                // display form of USSD, GPIO-change and ADC answers.
                answer = CommandView.getAnswer(command_id, command, binAnswer, error, attempts, protocol, aDate, cDate, type);
                String note = CommandView.getCommandNote(command_id, command, binAnswer, protocol);
                switch (type) {
                    case GPIO_TYPE:
                        return List.of(comDate, description, part, val, ansDate, answer);
                    case STATE_TYPE:
                        return List.of(comDate, description, ansDate, answer);
                    case SETTINGS_TYPE:
                        String value = "";
                        if (command_id != CommandType.WAITID) {
                            value = new String(command, Charset.forName("Cp1251"));
                            // оставляем только значение для показа
                            value = value.substring(value.indexOf("=") + 1, Math.max(value.indexOf("=") + 1, value.length() - 1));
                        }
                        return List.of(comDate, description, value, ansDate, answer);
                    case MIXED_COMMANDS_TYPE:
                    case ALL_COMMANDS_TYPE:
                        return List.of(imei, getDeviceNotNull(imei).getDescription(), queueDate, comDate, description, note, answer);
                    case GPIO_STATE:
                        return List.of(imei, getDeviceNotNull(imei).getDescription(), comDate, ansDate, description, note, answer);
                    case ALL_WARNS_TYPE:
                        return List.of(imei, getDeviceNotNull(imei).getDescription(), ansDate,
                                language[349] + binAnswer[0],
                                getGpioLabel(binAnswer[0]));
                    case WARNS_TYPE:
                        return List.of(ansDate, language[349] + binAnswer[0], getGpioLabel(binAnswer[0]));
                    case SINGLE_TYPE: {
                        // `transform` sets the id to 127 times a date plus a kind from 1 to 5, so
                        // the remainder gives the kind back. The 127 added for repeated dates
                        // leaves the remainder unchanged. A missing "id" makes `parseLong` throw.
                        int rowKind = toIntExact(parseLong(fields.get("id")) % 127);
                        String date;
                        Set<String> keys;
                        switch (rowKind) {
                            case 1: {
                                // Kind 1 is a connect event. A channel of "-1" is shown as "N/A".
                                date = getDate(parseLong(fields.getOrDefault("conndate", "0")));
                                action = language[117];
                                keys = Set.of("channel", "csq", "sim", "balance");
                                fields.computeIfPresent("channel", (k, v) -> v.equals("-1") ? "N/A" : v);
                                break;
                            }
                            case 2: {
                                // Kind 2 is a disconnect event, listing traffic.
                                date = getDate(parseLong(fields.getOrDefault("disdate", "0")));
                                action = language[118];
                                keys = Set.of("trfin", "trfout", "traffic");
                                break;
                            }
                            case 3: {
                                // Kind 3 is a device record, listing device details.
                                date = getDate(parseLong(fields.getOrDefault("date", "0")));
                                keys = Set.of("devtype", "address", "build", "firmware", "revision", "hardware", "description");
                                break;
                            }
                            case 4:
                            case 5: {
                                // Kinds 4 and 5 are commands with and without an answer date. The
                                // decoded description, note and answer are written into the field
                                // map so that the summary below can list them.
                                date = ansDate.isEmpty() ? queueDate : ansDate;
                                action = CommandView.getAction(command_id);
                                keys = Set.of("command_description", "command_note", "answer", "ans_date", "com_date", "queued");
                                fields.put("command_description", description);
                                fields.put("command_note", note);
                                fields.put("answer", answer);
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("No such report type: " + type);
                        }
                        // Only listed, non-empty fields not starting with "_" are shown, under
                        // their translated names. Fields ending in "date", and "queued", are
                        // formatted as dates. Their order follows the field map, not the key set.
                        String summary = fields.entrySet().stream()
                                .filter(e -> !e.getKey().startsWith("_") && keys.contains(e.getKey())
                                        && !e.getValue().isEmpty())
                                .map(e -> removeTags(translate(e.getKey())) + "=" +
                                        (e.getKey().endsWith("date") || e.getKey().equals("queued") ? getDate(parseLong(e.getValue())) : e.getValue()))
                                .collect(Collectors.joining(", "));
                        return List.of(date, action, summary);
                    }

                    default:
                        throw new IllegalArgumentException("No such report type: " + type);
                }
            }
        }
        // Shared tail for call, SMS, raw SMS, firmware and settings reports. Columns: answer date,
        // imei or phone, answer text, result label.
        String date = getDate(Long.parseLong(fields.getOrDefault("ans_date", "0")));
        int result = 1;
        try {
            // Reads the single digit after "result:". Anything that is not a digit, or an answer
            // too short to hold one, leaves result at 1.
            result = Integer.parseInt(answer.substring(answer.indexOf("result:") + 7, answer.indexOf("result:") + 8));
        } catch (NumberFormatException | IndexOutOfBoundsException ignored) {}
        int desIndex = answer.indexOf("description:");
        int resIndex = answer.indexOf("result:");
        // Same extraction as the note of long commands. For example, "description:Done result:0"
        // gives "Done " and result 0.
        answer = answer.substring(desIndex == -1 ? 0 : (desIndex + 12), resIndex == -1 ? answer.length() : resIndex);
        return List.of(date, imei, answer, LongCommandView.getResultLabel(type, result));
    }

    /**
     * Throws `NullPointerException` when the key has no column or the row is shorter than the
     * column index. `transform` relies on this for required columns such as "encapsulation".
     */
    public static String getOrDefault(String[] values, Map<String, Integer> map, String key) throws NullPointerException {
        Integer index = map.get(key);
        if (index != null && index < values.length)
            return values[index];
        throw new NullPointerException("null value of " + key);
    }

    /**
     * Returns the default for a missing column, a short row, an empty value or the text "null".
     * `addEntry` passes null as the default, so such fields are left out of the field map.
     */
    public static String getOrDefault(String[] values, Map<String, Integer> map, String key, String _default) {
        try {
            String answer = getOrDefault(values, map, key);
            return (answer == null
                    || answer.isEmpty()
                    || answer.equalsIgnoreCase("null")) ? _default : answer;
        } catch (NullPointerException e) {
            return _default;
        }
    }

    /**
     * The byte count comes from the Cp1251 bytes of the same text, which has one byte per
     * character, so it is half the text length. A trailing odd character is ignored. For example,
     * "7D01" gives {125, 1}. Non-hex text throws `NumberFormatException`.
     */
    private static byte[] parseRadix16(String hex, byte[] answer) {
        byte[] bytes = new byte[answer.length / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
        }
        return bytes;
    }

    /**
     * Builds report entries from raw rows. Most rows yield one entry through `addEntry`.
     * Connection rows without a connect date are dropped. Warning reports add only rows that start
     * a warning, and single reports can add two entries for one connection row. `prev_id` carries
     * the last id into `getEntryID` so that repeated dates stay distinct.
     */
    public static List<ReportEntry> transform(ReportType type, List<String> rows, Map<String, Integer> header) {
        List<ReportEntry> res = new ArrayList<>();
        WarningView warningView = new WarningView();
        long prev_id = -2;
        Map<String, String> descriptionMap = new HashMap<>();
        for (String row : rows) {
            String[] values = row.split(",#\0#");
            long entryID = getEntryID(header, values, "id", prev_id);
            // если есть описание, добавляем его
            String imei;
            if (!(imei = getOrDefault(values, header, "imei", "0")).equals("0") && !descriptionMap.isEmpty()) {
                row += ",#\0#" + descriptionMap.getOrDefault(imei, getDeviceNotNull(imei).getDescription());
                header.put("description", values.length);
                values = row.split(",#\0#");
            }
            switch (type) {
                case CONNECTIONS_TYPE: {
                    long conndate = parseLong(getOrDefault(values, header, "conndate", "0"));
                    long disdate = parseLong(getOrDefault(values, header, "disdate", "0"));
                    // A row without a connect time is skipped.
                    if (conndate == 0) // записи без времени подключения пропускаем
                        continue;
                    if (disdate < conndate) { // время отсоединения неизвестно
                        // An open session, one with no disconnect date, in the last row is shown
                        // as lasting until the current server time. Any other unknown disconnect
                        // is set equal to the connect date, giving a zero duration.
                        if (disdate == 0 && row.equals(rows.get(rows.size() - 1))) { // если это последняя запись
                            disdate = serverSettings.currentServerTimeMillis();
                        } else { // время отсоединения неизвестно
                            disdate = conndate;
                        }
                    }
                    // The fixed disconnect date is written back into the row, because
                    // `transformEntry` reads it from there.
                    values[header.get("disdate")] = Long.toString(disdate);
                    break;
                }
                case WARNS_TYPE:
                case ALL_WARNS_TYPE: {
                    CommandType commandId = CommandType.of(parseInt(getOrDefault(values, header, "command_id", "0")));
                    String sans = getOrDefault(values, header, "answer", "");
                    byte[] answer = sans.getBytes(Charset.forName("Cp1251"));
                    if (commandId == CommandType.GETGPIOID) {
                        // A GPIO state answer is expanded into one GPIO-change row per descriptor,
                        // each marked as `GPIOCHANGEID`, so that all warning rows are read in the
                        // same way.
                        values[header.get("command_id")] = String.valueOf(CommandType.GPIOCHANGEID.getCommandId());
                        answer = parseRadix16(sans, answer);
                        byte gpio = 1;
                        for (int i = 0; i < answer.length; gpio++) {
                            byte state = 2;
                            // Bit 7 set with bit 6 clear and value kind 0 marks a digital input,
                            // and then bit 1 is its level. Any other GPIO keeps state 2 and skips
                            // 0, 2 or 4 following bytes in the same way getIOVal reads them; an
                            // absent one (bit 7 clear) has none.
                            if (((answer[i] >> 6) & 3) == 2 && ((answer[i] >> 2) & 7) == 0) {
                                state = (byte) ((answer[i] & 2) >> 1);
                            } else {
                                // Skips the value bytes as `getIOVal` reads them. Absent GPIOs,
                                // outputs and unknown kinds skip 0 bytes, kinds 1 and 2 skip 2
                                // bytes, and kind 3 skips 4 bytes.
                                i += ((answer[i] >> 7) & 1) == 0 || ((answer[i] >> 6) & 1) == 1 || ((answer[i] >> 2) & 7) > 3 ? 0 :
                                        ((answer[i] >> 2) & 7) == 1 || ((answer[i] >> 2) & 7) == 2 ?
                                                2 : 4;
                            }
                            // Each GPIO gets its own id: the row id plus its number minus one.
                            String id = String.valueOf(entryID + gpio - 1);
                            byte[] ans = new byte[]{gpio, state};
                            // With encapsulation 1.3 or above, the last GPIO row has its GPIO byte
                            // replaced by 15, the special answer shown with labels 450/451. A row
                            // without an "encapsulation" column throws here.
                            if (i >= answer.length - 1
                                    && parseFloat(getOrDefault(values, header, "encapsulation")) >= 1.3f) {
                                ans[0] = 15; // Special GPIOCHANGEID answer
                            }
                            // The same values array is overwritten for each GPIO. This works
                            // because `addEntry` copies the values into a new map right away.
                            values[header.get("id")] = id;
                            values[header.get("answer")] = new String(ans, Charset.forName("Cp1251"));
                            if (warningView.isWarningAction(imei, ans)) {
                                addEntry(type, header, res, values);
                            }
                            i++;
                        }
                    } else if (commandId == CommandType.GPIOCHANGEID) {
                        values[header.get("id")] = String.valueOf(entryID);
                        if (warningView.isWarningAction(imei, answer))
                            addEntry(type, header, res, values);
                    }
                    // Warning rows are added only inside this case. `continue` skips the shared
                    // `addEntry` below, and commands other than the two GPIO ones add nothing.
                    prev_id = entryID;
                    continue;
                }
                case SINGLE_TYPE: {
                    if (header.get("conndate") != null) {
                        // A connection row gives a kind-1 entry keyed by its connect date, added
                        // here. It gives a kind-2 entry keyed by its disconnect date, added by the
                        // shared `addEntry` below, only when the disconnect id is positive.
                        entryID = getEntryID(header, values, "conndate", prev_id);
                        String id = String.valueOf(entryID + 1);
                        values[header.get("id")] = id;
                        addEntry(type, header, res, values);
                        prev_id = entryID;
                        entryID = getEntryID(header, values, "disdate", prev_id);
                        // A disconnect date of 0 gives id 0, and a missing one gives -127, so no
                        // disconnect entry is added for either.
                        if (entryID <= 0) continue;
                        id = String.valueOf(entryID + 2);
                        values[header.get("id")] = id;
                    } else {
                        String id;
                        // Other rows use, in order of preference, the record date (kind 3), the
                        // answer date (kind 4) or the queue time (kind 5). A row with none of
                        // these is skipped.
                        if (header.get("date") != null) {
                            entryID = getEntryID(header, values, "date", prev_id);
                            id = String.valueOf(entryID + 3);
                        } else if (header.get("ans_date") != null
                                && getOrDefault(values, header, "ans_date", null) != null) {
                            entryID = getEntryID(header, values, "ans_date", prev_id);
                            id = String.valueOf(entryID + 4);
                        } else if (header.get("ans_date") != null
                                && getOrDefault(values, header, "queued", null) != null) {
                            entryID = getEntryID(header, values, "queued", prev_id);
                            id = String.valueOf(entryID + 5);
                        } else continue;
                        values[header.get("id")] = id;
                    }
                }
            }
            addEntry(type, header, res, values);
            prev_id = entryID;
        }
        switch (type) {
            case CONNECTIONS_TYPE: {
                // Adds the totals row after all connection rows.
                res.addAll(resultEntries(type, res));
            }
        }

        return res;
    }

    /**
     * Multiplies the key value by 127, which leaves room for the kind offsets 1 to 5 that
     * `transform` adds. A value equal to the previous id is moved up by another 127. For example,
     * two rows at 1000 get 127000 and 127127. Only the immediately preceding id is compared, and a
     * missing key gives -127.
     */
    private static long getEntryID(Map<String, Integer> header, String[] values, String key, long prev_id) {
        long entryID = 127 * parseLong(getOrDefault(values, header, key, "-1"));
        entryID += (entryID == prev_id ? 127 : 0);
        return entryID;
    }

    /**
     * Adds one entry. Its id is the "id" column, or the imei when that is missing. Its columns
     * come from `transformEntry`, fed with every header column that has a value in this row.
     */
    private static void addEntry(ReportType type, Map<String, Integer> header, List<ReportEntry> res, String[] values) {
        String imei = getOrDefault(values, header, "imei", "");
        res.add(new ReportEntry(
                getOrDefault(values, header, "id", imei),
                imei,
                transformEntry(type, header.keySet().stream()
                        .map(k -> new Pair<>(k, getOrDefault(values, header, k, null)))
                        .filter(p -> p.getValue() != null)
                        .collect(Collectors.toMap(Pair::getKey, Pair::getValue)))));
    }

    /**
     * Adds a totals row for connection reports. Every other type, and an empty input, gives an
     * empty list.
     */
    public static List<ReportEntry> resultEntries(ReportType type, List<ReportEntry> entries) {
        if (entries == null || entries.isEmpty())
            return List.of();
        List<ReportEntry> reportEntries = new ArrayList<>();
        switch (type) {
            case CONNECTIONS_TYPE: {
                Map<String, String> m = entries.stream().reduce
                        (new HashMap<>(Map.of("trfin", 0L, "trfout", 0L, "traffic", 0L, "duration", 0L)),
                                (a, b) -> {
                                    // Appending '0' and dividing by 10 returns the same number,
                                    // while an empty cell becomes "0". For example, "512" gives
                                    // 512 and "" gives 0.
                                    a.merge("trfin", parseLong(b.getElement(5).toString() + '0') / 10, Long::sum);
                                    a.merge("trfout", parseLong(b.getElement(6).toString() + '0') / 10, Long::sum);
                                    a.merge("traffic", parseLong(b.getElement(7).toString() + '0') / 10, Long::sum);
                                    // Durations such as "01:02:03" are split on ':' and copied
                                    // right-aligned into hours, minutes and seconds, so "05:30"
                                    // becomes {0, 5, 30}. They are summed in seconds: 3723 for the
                                    // first example.
                                    Integer[] array = Arrays.stream(b.getElement(4).toString()
                                                    .split(":"))
                                            .map(Integer::parseInt)
                                            .toArray(Integer[]::new);
                                    Integer[] res = {0, 0, 0};
                                    arraycopy(array, 0, res, 3 - array.length, array.length);
                                    a.merge("duration",
                                            (res[0] * 60L + res[1]) * 60 + res[2], Long::sum);
                                    return a;
                                },
                                (a, b) -> {
                                    b.forEach((key, value) -> a.merge(key, value, Long::sum));
                                    return a;
                                })
                        .entrySet().stream()
                        .map(e -> new Pair<>(e.getKey(), String.valueOf(e.getValue())))
                        .collect(Collectors.toUnmodifiableMap(Pair::getKey, Pair::getValue));
                // The totals row takes the largest possible id, shows label 388 in its first
                // column and leaves the description columns empty. The summed seconds are turned
                // back into milliseconds for `formatTimeLength`.
                reportEntries.add(new ReportEntry(
                        String.valueOf(Long.MAX_VALUE),
                        "", // imei
                        List.of(language[388], "", "", "",
                                formatTimeLength(parseLong(m.get("duration")) * 1000),
                                m.get("trfin"), m.get("trfout"), m.get("traffic"))));
            }
        }
        return reportEntries;
    }
}

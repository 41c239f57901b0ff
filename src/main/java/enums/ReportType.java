package enums;

/**
 * Kinds of report. The three types after CALL_TYPE follow the command ids of the SMS, firmware
 * and settings commands (DBHelper.GetRemoteReport asks for 22 + distance from CALL_TYPE).
 */
public enum ReportType {
	SINGLE_TYPE, CONNECTIONS_TYPE, ALL_CONNECTIONS_TYPE, DEVICES_TYPE, ALL_COMMANDS_TYPE, MIXED_COMMANDS_TYPE,
	ALL_WARNS_TYPE, WARNS_TYPE, SETTINGS_TYPE, STATE_TYPE, GPIO_TYPE, GPIO_STATE, READ_SETTINGS_TYPE, RAW_SMS_TYPE,
	CALL_TYPE, SMS_TYPE, FRM_TYPE, SET_TYPE
}

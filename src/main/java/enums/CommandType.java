package enums;

import java.util.Arrays;

/**
 * Commands a device can be sent, with the id stored in commands.command_id and commands_list.id.
 */
public enum CommandType {
	CUSTOM(0), CSQID(1), TEMPID(2), ICCID(3), PHNUMID(4), LBSID(5), GETGPIOID(6), SETGPIOID(7), GPIOCHANGEID(8),
	GETCOMID(9), SETDCDID(10), SETDSRID(11), SETCTSID(12), SETRIID(13), DELCOUNTERID(14), ADCPERIODVOLTID(15),
	ADCPERIODCURID(16), ADCCHANGEVOLTID(17), ADCCHANGECURID(18), USSDID(19), IPRID(20), SIMID(21),
	CALLID(22), SMSID(23), FRMID(24), SETID(25), WAITID(26);

	private final int commandId;

	CommandType(int commandId) {
		this.commandId = commandId;
	}

	public int getCommandId() {
		return commandId;
	}

	/**
	 * An unknown id gives CUSTOM, never null.
	 */
	public static CommandType of(int commandId) {
		return Arrays.stream(values()).filter(t -> t.commandId == commandId).findFirst().orElse(CUSTOM);
	}
}

/*
 * ServiceMessage is a serializable envelope of a message type, an int key and a byte payload,
 * exchanged with the server through Sender and Transfer. The static factories build each payload
 * by joining fields with separators such as "@@@", ";", "!" and ",%\0%". Depending on the factory,
 * the text is encoded with the platform default charset, UTF-8 or CP1251. serialize writes the
 * object with Java serialization and then Base64-encodes it; deserialize reverses this behind a
 * class filter. It also turns the literal reply VERSIONERROR into a VERSION_ERROR message. The key
 * stays -1 unless a constructor or setKey gives one, and Sender overwrites it with its own query
 * id before sending.
 */
package service;

import static enums.ServiceMessageType.*;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

public class ServiceMessage implements Serializable {
	private final ServiceMessageType type;
	/**
	 * -1 marks a key that was never set; the two-argument constructor leaves it at this value.
	 */
	private int key = -1;
	private final byte[] data;

	/**
	 * Compared byte for byte with a raw reply in deserialize, before any Base64 decoding; encoded
	 * with the platform default charset.
	 */
	private static final byte[] VERSIONERROR = "VERSIONERROR".getBytes();
	private static final long serialVersionUID = 7900498409291560597L;

	@Override
	public String toString() {
		return "ServiceMessage{" +
				"type=" + type +
				", key=" + key +
				", data=" + Arrays.toString(data) +
				'}';
	}

	public ServiceMessage(ServiceMessageType type, int key, byte[] data) {
		this.type = type;
		this.key = key;
		this.data = data;
	}

	public ServiceMessage(ServiceMessageType type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	public static ServiceMessage keepAlive() {
		return new ServiceMessage(KEEPALIVE,null);
	}

	public static ServiceMessage dataMessage(byte[] arr) {
		return new ServiceMessage(DATA,arr);
	}

	public static ServiceMessage dataMessage(String mes) {
		return dataMessage(mes.getBytes());
	}

	public static ServiceMessage getUpdateDeviceAddress(String imei) {
		return new ServiceMessage(UPDATEDEVICEADDRESS, imei.getBytes());
	}

	/**
	 * Example: [["111","a"],["222","b"]] gives "111,a!222,b", with the trailing "!" cut off; an
	 * empty list gives an empty payload. Each array needs at least two elements, or indexing
	 * throws.
	 */
	public static ServiceMessage getGetDevSettings(List<String[]> imPass) {
		String data = "";
		for (String[] imP: imPass) {
			data = data.concat(imP[0]).concat(",").concat(imP[1]).concat("!");
		}
		if (data.length() > 0)
			data = data.substring(0, data.length() - 1);
		return new ServiceMessage(GETDEVSETTINGS, data.getBytes(StandardCharsets.UTF_8));
	}

	public static ServiceMessage getServerSettings() {
		return new ServiceMessage(SERVERTYPE, null);
	}

	public static ServiceMessage getGetAvailComs() {
		return new ServiceMessage(GETAVAILCOMS, null);
	}

	public static ServiceMessage getCsqTask() {
		return new ServiceMessage(CSQUPDATETASK, null);
	}

	public static ServiceMessage getSendCommand() {
		return new ServiceMessage(SENDCOMMANDS, null);
	}

	public static ServiceMessage getRawSmsReport() {
		return new ServiceMessage(RAWSMSREPORT, null);
	}

	public static ServiceMessage getGetProgressMessage() {
		return new ServiceMessage(GETSMSPROGRESS, null);
	}

	public static ServiceMessage getGetDelSet() {
		return new ServiceMessage(GETDELSET, null);
	}

	/**
	 * Every entry is followed by ";", the last one too, so ["a","b"] becomes "a;b;"; an empty list
	 * gives an empty array, not null.
	 */
	public static ServiceMessage getSetDelSet(LinkedList<String> set) {
		StringBuilder text = new StringBuilder();
		for (String s : set) {
			text.append(s).append(";");
		}
		return new ServiceMessage(SETDELSET, text.toString().getBytes());
	}

	public static ServiceMessage getGetWarnSet() {
		return new ServiceMessage(GETWARSET, null);
	}

	public static ServiceMessage getMonitorSetMes(LinkedList<String> set) {
		StringBuilder text = new StringBuilder();
		for (String s : set) {
			text.append(s).append(";");
		}
		return new ServiceMessage(SETWARSET, text.toString().getBytes());
	}

	/**
	 * The body is the CP1251 header followed by the raw firmware bytes. CP1251 encodes each char
	 * as one byte, so the header's char count equals its encoded length and sizes the copy.
	 */
	public static ServiceMessage getFirmwareUpdate(String[] imeis, String[] servicePass, byte[] firmware, String filePath) {
		StringBuilder start = buildImeiPassString(imeis, servicePass, filePath);
		byte[] body = new byte[start.length() + firmware.length];
		System.arraycopy(start.toString().getBytes(Charset.forName("CP1251")), 0, body, 0, start.length());
		System.arraycopy(firmware, 0, body, start.length(), firmware.length);
		return new ServiceMessage(FIRMWAREUPDATE, body);
	}

	/**
	 * Layout: descr, then "@@@", then each imei followed by ";".
	 */
	public static ServiceMessage getCallDevices(List<String> imeis, String descr) {
		StringBuilder body = new StringBuilder(descr);
		body.append("@@@");
		for (String imei: imeis) {
			body.append(imei).append(";");
		}
		return new ServiceMessage(CALLDEVICES, body.toString().getBytes(Charset.forName("CP1251")));
	}

	public static ServiceMessage getAuthorization(String name, String password) {
		String body = name + "@@@" + password;
		return new ServiceMessage(AUTHORIZATION, body.getBytes());
	}

	public static ServiceMessage getFtpAuthorization(long key, String name, String password) {
		String body = Long.toHexString(key) + "@@@" + name + "@@@" + password;
		return new ServiceMessage(FTP_AUTHORIZATION, body.getBytes());
	}

	public static ServiceMessage getFtp() {
		return new ServiceMessage(FTP, null);
	}

	/**
	 * Same layout as the firmware message, with "1@@@" or "0@@@" added after the header for the
	 * tc65 flag.
	 */
	public static ServiceMessage getRemoteSettings(String[] imeis, byte[] file, boolean tc65, String[] pass, String filePath) {
		StringBuilder start = buildImeiPassString(imeis, pass, filePath);
		start.append(tc65 ? "1" : "0").append("@@@");
		byte[] body = new byte[start.length() + file.length];
		System.arraycopy(start.toString().getBytes(Charset.forName("CP1251")), 0, body, 0, start.length());
		System.arraycopy(file, 0, body, start.length(), file.length);
		return new ServiceMessage(REMOTESETTINGS, body);
	}

	private static StringBuilder buildImeiPassString(String[] imeis, String[] pass, String filePath) {
		StringBuilder start = new StringBuilder();
		for (int i = 0; i < imeis.length; i++) {
			start.append(imeis[i]).append("=").append(pass[i]).append(";");
		}
		start.append("@@@");
		start.append(filePath);
		start.append("@@@");
		return start;
	}

	public static ServiceMessage getSMSDevices(List<String> numbers, String sms, String name, boolean raw) {
		StringBuilder body = new StringBuilder(name + "@@@" + (raw ? "row" : "none") + "@@@" + sms + "^^^");
		for (String number : numbers) {
			body.append(number).append(",%\0%");
		}
		body = new StringBuilder(body.substring(0, body.length() - 4));
		return new ServiceMessage(SMSDEVICES, body.length(), body.toString().getBytes());
	}

	public static ServiceMessage getNewList() {
		return new ServiceMessage(NEW, 0, null);
	}

	public static ServiceMessage getDeviceRejected(String imei) {
		// The key holds the imei's char count.
		return new ServiceMessage(REJECTNEW, imei.length(), imei.getBytes());
	}

	@SuppressWarnings("resource")
	public byte[] serialize() throws IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(this);
			oos.flush();
			return Base64.getEncoder().encode(baos.toByteArray());
		}
	}

	@SuppressWarnings("resource")
	public static ServiceMessage deserialize(byte[] src) throws IOException {
		// Checked before decoding, because these bytes are not a serialized message.
		if (Arrays.equals(src, VERSIONERROR))
			return new ServiceMessage(VERSION_ERROR, 0, null);
		try (ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(src));
			 ObjectInputStream ois = new ObjectInputStream(bais)) {
			// The filter is set before readObject, so it applies to every class in the stream.
			ois.setObjectInputFilter(ServiceMessage::checkSerialClass);
			return (ServiceMessage) ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Only the message class, byte arrays, Enum and the type enum or its subclasses pass the
	 * filter. A call with no class returns UNDECIDED, which leaves the decision to the stream's
	 * defaults. Any other class is rejected, and readObject then fails with an
	 * InvalidClassException.
	 */
	private static ObjectInputFilter.Status checkSerialClass(ObjectInputFilter.FilterInfo info) {
		Class<?> c = info.serialClass();
		if (c == null)
			return ObjectInputFilter.Status.UNDECIDED;
		if (c == ServiceMessage.class || c == byte[].class || c == Enum.class
				|| ServiceMessageType.class.isAssignableFrom(c))
			return ObjectInputFilter.Status.ALLOWED;
		return ObjectInputFilter.Status.REJECTED;
	}

	/**
	 * Uses the same key as the waiting query, so the reply lands under the caller's id.
	 */
	public static ServiceMessage retry(int key) {
		return new ServiceMessage(RETRY, key, null);
	}

	public static ServiceMessage close() {
		return new ServiceMessage(CLOSECONNECTION, 0, null);
	}

	public byte[] getData() {
		return data;
	}

	public ServiceMessageType getType() {
		return type;
	}

	public int getKey() {
		return key;
	}

	/**
	 * Sender calls this before every send.
	 */
	public void setKey(int key) {
		this.key = key;
	}
}

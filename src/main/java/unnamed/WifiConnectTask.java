/*
 * Connects a device to a home Wi-Fi network. It reads the network settings from the Bundle, builds
 * a key from the device's meta information and encrypts the password with it. It then sends the
 * connect action, polls the network status and closes setup. Each step signals failure by setting
 * errorCode and throwing IllegalArgumentException, which run turns into a failed REQUEST_CONNECT
 * reply carrying that code. connectState moves from IN_PROGRESS to SUCCESS or FAIL when the reply
 * is sent, and getConnectionState reports it on request.
 */
package unnamed;

import android.os.Bundle;
import android.util.Base64;

import com.milator.R;
import com.milator.services.device.command.MessageType;
import com.milator.utils.ProcessState;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import ru.elrivik.upnpstack.upnp.Action;
import ru.elrivik.upnpstack.upnp.Device;

/**
 * Задача по подключению устройства к домашней сети.
 *
 */
public class WifiConnectTask extends DeviceTask {

	private final DeviceResponseHandler sender;

	private final Bundle args;

	private ProcessState connectState;

	/**
	 * Message id of the step that failed; it is set before each throw so the reply can carry it.
	 */
	private int errorCode;

	private String ssid;

	private String password;

	private String authType;

	private String encrypt;

	private int channel;

	public WifiConnectTask(final Device device, final Bundle args, final DeviceResponseHandler sender) {
		super(device);
		this.args = args;
		this.sender = sender;

		connectState = ProcessState.IN_PROGRESS;
	}

	private String encryptPassword(final String info) {
		final StringBuffer buffer = new StringBuffer();
		String encoded = null;
		try {
			final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBBXbfwTD6Rje310AlgZRV-GBJ-NjyfUAK");
			final byte[] salt = new byte[8];
			// The salt and IV come from the bytes of the key string's first 8 and 16 characters,
			// so the string needs at least 16 characters; shorter input ends in the catch with a
			// null result.
			System.arraycopy(info.substring(0, 8).getBytes(), 0, salt, 0, 8);
			final PBEKeySpec keyspec = new PBEKeySpec(info.toCharArray(), salt, 1, 128);
			final SecretKey skey = factory.generateSecret(keyspec);
			final SecretKeySpec skeyspec = new SecretKeySpec(skey.getEncoded(), "AES");
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			final byte[] aesinitiv = new byte[16];
			System.arraycopy(info.substring(0, 16).getBytes(), 0, aesinitiv, 0, 16);
			cipher.init(Cipher.ENCRYPT_MODE, skeyspec, new IvParameterSpec(aesinitiv));
			buffer.append(Base64.encodeToString(cipher.doFinal(password.getBytes()), Base64.DEFAULT));
			// Appends the Base64 text's length in hex, then the password's character count as two
			// hex digits when below 256. For example, a 9-character password gives 16 cipher
			// bytes, which become 24 Base64 characters plus DEFAULT's trailing line break. The
			// suffix is therefore "19" then "09".
			buffer.append(Integer.toHexString(buffer.length()));
			if (password.length() <= 15) {
				buffer.append('0');
			}
			buffer.append(Integer.toHexString(password.length()));
			encoded = buffer.toString();
		} catch (Exception e) {
		}
		// Any failure yields null, which is then passed on as the password argument.
		return encoded;
	}

	private void sendConnectResult(final boolean result) {
		final DeviceMessage message = new DeviceMessage(MessageType.REQUEST_CONNECT);
		message.setResult(result);
		if (result) {
			connectState = ProcessState.SUCCESS;
		} else {
			connectState = ProcessState.FAIL;
			message.setOperationMessage(errorCode);
		}
		sender.send(message);
	}

	private void connectNetwork(final String metainfo) {
		final Action action = getAction("urn:Belkin:serviceId:WiFiSetup1", "ConnectHomeNetwork");
		action.setArgumentValue("ssid", ssid);
		action.setArgumentValue("auth", authType);
		action.setArgumentValue("password", metainfo);
		action.setArgumentValue("encrypt", encrypt);
		action.setArgumentValue("channel", channel);
		if (!action.postControlAction()) {
			errorCode = R.string.error_connect_sending;
			throw new IllegalArgumentException();
		}
	}

	private void readArguments() {
		ssid = args.getString("key_ssid");
		password = args.getString("key_password");
		authType = args.getString("key_auth_type");
		encrypt = args.getString("key_encrypt");
		channel = args.getInt("key_channel");
		// channel is not checked; Bundle.getInt gives 0 when the key is missing.
		if (ssid == null || password == null || authType == null || encrypt == null) {
			errorCode = R.string.error_connect_arguments;
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Собирает из метаинформации устройства ключ для шифрования пароля.
	 * 
	 * @return Строка с ключом.
	 */
	private String fetchMetaInfo() {
		final Action action = getAction("urn:Belkin:serviceId:metainfo1", "GetMetaInfo");
		final SoapRequest request = new SoapRequest();
		request.prepare(action, action.getInputArgumentList());
		final SoapResponse response = request.send();
		if (!response.isSuccessful()) {
			errorCode = R.string.error_getting_metadata;
			throw new IllegalArgumentException();
		}
		final String metainfo = response.getBodyNode().getNode(0).getNode("MetaInfo").getValue();
		// Needs at least two "|"-separated parts and a first part of six or more characters.
		final String infopart1 = metainfo.split("\\|")[0];
		final String infopart2 = metainfo.split("\\|")[1];
		// Inserts the second part after the sixth character of the first, e.g. "ABCDEFGHIJ" and
		// "XYZ" give "ABCDEFXYZGHIJ".
		return infopart1.substring(0, 6) + infopart2 + infopart1.substring(6);
	}

	private void checkConnection() {
		final String state = pollNetworkStatus();
		// Status "1" or "3" counts as connected; setup is closed before success is reported, and a
		// close failure reaches run's catch.
		if ("1".equals(state) || "3".equals(state)) {
			closeSetup();
			sendConnectResult(true);
		} else {
			errorCode = R.string.error_connect_fail_status;
			sendConnectResult(false);
		}
	}

	/**
	 * Проверяет состояние подключения к сети.
	 * 
	 * @return Строка со статусом подключения.
	 */
	private String pollNetworkStatus() {
		int errcount = 0;
		final Action action = getAction("urn:Belkin:serviceId:WiFiSetup1", "GetNetworkStatus");
		String state = null;
		// Polling continues while the last poll failed or the status is "0", and stops on the
		// first successful poll with any other status.
		do {
			try {
				// Each poll is preceded by a 3-second wait.
				Thread.sleep(3000);
			} catch (InterruptedException ignored) {}
			if (!action.postControlAction()) {
				// Three failed polls in a row abort; any successful poll resets the count.
				if (++errcount >= 3) {
					errorCode = R.string.error_connect_check_state;
					throw new IllegalArgumentException();
				}
			} else {
				state = action.getArgumentValue("NetworkStatus");
				errcount = 0;
			}
		} while (errcount > 0 || "0".equals(state));
		return state;
	}

	/**
	 * Завершает текущую настройку устройства.
	 */
	private void closeSetup() {
		if (!getAction("urn:Belkin:serviceId:WiFiSetup1", "CloseSetup").postControlAction()) {
			errorCode = R.string.error_close_setup;
			throw new IllegalArgumentException();
		}
	}

	public DeviceMessage getConnectionState() {
		final DeviceMessage message = new DeviceMessage(MessageType.REQUEST_CONNECT_STATE);
		message.setResult(true);
		message.putString("key_connection_state", connectState.name());
		if (connectState == ProcessState.FAIL) {
			message.setOperationMessage(errorCode);
		}
		return message;
	}

	@Override
	public void run() {
		try {
			readArguments();
			// Order matters: the key from fetchMetaInfo feeds encryptPassword, whose result
			// becomes the password argument of the connect action.
			connectNetwork(encryptPassword(fetchMetaInfo()));
			checkConnection();
		} catch (IllegalArgumentException exception) {
			sendConnectResult(false);
		}
	}
}

package httpConnect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import common.CommonUtil;
import common.ParamStore;

/**
 * Sends the MIDlet's requests to the first of its chat servers that is in
 * use and still available, moving on to the next one on failure.
 *
 * Wire format: each request is an HTTP POST to the server's address whose
 * body is written with DataOutputStream:
 *   int kind   2 client info, 11 page, 22 server list, 23 language list,
 *              24 dictionary, 50 registration code
 *   UTF user   the user number kept as "_user", "0" when there is none
 *   UTF text   client info "version|language id|edition|extra|unregistered (1 or 0)",
 *              page "event|text", dictionary the language id, registration the code
 *   int n      then n bytes of binary payload (n is 0 when there is none)
 * The reply (HTTP 200) holds:
 *   int result 0 when done, else the number of the string that tells the error
 *   UTF text   the user number, a script, "url|url", "id=name|id=name",
 *              a dictionary "index=text|...", or the error's detail
 *   then any remaining bytes: a binary payload (image, sound); the whole reply
 *   is handed on as payload and CommonUtil.range finds the data in it.
 */
public final class HttpClient {

	/** ScreenHost commands: show a progress line with the given text */
	public static final int progressItem = -241;
	public static final int dataProgressItem = -242;

	/** false for a server that failed since the list was set */
	public boolean[] serverAvailable = new boolean[0];

	/** binary data sent with the next request, then the binary data of its reply */
	public Object payload;

	/** seconds that the progress line counts down */
	public int timeout;

	private ParamStore paramStore;
	private MIDlet midlet;
	private int attempts;
	private String[] strings;
	private int editionTime;

	private String[] urls = new String[0];
	private String[] useStates = new String[0];

	public HttpClient(ParamStore paramStore, MIDlet midlet, int attempts, String[] strings, int timeout,
			int editionTime) {
		this.paramStore = paramStore;
		this.midlet = midlet;
		this.attempts = attempts;
		this.strings = strings;
		this.timeout = timeout;
		this.editionTime = editionTime;
	}

	/** Takes the server addresses and their use states (1 in use), each list separated by '|' */
	public void setServers(String urlList, String useStateList) {
		urls = CommonUtil.split(urlList, '|');
		useStates = CommonUtil.split(useStateList, '|');
		// Every server counts as available again each time the lists are set.
		serverAvailable = new boolean[urls.length];
		for (int i = 0; i < urls.length; i++) {
			serverAvailable[i] = true;
		}
	}

	/** Takes the lists and keeps them in the saved settings */
	public void save(String urlList, String useStateList) {
		setServers(urlList, useStateList);
		paramStore.put("_http", urlList);
		paramStore.put("_httpUse", useStateList);
		paramStore.save();
	}

	/**
	 * Sends the buffer's text as a request of the given kind; the buffer then
	 * holds the reply. Returns 100 + kind when done, else the number of the
	 * string that tells the error.
	 */
	public int request(int kind, StringBuffer buffer) {
		String text = buffer.toString();
		buffer.setLength(0); // the buffer keeps no more than a failure's detail
		int result = 63; // no server to try
		for (int i = 0; i < urls.length; i++) {
			// A server with no use state counts as in use; any state other than "1" skips it.
			boolean inUse = i >= useStates.length || useStates[i].equals("1");
			// With attempts at 0 or less, nothing is sent: every server in use is marked
			// unavailable and 63 is returned.
			for (int attempt = 0; attempt < attempts && inUse && serverAvailable[i]; attempt++) {
				result = post(urls[i], kind, text, buffer);
				// Retried, then the next server is tried: 26 no connection, 27 failed while
				// writing, 28 failed while reading, 29 reply too short, 62 other I/O failure, 64
				// status not 200. Anything else is returned at once.
				if (result != 26 && result != 62 && result != 64 && (result < 27 || result > 29)) {
					// done, refused by the phone, or answered by the server
					return result;
				}
			}
			// A server that used up its attempts is skipped by later requests until setServers
			// runs again.
			if (inUse) {
				serverAvailable[i] = false;
			}
		}
		return result;
	}

	private int post(String url, int kind, String text, StringBuffer buffer) {
		HttpConnection connection = null;
		DataOutputStream out = null;
		InputStream in = null;
		// failure records the stage reached, so a plain IOException reports 62 while connecting or
		// waiting for the status, 27 while writing and 28 while reading.
		int failure = 62;
		buffer.setLength(0);
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			out = connection.openDataOutputStream();
			failure = 27;
			// Only a byte[] payload is sent; anything else goes out as no payload (n = 0).
			byte[] data = payload instanceof byte[] ? (byte[]) payload : null;
			out.writeInt(kind);
			out.writeUTF(paramStore.get("_user", "0"));
			out.writeUTF(text);
			out.writeInt(data == null ? 0 : data.length);
			if (data != null) {
				out.write(data);
			}
			// The body must be closed before getResponseCode; out is then set to null so finally
			// does not close it again.
			out.close();
			out = null;
			failure = 62;
			int status = connection.getResponseCode();
			if (status != HttpConnection.HTTP_OK) {
				// The status number becomes the detail that showError puts after the error text.
				buffer.append(status);
				return 64;
			}
			failure = 28;
			in = connection.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int count;
			// Reads to the end of the stream; the whole body is held in memory.
			while ((count = in.read(chunk)) > 0) {
				bytes.write(chunk, 0, count);
			}
			byte[] reply = bytes.toByteArray();
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(reply));
			int result = reader.readInt();
			buffer.append(reader.readUTF());
			// The whole reply is kept, not just its binary part, and CommonUtil.range finds the
			// offset. When nothing follows the text, payload is cleared, so the payload sent with
			// this request is not left behind.
			payload = CommonUtil.range(reply)[1] > 0 ? reply : null;
			// Example: client info (kind 2) done gives 102.
			return result == 0 ? 100 + kind : result;
		} catch (ConnectionNotFoundException e) {
			failure = 26;
		} catch (SecurityException e) {
			failure = 25;
		} catch (IllegalArgumentException e) {
			failure = 65;
		} catch (EOFException e) {
			failure = 29;
		} catch (IOException e) {
			// The exception's message becomes the detail; the code stays the one for the stage
			// reached.
			buffer.append(e.getMessage() == null ? "" : e.getMessage());
		} catch (Exception e) {
			failure = 30;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// the connection is closed all the same
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// the connection is closed all the same
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				// the result stands as it is
			}
		}
		return failure;
	}

	/**
	 * Sends the client's version and language, and keeps the user number
	 * that the server gives as "_user". Returns 102 when done.
	 */
	public int sendClientInfo(String extra, String version, StringBuffer buffer, String languageId, boolean unregistered) {
		buffer.setLength(0);
		// Example layout: "version|languageId|editionTime|extra|1" for an unregistered client.
		buffer.append(version).append('|').append(languageId).append('|').append(editionTime).append('|')
				.append(extra).append('|').append(unregistered ? 1 : 0);
		int result = request(2, buffer);
		if (result == 102) {
			// After a successful request the buffer holds the reply's text, which is the user
			// number.
			paramStore.put("_user", buffer.toString());
		}
		return result;
	}

	/**
	 * Shows the error's text over the current screen; timeout in
	 * milliseconds, 0 until dismissed; warning 1 for a warning, 0 an error.
	 */
	public void showError(int code, StringBuffer detail, int timeout, int warning) {
		Display display = Display.getDisplay(midlet);
		// code must be a valid index into strings; a null entry leaves only the detail, and trim
		// drops the leading space.
		String text = (strings[code] == null ? "" : strings[code]) + " " + detail.toString();
		Alert alert = new Alert(strings[14], text.trim(), null, warning == 0 ? AlertType.ERROR : AlertType.WARNING);
		// timeout is in milliseconds here, not the seconds of the field of the same name.
		alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
		Displayable current = display.getCurrent();
		if (current instanceof Alert) {
			// Display.setCurrent(Alert, Displayable) throws IllegalArgumentException when the next
			// screen is an Alert, so the new alert is shown on its own here.
			display.setCurrent(alert); // an error that is already shown goes back behind it
		} else {
			display.setCurrent(alert, current);
		}
	}
}

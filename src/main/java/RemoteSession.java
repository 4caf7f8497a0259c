import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

/** Holds the session of TopUpMidlet: its texts, its own record, the record store access and the HTTP requests. */
public class RemoteSession
{
	/** The codes of the languages that the language form offers, in its order. */
	public static String[] languageCodes = { "en", "de", "fr", "es", "it" };

	/** The HTTP status of the last failed request, or -1 when the connection failed. */
	public static int lastError = 0;

	/** The bytes received and sent in this run and in all runs. */
	public static long currentBytesIn = 0L, currentBytesOut = 0L, totalBytesIn = 0L, totalBytesOut = 0L;

	/** The key shared with the gateway for encrypted fields. */
	public String secretKey = "TopUp-Gateway-Key";

	/** The codes of the languages whose texts ship with the application. */
	public String[] languages;

	/** The index of the current language in languages. */
	public int languageIndex = 0;

	/** Set once the application has started. */
	public boolean ready = false;

	/** The screen shown while the application is starting. */
	public Displayable waitScreen;

	/** The application that owns this session. */
	private TopUpMidlet midlet;

	/** The texts of the current language. */
	private String[] texts;

	public RemoteSession(TopUpMidlet midlet)
	{
		this.midlet = midlet;
		String gatewayUrl = midlet.getAppProperty("Gateway-URL");
		if (gatewayUrl != null)
		{
			TopUpMidlet.serverUrl = gatewayUrl;
		}
		Vector found = new Vector();
		for (int i = 0; i < languageCodes.length; ++i)
		{
			// Only languages whose text file exists as a resource are offered; the stream is
			// opened just to test that and is closed at once.
			InputStream in = getClass().getResourceAsStream("/" + languageCodes[i] + ".txt");
			if (in != null)
			{
				found.addElement(languageCodes[i]);
				try
				{
					in.close();
				}
				catch (Exception exc) {}
			}
		}
		languages = new String[found.size()];
		found.copyInto(languages);
		String language = System.getProperty("microedition.locale");
		// The record holds the language code, then the total bytes in and out, in the order
		// saveSettings writes them. A record cut short keeps whatever fields were read before the
		// failure.
		byte[] data = readRecord("cell_cabar", 1);
		if (data != null)
		{
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
			try
			{
				language = dataIn.readUTF();
				totalBytesIn = dataIn.readLong();
				totalBytesOut = dataIn.readLong();
			}
			catch (Exception exc) {}
		}
		// Counts down without stopping at a match, so when several codes match the locale the
		// lowest index wins. With no match, or no locale, the index stays 0. For example "DE-de"
		// is lowercased and matches "de".
		for (int i = languages.length; i-- > 0; )
		{
			if (language != null && language.toLowerCase().startsWith(languages[i]))
			{
				languageIndex = i;
			}
		}
		reloadTexts();
		// The texts must be loaded before the wait screen is built from them.
		Form form = new Form(getText(144));
		form.append(getText(17));
		waitScreen = form;
	}

	/** Mark the session as ready and open the main menu. */
	public void startup()
	{
		ready = true;
		midlet.openMainMenu();
	}

	/** Return the text with the given index in the current language. */
	public String getText(int index)
	{
		return texts[index];
	}

	/** Choose the language and keep the choice. */
	public void setLanguage(int index)
	{
		languageIndex = index;
		saveSettings();
	}

	/** Load the texts of the current language: one a line, a line break inside a text written as \n. */
	public void reloadTexts()
	{
		Vector lines = new Vector();
		try
		{
			// If the file or the language is missing, the exception is swallowed and texts ends up
			// empty, so every getText call fails.
			InputStream in = getClass().getResourceAsStream("/" + languages[languageIndex] + ".txt");
			String content = new String(readAll(in), "UTF-8");
			in.close();
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < content.length(); ++i)
			{
				char c = content.charAt(i);
				if (c == '\n')
				{
					lines.addElement(line.toString());
					line.setLength(0);
				}
				else if (c == '\\' && i + 1 < content.length() && content.charAt(i + 1) == 'n')
				{
					line.append('\n');
					++i;
				}
				else if (c != '\r')
				{
					line.append(c);
				}
			}
			// The last line is added even when empty, so a file ending in a line break gets one
			// extra empty text at the end.
			lines.addElement(line.toString());
		}
		catch (Exception exc) {}
		texts = new String[lines.size()];
		lines.copyInto(texts);
	}

	/** Post the parameters to the URL and return the answer, or null after a failure with lastError set. */
	public byte[] request(String url, StringBuffer params)
	{
		HttpConnection connection = null;
		try
		{
			byte[] body = params.toString().getBytes("UTF-8");
			connection = (HttpConnection)Connector.open(url);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length is the count of UTF-8 bytes, not of characters.
			connection.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream out = connection.openOutputStream();
			out.write(body);
			out.close();
			// Sent bytes are counted before the status is known, so a refused request still adds
			// to the counters.
			currentBytesOut += body.length;
			totalBytesOut += body.length;
			int status = connection.getResponseCode();
			if (status != HttpConnection.HTTP_OK)
			{
				// lastError is only written on failure and is never cleared on success.
				lastError = status;
				return null;
			}
			InputStream in = connection.openInputStream();
			byte[] response = readAll(in);
			in.close();
			currentBytesIn += response.length;
			totalBytesIn += response.length;
			return response;
		}
		catch (Exception exc)
		{
			lastError = -1;
			return null;
		}
		finally
		{
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception exc) {}
			// Runs after success and failure alike, so the total byte counters are stored after
			// every request.
			saveSettings();
		}
	}

	/** Read a stream to its end. */
	private static byte[] readAll(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[512];
		int count;
		// read returns -1 at the end of the stream; the chunk is never empty, so 0 does not occur.
		while ((count = in.read(chunk)) > 0)
		{
			buffer.write(chunk, 0, count);
		}
		return buffer.toByteArray();
	}

	/** Percent-encode the UTF-8 bytes of a form value. */
	public static String urlEncode(String value)
	{
		StringBuffer encoded = new StringBuffer();
		try
		{
			byte[] bytes = value.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; ++i)
			{
				int b = bytes[i] & 0xff;
				// Only the RFC 3986 unreserved characters pass unchanged. Everything else,
				// including the space, becomes %XX in upper-case hex: "a b" gives "a%20b", "+49"
				// gives "%2B49" and "ä" gives "%C3%A4". A null value gives "".
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '~')
				{
					encoded.append((char)b);
				}
				else
				{
					encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
				}
			}
		}
		catch (Exception exc) {}
		return encoded.toString();
	}

	/** Encrypt the bytes with RC4 under the key and return them hex-encoded. */
	public String encrypt(String key, byte[] data)
	{
		// The key must not be empty, or the modulo below throws ArithmeticException.
		byte[] keyBytes = key.getBytes();
		int[] state = new int[256];
		for (int i = 0; i < 256; ++i)
		{
			state[i] = i;
		}
		for (int i = 0, j = 0; i < 256; ++i)
		{
			j = (j + state[i] + (keyBytes[i % keyBytes.length] & 0xff)) & 0xff;
			int swap = state[i];
			state[i] = state[j];
			state[j] = swap;
		}
		StringBuffer hex = new StringBuffer();
		for (int n = 0, i = 0, j = 0; n < data.length; ++n)
		{
			i = (i + 1) & 0xff;
			j = (j + state[i]) & 0xff;
			int swap = state[i];
			state[i] = state[j];
			state[j] = swap;
			int b = (data[n] ^ state[(state[i] + state[j]) & 0xff]) & 0xff;
			// Each byte becomes two lower-case hex digits, so the result is twice as long as data;
			// empty data gives "".
			hex.append("0123456789abcdef".charAt(b >> 4)).append("0123456789abcdef".charAt(b & 15));
		}
		return hex.toString();
	}

	/** Keep the language and the total byte counters in the session's record. */
	private void saveSettings()
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		try
		{
			dataOut.writeUTF(languages[languageIndex]);
			dataOut.writeLong(totalBytesIn);
			dataOut.writeLong(totalBytesOut);
			dataOut.close();
		}
		catch (Exception exc) {}
		// Written even if serialising failed, in which case it stores whatever bytes were
		// produced.
		writeRecord("cell_cabar", 1, byteOut.toByteArray());
	}

	/** Return a record of the store, or null when it is absent or empty. */
	public static byte[] readRecord(String store, int id)
	{
		RecordStore records = null;
		try
		{
			records = RecordStore.openRecordStore(store, false);
			byte[] data = records.getRecord(id);
			// Empty records count as absent. These include the fillers that writeRecord adds.
			if (data != null && data.length > 0)
			{
				return data;
			}
		}
		catch (Exception exc) {}
		finally
		{
			close(records);
		}
		return null;
	}

	/** Write a record of the store, creating the store and the records up to id as needed. */
	public static void writeRecord(String store, int id, byte[] data)
	{
		RecordStore records = null;
		try
		{
			records = RecordStore.openRecordStore(store, true);
			// Record IDs are handed out in order starting at 1, and setRecord needs the ID to
			// exist. Empty records are added until it does: in a new store, id 1 adds one record
			// and stops when the next ID is 2.
			while (records.getNextRecordID() <= id)
			{
				records.addRecord(null, 0, 0);
			}
			records.setRecord(id, data, 0, data.length);
		}
		catch (Exception exc) {}
		finally
		{
			close(records);
		}
	}

	/** Close a record store that may not have opened. */
	private static void close(RecordStore records)
	{
		try
		{
			if (records != null)
			{
				records.closeRecordStore();
			}
		}
		catch (Exception exc) {}
	}
}

/*
 * A stand-in for the HTTP gateway that TopUpMidlet calls, which can't be had here. It is not the real gateway:
 * it keeps one account in memory (holder, balance, registered numbers, joined, type, language, used vouchers)
 * and computes every answer from the request and that account, in the binary form that TopUpMidlet reads.
 * Card payments go through a billing service that is not rebuilt: they stay unpaid unless a test's own call
 * to confirmPayments lets them through.
 *
 * Start: java stubs/GatewayStandIn.java [port, default 8080] [feature flags, default 0x6ff]
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The gateway stand-in: one account, answered at any path on 127.0.0.1. */
public class GatewayStandIn implements HttpHandler
{
	/** The features answered to a=support by default: transfers, pro rata prices, other targets, number collection,
		payments instead of the profile, card check, join, type, vouchers by code. */
	public static final int DEFAULT_FEATURES = 0x6ff;

	/** The key of RemoteSession.secretKey, shared for encrypted fields. */
	static final String SECRET_KEY = "TopUp-Gateway-Key";

	/** The price of a top-up to one number, in cents. */
	static final int UNIT_PRICE = 200;

	/** The voucher codes and their values in cents. */
	static final String[][] VOUCHERS = { { "1111-2222-3333", "1000" }, { "4444-5555-6666", "2500" }, { "7777-8888-9999", "500" } };

	/** The payment providers: code, label, amounts. */
	static final String[][] PROVIDERS = { { "card", "Credit card", "10;20;50" }, { "bank", "Bank transfer", "20;50;100" } };

	/** The update notices: source, version, capabilities, property, value, level. */
	static final Object[][] NOTICES = {
		{ "TopUp.jad", "1.0.1", new String[] { "MIDP-2.0", "CLDC-1.1" }, "MIDlet-Version", "1.0.1", Integer.valueOf(1) },
		{ "TopUp.jad", "1.1.0", new String[] { "MIDP-2.0" }, "MicroEdition-Configuration", "CLDC-1.1", Integer.valueOf(2) } };

	/** The voucher products: label, type, amounts, then the fields as label, name, TextField constraints. */
	static final Object[][] PRODUCTS = {
		{ "Phone voucher", "phone", new String[] { "5", "10", "20" }, new Object[][] { { "Phone no.", "phone", Integer.valueOf(3) } } },
		{ "Gift voucher", "gift", new String[0], new Object[][] { { "E-mail", "mail", Integer.valueOf(1) }, { "Tip", "tip", Integer.valueOf(2) } } } };

	private final HttpServer server;
	private int features;
	private boolean paymentsConfirmed = false;

	private final String holder = "Alex Example";
	private int balance = 2000;
	private String lastTopUp = "none";
	private int transactions = 0;
	private boolean joined = false;
	private String type = "1";
	private String language = "en";
	private final Set<String> registered = new HashSet<String>();
	private final Set<String> usedVouchers = new HashSet<String>();

	/** Listen on 127.0.0.1 at the port (0 for a free one) with the given feature flags. */
	public GatewayStandIn(int port, int features) throws IOException
	{
		this.features = features;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException
	{
		GatewayStandIn gateway = new GatewayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.decode(args[1]).intValue() : DEFAULT_FEATURES);
		System.out.println("Gateway stand-in at " + gateway.url());
	}

	/** The URL to put in the JAD's Gateway-URL. */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway";
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Set the feature flags that a=support answers. */
	public synchronized void setFeatures(int features)
	{
		this.features = features;
	}

	/** Let the billing service confirm card payments and card checks, or not. Only tests call this. */
	public synchronized void confirmPayments(boolean confirmed)
	{
		paymentsConfirmed = confirmed;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		byte[] answer;
		int httpStatus = 200;
		try
		{
			answer = answer(parse(exchange.getRequestBody()));
		}
		catch (RuntimeException exc)
		{
			answer = String.valueOf(exc).getBytes("UTF-8");
			httpStatus = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(httpStatus, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** Read the posted form parameters. */
	static Map<String, String> parse(InputStream in) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[512];
		for (int count; (count = in.read(chunk)) > 0; )
		{
			body.write(chunk, 0, count);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	/** Compute the answer to one request: status, flags, then the fields of the action. */
	byte[] answer(Map<String, String> params) throws IOException
	{
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(fields);
		String action = String.valueOf(params.get("a"));
		int status = 0;
		if (action.equals("support"))
		{
			out.writeShort(features);
		}
		else if (action.equals("d"))
		{
			String[] numbers = numbers(params, "r");
			int cost = numbers.length * UNIT_PRICE;
			if (cost > balance)
			{
				status = -2;
			}
			else
			{
				balance -= cost;
				String transaction = "T" + (1001 + transactions++);
				lastTopUp = money(cost) + " to " + numbers.length + " number(s), " + transaction;
				out.writeUTF(holder);
				out.writeUTF(transaction);
				out.writeByte(numbers.length);
				for (String number : numbers)
				{
					out.writeUTF(number);
					out.writeByte(registered.contains(number) ? 1 : 0);
				}
			}
		}
		else if (action.equals("price"))
		{
			String[] numbers = numbers(params, "r");
			String target = params.get("s");
			out.writeUTF("SELF".equals(target) ? holder : holder + " -> " + target);
			out.writeUTF(money(numbers.length * UNIT_PRICE));
			List<String> notes = new ArrayList<String>();
			for (String number : numbers)
			{
				if (!registered.contains(number))
				{
					notes.add(number + " is not registered yet.");
				}
			}
			writeStrings(out, notes.toArray(new String[0]));
		}
		else if (action.equals("t"))
		{
			for (String number : numbers(params, "n"))
			{
				registered.add(number);
			}
		}
		else if (action.equals("b"))
		{
			out.writeUTF("Balance: " + money(balance));
			out.writeUTF("Last top-up: " + lastTopUp);
		}
		else if (action.equals("p"))
		{
			out.writeUTF(holder);
			out.writeUTF(money(balance));
		}
		else if (action.equals("u"))
		{
			int count = Math.min(NOTICES.length, params.containsKey("c") ? Integer.parseInt(params.get("c")) : NOTICES.length);
			out.writeByte(count);
			for (int i = 0; i < count; ++i)
			{
				out.writeUTF((String)NOTICES[i][0]);
				out.writeUTF((String)NOTICES[i][1]);
				writeStrings(out, (String[])NOTICES[i][2]);
				out.writeUTF((String)NOTICES[i][3]);
				out.writeUTF((String)NOTICES[i][4]);
				out.writeByte(((Integer)NOTICES[i][5]).intValue());
			}
		}
		else if (action.equals("join"))
		{
			status = joined ? 1 : 0;
			joined = true;
		}
		else if (action.equals("pr"))
		{
			out.writeByte(PROVIDERS.length);
			for (String[] provider : PROVIDERS)
			{
				out.writeUTF(provider[0]);
				out.writeUTF(provider[1]);
				out.writeUTF(provider[2]);
			}
		}
		else if (action.equals("pp"))
		{
			status = 14;
			for (String[] provider : PROVIDERS)
			{
				if (provider[0].equals(params.get("cc")))
				{
					status = paymentsConfirmed ? 0 : 13;
				}
			}
			if (status == 0)
			{
				balance += new BigDecimal(params.get("am")).movePointRight(2).intValue();
			}
		}
		else if (action.equals("cc"))
		{
			out.writeByte(paymentsConfirmed ? 1 : 0);
		}
		else if (action.equals("uv"))
		{
			String code = params.get("c");
			status = redeem(code);
			if (status == 0)
			{
				out.writeUTF(money(value(code)) + " credited. Balance: " + money(balance));
			}
		}
		else if (action.equals("gvt"))
		{
			out.writeByte(PRODUCTS.length);
			for (Object[] product : PRODUCTS)
			{
				out.writeUTF((String)product[0]);
				out.writeUTF((String)product[1]);
				writeStrings(out, (String[])product[2]);
				Object[][] productFields = (Object[][])product[3];
				out.writeByte(productFields.length);
				for (Object[] field : productFields)
				{
					out.writeUTF((String)field[0]);
					out.writeUTF((String)field[1]);
					out.writeInt(((Integer)field[2]).intValue());
				}
			}
		}
		else if (action.equals("uv2"))
		{
			Object[] product = null;
			for (Object[] candidate : PRODUCTS)
			{
				if (candidate[1].equals(params.get("type")))
				{
					product = candidate;
				}
			}
			String code = decrypt(params.get("c"));
			status = product == null ? 14 : redeem(code);
			if (status == 0)
			{
				StringBuilder message = new StringBuilder(product[0] + " " + money(value(code)));
				for (Object[] field : (Object[][])product[3])
				{
					message.append(", ").append(field[0]).append(" ").append(decrypt(params.get(field[1])));
				}
				out.writeUTF(message + ". Balance: " + money(balance));
			}
		}
		else if (action.equals("tvr"))
		{
			type = params.get("type");
		}
		else if (action.equals("lc"))
		{
			language = params.get("l");
		}
		else
		{
			status = -3;
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream head = new DataOutputStream(answer);
		head.writeShort(status);
		/** Bit 2: a service notice, that the balance no longer pays for a top-up. */
		head.writeByte(balance < UNIT_PRICE ? 2 : 0);
		if (status == 0)
		{
			fields.writeTo(answer);
		}
		return answer.toByteArray();
	}

	/** Redeem a voucher code once, crediting its value: 0, or 14 for an unknown code, 7 for a used one. */
	int redeem(String code)
	{
		if (value(code) < 0)
		{
			return 14;
		}
		if (!usedVouchers.add(code))
		{
			return 7;
		}
		balance += value(code);
		return 0;
	}

	/** The value of a voucher code in cents, or -1. */
	static int value(String code)
	{
		for (String[] voucher : VOUCHERS)
		{
			if (voucher[0].equals(code))
			{
				return Integer.parseInt(voucher[1]);
			}
		}
		return -1;
	}

	/** The numbers posted as prefix0, prefix1, ... */
	static String[] numbers(Map<String, String> params, String prefix)
	{
		int count = 0;
		while (params.containsKey(prefix + count))
		{
			++count;
		}
		String[] numbers = new String[count];
		for (int i = 0; i < count; ++i)
		{
			numbers[i] = params.get(prefix + i);
		}
		return numbers;
	}

	static void writeStrings(DataOutputStream out, String[] strings) throws IOException
	{
		out.writeByte(strings.length);
		for (String string : strings)
		{
			out.writeUTF(string);
		}
	}

	static String money(int cents)
	{
		return BigDecimal.valueOf(cents, 2) + " EUR";
	}

	/** Undo RemoteSession.encrypt: hex to bytes, then RC4 under the shared key. */
	static String decrypt(String hex) throws IOException
	{
		byte[] data = new byte[hex.length() / 2];
		for (int n = 0; n < data.length; ++n)
		{
			data[n] = (byte)Integer.parseInt(hex.substring(2 * n, 2 * n + 2), 16);
		}
		try
		{
			Cipher rc4 = Cipher.getInstance("ARCFOUR");
			rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "ARCFOUR"));
			return new String(rc4.doFinal(data), "UTF-8");
		}
		catch (GeneralSecurityException exc)
		{
			throw new IllegalStateException(exc);
		}
	}
}

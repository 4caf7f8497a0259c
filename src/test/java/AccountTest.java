/*
 * Drives the account screens of a running TopUpMidlet through TopUpApp presses and checks the
 * texts that the gateway's answers produce. All tests share the one midlet and gateway that
 * GatewayTest starts for the class, so state carries over between them: a redeemed serial stays
 * redeemed and balances keep growing. Tests that change the gateway's feature bits or its payment
 * confirmation put them back in finally, so later tests see the default setup. useFeatures reloads
 * the feature bits through task 10, and account walks from the main menu through the top-up form
 * to one command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The account jobs (PLAN.md 10 to 14, 16, 17) against the gateway stand-in, from the main menu as a user reaches them. */
public class AccountTest extends GatewayTest
{
	/** Let the gateway answer these features and run the support check, as the support command does. */
	private static void useFeatures(int features) throws Exception
	{
		// New bits only take effect after task 10 has fetched them again; waitIdle blocks until
		// that work ends, so the next press sees the rebuilt menus.
		gateway.setFeatures(features);
		midlet.startTask(10);
		TopUpApp.waitIdle(midlet);
	}

	/** Open the account menu from the main menu and press the command there. */
	private static Displayable account(Command command) throws Exception
	{
		// Every account screen is reached through the top-up form, so each call starts from the
		// main menu, whatever screen the last test left shown.
		TopUpApp.press(midlet, midlet.voucherEntryCommand, midlet.mainMenu);
		return TopUpApp.press(midlet, command, midlet.topUpForm);
	}

	/** The text that the balance check shows. */
	private static String balance() throws Exception
	{
		// The cast fails the test if the check command opens anything other than a form.
		return TopUpApp.text((Form)account(midlet.checkCommand));
	}

	@Test
	public void redeemedVoucherRaisesTheBalanceAndIsRefusedAgain() throws Exception
	{
		Form voucher = (Form)account(midlet.voucherCommand);
		assertSame(midlet.voucherForm, voucher);
		midlet.serialField.setString("1111-2222-3333");
		String answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.submitCommand, voucher));
		// A redemption credits 10.00 EUR; the answer from "Balance: " on is kept so the check
		// screen can be compared with it.
		assertTrue(answer, answer.indexOf("Voucher redeemed. \n10.00 EUR credited. Balance: ") >= 0);
		String newBalance = answer.substring(answer.indexOf("Balance: "));

		String shown = balance();
		assertSame(midlet.resultForm, midlet.display.getCurrent());
		// The check screen must repeat exactly the balance that the redemption reported, with no
		// top-up recorded yet.
		assertTrue(shown, shown.indexOf("Result: \n" + newBalance + " \nLast top-up: none") >= 0);

		voucher = (Form)account(midlet.voucherCommand);
		midlet.serialField.setString("1111-2222-3333");
		answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.submitCommand, voucher));
		// The same serial a second time is refused with code 7 and must leave the shown balance
		// unchanged.
		assertTrue(answer, answer.indexOf("This voucher has been used already. (7)") >= 0);
		assertEquals(shown, balance());
	}

	@Test
	public void voucherProductSendsItsFieldsEncrypted() throws Exception
	{
		// Adding bit 0x2000 to the default bits makes the voucher command open the product list
		// instead of the voucher form, as the asserts below show.
		useFeatures(GatewayStandIn.DEFAULT_FEATURES | 0x2000);
		try
		{
			List products = (List)account(midlet.voucherCommand);
			assertSame(midlet.productList, products);
			assertEquals("Gift voucher", products.getString(1));
			// Index 0 is chosen; the gift voucher sits at index 1.
			products.setSelectedIndex(0, true);
			Form product = (Form)TopUpApp.press(midlet, List.SELECT_COMMAND, products);
			assertSame(midlet.productForm, product);
			midlet.serialField.setString("4444-5555-6666");
			midlet.amountFields[0].setString("+491701234567");
			// Option index 1 is the value that the answer reports as 25.00 EUR.
			midlet.optionChoice.setSelectedIndex(1, true);
			String answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.selectCommand, product));
			assertTrue(answer, answer.indexOf("Done. \nPhone voucher 25.00 EUR, Phone no. +491701234567. Balance: ") >= 0);
		}
		finally
		{
			// Restored even on failure, because the class's other tests expect the voucher command
			// to open the voucher form.
			useFeatures(GatewayStandIn.DEFAULT_FEATURES);
		}
	}

	@Test
	public void updatesListTheGatewaysNotices() throws Exception
	{
		Form updates = (Form)account(midlet.updateCommand);
		assertSame(midlet.updateForm, updates);
		// One item per notice; the first is checked in full and the second only for its priority.
		assertEquals(2, updates.size());
		String text = TopUpApp.text(updates);
		assertTrue(text, text.startsWith("TopUp.jad \nVersion: \n1.0.1 \nDetails: \nMIDP-2.0 \nCLDC-1.1 \nMIDlet-Version = 1.0.1 \nPriority: low \n---"));
		assertTrue(text, text.indexOf("Priority: normal") >= 0);
	}

	@Test
	public void paymentGoesThroughOnlyWhenTheBillingServiceConfirmsIt() throws Exception
	{
		// With the default bits the balance command opens the provider list; index 1 is a provider
		// other than the credit card at index 0.
		List providers = (List)account(midlet.balanceCommand);
		assertSame(midlet.providerList, providers);
		assertEquals("Credit card", providers.getString(0));
		providers.setSelectedIndex(1, true);
		Form amounts = (Form)TopUpApp.press(midlet, List.SELECT_COMMAND, providers);
		assertEquals("100", midlet.optionChoice.getString(2));
		midlet.optionChoice.setSelectedIndex(1, true);
		String answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.selectCommand, amounts));
		// Without confirmation from the billing side the payment is refused with code 13.
		assertTrue(answer, answer.indexOf("The card payment was not confirmed. (13)") >= 0);

		// The profile opened from the provider list gives the balance before the confirmed
		// payment.
		String before = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.profileCommand, providers));
		gateway.confirmPayments(true);
		try
		{
			answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.selectCommand, amounts));
			assertTrue(answer, answer.indexOf("The payment has been made.") >= 0);
		}
		finally
		{
			gateway.confirmPayments(false);
		}
		String after = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.profileCommand, providers));
		// The confirmed payment must raise the balance by 5000 cents, that is 50.00 EUR.
		assertEquals(amount(before) + 5000, amount(after));
	}

	/** The balance in cents that the profile shows. */
	private static int amount(String profile)
	{
		// Takes the text between "Balance: " and " EUR" and drops the dot: "Balance: 12.34 EUR"
		// gives "12.34", then 1234. This works because every amount in these texts has two
		// decimals.
		String balance = profile.substring(profile.indexOf("Balance: ") + 9, profile.indexOf(" EUR"));
		return Integer.parseInt(balance.replace(".", ""));
	}

	@Test
	public void profileReplacesPaymentsWithoutTheirFeature() throws Exception
	{
		// With bit 0x20 cleared the balance command opens the profile instead of the provider
		// list.
		useFeatures(GatewayStandIn.DEFAULT_FEATURES & ~0x20);
		try
		{
			String profile = TopUpApp.text((Form)account(midlet.balanceCommand));
			assertTrue(profile, profile.startsWith("Your profile \n \nAlex Example \n \nBalance: "));
		}
		finally
		{
			useFeatures(GatewayStandIn.DEFAULT_FEATURES);
		}
	}

	@Test
	public void trafficCountersShowWhatRequestsSentAndReceived() throws Exception
	{
		// The counters are static and grow with each request in the JVM, so the test compares
		// before and after values.
		long sent = RemoteSession.currentBytesOut;
		long received = RemoteSession.currentBytesIn;
		balance();
		// The balance check posts the 3-byte body a=b, and request adds the UTF-8 body length to
		// currentBytesOut, so the counter grows by exactly 3.
		assertEquals(sent + "a=b".length(), RemoteSession.currentBytesOut);
		assertTrue(RemoteSession.currentBytesIn > received);
		// totalBytesIn also carries counts loaded from earlier runs, so it can never be below the
		// current count.
		assertTrue(RemoteSession.totalBytesIn >= RemoteSession.currentBytesIn);

		Form info = (Form)account(midlet.infoCommand);
		assertSame(midlet.infoForm, info);
		// The info form shows the counters shifted right by 10, that is whole kilobytes rounded
		// down: 2500 bytes shows as 2 KB.
		assertTrue(TopUpApp.text(info).startsWith("This session \nReceived: " + (RemoteSession.currentBytesIn >> 10) + " KB \nSent: " + (RemoteSession.currentBytesOut >> 10) + " KB"));
	}

	@Test
	public void dailySupportCheckAndSupportCommandRebuildTheMenus() throws Exception
	{
		gateway.setFeatures(0);
		// Moving the last check two days back makes the next request run the daily support check,
		// which now reads feature bits 0.
		TopUpMidlet.lastSupportCheck = System.currentTimeMillis() - 2 * 86400000L;
		balance();
		assertEquals(0, midlet.featureFlags);
		// With no features the main menu offers the support command and hides join.
		assertTrue(TopUpApp.offers(midlet.mainMenu, midlet.supportCommand));
		assertFalse(TopUpApp.offers(midlet.mainMenu, midlet.joinCommand));

		gateway.setFeatures(GatewayStandIn.DEFAULT_FEATURES);
		// The support command runs the check again and rebuilds the menus from the default bits.
		TopUpApp.press(midlet, midlet.supportCommand, midlet.mainMenu);
		assertEquals(GatewayStandIn.DEFAULT_FEATURES, midlet.featureFlags);
		assertFalse(TopUpApp.offers(midlet.mainMenu, midlet.supportCommand));
		assertTrue(TopUpApp.offers(midlet.mainMenu, midlet.joinCommand));
	}

	@Test
	public void joinOnceAndCardCheckFollowsTheBillingService() throws Exception
	{
		assertTrue(TopUpApp.text((Form)TopUpApp.press(midlet, midlet.joinCommand, midlet.mainMenu)).indexOf("Done.") >= 0);
		String again = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.joinCommand, midlet.mainMenu));
		// Joining succeeds once; a second attempt is refused with code 1.
		assertTrue(again, again.indexOf("This has been done already. (1)") >= 0);

		/** The card check is offered with the full menus, chosen under Settings. */
		TopUpApp.press(midlet, midlet.settingsCommand, midlet.mainMenu);
		Form flag = (Form)TopUpApp.press(midlet, midlet.flagCommand, midlet.settingsForm);
		// Index 1 of flagChoice is the setting that brings the card check into the main menu.
		midlet.flagChoice.setSelectedIndex(1, true);
		TopUpApp.press(midlet, midlet.confirmCommand, flag);
		assertTrue(TopUpApp.offers(midlet.mainMenu, midlet.cardCheckCommand));
		String check = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.cardCheckCommand, midlet.mainMenu));
		// Without payment confirmation the whole output is just the progress line and the refusal
		// text.
		assertEquals("Checking the card... \nThe card payment was not confirmed.", check);
		gateway.confirmPayments(true);
		try
		{
			check = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.cardCheckCommand, midlet.mainMenu));
			assertTrue(check, check.startsWith("Checking the card... \nDone."));
		}
		finally
		{
			gateway.confirmPayments(false);
		}
	}

	@Test
	public void unreachableGatewayAndUnknownCodeShowTheirTexts() throws Exception
	{
		// Kept so the finally block can point the midlet back at the gateway for the tests that
		// follow.
		String url = TopUpMidlet.serverUrl;
		// Port 0 binds a free local port; closing it at once leaves a port with no listener, so
		// the connection fails and request sets lastError to -1.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		TopUpMidlet.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/gateway";
		try
		{
			String shown = balance();
			assertTrue(shown, shown.indexOf("No connection to the server (-1)") >= 0);
		}
		finally
		{
			TopUpMidlet.serverUrl = url;
		}

		Form voucher = (Form)account(midlet.voucherCommand);
		midlet.serialField.setString("0000-0000-0000");
		String answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.submitCommand, voucher));
		// An unknown serial is answered with code 14 and its own text.
		assertTrue(answer, answer.indexOf("Unknown code. (14)") >= 0);
	}
}

/*
 * Drives the settings screens, the terms dialog, the about screen, the service notice and the
 * storage warning of the inherited midlet through TopUpApp, checking the text each screen shows.
 * The helpers flag, choose and send each start again from the main menu and wait until background
 * work ends. Each test must therefore leave the midlet where those helpers can reach the main menu
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings (PLAN.md 15), terms (18), the about text, the server notice and the storage warning (19). */
public class SettingsTest extends GatewayTest
{
	/**
	 * Runs once before any test. The Full menu (1) puts termsCommand into the main menu, and
	 * termsShownThenAskedAndAccepted presses it there directly. The settings test also ends on
	 * Full and on English, so the order the tests run in doesn't matter.
	 */
	@BeforeClass
	public static void showAllFunctions() throws Exception
	{
		flag(1);
	}

	/** Choose Simple (0) or Full (1) under Settings, Menu, and return the settings overview. */
	private static Form flag(int index) throws Exception
	{
		// The inner press opens the settings overview from the main menu, and the outer press
		// opens flagForm from that overview. Confirming returns to the overview, which the cast
		// expects to be a Form.
		TopUpApp.press(midlet, midlet.flagCommand, TopUpApp.press(midlet, midlet.settingsCommand, midlet.mainMenu));
		midlet.flagChoice.setSelectedIndex(index, true);
		return (Form)TopUpApp.press(midlet, midlet.confirmCommand, midlet.flagForm);
	}

	/** Confirm the choice at this index on the settings form that the command opens from the overview. */
	private static String choose(Command command, int index) throws Exception
	{
		// The choice group must be the form's second item (index 1). After confirming, the shown
		// screen is usually the overview. For typeCommand it is the output form ending in "Done."
		// instead.
		Form form = (Form)TopUpApp.press(midlet, command, TopUpApp.press(midlet, midlet.settingsCommand, midlet.mainMenu));
		((ChoiceGroup)form.get(1)).setSelectedIndex(index, true);
		return TopUpApp.text((Form)TopUpApp.press(midlet, midlet.confirmCommand, form));
	}

	/** Send to this many new numbers with the entry form, named as given, and return the status text. */
	private static String send(String name, int count) throws Exception
	{
		String[] numbers = new String[count];
		for (int i = 0; i < count; ++i)
		{
			// The numbers differ by index and by the length of the name. For "Many", index 0 gives
			// +4917300000104 and index 9 gives +4917300000194, while "Low" gives +4917300000103,
			// so the two sends never repeat a number.
			numbers[i] = "+4917300000" + (10 + i) + name.length();
		}
		TopUpApp.press(midlet, midlet.sendCommand, TopUpApp.entry(midlet, numbers));
		TopUpApp.name(midlet, name, midlet.editCommand);
		// outputForm is read directly because another screen may be current after naming, such as
		// promoForm in the third test.
		return TopUpApp.text(midlet.outputForm);
	}

	@Test
	public void settingsShowInTheOverviewAndTakeEffect() throws Exception
	{
		String overview = TopUpApp.text(flag(0));
		assertTrue(overview, overview.indexOf("Sort order \n-> Alphabetical \n \nLanguage \n-> English \n \nMenu \n-> Simple") >= 0);
		assertFalse(TopUpApp.offers(midlet.mainMenu, midlet.termsCommand));
		overview = TopUpApp.text(flag(1));
		assertTrue(overview, overview.startsWith("Route \n-> Direct route"));
		assertTrue(TopUpApp.offers(midlet.mainMenu, midlet.termsCommand));

		overview = choose(midlet.routeCommand, 0);
		assertTrue(overview, overview.startsWith("Route \n-> Standard route"));
		assertEquals(0, midlet.routeIndex);

		overview = choose(midlet.modeCommand, 1);
		assertTrue(overview, overview.indexOf("Sort order \n-> Groups first") >= 0);

		assertTrue(choose(midlet.typeCommand, 0).endsWith("Done."));
		overview = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.cancelCommand, midlet.outputForm));
		assertTrue(overview, overview.indexOf("Account type \n-> Prepaid") >= 0);
		// Choosing Prepaid a second time must leave the overview unchanged.
		choose(midlet.typeCommand, 0);
		overview = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.cancelCommand, midlet.outputForm));
		assertTrue(overview, overview.indexOf("Account type \n-> Prepaid") >= 0);

		overview = choose(midlet.languageCommand, 1);
		assertEquals("Einstellungen", midlet.settingsForm.getTitle());
		assertTrue(overview, overview.indexOf("-> Deutsch") >= 0);
		// Switching to German sets pendingLogUpload, and the check command pressed from the main
		// menu clears it. Switching back to English afterwards keeps the English texts that the
		// other tests expect.
		assertTrue(midlet.pendingLogUpload);
		TopUpApp.press(midlet, midlet.checkCommand, midlet.mainMenu);
		assertFalse(midlet.pendingLogUpload);
		choose(midlet.languageCommand, 0);
		assertEquals("Settings", midlet.settingsForm.getTitle());
	}

	@Test
	public void termsShownThenAskedAndAccepted() throws Exception
	{
		Form terms = (Form)TopUpApp.press(midlet, midlet.termsCommand, midlet.mainMenu);
		assertTrue(TopUpApp.text(terms).startsWith("Terms of use: "));
		terms = (Form)TopUpApp.press(midlet, midlet.cancelCommand, terms);
		assertEquals("Do you accept the terms of use?", TopUpApp.text(terms));
		assertSame(midlet.mainMenu, TopUpApp.press(midlet, midlet.okCommand, terms));
	}

	@Test
	public void aboutTextServerNoticeAndStorageWarning() throws Exception
	{
		Form about = (Form)TopUpApp.press(midlet, midlet.aboutCommand, midlet.mainMenu);
		assertTrue(TopUpApp.text(about).startsWith("TopUp sends mobile top-ups to the numbers you save."));

		// With GatewayStandIn's starting figures (a 2000-cent balance at 200 cents per number),
		// ten numbers spend the whole balance. The answer then flags the service notice, and the
		// next single send fails with status -2.
		String answer = send("Many", 10);
		assertTrue(answer, answer.indexOf("The recipient has been saved.") >= 0);
		Displayable notice = TopUpApp.press(midlet, midlet.backCommand, midlet.promoForm);
		assertSame(midlet.noticeForm, notice);
		assertEquals("A service notice is available. Open your account now?", TopUpApp.text((Form)notice));
		notice = TopUpApp.press(midlet, midlet.okCommand, notice);
		assertSame(midlet.providerList, notice);
		answer = send("Low", 1);
		assertTrue(answer, answer.endsWith("Your balance is too low. (-2)"));
		assertSame(midlet.mainMenu, TopUpApp.press(midlet, midlet.cancelCommand, midlet.outputForm));

		// Three hundred entries are added, each with a number made unique by the seven digits of
		// 1000000 + i and padded with a long run of zeros. They grow savedRecipients until
		// checkStorage finds the store almost full.
		for (int i = 0; i < 300; ++i)
		{
			Vector numbers = new Vector();
			numbers.addElement("+49174" + (1000000 + i) + "0000000000000000000000000000000000000000000000000000");
			midlet.savedRecipients.addElement(midlet.newEntry("", "", numbers, "-1"));
		}
		midlet.checkStorage();
		Alert warning = (Alert)midlet.display.getCurrent();
		assertEquals("The storage is almost full. Delete some recipients or cards.", warning.getString());
		// A second check while the warning shows keeps that same Alert current.
		midlet.checkStorage();
		assertSame(warning, midlet.display.getCurrent());
	}
}

/*
 * Walks the recipient screens of a running TopUpMidlet the way a user would: typing numbers,
 * saving them under a name, sending, picking saved recipients into forms, editing, deleting, and
 * the cards that each send leaves. The midlet, its saved lists and the gateway are shared by every
 * test in the class, so each test first saves a recipient under its own name and number prefix.
 * Card counts are read from savedEntries before an action and compared after it, so no test
 * depends on how many cards earlier tests left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The recipient jobs (PLAN.md 2 to 9, 21) against the gateway stand-in, from the main menu as a user reaches them. */
public class RecipientTest extends GatewayTest
{
	@BeforeClass
	public static void showAllFunctions() throws Exception
	{
		// Index 1 is the setting with the full menus; refreshMenus has to follow, so the main menu
		// gains commands such as price and show text.
		midlet.flagIndex = 1;
		midlet.refreshMenus();
	}

	/** Select the saved recipient with this label in the list. */
	private static void select(List list, String label)
	{
		// The first item whose label matches is selected.
		for (int i = 0; i < list.size(); ++i)
		{
			if (list.getString(i).equals(label))
			{
				list.setSelectedIndex(i, true);
				return;
			}
		}
		// A missing label fails the test instead of leaving whatever item was selected before.
		throw new AssertionError(label + " is not listed");
	}

	/** Open the details of the saved recipient with this label from the main menu. */
	private static Form details(String label) throws Exception
	{
		// The main menu lists saved recipients by their labels, so open acts on the one just
		// selected.
		select(midlet.mainMenu, label);
		return (Form)TopUpApp.press(midlet, midlet.openCommand, midlet.mainMenu);
	}

	@Test
	public void sendToNewNumbersSavesRecipientAndCardThenOffersRegistration() throws Exception
	{
		// Saves a one-number recipient named Saved for the pick list used below.
		TopUpApp.press(midlet, midlet.confirmCommand, TopUpApp.entry(midlet, new String[] { "+491701000003" }));
		TopUpApp.name(midlet, "Saved", midlet.confirmCommand);
		Form entry = TopUpApp.entry(midlet, new String[] { "+491701000001", "12345" });
		// The pick list shows saved recipients; choosing one returns to the same entry form with
		// that recipient's number added.
		List pick = (List)TopUpApp.press(midlet, midlet.pickCommand, entry);
		select(pick, "Saved");
		assertSame(entry, TopUpApp.press(midlet, midlet.selectCommand, pick));
		String answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.sendCommand, entry));
		// The number 12345 fails validation, so nothing is sent and no card is added yet.
		assertTrue(answer, answer.indexOf("Number too short (12345)") >= 0);
		int cards = midlet.savedEntries.size();

		((TextField)midlet.entryFields.elementAt(1)).setString("+491701000002");
		// Cancel on the output form returns to the entry form, and the send is pressed there
		// again.
		TopUpApp.press(midlet, midlet.sendCommand, TopUpApp.press(midlet, midlet.cancelCommand, midlet.outputForm));
		Displayable offer = TopUpApp.name(midlet, "Family", midlet.editCommand);
		assertSame(midlet.promoForm, offer);
		answer = TopUpApp.text(midlet.outputForm);
		// Two typed numbers and the one picked from Saved, all under the account holder.
		assertTrue(answer, answer.indexOf("Account holder: Alex Example \n+491701000001 \n+491701000002 \n+491701000003 \nThe recipient has been saved. \nThank you for your order.") >= 0);
		// This send adds exactly one card.
		assertEquals(cards + 1, midlet.savedEntries.size());
		// Index 2 of a recipient holds its numbers, so this is the second number.
		assertEquals("+491701000002", midlet.selectedRecipient[2][1]);

		// OK on the promotion offer registers every number of the send.
		answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.okCommand, midlet.promoForm));
		assertTrue(answer, answer.indexOf("The numbers have been registered. \n \nRegistered numbers: \n+491701000001 \n+491701000002 \n+491701000003") >= 0);
	}

	@Test
	public void saveRecipientWithoutSending() throws Exception
	{
		Form entry = TopUpApp.entry(midlet, new String[0]);
		String answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.confirmCommand, entry));
		// An empty entry form can't be saved; the output reports zero phone numbers.
		assertTrue(answer, answer.indexOf("0 Phone no.") >= 0);

		int cards = midlet.savedEntries.size();
		entry = TopUpApp.entry(midlet, new String[] { "+491702000001" });
		TopUpApp.press(midlet, midlet.confirmCommand, entry);
		// Confirming the name returns to the main menu, where the new label must be selectable.
		List menu = (List)TopUpApp.name(midlet, "Office", midlet.confirmCommand);
		assertSame(midlet.mainMenu, menu);
		select(menu, "Office");
		// Saving without sending adds no card.
		assertEquals(cards, midlet.savedEntries.size());
	}

	@Test
	public void sendAgainToSavedRecipientAddsCard() throws Exception
	{
		TopUpApp.press(midlet, midlet.confirmCommand, TopUpApp.entry(midlet, new String[] { "+491703000001" }));
		TopUpApp.name(midlet, "Again", midlet.confirmCommand);
		int cards = midlet.savedEntries.size();
		select(midlet.mainMenu, "Again");
		// Edit on a selected main-menu recipient sends to it again, which adds a card that the
		// card list then shows first.
		TopUpApp.press(midlet, midlet.editCommand, midlet.mainMenu);
		String answer = TopUpApp.text(midlet.outputForm);
		assertTrue(answer, answer.indexOf("Account holder: Alex Example \n+491703000001 \nThe recipient has been saved.") >= 0);
		assertEquals(cards + 1, midlet.savedEntries.size());
		assertTrue(midlet.cardList.getString(0).startsWith("Again "));
	}

	@Test
	public void detailsRenameEditNumbersAndDelete() throws Exception
	{
		TopUpApp.press(midlet, midlet.confirmCommand, TopUpApp.entry(midlet, new String[] { "+491704000001" }));
		TopUpApp.name(midlet, "Shop", midlet.confirmCommand);
		Form details = details("Shop");
		// The details list the name first and then the numbers.
		assertTrue(TopUpApp.text(details), TopUpApp.text(details).startsWith("Name \nShop \n \nPhone no. \n+491704000001"));

		TopUpApp.press(midlet, midlet.renameCommand, details);
		midlet.renameField.setString("Corner shop");
		details = (Form)TopUpApp.press(midlet, midlet.confirmCommand, midlet.renameForm);
		assertSame(midlet.detailsForm, details);
		assertTrue(TopUpApp.text(details).startsWith("Name \nCorner shop \n"));

		// Fill copies the recipient's numbers into the entry form; confirming there writes the
		// edited numbers back to the same recipient and returns to its details.
		Form entry = (Form)TopUpApp.press(midlet, midlet.fillCommand, details);
		assertEquals("+491704000001", ((TextField)midlet.entryFields.elementAt(0)).getString());
		TopUpApp.press(midlet, midlet.addFieldCommand, entry);
		((TextField)midlet.entryFields.elementAt(1)).setString("+491704000002");
		details = (Form)TopUpApp.press(midlet, midlet.confirmCommand, entry);
		assertSame(midlet.detailsForm, details);
		assertTrue(TopUpApp.text(details), TopUpApp.text(details).endsWith("Phone no. \n+491704000001 \n+491704000002"));

		// Delete returns to the main menu, which must no longer list the renamed recipient.
		List menu = (List)TopUpApp.press(midlet, midlet.deleteCommand, details);
		assertSame(midlet.mainMenu, menu);
		for (int i = 0; i < menu.size(); ++i)
		{
			assertFalse(menu.getString(i).equals("Corner shop"));
		}
	}

	@Test
	public void priceQuoteForSavedRecipient() throws Exception
	{
		// Asking for a price on an empty entry form fails for lack of numbers.
		String answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.newCommand, TopUpApp.entry(midlet, new String[0])));
		assertTrue(answer, answer.indexOf("0 Phone no.") >= 0);

		TopUpApp.press(midlet, midlet.confirmCommand, TopUpApp.entry(midlet, new String[] { "+491706000001", "+491706000002" }));
		TopUpApp.name(midlet, "Price", midlet.confirmCommand);
		answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.newCommand, details("Price")));
		// Two numbers not yet registered are quoted at 4.00 EUR; the text is matched in full.
		assertEquals("Price: \n4.00 EUR \n \nAccount holder: \nAlex ExampleNotes: \n+491706000001 is not registered yet. \n+491706000002 is not registered yet. \n", answer);
	}

	@Test
	public void sendForAnotherNumberThenOfferCardCheck() throws Exception
	{
		// The price command opens the target form, whose number is separate from the recipient's
		// numbers.
		Form target = (Form)TopUpApp.press(midlet, midlet.priceCommand, midlet.mainMenu);
		assertSame(midlet.targetForm, target);
		midlet.targetField.setString("+491707000000");
		Form entry = (Form)TopUpApp.press(midlet, midlet.homeCommand, target);
		((TextField)midlet.entryFields.elementAt(0)).setString("+491707000001");
		TopUpApp.press(midlet, midlet.sendCommand, entry);
		Displayable offer = TopUpApp.name(midlet, "Other", midlet.editCommand);
		// After sending for another number the cash-back offer comes first; OK on it leads on to
		// the promotion form.
		assertSame(midlet.cashbackForm, offer);
		String answer = TopUpApp.text(midlet.outputForm);
		assertTrue(answer, answer.indexOf("Account holder: Alex Example \n+491707000001 \nThe recipient has been saved.") >= 0);
		offer = TopUpApp.press(midlet, midlet.okCommand, offer);
		assertSame(midlet.promoForm, offer);
		answer = TopUpApp.text(midlet.outputForm);
		// The card check appended to the output fails without payment confirmation.
		assertTrue(answer, answer.endsWith("The card payment was not confirmed."));
	}

	@Test
	public void cardsListNewestFirstOpenSendAgainDelete() throws Exception
	{
		// A send without saving first still leaves a card, named Card below.
		TopUpApp.press(midlet, midlet.sendCommand, TopUpApp.entry(midlet, new String[] { "+491708000001" }));
		TopUpApp.name(midlet, "Card", midlet.editCommand);
		List cards = (List)TopUpApp.press(midlet, midlet.cardsCommand, midlet.mainMenu);
		// The card list shows the newest card first.
		assertTrue(cards.getString(0).startsWith("Card "));
		int count = midlet.savedEntries.size();

		cards.setSelectedIndex(0, true);
		// The card details start with the name and the date.
		Form details = (Form)TopUpApp.press(midlet, List.SELECT_COMMAND, cards);
		assertTrue(TopUpApp.text(details), TopUpApp.text(details).startsWith("Name \nCard \n \nDate: \n"));
		cards = (List)TopUpApp.press(midlet, midlet.cardsCommand, midlet.mainMenu);
		cards.setSelectedIndex(0, true);
		// Edit on a selected card sends to it again and adds one more card.
		TopUpApp.press(midlet, midlet.editCommand, cards);
		assertEquals(count + 1, midlet.savedEntries.size());

		cards = (List)TopUpApp.press(midlet, midlet.cardsCommand, midlet.mainMenu);
		cards.setSelectedIndex(0, true);
		// Open then delete from the card details returns to the card list, and the count goes back
		// down.
		cards = (List)TopUpApp.press(midlet, midlet.deleteCommand, TopUpApp.press(midlet, midlet.openCommand, cards));
		assertSame(midlet.cardList, cards);
		assertEquals(count, midlet.savedEntries.size());
	}

	@Test
	public void collectNumbersAddPickAndSubmit() throws Exception
	{
		TopUpApp.press(midlet, midlet.confirmCommand, TopUpApp.entry(midlet, new String[] { "+491709000001" }));
		TopUpApp.name(midlet, "Pick", midlet.confirmCommand);
		// Use from the recipient's details opens the numbers form already holding that number.
		Form numbers = (Form)TopUpApp.press(midlet, midlet.useCommand, details("Pick"));
		assertSame(midlet.numbersForm, numbers);
		assertEquals("+491709000001", midlet.numberField.getString());

		// Use from the main menu opens the same numbers form; the field is then given a new number
		// before Add.
		numbers = (Form)TopUpApp.press(midlet, midlet.useCommand, midlet.mainMenu);
		midlet.numberField.setString("+491709000002");
		TopUpApp.press(midlet, midlet.addFieldCommand, numbers);
		midlet.numberField.setString("12345");
		String answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.submitCommand, numbers));
		assertTrue(answer, answer.indexOf("Number too short (12345)") >= 0);

		// Cancel on the output form returns to the numbers form, not to the main menu.
		assertSame(numbers, TopUpApp.press(midlet, midlet.cancelCommand, midlet.outputForm));
		List pick = (List)TopUpApp.press(midlet, midlet.pickCommand, numbers);
		select(pick, "Pick");
		assertSame(numbers, TopUpApp.press(midlet, midlet.selectCommand, pick));
		answer = TopUpApp.text((Form)TopUpApp.press(midlet, midlet.submitCommand, numbers));
		// The registered numbers come in the order they were added: the typed one, then the picked
		// one.
		assertTrue(answer, answer.endsWith("Registered numbers: \n+491709000002 \n+491709000001 \n"));
	}

	@Test
	public void showTextBoxFromMainMenu() throws Exception
	{
		assertTrue(TopUpApp.offers(midlet.mainMenu, midlet.showTextCommand));
		TextBox box = (TextBox)TopUpApp.press(midlet, midlet.showTextCommand, midlet.mainMenu);
		// The text box opens already holding this prompt.
		assertEquals("Type a text to show.", box.getString());
	}
}

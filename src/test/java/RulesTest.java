/*
 * Calls TopUpMidlet's matching, sorting, validation, persistence and status methods directly on a
 * midlet started from the plain descriptor, with no gateway. Recipients are String[][] built by
 * newEntry, with the numbers at index 2 and a tag at [1][0]; cards are String[][][] holding a time
 * value at [0][0][0] and the recipient at [1]. The tests share the midlet, and the last one adds
 * to the savedRecipients left by the one before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the recipient jobs rest on: matching, ordering, validation, the saved record and the status flags. */
public class RulesTest
{
	private static TopUpMidlet midlet;

	@BeforeClass
	public static void startApp() throws Exception
	{
		midlet = TopUpApp.startToMenu("TopUp.jad");
	}

	/** A recipient with this name and these numbers. */
	private static String[][] recipient(String name, String[] numbers)
	{
		Vector list = new Vector();
		for (int i = 0; i < numbers.length; ++i)
		{
			list.addElement(numbers[i]);
		}
		// The name may be empty; the sort test shows such a recipient labelled by its number.
		return midlet.newEntry(name, "", list, "-1");
	}

	/** The labels of the list in the order that the main menu shows them (last first). */
	private static String shown(Vector list)
	{
		StringBuffer labels = new StringBuffer();
		// Goes from the end so the labels read in the main menu's order.
		for (int i = list.size(); i-- > 0; )
		{
			labels.append(midlet.entryLabel((String[][])list.elementAt(i))).append(' ');
		}
		return labels.toString().trim();
	}

	@Test
	public void numbersMatchByTheirLastDigits()
	{
		// Numbers match when their trailing digits agree, so the +49 and 0 forms of one number
		// match, and 12345 matches 912345.
		assertTrue(midlet.sameSuffix("+491701234567", "01701234567"));
		assertFalse(midlet.sameSuffix("+491701234567", "+491701234568"));
		assertTrue(midlet.sameSuffix("12345", "912345"));
		String[][] both = recipient("", new String[] { "+491701234567", "+491709999999" });
		// Recipients match when each number of either has a match in the other, in any order; an
		// extra number on either side fails the match.
		assertTrue(midlet.isMatch(both, recipient("", new String[] { "01709999999", "01701234567" })));
		assertFalse(midlet.isMatch(both, recipient("", new String[] { "+491701234567" })));
		assertFalse(midlet.isMatch(recipient("", new String[] { "+491701234567" }), both));
	}

	@Test
	public void eachSortOrderPutsItsKindFirstThenSortsByLabel()
	{
		Vector list = new Vector();
		list.addElement(recipient("beta", new String[] { "+491701000001" }));
		list.addElement(recipient("Alpha", new String[] { "+491701000002", "+491701000003" }));
		list.addElement(recipient("", new String[] { "+491701000004" }));
		list.addElement(recipient("Gamma", new String[] { "+491701000005", "+491701000006" }));
		// Order 3 sorts by label alone, ignoring case; the unnamed recipient is labelled by its
		// number, and "+" sorts before letters.
		assertEquals("+491701000004 Alpha beta Gamma", shown(midlet.sortedCopy(list, 3)));
		// Order 1 puts recipients with several numbers first, then the single ones, each part by
		// label.
		assertEquals("Alpha Gamma +491701000004 beta", shown(midlet.sortedCopy(list, 1)));
		// Order 2 puts single-number recipients first, then those with several numbers.
		assertEquals("+491701000004 beta Alpha Gamma", shown(midlet.sortedCopy(list, 2)));
		assertTrue(midlet.compareEntries((String[][])list.elementAt(1), (String[][])list.elementAt(3), 3) < 0);

		Vector sorted = midlet.sortedCopy(list, 3);
		// insertSorted puts Delta between beta and Gamma without sorting the whole list again.
		midlet.insertSorted(sorted, recipient("Delta", new String[] { "+491701000007" }), 3);
		assertEquals("+491701000004 Alpha beta Delta Gamma", shown(sorted));
	}

	@Test
	public void entryFieldsReportShortOrMissingNumbersAndDropDuplicates() throws Exception
	{
		// Clearing the form makes the first call build it anew; each call adds one field, giving
		// the three used below.
		midlet.entryForm = null;
		midlet.createEntryForm();
		midlet.createEntryForm();
		midlet.createEntryForm();
		assertFalse(midlet.validateFields());
		assertTrue(TopUpApp.text(midlet.outputForm).indexOf("0 Phone no.") >= 0);

		((TextField)midlet.entryFields.elementAt(0)).setString("00491701234567");
		((TextField)midlet.entryFields.elementAt(1)).setString("0012345");
		assertFalse(midlet.validateFields());
		// A leading 00 is shown as +, so 0012345 is reported as +12345, while the long 00 number
		// passes.
		assertEquals("Number too short (+12345) \n", TopUpApp.text(midlet.outputForm));

		((TextField)midlet.entryFields.elementAt(1)).setString("+491701234567");
		((TextField)midlet.entryFields.elementAt(2)).setString("+491707654321");
		assertTrue(midlet.validateFields());
		// Field 1 matches field 0 by suffix and is dropped; the first spelling, 00491701234567, is
		// the one kept.
		midlet.removeDuplicateFields();
		String[][] entry = midlet.buildEntryFromFields();
		assertEquals(2, entry[2].length);
		assertEquals("00491701234567", entry[2][0]);
		assertEquals("+491707654321", entry[2][1]);
	}

	@Test
	public void savedRecordKeepsSettingsRecipientsAndCards() throws Exception
	{
		midlet.savedRecipients = new Vector();
		midlet.savedEntries = new Vector();
		String[][] group = midlet.addSorted(midlet.savedRecipients, recipient("Group", new String[] { "+491702000001", "+491702000002" }), 3);
		String[][] single = midlet.addSorted(midlet.savedRecipients, recipient("Single", new String[] { "+491702000003" }), 3);
		midlet.savedEntries.addElement(midlet.newSavedEntry(single, "1700000000"));
		midlet.savedEntries.addElement(midlet.newSavedEntry(group, "1700000100"));
		midlet.sortOrder = 2;
		midlet.savedRecipients = midlet.sortedCopy(midlet.savedRecipients, 2);
		midlet.targetNumber = "+491702000009";
		// Every field is reset before loadState, so each assert sees a value that came back from
		// the record.
		midlet.saveState();

		midlet.savedRecipients = new Vector();
		midlet.savedEntries = new Vector();
		midlet.sortOrder = 3;
		midlet.targetNumber = "";
		midlet.loadState();
		assertEquals(2, midlet.sortOrder);
		assertEquals("+491702000009", midlet.targetNumber);
		// The load keeps the order that sortOrder 2 gave the list.
		assertEquals("Single Group", shown(midlet.savedRecipients));
		assertEquals(2, midlet.savedEntries.size());
		String[][][] card = (String[][][])midlet.savedEntries.elementAt(1);
		assertEquals("1700000100", card[0][0][0]);
		assertEquals("+491702000002", card[1][2][1]);
		// After loading, the card refers to the very recipient object in savedRecipients that
		// matches group.
		assertSame(card[1], midlet.findMatch(midlet.savedRecipients, group));
	}

	@Test
	public void statusFlagsClearTagsAndRaiseTheNotice() throws Exception
	{
		String[][] tagged = recipient("Tagged", new String[] { "+491703000001" });
		tagged[1][0] = "G1";
		midlet.savedRecipients.addElement(tagged);
		// The status handler writes its texts to the output form, so the form has to exist first.
		midlet.createOutputForm();
		// Status byte 2 keeps the tags and sets serviceAvailable.
		assertTrue(midlet.handleServerStatus((short)0, (byte)2));
		assertEquals("G1", tagged[1][0]);
		assertTrue(midlet.serviceAvailable);

		// Status byte 1 clears every recipient's tag and unsets serviceAvailable.
		assertTrue(midlet.handleServerStatus((short)0, (byte)1));
		assertEquals("", tagged[1][0]);
		assertFalse(midlet.serviceAvailable);

		// A nonzero code returns false and appends its text; code 99 has no own text and gets the
		// general error with its number.
		assertFalse(midlet.handleServerStatus((short)7, (byte)0));
		assertFalse(midlet.handleServerStatus((short)99, (byte)0));
		assertEquals("This voucher has been used already. (7)An error occurred. (99)", TopUpApp.text(midlet.outputForm));
	}
}

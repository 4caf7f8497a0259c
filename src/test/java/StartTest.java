/*
 * Starts the MIDlet from TopUp.jad and checks the first run. First comes the home splash, whose
 * last item names version 1.0.0 in English. Once the background session is ready, the About screen
 * follows, and its home command leads to the main menu with bit 1 of shownFlags set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class StartTest
{
	@Test
	public void firstRunShowsSplashThenInfoThenMainMenu() throws Exception
	{
		TopUpMidlet midlet = TopUpApp.start("TopUp.jad");
		assertSame(midlet.homeForm, midlet.display.getCurrent());
		assertTrue(((StringItem)midlet.homeForm.get(midlet.homeForm.size() - 1)).getText().indexOf("1.0.0 (English)") >= 0);

		TopUpApp.waitIdle(midlet);
		assertTrue(midlet.session.ready);
		assertSame(midlet.aboutForm, midlet.display.getCurrent());
		assertEquals("About", midlet.aboutForm.getTitle());

		List menu = (List)TopUpApp.press(midlet, midlet.homeCommand, midlet.aboutForm);
		assertSame(midlet.mainMenu, menu);
		assertEquals("New recipient", menu.getString(0));
		assertEquals(1, midlet.shownFlags & 1);
	}
}

/*
 * Builds saved state in one TopUpMidlet, exits it through its exit command, starts a new instance
 * in the same emulator and checks that recipients, their order, cards and the sort order come
 * back. It runs its own gateway instead of extending GatewayTest, because the midlet is replaced
 * during the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Exit (PLAN.md 22), then a new start in the same host keeps everything (20). */
public class RestartTest
{
	@Test
	public void exitThenStartAgainKeepsRecipientsCardsAndSettings() throws Exception
	{
		GatewayStandIn gateway = new GatewayStandIn(0, GatewayStandIn.DEFAULT_FEATURES);
		try
		{
			TopUpMidlet midlet = TopUpApp.startToMenu(TopUpApp.jad(gateway.url()));
			TopUpApp.press(midlet, midlet.sendCommand, TopUpApp.entry(midlet, new String[] { "+491720000001" }));
			TopUpApp.name(midlet, "Kept", midlet.editCommand);
			TopUpApp.press(midlet, midlet.modeCommand, midlet.mainMenu);
			// Mode index 2 sets sortOrder 2, which the new instance must report.
			midlet.modeChoice.setSelectedIndex(2, true);
			TopUpApp.press(midlet, midlet.confirmCommand, midlet.modeForm);
			TopUpApp.press(midlet, midlet.confirmCommand, TopUpApp.entry(midlet, new String[] { "+491720000002" }));
			TopUpApp.name(midlet, "Alpha", midlet.confirmCommand);
			// Index 1 holds Alpha, ahead of Kept; once it is renamed to Zulu the order becomes
			// Kept, Zulu, and it must stay so after the restart.
			midlet.mainMenu.setSelectedIndex(1, true);
			TopUpApp.press(midlet, midlet.renameCommand, TopUpApp.press(midlet, midlet.openCommand, midlet.mainMenu));
			midlet.renameField.setString("Zulu");
			TopUpApp.press(midlet, midlet.confirmCommand, midlet.renameForm);

			midlet.commandAction(midlet.exitCommand, midlet.mainMenu);
			// After exit the emulator no longer holds this instance as its current MIDlet.
			assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

			((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
			TopUpMidlet again = TopUpApp.current();
			assertNotSame(midlet, again);
			TopUpApp.waitIdle(again);
			// The restarted midlet has to end on the main menu once its startup work is idle.
			assertSame(again.mainMenu, again.display.getCurrent());
			assertEquals("Kept", again.mainMenu.getString(1));
			assertEquals("Zulu", again.mainMenu.getString(2));
			assertTrue(again.cardList.getString(0).startsWith("Kept "));
			assertEquals(2, again.sortOrder);
		}
		finally
		{
			// Stopped even on failure, since this gateway belongs to this test alone.
			gateway.stop();
		}
	}
}

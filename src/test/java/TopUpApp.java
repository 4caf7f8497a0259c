import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts TopUpMidlet in MicroEmulator's Headless host in this JVM and drives it as key presses do. */
public class TopUpApp
{
	/** Start the MIDlet from the JAD and return it once it shows its first screen. */
	public static TopUpMidlet start(String jad) throws Exception
	{
		// With the system class loader, the MIDlet is loaded by the same loader as the tests.
		// Without it, the instanceof check and the casts below would fail.
		Headless.main(new String[] { "--usesystemclassloader", "TopUpMidlet", "--propertiesjad", jad });
		return current();
	}

	/** Wait until the host runs a TopUpMidlet that shows its first screen, and return it. */
	public static TopUpMidlet current() throws Exception
	{
		// This gives the host 10 s to create the MIDlet, its display and a first screen.
		long end = System.currentTimeMillis() + 10000L;
		while (!(MIDletBridge.getCurrentMIDlet() instanceof TopUpMidlet) || ((TopUpMidlet)MIDletBridge.getCurrentMIDlet()).display == null
			|| ((TopUpMidlet)MIDletBridge.getCurrentMIDlet()).display.getCurrent() == null)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new IllegalStateException("the host did not start TopUpMidlet");
			}
			Thread.sleep(20L);
		}
		return (TopUpMidlet)MIDletBridge.getCurrentMIDlet();
	}

	/** Wait until no background task of the MIDlet runs and the host has shown the screens set until then. */
	public static void waitIdle(TopUpMidlet midlet) throws Exception
	{
		long end = System.currentTimeMillis() + 20000L;
		// This waits up to 20 s until showBusy is back to zero.
		while (midlet.showBusy != 0)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new IllegalStateException("a background task did not end");
			}
			Thread.sleep(20L);
		}
		final boolean[] shown = { false };
		// callSerially runs the task on the event thread after the events queued before it. So
		// once shown[0] is true, the earlier setCurrent calls have taken effect.
		midlet.display.callSerially(new Runnable()
		{
			public void run()
			{
				shown[0] = true;
			}
		});
		while (!shown[0])
		{
			Thread.sleep(10L);
		}
	}

	/** Press the command on the screen and wait until its work is done. */
	public static Displayable press(TopUpMidlet midlet, Command command, Displayable screen) throws Exception
	{
		// This calls commandAction on the test thread, as a key press would, rather than through
		// the host's event queue.
		midlet.commandAction(command, screen);
		waitIdle(midlet);
		return midlet.display.getCurrent();
	}

	/** Write a copy of TopUp.jad whose Gateway-URL points at the given gateway, and return its path. */
	public static String jad(String gatewayUrl) throws Exception
	{
		File jad = File.createTempFile("TopUp", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File("TopUp.jad").toPath()), "UTF-8");
		// ".*" stops at the line end, so only the value of the Gateway-URL line changes.
		Files.write(jad.toPath(), text.replaceAll("Gateway-URL: .*", "Gateway-URL: " + gatewayUrl).getBytes("UTF-8"));
		return jad.getPath();
	}

	/** Start the MIDlet from the JAD and pass the first run's info screen to the main menu. */
	public static TopUpMidlet startToMenu(String jad) throws Exception
	{
		TopUpMidlet midlet = start(jad);
		waitIdle(midlet);
		press(midlet, midlet.homeCommand, midlet.aboutForm);
		return midlet;
	}

	/** Open the entry form with the main menu's first item and type the numbers into its fields, adding fields as needed. */
	public static Form entry(TopUpMidlet midlet, String[] numbers) throws Exception
	{
		midlet.mainMenu.setSelectedIndex(0, true);
		Form entry = (Form)press(midlet, List.SELECT_COMMAND, midlet.mainMenu);
		assertSame(midlet.entryForm, entry);
		for (int i = 0; i < numbers.length; ++i)
		{
			// Each press of addFieldCommand is expected to add one field to entryFields, so the
			// field count keeps up with the numbers.
			if (i >= midlet.entryFields.size())
			{
				press(midlet, midlet.addFieldCommand, entry);
			}
			((TextField)midlet.entryFields.elementAt(i)).setString(numbers[i]);
		}
		return entry;
	}

	/** Name the recipient on the name form that shows and press the command there. */
	public static Displayable name(TopUpMidlet midlet, String name, Command command) throws Exception
	{
		assertSame(midlet.nameForm, midlet.display.getCurrent());
		midlet.nameField.setString(name);
		return press(midlet, command, midlet.nameForm);
	}

	/** The texts that a form shows, one after the other. */
	public static String text(Form form)
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); ++i)
		{
			// Only StringItems count. Text fields, choice groups and other items add no text.
			if (form.get(i) instanceof StringItem)
			{
				text.append(((StringItem)form.get(i)).getText());
			}
		}
		return text.toString();
	}

	/** Whether the screen offers the command, as its menu shows it to the user. */
	public static boolean offers(Displayable screen, Command command) throws Exception
	{
		// MIDP's Displayable has no public getter for its commands, so reflection reads the host's
		// list.
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return ((Vector)commands.invoke(screen)).contains(command);
	}
}

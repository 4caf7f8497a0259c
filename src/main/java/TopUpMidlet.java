/*
 * Runs a MIDP phone application that sends top-up, transfer, payment and voucher requests for
 * stored recipients to one server URL and shows the replies on LCDUI screens. User commands arrive
 * in commandAction, which builds forms and lists on demand and hands network work to startTask;
 * the thread that call starts runs one numbered action through run. Each request's reply goes
 * through checkResponse, which reads a two-byte status and a flag byte before any payload is
 * parsed. Recipients and transactions live in two Vectors of String arrays; saveState writes them
 * with the settings to the record store, and loadState reads them back at start. Navigation relies
 * on screenStack: setCurrentScreen pushes the screen being left, and goBack and popScreen remove
 * entries again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Acts as the MIDlet, as the command listener of every screen it builds, and as the Runnable whose
 * run executes one queued action per started thread.
 */
public class TopUpMidlet extends MIDlet implements Runnable, CommandListener
{
	/** The URL of the server's execution script. */
	public static String serverUrl = "https://203.0.113.7/gateway/worldcall.php";

	/** A text box opened from the main menu. */
	public TextBox textBox;

	/** Text fields for form input. */
	public TextField
		nameField,
		targetField,
		renameField,
		numberField,
		serialField;

	/** Input fields of the selected voucher product. */
	public TextField[] amountFields;

	/** Options for user input. */
	public ChoiceGroup modeChoice, routeChoice, optionChoice, languageChoice, flagChoice, typeChoice;

	/** The application lists. */
	public List
		cardList,
		mainMenu,
		pickList,
		providerList,
		pendingList,
		productList;

	/** The individual application commands; submitCommand is used for pushing the data flow forward. */
	public Command
		okCommand, backCommand, selectCommand, homeCommand, cancelCommand, submitCommand, exitCommand, hideCommand,
		addFieldCommand, deleteCommand, confirmCommand, aboutCommand, infoCommand, useCommand, closeCommand,
		sendCommand, editCommand, changeCommand, priceCommand, renameCommand, openCommand, updateCommand,
		checkCommand, balanceCommand, newCommand, backToMenuCommand, cardsCommand, supportCommand, pickCommand,
		settingsCommand, voucherEntryCommand, cardCheckCommand, joinCommand, routeCommand, modeCommand,
		languageCommand, termsCommand, flagCommand, menuCommand, typeCommand, voucherCommand, fillCommand,
		profileCommand, showTextCommand;

	/** The application screens.
		<br>homeForm is the opening splash.
		<br>outputForm is used to show messages, optionally concatenated with results.
		<br>entryForm is for entering a recipient by number.
	*/
	public Form
		homeForm,
		outputForm,
		entryForm,
		infoForm,
		aboutForm,
		numbersForm,
		nameForm,
		targetForm,
		renameForm,
		detailsForm,
		resultForm,
		updateForm,
		promoForm,
		settingsForm,
		topUpForm,
		amountForm,
		cashbackForm,
		routeForm,
		modeForm,
		languageForm,
		flagForm,
		termsForm,
		typeForm,
		voucherForm,
		noticeForm,
		warningForm,
		firstHintForm,
		secondHintForm,
		productForm;

	/** The handle to activate/deactivate device interfaces. */
	public Display display;

	/** A stack of screens to go back to. */
	public Vector screenStack = new Vector();

	/** Voucher product descriptions received from the server. */
	public Vector[] productData;

	/** The current application state variables. */
	public Displayable
		currentScreen = null,
		previousScreen = null;

	/** Message icons for recipients and transactions. */
	public Image[] icons;

	/**
	 * The number TextFields of entryForm in on-screen order; recreated whenever entryForm is built
	 * from null, and read by validateFields, removeDuplicateFields and buildEntryFromFields.
	 */
	public Vector entryFields;
	/**
	 * Transaction records { {{time}}, recipient } in the order they were made; the card list shows
	 * them reversed, so card list item k maps to element size - 1 - k.
	 */
	public Vector savedEntries;
	/**
	 * Numbers gathered for the a=t upload, filled from numbersForm or from transfer replies whose
	 * per-number flag byte has its low two bits clear.
	 */
	public Vector phoneNumbers;
	/**
	 * Recipient records { {name}, {tag}, numbers, {time} }, kept in the order insertSorted
	 * produces and shown reversed in mainMenu after its fixed first item.
	 */
	public Vector savedRecipients;
	/**
	 * One semicolon-separated amount string per providerList item, in the same order as
	 * providerCodes.
	 */
	public Vector providerAmounts;
	/**
	 * Provider codes sent as the cc= parameter, matched to providerList by item index.
	 */
	public Vector providerCodes;

	/**
	 * Number sent as the s= parameter when sharedMode is set; it is persisted by saveState and
	 * prefills the target form.
	 */
	public String targetNumber = "";

	/**
	 * Transaction opened from the card list, or null when the details came from a recipient;
	 * deleteCommand uses this to choose what to remove.
	 */
	public String[][][] selectedEntry;
	/**
	 * Recipient that send, quote, details, rename and fill act on; sendTransfer replaces it with
	 * the stored record after a transfer.
	 */
	public String[][] selectedRecipient;

	/**
	 * One-slot handoff between startTask and run: -1 means empty, any other value is an action
	 * code its thread has not yet taken.
	 */
	public int pendingAction = -1;

	/** Support-related capabilities. */
	public int featureFlags = 1;

	/** The preferred sort order of recipients. */
	public int sortOrder = 3;

	/** User preferences */
	public int routeIndex = 1;
	/**
	 * Where a pick from pickList goes: 0 into the entry fields, 1 into targetField, 2 into
	 * numberField.
	 */
	public int pickTarget = 0;
	/**
	 * 0 when the entry form's confirm stores a new recipient, 1 when it replaces the numbers of
	 * selectedRecipient.
	 */
	public int entryMode = 0;

	/** The number of running background tasks. */
	public int showBusy = 0;

	/** Screens that have been shown once already. */
	public int shownFlags = 0;

	/**
	 * Persisted as a short from storage version 6 on, and as a single byte in version 5.
	 */
	public short serverTag = 0;
	public byte spareByte = 0;
	/**
	 * Index chosen on typeForm, 0 or 1; it preselects that choice and picks the text shown in
	 * settings.
	 */
	public byte typeIndex = 1;
	/**
	 * 0 or 1 from flagForm; a nonzero value adds commands and texts to the main menu, the about
	 * text, details and settings.
	 */
	public byte flagIndex = 0;
	/**
	 * A nonzero value lets queryPriceQuote ask for quote type 1 when the feature bit for the
	 * number count is set.
	 */
	public byte sendMode = 0;
	public byte spareFlag = 0;

	/** Application states. */
	public boolean sharedMode = false;
	/**
	 * Set when the recipient came from a stored record, so sendTransfer goes on even with no
	 * numbers and the target form offers send instead of continuing to entry.
	 */
	public boolean fromSaved = false;
	/**
	 * Set by sendTransfer from recentCall or connected; while set, text 195 is not appended and
	 * the promo form's back command queues action 9.
	 */
	public boolean skipPrompt = false;
	/**
	 * Guards session.startup so showSplash runs it once, even when the splash task is started
	 * again from homeForm.
	 */
	public boolean started = false;
	/**
	 * Cleared at the start of every commandAction and set only for the main menu's card check,
	 * which makes cardCheck keep the screen stack.
	 */
	public boolean shownAll = false;
	/**
	 * Makes showSplash pause for three seconds only on its first run.
	 */
	public boolean initialized = false;
	/**
	 * Set after a language change; sendRequest then uploads the language before its next request,
	 * and uploadLocation clears it on success.
	 */
	public boolean pendingLogUpload = false;
	/**
	 * Bit 2 of the last reply's flag byte; checkNotice shows its notice only while this is set.
	 */
	public boolean serviceAvailable = false;

	/** A helper that abstracts remote procedure calls from the application code. */
	public RemoteSession session;

	/** Timestamp of the last server contact to ask for the features of interest. */
	public static long lastSupportCheck = -1L;

	/** Timestamp of the last storage warning. */
	public static long lastAlertTime = -1L;

	/** Timestamp of the last user notice. */
	public static long lastNoticeTime = -1L;

	/**
	 * Only the record vectors are made here; the display, the session and every screen wait for
	 * the first startApp.
	 */
	public TopUpMidlet()
	{
		savedEntries = new Vector();
		savedRecipients = new Vector();
		phoneNumbers = new Vector();
	}

	/** Go back to the home screen. */
	public final void goHome()
	{
		// Passing null to Display.setCurrent asks MIDP to move the application to the background;
		// the screen being left is still pushed, so goBack can return to it later.
		if (display != null)
		{
			setCurrentScreen(null);
		}
	}

	/**
	 * Nothing is written here; state reaches the record store only through the saveState calls
	 * made elsewhere.
	 */
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
	}

	/**
	 * Nothing is released on pause; on resume startApp shows the remembered screen again.
	 */
	public final void pauseApp()
	{
	}

	public final void startApp() throws MIDletStateChangeException
	{
		/** Create shared interface objects once the device interfaces have been set up. */
		if (display == null)
		{
			// Order matters: the session must exist before any screen reads texts from it, and
			// loadState runs before initScreens so the lists and menus are built from the stored
			// records, feature bits and flagIndex.
			display = Display.getDisplay(this);
			session = new RemoteSession(this);
			loadState();
			initScreens();
			// Action 0 runs showSplash on a background thread, so its three-second pause does not
			// block the UI thread.
			startTask(0);
		}
		else
		{
			/** Restore a previous application state. */
			if (session.ready)
			{
				// With no remembered screen, goBack uses the stack or, when that is empty, goHome.
				if (currentScreen == null)
				{
					goBack();
				}
				else
				{
					display.setCurrent(currentScreen);
				}
			}
			else
			{
				/** Show the session's waiting screen. */
				display.setCurrent(session.waitScreen);
			}
		}
	}

	/** Show the main menu, preceded by the information screen on the first run. */
	public final void openMainMenu()
	{
		// Both lists are rebuilt first so the menu reflects the current records and flags; the
		// fresh stack means back from the menu has nowhere further to go.
		rebuildCardList();
		rebuildEntryList();
		screenStack = new Vector();
		// Bit 1 of shownFlags marks the first run and is saved at once, so the about screen opens
		// this way only once. That form gets homeCommand instead of cancel, and mainMenu is pushed
		// so the later goBack lands on the menu.
		if ((shownFlags & 1) == 0)
		{
			shownFlags |= 1;
			saveState();
			aboutForm.removeCommand(cancelCommand);
			aboutForm.addCommand(homeCommand);
			setCurrentScreen(aboutForm);
			screenStack.addElement(mainMenu);
			return;
		}
		setCurrentScreen(mainMenu);
	}

	/** Run the given action in a background thread, once the thread started before has taken its own. */
	public final synchronized void startTask(int pendingAction)
	{
		// Waits while the previous thread has not yet taken its action; wait releases the monitor
		// so run can clear the slot and notify. Without this loop a second call could overwrite an
		// action before its thread read it.
		while (this.pendingAction != -1)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ie) {}
		}
		this.pendingAction = pendingAction;
		Thread thread = new Thread(this);
		// showBusy counts threads started and not yet finished; run lowers it under the same lock
		// once its action returns.
		showBusy++;
		thread.start();
	}

	/** Execute the pending background action. */
	public final void run() {
		int action;
		synchronized (this)
		{
			// Takes the action and empties the slot under the lock, then wakes any startTask
			// waiting to queue the next one.
			action = pendingAction;
			pendingAction = -1;
			notifyAll();
		}
		// Codes without a case, such as 9 from the promo form, fall to default and do nothing
		// beyond the counter update.
		switch (action) {
			case 0: showSplash(); break;
			case 3: sendTransfer(); break;
			case 4: queryBalance(); break;
			case 5: queryUpdates(); break;
			case 6: queryProfile(); break;
			case 7: validateNumbers(); break;
			case 8: queryPriceQuote(); break;
			case 10: fetchSupportInfo(); break;
			case 11: queryPayments(); break;
			case 12: payOrder(); break;
			case 13: cardCheck(); break;
			case 14: joinService(); break;
			case 16: uploadVoucher(); break;
			case 17: sendAccountType(); break;
			case 22: loadTopUpTypes(); break;
			case 23: submitVoucherTopUp(); break;
			default: break;
		}
		synchronized (this)
		{
			--showBusy;
		}
	}

	/** Try to send the request, refreshing the server capabilities once a day. */
	public final byte[] sendRequest(StringBuffer params)
	{
		// Returns null when the support check is due and fails; checkResponse then reports that as
		// text 142 with RemoteSession.lastError.
		byte[] response = null;
		boolean sent = true;
		/** Check if the server version supports additional features. */
		long timeSinceLastCheck = Math.abs(System.currentTimeMillis() - lastSupportCheck);
		// 86400000 ms is 24 hours; abs keeps a clock set backwards from postponing the check, and
		// the initial -1 makes the first request check at once.
		if (timeSinceLastCheck > 86400000L) {
			sent = fetchSupportInfo();
		}
		if (sent) {
			// A pending language change is sent first; its outcome does not stop the main request.
			if (pendingLogUpload) {
				uploadLocation();
			}
			response = session.request(serverUrl, params);
		}
		return response;
	}

	/** Check the server response. */
	public final boolean checkResponse(byte[] response) {
		// A null or empty reply shows text 142 with the session's last error, a reply of one or
		// two bytes shows text 21 with code 16, and longer replies go to handleServerStatus, which
		// alone can return true.
		boolean result = false;
		if (response != null && response.length > 0) {
			if (response.length > 2) {
				// The status is built from the first two bytes, the first one shifted up by 8;
				// bytes 0 and 7 give 7, which handleServerStatus maps to text 35.
				short errorCode = (short)((response[0] << 8) | response[1]);
				result = handleServerStatus(errorCode, response[2]);
			} else {
				outputForm.append(session.getText(21) + " (16)");
			}
		} else {
			outputForm.append(session.getText(142) + " (" + RemoteSession.lastError + ")");
		}
		return result;
	}

	/** Evaluate the status code and flags of a server response. */
	public final boolean handleServerStatus(short errorCode, byte flags) {
		boolean result = false;
		// Unknown codes keep text 21; only 0 makes the result true, and its text 197 is not shown
		// here because messages are appended only on failure.
		int message = 21;
		switch (errorCode) {
			case -3:	message = 107; break;
			case -2:	message = 66; break;
			case 0:		result = true; message = 197; break;
			case 1:		message = 174; break;
			case 7:		message = 35; break;
			case 13:	message = 10; break;
			case 14:	message = 106; break;
			default:	break;
		}
		// Flag bit 1 clears the tag of every saved recipient and persists that; bit 2 is copied on
		// every reply, so each response can switch the notice on or off.
		if ((flags & 1) != 0) {
			for (int i = savedRecipients.size(); i-- > 0; ) {
				String[][] entry = ((String[][])savedRecipients.elementAt(i));
				entry[1][0] = ""; // clear the tag
			}
			saveState();
		}
		serviceAvailable = (flags & 2) != 0;
		if (!result) {
			outputForm.append(session.getText(message) + " (" + errorCode + ")");
		}
		return result;
	}

	/** This is the default application screen. */
	public final void showSplash() {
		// Runs on the task thread: the two synchronized blocks make the first-run pause and
		// session.startup each happen at most once, even when two splash tasks overlap.
		setCurrentScreen(homeForm);
		boolean shouldWait = false;
		synchronized (this)
		{
			if (!initialized)
			{
				shouldWait = true;
				initialized = true;
			}
		}
		if (shouldWait) {
			try
			{
				Thread.sleep(3000L);
			}
			catch (InterruptedException ie) {}
		}
		boolean reset = false;
		synchronized (this)
		{
			if (!started)
			{
				reset = true;
				started = true;
			}
		}
		if (reset) {
			// Runs after the optional pause, so the home form has been visible for three seconds
			// on the first start.
			session.startup();
		}
	}

	/** Query the account balance. */
	public final void queryBalance() {
		// Same shape as the other query actions: a fresh output form shows progress, the reply is
		// checked, then the status short and flag byte are skipped before the payload is read.
		createOutputForm();
		outputForm.append(session.getText(8) + " \n");
		setCurrentScreen(outputForm);
		StringBuffer params = new StringBuffer();
		params.append("a=b");
		byte[] response = sendRequest(params);
		if (checkResponse(response)) {
			try {
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(response);
				final DataInputStream dataIn = new DataInputStream(byteIn);
				try {
					// Skips the status and flag byte already evaluated by checkResponse.
					dataIn.readShort();
					dataIn.readByte();
					String message = dataIn.readUTF();
					message += " \n";
					message += dataIn.readUTF();
					createResultForm(message);
					setCurrentScreen(resultForm);
					// setCurrentScreen pushed outputForm when the result replaced it; popping it
					// means back returns to the screen that started the query.
					popScreen();
				} finally {
					dataIn.close();
					byteIn.close();
				}
			} catch (Exception exc) {
				// Any read failure, such as a reply cut short, appends text 122 under the progress
				// text.
				outputForm.append(session.getText(122));
			}
		}
	}

	/** Load the notices about available updates. */
	public final void queryUpdates() {
		createOutputForm();
		outputForm.append(session.getText(108) + " \n");
		setCurrentScreen(outputForm);
		StringBuffer params = new StringBuffer();
		params.append("a=u");
		params.append("&c=10");
		byte[] response = sendRequest(params);
		if (checkResponse(response)) {
			try {
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(response);
				final DataInputStream dataIn = new DataInputStream(byteIn);
				try {
					dataIn.readShort();
					dataIn.readByte();
					// The form must exist before readNotices, which appends one item to it per
					// notice.
					createUpdateForm();
					readNotices(dataIn);
					setCurrentScreen(updateForm);
					popScreen();
				} finally {
					dataIn.close();
					byteIn.close();
				}
			} catch (Exception exc) {
				outputForm.append(session.getText(81));
			}
		}
	}

	/** Send a card check request to the server. */
	public final void cardCheck() {
		createOutputForm();
		outputForm.append(session.getText(70) + " \n");
		setCurrentScreen(outputForm);
		StringBuffer params = new StringBuffer();
		params.append("a=cc");
		byte[] response = sendRequest(params);
		if (checkResponse(response)) {
			try {
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(response);
				final DataInputStream dataIn = new DataInputStream(byteIn);
				try {
					dataIn.readShort();
					dataIn.readByte();
					// A reply without the extra status byte counts as 1 and shows success text
					// 197; only an explicit 0 shows text 10.
					byte cardStatus;
					try {
						cardStatus = dataIn.readByte();
					} catch (Exception exc) {
						cardStatus = 1;
					}
					if (cardStatus == 0) {
						outputForm.append(session.getText(10));
					} else {
						outputForm.append(session.getText(197));
					}
					// With feature bit 0x10 and numbers still collected by a transfer, the promo
					// form opens to offer sending them.
					if ((featureFlags & 0x10) != 0 && phoneNumbers.size() > 0) {
						createPromoForm();
						setCurrentScreen(promoForm);
					}
				} finally {
					dataIn.close();
					byteIn.close();
				}
			} catch (Exception exc) {
				outputForm.append(session.getText(21));
			}
		}
		// Unless started by the main menu's card check, the two most recent stack entries are
		// dropped, whatever the reply was.
		if (!shownAll) {
			popScreen();
			popScreen();
		}
	}

	/** Join mobile service. */
	public final void joinService() {
		createOutputForm();
		outputForm.append(session.getText(54) + " \n");
		setCurrentScreen(outputForm);
		StringBuffer params = new StringBuffer();
		params.append("a=join");
		// Only success adds a text; failures were already appended by checkResponse.
		if (checkResponse(sendRequest(params))) {
			outputForm.append(session.getText(197));
		}
	}

	/** Show the profile. */
	public final void queryProfile() {
		createOutputForm();
		outputForm.append(session.getText(59) + " \n");
		setCurrentScreen(outputForm);
		StringBuffer params = new StringBuffer();
		params.append("a=p");
		params.append("&s=1");
		byte[] response = sendRequest(params);
		if (checkResponse(response)) {
			try {
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(response);
				final DataInputStream dataIn = new DataInputStream(byteIn);
				try {
					dataIn.readShort();
					dataIn.readByte();
					// Two payload strings: the first shown under text 25, the second after text
					// 133.
					String line1 = session.getText(25) + " \n \n" + dataIn.readUTF() + " \n \n" + session.getText(133) + " " + dataIn.readUTF();
					// delete(0) removes the progress text so the profile replaces it instead of
					// following it.
					outputForm.delete(0);
					outputForm.append(line1);
				} finally {
					dataIn.close();
					byteIn.close();
				}
			} catch (Exception exc) {
				outputForm.append(session.getText(81));
			}
		}
	}

	/** Show the available payment providers. */
	public final void queryPayments() {
		createOutputForm();
		outputForm.append(session.getText(91) + " \n");
		setCurrentScreen(outputForm);
		StringBuffer params = new StringBuffer();
		params.append("a=pr");
		byte[] response = sendRequest(params);
		if (checkResponse(response)) {
			try {
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(response);
				final DataInputStream dataIn = new DataInputStream(byteIn);
				try {
					dataIn.readShort();
					dataIn.readByte();
					// With no providers the same thread falls back to the profile query, which
					// builds its own output form.
					if (readProviderList(dataIn)) {
						setCurrentScreen(providerList);
						popScreen();
					} else {
						queryProfile();
					}
				} finally {
					dataIn.close();
					byteIn.close();
				}
			} catch (Exception exc) {
				outputForm.append(session.getText(21));
			}
		}
	}

	/** Request a payment with the selected provider and amount. */
	public final void payOrder() {
		createOutputForm();
		outputForm.append(session.getText(89) + " \n");
		setCurrentScreen(outputForm);
		// The two pops drop the amount form and the provider list pushed during selection, so back
		// from the output skips the finished payment flow.
		popScreen();
		popScreen();
		StringBuffer params = new StringBuffer();
		params.append("a=pp");
		// Codes and list items were appended in the same loop of readProviderList, so the selected
		// list index picks the matching code.
		params.append("&cc=" + providerCodes.elementAt(providerList.getSelectedIndex()));
		// The amount is the text of the chosen option, for example 10 from the provider string
		// 5;10;20.
		params.append("&am=" + RemoteSession.urlEncode(optionChoice.getString(optionChoice.getSelectedIndex())));
		if (checkResponse(sendRequest(params))) {
			outputForm.append(session.getText(36));
		}
	}

	/** Set the type chosen on the type form on the server. */
	public final void sendAccountType() {
		createOutputForm();
		outputForm.append(session.getText(199) + " \n");
		setCurrentScreen(outputForm);
		StringBuffer params = new StringBuffer();
		params.append("a=tvr");
		params.append("&type=" + typeChoice.getSelectedIndex());
		// Calls the session directly, so no daily support check or pending language upload happens
		// first.
		if (checkResponse(session.request(serverUrl, params))) {
			// The type is stored locally only after the server accepted it.
			typeIndex = (byte)typeChoice.getSelectedIndex();
			saveState();
			outputForm.append(session.getText(197));
		}
		// Whatever the outcome, the type form and the old settings form leave the stack and a
		// fresh settings form is pushed, so back from the output shows the current type.
		popScreen();
		popScreen();
		createSettingsForm();
		screenStack.addElement(settingsForm);
	}

	/** Redeem the entered voucher code. */
	public final void uploadVoucher() {
		createOutputForm();
		outputForm.append(session.getText(196) + " \n");
		setCurrentScreen(outputForm);
		StringBuffer params = new StringBuffer();
		params.append("a=uv");
		params.append("&c=" + RemoteSession.urlEncode(serialField.getString()));
		// Sent without the daily support check that sendRequest would add.
		byte[] response = session.request(serverUrl, params);
		if (checkResponse(response)) {
			try {
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(response);
				final DataInputStream dataIn = new DataInputStream(byteIn);
				try {
					// On success the voucher form leaves the stack so back does not reopen it; the
					// reply text follows text 67.
					popScreen();
					dataIn.readShort();
					dataIn.readByte();
					outputForm.append(session.getText(67) + " \n" + dataIn.readUTF());
				} finally {
					dataIn.close();
					byteIn.close();
				}
			} catch (Exception exc) {
				outputForm.append(session.getText(21));
			}
		}
	}

	/** Load the available voucher products. */
	public final void loadTopUpTypes() {
		createOutputForm();
		outputForm.append(session.getText(91) + " \n");
		setCurrentScreen(outputForm);
		StringBuffer params = new StringBuffer();
		params.append("a=gvt");
		byte[] response = sendRequest(params);
		if (checkResponse(response)) {
			try {
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(response);
				final DataInputStream dataIn = new DataInputStream(byteIn);
				try {
					dataIn.readShort();
					dataIn.readByte();
					// Counts are signed bytes; a count above 127 reads as negative, array creation
					// throws, and text 21 is shown.
					productData = new Vector[dataIn.readByte()];
					for (int i = 0; i < productData.length; ++i) {
						// Each product becomes a Vector { label, type code, String[] amounts,
						// Vector[] fields }, each field a Vector { label, parameter key, Integer
						// TextField constraints }; createProductForm and submitVoucherTopUp index
						// these positions.
						productData[i] = new Vector();
						String label = dataIn.readUTF();
						String type = dataIn.readUTF();
						productData[i].addElement(label);
						productData[i].addElement(type);
						String[] amounts = new String[dataIn.readByte()];
						for (int j = 0; j < amounts.length; ++j) {
							amounts[j] = dataIn.readUTF();
						}
						productData[i].addElement(amounts);
						Vector[] options = new Vector[dataIn.readByte()];
						for (int j = 0; j < options.length; ++j) {
							options[j] = new Vector();
							options[j].addElement(dataIn.readUTF());
							options[j].addElement(dataIn.readUTF());
							options[j].addElement(new Integer(dataIn.readInt()));
						}
						productData[i].addElement(options);
					}
					createProductList();
					setCurrentScreen(productList);
					popScreen();
				} finally {
					dataIn.close();
					byteIn.close();
				}
			} catch (Exception exc) {
				outputForm.append(session.getText(21));
			}
		}
	}

	/** Encrypt and encode a field value for the request. */
	public final String encodeField(String field) {
		// String.getBytes uses the platform default encoding; the session's encryption under its
		// secret key is then URL-encoded so it can travel as a parameter value.
		return RemoteSession.urlEncode(session.encrypt(session.secretKey, field.getBytes()));
	}

	/** Submit the selected voucher product with its field values. */
	public final void submitVoucherTopUp() {
		createOutputForm();
		outputForm.append(session.getText(196) + " \n");
		setCurrentScreen(outputForm);
		// The selected list index addresses productData because createProductList appends one item
		// per product in array order.
		Vector typeSettings = productData[productList.getSelectedIndex()];
		StringBuffer params = new StringBuffer();
		params.append("a=uv2");
		params.append("&c=" + encodeField(serialField.getString()));
		// type carries the product's type code, element 1 of its description.
		params.append("&type=" + RemoteSession.urlEncode((String)typeSettings.elementAt(1)));
		String amount = "";
		// optionChoice is null when the product has no amounts, and am is then sent empty.
		if (optionChoice != null) {
			amount = optionChoice.getString(optionChoice.getSelectedIndex());
		}
		params.append("&am=" + RemoteSession.urlEncode(amount));
		// Fields are sent last to first, each under its own key; amountFields[i] was built from
		// fieldSettings[i], so key and value stay paired. For fields {Phone, ph} and {Amount, amt}
		// the query gets &amt=... before &ph=....
		if (amountFields.length > 0) {
			Vector[] fieldSettings = (Vector[])typeSettings.elementAt(3);
			for (int i = fieldSettings.length; i-- > 0; ) {
				params.append("&" + fieldSettings[i].elementAt(1) + "=" + encodeField(amountFields[i].getString()));
			}
		}
		final byte[] response = session.request(serverUrl, params);
		if (checkResponse(response)) {
			try {
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(response);
				final DataInputStream dataIn = new DataInputStream(byteIn);
				try {
					// Drops the product form and product list from the stack so back skips the
					// finished purchase.
					popScreen();
					popScreen();
					dataIn.readShort();
					dataIn.readByte();
					outputForm.append(session.getText(197) + " \n" + dataIn.readUTF() + " \n");
				} finally {
					dataIn.close();
					byteIn.close();
				}
			} catch (Exception exc) {
				outputForm.append(session.getText(21));
			}
		}
	}

	/** Upload the selected language. */
	public final void uploadLocation() {
		StringBuffer params = new StringBuffer();
		params.append("a=lc");
		// Sends the code of the language the session currently uses.
		params.append("&l=" + session.languages[session.languageIndex]);
		// Uses session.request directly, since sendRequest calls this method while the flag is
		// set.
		if (checkResponse(session.request(serverUrl, params))) {
			pendingLogUpload = false;
			saveState();
		}
	}

	/** Always reports no match. */
	public final boolean checkMatch(String[][] topMatch, boolean forceCheck) {
		// With this and isConnected fixed to false, sendTransfer always adds a=d, s= and p= and
		// reads a name from the reply.
		return false;
	}

	/** Always reports no connection. */
	public final boolean isConnected(boolean forceCheck) {
		return false;
	}

	/** The normal execution option is to send a multi-recipient transfer. */
	public final void requestSend() {
		// Action 3 runs sendTransfer on a background thread.
		startTask(3);
	}

	/** Send the selected destination numbers. */
	public final void sendTransfer()
	{
		// Reset first, so a failed transfer leaves the promo form's back command without action 9.
		skipPrompt = false;

		boolean recentCall = checkMatch(selectedRecipient, sharedMode);
		boolean connected = isConnected(sharedMode);

		createOutputForm();
		outputForm.append(session.getText(200) + " \n");
		setCurrentScreen(outputForm);

		// A new recipient with no numbers stops here; a stored one goes on even without numbers.
		if (!fromSaved && selectedRecipient[2].length == 0) {
			outputForm.append("0 " + session.getText(39) + " \n");
			return;
		}

		// The stack becomes main menu then the screen that started the transfer, so back from the
		// output returns there and then to the menu.
		screenStack = new Vector();
		screenStack.addElement(mainMenu);
		screenStack.addElement(previousScreen);

		// Seconds since the epoch as text; formatTimestamp multiplies it back by 1000 for display.
		String operationDate = String.valueOf(System.currentTimeMillis() / 1000L);
		final StringBuffer query = new StringBuffer();
		if (!recentCall && !connected) {
			query.append("a=d");
			// s= is the target number in shared mode, otherwise the word SELF; p= is the route
			// index.
			query.append("&s=" + RemoteSession.urlEncode(sharedMode ? targetNumber : "SELF"));
			query.append("&p=" + routeIndex);
		}
		for (int i = 0, j = selectedRecipient[2].length; i < j; ++i) {
			// Numbers are sent as r0, r1, ... in record order.
			query.append("&r" + i + "=" + RemoteSession.urlEncode(selectedRecipient[2][i]));
		}
		final byte[] response = sendRequest(query);
		if (checkResponse(response)) {
			try {
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(response);
				final DataInputStream dataIn = new DataInputStream(byteIn);
				try {
					dataIn.readShort();
					dataIn.readByte();
					String groupTag = "";
					String name = "";
					// The first reply string is the recipient name for an a=d request, otherwise a
					// group tag; the string after it is read and skipped.
					if (!recentCall && !connected) {
						name = dataIn.readUTF();
					} else {
						groupTag = dataIn.readUTF();
					}
					if (name.length() > 0) {
						outputForm.append(session.getText(62) + " " + name + " \n");
					}
					dataIn.readUTF();
					Vector targets = new Vector();
					phoneNumbers = new Vector();
					// Each returned number is shown and becomes part of the stored record; those
					// whose flag byte has its low two bits clear are also collected for the promo
					// upload.
					byte summaryMatches = dataIn.readByte();
					for (int i = 0; i < summaryMatches; ++i) {
						String topNumber = dataIn.readUTF();
						outputForm.append(topNumber + " \n");
						targets.addElement(topNumber);
						if ((dataIn.readByte() & 3) == 0) {
							phoneNumbers.addElement(topNumber);
						}
					}
					/** Clear the tag of other recipients in the same group. */
					Vector group = filterByGroup(savedRecipients, groupTag);
					// With the empty group tag of an a=d reply, this matches every recipient whose
					// tag is already empty.
					for (int i = group.size(); i-- > 0; ) {
						((String[][])group.elementAt(i))[1][0] = "";
					}
					selectedRecipient[1][0] = groupTag;
					// The record is rebuilt from the numbers the server returned, keeping the name
					// and weekly timestamp.
					String[][] mergedRecipient = newEntry(selectedRecipient[0][0], selectedRecipient[1][0], targets, selectedRecipient[3][0]);
					// The old record is removed first so findMatch cannot return it; addSorted
					// then returns any other stored record with the same numbers, or inserts the
					// rebuilt one.
					savedRecipients.removeElement(selectedRecipient);
					// The transaction points at the same record object, so later renames also show
					// in the card list.
					savedEntries.addElement(newSavedEntry(selectedRecipient = addSorted(savedRecipients, mergedRecipient, sortOrder), operationDate));
					rebuildCardList();
					outputForm.append(session.getText(160) + " \n");
					// In shared mode the cashback offer opens next.
					if (sharedMode) {
						createCashbackForm();
						setCurrentScreen(cashbackForm);
					}
					/** Offer the number management at most once a week. */
					if (Long.parseLong(selectedRecipient[3][0]) + 604800000L > System.currentTimeMillis()) {
						// Element [3][0] holds milliseconds and 604800000 ms is seven days: within
						// a week of the last stamp the collected numbers are discarded, otherwise
						// the record is stamped now. A new record's -1 always counts as older.
						phoneNumbers = new Vector();
					} else {
						selectedRecipient[3][0] = "" + System.currentTimeMillis();
					}
					skipPrompt = (recentCall || connected);
					// The three-second pause leaves the result readable before the promo form
					// covers it.
					if ((featureFlags & 0x10) != 0 && phoneNumbers.size() > 0 && !sharedMode)
					{
						try
						{
							Thread.sleep(3000L);
						}
						catch (InterruptedException ie) {}
						createPromoForm();
						setCurrentScreen(promoForm);
					}
					if (!skipPrompt)
					{
						outputForm.append(session.getText(195) + " \n");
					}
				} catch (Exception exc) {
					// Failures while reading the payload append text 180; failures closing the
					// streams reach the outer catch and text 63.
					outputForm.append(session.getText(180));
				} finally {
					dataIn.close();
					byteIn.close();
				}
			} catch (Exception exc) {
				outputForm.append(session.getText(63));
			}
		}

		// Saved and the menu rebuilt whatever the outcome of the request.
		saveState();
		rebuildEntryList();
	}

	/** Check the collected numbers and send them to the server. */
	public final void validateNumbers() {
		// Unlike validateFields, short numbers are removed from phoneNumbers here, not only
		// reported.
		createOutputForm();

		boolean success = true;
		for (int i = 0, j = phoneNumbers.size(); i < j; ++i) {
			String topNumber = (String)phoneNumbers.elementAt(i);
			if (topNumber.length() > 0) {
				// A leading 00 is treated as +, so 00441234 is tested as +441234; the vector keeps
				// the number as entered.
				if (topNumber.startsWith("00")) {
					topNumber = "+" + topNumber.substring(2, topNumber.length());
				}
				// Under eight characters is invalid; i and j step back so the element that slid
				// into this slot is checked next. Example: 0012345 becomes +12345, six characters,
				// and is reported and removed.
				if (topNumber.length() < 8) {
					outputForm.append(session.getText(101) + " (" + topNumber + ") \n");
					success = false;
					phoneNumbers.removeElementAt(i--);
					--j;
				}
			}
		}

		// Numbers are sent only when none was rejected; empty entries are neither rejected nor
		// dropped and go out as empty parameters.
		if (success) {
			outputForm.append(session.getText(61) + " \n");
			setCurrentScreen(outputForm);

			screenStack = new Vector();
			screenStack.addElement(mainMenu);
			screenStack.addElement(previousScreen);

			final StringBuffer query = new StringBuffer();
			query.append("a=t");
			for (int i = 0, j = phoneNumbers.size(); i < j; ++i) {
				// Numbers go out as n0, n1, ... in vector order.
				query.append("&n" + i + "=" + RemoteSession.urlEncode((String)phoneNumbers.elementAt(i)));
			}

			if (checkResponse(sendRequest(query))) {
				screenStack = new Vector();
				screenStack.addElement(mainMenu);
				screenStack.addElement(previousScreen);
				String message = session.getText(3) + " \n";
				message += " \n";
				message += session.getText(95) + " \n";
				for (int i = 0, j = phoneNumbers.size(); i < j; ++i) {
					message += phoneNumbers.elementAt(i) + " \n";
				}
				outputForm.append(message);
			}
			return;
		}
		// After a rejection the output lists the short numbers for correction.
		setCurrentScreen(outputForm);
		if (screenStack.elementAt(0) == promoForm) {
			popScreen();
		}
	}

	/** Query the price of a transfer. */
	public final void queryPriceQuote() {
		createOutputForm();
		outputForm.append(session.getText(46) + " \n");
		setCurrentScreen(outputForm);
		StringBuffer params = new StringBuffer();
		params.append("a=price");
		// The target is URL-encoded inside the condition; SELF is sent when not in shared mode.
		params.append("&s=" + (sharedMode ? RemoteSession.urlEncode(targetNumber) : "SELF"));
		int directCount = 0;
		for (int i = 0, j = selectedRecipient[2].length; i < j; ++i) {
			params.append("&r" + i + "=" + RemoteSession.urlEncode(selectedRecipient[2][i]));
			++directCount;
		}
		// With no numbers no request is sent, and text 39 is shown with a count of 0.
		if (directCount == 0) {
			outputForm.append("0 " + session.getText(39));
			return;
		}
		// Type 1 is requested when sendMode is nonzero and the bit for the count is set, 2 for one
		// number and 4 for several; otherwise type 3. Three numbers with featureFlags 5 and
		// sendMode 1 give type 1.
		boolean proRate = ((directCount == 1 && (featureFlags & 2) != 0) || (directCount > 1 && (featureFlags & 4) != 0)) && sendMode != 0;
		params.append("&type=" + (proRate ? 1 : 3));
		byte[] response = sendRequest(params);
		if (checkResponse(response)) {
			try {
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(response);
				final DataInputStream dataIn = new DataInputStream(byteIn);
				try {
					dataIn.readShort();
					dataIn.readByte();
					// Payload: teaser, cost, then a note count and that many notes, read in turn.
					String teaser = dataIn.readUTF();
					String cost = dataIn.readUTF();
					// Removes the progress text so the quote replaces it.
					outputForm.delete(0);
					String header = session.getText(11) + " \n";
					header += cost + " \n";
					header += " \n";
					header += session.getText(62) + " \n";
					header += teaser;
					outputForm.append(header);
					byte numNotes = dataIn.readByte();
					if (numNotes > 0) {
						String notes = "";
						for (int i = numNotes; i-- > 0; ) {
							notes += dataIn.readUTF();
							notes += " \n";
						}
						outputForm.append(session.getText(44) + " \n" + notes);
					}
				} catch (Exception exc) {
					outputForm.append(session.getText(180));
				} finally {
					dataIn.close();
					byteIn.close();
				}
			} catch (Exception exc) {
				outputForm.append(session.getText(63));
			}
		}
	}

	/** Ask the server for its supported features and rebuild the menus when they changed. */
	public final boolean fetchSupportInfo() {
		StringBuffer params = new StringBuffer();
		params.append("a=support");
		// Calls the session directly because sendRequest calls this method when the check is due.
		byte[] response = session.request(serverUrl, params);
		boolean success = checkResponse(response);
		if (success) {
			try {
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(response);
				final DataInputStream dataIn = new DataInputStream(byteIn);
				try {
					dataIn.readShort();
					dataIn.readByte();
					// The payload is the feature bit set; menus are rebuilt only on a change,
					// since their commands depend on these bits.
					short result = dataIn.readShort();
					if (result != featureFlags) {
						featureFlags = result;
						refreshMenus();
					}
					// The time moves on only after a fully read reply, so a failed check is
					// retried on the next request.
					lastSupportCheck = System.currentTimeMillis();
					saveState();
				} catch (Exception exc) {
					success = false;
				} finally {
					dataIn.close();
					byteIn.close();
				}
			} catch (Exception exc) {
				success = false;
			}
		}
		return success;
	}

	/** Read a vector of user notices. */
	public final void readNotices(DataInputStream dataIn) throws IOException {
		// The count is a signed byte read once; each notice has a fixed field order that must be
		// read completely before the next one starts.
		for (int i = dataIn.readByte(); i-- > 0; ) {
			String sourceURL = dataIn.readUTF();
			String version = dataIn.readUTF();
			String[] capabilities = new String[dataIn.readByte()];
			for (int j = 0; j < capabilities.length; ++j) {
				capabilities[j] = dataIn.readUTF();
			}
			String prop = dataIn.readUTF();
			String value = dataIn.readUTF();
			byte level = dataIn.readByte();
			// Every field is read before display, so a notice that fails to show is skipped
			// without losing the stream position.
			try {
				showNotice(sourceURL, version, capabilities, prop, value, level);
			} catch (Exception exc) {}
		}
	}

	/** Display an individual notice. */
	public final void showNotice(String sourceURL, String version, String[] capabilities, String prop, String value, byte level) {
		updateForm.append(buildNotice(sourceURL, version, capabilities, prop, value, level) + "--- \n");
	}

	/** Construct a message string from available notice data. */
	public final String buildNotice(String sourceURL, String version, String[] capabilities, String prop, String value, byte level) {
		String message = "";

		message += sourceURL + " \n";
		message += session.getText(165) + " \n";
		message += version + " \n";
		message += session.getText(198) + " \n";
		for (int i = 0; i < capabilities.length; ++i) {
			message += capabilities[i] + " \n";
		}
		message += prop + " = " + value + " \n";
		// Levels 1 to 4 each add one text; any other value adds nothing but the line break.
		switch (level) {
			case 1: message += session.getText(185); break;
			case 2: message += session.getText(58); break;
			case 3: message += session.getText(145); break;
			case 4: message += session.getText(6); break;
			default: break;
		}
		message += " \n";

		return message;
	}

	/** Return all recipients that carry the given tag. */
	public final Vector filterByGroup(Vector listRef, String tag)
	{
		Vector matchingEntries = new Vector();
		for (int i = 0, j = listRef.size(); i < j; ++i)
		{
			String[][] test = (String[][])listRef.elementAt(i);
			// equals is called on the tag argument, so tag must not be null; each record is
			// compared by its [1][0] element.
			if (tag.equals(test[1][0]))
			{
				matchingEntries.addElement(test);
			}
		}
		return matchingEntries;
	}

	/** Find a recipient that matches the given search criteria. */
	public final String[][] findMatch(Vector listRef, String[][] pattern)
	{
		// Returns the first record in vector order that isMatch accepts, or null when none does.
		for (int i = 0, j = listRef.size(); i < j; ++i)
		{
			String[][] test = (String[][])listRef.elementAt(i);
			if (isMatch(test, pattern))
			{
				return test;
			}
		}
		return null;
	}

	/** Compare two phone numbers by their tail ends, case-insensitively.
		<br>The compared length is the shorter length minus 4, but at least 8 and never more than either length.
	*/
	public final boolean sameSuffix(String a, String b)
	{
		// Example: +4912345678 (11) and 012345678 (9) give min 9, minus 4 is 5, raised to 8,
		// capped at 11 and 9, so the last eight characters 12345678 are compared and match. With
		// lengths 7 and 3 the caps give 3.
		int wantedLength = Math.min(Math.max(Math.min(a.length(), b.length()) - 4, 8), a.length());
		wantedLength = Math.min(wantedLength, a.length());
		wantedLength = Math.min(wantedLength, b.length());
		// Lower-casing both means letters typed in different case do not make two numbers differ.
		return (a.toLowerCase().substring(a.length() - wantedLength, a.length()).equals(b.toLowerCase().substring(b.length() - wantedLength, b.length())));
	}

	/** Check that every number of the first entry has a match in the second one, optionally in both directions. */
	public final boolean matchesEntries(String[][] a, String[][] b, boolean commonPrefix)
	{
		boolean equal = true;
		// For each number of a, looks for any number of b with the same suffix; a record with no
		// numbers matches anything in this direction.
		for (int i = a[2].length; i-- > 0; )
		{
			boolean same = false;
			for (int j = b[2].length; j-- > 0 && !same; )
			{
				same |= sameSuffix(a[2][i], b[2][j]);
			}
			equal &= same;
		}
		if (commonPrefix)
		{
			// The reverse pass with false stops further recursion. Example: a {+4912345678} and b
			// {012345678, 0555}: a is covered by b, but 0555 against +4912345678 compares 0555
			// with 5678, so the records do not match.
			equal &= matchesEntries(b, a, false);
		}
		return equal;
	}

	/** Assess if two recipient records contain the same numbers. */
	public final boolean isMatch(String[][] a, String[][] b)
	{
		return matchesEntries(a, b, true);
	}

	/** Assemble a new record { name, tag, numbers, timestamp }. */
	public final String[][] newEntry(String name, String tag, Vector recipientList, String flags)
	{
		// Element 3 is parsed by sendTransfer as a millisecond timestamp; buildEntryFromFields
		// passes -1 for a record never stamped.
		String[][] recipient = new String[4][];

		recipient[0] = new String[1];
		recipient[0][0] = name;

		recipient[1] = new String[1];
		recipient[1][0] = tag;

		recipient[3] = new String[1];
		recipient[3][0] = flags;

		recipient[2] = new String[recipientList.size()];
		for (int i = 0, j = recipientList.size(); i < j; ++i)
		{
			recipient[2][i] = (String)recipientList.elementAt(i);
		}

		return recipient;
	}

	/** Assemble a transaction record from a recipient and a timestamp. */
	public final String[][][] newSavedEntry(String[][] target, String tag)
	{
		String[][][] newEntry = new String[2][][];

		newEntry[0] = new String[1][1];
		newEntry[0][0][0] = tag;

		// The recipient array is stored by reference, not copied, so the transaction and the
		// recipient list share one record.
		newEntry[1] = target;

		return newEntry;
	}

	/** Add a recipient to a vector if it did not exist before and return the vector element that matches the given descriptor. */
	public final String[][] addSorted(Vector listRef, String[][] recipient, int priority)
	{
		/** Return the found recipient if one exists already. */
		String[][] foundRecipient = findMatch(listRef, recipient);
		// Only a record with no matching numbers is inserted; otherwise the given one is dropped
		// and callers must use the returned record.
		if (foundRecipient == null)
		{
			insertSorted(listRef, recipient, priority);
			foundRecipient = recipient;
		}
		return foundRecipient;
	}

	/** Insert a recipient record at its sorted position. */
	public final void insertSorted(Vector listRef, String[][] recipient, int priority)
	{
		int k = 0;
		// Inserts before the first element that compares lower than the new record, else appends,
		// so the vector runs from highest to lowest and lists show it reversed. With labels,
		// inserting b into {c, a} stops at a and gives {c, b, a}.
		for (int i = 0, j = listRef.size(); j != 0 && i < j && k == 0; ++i)
		{
			if (compareEntries((String[][])listRef.elementAt(i), recipient, priority) < 0)
			{
				listRef.insertElementAt(recipient, i);
				k = 1;
			}
		}

		if (k == 0)
		{
			listRef.addElement(recipient);
		}
	}

	/** Return a sorted copy of the list, based on a given entry priority rule set. */
	public final Vector sortedCopy(Vector listRef, int priority)
	{
		Vector replacement = new Vector();
		// Rebuilds by insertion from the last element to the first into a new vector; the old
		// vector is left as it was.
		for (int i = listRef.size(); i-- > 0; )
		{
			insertSorted(replacement, (String[][])listRef.elementAt(i), priority);
		}
		return replacement;
	}

	/** Return the recipient's name or, without one, its first number. */
	public final String entryLabel(String[][] recipient) {
		// Falls back to the first number when the name is empty.
		if (recipient[0][0].length() == 0 || recipient[0][0] == null) {
			return recipient[2][0];
		} else {
			return recipient[0][0];
		}
	}

	/** Compare two recipient entries either by their number count or by their labels. */
	public final int compareEntries(String[][] a, String[][] b, int priority) {
		int comparison = 0;
		// With priority 3, or when both records have one number or both several, labels decide
		// case-insensitively. Otherwise bit 2 favours the single-number record and bit 1 the
		// multi-number one: with priority 2 a multi record goes before singles in the vector and
		// so after them on screen.
		if (priority != 3 && ((a[2].length < 2 && b[2].length > 1) || (a[2].length > 1 && b[2].length < 2))) {
			boolean moveFirst = (priority & 2) != 0 && a[2].length < 2;
			moveFirst |= (priority & 1) != 0 && a[2].length > 1;
			comparison = moveFirst ? -1000 : 1000;
		} else {
			comparison = entryLabel(a).toLowerCase().compareTo(entryLabel(b).toLowerCase());
		}
		return comparison;
	}

	/** Rebuild the menus after a change of the feature flags. */
	public final void refreshMenus()
	{
		// The about form is rebuilt too because its text depends on the feature bits and
		// flagIndex.
		rebuildCardList();
		rebuildEntryList();
		createAboutForm();
	}

	/** Blank out duplicate numbers and drop empty fields. */
	public final void removeDuplicateFields()
	{
		// Later fields with the same suffix as an earlier non-empty one are blanked, so the first
		// occurrence wins.
		for (int i = 0, j = entryFields.size(); i < j; ++i)
		{
			String line = ((TextField)entryFields.elementAt(i)).getString();
			if (line.length() > 0)
			{
				for (int k = i + 1; k < j; ++k)
				{
					TextField test = ((TextField)entryFields.elementAt(k));
					if (sameSuffix(line, test.getString()))
					{
						test.setString("");
					}
				}
			}
		}

		/** Remove blank fields from the vector. */
		for (int i = 0; i < entryFields.size(); ++i)
		{
			// Blank fields are taken out of the vector, though not off the form.
			TextField test = ((TextField)entryFields.elementAt(i));
			if (test.getString().length() == 0)
			{
				entryFields.removeElementAt(i);
			}
		}
	}

	/** Convert a server-supplied number of seconds to date/time format. */
	public final String formatTimestamp(String numericString)
	{
		// The argument is seconds as text; a non-numeric string throws NumberFormatException to
		// the caller.
		long milliseconds = Long.parseLong(numericString) * 1000L;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(milliseconds));

		/** Force time descriptions to consist of two digits for hours and minutes. */
		String hoursOfDay = "" + calendar.get(Calendar.HOUR_OF_DAY);
		String minutesOfHour = "" + calendar.get(Calendar.MINUTE);
		while (hoursOfDay.length() < 2)
		{
			hoursOfDay = "0" + hoursOfDay;
		}
		while (minutesOfHour.length() < 2)
		{
			minutesOfHour = "0" + minutesOfHour;
		}

		// Calendar months start at 0, hence the +1; month and day are not padded, while hour 7 and
		// minute 5 give 07:05.
		return ("" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + " " + hoursOfDay + ":" + minutesOfHour);
	}

	/** Check the entered numbers and report those that are too short. */
	public final boolean validateFields() {
		boolean result = true;

		createOutputForm();

		int linesFound = 0;
		for (int i = 0, j = entryFields.size(); i < j; ++i) {
			String line = ((TextField)entryFields.elementAt(i)).getString();
			if (line.length() > 0) {
				// Same 00 rewrite and eight-character rule as validateNumbers, but fields are only
				// reported, never changed.
				if (line.startsWith("00")) {
					line = "+" + line.substring(2, line.length());
				}
				if (line.length() < 8) {
					outputForm.append(session.getText(101) + " (" + line + ") \n");
					result = false;
				} else {
					++linesFound;
				}
			}
		}

		// At least one field of eight or more characters is required; empty fields are ignored.
		if (linesFound == 0) {
			outputForm.append(" \n0 " + session.getText(39) + " \n");
			result = false;
		}

		// The output form is shown only on failure; on success the caller goes on without a screen
		// change.
		if (!result) {
			setCurrentScreen(outputForm);
		}

		return result;
	}

	/** Return the list title of a transaction record. */
	public final String entryTitle(String[][][] entry) {
		// addSorted resolves the transaction's recipient to the stored record, inserting it when
		// missing, so the title follows renames; the time is the transaction's stored seconds.
		return entryLabel(addSorted(savedRecipients, entry[1], sortOrder)) + " " + formatTimestamp(entry[0][0][0]);
	}

	/** Return the recipient label. */
	public final String entryName(String[][] entry) {
		return entryLabel(entry);
	}

	/** Return a basic recipient icon according to the recipient type. */
	public final Image entryIcon(String[][] entry) {
		// More than one number uses the second icon; an icon left null after a failed load is
		// accepted by List.append.
		if (entry[2].length > 1) {
			return icons[1];
		}
		return icons[0];
	}

	/** Fill a list with the given recipient records, newest first. */
	public final void fillList(Vector lines, List screen) {
		// Other lists with no records show one placeholder item; mainMenu and pendingList get no
		// placeholder.
		if (lines.size() == 0 && screen != mainMenu && screen != pendingList) {
			screen.append(session.getText(90), null);
			return;
		}
		// The fixed first item of the main menu shifts record indices by one, which
		// commandAction's index - 1 accounts for.
		if (screen == mainMenu) {
			screen.append(session.getText(191), null);
		}
		// Reverse order puts the last vector element first, so list index k maps to element size -
		// 1 - k.
		for (int i = lines.size(); i-- > 0; ) {
			String[][] recipient = (String[][])lines.elementAt(i);
			screen.append(entryName(recipient), entryIcon(recipient));
		}
	}

	/** Extract a list of numbers from the currently active parts of the input form. */
	public final String[][] buildEntryFromFields()
	{
		Vector recipients = new Vector();
		for (int i = 0, j = entryFields.size(); i < j; ++i)
		{
			String field = ((TextField)entryFields.elementAt(i)).getString();
			// Fields of six characters or fewer are left out; name and tag start empty and the
			// timestamp is -1.
			if (field.length() > 6)
			{
				recipients.addElement(field);
			}
		}
		return newEntry("", "", recipients, "-1");
	}

	/** Show a screen and remember the previous one for going back. */
	public final void setCurrentScreen(Displayable screen)
	{
		this.currentScreen = screen;
		Displayable current;
		// The screen being left is pushed unless there is none or it is the notice form, so back
		// never returns to a notice.
		if ((current = display.getCurrent()) != null && current != noticeForm)
		{
			screenStack.addElement(current);
		}
		display.setCurrent(screen);
		// Arriving at the main menu runs the daily storage warning and notice checks.
		if (this.currentScreen == mainMenu)
		{
			checkStorage();
			checkNotice();
		}
	}

	/** Return to the last remembered screen. */
	public final void goBack()
	{
		int size;
		if ((size = screenStack.size()) > 0)
		{
			// Shows the top screen, then removes it directly, without pushing the screen being
			// left.
			currentScreen = (Displayable)screenStack.elementAt(size - 1);
			display.setCurrent(currentScreen);
			popScreen();
		}
		else
		{
			goHome();
		}
		// Same menu checks as setCurrentScreen, since this path does not go through it.
		if (currentScreen == mainMenu)
		{
			checkStorage();
			checkNotice();
		}
	}

	/** Forget the last remembered screen. */
	public final void popScreen()
	{
		int size;
		// Does nothing on an empty stack.
		if ((size = screenStack.size()) > 0)
		{
			screenStack.removeElementAt(size - 1);
		}
	}

	/** Show the server notice at most once a day. */
	public final void checkNotice()
	{
		// Needs the server's availability flag and at least a day since the last notice; the time
		// is saved so the limit holds across restarts.
		if (serviceAvailable && lastNoticeTime + 86400000L < System.currentTimeMillis())
		{
			noticeForm = new Form(session.getText(188));
			noticeForm.append(session.getText(43));
			noticeForm.addCommand(okCommand);
			noticeForm.addCommand(backCommand);
			noticeForm.setCommandListener(this);
			setCurrentScreen(noticeForm);
			// The stack is reset to the main menu so back from the notice goes there.
			screenStack = new Vector();
			screenStack.addElement(mainMenu);
			lastNoticeTime = System.currentTimeMillis();
			saveState();
		}
	}

	/**
	 * Screen-specific handling runs first, then the command checks at the end run for every screen
	 * unless a branch returned; newCommand, for example, first updates state on its screen and
	 * then starts the price quote below.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		// Reset for every command; only the main menu's card check sets it again.
		shownAll = false;
		if (displayable == entryForm)
		{
			// When validateFields returns false it has already shown the errors.
			if (command == sendCommand && validateFields())
			{
				removeDuplicateFields();
				selectedRecipient = buildEntryFromFields();
				// A stored record with the same numbers replaces the new one, so its existing name
				// lets the transfer start without asking.
				selectedRecipient = addSorted(savedRecipients, selectedRecipient, this.sortOrder);
				if (selectedRecipient[0][0].length() > 0)
				{
					requestSend();
				}
				else
				{
					// An unnamed recipient must be named first; the name form's edit command then
					// stores the name and sends.
					createNameForm(selectedRecipient[2].length > 1, false);
					nameField.setString("");
					setCurrentScreen(nameForm);
				}
			}
			if (command == this.addFieldCommand)
			{
				// setCurrentScreen pushes entryForm onto itself here, and popScreen removes that
				// copy.
				createEntryForm();
				setCurrentScreen(entryForm);
				popScreen();
			}
			if (command == pickCommand)
			{
				pickTarget = 0;
				createPickList();
				setCurrentScreen(pickList);
			}
			// The numbers are taken from the fields here; the global newCommand check below then
			// starts the price quote for them.
			if (command == newCommand)
			{
				fromSaved = false;
				selectedRecipient = buildEntryFromFields();
			}
			if (command == confirmCommand && validateFields())
			{
				removeDuplicateFields();
				// Mode 0 stores a new recipient without sending; mode 1 replaces the numbers of
				// the recipient being edited.
				if (entryMode == 0)
				{
					selectedRecipient = buildEntryFromFields();
					selectedRecipient = addSorted(savedRecipients, selectedRecipient, this.sortOrder);
					if (selectedRecipient[0][0].length() > 0)
					{
						saveState();
						rebuildEntryList();
						setCurrentScreen(mainMenu);
						// Clearing the stack after showing the menu leaves no way back into the
						// finished entry.
						screenStack = new Vector();
					}
					else
					{
						createNameForm(selectedRecipient[2].length > 1, true);
						nameField.setString("");
						setCurrentScreen(nameForm);
					}
				}
				else if (entryMode == 1)
				{
					String[][] entry = buildEntryFromFields();
					// Only the numbers array is replaced, so the same record keeps its name, tag
					// and transactions.
					selectedRecipient[2] = entry[2];
					saveState();
					createDetailsForm();
					setCurrentScreen(detailsForm);
					// The pops drop the entry form and the old details form, so back from the new
					// details goes where the details were opened from.
					popScreen();
					popScreen();
				}
			}
		}
		else if (displayable == nameForm)
		{
			if (command == editCommand)
			{
				selectedRecipient[0][0] = nameField.getString();
				requestSend();
			}
			if (command == confirmCommand)
			{
				selectedRecipient[0][0] = nameField.getString();
				// The new name can change the label order, so the list is re-sorted into a new
				// vector before saving.
				savedRecipients = sortedCopy(savedRecipients, this.sortOrder);
				saveState();
				rebuildEntryList();
				setCurrentScreen(mainMenu);
				screenStack = new Vector();
			}
		}
		else if (displayable == homeForm)
		{
			if (command == homeCommand)
			{
				// Starts the splash task again; started keeps session.startup from running twice,
				// and the command is removed so it cannot be pressed again.
				startTask(0);
				homeForm.removeCommand(homeCommand);
			}
		}
		else if (displayable == cardList)
		{
			// Remembered so details, delete and cancel can return to the card list.
			previousScreen = cardList;
			if (savedEntries.size() > 0)
			{
				if (command == editCommand)
				{
					// Card list item k shows the transaction at size - 1 - k.
					selectedEntry = (String[][][])savedEntries.elementAt(savedEntries.size() - 1 - cardList.getSelectedIndex());
					selectedRecipient = selectedEntry[1];
					fromSaved = true;
					sharedMode = false;
					requestSend();
				}
				if (command == openCommand || command == List.SELECT_COMMAND)
				{
					selectedEntry = (String[][][])savedEntries.elementAt(savedEntries.size() - 1 - cardList.getSelectedIndex());
					selectedRecipient = selectedEntry[1];
					createDetailsForm();
					setCurrentScreen(detailsForm);
				}
			}
			else if (command == editCommand)
			{
				// With no transactions, the edit command opens an empty entry form instead.
				fromSaved = false;
				sharedMode = false;
				entryForm = null;
				entryMode = 0;
				createEntryForm();
				setCurrentScreen(entryForm);
			}
			if (command == cancelCommand)
			{
				rebuildEntryList();
				setCurrentScreen(mainMenu);
				screenStack = new Vector();
				// Return keeps the global cancel check from also calling goBack.
				return;
			}
		}
		else if (displayable == mainMenu)
		{
			previousScreen = mainMenu;
			/** The first list item opens the entry form. */
			if (command == List.SELECT_COMMAND && mainMenu.getSelectedIndex() == 0)
			{
				command = menuCommand;
			}
			// Recipient actions need a stored record and an item other than the fixed item 0.
			if (savedRecipients.size() > 0 && mainMenu.getSelectedIndex() != 0)
			{
				if (command == editCommand)
				{
					selectedEntry = null;
					// Menu item k (k ≥ 1) is recipient size - 1 - (k - 1); with three records,
					// item 1 is element 2.
					selectedRecipient = (String[][])savedRecipients.elementAt(savedRecipients.size() - 1 - (mainMenu.getSelectedIndex() - 1));
					fromSaved = true;
					sharedMode = false;
					requestSend();
				}
				if (command == openCommand || command == List.SELECT_COMMAND)
				{
					selectedEntry = null;
					selectedRecipient = (String[][])savedRecipients.elementAt(savedRecipients.size() - 1 - (mainMenu.getSelectedIndex() - 1));
					createDetailsForm();
					setCurrentScreen(detailsForm);
					screenStack = new Vector();
				}
			}
			else if (command == editCommand || command == List.SELECT_COMMAND)
			{
				// With no records, or on item 0, edit and select both open the new-entry form.
				command = menuCommand;
			}
			if (command == cardCheckCommand)
			{
				// Marks this card check as started from the menu so cardCheck keeps the stack.
				shownAll = true;
			}
			if (command == showTextCommand)
			{
				selectedEntry = null;
				// The text box gets the highlighted recipient, or none when item 0 is selected or
				// no records exist.
				if (savedRecipients.size() > 0 && mainMenu.getSelectedIndex() > 0)
				{
					selectedRecipient = (String[][])savedRecipients.elementAt(savedRecipients.size() - 1 - (mainMenu.getSelectedIndex() - 1));
				}
				else
				{
					selectedRecipient = null;
				}
				createTextBox();
				setCurrentScreen(textBox);
			}
		}
		else if (displayable == detailsForm)
		{
			if (command == renameCommand)
			{
				createRenameForm(selectedRecipient[2].length > 1);
				renameField.setString(selectedRecipient[0][0]);
				setCurrentScreen(renameForm);
			}
			if (command == fillCommand)
			{
				// The mode 1 entry form gets one field per number: the first exists after the
				// first createEntryForm call, each later call adds one.
				entryForm = null;
				entryMode = 1;
				createEntryForm();
				for (int i = 0, j = selectedRecipient[2].length; i < j; ++i)
				{
					if (i > 0)
					{
						createEntryForm();
					}
					((TextField)entryFields.elementAt(i)).setString(selectedRecipient[2][i]);
				}
				// Without new and send, only confirm remains to apply the edited numbers.
				entryForm.removeCommand(newCommand);
				entryForm.removeCommand(sendCommand);
				setCurrentScreen(entryForm);
			}
			if (command == newCommand)
			{
				fromSaved = true;
				sharedMode = false;
			}
			if (command == editCommand)
			{
				fromSaved = true;
				sharedMode = false;
				requestSend();
			}
			// Shared mode sends the stored recipient's numbers with a target number entered next.
			if (command == changeCommand)
			{
				fromSaved = true;
				sharedMode = true;
				createTargetForm();
				setCurrentScreen(targetForm);
			}
			if (command == deleteCommand)
			{
				// Opened from a recipient, every transaction whose recipient has the same numbers
				// goes with it; opened from a transaction, only that transaction goes and the
				// recipient stays.
				if (selectedEntry == null)
				{
					for (int i = savedEntries.size(); i-- > 0; )
					{
						if (isMatch(selectedRecipient, ((String[][][])savedEntries.elementAt(i))[1]))
						{
							savedEntries.removeElementAt(i);
						}
					}
					savedRecipients.removeElement(selectedRecipient);
				}
				else
				{
					savedEntries.removeElement(selectedEntry);
				}
				rebuildCardList();
				rebuildEntryList();
				saveState();
				// The menu pushed below means back from the returned screen leads to the main
				// menu.
				setCurrentScreen(previousScreen);
				screenStack.addElement(mainMenu);
			}
			if (command == useCommand)
			{
				createNumbersForm();
				phoneNumbers = new Vector();
				numberField.setString(selectedRecipient[2][0]);
				setCurrentScreen(numbersForm);
				// Return stops the global useCommand from rebuilding the numbers form and losing
				// the prefilled number.
				return;
			}
			if (command == cancelCommand)
			{
				rebuildCardList();
				rebuildEntryList();
				setCurrentScreen(previousScreen);
				screenStack.addElement(mainMenu);
				return;
			}
		}
		else if (displayable == targetForm)
		{
			if (command == homeCommand)
			{
				// A target is required before the entry form opens; an empty field leaves the form
				// as it is.
				targetNumber = targetField.getString();
				if (targetNumber.length() > 0)
				{
					saveState();
					entryForm = null;
					entryMode = 0;
					createEntryForm();
					setCurrentScreen(entryForm);
				}
			}
			// With a stored recipient, sending goes straight to the transfer using its numbers.
			if (command == sendCommand)
			{
				targetNumber = targetField.getString();
				saveState();
				requestSend();
			}
			if (command == pickCommand)
			{
				pickTarget = 1;
				createPickList();
				setCurrentScreen(pickList);
			}
			if (command == newCommand)
			{
				// Only stores the target; the global check below starts the price quote.
				targetNumber = targetField.getString();
			}
		}
		else if (displayable == renameForm)
		{
			if (command == confirmCommand)
			{
				// The details form is rebuilt with the new name; popScreen removes the old one
				// below the rename form, and goBack shows and pops the new one.
				selectedRecipient[0][0] = renameField.getString();
				savedRecipients = sortedCopy(savedRecipients, this.sortOrder);
				saveState();
				rebuildEntryList();
				rebuildCardList();
				createDetailsForm();
				popScreen();
				screenStack.addElement(detailsForm);
				goBack();
			}
		}
		else if (displayable == numbersForm)
		{
			String number;
			// Submitting needs a non-empty number that differs from one fixed literal; it joins
			// the collected numbers and action 7 checks and sends them all.
			if (command == submitCommand && numberField.getString().length() > 0 && !(number = numberField.getString()).equals("342536"))
			{
				phoneNumbers.addElement(number);
				startTask(7);
			}
			if (command == pickCommand)
			{
				pickTarget = 2;
				createPickList();
				setCurrentScreen(pickList);
			}
			if (command == this.addFieldCommand)
			{
				String addedNumber = numberField.getString();
				phoneNumbers.addElement(addedNumber);
				// Each added number is listed at item 2, just below the input field, the newest on
				// top.
				numbersForm.insert(2, new StringItem("", addedNumber + "\n"));
				numberField.setString("");
			}
		}
		else if (displayable == voucherForm)
		{
			if (command == submitCommand && serialField.getString().length() > 0)
			{
				startTask(16);
			}
		}
		else if (displayable == productList)
		{
			// Checking productData keeps the placeholder item of an empty list from opening a
			// form.
			if ((command == selectCommand || command == List.SELECT_COMMAND) && productData.length > 0)
			{
				createProductForm();
				setCurrentScreen(productForm);
			}
		}
		else if (displayable == productForm)
		{
			if (command == selectCommand)
			{
				startTask(23);
			}
		}
		else if (displayable == providerList)
		{
			if (command == selectCommand || command == List.SELECT_COMMAND)
			{
				// The amounts string of the selected provider is split into options on the amount
				// form.
				createAmountForm((String)providerAmounts.elementAt(providerList.getSelectedIndex()));
				setCurrentScreen(amountForm);
			}
			if (command == profileCommand)
			{
				startTask(6);
			}
		}
		else if (displayable == amountForm)
		{
			if (command == selectCommand)
			{
				startTask(12);
			}
		}
		else if (displayable == noticeForm)
		{
			if (command == okCommand)
			{
				// Feature bit 0x20 sends the notice's OK to the payment providers, otherwise to
				// the profile.
				if ((featureFlags & 0x20) != 0)
				{
					startTask(11);
				}
				else
				{
					startTask(6);
				}
			}
			if (command == backCommand)
			{
				setCurrentScreen(mainMenu);
			}
		}
		else if (displayable == promoForm)
		{
			if (command == okCommand)
			{
				startTask(7);
			}
			if (command == backCommand)
			{
				setCurrentScreen(previousScreen);
				screenStack.addElement(mainMenu);
				// Action 9 has no case in run, so this only adjusts the busy counter.
				if (skipPrompt)
				{
					startTask(9);
				}
			}
		}
		else if (displayable == typeForm)
		{
			// Ignored unless feature bit 0x200 is set.
			if (command == confirmCommand && (featureFlags & 0x200) != 0)
			{
				startTask(17);
			}
		}
		else if (displayable == routeForm)
		{
			if (command == confirmCommand)
			{
				// The route choice is kept only with feature bit 1; otherwise the old index is
				// saved again.
				if ((featureFlags & 1) != 0)
				{
					routeIndex = routeChoice.getSelectedIndex();
				}
				saveState();
				createSettingsForm();
				setCurrentScreen(settingsForm);
				// The pops drop routeForm and the previous settings form, leaving the new settings
				// form on screen with the screen before settings underneath; the mode and flag
				// handlers below do the same.
				popScreen();
				popScreen();
			}
		}
		else if (displayable == modeForm)
		{
			if (command == confirmCommand)
			{
				// The local copy of the old order decides whether records must be re-sorted.
				int sortOrder = this.sortOrder;
				// Choices 1 and 2 select orders 1 and 2; choice 0 and anything else select order
				// 3, which compares labels only.
				switch (modeChoice.getSelectedIndex())
				{
					case 1:
						this.sortOrder = 1;
						break;
					case 2:
						this.sortOrder = 2;
						break;
					default:
						this.sortOrder = 3;
						break;
				}
				if (sortOrder != this.sortOrder)
				{
					savedRecipients = sortedCopy(savedRecipients, this.sortOrder);
					rebuildEntryList();
				}
				saveState();
				createSettingsForm();
				setCurrentScreen(settingsForm);
				popScreen();
				popScreen();
			}
		}
		else if (displayable == flagForm)
		{
			if (command == confirmCommand)
			{
				flagIndex = (byte)flagChoice.getSelectedIndex();
				saveState();
				// Menus depend on flagIndex, so they are rebuilt.
				refreshMenus();
				createSettingsForm();
				setCurrentScreen(settingsForm);
				popScreen();
				popScreen();
			}
		}
		else if (displayable == languageForm)
		{
			if (command == confirmCommand)
			{
				int count = session.languages.length;
				int selectedIndex = languageChoice.getSelectedIndex();
				// Looks up the session's own index for the chosen code;
				// RemoteSession.languageCodes must be in the same order as the five choices of
				// createLanguageForm.
				for (int i = 0; i < count; i++)
				{
					if (session.languages[i].equals(RemoteSession.languageCodes[selectedIndex]))
					{
						if (session.languageIndex != i)
						{
							session.languageIndex = i;
							// The flag makes sendRequest upload the new language before its next
							// request.
							pendingLogUpload = true;
							session.setLanguage(session.languageIndex);
							session.reloadTexts();
							saveState();
							// Commands and main screens carry texts of the old language, so they
							// are created again; homeForm stays because createHomeForm builds it
							// only once.
							initScreens();
							createSettingsForm();
							setCurrentScreen(settingsForm);
							screenStack.addElement(mainMenu);
							return;
						}
						// Choosing the current language just goes back.
						goBack();
					}
				}
			}
		}
		else if (displayable == pickList)
		{
			if (savedRecipients.size() > 0 && (command == selectCommand || command == List.SELECT_COMMAND))
			{
				// Picked item k is recipient size - 1 - k, matching fillList's reverse order.
				String[][] entry = (String[][])savedRecipients.elementAt(savedRecipients.size() - 1 - pickList.getSelectedIndex());
				if (pickTarget == 2)
				{
					numberField.setString(entry[2][0]);
					setCurrentScreen(numbersForm);
				}
				else if (pickTarget == 1)
				{
					targetField.setString(entry[2][0]);
					setCurrentScreen(targetForm);
				}
				else
				{
					// Each number of the picked record goes into the lowest-index empty field, and
					// a field is added when none is empty. Fields {123456789, empty} with a
					// two-number record fill the empty field, then add a third.
					for (int i = 0, j = entry[2].length; i < j; ++i)
					{
						/** Use the first empty field, or add a new one. */
						int freeIndex = -1;
						for (int k = entryFields.size(); k-- > 0; )
						{
							if (((TextField)entryFields.elementAt(k)).getString().length() == 0)
							{
								freeIndex = k;
							}
						}
						if (freeIndex < 0 && ((TextField)entryFields.elementAt(entryFields.size() - 1)).getString().length() != 0)
						{
							createEntryForm();
							freeIndex = entryFields.size() - 1;
						}
						((TextField)entryFields.elementAt(freeIndex)).setString(entry[2][i]);
					}
					setCurrentScreen(entryForm);
				}
				// Drops pickList and the copy of the target screen pushed before it, so back from
				// the filled screen goes where it went before the pick.
				popScreen();
				popScreen();
			}
		}
		else if (displayable == cashbackForm)
		{
			if (command == okCommand)
			{
				startTask(13);
			}
			if (command == backCommand)
			{
				// Back from the cashback offer still shows the promo when numbers were collected
				// and feature bit 0x10 is set; popScreen removes the cashback form from the stack.
				if ((featureFlags & 0x10) != 0 && phoneNumbers.size() > 0)
				{
					createPromoForm();
					setCurrentScreen(promoForm);
					popScreen();
				}
				else
				{
					setCurrentScreen(previousScreen);
					screenStack.addElement(mainMenu);
				}
			}
		}
		else if (displayable == termsForm)
		{
			if (command == okCommand)
			{
				// Accepting returns to the main menu through a one-element stack.
				screenStack = new Vector();
				screenStack.addElement(mainMenu);
				goBack();
			}
			if (command == backCommand)
			{
				// Back shows the plain terms text with an empty stack.
				createTermsForm(false);
				setCurrentScreen(termsForm);
				screenStack = new Vector();
			}
			if (command == cancelCommand)
			{
				createTermsForm(true);
				setCurrentScreen(termsForm);
				// Cancel shows the question version; return skips the global cancel.
				return;
			}
		}
		else if (displayable == aboutForm)
		{
			if (command == homeCommand)
			{
				// Each hint needs its feature bit and an unset shownFlags bit; otherwise back goes
				// to the screen below, which on the first run is the menu pushed by openMainMenu.
				if ((shownFlags & 2) == 0 && (featureFlags & 0x800) != 0)
				{
					createFirstHintForm();
					setCurrentScreen(firstHintForm);
				}
				else if ((shownFlags & 4) == 0 && (featureFlags & 0x1000) != 0)
				{
					createSecondHintForm();
					setCurrentScreen(secondHintForm);
				}
				else
				{
					goBack();
				}
				// Rebuilding drops homeCommand, which openMainMenu added for the first run, and
				// restores cancel.
				createAboutForm();
			}
		}
		else if (displayable == warningForm)
		{
			if (command == okCommand)
			{
				goBack();
				return;
			}
			if (command == backCommand)
			{
				goBack();
				return;
			}
		}

		// Global commands follow; they run after any screen branch that did not return.
		if (command == closeCommand)
		{
			// Opens a single-field entry form without add and pick, so only one number can be
			// entered.
			fromSaved = false;
			sharedMode = false;
			entryForm = null;
			entryMode = 0;
			createEntryForm();
			entryForm.removeCommand(this.addFieldCommand);
			entryForm.removeCommand(pickCommand);
			setCurrentScreen(entryForm);
		}
		if (command == menuCommand)
		{
			fromSaved = false;
			sharedMode = false;
			entryForm = null;
			entryMode = 0;
			// Three calls give three number fields: the first builds the form with one, each later
			// call adds one.
			createEntryForm();
			createEntryForm();
			createEntryForm();
			setCurrentScreen(entryForm);
		}
		if (command == newCommand)
		{
			startTask(8);
		}
		if (command == priceCommand)
		{
			fromSaved = false;
			sharedMode = true;
			createTargetForm();
			setCurrentScreen(targetForm);
		}
		if (command == exitCommand)
		{
			// notifyDestroyed ends the MIDlet without calling destroyApp.
			notifyDestroyed();
		}
		if (command == cancelCommand)
		{
			// Screens without their own cancel branch rely on this check.
			goBack();
		}
		if (command == hideCommand)
		{
			goHome();
		}
		if (command == infoCommand)
		{
			createInfoForm();
			setCurrentScreen(infoForm);
		}
		if (command == aboutCommand)
		{
			setCurrentScreen(aboutForm);
		}
		if (command == checkCommand)
		{
			startTask(4);
		}
		if (command == updateCommand)
		{
			startTask(5);
		}
		if (command == balanceCommand)
		{
			// Feature bit 0x20 decides between the payment providers and the profile, as on the
			// notice form.
			if ((featureFlags & 0x20) != 0)
			{
				startTask(11);
			}
			else
			{
				startTask(6);
			}
		}
		if (command == voucherCommand)
		{
			// Feature bit 0x2000 loads server-defined voucher products; otherwise a plain code
			// form is shown.
			if ((featureFlags & 0x2000) != 0)
			{
				startTask(22);
			}
			else
			{
				createVoucherForm();
				setCurrentScreen(voucherForm);
			}
		}
		if (command == useCommand)
		{
			createNumbersForm();
			// Collection starts empty each time the numbers form opens this way.
			phoneNumbers = new Vector();
			setCurrentScreen(numbersForm);
		}
		if (command == settingsCommand)
		{
			createSettingsForm();
			setCurrentScreen(settingsForm);
		}
		if (command == backToMenuCommand)
		{
			rebuildEntryList();
			setCurrentScreen(mainMenu);
		}
		if (command == cardsCommand)
		{
			rebuildCardList();
			setCurrentScreen(cardList);
		}
		if (command == supportCommand)
		{
			startTask(10);
		}
		if (command == voucherEntryCommand)
		{
			createTopUpForm();
			setCurrentScreen(topUpForm);
		}
		if (command == cardCheckCommand)
		{
			startTask(13);
		}
		if (command == joinCommand)
		{
			startTask(14);
		}
		if (command == languageCommand)
		{
			createLanguageForm();
			setCurrentScreen(languageForm);
		}
		if (command == typeCommand)
		{
			createTypeForm();
			setCurrentScreen(typeForm);
		}
		if (command == routeCommand)
		{
			createRouteForm();
			setCurrentScreen(routeForm);
		}
		if (command == modeCommand)
		{
			createModeForm();
			setCurrentScreen(modeForm);
		}
		if (command == termsCommand)
		{
			createTermsForm(false);
			setCurrentScreen(termsForm);
		}
		if (command == flagCommand)
		{
			createFlagForm();
			setCurrentScreen(flagForm);
		}
	}

	/** Warn when the stored records grow too large. */
	public final void checkStorage()
	{
		// Measures characters of all records, not bytes; above 20000 a three-second warning shows
		// at most once a day and then returns to the current screen.
		if (storageSize() > 20000 && lastAlertTime + 86400000L < System.currentTimeMillis())
		{
			Alert alert = new Alert(session.getText(188), session.getText(136), null, AlertType.WARNING);
			alert.setTimeout(3000);
			display.setCurrent(alert, currentScreen);
			lastAlertTime = System.currentTimeMillis();
			saveState();
		}
	}

	/** Return the total text length of all stored records. */
	public final int storageSize()
	{
		int total = 0;
		for (int i = savedEntries.size(); i-- > 0; )
		{
			total += savedEntrySize((String[][][])savedEntries.elementAt(i));
		}
		// Transactions count their recipient again, so a record shared by several transactions is
		// counted several times.
		for (int i = savedRecipients.size(); i-- > 0; )
		{
			total += entrySize((String[][])savedRecipients.elementAt(i));
		}
		return total;
	}

	/** Return the total text length of a recipient record. */
	public final int entrySize(String[][] entry)
	{
		int total = 0;
		// Adds the lengths of every string in every row of the record.
		for (int i = entry.length; i-- > 0; )
		{
			for (int j = entry[i].length; j-- > 0; )
			{
				total += entry[i][j].length();
			}
		}
		return total;
	}

	/** Return the total text length of a transaction record. */
	public final int savedEntrySize(String[][][] entry)
	{
		int total = 0;
		// Element 0 holds the time string, element 1 the full recipient.
		for (int i = entry.length; i-- > 0; )
		{
			total += entrySize(entry[i]);
		}
		return total;
	}

	/** Run the garbage collector and pause briefly. */
	public static final void runGc()
	{
		System.gc();
		try
		{
			Thread.sleep(100L);
		}
		catch (InterruptedException ie) {}
	}

	/** Load the settings and records from the record store. */
	public final void loadState()
	{
		byte[] data;
		// An absent record leaves every field at its default.
		if ((data = RemoteSession.readRecord("cell_cabar", 2)) != null)
		{
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			DataInputStream dataIn = new DataInputStream(byteIn);
			try
			{
				int version;
				// Versions below 3 are ignored as a whole. Fields are read in exactly the order
				// saveState writes them.
				if ((version = dataIn.readInt()) >= 3)
				{
					featureFlags = dataIn.readInt();
					lastSupportCheck = dataIn.readLong();
					lastAlertTime = dataIn.readLong();
					lastNoticeTime = dataIn.readLong();
					targetNumber = dataIn.readUTF();
					sendMode = dataIn.readByte();
					sortOrder = dataIn.readByte();
					routeIndex = dataIn.readByte();
					spareFlag = dataIn.readByte();
					flagIndex = dataIn.readByte();
					pendingLogUpload = dataIn.readBoolean();
					typeIndex = dataIn.readByte();
					spareByte = dataIn.readByte();
					// Version 5 stored serverTag as a byte and 6 as a short; shownFlags follows
					// from version 4 on.
					if (version >= 5)
					{
						if (version > 5)
						{
							serverTag = dataIn.readShort();
						}
						else
						{
							serverTag = dataIn.readByte();
						}
					}
					if (version >= 4)
					{
						shownFlags = dataIn.readInt();
					}
					// Records are read into a fresh vector through addSorted under the sortOrder
					// just read; transactions then refer to recipients by index into that vector.
					savedRecipients = new Vector();
					try
					{
						readEntries(savedRecipients, dataIn, version);
						readSavedEntries(savedRecipients, savedEntries, dataIn);
					}
					catch (Exception exc)
					{
						// A broken record list empties both lists but keeps the settings already
						// read.
						savedRecipients = new Vector();
						savedEntries = new Vector();
					}
				}
			}
			catch (IOException exc)
			{
			}
			finally
			{
				try
				{
					dataIn.close();
				}
				catch (Exception exc2) {}
			}
		}
	}

	/** Store the settings and records in the record store. */
	public final void saveState()
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		try
		{
			// Always writes format 6; loadState must keep reading each older format it still
			// accepts.
			dataOut.writeInt(6);
			dataOut.writeInt(featureFlags);
			dataOut.writeLong(lastSupportCheck);
			dataOut.writeLong(lastAlertTime);
			dataOut.writeLong(lastNoticeTime);
			dataOut.writeUTF(targetNumber);
			dataOut.writeByte(sendMode);
			dataOut.writeByte(sortOrder);
			dataOut.writeByte(routeIndex);
			dataOut.writeByte(spareFlag);
			dataOut.writeByte(flagIndex);
			dataOut.writeBoolean(pendingLogUpload);
			dataOut.writeByte(typeIndex);
			dataOut.writeByte(spareByte);
			dataOut.writeShort(serverTag);
			dataOut.writeInt(shownFlags);
			// Recipients are written before transactions because transactions store indices into
			// savedRecipients.
			writeEntries(savedRecipients, dataOut);
			writeSavedEntries(savedEntries, dataOut);
			byteOut.flush();
			dataOut.flush();
		}
		catch (IOException exc)
		{
		}
		finally
		{
			try
			{
				byteOut.close();
				dataOut.close();
			}
			catch (Exception exc2) {}
		}
		// The record is written even after an IOException, with whatever bytes were produced.
		RemoteSession.writeRecord("cell_cabar", 2, byteOut.toByteArray());
	}

	/** Write a recipient record. */
	public final void writeEntry(String[][] entry, DataOutputStream dataOut) throws IOException
	{
		// Order: name, tag, timestamp, count, numbers; the trailing byte, short and byte are fixed
		// filler that readEntry skips from version 5 on.
		dataOut.writeUTF(entry[0][0]);
		dataOut.writeUTF(entry[1][0]);
		dataOut.writeUTF(entry[3][0]);
		int length = entry[2].length;
		dataOut.writeInt(length);
		for (int i = 0; i < length; i++)
		{
			dataOut.writeUTF(entry[2][i]);
		}
		dataOut.writeByte(0);
		dataOut.writeShort(-1);
		dataOut.writeByte(0);
	}

	/** Write all recipient records. */
	public final void writeEntries(Vector entries, DataOutputStream dataOut) throws IOException
	{
		int size = entries.size();
		dataOut.writeInt(size);
		for (int i = 0; i < size; i++)
		{
			writeEntry((String[][])entries.elementAt(i), dataOut);
		}
	}

	/** Read a recipient record in the given storage version. */
	public final String[][] readEntry(DataInputStream dataIn, int version) throws IOException
	{
		String name = dataIn.readUTF();
		String tag = dataIn.readUTF();
		String flags = dataIn.readUTF();
		Vector numbers = new Vector();
		for (int i = dataIn.readInt(); i-- > 0; )
		{
			numbers.addElement(dataIn.readUTF());
		}
		// Version 5 and later carry four bytes after the numbers, read and discarded.
		if (version >= 5)
		{
			dataIn.readByte();
			dataIn.readShort();
			dataIn.readByte();
		}
		return newEntry(name, tag, numbers, flags);
	}

	/** Read all recipient records into the given vector. */
	public final void readEntries(Vector entries, DataInputStream dataIn, int version) throws IOException
	{
		for (int i = dataIn.readInt(); i-- > 0; )
		{
			// Inserted through addSorted, so the vector ends in sorted order.
			addSorted(entries, readEntry(dataIn, version), sortOrder);
		}
	}

	/** Write a transaction record as its timestamp and the index of its recipient. */
	public final void writeSavedEntry(String[][][] entry, DataOutputStream dataOut) throws IOException
	{
		dataOut.writeUTF(entry[0][0][0]);
		// Stores the index of the recipient whose numbers match, or -1 when none does.
		dataOut.writeInt(savedRecipients.indexOf(findMatch(savedRecipients, entry[1])));
	}

	/** Write all transaction records. */
	public final void writeSavedEntries(Vector entries, DataOutputStream dataOut) throws IOException
	{
		int size = entries.size();
		dataOut.writeInt(size);
		for (int i = 0; i < size; i++)
		{
			writeSavedEntry((String[][][])entries.elementAt(i), dataOut);
		}
	}

	/** Read a transaction record, resolving its recipient from the given vector. */
	public final String[][][] readSavedEntry(Vector recipients, DataInputStream dataIn) throws IOException
	{
		String tag = dataIn.readUTF();
		// An index outside the vector throws, and loadState then clears both lists.
		return newSavedEntry((String[][])recipients.elementAt(dataIn.readInt()), tag);
	}

	/** Read all transaction records. */
	public final void readSavedEntries(Vector recipients, Vector entries, DataInputStream dataIn) throws IOException
	{
		for (int i = dataIn.readInt(); i-- > 0; )
		{
			entries.addElement(readSavedEntry(recipients, dataIn));
		}
	}

	/** Rebuild the transaction list and replace the old one wherever it is referenced. */
	public final void rebuildCardList() {
		List oldList = cardList;
		// createCardList makes a new List object, so every reference to the old one is replaced:
		// in the stack, as current screen and as previous screen.
		createCardList();
		int index;
		while ((index = screenStack.indexOf(oldList)) >= 0) {
			screenStack.removeElementAt(index);
			screenStack.insertElementAt(cardList, index);
		}
		// When the old list is showing, the new one is shown; popScreen removes the old list that
		// setCurrentScreen pushed.
		if (currentScreen == oldList) {
			setCurrentScreen(cardList);
			popScreen();
		}
		if (previousScreen == oldList) {
			previousScreen = cardList;
		}
	}

	/** Rebuild the main menu and replace the old one wherever it is referenced. */
	public final void rebuildEntryList() {
		List oldList = mainMenu;
		// Same replacement as rebuildCardList, applied to mainMenu.
		createRecipientList();
		int index;
		while ((index = screenStack.indexOf(oldList)) >= 0) {
			screenStack.removeElementAt(index);
			screenStack.insertElementAt(mainMenu, index);
		}
		if (currentScreen == oldList) {
			setCurrentScreen(mainMenu);
			popScreen();
		}
		if (previousScreen == oldList) {
			previousScreen = mainMenu;
		}
	}

	/** Initialize user menus. */
	public final void initScreens() {
		// Icons come before the lists that show them, and commands before any screen adds them.
		loadIcons();
		createCommands();
		createHomeForm();
		createAboutForm();
		createCardList();
		createRecipientList();
		runGc();
	}

	/** Initialize user interface commands. */
	public final void createCommands() {
		// Labels come from the session's text table, so this runs again after a language change.
		// Lower priority numbers ask the device to place a command more prominently, and the BACK
		// and EXIT types let it map cancel and exit to its own keys.
		okCommand           = new Command(session.getText(175), Command.OK,   4);
		backCommand         = new Command(session.getText(93),  Command.OK,   5);
		selectCommand       = new Command(session.getText(79),  Command.OK,   6);
		homeCommand         = new Command(session.getText(84),  Command.OK,   8);
		submitCommand       = new Command(session.getText(65),  Command.OK,   9);
		hideCommand         = new Command(session.getText(20),  Command.OK,   115);
		showTextCommand     = new Command(session.getText(119), Command.OK,   3);
		addFieldCommand     = new Command(session.getText(189), Command.OK,   10);
		deleteCommand       = new Command(session.getText(192), Command.OK,   40);
		confirmCommand      = new Command(session.getText(148), Command.OK,   2);
		aboutCommand        = new Command(session.getText(15),  Command.OK,   115);
		infoCommand         = new Command(session.getText(64),  Command.OK,   112);
		cancelCommand       = new Command(session.getText(113), Command.BACK, 119);
		exitCommand         = new Command(session.getText(1),   Command.EXIT, 120);
		useCommand          = new Command(session.getText(162), Command.OK,   113);
		closeCommand        = new Command(session.getText(109), Command.OK,   9);
		sendCommand         = new Command(session.getText(13),  Command.OK,   2);
		editCommand         = new Command(session.getText(112), Command.OK,   2);
		changeCommand       = new Command(session.getText(115), Command.OK,   3);
		priceCommand        = new Command(session.getText(33),  Command.OK,   11);
		renameCommand       = new Command(session.getText(147), Command.OK,   50);
		fillCommand         = new Command(session.getText(172), Command.OK,   55);
		updateCommand       = new Command(session.getText(201), Command.OK,   61);
		checkCommand        = new Command(session.getText(114), Command.OK,   60);
		voucherEntryCommand = new Command(session.getText(164), Command.OK,   61);
		balanceCommand      = new Command(session.getText(183), Command.OK,   62);
		newCommand          = new Command(session.getText(181), Command.OK,   12);
		backToMenuCommand   = new Command(session.getText(141), Command.OK,   16);
		cardsCommand        = new Command(session.getText(83),  Command.OK,   16);
		supportCommand      = new Command(session.getText(31),  Command.OK,   102);
		pickCommand         = new Command(session.getText(24),  Command.OK,   12);
		settingsCommand      = new Command(session.getText(47),  Command.OK,   66);
		cardCheckCommand    = new Command(session.getText(100), Command.OK,   60);
		joinCommand         = new Command(session.getText(186), Command.OK,   59);
		routeCommand        = new Command(session.getText(167), Command.OK,   10);
		modeCommand         = new Command(session.getText(187), Command.OK,   40);
		flagCommand         = new Command(session.getText(143), Command.OK,   100);
		languageCommand     = new Command(session.getText(179), Command.OK,   50);
		termsCommand        = new Command(session.getText(127), Command.OK,   63);
		menuCommand         = new Command(session.getText(191), Command.OK,   10);
		voucherCommand   = new Command(session.getText(85),  Command.OK,   111);
		typeCommand         = new Command(session.getText(80),  Command.OK,   95);
		profileCommand         = new Command(session.getText(182), Command.OK,   60);
	}

	/** Load icons. */
	public final void loadIcons() {
		icons = new Image[2];
		for (int i = icons.length; i-- > 0; ) {
			try {
				// Resources are named /3 and /4; a failed load leaves null, and lists show the
				// item without an icon.
				icons[i] = Image.createImage("/" + (i + 3));
			} catch (Exception exc) {
				icons[i] = null;
			}
		}
	}

	/** Initialize the home canvas. */
	public final void createHomeForm() {
		// Built once; later calls keep the existing form and its texts.
		if (homeForm == null) {
			Image splash;
			try {
				splash = Image.createImage("/0");
			} catch (Exception exc) {
				splash = null;
			}
			homeForm = new Form(session.getText(144));
			if (splash != null) {
				homeForm.append(splash);
			}
			homeForm.append(" \n" + session.getText(17));
			// MIDlet-Version is read from the application descriptor or manifest.
			homeForm.append(" \n" + getAppProperty("MIDlet-Version") + " (" + session.getText(242) + ")");
			homeForm.addCommand(homeCommand);
			homeForm.setCommandListener(this);
		}
	}

	/** Initialize the output form. */
	public final void createOutputForm() {
		// A new form each time, so every action starts with an empty output while older output
		// forms can still sit on the stack.
		outputForm = new Form(session.getText(97));
		outputForm.setCommandListener(this);
		outputForm.removeCommand(exitCommand);
		outputForm.removeCommand(cancelCommand);
		outputForm.addCommand(cancelCommand);
	}

	/** Set up the recipient entry screen, or add another number field to it. */
	public final void createEntryForm()
	{
		// The first call builds the form with one field and a trailing text item; every later call
		// adds one field in front of that text.
		if (entryForm == null)
		{
			entryForm = new Form(session.getText(39));
			entryFields = new Vector();
			entryFields.addElement(new TextField(session.getText(39), "", 80, TextField.PHONENUMBER));
			for (int i = 0, j = entryFields.size(); i < j; ++i)
			{
				entryForm.append((TextField)entryFields.elementAt(i));
			}
			entryForm.append(session.getText(118));
			entryForm.addCommand(cancelCommand);
			entryForm.addCommand(sendCommand);
			entryForm.addCommand(newCommand);
			entryForm.addCommand(addFieldCommand);
			entryForm.addCommand(pickCommand);
			entryForm.addCommand(confirmCommand);
			entryForm.setCommandListener(this);
			return;
		}
		// When a third field is added the first gets the number 1 in its label; each new field is
		// labelled with its 1-based position, such as 3.
		if (entryFields.size() == 2)
		{
			((TextField)entryFields.elementAt(0)).setLabel(session.getText(39) + " 1");
		}
		TextField newNumber = new TextField(session.getText(39) + " " + (entryFields.size() + 1), "", 80, TextField.PHONENUMBER);
		entryFields.addElement(newNumber);
		entryForm.insert(entryForm.size() - 1, newNumber);
		// Re-adding add and pick makes them present again after an earlier removal, such as by
		// closeCommand.
		entryForm.removeCommand(addFieldCommand);
		entryForm.addCommand(addFieldCommand);
		entryForm.removeCommand(pickCommand);
		entryForm.addCommand(pickCommand);
	}

	/** Initialize the screen that shows the session and total counters in KB. */
	public final void createInfoForm() {
		infoForm = new Form(session.getText(26));
		infoForm.addCommand(cancelCommand);
		infoForm.setCommandListener(this);
		// Byte counters shifted right by 10 give whole kilobytes, so 5120 bytes shows 5, followed
		// by text 55.
		infoForm.append(session.getText(102) + " \n" + session.getText(176) + " " + (RemoteSession.currentBytesIn >> 10) + session.getText(55) + " \n" + session.getText(134) + " " + (RemoteSession.currentBytesOut >> 10) + session.getText(55) + " \n");
		infoForm.append(" \n");
		infoForm.append(session.getText(129) + " \n" + session.getText(176) + " " + (RemoteSession.totalBytesIn >> 10) + session.getText(55) + " \n" + session.getText(134) + " " + (RemoteSession.totalBytesOut >> 10) + session.getText(55) + " \n");
	}

	/** Offer the card check after a transfer to a target number. */
	public final void createCashbackForm() {
		cashbackForm = new Form(session.getText(100));
		cashbackForm.append(session.getText(140));
		cashbackForm.addCommand(okCommand);
		cashbackForm.addCommand(backCommand);
		cashbackForm.setCommandListener(this);
	}

	/** Build the information text according to the enabled features. */
	public final void createAboutForm() {
		aboutForm = new Form(session.getText(15));
		String details = session.getText(139);
		// Texts are added by feature bits and flagIndex; featureFlags of 0 adds text 168, the same
		// case in which the main menu offers the support command.
		if ((featureFlags & 1) != 0) {
			details += session.getText(153);
		}
		if ((featureFlags & 8) != 0 && flagIndex != 0) {
			details += session.getText(157);
		}
		details += session.getText(42);
		details += session.getText(169);
		if (flagIndex == 0) {
			details += session.getText(135);
		}
		if ((featureFlags & 1) != 0 && flagIndex != 0) {
			details += session.getText(77);
		}
		if ((featureFlags & 0x100) != 0 && flagIndex != 0) {
			details += session.getText(130);
		}
		if ((featureFlags & 0x200) != 0 && flagIndex != 0) {
			details += session.getText(125);
		}
		if ((featureFlags & 0x80) != 0) {
			details += session.getText(45);
		}
		if ((featureFlags & 0x40) != 0 && flagIndex != 0) {
			details += session.getText(75);
		}
		if (flagIndex != 0) {
			details += session.getText(38);
		}
		if (featureFlags == 0) {
			details += session.getText(168);
		}
		details += session.getText(51);
		aboutForm.append(details);
		aboutForm.addCommand(cancelCommand);
		aboutForm.setCommandListener(this);
	}

	/** Creates a place to show the list of stored transaction cards. */
	public final void createCardList()
	{
		cardList = new List(session.getText(83), List.IMPLICIT);
		// Resending from a transaction needs feature bit 1.
		if ((featureFlags & 1) != 0)
		{
			cardList.addCommand(editCommand);
		}
		cardList.addCommand(cancelCommand);
		cardList.setCommandListener(this);
		// An empty card list gets one placeholder item, which commandAction guards against by
		// checking savedEntries.
		if (savedEntries.size() == 0)
		{
			cardList.append(session.getText(90), null);
			return;
		}
		String[][][] entry;
		// Newest transaction first.
		for (int i = savedEntries.size(); i-- > 0; )
		{
			entry = (String[][][])savedEntries.elementAt(i);
			cardList.append(entryTitle(entry), entryIcon(entry[1]));
		}
	}

	/** Creates the main menu with the recipient list. */
	public final void createRecipientList() {
		mainMenu = new List(session.getText(141), List.IMPLICIT);
		mainMenu.addCommand(exitCommand);
		mainMenu.addCommand(useCommand);
		// Commands depend on flagIndex and the feature bits; featureFlags of 0 offers the support
		// command, which fetches the bits again.
		if (flagIndex != 0) {
			mainMenu.addCommand(hideCommand);
		}
		mainMenu.addCommand(aboutCommand);
		mainMenu.addCommand(voucherEntryCommand);
		mainMenu.addCommand(settingsCommand);
		if (flagIndex != 0) {
			mainMenu.addCommand(termsCommand);
		}
		if ((featureFlags & 1) != 0) {
			mainMenu.addCommand(editCommand);
			mainMenu.addCommand(menuCommand);
		}
		if ((featureFlags & 8) != 0 && flagIndex != 0) {
			mainMenu.addCommand(priceCommand);
		}
		if ((featureFlags & 0x40) != 0 && flagIndex != 0) {
			mainMenu.addCommand(cardCheckCommand);
		}
		if ((featureFlags & 0x80) != 0) {
			mainMenu.addCommand(joinCommand);
		}
		if (featureFlags == 0) {
			mainMenu.addCommand(supportCommand);
		}
		mainMenu.addCommand(cardsCommand);
		mainMenu.addCommand(showTextCommand);
		mainMenu.setCommandListener(this);
		// Item 0 is the fixed new-entry item added by fillList.
		fillList(savedRecipients, mainMenu);
	}

	/** Creates the list to pick a stored recipient from. */
	public final void createPickList() {
		pickList = new List(session.getText(141), List.IMPLICIT);
		pickList.addCommand(cancelCommand);
		pickList.addCommand(selectCommand);
		pickList.setCommandListener(this);
		fillList(savedRecipients, pickList);
	}

	/** Creates the account menu. */
	public final void createTopUpForm() {
		topUpForm = new Form(session.getText(164));
		topUpForm.append(session.getText(32));
		topUpForm.addCommand(cancelCommand);
		topUpForm.addCommand(balanceCommand);
		topUpForm.addCommand(checkCommand);
		topUpForm.addCommand(updateCommand);
		// The voucher command needs feature bit 0x400.
		if ((featureFlags & 0x400) != 0) {
			topUpForm.addCommand(voucherCommand);
		}
		topUpForm.addCommand(infoCommand);
		topUpForm.setCommandListener(this);
	}

	/** Read the list of payment providers as { code, label, amounts }. */
	public final boolean readProviderList(DataInputStream dataIn) throws IOException {
		providerList = new List(session.getText(72), List.IMPLICIT);
		providerAmounts = new Vector();
		providerCodes = new Vector();
		// Each provider is code, label and amounts string, appended together so one index
		// addresses all three. A count of zero, or one that reads negative, adds no item and
		// returns false.
		byte count = dataIn.readByte();
		for (int i = count; i-- > 0; ) {
			providerCodes.addElement(dataIn.readUTF());
			providerList.append(dataIn.readUTF(), null);
			providerAmounts.addElement(dataIn.readUTF());
		}
		providerList.addCommand(selectCommand);
		providerList.addCommand(profileCommand);
		providerList.addCommand(cancelCommand);
		providerList.setCommandListener(this);
		if (count > 0) {
			return true;
		}
		return false;
	}

	/** Creates the amount selection from a semicolon-separated list. */
	public final void createAmountForm(String amounts) {
		Vector values = new Vector();
		int index;
		// Splits on semicolons; an empty remainder is not added. Example: 5;;10; gives 5, an empty
		// option and 10.
		while ((index = amounts.indexOf(";")) >= 0) {
			values.addElement(amounts.substring(0, index));
			if (index < amounts.length()) {
				amounts = amounts.substring(index + 1, amounts.length());
			}
		}
		if (amounts.length() > 0) {
			values.addElement(amounts);
		}
		amountForm = new Form(session.getText(163));
		amountForm.append(session.getText(155));
		optionChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
		for (int i = 0, j = values.size(); i < j; ++i) {
			optionChoice.append((String)values.elementAt(i), null);
		}
		amountForm.append(optionChoice);
		amountForm.addCommand(selectCommand);
		amountForm.addCommand(cancelCommand);
		amountForm.setCommandListener(this);
	}

	/** Creates the form to name a new recipient. */
	public final void createNameForm(boolean multiple, boolean saveOnly) {
		nameForm = new Form(session.getText(86));
		if (multiple) {
			nameForm.append(session.getText(19));
		} else {
			nameForm.append(session.getText(5));
		}
		nameField = new TextField(session.getText(86), "", 30, TextField.ANY);
		nameForm.append(nameField);
		nameForm.addCommand(cancelCommand);
		// saveOnly offers confirm, which stores the name; otherwise edit, which stores it and
		// sends.
		if (saveOnly) {
			nameForm.addCommand(confirmCommand);
		} else {
			nameForm.addCommand(editCommand);
		}
		nameForm.setCommandListener(this);
	}

	/** Creates the form to rename a recipient. */
	public final void createRenameForm(boolean multiple) {
		renameForm = new Form(session.getText(147));
		if (multiple) {
			renameForm.append(session.getText(110));
		} else {
			renameForm.append(session.getText(92));
		}
		renameField = new TextField(session.getText(71), "", 30, TextField.ANY);
		renameForm.append(renameField);
		renameForm.addCommand(cancelCommand);
		renameForm.addCommand(confirmCommand);
		renameForm.setCommandListener(this);
	}

	/** Creates the form to enter the target number. */
	public final void createTargetForm() {
		targetForm = new Form(session.getText(115));
		targetForm.append(session.getText(150));
		targetField = new TextField(session.getText(171), targetNumber, 80, TextField.PHONENUMBER);
		targetForm.append(targetField);
		targetForm.addCommand(cancelCommand);
		// A stored recipient can be sent to directly; a new one continues to the entry form
		// through homeCommand.
		if (fromSaved) {
			targetForm.addCommand(sendCommand);
			targetForm.addCommand(newCommand);
		} else {
			targetForm.addCommand(homeCommand);
		}
		targetForm.addCommand(pickCommand);
		targetForm.setCommandListener(this);
	}

	/** Creates the details of the selected recipient or transaction. */
	public final void createDetailsForm() {
		detailsForm = new Form(session.getText(131));
		if (selectedRecipient != null) {
			String text = session.getText(86) + " \n" + selectedRecipient[0][0] + " \n \n";
			// The time line appears only when opened from a transaction.
			if (selectedEntry != null) {
				text += session.getText(82) + " \n" + formatTimestamp(selectedEntry[0][0][0]) + " \n \n";
			}
			text += session.getText(39);
			for (int i = 0, j = selectedRecipient[2].length; i < j; ++i) {
				text += " \n" + selectedRecipient[2][i];
			}
			detailsForm.append(text);
		}
		if ((featureFlags & 1) != 0) {
			detailsForm.addCommand(editCommand);
		}
		if ((featureFlags & 8) != 0 && flagIndex != 0) {
			detailsForm.addCommand(changeCommand);
		}
		detailsForm.addCommand(deleteCommand);
		detailsForm.addCommand(renameCommand);
		detailsForm.addCommand(fillCommand);
		detailsForm.addCommand(newCommand);
		detailsForm.addCommand(useCommand);
		detailsForm.addCommand(cancelCommand);
		detailsForm.setCommandListener(this);
	}

	/** Creates the form that shows a server result. */
	public final void createResultForm(String message) {
		resultForm = new Form(session.getText(114));
		resultForm.append(session.getText(94) + " \n" + message);
		resultForm.addCommand(cancelCommand);
		resultForm.setCommandListener(this);
	}

	/** Creates the form that lists the update notices. */
	public final void createUpdateForm() {
		updateForm = new Form(session.getText(201));
		updateForm.addCommand(cancelCommand);
		updateForm.setCommandListener(this);
	}

	/** Creates the prompt to send the collected numbers. */
	public final void createPromoForm() {
		promoForm = new Form(session.getText(162));
		promoForm.append(session.getText(49));
		promoForm.addCommand(okCommand);
		promoForm.addCommand(backCommand);
		promoForm.setCommandListener(this);
	}

	/** Creates the route selection. */
	public final void createRouteForm() {
		routeForm = new Form(session.getText(167));
		routeForm.append(session.getText(14));
		routeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
		routeChoice.append(session.getText(16), null);
		routeChoice.append(session.getText(18), null);
		// routeIndex must be 0 or 1, the two choices, or setSelectedIndex throws.
		routeChoice.setSelectedIndex(routeIndex, true);
		routeForm.append(routeChoice);
		// Text 60 shows when either feature bit 2 or 4 is set.
		if ((featureFlags & 6) != 0) {
			routeForm.append(session.getText(60));
		}
		routeForm.addCommand(confirmCommand);
		routeForm.addCommand(cancelCommand);
		routeForm.setCommandListener(this);
	}

	/** Creates the sort order selection. */
	public final void createModeForm() {
		modeForm = new Form(session.getText(187));
		modeForm.append(session.getText(56));
		modeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
		modeChoice.append(session.getText(12), null);
		modeChoice.append(session.getText(0), null);
		modeChoice.append(session.getText(30), null);
		// Order 3 maps to choice 0, order 1 to choice 1, anything else to choice 2, the inverse of
		// the modeForm handler.
		modeChoice.setSelectedIndex(sortOrder == 3 ? 0 : sortOrder == 1 ? 1 : 2, true);
		modeForm.append(modeChoice);
		modeForm.addCommand(confirmCommand);
		modeForm.addCommand(cancelCommand);
		modeForm.setCommandListener(this);
	}

	/** Creates the flag selection. */
	public final void createFlagForm() {
		flagForm = new Form(session.getText(143));
		flagForm.append(session.getText(57));
		flagChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
		flagChoice.append(session.getText(184), null);
		flagChoice.append(session.getText(78), null);
		// flagIndex must be 0 or 1, the two choices.
		flagChoice.setSelectedIndex(flagIndex, true);
		flagForm.append(flagChoice);
		flagForm.addCommand(confirmCommand);
		flagForm.addCommand(cancelCommand);
		flagForm.setCommandListener(this);
	}

	/** Creates the language selection. */
	public final void createLanguageForm() {
		languageForm = new Form(session.getText(179));
		languageForm.append(session.getText(179));
		languageChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
		languageChoice.append(session.getText(244), null);
		languageChoice.append(session.getText(240), null);
		languageChoice.append(session.getText(211), null);
		languageChoice.append(session.getText(225), null);
		languageChoice.append(session.getText(226), null);
		// The choice whose code equals the session language is preselected; with no match the
		// group's default selection stays.
		for (int i = 0, j = RemoteSession.languageCodes.length; i < j; ++i) {
			if (session.languages[session.languageIndex].equals(RemoteSession.languageCodes[i])) {
				languageChoice.setSelectedIndex(i, true);
			}
		}
		languageForm.append(languageChoice);
		languageForm.addCommand(confirmCommand);
		languageForm.addCommand(cancelCommand);
		languageForm.setCommandListener(this);
	}

	/** Creates the overview of the current settings. */
	public final void createSettingsForm() {
		settingsForm = new Form(session.getText(47));
		String details = "";
		if ((featureFlags & 1) != 0 && flagIndex != 0) {
			// Each line shows the current value; route and type appear only with their feature
			// bits and a nonzero flagIndex.
			details += session.getText(167) + " \n-> " + (routeIndex != 0 ? session.getText(18) : session.getText(16)) + " \n \n";
			settingsForm.addCommand(routeCommand);
		}
		details += session.getText(187) + " \n-> ";
		switch (sortOrder) {
			case 1: details += session.getText(0); break;
			case 2: details += session.getText(30); break;
			case 3: details += session.getText(12); break;
			default: break;
		}
		details += " \n \n";
		settingsForm.addCommand(modeCommand);
		if ((featureFlags & 0x200) != 0 && flagIndex != 0) {
			details += session.getText(80) + " \n-> " + (typeIndex == 0 ? session.getText(116) : session.getText(68)) + " \n \n";
			settingsForm.addCommand(typeCommand);
		}
		details += session.getText(179) + " \n-> ";
		// The language text is chosen by the position of the current code in
		// RemoteSession.languageCodes, the same order as the language form.
		for (int i = 0, j = RemoteSession.languageCodes.length; i < j; ++i) {
			if (session.languages[session.languageIndex].equals(RemoteSession.languageCodes[i])) {
				switch (i) {
					case 0: details += session.getText(244); break;
					case 1: details += session.getText(240); break;
					case 2: details += session.getText(211); break;
					case 3: details += session.getText(225); break;
					case 4: details += session.getText(226); break;
					default: break;
				}
			}
		}
		details += " \n \n";
		settingsForm.addCommand(languageCommand);
		details += session.getText(143) + " \n-> " + (flagIndex == 0 ? session.getText(184) : session.getText(78)) + " \n \n";
		settingsForm.addCommand(flagCommand);
		settingsForm.append(details);
		settingsForm.addCommand(cancelCommand);
		settingsForm.setCommandListener(this);
	}

	/** Creates the form to collect numbers. */
	public final void createNumbersForm() {
		numbersForm = new Form(session.getText(162));
		// Items 0 and 1 are the intro text and the input field; added numbers are inserted after
		// them at index 2.
		numbersForm.append(session.getText(52));
		numberField = new TextField(session.getText(23), "", 80, TextField.PHONENUMBER);
		numbersForm.append(numberField);
		numbersForm.addCommand(pickCommand);
		numbersForm.addCommand(addFieldCommand);
		numbersForm.addCommand(submitCommand);
		numbersForm.addCommand(cancelCommand);
		numbersForm.setCommandListener(this);
	}

	/** Creates the terms screen, either as a question or as plain text. */
	public final void createTermsForm(boolean confirm) {
		termsForm = new Form(session.getText(127));
		// confirm builds the question with OK and back; otherwise plain text with cancel.
		if (confirm) {
			termsForm.append(session.getText(73));
			termsForm.addCommand(okCommand);
			termsForm.addCommand(backCommand);
		} else {
			termsForm.append(session.getText(117));
			termsForm.addCommand(cancelCommand);
		}
		termsForm.setCommandListener(this);
	}

	/** Creates the form to enter a voucher code. */
	public final void createVoucherForm() {
		voucherForm = new Form(session.getText(85));
		voucherForm.append(session.getText(111));
		// serialField is shared with createProductForm, which replaces it with its own field.
		serialField = new TextField(session.getText(132), "", 30, TextField.ANY);
		voucherForm.append(serialField);
		voucherForm.addCommand(cancelCommand);
		voucherForm.addCommand(submitCommand);
		voucherForm.setCommandListener(this);
	}

	/** Creates the list of voucher products. */
	public final void createProductList() {
		productList = new List(session.getText(85), List.IMPLICIT);
		for (int i = 0; i < productData.length; ++i) {
			productList.append((String)productData[i].elementAt(0), null);
		}
		// A placeholder item shows when no products came back.
		if (productList.size() == 0) {
			productList.append(session.getText(90), null);
		}
		productList.addCommand(cancelCommand);
		productList.addCommand(selectCommand);
		productList.setCommandListener(this);
	}

	/** Creates the input form of the selected voucher product. */
	public final void createProductForm() {
		productForm = new Form(session.getText(85));
		serialField = new TextField(session.getText(132), "", 30, TextField.ANY);
		productForm.append(serialField);
		// Uses the product chosen on productList, so productData and the list must still match.
		Vector typeSettings = productData[productList.getSelectedIndex()];
		Vector[] fieldSettings = (Vector[])typeSettings.elementAt(3);
		amountFields = new TextField[fieldSettings.length];
		for (int i = 0; i < fieldSettings.length; ++i) {
			// Element 2 holds MIDP TextField constraints; 2 is TextField.NUMERIC, which allows no
			// decimal point, so it becomes ANY (0) with 0.00 as template.
			int constraints = ((Integer)fieldSettings[i].elementAt(2)).intValue();
			String initial = "";
			/** Numeric fields are entered as free text with a decimal template. */
			if (constraints == 2) {
				constraints = 0;
				initial = "0.00";
			}
			amountFields[i] = new TextField((String)fieldSettings[i].elementAt(0), initial, 100, constraints);
			productForm.append(amountFields[i]);
		}
		String[] amounts;
		// optionChoice becomes null when there are no amounts, which submitVoucherTopUp checks
		// before reading it.
		if ((amounts = (String[])typeSettings.elementAt(2)).length > 0) {
			optionChoice = new ChoiceGroup(session.getText(232), ChoiceGroup.EXCLUSIVE);
			for (int i = 0; i < amounts.length; ++i) {
				optionChoice.append(amounts[i], null);
			}
			productForm.append(optionChoice);
		} else {
			optionChoice = null;
		}
		productForm.addCommand(cancelCommand);
		productForm.addCommand(selectCommand);
		productForm.setCommandListener(this);
	}

	/** Creates the type selection. */
	public final void createTypeForm() {
		typeForm = new Form(session.getText(80));
		typeForm.append(session.getText(99));
		typeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
		typeChoice.append(session.getText(116), null);
		typeChoice.append(session.getText(68), null);
		// typeIndex must be 0 or 1, the two choices.
		typeChoice.setSelectedIndex(typeIndex, true);
		typeForm.append(typeChoice);
		typeForm.addCommand(confirmCommand);
		typeForm.addCommand(cancelCommand);
		typeForm.setCommandListener(this);
	}

	/** Creates the text box. */
	public final void createTextBox() {
		// Up to 480 characters; constraint 0 is TextField.ANY.
		textBox = new TextBox(session.getText(248), session.getText(215), 480, 0);
		textBox.addCommand(homeCommand);
		textBox.addCommand(cancelCommand);
		textBox.setCommandListener(this);
	}

	/** Creates the first hint after the information screen. */
	public final void createFirstHintForm() {
		// Shown from the about form when feature bit 0x800 is set and bit 2 of shownFlags is
		// clear.
		firstHintForm = new Form(session.getText(246));
		firstHintForm.append(session.getText(220));
		firstHintForm.addCommand(okCommand);
		firstHintForm.addCommand(backCommand);
		firstHintForm.setCommandListener(this);
	}

	/** Creates the second hint after the information screen. */
	public final void createSecondHintForm() {
		// Shown from the about form when feature bit 0x1000 is set and bit 4 of shownFlags is
		// clear.
		secondHintForm = new Form(session.getText(246));
		secondHintForm.append(session.getText(249));
		secondHintForm.addCommand(okCommand);
		secondHintForm.addCommand(backCommand);
		secondHintForm.setCommandListener(this);
	}
}

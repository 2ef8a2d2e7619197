/*
 * Drives the ISO15693ReadWrite window as a user would. Each test builds a fresh window on the
 * event thread, reaches its private Swing fields through reflection by name, and asserts on the
 * log text and on which buttons are enabled. Clicks run on the event thread, so a modal error
 * dialog would block them; click closes that dialog from a timer and keeps its message for the
 * assertions. Most command tests begin with connect, which leaves PICC 0 connected and the log
 * empty, so each expected log begins at that test's own commands.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import Pcsc.PcscReader;

/**
 * Presses the window's buttons on the event thread, on the stand-in reader that the build
 * selects, and reads its log. The tag's memory outlives each test, so each test uses blocks of
 * its own.
 */
class ISO15693ReadWriteTest {
	private ISO15693ReadWrite window;
	/**
	 * Message of the last error dialog that click closed, or null when the last click opened none;
	 * it is written on the event thread inside click's timer.
	 */
	private String dialog;

	@BeforeEach
	void open() throws Exception {
		// Swing components are built on the event thread, and invokeAndWait blocks until the
		// window exists, so every test sees it.
		SwingUtilities.invokeAndWait(() -> window = new ISO15693ReadWrite());
	}

	@AfterEach
	void close() throws Exception {
		// Disposing the frame after each test keeps windows from piling up, while the tag in the
		// reader keeps its blocks for the next test.
		SwingUtilities.invokeAndWait(() -> this.<JFrame>get("frame").dispose());
	}

	@SuppressWarnings("unchecked")
	private <T> T get(String field) {
		try {
			// Reads a private field of the window by name. T comes from the caller, so a wrong
			// type fails there with ClassCastException, and a misspelt name fails the test as an
			// AssertionError.
			java.lang.reflect.Field f = ISO15693ReadWrite.class.getDeclaredField(field);
			f.setAccessible(true);
			return (T) f.get(window);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Clicks the button, closing the error dialog it opens and keeping its text in dialog, and
	 * returns the log.
	 */
	private String click(String button) throws Exception {
		dialog = null;
		SwingUtilities.invokeAndWait(() -> {
			// doClick runs the button's listener synchronously, so a modal JOptionPane would never
			// return. The modal loop keeps dispatching events, so this timer fires every 50 ms
			// while the dialog shows. It takes the JOptionPane, which is the first child of the
			// dialog's content pane, keeps its message and disposes the dialog, letting doClick
			// return.
			Timer closer = new Timer(50, e -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						dialog = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage().toString();
						w.dispose();
					}
				}
			});
			closer.start();
			this.<JButton>get(button).doClick();
			// Stopped before leaving the event thread, so the timer cannot close a dialog opened
			// by a later click.
			closer.stop();
		});
		return this.<JTextArea>get("textArea").getText();
	}

	private void set(String spinner, int value) throws Exception {
		SwingUtilities.invokeAndWait(() -> this.<JSpinner>get(spinner).setValue(value));
	}

	private void type(String data) throws Exception {
		SwingUtilities.invokeAndWait(() -> this.<JTextField>get("textField").setText(data));
	}

	/**
	 * Relies on Initialize selecting PICC 0, as a test below asserts; Clear then leaves an empty
	 * log.
	 */
	private void connect() throws Exception {
		click("btnInitialize");
		click("btnConnect");
		click("buttonClear");
	}

	@Test
	void startsReadyWithCommandsDisabled() {
		assertEquals("Program Ready\r\n", this.<JTextArea>get("textArea").getText());
		assertTrue(this.<JButton>get("btnInitialize").isEnabled());
		assertFalse(this.<JButton>get("btnConnect").isEnabled());
		assertFalse(this.<JButton>get("btnGetData").isEnabled());
	}

	@Test
	void initializeListsReadersAndSelectsPicc() throws Exception {
		click("btnInitialize");
		JComboBox<String> readers = get("comboBoxReader");
		// Three terminals: the contact slot and the two contactless ones.
		assertEquals(3, readers.getItemCount());
		assertEquals("Simulated Reader ICC 0", readers.getItemAt(0));
		assertEquals("Simulated Reader PICC 0", readers.getSelectedItem());
		assertTrue(this.<JButton>get("btnConnect").isEnabled());
	}

	@Test
	void connectRefusesContactCardAndNamesTag() throws Exception {
		click("btnInitialize");
		SwingUtilities.invokeAndWait(() -> this.<JComboBox<?>>get("comboBoxReader").setSelectedIndex(0));
		click("btnConnect");
		assertEquals("Card not supported. Please use ACOS3 card.\r\n", dialog);
		assertFalse(this.<JButton>get("btnGetData").isEnabled());

		SwingUtilities.invokeAndWait(() -> this.<JComboBox<?>>get("comboBoxReader").setSelectedIndex(1));
		String log = click("btnConnect");
		// I-CODE SLI comes from the name bytes 00 14 in the PICC tag's ATR, which is the 0x0014
		// case of CardSelector.
		assertTrue(log.contains("Successfully connected to Simulated Reader PICC 0\r\n\r\nChip Type: ISO15693\r\nCard Name: I-CODE SLI"), log);
		assertTrue(this.<JButton>get("btnLockBlock").isEnabled());
		assertFalse(this.<JButton>get("btnConnect").isEnabled());
	}

	@Test
	void getDataLogsCommandAndUid() throws Exception {
		connect();
		// The earlier command's decoder must not take the Get Data reply.
		click("btnGetInformation");
		click("buttonClear");
		String log = click("btnGetData");
		// The reply is the DSFID and the 8-byte UID, whose last byte is E0, then 90 00, so the
		// pattern allows eight free bytes before E0.
		assertTrue(log.matches("(?s).*<< FF CA 00 00 00\r\n>> ([0-9A-F]{2} ){8}E0 90 00\r\n"), log);
	}

	@Test
	void getSystemInfoDecodesTagAndSizesSpinners() throws Exception {
		connect();
		String log = click("btnGetInformation");
		// Lc 02 counts the flags byte 02 and the code 2B, because Get System Information sends no
		// parameters.
		assertTrue(log.contains("<< FF 00 00 00 02 02 2B\r\n"), log);
		// The tag reports 27 and 3 for its block count and block size, and the window shows each
		// plus one: 28 blocks of 4 bytes.
		assertTrue(log.matches("(?s).*Info Flags: 0F\r\nUID: [0-9A-F]{14}E0\r\nDSFID: [0-9A-F]{2}\r\nAFI: [0-9A-F]{2}"
				+ "\r\nBlock Size: 4\r\nNumber of Blocks: 28\r\nIC Reference: [0-9A-F]{2}\r\r\n"), log);
		// Block numbers run from 0 to 27 for 28 blocks.
		assertEquals(27, ((SpinnerNumberModel) this.<JSpinner>get("spnBlockNo").getModel()).getMaximum());

		// A count byte of 0xFF is 256 blocks, and 8-byte blocks take 16 hex digits in the field.
		click("buttonReset");
		click("btnInitialize");
		SwingUtilities.invokeAndWait(() -> this.<JComboBox<?>>get("comboBoxReader").setSelectedIndex(2));
		click("btnConnect");
		assertTrue(click("btnGetInformation").endsWith("Block Size: 8\r\nNumber of Blocks: 256\r\nIC Reference: 01\r\r\n"));
		assertEquals(255, ((SpinnerNumberModel) this.<JSpinner>get("spnBlockNo").getModel()).getMaximum());
		set("spnBlockNo", 255);
		type("0011223344556677");
		// Lc 0B is 11: flags, code 21, block FF and 8 data bytes.
		assertTrue(click("btnWriteSingleBlock").endsWith("<< FF 00 00 00 0B 02 21 FF 00 11 22 33 44 55 66 77\r\n>> 90 00\r\nWrite Single Block Sucessful\r\n\r\n"));
	}

	@Test
	void writeThenReadSingleBlock() throws Exception {
		connect();
		set("spnBlockNo", 5);
		type("11223344");
		// Lc 07 covers flags, code 21, block 05 and the 4 data bytes.
		assertTrue(click("btnWriteSingleBlock").contains("<< FF 00 00 00 07 02 21 05 11 22 33 44\r\n>> 90 00\r\nWrite Single Block Sucessful"));
		assertEquals("", this.<JTextField>get("textField").getText());
		// The reply carries the 4 written bytes before 90 00, and the window logs them as one hex
		// string.
		assertTrue(click("btnReadSingleBlock").endsWith("<< FF 00 00 00 03 02 20 05\r\n>> 11 22 33 44 90 00\r\nData: 11223344\r\n\r\n"));
	}

	@Test
	void writeThenReadMultipleBlocks() throws Exception {
		connect();
		set("spnBlockNo", 10);
		set("spnNumBlocks", 3);
		type("a1a2a3a4b1b2b3b4c1c2c3c4");
		// Lc 10 is 16: flags, code 24, first block 0A, count 02 for 3 blocks, and 12 data bytes.
		// The lower-case input reaches the frame upper-cased.
		assertTrue(click("btnWriteMultipleBlocks").contains("<< FF 00 00 00 10 02 24 0A 02 A1"));
		assertTrue(this.<JTextArea>get("textArea").getText().contains("Write Multiple Blocks Sucessful"));
		set("spnBlockNo", 9);
		set("spnNumBlocks", 5);
		// Reads blocks 9 to 13, one block on each side of the written ones. Those two still hold
		// zeros only because no other test writes them. The count of 5 goes out as 04.
		String log = click("btnReadMultipleBlocks");
		assertTrue(log.contains("Read Multiple Blocks\r\n<< FF 00 00 00 04 02 23 09 04\r\n"), log);
		assertTrue(log.endsWith("Data: 00000000A1A2A3A4B1B2B3B4C1C2C3C400000000\r\n\r\n"), log);
	}

	@Test
	void lockedBlockShowsInSecurityStatusAndRefusesWrite() throws Exception {
		connect();
		set("spnBlockNo", 2);
		// The lock lasts as long as the JVM, so no test that expects a successful write may use
		// block 2.
		assertTrue(click("btnLockBlock").endsWith("<< FF 00 00 00 03 02 22 02\r\n>> 90 00\r\nLock Block Successful\r\n\r\n"));
		set("spnBlockNo", 0);
		set("spnNumBlocks", 5);
		// The reply has one status byte for each of blocks 0 to 4, 01 where the block is locked;
		// only the third, block 2, is set.
		assertTrue(click("btnGetSecurityStatus").endsWith("Security Status: 0000010000\r\n\r\n"));
		set("spnBlockNo", 2);
		set("spnNumBlocks", 1);
		type("12345678");
		click("buttonClear");
		String log = click("btnWriteSingleBlock");
		// The tag refuses a locked block with 63 00, and the window then logs no success line.
		assertTrue(log.endsWith(">> 63 00\r\n"), log);
		assertFalse(log.contains("Sucessful"));
	}

	@Test
	void clearEmptiesLog() throws Exception {
		click("btnInitialize");
		assertEquals("", click("buttonClear"));
	}

	@Test
	void resetDisconnectsAndReturnsToReady() throws Exception {
		connect();
		assertEquals("Program Ready\r\n", click("buttonReset"));
		// Reset disconnects the reader and empties the reader list, so Connect waits for another
		// Initialize.
		assertFalse(this.<PcscReader>get("readerControl").isConnectionActive());
		assertFalse(this.<JButton>get("btnConnect").isEnabled());
		assertFalse(this.<JButton>get("btnGetData").isEnabled());
		assertEquals(0, this.<JComboBox<?>>get("comboBoxReader").getItemCount());
	}

	@Test
	void quitDisconnectsAndDisposesWindow() throws Exception {
		connect();
		click("buttonQuit");
		assertFalse(this.<PcscReader>get("readerControl").isConnectionActive());
		// A disposed frame is no longer displayable.
		assertFalse(this.<JFrame>get("frame").isDisplayable());
	}

	@Test
	void badDataIsRefusedBeforeAnythingIsSent() throws Exception {
		connect();
		// Each block is 4 bytes, 8 hex digits, and 1234 is only 2 bytes for 1 block.
		type("1234");
		click("btnWriteSingleBlock");
		assertEquals("Please key-in the data to write 4 bytes of hex value for input data", dialog);
		set("spnNumBlocks", 2);
		// Two blocks need 8 bytes, and 11223344 has only 4.
		type("11223344");
		click("btnWriteMultipleBlocks");
		assertEquals("Please key-in the data to write 8 bytes of hex value for input data", dialog);
		set("spnNumBlocks", 1);
		// The length is right but GG is not hex, so the input is refused before any APDU is
		// logged.
		type("GG223344");
		click("btnWriteSingleBlock");
		assertTrue(dialog.contains("hexadecimal"), dialog);
		assertFalse(this.<JTextArea>get("textArea").getText().contains("<<"));
	}

	@Test
	void dataFieldLimitFollowsNoOfBlocksAndUpperCases() throws Exception {
		// With one block of 4 bytes the field takes 8 hex digits, upper-cased as they are typed.
		type("abcdef12");
		JTextField data = get("textField");
		assertEquals("ABCDEF12", data.getText());
		// A direct insert goes through the document's length check, which refuses the ninth digit
		// as a whole.
		insert(data, "3");
		assertEquals("ABCDEF12", data.getText());
		set("spnNumBlocks", 2);
		assertEquals("", data.getText());
		// Two blocks allow 16 digits, so the 17th is refused.
		type("0123456789abcdef");
		insert(data, "0");
		assertEquals("0123456789ABCDEF", data.getText());
	}

	private void insert(JTextField field, String text) throws BadLocationException {
		field.getDocument().insertString(field.getDocument().getLength(), text, null);
	}

	@Test
	void blockNoCapsNoOfBlocks() throws Exception {
		set("spnNumBlocks", 10);
		set("spnBlockNo", 12);
		assertEquals(4, this.<JSpinner>get("spnNumBlocks").getValue());
	}
}

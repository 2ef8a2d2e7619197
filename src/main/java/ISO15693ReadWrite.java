/*
 * Runs a Swing window that drives an ISO 15693 tag through a PC/SC reader. Initialize lists the
 * readers, Connect opens the chosen one and checks its ATR, and each operation button records a
 * Command before asking the ISO15693 helper to send it. The reader's event handler calls
 * onSendCommand and onReceiveCommand, which log every outgoing and incoming APDU; onReceiveCommand
 * then uses the shared command field to pick a decoder for the reply. Get System Info can rewrite
 * the shared blockSize and maxNumBlocks, which set the spinner ranges and the hex input limit that
 * the read and write buttons rely on. Card operation controls are enabled only by a successful
 * Connect, and Reset disables them again.
 */
import AcsCommon.Helper;

import Pcsc.CardSelector;
import Pcsc.PcscProvider;
import Pcsc.PcscReader;
import Pcsc.ReaderEvent;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.smartcardio.CardException;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements the reader's transmit handler so that the reader reports each APDU to this window.
 * The window that is shown is the frame field, not this JFrame itself.
 */
public class ISO15693ReadWrite extends JFrame implements ReaderEvent.TransmitApduHandler {
	private static final long serialVersionUID = 1L;
	/**
	 * Built in initialize and disposed by Quit.
	 */
	private JFrame frame;
	private JTextField textField;
	private JComboBox<String> comboBoxReader;
	private JButton btnInitialize, btnConnect, buttonClear, buttonReset, buttonQuit,
			btnGetData, btnGetInformation, btnReadSingleBlock, btnWriteSingleBlock,
			btnReadMultipleBlocks, btnWriteMultipleBlocks, btnGetSecurityStatus, btnLockBlock;
	private JTextArea textArea;
	private JSpinner spnBlockNo, spnNumBlocks;
	/**
	 * One value per card operation whose reply needs decoding. NONE has no case in
	 * onReceiveCommand's switch, so a reply that arrives under it is logged but not decoded.
	 */
	enum Command {
		NONE,
		GET_INFORMATION,
		READ_SINGLE_BLOCK,
	    WRITE_SINGLE_BLOCK,
		READ_MULTIPLE_BLOCKS,
		WRITE_MULTIPLE_BLOCKS,
		LOCK_BLOCK,
		GET_MULTIPLE_BLOCKS_SECURITY_STATUS
	}
	
	/**
	 * All three share one PcscReader, so the connection opened by Connect is the same one that
	 * CardSelector reads the ATR from and that ISO15693 sends commands through.
	 */
	private PcscReader readerControl = new PcscReader();
	private CardSelector cardSelector = new CardSelector(readerControl);
	private ISO15693 iso15693 = new ISO15693(readerControl);
	
	/**
	 * Selects the decoder for every response that arrives. Each button assigns it before sending;
	 * Get Data sets NONE, as its reply is only logged.
	 */
	private Command command = Command.NONE;
	/**
	 * Starts at 4 and is replaced by the block size that a Get System Info reply reports. Write
	 * buttons require exactly twice this many hex characters per block.
	 */
	private int blockSize = 4;
	/**
	 * Defaults to 16 until Get System Info reports a count. Block No. ranges from 0 to
	 * maxNumBlocks-1 and No. of Blocks from 1 to maxNumBlocks.
	 */
	private int maxNumBlocks = 16;
	/**
	 * Notifies listeners added through addPropertyChangeListener whenever setSpinnerModel swaps a
	 * spinner's model.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread, where Swing components must be
		// created; a construction failure is only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					ISO15693ReadWrite window = new ISO15693ReadWrite();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public ISO15693ReadWrite() {
		// The handler is attached before the window is built so that APDU callbacks reach this
		// object from the first command on.
		readerControl.setEventHandler(new ReaderEvent());
		readerControl.getEventHandler().addEventListener(this);

		// resetControls must run after initialize because it touches the components that
		// initialize creates.
		initialize();
		resetControls();
	}

	/**
	 * Initialize the contents of the frame.
	 */	
	private void initialize() {
		frame = new JFrame();
		frame.setBounds(100, 100, 771, 412);
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(null);
		
		JLabel lblSelectReader = new JLabel("Select Reader");
		lblSelectReader.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblSelectReader.setBounds(10, 11, 87, 16);
		frame.getContentPane().add(lblSelectReader);
		
		comboBoxReader = new JComboBox<String>();
		comboBoxReader.setFont(new Font("Verdana", Font.PLAIN, 12));
		comboBoxReader.setEnabled(false);
		comboBoxReader.setBounds(10, 35, 346, 20);
		frame.getContentPane().add(comboBoxReader);
		
		btnInitialize = new JButton("Initialize");
		btnInitialize.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnInitialize.setEnabled(true);
		btnInitialize.setBounds(10, 66, 160, 25);
		frame.getContentPane().add(btnInitialize);
		
		btnConnect = new JButton("Connect");
		btnConnect.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnConnect.setEnabled(false);
		btnConnect.setBounds(196, 66, 160, 25);
		frame.getContentPane().add(btnConnect);

		JLabel lblApduLogs = new JLabel("APDU Logs:");
		lblApduLogs.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblApduLogs.setBounds(366, 11, 87, 16);
		frame.getContentPane().add(lblApduLogs);
		
		buttonClear = new JButton("Clear");
		buttonClear.setFont(new Font("Verdana", Font.PLAIN, 12));
		buttonClear.setBounds(366, 340, 125, 25);
		frame.getContentPane().add(buttonClear);
		
		buttonReset = new JButton("Reset");
		buttonReset.setFont(new Font("Verdana", Font.PLAIN, 12));
		buttonReset.setEnabled(false);
		buttonReset.setBounds(498, 340, 110, 25);
		frame.getContentPane().add(buttonReset);
		
		buttonQuit = new JButton("Quit");
		buttonQuit.setFont(new Font("Verdana", Font.PLAIN, 12));
		buttonQuit.setBounds(614, 340, 125, 25);
		frame.getContentPane().add(buttonQuit);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(366, 33, 373, 296);
		frame.getContentPane().add(scrollPane);
		
		textArea = new JTextArea();
		scrollPane.setViewportView(textArea);
		textArea.setText("");
		textArea.setLineWrap(true);
		
		btnGetData = new JButton("Get Data");
		btnGetData.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnGetData.setEnabled(true);
		btnGetData.setBounds(10, 102, 346, 25);
		frame.getContentPane().add(btnGetData);
		
		btnGetInformation = new JButton("Get System Info");
		btnGetInformation.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnGetInformation.setEnabled(true);
		btnGetInformation.setBounds(10, 138, 346, 25);
		frame.getContentPane().add(btnGetInformation);
		
		btnGetSecurityStatus = new JButton("Get Security Status");
		btnGetSecurityStatus.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnGetSecurityStatus.setEnabled(true);
		btnGetSecurityStatus.setBounds(10, 174, 150, 25);
		frame.getContentPane().add(btnGetSecurityStatus);
		
		btnLockBlock = new JButton("Lock Block");
		btnLockBlock.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnLockBlock.setEnabled(true);
		btnLockBlock.setBounds(206, 174, 150, 25);
		frame.getContentPane().add(btnLockBlock);
		
		btnReadSingleBlock = new JButton("Read Single Block");
		btnReadSingleBlock.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnReadSingleBlock.setEnabled(true);
		btnReadSingleBlock.setBounds(10, 210, 150, 25);
		frame.getContentPane().add(btnReadSingleBlock);
		
		btnWriteSingleBlock = new JButton("Write Single Block");
		btnWriteSingleBlock.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnWriteSingleBlock.setEnabled(true);
		btnWriteSingleBlock.setBounds(10, 246, 150, 25);
		frame.getContentPane().add(btnWriteSingleBlock);
		
		btnReadMultipleBlocks = new JButton("Read Multiple Blocks");
		btnReadMultipleBlocks.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnReadMultipleBlocks.setEnabled(true);
		btnReadMultipleBlocks.setBounds(206, 210, 150, 25);
		frame.getContentPane().add(btnReadMultipleBlocks);
		
		btnWriteMultipleBlocks = new JButton("Write Multiple Blocks");
		btnWriteMultipleBlocks.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnWriteMultipleBlocks.setEnabled(true);
		btnWriteMultipleBlocks.setBounds(206, 246, 150, 25);
		frame.getContentPane().add(btnWriteMultipleBlocks);
		
		JLabel lblData = new JLabel("Data");
		lblData.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblData.setBounds(10, 318, 87, 16);
		frame.getContentPane().add(lblData);

		textField = new JTextField();
		textField.setBounds(11, 345, 345, 20);
		// Caps input at two hex characters per byte of one block, e.g. 8 for the default 4-byte
		// block.
		textField.setDocument(new JTextFieldLimit(blockSize * 2, true));
		frame.getContentPane().add(textField);
		textField.setColumns(10);
		
		JLabel lblBlockNo = new JLabel("Block No.");
		lblBlockNo.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblBlockNo.setBounds(10, 284, 87, 16);
		frame.getContentPane().add(lblBlockNo);
		
		// Initial ranges use the default of 16 blocks: block numbers 0 to 15 and counts 1 to 16.
		SpinnerNumberModel model1 = new SpinnerNumberModel(0, 0, maxNumBlocks - 1, 1);
		spnBlockNo = new JSpinner(model1);
		spnBlockNo.setBounds(75, 282, 85, 20);
		frame.getContentPane().add(spnBlockNo);
		
		JLabel lblNumBlocks = new JLabel("No. of Blocks");
		lblNumBlocks.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblNumBlocks.setBounds(185, 284, 87, 16);
		frame.getContentPane().add(lblNumBlocks);
		
		SpinnerNumberModel model2 = new SpinnerNumberModel(1, 1, maxNumBlocks, 1);
		spnNumBlocks = new JSpinner(model2);
		spnNumBlocks.setBounds(271, 282, 85, 20);
		frame.getContentPane().add(spnNumBlocks);
								
		btnInitialize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				comboBoxReader.setEnabled(true);
				// The list is rebuilt from scratch on each press, so pressing Initialize again
				// picks up readers added since the last press.
				comboBoxReader.removeAllItems();
				
				try {
					String[] readers = readerControl.listTerminals();

					for (int i = 0; i < readers.length; i++) {
						comboBoxReader.addItem(readers[i]);
					}
					
					// Try to select a default reader from contactless slot.
					for (int i = 0; i < readers.length; i++) {
						// The first reader whose name contains PICC is selected. For example, with
						// names ending "SAM 0" and "PICC 0", index 1 is chosen. With no match, the
						// combo box keeps the selection it made when items were added.
						if (readers[i].contains("PICC")) {
							comboBoxReader.setSelectedIndex(i);
							break;
						}
					}

					// Connect is enabled only after listing returns without an exception.
					btnConnect.setEnabled(true);
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});
		
		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Any open connection is closed first, so pressing Connect again reopens
					// whichever reader is now selected.
					if (readerControl.isConnectionActive()) {
						readerControl.disconnect();
					}

					readerControl.connect(comboBoxReader.getSelectedIndex(), "*");

					displayMessage("\r\nSuccessfully connected to " + comboBoxReader.getItemAt(comboBoxReader.getSelectedIndex()));

					String cardName = cardSelector.getCardNameOnRid(readerControl.getAtr());
										
					// The card is accepted only when the ATR has more than 12 bytes and byte 12
					// equals 0x0B. The length test keeps the index from running past a short ATR.
					if ((readerControl.getAtr().length > 12) && (readerControl.getAtr()[12] == 0xB)) {
						displayMessage("\r\nChip Type: ISO15693");
						displayMessage("Card Name: " + cardName);						
						// On acceptance the setup controls lock and the card operations unlock, so
						// choosing another reader requires Reset first.
						btnInitialize.setEnabled(false);
						btnConnect.setEnabled(false);
						buttonReset.setEnabled(true);
						comboBoxReader.setEnabled(false);
						btnGetData.setEnabled(true);
						btnGetInformation.setEnabled(true);
						btnReadSingleBlock.setEnabled(true);
						btnWriteSingleBlock.setEnabled(true);
						btnReadMultipleBlocks.setEnabled(true);
						btnWriteMultipleBlocks.setEnabled(true);
						btnGetSecurityStatus.setEnabled(true);
						btnLockBlock.setEnabled(true);
						spnBlockNo.setEnabled(true);
						spnNumBlocks.setEnabled(true);
						textField.setEnabled(true);
					} else {
						displayErrorMessage("Card not supported. Please use ACOS3 card.\r\n");
					}
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});
		
		buttonClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				textArea.setText("");
			}
		});
		
		buttonReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Disconnects, then returns every control to its startup state, which also
					// clears the log and the reader list.
					if (readerControl.isConnectionActive()) {
						readerControl.disconnect();
					}

					resetControls();
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});
		
		buttonQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The open card connection is closed before the window is disposed.
					if (readerControl.isConnectionActive()) {
						readerControl.disconnect();
					}

					System.gc();
					frame.dispose();
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});
		
		btnGetData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					displayMessage("\r\nProprietary Get Data (DSFIR+UID)");
					// This resets the command left over from the previous operation, so this reply
					// is not passed to that operation's decoder.
					command = Command.NONE;
					iso15693.getData();
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});
		
		btnGetInformation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					displayMessage("\r\nGet System information by PCSC Transparent Exchange command");
					command = Command.GET_INFORMATION;
					iso15693.getSystemInformation();
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});
		
		btnReadSingleBlock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Spinner values are Integers. The cast to byte keeps the low 8 bits, so block
					// numbers up to 255 are sent as their unsigned byte value.
					int blockNo = (int) spnBlockNo.getValue();
					displayMessage("\r\nRead Single Block");
					// command is set before the send so that onReceiveCommand picks the matching
					// decoder when the reply is reported.
					command = Command.READ_SINGLE_BLOCK;
					iso15693.readSingleBlock((byte)blockNo);
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});
		
		btnWriteSingleBlock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					int blockNo = (int) spnBlockNo.getValue();
					String hexData = textField.getText();

					// Exactly one block of hex is required. With blockSize 4 the text must be 8
					// characters, e.g. 0A1B2C3D; any other length stops here without sending.
					if (hexData.length() != blockSize * 2) {
						displayErrorMessage(String.format("Please key-in the data to write %d bytes of hex value for input data", blockSize));
						textField.requestFocus();
						return;
					}

					displayMessage("\r\nWrite Single Block");
					byte[] data = Helper.getBytes(hexData);
					command = Command.WRITE_SINGLE_BLOCK;
					iso15693.writeSingleBlock((byte)blockNo, data);
					// The input is cleared only after the send call returns. A thrown exception
					// skips this line and leaves the text in place for correction.
					textField.setText("");
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});

		
		btnReadMultipleBlocks.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					int blockNo = (int) spnBlockNo.getValue();
					int numBlocks = (int) spnNumBlocks.getValue();
					displayMessage("\r\nRead Multiple Blocks");
					command = Command.READ_MULTIPLE_BLOCKS;
					iso15693.readMultipleBlocks((byte)blockNo, (byte)numBlocks);
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});
		
		btnWriteMultipleBlocks.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					int blockNo = (int) spnBlockNo.getValue();
					int numBlocks = (int) spnNumBlocks.getValue();
					String hexData = textField.getText();
					// The expected byte count is blockSize times the block count, e.g. 4 × 3 = 12
					// bytes, which is 24 hex characters.
					int inputDataLen = blockSize * numBlocks;

					if (hexData.length() != inputDataLen * 2) {
						displayErrorMessage(String.format("Please key-in the data to write %d bytes of hex value for input data", inputDataLen));
						textField.requestFocus();
						return;
					}

					displayMessage("\r\nWrite Multiple Blocks");
					byte[] data = Helper.getBytes(hexData);
					command = Command.WRITE_MULTIPLE_BLOCKS;
					iso15693.writeMultipleBlocks((byte)blockNo, (byte)numBlocks, data);
					textField.setText("");
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});
		
		btnGetSecurityStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					int blockNo = (int) spnBlockNo.getValue();
					int numBlocks = (int) spnNumBlocks.getValue();
					displayMessage("\r\nGet Multiple Blocks Security Status");
					command = Command.GET_MULTIPLE_BLOCKS_SECURITY_STATUS;
					// Uses the same start block and count spinners as the multiple-block read.
					iso15693.getMultipleBlocksSecurityStatus((byte)blockNo, (byte)numBlocks);
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});
		
		btnLockBlock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					int blockNo = (int) spnBlockNo.getValue();
					displayMessage("\r\nLock Block");
					command = Command.LOCK_BLOCK;
					iso15693.lockBlock((byte)blockNo);
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});
		
		// Keeps the count from reaching past the last block. With 16 blocks and start block 12, a
		// count of 8 is cut to 16 − 12 = 4. A new model holding that value is installed, and its
		// upper bound stays maxNumBlocks.
		spnBlockNo.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
			    SpinnerModel model1 = spnBlockNo.getModel();
			    int maxNumBlocksToRead = maxNumBlocks - (int)model1.getValue();
			    SpinnerModel model2 = spnNumBlocks.getModel();
			    int numBlocks = (int) model2.getValue();
			    
			    if (numBlocks > maxNumBlocksToRead) {
			    	numBlocks = maxNumBlocksToRead;
			    }

			    model2 = new SpinnerNumberModel(numBlocks, 1, maxNumBlocks, 1);
			    setSpinnerModel(spnNumBlocks, model2);
			}
		});
		
		spnNumBlocks.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
			    SpinnerModel model2 = spnNumBlocks.getModel();
			    int numBlocks = (int) model2.getValue();
			    // Resizes the input limit to the whole multi-block payload, e.g. 3 blocks of 4
			    // bytes allow 24 hex characters.
			    textField.setDocument(new JTextFieldLimit(numBlocks * blockSize * 2, true));
			}
		});
	}
	
	/**
	 * Returns the window to its pre-Initialize state: the log and reader list are cleared,
	 * Initialize is enabled, the card operations are disabled, and "Program Ready" is logged.
	 */
	void resetControls() {
		textArea.setText("");
		btnInitialize.setEnabled(true);
		btnConnect.setEnabled(false);
		buttonReset.setEnabled(false);
		comboBoxReader.removeAllItems();
		comboBoxReader.setEnabled(false);
		btnGetData.setEnabled(false);
		btnGetInformation.setEnabled(false);
		btnReadSingleBlock.setEnabled(false);
		btnWriteSingleBlock.setEnabled(false);
		btnReadMultipleBlocks.setEnabled(false);
		btnWriteMultipleBlocks.setEnabled(false);
		btnGetSecurityStatus.setEnabled(false);
		btnLockBlock.setEnabled(false);
		spnBlockNo.setEnabled(false);
		spnNumBlocks.setEnabled(false);
		textField.setEnabled(false);
		displayMessage("Program Ready");
	}
	
	void displayMessage(String msg) {
		textArea.append(msg + "\r\n");
	}
	
	void displayErrorMessage(String msg) {
		// The modal dialog blocks until it is dismissed. The message is then appended to the log
		// so the error stays visible there.
		JOptionPane.showMessageDialog(null, msg, "Failed", JOptionPane.ERROR_MESSAGE);
		textArea.append(msg + "\r\n");
	}
	
	/**
	 * Parses pairs of hex digits, high nibble first: "9000" gives {0x90, 0x00}. Null input,
	 * odd-length input, or any non-hex character, including a space, throws
	 * IllegalArgumentException. An empty string yields an empty array.
	 */
	byte[] hexToBytes(String input) {
		if (input == null || input.length() % 2 != 0) {
	        throw new IllegalArgumentException("Invalid hexadecimal string: " + input);
	    }
		
	    byte[] result = new byte[input.length() / 2];

	    for (int i = 0; i < result.length; i++) {
	        int firstDigit = Character.digit(input.charAt(2 * i), 16);
	        int secondDigit = Character.digit(input.charAt(2 * i + 1), 16);

	        if (firstDigit == -1 || secondDigit == -1) {
	            throw new IllegalArgumentException("Invalid hexadecimal string: " + input);
	        }

	        result[i] = (byte) ((firstDigit << 4) + secondDigit);
	    }
	    return result;
	}
	
	/**
	 * Writes two upper-case hex digits per byte with no separator. Formatter prints negative bytes
	 * as unsigned, so (byte)0x90 becomes "90".
	 */
	String bytesToHex(byte[] input) {
        StringBuilder stringBuilder = new StringBuilder();

        for (byte byteValue : input) {
        	stringBuilder.append(String.format("%02X", byteValue));
        }
        
        return stringBuilder.toString();
    }

	 /**
	  * offset must lie inside the array, so an empty source always throws, even when count is 0.
	  * Otherwise count may be 0, and offset + count may not exceed the length.
	  */
	 byte[] subBytes(byte[] sourceArray, int offset, int count) {
	    if (offset < 0 || offset >= sourceArray.length) {
	        throw new IndexOutOfBoundsException("Invalid offset: " + offset);
	    }

	    if (count < 0 || offset + count > sourceArray.length) {
	        throw new IndexOutOfBoundsException("Invalid count: " + count);
	    }

	    byte[] resultArray = new byte[count];
	    System.arraycopy(sourceArray, offset, resultArray, 0, count);
	    return resultArray;
	}
	 
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    propertyChangeSupport.addPropertyChangeListener(listener);
	}

    public void removePropertyChangeListener(PropertyChangeListener listener) {
	    propertyChangeSupport.removePropertyChangeListener(listener);
	}
	 
	 /**
	  * Captures the old model before replacing it so that the spinnerModel event carries both.
	  * PropertyChangeSupport fires no event when the old and new values are equal.
	  */
	 void setSpinnerModel(JSpinner spinner, SpinnerModel newModel) {
	    // Set the new model.
	    SpinnerModel oldModel = spinner.getModel();
	    spinner.setModel(newModel);

	    // Fire a property change event.
	    propertyChangeSupport.firePropertyChange("spinnerModel", oldModel, newModel);
	}
	 
	/**
	 * Called by the reader's event handler for each outgoing APDU; "<<" marks sent data in the
	 * log.
	 */
	public void onSendCommand(ReaderEvent.TransmitApduEventArg args) {
		displayMessage("<< " + args.getAsString(true));
	}
	
	private void decodeGetInformation(byte[] response) {
		// Needs at least 11 bytes (1 flags byte, 8 UID bytes and 2 status bytes) and 0x90 as the
		// first status byte, which ISO 7816 uses for success. Byte 0 is read as the info flags and
		// bytes 1 to 8 as the UID.
		if ((response.length < 11) || (response[response.length-2] != (byte)0x90)) {
			displayMessage("Get Information failed");
			return;
		}
		
		byte idx = 0;
		byte flags = response[idx];
    	String uid = bytesToHex(this.subBytes(response, 1, 8));
    	idx += 9;
    	String info = String.format("Info Flags: %02X\r\nUID: %s", flags, uid);
    	
    	// Each optional field is read only when its flag bit is set, in bit order, and idx
    	// advances past each field present so that later fields stay aligned.
    	if ((flags & 0x1) != 0) {
    		byte dsfid = response[idx++];
    		info += String.format("\r\nDSFID: %02X", dsfid);
    	}

    	if ((flags & 0x2) != 0) {
    		byte afi = response[idx++];
    		info += String.format("\r\nAFI: %02X", afi);
    	}
    	
    	if ((flags & 0x4) != 0) {
    		// Masking makes a count byte of 0xFF give 256 blocks. Example: memory bytes 0x1B and
    		// 0x03 give maxNumBlocks 28 and blockSize 4. Both spinners then get fresh ranges
    		// starting at block 0 and count 1, and the input limit returns to one block.
    		maxNumBlocks = (response[idx++] & 0xFF) + 1;
    		blockSize = response[idx++] + 1;
    		SpinnerNumberModel model1 = new SpinnerNumberModel(0, 0, maxNumBlocks - 1, 1);
    		setSpinnerModel(spnBlockNo, model1);
    		SpinnerNumberModel model2 = new SpinnerNumberModel(1, 1, maxNumBlocks, 1);
    		setSpinnerModel(spnNumBlocks, model2);
    		textField.setDocument(new JTextFieldLimit(blockSize * 2, true));
    		info += String.format("\r\nBlock Size: %d\r\nNumber of Blocks: %d", blockSize, maxNumBlocks);
    	}
    	
    	if ((flags & 0x8) != 0) {
    		byte ic = response[idx++];
    		info += String.format("\r\nIC Reference: %02X", ic);
    	}
    	
    	displayMessage(info + "\r");
	}
	
	/**
	 * Accepts only replies with at least one data byte before the two status bytes and 0x90 as the
	 * first status byte. Other replies are already logged raw and get no further output. The block
	 * data is the reply minus its last two bytes, so 0A1B2C3D9000 shows "Data: 0A1B2C3D".
	 */
	private void decodeReadSingleBlock(byte[] response) {
		if (response.length < 3 || response[response.length - 2] != (byte)0x90) {
			return;
		}
		
		byte[] blockData = this.subBytes(response, 0, response.length - 2);
		
		String data = String.format("Data: %s\r\n", bytesToHex(blockData));
		displayMessage(data);
	}
	
	/**
	 * The reply needs only its two status bytes; success is judged solely by the first one being
	 * 0x90.
	 */
	private void decodeWriteSingleBlock(byte[] response) {
		if (response.length < 2 || response[response.length - 2] != (byte)0x90) {
			return;
		}
		
		displayMessage("Write Single Block Sucessful\r\n");
	}
	
	/**
	 * Uses the same framing as a single-block read. All returned blocks are shown as one hex run,
	 * e.g. 3 blocks of 4 bytes give 24 digits.
	 */
	private void decodeReadMultipleBlocks(byte[] response) {
		if (response.length < 3 || response[response.length - 2] != (byte)0x90) {
			return;
		}
		
		byte[] blockData = this.subBytes(response, 0, response.length - 2);

		String data = String.format("Data: %s\r\n", bytesToHex(blockData));
		displayMessage(data);
	}
	
	/**
	 * As with a single-block write, success rests only on the first status byte being 0x90.
	 */
	private void decodeWriteMultipleBlocks(byte[] response) {
		if (response.length < 2 || response[response.length - 2] != (byte)0x90) {
			return;
		}
		
		displayMessage("Write Multiple Blocks Sucessful\r\n");
	}
	
	/**
	 * Everything before the two status bytes is shown as one hex run of security status bytes.
	 */
	private void decodeGetMultipleBlocksSecurityStatus(byte[] response) {
		if (response.length < 3 || response[response.length - 2] != (byte)0x90) {
			return;
		}
		
		byte[] status = this.subBytes(response, 0, response.length - 2);

		String data = String.format("Security Status: %s\r\n", bytesToHex(status));
		displayMessage(data);
	}
	
	/**
	 * Success rests only on the first status byte being 0x90; other replies produce no message
	 * beyond the raw log line.
	 */
	private void decodeLockBlock(byte[] response) {
		if (response.length < 2 || response[response.length - 2] != (byte)0x90) {
			return;
		}
		
		displayMessage("Lock Block Successful\r\n");
	}

	/**
	 * Called by the reader's event handler with each reply. The reply is logged raw before
	 * decoding, so it is visible even when a decoder rejects it.
	 */
	@Override
	public void onReceiveCommand(ReaderEvent.TransmitApduEventArg args) {
		String stringData = args.getAsString(true);
		// Spaces are stripped first because hexToBytes rejects any non-hex character.
		byte[] response = hexToBytes(stringData.replace(" ", ""));
		displayMessage(">> " + stringData);
		
		// Dispatch uses whatever command the last button set. NONE has no case, so those replies
		// are only logged.
		switch(command) {
		case GET_INFORMATION:
			decodeGetInformation(response);
			break;
		case READ_SINGLE_BLOCK:
			decodeReadSingleBlock(response);
			break;
	    case WRITE_SINGLE_BLOCK:
		    decodeWriteSingleBlock(response);
	    	break;
		case READ_MULTIPLE_BLOCKS:
			decodeReadMultipleBlocks(response);
			break;
		case WRITE_MULTIPLE_BLOCKS:
		    decodeWriteMultipleBlocks(response);
			break;
		case LOCK_BLOCK:
		    decodeLockBlock(response);
			break;
		case GET_MULTIPLE_BLOCKS_SECURITY_STATUS:
		    decodeGetMultipleBlocksSecurityStatus(response);
			break;
		}
	}
}

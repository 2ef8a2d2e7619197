import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field document that holds at most limit characters and can upper-case what is typed.
 */
public class JTextFieldLimit extends PlainDocument {
	private static final long serialVersionUID = 1L;
	private int limit;
	private boolean upper;

	public JTextFieldLimit(int limit, boolean upper) {
		this.limit = limit;
		this.upper = upper;
	}

	/**
	 * Refuses the whole insert when it would make the text longer than the limit.
	 */
	@Override
	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		// A null insert is ignored. setText replaces by removing first and then inserting, so new
		// text is measured against the emptied field.
		if (str == null || getLength() + str.length() > limit) {
			return;
		}

		super.insertString(offset, upper ? str.toUpperCase() : str, attr);
	}
}

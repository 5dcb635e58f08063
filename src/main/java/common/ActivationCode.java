/*
 * Shows a modal OK/Cancel dialog on the shared root frame, with the localized prompt and a masked
 * six-character field, and returns the field's text.
 */
package common;

import java.text.ParseException;
import java.util.ResourceBundle;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.text.MaskFormatter;

import i18n.ResourceLoader;

/**
 * Asks for the 6-character activation code; an untouched or cancelled input reads "------".
 */
public class ActivationCode {

	public String readCode() throws ParseException {
		// Each '*' accepts any character. Positions left empty show the '-' placeholder, so
		// partial input such as "A1B" comes back as "A1B---".
		MaskFormatter mask = new MaskFormatter("******");
		mask.setPlaceholderCharacter('-');
		JFormattedTextField field = new JFormattedTextField(mask);
		ResourceBundle messages = ResourceLoader.loadMessages();
		int option = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
				new Object[] { messages.getString("ActivationCodePrompt"), field },
				messages.getString("lbAppName"), JOptionPane.OK_CANCEL_OPTION);
		// Cancel and closing the dialog give the same "------" as an untouched field, so callers
		// cannot tell them apart.
		return option == JOptionPane.OK_OPTION ? field.getText() : "------";
	}
}

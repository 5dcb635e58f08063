/*
 * Loads the "messages" bundle for the default locale; a missing bundle throws
 * MissingResourceException.
 */
package i18n;

import java.util.ResourceBundle;

public class ResourceLoader {

	public static ResourceBundle loadMessages() {
		return ResourceBundle.getBundle("messages");
	}
}

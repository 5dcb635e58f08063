/*
 * Opens the system mail client on a mailto URI built from the clicked menu item's own label, so
 * the item's text must be the bare address.
 */
package com.lormeza.cisa.card;

import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import common.AppLogger;

/**
 * Opens the mail client on the support address the menu item shows.
 */
public class SupportMailListener implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
		String address = ((MenuItem) e.getSource()).getLabel();
		try {
			// Any failure is logged and the click does nothing more, whether the label does not
			// form a valid URI or the desktop cannot compose mail.
			URI mail = new URI("mailto:" + address);
			AppLogger.info("Opening the mail client on " + mail);
			Desktop.getDesktop().mail(mail);
		} catch (Exception ex) {
			AppLogger.error("Unable to open the mail client: " + ex);
		}
	}
}

package com.lormeza.cisa.card;

import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Activation from the first menu: on success the first icon gives way to the full menu.
 */
public class VerificationCodeListener implements ActionListener {

	private final TrayIcon trayIcon;

	public VerificationCodeListener(MenuItem verificationCode, TrayIcon trayIcon) {
		this.trayIcon = trayIcon;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (Start.install() == Start.RESULT_INSTALLED) {
			Start.readConfig();
			trayIcon.setPopupMenu(null);
			Start.tray.remove(trayIcon);
			Start.updateTrayMenu();
		}
	}
}

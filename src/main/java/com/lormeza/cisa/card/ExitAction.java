package com.lormeza.cisa.card;

import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import common.AppLogger;

/**
 * Exit from the full menu: stops polling and takes the icon away first.
 */
public class ExitAction implements ActionListener {

	private final CardReaderService crs;
	private final TrayIcon trayIcon;

	public ExitAction(CardReaderService crs, TrayIcon trayIcon) {
		this.crs = crs;
		this.trayIcon = trayIcon;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AppLogger.info("Exit");
		crs.stopPolling();
		Start.tray.remove(trayIcon);
		System.exit(0);
	}
}

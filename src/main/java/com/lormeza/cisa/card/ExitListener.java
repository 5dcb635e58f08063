/*
 * Logs the exit and ends the program with status 0; unlike the full menu's exit, it stops no
 * polling and removes no icon first.
 */
package com.lormeza.cisa.card;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import common.AppLogger;

/**
 * Exit from the first menu.
 */
public class ExitListener implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
		AppLogger.info("Exit");
		System.exit(0);
	}
}

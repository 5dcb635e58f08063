/*
 * Checks the tray menu's Exit, support mail and restart actions and the log lines they leave.
 * Actions that end the program run off the test thread through async, and exitOf returns the
 * status they exit with.
 */
package com.lormeza.cisa.card;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Exit from either menu, support mail, restart, the log file. */
class ExitTest extends AppTestBase {

	/**
	 * Runs the item's first action listener as a separate task and returns its exit status; Exit
	 * sits at 3 in the short menu, 11 in the full one.
	 */
	static int click(int item) throws Exception {
		MenuItem menuItem = Start.trayMenu.getItem(item);
		return exitOf(async(() -> menuItem.getActionListeners()[0].actionPerformed(
				new ActionEvent(menuItem, ActionEvent.ACTION_PERFORMED, ""))));
	}

	@Test
	void exitFromFirstMenu() throws Exception {
		config("MachineID=BIOS\n");
		Start.readConfig();
		SwingUtilities.invokeAndWait(new AppStarter());
		assertEquals(Start.messages.getString("MenuItemExit"), label(3));
		assertEquals(0, click(3));
	}

	@Test
	void exitFromFullMenuRemovesIconAndLogs() throws Exception {
		fullMenu();
		TrayIcon icon = Start.tray.getTrayIcons()[0];
		assertEquals(Start.messages.getString("MenuItemExit"), label(11));
		assertEquals(0, click(11));
		// After Exit no tray icon remains, and the log holds INFO: Exit.
		assertEquals(0, Start.tray.getTrayIcons().length);
		icon.setPopupMenu(null);
		assertContains(read(new File(Start.logFileName)), "INFO: Exit");
	}

	@Test
	void supportMailOpensMailClientOnItsAddress() throws Exception {
		fullMenu();
		assertEquals("support@reader-vendor.example", label(9));
		MenuItem item = Start.trayMenu.getItem(9);
		item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
		// The item at 9 shows the support address; its action logs the mailto link made from it.
		assertContains(read(new File(Start.logFileName)), "mailto:support@reader-vendor.example");
	}

	@Test
	void restartLaunchesTheAppAgainAndExits() throws Exception {
		// restartApplication logs ReaderApp Launched and exits with 0.
		assertEquals(0, exitOf(async(CardReaderService::restartApplication)));
		assertContains(read(new File(Start.logFileName)), "ReaderApp Launched");
	}
}

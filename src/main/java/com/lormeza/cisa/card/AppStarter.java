package com.lormeza.cisa.card;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the tray on the event thread: the full menu once the device is activated, else the first menu.
 */
public class AppStarter implements Runnable {

	@Override
	public void run() {
		if (StringUtils.isEmpty(Start.serialNumber)) {
			Start.createTrayIcon();
		} else {
			Start.updateTrayMenu();
		}
	}
}

/*
 * Re-runs activation from the full menu with card polling stopped, so no card is read while the
 * dialog is open.
 */
package com.lormeza.cisa.card;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Activation again from the full menu; card polling pauses meanwhile.
 */
public class VerificationCodeAction implements ActionListener {

	private final CardReaderService crs;

	public VerificationCodeAction(CardReaderService crs) {
		this.crs = crs;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		crs.stopPolling();
		// On success the config is reloaded and the new serial is shown. Polling restarts whatever
		// the result, even after a cancelled or rejected code.
		if (Start.install() == Start.RESULT_INSTALLED) {
			Start.readConfig();
			Start.setSerialLabel(Start.serialNumber);
		}
		crs.startPolling();
	}
}

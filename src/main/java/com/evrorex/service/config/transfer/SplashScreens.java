package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * One splash image of the config and how long it stays on screen.
 */
public class SplashScreens implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private int secondsToDisplay;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getSecondsToDisplay() {
		return secondsToDisplay;
	}

	public void setSecondsToDisplay(int secondsToDisplay) {
		this.secondsToDisplay = secondsToDisplay;
	}
}

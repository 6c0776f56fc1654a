package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * One slide of a tutorial: background image, card graphic, and title and description (mustache
 * over the settings' generic dictionary).
 */
public class TutorialSlide implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bgImage = "";
	private String fgImage = "";
	private String title = "";
	private String description = "";

	public String getBgImage() {
		return bgImage;
	}

	public void setBgImage(String bgImage) {
		this.bgImage = bgImage;
	}

	public String getFgImage() {
		return fgImage;
	}

	public void setFgImage(String fgImage) {
		this.fgImage = fgImage;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}

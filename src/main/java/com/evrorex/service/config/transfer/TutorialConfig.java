package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One tutorial of the config ("tutorials"): its identifier, title and slides.
 */
public class TutorialConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String identifier;
	private String title;
	private List<TutorialSlide> slides = new ArrayList<TutorialSlide>();

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<TutorialSlide> getSlides() {
		return slides;
	}

	public void setSlides(List<TutorialSlide> slides) {
		this.slides = slides;
	}
}

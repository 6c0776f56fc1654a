/*
 * A plain holder whose fields are set once by the constructor; getText and toString both return
 * the raw title, so an adapter that falls back on toString shows it unlocalized.
 */
package com.evrorex.ui.builder.template;

/**
 * One choice of the search prompt's field spinner: the search slot id, its title and the
 * template of the field it searches.
 */
public class SearchFieldEntry {

	private int id;
	private String title;
	private String template;

	public SearchFieldEntry(int id, String title, String template) {
		this.id = id;
		this.title = title;
		this.template = template;
	}

	public int getId() {
		return id;
	}

	/**
	 * The title shown (may hold localization placeholders).
	 */
	public String getText() {
		return title;
	}

	@Override
	public String toString() {
		return title;
	}
}

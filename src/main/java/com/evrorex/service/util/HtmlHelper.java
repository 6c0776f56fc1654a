package com.evrorex.service.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Turns filled HTML templates into plain text.
 */
public class HtmlHelper {

	/**
	 * Plain text of the HTML: scripts and styles dropped, one line per line break, paragraph,
	 * heading or list item, blank runs collapsed. Null stays null.
	 */
	public static String cleanup(String html) {
		if (html == null) {
			return null;
		}
		Document document = Jsoup.parse(html);
		document.select("script, style").remove();
		document.outputSettings().prettyPrint(false);
		for (Element br : document.select("br")) {
			br.after("\n");
		}
		for (Element block : document.select("p, div, li, tr, h1, h2, h3, h4, h5, h6")) {
			block.prepend("\n");
		}
		StringBuilder text = new StringBuilder();
		for (String line : document.body().wholeText().split("\n")) {
			line = line.replaceAll("[\\s\\u00a0]+", " ").trim();
			if (line.length() > 0) {
				if (text.length() > 0) {
					text.append("\n");
				}
				text.append(line);
			}
		}
		return text.toString();
	}
}

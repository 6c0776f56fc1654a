/*
 * operate does the work for both uses: direct callers pass text, and execute passes the section's
 * rendered inner text. The constructor's content is used only when the text given is null.
 */
package com.samskivert.mustache.encode;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the web addresses in a text into HTML links. Also a template lambda
 * ({{#linkify}}..{{/linkify}}). Addresses already inside a tag attribute or link are left alone.
 */
public class LinkifyOperator implements Mustache.Lambda {

	/**
	 * The lookbehind skips matches right after a quote, equals sign, > or slash, which is how
	 * addresses in attributes or in already linked text are passed over; a match ends at
	 * whitespace, <, > or a quote.
	 */
	private static final Pattern URL = Pattern.compile("(?<![\"'=>/])\\b((?:https?://|www\\.)[^\\s<>\"']+)", Pattern.CASE_INSENSITIVE);

	private final String content;

	public LinkifyOperator() {
		this("");
	}

	public LinkifyOperator(String content) {
		this.content = content;
	}

	public String operate(String text) {
		if (text == null) {
			text = this.content;
		}
		if (text == null) {
			return "";
		}
		Matcher m = URL.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String url = m.group(1);
			String href = url.toLowerCase().startsWith("www.") ? "http://" + url : url;
			// quoteReplacement stops a $ or \ in an address from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + href + "\">" + url + "</a>"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	@Override
	public void execute(Template.Fragment frag, Writer out) throws IOException {
		out.write(operate(frag.execute()));
	}
}

/*
 * Renders the section's inner template, trims it, parses it with formatter and writes it in the
 * device locale's medium date and short time style.
 */
package com.samskivert.mustache.date;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Template lambda that rewrites a Twitter feed date, read with {@link #formatter} (the config may
 * replace it), as a local date and time. Text that does not parse is written unchanged.
 */
public class DateTwitterOperator implements Mustache.Lambda {

	/**
	 * Static and mutable, so one change applies to every instance and every later call.
	 */
	public static String formatter = "EEE MMM dd HH:mm:ss Z yyyy";

	@Override
	public void execute(Template.Fragment frag, Writer out) throws IOException {
		String text = frag.execute().trim();
		try {
			// Built on each call from the current pattern; Locale.US lets English day and month
			// names parse on any device.
			SimpleDateFormat in = new SimpleDateFormat(formatter, Locale.US);
			out.write(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(in.parse(text)));
		} catch (ParseException e) {
			out.write(text);
		}
	}
}

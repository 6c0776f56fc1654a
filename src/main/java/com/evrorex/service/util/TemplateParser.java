/*
 * Renders JMustache templates against a map or a bean. Every template also gets a parent context
 * built by globals, holding the date and link lambdas and the lookup feeds' story data. parse
 * compiles on each call; the overload with a template model then renders the result again with
 * each inception delimiter pair. quickParse keeps compiled templates in a cache keyed by their
 * text. Plain text without "{{" skips the compiler on the default-delimiter paths, and most
 * failures are logged rather than thrown.
 */
package com.evrorex.service.util;

import android.util.Log;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.ui.framework.Session;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.samskivert.mustache.date.DateTwitterOperator;
import com.samskivert.mustache.date.DateYoutubeOperator;
import com.samskivert.mustache.encode.LinkifyOperator;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders mustache templates ({{a.b}}, sections {{#x}}..{{/x}}) over story data, settings and
 * other beans. Missing values render as empty text. Every template also sees the lambdas
 * dateYoutube, dateTwitter and linkify, and the stories of the lookup feeds by feed id.
 */
public class TemplateParser {

	private static final TemplateParser instance = new TemplateParser();

	/**
	 * defaultValue("") renders missing names as empty text, and escapeHTML(false) writes values
	 * without escaping.
	 */
	private final Mustache.Compiler compiler = Mustache.compiler().defaultValue("").escapeHTML(false);
	/**
	 * Keyed by the template text and never emptied. Two callers that miss at the same time both
	 * compile, and the later put wins with an equal template.
	 */
	private final Map<String, Template> quickCache = new ConcurrentHashMap<String, Template>();

	public static TemplateParser getInstance() {
		return instance;
	}

	/**
	 * Renders template over a map; a null template gives "", a null map an empty context.
	 */
	public String parse(String template, Map<String, ?> data) {
		return render(this.compiler, template, (data == null) ? new HashMap<String, Object>() : data);
	}

	/**
	 * Renders template over a bean's properties.
	 */
	public String parse(String template, Object bean) {
		// A Map argument picks the Map overload at compile time, so only references typed as
		// Object reach this one.
		return render(this.compiler, template, (bean == null) ? new HashMap<String, Object>() : bean);
	}

	/**
	 * Renders a template option over story data, then again with each of the template's
	 * inception delimiters (such as "[[ ]]"), so that values may themselves hold templates.
	 */
	public String parse(SLFeedModel feed, SLTemplateModel templateModel, String template, Map<String, ?> data) {
		// For example, if {{title}} renders to "Hi [[user]]", the "[[ ]]" pass then fills in user
		// from the same data.
		String result = parse(template, data);
		if (templateModel != null && templateModel.getOptions() != null && templateModel.getOptions().getInceptionDelimiters() != null) {
			for (String delimiters : templateModel.getOptions().getInceptionDelimiters()) {
				try {
					result = render(this.compiler.withDelims(delimiters), result, (data == null) ? new HashMap<String, Object>() : data);
				} catch (Exception e) {
					Log.e("TemplateParser", "delimiters " + delimiters + ": " + e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * For the short field templates of a template's options: text without "{{" is returned as
	 * it is, compiled templates are kept for reuse.
	 */
	public String quickParse(SLFeedModel feed, SLTemplateModel templateModel, String template, Map<String, Object> data) {
		if (template == null) {
			return null;
		}
		// Plain text is returned before the cache lookup, so labels without tags are neither
		// compiled nor cached.
		if (template.indexOf("{{") < 0) {
			return template;
		}
		Template compiled = this.quickCache.get(template);
		if (compiled == null) {
			try {
				compiled = this.compiler.compile(template);
			} catch (Exception e) {
				Log.e("TemplateParser", e.getMessage());
				// A template that fails to compile is shown as raw text and is not cached, so it
				// is compiled again on the next call.
				return template;
			}
			this.quickCache.put(template, compiled);
		}
		try {
			StringWriter out = new StringWriter();
			compiled.execute((data == null) ? new HashMap<String, Object>() : data, globals(), out);
			return out.toString();
		} catch (Exception e) {
			Log.e("TemplateParser", e.getMessage());
			// Unlike render, a failed execution gives "" rather than the template text.
			return "";
		}
	}

	private String render(Mustache.Compiler compiler, String template, Object context) {
		if (template == null) {
			return "";
		}
		// The shortcut applies only to the default "{{ }}" compiler; a compiler with other
		// delimiters must always compile, since its tags do not contain "{{".
		if (template.indexOf("{{") < 0 && compiler == this.compiler) {
			return template;
		}
		try {
			StringWriter out = new StringWriter();
			// Names not found in the context are looked up in the globals map, so a story field
			// with the same name as a global wins.
			compiler.compile(template).execute(context, globals(), out);
			return out.toString();
		} catch (Exception e) {
			Log.e("TemplateParser", e.getMessage());
			// On failure the source text is returned unchanged.
			return template;
		}
	}

	/**
	 * The outer context: the date and link lambdas, and the lookup feeds' story data by feed id.
	 */
	private Map<String, Object> globals() {
		// Built fresh for every render, so templates always see the session's current lookup
		// feeds. A null FeedInfo gives an empty list.
		Map<String, Object> globals = new HashMap<String, Object>();
		globals.put("dateYoutube", new DateYoutubeOperator());
		globals.put("dateTwitter", new DateTwitterOperator());
		globals.put("linkify", new LinkifyOperator());
		for (Map.Entry<String, FeedInfo> entry : Session.getInstance().getLookupFeedInfo().entrySet()) {
			List<Object> stories = new ArrayList<Object>();
			if (entry.getValue() != null) {
				for (FeedStoryModel story : entry.getValue().getStories()) {
					stories.add(story.getData());
				}
			}
			globals.put(entry.getKey(), stories);
		}
		return globals;
	}
}

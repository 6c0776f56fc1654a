/*
 * Reads raw feed bytes into stories and prepares them for a module. parseFeed parses JSON (also
 * when no format is given) or builds a DOM, finds the story nodes by the element path and wraps
 * each node's data map in an otherwise empty story. getStories then sets each story's feed id,
 * variables and index, lets the template fill its fields, and filters only after that, so clauses
 * can read data and template-filled search fields alike.
 */
package com.evrorex.service.util.parser;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.ui.builder.template.TemplateBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Turns a feed document into stories and maps stories through a template.
 * <p>
 * Documents: JSON (the stories are the array at elementPath, a dot or slash separated path; with
 * no path the root array, or the first array of the root object), RSS/Atom (every item or entry
 * element) and XML (the elements at elementPath, e.g. "catalog/book"). An XML element becomes a
 * map of its children's texts; a child with attributes becomes a map of them plus its text under
 * "value"; repeated children become lists.
 * <p>
 * Filters (Modules.getCompiledFeedFilter): clauses "field op 'value'" joined by AND, with op
 * ~ (begins with), $ (contains), # (matches a regular expression), = and != (equals), and `
 * (tagged: the comma-separated tags in search field taggedFieldId + 1, or else in the data field
 * "tags", hold the value; the field name, STORY, is not used).
 */
public class StoryParser {

	/**
	 * The value is whichever of group 3 (single-quoted), 4 (double-quoted) or 5 (a bare token)
	 * matched; quoted values may be empty, as in "title = ''".
	 */
	private static final Pattern CLAUSE = Pattern.compile("^\\s*([\\w.]+)\\s*(!=|=|~|\\$|#|`)\\s*(?:'([^']*)'|\"([^\"]*)\"|(\\S+))\\s*$");

	/**
	 * Reads a feed document into stories carrying only their data.
	 */
	public static FeedInfo parseFeed(byte[] document, SLFeedFormat format, String elementPath) throws ABSystemException {
		FeedInfo feedInfo = new FeedInfo();
		try {
			if (format == null || SLFeedFormat.JSON.equals(format)) {
				JsonNode node = ParserHelper.getObjectMapper().readTree(document);
				node = jsonPath(node, elementPath);
				// With no path and an object root, the first array-valued member holds the
				// stories; if there is none, the object itself becomes the one story.
				if (node != null && node.isObject() && ConvertHelper.isEmpty(elementPath)) {
					Iterator<JsonNode> fields = node.elements();
					while (fields.hasNext()) {
						JsonNode field = fields.next();
						if (field.isArray()) {
							node = field;
							break;
						}
					}
				}
				if (node != null && node.isArray()) {
					for (JsonNode item : node) {
						addStory(feedInfo, ParserHelper.getObjectMapper().convertValue(item, new TypeReference<CompactMap<String, Object>>() {}));
					}
				} else if (node != null && node.isObject()) {
					addStory(feedInfo, ParserHelper.getObjectMapper().convertValue(node, new TypeReference<CompactMap<String, Object>>() {}));
				}
			} else {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				// Any external entity or DTD is read as empty text instead of being loaded.
				builder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Document doc = builder.parse(new ByteArrayInputStream(document));
				List<Element> items = new ArrayList<Element>();
				// RSS without a path takes every item element in the tree, then every entry
				// element, so items precede entries whatever their document order.
				if (SLFeedFormat.RSS.equals(format) && ConvertHelper.isEmpty(elementPath)) {
					addAll(items, doc.getElementsByTagName("item"));
					addAll(items, doc.getElementsByTagName("entry"));
				} else {
					xmlPath(doc.getDocumentElement(), elementPath, items);
				}
				for (Element item : items) {
					addStory(feedInfo, xmlToMap(item));
				}
			}
		} catch (Exception e) {
			// Any parse or conversion failure ends the whole parse; no partial result is returned.
			throw new ABSystemException("Cannot parse feed: " + e.getMessage(), e);
		}
		return feedInfo;
	}

	/**
	 * Maps the stories through the template and keeps those that pass the module's feed filter.
	 * The module's template variables are added to each story's data.
	 */
	public static FeedInfo getStories(Modules module, FeedInfo feedInfo, SLTemplateModel templateModel, BaseActivity baseActivity) throws ABSystemException {
		if (feedInfo == null) {
			throw new ABSystemException("No feed");
		}
		FeedInfo result = new FeedInfo();
		// Indexes are given before filtering, so kept stories keep their feed positions, with
		// gaps.
		int index = 0;
		// Stories are changed in place, so the input FeedInfo holds the same updated objects.
		for (FeedStoryModel story : feedInfo.getStories()) {
			if (story.getFeedId() == null) {
				story.setFeedId(module.getCacheId());
			}
			if (module.getTemplateVariables() != null) {
				story.getTemplateVariables().putAll(module.getTemplateVariables());
				// Variables also overwrite same-named data keys, so templates and filter clauses
				// can refer to them.
				story.getData().putAll(module.getTemplateVariables());
			}
			addAdditionalFieldsFromTemplate(story, templateModel);
			story.setIndex(index++);
			result.getStories().add(story);
		}
		// Filtering comes last because tagged clauses read a search field the template fills.
		if (!ConvertHelper.isEmpty(module.getFeedFilter())) {
			result = filterStories(result, module.getCompiledFeedFilter(), module.getTaggedFieldId());
		}
		return result;
	}

	/**
	 * Derives the template's fields (title, search fields, urls...) from the story data.
	 */
	public static void addAdditionalFieldsFromTemplate(FeedStoryModel story, SLTemplateModel templateModel) {
		TemplateBuilder.getInstance().fillStory(story, templateModel);
	}

	/**
	 * The stories that pass a compiled filter; all of them for a blank filter.
	 */
	public static FeedInfo filterStories(FeedInfo feedInfo, String compiledFilter, int taggedFieldId) {
		if (feedInfo == null || ConvertHelper.isEmpty(compiledFilter)) {
			return feedInfo;
		}
		FeedInfo result = new FeedInfo();
		for (FeedStoryModel story : feedInfo.getStories()) {
			if (matches(story, compiledFilter, taggedFieldId)) {
				result.getStories().add(story);
			}
		}
		return result;
	}

	/**
	 * True only if every clause holds, stopping at the first that fails. The filter splits on AND
	 * in any case between spaces, or on &&: "title ~ 'bre' and tags ` 'news'" is two clauses.
	 */
	static boolean matches(FeedStoryModel story, String compiledFilter, int taggedFieldId) {
		for (String clause : compiledFilter.split("(?i)\\s+AND\\s+|&&")) {
			Matcher m = CLAUSE.matcher(clause);
			// An unreadable clause is skipped, so it never rejects a story.
			if (!m.matches()) {
				continue;
			}
			String op = m.group(2);
			String value = (m.group(3) != null) ? m.group(3) : (m.group(4) != null) ? m.group(4) : m.group(5);
			if ("`".equals(op)) {
				// taggedFieldId 2 reads search field 3; only a null there falls back to the data's
				// "tags", which is "" when absent.
				String tags = story.getSearchField(taggedFieldId + 1);
				if (tags == null) {
					tags = valueOf(story.getData(), "tags");
				}
				boolean tagged = false;
				// Tags are compared trimmed and ignoring case: "News, Sport" holds 'sport'.
				for (String tag : tags.split(",")) {
					tagged |= tag.trim().equalsIgnoreCase(value.trim());
				}
				if (!tagged) {
					return false;
				}
				continue;
			}
			// A missing field reads as "", so "x != 'a'" passes for it. Lowercasing both sides
			// makes ~, $, = and != ignore case: "Breaking" ~ 'bre' holds.
			String field = valueOf(story.getData(), m.group(1)).toLowerCase();
			String v = value.toLowerCase();
			boolean ok;
			if ("~".equals(op)) {
				ok = field.startsWith(v);
			} else if ("$".equals(op)) {
				ok = field.contains(v);
			} else if ("#".equals(op)) {
				// The regular expression sees the raw field and must match all of it: "Breaking" #
				// 'Bre.*' holds, 'bre.*' and 'Bre' do not.
				ok = valueOf(story.getData(), m.group(1)).matches(value);
			} else if ("!=".equals(op)) {
				ok = !field.equals(v);
			} else {
				ok = field.equals(v);
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("rawtypes")
	private static String valueOf(Map data, String path) {
		Object value = data;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return "";
			}
			value = ((Map) value).get(key);
		}
		return (value == null) ? "" : value.toString();
	}

	private static void addStory(FeedInfo feedInfo, Map<String, Object> data) {
		FeedStoryModel story = new FeedStoryModel();
		story.setData(data);
		feedInfo.getStories().add(story);
	}

	/**
	 * Empty keys, as from a leading slash, are skipped; a missing key, or a name applied to an
	 * array, gives null and stops the walk.
	 */
	private static JsonNode jsonPath(JsonNode node, String path) {
		if (ConvertHelper.isEmpty(path)) {
			return node;
		}
		for (String key : path.split("[./]")) {
			if (node == null) {
				return null;
			}
			if (key.length() > 0) {
				node = node.get(key);
			}
		}
		return node;
	}

	private static void addAll(List<Element> items, NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			items.add((Element) nodes.item(i));
		}
	}

	/**
	 * The elements at path below root; the first step may name root itself.
	 */
	private static void xmlPath(Element root, String path, List<Element> items) {
		List<Element> current = new ArrayList<Element>();
		current.add(root);
		if (!ConvertHelper.isEmpty(path)) {
			String[] steps = path.split("[./]");
			// The root's name is dropped only as the first of several steps: under a catalog root
			// "catalog/book" and "book" both read its book children, but "catalog" alone looks for
			// catalog children.
			int start = (steps.length > 1 && steps[0].equals(root.getTagName())) ? 1 : 0;
			for (int s = start; s < steps.length; s++) {
				List<Element> next = new ArrayList<Element>();
				for (Element e : current) {
					// Steps match direct children by exact tag name, not deeper descendants; a
					// step with no match leaves every later step empty.
					for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child instanceof Element && ((Element) child).getTagName().equals(steps[s])) {
							next.add((Element) child);
						}
					}
				}
				current = next;
			}
		} else {
			List<Element> next = new ArrayList<Element>();
			for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					next.add((Element) child);
				}
			}
			current = next;
		}
		items.addAll(current);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> xmlToMap(Element element) {
		Map<String, Object> map = new CompactMap<String, Object>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element)) {
				continue;
			}
			Element e = (Element) child;
			Object value = xmlValue(e);
			Object old = map.get(e.getTagName());
			if (old == null) {
				map.put(e.getTagName(), value);
			} else if (old instanceof List) {
				((List<Object>) old).add(value);
			} else {
				List<Object> list = new ArrayList<Object>();
				list.add(old);
				list.add(value);
				map.put(e.getTagName(), list);
			}
		}
		return map;
	}

	/**
	 * Elements with children become nested maps with attributes put on top, overwriting a child of
	 * the same name; their own mixed-in text is dropped. A leaf without attributes gives its
	 * trimmed text.
	 */
	private static Object xmlValue(Element e) {
		boolean hasElements = false;
		for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
			hasElements |= (child instanceof Element);
		}
		NamedNodeMap attributes = e.getAttributes();
		if (!hasElements && attributes.getLength() == 0) {
			return e.getTextContent().trim();
		}
		Map<String, Object> map = hasElements ? xmlToMap(e) : new CompactMap<String, Object>();
		for (int i = 0; i < attributes.getLength(); i++) {
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		if (!hasElements) {
			map.put("value", e.getTextContent().trim());
		}
		return map;
	}
}

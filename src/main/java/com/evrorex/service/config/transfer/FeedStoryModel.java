/*
 * Holds one parsed story: the raw data map filled from the feed, the template variables copied in,
 * and the template-derived fields that lists, search and detail screens read. StoryParser produces
 * these objects, and FeedSliderAsyncTask adds its template id and route id tags to the data map.
 * getType and getSearchField are the only members that do more than store or return a field.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;
import java.util.Map;

/**
 * One story of a feed: the raw fields the feed gave (data) and the fields a template derived
 * from them (title, search fields, urls and the like).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class FeedStoryModel implements Serializable {

	// Fixed at 1, so serialized stories stay readable as long as the fields stay compatible.
	private static final long serialVersionUID = 1L;

	/**
	 * Raw so that callers may read it as Map&lt;String,Object&gt; or copy it as
	 * Map&lt;String,String&gt;.
	 */
	private Map data = new CompactMap<String, Object>();
	// Both maps start non-null and empty, but their setters store null as given.
	private Map<String, String> templateVariables = new CompactMap<String, String>();
	private String feedId;
	private String type;
	// 0 until setIndex is called.
	private int index;
	private String title;
	private String identifier;
	private String contentType;
	private String listAction;
	// Five fixed slots rather than a list, read by number through getSearchField.
	private String searchField1;
	private String searchField2;
	private String searchField3;
	private String searchField4;
	private String searchField5;
	// The thumbnail URL and the detail picture with its caption fields stay null when the template
	// sets none.
	private String gridThumbUrl;
	private String detailPicUrl;
	private String detailPicTitle;
	private String detailPicDescription;
	private String detailWebUrl;

	public Map getData() {
		// Callers that cast this raw map get unchecked conversions; the SuppressWarnings on the
		// class covers only this file.
		return data;
	}

	public void setData(Map data) {
		// Stores the given map as is, so the story and the caller share it.
		this.data = data;
	}

	/**
	 * Values of the module's template variables copied into the story data; fillStory removes
	 * them again before it derives the fields.
	 */
	public Map<String, String> getTemplateVariables() {
		return templateVariables;
	}

	public void setTemplateVariables(Map<String, String> templateVariables) {
		this.templateVariables = templateVariables;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	/**
	 * The story type: the feed's content type, or the character type for character rows.
	 */
	public String getType() {
		// Never null: an unset type reads as the empty string, so callers can compare it without a
		// null check.
		return (type == null) ? "" : type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getListAction() {
		return listAction;
	}

	public void setListAction(String listAction) {
		this.listAction = listAction;
	}

	public String getSearchField1() {
		return searchField1;
	}

	public void setSearchField1(String searchField1) {
		this.searchField1 = searchField1;
	}

	public String getSearchField2() {
		return searchField2;
	}

	public void setSearchField2(String searchField2) {
		this.searchField2 = searchField2;
	}

	public String getSearchField3() {
		return searchField3;
	}

	public void setSearchField3(String searchField3) {
		this.searchField3 = searchField3;
	}

	public String getSearchField4() {
		return searchField4;
	}

	public void setSearchField4(String searchField4) {
		this.searchField4 = searchField4;
	}

	public String getSearchField5() {
		return searchField5;
	}

	public void setSearchField5(String searchField5) {
		this.searchField5 = searchField5;
	}

	/**
	 * The search field of slot 1 to 5 (taggedFieldId / filter field number); null for others.
	 */
	public String getSearchField(int number) {
		// Example: 3 returns searchField3, while 0, 6 or any negative number returns null rather
		// than throwing.
		switch (number) {
			case 1: return searchField1;
			case 2: return searchField2;
			case 3: return searchField3;
			case 4: return searchField4;
			case 5: return searchField5;
			default: return null;
		}
	}

	public String getGridThumbUrl() {
		return gridThumbUrl;
	}

	public void setGridThumbUrl(String gridThumbUrl) {
		this.gridThumbUrl = gridThumbUrl;
	}

	public String getDetailPicUrl() {
		return detailPicUrl;
	}

	public void setDetailPicUrl(String detailPicUrl) {
		this.detailPicUrl = detailPicUrl;
	}

	public String getDetailPicTitle() {
		return detailPicTitle;
	}

	public void setDetailPicTitle(String detailPicTitle) {
		this.detailPicTitle = detailPicTitle;
	}

	public String getDetailPicDescription() {
		return detailPicDescription;
	}

	public void setDetailPicDescription(String detailPicDescription) {
		this.detailPicDescription = detailPicDescription;
	}

	public String getDetailWebUrl() {
		return detailWebUrl;
	}

	public void setDetailWebUrl(String detailWebUrl) {
		this.detailWebUrl = detailWebUrl;
	}
}

/*
 * Maps one template entry; FeedSliderAsyncTask looks it up by template id and passes it to
 * StoryParser.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A template named in the config (Config.templates): its options and the components of a list
 * row.
 */
public class SLTemplateModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as a default options object; setOptions stores null as given.
	 */
	private SLTemplateOptionsModel options = new SLTemplateOptionsModel();
	private List<SLTemplateComponentModel> listComponents = new ArrayList<SLTemplateComponentModel>();

	public SLTemplateOptionsModel getOptions() {
		return options;
	}

	public void setOptions(SLTemplateOptionsModel options) {
		this.options = options;
	}

	public List<SLTemplateComponentModel> getListComponents() {
		return listComponents;
	}

	public void setListComponents(List<SLTemplateComponentModel> listComponents) {
		// Null becomes an empty list, so the row components can always be iterated.
		this.listComponents = (listComponents == null) ? new ArrayList<SLTemplateComponentModel>() : listComponents;
	}
}

/*
 * Holds the configuration of one app module as a serializable record, and links modules into a
 * tree through a list of sub-modules and a parent reference. Most members store and return one
 * field each. getCompiledFeedFilter and getModulePath run stored text through the TemplateParser
 * singleton against the Session singleton's current config, then rewrite it. getShellType hands
 * the whole module to ConvertHelper, and contains searches the sub-module tree. The constructor
 * fills every collection field except slugs, so those getters return empty containers until a
 * setter replaces them.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLStartingViewType;
import com.evrorex.service.config.transfer.enums.ShellType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.framework.Session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;


public class Modules implements Serializable {


	/**
	 * Held at 1L, so Java serialization accepts streams written before fields were added or
	 * removed; fields missing from a stream load as null, 0 or false.
	 */
	private static final long serialVersionUID = 1L;
	
	private String moduleGuid;
	private String webId;
	
	private String tabTitle;
	private String tabIcon;
	private String tabIconActive;
	/**
	 * The Integer fields tabIndex, moduleId, templateId, cacheTime and gridSize start null; their
	 * setters take int, so once set a field can never go back to null, and the getters turn null
	 * into 0.
	 */
	private Integer tabIndex;
	private String moduleType;
	private Integer moduleId;
	private String feedUrl;
	private String routeId;

	private Integer templateId;
	private Integer cacheTime;
	private String cacheId;
	private String feedTitle;
	/**
	 * Plain int, so it defaults to 0 without the null handling the Integer fields use;
	 * detailTemplateId and feedVersion work the same way.
	 */
	private int taggedFieldId;
	
	private String feedFilter;
	private String feedSorter;
	/**
	 * Boolean flags such as this one stay null until set, and their is/get accessors return that
	 * null as is; unboxing it into a boolean throws NullPointerException, so callers must test for
	 * null first.
	 */
	private Boolean feedSortAsc;
	private String feedIndex;
	
	/**
	 * Declared as ArrayList rather than List, so getRequiredPackages and setRequiredPackages use
	 * ArrayList as well.
	 */
	private ArrayList<String> requiredPackages;
	
	private Boolean enableIndexing;
	private String noResultsText;
	
	private String feedCategory;
	private String shellCategory;
	private String subHeading;
	
	private String genericRightButtonListAction;
	private String genericRightButtonListIcon;
	private String genericRightButtonGridAction;
	private String genericRightButtonGridIcon;
	private String genericRightButtonDetailAction;
	private String genericRightButtonDetailIcon;
	private Boolean enableCategories;
	private Boolean allowRefresh;
	private Boolean loadInListArea;
	
	private Integer gridSize;
	
	private Boolean enableTakoverAds;
	private Boolean enableBookmarking;

	private String defaultThumbnail;

	private SLFeedFormat feedFormat;
	private SLStartingViewType startingViewType;

	private String twitterHashTag;
	private String contentFormId;
	
	private Boolean disableSearching;
	private Boolean disableSharing;
	private Boolean isTabBarModule;
	private Boolean isOnMoreController;
	private Boolean isPoweredByModule;
	private Boolean isNewTweetEnabled;
	/**
	 * Package-private rather than private, so classes in this package can read and write it
	 * without the accessors.
	 */
	int feedVersion;
	private String buttonSetId;
	private Boolean requiresAuth;
	private String requiresRoles;
	
	private List<String> elementsToParse;
	private List<Modules> subModules;
	private List<String> templateListComponents;
	private List<String> templateSelectedComponents;
	private List<String> templateDetailComponents;

	private CompactMap<String, String> templateOptions;
	private CompactMap<String, Object> genericDictionary;
	private CompactMap<String, String> templateVariables;

	private String feedElementPath;
	private String localHtml;
	
	private String detailFeedId;
	private int detailTemplateId;
	private String templateType;
	
	private Boolean hideTabBar;
	private Boolean hideNavBar;
	
	/**
	 * Set to null by the constructor and not set by setSubModules; code that builds the tree has
	 * to call setParent on each child itself.
	 */
	private Modules parent;
	
	/**
	 * Primitive boolean, so unlike the Boolean flags it reads false when never set.
	 */
	private boolean enableExpanding;
	
	private CompactMap<String, String> contextVariables;
	/**
	 * Left null by the constructor, unlike the other lists; getModulePath returns an empty string
	 * in that case.
	 */
	private List<String> slugs;

	/**
	 * Creates empty lists for every list field except slugs, empty maps for all four CompactMap
	 * fields, and empty strings for feedElementPath, detailFeedId and templateType; every other
	 * String, Boolean and Integer field stays null.
	 */
	public Modules()
	{
		parent = null;
		this.elementsToParse = new ArrayList<String>();
		this.subModules = new ArrayList<Modules>();
		this.templateListComponents = new ArrayList<String>();
		this.templateSelectedComponents = new ArrayList<String>();
		this.templateDetailComponents = new ArrayList<String>();
		this.templateOptions = new CompactMap<String, String>();
		this.genericDictionary = new CompactMap<String, Object>();
		this.requiredPackages = new ArrayList<String>();
		
		feedElementPath = "";
		
		this.detailFeedId = "";
		this.templateType = "";
		
		this.templateVariables = new CompactMap<String, String>();
		this.contextVariables = new CompactMap<String, String>();
	}

    public String getFeedElementPath() {
		return feedElementPath;
	}

	public void setFeedElementPath(String feedElementPath) {
		this.feedElementPath = feedElementPath;
	}

	public int getTaggedFieldId() {
        return this.taggedFieldId;
    }

    public void setTaggedFieldId(int taggedFieldId) {
        this.taggedFieldId = taggedFieldId;
    }

    /**
     * A value the config leaves out reads as 0, as for getTabIndex, getGridSize, getCacheTime and
     * getTemplateId.
     */
    public int getModuleId() {
        return this.moduleId == null ? 0 : this.moduleId;
    }

    /**
     * Boxes the int with no range check, so negative ids are stored as given.
     */
    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public String getTabTitle() {
        return this.tabTitle;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    public String getTabIcon() {
        return this.tabIcon;
    }

    public void setTabIcon(String tabIcon) {
        this.tabIcon = tabIcon;
    }

    public String getTabIconActive() {
        return this.tabIconActive;
    }

    public void setTabIconActive(String tabIcon) {
        this.tabIconActive = tabIcon;
    }

    public int getTabIndex() {
        return this.tabIndex == null ? 0 : this.tabIndex;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public String getModuleType() {
        return this.moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getFeedUrl() {
        return this.feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public String getCacheId() {
        return this.cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public int getGridSize() {
        return this.gridSize == null ? 0 : this.gridSize;
    }

    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }
    
    public SLStartingViewType getStartingViewType() {
        return startingViewType;
    }

    public void setStartingViewType(SLStartingViewType startingViewType) {
        this.startingViewType = startingViewType;
    }
    
    public String getDefaultThumbnail() {
        return this.defaultThumbnail;
    }

    public void setDefaultThumbnail(String defaultThumbnail) {
        this.defaultThumbnail = defaultThumbnail;
    }
    
    public List<String> getElementsToParse()
    {
    	return this.elementsToParse;
    }
    
    public void setElementsToParse(List<String> keys)
    {
    	this.elementsToParse = keys;
    }
    
    /**
     * Returns the stored list itself, not a copy, so adding or removing children through it
     * changes this module's tree; the same holds for the other collection getters here.
     */
    public List<Modules> getSubModules()
    {
    	return this.subModules;
    }
    
    /**
     * Stores the given list as is, null included, and leaves each child's parent unchanged;
     * contains then throws NullPointerException if the list is null.
     */
    public void setSubModules(List<Modules> modules)
    {
    	this.subModules = modules;
    }
    
    public List<String> getTemplateListComponents() {
		return templateListComponents;
	}

	public void setTemplateListComponents(List<String> templateListComponents) {
		this.templateListComponents = templateListComponents;
	}

	public List<String> getTemplateSelectedComponents() {
		return templateSelectedComponents;
	}

	public void setTemplateSelectedComponents(
			List<String> templateSelectedComponents) {
		this.templateSelectedComponents = templateSelectedComponents;
	}

	public List<String> getTemplateDetailComponents() {
		return templateDetailComponents;
	}

	public void setTemplateDetailComponents(List<String> templateDetailComponents) {
		this.templateDetailComponents = templateDetailComponents;
	}

	public CompactMap<String, String> getTemplateOptions() {
		return templateOptions;
	}

	public void setTemplateOptions(CompactMap<String, String> templateOptions) {
		this.templateOptions = templateOptions;
	}

	public CompactMap<String, Object> getGenericDictionary() {
		return genericDictionary;
	}

	public void setGenericDictionary(CompactMap<String, Object> genericDictionary) {
		this.genericDictionary = genericDictionary;
	}

	public Boolean isDisableSharing() {
		return disableSharing;
	}

	public void setDisableSharing(Boolean swipeToShare) {
		this.disableSharing = swipeToShare;
	}

	public Boolean isDisableSearching() {
		return disableSearching;
	}

	public void setDisableSearching(Boolean disableSearching) {
		this.disableSearching = disableSearching;
	}

	public SLFeedFormat getFeedFormat() {
		return feedFormat;
	}
	
	public void setFeedFormat(SLFeedFormat feedFormat) {
		this.feedFormat = feedFormat;
	}

	public Boolean getIsTabBarModule() {
		return isTabBarModule;
	}

	public void setIsTabBarModule(Boolean isTabBarModule) {
		this.isTabBarModule = isTabBarModule;
	}

	public Boolean isPoweredByModule() {
		return isPoweredByModule;
	}

	public void setPoweredByModule(Boolean isPoweredByModule) {
		this.isPoweredByModule = isPoweredByModule;
	}

	public Boolean isOnMoreController() {
		return isOnMoreController;
	}

	public void setOnMoreController(Boolean isOnMoreController) {
		this.isOnMoreController = isOnMoreController;
	}

	public Boolean isNewTweetEnabled() {
		return isNewTweetEnabled;
	}

	public void setNewTweetEnabled(Boolean isNewTweetEnabled) {
		this.isNewTweetEnabled = isNewTweetEnabled;
	}

	public String getTwitterHashTag() {
		return twitterHashTag;
	}

	public void setTwitterHashTag(String twitterHashTag) {
		this.twitterHashTag = twitterHashTag;
	}

	public int getCacheTime() {
		return cacheTime == null ? 0 : cacheTime;
	}

	public void setCacheTime(int cacheTime) {
		this.cacheTime = cacheTime;
	}

	public int getTemplateId() {
		return templateId == null ? 0 : templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public String getRouteId() {
		return this.routeId;
	}
	
	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public String getFeedTitle() {
		return feedTitle;
	}

	public void setFeedTitle(String feedTitle) {
		this.feedTitle = feedTitle;
	}

	public String getFeedFilter() {
		return feedFilter;
	}

	/**
	 * Builds a compact filter string from feedFilter: template placeholders are filled from the
	 * session's generic dictionary, the data. prefix is dropped, and operator words become
	 * one-character symbols. For example, data.title beginsWith 'A' AND data.tags TAGGED 'x'
	 * becomes title ~ 'A' AND tags ` 'x', given the template step leaves it unchanged.
	 */
	public String getCompiledFeedFilter() {
		// Works on a local copy of the reference; the stored feedFilter is never changed, so each
		// call recompiles from the raw text.
		String filter = this.feedFilter;
		
		// Templates are filled before any rewriting, so text that comes in from the dictionary is
		// rewritten by the steps below too.
		filter = TemplateParser.getInstance().parse(filter, Session.getInstance().getConfig().getSettings().getGenericDictionary());
		
		// Removes every occurrence of data., wherever it sits, so data.author.name becomes
		// author.name.
		filter = filter.replace("data.", "");
		
		// All replacements are plain substring swaps without regard to word boundaries, and only
		// the spellings listed are handled: Beginswith or Contains pass through unchanged.
		filter = filter.replace("beginsWith", "~");
		filter = filter.replace("BEGINSWITH", "~");
		filter = filter.replace("beginswith", "~");
		
		// A field or value containing the word is rewritten too, so data.contains_x ends up as
		// $_x.
		filter = filter.replace("contains", "$");
		filter = filter.replace("CONTAINS", "$");

		filter = filter.replace("MATCHES", "#");
		filter = filter.replace("matches", "#");
		
		// Only the uppercase form of this operator is replaced.
		filter = filter.replace("TAGGED", "`");
		
		// Trims only the ends; spaces around the inserted symbols stay in place.
		return filter.trim();
	}
	
	public void setFeedFilter(String feedFilter) {
		this.feedFilter = feedFilter;
	}

	public String getFeedSorter() {
		return feedSorter;
	}

	public void setFeedSorter(String feedSorter) {
		this.feedSorter = feedSorter;
	}

	public Boolean isFeedSortAsc() {
		return feedSortAsc;
	}

	public void setFeedSortAsc(Boolean feedSortAsc) {
		this.feedSortAsc = feedSortAsc;
	}

	public int getFeedVersion() {
		return feedVersion;
	}

	public void setFeedVersion(int feedVersion) {
		this.feedVersion = feedVersion;
	}

	public String getFeedIndex() {
		return this.feedIndex;
	}
	
	public void setFeedIndex(String feedIndex) {
		this.feedIndex = feedIndex;
	}

    public Boolean isEnableIndexing() {
        return this.enableIndexing;
    }

    public void setEnableIndexing(Boolean enableIndexing) {
        this.enableIndexing = enableIndexing;
    }
    
    public String getFeedCategory() {
		return feedCategory;
	}

	public void setFeedCategory(String feedCategory) {
		this.feedCategory = feedCategory;
	}

	public Boolean isEnableCategories() {
		return enableCategories;
	}

	public void setEnableCategories(Boolean enableCategories) {
		this.enableCategories = enableCategories;
	}

    public String getShellCategory() {
        return this.shellCategory;
    }

    public void setShellCategory(String shellCategory) {
        this.shellCategory = shellCategory;
    }

    public String getSubHeading() {
        return this.subHeading;
    }

    public void setSubHeading(String subHeading) {
        this.subHeading = subHeading;
    }

    public String getGenericRightButtonListAction() {
        return this.genericRightButtonListAction;
    }

    public void setGenericRightButtonListAction(String genericRightButtonListAction) {
        this.genericRightButtonListAction = genericRightButtonListAction;
    }

    public String getGenericRightButtonListIcon() {
        return this.genericRightButtonListIcon;
    }

    public void setGenericRightButtonListIcon(String genericRightButtonListIcon) {
        this.genericRightButtonListIcon = genericRightButtonListIcon;
    }

    public String getGenericRightButtonGridAction() {
        return this.genericRightButtonGridAction;
    }

    public void setGenericRightButtonGridAction(String genericRightButtonGridAction) {
        this.genericRightButtonGridAction = genericRightButtonGridAction;
    }

    public String getGenericRightButtonGridIcon() {
        return this.genericRightButtonGridIcon;
    }

    public void setGenericRightButtonGridIcon(String genericRightButtonGridIcon) {
        this.genericRightButtonGridIcon = genericRightButtonGridIcon;
    }

    public String getGenericRightButtonDetailAction() {
        return this.genericRightButtonDetailAction;
    }

    public void setGenericRightButtonDetailAction(String genericRightButtonDetailAction) {
        this.genericRightButtonDetailAction = genericRightButtonDetailAction;
    }

    public String getGenericRightButtonDetailIcon() {
        return this.genericRightButtonDetailIcon;
    }

    public void setGenericRightButtonDetailIcon(String genericRightButtonDetailIcon) {
        this.genericRightButtonDetailIcon = genericRightButtonDetailIcon;
    }

	public Boolean isEnableTakoverAds() {
		return enableTakoverAds;
	}

	public void setEnableTakoverAds(Boolean enableTakoverAds) {
		this.enableTakoverAds = enableTakoverAds;
	}

	public String getLocalHtml() {
		return localHtml;
	}

	public void setLocalHtml(String localHtml) {
		this.localHtml = localHtml;
	}

	public Boolean isAllowRefresh() {
		return allowRefresh;
	}

	public void setAllowRefresh(Boolean allowRefresh) {
		this.allowRefresh = allowRefresh;
	}

	public Boolean isLoadInListArea() {
		return loadInListArea;
	}

	public void setLoadInListArea(Boolean loadInListArea) {
		this.loadInListArea = loadInListArea;
	}

	public Boolean getEnableBookmarking() {
		return enableBookmarking;
	}

	public void setEnableBookmarking(Boolean enableBookmarking) {
		this.enableBookmarking = enableBookmarking;
	}

	public String getButtonSetId() {
		return buttonSetId;
	}

	public void setButtonSetId(String buttonSetId) {
		this.buttonSetId = buttonSetId;
	}

	public Boolean getRequiresAuth() {
		return requiresAuth;
	}

	public void setRequiresAuth(Boolean requiresAuth) {
		this.requiresAuth = requiresAuth;
	}

	public String getRequiresRoles() {
		return requiresRoles;
	}

	public void setRequiresRoles(String requiresRoles) {
		this.requiresRoles = requiresRoles;
	}

	public String getDetailFeedId() {
		return detailFeedId;
	}

	public void setDetailFeedId(String detailFeedId) {
		this.detailFeedId = detailFeedId;
	}

	public int getDetailTemplateId() {
		return detailTemplateId;
	}

	public void setDetailTemplateId(int detailTemplateId) {
		this.detailTemplateId = detailTemplateId;
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}
	
	/**
	 * Searches the sub-module tree depth first for a module with the given id, checking each child
	 * and then that child's descendants before moving to the next sibling; this module's own id is
	 * never compared. Because getModuleId reports an unset id as 0, contains(0) is true whenever
	 * any descendant has no id.
	 */
	public boolean contains(int moduleIdToFind)
	{
		// found stays true through the loop and is returned on either kind of match; it is set to
		// false only when the loop ends without one.
		boolean found = true;
		
		for (final Modules m : this.getSubModules())
	 	{
	 		if (m.getModuleId() == moduleIdToFind)
	 		{
	 			return found;
	 		}
	 		
	 		// Recursion depth equals the tree depth below this module.
	 		if (m.contains(moduleIdToFind))
	 		{
	 			return found;
	 		}
	 	}
		return found = false;
	}

	public Modules getParent() {
		return parent;
	}

	public void setParent(Modules parent) {
		// Replaces the link only; the old parent's subModules list is not touched, so both sides
		// must be updated to keep the tree consistent.
		this.parent = parent;
	}

	public CompactMap<String, String> getTemplateVariables() {
		return templateVariables;
	}

	public void setTemplateVariables(CompactMap<String, String> templateVariables) {
		this.templateVariables = templateVariables;
	}

	public CompactMap<String, String> getContextVariables() {
		return contextVariables;
	}

	public void setContextVariables(CompactMap<String, String> contextVariables) {
		this.contextVariables = contextVariables;
	}

	/**
	 * Derived by ConvertHelper from this module on every call rather than stored in a field.
	 */
	public ShellType getShellType()
	{
		return ConvertHelper.getShellType(this);
	}

	/**
	 * True for both the grid and customgrid shell types; any other type, including templateList,
	 * gives false.
	 */
	public boolean isShellGridView()
	{
		ShellType shellType = getShellType();
		return (shellType == ShellType.customgrid || shellType == ShellType.grid);
	}
	
	/**
	 * True only for templateList; the grid types give false here.
	 */
	public boolean isTemplateShell()
	{
		ShellType shellType = getShellType();
		return (shellType == ShellType.templateList);
	}
	
	public Boolean isHideTabBar() {
		return hideTabBar;
	}

	public void setHideTabBar(Boolean hideTabBar) {
		this.hideTabBar = hideTabBar;
	}

	public Boolean isHideNavBar() {
		return hideNavBar;
	}

	public void setHideNavBar(Boolean hideNavBar) {
		this.hideNavBar = hideNavBar;
	}

	public ArrayList<String> getRequiredPackages() {
		return requiredPackages;
	}

	/**
	 * Keeps the given list as is; passing null makes getRequiredPackages return null.
	 */
	public void setRequiredPackages(ArrayList<String> packages) {
		this.requiredPackages = packages;
	}

	public boolean isEnableExpanding() {
		return enableExpanding;
	}

	public void setEnableExpanding(boolean enableExpanding) {
		this.enableExpanding = enableExpanding;
	}

	public String getNoResultsText() {
		return noResultsText;
	}

	public void setNoResultsText(String noResultsText) {
		this.noResultsText = noResultsText;
	}
	
	public String getContentFormId() {
		return contentFormId;
	}

	public void setContentFormId(String contentFormId) {
		this.contentFormId = contentFormId;
	}

	public String getWebId() {
		return webId;
	}

	public void setWebId(String webId) {
		this.webId = webId;
	}

	public String getModuleGuid() {
		return moduleGuid;
	}

	public void setModuleGuid(String moduleGuid) {
		this.moduleGuid = moduleGuid;
	}

	public List<String> getSlugs() {
		return slugs;
	}

	public void setSlugs(List<String> slugs) {
		this.slugs = slugs;
	}
	
	/**
	 * Builds a slash-separated path from slugs, resolving templates in each slug and then passing
	 * it through ConvertHelper.slugString. With slugs null or empty the result is an empty string;
	 * with two slugs that both pass through unchanged, such as news and local, it is news/local.
	 */
	public String getModulePath()
	{
		// This local shadows the slugs field but reads the same list through the getter.
		List<String> slugs = getSlugs();
		ArrayList<String> items = new ArrayList<String>();
		
		if (slugs == null)
		{
			return "";
		}
		else
		{
			for (int i=0; i<slugs.size(); i++)
			{
				String item = slugs.get(i);
				// Resolved against the settings object itself, whereas getCompiledFeedFilter
				// resolves against that object's generic dictionary.
				item = TemplateParser.getInstance().parse(item, Session.getInstance().getConfig().getSettings());
				item = ConvertHelper.slugString(item);
				items.add(item);
			}
		}
		
		// The join puts a slash only between items, so there is no leading or trailing slash; an
		// empty item gives a double slash.
		return String.join("/", items);
	}
}

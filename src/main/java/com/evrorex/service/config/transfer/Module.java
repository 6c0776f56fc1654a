package com.evrorex.service.config.transfer;

import android.graphics.Color;

import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLStartingViewType;
import com.evrorex.service.config.transfer.enums.ShellType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ErrorLogger;
import com.evrorex.service.util.StringUtils;
import com.evrorex.service.util.TemplateEngine;
import com.evrorex.ui.framework.AppContext;
import com.fasterxml.jackson.annotation.JsonProperty;
import lib.text.join.ListJoiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration bean for one module. Equality rests only on the module id, and subModules with
 * parent form a tree that contains checks recursively.
 */
public class Module implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
	private String moduleType;
	private String moduleGuid;
	private Integer moduleId;
	private boolean isTabBarModule;
	private String tabTitle;
	private String tabIcon;
	private String tabIconActive;
	private Integer tabIndex;
	private boolean hideTabBar;
	private boolean hideNavBar;
	private String feedUrl;
	private String requiresRoles;
	private boolean requiresAuth;
	private String subHeading;
	private Integer templateId;
	private int detailTemplateId;
	private Integer gridSize;
	private boolean enableExpanding;
	private List<Module> subModules = new ArrayList<>();
	private boolean loadInListArea;
    private Module parent = null;
    private List<String> elementsToParse = new ArrayList<>();
    private boolean disableSharing;
    private String defaultThumbnail;
    private String localHtml;
    private SLFeedFormat feedFormat;
    private String feedElementPath = "";
    private List<String> templateListComponents = new ArrayList<>();
    private List<String> templateSelectedComponents = new ArrayList<>();
    private List<String> templateDetailComponents = new ArrayList<>();
    private CompactMap<String,String> templateOptions = new CompactMap<>();
    private CompactMap<String, String> genericDictionary = new CompactMap<>();
    private String shellCategory;
    private ArrayList<String> requiredPackages = new ArrayList<>();
    private String noResultsText;
    private boolean disableSearching;
    private String feedFilter;
    private String detailFeedId = "";
    private String feedCategory;
    private boolean feedSortAsc;
    private String feedSorter;
    private SLStartingViewType startingViewType;
    private String templateType = "";
    private CompactMap<String, String> templateVariables = new CompactMap<>();
    private boolean enableIndexing;
    private String feedIndex;
    private String buttonSetId;
    private String cacheId;
    private Integer cacheTime;
    private boolean allowRefresh;
    @JsonProperty("enableJumpToIndex")
    private String enableJumpToIndex;
    private String contentFormId;
    private CompactMap<String, String> contextVariables = new CompactMap<>();
    private int feedVersion;
    private boolean enableCategories;
    private String genericRightButtonGridAction;
    private String genericRightButtonListAction;
    private String genericRightButtonDetailAction;
    private String genericRightButtonGridIcon;
    private String genericRightButtonListIcon;
    private String genericRightButtonDetailIcon;
    private String feedTitle;
    private String routeId;
    private String webId;
    private int taggedFieldId;
    private boolean isOnMoreController;
    @JsonProperty("isNewTweetEnabled")
    private boolean isNewTweetEnabled;
    private boolean enableBookmarking;
    @JsonProperty("isPoweredByModule")
    private boolean isPoweredByModule;
    private String twitterHashTag;
    private List<String> slugs;

    @JsonProperty("enableTakeoverAds")
    private boolean enableTakeoverAds;

    /**
     * This field is separate from enableTakeoverAds above; the takeover-ads accessors read and
     * write enableTakeoverAds instead.
     */
    private boolean enableTakoverAds;

	@JsonProperty("enableSponsorImage")
	private boolean enableSponsorImage;

	@JsonProperty("sponsorImage")
	private String sponsorImage;

    @JsonProperty("feedTypeDescription")
    private String feedTypeDescription;

    @JsonProperty("shareLinkTemplate")
    private String shareLinkTemplate;

    @JsonProperty("mustacheTemplateId")
    private String mustacheTemplateId;


    /**
     * @return the moduleType
     */
    public String getModuleType() {
        return moduleType;
    }

    /**
     * @param moduleType the moduleType to set
     */
    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    /**
     * @return the moduleId
     */
    public int getModuleId() {
        // The id is a boxed Integer unboxed here, so calling this before setModuleId throws a
        // NullPointerException. equals and contains depend on it.
        return moduleId;
    }

    /**
     * @param moduleId the moduleId to set
     */
    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * @return the isTabBarModule
     */
    public boolean getIsTabBarModule() {
        return isTabBarModule;
    }

    /**
     * @param isTabBarModule the isTabBarModule to set
     */
    public void setIsTabBarModule(boolean isTabBarModule) {
        this.isTabBarModule = isTabBarModule;
    }

    /**
     * @return the tabTitle
     */
    public String getTabTitle() {
        return tabTitle;
    }

    /**
     * @param tabTitle the tabTitle to set
     */
    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    /**
     * @return the tabIcon
     */
    public String getTabIcon() {
        return tabIcon;
    }

    /**
     * @param tabIcon the tabIcon to set
     */
    public void setTabIcon(String tabIcon) {
        this.tabIcon = tabIcon;
    }

    /**
     * @return the tabIconActive
     */
    public String getTabIconActive() {
        return tabIconActive;
    }

    /**
     * @param tabIconActive the tabIconActive to set
     */
    public void setTabIconActive(String tabIconActive) {
        this.tabIconActive = tabIconActive;
    }

    /**
     * @return the tabIndex
     */
    public int getTabIndex() {
        // tabIndex is boxed and has no default, so an unset value reads as 0.
        return  (tabIndex == null ? 0 : tabIndex);
    }

    /**
     * @param tabIndex the tabIndex to set
     */
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    /**
     * @return the hideTabBar
     */
    public boolean isHideTabBar() {
        return hideTabBar;
    }

    /**
     * @param hideTabBar the hideTabBar to set
     */
    public void setHideTabBar(boolean hideTabBar) {
        this.hideTabBar = hideTabBar;
    }

    /**
     * @return the hideNavBar
     */
    public boolean isHideNavBar() {
        return hideNavBar;
    }

    /**
     * @param hideNavBar the hideNavBar to set
     */
    public void setHideNavBar(boolean hideNavBar) {
        this.hideNavBar = hideNavBar;
    }

    /**
     * @return the url of the configured feed for this module's cache id, or else the feedUrl
     */
    public String getFeedUrl() {
        // A feed registered under this module's cacheId takes precedence over feedUrl. The stored
        // feedUrl is returned only when no such feed exists or its url is empty.
        SLFeedModel fm = (SLFeedModel) AppContext.getInstance().getConfig().getFeeds().get(this.cacheId);

        if (fm != null) {
            if (!StringUtils.isEmpty(fm.getUrl())) {
                return fm.getUrl();
            }
        }

        return feedUrl;
    }

    /**
     * @param feedUrl the feedUrl to set
     */
    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    /**
     * @return the requiresRoles
     */
    public String getRequiresRoles() {
        return requiresRoles;
    }

    /**
     * @param requiresRoles the requiresRoles to set
     */
    public void setRequiresRoles(String requiresRoles) {
        this.requiresRoles = requiresRoles;
    }

    /**
     * @return the requiresAuth
     */
    public boolean getRequiresAuth() {
        return requiresAuth;
    }

    /**
     * @param requiresAuth the requiresAuth to set
     */
    public void setRequiresAuth(boolean requiresAuth) {
        this.requiresAuth = requiresAuth;
    }

    /**
     * @return the subheading of a module as needed
     */
    public String getSubHeading() {
        return subHeading;
    }

    /**
     * @param subHeading set the subheading
     */
    public void setSubHeading(String subHeading) {
        this.subHeading = subHeading;
    }

    /**
     * @param templateId the templateId
     */
    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    /**
     * @return the templateId, or 0 if not set
     */
    public int getTemplateId() {
        // templateId is the only boxed id with a null guard; unset reads as 0 instead of throwing.
        return (templateId == null ? 0 : templateId);
    }

    /**
     * @param detailTemplateId the detailTemplateId
     */
    public void setDetailTemplateId(int detailTemplateId) {
        this.detailTemplateId = detailTemplateId;
    }

    /**
     * @return the detailTemplateId
     */
    public int getDetailTemplateId() {
        return detailTemplateId;
    }

    /**
     * @param enableExpanding set if the shell view should enable expanding tiles
     */
    public void setEnableExpanding(boolean enableExpanding) {
        this.enableExpanding = enableExpanding;
    }

    /**
     * @return the enableExpanding
     */
    public boolean isEnableExpanding() {
        return enableExpanding;
    }

    /**
     * @param gridSize set grid size
     */
    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    /**
     * @return the gridSize
     */
    public int getGridSize() {
        // gridSize is boxed; an unset value reads as 0.
        return (gridSize == null ? 0 : gridSize);
    }

    /**
     * @return the List of subModules
     */
    public List<Module> getSubModules() {
        return this.subModules;
    }

    /**
     * @param subModules set to the submodules list
     */
    public void setSubModules(List<Module> subModules) {
        this.subModules = subModules;
    }

    /**
     * @param loadInListArea set to determine whether the view is loaded in the list area
     */
    public void  setLoadInListArea(boolean loadInListArea) {
        this.loadInListArea = loadInListArea;
    }

    /**
     * @return loadInListArea whether this module is loaded in the list area
     */
    public boolean isLoadInListArea() {
        return this.loadInListArea;
    }

    /**
     *
     * @param element the elements to be parsed
     */
    public void setElementsToParse(List<String> element) {
        this.elementsToParse = element;
    }

    /*
    * @return the elements to be parsed
     */
    public List<String> getElementsToParse() {
        return this.elementsToParse;
    }

    /**
     * @param disableSharing set the disableSharing value
     */
    public void setDisableSharing(boolean disableSharing) {
        this.disableSharing = disableSharing;
    }

    /**
     * @return the disableSharing value
     */
    public boolean isDisableSharing() {
        return disableSharing;
    }

    /**
     * @param defaultThumbnail the type defaultThumbnail constant string
     */
    public void setDefaultThumbnail(String defaultThumbnail) {
        this.defaultThumbnail = defaultThumbnail;
    }

    /**
     * @return the defaultThumbnail type
     */
    public String getDefaultThumbnail() {
        return this.defaultThumbnail;
    }

    /**
     * @param localHtml set the local html string
     */
    public void setLocalHtml(String localHtml){ this.localHtml = localHtml; }

    /**
     * @return the localHtml
     */
    public String getLocalHtml() { return this.localHtml; }

    /**
     * @param feedFormat the format of the feed
     */
    public void setFeedFormat(SLFeedFormat feedFormat) {
        this.feedFormat = feedFormat;
    }

    /**
     * @return the feedFormat
     */
    public SLFeedFormat getFeedFormat() {
        return feedFormat;
    }

    /**
     * @param elementPath string ref that identifies the feed element path
     */
    public void setFeedElementPath(String elementPath) {
        feedElementPath = elementPath;
    }

    /**
     * @return the element path
     */
    public String getFeedElementPath() {
        return this.feedElementPath;
    }

    /**
     * @param options set the option elements for the template shell
     */
    public void setTemplateOptions(CompactMap<String, String> options) {
        templateOptions = options;
    }

    /**
     * @return the option elements for the template shell
     */
    public CompactMap<String, String> getTemplateOptions() {
        return templateOptions;
    }

    /**
     * @param components the list of template component ids
     */
    public void setTemplateListComponents(List<String> components) {
        templateListComponents = components;
    }

    /**
     * @return the list template component elements
     */
    public List<String> getTemplateListComponents() {
        return templateListComponents;
    }

    /**
     * @param components the list of selected template component ids
     */
    public void setTemplateSelectedComponents(List<String> components) {
        templateSelectedComponents = components;
    }

    /**
     * @return the list of selected template component ids
     */
    public List<String> getTemplateSelectedComponents() {
        return templateSelectedComponents;
    }

    /**
     * @param components the list of detail template component ids
     */
    public void setTemplateDetailComponents(List<String> components) {
        templateDetailComponents = components;
    }

    /**
     * @return the list of detail template component elements
     */
    public List<String> getTemplateDetailComponents() {
        return templateDetailComponents;
    }

    /**
     * @param dictionary a dictionary that is used as a modules data dictionary
     */
	public void setGenericDictionary(CompactMap<String,String> dictionary) {
        this.genericDictionary = dictionary;
    }

    /**
     * @return the module's data dictionary
     */
    public CompactMap<String, String> getGenericDictionary() {
        return this.genericDictionary;
    }

    /**
     * @param category shell category
     */
    public void setShellCategory(String category) {
        shellCategory = category;
    }

    /**
     * @return the shellCategory
     */
    public String getShellCategory() {
        return shellCategory;
    }

    /**
     * @return the shell type resolved for this module
     */
    public ShellType getShellType() {
        return StringUtils.resolveShellType(this);
    }
    /**
     * @param packages the list of required packages
     */
    public void setRequiredPackages(ArrayList<String> packages) {
        requiredPackages = packages;
    }

    /**
     * @return the list of package dependencies
     */
    public ArrayList<String> getRequiredPackages() {
        return this.requiredPackages;
    }

    /***
     * @param value the no results text that needs to be set on the shell
     */
    public void setNoResultsText(String value) {
        noResultsText = value;
    }

    /**
     * @return the no results text
     */
    public String getNoResultsText() {
        return noResultsText;
    }

    /**
     * @param disableSearching whether searching is disabled
     */
	public void setDisableSearching(boolean disableSearching) {
        this.disableSearching = disableSearching;
    }

    /**
     * @return whether searching is disabled
     */
	public boolean isDisableSearching() {
        return disableSearching;
    }

    /**
     * @param customFilter to filter a collection
     */
    public void setFeedFilter(String customFilter) {
        this.feedFilter = customFilter;
    }

    /**
     * @return the custom filter value for the collection
     */
    public String getFeedFilter() {
        return this.feedFilter;
    }

    /**
     * @return the filter rendered with the settings dictionary, with operator words replaced by symbols
     */
    public String getCompiledFeedFilter() {
        // Steps: render the filter through the template engine with the settings dictionary, then
        // replace operator words with single symbols, then trim. Rendering must come first so that
        // words coming from template variables are replaced too.
        String feedFilter = getFeedFilter();

        String compiledFilter = TemplateEngine
                .getInstance().render(feedFilter, (Object) AppContext.getInstance().getConfig().getSettings()
                        .getGenericDictionary());
        // The replacement is case-sensitive and covers only the spellings listed. "beginsWith",
        // "BEGINSWITH" and "beginswith" become "~"; "contains" and "CONTAINS" become "$";
        // "MATCHES" and "matches" become "#"; only upper-case "TAGGED" becomes "`". For example,
        // "title contains {{x}}" with x=News becomes "title $ News". Any of these words inside a
        // value is replaced as well.
        compiledFilter = compiledFilter.replace("beginsWith", "~").replace("BEGINSWITH", "~").replace("beginswith", "~")
                .replace("contains", "$").replace("CONTAINS", "$").replace("MATCHES", "#").replace("matches", "#")
                .replace("TAGGED", "`").trim();

        return compiledFilter;
    }

	/**
     * @param taggedFieldId numeric id associated to a tagged field
     */
    public void setTaggedFieldId(int taggedFieldId) {
        this.taggedFieldId = taggedFieldId;
    }

    /**
     * @return the tagged field id
     */
    public int getTaggedFieldId() {
        return this.taggedFieldId;
    }
    /**
     * @param category set the feedCategory string
     */
    public void setFeedCategory(String category) {
        this.feedCategory = category;
    }

    /**
     * @return the feedCategory string
     */
    public String getFeedCategory() {
        return this.feedCategory;
    }

    /**
     * @param feedTitle set the feed title
     */
    public void setFeedTitle(String feedTitle) {
        this.feedTitle = feedTitle;
    }

    /**
     * @return the feed title
     */
    public String getFeedTitle() {
        return this.feedTitle;
    }

	/**
	 * @param detailFeedId set the detailFeedId
	 */
	public void setDetailFeedId(String detailFeedId) {
        this.detailFeedId = detailFeedId;
    }

    /**
     * @return the detailFeedId
     */
    public String getDetailFeedId() {
        return this.detailFeedId;
    }

    /**
	 * @param sort the sort reference applied to the loaded dataCollection
	 */
	public void setFeedSorter(String sort) {
        this.feedSorter = sort;
    }

	/**
	 * @return the feedSorter
	 */
	public String getFeedSorter() {
        return this.feedSorter;
	}

	/**
	 * @param asc defines whether a sort is set to ascending order
	 */
	public void setFeedSortAsc(boolean asc) {
        this.feedSortAsc = asc;
    }

    /**
     * @return value defining whether the feed is sorted in ascending order, or not
     */
    public boolean isFeedSortAsc() {
        return this.feedSortAsc;
    }

    /**
     * @param startingViewType the starting view type
     */
    public void setStartingViewType(SLStartingViewType startingViewType) {
        this.startingViewType = startingViewType;
    }

    /**
     * @return the value that represents the starting view of a shell or sub-shell
     */
    public SLStartingViewType getStartingViewType() {
        return this.startingViewType;
    }

    /**
     * @param key the dictionary key for the color variable
     * @param defaultValue the default color as int
     * @return the parsed color, or the default value if missing or unparsable
     */
    public int getVariableColor(String key, int defaultValue) {
	    // Returns defaultValue when there is no dictionary, the key is missing, or the value
	    // cannot be parsed as a color. Parse exceptions are swallowed.
	    if ((getGenericDictionary() != null) && (getGenericDictionary().containsKey(key))) {
	        String value = getGenericDictionary().get(key);

	        try {
	            return Color.parseColor(value);
            } catch (Exception ex) {
	            //ignore in favor of setting the default value
            }
        }

	    return defaultValue;
    }

    /**
     * Gets a variable string.
     *
     * @param key the key
     * @return the variable string
     */
    private String getVariableString(String key) {
        // Returns null both for a missing key and for a key stored with a null value; callers
        // cannot tell the two apart.
        if ((getGenericDictionary() != null) && (getGenericDictionary().containsKey(key))) {
            return getGenericDictionary().get(key);
        }

        return null;
    }
    /**
     * @param key the dictionary key for the number as int variable
     * @param defaultValue the variable data dictionary default value
     * @return the parsed variable as int, or the passed default value
     */
    public int getVariableInt(String key, int defaultValue) {
        if ((getGenericDictionary() != null) && (getGenericDictionary().containsKey(key))) {
            String value = getGenericDictionary().get(key);

            return StringUtils.toInt(value, defaultValue);
        }

        return defaultValue;
    }

    /**
     * @param key the dictionary key for the number as float variable
     * @param defaultValue the default value
     * @return the variable as a float, or the default float
     */
    public float getVariableFloat(String key, float defaultValue) {
        if ((getGenericDictionary() != null) && (getGenericDictionary().containsKey(key))) {
            String value = getGenericDictionary().get(key);

            return StringUtils.toFloat(value, defaultValue);
        }

        return defaultValue;
    }

    /**
     * @param key the dictionary key for the string variable
     * @param defaultValue the default value
     * @return the string, or the default value if empty
     */
    public String getVariableString(String key, String defaultValue) {
        // An empty string counts as missing here, so a key set to "" still yields defaultValue.
        String value = getVariableString(key);

        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * @return true, if the module has a key/value pair stored in the modules dictionary matching the passed key
     */
    public boolean hasVariable(String key) {
        // True for any key that is present, even one whose value is null or empty, so this can be
        // true while getVariableString returns the default.
        return (this.getGenericDictionary() != null) && (this.getGenericDictionary().containsKey(key));
    }

    /**
     * @param controller set if the module is on the more controller
     */
    public void setOnMoreController(boolean controller) {
        isOnMoreController = controller;
    }

    /**
     * @return true, if the module is on the more controller
     */
    public boolean isOnMoreController() {
        return isOnMoreController;
    }

	/**
	 * @param enableCategories allow category filtering
	 */
	public void setEnableCategories(boolean enableCategories) {
        this.enableCategories = enableCategories;
    }

    /**
     * @return whether categories are enabled
     */
    public boolean isEnableCategories() {
        return this.enableCategories;
    }

    /**
     * @param enableIndexing allow display of an index
     */
	public void setEnableIndexing(boolean enableIndexing) {
        this.enableIndexing = enableIndexing;
    }

    /**
     * @return whether indexing is enabled
     */
    public boolean isEnableIndexing() {
        return this.enableIndexing;
    }

    /**
     * @param feedIndex set the index string
     */
    public void setFeedIndex(String feedIndex) {
        this.feedIndex = feedIndex;
    }

    /**
     * @return the feed index string
     */
    public String getFeedIndex() {
        return feedIndex;
    }

    /**
     * @param buttonSetId the id of the button set
     */
	public void setButtonSetId(String buttonSetId) {
        this.buttonSetId = buttonSetId;
    }

    /**
     * @return the id of the button set
     */
    public String getButtonSetId() {
        return this.buttonSetId;
    }

    /**
     * @param genericRightButtonGridAction set generic grid right button action
     */
    public void setGenericRightButtonGridAction(String genericRightButtonGridAction) {
        this.genericRightButtonGridAction = genericRightButtonGridAction;
    }

    /**
     * @return generic grid right button action
     */
    public String getGenericRightButtonGridAction() {
        return this.genericRightButtonGridAction;
    }

    /**
     * @param genericRightButtonListAction set generic list right button action
     */
    public void setGenericRightButtonListAction(String genericRightButtonListAction) {
        this.genericRightButtonListAction = genericRightButtonListAction;
    }

    /**
     * @return generic list right button action
     */
    public String getGenericRightButtonListAction() {
        return this.genericRightButtonListAction;
    }

    /**
     * @param genericRightButtonDetailAction set generic detail right button action
     */
    public void setGenericRightButtonDetailAction(String genericRightButtonDetailAction) {
        this.genericRightButtonDetailAction = genericRightButtonDetailAction;
    }

    /**
     * @return generic detail right button action
     */
    public String getGenericRightButtonDetailAction() {
        return this.genericRightButtonDetailAction;
    }

    /**
     * @param genericRightButtonGridIcon set generic grid right button icon
     */
    public void setGenericRightButtonGridIcon(String genericRightButtonGridIcon) {
        this.genericRightButtonGridIcon = genericRightButtonGridIcon;
    }

    /**
     * @return generic grid right button icon
     */
    public String getGenericRightButtonGridIcon() {
        return this.genericRightButtonGridIcon;
    }

    /**
     * @return generic detail right button icon
     */
    public String getGenericRightButtonDetailIcon() {
        return this.genericRightButtonDetailIcon;
    }

    /**
     * @param genericRightButtonDetailIcon set generic detail right button icon
     */
    public void setGenericRightButtonDetailIcon(String genericRightButtonDetailIcon) {
        this.genericRightButtonDetailIcon = genericRightButtonDetailIcon;
    }

    /**
     * @param genericRightButtonListIcon set generic list right button icon
     */
    public void setGenericRightButtonListIcon(String genericRightButtonListIcon) {
        this.genericRightButtonListIcon = genericRightButtonListIcon;
    }

    /**
     * @return generic list right button icon
     */
    public String getGenericRightButtonListIcon() {
        return this.genericRightButtonListIcon;
    }

    /**
     * @param enableTakoverAds allow display of takeover ads
     */
    public void setEnableTakoverAds(boolean enableTakoverAds) {
        this.enableTakeoverAds = enableTakoverAds;
    }

    /**
     * @return whether takeover ads are enabled
     */
    public boolean isEnableTakoverAds() {
        return this.enableTakeoverAds;
    }

    /**
     * @param contentFormId set the id to link a content form
     */
    public void setContentFormId(String contentFormId) {
        this.contentFormId = contentFormId;
    }

    /**
     * @return the id of the linked content form
     */
    public String getContentFormId() {
        return this.contentFormId;
    }

	/**
	 * @return the feed version
	 */
    public int getFeedVersion() {
        return feedVersion;
    }

	/**
	 * @param feedVersion set the feed version
	 */
    public void setFeedVersion(int feedVersion) {
        this.feedVersion = feedVersion;
    }

	/**
	 * @return the cache id, also used as the key of this module's feed
	 */
    public String getCacheId() {
        return cacheId;
    }

	/**
	 * @param cacheId the cache id
	 */
    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

	/**
	 * @return the cache time
	 */
    public int getCacheTime() {
        // cacheTime is boxed; an unset value reads as 0.
        return (cacheTime == null ? 0 : cacheTime);
    }

	/**
	 * @param cacheTime the cache time
	 */
    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

	/**
	 * @return whether feed can be refreshed at any time
	 */
    public boolean isAllowRefresh() {
        return allowRefresh;
    }

	/**
	 * @param allowRefresh - set whether feed can be refreshed at any time
	 */
    public void setAllowRefresh(boolean allowRefresh) {
        this.allowRefresh = allowRefresh;
    }

    /**
	 * @param contextVariables the key value pairs which are declared as context variables.
	 */
    public void setContextVariables(CompactMap<String, String> contextVariables) {
        this.contextVariables = contextVariables;
    }

	/**
	 * @return the key value pairs which are declared as context variables.
	 */
    public CompactMap<String, String> getContextVariables() {
        return contextVariables;
    }

	/**
	 * @param moduleGuid the unique id of this module.
	 */
    public void setModuleGuid(String moduleGuid) {
        this.moduleGuid = moduleGuid;
    }

	/**
	 * @return the unique id of this module.
	 */
    public String getModuleGuid() {
        return moduleGuid;
    }

    /**
     * @param templateType set the templateType from the config
     */
    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    /**
     * @return the templateType from the config
     */
    public String getTemplateType() {
        return this.templateType;
    }

    /**
     * @param templateVariables the template variables
     */
    public void setTemplateVariables(CompactMap<String, String> templateVariables) {
        this.templateVariables = templateVariables;
    }

    /**
     * @return the template variables
     */
    public CompactMap<String, String> getTemplateVariables() {
        return templateVariables;
    }


    /**
	 * @return this shell's template, or null if it cannot be looked up
	 */
    public SLTemplateModel getTemplate() {
        SLTemplateModel template = null;

        // A missing config or template map surfaces as a NullPointerException, which is logged and
        // turns into a null result rather than propagating.
        try {
            // The key is the boxed templateId, so an unset id looks up null rather than 0, unlike
            // getTemplateId.
            template = (SLTemplateModel) AppContext.getInstance().getConfig().getTemplates().get(this.templateId);
        } catch(NullPointerException ex) {
            ErrorLogger.log(ex);
        }

        return template;
    }

    /**
     * @return a reference to this modules parent module
     */
    public Module getParent() {
        return parent;
    }

    /**
     *
     * @param parent a reference to the parent, if this module is a subModule
     */
    public void setParent(Module parent) {
        this.parent = parent;
    }

    /**
     * @param routeID set the route id of this module
     */
    public void setRouteId(String routeID) {
        routeId = routeID;
    }

    /**
     * @return the route id of this module
     */
    public String getRouteId() {
        return routeId;
    }

    /**
     * @return the slugs rendered with the settings, cleaned and joined with "/", or "" without slugs
     */
    public String getModulePath() {
        List<String> slugs = getSlugs();

        // A null slug list yields ""; an empty list also yields "" from the join.
        if (slugs == null) {
            return "";
        } else {
            List<String> slugsOut = new ArrayList<>();

            for (int i = 0; i < slugs.size(); ++i) {
                // Each slug is rendered against the settings object and cleaned before joining.
                // For example, slugs ["news", "{{x}}"] with x=local give "news/local".
                slugsOut.add(StringUtils.clean(TemplateEngine.getInstance()
                    .render(slugs.get(i), AppContext.getInstance().getConfig().getSettings())));
            }

            return ListJoiner.join(slugsOut, "/");
        }
    }

    /**
     * @return the slugs for the current module
     */
    private List<String> getSlugs() {
        return this.slugs;
    }

    /**
     * @param slugs the slugs for the current module
     */
    public void setSlugs(List<String> slugs) {
        this.slugs = slugs;
    }

    /**
     * @param twitterHashTag the hash tag to be followed with this module.
     */
    public void setTwitterHashTag(String twitterHashTag) {
        this.twitterHashTag = twitterHashTag;
    }

    /**
     * @return the hash tag string to be followed with this module.
     */
    public String getTwitterHashTag() {
        return twitterHashTag;
    }



    /**
     * @param webId the web id of this module.
     */
    public void setWebId(String webId) {
        this.webId = webId;
    }

    /**
     * @return the web id of this module.
     */
    public String getWebId() {
        return webId;
    }

    /**
     * @param enableBookmarking a boolean indicating whether bookmarking is enabled
     */
    public void setEnableBookmarking(boolean enableBookmarking) {
        this.enableBookmarking = enableBookmarking;
    }

    /**
     * @return a boolean indicating whether bookmarking is enabled
     */
    public boolean getEnableBookmarking() {
        return enableBookmarking;
    }

    /**
     * @return flag indicating whether this is a grid shell.
     */
    public boolean isShellGridView() {
        ShellType shellType = getShellType();
        return shellType == ShellType.customgrid || shellType == ShellType.grid;
    }

    /**
     *
     *
     * @return true, if this is template shell type
     */
    public boolean isTemplateShell() {
        return getShellType() == ShellType.templatelist;
    }

    /**
     * equals compares only module ids, yet hashCode is not overridden, so equal modules may land
     * in different hash buckets.
     */
    @Override
    public boolean equals(Object another) {

        if (this == another)
            return true;
        if (another == null)
            return false;
        // The exact class comparison keeps subclasses from ever being equal to a Module.
        if (Module.class != another.getClass())
            return false;

        Module anotherModule = (Module) another;

        // Both ids are unboxed, so comparing against a module whose id was never set throws a
        // NullPointerException.
        return getModuleId() == anotherModule.getModuleId();
    }

    /**
     *
     * @param moduleId id of the mod to be searched for
     * @return true if this module contains a sub module with the desired id
     */
    public boolean contains(int moduleId) {

        List<Module> modules = getSubModules();

        // Depth-first search through every descendant. It does not terminate if a module is
        // reachable from itself, and it throws when a subModules list is null.
        for (Module m : modules) {

            if (m.getModuleId() == moduleId) {

                return true;
            } else if (m.contains(moduleId)) {

                return true;
            }
        }

        return false;
    }

    public boolean isPoweredByModule() {
        return isPoweredByModule;
    }

    public void setPoweredByModule(boolean isPoweredByModule) {
        this.isPoweredByModule = isPoweredByModule;
    }

    public boolean isNewTweetEnabled() {
        return isNewTweetEnabled;
    }

    public void setNewTweetEnabled(boolean isNewTweetEnabled) {
        this.isNewTweetEnabled = isNewTweetEnabled;
    }
}

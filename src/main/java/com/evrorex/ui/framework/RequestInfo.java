/*
 * Serializable record of what one navigation request carries: the target module and location, an
 * optional feed story and its position, string extras, a modal flag, intent flags, a key name and
 * value, an optional module-type override and a set of view-transition options. Transition options
 * can be parsed from a pipe-separated string, and the module type is resolved from the override
 * first, then from the module.
 */
package com.evrorex.ui.framework;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLViewTransitionOption;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class RequestInfo implements Serializable {
	private static final long serialVersionUID = -6513343534172481349L;
	
	/**
	 * Starts empty; the extras constructor replaces it with the caller's map as given.
	 */
	private CompactMap<String, String> extras = new CompactMap<String, String>();
	private Modules module;
	private SLNavigationLocation navLocation;
	/**
	 * -1 means no story position was given; only the story constructor sets another value.
	 */
	private int storyPosition = -1;
	private FeedStoryModel story = null;
	private boolean modal = false;
	private int flags;
	private String keyName = "";
	private String keyValue = "";
	private SLModuleType overrideModuleType;
	/**
	 * Null until the first option is added or a set is assigned; containsTransitionOption treats
	 * null as an empty set.
	 */
	private EnumSet<SLViewTransitionOption> transitionOptions;
	private boolean forceRefresh;

	public RequestInfo() {

	}

	public RequestInfo(Modules module, SLNavigationLocation navLocation) {
		this.module = module;
		this.navLocation = navLocation;
	}

	public RequestInfo(Modules module, SLNavigationLocation navLocation,
			int flags) {
		this.module = module;
		this.navLocation = navLocation;
		this.flags = flags;
	}

	public RequestInfo(Modules module, SLNavigationLocation navLocation,
			boolean modal) {
		this.module = module;
		this.navLocation = navLocation;
		this.modal = modal;
	}

	public RequestInfo(Modules module, SLNavigationLocation navLocation,
			int storyPosition, FeedStoryModel story) {
		this(module, navLocation);

		this.storyPosition = storyPosition;
		this.story = story;
	}

	public RequestInfo(Modules module, SLNavigationLocation navLocation,
			CompactMap<String, String> extras) {
		this(module, navLocation);

		this.extras = extras;
	}

	/**
	 * Returns the stored map itself, so changes made through it show in this request.
	 */
	public Map<String, String> getExtras() {
		return extras;
	}

	public Modules getModule() {
		return module;
	}

	public void setModule(Modules module) {
		this.module = module;
	}

	public SLNavigationLocation getNavLocation() {
		return navLocation;
	}

	public void setNavLocation(SLNavigationLocation navLocation) {
		this.navLocation = navLocation;
	}

	public int getStoryPosition() {
		return storyPosition;
	}

	public FeedStoryModel getStory() {
		return story;
	}

	public boolean isModal() {
		return modal;
	}

	public int getFlags() {
		return this.flags;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}
	
	/**
	 * An existing entry for the key is removed first, so add never meets the key already present
	 * and the new value takes the old one's place.
	 */
	public void setExtraValue(String key, String value){
		if(this.extras.containsKey(key)){
			this.extras.remove(key);
		}
		
		this.extras.add(key, value);
	}
	
	/**
	 * Lowercases the string, splits it on '|', and adds an option for each of the four known
	 * tokens found as an exact element; other tokens are ignored. For example "Animated|POP|fade"
	 * adds ANIMATED and POP. Null or blank input adds nothing.
	 */
	public void addTransitionOptionsFromString(String transitionOptionsAsString){
		if(transitionOptionsAsString != null && transitionOptionsAsString.trim().length() >= 1){
			transitionOptionsAsString = transitionOptionsAsString.toLowerCase();

			String[] options = transitionOptionsAsString.split("\\|");
			if(options.length >= 1){
				List<String> optionsList = Arrays.asList(options);

				if(optionsList.contains("animated")){
					this.addTransitionOption(SLViewTransitionOption.ANIMATED);
				}
				if(optionsList.contains("pop")){
					this.addTransitionOption(SLViewTransitionOption.POP);
				}
				if(optionsList.contains("purgestack")){
					this.addTransitionOption(SLViewTransitionOption.PURGESTACK);
				}
				if(optionsList.contains("replace")){
					this.addTransitionOption(SLViewTransitionOption.REPLACE);
				}
			}
		}
	}
	
	/**
	 * EnumSet.of creates the set on first use; later options are added to it, and adding one
	 * already present leaves it unchanged.
	 */
	public void addTransitionOption(SLViewTransitionOption transitionOption){
		if(this.transitionOptions == null){
			this.transitionOptions = EnumSet.of(transitionOption);
		}else{
			this.transitionOptions.add(transitionOption);
		}
	}

	public Boolean containsTransitionOption(SLViewTransitionOption transitionOption){
		if(this.transitionOptions == null){
			return false;
		}else{
			return this.transitionOptions.contains(transitionOption);
		}
	}
	
	public void setTransitionOptions(EnumSet<SLViewTransitionOption> transitionOptions){
		this.transitionOptions = transitionOptions;
	}
	
	/**
	 * May return null when no option was ever added or set.
	 */
	public EnumSet<SLViewTransitionOption> getTransitionOptions(){
		return this.transitionOptions;
	}
	
	public void setOverrideModuleType(SLModuleType moduleType){
		this.overrideModuleType = moduleType;
	}
	
	/**
	 * A non-null override other than unknown wins; otherwise the type is derived from the module,
	 * and with no module the result is unknown.
	 */
	public SLModuleType getModuleType(){
		if(overrideModuleType != null && overrideModuleType != SLModuleType.unknown){
			return overrideModuleType;
		}
		
		if(module != null){
			return ConvertHelper.getModuleType(module);
		}else{
			return SLModuleType.unknown;
		}
	}
	
	public void setForceRefresh(Boolean forceRefresh){
		this.forceRefresh = forceRefresh;
	}
	
	public Boolean getForceRefresh(){
		return this.forceRefresh;
	}
	
	/**
	 * Returns the videoUri extra as stored, untrimmed, only when it is present and not blank after
	 * trimming; otherwise null.
	 */
	public String getVideoUri() {
		
		String videoUri = null;
		
		if(getExtras() != null && getExtras().containsKey("videoUri") && getExtras().get("videoUri") != null && ((String)getExtras().get("videoUri")).trim().length() > 0){
			videoUri = "" + (String)getExtras().get("videoUri");
		}
		
		
		return videoUri;
	}
}

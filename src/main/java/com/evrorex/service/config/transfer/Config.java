/*
 * Holds the whole app configuration as one mutable object: global settings, the module list,
 * lookup maps of templates, feeds, surveys, forms and polls, and lists of icons, ad zones,
 * tutorials, analytics settings and locales. Every collection starts empty rather than null.
 * Setters store the value they are given, except setBeaconSettings. findTutorial is the only
 * method that does more than get or set a field.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.beacons.model.BeaconSettings;
import com.evrorex.service.util.CompactMap;

import java.util.ArrayList;
import java.util.List;

public class Config {

	private Settings settings = new Settings();
	private List<Modules> modules = new ArrayList<Modules>();
	/**
	 * Templates are keyed by an Integer id, while the other lookup maps use String keys.
	 */
	private CompactMap<Integer,SLTemplateModel> templates = new CompactMap<Integer,SLTemplateModel>();
	private List<String> icons = new ArrayList<String>();
	/**
	 * BookmarkFeedAsyncTask walks these values to find the feeds that have bookmarks.
	 */
	private CompactMap<String, SLFeedModel> feeds = new CompactMap<String, SLFeedModel>();
	private CompactMap<String,SLSurveyModel> surveys = new CompactMap<String,SLSurveyModel>();
	private CompactMap<String,SLFormModel> forms = new CompactMap<String,SLFormModel>();
	private CompactMap<String,SLPollModel> polls = new CompactMap<String,SLPollModel>();
	private List<AdZone> adZones = new ArrayList<AdZone>();
	private ArrayList<TutorialConfig> tutorials = new ArrayList<TutorialConfig>();
	private BeaconSettings beaconSettings = new BeaconSettings();
	private ArrayList<AnalyticSetting> analytics = new ArrayList<AnalyticSetting>();
	/**
	 * The locales the app's content is offered in (the settings list's language row).
	 */
	private ArrayList<String> locales = new ArrayList<String>();
 	
	public Settings getSettings() {
		return settings;
	}

	public void setSettings(Settings value) {
		this.settings = value;
	}

	 

	public List<Modules> getModules() {
		return modules;
	}

	public void setModules(List<Modules> modules) {
		this.modules = modules;
	}

	 
	public CompactMap<Integer, SLTemplateModel> getTemplates() {
		return templates;
	}

	public void setTemplates(CompactMap<Integer, SLTemplateModel> templates) {
		this.templates = templates;
	}

	public List<String> getIcons() {
		return this.icons;
	}

	public void setIcons(List<String> value) {
		this.icons = value;
	}

	

	public CompactMap<String, SLFeedModel> getFeeds() {
		return feeds;
	}

	public void setFeeds(CompactMap<String, SLFeedModel> feeds) {
		this.feeds = feeds;
	}

 
	public CompactMap<String, SLSurveyModel> getSurveys() {
		return surveys;
	}

	public void setSurveys(CompactMap<String, SLSurveyModel> value) {
		this.surveys = value;
	}

 

	public CompactMap<String, SLFormModel> getForms() {
		return forms;
	}

	public void setForms(CompactMap<String, SLFormModel> forms) {
		this.forms = forms;
	}

 

	public List<AdZone> getAdZones() {
		return adZones;
	}

	public void setAdZones(List<AdZone> zones) {
		this.adZones = zones;
	}

	public ArrayList<TutorialConfig> getTutorials() {
		return tutorials;
	}

	public void setTutorials(ArrayList<TutorialConfig> tutorials) {
		this.tutorials = tutorials;
	}

	public BeaconSettings getBeaconSettings() {
		return beaconSettings;
	}

	public void setBeaconSettings(BeaconSettings beaconSettings) {
		// Null is replaced with a fresh BeaconSettings, so getBeaconSettings never returns null.
		this.beaconSettings = beaconSettings == null ? new BeaconSettings() : beaconSettings;
	}

	public CompactMap<String, SLPollModel> getPolls() {
		return polls;
	}
 
	/**
	 * Does a linear search over the tutorials in list order, matching the identifier without
	 * regard to case. It returns the first match, so when identifiers repeat only the earliest one
	 * is found. A null argument or no match gives null.
	 */
	public TutorialConfig findTutorial(String tutorialIdentifier)
	{
		if (tutorialIdentifier!=null)
		{
			for (TutorialConfig ti:tutorials)
			{
				if (tutorialIdentifier.equalsIgnoreCase(ti.getIdentifier()))
				{
					return ti;
				}
			}
		}
		return null;
		
	}

	public void setPolls(CompactMap<String, SLPollModel> polls) {
		this.polls = polls;
	}

	public ArrayList<AnalyticSetting> getAnalytics() {
		return analytics;
	}

	public void setAnalytics(ArrayList<AnalyticSetting> analytics) {
		this.analytics = analytics;
	}

	public ArrayList<String> getLocales() {
		return locales;
	}

	public void setLocales(ArrayList<String> locales) {
		this.locales = locales;
	}
}

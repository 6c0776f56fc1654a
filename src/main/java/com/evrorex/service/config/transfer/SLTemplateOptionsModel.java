package com.evrorex.service.config.transfer;

import com.evrorex.service.config.transfer.enums.SLDetailViewType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable options for one template. These cover sharing texts, list and detail views, the
 * five search slots and access settings. Most fields are plain nullable values with pass-through
 * accessors.
 */
public class SLTemplateOptionsModel implements Serializable
{
	/**
	 * Changing this number makes existing serialized instances unreadable with Java serialization.
	 */
	private static final long serialVersionUID = 1L;
	
	@SuppressWarnings("unused")
	private String identifier;
	@SuppressWarnings("unused")
	private String contentType;
	
	@SuppressWarnings("unused")
	private String shareLink;
	@SuppressWarnings("unused")
	private String shareTweet;
	@SuppressWarnings("unused")
	private String shareEmailSubject;
	@SuppressWarnings("unused")
	private String shareEmailBody;
	@SuppressWarnings("unused")
	private String shareFacebookTitle;
	@SuppressWarnings("unused")
	private String shareFacebookCaption;
	@SuppressWarnings("unused")
	private String shareThumbnail;
	
	@SuppressWarnings("unused")
	private String titleField;
	
	/**
	 * The search fields and search titles form five numbered pairs. searchFieldN goes with
	 * searchTitleN, so add or remove them in pairs.
	 */
	@SuppressWarnings("unused")
	private String searchField1;
	@SuppressWarnings("unused")
	private String searchField2;
	@SuppressWarnings("unused")
	private String searchField3;
	@SuppressWarnings("unused")
	private String searchField4;
	@SuppressWarnings("unused")
	private String searchField5;
	
	@SuppressWarnings("unused")
	private String searchTitle1;
	@SuppressWarnings("unused")
	private String searchTitle2;
	@SuppressWarnings("unused")
	private String searchTitle3;
	@SuppressWarnings("unused")
	private String searchTitle4;
	@SuppressWarnings("unused")
	private String searchTitle5;
	
	/**
	 * The accessors for this field are named getDetailType and setDetailType. Jackson therefore
	 * reads and writes it under "detailType", not "detailViewType".
	 */
	@SuppressWarnings("unused")
	private SLDetailViewType detailViewType;
	@SuppressWarnings("unused")
	private String listAction;
	@SuppressWarnings("unused")
	private String gridThumbUrl;
	@SuppressWarnings("unused")
	private String detailPicUrl;
	@SuppressWarnings("unused")
	private String detailPicTitle;
	@SuppressWarnings("unused")
	private String detailPicDescription;
	@SuppressWarnings("unused")
	private String detailWebUrl;
	@SuppressWarnings("unused")
	private String detailHtml;
	
	@SuppressWarnings("unused")
	private String backgroundImage;
	@SuppressWarnings("unused")
	private String backgroundColor;
	
	/**
	 * These are Boolean objects, so null means "not specified". Unboxing without a null check
	 * throws.
	 */
	@SuppressWarnings("unused")
	private Boolean disableList;
	@SuppressWarnings("unused")
	private Boolean disableDetail;
	
	@SuppressWarnings("unused")
	private String shareAndroidSubject;
	@SuppressWarnings("unused")
	private String shareAndroidBody;
	
	/**
	 * This starts as an empty list, not null, so a model that never had it set still returns a
	 * list. The setter can replace it with any list, including null.
	 */
	@SuppressWarnings("unused")
	private ArrayList<String> inceptionDelimiters = new ArrayList<String>();
	
	/**
	 * These access settings are both raw Strings. Any interpretation, such as parsing a flag or
	 * splitting the roles, is done by the caller.
	 */
	private String requiresAuth;
	private String requiredRoles;
	
	/**
	 * @return the identifier
	 */
	public String getIdentifier()
	{
		return identifier;
	}

	/**
	 * @param identifier the identifier to set
	 */
	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the shareLink
	 */
	public String getShareLink() {
		return shareLink;
	}

	/**
	 * @param shareLink the shareLink to set
	 */
	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}

	/**
	 * @return the shareTweet
	 */
	public String getShareTweet() {
		return shareTweet;
	}

	/**
	 * @param shareTweet the shareTweet to set
	 */
	public void setShareTweet(String shareTweet) {
		this.shareTweet = shareTweet;
	}

	/**
	 * @return the shareEmailSubject
	 */
	public String getShareEmailSubject() {
		return shareEmailSubject;
	}

	/**
	 * @param shareEmailSubject the shareEmailSubject to set
	 */
	public void setShareEmailSubject(String shareEmailSubject) {
		this.shareEmailSubject = shareEmailSubject;
	}

	/**
	 * @return the shareEmailBody
	 */
	public String getShareEmailBody() {
		return shareEmailBody;
	}

	/**
	 * @param shareEmailBody the shareEmailBody to set
	 */
	public void setShareEmailBody(String shareEmailBody) {
		this.shareEmailBody = shareEmailBody;
	}

	/**
	 * @return the shareFacebookTitle
	 */
	public String getShareFacebookTitle() {
		return shareFacebookTitle;
	}

	/**
	 * @param shareFacebookTitle the shareFacebookTitle to set
	 */
	public void setShareFacebookTitle(String shareFacebookTitle) {
		this.shareFacebookTitle = shareFacebookTitle;
	}

	/**
	 * @return the shareFacebookCaption
	 */
	public String getShareFacebookCaption() {
		return shareFacebookCaption;
	}

	/**
	 * @param shareFacebookCaption the shareFacebookCaption to set
	 */
	public void setShareFacebookCaption(String shareFacebookCaption) {
		this.shareFacebookCaption = shareFacebookCaption;
	}

	/**
	 * @return the shareThumbnail
	 */
	public String getShareThumbnail() {
		return shareThumbnail;
	}

	/**
	 * @param shareThumbnail the shareThumbnail to set
	 */
	public void setShareThumbnail(String shareThumbnail) {
		this.shareThumbnail = shareThumbnail;
	}

	/**
	 * @return the titleField
	 */
	public String getTitleField() {
		return titleField;
	}

	/**
	 * @param titleField the titleField to set
	 */
	public void setTitleField(String titleField) {
		this.titleField = titleField;
	}

	/**
	 * @return the searchField1
	 */
	public String getSearchField1() {
		return searchField1;
	}

	/**
	 * @param searchField1 the searchField1 to set
	 */
	public void setSearchField1(String searchField1) {
		this.searchField1 = searchField1;
	}

	/**
	 * @return the searchField2
	 */
	public String getSearchField2() {
		return searchField2;
	}

	/**
	 * @param searchField2 the searchField2 to set
	 */
	public void setSearchField2(String searchField2) {
		this.searchField2 = searchField2;
	}

	/**
	 * @return the searchField3
	 */
	public String getSearchField3() {
		return searchField3;
	}

	/**
	 * @param searchField3 the searchField3 to set
	 */
	public void setSearchField3(String searchField3) {
		this.searchField3 = searchField3;
	}

	/**
	 * @return the searchField4
	 */
	public String getSearchField4() {
		return searchField4;
	}

	/**
	 * @param searchField4 the searchField4 to set
	 */
	public void setSearchField4(String searchField4) {
		this.searchField4 = searchField4;
	}

	/**
	 * @return the searchField5
	 */
	public String getSearchField5() {
		return searchField5;
	}

	/**
	 * @param searchField5 the searchField5 to set
	 */
	public void setSearchField5(String searchField5) {
		this.searchField5 = searchField5;
	}

	/**
	 * @return the searchTitle1
	 */
	public String getSearchTitle1() {
		return searchTitle1;
	}

	/**
	 * @param searchTitle1 the searchTitle1 to set
	 */
	public void setSearchTitle1(String searchTitle1) {
		this.searchTitle1 = searchTitle1;
	}

	/**
	 * @return the searchTitle2
	 */
	public String getSearchTitle2() {
		return searchTitle2;
	}

	/**
	 * @param searchTitle2 the searchTitle2 to set
	 */
	public void setSearchTitle2(String searchTitle2) {
		this.searchTitle2 = searchTitle2;
	}

	/**
	 * @return the searchTitle3
	 */
	public String getSearchTitle3() {
		return searchTitle3;
	}

	/**
	 * @param searchTitle3 the searchTitle3 to set
	 */
	public void setSearchTitle3(String searchTitle3) {
		this.searchTitle3 = searchTitle3;
	}

	/**
	 * @return the searchTitle4
	 */
	public String getSearchTitle4() {
		return searchTitle4;
	}

	/**
	 * @param searchTitle4 the searchTitle4 to set
	 */
	public void setSearchTitle4(String searchTitle4) {
		this.searchTitle4 = searchTitle4;
	}

	/**
	 * @return the searchTitle5
	 */
	public String getSearchTitle5() {
		return searchTitle5;
	}

	/**
	 * @param searchTitle5 the searchTitle5 to set
	 */
	public void setSearchTitle5(String searchTitle5) {
		this.searchTitle5 = searchTitle5;
	}

	/**
	 * @return the detailViewType
	 */
	public SLDetailViewType getDetailType() {
		return detailViewType;
	}

	/**
	 * @param detailViewType the detailViewType to set
	 */
	public void setDetailType(SLDetailViewType detailViewType) {
		this.detailViewType = detailViewType;
	}

	/**
	 * @return the listAction
	 */
	public String getListAction() {
		return listAction;
	}

	/**
	 * @param listAction the listAction to set
	 */
	public void setListAction(String listAction) {
		this.listAction = listAction;
	}

	/**
	 * @return the gridThumbUrl
	 */
	public String getGridThumbUrl() {
		return gridThumbUrl;
	}

	/**
	 * @param gridThumbUrl the gridThumbUrl to set
	 */
	public void setGridThumbUrl(String gridThumbUrl) {
		this.gridThumbUrl = gridThumbUrl;
	}

	/**
	 * @return the detailPicUrl
	 */
	public String getDetailPicUrl() {
		return detailPicUrl;
	}

	/**
	 * @param detailPicUrl the detailPicUrl to set
	 */
	public void setDetailPicUrl(String detailPicUrl) {
		this.detailPicUrl = detailPicUrl;
	}

	/**
	 * @return the detailPicTitle
	 */
	public String getDetailPicTitle() {
		return detailPicTitle;
	}

	/**
	 * @param detailPicTitle the detailPicTitle to set
	 */
	public void setDetailPicTitle(String detailPicTitle) {
		this.detailPicTitle = detailPicTitle;
	}

	/**
	 * @return the detailPicDescription
	 */
	public String getDetailPicDescription() {
		return detailPicDescription;
	}

	/**
	 * @param detailPicDescription the detailPicDescription to set
	 */
	public void setDetailPicDescription(String detailPicDescription) {
		this.detailPicDescription = detailPicDescription;
	}

	/**
	 * @return the detailWebUrl
	 */
	public String getDetailWebUrl() {
		return detailWebUrl;
	}

	/**
	 * @param detailWebUrl the detailWebUrl to set
	 */
	public void setDetailWebUrl(String detailWebUrl) {
		this.detailWebUrl = detailWebUrl;
	}

	/**
	 * @return the detailHtml
	 */
	public String getDetailHtml() {
		return detailHtml;
	}

	/**
	 * @param detailHtml the detailHtml to set
	 */
	public void setDetailHtml(String detailHtml) {
		this.detailHtml = detailHtml;
	}

	/**
	 * @return the backgroundImage
	 */
	public String getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * @param backgroundImage the backgroundImage to set
	 */
	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	/**
	 * @return the backgroundColor
	 */
	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * @param backgroundColor the backgroundColor to set
	 */
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * @return the disableList
	 */
	public Boolean getDisableList() {
		return disableList;
	}

	/**
	 * @param disableList the disableList to set
	 */
	public void setDisableList(Boolean disableList) {
		this.disableList = disableList;
	}

	/**
	 * @return the disableDetail
	 */
	public Boolean getDisableDetail() {
		return disableDetail;
	}

	/**
	 * @param disableDetail the disableDetail to set
	 */
	public void setDisableDetail(Boolean disableDetail) {
		this.disableDetail = disableDetail;
	}

	/**
	 * @return the shareAndroidSubject
	 */
	public String getShareAndroidSubject() {
		return shareAndroidSubject;
	}

	/**
	 * @param shareAndroidSubject the shareAndroidSubject to set
	 */
	public void setShareAndroidSubject(String shareAndroidSubject) {
		this.shareAndroidSubject = shareAndroidSubject;
	}

	/**
	 * @return the shareAndroidBody
	 */
	public String getShareAndroidBody() {
		return shareAndroidBody;
	}

	public String getRequiresAuth() {
		return requiresAuth;
	}

	public void setRequiresAuth(String requiresAuth) {
		this.requiresAuth = requiresAuth;
	}

	public String getRequiredRoles() {
		return requiredRoles;
	}

	public void setRequiredRoles(String requiredRoles) {
		this.requiredRoles = requiredRoles;
	}

	/**
	 * @param shareAndroidBody the shareAndroidBody to set
	 */
	public void setShareAndroidBody(String shareAndroidBody) {
		this.shareAndroidBody = shareAndroidBody;
	}
	
	/**
	 * @return the inceptionDelimiters
	 */
	public ArrayList<String> getInceptionDelimiters()
	{
		// This returns the stored list itself, so changes made by the caller alter this model.
		return inceptionDelimiters;
	}

	/**
	 * @param inceptionDelimiters the inceptionDelimiters to set
	 */
	public void setInceptionDelimiters(ArrayList<String> inceptionDelimiters)
	{
		// The given list is stored as is and is not copied.
		this.inceptionDelimiters = inceptionDelimiters;
	}
}

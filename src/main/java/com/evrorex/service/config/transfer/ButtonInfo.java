package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Button settings held as plain properties. The String fields start as null, unlike AuthAction.
 * Only items starts with a value, an empty list.
 */
public class ButtonInfo implements Serializable
{
	private static final long serialVersionUID = -1265023701959055229L;

	/**
	 * These names are not used by the fields in this class. location is a free String and is not
	 * checked against them.
	 */
	public enum ButtonLocation
	{
		detailNavBar , detailToolBar , listToolBar , listNavBar ,   search
	}
	
	private String style;
	private String location;
	private String align;
	private String action;
	private String normalImageName;
	private String normalImageColor;
	private String highlightedImageColor;
	private String toggledImageName;
	private String toggledImageColor ;
	/**
	 * Kept as an unparsed String. Nothing in this class gives its format.
	 */
	private String devices ;
	private String promptTitle;
	private String title;
	/**
	 * Order of the button in the audio player's button set.
	 */
	private int position;
	private List<ActionItemInfo> items = new ArrayList<ActionItemInfo>();

	
	
	public String getDevices() {
		return devices;
	}

	public void setDevices(String devices) {
		this.devices = devices;
	}

	public String getPromptTitle() {
		return promptTitle;
	}

	public void setPromptTitle(String promptTitle) {
		this.promptTitle = promptTitle;
	}

	public List<ActionItemInfo> getItems() {
		// Returns the list itself, so callers can change the button's items in place.
		return items;
	}

	public void setItems(List<ActionItemInfo> items) {
		this.items = items;
	}

	public String getToggledImageColor() {
		return toggledImageColor;
	}

	public void setToggledImageColor(String toggledImageColor) {
		this.toggledImageColor = toggledImageColor;
	}

	/**
	 * Gets the value of the style property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * Sets the value of the style property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setStyle(String value) {
		this.style = value;
	}

	/**
	 * Gets the value of the location property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Sets the value of the location property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setLocation(String value) {
		this.location = value;
	}

	/**
	 * Gets the value of the align property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getAlign() {
		return align;
	}

	/**
	 * Sets the value of the align property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setAlign(String value) {
		this.align = value;
	}

	/**
	 * Gets the value of the action property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Sets the value of the action property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setAction(String value) {
		this.action = value;
	}

	/**
	 * Gets the value of the normalImageName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getNormalImageName() {
		return normalImageName;
	}

	/**
	 * Sets the value of the normalImageName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setNormalImageName(String value) {
		this.normalImageName = value;
	}

	/**
	 * Gets the value of the normalImageColor property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getNormalImageColor() {
		return normalImageColor;
	}

	/**
	 * Sets the value of the normalImageColor property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setNormalImageColor(String value) {
		this.normalImageColor = value;
	}

	public String getHighlightedImageColor() {
		return highlightedImageColor;
	}

	public void setHighlightedImageColor(String highlightedImageColor) {
		this.highlightedImageColor = highlightedImageColor;
	}

	/**
	 * Gets the value of the toggledImageName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getToggledImageName() {
		return toggledImageName;
	}

	/**
	 * Sets the value of the toggledImageName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setToggledImageName(String value) {
		this.toggledImageName = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}


	
}

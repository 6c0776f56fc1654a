package com.evrorex.service.config.transfer;

import com.evrorex.service.config.transfer.enums.SLComponentType;
import com.evrorex.service.config.transfer.enums.SLVerticalTextAlignment;

import java.io.Serializable;

/**
 * Serializable layout and style settings for one template component. Every field uses a boxed
 * type, so null means "not set" and is distinct from 0 or false. Code that unboxes these values
 * must handle null first.
 */
public class SLTemplateComponentModel implements Serializable
{
	/**
	 * Changing this number makes previously serialized instances unreadable with Java
	 * serialization.
	 */
	private static final long serialVersionUID = 7356920345714999988L;
	
	@SuppressWarnings("unused")
	SLComponentType componentType;
	@SuppressWarnings("unused")
	String dataField;
	@SuppressWarnings("unused")
	String actionField;
	/**
	 * The frame is given as X, Y, width and height, each as a nullable Double. There is no check
	 * that the width or height is positive.
	 */
	@SuppressWarnings("unused")
	Double frameX;
	@SuppressWarnings("unused")
	Double frameY;
	@SuppressWarnings("unused")
	Double frameW;
	@SuppressWarnings("unused")
	Double frameH;
	/**
	 * Jackson derives the property name "isFlexibleH" from getIsFlexibleH, so renaming the getter
	 * changes the JSON key.
	 */
	@SuppressWarnings("unused")
	Boolean isFlexibleH;
	@SuppressWarnings("unused")
	Boolean isFlexibleW;
	@SuppressWarnings("unused")
	Double cornerRadius;
	/**
	 * Horizontal alignment is stored as free text, while vertical alignment uses the
	 * SLVerticalTextAlignment enum. An unknown horizontal value passes through unchecked.
	 */
	@SuppressWarnings("unused")
	String textAlignX;
	@SuppressWarnings("unused")
	SLVerticalTextAlignment textAlignY;
	@SuppressWarnings("unused")
	String borderColor;
	@SuppressWarnings("unused")
	Double borderWidth;
	@SuppressWarnings("unused")
	String backgroundColor;
	@SuppressWarnings("unused")
	String backgroundImage;
	@SuppressWarnings("unused")
	String selectedBackgroundImage;
	@SuppressWarnings("unused")
	String fontName;
	/**
	 * The font size is kept as a String rather than a number. Any parsing is left to the caller.
	 */
	@SuppressWarnings("unused")
	String fontSize;
	@SuppressWarnings("unused")
	String fontColor;
	@SuppressWarnings("unused")
	String selectedFontColor;
	/**
	 * The alpha is a String that is kept separately from backgroundColor. Both must be read
	 * together to get the final background.
	 */
	@SuppressWarnings("unused")
	String backgroundColorAlpha;
	
	/**
	 * @return the componentType
	 */
	public SLComponentType getComponentType() {
		return componentType;
	}
	/**
	 * @param componentType the componentType to set
	 */
	public void setComponentType(SLComponentType componentType) {
		this.componentType = componentType;
	}
	/**
	 * @return the dataField
	 */
	public String getDataField() {
		return dataField;
	}
	/**
	 * @param dataField the dataField to set
	 */
	public void setDataField(String dataField) {
		this.dataField = dataField;
	}
	/**
	 * @return the actionField
	 */
	public String getActionField() {
		return actionField;
	}
	/**
	 * @param actionField the actionField to set
	 */
	public void setActionField(String actionField) {
		this.actionField = actionField;
	}
	/**
	 * @return the frameX
	 */
	public Double getFrameX() {
		return frameX;
	}
	/**
	 * @param frameX the frameX to set
	 */
	public void setFrameX(Double frameX) {
		this.frameX = frameX;
	}
	/**
	 * @return the frameY
	 */
	public Double getFrameY() {
		return frameY;
	}
	/**
	 * @param frameY the frameY to set
	 */
	public void setFrameY(Double frameY) {
		this.frameY = frameY;
	}
	/**
	 * @return the frameW
	 */
	public Double getFrameW() {
		return frameW;
	}
	/**
	 * @param frameW the frameW to set
	 */
	public void setFrameW(Double frameW) {
		this.frameW = frameW;
	}
	/**
	 * @return the frameH
	 */
	public Double getFrameH() {
		return frameH;
	}
	/**
	 * @param frameH the frameH to set
	 */
	public void setFrameH(Double frameH) {
		this.frameH = frameH;
	}
	/**
	 * @return the isFlexibleH
	 */
	public Boolean getIsFlexibleH() {
		return isFlexibleH;
	}
	/**
	 * @param isFlexibleH the isFlexibleH to set
	 */
	public void setIsFlexibleH(Boolean isFlexibleH) {
		this.isFlexibleH = isFlexibleH;
	}
	/**
	 * @return the isFlexibleW
	 */
	public Boolean getIsFlexibleW() {
		return isFlexibleW;
	}
	/**
	 * @param isFlexibleW the isFlexibleW to set
	 */
	public void setIsFlexibleW(Boolean isFlexibleW) {
		this.isFlexibleW = isFlexibleW;
	}
	/**
	 * @return the cornerRadius
	 */
	public Double getCornerRadius() {
		return cornerRadius;
	}
	/**
	 * @param cornerRadius the cornerRadius to set
	 */
	public void setCornerRadius(Double cornerRadius) {
		this.cornerRadius = cornerRadius;
	}
	/**
	 * @return the textAlignX
	 */
	public String getTextAlignX() {
		return textAlignX;
	}
	/**
	 * @param textAlignX the textAlignX to set
	 */
	public void setTextAlignX(String textAlignX) {
		this.textAlignX = textAlignX;
	}
	/**
	 * @return the textAlignY
	 */
	public SLVerticalTextAlignment getTextAlignY() {
		return textAlignY;
	}
	/**
	 * @param textAlignY the textAlignY to set
	 */
	public void setTextAlignY(SLVerticalTextAlignment textAlignY) {
		this.textAlignY = textAlignY;
	}
	/**
	 * @return the borderColor
	 */
	public String getBorderColor() {
		return borderColor;
	}
	/**
	 * @param borderColor the borderColor to set
	 */
	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}
	/**
	 * @return the borderWidth
	 */
	public Double getBorderWidth() {
		return borderWidth;
	}
	/**
	 * @param borderWidth the borderWidth to set
	 */
	public void setBorderWidth(Double borderWidth) {
		this.borderWidth = borderWidth;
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
	 * @return the selectedBackgroundImage
	 */
	public String getSelectedBackgroundImage() {
		return selectedBackgroundImage;
	}
	/**
	 * @param selectedBackgroundImage the selectedBackgroundImage to set
	 */
	public void setSelectedBackgroundImage(String selectedBackgroundImage) {
		this.selectedBackgroundImage = selectedBackgroundImage;
	}
	/**
	 * @return the fontName
	 */
	public String getFontName() {
		return fontName;
	}
	/**
	 * @param fontName the fontName to set
	 */
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	/**
	 * @return the fontSize
	 */
	public String getFontSize() {
		return fontSize;
	}
	/**
	 * @param fontSize the fontSize to set
	 */
	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}
	/**
	 * @return the fontColor
	 */
	public String getFontColor() {
		return fontColor;
	}
	/**
	 * @param fontColor the fontColor to set
	 */
	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}
	/**
	 * @return the selectedFontColor
	 */
	public String getSelectedFontColor() {
		return selectedFontColor;
	}
	/**
	 * @param selectedFontColor the selectedFontColor to set
	 */
	public void setSelectedFontColor(String selectedFontColor) {
		this.selectedFontColor = selectedFontColor;
	}
	/**
	 * @return the backgroundColorAlpha
	 */
	public String getBackgroundColorAlpha() {
		return backgroundColorAlpha;
	}
	/**
	 * @param backgroundColorAlpha the backgroundColorAlpha to set
	 */
	public void setBackgroundColorAlpha(String backgroundColorAlpha) {
		this.backgroundColorAlpha = backgroundColorAlpha;
	}
}

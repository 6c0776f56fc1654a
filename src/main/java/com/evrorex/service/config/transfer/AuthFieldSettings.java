/*
 * Maps one form field of the sign-in config, with a default for every field.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * One field of a sign-in form: the parameter name it is sent under (formName), its label, its
 * type ("text", "password", "email" or "hidden"), a preset value and whether the typed value is
 * remembered for the next time the form is shown.
 */
public class AuthFieldSettings implements Serializable {
	private static final long serialVersionUID = 3046113624826377017L;
	/**
	 * All strings default to empty and type to "text", so an entry that names only formName still
	 * has a type, an empty label and an empty preset value; no field starts null.
	 */
	private String formName = "";
	private String title = "";
	private String type = "text";
	private String value = "";
	/**
	 * False unless the config turns it on.
	 */
	private boolean remember = false;

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isRemember() {
		return remember;
	}

	public void setRemember(boolean remember) {
		this.remember = remember;
	}
}

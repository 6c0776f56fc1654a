/*
 * Serializable holder for an auth provider's image, name, provider id, type and settings map, read
 * and written through plain getters and setters without checks.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;

public class AuthProviderModel implements Serializable  {

    /**
     * Each string field stays null until its setter is called.
     */
    private String image = null;
    private String name = null;
    private String providerId = null;
    /**
     * Starts as an empty map, so getSettings returns a usable map until setSettings replaces it.
     */
    private CompactMap<String, Object> settings = new CompactMap<>();
    private String type = null;

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getProviderId() {
        return providerId;
    }

    /**
     * Returns the stored map itself, so changes made through it change this model's settings.
     */
    public CompactMap<String, Object> getSettings() {
        return settings;
    }

    public String getType() {
        return type;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String s) {
        this.name = s;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setSettings(CompactMap<String, Object> settings) {
        this.settings = settings;
    }

    public void setType(String type) {
        this.type = type;
    }
}

/*
 * Holds one map feed's payload as Jackson reads it: a list of Hex records and an owner-to-colour
 * map. TileMapView reads it through MapManager. It places each Hex by its axial q and r, fills it
 * with the colour that its owner key finds in the owners map, and draws facility and resource
 * marks from the two ints.
 */
package com.evrorex.mapv2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one hex map as the map feed sends it: its hexes and the colour of each owner.
 * A hex sits at axial coordinates (q, r); facility is 0 for none or 1, resource 0 for none or 2 to
 * 4 (the layers the map toolbar toggles).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MappingData {

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Hex {
		/**
		 * Ints missing from the JSON stay 0, which reads as no facility and no resource; q = r = 0
		 * is drawn at map pixel (0, 0).
		 */
		private int q;
		private int r;
		private String name;
		/**
		 * This is the key into the owners map; null means unowned, and the hex then gets no
		 * territory fill.
		 */
		private String owner;
		private int facility;
		private int resource;

		public int getQ() {
			return q;
		}

		public void setQ(int q) {
			this.q = q;
		}

		public int getR() {
			return r;
		}

		public void setR(int r) {
			this.r = r;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getOwner() {
			return owner;
		}

		public void setOwner(String owner) {
			this.owner = owner;
		}

		public int getFacility() {
			return facility;
		}

		public void setFacility(int facility) {
			this.facility = facility;
		}

		public int getResource() {
			return resource;
		}

		public void setResource(int resource) {
			this.resource = resource;
		}
	}

	/**
	 * Both start empty, so a feed that leaves out either key still gives non-null collections; a
	 * JSON null passed through the setters can still make them null, which TileMapView checks for.
	 */
	private List<Hex> hexes = new ArrayList<Hex>();
	private Map<String, String> owners = new HashMap<String, String>();

	public List<Hex> getHexes() {
		return hexes;
	}

	public void setHexes(List<Hex> hexes) {
		this.hexes = hexes;
	}

	/**
	 * Owner id to colour text ("#RRGGBB").
	 */
	public Map<String, String> getOwners() {
		return owners;
	}

	public void setOwners(Map<String, String> owners) {
		this.owners = owners;
	}
}

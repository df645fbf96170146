package com.dordador.games.butterfly.data;

/**
 * One species of the handbook (a row of the butterfly tables).
 */
public class BtfBean {
	public String no;
	public String family;
	public String latin_name;
	public String name;
	public String area;

	public String getName() {
		return name;
	}

	public String getFamily() {
		return family;
	}

	public String getLatin_name() {
		return latin_name;
	}
}

/*
 * Keeps a run's section and program names with a map of named string variables; the branch and
 * user getters only look up the fsBranch and fsUser keys in that map.
 */
package com.fs.bean.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The session of a run: its section, its program and its variables (fsUser, fsBranch,
 * fsSystemDate).
 */
public class GlobalBean {

	private String fsSection;
	private String fsProg;
	/**
	 * A repeated setFsVar replaces the earlier value for that name; an unset name reads as null,
	 * and toString lists the variables in HashMap order.
	 */
	private final Map<String, String> fsVars = new HashMap<String, String>();

	public GlobalBean() {
	}

	public String getFsBranch() {
		return fsVars.get("fsBranch");
	}

	public String getFsUser() {
		return fsVars.get("fsUser");
	}

	public void setFsProg(String fsProg) {
		this.fsProg = fsProg;
	}

	public void setFsSection(String fsSection) {
		this.fsSection = fsSection;
	}

	public void setFsVar(String name, String value) {
		fsVars.put(name, value);
	}

	@Override
	public String toString() {
		return "GlobalBean{section=" + fsSection + ",prog=" + fsProg + "," + fsVars + "}";
	}
}

package com.fs.dev.version;

import com.fs.interfaces.VersionDefinitionInterface;

/**
 * Change log and revision of the posting framework; a module extends it and appends its own.
 */
public class VersionAdapter implements VersionDefinitionInterface {

	@Override
	public String fetchDefinition() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(VersionAdapter.class).append("\n");
		buffer.append("FS-20131213-170000 : Initialize posting framework version.\n");
		return buffer.toString();
	}

	@Override
	public String fetchVersion() {
		return VersionAdapter.class + "=$Revision$\n";
	}
}

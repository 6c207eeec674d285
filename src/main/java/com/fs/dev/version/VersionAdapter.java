package com.fs.dev.version;

import com.fs.interfaces.VersionDefinitionInterface;

/**
 * Class line and revision of the posting framework; a module extends it and appends its own log.
 */
public class VersionAdapter implements VersionDefinitionInterface {

	@Override
	public String fetchDefinition() {
		// Prints as "class " plus the full class name and a newline. Subclasses append their own
		// lines after this one.
		return VersionAdapter.class + "\n";
	}

	@Override
	public String fetchVersion() {
		return VersionAdapter.class + "=$Revision$\n";
	}
}

// Stand-in for the Jackson-1-era Afterburner module (bytecode-generated accessors; not served).
// It adds nothing: the mapper reads and writes the same data through its own reflection.
package com.fasterxml.jackson.module.afterburner;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.Module;

public class AfterburnerModule extends Module {
	@Override
	public String getModuleName() {
		return "AfterburnerModule";
	}

	@Override
	public Version version() {
		return Version.unknownVersion();
	}

	/**
	 * The real module registers modifiers here that swap in generated accessors.
	 */
	@Override
	public void setupModule(SetupContext context) {
	}
}

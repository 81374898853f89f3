/*
 * Exposes one permission name string as a constant for code to reference.
 */
package com.vellalia.daybrook;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE="com.vellalia.daybrook.permission.C2D_MESSAGE";
	}
}

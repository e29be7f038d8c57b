package crittercism.android;

/**
 * The service's call paths, relative to the base address that Crittercism.init reads.
 */
public final class f {

	public static final class d {
		/** The feedback list call. */
		public static final String d = "/feedback/list";
		/** The exception report. */
		public static final String e = "/exception/report";
	}
}

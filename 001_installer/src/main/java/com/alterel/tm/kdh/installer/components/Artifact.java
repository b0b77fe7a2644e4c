package com.alterel.tm.kdh.installer.components;

/**
 * An artifact of a component: its id and version.
 */
public class Artifact {

	private final String id;
	private final Version version;

	public Artifact(String id, Version version) {
		this.id = id;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	/**
	 * Version "major.minor.micro".
	 */
	public static class Version {

		private final int major;
		private final int minor;
		private final int micro;

		public Version(int major, int minor, int micro) {
			this.major = major;
			this.minor = minor;
			this.micro = micro;
		}

		/**
		 * Parses "x.y.z"; missing parts are 0, text after a number part (e.g. "-SNAPSHOT") is
		 * ignored.
		 */
		public Version(String version) {
			int[] parts = new int[3];
			String[] s = version.trim().split("\\.");
			for (int i = 0; i < parts.length && i < s.length; i++) {
				String digits = s[i].replaceAll("^(\\d+).*$", "$1");
				parts[i] = Integer.parseInt(digits);
			}
			this.major = parts[0];
			this.minor = parts[1];
			this.micro = parts[2];
		}

		@Override
		public String toString() {
			return major + "." + minor + "." + micro;
		}
	}
}

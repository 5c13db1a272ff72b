package unnamed;

/**
 * Client version shown on the logon screen, and the account's role list shown in form "sr".
 */
public final class Version {

	public static final String versionName = "v1.0.";
	public static final int versionCode = 0;
	/**
	 * Per role: [0..2] texts s0..s2, [3] [5] [4] joined into s3, [6] style codes, [7] record store name.
	 */
	public static String[][] roleTable;
	public static byte[] roleIds;
}

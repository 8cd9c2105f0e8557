package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Settings and user texts shared by the whole program. The server addresses, the CMWAP gateway,
 * the SMS number and the signing key come from MIDlet properties (readSettings); the user texts
 * are saved in the RMS store "user" and the traffic counters in "dataFlow".
 */
public class AppConfig {

	// Request slots: 0 news, 1 pictures, 2 music, 5 user (while "" the request uses loginUrl).
	public static String[] serverUrls = new String[] {"", "", "", "", "", ""};
	public static String loginUrl = "";
	// URL prefixes: [0][0] news image, [1][0] picture, [2][1] and [2][2] song files, [4][0] cover.
	public static String[][] requestParams = new String[][] {
			{"", "", ""}, {"", "", ""}, {"", "", ""}, {"", "", ""}, {"", "", ""}};
	public static String gatewayUrl = "http://10.0.0.172:80";
	// Service number of the registration SMS.
	public static String phoneNumber = "";
	// Key signed with the server KID in a personal info save request.
	public static String modifyKey = "KXT2009modify";
	public static String defaultUserId = "";

	// Device id; a new one is made while it is not 21 characters long.
	public static String deviceId = "";
	// Texts from the login reply: server KID, phone number, user id, token; " " means none.
	public static String kid = " ";
	public static String userPhone = " ";
	public static String userId = " ";
	public static String token = " ";
	// "" until the first start has been set up, then "1".
	public static String loginCount = "";

	// Traffic bytes: today, this month, and since the counters were last saved.
	public static long todayBytes = 0L;
	public static long monthBytes = 0L;
	public static long unsavedBytes = 0L;

	/**
	 * Each property that is set replaces its default: Server-Url-<slot>, Login-Url,
	 * Request-Param-<row>-<column>, Cmwap-Gateway, Sms-Number and Modify-Key.
	 */
	public static void readSettings(MIDlet midlet) {
		for (int i = 0; i < serverUrls.length; i++) {
			serverUrls[i] = readSetting(midlet, "Server-Url-" + i, serverUrls[i]);
		}
		for (int i = 0; i < requestParams.length; i++) {
			for (int j = 0; j < requestParams[i].length; j++) {
				requestParams[i][j] = readSetting(midlet, "Request-Param-" + i + "-" + j, requestParams[i][j]);
			}
		}
		loginUrl = readSetting(midlet, "Login-Url", loginUrl);
		gatewayUrl = readSetting(midlet, "Cmwap-Gateway", gatewayUrl);
		phoneNumber = readSetting(midlet, "Sms-Number", phoneNumber);
		modifyKey = readSetting(midlet, "Modify-Key", modifyKey);
	}

	private static String readSetting(MIDlet midlet, String name, String value) {
		String setting = midlet.getAppProperty(name);
		return setting == null ? value : setting.trim();
	}
}

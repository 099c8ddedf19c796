package unnamed;

public class EgInstallInfo {

	/**
	 * The system property eg.install.dir, else the working directory.
	 */
	public static String getInstallDir(){
		// Read on each call, but egMgrConfigDir keeps the value it saw when its class loaded.
		return System.getProperty("eg.install.dir",System.getProperty("user.dir"));
	}
}

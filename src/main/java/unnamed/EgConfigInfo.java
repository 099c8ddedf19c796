/*
 * Builds the manager config path from the install directory and appends timestamped messages to a
 * component's error log.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class EgConfigInfo {

	/**
	 * Set once at class load, so a later eg.install.dir change does not move it.
	 */
	public static String egMgrConfigDir = EgInstallInfo.getInstallDir()+File.separator+"manager"+File.separator+"config"+File.separator;
	private String component;

	public EgConfigInfo(String component){
		this.component = component;
	}

	/**
	 * Appends one line with the time, the class name and the message to
	 * <install dir>/<component>/logs/error_log.
	 */
	public void logToErrorFile(String classname,String msg){
		File logDir = new File(EgInstallInfo.getInstallDir()+File.separator+component+File.separator+"logs");
		// Creates the logs directory on first use; write failures are printed, not thrown.
		logDir.mkdirs();
		try(PrintWriter out = new PrintWriter(new FileWriter(new File(logDir,"error_log"),true))){
			out.println(new Date()+" "+classname+": "+msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

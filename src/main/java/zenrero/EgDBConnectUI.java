package zenrero;

import java.sql.Connection;
import java.sql.DriverManager;

import unnamed.EgConfigInfo;
import unnamed.IniFile;

/**
 * Holds one database connection, with the Url, User and Password of the [DATABASE] section of
 * eg_db.ini.
 */
public class EgDBConnectUI {

	private String url;
	private String user;
	private String password;
	private Connection con;

	public EgDBConnectUI(){
		// The file is read once, so later edits need a new instance.
		IniFile dbFilePtr = new IniFile(EgConfigInfo.egMgrConfigDir + "eg_db.ini");
		url = dbFilePtr.getValue("DATABASE","Url");
		user = dbFilePtr.getValue("DATABASE","User");
		password = dbFilePtr.getValue("DATABASE","Password");
	}

	/**
	 * Opens the connection, with auto-commit off, when there is none; null when it cannot connect.
	 */
	public Connection getConnection(){
		if(con == null){
			try{
				con = DriverManager.getConnection(url,user,password);
				// Auto-commit is off, so callers must commit their own work.
				con.setAutoCommit(false);
			}catch(Exception e){
				// Drops a connection that opened but could not be set up, so null is returned and
				// the next call retries.
				changeConn();
				e.printStackTrace();
			}
		}
		return con;
	}

	/**
	 * Keeps the connection for the next getConnection.
	 */
	public void releaseConnection(){
	}

	/**
	 * Closes the connection so that the next getConnection opens a fresh one.
	 */
	public void changeConn(){
		try{
			if(con != null)
				con.close();
		}catch(Exception e){

		}
		// Cleared even when close fails, so the next getConnection always opens a new connection.
		con = null;
	}
}

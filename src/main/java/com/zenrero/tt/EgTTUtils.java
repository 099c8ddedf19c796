/*
 * Loads one ticket system's settings from eg_tt.ini, tracks alarms between polling cycles and
 * keeps alarm-id to ticket-id pairs in a database table. egInit must run first: it builds the ini
 * reader, config and collections, then loads the field mapping, system properties, status mapping
 * and EG_<system>_PROPS sections, and returns false as soon as one is missing or incomplete. Each
 * cycle, a caller stores the current alarms with egSetAllCurrAlarms, picks new or modified alarms
 * of a priority, and queues ticket ids with egUpdateIdMappings. It then writes them with
 * egSaveIdMapps and calls egTerminate, so this cycle's alarms become the baseline for the next.
 */
package com.zenrero.tt;

import zenrero.EgDBConnectUI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.EgConfigInfo;
import unnamed.EgInstallInfo;
import unnamed.EgServicesInfo;
import unnamed.IniFile;

public class EgTTUtils {

	public EgConfigInfo confInfo; 
	/**
	 * Each element is one alarm row read through the *_INDEX positions; the alarm id, priority and
	 * description cells are cast to String when compared.
	 */
	public ArrayList [] allCurrAlarms;
	/**
	 * Set only by egTerminate; while it is null every current alarm of a priority counts as new
	 * and none as modified.
	 */
	public ArrayList [] allPrevAlarms;
	
	//from eg_tt.ini
	public ArrayList confPropNames;
	public ArrayList confPropValues;
	/**
	 * Rows of {eG status, system status}; egSetStatusMapping requires New, Invalid, Fixed and
	 * Closed among the keys.
	 */
	public String statusMapping[][];
	public String egSystemNameProps[][];//system specific properties
	/**
	 * Tokens of the comma-separated Alarm_pref value; an empty array when the key is absent.
	 */
	public String alarm_pref[];
	/**
	 * Keeps its earlier value (false at first) when Delete_invalid_alarm is neither Yes nor No.
	 */
	public boolean deleteInvalidAlarm;
	
	/**
	 * Column 0 of an alarm row holds the alarm id, just as both field-name lists begin with Alarm
	 * Id.
	 */
	public int ALARM_ID_INDEX = 0;
	public int SUBMITTED_BY_INDEX = 1;
	public int COMPONENT_NAME_INDEX = 2;
	public int COMPONENT_TYPE_INDEX = 3;
	public int SHORT_DESC_INDEX = 4;
	public int PRIORITY_INDEX = 5;
	public int DESC_INDEX =6;

	/**
	 * Alarm id to ticket id as loaded from the table by reloadIdMappings; saveIdMappings holds
	 * pairs queued by egUpdateIdMappings until egSaveIdMapps inserts them.
	 */
	public Properties idMappings;
	private Properties saveIdMappings;
	private String installDir;
	private String systemName;
	private String s_dbTableName;
	private String os;
	private String ent = "EgTTIntegration";
	private EgServicesInfo servInfo;
	private IniFile egTTFilePtr;
	private EgDBConnectUI dbconnect;
	public boolean isConnected;
	private ArrayList propNames;
	private ArrayList propValues;
	/**
	 * Static, so only the first egInit in the JVM empties the mapping table; later inits on any
	 * instance keep its rows.
	 */
	private static int i_cleanCount=0;
	private ArrayList egFieldNames;
	private ArrayList ttFieldNames;
	
	/**
	 * Order matters: egSetVariables creates what the loaders fill, and egSetEgSystemNameProps sets
	 * the table name that cleanMappingTable and reloadIdMappings use.
	 */
	public boolean egInit(String sysName){
		
		systemName = sysName;
		egSetVariables();
		if(!egSetFieldMapping())
			return false;
		if(! egSetSystemProperties())
			return false;
		if(! egSetStatusMapping())
			return false;
		if(! egSetEgSystemNameProps())
			return false;
		if(i_cleanCount == 0){
			cleanMappingTable();
			i_cleanCount++;
		}
			
		reloadIdMappings();
		// The configuration properties are only published once every section has loaded.
		confPropNames = propNames;
		confPropValues = propValues;
		return true;

	}

	/**
	 * Deletes every row of the mapping table; on an error it closes the statement and returns the
	 * connection through the exception path.
	 */
	private void cleanMappingTable(){
		Connection con = null;
		Statement stmt = null;
		try{
			con = dbconnect.getConnection();
			if(con == null){
				confInfo.logToErrorFile(ent,"cleanMappingTable:Failed to connect to the database");
				return;
			}
			stmt = con.createStatement();
			stmt.executeUpdate("DELETE FROM "+s_dbTableName);
			if(stmt != null){
				stmt.close();
				stmt = null;
			}
			egReleaseConnection(con,false);
		}catch(Exception e){
			if(stmt != null){
				try{
					stmt.close();
				}catch(Exception ex){

				}
				stmt = null;

			}
			egReleaseConnection(con,true);
			e.printStackTrace();
		}
	}

	/**
	 * Stores the caller's array itself; the new and modified alarm selections all read from it.
	 */
	public void egSetAllCurrAlarms(ArrayList allAlarms[]){
		allCurrAlarms = allAlarms;
	}

	/**
	 * A second egInit replaces every collection here, so pairs queued but not yet saved are
	 * dropped.
	 */
	private void egSetVariables(){
		saveIdMappings = new Properties();
		idMappings = new Properties();
		propNames = new ArrayList();
		propValues = new ArrayList();
		egFieldNames = new ArrayList();
		ttFieldNames = new ArrayList();
		installDir = EgInstallInfo.getInstallDir();
		//get the manager's configuration values
		confInfo = new EgConfigInfo("manager");
		//get the manager's os
		servInfo = new EgServicesInfo("manager");
		os = servInfo.getManagerOs();

		dbconnect = new EgDBConnectUI();
		String egTTFileName = EgConfigInfo.egMgrConfigDir + "eg_tt.ini";
		egTTFilePtr = new IniFile(egTTFileName);
	}

	/**
	 * Only queues the pair; a second call with the same egId replaces the earlier ticket id before
	 * saving.
	 */
	public void egUpdateIdMappings(String egId,String ttId){
		if(egId == null || ttId == null ){
			confInfo.logToErrorFile(ent ,"UpdateIdMappings : Got empty Ids");
			return;
		}
		saveIdMappings.put(egId,ttId);
	}

	/**
	 * Each key in EG_<system>_FIELD_MAPPING is an eG field and its value the ticket-system field;
	 * both lists start with Alarm Id, so position i in one matches position i in the other.
	 */
	private boolean egSetFieldMapping(){
		String section = "EG_"+systemName+"_FIELD_MAPPING";
		String egFieldNamesArray[] = egTTFilePtr.getVariables(section);
		// A null section fails without a log entry, unlike an empty one.
		if(egFieldNamesArray == null)
			return false;

		if(egFieldNamesArray.length < 1 ){
			confInfo.logToErrorFile(ent,"No Field Mappings Defined");
			return false;
		}
		boolean b_sby = false;
		boolean b_desc = false;
		boolean b_shortdesc = false;
		egFieldNames.add("Alarm Id");
		ttFieldNames.add("Alarm Id");
		for(int i=0;i<egFieldNamesArray.length;i++){
			if(egFieldNamesArray[i].equalsIgnoreCase("Submitted By"))
				b_sby = true;
			if(egFieldNamesArray[i].equalsIgnoreCase("Short Description"))
				b_shortdesc = true;
			if(egFieldNamesArray[i].equalsIgnoreCase("Description"))
				b_desc = true;
			egFieldNames.add(egFieldNamesArray[i]);
			ttFieldNames.add(egTTFilePtr.getValue(section,egFieldNamesArray[i]));
			
		}
		// Submitted By, Short Description and Description must all be keys, matched
		// case-insensitively; the lists stay filled even when this fails.
		if(!b_sby ||!b_desc||!b_shortdesc){
			confInfo.logToErrorFile(ent,"Field Mapping is not Defined for either Submitted By or Short Description or Description");
			return false;
		}else
		    return true;

	}
	
	/**
	 * Reads <system>_SYS_PROPS (no EG_ prefix) into the parallel propNames and propValues lists.
	 */
	private boolean egSetSystemProperties(){

		String sysProps[];
		String section = systemName+"_SYS_PROPS";
		sysProps = egTTFilePtr.getVariables(section);
		if(sysProps == null)
			return false;

		if(sysProps.length < 1){
			confInfo.logToErrorFile(ent,"No "+systemName+"System Properties Defined");
			return false;
		}

		boolean b_passwd = false;
		for(int i=0;i<sysProps.length;i++){
			if(sysProps[i].equalsIgnoreCase("Password"))
				b_passwd = true;

			propNames.add(sysProps[i]);
			propValues.add(egTTFilePtr.getValue(section,sysProps[i]));
		}

		// Appends Password with an empty value so a password entry is present even when the
		// section has none.
		if(!b_passwd){
			//no password defined
			propNames.add("Password");
			propValues.add("");
		}

		return true;
	}
			
	private boolean egSetStatusMapping(){

		String statusMappingArray[];
		String section = "EG_"+systemName+"_STATUS_MAPPING";

		statusMappingArray = egTTFilePtr.getVariables(section);
		if(statusMappingArray == null)
			return false;

		if( statusMappingArray.length < 1 ){
			confInfo.logToErrorFile(ent,"No EG_"+systemName+"_STATUS_MAPPING section Defined");
			return false;
		}

		boolean b_new = false;
		boolean b_invalid = false;
		boolean b_closed = false;
		boolean b_fixed = false;
		// One row per key, in the order getVariables returns them.
		statusMapping = new String[statusMappingArray.length][2];

		for(int i=0 ;i< statusMappingArray.length; i++){
			if(statusMappingArray[i].equalsIgnoreCase("New"))
				b_new = true;
			if(statusMappingArray[i].equalsIgnoreCase("Invalid"))
				b_invalid = true;
			if(statusMappingArray[i].equalsIgnoreCase("Fixed"))
				b_fixed = true;
			if(statusMappingArray[i].equalsIgnoreCase("Closed"))
				b_closed = true;

			statusMapping[i][0] = statusMappingArray[i];
			statusMapping[i][1] = egTTFilePtr.getValue(section,statusMappingArray[i]) ;

		}

		if(!b_new || !b_invalid || !b_closed || !b_fixed){
			confInfo.logToErrorFile(ent,"Status Mapping is not Defined for either New or Invalid or Fixed or Closed status");
			return false;
		}else
			return true;
	}

	private boolean egSetEgSystemNameProps(){

		String sysProps[];
		String section = "EG_"+systemName+"_PROPS";
		String value;

		sysProps = egTTFilePtr.getVariables(section);
		if(sysProps == null)
			return false;

		if(sysProps.length < 1){
			confInfo.logToErrorFile(ent,"No EG_"+systemName+"_PROPS section defined");
			return false;
		}
	
		value = egTTFilePtr.getValue(section,"Alarm_pref");
		// A missing value is treated as empty, giving no tokens; "1,2" yields {"1","2"}, while "1,
		// 2" keeps the space in " 2".
		StringTokenizer st = new StringTokenizer(value == null ? "" : value,",");		
		int count = st.countTokens();
		alarm_pref = new String[count];
		for(int i =0;i< count;i++){
			alarm_pref[i]= st.nextToken();
		}

		value = egTTFilePtr.getValue(section,"Delete_invalid_alarm");
		if("Yes".equalsIgnoreCase(value))
			deleteInvalidAlarm = true;
		else if("No".equalsIgnoreCase(value))
			deleteInvalidAlarm = false;

		value = egTTFilePtr.getValue(section,"DB_table_name");
		// An empty or missing table name fails init, since every SQL statement here is built from
		// it.
		if(value == null || value.equals("")){
			confInfo.logToErrorFile(ent,"No database table name defined");
			return false;
		}else
			s_dbTableName = value;

		return true;
	}

	/**
	 * Looks only in idMappings, so a pair queued by egUpdateIdMappings is not found until it is
	 * saved and reloaded.
	 */
	public String egGetTroubleTicketId(String alarm_id){
		if(alarm_id != null)
			return idMappings.getProperty(alarm_id);
		else
			return null;
	}

	/**
	 * Returns the system status of the first case-insensitive key match; null when nothing matches
	 * or before the mapping is loaded.
	 */
	public String egGetSystemStatusValue(String egValue){

		if(statusMapping != null){
			for(int i=0 ;i< statusMapping.length; i++){
				if(statusMapping[i][0].equalsIgnoreCase(egValue))
					return statusMapping[i][1];
			}
			return null;
		}else
			return null;		
	}
	/**
	 * Returns the live list, so changes made by a caller show up here too.
	 */
	public ArrayList egGetEgFieldNames(){
		return egFieldNames;
	}

	public ArrayList egGetTTFieldNames(){
		return ttFieldNames;
	}

	//used to select only alarms of specified priority
	private ArrayList[] egGetAllAlarms(String priority,ArrayList temp_alarms[]){
		if(temp_alarms == null || temp_alarms.length < 1)
			return null;
		ArrayList [] temp = null;
		Vector<ArrayList> v = new Vector<ArrayList>();

		try{
			for(int i =0;i<temp_alarms.length ;i++){
				if( ((String)temp_alarms[i].get(PRIORITY_INDEX)).equalsIgnoreCase(priority) )
					v.add(temp_alarms[i]);
			}

			if(v.size() > 0){
				temp = new ArrayList[v.size()];
				v.copyInto(temp);
			}
			if(v != null)
				v = null;

			return temp;
		}catch(Exception e){
			if(v != null)
				v = null;
			e.printStackTrace();
			return null;
		}
				
	}
	
	/**
	 * Example: current alarms 1, 2 and 3 at priority High and previous alarms 2 and 4 give rows 1
	 * and 3; if none remain the result is null.
	 */
	public ArrayList[] egGetAllNewAlarms(String priority){
		//first get the required priority from all alarms
		if(allCurrAlarms == null)
			return null;

		ArrayList alarmsTemp[] = egGetAllAlarms(priority,allCurrAlarms);
		if(alarmsTemp == null)
			return null;
	
		if(allPrevAlarms == null){
			return alarmsTemp;		
		}

		//get the alarms not present in allPrevAlarms
		ArrayList [] temp = null;
		Vector<ArrayList> v = new Vector<ArrayList>();
		boolean b_dup = false;

		try{
			for(int i =0;i<alarmsTemp.length ;i++){
				String currId = (String)alarmsTemp[i].get(ALARM_ID_INDEX);
				b_dup = false;
				// The scan continues after a match; any previous row with the same id, ignoring
				// case, marks the alarm as already seen.
				for(int k =0;k<allPrevAlarms.length;k++){
					if(  currId.equalsIgnoreCase(((String)allPrevAlarms[k].get(ALARM_ID_INDEX)) )  ){
						b_dup = true;
					}
				}
				if(!b_dup)
					v.add(alarmsTemp[i]);
			}

			if(v.size() > 0){
				temp = new ArrayList[v.size()];
				v.copyInto(temp);
			}

			if(v != null)
				v = null;

			return temp;

		}catch(Exception e){
			if(v != null)
				v = null;
			e.printStackTrace();
			return null;
		}
	}

	//to get all the current alarms that were already present previously
	//but whose priority or description has changed.
	private ArrayList[] egGetAllModifiedAlarms(){
		if(allCurrAlarms == null)
			return null;

		if(allPrevAlarms == null)
			return null;

		ArrayList [] temp = null;
		Vector<ArrayList> v = new Vector<ArrayList>();
		
		try{
			for(int i =0;i<allCurrAlarms.length ;i++){
				String currId = (String)allCurrAlarms[i].get(ALARM_ID_INDEX);
				String currPri = (String)allCurrAlarms[i].get(PRIORITY_INDEX);
				String currDesc = (String)allCurrAlarms[i].get(DESC_INDEX);
				for(int k =0;k<allPrevAlarms.length;k++){
					String prevId = (String)allPrevAlarms[k].get(ALARM_ID_INDEX);
					String prevPri = (String)allPrevAlarms[k].get(PRIORITY_INDEX);
					String prevDesc = (String)allPrevAlarms[k].get(DESC_INDEX);
					if(  currId.equalsIgnoreCase(prevId)  ){
						if( (!currPri.equalsIgnoreCase(prevPri)) || (!currDesc.equalsIgnoreCase(prevDesc))){
							v.add(allCurrAlarms[i]); //alarm identified which is modified
						}
					}
				}
			}

			if(v.size() > 0){
				temp = new ArrayList[v.size()];
				v.copyInto(temp);
			} 

			if(v != null)
				v = null;

			return temp;
		}catch(Exception e){
			if(v != null)
				v = null;
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The filter is on the current priority, so an alarm moved from Low to High comes back only
	 * when High is requested.
	 */
	public ArrayList[] getModifiedPriorAlarms(String priority){
		
		ArrayList []tempModifiedAlarms = egGetAllModifiedAlarms();
		if(tempModifiedAlarms == null)
			return null;
		
		return egGetAllAlarms(priority,tempModifiedAlarms);
	}

	/**
	 * Makes the previous set the same array object as the current one, so the next
	 * egSetAllCurrAlarms must pass a new array to compare against.
	 */
	public void egTerminate(){
		if(allCurrAlarms != null)
			allPrevAlarms = allCurrAlarms;

	}

	/**
	 * The map is cleared only after the statement is created; if the query then fails, idMappings
	 * stays empty until the next reload.
	 */
	public void reloadIdMappings(){
		Connection con = dbconnect.getConnection();
		if(con == null){
			confInfo.logToErrorFile(ent,"egGetAllAlarms:Failed to connect to the database");
			return;
		}
		ResultSet rs = null;
		Statement stmt = null;
		String key;
		String value;
		try{
			stmt = con.createStatement();
			idMappings.clear();
			rs = stmt.executeQuery("SELECT alarm_id,tt_id FROM "+s_dbTableName);
			while(rs.next()){
				 key = rs.getString("alarm_id") ;
				 value = rs.getString("tt_id");
				 idMappings.put(key,value);
			}
		
			if(stmt != null){
				stmt.close();
				stmt = null;
			}
			if(rs != null){
				rs.close();
				rs = null;
			}
			
			egReleaseConnection(con,false);	
		}catch(Exception e){
			if(stmt != null){
				try{
					stmt.close();
				}catch(Exception ex){

				}
				stmt = null;
			}
			if(rs != null){
				try{
					rs.close();
				}catch(Exception ex){

				}
				rs = null;
			}

			egReleaseConnection(con,true);
			e.printStackTrace();
		}
	
	}

	/**
	 * Inserts each queued pair by position as (alarm id, ticket id); the queue is cleared on
	 * success and on failure alike, and idMappings only sees the new rows after reloadIdMappings.
	 */
	public void egSaveIdMapps(){
		Connection con = dbconnect.getConnection();
		if(con == null){
			confInfo.logToErrorFile(ent,"egGetAllAlarms:Failed to connect to the database");
			return;
		}

		if(saveIdMappings.isEmpty()){
			egReleaseConnection(con,false);
			return;
		}

		PreparedStatement pstmt = null;
		String key ;
		String value;
		
		try{
			pstmt = con.prepareStatement("INSERT INTO "+s_dbTableName+" VALUES(?,?)");
			for(Enumeration e = saveIdMappings.propertyNames(); e.hasMoreElements() ;){
				key = (String)e.nextElement();
				value = saveIdMappings.getProperty(key);
				pstmt.setString(1,key);
				pstmt.setString(2,value);
				pstmt.executeUpdate();
			}
			if(pstmt != null){
				pstmt.close();
				pstmt = null;
			}
			
			egReleaseConnection(con,false);
			saveIdMappings.clear();
		}catch(Exception e){
			if(pstmt != null){
				try{
					pstmt.close();
				}catch(Exception ex){

				}
				pstmt = null;
			}

			saveIdMappings.clear();

			egReleaseConnection(con,true);

			e.printStackTrace();
		}
	}

	public void egRemoveAlarms(String alarmId[]){
		Connection con = dbconnect.getConnection();
		if(con == null){
			confInfo.logToErrorFile(ent,"egRemoveAlarms:Failed to connect to the database");
			return;
		}

		// A null array still needs the connection released, hence the release before returning.
		if(alarmId == null){
			System.out.println("No alarms to remove");
			egReleaseConnection(con,false);
			return;
		}

		int []alarmIdsInt;
		// Every id is checked as a number first, so one non-numeric id cancels the whole removal;
		// the delete then binds the original strings.
		try{
			alarmIdsInt= new int[alarmId.length];
			for(int i=0;i<alarmId.length;i++){
				alarmIdsInt[i] = Integer.parseInt(alarmId[i]);
			}
		}catch(NumberFormatException e){
			System.out.println("Alarm ids contain non-numeric characters. No alarms removed.");
			egReleaseConnection(con,false);
			return;
		}

		PreparedStatement pstmt = null;
		try{
			pstmt = con.prepareStatement("DELETE FROM "+s_dbTableName+" WHERE alarm_id = ?");
			for(int i=0;i<alarmIdsInt.length;i++){
				pstmt.setString(1,alarmId[i]);
				pstmt.executeUpdate();
			}
			if(pstmt != null){
				pstmt.close();
				pstmt = null;
			}

			egReleaseConnection(con,false);
		}catch(Exception e){
			if(pstmt != null){
				try{
					pstmt.close();
				}catch(Exception ex){

				}
				pstmt = null;
			}
			egReleaseConnection(con,true);

			e.printStackTrace();
		}


	}

	/**
	 * Commits in both cases, then hands back the pooled connection when all went well or calls
	 * changeConn after an error; if commit throws it returns false and skips the pool call, and no
	 * caller here reads the result.
	 */
	private boolean egReleaseConnection(Connection con,boolean exception){
		try{
			if(con != null && !exception){
				//to finish current transaction
				con.commit();
				//return the same connection to pool as everything went well
				dbconnect.releaseConnection();//same connection

				con = null;
			}else if(con != null && exception){
				//used when an exception was raised
				con.commit();
				dbconnect.changeConn();
				con = null;
			}
					
			return true;

		}catch(SQLException se){
			
			return false;
		}
	}
}

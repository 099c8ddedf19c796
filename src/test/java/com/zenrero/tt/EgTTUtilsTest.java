package com.zenrero.tt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.EgConfigInfo;
import unnamed.EgInstallInfo;
import zenrero.EgDBConnectUI;

/**
 * Runs against the PostgreSQL database and the settings shipped in manager/config.
 */
public class EgTTUtilsTest {

	static String shippedTT;
	static String shippedDB;

	@BeforeAll
	static void egCreateTable() throws Exception{
		shippedTT = Files.readString(Paths.get(EgConfigInfo.egMgrConfigDir,"eg_tt.ini"));
		shippedDB = Files.readString(Paths.get(EgConfigInfo.egMgrConfigDir,"eg_db.ini"));
		Connection con = new EgDBConnectUI().getConnection();
		con.createStatement().execute(Files.readString(Paths.get("sql/eg_tt_schema.sql")));
		con.commit();
		con.close();
	}

	static EgTTUtils egInitShipped(){
		EgTTUtils utils = new EgTTUtils();
		assertTrue(utils.egInit("HELPDESK"));
		return utils;
	}

	/**
	 * egInit of a fresh EgTTUtils on eg_tt.ini and eg_db.ini written to a temporary config dir.
	 */
	static boolean egInitWith(String ttIni,String dbIni) throws Exception{
		String saveDir = EgConfigInfo.egMgrConfigDir;
		Path dir = Files.createTempDirectory("egtt");
		Files.writeString(dir.resolve("eg_tt.ini"),ttIni);
		Files.writeString(dir.resolve("eg_db.ini"),dbIni);
		EgConfigInfo.egMgrConfigDir = dir + "/";
		try{
			return new EgTTUtils().egInit("HELPDESK");
		}finally{
			EgConfigInfo.egMgrConfigDir = saveDir;
		}
	}

	static String egLastLogLine() throws Exception{
		List<String> lines = Files.readAllLines(Paths.get(EgInstallInfo.getInstallDir(),"manager","logs","error_log"));
		return lines.get(lines.size()-1);
	}

	static ArrayList egAlarm(String id,String priority,String desc){
		return new ArrayList(Arrays.asList(id,"netmon","web01","Web Server","HTTP down",priority,desc));
	}

	static String[] egIds(ArrayList alarms[]){
		if(alarms == null)
			return null;
		String ids[] = new String[alarms.length];
		for(int i=0;i<alarms.length;i++)
			ids[i] = (String)alarms[i].get(0);
		return ids;
	}

	@Test
	void initLoadsSettingsAndEmptiesTableOnFirstInitOnly() throws Exception{
		Field cleanCount = EgTTUtils.class.getDeclaredField("i_cleanCount");
		cleanCount.setAccessible(true);
		EgTTUtils first = egInitShipped();
		assertArrayEquals(new String[]{"Critical","Major"},first.alarm_pref);
		assertTrue(first.deleteInvalidAlarm);
		assertEquals(List.of("Server","User","Password"),first.confPropNames);
		assertEquals(List.of("localhost","egmonitor",""),first.confPropValues);
		first.egUpdateIdMappings("11","TT-11");
		first.egSaveIdMapps();

		cleanCount.setInt(null,0);
		EgTTUtils second = egInitShipped();
		assertNull(second.egGetTroubleTicketId("11"));
		second.egUpdateIdMappings("12","TT-12");
		second.egSaveIdMapps();
		assertEquals("TT-12",egInitShipped().egGetTroubleTicketId("12"));
	}

	@Test
	void fieldNamesStartWithAlarmIdInFileOrder(){
		EgTTUtils utils = egInitShipped();
		assertEquals(List.of("Alarm Id","Submitted By","Component Name","Component Type","Short Description","Priority","Description"),utils.egGetEgFieldNames());
		assertEquals(List.of("Alarm Id","reporter","host","category","summary","severity","details"),utils.egGetTTFieldNames());
	}

	@Test
	void statusValueIgnoresCaseAndIsNullWhenUnmapped(){
		assertNull(new EgTTUtils().egGetSystemStatusValue("New"));
		EgTTUtils utils = egInitShipped();
		assertEquals("Resolved",utils.egGetSystemStatusValue("fIXED"));
		assertNull(utils.egGetSystemStatusValue("Acknowledged"));
	}

	@Test
	void newAlarmsOfOnePriorityAcrossPolls(){
		EgTTUtils utils = new EgTTUtils();
		utils.egSetAllCurrAlarms(new ArrayList[]{egAlarm("1","Critical","a"),egAlarm("2","Major","b"),egAlarm("3","critical","c")});
		assertArrayEquals(new String[]{"1","3"},egIds(utils.egGetAllNewAlarms("Critical")));
		utils.egTerminate();
		ArrayList poll2[] = {egAlarm("1","Critical","a"),egAlarm("4","Critical","d"),egAlarm("2","Major","b")};
		utils.egSetAllCurrAlarms(poll2);
		assertArrayEquals(new String[]{"4"},egIds(utils.egGetAllNewAlarms("Critical")));
		assertNull(utils.egGetAllNewAlarms("Major"));
		// a poll without alarms keeps the previous baseline
		utils.egSetAllCurrAlarms(null);
		utils.egTerminate();
		utils.egSetAllCurrAlarms(poll2);
		assertArrayEquals(new String[]{"4"},egIds(utils.egGetAllNewAlarms("Critical")));
	}

	@Test
	void modifiedAlarmsAreThoseWhosePriorityOrDescriptionChanged(){
		EgTTUtils utils = new EgTTUtils();
		utils.egSetAllCurrAlarms(new ArrayList[]{egAlarm("1","Critical","a"),egAlarm("2","Major","b"),egAlarm("3","Major","c")});
		assertNull(utils.getModifiedPriorAlarms("Critical"));
		utils.egTerminate();
		utils.egSetAllCurrAlarms(new ArrayList[]{egAlarm("1","Critical","a2"),egAlarm("2","Critical","b"),egAlarm("3","Major","c")});
		assertArrayEquals(new String[]{"1","2"},egIds(utils.getModifiedPriorAlarms("Critical")));
		assertNull(utils.getModifiedPriorAlarms("Major"));
	}

	@Test
	void mappingsAreStoredAndReadBackByANewInstance() throws Exception{
		EgTTUtils utils = egInitShipped();
		utils.egUpdateIdMappings("61","TT-61");
		utils.egUpdateIdMappings(null,"TT-0");
		assertTrue(egLastLogLine().endsWith("UpdateIdMappings : Got empty Ids"));
		utils.egSaveIdMapps();
		assertNull(utils.egGetTroubleTicketId("61"));
		utils.reloadIdMappings();
		assertEquals("TT-61",utils.egGetTroubleTicketId("61"));
		assertEquals("TT-61",egInitShipped().egGetTroubleTicketId("61"));
	}

	@Test
	void removeAlarmsDeletesNumericIdsOnly(){
		EgTTUtils utils = egInitShipped();
		utils.egUpdateIdMappings("71","TT-71");
		utils.egUpdateIdMappings("72","TT-72");
		utils.egUpdateIdMappings("73","TT-73");
		utils.egSaveIdMapps();
		utils.egRemoveAlarms(new String[]{"71","x72"});
		utils.reloadIdMappings();
		assertEquals("TT-71",utils.egGetTroubleTicketId("71"));
		utils.egRemoveAlarms(new String[]{"71","72"});
		utils.reloadIdMappings();
		assertNull(utils.egGetTroubleTicketId("71"));
		assertNull(utils.egGetTroubleTicketId("72"));
		assertEquals("TT-73",utils.egGetTroubleTicketId("73"));
	}

	@Test
	void integrationLogsToTheErrorFile() throws Exception{
		EgTTIntegration tt = new EgTTIntegration(){
			public boolean egConnect(){ return true; }
			public boolean egDisconnect(){ return true; }
			public void egCreateTroubleTicket(ArrayList alarm[],ArrayList field_names){}
			public void egUpdateTroubleTicket(ArrayList alarm[],ArrayList field_names){}
			public String[] egGetTroubleTicketStatus(String alarm_ids[]){ return null; }
			public void egDeleteTroubleTicket(String tt_ids[]){}
			public boolean egNotifyTTCreated(String tt_ids[]){ return true; }
			public boolean egNotifyTTUpdated(String tt_ids[]){ return true; }
		};
		assertTrue(tt.egInit("HELPDESK"));
		tt.logToErrorFile("HelpdeskIntegration","ticket system unreachable");
		assertTrue(egLastLogLine().endsWith("HelpdeskIntegration: ticket system unreachable"));
	}

	@Test
	void initFailsWhenASectionIsMissingOrIncomplete() throws Exception{
		assertFalse(egInitWith(shippedTT.replace("[EG_HELPDESK_FIELD_MAPPING]","[EG_OTHER_FIELD_MAPPING]"),shippedDB));
		assertFalse(egInitWith(shippedTT.replaceAll("(?m)^Description=.*$",""),shippedDB));
		assertTrue(egLastLogLine().endsWith("Field Mapping is not Defined for either Submitted By or Short Description or Description"));
		assertFalse(egInitWith(shippedTT.replaceAll("(?m)^(Server|User)=.*$",""),shippedDB));
		assertTrue(egLastLogLine().endsWith("No HELPDESKSystem Properties Defined"));
		assertFalse(egInitWith(shippedTT.replaceAll("(?m)^Closed=.*$",""),shippedDB));
		assertTrue(egLastLogLine().endsWith("Status Mapping is not Defined for either New or Invalid or Fixed or Closed status"));
		assertFalse(egInitWith(shippedTT.replaceAll("(?m)^DB_table_name=.*$","DB_table_name="),shippedDB));
		assertTrue(egLastLogLine().endsWith("No database table name defined"));
	}

	@Test
	void failedStatementLeavesTheNextCallWorking(){
		EgTTUtils utils = egInitShipped();
		utils.egUpdateIdMappings("81","TT\u000081");
		utils.egSaveIdMapps();
		utils.egUpdateIdMappings("82","TT-82");
		utils.egSaveIdMapps();
		utils.reloadIdMappings();
		assertNull(utils.egGetTroubleTicketId("81"));
		assertEquals("TT-82",utils.egGetTroubleTicketId("82"));
	}

	@Test
	void unreachableDatabaseIsLogged() throws Exception{
		assertTrue(egInitWith(shippedTT,shippedDB.replace("localhost:5432","localhost:1")));
		assertTrue(egLastLogLine().endsWith("Failed to connect to the database"));
	}
}

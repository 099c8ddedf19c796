/*
 * Acts as a sample ticket system. main splits each poll file given after the system name into
 * alarm rows on |, then for every preferred priority opens tickets for new alarms and updates
 * tickets for modified ones. It then saves and reloads the alarm-to-ticket mappings, reports and
 * removes alarms gone since the last poll, and calls egTerminate. Tickets are only printed to
 * standard output.
 */
package com.zenrero.tt.example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.zenrero.tt.EgTTIntegration;

import unnamed.EgInstallInfo;

/**
 * Plays the monitoring manager's part: drives one integration through polls of alarms, each poll
 * a file of alarm rows, one a line, the fields in the index order of EgTTUtils separated by |.
 * Usage: EgTTExample sysName pollFile...
 */
public class EgTTExample extends EgTTIntegration {

	/**
	 * Pre-incremented before use, so the first ticket is TT-1001; numbering restarts with every
	 * run.
	 */
	private int ticketCount = 1000;

	public boolean egConnect(){
		egPrintSystemProps("Connecting to");
		return true;
	}

	public boolean egDisconnect(){
		egPrintSystemProps("Disconnected from");
		return true;
	}

	private void egPrintSystemProps(String action){
		System.out.print(action);
		// Name i is paired with value i of the parallel lists; the entry named Password, in any
		// case, is left out of the printout.
		for(int i=0;i<confPropNames.size();i++){
			if(!((String)confPropNames.get(i)).equalsIgnoreCase("Password"))
				System.out.print(" "+confPropNames.get(i)+"="+confPropValues.get(i));
		}
		System.out.println();
	}

	public void egCreateTroubleTicket(ArrayList alarm[],ArrayList field_names){
		for(int i=0;i<alarm.length;i++){
			String ttId = "TT-"+(++ticketCount);
			System.out.print("Create "+ttId+":");
			// Field names and alarm columns share indexes, so name k is printed beside column k.
			for(int k=0;k<field_names.size();k++)
				System.out.print(" "+field_names.get(k)+"="+alarm[i].get(k));
			System.out.println();
			// Records which ticket belongs to the alarm so later updates and clearances can name
			// it.
			egUpdateIdMappings((String)alarm[i].get(ALARM_ID_INDEX),ttId);
		}
	}

	public void egUpdateTroubleTicket(ArrayList alarm[],ArrayList field_names){
		for(int i=0;i<alarm.length;i++){
			String alarmId = (String)alarm[i].get(ALARM_ID_INDEX);
			System.out.println("Update "+egGetTroubleTicketId(alarmId)+": alarm "+alarmId+" now "
				+alarm[i].get(PRIORITY_INDEX)+" - "+alarm[i].get(DESC_INDEX));
		}
	}

	public String[] egGetTroubleTicketStatus(String alarm_ids[]){
		return null;
	}

	public void egDeleteTroubleTicket(String tt_ids[]){
	}

	public boolean egNotifyTTCreated(String tt_ids[]){
		return true;
	}

	public boolean egNotifyTTUpdated(String tt_ids[]){
		return true;
	}

	public static void main(String args[]) throws Exception{
		EgTTExample tt = new EgTTExample();
		if(!tt.egInit(args[0])){
			System.out.println("egInit failed for "+args[0]+": a section of eg_tt.ini is missing or incomplete; see "
				+EgInstallInfo.getInstallDir()+"/manager/logs/error_log");
			return;
		}
		tt.egConnect();
		for(int p=1;p<args.length;p++){
			System.out.println("Poll "+args[p]);
			List<String> lines = Files.readAllLines(Paths.get(args[p]));
			// An empty file gives a zero-length array; String.split drops trailing empty fields,
			// so such a row has fewer columns than field names.
			ArrayList alarms[] = new ArrayList[lines.size()];
			for(int i=0;i<alarms.length;i++)
				alarms[i] = new ArrayList(Arrays.asList(lines.get(i).split("\\|")));
			tt.egSetAllCurrAlarms(alarms);
			for(int i=0;i<tt.alarm_pref.length;i++){
				ArrayList newAlarms[] = tt.egGetAllNewAlarms(tt.alarm_pref[i]);
				if(newAlarms != null)
					tt.egCreateTroubleTicket(newAlarms,tt.egGetTTFieldNames());
				ArrayList modifiedAlarms[] = tt.getModifiedPriorAlarms(tt.alarm_pref[i]);
				if(modifiedAlarms != null)
					tt.egUpdateTroubleTicket(modifiedAlarms,tt.egGetTTFieldNames());
			}
			tt.egSaveIdMapps();
			tt.reloadIdMappings();
			// Cleared ids are taken before egTerminate, while allPrevAlarms still holds the
			// previous poll; on the first poll this passes null.
			tt.egRemoveAlarms(tt.egGetClearedIds(alarms));
			tt.egTerminate();
		}
		tt.egDisconnect();
	}

	/**
	 * The ids of the previous poll's alarms that this poll lacks; null when there was no previous
	 * poll.
	 */
	private String[] egGetClearedIds(ArrayList currAlarms[]){
		if(allPrevAlarms == null)
			return null;
		ArrayList<String> cleared = new ArrayList<String>();
		for(int k=0;k<allPrevAlarms.length;k++){
			String prevId = (String)allPrevAlarms[k].get(ALARM_ID_INDEX);
			boolean b_found = false;
			// Ids compare ignoring case; previous ids 1, 2, 3 against current 1, 3 yield {"2"}.
			for(int i=0;i<currAlarms.length;i++){
				if(prevId.equalsIgnoreCase((String)currAlarms[i].get(ALARM_ID_INDEX)))
					b_found = true;
			}
			if(!b_found){
				System.out.println("Cleared alarm "+prevId+" of "+egGetTroubleTicketId(prevId));
				cleared.add(prevId);
			}
		}
		return cleared.toArray(new String[0]);
	}
}

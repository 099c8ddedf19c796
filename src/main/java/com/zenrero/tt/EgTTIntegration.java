/*
 * Sets out what a ticketing backend must supply: connect and disconnect, create and update tickets
 * from alarm rows and a field-name list, look up statuses and delete tickets by id, and report
 * creations or updates.
 */
package com.zenrero.tt;

import java.util.ArrayList;

/*
 * This abstract class has to be implemented for trouble ticket integration
 */
public abstract class EgTTIntegration extends EgTTUtils{

	public abstract boolean egConnect();

	public abstract boolean egDisconnect();

	public abstract void egCreateTroubleTicket(ArrayList alarm[],ArrayList field_names);

	public abstract void egUpdateTroubleTicket(ArrayList alarm[],ArrayList field_names);

	public abstract String[] egGetTroubleTicketStatus(String alarm_ids[]);

	public abstract void egDeleteTroubleTicket(String tt_ids[]);

	public abstract boolean egNotifyTTCreated(String tt_ids[]);

	public abstract boolean egNotifyTTUpdated(String tt_ids[]);

	/**
	 * confInfo is only assigned inside egInit, so this needs egInit to have run first.
	 */
	public void logToErrorFile(String classname,String msg){
		confInfo.logToErrorFile(classname,msg);
	}

}

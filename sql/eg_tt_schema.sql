-- Alarm id to ticket id map; the table name is DB_table_name in eg_tt.ini
CREATE TABLE IF NOT EXISTS eg_tt_helpdesk_map (
	alarm_id TEXT,
	tt_id TEXT
);

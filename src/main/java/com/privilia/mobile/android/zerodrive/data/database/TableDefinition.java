/*
 * Collects column definitions for one table and renders them as SQLite statements. Columns render
 * in insertion order. A column flagged autoIncrement carries its own PRIMARY KEY AUTOINCREMENT
 * clause, while plain primary-key flags become a table-level PRIMARY KEY clause only when no
 * column is autoIncrement.
 */
package com.privilia.mobile.android.zerodrive.data.database;

import java.util.ArrayList;

public class TableDefinition {
	private String tableName;
	private ArrayList<Column> columns;
	
	public TableDefinition(String tableName){
		columns = new ArrayList<Column>();
		this.tableName = tableName;
	}

	public void clearColumns(){
		columns.clear();
	}
	
	public void addColumn(String name, int type){
		addColumnDetailed(name, type, false, false);
	}
	
	public void addColumnDetailed(String name, int type, boolean primaryKey, boolean autoIncrement){
		columns.add(new Column(name, type, primaryKey, autoIncrement));
	}
	
	/**
	 * Columns id (type 0, key, autoIncrement) and name (type 1) give CREATE TABLE t(id INTEGER
	 * PRIMARY KEY AUTOINCREMENT,name TEXT);. Columns a and b, both keyed without autoIncrement,
	 * give CREATE TABLE t(a INTEGER,b INTEGER,PRIMARY KEY(a,b));. Table and column names are
	 * inserted unquoted.
	 */
	public String toCreateTableSql(){
		StringBuffer columnDefs = new StringBuffer();
		StringBuffer keys = new StringBuffer();
		boolean autoIncrement = false;
		for(Column column:columns){
			if(column.isAutoIncrement())
				autoIncrement = true;
			if(columnDefs.length() > 0) 
				columnDefs.append(",");
			columnDefs.append(column.toColumnDefinition());
		}
		
		// SQLite allows only one primary key per table, so the table-level clause is dropped
		// whenever an AUTOINCREMENT column already declares one.
		if(!autoIncrement){
			for(Column column:columns){
				if(column.isPrimaryKey()){
					if(keys.length() > 0)
						keys.append(",");
					else
						keys.append("PRIMARY KEY(");
					keys.append(column.getName());
				}
			}
			if(keys.length() > 0)
				keys.append(")");
		}
		
		StringBuffer sql = new StringBuffer();
	
		sql.append("CREATE TABLE ").append(tableName).append("(");
		sql.append(columnDefs.toString());
		if(keys.length() > 0){
			sql.append(",");
			sql.append(keys.toString());
		}
			
		return sql.append(");").toString();
	}
	
	/**
	 * Only the first column is rendered, so adding one column means clearing the list and adding
	 * just that column first; with no columns the result is ALTER TABLE t ADD COLUMN;.
	 */
	public String toAlterTableSql(){
		StringBuffer columnDefs = new StringBuffer();

		columnDefs.append("ALTER TABLE ").append(tableName);

		columnDefs.append(" ADD COLUMN");
		for(Column column:columns){
			columnDefs.append(" ").append(column.toColumnDefinition());
			break;
		}
			
		return columnDefs.append(";").toString();
	}
	
	class Column{
		private String name;
		private int type;
		private boolean primaryKey;
		private boolean autoIncrement;
		
		public Column(String name, int type, boolean primaryKey, boolean autoIncrement){
			this.setName(name);
			this.setType(type);
			this.setPrimaryKey(primaryKey);
			this.setAutoIncrement(autoIncrement);
		}
		
		public String getName() {
			return name;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setPrimaryKey(boolean primaryKey) {
			this.primaryKey = primaryKey;
		}

		public void setAutoIncrement(boolean autoIncrement) {
			this.autoIncrement = autoIncrement;
		}

		/**
		 * Codes outside 0 to 4 fall back to TEXT, so 7 renders as TEXT, while 4 renders as
		 * TIMESTAMP.
		 */
		private String typeName(int type){
			String typeName = "TEXT";
			switch(type){
				case 0:
					typeName = "INTEGER";
					break;
				case 1:
					typeName = "TEXT";
					break;
				case 2:
					typeName = "FLOAT";
					break;
				case 3:
					typeName = "BLOB";
					break;
				case 4:
					typeName = "TIMESTAMP";
					break;
			}
			
			return typeName;
		}
		
		public boolean isPrimaryKey(){
			return primaryKey;
		}
		
		public boolean isAutoIncrement(){
			return autoIncrement;
		}
		
		/**
		 * The primaryKey flag is not rendered here; it only feeds the table-level clause in
		 * toCreateTableSql.
		 */
		public String toColumnDefinition(){
			StringBuffer buffer = new StringBuffer();
			buffer.append(name).append(" ").append(typeName(type));
			if(autoIncrement){
				buffer.append(" PRIMARY KEY AUTOINCREMENT");				
			}
			return buffer.toString();
		}
	}
}

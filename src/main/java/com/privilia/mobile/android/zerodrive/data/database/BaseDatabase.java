/*
 * Base for SQLCipher-backed databases. A subclass declares its tables in defineTables by calling
 * createTable and filling in the returned TableDefinition, and onCreate later runs each
 * definition's CREATE TABLE statement in registration order. The helper methods read and write
 * single columns by name, storing booleans as 1 or 0.
 */
package com.privilia.mobile.android.zerodrive.data.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class BaseDatabase extends SQLiteOpenHelper{
	private ArrayList<TableDefinition> tables;
	private ArrayList<TableDefinition> pendingTables;
	protected Context context;
	
	public BaseDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		tables = new ArrayList<TableDefinition>();
		pendingTables = new ArrayList<TableDefinition>();
		this.context = context;
		// Called from the constructor, so a subclass override runs before the subclass's own field
		// initializers and constructor body and must not rely on them.
		defineTables();
	}

	/**
	 * The same object stays registered, so columns added after this call still appear in onCreate.
	 */
	protected TableDefinition createTable(String tableName){
		TableDefinition table = new TableDefinition(tableName);
		tables.add(table);
		return table;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		for(TableDefinition table:tables){
			db.execSQL(table.toCreateTableSql());
		}		
	}

	public SQLiteDatabase getDatabase(boolean writeable){
		return writeable ? super.getWritableDatabase("DATABASE_PASSWORD") : super.getReadableDatabase("DATABASE_PASSWORD");
	}
	
	protected abstract void defineTables();
	
	protected void putInt(ContentValues values, String column, int value){
		values.put(column, value);
	}
	
	protected void putLong(ContentValues values, String column, long value){
		values.put(column, value);
	}
	
	protected void putString(ContentValues values, String column, String value){
		values.put(column, value);
	}

	protected void putBoolean(ContentValues values, String column, boolean value){
		values.put(column, value ? 1 : 0);
	}
	
	/**
	 * Only a stored 1 reads as true; 0, 2 or any other value reads as false.
	 */
	protected boolean getBoolean(Cursor cursor, String column){
		return cursor.getInt(getColumnIndex(cursor, column)) == 1;
	}

	protected int getInt(Cursor cursor, String column){
		return cursor.getInt(getColumnIndex(cursor, column));
	}
	
	protected long getLong(Cursor cursor, String column){
		return cursor.getLong(getColumnIndex(cursor, column));
	}

	protected String getString(Cursor cursor, String column){
		return cursor.getString(getColumnIndex(cursor, column));
	}
	
	protected int getColumnIndex(Cursor cursor, String column){
		return cursor.getColumnIndex(column);
	}
	
	@Override
	public void close(){
		super.close();
	}
}

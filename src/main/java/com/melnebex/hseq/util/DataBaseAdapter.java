/*
 * Defines the SQLite schema for the user, message and job tables and opens it through a nested
 * SQLiteOpenHelper subclass. The public column-name constants are built into the create
 * statements. SQLiteOpenHelper runs onCreate when the database file is new and onUpgrade when the
 * stored version is lower than DB_VERSION. Callers must call open() before using the database and
 * close() when done; close() before open() throws a NullPointerException because the helper is
 * still null.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseAdapter 
{
	/*Database name*/
	private static final String DB_NAME = "robertheath.db";

	/*Database version number*/
	private static final int DB_VERSION = 5;
	
	/*Table name of message*/
	private static final String DB_TABLE_MESSAGE = "message";	
	
	/*Table name of user*/
	private static final String DB_TABLE_USER = "user";
	
	/**
	 * SQLite gives VARCHAR(n) columns text affinity and does not enforce n, so the lengths in the
	 * create statements are not limits on stored values. Each INTEGER PRIMARY KEY id aliases the
	 * rowid and is filled in when an insert leaves it null.
	 */
	private static final String DB_TABLE_JOB = "job";
	
	public static final String JOB_ID = "job_id";
	public static final String JOB_VISITID = "visit_id";
	public static final String JOB_STARTSATTIME = "starts_at_time";
	public static final String JOB_FIXED = "fixed";
	public static final String JOB_POSTCODE = "postcode";
	public static final String JOB_ADDRESS1 = "address1";
	public static final String JOB_STATUS = "status";
	public static final String JOB_LOGDATE = "logdate";
	public static final String JOB_JSON = "json";	
	
	/*
	 * Create table job statement
	 */
	private static final String DB_CREATE_JOB = "CREATE TABLE IF NOT EXISTS " +
	DB_TABLE_JOB +" (" + JOB_ID +" INTEGER PRIMARY KEY," +
			JOB_VISITID + " VARCHAR(32)," +
			JOB_STARTSATTIME + " INTEGER," +
			JOB_FIXED + " INTEGER," +
			JOB_POSTCODE + " VARCHAR(32)," +
			JOB_ADDRESS1 + " VARCHAR(128)," +
			JOB_LOGDATE + " INTEGER," +
			JOB_STATUS + " VARCHAR(32)," +
			JOB_JSON + " VARCHAR" +
			")";
	
	/*Message Column statement*/
	public static final String MESSAGE_ID = "message_id";	
	/**
	 * These values are the message table's real column names, so changing one renames a column.
	 * That only reaches existing installs with a DB_VERSION bump, which drops and rebuilds every
	 * table.
	 */
	public static final String MESSAGE_COMMUNICATION_EVENT_ID = "communication_event_id";
	public static final String MESSAGE_PARTY_ID_FROM = "party_id_to";
	public static final String MESSAGE_PARTY_ID_TO = "party_id_from";
	
	public static final String MESSAGE_CONTENT = "content";
	public static final String MESSAGE_SUBJECT = "subject";
	public static final String MESSAGE_TIME = "time";
	public static final String MESSAGE_SENDER_FIRST_NAME = "sender_first_name";
	public static final String MESSAGE_SENDER_LAST_NAME = "sender_last_name";
	public static final String MESSAGE_RECEIVER_FIRST_NAME = "receiver_first_name";
	public static final String MESSAGE_RECEIVER_LAST_NAME = "receiver_last_name";
	public static final String MESSAGE_TYPE = "type";
	public static final String MESSAGE_PARENT_COMMUNICATION_EVENT_ID = "parent_communication_event_id";
	public static final String MESSAGE_ROLE_STATUS_ID = "role_status_id";
	public static final String MESSAGE_MARK = "mark";
	public static final String MESSAGE_RECEIPT = "receipt";	
	
	/*Sql statement to create table message */
	private static final String DB_CREATE_MESSAGE =
		"CREATE TABLE  IF NOT EXISTS " + DB_TABLE_MESSAGE + " (" +
			MESSAGE_ID + " INTEGER PRIMARY KEY," +
			MESSAGE_COMMUNICATION_EVENT_ID + " VARCHAR(64)," +
			MESSAGE_PARTY_ID_TO + " VARCHAR(16)," +
			MESSAGE_PARTY_ID_FROM + " VARCHAR(16)," +			
			MESSAGE_CONTENT + " varchar(512)," +
			MESSAGE_SUBJECT + " varchar(128)," +
			MESSAGE_TIME + " INTEGER," +
			MESSAGE_SENDER_FIRST_NAME + " VARCHAR(32)," +
			MESSAGE_SENDER_LAST_NAME + " VARCHAR(32)," +
			MESSAGE_RECEIVER_FIRST_NAME + " VARCHAR(32)," +
			MESSAGE_RECEIVER_LAST_NAME + " VARCHAR(32)," +
			MESSAGE_TYPE + " VARCHAR(16)," +
			MESSAGE_PARENT_COMMUNICATION_EVENT_ID + " VARCHAR(16)," +
			MESSAGE_ROLE_STATUS_ID + " VARCHAR(16)," +
			MESSAGE_MARK + " INTEGER," + //status of email
			MESSAGE_RECEIPT + " INTEGER" +  //status of email
		")";
	
	public static final String USER_ID = "user_id";
	public static final String USER_LOGIN_ID = "user_login_id";
	public static final String USER_PASSWORD = "password";
	public static final String USER_PARTYID = "party_id";
	
	/*Sql statement to create table user */
	private static final String DB_CREATE_USER = 
			"CREATE TABLE IF NOT EXISTS " + DB_TABLE_USER + " (" +
			USER_ID + " INTEGER PRIMARY KEY," +
			USER_LOGIN_ID + " VARCHAR(32)," +
			USER_PASSWORD + " VARCHAR(16)," +
			USER_PARTYID + " VARCHAR(16)" +  // partyId of current user
			")";
	
	/*context content of the application*/
    private Context mContext = null;	
    
    /*Database*/
	private SQLiteDatabase mSQLiteDatabase = null;
	/**
	 * Both fields are set by open(); the helper owns the connection, which is why close() goes
	 * through the helper rather than the database object.
	 */
	private DatabaseHelper mDatabaseHelper = null;
	
	/**
	 * open new  database adaptor
	 * @param mContext
	 */
	public DataBaseAdapter(Context mContext)
	{
		this.mContext = mContext;
	}
		
	/**
	 * open new  database 
	 * @throws SQLException
	 */
	public void open() throws SQLException 
	{
		// Each call creates a new helper and replaces the previous reference, so pair every open()
		// with close().
		mDatabaseHelper = new  DatabaseHelper(mContext);
		// This creates the file and runs onCreate, or runs onUpgrade, when needed. It throws an
		// SQLiteException, a subclass of the declared SQLException, if the database cannot be
		// opened for writing.
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	}
	
	/**
	 * Close database 
	 */
	public void close() 
	{
		mDatabaseHelper.close();
	}	
	
	/*Database Helper*/
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Initialised database constructor
		 * @param context
		 */
		DatabaseHelper(Context context) 
		{
			super(context, DataBaseAdapter.DB_NAME, null,
					DataBaseAdapter.DB_VERSION);									
		}
		
	/**
	 * Create table of database
	 * database
	 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// The tables have no foreign keys, so their order does not matter. IF NOT EXISTS lets
			// onUpgrade call this again after its drops.
			db.execSQL(DataBaseAdapter.DB_CREATE_USER);
			db.execSQL(DataBaseAdapter.DB_CREATE_MESSAGE);
			db.execSQL(DataBaseAdapter.DB_CREATE_JOB);
		}

		/** Called when the database needs to be upgraded*/
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any version step, e.g. 4 to 5, drops all three tables with their rows and recreates
			// them empty. Stored users, messages and jobs are not carried over.
			db.execSQL("DROP TABLE IF EXISTS " +DataBaseAdapter.DB_TABLE_MESSAGE);	
			db.execSQL("DROP TABLE IF EXISTS " +DataBaseAdapter.DB_TABLE_USER);
			db.execSQL("DROP TABLE IF EXISTS " +DataBaseAdapter.DB_TABLE_JOB);
			onCreate(db);
		}
		
		
	}
	
}

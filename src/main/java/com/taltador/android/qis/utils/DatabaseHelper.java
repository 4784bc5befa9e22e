/*
 * Manages a local SQLite database. Its creation step builds a one-row push_info table, an optional
 * test_info log, a t_state table of 51 state names with abbreviations, and two more tables for
 * calendar alerts and orders. Each constructor first derives a device id, which is the IMEI when
 * it is 15 characters long and otherwise a random UUID, so that onCreate can store it as uu_id in
 * the row with id '1'. The getters and updaters all target that row by its id column. Each one
 * opens the database, runs a single query or update, and closes it again.
 */
package com.taltador.android.qis.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * 推送的UserId 存到数据表push_info的字段 us_id
	 */
	public interface PushColumns {
		/**
		 * Stored as text; onCreate inserts the only row, with id '1', and every accessor here
		 * looks rows up by this column.
		 */
		public static final String ID = "id";
		/**
		 * Holds the empty string after creation until updateUserId writes a value.
		 */
		public static final String PUSH_US_ID = "us_id";
		public static final String PUSH_UU_ID = "uu_id";
	}

	/**
	 * 表存放的信息
	 * 
	 */
	public interface Tables {
		public static final String PUSHINFO = "push_info";
		/**
		 * This table exists only if textInfo was true when onCreate ran, and insertTextDb writes
		 * to it only under the same flag.
		 */
		public static final String TestInfo = "test_info";
	}

	/**
	 * 表存放的信息
	 * 
	 */
	public interface TsetColumns {
		public static final String ID = "id";
		public static final String CONTENT = "content";
	}

	// 开关参数，里面是数据库日志
	private boolean textInfo = false;
	// 数据库版本
	private final static int VERSION = 1;
	// 数据库名称
	private final static String DATABASE_NAME = "database_qis_push";
	// 推送过程中生成的toperter（uu_id）临时变量，存到sqllite数据表
	private String tempUUid;

	// 重写构造函数
	public DatabaseHelper(Context context) {
		// SQLiteOpenHelper defers onCreate and onUpgrade until the first getReadableDatabase or
		// getWritableDatabase call, which comes after tempUUid is set below.
		super(context, DATABASE_NAME, null, VERSION);
		// A new id is computed on every construction, but onCreate reads it only when the database
		// is first created. Ids generated by later instances are therefore discarded, and getUuId
		// keeps returning the one stored first.
		setTempUUid(context);
	}

	/**
	 * A version above the one stored on disk makes the first open run onUpgrade, which drops and
	 * rebuilds the push and state tables.
	 */
	public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, factory, version);
		setTempUUid(context);
	}

	public DatabaseHelper(Context context, int version) {
		this(context, null, version);
		setTempUUid(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建数据库
		db.execSQL("create table push_info(" + PushColumns.ID + " varchar(10),"
				+ PushColumns.PUSH_US_ID + " varchar(64)," + PushColumns.PUSH_UU_ID + " varchar(64))");

		// 插入初始化数据，即是uuid
		String uuId = tempUUid;
		// Seeds the single row: id '1', an empty us_id, and uu_id taken from tempUUid, which every
		// constructor sets before any open.
		db.execSQL("insert into  " + Tables.PUSHINFO + "(" + PushColumns.ID + ","
				+ PushColumns.PUSH_US_ID + "," + PushColumns.PUSH_UU_ID + ") values(" + "'1', " + "'',"
				+ "'" + uuId + "'" + ")");

		// 测试数据库(若textInfo标志打开，就将push信息存到test_info数据表)
		if (textInfo) {
			// Created only under textInfo, so turning the flag on for an existing database does
			// not add the table; only a fresh create or an onUpgrade does.
			db.execSQL("create table " + Tables.TestInfo + "(" + TsetColumns.ID + " varchar(20),"
					+ TsetColumns.CONTENT + " varchar(128))");
		}

		/** ---华丽条分割---以下是州的表 -------------------------------- **/
		db.execSQL("create table t_state(id integer primary key autoincrement,name varchar(50),abbr varchar(10))");
		// The autoincrement id follows insert order, so Alabama gets 1, District of Columbia 9 and
		// Wyoming 51; reordering these lines changes every id.
		db.execSQL("insert into t_state(name,abbr) values('Alabama', 'AL')");
		db.execSQL("insert into t_state(name,abbr) values('Alaska', 'AK')");
		db.execSQL("insert into t_state(name,abbr) values('Arizona', 'AZ')");
		db.execSQL("insert into t_state(name,abbr) values('Arkansas', 'AR')");
		db.execSQL("insert into t_state(name,abbr) values('California', 'CA')");
		db.execSQL("insert into t_state(name,abbr) values('Colorado', 'CO')");
		db.execSQL("insert into t_state(name,abbr) values('Connecticut', 'CT')");
		db.execSQL("insert into t_state(name,abbr) values('Delaware', 'DE')");
		db.execSQL("insert into t_state(name,abbr) values('District of Columbia', 'DC')");
		db.execSQL("insert into t_state(name,abbr) values('Florida', 'FL')");
		db.execSQL("insert into t_state(name,abbr) values('Georgia', 'GA')");
		db.execSQL("insert into t_state(name,abbr) values('Hawaii', 'HI')");
		db.execSQL("insert into t_state(name,abbr) values('Idaho', 'ID')");
		db.execSQL("insert into t_state(name,abbr) values('Illinois', 'IL')");
		db.execSQL("insert into t_state(name,abbr) values('Indiana', 'IN')");
		db.execSQL("insert into t_state(name,abbr) values('Iowa', 'IA')");
		db.execSQL("insert into t_state(name,abbr) values('Kansas', 'KS')");
		db.execSQL("insert into t_state(name,abbr) values('Kentucky', 'KY')");
		db.execSQL("insert into t_state(name,abbr) values('Louisiana', 'LA')");
		db.execSQL("insert into t_state(name,abbr) values('Maine', 'ME')");
		db.execSQL("insert into t_state(name,abbr) values('Maryland', 'MD')");
		db.execSQL("insert into t_state(name,abbr) values('Massachusetts', 'MA')");
		db.execSQL("insert into t_state(name,abbr) values('Michigan', 'MI')");
		db.execSQL("insert into t_state(name,abbr) values('Minnesota', 'MN')");
		db.execSQL("insert into t_state(name,abbr) values('Mississippi', 'MS')");
		db.execSQL("insert into t_state(name,abbr) values('Missouri', 'MO')");
		db.execSQL("insert into t_state(name,abbr) values('Montana', 'MT')");
		db.execSQL("insert into t_state(name,abbr) values('Nebraska', 'NE')");
		db.execSQL("insert into t_state(name,abbr) values('Nevada', 'NV')");
		db.execSQL("insert into t_state(name,abbr) values('New Hampshire', 'NH')");
		db.execSQL("insert into t_state(name,abbr) values('New Jersey', 'NJ')");
		db.execSQL("insert into t_state(name,abbr) values('New Mexico', 'NM')");
		db.execSQL("insert into t_state(name,abbr) values('New York', 'NY')");
		db.execSQL("insert into t_state(name,abbr) values('North Carolina', 'NC')");
		db.execSQL("insert into t_state(name,abbr) values('North Dakota', 'ND')");
		db.execSQL("insert into t_state(name,abbr) values('Ohio', 'OH')");
		db.execSQL("insert into t_state(name,abbr) values('Oklahoma', 'OK')");
		db.execSQL("insert into t_state(name,abbr) values('Oregon', 'OR')");
		db.execSQL("insert into t_state(name,abbr) values('Pennsylvania', 'PA')");
		db.execSQL("insert into t_state(name,abbr) values('Rhode Island', 'RI')");
		db.execSQL("insert into t_state(name,abbr) values('South Carolina', 'SC')");
		db.execSQL("insert into t_state(name,abbr) values('South Dakota', 'SD')");
		db.execSQL("insert into t_state(name,abbr) values('Tennessee', 'TN')");
		db.execSQL("insert into t_state(name,abbr) values('Texas', 'TX')");
		db.execSQL("insert into t_state(name,abbr) values('Utah', 'UT')");
		db.execSQL("insert into t_state(name,abbr) values('Vermont', 'VT')");
		db.execSQL("insert into t_state(name,abbr) values('Virginia', 'VA')");
		db.execSQL("insert into t_state(name,abbr) values('Washington', 'WA')");
		db.execSQL("insert into t_state(name,abbr) values('West Virginia', 'WV')");
		db.execSQL("insert into t_state(name,abbr) values('Wisconsin', 'WI')");
		db.execSQL("insert into t_state(name,abbr) values('Wyoming', 'WY')");

		// Appointment reminders kept with their calendar event (see entry.CalendarAlertEntry).
		db.execSQL("create table if not exists t_calendar_alert(_id integer primary key autoincrement,service_time integer,service_name varchar(128),"
				+ "service_desc varchar(256),order_id varchar(64),my_service_id varchar(64),event_id integer)");
		// Card payments whose report to the server failed.
		db.execSQL("create table if not exists t_order(id integer primary key autoincrement,order_id varchar(64),payment varchar(20),card_num varchar(32),"
				+ "transaction_id varchar(64),favorite_id varchar(64),customerProfileId varchar(64),customerPaymentProfileId varchar(64),"
				+ "firstName varchar(64),lastName varchar(64),phone varchar(20),address varchar(128),zipCode varchar(10),city varchar(64),"
				+ "state varchar(10),order_type varchar(10),billingId varchar(64))");
	}

	// 当数据库版本改变时，会调用该函数
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops push_info and t_state before onCreate recreates them, so a stored us_id is lost
		// and uu_id is regenerated from this instance's tempUUid. t_calendar_alert and t_order are
		// not dropped; they survive because onCreate creates them with "if not exists".
		db.execSQL("DROP TABLE IF EXISTS " + Tables.PUSHINFO);
		db.execSQL("DROP TABLE IF EXISTS t_state");
		// test_info is dropped only when the flag is on, matching the case in which onCreate will
		// create it again.
		if (textInfo) {
			db.execSQL("DROP TABLE IF EXISTS " + Tables.TestInfo);
		}
		onCreate(db);
	}

	/**
	 * 从数据库中获取可写类型实例
	 * 
	 * @return 可写的数据库
	 */
	public SQLiteDatabase openWriteDB() {
		return DatabaseHelper.this.getWritableDatabase();
	}

	/**
	 * 获取数据表push_info的usreid字段的值， 这里的usreid实际上是推送功能端的usreid
	 * 不管usreid id还是uuid, 这里都以id=1, 为条件去查询
	 * 
	 * @return us_id字段的值
	 */
	public String getUserId() {
		// Both no-argument forms hard-wire row id '1', the only row onCreate inserts.
		return getUserId("1");
	}

	/**
	 * 更新数据表push_info里的usreid字段的值,默认都是以id=1更新
	 */
	public void updateUserId(String userId) {
		updateUserId("1", userId);
	}

	/**
	 * 获取sqllite的pushinof数据表里名为uu_id的字段的值，这里是推送用途 没有记录 则返回null
	 * 
	 * @return uu_id字段的值
	 */
	public String getUuId() {
		SQLiteDatabase db = getReadableDatabase();
		String[] params = { "1" };
		// The id is bound through the ? placeholder. If several rows matched, the loop would keep
		// the last one; with no match, uuId stays null.
		Cursor c = db.rawQuery("select * from " + Tables.PUSHINFO + " where " + PushColumns.ID + "=?",
				params);
		String uuId = null;
		while (c.moveToNext()) {
			uuId = c.getString(c.getColumnIndex(PushColumns.PUSH_UU_ID));
		}
		c.close();
		// Because of this close, every call reopens the database; the cursor is closed first since
		// it reads from that database.
		db.close();
		return uuId;
	}

	/**
	 * 获取数据表push_info(us_id) 推送id若没有记录 则为空
	 * 
	 * @param id
	 *            例如id=1
	 * @return USER_ID
	 */
	public String getUserId(String id) {
		// Works like getUuId but reads us_id for any given id. For id "1" on a fresh database it
		// returns the empty string, and for an id with no row it returns null.
		SQLiteDatabase db = getReadableDatabase();
		String[] params = { id };
		Cursor c = db.rawQuery("select * from " + Tables.PUSHINFO + " where " + PushColumns.ID + "=?",
				params);
		String usrID = null;
		while (c.moveToNext()) {
			usrID = c.getString(c.getColumnIndex(PushColumns.PUSH_US_ID));
		}
		c.close();
		db.close();
		return usrID;
	}

	/**
	 * 设定id U_ID 默认存到存到数据表push_info(us_id)
	 * 
	 * @param id   例如id=1
	 * @param userId
	 */
	public void updateUserId(String id, String userId) {
		SQLiteDatabase db = openWriteDB();
		ContentValues cv = new ContentValues();
		cv.put(PushColumns.PUSH_US_ID, userId);
		// If no row has that id, update changes zero rows and inserts nothing, so the value is
		// dropped without any error.
		db.update(Tables.PUSHINFO, cv, PushColumns.ID + " = ?", new String[] { id });
		db.close();
	}

	/**
	 * 同步方法 插入字段id内容时间默认为系统时间 用于debug测试存放内容
	 * 
	 * @param content
	 */
	public synchronized void insertTextDb(String content) {
		// With textInfo false the method does nothing; synchronized serializes calls on this
		// helper instance.
		if (textInfo) {
			SQLiteDatabase db = DatabaseHelper.this.getWritableDatabase();
			StringBuffer sql = new StringBuffer("insert into " + Tables.TestInfo + "(");
			sql.append(TsetColumns.ID + ",");
			sql.append(TsetColumns.CONTENT);
			sql.append(")values(");
			// The pattern yields 19 characters (4+1+2+1+2+1+2+1+2+1+2), which fits the varchar(20)
			// id column; the time uses the device's default time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = formatter.format(new Date());
			sql.append("?,");
			sql.append("?)");
			// The date and content are passed as bound arguments rather than spliced into the SQL
			// text.
			db.execSQL(sql.toString(), new Object[] { date, content });
			db.close();
		}
	}

	/**
	 * 取得UUID
	 * 
	 * @param context
	 * @return IMEI，无效时为随机UUID
	 */
	private String generateUuId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// getDeviceId can return null. Null, or any length other than 15, falls back to a random
		// 36-character UUID; both cases fit the varchar(64) uu_id column.
		String imei = tm.getDeviceId();

		if (imei == null || imei.length() != 15) {
			imei = UUID.randomUUID().toString();
		}

		return imei;
	}

	/**
	 * 生成一个UUID存到临时变量
	 */
	private void setTempUUid(Context context) {
		// Called from each constructor so the value is ready before onCreate can run.
		tempUUid = generateUuId(context);
	}
}

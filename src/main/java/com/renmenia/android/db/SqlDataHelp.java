/*
 * Opens one SQLite database file per account and offers generic insert, update, query and delete
 * helpers over it, creating table_offline as its only table. The write methods open the database,
 * do their work and close it again, while the query methods return an open Cursor that the caller
 * must close. The liteDatabase field is shared by every method and reassigned on each call.
 * createTable works on whichever database is in that field, which is the one the current call just
 * opened or the one handed to onCreate.
 */
package com.renmenia.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SqlDataHelp extends SQLiteOpenHelper {

    /**
     * 表名
     */
    public static final String TABLE_OFFLINE = "table_offline";

    /**
     * 主键，唯一
     */
    public static final String Column_Id = "id";

    /**
     * 设备名
     */
    public static final String Column_DeviceName = "deviceName";

    /**
     * 设备部位
     */
    public static final String Column_DevicePart = "devicePart";

    /**
     * 测量时间
     */
    public static final String Column_MeasureTime = "measureTime";

    /**
     * 设备温度
     */
    public static final String Column_Temperature = "temperature";

    /**
     * 设备湿度
     */
    public static final String Column_Humidity = "humidity";


    /**
     * 设备环境温度
     */
    public static final String Column_RoomTemperature = "roomTemperature";


    /**
     * Raising this runs onUpgrade, which drops the older tables and creates table_offline only
     * when it is missing, so unsent offline readings are kept.
     */
    private static int version = 4;
    /**
     * Appended to the account, so an account abc opens the file abc_tm.db and each account keeps
     * separate offline data.
     */
    private static String DbName = "_tm.db";
    private SQLiteDatabase liteDatabase;

    public SqlDataHelp(Context context, String account) {
        super(context, account + DbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The field must be set before createTable, because createOfflineTable runs its SQL on
        // liteDatabase rather than on a parameter.
        liteDatabase = db;
        createTable();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only these older table names are dropped, not table_offline, which onCreate keeps if it
        // already exists.
        db.execSQL("DROP TABLE IF EXISTS curr_temp");
        db.execSQL("DROP TABLE IF EXISTS offline_temp");
        db.execSQL("DROP TABLE IF EXISTS offline_data");
        onCreate(db);
    }

    private synchronized void createTable() {
        createOfflineTable();
    }

    /**
     * Builds the column list in parentheses and runs CREATE TABLE IF NOT EXISTS, so running it
     * against a database that already has the table changes nothing; liteDatabase must already be
     * open.
     */
    public void createOfflineTable() {
        StringBuffer columnsSb = new StringBuffer();
        columnsSb.append("(");
        columnsSb.append(Column_Id + " integer primary key,");
        columnsSb.append(Column_DeviceName + " text,");
        columnsSb.append(Column_DevicePart + " text,");
        columnsSb.append(Column_MeasureTime + " long,");
        columnsSb.append(Column_Temperature + " double,");
        columnsSb.append(Column_Humidity + " double,");
        columnsSb.append(Column_RoomTemperature + " double");
        columnsSb.append(")");

        liteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OFFLINE + columnsSb.toString());
    }

    /**
     * 插入一条数据
     */
    public synchronized void insert(String tableName, ContentValues values) {
        liteDatabase = getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and here that
        // value is only logged.
        Log.e("db", "insert" + liteDatabase.insert(tableName, null, values));
        liteDatabase.close();
    }

    /**
     * 批量插入
     */
    public synchronized void batchInsert(String tableName, List<ContentValues> values) {
        liteDatabase = getWritableDatabase();
        liteDatabase.beginTransaction(); // 手动设置开始事务
        try {
            // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, so
            // such a row is skipped and the loop goes on; only a thrown exception stops the
            // commit.
            for (ContentValues contentValues : values) {
                liteDatabase.insert(tableName, null, contentValues);
            }
            liteDatabase.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
        } catch (Exception e) {
            // 插入失败时放弃整个事务
        } finally {
            liteDatabase.endTransaction();// 处理完成
            liteDatabase.close();
        }

    }

    /**
     * 更新一条数据
     */
    public synchronized void update(String tableName, ContentValues values, String whereId, String whereValue) {
        liteDatabase = getWritableDatabase();
        // whereValue is bound as a parameter, while whereId is placed into the SQL text as the
        // column name.
        liteDatabase.update(tableName, values, whereId + " = ? ", new String[] {whereValue});
        liteDatabase.close();
    }

    /**
     * 条件查询
     */
    public synchronized Cursor query(String tableName, String value, String whereId) {
        liteDatabase = getReadableDatabase();
        Cursor c = null;
        String sql = null;
        String[] args = null;
        // A null value reads the whole table, and whereId is then ignored.
        if (value == null) {
            sql = "SELECT * FROM " + tableName;
        } else {
            sql = "SELECT * FROM " + tableName + " WHERE " + whereId + "=?";
            args = new String[] {value};
        }
        try {
            c = liteDatabase.rawQuery(sql, args);
        } catch (Exception e) {
            e.printStackTrace();
            createTable();
            c = liteDatabase.rawQuery(sql, args);
        }
        return c;
    }

    /**
     * 按照条件查询出count条数据
     */
    public synchronized Cursor queryCount(String tableName, String value, String whereId, int count) {
        liteDatabase = getReadableDatabase();
        Cursor c = null;
        String sql = null;
        String[] args = null;
        // 把需要查询的内容放入sql语句
        if (value == null) {
            sql = "SELECT * FROM " + tableName;
        } else {
            sql = "SELECT * FROM " + tableName + " WHERE " + whereId + "=?";
            args = new String[] {value};
        }
        // A zero or negative count still asks for one row, e.g. count 0 appends " LIMIT 1" and
        // count 50 appends " LIMIT 50".
        count = count < 1 ? 1 : count;
        sql += " LIMIT " + count;
        try {
            c = liteDatabase.rawQuery(sql, args);
        } catch (Exception e) {
            e.printStackTrace();
            createTable();
            c = liteDatabase.rawQuery(sql, args);
        }
        return c;
    }

    /**
     * 表名，对应列名，查询条件
     */
    public synchronized Cursor queryWhere(String tableName, String[] selectionArgs, String[] whereId) {
        liteDatabase = getReadableDatabase();

        Cursor c = null;

        StringBuffer sb = new StringBuffer();
        // For whereId {"a", "b"} this builds "a = ? and b = ?"; selectionArgs must supply one
        // value per column, in the same order.
        for (int i=0;i<whereId.length;i++) {
            if (i == (whereId.length - 1)) {
                sb.append(whereId[i] + " = ?");
            } else {
                sb.append(whereId[i] + " = ?" + " and ");
            }
        }
        try {
            c = liteDatabase.query(tableName, null, sb.toString(), selectionArgs,
                    null, null, null);
        } catch (Exception e) {

            e.printStackTrace();
            createTable();
            c = liteDatabase.query(tableName, null, sb.toString(), selectionArgs,
                    null, null, null);
        }
        return c;
    }

    /**
     * 删除表中所有数据
     */
    public void delAll(String tableName) {
        liteDatabase = getWritableDatabase();
        // A null where clause deletes every row but keeps the table.
        liteDatabase.delete(tableName, null, null);
        liteDatabase.close();
    }

    /**
     * 删除数据
     */
    public void del(String tableName, String whereId, String value) {
        liteDatabase = getWritableDatabase();
        liteDatabase
                .delete(tableName, whereId + "=?", new String[] {value});
        liteDatabase.close();
    }

    /**
     * Builds the same and-joined where clause as queryWhere; values pair with whereId by position.
     */
    public void del(String tableName, String[] whereId, String[] values) {
        liteDatabase = getWritableDatabase();

        StringBuffer sb = new StringBuffer();
        for (int i=0;i<whereId.length;i++) {
            if (i == (whereId.length - 1)) {
                sb.append(whereId[i] + " = ?");
            } else {
                sb.append(whereId[i] + " = ?" + " and ");
            }
        }
        liteDatabase.delete(tableName, sb.toString(), values);
        liteDatabase.close();
    }

    /**
     * 批量删除，如 delete from tablename where id in(1,2);
     */
    public void batchDelete(String tableName, String whereKey, ArrayList<Integer> whereValue) {
        // With no ids, valueString would be empty and the substring call that trims the last comma
        // would throw, so the method returns first.
        if (whereValue.isEmpty()) return;
        liteDatabase = getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        for (Integer value : whereValue) {
            // Each id is written into the SQL text, e.g. ids 3 and 7 build "3","7", and after the
            // trailing comma is cut the statement is delete from table_offline where id in
            // ("3","7").
            sb.append("\"" + value + "\",");
        }
        String valueString = sb.toString();
        valueString = valueString.substring(0, valueString.length() - 1);

        String sql = "delete from " + tableName + " where " + whereKey + " in (" + valueString + ")";
        Log.e("【batchDelete】",sql);
        liteDatabase.execSQL(sql);
        liteDatabase.close();
    }

    /**
     * 关闭数据库
     */
    @Override
    public void close() {
        // liteDatabase stays null until a method opens a database or onCreate hands one over.
        if (liteDatabase != null) {
            liteDatabase.close();
        }
    }

    public SQLiteDatabase getLiteDatabase() {
        return liteDatabase;
    }

    /**
     * Replaces the handle that createTable and the query retry paths run on.
     */
    public void setLiteDatabase(SQLiteDatabase liteDatabase) {
        this.liteDatabase = liteDatabase;
    }
}

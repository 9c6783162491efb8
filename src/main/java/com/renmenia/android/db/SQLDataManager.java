/*
 * Stores temperature readings offline through SqlDataHelp and hands them back for upload, using
 * one shared instance per process. Callers get the instance and call init with a Context and
 * account to open that account's database. They then save readings singly or in batches, read up
 * to a given number back with queryUploadDatas, and after an upload pass the returned row ids to
 * batchDelTempInfo. The save, delete and upload-query methods are synchronized on the shared
 * instance, and every cursor taken here is closed before the method returns.
 */
package com.renmenia.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.renmenia.android.mode.data.UploadData;

import java.util.ArrayList;

public class SQLDataManager {

    private Context mContext;

    private SqlDataHelp sqlDataHelp;
    /**
     * Created lazily on the first getInstance call, and it holds no database until init runs.
     */
    private static SQLDataManager dataManager;

    public static SQLDataManager getInstance() {
        if (dataManager == null) {
            dataManager = new SQLDataManager();
        }
        return dataManager;
    }

    public SqlDataHelp getSqlDataHelp() {
        return this.sqlDataHelp;
    }

    /**
     * Must run before any other method here, since sqlDataHelp stays null until then; calling it
     * again with another account points every later call at that account's database file.
     */
    public void init(Context mContext, String account) {
        this.mContext = mContext;
        sqlDataHelp = new SqlDataHelp(this.mContext, account);
    }

    /**
     * 判断是否存在
     */
    public boolean isExistData(String tableName, String id, String whereId) {
        boolean isExist = false;
        // id is the value and whereId the column, as SqlDataHelp.query expects; a null id drops
        // the where clause, so the result is then true whenever the table has any row.
        Cursor c = sqlDataHelp.query(tableName, id, whereId);
        if (c.getCount() > 0) {
            isExist = true;
        } else {
            isExist = false;
        }
        c.close();
        return isExist;
    }

    /**
     * 判断是否存在
     */
    public boolean isExistData(String tableName, String[] id, String[] whereId) {
        boolean isExist = false;
        // The arrays pair by position: whereId holds column names and id the values bound to each
        // ? in the where clause built by queryWhere.
        Cursor c = sqlDataHelp.queryWhere(tableName, id, whereId);
        if (c.getCount() > 0) {
            isExist = true;
        } else {
            isExist = false;
        }
        c.close();
        return isExist;
    }

    /**
     * 保存离线温度
     *
     */
    public synchronized void saveTempInfo(UploadData uploadData) {
        // Column_Id is left out so SQLite assigns the integer primary key; queryUploadDatas reads
        // that id back and batchDelTempInfo deletes by it.
        ContentValues values = new ContentValues();
        values.put(SqlDataHelp.Column_DeviceName, uploadData.deviceName);
        values.put(SqlDataHelp.Column_DevicePart, uploadData.devicePart);
        values.put(SqlDataHelp.Column_MeasureTime, uploadData.measureTime);
        values.put(SqlDataHelp.Column_Temperature, uploadData.temperature);
        values.put(SqlDataHelp.Column_Humidity, uploadData.humidity);
        values.put(SqlDataHelp.Column_RoomTemperature, uploadData.roomTemperature);
        sqlDataHelp.insert(SqlDataHelp.TABLE_OFFLINE, values);

    }

    /**
     * 批量保存离线温度数据
     */
    public synchronized void saveTempInfoBatch(final ArrayList<UploadData> uploadDatas) {
        // All rows are built first and passed in one call, so they are written inside a single
        // transaction rather than one commit per row.
        ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
        for (UploadData ud : uploadDatas) {
            ContentValues values = new ContentValues();
            values.put(SqlDataHelp.Column_DeviceName, ud.deviceName);
            values.put(SqlDataHelp.Column_DevicePart, ud.devicePart);
            values.put(SqlDataHelp.Column_MeasureTime, ud.measureTime);
            values.put(SqlDataHelp.Column_Temperature, ud.temperature);
            values.put(SqlDataHelp.Column_Humidity, ud.humidity);
            values.put(SqlDataHelp.Column_RoomTemperature, ud.roomTemperature);
            contentValues.add(values);
        }
        sqlDataHelp.batchInsert(SqlDataHelp.TABLE_OFFLINE, contentValues);
    }

    /**
     * 上传成功后，删除离线的温度数据
     *
     */
    public synchronized void batchDelTempInfo(ArrayList<Integer> uploadDatas) {
        Log.e("【batchDelTempInfo】", "size=" + uploadDatas.size());
        // The integers are row ids taken from UploadData.id as filled by queryUploadDatas; an
        // empty list returns inside batchDelete without opening the database.
        sqlDataHelp.batchDelete(SqlDataHelp.TABLE_OFFLINE, SqlDataHelp.Column_Id, uploadDatas);
    }

    /**
     * 查询少量的数据，批量上传所备份的数据。
     *
     */
    public synchronized ArrayList<UploadData> queryUploadDatas(int count, int userId, String account) {
        ArrayList<UploadData> uploadDatas = new ArrayList<UploadData>();
        // A null value makes queryCount skip the where clause, so this reads the first count rows
        // in the order SQLite returns them; a count of 0 or less is raised to 1.
        Cursor cursor = sqlDataHelp.queryCount(SqlDataHelp.TABLE_OFFLINE, null, null, count);
        if (cursor.getCount() > 0) {
            int indexId = cursor.getColumnIndex(SqlDataHelp.Column_Id);
            int indexDeviceName = cursor.getColumnIndex(SqlDataHelp.Column_DeviceName);
            int indexDevicePart = cursor.getColumnIndex(SqlDataHelp.Column_DevicePart);
            int indexMeasureTime = cursor.getColumnIndex(SqlDataHelp.Column_MeasureTime);
            int indexTemperature = cursor.getColumnIndex(SqlDataHelp.Column_Temperature);
            int indexHumidity = cursor.getColumnIndex(SqlDataHelp.Column_Humidity);
            int indexRoomTemperature = cursor.getColumnIndex(SqlDataHelp.Column_RoomTemperature);
            while (cursor.moveToNext()) {
                UploadData uploadData = new UploadData();
                uploadData.id = cursor.getInt(indexId);
                uploadData.deviceName = cursor.getString(indexDeviceName);
                uploadData.devicePart = cursor.getString(indexDevicePart);
                // userId and cellphone are not columns of the table, so each returned item takes
                // them from the arguments.
                uploadData.userId = userId;
                uploadData.cellphone = account;
                uploadData.measureTime = cursor.getLong(indexMeasureTime);
                uploadData.temperature = cursor.getDouble(indexTemperature);
                uploadData.humidity = cursor.getDouble(indexHumidity);
                uploadData.roomTemperature = cursor.getDouble(indexRoomTemperature);
                uploadDatas.add(uploadData);
            }
            cursor.close();
            return uploadDatas;
        }
        // An empty table yields an empty list, never null.
        cursor.close();
        return uploadDatas;
    }

}

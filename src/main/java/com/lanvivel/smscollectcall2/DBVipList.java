package com.lanvivel.smscollectcall2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBVipList {

    private SQLiteDatabase db;

    /**
     * 생성자
     *
     * @param db sqlite database handler
     */
    public DBVipList(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * VIP 리스트 레코드 갯수를 카운트
     * @param calledNumber 착신번호. NULL 일 경우 전체 레코드 갯수
     * @return 레코드 갯수, 커서가 없으면 -1
     * @throw SQLException 오류 발생
     */
    public int count(String calledNumber) throws SQLException {

        String query = null;
        String[] selectionArgs = null;
        if(calledNumber != null) {
            query =
                    "SELECT phone_number FROM t_vip_list"+
                            " WHERE phone_number = ?";
            selectionArgs = new String[]{calledNumber};
        } else {
            query =
                    "SELECT phone_number FROM t_vip_list";
        }

        Cursor c = db.rawQuery(query, selectionArgs);

        int count = -1;
        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    /**
     * Zero-padded fields in this order sort as text in time order, which deleteOldOne relies on.
     * Uses the default time zone.
     */
    private String getUpdateTime() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    /**
     * VIP 리스트 레코드 삽입.
     * @param phoneNumber 착신번호
     * @param displayName 별명
     * @return > 0 이면 성공
     */
    public long insert(String phoneNumber, String displayName) {
        // Throws NullPointerException on a null displayName. An empty name falls back to the
        // number.
        if(displayName.equals("")) displayName = phoneNumber;

        ContentValues values = new ContentValues();
        String updateTime = getUpdateTime();
        values.put("phone_number", phoneNumber);
        values.put("display_name", displayName);
        values.put("update_time", updateTime);
        // SQLiteDatabase.insert returns -1 on failure, otherwise the new row id.
        long result = db.insert("t_vip_list", null, values);
        return result;
    }

    /**
     * VIP 리스트 레코드 갱신.
     * @param phoneNumber 착신번호
     * @param displayName 별명
     * @return > 0 이면 성공
     */
    public long update(String phoneNumber, String displayName) {
        if(displayName.equals("")) displayName = phoneNumber;

        ContentValues values = new ContentValues();
        String updateTime = getUpdateTime();
        values.put("display_name", displayName);
        values.put("update_time", updateTime);

        String whereClause = "phone_number = ?";
        // Returns the number of rows changed, 0 if none matched. A null number becomes the text
        // "null".
        long result = db.update("t_vip_list", values, whereClause, new String[]{String.valueOf(phoneNumber)});
        return result;
    }

    /**
     * VIP 리스트 레코드 삭제, 번호가 null 일 경우 모두 삭제
     * @param phoneNumber 착신번호
     * @return > 0 : 삭제 성공
     */
    public long delete(String phoneNumber) {
        String whereClause = null;
        String[] whereArgs = null;
        if(phoneNumber != null) {
            whereClause = "phone_number = ?";
            whereArgs = new String[]{phoneNumber};
        }
        // A null where-clause deletes every row. The return value is the count of rows removed.
        return db.delete("t_vip_list", whereClause, whereArgs);
    }

    /**
     * 가장 오래된 레코드 삭제
     * @return > 0 : 삭제 성공
     */
    public long deleteOldOne() {
        // Every row sharing the minimum timestamp is deleted, which may be more than one within
        // the same second.
        String whereClause = "update_time = (SELECT MIN(update_time) FROM t_vip_list)";
        return db.delete("t_vip_list", whereClause, null);
    }

    /**
     * VIP 리스트를 별명 순으로 검색한다.
     *
     * @return VIP 리스트 커서
     * @throw SQLException 오류 발생
     */
    public Cursor select() throws SQLException {
        String query =
            "SELECT display_name, phone_number, update_time" +
            " FROM t_vip_list"+
            " ORDER BY display_name ASC";

        Cursor c = db.rawQuery(query, null);
        // The cursor comes back on its first row, and moveToFirst is false when the table is
        // empty. The caller must close it.
        if (c != null) c.moveToFirst();
        return c;
    }
}

package com.lanvivel.smscollectcall2;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Owns the helper and the writable database it opens.
 */
public class DBHandler {

    final String TAG = "DBHandler";

    private DBHelper helper;
    private SQLiteDatabase db;

    /**
     * Shares this handler's database, so its calls use the same connection.
     */
    public DBVipList vipList = null;

    /********
     * 생성자
     * @param context 컨텍스트
     *********/
    private DBHandler(Context context) {
        // DB핼퍼 객체 생성
        helper = new DBHelper(context);
        // 읽기 쓰기 속성 DB 오픈
        db = helper.getWritableDatabase();

        // VIP 리스트 헨들러 초기화
        vipList = new DBVipList(db);
    }

    /********
     * DB 헨들 초기화
     * @param context 컨텍스트
     *********/
    public static DBHandler open(Context context) throws SQLException {
        return new DBHandler(context);
    }

    /**
     * DB 헨들 종료
     */
    public void close() {
        helper.close();
    }
}

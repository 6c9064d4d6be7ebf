/*
 * Reads and writes a table-number entry held by a content provider as key/value rows, using column
 * names and a content URI kept as constants. getCursor queries every row with the three columns.
 * setTableNum takes that cursor first, only to log each row and to return false when it is null.
 * Then it deletes the table-number row when given null, or inserts one and updates instead when
 * the insert yields no URI.
 */
package com.fenletor.monitor.client.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log

class WebGoDatabase {

    companion object {
        @JvmField
        val TAG = WebGoDatabase::class.simpleName!!

        private const val AUTHORITY = "com.fenletor.WebGoProvider"
        private const val BASE_PATH = "webgo"

        @JvmField
        val ID: String = "_id"

        @JvmField
        val KEY: String = "key"

        @JvmField
        val VALUE: String = "value"

        /**
         * Value stored in the KEY column that marks the table-number row, used in the insert and
         * as the selection argument for delete and update.
         */
        @JvmField
        val KEY_TABLE_NUM: String = "KEY_TABLE_NUM"

        @JvmField
        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH)

        /**
         * Queries the WebGo content provider and returns the cursor object
         */
        fun getCursor(context: Context): Cursor? {
            // The logging loop looks up columns by these names, so each must stay in the
            // projection.
            val projection = arrayOf<String>(ID, KEY, VALUE)
            return context.contentResolver.query(CONTENT_URI, projection, null, null, null)
        }

        /**
         * 将桌号保存到WebGo ContentProvider。
         * 清除桌号此方法有副作用，会直接调用WebGo清除桌号。
         *
         * @param context Android Context
         * @param tableNum 桌号。如果传null将清除桌号
         * @return 查询游标为空时返回 false，否则返回 true
         */
        @JvmStatic
        @JvmOverloads
        fun setTableNum(context: Context, tableNum: String? = null): Boolean {

            // 先插入桌號，插入失敗時改為更新已有的記錄。
            val cursor = getCursor(context)
            if (cursor === null) {
                Log.d(TAG, "cursor is null")
                return false
            }

            var cv = ContentValues()

            // 記錄目前所有資料
            while (cursor.moveToNext()) {
                val rowId = cursor.getInt(cursor.getColumnIndex(ID))
                val key = cursor.getString(cursor.getColumnIndex(KEY))
                val value = cursor.getString(cursor.getColumnIndex(VALUE))

                Log.d(TAG, "ID: $rowId. KEY: $key. VALUE: $value")
            }
            // The cursor is closed before any write, and the rows it read do not change what is
            // written below.
            cursor.close()

            // 清桌號
            if (tableNum === null) {
                val whereClause = "$KEY = ?"
                val args = arrayOf(KEY_TABLE_NUM)
                // Removes every row whose key matches, and the returned count is ignored.
                context.contentResolver.delete(CONTENT_URI, whereClause, args)
            } else {
                // VALUES ('KEY_TABLE_NUM', ${tableNum})
                cv.put(KEY, KEY_TABLE_NUM)
                cv.put(VALUE, tableNum)

                val uri = context.contentResolver.insert(CONTENT_URI, cv)

                if (uri == null) {
                    // UPDATE ${table_name} SET VALUE = ${tableNum} WHERE KEY = KEY_TABLE_NUM
                    val whereClause = "$KEY = ?"
                    val args = arrayOf(KEY_TABLE_NUM)
                    // cv still holds KEY, so the update writes the same key back along with the
                    // new value.
                    context.contentResolver.update(CONTENT_URI, cv, whereClause, args)
                }
            }
            // Reached even if the delete or update changed no rows.
            return true
        }
    }
}

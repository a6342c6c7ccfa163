/*
 * Keeps chat users in one SQLite table keyed by session_id, through a single shared helper.
 * saveUsers upserts, so a session_id that is already stored has its row replaced and the latest
 * name and head win. queryByUserId returns the matching row, or a blank User, never null.
 */
package com.elvator.chat.sdk.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.elvator.chat.sdk.bean.User

/**
 * The users the chat has met, kept on the device.
 */
class IMDataBase private constructor(context: Context) : SQLiteOpenHelper(context, "star_im.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE user (session_id TEXT PRIMARY KEY, name TEXT, head TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun saveUsers(users: List<User>) {
        for (user in users) {
            val values = ContentValues()
            values.put("session_id", user.session_id)
            values.put("name", user.name)
            values.put("head", user.head)
            writableDatabase.insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /** The user, or an empty User when the id is unknown. */
    fun queryByUserId(id: String?): User {
        val user = User()
        // A null id is searched as an empty string, so it matches only a row stored with an empty
        // session_id.
        readableDatabase.query("user", null, "session_id = ?", arrayOf(id ?: ""), null, null, null).use {
            if (it.moveToFirst()) {
                // Columns are read by position, which relies on the CREATE TABLE order:
                // session_id, name, head.
                user.session_id = it.getString(0)
                user.name = it.getString(1)
                user.head = it.getString(2)
            }
        }
        return user
    }

    companion object {
        private var instance: IMDataBase? = null

        @Synchronized
        fun getInstance(context: Context): IMDataBase =
            instance ?: IMDataBase(context.applicationContext).also { instance = it }
    }
}

package com.eldador.remindme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

// The SQLite store of the reminders.
public class ReminderDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ReminderDatabase";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_REMINDERS = "ReminderTable";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DATE = "date";
    private static final String KEY_TIME = "time";

    public ReminderDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_REMINDERS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_TITLE + " TEXT,"
                + KEY_DATE + " TEXT,"
                + KEY_TIME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMINDERS);
        onCreate(db);
    }

    // Stores a new reminder and returns its id.
    public int addReminder(String title, String date, String time) {
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(TABLE_REMINDERS, null, values(title, date, time));
        db.close();
        return (int) id;
    }

    // Returns the reminder with this id, or null when there is none.
    public Reminder getReminder(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_REMINDERS, new String[]{KEY_ID, KEY_TITLE, KEY_DATE, KEY_TIME},
                KEY_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
        Reminder reminder = null;
        if (cursor.moveToFirst()) {
            reminder = read(cursor);
        }
        cursor.close();
        db.close();
        return reminder;
    }

    public List<Reminder> getAllReminders() {
        List<Reminder> reminders = new ArrayList<Reminder>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_REMINDERS, new String[]{KEY_ID, KEY_TITLE, KEY_DATE, KEY_TIME},
                null, null, null, null, KEY_ID);
        while (cursor.moveToNext()) {
            reminders.add(read(cursor));
        }
        cursor.close();
        db.close();
        return reminders;
    }

    public int updateReminder(int id, String title, String date, String time) {
        SQLiteDatabase db = getWritableDatabase();
        int rows = db.update(TABLE_REMINDERS, values(title, date, time),
                KEY_ID + "=?", new String[]{String.valueOf(id)});
        db.close();
        return rows;
    }

    public void deleteReminder(Reminder reminder) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_REMINDERS, KEY_ID + "=?", new String[]{String.valueOf(reminder.getId())});
        db.close();
    }

    private static ContentValues values(String title, String date, String time) {
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, title);
        values.put(KEY_DATE, date);
        values.put(KEY_TIME, time);
        return values;
    }

    private static Reminder read(Cursor cursor) {
        return new Reminder(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
    }
}

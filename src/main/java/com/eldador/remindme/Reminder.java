package com.eldador.remindme;

// A stored reminder: its title, the date (dd/MM/yyyy) and the time (HH:mm) it is due.
public class Reminder {

    private int mId;
    private String mTitle;
    private String mDate;
    private String mTime;

    public Reminder(int id, String title, String date, String time) {
        mId = id;
        mTitle = title;
        mDate = date;
        mTime = time;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDate() {
        return mDate;
    }

    public String getTime() {
        return mTime;
    }
}

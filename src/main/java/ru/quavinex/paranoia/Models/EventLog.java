package ru.quavinex.paranoia.Models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the event log. The time is kept in whole seconds.
 */
public class EventLog {
    private int id;
    private int type;
    private String name;
    private long time;

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Date and time separated by one space, e.g. "17.12.2026 10:15:00"; EventLogAdapter splits
     * it there.
     */
    public String getFormatedTime() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date(time * 1000));
    }
}

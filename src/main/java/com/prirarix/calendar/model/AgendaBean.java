package com.prirarix.calendar.model;

import com.prirarix.baselib.util.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An agenda or a to-do (agendaType 1). Times are in milliseconds in the app and in seconds on the
 * server; finishDays and delDays hold the start times, in seconds, of the occurrences of a
 * repeating agenda that were finished or deleted.
 */
public class AgendaBean implements Serializable, Cloneable, Comparable<AgendaBean> {

    private int id;
    private String title;
    private String location;
    private boolean fullDay;
    private long startTime;
    private long endTime;
    /** index into AgendaOptHelper.getRepeatText(), 0 is no repeat */
    private int repeats;
    private long repeatEndTime;
    /**
     * This is the index of the chosen text in AgendaOptHelper's notify lists.
     */
    private int remind;
    private long customRemind;
    /** 0 system, 1 own, 2 from an app, 3 birthday, or a custom calendar type */
    private int type = 1;
    private String remark;
    /** 0 agenda, 1 to-do */
    private int agendaType;
    /** 1 when finished */
    private int state;
    /** in seconds */
    private long finishTime;
    private int importance;
    private String sourceFrom;
    /**
     * These lists are never null after construction. clone copies them, so marking a copy's days
     * leaves the original unchanged.
     */
    private List<Long> finishDays = new ArrayList<>();
    private List<Long> delDays = new ArrayList<>();

    /** the repeating agenda this occurrence was expanded from; it travels with the occurrence */
    private AgendaBean raw;
    /**
     * This flag is transient: it marks the headings of the to-do list and is not serialized.
     */
    private transient boolean isTimeDivider;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isFullDay() {
        return fullDay;
    }

    public void setFullDay(boolean fullDay) {
        this.fullDay = fullDay;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getRepeats() {
        return repeats;
    }

    public void setRepeats(int repeats) {
        this.repeats = repeats;
    }

    public long getRepeatEndTime() {
        return repeatEndTime;
    }

    public void setRepeatEndTime(long repeatEndTime) {
        this.repeatEndTime = repeatEndTime;
    }

    public int getRemind() {
        return remind;
    }

    public void setRemind(int remind) {
        this.remind = remind;
    }

    public long getCustomRemind() {
        return customRemind;
    }

    public void setCustomRemind(long customRemind) {
        this.customRemind = customRemind;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getAgendaType() {
        return agendaType;
    }

    public void setAgendaType(int agendaType) {
        this.agendaType = agendaType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }

    public String getSourceFrom() {
        return sourceFrom;
    }

    public void setSourceFrom(String sourceFrom) {
        this.sourceFrom = sourceFrom;
    }

    public List<Long> getFinishDays() {
        return finishDays;
    }

    public List<Long> getDelDays() {
        return delDays;
    }

    public AgendaBean getRaw() {
        return raw;
    }

    public void setRaw(AgendaBean raw) {
        this.raw = raw;
    }

    public boolean isTimeDivider() {
        return isTimeDivider;
    }

    public void setIsTimeDivider(boolean isTimeDivider) {
        this.isTimeDivider = isTimeDivider;
    }

    /**
     * A repeating agenda is finished on the days in finishDays; anything else by its state.
     */
    public boolean isFinish() {
        // To-dos are always judged by state, even when they repeat.
        if (agendaType != 1 && repeats != 0) {
            for (Long day : finishDays) {
                // Stored days are in seconds and startTime is in milliseconds. A day of 1700000000
                // matches any occurrence starting within that same day, such as 1700000000000.
                if (TimeUtils.isSameDay(startTime, day * 1000)) {
                    return true;
                }
            }
            return false;
        }
        return state == 1;
    }

    /**
     * The copy gets its own finishDays and delDays.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone shares every other field.
        AgendaBean copy = (AgendaBean) super.clone();
        copy.finishDays = new ArrayList<>(finishDays);
        copy.delDays = new ArrayList<>(delDays);
        return copy;
    }

    @Override
    public int compareTo(AgendaBean other) {
        // The values are compared rather than subtracted, because a long difference can overflow
        // and does not fit an int. Only the start time counts, so agendas starting together
        // compare equal.
        return startTime < other.startTime ? -1 : (startTime == other.startTime ? 0 : 1);
    }
}

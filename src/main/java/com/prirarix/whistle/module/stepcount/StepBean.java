package com.prirarix.whistle.module.stepcount;

import java.io.Serializable;
import java.util.Date;

/**
 * The steps of one day; time is the start of that day. Two beans are equal when they are of the
 * same day.
 */
public class StepBean implements Serializable {
    private long time;
    private int steps;

    public Date getTime() {
        return new Date(time);
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * Equality looks only at the day, not the steps. A set therefore keeps one bean per day,
     * whatever its count.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof StepBean && ((StepBean) o).time == time;
    }

    @Override
    public int hashCode() {
        // This is the same hash as Long.hashCode(time), which keeps it consistent with equals.
        return (int) (time ^ (time >>> 32));
    }
}

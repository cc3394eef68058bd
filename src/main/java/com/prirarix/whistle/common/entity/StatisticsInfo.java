package com.prirarix.whistle.common.entity;

import java.util.Map;

/**
 * The ratings of an app: the average and how many users gave each score ("1" to "5").
 */
public class StatisticsInfo {

    private float average;
    private Map<String, Integer> score;

    public float getAverage() {
        return average;
    }

    /**
     * Keys are the strings "1" to "5", so look up "5", not the number 5.
     */
    public Map<String, Integer> getScore() {
        return score;
    }
}

/*
 * Wraps a list of schools returned by a search. Each SchoolItemInfo carries a name, domain, pinyin
 * keys, an active-user count and map offsets. Callers can test whether a school lies within 5000
 * of given coordinates, which stores the computed distance on the item, and can sort items by
 * pinyin.
 */
package com.prirarix.whistle.common.entity;

import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CommonUtils;

import java.io.Serializable;
import java.util.List;

public class GetSchoolListResultBean implements Serializable{


    private List<SchoolItemInfo> items;

    public List<SchoolItemInfo> getItems() {
        return items;
    }

    public void setItems(List<SchoolItemInfo> items) {
        this.items = items;
    }

    /**
     * The natural order is by pinyin, so Collections.sort on a list of items orders them by that
     * string.
     */
    public static class SchoolItemInfo implements Serializable,Comparable<SchoolItemInfo>{
            private String name;

            private String domain;

            private String  pinyin;

            private String search_pinyin; /** 标识拼音 */

            private String school_num; /** 活跃用户数 */

            private double offset_map_x; /** 经度偏移量 */

            private double offset_map_y;/** 纬度偏移量*/
        private double  distance;  /** for distance*/

        public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getDomain() {
                return domain;
            }

            public void setDomain(String domain) {
                this.domain = domain;
            }

            public String getPinyin() {
                return pinyin;
            }

            public void setPinyin(String pinyin) {
                this.pinyin = pinyin;
            }

            public String getSearch_pinyin() {
                // A missing search key becomes an empty string, so callers can run string
                // operations without a null check.
                return search_pinyin == null ? "" : search_pinyin;
            }

            public void setSearch_pinyin(String search_pinyin) {
                this.search_pinyin = search_pinyin;
            }

            public String getSchool_num() {
                // A missing count is reported as "0".
                return school_num == null ? "0" : school_num;
            }

            public void setSchool_num(String school_num) {
                this.school_num = school_num;
            }

            public double getOffset_map_x() {
                return offset_map_x;
            }

            public void setOffset_map_x(double offset_map_x) {
                this.offset_map_x = offset_map_x;
            }

            public double getOffset_map_y() {
                return offset_map_y;
            }

            public void setOffset_map_y(double offset_map_y) {
                this.offset_map_y = offset_map_y;
            }
            public boolean isAround(double x,double y){
                // The caller's coordinates go first and this school's offsets second. The result
                // overwrites the stored distance, which getDistance returns; it is 0.0 until
                // isAround has run.
                distance = CommonUtils.distanceMeters(x,y,offset_map_x,offset_map_y);
                AppLogger.debug("SelectSchoolActivity","school name is " + getName() + " and the distance is " + distance);
                // The bound is inclusive, so a distance of exactly 5000 counts as around.
                return distance <= 5000;
            }

            public double  getDistance(){
                return distance;
            }

            @Override
            public int compareTo(SchoolItemInfo another) {
                // String.compareTo is case-sensitive and compares UTF-16 code units, so "Beijing"
                // sorts before "beijing".
                return pinyin.compareTo(another.pinyin);
            }
        }
    }

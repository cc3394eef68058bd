package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * A row of a table card (template 4): up to four cells sharing 12 columns.
 */
public class TableCardRowBean {

    private List<TableCellBean> data;

    public List<TableCellBean> getData() {
        return data;
    }

    public static class TableCellBean {
        private String text;
        private String color;
        /** columns taken, of 12 */
        private int span;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        /**
         * The spans in a row share 12 columns: four cells of 3 fill it, and so do 6, 3 and 3.
         */
        public int getSpan() {
            return span;
        }

        public void setSpan(int span) {
            this.span = span;
        }
    }
}

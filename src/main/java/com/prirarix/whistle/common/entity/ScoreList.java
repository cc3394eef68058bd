package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of getScoreList: a page of the user's points records, either earned by tasks or spent on
 * gifts.
 */
public class ScoreList {

    private List<TaskListBean> task_list;
    private List<ReceiveGiftList.ReceiveGiftBean> send_list;

    public List<TaskListBean> getTask_list() {
        return task_list;
    }

    /**
     * Reuses the gift entry type. Here each entry is a gift the user sent, paid with prevail_price
     * points.
     */
    public List<ReceiveGiftList.ReceiveGiftBean> getSend_list() {
        return send_list;
    }

    /**
     * Points earned by a task.
     */
    public static class TaskListBean {
        private String task_type;
        /**
         * Points gained by the task. Points spent on gifts appear in send_list instead.
         */
        private int score;
        /** in seconds */
        private long create_time;

        public String getTask_type() {
            return task_type;
        }

        public int getScore() {
            return score;
        }

        public long getCreate_time() {
            return create_time;
        }
    }
}

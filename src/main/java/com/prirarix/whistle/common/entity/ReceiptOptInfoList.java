/*
 * Holds receipt statistics for one message: the per-option receipt counts, the server's total
 * count, and deleted and send flags. The total from getAllReceiptCount is summed from the option
 * list, and it is kept separate from all_count.
 */
package com.prirarix.whistle.common.entity;

import com.prirarix.whistle.common.utils.ListUtils;

import java.io.Serializable;
import java.util.List;

public class ReceiptOptInfoList implements Serializable {
    
    private int all_count;
    
    private int delete_flag;
    
    /**
     * Defaults to 1 until it is set otherwise.
     */
    private int isSendFlag = 1;
    
    /**
     * 回执集合
     */
    private List<ReceiptOptInfoBean> optList;
    
    public List<ReceiptOptInfoBean> getOptList() {
        return optList;
    }
    
    public void setOptList(List<ReceiptOptInfoBean> optList) {
        this.optList = optList;
    }
    
    /**
     * Adds up the per-option counts and returns 0 when ListUtils.isEmpty reports no options. For
     * example, options with counts 3 and 4 give 7.
     */
    public int getAllReceiptCount() {
        int count = 0;
        if (!ListUtils.isEmpty(optList)) {
            for (ReceiptOptInfoBean stateBean : optList) {
                count += stateBean.getCount();
            }
        }
        return count;
    }
    
    public int getAll_count() {
        return all_count;
    }
    
    public void setAll_count(int all_count) {
        this.all_count = all_count;
    }
    
    public int getDelete_flag() {
        return delete_flag;
    }
    
    public void setDelete_flag(int delete_flag) {
        this.delete_flag = delete_flag;
    }
    
    public boolean isDeleted() {
        // Only a flag of exactly 1 counts as deleted, and any other value does not.
        return this.delete_flag == 1;
    }
    
    public int getIsSendFlag() {
        return isSendFlag;
    }
    
    public void setIsSendFlag(int isSendFlag) {
        this.isSendFlag = isSendFlag;
    }
    
    /**
     * One receipt option label together with the number of recipients who chose it.
     */
    public static class ReceiptOptInfoBean implements Serializable {
        
        private String opt;
        
        private int count;
        
        public String getOpt() {
            return opt;
        }
        
        public void setOpt(String opt) {
            this.opt = opt;
        }
        
        public int getCount() {
            return count;
        }
        
        public void setCount(int count) {
            this.count = count;
        }
        
    }
    
}

/*
 * Stores and reads notices, sent notices, app messages, system messages and user records through
 * two database helpers. It writes NoticeBean fields into ContentValues rows and rebuilds beans
 * from cursors. Two marker rows, msg_type 10086 and 10087, stand in the notice list for the newest
 * app message and the newest system message, and the save, clear and delete methods keep these
 * rows in step with the messages they point to. List pages and the unread summary are built in a
 * Runnable posted through runOnMainThread, and the result reaches the callback through
 * runOnWorkerThread. State changes go out through BroadcastUtils, and notifyUnreadChanged
 * recomputes and broadcasts the unread total and the latest message.
 */
package com.prirarix.whistle.common.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.db.HistoryDbHelper;
import com.prirarix.whistle.common.db.UserDbHelper;
import com.prirarix.whistle.common.entity.AccountInfo;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.MsgReadState;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeDbManager {
    public WhistleApplication app;
    private Handler workerHandler; // 用于通知数据或者将通知回调
    private Handler mainHandler; // 用于查询等将在子线程执行的操作
    // 用于缓存用户数据
    public HashMap<String, UserBean> userCache = new HashMap<>();

    public static final String TAG = NoticeDbManager.class.getSimpleName();

    /**
     * Built in the constructor and used only for account rows. getAccountList closes it after
     * every read.
     */
    public UserDbHelper noticeDao;
    /**
     * The constructor does not assign this helper, so it has to be set before any method that uses
     * it runs.
     */
    public HistoryDbHelper dbHelper;

    public NoticeDbManager(WhistleApplication application) {
        app = application;
        noticeDao = new UserDbHelper(application);
        // runOnMainThread posts to the handler returned by getWorkHandler, and runOnWorkerThread
        // posts to the one returned by getMainHandler. Every loader below runs its queries through
        // the first and delivers results through the second, so swapping these two assignments
        // swaps the threads that do each job.
        mainHandler = app.getWorkHandler();
        workerHandler = app.getMainHandler();
    }

    public final void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public final void runOnWorkerThread(Runnable runnable) {
        workerHandler.post(runnable);
    }

    public static String userDirPath(String dir) {
        // For example, dir "abc" gives the app root path followed by "/user/abc".
        return WhistleUtils.getAppRootPath() + "/user/" + dir;
    }

    /**
     * 保存用户数据，仅在数据库中已存在该用户时更新
     * 
     * @param user
     * @param myInfo
     */
    public final void saveUserInfo(String user, UserBean myInfo) {
        ContentValues values = new ContentValues();
        // my_info holds the whole UserBean as Gson JSON, and getAccountList parses it back. If no
        // account row exists for user, nothing is written.
        values.put("my_info", WhistleUtils.gson.toJson(myInfo));
        Cursor c = null;
        try {
            c = noticeDao.queryAccount(user);
            if (c.moveToNext()) {
                noticeDao.updateAccount(user, values);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * 获取用户列表
     */
    public final List<AccountInfo> getAccountList() {
        Cursor c = null;
        List<AccountInfo> list = new ArrayList<AccountInfo>();
        // The query runs outside the try block, so an exception thrown here reaches the caller
        // instead of producing an empty list.
        c = noticeDao.queryAccounts();
        try {
            while (c.moveToNext()) {
                AccountInfo ai = new AccountInfo();
                ai.username = c.getString(c.getColumnIndex("user_name"));
                // 不在内存中保留密码
                ai.password = "";
                ai.autoLogin = c.getInt(c.getColumnIndex("auto_save")) == 1;
                String myInfo = c.getString(c.getColumnIndex("my_info"));
                if (!TextUtils.isEmpty(myInfo)) {
                    // A null or empty my_info leaves ai.myInfo unset rather than failing the row.
                    ai.myInfo = new Gson().fromJson(myInfo, UserBean.class);
                }
                list.add(ai);
            }
        } catch (Exception e) {
            // An exception in one row ends the loop, and the rows read before it are still
            // returned.
            e.printStackTrace();
        } finally {
            c.close();
            noticeDao.close();
        }
        return list;
    }

    /**
     * This tries queryNoticeByMsgId first and then queryMySendByMsgId. An exception in the first lookup
     * falls through to the second, and null is returned only when neither lookup finds a row.
     */
    public final NoticeBean findNotice(String msgId) {
        NoticeBean notice = null;
        Cursor c = null;
        try {
            c = dbHelper.queryNoticeByMsgId(msgId);
            if (c.moveToNext()) {
                notice = buildNoticeFull(c);
                // The finally block still closes this cursor before the method returns.
                return notice;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // 未找到时再尝试另一次查询
        try {
            c = dbHelper.queryMySendByMsgId(msgId);
            if (c.moveToNext()) {
                notice = buildNoticeFull(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return notice;
    }

    /**
     * 获取机构/APP消息详情
     * 
     * @param msgId
     */
    public final NoticeBean getAppMessageDetail(String msgId) {
        NoticeBean appMessageDetail = null;
        Cursor c = null;
        try {
            c = dbHelper.queryAppMessageByMsgId(msgId);
            if (c.moveToNext()) {
                // A missing row or an exception both give null. The app_info column is parsed as
                // AppBean JSON.
                appMessageDetail = buildNoticeFromCursor(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error("GetAppMessageDetailInfo", "exception : " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return appMessageDetail;
    }

    /**
     * 获取系统消息详情
     * 
     * @param msgId
     */
    public final NoticeBean loadMessageEntry(String msgId) {
        NoticeBean notice = null;
        Cursor c = null;
        try {
            c = dbHelper.querySystemMessageByMsgId(msgId);
            if (c.moveToNext()) {
                // Built with buildSimpleNotice, which reads only the basic columns and is_read, so
                // no sender or receipt data is filled in.
                notice = buildSimpleNotice(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return notice;
    }

    /**
     * 保存从服务器中获取的列表
     * 
     * @param noticeList
     */
    public final void saveNoticeList(List<NoticeBean> noticeList) {
        // All notices are built into one list and passed to insertMySendList in a single call. Every
        // saved notice gets is_read 0 and is_cancel 0, whatever the server sent.
        List<ContentValues> values = new ArrayList<ContentValues>();
        for (NoticeBean b : noticeList) {
            ContentValues cv = new ContentValues();
            cv.put("msg_content", b.getMsg_content());
            cv.put("title", b.getTitle());
            cv.put("create_time", b.getCreate_time());
            // The server's send_time is stored as real_send_time, while create_time keeps the
            // creation time. buildNoticeFull uses real_send_time as the send time when that column
            // exists.
            cv.put("real_send_time", b.getSend_time());
            cv.put("msg_type", b.getMsg_type());
            cv.put("send_uid", b.getSend_uid());
            cv.put("msg_id", b.getMsg_id());
            cv.put("is_read", 0);
            cv.put("recv_time", b.getRecv_time());
            cv.put("is_cancel", 0);
            cv.put("schedule_flag", b.getIsSendFlag());
            cv.put("is_receipt", b.getIs_receipt());
            if (b.getReadState() != null) {
                // is_receipt 1 or 2 stores the receipt and unreceipt counts, and 2 also stores the
                // receipt options JSON. Any other value stores read and unread people counts. When
                // getReadState() is null, none of the count columns are set.
                if (b.getIs_receipt() == 1 || b.getIs_receipt() == 2) {
                    cv.put("receipt_count", b.getReadState().getReceipted_count());
                    cv.put("unreceipt_count", b.getReadState().getUnreceipt_count());
                    if (b.getIs_receipt() == 2) {
                        cv.put("receipt_opt", b.getReceipt_opt_json());
                    }
                } else {
                    cv.put("unread_people_count", b.getReadState().getUnread_count());
                    cv.put("read_people_count", b.getReadState().getReaded_count());
                }
            }
            // Both update times are set to now, even though only one of the two count pairs was
            // written.
            cv.put("read_people_update_time", System.currentTimeMillis());
            cv.put("receipt_people_update_time", System.currentTimeMillis());
            cv.put("is_official", b.getIs_authoritative());
            values.add(cv);
        }
        dbHelper.insertMySendList(values);
    }

    /**
     * 保存从服务器获取的单条收到的通知，已保存时更新
     */
    public final void saveNotice(NoticeBean notice) {
        ContentValues values = new ContentValues();
        values.put("msg_content", notice.getMsg_content());
        values.put("title", notice.getTitle());
        // Unlike saveNoticeList, create_time receives the send time here.
        values.put("create_time", notice.getSend_time());
        values.put("msg_type", notice.getMsg_type());
        values.put("send_uid", notice.getSend_uid());
        values.put("msg_id", notice.getMsg_id());
        values.put("recv_time", notice.getRecv_time());
        values.put("is_official", notice.getIs_authoritative());
        values.put("is_receipt", notice.getIs_receipt());
        values.put("receipt_state", notice.getIs_receipted_flag());
        values.put("receipt_opt", notice.getReceipt_opt_json());
        if (notice.getUser_info() != null) {
            // The sender's user record is written whenever the bean carries user info, including
            // when the notice row itself is only updated.
            dbHelper.saveUser(notice.getSend_uid(), notice.getUser_info());
        }
        Cursor c = null;
        try {
            // The lookup includes recalled rows, so a notice that was recalled is updated in place
            // instead of being inserted a second time.
            c = dbHelper.queryNoticeIncludingCancelled(notice.getMsg_id());
            if (c.moveToNext()) {
                dbHelper.updateNotice(notice.getMsg_id(), values);
            } else {
                // is_read is written only on insert, so updating an existing notice keeps its read
                // state.
                values.put("is_read", 0);
                dbHelper.insertNotice(values);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * 更新通知内容
     * 
     * @param notice
     */
    public final void updateNoticeContent(NoticeBean notice) {
        ContentValues values = new ContentValues();
        values.put("msg_content", notice.getMsg_content());
        // Writes to the sent-notice table through updateMySend and changes only msg_content.
        dbHelper.updateMySend(notice.getMsg_id(), values);
    }

    /**
     * 更新单条消息的是否发送状态标志位
     * 
     * @param msgId
     */
    public final void updateScheduleFlag(String msgId, int newFlag) {
        ContentValues values = new ContentValues();
        values.put("schedule_flag", newFlag);
        dbHelper.updateMySend(msgId, values);
    }

    /**
     * 保存新的APP消息时，需要判断是否是更新的通知，如果是，则返回true并更新，否则返回false
     * 
     * @param notice
     */
    public final boolean saveAppMessageEntry(NoticeBean notice, boolean force) {
        boolean result = false;
        // The existing entry is the first row of type 10086, or null if there is none.
        NoticeBean oldNotice = getAppMessageEntry();
        ContentValues values = new ContentValues();
        values.put("msg_id", notice.getMsg_id());
        values.put("create_time", notice.getSend_time());
        values.put("recv_time", notice.getRecv_time());
        values.put("msg_type", 10086);
        if (oldNotice == null) {
            dbHelper.insertNotice(values);
            result = true;
        } else if (!force && oldNotice.getSend_time() >= notice.getSend_time()) {
            // 非强制更新且旧的入口消息不早于新的时，不更新
            result = false;
        } else {
            // Overwrites every row of type 10086 with the new msg_id and times.
            dbHelper.updateNoticesByType(10086, values);
            result = true;
        }
        return result;
    }

    /**
     * 保存新的系统消息
     * 
     * @param notice
     * @param force
     * @return
     */
    public final boolean saveSystemMessageEntry(NoticeBean notice, boolean force) {
        boolean result = false;
        NoticeBean oldNotice = getSystemMessageEntry();
        ContentValues values = new ContentValues();
        values.put("msg_id", notice.getMsg_id());
        values.put("create_time", notice.getSend_time());
        values.put("recv_time", notice.getRecv_time());
        values.put("msg_type", 10087);
        if (oldNotice == null) {
            dbHelper.insertNotice(values);
            result = true;
        } else if (!force && oldNotice.getSend_time() >= notice.getSend_time()) {
            // 非强制更新且旧的入口消息不早于新的时，不更新
            result = false;
        } else {
            dbHelper.updateNoticesByType(10087, values);
            result = true;
        }
        return result;
    }

    /**
     * 清空机构/APP消息入口的辅助显示消息
     */
    public final void clearAppMessageEntry() {
        boolean hasScheduled = false;
        {
            Cursor sc = null;
            try {
                sc = dbHelper.queryUnreadAppMessages();
                // Records whether any unread app messages existed before they are all marked read
                // below.
                if (sc.getCount() > 0) {
                    hasScheduled = true;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (sc != null) {
                    sc.close();
                }
            }
        }

        boolean hasCollect = false;
        {
            Cursor sc = null;
            try {
                sc = dbHelper.queryNotices();
                // Only the first row of queryNotices is examined. hasCollect is true only when
                // that first row is the app entry itself.
                if (sc.moveToNext()
                        && sc.getInt(sc.getColumnIndex("msg_type")) == 10086) {
                    hasCollect = true;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (sc != null) {
                    sc.close();
                }
            }
        }
        // Marks the app messages read first, then deletes the entry row and announces its removal.
        // The unread summary is recomputed only if unread messages existed or the entry was the
        // top row.
        dbHelper.markAllAppMessagesRead();
        dbHelper.deleteNoticesByType(10086);
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.notice_appmsg_entry_delete");
        if ((hasScheduled || hasCollect)) {
            notifyUnreadChanged();
        }
    }

    /**
     * 清空系统消息入口的辅助显示消息
     */
    public final void clearSystemMessageEntry() {
        dbHelper.markAllSystemMessagesRead();
        dbHelper.deleteNoticesByType(10087);
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_notice_system_msg_entry_delete");
        // Unlike clearAppMessageEntry, this always recomputes the unread summary.
        notifyUnreadChanged();
    }

    /**
     * 获取APP消息的入口，同时附带入口类型数据
     */
    public final NoticeBean getAppMessageEntry() {
        Cursor c = null;
        NoticeBean entry = null;
        try {
            c = dbHelper.queryNoticesByType(10086);
            if (c.moveToNext()) {
                // Only the first matching row is used. Building the entry runs two more queries,
                // the unread count and the related message.
                entry = buildEntryNotice(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return entry;
    }

    public final NoticeBean getSystemMessageEntry() {
        Cursor c = null;
        NoticeBean entry = null;
        try {
            c = dbHelper.queryNoticesByType(10087);
            if (c.moveToNext()) {
                entry = buildEntryNotice(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return entry;
    }

    /**
     * 检查消息是否是一条已经撤回的消息
     * 
     * @param notice
     * @return
     */
    public final boolean isNoticeCancelled(NoticeBean notice) {
        boolean isCancelled = false;
        Cursor c = null;
        try {
            c = dbHelper.queryNoticeIncludingCancelled(notice.getMsg_id());
            if (c.moveToNext()) {
                // The method returns false when the row is missing, when the column is absent, or
                // when the lookup throws.
                if (c.getColumnIndex("is_cancel") != -1) {
                    isCancelled = c.getInt(c.getColumnIndex("is_cancel")) == 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return isCancelled;
    }

    /**
     * 重置消息的回执状态
     * 
     * @param msgId
     */
    public final void resetReceiptState(String msgId) {
        final ContentValues receiptFlag = new ContentValues();  
        receiptFlag.put("is_receipt", 0);
        // Sets both receipt fields back to 0 on the received-notice row.
        receiptFlag.put("receipt_state", 0);
        dbHelper.updateNotice(msgId, receiptFlag);
    }
    
    /**
     * 标记消息回执已选，若有备注一起更新
     * 
     * @param msgId
     */
    public final void setReceiptChecked(String msgId,String checked,String receipt_note) {
        updateReceiptState(msgId,checked ,null ,receipt_note );
    }

    /**
     * 更新消息本身的回执操作结果：已选、选项、备注等字段
     * @param msgId
     * @param checked
     * @param opt
     * @param note
     */
    public final void updateReceiptState(String msgId,String checked,String opt ,String note) {
        final ContentValues values = new ContentValues();
        // Both fields become 2, the value buildNoticeFull treats as answered and for which it
        // reads receipt_opt.
        values.put("is_receipt", 2);
        values.put("receipt_state", 2);
        values.put("checked_receipt", checked);
        // note is written even when null, which stores null in receipt_note.
        values.put("receipt_note", note);
        // When opt is null the stored receipt_opt is kept, which is how setReceiptChecked saves a
        // choice without touching the options.
        if (opt != null) {
            values.put("receipt_opt", opt);
        } 
        dbHelper.updateNotice(msgId, values);
    }

    /**
     * 缓存用户信息，并持久化
     * 
     * @param userId
     * @param user
     */
    public final void cacheUserInfo(final String userId, final UserBean user) {
        // An empty id or a null bean is ignored, with no database write.
        if (TextUtils.isEmpty(userId) || user == null) {
            return;
        }
        // The database is written only when user is not equal to the cached bean, so repeating a
        // call with an equal bean costs no write.
        if (!user.equals(userCache.get(userId))) {
            dbHelper.saveUser(userId, user);
            userCache.put(userId.intern(), user);
        }
    }

    /**
     * 获取用户信息，不能在UI线程使用，因为可能从数据库中读取，是一个耗时操作
     * 
     * @param userId
     */
    public final UserBean getCachedUser(final String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        // userId可能带有"_"后缀，只取前半部分
        String uid = userId.split("_")[0];
        UserBean user = null;
        user = userCache.get(uid.intern());
        if (user == null) {
            // Only successful database reads are cached, so an unknown id queries the database on
            // every call.
            user = dbHelper.getUser(uid);
            if (user != null) {
                userCache.put(uid.intern(), user);
            }
        }
        return user;
    }

    public final void saveAppInfo(String dir, AppBean info) {
        // Calls with an empty dir or a null bean are ignored.
        if (TextUtils.isEmpty(dir) || info == null) {
            return;
        }
        dbHelper.saveAppInfo(dir, info);
    }
    
    public final void saveAppList(List<AppBean> list) {
        dbHelper.saveAppInfoList(list);
    }

    public final int countScheduledNotices() {
        int size = 0;
        Cursor cursor = null;
        try {
            // Counts the unread app messages. On an exception the result stays 0 and nothing is
            // logged.
            cursor = dbHelper.queryUnreadAppMessages();
            size = cursor.getCount();
        } catch (Exception e) {
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return size;
    }

    public final int countCollectedNotices() {
        int size = 0;
        Cursor cursor = null;
        try {
            // Counts the unread system messages. buildEntryNotice uses this number for the system
            // entry.
            cursor = dbHelper.queryUnreadSystemMessages();
            size = cursor.getCount();
        } catch (Exception e) {
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return size;
    }

    public final int countReceiptNotices() {
        int size = 0;
        Cursor cursor = null;
        try {
            // Counts the unread received notices.
            cursor = dbHelper.queryUnreadNotices();
            size = cursor.getCount();
        } catch (Exception e) {
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return size;
    }

    /**
     * 建立消息入口所需要的所有数据
     * 
     * @param c
     */
    private NoticeBean buildEntryNotice(Cursor c) {
        NoticeBean notice = new NoticeBean();
        // create_time is stored as text, and a value that is not numeric throws
        // NumberFormatException from this builder.
        notice.setSend_time(Long.parseLong(c.getString(c.getColumnIndex("create_time"))));
        notice.setMsg_id(c.getString(c.getColumnIndex("msg_id")));
        int type = c.getInt(c.getColumnIndex("msg_type"));
        notice.setMsg_type(type);
        NoticeBean.EntryEntity extra = new NoticeBean.EntryEntity();
        // Type 10087 yields entryType 1, the unread system count and the system message with the
        // entry's msg_id. Any other type, in practice 10086, yields entryType 0, the unread app
        // count and the app message detail.
        boolean isSystem = 10087 == type;
        extra.entryType = isSystem ? 1 : 0;
        extra.unreadCount = isSystem ? countCollectedNotices() : countScheduledNotices();
        extra.relatedAppMessage = isSystem ? loadMessageEntry(notice.getMsg_id())
                : getAppMessageDetail(notice.getMsg_id());
        notice.setExtraForEntry(extra);
        return notice;
    }

    /**
     * 构建系统消息详情
     * 
     * @param c
     */
    static NoticeBean buildSimpleNotice(Cursor c) {
        // This is static because it needs no manager state. NoticeListLoader uses it too.
        NoticeBean notice = new NoticeBean();
        notice.setSend_time(Long.parseLong(c.getString(c.getColumnIndex("create_time"))));
        notice.setMsg_content(c.getString(c.getColumnIndex("msg_content")));
        notice.setMsg_id(c.getString(c.getColumnIndex("msg_id")));
        notice.setMsg_type(c.getInt(c.getColumnIndex("msg_type")));
        notice.setApp_id(c.getString(c.getColumnIndex("app_id")));
        notice.setTitle(c.getString(c.getColumnIndex("title")));
        // recv_time must hold numeric text, or parsing throws.
        notice.setRecv_time(Long.parseLong(c.getString(c.getColumnIndex("recv_time"))));
        notice.setIs_read(c.getInt(c.getColumnIndex("is_read")) == 1);
        return notice;
    }

    /**
     * 构建机构消息
     * 
     * @param c
     */
    public static NoticeBean buildNoticeFromCursor(Cursor c) {
        NoticeBean notice = new NoticeBean();
        notice.setSend_time(Long.parseLong(c.getString(c.getColumnIndex("create_time"))));
        notice.setMsg_content(c.getString(c.getColumnIndex("msg_content")));
        notice.setMsg_id(c.getString(c.getColumnIndex("msg_id")));
        notice.setMsg_type(c.getInt(c.getColumnIndex("msg_type")));
        notice.setApp_id(c.getString(c.getColumnIndex("app_id")));
        notice.setTitle(c.getString(c.getColumnIndex("title")));
        notice.setRecv_time(Long.parseLong(c.getString(c.getColumnIndex("recv_time"))));
        // The app_info column holds AppBean JSON written by the helper's app-info methods.
        AppBean appInfo = WhistleUtils.gson.fromJson(c.getString(c.getColumnIndex("app_info")),
                AppBean.class);
        notice.setApp_info(appInfo);
        notice.setIs_read(c.getInt(c.getColumnIndex("is_read")) == 1);
        return notice;
    }

    private NoticeBean buildNoticeFull(Cursor c) {
        AppLogger.debug("dbtime", "column names" + Arrays.asList(c.getColumnNames()));
        String msgId = c.getString(c.getColumnIndex("msg_id"));
        NoticeBean notice = new NoticeBean();
        notice.setMsg_content(c.getString(c.getColumnIndex("msg_content")));
        notice.setMsg_id(msgId);
        notice.setMsg_type(c.getInt(c.getColumnIndex("msg_type")));
        notice.setSend_uid(c.getString(c.getColumnIndex("send_uid")));
        notice.setTitle(c.getString(c.getColumnIndex("title")));
        notice.setRecv_time(Long.parseLong(c.getString(c.getColumnIndex("recv_time"))));
        // Optional columns are checked with getColumnIndex before reading, so the same builder
        // works for both queryNoticeByMsgId and queryMySendByMsgId cursors.
        if (c.getColumnIndex("is_cancel") != -1) {
            notice.setIsCancel(c.getInt(c.getColumnIndex("is_cancel")));
        }
        if (c.getColumnIndex("schedule_flag") != -1) {
            notice.setIsSendFlag(c.getInt(c.getColumnIndex("schedule_flag")));
        }
        // Sent-notice rows have real_send_time. For them create_time fills the creation time and
        // real_send_time the send time. Example: create_time "1000" and real_send_time "1500" give
        // create 1000 and send 1500. A received row uses create_time as its send time.
        if (c.getColumnIndex("real_send_time") != -1) {
            notice.setCreate_time(Long.parseLong(c.getString(c.getColumnIndex("create_time"))));
            notice.setSend_time(Long.parseLong(c.getString(c.getColumnIndex("real_send_time"))));
        } else {
            notice.setSend_time(Long.parseLong(c.getString(c.getColumnIndex("create_time"))));
        }
        // The row must carry a non-null send_uid. Notices sent by the logged-in session take the
        // current user bean, and any other sender is parsed from the row's user_info JSON.
        if (notice.getSend_uid().equals(app.getSessionId())) {
            notice.setUser_info(app.getCurrentUser());
        } else {
            String userInfoStr = c.getString(c.getColumnIndex("user_info"));
            if (TextUtils.isEmpty(userInfoStr)) {
                userInfoStr = c.getString(c.getColumnIndex("user_info"));
            }
            if (!TextUtils.isEmpty(userInfoStr)) {
                UserBean user = WhistleUtils.gson.fromJson(userInfoStr, UserBean.class);
                notice.setUser_info(user);
            }
        }
        notice.setIs_read(c.getInt(c.getColumnIndex("is_read")) == 1);
        // show mark star
        {
            // A notice counts as collected whenever collecte_time holds any non-empty text.
            String starred_time = c.getString(c.getColumnIndex("collecte_time"));
            notice.setIs_collected(!TextUtils.isEmpty(starred_time));
        }

        // 消息是否需要回执、已读未读、已选    已选备注  已选选项
        if (c.getColumnIndex("is_receipt") != -1) {
            notice.setIs_receipt(c.getInt(c.getColumnIndex("is_receipt")));
            if (notice.getIs_receipt() == 1 || notice.getIs_receipt() == 2) {
                if (c.getColumnIndex("receipt_count") != -1) {
                    MsgReadState readState = new MsgReadState();
                    readState.setReceipted_count(c.getInt(c.getColumnIndex("receipt_count")));
                    readState.setUnreceipt_count(c.getInt(c.getColumnIndex("unreceipt_count")));
                    readState.setUpdate_time(Long.parseLong(c.getString(c.getColumnIndex("receipt_people_update_time"))));
                    notice.setReadState(readState);
                }
                if (notice.getIs_receipt() == 2) {
                    notice.setReceipt_opt_json(c.getString(c
                            .getColumnIndex("receipt_opt")));
                }
            } else {
                // 普通消息读取未读人数视图    
                if (c.getColumnIndex("read_people_count") != -1) {
                    MsgReadState readState = new MsgReadState();
                    readState.setReaded_count(c.getInt(c.getColumnIndex("read_people_count")));
                    readState.setUnread_count(c.getInt(c.getColumnIndex("unread_people_count")));
                    readState.setUpdate_time(Long.parseLong(c.getString(c.getColumnIndex("read_people_update_time"))));
                    notice.setReadState(readState);
                }
            }
        } else {
            // 普通消息读取未读人数视图
            if (c.getColumnIndex("read_people_count") != -1) {
                MsgReadState readState = new MsgReadState();
                readState.setReaded_count(c.getInt(c.getColumnIndex("read_people_count")));
                readState.setUnread_count(c.getInt(c.getColumnIndex("unread_people_count")));
                readState.setUpdate_time(Long.parseLong(c.getString(c.getColumnIndex("read_people_update_time"))));
                notice.setReadState(readState);
            }

        }
        if (c.getColumnIndex("receipt_state") != -1) {
            notice.setIs_receipted_flag(c.getInt(c.getColumnIndex("receipt_state")));
        }
        if (c.getColumnIndex("is_official") != -1) {
            notice.setIs_authoritative(c.getInt(c.getColumnIndex("is_official")));
        }
        // checked_receipt goes to receipt_opt and receipt_note goes to receipt_opt_info, so the
        // bean field names do not match the column names.
        if (c.getColumnIndex("checked_receipt") != -1) {
            notice.setReceipt_opt(c.getString(c.getColumnIndex("checked_receipt")));
        }
        if (c.getColumnIndex("receipt_note") != -1) {
            notice.setReceipt_opt_info(c.getString(c.getColumnIndex("receipt_note")));
        }

        return notice;
    }

    /**
     * 消息从收藏中取消
     * 
     * @param msgId
     */
    public final void uncollectNotice(String msgId) {
        // The current time is passed as text along with false. The broadcast carries the msgId so
        // open screens can drop the star.
        dbHelper.setCollected(msgId, false, "" + System.currentTimeMillis());
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.notice_cancel_collect", msgId);
    }

    /**
     * 加载消息列表
     * 
     * @param offset
     *            从哪个位置开始加载
     * @param limit
     *            每页的数目
     */
    public final void loadMessageList(final Cursor cursor, final int offset, final int limit,
            final NoticeListCallback callback) {
        final long startTime = System.currentTimeMillis();
        // The caller's cursor is read and then closed inside this Runnable, so the caller must not
        // use or close it afterwards.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<NoticeBean> list = new ArrayList<NoticeBean>();
                    int size = cursor.getCount();
                    final int dataCount = size;
                    if (size > 0) {
                        // Example: 50 rows, offset 20, limit 20. The cursor moves to position 19
                        // so the next move lands on row 20, and rows 20 to 39 give 20 beans with
                        // dataCount 50. An offset of 50 or more gives an empty list with the same
                        // total.
                        if (size > offset) {
                            cursor.moveToPosition(offset - 1);
                            while (cursor.moveToNext()) {
                                int type = cursor.getInt(cursor.getColumnIndex("msg_type"));
                                // Rows of any other type are skipped, and limit counts only the
                                // beans that were added.
                                if (type == 0) {
                                    // 1. 通知
                                    list.add(buildNoticeFull(cursor));
                                } else if (type == 10086) {
                                    // 2. 机构/APP消息入口
                                    list.add(buildEntryNotice(cursor));
                                } else if (type == 10087) {
                                    // 3. 系统消息入口
                                    list.add(buildEntryNotice(cursor));
                                }
                                if (list.size() >= limit) {
                                    break;
                                }
                            }
                        }
                    }
                    AppLogger.debug("dbtime",
                            "getMessageListImpl used : " + (System.currentTimeMillis() - startTime));
                    runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            // dataCount is the cursor's full row count, not the size of the page.
                            callback.onListLoaded(dataCount, list);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the callback gets a total of 0 and an empty list.
                            callback.onListLoaded(0, new ArrayList<NoticeBean>());
                        }
                    });
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * 加载消息列表
     * 
     * @param type
     *            为null时加载全部
     * @param offset
     *            从哪个位置开始加载
     * @param limit
     *            每页的数目
     */
    public final void loadMessageListByType(final String type, final int offset, final int limit,
            final NoticeListCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                // A null type loads all active app messages. Any other value is passed on as an
                // app id.
                if (type == null) {
                    cursor = dbHelper.queryActiveAppMessages();
                } else {
                    cursor = dbHelper.queryAppMessagesByAppId(type);
                }
                try {
                    final List<NoticeBean> list = new ArrayList<NoticeBean>();
                    int size = cursor.getCount();
                    final int dataCount = size;
                    if (size > 0) {
                        if (size > offset) {
                            cursor.moveToPosition(offset - 1);
                            while (cursor.moveToNext()) {
                                list.add(buildNoticeFromCursor(cursor));
                                if (list.size() >= limit) {
                                    break;
                                }
                            }
                        }
                    }
                    runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onListLoaded(dataCount, list);
                        }
                    });
                } catch (Exception e) {
                    // On an exception the callback is not called, and the cursor is still closed.
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        });

    }

    /**
     * 加载消息的未读数目以及最后一条消息详情
     * 
     * @param callback
     */
    public final void loadUnreadSummary(final UnreadCallback callback) {
        runOnMainThread(new Runnable() {
            // Kept as fields of the Runnable so the callback Runnable can read them, including
            // what was set before an exception.
            NoticeBean last = null;
            int unreadCount = 0;

            @Override
            public void run() {
                Cursor allMessages = null;
                Cursor notice = null;
                Cursor scheduled = null;
                Cursor friend = null;
                try {
                    allMessages = dbHelper.queryNotices();
                    // Only the first row is examined. A plain notice is built in full, and an
                    // entry row is replaced by the app or system message it points to.
                    while (allMessages.moveToNext()) {
                        int type = allMessages.getInt(allMessages.getColumnIndex("msg_type"));
                        if (type == 0) {
                            // 1. 通知
                            last = buildNoticeFull(allMessages);
                        } else if (type == 10086) {
                            // 2. 机构/APP消息入口
                            String msgId = allMessages.getString(allMessages.getColumnIndex("msg_id"));
                            last = getAppMessageDetail(msgId);
                        } else if (type == 10087) {
                            // 3. 系统消息入口
                            String msgId = allMessages.getString(allMessages.getColumnIndex("msg_id"));
                            last = loadMessageEntry(msgId);
                        }
                        break;
                    }
                    // The unread total is unread notices plus unread app messages plus unread
                    // system messages. For example 3, 2 and 1 give 6.
                    notice = dbHelper.queryUnreadNotices();
                    unreadCount = notice.getCount();
                    scheduled = dbHelper.queryUnreadAppMessages();
                    unreadCount += scheduled.getCount();
                    friend = dbHelper.queryUnreadSystemMessages();
                    unreadCount += friend.getCount();
                    runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUnreadSummary(unreadCount, last);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The callback still runs after a failure, with whatever count and last
                    // message had been reached.
                    runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUnreadSummary(unreadCount, last);
                        }
                    });
                } finally {
                    if (allMessages != null) {
                        allMessages.close();
                    }
                    if (notice != null) {
                        notice.close();
                    }
                    if (scheduled != null) {
                        scheduled.close();
                    }
                    if (friend != null) {
                        friend.close();
                    }
                }
            }
        });
    }

    public final void loadAllMessages(int offset, int limit, NoticeListCallback callback) {
        // The cursor is opened on the calling thread and consumed and closed later on the loader's
        // handler.
        loadMessageList(dbHelper.queryNotices(), offset, limit, callback);
    }

    public final void loadSystemMessages(int offset, int limit, NoticeListCallback callback) {
        // limit is not passed on, and NoticeListLoader uses its own page size of 20.
        runOnMainThread(new NoticeListLoader(this, offset, callback));
    }

    /**
     * 删除通知
     * 
     * @param msgId
     * @return
     */
    public final boolean deleteNotice(String msgId) {
        boolean deleteSuccess = true;
        boolean isNoticeListCleared = false;
        String noticeTitle = null;
        Cursor check = null;
        Cursor bigCheck = null;
        boolean isReadCheck = false;
        {
            // This query runs outside the try block. A missing row shows a toast and returns false
            // before anything is deleted.
            check = dbHelper.queryNoticeByMsgId(msgId);
            try {
                if (check.moveToNext()) {
                    // 消息是否未读
                    isReadCheck = check.getInt(check.getColumnIndex("is_read")) == 0;
                } else {
                    noticeTitle = "数据库中未查到该条数据,id：" + msgId;
                    Toast.makeText(app, noticeTitle, Toast.LENGTH_SHORT).show();
                    AppLogger.error("DB error", noticeTitle);
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                check.close();
            }
        }
        try {
            bigCheck = dbHelper.queryNotices();
            if (bigCheck.moveToNext()) {
                // True when the deleted notice is the top row of the list, so the latest-message
                // summary changes.
                isNoticeListCleared = bigCheck.getString(bigCheck.getColumnIndex("msg_id"))
                        .equals(msgId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bigCheck != null) {
                bigCheck.close();
            }
        }
        dbHelper.deleteNotice(msgId);

        BroadcastUtils.sendBroadcast("com.prirarix.whistle.notice_delete", msgId);
        // The unread summary is recomputed only when an unread notice or the top notice was
        // removed.
        if (isReadCheck || isNoticeListCleared) {
            notifyUnreadChanged();
        }
        // This runs after the delete, so the collection mark is dropped once neither lookup can
        // find the message.
        removeEntryIfEmpty(msgId);
        // Once the row was found, the method returns true without checking the result of the
        // delete.
        return deleteSuccess;
    }

    private void removeEntryIfEmpty(String msgId) {
        // 消息已不存在时，同时从收藏中移除
        Cursor sc = null;
        try {
            // The notice is uncollected only if it is collected and both queryNoticeByMsgId and
            // queryMySendByMsgId now find nothing.
            sc = dbHelper.queryCollectedMsg(msgId);
            if (sc.moveToNext()) {
                Cursor singleCheck = null;
                Cursor schedule = null;
                try {
                    singleCheck = dbHelper.queryNoticeByMsgId(msgId);
                    schedule = dbHelper.queryMySendByMsgId(msgId);
                    if (!singleCheck.moveToNext() && !schedule.moveToNext()) {
                        // 确实是找不到相关的消息了
                        uncollectNotice(msgId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (singleCheck != null) {
                        singleCheck.close();
                    }
                    if (schedule != null) {
                        schedule.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sc != null) {
                sc.close();
            }
        }

    }

    /**
     * 删除一条APP消息
     * 
     * @param msgId
     * @return
     */
    public final boolean deleteAppMessage(String msgId) {
        boolean deleteSuccess = true;
        boolean hasLatest = false;
        boolean isSlientMsgEntry = false;
        boolean isAppMsgEntry = false;
        String noticeTitle = "";
        Cursor check = dbHelper.queryAppMessageByMsgId(msgId);
        try {
            if (check.moveToNext()) {
                // 消息是否未读
                isSlientMsgEntry = check.getInt(check.getColumnIndex("is_read")) == 0;
            } else {
                noticeTitle = "数据库中未查到该条数据,id：" + msgId;
                Toast.makeText(app, noticeTitle, Toast.LENGTH_SHORT).show();
                AppLogger.error("DB error", noticeTitle);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (check != null) {
                check.close();
            }
        }
        Cursor entry = null;
        try {
            entry = dbHelper.queryActiveAppMessages();
            // A single active app message means this is the last one, so the entry is removed
            // rather than updated.
            if (entry.getCount() == 1) {
                isAppMsgEntry = true;
            }
            if (entry.moveToNext()) {
                // The first row of queryActiveAppMessages is treated as the newest app message.
                if (entry.getString(entry.getColumnIndex("msg_id")).equals(msgId)) {
                    hasLatest = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasLatest = false;
        } finally {
            if (entry != null) {
                entry.close();
            }
        }
        dbHelper.deleteAppMessage(msgId);
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.app_message_delete", msgId);
        // If this was the last message, the entry is removed. If it was the newest, the entry is
        // rebuilt from the next newest. If it was only unread, the unchanged entry is broadcast
        // again so its unread count refreshes.
        if (isAppMsgEntry) {
            clearAppMessageEntry();
        } else if (hasLatest) {
            // 用最新一条APP消息更新入口，并广播入口变更
            {
                Cursor cursor = null;
                try {
                    // After the delete, the first active row is the next newest message. force is
                    // true because it is older than the entry it replaces.
                    cursor = dbHelper.queryActiveAppMessages();
                    if (cursor.moveToNext()) {
                        NoticeBean last = buildNoticeFromCursor(cursor);
                        saveAppMessageEntry(last, true);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            NoticeBean newEntry = getAppMessageEntry();
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.notice_appmsg_entry_update", newEntry);
        } else if (isSlientMsgEntry) {
            NoticeBean newEntry = getAppMessageEntry();
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.notice_appmsg_entry_update", newEntry);
        }
        if (isSlientMsgEntry || hasLatest) {
            notifyUnreadChanged();
        }
        return deleteSuccess;
    }

    /**
     * 删除一条系统消息
     * 
     * @param msgId
     * @return
     */
    public final boolean deleteSystemMessage(String msgId) {
        boolean deleteSuccess = true;
        boolean hasLatest = false;
        boolean isSlientMsgEntry = false;
        String noticeTitle = "";
        Cursor check = dbHelper.querySystemMessageByMsgId(msgId);
        try {
            if (!check.moveToNext()) {
                noticeTitle = "数据库中未查到该条数据,id：" + msgId;
                Toast.makeText(app, noticeTitle, Toast.LENGTH_SHORT).show();
                AppLogger.error("DB error", noticeTitle);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (check != null) {
                check.close();
            }
        }
        Cursor entry = null;
        try {
            entry = dbHelper.queryAllSystemMessages();
            // Here the single-row check sets isSlientMsgEntry, which means this was the only
            // system message and the entry is cleared.
            if (entry.getCount() == 1) {
                isSlientMsgEntry = true;
            }
            if (entry.moveToNext()) {
                if (entry.getString(entry.getColumnIndex("msg_id")).equals(msgId)) {
                    hasLatest = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasLatest = false;
        } finally {
            if (entry != null) {
                entry.close();
            }
        }
        // No unread refresh follows here except the one inside clearSystemMessageEntry.
        dbHelper.deleteSystemMessage(msgId);
        if (isSlientMsgEntry) {
            clearSystemMessageEntry();
        } else if (hasLatest) {
            // 用最新一条系统消息更新入口，并广播入口变更
            {
                Cursor cursor = null;
                try {
                    cursor = dbHelper.queryAllSystemMessages();
                    if (cursor.moveToNext()) {
                        NoticeBean last = buildSimpleNotice(cursor);
                        saveSystemMessageEntry(last, true);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            NoticeBean newEntry = getSystemMessageEntry();
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_notice_system_msg_entry_update", newEntry);
        }
        return deleteSuccess;
    }

    /**
     * 清空APP消息
     */
    public final void clearAppMessages() {
        // Messages are marked read but not deleted. The entry is broadcast afterwards with its new
        // unread count, and it may be null.
        dbHelper.markAllAppMessagesRead();
        notifyUnreadChanged();
        app.statusBarManager.cancelAppMessages();
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.notice_appmsg_entry_update", getAppMessageEntry());
    }

    /**
     * 清空系统消息
     */
    public final void clearSystemMessages() {
        // Marks system messages read and refreshes the unread summary before the entry update is
        // broadcast.
        dbHelper.markAllSystemMessagesRead();
        notifyUnreadChanged();
        app.statusBarManager.cancelSystemMessages();
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_notice_system_msg_entry_update", getSystemMessageEntry());
    }

    /**
     * 标记某条消息为已读状态
     * 
     * @param msgId
     */
    public final void markNoticeRead(final String msgId) {
        AppLogger.debug(TAG, "markReadNotice  msgId:" + msgId);
        Cursor cs = null;
        try {
            cs = dbHelper.queryNoticeByMsgId(msgId);

            // The return value is not checked, so a missing row makes getInt throw, and the
            // exception is caught and logged below.
            cs.moveToNext();
            boolean isRead = cs.getInt(cs.getColumnIndex("is_read")) == 1;
            // A notice that is already read returns early, with no broadcast and no unread
            // refresh.
            if (isRead) {
                AppLogger.debug(TAG, "markReadMessage  this message is alread readed, so no need to go next");
                return;
            }
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            dbHelper.updateNotice(msgId, values);
            // msgId is parsed as an int for the status-bar notification id. A non-numeric id
            // throws here after the row is already marked read, so the broadcast and unread
            // refresh below are skipped.
            app.statusBarManager.cancelNotification(Integer.valueOf(msgId), 0);
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.notice_mark_read", msgId);
            notifyUnreadChanged();
        } catch (Exception e) {
            AppLogger.debug(TAG, "markReadMessage   catch Exception : " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
    }

    /**
     * 获取数据库中存储的全部通知
     */
    public final Map<String, NoticeBean> getAllNotices() {
        int size = 0;
        final long startTime = System.currentTimeMillis();
        Map<String, NoticeBean> all = new HashMap<String, NoticeBean>();
        Cursor c = null;
        try {
            c = dbHelper.queryNotices();
            size = c.getCount();
            if (size > 0) {
                while (c.moveToNext()) {
                    int type = c.getInt(c.getColumnIndex("msg_type"));
                    // Only plain notices, type 0, are collected. Entry rows are skipped, and a
                    // repeated msg_id keeps the later row.
                    if (type == 0) {
                        // 通知
                        NoticeBean notice = buildNoticeFull(c);
                        all.put(notice.getMsg_id(), notice);
                    }
                }
            }
            AppLogger.debug("dbtime", "getMessageListImpl used : " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return all;
    }

    /**
     * 获取本地保存的已发送通知，以msg_id为键
     */
    public final Map<String, NoticeBean> getSentNoticeMap() {
        Map<String, NoticeBean> sent = new HashMap<String, NoticeBean>();
        Cursor c = null;
        try {
            // Each sent row goes through buildNoticeFull, which picks up real_send_time and the
            // count columns.
            c = dbHelper.queryMySends();
            while (c.moveToNext()) {
                NoticeBean notice = buildNoticeFull(c);
                sent.put(notice.getMsg_id(), notice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return sent;
    }

    /**
     * 撤回一条消息
     * 
     * @param msgId
     */
    public final void cancelNotice(String msgId) {
        ContentValues values = new ContentValues();
        // The row is flagged as recalled rather than deleted, so queryNoticeIncludingCancelled and
        // isNoticeCancelled still find it.
        values.put("is_cancel", 1);
        dbHelper.updateNotice(msgId, values);
        // Drops the collection mark if neither by-id lookup returns the notice any more.
        removeEntryIfEmpty(msgId);
    }

    /**
     * 通知未读数目和最后一条消息的变化
     */
    public final void notifyUnreadChanged() {
        AppLogger.debug(TAG, "notifyUnreadCountChanged  invoked");
        // The reload is asynchronous, and the broadcast is sent from the callback. last_message is
        // added only when a latest message exists.
        loadUnreadSummary(new UnreadCallback() {
            @Override
            public void onUnreadSummary(int unread, NoticeBean last) {
                Bundle bundle = new Bundle();
                bundle.putInt("unread_count", unread);
                if (last != null) {
                    bundle.putString("last_message", WhistleUtils.gson.toJson(last));
                }
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.unread_count_changed", bundle);
            }
        });
    }

    /**
     * 获取消息的已读数
     * 
     * @param msgId
     */
    public final MsgReadState getReadState(String msgId) {
        Cursor c = null;
        MsgReadState state = new MsgReadState();
        state.setMsg_id(msgId);
        try {
            // A missing row leaves every count at its default, with only msg_id set.
            c = dbHelper.queryMySendByMsgId(msgId);
            if (c.moveToNext()) {
                int type_pending_or_checked = c.getInt(c.getColumnIndex("is_receipt"));
                // Messages that need a receipt report receipt counts and the receipt update time.
                // All others report read counts and the read update time.
                if (type_pending_or_checked == 1 || type_pending_or_checked ==2) {
                    state.setReceipted_count(c.getInt(c.getColumnIndex("receipt_count")));
                    state.setUnreceipt_count(c.getInt(c.getColumnIndex("unreceipt_count")));
                    state.setUpdate_time(Long.parseLong(c.getString(c
                            .getColumnIndex("receipt_people_update_time"))));
                } else {
                    state.setReaded_count(c.getInt(c.getColumnIndex("read_people_count")));
                    state.setUnread_count(c.getInt(c.getColumnIndex("unread_people_count")));
                    state.setUpdate_time(Long.parseLong(c.getString(c
                            .getColumnIndex("read_people_update_time"))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return state;
    }

    /**
     * 获取消息的已读数
     * 
     * @param msgId
     */
    public final int getReadCount(String msgId) {
        Cursor c = null;
        int readCount = 0;
        try {
            c = dbHelper.queryNoticeByMsgId(msgId);
            if (c.moveToNext()) {
                // Returns 0 when the row is missing or the read fails.
                readCount = c.getInt(c.getColumnIndex("read_count"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return readCount;
    }

    public interface NoticeListCallback {
        /**
         * totalSize is the row count of the whole query, and list holds only the requested page.
         */
        public void onListLoaded(int totalSize, List<NoticeBean> list);
    }

    public static interface UnreadCallback {
        public void onUnreadSummary(int unread, NoticeBean last);
    }

    public final void updateUnreceiptCount(String msgId, int count) {
        final ContentValues receiptFlag = new ContentValues();
        receiptFlag.put("unreceipt_count", count);
        // Each count setter refreshes only the update time of its own group: receipt counts use
        // receipt_people_update_time and read counts use read_people_update_time.
        receiptFlag.put("receipt_people_update_time", System.currentTimeMillis());
        dbHelper.updateMySend(msgId, receiptFlag);
    }

    public final void updateReceiptCount(String msgId, int count) {
        final ContentValues receiptFlag = new ContentValues();
        receiptFlag.put("receipt_count", count);
        receiptFlag.put("receipt_people_update_time", System.currentTimeMillis());
        dbHelper.updateMySend(msgId, receiptFlag);
    }

    public final void updateUnreadPeopleCount(String msgId, int count) {
        final ContentValues values = new ContentValues();
        values.put("unread_people_count", count);
        values.put("read_people_update_time", System.currentTimeMillis());
        dbHelper.updateMySend(msgId, values);
    }

    public final void updateReadPeopleCount(String msgId, int count) {
        final ContentValues values = new ContentValues();
        values.put("read_people_count", count);
        values.put("read_people_update_time", System.currentTimeMillis());
        dbHelper.updateMySend(msgId, values);
    }
}

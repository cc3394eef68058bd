/*
 * Handles a message-fetch HTTP response. For each returned message it URL-decodes the text fields,
 * stores the message in the local database unless it is already there, broadcasts the change,
 * posts a status-bar notification and plays the receive alert. Messages are routed by msg_type: 2
 * goes to the app-message table, 3 to the system-message table, and any other value to the notice
 * table. On both the OK and the failed path, the wrapped callback, when not null, then receives
 * the same response, after local storage has been updated.
 */
package com.prirarix.whistle.common.app;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.entity.GetMessageInfoResult;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.NoticeContentBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.manager.NotificationSummaryInfo;
import com.prirarix.whistle.common.manager.StatusBarManager;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.net.URLDecoder;

/**
 * Wraps another HttpCallback and runs the local storage and notification work before handing the
 * response on.
 */
public final class MessageInfoCallback extends HttpCallback {
    /**
     * Gives access to the notice database, status-bar and alert managers used for each message.
     */
    final WhistleApplication application;
    /**
     * The downstream callback may be null, in which case it is simply skipped.
     */
    final HttpCallback callback;

    public MessageInfoCallback(WhistleApplication whistleApplication, HttpCallback httpCallback) {
        this.application = whistleApplication;
        this.callback = httpCallback;
    }

    @Override
    public final void onResponse(HttpResponse2 response) {
        // The cast assumes the request behind this callback parses its body into a
        // GetMessageInfoResult.
        DataObject<GetMessageInfoResult> response2 = (DataObject<GetMessageInfoResult>) response.data;
        if (response2.isOk()) {
            // Each message is fully decoded, stored, notified and alerted before the next one, so
            // a batch of N messages plays the alert N times.
            for (NoticeBean noticeBean1 : response2.getData().getMsg_info()) {
                // Content decoding sits outside any try; only the two receipt fields below are
                // wrapped.
                noticeBean1.setMsg_content(URLDecoder.decode(noticeBean1.getMsg_content()));
                // If the receipt fields are absent or badly encoded, the failure is only logged.
                // If the JSON decode succeeds and the info decode fails, the JSON stays decoded
                // and the info stays raw.
                try {
                    noticeBean1.setReceipt_opt_json(URLDecoder.decode(noticeBean1.getReceipt_opt_json()));
                    noticeBean1.setReceipt_opt_info(URLDecoder.decode(noticeBean1.getReceipt_opt_info()));
                } catch (Exception e) {
                    AppLogger.debug(WhistleApplication.TAG, "urldecode receipt opt json failed : " + e.getMessage());
                }

                // The title is optional, and only a non-empty title is decoded.
                if (!TextUtils.isEmpty(noticeBean1.getTitle())) {
                    noticeBean1.setTitle(URLDecoder.decode(noticeBean1.getTitle()));
                }

                // This fallback title is used for notifications only. The stored title column
                // still gets the message's own value, which may be empty.
                String title = "通知";
                if (!TextUtils.isEmpty(noticeBean1.getTitle())) {
                    title = noticeBean1.getTitle();
                }

                // Type 2 is an app push message.
                if (noticeBean1.getMsg_type() == 2) {
                    NoticeDbManager noticeDbManager = application.noticeManagerRef;
                    boolean saved = false;
                    Cursor cursor = null;
                    try {
                        // A row with this msg_id, cancelled or not, counts as already stored. If
                        // the query throws, saved stays false and the message is inserted again.
                        cursor = noticeDbManager.dbHelper.queryAppMessageIncludingCancelled(noticeBean1.getMsg_id());
                        saved = cursor.moveToNext();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    if (!saved) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("msg_content", noticeBean1.getMsg_content());
                        contentValues.put("title", noticeBean1.getTitle());
                        contentValues.put("create_time", noticeBean1.getSend_time());
                        contentValues.put("msg_type", noticeBean1.getMsg_type());
                        contentValues.put("app_id", noticeBean1.getApp_id());
                        contentValues.put("msg_id", noticeBean1.getMsg_id());
                        if (noticeBean1.getApp_info() != null) {
                            // App info is saved separately, keyed by app_id, before the message
                            // row is inserted.
                            noticeDbManager.dbHelper.saveAppInfo(noticeBean1.getApp_id(), noticeBean1.getApp_info());
                        }
                        // New app messages always start unread.
                        contentValues.put("is_read", 0);
                        contentValues.put("recv_time", noticeBean1.getRecv_time());
                        noticeDbManager.dbHelper.insertAppMessage(contentValues);
                        // The new-message broadcast goes out after the insert, so the row exists
                        // when it is sent. The entry-update broadcast is sent only when
                        // saveAppMessageEntry returns true.
                        BroadcastUtils.sendBroadcast("com.prirarix.whistle.app_message_received_new", noticeBean1);
                        if (noticeDbManager.saveAppMessageEntry(noticeBean1, false)) {
                            BroadcastUtils.sendBroadcast("com.prirarix.whistle.notice_appmsg_entry_update", noticeDbManager.getAppMessageEntry());
                        }
                        // Unread counts are refreshed only when a new row was added; a duplicate
                        // skips this.
                        noticeDbManager.notifyUnreadChanged();
                    }
                    // A notification is shown even for an already-stored message. Without app
                    // info, the title stands in for the app name.
                    String appName = noticeBean1.getApp_info() != null ? noticeBean1.getApp_info().getApp_name() : title;
                    // The whole decoded message is serialized to JSON and carried as the 'message'
                    // extra of the notification intent.
                    NotificationSummaryInfo summaryInfo = new NotificationSummaryInfo(noticeBean1.getSend_uid(), noticeBean1.getMsg_id(), appName, noticeBean1.getSend_time(), title, WhistleUtils.gson.toJson(noticeBean1));
                    StatusBarManager statusBarManager = application.statusBarManager;
                    // When getNotificationIconId returns 1111, no notification is posted, but the
                    // message has already been stored.
                    if (statusBarManager.getNotificationIconId(statusBarManager.application) != 1111) {
                        // Ticker and body differ in their second part and spacing. For example,
                        // name 'Lab' gives the ticker 'Lab : <summary>' and the text 'Lab:
                        // <content>'.
                        String ticker = summaryInfo.name + " : " + summaryInfo.getSummary();
                        String text = summaryInfo.name + ": " + summaryInfo.content;
                        Intent intent = new Intent();
                        intent.setClass(statusBarManager.application, StatusBarManager.class);
                        intent.putExtra("message", summaryInfo.message);
                        intent.putExtra("type", 2);
                        intent.putExtra("msg_id", summaryInfo.msgId);
                        // The request code is the current time truncated to int, so successive
                        // notifications get separate PendingIntents. FLAG_UPDATE_CURRENT replaces
                        // the extras if two codes ever coincide.
                        PendingIntent pendingIntent = PendingIntent.getService(statusBarManager.application,
                                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // The notification id is msg_id parsed as an int, so re-posting the same
                        // message replaces its earlier notification. A non-numeric msg_id throws
                        // NumberFormatException.
                        statusBarManager.showNotification(Integer.parseInt(summaryInfo.msgId), ticker, "应用推送消息", text, pendingIntent);
                        // Records this id as an app message, separately from systemMessageIds.
                        statusBarManager.appMessageIds.add(summaryInfo.msgId);
                    }
                } else if (noticeBean1.getMsg_type() == 3) {
                    NoticeDbManager noticeDbManager = application.noticeManagerRef;
                    boolean saved = false;
                    Cursor cursor = null;
                    try {
                        // System messages are looked up by msg_id through their own query.
                        cursor = noticeDbManager.dbHelper.querySystemMessageByMsgId(noticeBean1.getMsg_id());
                        saved = cursor.moveToNext();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    if (!saved) {
                        ContentValues contentValues2 = new ContentValues();
                        contentValues2.put("msg_id", noticeBean1.getMsg_id());
                        contentValues2.put("msg_content", noticeBean1.getMsg_content());
                        contentValues2.put("title", noticeBean1.getTitle());
                        contentValues2.put("create_time", noticeBean1.getSend_time());
                        contentValues2.put("msg_type", noticeBean1.getMsg_type());
                        contentValues2.put("app_id", noticeBean1.getApp_id());
                        contentValues2.put("recv_time", noticeBean1.getRecv_time());
                        // System rows keep the server's cancel and official flags, which the
                        // app-message rows above do not store.
                        contentValues2.put("is_cancel", noticeBean1.getIsCancel());
                        contentValues2.put("is_official", noticeBean1.getIs_authoritative());
                        contentValues2.put("is_read", 0);
                        noticeDbManager.dbHelper.insertSystemMessage(contentValues2);
                        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_system_message_receive_new", noticeBean1);
                        if (noticeDbManager.saveSystemMessageEntry(noticeBean1, false)) {
                            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_notice_system_msg_entry_update", noticeDbManager.getSystemMessageEntry());
                        }
                        noticeDbManager.notifyUnreadChanged();
                    }
                    NotificationSummaryInfo summaryInfo2 = new NotificationSummaryInfo(noticeBean1.getMsg_id(), noticeBean1.getTitle(), noticeBean1.getMsg_content(), noticeBean1.getSend_time());
                    StatusBarManager statusBarManager = application.statusBarManager;
                    if (statusBarManager.getNotificationIconId(statusBarManager.application) != 1111) {
                        String content = summaryInfo2.content;
                        // The summary content is URL-decoded and parsed as NoticeContentBean, and
                        // the first entry of its message list becomes the text. For example, name
                        // 'Dean' and first entry 'Exam moved' give 'Dean: Exam moved'.
                        NoticeContentBean contentBean = WhistleUtils.gson.fromJson(URLDecoder.decode(content),
                                NoticeContentBean.class);
                        String text = summaryInfo2.name + ": " + (String) contentBean.getMessage().get(0);
                        Intent intent = new Intent();
                        intent.setClass(statusBarManager.application, StatusBarManager.class);
                        intent.putExtra("message", summaryInfo2.message);
                        intent.putExtra("type", 3);
                        intent.putExtra("msg_id", summaryInfo2.msgId);
                        PendingIntent pendingIntent = PendingIntent.getService(statusBarManager.application,
                                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // Ticker and body are the same string here.
                        statusBarManager.showNotification(Integer.parseInt(summaryInfo2.msgId), text, "系统消息", text, pendingIntent);
                        statusBarManager.systemMessageIds.add(summaryInfo2.msgId);
                    }
                } else {
                    // Any other msg_type is treated as a notice. Unlike the branches above, an
                    // existing cancelled row is rewritten instead of skipped.
                    NoticeDbManager noticeDbManager = application.noticeManagerRef;
                    boolean saved = false;
                    boolean cancelled = false;
                    Cursor cursor = null;
                    try {
                        cursor = noticeDbManager.dbHelper.queryNoticeIncludingCancelled(noticeBean1.getMsg_id());
                        // A row without an is_cancel column counts as not cancelled, so it is
                        // treated as already saved.
                        if (cursor.moveToNext()) {
                            // a cancelled notice gets stored again, marked as read
                            if (cursor.getColumnIndex("is_cancel") != -1
                                    && cursor.getInt(cursor.getColumnIndex("is_cancel")) == 1) {
                                cancelled = true;
                            } else {
                                saved = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Both a brand-new notice and a previously cancelled one reach this block.
                    // They differ only in is_read and in whether the row is updated or inserted.
                    if (!saved) {
                        ContentValues contentValues3 = new ContentValues();
                        contentValues3.put("msg_content", noticeBean1.getMsg_content());
                        contentValues3.put("title", noticeBean1.getTitle());
                        contentValues3.put("create_time", noticeBean1.getSend_time());
                        contentValues3.put("msg_type", noticeBean1.getMsg_type());
                        contentValues3.put("send_uid", noticeBean1.getSend_uid());
                        contentValues3.put("msg_id", noticeBean1.getMsg_id());
                        if (noticeBean1.getUser_info() != null) {
                            // The sender profile is cached under send_uid when the server included
                            // it.
                            noticeDbManager.dbHelper.saveUser(noticeBean1.getSend_uid(), noticeBean1.getUser_info());
                        }
                        if (cancelled) {
                            contentValues3.put("is_read", 1);
                        } else {
                            contentValues3.put("is_read", 0);
                        }
                        contentValues3.put("recv_time", noticeBean1.getRecv_time());
                        contentValues3.put("is_official", noticeBean1.getIs_authoritative());
                        // receipt_state comes from is_receipted_flag, and receipt_opt holds the
                        // decoded option JSON.
                        contentValues3.put("is_receipt", noticeBean1.getIs_receipt());
                        contentValues3.put("receipt_state", noticeBean1.getIs_receipted_flag());
                        contentValues3.put("receipt_opt", noticeBean1.getReceipt_opt_json());
                        if (cancelled) {
                            // The cancelled row already exists, so it is updated in place by
                            // msg_id instead of being inserted a second time.
                            noticeDbManager.dbHelper.updateNotice(noticeBean1.getMsg_id(), contentValues3);
                        } else {
                            noticeDbManager.dbHelper.insertNotice(contentValues3);
                        }
                        // No entry-update broadcast is sent for notices, unlike types 2 and 3.
                        BroadcastUtils.sendBroadcast("com.prirarix.whistle.notice_received_new", noticeBean1);
                        noticeDbManager.notifyUnreadChanged();
                    }
                    // The notification is skipped whenever isNoticeCancelled returns true, even
                    // though the row was just stored.
                    if (!application.noticeManagerRef.isNoticeCancelled(noticeBean1)) {
                        // The display name comes from getShowName, not from app info.
                        NotificationSummaryInfo summaryInfo3 = new NotificationSummaryInfo(noticeBean1.getSend_uid(), noticeBean1.getMsg_id(), noticeBean1.getShowName(), noticeBean1.getSend_time(), title, WhistleUtils.gson.toJson(noticeBean1));
                        StatusBarManager statusBarManager = application.statusBarManager;
                        if (statusBarManager.getNotificationIconId(statusBarManager.application) != 1111) {
                            String ticker = summaryInfo3.name + " : " + summaryInfo3.getSummary();
                            String text = summaryInfo3.content;
                            Intent intent = new Intent();
                            intent.setClass(statusBarManager.application, StatusBarManager.class);
                            intent.putExtra("message", summaryInfo3.message);
                            // No msg_id extra is added here, unlike types 2 and 3.
                            intent.putExtra("type", 0);
                            PendingIntent pendingIntent = PendingIntent.getService(statusBarManager.application,
                                    (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            statusBarManager.showNotification(Integer.parseInt(summaryInfo3.msgId), ticker, "通知", text, pendingIntent);
                        }
                    }
                }

                // The alert plays once per message, including duplicates and notices that produced
                // no notification.
                application.badgeManagerRef.playReceiveAlert();
            }

            // The downstream callback runs only after the whole batch has been processed.
            if (callback != null) {
                callback.onResponse(response);
            }
        } else {
            // A failed response skips all local work and is passed straight through.
            if (callback != null) {
                callback.onResponse(response);
            }
        }
    }
}

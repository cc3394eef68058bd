/*
 * Stores a user's message history in a SQLite file named history.db, kept under a per-user
 * directory, and offers insert, update, delete and query calls over its tables. The notice and
 * my_send tables come from a DbSchema, which also supplies their later upgrade steps; the roster,
 * app, collect-mark, conversation and system-message tables are defined here. Reads join messages
 * to the roster by sender uid and to collected_msg by message id, so profiles saved through the
 * roster and collect marks show up in notice and sent-message queries. Most write methods take a
 * handle with getDatabase and return it with releaseDatabase. Most query methods hand the handle
 * to ClosingCursor together with the cursor instead of releasing it.
 */
package com.prirarix.whistle.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.List;

public class HistoryDbHelper extends BaseDbHelper {

    private static final String TAG = HistoryDbHelper.class.getSimpleName();
    /**
     * Supplies the database version and the notice and my_send create and upgrade statements; set
     * once in the constructor and read by onCreate and onUpgrade.
     */
    private DbSchema schema;
    /**
     * System messages are read from this table alone, with no join, and carry their own read and
     * cancel flags.
     */
    public static String CREATE_SYSTEM_MSG_SQL = "create table system_msg(_id integer primary key autoincrement, msg_id char(10),msg_content text,"
            + "title text,create_time char(32),msg_type integer,app_id char(128),recv_time char(32),is_cancel integer,is_official integer,is_read integer) ";
    /**
     * Created both on a fresh install and in the version 5 upgrade step.
     */
    public static String CREATE_RECENT_CONV_SQL = " create table recent_conv(_id integer primary key autoincrement, uid varchar(128), type integer, time char(32),user_info text) ";
    /**
     * Holds collect marks keyed by message id with the time of collecting; notice and my_send
     * queries left join it to learn whether a message is collected, so the collecte_time spelling
     * must match everywhere.
     */
    public static String CREATE_COLLECTED_MSG_SQL = " create table collected_msg(_id integer primary key autoincrement, msg_id char(10), collecte_time char(32)) ";
    /**
     * Maps a sender uid to that sender's profile serialized with Gson; message queries join it on
     * send_uid to attach user_info.
     */
    public static String CREATE_ROSTER_SQL = " create table roster(_id integer primary key autoincrement, uid varchar(128), user_info text) ";

    /**
     * Maps an app id to its AppBean serialized with Gson; app message queries join it on app_id.
     */
    public static String CREATE_APP_INFO_SQL = " create table app_info(_id integer primary key autoincrement, app_id varchar(128), app_info text) ";

    /**
     * is_cancel defaults to 0 so that the is_cancel!=1 filters keep new rows, because a NULL
     * is_cancel would make that comparison NULL and drop the row.
     */
    private String CREATE_APP_MESSAGE_SQL = " create table  app_message(_id integer primary key autoincrement, msg_id char(10),msg_content text,title text, create_time char(32),"
            + "msg_type integer, is_cancel integer default 0, app_id char(128),recv_time char(32),is_read integer) ";


    /**
     * str names the per-user directory, so "42" puts history.db under "/user/42"; the schema's
     * version is the version handed to BaseDbHelper.
     */
    public HistoryDbHelper(Context context, String str, DbSchema dbSchema) {
        super(new UserDbContext(context, "/user/" + str), "history.db", dbSchema.getVersion());
        this.schema = dbSchema;
    }

    /**
     * Creates every table in one pass for a new database; tables added by later upgrade steps are
     * listed here too, so a fresh install and an upgraded one end with the same set.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        AppLogger.debug(TAG, "oncreate");

        // Notice and my_send layouts come from the schema, so its statements must supply the
        // msg_id, send_uid, create_time, is_cancel and is_read columns that the joins and filters
        // below use.
        db.execSQL(schema.getCreateNoticeSql());
        db.execSQL(schema.getCreateMySendSql());
        db.execSQL(CREATE_RECENT_CONV_SQL);
        db.execSQL(CREATE_ROSTER_SQL);
        db.execSQL(CREATE_APP_INFO_SQL);
        db.execSQL(CREATE_APP_MESSAGE_SQL);
        db.execSQL(CREATE_COLLECTED_MSG_SQL);
        db.execSQL(CREATE_SYSTEM_MSG_SQL);
    }

    /**
     * Runs each version step in ascending order and bumps oldVersion after each, so a database at
     * any old version passes through every later step; from version 7, for example, the blocks for
     * 8, 9 and 10 run and schema.upgrade then receives 10. Steps 6 and 8 read tables that earlier
     * steps create or alter, so the order must be kept.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        int oldVersion = oldVer;
        AppLogger.debug(TAG, "onUpgrade   oldVersion:" + oldVersion + "    newVersion:" + newVer);

        // Adds collect time and read-count columns and creates the conversation and roster tables;
        // the roster must exist before step 6 copies profiles into it.
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE notice ADD collecte_time char(32) DEFAULT 0");
            db.execSQL("ALTER TABLE my_send ADD collecte_time char(32) DEFAULT 0");
            db.execSQL(CREATE_RECENT_CONV_SQL);
            db.execSQL(CREATE_ROSTER_SQL);
            db.execSQL("ALTER TABLE my_send ADD read_people_count integer DEFAULT -1");
            db.execSQL("ALTER TABLE my_send ADD unread_people_count integer DEFAULT -1");
            db.execSQL("ALTER TABLE my_send ADD read_count integer DEFAULT -1");
            db.execSQL("ALTER TABLE notice ADD read_count integer DEFAULT -1");
            db.execSQL("ALTER TABLE my_send ADD read_people_update_time char(32) DEFAULT -1");
            oldVersion = 5;
        }

        // Back-fills the roster from the profiles stored on existing notices; reading in
        // create_time ascending order means a sender with several notices ends up with the profile
        // from the newest one, because upsertRoster updates an existing row.
        if (oldVersion < 6) {
            Cursor cursor = null;
            try {
                cursor = db.query("notice", null, null, null, null, null, "create_time asc");
                while (cursor.moveToNext()) {
                    String send_uid = cursor.getString(cursor.getColumnIndex("send_uid"));
                    String user_info = cursor.getString(cursor.getColumnIndex("user_info"));
                    UserBean user = null;
                    // An empty user_info is not parsed, and a row is copied only when it has both
                    // a sender uid and a parsed profile.
                    if (!TextUtils.isEmpty(user_info)) {
                        user = WhistleUtils.gson.fromJson(user_info, UserBean.class);
                    }
                    if (send_uid != null && user != null) {
                        upsertRoster(db, send_uid, user);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            oldVersion = 6;
        }

        // App info and app message tables first appear at version 7.
        if (oldVersion < 7) {
            db.execSQL(CREATE_APP_INFO_SQL);
            db.execSQL(CREATE_APP_MESSAGE_SQL);
            oldVersion = 7;
        }

        // Moves collect marks from the is_collected flags on notice and my_send into the new
        // collected_msg table, keeping each row's collecte_time.
        if (oldVersion < 8) {
            db.execSQL(CREATE_COLLECTED_MSG_SQL);

            AppLogger.debug(TAG, "upgrade history db to 8");
            Cursor c = null;
            try {
                // Only rows flagged is_collected=1 are copied; for an id already copied from the
                // other table, updateCollected replaces its time when the new time is non-empty
                // instead of inserting a second mark.
                c = db.query("notice", null, "is_collected=?", new String[]{"1"}, null, null,
                        "collecte_time desc");
                while (c.moveToNext()) {
                    String msgId = c.getString(c.getColumnIndex("msg_id"));
                    String collectTime = c.getString(c.getColumnIndex("collecte_time"));
                    AppLogger.debug(TAG, "update history db to 8, noticeTable  msgId:" + msgId + "    collectTime:" + collectTime);
                    updateCollected(db, msgId, true, collectTime);
                }
                // Closed here because c is reassigned to the my_send query next; the finally block
                // only closes whichever cursor c holds last.
                c.close();

                c = db.query("my_send", null, "is_collected=?", new String[]{"1"}, null, null,
                        "collecte_time desc");
                while (c.moveToNext()) {
                    String msgId = c.getString(c.getColumnIndex("msg_id"));
                    String collectTime = c.getString(c.getColumnIndex("collecte_time"));
                    AppLogger.debug(TAG, "update history db to 8, mySend  msgId:" + msgId + "    collectTime:" + collectTime);
                    updateCollected(db, msgId, true, collectTime);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            oldVersion = 8;
        }

        // Existing rows get is_cancel 0, so they keep appearing in the queries that filter
        // is_cancel!=1.
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE my_send ADD is_cancel integer(32) DEFAULT 0");
            db.execSQL("ALTER TABLE my_send ADD schedule_flag integer(32) DEFAULT 1");
            db.execSQL("ALTER TABLE notice ADD is_cancel integer(32) DEFAULT 0");
            oldVersion = 9;
        }

        // Adds real_send_time, which queryMySends sorts by, and fills it from create_time for
        // existing rows so older sent messages keep their order.
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE my_send ADD real_send_time char(32)");
            Cursor cursor = null;

            try {
                cursor = db.query("my_send", null, null, null, null, null, "create_time desc");
                while (cursor.moveToNext()) {
                    String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                    // Read as a long, so the value copied is the numeric form of create_time.
                    long create_time = cursor.getLong(cursor.getColumnIndex("create_time"));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("real_send_time", create_time);
                    db.update("my_send", contentValues, "msg_id=?", new String[]{msgId});
                }

            } catch (Throwable e) {
                // A failure during the back-fill is printed and the upgrade goes on to the schema
                // step; rows not reached keep a null real_send_time.
                e.printStackTrace();
            }finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            oldVersion = 10;
        }

        // Runs the schema's own steps after the ones here, passing the version reached, which at
        // this point is the larger of the old version and 10.
        schema.upgrade(db, oldVersion);
    }

    /**
     * Inserts or updates the roster row for uid str and sends the update-user broadcast when the
     * profile is new or differs; a null profile writes nothing.
     */
    public final void saveUser(String str, UserBean userBean) {
        SQLiteDatabase d = this.getDatabase(true);
        upsertRoster(d, str, userBean);
        this.releaseDatabase(d);
    }

    /**
     * Returns the collect mark rows for one message id; an empty cursor means the message is not
     * collected.
     */
    public final Cursor queryCollectedMsg(String msgId) {
        SQLiteDatabase d = this.getDatabase(true);
        return new ClosingCursor(queryCollected(d, msgId), d);
    }

    /**
     * Shared by the public query and updateCollected, so it runs on whatever handle the caller
     * holds, including the one onUpgrade receives.
     */
    private static Cursor queryCollected(SQLiteDatabase d, String msgId) {
        return d.query("collected_msg", null, "msg_id=?", new String[]{msgId}, null, null, null);
    }

    /**
     * flag true records or refreshes the collect time, false removes the mark.
     */
    public final void setCollected(String msgId, boolean flag, String collectTime) {
        SQLiteDatabase d = this.getDatabase(true);
        updateCollected(d, msgId, flag, collectTime);
        this.releaseDatabase(d);
    }

    /**
     * Runs on the caller's handle so it serves both setCollected and the version 8 upgrade; errors
     * are printed and the call returns without writing further.
     */
    private static void updateCollected(SQLiteDatabase d, String msgId, boolean flag, String collectTime) {
        Cursor cursor = null;
        ContentValues v = new ContentValues();
        v.put("collecte_time", collectTime);
        v.put("msg_id", msgId);
        if (flag) {
            try {
                cursor = queryCollected(d, msgId);
                if (cursor.moveToNext()) {
                    // An existing mark keeps its old time when no new time is given; the finally
                    // block still closes the cursor on this early return.
                    if (TextUtils.isEmpty(collectTime)) {
                        return;
                    }
                    d.update("collected_msg", v, "msg_id=?", new String[]{msgId});
                    return;
                }
                // With no mark yet the row is inserted, even when collectTime is empty.
                d.insert("collected_msg", null, v);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            try {
                // Unmarking deletes only after a matching row is found; with none, nothing is
                // written.
                cursor = queryCollected(d, msgId);
                if (cursor.moveToNext()) {
                    d.delete("collected_msg", "msg_id=?", new String[]{msgId});
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Insert-or-update keyed by uid, with the update-user broadcast sent for a new profile or one
     * that differs from the stored one; a null profile writes nothing.
     */
    private static void upsertRoster(SQLiteDatabase sQLiteDatabase, String str, UserBean userBean) {
        if (userBean != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("uid", str);
            contentValues.put("user_info", WhistleUtils.gson.toJson(userBean));
            // The stored profile is read before writing so the broadcast fires only on a change; a
            // row whose user_info is empty or fails to parse reads as null here and leads to an
            // insert.
            UserBean userBean2 = readUser(sQLiteDatabase, str);
            if (userBean2 == null) {
                sQLiteDatabase.insert("roster", null, contentValues);
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.update_user", userBean);
            } else {
                // The comparison uses UserBean.equals; the row is updated whether or not the
                // profile changed.
                if (!userBean2.equals(userBean)) {
                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.update_user", userBean);
                }
                sQLiteDatabase.update("roster", contentValues, "uid=?", new String[]{str});
            }
        }
    }

    /**
     * Same insert-or-update rule as the roster, keyed by app_id, with the app-info-changed
     * broadcast for a new or differing AppBean; a null bean writes nothing.
     */
    public final void saveAppInfo(String str, AppBean appBean) {
        SQLiteDatabase d = this.getDatabase(true);
        if (appBean != null) {
            ContentValues cv = new ContentValues();
            cv.put("app_id", str);
            cv.put("app_info", WhistleUtils.gson.toJson(appBean));
            // getAppInfo opens its own read handle for this lookup.
            AppBean appInfo = getAppInfo(str);
            if (appInfo == null) {
                d.insert("app_info", null, cv);
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.app_info_changed", appBean);
            } else {
                if (!appInfo.equals(appBean)) {
                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.app_info_changed", appBean);
                }
                d.update("app_info", cv, "app_id=?", new String[]{str});
            }
        }
    }

    /**
     * Writes every app in one transaction; a null or empty list, as ListUtils judges it, opens no
     * handle at all.
     */
    public final void saveAppInfoList(List<AppBean> beanList) {
        if (!ListUtils.isEmpty(beanList)) {
            SQLiteDatabase d = this.getDatabase(true);
            // If any step throws, the loop ends before setTransactionSuccessful, so endTransaction
            // rolls back every row written in this call.
            d.beginTransaction();
            try {
                for (AppBean appBean : beanList) {
                    ContentValues cv = new ContentValues();
                    cv.put("app_id", appBean.getApp_id());
                    cv.put("app_info", WhistleUtils.gson.toJson(appBean));
                    AppBean appInfo = getAppInfo(appBean.getApp_id());
                    if (appInfo == null) {
                        d.insert("app_info", null, cv);
                        BroadcastUtils.sendBroadcast("com.prirarix.whistle.app_info_changed", appBean);
                    } else {
                        if (!appInfo.equals(appBean)) {
                            BroadcastUtils.sendBroadcast("com.prirarix.whistle.app_info_changed", appBean);
                        }
                        d.update("app_info", cv, "app_id=?", new String[]{appBean.getApp_id()});
                    }
                }
                // Reached only when every insert and update in the loop succeeded.
                d.setTransactionSuccessful();
            } catch (Throwable th) {
            } finally {
                d.endTransaction();
            }
            this.releaseDatabase(d);
        }
    }


    /**
     * Returns the stored profile for a uid, or null when there is no row or its user_info is empty
     * or cannot be parsed.
     */
    public final UserBean getUser(String sendUid) {
        SQLiteDatabase db = this.getDatabase(true);
        UserBean rs = readUser(db, sendUid);
        this.releaseDatabase(db);
        return rs;
    }

    /**
     * Looks only at the first matching row: the loop either returns the parsed profile or breaks,
     * so later rows for the same uid are never read.
     */
    private static UserBean readUser(SQLiteDatabase db, String uid) {
        Cursor cursor = db.query("roster", null, "uid=?",
                new String[] { uid }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String user_info = cursor.getString(cursor.getColumnIndex("user_info"));
                if (TextUtils.isEmpty(user_info)) {
                    break;
                }
                try {
                    UserBean rs = WhistleUtils.gson.fromJson(user_info, UserBean.class);
                    return rs;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }


    /**
     * Returns the first matching app's parsed AppBean, or null when no row exists, its text is
     * empty, or Gson fails to parse it.
     */
    private AppBean getAppInfo(String str) {
        SQLiteDatabase database = this.getDatabase(false);
        Cursor query = database.query("app_info", null, "app_id=?", new String[]{str}, null, null, null);
        try {
            if (query.moveToNext()) {
                String string = query.getString(query.getColumnIndex("app_info"));
                if (!TextUtils.isEmpty(string)) {
                    try {
                        AppBean appBean = WhistleUtils.gson.fromJson(string, AppBean.class);
                        return appBean;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return null;
    }

    /**
     * Builds a select over table joined to collect marks and sender profiles;
     * buildJoinQuery("notice", "notice.is_cancel!=1", "create_time desc") gives "select *,
     * notice.msg_id as msg_id from notice left join collected_msg on notice.msg_id =
     * collected_msg.msg_id left join roster on notice.send_uid = roster.uid where
     * notice.is_cancel!=1 order by create_time desc". Clauses are appended as given; callers pass
     * values through ? placeholders bound by rawQuery.
     */
    private static String buildJoinQuery(String table, String whereCause, String orderBy) {

        StringBuilder query = new StringBuilder();
        // select * yields a msg_id from both the table and collected_msg, the latter null for
        // uncollected messages; the extra aliased column carries the message's own id.
        query.append("select *, ");
        query.append(table + ".msg_id");
        query.append(" as msg_id");
        query.append(" from ");
        query.append(table);
        query.append(" left join collected_msg on ");
        query.append(table + ".msg_id = collected_msg.msg_id");
        // Left joins keep messages without a collect mark or a roster row, leaving those columns
        // null; the table passed in must have msg_id and send_uid columns.
        query.append(" left join roster on ");
        query.append(table + ".send_uid = roster.uid");

        if (!TextUtils.isEmpty(whereCause)) {
            query.append(" where " + whereCause);
        }
        if (!TextUtils.isEmpty(orderBy)) {
            query.append(" order by " + orderBy);
        }

        return query.toString();
    }

    /**
     * buildAppMessageQuery(null, "create_time desc") gives "select * from app_message left join
     * app_info on app_message.app_id = app_info.app_id order by create_time desc".
     */
    private static String buildAppMessageQuery(String wherecause, String orderby) {
        StringBuilder query = new StringBuilder();
        query.append("select * from app_message left join app_info on app_message.app_id = app_info.app_id");

        // True when a where clause was given; both null and "" skip the where.
        boolean whereCauseEmpty = !TextUtils.isEmpty(wherecause);
        if (whereCauseEmpty) {
            query.append(" where " +  wherecause);
        }

        if (!TextUtils.isEmpty(orderby)) {
            query.append(" order by " + orderby);
        }
        return query.toString();
    }

    /**
     * Same clause handling as buildAppMessageQuery, over system_msg alone.
     */
    private static String buildSystemMessageQuery(String wherecause, String orderby) {
        StringBuilder query = new StringBuilder();
        query.append("select * from system_msg");

        boolean whereCauseEmpty = !TextUtils.isEmpty(wherecause);
        if (whereCauseEmpty) {
            query.append(" where " + wherecause);
        }

        if (!TextUtils.isEmpty(orderby)) {
            query.append(" order by " + orderby);
        }
        return query.toString();
    }

    /**
     * values must use the column names of the notice table created by the schema.
     */
    public final void insertNotice(ContentValues values) {
        AppLogger.debug(TAG, "insert");

        SQLiteDatabase d = this.getDatabase(true);
        d.insert("notice", null, values);
        this.releaseDatabase(d);
    }

    public final void insertAppMessage(ContentValues values) {
        AppLogger.debug(TAG, "insertAppMessage");

        SQLiteDatabase d = this.getDatabase(true);
        d.insert("app_message", null, values);
        this.releaseDatabase(d);
    }

    public final void insertSystemMessage(ContentValues values) {
        AppLogger.debug(TAG, "insertSystemMessage");

        SQLiteDatabase d = this.getDatabase(true);
        d.insert("system_msg", null, values);
        this.releaseDatabase(d);
    }

    /**
     * Lists uncancelled notices newest first, each with its collect mark and sender profile.
     */
    public final Cursor queryNotices() {
        AppLogger.debug(TAG, "queryNotice");

        SQLiteDatabase db = getDatabase(false);
        Cursor c = db.rawQuery(buildJoinQuery("notice", "notice.is_cancel!=1", "create_time desc"), null);
        return new ClosingCursor(c, db);
    }

    /**
     * Filters by type only, so cancelled notices of that type are included; msg_type needs no
     * table prefix because neither collected_msg nor roster has such a column.
     */
    public final Cursor queryNoticesByType(int msgType) {
        AppLogger.debug(TAG, "queryNoticeWithMsgType type:" + msgType);

        SQLiteDatabase db = getDatabase(false);
        Cursor c = db.rawQuery(buildJoinQuery("notice", "msg_type=?", "create_time desc"),
                new String[]{String.valueOf(msgType) });
        return new ClosingCursor(c, db);
    }

    /**
     * Every app message, cancelled ones included, with its app's info joined in.
     */
    public final Cursor queryAllAppMessages() {
        AppLogger.debug(TAG, "queryAllAppMessages");

        SQLiteDatabase db = getDatabase(false);
        Cursor c = db.rawQuery(buildAppMessageQuery(null, "create_time desc"), null);
        return new ClosingCursor(c, db);
    }

    /**
     * Same as queryAllAppMessages but drops rows whose is_cancel is 1.
     */
    public final Cursor queryActiveAppMessages() {
        AppLogger.debug(TAG, "queryAllAppMessages");

        SQLiteDatabase db = getDatabase(false);
        Cursor c = db.rawQuery(buildAppMessageQuery("app_message.is_cancel!=1", "create_time desc"), null);
        return new ClosingCursor(c, db);
    }

    public final Cursor queryAllSystemMessages() {
        AppLogger.debug(TAG, "queryAllSystemMessages");

        SQLiteDatabase db = getDatabase(false);
        Cursor c = db.rawQuery(buildSystemMessageQuery(null, "create_time desc"), null);
        return new ClosingCursor(c, db);
    }


    /**
     * The parentheses keep the app id and cancel conditions together as one where clause.
     */
    public final Cursor queryAppMessagesByAppId(String appId) {
        AppLogger.debug(TAG, "queryAllAppMessagesByAppId   appId:" + appId);

        SQLiteDatabase db = getDatabase(false);
        Cursor c = db.rawQuery(buildAppMessageQuery("(app_message.app_id=? and app_message.is_cancel!=1)", "create_time desc"),
                new String[]{appId});
        return new ClosingCursor(c, db);
    }

    /**
     * Column list for one half of the collected-messages union; both branches list the same
     * fifteen columns in the same order, which a union requires.
     */
    private static String buildColumns(String table) {
        if ("notice".equals(table)) {
            return new StringBuilder()
                    .append("collected_msg")
                    .append(".msg_id")
                    .append(" as msg_id, ")
                    .append("collected_msg")
                    .append(".collecte_time")
                    .append(" as ")
                    .append("collecte_time, ")
                    .append("msg_content, title, create_time, msg_type, send_uid, ")
                    .append("roster.user_info as user_info, is_read, read_count, recv_time, is_receipt, receipt_opt")
                    .append(", receipt_state, checked_receipt, receipt_note")
                    .toString();
        } else {
            // my_send has no receipt_state, checked_receipt or receipt_note columns here, so
            // constant literals stand in to keep the union's columns aligned.
            return new StringBuilder()
                    .append("collected_msg")
                    .append(".msg_id")
                    .append(" as msg_id, ")
                    .append("collected_msg")
                    .append(".collecte_time")
                    .append(" as ")
                    .append("collecte_time, ")
                    .append("msg_content, title, create_time, msg_type, send_uid, ")
                    .append("roster.user_info as user_info, is_read, read_count, recv_time, is_receipt, receipt_opt")
                    .append(", '0' as receipt_state, '0' as checked_receipt, 'null' as receipt_note")
                    .toString();
        }
    }


    /**
     * Lists collected messages from both notice and my_send with their collect time and sender
     * profile.
     */
    public final Cursor queryCollectedMessages() {
        AppLogger.debug(TAG, "queryCollectedNotice");

        SQLiteDatabase db = getDatabase(false);

        // Starting from collected_msg, the left join gives null message columns for ids not in
        // this table, and msg_content is not null drops those rows; an id found only in notice
        // therefore comes through query1 alone.
        String query1 = "select " + buildColumns("notice") + " from collected_msg "
                + "left join notice on notice.msg_id = collected_msg.msg_id left join roster on notice.send_uid = roster.uid"
                + " where msg_content is not null";
        String query2 = "select " + buildColumns("my_send") + " from collected_msg "
                + "left join my_send on my_send.msg_id = collected_msg.msg_id left join roster on my_send.send_uid = roster.uid"
                + " where msg_content is not null";

        // union removes rows identical in every column, then group by msg_id keeps one row per id
        // when a message appears in both tables; rows are ordered by collect time, newest first.
        Cursor c = db.rawQuery("select * from (" + query1 + " union " + query2 + ") group by msg_id order by collecte_time desc", null);
        return new ClosingCursor(c, db);
    }


    /**
     * Unread notices of msg_type 0 only, cancelled ones included; both placeholders are bound as
     * the string "0".
     */
    public final Cursor queryUnreadNotices() {
        AppLogger.debug(TAG, "queryNotice");

        SQLiteDatabase db = getDatabase(false);
        Cursor c = db.rawQuery(buildJoinQuery("notice", "is_read=? and msg_type=?", "create_time desc"),
                new String[]{"0", "0"});
        return new ClosingCursor(c, db);
    }


    /**
     * is_read is not table-prefixed, which works because app_info has no such column.
     */
    public final Cursor queryUnreadAppMessages() {
        AppLogger.debug(TAG, "queryUnreadAppMessages");

        SQLiteDatabase db = getDatabase(false);
        Cursor c = db.rawQuery(buildAppMessageQuery("is_read=?", "create_time desc"), new String[]{"0"});
        return new ClosingCursor(c, db);
    }

    public final Cursor queryUnreadSystemMessages() {
        AppLogger.debug(TAG, "queryUnreadSystemMessages");

        SQLiteDatabase db = getDatabase(false);
        Cursor c = db.rawQuery(buildSystemMessageQuery("is_read=?", "create_time desc"), new String[]{"0"});
        return new ClosingCursor(c, db);
    }

    /**
     * Returns the notice only while it is not cancelled; queryNoticeIncludingCancelled is the
     * variant that ignores the flag.
     */
    public final Cursor queryNoticeByMsgId(String msgId) {
        AppLogger.debug(TAG, "queryNotice msgId:" + msgId);

        SQLiteDatabase d = this.getDatabase(false);
        Cursor c = d.rawQuery(buildJoinQuery("notice", "(notice.msg_id=? and notice.is_cancel!=1)", "create_time desc"), new String[] { msgId });
        return new ClosingCursor(c, d);
    }

    /**
     * Used when a cancelled notice must still be found by id.
     */
    public final Cursor queryNoticeIncludingCancelled(String msgId) {
        AppLogger.debug(TAG, "query notice contains canceled msgId : " + msgId);

        SQLiteDatabase d = this.getDatabase(false);
        Cursor c = d.rawQuery(buildJoinQuery("notice", "notice.msg_id=?", "create_time desc"), new String[]{msgId});
        return new ClosingCursor(c, d);
    }

    /**
     * Same cancel rule as queryNoticeByMsgId, applied to app messages.
     */
    public final Cursor queryAppMessageByMsgId(String msgId) {
        AppLogger.debug(TAG, "queryAppMessage msgId:" + msgId);

        SQLiteDatabase d = this.getDatabase(false);
        Cursor c = d.rawQuery(buildAppMessageQuery("(app_message.msg_id=? and app_message.is_cancel!=1)", "create_time desc"), new String[]{msgId});
        return new ClosingCursor(c, d);
    }

    public final Cursor queryAppMessageIncludingCancelled(String msgId) {
        AppLogger.debug(TAG, "query app message contains canceled msgId : " + msgId);

        SQLiteDatabase d = this.getDatabase(false);
        Cursor c = d.rawQuery(buildAppMessageQuery("app_message.msg_id=?", "create_time desc"), new String[]{msgId});
        return new ClosingCursor(c, d);
    }

    /**
     * No cancel condition is applied to system messages.
     */
    public final Cursor querySystemMessageByMsgId(String msgId) {
        AppLogger.debug(TAG, "querySystemMessage msgId:" + msgId);
        SQLiteDatabase d = this.getDatabase(false);
        Cursor c = d.rawQuery(buildSystemMessageQuery("system_msg.msg_id=?", "create_time desc"), new String[]{msgId});
        return c;
    }

    /**
     * Applies values to every notice row with this msg_id; nothing changes when none match.
     */
    public final void updateNotice(String msgId, ContentValues values) {
        AppLogger.debug(TAG, "updateNotice msgId=" + msgId + "  values=" + values);

        SQLiteDatabase d = this.getDatabase(true);
        d.update("notice", values, "msg_id=?", new String[]{msgId});
        this.releaseDatabase(d);
    }

    public final void updateAppMessage(String msgId, ContentValues values) {
        AppLogger.debug(TAG, "updateAppMessage msgId=" + msgId + "  values=" + values);

        SQLiteDatabase d = this.getDatabase(true);
        d.update("app_message", values, "msg_id=?", new String[]{msgId});
        this.releaseDatabase(d);
    }

    /**
     * Applies values to every sent-message row with this msg_id.
     */
    public final void updateMySend(String msgId, ContentValues values) {
        AppLogger.debug(TAG, "updateMySend msgId=" + msgId + "  values=" + values);

        SQLiteDatabase d = this.getDatabase(true);
        d.update("my_send", values, "msg_id=?", new String[]{msgId});
        this.releaseDatabase(d);
    }

    /**
     * No where clause, so every app message row is marked read in one update.
     */
    public final void markAllAppMessagesRead() {
        AppLogger.debug(TAG, "updateAllAppMessageRead  all");

        SQLiteDatabase d = this.getDatabase(true);
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        d.update("app_message", values, null, null);
        this.releaseDatabase(d);
    }

    /**
     * No where clause, so every system message is marked read.
     */
    public final void markAllSystemMessagesRead() {
        AppLogger.debug(TAG, "markAllSystemMessageRead  all");

        SQLiteDatabase d = this.getDatabase(true);
        ContentValues s = new ContentValues();
        s.put("is_read", 1);
        d.update("system_msg", s, null, null);
        this.releaseDatabase(d);
    }

    /**
     * Applies values to every notice of the given type; type 0 with is_read=1, for example, marks
     * all type-0 notices read.
     */
    public final void updateNoticesByType(int msgType, ContentValues values) {
        AppLogger.debug(TAG, "updateNoticesByMsgType type=" + msgType + "  values=" + values);

        SQLiteDatabase d = this.getDatabase(true);
        d.update("notice", values, "msg_type=?", new String[]{String.valueOf(msgType)});
        this.releaseDatabase(d);
    }

    /**
     * Returns true when at least one row was removed; the collect mark for the id stays, and
     * queryCollectedMessages skips it because its join finds no message content.
     */
    public final boolean deleteNotice(String msgId) {
        AppLogger.debug(TAG, "deleteNotice msg_id : " + msgId);

        SQLiteDatabase d = this.getDatabase(true);
        boolean isSuccess = d.delete("notice", "msg_id=?", new String[]{msgId}) != 0;
        this.releaseDatabase(d);
        return isSuccess;
    }

    public final boolean deleteAppMessage(String msgId) {
        AppLogger.debug(TAG, "deleteAppMessage msg_id : " + msgId);

        SQLiteDatabase d = this.getDatabase(true);
        boolean isSuccess = d.delete("app_message", "msg_id=?", new String[]{ msgId }) != 0;
        this.releaseDatabase(d);
        return isSuccess;
    }

    public final boolean deleteSystemMessage(String msgId) {
        AppLogger.debug(TAG, "deleteSystemMessage msg_id : " + msgId);

        SQLiteDatabase d = this.getDatabase(true);
        boolean isSuccess = d.delete("system_msg", "msg_id=?", new String[]{msgId}) != 0;
        this.releaseDatabase(d);
        return isSuccess;
    }

    /**
     * Returns true when at least one notice of that type was removed.
     */
    public final boolean deleteNoticesByType(int msgType) {
        AppLogger.debug(TAG, "deleteNoticesByMsgType type: " + msgType);

        SQLiteDatabase d = this.getDatabase(true);
        boolean isSuccess = d.delete("notice", "msg_type=?", new String[]{String.valueOf(msgType)}) != 0;
        this.releaseDatabase(d);
        return isSuccess;
    }

    public final void insertMySend(ContentValues values) {
        AppLogger.debug(TAG, "insert");

        SQLiteDatabase d = this.getDatabase(true);
        d.insert("my_send", null, values);
        this.releaseDatabase(d);
    }

    /**
     * Inserts all rows in one transaction; a throw rolls back every row of the list because
     * setTransactionSuccessful is not reached.
     */
    public final void insertMySendList(List<ContentValues> list) {
        SQLiteDatabase d = getDatabase(true);
        d.beginTransaction();
        try {
            for (ContentValues values : list) {
                d.insert("my_send", null, values);
            }
            d.setTransactionSuccessful();
        } catch (Throwable th) {
        } finally {
            d.endTransaction();
        }
        this.releaseDatabase(d);
    }

    /**
     * Sorted by real_send_time rather than create_time, the column filled in the version 10
     * upgrade.
     */
    public final Cursor queryMySends() {
        AppLogger.debug(TAG, "queryNoticeByUser");

        SQLiteDatabase d = this.getDatabase(true);
        Cursor c = d.rawQuery(buildJoinQuery("my_send", "my_send.is_cancel!=1", "real_send_time desc"), null);
        return new ClosingCursor(c, d);
    }

    /**
     * Unlike the notice lookup, cancelled sent messages are returned too.
     */
    public final Cursor queryMySendByMsgId(String msgId) {
        AppLogger.debug(TAG, "queryNotice msgId:" + msgId);

        SQLiteDatabase d = this.getDatabase(true);
        Cursor c = d.rawQuery(buildJoinQuery("my_send", "my_send.msg_id=?", "create_time desc"), new String[] { msgId });
        return new ClosingCursor(c, d);
    }

    /**
     * Returns true when at least one sent-message row was removed.
     */
    public final boolean deleteMySend(String msgId) {
        AppLogger.debug(TAG, "del msg_id : " + msgId);

        SQLiteDatabase d = this.getDatabase(true);
        boolean isSuccess = d.delete("my_send", "msg_id=?", new String[]{msgId}) != 0;
        this.releaseDatabase(d);
        return isSuccess;
    }

    /**
     * Clears every sent message; collect marks and roster rows are left as they are.
     */
    public final void deleteAllMySends() {
        AppLogger.debug(TAG, "deleteAllMySendNotices ");

        SQLiteDatabase d = getDatabase(true);
        d.delete("my_send", null, null);
        this.releaseDatabase(d);
    }

    /**
     * Clears every app message; stored app info stays.
     */
    public final void deleteAllAppMessages() {
        AppLogger.debug(TAG, "deleteAllAppMsgs");

        SQLiteDatabase db = getDatabase(true);
        db.delete("app_message", null, null);
        this.releaseDatabase(db);
    }

    /**
     * Clears every system message.
     */
    public final void deleteAllSystemMessages() {
        AppLogger.debug(TAG, "deleteAllSystemMsgs");

        SQLiteDatabase db = getDatabase(true);
        db.delete("system_msg", null, null);
        this.releaseDatabase(db);
    }
}

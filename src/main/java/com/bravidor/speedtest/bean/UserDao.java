/*
 * Maps User objects to rows of the USER table for greenDAO, in the same way RecordDao does for
 * RECORD. Property ordinals, the column order in createTable, bind indices (ordinal plus one) and
 * cursor offsets (offset plus ordinal) must stay aligned. A column that is added or moved has to
 * change all four together. DaoMaster creates and drops the table, and DaoSession builds the DAO
 * with its session.
 */
package com.bravidor.speedtest.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table USER. Columns follow the order of User's full constructor.
 */
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * _id is INTEGER PRIMARY KEY, so SQLite assigns it when the entity's id is null at insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Token = new Property(1, Integer.class, "token", false, "TOKEN");
        public final static Property Nickname = new Property(2, String.class, "nickname", false, "NICKNAME");
        public final static Property Openudid = new Property(3, String.class, "openudid", false, "OPENUDID");
        /**
         * snsPf and gender are Short properties over INTEGER columns, bound with bindLong and read
         * with getShort.
         */
        public final static Property SnsPf = new Property(4, Short.class, "snsPf", false, "SNS_PF");
        public final static Property SnsUid = new Property(5, String.class, "snsUid", false, "SNS_UID");
        public final static Property Figure = new Property(6, String.class, "figure", false, "FIGURE");
        public final static Property Gender = new Property(7, Short.class, "gender", false, "GENDER");
    }

    public UserDao(DaoConfig config) {
        super(config);
    }

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // OpenHelper.onCreate passes false, so this fails if USER already exists.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TOKEN' INTEGER," + // 1: token
                "'NICKNAME' TEXT," + // 2: nickname
                "'OPENUDID' TEXT," + // 3: openudid
                "'SNS_PF' INTEGER," + // 4: snsPf
                "'SNS_UID' TEXT," + // 5: snsUid
                "'FIGURE' TEXT," + // 6: figure
                "'GENDER' INTEGER);"); // 7: gender
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // DevOpenHelper passes true, so the drop also works when USER is absent.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'");
    }

    /**
     * Binds in column order; a null field leaves its column NULL.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Clearing is needed because unbound slots keep earlier values. Without it, a user with a
        // null nickname, saved after one that had a nickname, would get that earlier nickname.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Integer token = entity.getToken();
        if (token != null) {
            // token is an Integer bound at index 2 through bindLong, which widens it; getInt reads
            // it back.
            stmt.bindLong(2, token);
        }
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(3, nickname);
        }
        String openudid = entity.getOpenudid();
        if (openudid != null) {
            stmt.bindString(4, openudid);
        }
        Short snsPf = entity.getSnsPf();
        if (snsPf != null) {
            stmt.bindLong(5, snsPf);
        }
        String snsUid = entity.getSnsUid();
        if (snsUid != null) {
            stmt.bindString(6, snsUid);
        }
        String figure = entity.getFigure();
        if (figure != null) {
            stmt.bindString(7, figure);
        }
        Short gender = entity.getGender();
        if (gender != null) {
            // The last property, ordinal 7, binds at index 8, which equals the table's column
            // count.
            stmt.bindLong(8, gender);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id, the first column of this entity's part of the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public User readEntity(Cursor cursor, int offset) {
        User entity = new User();
        // Every column is read back, so all of the no-arg constructor's defaults are overwritten.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Column offset+n holds property n: NICKNAME, ordinal 2, is read at offset+2.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setToken(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setNickname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOpenudid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSnsPf(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4));
        entity.setSnsUid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFigure(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGender(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7));
    }

    /**
     * Writes the row id of an insert back into the entity, so callers can read getId() right
     * after insertOrReplace.
     */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Example: inserting a User with a null id gets row id 3 from SQLite, and getId() then
        // returns 3.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(User entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // User has setters for every column, which readEntity and updateKeyAfterInsert rely on.
        return true;
    }

}

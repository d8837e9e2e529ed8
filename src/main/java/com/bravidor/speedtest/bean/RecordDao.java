/*
 * Maps Record objects to rows of the RECORD table for greenDAO. DaoMaster calls createTable and
 * dropTable. bindValues writes an entity into an insert or update statement, and readKey and the
 * readEntity methods turn a cursor row back into one. Property ordinals, the column order in
 * createTable, bind indices and cursor offsets must all agree: ordinal n is bind index n+1 and
 * cursor column offset+n. After an insert, updateKeyAfterInsert stores the new row id in the
 * entity.
 */
package com.bravidor.speedtest.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table RECORD. Columns follow the order of Record's full constructor; TIME holds the
 * date as epoch milliseconds, so ordering by it orders by time.
 */
public class RecordDao extends AbstractDao<Record, Long> {

    public static final String TABLENAME = "RECORD";

    /**
     * Properties of entity Record. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * _id is INTEGER PRIMARY KEY, which in SQLite aliases the row id, so inserting with a null
         * id lets SQLite pick the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uid = new Property(1, Long.class, "uid", false, "UID");
        public final static Property Rank = new Property(2, Integer.class, "rank", false, "RANK");
        /**
         * Typed Date here although the column is INTEGER; bindValues and readEntity do the
         * conversion by hand.
         */
        public final static Property Time = new Property(3, Date.class, "time", false, "TIME");
        public final static Property Latency = new Property(4, Float.class, "latency", false, "LATENCY");
        public final static Property UploadSpeed = new Property(5, Float.class, "uploadSpeed", false, "UPLOAD_SPEED");
        public final static Property DownloadSpeed = new Property(6, Float.class, "downloadSpeed", false, "DOWNLOAD_SPEED");
        public final static Property Latitude = new Property(7, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(8, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Address = new Property(9, String.class, "address", false, "ADDRESS");
        /**
         * A Short property over an INTEGER column: bound with bindLong and read back with
         * getShort.
         */
        public final static Property NetType = new Property(10, Short.class, "netType", false, "NET_TYPE");
        public final static Property UseFlowByte = new Property(11, Integer.class, "useFlowByte", false, "USE_FLOW_BYTE");
        public final static Property ServerIp = new Property(12, String.class, "serverIp", false, "SERVER_IP");
        public final static Property InternalIp = new Property(13, String.class, "internalIp", false, "INTERNAL_IP");
        public final static Property ExternalIp = new Property(14, String.class, "externalIp", false, "EXTERNAL_IP");
    }

    /**
     * This constructor has no session; DaoSession uses the two-argument one.
     */
    public RecordDao(DaoConfig config) {
        super(config);
    }

    public RecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // OpenHelper.onCreate passes false, so there CREATE TABLE fails if the table already
        // exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'RECORD' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'UID' INTEGER," + // 1: uid
                "'RANK' INTEGER," + // 2: rank
                "'TIME' INTEGER," + // 3: time
                "'LATENCY' REAL," + // 4: latency
                "'UPLOAD_SPEED' REAL," + // 5: uploadSpeed
                "'DOWNLOAD_SPEED' REAL," + // 6: downloadSpeed
                "'LATITUDE' REAL," + // 7: latitude
                "'LONGITUDE' REAL," + // 8: longitude
                "'ADDRESS' TEXT," + // 9: address
                "'NET_TYPE' INTEGER," + // 10: netType
                "'USE_FLOW_BYTE' INTEGER," + // 11: useFlowByte
                "'SERVER_IP' TEXT," + // 12: serverIp
                "'INTERNAL_IP' TEXT," + // 13: internalIp
                "'EXTERNAL_IP' TEXT);"); // 14: externalIp
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false the statement fails when RECORD is absent; DevOpenHelper passes
        // true.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECORD'");
    }

    /**
     * Binds in column order; a null field leaves its column NULL.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Record entity) {
        // The statement is reused across entities, and a null field is simply not bound, so
        // without clearing, its column would get the previous entity's value instead of NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // Bind indices start at 1, one above the property ordinal: id (ordinal 0) binds at 1,
            // externalIp (ordinal 14) at 15.
            stmt.bindLong(1, id);
        }
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(2, uid);
        }
        Integer rank = entity.getRank();
        if (rank != null) {
            stmt.bindLong(3, rank);
        }
        Date time = entity.getTime();
        if (time != null) {
            // Stored as milliseconds: a Date 1500 ms after the epoch binds 1500, and readEntity
            // reads it back as new Date(1500).
            stmt.bindLong(4, time.getTime());
        }
        Float latency = entity.getLatency();
        if (latency != null) {
            // Float values widen to double for the REAL column, and getFloat narrows them again
            // when they are read.
            stmt.bindDouble(5, latency);
        }
        Float uploadSpeed = entity.getUploadSpeed();
        if (uploadSpeed != null) {
            stmt.bindDouble(6, uploadSpeed);
        }
        Float downloadSpeed = entity.getDownloadSpeed();
        if (downloadSpeed != null) {
            stmt.bindDouble(7, downloadSpeed);
        }
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(8, latitude);
        }
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(9, longitude);
        }
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(10, address);
        }
        Short netType = entity.getNetType();
        if (netType != null) {
            // Short widens to long for binding; any short fits, and getShort reads it back.
            stmt.bindLong(11, netType);
        }
        Integer useFlowByte = entity.getUseFlowByte();
        if (useFlowByte != null) {
            stmt.bindLong(12, useFlowByte);
        }
        String serverIp = entity.getServerIp();
        if (serverIp != null) {
            stmt.bindString(13, serverIp);
        }
        String internalIp = entity.getInternalIp();
        if (internalIp != null) {
            stmt.bindString(14, internalIp);
        }
        String externalIp = entity.getExternalIp();
        if (externalIp != null) {
            stmt.bindString(15, externalIp);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's part of the cursor, so offset points at _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Every field is read back, NULL columns as null, over the no-arg constructor's defaults.
     */
    @Override
    public Record readEntity(Cursor cursor, int offset) {
        Record entity = new Record();
        // offset is where this entity's columns start in the cursor, which need not be column 0
        // when other columns come before them.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Record entity, int offset) {
        // Each column is read at offset plus its property ordinal, in the same order that
        // createTable uses.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUid(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRank(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTime(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setLatency(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
        entity.setUploadSpeed(cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5));
        entity.setDownloadSpeed(cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6));
        entity.setLatitude(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setLongitude(cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8));
        entity.setAddress(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setNetType(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10));
        entity.setUseFlowByte(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setServerIp(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setInternalIp(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setExternalIp(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
    }

    /**
     * Writes the row id of an insert back into the entity, so a record saved twice is replaced,
     * not duplicated.
     */
    @Override
    protected Long updateKeyAfterInsert(Record entity, long rowId) {
        // Example: a Record with a null id is inserted and SQLite assigns row id 7. The entity's
        // id becomes 7, so the next bindValues binds 7 at index 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Record entity) {
        // A null entity has no key and yields null instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Record has setters for every column, which readEntity(cursor, entity, offset) and
        // updateKeyAfterInsert use.
        return true;
    }

}

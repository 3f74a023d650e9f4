/*
 * Maps a downloaded DVR to one row of the ORMLite table "dvr". The (User, Dvr) constructor copies
 * the recording's fields, and ORMLite fills the same fields through the empty constructor when it
 * reads rows back.
 */
package com.nornenix.kmp.localrecordings;

import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Dvr;
import com.nornenix.kmp.api.model.Session;
import com.nornenix.kmp.api.model.User;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per downloaded DVR of a user. The _id column is the DVR's id, so createOrUpdate and
 * delete match on it.
 */
@DatabaseTable(tableName = "dvr")
public class DvrDatabaseRecord {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USER_LOGIN = "user_login";
    public static final String COLUMN_CHANNEL_ID = "channel_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_DOWNLOAD_URL = "download_url";

    /**
     * id = true makes this the table's primary key, filled from Dvr.getId().
     */
    @DatabaseField(id = true, columnName = COLUMN_ID)
    private int id;
    /**
     * MD5 of the user's email, null without a user.
     */
    @DatabaseField(dataType = DataType.STRING, columnName = COLUMN_USER_LOGIN)
    private String userLogin;
    @DatabaseField(dataType = DataType.INTEGER, columnName = COLUMN_CHANNEL_ID)
    private int channelId;
    @DatabaseField(dataType = DataType.STRING, columnName = COLUMN_TITLE)
    private String title;
    /**
     * Server time: the Dvr constructor in DvrDatabaseHelper.getDvrList shifts it to device time
     * again, so the download path built from it stays the same.
     */
    @DatabaseField(dataType = DataType.LONG, columnName = COLUMN_START_TIME)
    private long startTime;
    /**
     * Kept as the same String that Dvr.getDuration() returns, with no parsing.
     */
    @DatabaseField(dataType = DataType.STRING, columnName = COLUMN_DURATION)
    private String duration;
    @DatabaseField(dataType = DataType.STRING, columnName = COLUMN_DOWNLOAD_URL)
    private String downloadUrl;

    public DvrDatabaseRecord() {
        // nothing here because we need this class to be ORM lite compatible
    }

    /**
     * A null user stores a null login. The other fields are copied from the dvr, except that the
     * start time gets Session.getDiffTime() added, e.g. a start of 1000 with a difference of 30 is
     * stored as 1030.
     */
    public DvrDatabaseRecord(User user, Dvr dvr) {
        this.id = dvr.getId();
        this.userLogin = (user == null) ? null : API.md5(user.getEmail());
        this.channelId = dvr.getChannelId();
        this.title = dvr.getTitle();
        this.startTime = dvr.getStartTime() + Session.getDiffTime();
        this.duration = dvr.getDuration();
        this.downloadUrl = dvr.getDownloadUrl();
    }

    public int getId() {
        return id;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getDuration() {
        return duration;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}

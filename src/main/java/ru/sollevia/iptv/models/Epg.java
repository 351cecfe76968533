/*
 * Holds one programme guide entry decoded by Gson, each JSON key bound by SerializedName and
 * marked Expose, with getters and setters that pass values through unchanged. Times arrive both as
 * Integer timestamps and as preformatted strings (t_time, t_time_to, start, finish), and the three
 * mark fields are Integer values. Because the types are boxed, any key absent from the JSON leaves
 * its field null.
 */
package ru.sollevia.iptv.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Epg {
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("real_id")
    @Expose
    private Integer realId;
    @SerializedName("ch_id")
    @Expose
    private Integer chId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("descr")
    @Expose
    private String descr;
    /**
     * Start and stop are independent JSON values; nothing here checks that stop follows start or
     * that their difference matches duration.
     */
    @SerializedName("start_timestamp")
    @Expose
    private Integer startTimestamp;
    @SerializedName("stop_timestamp")
    @Expose
    private Integer stopTimestamp;
    /**
     * These time strings are kept as the server formats them, with no parsing here, so any display
     * format comes straight from the JSON.
     */
    @SerializedName("t_time")
    @Expose
    private String tTime;
    @SerializedName("t_time_to")
    @Expose
    private String tTimeTo;
    /**
     * duration is read as its own JSON value, not computed from the two timestamps.
     */
    @SerializedName("duration")
    @Expose
    private Integer duration;
    @SerializedName("start")
    @Expose
    private String start;
    @SerializedName("finish")
    @Expose
    private String finish;
    @SerializedName("mark_archive")
    @Expose
    private Integer markArchive;
    @SerializedName("mark_memo")
    @Expose
    private Integer markMemo;
    @SerializedName("mark_rec")
    @Expose
    private Integer markRec;
    /**
     * firstInDay is public, unannotated and never set inside this class; it has no getter or
     * setter, so callers read and write it directly, and as a Boolean it starts out null rather
     * than false.
     */
    public Boolean firstInDay;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getRealId() {
        return realId;
    }

    public void setRealId(Integer realId) {
        this.realId = realId;
    }

    public Integer getChId() {
        return chId;
    }

    public void setChId(Integer chId) {
        this.chId = chId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public Integer getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Integer startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public Integer getStopTimestamp() {
        return stopTimestamp;
    }

    public void setStopTimestamp(Integer stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public String getTTime() {
        return tTime;
    }

    public void setTTime(String tTime) {
        this.tTime = tTime;
    }

    public String getTTimeTo() {
        return tTimeTo;
    }

    public void setTTimeTo(String tTimeTo) {
        this.tTimeTo = tTimeTo;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getFinish() {
        return finish;
    }

    public void setFinish(String finish) {
        this.finish = finish;
    }

    public Integer getMarkArchive() {
        return markArchive;
    }

    public void setMarkArchive(Integer markArchive) {
        this.markArchive = markArchive;
    }

    public Integer getMarkMemo() {
        return markMemo;
    }

    public void setMarkMemo(Integer markMemo) {
        this.markMemo = markMemo;
    }

    public Integer getMarkRec() {
        return markRec;
    }

    public void setMarkRec(Integer markRec) {
        this.markRec = markRec;
    }
}

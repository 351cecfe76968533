/*
 * Holds one channel as Gson decodes it from the server's JSON, each field bound to a snake_case
 * key through SerializedName and marked Expose, plus two guide entries attached afterwards. Values
 * such as archive, fav, lock and open are boxed Integers rather than booleans, so a key missing
 * from the JSON leaves the field null. Getters and setters pass values through unchanged, except
 * getCmd, which strips a prefix from the stored command.
 */
package ru.sollevia.iptv.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Channel {
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("cmd")
    @Expose
    private String cmd;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("genre")
    @Expose
    private Integer genre;
    @SerializedName("tv_genre_id")
    @Expose
    private Integer tvGenreId;
    @SerializedName("archive")
    @Expose
    private Integer archive;
    /**
     * The channel number is kept as a String exactly as the JSON gives it, not parsed into a
     * number.
     */
    @SerializedName("number")
    @Expose
    private String number;
    @SerializedName("allow_local_pvr")
    @Expose
    private Integer allowLocalPvr;
    @SerializedName("allow_pvr")
    @Expose
    private Integer allowPvr;
    @SerializedName("open")
    @Expose
    private Integer open;
    @SerializedName("fav")
    @Expose
    private Integer fav;
    @SerializedName("lock")
    @Expose
    private Integer lock;
    @SerializedName("logo")
    @Expose
    private String logo;
    @SerializedName("packet_id")
    @Expose
    private Integer packetId;

    /**
     * These two guide entries carry no SerializedName or Expose annotation, unlike the fields
     * above, and are assigned through setCurPlaying and setNextPlaying.
     */
    Epg curEpg;
    Epg nextEpg;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Removes every occurrence of "ffrt " from the stored command, so "ffrt abc" yields "abc",
     * while a command without it comes back as stored. The field itself keeps the prefix, and a
     * null command makes replace throw NullPointerException.
     */
    public String getCmd() {
        return cmd.replace("ffrt ", "");
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getGenre() {
        return genre;
    }

    public void setGenre(Integer genre) {
        this.genre = genre;
    }

    public Integer getTvGenreId() {
        return tvGenreId;
    }

    public void setTvGenreId(Integer tvGenreId) {
        this.tvGenreId = tvGenreId;
    }

    public Integer getArchive() {
        return archive;
    }

    public void setArchive(Integer archive) {
        this.archive = archive;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getAllowLocalPvr() {
        return allowLocalPvr;
    }

    public void setAllowLocalPvr(Integer allowLocalPvr) {
        this.allowLocalPvr = allowLocalPvr;
    }

    public Integer getAllowPvr() {
        return allowPvr;
    }

    public void setAllowPvr(Integer allowPvr) {
        this.allowPvr = allowPvr;
    }

    public Integer getOpen() {
        return open;
    }

    public void setOpen(Integer open) {
        this.open = open;
    }

    public Integer getFav() {
        return fav;
    }

    public void setFav(Integer fav) {
        this.fav = fav;
    }

    public Integer getLock() {
        return lock;
    }

    public void setLock(Integer lock) {
        this.lock = lock;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public Integer getPacketId() {
        return packetId;
    }

    public void setPacketId(Integer packetId) {
        this.packetId = packetId;
    }

    public Epg getCurEpg() {
        return curEpg;
    }

    /**
     * Named setCurPlaying rather than setCurEpg, but it writes the same curEpg field that
     * getCurEpg reads; setNextPlaying likewise pairs with getNextEpg.
     */
    public void setCurPlaying(Epg curEpg) {
        this.curEpg = curEpg;
    }

    public Epg getNextEpg() {
        return nextEpg;
    }

    public void setNextPlaying(Epg nextEpg) {
        this.nextEpg = nextEpg;
    }
}

/*
 * Holds one watchdog event as returned by the event calls, with plain getters and setters over
 * boxed fields. Unlike Channel and Epg, no field carries a SerializedName annotation, so Gson
 * binds each field to a JSON key spelled like its name unless the Gson instance applies a naming
 * policy.
 */
package ru.sollevia.iptv.models;

public class Event {
    private Integer id;
    private Integer additionalServicesOn;
    private String event;
    /**
     * needConfirm and rebootAfterOk are Integer rather than Boolean, so callers compare numbers
     * and must allow for null when the key is absent.
     */
    private Integer needConfirm;
    private String msg;
    private Integer msgs;
    private Integer rebootAfterOk;
    private Integer sended;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getAdditionalServicesOn() {
        return additionalServicesOn;
    }

    public void setAdditionalServicesOn(Integer additionalServicesOn) {
        this.additionalServicesOn = additionalServicesOn;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Integer getNeedConfirm() {
        return needConfirm;
    }

    public void setNeedConfirm(Integer needConfirm) {
        this.needConfirm = needConfirm;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Integer getMsgs() {
        return msgs;
    }

    public void setMsgs(Integer msgs) {
        this.msgs = msgs;
    }

    public Integer getRebootAfterOk() {
        return rebootAfterOk;
    }

    public void setRebootAfterOk(Integer rebootAfterOk) {
        this.rebootAfterOk = rebootAfterOk;
    }

    public Integer getSended() {
        return sended;
    }

    public void setSended(Integer sended) {
        this.sended = sended;
    }
}

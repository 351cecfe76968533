/*
 * Holds the profile from get_profile. Its unannotated fields use snake_case names such as
 * last_itv_id so Gson matches those keys directly, and its int fields stay 0 when a key is absent.
 */
package ru.sollevia.iptv.models;

public class Profile {

    int id;
    String login;
    int last_itv_id;
    String test_status;
    int tv_packet;

    public int getId() {
        return id;
    }

    public int getLastItvId() {
        return last_itv_id;
    }

    public String getLogin() {
        return login;
    }

    public String getTestStatus() {
        return test_status;
    }

    public int getTvPacket() {
        return tv_packet;
    }

    public void setTvPacket(int tv_packet) {
        this.tv_packet = tv_packet;
    }
}

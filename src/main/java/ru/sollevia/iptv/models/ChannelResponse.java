/*
 * Maps the response's JSON data array onto the public channels list.
 */
package ru.sollevia.iptv.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelResponse {

    @SerializedName("data")
    public List<Channel> channels;

}

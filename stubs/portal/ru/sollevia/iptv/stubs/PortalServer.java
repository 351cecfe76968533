/*
 * The provider's portal replacement (the provider's server can't be had here): a small HTTP
 * server on loopback that answers every call of the app's api/*Service interfaces
 * (GET index.php?type=...&action=...&mac=...) from the data file portal.json beside it and from
 * what earlier calls changed, kept per MAC. Programmes are laid out from the clock; logos are one
 * placeholder image. Every call is kept in calls() for whoever runs it.
 */
package ru.sollevia.iptv.stubs;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PortalServer extends NanoHTTPD {

    public static class Account {
        public int id;
        public String login;
        public double balance;
        public int tv_packet;
        public int test_packet;
        public int last_itv_id;
        public String test_status;
    }

    static class Programme {
        String title;
        String description;
        int minutes;
    }

    static class Channel {
        int id;
        String number;
        String name;
        int genre;
        int tv_genre_id;
        int packet_id;
        int archive;
        int viewers;
        String cmd;
        String logo;
        List<Programme> programmes;
    }

    static class Message {
        int id;
        String msg;
    }

    static class Data {
        String version;
        String stream;
        Account account;
        List<Map<String, String>> genres;
        List<Channel> channels;
        List<Message> messages;
    }

    /** What one device (MAC) has of its own: its account, favourites and confirmed messages. */
    public static class Device {
        public final Account account;
        public final Set<Integer> favourites = Collections.synchronizedSet(new HashSet<>());
        public final Set<Integer> confirmed = Collections.synchronizedSet(new HashSet<>());

        Device(Account account) {
            this.account = account;
        }
    }

    private static final int PROGRAMME_IDS = 100000;

    private final Gson gson = new Gson();
    private final Data data;
    private final byte[] logo;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<>());

    /** A server on loopback at port, 0 for a free one; start() opens it. */
    public PortalServer(int port) throws IOException {
        super("localhost", port);
        try (InputStream json = PortalServer.class.getResourceAsStream("/portal.json");
             InputStream png = PortalServer.class.getResourceAsStream("/logo.png")) {
            data = gson.fromJson(new InputStreamReader(json, StandardCharsets.UTF_8), Data.class);
            logo = png.readAllBytes();
        }
    }

    public String url() {
        return "http://localhost:" + getListeningPort() + "/";
    }

    public Device device(String mac) {
        return devices.computeIfAbsent(String.valueOf(mac), m -> new Device(gson.fromJson(gson.toJson(data.account), Account.class)));
    }

    /** The parameters of every call of that action so far, oldest first. */
    public List<Map<String, String>> calls(String action) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (calls) {
            for (Map<String, String> call : calls) {
                if (action.equals(call.get("action"))) found.add(call);
            }
        }
        return found;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getUri().startsWith("/logo/")) {
            return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(logo), logo.length);
        }
        Map<String, String> p = new HashMap<>(session.getParms());
        calls.add(p);
        Device device = device(p.get("mac"));
        Account account = device.account;
        long now = System.currentTimeMillis() / 1000;
        switch (p.get("type") + "/" + p.get("action")) {
            case "android/get_profile":
                return json(account);
            case "android/get_update":
                return json(Collections.singletonMap("version", data.version));
            case "android/start_test":
                account.tv_packet = account.test_packet;
                return text(String.valueOf(account.tv_packet));
            case "android/video_error":
                System.out.println("portal: video_error " + p);
                return text("true");
            case "account/get_balance":
                return text(String.format(Locale.US, "Баланс: %.2f руб.", account.balance));
            case "itv/get_all_channels":
                List<Map<String, Object>> list = new ArrayList<>();
                for (Channel channel : data.channels) {
                    list.add(channelJson(channel, device));
                }
                return json(Collections.singletonMap("data", list));
            case "itv/get_genres":
                List<Map<String, String>> genres = new ArrayList<>();
                genres.add(Map.of("id", "*", "title", "Все"));
                genres.addAll(data.genres);
                return json(genres);
            case "itv/set_fav":
                Set<Integer> favourites = new HashSet<>();
                for (String id : p.getOrDefault("fav_ch", "").split(",")) {
                    if (!id.isEmpty()) favourites.add(Integer.parseInt(id.trim()));
                }
                device.favourites.clear();
                device.favourites.addAll(favourites);
                return text("true");
            case "itv/get_viewers":
                Channel watched = channel(parseInt(p.get("ch_id")));
                return text(watched != null && watched.viewers > 0 ? String.valueOf(watched.viewers) : "");
            case "epg/get_cur_epg":
            case "epg/get_next_epg":
                List<Map<String, Object>> day = programmes(channel(parseInt(p.get("ch_id"))), now);
                for (int i = 0; i < day.size(); i++) {
                    if ((long) day.get(i).get("start_timestamp") <= now && now < (long) day.get(i).get("stop_timestamp")) {
                        int index = p.get("action").equals("get_cur_epg") ? i : i + 1;
                        return json(index < day.size() ? day.get(index) : null);
                    }
                }
                return json(null);
            case "epg/get_all_program_for_ch":
                return json(programmes(channel(parseInt(p.get("ch_id"))), now));
            case "tv_archive/create_link":
                int programme = parseInt(p.getOrDefault("cmd", "").replaceAll("\\D", ""));
                Channel archived = channel(programme / PROGRAMME_IDS);
                return text(archived == null ? "" : data.stream + "/archive/" + archived.id + "/" + programme + ".mpg");
            case "tv_archive/pause":
                return text("true");
            case "watchdog/get_events":
                for (Message message : data.messages) {
                    if (!device.confirmed.contains(message.id)) {
                        Map<String, Object> event = new LinkedHashMap<>();
                        event.put("id", message.id);
                        event.put("event", "send_msg");
                        event.put("msg", message.msg);
                        event.put("needConfirm", 1);
                        return json(event);
                    }
                }
                return text("{}");
            case "watchdog/confirm_event":
                device.confirmed.add(parseInt(p.get("event_active_id")));
                return text("{}");
            default:
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown call");
        }
    }

    private Map<String, Object> channelJson(Channel channel, Device device) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", channel.id);
        json.put("number", channel.number);
        json.put("name", channel.name);
        json.put("genre", channel.genre);
        json.put("tv_genre_id", channel.tv_genre_id);
        json.put("packet_id", channel.packet_id);
        json.put("archive", channel.archive);
        json.put("cmd", channel.cmd);
        json.put("logo", url() + channel.logo);
        json.put("fav", device.favourites.contains(channel.id) ? 1 : 0);
        json.put("open", channel.packet_id <= device.account.tv_packet ? 1 : 0);
        json.put("lock", 0);
        json.put("allow_pvr", 0);
        json.put("allow_local_pvr", 0);
        return json;
    }

    /** The channel's programmes laid end to end from local midnight two days back to the end of tomorrow. */
    private List<Map<String, Object>> programmes(Channel channel, long now) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (channel == null || channel.programmes.isEmpty()) return list;
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now * 1000);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, -2);
        long start = midnight.getTimeInMillis() / 1000;
        midnight.add(Calendar.DAY_OF_MONTH, 4);
        long end = midnight.getTimeInMillis() / 1000;
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (int i = 0; start < end; i++) {
            Programme programme = channel.programmes.get(i % channel.programmes.size());
            long stop = start + programme.minutes * 60L;
            Map<String, Object> epg = new LinkedHashMap<>();
            epg.put("id", channel.id * PROGRAMME_IDS + i);
            epg.put("real_id", channel.id * PROGRAMME_IDS + i);
            epg.put("ch_id", channel.id);
            epg.put("name", programme.title);
            epg.put("descr", programme.description);
            epg.put("start_timestamp", start);
            epg.put("stop_timestamp", stop);
            epg.put("t_time", time.format(start * 1000));
            epg.put("t_time_to", time.format(stop * 1000));
            epg.put("duration", stop - start);
            epg.put("start", date.format(start * 1000));
            epg.put("finish", date.format(stop * 1000));
            epg.put("mark_archive", channel.archive == 1 && stop <= now ? 1 : 0);
            epg.put("mark_memo", 0);
            epg.put("mark_rec", 0);
            list.add(epg);
            start = stop;
        }
        return list;
    }

    private Channel channel(int id) {
        for (Channel channel : data.channels) {
            if (channel.id == id) return channel;
        }
        return null;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Response json(Object body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(body));
    }

    private static Response text(String body) {
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, body);
    }
}

/*
 * Part of the backend stand-in (see Backend): the images the app loads. /media/img/<name>.png
 * answers a small PNG of one colour taken from the name, so different pictures look different.
 * The VOD playlists of videos and recordings are cut into segments here too.
 */
package com.raltatia.stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;

final class MediaRoutes {
    /** The segment length of a VOD playlist. */
    private static final int SEGMENT_SECONDS = 10;

    private MediaRoutes() {
    }

    static void register(Backend backend) {
        backend.route("GET", "/media/img/([^/]+)\\.png", request -> new Backend.Response(200, "image/png", png(request.groups[1])));
    }

    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(name.hashCode() & 0xffffff));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A VOD playlist of the given length, its segments named <id>/<number>.ts. */
    static Backend.Response vod(int id, int seconds) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
        int segment = 0;
        for (int left = seconds; left > 0; left -= SEGMENT_SECONDS) {
            playlist.append("#EXTINF:").append(Math.min(SEGMENT_SECONDS, left)).append(".0,\n").append(id).append('/').append(segment++).append(".ts\n");
        }
        return Backend.text(200, "application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString());
    }

    /**
     * A copy of the data in which every string starting with "/media/" becomes a URL on this
     * server: data.json keeps media as paths.
     */
    static Object urls(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject in = (JSONObject) json;
            JSONObject out = new JSONObject();
            for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, urls(in.get(key)));
            }
            return out;
        }
        if (json instanceof JSONArray) {
            JSONArray in = (JSONArray) json;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                out.put(urls(in.get(i)));
            }
            return out;
        }
        if (json instanceof String && ((String) json).startsWith("/media/")) {
            return Backend.BASE + json;
        }
        return json;
    }
}

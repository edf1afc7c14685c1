/*
 * Converts server JSON into model objects through static methods. getEventFromJson reads an event
 * and maps its optional recording status. getVideosFromJson parses each array entry through
 * getVideoFromJson and drops the entries that fail. getDvrFromJson builds a recording from its
 * event, channel and status. For finished recordings it also attaches playback data and fills a
 * missing event name or description from the video.
 */
package com.raltatia.ui.backend;

import android.util.Log;

import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.EventDvrStatus;
import com.raltatia.ui.model.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {
    private static final String TAG = ApiHelper.class.getName();

    /**
     * The keys id, name, description, start, duration, img.medium and ppv are required, and a
     * missing or wrongly typed one throws JSONException to the caller. has_ticket is read only
     * when ppv is true, and is then required too.
     */
    public static Event getEventFromJson(JSONObject jsonEvent) throws JSONException {

        int id = jsonEvent.getInt("id");
        String name = jsonEvent.getString("name");
        String description = jsonEvent.getString("description");
        int start = jsonEvent.getInt("start");
        int duration = jsonEvent.getInt("duration");
        String imageUrl = jsonEvent.getJSONObject("img").getString("medium");
        boolean ppv = jsonEvent.getBoolean("ppv");

        Event event = new Event(id, name);
        event.setDescription(description);
        event.setStart(start);
        event.setDuration(duration);
        event.setImageUrl(imageUrl);
        event.setPpv(ppv);

        if(ppv) {
            event.setTicket(jsonEvent.getBoolean("has_ticket"));
        }

        EventDvrStatus dvrStatus;
        // Any JSONException in this block falls back to NONE, including a missing dvr object or a
        // missing status. An unknown status string also gives NONE, while "finished" maps to
        // READY.
        try {
            JSONObject dvrData = jsonEvent.getJSONObject("dvr");
            String statusValue = dvrData.getString("status");

            switch (statusValue) {
                case "pending": { dvrStatus=EventDvrStatus.PENDING; break; }
                case "recording": { dvrStatus=EventDvrStatus.RECORDING; break; }
                case "finished": { dvrStatus=EventDvrStatus.READY; break; }
                case "failed": { dvrStatus=EventDvrStatus.FAILED; break; }
                default: { dvrStatus=EventDvrStatus.NONE; break; }
            }
        } catch (JSONException ignored) {
            dvrStatus=EventDvrStatus.NONE; // Ignore if the "dvr" key is not present
        }

        event.setDvrStatus(dvrStatus);

        return event;
    }

    /**
     * Never throws. An entry that fails to parse is logged and left out, so five entries with one
     * lacking img give a list of four videos, and the order of the rest is kept.
     */
    public static List<Video> getVideosFromJson(JSONArray jsonVideos) {
        List<Video> videos = new ArrayList<>();

        for (int i=0; i<jsonVideos.length(); i++) {
            try {
                JSONObject jsonVideo = jsonVideos.getJSONObject(i);
                Video video = getVideoFromJson(jsonVideo);
                videos.add(video);
            } catch (JSONException e){
                Log.e(TAG, "Skipped loading video: " + e.toString());
            }
        }
        return videos;
    }

    /**
     * id, name, img.medium, img.large and user.username are required. description, duration, ads
     * and show_id are set only when the key is present, otherwise they keep whatever Video holds
     * by default.
     */
    public static Video getVideoFromJson(JSONObject jsonVideo) throws JSONException {
        Video video = new Video(jsonVideo.getInt("id"), jsonVideo.getString("name"));
        if(jsonVideo.has("description")) {
            video.setDescription(jsonVideo.getString("description"));
        }
        if(jsonVideo.has("duration")) {
            video.setDuration(jsonVideo.getLong("duration"));
        }
        video.setImageUrl(jsonVideo.getJSONObject("img").getString("medium"));
        video.setBigImageUrl(jsonVideo.getJSONObject("img").getString("large"));
        video.setOwner(jsonVideo.getJSONObject("user").getString("username"));
        if(jsonVideo.has("ads")) {
            video.setAds(jsonVideo.getBoolean("ads"));
        }
        if(jsonVideo.has("show_id")) {
            video.setChannelId(jsonVideo.getInt("show_id"));
        }
        return video;
    }

    public static Dvr getDvrFromJson(JSONObject jsonDvr,
                                     boolean failOnVideoRetrieveException) throws JSONException {
        // The nested event object and its id are required. A missing or null name becomes the
        // "<unknown>" placeholder, which the video block below may replace.
        JSONObject jsonEvent = jsonDvr.getJSONObject("event");
        Event linkedEvent;
        if(jsonEvent.has("name") && !jsonEvent.isNull("name")) {
            linkedEvent = new Event(
                    jsonEvent.getInt("id"),
                    jsonEvent.getString("name")
            );
        } else {
            linkedEvent = new Event(
                jsonEvent.getInt("id"),
                "<unknown>"
            );
        }

        // start defaults to 0 and end to 1 when they are missing or null, and the duration is end
        // minus start. Both missing gives a duration of 1; start 1000 and end 4600 give 3600.
        int linkedEventStart = 0;
        if(jsonDvr.has("start") && !jsonDvr.isNull("start"))
            linkedEventStart = jsonDvr.getInt("start");
        linkedEvent.setStart(linkedEventStart);

        int linkedEventEnd = 1;
        if(jsonDvr.has("end") && !jsonDvr.isNull("end"))
            linkedEventEnd = jsonDvr.getInt("end");
        linkedEvent.setDuration(linkedEventEnd - linkedEventStart);

        linkedEvent.setImageUrl(jsonEvent.getJSONObject("img").getString("medium"));
        if(jsonEvent.has("description") && !jsonEvent.isNull("description")) {
            linkedEvent.setDescription(jsonEvent.getString("description"));
        }

        JSONObject jsonChannel = jsonDvr.getJSONObject("channel");
        Dvr.Channel linkedChannel = new Dvr.Channel(
                jsonChannel.getInt("id"),
                jsonChannel.getString("name"),
                jsonChannel.getJSONObject("img").getString("medium")
        );

        // Unlike the event status mapping above, both "failed" and any unrecognised value map to
        // FAILED here, not NONE.
        String jsonStatus = jsonDvr.getString("status");
        DvrStatus status;
        switch (jsonStatus) {
            case "pending": { status = DvrStatus.PENDING; break; }
            case "recording": { status = DvrStatus.RECORDING; break; }
            case "finished": { status = DvrStatus.READY; break; }
            case "failed": default: { status = DvrStatus.FAILED; break; }
        }

        Dvr dvr = new Dvr(linkedEvent, linkedChannel, status);


        // Only READY recordings read the video block, where img.medium, sources.hls and img.large
        // are all required.
        if(status == DvrStatus.READY) {
            try {
                JSONObject jsonVideo = jsonDvr.getJSONObject("video");

                Dvr.Video video = new Dvr.Video(
                        jsonVideo.getJSONObject("img").getString("medium"),
                        jsonVideo.getJSONObject("sources").getString("hls")
                );
                video.setBigImageUrl(jsonVideo.getJSONObject("img").getString("large"));
                // The duration comes from the outer recording object, not from the video object.
                if(jsonDvr.has("duration")) {
                    video.setDuration(jsonDvr.getInt("duration"));
                }
                // The comparison matches the exact placeholder string assigned when the event had
                // no name.
                if(linkedEvent.getName().equals("<unknown>")) { // if name is unknown, apply what's found
                    if (jsonVideo.has("name") && !jsonVideo.isNull("name")) {
                        linkedEvent.setName(jsonVideo.getString("name"));
                    }
                }
                // The video's description is used only when the event had none or an empty one.
                if(linkedEvent.getDescription()==null || linkedEvent.getDescription().isEmpty()) {
                    if (jsonVideo.has("description") && !jsonVideo.isNull("description")) {
                        linkedEvent.setDescription(jsonVideo.getString("description"));
                    }
                }
                dvr.setVideo(video);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                if(failOnVideoRetrieveException) {
                    dvr.setStatus(DvrStatus.FAILED);
                }
            }
        }

        return dvr;
    }
}

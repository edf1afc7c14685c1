/*
 * Checks how ApiHelper turns server JSON into recordings and videos, starting from one
 * finished-recording document that each test copies and alters. A finished recording is ready and
 * takes missing event text from its video. The event's duration comes from its start and end. A
 * video without sources fails the recording only when the boolean argument is true. Videos lacking
 * a required key are left out of the returned list.
 */
package com.raltatia.ui.backend;

import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.model.Video;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    /**
     * The event has a null name and no description, so both must come from the video; a duration
     * of 55 is given, but the expected event duration is 60.
     */
    private static final String DVR = "{event:{id:5, name:null, img:{medium:'e.png'}}, start:100, end:160,"
            + " channel:{id:1, name:'News 24', img:{medium:'c.png'}}, status:'finished', duration:55,"
            + " video:{img:{medium:'m.png', large:'l.png'}, sources:{hls:'v.m3u8'}, name:'Recorded', description:'From the video'}}";

    @Test
    public void aFinishedRecordingTakesItsVideoAndFillsInTheEvent() throws Exception {
        Dvr dvr = ApiHelper.getDvrFromJson(new JSONObject(DVR), true);

        assertEquals(DvrStatus.READY, dvr.getStatus());
        assertEquals("Recorded", dvr.getEvent().getName());
        assertEquals("From the video", dvr.getEvent().getDescription());
        // 60 is end minus start, 160 - 100, not the recording's own duration of 55.
        assertEquals(60, dvr.getEvent().getDuration());
        assertEquals("v.m3u8", dvr.getVideo().getUrl());
        // The video's large image, not its medium one, becomes the big image URL.
        assertEquals("l.png", dvr.getVideo().getBigImageUrl());

        JSONObject named = new JSONObject(DVR);
        // Once the event carries its own name and description, these take precedence over the
        // video's.
        named.getJSONObject("event").put("name", "Evening News").put("description", "Own");
        dvr = ApiHelper.getDvrFromJson(named, true);
        assertEquals("Evening News", dvr.getEvent().getName());
        assertEquals("Own", dvr.getEvent().getDescription());
    }

    @Test
    public void anUnreadableVideoFailsTheRecordingOnlyWhenAsked() throws Exception {
        JSONObject noSources = new JSONObject(DVR);
        noSources.getJSONObject("video").remove("sources");

        // Without sources the video can't be read. With true the recording is marked failed; with
        // false it stays ready and simply has no video.
        assertEquals(DvrStatus.FAILED, ApiHelper.getDvrFromJson(noSources, true).getStatus());
        Dvr kept = ApiHelper.getDvrFromJson(noSources, false);
        assertEquals(DvrStatus.READY, kept.getStatus());
        assertNull(kept.getVideo());

        JSONObject recording = new JSONObject(DVR).put("status", "recording");
        // With start and end removed, the event falls back to a placeholder name and a duration of
        // 1.
        recording.remove("start");
        recording.remove("end");
        Dvr dvr = ApiHelper.getDvrFromJson(recording, true);
        assertEquals(DvrStatus.RECORDING, dvr.getStatus());
        assertNull(dvr.getVideo());
        assertEquals("<unknown>", dvr.getEvent().getName());
        assertEquals(1, dvr.getEvent().getDuration());
        // A status the parser does not know also maps to failed.
        assertEquals(DvrStatus.FAILED, ApiHelper.getDvrFromJson(new JSONObject(DVR).put("status", "lost"), true).getStatus());
    }

    @Test
    public void videosMissingARequiredKeyAreSkipped() throws Exception {
        // The second video has no user and no description, so only the first one is returned.
        List<Video> videos = ApiHelper.getVideosFromJson(new JSONArray("[{id:1, name:'A', img:{medium:'m', large:'l'}, user:{username:'ann'}, description:'D'},"
                + " {id:2, name:'B', img:{medium:'m', large:'l'}}]"));

        assertEquals(1, videos.size());
        assertEquals("ann", videos.get(0).getOwner());
        assertEquals("D", videos.get(0).getDescription());
        assertFalse(videos.get(0).getBigImageUrl().isEmpty());
    }
}

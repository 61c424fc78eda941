/*
 * Checks how Stream and TimeItem read their fields from JSON. Stream is covered through its
 * defaults for absent keys, the image scale and metadata order flags, three location_pass cases,
 * and the dropping of an incomplete preroll or Triton block. TimeItem is covered through a toJson
 * round trip with full and sparse values, and through its sort order.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.TimeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Parses the text with Gson and builds a Stream from the result; the cast fails unless the
     * text is a JSON object.
     */
    static Stream stream(String json) {
        return new Stream((JsonObject) JsonParser.parseString(json));
    }

    @Test
    public void streamFromJson() {
        // An empty stream_hq reads back as a null URL, while the low-bandwidth URL is kept. With
        // no id, name or meta_order, the defaults are 0, an empty name, and artist first.
        Stream plain = stream("{\"stream_hq\":\"\",\"stream_lq\":\"http://s/lq\"}");
        assertEquals(0, plain.getId());
        assertEquals("", plain.getName());
        assertNull(plain.getUrl());
        assertEquals("http://s/lq", plain.getUrlLowBandwidth());
        assertTrue(plain.isArtistFirst());
        assertFalse(plain.isImageScaleFill() || plain.isLocationEnabled() || plain.isTritonStream());

        assertTrue(stream("{\"image_scale\":\"fill\",\"meta_order\":1}").isImageScaleFill());
        // meta_order 2 turns off artist-first ordering, and image_scale fit leaves the fill flag
        // off.
        assertFalse(stream("{\"image_scale\":\"fit\",\"meta_order\":2}").isArtistFirst());

        // Location is enabled for prompt mode when both latitude and longitude names are present.
        // Passive mode with one name is disabled. An unrecognised mode is disabled even with both
        // names, and it then yields no latitude parameter.
        Stream prompt = stream("{\"location_pass\":\"prompt\",\"location_latitude\":\"la\",\"location_longitude\":\"lo\"}");
        assertTrue(prompt.isLocationEnabled() && prompt.isPromptForLocation());
        assertEquals("la", prompt.getLatParam());
        Stream passive = stream("{\"location_pass\":\"passive\",\"location_latitude\":\"la\"}");
        assertFalse(passive.isLocationEnabled() || passive.isPromptForLocation());
        Stream other = stream("{\"location_pass\":\"always\",\"location_latitude\":\"la\",\"location_longitude\":\"lo\"}");
        assertFalse(other.isLocationEnabled());
        assertNull(other.getLatParam());

        // A preroll with id 0 is dropped, while a nonzero id keeps it along with its media link.
        assertNull(stream("{\"preroll\":{\"id\":0,\"type\":1,\"media\":\"m\"}}").getPreroll());
        assertEquals("m", stream("{\"preroll\":{\"id\":4,\"type\":1,\"media\":\"m\"}}").getPreroll()._mediaLink);
        // Triton values lacking broadcaster_id_key are dropped. With all three keys and sync_size
        // set to both, the stream counts as Triton and both the banner and rectangle sizes are on.
        assertNull(stream("{\"triton_values\":{\"station_id_key\":\"s\",\"call_sign_key\":\"c\"}}").getTritonValues());
        Stream triton = stream("{\"triton_values\":{\"station_id_key\":\"s\",\"broadcaster_id_key\":\"b\","
                + "\"call_sign_key\":\"c\",\"sync_size\":\"both\"}}");
        assertTrue(triton.isTritonStream() && triton.getTritonValues().isBannerSize()
                && triton.getTritonValues().isRectangleSize());
    }

    @Test
    public void timeItemJsonRoundTripAndOrder() throws Exception {
        // The times are millisecond instants, so the round trip must preserve 5000 and 9000
        // exactly.
        TimeItem full = new TimeItem("1", "News", "sub", "body", "img", "http://l", new Date(5000), new Date(9000));
        TimeItem back = new TimeItem(new JSONObject(full.toJson().toString()));
        assertEquals(Arrays.asList("1", "News", "sub", "img", "http://l"),
                Arrays.asList(back.getId(), back.getTitle(), back.getSubtitle(), back.getImageLink(), back.getLink()));
        assertEquals(new Date(5000), back.getStartTime());
        assertEquals(new Date(9000), back.getStopTime());
        // Here the full message is the title alone, without the subtitle or body.
        assertEquals("News", back.getFullMessage());

        // Null fields written by toJson read back as null, not as strings.
        TimeItem sparse = new TimeItem(new JSONObject(new TimeItem("2", null, null, null, null, null, null, null).toJson().toString()));
        assertNull(sparse.getTitle());
        assertNull(sparse.getStartTime());

        TimeItem b = new TimeItem("b", "B", null, null, null, null, new Date(5000), null);
        TimeItem early = new TimeItem("e", "Z", null, null, null, null, new Date(1000), null);
        List<TimeItem> items = new ArrayList<>(Arrays.asList(b, full, early));
        // early sorts first because of its start time of 1000, despite its title Z. b and full
        // share 5000 and keep their list order, because Collections.sort is stable.
        Collections.sort(items);
        assertEquals(Arrays.asList(early, b, full), items);
        TimeItem untitled = new TimeItem("u", null, null, null, null, null, new Date(5000), null);
        // Equal start times with one null title compare as 0.
        assertEquals(0, b.compareTo(untitled));
    }
}

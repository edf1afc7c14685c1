/*
 * Part of the backend stand-in (see Backend): the video library, from data.json's "videos". A
 * category without "parent" is a top-level one, except "networks_root", whose children are the
 * networks. A video is in its "category" and maybe in a "network". Popular means most viewed
 * (a category by the views of everything under it), latest means last published. Playlists:
 * /media/video/<id>.m3u8, cut into 10-second segments of the video's duration.
 */
package com.raltatia.stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class VideoRoutes {
    private static final int POPULAR_EPISODES = 12;

    private VideoRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/api/video/networks/root", request ->
                Backend.ok(new JSONObject().put("category", networks(backend))));

        backend.route("GET", "/api/video/popular/categories", request ->
                Backend.ok(new JSONObject().put("categories", popular(backend, children(backend, 0)))));

        backend.route("GET", "/api/video/popular/networks", request -> {
            int root = networks(backend).optInt("id");
            return Backend.ok(new JSONObject().put("categories", popular(backend, root > 0 ? children(backend, root) : new ArrayList<>())));
        });

        backend.route("GET", "/api/video/popular/episodes", request -> {
            List<JSONObject> videos = list(videos(backend).getJSONArray("items"));
            videos.sort(Comparator.comparingInt((JSONObject v) -> v.optInt("views")).reversed());
            return Backend.ok(new JSONObject().put("videos", videoJson(videos.subList(0, Math.min(POPULAR_EPISODES, videos.size())))));
        });

        backend.route("GET", "/api/video/latest", request -> {
            List<JSONObject> videos = list(videos(backend).getJSONArray("items"));
            videos.sort(Comparator.comparing((JSONObject v) -> v.optString("published")).reversed());
            return page(backend, request, new JSONObject(), videos);
        });

        backend.route("GET", "/api/video/categories/(\\d+)", request -> {
            int id = request.group(1);
            JSONObject answer = new JSONObject().put("category", new JSONObject().put("id", id));
            if (id > 0) {
                JSONObject category = Backend.byId(videos(backend).getJSONArray("categories"), id);
                if (category == null) {
                    return Backend.error(404, "Not Found", "There is no category " + id + ".");
                }
                answer.getJSONObject("category").put("name", category.getString("name"));
            }
            List<JSONObject> categories = children(backend, id);
            JSONArray jsonCategories = new JSONArray();
            for (JSONObject category : categories) {
                jsonCategories.put(categoryJson(backend, category));
            }
            return page(backend, request, answer.put("categories", jsonCategories), in(backend, id));
        });

        backend.route("GET", "/api/video/videos/(\\d+)", request -> {
            JSONObject video = video(backend, request.group(1));
            if (video == null) {
                return Backend.error(404, "Not Found", "There is no video " + request.group(1) + ".");
            }
            return Backend.ok(new JSONObject().put("video", MediaRoutes.urls(videoJson(video))));
        });

        backend.route("GET", "/media/video/(\\d+)\\.m3u8", request -> {
            JSONObject video = video(backend, request.group(1));
            if (video == null) {
                return Backend.text(404, "text/plain", "no such video");
            }
            return MediaRoutes.vod(request.group(1), video.getInt("duration"));
        });
    }

    private static JSONObject videos(Backend backend) throws JSONException {
        return backend.data().getJSONObject("videos");
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject video(Backend backend, int id) throws JSONException {
        return Backend.byId(videos(backend).getJSONArray("items"), id);
    }

    /** The networks' root as {"id"} while it has networks, else empty. */
    private static JSONObject networks(Backend backend) throws JSONException {
        int root = videos(backend).optInt("networks_root");
        return root > 0 && !children(backend, root).isEmpty() ? new JSONObject().put("id", root) : new JSONObject();
    }

    /** The categories under the given one; under 0, the top-level ones but the networks' root. */
    private static List<JSONObject> children(Backend backend, int parent) throws JSONException {
        int root = videos(backend).optInt("networks_root");
        List<JSONObject> children = new ArrayList<>();
        for (JSONObject category : list(videos(backend).getJSONArray("categories"))) {
            if (category.optInt("parent") == parent && !(parent == 0 && category.getInt("id") == root)) {
                children.add(category);
            }
        }
        return children;
    }

    /** The videos of a category or network. */
    private static List<JSONObject> in(Backend backend, int id) throws JSONException {
        List<JSONObject> videos = new ArrayList<>();
        for (JSONObject video : list(videos(backend).getJSONArray("items"))) {
            if (video.getInt("category") == id || video.optInt("network", -1) == id) {
                videos.add(video);
            }
        }
        return videos;
    }

    /** The views of the videos of a category and of every category under it. */
    private static int views(Backend backend, int id) throws JSONException {
        int views = 0;
        for (JSONObject video : in(backend, id)) {
            views += video.optInt("views");
        }
        for (JSONObject child : children(backend, id)) {
            views += views(backend, child.getInt("id"));
        }
        return views;
    }

    private static JSONArray popular(Backend backend, List<JSONObject> categories) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>();
        for (JSONObject category : categories) {
            sorted.add(categoryJson(backend, category).put("views", views(backend, category.getInt("id"))));
        }
        sorted.sort(Comparator.comparingInt((JSONObject c) -> c.optInt("views")).reversed());
        return new JSONArray(sorted);
    }

    private static JSONObject categoryJson(Backend backend, JSONObject category) throws JSONException {
        int id = category.getInt("id");
        return (JSONObject) MediaRoutes.urls(new JSONObject()
                .put("id", id)
                .put("name", category.getString("name"))
                .put("videos", in(backend, id).size())
                .put("categories", children(backend, id).size())
                .put("img", new JSONObject().put("medium", "/media/img/category_" + id + ".png")));
    }

    private static JSONObject videoJson(JSONObject video) throws JSONException {
        int id = video.getInt("id");
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("name", video.getString("name"))
                .put("duration", video.getInt("duration"))
                .put("img", new JSONObject().put("medium", "/media/img/video_" + id + ".png").put("large", "/media/img/video_" + id + "_large.png"))
                .put("user", new JSONObject().put("username", video.getString("user")))
                .put("sources", new JSONObject().put("hls", video.getString("hls")));
        if (video.has("description")) {
            json.put("description", video.getString("description"));
        }
        return json;
    }

    private static JSONArray videoJson(List<JSONObject> videos) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject video : videos) {
            array.put(MediaRoutes.urls(videoJson(video)));
        }
        return array;
    }

    /**
     * The answer with the page of the videos that "offset" and "limit" ask for, their total and
     * the networks' root.
     */
    private static Backend.Response page(Backend backend, Backend.Request request, JSONObject answer, List<JSONObject> videos) throws JSONException {
        int offset = Math.min(Integer.parseInt(request.param("offset")), videos.size());
        int limit = Integer.parseInt(request.param("limit"));
        return Backend.ok(answer
                .put("videos", videoJson(videos.subList(offset, Math.min(offset + limit, videos.size()))))
                .put("pager", new JSONObject().put("total", videos.size()))
                .put("network", networks(backend)));
    }
}

/*
 * Loads one video by id and shows its details in a fragment. onCreate selects the tab, shows a
 * loading fragment and asks the Api for the video. On success the parsed video is stored in
 * mVideo, the breadcrumbs take its name, and VideoDetailsFragment replaces the loading fragment.
 * The fragment reads mVideo from its activity, so it must only be created after that response. Its
 * play button opens VideoPlaybackActivity with the same video id.
 */
package com.raltatia.ui.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.model.Video;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video ("video_id"): its picture, name, length, owner and description, and a button that plays
 * it. The tab it was picked under ("latest_episodes" or "popular_episodes") stays selected.
 */
public class VideoDetailsActivity extends VideoLibraryTabsActivity {

    private Video mVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If both extras are true, the latest episodes tab wins.
        if (getIntent().getBooleanExtra("latest_episodes", false)) {
            mTabLatestEpisodes.setSelected(true);
        } else if (getIntent().getBooleanExtra("popular_episodes", false)) {
            mTabPopular.setSelected(true);
        }
        showLoadingFragment(R.string.loading_video);

        Answer answer = new Answer() {
            @Override
            void onOk(JSONObject response) throws JSONException {
                mVideo = ApiHelper.getVideoFromJson(response.getJSONObject("video"));
                setBreadcrumbsTitle(mVideo.getName());
                // The response may arrive after the activity has saved its state, so
                // commitAllowingStateLoss is used where commit would throw.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new VideoDetailsFragment())
                        .commitAllowingStateLoss();
            }
        };
        // A missing video id extra falls back to 0. The Answer serves as both the success and the
        // error listener.
        Api.getInstance(getApplicationContext()).getVideo(getIntent().getIntExtra("video_id", 0), answer, answer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Entering and returning to this screen happen without a transition animation.
        overridePendingTransition(0, 0);
    }

    public static class VideoDetailsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Set in onOk just before this fragment was added, so it is never read before the
            // video has arrived.
            final Video video = ((VideoDetailsActivity) getActivity()).mVideo;
            View rootView = inflater.inflate(R.layout.fragment_video_details, container, false);

            // centerCrop fills the image view and crops whatever overflows it.
            Glide.with(this).load(video.getBigImageUrl()).centerCrop().into((ImageView) rootView.findViewById(R.id.video_image));
            ((TextView) rootView.findViewById(R.id.video_name)).setText(video.getName());
            ((TextView) rootView.findViewById(R.id.video_info)).setText(getString(R.string.video_info, video.getDurationFormatted(), video.getOwner()));
            ((TextView) rootView.findViewById(R.id.video_description)).setText(video.getDescription());

            rootView.findViewById(R.id.video_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                    // Only the id is passed, so playback starts from the id alone.
                    intent.putExtra("video_id", video.getId());
                    startActivity(intent);
                }
            });

            return rootView;
        }

        /**
         * The button takes the focus once the view is in the window, where the focus is.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            view.findViewById(R.id.video_play).requestFocus();
        }
    }
}

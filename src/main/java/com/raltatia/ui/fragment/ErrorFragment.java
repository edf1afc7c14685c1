/*
 * Shows an error screen whose title, message and button text live only in the fragment's arguments
 * bundle. newInstance fills that bundle, the setters write into it, and bind copies it onto the
 * views whenever they exist. onCreateView calls bind once it has found the views, and
 * onDestroyView clears them so that later setter calls only update the bundle. The click listener
 * is held in a field rather than in the bundle.
 */
package com.raltatia.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltatia.ui.R;

/**
 * A title, an optional message and an optional button. The texts are kept in the arguments, so
 * they survive recreation, and the setters work before and after the view exists. The button
 * shows once it has a text; without a click listener it leaves the screen.
 */
public class ErrorFragment extends Fragment {

    /**
     * These are keys into the arguments bundle. newInstance never sets ARG_BUTTON_TEXT, so a new
     * fragment has no button until setButtonText or setButtonDefaultAction is called.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_BUTTON_TEXT = "button_text";

    private TextView mTitle;
    private TextView mMessage;
    private Button mButton;
    /**
     * The listener is kept only in memory, so a fragment recreated from its arguments has none and
     * its button finishes the activity.
     */
    private View.OnClickListener mButtonClickListener;

    public static ErrorFragment newInstance(String title, CharSequence message) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error, container, false);
        mTitle = (TextView) view.findViewById(R.id.error_title);
        mMessage = (TextView) view.findViewById(R.id.error_message);
        mButton = (Button) view.findViewById(R.id.error_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonClickListener != null) {
                    mButtonClickListener.onClick(v);
                } else {
                    getActivity().finish();
                }
            }
        });
        bind();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the views makes bind see no view and return early, and the destroyed views are
        // not held.
        mTitle = null;
        mMessage = null;
        mButton = null;
    }

    public void setTitle(String title) {
        // The setters write into the bundle that newInstance created; a fragment built any other
        // way has no arguments to write into.
        getArguments().putString(ARG_TITLE, title);
        bind();
    }

    /**
     * An empty message leaves only the title.
     */
    public void setMessage(CharSequence message) {
        getArguments().putCharSequence(ARG_MESSAGE, message);
        bind();
    }

    public void setButtonText(String text) {
        getArguments().putString(ARG_BUTTON_TEXT, text);
        bind();
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        mButtonClickListener = listener;
    }

    /**
     * An OK button that leaves the screen. Needs the fragment attached.
     */
    public void setButtonDefaultAction() {
        mButtonClickListener = null;
        setButtonText(getString(R.string.error_button_ok));
    }

    private void bind() {
        // mTitle stands for all three views, because onCreateView sets them together and
        // onDestroyView clears them together.
        if (mTitle == null) {
            return;
        }
        Bundle args = getArguments();
        mTitle.setText(args.getString(ARG_TITLE));
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        mMessage.setText(message);
        // TextUtils.isEmpty treats null and "" alike, so a message that was never set also hides
        // the view.
        mMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        String buttonText = args.getString(ARG_BUTTON_TEXT);
        mButton.setText(buttonText);
        if (TextUtils.isEmpty(buttonText)) {
            mButton.setVisibility(View.GONE);
        } else {
            mButton.setVisibility(View.VISIBLE);
            // A shown button takes focus so that key input can press it without first navigating
            // to it.
            mButton.requestFocus();
        }
    }
}

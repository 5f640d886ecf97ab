/*
 * Lets the user pick one of three sort orders for consultations as a checked option list inside
 * the base options screen. The current key arrives through the "sort_by" argument set in
 * newInstance and is read back in onCreate. It is applied to the three checked views when the view
 * is created and again after every tap. Callers read the final choice through getSortKey.
 */
package com.velnevio.ringmd.screens.conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseOptionsScreen;

/**
 * Sort consultations by a criteria
 */
public class ConversationSortFragment extends BaseOptionsScreen implements View.OnClickListener {

    /**
     * Holds one of "most_recent", "name_asc" or "name_desc"; any other value leaves every option
     * unchecked.
     */
    private String sortKey;

    private CheckedTextView recentOption;
    private CheckedTextView alphabeticalAscOption;
    private CheckedTextView alphabeticalDescOption;

    /**
     * The key is stored in the arguments bundle rather than a field so that it survives fragment
     * recreation; onCreate reads it back from there.
     */
    public static ConversationSortFragment newInstance(String sortKey) {
        ConversationSortFragment frag = new ConversationSortFragment();
        Bundle args = new Bundle();
        args.putString("sort_by", sortKey);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Each known key checks exactly one option and unchecks the other two, so tapping a new option
     * clears the old one; an unknown key clears all three.
     */
    private void updateCheckedStates() {
        switch (sortKey) {
            case "most_recent":
                recentOption.setChecked(true);
                alphabeticalAscOption.setChecked(false);
                alphabeticalDescOption.setChecked(false);
                break;
            case "name_asc":
                recentOption.setChecked(false);
                alphabeticalAscOption.setChecked(true);
                alphabeticalDescOption.setChecked(false);
                break;
            case "name_desc":
                recentOption.setChecked(false);
                alphabeticalAscOption.setChecked(false);
                alphabeticalDescOption.setChecked(true);
                break;
            default:
                recentOption.setChecked(false);
                alphabeticalAscOption.setChecked(false);
                alphabeticalDescOption.setChecked(false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A click from any view other than the three options keeps the current key, and the
        // checked states are still re-synced below.
        switch (v.getId()) {
            case R.id.sort_recent:
                sortKey = "most_recent";
                break;
            case R.id.sort_alphabetical_asc:
                sortKey = "name_asc";
                break;
            case R.id.sort_alphabetical_desc:
                sortKey = "name_desc";
                break;
        }
        updateCheckedStates();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortKey = getArguments().getString("sort_by");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.sort_consultations_by);
        setBottomBarText(R.string.apply);
        // Applies the key taken from the arguments so that the initial selection is visible when
        // the screen opens.
        updateCheckedStates();
    }

    /**
     * @return Selected criteria to sort consultations
     */
    public String getSortKey() {
        return sortKey;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each option gets this fragment as its click listener, so taps on all three options go
        // through onClick.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.conversation_sort_fragment, container, false);

        recentOption = (CheckedTextView) root.findViewById(R.id.sort_recent);
        recentOption.setOnClickListener(this);

        alphabeticalAscOption = (CheckedTextView) root.findViewById(R.id.sort_alphabetical_asc);
        alphabeticalAscOption.setOnClickListener(this);

        alphabeticalDescOption = (CheckedTextView) root.findViewById(R.id.sort_alphabetical_desc);
        alphabeticalDescOption.setOnClickListener(this);

        return root;
    }
}

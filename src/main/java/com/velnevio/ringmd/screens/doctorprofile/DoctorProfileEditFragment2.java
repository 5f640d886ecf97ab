/*
 * Shows an editable list of a provider's practice addresses, awards and video link, and applies
 * add, edit and delete actions to the Provider object it was given. ProfileItemsAdapter lays the
 * list out as three sections. It tags each row's title and icon with a category, an action and,
 * for existing entries, the entry itself. The single clickListener reads those tags and either
 * removes the entry at once or opens a dialog whose OK handler changes the provider. Every change
 * ends with adapter.setProvider, which redraws the list from the provider's current lists, so
 * newInstance must supply the provider before the view is created.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.util.ResourceHelper;

import com.google.android.gms.maps.model.LatLng;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.util.List;

/**
 * Holds no data of its own besides the list and adapter; the provider it edits comes from
 * ProviderDetailFragment, and its address and award lists are changed in place.
 */
public class DoctorProfileEditFragment2 extends ProviderDetailFragment {
    private ListView listView;
    private ProfileItemsAdapter adapter;

    /**
     * One handler serves every tappable row view, and each view carries its instructions in tags
     * set by bindItem. ACTION_ADD passes null instead of reading key_item, so a key_item tag left
     * on a recycled view from an earlier edit row is never used.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer action = (Integer) v.getTag(R.id.key_action);
            // The category tag is unboxed directly, so every clickable view must have it set;
            // bindItem sets it on both views in every branch.
            int category = (int) v.getTag(R.id.key_category);

            Object item;
            switch (action) {
                case ProfileItemsAdapter.ACTION_ADD:
                    showEditDialog(category, null);
                    break;
                case ProfileItemsAdapter.ACTION_EDIT:
                    item = v.getTag(R.id.key_item);
                    showEditDialog(category, item);
                    break;
                case ProfileItemsAdapter.ACTION_DELETE:
                    item = v.getTag(R.id.key_item);
                    removeItem(category, item);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code rather than inflated, and its dividers are removed (zero
        // height and no drawable).
        listView = new ListView(getActivity());
        listView.setDividerHeight(0);
        listView.setDivider(null);

        // The adapter reads the provider's address and award lists on every count and bind, so
        // both lists must exist on the provider given here.
        adapter = new ProfileItemsAdapter(getActivity(), provider, clickListener);
        listView.setAdapter(adapter);

        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the references to the destroyed views, because the fragment can outlive its view.
        listView = null;
        adapter = null;
    }

    /**
     * The provider is attached before the fragment is shown so that onCreateView can build the
     * adapter from it.
     */
    public static DoctorProfileEditFragment2 newInstance(Provider provider) {
        DoctorProfileEditFragment2 fragment = new DoctorProfileEditFragment2();
        fragment.setProvider(provider);

        return fragment;
    }

    /**
     * Opens the dialog for one category; item is null for an add and the existing entry for an
     * edit. Awards use the plain text dialog from showAwardDialog, addresses and video use their
     * own dialog classes, and unknown categories do nothing.
     */
    private void showEditDialog(int category, Object item) {
        BaseRingDialog dialog;
        switch (category) {
            case ProfileItemsAdapter.CATEGORY_PRACTICE_ADDRESS:
                dialog = PracticeAddressFragment.newInstance((PracticeAddress) item, true);
                if (item != null)
                    dialog.setTitle(R.string.edit_practice_address);
                else
                    dialog.setTitle(R.string.add_practice_address);

                // The listener calls dismiss only after valid input; on incomplete input it just
                // shows a toast.
                dialog.setPositiveButton(android.R.string.ok, new BaseRingDialog.ButtonClickListener() {
                    @Override
                    public void onClick(DialogFragment fragment, int which) {
                        PracticeAddressFragment practiceAddressDialog = (PracticeAddressFragment) fragment;
                        String name = practiceAddressDialog.getNameText();
                        String address = practiceAddressDialog.getAddressText();

                        // Both name and address must be non-empty. They are not trimmed here, so
                        // whether blank-looking text passes depends on what the dialog's getters
                        // return.
                        if (!name.isEmpty() && !address.isEmpty()) {
                            // A new PracticeAddress is built every time rather than changing the
                            // edited one. The typed address is stored through setAddress2, and
                            // coordinates are set only when the dialog has a marker position.
                            PracticeAddress practiceAddress = new PracticeAddress();
                            practiceAddress.setName(name);
                            practiceAddress.setAddress2(address);
                            practiceAddress.setUserId(provider.getId());
                            LatLng position = practiceAddressDialog.getMarkerPosition();
                            if (position != null) {
                                practiceAddress.setLatitude(position.latitude);
                                practiceAddress.setLongitude(position.longitude);
                            }

                            List<PracticeAddress> practiceAddresses = provider.getPracticeAddresses();
                            // An edit replaces the old entry at its index and copies its id onto
                            // the new object, so the same record is kept. indexOf uses equals, so
                            // if the edited entry is no longer in the list, the new one is
                            // appended instead.
                            if (item != null && practiceAddresses.indexOf(item) >= 0) {
                                // edit
                                practiceAddress.setId(((PracticeAddress) item).getId());
                                practiceAddresses.set(practiceAddresses.indexOf(item), practiceAddress);
                            } else {
                                // add
                                practiceAddresses.add(practiceAddress);
                            }
                            // The list is written back through the setter even though it was
                            // changed in place, in both the edit and the add case.
                            provider.setPracticeAddresses(practiceAddresses);
                            fragment.dismissAllowingStateLoss();

                            // Redrawing recomputes every section boundary, so a new row shifts the
                            // awards and video sections down by one.
                            adapter.setProvider(provider);
                        } else {
                            Toast.makeText(getActivity(), R.string.practice_address_not_filled, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, false);
                dialog.setNegativeButton(android.R.string.cancel, null, true);
                dialog.showAllowingStateLoss(getChildFragmentManager(), "practice_address_dialog");
                break;

            case ProfileItemsAdapter.CATEGORY_AWARD:
                showAwardDialog((String) item);
                break;

            case ProfileItemsAdapter.CATEGORY_VIDEO:
                // A null URL from the dialog is treated as invalid and only shows a toast; any
                // non-null value replaces the stored link.
                dialog = VideoDialog.newInstance((String) item, true);
                dialog.setNegativeButton(android.R.string.cancel, null, true);
                dialog.setPositiveButton(android.R.string.ok, new BaseRingDialog.ButtonClickListener() {
                    @Override
                    public void onClick(DialogFragment fragment, int which) {
                        VideoDialog dialog = (VideoDialog) fragment;
                        String finalUrl = dialog.getUrl();
                        if (finalUrl != null) {
                            provider.setVideoUrl(finalUrl);
                            fragment.dismissAllowingStateLoss();
                            adapter.setProvider(provider);
                        } else {
                            Toast.makeText(getActivity(), R.string.error_invalid_youtube_link, Toast.LENGTH_LONG).show();
                        }
                    }
                }, false);
                dialog.showAllowingStateLoss(getChildFragmentManager(), "edit_video_url");
                break;
            default:
                break;
        }
    }

    /**
     * Deletes without confirmation and then redraws. List.remove(Object) drops the first element
     * equal to item, so with two identical award texts the first one goes, whichever row was
     * tapped. Removing the video clears the link, which turns its row back into the add row.
     */
    private void removeItem(int category, Object item) {
        switch (category) {
            case ProfileItemsAdapter.CATEGORY_PRACTICE_ADDRESS:
                provider.getPracticeAddresses().remove(item);
                break;

            case ProfileItemsAdapter.CATEGORY_AWARD:
                provider.getAwards().remove(item);
                break;

            case ProfileItemsAdapter.CATEGORY_VIDEO:
                provider.setVideoUrl(null);
                break;
            default:
                break;
        }
        adapter.setProvider(provider);
    }

    /**
     * Builds a generic dialog around a single EditText; award holds the current text when editing
     * and is null when adding. The OK listener captures both input and award, so it acts on the
     * string that was tapped.
     */
    private void showAwardDialog(String award) {
        BaseRingDialog dialog = new BaseRingDialog();

        final EditText input = new EditText(getActivity());
        input.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        input.setTextColor(ResourceHelper.getColorCompat(getResources(), R.color.text_gray_default));

        dialog.setView(input);
        dialog.setNegativeButton(android.R.string.cancel, null, true);

        if (award != null) {
            dialog.setTitle(R.string.edit_award);
            input.setText(award);
        } else {
            dialog.setTitle(R.string.add_award);
        }

        dialog.setPositiveButton(android.R.string.ok, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment fragment, int which) {
                // Input is trimmed, so text made only of spaces counts as missing.
                String awardWins = input.getText().toString().trim();
                if (awardWins.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.warning_award_input_missing, Toast.LENGTH_SHORT).show();
                } else {
                    List<String> awards = provider.getAwards();
                    // Edits find the award by value, and indexOf returns the first equal string.
                    // With awards ["A","B","A"] and the third row edited, the first "A" is the one
                    // replaced.
                    if (award != null) {
                        awards.set(awards.indexOf(award), awardWins);
                    } else {
                        awards.add(awardWins);
                    }
                    provider.setAwards(awards);

                    adapter.setProvider(provider);

                    fragment.dismissAllowingStateLoss();
                }
            }
        }, false);

        dialog.showAllowingStateLoss(getChildFragmentManager(), "BaseRingDialog_edit_award");
    }

    /**
     * Flattens the three sections into one row sequence. With P addresses and A awards, the
     * positions are: 0 address header, 1..P addresses, P+1 add address, P+2 awards header,
     * P+3..P+A+2 awards, P+A+3 add award, P+A+4 video header and P+A+5 video row, for P+A+6 rows
     * in all. For example, P=2 and A=1 gives 9 rows, with headers at 0, 4 and 7.
     */
    private static class ProfileItemsAdapter extends BaseAdapter {
        /**
         * Category and action codes travel through view tags to the fragment's clickListener,
         * where each set is compared only within its own switch.
         */
        private static final int CATEGORY_PRACTICE_ADDRESS = 9;
        private static final int CATEGORY_AWARD = 10;
        private static final int CATEGORY_VIDEO = 11;

        private static final int ACTION_ADD = 1;
        private static final int ACTION_EDIT = 2;
        private static final int ACTION_DELETE = 3;

        private View.OnClickListener clickListener;
        private LayoutInflater inflater;
        private Provider provider;
        private Resources resources;
        /**
         * One drawable instance is shared by the icon view of every editable row.
         */
        private RingIconDrawable icon;

        ProfileItemsAdapter(Context context, Provider provider, View.OnClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            resources = context.getResources();
            this.provider = provider;
            this.clickListener = clickListener;

            icon = new RingIconDrawable(context).setIcon(2)
                    .setIconColor(ResourceHelper.getColorCompat(context.getResources(), R.color.dialog_msg_default));
        }

        /**
         * Replaces the provider and redraws. Positions are computed from the list sizes at bind
         * time, so this call is all the sections need to refresh.
         */
        void setProvider(Provider provider) {
            this.provider = provider;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Header positions follow the layout above: 0, P+2 and P+A+4. Every other row,
            // including the add rows and the video row, is type 1.
            if (position == 0
                    || position == 2 + provider.getPracticeAddresses().size()
                    || position == 4 + provider.getPracticeAddresses().size() + provider.getAwards().size()
            ) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycling apart. A header TextView is never handed to the item
            // branch, which expects an ItemViewHolder tag, and an item view never reaches the
            // header branch.
            return 2;
        }

        @Override
        public int getCount() {
            // The constant 6 covers the three headers, the two add rows and the single video row.
            return provider.getPracticeAddresses().size() + provider.getAwards().size() + 6;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry their data in view tags, so getItem and getItemId are not used for
            // lookup.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (1 == getItemViewType(position)) {
                // item
                ItemViewHolder holder;
                if (convertView == null) {
                    // Listeners and the shared icon are attached once per inflated view. bindItem
                    // only updates text, image and tags, so a recycled view keeps working.
                    convertView = inflater.inflate(R.layout.doctor_profile_item_editable, parent, false);
                    holder = new ItemViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.content);
                    holder.title.setOnClickListener(clickListener);
                    holder.actionIcon = (ImageView) convertView.findViewById(R.id.action_icon);
                    holder.actionIcon.setImageDrawable(icon);
                    holder.actionIcon.setOnClickListener(clickListener);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag();
                }

                bindItem(position, holder);
            } else {
                // category
                if (convertView == null) {
                    // The view is inflated without a parent and cast straight to TextView, so the
                    // category layout's root must be a TextView.
                    convertView = inflater.inflate(R.layout.profile_list_category, null);
                }
                TextView categoryTitle = (TextView) convertView;
                // Only the first two header positions are tested; any other header position is
                // taken to be the video header.
                if (position == 0) {
                    categoryTitle.setText(resources.getString(R.string.prompt_practice_address));
                } else if (position == 2 + provider.getPracticeAddresses().size()) {
                    categoryTitle.setText(resources.getString(R.string.prompt_awards));
                } else {
                    categoryTitle.setText(resources.getString(R.string.prompt_youtube_video));
                }
            }

            return convertView;
        }

        /**
         * Picks the row kind by comparing the position against the section boundaries in order.
         * Every branch sets the same tags on title and icon. Existing entries edit from the title
         * and delete from the icon, while add rows use ACTION_ADD on both views and clear the icon
         * image.
         */
        private void bindItem(int position, ItemViewHolder holder) {
            if (position < provider.getPracticeAddresses().size() + 1) {
                // practice address
                PracticeAddress practiceAddress = provider.getPracticeAddresses().get(position - 1);
                holder.title.setText(practiceAddress.getName() + ", " + practiceAddress.getAddress());
                holder.actionIcon.setImageDrawable(icon);

                holder.title.setTag(R.id.key_category, CATEGORY_PRACTICE_ADDRESS);
                holder.title.setTag(R.id.key_action, ACTION_EDIT);
                holder.title.setTag(R.id.key_item, practiceAddress);
                holder.actionIcon.setTag(R.id.key_category, CATEGORY_PRACTICE_ADDRESS);
                holder.actionIcon.setTag(R.id.key_action, ACTION_DELETE);
                holder.actionIcon.setTag(R.id.key_item, practiceAddress);
            } else if (position == provider.getPracticeAddresses().size() + 1) {
                // add practice address
                holder.title.setText(resources.getString(R.string.add_practice_address));
                holder.actionIcon.setImageDrawable(null);

                holder.title.setTag(R.id.key_category, CATEGORY_PRACTICE_ADDRESS);
                holder.title.setTag(R.id.key_action, ACTION_ADD);
                holder.actionIcon.setTag(R.id.key_category, CATEGORY_PRACTICE_ADDRESS);
                holder.actionIcon.setTag(R.id.key_action, ACTION_ADD);
            } else if (position < provider.getPracticeAddresses().size() + provider.getAwards().size() + 3) {
                // awards
                String awardText = provider.getAwards().get(position - 3 - provider.getPracticeAddresses().size());
                holder.title.setText(awardText);
                holder.actionIcon.setImageDrawable(icon);

                holder.title.setTag(R.id.key_category, CATEGORY_AWARD);
                holder.title.setTag(R.id.key_action, ACTION_EDIT);
                holder.title.setTag(R.id.key_item, awardText);
                holder.actionIcon.setTag(R.id.key_category, CATEGORY_AWARD);
                holder.actionIcon.setTag(R.id.key_action, ACTION_DELETE);
                holder.actionIcon.setTag(R.id.key_item, awardText);
            } else if (position == provider.getPracticeAddresses().size() + provider.getAwards().size() + 3) {
                // add award
                holder.title.setText(resources.getString(R.string.add_award));
                holder.actionIcon.setImageDrawable(null);

                holder.title.setTag(R.id.key_category, CATEGORY_AWARD);
                holder.title.setTag(R.id.key_action, ACTION_ADD);
                holder.actionIcon.setTag(R.id.key_category, CATEGORY_AWARD);
                holder.actionIcon.setTag(R.id.key_action, ACTION_ADD);
            } else {
                // video
                String videoUrl = provider.getVideoUrl();
                // An empty string is treated like no link, so that row offers adding instead of
                // editing.
                if (videoUrl != null && !videoUrl.isEmpty()) {
                    // edit video
                    holder.title.setText(videoUrl);
                    holder.actionIcon.setImageDrawable(icon);

                    holder.title.setTag(R.id.key_category, CATEGORY_VIDEO);
                    holder.title.setTag(R.id.key_action, ACTION_EDIT);
                    holder.title.setTag(R.id.key_item, videoUrl);
                    holder.actionIcon.setTag(R.id.key_category, CATEGORY_VIDEO);
                    holder.actionIcon.setTag(R.id.key_action, ACTION_DELETE);
                    holder.actionIcon.setTag(R.id.key_item, videoUrl);
                } else {
                    // add video
                    holder.title.setText(resources.getString(R.string.add_youtube_link));
                    holder.actionIcon.setImageDrawable(null);

                    holder.title.setTag(R.id.key_category, CATEGORY_VIDEO);
                    holder.title.setTag(R.id.key_action, ACTION_ADD);
                    holder.actionIcon.setTag(R.id.key_category, CATEGORY_VIDEO);
                    holder.actionIcon.setTag(R.id.key_action, ACTION_ADD);
                }
            }
        }

        private class ItemViewHolder {
            TextView title;
            ImageView actionIcon;
        }
    }
}

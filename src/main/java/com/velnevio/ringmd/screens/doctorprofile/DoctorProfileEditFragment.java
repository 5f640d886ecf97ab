/*
 * Lets a provider's education entries and affiliations be added, edited and removed from one
 * ListView. onCreateView builds the list and a ProfileItemAdapter over the inherited provider. The
 * adapter computes from the list sizes where each heading, item row and add row falls, and tags
 * every clickable row view with a category, an action and the bound item. One shared click
 * listener reads those tags and routes to editItem or deleteItem. Each edit dialog's OK handler
 * validates the input, changes the provider's list, and calls adapter.setProvider so the positions
 * are recomputed. The inherited practitioner flag chooses between a three-category layout without
 * residencies and a four-category layout with them.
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

import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.datamodel.model.doctor.Fellowship;
import com.velnevio.ringmd.datamodel.model.doctor.MedicalSchool;
import com.velnevio.ringmd.datamodel.model.doctor.Residency;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.util.List;

/**
 * This fragment presents the education entries and affiliations of a provider's profile
 * and allows adding, editing and removing them.
 * Residencies are listed only when the practitioner flag is not set.
 */
public class DoctorProfileEditFragment extends ProviderDetailFragment {

    /**
     * The list and its adapter are both created in onCreateView and set to null in onDestroyView,
     * so the fragment keeps no view objects once its view is gone.
     */
    private ListView listView;
    private ProfileItemAdapter adapter;

    /**
     * Created lazily and kept across calls, this one dialog serves both the residency and
     * fellowship editors, which switch its mode with setCategory before each showing.
     */
    private EducationEntryDialogFragment educationDialog;
    /**
     * Created lazily on the first medical-school edit and reused afterwards; it is set to null in
     * onDestroyView, so a recreated view gets a fresh instance.
     */
    private EducationItemFragment medicalSchoolDialog;

    /**
     * One listener serves every text view and icon in the list. It decides what to do only from
     * tags the adapter's bind methods wrote, so every view it is attached to must carry both the
     * action and the category tag, which the int casts unbox.
     */
    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The casts unbox Integer tags, so a missing tag throws here rather than being
            // ignored.
            int actionId = (int) v.getTag(R.id.key_action);
            int categoryId = (int) v.getTag(R.id.key_category);

            // Add passes null, so editItem opens an empty dialog. Edit and delete read the item
            // tag, which holds the element taken from the provider's list when the row was bound.
            switch (actionId) {
                case ProfileItemAdapter.ACTION_ADD_NEW_ITEM:
                    editItem(categoryId, null);
                    break;
                case ProfileItemAdapter.ACTION_EDIT_ITEM:
                    Object oldItem = v.getTag(R.id.key_item);
                    editItem(categoryId, oldItem);
                    break;
                case ProfileItemAdapter.ACTION_DELETE_ITEM:
                    Object delItem = v.getTag(R.id.key_item);
                    deleteItem(categoryId, delItem);
                    break;
            }
        }
    };

    /**
     * Builds the list in code instead of inflating a layout, and the returned view is the ListView
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        listView = new ListView(getActivity());
        // A zero height together with a null divider means no separator is drawn between headings
        // and rows.
        listView.setDividerHeight(0);
        listView.setDivider(null);

        // The adapter reads list sizes from the provider as soon as the list asks for its count,
        // so the provider must be set before this point, as newInstance does.
        adapter = new ProfileItemAdapter(getActivity(), provider, actionClickListener);
        listView.setAdapter(adapter);

        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
        adapter = null;
        educationDialog = null;
        medicalSchoolDialog = null;
    }

    /**
     * Factory that sets the provider before the fragment is attached, which onCreateView depends
     * on.
     */
    public static DoctorProfileEditFragment newInstance(Provider provider) {
        DoctorProfileEditFragment f = new DoctorProfileEditFragment();
        f.setProvider(provider);
        return f;
    }

    /**
     * Shows a dialog for adding or editing an item of the given category.
     *
     * @param categoryId see {@link ProfileItemAdapter}
     * @param oldItem the actual object to edit, or null when a new item is added.
     */
    public void editItem(int categoryId, Object oldItem) {
        // The category id comes from the view tags and chooses the cast. oldItem must be of the
        // matching type (MedicalSchool, Residency, Fellowship or String) or the cast throws. An
        // unknown category id does nothing.
        switch (categoryId) {
            case ProfileItemAdapter.CATEGORY_MEDICAL_SCHOOLS:
                showMedicalSchoolDialog((MedicalSchool) oldItem);
                break;
            case ProfileItemAdapter.CATEGORY_RESIDENCIES:
                showResidencyDialog((Residency) oldItem);
                break;
            case ProfileItemAdapter.CATEGORY_FELLOWSHIPS:
                showFellowshipDialog((Fellowship) oldItem);
                break;
            case ProfileItemAdapter.CATEGORY_AFFILIATIONS:
                showAffiliationDialog((String) oldItem);
                break;
        }
    }

    /**
     * Removes one element from the provider's list for the category, then refreshes the adapter so
     * every row position is recomputed from the new sizes.
     */
    private void deleteItem(int categoryId, Object itemToDelete) {
        switch (categoryId) {
            case ProfileItemAdapter.CATEGORY_MEDICAL_SCHOOLS:

                // Medical schools are matched by name and year instead of by List.remove(Object).
                // The loop stops at the first entry whose name and year both equal the tagged
                // item's and removes that index. With [A 2001, B 2005, A 2001], deleting A 2001
                // stops at i = 0 and removes only the first copy.
                List<MedicalSchool> schools = provider.getMedicalSchools();
                MedicalSchool schoolDel = (MedicalSchool) itemToDelete;

                int i = 0;
                for (MedicalSchool school : schools) {
                    if (school.getName().equals(schoolDel.getName())
                            && school.getYear().equals(schoolDel.getYear())) {
                        break; // found index
                    }
                    i++;
                }
                schools.remove(i);
                break;

            case ProfileItemAdapter.CATEGORY_RESIDENCIES:
                // The other categories use List.remove(Object), which removes the first element
                // equal to the item. For affiliations, that means the first of several identical
                // strings is removed.
                provider.getResidencies().remove(itemToDelete);
                break;
            case ProfileItemAdapter.CATEGORY_FELLOWSHIPS:
                provider.getFellowships().remove(itemToDelete);
                break;
            case ProfileItemAdapter.CATEGORY_AFFILIATIONS:
                provider.getAffiliations().remove(itemToDelete);
                break;
        }

        // adapter refresh
        adapter.setProvider(provider);
    }

    /**
     * Builds a new dialog on every call, with one EditText as its content. A non-null oldValue
     * prefills the text and switches the title to the edit wording.
     */
    private void showAffiliationDialog(final String oldValue) {
        final BaseRingDialog dialog = new BaseRingDialog();

        // The input is created in code with full width, so no layout file is involved in this
        // dialog.
        final EditText input = new EditText(getActivity());
        input.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        input.setTextColor(ResourceHelper.getColorCompat(getResources(), R.color.text_gray_default));
        dialog.setView(input);

        dialog.setNegativeButton(android.R.string.cancel, null, true);
        if (null != oldValue) {
            dialog.setTitle(R.string.edit_affiliation);
            input.setText(oldValue);
        } else {
            dialog.setTitle(R.string.add_affiliation);
        }

        // The OK handler trims the input, so "  Clinic " is stored as "Clinic" and input made only
        // of spaces counts as empty.
        dialog.setPositiveButton(android.R.string.ok, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment fragment, int which) {
                String text = input.getText().toString().trim();

                // Empty input only shows a toast, and this branch never reaches the dismiss call.
                if (text.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.warning_affiliation_input_missing, Toast.LENGTH_SHORT).show();
                } else {
                    List<String> affiliations = provider.getAffiliations();
                    if (null != oldValue) {
                        // Replaces the first affiliation equal to oldValue at its existing
                        // position. The list is then written back through setAffiliations before
                        // the adapter is refreshed.
                        affiliations.set(affiliations.indexOf(oldValue), text);
                    } else {
                        affiliations.add(text);
                    }
                    provider.setAffiliations(affiliations);
                    adapter.setProvider(provider);
                    // Dismissal happens only after a value has been stored, which is why it sits
                    // at the end of this branch.
                    fragment.dismissAllowingStateLoss();
                }
            }
        }, false);

        // Shown through the child fragment manager with state loss allowed, so showing it after
        // state has been saved does not throw.
        dialog.showAllowingStateLoss(getChildFragmentManager(), "BaseRingDialog_edit_affiliation");
    }

    private void showMedicalSchoolDialog(final MedicalSchool oldItem) {

        // On the first call the dialog is built with its cancel button. On later calls the
        // existing instance is dismissed first and then reconfigured and shown again under the
        // same tag.
        if (null == medicalSchoolDialog) {
            medicalSchoolDialog = new EducationItemFragment();
            medicalSchoolDialog.setNegativeButton(android.R.string.cancel, null, true);
        } else {
            medicalSchoolDialog.dismissAllowingStateLoss();
        }

        // The doctor flag is recomputed from the provider on every call, so the reused dialog
        // follows the current provider.
        medicalSchoolDialog.setDoctor(Provider.isDoctor(provider));

        if (oldItem != null) {
            medicalSchoolDialog.setSchoolName(oldItem.getName());
            medicalSchoolDialog.setYear(oldItem.getYear());
        } else {
            // Both fields are cleared for a new entry, so values from an earlier edit do not carry
            // into the reused dialog.
            medicalSchoolDialog.setSchoolName(null);
            medicalSchoolDialog.setYear(null);
        }

        // The OK listener is replaced on every call, so it captures the current oldItem. It checks
        // the name first and then the year, and it returns with a toast at the first failure
        // without dismissing.
        medicalSchoolDialog.setPositiveButton(android.R.string.ok, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment fragment, int which) {
                String name = medicalSchoolDialog.getSchoolName();

                // isEmpty is called directly on the result, so getSchoolName must return a
                // non-null string.
                if (name.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.warning_school_missing, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A null result from getSelectedYear means no year was chosen.
                String year = medicalSchoolDialog.getSelectedYear();

                if (null == year) {
                    Toast.makeText(getActivity(), R.string.warning_year_missing, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A new MedicalSchool replaces the old one instead of changing it, so the old
                // object held in view tags stays as it was until the adapter rebinds.
                MedicalSchool newItem = new MedicalSchool(name, year);
                List<MedicalSchool> medicalSchools = provider.getMedicalSchools();


                if (oldItem != null) {

                    // Uses the same name-and-year search as deleteItem to find the index to
                    // overwrite, so the entry keeps its place. For example, editing B 2005 in [A
                    // 2001, B 2005] overwrites index 1.
                    int i = 0;
                    for (MedicalSchool school : medicalSchools) {
                        if (school.getName().equals(oldItem.getName())
                                && school.getYear().equals(oldItem.getYear())) {
                            break; // found index
                        }
                        i++;
                    }
                    medicalSchools.set(i, newItem);
                } else { // Add new item -> append
                    // New entries are appended, which shows them as the last school, just above
                    // the add-school row.
                    medicalSchools.add(newItem);
                }
                // Writing the list back and then calling setProvider notifies the list, so the
                // counts and positions are recalculated.
                provider.setMedicalSchools(medicalSchools);
                adapter.setProvider(provider);
                fragment.dismissAllowingStateLoss();
            }
        }, false);

        medicalSchoolDialog.showAllowingStateLoss(getChildFragmentManager(), "BaseRingDialog_edit_medical_school");
    }

    /**
     * Shares educationDialog with showResidencyDialog. Any earlier showing is dismissed before the
     * instance is switched to the fellowship category and shown again.
     */
    private void showFellowshipDialog(final Fellowship oldItem) {

        if (null == educationDialog) {
            educationDialog = new EducationEntryDialogFragment();
            educationDialog.setNegativeButton(android.R.string.cancel, null, true);
        } else {
            educationDialog.dismissAllowingStateLoss();
        }

        // The category must be set on every call because the residency editor may have left the
        // shared dialog in its own mode.
        educationDialog.setCategory(ProfileItemAdapter.CATEGORY_FELLOWSHIPS);

        if (oldItem != null) {
            educationDialog.setSchoolName(oldItem.getName());
            educationDialog.setYear(oldItem.getYear());
        }

        // Validation follows the same order as in the medical-school editor: the hospital name
        // first, then the year. Each failure shows a toast and returns before the dismiss call.
        educationDialog.setPositiveButton(android.R.string.ok, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment fragment, int which) {
                String hospital = educationDialog.getSchoolName();

                if (hospital.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.warning_hospital_missing, Toast.LENGTH_SHORT).show();
                    return;
                }

                String year = educationDialog.getYear();

                if (null == year) {
                    Toast.makeText(getActivity(), R.string.warning_year_missing, Toast.LENGTH_SHORT).show();
                    return;
                }

                // An edit replaces the element found by indexOf(oldItem), so the match follows
                // Fellowship.equals. An add appends the entry to the end of the fellowship
                // section.
                Fellowship newItem = new Fellowship(hospital, year);
                List<Fellowship> fellowships = provider.getFellowships();

                if (oldItem != null) {
                    fellowships.set(fellowships.indexOf(oldItem), newItem);
                } else { // Add new item -> append
                    fellowships.add(newItem);
                }
                provider.setFellowships(fellowships);
                adapter.setProvider(provider);
                fragment.dismissAllowingStateLoss();
            }
        }, false);

        // Each category is shown under its own tag, although the dialog object is the same one.
        educationDialog.showAllowingStateLoss(getChildFragmentManager(), "BaseRingDialog_edit_fellowship");
    }

    /**
     * Mirror of showFellowshipDialog for residencies, using the same shared dialog switched to
     * CATEGORY_RESIDENCIES. The adapter creates residency rows only in its four-category layout.
     */
    private void showResidencyDialog(final Residency oldItem) {

        if (null == educationDialog) {
            educationDialog = new EducationEntryDialogFragment();
            educationDialog.setNegativeButton(android.R.string.cancel, null, true);
        } else {
            educationDialog.dismissAllowingStateLoss();
        }

        // This resets the mode the fellowship editor may have set on the shared instance.
        educationDialog.setCategory(ProfileItemAdapter.CATEGORY_RESIDENCIES);

        if (oldItem != null) {
            educationDialog.setSchoolName(oldItem.getName());
            educationDialog.setYear(oldItem.getYear());
        }

        educationDialog.setPositiveButton(android.R.string.ok, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment fragment, int which) {
                String hospital = educationDialog.getSchoolName();

                if (hospital.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.warning_hospital_missing, Toast.LENGTH_SHORT).show();
                    return;
                }

                String year = educationDialog.getYear();

                if (null == year) {
                    Toast.makeText(getActivity(), R.string.warning_year_missing, Toast.LENGTH_SHORT).show();
                    return;
                }

                Residency newItem = new Residency(hospital, year);
                List<Residency> residencies = provider.getResidencies();

                if (oldItem != null) {
                    // An edit overwrites the residency found by indexOf(oldItem) at its position.
                    // An add appends it after the existing residencies.
                    residencies.set(residencies.indexOf(oldItem), newItem);
                } else { // Add new item -> append
                    residencies.add(newItem);
                }
                provider.setResidencies(residencies);
                adapter.setProvider(provider);
                fragment.dismissAllowingStateLoss();
            }
        }, false);

        educationDialog.showAllowingStateLoss(getChildFragmentManager(), "BaseRingDialog_edit_residency");
    }

    /**
     * Adapter of all items (medical_schools/residencies/fellowships/affiliations) in provider's profile.
     *
     * <p> This {@link BaseAdapter} presents all the items in the whole profile in one {@link ListView}:
     * per category a heading, the items and an "add" row. Residencies are left out
     * when the practitioner flag is set.
     * </p>
     */
    private class ProfileItemAdapter extends BaseAdapter {

        /**
         * Identifier for the doctor's profile item.
         */
        static final int CATEGORY_MEDICAL_SCHOOLS = 5;

        /**
         * Identifier for the doctor's profile item.
         */
        static final int CATEGORY_RESIDENCIES = 6;

        /**
         * Identifier for the doctor's profile item.
         */
        static final int CATEGORY_FELLOWSHIPS = 7;

        /**
         * Identifier for the doctor's profile item.
         */
        static final int CATEGORY_AFFILIATIONS = 8;

        /**
         * These ids are stored in the key_action tag of every clickable row view and switched on
         * by the fragment's listener. The listener compares them only for equality.
         */
        private static final int ACTION_ADD_NEW_ITEM = 1; // Add row is pressed.
        private static final int ACTION_EDIT_ITEM = 2; // Item text is pressed.
        private static final int ACTION_DELETE_ITEM = 3; // Item action icon is pressed.

        /**
         * The fragment's listener, attached once to each newly inflated row.
         */
        private final View.OnClickListener clickListener;
        /**
         * One drawable instance is set on every item row's action icon, while add rows clear the
         * icon instead.
         */
        private final RingIconDrawable iconDrawable;
        private final LayoutInflater inflater;
        private final Resources resources;

        /**
         * Not final because setProvider replaces it. Every position calculation reads the list
         * sizes from it at the time of the call.
         */
        private Provider provider;

        /**
         * Constructs the adapter for working with the list of doctor's profile items.
         */
        ProfileItemAdapter(Context context, Provider provider,
                           View.OnClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            this.resources = context.getResources();
            this.provider = provider;
            this.clickListener = clickListener;

            // The icon and its color are configured once here and shared by all item rows.
            this.iconDrawable = new RingIconDrawable(context)
                    .setIcon(2)
                    .setIconColor(ResourceHelper.getColorCompat(context.getResources(), R.color.dialog_msg_default));
        }

        /**
         * Storing the provider and notifying the change makes the ListView call getCount and
         * getView again, which is how each edit and delete becomes visible.
         */
        void setProvider(Provider provider) {
            this.provider = provider;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Each category takes one heading and one add row in addition to its items, so three
            // categories give 6 fixed rows and four give 8. For example, with the flag set, 2
            // schools, 1 fellowship and 0 affiliations give 6 + 2 + 1 + 0 = 9 rows.
            if (practitioner) {
                return 6 + provider.getMedicalSchools().size()
                        + provider.getFellowships().size()
                        + provider.getAffiliations().size();
            } else {
                return 8 + provider.getMedicalSchools().size()
                        + provider.getResidencies().size()
                        + provider.getFellowships().size()
                        + provider.getAffiliations().size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Positions are mapped to data only inside the bind methods, so the adapter exposes no
            // item or id.
            return null; // not needed
        }

        @Override
        public long getItemId(int position) {
            return 0; // not needed
        }

        @Override
        public int getViewTypeCount() {
            // There are two types, headings (0) and editable rows (1), so the ListView only passes
            // back a recycled view of the same type to getView.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A heading follows each section's items and add row. With the flag set, 2 schools and
            // 1 fellowship, the headings are at 0, 2 + 2 = 4 and 4 + 2 + 1 = 7, and every other
            // position is a row.
            if (practitioner) {
                if (position == 0) {
                    return 0;
                } else if (position == provider.getMedicalSchools().size() + 2) {
                    return 0;
                } else if (position == 4 + provider.getMedicalSchools().size()
                        + provider.getFellowships().size()) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                // The residency section adds one more heading. With 1 school, 2 residencies and 0
                // fellowships, the headings are at 0, 3, 7 and 9, out of 11 rows.
                if (position == 0
                        || position == 2 + provider.getMedicalSchools().size()
                        || position == 4 + provider.getMedicalSchools().size()
                        + provider.getResidencies().size()
                        || position == 6 + provider.getMedicalSchools().size()
                        + provider.getResidencies().size()
                        + provider.getFellowships().size()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A row view gets its holder when it is inflated. Listeners are attached only then,
            // because the effect of a click is decided by tags that are rewritten on every bind.
            if (1 == getItemViewType(position)) {

                ItemViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.doctor_profile_item_editable, parent, false);

                    holder = new ItemViewHolder();

                    holder.textView = (TextView) convertView.findViewById(R.id.content);
                    holder.textView.setOnClickListener(clickListener);

                    holder.actionIcon = (ImageView) convertView.findViewById(R.id.action_icon);
                    holder.actionIcon.setOnClickListener(clickListener);

                    // The holder is stored as the row's plain tag. The keyed tags that the
                    // listener reads are set on the child views, not on this view.
                    convertView.setTag(holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag();
                }

                // The flag selects the binding: bindEditModeItem follows the three-category layout
                // and bindViewModeItem the four-category one, matching getCount and
                // getItemViewType.
                if (practitioner) {
                    bindEditModeItem(position, holder);
                } else {
                    bindViewModeItem(position, holder);
                }
            } else { // if category heading

                // Heading views are inflated without a parent and cast directly to TextView, so
                // the heading layout's root must be a TextView.
                if (null == convertView) {
                    convertView = inflater.inflate(R.layout.profile_list_category, null);
                }

                // The heading text is chosen with the same offsets that getItemViewType uses, so
                // both places must change together.
                TextView text = (TextView) convertView;
                text.setAllCaps(true);

                if (practitioner) {
                    if (position == 0) {
                        text.setText(resources.getString(Provider.isDoctor(provider) ?
                                R.string.medical_school : R.string.educational_institutions));
                    } else if (position == 2 + provider.getMedicalSchools().size()) {
                        text.setText(resources.getString(R.string.prompt_fellowships));
                    } else if (position == 4 + provider.getMedicalSchools().size()
                            + provider.getFellowships().size()) {
                        text.setText(resources.getString(R.string.prompt_affiliations));
                    }
                } else {
                    if (position == 0) {
                        text.setText(resources.getString(Provider.isDoctor(provider) ?
                                R.string.medical_school : R.string.educational_institutions));
                    } else if (position == 2 + provider.getMedicalSchools().size()) {
                        text.setText(resources.getString(R.string.prompt_residencies));
                    } else if (position == 4 + provider.getMedicalSchools().size()
                            + provider.getResidencies().size()) {
                        text.setText(resources.getString(R.string.prompt_fellowships));
                    } else if (position == 6 + provider.getMedicalSchools().size()
                            + provider.getResidencies().size()
                            + provider.getFellowships().size()) {
                        text.setText(resources.getString(R.string.prompt_affiliations));
                    }
                }
            }

            return convertView;
        }

        /**
         * Caches the two child views of a row so that a recycled row skips findViewById.
         */
        private class ItemViewHolder {
            TextView textView;
            ImageView actionIcon;
        }

        /**
         * Binds doctor's profile item when residencies are left out.
         */
        private void bindEditModeItem(int position, ItemViewHolder itemHolder) {

            // Position 0 is the heading, so school i is at position i + 1 and the add-school row
            // is at S + 1. The branches test each section's upper bound in order, so every later
            // test can assume the earlier sections have been passed.
            if (position < 1 + provider.getMedicalSchools().size()) {
                MedicalSchool item = provider.getMedicalSchools().get(position - 1);
                // The text is name and year joined with a comma. The item itself goes into the
                // tags so the listener can pass it on for editing or deletion.
                itemHolder.textView.setText(item.getName() + ", " + item.getYear());
                itemHolder.actionIcon.setImageDrawable(iconDrawable);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_MEDICAL_SCHOOLS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_EDIT_ITEM);
                itemHolder.textView.setTag(R.id.key_item, item);
                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_MEDICAL_SCHOOLS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_DELETE_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_item, item);
            } else if (position == 1 + provider.getMedicalSchools().size()) {
                // Add rows tag both views with ACTION_ADD_NEW_ITEM and the category, and clear the
                // icon. The item tag may still hold an item from an earlier binding of a recycled
                // view, but the listener does not read it for adds.
                itemHolder.textView.setText(resources.getString(Provider.isDoctor(provider) ?
                        R.string.add_medical_school : R.string.add_educational_institution));
                itemHolder.actionIcon.setImageDrawable(null);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_MEDICAL_SCHOOLS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_MEDICAL_SCHOOLS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
            } else if (position < 3 + provider.getMedicalSchools().size()
                    + provider.getFellowships().size()) {
                // The fellowships heading takes position S + 2, so fellowship j is at S + 3 + j.
                // For example, with 2 schools, position 5 gives index 0.
                int index = position - 3 - provider.getMedicalSchools().size();
                Fellowship item = provider.getFellowships().get(index);
                itemHolder.textView.setText(item.getName() + ", " + item.getYear());
                itemHolder.actionIcon.setImageDrawable(iconDrawable);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_FELLOWSHIPS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_EDIT_ITEM);
                itemHolder.textView.setTag(R.id.key_item, item);

                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_FELLOWSHIPS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_DELETE_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_item, item);
            } else if (position == 3 + provider.getMedicalSchools().size()
                    + provider.getFellowships().size()) {
                itemHolder.textView.setText(resources.getString(R.string.add_fellowship));
                itemHolder.actionIcon.setImageDrawable(null);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_FELLOWSHIPS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_FELLOWSHIPS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
            } else if (position < 5 + provider.getMedicalSchools().size()
                    + provider.getFellowships().size()
                    + provider.getAffiliations().size()) {
                // Affiliations start after the fellowship add row and the affiliations heading.
                // With S = 2 and F = 1, the heading is at 7 and position 8 gives index 8 - 5 - 2 -
                // 1 = 0.
                int index = position - 5 - provider.getMedicalSchools().size()
                        - provider.getFellowships().size();
                String item = provider.getAffiliations().get(index);
                // Affiliations are plain strings, so the text is shown as is and the string itself
                // is the tagged item.
                itemHolder.textView.setText(item);
                itemHolder.actionIcon.setImageDrawable(iconDrawable);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_AFFILIATIONS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_EDIT_ITEM);
                itemHolder.textView.setTag(R.id.key_item, item);

                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_AFFILIATIONS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_DELETE_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_item, item);
            } else if (position == 5 + provider.getMedicalSchools().size()
                    + provider.getFellowships().size()
                    + provider.getAffiliations().size()) {
                // This is the last row of the three-category list, at position getCount() - 1.
                itemHolder.textView.setText(resources.getString(R.string.add_affiliation));
                itemHolder.actionIcon.setImageDrawable(null);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_AFFILIATIONS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_AFFILIATIONS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
            }
        }

        /**
         * Binds doctor's profile item when residencies are listed.
         */
        private void bindViewModeItem(int position, ItemViewHolder itemHolder) {

            // Opens the same way as bindEditModeItem. The difference starts after the add-school
            // row, where the residency section is inserted.
            if (position < 1 + provider.getMedicalSchools().size()) {
                MedicalSchool item = provider.getMedicalSchools().get(position - 1);
                itemHolder.textView.setText(item.getName() + ", " + item.getYear());
                itemHolder.actionIcon.setImageDrawable(iconDrawable);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_MEDICAL_SCHOOLS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_EDIT_ITEM);
                itemHolder.textView.setTag(R.id.key_item, item);
                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_MEDICAL_SCHOOLS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_DELETE_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_item, item);
            } else if (position == 1 + provider.getMedicalSchools().size()) {
                itemHolder.textView.setText(resources.getString(Provider.isDoctor(provider) ?
                        R.string.add_medical_school : R.string.add_educational_institution));
                itemHolder.actionIcon.setImageDrawable(null);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_MEDICAL_SCHOOLS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_MEDICAL_SCHOOLS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
            } else if (position < 3 + provider.getMedicalSchools().size() + provider.getResidencies().size()) {
                // Residency j is at S + 3 + j. For example, with 1 school, position 4 gives index
                // 0.
                int index = position - 3 - provider.getMedicalSchools().size();
                Residency item = provider.getResidencies().get(index);
                itemHolder.textView.setText(item.getName() + ", " + item.getYear());
                itemHolder.actionIcon.setImageDrawable(iconDrawable);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_RESIDENCIES);
                itemHolder.textView.setTag(R.id.key_action, ACTION_EDIT_ITEM);
                itemHolder.textView.setTag(R.id.key_item, item);

                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_RESIDENCIES);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_DELETE_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_item, item);
            } else if (position == 3 + provider.getMedicalSchools().size() + provider.getResidencies().size()) {
                itemHolder.textView.setText(resources.getString(R.string.add_residency));
                itemHolder.actionIcon.setImageDrawable(null);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_RESIDENCIES);
                itemHolder.textView.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_RESIDENCIES);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
            } else if (position < 5 + provider.getMedicalSchools().size()
                    + provider.getResidencies().size()
                    + provider.getFellowships().size()) {
                // Every later section is shifted by the R residencies plus the residency heading
                // and add row, hence 5 here instead of 3. With S = 1 and R = 2, the first
                // fellowship is at 8 and maps to index 0.
                int index = position - 5 - provider.getMedicalSchools().size()
                        - provider.getResidencies().size();
                Fellowship item = provider.getFellowships().get(index);
                itemHolder.textView.setText(item.getName() + ", " + item.getYear());
                itemHolder.actionIcon.setImageDrawable(iconDrawable);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_FELLOWSHIPS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_EDIT_ITEM);
                itemHolder.textView.setTag(R.id.key_item, item);

                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_FELLOWSHIPS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_DELETE_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_item, item);
            } else if (position == 5 + provider.getMedicalSchools().size()
                    + provider.getResidencies().size()
                    + provider.getFellowships().size()) {
                itemHolder.textView.setText(resources.getString(R.string.add_fellowship));
                itemHolder.actionIcon.setImageDrawable(null);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_FELLOWSHIPS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_FELLOWSHIPS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
            } else if (position < 7 + provider.getMedicalSchools().size()
                    + provider.getResidencies().size()
                    + provider.getFellowships().size()
                    + provider.getAffiliations().size()) {
                // Affiliations start at S + R + F + 7. With S = 1, R = 2 and F = 0, the first
                // affiliation is at position 10 and maps to index 0.
                int index = position - 7 - provider.getMedicalSchools().size()
                        - provider.getResidencies().size()
                        - provider.getFellowships().size();
                String item = provider.getAffiliations().get(index);
                itemHolder.textView.setText(item);
                itemHolder.actionIcon.setImageDrawable(iconDrawable);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_AFFILIATIONS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_EDIT_ITEM);
                itemHolder.textView.setTag(R.id.key_item, item);

                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_AFFILIATIONS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_DELETE_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_item, item);
            } else if (position == 7 + provider.getMedicalSchools().size()
                    + provider.getResidencies().size()
                    + provider.getFellowships().size()
                    + provider.getAffiliations().size()) {
                // This is the last row of the four-category list, at position getCount() - 1.
                itemHolder.textView.setText(resources.getString(R.string.add_affiliation));
                itemHolder.actionIcon.setImageDrawable(null);

                itemHolder.textView.setTag(R.id.key_category, CATEGORY_AFFILIATIONS);
                itemHolder.textView.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
                itemHolder.actionIcon.setTag(R.id.key_category, CATEGORY_AFFILIATIONS);
                itemHolder.actionIcon.setTag(R.id.key_action, ACTION_ADD_NEW_ITEM);
            }
        }
    }
}

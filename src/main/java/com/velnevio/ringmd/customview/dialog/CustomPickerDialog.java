/*
 * Shows a titled dialog with a NumberPicker over a list of option strings and an optional text
 * field, and reports the chosen index, the caller's tag and the field text to a listener. Its
 * settings enter through the arguments built in newInstance. onCreate reads them back from the
 * saved state when there is one and from the arguments otherwise, and onSaveInstanceState writes
 * the same keys so either source works. onCreateView fills the views and hands the root and both
 * buttons to the base dialog. The positive button records the picker value as the selection before
 * reporting it, while the negative button only reports it.
 */
package com.velnevio.ringmd.customview.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

public class CustomPickerDialog extends BaseRingDialog {

    /**
     * These keys are shared by the arguments bundle and the saved state bundle, so both can be
     * read by the same code in onCreate.
     */
    public static final String DIALOG_LIST_OPTIONS = "dialog_options";
    public static final String DIALOG_TITLE = "dialog_title";
    public static final String DIALOG_SELECTED = "dialog_selected";
    public static final String DIALOG_TAG = "dialog_tag";
    public static final String DIALOG_POSITIVE_BTN = "dialog_positive";
    public static final String DIALOG_NEGATIVE_BTN = "dialog_negative";
    public static final String DIALOG_SHOW_TEXTFIELD = "dialog_showtextfield";
    public static final String DIALOG_TEXTFIELD_DEFAULT = "dialog_textfield_default";

    private String[] mOptions;
    private int mTitle;
    private String tag;
    private int selected;
    private int positiveBtnTxt;
    private int negativeBtnTxt;

    private boolean mShowTxtField;
    private String mTxtDefault;
    private NumberPicker picker;
    private EditText etDescription;

    /**
     * The title and button labels are int values handed to the base dialog's setTitle and button
     * setters, and tag is handed back unchanged in every callback.
     */
    public static CustomPickerDialog newInstance(String[] listOptions, int title, String tag,
                                                 int selected, int positiveBtn, int negativeBtn,
                                                 boolean showTxtField, String txtDefault) {
        final CustomPickerDialog dialog = new CustomPickerDialog();
        final Bundle args = new Bundle();
        args.putStringArray(DIALOG_LIST_OPTIONS, listOptions);
        args.putInt(DIALOG_TITLE, title);
        args.putInt(DIALOG_SELECTED, selected);
        args.putString(DIALOG_TAG, tag);
        args.putInt(DIALOG_POSITIVE_BTN, positiveBtn);
        args.putInt(DIALOG_NEGATIVE_BTN, negativeBtn);
        args.putBoolean(DIALOG_SHOW_TEXTFIELD, showTxtField);
        args.putString(DIALOG_TEXTFIELD_DEFAULT, txtDefault);
        dialog.setArguments(args);
        return dialog;
    }

    public interface OnDialogItemClickedListener {
        void onDialogItemSelected(int posSelected, String tag, String txtField);
        void onDialogItemNegative(int posSelected, String tag);
    }

    /**
     * Writing to the arguments as well means that a later onCreate without saved state restores
     * the last confirmed choice rather than the one first passed in.
     */
    private void setSelectedIdx(int selected) {
        this.selected = selected;
        if (null != getArguments()){
            getArguments().putInt(DIALOG_SELECTED, selected);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins when present, and it carries every key because onSaveInstanceState
        // writes them all.
        Bundle args = savedInstanceState != null? savedInstanceState : getArguments();
        mTitle = args.getInt(DIALOG_TITLE);
        tag = args.getString(DIALOG_TAG);
        // Both a missing selection and missing button labels fall back to -1.
        selected = args.getInt(DIALOG_SELECTED, -1);
        positiveBtnTxt = args.getInt(DIALOG_POSITIVE_BTN, -1);
        negativeBtnTxt = args.getInt(DIALOG_NEGATIVE_BTN, -1);
        mOptions = args.getStringArray(DIALOG_LIST_OPTIONS);
        mShowTxtField = args.getBoolean(DIALOG_SHOW_TEXTFIELD, false);
        mTxtDefault = args.getString(DIALOG_TEXTFIELD_DEFAULT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.custom_picker_dialog, container, false);
        etDescription = root.findViewById(R.id.dlg_description);
        picker = root.findViewById(R.id.picker);
        picker.setMinValue(0);
        // The picker values run from 0 to length-1 and index straight into mOptions, so the picker
        // value is the option index. Three options give the range 0 to 2.
        picker.setMaxValue(mOptions.length-1);
        picker.setDisplayedValues(mOptions);

        setTitle(mTitle);
        // Only a positive index is applied. Both 0 and the -1 default leave the picker at its
        // current value.
        if (selected > 0) {
            picker.setValue(selected);
        }

        if(mShowTxtField) {
            etDescription.setVisibility(View.VISIBLE);
            etDescription.setText(mTxtDefault);
        } else {
            etDescription.setVisibility(View.GONE);
        }
        // The root is handed to the base class through setView, and the method returns whatever
        // super.onCreateView produces rather than root itself.
        setView(root);
        setNegativeButton(negativeBtnTxt, onNegativeBtnClick,true);
        setPositiveButton(positiveBtnTxt, onPositiveBtnClick,true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved index is the last confirmed one, so a picker position the user scrolled to
        // without confirming is not saved.
        outState.putInt(DIALOG_SELECTED, selected);
        outState.putInt(DIALOG_TITLE, mTitle);
        outState.putString(DIALOG_TAG, tag);
        outState.putStringArray(DIALOG_LIST_OPTIONS, mOptions);
        outState.putInt(DIALOG_POSITIVE_BTN, positiveBtnTxt);
        outState.putInt(DIALOG_NEGATIVE_BTN, negativeBtnTxt);
        outState.putBoolean(DIALOG_SHOW_TEXTFIELD, mShowTxtField);
        outState.putString(DIALOG_TEXTFIELD_DEFAULT, mTxtDefault);
        super.onSaveInstanceState(outState);
    }

    private final ButtonClickListener onPositiveBtnClick = new ButtonClickListener() {
        @Override
        public void onClick(DialogFragment alertDialog, int which) {
            if (picker != null && onDialogItemClickedListener != null) {
                // The choice is stored first so that the callback, and any later save, see the new
                // index.
                setSelectedIdx(picker.getValue());
                // The text is read even when the field is hidden.
                onDialogItemClickedListener.onDialogItemSelected(selected, tag,
                        etDescription.getText().toString());
            }
        }
    };

    private final ButtonClickListener onNegativeBtnClick = new ButtonClickListener() {
        @Override
        public void onClick(DialogFragment alertDialog, int which) {
            if (picker != null && onDialogItemClickedListener != null) {
                // The negative path reports the current picker value but leaves the stored
                // selection unchanged.
                onDialogItemClickedListener.onDialogItemNegative(picker.getValue(), tag);
            }
        }
    };

    /**
     * While this is null, both buttons report nothing. It is not saved, so it has to be set again
     * after the dialog is recreated.
     */
    private OnDialogItemClickedListener onDialogItemClickedListener;

    public void setOnDialogItemClickedListener(OnDialogItemClickedListener onDialogItemClickedListener) {
        this.onDialogItemClickedListener = onDialogItemClickedListener;
    }
}

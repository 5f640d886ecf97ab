/*
 * Dialog fragment that builds an alert-style UI from values stored by its setters. It has a title,
 * one kind of content (a message, a custom view, a single-choice list or a multi-choice list), and
 * up to three buttons. Most setters only record fields, and onCreateView reads them when it fills
 * the inflated layout. They must therefore be called before the view is created;
 * setCanceledOnTouchOutside also applies to an existing dialog. Content is chosen in the order
 * message, view, single choice, multi choice. The button bar is hidden unless a button was
 * switched from gone to visible. Dismissal is reported through OnDismissListener.
 */
package com.velnevio.ringmd.screens.base;

import androidx.core.view.ViewCompat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.evideodoc.R;

public class BaseRingDialog extends DialogFragment {

    /**
     * These values are stored in mStyle by setStyle(int) and choose between the centered and
     * default layouts in onCreateView.
     */
    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_CENTER = 1;

    public static final String TAG_PREFIX = "BaseRingDialog";

    /**
     * Scroll container that holds a custom non-list view. Its children are cleared whenever a list
     * or a message is shown instead.
     */
    protected ScrollView mContentView;

    private int mStyle = STYLE_DEFAULT;
    private LinearLayout mRootView;
    private RingTextView mMsgView;
    private ListView mListView;
    private LinearLayout mButtonBar;
    /**
     * A string resource id, where values above zero count as set. onCreateView resolves it into
     * title, replacing any string passed to setTitle(String).
     */
    private int titleId;
    private String title;
    private TextView titleTxt;
    private int messageId;
    private String message;
    private View view;
    private Object[] multipleChoiceItems;
    private Object[] singleChoiceItems;
    private ItemCheckedListener mItemCheckedChangeListener;
    private TextView positiveBtn;
    /**
     * A label of 0 means no positive button is set up. The same rule holds for the negative and
     * neutral labels.
     */
    private int positiveButtonLabel;
    private ButtonClickListener positiveClickListener;
    private boolean positiveButtonAutoDismiss;
    private TextView negativeBtn;
    private int negativeButtonLabel;
    private ButtonClickListener negativeClickListener;
    private boolean negativeButtonAutoDismiss;
    private TextView neutralBtn;
    private int neutralButtonLabel;
    private ButtonClickListener neutralClickListener;
    private boolean neutralButtonAutoDismiss;
    /**
     * The position checked when the single-choice list is built. A negative value leaves every row
     * unchecked.
     */
    private int singleChoiceCheckedItem;
    private OnDismissListener onDismissListener;
    private boolean canceledOnTouchOutside = false;
    private boolean[] multipleChoiceCheckedItems;
    /**
     * Counts the buttons that setup switched from GONE to VISIBLE. validateButtonBar shows the bar
     * only when this is above zero.
     */
    private int mButtonCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // This is the two-argument DialogFragment.setStyle, not setStyle(int) below. Its value 1
        // equals DialogFragment.STYLE_NO_TITLE, so the window gets no platform title bar, and
        // mStyle is left unchanged.
        setStyle(STYLE_CENTER, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // mStyle stays STYLE_DEFAULT unless setStyle(int) ran before this point.
        int layoutRes = (mStyle == STYLE_CENTER) ?  R.layout.base_dialog_style_center : R.layout.base_dialog_style_default;
        View rootView = inflater.inflate(layoutRes, container, false);
        mRootView = (LinearLayout)rootView.findViewById(R.id.dlg_root);
        int elevation = getResources().getDimensionPixelSize(R.dimen.dlg_elevation);
        ViewCompat.setElevation(mRootView, elevation);
        mMsgView = (RingTextView)mRootView.findViewById(R.id.dlg_msg);
        mContentView = (ScrollView) mRootView.findViewById(R.id.dlg_content);
        // Saving is turned off for the scroll container and the list. The framework therefore
        // restores no scroll position or checked rows into them; the checked state comes only from
        // the setter fields.
        mContentView.setSaveFromParentEnabled(false);
        mContentView.setSaveEnabled(false);
        mListView = (ListView)mRootView.findViewById(R.id.dlg_content_list);
        mListView.setSaveFromParentEnabled(false);
        mListView.setSaveEnabled(false);
        mButtonBar = (LinearLayout)mRootView.findViewById(R.id.dlg_btn_bar);

        // getDialog() can be null, for example when the fragment is embedded rather than shown as
        // a dialog. The stored flag is then applied later through setCanceledOnTouchOutside.
        if (null != getDialog()){
            getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);
        }

        // A resource title overrides a string title. For example, setTitle("Hi") followed by
        // setTitle(R.string.x) shows the text of R.string.x.
        if (titleId > 0){
            title = getString(titleId);
        }
        // Runs even with no title so the title view is hidden with GONE.
        setTitleInternal();

        if (messageId > 0) {
            message = getString(messageId);
        }

        // Only the first kind that is set is shown. If both a message and a view are set, only the
        // message appears.
        if (null != message){
            setMessageInternal();
        }
        else if (null != view) {
            setViewInternal();
        }
        else if (null != singleChoiceItems){
            setSingleChoiceItemsInternal();
        }
        else if (null != multipleChoiceItems){
            setMultiChoiceItemsInternal();
        }

        // Each button is set up only when its label resource id is above zero.
        if (positiveButtonLabel > 0){
            setPositiveButtonInternal();
        }
        if (negativeButtonLabel > 0){
            setNegativeButtonInternal();
        }
        if (neutralButtonLabel > 0){
            setNeutralButtonInternal();
        }
        // This check also covers the case with no buttons, where none of the button setters ran to
        // call it.
        validateButtonBar();
        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        mRootView = null;
        mContentView = null;
        mListView = null;
        mMsgView = null;
        mButtonBar = null;
        // Clearing the custom view means a recreated view no longer shows it unless setView is
        // called again.
        view = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (null != onDismissListener) {
            // The listener receives this dialog whatever the reason for the dismissal.
            onDismissListener.onDismissed(BaseRingDialog.this);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if (null!=getDialog() && null != getDialog().getWindow()) {
            // The window background becomes fully transparent, so only what the inflated layout
            // draws is visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Subclasses opt in through isMaxWidth. The window then fills the screen width and wraps
        // its content height.
        if (isMaxWidth()) {
            Dialog dlg = getDialog();
            if (null != dlg) {
                dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            }
        }
    }

    /**
     * The value is stored for onCreateView and also applied at once when a dialog already exists.
     */
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside){
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        if (null != getDialog()) {
            getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
    }

    public void setMessage(int messageId){
        this.messageId = messageId;
    }

    public void setMessage(String message){
        this.message = message;
    }

    /**
     * checkedItems must not be null, because the setup loop reads its length to set each row's
     * checked state.
     */
    public <T> void setMultiChoiceItems(T[] items, boolean[] checkedItems, ItemCheckedListener listener){
        multipleChoiceItems = items;
        multipleChoiceCheckedItems = checkedItems;
        mItemCheckedChangeListener = listener;
    }

    public void setNegativeButton(int labelRes, ButtonClickListener listener, boolean regularDismiss){
        negativeButtonLabel = labelRes;
        negativeClickListener = listener;
        negativeButtonAutoDismiss = regularDismiss;
    }

    public void setNeutralButton(int labelRes, ButtonClickListener listener, boolean regularDismiss){
        neutralButtonLabel = labelRes;
        neutralClickListener = listener;
        neutralButtonAutoDismiss = regularDismiss;
    }

    public void setOnDismissListener(OnDismissListener listener){
        onDismissListener = listener;
    }

    public void setPositiveButton(int labelRes, ButtonClickListener listener, boolean regularDismiss){
        positiveButtonLabel = labelRes;
        positiveClickListener = listener;
        positiveButtonAutoDismiss = regularDismiss;
    }

    /**
     * Pass a negative checkedItem to start with no row checked.
     */
    public <T> void setSingleChoiceItems(T[] items, int checkedItem, ItemCheckedListener listener){
        singleChoiceItems = items;
        mItemCheckedChangeListener = listener;
        singleChoiceCheckedItem = checkedItem;
    }

    public void setStyle(int style) {
        mStyle = style;
    }

    public void setTitle(int titleRes){
        titleId = titleRes;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setView(View view){
        this.view = view;
    }

    /**
     * commitAllowingStateLoss does not throw when the activity's state is already saved, but the
     * added dialog can be lost if that state is later restored.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag){
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * The negative button, the positive button and the title are hidden with INVISIBLE, which
     * keeps their space, while the neutral button uses GONE. Each does nothing until the view has
     * been set up.
     */
    public void showNegativeButton(boolean show){
        if (null != this.negativeBtn){
            this.negativeBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void showNeutralButton(boolean show){
        if (null != this.neutralBtn){
            this.neutralBtn.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showPositiveButton(boolean show){
        if (null != this.positiveBtn){
            this.positiveBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void showTitle(boolean show){
        if (null != this.titleTxt){
            this.titleTxt.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setMessageInternal(){
        mListView.setVisibility(View.GONE);
        mContentView.setVisibility(View.GONE);
        mMsgView.setVisibility(View.VISIBLE);
        mMsgView.setText(message);
    }

    private void setMultiChoiceItemsInternal(){
        // The raw ArrayAdapter shows each item's toString() in the row layout.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.checked_text_view_multiple_choice, multipleChoiceItems);
        mListView.setAdapter(adapter);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Sets each row i to checkedItems[i]. For example, {false, true} checks only row 1.
        for (int i = multipleChoiceCheckedItems.length - 1; i >= 0; i--)
            mListView.setItemChecked(i, multipleChoiceCheckedItems[i]);
        mListView.setSelector(R.drawable.selector_dialog_single_choice);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != mItemCheckedChangeListener) {
                    // The list has already toggled the row by the time of this click, so
                    // isItemChecked gives the new state.
                    mItemCheckedChangeListener.onItemChecked(BaseRingDialog.this, position, mListView.isItemChecked(position));
                }
            }
        });
        // The other content areas are cleared and hidden so only the list shows.
        mContentView.removeAllViews();
        mContentView.setVisibility(View.GONE);
        mMsgView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    private void setNegativeButtonInternal(){
        negativeBtn = (TextView)mRootView.findViewById(R.id.dlg_btn_negative);
        negativeBtn.setText(negativeButtonLabel);
        // The count rises only on the change from GONE to VISIBLE, so a button that is already
        // visible is not counted twice.
        if (negativeBtn.getVisibility() == View.GONE){
            negativeBtn.setVisibility(View.VISIBLE);
            mButtonCount++;
        }
        // The listener runs before any automatic dismissal. When regularDismiss was false, the
        // listener must dismiss the dialog itself.
        negativeBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if (null != negativeClickListener) {
                    negativeClickListener.onClick(BaseRingDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                if (negativeButtonAutoDismiss) {
                    dismiss();
                }
            }
        });
        validateButtonBar();
    }

    private void setNeutralButtonInternal(){
        neutralBtn = (TextView)mRootView.findViewById(R.id.dlg_btn_neutral);
        neutralBtn.setText(neutralButtonLabel);
        if (neutralBtn.getVisibility() == View.GONE){
            neutralBtn.setVisibility(View.VISIBLE);
            mButtonCount++;
        }
        neutralBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if (null != neutralClickListener) {
                    neutralClickListener.onClick(BaseRingDialog.this, DialogInterface.BUTTON_NEUTRAL);
                }
                if (neutralButtonAutoDismiss) {
                    dismiss();
                }
            }
        });
        validateButtonBar();
    }

    private void setPositiveButtonInternal() {
        positiveBtn = (TextView)mRootView.findViewById(R.id.dlg_btn_positive);
        positiveBtn.setText(positiveButtonLabel);
        if (positiveBtn.getVisibility() == View.GONE){
            positiveBtn.setVisibility(View.VISIBLE);
            mButtonCount++;
        }
        positiveBtn.setOnClickListener(new View.OnClickListener(){
           public void onClick(View v){
               if (null != positiveClickListener) {
                   positiveClickListener.onClick(BaseRingDialog.this, DialogInterface.BUTTON_POSITIVE);
               }
               if (positiveButtonAutoDismiss) {
                   dismiss();
               }
           }
        });
        validateButtonBar();
    }

    private void setSingleChoiceItemsInternal(){
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.checked_text_view_single_choice, singleChoiceItems);
        mListView.setAdapter(adapter);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // A negative index skips checking, so the list starts with nothing selected.
        if (singleChoiceCheckedItem >= 0) {
            mListView.setItemChecked(singleChoiceCheckedItem, true);
        }
        mListView.setSelector(R.drawable.selector_dialog_single_choice);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != mItemCheckedChangeListener) {
                    // In single-choice mode a click always selects the row, so the state reported
                    // is always true.
                    mItemCheckedChangeListener.onItemChecked(BaseRingDialog.this, position, true);
                }
            }
        });
        mContentView.removeAllViews();
        mContentView.setVisibility(View.GONE);
        mMsgView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    private void setTitleInternal(){
        titleTxt = (TextView)mRootView.findViewById(R.id.dlg_title);
        if (null != title){
            titleTxt.setText(title);
            titleTxt.setVisibility(View.VISIBLE);
        }
        else{
            titleTxt.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setViewInternal(){
        // The check also matches subclasses of ListView. A custom list takes the built-in list's
        // place and keeps its index and layout params, so its position in the layout is kept.
        // After this, mListView refers to the custom list.
        if (ListView.class.isAssignableFrom(view.getClass())) {
            mContentView.removeAllViews();
            mContentView.setVisibility(View.GONE);
            int index = mRootView.indexOfChild(mListView);
            ViewGroup.LayoutParams lp = mListView.getLayoutParams();
            mRootView.removeViewAt(index);
            mListView = (ListView)view;
            mRootView.addView(mListView, index, lp);
            mListView.setVisibility(View.VISIBLE);
        }
        else{
            // Any other view goes into the scroll container, after its previous children are
            // removed.
            mListView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
            mContentView.removeAllViews();
            mContentView.addView(view);
        }
        mMsgView.setVisibility(View.GONE);
    }

    /**
     * Subclasses return true to get the full-width window in onStart.
     */
    protected boolean isMaxWidth(){
        return false;
    }

    /**
     * Applies the same four conditions as BaseFragment.stillShowing: an activity is present, it is
     * not finishing, and the fragment is added and not detached.
     */
    protected boolean stillShowing(){
        return (null != getActivity() && !getActivity().isFinishing()
                && isAdded() && !isDetached());
    }

    private void validateButtonBar(){
        if (mButtonCount > 0){
            mButtonBar.setVisibility(View.VISIBLE);
        }
        else{
            mButtonBar.setVisibility(View.GONE);
        }
    }

    /**
     * The checked flag is the row's state after the click, and checkedItem is the row position.
     */
    public interface ItemCheckedListener{
        void onItemChecked(DialogFragment dialog, int checkedItem, boolean checked);
    }

    /**
     * The which value is one of the DialogInterface BUTTON_ constants for the button that was
     * clicked.
     */
    public interface ButtonClickListener{
        void onClick(DialogFragment dialog, int which);
    }

    public interface OnDismissListener{
        void onDismissed(DialogFragment dialog);
    }
}

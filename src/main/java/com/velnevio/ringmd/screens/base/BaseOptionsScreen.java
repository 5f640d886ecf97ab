/*
 * Abstract options screen that inflates a shared layout with a title, a close button, a bottom-bar
 * button and a content frame. createContentView supplies the content, which onCreateView places
 * into the frame. Clicks on the close button and the bottom bar go through one click listener to
 * the OptionsActionListener set by the host. The title and bottom-bar setters use views assigned
 * in onCreateView and cleared in onDestroyView. They therefore work only while the view exists.
 */
package com.velnevio.ringmd.screens.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnevio.ringmd.customview.RingButton;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.evideodoc.R;

public abstract class BaseOptionsScreen extends BaseFragment {

    /**
     * One listener serves both buttons and dispatches on the view id. If no listener is set, the
     * click is ignored.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            switch (view.getId()) {
                case R.id.bottom_bar:
                    if (null != listener){
                        listener.onBottomBarClicked();
                    }
                    break;
                case R.id.btn_close:
                    if (null != listener){
                        listener.onCloseClicked();
                    }
                    break;
            }
        }
    };

    private TextView titleView;
    private RingButton bottomBar;
    /**
     * Cleared in onDestroyView, so a host must call setListener again after the view is recreated
     * to keep receiving clicks.
     */
    protected OptionsActionListener listener;

    public void setListener(OptionsActionListener listener){
        this.listener = listener;
    }

    /**
     * Throws a NullPointerException if called before onCreateView or after onDestroyView, because
     * titleView is null then.
     */
    protected void setTitle(int titleRes){
        titleView.setText(titleRes);
    }

    protected void setTitle(String title){
        titleView.setText(title);
    }

    protected void setBottomBarText(int titleRes){
        bottomBar.setText(titleRes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.base_options, container, false);
        titleView = (TextView) rootView.findViewById(R.id.title);
        bottomBar = (RingButton) rootView.findViewById(R.id.bottom_bar);
        bottomBar.setOnClickListener(clickListener);
        ImageButton closeBtn = (ImageButton)rootView.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(clickListener);

        closeBtn.setImageDrawable(new RingIconDrawable(getContext()).setIcon(2).setIconColor(Color.BLACK));

        FrameLayout contentFrame = (FrameLayout)rootView.findViewById(R.id.content_frame);

        // The subclass gets the content frame as its container so it can resolve layout params
        // against it. A null result leaves the frame empty.
        View content = createContentView(inflater, contentFrame, savedInstanceState);
        if (null != content){
            // A view that already has a parent cannot be added again. It is left alone if its
            // parent is already the frame, and otherwise moved from its parent into the frame.
            if (null != content.getParent()){
                if (content.getParent() != contentFrame){
                    //...if the contentScreen parent is not the contentFrame
                    //then we remove from parent and add to contentFrame
                    ViewGroup contentParent = (ViewGroup)content.getParent();
                    contentParent.removeView(content);
                    contentFrame.addView(content);
                }    //...otherwise it's already a child of the contentFrame
            }
            else{
                contentFrame.addView(content);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Dropping the view references lets the destroyed hierarchy be collected while the
        // fragment instance itself lives on, for example on the back stack.
        this.bottomBar = null;
        this.titleView = null;
        this.listener = null;
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState); //<-- subclasses supply the options content view

    public interface OptionsActionListener{
        void onCloseClicked();
        void onBottomBarClicked();
    }
}

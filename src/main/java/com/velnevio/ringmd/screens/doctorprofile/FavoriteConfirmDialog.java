/*
 * Asks the user to confirm adding a provider to, or removing it from, their favorites, with
 * wording that depends on the current user's role. newInstance stores the provider in the
 * arguments, and onCreate reads it back and checks through AppCache whether the signed-in user is
 * a provider. onCreateView picks the title and message from that role and the provider's current
 * favorited flag. OK reports the opposite of that flag to the registered listener, and Cancel
 * reports onCancelled. If no listener is set, neither button calls anything beyond the base
 * dialog.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.cache.AppCache;

import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

public class FavoriteConfirmDialog extends BaseRingDialog{
    private FavoriteConfirmListener listener;
    /**
     * True when the signed-in user is a provider; it selects the network wording instead of the
     * favorites wording.
     */
    private boolean isProvider;
    private Provider provider;

    public interface FavoriteConfirmListener{
        /**
         * Event triggered when a favorite option has been selected
         *
         * @param favorite favorite status user is selected
         */
        void onFavoriteToggled(boolean favorite);

        /**
         * Event triggered when no selection was made
         */
        void onCancelled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            provider = args.getParcelable("X_PROVIDER");
        }
        // The role is checked once, when the dialog is created, not each time the view is built.
        isProvider = Provider.isProvider(AppCache.getInstance(getActivity()).getCurrentUser());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setStyle(1);
        int titleRes;
        int msgRes;
        if(isProvider){
            // The current flag decides between the two strings: a favorited provider gets the
            // remove title and the remove confirmation, and any other provider gets the add pair.
            titleRes = provider.isFavorited() ? R.string.remove_network : R.string.add_network;
            msgRes = provider.isFavorited() ? R.string.remove_network_confirm : R.string.add_network_confirm;
        }
        else{
            titleRes = provider.isFavorited() ? R.string.remove_favorites : R.string.add_favorites;
            msgRes = provider.isFavorited() ? R.string.remove_favorites_confirm : R.string.add_favorites_confirm;
        }
        setTitle(titleRes);
        setMessage(msgRes);
        setPositiveButton(android.R.string.ok, new ButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                if (listener != null) {
                    // Reports the requested new state, which is the opposite of the current flag.
                    // The provider object itself is not changed here.
                    listener.onFavoriteToggled(!provider.isFavorited());
                }
            }
        }, true);
        setNegativeButton(android.R.string.cancel, new ButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        }, true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * onCreateView reads provider.isFavorited(), so the dialog expects to be built through this
     * factory with a provider in its arguments.
     */
    static public FavoriteConfirmDialog newInstance(Provider provider){
        FavoriteConfirmDialog dialog = new FavoriteConfirmDialog();
        Bundle args = new Bundle();
        args.putParcelable("X_PROVIDER", provider);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(FavoriteConfirmListener listener){
        this.listener = listener;
    }
}

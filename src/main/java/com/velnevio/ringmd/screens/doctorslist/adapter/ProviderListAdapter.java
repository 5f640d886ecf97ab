/*
 * Lists providers in a RecyclerView, optionally with a banner row at the top that shifts every
 * provider down by one. Each provider row shows name, specialties, price, last-active label,
 * avatar and favorite state. Its buttons and the row itself carry the Provider as a tag, so one
 * shared click listener can route each tap to a ProviderActionListener by view id. setProviders,
 * removeProvider and updateProviderMode change the data or role and redraw the whole list.
 */
package com.velnevio.ringmd.screens.doctorslist.adapter;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DateTimeUtils;
import app.util.HtmlUtils;
import app.util.NetworkMonitor;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.instantcall.InstantCallCallerActivity;

import java.text.SimpleDateFormat;
import java.util.List;

public class ProviderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions imageOptions;
    /**
     * Built once in the constructor and shared by all rows. The icon is the same, once filled and
     * once outlined in yellow.
     */
    private final RingIconDrawable favoriteIcon;
    private final RingIconDrawable unfavoriteIcon;
    /**
     * Whether the signed-in user counts as a provider. It is set at construction and flipped by
     * updateProviderMode.
     */
    private boolean isProviderMode;
    private List<Provider> providers;
    private ProviderActionListener listener;
    private SimpleDateFormat dateFormat;
    /**
     * Routes a tap by the clicked view's id, using the Provider stored as its tag. It returns
     * before the switch when no listener is set, so even the banner tap does nothing until
     * setListener is called.
     */
    private final View . OnClickListener clickListener = new View . OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null)
                return;

            Provider provider = (Provider) v.getTag();
            switch (v.getId()) {
                case R.id.action_favorite:
                    listener.onFavoriteClicked(provider);
                    break;
                case R.id.action_package:
                    listener.onPackageClicked(provider);
                    break;
                case R.id.list_item:
                    listener.onItemClicked(provider);
                    break;
                case R.id.action_message:
                    listener.onMessageClicked(provider);
                    break;
                case R.id.banner_txt:                    
                	// The banner tap starts InstantCallCallerActivity with the Context given to
                	// the constructor.
                	Intent in =new Intent(context, InstantCallCallerActivity.class);
                	context.startActivity(in);
                	break;
            }
        }
    };
    private boolean showBanner;
	private Context context;

    /**
     * A null showBanner counts as false. The session user is read here to set the starting
     * provider mode.
     */
    public ProviderListAdapter(Context context, List<Provider> providers, Boolean showBanner) {      
    	this.context=context; 	
        this.showBanner = showBanner != null && showBanner;
        this.isProviderMode = Provider.isProvider(SessionManager.getInstance(context).getUser());
        this.providers = providers;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
        this.imageOptions = ViewUtils.getFadeDisplayOptions();

        Resources resources = context.getResources();
        this.favoriteIcon = new RingIconDrawable(context).setIcon(4)
                .setIconFilled(true).setIconColor(ResourceHelper.getColorCompat(resources, R.color.yellow));
        this.unfavoriteIcon = new RingIconDrawable(context).setIcon(4)
                .setIconStrokeWidth(resources.getDimensionPixelSize(R.dimen.button_border_width))
                .setIconFilled(false).setIconColor(ResourceHelper.getColorCompat(resources, R.color.yellow));

        this.dateFormat = DateTimeUtils.getDateFormat();
    }

    @Override
    public int getItemCount() {
        // The banner adds one row. A null provider list counts as empty, so with the banner shown
        // the count is 1.
        if (showBanner) {
            return 1 + (providers != null ? providers.size() : 0);
        } else {
            return (providers != null ? providers.size() : 0);
        }
    }

    @Override
    public long getItemId(int position) {
        Provider provider = getProvider(position);
        // The banner row has no provider and gets id 0.
        return provider != null ? provider.getId() : 0L;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the layout resource id itself, which onCreateViewHolder inflates
        // directly.
        if (showBanner) {
            return position == 0 ? R.layout.provider_banner_item_layout : R.layout.provider_item_layout;
        } else {
            return R.layout.provider_item_layout;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class, chosen in onCreateViewHolder from the view type, decides which branch
        // binds.
        if (holder instanceof BannerViewHolder) {
            BannerViewHolder bannerHolder = (BannerViewHolder) holder;
            bannerHolder.bannerText.setText(
                    HtmlUtils.htmlToSpanned(context.getString(R.string.directory_banner_message)));
            bannerHolder.itemView.setOnClickListener(clickListener);
        } else if (holder instanceof ProviderViewHolder) {
            ProviderViewHolder h = (ProviderViewHolder) holder;
            Provider provider = getProvider(position);

            h.nameView.setText(provider.getName());

            // The specialties are joined with ", " into the doctor or practitioner format string,
            // which is then turned from HTML into spanned text.
            List specialties = provider.getSpecialties(1);
            if (Provider.isDoctor(provider)) {
                h.specialtyView.setText(HtmlUtils.htmlToSpanned(
                        context.getString(R.string.doctor_specialty_format, ViewUtils.joinList(specialties, ", "))));
            } else {
                String specText = context.getString(
                        R.string.practitioner_specialty_format,
                        ViewUtils.joinList(specialties, ", "));

                // With no specialties, the lowercased practitioner word is appended to the
                // formatted text.
                if (specialties.isEmpty()) {
                    specText = TextUtils.concat(
                            specText,
                            context.getString(R.string.practitioner).toLowerCase()).toString();
                }

                h.specialtyView.setText(HtmlUtils.htmlToSpanned(specText));
            }

            if (!TextUtils.isEmpty(provider.getDisplayPrice())) {
                if (Provider.isDoctor(provider)) {
                    h.priceView.setText(HtmlUtils.htmlToSpanned(context.getString(
                            R.string.doctor_price_format, provider.getDisplayPrice())));
                } else {
                    h.priceView.setText(HtmlUtils.htmlToSpanned(context.getString(
                            R.string.practitioner_price_format, provider.getDisplayPrice())));
                }
            } else {
                // Clears the price text, so a recycled row does not keep another provider's price.
                h.priceView.setText("");
            }

            long lastSeen;
            // Any failure to parse, including a missing sign-in date, falls back to the current
            // time.
            try {
                lastSeen = dateFormat.parse(provider.getLastSignInDate()).getTime();
            } catch (Exception ex) {
                lastSeen = System.currentTimeMillis();
            }

            h.lastSeenView.setVisibility(View.VISIBLE);
            h.lastSeenView.setText(DateTimeUtils.getLastActiveLabel(context, lastSeen));

            // setAvatar fills the view from the provider first. The remote image is then loaded
            // only when network quality is above zero and the avatar is an http or https URL.
            h.avatarView.setAvatar(provider);
            if (NetworkMonitor.getNetworkQuality() > 0) {
                if (URLUtil.isNetworkUrl(provider.getAvatar())) {
                    imageLoader.displayImage(provider.getAvatar(), h.avatarView,
                            imageOptions);
                }
            }

            if (provider.isFavorited()) {
                h.favoriteButton.setImageDrawable(favoriteIcon);
            } else {
                h.favoriteButton.setImageDrawable(unfavoriteIcon);
            }

            // The message button is checked for null before use, while the other views are used
            // without a check.
            if (h.messageButton != null) {
                h.messageButton.setVisibility(provider.canSendMessage() ? View.VISIBLE : View.GONE);
                h.messageButton.setTag(provider);
                h.messageButton.setOnClickListener(clickListener);
            }

            h.packageButton.setTag(provider);
            h.packageButton.setOnClickListener(clickListener);
            // Needs a signed-in user. The package button is hidden on the card of the user's own
            // provider account.
            User user = SessionManager.getInstance(context).getUser();
            h.packageButton.setVisibility(user.getId() != provider.getId() ? View.VISIBLE : View.GONE);
            // Doctors get the call-now label and other providers the view-packages label.
            h.packageButton.setText(Provider.isDoctor(provider) ? R.string.call_now_now : R.string.view_packages);

            h.favoriteButton.setTag(provider);
            h.favoriteButton.setOnClickListener(clickListener);

            h.itemView.setTag(provider);
            h.itemView.setOnClickListener(clickListener);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout id, so anything other than the banner layout gets a
        // ProviderViewHolder.
        View view = inflater.inflate(viewType, parent, false);
        if (viewType != R.layout.provider_banner_item_layout) {
            return new ProviderViewHolder(view);
        } else {
            return new BannerViewHolder(view);
        }
    }

    /**
     * Redraws only when the provider role actually changes. Flipping the flag is enough because
     * the check already found it differs.
     */
    public void updateProviderMode(User sessionUser) {
        boolean newProviderMode = Provider.isProvider(sessionUser);
        if (isProviderMode != newProviderMode) {
            isProviderMode = !isProviderMode;
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps the given list itself, which removeProvider later modifies in place.
     */
    public void setProviders(List<Provider> providers) {
        this.providers = providers;
        notifyDataSetChanged();
    }

    public void removeProvider(long providerId) {
        // Scans from the end, removes the first match found there, then stops and redraws
        // everything. An unknown id leaves the list unchanged.
        for (int i = providers.size() - 1; i >= 0; i--) {
            if (providers.get(i).getId() == providerId) {
                providers.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    // With the banner shown, position 0 is the banner and providers are shifted by one
    private Provider getProvider(int position) {
        if (showBanner) {
            if (position == 0) {
                return null;
            } else {
                return providers.get(position - 1);
            }
        } else {
            return providers.get(position);
        }
    }

    public void setListener(ProviderActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for taps on a provider row and its message, favorite and package buttons. Each
     * gets the provider tagged on the tapped view.
     */
    public interface ProviderActionListener {
        void onItemClicked(Provider provider);

        void onMessageClicked(Provider provider);

        void onFavoriteClicked(Provider provider);

        void onPackageClicked(Provider provider);
    }

    static class ProviderViewHolder extends RecyclerView.ViewHolder {
        AvatarView avatarView;
        TextView nameView, specialtyView, priceView, lastSeenView;
        ImageView favoriteButton;
        TextView messageButton, packageButton;

        ProviderViewHolder(View itemView) {
            super(itemView);
            ViewCompat.setElevation(itemView, 0.0f);

            avatarView = (AvatarView) itemView.findViewById(R.id.avatar);
            nameView = (TextView) itemView.findViewById(R.id.name);
            specialtyView = (TextView) itemView.findViewById(R.id.specialty);
            priceView = (TextView) itemView.findViewById(R.id.price_value);
            lastSeenView = (TextView) itemView.findViewById(R.id.last_seen_txt);
            favoriteButton = (ImageView) itemView.findViewById(R.id.action_favorite);
            messageButton = (TextView) itemView.findViewById(R.id.action_message);
            packageButton = (TextView) itemView.findViewById(R.id.action_package);
        }
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        TextView bannerText;

        BannerViewHolder(View itemView) {
            super(itemView);

            bannerText = (TextView) itemView.findViewById(R.id.banner_txt);
        }
    }
}

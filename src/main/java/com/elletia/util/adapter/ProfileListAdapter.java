/*
 * Binds a list of worker maps to profile rows showing name, party name, profile thumbnail and
 * party flag, loading images with Universal Image Loader and fading each URI in only the first
 * time it loads in the process. Each row view carries its ViewHolder as the plain tag and the
 * profile id under a keyed tag. The shared profile click listener reads that id, sends an
 * analytics event and starts the profile screen, finishing the current activity when clearTop was
 * passed. Tapping a flag shows the party name in a toast.
 */
package com.elletia.util.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ProfileListAdapter extends BaseAdapter {
    /**
     * Static, so every construction replaces it with the inflater of the newest context.
     */
    private static LayoutInflater inflater = null;
    private int mLayout;

    private Context mContext;
    private List<HashMap<String, Object>> workerList;

    /**
     * One Intent is reused for all clicks; each click overwrites its profile id extra before
     * starting it.
     */
    private Intent profileDetailIntent;
    private boolean mClearTop;
    private ImageLoadingListener mAnimateFirstListener;
    /**
     * The two option sets differ only in the placeholder shown while loading.
     */
    private DisplayImageOptions profilePicDisplayOptions, partyFlagDisplayOptions;

    /**
     * The context must be an AppCompatActivity whose application is ElleTia, as the click listener
     * casts both.
     */
    public ProfileListAdapter(Context ctx, int layout, ArrayList<HashMap<String, Object>> objects,
            boolean clearTop) {
        mContext = ctx;
        mLayout = layout;
        // The list is kept as given, so later changes the caller makes to it are what getView
        // reads.
        workerList = objects;
        mClearTop = clearTop;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        profileDetailIntent = new Intent(mContext, ViewProfileActivity.class);

        // Image loader initialization
        mAnimateFirstListener = new ProfileListAnimateFirstDisplayListener();
        profilePicDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.male_placeholder)
                .cacheInMemory(true).cacheOnDisk(true).build();

        partyFlagDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_flag_dark)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * Swaps the backing list without notifying observers; the caller must do that for the list to
     * redraw.
     */
    public void setWorkerList(ArrayList<HashMap<String, Object>> objects) {
        workerList = objects;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Inflate and hook the view holder if it does not exist
        if (v == null) {
            v = inflater.inflate(mLayout, null);
            v.setTag(new ViewHolder(v));
        }

        ViewHolder vh = (ViewHolder) v.getTag();

        // Worker data for this row
        HashMap<String, Object> worker = workerList.get(position);

        // Handle click
        // Store the necessary data in the view tag for the click listener to grab
        String profileId = (String) worker.get("workerProfileId");
        // This keyed tag lives beside the ViewHolder tag, so both survive view recycling without
        // clashing.
        v.setTag(R.string.tag_profile_id, profileId);
        v.setOnClickListener(profileClickListener);
        // Updating the view text elements
        vh.profileNameV.setText((String) worker.get("workerProfileName"));

        String partyName = (String)worker.get("workerPartyName");
        vh.designationV.setText(partyName);

        // Loading profile pic
        if (!TextUtils.isEmpty((String) worker.get("workerProfileThumb"))) {
            ImageLoader.getInstance().displayImage(
                    (String) worker.get("workerProfileThumb"),
                    vh.profileThumbV, profilePicDisplayOptions,
                    mAnimateFirstListener);
        } else {
            // A null or empty thumbnail URL falls back to the placeholder set directly, with no
            // loader call.
            vh.profileThumbV.setImageResource(R.drawable.male_placeholder);
            vh.profileThumbV.setBackgroundResource(R.drawable.transparent);
        }

        // Loading party flag
        if (!TextUtils.isEmpty((String) worker.get("workerPartyThumb"))) {
            ImageLoader.getInstance().displayImage(
                    (String) worker.get("workerPartyThumb"), vh.partyThumbV,
                    partyFlagDisplayOptions, mAnimateFirstListener);


        }
        else {
            vh.partyThumbV.setImageResource(R.drawable.ic_flag_dark);
            vh.partyThumbV.setBackgroundResource(R.drawable.transparent);
        }

        // The party name is stored as the flag's tag for the toast; with an empty name the
        // listener is removed so a recycled row cannot show a previous row's party.
        if (!TextUtils.isEmpty(partyName)) {
            vh.partyThumbV.setTag(partyName);
            vh.partyThumbV.setOnClickListener(partyThumbClickListener);
        } else {
            vh.partyThumbV.setOnClickListener(null);
        }

        return v;
    }

    @Override
    public int getCount() {
        return workerList.size();
    }

    @Override
    public Object getItem(int position) {
        return workerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the list changes.
        return position;
    }

    /**
     * A static class to hold all the display elements of the profile list rows
     */
    private static class ViewHolder {
        TextView profileNameV;
        ImageView profileThumbV;
        ImageView partyThumbV;
        TextView designationV;
        TextView wardV;

        ViewHolder(View v) {
            profileNameV = (TextView) v.findViewById(R.id.profile_name);
            profileThumbV = (ImageView) v.findViewById(R.id.profile_thumb);
            partyThumbV = (ImageView) v.findViewById(R.id.party_thumb);
            designationV = (TextView) v.findViewById(R.id.designation);
        }
    }

    // Avatar load listener
    public static class ProfileListAnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and shared by every listener instance, so a URI fades in only on its first
         * successful load in the process; synchronizedList locks each single call.
         */
        public static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap means the load produced nothing, so there is nothing to animate.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fades the image in over 200 ms, then records the URI so later loads show it
                    // at once.
                    FadeInBitmapDisplayer.animate(imageView, 200);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Field initializer capturing mContext; one instance serves every row.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        // The analytics label is the profile label string formatted with the id read from the
        // clicked row's keyed tag.
        @Override
        public void onClick(View v) {
            // Record analytics event
            Utils.gaSendEvent(((ElleTia) ((AppCompatActivity) mContext).getApplication())
                            .getDefaultTracker(),
                    mContext.getString(R.string.ga_event_category_profile),
                    mContext.getString(R.string.ga_event_action_view),
                    mContext.getString(R.string.ga_event_label_profile,
                            (String) v.getTag(R.string.tag_profile_id)),
                    null);
            profileDetailIntent.putExtra("com.elletia.extra.profileId",
                    (String) v.getTag(R.string.tag_profile_id));
            mContext.startActivity(profileDetailIntent);
            // Finishing after startActivity lets the profile screen take this activity's place in
            // the back stack.
            if (mClearTop)
                ((AppCompatActivity) mContext).finish();
        }
    };

    private View.OnClickListener partyThumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A flag view whose tag was never set shows no toast.
            if (v.getTag() != null) {
                Toast.makeText(mContext, (String) v.getTag(), Toast.LENGTH_LONG).show();
            }
        }
    };
}

/*
 * Shows the host activity's image thumbnails in a grid, with a status line when there are none,
 * and opens a full-screen viewer when one is tapped. The host is read once, in onActivityCreated.
 * NewIssueActivity or ResolutionProofActivity supplies the thumbnail list, and for
 * ResolutionProofActivity the host's intent also picks the empty text and the view-only flag.
 * onCreate resets that flag, and it later decides in onCreateContextMenu whether a long press gets
 * the media menu. The host calls adapterRefresh after changing the list, and onResume redraws the
 * grid and updates the status in much the same way.
 */
package com.elletia.fragment.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.elletia.R;
import com.elletia.activity.issue.NewIssueActivity;
import com.elletia.activity.issue.ResolutionProofActivity;
import com.elletia.activity.util.ImageDetailActivity;
import com.elletia.util.adapter.ImageAdapter;

import java.util.List;

public class MediaGridFragment extends Fragment {

    private ImageAdapter imageAdapter;
    private AppCompatActivity parentActivity;
    /**
     * The reference obtained once from the host and handed to the adapter, the click handler and
     * the empty checks. It is never fetched again, so a change shows up only if it is made to this
     * same list object.
     */
    private List<String> thumbsList;
    private TextView gridStatus;
    private String gridEmptyText;
    private View gridLayout;
    /**
     * True only for a ResolutionProofActivity host opened in a page mode other than edit, and it
     * keeps the long-press menu from being inflated.
     */
    private boolean isViewProofMode;

    public MediaGridFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for its menu inflater in onCreateContextMenu. The cast throws ClassCastException if
        // the host is not an AppCompatActivity.
        parentActivity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts as edit mode on every creation, and only onActivityCreated can switch it to view
        // mode.
        isViewProofMode = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false so that the fragment manager, not this call, adds the
        // view to the container.
        gridLayout = inflater.inflate(R.layout.grid_view_fragment, container, false);
        // Long-press menus are registered on the grid itself, which unregisterContextMenu
        // unregisters again.
        registerForContextMenu(gridLayout.findViewById(R.id.gridview));
        return gridLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        thumbsList = null;
        // Both views are looked up through the host activity, so they must already be in the
        // activity's view hierarchy when this runs.
        GridView gridview = (GridView) getActivity().findViewById(R.id.gridview);
        gridStatus = (TextView) getActivity().findViewById(R.id.list_status);

        // Only these two hosts supply a list. For any other host, thumbsList and gridEmptyText
        // stay null.
        if(getActivity() instanceof NewIssueActivity) {
            thumbsList = ((NewIssueActivity)getActivity()).getThumbList();
            gridEmptyText = getString(R.string.add_issue_proof);
        }
        else if(getActivity() instanceof ResolutionProofActivity) {
            thumbsList = ((ResolutionProofActivity)getActivity()).getThumbList();

            // The intent's page-mode and content-type extras pick one of four empty texts: edit or
            // view, crossed with proof or any other content type, which gets the progress text.
            Intent hostIntent = ((ResolutionProofActivity) getActivity()).getBundleForEmptyText();

            // For edit mode
            if(hostIntent.getStringExtra("com.elletia.pagemode").equals("com.elletia.pagemode.edit")) {
                if(hostIntent.getStringExtra("com.elletia.contentType").equals("proof")) {
                    gridEmptyText = getString(R.string.edit_proof_empty);
                }
                else {
                    gridEmptyText = getString(R.string.edit_progress_empty);
                }
            }
            else {
                // Any page mode other than edit counts as view mode.
                isViewProofMode = true;
                if(hostIntent.getStringExtra("com.elletia.contentType").equals("proof")) {
                    gridEmptyText = getString(R.string.view_proof_empty);
                }
                else {
                    gridEmptyText = getString(R.string.view_progress_empty);
                }
            }
        }
        imageAdapter = new ImageAdapter(getActivity(), thumbsList);
        gridview.setAdapter(imageAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                // Copies the current list in order so that position indexes it. For example, with
                // three thumbnails, tapping the second sends all three URLs and extra_image 1.
                String[] imageUrls = new String[thumbsList.size()];
                thumbsList.toArray(imageUrls);

                Intent i = new Intent(getActivity(), ImageDetailActivity.class);
                i.putExtra("com.elletia.extra.image_urls", imageUrls);
                i.putExtra("extra_image", position);
                MediaGridFragment.this.startActivity(i);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Menu options to replace/remove image are added only when the edit page is active
        if(!isViewProofMode) {
            // The menu comes from the activity attached in onAttach.
            parentActivity.getMenuInflater().inflate(R.menu.context_menu_media_grid, menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the data for the images in the grid view
        imageAdapter.notifyDataSetChanged();

        // Check the list for status text
        if(thumbsList.isEmpty()) {
            gridStatus.setText(gridEmptyText);

            // For other hosts only the text changes here, and the status keeps whatever visibility
            // it had, unlike adapterRefresh, which also makes it visible.
            if(getActivity() instanceof NewIssueActivity) {
                gridStatus.setVisibility(View.VISIBLE);
            }
        }
        else {
            gridStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Packs the title under the key com.elletia.title for use as the fragment's arguments.
     */
    public static Bundle createBundle(String fragmentTitle) {
        Bundle args = new Bundle();
        args.putString("com.elletia.title", fragmentTitle);

        return args;
    }

    /**
     *  Display the latest list containing file entries for the grid.
     */
    public void adapterRefresh() {
        // imageAdapter is null until onActivityCreated, so an earlier call does nothing.
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();

            // Check the list for status text
            if(thumbsList.isEmpty()) {
                gridStatus.setText(gridEmptyText);
                gridStatus.setVisibility(View.VISIBLE);
            }
            else {
                gridStatus.setVisibility(View.GONE);
            }
        }
    }

    public void unregisterContextMenu() {
        // gridLayout is null before onCreateView, so a call made before then does nothing.
        if(gridLayout != null) {
            unregisterForContextMenu(gridLayout.findViewById(R.id.gridview));
        }
    }
}

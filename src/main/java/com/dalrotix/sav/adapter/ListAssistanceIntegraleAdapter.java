/*
 * Feeds an ExpandableListView with a three-level tree of EligibilitePrequalification items. The
 * given list supplies the groups, and each item's getPrequalifsChilds supplies the children. A
 * child with no competence builds its own children by hand into its layoutChilds container when it
 * is tapped. All levels share one row layout, told apart by background colour and by a left margin
 * of 0, 20 or 60 dp. Pictures come from one shared ImageLoader that calls back this adapter, which
 * asks the host for refreshList so rows are bound again with the loaded bitmap.
 */
package com.dalrotix.sav.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotix.sav.R;
import com.dalrotix.sav.bean.EligibilitePrequalification;
import com.dalrotix.sav.bean.ImageLoader;
import com.dalrotix.sav.bean.LoadImageState;
import com.dalrotix.sav.task.DownloadImageTaskListener;

import java.util.List;

public class ListAssistanceIntegraleAdapter extends BaseExpandableListAdapter implements DownloadImageTaskListener {
    private Context context;
    /**
     * One loader serves every row at every level, and each call passes this adapter as the
     * download callback.
     */
    private ImageLoader imageLoader;
    private AssistanceIntegraleInterface listener;
    /**
     * Top-level items, read on every bind; the reference to the caller's list is kept as given.
     */
    private List<EligibilitePrequalification> prequalifs;

    /**
     * Every call site here checks the listener for null first, so with a null listener taps on
     * leaves and finished downloads do nothing.
     */
    public interface AssistanceIntegraleInterface {
        /**
         * Asked after each finished picture download so that rows are bound again and pick up the
         * loaded bitmap.
         */
        abstract void refreshList();
        /**
         * Given the competence string of a tapped item that has a non-empty competence and a null
         * video URL.
         */
        abstract void onClickAssistance(String code);
        /**
         * Given the whole tapped item when it has a non-empty competence and a non-null video URL;
         * this case wins over onClickAssistance.
         */
        abstract void onVideoCapableAssistance(EligibilitePrequalification prequalif);
    }

    public ListAssistanceIntegraleAdapter(Context context, AssistanceIntegraleInterface listener,
                                          List<EligibilitePrequalification> prequalifs) {
        this.context = context;
        imageLoader = new ImageLoader();
        this.listener = listener;
        this.prequalifs = prequalifs;
    }

    /**
     * Scales dp by the screen density, and callers truncate the result with an int cast, so at
     * density 1.5 the 20 dp child indent is 30 px and the 60 dp third-level indent is 90 px.
     */
    private float pxFromDp(final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDownloadImageFinish() {
        // Runs for each finished download without checking which row asked for it, so the host
        // refreshes the whole list.
        if (listener != null) listener.refreshList();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Two-level lookup: the group index into the list, then the child index into that group's
        // children; out-of-range positions throw from List.get.
        return prequalifs.get(groupPosition).getPrequalifsChilds().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the index within its group, so the same index in two groups gives the
        // same id.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        // Reuses the recycled row when one is given, else inflates the shared row layout without a
        // parent.
        final View v = convertView == null ? LayoutInflater.from(context).inflate(R.layout.item_assistance_integrale, null) : convertView;
        final ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
        final TextView label = (TextView) v.findViewById(R.id.label);
        LinearLayout layoutParent = (LinearLayout) v.findViewById(R.id.layoutParent);
        LinearLayout layoutMargLeft = (LinearLayout) v.findViewById(R.id.layoutMargLeft);
        LinearLayout topItemSepLayout = (LinearLayout) v.findViewById(R.id.topItemSepLayout);
        ImageView imageViewPictoMain = (ImageView) v.findViewById(R.id.imagePictoMain);
        final ImageView imageChevron = (ImageView) v.findViewById(R.id.imageChevron);
        final LinearLayout layoutChilds = (LinearLayout) v.findViewById(R.id.layoutChilds);
        final EligibilitePrequalification prequalification = (EligibilitePrequalification) getChild(groupPosition, childPosition);
        // A recycled row drops the third level that it showed for another item. The same item's
        // open third level is built again below, so pictures downloaded since then are shown.
        final boolean thirdLevelOpen = layoutChilds.getChildCount() > 0 && layoutChilds.getTag() == prequalification;
        layoutChilds.removeAllViews();
        // The tag records which item this container was built for, and the next bind compares it
        // to decide thirdLevelOpen.
        layoutChilds.setTag(prequalification);
        label.setText(prequalification.getLabel());
        // The picture name is the picto value plus a size suffix, so "abc" asks for
        // "abc_66x60.png"; a null or empty picto clears the image instead.
        if (prequalification.getUrlPicto() != null && prequalification.getUrlPicto().length() > 0) {
            // A pending state leaves the ImageView untouched, so a recycled view keeps its previous
            // picture until the download finishes and onDownloadImageFinish asks for a refresh. A
            // failed state or a null image clears it.
            final LoadImageState img = imageLoader.loadImgWithName(prequalification.getUrlPicto() + "_66x60.png", this);
            if (img != null && img.getState() != LoadImageState.DOWNLOAD_PENDING) {
                if (img.getState() == LoadImageState.DOWNLOAD_FAIL || img.getImage() == null) {
                    imageView.setImageDrawable(null);
                } else {
                    imageView.setImageBitmap(img.getImage());
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            imageView.setImageDrawable(null);
        }

        // Background and indent are set on every bind, so a recycled row's look depends only on
        // the current item.
        layoutParent.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layoutMargLeft.getLayoutParams();
        // A 20 dp indent marks the second level; groups use 0 dp and third-level rows 60 dp.
        param.setMargins((int) pxFromDp(20), 0, 0, 0);
        layoutMargLeft.setLayoutParams(param);

        // The first child sits right under its group row, so its top separator is hidden while the
        // space is kept.
        if (childPosition == 0) {
            topItemSepLayout.setVisibility(View.INVISIBLE);
        } else {
            topItemSepLayout.setVisibility(View.VISIBLE);
        }
        // An item with a non-empty competence is a leaf that reports taps; any other item shows a
        // chevron and opens its own children inline.
        if (prequalification.getCompetence() != null && !prequalification.getCompetence().isEmpty()) {
            layoutParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prequalification.getUrlVideo() != null) {
                        if (listener != null) listener.onVideoCapableAssistance(prequalification);
                    } else {
                        if (listener != null) listener.onClickAssistance(prequalification.getCompetence());
                    }
                }
            });
            imageViewPictoMain.setVisibility(View.VISIBLE);
            // Leaf rows keep the container hidden so no third level can show under them.
            layoutChilds.setVisibility(View.GONE);
            imageChevron.setVisibility(View.INVISIBLE);
        } else {
            imageViewPictoMain.setVisibility(View.INVISIBLE);
            imageChevron.setVisibility(View.VISIBLE);
            imageChevron.setImageResource(R.drawable.chevron_down_grey);
            // The toggle uses the container's child count as its state: zero means closed, so it
            // builds one row per child, and a non-zero count means open, so it removes them.
            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layoutChilds.getChildCount() == 0) {
                        layoutChilds.setVisibility(View.VISIBLE);
                        imageChevron.setImageResource(R.drawable.chevron_up_grey);
                        // Third-level rows are inflated fresh on each opening and are never
                        // recycled.
                        for (int i = 0; i < prequalification.getPrequalifsChilds().size(); i++) {
                            final View view = LayoutInflater.from(context).inflate(R.layout.item_assistance_integrale, null);
                            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                            TextView label = (TextView) view.findViewById(R.id.label);
                            ImageView imageViewPictoMain = (ImageView) view.findViewById(R.id.imagePictoMain);
                            ImageView imageChevron = (ImageView) view.findViewById(R.id.imageChevron);
                            LinearLayout layoutMargLeft = (LinearLayout) view.findViewById(R.id.layoutMargLeft);
                            LinearLayout layoutParent = (LinearLayout) view.findViewById(R.id.layoutParent);
                            LinearLayout topItemSepLayout = (LinearLayout) view.findViewById(R.id.topItemSepLayout);
                            final EligibilitePrequalification prequalif = prequalification.getPrequalifsChilds().get(i);
                            label.setText(prequalif.getLabel());
                            layoutParent.setBackgroundResource(android.R.color.white);
                            imageChevron.setVisibility(View.INVISIBLE);
                            if (prequalif.getUrlPicto() != null && prequalif.getUrlPicto().length() > 0) {
                                // The outer adapter is named here because inside the click
                                // listener this is the anonymous listener.
                                final LoadImageState img = imageLoader.loadImgWithName(prequalif.getUrlPicto() + "_66x60.png", ListAssistanceIntegraleAdapter.this);
                                if (img != null && img.getState() != LoadImageState.DOWNLOAD_PENDING) {
                                    if (img.getState() == LoadImageState.DOWNLOAD_FAIL || img.getImage() == null) {
                                        imageView.setImageDrawable(null);
                                    } else {
                                        imageView.setImageBitmap(img.getImage());
                                        imageView.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                            	imageView.setImageDrawable(null);
                            }

                            // Each third-level row keeps its separator, since it always sits below
                            // the second-level row or a sibling.
                            topItemSepLayout.setVisibility(View.VISIBLE);

                            if (prequalif.getCompetence() != null && !prequalif.getCompetence().isEmpty()) {
                                imageViewPictoMain.setVisibility(View.VISIBLE);
                                layoutParent.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (prequalif.getUrlVideo() != null) {
                                            if (listener != null) listener.onVideoCapableAssistance(prequalif);
                                        } else {
                                            if (listener != null) listener.onClickAssistance(prequalif.getCompetence());
                                        }
                                    }
                                });
                            } else {
                                imageViewPictoMain.setVisibility(View.INVISIBLE);
                                // A third-level item without a competence gets no click action, so
                                // the tree goes no deeper than three levels.
                                layoutParent.setOnClickListener(null);
                            }

                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutMargLeft.getLayoutParams();
                            params.setMargins((int) pxFromDp(60), 0, 0, 0);
                            layoutMargLeft.setLayoutParams(params);

                            layoutChilds.addView(view);
                        }
                    } else {
                        // Closing empties the container and resets the chevron, so the next tap
                        // sees zero children and opens again.
                        layoutChilds.removeAllViews();
                        imageChevron.setImageResource(R.drawable.chevron_down_grey);
                    }
                }
            };
            layoutParent.setOnClickListener(toggle);
            // Replays the tap for the same item after a refresh, so a download callback does not
            // fold an open third level shut.
            if (thirdLevelOpen) {
                toggle.onClick(layoutParent);
            }
        }
        return v;
    }

	@Override
	public int getChildrenCount(int groupPosition) {
		// Counts second-level children only; third-level items are unknown to the list view.
		return prequalifs.get(groupPosition).getPrequalifsChilds().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return prequalifs.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return prequalifs.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is the group index itself.
		return groupPosition;
	}

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        // Same inflate-or-reuse rule as for child rows.
        final View v = convertView == null ? LayoutInflater.from(context).inflate(R.layout.item_assistance_integrale,
                null) : convertView;
        final ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
        final TextView label = (TextView) v.findViewById(R.id.label);
        final LinearLayout layoutParent = (LinearLayout) v.findViewById(R.id.layoutParent);
        ImageView imageViewPictoMain = (ImageView) v.findViewById(R.id.imagePictoMain);
        final ImageView imageChevron = (ImageView) v.findViewById(R.id.imageChevron);
        LinearLayout layoutMargLeft = (LinearLayout) v.findViewById(R.id.layoutMargLeft);

        final EligibilitePrequalification prequalification = (EligibilitePrequalification) getGroup(groupPosition);
        label.setText(prequalification.getLabel());
        if (prequalification.getUrlPicto() != null && prequalification.getUrlPicto().length() > 0) {
            final LoadImageState img = imageLoader.loadImgWithName(prequalification.getUrlPicto() + "_66x60.png", this);
            if (img != null && img.getState() != LoadImageState.DOWNLOAD_PENDING) {
                if (img.getState() == LoadImageState.DOWNLOAD_FAIL || img.getImage() == null) {
                    imageView.setImageDrawable(null);
                } else {
                    imageView.setImageBitmap(img.getImage());
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            imageView.setImageDrawable(null);
        }

        // Grey sets groups apart from the white rows of the lower levels.
        layoutParent.setBackgroundColor(context.getResources().getColor(R.color.gris_category));

        if (prequalification.getCompetence() != null && !prequalification.getCompetence().isEmpty()) {
            layoutParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prequalification.getUrlVideo() != null) {
                        if (listener != null) listener.onVideoCapableAssistance(prequalification);
                    } else {
                        if (listener != null) listener.onClickAssistance(prequalification.getCompetence());
                    }
                }
            });
            imageViewPictoMain.setVisibility(View.VISIBLE);
            imageChevron.setVisibility(View.INVISIBLE);
        } else {
            imageViewPictoMain.setVisibility(View.INVISIBLE);
            imageChevron.setVisibility(View.VISIBLE);
            imageChevron.setImageResource(R.drawable.chevron_down_grey);
            // Uses the isExpanded value captured at bind time and needs parent to be the
            // ExpandableListView itself, as the cast below requires.
            layoutParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExpandableListView elv = (ExpandableListView) parent;
                    if (isExpanded) {
                        elv.collapseGroup(groupPosition);
                    } else {
                        elv.expandGroup(groupPosition);
                    }
                }
            });
        }

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layoutMargLeft.getLayoutParams();
        // Groups get no indent, and the margin is set on every bind so a recycled row never keeps
        // another value.
        param.setMargins((int) pxFromDp(0), 0, 0, 0);

        layoutMargLeft.setLayoutParams(param);
        // The chevron follows the expansion state for every group, leaves included, where it was
        // made invisible above.
        if (isExpanded) {
            imageChevron.setImageResource(R.drawable.chevron_up_grey);
        } else {
            imageChevron.setImageResource(R.drawable.chevron_down_grey);
        }
        return v;
    }

	@Override
	public boolean hasStableIds() {
		// The ids given are the positions from getGroupId and getChildId.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row counts as selectable, leaf or not; the click listeners set on each row
		// carry out the taps.
		return true;
	}
}

/*
 * Shows sponsor items as grid cells with a title, a category and an icon loaded from its URL, and
 * opens an item's redirect link with ACTION_VIEW when its cell is tapped. The list arrives through
 * setList, which swaps the reference and refreshes all cells. Until then the item count is zero.
 * Binding and click handling both read the same mListItems field, so a click uses the list that is
 * current at tap time.
 */
package common.moreapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrania.call.callrecorder.R;

import common.moreapp.caching.UrlImageViewCallback;
import common.moreapp.caching.UrlImageViewHelper;
import common.moreapp.model.SponsorAdItem;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.RecyclerViewHolders> {
    private ArrayList<SponsorAdItem> mListItems;
    private String mIconUrl;
    private Context mContext;

    /**
     * The context is kept so that cell clicks can start activities.
     */
    public RecyclerViewAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list need
     * another notify call before they show.
     */
    public void setList(ArrayList<SponsorAdItem> list) {
        mListItems = list;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the layout root's XML layout parameters are not
        // applied to the cell.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_layout, null);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolders holder, int position) {
        SponsorAdItem item = getItem(position);
        if (holder != null && item != null) {
            holder.title.setText(item.getTitle());
            holder.category.setText(item.getCategory());
            mIconUrl = item.getIconurl();
            // The default image shows until the icon loads. The callback animates only images
            // fetched fresh, so icons served from cache appear at once.
            UrlImageViewHelper.setUrlDrawable(holder.image, item.getIconurl(), R.drawable.default_image_app, new UrlImageViewCallback() {
                public void onLoaded(final ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                    if (!loadedFromCache) {
                        // Grows the icon from zero to full size about its centre over 300 ms,
                        // slightly overshooting before settling.
                        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, .5f,
                                ScaleAnimation.RELATIVE_TO_SELF, .5f);
                        scale.setDuration(300);
                        scale.setInterpolator(new OvershootInterpolator());
                        imageView.startAnimation(scale);
                    }
                }
            });
        }
    }

    public SponsorAdItem getItem(int position) {
        // Returns null while no list is set; a position outside the list throws from
        // ArrayList.get.
        return mListItems != null ? mListItems.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.mListItems != null ? this.mListItems.size() : 0;
    }

    public class RecyclerViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title, category;
        ImageView image;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            title = (TextView) itemView.findViewById(R.id.grid_item_title);
            image = (ImageView) itemView.findViewById(R.id.grid_item_image);
            category = (TextView) itemView.findViewById(R.id.grid_item_cateogry);
        }

        @Override
        public void onClick(View view) {
            // Checking position >= 0 skips taps while the holder has no adapter position (-1),
            // such as during a layout change.
            if (mListItems != null && mListItems.size() > 0 && getPosition() >= 0) {
                SponsorAdItem item = mListItems.get(getPosition());
                Uri uri = Uri.parse(item.getRedirectLink());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Exceptions are caught, for example when no app can handle the URI, so a tap then
                // does nothing beyond a printed stack trace.
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Binds Minimail.Info items to rows of a list layout, filling date, sender nickname, optional
 * title and body text. Each sender icon is loaded off the UI thread by an AsyncTask started in
 * getView. Bitmaps are kept in a synchronized map keyed by thumbnail URL, which the UI thread
 * writes and the background tasks read. The URL is stored as the ImageView's tag, so a recycled
 * row shows only the bitmap for the item it currently holds.
 */
package jp.draviria.android.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.R;
import jp.draviria.android.sdk.data.Minimail;
import jp.draviria.android.sdk.util.ConnectionUtils;

public class MinimailListAdapter extends ArrayAdapter<Minimail.Info> {
    private LayoutInflater inflater;
    private List<Minimail.Info> list;
    /**
     * Grows for the adapter's lifetime; there is no eviction, so every distinct thumbnail URL that
     * loads stays in memory.
     */
    private Map<String, Bitmap> imageCache;
    private int layoutId;
    public MinimailListAdapter(Context context, int textViewResourceId, List<Minimail.Info> _list) {
        // Any id below -1, such as -2, selects the default messagelist layout; -1 and above are
        // passed through as given.
        super(context, textViewResourceId < -1 ? R.layout.messagelist : textViewResourceId, _list);
        list = _list;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Synchronized because containsKey and get run on worker threads while put runs on the UI
        // thread in onPostExecute.
        imageCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
        layoutId = textViewResourceId < -1 ? R.layout.messagelist : textViewResourceId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // 受け取った view が null なら新しくinflaterでViewを生成
            view = inflater.inflate(layoutId, null);
        }
        // Reads from the list given to the constructor, so changes to that list show up on the
        // next bind.
        final Minimail.Info item = list.get(position);
        if (item != null) {
        	final ImageView icon = (ImageView) view.findViewById(R.id.messagelist_icon);
        	icon.setDrawingCacheEnabled(true);
        	final String url = item.getProfile_from().getThumbnail_url();
        	Kiwi.debug(url);
        	// recycled row: drop the previous row's icon; a task sets its icon only while the row still shows its url
        	icon.setImageDrawable(null);
        	icon.setTag(url);
        	// A task starts on every bind, even for URLs already cached; a cache hit just returns
        	// quickly from the worker thread.
        	AsyncTask<Void, Void, Bitmap> iconTask = new AsyncTask<Void, Void, Bitmap>() {
        		@Override
        		protected Bitmap doInBackground(Void... params) {
        			if (imageCache.containsKey(url)) {
        				return imageCache.get(url);
        			} else {
        				// A null result is never cached, so a failed download is retried the next
        				// time the row is bound.
        				return ConnectionUtils.getImage(getContext(), url, null, null);
        			}
        		}

        		@Override
        		protected void onPostExecute(Bitmap result) {
        			if (result != null) {
        				// Skips setting the bitmap when the row has been rebound to another URL
        				// meanwhile, but the result is still cached below.
        				if (url.equals(icon.getTag())) {
        					icon.setImageBitmap(result);
        				}
            			imageCache.put(url, result);
        			}
        		}
        	};
        	iconTask.execute();
            
            TextView date = (TextView) view.findViewById(R.id.messagelist_date);
            date.setText(item.getEntry_date());
            TextView from = (TextView) view.findViewById(R.id.messagelist_from);
            from.setText(item.getProfile_from().getNickname());

            // The title and storage views are optional in the layout; each is touched only if the
            // inflated row contains it.
            View title = view.findViewById(R.id.messagelist_title);
            if (title != null) {
                // 未使用時にタイトルは表示しない
                if (!"未使用".equals(item.getTitle().getContent())) {
                    ((TextView) title).setText(item.getTitle().getContent());
                    title.setVisibility(View.VISIBLE);
                }
                else {
                	title.setVisibility(View.GONE);
                }
            }

            TextView message = (TextView) view.findViewById(R.id.messagelist_message);
            message.setText(item.getBody().getContent());
            
            View storage = view.findViewById(R.id.messagelist_storage);
            if (storage != null) {
            	storage.setVisibility(View.GONE);
            }
            
            // A new listener is set on every bind so it captures the current item; it only logs
            // the minimail id.
            view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Kiwi.debug("read minimail: " + item.getMinimail_id());
				}
			});
        }
        return view;
    }
}

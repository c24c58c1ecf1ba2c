/*
 * Fills list rows for board entries. getView inflates a row or reuses one, writes the date, sender
 * nickname and comment text, and hides the title. It then starts background tasks that fetch the
 * sender's thumbnail and, when the entry has a storage id, a stamp image. Both tasks share
 * imageCache, keyed by thumbnail url or by "STORAGE_" plus the storage id, so a repeated image is
 * not downloaded again. Each image view's tag holds the key it should show, and a finished task
 * sets its bitmap only while the tag still matches.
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

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.R;
import jp.draviria.android.sdk.data.Board;
import jp.draviria.android.sdk.util.ConnectionUtils;

/**
 * Arrayadapter for Boardlist.
 */
public class BoardListAdapter extends ArrayAdapter<Board.Info> {
    /** EntryList. */
    private List<Board.Info> list;
    /** for inflate layout. */
    private LayoutInflater inflater;

    /** cache image. */
    private Map<String, Bitmap> imageCache;

    /** layout id of message. */
    private int layoutId;

    /**
     * Constructor.
     * @param context restore the view
     * @param textViewResourceId id of the layout
     * @param _list list of board
     */
    public BoardListAdapter(Context context, int textViewResourceId, List<Board.Info> _list) {
        // Any id below -1 falls back to R.layout.messagelist. For example, -2 selects that layout,
        // while -1, 0 or a real layout id pass through unchanged.
        super(context, textViewResourceId < -1 ? R.layout.messagelist : textViewResourceId, _list);
        this.list = _list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageCache = new HashMap<String, Bitmap>();
        // Same rule as the superclass call, so rows inflated here use the layout the superclass
        // was given.
        layoutId = textViewResourceId < -1 ? R.layout.messagelist : textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (null == view) {
            // Inflates with no parent, so the row's root layout parameters are not resolved
            // against the list.
            view = inflater.inflate(layoutId, null);
        }

        // Reads from the list given to the constructor, which is the same list that backs the
        // superclass.
        final Board.Info item = list.get(position);
        if (item != null) {
            // Icon
            final ImageView icon = (ImageView) view.findViewById(R.id.messagelist_icon);
            icon.setDrawingCacheEnabled(true);
            final String url = item.getProfile_from().getThumbnail_url();
            Kiwi.debug(url);
            // recycled row: drop the previous row's icon; a task sets its icon only while the row still shows its url
            icon.setImageDrawable(null);
            icon.setTag(url);
            AsyncTask<Void, Void, Bitmap> iconTask = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap b;
                    // The cache lookup runs on the background thread, so a cached bitmap still
                    // reaches the row through onPostExecute.
                    if (imageCache.containsKey(url)) {
                        b = imageCache.get(url);
                    } else {
                        b = ConnectionUtils.getImage(getContext(), url, null, null);
                        // A failed download returns null and is not cached, so a later getView for
                        // the same url tries the download again.
                        if (b != null) {
                            imageCache.put(url, b);
                        }
                    }
                    return b;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // A recycled row may now show another entry; the tag check drops a bitmap that
                    // arrives for a url the row no longer displays.
                    if (result != null && url.equals(icon.getTag())) {
                        icon.setImageBitmap(result);
                    }
                }
            };
            iconTask.execute();

            // created date
            TextView date = (TextView) view.findViewById(R.id.messagelist_date);
            date.setText(item.getEntry_date());

            // sender nickname
            TextView from = (TextView) view.findViewById(R.id.messagelist_from);
            from.setText(item.getProfile_from().getNickname());

            // title is hidden
            final View title = view.findViewById(R.id.messagelist_title);
            if (title != null) {
                title.setVisibility(View.GONE);
            }

            // content
            TextView message = (TextView) view.findViewById(R.id.messagelist_message);
            message.setText(item.getComment().getContent());

            // stamp
            final View storage = view.findViewById(R.id.messagelist_storage);
            if (storage != null && item.getStorage_id() != null) {
                storage.setDrawingCacheEnabled(true);
                // The prefix keeps stamp keys apart from thumbnail url keys in the shared
                // imageCache.
                final String key = "STORAGE_" + item.getStorage_id();
                // a row recycled from one without stamp had it hidden; as the icon, the previous stamp goes
                storage.setVisibility(View.VISIBLE);
                ((ImageView) storage).setImageDrawable(null);
                storage.setTag(key);
                AsyncTask<Void, Void, Bitmap> storageTask = new AsyncTask<Void, Void, Bitmap>() {
                    // The image is chosen by the resource_id and is_thumbnail request parameters
                    // below, so this url is the same for every stamp.
                    private final String url = Kiwi.getDomainWeb(false) + "/storage/detail.php";
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Kiwi.debug(url);
                        Bitmap b;
                        if (imageCache.containsKey(key)) {
                            b = imageCache.get(key);
                        } else {
                            // MINIMAMAIL 画像取得
                            b = ConnectionUtils.getImage(getContext(), url, null, null,
                                new BasicNameValuePair("resource_id", item.getStorage_id()),
                                new BasicNameValuePair("is_thumbnail", "1"));
                            if (b != null) {
                                imageCache.put(key, b);
                            }
                        }
                        return b;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // A null result only logs, which leaves the view empty after the clearing
                        // done above.
                        if (result != null) {
                            if (key.equals(storage.getTag())) {
                                ((ImageView) storage).setImageBitmap(result);
                            }
                        } else {
                            Kiwi.debug("return null.");
                        }
                    }
                };
                storageTask.execute();
            } else if (storage != null) {
                // Rows without a storage id hide the stamp view, so a recycled row does not keep a
                // stamp from an earlier entry.
                storage.setVisibility(View.GONE);
            }

            // The listener only logs the message id; a tap does not open the message.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Kiwi.debug("read minimail: " + item.getMessage_id());
                }
            });
        }

        return view;
    }
}

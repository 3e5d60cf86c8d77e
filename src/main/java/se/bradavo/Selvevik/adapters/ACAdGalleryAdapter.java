package se.bradavo.Selvevik.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.customclasses.ACCustomGallery;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SelvevikCore.imageloader.ImageDownloader;
import se.bradavo.SCMV.R;

/**
 * The outer list has exactly one row, and that row holds a horizontal gallery of the ad's images.
 * Each image cell comes from the inner ImageAdapter, so getCount is fixed at 1.
 */
public class ACAdGalleryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * images is static, so every instance shares it. imageUrls belongs to this adapter, so a
     * gallery left on the back stack keeps showing its own ad's images when another ad is opened.
     */
    public static ArrayList<Bitmap> images;
    private final ImageDownloader imageDownloader = new ImageDownloader();
    public ArrayList<String> imageUrls;
    LayoutInflater layoutInflater;
    ACViewHolder holder;
    private Context context;
    ACAd acAd;
    /**
     * This is static so the chosen image survives row rebuilds and new adapter instances. getView
     * and updateLastSelectedImage restore it.
     */
    public static int lastSelectedImage;
    public static Bitmap bitmapFromImageOperation;
    int screenWidth;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    public ACCustomGallery customGallery;
    public View currentView;

    AdapterView.OnItemClickListener galleryOnItemClickListener;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = layoutInflater.inflate(R.layout.ad_view_gallery, null);
            holder = new ACViewHolder();
            holder.gallery = (ACCustomGallery) rowView.findViewById(R.id.gallery);
            rowView.setTag(holder);
        } else {
            holder = (ACViewHolder) rowView.getTag();
        }

        // A fresh ImageAdapter is attached on every bind. It reads this adapter's imageUrls, not a
        // copy.
        holder.gallery.setAdapter(new ImageAdapter(context));

        // This must run after setAdapter, because attaching an adapter resets the gallery's
        // selection to its first item.
        holder.gallery.setSelection(lastSelectedImage);

        holder.gallery.setOnItemClickListener(galleryOnItemClickListener);

        // remember the selected image so it is restored when the view is rebuilt
        holder.gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                lastSelectedImage = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // The detector is rebuilt on every bind. Every path in onFling returns false, so flings
        // are never consumed here and the gallery keeps its own scrolling.
        gestureDetector = new GestureDetector(new MyGestureDetector());

        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        holder.gallery.setOnTouchListener(gestureListener);

        // This points at the gallery bound most recently.
        customGallery = holder.gallery;

        return rowView;
    }

    /**
     * public method used to display one image on each cell inside the gallery
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;

        }

        /**
         * The count follows the outer adapter's URL list, so the constructor must have stored it
         * before the gallery asks.
         */
        public int getCount() {
            return ACAdGalleryAdapter.this.imageUrls.size();
        }

        // this method should return to image on a particular position,
        // we donot need this method since we have a separate data source
        // which has image.
        public Object getItem(int position) {
            return position;
        }

        // we need to return row-id of image
        public long getItemId(int position) {
            return position;
        }

        // returns the views which is shown as cell
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ACViewHolder holder;
            if (rowView == null) {
                layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = layoutInflater.inflate(R.layout.ad_view_gallery_image, null);
                holder = new ACViewHolder();
                holder.image = (ImageView) rowView.findViewById(R.id.ad_view_gallery_image_view);
                // The URL is stored only when the cell is first inflated. Recycled cells keep the
                // URL of the position they were created for, which is why the download below reads
                // the list by position.
                holder.image_url = ACAdGalleryAdapter.this.imageUrls.get(position);
                rowView.setTag(holder);

            } else {
                holder = (ACViewHolder) rowView.getTag();
            }

            imageDownloader.download(ACAdGalleryAdapter.this.imageUrls.get(position), holder.image, null);

            // Each cell is 285 by 213 dp. At density 2.0 that gives 570 by 426 px.
            holder.image.setLayoutParams(new Gallery.LayoutParams(convertDensityPixel(285), convertDensityPixel(213)));

            return rowView;
        }
    }

    public ACAdGalleryAdapter(Context mainContext, ACAd ad, AdapterView.OnItemClickListener onItemClickListener) {
        galleryOnItemClickListener = onItemClickListener;
        acAd = ad;
        imageUrls = ad.getImages();
        context = mainContext;
        images = new ArrayList<Bitmap>();
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    // converts density independent pixels to pixels
    public int convertDensityPixel(int dip) {
        // The cast truncates toward zero. For example, 213 dp at density 1.5 gives 319.5, which
        // becomes 319 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    /**
     * The holder is assigned in getView, so getView must have run at least once before this is
     * called.
     */
    public void updateLastSelectedImage(int pos) {
        lastSelectedImage = pos;
        holder.gallery.setSelection(lastSelectedImage);
    }

    /*******************************find swipe gesture*****************************/

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                // The gesture counts as off path when the vertical drift between the two events is
                // more than 250 px.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

            } catch (Exception e) {
                // do nothing
            }
            return false;
        }
    }

}

/*
 * Binds Photo rows to news_gallery_cell views for the gallery grid. Each cell shows the photo
 * title and loads the device-sized image with Picasso, hiding the cell's progress bar once the
 * load succeeds. The adapter keeps the caller's list by reference and grows it in place through
 * updateEverything. That method matches photos by photoId rather than by equals.
 */
package com.melnebex.hseq.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnebex.hseq.models.Photo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import no.melnebex.hseq.dns.R;

public class NewsGalleryAdapter extends BaseAdapter {

    private Context context;
    private List<Photo> photos;
    private LayoutInflater layoutInflater;
    private Bitmap[] originalBitmaps;
    private LinearLayout[] sharePanels;

    public NewsGalleryAdapter(Context context, List<Photo> photos){
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.photos = photos;

        originalBitmaps = new Bitmap[photos.size()];
        sharePanels = new LinearLayout[photos.size()];
    }

    /**
     * For each photo in the fresh list, scans the held list for the same photoId; if none is
     * found, inserts the photo at the index it has in the fresh list. Example: held [p2, p3],
     * fresh [p1, p2, p3] gives p1 inserted at 0 and a return value of true. Nothing is removed,
     * and the inner scan makes the cost grow with the product of both list sizes.
     */
    public boolean updateEverything(List<Photo> photosFromSql) {
        boolean hasChanged = false;

        for (int i = 0; i < photosFromSql.size(); i++) {
            Photo photo = photosFromSql.get(i);
            boolean containsPhoto = false;
            for (Photo photoAux : photos) {
                if(photo.photoId.equals(photoAux.photoId)){
                    containsPhoto = true;
                }
            }
            if(!containsPhoto) {
                photos.add(i, photo);
                hasChanged = true;
            }
        }
        return hasChanged;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int i) {
        return photos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return photos.get(i).getId();
    }

    class ViewHolder {
        ProgressBar progressBar;
        ImageView imageView;
        TextView title;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        // Cells are reused through the ViewHolder kept in the view's tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.news_gallery_cell, null);
            holder = new ViewHolder();

            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final Photo photo = photos.get(i);

        final ProgressBar finalProgressbar = holder.progressBar;

        // Clearing the old drawable first keeps a recycled cell from showing its previous photo
        // while the new one loads.
        holder.imageView.setImageDrawable(null);
        Picasso.with(context)
                .load(photo.deviceUrl)
                .into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Nothing in this adapter makes the progress bar visible again. After one
                        // successful load, a recycled cell stays without a spinner for later
                        // photos, and on error the spinner keeps turning.
                        finalProgressbar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {

                    }
                });

        holder.title.setText(photo.title);

        return convertView;
    }
}

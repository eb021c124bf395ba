/*
 * Shows the photos of one photogallery in a grid; the gallery id and a title come from the intent
 * extras. The grid is first filled from the local Photo table. NetworkService then downloads the
 * gallery, and on success the table is reread and any new photos are merged in. Tapping a photo
 * opens ImageFullScreenActivity with its original URL and title. With no stored photos a "photos
 * unavailable" placeholder is shown; download errors are ignored, leaving whatever the table
 * already held.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Photo;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.dns.R;

public class NewsGalleryActivity extends BaseHSEQActivity {

    private GridView gridView;
    private List<Photo> photos;
    private NewsGalleryAdapter adapter;
    private LinearLayout placeholderLayout;

    private String photogalleryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_gallery);

        String newsTitle = getIntent().getExtras().getString("news_title");
        photogalleryId = getIntent().getExtras().getString("photogallery_id");

        gridView = (GridView) findViewById(R.id.gridView);

        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // place-holder view
        placeholderLayout = (LinearLayout) findViewById(R.id.empty_placeholder_layout);
        final TextView title1 = (TextView) placeholderLayout.findViewById(R.id.label1);
        title1.setText(R.string.news_photos_unavailable);

        // Filling from the table before the download lets stored photos appear at once. If the
        // table is empty the adapter stays null, but the grid then has no items, so the click
        // listener below cannot reach a null adapter.
        refreshListView();

        gridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent(NewsGalleryActivity. this, ImageFullScreenActivity.class);
                        intent.putExtra("url", ((Photo) adapter.getItem(i)).originalUrl);
                        intent.putExtra("title", ((Photo) adapter.getItem(i)).title);
                        startActivity(intent);
                    }
                }
        );

        // set title
        ((TextView) findViewById(R.id.navbarTitle)).setText(newsTitle);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The gallery id passed back to onSuccess is not used; refreshListView queries by the
        // field set from the intent.
        NetworkService.getInstance().downloadPhotogallery(new NetworkService.OnPhotogalleryDownloadedListener() {
            @Override
            public void onSuccess(String photogalleryId) {
                refreshListView();
            }

            @Override
            public void onError(String error) {

            }
        }, this, photogalleryId);
    }

    /**
     * Populate grid with photos from SQLite
     */
    private void refreshListView() {
        // Only this gallery's photos are fetched, newest creation date first.
        photos = new Select().from(Photo.class).orderBy("creationDate DESC").where("photogalleryId = ?", photogalleryId).execute();

        if(photos.size() > 0) {
            placeholderLayout.setVisibility(View.GONE);

            // An existing adapter is never replaced here. New photos are inserted and the grid is
            // refreshed only when updateEverything reports a change, so photos removed from the
            // table stay shown.
            if (adapter == null) {
                adapter = new NewsGalleryAdapter(this, photos);
                gridView.setAdapter(adapter);
            } else if(adapter.updateEverything(photos))
                adapter.notifyDataSetChanged();
        }
        else {
            // The adapter and the grid's contents are left untouched when the table turns up
            // empty.
            placeholderLayout.setVisibility(View.VISIBLE);
        }
    }
}

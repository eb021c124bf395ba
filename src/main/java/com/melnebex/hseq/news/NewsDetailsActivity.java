/*
 * Displays one news event, looked up in the local Event table by the "eventId" extra, and marks it
 * as read. It renders the localized title, date and content. Tapping the image opens
 * ImageFullScreenActivity with the original photo, and the gallery button opens
 * NewsGalleryActivity for the event's photogallery. While sent is 0, each opening reports the read
 * through NetworkService and sets sent to 1 once that call succeeds.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Event;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class NewsDetailsActivity extends BaseHSEQActivity {

    private Event event;
    private FixedRatioImageView imageView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_details);

        // Any exception from reading the extra or running the query is swallowed and leaves event
        // null; the check below then turns that into a toast and finish.
        try {
            String eventId = getIntent().getExtras().getString("eventId");
            // executeSingle yields the first matching row, or null when no row has this eventId.
            event = new Select().from(Event.class).where("eventId = ?", eventId).executeSingle();
        } catch (Exception e){
            e.printStackTrace();
        }

        if(event==null) {
            Toast.makeText(this, getString(R.string.news_not_available), Toast.LENGTH_LONG).show();
            finish();
            // finish() does not end onCreate, so this return is what stops the code below from
            // dereferencing a null event.
            return;
        }

        // marking news as read
        event.read = 1;
        // The read flag is saved right away, so the news list sees it when it rereads the table on
        // resume.
        event.save();

        findViewById(R.id.scrollView).setOverScrollMode(View.OVER_SCROLL_NEVER);

        ((TextView)findViewById(R.id.title)).setText(event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
        ((TextView)findViewById(R.id.day)).setText(new SimpleDateFormat("dd").format(event.startDate));
        ((TextView)findViewById(R.id.month)).setText(new SimpleDateFormat("MMMM").format(event.startDate).substring(0, 3));
        ((TextView)findViewById(R.id.content)).setText(event.getContent(sph.getValue(SharedPreferencesHelper.LANGUAGE)));

        progressBar = (ProgressBar) findViewById(R.id.progress);

        imageView = (FixedRatioImageView) findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When there is no original photo the tap does nothing.
                if(event.photoOriginal != null) {
                    Intent intent = new Intent(NewsDetailsActivity.this, ImageFullScreenActivity.class);
                    intent.putExtra("url", event.photoOriginal);
                    intent.putExtra("title", event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
                    startActivity(intent);
                }
            }
        });

        // loading image
        if(event.photoDevice != null) {
            // The progress bar is hidden whether the load succeeds or fails. When there is no
            // device photo, no load starts and the else branch hides it instead.
            Picasso.with(this)
                    .load(event.photoDevice)
                    .placeholder(getResources().getDrawable(R.drawable.photo_placeholder))
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        }
        else
            progressBar.setVisibility(View.GONE);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.buttonGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewsDetailsActivity.this, NewsGalleryActivity.class);
                // NewsGalleryActivity reads these two extras back under the same keys.
                intent.putExtra("news_title", event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
                intent.putExtra("photogallery_id", event.photogalleryId);
                startActivity(intent);
            }
        });


        // A failed report leaves sent at 0, so the next time this event is opened the report is
        // sent again.
        if(event.sent==0) {
            NetworkService.getInstance().trackNewsRead(this, event.eventId, new NetworkService.TrackReadListener() {
                @Override
                public void onSuccess() {
                    event.sent = 1;
                    event.save();
                }
            });
        }
    }
}

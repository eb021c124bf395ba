/*
 * Shows one image full screen with a title in the header, taking both the image URL and the title
 * from the launching intent's extras. Picasso loads the image into the image view. The progress
 * bar stays up until loading succeeds; at that point it is hidden and the image view is shown. On
 * failure only a toast appears and the spinner keeps running. The back button finishes the
 * activity.
 */
package com.melnebex.hseq.news;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.views.TouchImageView;

/**
 * Fullscreen image viewer
 */
public class ImageFullScreenActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_fullscreen);

        // Callers must put both "url" and "title" extras, as NewsDetailsActivity and
        // NewsGalleryActivity do. If the activity is started with no extras at all, getExtras()
        // returns null and this line throws.
        String imageUrl = getIntent().getExtras().getString("url");
        String title = getIntent().getExtras().getString("title");
        ((TextView) findViewById(R.id.formName)).setText(title);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        final TouchImageView imageView = (TouchImageView) findViewById(R.id.image);

        Log.d("URL", imageUrl);
        // load image
        Picasso.with(this)
                .load(imageUrl)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The image view is made visible only here, on a successful load, together
                        // with hiding the spinner.
                        progressBar.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        // The progress bar is left as it is on error, so the toast is the only
                        // sign that loading failed.
                        Toast.makeText(ImageFullScreenActivity.this, getString(R.string.news_image_error), Toast.LENGTH_SHORT).show();
                    }
                });


        // go back
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}

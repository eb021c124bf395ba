/*
 * Pages a list of Infopage records in a ViewPager. Each page view is inflated on demand with a
 * title, a thumbnail loaded by Picasso and HTML content in a WebView, all localized by the
 * language read from shared preferences when the adapter is built. The adapter keeps the caller's
 * list reference and updateEverything grows that list in place. The lookup helpers map positions
 * and ids for the hosting fragment. Tapping a thumbnail opens the full-size photo in
 * ImageFullScreenActivity when an original URL exists.
 */
package com.melnebex.hseq.infopages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.news.ImageFullScreenActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class InfopagesAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Infopage> infopages;
    /**
     * Read once in the constructor; a later language change needs a new adapter.
     */
    private String language;

    public InfopagesAdapter(Context context, List<Infopage> infopages) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.infopages = infopages;
        this.language = new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.LANGUAGE);
    }

    /**
     * Inserts each page that the list lacks, judged by Infopage.equals, at that page's index in
     * newpages, and returns true if anything was added. For example, current [B, C] and new [A, B,
     * C]: A is inserted at 0, giving [A, B, C], and B and C are found. The caller must call
     * notifyDataSetChanged itself when this returns true.
     */
    public boolean updateEverything(List<Infopage> newpages) {
        boolean isNew = false;
        for (int a = 0; a < newpages.size(); a++) {
            Infopage page = newpages.get(a);
            if (!this.infopages.contains(page)) {
                this.infopages.add(a, page);
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Positions past the end give null instead of an exception.
     */
    public Infopage getItem(int position) {
        if (position < infopages.size())
            return infopages.get(position);

        return null;
    }

    /**
     * Linear scan that returns the first match, so with duplicate ids the lowest position wins; -1
     * means not found.
     */
    public int getItemPosition(String infopageId) {
        for (int a = 0; a < infopages.size(); a++) {
            Infopage page = infopages.get(a);
            if (page.infopageId.equals(infopageId))
                return a;
        }

        return -1;
    }

    @Override
    public int getCount() {
        return this.infopages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a view matches only its own
        // key object.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The layout is inflated with no parent, so it is attached only by the addView call below.
        View view = inflater.inflate(R.layout.infopage_page, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        FixedRatioImageView imageView = (FixedRatioImageView) view.findViewById(R.id.imageView);
        WebView webView = (WebView) view.findViewById(R.id.webView);

        final Infopage page = infopages.get(position);

        tvTitle.setText(page.getTitle(language));

        Picasso.with(context).load(page.photoThumb).placeholder(R.drawable.photo_placeholder).into(imageView);

        // The style forces every table to full width, so wide tables in the content are sized to
        // the page.
        String html = "<html><head>" +
                "<style type='text/css'>table{width: 100% !important;}</style></head><body>" +
                page.getContent(language) +
                "</body></html>";
        // With a null base URL, relative links and images in the content have nothing to resolve
        // against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        int layerType;
        // The layer type is chosen by API level; together with the transparent background,
        // whatever lies behind the WebView shows through the HTML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layerType = View.LAYER_TYPE_HARDWARE;
        } else {
            layerType = View.LAYER_TYPE_SOFTWARE;
        }
        webView.setLayerType(layerType, null);
        webView.setBackgroundColor(Color.TRANSPARENT);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only pages with an original photo react to taps; otherwise the click does
                // nothing.
                if (page.photoOriginal != null) {
                    Intent intent = new Intent(context, ImageFullScreenActivity.class);
                    intent.putExtra("url", page.photoOriginal);
                    intent.putExtra("title", page.getTitle(language));
                    context.startActivity(intent);
                }
            }
        });

        // The view must be in the container before it is returned as the key for this position.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

/*
 * Shows the locally stored Infopage records in a swipeable ViewPager with a circle indicator, or a
 * placeholder text when there are none. On resume it rebuilds the pager from the database. Unless
 * a specific page was requested through setInfopageId, it also downloads pages and rebuilds again
 * on success. Each page that becomes visible is marked read and saved, and its read status is
 * reported to the server until a report succeeds. A requested page id is cleared once the pager
 * has jumped to it.
 */
package com.melnebex.hseq.infopages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Infopage;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class InfopagesFragment extends BaseHSEQFragment {
    private ASImageButton buttonMenu;

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private InfopagesAdapter adapter;
    private View placeholder;

    /**
     * Id of a page to open directly. It must be set before onResume, which skips the download
     * while it is set; refreshViewpager clears it after a successful jump.
     */
    private String infopageId;

    public void setInfopageId(String infopageId) {
        this.infopageId = infopageId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.infopages_fragment, container, false);

        buttonMenu = (ASImageButton) view.findViewById(R.id.buttonMenu);
        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.pagerIndicator);
        viewPager = (ViewPager) view.findViewById(R.id.pager);

        placeholder = view.findViewById(R.id.placeholder);
        TextView tv = placeholder.findViewById(R.id.label1);
        tv.setText(getString(R.string.infopages_unavailable));

        pageIndicator.setFillColor(getResources().getColor(R.color.bandColor));
        // Converts 3 dp to pixels so the dot size matches across screen densities.
        pageIndicator.setRadius(Utils.pxFromDp(getActivity(), 3.0F));
        // The indicator installs itself as the pager's listener in setViewPager and passes page
        // changes on to this one, so the listener is registered here rather than on the pager.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Tracks every page the user lands on.
                trackRead(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MasterActivity) getActivity()).toggle();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (infopageId == null) {
            downloadInfopages();
        }

        refreshViewpager();
    }

    private void downloadInfopages() {
        NetworkService.getInstance().downloadInfopages(null, Integer.MAX_VALUE, new NetworkService.OnInfopagesDownloadedListener() {
            @Override
            public void onSuccess(List<Infopage> pages) {
                refreshViewpager();
            }

            @Override
            public void onError(String message) {
                // The fragment may be detached when the error arrives, and getString would then
                // throw; catching that skips the toast.
                try {
                    Toast.makeText(getActivity(), getString(R.string.infopages_error), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        }, getActivity());
    }

    private void refreshViewpager() {
        try {
            // The ascending sort column fixes each page's position in the pager.
            List<Infopage> pages = new Select().from(Infopage.class).orderBy("sort ASC").execute();

            if (pages.size() > 0) {
                placeholder.setVisibility(View.GONE);

                // A fresh adapter is built on every refresh, so the pager starts again at page 0
                // with the new list.
                adapter = new InfopagesAdapter(getActivity(), pages);
                viewPager.setAdapter(adapter);
                pageIndicator.setViewPager(viewPager);

                if (adapter.getCount() > 0) {
                    // Page 0 is shown without an onPageSelected event, so it is tracked directly.
                    trackRead(0);
                }

                // jump to the requested infopage, if one was set
                if (infopageId != null) {
                    // If the id is not among the stored pages, infopageId stays set, so the next
                    // resume again skips the download and retries the jump.
                    int index = adapter.getItemPosition(infopageId);
                    if (index >= 0) {
                        viewPager.setCurrentItem(index, true);

                        Infopage page = adapter.getItem(index);
                        // Marks the target page read here; the server report comes through
                        // trackRead when the pager's selection changes to it.
                        page.read = 1;
                        page.save();

                        infopageId = null;
                    }
                }
            } else {
                placeholder.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Saves read = 1 on the in-memory page, then reloads the row by id to check its sent flag, so
     * a report already recorded through another object for the same row counts. A report is made
     * only while sent is 0, and sent becomes 1 only on success, so an unsuccessful report is made
     * again on the next visit.
     */
    private void trackRead(int position) {
        final Infopage page = adapter.getItem(position);
        if (page != null) {
            page.read = 1;
            page.save();

            Infopage stored = new Select().from(Infopage.class).where("infopageId = ?", page.infopageId).executeSingle();
            boolean sent = stored.sent != 0;

            if (!sent) {
                NetworkService.getInstance().trackInfopageRead(getActivity(), page.infopageId, new NetworkService.TrackReadListener() {
                    @Override
                    public void onSuccess() {
                        // Sets the flag on the captured object and saves it, so the stored row
                        // stops later reports.
                        page.sent = 1;
                        page.save();
                    }
                });
            }
        }
    }
}

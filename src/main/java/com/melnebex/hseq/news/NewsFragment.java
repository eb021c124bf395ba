/*
 * Shows the news list from the local Event table, newest start date first, and asks NetworkService
 * to download events. When a download succeeds the list is reread from the table; the list never
 * uses the downloaded objects directly. refreshListView and downloadNews both run in
 * onActivityCreated and in every onResume, and downloadNews also runs on pull-to-refresh. An empty
 * table shows a placeholder and drops the adapter. Tapping a row opens NewsDetailsActivity for
 * that event.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Event;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.dns.R;
import no.melnebex.views.ASImageButton;

public class NewsFragment extends BaseHSEQFragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private NewsAdapter adapter;
    private View placeholder;
    private ASImageButton buttonMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.news_fragment, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        listView = (ListView) view.findViewById(R.id.listView);
        placeholder = view.findViewById(R.id.placeholder);
        buttonMenu = (ASImageButton) view.findViewById(R.id.buttonMenu);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Because this runs on every resume, each return to the screen rereads the table and
        // starts another download.
        refreshListView();

        downloadNews();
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

        // setup refresh listener
        swipeRefreshLayout.setColorSchemeColors(
                getActivity().getResources().getColor(R.color.refresh_color_1),
                getActivity().getResources().getColor(R.color.refresh_color_2),
                getActivity().getResources().getColor(R.color.refresh_color_3),
                getActivity().getResources().getColor(R.color.refresh_color_4));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                downloadNews();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), NewsDetailsActivity.class);
                // NewsDetailsActivity queries the table by this eventId string.
                intent.putExtra("eventId", ((Event)adapter.getItem(i)).eventId);
                startActivity(intent);
            }
        });

        refreshListView();

        downloadNews();
    }

    /**
     * Download news from the server
     */
    private void downloadNews() {
        // The refresh spinner is switched on here and switched off in both callbacks.
        swipeRefreshLayout.setRefreshing(true);
        NetworkService.getInstance().downloadEvents(null, Integer.MAX_VALUE, new NetworkService.OnEventsDownloadedListener() {
            @Override
            public void onSuccess(List<Event> events) {
                // The events passed in are not used; the list is rebuilt from the table. The try
                // blocks swallow failures such as getString on a fragment that is no longer
                // attached when a late callback arrives.
                try {
                    swipeRefreshLayout.setRefreshing(false);
                    refreshListView();
                } catch (Exception e){}
            }

            @Override
            public void onError(String error) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.news_error), Toast.LENGTH_SHORT).show();
                } catch (Exception e){}
            }
        }, getActivity());
    }

    /**
     * Populate listview with news from SQLite
     */
    private void refreshListView() {
        // Newest start date first, which is also the order updateEverything uses for insert
        // positions.
        List<Event> newsFromSql = new Select().from(Event.class).orderBy("startDate DESC").execute();

        if(newsFromSql.size() > 0) {
            placeholder.setVisibility(View.GONE);

            // A new adapter is built when none exists or when the table now has fewer rows than
            // are shown, because updateEverything can only insert. Example: 5 shown and 4 stored
            // gives a new adapter; 4 shown and 6 stored inserts the 2 new events.
            if (adapter == null || adapter.getCount() > newsFromSql.size()) {
                // The adapter keeps newsFromSql itself, so later merges grow this same list.
                adapter = new NewsAdapter(getActivity(), newsFromSql);
                listView.setAdapter(adapter);
            } else {
                adapter.updateEverything(newsFromSql);
                // notifyDataSetChanged runs even when nothing was inserted, so the visible rows
                // are rebound on every refresh.
                adapter.notifyDataSetChanged();
            }
        }
        else {
            placeholder.setVisibility(View.VISIBLE);
            // Clearing the adapter makes the next non-empty read build a fresh one.
            adapter = null;
            listView.setAdapter(null);
        }
    }
}

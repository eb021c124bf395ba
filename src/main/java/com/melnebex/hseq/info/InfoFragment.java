/*
 * Shows an about page in a WebView, built from fixed English or Norwegian HTML chosen by the
 * stored language setting, with the configured customer name filled in and a privacy-policy link
 * appended. Views are looked up in onCreateView and click handlers are wired in onActivityCreated.
 * onResume loads the page and also starts an info-text download whose success loads it again. The
 * page is loaded only while at least one Infotext row exists locally, so the view stays empty
 * until such a row is stored. The share button sends a plain-text message through a chooser, and
 * the logo opens a website.
 */
package com.melnebex.hseq.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.activeandroid.query.Select;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Infotext;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASImageButton;

public class InfoFragment extends BaseHSEQFragment {
    private ASImageButton buttonMenu;
    private ASImageButton buttonShare;
    private ASImageButton logoButton;

    /**
     * Assigned in onCreateView; every later load, including the one from the download callback,
     * goes through this reference.
     */
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.about, container, false);

        buttonMenu = (ASImageButton) view.findViewById(R.id.menu);
        webView = (WebView) view.findViewById(R.id.webView);

        buttonShare = (ASImageButton) view.findViewById(R.id.ImageButtonShare);
        logoButton = (ASImageButton) view.findViewById(R.id.ImageButtonLogo);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The download starts first, but the local copy is shown at once; the success callback
        // then reloads with the fresh data.
        downloadInfoText();
        loadWebviewContent();
    }

    private void downloadInfoText() {
        try {
            // Any exception thrown while starting the request is only printed, so a failure here
            // never stops onResume.
            NetworkService.getInstance().downloadInfotext(getActivity(), new NetworkService.OnInfoTextDownloadedListener() {
                @Override
                public void onSuccess() {
                    // Runs once the download has stored new data, so the reload can pick up a
                    // newly available Infotext row.
                    loadWebviewContent();
                }

                @Override
                public void onError(String message) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once and captured by the share handler, so a later language change does not alter
        // the share text until onActivityCreated runs again.
        final String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);

        // First load from local data, done before the buttons get their handlers.
        loadWebviewContent();

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MasterActivity) getActivity()).toggle();
            }
        });

        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                // Only the exact code "no" selects Norwegian; null or any other value falls back
                // to English.
                if (lang != null && lang.equals("no")) {
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "En app for HMS og kvalitet!");
                    i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("Ta en titt på denne appen som heter HSEQ – vi kan også bestille vår egen skreddersydde versjon! HSEQ ( https://play.google.com/store/apps/details?id=com.examplesoft.hseq.free ) "));
                } else {
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "An app for HSE and Quality!");
                    i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("Take a look at this HSEQ-app – we can even get it customized!  HSEQ ( https://play.google.com/store/apps/details?id=com.examplesoft.hseq.free ) "));
                }

                // The chooser makes the user pick a sharing app each time instead of using a
                // remembered default.
                startActivity(Intent.createChooser(i, "HSEQ"));
            }
        });

        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://www.examplesoft.example");
                // ACTION_VIEW on an http URI lets the system hand the address to a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    private void loadWebviewContent() {
        try {
            // Settings are reapplied on every load, so it does not matter which caller loads
            // first.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");

            String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);

            // Tries a row in the current language first, then any row. For example, with language
            // "de" and only "no" and "en" rows stored, the fallback returns whichever row the
            // query yields first.
            Infotext info = new Select().from(Infotext.class).where("language == ?", lang).executeSingle();
            if (info == null) {
                info = new Select().from(Infotext.class).executeSingle();
            }

            // The row only decides whether anything loads; the HTML shown comes from getContent.
            if (info != null) {
                // Newlines become <br> so that line breaks survive HTML rendering. The charset in
                // the MIME type keeps the Norwegian letters intact.
                webView.loadData(getContent().replaceAll("\n", "<br>"), "text/html; charset=utf-8", null);
            }

        } catch (Exception e) {
            // Failures are only printed, and the WebView keeps its previous content.
            e.printStackTrace();
        }

    }

    private String getContent() {
        String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        String content;
        if (lang != null && lang.equals("no")) {
            content = "Dette er **COMPANY_NAME** sin app til bruk ved innrapportering av HMS-hendelser og kvalitetsrelaterte saker. Appen inneholder systematikk for å sende melding om avvik, observasjoner, nestenulykker, ulykker og forbedringsforslag, samt en egen modul for dokumentasjon av gjennomførte sikker-jobb analyser / risikoanalyser og en annen for vernerunder/inspeksjoner og revisjoner.<br><br>Appen er strippet for alle unødvendige funksjoner og knapper for å gjøre den mest mulig brukervennlig. Likevel er det et komplett rapporteringsverktøy som oppfyller alle våre krav og behov, og vi anser forbedringsmulighetene ved å bruke appen i bedriften vår for store.<br><br>Vi i **COMPANY_NAME** tror på KIS-prinsippet. Keep It Simple. Alt for mange organisasjoner lager HMSK-systemene sine for kompliserte, noe som resulterer i underrapportering og en mengde byråkratisk rot.<br>Vår app, som er en skreddersøm av den originale «HSEQ Free» fra Examplesoft AS (www.examplesoft.example), skal skape HMSK-entusiasme!<br><br>Du vil trenge brukernavn og passord for å kunne bruke appen til rapportering.";
        } else {
            content = "This is **COMPANY_NAME** app for use when reporting safety events and quality related matters. The application contains the systematically to notify about deviations, observations, near misses, accidents and improvement, as well as a module for the documentation of job safety analysis, risk analysis, safety inspections and various audits.<br><br>Our app is designed to be easy to use and without all not necessary features and buttons. However, the app fulfills all our HSEQ-reporting requirements and we consider the possibilities for improvement when introducing it in our company to be HUGE!<br><br>We believe in the KIS-principle. Keep It Simple. Too many organizations make their HSEQ-system way too complicated, resulting in lack of reporting and just a lot of bureaucratic mess. Our app, which is a customization of the original \"HSEQ Free\" from Examplesoft AS shall create HSEQ enthusiasm!<br><br>You will need your username and password to use the app for reporting.";
        }

        // String.replace swaps every occurrence literally, not as a regex, so both mentions in the
        // Norwegian text get the customer name.
        content = content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);
        // Appended after the replacement, so the link is added to both language variants.
        content += "<Br><Br> <a href='http://www.examplesoft.example/privacy-policy/?lang=en'><h4> Click to read the app’s Privacy Policy <h4></a><Br>";

        return content;
    }
}

package com.sellator.docs.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.sellator.docs.R;

public class InfosActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.activity_infos);

        loadHTML();
    }
    

    public void loadHTML() {
        WebView wb = (WebView)findViewById(R.id.infos_webview);
        wb.getSettings().setBuiltInZoomControls(true);
        // The page text lives in this string rather than in resources, so changing the wording
        // means editing it here.
        String htmlString = "<html>" +
                " <body style=\"font-family: Helvetica; font-size: 14pt;\">" +
                "©" + " Technothèque SOCIETE EXEMPLE 2015 <br><br><br>" +
                " Certaines fonctionnalités ne sont accessibles qu’aux clients identifiés de SOCIETE EXEMPLE. <br><br>" +
                " Pour obtenir votre identifiant ou pour toute " +
                "demande contactez nous :<br>" +
                "- Par mail : <a href=\"mailto:doc@docs.example\">doc@docs.example</a><br>" +
                "- Par téléphone : 33 1 00 00 00 00. <br><br>" +
                " Pour consulter les mentions légales cliquez <a href=\"http://docs.example/pdf/technoteque_avis_legal.pdf\">ici</a>. " +
                "</body></html>";

        // Loaded with an explicit UTF-8 encoding so the accented characters in the string render
        // as written.
        wb.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
        wb.setBackgroundColor(Color.TRANSPARENT);        
    }
    
    public void pressBack(View v){
        finish();
    }
}

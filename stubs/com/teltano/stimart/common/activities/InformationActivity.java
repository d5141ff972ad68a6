// Stand-in for the common library's InformationActivity: says that the app needs a subscription.
package com.teltano.stimart.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltano.stimart.utils.Tools;

public class InformationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = Tools.dp(this, 32);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Cette application nécessite un abonnement en cours de validité.\n"
                + "Aucun abonnement valide n'est associé à cet appareil.");
        layout.addView(text);
        Button close = new Button(this);
        close.setText("Fermer");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}

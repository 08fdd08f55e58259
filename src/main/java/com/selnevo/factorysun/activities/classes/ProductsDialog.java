/*
 * Builds a title-less dialog with five optional buttons. Each one gets the link for it, or is
 * hidden when it has none. A tap opens its link in DisplayUrl, titled with the button's label, and
 * then closes the dialog.
 */
package com.selnevo.factorysun.activities.classes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.selnevo.factorysun.R;
import com.selnevo.factorysun.activities.DisplayUrl;

/** The site's choices when a reader can't be started: a button for each link it gave, opened in DisplayUrl */
public class ProductsDialog extends Dialog {

    public ProductsDialog(Context context, String title, String directPayment, String buyBalance, String createAccount, String login, String swishUrl) {
        super(context);
        // Has to come before setContentView, because Android refuses window features once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.products_dialog);

        ((TextView) findViewById(R.id.tvDialogTitle)).setText(title);
        // The button IDs come from products_dialog, and each ID is paired with its own link.
        link(R.id.btnDirectPayment, directPayment);
        link(R.id.btnSwish, swishUrl);
        link(R.id.btnBuyBalance, buyBalance);
        link(R.id.btnCreateAccount, createAccount);
        link(R.id.btnLogin, login);
    }

    private void link(int buttonId, final String url) {
        final Button button = findViewById(buttonId);

        // A null or empty link hides the button entirely (GONE), so it also takes no space.
        if (url == null || url.length() == 0) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DisplayUrl.class);
                intent.putExtra("url", url);
                intent.putExtra("title", button.getText().toString());
                getContext().startActivity(intent);
                // The dialog closes after the page starts, so returning from the page doesn't show
                // it again.
                dismiss();
            }
        });
    }
}

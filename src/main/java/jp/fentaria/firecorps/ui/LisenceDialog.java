/*
 * Shows open-source license text in a full-screen dialog with a close button. The text is supplied
 * later through setLisence, which writes into the same inflated layout that the constructor set as
 * content.
 */
package jp.fentaria.firecorps.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.androidquery.AQuery;

import jp.fentaria.firecorps.R;

public class LisenceDialog extends Dialog {
    /**
     * Kept so that setLisence can find the text view after construction.
     */
    View layout;

    public LisenceDialog(Context context) {
        super(context, R.style.App_Dialog);

        layout = View.inflate(context, R.layout.dialog_lisence, null);
        setContentView(layout);


        setTitle("オープンソースライセンス");

        // Stretches the dialog window to fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        AQuery aq = new AQuery(layout);

        aq.id(R.id.lisence_close).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Each call replaces the text currently shown.
     */
    public void setLisence(String text) {
        AQuery aq = new AQuery(layout);
        aq.id(R.id.lisence_text).text(text);
    }
}

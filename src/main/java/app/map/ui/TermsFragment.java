/*
 * Shows one of two terms documents, chosen by the terms.id argument, with the same title in the
 * action bar and above the body text. The bar's left icon is made visible and sends the user back
 * through the activity's back handling.
 */
package app.map.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.ac.zenvodor.map.BaseFragment;
import kr.ac.zenvodor.map.R;

public class TermsFragment extends BaseFragment {

    public final static String TAG = "r3.w";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.termsdetail_main, container, false);
        Bundle b = getArguments();
        // Missing arguments or key default to 0, which shows the first terms.
        int type = b != null ? b.getInt("terms.id", 0) : 0;
        int titleId = R.string.terms1_title;
        int bodyId = R.string.terms1_body;
        // Only 1 selects the second terms; any other value shows the first.
        if (type == 1) {
            titleId = R.string.terms2_title;
            bodyId = R.string.terms2_body;
        }

        View bar = v.findViewById(R.id.actionbar);
        TextView txt = bar.findViewById(R.id.text);
        txt.setText(titleId);
        bar.findViewById(R.id.left_icon).setVisibility(View.VISIBLE);
        bar.findViewById(R.id.left_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requireActivity throws if the fragment is no longer attached when the icon is
                // clicked.
                requireActivity().onBackPressed();
            }
        });
        // The heading inside the page repeats the action bar title.
        txt = v.findViewById(R.id.terms_title);
        txt.setText(titleId);
        txt = v.findViewById(R.id.terms_body);
        txt.setText(bodyId);
        return v;
    }
}

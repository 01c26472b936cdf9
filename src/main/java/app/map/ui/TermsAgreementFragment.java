/*
 * Shows a two-item agreement screen where each item has a yes box, a no box and a button that
 * opens its full text. onCreateView routes every box and button to the single onClick switch. That
 * switch keeps each yes/no pair opposite and keeps the check-all box in step with both yes boxes.
 * The start button proceeds only when both yes boxes are checked. It then stores a preference flag
 * and either posts a message to the inherited handler or removes this fragment.
 */
package app.map.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import kr.ac.zenvodor.map.BaseFragment;
import kr.ac.zenvodor.map.R;
import kr.ac.zenvodor.map.ScmModel;

public class TermsAgreementFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "r3.x";

    private CheckBox checkAll;
    private CheckBox checkTerms1Yes, checkTerms1No;
    private CheckBox checkTerms2Yes, checkTerms2No;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.terms_main, container, false);
        ((TextView) view.findViewById(R.id.actionbar).findViewById(R.id.text)).setText(R.string.user_agreement);

        checkAll = view.findViewById(R.id.check_all);

        FrameLayout layoutTerms1 = view.findViewById(R.id.terms1_check_layout);
        checkTerms1Yes = layoutTerms1.findViewById(R.id.terms1_check_yes);
        checkTerms1No = layoutTerms1.findViewById(R.id.terms1_check_no);
        // Both items start on no, so start stays blocked until the user opts in to each one.
        checkTerms1No.setChecked(true);

        FrameLayout layoutTerms2 = view.findViewById(R.id.terms2_check_layout);
        checkTerms2Yes = layoutTerms2.findViewById(R.id.terms2_check_yes);
        checkTerms2No = layoutTerms2.findViewById(R.id.terms2_check_no);
        checkTerms2No.setChecked(true);

        checkAll.setOnClickListener(this);
        checkTerms1Yes.setOnClickListener(this);
        checkTerms1No.setOnClickListener(this);
        checkTerms2Yes.setOnClickListener(this);
        checkTerms2No.setOnClickListener(this);
        view.findViewById(R.id.btn_terms1_more).setOnClickListener(this);
        view.findViewById(R.id.btn_terms2_more).setOnClickListener(this);
        view.findViewById(R.id.btn_start).setOnClickListener(this);

        return view;
    }

    /**
     * Only the yes boxes are consulted, since onClick always sets each no box to the opposite of
     * its yes box.
     */
    private boolean areRequiredTermsChecked() {
        return checkTerms1Yes.isChecked() && checkTerms2Yes.isChecked();
    }

    /**
     * Type 0 is the first item and 1 the second, and the type is passed under the "terms.id"
     * argument key. The detail is added rather than replaced and put on the back stack, so Back
     * returns to this screen with its boxes unchanged.
     */
    private void showTermsDetail(int type) {
        Fragment newF = new TermsFragment();
        Bundle b = new Bundle();
        b.putInt("terms.id", type);
        newF.setArguments(b);

        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.slide_down,
                        R.anim.slide_up, R.anim.slide_down)
                .add(R.id.main_layout, newF, TermsFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void proceedToMain() {
        // SharedPreferences commit() writes synchronously, so the flag is saved before the screen
        // is left.
        ScmModel.getPrefs(getActivity()).edit().putBoolean("screen.terms.enabled", false).commit();

        if (handler != null) {
            handler.sendEmptyMessage(8195);
        } else {
            getParentFragmentManager().beginTransaction()
                    .remove(TermsAgreementFragment.this)
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_all:
                // A click has already toggled the box, so this re-checks it. Check-all therefore
                // only ever agrees to everything, and tapping it again never clears the items.
                checkAll.setChecked(true);
                checkTerms1Yes.setChecked(true);
                checkTerms1No.setChecked(false);
                checkTerms2Yes.setChecked(true);
                checkTerms2No.setChecked(false);
                break;
            case R.id.btn_terms1_more:
                showTermsDetail(0);
                break;
            case R.id.terms1_check_yes:
                checkTerms1Yes.setChecked(true);
                checkTerms1No.setChecked(false);
                // Check-all follows both yes boxes. For example, item 1 yes with item 2 still no
                // leaves check-all cleared.
                checkAll.setChecked(areRequiredTermsChecked());
                break;
            case R.id.terms1_check_no:
                checkTerms1Yes.setChecked(false);
                checkTerms1No.setChecked(true);
                // Refusing either item means not all are agreed, so check-all is always cleared.
                checkAll.setChecked(false);
                break;
            case R.id.btn_terms2_more:
                showTermsDetail(1);
                break;
            case R.id.terms2_check_yes:
                checkTerms2Yes.setChecked(true);
                checkTerms2No.setChecked(false);
                checkAll.setChecked(areRequiredTermsChecked());
                break;
            case R.id.terms2_check_no:
                checkTerms2Yes.setChecked(false);
                checkTerms2No.setChecked(true);
                checkAll.setChecked(false);
                break;
            case R.id.btn_start:
                // Shows a short toast instead of proceeding until both items are yes.
                if (!areRequiredTermsChecked()) {
                    Toast.makeText(getContext(), R.string.terms_msg_all_agreement, Toast.LENGTH_SHORT).show();
                } else {
                    proceedToMain();
                }
                break;
        }
    }

}

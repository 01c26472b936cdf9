package app.map.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.ac.zenvodor.map.BaseFragment;
import kr.ac.zenvodor.map.R;
import kr.ac.zenvodor.map.ScmModel;

/**
 * Help screen of the start-up chain, shown until it is closed once. Closing it leaves the screen
 * and hands the chain on to the GPS check (8198) and the start-up notice (8199).
 */
public class HelpFragment extends BaseFragment {
    public static final String TAG = "r3.u";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_main, container, false);
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScmModel.getPrefs(getActivity()).edit().putBoolean("screen.help.enabled", false).commit();
                getParentFragmentManager().beginTransaction().remove(HelpFragment.this).commit();
                if (handler != null) {
                    handler.sendEmptyMessage(8198);
                    handler.sendEmptyMessage(8199);
                }
            }
        });
        return view;
    }
}

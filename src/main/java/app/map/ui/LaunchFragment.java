/*
 * Shows a full-screen launch image that stretches to fill the fragment's area, ignoring the
 * image's aspect ratio.
 */
package app.map.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import kr.ac.zenvodor.map.BaseFragment;
import kr.ac.zenvodor.map.R;

public class LaunchFragment extends BaseFragment {
    public static final String TAG = "r3.v";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ImageView v = new ImageView(getContext());
        v.setImageResource(R.drawable.launch_screen);
        v.setScaleType(ImageView.ScaleType.FIT_XY);
        // A clickable view consumes touch events, so taps on the launch screen do not reach views
        // underneath it.
        v.setClickable(true);
        return v;
    }
}

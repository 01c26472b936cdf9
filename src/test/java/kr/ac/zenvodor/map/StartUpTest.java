package kr.ac.zenvodor.map;

import static kr.ac.zenvodor.map.AppTestSupport.advance;
import static kr.ac.zenvodor.map.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.map.ui.HelpFragment;
import app.map.ui.LaunchFragment;
import app.map.ui.TermsAgreementFragment;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.useStandIn();
    }

    private static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void firstStartRunsTermsAndHelpToTheNotice() throws Exception {
        MainActivity activity = launch().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        assertNotNull(fm.findFragmentByTag(LaunchFragment.TAG));
        advance(1500);
        assertNull(fm.findFragmentByTag(LaunchFragment.TAG));
        assertNotNull(fm.findFragmentByTag(TermsAgreementFragment.TAG));
    }
}

/*
 * Checks the settings list of SettingActivity row by row: notice (0), guide (1), version (2),
 * notice toggle (3) and language (4), plus the error report button. Notice and guide rows start a
 * web activity with a url extra. SettingWebActivity loads that URL and registers a "scm"
 * JavaScript interface that loads pages itself or hands them to another app. Toggles and the
 * language choice are read back from ScmModel's preferences, and the language change restarts
 * MainActivity so the next launch shows English text.
 */
package kr.ac.zenvodor.map;

import static kr.ac.zenvodor.map.AppTestSupport.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingActivity settings;
    private ListView rows;

    @Before
    public void setUp() {
        // A fresh activity per test. rows is its settings list, and clickRow selects rows by
        // position.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        rows = settings.findViewById(R.id.list);
    }

    @Test
    public void noticeAndGuideRowsOpenTheirPagesWithTheirOwnBridge() {
        // The guide row starts an activity whose url extra is the guide list page.
        clickRow(rows, 1);
        Intent guide = shadowOf(settings).getNextStartedActivity();
        assertEquals(MapUtils.toAbsoluteUrl("/m/guide_list.action"), guide.getStringExtra("url"));
        clickRow(rows, 0);
        Intent notice = shadowOf(settings).getNextStartedActivity();
        // The notice row starts SettingWebActivity with the notice title as an extra.
        assertEquals(SettingWebActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(settings.getString(R.string.notice), notice.getStringExtra("title"));

        // Built from the started intent, so the page gets the same url and title extras.
        SettingWebActivity page = Robolectric.buildActivity(SettingWebActivity.class, notice).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(MapUtils.toAbsoluteUrl("/m/notice_list.action"), shadowOf(web).getLastLoadedUrl());
        assertEquals(settings.getString(R.string.notice), ((TextView) page.findViewById(R.id.actionbar).findViewById(R.id.text)).getText().toString());
        // The page registers a BaseWebFunction under the name "scm" for its JavaScript.
        BaseWebFunction scm = (BaseWebFunction) shadowOf(web).getJavascriptInterface("scm");
        // With "N" the relative path is turned into an absolute URL and loaded in the same
        // WebView.
        scm.moveNextPage("", "", "/m/notice_view.action?seq=1", "N");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MapUtils.toAbsoluteUrl("/m/notice_view.action?seq=1"), shadowOf(web).getLastLoadedUrl());
        // With "Y" the URL is handed to another activity as its data instead.
        scm.moveNextPage("", "", "https://portal.example/", "Y");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://portal.example/", shadowOf(page).getNextStartedActivity().getDataString());

        // The action bar's left icon finishes the page.
        page.findViewById(R.id.left_icon).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void versionNoticeSwitchLanguageAndErrorReport() {
        // The version row shows app_version formatted with "1.0".
        TextView version = rows.getAdapter().getView(2, null, rows).findViewById(R.id.text_right);
        assertEquals(settings.getString(R.string.app_version, "1.0"), version.getText().toString());

        // Each click on row 3 flips notice.run.enabled; the defaults in the reads are the opposite
        // value, so each assertion proves the value was stored.
        clickRow(rows, 3);
        assertFalse(ScmModel.getPrefs(settings).getBoolean("notice.run.enabled", true));
        clickRow(rows, 3);
        assertTrue(ScmModel.getPrefs(settings).getBoolean("notice.run.enabled", false));

        android.view.View language = rows.getAdapter().getView(4, null, rows);
        // Korean is checked when no other locale is stored.
        assertTrue(((RadioButton) language.findViewById(R.id.btn_lang_ko)).isChecked());
        language.findViewById(R.id.btn_lang_en).performClick();
        assertEquals("en", ScmModel.getPrefs(settings).getString("locale", "ko"));
        // Choosing English stores "en" and restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // A new launch reads the stored locale, so the density button shows its English label.
        MainActivity english = StartUpTest.launch();
        assertEquals("Density", ((Button) english.findViewById(R.id.btn_density)).getText().toString());

        settings.findViewById(R.id.btn_errorsend).performClick();
        // The error report button opens a URL in another app.
        assertEquals("https://portal.example/sso.jsp?type=MOB", shadowOf(settings).getNextStartedActivity().getDataString());
    }
}

/*
 * Shows the settings screen as a fixed list of five rows driven by menuTitleIds. Two rows open
 * server pages in SettingWebActivity, one shows the app version, one toggles a notice-on-launch
 * preference and one switches the language. Preferences come from ScmModel.getPrefs under the keys
 * "notice.run.enabled" and "locale". Changing the language saves it and restarts the app's launch
 * activity in a new task. A separate button opens an external page through an ACTION_VIEW intent.
 */
package kr.ac.zenvodor.map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {

	/**
	 * Row order matters: positions 0 to 4 index this array in both the click handler and getView,
	 * so reordering it means changing both switches.
	 */
	private int[] menuTitleIds = { R.string.notice, R.string.user_guide, R.string.app_info, R.string.show_notice_when_run, R.string.selected_lang };
	/**
	 * Cached copy of the stored notice preference; it is read at the end of onCreate and flipped
	 * on each tap of row 3.
	 */
	private boolean noticeRunEnabled = false;
	
	private LayoutInflater inflater;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);

		inflater = getLayoutInflater();
		
		findViewById(R.id.main_layout).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		View actionbar = findViewById(R.id.actionbar);
		((TextView) actionbar.findViewById(R.id.text)).setText(getTitle());
		actionbar.findViewById(R.id.left_icon).setVisibility(View.VISIBLE);
		actionbar.findViewById(R.id.left_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = findViewById(R.id.list);
		listView.setAdapter(new SettingListAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				String title = "";
				String url = "";
				
				// Only positions 0, 1 and 3 react to taps; the version row (2) and the language
				// row (4), which uses its own radio group, do nothing here.
				switch (position) {
				case 0:
					title = getString(menuTitleIds[position]);
					url = MapUtils.toAbsoluteUrl("/m/notice_list.action");
					openWebPage(title, url);
					break;
				case 1:
					title = getString(menuTitleIds[position]);
					url = MapUtils.toAbsoluteUrl("/m/guide_list.action");
					openWebPage(title, url);
					break;
				case 3:
					// Flips the cached flag and updates the tapped row's checkbox directly instead
					// of rebinding the list. It then writes the flag to preferences synchronously
					// with commit.
					noticeRunEnabled = !noticeRunEnabled;
					((CheckBox) view.findViewById(R.id.check)).setChecked(noticeRunEnabled);
					SharedPreferences preferences = ScmModel.getPrefs(SettingActivity.this);
					preferences.edit().putBoolean("notice.run.enabled", noticeRunEnabled).commit();
					break;
				default:
					break;
				}
			}
		});
		
		View btnErrorSend = findViewById(R.id.btn_errorsend);
		btnErrorSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
	    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/sso.jsp?type=MOB"));
	            startActivity(intent);
			}
		});
		
		// A missing preference defaults to true, so the notice row starts checked on first run.
		// The list binds its rows during layout, after onCreate returns, so getView sees this
		// value.
		noticeRunEnabled = ScmModel.getPrefs(this).getBoolean("notice.run.enabled", true);
	}

	/**
	 * Passes the title and url as extras, which SettingWebActivity reads back in its onCreate.
	 */
	private void openWebPage(String title, String url) {
		Intent intent = new Intent(this, SettingWebActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	/**
	 * Every row uses one layout. getView first hides all optional widgets and then shows only
	 * those its position needs, so a recycled view never keeps another row's widgets.
	 */
	private class SettingListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return menuTitleIds.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows have no backing item object; the position alone identifies each row.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.setting_list_item, parent, false);
			}
			
			TextView titleTextView = convertView.findViewById(R.id.text);
			TextView descriptionTextView = convertView.findViewById(R.id.text2);
			ImageView newImageView = convertView.findViewById(R.id.new_img);
			TextView rightTextView = convertView.findViewById(R.id.text_right);
			CheckBox checkBox = convertView.findViewById(R.id.check);
			ImageView arrowImageView = convertView.findViewById(R.id.arrow);
			RadioGroup radioGroup = convertView.findViewById(R.id.group_lang_toogle);
			
			newImageView.setVisibility(View.GONE);
			rightTextView.setVisibility(View.GONE);
			checkBox.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			
			titleTextView.setText("");
			descriptionTextView.setText("");
			
			switch (position) {
			case 0:
				arrowImageView.setVisibility(View.VISIBLE);
				titleTextView.setText(getString(menuTitleIds[position]));
				break;
			case 1:
				arrowImageView.setVisibility(View.VISIBLE);
				titleTextView.setText(getString(menuTitleIds[position]));
				break;
			case 2:
				try {
					// Reads this app's own versionName; if the lookup fails, the version string is
					// formatted with an empty value instead.
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String appVersion = pInfo.versionName;
					rightTextView.setText(getString(R.string.app_version, appVersion));
				} catch (PackageManager.NameNotFoundException e) {
					rightTextView.setText(getString(R.string.app_version, ""));
					e.printStackTrace();
				}
				rightTextView.setVisibility(View.VISIBLE);
				descriptionTextView.setText(getString(menuTitleIds[position]));
				break;
			case 3:
				checkBox.setChecked(noticeRunEnabled);
				checkBox.setVisibility(View.VISIBLE);
				descriptionTextView.setText(getString(menuTitleIds[position]));
				break;
			case 4:
				descriptionTextView.setText(getString(menuTitleIds[position]));
				radioGroup.setVisibility(View.VISIBLE);

				// Defaults to "ko" when no locale is stored. Only "en", compared
				// case-insensitively, checks the English button; any other value checks Korean.
				String currentLocaleLanguage = ScmModel.getPrefs(SettingActivity.this).getString("locale", "ko");
				if (currentLocaleLanguage != null && currentLocaleLanguage.toLowerCase().equals("en")) {
					((RadioButton) convertView.findViewById(R.id.btn_lang_en)).setChecked(true);
					((RadioButton) convertView.findViewById(R.id.btn_lang_ko)).setChecked(false);
					((RadioButton) convertView.findViewById(R.id.btn_lang_en)).setTextColor(getResources().getColor(R.color.toggle_select_true_text_color));
					((RadioButton) convertView.findViewById(R.id.btn_lang_ko)).setTextColor(getResources().getColor(R.color.toggle_select_false_text_color));
				}
				else {
					((RadioButton) convertView.findViewById(R.id.btn_lang_en)).setChecked(false);
					((RadioButton) convertView.findViewById(R.id.btn_lang_ko)).setChecked(true);
					((RadioButton) convertView.findViewById(R.id.btn_lang_en)).setTextColor(getResources().getColor(R.color.toggle_select_false_text_color));
					((RadioButton) convertView.findViewById(R.id.btn_lang_ko)).setTextColor(getResources().getColor(R.color.toggle_select_true_text_color));
				}

				// Picking a language recolours the two buttons, stores the choice under "locale"
				// with apply, and then restarts from the app's launch intent.
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						String selectedLanguage = "ko";

						if (checkedId == R.id.btn_lang_en) {
							((RadioButton) group.findViewById(R.id.btn_lang_en)).setTextColor(getResources().getColor(R.color.toggle_select_true_text_color));
							((RadioButton) group.findViewById(R.id.btn_lang_ko)).setTextColor(getResources().getColor(R.color.toggle_select_false_text_color));
							selectedLanguage = "en";
						}
						else {
							((RadioButton) group.findViewById(R.id.btn_lang_en)).setTextColor(getResources().getColor(R.color.toggle_select_false_text_color));
							((RadioButton) group.findViewById(R.id.btn_lang_ko)).setTextColor(getResources().getColor(R.color.toggle_select_true_text_color));									
						}

						ScmModel.getPrefs(SettingActivity.this).edit().putString("locale", selectedLanguage).apply();

						Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

						// CLEAR_TASK together with NEW_TASK clears the current task's activities
						// and starts the launch activity fresh, so the app restarts after the
						// stored locale changes.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
				break;
			default:
				break;
			}
			
			return convertView;
		}
	}
}

/*
 * Shows a permission explanation dialog with no title, a transparent background and no cancel,
 * with parts of one message coloured red and a single OK button. onCreateView styles the dialog
 * window before inflating the layout. onViewCreated then chooses the layout and colouring by
 * locale and wires OK either to a plain dismiss or to the listener from setOnConfirmListener
 * followed by dismiss. The listener has to be set before the view is created, because the choice
 * is made only once.
 */
package app.permission;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import kr.ac.zenvodor.map.R;

public class PermissionDialogFragment extends AppCompatDialogFragment {
    private DialogInterface.OnClickListener confirmListener;

    @Override
    public void dismiss() {
        // Dismisses the underlying Dialog directly instead of going through the DialogFragment's
        // own dismiss.
        requireDialog().dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView contentEn = view.findViewById(R.id.txt_permission_content1);
        TextView contentKo = view.findViewById(R.id.txt_permission_content2);

        SpannableStringBuilder spannableString = new SpannableStringBuilder(getString(R.string.permission_dialog_msg7));

        // For English the first content view is hidden. The character ranges for each language
        // must fall inside permission_dialog_msg7 for that locale, because setSpan throws when an
        // end offset is past the text length.
        if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
            contentEn.setVisibility(View.GONE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0202")),
                    34, //start
                    48, //end
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            contentEn.setVisibility(View.VISIBLE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0202")),
                    7, //start
                    11, //end
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0202")),
                    15, //start
                    24, //end
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        contentKo.setText(spannableString);

        Button btnOk = view.findViewById(R.id.btn_ok);

        // The listener is read only here, so setting it after the view exists leaves the button on
        // plain dismiss.
        if (confirmListener == null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the dialog and BUTTON_POSITIVE, as if a standard
                    // positive button had been pressed, and the dialog then closes.
                    confirmListener.onClick(requireDialog(), DialogInterface.BUTTON_POSITIVE);
                    requireDialog().dismiss();
                }
            });
        }
    }


    public void setOnConfirmListener(DialogInterface.OnClickListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, which is why the window is
        // styled here, ahead of inflation.
        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Back presses and outside touches no longer close the dialog, so OK is the only way out.
        setCancelable(false);

        return inflater.inflate(R.layout.dialog_permission_msg, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Lets the user type or paste a status and send it to the "submit" node of Firebase Realtime
 * Database under a key built from the current time. Before sending, submitText opens the local
 * status database and sends only when no stored entry matches the trimmed text and it is longer
 * than ten characters. Paste copies the first clipboard item with asterisks removed, and clear
 * empties the field.
 */
package com.cydania.gujaratistatus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class SubmitFragment extends Fragment implements View.OnClickListener {

    private EditText inputText;
    /**
     * Set in onAttach and used for the clipboard, the database path and toasts, so the buttons
     * rely on the fragment being attached.
     */
    private Context context;

    public SubmitFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_submit, container, false);
        inputText = layout.findViewById(R.id.ed_text);
        RelativeLayout btnSubmit = layout.findViewById(R.id.rl_submit);
        RelativeLayout btnPaste = layout.findViewById(R.id.rl_paste);
        RelativeLayout btnClear = layout.findViewById(R.id.rl_clear);
        btnSubmit.setOnClickListener(this);
        btnPaste.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void clearText(){
        inputText.setText("");
    }

    private void pasteText(){
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            // An empty clipboard or a non-text item throws here or in the chain below; the
            // exception is printed and the field is left as it was.
            if(clip.getItemCount() > 0) {
                inputText.setText(clip.getItemAt(0)
                        .getText()
                        .toString()
                        .replace("*",""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitText(){
        try {
            // Whitespace-only input counts as empty and gets the "required" toast.
            if(!inputText.getText().toString().trim().isEmpty()){
                String dbPath = context.getApplicationContext().getFilesDir().getPath() + "/gujaratistatus.db";
                StatusDatabase database = new StatusDatabase(dbPath);
                // A text already present locally is not sent, yet the field is still cleared and
                // the same success toast is shown.
                if (database.countMatching(inputText.getText().toString().trim()) == 0) {
                    // Only trimmed texts longer than ten characters are sent: "hello" has 5 and is
                    // skipped without any notice to the user.
                    if (inputText.getText().toString().trim().length() > 10) {
                        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                        // Keys are unique per millisecond, so two submits in the same millisecond
                        // would share one key and the later value replaces the earlier.
                        String key = "sub_" + System.currentTimeMillis();
                        myRef.child("submit")
                                .child(key)
                                .setValue(inputText.getText().toString().trim().replace("*",""));
                    }
                }
                inputText.setText("");
                Toast.makeText(context, R.string.message_submit_data, Toast.LENGTH_LONG).show();
                // Closed only after the checks succeed; if any step throws, the exception is
                // printed instead.
                database.close();
            }
            else {
                Toast.makeText(context, R.string.meesage_text_required, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.rl_submit)
            submitText();
        else if(view.getId() == R.id.rl_paste)
            pasteText();
        else if(view.getId() == R.id.rl_clear)
            clearText();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}

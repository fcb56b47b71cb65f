/*
 * Loads a whole file as UTF-8 text into one EditText and writes the edited text back over the same
 * path. Save reports success or failure with a snackbar. Close finishes the screen without saving,
 * so unsaved edits are dropped.
 */
package kr.co.tordevex.myphonecctv.server.editor;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Plain text editor: opens the file named by the extras "localfile" (path) and "filename" (shown
 * name), lets its text be changed and saves it back as UTF-8.
 */
public class MyEditorActivity extends ParentActivity {
    private String m_szLocalFile = "";
    private EditText m_etEditorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_editor_main);

        String szLocalFile = getIntent().getStringExtra("localfile");
        String szFileName = getIntent().getStringExtra("filename");
        // Without the localfile extra the path stays empty, and both reading and saving go to
        // their error snackbars.
        if (szLocalFile != null) m_szLocalFile = szLocalFile;

        TextView tv_editor_filename = findViewById(R.id.tv_editor_filename);
        tv_editor_filename.setText(szFileName);

        m_etEditorText = findViewById(R.id.et_editor_text);
        try {
            // The whole file is read into memory. Bytes that are not valid UTF-8 are replaced
            // while decoding, so saving such a file writes the replacement characters back.
            m_etEditorText.setText(new String(Files.readAllBytes(new File(m_szLocalFile).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // On failure the box keeps its layout text and the screen stays open.
            Utils.ShowSnackbar(R.string.str_editor_open_error, Toast.LENGTH_SHORT);
        }

        Button btn_editor_save = findViewById(R.id.btn_editor_save);
        btn_editor_save.setOnClickListener(v -> saveFile());

        Button btn_editor_close = findViewById(R.id.btn_editor_close);
        btn_editor_close.setOnClickListener(v -> finish());
    }

    private void saveFile() {
        // Opening the stream empties the file before writing. Try-with-resources closes it even
        // when the write throws.
        try (FileOutputStream fos = new FileOutputStream(m_szLocalFile)) {
            fos.write(m_etEditorText.getText().toString().getBytes(StandardCharsets.UTF_8));
            // Shown only after the whole text has been written.
            Utils.ShowSnackbar(R.string.str_editor_saved, Toast.LENGTH_SHORT);
        } catch (IOException e) {
            Utils.ShowSnackbar(R.string.str_editor_save_error, Toast.LENGTH_SHORT);
        }
    }
}

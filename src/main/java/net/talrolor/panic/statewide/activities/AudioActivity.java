/*
 * Lists the files in the recordings folder by name and plays the one tapped. Only one MediaPlayer
 * exists at a time. play releases the previous one before creating the next, and onDestroy
 * releases the last, so leaving the screen stops playback.
 */
package net.talrolor.panic.statewide.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import net.talrolor.panic.statewide.R;

/**
 * Lists the recordings PressButton saved in external storage "Crime Agitator/" and plays the
 * chosen one.
 */
public class AudioActivity extends AppCompatActivity {

    private File[] files;
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        // listFiles returns null when the folder is missing or cannot be read. The next check
        // treats that the same as an empty folder.
        files = new File(Environment.getExternalStorageDirectory() + "/Crime Agitator/").listFiles();
        if (files == null || files.length == 0) {
            Toast.makeText(this, "No audio file available !", Toast.LENGTH_SHORT).show();
            // The screen closes at once, and the return skips building a list with nothing in it.
            finish();
            return;
        }
        // Sorted by name, which starts with the date and the 12-hour time without AM/PM: the
        // days come in order, but the recordings within a day need not.
        Arrays.sort(files);
        // names has the same order as files, so the list position a tap reports indexes the
        // matching file directly.
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        ListView audioList = (ListView) findViewById(R.id.audio_list);
        audioList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(files[position]);
            }
        });
    }

    private void play(File file) {
        // Releasing first stops any recording still playing, so a new tap replaces it.
        stopPlaying();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // prepare is synchronous, so start runs only after the file is ready. A file that
            // cannot be decoded throws here.
            mediaPlayer.prepare();
            mediaPlayer.start();
            Toast.makeText(this, "Playing " + file.getName(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases the half-set-up player so a failed file leaves no player behind.
            stopPlaying();
            Toast.makeText(this, "Unable to play this file!", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }
}

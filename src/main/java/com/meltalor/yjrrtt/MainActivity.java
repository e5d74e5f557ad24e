/*
 * Android screen that reads two players' names and passwords plus room, area and password fields,
 * builds a room from them in slot 0 of a static array, and runs that room's start() on a
 * background thread. Start only builds a room when slot 0 is empty. Stop calls killRoom and clears
 * the slot so Start can build a fresh one. A handler polls once a second and copies the room
 * class's static log text into the log view. Button listeners are set both in anhXa and again in
 * onCreate, and the later ones replace the earlier.
 */
package com.meltalor.yjrrtt;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import up.hop.qua.uplv.player.player;
import up.hop.qua.uplv.player.room;

public class MainActivity extends AppCompatActivity {
    /**
     * Static reference to the most recently created instance, assigned in onCreate after the views
     * are bound.
     */
    public static MainActivity jFrameMain;
    Handler hd = new Handler();
    TextView log;

    public Button buttonStart;
    public Button buttonEND;
    public EditText ten1;
    public EditText mk1;
    public EditText ten2;
    public EditText mk2;
    public EditText phong;
    public EditText kv;
    public EditText pass;
    /**
     * Only its length (5) is used here, to size both arrays, and the shown code only ever touches
     * index 0.
     */
    String[] dataSpinner = new String[]{"Key Số 1", "Key Số 2", "Key Số 3", "Key Số 4", "Key Số 5"};
    Thread[] listThread;
    /**
     * Static so it outlives a single activity instance; onCreate allocates it only when null, so a
     * running room stays reachable after the activity is recreated.
     */
    static room[] listRoom;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        anhXa();

        jFrameMain = this;
        // The thread array is rebuilt for every instance while listRoom is kept, so a recreated
        // activity holds no reference to an earlier thread.
        listThread = new Thread[dataSpinner.length];
        if (listRoom == null) listRoom = new room[dataSpinner.length];
        viewLog();
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callStart();
            }
        });
        buttonEND.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callStop();
            }
        });
    }

    /**
     * Binds every view by ID and wires both buttons; it must run before viewLog and before any
     * handler reads the EditText fields.
     */
    private void anhXa() {
        listThread = new Thread[dataSpinner.length];
        if (listRoom == null) listRoom = new room[dataSpinner.length];
        log = findViewById(R.id.textViewLog);
        ten1 = findViewById(R.id.ten1);
        mk1 = findViewById(R.id.mk1);
        ten2 = findViewById(R.id.ten2);
        mk2 = findViewById(R.id.mk2);
        phong = findViewById(R.id.phong);
        kv = findViewById(R.id.kv);
        pass = findViewById(R.id.pass);
        buttonStart = findViewById(R.id.buttonStart);
        buttonEND = findViewById(R.id.buttonEND);
        buttonEND.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callStop();
            }
        });
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callStart();
            }
        });
    }

    public void callStart() {
        // A non-null slot 0 means a room is already running, so the message goes to that room's
        // log instead of starting a second one.
        if (listRoom[0] != null) {
            listRoom[0].showLog("Đã bắt đầu rồi!");
        } else {

            // Eight slots are allocated but only the first two are filled; the rest are passed to
            // room as null.
            player[] players = new player[8];
            players[0] = new player(ten1.getText().toString(), mk1.getText().toString(), 0);
            players[1] = new player(ten2.getText().toString(), mk2.getText().toString(), 1);
            try {
                // Byte.parseByte accepts only -128 to 127, so empty, non-numeric or out-of-range
                // input such as "200" throws; the catch then shows a toast and returns before
                // anything is stored or started.
                listRoom[0] = new room("", pass.getText().toString(), Byte.parseByte(phong.getText().toString()), Byte.parseByte(kv.getText().toString()), players);
            } catch (NumberFormatException e) {
                showToast("Phòng hoặc khu vực không hợp lệ!");
                return;
            }

            // room.start runs off the UI thread; if it throws, the trace is printed but slot 0
            // stays set, so Start keeps refusing until Stop clears it.
            listThread[0] = new Thread() {
                public void run() {
                    try {
                        listRoom[0].start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            listThread[0].start();
        }
    }

    public void callStop() {
        // Clearing slot 0 after killRoom is what lets a later Start build a new room.
        if (listRoom[0] != null) {
            listRoom[0].showLog("Đã dừng!");
            listRoom[0].killRoom();
            listRoom[0] = null;
        } else {
            showToast("Không tìm thấy key!");
        }
    }

    private void viewLog() {
        // Drops any pending poll first so calling viewLog again does not stack a second one-second
        // loop.
        hd.removeCallbacksAndMessages(null);
        hd.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shows the static room.log text, which is shared by every room, not a
                // per-instance log.
                if (listRoom[0] != null) {
                    log.setText(room.log);
                } else {
                    log.setText("Không tìm thấy lịch sử!");
                }
                // Reposts itself every 1000 ms until onDestroy removes the handler's callbacks.
                hd.postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Ends the polling loop so the runnable no longer touches views of a destroyed activity.
        hd.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void showToast(String s){
        Toast.makeText(this,s,Toast.LENGTH_SHORT).show();
    }

    /**
     * Overwrites the file at the given path with the string; any failure prints a trace and shows
     * a toast.
     */
    public void saveFile(String uri, String contain) {
        File newTextFile = new File(uri);
        try (FileWriter fw = new FileWriter(newTextFile)) {
            fw.write(contain);
        } catch (Exception iox) {
            iox.printStackTrace();
            showToast("Lỗi lưu file!");
        }
    }

    /**
     * Reads one character at a time, appending by string concatenation and echoing each character
     * to standard output; on any error it shows a toast and returns an empty string, so a failed
     * read and an empty file look the same to the caller.
     */
    public String openFile(String uri) {
        try (FileReader reader = new FileReader(uri)) {
            String kqString = "";
            int character;
            while ((character = reader.read()) != -1) {
                kqString = kqString + (char) character;
                System.out.print((char) character);
            }
            return kqString;
        } catch (Exception e) {
            showToast("Lỗi mở file!");
        }
        return "";
    }
}

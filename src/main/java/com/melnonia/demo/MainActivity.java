/*
 * Activity that, on start, copies two bundled firmware images into app-specific external storage,
 * opens the printer serial connection through SerialAdmin, and reads a version reply to decide
 * which of the two download buttons stay enabled. The serial receive listener writes the version
 * field, which onCreate polls briefly and the serial download thread later reads. Each download
 * button runs DownLoadProgram on a worker thread and posts progress callbacks to the UI thread
 * through runOnUiThread to drive the progress bar and re-enable buttons. Two extra buttons send a
 * write to the serial port and report whether it returned nonzero.
 */
package com.melnonia.demo;

import OnePlusOneAndroidSDK.Printer.SerialAdmin;
import OnePlusOneAndroidSDK.Printer.UsbAdmin;
import OnePlusOneAndroidSDK.ScalesOS.ScalesSDK;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    public UsbAdmin musbAdmin;
    public SerialAdmin mserialAdmin;
    private boolean isNew = false;
    private boolean isclose = false;

    /**
     * Holds the reply text from the first "_1." onward. It is cleared in onCreate before the query
     * and read by the serial download thread to decide whether to wait for a restart.
     */
    private String version;

    // 初始化USB 页面按键View
    public Button btnUSB;
    public Button btnSerial;
    public Button btnScale;
    public ProgressBar progressBar;
    public TextView log;

    //新建条码秤SDK
    public ScalesSDK mscales;


    /**
     * Copies an asset into getExternalFilesDir(null) under outName in 1024-byte chunks, but only
     * when that file does not exist yet, so a file from an earlier run is kept as it is. On any
     * exception the partly written file is deleted, so the next start copies it again.
     */
    private void copyAsset(String assetName,String outName) {
        File file = new File(getExternalFilesDir(null), outName);
        if (!file.exists()) {
            AssetManager assetMg = this.getAssets();
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = assetMg.open(assetName);
                out = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int size = 0;
                while ((size = in.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }

                in.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 获取USB 页面按键引用，并注册按键事件
        btnUSB = findViewById(R.id.btnUSB);
        btnUSB.setOnClickListener(this);

        // 获取Serial 页面按钮引用，并注册按击事件
        btnSerial = findViewById(R.id.btnSerial);
        btnSerial.setOnClickListener(this);

        // 获取进度和日志展示在UI上的预留。
        progressBar = findViewById(R.id.progressBar);
        log = findViewById(R.id.log);
        //启用防阳光
        findViewById(R.id.btnEnablePaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A nonzero WriteData return is reported as success and 0 as failure, the same
                // reading used by the startup query and by the serial download thread.
                if (mserialAdmin.WriteData(new byte[] {}) != 0) {
                    log.setText("启用防阳光成功");
                } else {
                    log.setText("启用防阳光失败");
                }
            }
        });
        //不启用防阳光
        findViewById(R.id.btnDisEnablePaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mserialAdmin.WriteData(new byte[] {}) != 0) {
                    log.setText("不启用防阳光成功");
                } else {
                    log.setText("不启用防阳光失败");
                }
            }
        });



        // Both images must be in place before a download button is pressed, since the click
        // handlers read 00.bin and 01.bin from this same directory.
        copyAsset("C-L1027.bin","00.bin");
        copyAsset("C-L1143.bin","01.bin");

        mserialAdmin = SerialAdmin.getInstance(this);
        // The listener keeps everything from the first "_1." in the trimmed reply to its end. For
        // a reply "ABC_1.01.25", indexOf gives 3 and version becomes "_1.01.25". A reply without
        // "_1." leaves version unchanged.
        mserialAdmin.setReceiveDataChangedListener(new SerialAdmin.ReceiveDataChangedListener() {

            @Override
            public void onReceiveData(byte[] datas) {
                String tmp = new String(datas).trim();
                Log.d(TAG, "onReceiveData tmp: " + tmp);
                int res = tmp.indexOf("_1.");
                Log.d(TAG, "onReceiveData res: " + res);
                if (res >= 0) {
                    version = String.valueOf(tmp.toCharArray(), res, tmp.length() - res);
                    Log.d(TAG, "onReceiveData: " + version);
                }
            }
        });

        if (mserialAdmin.Open(new File(""))) {
            Toast.makeText(this, "打开打印机串口成功！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }

        // Cleared right before the query so the loop below stops only once the listener has stored
        // a new value.
        version = "";

        byte[] cmd = {0x1d, 'e'};
        // A zero return from this write ends startup here, leaving version empty and both download
        // buttons enabled.
        if (mserialAdmin.WriteData(cmd) == 0) {
            version = "";
            return;
        }

        // Polls up to 200 times with 1 ms sleeps, so onCreate blocks the UI thread for roughly 200
        // ms or more while waiting for the listener to replace version.
        for (int i = 0; i < 200; i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (version != "") {
                break;
            }
        }

        // 等待期间未收到版本号
        if (version == "") {
            return;
        }

        // The received version is appended to the activity title. A version starting with "_1.01."
        // disables the USB button, one starting with "_1.00." disables the serial button, and any
        // other leaves both enabled.
        setTitle(getTitle() + version);
        if (version.indexOf("_1.01.") == 0  ) {
            setTitle(getTitle() + "");
            btnUSB.setEnabled(false);
            btnSerial.setText(btnSerial.getText() + "");
        } else if (version.indexOf("_1.00.") == 0)
        {
            btnSerial.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnUSB:
                // Both buttons are disabled while the download runs. The callback re-enables only
                // btnSerial, when code is 1 or negative, so btnUSB stays disabled afterwards.
                btnUSB.setEnabled(false);
                btnSerial.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String BIN_PATH1 = getExternalFilesDir(null) + "/00.bin";
                        Log.d(TAG, "onClick: getExternalFilesDir " + BIN_PATH1);
                        // DownLoadProgram runs on this worker thread. Each progress callback is
                        // posted to the UI thread, where total becomes the bar maximum and process
                        // becomes its position.
                        mserialAdmin.DownLoadProgram(BIN_PATH1, new SerialAdmin.DownLoadProcessChangedListener() {
                            @Override
                            public void OnDownLoadProcessChanged(final int code, final int process, final int total) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setMax(total);
                                        progressBar.setProgress(process);
                                        if (code == 1) {
                                            log.setText("");
                                            btnSerial.setEnabled(true);
                                        } else if (code < 0) {
                                            log.setText("");
                                            btnSerial.setEnabled(true);
                                        } else if (code == 0) {
                                            log.setText("");
                                        }
                                    }
                                });
                            }
                        });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }).start();
                break;
            case R.id.btnSerial:
                btnUSB.setEnabled(false);
                btnSerial.setEnabled(false);
                new Thread(new Runnable() {
                    // i is a field of this Runnable rather than a loop local so the anonymous
                    // listener below can read it, because Java lets inner classes capture only
                    // effectively final locals.
                    int i = 1;
                    @Override
                    public void run() {
                        final String BIN_PATH2 = getExternalFilesDir(null) + "/01.bin";
                        Log.d(TAG, "onClick: getExternalFilesDir " + BIN_PATH2);
                        int ret = 0;
                        // Tries the download up to three times and stops early when
                        // DownLoadProgram returns 1.
                        for (i = 1; i <= 3; i++) {
                            ret = mserialAdmin.DownLoadProgram(BIN_PATH2, new SerialAdmin.DownLoadProcessChangedListener() {
                                // Copies the attempt number when each listener is created, so
                                // callbacks from attempt 1 or 2 still see their own number after i
                                // has moved on. Only a negative code on attempt 3 re-enables
                                // btnSerial.
                                final int attempt = i;
                                @Override
                                public void OnDownLoadProcessChanged(final int code, final int process, final int total) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setMax(total);
                                            progressBar.setProgress(process);
                                            if (code == 1) {
                                                log.setText("");
                                            } else if (code < 0) {
                                                if (attempt == 3) {
                                                    btnSerial.setEnabled(true);
                                                    log.setText("");
                                                }
                                            } else if (code == 0) {
                                                log.setText("");
                                            }
                                        }
                                    });
                                }
                            });
                            if (ret == 1) {
                                break;
                            }
                        }
                        // A final result of 0 ends the thread with both buttons still disabled,
                        // unless the third attempt reported a negative code.
                        if (ret == 0) {
                            return;
                        }
                        // The restart wait happens only for versions of at least 8 characters
                        // whose characters at indexes 6 and 7 form a number of 27 or less. For
                        // "_1.01.25" that number is 25, so the thread waits, while "_1.01.30" or a
                        // shorter version returns here.
                        if (version.length() < 8 || Integer.parseInt(version.substring(6, 8)) > 27) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                log.setText(log.getText() + " 请稍候,打印机正在重启中...");
                            }
                        });
                        try {
                            // After telling the user the printer is restarting, the worker thread
                            // sleeps 17.5 s before the next write is sent.
                            Thread.sleep(17500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This write runs inside runOnUiThread, so it happens on the UI
                                // thread, and btnSerial is re-enabled whatever its result.
                                if (mserialAdmin.WriteData(new byte[]{}) != 0) {
                                    log.setText("不启用防阳光成功");
                                } else {
                                    log.setText("不启用防阳光失败");
                                }
                                btnSerial.setEnabled(true);
                            }
                        });
                    }
                }).start();
                break;
            default:
                break;
        }
    }
}

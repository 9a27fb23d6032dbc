// Stand-in for the printer vendor's SDK together with the printer on its serial port. A printer is attached
// when the system property printer.version is set; it reports that value as its firmware version.
package OnePlusOneAndroidSDK.Printer;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SerialAdmin {

    public interface ReceiveDataChangedListener {
        void onReceiveData(byte[] datas);
    }

    public interface DownLoadProcessChangedListener {
        void OnDownLoadProcessChanged(int code, int process, int total);
    }

    private static final byte[] VERSION_QUERY = {0x1d, 'e'};
    private static SerialAdmin instance;
    private ReceiveDataChangedListener receiver;
    // the open printer's firmware version; null while no printer is open
    private String version;

    public static synchronized SerialAdmin getInstance(Context context) {
        if (instance == null) {
            instance = new SerialAdmin();
        }
        return instance;
    }

    public void setReceiveDataChangedListener(ReceiveDataChangedListener listener) {
        receiver = listener;
    }

    public boolean Open(File port) {
        version = System.getProperty("printer.version");
        return version != null;
    }

    public int WriteData(byte[] data) {
        if (version == null) {
            return 0;
        }
        if (Arrays.equals(data, VERSION_QUERY)) {
            // the printer answers on the port, where a reader thread passes it on
            final byte[] reply = version.getBytes();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    receiver.onReceiveData(reply);
                }
            }).start();
        }
        return 1;
    }

    public int DownLoadProgram(String path, DownLoadProcessChangedListener listener) {
        File file = new File(path);
        int total = (int) file.length();
        try (InputStream in = new FileInputStream(file)) {
            if (version == null) {
                throw new IOException("no printer is open");
            }
            byte[] block = new byte[1024];
            int sent = 0;
            int size;
            while ((size = in.read(block)) != -1) {
                sent += size;
                listener.OnDownLoadProcessChanged(0, sent, total);
            }
            listener.OnDownLoadProcessChanged(1, total, total);
            return 1;
        } catch (IOException e) {
            listener.OnDownLoadProcessChanged(-1, 0, total);
            return 0;
        }
    }
}

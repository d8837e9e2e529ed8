/*
 * Loads a server list from an XML file in the app's private files directory and parses it with
 * `ServerHandler`. If that file does not exist yet, it is first created by copying the asset with
 * the same name. `getLocalServerList` returns null when the file cannot be obtained or parsed.
 */
package com.bravidor.friend;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ServersLibrary {

    private final Context context;

    private final String fileName;

    public ServersLibrary(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public List<Server> getLocalServerList() {
        // Stays null, not empty, when the file is unavailable or parsing throws.
        List<Server> serverList = null;
        File file = getLocalFile(fileName);
        if (file != null) {
            try {
                // 工厂化SAX解析器
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // 实例化SAX解析器
                SAXParser saxParser = factory.newSAXParser();
                ServerHandler handler = new ServerHandler();
                InputStream instream = new FileInputStream(file);
                // The inner `finally` closes the file even when parsing throws; the outer `catch`
                // then discards the exception.
                try {
                    // 调用实例化好的SAX处理器来处理XML流
                    saxParser.parse(instream, handler);
                } finally {
                    instream.close();
                }
                serverList = handler.getServers();
            } catch (Exception e) {
            }
        }
        return serverList;
    }

    private File getLocalFile(String fileName) {
        // For `fileName` "servers.xml" the path becomes `getFilesDir()` + "/servers.xml".
        String filePath = context.getFilesDir().getAbsolutePath() + "/" + fileName;
        File file = new File(filePath);
        // An existing file is used as it is and is never refreshed from the assets.
        if (!file.exists()) {
            /**
             * Load file from assets
             */
            try {
                // A missing asset makes `open` throw, which leads to the same delete-and-null path
                // as a failed copy.
                copyFileUsingStream(context.getAssets().open(fileName), file);
            } catch (Exception e) {
                // A copy that failed partway leaves no truncated file to be parsed later.
                file.delete();
                file = null;
                e.printStackTrace();
            }
        }
        return file;
    }

    private static void copyFileUsingStream(InputStream is, File dest) throws IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(dest);
            // Copies in 16 KB chunks until `read` returns -1 at the end of the stream.
            byte[] buffer = new byte[16384]; // 16kb
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            // Both the asset stream and the destination stream are closed here, so the caller must
            // not reuse the passed stream.
            is.close();
            os.close();
        }
    }
}

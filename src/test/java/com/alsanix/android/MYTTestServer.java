package com.alsanix.android;

import com.alsanix.android.server.MYTServerRequestUtil;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.MYTContentServer;

/**
 * A test's replacement content server (stubs/contentserver) on a free loopback port, with the app
 * pointed at it for the test. It serves the packaged content and the server's data, and over them
 * the data files the test puts.
 */
public class MYTTestServer extends ExternalResource {

    private File mDataFolder;
    private MYTContentServer mServer;

    @Override
    protected void before() throws IOException {
        mDataFolder = Files.createTempDirectory("contentserver").toFile();
        // The test's folder is added after the default folders, which is how the files it puts lay
        // over theirs.
        List<File> folders = new ArrayList<>(Arrays.asList(MYTContentServer.defaultDataFolders(new File("."))));
        folders.add(mDataFolder);
        mServer = new MYTContentServer(folders.toArray(new File[0]));
        // Port 0 takes any free port. The value start returns is what the app is pointed at.
        System.setProperty(MYTServerRequestUtil.SERVER_PROPERTY, mServer.start(0));
    }

    @Override
    protected void after() {
        mServer.stop();
        // Cleared so that a later test does not reach this stopped server.
        System.clearProperty(MYTServerRequestUtil.SERVER_PROPERTY);
        // putData writes only direct files, so deleting one level empties the folder before it is
        // removed.
        for (File file : mDataFolder.listFiles()) {
            file.delete();
        }
        mDataFolder.delete();
    }

    /**
     * A JSON data file laid over the server's (e.g. an app.json with a new tour), served from the
     * next request on.
     */
    public void putData(String name, String json) throws IOException {
        Files.write(new File(mDataFolder, name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    public MYTContentServer get() {
        return mServer;
    }
}

package com.selrerex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import br.com.briviren.game.BriviRenApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherUpdateTest {
    private LauncherHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new LauncherHarness();
        LauncherHarness.network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(BriviRenApplication.GetExternalPath() + "data/" + name).toPath()));
    }

    @Test
    public void freshInstallDownloadsTheFullTreeAndSavesTheCommit() throws Exception {
        LauncherActivity launcher = harness.start();
        LauncherHarness.waitFor(() -> launcher.findViewById(R.id.startGameButton).isEnabled());
        assertEquals("Welcome to the game, version 2.\n", read("readme.txt"));
        assertEquals("MAPDATA 0101 1010 0110\n", read("map.dat"));
        assertEquals("c2", launcher.getSharedPreferences("BriviRenLauncher", Context.MODE_PRIVATE).getString("CurrentCommit", ""));
        assertEquals("Ready to play", harness.stage());
    }
}

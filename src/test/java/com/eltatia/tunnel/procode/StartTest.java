package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Spinner;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import unnamed.SpinnerUtil;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheDefaultConfigsNetworksAndServers() throws Exception {
        OpenVPNClient a = new Host().launch(new Intent()).get();
        Spinner networks = a.findViewById(R.id.networks), servers = a.findViewById(R.id.profile);
        assertEquals(3, SpinnerUtil.getCount(networks));
        assertEquals("Direct TCP", ((JSONObject) networks.getItemAtPosition(0)).getString("Name"));
        assertEquals(3, SpinnerUtil.getCount(servers));
        assertEquals("Auto Server", SpinnerUtil.getItemText(servers, 0));
        assertEquals("Local Server 2", SpinnerUtil.getItemText(servers, 2));
        assertEquals(true, new File(a.getFilesDir(), "Local+Server+1.ovpn").exists());
    }
}

/*
 * Robolectric tests of the OpenVPNClient screen launched through Host: the networks and servers
 * its spinners list at start, its removal from OpenVPNService's receivers list on destroy, and
 * that a paused screen stops rewriting its iplocal line. Each test drives the activity's lifecycle
 * through the ActivityController that launch returns.
 */
package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;
import com.eltatia.tunnel.procode.service.OpenVPNService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import unnamed.SpinnerUtil;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheDefaultConfigsNetworksAndServers() throws Exception {
        OpenVPNClient a = new Host().launch(new Intent()).get();
        Spinner networks = a.findViewById(R.id.networks), servers = a.findViewById(R.id.profile);
        // Network items are JSONObjects read by their "Name" key, while server items are checked
        // by the text the spinner shows.
        assertEquals(3, SpinnerUtil.getCount(networks));
        assertEquals("Direct TCP", ((JSONObject) networks.getItemAtPosition(0)).getString("Name"));
        assertEquals(3, SpinnerUtil.getCount(servers));
        assertEquals("Auto Server", SpinnerUtil.getItemText(servers, 0));
        assertEquals("Local Server 2", SpinnerUtil.getItemText(servers, 2));
        // Start also writes a profile file for Local Server 1, with each space in the name turned
        // into '+'.
        assertEquals(true, new File(a.getFilesDir(), "Local+Server+1.ovpn").exists());
    }

    @Test
    public void aDestroyedScreenNoLongerGetsTheServicesEvents() throws Exception {
        Host host = new Host();
        ActivityController<OpenVPNClient> c = host.launch(new Intent());
        Field field = OpenVPNService.class.getDeclaredField("receivers");
        field.setAccessible(true);
        // field.get returns the service's own list object, so the later check passes only if
        // destroy removes the activity from it.
        List<?> receivers = (List<?>) field.get(host.service(OpenVPNService.class));
        assertTrue(receivers.contains(c.get()));
        c.destroy();
        assertFalse(receivers.contains(c.get()));
    }

    @Test
    public void aPausedScreenNoLongerUpdatesTheLocalNetworkLine() throws Exception {
        ActivityController<OpenVPNClient> c = new Host().launch(new Intent());
        c.pause().resume().pause();
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(); // updates posted before the pause
        TextView line = (TextView) c.get().findViewById(R.id.iplocal);
        // A marker that any update still reaching the main looper would overwrite.
        line.setText("paused");
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals("paused", line.getText().toString());
    }
}

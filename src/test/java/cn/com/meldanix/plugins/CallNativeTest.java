/*
 * Checks how CallNative guards its calls. An empty argument array is refused at once with an
 * error. Without storage permissions a call is parked while READ and WRITE_EXTERNAL_STORAGE are
 * requested, then failed with PERMISSION_DENIED or run once they are granted. After a grant, a
 * later call is answered in the same exec.
 */
package cn.com.meldanix.plugins;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import cn.com.meldanix.inbao.Page;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallNativeTest {
    private final Page page = new Page();

    @After
    public void stop() {
        page.controller.destroy();
    }

    @Test
    public void callWithoutArgsIsRefused() throws Exception {
        assertEquals(List.of("F09 CallNative1 s参数格式不正确。"), page.exec("CallNative", "MgrInbao", "[]"));
    }

    @Test
    public void deniedPermissionsFailTheParkedCall() throws Exception {
        // An empty list means the call was parked, not answered, because this test's Page started
        // without storage permissions.
        assertEquals(List.of(), page.exec("CallNative", "Unknown", "[{}]"));
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);

        assertEquals(List.of("F09 CallNative1 sPERMISSION_DENIED"), page.answer(false));
    }

    @Test
    public void grantedPermissionsRunTheParkedCallThenCallsRunAtOnce() throws Exception {
        assertEquals(List.of(), page.exec("CallNative", "Unknown", "[{}]"));

        // An unknown JsCall answers an empty object.
        assertEquals(List.of("S01 CallNative1 s{}"), page.answer(true));
        // Page numbers callback ids per instance, so the second call is CallNative2, answered at
        // once now that permissions are held.
        assertEquals(List.of("S01 CallNative2 s{}"), page.exec("CallNative", "Unknown", "[{}]"));
    }
}

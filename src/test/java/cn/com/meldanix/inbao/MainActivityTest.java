/*
 * Starts the app through Page and checks that AppUtil and FileReceiver hold the same launcher
 * activity, which shows both plugins were started with it.
 */
package cn.com.meldanix.inbao;

import static org.junit.Assert.assertSame;

import cn.com.meldanix.common.AppUtil;
import cn.com.meldanix.plugins.FileReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsBothPlugins() {
        Page page = new Page();
        assertSame(page.activity, AppUtil.mainActivity);
        assertSame(page.activity, FileReceiver.cordova.getActivity());
        page.controller.destroy();
    }
}

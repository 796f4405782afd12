/*
 * Calls PhoneModule.toCall as the uni-app host would, with an empty login name. It checks that the
 * error text reaches the JavaScript callback exactly once, and that a second call's error goes
 * only to that second call's callback. Each check follows an idle of the main looper.
 */
package com.example.mylibrary;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneModuleTest {

    @Test
    public void toCallWithEmptyLoginNameAnswersTheCallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PhoneModule module = new PhoneModule();
        // Set the way the host sets it before calling any module method.
        module.mUniSDKInstance = new UniSDKInstance(app);
        List<Object> answers = new ArrayList<>();

        // answers::add records every value the callback is invoked with.
        module.toCall("", "secret", "10086", "{}", answers::add);
        ShadowLooper.idleMainLooper();

        assertEquals(1, answers.size());
        assertEquals("账户名为空", answers.get(0));

        // A later call's error goes to its own callback only.
        List<Object> laterAnswers = new ArrayList<>();
        module.toCall("", "secret", "10086", "{}", laterAnswers::add);
        ShadowLooper.idleMainLooper();
        // The first list still holds a single answer, so the earlier callback is not invoked
        // again.
        assertEquals(1, answers.size());
        assertEquals(List.of("账户名为空"), laterAnswers);
    }
}

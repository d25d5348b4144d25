package com.ixsano.device;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Part of the device stand-in: Robolectric runs the @Resetter methods of its own shadow providers
 * only, so this provider runs those of the device shadows after each test. The shadows themselves
 * are registered in robolectric.properties. Robolectric loads it in each sandbox, so it must not
 * be instrumented with the rest of com.ixsano.
 */
@DoNotInstrument
public class DeviceResetter implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowKey.reset();
        ShadowSerial.reset();
        ShadowRfid.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}

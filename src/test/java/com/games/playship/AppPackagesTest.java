/*
 * Checks that the app's packages, as JsHost loads them, hand out exactly these eight JS names;
 * comparing TreeSets ignores order, so a missing, extra or renamed module fails.
 */
package com.games.playship;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AppPackagesTest extends JsHost {
    @Test
    public void packagesHandOutEveryModuleUnderItsJsName() {
        assertEquals(new TreeSet<>(Set.of("RNFDsdk", "LoadAppLibModule", "PlaystoreInAppUpdateModule", "DistributeRetriever",
                "TruecallerModule", "SmsRetrieverModule", "PhoneNumberHintPickerModule", "InstalledAppRetriever")),
                new TreeSet<>(modules.keySet()));
    }
}

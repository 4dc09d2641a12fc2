/*
 * Checks that FirmwaresLoader reads the firmware list served by a Cloud built on a given file,
 * where each record takes four lines: model, version, signature and download URL. Of the two
 * records only the second is kept, with all three of its fields intact. isNewerThan is then
 * checked against versions that differ in build number and in major/minor parts.
 */
package com.milator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Cloud;
import unnamed.FirmwareInfo;
import unnamed.FirmwaresLoader;

public class FirmwareRecordsTest extends AppCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsTheKnownRecordsAndComparesBuildNumbers() throws Exception {
        File list = folder.newFile("NewFirmware.txt");
        Files.write(list.toPath(), String.join("\n", "WeMoMaker", "WeMo_WW_2.00.11200.PVT-OWRT-Maker", "c2ln",
                "https://fw.xbcs.net/wemo/maker.bin", "WeMoSignedInsight", "WeMo_WW_2.00.11100.PVT-OWRT-SNS",
                "c2lnbmF0dXJl", "https://fw.xbcs.net/wemo/sns.bin").getBytes());
        // The shared cloud is stopped so a new one can take the same ports with this list file.
        cloud.stop();
        cloud = new Cloud(Cloud.API_PORT, Cloud.FIRMWARE_PORT, list);
        cloud.start();
        AtomicReference<Map> loaded = new AtomicReference<>();
        // run is called on this thread, so loaded is already set when the asserts read it.
        new FirmwaresLoader(loaded::set).run();

        assertEquals("[WeMoSignedInsight]", loaded.get().keySet().toString());
        FirmwareInfo info = (FirmwareInfo) loaded.get().get("WeMoSignedInsight");
        assertEquals("WeMo_WW_2.00.11100.PVT-OWRT-SNS c2lnbmF0dXJl https://fw.xbcs.net/wemo/sns.bin",
                info.getVersion() + " " + info.getSignature() + " " + info.getUrl());
        // Only the build number decides: 11100 beats 11057 even though 2.10 is above 2.00, the
        // equal 11100 is not newer, and 11200 wins even though 1.00 is below 2.00.
        assertTrue(info.isNewerThan("WeMo_WW_2.10.11057.PVT"));
        assertFalse(info.isNewerThan("WeMo_WW_2.00.11100.PVT"));
        assertFalse(info.isNewerThan("WeMo_WW_1.00.11200.PVT"));
    }
}

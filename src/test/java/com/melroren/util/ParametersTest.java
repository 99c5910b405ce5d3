package com.melroren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParametersTest
{
    @Test
    void readsTypedSettingsWithReferencesAndGivesZeroOrNullForAMissingKey(@TempDir Path folder) throws Exception
    {
        Parameters parameters = new Parameters().clone();
        assertTrue(parameters.getPropertyAsPattern("valid.domains").matcher("http://www.lodgelane.com/x").matches());

        parameters.loadParameters(new ByteArrayInputStream("home=/opt\nlogs={home}/logs\nkind=A\npathA=/var\nnested={path{kind}}"
                .getBytes(StandardCharsets.UTF_8)));
        Path settings = Files.writeString(folder.resolve("more.properties"), "count=12\nwhen=2026-12-16\nnames=a,b,c\n");
        parameters.loadParameters(settings.toString());

        assertEquals(new File("/opt/logs"), parameters.getPropertyAsFile("logs"));
        assertEquals("/var", parameters.getPropertyXlated("nested"));
        assertEquals(12, parameters.getPropertyAsInt("count"));
        assertEquals(new GregorianCalendar(2026, 11, 16).getTime(), parameters.getPropertyAsDate("when", "yyyy-MM-dd"));
        assertEquals(List.of("a", "b", "c"), parameters.getPropertyAsList("names", ","));
        assertEquals(0, parameters.getPropertyAsInt("missing"));
        assertNull(parameters.getPropertyAsFile("missing"));
    }
}

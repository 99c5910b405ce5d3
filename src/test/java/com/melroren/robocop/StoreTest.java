package com.melroren.robocop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melroren.Console;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StoreTest
{
    private static void deleteDatabase() throws Exception
    {
        Files.deleteIfExists(Path.of(System.getenv("CATALINA_HOME"), "conf", "melroren.mv.db"));
    }

    @Test
    void createsBothTablesOnAFreshDatabaseAndTheFirstCallWorks() throws Exception
    {
        deleteDatabase();
        assertEquals("", Console.printed(() -> new IPs().selectIps()));
        new Entities().insertEntity("Testbot", "bot");
        new IPs().insertIp("Testbot", "10.0.0.1");
        assertEquals("10.0.0.1", new IPs().selectIps().get(0).getIp());
        new IPs().insertIp("Testbot", "2001:db8:85a3:0:0:8a2e:370:7334");
        assertEquals(1, new IPs().selectIp("2001:db8:85a3:0:0:8a2e:370:7334").getVisits());

        deleteDatabase();
        assertEquals("", Console.printed(() -> new Entities().insertEntity("Testbot", "bot")));
        assertEquals(1, new Entities().selectEntity("Testbot").getVisits());
    }

    @Test
    void entitiesMainResetsOneOrEveryEntityAndDeletesOne()
    {
        Entities entities = new Entities();
        entities.deleteEntity("Testbot");
        entities.deleteEntity("Otherbot");
        entities.insertEntity("Testbot", "bot");
        entities.insertEntity("Otherbot", "bot");

        Entities.main(new String[] {"reset", "Testbot"});
        assertEquals(0, entities.selectEntity("Testbot").getVisits());
        assertEquals(1, entities.selectEntity("Otherbot").getVisits());
        Entities.main(new String[] {"reset"});
        assertEquals(0, entities.selectEntity("Otherbot").getVisits());
        Entities.main(new String[] {"delete", "Testbot"});
        assertNull(entities.selectEntity("Testbot"));
    }

    @Test
    void ipsMainSelectsResetsAndDeletes()
    {
        new Entities().insertEntity("Testbot", "bot");
        IPs ips = new IPs();
        ips.deleteIp("10.0.0.2");
        ips.deleteIp("10.0.0.3");
        ips.insertIp("Testbot", "10.0.0.2");
        ips.insertIp("Testbot", "10.0.0.2");
        ips.insertIp("Testbot", "10.0.0.3");

        String rows = Console.printed(() -> IPs.main(new String[] {"select"}));
        assertTrue(rows.matches("(?s).*Testbot +\t10\\.0\\.0\\.2 +\t[^\t]+\t2\t.*"), rows);
        IPs.main(new String[] {"reset", "10.0.0.2"});
        assertEquals(0, ips.selectIp("10.0.0.2").getVisits());
        assertEquals(1, ips.selectIp("10.0.0.3").getVisits());
        IPs.main(new String[] {"reset"});
        assertEquals(0, ips.selectIp("10.0.0.3").getVisits());
        IPs.main(new String[] {"delete", "10.0.0.2"});
        assertNull(ips.selectIp("10.0.0.2"));
    }
}

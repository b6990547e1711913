package jModule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Against stubs/nagios.json: web1's Current Load has load1, load5 and load15. */
class PNP4NagiosTest {
    @TempDir
    Path dir;
    MetricsManager mm;

    /**
     * The singleton is re-initialised per test on a fresh config, so its log lands in this test's
     * directory.
     */
    @BeforeEach
    void configure() throws Exception {
        ConfigurationManager cm = ConfigurationManager.getInstance();
        cm.init(StandIns.config(dir).toString());
        mm = new MetricsManager(cm);
    }

    Double measure(String service, String perfdata, String operator, String multivalue) {
        return new PNP4Nagios(mm, "web1", service, perfdata, "1", "h", operator, multivalue).getData();
    }

    /**
     * Over 1 and 2 once NaN is dropped: avg 1.5, max 2, min 1, sum 3.
     */
    @Test
    void operatorsReduceADatasourceOverTheIntervalSkippingNaN() {
        // load5 in the last hour: 1, NaN, 2 (the 8 before it is outside)
        assertEquals(List.of(1.5, 2.0, 1.0, 3.0), List.of(measure("Current Load", "load5", "avg", ""),
                measure("Current Load", "load5", "max", ""), measure("Current Load", "load5", "min", ""),
                measure("Current Load", "load5", "sum", "")));
    }

    /**
     * load(5|15) keeps 2 and 0.5: min 0.5, max 2, avg 1.25, sum 2.5.
     */
    @Test
    void lastTakesTheNewestValuesAndMultivalueCombinesThoseThePerfdataKeeps() {
        // newest: load1 3, load5 2, load15 0.5; without multivalue the first is taken
        assertEquals(List.of(3.0, 0.5, 2.0, 1.25, 2.5), List.of(measure("Current Load", "", "last", ""),
                measure("Current Load", "load(5|15)", "last", "min"), measure("Current Load", "load(5|15)", "last", "max"),
                measure("Current Load", "load(5|15)", "last", "avg"), measure("Current Load", "load(5|15)", "last", "sum")));
    }

    @Test
    void anUnknownServiceGivesNaNAndAWarning() throws Exception {
        assertEquals(Double.NaN, measure("Nope", "", "last", ""));
        assertTrue(StandIns.read(dir.resolve("config.xml"), "logpath").contains("warning code: 404  web1 DOES NOT HAVE SRV: Nope"));
    }
}

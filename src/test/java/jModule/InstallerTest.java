package jModule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jena.sparql.exec.QueryExec;
import org.apache.jena.system.Txn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class InstallerTest {

    /** Each icr:ServiceMetric of an output file as one line, its time left out. */
    static List<String> metrics(String rdf) throws Exception {
        // Every element named icr:ServiceMetric is taken, in document order, wherever it sits in
        // the file.
        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(rdf))).getElementsByTagName("icr:ServiceMetric");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < entries.getLength(); i++) {
            String line = "";
            // Children are joined in their document order, which the expected lines such as
            // disk_used 25 % web1 rely on.
            for (Node field = entries.item(i).getFirstChild(); field != null; field = field.getNextSibling()) {
                if (!field.getNodeName().equals("icr:atTime")) {
                    String text = field.getTextContent();
                    // A field with no text is a reference, so its rdf:resource attribute is used
                    // instead, giving the node URL that ends each line.
                    line += " " + (text.isEmpty() ? ((Element) field).getAttribute("rdf:resource") : text);
                }
            }
            lines.add(line.trim());
        }
        return lines;
    }

    @Test
    void bothPhasesWriteTheMetricsOfEachHostAndSendThemToTheKB(@TempDir Path dir) throws Exception {
        // Clears the shared KB in a write transaction so the later query sees only this run's
        // triples.
        Txn.executeWrite(StandIns.kb, StandIns.kb::clear);
        Path config = StandIns.config(dir);
        // With only -c, the run uses the metrics file the copied config already names.
        assertTrue(StandIns.run("-c", config.toString()).contains("SUCCESS, END OF PROGRAM"));
        assertEquals(List.of(
                "load_now 3 web1 http://example.org/nodes/web1",
                "load_hour_max 1.5 web1 http://example.org/nodes/web1",
                "disk_used 25 % web1 http://example.org/nodes/web1",
                "load_now .25 web2 http://example.org/nodes/web2",
                "load_hour_max 4 web2 http://example.org/nodes/web2",
                "disk_used 75 % web2 http://example.org/nodes/web2"), metrics(StandIns.read(config, "hkbpath")));
        // db1 is in the servicegroup twice, with two services, and is evaluated once
        assertEquals(List.of(
                "connections_max 40 connections db1 http://example.org/nodes/db1",
                "connections_max 5 connections db2 http://example.org/nodes/db2"), metrics(StandIns.read(config, "skbpath")));

        List<String> stored = new ArrayList<>();
        // Sorting by name then value fixes the order; 5 before 40 means the stored values order as
        // numbers, not as text.
        QueryExec.dataset(StandIns.kb).query("PREFIX icr: <http://www.cloudicaro.it/cloud_ontology/core#> "
                + "SELECT ?name ?value { ?m a icr:ServiceMetric; icr:hasMetricName ?name; icr:hasMetricValue ?value } ORDER BY ?name ?value")
                .select().forEachRemaining(row -> stored.add(row.get("name").getLiteralLexicalForm() + " " + row.get("value").getLiteralLexicalForm()));
        assertEquals(List.of("connections_max 5", "connections_max 40", "disk_used 25", "disk_used 75",
                "load_hour_max 1.5", "load_hour_max 4", "load_now .25", "load_now 3"), stored);
    }

    @Test
    void metricsAndOutputOptionsAreUsedInThatRunAndSavedIntoTheConfig(@TempDir Path dir) throws Exception {
        Path config = StandIns.config(dir);
        Path metrics = StandIns.metrics(dir, "<metric name=\"seven\"><const><val>7</val></const></metric>");
        Path out = dir.resolve("out.rdf");
        StandIns.run("-c", config.toString(), "-m", metrics.toString(), "-o", out.toString());
        // Reading hkbpath after the run reaches out.rdf because -o was saved into that key; the
        // two seven lines show -m replaced the metrics.
        assertEquals(List.of("seven 7 web1 http://example.org/nodes/web1", "seven 7 web2 http://example.org/nodes/web2"),
                metrics(StandIns.read(config, "hkbpath")));
        XMLslave saved = new XMLslave(config.toString());
        // A fresh XMLslave rereads the file, so both options must have been written to disk.
        assertEquals(List.of(metrics.toString(), out.toString()), List.of(saved.getKey("metricspath"), saved.getKey("hkbpath")));
    }

    @Test
    void aGroupUnknownToNagiosKeepsTheOthersOnTheirOwnHostsAndMetrics(@TempDir Path dir) throws Exception {
        Path config = StandIns.config(dir);
        String ghost = "<metric name=\"ghost\"><const><val>1</val></const></metric>";
        String seven = "<metric name=\"seven\"><const><val>7</val></const></metric>";
        // Written inline because StandIns.metrics has no servicegroups; nosuch appears twice among
        // hostgroups, around the known group, and once before databases.
        Path metrics = Files.writeString(dir.resolve("metrics.xml"), "<metrics><hostgroups><hostgroup group=\"nosuch\">" + ghost
                + "</hostgroup><hostgroup group=\"webservers\">" + seven + "</hostgroup><hostgroup group=\"nosuch\">" + ghost
                + "</hostgroup></hostgroups><servicegroups><servicegroup group=\"nosuch\">" + ghost
                + "</servicegroup><servicegroup group=\"databases\">" + seven + "</servicegroup></servicegroups></metrics>");
        String printed = StandIns.run("-c", config.toString(), "-m", metrics.toString());
        // The known group is still reported for its hosts, and nosuch never reaches a host line.
        assertTrue(printed.contains("FOR HOSTNAME: web1 WITH GROUP: webservers") && !printed.contains("WITH GROUP: nosuch"));
        // Only the databases hosts get the servicegroup metric, so the unknown group added no
        // hosts.
        assertEquals(List.of("seven 7 db1 http://example.org/nodes/db1", "seven 7 db2 http://example.org/nodes/db2"),
                metrics(StandIns.read(config, "skbpath")));
    }

    @Test
    void anOutputThatCannotBeSavedIsNotSentAndAConfigThatCannotBeSavedIsReported(@TempDir Path dir) throws Exception {
        Path config = StandIns.config(dir);
        Path metrics = StandIns.metrics(dir, "<metric name=\"seven\"><const><val>7</val></const></metric>");
        // The output path lies in a directory that does not exist, so writing it fails.
        String printed = StandIns.run("-c", config.toString(), "-m", metrics.toString(), "-o", dir.resolve("none/out.rdf").toString());
        // The run still ends with SUCCESS, but the KB upload message is absent because the unsaved
        // file is not sent.
        assertTrue(printed.contains("SUCCESS") && !printed.contains("FINISHED WRITING TO KB"));

        // The slave is built while config.xml is still a file; replacing it with a directory then
        // makes setKey's save fail.
        XMLslave slave = new XMLslave(config.toString());
        Files.delete(config);
        Files.createDirectory(config);
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Errors are captured with autoflush, and the finally restores System.err even if setKey
        // throws.
        System.setErr(new PrintStream(errors, true));
        try {
            slave.setKey("sendNaN", "true");
        } finally {
            System.setErr(err);
        }
        assertTrue(errors.toString().contains("ConfigurationException"));
    }

    @Test
    void unreadableMetricsOrConfigFileStopsTheRun(@TempDir Path dir) throws Exception {
        Path config = StandIns.config(dir);
        String printed = StandIns.run("-c", config.toString(), "-m", dir.resolve("none.xml").toString());
        assertTrue(printed.startsWith("CAN'T READ METRICS FILE " + dir.resolve("none.xml")));
        printed = StandIns.run("-c", dir.resolve("none.xml").toString());
        assertTrue(printed.contains("CAN'T READ CONFIG FILE"));
        // Both runs share dir, and hostgroups.rdf is where the first run's config points hkbpath,
        // so its absence shows a missing metrics file writes no output either.
        assertFalse(printed.contains("SUCCESS") || dir.resolve("hostgroups.rdf").toFile().exists());
    }

    @Test
    void withoutServicequeryTheLmetricIsTheNagiosServiceName(@TempDir Path dir) throws Exception {
        Path config = StandIns.config(dir);
        // The empty servicequery is saved into the config before the run, which reads it from
        // there.
        new XMLslave(config.toString()).setKey("servicequery", "");
        Path metrics = StandIns.metrics(dir, "<metric name=\"load\"><measure><lmetric>Current Load</lmetric>"
                + "<perfdata/><operator>last</operator></measure></metric>");
        String printed = StandIns.run("-c", config.toString(), "-m", metrics.toString());
        // No service description lookup is printed, and Current Load is queried by the name as
        // given.
        assertFalse(printed.contains("LMetric service description"));
        assertEquals(List.of("load 3 web1 http://example.org/nodes/web1", "load .25 web2 http://example.org/nodes/web2"),
                metrics(StandIns.read(config, "hkbpath")));
    }

    @Test
    void nanResultsAreSkippedAndLoggedUnlessSendNaN(@TempDir Path dir) throws Exception {
        Path config = StandIns.config(dir);
        Path metrics = StandIns.metrics(dir, "<metric name=\"none\" unit=\"u\"><div><const><val>0</val></const>"
                + "<const><val>0</val></const></div></metric>");
        StandIns.run("-c", config.toString(), "-m", metrics.toString());
        assertEquals(List.of(), metrics(StandIns.read(config, "hkbpath")));
        // The skipped result is logged per host as a warning naming the host URL and the metric.
        assertTrue(StandIns.read(config, "logpath").contains("warning  SKIPPED RESULT FOR HOSTNAME: http://example.org/nodes/web1 FOR METRIC: none"));
        new XMLslave(config.toString()).setKey("sendNaN", "true");
        // With only -c this run reuses the metrics path saved by the previous run's -m, now with
        // sendNaN on.
        StandIns.run("-c", config.toString());
        assertEquals(List.of("none NaN u web1 http://example.org/nodes/web1", "none NaN u web2 http://example.org/nodes/web2"),
                metrics(StandIns.read(config, "hkbpath")));
    }

    @Test
    void aMetricsFileThatBreaksTheSchemaFailsValidation(@TempDir Path dir) throws Exception {
        // Drives the managers directly rather than through main, after re-initialising the
        // singleton on this test's config.
        ConfigurationManager cm = ConfigurationManager.getInstance();
        cm.init(StandIns.config(dir).toString());
        cm.metricspath = StandIns.metrics(dir, "<metric name=\"m\"><pow/></metric>").toString();
        new MetricsManager(cm).init();
        // The validation failure shows up as a critical line in the log that logpath names.
        assertTrue(StandIns.read(dir.resolve("config.xml"), "logpath").contains("critical  FAILED METRICS VALIDATION"));
    }
}

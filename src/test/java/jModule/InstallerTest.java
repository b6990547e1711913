package jModule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jena.sparql.exec.QueryExec;
import org.apache.jena.system.Txn;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class InstallerTest {

    /** Each icr:ServiceMetric of an output file as one line, its time left out. */
    static List<String> metrics(String rdf) throws Exception {
        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(rdf))).getElementsByTagName("icr:ServiceMetric");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < entries.getLength(); i++) {
            String line = "";
            for (Node field = entries.item(i).getFirstChild(); field != null; field = field.getNextSibling()) {
                if (!field.getNodeName().equals("icr:atTime")) {
                    String text = field.getTextContent();
                    line += " " + (text.isEmpty() ? ((Element) field).getAttribute("rdf:resource") : text);
                }
            }
            lines.add(line.trim());
        }
        return lines;
    }

    @Test
    void bothPhasesWriteTheMetricsOfEachHostAndSendThemToTheKB() throws Exception {
        Txn.executeWrite(StandIns.kb, StandIns.kb::clear);
        Path config = StandIns.config();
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
        QueryExec.dataset(StandIns.kb).query("PREFIX icr: <http://www.cloudicaro.it/cloud_ontology/core#> "
                + "SELECT ?name ?value { ?m a icr:ServiceMetric; icr:hasMetricName ?name; icr:hasMetricValue ?value } ORDER BY ?name ?value")
                .select().forEachRemaining(row -> stored.add(row.get("name").getLiteralLexicalForm() + " " + row.get("value").getLiteralLexicalForm()));
        assertEquals(List.of("connections_max 5", "connections_max 40", "disk_used 25", "disk_used 75",
                "load_hour_max 1.5", "load_hour_max 4", "load_now .25", "load_now 3"), stored);
    }
}

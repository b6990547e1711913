/*
 * Checks Evaluator.evalMetric on formula trees: each case wraps an XML fragment in a hostgroup
 * holding a metric named m, parses it, builds an Evaluator on that root with no further inputs and
 * compares the Double it returns.
 */
package jModule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class EvaluatorTest {

    static Double eval(String node) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<hostgroup><metric name=\"m\">" + node + "</metric></hostgroup>")))
                .getDocumentElement();
        // The metric element is the root's first child only because the wrapper string has no
        // whitespace between the two tags.
        return new Evaluator(new String[0], root, null, null).evalMetric(root.getFirstChild());
    }

    /**
     * The double is concatenated as Java prints it, so val(1) yields <val>1.0</val>.
     */
    static String val(double value) {
        return "<const><val>" + value + "</val></const>";
    }

    @Test
    void formulasCombineTheirNestedNodes() throws Exception {
        // (1 + 2 * 3) - avg(2, 4) / 3 = 7 - 1
        assertEquals(6.0, eval("<sub>\n <sum>" + val(1) + "<mul>" + val(2) + val(3) + "</mul></sum>\n <div><avg>"
                + val(2) + " " + val(4) + "</avg>" + val(3) + "</div>\n</sub>"));
    }

    @Test
    void anUnknownNodeGivesNaNThroughItsFormula() throws Exception {
        // assertEquals treats NaN as equal to NaN, which == would not.
        assertEquals(Double.NaN, eval("<sum>" + val(1) + "<pow/></sum>"));
    }
}

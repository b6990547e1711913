/*
 * Reads the evaluator's results through two shared indexes and writes them as RDF/XML. Host index
 * i runs over hostnames, aliases and resultsArrayByHostname together. Metric index j runs over
 * metricNames, unit and each inner result array. The caller's flag picks the path that buildOutput
 * writes and the path that toKB hands to HttpClient, so one call writes and sends the same file.
 */
package jModule;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds an RDF/XML document with one icr:ServiceMetric per host and metric result, saves it to a
 * configured path, and toKB then sends that file once it is saved.
 */
public class KB {
    /**
     * Source of every value written; KB only reads its fields.
     */
    Evaluator evaluator;

    public KB(Evaluator evaluator){
        this.evaluator = evaluator;
    }

    /**
     * Returns true once the file is written to hkbpath (flag "h") or to skbpath (any other flag),
     * and false if the parser or transformer fails; other exceptions reach the caller.
     */
    public boolean buildOutput(String flag){
        try {
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date now = new Date();
            String strDate = sdfDate.format(now);
            // One timestamp is taken for the whole document. The space is swapped for T to give
            // the xsd:dateTime shape yyyy-MM-ddTHH:mm:ss, in local time with no zone offset.
            strDate = strDate.replaceAll("\\s","T");

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            Document doc = docBuilder.newDocument();
            // The DOM is not namespace-aware, so prefixes are declared as plain attributes and
            // names such as icr:ServiceMetric are literal strings.
            Element rootElement = doc.createElement("rdf:RDF");
            rootElement.setAttribute("xmlns:app", "http://www.cloudicaro.it/cloud_ontology/applications#");
            rootElement.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            rootElement.setAttribute("xmlns:icr", "http://www.cloudicaro.it/cloud_ontology/core#");
            doc.appendChild(rootElement);

            for(int i=0; i <evaluator.hostnames.length; i++){
                for(int j = 0; j< evaluator.metricNames.size(); j++){

                    // A NaN result is logged and left out unless the sendNaN key is exactly
                    // "true". The test compares the value's string form, so an infinity is still
                    // written.
                    if(evaluator.resultsArrayByHostname.get(i)[j].toString().equals("NaN") && evaluator.mm.cm.getKey("sendNaN").equals("true") != true){
                        evaluator.mm.cm.toLog("SKIPPED RESULT FOR HOSTNAME: " + evaluator.aliases.get(i) + " FOR METRIC: " + evaluator.metricNames.get(j), "warning");
                    } else {
                        Element icrServiceMetric = doc.createElement("icr:ServiceMetric");
                        rootElement.appendChild(icrServiceMetric);

                        Element icratTime = doc.createElement("icr:atTime");
                        icratTime.setAttribute("rdf:datatype", "http://www.w3.org/2001/XMLSchema#dateTime");
                        icratTime.appendChild(doc.createTextNode(strDate));
                        icrServiceMetric.appendChild(icratTime);

                        Element icrhasMetricName = doc.createElement("icr:hasMetricName");
                        icrhasMetricName.appendChild(doc.createTextNode(evaluator.metricNames.get(j)));
                        icrServiceMetric.appendChild(icrhasMetricName);

                        Element icrhasMetricValue = doc.createElement("icr:hasMetricValue");
                        icrhasMetricValue.setAttribute("rdf:datatype", "http://www.w3.org/2001/XMLSchema#decimal");
                        // English symbols with a dot separator keep the text independent of the
                        // default locale. Pattern "#" has no grouping or exponent, so 12.5 prints
                        // as "12.5" and 1234567.0 as "1234567".
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
                        otherSymbols.setDecimalSeparator('.');
                        DecimalFormat df = new DecimalFormat("#", otherSymbols);
                        df.setMaximumFractionDigits(100);
                        icrhasMetricValue.appendChild(doc.createTextNode(df.format(evaluator.resultsArrayByHostname.get(i)[j])));
                        icrServiceMetric.appendChild(icrhasMetricValue);

                        // An empty unit string for metric j leaves the unit element out.
                        if(evaluator.unit.get(j).isEmpty() == false){
                            Element icrhasMetricUnit = doc.createElement("icr:hasMetricUnit");
                            icrhasMetricUnit.appendChild(doc.createTextNode(evaluator.unit.get(j)));
                            icrServiceMetric.appendChild(icrhasMetricUnit);
                        }

                        Element icrhasName = doc.createElement("icr:hasName");
                        // hasName takes the hostname and dependsOn the alias at the same index i,
                        // so both must line up with the result rows.
                        icrhasName.setAttribute("rdf:resource", evaluator.hostnames[i]);
                        icrServiceMetric.appendChild(icrhasName);

                        Element icrdependsOn = doc.createElement("icr:dependsOn");
                        icrdependsOn.setAttribute("rdf:resource", evaluator.aliases.get(i));
                        icrServiceMetric.appendChild(icrdependsOn);
                    }
                }
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result;
            // A null flag throws here, after the document is already built.
            if(flag.equals("h")){
                result = new StreamResult(new File(evaluator.mm.cm.getKey("hkbpath")));
            } else {
                result = new StreamResult(new File(evaluator.mm.cm.getKey("skbpath")));
            }
            transformer.transform(source, result);
            System.out.println("FILE SAVED!");
            return true;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Nothing is sent if buildOutput fails. Address, username and password are each the first
     * entry of their kb list, and the credentials are joined as user:password. A malformed address
     * is logged as critical and no request is made.
     */
    public void toKB(String flag){
        HttpClient httpclient = null;
        if(buildOutput(flag) == false){
            return;
        }
        try {
            URL url = new URL(evaluator.mm.cm.getKeyListByType("kb", "hostaddress").get(0));
            String authString = evaluator.mm.cm.getKeyListByType("kb", "username").get(0) +
                    ":" +
                    evaluator.mm.cm.getKeyListByType("kb", "password").get(0);
            if(flag.equals("h")){
                httpclient = new HttpClient(authString, url, evaluator.mm.cm.getKey("hkbpath"));
            } else {
                httpclient = new HttpClient(authString, url, evaluator.mm.cm.getKey("skbpath"));
            }
            httpclient.request("POST");
            System.out.println("FINISHED WRITING TO KB");
        } catch (MalformedURLException e) {
            evaluator.mm.cm.toLog("ERROR WHILE WRITING TO KB", "critical");
        }

    }
}

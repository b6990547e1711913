/*
 * Collects one number for a host and service from an HTTP interface in three stages. run fetches
 * the service XML to find its DATASOURCE entries. Operator "last" takes each ACT value; any other
 * operator fetches the xport series for the time window and reduces each source's column. A
 * perfdata regex can then keep only matching sources, and multivalue collapses what remains into
 * finalResult. The lists are never cleared, so a second run adds to the first run's values.
 */
package jModule;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PNP4Nagios implements DataCollector{
    MetricsManager mm;
    String hostname, lmetric, perfdata, timeinterval, timeunit, operator, multivalue;
    String authString;
    List<String> username, password, hostaddress;
    Document document;
    NodeList datasourceList;
    /**
     * One value per datasource in DATASOURCE order, filled from ACT or by manageOperator.
     * managePerfdata swaps it for a filtered list.
     */
    List<Double> multivalueResults = new ArrayList<>();
    /**
     * One array per datasource, each holding that source's value from every xport row.
     */
    List<Double[]> resultsByDS = new ArrayList<>();
    List<Element> rowList = new ArrayList<>();
    Double finalResult;
    /**
     * Stays 0 until a fetch sets it, so run treats a URL that never formed as a failed lookup.
     */
    int responseCode;

    public PNP4Nagios(MetricsManager mm, String hostname, String lmetric, String perfdata, String timeinterval, String timeunit, String operator, String multivalue){
        this.mm = mm;
        this.hostname = hostname;
        // Only whitespace is escaped, each character becoming %20, so "Disk Usage" becomes
        // "Disk%20Usage"; hostname goes into the URL unchanged.
        this.lmetric = lmetric.replaceAll("\\s", "%20");
        this.perfdata = perfdata;
        this.timeinterval = timeinterval;
        this.timeunit = timeunit;
        this.operator = operator;
        this.multivalue = multivalue;
        // Only the first datacollector entry of each list is used, for both the credentials and
        // the address.
        this.username = this.mm.cm.getKeyListByType("datacollector", "username");
        this.password = this.mm.cm.getKeyListByType("datacollector", "password");
        this.hostaddress = this.mm.cm.getKeyListByType("datacollector", "hostaddress");
        this.authString = username.get(0) + ":" + password.get(0);
    }

    @Override
    public Double getData(){
        run();
        System.out.println("Inside getData, value returned is: " + finalResult);
        return finalResult;
    }

    public void run(){
        getDocument(formXMLQuery());
        // Only codes 200 and 300 count as success. Any other code gives NaN and a warning, and
        // finalResult is never reduced.
        if(responseCode == 200 || responseCode == 300){
            // Kept as a field because managePerfdata reads it later, after document may have been
            // replaced by the xport response.
            datasourceList = document.getElementsByTagName("DATASOURCE");
            int totalDS = 0;
            for(int i=0; i< datasourceList.getLength(); i++){
                Node datasource = datasourceList.item(i);
                if(datasource.getNodeType() == Node.ELEMENT_NODE && datasource.getNodeName().equals("DATASOURCE")){
                    totalDS++;
                    if(operator.equals("last")) {
                        Element element = (Element) datasource;
                        // Takes the text of the first ACT element in each DATASOURCE; text that is
                        // not a number throws NumberFormatException.
                        multivalueResults.add(Double.parseDouble(element.getElementsByTagName("ACT").item(0).getTextContent()));
                    }
                }
            }
            if(operator.equals("last") != true){
                getDocument(formXPORTQuery());
                NodeList myList = document.getElementsByTagName("xport");
                Node myNode = myList.item(0);//find xport node and its children. In xport children i will find meta e data block
                NodeList xportChildrenList = myNode.getChildNodes();
                NodeList rowNodesList = null;
                for(int i=0; i< xportChildrenList.getLength(); i++){
                    Node xportChild = xportChildrenList.item(i);
                    // If xport has several data children the last one wins; rowNodesList must end
                    // non-null for iterateRowNodesList.
                    if(xportChild.getNodeType() == Node.ELEMENT_NODE && xportChild.getNodeName().equals("data")){
                        rowNodesList = xportChild.getChildNodes();
                    }
                }
                iterateRowNodesList(rowNodesList, totalDS);
                manageOperator();
            }
            // Filtering runs after the per-source values exist and before multivalue collapses
            // them, because it selects entries by source position.
            if(perfdata.equals("") != true) {
                managePerfdata();
            }
            manageMultivalue();
        } else {
            finalResult = Double.NaN;
            mm.cm.toLog(hostname + " DOES NOT HAVE SRV: " + lmetric, "warning code: " + responseCode);
        }
    }

    public void iterateRowNodesList(NodeList rowNodesList, int totalDS){//method that iterates throw rows and places <row> elements into a list
        for(int i=0; i < rowNodesList.getLength(); i++){
            Node node = rowNodesList.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE){
                Element row = (Element)node;
                rowList.add(row);
            }
        }
        // Datasource k, counting from 0, reads column 3(k+1). With totalDS 2, the first source
        // reads v index 3 and the second index 6 of each row, and indexes 0 to 2 are never read.
        int dsPointer = 0;
        for(int i=0; i< totalDS; i++){//method that calls iterating datasource method and places its return value into a list
            dsPointer += 3; //each datasource moves the column pointer three places further
            resultsByDS.add(iterateRowsByDS(dsPointer));
        }
    }

    public Double[] iterateRowsByDS(int dsPointer) {//method that iterates throw rows pointing a certain datasource saving its values into an array
        List<Element> vList = new ArrayList<>();
        // The array has one slot per row, and each row needs at least dsPointer+1 element
        // children. A v text of "NaN" parses to NaN, which the operators skip.
        Double[] array = new Double[rowList.size()];
        int index = -1;
        for (Element row : rowList) {
            NodeList rowChildren = row.getChildNodes();
            for (int i = 0; i < rowChildren.getLength(); i++) {
                Node node = rowChildren.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    vList.add((Element) node);
                }
            }
            index++;
            Element pointedV = vList.get(dsPointer);
            String value = pointedV.getTextContent();
            array[index] = Double.parseDouble(value);
            vList.clear();
        }
        return array;
    }

    public void manageOperator(){//method that executes the operation defined by the operator within rows, and saves the results in a list.
        for(Double[] values: resultsByDS){
            // A source with no rows still adds NaN, so its position in multivalueResults matches
            // its DATASOURCE.
            if(values.length==0){
                System.out.println("No Values");
                multivalueResults.add(Double.NaN);
            } else {
                // Each branch skips NaN samples. An unrecognised operator adds nothing, which
                // leaves fewer values than sources.
                if (operator.equals("avg")) {
                    Double avg = 0.0;
                    int count=0;
                    for (int i = 0; i < values.length; i++) {
                        if (values[i].isNaN() != true) {
                            count++;
                            avg += values[i];
                        }
                    }
                    // Mean of the non-NaN samples: [1, NaN, 3] gives 4/2 = 2.0, while all NaN
                    // gives 0.0/0, which is NaN.
                    multivalueResults.add(avg / count);
                } else if (operator.equals("max")) {
                    // Seeds max with the first non-NaN sample, then scans. [NaN, 4, 9] seeds 4 and
                    // ends at 9; all NaN stays NaN.
                    Double max = Double.NaN;
                    for (int i = 0; max.isNaN() && i < values.length; i++) {
                        if (values[i].isNaN() != true) {
                            max = values[i];
                        }
                    }
                    if (max.isNaN()) {
                        multivalueResults.add(max);
                    } else {
                        for (int i = 0; i < values.length; i++) {
                            if (values[i].isNaN() != true && values[i] > max) {
                                max = values[i];
                            }
                        }
                        multivalueResults.add(max);
                    }
                } else if (operator.equals("min")) {
                    int count = 0;
                    while (count < values.length && values[count].isNaN()) {
                        count++;
                    }
                    // Seeded like max. If every sample is NaN, min is NaN, every < test is false,
                    // and NaN is kept.
                    Double min = count < values.length ? values[count] : Double.NaN;
                    for (int i = 0; i < values.length; i++) {
                        if (values[i].isNaN() != true && values[i] < min) {
                            min = values[i];
                        }
                    }
                    multivalueResults.add(min);
                } else if (operator.equals("sum")) {
                    // NaN samples are skipped, so an all-NaN source sums to 0.0 rather than NaN.
                    Double sum = 0.0;
                    for (int i = 0; i < values.length; i++) {
                        if (values[i].isNaN() != true) {
                            sum += values[i];
                        }

                    }
                    multivalueResults.add(sum);
                }
            }
        }
    }

    public void manageMultivalue(){//method that executes the multivalue operation.
        if(multivalue.equals("")){
            // With no multivalue, the first per-source value is the result. An empty list here, as
            // after a perfdata filter with no match, throws IndexOutOfBoundsException.
            finalResult = multivalueResults.get(0);
        } else if (multivalue.equals("min")){
            int count=0;
            for(Double value: multivalueResults){
                if(value.isNaN() != true){
                    break;
                }
                count++;
            }
            // The seed is the first non-NaN value, and NaN values then never win the < test. [NaN,
            // 5, 2] gives 2, and an all-NaN or empty list gives NaN.
            Double min = count < multivalueResults.size() ? multivalueResults.get(count) : Double.NaN;
            for(Double value: multivalueResults){
                if(value<min){
                    min = value;
                }
            }
            finalResult = min;
        } else if (multivalue.equals("max")){
            int count=0;
            for(Double value: multivalueResults){
                if(value.isNaN() != true){
                    break;
                }
                count++;
            }
            Double max = count < multivalueResults.size() ? multivalueResults.get(count) : Double.NaN;
            for(Double value: multivalueResults){
                if(value>max){
                    max = value;
                }
            }
            finalResult = max;
        } else if (multivalue.equals("avg")){
            Double avg = 0.0;
            int count=0;
            for(Double value: multivalueResults){
                if(value.isNaN() != true) {
                    count++;
                    avg += value;
                }
            }
            // With no non-NaN value this is 0.0/0, so NaN; the sum branch below gives 0.0 in the
            // same case.
            finalResult = avg/count;
        } else if(multivalue.equals("sum")){
            Double sum = 0.0;
            for(Double value: multivalueResults){
                if((value.isNaN()) != true){
                    sum += value;
                }
            }
            finalResult = sum;
        } else {
            // finalResult is left as it was, which is null on a first run.
            System.out.println("Invalid Multivalue Operator");
        }
    }

    public void managePerfdata(){//method that keeps only the values in multivalueResults whose datasource label matches perfdata
        System.out.println("INSIDE MANAGE PERFDATA:" + perfdata);
        // dsPointer counts DATASOURCE elements from 1 and is turned into a 0-based index below.
        // Labels [rta, pl] with perfdata "rta" keep position 1, which is multivalueResults entry
        // 0.
        int dsPointer = 0;
        List<Integer> dsToKeep = new ArrayList<>();
        for(int i=0; i< datasourceList.getLength(); i++){
            Node datasource = datasourceList.item(i);
            if(datasource.getNodeType() == Node.ELEMENT_NODE && datasource.getNodeName().equals("DATASOURCE")){
                dsPointer++;
                Element element = (Element)datasource;
                String label = element.getElementsByTagName("LABEL").item(0).getTextContent();
                System.out.println("LABEL IS: " + label);
                // String.matches needs the whole label to match the regex, so perfdata "rt" does
                // not keep label "rta".
                if(label.matches(perfdata)){
                    System.out.println("LABEL: " + label + " MATCHES PERFDATA: " + perfdata);
                    dsToKeep.add(dsPointer);
                }
            }
        }
        List<Double> tmp = new ArrayList<>();
        for(int j=0; j<dsToKeep.size(); j++){
            // multivalueResults must hold one entry per DATASOURCE in document order; a shorter
            // list throws IndexOutOfBoundsException.
            tmp.add(multivalueResults.get(dsToKeep.get(j) - 1));
        }
        multivalueResults = tmp;
        if(multivalueResults.size() == 0){
            mm.cm.toLog("NO PERFDATA MATCH FOUND FOR: " + perfdata + "FOR HOST: " + hostname, "warning");
        }
        dsToKeep = null;
        tmp = null;
    }

    public void getDocument(String query){
        try {
            // A malformed URL is only printed, and document and responseCode keep their values
            // from the previous fetch.
            URL url = new URL(query);
            HttpClient httpclient = new HttpClient(authString, url, null);
            httpclient.request("xml");
            this.document = httpclient.document;
            this.responseCode = httpclient.responseCode;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    public String formXMLQuery(){
        // hostaddress is a bare prefix, so it must already end where the path starts. Host h1 and
        // service Load give <hostaddress>xml?host=h1&srv=Load.
        String query = hostaddress.get(0) +  "xml?host=" + hostname + '&' + "srv=" + lmetric;
        System.out.println("xml request is:" + query);
        return query;
    }

    public String formXPORTQuery(){
        // The window is start=- followed by timeinterval and timeunit with no separator, so 24 and
        // h give start=-24h.
        String query = hostaddress.get(0) + "xport/xml?host=" + hostname + '&' + "srv=" + lmetric + '&' + "start=-" + timeinterval + timeunit;
        return query;
    }
}

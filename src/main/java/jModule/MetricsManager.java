/*
 * Loads the metrics XML at cm.metricspath, checks it against the XSD at cm.xsdpath, and splits its
 * root into two sections. init must run first, because it sets the two roots. initHostgMetrics and
 * initServiceMetrics then walk those roots to build parallel name and element lists, with one
 * entry per group child.
 */
package jModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class MetricsManager{
    ConfigurationManager cm;
    /**
     * Set only by init. The first element child of the root becomes hostgMetricsRoot, and the last
     * later element child becomes serviceMetricsRoot; with a single child, serviceMetricsRoot
     * stays null.
     */
    Element serviceMetricsRoot, hostgMetricsRoot;
    /**
     * Each name list is index-aligned with its element list. Entry k holds element k's group
     * attribute, or an empty string when the attribute is absent.
     */
    List<Element> serviceElementList = new ArrayList<>();
    List<String> serviceNameList = new ArrayList<>();
    List<Element> hostgElementList = new ArrayList<>();
    List<String> hostgNameList = new ArrayList<>();

    public MetricsManager(ConfigurationManager cm){
        this.cm = cm;
    }

    public void init(){
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = builderFactory.newDocumentBuilder();
            // Validation runs before any child is read. A file that fails the schema therefore
            // only logs the failure and leaves both roots null; a missing file is printed but not
            // logged.
            Document document = builder.parse(new File(cm.metricspath));
            // create a SchemaFactory capable of understanding WXS schemas
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            // load a WXS schema, represented by a Schema instance
            Schema schema = factory.newSchema(new File(cm.xsdpath));
            // create a Validator instance, which can be used to validate an instance document
            Validator validator = schema.newValidator();
            // validate the DOM tree
            validator.validate(new DOMSource(document));
            Element rootElement = document.getDocumentElement();
            NodeList fullTree = rootElement.getChildNodes();
            for(int i = 0; i < fullTree.getLength(); i++){
                Node typeChild = fullTree.item(i);
                if(typeChild.getNodeType() == Node.ELEMENT_NODE){
                    if(hostgMetricsRoot == null){
                        hostgMetricsRoot = (Element)typeChild;
                    } else {
                        serviceMetricsRoot = (Element)typeChild;
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            cm.toLog("FAILED METRICS VALIDATION", "critical");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            cm.toLog("FAILED METRICS VALIDATION", "critical");
            e.printStackTrace();
        }
    }

    /**
     * Appends without clearing, so a second call duplicates every group. serviceMetricsRoot must
     * be non-null, which needs a successful init.
     */
    public void initServiceMetrics(){
        NodeList servicegroups = serviceMetricsRoot.getChildNodes();
        for(int i=0; i < servicegroups.getLength(); i++){
            Node node = servicegroups.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE){
                Element element = (Element)node;
                serviceNameList.add(element.getAttribute("group"));
                serviceElementList.add(element);
            }
        }
    }

    /**
     * Same walk as initServiceMetrics over the host-group section, filling hostgNameList and
     * hostgElementList.
     */
    public void initHostgMetrics(){
        NodeList hostgroups = hostgMetricsRoot.getChildNodes();
        for(int i=0; i < hostgroups.getLength(); i++){
            Node node = hostgroups.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE){
                Element element = (Element)node;
                hostgNameList.add(element.getAttribute("group"));
                hostgElementList.add(element);
            }
        }
    }
}

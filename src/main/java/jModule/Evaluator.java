package jModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This Class must compose and calculate a collection of metrics using its nodes and evaluators
 * 
 */

public class Evaluator {
	Element root;
	String[] hostnames = {};
	List<String> aliases = new ArrayList<String>();
	String currentHostname;
	MetricsManager mm;
	Builder builder;
	String group;
	List<String> metricNames = new ArrayList<String>();
	List<String> unit = new ArrayList<String>();
	/**
	 * One entry per hostname, in hostnames order. Each inner array has one value per element child
	 * of root, in the same order as metricNames and unit.
	 */
	List<Double[]> resultsArrayByHostname = new ArrayList<Double[]>();

	
	//Constructor
	public Evaluator(String[] hostnames,Element root,MetricsManager mm,Builder builder){

		this.hostnames = hostnames;
		this.root = root;
		this.mm = mm;
		this.builder = builder;
		getMetricNames();

	}

	public void run() {
		for(int i=0; i<hostnames.length; i++) {
			group = root.getAttribute("group");
			currentHostname = hostnames[i];
			// An alias is appended only when the lookup succeeds, so aliases lines up with
			// hostnames only while every lookup succeeds.
			setAlias();

			System.out.println("FOR HOSTNAME: "+currentHostname+" WITH GROUP: "+group);
			NodeList metrics = root.getChildNodes();

			// collect the results, for each hostname
			List<Double> currentHostnameMetricResults = new ArrayList<Double>();


			for(int j=0;j<metrics.getLength();j++) {
				Node metric = metrics.item(j);
				if (metric.getNodeType() == Node.ELEMENT_NODE) {
					currentHostnameMetricResults.add(evalMetric(metric));
				}
			
			}
						
			// transform hostnamemetricResultsArray from List to Array and add it to resultsArrayByHostname
			Double[] currentHostnameResultsArray =  currentHostnameMetricResults.toArray( new Double[currentHostnameMetricResults.size()] );
			resultsArrayByHostname.add(currentHostnameResultsArray);
			
		}

    }


	/**
	 * This method evaluates the specified <metric>
	 * @param metric xml metric from metrics file
	 * @return result of the first element child node, NaN if there is none. ALL METRICS MUST HAVE A SINGLE NODE TYPE 
	 */
	public Double evalMetric(Node metric) {
		
		Element metricElement = (Element) metric;
		String name = metricElement.getAttribute("name");
		
		System.out.println("Evaluating Metric: "+name);
		
		NodeList list = metric.getChildNodes();
		// Only the first element child is evaluated and later siblings are ignored. The result is
		// NaN if there is none.
		for(int i=0;i<list.getLength();i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				//I want to get one, not more than one
				return evalNode(node);
			}
		}
		
		//This must not happen!!!
		
		return Double.NaN;
	}
	
	/**
	 * This method evaluates a single <node>, it may have only one child also
	 * @param node xml node into an xml metric
	 * @return result of the evaluation of a node. May be a normalized value, a measurement, etc.
	 */
	public Double evalNode(Node node) {
		
		String nodeName = node.getNodeName();
		
		if (nodeName.equals("measure")){
			return evalMeasure(node);
		}
		
		if (nodeName.equals("sum")){
			return evalSum(node);
		}
		
		if (nodeName.equals("div")){
			return evalDiv(node);
		}
		
		if (nodeName.equals("mul")){
			return evalMul(node);
		}
		
		if (nodeName.equals("sub")){
			return evalSub(node);
		}
		
		if (nodeName.equals("avg")){
			return evalAvg(node);
		}
		
		// Reads the first <val> descendant. Text that is not a number throws
		// NumberFormatException.
		if (nodeName.equals("const")){
			Element element = (Element)node;
			String str = element.getElementsByTagName("val").item(0).getTextContent();
			return Double.parseDouble(str);
		}
		
		
		// Unknown tags yield NaN, which carries through any enclosing sum, mul, sub, div or avg.
		System.out.println("INVALID METRIC TYPE");
		return Double.NaN;
	}	

    // the node <measure> must have one data collector type subnode
	public Double evalMeasure(Node measure){
		String timeunit = "";
		String timeinterval = "";

		Element element = (Element)measure;

		// With operator "last", timeunit and timeinterval stay empty and no <timeinterval> is
		// needed. Any other operator requires one.
		if (!(element.getElementsByTagName("operator").item(0).getTextContent().equals("last"))) {

			timeunit = getTimeUnit(measure);
			timeinterval = element.getElementsByTagName("timeinterval").item(0).getTextContent();
		}

		// get LMetric Service description
		String lmetric = getLMetricNameUsed(element.getElementsByTagName("lmetric").item(0).getTextContent(),currentHostname);

		// getElementsByTagName searches all descendants and the first match is used. A missing
		// multivalue attribute is passed as "".
		DataCollector collector = new PNP4Nagios(mm,currentHostname,lmetric,element.getElementsByTagName("perfdata").item(0).getTextContent(),timeinterval,timeunit,element.getElementsByTagName("operator").item(0).getTextContent(),element.getAttribute("multivalue"));
		
		return collector.getData();
	
	}

	// evaluate the subtraction
	// the node <sub> should have 2 childs
	public Double evalSub(Node node) {
   		Double minuendo = 0.0;
   		Double sottraendo = 0.0;
   		boolean minuendoIsNotSet = true;

		NodeList list = node.getChildNodes();
   		// Only element children count. The first is the minuend and each later one overwrites the
   		// subtrahend, so with three children the last wins. One child gives x - 0. Example: 10 and
   		// 3 give 7.
   		for(int i=0;i<list.getLength();i++) {
   			Node subnode = list.item(i);
   			if (subnode.getNodeType() == Node.ELEMENT_NODE) {
   				if (minuendoIsNotSet) { // pick the first Element-type child node
   					minuendo = evalNode(subnode);
   					minuendoIsNotSet = false;
   				}
   				else { // pick the second Element-type child node
   					sottraendo = evalNode(subnode);
   				}
        	}
    	}
    	return minuendo -sottraendo;
	}

	// evaluate the average 
	public Double evalAvg(Node node) {

	    int count = 0;

		NodeList list = node.getChildNodes();
   		Double localResult = 0.0;
   		for(int i=0;i<list.getLength();i++) {
   			Node subnode = list.item(i);
   			if (subnode.getNodeType() == Node.ELEMENT_NODE) {
   			 	count++;
   				localResult += evalNode(subnode);

   			}
   		}
	    // With no element children this is 0.0/0 = NaN. Example: element children 2 and 4 among
	    // text nodes give 6/2 = 3.
	    localResult = (localResult/count); // count: only Element-type child nodes are averaged
    	return localResult;

	}	

	// evaluate the division 
	// the node <div> should have 2 childs
	public Double evalDiv(Node node) {

   		NodeList list = node.getChildNodes();
   		boolean numeratorIsNotSet = true;
   		Double numerator = 0.0;
   		Double denominator = 0.0;
   		// Same pairing as evalSub. A single child divides by 0.0, which gives Infinity or NaN
   		// rather than an exception.
   		for(int i=0;i<list.getLength();i++) {
   			Node subnode = list.item(i);
   			if (subnode.getNodeType() == Node.ELEMENT_NODE) {
   				if (numeratorIsNotSet) { // pick the first Element-type child node
   					numerator = evalNode(subnode);
   					numeratorIsNotSet = false;
   				}
   				else { // pick the second Element-type child node
   					denominator = evalNode(subnode); 
   				}
   			}
   		}
   		return numerator/denominator;
	}

	// evaluate the sum
	public Double evalSum(Node node) {
    	NodeList list = node.getChildNodes();
    	
   		// An empty sum is 0.0.
   		Double localResult = 0.00;
   		for(int i=0;i<list.getLength();i++) {
   			Node subnode = list.item(i);
   			if (subnode.getNodeType() == Node.ELEMENT_NODE) {    			
   				localResult += evalNode(subnode);
   			}
   		}
   		return localResult;	
	}	

	// evaluate the multiplication
	public Double evalMul(Node node) {

		NodeList list = node.getChildNodes();
   		// An empty product is 1.0.
   		Double localResult = 1.00;
   		for(int i=0;i<list.getLength();i++) {
   			Node subnode = list.item(i);
   			if (subnode.getNodeType() == Node.ELEMENT_NODE) {
   				localResult *= evalNode(subnode);
   			}
   		}
   		return localResult;

	}	



	public String getTimeUnit(Node measure) {
		Node timeNode = null;
		// Searches direct children only, unlike evalMeasure, and the last <timeinterval> wins.
		// With none, timeNode stays null and getAttribute throws NullPointerException, so call
		// this only when one exists.
		NodeList list = measure.getChildNodes();
		for(int i=0;i<list.getLength();i++) {
			Node subnode = list.item(i);

			if (subnode.getNodeType() == Node.ELEMENT_NODE) {

				String subnodeName = subnode.getNodeName();

				if (subnodeName.equals("timeinterval")) {
					timeNode = subnode; // gets the timeinterval node
				}
			}
		}
		Element element = (Element)timeNode;
		String timeunit = element.getAttribute("unit"); //gets the unit attribute

		return timeunit;

	}

	// get all name for each node from the specific group
	public void getMetricNames() {
		    NodeList metrics = root.getChildNodes();
			// metricNames is reset here but unit is not. This runs only from the constructor, so
			// each list gets one entry per element child of root.
			metricNames = new ArrayList<String>();
			for(int i=0;i<metrics.getLength();i++) {
				
				Node metric = metrics.item(i);

				if (metric.getNodeType() == Node.ELEMENT_NODE) {
					Element metricElement = (Element) metric; 
					metricNames.add(metricElement.getAttribute("name"));
					unit.add(metricElement.getAttribute("unit"));
				}
			}

    }

	public void setAlias() {
		String str = builder.cm.getKey("aliasquery");
		str = str+currentHostname+"\\\\n";

		LiveStatusClient lsc = new LiveStatusClient(builder.lsusername.get(0),builder.lspassword.get(0),builder.lshostaddress.get(0));
		lsc.getQueryResult(str);
		try{
			// Reads element [1][0][0] of the response as the alias.
			JSONArray jsonArray = lsc.jsonArray.getJSONArray(1);
			jsonArray = jsonArray.getJSONArray(0);
			aliases.add(jsonArray.getString(0));
		} catch (JSONException e) {
			System.out.println("error while gathering alias for hostname: "+currentHostname);
		}		
	}

	
	public String getLMetricNameUsed(String lmetric, String hostname) {

		ConfigurationManager cm = ConfigurationManager.getInstance();
		String query = cm.getKey("servicequery");

  // WHEN THE LMETRIC IS ACTUALLY THE NAME USED IN NAGIOS, IGNORE THE FOLLOWING CODE 
		if (query.equals("DEFAULT")) {
			return lmetric;
		}

		List<String> lsusername = cm.getKeyListByType("livestatus","username");
		List<String> lspassword = cm.getKeyListByType("livestatus","password");
		List<String> lshostaddress = cm.getKeyListByType("livestatus","hostaddress");

		String name = lmetric;

		query = query.replace("$lmetric$", name);
		query = query.replace("$hostname$", hostname);
		// Placeholders are replaced before encoding, so spaces inside the substituted names also
		// become %20.
		query = query.replaceAll(" ", "%20");
		query = query+"\\\\n"; 

		LiveStatusClient lsc = new LiveStatusClient(lsusername.get(0),lspassword.get(0),lshostaddress.get(0));
		lsc.getQueryResult(query);

		try{
			JSONArray jsonArray = lsc.jsonArray.getJSONArray(1);

			// If no row comes back or parsing fails, name keeps the original lmetric.
			if(jsonArray.length()>0) {
				JSONArray tmpJsonArray = jsonArray.getJSONArray(0);
				name = tmpJsonArray.getString(0);
			}
		} catch (JSONException e) {
			cm.toLog("json error while gathering hostnames for lmetric"+lmetric,"critical");

		}	
		System.out.println("LMetric service description: "+name);
		return name;
	}
}

package jModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs two phases in order. The first builds and runs one Evaluator per hostgroup, and the second
 * does the same per servicegroup. Each Evaluator gets the hostnames that Livestatus returns for
 * its group.
 */
public class Builder {
    ConfigurationManager cm;
    MetricsManager mm;
    List<String> lsusername;
    List<String> lspassword;
    List<String> lshostaddress;
    List <String[]> hostgMembersList = new ArrayList<String[]>(); // list-of-lists of hostnames
    List <String[]> serviceMembersList = new ArrayList<String[]>(); // list-of-lists of hostnames
    String[] hostnamesArray; // list of hostnames
    Evaluator[] serviceEvaluators;
    Evaluator[] hostgEvaluators;
    KB kb;

    public Builder (ConfigurationManager cm) {
        this.cm = cm;

        //get livestatus connection data
        this.lsusername = cm.getKeyListByType("livestatus", "username");
        this.lspassword = cm.getKeyListByType("livestatus", "password");
        this.lshostaddress = cm.getKeyListByType("livestatus", "hostaddress");

        //create metrics wrapper
        mm = new MetricsManager(cm);
        mm.init();
        mm.initHostgMetrics();
        mm.initServiceMetrics();

    }

    public void run() {


        // success becomes true only after both phases finish. Any exception leaves it false, so it
        // is logged as FATAL ERROR in finally and still propagates, since nothing here catches it.
        boolean success = false;
        try {
            /* PHASE 1 */
            //Get hostnames for each hostgroup
            getHostgroupMembers();

            //generate the evaluators foreach hostgroup
            allocateHostgEvaluators();
            for(int i = 0;i<hostgEvaluators.length;i++)
            {
                System.out.println("RUNNING HOSTG-EVALUATOR NUMBER: "+i);
                hostgEvaluators[i].run();

                // for performances, maybe we can update the KB for each evaluator execution
                kb = new KB(hostgEvaluators[i]);
                kb.toKB("h"); // "h" means: make a kb entry for an host

            }

           /* PHASE 2 */
            //Get hostnames for each Servicegroup
            getServicegroupMembers();

            //generate the evaluators foreach servicegroup
            allocateServiceEvaluators();
            for(int i = 0;i<serviceEvaluators.length;i++)
            {
                System.out.println("RUNNING SERVICEG-EVALUATOR NUMBER: "+i);
                serviceEvaluators[i].run();

                // for performances, maybe we can update the KB for each evaluator execution
                kb = new KB(serviceEvaluators[i]);
                kb.toKB("s"); // "s" means: make a kb entry for a service
            }
            success = true;
        }

        finally{
            if (!success){
                cm.toLog("FATAL ERROR","critical");
            }
        }
    }


    /** ALLOCATE THE PROPER METRIC EVALUATOR FOR EACH HOSTGROUP */
    public void allocateHostgEvaluators() {

        // check if the hostgroups parsed from metrics.xml match the ones found in the Nagios configuration
        if (mm.hostgNameList.size()!=hostgMembersList.size()) {
            cm.toLog("CHECK HOSTGROUPS NAMES IN METRICS.XML, NO MATCH WITH NAGIOS CONFIGURATION","warning");
        }

        // Evaluators are paired by position: member list i goes with mm.hostgElementList entry i,
        // so both lists must follow the same group order. A size mismatch is only logged and does
        // not stop allocation.
        hostgEvaluators = new Evaluator[hostgMembersList.size()];
        for (int i=0;i<hostgMembersList.size();i++) {
            hostgEvaluators[i]= new Evaluator(hostgMembersList.get(i),mm.hostgElementList.get(i),mm,this);
        }
    }

    /** ALLOCATE THE PROPER METRIC EVALUATOR FOR EACH SERVICEGROUP */
    public void allocateServiceEvaluators() {

        // check if the servicegroups parsed from metrics.xml match the ones found in the Nagios configuration
        if (mm.serviceNameList.size()!=serviceMembersList.size()) {
            cm.toLog("CHECK SERVICEGROUPS NAMES IN METRICS.XML, NO MATCH WITH NAGIOS CONFIGURATION","warning");
        }

        // Paired by position, as for hostgroups: member list i goes with mm.serviceElementList
        // entry i. A size mismatch is only logged.
        serviceEvaluators = new Evaluator[serviceMembersList.size()];
        for (int i=0;i<serviceMembersList.size();i++) {
            serviceEvaluators[i]= new Evaluator(serviceMembersList.get(i),mm.serviceElementList.get(i),mm,this);
        }
    }

    /**
     * Gets all the hostnames for each servicegroups in the metrics.xml;
     * In order to build each NORMC-Evaluators.
     */
    public void getServicegroupMembers() {

        // hostnames is reused for every servicegroup and cleared after each one. The duplicate
        // check is per group, so one host can appear in several groups' arrays.
        List<String> hostnames = new ArrayList<String>();
        for (String servicename :mm.serviceNameList) {
            String str = cm.getKey("servicegquery");
            // In the query text, "\\\\n" in source becomes two backslash characters followed by
            // 'n', not a newline.
            str = str+servicename+"\\\\n";

            LiveStatusClient lsc = new LiveStatusClient(lsusername.get(0),lspassword.get(0),lshostaddress.get(0));
            lsc.getQueryResult(str);
            // Each group gets its own array, empty when Livestatus gives no rows, so member list i
            // stays paired with metrics element i.
            hostnamesArray = new String[0];
            try{
                str = "";
                HashSet<String> tmpSet = new HashSet<String>();
                // Element 1 of the response holds the rows. The first string of each innermost
                // array is taken as a hostname.
                JSONArray jsonArray = lsc.jsonArray.getJSONArray(1);
                for(int i = 0;i<jsonArray.length();i++)
                {
                    JSONArray tmpJsonArray = jsonArray.getJSONArray(i);

                    // hostnamesArray is rebuilt after each inner batch, so once the loops end it
                    // holds every hostname gathered for this group.
                    for(int j = 0;j<tmpJsonArray.length();j++)
                    {
                        JSONArray tmpJsonArray2 = tmpJsonArray.getJSONArray(j);
                        for(int z = 0;z<tmpJsonArray2.length();z++)
                        {
                        	JSONArray tmpJsonArray3 = tmpJsonArray2.getJSONArray(z);
                        	str = tmpJsonArray3.getString(0);
                        	// skip hostnames already collected for this servicegroup
                        	if (!tmpSet.contains(str)) {
                                tmpSet.add(str);
                        		hostnames.add(str);	
                        	}                        
                        }
                        //convert to array
                        hostnamesArray = hostnames.toArray(new String[hostnames.size()]);
                    }
                }
                tmpSet = null;
            } catch (JSONException e) {
                cm.toLog("json error while gathering hostnames for servicegroup"+servicename,"critical");
            }
            if (hostnamesArray!=null) {
                serviceMembersList.add(hostnamesArray);
            }
            hostnames.clear();
        }
        hostnames = null;
        hostnamesArray = null;
    }

    /**
     * Gets all the hostnames for each hostgroups in the metrics.xml;
     * In order to build each NORMC-Evaluators.
     */
    public void getHostgroupMembers() {

        List<String> hostnames = new ArrayList<String>();
        for (String hostgname :mm.hostgNameList) {
            String str = cm.getKey("hostgquery");
            // In the query text, the appended "\\\\n" is two backslash characters and 'n', not a
            // newline.
            str = str+hostgname+"\\\\n";

            LiveStatusClient lsc = new LiveStatusClient(lsusername.get(0),lspassword.get(0),lshostaddress.get(0));
            lsc.getQueryResult(str);
            hostnamesArray = new String[0];
            try{
                JSONArray jsonArray = lsc.jsonArray.getJSONArray(1);
                for(int i = 0;i<jsonArray.length();i++)
                {
                    JSONArray tmpJsonArray = jsonArray.getJSONArray(i);
                    for(int j = 0;j<tmpJsonArray.length();j++)
                    {
                        JSONArray tmpJsonArray2 = tmpJsonArray.getJSONArray(j);

                        // Unlike servicegroups, every string at this level is added and duplicates
                        // are kept.
                        for(int k = 0;k<tmpJsonArray2.length();k++)
                        {
                            hostnames.add(tmpJsonArray2.getString(k));
                        }
                        //convert to array
                        hostnamesArray = hostnames.toArray(new String[hostnames.size()]);

                    }
                }
            } catch (JSONException e) {
                cm.toLog("json error while gathering hostnames for hostgroup"+hostgname,"critical");
            }
            if (hostnamesArray!=null) {
                hostgMembersList.add(hostnamesArray);
            }
            hostnames.clear();
        }
        hostnames = null;
        hostnamesArray = null;
    }
}

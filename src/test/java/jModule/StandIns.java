package jModule;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.jena.atlas.web.AuthScheme;
import org.apache.jena.fuseki.auth.Auth;
import org.apache.jena.fuseki.main.FusekiServer;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;

/**
 * Starts, once per test run, the Nagios stand-in (stubs/nagios_standin.py) and Fuseki in-process
 * as the KB, and writes configurations that point at them.
 */
class StandIns {
    static DatasetGraph kb = DatasetGraphFactory.createTxnMem();
    static int nagiosPort, kbPort;

    static {
        try {
            Process nagios = new ProcessBuilder("python3", "stubs/nagios_standin.py", "0")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String line = new BufferedReader(new InputStreamReader(nagios.getInputStream())).readLine();
            nagiosPort = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
            FusekiServer fuseki = FusekiServer.create().port(0).loopback(true).add("/kb", kb)
                    .passwordFile("stubs/fuseki-passwd").auth(AuthScheme.BASIC).serverAuthPolicy(Auth.ANY_USER).build().start();
            kbPort = fuseki.getHttpPort();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> { nagios.destroy(); fuseki.stop(); }));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A copy of config.xml in dir, with the output and the log in dir and the modules on the stand-ins. */
    static Path config(Path dir) throws Exception {
        Path config = dir.resolve("config.xml");
        Files.copy(Paths.get("config.xml"), config);
        XMLslave slave = new XMLslave(config.toString());
        slave.setKey("logpath", dir.resolve("jModule.log").toString());
        slave.setKey("hkbpath", dir.resolve("hostgroups.rdf").toString());
        slave.setKey("skbpath", dir.resolve("servicegroups.rdf").toString());
        slave.setKey("hostaddress", "http://127.0.0.1:" + nagiosPort + "/livestatus/", "livestatus1", "livestatus");
        slave.setKey("hostaddress", "http://127.0.0.1:" + nagiosPort + "/pnp4nagios/", "pnp1", "datacollector");
        slave.setKey("hostaddress", "http://127.0.0.1:" + kbPort + "/kb/data", "kb1", "kb");
        return config;
    }

    /** A metrics file in dir with one hostgroup, webservers, holding these metrics, and no servicegroup. */
    static Path metrics(Path dir, String metrics) throws Exception {
        return Files.writeString(dir.resolve("metrics.xml"), "<metrics><hostgroups><hostgroup group=\"webservers\">"
                + metrics + "</hostgroup></hostgroups><servicegroups/></metrics>");
    }

    /** Runs the program and returns what it printed. */
    static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Installer.main(args);
        } finally {
            System.setOut(out);
        }
        System.out.print(printed);
        return printed.toString();
    }

    static String read(Path config, String key) throws Exception {
        return new String(Files.readAllBytes(Paths.get(new XMLslave(config.toString()).getKey(key))));
    }
}

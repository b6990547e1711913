/*
 * Reads the command-line options, loads the configuration, applies the -m and -o overrides, then
 * builds and runs the Builder.
 */
package jModule;

import java.io.File;

public class Installer{

    public static void main(String[] args) {
        String configFile = "config.xml"; //default
        String metricFile = ""; //optional -m parameter
        String outFile = ""; // optional -o parameter

        ConfigurationManager cm = ConfigurationManager.getInstance();

        boolean ok = true;

        // Options are read in pairs, so an unknown option also skips the argument after it, and an
        // option given last with no value is ignored.
        for (int i = 0; i < args.length; i += 2) {
            String opt = args[i];

            if (opt.equalsIgnoreCase("-c") && (i + 1) < args.length) {
                configFile = args[i + 1];
            } else if (opt.equalsIgnoreCase("-o") && (i + 1) < args.length) {
                outFile = args[i + 1]; //TODO check if file is writable
            } else if (opt.equalsIgnoreCase("-m") && (i + 1) < args.length) {
                // A -m path that is not a regular file sets ok to false, so nothing is loaded or
                // run.
                if (new File(args[i + 1]).isFile()){
                    metricFile = args[i + 1];
                } else {
                    ok=false;
                    System.out.println("CAN'T READ METRICS FILE "+args[i + 1]);
                }
            }
        }

        if (ok) {

            File file = new File(configFile);

            System.out.println("FETCHING CONFIGFILE AT PATH: "+file.getAbsolutePath());
            if(file.canRead()){
                cm.init(file.getAbsolutePath());
                // Overrides go in after init loads the file and before Builder is built, because
                // Builder's constructor reads the configuration.
                if (!metricFile.isEmpty()) {cm.metricspath = cm.setKey("metricspath",metricFile);}
                // The output path is only written through setKey and is not kept in any field.
                if (!outFile.isEmpty()) {cm.setKey("hkbpath",outFile);}
                Builder builder = new Builder(cm);
                builder.run();
                System.out.println("SUCCESS, END OF PROGRAM");
            }
            else {
                System.out.println("CAN'T READ CONFIG FILE");
            }
        }
    }

}

package jModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Sends one request to url with Basic auth from authString ("user:password"). An I/O or parse
 * error is printed and leaves the fields as they were.
 */
class HttpClient {
    String authString;
    URL url;
    String filepath;
    StringBuilder stringBuilder = new StringBuilder();
    Document document;
    int responseCode;

    public HttpClient(String authString, URL url, String filepath){
        this.authString = authString;
        this.url = url;
        this.filepath = filepath;
    }

    /**
     * "livestatus" reads the body as text into stringBuilder, "xml" parses the body into document
     * when the answer is not an error, "POST" sends the file at filepath as RDF/XML.
     */
    public void request(String type){
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(authString.getBytes(StandardCharsets.UTF_8)));
            if(type.equals("POST")){
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/rdf+xml");
                OutputStream out = connection.getOutputStream();
                out.write(Files.readAllBytes(Paths.get(filepath)));
                out.close();
            }
            responseCode = connection.getResponseCode();
            if(type.equals("POST")){
                System.out.println("KB RESPONSE CODE: " + responseCode);
            } else if(type.equals("livestatus")){
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while((line = reader.readLine()) != null){
                    stringBuilder.append(line);
                }
                reader.close();
            } else if(type.equals("xml") && responseCode < 400){
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream());
            }
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Serves one HTTP/1.0 connection per instance on its own thread. It reads only the request line
 * and dispatches GET paths either to small /cgi/ endpoints or to static files read from disk; the
 * endpoints read or change the message queues and state table held by the shared Server. run calls
 * processRequest, whose finally block closes the streams and socket, so each handler answers at
 * most one request. The message and state endpoints take id, msg and state pairs from the query
 * string and reply through sendMessage with a plain-text body. Responses carry only a status line
 * and a Content-Type header, with no Content-Length, so the body ends when the socket closes.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;



public class HttpRequestHandler implements Runnable {

   /**
    * Ends the status line and each header; a second CRLF ends the header block.
    */
   final static String CRLF = "\r\n";
   Socket socket;
   InputStream input;
   OutputStream out;
   BufferedReader br;
   /**
    * Shared by all handlers: each constructor takes the current value as its id and then advances
    * it, so log ids start at C1.
    */
   static int nextId = 1;
   int id;

   private Server server;

   public HttpRequestHandler(Socket socket, Server server) throws Exception {
       this.server = server;
       id = nextId++;
       this.socket = socket ;
       this.input = socket.getInputStream();
       this.out = socket.getOutputStream();
       this.br = new BufferedReader( new InputStreamReader(socket.getInputStream()));
   }

   /**
    * Exceptions from processRequest are only printed here; by then its finally block has already
    * closed the connection.
    */
   public void run() {
       try {
       processRequest();
       }
       catch (Exception e) {
           System.out.println(e);
       }
   }

   public void logEvent(String msg) {
       // "SS" is the millisecond field with at least two digits, giving log lines such as
       // "14:03:07 123 C4 > Sending <NULL>".
       SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss SS");
       System.out.println(sdf.format(new Date())+" C"+id+" > "+msg);
   }

   private void sendFile(String fileName) throws Exception {

       try {

               String fName;
               File base;

               // Paths starting with /HB4 are served relative to the parent directory, others from HB4-Plans
               if (fileName.startsWith("/HB4")) {
                    base = new File("..");
                    // For example "/HB4/plan.svg" becomes "../HB4/plan.svg", checked against the
                    // parent directory.
                    fName = ".." + fileName;
               } else {
                    base = new File("../HB4-Plans");
                    // For example "index.html" becomes "../HB4-Plans/index.html"; a URL path such
                    // as "/a.gif" gives "../HB4-Plans//a.gif", and canonicalization in isInside
                    // resolves the doubled separator.
                    fName = "../HB4-Plans/" + fileName;
               }

                logEvent("Sending file '"+fName+"'");

                // A path that resolves outside base is reported as FileNotFoundException, so it
                // gets the same 404 reply as a missing file.
                if (!isInside(base, new File(fName)))
                    throw new FileNotFoundException(fName);

                FileInputStream fis = new FileInputStream(fName);
                try {
                    // Headers are written only after the file has opened, so a 404 never follows a
                    // partly sent 200.
                    out.write( ("HTTP/1.0 200 " + CRLF).getBytes());
                    out.write( ("Content-Type: " + contentType(fileName) + CRLF + CRLF).getBytes());

                    sendBytes(fis, out);
                } finally {
                    fis.close();
                }
       } catch(FileNotFoundException e) {
                logEvent("404");

                out.write( ("HTTP/1.0 404 " + CRLF).getBytes());
                out.write( ("Content-Type: text/html" + CRLF + CRLF).getBytes());
                out.flush();
       }
    }

   /**
    * Canonical paths resolve "." and ".." (and symbolic links), so "/HB4/../../x" ends up outside
    * base. The trailing separator stops a sibling such as "HB4-Plans2" from matching the prefix
    * "HB4-Plans", and base itself also fails the check.
    */
   private static boolean isInside(File base, File target) throws IOException {
       String basePath = base.getCanonicalPath();
       String targetPath = target.getCanonicalPath();
       String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
       return targetPath.startsWith(prefix);
   }

   private static void sendBytes(FileInputStream fis, OutputStream os)
   throws Exception  {

       byte[] buffer = new byte[1024] ;
       int i=0;
       // read returns the number of bytes actually filled, so the last chunk may be shorter than
       // 1024; -1 marks end of file.
       while((i=fis.read(buffer))!=-1) {
           os.write(buffer,0,i);
       }

   }

   /**
    * Matching is by suffix and case-sensitive, so ".HTML" or ".png" give an empty string and the
    * header is sent as "Content-Type: " with no value.
    */
   private static String contentType (String fileName) {
        if (fileName.endsWith(".htm") || fileName.endsWith(".html"))
            return "text/html";
        if (fileName.endsWith(".gif"))
            return "image/gif";
        if (fileName.endsWith(".svg"))
            return "image/svg+xml";
        if (fileName.endsWith(".xml"))
            return "text/xml";

        return "";
   }

   private void sendCGITest() throws Exception {
       logEvent("Sending CGI Test");

       out.write( ("HTTP/1.0 200 " + CRLF).getBytes());
       out.write( ("Content-Type: " + "text/plain" + CRLF + CRLF).getBytes());

       // Fixed body for /cgi/polling-test, so a client can check that the server answers.
       out.write( ("ECOHello CGI world !"+CRLF+CRLF).getBytes());
       out.flush();
   }

   /**
    * Splits the query on '&'; if a key repeats, the last value wins, and a missing id or msg stays
    * "". Values are not URL-decoded. On success nothing is written, so the client gets an empty
    * reply when the socket closes.
    */
   private void put_message(String parms) throws Exception {
        try {
            StringTokenizer params = new StringTokenizer(parms,"&");
            String id = "";
            String message = "";
            String str = "";
            while(params.hasMoreTokens()) {
                str = params.nextToken();
                if (str.startsWith("id=")) {
                    id = str.substring(3);
                }
                if (str.startsWith("msg=")) {
                    message = str.substring(4);
                }
            }
            // Locking the Server makes the check-then-create of a queue atomic and orders it with
            // the removal in get_message, which takes the same lock.
            synchronized (server) {
                Vector msgs = (Vector)server.messages.get(id);
                if (msgs == null) {
                    msgs = new Vector();
                    server.messages.put(id,msgs);
                }
                msgs.add(message);
            }
            logEvent("Putting message <"+message+"> for id <"+id+">");

        } catch (NoSuchElementException ee) {
            sendMessage("ERROR_NO_SUCH_ELEMENT_EXCEPTION");
        }
   }

   /**
    * Pops the oldest queued message for the id: after putting "a" then "b", three gets return "a",
    * "b", then "NULL". "NULL" is also sent when the id has never had a queue.
    */
   private void get_message(String parms) throws Exception {
        try {
            StringTokenizer params = new StringTokenizer(parms,"&");
            String id = "";
            String str = "";
            while(params.hasMoreTokens()) {
                str = params.nextToken();
                if (str.startsWith("id=")) {
                    id = str.substring(3);
                }
            }
            logEvent("Getting messages for id <"+id+">");
            synchronized (server) {
                Vector msgs = (Vector)server.messages.get(id);
                if (msgs != null && !msgs.isEmpty()) {
                    sendMessage((String)msgs.remove(0));
                } else {
                    sendMessage("NULL");
                }
            }
        } catch (NoSuchElementException ee) {
            sendMessage("ERROR_NO_SUCH_ELEMENT_EXCEPTION");
        }
   }

   /**
    * Overwrites the single stored state for the id, without the Server lock; Hashtable's own
    * methods are synchronized. No reply body is written.
    */
   private void set_state(String parms) throws Exception {
        try {
            StringTokenizer params = new StringTokenizer(parms,"&");
            String id = "";
            String state = "";
            String str = "";
            while(params.hasMoreTokens()) {
                str = params.nextToken();
                if (str.startsWith("id=")) {
                    id = str.substring(3);
                }
                if (str.startsWith("state=")) {
                    state = str.substring(6);
                }
            }
            logEvent("Setting state <"+state+"> for id <"+id+">");

            // Hashtable rejects null keys and values; both default to "" here, so put never
            // receives null.
            server.states.put(id,state);
        } catch (NoSuchElementException ee) {
            sendMessage("ERROR_NO_SUCH_ELEMENT_EXCEPTION");
        }
   }

   private void get_state(String parms) throws Exception {
        try {
            StringTokenizer params = new StringTokenizer(parms,"&");
            String id = "";
            String state = "";
            String str = "";
            while(params.hasMoreTokens()) {
                str = params.nextToken();
                if (str.startsWith("id=")) {
                    id = str.substring(3);
                }
            }
            logEvent("Getting state for id <"+id+">");
            // Returns only the latest value stored by set_state; reading does not remove it.
            state = (String)server.states.get(id);
            if (state != null) {
                sendMessage(state);
            } else {
                sendMessage("NULL");
            }
        } catch (NoSuchElementException ee) {
            sendMessage("ERROR_NO_SUCH_ELEMENT_EXCEPTION");
        }

   }


   private void processRequest() throws Exception {
      try {
        String requestLine = br.readLine();
        logEvent("Processing "+requestLine);
        // A closed connection (null) or a blank first line skips straight to the finally block, so
        // nothing is written.
        if (requestLine != null && !requestLine.equals(CRLF) && !requestLine.equals("")) {

            StringTokenizer s = new StringTokenizer(requestLine);
            String method = s.nextToken();

            // Only exact "GET" or "get" are handled; any other method gets no reply and the
            // connection closes.
            if(method.equals("GET")||method.equals("get")) {
                String url = s.nextToken();
                String fileName;
                String parms;

                // Example: "/cgi/get_state?id=7" gives fileName "/cgi/get_state" and parms "id=7".
                // Because the test is >0, a URL starting with '?' is kept whole as the file name.
                int qmarkpos= url.indexOf('?');
                if (qmarkpos>0) {
                    fileName = url.substring(0,qmarkpos);
                    parms = url.substring(qmarkpos+1, url.length());
                } else {
                    fileName = url;
                    parms = "";
                }


                 // The polling test needs a case-insensitive exact match, while the other
                 // endpoints match by prefix, so "/cgi/get_message2" also reaches get_message.
                 if(fileName.equalsIgnoreCase("/cgi/polling-test")) {
                    sendCGITest();
                } else if(fileName.startsWith("/cgi/put_message")) {
                    put_message(parms);
                } else if(fileName.startsWith("/cgi/get_message")) {
                    get_message(parms);
                } else if(fileName.startsWith("/cgi/set_state")) {
                    set_state(parms);
                } else if(fileName.startsWith("/cgi/get_state")) {
                    get_state(parms);
                 } else if(fileName.startsWith("/cgi/init_state")) {
                    logEvent("============== SERVER REINIT ==============");
                    // Replaces both tables instead of clearing them; each endpoint reads
                    // server.messages or server.states on every call, so later requests see the
                    // new, empty tables. No reply body is written.
                    server.messages = new Hashtable();
                    server.states = new Hashtable();
                } else if (fileName.equals("/")) {
                    sendFile("index.html");
                } else {
                    sendFile(fileName);
                }
            }
        }
      } finally {
        // Runs after every outcome, including exceptions, so each connection carries exactly one
        // request.
        try {
            logEvent("Closing connection...");
            out.close();
            br.close();
            socket.close();
            logEvent("Done !");
        } catch (Exception e) {
            logEvent("Error : " + e);
        }
      }
   }


   private void sendMessage(String message) throws Exception {
       logEvent("Sending <"+message+">");

       out.write( ("HTTP/1.0 200 "+ CRLF).getBytes());
       out.write( ("Content-Type: "+ "text/plain" + CRLF + CRLF).getBytes());
       // Headers are flushed before the body, and the body is flushed again, so both reach the
       // client before processRequest closes the stream.
       out.flush();
       out.write( (message+CRLF).getBytes());
       out.flush();
   }

   private String getState() throws Exception {
       return "getState";
   }

   private void setState(String state) throws Exception {
       System.out.println("setState "+state);
   }

}

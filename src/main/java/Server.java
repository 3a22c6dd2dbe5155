/*
 * Shows a small Swing console window, then accepts TCP connections on port 8978 without end and
 * hands each socket to a new HttpRequestHandler on its own thread. It owns the two tables the
 * handlers share: messages maps an id to a Vector queue of strings, and states maps an id to its
 * latest state string. While the server runs the constructor never returns, and main only
 * constructs it.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;


public class Server {

    /**
     * Public because handlers read them directly and /cgi/init_state replaces both; handlers lock
     * on this Server around queue access.
     */
    public Hashtable messages;
    public Hashtable states;

    /**
     * Shows a single status line, set once the server socket is bound.
     */
    JLabel lblMessages;

    public static void main(String args[]) {
        new Server();
    }

    public void addUserMessage(String msg) {
        lblMessages.setText(msg);
    }

    public Server() {

        int port = 8978;

        try {
            messages = new Hashtable();
            states = new Hashtable();

            // If the cross-platform look and feel cannot be set, the failure is ignored and the
            // default stays.
            try {UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception e) { }



            JButton button = new JButton("Stopper le serveur");
            button.setMnemonic(KeyEvent.VK_S);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Ending the JVM also ends the accept loop and any handler threads still
                    // running.
                    System.exit(0);
                }
            });


            lblMessages = new JLabel();


            JPanel p = new JPanel();
            p.setBorder(BorderFactory.createEmptyBorder(30,30,10,30));

            p.setLayout(new GridLayout(0, 1));
            p.add(lblMessages);
            p.add(button);


            JFrame f = new JFrame("HB-Geomat, server console");
            f.getContentPane().add(p, BorderLayout.CENTER);
            f.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
            f.pack();
            f.setSize(500,150);
            f.setVisible(true);


           // Bound only after the window is visible; if the port is taken, the outer catch prints
           // the error, the loop never starts and the window stays open.
           ServerSocket serversock = new ServerSocket(port);

           System.out.println("Server started. Point your browser on " +
            "http://localhost:" + port + "/");
           addUserMessage("Serveur d\u00e9marr\u00e9; Vous pouvez maintenant lancer votre HB Geomat.");

           while(true) {

                Socket sock = serversock.accept();
                System.out.println("New connection accepted " +
                    sock.getInetAddress()+" : "+sock.getPort());

                // A handler whose stream setup fails affects only that connection; the loop keeps
                // accepting.
                try {
                    HttpRequestHandler request =
                        new HttpRequestHandler(sock,this);
                    Thread thread = new Thread(request);
                    thread.start();
                } catch(Exception e){ System.out.println(e);};

            }


       } catch(Exception e){System.out.println(e);}

   }
}

/*
 * Drives a contactless card reader: it finds a terminal, polls for a card on a Swing timer, and
 * exchanges each card's data with a remote server through signed JSON posts that carry encrypted
 * content. Each tick calls processCard, which reads the UID, refines the card type and posts HELO.
 * The CMD in the reply selects a write of a server-supplied stream to the card, or a read of the
 * card whose contents are posted back. ISOB_ST_4K cards use fixed block addresses (writeCardData,
 * sendCardIdentity); other types use per-sector authentication with server-supplied passwords
 * (writeSectors, readCardSectors). Fields such as lastUid, sameCardCount, writeDone and
 * writeErrorCount carry per-card state across ticks; startPolling runs connectReader first, which
 * sets readerName and terminalCount for later use.
 */
package com.lormeza.cisa.card;

import device.StatusLights;
import device.CardTypeResolver;
import device.CardType;
import device.CardTechnology;
import device.CardReader;
import device.CardResponse;
import device.CardStatus;
import exceptions.ReaderException;
import exceptions.CodedException;
import mifare.MifareReadParser;
import mifare.MifareSector;
import mifare.MifareSectorUtils;
import mifare.MifareMemoryMap;
import mifare.MemoryMapSerializer;
import mifare.WriteStreamParser;
import common.AppLogger;
import common.HexUtils;
import crypto.CryptoUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.MessageDigest;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.pkcs.PKCSException;
import org.json.JSONObject;

/**
 * Holds the polling and per-card state. Most counters and flags are static and so shared by every
 * instance, while lastUid, cardReadDone and polling belong to the object, which getInstance keeps
 * as a single shared instance.
 */
public class CardReaderService {

    /**
     * Result of the last connectReader call made by startPolling; 0 means a terminal was found.
     */
    int connectResult;

    /**
     * Set to true by connectReader when a terminal is selected.
     */
    boolean readerConnected = false;
    /**
     * While true, each timer tick skips card handling entirely; stopPolling clears it.
     */
    boolean cardReadDone = false;
    /**
     * The timer listener checks this on every tick and stops the timer itself when it is false.
     */
    boolean polling = false;

    /**
     * A javax.swing.Timer, so the listener and everything it calls, including the server posts,
     * run on the Swing event thread.
     */
    Timer pollTimer;
    
    /**
     * Terminal count taken in connectReader. The timer's error handler compares a fresh count with
     * it to tell a reader that was plugged in or removed from a server that cannot be reached.
     */
    int terminalCount = 0;

    /**
     * Set by processCard as soon as it starts handling a card.
     */
    static boolean busy = false;
    static boolean readerEnabled = true;

    /**
     * Command streams parsed by MifareReadParser into the list of sectors to read. readCardSectors
     * uses the first for MIFARE_CLASSIC_1K and the second for every other type.
     */
    public static String readStreamClassic = "06000102030405"; //STREAM CARTA 1K
    public static String readStreamDefault = "28000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F2021222324252627"; //STREAM CARTA 4K
    
    /**
     * Byte counts as hex, parsed with Integer.valueOf(..., 16): "30" is 48 bytes for zone A
     * sectors and "F0" is 240 bytes for zone B. readCardSectors splits them into 48-byte reads.
     */
    private static String readSizeZoneA = "30";
    private static String readSizeZoneB = "F0";

    private static String firstBlock = "00";
    /**
     * Fixed block addresses used for ISOB_ST_4K cards. sendCardIdentity reads and writeCardData
     * writes the same addresses, so they must stay in step.
     */
    private static String identityBlock = "02";
    private static String dateBlock = "07";
    private static String block1 = "08";
    private static String block2 = "0D";
    private static String block3 = "12";
    private static String block4 = "17";
    private static String block5 = "1C";
    private static String block6 = "21";
    private static String block7 = "26";
    private static String block8 = "2B";

    /**
     * Length arguments passed to readField: readLength for the eight code fields, identityLength
     * for the identity field, and dateLength for the date field read with readDateField.
     */
    private static String readLength = "14";
    private static String identityLength = "08";
    private static String dateLength = "04";
    
    public static int readerSlot = 0x7c4;
    /**
     * Set by connectReader to the selected terminal's name and sent as HWVER in every post.
     */
    public static String readerName = "";
    /**
     * Both values are copied from Start once, when this class is initialised, so Start must have
     * set them before this class is first used.
     */
    static ResourceBundle messages		= Start.messages;
    static boolean searchAnyReader = Start.searchAnyReader;

    private static CardReaderService instance = null;
    /**
     * Timer period in milliseconds between card checks.
     */
    private final int pollIntervalMs = 1200;
    /**
     * After the same UID has been counted this many times without a new handling, processCard
     * stops contacting the server and asks for the card to be removed.
     */
    private final int maxSameCardReads = 40;
    /**
     * Consecutive failed writes allowed before writeDone stays set and the red light is switched
     * on.
     */
    private final int maxWriteRetries = 10;

    /**
     * UID of the card seen last. An empty string never matches a real UID, so the first card is
     * always treated as new.
     */
    String lastUid = "";
    /**
     * Counts repeated ticks on the same UID. processCard resets it when a new UID appears and
     * whenever the server answers with something other than NOP.
     */
    static int sameCardCount = 0;
    static int writeErrorCount = 0;
    /**
     * Keeps the bring-to-front in the same-card check from repeating on every tick while the card
     * stays in place.
     */
    static boolean warningShown = false;
    /**
     * Once true, processCard returns at its first check on every tick. In this class it is cleared
     * again only in the retry branch after a failed write.
     */
    static boolean writeDone = false;
    static boolean writeFailed = false;

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static CardReaderService getInstance() {

        if (instance == null) {
            instance = new CardReaderService();
        }
        return instance;
    }

    /**
     * 
     * @return resultcode int
     */
    public int connectReader() {

        // Uses the platform's default terminal factory. The count is recorded before a terminal is
        // chosen; a CardException leaves the reader null and the count at 0, which leads to the
        // failure branch below.
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals terminals = factory.terminals();
        CardTerminal reader = null;
        try {
        	terminalCount = terminals.list().size();
            reader = selectTerminal(terminals);
        } catch (CardException e1) {
        	terminalCount = 0;
			AppLogger.error("Error while getting card terminal - "+ e1.getMessage());
		}
		// On success the status line and tray icon show the connection, and readerName is stored
		// for the HWVER field of later posts.
		if (reader != null) {
        	
			readerConnected = true;
    		System.out.println("Reader : " + reader.getName());
			AppLogger.info("Reader : " + reader.getName());
			Start.setStatus(messages.getString("ChangeStatusConn")+ reader.getName());
			Start.setTrayIcon( "/tray-icon.png");
    		
            readerName = reader.getName();
           
            return 0;
            
        } else {
        	
        	// Without a terminal the status and icon show the warning state, and a nonzero code is
        	// returned, which startPolling treats as failure.
        	Start.setStatus(messages.getString("ChangeStatusNoUSB"));
        	Start.setTrayIcon( "/tray-icon-warning.png");
            return -2146435049;
        }
    }

    /**
     * Stops the timer and clears the per-card throttling and error state, so the next startPolling
     * treats the first card it sees as new.
     */
    public void stopPolling() {

        polling = false;
        cardReadDone = false;

        if (pollTimer != null) {
            pollTimer.stop();
        }

        lastUid = "";
        sameCardCount = 0;
        warningShown = false;
        writeFailed = false;
        writeErrorCount = 0;
        
    	Start.setStatus(messages.getString("ChangeStatusNoUSB"));
    	Start.setTrayIcon( "/tray-icon-warning.png");
    }

    /**
     * Connects, then starts a new timer with timerListener. On a failed connect the per-card state
     * is reset and the warning icon is shown, but polling is still switched on.
     */
    public void startPolling() {

        connectResult = connectReader();

        if (connectResult != 0) {
        	Start.setTrayIcon( "/tray-icon-warning.png");
            polling = false;
            lastUid = "";
            sameCardCount = 0;
            warningShown = false;
            writeFailed = false;
            writeErrorCount = 0;
        }else {
			Start.setTrayIcon( "/tray-icon.png");
		}

        // A new Timer object is created on each call and stored in pollTimer; stopPolling stops
        // only the one stored there.
        polling = true;
        pollTimer = new Timer(pollIntervalMs, timerListener);
        pollTimer.start();
    }

    /**
     * Method that checks if there is an internet connection
     *
     * @return true if there is, false otherwise
     */
    static boolean hasInternetConnection() {

        try {
            // open a connection to a known source
            new URL("http://www.google.com").openConnection().connect();
            // Reaching this line means connect() returned without an IOException; any IOException
            // counts as no connection.
            return true;
        } catch (MalformedURLException e) {
            // Only a malformed URL literal reaches this branch; it is turned into an unchecked
            // exception instead of returning false.
            throw new RuntimeException(e);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on each timer tick. While polling is on and cardReadDone is false, it checks for a
     * card, reads its UID, picks an initial card type and hands over to processCard. Exceptions
     * from that path are caught here and turned into dialogs.
     */
    ActionListener timerListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {

            // Turning polling off only takes effect on the next tick, when the timer stops itself.
            if (polling == false) {
                pollTimer.stop();
                return;
            }

            try {
                if (!cardReadDone) {
                    CardReader cardReader = CardReader.getInstance("");
                    CardResponse r = cardReader.isCardPresent();

                    // No card, or a failed presence check, returns quietly so that the next tick
                    // tries again.
                    if (!r.status.equals(CardStatus.SUCCESS)) {
                        return;
                    }

                    r = cardReader.readCardUid();

                    // When the UID response's data equals the string shown, the card is treated as
                    // MIFARE_CLASSIC_1K; otherwise it is treated as DESFIRE, and processCard then
                    // refines that type from the card's version.
                    CardTechnology cardType = r.data.equals("ACR1281S") ? CardType.MIFARE_CLASSIC_1K : CardType.DESFIRE;
                    
                    processCard(cardType);
                }
            }
            catch(NullPointerException npe)
            {
        		// A NullPointerException anywhere in the card path is logged and shown as a modal
        		// warning asking for a restart; the next tick runs normally.
        		AppLogger.error("Null pointer exception in processCard"); 
            	
            	Start.setTrayIcon( "/tray-icon-warning.png");
                JOptionPane.getRootFrame().toFront();
                JOptionPane.getRootFrame().setAlwaysOnTop(true);
                
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), messages.getString("RestartAppError"),
						Start.messages.getString("lbAppName"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            catch (Exception ex) {
            	
            	Start.setTrayIcon( "/tray-icon-warning.png");
                JOptionPane.getRootFrame().toFront();
                JOptionPane.getRootFrame().setAlwaysOnTop(true);
                
                // Recounts terminals now. A count different from the one recorded in connectReader
                // (for example 1 then 0 after unplugging) gives the restart message; an equal
                // count gives the unreachable-service message.
                int terminalCountActual = 0;
                try {
                	TerminalFactory factory = TerminalFactory.getDefault();
                    CardTerminals terminalsActual = factory.terminals();
                	terminalCountActual = terminalsActual.list().size();
				} catch (CardException e1) {
					terminalCountActual = 0;
				}

                if (terminalCountActual != terminalCount) {
                	
                	JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), messages.getString("RestartAppError"),
							Start.messages.getString("lbAppName"), JOptionPane.WARNING_MESSAGE);
                }
                else {
                	
                	JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), messages.getString("CisaUnreachError"),
    						Start.messages.getString("lbAppName"), JOptionPane.WARNING_MESSAGE);
                }
            	
            	AppLogger.error("Unable to contact CISA. Make sure it is running or has been launched"); 
                AppLogger.info("Unexpected Exception in processCard method: " + ex.getMessage()); 
                return;
            }
        }
    };

    /**
     * Restarts the application
     */
    public static void restartApplication() {

        AppLogger.info("Application needs to be restarted");
        System.out.println("Application needs to be restarted");
        
		// The default command relies on a java executable on the PATH; a bundled JRE found under
		// the working directory replaces it with that JRE's javaw.
		String commands[] = new String[]{"java", "-jar", "CISAReaderApp.jar"};
		File pathToInnerExecutable = new File(".\\jre\\bin\\java.exe");
     
        if (pathToInnerExecutable.exists()) {
        	
        	commands = new String[]{".\\jre\\bin\\javaw.exe", "-jar", "CISAReaderApp.jar"};
            
        	System.out.println("Run ReaderApp from local JRE");
        }
        else {
        	
            System.out.println("Run ReaderApp from ENV JRE");
        }
        /* RESTART APPLICATION */

        try {
            // exec starts the new process without waiting for it, so the current JVM exits right
            // after the launch.
            Runtime.getRuntime().exec(commands);
        } catch (Exception exc) {

            exc.printStackTrace();
            AppLogger.info("Unable To Launch ReaderApp: " + exc);
            System.out.println("Unable To Launch ReaderApp");

            // A launch failure ends this JVM with status -1, so no instance is left running.
            System.exit(-1);
        }

        AppLogger.info("ReaderApp Launched");
        System.out.println("ReaderApp Launched");

        System.exit(0);    // Kill the current application
    }

    /**
     * Reads the card identity data and posts it to the server
    */
    private void sendCardIdentity(String idS2P, String cardUid, CardTechnology cardType) throws Exception {

        // Reads the identity, date and eight code fields first and checks their statuses
        // afterwards. The first failure in the order below throws a ReaderException built from
        // Integer.parseInt(status), so a failing status must be numeric.
        CardReader cr = CardReader.getInstance("");
        
        CardResponse rs = cr.readField(identityBlock, identityLength);
        System.out.println("IdentityCODE : " + rs.data);
        

        CardResponse rsData = cr.readDateField(dateBlock, dateLength);
        System.out.println("Data Attivazione : " + rsData.data);

        CardResponse rs1 = cr.readField(block1, readLength);
        System.out.println("Codice 1 : " + rs1.data);

        CardResponse rs2 = cr.readField(block2, readLength);
        System.out.println("Codice 2 : " + rs2.data);

        CardResponse rs3 = cr.readField(block3, readLength);
        System.out.println("Codice 3 : " + rs3.data);

        CardResponse rs4 = cr.readField(block4, readLength);
        System.out.println("Codice 4 : " + rs4.data);

        CardResponse rs5 = cr.readField(block5, readLength);
        System.out.println("Codice 5 : " + rs5.data);

        CardResponse rs6 = cr.readField(block6, readLength);
        System.out.println("Codice 6 : " + rs6.data);

        CardResponse rs7 = cr.readField(block7, readLength);
        System.out.println("Codice 7 : " + rs7.data);
        
        CardResponse rs8 = cr.readField(block8, readLength);
        System.out.println("Codice 8 : " + rs8.data);
        
        System.out.println("Packing data....");
        // Packed order is identity, date, then codes 1 to 8, concatenated with no separators; this
        // string is the content of the READ post.
        StringBuffer sb = new StringBuffer();

        if (rs.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            sb.append(rs.data);
        } else {
            System.out.println(" ----- ERROR ---- codeId --- " + rs.message);
            AppLogger.error(rs.message);

            throw new ReaderException(Integer.parseInt(rs.status), rs.message);
        }
        
        if (rsData.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            sb.append(rsData.data);
        } else {
            System.out.println(" ----- ERROR ---- datt --- " + rsData.message);
            AppLogger.error(rsData.message);

            throw new ReaderException(Integer.parseInt(rsData.status), rsData.message);
        }

        if (rs1.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            sb.append(rs1.data);
        } else {
            System.out.println(" ----- ERROR ---- code1 --- " + rs1.message);
            AppLogger.error(rs1.message);

            throw new ReaderException(Integer.parseInt(rs1.status), rs1.message);
        }

        if (rs2.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            sb.append(rs2.data);
        } else {
            System.out.println(" ----- ERROR ---- code 2 --- " + rs2.message);
            AppLogger.error(rs2.message);

            throw new ReaderException(Integer.parseInt(rs2.status), rs2.message);
        }

        if (rs3.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            sb.append(rs3.data);
        } else {
            System.out.println(" ----- ERROR ---- code 3 --- " + rs3.message);
            AppLogger.error(rs3.message);

            throw new ReaderException(Integer.parseInt(rs3.status), rs3.message);
        }

        if (rs4.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            sb.append(rs4.data);
        } else {
            System.out.println(" ----- ERROR ---- code 4 --- " + rs4.message);
            AppLogger.error(rs4.message);

            throw new ReaderException(Integer.parseInt(rs4.status), rs4.message);
        }
        
        if (rs5.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            sb.append(rs5.data);
        } else {
            System.out.println(" ----- ERROR ---- code 5 --- " + rs5.message);
            AppLogger.error(rs5.message);

            throw new ReaderException(Integer.parseInt(rs5.status), rs5.message);
        }

        if (rs6.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            sb.append(rs6.data);
        } else {
            System.out.println(" ----- ERROR ---- code 6 --- " + rs6.message);
            AppLogger.error(rs6.message);

            throw new ReaderException(Integer.parseInt(rs6.status), rs6.message);
        }

        if (rs7.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            sb.append(rs7.data);
        } else {
            System.out.println(" ----- ERROR ---- code 7 --- " + rs7.message);
            AppLogger.error(rs7.message);

            throw new ReaderException(Integer.parseInt(rs7.status), rs7.message);
        }

        if (rs8.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            sb.append(rs8.data);
        } else {
            System.out.println(" ----- ERROR ---- code 8 --- " + rs8.message);
            AppLogger.error(rs8.message);

            throw new ReaderException(Integer.parseInt(rs8.status), rs8.message);
        }

        System.out.println("Packaged");
        System.out.println("Packed length: " + sb.length());

        JSONObject jsonResult = null;

        // The READ post is made only when the server supplied a non-empty IDS2P; otherwise the
        // packed data is built and discarded.
        if (idS2P != null && !idS2P.isEmpty()) {
            System.out.println("CardType: " + cardType);
			AppLogger.info("CardType: "+ cardType );
            jsonResult = postToServer("READ", idS2P, cardUid, cardType, sb.toString());
        }

        // An ACK reply is only printed; it changes no state.
        if (jsonResult != null && jsonResult.getString("CMD").equals("ACK")) {
            System.out.println("WRITE ?");
            System.out.println(jsonResult.toString());
        }
    }


    /**
     * Retrieve the UID of the connected card and post to the server
     *
     * @param cardType Type of card
     * @return null
     */
    public CardResponse processCard(CardTechnology cardType) throws Exception {

    	// Set before any check, including the early returns below.
    	CardReaderService.busy = true;

        CardReader cr = CardReader.getInstance("");

        // After a finished write, every later tick stops here and keeps showing the remove-card
        // status instead of contacting the server.
        if (writeDone) {
        	Start.setStatus(messages.getString("RemoveCard"));
            System.out.println("Skip Card Handling, Write operation ended");
			AppLogger.warn("Skip Card Handling, Write operation ended"); 
            return null;
        }

        /**
         * Reading the card UID
         *
         */
        System.out.println("Reading the Card Unique ID");
		AppLogger.info("Reading the Card Unique ID");
        CardResponse ru;
		// If the primary UID read throws, the alternate read is used; the status of whichever
		// response results is checked only after the HELO exchange.
		try {
			ru = cr.readCardUid();
		} catch (Exception e) {
			ru = cr.readUidAlternate();
		}
		
        // For DESFIRE, the version response decides the concrete type used in the rest of this
        // call; a failed version read throws a ReaderException with the status as the code.
        if(cardType.equals(CardType.DESFIRE))
        {
        	CardResponse response = cr.getDesfireVersion();
        		
        		if(!response.status.equals(CardStatus.SUCCESS)) {
                    AppLogger.error("Unable to read DesFire Card Version");
                    throw new ReaderException(Integer.parseInt(response.status), "Unable to read DesFire Card Version");
        		}
        	cardType = CardTypeResolver.fromVersion(response.data);
        }
        


        String currentCardUid = ru.data;

        System.out.println("SyliconID : " + ru.data);

        // Same-card throttle. The count grows only on ticks where the server answers NOP or ERR,
        // because any other CMD resets it below. After 40 such ticks (about 48 s at 1200 ms)
        // handling stops, and the root frame is brought forward once per card.
        if (lastUid.equals(currentCardUid) && sameCardCount == maxSameCardReads) {
        	Start.setStatus(messages.getString("RemoveCard"));
        	Start.setTrayIcon( "/tray-icon-warning.png");
            if (!warningShown) {
                JOptionPane.getRootFrame().toFront();
                JOptionPane.getRootFrame().setAlwaysOnTop(true);
                warningShown = true;
            }
            System.out.println("Skip Card Handling");
            
            return null;
            
        }

        // A new UID clears the previous card's counters, warning and write-failure state;
        // writeDone is not touched here.
        if(lastUid.equals(currentCardUid)) {
        	sameCardCount++;

        } else {
			
        	sameCardCount = 0;
            lastUid = ru.data;
            warningShown = false;
            writeFailed = false;
            writeErrorCount = 0;
        }
        
        Start.setTrayIcon( "/tray-icon.png");

        // HELO carries an empty content, so postToServer sends an empty ENCSTREAM and no ENCKEY.
        JSONObject heloResult = postToServer("HELO", "", currentCardUid, cardType, "");

        // postToServer has already passed the reply to Start.handleError; an ERR just ends this
        // tick.
        if (heloResult.get("CMD").equals("ERR")) {
            return null;
        }

        // A failed UID read is raised here as CodedException 109, after the HELO post, and reaches
        // the timer's generic handler.
        if (!ru.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            AppLogger.error("Unable to read CARDUID");
            throw new CodedException(109, "Unable to read CARDUID");
        }
        System.out.println("CardUID: " + ru.data);
        AppLogger.info("CardUID: " + ru.data);

        // Any CMD other than NOP counts as fresh handling and resets the same-card counter.
        if (!heloResult.get("CMD").equals("NOP")) {
            sameCardCount = 0;
            lastUid = ru.data;
            warningShown = false;

            if (!ru.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
                System.out.println("Unable to read CARDUID");
                AppLogger.warn("Unable to read CARDUID");
                return null;
            }

            // ENCKEY from the HELO reply is decrypted into the key used below to decrypt the work
            // key and the write stream.
            String hexKey = heloResult.get("ENCKEY").toString();
            Key encKey = null;

            try {
                encKey = CryptoUtils.decryptKey(hexKey);
            } catch (PKCSException e) {
				// A key that cannot be decrypted shows an error dialog; setting writeDone then
				// makes every later tick return at the first check.
				JOptionPane.getRootFrame().toFront();
				JOptionPane.getRootFrame().setAlwaysOnTop(true);
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), messages.getString("PrivateKeyDecryptionError"), messages.getString("lbAppName") , JOptionPane.ERROR_MESSAGE);				

				// Stops any further card handling
                writeDone = true; 
                return null;
            }

            // Sector passwords are built only for types other than ISOB_ST_4K. For those types
            // they come from the CARDSCONFIG entry named by the card's config type, or from the
            // first entry when there is none by that name.
            String cardTypeStr = cardType.getCardConfigType();

            JSONObject cardsConfig = heloResult.getJSONObject("CARDSCONFIG");
            String[] passwords = new String[0];
            if (cardsConfig != null) {
                 if (!cardTypeStr.equals(CardType.ISOB_ST_4K.getCardConfigType())) {
                      // optJSONObject returns null for a missing key, which triggers the fallback
                      // to the first configured entry.
                      JSONObject cardConfig= cardsConfig.optJSONObject(cardTypeStr);
                      if(cardConfig==null)
                          cardConfig= cardsConfig.getJSONObject(cardsConfig.names().getString(0));

                      String workKey = cardConfig.get("ENCWORKKEY").toString();
                      if (!StringUtils.isEmpty(workKey)) {
                          // The decrypted work key is split on ';' into candidate keys; for
                          // example "A;B" gives two candidates tried in that order. An empty work
                          // key leaves the array empty, and then no sector authenticates.
                          passwords = CryptoUtils.decrypt(encKey, workKey).split(";");
                      }
                 }
            }


            // WRITE decrypts ENCSTREAM with the session key and writes it either to the fixed
            // blocks (ISOB_ST_4K) or sector by sector with the candidate passwords.
            if (heloResult.get("CMD").equals("WRITE")) {

            	WriteResult opResult = WriteResult.WRITE_NO_ERROR;

                String encStream = CryptoUtils.decrypt(encKey, heloResult.get("ENCSTREAM").toString());

            	// ISOB cards are written through their fixed blocks, other cards sector by sector
                if (cardTypeStr.equals(CardType.ISOB_ST_4K.getCardConfigType())) {
                    opResult = writeCardData(heloResult.getString("IDS2P"), currentCardUid, cardType, encStream);
                } else {

                    System.out.println("=====> WriteCommand length " + encStream.length());
                    opResult = writeSectors(heloResult.getString("IDS2P"), currentCardUid, cardType, encStream, passwords);
                }
                
                // writeDone is set first and cleared again only for a failed write still under the
                // retry limit.
                writeDone = true;
                
                // A failed write shows the result's message and counts the failure. Below
                // maxWriteRetries, clearing writeDone lets the next tick retry; for example, the
                // tenth consecutive failure leaves writeDone set and turns on the red light.
                if(opResult != WriteResult.WRITE_NO_ERROR) {
                	writeErrorCount += 1;
                	Start.setStatus(messages.getString(opResult.getDescription()));
                	Start.setTrayIcon( "/tray-icon-warning.png");
                    System.out.println("Error To Write card : " + opResult.getDescription());
                    AppLogger.warn("Error To Write card : " + opResult.getDescription());
                    writeFailed = true;
                    
                    if (writeErrorCount < maxWriteRetries) {
                    	writeDone = false;
                    }
                    else {
                    	StatusLights.on(StatusLights.RED);
                    }
                }
                else {
                	// Success clears the failure state, shows the remove-card status, and switches
                	// all lights off before turning the green one on.
                	writeFailed = false;
                	writeErrorCount = 0;
                	Start.setStatus(messages.getString("RemoveCard"));
                	Start.setTrayIcon( "/tray-icon-green.png");
        			StatusLights.off(StatusLights.ALL);
        			StatusLights.on(StatusLights.GREEN);
            		
        			System.out.println("Skip Card Handling, Write operation ended");
                	AppLogger.warn("Skip Card Handling, Write operation ended");
                }

            } else if (heloResult.get("CMD").equals("READ")) {

                if (cardTypeStr.equals(CardType.ISOB_ST_4K.getCardConfigType())) {
                    sendCardIdentity(heloResult.getString("IDS2P"), currentCardUid, cardType);
                } else {
                    readCardSectors(heloResult.getString("IDS2P"), currentCardUid, cardType, passwords);
                }

                // READ with SOLICITATION equal to NO ends handling for this card in the same way
                // as a successful write.
                if (heloResult.get("SOLICITATION").equals("NO") && sameCardCount == 0) {
                	
                    writeDone = true;
                    Start.setStatus(messages.getString("RemoveCard"));
                    Start.setTrayIcon( "/tray-icon-green.png");
        			StatusLights.off(StatusLights.ALL);
        			StatusLights.on(StatusLights.GREEN);
            		
        			System.out.println("Skip Card Handling, Write operation ended");
                	AppLogger.warn("Skip Card Handling, Write operation ended");
                }
            }
        }

        return null;
    }

    /**
     * For each sector in the chosen read stream: authenticate with the candidate passwords, read
     * its data blocks in 48-byte chunks and store them in a MifareMemoryMap. The map is then
     * serialised to hex and posted as READ. A failed authentication is only logged; the block
     * reads that follow decide whether the method throws.
     */
    public void readCardSectors(String idS2P, String cardUid, CardTechnology cardType, String[] passWords) throws Exception {

    	System.out.println("CARDTYPEREQ: "+cardType);
        CardReader cr = CardReader.getInstance("");

        // Only MIFARE_CLASSIC_1K uses the shorter stream; every other type uses the longer one.
        String readStream = cardType.equals(CardType.MIFARE_CLASSIC_1K) ? readStreamClassic : readStreamDefault;

        System.out.println("Got ReadCommand Stream : " + readStream);
        AppLogger.info("Got ReadCommand Stream : " + readStream);

        byte[] stream = HexUtils.hexToBytes(readStream);

        System.out.println("Parsed the ReadCommandStream..");

        MifareReadParser mrp = new MifareReadParser();
        MifareSector[] sectorCommand = mrp.parse(stream);

        System.out.println("Creating MifareMemoryMap. Number of Sectors : " + sectorCommand.length);
        AppLogger.info("Creating MifareMemoryMap. Number of Sectors : " + sectorCommand.length);

        // The map is sized from the parsed sector count, cast to byte.
        MifareMemoryMap mmap = new MifareMemoryMap((byte) sectorCommand.length);

        for (int i = 0; i < sectorCommand.length; i++) {

            MifareSector sc = sectorCommand[i];
            // Authentication and reading both start at the sector's first block, as given by
            // MifareSectorUtils.
            String skeyBlock = HexUtils.byteToHex(MifareSectorUtils.firstBlockOf(sc.getSectorNumber()));
            byte iblock = MifareSectorUtils.firstBlockOf(sc.getSectorNumber());

            System.out.println("Attempting authentication using supplied passwords...");

            boolean authenticated = false;
            // Each candidate is tried with "00" appended. The first one that works is swapped to
            // index 0, so later sectors try it first; for example [p0, p1, p2] with p2 working
            // becomes [p2, p1, p0].
            for (int j = 0; j < passWords.length; j++) {
                CardResponse auth = cr.authenticate(skeyBlock, passWords[j] + "00");

                if (auth.status.equalsIgnoreCase(CardStatus.SUCCESS)) {

                    authenticated = true;

                    // Swap so that the correct password is in position 0
                    if (j > 0) {
                        String temp = passWords[0];
                        passWords[0] = passWords[j];
                        passWords[j] = temp;
                    }
                    break;
                }
            }

            // The method does not return on failure; it goes on to read the sector.
            if (!authenticated) {
                System.out.println("Error in Card Authentication!");
                AppLogger.error("Error in Card Authentication!2");
            } else {
                System.out.println("Authentication Successful!");
                AppLogger.info("Authentication Successful!");
            }

            CardResponse data = null;
            StringBuffer sbData = new StringBuffer();

            String sizeToBeRead = null;

            // Zone A sectors read 48 bytes and the others 240, matching the 3 and 15 data blocks
            // stored further down.
            if (MifareSectorUtils.isZoneA(sc.getSectorNumber())) {
                sizeToBeRead = readSizeZoneA;
            } else {
                sizeToBeRead = readSizeZoneB;
            }

            System.out.println("Type of Sector : " + (MifareSectorUtils.isZoneA(sc.getSectorNumber()) ?
                    "ZONE A Sector [0 - 31], Read 48  Bytes [3  Data blocks]" : "ZONE B Sector [32- 39], Read 240 Bytes [15 Data blocks]"));

            System.out.println("Size to Be Read : " + sizeToBeRead);
            System.out.println("Currently processing Sector Number : " + sc.getSectorNumber());
            System.out.println("Before data read, blkno=" + skeyBlock + "; iblkno=" + iblock);


            AppLogger.info("Size to Be Read : " + sizeToBeRead);

            // Chunk count from the hex size: zone A "30" is 48 bytes, so 1 chunk; zone B "F0" is
            // 240 bytes, so 5 chunks.
            int sizeToRead = Integer.valueOf(sizeToBeRead, 16);
            int nrOfChunks = sizeToRead / 48; // 48 bytes are read per command

            System.out.println("Number of chunks: " + nrOfChunks);
            AppLogger.info("Number of chunks: " + nrOfChunks);

            for (int j = 0; j < nrOfChunks; j++) {
                System.out.println("reading ...");
                // Each chunk reads 48 bytes (three 16-byte blocks) starting 3 blocks further on. A
                // zone B sector whose first block is b is therefore read at b, b+3, b+6, b+9 and
                // b+12.
                data = cr.readBlocks(HexUtils.byteToHex((byte) (iblock + 3 * j)), CardReaderService.readSizeZoneA);
                System.out.println("response from card: " + data.status);
                AppLogger.info("response from card: " + data.status);

                if (data.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
                    sbData.append(data.data);
                } else {
                    System.out.println(" ----- ERROR ---- " + data.message);
                    AppLogger.error(data.message);

                    throw new ReaderException(Integer.parseInt(data.status), data.message);
                }
                System.out.println("readed");
            }
            System.out.println("END read");
            AppLogger.info("END Reading");

            String sectorData = sbData.toString();
            // The sector number and its block storage are set up before the blocks are filled in.
            mmap.getSector(i).setSectorNumber(sc.getSectorNumber());
            mmap.getSector(i).initDataBlocks();
            // Caricamento dei blocks
            int nrOfDataBlocks;
            if (MifareSectorUtils.isZoneA(sc.getSectorNumber())) { //ZONA A
                nrOfDataBlocks = 3;
            } else { //ZONA B
                nrOfDataBlocks = 15;
            }

            for (int j = 0; j < nrOfDataBlocks; j++) {
                AppLogger.info("WRITE Block : " + j);
                System.out.println("Block : " + j);
                // Each 16-byte block is 32 hex characters, so block j is characters j*32 to
                // j*32+32. Three blocks use 96 characters and fifteen use 480; a shorter response
                // makes substring throw.
                mmap.setDataBlock(i, j, HexUtils.hexToBytes(sectorData.substring(j * 32, (j * 32) + 32)));
            }
        }

        System.out.println("Successfully Completed Read Operation!");
        AppLogger.info("Operation Completed");
        // The serialised map is the content of the READ post and is sent only when IDS2P is
        // non-empty.
        MemoryMapSerializer ms = new MemoryMapSerializer();
        String responseStream = HexUtils.bytesToHex(ms.serialize(mmap));

        System.out.println("Response Stream length:" + responseStream.length());

        /**
         * Post to server
         *
         */
        JSONObject jsonResult = null;

        if (idS2P != null && !idS2P.isEmpty()) {
            System.out.println("CardType: " + cardType);
			AppLogger.info("CardType: "+ cardType );
            jsonResult = postToServer("READ", idS2P, cardUid, cardType, responseStream);
        }

        if (jsonResult != null && jsonResult.getString("CMD").equals("ACK")) {
            System.out.println("WRITE ?");
            System.out.println(jsonResult.toString());
        }
    }

    /**
     * Appends '0' until the string reaches the given length; longer input is returned unchanged.
     * For example ("ABC", 5) gives "ABC00".
     */
    public static String padRight(String inputString, int length) {
        StringBuilder sb = new StringBuilder(inputString);
        while (sb.length() < length) {
            sb.append('0');
        }
        return sb.toString();
    }

    /**
     * Writes a hex stream to the fixed blocks. Characters 0 to 31 are a 16-byte header, 32 to 39
     * the date, and 40 to 359 eight 40-character fields for block1 to block8, so the stream needs
     * at least 360 characters or substring throws. The first failed write returns CARD_WRITE_ERROR
     * and leaves the earlier blocks written.
     */
    public WriteResult writeCardData(String idS2P, String cardUid, CardTechnology cardType, String encStream) throws Exception {
        String empty = "0000000000000000000000000000000000000000";
        CardReader cr = CardReader.getInstance("");
        // The header's 32 hex characters are decoded to bytes and read as UTF-8 text. The text
        // replaces those characters in the stream posted after the writes, while the rest of the
        // stream from character 32 is sent unchanged.
        byte[] headerBuffer = Hex.decodeHex(encStream.substring(0, 32).toCharArray());
        String headerToCompare = new String(headerBuffer, "UTF-8");
        System.out.println(headerToCompare);
        // The date goes to dateBlock as 8 hex characters, which is 4 bytes.
        String dateActivation = encStream.substring(32, 40);
        CardResponse r_date = cr.writeBlocks(dateBlock, dateActivation);
        if (!r_date.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            System.out.println("Error " + r_date.message + "Error while writing date");
            AppLogger.error("Error " + r_date.message + "Error while writing date");
            return WriteResult.CARD_WRITE_ERROR;
        }
        System.out.println("W date: " + r_date.status);
        // Each block field is exactly 40 characters, taken at successive offsets 40, 80, 120 and
        // so on.
        String block1String = padRight(encStream.substring(40, 80), 40);
        CardResponse r_block1 = cr.writeBlocks(block1, block1String);
        if (!r_block1.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            System.out.println("Error " + r_block1.message + "Error while writing to block number : 1");
            AppLogger.error("Error " + r_block1.message + "Error while writing to block number : 1");
            return WriteResult.CARD_WRITE_ERROR;
        }
        System.out.println("W block1: " + r_block1.status);

        String block2String = padRight(encStream.substring(80, 120), 40);
        CardResponse r_block2 = cr.writeBlocks(block2, block2String);
        if (!r_block2.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            System.out.println("Error " + r_block2.message + "Error while writing to block number : 2");
            AppLogger.error("Error " + r_block2.message + "Error while writing to block number : 2");
            return WriteResult.CARD_WRITE_ERROR;
        }
        System.out.println("W block2: " + r_block2.status);

        String block3String = padRight(encStream.substring(120, 160), 40);
        CardResponse r_block3 = cr.writeBlocks(block3, block3String);
        if (!r_block3.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            System.out.println("Error " + r_block3.message + "Error while writing to block number : 2");
            AppLogger.error("Error " + r_block3.message + "Error while writing to block number : 2");
            return WriteResult.CARD_WRITE_ERROR;
        }
        System.out.println("W block3: " + r_block3.status);

        String block4String = padRight(encStream.substring(160, 200), 40);
        CardResponse r_block4 = cr.writeBlocks(block4, block4String);
        if (!r_block4.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            System.out.println("Error " + r_block4.message + "Error while writing to block number : 2");
            AppLogger.error("Error " + r_block4.message + "Error while writing to block number : 2");
            return WriteResult.CARD_WRITE_ERROR;
        }
        System.out.println("W block4: " + r_block4.status);

        String block5String = padRight(encStream.substring(200, 240), 40);
        CardResponse r_block5 = cr.writeBlocks(block5, block5String);
        if (!r_block5.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            System.out.println("Error " + r_block5.message + "Error while writing to block number : 2");
            AppLogger.error("Error " + r_block5.message + "Error while writing to block number : 2");
            return WriteResult.CARD_WRITE_ERROR;
        }
        System.out.println("W block5: " + r_block5.status);

        String block6String = padRight(encStream.substring(240, 280), 40);
        CardResponse r_block6 = cr.writeBlocks(block6, block6String);
        if (!r_block6.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            System.out.println("Error " + r_block6.message + "Error while writing to block number : 2");
            AppLogger.error("Error " + r_block6.message + "Error while writing to block number : 2");
            return WriteResult.CARD_WRITE_ERROR;
        }
        System.out.println("W block6: " + r_block6.status);

        String block7String = padRight(encStream.substring(280, 320), 40);
        CardResponse r_block7 = cr.writeBlocks(block7, block7String);
        if (!r_block7.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            System.out.println("Error " + r_block7.message + "Error while writing to block number : 2");
            AppLogger.error("Error " + r_block7.message + "Error while writing to block number : 2");
            return WriteResult.CARD_WRITE_ERROR;
        }
        System.out.println("W block7: " + r_block7.status);

        String block8String = padRight(encStream.substring(320, 360), 40);
        CardResponse r_block8 = cr.writeBlocks(block8, block8String);
        if (!r_block8.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
            System.out.println("Error " + r_block8.message + "Error while writing to block number : 2");
            AppLogger.error("Error " + r_block8.message + "Error while writing to block number : 2");
            return WriteResult.CARD_WRITE_ERROR;
        }
        System.out.println("W block8: " + r_block8.status);


        /**
         * Posting to server
         *
         */
        String stream = headerToCompare + encStream.substring(32);

        JSONObject jsonResult = null;
        if (idS2P != null && !idS2P.isEmpty()) {
            jsonResult = postToServer("WRITE", idS2P, cardUid, cardType, stream);
        }

        if (jsonResult != null && jsonResult.getString("CMD").equals("ACK")) {
            System.out.println("WRITE TERMINATED");
            System.out.println(jsonResult.toString());
        }

        return WriteResult.WRITE_NO_ERROR;
    }

    /**
     * Parses the hex stream into a memory map, then for each sector authenticates at its trailer
     * block, writes its data blocks and then its trailer. The original stream is posted as WRITE
     * only after every sector succeeds. Any failure returns at once, with earlier sectors already
     * written.
     */
    public WriteResult writeSectors(String idS2P, String cardUid, CardTechnology cardType, String writeStream, String[] passWords) throws Exception {

        // The stream is turned from hex into bytes before parsing.
        byte[] stream = HexUtils.hexToBytes(writeStream);

        WriteStreamParser parser = new WriteStreamParser();

        MifareMemoryMap mmap = null;

        try {
            // Any parse failure, malformed hex included, is reported as INVALID_WRITE_STREAM
            // before the card is touched.
            mmap = parser.parse(stream);
        } catch (Exception ex) {
            return WriteResult.INVALID_WRITE_STREAM;
        }

        CardReader cr = CardReader.getInstance("");
        String sectorTrailerBlock = null;

        // A UID in the stream that differs from the card's UID is only logged; the write still
        // goes ahead.
        if (!cardUid.equalsIgnoreCase(mmap.getUid())) {
            System.out.println("Supplied UID [" + cardUid + "] not equal to card present on the reader[" + mmap.getUid() + "]!");
            AppLogger.warn("Supplied UID [" + cardUid + "] not equal to card present on the reader[" + mmap.getUid() + "]!");
        }

        MifareSector[] sectorCommand = mmap.getSectors();

        for (int i = 0; i < sectorCommand.length; i++) {
            MifareSector sc = sectorCommand[i];
            System.out.println("Currently Writing Sector : " + HexUtils.byteToHex(sc.getSectorNumber()));
            AppLogger.info("Currently Writing Sector : " + HexUtils.byteToHex(sc.getSectorNumber()));
            // Perform write
            sectorTrailerBlock = HexUtils.byteToHex(MifareSectorUtils.trailerBlockOf(sc.getSectorNumber()));
            System.out.println("Attempting authentication to Sector Trailer Block : " + sectorTrailerBlock);

            boolean authenticated = false;

            // Same candidate loop as in readCardSectors, but authentication is at the trailer
            // block, and a sector that no candidate opens stops the whole write with
            // CARD_AUTH_ERROR.
            for (int j = 0; j < passWords.length; j++) {
                CardResponse auth = cr.authenticate(sectorTrailerBlock, passWords[j] + "00");

                if (auth.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
                    authenticated = true;

                    // Swap so that the correct password is in position 0
                    if (j > 0) {
                        String temp = passWords[0];
                        passWords[0] = passWords[j];
                        passWords[j] = temp;
                    }
                    break;
                }
            }

            if (!authenticated) {
                System.out.println("Error in Card Authentication!");
                AppLogger.error("Error in Card Authentication!3");
                return WriteResult.CARD_AUTH_ERROR;
            } else {
                System.out.println("Authentication Successful!");
                System.out.println("Attempting to write Datablocks in MultiBlock mode...");
                AppLogger.info("Attempting to write Datablocks in MultiBlock mode...");
            }

            CardResponse writeResponse = null;
            StringBuffer sbData = new StringBuffer();

            // Bytes to write
            for (int j = 0; j < 3; j++) {
                // No need to write block 0
                if ((sc.getSectorNumber() == 0x00) && (j == 0)) {
                    continue;
                }
                // Data blocks 0 to 2 of the sector are concatenated as hex; sector 0 leaves out
                // block 0, so it sends 64 hex characters instead of 96.
                sbData.append(HexUtils.bytesToHex(sc.getDataBlock(j)));
            }

            String iblkno = null;

            // The start block matches the data built above: block 1 for sector 0, otherwise the
            // sector's first block.
            if (sc.getSectorNumber() == 0) {
                iblkno = HexUtils.byteToHex((byte) (MifareSectorUtils.firstBlockOf(sc.getSectorNumber()) + 1));
                System.out.println("Operating on Sector Zero, skipping Block 0...");
            } else {
                iblkno = HexUtils.byteToHex(MifareSectorUtils.firstBlockOf(sc.getSectorNumber()));
            }

            System.out.println("Operating on Sector " + sc.getSectorNumber() + ". Starting from Block Number : " + iblkno);
            AppLogger.info("Operating on Sector " + sc.getSectorNumber() + ". Starting from Block Number : " + iblkno);

            // All of the sector's data blocks go in one multi-block write.
            writeResponse = cr.writeBlocks(iblkno, sbData.toString());

            if (!writeResponse.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
                System.out.println("Error " + writeResponse.message + "Error while writing to block number : " + iblkno);
                AppLogger.error("Error " + writeResponse.message + "Error while writing to block number : " + iblkno);
                return WriteResult.CARD_WRITE_ERROR;
            }

            System.out.println("Data Blocks for Sector " + sc.getSectorNumber() + " written successfully..");
            AppLogger.info("Data Blocks for Sector " + sc.getSectorNumber() + " written successfully..");

            System.out.println("Attempting to write Sector Trailer Block..");
            // Data is written before the trailer. On MIFARE Classic the trailer holds the sector
            // keys and access bits, so writing it last keeps the authentication just done valid
            // for the data writes.
            String trailer = HexUtils.bytesToHex(sc.getTrailer());
            String sectorTrailerBlk = HexUtils.byteToHex(MifareSectorUtils.trailerBlockOf(sc.getSectorNumber()));

            writeResponse = cr.writeBlocks(sectorTrailerBlk, trailer);

            if (!writeResponse.status.equalsIgnoreCase(CardStatus.SUCCESS)) {
                System.out.println("Error " + writeResponse.message + "Error while writing to sector trailer : " + sectorTrailerBlk);
                return WriteResult.CARD_WRITE_ERROR;
            }

            System.out.println("Trailer Block for Sector " + sc.getSectorNumber() + " written successfully..");
            AppLogger.info("Trailer Block for Sector " + sc.getSectorNumber() + " written successfully..");
        }

        System.out.println("Write Operation completed successfully!");
        AppLogger.info("Write Operation completed successfully!");

        /**
         * Uploading the written information
         *
         */
        JSONObject jsonResult = null;

        if (idS2P != null && !idS2P.isEmpty()) {
            // The posted content is the hex stream exactly as received, not data read back from
            // the card.
            jsonResult = postToServer("WRITE", idS2P, cardUid, cardType, writeStream);
        }

        if (jsonResult != null && jsonResult.getString("CMD").equals("ACK")) {
            System.out.println("WRITE TERMINATED");
            System.out.println(jsonResult.toString());
        }

        return WriteResult.WRITE_NO_ERROR;
    }

    /**
     * Builds and sends one JSON request to the gateway path under Start.serverUrl, then returns
     * the parsed reply. Every reply passes through Start.handleError before the caller sees it,
     * and a failed connection shows a dialog and throws.
     */
    public JSONObject postToServer(String cmd, String idS2P, String cardUid, CardTechnology cardType, String content) throws Exception {

		CloseableHttpClient httpclient = HttpClientBuilder.create().build();
		String url = Start.serverUrl + "/Extensions/epod/gw.php";
		// HASH is the lowercase hex SHA-256 of serial number + cmd + timestamp + nonce, in that
		// order. The timestamp uses the local time in the pattern shown and is also sent as DT.
		String nonce = HexUtils.generateNonce();

		/**
		 * Evaluate hash
		 */
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String now = formatter.format(Calendar.getInstance().getTime());
		String info = Start.serialNumber + cmd + now + nonce;

		MessageDigest md = MessageDigest.getInstance("SHA-256");

		// getBytes() uses the platform's default charset for the hashed text.
		md.update(info.getBytes());
		String sha256hex = DatatypeConverter.printHexBinary(md.digest()).toLowerCase();

		JSONObject json = new JSONObject();
		json.put("CMD", cmd);
		json.put("PODSN", Start.serialNumber);
		json.put("STATE", "CARD");
		json.put("IDS2P", idS2P);
		json.put("CARDTECH", cardType.getCardTech());
		json.put("SILICONID", cardUid);
		json.put("HWVER", readerName);
		json.put("SWVER", Start.majorVersion + "." + Start.minorVersion);
		json.put("FWVER", "");
		json.put("SYSVER", Start.hardwareId);
		json.put("HASH", sha256hex);
		json.put("DT", now);

		// Non-empty content is encrypted with a new symmetric key made for this request, and that
		// key is sent encrypted as ENCKEY. Empty content sends ENCSTREAM as an empty string and
		// leaves out ENCKEY.
		boolean isWEnc = !StringUtils.isEmpty(content);
		if(!isWEnc) {
			json.put("ENCSTREAM", "");
		} else {
			Key symKey = CryptoUtils.generateKey();
			json.put("ENCKEY", CryptoUtils.encryptKey(symKey));
			json.put("ENCSTREAM", CryptoUtils.encrypt(symKey, content));
		}

		System.out.println("Json ==> : " + json.toString());
		System.out.println("");

		AppLogger.info("Json ==> : " + json.toString());
		AppLogger.info("");
		StringEntity params = new StringEntity(json.toString());
		HttpPost request = new HttpPost(url);
		request.addHeader("content-type", "application/x-www-form-urlencoded");
		request.setEntity(params);
		HttpResponse response = null;

		// On a failed request the client is closed and a modal error dialog is shown. A generic
		// Exception is then thrown, which the timer's general handler turns into a second dialog.
		try {
			response = httpclient.execute(request);
		}
		catch(Exception hhce)
		{
			httpclient.close();
			JOptionPane.getRootFrame().toFront();
			JOptionPane.getRootFrame().setAlwaysOnTop(true);

			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "An error occured while contacting the server", messages.getString("lbAppName") , JOptionPane.ERROR_MESSAGE);
			throw new Exception("An error occured while contacting the server");
		}

		// The body is read as UTF-8 and must be a JSON object; otherwise the JSONObject
		// constructor throws.
		String serverResponse = EntityUtils.toString(response.getEntity(), "UTF-8");

		httpclient.close();

		// The last-connection menu text is updated only after a reply has been parsed.
		JSONObject jsonResult = new JSONObject(serverResponse);
		Start.setLastConnection(messages.getString("MenuItemLastConnection")+new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));
		
		System.out.println("Json <== : " + jsonResult.toString());
		AppLogger.info("Json <== : " + jsonResult.toString());

		System.out.println("CMD From Server: " + jsonResult.getString("CMD"));
		// getString("CMD") above throws if the reply has no CMD, so handleError is reached only
		// for replies that carry one.
		Start.handleError(jsonResult, false);
		return jsonResult;
    }

    /**
     * Returns null when no terminal matches, which connectReader treats as no reader.
     */
    private CardTerminal selectTerminal(CardTerminals ct) throws CardException {
        CardTerminal terminal = null;

        // With searchAnyReader set, any terminal holding a card can be chosen; otherwise only the
        // two fixed names below are accepted.
        if (searchAnyReader) {
        	terminal = findCardTerminal(ct);
        } else {
        	// getTerminal returns null for a name that is not connected, which makes the second
        	// name the fallback.
        	terminal = ct.getTerminal("ACS ACR128U PICC Interface 0");
        	
            if (terminal == null) {
        		terminal = ct.getTerminal("ACS ACR1281 1S Dual Reader PICC 0");
            }
        }

        return terminal;
    }

    /**
     * Picks the first listed terminal that reports a card at connect time.
     */
    private CardTerminal findCardTerminal(CardTerminals ct) throws CardException {
        List<CardTerminal> terminals = ct.list();

        for (CardTerminal t : terminals) {
            if (t.isCardPresent()) {
                return t;
            }
        }

		// With no card present on any terminal, falls back to a fixed name, which can give null.
		return ct.getTerminal("ACS ACR1281 1S Dual Reader(2)");
    }
}

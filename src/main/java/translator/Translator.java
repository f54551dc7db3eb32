/*
 * Translates one subtitle (SRT) text on a worker thread and writes the result, block by block,
 * into a Swing text area. run splits the text into blocks at blank lines, separates each block's
 * counter and timestamp header from its text, and normalises the text. It then either sends every
 * block in one POST to a configurable spell-translation server (spellType "2"), or handles the
 * blocks one at a time: an optional spell step through a search XML feed ("0") or through the
 * translation page scripted by HtmlUnit ("1") comes before a direct translation POST. Each
 * translated text goes to textFormattingAndReturn, which rebuilds punctuation, capitalisation,
 * line breaks, styling and transliteration, renumbers the header, appends both to the text area
 * with the header lines protected, and advances the progress bar and title timer. Proxy settings
 * and the spell-server host come from user preferences, and shutdown restores the controls and
 * stops the thread, both at the end and when the server reports 503.
 */
package translator;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.BrowserVersionFeatures;
import com.gargoylesoftware.htmlunit.CookieManager;
import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.ImmediateRefreshHandler;
import com.gargoylesoftware.htmlunit.NicelyResynchronizingAjaxController;
import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.SilentCssErrorHandler;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebClientOptions;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.html.HtmlDivision;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSpan;
import com.gargoylesoftware.htmlunit.javascript.background.JavaScriptJobManager;
import com.ibm.icu.text.Transliterator;
import io.github.geniot.jortho.SpellChecker;
import com.teamunify.i18n.I;

import java.awt.Desktop;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.lang3.text.WordUtils;
import org.components.ProtectedTextComponent;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/** Translator class used to request translation from translator service. */
public class Translator extends Thread
{
    /**
     * Raw SRT text; run rewrites it in place, dropping carriage returns and squeezing blank-line
     * runs before splitting it into blocks.
     */
    private String originalText;
    /**
     * Language codes; toLang selects the transliteration set-up in run, and both are sent to the
     * services trimmed.
     */
    private String fromLang;
    private String toLang;
    /**
     * Mode switch read by run and textFormattingAndReturn: "2" sends all blocks in one request to
     * the spell server, "1" asks the translation page for spelling suggestions, "0" asks the
     * search XML feed, and any other value translates each block directly with no spell step.
     */
    private String spellType;
    /**
     * Output area: textFormattingAndReturn replaces its whole content for the first written block
     * and appends every later block.
     */
    private JTextArea textArea;
    private JProgressBar progressBar; 
    private JCheckBoxMenuItem autoSpellCheckMenu;
    private JCheckBoxMenuItem keepTimestampsMenu;
    private TrayIcon trayIcon;
    private JFrame mView;
    /**
     * startTime is taken once at the start of run; endTime and elapsedTime are refreshed after
     * every written block, so the window title shows the running total.
     */
    private long startTime, endTime, elapsedTime;
    /**
     * Set to true only by the page path when its result box already holds the translation, which
     * makes run skip the direct translation request for that block; every other path leaves the
     * false value set at the start of run.
     */
    private boolean bResult;
    /**
     * UTC formatter, so an elapsed millisecond count prints as a duration: 3,723,000 ms shows as
     * 01:02:03 whatever the local zone.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Wraps textArea to lock header lines; a new instance is assigned on the first written block
     * and again at the end when timestamps are not kept.
     */
    private ProtectedTextComponent ptcArea;
    private JTextField jTextFieldError;
    private JButton translateButton;
    /**
     * Browser emulator built in run; both constructors leave it null.
     */
    private WebClient webClient = null;
    /**
     * Per-user preference node keyed by this class's package; run reads useProxy, proxyHost,
     * proxyPort, socksProxy and spellServer from it, each with a default.
     */
    Preferences prefs = Preferences.userNodeForPackage(getClass());

    /**
     * Constructor for the GUI: besides the text, languages and spell type it keeps the widgets
     * that run and the formatting step update directly, so each reference passed here is
     * dereferenced without a null check.
     */
    public Translator(String originalText, String fromLang, String toLang, JTextArea textArea, JProgressBar progressBar, JCheckBoxMenuItem autoSpellCheckMenu, JCheckBoxMenuItem keepTimestampsMenu, String spellType, TrayIcon trayIcon, JFrame mView, ProtectedTextComponent ptcArea, JTextField jTextFieldError, JButton translateButton)
    {
        this.originalText = originalText;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.textArea = textArea;
        this.progressBar = progressBar;
        this.autoSpellCheckMenu = autoSpellCheckMenu;
        this.keepTimestampsMenu = keepTimestampsMenu;
        this.spellType = spellType;
        this.trayIcon = trayIcon;
        this.mView = mView;
        this.ptcArea = ptcArea;
        this.jTextFieldError = jTextFieldError;
        this.translateButton = translateButton;
    }

    /**
     * Stores only the text, languages and spell type; all Swing fields, the tray icon and the
     * frame stay null.
     */
    public Translator(String originalText, String fromLang, String toLang, String spellType)
    {
        this.originalText = originalText;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.spellType = spellType;
    }

    /**
     * Runs the whole job on this thread: it prepares the browser emulator, the transliterator and
     * the proxy, processes the blocks in the mode chosen by spellType, then restores the controls,
     * shows a tray message and ends through shutdown.
     */
    @Override
    public void run()
    {
        bResult = false; // True when the result page already contains the final translation
        startTime = System.currentTimeMillis(); // Set time to start threads
        // The formatter is rebuilt on each run and pinned to UTC so the elapsed value is not
        // shifted by the local offset.
        dateFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both controls stay disabled while the job runs so a second translation cannot be
        // started; they are enabled again at the end of run, in the 503 branch and in shutdown.
        autoSpellCheckMenu.setEnabled(false);
        translateButton.setEnabled(false);
        jTextFieldError.setText("");
        // Identity strings for the emulated browser; the same user-agent text is also sent by the
        // plain URL connections further down.
        String ApplicationName = "Netscape";
        String ApplicationVersion = "5.0 (Windows)";
        String UserAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:39.0) Gecko/20100101 Firefox/39.0";
        int BrowserVersionNumeric = 38;
        // Anonymous subclass: the identity comes from the values above, while every feature
        // question is answered by the library's Firefox profile, so page scripts run with that
        // browser's behaviour.
        BrowserVersion BROWSER = new BrowserVersion(ApplicationName, ApplicationVersion, UserAgent, BrowserVersionNumeric) // Create a WebClient window with FIREFOX look
        {
            static final long serialVersionUID = 1710447645687634671L;

            @Override
            public boolean hasFeature(BrowserVersionFeatures property)
            {
                return BrowserVersion.FIREFOX_38.hasFeature(property);
            }
        }; // END BROWSER
        // A new client is built on every run, so no cookies or pages carry over from an earlier
        // job.
        webClient = new WebClient(BROWSER);
        WebClientOptions optWebClient = webClient.getOptions();
        // Clearing the cache and then capping it at zero makes every page load go to the network,
        // so each block gets a freshly fetched result page.
        webClient.getCache().clear(); // Clean up cache
        webClient.getCache().setMaxSize(0);
        CookieManager cm = new CookieManager(); // Manage cookies
        webClient.setCookieManager(cm);
        webClient.getCookieManager().setCookiesEnabled(true);
        // Silences the library loggers, which would otherwise report script and CSS problems from
        // the page on every request.
        Logger.getLogger("com.gargoylesoftware.htmlunit").setLevel(Level.OFF);
        Logger.getLogger("org.apache.commons.httpclient").setLevel(Level.OFF);
        // Timeout in milliseconds: one minute per connection.
        optWebClient.setTimeout(60000);
        optWebClient.setJavaScriptEnabled(true);
        optWebClient.setCssEnabled(false);
        optWebClient.setRedirectEnabled(true);
        // Failing statuses and script errors do not throw here, so a page is still returned and
        // its content decides the outcome.
        optWebClient.setThrowExceptionOnFailingStatusCode(false);
        optWebClient.setPrintContentOnFailingStatusCode(false);
        optWebClient.setThrowExceptionOnScriptError(false);
        optWebClient.setUseInsecureSSL(false);
        optWebClient.setPopupBlockerEnabled(true);
        optWebClient.setActiveXNative(false);
        optWebClient.setAppletEnabled(false);
        optWebClient.setDoNotTrackEnabled(true);
        optWebClient.setGeolocationEnabled(false);
        webClient.setCssErrorHandler(new SilentCssErrorHandler()); // Enable the usage of a SilentCssErrorHandler to prevent unnecessary warning output
        // This controller runs requests started by the page's scripts from its main thread
        // synchronously, so their results are in the page when it is read.
        webClient.setAjaxController(new NicelyResynchronizingAjaxController()); // Enable Ajax to be used
        // Meta refreshes are followed at once instead of waiting out their delay.
        webClient.setRefreshHandler(new ImmediateRefreshHandler());
        // Declared outside the loop because the page path assigns them per block and the job
        // manager is shut down after all blocks are done.
        WebRequest requestSettings = null;
        JavaScriptJobManager jsJobsManager = null;
        // Lower-cased OS name, used only to pick the command that opens the marker link.
        String osName = System.getProperty("os.name").toLowerCase();
        String icuLng = ""; // ICU4J transliteration rules for replacing diacritical/special characters
        // The language groups in this chain do not overlap, so at most one branch assigns icuLng
        // and any other target leaves it empty. A non-empty icuLng is also the switch that makes
        // textFormattingAndReturn transliterate.
        if (toLang.equals("zh") || toLang.equals("ja") || toLang.equals("ko"))
            icuLng = toLang + "; Any-NFD; [:Nonspacing Mark:] Remove; Any-NFC";
        if (toLang.equals("sk") ||  toLang.equals("cs") || toLang.equals("es") || toLang.equals("pl") || toLang.equals("ro"))
            icuLng = toLang + "_FONIPA"; // Phonetic (IPA) transliteration
        // Compound ID: script conversion, then decomposition, removal of combining marks and
        // recomposition; for "ar" the instance below is built from "Any-Arabic; Any-NFD;
        // [:Nonspacing Mark:] Remove; Any-NFC".
        if (toLang.equals("ar"))
            icuLng = "Arabic; Any-NFD; [:Nonspacing Mark:] Remove; Any-NFC";          
        if (toLang.equals("iw"))
            icuLng = "Hebrew; Any-NFD; [:Nonspacing Mark:] Remove; Any-NFC";          
        if (toLang.equals("th"))
            icuLng = "Thai; Any-NFD; [:Nonspacing Mark:] Remove; Any-NFC";
        if (toLang.equals("ka"))
            icuLng = "Georgian; Any-NFD; [:Nonspacing Mark:] Remove; Any-NFC";
        if (toLang.equals("hy"))
            icuLng = "Armenian; Any-NFD; [:Nonspacing Mark:] Remove; Any-NFC";
        if (toLang.equals("el"))
            icuLng = "Greek; Any-NFD; [:Nonspacing Mark:] Remove; Any-NFC";
        // Cyrillic targets get an entry too, but it only makes icuLng non-empty; their
        // transliterator is built from the custom rules below, not from this ID.
        if (toLang.equals("be") || toLang.equals("bg") || toLang.equals("sr") || toLang.equals("mk") || toLang.equals("uk") || toLang.equals("ru"))
            icuLng = "Cyrillic; Any-NFKD; Accents-Any; Any-NFKC";
        Transliterator transLiterator = null; // ICU Transliterator
        String id = ""; // Transliterator ID
        // Checked before the engine branch, so for these six targets the Latin-to-Cyrillic rules
        // from rulesBasedTranslit decide the output.
        if (toLang.equals("bg") || toLang.equals("ru") || toLang.equals("uk") || toLang.equals("be") || toLang.equals("sr") || toLang.equals("mk"))
        {
            String rules = rulesBasedTranslit(toLang);
            // "tmp" is only the instance's ID; FORWARD applies each rule in its "source > target"
            // direction.
            transLiterator = Transliterator.createFromRules("tmp", rules, Transliterator.FORWARD); // Rules-Based Transliteration
        }            
        else if (!icuLng.equals(""))
        {
            // For example toLang "sk" gives the ID "Any-sk_FONIPA".
            id = "Any-" + icuLng;
            transLiterator = Transliterator.getInstance(id); // Engine-Based Transliteration
        }           
        // Carriage returns go first so Windows line ends do not hide the blank lines between
        // blocks.
        originalText = originalText.replaceAll("\r","");
        // Squeezing longer newline runs to two makes the split below yield one element per block:
        // "…Hi\n\n\n\n2\n…" splits into two blocks, not three with an empty one between them.
        originalText = originalText.replaceAll("\n\n\n+", "\n\n"); // Two, and only two
        String txtSplit[] = originalText.split("\n\n"); // Array with subtitles
        // Flags reused for every block: index 0 bold, 1 italic, 2 underline, 3 music, each 1 or 0.
        // They are set again before use on each kept block, and the same array is handed to
        // textFormattingAndReturn, which reads it and in mode "2" overwrites it.
        int txtStyles[] = new int[4]; // An array for some special styles (<b>, <i>, <u> and \u266a)
        /* Proxy for server connections, set only when enabled in the preferences (SOCKS or HTTP): */
        Proxy prxProxy = null;
        // The proxy is used only when useProxy is "1"; the default "2" means direct connections.
        // Host and port feed both a java.net Proxy for the URL connections and a ProxyConfig for
        // the browser emulator, with socksProxy "1" choosing SOCKS and any other value HTTP.
        if (prefs.get("useProxy", "2").equals("1"))
        {
            SocketAddress addr = new InetSocketAddress(prefs.get("proxyHost", "127.0.0.1"), Integer.parseInt(prefs.get("proxyPort", "9050")));
            prxProxy = new Proxy(prefs.get("socksProxy", "1").equals("1") ? Proxy.Type.SOCKS : Proxy.Type.HTTP, addr);
            ProxyConfig prx = new ProxyConfig(prefs.get("proxyHost", "127.0.0.1") ,Integer.parseInt(prefs.get("proxyPort", "9050")), prefs.get("socksProxy", "1").equals("1"));
            optWebClient.setProxyConfig(prx); // WebClient Proxy configuration
        }
        String srcLang = fromLang;
        String trgLang = toLang;
        // Charsets for URL-encoding the request text and decoding responses; they are also sent as
        // the ie and oe form fields.
        String ienc = "UTF-8";
        String oenc = "UTF-8";
        // Counts blocks skipped for having fewer than two characters of cleaned text; subtracting
        // it from the block index keeps the output counters gapless. If block index 1 is skipped,
        // block index 2 gets iEnumCnt 1 and is written as subtitle 2.
        int cntEnumOffset = 0;
        HttpURLConnection urlConnection = null;
        // Regex used
        String nl = "\\\n";
        String sp = "[ \\t]*";        
        int iEnumCnt = 0; // Comulative var of s/t lines enumeration
        // One slot per block for lines read back from the spell server; slot 0 starts as "" so the
        // marker checks after the request and at the end work even when nothing was read.
        String[] spellChecked = new String[txtSplit.length];
        spellChecked[0] = "";
        String sCounterANDTimeStamp = ""; // Comulative var of s/t lines enumeration and timestamp
        // Headers of kept blocks only, stored at consecutive indexes so entry i lines up with the
        // i-th text parameter and the i-th response line.
        String[] sCounterANDTimeStampSpell = new String[txtSplit.length]; // Comulative var of s/t lines enumeration and timestamp
        // iSpace ends up as one ordinary space; it is the separator inserted and searched for by
        // all the cleanup regexes.
        String iSpace = ""; // Putting spaces instead of &nbsp; to parse string in service
        try 
        {
            iSpace = new String(" ".getBytes(), "UTF-8");
        } 
        catch (UnsupportedEncodingException e1) 
        {
            e1.printStackTrace();
        }
        // Spell-check mode: all subtitles are collected and sent to the service in one request
        if (spellType.equals("2"))
        {
            // speller collects one "&text=" parameter per kept block, and cntEnumSub counts them.
            String speller = "";
            int cntEnumSub = 0;
            for (int go = 0; go < txtSplit.length; go++)
            {
                try
                {
                    // Header regex: counter, newline, start time with a one- or two-digit hour,
                    // "-->", end time, optional "X1:" position data, newline. For
                    // "12\n00:01:02,500 --> 00:01:04,000\nHello" the match ends after the second
                    // newline, so the text part is "Hello". A block without such a header makes
                    // mat.start() throw, and the catch skips that block.
                    Pattern pat = Pattern.compile("(?s)(\\d+)" + sp + nl + "(\\d{1,2}):(\\d\\d):(\\d\\d),(\\d\\d\\d)" + sp + "-->" + sp + "(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)" + sp + "(X1:\\d.*?)??" + nl, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
                    Matcher mat = pat.matcher(txtSplit[go]);
                    mat.find();
                    int iStart = mat.start();
                    int iEnd = mat.end();
                    sCounterANDTimeStamp = txtSplit[go].substring(iStart, iEnd);
                    // ¶ is turned into ♪ so either sign sets the music flag.
                    String sSubtitleTextOnly = txtSplit[go].substring(iEnd, txtSplit[go].length()).replaceAll("¶", "♪"); // Music
                    // Asterisks, double quotes and backslashes are stripped before the cleanup
                    // chain.
                    String spellorig = sSubtitleTextOnly.replaceAll("\\*", "").replaceAll("\"", "").replaceAll("\\\\", "");
                    spellorig = Normalizer.normalize(spellorig, Normalizer.Form.NFC);
                    // Order matters: whitespace is squeezed, runs of dots, exclamation and
                    // question marks are reduced, and the space after . ! ? ; is removed for now
                    // and put back after the length check. "Hello.. world" becomes "Hello.world"
                    // here.
                    spellorig = spellorig.replaceAll("\\s+", iSpace).replaceAll("\\.{3}\\s+", iSpace).replaceAll("\\.{3}", "\\.").replaceAll("\n", iSpace).replaceAll("\\.{2}", "\\.").replaceAll("\\!{3}", "\\!").replaceAll("\\!{2}", "\\!").replaceAll("\\?{3}", "\\?").replaceAll("\\?{2}", "\\?").replaceAll("\\.\\!", "\\!").replaceAll("\\.\\?", "\\?").replaceAll("\\.\\!", "\\!").replaceAll("\r", iSpace).replaceAll("\\." + iSpace, "\\.").replaceAll("\\!" + iSpace, "\\!").replaceAll("\\?" + iSpace, "\\?").replaceAll("\\;" + iSpace, "\\;");
                    // Parenthesised and bracketed asides are dropped; the greedy match runs from
                    // the first opening sign to the last closing one, so "a (b) c (d) e" becomes
                    // "a e".
                    spellorig = spellorig.replaceAll("\\s*\\(.*\\)\\s*", iSpace).replaceAll("\\s*\\[.*\\]\\s*", iSpace);
                    spellorig = spellorig.toLowerCase().trim();                    
                    // Fewer than two characters left, as for a block holding only "♪" or
                    // "(music)": the block is skipped, adds no request parameter, and later
                    // counters shift down by one.
                    if (spellorig.length() < 2)
                        cntEnumOffset++;
                    else
                    {
                        // Puts back one space after sentence punctuation, so "hello.world" becomes
                        // "hello. world".
                        spellorig = spellorig.replaceAll("\\.", "\\." + iSpace).replaceAll("\\!", "\\!" + iSpace).replaceAll("\\?", "\\?" + iSpace).replaceAll("\\;", "\\;" + iSpace); //For spell checker needs
                        // Colons become commas and a trailing space is cut; % and $ are spelled
                        // "percent" and "dollar" so they survive the service and are turned back
                        // in textFormattingAndReturn. Other reserved signs and the music sign are
                        // dropped, since the music flag restores it later.
                        spellorig = spellorig.replaceAll("\\:", "\\,").replaceAll("\\s+$", "").replaceAll("\\%", "percent").replaceAll("\\&","").replaceAll("\\+","").replaceAll("\\@","").replaceAll("\\#","").replaceAll("\\$", "dollar").replaceAll("\\/","").replaceAll("\\*", "").replaceAll("\\=","").replaceAll("\\♪\\s+", "").replaceAll("\\s+\\♪", "").replaceAll("\\♪",""); // For better spell-check results
                        // Flags are read from the text before tag removal and case-insensitively,
                        // so "<I>" also sets italic.
                        txtStyles[0] = sSubtitleTextOnly.toLowerCase().indexOf("<b>") > -1 ? 1 : 0;
                        txtStyles[1] = sSubtitleTextOnly.toLowerCase().indexOf("<i>") > -1 ? 1 : 0;
                        txtStyles[2] = sSubtitleTextOnly.toLowerCase().indexOf("<u>") > -1 ? 1 : 0;
                        txtStyles[3] = sSubtitleTextOnly.toLowerCase().indexOf("♪") > -1 ? 1 : 0;
                        // Tags are removed only now, after the flags have been read.
                        spellorig = spellorig.replaceAll("\\<.*?\\>","").trim();
                        // Extra logic: to reduce problems with spaces in the beginning and the end of next RTL and LTR lines
                        if (srcLang.equals("ar") || srcLang.equals("iw") || srcLang.equals("yi") || srcLang.equals("fa") || srcLang.equals("ur"))
                            spellorig = spellorig.charAt(0) != '.' && spellorig.charAt(0) != '!' && spellorig.charAt(0) != '?' && spellorig.charAt(0) != ',' && spellorig.charAt(0) != ':' && spellorig.charAt(0) != '-' && spellorig.charAt(0) != ';' ?  "." + spellorig : spellorig;
                        else
                            spellorig = !spellorig.endsWith(".") && !spellorig.endsWith("!") && !spellorig.endsWith("?") && !spellorig.endsWith(",") && !spellorig.endsWith(":") && !spellorig.endsWith("-") && !spellorig.endsWith(";") ? spellorig + "." : spellorig;
                        // In this mode the tags and music signs are wrapped around the request
                        // text, bold innermost and music outermost, so they come back inside the
                        // response line, where textFormattingAndReturn reads them again.
                        if (txtStyles[0] > 0)
                            spellorig = "<b>" + spellorig + "</b>";
                        if (txtStyles[1] > 0)
                            spellorig = "<i>" + spellorig + "</i>";
                        if (txtStyles[2] > 0)
                            spellorig = "<u>" + spellorig + "</u>";
                        if (txtStyles[3] > 0)
                            spellorig = "♪ " + spellorig + " ♪"; // Music
                        if (srcLang.equals("el"))
                        	spellorig = spellorig.replaceAll("\\;", "\\?"); // Greek question mark
                        // Each kept block becomes its own URL-encoded text parameter; the response
                        // is read as one line per parameter, in the same order.
                        speller =  speller + "&text=" + URLEncoder.encode(spellorig, ienc); // URLEncoder to handle special characters like : # & @ / etc. that are reserved characters
                        sCounterANDTimeStampSpell[cntEnumSub] = sCounterANDTimeStamp;
                        cntEnumSub++;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            } // END For loop *.srt
            try
            {
                // Form body: the two language codes followed by all text parameters; speller
                // already starts with "&".
                String bodySpell = "srclng=" + srcLang.trim() + "&trglng=" + trgLang.trim() + speller;
                // The host comes from the spellServer preference, with a built-in default.
                URL urlSpell = new URL("http://" + prefs.get("spellServer", "203.0.113.10") + "/spelltran/translate"); // translate function from API
                // The same useProxy test as above picks a proxied or a direct connection.
                urlConnection = prefs.get("useProxy", "2").equals("1") ? (HttpURLConnection) urlSpell.openConnection(prxProxy) : (HttpURLConnection) urlSpell.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty ("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:39.0) Gecko/20100101 Firefox/39.0");
                urlConnection.setRequestProperty ("Accept-Encoding", "gzip, x-gzip");
                urlConnection.setRequestProperty ("Content-Length", "" + bodySpell.length());
                // setFollowRedirects is a static switch, so it turns redirects off for every
                // HttpURLConnection opened later in this process, the HTTPS ones below included.
                HttpURLConnection.setFollowRedirects(false); // Do-not follow url redirection
                urlConnection.setUseCaches(false); // Do-not use cached response
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true); // Allow to get response as output stream
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(bodySpell);
                wr.flush(); // Flushing
                // Reading the status sends the request; the branches below handle 503, 200 and
                // every other code.
                int responseCode = urlConnection.getResponseCode(); // Behaved differently depending on the response code
                // On 503 the controls are restored and shutdown ends the job without reading a
                // body.
                if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE)
                {
                    // Service is unavailable (HTTP 503)
                    JOptionPane.showMessageDialog(mView, "Have exceeded the maximum connections of service!\nTry again later.", "SRT Translator Warning", JOptionPane.WARNING_MESSAGE);
                    progressBar.setValue(0);
                    progressBar.setStringPainted(false);
                    progressBar.updateUI();
                    progressBar.repaint();
                    progressBar.update(progressBar.getGraphics());
                    autoSpellCheckMenu.setEnabled(true);
                    translateButton.setEnabled(true);
                    if (autoSpellCheckMenu.isSelected())
                        SpellChecker.enableAutoSpell(textArea, true);
                    if (!keepTimestampsMenu.isSelected())
                        ptcArea = new ProtectedTextComponent(textArea);
                    this.shutdown();
                }
                else if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    String contentEncoding = urlConnection.getContentEncoding();
                    InputStream inStream = urlConnection.getInputStream();
                    if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1)
                        inStream = new GZIPInputStream(inStream); // Decompress a gzip-encoded response
                    BufferedReader rd = new BufferedReader(new InputStreamReader(inStream, oenc));
                    String lineTxt = "";
                    // gi indexes the response line, its spellChecked slot and its stored header
                    // together, and is passed as the output index, so written counters run 1, 2, 3
                    // in response order.
                    int gi = 0;
                    while ((lineTxt = rd.readLine()) != null)
                    {
                        // Lines carrying the marker are kept in spellChecked but not written to
                        // the text area; slot 0 is tested for it after the request.
                        spellChecked[gi] = lineTxt.trim();
                        // A line containing 47509a7d3492b86717fb349ec0333184 is a registration link
                        if (!spellChecked[gi].contains("47509a7d3492b86717fb349ec0333184"))
                            this.textFormattingAndReturn(spellChecked[gi], oenc, srcLang, trgLang, iSpace, icuLng, transLiterator, txtStyles, gi, sCounterANDTimeStampSpell[gi], nl, sp, txtSplit.length - cntEnumOffset);
                        gi++;
                    }
                    rd.close();
                }
                else
                    throw new IOException("Spell server answered HTTP " + responseCode); // Reported below as lines with errors
                wr.close(); // Close output stream
                urlConnection.disconnect(); // Disconnecting urlConnection
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // One request covers every block, so any failure marks the whole range; with 120
                // blocks the field reads "Lines with errors: 0-119".
                jTextFieldError.setText("Lines with errors: 0-" + (txtSplit.length - 1)); // The one request for all subtitles failed
            }  
            // If the first response line carries the marker, the whole trimmed line is treated as
            // a URI and opened; a line that does not parse as a URI only prints a stack trace.
            if (spellChecked[0].contains("47509a7d3492b86717fb349ec0333184"))
            {
                // Desktop.browse is used where the platform supports browsing; otherwise a system
                // command opens the link.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                {
                    try
                    {
                        Desktop.getDesktop().browse(new URI(spellChecked[0].trim())); // Open the registration link in a browser window
                    }
                    catch (URISyntaxException ex)
                    {
                        ex.printStackTrace();
                    }                        
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else // No Desktop support: use the system opener
                {
                    Runtime runtime = Runtime.getRuntime();
                    String commandEx = "";
                    // "open" on systems whose name contains "mac", "xdg-open" on all others;
                    // commandEx is trimmed because its trailing space is not part of the program
                    // name.
                    if (osName.contains("mac"))
                        commandEx = "open ";
                    else
                        commandEx = "xdg-open ";
                    try
                    {
                        // An argument array runs the program without a shell, so the link reaches
                        // it as one argument.
                        runtime.exec(new String[] { commandEx.trim(), spellChecked[0].trim() });
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }                
            }                
        }
        // Auto spell-check off, or Google spell-check
        else
        {
            // Per-block path for every spellType other than "2": each block is cleaned, optionally
            // spell-checked, translated and written before the next starts, and a failure affects
            // only that block.
            for (int g = 0; g < txtSplit.length; g++) // Separating lines *.srt of more than two (s/t index+time stamp+subtitle text)
            {
                try
                {
                    // Same header regex as in the spell-server loop, compiled again for each
                    // block.
                    Pattern pat = Pattern.compile("(?s)(\\d+)" + sp + nl + "(\\d{1,2}):(\\d\\d):(\\d\\d),(\\d\\d\\d)" + sp + "-->" + sp + "(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)" + sp + "(X1:\\d.*?)??" + nl, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
                    Matcher mat = pat.matcher(txtSplit[g]);
                    mat.find();
                    int iStart = mat.start();
                    int iEnd = mat.end();
                    sCounterANDTimeStamp = txtSplit[g].substring(iStart, iEnd);
                    String sSubtitleTextOnly = txtSplit[g].substring(iEnd, txtSplit[g].length());
                    sSubtitleTextOnly = sSubtitleTextOnly.replaceAll("¶", "♪"); // Music
                    // Always true inside this branch; the flags come from the raw block text.
                    if (!spellType.equals("2"))
                    {
                        txtStyles[0] = sSubtitleTextOnly.toLowerCase().indexOf("<b>") > -1 ? 1 : 0;
                        txtStyles[1] = sSubtitleTextOnly.toLowerCase().indexOf("<i>") > -1 ? 1 : 0;
                        txtStyles[2] = sSubtitleTextOnly.toLowerCase().indexOf("<u>") > -1 ? 1 : 0;
                        txtStyles[3] = sSubtitleTextOnly.toLowerCase().indexOf("♪") > -1 ? 1 : 0;
                    }
                    // Unlike the spell-server path, tags are stripped before cleanup here, since
                    // styling is re-added after translation from txtStyles alone.
                    String txtorig = sSubtitleTextOnly.replaceAll("\\<.*?\\>","").replaceAll("\\*", "").replaceAll("\"","").replaceAll("\\\\",""); // Remove tags, asterisks, quotes and backslashes
                    HttpsURLConnection urlConnectionSSL = null;
                    SSLSocketFactory sslSocketFactory = null;
                    GZIPOutputStream gzipOS = null;
                    txtorig = Normalizer.normalize(txtorig, Normalizer.Form.NFC);
                    // Word/character/phrase clean/adjustment before request
                    
                    txtorig = txtorig.replaceAll("\\s+", iSpace).replaceAll("\\.{3}\\s+", iSpace).replaceAll("\\.{3}", "\\.").replaceAll("\n", iSpace).replaceAll("\\.{2}", "\\.").replaceAll("\\!{3}", "\\!").replaceAll("\\!{2}", "\\!").replaceAll("\\?{3}", "\\?").replaceAll("\\?{2}", "\\?").replaceAll("\\.\\!", "\\!").replaceAll("\\.\\?", "\\?").replaceAll("\\.\\!", "\\!").replaceAll("\r", iSpace).replaceAll("\\." + iSpace, "\\.").replaceAll("\\!" + iSpace, "\\!").replaceAll("\\?" + iSpace, "\\?").replaceAll("\\;" + iSpace, "\\;");
                    // Same greedy removal of parenthesised and bracketed asides as above.
                    txtorig = txtorig.replaceAll("\\s*\\(.*\\)\\s*", iSpace).replaceAll("\\s*\\[.*\\]\\s*", iSpace);
                    txtorig = txtorig.toLowerCase().trim();
                    // Same skip rule as above: the block writes nothing and later counters shift
                    // down.
                    if (txtorig.length() < 2)
                        cntEnumOffset++;
                    else
                    {                 
                        // Same substitutions as the spell-server path in one chain: colon to
                        // comma, one space back after . ! ? ;, % and $ spelled out, reserved signs
                        // and music signs dropped.
                        txtorig = txtorig.replaceAll("\\:", "\\,").replaceAll("\\.", "\\." + iSpace).replaceAll("\\!", "\\!" + iSpace).replaceAll("\\?", "\\?" + iSpace).replaceAll("\\;", "\\;" + iSpace).replaceAll("\\s+$", "").replaceAll("\\%", "percent").replaceAll("\\&","").replaceAll("\\+","").replaceAll("\\@","").replaceAll("\\#","").replaceAll("\\$", "dollar").replaceAll("\\/","").replaceAll("\\*", "").replaceAll("\\=","").replaceAll("\\♪\\s+", "").replaceAll("\\s+\\♪", "").replaceAll("\\♪",""); // For better spell-check results
                        // Extra logic: to reduce problems with spaces in the beginning and the end of next RTL and LTR lines
                        if (srcLang.equals("ar") || srcLang.equals("iw") || srcLang.equals("yi") || srcLang.equals("fa") || srcLang.equals("ur"))
                            txtorig = txtorig.charAt(0) != '.' && txtorig.charAt(0) != '!' && txtorig.charAt(0) != '?' && txtorig.charAt(0) != ',' && txtorig.charAt(0) != ':' && txtorig.charAt(0) != '-' && txtorig.charAt(0) != ';' ? "." + txtorig : txtorig;
                        else
                            txtorig = !txtorig.endsWith(".") && !txtorig.endsWith("!") && !txtorig.endsWith("?") && !txtorig.endsWith(",") && !txtorig.endsWith(":") && !txtorig.endsWith("-") && !txtorig.endsWith(";") ? txtorig + "." : txtorig;
                        if (srcLang.equals("el"))
                            txtorig = txtorig.replaceAll("\\;", "\\?"); // Greek-specific
                        // Page path: posts the cleaned text to the translation site through the
                        // browser emulator, lets its scripts run, then reads the spelling
                        // suggestion box and the result box.
                        if (spellType.equals("1"))
                        {
                            // Cookies are cleared per block so one request's session does not
                            // carry into the next.
                            webClient.getCookieManager().clearCookies(); // Clear cookies if any
                            requestSettings = new WebRequest(new URL("https://translate.google.com"), HttpMethod.POST);
                            requestSettings.setAdditionalHeader("Content-Type", "application/x-www-form-urlencoded");
                            requestSettings.setAdditionalHeader("Content-Encoding", "gzip");
                            requestSettings.setAdditionalHeader("Accept-Encoding", "gzip, x-gzip");
                            // The interface language is English, matching the English phrases that
                            // the checks below search for.
                            String bodyXML = "hl=en&ie=" + ienc + "&oe=" + oenc + "&submit=Translate&langpair=" + srcLang.trim() + "|" + trgLang.trim() + "&text=" + URLEncoder.encode(txtorig, ienc);
                            // The form is gzip-compressed in memory; the Content-Encoding header
                            // above announces it.
                            ByteArrayOutputStream bodyGzip = new ByteArrayOutputStream();
                            gzipOS = new GZIPOutputStream(bodyGzip);
                            gzipOS.write(bodyXML.getBytes("UTF-8"));
                            gzipOS.close();
                            requestSettings.setCharset("ISO-8859-1"); // One char for each byte, so the gzip bytes go out as they are
                            requestSettings.setRequestBody(new String(bodyGzip.toByteArray(), "ISO-8859-1"));
                            HtmlPage page2 = webClient.getPage(requestSettings); // Performs the request using the request settings and WebClient state (cookies, etc.)                            
                            // Both elements are looked up by id right after loading; their markup
                            // is read only after the job loop has run the scripts.
                            HtmlDivision div = page2.getHtmlElementById("spelling-correction");
                            HtmlSpan span_res = page2.getHtmlElementById("result_box");
                            // Run the page's JavaScript jobs one by one
                            jsJobsManager = page2.getEnclosingWindow().getJobManager();
                            // Runs the earliest pending script job, waits half a second, and
                            // repeats while more than two jobs are queued; at least one job always
                            // runs. With four queued jobs and none added, this takes two rounds,
                            // about one second.
                            do
                            {                                
                                jsJobsManager.runSingleJob(jsJobsManager.getEarliestJob());
                                sleep(500);
                            }
                            while (jsJobsManager.getJobCount() > 2); // Until at most two jobs remain
                            // Both elements are serialised to markup and parsed by jsoup to get
                            // plain text.
                            String span_txt = span_res.asXml();
                            String div_txt = div.asXml();
                            Document doc_in_orig = Jsoup.parseBodyFragment(div_txt); // Clean data from HTML tags
                            Element body_in_orig = doc_in_orig.body();
                            String ht = body_in_orig.text();
                            // Three outcomes: a "Did you mean" suggestion replaces the source
                            // text, a "Showing translation for" note yields the corrected phrase,
                            // and otherwise the result box already holds the translation.
                            int ck = ht.indexOf("Did you mean: ");
                            if (!ht.equals("") && (ck) > -1)
                            {
                                // The suggestion becomes the new source text, and bResult stays
                                // false, so it is translated by the direct request below.
                                txtorig = ht.replaceFirst("Did you mean: ", "");
                                bResult = false;
                            }
                            else
                            {
                                int ck2 = ht.indexOf("Showing translation for");
                                if (!ht.equals("") && (ck2) > -1)
                                {                                    
                                    // Both fixed phrases are removed, then the first copy of the
                                    // original text: for "Showing translation for hello world.
                                    // Translate instead helo world." with txtorig "helo world."
                                    // this leaves "hello world. ". Pattern.quote keeps the dots in
                                    // the text literal.
                                    ht = ht.replaceFirst("Showing translation for ", "");
                                    ht = ht.replaceFirst("Translate instead ", "");
                                    txtorig = ht.replaceFirst(Pattern.quote(txtorig), "");
                                    bResult = false;
                                }                                
                                else
                                {
                                    Document doc_res = Jsoup.parseBodyFragment(span_txt); // Clean data from HTML tags, unnecessary headers, etc.
                                    Element body_res = doc_res.body();
                                    // The result box text is taken as the translation; bResult
                                    // true makes the direct request below be skipped for this
                                    // block.
                                    txtorig = body_res.text();
                                    bResult = true;
                                }
                            }
                            // Closing the windows releases the page and its scripts before the
                            // next block loads a new one.
                            webClient.closeAllWindows();
                        }                        
                        /* GOOGLE CUSTOM SEARCH ENGINE (CSE) LOGIC */
                        else if (spellType.equals("0"))
                        {
                            // The split happens after each . ! or ? and swallows the following
                            // spaces, so "hi. there." gives "hi." and "there.".
                            String[] sentences = txtorig.split("(?<=[.!?])\\s*"); // Using a regular expression to split string into array of sentences
                            String txtSentences = "";
                            for (int d = 0; d < sentences.length; d++)
                            {
                                String xmlText = "";
                                sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault(); // Default SSL socket factory
                                // Each sentence is a separate search query asking for XML output
                                // in the source language; cx names the search engine configuration
                                // to query.
                                String bodyXML = "https://www.google.com/search?q=" + URLEncoder.encode(sentences[d], ienc) + "&hl=" + srcLang + "&output=xml&ie=" + ienc + "&oe=" + oenc + "&client=google-csbe&cx=YOUR_CSE_ID";
                                URL urlXML = new URL(bodyXML);
                                // Same proxy test as the other connections.
                                HttpsURLConnection urlConnectionXML = prefs.get("useProxy", "2").equals("1") ? (HttpsURLConnection) urlXML.openConnection(prxProxy) : (HttpsURLConnection) urlXML.openConnection();
                                urlConnectionXML.setSSLSocketFactory(sslSocketFactory);
                                urlConnectionXML.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                urlConnectionXML.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:39.0) Gecko/20100101 Firefox/39.0");
                                urlConnectionXML.setRequestProperty("Accept-Encoding", "gzip, x-gzip");
                                urlConnectionXML.setUseCaches(false);
                                urlConnectionXML.setDoInput(true);
                                urlConnectionXML.setDoOutput(true);
                                // Asking for the content encoding connects and sends the GET
                                // request.
                                String contentEncodingXML = urlConnectionXML.getContentEncoding();
                                InputStream inStreamXML = urlConnectionXML.getInputStream();
                                if (contentEncodingXML != null && contentEncodingXML.indexOf("gzip") != -1)
                                    inStreamXML = new GZIPInputStream(inStreamXML); // Decompress a gzip-encoded response
                                BufferedReader rdXML = new BufferedReader(new InputStreamReader(inStreamXML, oenc));
                                String lineXML = "";
                                String pageXML = "";
                                while ((lineXML = rdXML.readLine()) != null)
                                    pageXML += lineXML.trim();
                                rdXML.close();
                                urlConnectionXML.disconnect();
                                // XML parser mode keeps the feed's element names as they are, so
                                // "suggestion" elements can be selected by name.
                                Document docXML = Jsoup.parse(pageXML, "", Parser.xmlParser()); // Parse all CSE xml file
                                Elements body_out_XML = docXML.select("suggestion"); // Select only <suggestion> elements
                                // Each suggestion overwrites the sentence, so with several
                                // suggestions the last one wins and with none the sentence stays
                                // as sent.
                                for (Element suggestion : body_out_XML)
                                {                                    
                                    xmlText = suggestion.text(); // Extract the text of the element
                                    xmlText = xmlText.replaceAll("\\<.*?\\>","");
                                    sentences[d] = xmlText;
                                }
                                // Collect the spell-checked sentences into one string
                                txtSentences = d == 0 ? txtSentences + sentences[d] : txtSentences + " " + sentences[d];
                            }
                            // The sentences are joined with single spaces and lower-cased, giving
                            // the corrected source text.
                            txtorig = txtSentences.toLowerCase().trim(); // Spell-checked string returned to txtorig var
                        }  
                        // END GOOGLE CUSTOM SEARCH ENGINE (CSE) LOGIC
                        String pageRes = "";
                        if (!spellType.equals("2"))
                        {
                            // Direct translation request, made for every kept block unless the
                            // page path already produced the translation.
                            if (!bResult)
                            {
                                // CookieHandler.setDefault is process-wide: each block installs a
                                // new accept-all manager, which drops cookies collected by earlier
                                // URL connections.
                                java.net.CookieManager manager = new java.net.CookieManager();
                                manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                                CookieHandler.setDefault(manager); // Reset cookie manager
                                Document doc_in = Jsoup.parseBodyFragment(txtorig); // Clean data from HTML tags
                                Element body_in = doc_in.body();
                                // Every period gets a "^" marker before sending, so "hi. there."
                                // goes out as "hi^. there^."; textFormattingAndReturn removes all
                                // "^" signs afterwards.
                                String html_in = body_in.text().replaceAll("\\.", "^\\."); // Mark periods with '^' (removed again after translation)
                                // Here hl is the target language, unlike the English interface of
                                // the page path.
                                String body = "hl=" + trgLang.trim() + "&ie=" + ienc + "&oe=" + oenc + "&submit=Translate&langpair=" + srcLang.trim() + "|" + trgLang.trim() + "&text=" + URLEncoder.encode(html_in, ienc);
                                sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
                                URL url = new URL("https://translate.google.com");
                                urlConnectionSSL = prefs.get("useProxy", "2").equals("1") ? (HttpsURLConnection) url.openConnection(prxProxy) : (HttpsURLConnection) url.openConnection();
                                urlConnectionSSL.setSSLSocketFactory(sslSocketFactory);
                                urlConnectionSSL.setRequestMethod("POST");
                                urlConnectionSSL.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
                                urlConnectionSSL.setRequestProperty ("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:39.0) Gecko/20100101 Firefox/39.0");
                                urlConnectionSSL.setRequestProperty("Content-Encoding", "gzip");
                                urlConnectionSSL.setRequestProperty ("Accept-Encoding", "gzip, x-gzip");
                                urlConnectionSSL.setRequestProperty ("Content-Length", "" + body.length());
                                HttpsURLConnection.setFollowRedirects(false); // Do-not follow url redirection
                                urlConnectionSSL.setUseCaches(false); // Do-not use cached response
                                urlConnectionSSL.setDoInput(true);
                                urlConnectionSSL.setDoOutput(true); // Allow to get response as output stream
                                // The form is gzip-compressed straight into the connection's
                                // stream; finish writes the gzip trailer without closing the
                                // stream, so the response can still be read, and close follows
                                // after reading.
                                gzipOS = new GZIPOutputStream(urlConnectionSSL.getOutputStream());
                                gzipOS.write(body.getBytes("UTF-8"));
                                gzipOS.finish();
                                gzipOS.flush();
                                // Read response
                                String contentEncoding = urlConnectionSSL.getContentEncoding();
                                InputStream inStream = urlConnectionSSL.getInputStream();
                                if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1)
                                    inStream = new GZIPInputStream(inStream); // Decompress a gzip-encoded response
                                BufferedReader rd = new BufferedReader(new InputStreamReader(inStream, oenc));
                                String lineOrg = "";
                                String page = "";
                                // Response lines are trimmed and joined with nothing between them.
                                while ((lineOrg = rd.readLine()) != null)
                                    page += lineOrg.trim();
                                // Close output stream
                                gzipOS.close();
                                rd.close();
                                // Disconnecting urlConnectionSSL
                                urlConnectionSSL.disconnect();
                                Document doc = Jsoup.parse(page); // Clean data from HTML tags, unnecessary headers, etc.
                                // A page without a result_box element makes the next line throw,
                                // and the catch below lists the block as failed.
                                Element page_ext = doc.getElementById("result_box"); // Field with translation result
                                // Spaces the service puts inside markup-like text are closed up,
                                // so "</ b>" becomes "</b>", before a second parse drops the tags
                                // and leaves plain text.
                                String page_dec = page_ext.text().replaceAll("> <", "><").replaceAll(" ;", ";").replaceAll("</ ", "</").replaceAll(" =", "=").replaceAll("= ", "=").replaceAll("\\s+", iSpace); // All typed translation string
                                Document doc_out = Jsoup.parseBodyFragment(page_dec); // Clean data from HTML tags
                                Element body_out = doc_out.body();
                                pageRes = body_out.text();
                            }
                            else
                                pageRes = txtorig;                            
                            // Gapless output index: block index minus the blocks skipped so far.
                            iEnumCnt = g - cntEnumOffset;
                            // Here the progress maximum is the full block count, skipped blocks
                            // included.
                            this.textFormattingAndReturn(pageRes, oenc, srcLang, trgLang, iSpace, icuLng, transLiterator, txtStyles, iEnumCnt, sCounterANDTimeStamp, nl, sp, txtSplit.length);
                        }                        
                    }
                }
                catch (Exception ex)
                {
                    // The zero-based index of the failing block is appended, so failures at 3 and
                    // 7 give "Lines with errors: 3, 7"; the loop then goes on with the next block.
                    ex.printStackTrace();
                    if (jTextFieldError.getText().equals(""))
                        jTextFieldError.setText("Lines with errors: " + Integer.toString(g));
                    else
                        jTextFieldError.setText(jTextFieldError.getText() + ", " + Integer.toString(g));
                }
            } // END For loop *.srt
        }
        // Same restore steps as shutdown; updateUI, repaint and the direct update call redraw the
        // bar at once.
        progressBar.setValue(0); // When all is done, set up the progressBar to zerro
        progressBar.setStringPainted(false);
        progressBar.updateUI();
        progressBar.repaint();
        progressBar.update(progressBar.getGraphics());
        autoSpellCheckMenu.setEnabled(true);
        translateButton.setEnabled(true);
        // If no block failed, the field shows the "n/a" message instead of staying empty.
        if (jTextFieldError.getText().equals(""))
            jTextFieldError.setText(I.tr("Lines with errors: n/a"));
        if (autoSpellCheckMenu.isSelected())
            SpellChecker.enableAutoSpell(textArea, true);
        if (!keepTimestampsMenu.isSelected())            
            ptcArea = new ProtectedTextComponent(textArea);
        if (SystemTray.isSupported()) // Tray notification when the translation is done
        {
            // Slot 0 gets text only from a spell-server response, so the payment message can
            // appear only in mode "2".
            if (spellChecked[0].contains("47509a7d3492b86717fb349ec0333184")) // The service returned a registration link
                trayIcon.displayMessage(I.tr("Pay for the translation"), I.tr("and the translation will be done immediately!"), TrayIcon.MessageType.INFO);
            else
                trayIcon.displayMessage(I.tr("The translation was completed"), I.tr("at") + " 100%", TrayIcon.MessageType.INFO); 
        }
        // Non-null only if the page path ran at least once; it holds the manager of the last page
        // loaded.
        if (jsJobsManager != null)
            jsJobsManager.shutdown(); // Stop the JavaScript job manager
        // shutdown repeats the restore steps above before it stops the thread.
        this.shutdown(); // Stops thread
    }
    
    /**
     * Turns one translated text into a finished block and writes it: it undoes the request-side
     * substitutions, fixes spacing and punctuation, capitalises sentences, splits and wraps lines
     * at 36 columns, transliterates when icuLng is set, re-adds styling, renumbers the header to
     * iEnumCnt + 1, writes to the text area, and updates progress and the title timer. run calls
     * it once per written block.
     */
    public void textFormattingAndReturn(String pageRes, String oenc, String srcLang, String trgLang, String iSpace, String icuLng, Transliterator transLiterator, int txtStyles[], int iEnumCnt, String sCounterANDTimeStamp, String nl, String sp, int sublen)
    {
        String subtitleTrn = "";
        try
        {
            // Encodes and decodes with the same charset; an unknown charset name leaves pageRes as
            // it was after a printed stack trace.
            byte[] pageBytes = pageRes.getBytes(oenc); // Get bytes of chosen encoding
            pageRes = new String(pageBytes, oenc); // Get string in one default encoding            
        }
        catch (UnsupportedEncodingException e)
        {            
            e.printStackTrace();
        }
        // In mode "2" the styles travel inside the response line, so the flags are taken from it
        // here, overwriting whatever run last stored.
        if (spellType.equals("2"))
        {
            txtStyles[0] = pageRes.toLowerCase().indexOf("<b>") > -1 ? 1 : 0;
            txtStyles[1] = pageRes.toLowerCase().indexOf("<i>") > -1 ? 1 : 0;
            txtStyles[2] = pageRes.toLowerCase().indexOf("<u>") > -1 ? 1 : 0;
            txtStyles[3] = pageRes.toLowerCase().indexOf("♪") > -1 ? 1 : 0;
        }
        // Tags are removed after the flags are read; colons become commas as on the request side.
        pageRes = pageRes.replaceAll("\\<.*?\\>","").replaceAll("\\:", "\\,").trim();
        // Greek on either side: ";" is that language's question mark.
        if (srcLang.equals("el") || trgLang.equals("el"))
            pageRes = pageRes.replaceAll("\\;", "\\?"); // Greek-specific
        // Undoes request-side changes: "percent" and "dollar" return to % and $, the "^" period
        // markers go, quotes, guillemets and zero-width spaces are dropped, double dashes are
        // halved, and spaces before . , ! ? are closed up.
        pageRes = pageRes.replaceAll("^\\s+","").replaceAll("\\s+$","").replaceAll("\"","").replaceAll("«","").replaceAll("»","").replaceAll("\\-{2}","\\-").replaceAll("percent","\\%").replaceAll("dollar","\\$").replaceAll("\\^","").replaceAll(iSpace + "\\.","\\.").replaceAll(iSpace + "\\,","\\,").replaceAll("\\s+",iSpace).replaceAll(iSpace + "\\!","\\!").replaceAll(iSpace + "\\?","\\?").replaceAll("\u200b",""); // Clean up spacing around punctuation
        // Runs of two dots, exclamation marks or question marks are reduced to one sign.
        pageRes = pageRes.replaceAll("\\.{2}","\\.").replaceAll("\\.{3}","\\.").replaceAll("\\!{2}","\\!").replaceAll("\\!{3}","\\!").replaceAll("\\?{2}","\\?").replaceAll("\\?{3}","\\?"); // Subtitle Ellipses replacements
        // A leading period and a period standing alone between spaces become a dialogue dash, and
        // "- -" is merged, so ". hi . there" gives "- hi - there".
        subtitleTrn = pageRes.replaceAll("^\\.", "\\-").replaceAll(iSpace + "\\." + iSpace, iSpace + "\\-" + iSpace).replaceAll(iSpace + "\\.", "\\.").trim().replaceAll("\\-\\s+\\-","\\-");
        // Here logic for capitalized, sentence after .!? or colon
        String[] toSentences = subtitleTrn.split("(?<=[.!?])\\s*"); // Using a regular expression to split string into array of sentences
        // Each sentence from the split above is capitalised with . ! ? : as the only delimiters,
        // so just its first letter changes: "hello world." gives "Hello world.". The parts are
        // joined again with single spaces.
        subtitleTrn = ""; // Consolidated string from the array
        for (int c = 0; c < toSentences.length; c++)
        {
            toSentences[c] = WordUtils.capitalize(toSentences[c], new char[]{'.', '!', '?', ':'});
            subtitleTrn = c == 0 ? subtitleTrn + toSentences[c] : subtitleTrn + " " + toSentences[c];
        }
        // Two-line logic
        if ((subtitleTrn.indexOf(". ")) > 2 && subtitleTrn.indexOf(". ") < subtitleTrn.length() - 2)
            subtitleTrn = subtitleTrn.substring(0, subtitleTrn.indexOf(". ") + 1) + "\n" + subtitleTrn.substring(subtitleTrn.indexOf(". ") + 2, subtitleTrn.length());
        if ((subtitleTrn.indexOf("! ")) > 2 && subtitleTrn.indexOf("! ") < subtitleTrn.length() - 2)
            subtitleTrn = subtitleTrn.substring(0, subtitleTrn.indexOf("! ") + 1) + "\n" + subtitleTrn.substring(subtitleTrn.indexOf("! ") + 2, subtitleTrn.length());
        if ((subtitleTrn.indexOf("? ")) > 2 && subtitleTrn.indexOf("? ") < subtitleTrn.length() - 2)
            subtitleTrn = subtitleTrn.substring(0, subtitleTrn.indexOf("? ") + 1) + "\n" + subtitleTrn.substring(subtitleTrn.indexOf("? ") + 2, subtitleTrn.length());
        /* Word wrapping of strings */ 
        String[] lnTxt = subtitleTrn.split("\n"); // String array for wrapping
        // Each line from the splits loses a leading ", " or ". ", is wrapped at 36 columns, and is
        // joined back with newlines.
        subtitleTrn = "";
        for (int v = 0; v < lnTxt.length; v++)
        {
            if ((lnTxt[v].indexOf(", ")) == 0)
                lnTxt[v] = lnTxt[v].substring(lnTxt[v].indexOf(", ") + 2, lnTxt[v].length());
            if ((lnTxt[v].indexOf(". ")) == 0)
                lnTxt[v] = lnTxt[v].substring(lnTxt[v].indexOf(". ") + 2, lnTxt[v].length());
            // This overload breaks only at spaces and keeps a word longer than 36 characters
            // whole.
            lnTxt[v] = WordUtils.wrap(lnTxt[v], 36);
            subtitleTrn += subtitleTrn.equals("") ? lnTxt[v] : "\n" + lnTxt[v];
        }
        // Dashes with spaces around them start new lines, so "Yes - no" becomes "Yes\n- no"; the
        // next two lines do the same for a dash at a line end and for "-." between spaces.
        subtitleTrn = subtitleTrn.replaceAll(iSpace + "\\-" + iSpace,"\n\\-" + iSpace);
        subtitleTrn = subtitleTrn.replaceAll(iSpace + "\\-\n","\n\\-" + iSpace);
        subtitleTrn = subtitleTrn.replaceAll(iSpace + "\\-\\." + iSpace,"\n\\-" + iSpace);
        // A comma right before a period is dropped: "yes,." becomes "yes.".
        subtitleTrn = subtitleTrn.replaceAll("\\,\\.","\\.");
        // icuLng is non-empty exactly when run built transLiterator, so the two are used together;
        // afterwards any text in angle brackets or between ← and → is removed. Otherwise the text
        // is only normalised to NFC.
        if (!icuLng.equals(""))
            subtitleTrn = transLiterator.transliterate(subtitleTrn).replaceAll("\\<.*?\\>","").replaceAll("\\\u2190.*?\\\u2192",""); // Exclude any string between < > and between arrows
        else
            subtitleTrn = Normalizer.normalize(subtitleTrn, Normalizer.Form.NFC);
        // Styles are re-applied in the same nesting as on the request side, bold innermost and
        // music outermost.
        if (txtStyles[0] > 0)
            subtitleTrn = "<b>" + subtitleTrn + "</b>";
        if (txtStyles[1] > 0)
            subtitleTrn = "<i>" + subtitleTrn + "</i>";
        if (txtStyles[2] > 0)
            subtitleTrn = "<u>" + subtitleTrn + "</u>";
        if (txtStyles[3] > 0)
            subtitleTrn = "♪ " + subtitleTrn + " ♪"; // Music
        // Only the first number and its newline are replaced: header "17\n00:01:02,500 --> …" with
        // iEnumCnt 3 becomes "4\n00:01:02,500 --> …".
        sCounterANDTimeStamp = sCounterANDTimeStamp.replaceFirst("(?s)(\\d+)" + sp + nl, Integer.toString(iEnumCnt + 1) + "\n"); // Renumber the subtitle counter
        if (iEnumCnt == 0)
        {
            ptcArea = new ProtectedTextComponent(textArea);
            textArea.setText(sCounterANDTimeStamp + subtitleTrn + "\n\n");
            ptcArea.protectLines(0, 1);                        
        }            
        else
        {
            // Later blocks count the current lines first; split ignores trailing empty strings,
            // and that count is the start of the range passed to protectLines.
            String[] lnStrArray = textArea.getText().split("\n"); // Count lines up to now
            int ln = lnStrArray.length;
            textArea.append(sCounterANDTimeStamp + subtitleTrn + "\n\n");
            ptcArea.protectLines(ln, ln+2);
        }                
        textArea.setCaretPosition(textArea.getDocument().getLength()); // Веднага след като пристигне обратно подзаглавието (след кой да е цикъл/s/t) указателят да трае на последния знак !
        // Increased the value of the JProgressBar and cumulative text area
        progressBar.setMaximum(sublen);
        // The bar's value is the count written so far against the maximum from sublen: block index
        // 4 of 10 shows 5 of 10.
        progressBar.setValue(iEnumCnt + 1);
        progressBar.setStringPainted(true);
        progressBar.updateUI();
        progressBar.repaint();
        progressBar.update(progressBar.getGraphics());
        // Set time finish threads
        endTime = System.currentTimeMillis();
        // Milliseconds since run started, shown through the UTC formatter in the window title.
        elapsedTime = endTime - startTime; // Snap a captured second time
        // Title Bar display cumulative transation time
        mView.setTitle("SRT Translator - elapsed time: " + dateFormat.format(new Date(elapsedTime)));
    }
    
    /**
     * Restores the controls like the end of run, then stops this thread and checks until it is no
     * longer alive. run calls it on its own thread, both at the end and on a 503 answer.
     */
    public void shutdown()
    {
        // Return to zero the progress bar for each translation of a*.srt
        progressBar.setValue(0);
        progressBar.setStringPainted(false);
        progressBar.updateUI();
        progressBar.repaint();
        progressBar.update(progressBar.getGraphics());
        autoSpellCheckMenu.setEnabled(true); // Restore the Auto Spell-Check option
        translateButton.setEnabled(true);
        if (autoSpellCheckMenu.isSelected())
            SpellChecker.enableAutoSpell(textArea, true); // Turns on "Auto Spell-Check"
        if (!keepTimestampsMenu.isSelected())            
            ptcArea = new ProtectedTextComponent(textArea);
        // Stop this thread
        do
        {
            // After stop is requested, the loop waits up to one second on this object's monitor,
            // which wait requires to be held, and repeats while isAlive is true.
            stop();
            synchronized(this) // Synchronized block of code ensures only one thread can execute at a time
            {
                try
                {
                    wait(1000);
                }
                catch (InterruptedException e)
                {                    
                    e.printStackTrace();
                }
            }
        }
        while (this.isAlive()); // Run again if thread is active
    }
    
    /**
     * Builds an ICU rule string of "source > target;" pairs mapping Latin letters and letter
     * groups to Cyrillic for bg, ru, uk, be, sr and mk; any other code gives "". Longer groups
     * come before their first letters, so for "bg" the input "sht" becomes "щ" rather than "шт".
     */
    public String rulesBasedTranslit(String toLng)
    {
        String rules = "";
        // Each accented pair is appended twice, once upper-cased as a whole string, so "ǎ > ъ;"
        // also yields "Ǎ > Ъ;" for capitals. For "št" the title-case form is built from "Š" plus
        // "t", giving "Št > Щ;" next to the all-capital "ŠT > Щ;".
        if (toLng.equals("bg"))
            rules = "AI > АЙ;Ai > Ай;ai > ай;AY > АЙ;Ay > Ай;ay > ай;A > А;a > а;B > Б;b > б;V > В;v > в;G > Г;g > г;D > Д;d > д;EI > ЕЙ;Ei > Ей;ei > ей;EY > ЕЙ;Ey > Ей;ey > ей;E > Е;e > е;ZH > Ж;Zh > Ж;zh > ж;Z > З;z > з;IU > Ю;Iu > Ю;iu > ю;IY > ИЙ;Iy > Ий;iy > ий;I > И;i > и;YA > Я;Ya > Я;ya > я;YU > Ю;Yu > Ю;yu > ю;YO > ЬО;Yo > ьо;yo > ьо;Y > Й;y > й;KH > Х;Kh > Х;kh > х;K > К;k > к;L > Л;l > л;M > М;m > м;N > Н;n > н;OUI > УЙ;Oui > Уй;oui > уй;OI > ОЙ;Oi > Ой;oi > ой;OY > ОЙ;Oy > Ой;oy > ой;O > О;o > о;P > П;p > п;R > Р;r > р;SHT > Щ;Sht > Щ;sht > щ;SH > Ш;Sh > Ш;sh > ш;S > С;s > с;TS > Ц;Ts > Ц;ts > ц;TC > Ц;Tc > Ц;tc > ц;T > Т;t > т;W > В;w > в;F > Ф;f > ф;H > Х;h > х;CH > Ч;Ch > Ч;ch > ч;C > К;c > к;UY > УЙ;Uy > Уй;uy > уй;U > У;u > у;JA > Я;Ja > Я;ja > я;JU > Ю;Ju > Ю;ju > ю;J > Й;j > й;X > Х;x > х;QU > КУ;Qu > Ку;qu > ку;Q > Я;q > я;"
            + "ǎ > ъ;".toUpperCase() + "ǎ > ъ;" // ǎ
            + "â > ъ;".toUpperCase() + "â > ъ;" // â
            + "ŭ > ъ;".toUpperCase() + "ŭ > ъ;" // ŭ
            + "č > ч;".toUpperCase() + "č > ч;" // č
            + "št > щ;".toUpperCase() + "š".toUpperCase() + "t > Щ;" + "št > щ;" // š
            + "š > ш;".toUpperCase() + "š > ш;" // š
            + "ü > ю;".toUpperCase() + "ü > ю;" // ü
            + "ž > ж;".toUpperCase() + "ž > ж;"; // ž
        else if (toLng.equals("ru"))
            rules = "A > А;a > а;B > Б;b > б;V > В;v > в;W > В;w > в;G > Г;g > г;D > Д;d > д;E > Е;e > е;ZH > Ж;Zh > Ж;zh > ж;Z > З;z > з;I > И;i > и;K > К;k > к;L > Л;l > л;M > М;m > м;N > Н;n > н;O > О;o > о;P > П;p > п;R > Р;r > р;T > Т;t > т;U > У;u > у;F > Ф;f > ф;H > Х;h > х;X > Х;x > х;CH > Ч;Ch > Ч;ch > ч;C > Ц;c > ц;SHH > Щ;Shh > Щ;shh > щ;SH > Ш;Sh > Ш;sh > ш;S > С;s > с;YA > Я;Ya > Я;ya > я;YU > Ю;Yu > Ю;yu > ю;YO > Ё;Yo > Ё;yo > ё;Y > Ы;y > ы;JA > Я;Ja > Я;ja > я;JE > Э;Je > Э;je > э;JU > Ю;Ju > Ю;ju > ю;J > Й;j > й;"
            + "ö > ё;".toUpperCase() + "ö > ё;" // ö
            + "ä > э;".toUpperCase() + "ä > э;"; // ä
        else if (toLng.equals("uk"))
            rules = "A > А;a > а;B > Б;b > б;V > В;v > в;W > В;w > в;H > Г;h > г;G > Ґ;g > ґ;D > Д;d > д;E > Е;e > е;ZH > Ж;Zh > Ж;zh > ж;Z > З;z > з;I > I;i > i;K > К;k > к;L > Л;l > л;M > М;m > м;N > Н;n > н;O > О;o > о;P > П;p > п;R > Р;r > р;SHH > Щ;Shh > Щ;shh > щ;SH > Ш;Sh > Ш;sh > ш;S > С;s > с;T > Т;t > т;U > У;u > у;F > Ф;f > ф;X > Х;x > х;CH > Ч;Ch > Ч;ch > ч;C > Ц;c > ц;YA > Я;Ya > Я;ya > я;YE > Є;Ye > Є;ye > є;YI > Ї;Yi > Ї;yi > ї;YU > Ю;Yu > Ю;yu > ю;Y > И;y > и;JA > Я;Ja > Я;ja > я;JE > Є;Je > Є;je > є;JI > Ї;Ji > Ї;ji > ї;JU > Ю;Ju > Ю;ju > ю;J > Й;j > й;";
        else if (toLng.equals("be"))
            rules = "A > А;a > а;B > Б;b > б;V > В;v > в;W > Ў;w > ў;G > Г;g > г;D > Д;d > д;E > Э;e > э;ZH > Ж;Zh > Ж;zh > ж;Z > З;z > з;I > I;i > i;K > К;k > к;L > Л;l > л;M > М;m > м;N > Н;n > н;O > О;o > о;P > П;p > п;R > Р;r > р;T > Т;t > т;U > У;u > у;F > Ф;f > ф;H > Х;h > х;X > Х;x > х;CH > Ч;Ch > Ч;ch > ч;C > Ц;c > ц;SH > Ш;Sh > Ш;sh > ш;S > С;s > с;YA > Я;Ya > Я;ya > я;YE > Е;Ye > Е;ye > е;YO > Ё;Yo > Ё;yo > ё;YU > Ю;Yu > Ю;yu > ю;Y > Ы;y > ы;JA > Я;Ja > Я;ja > я;JE > Е;Je > Е;je > е;JO > Ё;Jo > Ё;jo > ё;JU > Ю;Ju > Ю;ju > ю;J > Й;j > й;Q > Я;q > я;"
            + "ä > е;".toUpperCase() + "ä > е;" // ä
            + "ö > ё;".toUpperCase() + "ö > ё;" // ö
            + "ü > ю;".toUpperCase() + "ü > ю;"; // ü
        else if (toLng.equals("sr"))
            rules = "A > А;a > а;B > Б;b > б;V > В;v > в;W > В;w > в;G > Г;g > г;DŽ > Џ;Dž > Џ;dž > џ;DZX > Џ;Dzx > Џ;dzx > џ;DX > Џ;Dx > Џ;dx > џ;DY > Ђ;Dy > Ђ;dy > ђ;D > Д;d > д;Đ > Ђ;đ > ђ;E > Е;e > е;Ž > Ж;ž > ж;ZX > Ж;Zx > Ж;zx > ж;Z > З;z > з;I > И;i > и;J > J;j > j;K > К;k > к;LJ > Љ;Lj > Љ;lj > љ;LY > Љ;Ly > Љ;ly > љ;L > Л;l > л;M > М;m > м;NJ > Њ;Nj > Њ;nj > њ;NY > Њ;Ny > Њ;ny > њ;N > Н;n > н;O > О;o > о;P > П;p > п;R > Р;r > р;SX > Ш;Sx > Ш;sx > ш;S > С;s > с;T > Т;t > т;Ć > Ћ;ć > ћ;U > У;u > у;F > Ф;f > ф;H > Х;h > х;CX > Ч;Cx > Ч;cx > ч;CY > Ћ;Cy > Ћ;cy > ћ;C > Ц;c > ц;Č > Ч;č > ч;Š > Ш;š > ш;";
        else if (toLng.equals("mk"))
            rules = "A > А;a > а;B > Б;b > б;V > В;v > в;W > В;w > в;GJ > Ѓ;Gj > Ѓ;gj > ѓ;G > Г;g > г;Ǵ > Ѓ;ǵ > ѓ;DZH > Џ;Dzh > Џ;dzh > џ;DZJ > Џ;Dzj > Џ;dzj > џ;DŽ > Џ;Dž > Џ;dž > џ;DZ > S;Dz > S;dz > s;D > Д;d > д;Đ > Ђ;đ > ђ;E > Е;e > е;Ž > Ж;ž > ж;ZH > Ж;Zh > Ж;zh > ж;ZJ > Ж;Zj > Ж;zj > ж;Z > З;z > з;I > И;i > и;J > J;j > j;KJ > Ќ;Kj > Ќ;kj > ќ;KY > Ќ;Ky > Ќ;ky > ќ;K > К;k > к;Ḱ > Ќ;ḱ > ќ;LJ > Љ;Lj > Љ;lj > љ;LY > Љ;Ly > Љ;ly > љ;L > Л;l > л;M > М;m > м;NJ > Њ;Nj > Њ;nj > њ;NY > Њ;Ny > Њ;ny > њ;N > Н;n > н;O > О;o > о;P > П;p > п;R > Р;r > р;SH > Ш;Sh > Ш;sh > ш;SJ > Ш;Sj > Ш;sj > ш;S > С;s > с;T > Т;t > т;Ć > Ћ;ć > ћ;U > У;u > у;F > Ф;f > ф;H > Х;h > х;CH > Ч;Ch > Ч;ch > ч;CJ > Ч;Cj > Ч;cj > ч;C > Ц;c > ц;Č > Ч;č > ч;Š > Ш;š > ш;";
        // run calls this only for the six codes handled above, so the empty result is never
        // compiled there.
        return rules;
    }
}

/*
 * Integration tests that launch real child JVMs with the agent jar, either as a -javaagent or as
 * an attach tool, and then check the child's merged stdout and stderr and the agent log under
 * home. Most tests call serve, which copies the engine jar once per requested version into the
 * engines folder and starts StubServer on a loopback port. cache pre-fills the agent's engine
 * cache under home in the same way. runApp and run write each child's output to a fresh temporary
 * file and wait up to 60 seconds. Assertions look for the engine entry point names and the
 * argument strings they print.
 */
package cn.nornerio.iast.agent;

import cn.nornerio.iast.stub.StubServer;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the agent jar as the JVM loads it, against the stand-in server and engine.
 */
public class AgentIT {

    /**
     * Path of the agent jar under test, used both as -javaagent and as -jar. The build must set
     * the agent.jar property, otherwise the children get a literal "null" path.
     */
    private static final String AGENT_JAR = System.getProperty("agent.jar");
    /**
     * The engine.jar property must be set: new File(null) throws NullPointerException, which fails
     * the whole class while it loads.
     */
    private static final File ENGINE_JAR = new File(System.getProperty("engine.jar"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Passed to every child as -Dvul.home, so the engine cache and the log land inside the
     * temporary folder.
     */
    private File home;
    private File engines;
    /**
     * Holds the last server started; tearDown stops only this one, so a test that starts a second
     * server must stop the first itself.
     */
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // JUnit builds a new instance for each test and the rule deletes the folders afterwards,
        // so no test sees another's cache.
        home = tmp.newFolder("home");
        engines = tmp.newFolder("engines");
    }

    @After
    public void tearDown() {
        // Null in tests that never call serve, such as the development-mode and listing tests.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void freshHomeDownloadsEngineAndStartsIt() throws Exception {
        String host = serve("t1", "engine", "1.0.0");
        String out = runApp("server.host=" + host + ",agent.token=t1");
        String jar = new File(home, ".nornerio/engine/engine-1.0.0.jar").getPath();
        // The comma-separated agent arguments are expected to reach startAll joined by '&' and in
        // the same order, with further parameters after them.
        assertTrue(out, out.contains("IASTBootstrap.startAll server.host=" + host + "&agent.token=t1&"));
        assertTrue(out, out.contains("&vul.home=" + home + "&_vul.loaded.jar.local.path=" + jar + "&vul.enhance.auth.enabled=false"));
        // "app main" must come last: the engine starts before TargetApp.main runs.
        assertTrue(out.endsWith("app main\n"));
        assertTrue(new File(jar).isFile());
        String log = log();
        // The log line format is "[class.method, line N] | message"; the regex escapes the dots
        // and brackets and accepts any line number.
        assertTrue(log, Pattern.compile("\\[cn\\.nornerio\\.iast\\.agent\\.NornerioIASTAgent\\.startOnce, line \\d+] \\| "
                + "vulhunter start success !").matcher(log).find());
    }

    @Test
    public void homeOverOneHundredMegabytesIsEmptiedBeforeStart() throws Exception {
        String host = serve("t1", "engine", "1.0.0");
        File big = new File(home, ".nornerio/old/big.bin");
        big.getParentFile().mkdirs();
        RandomAccessFile file = new RandomAccessFile(big, "rw");
        // 100 MiB plus one byte, just over the threshold the test name gives. setLength grows the
        // file without writing its contents, which keeps setup fast.
        file.setLength(100 * 1024 * 1024L + 1);
        file.close();
        String out = runApp("server.host=" + host + ",agent.token=t1");
        // The whole stale tree under home is expected to be gone, not only the oversized file, and
        // the engine still starts.
        assertFalse(big.exists());
        assertTrue(out, out.contains("IASTBootstrap.startAll "));
    }

    @Test
    public void cachedEngineIsReusedAndOlderOnesDeleted() throws Exception {
        // Compared as text, "1.0.10" sorts before "1.0.9". Reusing 1.0.10 and deleting 1.0.9
        // therefore shows that the versions are compared numerically, part by part.
        String host = serve("t1", "engine", "1.0.10");
        cache("1.0.9", "1.0.10");
        String out = runApp("server.host=" + host + ",agent.token=t1");
        assertTrue(out, out.contains("engine/engine-1.0.10.jar"));
        assertTrue(log().contains("1.3.the local engine is 1.0.10"));
        // No download log proves that the cached jar was used rather than fetched again.
        assertFalse(log().contains("download the latest version complete"));
        assertArrayEquals(new String[]{"engine-1.0.10.jar"}, engineFiles());
    }

    @Test
    public void olderCachedEngineIsReplacedByServersNewer() throws Exception {
        // StubServer reports 1.0.10 as its latest version, because it compares them as versions.
        // The cache holds only 1.0.9, so a download and the removal of 1.0.9 are expected.
        String host = serve("t1", "engine", "1.0.9", "1.0.10");
        cache("1.0.9");
        String out = runApp("server.host=" + host + ",agent.token=t1");
        assertTrue(out, out.contains("engine/engine-1.0.10.jar"));
        assertTrue(log().contains("download the latest version complete. Version Information: 1.0.10"));
        assertArrayEquals(new String[]{"engine-1.0.10.jar"}, engineFiles());
    }

    @Test
    public void cachedEngineIsKeptWhenServersNewerFailsToDownload() throws Exception {
        String host = serve("t1", "engine");
        // An empty engine-1.0.10.jar makes lastversion report 1.0.10, while the download returns
        // zero bytes. The test expects the agent to fall back to the cached 1.0.9 and to leave no
        // 1.0.10 file behind.
        new File(engines, "engine-1.0.10.jar").createNewFile();
        cache("1.0.9");
        String out = runApp("server.host=" + host + ",agent.token=t1");
        assertTrue(out, out.contains("engine/engine-1.0.9.jar"));
        assertArrayEquals(new String[]{"engine-1.0.9.jar"}, engineFiles());
    }

    @Test
    public void refusedTokenStartsNoEngineAndCleansEngineFolder() throws Exception {
        String host = serve("t1", "engine", "1.0.0");
        cache("1.0.0");
        // StubServer's hello answers status 10 when the Authorization header differs from t1. That
        // must stop startup and empty the cache folder while keeping the folder itself, since
        // engineFiles needs it.
        String out = runApp("server.host=" + host + ",agent.token=wrong");
        assertFalse(out, out.contains("startAll"));
        assertTrue(log().contains("vulhunter server is unavailable or agent is invalid"));
        assertArrayEquals(new String[0], engineFiles());
    }

    @Test
    public void backupHostIsUsedWhenServerHostIsDown() throws Exception {
        String backup = serve("t1", "engine", "1.0.0");
        // Nothing listens on this port, so connecting fails. The backup URL is then expected to
        // appear as server.host in the start arguments, after at least one other parameter.
        String down = "http://127.0.0.1:" + freePort() + "/";
        String out = runApp("server.host=" + down + ",backup.host=" + backup + ",agent.token=t1");
        assertTrue(out, out.contains("&server.host=" + backup + "&agent.token=t1&"));
    }

    @Test
    public void serverIsReachedOverHttpsThatOffersOnlyForwardSecretSuites() throws Exception {
        File keys = new File(tmp.getRoot(), "keys.p12");
        assertTrue(new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", keys.getPath(), "-storepass", "secret")
                .inheritIO().start().waitFor(60, TimeUnit.SECONDS));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(Files.newInputStream(keys.toPath()), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and null randomness select the JDK defaults; the server only needs
        // its own key.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                // Only one ECDHE suite is allowed, so the handshake succeeds only if the agent's
                // client offers forward-secret suites.
                params.setCipherSuites(new String[]{"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"});
            }
        });
        // Uses copyEngine directly because serve would create a plain HTTP server instead of the
        // HTTPS one built above.
        copyEngine(engines, "1.0.0");
        server = StubServer.start(https, engines, "t1", "engine");
        String host = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The trust store properties make the child JVM accept the self-signed certificate.
        String out = runApp("server.host=" + host + ",agent.token=t1",
                "-Djavax.net.ssl.trustStore=" + keys, "-Djavax.net.ssl.trustStorePassword=secret");
        assertTrue(out, out.contains("IASTBootstrap.startAll server.host=" + host));
    }

    @Test
    public void serverIsReachedThroughProxy() throws Exception {
        serve("t1", "engine", "1.0.0");
        // The .invalid domain never resolves, so the request can only arrive through the proxy
        // settings, which point at StubServer's port taken from the server field.
        String out = runApp("server.host=http://iast.invalid/,agent.token=t1,proxy.enable=true,proxy.auth.type=No,"
                + "proxy.host.name=127.0.0.1,proxy.host.port=" + server.getAddress().getPort());
        assertTrue(out, out.contains("IASTBootstrap.startAll server.host=http://iast.invalid/"));
    }

    @Test
    public void engineTypeChoosesTheStartMethod() throws Exception {
        String host = serve("t1", "rasp", "1.0.0");
        assertTrue(runApp("server.host=" + host + ",agent.token=t1").contains("RaspStartup.raspStart "));
        // The first server must be stopped here because the next serve call overwrites the field.
        server.stop(0);
        // No versions are copied, so lastversion answers 404; the test still expects
        // IASTBootstrap.startAll for the iastAuth type.
        host = serve("t1", "iastAuth");
        assertTrue(runApp("server.host=" + host + ",agent.token=t1").contains("IASTBootstrap.startAll "));
    }

    @Test
    public void developmentModeStartsLocalJarWithoutServer() throws Exception {
        // A null agentArgs gives a bare -javaagent with no '='. The dev settings are expected to
        // start the local jar with vul.home first and no server.host.
        String out = runApp(null, "-Dvul.target.env=dev", "-Dvul.target.jar.path=" + ENGINE_JAR);
        assertTrue(out, out.contains("IASTBootstrap.startAll vul.home=" + home + "&_vul.loaded.jar.local.path=" + ENGINE_JAR + "&"));
    }

    @Test
    public void attachByPidStartsEngineInRunningJvm() throws Exception {
        String host = serve("t1", "engine", "1.0.0");
        File out = tmp.newFile();
        // Started without the agent; awaitOutput below makes sure the JVM is running before the
        // attach.
        Process app = start(out, "-Dvul.home=" + home, "-cp", classes(), TargetApp.class.getName(), "60");
        try {
            awaitOutput(out, "app main");
            String attach = run("-jar", AGENT_JAR, "-pid=" + app.pid(), "server.host=" + host, "agent.token=t1");
            // %5s right-aligns the pid in five columns, for example pid 123 gives "pid: [  123]
            // [SUCCESS]".
            assertTrue(attach, attach.contains("pid: [" + String.format("%5s", app.pid()) + "] [SUCCESS]"));
            // An attach is expected to prepend agentAttach=true to the start arguments.
            assertTrue(awaitOutput(out, "agentAttach=true&server.host=" + host));
            String none = run("-jar", AGENT_JAR, "-pid=99999999");
            assertTrue(none, none.contains("there is no corresponding jvm process id: 99999999"));
        } finally {
            app.destroy();
        }
    }

    @Test
    public void modifyAndRemoveReachTheStartedEngine() throws Exception {
        String host = serve("t1", "engine", "1.0.0");
        File out = tmp.newFile();
        // The engine is already running through -javaagent, so later attach commands act on a
        // started engine.
        Process app = start(out, "-javaagent:" + AGENT_JAR + "=server.host=" + host + ",agent.token=t1",
                "-Dvul.home=" + home, "-cp", classes(), TargetApp.class.getName(), "60");
        try {
            awaitOutput(out, "app main");
            run("-jar", AGENT_JAR, "-pid=" + app.pid(), "modifyVulhunter", "agent.token=t1");
            assertTrue(awaitOutput(out, "modifyVulhunter"));
            run("-jar", AGENT_JAR, "-pid=" + app.pid(), "removeVulhunter", "agent.token=t1");
            assertTrue(awaitOutput(out, "removeVulhunter"));
            // removeVulhunter is expected to call EngineStartup.removeTransformer and then start
            // the engine again at once.
            assertTrue(read(out).contains("EngineStartup.removeTransformer\nIASTBootstrap.startAll "));
            // An attach carrying only the token should just log that the agent is already running.
            run("-jar", AGENT_JAR, "-pid=" + app.pid(), "agent.token=t1");
            String log = log();
            assertTrue(log, log.contains("modifyEngineTransformer start success !"));
            assertTrue(log, log.contains("removeEngineTransformer start success !"));
            assertTrue(log, log.contains("vulhunter agent has been started in current jvm process"));
        } finally {
            app.destroy();
        }
    }

    @Test
    public void listsJvmsAndPrintsHelp() throws Exception {
        File out = tmp.newFile();
        Process app = start(out, "-cp", classes(), TargetApp.class.getName(), "60");
        try {
            awaitOutput(out, "app main");
            String list = run("-jar", AGENT_JAR, "-ap");
            assertTrue(list, list.contains("pid: [" + String.format("%5s", app.pid()) + "], name: " + TargetApp.class.getName()));
        } finally {
            app.destroy();
        }
        // Both -h and an empty argument list are expected to print usage.
        assertTrue(run("-jar", AGENT_JAR, "-h").startsWith("usage: java -jar <agent jar>"));
        assertTrue(run("-jar", AGENT_JAR).startsWith("usage: java -jar <agent jar>"));
    }

    @Test
    public void attachToolWithoutAttachApiRelaunchesWithToolsJar() throws Exception {
        // A folder name with a space checks that the relaunch command handles such paths.
        // tools.jar is empty; only the printed command is checked.
        File dir = tmp.newFolder("my jdk");
        File tools = new File(dir, "tools.jar");
        tools.createNewFile();
        File agent = new File(dir, "agent.jar");
        Files.copy(new File(AGENT_JAR).toPath(), agent.toPath());
        File out = tmp.newFile();
        Process app = start(out, "-cp", classes(), TargetApp.class.getName(), "60");
        try {
            awaitOutput(out, "app main");
            // --limit-modules leaves out jdk.attach, so the attach API is missing. The tool is
            // expected to relaunch a normal JVM with tools.jar on the boot class path, and that
            // JVM then lists the processes.
            String list = run("--limit-modules", "java.base,java.instrument,java.management,java.logging",
                    "-jar", agent.getPath(), "-ap", "-t=" + tools);
            assertTrue(list, list.contains("execute command: " + System.getProperty("java.home") + "/bin/java -Xbootclasspath/a:"
                    + tools + " -jar " + agent + " "));
            assertTrue(list, list.contains("pid: [" + String.format("%5s", app.pid()) + "], name: " + TargetApp.class.getName()));
        } finally {
            app.destroy();
        }
    }

    private String serve(String token, String type, String... versions) throws IOException {
        copyEngine(engines, versions);
        // Port 0 picks a free ephemeral port; the URL is built from the port actually bound.
        server = StubServer.start(0, engines, token, type);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void cache(String... versions) throws IOException {
        copyEngine(new File(home, ".nornerio/engine"), versions);
    }

    /**
     * Files.copy throws FileAlreadyExistsException if the jar already exists, so a version can be
     * copied into a folder only once per test.
     */
    private static void copyEngine(File dir, String... versions) throws IOException {
        dir.mkdirs();
        for (String version : versions) {
            Files.copy(ENGINE_JAR.toPath(), new File(dir, "engine-" + version + ".jar").toPath());
        }
    }

    private String[] engineFiles() {
        // list() returns null when the folder is missing, and Arrays.sort then throws. Sorting
        // makes the comparison independent of directory order.
        String[] names = new File(home, ".nornerio/engine").list();
        Arrays.sort(names);
        return names;
    }

    private String log() throws IOException {
        return read(new File(home, ".nornerio/logs/agent.log"));
    }

    private String runApp(String agentArgs, String... options) throws Exception {
        List<String> args = new ArrayList<String>();
        args.add("-javaagent:" + AGENT_JAR + (agentArgs == null ? "" : "=" + agentArgs));
        args.add("-Dvul.home=" + home);
        args.addAll(Arrays.asList(options));
        // With no argument TargetApp exits at once, so the child ends after the agent's startup
        // work.
        args.addAll(Arrays.asList("-cp", classes(), TargetApp.class.getName()));
        return run(args.toArray(new String[0]));
    }

    private String run(String... args) throws Exception {
        File out = tmp.newFile();
        Process process = start(out, args);
        // A child that runs past 60 seconds fails the assertion and is left running.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return read(out);
    }

    private static Process start(File out, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets assertions see the agent's error output too.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    }

    private static boolean awaitOutput(File out, String text) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds, rereading the whole file each time.
        for (int i = 0; i < 300 && !read(out).contains(text); i++) {
            Thread.sleep(100);
        }
        return read(out).contains(text);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String classes() {
        // The class path root, directory or jar, that holds the test classes, so that the children
        // can load TargetApp.
        return TargetApp.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        // The socket is closed before the port is returned, so nothing listens on it.
        socket.close();
        return socket.getLocalPort();
    }
}

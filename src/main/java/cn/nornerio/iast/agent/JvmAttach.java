package cn.nornerio.iast.agent;

import cn.nornerio.iast.agent.support.Closeables;
import cn.nornerio.iast.thirdparty.org.apache.commons.io.IOUtils;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

public class JvmAttach {

    // 所有的启动参数
    private static final String PARAM_AP = "ap";  //-ap 列出本机中所有的jvm进程
    private static final String PARAM_PID = "pid"; //-pid=3233 指定 pid
    private static final String PARAM_AGENTLOCATION = "agentPath"; //-agentPath=xxxxx.jar 指定agent jar包地址
    private static final String PARAM_TOOLSLOCATION = "t"; //-t=/usr/local/jdk/lib/tools.jar 指定toos.jar地址
    private static final String PARAM_DEBUG = "d";  //-d打印debug信息
    private static final String PARAM_HELP = "h"; //-h 打印帮助
    private static final String PARAM_AGENT_PIDS = "agentpids";  //-agentpids=pid1,pid2,等列出所有agent,并不会逐一attach处理
    private static final Set<String> PARAM_SET = new HashSet<String>() {{
        add(PARAM_AP);
        add(PARAM_PID);
        add(PARAM_AGENTLOCATION);
        add(PARAM_TOOLSLOCATION);
        add(PARAM_DEBUG);
        add(PARAM_HELP);
        add(PARAM_AGENT_PIDS);
    }};

    //tools.jar里的VirtualMachine类
    private static final String CLASS_VirtualMachine = "com.sun.tools.attach.VirtualMachine";
    //帮助信息
    private static final List<String> HELP_INFO_LINES;

    static {
        //读取帮助信息
        List<String> list = null;
        // Any failure here, including a missing resource, leaves an empty list; printHelpInfo then
        // throws when help is requested.
        try {
            list = IOUtils.readLines(JvmAttach.class.getResourceAsStream("/helpinfo.txt"), Charset.forName("UTF-8"));
        } catch (Exception e) {
            // debug cannot be used here because DEBUG_ENABLED is only set later, in the
            // constructor.
            error("read file classpath:helpinfo.txt failed");
            e.printStackTrace();
        }

        if (list == null) {
            list = new ArrayList<String>(0);
        }
        HELP_INFO_LINES = list;
    }

    private static boolean isIBMJ9OrOpenJ9 = false;

    /**
     * 初始化是否是IBM J9 VM 或者 OpenJ9 VM
     */
    static {
        // String.valueOf turns a missing vendor property into "null" instead of failing on
        // toUpperCase.
        String vendor = String.valueOf(System.getProperty("java.vm.vendor")).toUpperCase();
        isIBMJ9OrOpenJ9 = vendor.contains("IBM") || vendor.contains("J9");
    }

    private final Properties properties;
    //是否开启
    private boolean toolsAPIEnabled;
    /**
     * Static, yet set by each constructor call; the static debug helpers read it.
     */
    private static boolean DEBUG_ENABLED;
    //是否列出所有 Jvm进程
    private boolean showAllJVMInfo;
    //是否展示帮助信息
    private boolean showHelpInfo;
    private String[] targetPIDArr;
    private String agentLocation;
    private String toolsLocation;
    private String javaLocation;
    //agent的pid
    private Set<String> agentPIDSet;
    //已找到的 java home
    private static String FOUND_JAVA_HOME = null;

    private JvmAttach(String[] args, Properties properties) {
        if (properties == null)
            throw new NullPointerException();

        this.properties = properties;

        //打印debug信息
        DEBUG_ENABLED = properties.getProperty(PARAM_DEBUG) != null;

        if (args != null && args.length > 0) {
            debug("origin arguments: ");
            for (String arg : args) {
                debug("| " + arg);
            }
        }

        //初始化代理类的参数
        init();
    }

    private void init() {
        debug("resolved agent params: " + properties);
        //是否列出所有的 Jvm进程
        this.showAllJVMInfo = properties.getProperty(PARAM_AP) != null;
        this.showHelpInfo = properties.getProperty(PARAM_HELP) != null;
        //com.sun.tools.attach.VirtualMachine 这个类是否存在
        this.toolsAPIEnabled = tryLoad(CLASS_VirtualMachine);
        //要注入的
        this.agentLocation = properties.getProperty(PARAM_AGENTLOCATION, "").trim().replace("\\", "/");
        //所有的 jvm 进程 id
        String pidParams = properties.getProperty(PARAM_PID, "").trim();

        //处理多个pid的情况，用逗号分隔
        Set<String> pidSet = new HashSet<String>();
        if (!pidParams.isEmpty()) {
            String[] split = pidParams.split(",");
            for (String pid : split) {
                if (pid != null && !pid.trim().isEmpty())
                    pidSet.add(pid.trim());
            }
        }
        this.targetPIDArr = pidSet.toArray(new String[0]);

        // Resolved even when tools.jar is not needed; findJava throws if no java executable is
        // found under the chosen home.
        javaLocation = findJava().replace("\\", "/");
        // tools.jar
        if (!this.toolsAPIEnabled) {
            String customToolsLocation = properties.getProperty(PARAM_TOOLSLOCATION, "").trim();
            boolean customToolsLocationUseful = false;
            // A custom -t path is used only if it exists and is named exactly tools.jar; otherwise
            // tools.jar is searched for under the Java home.
            if (!customToolsLocation.isEmpty()) {
                File customToolsFile = new File(customToolsLocation);
                if (customToolsFile.exists()) {
                    String toolsName = customToolsFile.getName();
                    if (toolsName.equals("tools.jar")) {
                        customToolsLocationUseful = true;
                    }
                }
            }
            if (!customToolsLocationUseful) {
                customToolsLocation = findToolsJar();
            }

            this.toolsLocation = customToolsLocation.replace("\\", "/");
        }

        //所有 agent 的进程号
        this.agentPIDSet = new HashSet<String>();
        String agentPIDsStr = properties.getProperty(PARAM_AGENT_PIDS, "");
        if (!agentPIDsStr.isEmpty()) {
            for (String pid : agentPIDsStr.split(",")) {
                if (pid != null && !pid.isEmpty()) {
                    agentPIDSet.add(pid.trim());
                }
            }
        }
        //把自身加入到 所有 agent 的进程号中
        String selfPID = getProcessID();
        this.agentPIDSet.add(selfPID);

        //从 agent 参数中移除启动参数
        for (String key : PARAM_SET) {
            if (properties.containsKey(key)) {
                properties.remove(key);
                debug("| remove param [" + key + "] from agent params");
            }
        }

    }

    public String toString() {
        return "JvmAttach{" +
                "DEBUG_ENABLED=" + DEBUG_ENABLED +
                ", toolsAPIEnabled=" + toolsAPIEnabled +
                ", showAllJVMInfo=" + showAllJVMInfo +
                ", targetPIDArr='" + Arrays.asList(targetPIDArr) + '\'' +
                ", agentLocation='" + agentLocation + '\'' +
                ", toolsLocation='" + toolsLocation + '\'' +
                ", javaLocation='" + javaLocation + '\'' +
                ", agentPIDSet=" + agentPIDSet +
                ", properties=" + properties +
                '}';
    }

    private void start() {
        debug("agent info: " + this);
        debug("current jvm process can use API in tools.jar ? " + this.toolsAPIEnabled);

        // Help takes precedence over every other option.
        if (this.showHelpInfo) {
            printHelpInfo();
            return;
        }

        if (this.toolsAPIEnabled) {
            if (this.showAllJVMInfo) {
                listAndPrintAllJVMInfo();
                return;
            }

            // Without -ap and without any pid, only the help text is shown.
            if (this.targetPIDArr == null || this.targetPIDArr.length == 0) {
                printHelpInfo();
                return;
            }

            attach(this.targetPIDArr, this.agentLocation);
            return;
        }

        // Without the attach API in this JVM, the tool relaunches itself with tools.jar on the
        // boot class path, and the child process does the listing or the attaching.
        if (this.showAllJVMInfo) {
            Properties cmdProperties = buildDefaultCommandProperties();
            cmdProperties.put(PARAM_AP, "");
            List<String> command = this.buildCommand(cmdProperties);
            executeCommand(command);
            return;
        }

        if (this.targetPIDArr == null || this.targetPIDArr.length == 0) {
            printHelpInfo();
            return;
        }

        Properties cmdProperties = buildDefaultCommandProperties();
        StringBuilder pidParam = new StringBuilder();
        for (String pid : this.targetPIDArr) {
            pidParam.append(pid).append(",");
        }
        // The pid list is non-empty here (checked above), so removing the trailing comma is safe.
        cmdProperties.put(PARAM_PID, pidParam.deleteCharAt(pidParam.length() - 1).toString());
        // Validated in this process, possibly through the console, so the child gets an existing
        // absolute path.
        cmdProperties.put(PARAM_AGENTLOCATION, chooseAgentLocationFromConsole());

        List<String> command = this.buildCommand(cmdProperties);
        executeCommand(command);
    }

    /**
     * Throws when the help resource could not be loaded, instead of printing nothing.
     */
    private void printHelpInfo() {
        if (HELP_INFO_LINES.isEmpty()) {
            throw new IllegalArgumentException("can't load agent help info");
        }

        for (String line : HELP_INFO_LINES) {
            p(line);
        }
    }

    private void attach(String[] pidArr, String agentLocation) {
        debug("check pid and prepare attach agent(" + agentLocation + ") to jvm process(pid="
                + (pidArr == null ? "null" : Arrays.asList(pidArr)) + ")");

        if (pidArr == null || pidArr.length == 0) {
            throw new IllegalArgumentException("there is no corresponding jvm process id.");
        }

        //非 IBM J9 VM 或者 OpenJ9 VM
        if (!isIBMJ9OrOpenJ9) {
            //列出所有 agent的 pid
            listAndPrintAllJVMDebugInfo();
            for (String pid : pidArr) {
                // Returns null when the pid does not match a listed JVM, or when it matches one of
                // the agent processes.
                String attachId = transAttachId(pid);
                if (attachId == null) {
                    //如果没有找到对应的 agent 的进程号
                    listAndPrintAllJVMInfo();
                    throw new IllegalArgumentException("there is no corresponding jvm process id: " + pid);
                }
            }
        }
        //IBM VM 或者 OpenJ9 VM
        else {
            // No pid check on J9 or OpenJ9; each pid goes straight to the attach call below.
            info("current jvm process running on IBM J9 VM or OpenJ9 VM, do not check the validity of pid: " + Arrays.asList(pidArr));
        }

        // A missing path or a path that is not a regular file falls back to the jar this class was
        // loaded from.
        if (agentLocation == null || !new File(agentLocation).exists() || !new File(agentLocation).isFile()) {
            agentLocation = getCurrentAgentJarPath();
            debug("can't load file at agent location, use current agent file path as agent location: " + agentLocation);
        }

        //所有的错误信息
        Map<String, String> errorInfoMap = new HashMap<String, String>();
        for (String id : pidArr) {
            try {
                attach(id, agentLocation);
            } catch (Exception e) {
                errorInfoMap.put(id, e.getMessage());
                e.printStackTrace();
            }
        }

        info("========= attach result =========");
        for (String id : pidArr) {
            String errorInfo = errorInfoMap.get(id);
            if (errorInfo == null) {
                info(String.format("pid: [%5s] [%7s]", id, "SUCCESS"));
            } else {
                info(String.format("pid: [%5s] [%7s], reason: %s", id, "FAILED", errorInfo));
            }
        }

    }

    private void attach(String id, String agentPath) {
        StringBuilder commandArguments = new StringBuilder();
        for (Object k : this.properties.keySet()) {
            String key = k.toString();
            String value = this.properties.getProperty(key, "");
            commandArguments.append(key);
            if (!value.isEmpty()) {
                commandArguments.append("=").append(value);
            }
            commandArguments.append(",");
        }
        // Agent argument has the form "k1=v1,k2,agentAttach=true"; keys with an empty value are
        // sent without "=".
        commandArguments.append("agentAttach=true");

        String argument = commandArguments.toString();
        debug("prepare attach agent(" + agentPath + ") to jvm process(pid=" + id + "), argument: " + argument);

        VirtualMachine virtualMachine = null;
        try {
            // attach to target VM
            virtualMachine = VirtualMachine.attach(id);
            //激活代理
            virtualMachine.loadAgent(agentPath, argument);
            info("attach agent(" + agentPath + ") to jvm process(pid=" + id + ") success, argument: " + argument);
        } catch (Exception e) {
            error("attach agent(" + agentPath + ") to jvm process(pid=" + id + ") failed, argument: " + argument);
            throw new RuntimeException(e);
        } finally {
            // The target VM is detached even when loadAgent fails; a failure here is rethrown as
            // well.
            if (virtualMachine != null) {
                try {
                    virtualMachine.detach();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private String chooseAgentLocationFromConsole() {
        String agentLocation = this.agentLocation;
        if (agentLocation.isEmpty()) {
            agentLocation = getCurrentAgentJarPath();
            debug("can't find agent location, use current agent file path as agent location: " + agentLocation);
        }

        File file = new File(agentLocation);

        // Keeps asking on standard input until an existing regular file is entered; an empty line
        // is treated as invalid.
        Scanner scanner = new Scanner(System.in);
        while (file == null || !file.exists() || !file.isFile()) {
            info(String.format("there is no corresponding agent path(%s), please input again", String.valueOf(agentLocation)));
            agentLocation = scanner.nextLine();

            file = null;
            if (agentLocation != null && !agentLocation.isEmpty()) {
                file = new File(agentLocation);
            }
        }

        return file.getAbsolutePath().replace("\\", "/");
    }

    private Properties buildDefaultCommandProperties() {
        Properties properties = new Properties();
        for (Object k : this.properties.keySet()) {
            String key = k.toString();
            String value = this.properties.getProperty(key, "");
            properties.put(key, value);
        }
        if (DEBUG_ENABLED) {
            properties.put(PARAM_DEBUG, "");
        }
        properties.put(PARAM_TOOLSLOCATION, this.toolsLocation);
        StringBuilder agentPIDsStr = new StringBuilder();
        for (String p : this.agentPIDSet) {
            agentPIDsStr.append(p).append(",");
        }
        // Never empty at this point, because init always adds the current pid to agentPIDSet.
        agentPIDsStr.deleteCharAt(agentPIDsStr.length() - 1);
        properties.put(PARAM_AGENT_PIDS, agentPIDsStr.toString());

        debug("build default command properties: " + properties);

        return properties;
    }

    private List<String> buildCommand(Properties properties) {
        List<String> commandParamList = new ArrayList<String>();

        // java.exe 所在位置
        commandParamList.add(javaLocation);
        // -Xbootclasspath/a:tools.jar 指明引入 tools.jar
        commandParamList.add("-Xbootclasspath/a:" + toolsLocation);
        // -jar xxx-agent.jar
        commandParamList.add("-jar");
        commandParamList.add(getCurrentAgentJarPath());
        if (properties != null && !properties.isEmpty()) {
            for (Object key : properties.keySet()) {
                String name = key.toString();
                String val = properties.getProperty(name);
                StringBuilder tmp = new StringBuilder();
                tmp.append(name);
                if (val != null && !val.isEmpty()) {
                    tmp.append("=").append(val);
                }
                // Launcher options get a leading "-", and other keys go bare as "key=value".
                // parseKeyValue reads both forms the same way when the child starts.
                if (PARAM_SET.contains(name)) {
                    tmp.insert(0, "-");
                }
                commandParamList.add(tmp.toString());
            }
        }

        debug("build command: " + String.join(" ", commandParamList));
        return commandParamList;
    }

    /**
     * 获取当前 Jvm进程的 id
     */
    private String getProcessID() {
        String processId = null;
        try {
            // The runtime name is commonly "pid@host", so the part before "@" is used; if it
            // cannot be read, "0" is used.
            processId = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        } catch (Exception e) {
            // ignore
        }
        //如果获取不到 进程id，设置为 0
        if (processId == null || processId.trim().isEmpty()) {
            processId = "0";
        }

        debug("current jvm process pid: " + processId);

        return processId;
    }

    /**
     * 获取当前 agent 所在的地址
     */
    static String getCurrentAgentJarPath() {
        // The decoded code-source path on Windows looks like "/C:/dir/agent.jar", and removing the
        // first character gives "C:/dir/agent.jar".
        String agentPath = URI.create(JvmAttach.class.getProtectionDomain().getCodeSource().getLocation().toString()).getPath();
        if (isWin()) {
            //去掉 Windows 路径开头的 /
            agentPath = agentPath.substring(1);
        }
        return agentPath;
    }

    static void executeCommand(final List<String> command) {
        info("execute command: " + String.join(" ", command));

        try {
            final Process process = Runtime.getRuntime().exec(command.toArray(new String[0]));
            // stdout and stderr are drained on separate threads so the child cannot block on a
            // full pipe buffer while this process waits.
            Thread t1 = new Thread(new Runnable() {
                public void run() {
                    BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String s = null;
                    try {
                        while ((s = stdInput.readLine()) != null) {
                            System.out.println(s);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        Closeables.closeQuietly(stdInput);
                    }
                }
            });

            Thread t2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    String s = null;
                    try {
                        while ((s = stdError.readLine()) != null) {
                            System.out.println(s);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        Closeables.closeQuietly(stdError);
                    }

                }
            });

            t1.start();
            t2.start();
            t1.join();
            t2.join();

            process.waitFor();
            process.exitValue();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(10);
        }
    }

    /**
     * 配对，如果找到对应的 jvm的 虚拟机属性，则返回 id
     *
     * @param pid 检查后的 pid
     */
    private String transAttachId(String pid) {
        String attachId = null;
        if (pid != null && !pid.isEmpty()) {
            for (VirtualMachineDescriptor jvmDescriptor : listAllJVMInfoExcludeAgentProcesses()) {
                // The match ignores case; the descriptor's own id is what gets returned.
                if (jvmDescriptor.id().equalsIgnoreCase(pid)) {
                    attachId = jvmDescriptor.id();
                    debug("match the jvm process, id=" + attachId + ", name=" + jvmDescriptor.displayName());
                    break;
                }
            }
        }

        debug("transfer attach pid: " + pid + "->" + attachId);

        return attachId;
    }

    private void listAndPrintAllJVMInfo() {
        info("list and print jvm pocess info in this machine(exclude agent processes):");

        for (VirtualMachineDescriptor vmd : listAllJVMInfoExcludeAgentProcesses()) {
            info(String.format("pid: [%5s], name: %s", vmd.id(), vmd.displayName()));
        }
    }

    private void listAndPrintAllJVMDebugInfo() {
        debug("list and print jvm pocess debug info in this machine(exclude agent processes):");

        for (VirtualMachineDescriptor vmd : listAllJVMInfoExcludeAgentProcesses()) {
            debug(String.format("pid: [%5s], name: %s", vmd.id(), vmd.displayName()));
        }
    }

    /**
     * JVMs in agentPIDSet, including this launcher and its parents, are left out of the result.
     */
    private List<VirtualMachineDescriptor> listAllJVMInfoExcludeAgentProcesses() {
        //获取所有的虚拟机描述列表
        List<VirtualMachineDescriptor> agentDescriptorList = VirtualMachine.list();
        //所有 非 agent 的虚拟机描述列表
        List<VirtualMachineDescriptor> descriptorList = new LinkedList<VirtualMachineDescriptor>();
        //遍历
        for (VirtualMachineDescriptor jvmDescriptor : agentDescriptorList) {
            //如果在 agent列表中，则忽略
            if (this.agentPIDSet.contains(jvmDescriptor.id())) {
                debug("| ignore agent process, pid=" + jvmDescriptor.id() + ", name=" + jvmDescriptor.displayName());
                continue;
            }
            descriptorList.add(jvmDescriptor);
        }
        return descriptorList;
    }

    private static boolean isWin() {
        return System.getProperty("os.name").toLowerCase().startsWith("win");
    }

    private static void debug(String msg) {
        if (DEBUG_ENABLED) {
            p("DEBUG", msg);
        }
    }

    private static void info(String msg) {
        p("INFO", msg);
    }

    private static void error(String msg) {
        p("ERROR", msg);
    }

    private static void p(String prefix, String msg) {
        p(String.format("[%5s] %s", String.valueOf(prefix).toUpperCase(), msg));
    }

    private static void p(String msg) {
        System.out.println(msg);
    }

    private static String findJava() {
        //java目录
        String javaHome = findJavaHome();
        String[] p = new String[]{
                "bin/java",
                "bin/java.exe",
                "../bin/java",
                "../bin/java.exe"
        };
        // keep only existing files
        List<File> validEnv = new ArrayList<File>();
        for (int i = 0; i < p.length; ++i) {
            File f = new File(javaHome, p[i]);
            if (f.exists())
                validEnv.add(f);
        }
        if (validEnv.isEmpty()) {
            throw new IllegalArgumentException("can not find java command");
        } else {
            if (validEnv.size() > 1)
                Collections.sort(validEnv, new Comparator<File>() {
                    // The shortest canonical path wins. If java.home is ".../jdk/jre", then
                    // ".../jdk/bin/java" (from "../bin/java") is picked over
                    // ".../jdk/jre/bin/java".
                    private int compare0(File o1, File o2) {
                        try {
                            return o1.getCanonicalPath().length() - o2.getCanonicalPath().length();
                        } catch (IOException e) {
                            return -1;
                        }
                    }

                    public int compare(File o1, File o2) {
                        return compare0(o1, o2);
                    }
                });
            return validEnv.get(0).getAbsolutePath();
        }
    }

    /**
     * The result is cached. java.home is preferred when tools.jar sits in lib up to two levels
     * above it; otherwise JAVA_HOME is used if it has lib/tools.jar or ../lib/tools.jar. If
     * neither has it, java.home is still returned and cached.
     */
    public static String findJavaHome() {
        if (FOUND_JAVA_HOME != null) return FOUND_JAVA_HOME;
        String home = System.getProperty("java.home");
        File toolsJar = new File(home, "lib/tools.jar");
        if (!toolsJar.exists()) toolsJar = new File(home, "../lib/tools.jar");
        if (!toolsJar.exists()) toolsJar = new File(home, "../../lib/tools.jar");
        if (toolsJar.exists()) {
            FOUND_JAVA_HOME = home;
        } else {
            if (!toolsJar.exists()) {
                String envJavaHome = System.getenv("JAVA_HOME");
                if (envJavaHome != null && !envJavaHome.isEmpty()) {
                    toolsJar = new File(envJavaHome, "lib/tools.jar");
                    if (!toolsJar.exists()) toolsJar = new File(envJavaHome, "../lib/tools.jar");
                }
                if (toolsJar.exists()) {
                    home = FOUND_JAVA_HOME = envJavaHome;
                    return home;
                }
            }
            FOUND_JAVA_HOME = home;
        }
        return home;
    }

    /**
     * Checks the same three relative locations as findJavaHome and fails if none holds tools.jar.
     */
    private static String findToolsJar() {
        String javaHome = findJavaHome();
        File tools = new File(javaHome, "lib/tools.jar");
        if (!tools.exists()) {
            tools = new File(javaHome, "../lib/tools.jar");
        }
        if (!tools.exists()) {
            tools = new File(javaHome, "../../lib/tools.jar");
        }
        if (!tools.exists()) {
            throw new IllegalArgumentException("Can not find tools.jar under java home: " + javaHome);
        }
        return tools.getAbsolutePath();
    }

    /**
     * True only when the class can be loaded, i.e. when the attach API is on this JVM's class path
     * or provided by the runtime.
     */
    static boolean tryLoad(String className) {
        Class<?> cls = null;
        try {
            cls = Class.forName(className);
        } catch (Exception e) {
            //ignore
        }
        return cls != null;
    }

    static String[] loadArguments(String[] arguments) {
        List<String> argList = new LinkedList<String>();
        if (arguments != null && arguments.length > 0) {
            for (String arg : arguments) {
                if (arg == null || arg.trim().isEmpty()) {
                    continue;
                }

                // 以 . 开头的参数拼接到前一个参数后面
                if (arg.startsWith(".")) {
                    int lastIndex = argList.size() - 1;
                    String preArg = argList.get(lastIndex);
                    argList.remove(lastIndex);
                    argList.add(preArg + arg);
                } else {
                    if (!argList.contains(arg)) {
                        argList.add(arg);
                    }
                }
            }
        }

        return argList.toArray(new String[argList.size()]);
    }

    static Properties loadProperties(String[] arguments) {
        Properties properties = new Properties();

        String[] argArray = loadArguments(arguments);
        if (argArray.length > 0) {
            for (String arg : argArray) {
                if (arg == null || arg.length() == 0) {
                    continue;
                }

                String[] keyValue = parseKeyValue(arg);
                String key = keyValue[0];
                String value = keyValue[1];

                // Entries whose key is empty after parsing, such as "-" or "-D", are skipped.
                if (key.isEmpty()) {
                    continue;
                }

                properties.put(key, value);
            }
        }

        return properties;
    }

    static String[] parseKeyValue(String kv) {
        if (kv == null || kv.length() == 0) {
            return new String[]{"", ""};
        }

        //如果开头是-D (java中使用参数 -Dxxx 指定的值)
        if (kv.startsWith("-D")) {
            kv = kv.substring(2);
        }
        //如果开头是- （java中使用参数 -d 指定的值，打印 debug 信息）
        else if (kv.startsWith("-")) {
            kv = kv.substring(1);
        }

        //如果去除 - 或者 -D 后就没值了
        if (kv.length() == 0) {
            return new String[]{"", ""};
        }

        String key;
        String value = "";
        int indexOfEq = kv.indexOf("=");
        if (indexOfEq > 0) {
            key = kv.substring(0, indexOfEq);
            value = kv.substring(indexOfEq + 1);
        } else {
            key = kv;
        }

        return new String[]{key, value};
    }

    /**
     * Any exception is printed and main returns normally.
     */
    public static void main(String[] args) {
        try {
            Properties properties = loadProperties(args);
            new JvmAttach(args, properties).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
